package com.ixnevex.jcg.sobeyhive.install.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 通用工具方法
 */
public class ToolUtil {

	/**
	 * 休眠指定毫秒数,忽略中断
	 */
	public static void sleep(long millis) {
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 关闭流等资源,忽略关闭时的异常
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * 获取调用者的类名
	 * @param depth 0 为调用本方法的类,1 为其调用者,依此类推
	 * @return 类名,超出调用栈深度时返回空字符串
	 */
	public static String getCallClassName(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int index = depth + 1;
		if (index < 0 || index >= stack.length) {
			return "";
		}
		return stack[index].getClassName();
	}

	/**
	 * 序列化字符串:UTF-8 编码,compress 时 GZIP 压缩后 Base64 编码,urlEncode 时再做 URL 编码
	 */
	public static String serialObject(String data, boolean compress, boolean urlEncode) throws IOException {
		if (data == null) {
			return null;
		}
		String res = data;
		if (compress) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
				gos.write(data.getBytes(StandardCharsets.UTF_8));
			}
			res = Base64.getEncoder().encodeToString(bos.toByteArray());
		}
		if (urlEncode) {
			res = URLEncoder.encode(res, "UTF-8");
		}
		return res;
	}

	/**
	 * 反序列化 serialObject 生成的字符串
	 * @throws IOException 数据不是对应格式时
	 */
	public static String deserializeString(String data, boolean compress, boolean urlEncode) throws IOException {
		if (data == null) {
			return null;
		}
		String res = data;
		try {
			if (urlEncode) {
				res = URLDecoder.decode(res, "UTF-8");
			}
			if (compress) {
				byte[] bytes = Base64.getDecoder().decode(res.trim());
				try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						bos.write(buf, 0, n);
					}
					res = new String(bos.toByteArray(), StandardCharsets.UTF_8);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("deserialize data error: " + e.getMessage(), e);
		}
		return res;
	}
}
