/*
 * Passes messages given to deliverMessage on to receiver.b once init has run. Unlike JPush, whose
 * service issues the registration id, init here derives it from the package name, and
 * getRegistrationID ignores its context.
 */
package cn.jpush.android.api;

import android.content.Context;

import com.lorravik.push.service.q;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the JPush push service: the host (the stub backend) hands it a custom message
 * through deliverMessage, and the service's receive side (com.lorravik.push.service.q) sends that
 * to the app as the broadcast that JPushReceiver reads.
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static boolean debugMode;
    private static Context appContext;
    private static q receiver;
    private static String registrationId = "";

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Keeps the application context and makes a registration id that is stable per package. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        receiver = new q(appContext);
        registrationId = UUID.nameUUIDFromBytes(appContext.getPackageName().getBytes())
                .toString().replace("-", "");
    }

    /** Empty until init, as before registration. */
    public static String getRegistrationID(Context context) {
        return registrationId;
    }

    /**
     * Called by the host: delivers a custom message (text and the JSON extras) for a registration
     * id to the app given at init: the receive side gets it as the connection carries it (JSON with
     * "message" and "extras") and broadcasts it as MESSAGE_RECEIVED within the app's package, on the
     * main looper. Does nothing before init or when the id is not this app's.
     */
    public static void deliverMessage(String registrationId, String message, String extras) {
        if (appContext == null || !JPushInterface.registrationId.equals(registrationId)) {
            return;
        }
        try {
            receiver.b(new JSONObject().put("message", message).put("extras", extras).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
