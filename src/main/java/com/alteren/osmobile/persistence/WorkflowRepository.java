/*
 * Declares storage and lookup for Workflow records: saving, deleting and listing them, finding one
 * by workflow number as a stored record or as a WorkflowRuntime, finding a navigation workflow by
 * name, and separate lists for navigation and offline workflows.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.model.Workflow;

import java.util.HashMap;
import java.util.List;

public interface WorkflowRepository {

    public long save(Workflow workflow);

    public void delete(Workflow workflow);

    public List<Workflow> retrieveAll();

    public List<Workflow> getAllWorkflowToExpandList();

    public Workflow findWorkflowByWorkflowNumber(int workflowNumber);

    public WorkflowRuntime findWorkflowRuntimeByWorkflowNumber(int workflowNumber);

    public WorkflowRuntime findNavigationWorkflowByName(String name);

    public HashMap<Integer, Integer> retrieveWorkflowVersions();

    public List<Workflow> retrieveNavigationWorkflows();

    public List<Workflow> retrieveOfflineWorkflows();
}
