/*
 * Builds the binary login payload and, once the server answers, reads back a status byte and a
 * subscriber id and stores them on the Authentication. The constructor captures the version, a
 * creation timestamp and a RequestAuthentication wrapper. serialize writes the authentication
 * block, then the version, time, platform and registration id. requestCompleted hands the response
 * to deserialize and reports read errors instead of throwing them. Because deserialize writes into
 * the Authentication returned by requestAuthentication, callers see the new subscriber id and
 * last-login time through getAuthentication only after the response has been read.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.HttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LoginRequest implements HttpListener {

    /**
     * Stays -1 until deserialize reads the status byte, including when the read fails before that
     * byte.
     */
    private byte statusRequest = -1;
    private long subscriberId = 0;
    private String version = null;
    private long currentTime = 0;
    private RequestAuthentication requestAuthentication = null;
    private String registrationId;

    public LoginRequest(Authentication authentication, String registrationId) {
        this.registrationId = registrationId;
        this.version = authentication.getVersion();
        // The timestamp is taken when the request is built, not when serialize runs, so a delayed
        // send still carries the construction time.
        this.currentTime = System.currentTimeMillis();
        this.requestAuthentication = RequestAuthentication.createNewInstance(authentication);
        // The check runs after the fields are assigned, so an empty url throws after the wrapper
        // has already been built; a null url throws NullPointerException from equals.
        if (authentication.getUrl().equals(""))
            throw new IllegalArgumentException("Url is empty");
    }

    public long getSubscriberId() {
        return subscriberId;
    }

    public int getStatusRequest() {
        return statusRequest;
    }

    @Override
    public void deserialize(DataInputStream stream) throws IOException {
        try {
            // The read order must match the server's reply: one status byte, then an 8-byte
            // subscriber id; the finally block closes the stream even if the second read fails.
            this.statusRequest = stream.readByte();
            this.subscriberId = stream.readLong();
            // Both values are written into the shared Authentication, and last login is stamped
            // with the local clock at the moment of reading.
            requestAuthentication.getAuthentication().setSubscriberId(subscriberId);
            requestAuthentication.getAuthentication().setLastLogin(System.currentTimeMillis());
        } finally {
            stream.close();
        }
    }

    @Override
    public void requestCompleted(DataInputStream stream) {
        try {
            deserialize(stream);
        } catch (IOException e) {
            // The exception is reported and dropped, so the caller gets no signal beyond
            // statusRequest and subscriberId keeping whatever they held when the read stopped.
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                stream.write(requestAuthentication.serialize());
                stream.writeUTF(version);
                stream.writeLong(currentTime);
                // The platform value is written as a 16-bit short, so only its low 16 bits reach
                // the wire.
                stream.writeShort(requestAuthentication.getAuthentication().getPlatform());
                // A missing registration id is replaced with the current millis as a string and
                // kept in the field, so later serialize calls send that same value.
                if (registrationId == null)
                    registrationId = String.valueOf(System.currentTimeMillis());
                stream.writeUTF(registrationId);
                // The byte array is copied out before the finally blocks close the streams;
                // closing a ByteArrayOutputStream does not affect the copy.
                return buffer.toByteArray();
            } finally {
                stream.close();
            }
        } finally {
            buffer.close();
        }
    }

    public RequestAuthentication getRequestAuthentication() {
        return requestAuthentication;
    }

    public Authentication getAuthentication() {
        return requestAuthentication.getAuthentication();
    }
}
