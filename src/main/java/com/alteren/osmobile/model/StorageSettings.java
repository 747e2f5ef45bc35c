package com.alteren.osmobile.model;

/**
 * Blob storage account and container, read from the JSON of Parameter.StorageConfiguration.
 */
public class StorageSettings {

    private String connectionstring;
    private String container;

    public String getConnectionstring() {
        return connectionstring;
    }

    public String getContainer() {
        return container;
    }
}
