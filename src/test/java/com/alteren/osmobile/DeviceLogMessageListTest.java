/*
 * Checks the device log end to end: a message saved through the DAO shows as one line on the log
 * screen, and an automatic synchronization against the stub server sends it and leaves the table
 * empty. The test starts from an empty database and stops the server in the finally block, even
 * when an assertion fails.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alteren.osmobile.model.DeviceLogMessage;
import com.alteren.osmobile.persistence.DeviceLogMessageDAO;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.service.ServiceManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import stubs.server.StubServer;

/** The device log: listed on its screen, sent and dropped by the synchronization. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogMessageListTest {

    @Test
    public void storedMessagesAreListedThenSentAndDropped() throws Exception {
        TestServer.emptyDatabase();
        StubServer server = TestServer.startOnDefaultPort();
        try {
            TestServer.login(server, "tecnico", "1234");
            DeviceLogMessageDAO dao = DeviceLogMessageDAO.getInstance(RuntimeEnvironment.getApplication());
            DeviceLogMessage message = DeviceLogMessage.createDeviceLogMessage("Modelo 100", 3, "", 1, "Leitura", "4");
            dao.save(message);

            DeviceLogMessageList list = Robolectric.buildActivity(DeviceLogMessageList.class).setup().get();
            // The expected line joins the stored text, a dash and the device date formatted in
            // this same pattern, then a newline, so it matches whatever moment the message was
            // created.
            String date = new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(message.getDeviceDate());
            assertEquals("Leitura - " + date + "\n", ((TextView) list.findViewById(R.id.text_view_log)).getText().toString());

            ServiceManager.getInstance().runAutomaticSynchronizationService();
            // Synchronization ends asynchronously, so the test waits up to 20 seconds for its end
            // before checking that the table was emptied.
            assertTrue(ServiceManagerTest.awaitSyncEnd(20000));
            assertTrue(dao.getAllElements().isEmpty());
        } finally {
            server.stop();
        }
    }
}
