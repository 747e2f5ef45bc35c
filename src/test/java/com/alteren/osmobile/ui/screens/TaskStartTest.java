/*
 * Robolectric tests that save one task locally, log in against a StubServer, tap the task in the
 * main menu and check the class of the next started screen and what the task repository holds
 * afterwards. setUp readies each test in a fixed order (database, permissions, server, login), and
 * tearDown stops that test's server. The flags passed to store pick the branch under test:
 * observation, locked, shared, canceled or waiting. Each screen is built from its recorded intent
 * and driven by its fab or by a dialog's positive button. Steps that wait on a server reply go
 * through TestServer's waiting helpers rather than reading the intent at once.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.FlowExecute;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

/** Tapping a task in the main menu's list and what opens next: its step, detail, unlock, pick or finish screen. */
@RunWith(RobolectricTestRunner.class)
public class TaskStartTest {

    private StubServer server;
    /**
     * Used only to read tasks back in assertions, after the screens under test have changed them.
     */
    private final TaskRepository tasks = RepositoryFactory.getInstance().createTaskRepository();

    @Before
    public void setUp() throws Exception {
        TestServer.emptyDatabase();
        TestServer.grantStartPermissions();
        server = TestServer.start();
        // login is handed the server started on the line above, so start must come first.
        TestServer.login(server, "tecnico", "1234");
    }

    @After
    public void tearDown() {
        // Runs after every test, failing or not, because JUnit calls @After methods either way.
        server.stop();
    }

    /**
     * Saves a task in two steps: storeTask with the title variable "OS <number>" (and the
     * observation variable only when one is given), then the locked, status and canceled values
     * are set and the task is saved again. For example, store(1003, null, true, STATUS_OK, false)
     * yields a locked task titled "OS 1003" with no observation variable.
     */
    private static Task store(int number, String observation, boolean locked, int status, boolean canceled) throws Exception {
        Map<String, String> variables = new HashMap<>();
        variables.put("os_title_var", "OS " + number);
        // A null observation leaves the variable out entirely; the detail-screen test is the only
        // caller that passes one.
        if (observation != null) {
            variables.put("os_observation_var", observation);
        }
        Task task = TestServer.storeTask(300, number, 1, variables);
        task.setLocked(locked);
        task.setStatus(status);
        task.setCanceled(canceled);
        RepositoryFactory.getInstance().createTaskRepository().save(task);
        // The returned task is used only by the finish test, which commits a step on it.
        return task;
    }

    /** Opens the main menu and taps the first task of the first workflow. */
    private static MainMenuBottomNavigation tapFirstTask() {
        MainMenuBottomNavigation menu = MainMenuTest.openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        // Flat position 0 is the first workflow's group row, and clicking it expands the group, so
        // flat position 1 is then its first child, the task. Clicking position 1 without expanding
        // first would hit whatever row follows the group.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        // Runs the work the tap posted to the main looper, so the started intent is recorded
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /**
     * For screens that open only after a server reply, so their intent is not there at once;
     * screens opened straight from a tap are read with getNextStartedActivity.
     */
    private static Intent waitForScreen() throws InterruptedException {
        return TestServer.nextStartedActivity();
    }

    @Test
    public void taskWithObservationShowsItsDetailThenItsFirstStep() throws Exception {
        // The observation holds two "label: [value]" entries separated by blank CRLF lines; the
        // assertion below expects the detail list to show 2 rows for it.
        store(1001, "Portão: [lateral]\r\n\r\nCliente: [Padaria]\r\n\r\n", false, Task.STATUS_OK, false);
        tapFirstTask();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StepDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(StepDetailActivity.class, detail).setup().get();
        assertEquals(2, ((ListView) screen.findViewById(com.alteren.osmobile.R.id.task_detail_list)).getAdapter().getCount());
        // The fab moves on to the task's first step, a TextBoxActivity here, and afterwards the
        // stored read date must be positive.
        screen.findViewById(com.alteren.osmobile.R.id.fab).performClick();
        assertEquals(TextBoxActivity.class.getName(), MainMenuTest.nextScreen());
        assertTrue(tasks.findTaskByTaskNumber(1001).getReadDate() > 0);
    }

    @Test
    public void lockedTaskIsUnlockedThroughTheServerAndRuns() throws Exception {
        store(1003, null, true, Task.STATUS_OK, false);
        tapFirstTask();
        Intent unlock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnlockQuestionViewMaterialDesign.class.getName(), unlock.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(UnlockQuestionViewMaterialDesign.class, unlock).setup().get();
        // Confirming waits on the server, so the step screen is read with waitForScreen;
        // afterwards the stored task is no longer locked.
        screen.findViewById(com.alteren.osmobile.R.id.fab).performClick();
        assertEquals(TextBoxActivity.class.getName(), waitForScreen().getComponent().getClassName());
        assertFalse(tasks.findTaskByTaskNumber(1003).isLocked());
    }

    @Test
    public void lockedTaskThatTheServerCanceledIsMarkedCanceled() throws Exception {
        // Same setup as the unlock test but with number 1006; the assertions expect the server's
        // answer for this task to abort the run and mark the task canceled.
        store(1006, null, true, Task.STATUS_OK, false);
        tapFirstTask();
        Intent unlock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(UnlockQuestionViewMaterialDesign.class, unlock).setup().get();
        screen.findViewById(com.alteren.osmobile.R.id.fab).performClick();
        // Waits on the looper until a toast is shown, with 10000 given as idleUntil's limit; no
        // screen intent is checked, only the toast text and the canceled flag.
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(screen.getString(com.alteren.osmobile.R.string.conn_aborted_message), ShadowToast.getTextOfLatestToast());
        assertTrue(tasks.findTaskByTaskNumber(1006).isCanceled());
    }

    @Test
    public void sharedTaskIsPickedThroughTheServerAndRuns() throws Exception {
        // STATUS_SHARED makes the tap open the pick question instead of the task's step.
        store(1004, null, false, Task.STATUS_SHARED, false);
        tapFirstTask();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PickTaskQuestionViewMaterialDesign.class.getName(), pick.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PickTaskQuestionViewMaterialDesign.class, pick).setup().get();
        screen.findViewById(com.alteren.osmobile.R.id.fab).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the dialog's positive button posted runs before the
        // test waits for the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextBoxActivity.class.getName(), waitForScreen().getComponent().getClassName());
        // After the pick, the stored status is STATUS_OK.
        assertEquals(Task.STATUS_OK, tasks.findTaskByTaskNumber(1004).getStatus());
    }

    @Test
    public void canceledTaskIsDismissedFromTheList() throws Exception {
        // Canceled locally (the last argument is true), unlike the 1006 case above, where the
        // cancel comes from the server.
        store(1006, null, false, Task.STATUS_OK, true);
        tapFirstTask();
        // No screen opens; the tap only shows a dialog, and its positive button below removes the
        // task from the repository.
        assertNull(MainMenuTest.nextScreen());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tasks.findTaskByTaskNumber(1006));
    }

    @Test
    public void waitingTaskOnlyTellsItIsWaiting() throws Exception {
        store(1002, null, false, Task.STATUS_WAITING, false);
        tapFirstTask();
        // A waiting task also opens no screen and only shows a dialog; unlike the canceled case,
        // nothing confirms it, and the task stays stored.
        assertNull(MainMenuTest.nextScreen());
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertNotNull(tasks.findTaskByTaskNumber(1002));
    }

    @Test
    public void navigationWorkflowRunsAsAVirtualTask() throws Exception {
        MainMenuTest.storeNavigationWorkflow(400);
        MainMenuBottomNavigation menu = MainMenuTest.openMenu();
        ((ExpandableListView) menu.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals(ListUniqueSelectionActivity.class.getName(), MainMenuTest.nextScreen());
        // The workflow runs through a virtual task looked up by the same 400, and that task is
        // flagged as unique.
        assertTrue(tasks.retrieveTaskVirtual(400).isUniqueTask());
    }

    @Test
    public void finishedTaskShowsTheFinishScreenThenSynchronizes() throws Exception {
        Parameter parameter = new Parameter();
        parameter.setExecuteSyncAfterTask(true);
        RepositoryFactory.getInstance().createParameterRepository().save(parameter);
        Task task = store(1002, null, false, Task.STATUS_OK, false);
        // Commits a step on the stored task and makes the result the application's current task;
        // getTaskBox below receives only a context, so the task it acts on comes from this
        // application-wide setting.
        ApplicationModel.getOsApplicationInstance().setTask(TaskManager.getInstance().commitStep(task, -1, new HashMap<>(), false));
        FlowExecute.getTaskBox(RuntimeEnvironment.getApplication());
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FinishTaskActivity.class.getName(), finish.getComponent().getClassName());
        Robolectric.buildActivity(FinishTaskActivity.class, finish).setup();
        // Advances the main looper clock by 2100 ms, running any work posted for up to that delay,
        // before the menu intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenuBottomNavigation.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra(MainMenuBottomNavigation.OS_FINISHED_PARAM, false));
    }
}
