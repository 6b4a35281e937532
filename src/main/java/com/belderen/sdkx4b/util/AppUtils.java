/*
 * Static helpers for an Android app, built on one application Context taken from MyApp when the
 * class first loads. They cover package and signing checks, system and settings queries, resource
 * access, dialogs and toasts, view animation and measuring, input checks, location client setup,
 * and file, stream, JSON and bitmap handling. The three Toast fields are state shared across
 * calls: showToast cancels the last toast at the same gravity before it shows a new one. The
 * dialog helpers go from resource ids to strings to the AlertDialog builder, and each show variant
 * calls the matching create variant. Both ListView height helpers measure every counted row, and
 * one can also call measureTextHeight to re-measure wrapped text.
 */
package com.belderen.sdkx4b.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.dialog.AlertDialog;
import com.belderen.sdkx4b.dialog.NeverNotifyDialog;
import com.belderen.sdkx4b.dialog.TimedToastDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Read once during class initialisation, so MyApp's instance must already exist the first time
     * any member of this class is touched; every helper without a Context parameter uses it.
     */
    private static Context context = MyApp.getInstance();

    private static LayoutInflater inflater = LayoutInflater.from(context);

    /**
     * One slot per gravity handled by showToast, each holding the last toast shown there so the
     * next one at that position can cancel it first.
     */
    private static Toast topToast, centerToast, bottomToast;

    /**
     * Always two fraction digits, e.g. 3.5 formats as "3.50" and 3 as "3.00".
     */
    public static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Up to two fraction digits with trailing zeros dropped, e.g. 3.5 gives "3.5", 3 gives "3" and
     * 3.456 rounds to "3.46".
     */
    public static DecimalFormat flexDecimalFormat = new DecimalFormat("#.##");

    public static Gson gson = new Gson();

    /**
     * True only when FLAG_DEBUGGABLE is set in the application info; any exception leaves the
     * result false.
     */
    public static boolean isDebuggable() {
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {}
        return debuggable;
    }

    /**
     * Takes the first signing certificate, computes its MD5 digest as colon-separated hex and its
     * hashCode, and returns true only when both match one of the two fixed pairs. A lookup or
     * digest failure is printed and gives false.
     */
    public static boolean isSignatureValid() {
        boolean isValid = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature sign = info.signatures[0];
            int signHashCode = sign.hashCode();
            MessageDigest mdg = MessageDigest.getInstance("MD5");
            mdg.update(sign.toByteArray());
            String sha1 = toHexString(mdg.digest());
            if (("24:9F:20:DF:F6:EE:94:95:A9:2A:B2:1B:63:0B:8D:E3".equals(sha1)
                        && 418641219 == signHashCode)
                        || ("E0:57:D0:3C:19:88:07:D7:A2:CD:EE:14:05:86:68:C9".equals(sha1)
                        && -202458052 == signHashCode)) {
                isValid = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Two uppercase hex digits per byte, joined with ':' and with no trailing colon, e.g. bytes
     * {0x0A, 0xFF} become "0A:FF"; an empty array gives "".
     */
    private static String toHexString(byte[] block) {
        StringBuffer buf = new StringBuffer();
        int len = block.length;
        for (int i = 0; i < len; i++) {
            appendHexByte(block[i], buf);
            if (i < len - 1) buf.append(":");
        }
        return buf.toString();
    }

    private static void appendHexByte(byte b, StringBuffer buf) {
        char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Masking with 0xf0 before the shift keeps a negative byte from sign-extending, so (byte)
        // 0xFF gives 'F' then 'F' rather than an out-of-range index.
        buf.append(hexChar[(b & 0xf0) >> 4]);
        buf.append(hexChar[b & 0x0f]);
    }

    /**
     * Uses the Context passed in rather than the static one, and returns null if the package
     * lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the toString of the manifest meta-data value under key, or null when the key is
     * absent. When the app has no meta-data the bundle is null, and the call on it throws, is
     * caught and also gives null.
     */
    public static String getMetaData(String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object metaDatas = applicationInfo.metaData.get(key);
            if (metaDatas != null) {
                return metaDatas.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A process counts only if its name equals the package name and its importance is exactly
     * IMPORTANCE_FOREGROUND; a null process list gives false.
     */
    public static boolean isAppForeground() {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查服务是否运行
     * @param className 完整包名的服务类名
     * @return true 运行
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        if ("".equals(className) || className == null) {
            return isRunning;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 30 entries reported by the system are searched, so a running service
            // beyond them is reported as not running.
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(30);
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast, e.g. 15dp at density 1.5 is
     * 22.5 + 0.5 = 23px.
     */
    public static int dp2px(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Falls back to 200 when the system setting can't be read.
     */
    public static int getScreenBrightness() {
        int brightness = 200;
        try {
            brightness = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }
        return brightness;
    }

    public static void setScreenBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Maps the 0–255 setting scale onto the window's 0–1 range, e.g. 128 becomes about 0.502;
        // this only affects the given Activity's window, not the system setting.
        lp.screenBrightness = brightness / 255.0f;//除以 255.0 归一化 ，更改单个Activity的亮度
        window.setAttributes(lp);
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return String.format(context.getString(resId), args);
    }

    /**
     * The string resource must hold a colour text that Color.parseColor accepts, such as
     * "#FF0000", or the parse throws.
     */
    public static int getColor(int resId) {
        return Color.parseColor(context.getString(resId));
    }

    public static SpannableString underline(String content) {
        SpannableString spannableString = new SpannableString(content);
        // The underline spans the whole text, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    public static void startActivity(Activity from, Class<?> to) {
        Intent intent = new Intent(from, to);
        from.startActivity(intent);
        // The transition override must follow startActivity to apply to this launch.
        from.overridePendingTransition(R.anim.translate_in_from_right_dec, R.anim.translate_activity_out);
    }

    public static void startActivity(Activity from, Intent intent) {
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.translate_in_from_right_dec, R.anim.translate_activity_out);
    }

    public static void finishWithAnim(Activity activity) {
        activity.finish();
        // Called after finish so the closing activity uses these animations instead of the default
        // ones.
        activity.overridePendingTransition(R.anim.translate_activity_in, R.anim.translate_out_to_right_dec);
    }

    /**
     * Builds the dialog but doesn't show it; the caller decides when to call show.
     */
    public static AlertDialog createDialog(Context context, String message, String positiveBtn,
                                           View.OnClickListener positiveListener, String negativeBtn, View.OnClickListener negativeListener, boolean cancelable) {

        AlertDialog dialog = new AlertDialog(context);
        dialog.build()
                .setMessage(message)
                .setPositiveButton(positiveBtn, positiveListener)
                .setNegativeButton(negativeBtn, negativeListener)
                .setCancelable(cancelable);
        return dialog;

    }

    public static AlertDialog showDialog(Context context, String message, String positiveBtn,
                                         View.OnClickListener positiveListener, String negativeBtn, View.OnClickListener negativeListener, boolean cancelable) {

        AlertDialog dialog = createDialog(context, message, positiveBtn, positiveListener, negativeBtn, negativeListener, cancelable);
        dialog.show();
        return dialog;

    }

    public static AlertDialog createDialog(Context context, int message, int positiveBtn,
                                           View.OnClickListener positiveListener, int negativeBtn, View.OnClickListener negativeListener, boolean cancelable) {

        // Passing -1 as positiveBtn selects the default alertdialog_pos label, and -1 as
        // negativeBtn passes a null negative label.
        return createDialog(context, getString(message),
                getString(positiveBtn == -1 ? R.string.alertdialog_pos : positiveBtn), positiveListener,
                negativeBtn == -1 ? null : getString(negativeBtn), negativeListener, cancelable);

    }

    public static AlertDialog showDialog(Context context, int message, int positiveBtn,
                                         View.OnClickListener positiveListener, int negativeBtn, View.OnClickListener negativeListener, boolean cancelable) {

        AlertDialog dialog = createDialog(context, message, positiveBtn, positiveListener, negativeBtn, negativeListener, cancelable);
        dialog.show();
        return dialog;

    }

    /**
     * Unlike the String and int versions, this create variant shows the dialog before returning
     * it.
     */
    public static AlertDialog createDialog(Context context, Spannable message, String positiveBtn,
                                           View.OnClickListener positiveListener, String negativeBtn, View.OnClickListener negativeListener, boolean cancelable) {

        AlertDialog dialog = new AlertDialog(context);
        dialog.build()
                .setMessage(message)
                .setPositiveButton(positiveBtn, positiveListener)
                .setNegativeButton(negativeBtn, negativeListener)
                .setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * @param resId    显示文字
     * @param duration 显示的时间
     * @param listener 回调接口
     * @param cancelable 是否可以被取消
     */
    public static TimedToastDialog createTimedDialog(Context context, int resId, long duration,
                                                     TimedToastDialog.TimeoutListener listener, boolean cancelable) {

        return createTimedDialog(context, getString(resId), duration, listener, cancelable);

    }

    /**
     * @param msg      显示文字
     * @param duration 显示的时间
     * @param listener 回调接口
     * @param cancelable 是否可以被取消
     */
    public static TimedToastDialog createTimedDialog(Context context, String msg, long duration,
                                                     TimedToastDialog.TimeoutListener listener, boolean cancelable) {

        // The duration and the timeout listener go to the constructor; the dialog is shown here
        // before it is returned.
        TimedToastDialog dialog = new TimedToastDialog(context, duration, listener);
        dialog.build()
                .setMessage(msg)
                .setCancelable(cancelable)
                .show();
        return dialog;
    }

    public static NeverNotifyDialog createDialogWithCallback(Context context, int message, int positiveBtn,
                                                             View.OnClickListener positiveListener, int negativeBtn, View.OnClickListener negativeListener, boolean cancelable,
                                                             NeverNotifyDialog.CheckedConfirmListener confirmListener) {

        String msg = getString(message);
        // Uses the same -1 conventions as the int createDialog.
        String btnStr = getString(positiveBtn == -1 ? R.string.alertdialog_pos : positiveBtn);
        String negBtnStr = (negativeBtn == -1 ? null : getString(negativeBtn));

        NeverNotifyDialog dialog = new NeverNotifyDialog(context);
        // The boolean cancelable parameter is handed to setChecked, and this dialog is returned
        // without being shown.
        dialog.build()
                .setMessage(msg)
                .setPositiveButton(btnStr, positiveListener)
                .setNegativeButton(negBtnStr, negativeListener)
                .setChecked(cancelable)
                .setConfirmListener(confirmListener);

        return dialog;
    }

    public static void showWithAnimation(final View v, int resId, long duration) {
        Animation anim = AnimationUtils.loadAnimation(context, resId);
        anim.setDuration(duration);
        v.startAnimation(anim);
        // The view becomes visible right after the animation starts, so the animation plays on a
        // view that is now shown.
        v.setVisibility(View.VISIBLE);
    }

    public static void showWithAnimation(final View v, int resId) {
        Animation anim = AnimationUtils.loadAnimation(context, resId);
        v.startAnimation(anim);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The view stays visible while the animation runs and only takes endVisibility (e.g. GONE or
     * INVISIBLE) in onAnimationEnd.
     */
    public static void hideWithAnimation(final View v, int resId, final int endVisibility) {

        Animation anim = AnimationUtils.loadAnimation(context, resId);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}

        });
        v.startAnimation(anim);

    }

    /**
     * Same as the three-argument variant, but it overrides the duration set in the animation
     * resource.
     */
    public static void hideWithAnimation(final View v, int resId, long duration, final int endVisibility) {

        Animation anim = AnimationUtils.loadAnimation(context, resId);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(endVisibility);
            }

        });
        v.startAnimation(anim);

    }

    public static void showCenterToast(int resId) {
        showToast(getString(resId), Gravity.CENTER);
    }

    public static void showCenterToast(int resId, Object... args) {
        showToast(formatString(resId, args), Gravity.CENTER);
    }

    public static void showBottomToast(int resId) {
        showToast(getString(resId), Gravity.BOTTOM);
    }

    /**
     * Inflates R.layout.toast, whose first child must be the TextView that receives msg. TOP,
     * CENTER and BOTTOM each replace and cancel the previous toast at that position; any other
     * gravity value shows the toast with default placement and keeps no reference to it.
     */
    public static void showToast(String msg, int position) {
        Toast toast = new Toast(context);
        View layout = inflater.inflate(R.layout.toast, null);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView textView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
        textView.setText(msg);
        switch (position) {
            case Gravity.TOP:
                // The top offset is 160dp and the bottom offset 30dp, both converted to pixels.
                toast.setGravity(Gravity.TOP, 0, dp2px(160));
                AppUtils.cancelToast(topToast);
                topToast = toast;
                break;
            case Gravity.CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0); /* 居中 */
                AppUtils.cancelToast(centerToast);
                centerToast = toast;
                break;
            case Gravity.BOTTOM:
                toast.setGravity(Gravity.BOTTOM, 0, dp2px(30));
                AppUtils.cancelToast(bottomToast);
                bottomToast = toast;
                break;
            default:
                break;
        }
        toast.show();
    }

    private static void cancelToast(Toast toast) {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static String getCurrentTime(String format) {
        // A new formatter is made on each call, using the default locale and time zone.
        return new SimpleDateFormat(format).format(new Date());
    }

    public static boolean isPhoneNumber(String number) {
        // Exactly 11 digits starting with 1, e.g. "13800000000" passes; null or empty gives false.
        return TextUtils.isEmpty(number) ? false : number.matches("[1]\\d{10}");
    }

    /**
     * Accepts 6 to 16 characters inclusive; password must not be null.
     */
    public static boolean isPasswordLength(String password) {
        int length = password.length();
        return 6 <= length && length <= 16;
    }

    public static boolean isChineseOnly(String content) {
        // Every character must fall in U+4E00–U+9FA5; null or empty gives false.
        return TextUtils.isEmpty(content) ? false : content.matches("[\\u4E00-\\u9FA5]+");
    }

    public static boolean isLetterOnly(String content) {
        return TextUtils.isEmpty(content) ? false : content.matches("[a-zA-Z]+");
    }

    /**
     * A negative duration asks for a single fix, and zero or more sets a repeating interval in
     * milliseconds. The caller's listener is not registered directly but wrapped: null locations
     * are dropped, a zero error code forwards the location, and any other code posts BusEvent 1018
     * on the event bus instead.
     */
    public static AMapLocationClient createLocationClient(final AMapLocationListener listener, long duration) {
        AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setWifiActiveScan(true);
        option.setMockEnable(false);
        if (duration < 0) {
            option.setOnceLocation(true);
        } else {
            option.setOnceLocation(false);
            option.setInterval(duration);
        }
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (null != location) {
                    int errorCode = location.getErrorCode();
                    if (errorCode == 0) {
                        listener.onLocationChanged(location);

                        if (AppConfig.debugMode) {
                            Log.i("LOCATION",
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()))
                                            + "  LOCATION_TYPE=" + location.getLocationType() + "\n"
                                            + location.getLongitude() + ", " + location.getLatitude() + "\n"
                                            + location.getCityCode() + "  " + location.getAddress());
                        }

                    } else {
                        MyApp.eventBus.post(new BusEvent(1018, null));

                        if (AppConfig.debugMode) {
                            Log.e("AmapError", "location Error, ErrCode:"
                                    + location.getErrorCode() + ", errInfo:"
                                    + location.getErrorInfo());
                        }
                    }
                }
            }
        });
        // The client is configured but not started; the caller must start it and later stop it.
        return client;
    }

    /**
     * Sums the measured height of each adapter row between the header and footer counts, then adds
     * one divider per gap over all getCount() items. With 5 items, no headers or footers, rows of
     * 100px and a 2px divider the result is 500 + 8 = 508.
     */
    public static int getListViewHeight(ListView listView) {
        int totalHeight = 0;
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                for (int i = listView.getHeaderViewsCount(); i < listAdapter.getCount() - listView.getFooterViewsCount(); i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports
                    // its unconstrained size.
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
            }
        }
        return totalHeight;
    }

    /**
     * 不测量首项和末项
     *
     * @param maxWidth 非0时，用此宽度重新测量带 "MultiLineTextView" 标记的多行文字高度
     */
    public static int getListViewHeight(ListView listView, int maxWidth) {
        int totalHeight = 0;
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                // Starts at 1 and stops before the last index, so with 5 items only positions 1 to
                // 3 are measured, while the divider term still counts 4 gaps.
                for (int i = 1; i < listAdapter.getCount() - 1; i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    if (maxWidth != 0) {
                        TextView textView = (TextView) listItem.findViewWithTag("MultiLineTextView");
                        if (textView != null) {
                            // A row measured unconstrained keeps text on one line, so the
                            // difference between the height wrapped at maxWidth and that one-line
                            // height is added on top of the row's height.
                            int extra = measureTextHeight(textView, maxWidth) - textView.getMeasuredHeight();
                            totalHeight += extra;
                        }
                    }
                    totalHeight += listItem.getMeasuredHeight();
                }

                totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
            }
        }
        return totalHeight;
    }

    /**
     * Copies the text, pixel size, line spacing, max lines and font padding onto a fresh TextView
     * and measures it with at most maxWidth across and unlimited height, so the result is the
     * wrapped height.
     */
    public static int measureTextHeight(TextView textView, int maxWidth) {

        TextView textMeasurer = new TextView(context);
        textMeasurer.setText(textView.getText());
        textMeasurer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
        textMeasurer.setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier());
        textMeasurer.setMaxLines(textView.getMaxLines());
        textMeasurer.setIncludeFontPadding(textView.getIncludeFontPadding());
        textMeasurer.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textMeasurer.getMeasuredHeight();
    }

    /**
     * 获取显示的旋转角度，顺时是正
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayRotation(Context context) {
        int angle = 0;
        // ROTATION_270 maps to -90 rather than 270; an unknown value gives 0.
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                angle = 0;
                break;
            case Surface.ROTATION_90:
                angle = 90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = -90;
                break;
            default:
                break;
        }
        return angle;
    }

    public static void concatStreamsToFile(String targetFile, Uri... streams) {
        // inputs length is equal to streams length
        InputStream[] inputs = new InputStream[streams.length];
        FileOutputStream fout = null;
        try {
            BufferedInputStream[] bufferedInputs = new BufferedInputStream[streams.length];
            for (int i = 0; i < streams.length; i++) {
                inputs[i] = context.getContentResolver().openInputStream(streams[i]);
                bufferedInputs[i] = new BufferedInputStream(inputs[i]);
            }

            // Opens in append mode, so existing contents of targetFile are kept and the streams
            // are added after them. All Uris are opened before this, so one that fails to open
            // stops the method before anything is written.
            fout = new FileOutputStream(targetFile, true);
            BufferedOutputStream outStream = new BufferedOutputStream(fout);

            byte[] buf = new byte[2048];
            int c;// read count
            // Streams are copied one after another in argument order through a 2048-byte buffer.
            for (BufferedInputStream input : bufferedInputs) {
                while ((c = input.read(buf)) != -1) {
                    outStream.write(buf, 0, c);
                }
            }
            outStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes what was opened, also when a Uri failed to open or a read or write threw.
            try {
                if (fout != null) {
                    fout.close();
                }
                for (InputStream input : inputs) {
                    if (input != null) {
                        input.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void parseJsonPairs(JSONArray jsonArray, String[] texts, int[] values) {
        JSONObject json = null;
        Iterator<String> keys;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each object is read as its first two keys, in iterator order. The first try
                // reads the key order as (int, text); if that throws, it reads the order as (text,
                // int). texts and values must be at least as long as jsonArray.
                // An element that is no object is skipped, leaving its text and value unset.
                json = jsonArray.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                keys = json.keys();
                // If this key reads as an int but the second key is no string, values[i] is
                // already set before the fallback runs and tries to overwrite it.
                values[i] = json.getInt(keys.next());
                texts[i] = json.getString(keys.next());
            } catch (JSONException e) {
                try {
                    keys = json.keys();
                    texts[i] = json.getString(keys.next());
                    values[i] = json.getInt(keys.next());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes a directory's children depth-first before the directory itself, since only an empty
     * directory can be deleted; a path that doesn't exist matches neither branch and nothing
     * happens.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] content = file.listFiles();
            if (content != null) {
                for (File child : content) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    @SuppressLint("InlinedApi")
    public static boolean isGpsDisabled() {
        boolean disabled = false;
        String gps = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // A null setting counts as not disabled; otherwise GPS is disabled when the
        // allowed-provider list doesn't contain the GPS provider name.
        if (gps != null && !gps.contains(LocationManager.GPS_PROVIDER)) {
            disabled = true;
        }
        return disabled;
    }

    /**
     * 通过反射调用 AppOpsManager.checkOpNoThrow 检查 OP_POST_NOTIFICATION，
     * 结果不是允许时返回 true；低于 KITKAT 或检查出错时返回 false
     */
    public static boolean isNotificationBlocked() {
        boolean allowed = true;
        // Below KITKAT, or when the reflective lookup throws, allowed stays true, so the method
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uid = context.getApplicationInfo().uid;
            String packageName = context.getApplicationContext().getPackageName();

            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so the argument passed to get plays no
                // part in reading it.
                int value = (int) opPostNotificationValue.get(Integer.class);
                int result = ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, packageName)).intValue();
                allowed = result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return !allowed;
    }

    public static String bitmapToBase64(Bitmap bitmap, int quality) {
        // Quality outside 0–100 is clamped to 100, e.g. -5 or 150 both become 100.
        quality = quality < 0 || quality > 100 ? 100 : quality;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always encodes as JPEG, so any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] b = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT inserts line breaks in long output.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        return bitmapToBase64(bitmap, 100);
    }

    /**
     * 每4个字符之间加一个空格
     */
    public static String formatSpacedString(String sourceStr) {
        // Inserts a space before every fourth character after the first, e.g. "123456789" gives
        // "1234 5678 9"; an empty string gives "".
        String formatedStr = "";
        for (int i = 0; i < sourceStr.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatedStr += " ";
            }
            formatedStr += sourceStr.charAt(i);
        }
        return formatedStr;
    }

    public static File createJpegFile(String storePath, String name) {
        File file = null;
        String state = Environment.getExternalStorageState();
        // Returns null when external storage isn't mounted; otherwise the directory is created
        // first if it doesn't exist.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = new File(storePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // storePath is joined without a separator, so it must end with one. The name follows
            // the timestamp, e.g. ".JPEG". Only the path is built, and no file is created on disk.
            file = new File(storePath + System.currentTimeMillis() + name);
        } else {
            file = null;
        }
        return file;
    }

    /**
     * 按采样率解码图片，并缩放到长边不超过 maxLength
     */
    public static Bitmap decodeScaledBitmap(ContentResolver cr, Uri fileUri, float maxLength) {
        // Two streams are opened because the bounds-only decode consumes the first one.
        InputStream in = null;
        InputStream in1 = null;
        Bitmap bm;
        try {
            BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
            in = cr.openInputStream(fileUri);
            sampleOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, sampleOpts);

            // The sample size is the integer ratio of the long side to maxLength, at least 1, and
            // the decoder may round it down to a power of two. For 3000x2000 and maxLength 1000
            // the ratio is 3, the decoder may use 2 and give 1500x1000, and the scaling step below
            // then brings that to 1000x666.
            int ratio = (int) (Math.max(sampleOpts.outWidth, sampleOpts.outHeight) / maxLength);

            int sampleSize = ratio > 0 ? ratio : 1;

            sampleOpts.inJustDecodeBounds = false;
            sampleOpts.inSampleSize = sampleSize;
            in1 = cr.openInputStream(fileUri);

            bm = BitmapFactory.decodeStream(in1, null, sampleOpts);
            // Data that is no image decodes to null, which is returned as is.
            if (bm == null) {
                return null;
            }
            final int currentMaxLength = Math.max(bm.getWidth(), bm.getHeight());
            if (currentMaxLength > maxLength) {
                float scale = maxLength / currentMaxLength; // eg .7
                int width = (int) (bm.getWidth() * scale);
                int height = (int) (bm.getHeight() * scale);

                // The scaled copy replaces the decoded bitmap, which is recycled because it is no
                // longer needed.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, width, height, true);
                bm.recycle();
                bm = scaledBitmap;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bm = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (in1 != null) {
                    in1.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

}
