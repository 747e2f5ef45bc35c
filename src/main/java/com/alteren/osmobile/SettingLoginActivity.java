/*
 * Gates the settings menu behind a numeric password that is checked against a key shown on screen.
 * The key comes from AccessKeyUtils for today's date and is regenerated when it reads as expired.
 * Pressing the floating button checks the entry in order: filled, at least five characters and
 * numeric, then valid for the key. Only on success does it open SettingMenuActivity and close this
 * screen. Each failed step is signalled by its own private exception, which onClickOk maps to an
 * error on the password field.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.alteren.osmobile.util.AccessKeyUtils;
import com.alteren.osmobile.util.EditTextUtil;

import java.util.Date;

public class SettingLoginActivity extends BaseActivityAlteRen {

    private static final int ERROR_CODE_INVALID_PASSWORD = -1;
    private static final int ERROR_CODE_EXPIRED_PASSWORD = -2;
    /**
     * Minimum length, checked before the numeric parse.
     */
    private static final int LIMIT_MINIMUM_PASSWORD = 5;

    /**
     * Current key shown to the user. It is null until getKey first runs in onCreate, and every
     * password check uses this field.
     */
    private String key = null;

    private EditText editTextPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_login_layout_activity_complete);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        TextView textKey = findViewById(R.id.edit_text_chave);
        textKey.setText(getKey());

        editTextPassword = findViewById(R.id.edit_text_senha);
        // The field starts empty on each creation.
        editTextPassword.setText("");
        editTextPassword.requestFocus();

        findViewById(R.id.fab).setOnClickListener(this::onClickOk);

        Utils.prepareActionBar(toolbar, this, getResources().getString(R.string.config_title));

        TextView titleToolbar = findViewById(R.id.title_toolbar);
        titleToolbar.setText(R.string.config_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    public void onClickOk(View v) {
        // The steps run in order and the first failure stops the rest, so the keyboard hides and
        // the screen changes only after every check passes.
        try {
            throwExceptionIfFieldsNotFilledCompletely();
            throwExceptionIfPasswordNotValid();
            hideKeyBoard();
            changeActivity();
        } catch (FieldNotFilledException fe) {
            putErrorMessengerObligatoryField(editTextPassword);
        } catch (FieldNotFilledAccordinglyException fe) {
            EditTextUtil.setError(editTextPassword, getString(R.string.key_al_five));
        } catch (ExpiredPasswordException ee) {
            showErrorOnTextView(R.string.key_al_expired);
        } catch (InvalidPasswordException ie) {
            showErrorOnTextView(R.string.key_al_invalid);
        }
    }

    private void changeActivity() {
        Intent menu = new Intent(this, SettingMenuActivity.class);
        ActivityCompat.startActivity(this, menu, null);
        finish();
    }

    private void throwExceptionIfFieldsNotFilledCompletely() throws FieldNotFilledException, FieldNotFilledAccordinglyException {
        if (isAnyFieldEmpty(editTextPassword))
            throw new FieldNotFilledException();

        if (!isPasswordFieldFilledAccordingly())
            throw new FieldNotFilledAccordinglyException();
    }

    /**
     * Accepts only text of at least five characters that Integer.valueOf can parse, meaning digits
     * with an optional sign. For example, "1234" fails on length, while "12a45" and "9999999999"
     * fail the parse (the latter exceeds int range) and return false.
     */
    private boolean isPasswordFieldFilledAccordingly() {
        String passwordStr = editTextPassword.getText().toString();

        try {
            if (passwordStr.length() < LIMIT_MINIMUM_PASSWORD)
                return false;

            Integer.valueOf(passwordStr);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void throwExceptionIfPasswordNotValid() throws ExpiredPasswordException, InvalidPasswordException {
        String password = editTextPassword.getText().toString();
        // Checked on the shown key. Only 0 is accepted; ERROR_CODE_EXPIRED_PASSWORD gets its own
        // message and the screen shows a new key, and any other result counts as invalid.
        int passwordDate = AccessKeyUtils.valid(key, password);

        if (passwordDate == ERROR_CODE_EXPIRED_PASSWORD) {
            ((TextView) findViewById(R.id.edit_text_chave)).setText(getKey());
            throw new ExpiredPasswordException();
        }

        if (Integer.valueOf(0) != passwordDate)
            throw new InvalidPasswordException();
    }

    private void showErrorOnTextView(int strResource) {
        EditTextUtil.setError(editTextPassword, getString(strResource));
    }

    /**
     * Keeps the stored key while a probe with an empty password does not report it expired.
     * Otherwise it creates a key for the current date, as on the first call when key is null.
     */
    private String getKey() {
        Date today = new Date();
        if (key == null || AccessKeyUtils.valid(key, "") == ERROR_CODE_EXPIRED_PASSWORD) {
            key = AccessKeyUtils.generateKey(today);
        }
        return key;
    }

    /**
     * Marker exceptions that carry no data; they only route each failure to its message in
     * onClickOk.
     */
    private static class ExpiredPasswordException extends Exception {
        private static final long serialVersionUID = 7883118894663029038L;
    }

    private static class InvalidPasswordException extends Exception {
        private static final long serialVersionUID = 7883118894663029039L;
    }

    private static class FieldNotFilledException extends Exception {
        private static final long serialVersionUID = -5640049759680468336L;
    }

    private static class FieldNotFilledAccordinglyException extends Exception {
        private static final long serialVersionUID = 7883118894663029037L;
    }
}
