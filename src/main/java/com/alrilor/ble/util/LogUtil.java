/*
 * Passes errors to Log.e; a null message logs as "null".
 */
package com.alrilor.ble.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
