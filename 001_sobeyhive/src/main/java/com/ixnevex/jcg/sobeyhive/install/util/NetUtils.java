package com.ixnevex.jcg.sobeyhive.install.util;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * 网络地址工具
 */
public class NetUtils {

	/**
	 * 解析地址字符串为 InetSocketAddress,支持以下格式:
	 * <pre>
	 *   host
	 *   host:port
	 *   scheme://host:port/path
	 * </pre>
	 * 未指定端口时使用 defaultPort
	 */
	public static InetSocketAddress createSocketAddr(String target, int defaultPort) {
		if (target == null) {
			throw new IllegalArgumentException("Target address cannot be null.");
		}
		String trimmed = target.trim();
		boolean hasScheme = trimmed.contains("://");
		URI uri;
		try {
			uri = hasScheme ? URI.create(trimmed) : URI.create("dummyscheme://" + trimmed);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Does not contain a valid host:port authority: " + target, e);
		}
		String host = uri.getHost();
		int port = uri.getPort();
		String authority = uri.getAuthority();
		if (host == null && authority != null) {
			// 主机名含 '_' 等字符时 URI 不能解析出 host,按 host[:port] 拆分
			int idx = authority.lastIndexOf(':');
			if (idx > 0 && authority.indexOf(':') == idx) {
				host = authority.substring(0, idx);
				try {
					port = Integer.parseInt(authority.substring(idx + 1));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Does not contain a valid host:port authority: " + target, e);
				}
			} else if (idx < 0) {
				host = authority;
			}
		}
		if (port == -1) {
			port = defaultPort;
		}
		String path = uri.getPath();
		if (host == null || port < 0 || (!hasScheme && path != null && !path.isEmpty())) {
			throw new IllegalArgumentException("Does not contain a valid host:port authority: " + target);
		}
		return new InetSocketAddress(host, port);
	}
}
