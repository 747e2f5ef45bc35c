/*
 * Asks the user to confirm picking a shared task, then asks the server to assign it and maps the
 * returned status to a local pick or an error. The confirmation dialog from actionTaskProcess
 * starts executePrimeSimpleTask. Its executeTask makes the server call and updates TaskManager. On
 * success processAfterTask opens the task through runTask, and any PrimeAndroidAppException shows
 * its message and returns to the main menu.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceTask;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.util.ParameterNameFacade;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

public class PickTaskQuestionViewMaterialDesign extends QuestionViewMaterialDesign {
	/**
	 * Status values from the pick request; the switch sends any status it does not list to its
	 * default branch.
	 */
	private static final int PICK_TASK_SUCCESS = 0;
	private static final int PICK_TASK_OTHER_USER = 1;
	private static final int PICK_TASK_INACTIVE = 2;
	private static final int PICK_TASK_LOCKED = 3;
	private static final int PICK_TASK_EXCLUDED = 4;
	private static final int PICK_TASK_UNEXPECTED_FAILURE = 5;
	private static final int PICK_TASK_AUTHENTICATION_FAILURE = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView messageQuestionTask = (TextView) findViewById(R.id.message_question_task);
		messageQuestionTask.setText(R.string.shared_task_message);

		TextView messageQuestionTaskPart2 = (TextView) findViewById(R.id.message_question_task_part2);
		messageQuestionTaskPart2.setText(R.string.for_pick_task);

		ImageView imageQuestionTask = (ImageView) findViewById(R.id.image_question_task);
		imageQuestionTask.setImageResource(R.drawable.ic_action_refresh);

		// The base onCreate assigns fab, so its icon can only be changed after super.onCreate.
		fab.setImageResource(R.drawable.ic_action_refresh);
	}

	@Override
	public void actionTaskProcess() {
		String message = retrieveMessage();
		showAlertWithConfirmation(getString(R.string.confirmation), message, new MessageClickListener() {

			@Override
			public void onClick() {
				executePrimeSimpleTask();
			}
		});
	}

	private String retrieveMessage() {
		String entityName = ParameterNameFacade.getParameterName(ApplicationContext.getAppContext());

		// The format placeholders are filled in order: the configured entity name first, then the
		// task title.
		return String.format(getResources().getString(R.string.message_confirmation_pick_task), entityName,
				getTask().getTitle());
	}

	private void executePrimeSimpleTask() {
		PrimeSimpleTask simpleTask = new PrimeSimpleTask() {

			@Override
			public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
				int taskNumber = getTask().getTaskNumber();

				RestWebServiceTask task = new RestWebServiceTask();

				// Statuses 1, 2 and 4 remove the local task before failing; 3 (locked) and 6
				// (authentication) keep it.
				switch (task.pickTaskAction(taskNumber).getStatus()) {
					case PICK_TASK_SUCCESS:
						int exitCode = TaskManager.getInstance().pickTask(taskNumber);
						// The server pick succeeded, but a local failure code still aborts with an
						// error instead of opening the task.
						treatInternalErrors(exitCode);
						break;
					case PICK_TASK_OTHER_USER:
						TaskManager.getInstance().removeTask(taskNumber, true);
						throw new PrimeAndroidAppException(R.string.conn_other_user_message);
					case PICK_TASK_INACTIVE:
						TaskManager.getInstance().removeTask(taskNumber, true);
						throw new PrimeAndroidAppException(R.string.conn_finalized_message);
					case PICK_TASK_LOCKED:
						throw new PrimeAndroidAppException(R.string.conn_pick_and_locked_message);
					case PICK_TASK_EXCLUDED:
						TaskManager.getInstance().removeTask(taskNumber, true);
						throw new PrimeAndroidAppException(R.string.conn_removed);
					case PICK_TASK_AUTHENTICATION_FAILURE:
						throw new PrimeAndroidAppException(R.string.conn_authentication_failed);
					default:
						throw new PrimeAndroidAppException(R.string.conn_unexpected_failure);
				}

				return new PrimeTaskResult();
			}

			@Override
			public void processAfterTask(PrimeTaskResult parameter) {
				// Reached only when executeTask returned without throwing, so the task is opened
				// only after a full pick.
				runTask(PickTaskQuestionViewMaterialDesign.this);
			}

			@Override
			public void processAfterFailTask(PrimeAndroidAppException cause) {
				showMessageError(cause.getMessageFromResource());
				showMainMenu();
			}
		};

		executeTask(simpleTask, this);
	}

	private void treatInternalErrors(int exitCode) throws PrimeAndroidAppException {
		// -1 and -2 each get their own message, and any other exit code counts as success.
		if (exitCode == -1) {
			throw new PrimeAndroidAppException(R.string.conn_pick_task);
		}

		if (exitCode == -2) {
			throw new PrimeAndroidAppException(R.string.conn_bd_fail_pick_task);
		}
	}
}
