/*
 * Wraps AlertDialog.Builder and ProgressDialog for the app's dialogs. Most public methods resolve
 * string resource ids and fixed button labels and then end in the private show, which wires the
 * buttons to a ButtonCallback; createDialogInput and createDialogProgressSimple build their
 * dialogs directly with their own callback types. Every callback hook has an empty default body,
 * so callers override only the hooks they need.
 */
package com.alteren.osmobile.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alteren.osmobile.R;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.util.TaskExecuterUtil;

/**
 * Builds and shows the app's dialogs. Alerts and confirmations have one OK button, decisions a
 * yes and a no button. Each button calls its callback method and then onAny; the dialog closes
 * after the button in any case. An empty title or text is left out.
 */
public class DialogBuilder {

    /**
     * Each hook does nothing by default, so an override of onAny alone still runs after either
     * button.
     */
    public abstract static class ButtonCallback {

        protected void onPositive(DialogInterface dialog) {
        }

        protected void onNegative(DialogInterface dialog) {
        }

        protected void onAny(DialogInterface dialog) {
        }
    }

    /**
     * Both hooks receive the same EditText that the dialog shows, so onPositive can read what was
     * typed.
     */
    public abstract static class ButtonCallbackInput {

        protected void onPositive(DialogInterface dialog, EditText editText) {
        }

        protected void onNegative(DialogInterface dialog, EditText editText) {
        }
    }

    /**
     * Lets the caller set up the input field before the dialog shows.
     */
    public abstract static class InputCallback {

        protected void onInput(EditText editText) {
        }
    }

    /**
     * onCancel runs only when the progress dialog is cancelled, not when the caller dismisses it.
     */
    public abstract static class ProgressCallback {

        protected void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Without positiveText the button reads OK; without negativeText there is no negative button.
     */
    public static void createDialog(Activity activity, String title, String positiveText,
                                    String negativeText, String content, ButtonCallback callback) {
        // positiveText and negativeText must not be null, since isEmpty is called on both; an
        // empty negative becomes null, which tells show to add no negative button.
        String positive = positiveText.isEmpty() ? activity.getString(R.string.ok) : positiveText;
        String negative = negativeText.isEmpty() ? null : negativeText;
        show(activity, title, content, positive, negative, callback, true);
    }

    /**
     * Here content comes before title, the reverse of createDialogDecision and showDialogConfirm.
     */
    public static void createDialogAlert(Context context, String content, String title, ButtonCallback callback) {
        show(context, title, content, context.getString(R.string.ok), null, callback, true);
    }

    public static void createDialogAlert(Context context, int content, int title, ButtonCallback callback) {
        createDialogAlert(context, context.getString(content), context.getString(title), callback);
    }

    /**
     * Labels the buttons with the yes and no strings and leaves the dialog cancelable.
     */
    public static void createDialogDecision(Context context, int title, int content, ButtonCallback callback) {
        createDialogDecision(context, title, content, R.string.yes, R.string.no, callback);
    }

    public static void createDialogDecision(Context context, String title, String content, ButtonCallback callback) {
        show(context, title, content, context.getString(R.string.yes), context.getString(R.string.no), callback, true);
    }

    /**
     * A null callback is allowed: show then wires buttons that only close the dialog.
     */
    public static void createDialogDecision(Context context, String title, String content) {
        createDialogDecision(context, title, content, null);
    }

    public static void createDialogDecision(Context context, int title, int content, int positive,
                                            int negative, ButtonCallback callback) {
        createDialogDecision(context, title, content, positive, negative, callback, true);
    }

    /**
     * With cancelable false, Back and outside touches do not close the dialog, so only a button
     * does.
     */
    public static void createDialogDecision(Context context, int title, int content, int positive,
                                            int negative, ButtonCallback callback, boolean cancelable) {
        show(context, context.getString(title), context.getString(content), context.getString(positive),
                context.getString(negative), callback, cancelable);
    }

    /**
     * Yes runs the task at once; either answer closes the activity.
     */
    public static void createDialogDecisionForExecuteTask(final Activity activity, int title, int content,
                                                          final Task task) {
        createDialogDecision(activity, title, content, new ButtonCallback() {
            @Override
            protected void onPositive(DialogInterface dialog) {
                TaskExecuterUtil.execOs(activity, task, true);
            }

            @Override
            protected void onAny(DialogInterface dialog) {
                // activity.finish sits in onAny, which show calls after onPositive or onNegative,
                // so the activity closes after execOs returns or after the answer no.
                activity.finish();
            }
        });
    }

    public static void createDialogInput(Context context, int title, int inputType,
                                         final ButtonCallbackInput buttonCallback, InputCallback inputCallback) {
        // The field is created and handed to inputCallback before the dialog is built, so preset
        // text, hints or filters are in place when it first shows; inputCallback and
        // buttonCallback are called without a null check.
        final EditText editText = new EditText(context);
        editText.setInputType(inputType);
        inputCallback.onInput(editText);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonCallback.onPositive(dialog, editText);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonCallback.onNegative(dialog, editText);
                    }
                })
                .show();
    }

    public static ProgressDialog createDialogProgressSimple(Activity activity, String message, boolean cancelable,
                                                            final ProgressCallback callback) {
        // The dialog is only built and returned, not shown, so the caller shows and dismisses it;
        // callback is called on cancel without a null check.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel(dialog);
            }
        });
        return progressDialog;
    }

    /**
     * The same single-OK form as createDialogAlert, with the title argument first.
     */
    public static void showDialogConfirm(Context context, String title, String content, ButtonCallback callback) {
        show(context, title, content, context.getString(R.string.ok), null, callback, true);
    }

    public static void showDialogConfirm(Context context, int title, int content, ButtonCallback callback) {
        showDialogConfirm(context, context.getString(title), context.getString(content), callback);
    }

    /**
     * Same as the yes/no createDialogDecision with resource ids.
     */
    public static void showDialogPositiveNegative(Context context, int title, int content, ButtonCallback callback) {
        createDialogDecision(context, title, content, callback);
    }

    private static void show(Context context, String title, String content, String positive, String negative,
                             final ButtonCallback callback, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (content != null && !content.isEmpty()) {
            builder.setMessage(content);
        }
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null callback the click still closes the dialog, because AlertDialog
                // buttons dismiss it after their listener runs.
                if (callback != null) {
                    callback.onPositive(dialog);
                    callback.onAny(dialog);
                }
            }
        });
        // Only a null label skips the negative button; an empty string would still add one, which
        // is why createDialog turns an empty string into null.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegative(dialog);
                        callback.onAny(dialog);
                    }
                }
            });
        }
        // builder.show creates and shows the dialog in one step and returns nothing to the caller,
        // so the dialog is closed only by its buttons or by cancelling.
        builder.show();
    }
}
