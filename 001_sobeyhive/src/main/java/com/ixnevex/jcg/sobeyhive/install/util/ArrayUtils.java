package com.ixnevex.jcg.sobeyhive.install.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 数组/列表工具
 */
public class ArrayUtils {

	/**
	 * 版本号比较:按 . - _ 分段,数字段按数值比较,其它按字符串比较
	 */
	static final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String v1, String v2) {
			if (v1 == null || v2 == null) {
				return v1 == null ? (v2 == null ? 0 : -1) : 1;
			}
			String[] s1 = v1.trim().split("[.\\-_]");
			String[] s2 = v2.trim().split("[.\\-_]");
			int len = Math.min(s1.length, s2.length);
			for (int i = 0; i < len; i++) {
				int res = compareSegment(s1[i], s2[i]);
				if (res != 0) {
					return res;
				}
			}
			if (s1.length != s2.length) {
				return s1.length - s2.length;
			}
			return v1.compareTo(v2);
		}
	};

	private static int compareSegment(String a, String b) {
		int pa = digitPrefixLength(a);
		int pb = digitPrefixLength(b);
		if (pa > 0 && pb > 0) {
			String na = a.substring(0, pa).replaceFirst("^0+(?=\\d)", "");
			String nb = b.substring(0, pb).replaceFirst("^0+(?=\\d)", "");
			if (na.length() != nb.length()) {
				return na.length() - nb.length();
			}
			int res = na.compareTo(nb);
			if (res != 0) {
				return res;
			}
			return a.substring(pa).compareToIgnoreCase(b.substring(pb));
		}
		if ((pa > 0) != (pb > 0)) {
			return pa > 0 ? -1 : 1;
		}
		return a.compareToIgnoreCase(b);
	}

	private static int digitPrefixLength(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			i++;
		}
		return i;
	}

	/**
	 * 将应用版本列表按版本号从低到高排序(最后一个为最新版本)
	 */
	public static void sortAppVersion(List<String> versions) {
		if (versions == null || versions.size() < 2) {
			return;
		}
		Collections.sort(versions, VERSION_COMPARATOR);
	}
}
