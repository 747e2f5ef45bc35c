/*
 * Lets the user pick one of several tasks, given by number in the launch intent, and wakes the
 * screen over the lock screen to show them. Picking a task, or letting a ten-second countdown pick
 * the first one, marks all listed tasks as not eligible for location queries, cancels the
 * nearby-tasks notification, runs the task and closes. The ignore button and the home arrow both
 * close the task, but only ignore also marks the tasks ineligible.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.NotificationUtil;
import com.alteren.osmobile.util.TaskExecuterUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseTaskActivity extends AppCompatActivity implements TaskListAdapter.OnDataSelected {

    public static final String ARRAY_TASKS_IDS = "tasks_ids";
    /**
     * Task numbers from the launch intent; ignore and selection both mark this whole list
     * ineligible, not just the chosen task.
     */
    private ArrayList<Integer> tasksIds = null;
    /**
     * Tasks loaded for those numbers, kept so that selection can clear each one's location-query
     * flag in memory.
     */
    private List<Task> myTasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_tasks_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.button_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepositoryFactory.getInstance().createTaskRepository()
                        .putTasksNotEligibleToQueryByLocation(toArray(tasksIds));
                finishAndRemoveTask();
            }
        });
        Bundle bundle = getIntent().getExtras();
        tasksIds = bundle.getIntegerArrayList(ARRAY_TASKS_IDS);
        List<Task> myTasks = loadTasks(tasksIds);
        this.myTasks = myTasks;
        // With nothing to choose from the screen closes at once; otherwise the screen is woken
        // before the list and the countdown are built.
        if (myTasks != null && !myTasks.isEmpty()) {
            turningOnScreen();
            setUpRecyclerView(this.myTasks);
            setUpChronometer(myTasks);
        } else {
            finish();
        }
    }

    private void turningOnScreen() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );
    }

    private void setUpChronometer(final List<Task> myTasksSnapShot) {
        findViewById(R.id.chronometer_layout).setVisibility(View.VISIBLE);
        Chronometer chronometer = findViewById(R.id.chronometer);
        TextView textViewBeginInLabel = findViewById(R.id.text_view_chronometer_label);
        // The label names the first task, the one the countdown will run.
        textViewBeginInLabel.setText(getString(R.string.begin_in_ten_seconds, myTasksSnapShot.get(0).toString()));
        chronometer.start();
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Whole seconds since the chronometer's base; integer division truncates, so 9.9 s
                // gives 9, and the first tick reaching 10 runs the first task.
                long delta = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                long TEN_SECONDS = 10;
                if (delta >= TEN_SECONDS) {
                    putTaskNotEligibleToQueryByLocationCancelNotificationAndExecuteTask(myTasksSnapShot.get(0));
                }
            }
        });
    }

    private void setUpRecyclerView(List<Task> myTasks) {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        TaskListAdapter taskListAdapter = new TaskListAdapter(this);
        recyclerView.setAdapter(taskListAdapter);
        taskListAdapter.add(myTasks);

    }

    private List<Task> loadTasks(ArrayList<Integer> tasksIds) {
        return RepositoryFactory.getInstance().createTaskRepository().findTaskByTaskNumbers(toArray(tasksIds));
    }


    /**
     * Unboxes in list order, for example [5, 8] becomes {5, 8}, because the repository methods
     * take int arrays.
     */
    private static int[] toArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list) {
            ret[i++] = e;
        }
        return ret;
    }

    public static void showMyself(Context context, ArrayList<Integer> tasksIds) {
        Intent intent = new Intent(context, ChooseTaskActivity.class);
        intent.putExtra(ARRAY_TASKS_IDS, tasksIds);
        // NEW_TASK lets a non-activity context start this screen and CLEAR_TOP clears activities
        // above an existing instance; the flags are distinct bits, so adding them equals combining
        // them with OR.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void putTaskNotEligibleToQueryByLocationCancelNotificationAndExecuteTask(Task task) {
        for (Task myTask : myTasks) {
            // The in-memory flags are cleared along with the repository update below.
            myTask.setAbleToQueryByLocation(false);
        }
        RepositoryFactory.getInstance().createTaskRepository().putTasksNotEligibleToQueryByLocation(toArray(tasksIds));
        NotificationUtil.cancelNotificationTasksNearYou(getApplicationContext());
        // The task starts running before this screen finishes.
        TaskExecuterUtil.execOs(this, task, true);
        this.finish();
    }

    @Override
    public void onDataSelected(View v, int position, Task task) {
        putTaskNotEligibleToQueryByLocationCancelNotificationAndExecuteTask(task);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the whole task without marking any task ineligible, unlike the ignore
        // button.
        if (id == android.R.id.home) {
            finishAndRemoveTask();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
