package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.LogoutController;
import com.alteren.osmobile.util.ManifestUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

/**
 * Login screen: server URL, company, user and password. The server answers with an
 * Authentication.AuthenticationStatus; on success the main menu opens and synchronizes at once.
 * When the server cannot be reached, the credentials of the last login still open the app, unless
 * a forced logout blanked the stored password.
 */
public class LoginActivity extends BaseActivityAlteRen {

    private EditText editTextUrl;
    private EditText editTextCompany;
    private EditText editTextUser;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editTextUrl = findViewById(R.id.edit_text_url);
        editTextCompany = findViewById(R.id.edit_text_company);
        editTextUser = findViewById(R.id.edit_text_user);
        editTextPassword = findViewById(R.id.edit_text_password);
        findViewById(R.id.button_login).setOnClickListener(this::onClickLogin);

        Authentication authentication = getAuthenticationRepository().retrieveAuthentication();
        // Notifications open this screen; with a user still logged in the session simply goes on.
        if (authentication != null && authentication.hasAuthenticatedUser()) {
            goToMainMenu();
            finish();
            return;
        }
        fillFieldsWithLastAuthentication(authentication);
    }

    /**
     * The password is never shown again; the other fields keep the last login.
     */
    private void fillFieldsWithLastAuthentication(Authentication authentication) {
        if (authentication != null) {
            editTextUrl.setText(authentication.getUrl());
            editTextCompany.setText(String.valueOf(authentication.getCompany()));
            editTextUser.setText(authentication.getUserLogin());
        }
    }

    private void onClickLogin(View view) {
        // Every field is required; nothing is sent while one is empty.
        if (isAnyFieldEmpty(editTextUrl, editTextCompany, editTextUser, editTextPassword)) {
            putErrorMessengerObligatoryField(editTextUrl, editTextCompany, editTextUser, editTextPassword);
            return;
        }
        Integer company;
        try {
            company = Integer.valueOf(editTextCompany.getText().toString().trim());
        } catch (NumberFormatException e) {
            EditTextUtil.setError(editTextCompany, R.string.login_invalid_company);
            return;
        }
        hideKeyBoard();
        executeTask(createLoginTask(createAuthentication(company)), R.string.login_authenticating);
    }

    /**
     * A new object, not the stored one, so it can be compared with the stored authentication. It
     * keeps the stored row id and subscriber id, so saving replaces that row.
     */
    private Authentication createAuthentication(Integer company) {
        String url = editTextUrl.getText().toString().trim();
        // Request paths are appended to the URL, which must therefore end with "/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        Authentication authentication = new Authentication(editTextUser.getText().toString().trim(),
                editTextPassword.getText().toString(), company, 0, url, "m",
                ManifestUtil.getAppVersion(this), -1, -1);
        Authentication stored = getAuthenticationRepository().retrieveAuthentication();
        if (stored != null) {
            authentication.setId(stored.getId());
            authentication.setSubscriberId(stored.getSubscriberId());
        }
        return authentication;
    }

    private PrimeSimpleTask createLoginTask(final Authentication authentication) {
        return new PrimeSimpleTask() {

            private Authentication.AuthenticationStatus status;

            @Override
            public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
                try {
                    status = DataTransferManager.getInstance().loginAction(authentication);
                } catch (Exception e) {
                    // No answer from the server: stamps and saves the login only when it equals
                    // the stored authentication.
                    getAuthenticationRepository().setLastLoginIfLocallyAuthenticated(authentication);
                    if (!authentication.isAuthenticated()) {
                        throw new PrimeAndroidAppException(R.string.fail_to_connect_server);
                    }
                    status = null;
                    return new PrimeTaskResult();
                }
                if (status.isSuccess()) {
                    // The login request has set the subscriber id and the login time.
                    getAuthenticationRepository().save(authentication);
                }
                return new PrimeTaskResult();
            }

            @Override
            public void processAfterTask(PrimeTaskResult result) {
                if (status == null) {
                    openMainMenu(false);
                    return;
                }
                switch (status) {
                    case SUCCESS:
                        openMainMenu(true);
                        break;
                    case UNAUTHORIZED:
                        showMessageToastLong(R.string.login_unauthorized);
                        break;
                    case OUT_OF_RANGE:
                        showMessageToastLong(R.string.message_out_of_range);
                        break;
                    case CHANGE_USER:
                        showMessageToastLong(R.string.login_change_user);
                        break;
                    default:
                        showMessageToastLong(R.string.login_error);
                        break;
                }
            }

            @Override
            public void processAfterFailTask(PrimeAndroidAppException e) {
                showMessageToastLong(e.getMessageFromResource());
            }
        };
    }

    /**
     * With synchronize, the main menu synchronizes as soon as it opens (only after a login the
     * server accepted).
     */
    private void openMainMenu(boolean synchronize) {
        LogoutController.configureToNotLogAgain(this);
        ServiceManager.getInstance().restartServices();

        Intent intent = new Intent(this, MainMenuBottomNavigation.class);
        intent.putExtra(MainMenuBottomNavigation.EXTRAS_LOGIN, synchronize);
        startActivity(intent);
        finish();
    }

    private AuthenticationRepository getAuthenticationRepository() {
        return RepositoryFactory.getInstance().createAuthenticationRepository();
    }

    @Override
    protected void goToLoginIfNoUserFound() {
        // This is the login screen itself.
    }
}
