package com.alteren.osmobile.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.List;

/**
 * Task lists of the main menu: the unfinished tasks, and the workflows with their tasks followed
 * by the navigation workflows. Both are read again by updateAll.
 */
public class TaskViewModel extends ViewModel {

    private final MutableLiveData<List<Task>> tasks = new MutableLiveData<>();
    private final MutableLiveData<List<Workflow>> workflowsWithTasks = new MutableLiveData<>();

    public LiveData<List<Task>> getTasks() {
        return tasks;
    }

    public LiveData<List<Workflow>> getWorkFlowWithTasksLiveData() {
        return workflowsWithTasks;
    }

    public void updateAll() {
        RepositoryFactory factory = RepositoryFactory.getInstance();
        tasks.setValue(factory.createTaskRepository().getAllTasksNotFinishedToFragment());
        workflowsWithTasks.setValue(factory.createWorkflowRepository().getAllWorkflowToExpandList());
    }
}
