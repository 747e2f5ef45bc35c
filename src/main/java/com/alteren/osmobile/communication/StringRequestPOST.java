/*
 * A Volley POST request that sends a preset string body with a JSON Accept header. Before
 * StringRequest parses the reply, it adds a charset to the response's Content-Type so the reply is
 * decoded as UTF-8.
 */
package com.alteren.osmobile.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class StringRequestPOST extends StringRequest {
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    public static final String UTF_8 = "UTF-8";

    private String data;
    /**
     * Starts holding only Accept; setHeaders replaces the whole map, so a caller who wants Accept
     * kept must include it.
     */
    Map<String, String> headers;

    public StringRequestPOST(String data, String url, Response.Listener<String> response, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, response, errorListener);
        headers = new HashMap<>();
        this.data = data;

        headers.put("Accept", "application/json");
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encoded with the platform default charset, which is UTF-8 on Android.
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
        decodeAsUtf8(response);
        return super.parseNetworkResponse(response);
    }

    /**
     * StringRequest picks the charset from Content-Type. For application/json this yields
     * application/json;charset=UTF-8, a missing header becomes ;charset=UTF-8, and a value that
     * already contains UTF-8 is left alone.
     */
    static void decodeAsUtf8(NetworkResponse response) {
        String contentType = response.headers.get("Content-Type");
        if (contentType == null) {
            response.headers.put("Content-Type", ";" + TYPE_UTF8_CHARSET);
        } else if (!contentType.contains(UTF_8)) {
            contentType += ";" + TYPE_UTF8_CHARSET;
            response.headers.put("Content-Type", contentType);
        }
    }
}
