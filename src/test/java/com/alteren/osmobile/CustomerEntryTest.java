/*
 * Opens the customer entry screen with a map Location extra and hands its form an Address built in
 * the test. It then fills the remaining required fields and saves. The saved customer is checked
 * both in the result intent and in the local repository.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;

import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.CustomerEntryFromMapsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerEntryTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestServer.emptyDatabase();
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The map's "new customer here": the place's address fills the form, the saved customer comes back. */
    @Test
    public void aCustomerAtAMapPlaceIsSavedWithItsAddress() throws Exception {
        Location place = new Location("map");
        place.setLatitude(4.6097);
        place.setLongitude(-74.0817);
        // The extra key "Location" carries the map point into the screen.
        CustomerEntry screen = Robolectric.buildActivity(CustomerEntry.class,
                new Intent().putExtra("Location", place)).setup().get();
        CustomerEntryFromMapsFragment form = (CustomerEntryFromMapsFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.customer_entry_container);

        android.location.Address found = new android.location.Address(new Locale("es", "CO"));
        found.setCountryCode("CO");
        found.setAdminArea("Cundinamarca");
        found.setSubAdminArea("Bogotá");
        found.setThoroughfare("Carrera 7");
        found.setSubThoroughfare("32-16");
        // loadAddress fills the form's address fields from this Address.
        form.loadAddress(found);
        type(screen, R.id.edit_text_name, "Tienda La Esquina");
        type(screen, R.id.edit_text_email, "tienda@esquina.example");
        type(screen, R.id.edit_text_phone, "5712345678");
        type(screen, R.id.edit_text_contact_name, "Luis");
        screen.findViewById(R.id.fab_bottom_add_or_update).performClick();
        // The wait's boolean is not asserted; the result code below is what fails if the screen
        // did not finish with OK.
        TestServer.idleUntil(screen::isFinishing, 5000);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Customer saved = shadowOf(screen).getResultIntent().getParcelableExtra("Customer");
        // A non-zero id shows that the customer came back with an assigned id.
        assertNotEquals(0, saved.getId());
        // From the sub-thoroughfare "32-16" only "32" is expected as the number.
        assertEquals("32", saved.getAddress().getNumber());
        // The country code CO and the admin area Cundinamarca are expected as the three-letter
        // codes COL and CUN.
        assertEquals("COL", saved.getAddress().getCountry());
        assertEquals("CUN", saved.getAddress().getState());
        // The latitude is kept as text, with the same digits as the Location.
        assertEquals("4.6097", saved.getAddress().getLatitude());
        // The database was emptied in setUp, so this save must be the only customer stored
        // locally.
        assertEquals(1, RepositoryFactory.getInstance().createCustomerRepository().getAllCustomers().size());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
