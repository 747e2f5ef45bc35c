package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;

/**
 * An operation queued in OperationManager and run on the activity that is on screen.
 */
public interface ScheduleCommand {

    void execute(Activity activity);
}
