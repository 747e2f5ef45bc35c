/*
 * Defines a step that shows information text, the current date and time, a variable's value or a
 * task summary, chosen by the integer type in its settings. Settings come from JSON or from old
 * step data, which also flags the step as old and records whether the default title may be used.
 * getStepView picks the screen: old steps whose shown text would be empty use an invisible screen,
 * otherwise the type decides between the summary and the regular information screen. retrieveText
 * builds the text the regular screen displays.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.InformationActivity;
import com.alteren.osmobile.ui.screens.InformationSummaryActivity;
import com.alteren.osmobile.ui.screens.old.OldInvisibleInformationActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class InformationStep extends BasicStep {

    /**
     * Values of Settings.type; TASK_SUMMARY has no branch in retrieveText, which then returns an
     * empty string.
     */
    private static final int TEXT = 0;
    private static final int DATE_TIME = 1;
    private static final int VARIABLE = 2;
    private static final int TASK_SUMMARY = 3;

    private Settings settings;

    public InformationStep(OldStepData stepData) {
        super(stepData.getId(), INFORMATION, stepData.getSuccessors());

        settings = new Settings();
        // The name feeds both text and title; type is left at 0, so old steps are always TEXT
        // steps.
        settings.setText(stepData.getName());
        settings.setTitle( stepData.getName() );
        settings.setVariable( stepData.getVarName() );
        settings.setOldStep(true);
        settings.setUserDefaultTitle(stepData.isUseDefaultTitle());
    }

    public InformationStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, INFORMATION, successors);

        this.settings = DataSerializer.getInstance().toObject(json, Settings.class);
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
    public Class<? extends Activity> getStepView() {
        // Only old steps can hide; JSON steps always go to a visible screen chosen by type.
        if(settings.isOldStep())
            if(shouldDisplayInvisibleInformation())
                return OldInvisibleInformationActivity.class;
            else
                return showInformationViewAccordingToType();
        else
            return showInformationViewAccordingToType();
    }

    public boolean isSignRequired() {
        return settings.isSignRequired();
    }

    private Class<? extends Activity> showInformationViewAccordingToType() {
        if(settings.getType() == TASK_SUMMARY)
            return InformationSummaryActivity.class;
        else
            return InformationActivity.class;
    }

    private boolean shouldDisplayInvisibleInformation() {
        String title = getTitle();
        String variableValue = getTask().getVariableValue(getVariable());
        // Tests the title only when the variable is empty and the default title is allowed,
        // otherwise the variable value itself. With no value and the flag set, a title "Notice" is
        // non-empty, so the step stays visible; with the flag cleared, the empty value makes it
        // invisible.
        return isEmpty( isEmpty(variableValue) && isUseDefaultTitle() ? title : variableValue );
    }

    private boolean isUseDefaultTitle() {
        return settings.isUserDefaultTitle();
    }

    private boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    @Override
    public void executeCurrentStep(String value, Context context) {
        processInstance(settings.getVariable(), value, context);
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(settings.getVariable(), context);
    }

    /**
     * An unknown type value also falls through the switch and yields an empty string.
     */
    public String retrieveText(Context context) {
        String informationText = "";

        switch(settings.getType())
        {
            case TEXT: informationText = getTextOrVariableValueIfNecessary();
                break;
            case DATE_TIME: informationText = createSimpleDate(context);
                break;
            case VARIABLE: informationText = retrieveVariableValue();
                break;
        }

        return informationText;
    }

    private String getTextOrVariableValueIfNecessary() {
        String variableValue = retrieveVariableValue();
        // Null and empty variable values both reach here as an empty string, so the configured
        // text shows whenever the variable has no value; a null text becomes an empty string.
        return (variableValue.length() == 0) ? getText() : variableValue;
    }

    private String getText() {
        String settingsText = settings.getText();
        return settingsText == null ? "" : settingsText;
    }

    private String retrieveVariableValue() {
        String variableValue = getTask().getVariableValue( settings.getVariable() );
        return variableValue == null ? "" : variableValue;
    }

    private String createSimpleDate(Context context) {
        SimpleDateFormat sdf;

        // Follows the device's 24-hour setting: day/month/year plus either a 24-hour time or a
        // 12-hour time with an AM/PM marker, formatted at the moment of the call in the default
        // locale.
        if(DateFormat.is24HourFormat(context))
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        else
            sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

        return sdf.format(new Date());
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    public static class Settings {
        /**
         * Read through isSignRequired; false unless the JSON sets it.
         */
        private boolean signRequired = false;
        private String title;
        private String variable;
        private int type;
        private String text;
        private String script;
        private boolean generateTransition = true;
        /**
         * oldStep and userDefaultTitle are ignored by Jackson, so JSON steps always have both
         * false and only the old-data constructor sets them.
         */
        @JsonIgnore
        private boolean oldStep;
        @JsonIgnore
        private boolean userDefaultTitle;

        public boolean isUserDefaultTitle() {
            return userDefaultTitle;
        }

        public void setUserDefaultTitle(boolean userDefaultTitle) {
            this.userDefaultTitle = userDefaultTitle;
        }

        public boolean isOldStep() {
            return oldStep;
        }

        public void setOldStep(boolean oldStep) {
            this.oldStep = oldStep;
        }

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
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

        public void setType(int type) {
            this.type = type;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isSignRequired() {
            return signRequired;
        }

        public void setSignRequired(boolean signRequired) {
            this.signRequired = signRequired;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
