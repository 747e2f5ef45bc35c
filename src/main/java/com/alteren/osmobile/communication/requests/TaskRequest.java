/*
 * Downloads full task records by number and registers each one with TaskManager. serialize writes
 * the authentication block, the task-number array and a timestamp. deserialize reads a count and
 * then that many TaskAtributes records. afterDeserialize goes through them in order. For each task
 * it picks a status, resolves a new task to its workflow's start activity, converts the remote
 * deadline into a local one and adds the task. Failure codes -1 and -2 are raised as
 * ConnectionError.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.kernel.Constants;
import android.util.Log;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskRequest extends BaseHttpListener{
	private TaskManager taskManager;
	private int[] taskNumbers;
	private List<TaskAtributes> taskAtributes = null;
	private Authentication authenticationCredencials;
	/**
	 * When true, every received task is stored with status 2 instead of its own status.
	 */
	private boolean sharedTask = false;

	public TaskRequest(TaskManager taskManager, int[] taskNumbers, Authentication authenticationCredencials) {
		this.taskManager = taskManager;
		this.taskNumbers = taskNumbers;
		this.authenticationCredencials = authenticationCredencials;
	}

	public void setSharedTask(boolean sharedTask) {
		this.sharedTask = sharedTask;
	}

	public List<TaskAtributes> getTaskAtributes() {
		return taskAtributes;
	}

	@Override
	public void afterDeserialize() throws ConnectionError {
		treatNewTasks(getTaskAtributes());
	}

	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			DataOutputStream dos = new DataOutputStream( baos );
			
			try {
				// request header
				RequestAuthentication authentication = RequestAuthentication.createNewInstance(this.authenticationCredencials);
				dos.write(authentication.serialize());
				
				// task ids
				dos.write(SerializationUtil.serializeArray(taskNumbers));

				// Here the timestamp follows the task array, whereas SendEnvelopeRequest writes it
				// before its lists.
				dos.writeLong(System.currentTimeMillis());
				
				return baos.toByteArray();
			}
			finally {
				dos.close();
			}
		}
		finally {
			baos.close();
		}
	}

	@Override
	public void deserialize(DataInputStream dis) throws IOException {
			this.taskAtributes = deserializeTask(dis);
	}
	
	/**
	 * Reads an int count, then that many records. The stream is closed afterwards whether or not
	 * reading succeeded.
	 */
	private List<TaskAtributes> deserializeTask( DataInputStream dis) throws IOException {
		List<TaskAtributes> retorno = new ArrayList<TaskAtributes>();
			try {
				int size = dis.readInt();
				for(int i = 0; i < size; i++) {
					TaskAtributes returnRequest = null;
					// task header
						returnRequest = getTaskAtributes(dis);
					retorno.add(returnRequest);
				}
			} finally {
				dis.close();
			}
		return retorno;
	}
	
	private TaskAtributes getTaskAtributes(DataInputStream dis) throws IOException {
		return new TaskAtributes(dis);
	}

	/**
	 * Tasks are added one at a time. A ConnectionError for code -1 or -2 stops the loop, and tasks
	 * added before it stay registered.
	 */
	private void treatNewTasks(List<TaskAtributes> newTasks) throws ConnectionError {
		for (int i = 0; i < newTasks.size(); i++) {
			TaskAtributes taskAtributes = newTasks.get(i);
			int osNumber = taskAtributes.getOsNumber();
			int modelNumber = taskAtributes.getModelNumber();
			int actualActivityId = taskAtributes.getActualActivityId();
			int status = this.sharedTask ? 2 :
                    taskAtributes.getStatus();
			actualActivityId = verifyActivityActualId(modelNumber, actualActivityId);
			HashMap<String, String> varMap = taskAtributes.getVarMap();
			addInstanceLocalTimeVar(varMap);
			boolean locked = taskAtributes.isLocked();
			int ret = this.taskManager.addTask(osNumber, modelNumber, actualActivityId, varMap, locked, status);
			switch (ret) {
				case 0:
					// added successfully
					break;
				case -1:
					throw new ConnectionError(ConnectionError.REGISTERING_OS_ERROR);
				case -2:
					throw new ConnectionError(ConnectionError.REGISTERING_OS_DB_ERROR);
				case -3:
					// tentando add uma task de ID já existente
				default:
					// Reached for -3 and for any unlisted code; it only logs, so the loop moves on
					// to the next task.
					Log.e("OsMobile", "Tentando criar OS com ID j\ufffd\ufffd\ufffd existente");
					break;
			}
		}
	}

	private int verifyActivityActualId(int modelNumber, int actualActivityId) {
		Log.i("LOAD", "Treat new task!!");
		// A task at Constants.NEW_OS takes the start activity of its model's workflow.
		if (actualActivityId == Constants.NEW_OS) {
			actualActivityId = RepositoryFactory.getInstance().createWorkflowRepository().findWorkflowRuntimeByWorkflowNumber(modelNumber).getStart();
		}
		return actualActivityId;
	}

	/**
	 * Treats os_finish_date as a millisecond offset from now. Example: "3600000" stores now plus
	 * 3600000 as os_finish_local_time. A missing or non-numeric value makes parseLong throw, and
	 * then both keys are removed.
	 */
	private void addInstanceLocalTimeVar(HashMap<String, String> varMap) {
		try {
			String deadLineRemoteStr = varMap.get("os_finish_date");
			long deadLineLocal = System.currentTimeMillis() + Long.parseLong(deadLineRemoteStr);
			varMap.put("os_finish_local_time", Long.toString(deadLineLocal));
		} catch (Exception e) {
			varMap.remove("os_finish_date");
			varMap.remove("os_finish_local_time");
		}
	}

}
