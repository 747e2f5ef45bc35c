/*
 * Sends the excluded rows grouped by schema. It lists the distinct schema ids, builds the headers
 * once, then for each schema serializes that schema's rows and starts an asynchronous PUT. Rows
 * are removed only inside the success callback, so the loop returns before any deletion happens.
 */
package com.alteren.osmobile.communication;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Token;
import com.alteren.osmobile.model.resourceDynamic.ResourceExcludedData;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceExcludedDataRepository;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Uploads the rows deleted from dynamic resources, one call per schema: PUT API +
 * "v1/metadatas/<idMetadata>/excluded" with [{"idMetadata":long,"data":[{col:value}]}] (its
 * ResourceExcludedData rows), token headers as for the schemas; a 2xx answer deletes those rows.
 */
public class RestWebServiceSendMetadataExcluded {

    private static final String URL_EXCLUDED = "/excluded";

    public static void sendExcludedData() {
        final ResourceExcludedDataRepository repository = RepositoryFactory.getInstance().createResourceExcludedDataRepository();
        // With no excluded rows, the method returns before a token is read or any header is built.
        List<ResourceExcludedData> schemas = repository.listIdMetadata();
        if (schemas.isEmpty()) return;

        // The same header map is passed to every request in the loop.
        HashMap<String, String> headers = createHeaders(TokenManager.getToken());
        for (ResourceExcludedData schema : schemas) {
            Long idMetadata = schema.getIdMetadata();
            String data = DataSerializer.getInstance().toJson(repository.findByIdMetadata(idMetadata));
            // For idMetadata 7, the URL is the metadata base followed by "/7/excluded".
            String url = RestWebserviceSchemaMetadata.getBaseMetadaURL() + "/" + idMetadata + URL_EXCLUDED;
            VolleyFacade.sendPUT(url, data, idMetadata, headers, new HttpResponseListener<String>() {
                @Override
                public void success(String id) {
                    // The string handed to success is parsed back into a Long, and the rows stored
                    // under that id are deleted.
                    repository.deleteByIdMetadata(Long.valueOf(id));
                }

                @Override
                public void error(String message) {
                    // The failure is only reported, so that schema's rows stay stored and go out
                    // again on the next call.
                    FirebaseCrashlyticsUtils.saveException(new RuntimeException(message));
                }
            });
        }
    }

    private static HashMap<String, String> createHeaders(Token token) {
        HashMap<String, String> headers = new HashMap<>();
        // A token type "Bearer" with access token "abc" gives the header value "Bearer abc".
        headers.put("Authorization", token.getTokenType() + " " + token.getAccessToken());
        headers.put("Accept", "application/json");
        // The empty-string concatenation turns the company value into its string form.
        headers.put("X-Company", "" + RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getCompany());
        return headers;
    }
}
