/*
 * Checks that capturing a location refreshes the home-screen widget's pending counters. The setup
 * logs in against a stub server on a free port and stops it at once, so a saved login exists but
 * nothing can be sent. A stored task that is marked read gives one pending transition. After
 * ProcessLocation handles a single GPS fix, the widget is expected to show one transition, no
 * photo and one location.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.location.ProcessLocation;
import com.alteren.osmobile.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void widgetShowsThePendingCountsWhenALocationIsCaptured() throws Exception {
        TestServer.emptyDatabase();
        // start() binds port 0, so any free port is used; the server is only needed long enough to
        // log in.
        StubServer server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
        server.stop();
        Task task = TestServer.storeTask(300, 1002, 1, new HashMap<>());
        TaskManager.getInstance().markTaskReadDateAndGenerateTransitionRead(task);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Robolectric's shadow creates a widget instance bound to WidgetProvider and returns its
        // id, which is used later to read back the rendered view.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        Location location = new Location("gps");
        location.setLatitude(-23.55);
        location.setLongitude(-46.63);
        ProcessLocation.createProcessLocation().processLocation(location);

        View view = widgets.getViewFor(widget);
        assertEquals("1", ((TextView) view.findViewById(R.id.text_view_number_transitions)).getText().toString());
        assertEquals("0", ((TextView) view.findViewById(R.id.text_view_number_photos)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.text_view_number_locations)).getText().toString());
    }
}
