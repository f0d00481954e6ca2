package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * websocket 服务的公共类.
 * <pre>
 * servlet 实例本身就是所有连接共用的 websocket 端点(configure 中登记), 按 Session 记录连接的客户端.
 * 子类须加 @WebSocket 注解, 重写 onConnect / onClose / onMessage / onError 并在重写的方法上加
 * Jetty 的 @OnWebSocketXxx 注解后调用 super 的方法 (本类的这些方法不加注解, Jetty 不允许父子类重复注解同一事件);
 * 新连接与连接关闭分别回调 newConnect / closeConnect.
 * </pre>
 */
public abstract class DeployWebSocketServer extends WebSocketServlet {
	private static final long serialVersionUID = -2860466545713734207L;

	/** 所有 websocket 服务的连接总数 */
	protected static int onlineCount = 0;

	/** 空闲连接的超时时间 */
	static final long IDLE_TIMEOUT = 3600000L;

	/** 服务名称, 用于日志 */
	protected final String name;

	/** 本服务的客户端连接 */
	protected final Map<Session, ClientSession> clients = new LinkedHashMap<Session, ClientSession>();

	public DeployWebSocketServer(String name) {
		this.name = name;
	}

	/**
	 * 一个客户端连接
	 */
	public static class ClientSession {
		final Session session;
		final DeployWebSocketServer server;
		/** 推送线程已推送给此客户端的最后一条消息的序号 */
		long pushedSeq = -1;

		public ClientSession(DeployWebSocketServer server, Session session) {
			this.server = server;
			this.session = session;
		}

		public Session getSession() {
			return session;
		}

		public boolean isOpen() {
			return session != null && session.isOpen();
		}

		/**
		 * 取连接请求中的参数
		 */
		public String getParameter(String key) {
			if (session == null || session.getUpgradeRequest() == null) {
				return null;
			}
			Map<String, List<String>> params = session.getUpgradeRequest().getParameterMap();
			if (params == null) {
				return null;
			}
			List<String> vals = params.get(key);
			return vals == null || vals.isEmpty() ? null : vals.get(0);
		}

		/**
		 * 异步发送消息给此客户端
		 */
		public void send(final String message) throws IOException {
			if (!isOpen() || session.getRemote() == null) {
				throw new IOException(server.name + " 连接已关闭:" + this);
			}
			session.getRemote().sendString(message, new WriteCallback() {
				@Override
				public void writeFailed(Throwable x) {
					LogUtils.warn(server.name + " 发送数据失败:" + ClientSession.this + " msg:" + x.getMessage());
				}

				@Override
				public void writeSuccess() {
				}
			});
		}

		@Override
		public String toString() {
			return session == null || session.getRemoteAddress() == null ? "" : session.getRemoteAddress().toString();
		}
	}

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.getPolicy().setIdleTimeout(IDLE_TIMEOUT);
		factory.setCreator(new WebSocketCreator() {
			@Override
			public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
				return DeployWebSocketServer.this;
			}
		});
	}

	public void onConnect(Session session) throws IOException {
		ClientSession ss = new ClientSession(this, session);
		synchronized (clients) {
			clients.put(session, ss);
		}
		synchronized (DeployWebSocketServer.class) {
			onlineCount++;
		}
		newConnect(ss);
	}

	public void onClose(Session session, int statusCode, String reason) {
		removeClient(session);
	}

	public void onMessage(Session session, String message) {
		LogUtils.debug(name + " 收到消息:" + session.getRemoteAddress() + " msg:" + message);
	}

	public void onError(Session session, Throwable error) {
		LogUtils.warn(name + " 连接异常:" + (session == null ? "" : session.getRemoteAddress()) + " " + error.getMessage());
		removeClient(session);
	}

	void removeClient(Session session) {
		ClientSession ss;
		synchronized (clients) {
			ss = session == null ? null : clients.remove(session);
		}
		if (ss != null) {
			synchronized (DeployWebSocketServer.class) {
				onlineCount--;
			}
			closeConnect(ss);
		}
	}

	/**
	 * 发送消息给本服务的所有客户端
	 */
	public void send(String message) throws IOException {
		List<ClientSession> list;
		synchronized (clients) {
			list = new ArrayList<ClientSession>(clients.values());
		}
		IOException err = null;
		for (ClientSession ss : list) {
			try {
				ss.send(message);
			} catch (IOException e) {
				err = e;
			}
		}
		if (err != null) {
			throw err;
		}
	}

	/**
	 * 新客户端连接后调用
	 */
	public abstract void newConnect(ClientSession ss);

	/**
	 * 客户端连接关闭后调用
	 */
	public abstract void closeConnect(ClientSession ss);
}
