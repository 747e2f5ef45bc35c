/*
 * Robolectric tests of where the splash screen sends the user after its delay. Without the start
 * permissions it goes to the permission screen. With them but no saved login it goes to login.
 * After TestServer has logged in it goes to the main menu. Each check builds the splash activity,
 * advances the main looper's clock by 1500 ms so the delayed start can run, and reads the next
 * started activity from the application shadow. The last test drives PermissionLoginActivity on
 * its own, feeding it denied and then granted results for the permissions it asked for.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.PermissionLoginActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Runs the splash screen through create, start and resume, then lets 1500 ms of main-looper
     * time pass so work the screen posted with a delay can fire. It returns the next Intent
     * recorded by the application shadow; that is null if nothing started, and the callers'
     * getComponent() would then throw.
     */
    private Intent startSplash() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void missingPermissionsLeadToThePermissionScreen() {
        assertEquals(PermissionLoginActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    /** Leaving the splash screen within its delay starts nothing; coming back to it goes on. */
    @Test
    public void leavingTheSplashScreenStartsNothingUntilItIsBack() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The screen is paused and stopped before the looper advances, so its pending start must
        // not happen while it is away; the null check below proves nothing was started.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restart then resume brings the screen back to the foreground, and another 1500 ms lets
        // the start that was held back go ahead.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PermissionLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPermissionsAndNoLoginTheLoginScreenFollows() {
        // The permissions must be granted before the splash is built, because the splash checks
        // them when it decides where to go.
        TestServer.grantStartPermissions();
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void withASavedLoginTheMainMenuFollows() throws Exception {
        TestServer.grantStartPermissions();
        // The server has to be running for TestServer.login to store a login that the splash can
        // then find.
        StubServer server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
        assertEquals(MainMenuBottomNavigation.class.getName(), startSplash().getComponent().getClassName());
        server.stop();
    }

    /** The permission screen asks for the permissions; a refusal shows how to grant them, a grant goes on to login. */
    @Test
    public void thePermissionScreenGoesOnToLoginOnceAllAreGranted() {
        PermissionLoginActivity screen = Robolectric.buildActivity(PermissionLoginActivity.class).setup().get();
        // Clicking OK makes the screen request its permissions, and the shadow records that
        // request with its code and permission names.
        screen.findViewById(R.id.button_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivity(); // the system's permission dialog
        // Sized to the requested permissions, so that every permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];

        // All denied: the settings button must become visible and no activity may start.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_setting).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The same array is refilled with grants and replayed under the same request code; this
        // time the screen goes on to LoginActivity.
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
