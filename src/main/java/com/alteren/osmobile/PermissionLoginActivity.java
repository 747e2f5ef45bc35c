/*
 * Login-stage permission screen that shows a welcome title and, once every permission is granted,
 * opens the login screen and closes.
 */
package com.alteren.osmobile;

import android.content.Intent;

public class PermissionLoginActivity extends PermissionActivity {

    @Override
    protected void setTitle() {
        textViewTitle.setText(getString(R.string.welcome_to_prime_builder));
    }

    @Override
    protected void finishPermissionActivity() {
        Intent intent = new Intent(PermissionLoginActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
