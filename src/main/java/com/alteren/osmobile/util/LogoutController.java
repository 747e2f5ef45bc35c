/*
 * Keeps a one-shot flag in private SharedPreferences that sends the app back to the login screen,
 * and clears the stored session on logout. logout sets the flag. hasToGoToLogin reads it and
 * resets it to false whenever it was true, so only the first check after a logout sees true.
 */
package com.alteren.osmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;

public class LogoutController {

    private static final String SHARED_NAME = "LOGIN_CONTROLLER";
    private static final String HAST_TO_GO_TO_LOGIN = "HAST_TO_GO_TO_LOGIN";

    public static boolean hasToGoToLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written, for example on a fresh install.
        boolean hasToGoToLogin = sharedPreferences.getBoolean(HAST_TO_GO_TO_LOGIN, false);
        if (hasToGoToLogin) {
            configureToNotLogAgain(context);
        }
        return hasToGoToLogin;
    }

    private static void configureToLogAgain(Context context) {
        configureLoginController(context, true);
    }

    public static void configureToNotLogAgain(Context context) {
        configureLoginController(context, false);
    }

    private static void configureLoginController(Context context, boolean hastToLogAgain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HAST_TO_GO_TO_LOGIN, hastToLogAgain);
        // apply writes to disk asynchronously, but a read through the same preferences right
        // afterwards already sees the new value.
        editor.apply();
    }

    private AuthenticationRepository getAuthenticationRepository() {
        RepositoryFactory factory = RepositoryFactory.getInstance();
        return factory.createAuthenticationRepository();
    }

    public void logout(Context context, boolean relogin) {
        AuthenticationRepository authenticationRepository = getAuthenticationRepository();
        Authentication authentication = authenticationRepository.retrieveAuthentication();
        // The flag is set before the null check, so the login redirect happens even when no
        // authentication is stored.
        configureToLogAgain(context);
        if (authentication != null) {
            // lastLogin becomes -1 and is persisted; the password is emptied only when relogin is
            // true, and is kept otherwise.
            authentication.setLastLogin(-1L);
            if (relogin) {
                authentication.setUserPassword("");
            }
            authenticationRepository.save(authentication);
        }
    }
}
