/*
 * Plain holder for one image upload request: the image URL, its length, its name and a storage
 * settings number, each set and read through a pair of accessors with no checks.
 */
package com.alteren.osmobile.model;

public class StorageImageRequest {
    private String imageUrl;
    private int imageLength;
    private String imageName;
    private int storageSettings;

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The parameter is named imageUri but fills imageUrl.
     */
    public void setImageUrl(String imageUri) {
        this.imageUrl = imageUri;
    }

    public int getImageLength() {
        return imageLength;
    }

    public void setImageLength(int imageLength) {
        this.imageLength = imageLength;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getStorageSettings() {
        return storageSettings;
    }

    public void setStorageSettings(int storageSettings) {
        this.storageSettings = storageSettings;
    }
}
