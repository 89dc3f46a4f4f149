/*
 * Counts the calendar days between two dates in the default time zone, ignoring the time of day.
 */
package com.cn.calnovan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	/**
	 * 两个日期相差的天数（只按年月日计算）
	 */
	public static int daysBetween(Date from, Date to) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting and then parsing each date drops its time of day, leaving midnight of that
		// day.
		long diff = sdf.parse(sdf.format(to)).getTime() - sdf.parse(sdf.format(from)).getTime();
		// Rounding absorbs daylight-saving shifts: a 23-hour gap between two midnights still
		// counts as 1 day.
		return (int) Math.round(diff / 86400000.0);
	}
}
