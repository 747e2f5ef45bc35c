/*
 * Resolves an address string to an AddressRequestResult, first from AddressRequestResultCache and
 * otherwise through a Google geocoding request, and reports it through OnAddressLoaded. A network
 * result is cached before the callback runs, so a later lookup of the same address can be answered
 * without a request.
 */
package com.alteren.osmobile.maps;

import android.content.Context;

import com.alteren.osmobile.communication.googleservices.facade.GoogleServicesFacade;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.communication.googleservices.model.geocode.ResultCompleteGeocode;
import com.alteren.osmobile.persistence.AddressRequestResultCache;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

class AddressLoader {

    public static void loadAddressByCacheOrHttpRequest(final Context appContext, final String address, final OnAddressLoaded onAddressLoaded) {
        // A null or blank address returns at once, and neither onLoad nor onError is called.
        if (address == null || address.trim().length() == 0) {
            return;
        }
        AddressRequestResult addressRequestResult = getAddressRequestByCache(appContext, address);
        // On a cache miss the answer arrives later through the listener. On a hit, onLoad runs
        // right away on the caller's thread.
        if (addressRequestResult == null) {
            HttpResponseListener<ResultCompleteGeocode> httpResponseListener = new MyHttpResponseListener(appContext, address, onAddressLoaded);
            GoogleServicesFacade.getInstance().requestLocationByAddress(appContext, address, httpResponseListener);
        } else {
            onAddressLoaded.onLoad(addressRequestResult);
        }
    }

    private static AddressRequestResult getAddressRequestByCache(final Context appContext, final String address) {
        return AddressRequestResultCache.getInstance(appContext).getAddressByCache(address);
    }

    /**
     * Carries the context, the original address and the callback across the asynchronous geocoding
     * request.
     */
    private static class MyHttpResponseListener implements HttpResponseListener<ResultCompleteGeocode> {

        private final Context appContext;
        private final String address;
        private final OnAddressLoaded onAddressLoaded;

        public MyHttpResponseListener(Context appContext, final String address, OnAddressLoaded onAddressLoaded) {
            this.appContext = appContext;
            this.address = address;
            this.onAddressLoaded = onAddressLoaded;
        }

        @Override
        public void success(ResultCompleteGeocode resultGeocode) {
            // The result is keyed by the address string as the caller typed it. If building or
            // caching it throws, the exception is logged and the callback is not invoked.
            try {
                AddressRequestResult addressRequestResult = new AddressRequestResult(resultGeocode, this.address);
                AddressRequestResultCache.getInstance(appContext).saveOrUpdate(addressRequestResult);
                if (this.onAddressLoaded != null) {
                    this.onAddressLoaded.onLoad(addressRequestResult);
                }
            } catch (Exception ex) {
                FirebaseCrashlyticsUtils.saveException(ex);
            }
        }

        @Override
        public void error(String errorMessage) {
            this.onAddressLoaded.onError();
        }
    }
}
