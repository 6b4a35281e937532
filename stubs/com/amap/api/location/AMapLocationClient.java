// Stand-in for the AMap SDK's com.amap.api.location.AMapLocationClient (not served by any
// registry): the device's locator. It reports the location that System properties give, on the
// main looper: amap.location.lat / amap.location.lng (degrees) and amap.location.address /
// .province / .city / .citycode for the address; with no location set, a failed fix (error code
// 12). startLocation delivers one fix at once and, unless the option asks for one fix only,
// another every interval until stopLocation or onDestroy.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!option.isOnceLocation()) {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(currentLocation());
            }
        }
    };

    /**
     * The context is ignored here; the SDK's client uses it to reach the device's location
     * services.
     */
    public AMapLocationClient(Context context) {}

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stopLocation() {
        handler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation currentLocation() {
        if (System.getProperty("amap.location.lat") == null || System.getProperty("amap.location.lng") == null) {
            return new AMapLocation("lbs", 12, "no location set: amap.location.lat / amap.location.lng");
        }
        // Location type 1 is a GPS fix.
        AMapLocation location = new AMapLocation("lbs", 1,
                System.getProperty("amap.location.address"),
                System.getProperty("amap.location.province"),
                System.getProperty("amap.location.city"),
                System.getProperty("amap.location.citycode"));
        location.setLatitude(Double.parseDouble(System.getProperty("amap.location.lat")));
        location.setLongitude(Double.parseDouble(System.getProperty("amap.location.lng")));
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
