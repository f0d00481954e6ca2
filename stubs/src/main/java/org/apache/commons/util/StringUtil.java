// Stand-in for the private file-transfer library's StringUtil (not served by any registry):
// only the name filter used when listing remote files.
package org.apache.commons.util;

import java.util.regex.Pattern;

public class StringUtil {

	/** str 是否整体匹配 pattern; pattern 为 null 时不过滤(返回true) */
	public static boolean matcher(String str, Pattern pattern) {
		if (pattern == null) {
			return true;
		}
		if (str == null) {
			return false;
		}
		return pattern.matcher(str).matches();
	}
}
