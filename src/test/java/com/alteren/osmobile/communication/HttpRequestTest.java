/*
 * Exercises the request classes one by one against a stub server on a free port, without the sync
 * screen. It covers the token request, the workflow and task downloads in binary form, the info
 * query, the version check and the metadata query. setUp logs in as the technician. tearDown stops
 * the server and deletes the saved logins, because the DAO instances survive into later tests.
 * Several calls go through TestServer.offMainThread, which runs the call on a worker thread while
 * the main looper keeps turning so that the answer can be delivered.
 */
package com.alteren.osmobile.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.communication.requests.ModelRequest;
import com.alteren.osmobile.communication.requests.ServiceRequest;
import com.alteren.osmobile.communication.requests.TaskInfoRequest;
import com.alteren.osmobile.communication.requests.TaskRequest;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.kernel.WorkflowLoader;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.AuthenticationDAO;
import com.alteren.osmobile.persistence.RepositoryFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

/** The requests as they travel to the server stand-in and back, in its binary and JSON forms. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Authentication login;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        login = TestServer.login(server, "tecnico", "1234");
    }

    @After
    public void tearDown() {
        server.stop();
        // The DAOs outlive the test: leave no login behind for the tests that follow.
        ((AuthenticationDAO) RepositoryFactory.getInstance().createAuthenticationRepository()).deleteAll();
    }

    /** The token request sends the login as form data, so a password with '+' and '&' gets its token too. */
    @Test
    public void aPasswordWithFormCharactersGetsItsToken() throws Exception {
        // The server is restarted on a copy of its data in the temporary folder, so the password
        // change leaves the shared data untouched.
        server.stop();
        TestServer.emptyDatabase();
        Path data = TestServer.copyData(folder.getRoot().toPath());
        Path users = data.resolve("users.json");
        // The replace matches only the exact text with one space after the colon. If the JSON
        // spacing differs, the password stays 1234 and the login below fails.
        Files.write(users, new String(Files.readAllBytes(users), StandardCharsets.UTF_8)
                .replace("\"password\": \"1234\"", "\"password\": \"12+3&4\"").getBytes(StandardCharsets.UTF_8));
        // The default port is used because the token URL in the app's settings points at it.
        server = TestServer.startOnDefaultPort(data);
        Authentication special = TestServer.login(server, "tecnico", "12+3&4");
        // A non-null access token shows that the server accepted the password sent as form data,
        // with its plus sign and ampersand intact.
        assertNotNull(TestServer.offMainThread(() -> TokenManager.getToken(special)).getAccessToken());
    }

    @Test
    public void aWorkflowAndItsTasksComeInTheBinaryForm() throws Exception {
        ModelRequest model = new ModelRequest(300, login);
        // sendData fills the request object with the parsed answer, which is then read through
        // getWorkflow.
        HttpRequest.sendData(login.getUrl() + "ServiceRequestType/Get", model);
        Workflow workflow = model.getWorkflow();
        assertEquals(300, workflow.getNumber());
        assertEquals("Vistoria rápida", workflow.getName());
        assertEquals(1, workflow.getVersion());
        assertEquals(Map.of("model_offline", "1"), workflow.getOptions());
        // A non-null result shows that the downloaded model text parses into a runnable workflow.
        assertNotNull(new WorkflowLoader().loadWorkflow(workflow));
        // Saved so that the task request can attach task 1002 to workflow 300.
        RepositoryFactory.getInstance().createWorkflowRepository().save(workflow);

        // 1005 is another user's task: it does not come.
        TaskRequest tasks = new TaskRequest(TaskManager.getInstance(), new int[]{1002, 1005}, login);
        HttpRequest.sendData(login.getUrl() + "ServiceRequest/Get", tasks);
        // Two numbers are asked for, but only one task's attributes come back.
        assertEquals(1, tasks.getTaskAtributes().size());
        Task task = RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1002);
        assertEquals(300, task.getWorkflowNumber());
        assertEquals("Vistoria - Mercado Central", task.getVariableMap().get("os_title_var"));
    }

    @Test
    public void getInfoTellsInJsonWhatChangedForTheDevice() {
        // The device claims models 100 and 999 at version 1. The answer below marks 100 for update
        // and 999 for removal.
        HashMap<Integer, Integer> models = new HashMap<>(Map.of(100, 1, 999, 1));
        TaskInfoRequest request = new TaskInfoRequest(0, new int[]{1001}, models, login, new HashMap<>(), new int[0]);

        RestWebserviceGetInfo.InfoResult info = new RestWebserviceGetInfo().getInfo(request);

        assertEquals(0, info.getAuthenticationStatus());
        int[] fresh = info.getNewInstanceNumbers();
        // Sorted because the order of the numbers in the answer is not fixed.
        Arrays.sort(fresh);
        // Not 1001, which the device has, nor another user's 1005 or the shared 1004.
        assertArrayEquals(new int[]{1002, 1003, 1007}, fresh);
        assertArrayEquals(new int[]{1004}, info.getNewSharedTasks());
        assertArrayEquals(new int[]{100}, info.getUpdateModelNumbers());
        assertArrayEquals(new int[]{999}, info.getRemoveModelNumbers());
        // Model 400 is listed for navigation although the device did not send it.
        assertArrayEquals(new int[]{400}, info.getNavigationModelNumbers());
    }

    @Test
    public void theVersionCheckAnswersTheServersLastVersion() throws Exception {
        // The version check blocks on the network, so it runs on a worker thread.
        NewVersionDownloadInfo info = TestServer.offMainThread(() -> RestWebserviceGetLastVersion.getInstance()
                .getNextVersion(RuntimeEnvironment.getApplication(), new RequestDownloadLastVersion(login)));

        assertEquals(0, info.getAuthenticationStatus());
        assertEquals("4.7.7.0", info.getVersion());
    }

    @Test
    public void theMetadataSyncSendsTheSchemasToAGoodLoginOnly() throws Exception {
        RestWebServiceMetadata.ResponseEnveloper metadata = TestServer.offMainThread(
                () -> new RestWebServiceMetadata().getMetadata(RuntimeEnvironment.getApplication()));
        assertEquals(RestWebServiceMetadata.ResponseEnveloper.STATUS_AUTHENTICATION_SUCESS, metadata.getAuthenticationStatus());
        assertEquals("Produtos", metadata.getResources().get(0).getName());
        assertEquals(5, metadata.getResources().get(0).getFields().size());

        // The same login with a wrong password must give status 1 and an empty resource list.
        login.setUserPassword("0000");
        metadata = TestServer.offMainThread(() -> new RestWebServiceMetadata().getMetadata(RuntimeEnvironment.getApplication()));
        assertEquals(1, metadata.getAuthenticationStatus());
        assertTrue(metadata.getResources().isEmpty());
    }
}
