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

	private Bitmap b;

	private RelativeLayout c;

	private RelativeLayout d;

	private ImageView m;

	private ImageView e;
	private TextView f;
	private TextView g;
	private TextView h;

	private ImageView i;
	private TextView j;
	private TextView k;
	private TextView l;

	private kg(Context context) {
		super(context);

		LinearLayout root = (LinearLayout) kv.a(context, R.mipmap.bg_mode_book, null);
		c = (RelativeLayout) root.findViewById(2131296399);
		d = (RelativeLayout) root.findViewById(2131296394);
		m = (ImageView) root.findViewById(2131296393);
		e = (ImageView) root.findViewById(2131296395);
		f = (TextView) root.findViewById(2131296396);
		g = (TextView) root.findViewById(2131296397);
		h = (TextView) root.findViewById(2131296398);
		i = (ImageView) root.findViewById(2131296401);
		j = (TextView) root.findViewById(2131296400);
		k = (TextView) root.findViewById(2131296391);
		l = (TextView) root.findViewById(2131296402);
		addView(root);
	}

	public kg(Context context, byte marker) {
		this(context);
	}

	@Override
	public final void a(boolean showMini) {
		if (showMini) {
			c.setVisibility(View.GONE);
			d.setVisibility(View.VISIBLE);
		} else {
			c.setVisibility(View.VISIBLE);
			d.setVisibility(View.GONE);
		}
	}

	@Override
	public final void b() {
		// After this every view is null. a(InnerNaviInfo) checks the text fields but not i and e,
		// and c(boolean) dereferences m.
		if (b != null) {
			b.recycle();
			b = null;
		}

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
	}

	@Override
	public final void c(boolean visible) {
		if (visible) {
			m.setVisibility(View.VISIBLE);
			return;
		} else {
			m.setVisibility(View.GONE);
			return;
		}
	}

	@Override
	public final void a(InnerNaviInfo info) {
		// Both panels' texts are updated whenever their views exist, whether visible or not.
		int cacheRes;
		if ((this.f != null) && (this.h != null)) {
			f.setText(kt.a(info.getCurStepRetainDistance()));
			h.setText(info.getNextRoadName());
		}

		if ((j != null) && (l != null)) {
			j.setText(kt.a(info.getCurStepRetainDistance()));
			l.setText(info.getNextRoadName());
		}

		// Icon bytes from info take priority over the resource picked by icon type. Types above 19
		// keep the previous icon.
		byte[] iconData = info.getIconData();
		cacheRes = info.getIconType();
		// 绘制图标
		if (cacheRes <= 19) {
			if (iconData != null) {
				b = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			} else {
				b = BitmapFactory.decodeResource(kv.a(), a[cacheRes]);
			}
			i.setImageBitmap(b);
			e.setImageBitmap(b);
		}
	}

}
