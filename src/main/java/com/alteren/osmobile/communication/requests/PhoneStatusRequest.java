/*
 * Sends a snapshot of the device's status after the authentication block. The reply body is
 * ignored because deserialize reads nothing.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.service.PhoneStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhoneStatusRequest extends BaseHttpListener {

    private Authentication authenticationCredencials;
    private PhoneStatus phoneStatus;

    public PhoneStatusRequest(Authentication authenticationCredencials, PhoneStatus phoneStatus) {
        this.authenticationCredencials = authenticationCredencials;
        this.phoneStatus = phoneStatus;
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                stream.write(RequestAuthentication.createNewInstance(authenticationCredencials).serialize());
                // Battery and signal are each written as a 16-bit short, so only the low 16 bits
                // of each value are sent.
                stream.writeShort(phoneStatus.getBatteryStatus());
                stream.writeShort(phoneStatus.getSignalStrength());
                // GPS and mobile-data flags follow as single bytes, and the field order must match
                // what the server reads.
                stream.writeBoolean(phoneStatus.isGpsStatus());
                stream.writeBoolean(phoneStatus.isMobileDataStatus());
                // writeUTF sends a 2-byte length and then modified UTF-8, and a null network type
                // throws NullPointerException.
                stream.writeUTF(phoneStatus.getNetworkType());
                return buffer.toByteArray();
            } finally {
                stream.close();
            }
        } finally {
            buffer.close();
        }
    }

    @Override
    public void deserialize(DataInputStream stream) throws IOException {
    }
}
