/*
 * Stores a resource received from a server as raw bytes together with options the user adds, and
 * turns the bytes into a list of options on demand. The data list is reparsed from byteContent on
 * each use through ResourceUtil.getListOptions, merged with the user's editable list for display,
 * and on removal the surviving data options are written back into byteContent so the next parse
 * reflects them. isValid checks that code, version, type and content have all been set.
 */
package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.alteren.osmobile.util.ResourceUtil;

import java.util.ArrayList;

/**
 * Resource whose content is kept as bytes, plus options added by the user.
 */
public class Resource implements EntitiePersistable {

    private static final long serialVersionUID = 1096451506952235143L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    private String serverCode;
    private int version;
    private byte type;
    private byte[] byteContent;
    private boolean editable;
    private boolean depletable;
    private boolean jsonFormat;
    @SaveAsBytes
    private ArrayList<String> editableContent;
    @IgnoreColumn
    private transient ArrayList<String> dataContent;

    public static final byte TABLE_RESOURCE = 0;
    public static final byte LIST_RESOURCE = 1;

    public Resource() {
        id = null;
        serverCode = null;
        version = 0;
        // Type -1 and version 0 act as the unset markers that isTypeValid and isVersionValid test.
        type = -1;
        byteContent = null;
        editable = false;
        depletable = false;
        jsonFormat = false;
        editableContent = new ArrayList<>();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getByteContent() {
        return byteContent;
    }

    public void setByteContent(byte[] byteContent) {
        this.byteContent = byteContent;
    }

    /**
     * All four checks must pass: a resource with server code, type and content but version 0 is
     * invalid.
     */
    public boolean isValid() {
        return isServerCodeValid() && isVersionValid() && isTypeValid() && isContentValid();

    }

    private boolean isServerCodeValid() {
        return serverCode != null;
    }

    private boolean isVersionValid() {
        return version != 0;
    }

    private boolean isTypeValid() {
        return type != -1;
    }

    private boolean isContentValid() {
        return byteContent != null;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isDepletable() {
        return depletable;
    }

    public void setDepletable(boolean depletable) {
        this.depletable = depletable;
    }

    public boolean isJsonFormat() {
        return jsonFormat;
    }

    public void setJsonFormat(boolean json) {
        this.jsonFormat = json;
    }

    public ArrayList<String> getEditableContent() {
        return editableContent;
    }

    public void setEditableContent(ArrayList<String> editableContent) {
        this.editableContent = editableContent;
    }


    /**
     * Constructs a ArrayList with resource values from
     * content field array.
     *
     * @return ArrayList String value
     */
    private ArrayList<String> getDataContent() {

        // byteContent must be non-null here. The bytes are decoded with the platform default
        // charset, and empty content skips parsing and yields an empty list.
        dataContent = new ArrayList<>();
        String content = new String(byteContent);
        if (content.length() != 0) {
            dataContent.addAll(ResourceUtil.getListOptions(content));
        }
        return dataContent;
    }


    public String getStringData() {
        return new String(byteContent);
    }

    /**
     * Adds data values (dataContent) and modified values (editableContent)
     *
     * @return ArrayList to be shown
     */
    public ArrayList<String> mergeResourceOptions() {
        ArrayList<String> list = new ArrayList<>();

        // Data options come first, then user-added ones; duplicates between the two lists are
        // kept.
        list.addAll(getDataContent());
        list.addAll(getEditableContent());

        return list;
    }

    /**
     * Removes options from array.
     * At the end the content of the Resource is updated.
     * (rebuilds the content array, in order to have options updated for the next use)
     *
     * @param options options separated by line breaks
     */
    public void removeOption(String options) {

        // byteContent is rewritten only when a data option was removed; removing only user-added
        // options leaves the bytes as they were.
        if (removeOption(getSelectedOptions(options))) {
            byteContent = createStringOptions(dataContent).getBytes();
        }

    }

    /**
     * Removes options from array
     *
     * @return boolean value in order to know that the
     * application should rebuild resource array
     */
    private boolean removeOption(String[] selectedOption) {
        boolean result = false;

        dataContent = getDataContent();

        // List.remove drops only the first match, so an option listed twice in the data keeps one
        // copy. Removing from the editable list alone does not set the result.
        for (String option : selectedOption) {
            if (editableContent.contains(option)) {
                editableContent.remove(option);
            }
            if (dataContent.contains(option)) {
                dataContent.remove(option);
                result = true;
            }

        }

        return result;
    }

    private String[] getSelectedOptions(String options) {
        return options.split("\n");
    }

    public void addOption(String newOption) {
        editableContent.add(newOption);
    }

    private String createStringOptions(ArrayList<String> options) {
        String result = "";

        for (String option : options) {
            // Each option gets a trailing \r\n: options A and C become "A\r\nC\r\n", and an empty
            // list gives the empty string.
            result = result.concat(option.concat("\r\n"));
        }

        return result;
    }

    public String getContentAsString() {

        // Unlike getStringData, a null byteContent yields the empty string instead of throwing.
        if (byteContent == null) {
            return "";
        } else {
            return new String(byteContent);
        }
    }

    @Override
    public String toString() {
        return getContentAsString();
    }

}
