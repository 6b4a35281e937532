/*
 * Holds app-wide constants: a debug flag taken from AppUtils.isDebuggable(), integer notification
 * ids spaced 100 apart, and working directories built under the external storage root when the
 * class loads.
 */
package com.belderen.sdkx4b;

import android.os.Environment;

import com.belderen.sdkx4b.util.AppUtils;

public class AppConfig {
    public static final boolean debugMode = AppUtils.isDebuggable();

    public static int cancelOrderNotificationId = 100;
    public static int finishOrderNotificationId = 200;
    public static int cancelDispatchNotificationId = 300;
    public static int updateOrderNotificationId = 400;
    public static int remindOrderNotificationId = 500;

    public static final String externalDir = Environment.getExternalStorageDirectory().getPath();

    public static final String tempImageDir = externalDir + "/sdkx4b/tempImage/";

    public static final String tempSoundDir = externalDir + "/sdkx4b/tempSound/";

    /**
     * Resolves to the same folder as tempImageDir.
     */
    public static final String cacheImageDir = externalDir + "/sdkx4b/tempImage/";
}
