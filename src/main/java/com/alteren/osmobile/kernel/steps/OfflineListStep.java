/*
 * Defines a list step whose options are held in its own settings. Settings come from one of two
 * sources. The first constructor copies variable, title, required flag and options by hand from a
 * legacy OldStepData. The second constructor deserializes a settings string. Every override reads
 * from that one Settings object, which setSettings can replace wholesale. getStepView uses the
 * multipleSelection flag to choose between the unique and multiple selection screens.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.ui.screens.ListMultipleSelectionActivity;
import com.alteren.osmobile.ui.screens.ListUniqueSelectionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfflineListStep extends ListStep {

    private Settings settings;

    /**
     * Legacy path fills in only the variable, title, required flag and option list.
     * multipleSelection, clearOldValue and isMenu stay false and script stays null, so a legacy
     * list always opens the unique selection screen.
     */
    public OfflineListStep(OldStepData stepData) {
        super(stepData.getId(), OFFLINE_LIST, stepData.getSuccessors());

        settings = new Settings();
        settings.setVariable(stepData.getVarName());
        settings.setTitle(stepData.getName());
        settings.setRequired(stepData.isRequired());
        // stepData.getOptions() must be non-null, since toList iterates it directly.
        ArrayList<String> itens = toList(stepData.getOptions());
        settings.setItens(itens);
    }

    public OfflineListStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, OFFLINE_LIST, successor);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }

    public Settings getSettings() {
        return this.settings;
    }

    @Override
    public String getTitle() {
        return settings.getTitle();
    }

    @Override
    public String getVariable() {
        return settings.getVariable();
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public boolean isMultiple() {
        return settings.isMultipleSelection();
    }

    @Override
    public boolean isRequired() {
        return settings.isRequired();
    }

    @Override
    public boolean isClearOldValue() {
        return settings.isClearOldValue();
    }

    /**
     * Example: multipleSelection false gives ListUniqueSelectionActivity, true gives
     * ListMultipleSelectionActivity; no other screen can be returned.
     */
    @Override
    public Class<? extends Activity> getStepView() {
        Class<? extends Activity> activityClass = ListUniqueSelectionActivity.class;
        if (settings.isMultipleSelection()) {
            activityClass = ListMultipleSelectionActivity.class;
        }

        return activityClass;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Returns the list object held by Settings, so changes made through it show up in the
     * settings.
     */
    @Override
    public List<String> getItens() {
        return settings.getItens();
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    /**
     * Copies the array into a new ArrayList in the same order, keeping duplicates and null
     * entries. For example {"A","B","A"} becomes [A, B, A].
     */
    private ArrayList<String> toList(String[] options) {
        ArrayList<String> lista = new ArrayList<String>();
        for(String item : options) {
            lista.add(item);
        }

        return lista;
    }

    @Override
    public boolean isMenuList() {
        return settings.isMenu();
    }

    /**
     * ResourceStep returns true here. This step serves its items from settings, which getItens
     * returns directly.
     */
    @Override
    public boolean isResourceActivity() {
        return false;
    }

    public static class Settings {

        private String title;
        private String variable;
        private boolean clearOldValue;
        private boolean required;
        private boolean multipleSelection;
        private ArrayList<String> itens;
        private String script;
        /**
         * Read through isMenu and written through setIsMenu; the step's isMenuList returns it.
         */
        private boolean isMenu;
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isClearOldValue() {
            return clearOldValue;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isMultipleSelection() {
            return multipleSelection;
        }

        public ArrayList<String> getItens() {
            return itens;
        }

        public String getScript() {return script;}

        public boolean isMenu() {return isMenu;}

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setClearOldValue(boolean clearOldValue) { this.clearOldValue = clearOldValue; }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public void setMultipleSelection(boolean multipleSelection) {
            this.multipleSelection = multipleSelection;
        }

        public void setItens(ArrayList<String> itens) {
            this.itens = itens;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public void setIsMenu(boolean isMenu) {
            this.isMenu = isMenu;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
