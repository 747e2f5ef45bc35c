/*
 * Checks the photo upload from end to end. A first sync brings the server's parameters, whose
 * storage configuration names a blob container. A task is then finished through a photo step, and
 * a second sync uploads the photo and sends the transition. The test asks the stub server for the
 * recorded transitions to confirm the stored URL and blob name, and then downloads the blob to
 * compare bytes. The storage named by the connection string must be reachable.
 */
package com.alteren.osmobile.communication.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alteren.osmobile.SyncActivity2;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.StorageSettings;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import stubs.server.StubServer;

/** Photos of finished tasks go to the blob storage that the server's parameters name (Azurite must be running). */
@RunWith(RobolectricTestRunner.class)
public class AzureStorageContainerTest {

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
     * Unlike the helper in SyncActivity2Test, this one accepts no failure dialog: the run has to
     * finish within 60 s.
     */
    private static void synchronize() throws Exception {
        SyncActivity2 activity = Robolectric.buildActivity(SyncActivity2.class).setup().get();
        assertTrue(TestServer.idleUntil(activity::isFinishing, 60000));
    }

    @Test
    public void photoOfAFinishedTaskIsUploadedAndItsUrlSentToTheServer() throws Exception {
        synchronize();
        Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
        // The storage configuration is JSON text, which Jackson maps to StorageSettings.
        StorageSettings settings = new ObjectMapper().readValue(parameter.getStorageConfiguration(), StorageSettings.class);
        CloudStorageAccount account = CloudStorageAccount.parse(settings.getConnectionstring());
        // No retries, so an unreachable storage fails at once instead of stalling the test.
        BlobRequestOptions once = new BlobRequestOptions();
        once.setRetryPolicyFactory(new RetryNoRetry());
        CloudBlobContainer container = account.createCloudBlobClient().getContainerReference(settings.getContainer());
        container.exists(null, once, null); // fails here when the storage is not running

        Task task = RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1002);
        TaskManager.getInstance().markTaskReadDateAndGenerateTransitionRead(task);
        HashMap<String, String> values = new HashMap<>();
        values.put("descricao", "Muro rachado");
        values.put("dano", "Sim");
        // The returned task becomes the current one, so getActualStep gives the step that follows
        // the committed answers.
        ApplicationModel.getOsApplicationInstance().setTask(TaskManager.getInstance().commitStep(task, 3, values, false));
        BasicStep photoStep = ApplicationModel.getOsApplicationInstance().getActualStep();
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        photoStep.setByteData(photo);
        // executeCurrentStep needs an Activity, and a bare Robolectric one is enough here.
        photoStep.executeCurrentStep(Robolectric.buildActivity(Activity.class).setup().get());

        synchronize();

        JsonObject recorded = null;
        // The query names task 1002 with the technician's login, and the loop keeps the last row
        // whose variables hold fotoDano.
        for (Object row : JsonParser.parseString(post(server.url() + "v2/transition/get",
                "{\"Authentication\":{\"UserName\":\"tecnico\",\"Password\":\"1234\",\"CompanyId\":1},\"ServiceRequestId\":1002}"))
                .getAsJsonArray()) {
            JsonObject variables = ((JsonObject) row).getAsJsonObject("Variables");
            if (variables.has("fotoDano")) {
                // The fotoDano value is JSON carried inside a string, so it is parsed a second
                // time.
                recorded = JsonParser.parseString(variables.get("fotoDano").getAsString()).getAsJsonObject();
            }
        }
        // The recorded URL must be the container's URI, and the name must be a blob inside that
        // container.
        assertEquals(container.getUri().toString(), recorded.get("imageUrl").getAsString());
        CloudBlockBlob blob = container.getBlockBlobReference(recorded.get("imageName").getAsString());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        blob.download(stored, null, once, null);
        // The downloaded bytes must equal the ones set on the step.
        assertArrayEquals(photo, stored.toByteArray());
    }

    /**
     * A plain JSON POST. getInputStream throws on an HTTP error status, so a failed query fails
     * the test instead of returning a body.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            return text.toString("UTF-8");
        }
    }
}
