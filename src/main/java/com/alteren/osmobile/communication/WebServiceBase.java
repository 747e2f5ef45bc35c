/*
 * Base class for blocking POST calls. It puts a string body on the shared Volley queue, waits for
 * the reply, and turns any failure into an unchecked ConnectionFail. A typed overload then maps
 * the JSON reply onto a class through DataSerializer. Subclasses can reach the serializer and a
 * date-format configuration through the getters.
 */
package com.alteren.osmobile.communication;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.basics.DataSerializerMapperConfiguration;
import com.alteren.osmobile.communication.googleservices.facade.HttpQueueController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WebServiceBase {

    public String sendDataPOST(String url, String data) throws ConnectionFail {
        // Passes an empty header map, so the request sends no extra headers.
        return sendDataPOST(url, data, new HashMap<String, String>());
    }

    public String sendDataPOST(String url, String data, Map<String, String> headers) throws ConnectionFail {
        RequestFuture<String> future = RequestFuture.newFuture();

        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
        StringRequestPOST postRequest = new StringRequestPOST(data, url, future, future);
        // With null, the request keeps its own default header map.
        if (headers != null) {
            postRequest.setHeaders(headers);
        }
        postRequest.setRetryPolicy(new DefaultRetryPolicy(VolleyFacade.TIME_OUT_MILIS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setShouldCache(false);
        mRequestQueue.add(postRequest);
        try {
            // Waits at most one minute, even though the request itself may run for up to 120 s.
            // The wait can therefore fail with ConnectionFail while the request is still pending.
            return future.get(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw new ConnectionFail(e);
        }
    }

    public <T> T sendDataPOST(String url, String dataJson, Class<T> targetClass) throws ConnectionFail {
        // Logs the URL and the full request body at info level. The server reply is logged only
        // after it has been parsed.
        Log.i("Dados enviados", "URL: " + url + " DADOS: " + dataJson);
        String result = sendDataPOST(url, dataJson);
        T object = getSerializer().toObject(result, targetClass);
        Log.i("Resposta Servidor", result);
        return object;
    }

    public DataSerializer getSerializer() {
        return DataSerializer.getInstance();
    }

    public DataSerializerMapperConfiguration getJSONSerializerConfiguration() {
        // Builds a new configuration on each call, using a pattern that pairs 24-hour HH with an
        // AM/PM marker and a zone name.
        return new DataSerializerMapperConfiguration("yyyy-MM-dd HH:mm a z");
    }




    /**
     * Unchecked, so callers are not forced to catch it even though the methods declare it. The
     * original exception is kept as the cause.
     */
    public static class ConnectionFail extends RuntimeException {

        public ConnectionFail(Exception e) {
            super(e);
        }

    }
}
