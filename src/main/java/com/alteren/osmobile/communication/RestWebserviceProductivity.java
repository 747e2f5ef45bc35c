/*
 * Fetches productivity groups for a period asynchronously through the shared Volley queue.
 * getProductivity wraps the stored authentication and the period into a RequestEnveloper,
 * serializes it and passes it to sendDataPOST. That method builds a StringRequestPOST with a
 * two-minute timeout and no retries. On success the reply is parsed into a ResponseEnveloper and
 * handed to the listener; on failure the listener's error method gets a message, so the caller
 * learns the outcome only through the listener.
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
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.communication.googleservices.facade.HttpQueueController;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.ProductivityGroup;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Serviço responsável pelo serviço de produtividade.
 */
@SuppressWarnings("deprecation")
public class RestWebserviceProductivity extends WebServiceComun {

    private static final String URL_GET_PRODUCTIVITY = "Dashboard/GetProductivity/";

    /**
     * codePeriod is unboxed when the envelope is built, so it must not be null. The method returns
     * at once, before any reply arrives.
     */
    public static void getProductivity(Integer codePeriod, HttpResponseListener<ResponseEnveloper> responseEnveloperListener) {
        Log.i("OSMOBILE","SEND REQUEST");
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

        RequestEnveloper enveloper = new RequestEnveloper(authentication, codePeriod);
        String data = DataSerializer.getInstance().toJson(enveloper);
        String url = getBaseUrl(authentication) + URL_GET_PRODUCTIVITY;
        sendDataPOST(url, data, responseEnveloperListener);
    }

    private static <T> void sendDataPOST(String urlServico, String data, final HttpResponseListener<ResponseEnveloper> responseListener) {
        // The queue is obtained with the application context, so the request keeps no reference to
        // an activity.
        RequestQueue queue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
        Response.Listener<String> response = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.i("TESTER","RESPONSE = " + result);
                // Parsed inside the callback, so success receives the envelope rather than the raw
                // text.
                ResponseEnveloper enveloper = DataSerializer.getInstance().toObject(result, ResponseEnveloper.class);
                responseListener.success(enveloper);
                Log.i("OSMOBILE","RESPONSE SUCESS REQUEST");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when the error carried no response, as with a Volley
                // timeout or a lost connection. Reading its data then throws, and the catch
                // reports error.toString() instead, so the listener hears of the failure either
                // way.
                try {
                    String result = new String(error.networkResponse.data);
                    Log.i("OSMOBILE","RESPONSE ERROR REQUEST " + result);
                    responseListener.error(error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        };

        StringRequestPOST stringRequest = new StringRequestPOST(data, urlServico, response, errorListener);
        // 120000 ms timeout, zero retries and a backoff multiplier of 1: the request is tried once
        // and fails after two minutes without a reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1));
        // Caching is off, so each call reaches the server.
        stringRequest.setShouldCache(false);

        Log.i("OSMOBILE","SENDING REQUEST");
        queue.add(stringRequest);
    }

    /**
     * Stored URL, or null when there is no authentication or its URL is empty.
     */
    private static String getBaseUrl(Authentication auth) {
        return auth != null && !auth.getUrl().equals("") ? auth.getUrl() : null;
    }

    public static class ResponseEnveloper {
        public static final int STATUS_AUTHENTICATION_SUCESS = 0;

        private int authenticationStatus;
        private List<ProductivityGroup> productivities;

        public int getAuthenticationStatus() {
            return authenticationStatus;
        }

        public void setAuthenticationStatus(int authenticationStatus) {
            this.authenticationStatus = authenticationStatus;
        }

        public List<ProductivityGroup> getProductivities() {
            // A missing list is replaced by an empty one that is kept in the field, so this getter
            // never returns null.
            if (productivities == null) {
                productivities = new ArrayList<>();
            }
            return productivities;
        }

        public void setProductivities(List<ProductivityGroup> productivities) {
            this.productivities = productivities;
        }

    }
    
    public static class RequestEnveloper {

        /**
         * The JSON keys are RequestAuthentication and Period, so the whole stored authentication
         * object travels inside the request body.
         */
        @JsonProperty("RequestAuthentication")
        private final Authentication authentication;
        @JsonProperty("Period")
        private final int period;

        public RequestEnveloper(Authentication authentication, int period) {
            this.authentication = authentication;
            this.period = period;
        }
    }
}
