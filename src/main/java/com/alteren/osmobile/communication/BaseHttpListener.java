/*
 * Base for HTTP response handlers: requestCompleted runs the listener's deserialize and then the
 * afterDeserialize hook, passing a ConnectionError through unchanged while any other failure is
 * reported to Crashlytics and turned into a RuntimeException.
 */
package com.alteren.osmobile.communication;

import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.DataInputStream;

public abstract class BaseHttpListener implements HttpListener {

    public static class ConnectionError extends Exception {

        public static final int MAX_OS_EXCEED = 10;
        public static final int REGISTERING_OS_ERROR = 11;
        public static final int REGISTERING_OS_DB_ERROR = 12;
        public static final int REGISTERING_OLD_MODEL = 13;

        int code;

        public ConnectionError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    @Override
    public void requestCompleted(DataInputStream dis) throws ConnectionError {
        try {
            deserialize(dis);
            afterDeserialize();
        } catch (ConnectionError ex) {
            throw ex;
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            treatResponseNotSucessful();
        }
    }

    private void treatResponseNotSucessful() {
        throw new RuntimeException("Erro na deserializacao");
    }

    /**
     * Runs only after deserialize succeeds; it does nothing unless overridden and may throw
     * ConnectionError to fail the request.
     */
    public void afterDeserialize() throws ConnectionError {
    }
}
