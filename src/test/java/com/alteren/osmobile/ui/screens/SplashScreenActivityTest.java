package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.PermissionLoginActivity;
import com.alteren.osmobile.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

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

    @Test
    public void withPermissionsAndNoLoginTheLoginScreenFollows() {
        TestServer.grantStartPermissions();
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
    }
}
