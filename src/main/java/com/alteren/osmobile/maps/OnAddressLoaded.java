package com.alteren.osmobile.maps;

/**
 * Callback of AddressLoader: the geocoded address, from the cache or from the web, or an error.
 */
public interface OnAddressLoaded {

    void onLoad(AddressRequestResult addressRequestResult);

    void onError();
}
