/*
 * Checks the periodic location capture that the stored parameters turn on, and the notification
 * for tasks near a fix. captureEveryMinute saves parameters with useGPS and an interval of 1,
 * restarts the services so they pick the parameters up and idles 61 s. It then feeds one fix at
 * -10, -50 and idles again. One test checks that the fix is stored as a Coordinate for the
 * logged-in user. The other stores a near and a far task and follows the notification to
 * ChooseTaskActivity, where the ignore button is pressed. setUp empties the database and logs in
 * first; tearDown stops all services and the server.
 */
package com.alteren.osmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alteren.osmobile.ChooseTaskActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.NotificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/** The periodic location capture that the parameters ask for and the tasks near the fix. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.emptyDatabase();
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Services are stopped before the server, so no capture keeps running into the next test.
        ServiceManager.getInstance().stopAllServices(false);
        server.stop();
    }

    /**
     * The range is 300 m, and gpsOpenTask chooses whether near tasks are looked up after the fix.
     */
    private void captureEveryMinute(boolean gpsOpenTask) {
        Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
        parameter.setUseGPS(true);
        parameter.setGpsCaptureInterval(1);
        parameter.setGpsOpenTask(gpsOpenTask);
        parameter.setGpsOpenTaskRange(300);
        RepositoryFactory.getInstance().createParameterRepository().save(parameter);
        // The services are restarted so they read the parameters just saved.
        ServiceManager.getInstance().restartServices();
        // 61 s passes the first one-minute interval before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-10.0);
        fix.setLongitude(-50.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withUseGpsTheFixIsStoredEveryInterval() {
        captureEveryMinute(false);
        List<Coordinate> coordinates = RepositoryFactory.getInstance().createCoordinateRepository().retrieveAll();
        // Exactly one coordinate is stored. Its latitude is the text of the double, -10.0.
        assertEquals(1, coordinates.size());
        assertEquals("-10.0", coordinates.get(0).getLatitude());
        assertEquals("tecnico", coordinates.get(0).getUser());
    }

    @Test
    public void aTaskNearTheFixIsNotifiedAndCanBeIgnored() throws Exception {
        // 0.0009 degrees of latitude is about 100 m, inside the 300 m range. The far task at 0.01
        // degrees is about 1.1 km away, outside it.
        Map<String, String> near = new HashMap<>();
        near.put("os_location_var_latitude", "-10.0009");
        near.put("os_location_var_longitude", "-50.0");
        TestServer.storeTask(300, 9401, 1, near);
        Map<String, String> far = new HashMap<>();
        far.put("os_location_var_latitude", "-10.01");
        far.put("os_location_var_longitude", "-50.0");
        TestServer.storeTask(300, 9402, 1, far);
        captureEveryMinute(true);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationUtil.ID_NOTIFICATION_TASKS_NEAR_YOU);
        assertEquals(app.getString(R.string.there_is_tasks_near_you), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Only the near task's number, 9401, is passed to the screen the notification opens.
        assertEquals(Collections.singletonList(9401), open.getIntegerArrayListExtra(ChooseTaskActivity.ARRAY_TASKS_IDS));

        ChooseTaskActivity screen = Robolectric.buildActivity(ChooseTaskActivity.class, open).setup().get();
        // Ignoring closes the screen and turns off location lookup for task 9401, so it is not
        // offered again by location.
        screen.findViewById(R.id.button_ignore).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(9401).isAbleToQueryByLocation());
    }
}
