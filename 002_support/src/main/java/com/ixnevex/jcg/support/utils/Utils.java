package com.ixnevex.jcg.support.utils;

public class Utils {

	/**
	 * 休眠指定毫秒数,被中断时恢复中断标志后返回
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
