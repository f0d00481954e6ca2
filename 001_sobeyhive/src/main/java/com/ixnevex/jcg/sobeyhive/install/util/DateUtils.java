package com.ixnevex.jcg.sobeyhive.install.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期格式化与解析
 */
public class DateUtils {

	/**
	 * 默认日期格式
	 */
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 本地时区相对 UTC 的时间偏移(毫秒)
	 */
	public static final long utsTime = TimeZone.getDefault().getRawOffset();

	public static String format(Date date) {
		return format(DEFAULT_FORMAT, date);
	}

	public static String format(long time) {
		return format(DEFAULT_FORMAT, new Date(time));
	}

	public static String format(String pattern, long time) {
		return format(pattern, new Date(time));
	}

	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parse(String date) throws ParseException {
		return parse(DEFAULT_FORMAT, date);
	}

	public static Date parse(String pattern, String date) throws ParseException {
		return new SimpleDateFormat(pattern).parse(date);
	}
}
