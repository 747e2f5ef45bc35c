/*
 * Abstract task-question screen that loads the question layout, shows the task title and wires the
 * floating button to actionTask. actionTask runs the subclass's actionTaskProcess only when the
 * device is connected. Subclasses call runTask to load the task from the repository by number and
 * start it through execOs, and executeTask to hand a PrimeSimpleTask to PrimeTaskManager.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.ConnectionUtil;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskManager;

public abstract class QuestionViewMaterialDesign extends BaseStepActivity {
	/**
	 * Package-visible so subclasses can change it after this onCreate has assigned it.
	 */
	FloatingActionButton fab;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_task_complet);
        
        fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	actionTask();
		    }
		});
		
		TextView viewTaskNumber = (TextView) findViewById(R.id.view_task_number);
		viewTaskNumber.setText(getTask().getTitle());
	}

	private void actionTask() {
		if (ConnectionUtil.isDeviceConnected(this)) {
			actionTaskProcess();
		} else {
			// When offline a tap only shows an error, and actionTaskProcess is not called.
			showMessageError(R.string.error_conn_server);
		}
	}
	
	@Override
	protected boolean isFlowBox() {
		return false;
	}
	
	@Override
	protected void putStepTitle() {
	}
	
	public abstract void actionTaskProcess();
	
	public void runTask(Context context){
		int selectedTaskId = getTask().getTaskNumber();
		
		RepositoryFactory factory = RepositoryFactory.getInstance();
		
		execOs(context, factory.createTaskRepository().findTaskByTaskNumber(selectedTaskId));
	}

	public void executeTask(PrimeSimpleTask task, Context context) {
		PrimeTaskManager taskManager = new PrimeTaskManager(context, task);
		taskManager.execute();
	}
}
