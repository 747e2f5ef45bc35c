/*
 * Asks the server for the latest app version by posting a serialized RequestDownloadLastVersion to
 * a path under the stored URL and reading back a NewVersionDownloadInfo. One shared instance is
 * created lazily. Failures are wrapped in PrimeAndroidAppException rather than replaced by a
 * default.
 */
package com.alteren.osmobile.communication;

import android.content.Context;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import org.apache.http.message.BasicHeader;

/**
 * Serviço que verifica as atualizações do servidor.
 */
public class RestWebserviceGetLastVersion extends WebServiceComun {

    /**
     * Relative path appended straight to the stored URL, like the relative paths in the other
     * services.
     */
    private static final String CHECK_LAST_VERSION = "Security/CheckLastVersion/";

    /**
     * Public and not final; getInstance fills it on first use and returns the same object
     * afterwards unless it is reassigned.
     */
    public static RestWebserviceGetLastVersion instance;

    public static RestWebserviceGetLastVersion getInstance() {
        if (instance == null) {
            instance = new RestWebserviceGetLastVersion();
        }
        return instance;
    }

    public NewVersionDownloadInfo getNextVersion(Context context, RequestDownloadLastVersion request) throws PrimeAndroidAppException {
        try {
            Authentication authentication = getCurrentAuthentication(context);
            // Joined with no separator, so a stored URL ending in a slash yields a path ending in
            // Security/CheckLastVersion/. A null authentication throws here and reaches the caller
            // as the wrapped exception.
            String url = authentication.getUrl().concat(CHECK_LAST_VERSION);

            String data = DataSerializer.getInstance().toJson(request);
            String result = sendDataPOST(url, data);

            return DataSerializer.getInstance().toObject(result, NewVersionDownloadInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrimeAndroidAppException(e);
        }
    }

    private Authentication getCurrentAuthentication(Context context) {
        return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
    }

    @Override
    public BasicHeader[] getHeaders() {
        // Replaces the base class headers with a JSON body type and a JSON reply, matching what
        // DataSerializer produces for getNextVersion.
        BasicHeader[] headers = new BasicHeader[2];

        headers[0] = new BasicHeader("Content-type", "application/json");
        headers[1] = new BasicHeader("Accept", "application/json");

        return headers;
    }
}
