/*
 * Converts an address into geocoding results without blocking. It builds the request URL from a
 * string resource and the encoded address, sends it through VolleyFacade.sendDataGET, and parses
 * the JSON body into a ResultCompleteGeocode. Every failure, whether in encoding, in the request
 * or in parsing, reaches the caller through listener.error.
 */
package com.alteren.osmobile.communication.googleservices.facade;

import android.content.Context;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.VolleyFacade;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.model.geocode.ResultCompleteGeocode;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Geocoding: GET the geocode service named by R.string.url_geocode with the URL-encoded address
 * appended; the JSON answer is read into a ResultCompleteGeocode.
 */
public class GoogleServicesFacade {

    private static final String UTF_8 = "UTF-8";

    private static GoogleServicesFacade instance;

    public static synchronized GoogleServicesFacade getInstance() {
        if (instance == null) {
            instance = new GoogleServicesFacade();
        }
        return instance;
    }

    public void requestLocationByAddress(Context context, String address, final HttpResponseListener<ResultCompleteGeocode> listener) {
        String url;
        try {
            // URLEncoder.encode with a named charset declares a checked exception, so an encoding
            // failure is reported to the listener and no request is sent.
            url = context.getString(R.string.url_geocode) + URLEncoder.encode(address, UTF_8);
        } catch (Exception e) {
            listener.error(e.toString());
            return;
        }
        VolleyFacade.sendDataGET(url, new HttpResponseListener<String>() {
            @Override
            public void success(String json) {
                ResultCompleteGeocode result;
                try {
                    // A body that does not match ResultCompleteGeocode comes back from toObject as
                    // a RuntimeException and is turned into an error callback.
                    result = DataSerializer.getInstance().toObject(json, ResultCompleteGeocode.class);
                } catch (RuntimeException e) {
                    listener.error(e.toString());
                    return;
                }
                // Called outside the try block, so an exception thrown by the caller's success
                // handler is not reported back as a parse error.
                listener.success(result);
            }

            @Override
            public void error(String message) {
                listener.error(message);
            }
        }, new HashMap<String, String>());
    }
}
