/*
 * Persistable row that pairs an address text with its geocoding answer. @SaveAsBytes makes the
 * database library store the answer as bytes. The no-argument constructor sits beside the one used
 * when an answer is cached.
 */
package com.alteren.osmobile.maps;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.alteren.osmobile.communication.googleservices.model.geocode.ResultCompleteGeocode;

/**
 * Cached geocoding answer for an address text.
 */
public class AddressRequestResult implements EntitiePersistable {

    private static final long serialVersionUID = -7747226400618431296L;

    /**
     * The key is left null by both constructors and is auto-incremented by the database library.
     */
    @PrimaryKey(autoIncrement = true)
    private Long id;
    /**
     * The address text this cached answer belongs to.
     */
    private String address;
    @SaveAsBytes
    private ResultCompleteGeocode resultCompleteGeocode;

    public AddressRequestResult() {
    }

    public AddressRequestResult(ResultCompleteGeocode resultCompleteGeocode, String address) {
        this.resultCompleteGeocode = resultCompleteGeocode;
        this.address = address;
    }

    public ResultCompleteGeocode getResultCompleteGeocode() {
        return resultCompleteGeocode;
    }
}
