package com.alteren.osmobile.util;

import android.app.Activity;
import android.content.Intent;

import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.FlowExecute;
import com.alteren.osmobile.kernel.RouteActivityException;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.scheduleoperation.OperationSmartReminderTemporarily;
import com.alteren.osmobile.ui.screens.PickTaskQuestionViewMaterialDesign;
import com.alteren.osmobile.ui.screens.StepDetailActivity;
import com.alteren.osmobile.ui.screens.UnlockQuestionViewMaterialDesign;

/**
 * Opens a task from the lists, the map and the near-tasks screen. The task becomes the current
 * one; a locked task asks to be unlocked, a shared one to be picked. Otherwise it is marked read
 * (unless unique) and shows its details first when it has some and showDetails is set, or opens
 * the screen of its current step.
 */
public class TaskExecuterUtil {

    public static void execOs(Activity activity, Task task, boolean showDetails) {
        ApplicationModel.getOsApplicationInstance().setTask(task);
        if (task.isLocked()) {
            activity.startActivity(new Intent(activity, UnlockQuestionViewMaterialDesign.class));
        } else if (task.isAtSharedStatus()) {
            activity.startActivity(new Intent(activity, PickTaskQuestionViewMaterialDesign.class));
        } else {
            if (!task.isRead() && !task.isUniqueTask()) {
                TaskManager.getInstance().markTaskReadDateAndGenerateTransitionRead(task);
            }
            if (task.isShowDetail() && showDetails) {
                activity.startActivity(new Intent(activity, StepDetailActivity.class));
            } else {
                try {
                    FlowExecute.getTaskBox(activity);
                } catch (RouteActivityException e) {
                    new OperationSmartReminderTemporarily(activity.getString(e.getMessageFromResource()))
                            .execute(activity);
                }
            }
        }
    }
}
