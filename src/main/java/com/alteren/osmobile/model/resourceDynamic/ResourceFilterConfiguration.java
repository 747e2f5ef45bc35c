package com.alteren.osmobile.model.resourceDynamic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * How a filter is shown (label, initial text, visibility) and the columns its text is matched
 * against.
 */
public class ResourceFilterConfiguration implements Serializable {

    private static final long serialVersionUID = -7338052806213520919L;

    private String label;
    @JsonProperty("default")
    private String defaultValue;
    private List<String> fields;
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * An empty default counts as none.
     */
    public boolean hasDefaultValue() {
        return defaultValue != null && !defaultValue.isEmpty();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
