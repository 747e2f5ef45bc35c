/*
 * Exercises the map tab of MainMenuBottomNavigation and the step screen's MapActivity under
 * Robolectric, against a StubServer on the default port. Tasks are stored for workflow 300 at step
 * 1, with a title and, where needed, location variables. openMapTab selects the map item, lets the
 * main looper run for 300 ms, drains the started activities and returns the MapFragment by its
 * tag. The tests then read private MapFragment fields by reflection and feed GPS fixes through the
 * shadow LocationManager. They check marker groups, nearby users and customers, and the screens
 * started by marker actions, by an address search and by the near-task countdown.
 */
package com.alteren.osmobile.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.alteren.osmobile.CustomerEntry;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.PrimeMarker;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManagerTest;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.ui.screens.TextBoxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/** The map tab, the step screen's map and the near-task countdown. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

    /** Avenida Paulista, 1000: the device's position and the first customer's address. */
    private static final double LAT = -23.5613, LNG = -46.6558;

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StubServer server;
    private Application app;

    /**
     * Before each test, the database is emptied and location permissions are granted, so no task,
     * coordinate or parameter from an earlier test reaches the map.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.emptyDatabase();
        TestServer.setBatteryLevel(80);
        server = TestServer.startOnDefaultPort();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes os_title_var into the caller's map, so the map must be mutable; at returns a HashMap
     * for this reason. Every task lands on step 1 of workflow 300.
     */
    private static Task storeTask(int number, String title, Map<String, String> variables) throws Exception {
        variables.put("os_title_var", title);
        return TestServer.storeTask(300, number, 1, variables);
    }

    /**
     * Coordinates are stored as String.valueOf text. For example, LAT + 0.001 becomes the string
     * of -23.5603. Returns a new HashMap so storeTask can add the title to it.
     */
    private static Map<String, String> at(double latitude, double longitude) {
        Map<String, String> variables = new HashMap<>();
        variables.put("os_location_var_latitude", String.valueOf(latitude));
        variables.put("os_location_var_longitude", String.valueOf(longitude));
        return variables;
    }

    /**
     * The empty while loop discards every activity started while the tab opened. Later, nextScreen
     * then only sees what a test action starts.
     */
    private MapFragment openMapTab() {
        MainMenuBottomNavigation menu = Robolectric.buildActivity(MainMenuBottomNavigation.class).setup().get();
        ((BottomNavigationView) menu.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return (MapFragment) menu.getSupportFragmentManager().findFragmentByTag("MapFragment");
    }

    /**
     * The fix carries the current time, and the main looper is idled so location listeners run
     * before this returns.
     */
    private void feedPosition(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always looks the field up on MapFragment itself. The unchecked cast to T only fails where
     * the caller uses the value with the wrong type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = MapFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Consumes the next started activity. Returns its class name, or null when nothing was started
     * since the last read.
     */
    private static String nextScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Taps the marker as the map does and picks the action from the marker toolbar. */
    private static void act(MapFragment tab, Marker marker, int action) {
        // The marker click comes first, so that the toolbar's action applies to that marker.
        tab.onMarkerClick(marker);
        ((Toolbar) tab.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
    }

    @Test
    public void tabShowsTasksTeamAndNearCustomersAndItsMarkersActions() throws Exception {
        // Another user of the team sends a position from near the Avenida Paulista.
        TestServer.login(server, "supervisor", "4321");
        // Saved while logged in as the supervisor and sent by synchronize. The database is then
        // emptied, so the local row is gone before the technician logs in, and the team position
        // has to come from the server.
        RepositoryFactory.getInstance().createCoordinateRepository().save(new Coordinate("-23.5620", "-46.6550", "0",
                "0", "15", "GPS", "supervisor", "", System.currentTimeMillis(), System.currentTimeMillis(), 0, true));
        ServiceManagerTest.synchronize();
        TestServer.emptyDatabase();
        TestServer.login(server, "tecnico", "1234");
        storeTask(9501, "Vistoria - Paulista", at(-23.5600, -46.6560));

        MapFragment tab = openMapTab();
        // Maps each task marker to its task. It holds the single stored task here, so the first
        // key is its marker.
        HashMap<Marker, Task> taskMarkers = field(tab, "hashMapMarkerTask");
        assertEquals("Vistoria - Paulista", taskMarkers.keySet().iterator().next().getTitle());

        feedPosition(LAT, LNG);
        HashMap<PrimeMarker, Marker> primeMarkers = field(tab, "hashMapPrimeMarker");
        // Waits up to 20000 ms for two prime markers after the fix: one team user and one
        // customer.
        assertTrue(TestServer.idleUntil(() -> primeMarkers.size() == 2, 20000));
        List<String> users = new ArrayList<>(), customers = new ArrayList<>();
        for (PrimeMarker m : MapTabTest.<List<PrimeMarker>>field(tab, "userMarkers")) users.add(m.getDescription());
        for (PrimeMarker m : MapTabTest.<List<PrimeMarker>>field(tab, "customerMarkers")) customers.add(m.getDescription());
        // Exactly one team user is expected: the position sent above.
        assertEquals("[Bruno Lima]", users.toString());
        // Only the customer within 3 km of the position: not the Cantareira one nor Campinas.
        assertEquals("[Padaria Pão Quente]", customers.toString());

        // The execute action on the task marker starts the task's first step screen, a
        // TextBoxActivity.
        act(tab, taskMarkers.keySet().iterator().next(), R.id.action_execute_os);
        assertEquals(TextBoxActivity.class.getName(), nextScreen());

        // A long click adds a custom address marker to listMarkAddress. Its entry action opens
        // CustomerEntry.
        tab.onMapLongClick(new LatLng(-23.57, -46.64));
        List<Marker> custom = field(tab, "listMarkAddress");
        act(tab, custom.get(0), R.id.action_entry_client);
        assertEquals(CustomerEntry.class.getName(), nextScreen());
    }

    @Test
    public void aRemovedTaskLeavesItsGroupWhenTheTabResumes() throws Exception {
        TestServer.login(server, "tecnico", "1234");
        storeTask(9503, "Leitura A", at(LAT + 0.001, LNG));
        storeTask(9504, "Leitura B", at(LAT + 0.001, LNG));
        MapFragment tab = openMapTab();
        HashMap<Marker, List<Task>> groups = field(tab, "hashMapGroupTasks");
        assertEquals(1, groups.size());
        // After one of the two is removed, pausing and resuming the tab leaves the group map
        // empty, since one task alone no longer forms a group.
        TaskManager.getInstance().removeTask(9504, true);
        tab.onPause();
        tab.onResume();
        assertTrue(groups.isEmpty());
    }

    @Test
    public void anAddressOfTheServersTableMovesTheCameraThere() throws Exception {
        TestServer.login(server, "tecnico", "1234");
        MapFragment tab = openMapTab();
        ((EditText) tab.getView().findViewById(R.id.edit_text_search)).setText("Rua das Flores, 45, Campinas");
        tab.getView().findViewById(R.id.view_action_search).performClick();
        List<Marker> found = field(tab, "listMarkAddress");
        assertTrue(TestServer.idleUntil(() -> !found.isEmpty(), 20000));
        assertEquals(new LatLng(-22.9056, -47.0608), tab.map.getCameraPosition().target);
    }

    /**
     * The range is 300 m, and the task lies about 111 m from the fix (0.001 degrees of latitude),
     * so it counts as near.
     */
    @Test
    public void aNearTaskStartsTenSecondsAfterTheCountdownBegins() throws Exception {
        TestServer.login(server, "tecnico", "1234");
        Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
        parameter.setGpsOpenTask(true);
        parameter.setGpsOpenTaskRange(300);
        RepositoryFactory.getInstance().createParameterRepository().save(parameter);
        storeTask(9502, "Leitura - Paulista", at(LAT + 0.001, LNG));
        MapFragment tab = openMapTab();
        // Robolectric reports the window hidden, which keeps a Chronometer from ticking; a device shows it.
        tab.getView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The tab stays open a while before the device comes near the task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        // At 2 s after the fix nothing has started. By 11 s the step screen has, which places the
        // start at the 10 s mark.
        feedPosition(LAT, LNG);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(TextBoxActivity.class.getName(), nextScreen());
    }

    @Test
    public void stepMapShowsTheTasksAddress() throws Exception {
        TestServer.login(server, "tecnico", "1234");
        Map<String, String> variables = new HashMap<>();
        variables.put("os_address_var", "Rua das Flores");
        variables.put("os_address_number_var", "45");
        variables.put("os_address_city_var", "Campinas");
        storeTask(9503, "Leitura - Campinas", variables);
        MapActivity screen = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("instanceID", 9503)).setup().get();
        // A one-element array lets the getMapAsync lambda store the map for the wait below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(TestServer.idleUntil(() -> map[0] != null
                && new LatLng(-22.9056, -47.0608).equals(map[0].getCameraPosition().target), 20000));
    }
}
