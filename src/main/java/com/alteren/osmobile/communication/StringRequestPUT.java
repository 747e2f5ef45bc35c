/*
 * Sends a PUT with a string body declared as JSON, using headers supplied by the caller. Before
 * Volley's string parsing runs, it rewrites the response Content-Type so the reply is decoded as
 * UTF-8.
 */
package com.alteren.osmobile.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class StringRequestPUT extends StringRequest {

    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    public static final String UTF_8 = "UTF-8";
    private String data;
    /**
     * Starts empty. setHeaders replaces the whole map, and getHeaders returns that same map as it
     * is.
     */
    Map<String, String> headers = new HashMap<>();

    public StringRequestPUT(String data, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.PUT, url, listener, errorListener);
        this.data = data;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return data.getBytes();
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // StringRequest picks the charset from Content-Type and falls back to ISO-8859-1.
        // Appending the UTF-8 charset forces UTF-8 decoding: "application/json" becomes
        // "application/json;charset=UTF-8", and a missing header becomes ";charset=UTF-8".
        String parsedContentType = response.headers.get("Content-Type");
        if (parsedContentType == null)
            response.headers.put("Content-Type", ";".concat(TYPE_UTF8_CHARSET));
        else if (!parsedContentType.contains(UTF_8)) {
            String newparsedType = parsedContentType.concat(";".concat(TYPE_UTF8_CHARSET));
            response.headers.put("Content-Type", newparsedType);
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
