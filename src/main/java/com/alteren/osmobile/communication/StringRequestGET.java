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
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    public static final String UTF_8 = "UTF-8";

    Map<String, String> headers = new HashMap<>();

    public StringRequestGET(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, listener, errorListener);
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
        String contentType = response.headers.get("Content-Type");
        if (contentType == null) {
            response.headers.put("Content-Type", TYPE_UTF8_CHARSET);
        } else if (!contentType.contains(UTF_8)) {
            contentType += ";" + TYPE_UTF8_CHARSET;
            response.headers.put("Content-Type", contentType);
        }

        return super.parseNetworkResponse(response);
    }
}
