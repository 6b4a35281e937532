// Stand-in for the AMap SDK's com.amap.api.navi.AMapNavi (not served by any registry): the
// navigation engine, plain. It reports onInitNaviSuccess to each listener added, answers a route
// calculation with onCalculateRouteSuccess (route id 1); the route is one straight step from the
// start to the end point, ridden at 15 km/h. startNavi reports onStartNavi, and three seconds
// later the guidance state of that step (the whole distance and time left, the destination's icon,
// one straight lane) to the listeners and to the navigation views, which wait until then.
// Callbacks come on the main looper.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    /** Riding speed in metres a second (15 km/h). */
    private static final float RIDE_SPEED = 15000f / 3600;
    /** Icon type of the destination. */
    private static final int ICON_DESTINATION = 15;
    /** One lane: straight on (0), recommended straight on (0); 15 ends the lanes. */
    private static final byte[] LANES = {0, 15};
    private static final byte[] RECOMMENDED_LANES = {0, 15};

    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final List<AMapNaviView> views = new ArrayList<>();
    private boolean useInnerVoice;
    private int naviType = -1;
    private NaviLatLng from;
    private NaviLatLng to;

    private AMapNavi() {}

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(final AMapNaviListener listener) {
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onInitNaviSuccess();
                }
            }
        });
    }

    /** A navigation view shows this engine's guidance. */
    void addView(AMapNaviView view) {
        views.add(view);
    }

    public void setUseInnerVoice(boolean useInnerVoice) {
        // Only stored, and no voice is ever played here, unlike the SDK, where true makes the
        // engine speak its guidance itself.
        this.useInnerVoice = useInnerVoice;
    }

    public int getNaviType() {
        return naviType;
    }

    public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
        this.from = from;
        this.to = to;
        for (AMapNaviView view : views) {
            view.showWaiting();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                    listener.onCalculateRouteSuccess(new int[]{1});
                }
            }
        });
        return true;
    }

    public boolean startNavi(int naviType) {
        this.naviType = naviType;
        for (AMapNaviListener listener : new ArrayList<>(listeners)) {
            listener.onStartNavi(naviType);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int distance = (int) AMapUtils.calculateLineDistance(
                        new LatLng(from.getLatitude(), from.getLongitude()),
                        new LatLng(to.getLatitude(), to.getLongitude()));
                // The time left is the straight-line distance at the fixed riding speed, e.g. 1500
                // m / 4.17 m/s = 360 s; the SDK takes both figures from the calculated route.
                InnerNaviInfo info = new InnerNaviInfo(distance, "目的地", (int) (distance / RIDE_SPEED), distance,
                        null, ICON_DESTINATION);
                for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                    // Listeners get an empty NaviInfo and lane info, and the guidance figures
                    // reach only the views.
                    listener.onNaviInfoUpdate(new NaviInfo());
                    listener.showLaneInfo(new AMapLaneInfo[]{new AMapLaneInfo()}, LANES, RECOMMENDED_LANES);
                }
                for (AMapNaviView view : views) {
                    view.showGuidance(info, LANES, RECOMMENDED_LANES);
                }
            }
        }, 3000);
        return true;
    }

    public void stopNavi() {
        naviType = -1;
        handler.removeCallbacksAndMessages(null);
    }

    /** Drops the listeners and views; the next getInstance makes a new engine. */
    public void destroy() {
        listeners.clear();
        views.clear();
        handler.removeCallbacksAndMessages(null);
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
