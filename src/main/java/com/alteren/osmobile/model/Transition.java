/*
 * Holds one recorded step of a task instance: task and step numbers, the next step, timestamps,
 * variable and information maps, an authentication code and an optional photo. It is persisted as
 * a row through the EntitiePersistable layer, with both maps stored as bytes, and it is turned
 * into a binary message by serialize. Only the seven-argument constructor draws an authentication
 * code, so an instance built with the no-arg constructor keeps 0 until setAuthenticateCode is
 * called. serialize writes the fields in a fixed order that a receiver must read back in the same
 * order, and it drops the photo bytes after writing them.
 */
package com.alteren.osmobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.alteren.osmobile.communication.OSSerializable;
import com.alteren.osmobile.util.PersistenceUtil;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Transition implements EntitiePersistable, Comparable<Transition>, OSSerializable {

	private static final long serialVersionUID = -5876511227562947119L;
	public static final int MOBILE_SCRIPT_ID_BYTECODE_DECLARATION = 10000 + 1;
	public static final int MOBILE_SCRIPT_ID_EXECUTION_POINT = 10000 + 2;
	/**
	 * isSeenTransition compares this against taskDescription, not against typeTransition.
	 */
	public static final String INSTANCE_SEEN = "InstanceSeen";
	public static final int INSTANCE_SEEN_TRANSITION = 2;
	public static final String CANCEL_READ = "CancelRead";
	public static final int CANCELED_READ_TRANSITION = 6;
	/**
	 * isExecutedTransition tests typeTransition against this value; it is the only type value the
	 * class itself checks.
	 */
	public static final int EXECUTED_TRANSITION = 1;
	public static final int TRANSITION_VALUE = 7;
	private static final String EMPTY_STRING = "";

	@PrimaryKey(autoIncrement = true)
	private Long id = 0L;
	private int taskNumber = 0;
	private int stepNumber = 0;
	private int nextStepNumber = 0;
	private String taskDescription = EMPTY_STRING;
	private long enableDate = 0L;
	private long finishDate = 0L;
	@SaveAsBytes
	private Map<String, String> variables = new HashMap<String, String>();
	@SaveAsBytes
	private Map<String, String> informations = new HashMap<String, String>();
	private int typeTransition = 0;
	private long authenticateCode = 0L;
	/**
	 * The flag is not written by serialize, which looks only at whether photoData is null.
	 */
	private boolean photo;
	private byte[] photoData;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Transition() {
	}

	/**
	 * Sets every column except id, the two maps and the photo fields, and draws a fresh
	 * authentication code from PersistenceUtil.
	 */
	public Transition(int taskNumber, int stepNumber, int nextStepNumber, String taskDescription, long enableDate,
			long finishDate, int typeTransition) {
		this.setTaskNumber(taskNumber);
		this.stepNumber = stepNumber;
		this.nextStepNumber = nextStepNumber;
		this.taskDescription = taskDescription;
		this.enableDate = enableDate;
		this.finishDate = finishDate;
		this.typeTransition = typeTransition;
		authenticateCode = PersistenceUtil.createAuthenticationCode();
	}

	public int getTaskNumber() {
		return taskNumber;
	}

	public final void setTaskNumber(int taskNumber) {
		this.taskNumber = taskNumber;
	}

	public int getStepNumber() {
		return stepNumber;
	}

	public void setStepNumber(int stepNumber) {
		this.stepNumber = stepNumber;
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	public void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public int getNextStepNumber() {
		return nextStepNumber;
	}

	public void setNextStepNumber(int nextStepNumber) {
		this.nextStepNumber = nextStepNumber;
	}

	public long getEnableDate() {
		return enableDate;
	}

	public void setEnableDate(long enableDate) {
		this.enableDate = enableDate;
	}

	public long getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(long finishDate) {
		this.finishDate = finishDate;
	}

	/**
	 * Recreates an empty map when the field is null, so serialize and other callers always get a
	 * map back.
	 */
	public Map<String, String> getVariables() {
		if (variables == null) {
			this.variables = new HashMap<String, String>();
		}
		return variables;
	}

	/**
	 * A null argument is replaced by a new empty map, which keeps the non-null rule that
	 * getVariables relies on.
	 */
	public void setVariables(Map<String, String> variables) {
		if (variables != null) {
			this.variables = variables;
		} else {
			this.variables = new HashMap<String, String>();
		}
	}

	/**
	 * A null name or value is stored as an empty string, so this path adds no null keys or values.
	 * An existing entry with the same name is overwritten.
	 */
	public void setVariable(String name, String value) {
		name = verifyNullString(name);
		value = verifyNullString(value);
		variables.put(name, value);
	}

	public Map<String, String> getInformations() {
		return informations;
	}

	public void setInformations(Map<String, String> informations) {
		this.informations = informations;
	}

	public void putInformation(String key, String value) {
		informations.put(key, value);
	}

	public String getInformation(String key) {
		return informations.get(key);
	}

	public int getTypeTransition() {
		return typeTransition;
	}

	public void setTypeTransition(int typeTransition) {
		this.typeTransition = typeTransition;
	}

	public long getAuthenticateCode() {
		return authenticateCode;
	}

	public void setAuthenticateCode(long authenticateCode) {
		this.authenticateCode = authenticateCode;
	}

	public byte[] getPhotoData() {
		return photoData;
	}

	public void setPhotoData(byte[] photoData) {
		this.photoData = photoData;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public boolean hasPhoto() {
		return photo;
	}

	/**
	 * Needs both the flag and the bytes. Because serialize clears photoData, this returns false
	 * after serializing even while hasPhoto still returns true.
	 */
	public boolean hasPhotoData() {
		return photo && photoData != null;
	}

	/**
	 * The check goes by description text, not by typeTransition, and a null description gives
	 * false.
	 */
	public boolean isSeenTransition() {
		if (getTaskDescription() != null && getTaskDescription().equals(INSTANCE_SEEN)) {
			return true;
		}
		return false;
	}

	public boolean isExecutedTransition() {
		return typeTransition == EXECUTED_TRANSITION;
	}

	/**
	 * Copies three task variables into informations, plus the workflow version as decimal text
	 * (version 4 becomes "4"). os_task, its workflow runtime and its workflow must all be
	 * non-null.
	 */
	public void addInformations(Task os_task) {
		putInformation("os_customer_code_var", os_task.getVariableValue("os_customer_code_var"));
		putInformation("os_type_code_var", os_task.getVariableValue("os_type_code_var"));
		putInformation("os_office_code_var", os_task.getVariableValue("os_office_code_var"));
		putInformation("workflow_version", String.valueOf(os_task.getWorkflowRuntime().getWorkflow().getVersion()));
	}

	@Override
	public byte[] serialize() throws IOException {
		byte[] data;
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		try {
			DataOutputStream outToServer = new DataOutputStream(byteArray);
			try {
				outToServer.writeInt(taskNumber);
				outToServer.writeInt(stepNumber);
				outToServer.writeUTF(taskDescription);
				outToServer.writeLong(enableDate);
				outToServer.writeLong(finishDate);
				// getVariables replaces a null map before encoding. nextStepNumber comes after the
				// map rather than next to stepNumber, and the reading side depends on that order.
				outToServer.write(SerializationUtil.serializeHashMap(getVariables()));
				outToServer.writeInt(nextStepNumber);
				outToServer.writeLong(id);
				outToServer.writeInt(typeTransition);
				outToServer.writeLong(authenticateCode);
				// A null array and an empty array both write a length of 0 with no photo bytes
				// after it.
				if (photoData == null) {
					outToServer.writeInt(0);
				} else {
					int photoSize = photoData.length;
					outToServer.writeInt(photoSize);
					if (photoSize > 0) {
						outToServer.write(photoData);
					}
					// the photo bytes are released once written
					photoData = null;
					System.gc();
				}

				// ByteArrayOutputStream keeps its contents, so copying here, before the streams
				// close, already captures every byte written above.
				data = byteArray.toByteArray();

			} finally {
				outToServer.close();
			}

		} finally {
			byteArray.close();
		}
		return data;
	}

	@Override
	public int compareTo(Transition another) {
		return this.id.compareTo(another.id);
	}

	@JsonIgnore
	public String mapInString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (String key : variables.keySet()) {
			stringBuilder.append(key);
			stringBuilder.append(":");
			stringBuilder.append(variables.get(key));
		}

		return stringBuilder.toString();
	}

	private String verifyNullString(String value) {
		return value == null ? "" : value;
	}

	@Override
	public String toString() {
		return Transition.class.getName() + "[ Record Id:" + getId() + ", InstaceNumber: " + getTaskNumber() + ", ActivityNumber:" + getStepNumber() + ", TaskDescription:" + taskDescription
				+ ", EnableDate:" + enableDate + ", FinishDate:" + finishDate + ", Vars :" + variables.toString() + "]";
	}

}
