/*
 * Displays navigation guidance in a compact layout with a full panel and a mini panel inside one
 * inflated root view. a(boolean) keeps exactly one panel visible, while a(InnerNaviInfo) writes
 * the step distance and next road into both panels and decodes one guidance bitmap shown in both
 * icons. c(boolean) toggles the flag image, and b() recycles the bitmap and clears every view
 * field.
 */
package com.amap.api.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.InnerNaviInfo;
import com.belderen.sdkx4b.R;

/**
 * 简洁的导航信息面板控件
 */
public final class kg extends kc {

	/**
	 * Latest guidance bitmap, kept so that b() can recycle it.
	 */
	private Bitmap iconBitmap;

	private RelativeLayout fullPanel;

	private RelativeLayout miniPanel;

	private ImageView flag;

	private ImageView miniIcon;
	private TextView miniDistance;
	private TextView miniLabel;
	private TextView miniRoad;

	private ImageView fullIcon;
	private TextView fullDistance;
	private TextView title;
	private TextView fullRoad;

	private kg(Context context) {
		super(context);

		// Each view is looked up once here and cached in a field, and b() later clears all of
		// them.
		LinearLayout root = (LinearLayout) kv.a(context, R.mipmap.bg_mode_book, null);
		fullPanel = (RelativeLayout) root.findViewById(2131296399);
		miniPanel = (RelativeLayout) root.findViewById(2131296394);
		flag = (ImageView) root.findViewById(2131296393);
		miniIcon = (ImageView) root.findViewById(2131296395);
		miniDistance = (TextView) root.findViewById(2131296396);
		miniLabel = (TextView) root.findViewById(2131296397);
		miniRoad = (TextView) root.findViewById(2131296398);
		fullIcon = (ImageView) root.findViewById(2131296401);
		fullDistance = (TextView) root.findViewById(2131296400);
		title = (TextView) root.findViewById(2131296391);
		fullRoad = (TextView) root.findViewById(2131296402);
		addView(root);
	}

	public kg(Context context, byte marker) {
		this(context);
	}

	@Override
	public final void a(boolean showMini) {
		// true shows the mini panel and hides the full one; false does the reverse.
		if (showMini) {
			fullPanel.setVisibility(View.GONE);
			miniPanel.setVisibility(View.VISIBLE);
		} else {
			fullPanel.setVisibility(View.VISIBLE);
			miniPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public final void b() {
		// After this every view is null. a(InnerNaviInfo) checks the text fields but not fullIcon
		// and miniIcon, and c(boolean) dereferences flag.
		if (iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}

		fullPanel = null;
		miniPanel = null;
		miniIcon = null;
		miniDistance = null;
		miniLabel = null;
		miniRoad = null;
		fullIcon = null;
		fullDistance = null;
		title = null;
		fullRoad = null;
		flag = null;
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
	public final void a(InnerNaviInfo info) {
		int iconType;
		// Both panels are written whatever their visibility, so switching panels shows current
		// text at once.
		if ((this.miniDistance != null) && (this.miniRoad != null)) {
			miniDistance.setText(kt.a(info.getCurStepRetainDistance()));
			miniRoad.setText(info.getNextRoadName());
		}

		if ((fullDistance != null) && (fullRoad != null)) {
			fullDistance.setText(kt.a(info.getCurStepRetainDistance()));
			fullRoad.setText(info.getNextRoadName());
		}

		byte[] iconData = info.getIconData();
		iconType = info.getIconType();
		// 绘制图标
		if (iconType <= 19) {
			if (iconData != null) {
				iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			} else {
				iconBitmap = BitmapFactory.decodeResource(kv.a(), guideIcons[iconType]);
			}
			fullIcon.setImageBitmap(iconBitmap);
			miniIcon.setImageBitmap(iconBitmap);
		}
	}

}
