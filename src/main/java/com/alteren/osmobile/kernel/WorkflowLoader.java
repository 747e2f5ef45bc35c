/*
 * Turns a workflow's serialized definition string into a WorkflowRuntime. DataSerializer fills a
 * DeviceModel, StepFactory builds a step for each FlowStep, and the steps are keyed by their id as
 * text. The global script is copied onto the given workflow.
 */
package com.alteren.osmobile.kernel;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.steps.StepFactory;
import com.alteren.osmobile.model.Workflow;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkflowLoader {

	public WorkflowLoader() {
		
	}

	public WorkflowRuntime loadWorkflow(Workflow workflow) {

		String workflowString = workflow.getWorkflowString();
				
		// DeviceModel and FlowStep have no setters or constructors; their fields are filled by the
		// serializer.
		DeviceModel deviceModel = DataSerializer.getInstance().toObject(workflowString, DeviceModel.class);
		
		HashMap<String, BasicStep> mapSteps = new HashMap<String, BasicStep>();
				
		for (FlowStep step : deviceModel.getFlowSteps()) {

			BasicStep basicStep = StepFactory.createStep(step);
			
			// The text key matches WorkflowRuntime.getStepByNumber. If two steps share an id, the
			// later one replaces the earlier.
			mapSteps.put(String.valueOf(basicStep.getId()), basicStep);
		}
		
		//add the global script to the workflow
		workflow.setGlobalScript(deviceModel.getGlobalScript());
		
		// The steps do not yet point back to this runtime; fixSteps on the result does that.
		return new WorkflowRuntime(workflow, mapSteps, deviceModel.getStart());
	}
	
	private static class DeviceModel {		
	
		private GlobalScript globalScript;		
		private int start;
		private ArrayList<FlowStep> flowSteps;
		
		public GlobalScript getGlobalScript() {
			return globalScript;
		}
		    
		public int getStart() {
		        return start;
		}

		public ArrayList<FlowStep> getFlowSteps() {
		        return flowSteps;
		}
	}

	public static class GlobalScript {
		
		private String script;
		private String[] variables;
		
		public String getScript() {
			return script;
		}
		public String[] getVariables() {
			return variables;
		}
	}
	
	public static class FlowStep {
		
		private int id;
		private int type;
		private String settings;
		private HashMap<String, Integer> routes;
		
		public int getId(){
			return id;
		}
		
		public int getType(){
			return this.type;
		}
		
		public HashMap<String, Integer> getRoutes() {
			return this.routes;
		}
		
		public String getSettings() {
			return this.settings;
		}
	}	
}
