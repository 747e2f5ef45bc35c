package com.alteren.osmobile.communication.googleservices.facade;

/**
 * Answer of an asynchronous HTTP call: the parsed result, or an error message.
 */
public interface HttpResponseListener<T> {

    void success(T result);

    void error(String message);
}
