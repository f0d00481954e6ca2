/*
 * Serves the deploy-log websocket: a static LogBufferPush daemon thread, started once when the
 * class loads, holds the subscribed client sessions and pushes buffered log lines to them.
 * newConnect and closeConnect add and remove clients from that shared list under its lock. The
 * static pushMessage helpers log each message and hand it to a chosen push thread. Incoming text
 * is echoed back with a "recv:" prefix only on the master node. The online count is read and
 * changed only through the class-level synchronized methods.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * 部署日志 websocket 服务
 *
 */
@WebSocket
public class DeployLogsWebSocket extends DeployWebSocketServer {
    private static final long serialVersionUID = 176913860911150093L;
    // 缓冲推送线程
    static LogBufferPush pushThread = new LogBufferPush();
    static {
    	// Set before start() so the push thread runs with this buffer size from its first pass.
    	pushThread.bufferSize = 5000;
    	// Daemon, so a running push loop never keeps the JVM alive at shutdown.
    	pushThread.setDaemon(true).setName("deployMsgPush").start();
    }

	public DeployLogsWebSocket() {
		super("LogsWS");
	}
    public static LogBufferPush getPushThread() {return pushThread;}
    @Override
    @OnWebSocketConnect
	public void onConnect(Session session) throws IOException{
		super.onConnect(session);
	}
    @Override
    public void configure(WebSocketServletFactory factory) {
    	super.configure(factory);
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
		try {
			// Non-master nodes accept the message but send nothing back. A failed echo is logged
			// with the client's remote address and not rethrown.
			if (DaemonMaster.master.isMaster())
				send("recv:" + message);
		} catch (IOException e) {
			LogUtils.info("回发数据异常:"+session.getRemoteAddress().toString()+" msg:"+e.getMessage());
		}
	}
	
	@Override
	@OnWebSocketError
	public void onError(Session session, Throwable error) {
		super.onError(session, error);
	}
	
	@Override
	public void newConnect(ClientSession ss) {
        // 加入日志推送的订阅客户端列表
        synchronized (pushThread.subClient) {
        	// Synchronizing on the list itself keeps adds and removes from separate connection
        	// threads from interleaving.
        	pushThread.subClient.add(ss);
		}
        LogUtils.info("有新日志连接加入！当前总连接数为: "+getOnlineCount()+" deploy日志连接数:"+pushThread.subClient.size());
	}
	
	@Override
	public void closeConnect(ClientSession ss) {
        // 从客户列表中移除已有客户连接
        synchronized (pushThread.subClient) {
        	pushThread.subClient.remove(ss);
		}
        LogUtils.info("有客户端连接关闭！当前总连接数为: "+getOnlineCount()+" deploy日志连接数:"+pushThread.subClient.size());
	}
    /**
     * 推送日志信息
     */
    public static void pushMessage(String message) {pushMessage(pushThread, message);}
    /**
     * The message is always written to the local log first. A null push thread means log only,
     * with nothing pushed to clients.
     */
    public static void pushMessage(LogBufferPush pushThread, String message) {
    	LogUtils.info(message);
		if (pushThread!=null) pushThread.pushMessage(message);
    }
    public static void startPush(LogBufferPush pushThread) {if (pushThread!=null) pushThread.setStart();}
    public static void endPush(LogBufferPush pushThread) {if (pushThread!=null) pushThread.setEnd();}
    /**
     * A missing push thread reports as ended, so callers polling for the end don't wait forever.
     */
    public static boolean isEnd(LogBufferPush pushThread) {
    	if (pushThread!=null) return pushThread.isEnd();
    	else return true;
    }
    
    /**
     * Synchronized on the class, like the add and subtract methods, so each read sees every
     * earlier change.
     */
    public static synchronized int getOnlineCount() {
        return onlineCount;
    }
    public static synchronized void addOnlineCount() {
    	onlineCount++;
    }
    public static synchronized void subOnlineCount() {
    	onlineCount--;
    }
}
