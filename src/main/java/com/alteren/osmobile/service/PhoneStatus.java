/*
 * Takes a snapshot of device state: battery percentage, whether the GPS provider is on, the hidden
 * mobile-data flag, and a text label for the active network. The state is read from system
 * services through the application context. createFullfillPhoneStatus fills the fields once, at
 * call time, and nothing refreshes them later; the setters let callers overwrite them. The network
 * label prefers Wi-Fi, then maps the telephony code, and otherwise reports no network. Signal
 * strength is not stored and always reads as 0.
 */
package com.alteren.osmobile.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alteren.osmobile.ApplicationContext;

import java.lang.reflect.Method;

public class PhoneStatus {

    private int batteryStatus;
    private boolean gpsStatus;
    private boolean mobileDataStatus;
    private String networkType;

    /**
     * The battery, GPS and telephony lookups have no catch, so their failures reach the caller.
     * The mobile-data and connectivity checks turn errors into false.
     */
    public static PhoneStatus createFullfillPhoneStatus() {
        PhoneStatus phoneStatus = new PhoneStatus();
        // The short percentage widens into the int field unchanged.
        phoneStatus.batteryStatus = createBatteryStatus();
        phoneStatus.gpsStatus = createGpsStatus();
        phoneStatus.networkType = createNetworkType();
        phoneStatus.mobileDataStatus = createMobileDataStatus();
        return phoneStatus;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * A constant, not read from the device; toString prints the same 0.
     */
    public short getSignalStrength() {
        return 0;
    }

    public boolean isGpsStatus() {
        return gpsStatus;
    }

    public boolean isMobileDataStatus() {
        return mobileDataStatus;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setGpsStatus(boolean gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public void setMobileDataStatus(boolean mobileDataStatus) {
        this.mobileDataStatus = mobileDataStatus;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    private static short createBatteryStatus() {
        // Registering a null receiver returns the current sticky battery intent without keeping
        // any registration.
        Intent batteyStatus = ApplicationContext.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteyStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteyStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division keeps the fraction until the short cast truncates it. For example, level
        // 45 of scale 50 gives 0.9 × 100 = 90, and 0.999 becomes 99. If both extras are missing,
        // -1 / -1 gives 100.
        return (short) ((level / (float) scale) * 100);
    }

    private static boolean createGpsStatus() {
        // Checks only the GPS provider; other location providers are not considered.
        return ((LocationManager) ApplicationContext.getAppContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static boolean createMobileDataStatus() {
        boolean enabled = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ApplicationContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getMobileDataEnabled is a hidden API, reached through reflection
            final Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
            final Method method = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            // The Boolean result is unboxed. Any failure, such as the method not being found,
            // leaves enabled as false and is only logged at info level.
            enabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            Log.i("PHONE STATUS", "Erro ao recuperar status da rede m\ufffd\ufffdvel - " + e.getMessage());
        }

        return enabled;
    }

    private static String createNetworkType() {
        final ConnectivityManager connMgr = (ConnectivityManager) ApplicationContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both checks run before the choice. Wi-Fi wins when both are connected or connecting, so
        // having Wi-Fi and mobile up gives the Wifi label.
        boolean isWifiConn = verifyNetworkInfo(ConnectivityManager.TYPE_WIFI, connMgr);
        boolean isMobileConn = verifyNetworkInfo(ConnectivityManager.TYPE_MOBILE, connMgr);

        String networkName;
        if (isWifiConn)
            networkName = NetworkTypes.WIFI.description;
        else if (isMobileConn)
            networkName = createMobileNetworkType();
        else
            networkName = NetworkTypes.NO_NETWORK.description;

        return networkName;
    }

    private static boolean verifyNetworkInfo(int networkType, ConnectivityManager connMgr) {
        boolean networkInfo;
        try {
            // getNetworkInfo returns null for a type the device lacks; the resulting exception,
            // like any other, counts as not connected.
            networkInfo = connMgr.getNetworkInfo(networkType).isConnectedOrConnecting();
        } catch (Exception e) {
            networkInfo = false;
        }
        return networkInfo;
    }

    private static String createMobileNetworkType() {
        String networkName;
        // Only the codes listed below get their own label. Any other code, including
        // NETWORK_TYPE_UNKNOWN, falls to UNKNOWN; for example, NETWORK_TYPE_LTE yields "LTE".
        int networkTypeCode = ((TelephonyManager) ApplicationContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        switch (networkTypeCode) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkName = NetworkTypes.xRTT.description;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkName = NetworkTypes.CDMA.description;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkName = NetworkTypes.EDGE.description;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkName = NetworkTypes.EHRPD.description;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkName = NetworkTypes.EVDO_0.description;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkName = NetworkTypes.EVDO_A.description;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkName = NetworkTypes.EVDO_B.description;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkName = NetworkTypes.GPRS.description;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkName = NetworkTypes.HSDPA.description;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkName = NetworkTypes.HSPA.description;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkName = NetworkTypes.HSPAP.description;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkName = NetworkTypes.HSUPA.description;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkName = NetworkTypes.IDEN.description;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkName = NetworkTypes.LTE.description;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkName = NetworkTypes.UMTS.description;
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                networkName = NetworkTypes.UNKNOWN.description;
                break;
        }
        return networkName;
    }

    /**
     * Leaves the fields at their defaults: battery 0, both flags false, and a null network type.
     */
    public PhoneStatus() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneStatus that = (PhoneStatus) o;

        // Compares the four stored fields; networkType is compared null-safely.
        if (batteryStatus != that.batteryStatus) return false;
        if (gpsStatus != that.gpsStatus) return false;
        if (mobileDataStatus != that.mobileDataStatus) return false;
        return networkType != null ? networkType.equals(that.networkType) : that.networkType == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31 multiplier, with booleans counted as 1 or 0 and a null networkType as
        // 0.
        int result = batteryStatus;
        result = 31 * result + (gpsStatus ? 1 : 0);
        result = 31 * result + (mobileDataStatus ? 1 : 0);
        result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PhoneStatus{" +
                "batteryStatus=" + batteryStatus +
                ", signalStrength=0" +
                ", gpsStatus=" + gpsStatus +
                ", mobileDataStatus=" + mobileDataStatus +
                ", networkType='" + networkType + '\'' +
                '}';
    }

    /**
     * The description, not the enum name, is what gets stored as networkType; for example, xRTT
     * stores "1xRTT".
     */
    enum NetworkTypes {
        WIFI("Wifi"),
        NO_NETWORK("Sem conexão"),
        xRTT("1xRTT"),
        CDMA("CDMA"),
        EDGE("EDGE"),
        EVDO_0("EVDO_0"),
        EVDO_A("EVDO_A"),
        GPRS("GPRS"),
        HSDPA("HSDPA"),
        HSPA("HSPA"),
        HSUPA("HSUPA"),
        UMTS("UMTS"),
        EHRPD("EHRPD"),
        EVDO_B("EVDO_B"),
        HSPAP("HSPAP"),
        IDEN("IDEN"),
        LTE("LTE"),
        UNKNOWN("UNKNOWN");

        NetworkTypes(String description) {
            this.description = description;
        }

        /**
         * Set once in the constructor and read directly by the enclosing PhoneStatus class.
         */
        private String description;
    }
}
