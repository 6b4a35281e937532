/*
 * Handles JPush broadcasts. For custom messages it reads a numeric pushType from the JSON extras,
 * posts a matching BusEvent on MyApp.eventBus and, for most types, shows a system notification
 * that opens LoadingActivity. All notifications go through one lazily created static
 * NotificationManager and NotificationCompat.Builder, which initNotifier sets up before
 * showNotification or cancelNotification use them. For new or updated orders, buildAlertUri joins
 * a sound resource with spoken digits of the distance into a temporary MP3 whose URI becomes the
 * notification sound. Notification-received, notification-opened and other actions are only
 * logged.
 */
package com.belderen.sdkx4b.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.LoadingActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.CancelOrderModel;
import com.belderen.sdkx4b.model.FinishPayOrderModel;
import com.belderen.sdkx4b.model.ReceiveOrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送集成与处理
 */
public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = JPushReceiver.class.getSimpleName();

    /**
     * Created once by initNotifier and then kept; it is static so the static show and cancel
     * helpers can reach it without an instance.
     */
    private static NotificationManager notificationManager;//通知管理器
    /**
     * One builder is reused for every notification; each showNotification call overwrites its
     * time, texts and content intent before build().
     */
    private static NotificationCompat.Builder notificationBuilder;//通知构造器

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // With no extras the broadcast is ignored, since every action below sits inside this
        // check.
        if (bundle != null) {
            String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String alert = bundle.getString(JPushInterface.EXTRA_ALERT);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

            try {
                Log.d(TAG, "解析前" + bundle.toString());
                // Extras are parsed before the action is checked. Malformed extras therefore drop
                // every action, including the logging-only ones, and end up in the catch below.
                // Broadcasts that carry no extras, such as registration, parse as an empty object.
                final JSONObject extrasJson = new JSONObject(extras == null ? "{}" : extras);
                // Only custom messages drive app logic; a missing or non-integer pushType throws
                // into the catch and the message is dropped.
                if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                    Log.d(TAG, "收到自定义消息：" + message + " | " + extras);

                    int type = extrasJson.getInt("pushType");
                    switch (type) {
                        case 0:
                            // New order offer. While MainActivity.isActive() is false, nothing is
                            // posted or notified and HttpManager.fetchProfileInfo() is called
                            // instead.
                            if (MainActivity.isActive()) {
                                String address = extrasJson.getString("address");
                                String orderId = extrasJson.getString("orderId");
                                int orderType = extrasJson.getInt("type");
                                String orderTime = extrasJson.getString("date");
                                String accountCompanyName = extrasJson.getString("accountCompanyName");

                                double orderLat = extrasJson.getDouble("lat");
                                double orderLng = extrasJson.getDouble("lng");

                                // AMapUtils.calculateLineDistance returns metres as a float,
                                // truncated here; the start point is the last position held by
                                // UpdateLatLongService.
                                int distance = (int) AMapUtils.calculateLineDistance(new LatLng(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude), new LatLng(orderLat, orderLng));
                                // Farther orders are dropped silently; because of the truncation,
                                // 5500.9 m becomes 5500 and still passes.
                                if (distance <= 5500) {
                                    // Receive mode filter: mode 1 keeps only orderType 0 and mode
                                    // 2 keeps only orderType 1; any other mode accepts both.
                                    if (Preferences.getReceiveModeId() == 1 && orderType != 0) {
                                        return;
                                    }
                                    if (Preferences.getReceiveModeId() == 2 && orderType != 1) {
                                        return;
                                    }
                                    // The event is posted before the alert sound is built, so
                                    // listeners get the order whatever happens with the
                                    // notification.
                                    MyApp.eventBus.post(new BusEvent(1002,
                                            new ReceiveOrderModel(address, orderId, orderType, orderTime, distance,
                                                    accountCompanyName)));

                                    if (orderType == 0) {
                                        // Fixed id 2 is cancelled and reused, so only the latest
                                        // order of this kind stays in the tray.
                                        cancelNotification(context, 2);
                                        showNotification(context, 2,
                                                message, AppUtils.getString(R.string.app_name), message,
                                                new Intent(context, LoadingActivity.class),
                                                buildAlertUri(context, R.raw.now, distance));
                                    } else if (orderType == 1) {
                                        // Same pattern with id 3 and the book sound for orderType
                                        // 1; any other orderType posts the event but shows no
                                        // notification.
                                        cancelNotification(context, 3);
                                        showNotification(context, 3,
                                                message, AppUtils.getString(R.string.app_name), message,
                                                new Intent(context, LoadingActivity.class),
                                                buildAlertUri(context, R.raw.book, distance));
                                    }
                                }
                            } else {
                                HttpManager.fetchProfileInfo();
                            }
                            break;
                        case 1:
                            // Cancellation is passed on as event 1003 with the orderId string when
                            // MainActivity is active; otherwise the profile is fetched instead.
                            if (MainActivity.isActive()) {
                                String cancelOrderId = extrasJson.getString("orderId");
                                MyApp.eventBus.post(new BusEvent(1003, cancelOrderId));
                            } else {
                                HttpManager.fetchProfileInfo();
                            }
                            break;
                        //取消订单
                        case 2:
                            // The whole extras string is deserialized with Gson, and the resulting
                            // model feeds both the event and the tap intent.
                            CancelOrderModel cancelOrderModel = AppUtils.gson.fromJson(extras, CancelOrderModel.class);
                            MyApp.eventBus.post(new BusEvent(1006, cancelOrderModel));

                            Intent cancel = new Intent(context, LoadingActivity.class);
                            // pushType and orderId ride on the intent so LoadingActivity can tell
                            // which order the tap refers to.
                            cancel.putExtra("pushType", type);
                            cancel.putExtra("orderId", cancelOrderModel.getOrderId());

                            // Post-increment gives each cancellation its own id, so these
                            // notifications stack instead of replacing one another. The same value
                            // as the PendingIntent request code keeps each tap intent's extras
                            // separate.
                            showNotification(context, AppConfig.cancelOrderNotificationId++, message, AppUtils.getString(R.string.app_name),
                                    message, cancel, null);
                            break;
                        //完成订单
                        case 3:
                            // Same flow as case 2 for a finished, paid order, with event 1007 and
                            // its own id counter.
                            FinishPayOrderModel finishPayOrderModel = AppUtils.gson.fromJson(extras, FinishPayOrderModel.class);
                            MyApp.eventBus.post(new BusEvent(1007, finishPayOrderModel));

                            Intent finish = new Intent(context, LoadingActivity.class);
                            finish.putExtra("pushType", type);
                            finish.putExtra("orderId", finishPayOrderModel.getOrderId());

                            showNotification(context, AppConfig.finishOrderNotificationId++, message, AppUtils.getString(R.string.app_name),
                                    message, finish, null);
                            break;
                        case 4:
                            // Acts only while a token is stored: it posts event 16 and keeps a
                            // single notification under fixed id 4 with default sound and
                            // vibration.
                            if (Preferences.getToken() != null) {
                                MyApp.eventBus.post(new BusEvent(16, null));
                                cancelNotification(context, 4);
                                showNotification(context, 4,
                                        message, AppUtils.getString(R.string.app_name), message,
                                        new Intent(context, LoadingActivity.class), null);
                            }
                            break;
                        case 6:
                            // Dispatch event with an integer orderId; nothing is shown to the user
                            // here.
                            int dispatchOrderId = extrasJson.getInt("orderId");
                            MyApp.eventBus.post(new BusEvent(1009, dispatchOrderId));
                            break;
                        case 7:
                            // Cancelled dispatch: event 1011 plus a stacking notification with
                            // default alerts.
                            int cancelDispatchOrderId = extrasJson.getInt("orderId");
                            MyApp.eventBus.post(new BusEvent(1011, cancelDispatchOrderId));

                            showNotification(context, AppConfig.cancelDispatchNotificationId++, message, AppUtils.getString(R.string.app_name),
                                    message, new Intent(context, LoadingActivity.class), null);
                            break;
                        case 8:
                            // Event 1016 is posted before title, lat, lng and type are read, so if
                            // any of those keys is missing the event still goes out but the catch
                            // skips the notification.
                            int updateOrderId = extrasJson.getInt("orderId");
                            MyApp.eventBus.post(new BusEvent(1016, updateOrderId));

                            String updateTitle = extrasJson.getString("title");
                            Intent update = new Intent(context, LoadingActivity.class);
                            update.putExtra("pushType", type);
                            update.putExtra("orderId", updateOrderId);

                            int distance;
                            // Without a known location the distance is -1, which makes
                            // buildAlertUri skip the spoken distance; lat and lng are then never
                            // read.
                            if (UpdateLatLongService.lastLocation == null) {
                                distance = -1;
                            } else {
                                double lat = extrasJson.getDouble("lat");
                                double lng = extrasJson.getDouble("lng");
                                distance = (int) AMapUtils.calculateLineDistance(new LatLng(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude), new LatLng(lat, lng));
                            }
                            // Here the extras title serves as both ticker and content title; type
                            // 0 picks the dispatch_now sound and any other value dispatch_book.
                            showNotification(context, AppConfig.updateOrderNotificationId++, updateTitle, updateTitle,
                                    message, update, extrasJson.getInt("type") == 0 ? buildAlertUri(context, R.raw.dispatch_now, distance) :
                                            buildAlertUri(context, R.raw.dispatch_book, distance));
                            break;
                        case 9:
                            // Reminder: event 1022 plus a stacking notification with default
                            // alerts.
                            int remindOrderId = extrasJson.getInt("orderId");
                            MyApp.eventBus.post(new BusEvent(1022, remindOrderId));

                            showNotification(context, AppConfig.remindOrderNotificationId++, message, AppUtils.getString(R.string.app_name),
                                    message, new Intent(context, LoadingActivity.class), null);
                            break;
                        case 10:
                            // Urgent order: event only, no notification.
                            int urgentOrderId = extrasJson.getInt("orderId");
                            MyApp.eventBus.post(new BusEvent(1023, urgentOrderId));
                            break;
                        // pushType 5 and unknown values are ignored.
                        default:
                            break;
                    }
                } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                    Log.d(TAG, "收到通知：" + title + " | " + alert + " | " + extras);
                } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                    Log.d(TAG, "点击通知：" + title + " | " + alert + " | " + extras);
                } else {
                    Log.d(TAG, "收到无处理的intent：" + intent.getAction());
                }
            } catch (JSONException e) {
                // Any JSONException, from the initial parse or a missing key, ends handling of
                // this broadcast; events already posted in that branch stay posted.
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知管理器初始化
     *
     * @param context
     */
    private static void initNotifier(Context context) {
        // Both fields are rebuilt if either is null, so the builder keeps the context passed on
        // that first call.
        if (notificationManager == null || notificationBuilder == null) {
            notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            // Auto-cancel removes each notification when it is tapped.
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true);
        }
    }

    /**
     * 显示通知
     *
     * @param context               上下文
     * @param notificationId        通知id
     * @param notificationTitle     状态栏文字
     * @param notificationContent   通知展开内容
     * @param notificationSubtitle  通知详情内容
     * @param intent                通知触发意图
     */
    public static void showNotification(Context context, int notificationId, String notificationTitle,
                                        String notificationContent, String notificationSubtitle, Intent intent, Uri soundUri) {
        initNotifier(context);
        // notificationId doubles as the request code; FLAG_CANCEL_CURRENT cancels an earlier
        // PendingIntent with the same code and intent, so a tap delivers the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // notificationTitle becomes the ticker, notificationContent the title and
        // notificationSubtitle the body text.
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setTicker(notificationTitle)
                .setContentTitle(notificationContent)
                .setContentText(notificationSubtitle)
                .setContentIntent(contentIntent);
        if (soundUri != null) {
            // Defaults are cleared so system default sound and vibration do not override the
            // custom ones set next.
            notificationBuilder.setDefaults(0);
            // Durations in ms, starting with the initial delay: on 300, off 300, on 300, pause
            // 1960, then the same double pulse again.
            notificationBuilder.setVibrate(new long[]{0, 300, 300, 300, 1960, 300, 300, 300});//提醒的间隔
            notificationBuilder.setSound(soundUri);
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        // Posting with an id that is already shown replaces that notification rather than adding
        // another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * 取消通知
     *
     * @param context
     * @param notificationId
     */
    public static void cancelNotification(Context context, int notificationId) {
        initNotifier(context);
        notificationManager.cancel(notificationId);
    }

    /**
     * 根据资源文件及距离数值，合成新的MP3文件
     *
     * @param context 上下文
     * @param soundId 铃声资源文件id
     * @param distance 距离数值
     * @return 新的MP3文件uri
     */
    public static Uri buildAlertUri(Context context, int soundId, float distance) {
        String resourceUriPrefix = "android.resource://" + context.getPackageName() + "/";
        Uri uri = Uri.parse(resourceUriPrefix + soundId);

        //追加距离提醒
        if (!(distance < 0)) {
            Uri prefixUri = Uri.parse(resourceUriPrefix + R.raw.distance);
            Uri kmUri = Uri.parse(resourceUriPrefix + R.raw.km);
            Uri dotUri = Uri.parse(resourceUriPrefix + R.raw.dot);

            // Play order: the given sound, the distance prefix, one clip per character of the
            // kilometre value, then the km clip.
            List<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            uris.add(prefixUri);
            // Metres become kilometres before formatting; for example, 2350 m gives 2.35, and if
            // the format yields "2.35" the clips are number2, dot, number3 and number5.
            char[] distanceChar = AppUtils.flexDecimalFormat.format(distance / 1000F).toCharArray();
            for (char c : distanceChar) {
                Log.d("TTT", "" + c);
                if (c == '.') {
                    uris.add(dotUri);
                } else {
                    String fileName = "number" + c;
                    // getIdentifier looks the clip up by name at runtime and returns 0 when no raw
                    // resource with that name exists.
                    uris.add(Uri.parse(resourceUriPrefix + context.getResources().getIdentifier(fileName,
                            "raw", context.getPackageName())));
                }
            }
            uris.add(kmUri);

            // The directory is created on demand. The output path is built by string
            // concatenation, so tempSoundDir must end with a separator.
            File file = new File(AppConfig.tempSoundDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // A millisecond timestamp names the file, so alerts built at different times do not
            // overwrite one another.
            String fileOut = AppConfig.tempSoundDir + System.currentTimeMillis() + ".mp3";
            AppUtils.concatStreamsToFile(fileOut, uris.toArray(new Uri[0]));
            file = new File(fileOut);
            // If no file exists at the output path, the sound URI built above is returned instead.
            if (file.exists()) {
                uri = Uri.fromFile(file);
            }
        }

        return uri;
    }
}
