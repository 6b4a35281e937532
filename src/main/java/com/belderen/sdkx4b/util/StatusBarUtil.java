/*
 * Sets the status bar's look by Android version: translucent or transparent, a solid colour, or
 * dark icons on a light bar. Versions below 19 are left untouched. Versions 19 and 20 use the
 * translucent flag and a SystemBarTintManager view for colour, while 21 and later set the window's
 * bar colour directly. Dark icons use the platform flag from 23 onward, and two vendor-specific
 * reflection paths on 21 and 22.
 */
package com.belderen.sdkx4b.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Description: 状态栏工具类
 */
public class StatusBarUtil {

    /**
     * 1. KitKat的全透明状态栏
     * 2. android 5版本以上的透明状态栏（非全屏）
     * 3. android 5版本以上修改全透明状态栏的颜色
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            // These layout flags let content draw under the status bar while the bar itself is
            // painted transparent.
            final int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            Window w = activity.getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //支持修改状态栏的颜色
            w.getDecorView().setSystemUiVisibility(option);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); //支持修改状态栏的颜色
            w.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            // On 19 and 20 only the translucent flag exists, so the bar becomes see-through but
            // its colour is not set.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 创建一个假的Status Bar，然后改变它的颜色
     *
     * @param colorId
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorId));
        } else if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(colorId);
        }
    }

    /**
     * 6.0以上版本可以使用浅色状态栏
     * 浅色状态栏，黑色字符
     * colorId 状态栏颜色
     */
    public static void setLightStatusBar(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= 21) {

            if (Build.VERSION.SDK_INT >= 23) {
                // This call replaces the whole visibility flag set with only the light-status-bar
                // flag.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // The second reflection path is tried only when the first fails. When both fail,
                // the colour is not applied and the bar stays as it was.
                if (!setMiuiLightStatusBar(activity.getWindow(), true) && !setMeizuLightStatusBar(activity.getWindow(), true)) {
                    return;
                }
            }
            setStatusBarColor(activity, colorId);
        }
    }

    /**
     * 设置魅族通知栏字体颜色
     *
     * @param reallyDark
     * @return
     */
    public static boolean setMeizuLightStatusBar(Window window, boolean reallyDark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit is read from a static field and the flag word from this window's
                // attributes; setAttributes then applies the changed flags to the window.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (reallyDark) {
                    // True sets the bit for dark icons; false clears only that bit.
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                // Any reflection failure, such as a missing field, leaves result false.
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置小米通知栏字体颜色
     *
     * @param reallyDark
     * @return
     */
    public static boolean setMiuiLightStatusBar(Window window, boolean reallyDark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                // The method is looked up on the window's runtime class, so it is found only where
                // that class declares it publicly; otherwise the catch leaves result false.
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (reallyDark) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {
                // 非 MIUI 系统时反射失败
            }
        }
        return result;
    }

}
