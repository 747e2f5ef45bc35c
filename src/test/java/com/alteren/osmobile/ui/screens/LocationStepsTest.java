/*
 * Drives step screens under Robolectric against a stub server logged in as "tecnico". Each test
 * stores a task on a chosen step, lets FlowExecute pick that step's screen, and then acts on the
 * screen with simulated GPS fixes, NFC intents or clicks. It then checks which screen the engine
 * starts next and the variable value kept on the step's finished transition. The application and
 * the controller of the opened screen are shared in fields, so a test must call open, directly or
 * through start, before it reads screenController. Metadata rows for the dynamic resource step
 * come from a second stub server on the default port, which is stopped in a finally block.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebserviceSchemaMetadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.FlowExecute;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.RepositoryFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

/** The step types that need the device's location, a map, an NFC tag or metadata rows, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class LocationStepsTest {

    /**
     * Set in logIn, before each test.
     */
    private Application app;
    private StubServer server;
    /**
     * Controller of the step screen most recently opened by open. Tests use it to get the screen
     * or to recreate it.
     */
    private ActivityController<? extends Activity> screenController;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.grantStartPermissions();
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the task on the step and opens the step's screen as the engine does. */
    private <A extends Activity> A start(int step, Map<String, String> variables, Class<A> screen) throws Exception {
        // Stores the task on workflow 100 with task number 5000 plus the step. For example, step
        // 13 gives task 5013, so each step's test has its own task.
        TestServer.storeTask(100, 5000 + step, step, variables);
        return open(screen);
    }

    /** Opens the current task's step screen as the engine does. */
    private <A extends Activity> A open(Class<A> screen) throws Exception {
        // A bare activity is passed to FlowExecute.getTaskBox, so the step screen the engine
        // launches is recorded on that activity's for-result queue.
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        FlowExecute.getTaskBox(opener);
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        // The application-wide queue's next entry is removed, so a later nextScreen looks past
        // this launch.
        shadowOf(app).getNextStartedActivity();
        // Fails at once if the engine chose a different screen for the step.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the engine's intent.
        screenController = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(screenController.get());
    }

    private String nextScreen() throws InterruptedException {
        Intent next = TestServer.nextStartedActivity();
        // Null when no activity start was recorded. Otherwise gives the started class name.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The value that the step's finished transition holds for the next synchronization. */
    private String sentValue(int step, String variable) {
        Task task = ApplicationModel.getOsApplicationInstance().getTask();
        for (Transition t : RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(task.getTaskNumber())) {
            // Transitions without a finish date are skipped, so only a step that was completed
            // gives a value. The first match is returned, and null is returned when there is none.
            if (t.getStepNumber() == step && t.getFinishDate() > 0) {
                return t.getVariables().get(variable);
            }
        }
        return null;
    }

    /** A GPS fix given to the device. */
    private void feed(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy is 5 m. Wall time and elapsed realtime are both set to now, so the fix carries
        // the current clocks.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling lets location callbacks posted on the main looper run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationStepTakesTheFixAndSkipsOn() throws Exception {
        start(2, Collections.<String, String>emptyMap(), CaptureLocationServiceActivity.class);
        feed(-23.55, -46.63);
        assertEquals(TextBoxActivity.class.getName(), nextScreen());
        // The sent value has the form "[lt:<latitude> lg:<longitude>]", built from the fed fix.
        assertEquals("[lt:-23.55 lg:-46.63]", sentValue(2, "local"));
    }

    @Test
    public void aTimedOutCaptureTakesTheFixAfterTryAgain() throws Exception {
        CaptureLocationServiceActivity screen = start(2, Collections.<String, String>emptyMap(), CaptureLocationServiceActivity.class);
        // Calls the timeout handler directly, which starts a question screen for result. Answering
        // it with RESULT_CODE_TRY_AGAIN must restart the capture, so the fix fed afterwards still
        // moves the task on.
        screen.treatLocationCapturedFailed();
        Intent question = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(question, CaptureLocationServiceActivity.RESULT_CODE_TRY_AGAIN, null);
        feed(-23.55, -46.63);
        assertEquals(TextBoxActivity.class.getName(), nextScreen());
    }

    @Test
    public void autoCheckByDistanceRunsTheStepOnceTheDeviceIsFarEnough() throws Exception {
        Map<String, String> target = new HashMap<>();
        // The target coordinates reach the step as task variables, and the map's target marker is
        // checked against them.
        target.put("os_location_var_latitude", "-23.55");
        target.put("os_location_var_longitude", "-46.63");
        DistanceStepActivity screen = start(13, target, DistanceStepActivity.class);
        assertEquals(-23.55, screen.targetMarker.getPosition().latitude, 1e-9);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutocheckStepService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the test builds and starts
        // AutocheckStepService itself from the recorded intent.
        Robolectric.buildService(AutocheckStepService.class, service).create().startCommand(0, 1);
        // -23.5502 is 0.0002 degrees of latitude from the target, about 22 m. It draws the user
        // marker but must not move the task on.
        feed(-23.5502, -46.63);
        assertNotNull(screen.userMarker);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Ten seconds of looper time pass before the second fix. That fix is 0.001 degrees away,
        // about 111 m, and it must make the step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        feed(-23.551, -46.63);
        assertEquals(InspectionMapStepActivity.class.getName(), nextScreen());
        assertNotNull(sentValue(13, "chegada"));
    }

    @Test
    public void nfcStepKeepsTheReadTagAndSendsItsRecords() throws Exception {
        // The package feature, the hardware flag and an enabled default adapter are all set before
        // the screen starts, so it finds NFC available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity screen = start(15, Collections.<String, String>emptyMap(), NFCActivity.class);
        screen.findViewById(R.id.button_nfc).performClick();
        Intent dialogIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The reading dialog is built from the intent the screen recorded for result.
        ActivityController<NFCDialogActivity> dialog = Robolectric.buildActivity(NFCDialogActivity.class, dialogIntent).setup();

        // An external-type record with an empty id whose payload is "LACRE-123" in UTF-8.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "com.alteren.osmobile".getBytes(),
                new byte[0], "LACRE-123".getBytes(StandardCharsets.UTF_8));
        // The discovered tag is delivered through newIntent, with tag id bytes 1, 2, 3, 4 and one
        // NDEF message.
        dialog.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[0], new Bundle[0], 0))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)}));
        assertTrue(dialog.get().isFinishing());
        // Robolectric does not route results by itself, so the dialog's code and intent are handed
        // back to the screen by hand.
        shadowOf(screen).receiveResult(dialogIntent, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());

        screen.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start of the next screen is consumed. Only the transition's value is checked.
        nextScreen();
        JsonObject sent = JsonParser.parseString(sentValue(15, "etiqueta")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("LACRE-123", sent.get("value").getAsString());
        // The tag id is sent as Base64: bytes 01 02 03 04 encode to "AQIDBA==".
        assertEquals("AQIDBA==", sent.get("tagId").getAsString());
    }

    /** Downloads the products' rows and opens the dynamic resource step on them, with its first rows laid out. */
    private RecyclerView productList() throws Exception {
        // The try/finally stops the default-port server even when the download throws.
        StubServer api = TestServer.startOnDefaultPort();
        try {
            // The download runs off the main thread. A failure inside it reaches the caller as
            // ExecutionException, which the failed-download test depends on.
            TestServer.offMainThread(Executors.callable(() -> RestWebserviceSchemaMetadata.getMetadataSchemas(null, "Produtos")));
        } finally {
            api.stop();
        }
        DynamicResourceList screen = start(12, Collections.<String, String>emptyMap(), DynamicResourceList.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Layout is forced by hand on each poll because RecyclerView creates view holders only
        // during a layout pass. The 4000-pixel height leaves room for more than one row. The poll
        // gives up after 20000 ms, and its result is not checked here.
        TestServer.idleUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            return list.findViewHolderForAdapterPosition(0) != null;
        }, 20000);
        return list;
    }

    @Test
    public void dynamicResourceShowsTheMetadataRowsAndSendsAnEditedSelectedRowOnce() throws Exception {
        View row = productList().findViewHolderForAdapterPosition(0).itemView;
        DynamicResourceList screen = (DynamicResourceList) screenController.get();
        // Row 0 holds the "Fita isolante" product from the stub data.
        assertTrue(((TextView) row.findViewById(R.id.text_view_value)).getText().toString().contains("Fita isolante"));

        // The row is selected before it is edited. Only selected rows are expected among the
        // values sent.
        row.findViewById(R.id.checkbox_select).performClick();
        row.findViewById(R.id.button_edit).performClick();
        Intent editIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        DynamicResourceEdit edit = Robolectric.buildActivity(DynamicResourceEdit.class, editIntent).setup().get();
        ViewGroup fields = edit.findViewById(R.id.dynamic_content);
        // Only the field whose text equals the old description is changed. The other fields keep
        // their values.
        for (int i = 0; i < fields.getChildCount(); i++) {
            EditText field = fields.getChildAt(i).findViewById(R.id.edit_text);
            if (field != null && "Fita isolante".equals(field.getText().toString())) {
                field.setText("Fita isolante preta");
            }
        }
        edit.findViewById(R.id.fab).performClick();
        // The edit screen's result goes back to the list by hand, and the list then reports one
        // updated item.
        shadowOf(screen).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("1 itens atualizados", ((TextView) screen.findViewById(R.id.text_view_itens_updated)).getText().toString());

        screen.findViewById(R.id.fab).performClick();
        nextScreen();
        JsonArray sent = JsonParser.parseString(sentValue(12, "produtos")).getAsJsonArray();
        // Exactly one row is sent, holding the edited description, so the edited row is not
        // duplicated.
        assertEquals(1, sent.size());
        assertEquals("Fita isolante preta", sent.get(0).getAsJsonObject().get("descricao").getAsString());
    }

    @Test
    public void aDecrementIsSentAsAnUpdateOnceItsSheetCloses() throws Exception {
        RecyclerView list = productList();
        // Row 1 is only selected and row 0 only decremented, yet both must be sent: two rows, with
        // row 0's quantity at "39".
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox_select).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_decrementer).performClick();
        DynamicResourceList screen = (DynamicResourceList) screenController.get();
        // Idling lets the decrement sheet's fragment transaction finish before the fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is taken as the first fragment in the screen's manager.
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        sheet.requireDialog().findViewById(R.id.button_plus).performClick();
        System.gc();
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.fab).performClick();
        nextScreen();
        JsonArray sent = JsonParser.parseString(sentValue(12, "produtos")).getAsJsonArray();
        assertEquals(2, sent.size());
        assertEquals("39", sent.get(0).getAsJsonObject().get("quantidade").getAsString());
    }

    @Test
    public void aRecreatedDynamicResourceScreenDropsItsOpenDecrementSheet() throws Exception {
        productList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_decrementer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity. The sheet that was open must not come back.
        screenController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DynamicResourceList) screenController.get()).getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aFailedRowDownloadThrowsAndLeavesTheSchemaToBeDownloadedAgain() throws Exception {
        // The stub data is copied into the temporary folder so that the appended row changes only
        // this test's copy.
        Path data = TestServer.copyData(folder.getRoot().toPath());
        // A repeated code breaks the table's primary key, so the rows can't be inserted.
        Files.write(data.resolve("metadata/Produtos.tsv"), "\nP01\tOutra fita\t1\t1.00\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // This server serves the altered copy, not the shared data.
        StubServer api = TestServer.startOnDefaultPort(data);
        try {
            TestServer.offMainThread(Executors.callable(() -> RestWebserviceSchemaMetadata.getMetadataSchemas(null, "Produtos")));
            // Reached only if the download returned without an exception.
            fail("A failed download was reported as complete");
        } catch (ExecutionException expected) {
        } finally {
            api.stop();
        }
        // No schema named "Produtos" is stored after the failure.
        assertNull(RepositoryFactory.getInstance().createResourceMetadataRepository().findResourceByName("Produtos"));
    }

    @Test
    public void inspectionMapSendsTheSelectedElementAndTheNewMark() throws Exception {
        for (String name : new String[]{"postes", "rede"}) {
            // The two map resource files are written into the app's private files, taken from the
            // stub data folder.
            try (OutputStream out = app.openFileOutput(name + ".json", Context.MODE_PRIVATE)) {
                out.write(Files.readAllBytes(StubServer.dataFolder().resolve("resources/" + name + ".json")));
            }
        }
        JsonObject model = JsonParser.parseString(new String(Files.readAllBytes(
                StubServer.dataFolder().resolve("workflows/100.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only step 14 gets the insert-marker-and-select action. Every step's settings object is
        // written back as a JSON string.
        for (JsonElement s : model.getAsJsonArray("flowSteps")) {
            JsonObject settings = s.getAsJsonObject().getAsJsonObject("settings");
            if (s.getAsJsonObject().get("id").getAsInt() == 14) {
                settings.addProperty("action", "ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT");
            }
            s.getAsJsonObject().addProperty("settings", settings.toString());
        }
        // The changed model is stored as workflow 101, with task 5014 on step 14.
        TestServer.storeTask(101, model.toString(), 5014, 14, Collections.<String, String>emptyMap());
        InspectionMapStepActivity screen = open(InspectionMapStepActivity.class);

        feed(-23.5615, -46.6555);
        View map = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A click on the map, then a long click, then the proceed menu item. The sent value must
        // hold both the selected element and a new mark.
        map.performClick();
        map.performLongClick();
        shadowOf(screen).clickMenuItem(BaseStepActivity.PROCEED_ACTION);

        assertEquals(NFCActivity.class.getName(), nextScreen());
        JsonObject sent = JsonParser.parseString(sentValue(14, "elementoRede")).getAsJsonObject();
        assertEquals("P-02", sent.getAsJsonObject("itemElement").get("id").getAsString());
        // The new mark's first coordinate must equal the fed latitude, -23.5615, within 1e-6.
        assertEquals(-23.5615, sent.getAsJsonObject("newMark").getAsJsonArray("coordinates").get(0).getAsDouble(), 1e-6);
    }
}
