/*
 * Runs synchronizations through ServiceManagerTest.synchronize against a stub server and checks
 * how the device's stored tasks, offline tasks and saved login change afterwards. One test also
 * checks the phone status that each run sends. setUp gives every test an empty database, the
 * battery at 80 and a logged-in technician, and tearDown stops the server to free the default
 * port.
 */
package com.alteren.osmobile.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.MobileTaskRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.service.PhoneStatus;
import com.alteren.osmobile.service.ServiceManagerTest;
import com.alteren.osmobile.util.ManifestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import stubs.server.StubServer;

/** What a synchronization does with the server's answer and with the device's state. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferManagerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void taskCanceledOnTheServerIsMarkedAndTaskOfAnotherUserIsRemoved() throws Exception {
        // Both tasks are stored locally before the run, so the server's answer decides their fate:
        // 1005 is expected to be removed, and 1006 to be kept but marked canceled.
        TestServer.storeTask(100, 1005, 1, new HashMap<>());
        TestServer.storeTask(300, 1006, 1, new HashMap<>());

        ServiceManagerTest.synchronize();

        TaskRepository tasks = RepositoryFactory.getInstance().createTaskRepository();
        assertNull(tasks.findTaskByTaskNumber(1005));
        assertTrue(tasks.findTaskByTaskNumber(1006).isCanceled());
    }

    @Test
    public void offlineTaskIsSentAndComesBackAsATaskOfTheUserForItsCustomer() throws Exception {
        MobileTask mobileTask = MobileTask.createMobileTask(300, "Vistoria rápida");
        mobileTask.setTaskCode("OFF-1");
        mobileTask.setClientCode(1);
        // 86400000 ms is 24 hours, so the created date lies one day after now.
        mobileTask.setCreatedDate(System.currentTimeMillis() + 86400000L);
        TaskManager.getInstance().addMobileTask(mobileTask);
        MobileTaskRepository mobileTasks = RepositoryFactory.getInstance().createMobileInstanceRepository();
        // The offline task receives a local number when it is added. The test reads that number
        // back to find the task that the server returns under it.
        int taskNumber = (int) mobileTasks.retrieveAll().get(0).getTaskNumber();

        ServiceManagerTest.synchronize();

        // After the run the offline queue is empty, and the same number is now a regular task of
        // workflow 300 whose customer variable holds C001 for client code 1.
        assertTrue(mobileTasks.retrieveAll().isEmpty());
        Task task = RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(taskNumber);
        assertEquals(300, task.getWorkflowNumber());
        assertEquals("C001", task.getVariableValue("os_customer_code_var"));
    }

    @Test
    public void changedAppVersionIsSavedBeforeTheRun() throws Exception {
        AuthenticationRepository authentications = RepositoryFactory.getInstance().createAuthenticationRepository();
        Authentication authentication = authentications.retrieveAuthentication();
        // An outdated version is saved, so the run has to overwrite it with the manifest's
        // version.
        authentication.setVersion("0.0.1");
        authentications.save(authentication);

        ServiceManagerTest.synchronize();

        assertEquals(ManifestUtil.getAppVersion(RuntimeEnvironment.getApplication()),
                authentications.retrieveAuthentication().getVersion());
    }

    /** The phone status that each synchronization sends: the battery from its sticky broadcast, the GPS from its provider. */
    @Test
    public void phoneStatusTellsTheBatteryAndTheGps() {
        // This replaces the level of 80 from setUp in the sticky broadcast that
        // createFullfillPhoneStatus reads.
        TestServer.setBatteryLevel(45);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched off, so the status must report GPS as off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PhoneStatus status = PhoneStatus.createFullfillPhoneStatus();
        assertEquals(45, status.getBatteryStatus());
        assertFalse(status.isGpsStatus());
    }
}
