/*
 * Sends one service call for a task and reads back a message, a route and a validity flag.
 * serialize writes the authentication block, the task number, the service name, the current value
 * and a filtered copy of the variable map. Entries are left out when their value is null or empty,
 * when the key ends with OFFLINE, or when it starts with field_. requestCompleted feeds the reply
 * to deserialize.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.HttpListener;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ServiceRequest implements HttpListener{

	private static final String OFFLINE = "OFFLINE";
	private static final String FIELD = "field_";
	private static final String EMPTY = "";
	private int osNumber;
	private String serviceName;
	private String currentValue;
	private HashMap <String, String> variableMap;
	private AuthenticationRepository authenticationRepository;
	
	// response
	private String message = null;
	private String route = null;
	private boolean valid = false;
	
	public ServiceRequest(int osNumber, String serviceName,
						  String currentValue, HashMap<String, String> variableMap,
						  AuthenticationRepository authenticationRepository) {
		this.osNumber = osNumber;
		this.serviceName = serviceName;
		this.currentValue = currentValue;
		this.variableMap = variableMap;
		this.authenticationRepository = authenticationRepository;
	}

	public String getMessage() {
		return message;
	}

	public String getRoute() {
		return route;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public void requestCompleted(DataInputStream input) {
		try {
			// Read errors are reported to Crashlytics and swallowed, so a failed read leaves
			// message and route null and valid false.
			this.deserialize(input);
		} catch (Exception e){
			FirebaseCrashlyticsUtils.saveException(e);
		}
	}

	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			DataOutputStream dos = new DataOutputStream( baos );
			
			try {
				// var map
				HashMap <String, String> cleanMap = (HashMap<String, String>) this.variableMap.clone();

				// Keys are copied before clearVars runs, so removals iterate a snapshot. Example:
				// if os_title_var was already present, it is set empty and then removed. If it was
				// absent, it is added empty but is not in the snapshot, so it is sent with an
				// empty value.
				Set<String> keys = new HashSet<String>(cleanMap.keySet());
				clearVars(cleanMap);
				for (String key : keys) {
					String value = cleanMap.get(key);
					if (value == null || value.equals(EMPTY) || key.endsWith(OFFLINE) || key.startsWith(FIELD)) {
						cleanMap.remove(key);
					}
				}
				// authentication
				RequestAuthentication authentication = RequestAuthentication.createNewInstance(this.authenticationRepository.retrieveAuthentication());
				dos.write(authentication.serialize());
				
				// task number
				dos.writeInt(this.osNumber);
				
				// service name
				dos.writeUTF(serviceName);
				
				// current value
				dos.writeUTF(currentValue);
				
				// var map
				dos.write(SerializationUtil.serializeHashMap(cleanMap));
				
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

	private void clearVars(HashMap<String, String> cleanMap) {
		cleanMap.put("os_observation_var", EMPTY);
		cleanMap.put("os_title_var", EMPTY);
	}

	@Override
	public void deserialize(DataInputStream dis) throws IOException {
		this.message = dis.readUTF();
		this.route = dis.readUTF();
		this.valid = dis.readBoolean();
	}
	

}
