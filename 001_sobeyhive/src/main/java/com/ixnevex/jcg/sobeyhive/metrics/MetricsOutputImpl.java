/*
 * Base class for metric output threads. Producers call add() to queue batches, keyed by table or
 * file name, into one bounded queue per metric type, and the daemon thread drains them into the
 * subclass's write(). The thread sleeps on a monitor until notifyWrite() wakes it, calls init()
 * lazily through conf(), merges every batch waiting in a queue into one before writing, and calls
 * flush() once flushInterval ms have passed since the last flush. It runs only while this node is
 * master and stop() has not been called, then closes the output and removes itself from
 * MetricsOutputServer.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MetricsOutputImpl extends HasThread {
	String name;

	/**
	 * Integer codes passed to add() as the type and used directly as indexes into cacheBuffer.
	 */
	public class MetricsType {
		public static final int	appStatus				= 0;
		public static final int	system					= 1;
		public static final int hostStauts              = 2;
		public static final int lbStauts                = 3;		
		public static final int	elasticTask				= 4;
		public static final int	elasticAlert			= 5;
		public static final int	elasticHostScore		= 6;
		public static final int	elasticAppScore			= 7;
		public static final int	elasticAppAlert			= 8;
		public static final int	schClusterResource		= 9;
		public static final int	schTaskQueueWait		= 10;
		public static final int	schTaskQueueRunning		= 11;
		public static final int	schTaskQueneResource	= 12;
		public static final int	schTaskStatus			= 13;		
		public static final int	clusterHost				= 14;		
        public static final int swarmServiceStatus      = 15;
        public static final int appOpt                  = 16;
        public static final int appLbStauts             = 17;
        public static final int otherStatus             = 18;
        public static final int none                    = 19;       

	}

	MetricsOutputImpl(String name) {
		this.name = name;
		this.setDaemon(true);
		this.setName("logout-" + name);
		for (int i = 0; i < cacheBuffer.length; i++) {
			cacheBuffer[i] = new LinkedList<>();
		}
	}

	Object wait = new Object();
	boolean writing = false;

	public boolean writing() {
		return writing;
	}

	/**
	 * No notify is sent during a pass. A batch queued then is drained by that pass only if its
	 * queue has not been visited yet; otherwise it waits for the next add().
	 */
	public void notifyWrite() {
		if (writing)
			return;
		synchronized (wait) {
			wait.notifyAll();
		}
	}

	public void stop() {
		stoped = true;
		super.stop();
	}

	long flushTime = 0;
	int flushInterval = MetricsConfig.getOutputFlushInterval();
	int flushSize = MetricsConfig.getOutputFlushSize();
	/**
	 * There are 19 queues, so add() accepts types 0 to 18.
	 */
	LinkedList<Map<String, List<Map<String, Object>>>>[] cacheBuffer = new LinkedList[19];
	boolean stoped = false;
	boolean inited = false;
	long initTime = 0;

	public boolean isInit() {
		return inited;
	}

	/**
	 * Attempts init() at most once every 30 seconds. initTime is set before the call, so a failing
	 * init is also throttled, and failures are logged at most once every ten minutes.
	 */
	public void conf() {
		long ntime = System.currentTimeMillis();
		try {
			if (ntime - initTime > 30000) {
				initTime = System.currentTimeMillis();
				init();
				inited = true;
			}
		} catch (Throwable e) {
			inited = false;
			if (ntime - lastConnErrTime >= 600000) {
				LogUtils.error("MetricsOutputImpl:" + name, e);
				lastConnErrTime = ntime;
			}
		}
	}

	abstract void init() throws IOException;

	public void add(int type, Map<String, List<Map<String, Object>>> records) {
		LinkedList<Map<String, List<Map<String, Object>>>> metricsList = cacheBuffer[type];
		synchronized (metricsList) {
			metricsList.add(records);
			// The queue holds at most 1000 batches, and the oldest is dropped when it overflows.
			if (metricsList.size() > 1000) {
				metricsList.removeFirst();
			}
		}
		notifyWrite();
	}

	public abstract void write(Map<String, List<Map<String, Object>>> records);

	public abstract void flush();

	public abstract void close();

	long lastConnErrTime = 0;

	@Override
	public void run() {
		ToolUtil.sleep(2000);
		while (DaemonMaster.master.isMaster() && !stoped) {
			try {
				synchronized (wait) {
					wait.wait();
					if (!isInit())
						conf();
					if (!isInit())
						continue;
				}
				writing = true;
				for (int i = 0; i < cacheBuffer.length; i++) {
					LinkedList<Map<String, List<Map<String, Object>>>> metricsList = cacheBuffer[i];
					while (true) {
						Map<String, List<Map<String, Object>>> pair = null;
						synchronized (metricsList) {
							if (metricsList.isEmpty()) {
								break;
							}
							pair = metricsList.removeFirst();
							if (pair == null) {
								break;
							} else {
								// merge all remaining queued batches into the first one
								// (the batches are shared by all outputs: merge into a copy, leave their lists alone)
								pair = new HashMap<>(pair);
								List<Map<String, List<Map<String, Object>>>> tmpList = new ArrayList<>(metricsList);
								metricsList.clear();
								// Example: batches A{t1:[r1]} and B{t1:[r2], t2:[r3]} give t1
								// mapped to a new list [r1, r2] and t2 mapped to B's own list
								// [r3].
								for (Map<String, List<Map<String, Object>>> map : tmpList) {
									for (String tableName : map.keySet()) {
										List<Map<String, Object>> rl = map.get(tableName);
										if (pair.containsKey(tableName)) {
											List<Map<String, Object>> merged = new ArrayList<>(pair.get(tableName));
											merged.addAll(rl);
											pair.put(tableName, merged);
										} else {
											pair.put(tableName, rl);
										}
									}
								}
							}
						}
						if (pair == null || pair.isEmpty())
							continue;
						write(pair);
					}
				}
				long time = System.currentTimeMillis();
				if (time - flushTime >= flushInterval) {
					flush();
					// Subclasses set flushTime inside flush(); this check only moves it forward to
					// the time of this pass.
					if (flushTime < time)
						flushTime = time;
				}
			} catch (Throwable e) {
				LogUtils.error(getName() + "输出监控数据异常", e);
			} finally {
				writing = false;
				ToolUtil.sleep(100);
			}
		}
		close();
		synchronized (MetricsOutputServer.outputs) {
			MetricsOutputServer.outputs.remove(this);
			MetricsOutputServer.outputImpl.remove(name);
		}
	}

}
