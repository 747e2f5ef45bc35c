package com.alteren.osmobile.ui.vo;

/**
 * Row of the offline model adapters: the name of one model.
 */
public class OfflineModelDescription {

    private String modelName;

    public String getModelName() {
        return modelName;
    }
}
