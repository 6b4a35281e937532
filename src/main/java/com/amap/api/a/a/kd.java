/*
 * Builds a horizontal row of icons, rebuilt from scratch each time a(byte[], byte[]) receives
 * parallel type and value byte arrays. That method counts entries up to the first type 15 and
 * chooses each icon from special (type, value) pairs, then valueIcons, then typeIcons. It then
 * chooses a background from the entry's position in the row. Every icon and separator is added
 * with one of the two shared LayoutParams objects built in the constructor, so every call produces
 * children of the same size. Drawables are looked up through kv.a().
 */
package com.amap.api.a.a;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belderen.sdkx4b.R;

/**
 * 按类型数组显示一排图标的控件
 */
public final class kd extends LinearLayout {

	/**
	 * Shared by every separator view added in a(byte[], byte[]); the same object is passed to each
	 * addView call.
	 */
	LinearLayout.LayoutParams separatorParams;

	/**
	 * Shared by every icon view, which gives all icons the same width whatever their drawable.
	 */
	LinearLayout.LayoutParams iconParams;

	/**
	 * Indexed directly by the type byte, so each shown type must lie in 0 to 14. It is the
	 * fallback for special pairs that are not listed and for value 15.
	 */
	private final int[] typeIcons = {R.drawable.bg_white_stroke_2, R.drawable.button_6_stroke_orange, R.drawable.button_accept_book,
			R.drawable.button_accept_now, R.drawable.button_add, R.drawable.button_circle_stroke_small, R.drawable.button_disable,
			R.drawable.button_enable_selector, R.drawable.button_good_photo_add, R.drawable.button_gray_6, R.drawable.button_map_back,
			R.drawable.button_map_back_selector, R.drawable.button_mode, R.drawable.button_neg, R.drawable.button_orange_1};

	/**
	 * Icons indexed by value byte for types outside the special set in a(byte[], byte[]). Values
	 * must be 0 to 14; 15 falls back to typeIcons.
	 */
	private final int[] valueIcons = {R.drawable.button_orange_6_selector, R.drawable.button_orange_gradient, R.drawable.button_accept_book,
			R.drawable.button_rectangle_white, R.drawable.button_add, R.drawable.button_start, R.drawable.button_disable,
			R.drawable.button_enable_selector, R.drawable.circle_button_orange, R.drawable.button_gray_6, R.drawable.button_map_back,
			R.drawable.button_map_back_selector, R.drawable.button_mode, R.drawable.circle_orange_now, R.drawable.button_orange_1};

	/**
	 * Both layouts are 39 dp tall. iconParams gives icons a fixed 22 dp width; separatorParams lets
	 * separators wrap their content.
	 */
	private kd(Context context, byte marker) {
		super(context, null);

		separatorParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(context, 39));
		iconParams = new LinearLayout.LayoutParams(dp2px(context, 22), dp2px(context, 39));
		// Bottom gravity keeps icons and separators aligned along the bottom edge of the 39 dp
		// row.
		separatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		iconParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		iconWidth = dp2px(context, 22);
		iconHeight = dp2px(context, 39);
		// Centres the whole row horizontally when the layout is wider than its children.
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public kd(Context context) {
		this(context, (byte) 0);
	}

	/**
	 * 设置图标样式
	 * 
	 * @param types
	 *            类型数组
	 * @param values
	 *            值数组
	 */
	public final void a(byte[] types, byte[] values) {
		// Clearing first means each call replaces the row instead of appending to the previous
		// one.
		removeAllViews();
		// values must hold at least count entries, since values[j] is read for every shown index.
		int length = types.length;
		int count = 0;
		// 类型 15 表示结束，之后的项不显示
		while (true) {
			// Stops at the array end or at the first type 15. For types {3, 5, 15, 2} count is 2,
			// and for {3, 5} it is also 2; an empty array gives 0 and leaves the row empty.
			if (count >= length) {
				count = length;
				break;
			}
			if (types[count] == 15)
				break;
			count++;
		}
		this.iconCount = count;
		for (int j = 0; j < count; j++) {
			byte typeByte = types[j];
			byte valueByte = values[j];

			// -1 marks that no icon has been chosen yet.
			int id = -1;

			// These types map specific (type, value) pairs to icons. Any pair not listed falls
			// back to typeIcons[type].
			if ((typeByte == 14) || (typeByte == 2) || (typeByte == 4) || typeByte == 9 || typeByte == 10 || typeByte == 11 || typeByte == 12 || typeByte == 6 || typeByte == 7) {
				// For example type 2 with value 1 gives button_pos, while type 2 with value 5
				// matches nothing here and ends on typeIcons[2].
				if (typeByte == 2) {
					if (valueByte == 0)
						id = R.drawable.button_photo_add;
					else if (valueByte == 1)
						id = R.drawable.button_pos;
				} else if (typeByte == 4) {
					if (valueByte == 0)
						id = R.drawable.button_reduce;
					else if (valueByte == 3)
						id = R.drawable.button_setup;
				} else if (typeByte == 6) {
					if (valueByte == 1)
						id = R.drawable.button_weak_orange;
					else if (valueByte == 3)
						id = R.drawable.button_welcome;
				} else if (typeByte == 7) {
					if (valueByte == 0)
						id = R.drawable.button_white_1_stroke;
					else if (valueByte == 1)
						id = R.drawable.button_white_2_shadow;
					else if (valueByte == 3)
						id = R.drawable.button_white_selector;
				} else if (typeByte == 11) {
					if (valueByte == 1)
						id = R.drawable.circle_light_gray;
					else if (valueByte == 5)
						id = R.drawable.circle_orange;
				} else if (typeByte == 12) {
					if (valueByte == 3)
						id = R.drawable.circle_orange_alpha;
					else if (valueByte == 8)
						id = R.drawable.circle_orange_book;
				} else if (typeByte == 14) {
					if (valueByte == 1) {
						id = R.drawable.circle_white;
					} else if (valueByte == 5) {
						id = R.drawable.date_choose_week_end;
					}
				} else if (typeByte == 9) {
					if (valueByte == 0)
						id = R.drawable.circle_eee;
					else if (valueByte == 5)
						id = R.drawable.circle_ff5d0d;
				} else if (typeByte == 10) {
					if (valueByte == 8)
						id = R.drawable.circle_gray;
					else if (valueByte == 0)
						id = R.drawable.circle_foreground;
				}

				if (id == -1)
					id = typeIcons[typeByte];
			} else if (valueByte != 15) {
				id = valueIcons[valueByte];
			}

			// Reached only when a non-special type has value 15: type 3 with value 15 ends on
			// typeIcons[3], button_accept_now.
			if (id == -1)
				id = typeIcons[types[j]];

			int background;
			// With three icons the backgrounds run radio_color_white for j 0, radio_color_silvery
			// for j 1 and radio_man for j 2; a lone icon gets radio_color_yellow.
			if (count == 1) {
				background = R.drawable.radio_color_yellow;
			} else {
				background = ((count <= 1) || (j != 0)) ? (((count > 1) && (j == -1 + count)) ? R.drawable.radio_man : R.drawable.radio_color_silvery) : R.drawable.radio_color_white;
			}
			ImageView imageView = new ImageView(getContext());
			imageView.setImageDrawable(kv.a().getDrawable(id));
			imageView.setBackgroundDrawable(kv.a().getDrawable(background));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addView(imageView, iconParams);
			// A separator follows every icon except the last, so count icons yield count minus one
			// separators.
			if ((count > 1) && (j < -1 + count)) {
				imageView = new ImageView(getContext());
				imageView.setImageDrawable(kv.a().getDrawable(R.drawable.radio_color_blue));
				imageView.setBackgroundColor(-16739841);
				addView(imageView, separatorParams);
			}
		}
	}

	/**
	 * Converts dp to px, truncating. 22 dp at density 2.0 gives 44 px. With
	 * a null context or a failed conversion, the dp value is returned unchanged.
	 */
	private static int dp2px(Context context, int dipValue) {
		// Zero skips the conversion and is returned directly.
		if (dipValue == 0) {
			dipValue = 0;
		} else if (context != null) {
			try {
				// applyDimension returns a float and the cast truncates, so 39 dp at density 1.5
				// is 58.5 and gives 58.
				dipValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
			} catch (Exception e) {
				e.printStackTrace();
				ok.b(e, "AMapNaviView", "dp2px(int dipValue)");
			}
		}
		return dipValue;
	}

	/**
	 * The icon width and height in px, set in the constructor.
	 */
	private int iconWidth = 0;
	private int iconHeight = 0;
	private int g = 0;
	private int h = 0;
	/**
	 * Number of icons shown by the last a(byte[], byte[]) call, not counting separators.
	 */
	private int iconCount = 0;
}
