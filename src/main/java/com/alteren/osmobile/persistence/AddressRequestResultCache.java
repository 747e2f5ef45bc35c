/*
 * Reads stored AddressRequestResult rows back by their address text, using the query helpers of
 * BaseDAOOS through one shared, lazily created instance.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.maps.AddressRequestResult;

import java.util.List;

public class AddressRequestResultCache extends BaseDAOOS<AddressRequestResult> {
    private static AddressRequestResultCache instance;

    public static AddressRequestResultCache getInstance(Context context) {
        if(instance == null){
            instance = new AddressRequestResultCache(context);
        }
        return instance;
    }
    public AddressRequestResultCache(Context context) {
        super(context);
    }

    @Override
    public Class<AddressRequestResult> getEntityClass() {
        return AddressRequestResult.class;
    }

    public AddressRequestResult getAddressByCache(String address) {
        // The address is bound as a query argument. When several rows match, the first one
        // returned is used, and null means no row is stored for that address.
        List<AddressRequestResult> result = getElements("address = ?", new String[]{address});
        if(!result.isEmpty()){
            return result.get(0);
        }
        return null;
    }
}
