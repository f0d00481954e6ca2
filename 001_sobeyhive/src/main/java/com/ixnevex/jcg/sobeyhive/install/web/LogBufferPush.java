package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 日志缓冲推送线程.
 * <pre>
 * 部署任务用 pushMessage 写入日志, 日志缓存最近 bufferSize 条;
 * 线程把缓存中客户端还未收到的日志推送给订阅的 websocket 客户端(subClient),
 * 新加入的客户端先收到缓存中的历史日志.
 * setStart / setEnd 标记一次推送(后台任务)的开始与结束.
 * </pre>
 */
public class LogBufferPush extends HasThread implements DeployServlet.AsyncTask {

	/** 缓存的最大日志条数 */
	public int bufferSize = 1000;

	/** 订阅日志的客户端, 修改时须同步此列表 */
	public final List<DeployWebSocketServer.ClientSession> subClient = new ArrayList<DeployWebSocketServer.ClientSession>();

	/** 日志缓存, 同步锁 */
	private final LinkedList<String> buffer = new LinkedList<String>();

	/** 缓存中第一条日志的序号 */
	private long firstSeq = 0;

	/** 下一条日志的序号 */
	private long nextSeq = 0;

	private volatile String lastMsg = "";

	private volatile boolean end = true;

	private volatile boolean stoped = false;

	private final DeployServlet.DeployTaskConfig taskConfig;

	/**
	 * 部署日志的推送线程, 任务配置为 DeployServlet.deployConfig
	 */
	public LogBufferPush() {
		this(null);
	}

	/**
	 * @param taskConfig 所属任务的配置(日志文件等)
	 */
	public LogBufferPush(DeployServlet.DeployTaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}

	@Override
	public DeployServlet.DeployTaskConfig getTaskConfig() {
		return taskConfig != null ? taskConfig : DeployServlet.deployConfig;
	}

	/**
	 * 写入一条日志
	 */
	public void pushMessage(String message) {
		if (message == null) {
			return;
		}
		synchronized (buffer) {
			buffer.addLast(message);
			nextSeq++;
			while (buffer.size() > Math.max(bufferSize, 1)) {
				buffer.removeFirst();
				firstSeq++;
			}
			lastMsg = message;
			buffer.notifyAll();
		}
	}

	/**
	 * @return 最后写入的一条日志
	 */
	public String getLastMsg() {
		return lastMsg;
	}

	/**
	 * 标记开始推送
	 */
	public void setStart() {
		end = false;
	}

	/**
	 * 标记推送结束
	 */
	public void setEnd() {
		end = true;
		synchronized (buffer) {
			buffer.notifyAll();
		}
	}

	public boolean isEnd() {
		return end;
	}

	/**
	 * 推送完缓存中的日志后结束线程
	 */
	@Override
	public void stop() {
		stoped = true;
		synchronized (buffer) {
			buffer.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			boolean exit = stoped;
			long seq;
			synchronized (buffer) {
				seq = nextSeq;
			}
			try {
				pushToClients();
			} catch (Throwable e) {
				LogUtils.warn("推送日志异常:" + e.getMessage());
			}
			if (exit) {
				break;
			}
			synchronized (buffer) {
				if (seq == nextSeq && !stoped) {
					try {
						// 定时唤醒, 给新加入的客户端推送历史日志
						buffer.wait(500);
					} catch (InterruptedException e) {
						stoped = true;
					}
				}
			}
		}
	}

	/**
	 * 把各客户端未收到的日志推送出去
	 */
	void pushToClients() {
		List<DeployWebSocketServer.ClientSession> clients;
		synchronized (subClient) {
			if (subClient.isEmpty()) {
				return;
			}
			clients = new ArrayList<DeployWebSocketServer.ClientSession>(subClient);
		}
		for (DeployWebSocketServer.ClientSession ss : clients) {
			List<String> msgs;
			synchronized (buffer) {
				long from = Math.max(ss.pushedSeq + 1, firstSeq);
				if (from >= nextSeq) {
					continue;
				}
				msgs = new ArrayList<String>(buffer.subList((int) (from - firstSeq), buffer.size()));
				ss.pushedSeq = nextSeq - 1;
			}
			if (!ss.isOpen()) {
				synchronized (subClient) {
					subClient.remove(ss);
				}
				continue;
			}
			for (String msg : msgs) {
				try {
					ss.send(msg);
				} catch (IOException e) {
					LogUtils.warn("推送日志失败:" + ss + " " + e.getMessage());
					break;
				}
			}
		}
	}
}
