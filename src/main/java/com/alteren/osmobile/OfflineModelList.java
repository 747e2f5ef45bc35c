/*
 * Lists the offline workflows stored in the repository and turns a tapped one into a new
 * MobileTask. In return mode the task is sent back to the caller as the activity result. Otherwise
 * the task either opens the entry screen, when the stored parameter asks for task details, or is
 * saved at once. Saving adds the location from the launching extras and stores the task as an
 * offline task ready to answer when its created date is today, or as a scheduled mobile task
 * otherwise. Unauthenticated users are sent to login first.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.ParameterNameFacade;
import com.alteren.osmobile.util.ValidateUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import java.util.Date;
import java.util.List;

/**
 * Allows the user tap on a model to start an offline execution
 */
public class OfflineModelList extends BaseListActivityPrimeSystem<Workflow, OfflineModelListAdapter> {

    /**
     * Extra that callers set to true to get the tapped model back as a result instead of having a
     * task created here.
     */
    public static final String PARAM_RETURN_RESULT = "PARAM_RETURN_RESULT";
    private static final int REQUEST_MODEL_ENTRY = 20;
    private boolean hasToReturnModel = false;
    /**
     * Filled only when a task for today is saved, and then handed to the answer dialog.
     */
    private Task task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the toolbar and list are configured, so the rest of onCreate only runs
        // for an authenticated user.
        if (isNotAuthenticated()) {
            goToNextScreen(LoginActivity.class);
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        Bundle bundle = getIntent().getExtras();
        // Must run before any tap, because onClick reads hasToReturnModel.
        loadParametersFromBundle(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_left);
        // The title is the offline models label followed by the configured parameter name,
        // separated by one space.
        String title = getString(R.string.title_offline_models) + " " + getTitleParameter();
        getSupportActionBar().setTitle(title);
        View emptyView = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_search:
                showToolBarSearch();
                return true;
        }
        return false;
    }

    @Override
    public void onClick(Workflow clickedElement) {
        // This local task is the new MobileTask, separate from the Task field that is filled when
        // saving.
        MobileTask task = createMobileTask(clickedElement);
        if (hasToReturnModel) {
            putModelAsResultAndFinish(task);
        } else {
            goToOfflineModelEntry(task);
        }
    }

    @Override
    public OfflineModelListAdapter newAdapter(List<Workflow> data) {
        return new OfflineModelListAdapter(this, data);
    }

    @Override
    public List<Workflow> getListElements() throws PrimeAndroidAppException {
        // Read from the repository each time the list asks for its elements.
        return getItems();
    }

    @Override
    protected void createMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_search, menu);
    }

    @Override
    protected int layoutID() {
        return R.layout.activity_offline_model_list;
    }

    @Override
    public boolean willUseAsyncTask() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed results from the entry screen are saved; backing out of that screen
        // leaves this list open.
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case REQUEST_MODEL_ENTRY:
                    treatRequestModelEntry(extras);
                    break;
            }
        }
    }

    private void treatRequestModelEntry(Bundle extras) {
        // Read under "MobileTask", the key the entry screen uses; without that key nothing is
        // saved.
        MobileTask mobileTask = (MobileTask) extras.getSerializable(MobileTask.class.getSimpleName());

        if (mobileTask != null) {
            configureMobileTask(mobileTask);
        }
    }

    private void loadParametersFromBundle(Bundle bundle) {
        if (bundle != null) {
            hasToReturnModel = bundle.getBoolean(PARAM_RETURN_RESULT, false);
        }
    }

    private boolean isNotAuthenticated() {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository()
                .retrieveAuthentication();
        return authentication == null || !authentication.isAuthenticated();
    }

    private void putModelAsResultAndFinish(MobileTask mobileTask) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads the task back under the same "MobileTask" key.
        bundle.putSerializable(MobileTask.class.getSimpleName(), mobileTask);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private List<Workflow> getItems() {
        return RepositoryFactory.getInstance().createWorkflowRepository().retrieveOfflineWorkflows();
    }

    private void goToOfflineModelEntry(MobileTask mobileTask) {
        // The stored parameter decides whether the user fills in details first or the task is
        // saved straight away.
        if (shouldDisplayOfflineModelEntry()) {
            goToNextScreenAnimatingView(mobileTask);
        } else {
            configureMobileTask(mobileTask);
        }
    }

    private boolean shouldDisplayOfflineModelEntry() {
        return RepositoryFactory.getInstance().createParameterRepository()
                .retrieveParameter()
                .isShowOfflineTaskDetail();
    }

    private MobileTask createMobileTask(Workflow workflow) {
        return MobileTask.createMobileTask(workflow.getNumber(),
                workflow.getName());
    }

    private void goToNextScreenAnimatingView(MobileTask mobileTask) {
        Intent i = new Intent(this, OfflineModelEntry.class);

        // Reuses the launching extras, so the entry screen also receives values such as "Location"
        // and the map-mode flag that were passed to this list.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putSerializable(MobileTask.class.getSimpleName(), mobileTask);
        i.putExtras(extras);
        startActivityForResult(i, REQUEST_MODEL_ENTRY);
    }

    private String getTitleParameter() {
        return ParameterNameFacade.getParameterName(this);
    }

    private void configureMobileTask(MobileTask mobileTask) {

        // Coordinates are copied only when the launching extras hold a "Location"; otherwise
        // latitude and longitude are left as they were.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            Location location = (Location) extras.getParcelable("Location");
            if (location != null) {
                mobileTask.setLatitude(location.getLatitude());
                mobileTask.setLongitude(location.getLongitude());
            }
        }

        saveMobileTask(mobileTask);
    }

    /**
     * Saves the MobileTask through the TaskManager
     *
     * @param mobileTask
     */
    private void saveMobileTask(MobileTask mobileTask) {
        try {
            // The created date decides the path: today gives an offline task ready to execute, and
            // any other day gives a scheduled mobile task.
            boolean isScheduleForToday = ValidateUtil.isToday(new Date(mobileTask.getCreatedDate()));
            if (isScheduleForToday) {
                task = TaskManager.getInstance().addOfflineTask(mobileTask);
            } else {
                TaskManager.getInstance().addMobileTask(mobileTask);
            }
            showDialogToAnswerTaskIfItIsScheduleForToday(isScheduleForToday);

        } catch (Exception e) {
            showMessageToastLong(R.string.error_synchronization_adjusting_offline_instances);
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    private void showDialogToAnswerTaskIfItIsScheduleForToday(boolean isScheduleForToday) {
        // A task for today keeps this screen open behind the yes/no dialog; a later task finishes
        // it after the success toast.
        if (isScheduleForToday) {
            showDialogToAnswerTask();
        } else {
            showMessageToastLong(R.string.register_save_with_success);
            finish();
        }
    }

    /**
     * Show alert dialog yes/no
     */
    private void showDialogToAnswerTask() {
        // Uses the Task returned by addOfflineTask, so saveMobileTask must have set that field
        // first.
        DialogBuilder.createDialogDecisionForExecuteTask(this,
                R.string.do_you_want_to_answer_now,
                R.string.register_save_with_success_and_is_ready_for_use,
                task);
    }
}
