/*
 * Defines a step that shows a web page, displayed by BrowserActivity, with settings parsed from a
 * JSON string. OldStepData is turned into that JSON path through the second constructor. getUrl
 * resolves the address to show, preferring the task variable's current value over the configured
 * URL, and writes the interpolated result back into the settings. executeCurrentStep later sends
 * that stored URL on with the variable name.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.BrowserActivity;
import com.alteren.osmobile.util.TextUtil;

import java.util.HashMap;

public class BrowserStep extends BasicStep {

    private Settings settings;

    public BrowserStep(OldStepData stepData) {
        // Old data reaches the JSON path: getActivityOptions is parsed exactly like a JSON step
        // definition.
        this(stepData.getId(), stepData.getSuccessors(), stepData.getActivityOptions());
    }

    public BrowserStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, BROWSER, successors);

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
        return BrowserActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        // Sends settings.url as it stands, so it carries the interpolated address only after
        // getUrl has run; before that it holds the configured value.
        processInstance(this.settings.getVariable(), this.settings.getUrl(), context);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    public String getUrl() {
        String value = getTask().getVariableValue(settings.getVariable());

        if(value == null || value.isEmpty()) {
            value = settings.getUrl();
        }

        // Overwrites the configured URL with the interpolated one, so a later call whose variable
        // is empty falls back to this stored result rather than the original setting.
        this.settings.url = TextUtil.putInterpolationString(value);

        return this.settings.url;
    }

    public static class Settings {
        private String title;
        private String variable;
        private String url;
        private String script;
        /**
         * Stays true when the JSON omits the key.
         */
        private boolean generateTransition = true;
        
        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getUrl() {
            return url;
        }

        public String getScript() {
            return script;
        }
        
        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
