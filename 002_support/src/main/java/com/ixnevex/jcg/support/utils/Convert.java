package com.ixnevex.jcg.support.utils;

import java.util.Date;

/**
 * 类型转换工具。
 * 参数统一为Object,可接受数值、数值字符串、布尔值、字节数组(big-endian)及null;
 * 无法转换或为null时返回默认值。
 */
public class Convert {

	public static int toInt(Object val) {
		return toInt(val, 0);
	}

	public static int toInt(Object val, int defVal) {
		if (val instanceof byte[]) {
			return (int) bytesToLong((byte[]) val, 4);
		}
		Number n = toNumber(val);
		return n == null ? defVal : n.intValue();
	}

	public static long toLong(Object val) {
		return toLong(val, 0L);
	}

	public static long toLong(Object val, long defVal) {
		if (val instanceof byte[]) {
			return bytesToLong((byte[]) val, 8);
		}
		if (val instanceof Date) {
			return ((Date) val).getTime();
		}
		Number n = toNumber(val);
		return n == null ? defVal : n.longValue();
	}

	public static double toDouble(Object val) {
		return toDouble(val, 0D);
	}

	public static double toDouble(Object val, double defVal) {
		Number n = toNumber(val);
		return n == null ? defVal : n.doubleValue();
	}

	public static boolean toBool(Object val) {
		return toBool(val, false);
	}

	public static boolean toBool(Object val, boolean defVal) {
		if (val == null) {
			return defVal;
		}
		if (val instanceof Boolean) {
			return (Boolean) val;
		}
		if (val instanceof Number) {
			return ((Number) val).doubleValue() != 0;
		}
		String s = val.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("on") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n")
				|| s.equalsIgnoreCase("off") || s.equals("0")) {
			return false;
		}
		Number n = toNumber(s);
		return n == null ? defVal : n.doubleValue() != 0;
	}

	/**
	 * 转换为字符串, null 返回 null
	 */
	public static String toString(Object val) {
		return toString(val, null);
	}

	/**
	 * 转换为字符串, null 返回默认值
	 */
	public static String toString(Object val, String defVal) {
		if (val == null) {
			return defVal;
		}
		if (val instanceof String) {
			return (String) val;
		}
		return val.toString();
	}

	/**
	 * int 转换为4个字节(big-endian,网络字节序)
	 */
	public static byte[] toBytes(int val) {
		return new byte[] { (byte) (val >>> 24), (byte) (val >>> 16), (byte) (val >>> 8), (byte) val };
	}

	/**
	 * 前 size 个字节按 big-endian 转换为整数
	 */
	private static long bytesToLong(byte[] bs, int size) {
		long l = 0;
		int len = Math.min(size, bs.length);
		for (int i = 0; i < len; i++) {
			l = (l << 8) | (bs[i] & 0xFF);
		}
		return l;
	}

	/**
	 * 转换为数值,无法转换时返回null
	 */
	private static Number toNumber(Object val) {
		if (val == null) {
			return null;
		}
		if (val instanceof Number) {
			return (Number) val;
		}
		if (val instanceof Boolean) {
			return ((Boolean) val) ? 1 : 0;
		}
		if (val instanceof Character) {
			char c = (Character) val;
			return Character.isDigit(c) ? Character.digit(c, 10) : null;
		}
		String s = val.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
		}
		try {
			double d = Double.parseDouble(s);
			if (Double.isNaN(d)) {
				return null;
			}
			return d;
		} catch (NumberFormatException e) {
		}
		if (s.equalsIgnoreCase("true")) {
			return 1;
		}
		if (s.equalsIgnoreCase("false")) {
			return 0;
		}
		return null;
	}
}
