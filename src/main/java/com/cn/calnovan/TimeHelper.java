/*
 * Date helpers on the default Calendar: one shifts a yyyy-MM-dd string by a number of months, the
 * others read the current year and the 1-based month.
 */
package com.cn.calnovan;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeHelper {

	/**
	 * yyyy-MM-dd 日期加若干月，结果仍为 yyyy-MM-dd
	 */
	public static String addMonth(String date, int months) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(sdf.parse(date, new ParsePosition(0)));
		// Calendar.add clamps the day to the target month's length, so January 31 plus one month
		// gives the last day of February.
		calendar.add(Calendar.MONTH, months);
		return sdf.format(calendar.getTime());
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getCurrentMonth() {
		// Calendar.MONTH counts from 0, so January returns 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}
}
