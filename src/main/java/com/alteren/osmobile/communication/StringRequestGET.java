/*
 * A Volley string request fixed to GET. Its headers are whatever map was last set, and the
 * response bytes are decoded through StringRequestPOST before the normal string parsing runs.
 */
package com.alteren.osmobile.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley GET request with settable headers whose response decodes as UTF-8.
 */
public class StringRequestGET extends StringRequest {
    /**
     * Starts empty, so a request with no setHeaders call sends no extra headers.
     */
    Map<String, String> headers = new HashMap<>();

    public StringRequestGET(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        // Keeps the given map itself, so later changes to that map reach the request.
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        StringRequestPOST.decodeAsUtf8(response);
        return super.parseNetworkResponse(response);
    }
}
