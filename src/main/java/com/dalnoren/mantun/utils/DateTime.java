/*
 * Formats times as text and measures the time left between two timestamps written in the PATTERN
 * format.
 */
package com.dalnoren.mantun.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @类名称：DateTime
 * @类的功能说明：时间格式化与时间差
 */
public class DateTime {

	static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 当前时间按 pattern 格式化 */
	public static String getDateFormated(String pattern) {
		return getDateFormated(pattern, System.currentTimeMillis());
	}

	/** millis 为毫秒 */
	public static String getDateFormated(String pattern, long millis) {
		// A new formatter is made each call because SimpleDateFormat instances are not safe to
		// share between threads.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTime() {
		return getDateFormated(PATTERN);
	}

	/** 从 now 到 endday 还剩的毫秒数（两者格式 yyyy-MM-dd HH:mm:ss），已过或无法解析时为 0 */
	public static long getDistanceTimes(String now, String endday) {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN);
		try {
			// With endday one hour after now this returns 3600000. An endday earlier than now
			// gives 0 through max, and text that does not parse gives 0 through the catch.
			return Math.max(0, format.parse(endday).getTime() - format.parse(now).getTime());
		} catch (Exception e) {
			return 0;
		}
	}
}
