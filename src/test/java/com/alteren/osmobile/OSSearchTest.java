/*
 * Exercises the search menu against the stub server. The form's search opens a result list that
 * loads pages from the server, and scrolling to the end of a page fetches the next. Tapping a row
 * opens the task's history, and the customer field opens a local picker whose choice comes back
 * into the form. Each test clears the database and sets the battery level first, then starts its
 * own server, which tearDown stops. Rows are read only after a forced measure and layout, since a
 * RecyclerView creates child views only when laid out.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.model.Address;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/** Menu "Find": the search form, the paged server list of tasks and a task's history. */
@RunWith(RobolectricTestRunner.class)
public class OSSearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Assigned inside each test, because they start the server differently: on a free port, on the
     * default port, or from a copied data folder.
     */
    private StubServer server;

    @Before
    public void setUp() {
        TestServer.emptyDatabase();
        TestServer.setBatteryLevel(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Searches scheduled and finished tasks of the last week and opens the result list. */
    private TaskSearchList search() throws Exception {
        TestServer.login(server, "tecnico", "1234");
        OSSearch form = Robolectric.buildActivity(OSSearch.class).setup().get();
        ((CheckBox) form.findViewById(R.id.check_box_scheduled)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.check_box_finish)).setChecked(true);
        // Called with a null view, so the handler runs directly instead of through a click.
        form.onClickSearch(null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(TaskSearchList.class.getName(), next.getComponent().getClassName());
        // The list is built from the intent the form started, so it carries the chosen filters.
        return Robolectric.buildActivity(TaskSearchList.class, next).setup().get();
    }

    private static RecyclerView rows(TaskSearchList list) {
        return laidOut(list.findViewById(R.id.recycler_view));
    }

    /**
     * Gives the list a fixed 480×800 size and lays it out, so visible rows are bound and a pending
     * scroll takes effect; callers repeat it after each scroll.
     */
    private static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    @Test
    public void theServersTasksOfTheWeekAreListed() throws Exception {
        server = TestServer.start();
        TaskSearchList list = search();
        // Three is the number of tasks in the stub server's default data that match this search.
        assertTrue(TestServer.idleUntil(() -> rows(list).getAdapter().getItemCount() == 3, 5000));
    }

    @Test
    public void scrollingDownFetchesEachNextPage() throws Exception {
        // The task data is replaced in a copy, so the shared stub data stays untouched.
        Path data = TestServer.copyData(folder.getRoot().toPath());
        StringBuilder tasks = new StringBuilder("[");
        // Seventy tasks with ids from 2000, each one minute after the last from 08:00; for
        // example, i = 65 gives hour 8 + 1 = 9 and minute 5, so 09:05, and every time differs.
        for (int i = 0; i < 70; i++) {
            tasks.append(i == 0 ? "" : ",").append(String.format("{\"id\": %d, \"user\": \"tecnico\", \"workflow\": 300,"
                    + " \"scheduled\": \"today-1 %02d:%02d\"}", 2000 + i, 8 + i / 60, i % 60));
        }
        Files.write(data.resolve("tasks.json"), (tasks + "]").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0, data);

        TaskSearchList list = search();
        // Pages hold 30 rows: 30 at first, 60 after one scroll, then 70 when the last, partial
        // page arrives; scrolling to the last row shown and laying out again triggers the next
        // fetch.
        for (int shown : new int[]{30, 60, 70}) {
            assertTrue(shown + " rows", TestServer.idleUntil(() -> rows(list).getAdapter().getItemCount() == shown, 5000));
            RecyclerView rows = rows(list);
            rows.scrollToPosition(shown - 1);
            rows(list);
            System.gc();
        }
        // The condition is never true, so this only idles for half a second, long enough for a
        // stray request after the last page to change the count.
        TestServer.idleUntil(() -> false, 500);
        assertEquals(70, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void theHistoryOfATaskFinishedOnTheDeviceShowsTheValuesTyped() throws Exception {
        server = TestServer.startOnDefaultPort();
        TestServer.login(server, "tecnico", "1234");
        // Finishes task 1001 on step 3 with a typed value, which the history must then show.
        finishOnTheDevice(1001, 3, "leitura", "4711");

        TaskSearchList list = search();
        assertTrue(TestServer.idleUntil(() -> rows(list).getAdapter().getItemCount() > 0, 5000));
        RecyclerView found = rows(list);
        // Joins the texts of each bound row and taps any row containing the expected name; the
        // history intent is then taken from the list.
        for (int i = 0; i < found.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(found.getChildAt(i), row);
            if (row.toString().contains("Padaria")) found.getChildAt(i).performClick();
        }
        Intent history = shadowOf(list).getNextStartedActivity();
        assertEquals(InstanceSummaryList.class.getName(), history.getComponent().getClassName());
        InstanceSummaryList screen = Robolectric.buildActivity(InstanceSummaryList.class, history).setup().get();
        RecyclerView entries = screen.findViewById(R.id.recycler_view);
        assertTrue(TestServer.idleUntil(() -> entries.getAdapter().getItemCount() > 0, 5000));
        // A 4000-pixel-tall layout lets every history entry bind, so the typed value is found
        // wherever it sits.
        entries.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 480, 4000);
        StringBuilder values = new StringBuilder();
        texts(entries, values);
        assertTrue(values.toString(), values.toString().contains("4711"));
    }

    /** The customer field opens the local picker: pages of 20, a search, and the customer tapped fills the field. */
    @Test
    public void theCustomerPickerPagesSearchesAndFillsTheSearchForm() throws Exception {
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
        List<Customer> stored = new ArrayList<>();
        // Twenty-five customers make one full page of 20 and a second page of 5.
        for (int i = 1; i <= 25; i++) {
            Customer c = new Customer();
            c.setId(i);
            c.setCode("K" + i);
            c.setName(String.format("Cliente %02d", i));
            c.setAddress(new Address());
            stored.add(c);
        }
        RepositoryFactory.getInstance().createCustomerRepository().saveCustomers(stored);
        OSSearch form = Robolectric.buildActivity(OSSearch.class).setup().get();
        form.findViewById(R.id.edit_text_client).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        ListCustomersResources picker = Robolectric.buildActivity(ListCustomersResources.class, pick.intent).setup().get();
        RecyclerView rows = picker.findViewById(R.id.recycler_view);
        assertTrue(TestServer.idleUntil(() -> rows.getAdapter().getItemCount() == 20, 5000));
        laidOut(rows);
        // Scrolling to the 20th row loads the second page, bringing the count to 25.
        rows.scrollToPosition(19);
        laidOut(rows);
        assertEquals(25, rows.getAdapter().getItemCount());

        ((EditText) picker.findViewById(R.id.edit_text_search)).setText("Cliente 07");
        picker.findViewById(R.id.button_search).performClick();
        // The search narrows the list to one name, so the single laid-out row is the one to tap.
        assertTrue(TestServer.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 5000));
        laidOut(rows);
        rows.getChildAt(0).performClick();
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the form by hand.
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Cliente 07", ((EditText) form.findViewById(R.id.edit_text_client)).getText().toString());
    }

    /** Receives the tasks, ends one on the given step with a value typed, and sends that at the next synchronization. */
    static void finishOnTheDevice(int task, int step, String variable, String value) throws Exception {
        // The first synchronization brings the tasks down; the second, after the transition is
        // saved, sends it.
        ServiceManagerTest.synchronize();
        // The transition started a minute before and ended now, and is marked as executed.
        Transition last = new Transition(task, step, -1, "Leitura", System.currentTimeMillis() - 60000,
                System.currentTimeMillis(), Transition.EXECUTED_TRANSITION);
        // Copied into a HashMap because Map.of returns an immutable map.
        last.setVariables(new HashMap<>(Map.of(variable, value)));
        RepositoryFactory.getInstance().createTransitionRepository().save(last);
        ServiceManagerTest.synchronize();
    }

    /**
     * Walks the view tree depth first, appending each TextView's text and a '|', so a row's texts
     * can be searched as one string.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
