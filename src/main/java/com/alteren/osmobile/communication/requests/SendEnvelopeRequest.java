/*
 * Builds an upload envelope of stored transitions, cell-id (Lbs) records and coordinates, then
 * deletes the rows the server confirms. serialize writes the authentication block, a timestamp and
 * the three lists in the order transitions, cell ids, locations, and then empties those lists.
 * deserialize reads a status byte and three arrays of confirmed record IDs in the same order.
 * afterDeserialize hands the status to Authentication and removes each confirmed ID from its
 * repository. It therefore relies on deserialize having run first.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.model.Lbs;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.CoordinateRepository;
import com.alteren.osmobile.persistence.LbsRepository;
import com.alteren.osmobile.persistence.TransitionRepository;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendEnvelopeRequest extends BaseHttpListener {
	/**
	 * Starts true and becomes false only when the response confirms no record of any kind; nothing
	 * sets it back to true.
	 */
	private boolean sucessReturnFromWeb = true;
	/**
	 * Status byte read from the response and passed to Authentication.treatAuthentication; it
	 * stays -1 until a response is read.
	 */
	private byte statusRequest = -1;
	/**
	 * Confirmed record IDs stay null until deserialize runs, so the getters and afterDeserialize
	 * need a response read first.
	 */
	private long [] cellIdRecordIds = null;
	private long [] transitionRecordIds = null;
	private long [] locationRecordIds = null;
	
	// data to send
	private List<Lbs> cellIds = new ArrayList<Lbs>();
	private List<Transition> transitions = new ArrayList<Transition>();
	private List<Coordinate> locations = new ArrayList<Coordinate>();
	
	// access databases
	private AuthenticationRepository authenticationRepository;
	private TransitionRepository transitionDao;
	private LbsRepository lbsDao;
	private CoordinateRepository coordinateDao;

	public SendEnvelopeRequest(AuthenticationRepository authenticationRepository,
							   TransitionRepository transitionDao,
							   LbsRepository lbsDao,
							   CoordinateRepository coordinateDao) {
		this.authenticationRepository = authenticationRepository;
		this.transitionDao = transitionDao;
		this.lbsDao = lbsDao;
		this.coordinateDao = coordinateDao;
	}

	public long[] getCellIdRecordIds() {
		return cellIdRecordIds;
	}

	public long[] getLocationRecordIds() {
		return locationRecordIds;
	}

	public long[] getTransitionRecordIds() {
		return transitionRecordIds;
	}

	/**
	 * Stores the caller's list, not a copy, so the clear after serialize also empties the caller's
	 * list.
	 */
	public void setCellIds(List<Lbs> cellIds) {
		this.cellIds = cellIds;
	}

	public void setLocations(List<Coordinate> locations) {
		this.locations = locations;
	}

	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}

	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			DataOutputStream dos = new DataOutputStream( baos );
			
			try {
				// authentication
				RequestAuthentication authentication = RequestAuthentication.createNewInstance(this.authenticationRepository.retrieveAuthentication());
				dos.write(authentication.serialize());
				
				// envelope timestamp
				dos.writeLong(System.currentTimeMillis());
				
				// transitions
				dos.write(SerializationUtil.serializeArray(transitions));
				
				// cell ids
				dos.write(SerializationUtil.serializeArray(cellIds));
				
				// locations
				dos.write(SerializationUtil.serializeArray(locations));
				
				// The bytes are taken before the lists are cleared. If any write above throws,
				// clearLists is skipped and the lists keep their items.
				byte[] bytes = baos.toByteArray();
				
				clearLists();
				
				return bytes;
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
		this.statusRequest = dis.readByte();

		// The arrays are read in the order serialize wrote the lists: transitions, cell ids, then
		// locations.
		this.transitionRecordIds = SerializationUtil.deserializeLongArray(dis);
		this.cellIdRecordIds = SerializationUtil.deserializeLongArray(dis);
		this.locationRecordIds = SerializationUtil.deserializeLongArray(dis);

		// Example: three empty arrays mark the reply unsuccessful, while a single ID in any one
		// array keeps the flag true.
		if (this.transitionRecordIds.length == 0 &&
			this.cellIdRecordIds.length == 0 &&
			this.locationRecordIds.length == 0) {
			this.sucessReturnFromWeb = false;
       	}
	}

	@Override
	public void afterDeserialize() {
		// Authentication status is handled first. Each repository then deletes only the rows the
		// server echoed back, so unconfirmed rows stay stored and are not lost.
		Authentication.treatAuthentication(this.statusRequest);
		treatLbsResponse(getCellIdRecordIds());
		treatCoordinateResponse(getLocationRecordIds());
		treatTransitionResponse(getTransitionRecordIds());
	}

	private void treatCoordinateResponse(long [] recordIds) {
		this.coordinateDao.deleteByIds(recordIds);
	}

	private void treatLbsResponse(long [] recordIds) {
		this.lbsDao.deleteByIds(recordIds);
	}

	private void treatTransitionResponse(long [] recordIds) {
		this.transitionDao.delete(recordIds);
	}

	private void clearLists() {
		this.transitions.clear();
		this.cellIds.clear();
		this.locations.clear();
		System.gc( );
	}

	public boolean isSucessReturnFromWeb() {
		return sucessReturnFromWeb;
	}

	@Override
	public String toString() {
		return "SendEnvelopeRequest{" +
				"sucessReturnFromWeb=" + sucessReturnFromWeb +
				", statusRequest=" + statusRequest +
				", cellIdRecordIds=" + Arrays.toString(cellIdRecordIds) +
				", transitionRecordIds=" + Arrays.toString(transitionRecordIds) +
				", locationRecordIds=" + Arrays.toString(locationRecordIds) +
				", cellIds=" + cellIds +
				", transitions=" + transitions +
				", locations=" + locations +
				", authenticationRepository=" + authenticationRepository +
				", transitionDao=" + transitionDao +
				", lbsDao=" + lbsDao +
				", coordinateDao=" + coordinateDao +
				'}';
	}
}
