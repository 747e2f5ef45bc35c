/*
 * Robolectric test that logs in to a StubServer, runs the automatic synchronization and checks the
 * notification it posts for new tasks. It then sends the notification's delete intent and shows
 * the notification again, to check that the count in its text is back at 1.
 */
package com.alteren.osmobile.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** New tasks found by a background synchronization are notified; dismissing counts them from 1 again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    @Test
    public void newTasksInTheBackgroundAreNotifiedAndTheCountRestartsWhenDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.emptyDatabase();
        StubServer server = TestServer.startOnDefaultPort();
        // The finally block stops the server even when an assertion or the wait fails.
        try {
            TestServer.login(server, "tecnico", "1234");
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            ServiceManager.getInstance().runAutomaticSynchronizationService();
            // Waits on the looper, with 20000 given as idleUntil's limit, until the manager holds
            // a notification under ID_NOTIFICATION.
            TestServer.idleUntil(() -> shadowOf(manager).getNotification(NotificationUtil.ID_NOTIFICATION) != null, 20000);

            Notification notification = shadowOf(manager).getNotification(NotificationUtil.ID_NOTIFICATION);
            // Expected text: the new-OS message with a count of 1 and the parameter name.
            String first = app.getString(R.string.notification_message_new_os, 1, ParameterNameFacade.getParameterName(app));
            assertEquals(first, notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            // Sending the delete intent and idling lets its handling run, so the next
            // showNotificationNewOs counts from 1 again and gives the same text.
            notification.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            NotificationUtil.showNotificationNewOs(app);
            assertEquals(first, shadowOf(manager).getNotification(NotificationUtil.ID_NOTIFICATION).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }
}
