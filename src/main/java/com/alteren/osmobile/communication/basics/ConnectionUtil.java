/*
 * Answers whether the device currently has a connected network, using the deprecated NetworkInfo
 * API.
 */
package com.alteren.osmobile.communication.basics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

    /**
     * True when the device has an active network that is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDeviceConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case yields
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
