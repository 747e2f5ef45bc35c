/*
 * Returns the versionName of the app's own package as read from the PackageManager, or an empty
 * string if the lookup throws.
 */
package com.alteren.osmobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ManifestUtil {

    public static String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        String appVersion = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = pi.versionName;
        } catch (Exception e) {
        }
        return appVersion;
    }
}
