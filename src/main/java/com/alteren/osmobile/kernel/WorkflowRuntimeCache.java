/*
 * Process-wide singleton map from a workflow's cache key to its WorkflowRuntime; an entry stays
 * until it is replaced or clear is called.
 */
package com.alteren.osmobile.kernel;

import com.alteren.osmobile.model.Workflow;

import java.util.HashMap;

public class WorkflowRuntimeCache {

	private static WorkflowRuntimeCache instance;
	
	private HashMap<String, WorkflowRuntime> cache;
	
	private WorkflowRuntimeCache() {
		
		cache = new HashMap<String, WorkflowRuntime>();
	}
	
	public static WorkflowRuntimeCache getInstance() {
		
		if (instance == null) {
			instance = new WorkflowRuntimeCache();
		}
		
		return instance;
	}
	
	public void put(Workflow workflow, WorkflowRuntime workflowRuntime) {
		
		// Putting a runtime under a key that is already present replaces the old runtime; get
		// returns null for an unknown key.
		cache.put(workflow.getKeyForCache(), workflowRuntime);
	}
	
	public WorkflowRuntime get(Workflow workflow) {
	
		String workflowKey = workflow.getKeyForCache();
		
		return cache.get(workflowKey);
	}
	
	public void clear() {
		
		this.cache.clear();
	}
}
