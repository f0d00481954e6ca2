/*
 * Buffers metrics records from producers and fans them out to configured output sinks on a
 * background thread. Callers pass a numeric type, a name and a payload to add, which queues an
 * OutputData while the server is started. ParseThread drains that queue once per second, turns
 * each record into row lists keyed by table through parseRecords, and hands the result to every
 * registered output. start builds one output per configured name and replays the current cluster
 * hosts, while stop and reset shut the outputs down and clear the registries. The outputs list
 * also serves as the lock for start, stop and delivery.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetricsOutputServer {
	static List<MetricsOutputImpl> outputs = new ArrayList<MetricsOutputImpl>();
	static boolean serverInited = false;
	static Map<String, MetricsOutputImpl> outputImpl = new HashMap<String, MetricsOutputImpl>();
	static ParseThread parseThread = null;
	/**
	 * Shared by add and ParseThread and guarded by its own monitor, not by the outputs lock.
	 */
	static LinkedList<OutputData> outputBuffer = new LinkedList<OutputData>();

	public static void add(int type, String name, Object obj) {
		if (!serverInited) {
			return;
		}
		// Records that arrive before start has built at least one output are dropped rather than
		// queued.
		if (parseThread == null || outputs.isEmpty() || outputImpl.isEmpty()) {
			return;
		}
		if (type == 14) {
			// cluster host records are never dropped by the buffer limit
			synchronized (outputBuffer) {
				outputBuffer.add(new OutputData(type, name, obj));
			}
		} else {
			synchronized (outputBuffer) {
				outputBuffer.add(new OutputData(type, name, obj));
				// Caps the queue at 1000 by evicting the oldest entry, so the 1001st add pushes
				// out the first.
				if (outputBuffer.size() > 1000) {
					outputBuffer.removeFirst();
				}
			}
		}
	}

	public static class OutputData {
		int type;
		String name;
		Object data;

		OutputData(int t, String n, Object d) {
			this.type = t;
			this.name = n;
			this.data = d;
		}
	}

	public static class ParseThread extends HasThread {
		boolean stoped = false;

		@Override
		public void run() {
			// The loop runs only while this daemon is master, so losing mastership ends the thread
			// and triggers the reset below.
			while ((!stoped) && DaemonMaster.master.isMaster()) {
				OutputData obj = null;
				try {
					if (!outputs.isEmpty() && !outputBuffer.isEmpty()) {
						for (;;) {
							// One record is taken under the lock and parsed outside it, so
							// producers are not blocked while parsing runs.
							synchronized (outputBuffer) {
								if (outputBuffer.isEmpty()) {
									break;
								}
								obj = outputBuffer.removeFirst();
							}
							Map<String, List<Map<String, Object>>> outputMap = parseRecords(obj.type, obj.name, obj.data);
							if (outputMap != null && !outputMap.isEmpty()) {
								synchronized (outputs) {
									for (MetricsOutputImpl out : outputs) {
										out.add(obj.type, outputMap);
									}
								} // synchronized
							} // if
						} // for
					}
				} catch (Throwable t) {
					// An exception ends the current drain, and any records left stay queued for
					// the next pass. obj is null here if the failure came before the first
					// removal.
					LogUtils.error("parseRecords error:" + obj, t);
				} finally {
					// The one-second pause also follows a failed pass, which keeps an error from
					// turning into a busy loop.
					ToolUtil.sleep(1000);
				} // try
			} // while
			synchronized (outputs) {
				// Resets only if this thread is still the registered one, so an old thread cannot
				// tear down outputs built by a later start.
				if (parseThread == this) {
					reset();
				}
			}
		}
	}

	public static void reset() {
		parseThread = null;
		serverInited = false;
		for (MetricsOutputImpl impl : outputs) {
			try {
				impl.notifyWrite();
				impl.interrupt();
			} catch (Throwable t) {
				LogUtils.warn(impl.getName() + " stop failed:", t);
			} finally {
				impl.stop();
			}
		} // for
		outputs.clear();
		outputImpl.clear();
	}

	public static void start() {
		synchronized (outputs) {
			if (serverInited) {
				return;
			}
			// The flag is set before the config is read, so an empty output list still counts as
			// started and later calls return early until stop or reset.
			serverInited = true;

			List<String> outputList = MetricsConfig.getMetricsOuptList();
			if (outputList.isEmpty()) {
				return;
			}

			if (parseThread == null) {
				parseThread = new ParseThread();
				parseThread.setDaemon(true).setName("logout-ParseThread").start();
			}
			for (String n : outputList) {
				// A name that appears twice in the list yields only one output.
				if (outputImpl.containsKey(n)) {
					continue;
				}
				MetricsOutputImpl impl = buildMetricsOutputImpl(n);
				// A name with no matching output type, or whose construction or conf fails, gives
				// null and is skipped.
				if (impl != null) {
					outputs.add(impl);
					impl.start();
					outputImpl.put(n, impl);
				}
			} // for
			// 集群主机记录在跟踪器加载时发出, 早于本服务启动而被丢弃: 启动时取当前主机
			if (DaemonMaster.master != null && DaemonMaster.master.zkClusterNodeTracker != null) {
				Map<String, Map<String, Object>> nodes = DaemonMaster.master.zkClusterNodeTracker.clusterNodes;
				synchronized (nodes) {
					for (String node : nodes.keySet()) {
						add(14, node, nodes.get(node));
					}
				}
			}
		} // synchronized
	}

	public static void stop() {
		synchronized (outputs) {
			serverInited = false;
			for (MetricsOutputImpl impl : outputs) {
				try {
					impl.notifyWrite();
					impl.interrupt();
				} catch (Throwable t) {
					LogUtils.warn(impl.getName() + " stop failed:", t);
				} finally {
					impl.stop();
				}
			} // for
			outputs.clear();
			outputImpl.clear();

			if (parseThread != null) {
				try {
					// Setting the flag makes run leave its loop at the next check, even if stop on
					// the thread has no effect.
					parseThread.stoped = true;
					parseThread.stop();
				} catch (Throwable t) {
				}
			}
			parseThread = null;
		}
	}

	private static MetricsOutputImpl buildMetricsOutputImpl(String name) {
		try {
			MetricsOutputImpl impl = null;
			if ("file".equals(name)) {
				impl = new MetricsOutputFileImpl(name);
			} else if ("es".equals(name)) {
				impl = new MetricsOutputESImpl(name);
			} else if ("db".equals(name)) {
				impl = new MetricsOutputDBImpl(name);
			} else if ("kafka".equals(name)) {
				impl = new MetricsOutputKafkaImpl(name);
			}
			if (impl != null) {
				impl.conf();
			}
			return impl;
		} catch (Throwable t) {
			LogUtils.error("buildMetricsOutputImpl failed:" + name, t);
			return null;
		}
	}

	/**
	 * Maps a type code to its parser. An unknown code or a parser failure returns null, which
	 * ParseThread skips. The 1 ms sleep after each record means a full 1000-record queue takes at
	 * least about a second to drain.
	 */
	public static Map<String, List<Map<String, Object>>> parseRecords(int type, String name, Object obj) {
		try {
			switch (type) {
			case 0: {
				return MetricsOutputParser.parseAppStatus(name, obj);
			}
			case 1: {
				return MetricsOutputParser.parseSystemStatus(name, obj);
			}
			case 2: {
				return MetricsOutputParser.parseHostStatus(name, obj);
			}
			case 3: {
				return MetricsOutputParser.parseLbsStatus(name, obj);
			}
			case 4: {
				return MetricsOutputParser.parseElasticTaskStatus(name, obj);
			}
			case 5: {
				return MetricsOutputParser.parseElasticAlert(name, obj);
			}
			case 6: {
				return MetricsOutputParser.parseElasticHostScore(name, obj);
			}
			case 7: {
				return MetricsOutputParser.parseElasticAppScore(name, obj);
			}
			case 8: {
				return MetricsOutputParser.parseElasticAppAlert(name, obj);
			}
			case 9: {
				return MetricsOutputParser.parseSchClusterResource(name, obj);
			}
			case 10: {
				return MetricsOutputParser.parseSchQueueWait(name, obj);
			}
			case 11: {
				return MetricsOutputParser.parseSchQueueRunning(name, obj);
			}
			case 12: {
				return MetricsOutputParser.parseQueneResource(name, obj);
			}
			case 18: {
				return MetricsOutputParser.parseOtherStatus(name, obj);
			}
			case 13: {
				return MetricsOutputParser.parseTaskStatus(name, obj);
			}
			case 14: {
				return MetricsOutputParser.parseClusterHost(name, obj);
			}
			case 15: {
				return MetricsOutputParser.parseSwarmServiceStatus(name, obj);
			}
			case 16: {
				return MetricsOutputParser.parseAppOpt(name, obj);
			}
			case 17: {
				return MetricsOutputParser.parseAppLbStatus(name, obj);
			}
			default:
				return null;
			}
		} catch (Throwable t) {
			LogUtils.error("parseRecords(" + type + ", " + name + ")", t);
			return null;
		} finally {
			ToolUtil.sleep(1);
		}
	}
}
