/*
 * Extends the POST request so that every send carries the stored login. It first takes the headers
 * built by the parent, then adds the company id and HTTP Basic credentials, both read from the
 * authentication repository each time Volley asks for headers.
 */
package com.alteren.osmobile.communication;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.Map;

public class StringRequestPOSTPrime extends StringRequestPOST {

    public StringRequestPOSTPrime(String body, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(body, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        headers.put("X-Company", String.valueOf(authentication.getCompany().intValue()));
        // NO_WRAP keeps the Base64 text on one line, because a line break inside the value would
        // split the header.
        headers.put("Authorization", "Basic " + Base64.encodeToString((authentication.getUserLogin() + ":" + authentication.getUserPassword()).getBytes(), Base64.NO_WRAP));
        return headers;
    }


}
