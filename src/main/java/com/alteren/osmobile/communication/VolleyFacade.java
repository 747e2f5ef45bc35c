/*
 * Wraps Volley for the app's HTTP calls. It offers async GET, POST and PUT helpers that report to
 * an HttpResponseListener, blocking variants that wait on a RequestFuture, a binary POST whose
 * body and reply handling come from an HttpListener, and an image download over HttpURLConnection
 * backed by URLImageCache. Every Volley request goes onto the shared queue from
 * HttpQueueController. Each request gets one attempt with a 120-second timeout and no response
 * caching.
 */
package com.alteren.osmobile.communication;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.googleservices.facade.HttpQueueController;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VolleyFacade {

    /**
     * 120000 ms is the socket timeout of the single Volley attempt. TIME_OUT_SECONDS is how long
     * the blocking callers wait on a future; it matches this value so the wait and the attempt end
     * together.
     */
    public static final int TIME_OUT_MILIS = 1000 * 120;
    public static final long TIME_OUT_SECONDS = 120L;


    public static <T> void sendDataGET(String url, final HttpResponseListener<String> responseListener, Map<String, String> headerMap) {
        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        StringRequestGET request = createStringRequestGET(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String reponse) {
                responseListener.success(reponse);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // When no response arrived, for example on a timeout, networkResponse is null and
                // reading its data throws. The catch then reports error.toString() instead of the
                // message.
                try {
                    String data = new String(error.networkResponse.data);
                    responseListener.error(error.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        });

        request.setHeaders(headerMap);
        mRequestQueue.add(request);
    }

    public static String sendDataGETSync(String url, Map<String, String> headers) {

        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        RequestFuture<String> future = RequestFuture.newFuture();

        StringRequestGET request = createStringRequestGET(url, future, future);
        request.setHeaders(headers);
        mRequestQueue.add(request);

        try {
            // Waits up to 120 × 5 = 600 s, which is longer than the request's own 120 s timeout.
            // Any failure, timeout or interrupt returns null, so callers must check for null.
            return future.get(TIME_OUT_SECONDS * 5, TimeUnit.SECONDS);

        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the POSTPrime request, so the stored company and Basic credentials are sent. Waits up
     * to 120 s and returns null on any failure.
     */
    public static String sendDataPOSTSync(String url, String data) {
        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequestPOSTPrime postRequest = createStringRequestPOSTPrime(data, url, future, future);
        mRequestQueue.add(postRequest);

        String response = null;
        try {
            response = future.get(TIME_OUT_SECONDS, TimeUnit.SECONDS);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> void sendDataPOST(String url, String data, final HttpResponseListener<String> responseListener) {

        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
        mRequestQueue.add(createStringRequestPOST(data, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String reponse) {
                responseListener.success(reponse);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String data = new String(error.networkResponse.data);
                    // Unlike the GET and POSTPrime variants, the error text here includes the
                    // server's response body after " DATA ->".
                    responseListener.error(error.getMessage() + " DATA ->" + data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        }));
    }

    public static <T> void sendPUT(String url, String data, final Long id, Map<String, String> headerMap, final HttpResponseListener<String> responseListener) {

        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        StringRequestPUT putRequest = createStringRequestPUT(data, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String reponse) {
                // Success reports the caller's id as a string, not the server body, so the
                // listener can tell which record was accepted.
                responseListener.success(id.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    responseListener.error(error.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        });

        putRequest.setHeaders(headerMap);
        mRequestQueue.add(putRequest);
    }

    /**
     * Same flow as sendDataPOST, but the request carries the stored authentication headers, and
     * the error text leaves out the response body.
     */
    public static <T> void sendDataPOSTPrime(String url, String data, final HttpResponseListener<String> responseListener) {

        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
        mRequestQueue.add(createStringRequestPOSTPrime(data, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String reponse) {
                responseListener.success(reponse);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String data = new String(error.networkResponse.data);
                    responseListener.error(error.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        }));
    }

    /**
     * Each create helper applies the shared retry policy and turns off caching, so a repeated GET
     * always reaches the server.
     */
    private static StringRequestGET createStringRequestGET(String url, Response.Listener<String> sucessListener, Response.ErrorListener errorListener){
        StringRequestGET stringRequestGET = new StringRequestGET(url, sucessListener, errorListener);
        stringRequestGET.setRetryPolicy(getRetryPolicy());
        stringRequestGET.setShouldCache(false);
        return stringRequestGET;
    }

    private static StringRequestPOST createStringRequestPOST(String data, String url, Response.Listener<String> sucessListener, Response.ErrorListener errorListener){
        StringRequestPOST stringRequestPOST = new StringRequestPOST(data, url, sucessListener, errorListener);
        stringRequestPOST.setRetryPolicy(getRetryPolicy());
        stringRequestPOST.setShouldCache(false);
        return stringRequestPOST;
    }

    private static StringRequestPOSTPrime createStringRequestPOSTPrime(String data, String url, Response.Listener<String> sucessListener, Response.ErrorListener errorListener){
        StringRequestPOSTPrime stringRequestPOSTPrime = new StringRequestPOSTPrime(data, url, sucessListener, errorListener);
        stringRequestPOSTPrime.setRetryPolicy(getRetryPolicy());
        stringRequestPOSTPrime.setShouldCache(false);
        return stringRequestPOSTPrime;
    }

    private static StringRequestPUT createStringRequestPUT(String data, String url, Response.Listener<String> sucessListener, Response.ErrorListener errorListener){
        StringRequestPUT stringRequestPUT = new StringRequestPUT(data, url, sucessListener, errorListener);
        stringRequestPUT.setRetryPolicy(getRetryPolicy());
        stringRequestPUT.setShouldCache(false);
        return stringRequestPUT;
    }



    private static RetryPolicy getRetryPolicy(){
        // Zero retries means exactly one attempt, which may last up to TIME_OUT_MILIS. The backoff
        // multiplier therefore never comes into play.
        return new DefaultRetryPolicy(TIME_OUT_MILIS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Returns cached bytes when present. Otherwise it downloads the image and caches it before
     * returning. On any exception it returns null and caches nothing. The finally block closes the
     * stream and disconnects on both paths.
     */
    public static byte[] loadImage(final String imageURL) {

        //verifica se ja armazenou no cache
        byte[] byteImageCache = URLImageCache.getInstance().getImage(imageURL);
        if (byteImageCache != null) {
            return byteImageCache;
        }

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL urlImage = new URL(imageURL);
            urlConnection = (HttpURLConnection) urlImage.openConnection();
            urlConnection.connect();
            in = urlConnection.getInputStream();

            byte[] byteImage = getBytes(in);
            URLImageCache.getInstance().putImage(imageURL, byteImage);
            return byteImage;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }


    public static void sendDataJson(final String url, final String jsonRequest, Response.Listener<String> responseJsonListener) {
        RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        // Failures are only logged; the caller's listener is never told about them.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.i("ERROR", "Error: " + ex);
            }
        };

        StringRequest request = new StringRequestPOST(jsonRequest, url, responseJsonListener, errorListener);

        request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILIS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Blocking binary POST. The listener serializes the body, the reply is awaited for up to 120
     * s, and the listener reads it from a DataInputStream. Timeouts and other exceptions go to
     * Crashlytics and are swallowed, and an OutOfMemoryError only triggers a GC. The one failure
     * the caller sees is the old-model signal.
     */
    public static void sendData(final String url, HttpListener listener) throws RuntimeException {
        boolean oldModel = false;
        try {
            Log.i("DATA", "Sending data VOLLEY +  " + url);
            byte[] requestByteArray = listener.serialize();
            RequestFuture<byte[]> future = RequestFuture.newFuture();
            ByteRequest request = new ByteRequest(Request.Method.POST, url, requestByteArray, future);
            request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILIS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);
            RequestQueue mRequestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());
            mRequestQueue.add(request);


            byte[] serverResponse = future.get(TIME_OUT_SECONDS, TimeUnit.SECONDS);
            
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serverResponse);

            DataInputStream serverResponseStream = new DataInputStream(byteArrayInputStream);
            try {
                listener.requestCompleted(serverResponseStream);
            } catch (BaseHttpListener.ConnectionError ex) {
                // code 13: old model set; other connection errors are ignored
                if (ex.getCode() == BaseHttpListener.ConnectionError.REGISTERING_OLD_MODEL) {
                    oldModel = true;
                }
            } finally {
                // Both streams wrap an in-memory array, so closing them here releases no network
                // resource.
                byteArrayInputStream.close();
                serverResponseStream.close();
            }
        } catch (Exception e) {
            System.gc();
            FirebaseCrashlyticsUtils.saveException(e);

        } catch (OutOfMemoryError oome) {
            System.gc();
        }
        // Thrown after the try block ends, so the generic catch above cannot swallow it.
        if (oldModel) {
            throw new RuntimeException("Old Model setted.");
        }


    }

    /**
     * Binary request whose reply is the raw response bytes. The same future acts as the error
     * listener, through super, and as the success sink, through deliverResponse.
     */
    private static class ByteRequest<T extends HttpListener> extends Request<byte[]> {

        private final byte[] byteArray;
        private final RequestFuture<byte[]> requestFuture;

        public ByteRequest(int method, String url, byte[] byteArray, RequestFuture<byte[]> requestFuture) {
            super(method, url, requestFuture);
            this.byteArray = byteArray;
            this.requestFuture = requestFuture;

        }

        @Override
        protected void deliverResponse(byte[] serverResponse) {
            requestFuture.onResponse(serverResponse);
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return byteArray;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Sends only a fixed version header with the value "2"; no authentication headers are
            // added here.
            Map<String, String> params = new HashMap<String, String>();
            params.put("X-PrimeBuilder-Version", "2");
            return params;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse serverResponse) {
            return Response.success(serverResponse.data, HttpHeaderParser.parseCacheHeaders(serverResponse));
        }


    }



    private static byte[] getBytes(InputStream inputStream) throws IOException {

        // For a ByteArrayInputStream, available() equals the remaining bytes, so a single read
        // fills the buffer. Other streams are copied in 1024-byte chunks until read returns -1.
        if (inputStream instanceof ByteArrayInputStream) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);
            return buffer;
        }


        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

}
