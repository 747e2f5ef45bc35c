/*
 * Requests resource metadata schemas. getMetadata pairs the stored Authentication with the
 * last-update value from ConfigPreferences, serializes them as JSON under "RequestAuthentication"
 * and "LastUpdate", and posts it to Metadata/Sync/ through the inherited sendDataPOST. It returns
 * that call's result as a ResponseEnveloper, and it only reads the stored last-update value, never
 * writing it.
 */
package com.alteren.osmobile.communication;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.ConfigPreferences;

import java.util.List;

public class RestWebServiceMetadata extends WebServiceBase {
    /**
     * Request body; both fields are written under their annotated names even though lastUpdate has
     * no getter.
     */
    public static class RequestEnveloper {
        @JsonProperty("RequestAuthentication")
        private Authentication authentication;
        @JsonProperty("LastUpdate")
        private String lastUpdate;

        public RequestEnveloper(Authentication authentication, String lastUpdate) {
            this.authentication = authentication;
            this.lastUpdate = lastUpdate;
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

    }

    /**
     * Reply with an authentication status, for which STATUS_AUTHENTICATION_SUCESS is 0, and the
     * ResourceMetadataSchema list.
     */
    public static class ResponseEnveloper {

        public final static int STATUS_AUTHENTICATION_SUCESS = 0;

        private int authenticationStatus;
        private List<ResourceMetadataSchema> resources;

        public int getAuthenticationStatus() {
            return authenticationStatus;
        }

        public void setAuthenticationStatus(int authenticationStatus) {
            this.authenticationStatus = authenticationStatus;
        }

        public List<ResourceMetadataSchema> getResources() {
            return resources;
        }

        public void setResources(List<ResourceMetadataSchema> resources) {
            this.resources = resources;
        }
    }

    private static final String URL_METADATA = "Metadata/Sync/";

    public ResponseEnveloper getMetadata(Context context) {
        Log.i("OSMOBILE", "SEND REQUEST");
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

        // When nothing is stored under METADATA_SYNC_LAST_UPDATE, the preference default is sent.
        String lastupdateString = ConfigPreferences.getConfig(context, "METADATA_SYNC_LAST_UPDATE", ConfigPreferences.METADATA_SYNC_LAST_UPDATE_DEFAULT_VALUE);
        RequestEnveloper enveloper = new RequestEnveloper(authentication, lastupdateString);

        String data = DataSerializer.getInstance().toJson(enveloper);
        String url = getBaseUrl(authentication) + URL_METADATA;

        return sendDataPOST(url, data, ResponseEnveloper.class);
    }

    /**
     * Returns null without authentication or with an empty URL, otherwise the stored URL that the
     * sync path is appended to.
     */
    private static String getBaseUrl(Authentication authentication) {
        if(authentication == null || authentication.getUrl().equals("")) return null;
        return authentication.getUrl();
    }
}
