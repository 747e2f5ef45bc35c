/*
 * Wraps an Authentication and turns it into a byte block. createNewInstance is the only way to
 * build one. serialize writes the five values in a fixed order with no names or tags, so the
 * reader must take them back in that same order and with the same types.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.model.Authentication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Auth block written first in every binary request. Wire order (DataOutputStream):
 * UTF userLogin, UTF password, int company, long subscriberId, UTF imei.
 */
public class RequestAuthentication {

    private Authentication authentication;

    private RequestAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public static RequestAuthentication createNewInstance(Authentication authentication) {
        return new RequestAuthentication(authentication);
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    /**
     * writeUTF puts a two-byte length before each string in modified UTF-8, so login "ana" takes 2
     * + 3 = 5 bytes. A string whose encoding is over 65535 bytes throws UTFDataFormatException.
     * The int adds four big-endian bytes and the long adds eight.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                stream.writeUTF(authentication.getUserLogin());
                stream.writeUTF(authentication.getUserPassword());
                stream.writeInt(authentication.getCompany());
                stream.writeLong(authentication.getSubscriberId());
                stream.writeUTF(authentication.getImei());
                // The bytes are copied before the finally blocks close both streams.
                // DataOutputStream passes every write straight to the buffer, so nothing is left
                // unflushed at this point.
                return buffer.toByteArray();
            } finally {
                stream.close();
            }
        } finally {
            buffer.close();
        }
    }
}
