package com.ixnevex.jcg.sobeyhive.install.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 本地系统命令工具
 */
public class SystemUtil {

	/**
	 * 在本机执行命令(Linux 下用 sh -c,Windows 下用 cmd /c),返回命令的输出(标准输出与错误输出合并)
	 */
	public static String execResult(String command) throws IOException {
		String[] cmds;
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			cmds = new String[] { "cmd", "/c", command };
		} else {
			cmds = new String[] { "sh", "-c", command };
		}
		ProcessBuilder pb = new ProcessBuilder(cmds);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try {
			process.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
			process.waitFor();
			return new String(out.toByteArray(), Charset.defaultCharset());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("exec interrupted: " + command, e);
		} finally {
			process.destroy();
		}
	}
}
