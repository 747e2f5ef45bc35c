/*
 * Base fragment for task lists. Once its view exists it plays the shared motion layout to its end
 * state. A task click either runs the task or, for a canceled task, opens a dialog offering to
 * delete it. It also supplies a waiting-status alert and fills the empty-list texts with the
 * configured entity name.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;

import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.ParameterNameFacade;
import com.alteren.osmobile.util.TaskExecuterUtil;

public class BaseTaskFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass layout must contain this motion layout id from the flavor R class, or the
        // transition call fails with a null pointer.
        MotionLayout motionLayout = view.findViewById(com.alteren.osmobile.microcity.R.id.motion_layout);
        motionLayout.transitionToEnd();

    }

    protected void instanceClickAction(final Task instance) {
        // Canceled tasks are never run from here; they only lead to the delete dialog.
        if (instance.isCanceled()) {
            showTaskCanceled(instance);
        } else {
            // The clicked task's number is saved as the current instance before execution starts,
            // with processing set to true.
            ConfigPreferences.saveConfig(getContext(), "INSTANCE_CURRENT", instance.getTaskNumber());
            execOs(instance, true);
        }
    }

    protected void showTaskCanceled(Task task) {
        showDialogAskingToCancelTask(task);
    }

    protected void showDialogAskingToCancelTask(final Task task) {
        Context context = getContext();
        // The positive choice dismisses the dialog and deletes the task through cancelInstance;
        // the negative choice only dismisses it.
        DialogBuilder.createDialogDecision(getContext(), context.getString(R.string.delete_os_canceled), getDialogMessage(task),
                new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface mDialog) {
                        mDialog.dismiss();
                        cancelInstance(task);
                    }

                    @Override
                    protected void onNegative(DialogInterface mDialog) {
                        mDialog.dismiss();
                    }
                });
    }

    /**
     * Marks the cancellation as seen after the task and its transitions are removed, so the mark is sent.
     */
    protected void cancelInstance(final Task task) {
        TaskManager taskmanager = TaskManager.getInstance();
        taskmanager.removeTask(task.getTaskNumber(), true);
        taskmanager.setTaskCanceledSeen(task);
    }

    protected String getDialogMessage(final Task task) {
        // The message is the task's title variable, a blank line, then the canceled notice.
        return task.getVariableValue("os_title_var") + "\n\n" + getString(R.string.canceled_message);

    }

    protected void execOs(final Task task, boolean processing) {
        final Activity activity = getActivity();
        // Delegates to the shared task executor, which ChooseTaskActivity also calls, passing the
        // hosting activity.
        TaskExecuterUtil.execOs(activity, task, processing);
    }

    protected void showDialogInformingWaitingStatus() {
        Context context = getContext();
        // Alert with a single positive button that only dismisses it.
        DialogBuilder.createDialogAlert(context, getString(R.string.task_in_waiting_description),
                getString(R.string.task_in_waiting), new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface mDialog) {
                        mDialog.dismiss();
                    }
                });
    }

    /**
     * Both empty-state strings are format patterns whose placeholder gets the entity name; the
     * given view must contain both text views.
     */
    protected void putMessageNoData(final View mainView) {
        String name = getEntityName();
        ((TextView) mainView.findViewById(R.id.text_view_tasks_list_empty)).setText(String.format(getResources().getString(R.string.
                tasks_list_empty), name));
        ((TextView) mainView.findViewById(R.id.text_view_instructions_list_empty_4)).setText(String.format(getResources().getString(R.string.
                instructions_list_empty_part_4), name));
    }

    protected String getEntityName() {
        return ParameterNameFacade.getParameterName(getContext());
    }
}
