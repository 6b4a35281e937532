/*
 * Keeps the app's persisted settings in the private SharedPreferences file "Setting" and mirrors
 * each one in a static field. Getters return the cached field and fall back to reading the file
 * when the field holds its type's default. Setters write the field first and then commit the key
 * synchronously. load() fills every field at once and runs a version-upgrade step that decides
 * which guides to show, while clear() wipes only the session-style keys. Everything is static, so
 * all callers share one cache.
 */
package com.belderen.sdkx4b;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Cached copies of stored keys; each key string matches its field name, and null, 0 or false
     * means not yet read or not set.
     */
    private static String token;
    private static int receiveModeId;
    private static String goodVersion;
    private static String good;
    private static String mainPage;
    private static String myPage;

    /**
     * Fields from here down survive clear(); only the six above are removed by it.
     */
    private static boolean applyDevelopmentServer;
    private static int welcomeVersion;
    private static String username;
    private static String lastAppVersion;
    private static String appVersion;
    private static boolean neverShowGuideDialog;
    private static boolean neverShowGpsDialog;
    private static boolean needShowMain1Guide;
    private static boolean needShowMore1Guide;
    private static boolean needShowMap1Guide;
    private static String lastUpdateCoordToken;
    private static long lastUpdateCoordTime;

    /**
     * Initialised on first use of this class, so MyApp.onCreate must already have set the
     * instance; MODE_PRIVATE keeps the file private to the app.
     */
    private static SharedPreferences prefs = MyApp.getInstance().getSharedPreferences("Setting", Context.MODE_PRIVATE);

    /**
     * Reads every key into its field in one pass, then runs the upgrade check below, which depends
     * on those fields already being loaded.
     */
    public static void load() {
        token = prefs.getString("token", null);
        receiveModeId = prefs.getInt("receiveModeId", 0);
        goodVersion = prefs.getString("goodVersion", null);
        good = prefs.getString("good", null);
        mainPage = prefs.getString("mainPage", null);
        myPage = prefs.getString("myPage", null);

        applyDevelopmentServer = prefs.getBoolean("applyDevelopmentServer", false);
        welcomeVersion = prefs.getInt("welcomeVersion", 0);
        username = prefs.getString("username", null);
        lastAppVersion = prefs.getString("lastAppVersion", null);
        appVersion = prefs.getString("appVersion", null);
        neverShowGuideDialog = prefs.getBoolean("neverShowGuideDialog", false);
        neverShowGpsDialog = prefs.getBoolean("neverShowGpsDialog", false);
        needShowMain1Guide = prefs.getBoolean("needShowMain1Guide", false);
        needShowMore1Guide = prefs.getBoolean("needShowMore1Guide", false);
        needShowMap1Guide = prefs.getBoolean("needShowMap1Guide", false);
        lastUpdateCoordToken = prefs.getString("lastUpdateCoordToken", null);
        lastUpdateCoordTime = prefs.getLong("lastUpdateCoordTime", 0L);

        // Runs once per upgrade to 3.0.1: afterwards appVersion equals "3.0.1" and the block is
        // skipped. The old appVersion becomes lastAppVersion, and the never-show choice for the
        // guide dialog is reset.
        if (!"3.0.1".equals(getAppVersion())) {
            setLastAppVersion(getAppVersion());
            setAppVersion("3.0.1");
            setNeverShowGuideDialog(false);

            // Compares strings character by character. A previous "1.5.2" gives
            // "2.0.0".compareTo("1.5.2") > 0 because '2' follows '1', so the three guides are
            // flagged; "2.1.0" gives a negative result, so they are not. A null previous version,
            // as on a first run, also flags them.
            if (getLastAppVersion() == null || "2.0.0".compareTo(getLastAppVersion()) > 0) {
                setNeedShowMain1Guide(true);
                setNeedShowMore1Guide(true);
                setNeedShowMap1Guide(true);
            }
        }
    }

    /**
     * A null field triggers a fresh read from the file, so an absent token stays null and is
     * looked up again on every call.
     */
    public static String getToken() {
        if (token == null) {
            token = prefs.getString("token", null);
        }
        return token;
    }

    /**
     * Every setter follows this pattern: field first, then commit(), which writes to disk on the
     * calling thread before returning. Its boolean result is not used.
     */
    public static void setToken(String token) {
        Preferences.token = token;
        prefs.edit().putString("token", token).commit();
    }

    /**
     * Zero means unset here, so a stored 0 is never cached and each call rereads the file until a
     * nonzero id is saved.
     */
    public static int getReceiveModeId() {
        if (receiveModeId == 0) {
            receiveModeId = prefs.getInt("receiveModeId", 0);
        }
        return receiveModeId;
    }

    public static void setReceiveModeId(int receiveModeId) {
        Preferences.receiveModeId = receiveModeId;
        prefs.edit().putInt("receiveModeId", receiveModeId).commit();
    }

    public static String getGoodVersion() {
        if (goodVersion == null) {
            goodVersion = prefs.getString("goodVersion", null);
        }
        return goodVersion;
    }

    public static void setGoodVersion(String goodVersion) {
        Preferences.goodVersion = goodVersion;
        prefs.edit().putString("goodVersion", goodVersion).commit();
    }

    public static String getGood() {
        if (good == null) {
            good = prefs.getString("good", null);
        }
        return good;
    }

    public static void setGood(String good) {
        Preferences.good = good;
        prefs.edit().putString("good", good).commit();
    }

    public static String getMainPage() {
        if (mainPage == null) {
            mainPage = prefs.getString("mainPage", null);
        }
        return mainPage;
    }

    public static void setMainPage(String mainPage) {
        Preferences.mainPage = mainPage;
        prefs.edit().putString("mainPage", mainPage).commit();
    }

    public static String getMyPage() {
        if (myPage == null) {
            myPage = prefs.getString("myPage", null);
        }
        return myPage;
    }

    public static void setMyPage(String myPage) {
        Preferences.myPage = myPage;
        prefs.edit().putString("myPage", myPage).commit();
    }

    /**
     * Only false triggers a reread. Once the field is true it is returned without touching the
     * file, so it changes only through the setter or load().
     */
    public static boolean isApplyDevelopmentServer() {
        if (!applyDevelopmentServer) {
            applyDevelopmentServer = prefs.getBoolean("applyDevelopmentServer", false);
        }
        return applyDevelopmentServer;
    }

    public static void setApplyDevelopmentServer(boolean applyDevelopmentServer) {
        Preferences.applyDevelopmentServer = applyDevelopmentServer;
        prefs.edit().putBoolean("applyDevelopmentServer", applyDevelopmentServer).commit();
    }

    /**
     * Follows the same zero-means-unset rule as receiveModeId, so a version of 0 is read from the
     * file on every call.
     */
    public static int getWelcomeVersion() {
        if (welcomeVersion == 0) {
            welcomeVersion = prefs.getInt("welcomeVersion", 0);
        }
        return welcomeVersion;
    }

    public static void setWelcomeVersion(int welcomeVersion) {
        Preferences.welcomeVersion = welcomeVersion;
        prefs.edit().putInt("welcomeVersion", welcomeVersion).commit();
    }

    public static String getUsername() {
        if (username == null) {
            username = prefs.getString("username", null);
        }
        return username;
    }

    public static void setUsername(String username) {
        Preferences.username = username;
        prefs.edit().putString("username", username).commit();
    }

    /**
     * Within this class, only the upgrade step in load() writes it. It holds the appVersion seen
     * before the last upgrade, or null if there was none.
     */
    public static String getLastAppVersion() {
        if (lastAppVersion == null) {
            lastAppVersion = prefs.getString("lastAppVersion", null);
        }
        return lastAppVersion;
    }

    public static void setLastAppVersion(String lastAppVersion) {
        Preferences.lastAppVersion = lastAppVersion;
        prefs.edit().putString("lastAppVersion", lastAppVersion).commit();
    }

    /**
     * Returns the version recorded by load(); before load() has run it is whatever the file holds,
     * possibly null.
     */
    public static String getAppVersion() {
        if (appVersion == null) {
            appVersion = prefs.getString("appVersion", null);
        }
        return appVersion;
    }

    public static void setAppVersion(String appVersion) {
        Preferences.appVersion = appVersion;
        prefs.edit().putString("appVersion", appVersion).commit();
    }

    /**
     * load() resets this to false on each version upgrade, so a never-show choice lasts only until
     * the next upgrade.
     */
    public static boolean isNeverShowGuideDialog() {
        if (!neverShowGuideDialog) {
            neverShowGuideDialog = prefs.getBoolean("neverShowGuideDialog", false);
        }
        return neverShowGuideDialog;
    }

    public static void setNeverShowGuideDialog(boolean neverShowGuideDialog) {
        Preferences.neverShowGuideDialog = neverShowGuideDialog;
        prefs.edit().putBoolean("neverShowGuideDialog", neverShowGuideDialog).commit();
    }

    public static boolean isNeverShowGpsDialog() {
        if (!neverShowGpsDialog) {
            neverShowGpsDialog = prefs.getBoolean("neverShowGpsDialog", false);
        }
        return neverShowGpsDialog;
    }

    public static void setNeverShowGpsDialog(boolean neverShowGpsDialog) {
        Preferences.neverShowGpsDialog = neverShowGpsDialog;
        prefs.edit().putBoolean("neverShowGpsDialog", neverShowGpsDialog).commit();
    }

    /**
     * True after an upgrade from a version below "2.0.0" or from none. This class sets it to true
     * in load() and never sets it back to false itself.
     */
    public static boolean isNeedShowMain1Guide() {
        if (!needShowMain1Guide) {
            needShowMain1Guide = prefs.getBoolean("needShowMain1Guide", false);
        }
        return needShowMain1Guide;
    }

    public static void setNeedShowMain1Guide(boolean needShowMain1Guide) {
        Preferences.needShowMain1Guide = needShowMain1Guide;
        prefs.edit().putBoolean("needShowMain1Guide", needShowMain1Guide).commit();
    }

    public static boolean isNeedShowMore1Guide() {
        if (!needShowMore1Guide) {
            needShowMore1Guide = prefs.getBoolean("needShowMore1Guide", false);
        }
        return needShowMore1Guide;
    }

    public static void setNeedShowMore1Guide(boolean needShowMore1Guide) {
        Preferences.needShowMore1Guide = needShowMore1Guide;
        prefs.edit().putBoolean("needShowMore1Guide", needShowMore1Guide).commit();
    }

    public static boolean isNeedShowMap1Guide() {
        if (!needShowMap1Guide) {
            needShowMap1Guide = prefs.getBoolean("needShowMap1Guide", false);
        }
        return needShowMap1Guide;
    }

    public static void setNeedShowMap1Guide(boolean needShowMap1Guide) {
        Preferences.needShowMap1Guide = needShowMap1Guide;
        prefs.edit().putBoolean("needShowMap1Guide", needShowMap1Guide).commit();
    }

    public static String getLastUpdateCoordToken() {
        if (lastUpdateCoordToken == null) {
            lastUpdateCoordToken = prefs.getString("lastUpdateCoordToken", null);
        }
        return lastUpdateCoordToken;
    }

    public static void setLastUpdateCoordToken(String lastUpdateCoordToken) {
        Preferences.lastUpdateCoordToken = lastUpdateCoordToken;
        prefs.edit().putString("lastUpdateCoordToken", lastUpdateCoordToken).commit();
    }

    /**
     * 0L is both the default and the not-loaded marker, so a time of 0 is reread from the file on
     * every call.
     */
    public static long getLastUpdateCoordTime() {
        if (0L == lastUpdateCoordTime) {
            lastUpdateCoordTime = prefs.getLong("lastUpdateCoordTime", 0L);
        }
        return lastUpdateCoordTime;
    }

    public static void setLastUpdateCoordTime(long lastUpdateCoordTime) {
        Preferences.lastUpdateCoordTime = lastUpdateCoordTime;
        prefs.edit().putLong("lastUpdateCoordTime", lastUpdateCoordTime).commit();
    }

    /**
     * Removes only token, receiveModeId, goodVersion, good, mainPage and myPage, in one commit.
     * Username, version data, the dialog and guide flags, and the coordinate data all remain.
     */
    public static void clear() {
        prefs.edit()
                .remove("token")
                .remove("receiveModeId")
                .remove("goodVersion")
                .remove("good")
                .remove("mainPage")
                .remove("myPage")
                .commit();

        // Resetting the fields is needed because the getters reread the file only when a field
        // holds its default; otherwise they would keep returning the removed values from the
        // cache.
        token = null;
        receiveModeId = 0;
        goodVersion = null;
        good = null;
        mainPage = null;
        myPage = null;
    }
}
