package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * 异步任务日志 websocket 服务: 客户端连接时用参数 taskId 订阅该任务的日志
 *
 */
@WebSocket
public class DeployTaskLogWebSocketServer extends DeployWebSocketServer {
	private static final long serialVersionUID = -5214186392187734503L;

	/** taskId -> 任务的日志推送线程 */
	static final Map<String, LogBufferPush> taskLogs = new HashMap<String, LogBufferPush>();

	public DeployTaskLogWebSocketServer() {
		super("TaskLogWS");
	}

	/**
	 * 取任务的日志推送线程, 不存在时新建并启动
	 */
	public static LogBufferPush getAddTaskLog(String taskId, DeployServlet.DeployTaskConfig taskConfig) {
		synchronized (taskLogs) {
			LogBufferPush pushThread = taskLogs.get(taskId);
			if (pushThread == null) {
				pushThread = new LogBufferPush(taskConfig);
				pushThread.bufferSize = 5000;
				pushThread.setDaemon(true).setName("taskLogPush-" + taskId).start();
				taskLogs.put(taskId, pushThread);
			}
			return pushThread;
		}
	}

	/**
	 * 任务结束, 移除并停止任务的日志推送线程
	 */
	public static void removeTaskLog(String taskId) {
		LogBufferPush pushThread;
		synchronized (taskLogs) {
			pushThread = taskLogs.remove(taskId);
		}
		if (pushThread != null) {
			pushThread.stop();
		}
	}

	@Override
	@OnWebSocketConnect
	public void onConnect(Session session) throws IOException {
		super.onConnect(session);
	}

	@Override
	@OnWebSocketClose
	public void onClose(Session session, int statusCode, String reason) {
		super.onClose(session, statusCode, reason);
	}

	@Override
	@OnWebSocketMessage
	public void onMessage(Session session, String message) {
		super.onMessage(session, message);
	}

	@Override
	@OnWebSocketError
	public void onError(Session session, Throwable error) {
		super.onError(session, error);
	}

	@Override
	public void newConnect(ClientSession ss) {
		String taskId = ss.getParameter("taskId");
		LogBufferPush pushThread = null;
		if (taskId != null) {
			synchronized (taskLogs) {
				pushThread = taskLogs.get(taskId);
			}
		}
		if (pushThread == null) {
			try {
				ss.send("任务不存在或已结束:" + taskId);
			} catch (IOException e) {
			}
			LogUtils.info("任务日志连接的任务不存在:" + taskId + " " + ss);
			return;
		}
		synchronized (pushThread.subClient) {
			pushThread.subClient.add(ss);
		}
		LogUtils.info("有新任务日志连接加入！当前总连接数为: " + getOnlineCount() + " 任务" + taskId + "日志连接数:" + pushThread.subClient.size());
	}

	@Override
	public void closeConnect(ClientSession ss) {
		synchronized (taskLogs) {
			for (LogBufferPush pushThread : taskLogs.values()) {
				synchronized (pushThread.subClient) {
					pushThread.subClient.remove(ss);
				}
			}
		}
		LogUtils.info("有任务日志连接关闭！当前总连接数为: " + getOnlineCount());
	}

	public static int getOnlineCount() {
		synchronized (DeployWebSocketServer.class) {
			return onlineCount;
		}
	}
}
