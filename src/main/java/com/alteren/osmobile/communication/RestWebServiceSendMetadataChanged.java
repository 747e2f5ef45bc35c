package com.alteren.osmobile.communication;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.model.resourceDynamic.JSChangedData;
import com.alteren.osmobile.persistence.JSChangedDataDAO;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import org.apache.http.message.BasicHeader;

import java.util.List;

/**
 * Uploads the metadata rows changed by scripts: POST [{"resourceName":str,"data":[{col:value}]}]
 * (the stored JSChangedData rows); they are deleted only on a "True" answer (ignoring case).
 */
public class RestWebServiceSendMetadataChanged extends WebServiceComun {

    /**
     * Failures are only reported; the rows stay and are sent again on the next synchronization.
     */
    public static void sendChangedData(String url) {
        JSChangedDataDAO changedDataDAO = JSChangedDataDAO.getInstance(ApplicationContext.getAppContext());
        List<JSChangedData> changedData = changedDataDAO.getAllElements();
        if (changedData.isEmpty()) return;

        try {
            RestWebServiceSendMetadataChanged webService = new RestWebServiceSendMetadataChanged();
            String result = webService.sendDataPOST(url, webService.getSerializer().toJson(changedData));
            if (result.equalsIgnoreCase("True")) {
                changedDataDAO.deleteAll();
            }
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    @Override
    public BasicHeader[] getHeaders() {
        BasicHeader[] headers = new BasicHeader[2];
        headers[0] = new BasicHeader("Content-type", "application/json");
        headers[1] = new BasicHeader("Accept", "application/json");
        return headers;
    }
}
