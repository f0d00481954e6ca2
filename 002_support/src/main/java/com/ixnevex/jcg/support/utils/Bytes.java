package com.ixnevex.jcg.support.utils;

/**
 * 字节与数值转换,网络字节序(big-endian,与DataInputStream/DataOutputStream一致)
 */
public class Bytes {

	/**
	 * long 转换为8个字节
	 */
	public static byte[] toBytes(long val) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) val;
			val >>>= 8;
		}
		return b;
	}

	/**
	 * 前8个字节转换为long
	 */
	public static long toLong(byte[] bytes) {
		if (bytes == null || bytes.length < 8) {
			throw new IllegalArgumentException("need 8 bytes to convert to long");
		}
		long l = 0;
		for (int i = 0; i < 8; i++) {
			l = (l << 8) | (bytes[i] & 0xFF);
		}
		return l;
	}
}
