/*
 * Call execute on the UI thread. It shows the dialog there, runs executeTask on a new thread, then
 * posts the outcome through a main-looper Handler. That posted runnable dismisses the dialog and
 * then calls exactly one of the two callbacks. Each call to execute shows its own dialog and
 * starts its own thread, while the fields stay fixed from construction.
 */
package com.alteren.osmobile.util.taskcontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alteren.osmobile.R;

/**
 * Runs a PrimeSimpleTask on a background thread behind a progress dialog and hands the result,
 * or the failure, back on the UI thread. Any other exception of the task becomes a
 * PrimeAndroidAppException.
 */
public class PrimeTaskManager {

    private final Context context;
    private final PrimeSimpleTask task;
    private final int resIdMessage;
    private final int resIdTitle;
    /**
     * Bound to the main looper, so the runnable posted from the worker thread runs on the UI
     * thread no matter which thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PrimeTaskManager(Context context, PrimeSimpleTask task) {
        // By default the message is please_wait and the title is 0, which showProgressDialog
        // treats as no title.
        this(context, task, R.string.please_wait, 0);
    }

    public PrimeTaskManager(Context context, PrimeSimpleTask task, int resIdMessage, int resIdTitle) {
        this.context = context;
        this.task = task;
        this.resIdMessage = resIdMessage;
        this.resIdTitle = resIdTitle;
    }

    public void execute() {
        // The dialog is created and shown on the caller's thread before the worker starts. The
        // worker reaches it only through the posted runnable.
        final ProgressDialog progressDialog = showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrimeTaskResult result = null;
                // A null failure means success, even when executeTask returned null; in that case
                // processAfterTask receives null.
                PrimeAndroidAppException failure = null;
                try {
                    result = task.executeTask();
                } catch (PrimeAndroidAppException e) {
                    failure = e;
                } catch (Exception e) {
                    // Any other exception is wrapped as the cause. Its message resource therefore
                    // stays at the default conn_unexpected_failure.
                    failure = new PrimeAndroidAppException(e);
                }
                // These are copied into final locals so the anonymous runnable can read them.
                final PrimeTaskResult finalResult = result;
                final PrimeAndroidAppException finalFailure = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed first, so either callback runs with the progress
                        // dialog already gone.
                        progressDialog.dismiss();
                        if (finalFailure == null) {
                            task.processAfterTask(finalResult);
                        } else {
                            task.processAfterFailTask(finalFailure);
                        }
                    }
                });
            }
        }).start();
    }

    private ProgressDialog showProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        if (resIdTitle != 0) {
            progressDialog.setTitle(resIdTitle);
        }
        progressDialog.setMessage(context.getString(resIdMessage));
        // The dialog cannot be cancelled, so it closes only through the dismiss in the posted
        // runnable.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }
}
