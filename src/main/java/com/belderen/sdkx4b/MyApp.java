/*
 * Application subclass that exits at startup if AppUtils.isSignatureValid() fails, then builds the
 * shared EventBus, initialises the push, analytics and WeChat SDKs, and registers itself on the
 * bus. Other code uses its statics: getInstance(), eventBus, weChatApi, and image helpers backed
 * by a lazily built Volley ImageLoader.
 */
package com.belderen.sdkx4b;

import de.greenrobot.event.EventBus;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.ImageLruCache;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

public class MyApp extends Application {
    /**
     * Set at the very start of onCreate; getInstance() returns null until then.
     */
    private static MyApp instance;
    private static ImageLoader imageLoader;
    public static EventBus eventBus;
    public static IWXAPI weChatApi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (!AppUtils.isSignatureValid()) {
            System.exit(0);
        }

        eventBus = EventBus.builder().throwSubscriberException(true).build();
        eventBus.register(this);

        JPushInterface.setDebugMode(AppConfig.debugMode);
        JPushInterface.init(this);

        TCAgent.LOG_ON = AppConfig.debugMode;
        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(!AppConfig.debugMode);

        weChatApi = WXAPIFactory.createWXAPI(this, null);
        weChatApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Receives BusEvent posts on the main thread. Only code 1008 is handled: it starts
     * UpdateLatLongService unless a service with that class name is already running. Other codes
     * are ignored.
     */
    public void onEventMainThread(BusEvent event) {
        switch (event.getCode()) {
            case 1008:
                if (!AppUtils.isServiceRunning(this, "com.belderen.sdkx4b.service.UpdateLatLongService")) {
                    startService(new Intent(this, UpdateLatLongService.class));
                }
                break;
        }
    }

    public static synchronized MyApp getInstance() {
        return instance;
    }

    /**
     * Built on first call. The second null check inside the lock stops two threads that both saw
     * null from creating two loaders.
     */
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            synchronized (ImageLoader.class) {
                if (imageLoader == null) {
                    imageLoader = new ImageLoader(HttpManager.getRequestQueue(), new ImageLruCache());
                }
            }
        }
        return imageLoader;
    }

    public static void loadImage(ImageView imageView, String url, int defaultId, int maxWidth, int maxHeight) {
        if (imageView != null) {
            // -1 picks load_ing, which is used both while loading and when the URL cannot be used.
            if (defaultId == -1) {
                defaultId = R.drawable.load_ing;
            }

            if (url != null) {
                int i = url.indexOf("http://");
                if (i != -1) {
                    url = url.substring(i);
                }
                // Only a URL with a host is requested; null or host-less strings fall through to
                // the default image.
                if (Uri.parse(url).getHost() != null) {
                    VolleyLog.d("LoadImage: imageViewId--> %s  requestUrl--> %s", imageView.getId(), url);
                    getImageLoader().get(url,
                            ImageLoader.getImageListener(imageView, defaultId, R.drawable.load_error),
                            maxWidth, maxHeight);
                    return;
                }
            }
            imageView.setImageResource(defaultId);
        }
    }

    public static void loadImage(ImageView imageView, String url, int defaultId) {
        loadImage(imageView, url, defaultId, 0, 0);
    }
}
