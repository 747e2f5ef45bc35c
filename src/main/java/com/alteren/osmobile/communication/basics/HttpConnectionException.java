package com.alteren.osmobile.communication.basics;

/**
 * A JSON POST of WebServiceComun that got no answer or an HTTP error status.
 */
public class HttpConnectionException extends Exception {

    public HttpConnectionException(String message) {
        super(message);
    }

    public HttpConnectionException(Exception cause) {
        super(cause);
    }
}
