/*
 * Only init(context) here; TalkingData's TCAgent also has init(context, appId, channelId).
 */
package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Stand-in for the TalkingData analytics agent: reports nothing, only keeps what it is given.
 */
public class TCAgent {
    public static boolean LOG_ON;

    private static Context appContext;
    private static boolean reportUncaughtExceptions;
    private static String currentPage;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }

    public static void onPageStart(Context context, String pageName) {
        currentPage = pageName;
    }

    public static void onPageEnd(Context context, String pageName) {
        if (pageName != null && pageName.equals(currentPage)) {
            currentPage = null;
        }
    }
}
