/*
 * Formats second-based timestamps against the start of today in GMT+8. Same-day times show only
 * the clock and older ones show a date, while DateToNow picks a relative phrase from the gap to
 * now.
 */
package com.valmetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间显示，参数都是秒级时间戳，按东八区显示
 */
public class DateUtil {

	public static String paserTimeToYMD(long time, String pattern) {
		// Converts seconds to milliseconds before formatting.
		return MoguApi.DateFormat(pattern, time * 1000);
	}

	/** 聊天时间：今天 HH:mm，否则 MM-dd HH:mm */
	public static String ChatDate(long time) throws ParseException {
		return time >= todayStart() ? paserTimeToYMD(time, "HH:mm")
				: paserTimeToYMD(time, "MM-dd HH:mm");
	}

	/** 攻略列表时间：今天 HH:mm，否则 yyyy-MM-dd */
	public static String GonglueDate(long time) throws ParseException {
		return time >= todayStart() ? paserTimeToYMD(time, "HH:mm")
				: paserTimeToYMD(time, "yyyy-MM-dd");
	}

	/** 组队时间：今天 HH:mm，否则 MM-dd HH:mm */
	public static String ZuduiDate(long time) throws ParseException {
		return ChatDate(time);
	}

	/** 距现在：刚刚 / n分钟前 / n小时前 / n天前，七天以上显示日期 */
	public static String DateToNow(long time) throws ParseException {
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (time >= todayStart()) {
			return diff / 3600 + "小时前";
		} else if (diff < 7 * 86400) {
			// Counts calendar days back from today's midnight: a time one hour before it gives
			// 3600 / 86400 + 1 = 1 day.
			return Math.max(1, (todayStart() - time) / 86400 + 1) + "天前";
		}
		return paserTimeToYMD(time, "yyyy-MM-dd");
	}

	/** 今天零点（东八区）的秒级时间戳 */
	private static long todayStart() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		// Formats now as a GMT+8 date and parses it back, which gives that day's midnight; the
		// format and the parse must share the zone.
		return sdf.parse(sdf.format(new Date())).getTime() / 1000;
	}
}
