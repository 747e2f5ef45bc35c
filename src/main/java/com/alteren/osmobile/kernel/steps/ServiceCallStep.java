package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.requests.ServiceRequest;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.ui.screens.ServiceCallActivity;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.HashMap;

/**
 * Service call step with type code 11. It sends the named service, the current value of its
 * variable and the task variables to the server (Service/Call); the route in the answer picks
 * the next step, and the message of an invalid answer is shown.
 */
public class ServiceCallStep extends BasicStep {

    private Settings settings;

    public ServiceCallStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, SERVICE_CALL, successor);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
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
        return ServiceCallActivity.class;
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    /**
     * The call runs off the main thread. When the server cannot be reached, the fail message is
     * shown and the default route is taken. A route that is not a successor key also falls back
     * to the default route.
     */
    @Override
    public void executeCurrentStep(final Context context) {
        final Task task = getTask();
        String value = task.getVariableValue(getVariable());
        final String currentValue = value == null ? "" : value;
        final HashMap<String, String> variables = new HashMap<>(task.getVariableMap());

        new AsyncTask<Void, Void, ServiceRequest>() {
            @Override
            protected ServiceRequest doInBackground(Void... voids) {
                try {
                    return DataTransferManager.getInstance().serviceActionJustProcess(task.getTaskNumber(),
                            settings.getServiceName(), currentValue, variables);
                } catch (Exception e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceRequest answer) {
                if (answer == null) {
                    Toast.makeText(context, R.string.fail_to_connect_server, Toast.LENGTH_LONG).show();
                } else if (!answer.isValid() && answer.getMessage() != null) {
                    Toast.makeText(context, answer.getMessage(), Toast.LENGTH_LONG).show();
                }
                getApplicationModel().setTypedValue(answer == null ? "" : answer.getRoute());
                processInstanceWithJustRoute(verifyRoute(), context);
            }
        }.execute();
    }

    public static class Settings {

        private String title;
        private String variable;
        private String serviceName;
        private String script;
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getScript() {
            return script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
