/*
 * Checks the productivity screen. After a task is finished on the device and sent, choosing
 * position 1 of the spinner lists two rows, the first counting one executed task. That row's
 * details button opens a list of two users. Rows are read only after a forced 480×1600 layout.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductivityWorkflowActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Measures and lays out the list at a fixed size each time it is read, so getChildAt and
     * findViewById find bound rows.
     */
    private static RecyclerView rows(android.app.Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /** Today's counts come from the transitions the device sent; the details list the group's users. */
    @Test
    public void todaysProductivityCountsTheTaskFinishedAndListsItsUser() throws Exception {
        OSSearchTest.finishOnTheDevice(1001, 3, "leitura", "4711");

        ProductivityWorkflowActivity screen = Robolectric.buildActivity(ProductivityWorkflowActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner_nav)).setSelection(1);
        // The list fills after the selection, so the count is polled instead of read once.
        assertTrue(TestServer.idleUntil(() -> rows(screen).getAdapter().getItemCount() == 2, 5000));
        View row = rows(screen).getChildAt(0);
        // One executed task: the transition sent by finishOnTheDevice.
        assertEquals("1", ((TextView) row.findViewById(R.id.text_view_executed)).getText().toString());

        row.findViewById(R.id.button_details).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        ProductivityUsersActivity users = Robolectric.buildActivity(ProductivityUsersActivity.class, details).setup().get();
        assertEquals(2, rows(users).getAdapter().getItemCount());
    }
}
