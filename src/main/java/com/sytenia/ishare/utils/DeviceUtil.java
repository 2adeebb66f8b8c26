/*
 * Static helpers that report on the running device and app: storage state, foreground status,
 * screen size, network and permission state, version and manifest metadata, and a hashed device
 * identifier. Most of them read the shared static IShareContext.mContext, so that field must be
 * set before they are called; the screen-size methods take a Context argument instead, and the
 * permission checks take a PackageManager. Version and permission lookups name the fixed
 * PACKAGE_NAME, while the foreground check and metadata read use the context's own package name.
 */
package com.sytenia.ishare.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sytenia.ishare.IShareContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DeviceUtil {
    public static final String TAG = "DeviceUtil";
    public final static String PACKAGE_NAME = "com.sytenia.ishare";
    /**
     * Holds 0 until writeVersionCode succeeds; nothing else in this class assigns it.
     */
    public static int VERSION_CODE;

    public static boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Finds the running process whose name equals this app's package name and reports true only
     * when its importance is IMPORTANCE_FOREGROUND; a null process list, no matching process, or a
     * lower importance all give false.
     */
    public static boolean isAppForeGround() {
        ActivityManager activityManager = (ActivityManager) IShareContext.mContext.getSystemService(Context.ACTIVITY_SERVICE);

        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();

        if (appProcessInfos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                if (appProcessInfo.processName.equals(IShareContext.mContext.getPackageName())) {
                    if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Fills VERSION_CODE from the installed package; if the package is not found, the exception is
     * printed and VERSION_CODE keeps its previous value.
     */
    public static void writeVersionCode() {
        PackageInfo pinfo;
        try {
            pinfo = IShareContext.mContext.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, PackageManager.GET_CONFIGURATIONS);
            VERSION_CODE = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getVersionName() {
        PackageInfo pinfo;
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String VERSION_NAME = "1.0";
        try {
            pinfo = IShareContext.mContext.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, PackageManager.GET_CONFIGURATIONS);
            VERSION_NAME = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return VERSION_NAME;
    }

    /**
     * Reads the default display's metrics into a fresh DisplayMetrics and returns widthPixels, so
     * the value is in raw pixels, not dp.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager;
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        int mScreenWidth = metric.widthPixels;// 宽度(PX)

        return mScreenWidth;
    }

    /**
     * Same lookup as getScreenWidth but returns heightPixels.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager;

        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        int mScreenHeight = metric.heightPixels; // 高度(PX)

        return mScreenHeight;
    }

    /**
     * With no ConnectivityManager this reports true; with no active network it reports false.
     */
    public static boolean isOpenNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) IShareContext.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return true;
        else
            return connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable();
    }

    /**
     * Each of these permission checks asks the given PackageManager about PACKAGE_NAME rather than
     * the calling context's package, and returns true only for PERMISSION_GRANTED.
     */
    public static boolean isOpenNetworkLocatePermission(PackageManager packageManager) {
        return (packageManager.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isOpenGPSPermission(PackageManager packageManager) {
        return (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isOpenWifiPermission(PackageManager packageManager) {
        return (packageManager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
                PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isOpenNetworkPermission(PackageManager packageManager) {
        return (packageManager.checkPermission(Manifest.permission.INTERNET,
                PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Unlike the checks above, obtains its PackageManager from IShareContext.mContext.
     */
    public static boolean isOpenCallPermission() {
        PackageManager packageManager = IShareContext.mContext.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.CALL_PHONE,
                PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads one string entry from the <meta-data> block of this app's manifest, looked up with
     * GET_META_DATA under the context's package name.
     */
    public static String getMetaValue(String metaDataName) {
        ApplicationInfo appInfo = null;
        try {
            PackageManager packageManager = IShareContext.mContext.getPackageManager();
            appInfo = packageManager.getApplicationInfo(IShareContext.mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        @SuppressWarnings("ConstantConditions") String msg = appInfo.metaData.getString(metaDataName);

        return msg;
    }

    public static String getUnqiueDeviceId() {
        try {
            /*
             * Sources combined and hashed with MD5:
             * PHONE(IMEI)
             * RUU(BOARD，BRAND，CPU_ABI，DEVICE，DISPLAY，HOST，ID，MANUFACTURER，MODEL，PRODUCT，TAGS，TYPE，USER )
             * ANDROID_ID
             * WLAN_MAC
             * */
            String m_szLongID = "";
            // Each group of sources starts empty so that a missing one adds nothing to the
            // concatenation below.
            String m_szDevIDShort = "";
            String m_szAndroidID = "";
            String m_szWLANMAC = "";
            TelephonyManager TelephonyMgr = (TelephonyManager) IShareContext.mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String szImei = null;
            try {
                // A SecurityException here leaves szImei null, and the IMEI is then left out of
                // the combined string.
                szImei = TelephonyMgr.getDeviceId();
            } catch (SecurityException e) {
                // 没有读取 IMEI 的权限时不用 IMEI
            }
            // Built as "35" followed by one digit per non-null Build field, that digit being the
            // field's length mod 10; for example, a MODEL of "Pixel 5" has length 7 and appends
            // "7".
            m_szDevIDShort = "35";
            if (null != Build.BOARD) {
                m_szDevIDShort += Build.BOARD.length() % 10;
            }

            if (null != Build.BRAND) {
                m_szDevIDShort += Build.BRAND.length() % 10;
            }
            if (null != Build.CPU_ABI) {
                m_szDevIDShort += Build.CPU_ABI.length() % 10;
            }
            if (null != Build.DEVICE) {
                m_szDevIDShort += Build.DEVICE.length() % 10;
            }

            if (null != Build.DISPLAY) {
                m_szDevIDShort += Build.DISPLAY.length() % 10;
            }
            if (null != Build.HOST) {
                m_szDevIDShort += Build.HOST.length() % 10;
            }
            if (null != Build.ID) {
                m_szDevIDShort += Build.ID.length() % 10;
            }
            if (null != Build.MANUFACTURER) {
                m_szDevIDShort += Build.MANUFACTURER.length() % 10;
            }

            if (null != Build.MODEL) {
                m_szDevIDShort += Build.MODEL.length() % 10;
            }
            if (null != Build.PRODUCT) {
                m_szDevIDShort += Build.PRODUCT.length() % 10;
            }
            if (null != Build.TAGS) {
                m_szDevIDShort += Build.TAGS.length() % 10;
            }
            if (null != Build.TYPE) {
                m_szDevIDShort += Build.TYPE.length() % 10;
            }
            if (null != Build.USER) {
                m_szDevIDShort += Build.USER.length() % 10;
            }

            m_szAndroidID = Settings.Secure.getString(IShareContext.mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            WifiManager wm = (WifiManager)
                    IShareContext.mContext.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (null != wifiInfo) {
                m_szWLANMAC = wifiInfo.getMacAddress();
            }

            // Concatenated in the fixed order IMEI, build digits, Android ID, Wi-Fi MAC, skipping
            // null parts; changing this order changes every resulting ID.
            m_szLongID = "";

            if (null != szImei) {
                m_szLongID += szImei;
            }

            if (null != m_szDevIDShort) {
                m_szLongID += m_szDevIDShort;
            }

            if (null != m_szAndroidID) {
                m_szLongID += m_szAndroidID;
            }
            if (null != m_szWLANMAC) {
                m_szLongID += m_szWLANMAC;
            }
            MessageDigest m;
            try {
                m = MessageDigest.getInstance("MD5");
                m.update(m_szLongID.getBytes(), 0, m_szLongID.length());

                byte p_md5Data[] = m.digest();
                String m_szUniqueID = new String();
                int b;
                for (int i = 0; i < p_md5Data.length; i++) {
                    // Masks the signed byte to 0–255, so a byte of -6 becomes 0xFA and yields
                    // "fa".
                    b = (0xFF & p_md5Data[i]);
                    // Pads values 0–15 with a leading zero so every byte gives exactly two hex
                    // characters; byte 5 becomes "05". The 16-byte MD5 digest thus always gives 32
                    // characters.
                    if (b <= 0xF)
                        m_szUniqueID += "0";
                    m_szUniqueID += Integer.toHexString(b);
                }
                // Uppercased, so "fa05…" is returned as "FA05…".
                return m_szUniqueID.toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when any exception, including a missing MD5 implementation, escapes the steps
        // above.
        return "unknown";
    }

}
