/*
 * Shows a confirm dialog with the title and text. When the positive button is pressed, it
 * dismisses the dialog and runs the next command queued in the shared OperationManager, so queued
 * commands are shown one at a time.
 */
package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alteren.osmobile.ui.components.DialogBuilder;

public class OperationShowDialog implements ScheduleCommand {

    private String title;
    private String text;

    public OperationShowDialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public void execute(final Activity activity) {
        try {
            DialogBuilder.showDialogConfirm(activity, title, text, new DialogBuilder.ButtonCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    dialog.dismiss();
                    // Checking first keeps executeFirstOperation from polling an empty queue.
                    if (OperationManager.getInstance().hasOperations())
                        OperationManager.getInstance().executeFirstOperation(activity);
                }
            });
        } catch (Exception e) {
            // If the dialog cannot be built, the text is still shown as a long toast, but the
            // queue is not advanced from this point.
            e.printStackTrace();
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

}
