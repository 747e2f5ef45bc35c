/*
 * Stores one cell reading, made of cellId, mcc, mnc and lac strings plus a capture time, in the
 * local database under an auto-increment Long id. It also turns the reading into a fixed binary
 * layout through OSSerializable. The detailed constructor creates an authentication code with
 * PersistenceUtil, and the user field is kept but not included in the bytes.
 */
package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.alteren.osmobile.communication.OSSerializable;
import com.alteren.osmobile.util.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Lbs implements EntitiePersistable, OSSerializable {

	private static final long serialVersionUID = 2161159849926755829L;

	/**
	 * Starts as null until an id is assigned. serialize unboxes it with writeLong, so an id must
	 * be set before serializing.
	 */
	@PrimaryKey(autoIncrement = true)
	private Long id = null;

	private String cellId;
	private String mcc;
	private String mnc;
	private String lac;
	private long captureTime;

	private long authenticationCode;
	private String user;

	/**
	 * Sets every field to null or 0, including authenticationCode, unlike the other constructor,
	 * which generates one.
	 */
	public Lbs() {
		this.cellId = null;
		this.mcc = null;
		this.mnc = null;
		this.lac = null;
		this.captureTime = 0;
		this.authenticationCode = 0;
		this.user = null;
	}

	/**
	 * The synchronizationTime argument becomes captureTime, and user stays null.
	 */
	public Lbs(String cellId, String mcc, String mnc, String lac,
			long synchronizationTime) {
		super();
		this.cellId = cellId;
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.captureTime = synchronizationTime;
		this.authenticationCode = PersistenceUtil
				.createAuthenticationCode();
	}

	public long getAuthenticationCode() {
		return authenticationCode;
	}

	public void setAuthenticationCode(long authenticationCode) {
		this.authenticationCode = authenticationCode;
	}

	public long getCaptureTime() {
		return captureTime;
	}

	public void setCaptureTime(long captureTime) {
		this.captureTime = captureTime;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Lbs");
		sb.append(" [");

		sb.append(" this.cellId = ");
		sb.append(this.cellId);

		sb.append("this.mcc = ");
		sb.append(this.mcc);
		sb.append(" this.mnc = ");
		sb.append(this.mnc);

		sb.append("this.lac = ");
		sb.append(this.lac);

		sb.append("this.captureTime");
		sb.append(this.captureTime);
		sb.append("]");
		return sb.toString();
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}
	/**
	 * Writes four writeUTF strings (cellId, mcc, mnc, lac), each a 2-byte length followed by
	 * modified UTF-8, then capture time, authentication code and id as 8-byte longs. For example,
	 * four 3-character ASCII strings produce 4×5 + 24 = 44 bytes. A reader must follow the same
	 * order, and writeUTF needs all four strings to be non-null.
	 */
	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			DataOutputStream oos = new DataOutputStream(bos);
			try {
				oos.writeUTF(this.getCellId());
				oos.writeUTF(this.getMcc());
				oos.writeUTF(this.getMnc());
				oos.writeUTF(this.getLac());
				oos.writeLong(this.getCaptureTime());
				oos.writeLong(this.getAuthenticationCode());
				oos.writeLong(this.getId());
			} finally {
				// Closing the DataOutputStream flushes it into bos, and toByteArray still works
				// after bos is closed because closing a ByteArrayOutputStream has no effect.
				oos.close();
			}
		} finally {
			bos.close();
		}
		return bos.toByteArray();
	}
}
