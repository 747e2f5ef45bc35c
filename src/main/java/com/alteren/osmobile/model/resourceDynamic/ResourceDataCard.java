/*
 * Wraps one row of a dynamic resource as a map from column name to string value, read through a
 * schema of ResourceField entries. Construction calls loadMetada, which scans the schema once: it
 * sets the edit flag, records the last field of each special type (identifier, selection,
 * decrementer, version) and keeps each field's configuration by name. The other methods read these
 * cached references to pull special values, build a display text that hides special and invisible
 * columns, and flip or test the selection flag. Only resourceDatas lacks @JsonIgnore among the
 * fields.
 */
package com.alteren.osmobile.model.resourceDynamic;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ResourceDataCard implements Serializable {


    @JsonIgnore
    private boolean possibleToEdit;
    @JsonIgnore
    private boolean updated;

    /**
     * Column name to value; every lookup, selection change and generated string reads or writes
     * this map, which the constructor and setter take as given rather than copying.
     */
    private HashMap<String,String> resourceDatas = new HashMap<>(); // column name - value


    /**
     * Field configuration keyed by field name, in schema order; a later field with the same name
     * replaces the earlier entry.
     */
    @JsonIgnore
    private LinkedHashMap<String,HashMap<String,String>> fieldNameConfiguration = new LinkedHashMap<>();

    @JsonIgnore
    private ResourceField fieldNameIdentifier;

    @JsonIgnore
    private ResourceField fieldNameVersion;

    @JsonIgnore
    private ResourceField fieldNameDecrementer;

    @JsonIgnore
    private ResourceField fieldNameSelection;

    @JsonIgnore
    private ResourceMetadataSchema resourceMetadataSchema;


    /**
     * The schema's getFields must return a list, since loadMetada iterates it before the data map
     * is stored.
     */
    public ResourceDataCard(ResourceMetadataSchema resourceMetadataSchema, HashMap<String,String> resourceDatas){

        loadMetada(resourceMetadataSchema);

        this.resourceDatas = resourceDatas;

    }

    /**
     * Resets possibleToEdit to false, then sets it to true as soon as any field is not read-only,
     * so an empty schema gives false. Special-field references are assigned only when a matching
     * type is seen, so if several fields share a special type the last one wins, and a type absent
     * from the schema leaves its reference as before.
     */
    public void loadMetada(ResourceMetadataSchema resourceMetadataSchema){

        this.resourceMetadataSchema = resourceMetadataSchema;

        List<ResourceField> resourceFields = resourceMetadataSchema.getFields();

        possibleToEdit = false;

        for (ResourceField resourceField: resourceFields){

            if (!resourceField.isReadOnly()){
                possibleToEdit = true;
            }

            switch (resourceField.getType()){

                case ResourceField.IDENTY_TYPE:
                    fieldNameIdentifier = resourceField;
                    break;

                case ResourceField.SELECTION_TYPE:
                    fieldNameSelection = resourceField;
                    break;

                case ResourceField.DECREMENTER_TYPE:
                    fieldNameDecrementer = resourceField;
                    break;

                case ResourceField.VERSION_TYPE:
                    fieldNameVersion = resourceField;
                    break;
            }

            // Every field's configuration is stored here, special or not, so toPreparedString can
            // find labels and visibility by column name.
            fieldNameConfiguration.put(resourceField.getName(),resourceField.getConfiguration());

        }


    }

    /**
     * Re-runs the scan on the schema already held, picking up changes made to that schema's field
     * list.
     */
    public void reloadMetadata(){

        loadMetada(resourceMetadataSchema);

    }

    public HashMap<String, String> getResourceDatas() {
        return resourceDatas;
    }

    public void setResourceDatas(HashMap<String, String> resourceDatas) {
        this.resourceDatas = resourceDatas;
    }

    /**
     * Writes "true" or "false" under the selection column; with no selection field in the schema
     * the call does nothing.
     */
    public void changeSelectionValue(boolean value){

        if (fieldNameSelection != null) {
            String fieldName = fieldNameSelection.getName();
            resourceDatas.put(fieldName, String.valueOf(value));
        }

    }

    /**
     * Returns true when there is no selection field or the row has no value for it; otherwise true
     * only for the exact string "true", so "TRUE" or "yes" give false.
     */
    public boolean isThisDatashouldProceedToSDRStep(){

        boolean proceed = true;

        if (fieldNameSelection == null){
            return proceed;
        }

        String fieldName = fieldNameSelection.getName();

        if (!resourceDatas.containsKey(fieldName)){
            return proceed;
        }

        String value = resourceDatas.get(fieldName);

        proceed = value.equals("true");

        return proceed;

    }

    /**
     * Builds a block per visible, non-special column: a newline, the label (or the column name
     * when the column has no stored configuration), two spaces, the value and a newline. For
     * example a column qty with label Quantity and value 3 gives "\nQuantity  3\n". Column order
     * follows the HashMap's iteration.
     */
    public String toPreparedString(){

        StringBuilder sb = new StringBuilder();

        Set<String> keyValue = resourceDatas.keySet();

        for (String fieldName: keyValue){

            HashMap<String,String> fieldConfig = fieldNameConfiguration.get(fieldName);

            if (!isASpecialField(fieldName)  && isVisible(fieldConfig)){

                String value = resourceDatas.get(fieldName);
                /* append field label and value */
                sb.append("\n");
                sb.append(fieldConfig != null ? fieldConfig.get(ResourceField.CONFIGURATION_LABEL) : fieldName).append("  ").append(value).append("\n");

            }

        }

        return sb.toString();

    }

    /**
     * A column is shown unless its configuration has a visible entry that is not exactly "true";
     * missing configuration or key means visible.
     */
    @JsonIgnore
    private boolean isVisible(HashMap<String,String> configField){

        if (configField != null && configField.containsKey(ResourceField.CONFIGURATION_VISIBLE)){

            return configField.get(ResourceField.CONFIGURATION_VISIBLE).equals("true");

        }

        return true;

    }

    /**
     * Special columns are the fixed decrementer-selected key plus the names of the four special
     * fields; absent fields contribute an empty name.
     */
    @JsonIgnore
    private boolean isASpecialField(String fieldName){

        return (fieldName.equals(getDecrementerSelectedFieldName())
                ||  fieldName.equals(getNameSafely(fieldNameSelection))
                || fieldName.equals(getNameSafely(fieldNameVersion))
                || fieldName.equals(getNameSafely(fieldNameDecrementer))
                || fieldName.equals(getNameSafely(fieldNameIdentifier)));

    }

    @JsonIgnore
    public boolean isUpdated() {
        return updated;
    }

    @JsonIgnore
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    @JsonIgnore
    public ResourceField getIdentifierField() {
        return fieldNameIdentifier;
    }

    /**
     * Requires an identifier field in the schema; the label entry wins, else the field name.
     */
    @JsonIgnore
    public String getIdentifierFieldLabel(){

        HashMap<String,String> fieldConfig = fieldNameIdentifier.getConfiguration();

        if (fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL)){

            return fieldConfig.get(ResourceField.CONFIGURATION_LABEL);

        } else {

            return fieldNameIdentifier.getName();

        }

    }

    @JsonIgnore
    public String getDecrementerFieldLabel(){

        HashMap<String,String> fieldConfig = fieldNameDecrementer.getConfiguration();

        if (fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL)){

            return fieldConfig.get(ResourceField.CONFIGURATION_LABEL);

        } else {

            return fieldNameDecrementer.getName();

        }

    }

    /**
     * Joins label and labelSelected with a space only when both are configured; if either is
     * missing it falls back to the bare field name rather than the label alone.
     */
    @JsonIgnore
    public String getDecrementerFieldLabelSelectedComplete(){

        HashMap<String,String> fieldConfig = fieldNameDecrementer.getConfiguration();

        if (fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL) && fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL_SELECTED)){

            return fieldConfig.get(ResourceField.CONFIGURATION_LABEL) + " " + fieldConfig.get(ResourceField.CONFIGURATION_LABEL_SELECTED);

        } else {

            return fieldNameDecrementer.getName();

        }

    }

    @JsonIgnore
    public ResourceField getDecrementerField() {
        return fieldNameDecrementer;
    }

    @JsonIgnore
    public ResourceField getVersionField() {
        return fieldNameVersion;
    }

    @JsonIgnore
    public String getVersionFieldLabel(){

        HashMap<String,String> fieldConfig = fieldNameVersion.getConfiguration();

        if (fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL)){

            return fieldConfig.get(ResourceField.CONFIGURATION_LABEL);

        } else {

            return fieldNameVersion.getName();

        }

    }

    @JsonIgnore
    public String getSelectionFieldLabel(){

        HashMap<String,String> fieldConfig = fieldNameSelection.getConfiguration();

        if (fieldConfig.containsKey(ResourceField.CONFIGURATION_LABEL)){

            return fieldConfig.get(ResourceField.CONFIGURATION_LABEL);

        } else {

            return fieldNameSelection.getName();

        }

    }

    @JsonIgnore
    public ResourceField getSelectionField() {
        return fieldNameSelection;
    }

    @JsonIgnore
    public String getIdentifier() {
        return getSpecialDataSafely(fieldNameIdentifier);
    }

    @JsonIgnore
    public String getVersion() {
        return getSpecialDataSafely(fieldNameVersion);
    }

    @JsonIgnore
    public String getDecrementerValue() {
        return getSpecialDataSafely(fieldNameDecrementer);
    }

    /**
     * Reads the fixed key from getDecrementerSelectedFieldName, returning an empty string when the
     * row lacks it.
     */
    @JsonIgnore
    public String getDecrementerSelectedValue() {
        String decrementerSelectedFieldName = getDecrementerSelectedFieldName();
        if (resourceDatas.containsKey(decrementerSelectedFieldName)){
            return resourceDatas.get(decrementerSelectedFieldName);
        }
        return "";
    }

    @JsonIgnore
    public String getSelection() {
        return getSpecialDataSafely(fieldNameSelection);
    }

    /**
     * Returns the row's value for the field's column, or an empty string when the field is null or
     * the row has no such column.
     */
    public String getSpecialDataSafely(ResourceField field){

        String fieldName = getNameSafely(field);

        if (resourceDatas.containsKey(fieldName)){
            return resourceDatas.get(fieldName);
        }
        return "";

    }

    private String getNameSafely(ResourceField field){

        if (field == null){
            return "";
        }

        return field.getName();
    }

    /**
     * Any exception, such as no selection field, no configuration or no multiple entry, yields
     * true; otherwise true only for the exact string "true".
     */
    public boolean isMultipleSelection(){

        try {

            return getSelectionField().getConfiguration().get(ResourceField.CONFIGURATION_MULTIPLE).equals("true");

        } catch (Exception e){

            return true;

        }

    }

    public boolean isPossibleToEdit(){

        return possibleToEdit;

    }

    /**
     * Concatenates each column name directly followed by its value, in map iteration order, with
     * no separator; a row {a=1} gives "a1".
     */
    public String generateUniqueString(){

        Set<String> keyValue = resourceDatas.keySet();

        StringBuilder sb = new StringBuilder();

        for (String fieldName: keyValue){

            String value = resourceDatas.get(fieldName);

            sb.append(fieldName).append(value);

        }

        return sb.toString();

    }

    /**
     * Despite the parameter name, this looks up the row's value by column name and returns null
     * when absent.
     */
    @JsonIgnore
    public String getSearchString(String label){

        return resourceDatas.get(label);

    }

    public ResourceMetadataSchema getResourceMetadataSchema() {
        return resourceMetadataSchema;
    }

    /**
     * A fixed column key that is not part of the schema and is treated as special, so it never
     * appears in toPreparedString.
     */
    public String getDecrementerSelectedFieldName(){

        return "_mobileDecrementerSelected";

    }

}
