/*
 * Wraps the NFC step of a workflow. The constructor deserializes a settings string into Settings,
 * and each override reads its title, variable, script and transition flag straight from that
 * object. The step is shown through NFCActivity. executeCurrentStep hands the configured variable,
 * the mobile string and the context to processInstance. isValidDataRecord and getDataRecord look
 * up the record named in the settings among the current task's variables.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.NFCActivity;

import java.util.HashMap;

public class NFCStep extends BasicStep {

    public static final String HISTORICAL_RECORDS_NFC = "historicalRecordsNfc";

    /**
     * Set once by the constructor and read by every getter below, so if it is null each of them
     * throws NullPointerException.
     */
    Settings settings;

    public NFCStep(int id, HashMap<String, Integer> successors, String settings) {
        super(id, NFC_STEP, successors);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }


    @Override
    public String getTitle() { return settings.getTitle(); }

    @Override
    public String getVariable() { return settings.getVariable(); }


    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return NFCActivity.class;
    }

    /**
     * This overload also receives a mobile string and passes it unchanged to processInstance,
     * after the variable name.
     */
    @Override
    public void executeCurrentStep(String mobile, Context context){
        processInstance(settings.getVariable(), mobile, context);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    public int getMode() { return this.settings.getMode(); }

    public Settings getSettings() {
        return this.settings;
    }

    /**
     * True only when a data record name is configured and the task's variable map holds that key,
     * so a configured name with no matching variable gives false. Callers can check this before
     * calling getDataRecord.
     */
    public boolean isValidDataRecord() {
        HashMap<String, String> map = getTask().getVariableMap();
        return ( settings.getDataRecord() != null &&
                map.containsKey(settings.getDataRecord()) );
    }

    /**
     * Reads the task variable whose name is settings.dataRecord; isValidDataRecord tells whether
     * that name is set and present.
     */
    public String getDataRecord() {

        return getTask().getVariableValue(settings.getDataRecord());
    }

    public static class Settings {

        private String title;
        private String variable;
        private String script;
        private boolean required;
        private int mode;
        private String dataRecord;
        private int confirmationAction;
        private boolean autoSkip;
        /**
         * Starts true and has no setter here, so the step reports generating a transition unless
         * the deserializer assigns false.
         */
        private boolean generateTransition = true;

        /**
         * Plain int codes. Nothing here checks that mode or confirmationAction holds one of them,
         * so any other int passes through getMode unchanged.
         */
        public final static int READ_MODE = 1;
        public final static int WRITE_MODE = 2;

        public final static int NO_ACTION = 1;
        public final static int AUTOMATIC_ACTION = 2;
        public final static int REQUIRE_CONFIRMATION_ACTION = 3;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isRequired() { return required; }

        public void setRequired(boolean required) { this.required = required; }

        public int getMode() { return mode; }

        public void setMode(int mode) { this.mode = mode; }

        public String getDataRecord() {
            return dataRecord;
        }

        public void setDataRecord(String dataRecord) {
            this.dataRecord = dataRecord;
        }

        public int getConfirmationAction() {
            return confirmationAction;
        }

        public void setConfirmationAction(int confirmationAction) {
            this.confirmationAction = confirmationAction;
        }

        public boolean isAutoSkip() {return autoSkip;}

        public void setAutoSkip(boolean autoSkip) {
            this.autoSkip = autoSkip;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
