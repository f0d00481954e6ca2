package com.ixnevex.jcg.support.utils;

import java.util.Collection;

public class StringUtils {

	/**
	 * 用分隔符连接集合中的元素, 集合为null时返回null
	 */
	public static String join(Collection<?> list, String separator) {
		if (list == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : list) {
			if (!first) {
				sb.append(separator);
			}
			first = false;
			if (o != null) {
				sb.append(o);
			}
		}
		return sb.toString();
	}
}
