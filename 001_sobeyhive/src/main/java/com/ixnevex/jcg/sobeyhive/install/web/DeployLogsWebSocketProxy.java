/*
 * Deprecated client-side websocket that forwards every text message arriving on its own connection
 * to a DeployLogsWebSocket server instance through that instance's send. The session captured on
 * connect is what its own send writes to. Writes are asynchronous and failures are only logged.
 * When no usable session exists, the message goes to the warning log instead. onClose closes and
 * clears that session. awaitClose waits on a single-count latch.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * 已废弃：将收到的日志消息转发给日志 websocket 的客户端代理
 *
 */
@Deprecated
@WebSocket
public class DeployLogsWebSocketProxy extends WebSocketClient {
    private final CountDownLatch closeLatch = new CountDownLatch(1);
    final DeployLogsWebSocket sws;
    
	private Session session;

    public DeployLogsWebSocketProxy(DeployLogsWebSocket sws) {
    	this.sws = sws;
    }
    @OnWebSocketConnect
    public void onConnect(Session session) throws IOException
    {
        this.session = session;
        LogUtils.info("wsproxy Got websocket connect: " + session.getRemote());
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason)
    {
        this.session.close();
        this.session = null;
    }
    
    @OnWebSocketMessage
    public void onMessage(Session session, String message)
    {
        try {
			// Any error from the forward is swallowed, so one failed send never breaks message
			// handling for this connection.
			sws.send(message);
		} catch (Throwable e) {
		}
    }
    
    public void send(final String message) throws IOException {
		// All three checks must pass before writing; otherwise the message is not lost silently
		// but written to the warning log.
		if (session!=null && session.isOpen() && session.getRemote()!=null) {
	    	session.getRemote().sendString(message,new WriteCallback(){
				public @Override void writeFailed(Throwable x) {
					LogUtils.warn("wsproxy send failed:"+message);
				}
				public @Override void writeSuccess() {}});
		} else {
    		LogUtils.warn("wsproxy send:"+message);
		}
    }
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException
    {
        // Returns false when the timeout passes before the latch reaches zero.
        return this.closeLatch.await(duration,unit);
    }
}
