package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 安装部署 http 接口的公共处理类.
 * <pre>
 * 各接口 servlet 继承本类并重写 doHttp, 返回的字符串即响应内容(一般为 json);
 * 处理异常时返回 {"code":1,"msg":错误信息,"time":时间}.
 * 子类用完整的请求 URI 与自己的 parPath + 子路径比较, 所以 servlet 须挂在根 context 下的 parPath + "*" 上.
 * checkPathOnMaster 为 true 且本机不是 master 时, 请求转发给 master 执行;
 * checkPathOnLocal 为 false 时, 请求转发给参数 hostName 指定的主机执行.
 * 本类也可直接 new 出来, 作为访问其它主机接口的 http 客户端(proxyHttp / proxyHttpPost).
 * </pre>
 */
public class ServiceReqHandler extends HttpServlet {

	private static final long serialVersionUID = -3311962873540582043L;

	/** 后台任务锁: 安装/部署等后台任务运行期间为 true */
	public static volatile boolean lockStarted = false;

	/** 其它(非 http 接口启动的)后台操作的运行标记, 见 lockRuuning / resRuuning */
	static volatile boolean running = false;

	/** 转发请求时带上的头, 收到带此头的请求不再转发, 防止主机间循环转发 */
	static final String PROXY_HEADER = "X-Deploy-Proxy-From";

	/** getBody 解析结果在 request 中的缓存属性名 */
	static final String BODY_ATTR = ServiceReqHandler.class.getName() + ".body";

	static final int CONNECT_TIMEOUT = 10000;

	static final int READ_TIMEOUT = 1800000;

	protected DaemonMaster master;

	public ServiceReqHandler() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	/**
	 * 处理请求: 按路径决定本机执行 doHttp 或转发到 master / 指定主机, 结果写回响应
	 */
	protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String res;
		try {
			if (request.getCharacterEncoding() == null) {
				request.setCharacterEncoding("UTF-8");
			}
			response.setCharacterEncoding("UTF-8");
			String path = request.getRequestURI().replaceAll("//+", "/");
			String proxyHost = null;
			if (master != null && request.getHeader(PROXY_HEADER) == null) {
				if (checkPathOnMaster(path)) {
					if (!master.isMaster() && master.haveMaster()) {
						proxyHost = master.getMasterHostIp();
						if (proxyHost == null || proxyHost.trim().isEmpty()) {
							proxyHost = master.getMasterHostName();
						}
					}
				} else if (!checkPathOnLocal(path, request)) {
					proxyHost = request.getParameter("hostName");
				}
			}
			if (proxyHost != null && !proxyHost.trim().isEmpty()) {
				String url = "http://" + proxyHost.trim() + ":" + SysConfig.getUiPort() + path;
				res = proxyHttp(request, url);
			} else {
				res = doHttp(request, response);
			}
		} catch (Throwable e) {
			String qstr = request.getQueryString();
			qstr = qstr != null && !qstr.isEmpty() ? "?" + qstr : "";
			LogUtils.error("URL:[" + request.getRequestURI() + qstr + "] error:", e);
			Map<String, Object> err = new HashMap<String, Object>();
			err.put("code", 1);
			err.put("msg", getErrorMsg(e));
			err.put("time", DateUtils.format(new Date()));
			res = InstallConstant.objectMapper.writeValueAsString(err);
			response.setContentType("application/json;charset=UTF-8");
		}
		if (response.isCommitted()) {
			return;
		}
		if (response.getContentType() == null) {
			String cnt = res == null ? "" : res.trim();
			if (cnt.startsWith("{") || cnt.startsWith("[")) {
				response.setContentType("application/json;charset=UTF-8");
			} else {
				response.setContentType("text/plain;charset=UTF-8");
			}
		}
		if (res != null) {
			PrintWriter out = response.getWriter();
			out.write(res);
			out.flush();
		}
	}

	/**
	 * 接口处理, 子类重写; 返回值为响应内容
	 */
	public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new ConfigException("not supppot url:" + request.getRequestURI());
	}

	/**
	 * @return 此路径是否必须在 master 上执行(本机不是 master 时转发给 master)
	 */
	protected boolean checkPathOnMaster(String path) {
		return false;
	}

	/**
	 * @return 此请求是否在本机执行; false 时转发给参数 hostName 指定的主机
	 */
	protected boolean checkPathOnLocal(String path, HttpServletRequest request) {
		return true;
	}

	/**
	 * 读取请求体(json)为 Map; 没有请求体时取参数 body; 都没有返回 null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getBody(HttpServletRequest request) throws IOException {
		Object cached = request.getAttribute(BODY_ATTR);
		if (cached != null) {
			return cached instanceof Map ? (Map<String, Object>) cached : null;
		}
		String body = null;
		String contentType = request.getContentType();
		if (contentType == null || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			body = readBody(request);
		}
		if (body == null || body.trim().isEmpty()) {
			body = request.getParameter("body");
		}
		Map<String, Object> params = null;
		if (body != null && !body.trim().isEmpty()) {
			try {
				params = InstallConstant.objectMapper.readValue(body, Map.class);
			} catch (IOException e) {
				throw new ParamsException("请求内容不是有效的json对象:" + e.getMessage());
			}
		}
		request.setAttribute(BODY_ATTR, params == null ? Boolean.FALSE : params);
		return params;
	}

	/**
	 * 读取原始请求体, 已被读取过(或不可读)时返回 null
	 */
	static String readBody(HttpServletRequest request) throws IOException {
		BufferedReader reader;
		try {
			reader = request.getReader();
		} catch (IllegalStateException e) {
			return null;
		}
		if (reader == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int len = reader.read(buf); len != -1; len = reader.read(buf)) {
			sb.append(buf, 0, len);
		}
		return sb.toString();
	}

	/**
	 * 取 map 中的值转为字符串, 不存在时返回默认值
	 */
	public static String getMapValue(Map<?, ?> map, String key, String defVal) {
		if (map == null) {
			return defVal;
		}
		return Convert.toString(map.get(key), defVal);
	}

	public static Object getMapObject(Map<?, ?> map, String key) {
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	/**
	 * 异常的错误信息: 业务异常取异常消息, 其它异常取完整堆栈
	 */
	public static String getErrorMsg(Throwable e) {
		if (e == null) {
			return "";
		}
		while ((e instanceof InvocationTargetException || e instanceof ExecutionException) && e.getCause() != null) {
			e = e.getCause();
		}
		String msg = e.getMessage();
		if (msg != null && !msg.isEmpty() && (e instanceof IOException || e instanceof ConfigException
				|| e instanceof ParamsException || e instanceof InstallException)) {
			return msg;
		}
		return StringUtils.printStackTrace(e);
	}

	/**
	 * 锁定后台任务
	 */
	public static synchronized void lock() {
		lockStarted = true;
	}

	/**
	 * 释放后台任务锁
	 */
	public static synchronized void unlock() {
		lockStarted = false;
	}

	/**
	 * @return 是否有后台任务正在运行(不可修改配置)
	 */
	public static boolean checkRuuning() {
		return isRunning();
	}

	public static boolean isRunning() {
		return running || lockStarted;
	}

	/**
	 * 标记有后台操作正在运行
	 */
	public static synchronized void lockRuuning() {
		running = true;
	}

	/**
	 * 清除后台操作运行标记
	 */
	public static synchronized void resRuuning() {
		running = false;
	}

	/**
	 * 访问 url; isPost 为 true 或 body 不为空时用 POST 发送 body, 否则 GET
	 *
	 * @return 响应内容(出错的响应返回其错误内容)
	 */
	public String proxyHttp(String url, String body, boolean isPost) throws IOException {
		return proxyHttp(url, null, null, body, isPost);
	}

	/**
	 * 以 basic 认证访问 url
	 */
	public String proxyHttp(String url, String user, String password, String body, boolean isPost) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		if (user != null && !user.isEmpty()) {
			String auth = user + ":" + (password == null ? "" : password);
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		boolean post = isPost || (body != null && !body.isEmpty());
		byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		return httpRequest(url, post ? "POST" : "GET", headers, "application/json;charset=UTF-8", data);
	}

	/**
	 * 把收到的请求原样(方法, 参数, 请求体)转发给 url (不含查询串) 执行, 返回其响应内容
	 */
	protected String proxyHttp(HttpServletRequest request, String url) throws IOException {
		String method = request.getMethod();
		String contentType = request.getContentType();
		byte[] data = null;
		if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			// 表单参数已被容器解析, 重新编码后放入请求体
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String[]> en : request.getParameterMap().entrySet()) {
				for (String v : en.getValue()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(en.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
				}
			}
			data = sb.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			String qstr = request.getQueryString();
			if (qstr != null && !qstr.isEmpty()) {
				url += "?" + qstr;
			}
			String body = readBody(request);
			if (body != null && !body.isEmpty()) {
				data = body.getBytes(StandardCharsets.UTF_8);
			}
		}
		if (data != null && data.length > 0 && "GET".equals(method)) {
			method = "POST";
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(PROXY_HEADER, master != null ? master.hostName : "");
		String auth = request.getHeader("Authorization");
		if (auth != null) {
			headers.put("Authorization", auth);
		}
		LogUtils.debug("proxy request to " + url);
		return httpRequest(url, method, headers, contentType, data);
	}

	/**
	 * POST json 到 url
	 *
	 * @return 响应内容
	 */
	public static String proxyHttpPost(String url, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		return httpRequest(url, "POST", null, "application/json;charset=UTF-8", data);
	}

	static String httpRequest(String url, String method, Map<String, String> headers, String contentType, byte[] data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			if (headers != null) {
				for (Map.Entry<String, String> en : headers.entrySet()) {
					conn.setRequestProperty(en.getKey(), en.getValue());
				}
			}
			if (data != null && !"GET".equals(method)) {
				conn.setDoOutput(true);
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				conn.setFixedLengthStreamingMode(data.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(data);
					out.flush();
				}
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("http " + method + " " + url + " failed, response code:" + code);
			}
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int len = in.read(buf); len != -1; len = in.read(buf)) {
					bout.write(buf, 0, len);
				}
				return new String(bout.toByteArray(), getCharset(conn.getContentType()));
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	static String getCharset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					String cs = part.substring(8).trim().replace("\"", "");
					try {
						if (java.nio.charset.Charset.isSupported(cs)) {
							return cs;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return "UTF-8";
	}
}
