/*
 * Robolectric tests that carry each kind of workflow step through its screen, with a StubServer
 * running and a login saved before every test. A test stores a task positioned on one step through
 * TestServer.storeTask and lets FlowExecute.getTaskBox open that step's screen from a throwaway
 * activity. It then acts on the screen and reads the outcome from the shared ApplicationModel
 * task: the current step number, the task variables, and the transitions saved for the next
 * synchronization. A new started activity fetched through next() shows that the engine has moved
 * on. Most tests use workflow 100 from the StubServer data folder; startAlone cuts it down to one
 * changed step, and a few tests store a literal model instead.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.CanvasActivity;
import com.alteren.osmobile.InstanceSummaryList;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.FlowExecute;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.ConfigPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import stubs.server.StubServer;

/** Each step type through its screen, from a task of the server stand-in's workflows as the sync stores it. */
@RunWith(RobolectricTestRunner.class)
public class StepScreensTest {

    /**
     * The Robolectric application; its shadow records the activities the engine starts outside any
     * given screen.
     */
    private Application app;
    /**
     * A new server for each test, stopped again after the test.
     */
    private StubServer server;

    /**
     * Runs before every test, so each step screen opens with the start permissions granted and a
     * login stored.
     */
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
    private <A extends Activity> A start(int workflow, int step, Map<String, String> variables, Class<A> screen) throws Exception {
        // The task number is 5000 plus the step, so each step of workflow 100 gets its own task;
        // step 3, for example, gives task 5003.
        TestServer.storeTask(workflow, 5000 + step, step, variables);
        // getTaskBox needs an Activity to start from, so a bare Activity is built for it; the
        // step's screen Intent then shows up in the application's list of started activities.
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        return open(screen);
    }

    private <A extends Activity> A open(Class<A> screen) {
        // Takes the Intent the engine started most recently, as recorded by the application
        // shadow.
        return open(shadowOf(app).getNextStartedActivity(), screen);
    }

    private <A extends Activity> A open(Intent intent, Class<A> screen) {
        return TestServer.open(intent, screen);
    }

    private Intent next() throws InterruptedException {
        return TestServer.nextStartedActivity();
    }

    private Task task() {
        // The task is fetched from the application-wide model on every call, so it reflects what
        // the screen last wrote.
        return ApplicationModel.getOsApplicationInstance().getTask();
    }

    private int step() {
        return task().getActualStepNumber();
    }

    /** The value that the step's finished transition holds for the next synchronization. */
    private String sentValue(int step, String variable) {
        // Walks every transition of the current task and picks the one for the given step whose
        // finish date is above zero, which is the one written when the step ended. The first match
        // wins; null means there is no such transition or no such variable in it.
        for (Transition t : RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(task().getTaskNumber())) {
            if (t.getStepNumber() == step && t.getFinishDate() > 0) {
                return t.getVariables().get(variable);
            }
        }
        return null;
    }

    private void tap(RecyclerView list, int position) {
        // Idling first lets the adapter's pending updates run. Measuring and laying out the list
        // at 480 by 4000 pixels then lets it bind the row, because
        // findViewHolderForAdapterPosition returns null for items that have not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void textBoxRefusesAnEmptyRequiredValueAndStoresTheTypedOne() throws Exception {
        // Step 3 of workflow 100 is a text box; clicking the fab with the field empty sets an
        // error on it, and the step stays at 3.
        TextBoxActivity screen = start(100, 3, Collections.<String, String>emptyMap(), TextBoxActivity.class);
        EditText edit = screen.findViewById(R.id.edit_text);
        screen.findViewById(R.id.fab).performClick();
        assertNotNull(edit.getError());
        assertEquals(3, step());

        // With a value typed, the screen moves on to step 4, a single-choice list, and the value
        // ends up both in the task and in step 3's finished transition.
        edit.setText("1234");
        screen.findViewById(R.id.fab).performClick();
        Intent next = next();
        assertEquals(ListUniqueSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, step());
        assertEquals("1234", task().getVariableValue("leitura"));
        assertEquals("1234", sentValue(3, "leitura"));
    }

    @Test
    public void decisionRoutesOnTheChosenItem() throws Exception {
        ListUniqueSelectionActivity<?> screen = start(100, 4, Collections.<String, String>emptyMap(), ListUniqueSelectionActivity.class);
        // Tapping position 2 leads to step 19, and the chosen item's text is stored in medidorOk.
        tap(screen.findViewById(R.id.recyclerView), 2);
        next();
        assertEquals(19, step());
        assertEquals("Não", task().getVariableValue("medidorOk"));
    }

    /**
     * An empty variable map for tests whose task needs no variables.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();

    @Test
    public void listLeavesOutTheBackItem() throws Exception {
        // The step's settings are themselves a JSON string inside the model, hence the doubled
        // escapes; it is a one-step workflow of type 2 with two items, where the back route points
        // at the step itself and the empty route at -1.
        TestServer.storeTask(901, "{\"globalScript\":{\"script\":\"\",\"variables\":[]},\"start\":1,\"flowSteps\":[{\"id\":1,\"type\":2,"
                + "\"settings\":\"{\\\"title\\\":\\\"Opção\\\",\\\"variable\\\":\\\"opcao\\\",\\\"itens\\\":[\\\"A\\\",\\\"back\\\"]}\","
                + "\"routes\":{\"\":-1,\"back\":1}}]}", 5901, 1, NONE);
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        ListUniqueSelectionActivity<?> screen = open(ListUniqueSelectionActivity.class);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void informationStoresTheShownText() throws Exception {
        // Step 1 only shows text; confirming it moves to step 2, and the shown text is what step
        // 1's transition carries.
        InformationActivity screen = start(100, 1, NONE, InformationActivity.class);
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals(2, step());
        assertEquals("Confira o lacre antes da leitura.", sentValue(1, "orientacoes"));
    }

    @Test
    public void milestoneAdvancesByItself() throws Exception {
        // A milestone needs no input: opening it starts the next screen on its own, and the marco
        // value stored with the task travels on its transition.
        start(100, 21, Collections.singletonMap("marco", "ok"), MilestoneActivity.class);
        assertEquals(InnerWorkflowActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("ok", sentValue(21, "marco"));
    }

    /**
     * Saves the materiais resource from the data folder's text file at version 1 and type 1, with
     * an empty list of user-added options. The editable and depletable flags choose which
     * behaviour a test checks.
     */
    private static void storeMaterials(boolean editable, boolean depletable) throws Exception {
        Resource resource = new Resource();
        resource.setServerCode("materiais");
        resource.setVersion(1);
        resource.setType((byte) 1);
        resource.setByteContent(Files.readAllBytes(StubServer.dataFolder().resolve("resources/materiais.txt")));
        resource.setEditable(editable);
        resource.setDepletable(depletable);
        resource.setEditableContent(new ArrayList<String>());
        RepositoryFactory.getInstance().createResourceRepository().save(resource);
    }

    @Test
    public void resourceListTakesAnAddedOptionOfAnEditableResource() throws Exception {
        storeMaterials(true, false);
        ResourceMultipleSelectionActivity screen = start(100, 6, NONE, ResourceMultipleSelectionActivity.class);

        // The add button opens an AlertDialog whose view is an EditText; confirming it with text
        // adds that text as a new option in the list.
        screen.findViewById(R.id.add_image_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Fita isolante");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Positions 1 and 6 pick Cabo 10mm and the added option; the value sent joins the choices,
        // each one followed by a semicolon.
        tap(list, 1);
        tap(list, 6);
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals("Cabo 10mm;Fita isolante;", sentValue(6, "material"));
        // The added option is also saved into the stored resource's editable content, so it is
        // kept beyond this task.
        assertTrue(RepositoryFactory.getInstance().createResourceRepository().findResourceByServerCode("materiais")
                .getEditableContent().contains("Fita isolante"));
    }

    /** A depletable resource no longer offers the options chosen from it. */
    @Test
    public void resourceListDepletesADepletableResource() throws Exception {
        storeMaterials(false, true);
        ResourceMultipleSelectionActivity screen = start(100, 6, NONE, ResourceMultipleSelectionActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Positions 1 and 3 pick Cabo 10mm and Lacre; after the step finishes,
        // mergeResourceOptions on the stored resource returns only the three other options, in
        // order.
        tap(list, 1);
        tap(list, 3);
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals("Cabo 10mm;Lacre;", sentValue(6, "material"));
        assertEquals(Arrays.asList("Conector", "Disjuntor 40A", "Caixa de medição"), RepositoryFactory.getInstance()
                .createResourceRepository().findResourceByServerCode("materiais").mergeResourceOptions());
    }

    @Test
    public void additionalFieldListOffersTheItemsOfTheTaskVariable() throws Exception {
        // The list items come from the equipamentos task variable; tapping position 2 stores
        // Registro and moves the task to step 8.
        ListUniqueSelectionActivity<?> screen = start(100, 7, Collections.singletonMap("equipamentos", "Bomba\r\nRegistro"),
                ListUniqueSelectionActivity.class);
        tap(screen.findViewById(R.id.recyclerView), 2);
        next();
        assertEquals(8, step());
        assertEquals("Registro", sentValue(7, "equipamento"));
    }

    @Test
    public void signatureFromTheCanvasGoesWithTheTransition() throws Exception {
        SignatureActivity screen = start(100, 20, NONE, SignatureActivity.class);
        screen.findViewById(R.id.fab).performClick();
        // The fab starts CanvasActivity for a result. The test writes the JPEG the screen looks
        // for in its documents folder before returning RESULT_OK with no data, and a second fab
        // click then finishes the step.
        Intent canvas = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CanvasActivity.class.getName(), canvas.getComponent().getClassName());
        writeJpeg(new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "os_last_assinatura.jpg"));
        shadowOf(screen).receiveResult(canvas, Activity.RESULT_OK, null);
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals(21, step());
        assertTrue(photoSent(20));
    }

    @Test
    public void photoFromTheCameraGoesWithTheTransition() throws Exception {
        PhotoCaptureActivity screen = start(100, 19, NONE, PhotoCaptureActivity.class);
        screen.findViewById(R.id.b_camera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera Intent's output path is the one saved under PhotoPath in ConfigPreferences;
        // writing a JPEG there before the OK result gives the screen a photo to attach.
        writeJpeg(new File(ConfigPreferences.getConfig(screen, "PhotoPath", "")));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals(20, step());
        assertTrue(photoSent(19));
    }

    @Test
    public void barcodeFromTheScannerConfirmsByItself() throws Exception {
        BarCodeSimpleActivity screen = start(100, 8, NONE, BarCodeSimpleActivity.class);
        screen.findViewById(R.id.button_camera).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The scanner's answer arrives as the SCAN_RESULT extra, and the step moves to 9 with no
        // further click. The stored code is trimmed before comparing, so surrounding whitespace
        // does not fail the check.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MED-0002"));
        next();
        assertEquals(9, step());
        assertEquals("MED-0002", task().getVariableValue("codigoMedidor").trim());
    }

    @Test
    public void formRefusesAnEmptyRequiredFieldAndStoresItsValues() throws Exception {
        // The old responsavel value must not appear in the field: the form opens empty, and
        // confirming it empty shows a dialog, which the test dismisses.
        FormActivity screen = start(100, 11, Collections.singletonMap("responsavel", "Antigo"), FormActivity.class);
        EditText name = screen.findViewById(R.id.linear_table_layout).findViewById(R.id.edit_text);
        assertEquals("", name.getText().toString());
        screen.findViewById(R.id.fab).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        name.setText("Maria");
        // With a name entered, the fab brings up a confirmation dialog, and its positive button
        // finishes the step.
        screen.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next();
        assertEquals(12, step());
        assertEquals("Maria", sentValue(11, "responsavel"));
    }

    @Test
    public void formRefusesAGridWhereNoneOfItsAtLeastOneFieldsIsFilled() throws Exception {
        // One grid with two text fields and a validation of type 3 listing both; with both left
        // empty, the fab shows the message about required fields in other grids.
        FormActivity screen = startAlone(904, 11, "grids", JsonParser.parseString("{\"0\": {\"id\": 1, \"title\": \"Contato\", \"mapCell\": {\"1\": ["
                + "{\"type\": \"3\", \"varName\": \"telefone\", \"label\": \"Telefone\", \"span\": 1, \"mask\": -1, \"maxLength\": 20},"
                + "{\"type\": \"3\", \"varName\": \"email\", \"label\": \"E-mail\", \"span\": 1, \"mask\": -1, \"maxLength\": 60}]},"
                + "\"validationList\": [{\"validationType\": 3, \"listOfVarNames\": [\"telefone\", \"email\"]}], \"rules\": []}}"),
                5904, NONE, FormActivity.class);
        screen.findViewById(R.id.fab).performClick();
        assertEquals(screen.getString(R.string.task_required_field_in_other_grids),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aDecimalFieldFormatsEachDigitTypedInTheBrazilianLocale() throws Exception {
        // The default Locale is process-wide, so the finally block restores it for the tests that
        // run afterwards.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            // Step 3 with mask 4 gives a decimal field; appending 1, 2 and 3 one at a time must
            // read 12,3, using the comma as decimal separator.
            TextBoxActivity screen = startAlone(908, 3, "mask", 4, 5908, NONE, TextBoxActivity.class);
            EditText value = screen.findViewById(R.id.edit_text);
            for (String digit : new String[]{"1", "2", "3"}) {
                value.append(digit);
            }
            assertEquals("12,3", value.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void browserStoresItsUrl() throws Exception {
        BrowserActivity screen = start(100, 16, NONE, BrowserActivity.class);
        // The WebView loads the step's URL, while the value sent for the step keeps it without the
        // scheme.
        assertEquals("https://127.0.0.1/manual", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        screen.findViewById(R.id.fab).performClick();
        next();
        assertEquals(17, step());
        assertEquals("127.0.0.1/manual", sentValue(16, "manual"));
    }

    @Test
    public void innerWorkflowWithoutWaitAdvances() throws Exception {
        // Without wait, opening the inner workflow step is enough to reach step 23.
        start(100, 22, NONE, InnerWorkflowActivity.class);
        next();
        assertEquals(23, step());
    }

    @Test
    public void synchronizationStepStoresTheAddressOfTheSync() throws Exception {
        SynchronizeActivity screen = start(100, 24, NONE, SynchronizeActivity.class);
        // The screen starts the sync by itself when it opens. Answering with
        // SynchronizeActivity.SUCCESS and an IP extra ends the task, and that IP becomes the
        // step's value.
        Intent sync = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(sync, SynchronizeActivity.SUCCESS, new Intent().putExtra(SynchronizeActivity.IP, "10.0.0.5"));
        assertEquals(FinishTaskActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("10.0.0.5", sentValue(24, "sincronizado"));
    }

    private static void writeJpeg(File file) throws Exception {
        // The folder is created first so that the stream can open; a 20 by 10 ARGB bitmap
        // compressed at quality 90 gives a small valid JPEG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private boolean photoSent(int step) {
        // True when any transition of the step carries photo data; unlike sentValue, it does not
        // look at the finish date.
        for (Transition t : RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(task().getTaskNumber())) {
            if (t.getStepNumber() == step && t.hasPhotoData()) {
                return true;
            }
        }
        return false;
    }

    /** Stores a workflow holding only the given step of workflow 100 (id one less, ending the task), changed as the test needs, and opens it. */
    private <A extends Activity> A startAlone(int workflow, int id, String key, Object value, int taskNumber,
                                             Map<String, String> variables, Class<A> screen) throws Exception {
        // Reads workflow 100 from the data folder and keeps the last step whose id matches.
        JsonObject step = null;
        JsonObject model = JsonParser.parseString(new String(Files.readAllBytes(StubServer.dataFolder()
                .resolve("workflows/100.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : model.getAsJsonArray("flowSteps")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                step = e.getAsJsonObject();
            }
        }
        // In the file, settings is an object; the added key takes the value converted by Gson, so
        // a boolean, a number or a string all fit.
        JsonObject settings = step.getAsJsonObject("settings");
        settings.add(key, new Gson().toJsonTree(value));
        // Step 11, for example, becomes step 10, and start below points at it.
        step.addProperty("id", id - 1);
        // The settings are written back as a JSON string, the same form the literal model in
        // listLeavesOutTheBackItem uses.
        step.addProperty("settings", settings.toString());
        step.add("routes", JsonParser.parseString("{\"\":-1}"));
        JsonArray steps = new JsonArray();
        steps.add(step);
        // Replacing flowSteps drops every other step, so only this one can run.
        model.add("flowSteps", steps);
        model.addProperty("start", id - 1);
        TestServer.storeTask(workflow, model.toString(), taskNumber, id - 1, variables);
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        return open(screen);
    }

    @Test
    public void scriptedBarcodeStepKeepsTheCode() throws Exception {
        // A script in the barcode settings must not stop the typed code from being kept after OK.
        BarCodeSimpleActivity screen = startAlone(902, 8, "script", "pbLib.showToast('ok');", 5902, NONE, BarCodeSimpleActivity.class);
        ((EditText) screen.findViewById(R.id.edit_codigo_barras)).setText("MED-0003");
        screen.findViewById(R.id.button_ok).performClick();
        next();
        assertEquals("MED-0003", task().getVariableValue("codigoMedidor"));
    }

    @Test
    public void formOfAnotherTaskAndStepWithTheSameSumStillClearsOldValues() throws Exception {
        // Task 5111 at step 11 and task 5112 at step 10 both add up to 5122. The second form must
        // still open empty, even though a form was opened for the first task.
        TestServer.storeTask(100, 5111, 11, NONE);
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        open(FormActivity.class);
        FormActivity screen = startAlone(903, 11, "title", "Dados", 5112, Collections.singletonMap("responsavel", "Antigo"), FormActivity.class);
        EditText name = screen.findViewById(R.id.linear_table_layout).findViewById(R.id.edit_text);
        assertEquals("", name.getText().toString());
    }

    /** The summary of a step that requires a signature, signed once on the canvas. */
    private InstanceSummaryList summaryWithADrawnSignature() throws Exception {
        // With signRequired true, the summary step opens InstanceSummaryList for a result. There
        // the fab starts the canvas, and the test writes the signature file before returning OK.
        InformationSummaryActivity step = startAlone(904, 23, "signRequired", true, 5904, NONE, InformationSummaryActivity.class);
        Intent listIntent = shadowOf(step).getNextStartedActivityForResult().intent;
        InstanceSummaryList list = Robolectric.buildActivity(InstanceSummaryList.class, listIntent).setup().get();
        list.findViewById(R.id.fab).performClick();
        Intent canvas = shadowOf(list).getNextStartedActivityForResult().intent;
        writeJpeg(new File(list.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "os_last_assinatura.jpg"));
        shadowOf(list).receiveResult(canvas, Activity.RESULT_OK, null);
        return list;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void summaryWithRequiredSignatureFindsTheDrawnSignature() throws Exception {
        InstanceSummaryList list = summaryWithADrawnSignature();
        // The OK menu item sets SIGN_RESULT_CODE as the result once the drawn signature file is
        // found.
        shadowOf(list).clickMenuItem(R.id.action_ok);
        assertEquals(InstanceSummaryList.SIGN_RESULT_CODE, shadowOf(list).getResultCode());
    }

    @Test
    public void aCancelledNewSignatureLeavesTheSignButtonToSignAgain() throws Exception {
        InstanceSummaryList list = summaryWithADrawnSignature();
        // Tapping the signature image asks whether to sign again; confirming starts a new canvas,
        // and cancelling that canvas must bring the fab back.
        list.findViewById(R.id.image_view_sign).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void legacyModelRunsItsSteps() throws Exception {
        // A model in the line-based format rather than JSON; step 1 takes the value 77, and
        // tapping position 1 on step 2 stores Sim and ends the task.
        TestServer.storeTask(905, "M 0 1 2\nA 1 1 0 0\nT Leitura\nV leitura\nQ\nR 2\nA 3 2 0 2\nT Ok?\nV ok\nO Sim\nO Não\n"
                + "R -1 Sim\nR 1 Não\nF\n", 5905, 1, NONE);
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        TextBoxActivity text = open(TextBoxActivity.class);
        ((EditText) text.findViewById(R.id.edit_text)).setText("77");
        text.findViewById(R.id.fab).performClick();
        ListUniqueSelectionActivity<?> decision = open(next(), ListUniqueSelectionActivity.class);
        tap(decision.findViewById(R.id.recyclerView), 1);
        assertEquals(FinishTaskActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("77", sentValue(1, "leitura"));
        assertEquals("Sim", sentValue(2, "ok"));
    }

    @Test
    public void innerWorkflowWithWaitPutsTheTaskInWaiting() throws Exception {
        // With wait true, OK leads to FinishTaskActivity, puts the task in STATUS_WAITING, and
        // stores Waiting under a variable named after the task number.
        InnerWorkflowActivity screen = startAlone(906, 22, "wait", true, 5906, NONE, InnerWorkflowActivity.class);
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(FinishTaskActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(Task.STATUS_WAITING, task().getStatus());
        assertEquals("Waiting", task().getVariableValue("5906"));
    }

    @Test
    public void backgroundSynchronizationStepAdvances() throws Exception {
        // With visible false, the background sync screen moves on to the end of the task without
        // any action.
        startAlone(907, 24, "visible", false, 5907, NONE, SynchronizeBackgroundActivity.class);
        assertEquals(FinishTaskActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The service call step asks the server about the code read: a known one goes on to the online list, an unknown one back to the reading. */
    @Test
    public void serviceCallRoutesOnTheServersAnswer() throws Exception {
        // MED-0002 leads to step 10's list.
        start(100, 9, Collections.singletonMap("codigoMedidor", "MED-0002"), ServiceCallActivity.class);
        ListUniqueSelectionActivity<?> list = open(next(), ListUniqueSelectionActivity.class);
        assertEquals(10, step());

        // Task 6009 on the same step with an unknown code; getTaskBox starts from the open list
        // screen, and the answer sends the task back to step 8.
        TestServer.storeTask(100, 6009, 9, Collections.singletonMap("codigoMedidor", "MED-9999"));
        FlowExecute.getTaskBox(list);
        open(ServiceCallActivity.class);
        assertNotNull(next());
        assertEquals(8, step());
    }
}
