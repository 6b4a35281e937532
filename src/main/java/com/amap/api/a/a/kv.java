/*
 * Static helpers that inflate a layout and reach the application's resources through MyApp's
 * singleton.
 */
package com.amap.api.a.a;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belderen.sdkx4b.MyApp;

/**
 * 资源工具：加载布局、取得资源
 */
public final class kv {

	/**
	 * Inflates the layout resource resId, attached to root when root is not null.
	 */
	public static View a(Context context, int resId, ViewGroup root) {
		// With a non-null root the inflated view is attached, and root itself is returned rather
		// than the inflated layout.
		return LayoutInflater.from(context).inflate(resId, root);
	}

	/**
	 * The application's resources.
	 */
	public static Resources a() {
		return MyApp.getInstance().getResources();
	}
}
