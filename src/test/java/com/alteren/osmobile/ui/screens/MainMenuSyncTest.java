/*
 * Tests the main menu after tasks have arrived from a logged-in stub server through
 * ServiceManagerTest.synchronize. The menu is opened with MainMenuTest.openMenu. Each test starts
 * with a new server and stops it afterwards. Workflows are found by number through group, because
 * group order comes from the adapter.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import stubs.server.StubServer;

/** The main menu with the server's tasks: navigation workflows, canceled tasks and background synchronizations. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuSyncTest {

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
     * Returns the index of the group whose workflow has the given number. Throws AssertionError
     * carrying that number when no group has it, so the failure names the missing workflow.
     */
    private static int group(ExpandableListView list, int workflow) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (((Workflow) adapter.getGroup(i)).getNumber() == workflow) {
                return i;
            }
        }
        throw new AssertionError(workflow);
    }

    @Test
    public void allTasksListsTheRealTasksOnlyAfterANavigationWorkflowRan() throws Exception {
        ServiceManagerTest.synchronize();
        MainMenuBottomNavigation menu = MainMenuTest.openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        // Tapping navigation workflow 400 starts a screen, and that start is consumed here.
        list.performItemClick(null, group(list, 400), 0);
        TestServer.nextStartedActivity();

        shadowOf(menu).clickMenuItem(R.id.action_all_tasks);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = menu.findViewById(R.id.recycler_view);
        // With no filter, the all-tasks list shows as many items as there are active tasks
        // persisted.
        assertEquals(RepositoryFactory.getInstance().createTaskRepository().retrieveNumberOfTasksActivePersisted(),
                recycler.getAdapter().getItemCount());
        ((EditText) menu.findViewById(R.id.edit_text_filter)).setText("vis");
        // "vis" has three letters, so the filter applies and leaves 3 tasks.
        assertEquals(3, recycler.getAdapter().getItemCount());
    }

    @Test
    public void dismissingACanceledTaskSendsTheMarkAtTheNextSynchronization() throws Exception {
        // Task 1006 is stored on the device on workflow 300 before the synchronization runs.
        TestServer.storeTask(300, 1006, 1, new HashMap<>());
        ServiceManagerTest.synchronize();
        MainMenuBottomNavigation menu = MainMenuTest.openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        int vistoria = group(list, 300);
        list.performItemClick(null, vistoria, 0);
        shadowOf(Looper.getMainLooper()).idle();
        int child = 0;
        // Walks the expanded group's children until it reaches task 1006. The loop has no bound,
        // so it fails only by throwing if the task is missing.
        while (((Task) list.getExpandableListAdapter().getChild(vistoria, child)).getTaskNumber() != 1006) {
            child++;
        }
        // Flat position is group index plus one plus child index. This holds only while every
        // group before this one is collapsed. For example, group 1 and child 2 give flat position
        // 4.
        list.performItemClick(null, vistoria + 1 + child, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Transition> kept = RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(1006);
        // After confirming, only one transition of the canceled-read type remains for the task.
        assertEquals(1, kept.size());
        assertEquals(Transition.CANCELED_READ_TRANSITION, kept.get(0).getTypeTransition());
        ServiceManagerTest.synchronize();
        // The next synchronization removes that transition, so the mark has been handled by the
        // sync.
        assertTrue(RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(1006).isEmpty());
    }

    @Test
    public void aBackgroundSynchronizationRefreshesTheOpenMenu() throws Exception {
        MainMenuBottomNavigation menu = MainMenuTest.openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        // Before any synchronization the open menu has no groups.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());

        ServiceManagerTest.synchronize();
        // The menu already open must fill its list without being reopened, within 5000 ms.
        assertTrue(TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() != 0, 5000));
    }
}
