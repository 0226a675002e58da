/*
 * Formatting helpers: the current local time as a fourteen-digit yyyyMMddHHmmss string, and a null
 * check over string arguments.
 */
package com.veltefen.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class Utils {

	/**
	 * 业务时间，格式 yyyyMMddHHmmss
	 */
	public static String getBizTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}

	/**
	 * 所有参数都不为null时返回true
	 */
	public static boolean isAllNotNull(String... values) {
		// Calling it with no arguments returns true.
		for (String value : values) {
			if (value == null) {
				return false;
			}
		}
		return true;
	}
}
