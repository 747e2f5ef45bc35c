/*
 * Asks the server, in one blocking POST, which mobile resources and resource JSON entries were
 * added, removed or changed. getInfo serializes the ResourceInfoRequest and reads the stored
 * Authentication for the base URL and the company header. It posts to Resource/GetInfo and
 * deserializes the reply into InfoResult. Any exception yields a fresh InfoResult whose six lists
 * are empty, so hasAchangeOnResources reports no change after a failed call.
 */
package com.alteren.osmobile.communication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.communication.requests.ResourceInfoRequest;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Serviço que verifica as atualizações de recursos do servidor.
 */
public class RestWebserviceResourceGetInfo extends WebServiceComun {

    /**
     * Relative path joined to the stored URL with no separator added.
     */
    private static final String RESOURCE_INFO_URL = "Resource/GetInfo";

    public InfoResult getInfo(ResourceInfoRequest resourceInfoRequest) {
        try {
            String data = getSerializer().toJson(resourceInfoRequest);

            // Read on each call; when none is stored, the company lookup below throws and the
            // method returns the default result.
            Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

            Map<String, String> header = new HashMap<>();
            // Same header set as the service-request info call: protocol version 2, the company
            // code as text, a text/plain body type and a JSON reply.
            header.put("X-PrimeBuilder-Version", "2");
            header.put("X-Company", authentication.getCompany() + "");
            header.put("Content-Type", "text/plain");
            header.put("Accept", "application/json");

            String result = sendDataPOSTWithHeaders(getBaseUrl(authentication) + RESOURCE_INFO_URL, data, header);
            return getSerializer().toObject(result, InfoResult.class);

        } catch (Exception e) {
            e.printStackTrace();
            return new InfoResult();
        }
    }

    /**
     * Null when there is no authentication or its URL is empty.
     */
    private static String getBaseUrl(Authentication auth) {
        return auth != null && !auth.getUrl().equals("") ? auth.getUrl() : null;
    }

    /**
     * Every array here starts as an empty array, unlike the service-request reply, so a key the
     * server leaves out reads as no change instead of null. Each annotation renames the property
     * for its getter and setter too.
     */
    public static class InfoResult {

        /**
         * Bound through its getter and setter; 0 in the fallback result.
         */
        private int authenticationStatus;

        // MobileResources
        @JsonProperty("newMobileResources")
        private String[] newResourceCodes = new String[0];
        @JsonProperty("removedMobileResources")
        private String[] removeResourceCodes = new String[0];
        @JsonProperty("changedMobiledResources")
        private String[] updateResourceCodes = new String[0];

        // MobileResourcesJson
        @JsonProperty("newMobileResourcesJson")
        private String[] newResourceJsonCodes = new String[0];
        /**
         * The JSON-resource codes are kept in their own three lists, apart from the plain resource
         * codes above, and both sets count toward hasAchangeOnResources.
         */
        @JsonProperty("removedMobileResourcesJson")
        private String[] removeResourceJsonCodes = new String[0];
        @JsonProperty("changedMobiledResourcesJson")
        private String[] updateResourceJsonCodes = new String[0];

        public int getAuthenticationStatus() {
            return authenticationStatus;
        }

        public void setAuthenticationStatus(int authenticationStatus) {
            this.authenticationStatus = authenticationStatus;
        }

        public String[] getNewResourceCodes() {
            return newResourceCodes;
        }

        public void setNewResourceCodes(String[] newResourceCodes) {
            this.newResourceCodes = newResourceCodes;
        }

        public String[] getRemoveResourceCodes() {
            return removeResourceCodes;
        }

        public void setRemoveResourceCodes(String[] removeResourceCodes) {
            this.removeResourceCodes = removeResourceCodes;
        }

        public String[] getUpdateResourceCodes() {
            return updateResourceCodes;
        }

        public void setUpdateResourceCodes(String[] updateResourceCodes) {
            this.updateResourceCodes = updateResourceCodes;
        }

        public String[] getNewResourceJsonCodes() {
            return newResourceJsonCodes;
        }

        public void setNewResourceJsonCodes(String[] newResourceJsonCodes) {
            this.newResourceJsonCodes = newResourceJsonCodes;
        }

        public String[] getRemoveResourceJsonCodes() {
            return removeResourceJsonCodes;
        }

        public void setRemoveResourceJsonCodes(String[] removeResourceJsonCodes) {
            this.removeResourceJsonCodes = removeResourceJsonCodes;
        }

        public String[] getUpdateResourceJsonCodes() {
            return updateResourceJsonCodes;
        }

        public void setUpdateResourceJsonCodes(String[] updateResourceJsonCodes) {
            this.updateResourceJsonCodes = updateResourceJsonCodes;
        }

        /**
         * True when any of the six lists holds at least one code. For example, a reply whose only
         * content is one changed JSON resource code returns true, while the fallback result
         * returns false.
         */
        public boolean hasAchangeOnResources() {
            return !isEmpty(newResourceCodes) || !isEmpty(removeResourceCodes) ||
                    !isEmpty(updateResourceCodes) || !isEmpty(newResourceJsonCodes) ||
                    !isEmpty(removeResourceJsonCodes) || !isEmpty(updateResourceJsonCodes);
        }

        /**
         * Null counts as empty because a setter or an explicit JSON null can replace the empty
         * default.
         */
        private static boolean isEmpty(String[] payload) {
            return payload == null || payload.length == 0;
        }
    }
}
