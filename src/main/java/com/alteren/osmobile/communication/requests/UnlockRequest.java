/*
 * Asks the server to unlock one task. The request is the authentication block followed by the task
 * number. The reply gives an unlock status, the task number, the current activity ID, a variable
 * map and a trailing status byte, and afterDeserialize passes that byte to Authentication.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class UnlockRequest extends BaseHttpListener{
	/**
	 * Stays -1 until a response is read; treatResponseNotSucessful sets it to 3.
	 */
	private int unlockStatus = -1;
	private int taskNumber;
	private int actualActivityId = 0;
	private byte statusRequest = -1;
	private HashMap<String, String> varMap = null;
	private Authentication authentication;
	
	public UnlockRequest(int taskNumber, Authentication authentication) {
		this.taskNumber = taskNumber;
		this.authentication = authentication;
	}
	
	public int getUnlockStatus() {
		return unlockStatus;
	}
	
	public int getTaskNumber() {
		return taskNumber;
	}
	
	public int getActualActivityId() {
		return actualActivityId;
	}

	public HashMap<String, String> getVariableMap() {
		return varMap;
	}

	public void treatResponseNotSucessful() {
		this.unlockStatus = 3;
	}
	
	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			DataOutputStream dos = new DataOutputStream( baos );
			
			try {
				// request header
				
				RequestAuthentication authentication = RequestAuthentication.createNewInstance(this.authentication);
				dos.write(authentication.serialize());
				
				dos.writeInt(this.taskNumber);
				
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
		this.unlockStatus = dis.readInt();
		// Replaces the task number that was sent with the one the response carries.
		this.taskNumber = dis.readInt();
		this.actualActivityId = dis.readInt();
		this.varMap = SerializationUtil.deserializeHashMap(dis);
		// The status byte comes last in this reply, whereas SendEnvelopeRequest reads it first.
		this.statusRequest = dis.readByte();
	}

	@Override
	public void afterDeserialize() {
		Authentication.treatAuthentication(this.statusRequest);
	}
}
