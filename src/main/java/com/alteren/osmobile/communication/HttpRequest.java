/*
 * Sends one POST whose body is the bytes from the listener's serialize, as
 * application/octet-stream, then hands the response stream to the listener's requestCompleted.
 * Both streams are closed and the connection disconnected in finally blocks, even when the
 * listener throws.
 */
package com.alteren.osmobile.communication;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    /**
     * Read timeout of 150 s; the connect timeout below is 60 s, both in milliseconds.
     */
    private static final int TIMEOUT = 150000;
    private static final int CONNECT_TIMEOUT = 60000;

    public static void sendData(String sUrl, HttpListener listener) throws Exception {
        transferData(sUrl, listener);
    }

    private static void transferData(String sUrl, HttpListener listener) throws Exception {
        HttpURLConnection connection;
        byte[] buffer;
        try {
            buffer = listener.serialize();
            URL url = new URL(sUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Fixed-length mode sends the body with a Content-Length of the serialized size
            // instead of buffering it in the connection, so the buffer must be complete before
            // connecting.
            connection.setFixedLengthStreamingMode(buffer.length);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.connect();
        } catch (OutOfMemoryError err) {
            throw err;
        } catch (Exception ex) {
            throw ex;
        }

        try {
            BufferedOutputStream dos = new BufferedOutputStream(connection.getOutputStream());
            try {
                dos.write(buffer);
                dos.flush();
            } finally {
                dos.close();
                System.gc();
            }
            DataInputStream dis = new DataInputStream(connection.getInputStream());
            try {
                listener.requestCompleted(dis);
            } finally {
                dis.close();
            }
        } finally {
            try {
                connection.disconnect();
            } catch (OutOfMemoryError err) {
                throw err;
            } catch (Exception e) {
                throw e;
            }
        }
    }
}
