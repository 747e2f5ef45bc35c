/*
 * Shows its text as a long toast, just as OperationShowToast does, and does not go on to run
 * further queued commands.
 */
package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;
import android.widget.Toast;

public class OperationSmartReminderTemporarily implements ScheduleCommand {

    private String text;

    public OperationSmartReminderTemporarily(String text) {
        this.text = text;
    }

    @Override
    public void execute(final Activity activity) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

}
