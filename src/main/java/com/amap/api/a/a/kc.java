/*
 * Base type for the navigation info panels, a LinearLayout that concrete panels extend. Four
 * methods are abstract and every panel must implement them. The speed-level setter, the
 * speed-button getter and the mode switch have do-nothing defaults, so a panel overrides only
 * those whose views it really has. The shared guideIcons table maps an InnerNaviInfo icon type to
 * a drawable: every entry is the same marker except the destination flag, and an index outside 0
 * to 19 throws ArrayIndexOutOfBoundsException.
 */
package com.amap.api.a.a;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.amap.api.navi.model.InnerNaviInfo;
import com.belderen.sdkx4b.R;

/**
 * 导航信息面板的基类
 */
public abstract class kc extends LinearLayout {

	/**
	 * Guide icons indexed by the icon type of InnerNaviInfo, 0 to 19. The app has no turn icons:
	 * the marker stands for every manoeuvre and the flag for the destination (type 15).
	 */
	static final int[] guideIcons = {R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker,
			R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker,
			R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker,
			R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker,
			R.mipmap.destination, R.mipmap.location_marker, R.mipmap.location_marker, R.mipmap.location_marker,
			R.mipmap.location_marker};

	public kc(Context context) {
		super(context);
	}

	/**
	 * Shows the full panel when showMini is true, the short one otherwise.
	 */
	public abstract void a(boolean showMini);

	/**
	 * Releases the icon bitmap and the views.
	 */
	public abstract void b();

	/**
	 * Shows or hides the panel's extra image.
	 */
	public abstract void c(boolean visible);

	/**
	 * Shows the distance, road, time and icon of the current guide step.
	 */
	public abstract void a(InnerNaviInfo info);

	/**
	 * Speed level 1 to 3. Panels without a speed button ignore it.
	 */
	public void a(int level) {
	}

	/**
	 * The speed button, or null for panels without one.
	 */
	public Button a() {
		// Callers must null-check the result, since only panels that override this method return a
		// button.
		return null;
	}

	/**
	 * Switches between car mode and walking mode. Panels override it to show their own views.
	 */
	public void b(boolean carMode) {
	}
}
