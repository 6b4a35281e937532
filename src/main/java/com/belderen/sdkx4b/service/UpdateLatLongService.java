/*
 * Keeps a foreground notification up while a location client's listener handles each fix: it
 * applies TestActivity's mock coordinates, refetches nearby orders after a move of more than 1000
 * m while receiving, stores the fix in static fields, posts bus event 1001, then uploads the
 * position or stops locating when no token is stored. setupLocation lazily builds the shared
 * objects and must run before either notification method; bus events switch the notification text
 * or alert and restart locating.
 */
package com.belderen.sdkx4b.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.LoadingActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.TestActivity;
import com.belderen.sdkx4b.broadcast.JPushReceiver;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ReceiveOrderModel;
import com.belderen.sdkx4b.util.AppUtils;

public class UpdateLatLongService extends Service {
    private AMapLocationClient locationClient = null;
    private PowerManager powerManager;
    /**
     * Set and cleared by bus events 1018 and 1019; while true the notification shows the network
     * error text whatever the receive state.
     */
    boolean networkError = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before the bus can hand over an event that redraws the notification (the start
        // comes as a later message).
        setupLocation();
        // Paired with the unregister call in onDestroy.
        MyApp.eventBus.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the power manager, location client and notification builder only once (onCreate
        // did). It must run before showNotification, which uses notificationBuilder.
        setupLocation();

        showNotification(MainActivity.receiveState);

        locationClient.startLocation();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * lastLocation stays null until the first fix, so that fix never triggers a refetch; all three
     * are rewritten on every fix.
     */
    public static AMapLocation lastLocation;
    public static double lastLatitude, lastLongitude;

    /**
     * Each of the three objects is created only while null, so the calls from onCreate,
     * onStartCommand and event 1008 reuse what already exists.
     */
    private void setupLocation() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }
        if (locationClient == null) {
            locationClient = AppUtils.createLocationClient(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    // Mock values are written before anything reads the fix, so the distance test,
                    // the stored statics and the upload all use them.
                    if (TestActivity.simulateLocation) {
                        amapLocation.setLongitude(TestActivity.mockLongitude);
                        amapLocation.setLatitude(TestActivity.mockLatitude);
                        amapLocation.setCityCode(TestActivity.mockCityCode);
                    }
                    // 接单中且位置移动超过1000米时重新请求附近订单
                    if (MainActivity.receiveState &&
                            lastLocation != null &&
                            (int) AMapUtils.calculateLineDistance(new LatLng(lastLatitude, lastLongitude), new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())) > 1000) {
                        // The int cast truncates the distance: 1000.9 m becomes 1000 and does not
                        // refetch, while 1001.2 m does.
                        HttpManager.fetchNearbyOrders(amapLocation.getLatitude(), amapLocation.getLongitude());
                    }
                    // Overwritten only after the distance test; since this runs on every fix, the
                    // 1000 m is measured from the previous fix, not from where orders were last
                    // fetched.
                    lastLocation = amapLocation;
                    lastLatitude = lastLocation.getLatitude();
                    lastLongitude = lastLocation.getLongitude();

                    // Posted after the statics are updated, so a subscriber reading them sees this
                    // fix.
                    MyApp.eventBus.post(new BusEvent(1001, null));

                    if (!TextUtils.isEmpty(Preferences.getToken())) {
                        HttpManager.updateLocation(lastLatitude, lastLongitude);
                    } else {
                        // Once stopped here, locating resumes only through onStartCommand or event
                        // 1008.
                        locationClient.stopLocation();
                    }
                }
            }, 5000);
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this);

            PendingIntent pi = PendingIntent.getActivity(this, 1, new Intent(this, LoadingActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis())
                    .setContentTitle(AppUtils.getString(R.string.app_name)).setContentIntent(pi);
        }
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The text prefers the network error, then the receiving or goto_receive string. Clearing
     * defaults, vibration and sound keeps a refresh from replaying an alert left by
     * updateNotificationSound; id 1 updates the same notification.
     */
    private void showNotification(boolean receiveState) {
        String text = AppUtils.getString(networkError ? R.string.app_network_error : (receiveState ? R.string.receiving : R.string.goto_receive));
        notificationBuilder.setContentText(text);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setSound(null);

        startForeground(1, notificationBuilder.build());
    }

    private void updateNotificationSound(Uri soundUri) {
        if (soundUri != null) {
            notificationBuilder.setDefaults(0);
            // The pattern alternates wait and vibrate in milliseconds: two 300 ms pulses, a 1960
            // ms pause, then two more pulses.
            notificationBuilder.setVibrate(new long[]{0, 300, 300, 300, 1960, 300, 300, 300});
            notificationBuilder.setSound(soundUri);
        } else {
            notificationBuilder.setDefaults(0);
            // A one-element pattern is only a 1 ms wait, so this alert neither vibrates nor plays
            // anything but the bundled silence sound.
            notificationBuilder.setVibrate(new long[]{1});
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.silence));
        }

        startForeground(1, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyApp.eventBus.unregister(this);

        locationClient.stopLocation();
        locationClient.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles bus events after the register in onCreate; codes not listed are ignored. Codes 27
     * and 30 force the receiving or goto_receive text, ignoring MainActivity.receiveState.
     */
    public void onEventMainThread(BusEvent event) {
        switch (event.getCode()) {
            case 27:
                showNotification(true);
                break;
            case 30:
                showNotification(false);
                break;
            case 1008:
                setupLocation();
                // Data must be null or a Boolean: true restarts locating even without a token;
                // otherwise a stored token is needed.
                if (locationClient != null &&
                        ((event.getData() != null && (boolean) event.getData()) || !TextUtils.isEmpty(Preferences.getToken()))) {
                    locationClient.startLocation();
                }
                break;
            case 1013: {
                // Data must be a ReceiveOrderModel or null; type 0 picks the now sound, any other
                // type the book sound, and null switches to the silent alert.
                ReceiveOrderModel order = (ReceiveOrderModel) event.getData();
                if (order != null) {
                    updateNotificationSound(JPushReceiver.buildAlertUri(this,
                            order.getType() == 0 ? R.raw.now : R.raw.book,
                            order.getDistance()));
                } else {
                    updateNotificationSound(null);
                }
            }
            break;
            case 1018:
                networkError = true;
                showNotification(MainActivity.receiveState);
                break;
            case 1019:
                networkError = false;
                showNotification(MainActivity.receiveState);
                break;
        }
    }
}
