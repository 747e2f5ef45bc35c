/*
 * Jackson-mapped request body that asks the server for task information. The JSON names come from
 * @JsonProperty rather than from the field names, and statusRequest and currentTimeDT are left out
 * of the JSON. The full constructor stamps the device time as a formatted string, and the
 * no-argument constructor leaves every field at its default for JSON binding.
 */
package com.alteren.osmobile.communication.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.model.Authentication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TaskInfoRequest {
	/**
	 * The output is a four-digit year, month and day, a literal T, the time to seconds, then a
	 * numeric zone offset such as -0300.
	 */
	private static final String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ssZ";
	private int configVersion = 0;

	@JsonProperty("serviceRequestIds")
	private int[] deviceInstanceNumbers = null;
	@JsonProperty("serviceRequestTypeIdAndVersionCollection")
	private HashMap<Integer, Integer> modelVersions = null;
	@JsonProperty("metadataVersion")
	private HashMap<Long, String> metadataVersion = null;
	@JsonProperty("sharedServiceRequestIds")
	private int[] sharedTaskIds = null;
	/**
	 * The formatter uses the device's default time zone, so the offset in deviceDateTime is the
	 * local one.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_ISO);

	/**
	 * Kept out of the JSON; it changes only through setStatusRequest.
	 */
	@JsonIgnore
	private byte statusRequest = -1;
	@JsonProperty("requestAuthentication")
	private Authentication authenticationCredencials;
	@JsonIgnore
	private Date currentTimeDT;
	@JsonProperty("deviceDateTime")
	private String currentTime;
	
	/**
	 * Leaves currentTime and every array and map null, because Jackson needs a no-argument
	 * constructor to build instances from JSON.
	 */
	public TaskInfoRequest() {
	}
	
	public TaskInfoRequest(int configVersion, int[] deviceInstanceNumbers,
                           HashMap<Integer, Integer> modelVersions,
                           Authentication authenticationCredencials,
                           HashMap<Long, String> metadataVersion, int[] sharedTaskIds) {
		this.configVersion = configVersion;
		this.deviceInstanceNumbers = deviceInstanceNumbers;
		this.modelVersions = modelVersions;
		this.authenticationCredencials = authenticationCredencials;
		this.metadataVersion = metadataVersion;
		this.sharedTaskIds = sharedTaskIds;
		// The timestamp is fixed when the object is built, not when it is sent.
		currentTimeDT = new Date();
		currentTime = simpleDateFormat.format(currentTimeDT);
	}

	public int getConfigVersion() {
		return configVersion;
	}

	public void setConfigVersion(int configVersion) {
		this.configVersion = configVersion;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	/**
	 * Replaces only the string; currentTimeDT keeps the construction time.
	 */
	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public int[] getDeviceInstanceNumbers() {
		return deviceInstanceNumbers;
	}

	public void setDeviceInstanceNumbers(int[] deviceInstanceNumbers) {
		this.deviceInstanceNumbers = deviceInstanceNumbers;
	}

	public HashMap<Integer, Integer> getModelVersions() {
		return modelVersions;
	}

	public void setModelVersions(HashMap<Integer, Integer> modelVersions) {
		this.modelVersions = modelVersions;
	}

	public Authentication getAuthenticationCredencials() {
		return authenticationCredencials;
	}

	public void setAuthenticationCredencials(Authentication authenticationCredencials) {
		this.authenticationCredencials = authenticationCredencials;
	}

	public HashMap<Long, String> getMetadataVersion() { return metadataVersion; }

	public void setMetadataVersion(HashMap<Long, String> metadataVersion) { this.metadataVersion = metadataVersion; }

	public int[] getSharedTaskIds() {
		return sharedTaskIds;
	}

	public void setSharedTaskIds(int[] sharedTaskIds) {
		this.sharedTaskIds = sharedTaskIds;
	}

	public byte getStatusRequest() {
		return statusRequest;
	}

	public void setStatusRequest(byte statusRequest) {
		this.statusRequest = statusRequest;
	}
}
