/*
 * Holds a customer record that moves three ways: to and from JSON through the Jackson property
 * names, into the local database through the persistence annotations, and between Android
 * components as a Parcel. In the database, the address, users and additional fields are stored as
 * bytes, and the expanded flag is left out. The Parcel constructor and writeToParcel must handle
 * the same fields in the same order. Equality and hashing use only code, name and document, while
 * sorting uses name alone. The display helpers read the address when one is present.
 */
package com.alteren.osmobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.util.ArrayList;
import java.util.List;

public class Customer implements Parcelable, EntitiePersistable, Comparable<Customer> {

	private static final long serialVersionUID = -6279726437832906848L;

	public static final String RESOURCE_NAME_CLIENT = "CustomerResource";

	/**
	 * Left at 0 by both public constructors, and isNewCustomer treats 0 as not yet saved.
	 */
	@PrimaryKey
	private int id;

	@JsonProperty("Code")
	private String code;

	/**
	 * Starts as an empty string rather than null, so a customer from the no-arg constructor can be
	 * sorted by compareTo and checked with isEmpty in MobileTask.toString.
	 */
	@JsonProperty("Name")
	private String name = "";

	@JsonProperty("Document")
	private String document;

	@JsonProperty("Email")
	private String email;

	@JsonProperty("ContactName")
	private String contactName;

	@JsonProperty("Phone")
	private String phone;

	/**
	 * May be null: retrieveAddressInString, retrieveLatLongInString, toString and
	 * getAllInformation check for null, while the retrieve* helpers further down assume an address
	 * is set.
	 */
	@JsonProperty("Address")
	@SaveAsBytes
	private Address address;

	@JsonProperty("Group")
	private String customerGroup;

	@JsonProperty("Category")
	private String customerCategory;

	/**
	 * Starts as an empty, non-null list, but setUsers can replace it with any list, including
	 * null.
	 */
	@JsonProperty("Users")
	@SaveAsBytes
	private List<Integer> users = new ArrayList<Integer>();

	@JsonProperty("AdditionalFields")
	@SaveAsBytes
	private List<AdditionalField> additionalFields = new ArrayList<AdditionalField>();

	// UI state only: neither persisted nor serialized to JSON
	@IgnoreColumn
	@JsonIgnore
	private boolean expanded;

	public Customer() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field on
	 * only one side shifts every later read onto the wrong data.
	 */
	protected Customer(Parcel in) {
		id = in.readInt();
		code = in.readString();
		name = in.readString();
		document = in.readString();
		email = in.readString();
		contactName = in.readString();
		phone = in.readString();
		customerGroup = in.readString();
		customerCategory = in.readString();
		address = in.readParcelable(Address.class.getClassLoader());
		// Replaces the field-initializer list with a new one that readList fills, so the lists
		// from the Parcel are never appended to stale contents.
		users = new ArrayList<>();
		in.readList(users, Integer.class.getClassLoader());
		additionalFields = new ArrayList<>();
		in.readList(additionalFields, AdditionalField.class.getClassLoader());
		// The flag travels as one byte, and any non-zero value reads back as true.
		expanded = in.readByte() != 0;
	}

	/**
	 * Android finds this static field by name when it rebuilds Customer objects from a Parcel.
	 */
	public static final Creator<Customer> CREATOR = new Creator<Customer>() {
		@Override
		public Customer createFromParcel(Parcel in) {
			return new Customer(in);
		}

		@Override
		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};

	/**
	 * The id stays 0 and users and additionalFields stay as their empty initial lists. The group
	 * and category parameters fill customerGroup and customerCategory.
	 */
	public Customer(String code, String name, String document, String email, String contactName, String phone,
			Address address, String group, String category) {
		this.code = code;
		this.name = name;
		this.document = document;
		this.email = email;
		this.contactName = contactName;
		this.phone = phone;
		this.address = address;
		customerGroup = group;
		customerCategory = category;
	}

	public String getCustomerCategory() {
		return customerCategory;
	}

	public void setCustomerCategory(String customerCategory) {
		this.customerCategory = customerCategory;
	}

	public String getCustomerGroup() {
		return customerGroup;
	}

	public void setCustomerGroup(String customerGroup) {
		this.customerGroup = customerGroup;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Integer> getUsers() {
		return users;
	}

	public void setUsers(List<Integer> users) {
		this.users = users;
	}

	public List<AdditionalField> getAdditionalFields() {
		return additionalFields;
	}

	public void setAdditionalFields(List<AdditionalField> additionalFields) {
		this.additionalFields = additionalFields;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDocument() {
		return document;
	}

	public String getEmail() {
		return email;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPhone() {
		return phone;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * Returns an empty string instead of null when no address is set, so callers can concatenate
	 * the result directly.
	 */
	public String retrieveAddressInString() {
		return this.address != null ? address.toString() : "";
	}

	/**
	 * Joins latitude and longitude with a comma and no space; for example, "-23.5" and "-46.6"
	 * give "-23.5,-46.6". Without an address, the result is an empty string.
	 */
	public String retrieveLatLongInString() {
		return this.address != null ? address.getLatitude() + "," + address.getLongitude() : "";
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void toggleExpand() {
		expanded = !expanded;
	}

	/**
	 * Overwrites the contact fields and the street-level parts of the address, creating an Address
	 * first if none exists. It does not change id, group, category, users, additional fields or
	 * the address's latitude and longitude.
	 */
	public void loadFields(String code, String name, String legalDocument,
			String addressLine, String city, String country,
			String addressState, String addressComplement, String postalCode,
			String contactName, String email, String phone,
			String addressNeighborhood, String addressNumber) {
		this.code = code;
		this.name = name;
		document = legalDocument;
		this.contactName = contactName;
		this.email = email;
		this.phone = phone;

		if (this.address == null) {
			this.address = new Address();
		}
		address.setNumber(addressNumber);
		address.setNeighborhood(addressNeighborhood);
		address.setStreet(addressLine);
		address.setCity(city);
		address.setCountry(country);
		address.setComplement(addressComplement);
		address.setState(addressState);
		address.setPostalCode(postalCode);
	}

	/**
	 * Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because upper-case
	 * letters have lower code points. Both names must be non-null.
	 */
	@Override
	public int compareTo(Customer another) {
		return this.name.compareTo(another.name);
	}

	/**
	 * Ignores id, address and every other field, so two records with equal code, name and document
	 * are equal even if their ids differ. Each of the three fields is compared in a null-safe way.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		Customer customer = (Customer) object;

		return (code == null ? customer.code == null : code.equals(customer.code))
				&& (name == null ? customer.name == null : name.equals(customer.name))
				&& (document == null ? customer.document == null : document.equals(customer.document));
	}

	@Override
	public int hashCode() {
		int result = 31 + (code == null ? 0 : code.hashCode());
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (document == null ? 0 : document.hashCode());
		return result;
	}

	/**
	 * Joins the fields with single spaces; null values, including the city when no address is set,
	 * appear as the text "null".
	 */
	@Override
	public String toString() {
		StringBuilder strCustomer = new StringBuilder();
		strCustomer.append(getName());
		strCustomer.append(" ");
		strCustomer.append(getDocument());
		strCustomer.append(" ");
		strCustomer.append(getCode());
		strCustomer.append(" ");
		strCustomer.append(getCustomerGroup());
		strCustomer.append(" ");
		strCustomer.append(getCustomerCategory());
		strCustomer.append(" ");
		strCustomer.append(address != null ? address.getCity() : null);
		return strCustomer.toString();
	}

	/**
	 * Starts with the document, which String.valueOf turns into "null" when it is missing, and
	 * puts each later item on its own line. Category and group are skipped when null or empty, but
	 * email, contact and phone are skipped only when null, so an empty email still adds a blank
	 * line.
	 */
	public String getAllInformation() {
		StringBuilder customerStr = new StringBuilder(String.valueOf(document));

		if (null != customerCategory && !customerCategory.isEmpty()) {
			customerStr.append("\n").append(customerCategory);
		}

		if (null != customerGroup && !customerGroup.isEmpty()) {
			customerStr.append("\n").append(customerGroup);
		}

		if (email != null) {
			customerStr.append("\n").append(email);
		}

		if (contactName != null) {
			customerStr.append("\n").append(contactName);
		}

		if (phone != null) {
			customerStr.append("\n").append(phone);
		}

		if (address != null) {
			customerStr.append("\n").append(address.toString());
		}
		return customerStr.toString();
	}

	/**
	 * This helper and the retrieve* helpers below read the address directly, so they require a
	 * non-null address.
	 */
	public String retrieveNeighborhood() {
		return address.getNeighborhood();
	}

	public String retrieveCity() {
		return address.getCity();
	}

	public String retrieveCountry() {
		return address.getCountry();
	}

	public String retrieveState() {
		return address.getState();
	}

	public String retrieveAddres() {
		return address.toString();
	}

	@JsonIgnore
	public boolean isNewCustomer() {
		return this.id == 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writing the address with writeParcelable allows a null address, which readParcelable in the
	 * Parcel constructor returns as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(document);
		dest.writeString(email);
		dest.writeString(contactName);
		dest.writeString(phone);
		dest.writeString(customerGroup);
		dest.writeString(customerCategory);
		dest.writeParcelable(address, flags);
		dest.writeList(users);
		dest.writeList(additionalFields);
		dest.writeByte((byte) (expanded ? 1 : 0));
	}
}
