/*
 * Records device activity as log entries that are saved locally under an auto-increment id kept
 * out of JSON. Two factories fill company, user and connection URL from the stored authentication
 * and stamp the current time. A third variant uses those factories to build an entry that carries
 * only message text. The sync factory uses fixed values instead of the authentication, and sorting
 * and toString both rely on deviceDate.
 */
package com.alteren.osmobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceLogMessage implements EntitiePersistable, Comparable<DeviceLogMessage> {

	private static final long serialVersionUID = -53203453973656181L;

    /**
     * Auto-incremented by the persistence layer and hidden from JSON, so it exists only on the
     * device.
     */
    @PrimaryKey(autoIncrement = true)
    @JsonIgnore
    private int id;
	private int companyId;
	private String userName;
	private String connectionUrl;
	private Date deviceDate;
	private String model;
	private int currentActivity;
	private String route;
	private int activityType;
	private String activityValue;
	private String messageText;
	private String successors;

    public DeviceLogMessage() {}

	/**
	 * Private, so only the static factories build filled entries. messageText is not part of it
	 * and has to be set separately afterwards.
	 */
	private DeviceLogMessage(int companyId, String userName, String connectionUrl, Date deviceDate, String model,
			int currentActivity, String route, int activityType, String activityValue, String successors) {
		this.companyId = companyId;
		this.userName = userName;
		this.connectionUrl = connectionUrl;
		this.deviceDate = deviceDate;
		this.model = model;
		this.currentActivity = currentActivity;
		this.route = route;
		this.activityType = activityType;
		this.activityValue = activityValue;
		this.successors = successors;
	}

	/**
	 * Cria o log de sincronizacao
	 * 
	 * @return DeviceLogMessage 
	 */
	public static DeviceLogMessage createSyncLog() {
		// Stamps the current time and marks the activity value "SYNC". It does not read the
		// authentication repository; it uses the literal company and user values shown, with empty
		// strings for the URL, model, route and successors.
		return new DeviceLogMessage(651, "sampleuser", "", new Date(), "", 0, "", 0,
				"SYNC", "");
	}

	/**
	 * Queries the authentication repository on every call, so each entry takes the company, login
	 * and URL that are current at creation time.
	 */
	public static DeviceLogMessage createDeviceLogMessage(String model,
			int activity, String route, int activityType,
			String activityValue, String sucessors) {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
		return new DeviceLogMessage(authentication.getCompany(), authentication.getUserLogin(), 
				authentication.getUrl(), new Date(), model, activity, route, activityType,
				activityValue, sucessors);
	}

	/**
	 * Calls the full factory with null strings and zero numbers, which still fills the
	 * authentication fields and date, then sets only the text.
	 */
	public static DeviceLogMessage createDeviceLogMessage(String messageText) {
		DeviceLogMessage deviceLogMessage = createDeviceLogMessage(null, 0, null, 0, null, null);
		deviceLogMessage.setMessageText(messageText);
		return deviceLogMessage;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public Date getDeviceDate() {
		return deviceDate;
	}

	public void setDeviceDate(Date deviceDate) {
		this.deviceDate = deviceDate;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(int currentActivity) {
		this.currentActivity = currentActivity;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public String getActivityValue() {
		return activityValue;
	}

	public void setActivityValue(String activityValue) {
		this.activityValue = activityValue;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	
	public String getSuccessors() {
		return successors;
	}

	public void setSuccessors(String successors) {
		this.successors = successors;
	}

	/**
	 * Builds its text through dateInStringMode, so it needs deviceDate to be set.
	 */
	@Override
	public String toString() {
		return "DeviceLogMessage [deviceDate=" + dateInStringMode() + ", messageText=" + messageText
				+ "]";
	}

	/**
	 * Sorts entries by deviceDate, oldest first. Both entries need a non-null date.
	 */
	@Override
	public int compareTo(DeviceLogMessage another) {
		return this.getDeviceDate().compareTo(another.getDeviceDate());
	}

	@JsonIgnore
	public String dateInStringMode() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		return sdf.format(this.getDeviceDate());
	}

}
