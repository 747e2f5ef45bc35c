package com.alteren.osmobile.communication.basics;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.util.Map;

/**
 * Blocking JSON POST over the Apache client: the body is sent as UTF-8 text and the response body
 * is returned as a String. A missing answer or a status of 400 or more is an HttpConnectionException.
 */
@SuppressWarnings("deprecation")
public class WebServiceComun {

    private static final String UTF_8 = "UTF-8";
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int TIMEOUT = 150000;

    /**
     * Sent with the headers of getHeaders.
     */
    public String sendDataPOST(String url, String data) throws HttpConnectionException {
        HttpPost post = new HttpPost(url);
        post.setHeaders(getHeaders());
        return execute(post, data);
    }

    /**
     * Sent with the given headers only.
     */
    public String sendDataPOSTWithHeaders(String url, String data, Map<String, String> headers) throws HttpConnectionException {
        HttpPost post = new HttpPost(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            post.setHeader(header.getKey(), header.getValue());
        }
        return execute(post, data);
    }

    /**
     * No headers unless a subclass names them.
     */
    public BasicHeader[] getHeaders() {
        return new BasicHeader[0];
    }

    public DataSerializer getSerializer() {
        return DataSerializer.getInstance();
    }

    private String execute(HttpPost post, String data) throws HttpConnectionException {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            post.setEntity(new StringEntity(data, UTF_8));
            HttpResponse response = client.execute(post);
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw new HttpConnectionException("HTTP " + status + " " + post.getURI());
            }
            return body;
        } catch (HttpConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpConnectionException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
