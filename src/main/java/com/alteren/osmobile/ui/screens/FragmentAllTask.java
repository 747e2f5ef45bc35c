/*
 * Shows every task in a searchable list that the user can filter by typing or by scanning a QR
 * code. Task lists arrive from an activity-scoped TaskViewModel and each non-empty emission is
 * copied into myTasks, which stays the full unfiltered list, while the adapter holds whatever is
 * currently shown. Typing three or more characters, or receiving a scan result in the filter box,
 * narrows the shown rows with a case-insensitive substring match, and shortening the text restores
 * them. Selecting a row hands the task to the base fragment's click action.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.BaseTaskFragment;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TaskListAdapter;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.util.BarCodeAppUtil;
import com.alteren.osmobile.viewModel.TaskViewModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentAllTask extends BaseTaskFragment implements TaskListAdapter.OnDataSelected {

    private TaskListAdapter taskAdapter = null;
    private EditText editTextFilter;
    private RecyclerView recyclerView;
    /**
     * Full list from the last non-empty emission; filtering always starts from this list, never
     * from the adapter's current rows.
     */
    private List<Task> myTasks = new ArrayList<>();
    private ActivityResultLauncher<Intent> cameraLauncher;

    public static FragmentAllTask newInstance() {
        return new FragmentAllTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.all_task_layout, container, false);
        View appbarSearch = view.findViewById(R.id.cardInfo_appbar);
        final View emptyLayout = view.findViewById(android.R.id.empty);
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        taskAdapter = new TaskListAdapter(this);
        recyclerView.setAdapter(taskAdapter);

        // LiveData delivers only once the view lifecycle is started, after onCreateView has
        // returned, so editTextFilter, assigned further down, is already set when onChanged reads
        // it.
        loadListInstances().observe(getViewLifecycleOwner(), new Observer<List<Task>>() {
            @Override
            public void onChanged(List<Task> taskList) {
                if (taskList == null || taskList.isEmpty()) {
                    taskAdapter.clear();
                    emptyLayout.setVisibility(View.VISIBLE);
                    appbarSearch.setVisibility(View.GONE);
                    return;
                }
                myTasks.clear();
                myTasks.addAll(taskList);
                taskAdapter.clear();
                taskAdapter.add(myTasks);
                emptyLayout.setVisibility(View.GONE);
                appbarSearch.setVisibility(View.VISIBLE);
                // Reapplies the active search to fresh data so an update does not undo it; here
                // any non-empty text is applied, even one or two characters, unlike in the text
                // watcher.
                if (editTextFilter.getText().length() > 0) {
                    filterList(editTextFilter.getText().toString());
                }
            }
        });

        editTextFilter = view.findViewById(R.id.edit_text_filter);
        editTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering starts at three characters: typing "a" shows the hint toast, "ab"
                // changes nothing because before is 0, and "abc" filters.
                if (s.toString().length() >= 3) {
                    filterList(s.toString());
                } else {
                    // Removing characters below three letters brings the full list back; the
                    // adapter gets a copy, since replaceAll consumes the list it is given.
                    if (before > 0) {
                        taskAdapter.replaceAll(new ArrayList<>(myTasks));
                    }
                    if (s.toString().length() == 1) {
                        Toast.makeText(view.getContext(), R.string.type_3_letters_to_search, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View cameraImage = view.findViewById(R.id.button_camera);
        cameraImage.setOnClickListener(v -> dispatchTakeQRCodeIntent());
        // The launcher returned here is what dispatchTakeQRCodeIntent launches, and each scan
        // result is delivered to cameraResult.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::cameraResult);
        putMessageNoData(view);
        return view;
    }


    /**
     * Replaces the adapter's rows with the matches from myTasks and scrolls to the top so the
     * first match is in view.
     */
    private void filterList(String filterValue) {
        List<Task> filteredList = filter(myTasks, filterValue.toString());
        taskAdapter.replaceAll(filteredList);
        recyclerView.scrollToPosition(0);
    }

    /**
     * Asks an external scanner app for a QR code; if no activity handles the action, launch throws
     * and the user is told to install a barcode app instead.
     */
    private void dispatchTakeQRCodeIntent() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            cameraLauncher.launch(intent);
        } catch (Exception e) {
            BarCodeAppUtil.showMessageInstallBarcodeApp(getContext());
        }
    }

    /**
     * A cancelled scan returns no data and is ignored; otherwise the scanned text goes into the
     * filter box, whose watcher filters once it has three or more characters.
     */
    private void cameraResult(ActivityResult result) {
        Intent intent = result.getData();
        if (intent != null) {
            String code = intent.getStringExtra("SCAN_RESULT");
            editTextFilter.setText(code);
        }
    }

    private LiveData<List<Task>> loadListInstances() {
        // Scoped to the activity, so this fragment shares the same TaskViewModel and task LiveData
        // with anything else hosted by that activity.
        TaskViewModel viewModel = new ViewModelProvider(getActivity())
                .get(TaskViewModel.class);
        return viewModel.getTasks();
    }

    @Override
    public void onDataSelected(View view, int position, Task task) {
        instanceClickAction(task);
    }

    /**
     * Case-insensitive substring match on each task's plain-text form, keeping input order and
     * returning a new list so myTasks is left as is. Example: query "Pump" matches a task whose
     * text contains "pump station"; an empty query keeps every task.
     */
    private static List<Task> filter(List<Task> tasks, String query) {
        String lowerCaseQuery = query.toLowerCase();
        final List<Task> filteredModelList = new ArrayList<>();
        for (Task task : tasks) {
            final String text = task.toStringPlainText().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(task);
            }
        }
        return filteredModelList;
    }

}
