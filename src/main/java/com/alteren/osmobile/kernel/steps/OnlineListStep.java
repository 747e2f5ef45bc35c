package com.alteren.osmobile.kernel.steps;

import android.app.Activity;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.ui.screens.ListMultipleSelectionActivity;
import com.alteren.osmobile.ui.screens.ListUniqueSelectionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List step with type code 9. It has the settings and screens of the offline list, and exists
 * only in the JSON model format.
 */
public class OnlineListStep extends ListStep {

    private Settings settings;

    public OnlineListStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, 9, successor);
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

    @Override
    public Class<? extends Activity> getStepView() {
        return settings.isMultipleSelection() ? ListMultipleSelectionActivity.class : ListUniqueSelectionActivity.class;
    }

    @Override
    public List<String> getItens() {
        return settings.getItens();
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    @Override
    public boolean isMenuList() {
        return settings.isMenu();
    }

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

        public String getScript() {
            return script;
        }

        public boolean isMenu() {
            return isMenu;
        }

        public void setIsMenu(boolean isMenu) {
            this.isMenu = isMenu;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
