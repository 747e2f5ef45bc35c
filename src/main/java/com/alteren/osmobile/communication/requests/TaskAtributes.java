/*
 * Holds one task record read from a binary stream or a byte array. A record is the task number,
 * the model number, the current activity ID, a string variable map and a lock flag. Each
 * constructor reads immediately, and a failure surfaces as an IOException from the constructor.
 */
package com.alteren.osmobile.communication.requests;

import android.util.Log;

import com.alteren.osmobile.communication.Deserializable;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class TaskAtributes implements Deserializable{
	/**
	 * deserialize never assigns this, so it stays 0. TaskRequest reads it only when the task is
	 * not shared.
	 */
	private int status = 0;
	private int osNumber = 0;
	private int modelNumber = 0;
	private int actualActivityId = 0;
	private HashMap<String, String> varMap = null;
	private boolean locked = false;
	
	public TaskAtributes(DataInputStream dis) throws IOException {
		deserialize(dis);
	}
	
	public TaskAtributes(byte[] bytes) throws IOException {
		deserialize(bytes);
	}
	
	public int getOsNumber() {
		return osNumber;
	}
	
	public int getModelNumber() {
		return modelNumber;
	}
	
	public int getActualActivityId() {
		return actualActivityId;
	}
	
	public HashMap<String, String> getVarMap() {
		return varMap;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public int getStatus(){
		return this.status;
	}

	@Override
	public void deserialize(byte[] bytes) throws IOException {
		// byte array input stream
		ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
		
		try {
			// data input stream
			DataInputStream dis = new DataInputStream( bais );
			
			try {
				// deserialize
				deserialize( dis );
			}
			finally {
				// close
				dis.close( );
			}
		}
		finally {
			// close
			bais.close( );
		}
	}

	/**
	 * A read failure is logged and rethrown as an IOException, so the constructor does not
	 * return a partially read instance.
	 */
	private void deserialize(DataInputStream dis) throws IOException {
		try {
			// Field order on the wire: three ints, the variable map, then the boolean lock flag.
			this.osNumber = dis.readInt();
			this.modelNumber = dis.readInt();
			this.actualActivityId = dis.readInt();
			this.varMap = SerializationUtil.deserializeHashMap(dis);
			this.locked = dis.readBoolean();
		} catch (Exception e) {
			Log.e("Erro", e.getMessage()); 
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}
	
}
