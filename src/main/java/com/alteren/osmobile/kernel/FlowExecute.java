/*
 * Static helpers that open the screen for the current task's state. getTaskBox checks the task
 * held by ApplicationModel. A missing task opens TaskNotFoundActivity. A finished or waiting task
 * opens FinishTaskActivity, after deleting it if it was waiting. Otherwise the current step's view
 * is launched, and the calling step or finish screen is finished. Both getTaskBox forms lock on
 * the class, so two launches cannot interleave.
 */
package com.alteren.osmobile.kernel;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alteren.osmobile.TaskNotFoundActivity;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.BaseStepActivity;
import com.alteren.osmobile.ui.screens.FinishTaskActivity;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;

public class FlowExecute {

    public synchronized static void getTaskBox(Context context) throws RouteActivityException{
        // -1 means a plain start rather than startActivityForResult.
        getTaskBox(context, -1);
    }

    public synchronized static void getTaskBox(Context context, int requestCode) throws RouteActivityException{
        Task task = getApplicationModel().getTask();
        if(task == null){
            showMessageTaskNotFound(context);
            return;
        }

        // Only a waiting task is deleted; a finished one is kept.
        if(task.isTaskFinishedOrWaitingStatus()){
            ifInWaitingStatusDeleteTask(task);
            showFinishActivity(context);
            return;
        }

        showNextStepActivity(context, requestCode);

    }

    private static void showFinishActivity(Context context) {
        Intent intent = new Intent(context, FinishTaskActivity.class);
        // NEW_TASK lets a non-Activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        finishActivityIfInstanceOfBaseTaskActivity(context);
    }

    private static void showMessageTaskNotFound(Context context) {
        Intent intent = new Intent(context, TaskNotFoundActivity.class);
        // The bundle is empty.
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Any failure while resolving or starting the view becomes a RouteActivityException with the
     * route_not_found message.
     */
    private static void showNextStepActivity(Context context, int requestCode) throws RouteActivityException {
        try {
            startNextActivity(context, requestCode, getApplicationModel().getActualStep().getStepView());
        } catch (Exception e){
            throw new RouteActivityException();
        }
    }

    private static void ifInWaitingStatusDeleteTask(Task task) {
        if(task.isAtWaitingStatus()){
            RepositoryFactory.getInstance().createTaskRepository().delete(task);
        }
    }
    
    public static void syncOrFinishActivityAccordingToParameter(Context context){
        // A stored parameter chooses between returning to the main menu and just closing the
        // current screen.
        if(RepositoryFactory.getInstance().createParameterRepository().retrieveParameter().isExecuteSyncAfterTask()){
            showMainMenuTaskFinished(context);
        }
        else {
            finishActivityIfInstanceOfBaseTaskActivity(context);
        }
    }

    private static void showMainMenuTaskFinished(Context context) {
        Intent i = createIntentMainMenu(context);
        Bundle b = new Bundle();
        b.putBoolean("OS_FINISHED", true);
        i.putExtras(b);

        // A service has no task stack of its own, so it needs NEW_TASK; an activity does not.
        if(context instanceof Service){
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(i);
        // Any Activity is finished here, not only step screens.
        if(context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static Intent createIntentMainMenu(Context context) {
        Intent i = new Intent(context, MainMenuBottomNavigation.class);
        // CLEAR_TOP removes activities above an existing main menu, and REORDER_TO_FRONT brings
        // that menu forward.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return i;
    }

    private static void startNextActivity(Context context, int requestCode, Class<? extends Activity> stepView) {
        Intent intent = new Intent(context, stepView);
        if(requestCode == -1) {
            startIntentServiceOrActivity(context, intent);
        } else {
            // Any requestCode other than -1 requires the context to be an Activity.
            Activity currentActivity = (Activity) context;
            currentActivity.startActivityForResult(intent, requestCode);
        }

        finishActivityIfInstanceOfBaseTaskActivity(context);
    }

    private static void startIntentServiceOrActivity(Context context, Intent intent) {
        if(context instanceof Service){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void executeBackTask(Context context) throws RouteActivityException{
        getApplicationModel().executeBackFlow(context);
    }
    
    /**
     * Only step and finish screens close themselves; other callers stay open.
     */
    private static void finishActivityIfInstanceOfBaseTaskActivity(Context context){
        if(context instanceof BaseStepActivity || context instanceof FinishTaskActivity){
            ((Activity) context).finish();
        }
    }
    
    private static ApplicationModel getApplicationModel(){
        return ApplicationModel.getOsApplicationInstance();
    }
}
