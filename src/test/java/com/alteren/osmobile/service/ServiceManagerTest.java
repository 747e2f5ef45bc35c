/*
 * Exercises the background synchronization that ServiceManager runs, against a stub server that is
 * started logged in before each test and stopped after it. The end of a run is found by scanning
 * the application's recorded broadcast intents for the end-of-sync action. Other test classes also
 * call the static helpers awaitSyncEnd and synchronize. Broadcasts are cleared before each wait so
 * that an end left over from an earlier run does not count. The periodic test moves the main
 * looper's clock forward to check when the next run happens.
 */
package com.alteren.osmobile.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.Constants;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.persistence.ParameterRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StubServer;

/** The automatic synchronization, without a screen, on demand and on its period. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    /**
     * A new stub server is started in every setUp, so each test has its own.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the looper until the synchronization broadcasts its end. */
    public static boolean awaitSyncEnd(long millis) throws InterruptedException {
        // Returns true once any recorded broadcast has the end action, and the result of idleUntil
        // is passed back unchanged. The recorded list is never cleared here, so an old end
        // broadcast also satisfies the check.
        return TestServer.idleUntil(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Constants.ACTION_BACKGROUND_SYNC_RECEIVE.equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        }, millis);
    }

    /** Runs an automatic synchronization, as the app does in the background, and waits for its end. */
    public static void synchronize() throws Exception {
        // Clearing first means only this run's end broadcast can satisfy the wait below.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        ServiceManager.getInstance().runAutomaticSynchronizationService();
        assertTrue(awaitSyncEnd(60000));
    }

    @Test
    public void automaticSynchronizationStoresTheTasksAndBroadcastsItsEnd() throws Exception {
        ServiceManager.getInstance().runAutomaticSynchronizationService();

        assertTrue(awaitSyncEnd(60000));
        // Task 1001 is in the stub server's data, so finding it shows that the downloaded tasks
        // were stored.
        assertNotNull(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1001));
    }

    @Test
    public void periodicSynchronizationRunsEverySyncIntervalWhenTheParameterAsks() throws Exception {
        // A first synchronization finishes before the parameter is read and changed.
        ServiceManager.getInstance().runAutomaticSynchronizationService();
        assertTrue(awaitSyncEnd(60000));
        ParameterRepository parameters = RepositoryFactory.getInstance().createParameterRepository();
        Parameter parameter = parameters.retrieveParameter();
        parameter.setAutomaticSync(true);
        parameter.setSyncInterval(5);
        parameters.save(parameter);
        // The services are restarted only after the parameter is saved, so they restart with
        // automatic sync on and an interval of 5.
        ServiceManager.getInstance().restartServices();
        // Cleared after the restart, so only broadcasts from periodic runs remain.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // The test reads the interval of 5 as minutes. After 4 minutes of looper time no end may
        // appear within 500 ms. One more minute brings the total to 5, and then the end broadcast
        // must come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(awaitSyncEnd(500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(awaitSyncEnd(60000));
    }
}
