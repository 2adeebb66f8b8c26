/*
 * Caches the device model and OS release in static fields, which stay null until writeDeviceInfo
 * runs.
 */
package com.sytenia.ishare.model;

public class DeviceInfo {
    public static String DEVICE_MODEL;
    public static String OS_VERSION;

    static public void writeDeviceInfo() {
        DEVICE_MODEL = android.os.Build.MODEL;
        // A null or empty value is replaced with "unknown", so after the call neither field is
        // null.
        if (DEVICE_MODEL == null || "".equals(DEVICE_MODEL)) {
            DEVICE_MODEL = "unknown";
        }
        OS_VERSION = android.os.Build.VERSION.RELEASE;
        if (OS_VERSION == null || "".equals(OS_VERSION)) {
            OS_VERSION = "unknown";
        }
    }
}
