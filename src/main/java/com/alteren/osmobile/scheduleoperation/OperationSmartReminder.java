/*
 * Passes its text and an empty string to DialogBuilder.createDialogAlert. When the dialog's onAny
 * callback fires, it dismisses the dialog and runs the next queued OperationManager command,
 * chaining the queue the same way OperationShowDialog does.
 */
package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;
import android.content.DialogInterface;

import com.alteren.osmobile.ui.components.DialogBuilder;

public class OperationSmartReminder implements ScheduleCommand {

    private String text;

    public OperationSmartReminder(String text) {
        this.text = text;
    }

    @Override
    public void execute(final Activity activity) {
        DialogBuilder.createDialogAlert(activity, text, "", new DialogBuilder.ButtonCallback() {
            @Override
            protected void onAny(DialogInterface dialog) {
                dialog.dismiss();
                // The empty-queue check comes before polling, because polling an empty queue
                // returns null.
                if (OperationManager.getInstance().hasOperations())
                    OperationManager.getInstance().executeFirstOperation(activity);
            }
        });
    }

}
