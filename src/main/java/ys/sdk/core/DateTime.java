/*
 * Wraps a java.util.Date. Each parse and format builds its own SimpleDateFormat, so no formatter
 * is shared between threads, and parsing uses the device's default time zone.
 */
package ys.sdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间值
 */
public class DateTime {

	private final Date _date;

	private DateTime(Date date) {
		_date = date;
	}

	public static DateTime now() {
		return new DateTime(new Date());
	}

	/**
	 * 解析服务端时间 yyyy-MM-dd HH:mm:ss
	 */
	public static DateTime parse(String text) throws ParseException {
		return new DateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text));
	}

	public String format(String pattern) {
		return new SimpleDateFormat(pattern).format(_date);
	}
}
