/*
 * Keeps task records and their transition history in step with the workflow a task runs through,
 * using one task repository and one transition repository held by a lazily created singleton.
 * commitStep drives step changes. For a task that is not virtual and is locked, it first closes,
 * reopens or deletes the transition of the step being left. It then opens a transition for the
 * next step unless the next step is END_OF_INSTANCE, and only after that saves the new step
 * number. Every transition goes through one addTransition chain: configureVariableValue fills its
 * variables, and saveTransition attaches any byte data held by the application model's actual
 * step.
 */
package com.alteren.osmobile.kernel;

import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.persistence.TransitionRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TaskManager {

	/**
	 * Created on the first getInstance call; every later call returns the same object, so all
	 * callers share its two repositories.
	 */
	private static volatile TaskManager s_instance = null;
	private final TaskRepository taskRepository;
	private final TransitionRepository transitionRepository;
	
	private TaskManager() {
		
		// Both repositories are fetched once here, and every task and transition operation below
		// goes through them.
		taskRepository = RepositoryFactory.getInstance().createTaskRepository();
		transitionRepository = RepositoryFactory.getInstance().createTransitionRepository();
	}

	public static TaskManager getInstance() {
		
		if (s_instance == null) {
			
			s_instance = new TaskManager();
		}
		
		return s_instance;
	}
	
	/*
	 * Creates the task; returns 0 on success or -1 on failure
	 */
	public int addTask(int taskNumber
			, int workflowNumber
			, int actualStep
			, HashMap<String, String> varMap
			, boolean canRepass
			, int status) {
		
		// Passes isVirtual as false, so the given task number is kept as it is.
		return this.addTask(taskNumber
				, workflowNumber
				, actualStep
				, varMap
				, canRepass
				, false 
				, status);
	}
	
	public void addVirtualTask(int workflowNumber
			, int actualStep
			, HashMap<String, String> varMap
			, int status) {
				
		// A virtual task always gets task number 1 and canRepass false; the 0 or -1 result of the
		// private overload is not passed back to the caller.
		this.addTask(1
				, workflowNumber
				, actualStep
				, varMap
				, false
				, true 
				, status);
	}

	public void addMobileTask(MobileTask mobileTask) {
		
		// Saves only the mobile task, without creating a Task and without a transaction.
		RepositoryFactory.getInstance().createMobileInstanceRepository().save(mobileTask);
	}
	
	public Task addOfflineTask(MobileTask mobileTask) {

		int workflowNumber = mobileTask.getWorkflowNumber();
		
		Task task = Task.createOfflineTask(mobileTask);	
	
		// Passing NEW_OS makes verifyActualStepId resolve the step to the workflow runtime's start
		// step.
		task.setActualStepNumber(this.verifyActualStepId(workflowNumber, Constants.NEW_OS));

		// Both saves run in one transaction, and setTransactionSuccessful is reached only if both
		// succeed. If either throws, the finally block ends the transaction without marking it
		// successful.
		this.taskRepository.beginTransaction();
		try {
			this.taskRepository.save(task);
			// The number is read from the task after its save and copied onto the mobile task
			// before that one is saved.
			mobileTask.setTaskNumber(task.getTaskNumber());
			RepositoryFactory.getInstance().createMobileInstanceRepository().save(mobileTask);
			this.taskRepository.setTransactionSuccessful();
		} finally {
			this.taskRepository.endTransaction();
		}
		
        return task;
	}
	
	private int addTask(int taskNumber
			, int workflowNumber
			, int actualStep
			, HashMap<String, String> varMap
			, boolean canRepass
			, boolean isVirtual
			, int status) {
		
		// Stays 0 unless anything in the try block throws, including the workflow lookup; the
		// exception itself is dropped and only -1 is returned.
		int result = 0;
		
		try {

			int localTaskNumber = taskNumber;
			
			if(isVirtual){
				
				// For virtual tasks the number is forced to 1, whatever taskNumber was passed.
				localTaskNumber = 1;
			}
						
			Task task = new Task( localTaskNumber 
								, actualStep
								, canRepass 
								, false
								, isVirtual 				
								, -1L 
								, varMap 
								, workflowNumber
								, status
								);
			
			// If no workflow is found for the number, the call on the null result throws inside
			// the try block and the method returns -1.
			task.setWorkflowName(RepositoryFactory.getInstance().createWorkflowRepository()
					.findWorkflowByWorkflowNumber(workflowNumber).getName());
			
			// The shared flag is set only when status equals STATUS_SHARED; any other status
			// leaves it untouched.
			if(status == Task.STATUS_SHARED){
			
				task.setShared(true);
			}
			
			this.taskRepository.save(task);							
		}
		catch(Exception e){
			result = -1;
		}
		
		return result;
	}
	
	/*
	 * Removes the task
	 */
	public void removeTask(int taskNumber, boolean removeAssociatedTransitions) {

		// The repository deletes by array, so the single number is wrapped.
		int [] taskNumbers = new int[]{taskNumber};
		this.taskRepository.deleteTasks(taskNumbers);
		
		if(removeAssociatedTransitions){
	
			// Transitions go only when asked: clearTaskCompleted passes false and keeps them,
			// while setTaskCanceled passes true.
			this.transitionRepository.deleteByTask(taskNumber);
		}
	}

	/*
	 * Unlocks the task 
	 */
	public int unlockTask(int taskNumber, int actualNodeId, HashMap<String, String> variableMap) {

		// Becomes -1 if the task is not found, because setLocked then fails on null, or if any
		// later call throws.
		int result = 0;
		
		try {

			Task task = this.taskRepository.findTaskByTaskNumber(taskNumber);
			task.setLocked(false);
			// A read date of -1 counts as unread in markTaskReadDateAndGenerateTransitionRead, so
			// the next read stamps a new date and writes a new read transition.
			task.setReadDate(-1L);
			task.setEnabledDate(System.currentTimeMillis());
			task.setVariableMap(variableMap);
			// actualNodeId may be NEW_OS, in which case it is replaced by the workflow's start
			// step.
			task.setActualStepNumber(this.verifyActualStepId(task.getWorkflowNumber(), actualNodeId));
			this.taskRepository.save(task);								
		}
		catch(Exception e){
			
			result = -1;
		}
		
		return result;
	}
	
	public int pickTask(int id) {
		
		int result = 0;
		
		try {

			Task task = this.taskRepository.findTaskByTaskNumber(id);
			
			// An unknown id is not an error here: nothing changes and the method returns 0.
			if(task != null){
			
				task.setStatus(Task.STATUS_OK);
				this.taskRepository.save(task);
			}
		} catch(Exception e){			
			result = -1;
		}
		
		return result;
	}

	public void setTaskLocked(int taskNumber){

		int [] taskNumbers = new int[]{taskNumber};
		// Locking uses the repository's bulk update rather than loading and saving the Task.
		this.taskRepository.updateTasksToLock(taskNumbers);
	}
	
	/**
	 * Marks the task as canceled. A task that is not active is first removed together with its transitions.
	 * @param taskNumber
	 */
	public void setTaskCanceled(int taskNumber){

		// The task is loaded before any removal, so this object is still in hand after removeTask
		// runs.
		Task task = this.taskRepository.findTaskByTaskNumber(taskNumber);
		
		if(!task.isActive()){
		
			this.removeTask(taskNumber, true);
		}
		
		// In both branches the canceled flag is set and the task saved; in the inactive branch
		// that save comes after the deletion.
		task.setCanceled(true);
		this.taskRepository.save(task);
	}
	
	/**
	 * Creates a read transition, it don't save transition state in task an don't mark task read, is only for keep history. 
	 * @param task
	 * @param now
	 */
	private void createReadTransition(Task task, Date now) {
		// The enable and finish dates are the same instant, and the step recorded is the task's
		// current step.
		this.addTransition(task, now, now, Transition.INSTANCE_SEEN, Transition.INSTANCE_SEEN_TRANSITION, task.getActualStepNumber());
	}
	
	/**
	 * Creates the cancel-read transition for the task. 
	 * @param task
	 */
	public void setTaskCanceledSeen(Task task){
		
		// The same current time serves as both the enable and the finish date.
		this.createCanceledTransition(task, new Date(System.currentTimeMillis()));
	}		
	
	/**
	 * This is the Read transition mark when task is canceled. 
	 * @param task
	 * @param now
	 */
	private void createCanceledTransition(Task task, Date now) {
		// The three-argument addTransition fixes the description and type to the cancel-read
		// constants.
		this.addTransition(task, now, now);
	}
	
	/**
	 * Commit task using call method save in task repository.
	 * @param task
	 * @param nextStep
	 * @param varMap
	 * @param regenerate 
	 * @return task
	 */
	public Task commitStep(Task task, int nextStep, Map<String, String> varMap, boolean regenerate) {
		
		// Transitions are recorded only when isNotVirtualAndLocked holds; otherwise only the step
		// number changes and the task is saved.
		if(task.isNotVirtualAndLocked()){
			
			this.updateActualTransition(task, nextStep, varMap, regenerate);
			
			// No transition is opened once the next step is END_OF_INSTANCE.
			if(!this.isLastStep(nextStep)){

				this.createNextTransition(task, nextStep);
			}
		}
		// The step is set only after the transition work, because the transition lookup and any
		// newly created closed transition must still see the step being left.
		task.setActualStepNumber(nextStep);
		this.taskRepository.save(task);
		return task;
	}
	
	public void clearTaskCompleted() {
		
		// Each completed task is deleted one by one, and its transitions are kept.
		List<Task>taskList =  this.taskRepository.retrieveAllTaskCompleted();
		
		for (Task task : taskList) {

			removeTask(task.getTaskNumber(), false);
		}
	}
	
	/**
	 * Replaces the step number -20 with the start step of the workflow.
	 */
	public int verifyActualStepId(int workflowNumber, int actualStepNumber) {
		
		// Any value other than NEW_OS comes back unchanged. For example, NEW_OS for a workflow
		// whose runtime start is 5 yields 5.
		return actualStepNumber == Constants.NEW_OS
				? RepositoryFactory.getInstance().createWorkflowRepository()
						.findWorkflowRuntimeByWorkflowNumber(workflowNumber).getStart()
				: actualStepNumber;
	}
	
	/**
	 * Set read date if the task have no read date. 
	 * @param task
	 */
	public void markTaskReadDateAndGenerateTransitionRead(Task task) {
	
		// A negative read date means unread. Once a date is set, repeat calls do nothing, so each
		// read writes a single read transition.
		if(task.getReadDate() < 0){
			
			setTaskReadDate(task);
		}
	}
	
	/**
	 * Sets a variable on the transition's task, and on the current task when it is the same one.
	 * @param transition
	 * @param variableName
	 * @param variableValue
	 */
	public void putVariableValueOnTask(Transition transition, String variableName, String variableValue) {
		
		// The task is reloaded by the transition's task number rather than taken from the caller.
		Task task = this.taskRepository.findTaskByTaskNumber(transition.getTaskNumber());
		
		if (task != null) {

			task.setVariable(variableName, variableValue);
			this.taskRepository.save(task);
			
			// The application model's current task is a separate object, so it gets the same value
			// to match the saved copy without a reload.
			Task currentTask = ApplicationModel.getOsApplicationInstance().getTask();
			
			if (currentTask != null && task.getTaskNumber() == currentTask.getTaskNumber()) {
				currentTask.setVariable(variableName, variableValue);
			}
		}
	}
	
	/**
	 * Creates a transition of type transition value and puts the values on the task.
	 * @param task
	 * @param varMap
	 */
	public void createTransitionValue(Task task, Map<String, String> varMap){
		
		// The value transition is saved before the values are merged into the task.
		this.saveTransitionValue(task, varMap);
		this.updateTask(task, varMap);
	}
	
	/**
	 * Saves a transition of type transition value holding the values. 
	 * @param wTask
	 * @param values
	 */
	private void saveTransitionValue(Task wTask, Map<String, String> values) {
		
		long startDate = Calendar.getInstance().getTimeInMillis();
		// A value transition uses next step 0 and the same timestamp for its start and finish.
		int nextStepId = 0;
		Transition transition = new Transition(wTask.getTaskNumber(), wTask.getActualStepNumber(), nextStepId, "TransitionValue", startDate, startDate, Transition.TRANSITION_VALUE);
		transition.setVariables(values);
		this.transitionRepository.save(transition);
	}
	
	/**
	 * Set values on the task. 
	 * @param wTask
	 * @param values
	 */
	private void updateTask(Task wTask, Map<String, String> values) {
	
		// putAll overwrites keys that already exist and keeps the other variables.
		wTask.getVariableMap().putAll(values);
		this.taskRepository.save(wTask);
	}

	private void setTaskReadDate(Task task){

		// One Date feeds both the read date and the read transition, so both carry the same
		// timestamp.
		Date now = new Date(System.currentTimeMillis());
		task.setReadDate(now.getTime());
		this.taskRepository.save(task);
		this.createReadTransition(task, now);
	}
	
	/**
	 * Deletes the transition of the actual step unless regenerating is allowed or this is the last step;
	 * in those cases the transition is updated or created.
	 * @param task
	 * @param nextStepNumber
	 * @param values
	 * @param regenerate
	 */
	private void updateActualTransition(Task task, int nextStepNumber, Map<String, String> values, boolean regenerate){
		
		// The task's step has not changed yet, so this finds the transitions of the step being
		// left.
		List<Transition> transitions = this.transitionRepository.findTransitionsByStepAndTaskNumber(task);
		
		// Deletion happens only when regenerate is false and the next step is not the end. For
		// example, regenerate false with nextStepNumber equal to END_OF_INSTANCE goes to
		// processTransition instead.
		if(!regenerate && !this.isLastStep(nextStepNumber)){
			
			this.deleteTransition(transitions);
		}
		else{
			this.processTransition(task, nextStepNumber, values, transitions);
		}
	}
	
	private void processTransition(Task task, int nextStepNumber, Map<String, String> values, List<Transition> transitions){
		
		if(this.existTransitionsForActualStepNumber(transitions)){
			
			this.updateTransition(task, nextStepNumber, values, transitions);				
		}
		else{
			// With no transition found, one is created already finished: enable and finish are
			// both now, running from the current step to nextStepNumber.
			Date now = new Date();
			this.createTransition(task, nextStepNumber, now, now, task.getActualStepNumber(), values);
		}
	}
	
	private void deleteTransition(List<Transition> transitions){
	
		if(this.existTransitionsForActualStepNumber(transitions)){
		
			// Only the first transition in the list is deleted; any others stay.
			Transition t = transitions.get(0);
			this.transitionRepository.delete(t);
		}
	}
	
	private void createNextTransition(Task task, int nextStepNumber){

		this.createTransition(task, nextStepNumber, new Date());
	}
	
	private void createTransition(Task task, int nextStepNumber, Date enabledDate) {
		
		// The arguments are reordered on purpose: -1 becomes the next step and nextStepNumber
		// becomes the step the transition is for, with no finish date and no values. This leaves
		// an open transition that updateTransition later closes.
		this.createTransition(task, -1, enabledDate, null, nextStepNumber, null);
	}
	
	private void createTransition(Task task, int nextStepNumber, Date enableDate, Date finishDate, int loadStepNumber, Map<String, String> values){
		
		// Ensures the task's runtime is present before its step description is read; the
		// description is empty when the step is unknown or has no title.
		this.taskRepository.putWorkflowRuntimeAtTaskIfNecessary(task);
		
		this.addTransition(task, enableDate, finishDate, nextStepNumber, task.getWorkflowRuntime().retrieveTaskDescription(loadStepNumber), Transition.EXECUTED_TRANSITION, loadStepNumber, values);
	}	
	
	private boolean existTransitionsForActualStepNumber(List<Transition> transitions) {
		
		return transitions.size() > 0;
	}
	
	/**
	 * Adds a cancel-read transition.
	 * @param task
	 * @param enableDate
	 * @param finishDate
	 */
	private void addTransition(Task task, Date enableDate, Date finishDate){
		
		this.addTransition(task, enableDate, finishDate, Transition.CANCEL_READ, Transition.CANCELED_READ_TRANSITION, task.getActualStepNumber());
	}
	
	private void addTransition(Task task, Date enableDate, Date finishDate, String taskDescription, int typeTransition, int actualStepId){
		
		// History transitions get next step -1 and null values, so configureVariableValue takes
		// one of its branches that do not use the values map.
		this.addTransition(task, enableDate, finishDate, -1, taskDescription, typeTransition, actualStepId, null);
	}
	
	private void addTransition(Task wTask
			, Date enableDate
			, Date finishDate
			, int nextStepNumber
			, String taskDescription
			, int typeTransition
			, int actualStepNumber
			, Map<String, String> values){
		
		Transition transition;
		 
		// A null date is stored as -1L.
		transition = new Transition(wTask.getTaskNumber()
				, actualStepNumber
				, nextStepNumber
				, taskDescription
				, (enableDate == null) ? -1L : enableDate.getTime()
				, (finishDate != null)? finishDate.getTime() : -1L
				, typeTransition);			
	
		this.configureVariableValue(transition, wTask, values);		
		this.saveTransition(transition, wTask);
	}
	
	private void updateTransition(Task task, int nextStepNumber, Map<String, String> values, List<Transition> transitions) {
		
		Transition t = transitions.get(0);
		// Only the finish date and the next step change; the enable date from when the transition
		// was opened is kept.
		t.setFinishDate(Calendar.getInstance().getTime().getTime());
		t.setNextStepNumber(nextStepNumber);
		this.configureVariableValue(t, task, values);
		this.saveTransition(t, task);
	}
	
	private void configureVariableValue(Transition transition, Task task, Map<String, String> values){
		
		this.taskRepository.putWorkflowRuntimeAtTaskIfNecessary(task);
		
		// Explicit values win. Otherwise an executed transition copies its step's single variable
		// from the task, and any other transition gets a null variable.
		if (values != null) {

			transition.setVariables(values);
		}		 
		else if(transition.isExecutedTransition()){
			
			BasicStep step = task.getWorkflowRuntime().getStepByNumber(transition.getStepNumber());
			
			// A step number missing from the runtime aborts the save with a RuntimeException.
			if(step == null)
				throw new RuntimeException("Step: null for " + transition.getStepNumber());
			
			String variable = step.getVariable();
		
			transition.setVariable(variable, task.getVariableValue(variable));
		}
		else{

			transition.setVariable(null, null);
		}
	}	
	
	private void saveTransition(Transition transition, Task task){
		
		// Seen transitions are stored directly and never pick up step byte data.
		if(transition.isSeenTransition()){

			transitionRepository.save(transition);
		}
		else{

			this.saveStepExecutionTransition(transition, task);
		}
	}
	
	private void saveStepExecutionTransition(Transition transition, Task task) {
		
		// The step comes from the application model, not the task, so its byte data goes onto
		// whichever non-seen transition is saved next.
		BasicStep actualStep = ApplicationModel.getOsApplicationInstance().getActualStep();

		if(actualStep != null && actualStep.haveByteData()){
		
			transition.setPhoto(true);
			transition.setPhotoData(actualStep.getByteData());
			// The step's byte data is released before the save, so from here on it lives only on
			// the transition.
			actualStep.releaseByteData();
			transition.addInformations(task);
			try{
				transitionRepository.save(transition);
			}
			catch (Exception e) {

				// A failed save deletes the transition and rethrows. commitStep then stops before
				// saving the task, so the step number is not saved.
				transitionRepository.delete(transition);
				throw new RuntimeException(e);
			}
		}
		else{
			
			transitionRepository.save(transition);
		}
	}

	private boolean isLastStep(int nextNodeId){

		return nextNodeId == Task.END_OF_INSTANCE ? true : false;
	}
}
