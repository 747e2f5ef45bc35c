/*
 * Represents a task created on the device for a workflow and saved locally under an auto-increment
 * id. The attached Customer is not a column, so setClient copies the needed customer details into
 * flat fields that are stored. The factory stamps the task with the current user's login and the
 * creation time. toString builds a multi-line display text, and serialize writes a fixed binary
 * layout that covers only some of the fields.
 */
package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.alteren.osmobile.communication.OSSerializable;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MobileTask implements EntitiePersistable, OSSerializable {

	/**
	 * Marks a task with no client, until setClient replaces it with the customer's id.
	 */
	private static final int CLIENT_NOT_INFORMED = -1;
	private static final long serialVersionUID = -2556918796049591382L;

	/**
	 * Starts at 0L rather than null, so serialize can unbox it with writeLong before the task is
	 * saved.
	 */
	@PrimaryKey(autoIncrement = true)
	private Long id = 0L;

	/**
	 * These strings start empty rather than null because toString calls isEmpty on address and
	 * observation, and serialize writes observation, taskCode and address with writeUTF, which
	 * needs non-null values.
	 */
	private String observation = "";
	private String taskCode = "";
	private String address = "";
	private int clientCode = CLIENT_NOT_INFORMED;
	private double latitude;
	private double longitude;

	private String city = "";
	private String neighborhood = "";

	private String emailClient;
	private String groupClient;
	private String categoryClient;
	private String referencePointClient;

	/**
	 * This field is not persisted; the initializer gives an empty-named Customer, so toString
	 * works when no client has been set.
	 */
	@IgnoreColumn
	private Customer client = new Customer();
	private int taskNumber;
	private int workflowNumber;
	private String workflowName;
	private String userLogin;
	private String latLongClient;

	private long createdDate;

	/**
	 * Always starts with task number 0 and reads the logged-in user through the authentication
	 * repository.
	 */
	public static MobileTask createMobileTask(int idWorkflow, String nameWorkflow) {
		return new MobileTask(0, idWorkflow, nameWorkflow);
	}

	private MobileTask(int taskNumber, int workflowNumber, String workflowName) {
		this.taskNumber = taskNumber;
		this.workflowNumber = workflowNumber;
		this.workflowName = workflowName;
		userLogin = retrieveAuthenticationUserName();
		// Creation time in epoch milliseconds, which toString formats and serialize writes as a
		// long.
		createdDate = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Leaves workflow name and userLogin null, createdDate 0 and clientCode -1.
	 */
	public MobileTask() {
	}

	private String retrieveAuthenticationUserName() {
		return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getUserLogin();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Widens the stored int to long.
	 */
	public long getTaskNumber() {
		return taskNumber;
	}

	public void setTaskNumber(int taskNumber) {
		this.taskNumber = taskNumber;
	}

	public int getWorkflowNumber() {
		return workflowNumber;
	}

	public void setWorkflowNumber(int workflowNumber) {
		this.workflowNumber = workflowNumber;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public String getObservation() {
		return observation;
	}

	public void setObservation(String observation) {
		this.observation = observation;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public int getClientCode() {
		return clientCode;
	}

	public void setClientCode(int clientCode) {
		this.clientCode = clientCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Requires a non-null client with a non-null address. The coordinate strings go through
	 * Double.parseDouble, which throws NumberFormatException for non-numeric text, and city and
	 * neighborhood are read through the customer's retrieve helpers.
	 */
	public void setClient(Customer client) {
		this.client = client;
		this.clientCode = client.getId();
		this.emailClient = client.getEmail();
		this.groupClient = client.getCustomerGroup();
		this.categoryClient = client.getCustomerCategory();
		this.latLongClient = client.retrieveLatLongInString();
		// Stores the coordinates twice: latLongClient keeps the text form, such as "-23.5,-46.6",
		// while latitude and longitude hold the parsed doubles.
		this.latitude = Double.parseDouble(client.getAddress().getLatitude());
		this.longitude = Double.parseDouble(client.getAddress().getLongitude());
		this.city = client.retrieveCity();
		this.neighborhood = client.retrieveNeighborhood();
	}

	public String getEmailClient() {
		return emailClient;
	}

	public void setEmailClient(String emailClient) {
		this.emailClient = emailClient;
	}

	public String getGroupClient() {
		return groupClient;
	}

	public void setGroupClient(String groupClient) {
		this.groupClient = groupClient;
	}

	public String getCategoryClient() {
		return categoryClient;
	}

	public String getLatLongClient() {
		return latLongClient;
	}

	public void setLatLongClient(String latLongClient) {
		this.latLongClient = latLongClient;
	}

	public void setCategoryClient(String categoryClient) {
		this.categoryClient = categoryClient;
	}

	public String getReferencePointClient() {
		return referencePointClient;
	}

	public void setReferencePointClient(String referencePointClient) {
		this.referencePointClient = referencePointClient;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public Customer getClient() {
		return client;
	}

	public String getWorkflowName() {
		return this.workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	/**
	 * Puts the client name, the creation time as dd/MM/yyyy HH:mm, the address and the observation
	 * on separate lines, with no newline after the observation. An empty client name, address or
	 * observation is left out.
	 */
	@Override
	public String toString() {
		StringBuilder sbTask = new StringBuilder();

		if (!client.getName().isEmpty()) {
			sbTask.append(client.getName());
			sbTask.append("\n");
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		sbTask.append(simpleDateFormat.format(createdDate));
		sbTask.append("\n");

		if (!address.isEmpty()) {
			sbTask.append(address);
			sbTask.append("\n");
		}

		if (!observation.isEmpty()) {
			sbTask.append(observation);
		}

		return sbTask.toString();

	}

	/**
	 * Writes long id, int taskNumber, int workflowNumber, long createdDate, UTF observation, UTF
	 * taskCode, int clientCode, UTF address, then latitude and longitude as doubles. The fixed
	 * parts take 44 bytes and each string adds 2 plus its encoded length, so with all strings
	 * empty the result is 50 bytes. City, neighborhood, userLogin and the copied client fields are
	 * not written.
	 */
	@Override
	public byte[] serialize() throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			DataOutputStream oos = new DataOutputStream(bos);
			try {
				oos.writeLong(id);
				oos.writeInt(taskNumber);
				oos.writeInt(workflowNumber);
				oos.writeLong(createdDate);
				oos.writeUTF(observation);
				oos.writeUTF(taskCode);
				oos.writeInt(clientCode);
				oos.writeUTF(address);
				oos.writeDouble(latitude);
				oos.writeDouble(longitude);
			} finally {
				oos.close();
			}
		} finally {
			bos.close();
		}
		return bos.toByteArray();
	}

}
