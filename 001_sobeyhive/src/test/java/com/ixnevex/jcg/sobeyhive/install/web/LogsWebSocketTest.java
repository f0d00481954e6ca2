package com.ixnevex.jcg.sobeyhive.install.web;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon's log websockets (ws://127.0.0.1:ui.port/deploy/LogsWS and /deploy/TaskLogWS?taskId=...) with a
 * websocket client, on a cluster of host(0) and the in-process daemon.
 */
public class LogsWebSocketTest {
	static WebSocketClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(1);
		TestCluster.initClusterAndStartDaemon();
		client = new WebSocketClient();
		client.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (client != null) {
			client.stop();
		}
		TestCluster.stop();
	}

	/** 收集收到的文本消息 */
	public static class Received extends WebSocketAdapter {
		final List<String> msgs = new CopyOnWriteArrayList<String>();

		@Override
		public void onWebSocketText(String message) {
			msgs.add(message);
		}

		boolean has(String s) {
			for (String m : msgs) {
				if (m.contains(s)) {
					return true;
				}
			}
			return false;
		}
	}

	static Received connect(String path) throws Exception {
		Received r = new Received();
		client.connect(r, new URI("ws://127.0.0.1:" + SysConfig.getConf().getProperty("ui.port") + path)).get(10, TimeUnit.SECONDS);
		return r;
	}

	@Test
	public void logsWsStreamsAsyncSshOutput() throws Exception {
		Received live = connect("/deploy/LogsWS");
		String cmd = "echo wsline1 $(hostname); echo wsline2";
		assertEquals("async exec cmd:" + cmd, ok(http("/deploy/ssh", "{\"host\":\"" + host(0) + "\",\"cmd\":\"" + cmd + "\",\"sync\":\"false\"}")));
		TestCluster.waitFor("ssh output on LogsWS", () -> live.has("wsline2") && live.has("run success end:"));
		assertTrue("" + live.msgs, live.has("wsline1 " + host(0)));
		// 后连接的客户端先收到缓存的日志
		Received later = connect("/deploy/LogsWS");
		TestCluster.waitFor("replayed log", () -> later.has("wsline2"));
		live.getSession().close();
		later.getSession().close();
	}

	@Test
	public void taskLogWsAnswersUnknownTask() throws Exception {
		Received r = connect("/deploy/TaskLogWS?taskId=unknown");
		TestCluster.waitFor("unknown task answer", () -> r.has("任务不存在或已结束:unknown"));
		r.getSession().close();
	}
}
