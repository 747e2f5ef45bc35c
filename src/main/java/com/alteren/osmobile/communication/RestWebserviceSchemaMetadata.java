/*
 * Downloads resource metadata schemas and their row data into local dynamic tables.
 * getMetadataSchemas fetches the schema list for the requested names through VolleyFacade, saves
 * each schema and calls getData. getData streams a gzip-compressed, SEPARATOR-delimited text body
 * over an Apache HTTP GET, taking its first line as the column names. Rows for one schema go into
 * a single database transaction; on failure the schema record is deleted and the error rethrown,
 * which also ends the loop over later schemas. Both requests carry the same token, Accept and
 * company headers, and the API root is picked from app resources according to the stored URL.
 */
package com.alteren.osmobile.communication;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.controller.impl.ProcessListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Token;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceDynamicDataBaseDao;
import com.alteren.osmobile.persistence.ResourceMetadataSchemaRepository;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RestWebserviceSchemaMetadata {
    /**
     * Appended to the chosen API root; the schema list adds /schemas and data requests add a slash
     * and the schema id.
     */
    private static final String URL_SCHEMA = "v1/metadatas";
    /**
     * Separates fields in both the header line and each data row; String.split treats it as a
     * regular expression, and it holds no special characters.
     */
    private static final String SEPARATOR = "þ";
    /**
     * 600000 ms, that is ten minutes, used for both the connect and the read timeout of the data
     * download.
     */
    private static final int TIME_OUT_MILIS = 600000;

    /**
     * Blocks until the schema list and every schema's rows have been downloaded, and throws when a
     * schema's rows fail to download. Does nothing for no names or for a null response.
     */
    public static void getMetadataSchemas(ProcessListener listener, String... metadatas) {
        if (metadatas == null || metadatas.length == 0) {
            return;
        }

        // The same header map is rebuilt for each data download in getBasicHeaders, from the
        // current token each time.
        HashMap<String, String> headers = createHeaders(TokenManager.getToken());
        String urlSchema = createURLMetadataSchemaToGet(metadatas);

        String response = VolleyFacade.sendDataGETSync(urlSchema, headers);
        if (response == null) {
            return;
        }

        // The reply body is read as a JSON array of schemas.
        List<ResourceMetadataSchema> list = DataSerializer.getInstance().toObject(response, new TypeReference<List<ResourceMetadataSchema>>(){});
        ResourceMetadataSchemaRepository resourceMetadataSchemaRepository = RepositoryFactory.getInstance().createResourceMetadataRepository();
        // Progress counter starting at 1; with three schemas the first message reads the
        // downloading text, the name, then 1, the of text and 3. It advances only when a listener
        // is present.
        int i = 1;
        for (ResourceMetadataSchema schema : list) {
            if (listener != null) {
                String downloading = ApplicationContext.getAppContext().getString(R.string.downloading);
                String of = ApplicationContext.getAppContext().getString(R.string.of);
                listener.updateStatusProgress(downloading + " " + schema.getName() + ": " + i++ + " " + of + " " + list.size());
            }

            // The schema is saved before its rows are downloaded. If the data download fails, the
            // row inserts are rolled back and the schema is deleted, so the next synchronization
            // downloads it again.
            resourceMetadataSchemaRepository.save(schema);

            RestWebserviceSchemaMetadata.getData(schema);
        }
    }

    public static void getData(ResourceMetadataSchema schema) {
        // For schema id 7 this is the API root, v1/metadatas/7?_header=true; the code below treats
        // the first line of the reply as column names.
        String urlGetData = getBaseMetadaURL() + "/" + schema.getId() + "?_header=true";
        BufferedReader reader = null;
        try {
            reader = httpRequest(urlGetData);
            String linha = reader.readLine();
            // An empty body returns before the table is created, leaving the saved schema in place
            // with no rows.
            if (linha == null) {
                return;
            }

            // Column names, in the order their values appear in every later line.
            String[] head = linha.split(SEPARATOR);
            ResourceDynamicDataBaseDao resourceDynamicDataBaseDao = new ResourceDynamicDataBaseDao(schema);
            resourceDynamicDataBaseDao.createTableIfNecessary();
            // All rows go in one transaction. setTransactionSuccessful is reached only if every
            // line was inserted; otherwise endTransaction discards them all. The exception is then
            // reported to Crashlytics and rethrown.
            resourceDynamicDataBaseDao.beginTransaction();
            try {
                while ((linha = reader.readLine()) != null) {

                    String[] fields = linha.split(SEPARATOR);
                    HashMap<String, String> valueMap = new HashMap<>();
                    // Each row is keyed by the header columns. String.split drops trailing empty
                    // strings, so short lines are padded: with columns a, b and c, a line holding
                    // only the values 1 and 2 maps to a=1, b=2, c=empty. Values beyond the last
                    // column are ignored.
                    for (int i = 0; i < head.length; i++) {
                        if (i >= fields.length) {
                            valueMap.put(head[i], "");
                        } else {
                            valueMap.put(head[i], fields[i]);
                        }
                    }
                    resourceDynamicDataBaseDao.insert(valueMap);
                }
                resourceDynamicDataBaseDao.setTransactionSuccessful();
            } finally {
                resourceDynamicDataBaseDao.endTransaction();
            }
        } catch (Exception e) {
            // Any failure, from the request, a read or an insert, is reported and wrapped in a
            // RuntimeException. getMetadataSchemas does not catch it, so schemas after this one
            // are not handled in that call.
            FirebaseCrashlyticsUtils.saveException(e);
            RepositoryFactory.getInstance().createResourceMetadataRepository().delete(schema);
            throw new RuntimeException(e);
        } finally {
            // Closing the reader also shuts down the HTTP client, through the override in
            // httpRequest.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                }
            }
        }
    }

    /**
     * Copies the header map into an array for the Apache request; the order follows HashMap
     * iteration.
     */
    private static BasicHeader[] getBasicHeaders() {
        Token token = TokenManager.getToken();
        HashMap<String, String> headers = createHeaders(token);
        BasicHeader[] headersReturn = new BasicHeader[headers.size()];

        int i = 0;
        for (String key : headers.keySet()) {
            headersReturn[i++] = new BasicHeader(key, headers.get(key));
        }

        return headersReturn;
    }

    /**
     * Authorization is the token type and access token joined by a space, and X-Company is the
     * stored company as text. A null token or a null stored authentication throws here.
     */
    private static HashMap<String, String> createHeaders(Token token) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", token.getTokenType() + " " + token.getAccessToken());
        headers.put("Accept", "text/csv");

        headers.put("X-Company", "" + RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getCompany());
        return headers;
    }

    /**
     * Needs at least one name; for the names A and B the query is ?_name=A&_name=B, added to the
     * schemas URL with the names as given.
     */
    private static String createURLMetadataSchemaToGet(String... metadatas) {
        StringBuilder metadataParameters = new StringBuilder();
        metadataParameters.append("?_name=" + metadatas[0]);
        for (int i = 1; i < metadatas.length; i++) {
            String metadata = metadatas[i];
            metadataParameters.append("&_name=").append(metadata);
        }

        return getUrlSchemas() + metadataParameters.toString();
    }
    private static String getUrlSchemas() {
        return getBaseMetadaURL().concat("/schemas");
    }

    /**
     * Picks the alpha API root when the stored URL contains alpha anywhere, otherwise the
     * production root, both read from string resources, then appends v1/metadatas.
     */
    public final static String getBaseMetadaURL() {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

        String productionURL = ApplicationContext.getAppContext().getString(R.string.url_api_production);
        String alphaURL      = ApplicationContext.getAppContext().getString(R.string.url_api_alpha);
        return (authentication.getUrl().contains("alpha") ? alphaURL : productionURL).concat(URL_SCHEMA);
    }

    private static BufferedReader httpRequest(String urlStr) throws Exception {
        HttpRequestBase httpRequest = new HttpGet(urlStr);

        BasicHeader[] headers = getBasicHeaders();
        for (BasicHeader header : headers) {
            httpRequest.addHeader(header);
        }

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT_MILIS);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_MILIS);
        final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

        HttpResponse response = httpclient.execute(httpRequest);

        // The metadata content is served gzip-compressed
        InputStream ins = response.getEntity().getContent();
        // The body is unzipped as it is read; a body that is not gzip data makes the
        // GZIPInputStream constructor throw an IOException, which getData handles like any other
        // failure.
        InputStreamReader isr = new InputStreamReader(new GZIPInputStream(ins));
        // The anonymous subclass ties the client to the reader: closing it closes the stream and
        // then shuts down the connection manager, even when the stream close fails.
        return new BufferedReader(isr) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        };
    }

}
