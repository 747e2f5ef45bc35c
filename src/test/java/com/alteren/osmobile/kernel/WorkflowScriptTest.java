/*
 * Drives workflow 100 through its step screens under Robolectric and checks what the step scripts
 * leave behind in the task, its transitions and its global variables. Before each test, logIn
 * grants the start permissions, starts a StubServer and logs in; stopServer stops it afterwards.
 * Each test stores a task at a chosen step with start. It reads the first screen's intent from the
 * application shadow and each later one through next. Screens must therefore be opened in the
 * order the flow starts them, or next returns the wrong intent.
 */
package com.alteren.osmobile.kernel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.alteren.osmobile.R;
import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.model.GlobalVariables;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.ListUniqueSelectionActivity;
import com.alteren.osmobile.ui.screens.PhotoCaptureActivity;
import com.alteren.osmobile.ui.screens.ScriptExecutionActivity;
import com.alteren.osmobile.ui.screens.TextBoxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

/** Workflow scripts: the global script, the step scripts and the pbLib calls, through the steps of workflow 100. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowScriptTest {

    /**
     * Used only to read, through its shadow, the first activity the flow starts.
     */
    private Application app;
    private StubServer server;

    /**
     * Order matters: permissions are granted before the server starts, and the login needs the
     * running server.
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

    private Activity open(Intent intent, Class<? extends Activity> screen) {
        return TestServer.open(intent, screen);
    }

    private Intent next() throws InterruptedException {
        return TestServer.nextStartedActivity();
    }

    /**
     * Stores the task for workflow 100 at the given step with the given variables. It then hands a
     * freshly set up plain Activity to FlowExecute.getTaskBox. The tests expect the first step
     * screen to be pending as a started activity after this returns.
     */
    private Task start(int taskNumber, int step, Map<String, String> variables) throws Exception {
        Task task = TestServer.storeTask(100, taskNumber, step, variables);
        FlowExecute.getTaskBox(Robolectric.buildActivity(Activity.class).setup().get());
        return task;
    }

    @Test
    public void scriptStepsSetVariablesAndCreateValues() throws Exception {
        // Task 6017 starts at step 17 with leitura set to 1234. The flow runs two script steps
        // before it reaches the photo capture screen.
        Task task = start(6017, 17, Collections.singletonMap("leitura", "1234"));
        open(shadowOf(app).getNextStartedActivity(), ScriptExecutionActivity.class);
        open(next(), ScriptExecutionActivity.class);
        open(next(), PhotoCaptureActivity.class);

        // After the scripts, consumo holds the same value as the leitura variable the task started
        // with.
        assertEquals("1234", ApplicationModel.getOsApplicationInstance().getTask().getVariableValue("consumo"));
        Map<String, String> values = null;
        // Keeps the last value transition of the task. If there is none, values stays null and the
        // assertions below fail with a NullPointerException rather than a clean message.
        for (Transition t : RepositoryFactory.getInstance().createTransitionRepository().retrieveAllTransitionsByTask(6017)) {
            if (t.getTypeTransition() == Transition.TRANSITION_VALUE) {
                values = t.getVariables();
            }
        }
        assertEquals("1234", values.get("consumo"));
        assertEquals("1234", values.get("leitura"));
        GlobalVariables globals = RepositoryFactory.getInstance().createGlobalVariablesRepository().findGlobalVariablesByTaskNumber(task.getTaskNumber());
        // Only the first global script variable is checked, so it assumes the map holds exactly
        // the one variable the script sets to 0.
        assertEquals("0", globals.getGlobalScriptVariables().values().iterator().next());
    }

    @Test
    public void storedGlobalVariableAndGoToRouteSendTheReadingBack() throws Exception {
        // Stores leituraMinima = 100, with type 1, for task 6003 before the task starts, so the
        // step's script can read it.
        GlobalVariables.VariableProperty minimum = new GlobalVariables.VariableProperty();
        minimum.setName("leituraMinima");
        minimum.setType(1);
        HashMap<GlobalVariables.VariableProperty, String> globals = new HashMap<>();
        globals.put(minimum, "100");
        RepositoryFactory.getInstance().createGlobalVariablesRepository().save(new GlobalVariables(6003, globals));
        start(6003, 3, Collections.<String, String>emptyMap());
        Activity screen = open(shadowOf(app).getNextStartedActivity(), TextBoxActivity.class);

        ((EditText) screen.findViewById(R.id.edit_text)).setText("50");
        // 50 is below the minimum of 100, so the flow opens TextBoxActivity again instead of
        // moving on.
        screen.findViewById(R.id.fab).performClick();
        screen = open(next(), TextBoxActivity.class);
        assertEquals(3, ApplicationModel.getOsApplicationInstance().getTask().getActualStepNumber());

        // The route chosen on that run applies to it alone: a reading above the minimum goes on.
        ((EditText) screen.findViewById(R.id.edit_text)).setText("150");
        screen.findViewById(R.id.fab).performClick();
        open(next(), ListUniqueSelectionActivity.class);
        // 150 is above 100, so the flow leaves step 3 for step 4, which is a list selection
        // screen.
        assertEquals(4, ApplicationModel.getOsApplicationInstance().getTask().getActualStepNumber());
    }
}
