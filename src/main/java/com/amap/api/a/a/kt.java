/*
 * Turns metre and second counts into Chinese display strings. It can also split any such string
 * into digit and non-digit runs, each wrapped in a font tag, so numbers and units can be shown in
 * different colours.
 */
package com.amap.api.a.a;

import android.text.TextUtils;

import java.util.Locale;

/**
 * 距离、时间的文字格式
 */
public final class kt {

	/**
	 * Distance text: metres below 1000 ("800米"), else kilometres with one decimal ("1.5公里").
	 */
	public static String a(int meters) {
		if (meters < 1000) {
			return meters + "米";
		}
		// Locale.US keeps the decimal point a '.', which isNumber counts as a digit; for example,
		// 1234 gives "1.2公里".
		return String.format(Locale.US, "%.1f公里", meters / 1000f);
	}

	/**
	 * Time text, rounded up to whole minutes: "5分钟", "2小时", "1小时10分钟".
	 */
	public static String b(int seconds) {
		// Adding 59 before dividing rounds up to whole minutes: 61 seconds gives 2, 0 gives 0, and
		// 4200 gives 70, which is shown as 1小时10分钟.
		int minutes = (seconds + 59) / 60;
		if (minutes < 60) {
			return minutes + "分钟";
		}
		int hours = minutes / 60;
		minutes %= 60;
		return minutes == 0 ? hours + "小时" : hours + "小时" + minutes + "分钟";
	}

	/**
	 * The distance text of a(int) as HTML, see a(String, String, String).
	 */
	public static String a(int meters, String numberColor, String unitColor) {
		return a(a(meters), numberColor, unitColor);
	}

	/**
	 * HTML for Html.fromHtml: each run of digits in numberColor, each run of other text in
	 * unitColor. "1小时10分钟" gives four font runs.
	 */
	public static String a(String text, String numberColor, String unitColor) {
		StringBuilder html = new StringBuilder();
		int start = 0;
		// i runs one past the end so that the last run is written out. An empty text writes
		// nothing and returns "", and a null text throws NullPointerException.
		for (int i = 1; i <= text.length(); i++) {
			if (i == text.length() || isNumber(text.charAt(i)) != isNumber(text.charAt(start))) {
				html.append("<font color='").append(isNumber(text.charAt(start)) ? numberColor : unitColor)
						.append("'>").append(TextUtils.htmlEncode(text.substring(start, i))).append("</font>");
				start = i;
			}
		}
		return html.toString();
	}

	private static boolean isNumber(char c) {
		return (c >= '0' && c <= '9') || c == '.';
	}
}
