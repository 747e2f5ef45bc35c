/*
 * Defines a single-choice step whose options are a list of strings shown by
 * ListUniqueSelectionActivity. Settings come either from old step data, copying name, variable
 * name and options, or from a JSON string parsed by DataSerializer. The chosen value is passed to
 * processInstance under the step's variable. The fixed overrides mark the list as
 * single-selection, not required, not a resource list and not clearing a previous value.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.ui.screens.ListUniqueSelectionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DecisionStep extends ListStep {

    private Settings settings;

    public DecisionStep(OldStepData stepData) {
        super(stepData.getId(), DECISION, stepData.getSuccessors());

        settings = new Settings();
        settings.setVariable(stepData.getVarName());
        settings.setTitle(stepData.getName());
        // The old data supplies neither script nor generateTransition, so script stays null and
        // generateTransition keeps its default of true.
        settings.setItens(toItens( stepData.getOptions() ));
    }

    public DecisionStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, DECISION, successors);

        this.settings = DataSerializer.getInstance().toObject(json, Settings.class);
    }

    /**
     * Copies the array element by element into a new mutable list, keeping order and duplicates;
     * an empty array gives an empty list.
     */
    private ArrayList<String> toItens(String[] options) {
        ArrayList<String> itens = new ArrayList<String>();

        for(String option : options)
            itens.add(option);

        return itens;
    }

    public Settings getSettings() {
        return settings;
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
    public List<String> getItens() {
        return settings.getItens();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return ListUniqueSelectionActivity.class;
    }

    @Override
    public void executeCurrentStep(String value, Context context) {
        // Passes the selected value twice, filling both value arguments of the four-argument
        // processInstance with the same string.
        processInstance(settings.getVariable(), value, value, context);
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    /**
     * These four overrides return constants, so neither JSON settings nor old data can change them
     * for a decision step.
     */
    @Override
    public boolean isClearOldValue() {
        return false;
    }

    @Override
    public boolean isMultiple() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isResourceActivity() {
        return false;
    }

    public static class Settings {
        private String title;
        private String variable;
        private ArrayList<String> itens;
        private String script;
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public ArrayList<String> getItens() {
            return itens;
        }

        public String getScript() {
            return script;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setItens(ArrayList<String> itens) {
            this.itens = itens;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
