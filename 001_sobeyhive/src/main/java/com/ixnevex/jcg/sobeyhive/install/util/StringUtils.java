package com.ixnevex.jcg.sobeyhive.install.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 用分隔符连接集合中的元素
	 */
	public static String join(CharSequence separator, Iterable<?> strings) {
		if (strings == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Iterator<?> it = strings.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 用分隔符连接数组中的元素
	 */
	public static String join(CharSequence separator, String[] strings) {
		if (strings == null) {
			return "";
		}
		return join(strings, separator.toString(), 0, strings.length);
	}

	/**
	 * 用分隔符连接集合中的元素
	 */
	public static String join(Iterable<?> strings, String separator) {
		return join((CharSequence) separator, strings);
	}

	/**
	 * 用分隔符连接数组中 [startIndex, endIndex) 范围内的元素
	 */
	public static String join(Object[] array, String separator, int startIndex, int endIndex) {
		if (array == null) {
			return "";
		}
		if (separator == null) {
			separator = "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				sb.append(separator);
			}
			if (array[i] != null) {
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 在字符串右边用 padChar 补足到 size 长度
	 */
	public static String rightPad(String str, int size, char padChar) {
		if (str == null) {
			return null;
		}
		int pads = size - str.length();
		if (pads <= 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(size);
		sb.append(str);
		for (int i = 0; i < pads; i++) {
			sb.append(padChar);
		}
		return sb.toString();
	}

	/**
	 * 获取异常的完整堆栈信息
	 */
	public static String printStackTrace(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
