/*
 * Tests the main menu screen with an emptied database and a saved authentication whose last login
 * is now. No server is running, and the saved server address points at port 1. Tasks are put in
 * place through TestServer.storeTask. openMenu builds the menu, lets 300 ms of looper time pass
 * and drains every activity start recorded so far, so nextScreen sees only starts caused by the
 * test's own actions. The static helpers are package-visible because MainMenuSyncTest uses them.
 */
package com.alteren.osmobile.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.alteren.osmobile.ExitApp;
import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.SyncActivity2;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.WorkflowRepository;
import com.alteren.osmobile.util.LogoutController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The main menu after login: its task lists, the session guard and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        TestServer.emptyDatabase();
        // The last-login field starts at the current time. The logout tests check that it becomes
        // -1.
        RepositoryFactory.getInstance().createAuthenticationRepository().save(new Authentication("tecnico", "1234", 1, 7,
                "http://localhost:1/", "m", "1", System.currentTimeMillis(), -1));
    }

    /** Stores a task on the first step of one of the server stand-in's workflows, as the sync does. */
    static void storeTask(int workflow, int number, String title) throws Exception {
        Map<String, String> variables = new HashMap<>();
        // The title goes in the os_title_var variable, which the all-tasks filter tests search on.
        variables.put("os_title_var", title);
        TestServer.storeTask(workflow, number, 1, variables);
    }

    static MainMenuBottomNavigation openMenu() {
        MainMenuBottomNavigation menu = Robolectric.buildActivity(MainMenuBottomNavigation.class).setup().get();
        // 300 ms of looper time lets delayed posts run. The loop that follows drains all recorded
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return menu;
    }

    static String nextScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when nothing was started, or when the intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void groupedListShowsStoredTasksAndTappingOneStartsItsFirstStep() throws Exception {
        storeTask(300, 1002, "Vistoria - Mercado Central");
        storeTask(100, 1001, "Leitura - Padaria");
        storeTask(300, 1003, "Vistoria - Escola");
        MainMenuBottomNavigation menu = openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        // Two distinct workflows, 300 and 100, give two groups.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Flat position 1 is the second group, the one with two tasks. Once it is expanded, flat
        // position 2 is its first child, whose first step is a text box screen.
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isGroupExpanded(1));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        list.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextBoxActivity.class.getName(), nextScreen());
    }

    @Test
    public void longPressOnATaskOfTheOpenGroupMarksIt() throws Exception {
        storeTask(100, 1001, "Leitura - Padaria");
        storeTask(300, 1002, "Vistoria - Mercado Central");
        MainMenuBottomNavigation menu = openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Flat position 2 is the first child of the open group. Only task 1002 becomes marked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0);
        assertTrue(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1002).isMarked());
        assertFalse(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1001).isMarked());
    }

    /** Stores one of the server stand-in's workflows, without tasks, as a navigation workflow. */
    static void storeNavigationWorkflow(int workflow) throws Exception {
        // storeTask brings in the workflow together with a task numbered 1. That task is removed
        // at once, so the workflow is left with no tasks.
        TestServer.storeTask(workflow, 1, 1, new HashMap<>());
        TaskManager.getInstance().removeTask(1, true);
        WorkflowRepository workflows = RepositoryFactory.getInstance().createWorkflowRepository();
        Workflow navigation = workflows.findWorkflowByWorkflowNumber(workflow);
        navigation.setNavigation(true);
        workflows.save(navigation);
    }

    @Test
    public void longPressAfterTappingANavigationGroupMarksATaskOfTheOpenGroup() throws Exception {
        storeNavigationWorkflow(400);
        storeTask(300, 1002, "Vistoria - Mercado Central");
        MainMenuBottomNavigation menu = openMenu();
        ExpandableListView list = menu.findViewById(android.R.id.list);
        // The navigation group can sort first or second, so the task group is chosen by checking
        // group 0.
        int taskGroup = ((Workflow) list.getExpandableListAdapter().getGroup(0)).isNavigation() ? 1 : 0;
        list.performItemClick(null, taskGroup, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The navigation group is tapped by its flat position, which is computed because the
        // expanded task group shifts flat positions.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1 - taskGroup)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the task group, taken after both taps have changed the list.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(taskGroup, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(child), child, 0);
        assertTrue(RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumber(1002).isMarked());
    }

    @Test
    public void scannedQrCodeFiltersAllTasks() throws Exception {
        storeTask(300, 1002, "Vistoria - Mercado Central");
        storeTask(100, 1001, "Leitura - Padaria");
        MainMenuBottomNavigation menu = openMenu();
        shadowOf(menu).clickMenuItem(R.id.action_all_tasks);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.button_camera).performClick();
        Intent scan = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The camera button starts a ZXing scan intent, and its result is fed back as the
        // SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "padaria"));
        shadowOf(Looper.getMainLooper()).idle();
        // "padaria" matches only the title "Leitura - Padaria", so one task remains.
        assertEquals(1, ((RecyclerView) menu.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** The filter narrows the list from three letters on; shortening it below three shows all tasks again. */
    @Test
    public void allTasksFilterNarrowsFromThreeLettersAndShorteningItShowsAllAgain() throws Exception {
        storeTask(300, 1002, "Vistoria - Mercado Central");
        storeTask(100, 1001, "Leitura - Padaria");
        storeTask(300, 1003, "Vistoria - Escola");
        MainMenuBottomNavigation menu = openMenu();
        shadowOf(menu).clickMenuItem(R.id.action_all_tasks);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = menu.findViewById(R.id.recycler_view);
        EditText filter = menu.findViewById(R.id.edit_text_filter);
        assertEquals(3, recycler.getAdapter().getItemCount());
        filter.setText("vistoria");
        // "vistoria" matches 2 of the 3 titles.
        assertEquals(2, recycler.getAdapter().getItemCount());
        filter.setText("Me");
        // "Me" has fewer than three letters, so all 3 tasks show.
        assertEquals(3, recycler.getAdapter().getItemCount());
        filter.setText("Mer");
        // "Mer" matches only "Vistoria - Mercado Central".
        assertEquals(1, recycler.getAdapter().getItemCount());
        // Deleting the third character leaves "Me", so all 3 tasks show again.
        filter.getText().delete(2, 3);
        assertEquals(3, recycler.getAdapter().getItemCount());
    }

    @Test
    public void toolbarAndTabsShowTheParameterNamesAndSyncOpensTheSyncScreen() {
        Parameter parameter = new Parameter();
        parameter.setTaskListName("Atendimentos");
        parameter.setApplicationTitle("Campo");
        RepositoryFactory.getInstance().createParameterRepository().save(parameter);
        MainMenuBottomNavigation menu = openMenu();
        assertEquals("Campo", ((TextView) menu.findViewById(R.id.title_toolbar)).getText().toString());
        BottomNavigationView tabs = menu.findViewById(R.id.bottom_navigation_view);
        // "Atendimentos" is shown as its first 10 characters followed by "..".
        assertEquals("Atendiment..", tabs.getMenu().findItem(R.id.workflow).getTitle().toString());
        shadowOf(menu).clickMenuItem(R.id.action_sync);
        assertEquals(SyncActivity2.class.getName(), nextScreen());
    }

    @Test
    public void backClosesTheMenuOnlyWhenPressedTwiceWithinTwoSeconds() {
        MainMenuBottomNavigation menu = openMenu();
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 2100 ms is longer than the two-second window, so the next press counts as a new first
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isFinishing());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The third press comes within two seconds of the second one and closes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        ActivityController<MainMenuBottomNavigation> controller = Robolectric.buildActivity(MainMenuBottomNavigation.class).setup();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The logout happens while the menu is paused. The redirect to login is checked after
        // resume.
        controller.pause();
        new LogoutController().logout(controller.get(), false);
        controller.resume();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closingCompletelyLogsOutAndGoesHome() {
        MainMenuBottomNavigation menu = openMenu();
        menu.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = menu.findViewById(R.id.menu_list);
        // Scrolling to the last item makes sure its view holder is laid out before it is clicked.
        // That last item leads to the confirmation dialog.
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        items.findViewHolderForAdapterPosition(items.getAdapter().getItemCount() - 1).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Logout resets the stored last login to -1.
        assertEquals(-1, RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getLastLogin());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void forcedExitWithoutMessageLogsOutAndGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuBottomNavigation.class)
                .putExtra(ExitApp.PARAM_GOTO_EXIT, true).putExtra(ExitApp.PARAM_FORCE_SERVER_AUTHENTICATION, true);
        Robolectric.buildActivity(MainMenuBottomNavigation.class, intent).setup();
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitApp.class.getName(), exit.getComponent().getClassName());
        Robolectric.buildActivity(ExitApp.class, exit).setup();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        assertEquals(-1, authentication.getLastLogin());
        // The forced exit also clears the stored password to an empty string.
        assertEquals("", authentication.getUserPassword());
    }
}
