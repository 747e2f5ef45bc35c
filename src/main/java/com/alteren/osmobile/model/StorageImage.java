/*
 * Turns a finished transition into the values a photo upload needs. generateStorageImage reads
 * four informations through information(), which turns a missing map or key into an empty string.
 * It takes the login and company from the authentication, and keeps the photo bytes and the
 * transition itself. The getters only read these fields afterwards, and getLength and getStream
 * fall back together when there is no photo.
 */
package com.alteren.osmobile.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * A transition's photo ready for upload, with the values the blob metadata is made from. The
 * customer, office and workflow values come from the informations Transition.addInformations
 * stores; missing ones are empty.
 */
public class StorageImage {

    private String customerCode;
    private String officeId;
    private String userLogin;
    private String companyId;
    private String workflowCode;
    private String workflowVersion;
    private Date time;
    private byte[] photoData;
    private Transition transition;

    /**
     * Both arguments are dereferenced. The finish date is read as epoch milliseconds, so a finish
     * date of 0 gives a time at the epoch.
     */
    public static StorageImage generateStorageImage(Transition transition, Authentication authentication) {
        StorageImage image = new StorageImage();
        image.customerCode = information(transition, "os_customer_code_var");
        image.officeId = information(transition, "os_office_code_var");
        image.workflowCode = information(transition, "os_type_code_var");
        image.workflowVersion = information(transition, "workflow_version");
        image.userLogin = authentication.getUserLogin();
        image.companyId = String.valueOf(authentication.getCompany());
        image.time = new Date(transition.getFinishDate());
        image.photoData = transition.getPhotoData();
        image.transition = transition;
        return image;
    }

    private static String information(Transition transition, String key) {
        // The map is checked first so getInformation is only called when informations exist. A
        // null from either path becomes "", so the four workflow values are never null.
        String value = transition.getInformations() == null ? null : transition.getInformation(key);
        return value == null ? "" : value;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getOfficeId() {
        return officeId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getWorkflowCode() {
        return workflowCode;
    }

    public String getWorkflowVersion() {
        return workflowVersion;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Measured on the same array getStream wraps, so a caller sizing an upload by getLength reads
     * exactly that many bytes. No photo gives 0 and an empty stream.
     */
    public int getLength() {
        return photoData == null ? 0 : photoData.length;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(photoData == null ? new byte[0] : photoData);
    }

    public Transition getTransition() {
        return transition;
    }
}
