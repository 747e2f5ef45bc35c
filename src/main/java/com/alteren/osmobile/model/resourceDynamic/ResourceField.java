/*
 * Describes one column of a dynamic resource: its name, a numeric type code, read-only and
 * required flags, and a string-to-string configuration map. Boolean helpers read configuration
 * entries and fall back to true on any failure. Equality and hashing use the name alone.
 */
package com.alteren.osmobile.model.resourceDynamic;

import java.io.Serializable;
import java.util.HashMap;

public class ResourceField implements Serializable {

    private static final long serialVersionUID = 1401587268774606233L;

    /**
     * Codes from 1001 up mark the special roles that ResourceDataCard picks out; the lower codes
     * describe plain value kinds.
     */
    public final static int IDENTY_TYPE = 0;
    public final static int TEXT_TYPE = 1;
    public final static int INT_TYPE = 2;
    public final static int DECIMAL_TYPE = 3;
    public final static int DATE_TIME_TYPE = 4;
    public final static int CUSTOMER_GROUP_TYPE = 5;
    public final static int BOOLEAN_TYPE = 6;
    public final static int VERSION_TYPE = 1001;
    public final static int SELECTION_TYPE = 1002;
    public final static int DECREMENTER_TYPE = 1003;

    /**
     * Keys looked up in the configuration map; values are compared as strings, with "true" as the
     * only accepted true value.
     */
    public static final String CONFIGURATION_DEFAULT_SELECTED_VALUE = "default";
    public static final String CONFIGURATION_LABEL = "label";
    public static final String CONFIGURATION_LABEL_SELECTED = "labelSelected";
    public static final String CONFIGURATION_LABEL_AVAILABLE = "labelAvailable";
    public static final String CONFIGURATION_VISIBLE = "visible";
    public static final String CONFIGURATION_MULTIPLE = "multiple";
    public static final String CONFIGURATION_EXCEL_DISREGARD = "excel-disregard";
    public static final String CONFIGURATION_READ_ONLY = "readonly";

    private String name;

    private int type;

    private boolean readOnly;

    private boolean required;

    private HashMap<String,String> configuration;



    public ResourceField(){}

    public ResourceField(String name, boolean readOnly, boolean required, int type, HashMap<String, String> configuration) {
        this.name = name;
        this.readOnly = readOnly;
        this.required = required;
        this.type = type;
        this.configuration = configuration;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Independent of the readOnly flag; a null map or a missing readonly entry throws inside the
     * try and gives true.
     */
    public boolean isReadOnlyConfig(){

        try {

            return configuration.get(ResourceField.CONFIGURATION_READ_ONLY).equals("true");

        } catch (Exception e){

            return true;

        }

    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public HashMap<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(HashMap<String, String> configuration) {
        this.configuration = configuration;
    }

    /**
     * Same rule as isReadOnlyConfig: only an entry other than "true" hides the field.
     */
    public boolean isVisible(){

        try {

            return configuration.get(ResourceField.CONFIGURATION_VISIBLE).equals("true");

        } catch (Exception e){

            return true;

        }

    }

    /**
     * Wraps the name in square brackets, so qty becomes [qty].
     */
    public String retrieveColumnName(){
        return "[" + name + "]";
    }

    /**
     * Two fields with the same name are equal even if type, flags or configuration differ, so a
     * set or map keyed by fields keeps only one per name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceField field = (ResourceField) o;

        return name != null ? name.equals(field.name) : field.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
