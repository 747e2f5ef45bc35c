/*
 * Each test starts from an empty database, a started stub server and the tecnico login. open
 * builds the availability screen and asserts that its layout becomes visible. The same helper
 * later builds fresh screens that read the saved state back.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityActivityTest {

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

    private static AvailabilityActivity open() throws Exception {
        AvailabilityActivity screen = Robolectric.buildActivity(AvailabilityActivity.class).setup().get();
        // The assertion fails unless the layout is visible before the 5000 limit given to
        // idleUntil.
        assertTrue(TestServer.idleUntil(() -> screen.findViewById(R.id.layout_availability).getVisibility() == View.VISIBLE, 5000));
        return screen;
    }

    /** Going off with a reason and a justification is kept by the server and read back off. */
    @Test
    public void availabilitySetOffWithAReasonReadsBackOff() throws Exception {
        AvailabilityActivity screen = open();
        SwitchCompat available = screen.findViewById(R.id.switch_availability);
        // After login the stub server reports the user as available.
        assertTrue(available.isChecked());
        Spinner reasons = screen.findViewById(R.id.spinner_reasons);
        // The reasons spinner is filled after the screen opens, so the test waits for all four
        // entries; selection 1 then picks the second one.
        assertTrue(TestServer.idleUntil(() -> reasons.getCount() == 4, 5000));

        available.setChecked(false);
        reasons.setSelection(1);
        ((EditText) screen.findViewById(R.id.edit_text_justification)).setText("Pneu furado");
        screen.findViewById(R.id.fab).performClick();
        // A dialog appearing is taken as the sign that the save went through.
        assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));

        // Each open call builds a new screen, so the off state and the unavailable label come from
        // a reload, not from the first screen's switch.
        assertFalse(((SwitchCompat) open().findViewById(R.id.switch_availability)).isChecked());
        assertEquals(screen.getString(R.string.unavailable), ((SwitchCompat) open().findViewById(R.id.switch_availability)).getText().toString());
    }
}
