/*
 * Serializable so a whole filter list can be kept as bytes inside ResourceMetadataSchema. name,
 * type and required have setters only, while the configuration holding label, default and matched
 * columns can also be read back.
 */
package com.alteren.osmobile.model.resourceDynamic;

import java.io.Serializable;

/**
 * Search field of a dynamic resource list.
 */
public class ResourceFilter implements Serializable {

    private static final long serialVersionUID = 3377160930617425028L;

    private String name;
    private int type;
    private boolean required;
    private ResourceFilterConfiguration configuration;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ResourceFilterConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ResourceFilterConfiguration configuration) {
        this.configuration = configuration;
    }
}
