/*
 * Shows its text as a long toast and leaves the OperationManager queue unchanged, so no next
 * command runs after it.
 */
package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;
import android.widget.Toast;

public class OperationShowToast implements ScheduleCommand {

    private String text;

    public OperationShowToast(String text) {
        this.text = text;
    }

    @Override
    public void execute(final Activity activity) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

}
