/*
 * Displays navigation guidance in one of two alternative panels inside a single inflated root
 * view. a(boolean) makes exactly one panel visible. a(InnerNaviInfo) writes the step distance and
 * next road into the visible panel and remaining time and distance into the detail panel, then
 * decodes one guidance bitmap shared by both panel icons. b(boolean) chooses between the speed
 * button and the remaining-time views, a(int) sets the speed label and c(boolean) toggles the flag
 * image. b() recycles the bitmap and clears every view field, so apart from a(), which then
 * returns null, it must be the last call made.
 */
package com.amap.api.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.InnerNaviInfo;
import com.belderen.sdkx4b.R;

/**
 * 导航信息面板控件
 */
public final class kf extends kc {

	private RelativeLayout detailPanel;

	private RelativeLayout simplePanel;

	private ImageView flag;

	private ImageView detailIcon;
	private TextView detailDistance;
	private TextView detailRoad;

	private ImageView simpleIcon;
	private TextView simpleDistance;
	private TextView simpleRoad;

	private Button speedButton;
	private TextView remainTimeText;
	private TextView remainDistanceText;
	private TextView remainLabel;
	/**
	 * Colours passed with every remaining time and distance string; both are white.
	 */
	private String numberColor;
	private String unitColor;

	private kf(Context context) {
		super(context);
		numberColor = "#FFFFFF";
		unitColor = "#FFFFFF";

		// Each view is looked up once here and cached in a field, and b() later clears all of
		// them.
		LinearLayout root = (LinearLayout) kv.a(context, R.mipmap.bg_main_top_bottom, null);
		flag = (ImageView) root.findViewById(2131296375);
		detailPanel = (RelativeLayout) root.findViewById(2131296376);
		simplePanel = (RelativeLayout) root.findViewById(2131296388);
		detailIcon = (ImageView) root.findViewById(2131296378);
		detailDistance = (TextView) root.findViewById(2131296377);
		detailRoad = (TextView) root.findViewById(2131296380);
		simpleIcon = (ImageView) root.findViewById(2131296389);
		simpleDistance = (TextView) root.findViewById(2131296390);
		simpleRoad = (TextView) root.findViewById(2131296392);
		speedButton = (Button) root.findViewById(2131296386);
		remainTimeText = (TextView) root.findViewById(2131296385);
		remainDistanceText = (TextView) root.findViewById(2131296384);
		remainLabel = (TextView) root.findViewById(2131296383);
		addView(root);
	}

	/**
	 * Public entry point; the byte argument is not read and all setup happens in the private
	 * constructor.
	 */
	public kf(Context context, byte marker) {
		this(context);
	}

	/**
	 * 切换面板显示
	 */
	@Override
	public final void a(boolean showMini) {
		// Exactly one of detailPanel and simplePanel is visible after this.
		if (!showMini) {
			simplePanel.setVisibility(View.VISIBLE);
			detailPanel.setVisibility(View.GONE);
		} else {
			simplePanel.setVisibility(View.GONE);
			detailPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the latest guidance bitmap so that b() can recycle it.
	 */
	private Bitmap iconBitmap;

	/**
	 * 回收图片资源
	 */
	@Override
	public final void b() {
		// The bitmap is recycled before the reference is dropped so its pixel memory is released
		// at once.
		if (iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}
		iconBitmap = null;
		flag = null;
		detailPanel = null;

		simplePanel = null;
		detailIcon = null;
		detailDistance = null;
		detailRoad = null;

		simpleIcon = null;
		simpleDistance = null;
		simpleRoad = null;
		speedButton = null;
		remainTimeText = null;
		remainDistanceText = null;
		remainLabel = null;
	}

	@Override
	public final void a(int level) {
		// Levels 1, 2 and 3 map to low, medium and high speed labels; any other level leaves the
		// text unchanged.
		switch (level) {
		case 1:
			speedButton.setText("低速");
			break;
		case 2:
			speedButton.setText("中速");
			break;
		case 3:
			speedButton.setText("高速");
			break;
		default:
			break;
		}
	}

	@Override
	public final void c(boolean visible) {
		if (visible) {
			flag.setVisibility(View.VISIBLE);
			return;
		} else {
			flag.setVisibility(View.GONE);
			return;
		}
	}

	@Override
	public final Button a() {
		return speedButton;
	}

	/**
	 * 更新导航信息
	 */
	@Override
	public final void a(InnerNaviInfo info) {
		String remainTime;
		Spanned annotatedTime;
		Spanned annotatedDist;
		int iconType = 0;

		// A panel hidden at this moment keeps its old text until a later call finds it visible.
		if (detailPanel.getVisibility() == View.VISIBLE) {
			detailDistance.setText(kt.a(info.getCurStepRetainDistance()));
			detailRoad.setText(info.getNextRoadName());

			remainTime = kt.b(info.getPathRetainTime());
			// Html.fromHtml renders markup in the returned strings as styled spans instead of
			// literal tags.
			annotatedTime = Html.fromHtml(kt.a(remainTime, numberColor, unitColor));
			annotatedDist = Html.fromHtml(kt.a(info.getPathRetainDistance(), numberColor, unitColor));

			remainTimeText.setText(annotatedTime);
			remainDistanceText.setText(annotatedDist);
		}
		if (simplePanel.getVisibility() == View.VISIBLE) {
			simpleDistance.setText(kt.a(info.getCurStepRetainDistance()));
			simpleRoad.setText(info.getNextRoadName());
		}
		byte[] iconData = info.getIconData();
		iconType = info.getIconType();
		// 绘制图标
		if (iconType <= 19) {
			if (!(iconData == null)) {
				iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			} else {
				iconBitmap = BitmapFactory.decodeResource(kv.a(), guideIcons[iconType]);
			}
			// Both icons get the same bitmap, so switching panels never shows an outdated icon.
			detailIcon.setImageBitmap(iconBitmap);
			simpleIcon.setImageBitmap(iconBitmap);
		}
	}

	@Override
	public final void b(boolean carMode) {
		super.b(carMode);
		AMapNavi aMapNavi = AMapNavi.getInstance(getContext());
		// Navigation type 2 always shows the speed button; for other types carMode true shows it,
		// and carMode false hides it and shows the remaining time, label and distance instead.
		if (aMapNavi != null && aMapNavi.getNaviType() == 2) {

			speedButton.setVisibility(View.VISIBLE);
			remainTimeText.setVisibility(View.GONE);
			remainLabel.setVisibility(View.GONE);
			remainDistanceText.setVisibility(View.GONE);

		} else {
			if (carMode) {
				speedButton.setVisibility(View.VISIBLE);
				remainTimeText.setVisibility(View.GONE);
				remainLabel.setVisibility(View.GONE);
				remainDistanceText.setVisibility(View.GONE);

			} else {
				speedButton.setVisibility(View.GONE);
				remainTimeText.setVisibility(View.VISIBLE);
				remainLabel.setVisibility(View.VISIBLE);
				remainDistanceText.setVisibility(View.VISIBLE);
			}
		}

	}

}
