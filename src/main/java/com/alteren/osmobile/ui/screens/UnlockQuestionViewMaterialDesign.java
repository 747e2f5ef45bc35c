/*
 * Asks the server to unlock the current task and applies the reply to local task state.
 * actionTaskProcess wraps the work in a PrimeSimpleTask. Its executeTask sends the unlock action
 * with the task number, maps the returned status to local effects, and throws
 * PrimeAndroidAppException with a message resource for every status other than OK. A normal return
 * leads processAfterTask to run the task; a thrown exception leads processAfterFailTask to show
 * its message.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.communication.vo.UnlockObject;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

import java.util.HashMap;

public class UnlockQuestionViewMaterialDesign extends QuestionViewMaterialDesign {

	/**
	 * Status codes compared with getUnlockStatus(); any value not listed falls to the default
	 * branch and its unexpected-failure message.
	 */
	private static final int UNLOCK_OK_CONSTANT = 0;
	private static final int UNLOCK_TASK_ABORTED_CONSTANT = 1;
	private static final int UNLOCK_TASK_FINISHED_CONSTANT = 2;
	private static final int UNLOCK_TASK_NOTFOUND_CONSTANT = 3;
	private static final int UNLOCK_TASK_UNEXPECTED_FAILURE = 4;
	private static final int UNLOCK_TASK_AUTHENTICATION_FAILURE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the superclass screen and only replaces its texts, icon and button image with the
		// unlock versions.
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.message_question_task)).setText(R.string.unlock_os_mensage);
		((TextView) findViewById(R.id.message_question_task_part2)).setText(R.string.for_unblock);
		((ImageView) findViewById(R.id.image_question_task)).setImageResource(R.drawable.ic_lock_open_black);
		fab.setImageResource(R.drawable.ic_lock_open_white);
	}

	@Override
	public void actionTaskProcess() {
		executeTask(new PrimeSimpleTask() {

			@Override
			public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
				int taskNumber = getTask().getTaskNumber();
				UnlockObject unlockObject = DataTransferManager.getInstance().unlockAction(taskNumber);

				switch (unlockObject.getUnlockStatus()) {
					case UNLOCK_OK_CONSTANT:
						HashMap<String, String> varsOutput = unlockObject.getVarMap();
						// Converts the remaining time in the received variable map before the map
						// is stored with the task's new activity id.
						varsOutput = calculateRemainingTime(unlockObject.getVarMap());
						int resultado = TaskManager.getInstance().unlockTask(taskNumber, unlockObject.getActualActivityId(), varsOutput);
						// A local failure after a server-side OK is still reported as an error;
						// any code other than -1 or -2 counts as success.
						treatInternalErrors(resultado);
						break;

					case UNLOCK_TASK_ABORTED_CONSTANT:
						// An aborted task is marked canceled here, and finished or missing tasks
						// are removed below. Authentication and unexpected failures leave local
						// state unchanged.
						TaskManager.getInstance().setTaskCanceled(taskNumber);
						throw new PrimeAndroidAppException(R.string.conn_aborted_message);

					case UNLOCK_TASK_AUTHENTICATION_FAILURE:
						throw new PrimeAndroidAppException(R.string.conn_authentication_failed);

					case UNLOCK_TASK_FINISHED_CONSTANT:
						TaskManager.getInstance().removeTask(taskNumber, true);
						throw new PrimeAndroidAppException(R.string.conn_finalized_message);

					case UNLOCK_TASK_NOTFOUND_CONSTANT:
						TaskManager.getInstance().removeTask(taskNumber, true);
						throw new PrimeAndroidAppException(R.string.conn_removed);

					case UNLOCK_TASK_UNEXPECTED_FAILURE:
					default:
						throw new PrimeAndroidAppException(R.string.conn_unexpected_failure);
				}

				// Reached only for the OK status, because every other branch throws.
				return new PrimeTaskResult();
			}

			@Override
			public void processAfterTask(PrimeTaskResult result) {
				runTask(UnlockQuestionViewMaterialDesign.this);
			}

			@Override
			public void processAfterFailTask(PrimeAndroidAppException exception) {
				showMessageError(exception.getMessageFromResource());
			}
		}, this);
	}

	private HashMap<String, String> calculateRemainingTime(HashMap<String, String> varMap) {
		// The value is treated as milliseconds added to the device clock. For example, "60000"
		// stores os_finish_local_time as the current time plus 60000. A non-numeric value removes
		// both keys instead.
		String finishDate = varMap.get("os_finish_date");
		if (finishDate != null) {
			try {
				varMap.put("os_finish_local_time", Long.toString((Long.parseLong(finishDate) + System.currentTimeMillis())));
			} catch (NumberFormatException e) {
				varMap.remove("os_finish_date");
				varMap.remove("os_finish_local_time");
			}
		}

		return varMap;
	}

	private void treatInternalErrors(int unlockResultCode) throws PrimeAndroidAppException {
		// Maps the result codes -1 and -2 from unlockTask to their message resources.
		if (unlockResultCode == -1) {
			throw new PrimeAndroidAppException(R.string.conn_unlock);
		}

		if (unlockResultCode == -2) {
			throw new PrimeAndroidAppException(R.string.conn_bd_fail);
		}
	}

}
