package com.alteren.osmobile.communication;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Binary request sent by HttpRequest.sendData: serialize gives the POST body (DataOutputStream,
 * auth block first) and requestCompleted consumes the response stream.
 */
public interface HttpListener {

    byte[] serialize() throws IOException;

    void deserialize(DataInputStream stream) throws IOException;

    void requestCompleted(DataInputStream stream) throws BaseHttpListener.ConnectionError;
}
