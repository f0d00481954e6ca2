package com.ixnevex.jcg.sobeyhive.install.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * 检测主机是否可以 ping 通
 */
public class Ping {

	/**
	 * 默认超时(毫秒)
	 */
	static final int TIMEOUT = 3000;

	/**
	 * 通过 InetAddress.isReachable 检测主机是否可达
	 */
	public static boolean ping(String ip) {
		try {
			return InetAddress.getByName(ip).isReachable(TIMEOUT);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 调用系统 ping 命令发送 pingTimes 个包,有回应即认为可达
	 */
	public static boolean ping(String ip, int pingTimes) {
		if (pingTimes <= 0) {
			pingTimes = 1;
		}
		String[] cmd;
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			cmd = new String[] { "ping", "-n", String.valueOf(pingTimes), "-w", String.valueOf(TIMEOUT), ip };
		} else {
			cmd = new String[] { "ping", "-c", String.valueOf(pingTimes), "-W", String.valueOf(TIMEOUT / 1000), ip };
		}
		Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			process = pb.start();
			process.getOutputStream().close();
			StringBuilder out = new StringBuilder();
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.append(new String(buf, 0, n));
				}
			}
			if (!process.waitFor((long) pingTimes * TIMEOUT + 5000, TimeUnit.MILLISECONDS)) {
				return false;
			}
			// windows 下目标不可达时 ping 也可能返回 0,需要检查是否有 TTL 回应
			return process.exitValue() == 0 && out.toString().toUpperCase().contains("TTL=");
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
