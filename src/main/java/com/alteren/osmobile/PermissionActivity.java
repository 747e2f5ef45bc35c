/*
 * Screen that asks for the permissions the app needs and stays open until all of them are granted.
 * The OK button starts the request through PermissionUtil, and the answer comes back in
 * onRequestPermissionsResult. If asking throws, the app's system settings page opens instead. On
 * any refusal, the instructions and a settings button are shown. Subclasses change the title and
 * the action taken after success through setTitle and finishPermissionActivity.
 */
package com.alteren.osmobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alteren.osmobile.util.PermissionUtil;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Scheme prefix for the URI that points the settings screen at this app's package.
     */
    private static final String PREFIX_PACKAGE = "package:";
    protected TextView textViewTitle;
    private View permissionDeniedDetailView = null;
    private Button buttonOk;
    private View buttonSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_layout);

        permissionDeniedDetailView = findViewById(R.id.view_permission_denied_instruction);
        buttonSetting = findViewById(R.id.button_setting);
        buttonOk = (Button) findViewById(R.id.button_ok);
        textViewTitle = (TextView) findViewById(R.id.text_view_title);
        setTitle();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception while asking falls back to the app's settings page, where
                    // permissions can be granted by hand.
                    PermissionUtil.askNecessaryPermission(PermissionActivity.this);
                } catch (Exception ex) {
                    goToAppSettings();
                }
            }
        });

        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAppSettings();
            }
        });
    }

    /**
     * Go to mobile settings app
     */
    private void goToAppSettings() {
        //Open the specific App Info page:
        try {
            // Opens this app's details page and closes the screen; if no activity handles that
            // page, the generic applications list opens instead.
            String packageName = this.getApplicationContext().getPackageName();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(PREFIX_PACKAGE + packageName));
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10 is the request code used when asking for the necessary permissions
        if (requestCode == 10) {
            // An empty result array, as when the request is interrupted, counts as not allowed and
            // keeps the screen open.
            if (isAllPermissionWasAllowed(grantResults) == true) {
                finishPermissionActivity();
            } else {
                Toast.makeText(PermissionActivity.this, R.string.please_read_instruction_accept_permission, Toast.LENGTH_LONG).show();
                permissionDeniedDetailView.setVisibility(View.VISIBLE);
                buttonSetting.setVisibility(View.VISIBLE);
                verifyIfShouldShowButtonOk();
            }

        }
    }

    private boolean isAllPermissionWasAllowed(int[] grantResults) {
        // Starts true only for a non-empty array and turns false at any refusal; for example,
        // granted followed by denied gives false.
        boolean isAllPermissionWasAllowed = grantResults.length > 0;
        for (int value : grantResults) {
            if (value != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionWasAllowed = false;
            }
        }
        return isAllPermissionWasAllowed;
    }

    private void verifyIfShouldShowButtonOk() {
        // When the helper reports 0, the OK button is hidden, leaving the settings button as the
        // way forward.
        if (PermissionUtil.checkIfShouldShowRequestPermission(this) == 0) {
            buttonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Only closes the screen here; subclasses can open another screen instead.
     */
    protected void finishPermissionActivity() {
        finish();
    }

    protected void setTitle() {
        textViewTitle.setText(getString(R.string.app_name));
    }

}
