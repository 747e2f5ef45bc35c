/*
 * Base for the app's screens, supplying a login guard, navigation helpers, form validation,
 * background task launch, toasts and back-key handling. On every resume it asks LogoutController
 * and the stored authentication whether the user still counts as logged in. If not, it opens
 * LoginActivity and closes the current screen. Subclasses call the protected helpers and may
 * override backButtonEvent.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.LogoutController;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskManager;

public class BaseActivityAlteRen extends AppCompatActivity {

    public static final String TAG = "OsMobile";

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not only on create, so returning to a screen after a logout still
        // redirects.
        goToLoginIfNoUserFound();
    }

    protected void goToLoginIfNoUserFound() {
        if (!isAuthenticated()) {
            goToNextScreen(LoginActivity.class);
            // Finishing keeps the back button from returning to the guarded screen.
            finish();
        }
    }

    public void goToNextScreen(Class<? extends Activity> nextScreen) {
        startActivity(new Intent(this, nextScreen));
    }

    public void goToNextScreen(Class<? extends Activity> nextScreen, Bundle bundle) {
        Intent intent = new Intent(this, nextScreen);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    protected void goToMainMenu() {
        startActivity(createIntentMainMenu());
    }

    private Intent createIntentMainMenu() {
        Intent intent = new Intent(this, MainMenuBottomNavigation.class);
        // If the main menu is already in the task, CLEAR_TOP closes the screens above it instead
        // of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    private boolean isAuthenticated() {
        // The logout controller takes precedence: when it asks for login, the user is
        // unauthenticated even if an Authentication is stored.
        if (LogoutController.hasToGoToLogin(getApplicationContext())) {
            return false;
        } else {
            Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
            // Null means nothing is stored, and a lastLogin of -1 also counts as not logged in.
            return (authentication != null && authentication.getLastLogin() != -1);
        }
    }

    /**
     * Marks each empty field and clears the error on filled ones, so repeated calls reflect
     * current contents. No trimming is done here, so a field holding only spaces counts as filled.
     */
    protected void putErrorMessengerObligatoryField(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (isFieldEmpty(editText)) {
                EditTextUtil.setError(editText, getString(R.string.fields_to_be_filled));
            } else {
                EditTextUtil.cleanError(editText);
            }
        }
    }

    /**
     * Returns at the first empty field and sets no error messages.
     */
    protected boolean isAnyFieldEmpty(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (isFieldEmpty(editText)) {
                return true;
            }
        }

        return false;
    }

    protected boolean isFieldEmpty(TextView editText) {
        return (editText.getText().toString().length() == 0);
    }

    public void executeTask(PrimeSimpleTask task) {
        PrimeTaskManager primeTaskManager = new PrimeTaskManager(this, task);
        primeTaskManager.execute();
    }

    public void executeTask(PrimeSimpleTask task, int resIdMessage) {
        // Passes the caller's message id to the task manager together with R.string.please_wait.
        PrimeTaskManager primeTaskManager = new PrimeTaskManager(this, task, resIdMessage, R.string.please_wait);
        primeTaskManager.execute();
    }

    /**
     * Checks every field without stopping at the first blank one, so each blank field gets an
     * error; whitespace-only text counts as blank. Filled fields keep any error set earlier.
     */
    protected boolean isObligatoryFieldsFilled(EditText... editTexts) {
        boolean areFilled = true;

        for (EditText editText : editTexts) {
            String editTextContent = editText.getText().toString().trim();

            if (editTextContent.length() == 0) {
                editText.setError(getString(R.string.obrigatory_field));
                areFilled = false;
            }
        }

        return areFilled;
    }

    public void hideKeyBoard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();

            // With no focused view there is no window token to hide the keyboard from, so nothing
            // happens.
            if (currentFocus != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failure here does not propagate to the
            // caller.
            e.printStackTrace();
        }
    }

    protected void showMessageToastShort(int message) {
        Toast.makeText(BaseActivityAlteRen.this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showMessageToastLong(int message) {
        Toast.makeText(BaseActivityAlteRen.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isTreated = false;

        // The back key is consumed and routed to backButtonEvent. Every other key returns false
        // without reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backButtonEvent();
            isTreated = true;
        }

        return isTreated;
    }

    protected void backButtonEvent() {
        // The default back action only closes the screen; subclasses override this to change it.
        finish();
    }

}
