/*
 * Starts the stub backend before MyApp's own startup, lets that startup throw, then sets up the
 * event bus, push, TCAgent and WeChat itself. It also offers logIn, which puts an account on the
 * stub server and waits until the app's login request has stored a token.
 */
package com.belderen.sdkx4b;

import de.greenrobot.event.EventBus;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.belderen.sdkx4b.core.HttpManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;

import stubserver.StubServer;

/**
 * The application under Robolectric, named in robolectric.properties. The package has no signature
 * there, so MyApp.onCreate stops at its signature check; this class then does what MyApp.onCreate
 * does after the check, through the same calls, with the stub backend started and set as the host.
 */
public class TestApp extends MyApp {
    /**
     * Static so tests reach the running server through TestApp.server; each onCreate starts and
     * stores a new one.
     */
    public static StubServer server;
    /**
     * The application registered by the last onCreate; the next onCreate unregisters it, so only
     * the current application receives bus events.
     */
    private static MyApp previous;

    @Override
    public void onCreate() {
        try {
            server = StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            super.onCreate();
        } catch (RuntimeException stoppedAtSignatureCheck) {
            // no signature to read under Robolectric
        }
        // Robolectric makes a new application for each test in one class loader, and HttpManager
        // keeps the bus it found first: the bus is made once, the application before unregistered.
        if (eventBus == null) {
            // throwSubscriberException(true) makes a subscriber's exception surface from post, so
            // a failing handler fails the test instead of only being logged.
            eventBus = EventBus.builder().throwSubscriberException(true).build();
        } else {
            eventBus.unregister(previous);
        }
        eventBus.register(this);
        previous = this;

        JPushInterface.setDebugMode(AppConfig.debugMode);
        JPushInterface.init(this);

        TCAgent.LOG_ON = AppConfig.debugMode;
        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(!AppConfig.debugMode);

        weChatApi = WXAPIFactory.createWXAPI(this, null);
        weChatApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * An approved mechanic's account (password a12345678) at the stub backend, logged in through
     * the app's own login request, as LoginActivity does: the token is stored in Preferences.
     */
    public static void logIn(String phone) {
        server.addAccount(phone, "a12345678", 4);
        // The token is cleared first so idleUntil waits for the one this login brings, not one
        // left from before.
        Preferences.setToken(null);
        // The registration id is whatever JPushInterface holds, which is empty before init.
        HttpManager.loginByPassword(phone, "a12345678", JPushInterface.getRegistrationID(null));
        Screens.idleUntil(() -> !TextUtils.isEmpty(Preferences.getToken()));
    }
}
