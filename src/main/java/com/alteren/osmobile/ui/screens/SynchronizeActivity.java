/*
 * Runs the synchronization step by starting a separate sync screen and feeding its outcome back
 * into the step. A successful result passes the returned IP to the step; otherwise a required step
 * sends the user to the main menu, and an optional one continues with an empty IP.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.os.Bundle;

import com.alteren.osmobile.R;
import com.alteren.osmobile.SyncActivity2;
import com.alteren.osmobile.kernel.steps.SynchronizationStep;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class SynchronizeActivity extends BaseStepActivity<SynchronizationStep> {
    public static final int SUCCESS = 1;
    public static final int REQUEST_CODE_END_SYNC = 20;
    public static final String IP = "IP";
    private SynchronizationStep synchronizationStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.synchronize_view);

            synchronizationStep = getBasicStep();

            // Sync is started only on first creation, so an activity recreated after a
            // configuration change does not launch a second sync screen.
            if (savedInstanceState == null) {
                startSynchronize();
            }

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void startSynchronize() {
        final Intent intent = new Intent(this, SyncActivity2.class);
        startActivityForResult(intent, REQUEST_CODE_END_SYNC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if(requestCode == REQUEST_CODE_END_SYNC) {

            if (resultCode == SUCCESS) {
                // On success the address is read from the IP extra of the returned intent.
                final String ip = data.getStringExtra(IP);

                synchronizationStep.executeCurrentStep(ip, this);

            } else {
                // Any result other than SUCCESS, including cancellation, takes this branch.
                if(synchronizationStep.getSettings().isRequired())
                    goToMainMenu();
                else
                    synchronizationStep.executeCurrentStep("", this);
            }
        }
    }
}
