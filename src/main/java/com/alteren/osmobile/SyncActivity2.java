package com.alteren.osmobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.communication.SynchronizingProcessAlreadyStarted;
import com.alteren.osmobile.controller.impl.Process;
import com.alteren.osmobile.controller.impl.ProcessListener;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.ui.screens.SynchronizeActivity;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Visible synchronization: runs DataTransferManager.synchronizeVisible as soon as it opens and
 * shows its progress. On success it closes with result SynchronizeActivity.SUCCESS and the
 * device's IP address under SynchronizeActivity.IP; on failure it shows the error and closes
 * with RESULT_CANCELED. Back is ignored while the synchronization runs.
 */
public class SyncActivity2 extends BaseActivityAlteRen implements ProcessListener {

    private ProgressBar progressBar;
    private TextView textViewStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        progressBar = findViewById(R.id.progress_bar_sync);
        textViewStatus = findViewById(R.id.text_view_sync_status);

        if (savedInstanceState == null) {
            Process.createNewInstance().execute(this);
        }
    }

    @Override
    public void run() {
        try {
            DataTransferManager.getInstance().synchronizeVisible(getApplicationContext(), this);
        } catch (final PrimeAndroidAppException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailure(e);
                }
            });
        }
    }

    @Override
    public void updateStatusProgress(final String description, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative progress only changes the text.
                if (description != null) {
                    textViewStatus.setText(description);
                }
                if (progress >= 0) {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void updateStatusProgress(String description) {
        updateStatusProgress(description, -1);
    }

    @Override
    public void endProcess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SyncActivity2.this, R.string.sync_finished, Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra(SynchronizeActivity.IP, getDeviceIpAddress());
                setResult(SynchronizeActivity.SUCCESS, data);
                finish();
            }
        });
    }

    /**
     * A synchronization already running (the automatic one) is refused with the main menu's
     * message; other failures carry their own message.
     */
    private void showFailure(PrimeAndroidAppException e) {
        if (isFinishing()) {
            return;
        }
        int message = e instanceof SynchronizingProcessAlreadyStarted
                ? R.string.main_al_no_sync_1 : e.getMessageFromResource();
        textViewStatus.setText(message);
        setResult(RESULT_CANCELED);
        DialogBuilder.createDialogAlert(this, getString(message), getString(R.string.app_name),
                new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onAny(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * First IPv4 address of the device that is not the loopback one, or "" without a network.
     */
    private static String getDeviceIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no address can be read
        }
        return "";
    }

    @Override
    protected void backButtonEvent() {
        // The synchronization cannot be left half done.
    }
}
