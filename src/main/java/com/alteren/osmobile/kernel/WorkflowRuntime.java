/*
 * Holds a loaded workflow's steps keyed by step id text, its start step and the Workflow. Integer
 * ids are turned into text keys for lookup, and fixSteps gives each step a reference back to this
 * runtime.
 */
package com.alteren.osmobile.kernel;

import com.alteren.osmobile.model.Workflow;

import java.util.Collection;
import java.util.HashMap;

public final class WorkflowRuntime {

	private HashMap<String, BasicStep> steps;
	private int start;
	private Workflow workflow;
	
	public WorkflowRuntime(Workflow workflow, HashMap<String, BasicStep> steps, int start) {
		
		this.workflow = workflow;
		this.steps = steps;
		this.start = start;
	}

	public int getWorkflowNumber(){
		
		return this.workflow.getNumber();
	}

	public HashMap<String, BasicStep> getSteps() {
		return this.steps;
	}

	public BasicStep getStepByNumber(int id) {
		// For example, id 7 is looked up as key "7"; an unknown id returns null.
		return this.steps.get(String.valueOf(id));
	}

	public int getStart() {
		return this.start;
	}
	
	public String getWorkflowName() {
		return this.workflow.getName();
	}
	
	public Workflow getWorkflow() {
		return this.workflow;
	}
	
	public String retrieveTaskDescription(int stepId) {
		return this.getStepDescription(stepId);
	}
	
	private String getStepDescription(int stepId){
		
		BasicStep basicStep = this.getStepByNumber(stepId);
		// Returns an empty string, never null, when the step or its title is missing.
		return basicStep == null || basicStep.getTitle() == null ? "" : basicStep.getTitle();
	}
	
    public void fixSteps() {
    	
    	Collection<BasicStep> stepValues = this.steps.values();
        
        for (BasicStep step : stepValues) {

            // The steps only know their runtime after this call; it works on the same map that was
            // passed to the constructor.
            step.setWorkflowRuntime(this);
        }    	
    }	
    
    @Override
    public String toString() {    	  
    	return new StringBuilder("WorkflowRuntime{")
    			.append("start=").append(this.start)
    			.append(", steps=").append(this.steps)
    			.append(", workflow=").append(this.workflow)
    			.append("}").toString();
    }
}
