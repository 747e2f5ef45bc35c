/*
 * Stored through the reflective DAO: id is assigned on insert, transitionID is a plain int column,
 * and photo holds the text of the image; only the photo has a getter.
 */
package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;

/**
 * Local copy of a history transition's photo, as a Base64 string.
 */
public class TransitionPhoto implements EntitiePersistable {

    private static final long serialVersionUID = 2931548036254711961L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    private int transitionID;
    private String photo;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setTransitionID(int transitionID) {
        this.transitionID = transitionID;
    }
}
