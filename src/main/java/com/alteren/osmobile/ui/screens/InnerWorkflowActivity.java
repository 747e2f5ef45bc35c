/*
 * Handles a step that hands off to an inner workflow. When the step's settings ask to wait, a
 * waiting message is shown, and the OK button or a confirmed back press processes the instance
 * sync task. Otherwise the step executes at once and automatic synchronization is started, and the
 * body is not made visible.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.InnerWorkflowStep;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.util.ParameterNameFacade;

public class InnerWorkflowActivity extends BaseStepActivity<InnerWorkflowStep> {

    private InnerWorkflowStep innerWorkflowStep = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_inner_workflow);
        innerWorkflowStep = getBasicStep();
        final boolean WAIT = innerWorkflowStep.getSettings().isWait();
        final String PARAMETER_NAME = ParameterNameFacade.getParameterName(InnerWorkflowActivity.this);
        // The default waiting text is the resource string formatted with the parameter name; a
        // non-empty description from the settings replaces it.
        final String DEFAULT_TEXT_WAITING = String.format(getString(R.string.task_in_waiting_now), PARAMETER_NAME);
        TextView title = findViewById(R.id.text_waiting_title);
        String textWaiting = DEFAULT_TEXT_WAITING;
        String description = innerWorkflowStep.getSettings().getDescription();
        if (description != null && !description.isEmpty()) {
            textWaiting = description;
        }
        TextView textView = findViewById(R.id.text_waiting_now);
        textView.setText(textWaiting);
        // The title view keeps its layout text unless the settings give a non-empty title.
        description = innerWorkflowStep.getSettings().getTitle();
        if (description != null && !description.isEmpty()) {
            title.setText(description);
        }
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processInstanceSyncTask();
            }
        });
        if (WAIT) {
            findViewById(R.id.layout_main_body).setVisibility(View.VISIBLE);
        } else {
            innerWorkflowStep.executeCurrentStep(this);
            ServiceManager.getInstance().runAutomaticSynchronizationService();
        }
    }

    /**
     * Left empty, so this screen puts no step title of its own.
     */
    @Override
    protected void putStepTitle() {
    }


    @Override
    protected void askToBackToMainMenu() {
        // Confirming a back press runs the same instance sync processing as the OK button.
        showMessageConfirm(R.string.confirm_finish_activity,
                new MessageClickListener() {
                    @Override
                    public void onClick() {
                        processInstanceSyncTask();
                    }
                });

    }

    private void processInstanceSyncTask() {
        innerWorkflowStep.processInstanceSyncTask(this);
    }


}
