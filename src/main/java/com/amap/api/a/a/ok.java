/*
 * Sends caught exceptions to Logcat at error level, tagged with the class name.
 */
package com.amap.api.a.a;

import android.util.Log;

/**
 * 异常记录
 */
public final class ok {

	/**
	 * Logs a caught exception with the class and method it came from.
	 */
	public static void b(Throwable e, String className, String methodName) {
		Log.e(className, methodName, e);
	}
}
