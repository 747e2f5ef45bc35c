package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.OpenHelperPB;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.ManifestUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.StubServer;

/** Test helper: the server stand-in in-process, and a device logged in to it as LoginActivity does. */
public final class TestServer {

    /** The port that the app's URL settings (token and metadata API, chat, geocoding) point at. */
    public static final int DEFAULT_PORT = 8080;

    private TestServer() {
    }

    public static StubServer start() throws IOException {
        return StubServer.start(0);
    }

    /** A copy of the stand-in's data in the given folder, for a test to change. */
    public static Path copyData(Path data) throws IOException {
        try (Stream<Path> files = Files.walk(StubServer.dataFolder())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(StubServer.dataFolder().relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        return data;
    }

    /** On the settings' port; waits while another run holds it. */
    public static StubServer startOnDefaultPort() throws Exception {
        return startOnDefaultPort(StubServer.dataFolder());
    }

    public static StubServer startOnDefaultPort(Path data) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return StubServer.start(DEFAULT_PORT, data);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Logs in through DataTransferManager and saves the Authentication, as LoginActivity does. */
    public static Authentication login(StubServer server, String user, String password) throws Exception {
        Authentication authentication = new Authentication(user, password, 1, 0, server.url(), "m",
                ManifestUtil.getAppVersion(RuntimeEnvironment.getApplication()), -1, -1);
        Authentication.AuthenticationStatus status = DataTransferManager.getInstance().loginAction(authentication);
        if (status.isSuccess()) {
            RepositoryFactory.getInstance().createAuthenticationRepository().save(authentication);
        }
        return authentication;
    }

    /** The permissions that the app asks for at its start, granted as the user does. */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** An empty database, a charged battery and the technician of the server's data logged in on the settings' port. */
    public static StubServer startLoggedIn() throws Exception {
        emptyDatabase();
        setBatteryLevel(80);
        StubServer server = startOnDefaultPort();
        login(server, "tecnico", "1234");
        return server;
    }

    /** The next screen that the app starts, running the main looper while background work goes on. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** Opens the screen that the intent names, checking that it is the one expected. */
    public static <A extends Activity> A open(Intent intent, Class<A> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, as the device does, while background work goes on, until done or the time is over. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Makes a blocking call off the main thread, as the app does, while the main looper delivers its answer. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        Future<T> answer = Executors.newSingleThreadExecutor().submit(call);
        idleUntil(answer::isDone, 60000);
        return answer.get();
    }

    /**
     * Stores a workflow of the stand-in's data (settings as JSON strings, as the server sends them) and a task
     * of it on the given step, as the sync does, and makes the task the current one.
     */
    public static Task storeTask(int workflow, int taskNumber, int step, Map<String, String> variables) throws IOException {
        JsonObject model = JsonParser.parseString(new String(Files.readAllBytes(
                StubServer.dataFolder().resolve("workflows/" + workflow + ".json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement s : model.getAsJsonArray("flowSteps")) {
            s.getAsJsonObject().addProperty("settings", s.getAsJsonObject().get("settings").toString());
        }
        return storeTask(workflow, model.toString(), taskNumber, step, variables);
    }

    /** Stores the workflow model text and a task of it on the given step, and makes the task the current one. */
    public static Task storeTask(int workflow, String model, int taskNumber, int step, Map<String, String> variables) {
        RepositoryFactory.getInstance().createWorkflowRepository().save(
                new Workflow(workflow, 1, model, "Modelo " + workflow, false, false, new HashMap<String, String>()));
        TaskManager.getInstance().addTask(taskNumber, workflow, step, new HashMap<>(variables), false, 0);
        Task task = RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(taskNumber);
        ApplicationModel.getOsApplicationInstance().setTask(task);
        return task;
    }

    /** Empties the app's database, which its open helper keeps open from one test to the next. */
    public static void emptyDatabase() {
        OpenHelperPB helper = OpenHelperPB.getInstance(RuntimeEnvironment.getApplication());
        helper.onUpgrade(helper.getWritableDatabase(), 0, 0);
    }

    /** The battery state that the system keeps as a sticky broadcast; a synchronization sends it. */
    public static void setBatteryLevel(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
