package com.ixnevex.jcg.sobeyhive.install.util;

/**
 * 逐行读取文件时对每一行内容进行处理
 */
public interface LineProcess {

	/**
	 * @param line 读取到的一行内容
	 * @return 处理后的行内容
	 */
	String processLine(String line);
}
