/*
 * Drives SyncActivity2 under Robolectric against a stub server on the default port with a
 * logged-in technician, and checks what a synchronization stores, sends and reports. Each test
 * starts from the state that TestServer.startLoggedIn leaves: an empty database, the battery at 80
 * and a saved login. The static synchronize helper builds the screen and turns the main looper
 * until the activity finishes or a dialog appears, so a test can read either the result code or
 * the failure dialog. finishTask creates pending transitions the way the step screens do, and
 * later synchronizations are expected to send them.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.alteren.chat.model.FirebaseSettingsResponse;
import com.alteren.chat.persistence.AppDatabase;
import com.alteren.chat.repository.FirebaseSettingsRepository;
import com.alteren.osmobile.controller.DataToBeSentController;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.ui.screens.SynchronizeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.Executors;

import stubs.server.StubServer;

/** The visible synchronization against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivity2Test {

    private StubServer server;
    private final TaskRepository tasks = RepositoryFactory.getInstance().createTaskRepository();

    @Before
    public void setUp() throws Exception {
        // This must run before any screen opens, because the sync reads the saved Authentication
        // and the battery sticky broadcast that it sets up.
        server = TestServer.startLoggedIn();
    }

    @After
    public void tearDown() {
        // Frees the default port so that the next test's startOnDefaultPort binds without entering
        // its retry loop.
        server.stop();
    }

    /** Opens the screen and runs the looper until it closes or shows the failure. */
    static Activity synchronize() throws Exception {
        SyncActivity2 activity = Robolectric.buildActivity(SyncActivity2.class).setup().get();
        // The condition covers both outcomes: a good run finishes the activity, and a failed one
        // shows a dialog instead. 60000 ms of 50 ms rounds is at most 1200 looper turns. The
        // boolean result is ignored, so a timeout shows up as a failed assertion in the caller.
        TestServer.idleUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null, 60000);
        return activity;
    }

    /** Opens the task, answers its first step and ends it, as the step screens do. */
    static void finishTask(int taskNumber) {
        TaskManager taskManager = TaskManager.getInstance();
        Task task = RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(taskNumber);
        // Marking the task read first gives the same transition sequence as opening it on the
        // device.
        taskManager.markTaskReadDateAndGenerateTransitionRead(task);
        HashMap<String, String> values = new HashMap<>();
        values.put("descricao", "Sem avarias");
        // The returned task is passed to the next commit so that it carries this commit's state.
        // Per the helper's doc, the -1 below ends the task.
        task = taskManager.commitStep(task, 2, values, false);
        // Cleared so that the closing commit carries only its own answer.
        values.clear();
        values.put("dano", "Não");
        taskManager.commitStep(task, -1, values, false);
    }

    @Test
    public void firstSynchronizationStoresTheServersData() throws Exception {
        Activity activity = synchronize();

        // Both the SUCCESS result code and the finishing status text are checked, so the test
        // proves the run ended normally and not only that the activity closed.
        assertEquals(SynchronizeActivity.SUCCESS, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.finishing_process),
                ((TextView) activity.findViewById(R.id.text_view_sync_status)).getText().toString());
        RepositoryFactory factory = RepositoryFactory.getInstance();
        // The counts come from the stub server's data: four workflow versions, tasks 1001 and 1007
        // delivered but not 1005, and parameters at version 3.
        assertEquals(4, factory.createWorkflowRepository().retrieveWorkflowVersions().size());
        assertNotNull(tasks.findTaskByTaskNumber(1001));
        assertNotNull(tasks.findTaskByTaskNumber(1007));
        assertNull(tasks.findTaskByTaskNumber(1005));
        assertEquals(3, factory.createParameterRepository().retrieveParameter().getVersion());
        assertFalse(factory.createResourceRepository().retrieveAllWithoutJsonFormat().isEmpty());
        assertFalse(factory.createResourceMetadataRepository().retrieveMetadataVersion().isEmpty());
        // The Room DAO query runs on a worker thread, and get() blocks until it answers, because
        // Room rejects queries on the main thread by default.
        FirebaseSettingsResponse chat = Executors.newSingleThreadExecutor().submit(() -> new FirebaseSettingsRepository(
                AppDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication()).firebaseSettingsDao())
                .getFirebaseSettings()).get();
        assertEquals(Boolean.TRUE, chat.getUseChat());
    }

    @Test
    public void finishedTaskIsSentAndNotHandedOutAgain() throws Exception {
        synchronize();
        // The first sync above downloads task 1002, which finishTask needs to find.
        finishTask(1002);
        assertTrue(DataToBeSentController.getInstance().getNumTransition() > 0);

        assertEquals(SynchronizeActivity.SUCCESS, shadowOf(synchronize()).getResultCode());
        // After a good run the send queue is empty and the finished task is gone from the device.
        assertEquals(0, DataToBeSentController.getInstance().getNumTransition());
        assertNull(tasks.findTaskByTaskNumber(1002));

        // A third run checks that the server does not hand out 1002 again while it still delivers
        // the unfinished 1001.
        synchronize();
        assertNull(tasks.findTaskByTaskNumber(1002));
        assertNotNull(tasks.findTaskByTaskNumber(1001));
    }

    @Test
    public void unreachableServerReportsTheFailureAndKeepsPendingData() throws Exception {
        synchronize();
        finishTask(1002);
        // The count is taken before the server stops, so the failed run can be shown to keep
        // exactly this many transitions.
        int pending = DataToBeSentController.getInstance().getNumTransition();
        server.stop();

        // With the server down the activity does not finish, so synchronize returns once the
        // failure dialog is shown.
        Activity activity = synchronize();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(pending, DataToBeSentController.getInstance().getNumTransition());
        assertNotNull(tasks.findTaskByTaskNumber(1002));
        // Restarted so that tearDown has a running server to stop.
        server = TestServer.startOnDefaultPort();
    }
}
