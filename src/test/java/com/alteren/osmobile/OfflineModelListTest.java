/*
 * Tests the offline tab. After a login and a synchronization, exactly one workflow is listed, and
 * tapping it opens the entry form that each test fills. A task entered for today is created at
 * once, offered to run, and gone from the stored entries after the next synchronization. A past
 * day is refused; a future day is only stored, with no task, and the list closes. The form's
 * intent is captured in setUp and reused, so each call to enter builds a fresh form from it.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer;

/** The offline tab: a workflow flagged offline, its entry form, and what is saved. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModelListTest {

    private StubServer server;
    private OfflineModelList list;
    /**
     * Set in setUp and reused by every form built in a test.
     */
    private ShadowActivity.IntentForResult entryIntent;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startLoggedIn();
        ServiceManagerTest.synchronize();
        list = Robolectric.buildActivity(OfflineModelList.class).setup().get();
        ListView models = list.findViewById(android.R.id.list);
        assertEquals(1, models.getAdapter().getCount());
        // A null view is enough for performItemClick to call the list's handler for row 0.
        models.performItemClick(null, 0, 0);
        entryIntent = shadowOf(list).getNextStartedActivityForResult();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fills the entry form for the given day and hands its result back to the list. */
    private boolean enter(long day) {
        OfflineModelEntry entry = Robolectric.buildActivity(OfflineModelEntry.class, entryIntent.intent).setup().get();
        ((EditText) entry.findViewById(R.id.edit_text_observations)).setText("Portão azul");
        ((EditText) entry.findViewById(R.id.edit_text_date)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(day)));
        entry.findViewById(R.id.fab).performClick();
        // Only a closed form has a result to deliver; a refused one stays open and hands nothing
        // back.
        if (entry.isFinishing()) {
            shadowOf(list).receiveResult(entryIntent.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        }
        return entry.isFinishing();
    }

    @Test
    public void todaysOfflineTaskRunsAtOnceAndIsSentAtTheNextSynchronization() throws Exception {
        assertTrue(enter(System.currentTimeMillis()));
        List<MobileTask> saved = RepositoryFactory.getInstance().createMobileInstanceRepository().retrieveAll();
        assertEquals(1, saved.size());
        // The saved entry's number points at a real task, created immediately because the day is
        // today.
        assertNotNull(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber((int) saved.get(0).getTaskNumber()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(shadowOf(list).getNextStartedActivity());

        ServiceManagerTest.synchronize();
        // Once sent, the entry is no longer kept on the device.
        assertTrue(RepositoryFactory.getInstance().createMobileInstanceRepository().retrieveAll().isEmpty());
    }

    @Test
    public void aPastDayIsRefusedAndAnotherDayOnlyWaits() {
        // One day earlier (86400000 ms) is refused and leaves the form open.
        assertFalse(enter(System.currentTimeMillis() - 86400000L));

        assertTrue(enter(System.currentTimeMillis() + 86400000L));
        List<MobileTask> saved = RepositoryFactory.getInstance().createMobileInstanceRepository().retrieveAll();
        assertEquals(1, saved.size());
        assertEquals("Portão azul", saved.get(0).getObservation());
        // A future day gets no task yet, only the stored entry.
        assertEquals(null, RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber((int) saved.get(0).getTaskNumber()));
        assertTrue(list.isFinishing());
    }
}
