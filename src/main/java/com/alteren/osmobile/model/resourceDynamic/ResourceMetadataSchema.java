/*
 * Holds one schema both as received in JSON and as a stored row. Scalar fields are plain columns,
 * while fields, filters and data are each serialized into one blob. Each list is therefore saved
 * and loaded as a whole, and its element types must stay Serializable.
 */
package com.alteren.osmobile.model.resourceDynamic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.util.HashMap;
import java.util.List;

/**
 * Schema of a dynamic resource: its columns, search filters and, when sent along, its rows. The
 * rows themselves are kept in a table of their own (ResourceDynamicDataBaseDao).
 */
public class ResourceMetadataSchema implements EntitiePersistable {

    private static final long serialVersionUID = -5022176397510733014L;

    /**
     * Null until the DAO inserts the schema. Null or 0 makes BaseDAOOS.save insert and write the
     * new row id back here, while any other value updates the row with that id.
     */
    @PrimaryKey(autoIncrement = true)
    private Long id;
    private String name;
    private String version;
    private int type;
    /**
     * The JSON key differs in case from the field name, so without this annotation Jackson would
     * not bind the value.
     */
    @JsonProperty("readonly")
    private boolean readOnly;
    private boolean exhaustible;
    @SaveAsBytes
    private List<ResourceField> fields;
    @SaveAsBytes
    private List<ResourceFilter> filters;
    @SaveAsBytes
    private List<HashMap<String, String>> data;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isExhaustible() {
        return exhaustible;
    }

    public void setExhaustible(boolean exhaustible) {
        this.exhaustible = exhaustible;
    }

    public List<HashMap<String, String>> getData() {
        return data;
    }

    public void setData(List<HashMap<String, String>> data) {
        this.data = data;
    }

    public List<ResourceFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<ResourceFilter> filters) {
        this.filters = filters;
    }

    public List<ResourceField> getFields() {
        return fields;
    }

    public void setFields(List<ResourceField> fields) {
        this.fields = fields;
    }
}
