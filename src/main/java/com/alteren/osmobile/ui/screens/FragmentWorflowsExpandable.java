/*
 * Lists workflows as expandable groups whose children are tasks, kept in step with the
 * activity-scoped TaskViewModel. The workflows list is shared with the adapter and refilled in
 * place on each emission. Clicking a navigation workflow runs its virtual task at once; clicking
 * any other group toggles it and collapses the group clicked before, so these clicks keep at most
 * one group open. Clicking a task opens it or explains why it cannot run, and a long click on a
 * task toggles its mark and saves it through the task repository.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.alteren.osmobile.BaseTaskFragment;
import com.alteren.osmobile.MainMenuMaterialDesignAdapter;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.util.TaskExecuterUtil;
import com.alteren.osmobile.viewModel.TaskViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentWorflowsExpandable extends BaseTaskFragment {

    /**
     * Task group last clicked; a navigation group opens its screen and is not kept. Long clicks use
     * it to turn a flat list position into a child index.
     */
    private int groupPosition;

    public static FragmentWorflowsExpandable newInstance() {
        return new FragmentWorflowsExpandable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.workflow_expandable_layout, container, false);
        // Same list instance the adapter reads; the observer refills it rather than replacing it,
        // then notifies the adapter.
        final List<Workflow> workflows = new ArrayList<>();
        final ExpandableListView expandableListView = view.findViewById(android.R.id.list);
        final MainMenuMaterialDesignAdapter modelListAdapter = new MainMenuMaterialDesignAdapter(getContext(), workflows);
        expandableListView.setAdapter(modelListAdapter);

        TaskViewModel viewModel = new ViewModelProvider(getActivity())
                .get(TaskViewModel.class);
        viewModel.getWorkFlowWithTasksLiveData().observe(this, new Observer<List<Workflow>>() {
            @Override
            public void onChanged(List<Workflow> workflowsFromDB) {
                workflows.clear();
                workflows.addAll(workflowsFromDB);
                modelListAdapter.notifyDataSetChanged();
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Last group opened by a click; -1 until the first one.
            int previousGroup = -1;

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Workflow model = (Workflow) modelListAdapter.getGroup(groupPosition);
                if (model.isNavigation()) {
                    executeMenuModel(model.getName());
                } else {
                    FragmentWorflowsExpandable.this.groupPosition = groupPosition;
                    expandModel(groupPosition, expandableListView);
                    onGroupExpand(groupPosition);
                    expandableListView.smoothScrollToPosition(groupPosition + 1);
                }
                // Returning true consumes the click, so the list does not toggle the group itself
                // on top of expandModel.
                return true;
            }

            // Not a listener callback; called directly after expandModel to collapse the
            // previously clicked group when a different one is clicked. Clicking the same group
            // twice only toggles it.
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup){
                    expandableListView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Canceled tasks and tasks in waiting status only get a message; just the
                // remaining tasks are passed to execOs.
                Task task = (Task) modelListAdapter.getChild(groupPosition, childPosition);
                if (task.isCanceled()) {
                    showTaskCanceled(task);
                } else if (task.isAtWaitingStatus()) {
                    showDialogInformingWaitingStatus();

                } else {
                    execOs(task, true);
                }
                return false;
            }
        });
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are LinearLayout instances are treated as task rows; long clicks on
                // any other row are consumed without action.
                if (isChildView(view)) {
                    markAction(getChildPosition(position), view.findViewById(R.id.mark_image));
                }
                return true;
            }

            private void markAction(int position, ImageView imageView) {
                // Resolves the child within the last clicked group.
                Task task = (Task) modelListAdapter.getChild(groupPosition, position);
                // The mark image's visibility is the toggle state: visible means marked, and the
                // new flag is saved at once.
                if (imageView.getVisibility() == View.VISIBLE) {
                    imageView.setVisibility(View.INVISIBLE);
                    task.setMarked(false);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    task.setMarked(true);
                }
                TaskRepository taskRepository = RepositoryFactory.getInstance().createTaskRepository();
                taskRepository.save(task);

            }

            private int getChildPosition(int position) {
                // Converts a flat list position to a child index. Example: with groups 0 and 1
                // collapsed and group 2 expanded, group 2 sits at flat position 2 and its children
                // start at 3, so a long click at position 5 gives child 5 - 2 - 1 = 2.
                return position - FragmentWorflowsExpandable.this.groupPosition - 1;
            }

            private boolean isChildView(View view) {
                return view instanceof LinearLayout;
            }
        });
        expandableListView.setEmptyView(view.findViewById(android.R.id.empty));
        putMessageNoData(view);
        return view;
    }

    private void expandModel(int groupPosition, ExpandableListView expandableListView) {
        if (expandableListView.isGroupExpanded(groupPosition)) {
            expandableListView.collapseGroup(groupPosition);
        } else {
            expandableListView.expandGroup(groupPosition);
        }
    }

    /**
     * Runs a navigation workflow through its virtual task, creating that task from the workflow's
     * start when the repository has none, then reading it back so the stored instance is the one
     * executed.
     */
    private void executeMenuModel(String modelName) {
        TaskRepository taskRepository = RepositoryFactory.getInstance()
                .createTaskRepository();
        WorkflowRuntime model = RepositoryFactory.getInstance()
                .createWorkflowRepository().findNavigationWorkflowByName(modelName);
        Task task = taskRepository.retrieveTaskVirtual(model.getWorkflowNumber());
        if (task == null) {
            TaskManager.getInstance().addVirtualTask(model.getWorkflowNumber(),
                    model.getStart(), new HashMap<>(), 0);
            task = taskRepository.retrieveTaskVirtual(model.getWorkflowNumber());
        }
        TaskExecuterUtil.execOs(getActivity(), task, false);
    }

}
