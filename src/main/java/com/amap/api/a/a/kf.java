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

	/**
	 * Shown when showMini is true. It shows distance, next road, remaining time and remaining
	 * distance.
	 */
	private RelativeLayout d;

	/**
	 * Shown when showMini is false. It shows only distance and next road.
	 */
	private RelativeLayout e;

	private ImageView c;

	private ImageView f;
	private TextView g;
	private TextView h;

	private ImageView i;
	private TextView j;
	private TextView k;

	private Button l;
	private TextView m;
	private TextView n;
	private TextView o;
	private String p;
	private String q;

	private kf(Context context) {
		super(context);
		// Colours passed to kt.a when building the remaining time and distance HTML.
		p = "#FFFFFF";
		q = "#FFFFFF";

		LinearLayout root = (LinearLayout) kv.a(context, R.mipmap.bg_main_top_bottom, null);
		c = (ImageView) root.findViewById(2131296375);
		d = (RelativeLayout) root.findViewById(2131296376);
		e = (RelativeLayout) root.findViewById(2131296388);
		f = (ImageView) root.findViewById(2131296378);
		g = (TextView) root.findViewById(2131296377);
		h = (TextView) root.findViewById(2131296380);
		i = (ImageView) root.findViewById(2131296389);
		j = (TextView) root.findViewById(2131296390);
		k = (TextView) root.findViewById(2131296392);
		l = (Button) root.findViewById(2131296386);
		m = (TextView) root.findViewById(2131296385);
		n = (TextView) root.findViewById(2131296384);
		o = (TextView) root.findViewById(2131296383);
		addView(root);
	}

	public kf(Context context, byte marker) {
		this(context);
	}

	/**
	 * 切换面板显示
	 */
	@Override
	public final void a(boolean showMini) {
		// Exactly one of d and e is visible after this.
		if (!showMini) {
			e.setVisibility(View.VISIBLE);
			d.setVisibility(View.GONE);
		} else {
			e.setVisibility(View.GONE);
			d.setVisibility(View.VISIBLE);
		}
	}

	private Bitmap b;

	/**
	 * 回收图片资源
	 */
	@Override
	public final void b() {
		// After this all views are null, so any later call on this panel throws
		// NullPointerException.
		if (b != null) {
			b.recycle();
			b = null;
		}
		b = null;
		c = null;
		d = null;

		e = null;
		f = null;
		g = null;
		h = null;

		i = null;
		j = null;
		k = null;
		l = null;
		m = null;
		n = null;
		o = null;
	}

	@Override
	public final void a(int level) {
		// Levels 1 to 3 set the button to low, medium or high speed. Other values leave the label
		// unchanged.
		switch (level) {
		case 1:
			l.setText("低速");
			break;
		case 2:
			l.setText("中速");
			break;
		case 3:
			l.setText("高速");
			break;
		default:
			break;
		}
	}

	@Override
	public final void c(boolean visible) {
		if (visible) {
			c.setVisibility(View.VISIBLE);
			return;
		} else {
			c.setVisibility(View.GONE);
			return;
		}
	}

	@Override
	public final Button a() {
		return l;
	}

	/**
	 * 更新导航信息
	 */
	@Override
	public final void a(InnerNaviInfo info) {
		String remainTime;
		Spanned annotatedTime;
		Spanned annotatedDist;
		int cacheRes = 0;

		// Only the visible panel's texts are updated.
		if (d.getVisibility() == View.VISIBLE) {
			g.setText(kt.a(info.getCurStepRetainDistance()));
			h.setText(info.getNextRoadName());

			remainTime = kt.b(info.getPathRetainTime());
			annotatedTime = Html.fromHtml(kt.a(remainTime, p, q));
			annotatedDist = Html.fromHtml(kt.a(info.getPathRetainDistance(), p, q));

			m.setText(annotatedTime);
			n.setText(annotatedDist);
		}
		if (e.getVisibility() == View.VISIBLE) {
			j.setText(kt.a(info.getCurStepRetainDistance()));
			k.setText(info.getNextRoadName());
		}
		// Icon bytes from info take priority over the resource picked by icon type. Types above 19
		// keep the previous icon. One bitmap is shared by both image views.
		byte[] iconData = info.getIconData();
		cacheRes = info.getIconType();
		// 绘制图标
		if (cacheRes <= 19) {
			if (!(iconData == null)) {
				b = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			} else {
				b = BitmapFactory.decodeResource(kv.a(), a[cacheRes]);
			}
			f.setImageBitmap(b);
			i.setImageBitmap(b);
		}
	}

	@Override
	public final void b(boolean carMode) {
		super.b(carMode);
		AMapNavi aMapNavi = AMapNavi.getInstance(getContext());
		// Navi type 2 always shows the button and hides the texts, whatever carMode is.
		if (aMapNavi != null && aMapNavi.getNaviType() == 2) {

			l.setVisibility(View.VISIBLE);
			m.setVisibility(View.GONE);
			o.setVisibility(View.GONE);
			n.setVisibility(View.GONE);

		} else {
			if (carMode) {
				l.setVisibility(View.VISIBLE);
				m.setVisibility(View.GONE);
				o.setVisibility(View.GONE);
				n.setVisibility(View.GONE);

			} else {
				l.setVisibility(View.GONE);
				m.setVisibility(View.VISIBLE);
				o.setVisibility(View.VISIBLE);
				n.setVisibility(View.VISIBLE);
			}
		}

	}

}
