/*
 * Requests marker locations. getMarkers wraps the stored Authentication under the
 * "RequestAuthentication" JSON property, POSTs it to Movement/GetLocationsByTeam on the stored
 * base URL through the shared Volley queue, and parses the reply into ResponseEnveloper. The
 * listener then gets either success with the parsed envelope or error with a message when parsing
 * or the request fails.
 */
package com.alteren.osmobile.communication;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpQueueController;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.PrimeMarker;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.List;

public class RestWebServiceGetMarkers {

    /**
     * Request body; the annotation sets the JSON property name, not the field name.
     */
    public static class AuthenticationEnveloper {
        @JsonProperty("RequestAuthentication")
        private Authentication authentication;

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }
    }

    /**
     * Parsed reply: an authentication status, for which STATUS_AUTHENTICATION_SUCESS is 0, and the
     * list of PrimeMarker entries.
     */
    public static class ResponseEnveloper {

        public final static int STATUS_AUTHENTICATION_SUCESS = 0;

        private int authenticationStatus;

        private List<PrimeMarker> markers;

        public int getAuthenticationStatus() {
            return authenticationStatus;
        }

        public void setAuthenticationStatus(int authenticationStatus) {
            this.authenticationStatus = authenticationStatus;
        }

        public List<PrimeMarker> getMarkers() {
            return markers;
        }

        public void setMarkers(List<PrimeMarker> markers) {
            this.markers = markers;
        }
    }

    private static final String URL_GET_MARKERS = "Movement/GetLocationsByTeam";

    public static void getMarkers(HttpResponseListener<ResponseEnveloper>  responseEnveloperListener) {
        Log.i("OSMOBILE", "SEND REQUEST");
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        AuthenticationEnveloper enveloper = new AuthenticationEnveloper();
        enveloper.setAuthentication(authentication);
        String jsonContent = DataSerializer.getInstance().toJson(enveloper);
        String url = getBaseUrl(authentication) + URL_GET_MARKERS;
        sendDataPOST(url, jsonContent, responseEnveloperListener);
    }

    /**
     * Queues the request and returns at once; the listeners run later, when Volley delivers the
     * reply.
     */
    private static void sendDataPOST(String url, String data, final HttpResponseListener<ResponseEnveloper> responseListener) {
        final RequestQueue queue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                ResponseEnveloper responseEnveloper;
                try {
                    // success() is called outside the try, so an exception thrown by the listener
                    // is not reported through error() as a parse failure.
                    responseEnveloper = DataSerializer.getInstance().toObject(response, ResponseEnveloper.class);

                } catch (Exception e) {
                    // A reply that does not parse is reported as an error, and success is not
                    // called.
                    responseListener.error("Falha ao desserializar resposta da WEB");
                    return;
                }
                responseListener.success(responseEnveloper);
                Log.i("OSMOBILE", "RESPONSE SUCESS REQUEST");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When networkResponse or its data is null, building the log line throws, and the
                // catch reports error.toString() instead of the message.
                try {
                    Log.i("OSMOBILE", "RESPONSE ERROR REQUEST " + new String(error.networkResponse.data));
                    String message = error.getMessage();
                    responseListener.error(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        };
        StringRequestPOST sr = new StringRequestPOST(data, url, success, errorListener);
        // A 120 s timeout, no retries and a backoff multiplier of 1 mean a slow POST is never sent
        // twice; with caching off, each call reaches the server.
        sr.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
        sr.setShouldCache(false);

        Log.i("OSMOBILE", "SENDING REQUEST");

        queue.add(sr);
    }

    /**
     * Returns null without authentication or with an empty URL.
     */
    private static String getBaseUrl(Authentication authentication) {
        if(authentication == null || authentication.getUrl().equals("")) return null;
        return authentication.getUrl();
    }
}
