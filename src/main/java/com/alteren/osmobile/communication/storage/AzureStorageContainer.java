/*
 * Uploads a photo held in a StorageImage to an Azure blob container and rewrites the photo's
 * Transition so that it points at the stored blob instead of carrying the image data. The
 * constructor reads the JSON storage settings once. Each uploadImage call then resolves the
 * container and creates it if absent. It builds a request with a random blob name, attaches
 * metadata and uploads the stream. If the upload fails, the untouched transition comes back, so
 * the caller still holds the image data.
 */
package com.alteren.osmobile.communication.storage;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.StorageImage;
import com.alteren.osmobile.model.StorageImageRequest;
import com.alteren.osmobile.model.StorageSettings;
import com.alteren.osmobile.model.Transition;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

public class AzureStorageContainer {

    private final SimpleDateFormat dateFormat;
    private final StorageSettings settings;
    private final int storageId;

    public AzureStorageContainer(String configuration, int storageId) throws IOException {
        // Pattern gives a second-precision timestamp with a numeric zone offset such as +0000; the
        // one formatter instance is shared by every generateMetadata call.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        ObjectMapper mapper = new ObjectMapper();
        // Lets the configuration JSON use bare keys, e.g. {connectionstring: "...", container:
        // "..."}, which Jackson maps onto StorageSettings.
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

        this.settings = mapper.readValue(configuration, StorageSettings.class);
        this.storageId = storageId;
    }

    /**
     * Builds a new account and client from the connection string on every call rather than caching
     * them.
     */
    private CloudBlobContainer getContainer() throws Exception {
        CloudStorageAccount storageAccount = CloudStorageAccount.parse(this.settings.getConnectionstring());
        CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
        return blobClient.getContainerReference(this.settings.getContainer());
    }

    /**
     * Customer is left out only when the customer code equals the empty string. Each identifier is
     * prefixed with its kind before convertToUUID, so office 5 and customer 5 hash different
     * inputs ("office|5" vs "customer|5").
     */
    private HashMap<String, String> generateMetadata(StorageImage image) {

        HashMap<String, String> map = new HashMap<>();

        if (!"".equals(image.getCustomerCode()))
            map.put("Customer", Authentication.convertToUUID("customer|" + image.getCustomerCode()));

        map.put("UserLogin", image.getUserLogin());
        map.put("Office", Authentication.convertToUUID("office|" + image.getOfficeId()));
        // Company, workflow code and version form one key, e.g. company 3, code ABC, version 2
        // gives "workflow|3|ABC|2".
        map.put("Workflow", Authentication.convertToUUID(String.format("workflow|%s|%s|%s", image.getCompanyId(), image.getWorkflowCode(), image.getWorkflowVersion())));
        map.put("PhotoDate", this.dateFormat.format(image.getTime()));

        return map;
    }

    public Transition uploadImage(StorageImage image) throws Exception {

        // With no settings, nothing is uploaded and the transition is returned as it came.
        if (this.settings == null) return image.getTransition();

        CloudBlobContainer container = this.getContainer();
        // Creates the container on first use, so a fresh storage account needs no setup.
        container.createIfNotExists();

        // The stored URL is the container URI; the blob name travels separately in the request.
        StorageImageRequest storageImageRequest = this.generateRequest(image.getLength(), container.getUri().toString());

        CloudBlockBlob blob = container.getBlockBlobReference(storageImageRequest.getImageName());
        blob.setMetadata(this.generateMetadata(image));

        try {
            blob.upload(image.getStream(), image.getLength());
        } catch (Exception ex) {
            // if the upload fails, return the transition with the image data
            return image.getTransition();
        }

        // Reached only after a successful upload, so the transition is changed only when the blob
        // exists.
        return this.updateTransition(image.getTransition(), storageImageRequest);
    }

    private Transition updateTransition(Transition baseTransition, StorageImageRequest storageImageRequest) {

        String rawStorageImageData = DataSerializer.getInstance().toJson(storageImageRequest);

        // Takes the first key of the variables map as the photo variable, so the transition is
        // expected to hold that variable; an empty map throws ArrayIndexOutOfBoundsException.
        String photoVarName = (String) baseTransition.getVariables().keySet().toArray()[0];

        // Photo bytes are dropped and the variable now holds the serialized request, written both
        // into the transition and onto the task through TaskManager.
        baseTransition.setPhotoData(null);
        baseTransition.setVariable(photoVarName, rawStorageImageData);

        TaskManager.getInstance().putVariableValueOnTask(baseTransition, photoVarName, rawStorageImageData);

        return baseTransition;
    }

    private StorageImageRequest generateRequest(int length, String imageUrl) {
        UUID name = UUID.randomUUID();

        StorageImageRequest request = new StorageImageRequest();
        // A random UUID without dashes gives a 32-character hex blob name.
        request.setImageName(name.toString().replace("-", ""));
        request.setStorageSettings(this.storageId);
        request.setImageLength(length);
        request.setImageUrl(imageUrl);

        return request;
    }


}
