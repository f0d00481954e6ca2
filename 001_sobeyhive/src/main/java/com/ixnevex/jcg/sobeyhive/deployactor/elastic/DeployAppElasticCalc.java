/*
 * Scores every cluster host and each deployed application on a fixed interval, turns those scores
 * into alert levels and messages, and launches expand or reduce tasks when an application's rule
 * expressions evaluate to true. In each cycle, run calls calcHostScore (filling lastHostScore and
 * HostScoreHis), then calcLbsScore (appHaScores), then alertHost (hostAlerts), and then
 * calcAppScore and elasticApp for each selected application. That order matters because the
 * application scoring reads the host scores and host alerts built earlier in the same cycle. State
 * lives in static maps that the loop shares with hostSortCom and with UpdateAppScoreThread. That
 * second thread waits on updateZkMutex and, when run wakes it, publishes the alerts and scores to
 * zk nodes and to MetricsOutputServer.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import com.googlecode.aviator.Expression;
import com.googlecode.aviator.exception.ExpressionRuntimeException;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule.AppEcRule;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployNodes;
import com.ixnevex.jcg.sobeyhive.deployactor.iaasvm.IaasException;
import com.ixnevex.jcg.sobeyhive.deployactor.iaasvm.IaasInterface;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs as its own thread. The stoped flag ends both this loop and the loop of
 * UpdateAppScoreThread. Most results are kept in static maps, so they can be read without holding
 * an instance.
 */
public class DeployAppElasticCalc extends HasThread {
	DaemonMaster master;
	/**
	 * Minimum gap between two scoring cycles, read once from SysConfig. run checks for a due cycle
	 * every ten seconds, so the real gap is this value rounded up to the next check.
	 */
	final int elasticCalcIntervalMs;
	boolean stoped = false;
	/**
	 * Root zk nodes for published host alerts, app alerts and app scores. Depending on the
	 * disperse flags, UpdateAppScoreThread writes one aggregate map to the root or one child node
	 * per host or app.
	 */
	final static String hostAlertNode = ZkConstant.ELASTIC_PATH + "/hostalert";
	final static String appAlertNode = ZkConstant.ELASTIC_PATH + "/appalert";
	final static String appScoreNode = ZkConstant.ELASTIC_PATH + "/appScore";
	/**
	 * Created in the constructor only when SysConfig names an implementation class. While it is
	 * null, elasticApp may pick expansion targets among hosts that already have scores.
	 */
	static IaasInterface iassApi = null;

	/**
	 * Recent HostScore entries per host, at most five. When a cycle has resource data for a host,
	 * the oldest entry is dropped before the new one is appended. A cycle whose samples are all
	 * stale drops one entry and adds nothing. alertHost counts these entries against the alert
	 * thresholds.
	 */
	public static Map<String, List<HostScore>> HostScoreHis = new HashMap<String, List<HostScore>>();
	/**
	 * Replaced as a whole by calcHostScore's result at the start of each cycle, and set to null
	 * when there is no "system" status. calcAppScore, elasticApp, hostSortCom and the updater
	 * thread all read it.
	 */
	public static Map<String, HostScore> lastHostScore = null;
	/**
	 * At most one elastic task per application name. run skips rule evaluation while a name is
	 * present, and elasticApp registers a new task under this map's lock.
	 */
	static Map<String, DeployAppElasticTask> appElasticTask = new HashMap<String, DeployAppElasticTask>();
	/**
	 * Formats numbers with at most two decimals and no trailing zeros, for example 3.14159 becomes
	 * "3.14" and 2.0 becomes "2". It is shared by every toMap.
	 */
	static DecimalFormat dnf = new DecimalFormat("#0.##");

	/**
	 * Counts the cycles that actually ran; it is incremented in run's finally. The updater thread
	 * uses it to clean old layouts during the first cycles (count at most 2) and to run host and
	 * app pruning on every tenth cycle.
	 */
	static long elasticCount = 0;

	/**
	 * Makes sure every elastic zk node exists before any thread writes to it. It then instantiates
	 * the configured IaaS class through its no-argument constructor and calls init. An
	 * instantiation or init failure is logged, and iassApi stays unset or holds an object whose
	 * init failed.
	 */
	public DeployAppElasticCalc(DaemonMaster master) {
		this.master = master;
		this.elasticCalcIntervalMs = SysConfig.getElasticInterval();
		Class<? extends IaasInterface> iassApiClass = SysConfig.getElasticClass();
		try {
			JsonZkSerializer.createNode(hostAlertNode);
			JsonZkSerializer.createNode(appAlertNode);
			JsonZkSerializer.createNode(ZkConstant.ELASTIC_PATH + "/taskinfo");
			JsonZkSerializer.createNode(appScoreNode);
			JsonZkSerializer.createNode(ZkConstant.ELASTIC_PATH + "/condition");
			JsonZkSerializer.createNode(ZkConstant.ELASTIC_PATH + "/elasticRule");
			if (iassApiClass != null) {
				iassApi = iassApiClass.newInstance();
				iassApi.init();
			}
		} catch (IaasException | InstantiationException | IllegalAccessException e) {
			LogUtils.error(iassApiClass.getCanonicalName() + " newInstance error:", e);
		}

	}

	/**
	 * One scoring sample for a host. calcHostScore fills the raw metrics and the derived scores,
	 * alertHost sets alertLevel, and toMap and convertHostScore move it to and from the map form.
	 */
	public static class HostScore {
		/**
		 * Defaults to construction time. convertHostScore overwrites it with the stored value, or
		 * with 0 when the key is missing.
		 */
		public long time = System.currentTimeMillis();
		public double score;
		public double loadAvg;
		public double cpuScore, memScore;
		public int cpuCore;
		public double loadavg1, loadavg5, loadavg15;
		public long totalMem, usedMem, cacheMem;
		public long usedSwap;
		public double idle, wait, us;
		public Map<String, Object> topInfo;
		public int alertLevel;

		/**
		 * Formats most doubles as strings through dnf, but puts score unformatted. topInfo and
		 * alertLevel are left out of this map.
		 */
		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("time", time);
			map.put("timeStr", DateUtils.format(time));
			map.put("score", score);
			map.put("loadAvg", dnf.format(loadAvg));
			map.put("cpuScore", dnf.format(cpuScore));
			map.put("memScore", dnf.format(memScore));
			map.put("cpuCore", dnf.format(cpuCore));
			map.put("loadavg1", dnf.format(loadavg1));
			map.put("loadavg5", dnf.format(loadavg5));
			map.put("loadavg15", dnf.format(loadavg15));
			map.put("totalMem", totalMem);
			map.put("usedMem", usedMem);
			map.put("cacheMem", cacheMem);
			map.put("usedSwap", usedSwap);
			map.put("idle", dnf.format(idle));
			map.put("wait", dnf.format(wait));
			map.put("us", dnf.format(us));
			return map;
		}

		@Override
		public String toString() {
			return toMap().toString();

		}

		/**
		 * Rebuilds a HostScore from a hostAlert-style map, the form that getHostScoreFromZk reads.
		 * Scores and alertLevel come from top-level keys. Each raw metric uses its top-level key
		 * when present, otherwise the dotted path inside topInfo, such as "top.loadavg1" or
		 * "mem.total". A metric found in neither place stays 0.
		 */
		public static HostScore convertHostScore(Map<String, Object> hostInfo) {
			HostScore hostScore = new HostScore();
			hostScore.topInfo = (Map<String, Object>) hostInfo.get("topInfo");
			hostScore.time = Convert.toLong(SysConfig.getMapValue(hostInfo, "time"), 0);
			hostScore.score = Convert.toDouble(SysConfig.getMapValue(hostInfo, "score"), 0);
			hostScore.loadAvg = Convert.toDouble(SysConfig.getMapValue(hostInfo, "loadAvg"), 0);
			hostScore.cpuScore = Convert.toDouble(SysConfig.getMapValue(hostInfo, "cpuScore"), 0);
			hostScore.memScore = Convert.toDouble(SysConfig.getMapValue(hostInfo, "memScore"), 0);
			hostScore.cpuCore = Convert.toInt(SysConfig.getMapValue(hostInfo, "cpuCore"), 0);
			hostScore.alertLevel = Convert.toInt(SysConfig.getMapValue(hostInfo, "alertLevel"), 0);
			// Maps written by alertHost have no loadavg or memory keys at the top level, so for
			// those maps these values always come from topInfo.
			if (hostInfo.containsKey("loadavg1")) {
				hostScore.loadavg1 = Convert.toDouble(SysConfig.getMapValue(hostInfo, "loadavg1"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.loadavg1 = Convert.toDouble(SysConfig.getMapValue(hostScore.topInfo, "top.loadavg1"), 0);
			}

			if (hostInfo.containsKey("loadavg5")) {
				hostScore.loadavg5 = Convert.toDouble(SysConfig.getMapValue(hostInfo, "loadavg5"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.loadavg5 = Convert.toDouble(SysConfig.getMapValue(hostScore.topInfo, "top.loadavg5"), 0);
			}

			if (hostInfo.containsKey("loadavg15")) {
				hostScore.loadavg15 = Convert.toDouble(SysConfig.getMapValue(hostInfo, "loadavg15"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.loadavg15 = Convert.toDouble(SysConfig.getMapValue(hostScore.topInfo, "top.loadavg15"), 0);
			}

			if (hostInfo.containsKey("totalMem")) {
				hostScore.totalMem = Convert.toLong(SysConfig.getMapValue(hostInfo, "totalMem"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.totalMem = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "mem.total"), 0);
			}

			if (hostInfo.containsKey("usedMem")) {
				hostScore.usedMem = Convert.toLong(SysConfig.getMapValue(hostInfo, "usedMem"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.usedMem = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "mem.used"), 0);
			}

			if (hostInfo.containsKey("cacheMem")) {
				hostScore.cacheMem = Convert.toLong(SysConfig.getMapValue(hostInfo, "cacheMem"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.cacheMem = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "mem.buff/cache"), 0);
			}

			if (hostInfo.containsKey("usedSwap")) {
				hostScore.usedSwap = Convert.toLong(SysConfig.getMapValue(hostInfo, "usedSwap"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.usedSwap = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "swap.used"), 0);
			}

			if (hostInfo.containsKey("idle")) {
				hostScore.idle = Convert.toLong(SysConfig.getMapValue(hostInfo, "idle"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.idle = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "cpu.id"), 0);
			}

			if (hostInfo.containsKey("wait")) {
				hostScore.wait = Convert.toLong(SysConfig.getMapValue(hostInfo, "wait"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.wait = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "cpu.wa"), 0);
			}

			if (hostInfo.containsKey("us")) {
				hostScore.us = Convert.toLong(SysConfig.getMapValue(hostInfo, "us"), 0);
			} else if (hostScore.topInfo != null && !hostScore.topInfo.isEmpty()) {
				hostScore.us = Convert.toLong(SysConfig.getMapValue(hostScore.topInfo, "cpu.us"), 0);
			}

			return hostScore;
		}
	};

	/**
	 * One application's resource use and scores on one host. calcAppScore builds these and stores
	 * them in AppScore.hosts.
	 */
	public static class AppHostScore {
		public long time = System.currentTimeMillis();
		public double score;
		public double cpuScore, memScore;
		public long minReqMem;
		public double avgcpu, pmem, pcpu;
		public long vsz, sz, rss;
		public long cputime;
		/**
		 * Number of CPUs available to the app on that host: the size of its cpuset, or the host's
		 * core count when no cpuset is set. The app's CPU figures are divided by it.
		 */
		public int appCpusetCpus;

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("score", dnf.format(score));
			map.put("cpuScore", dnf.format(cpuScore));
			map.put("memScore", dnf.format(memScore));
			map.put("minReqMem", minReqMem);
			map.put("avgcpu", dnf.format(avgcpu));
			map.put("pmem", dnf.format(pmem));
			map.put("pcpu", dnf.format(pcpu));
			map.put("vsz", vsz);
			map.put("sz", sz);
			map.put("rss", rss);
			map.put("cputime", cputime);
			map.put("appCpusetCpus", appCpusetCpus);
			return map;
		}

		@Override
		public String toString() {
			return toMap().toString();

		}

		/**
		 * Inverse of toMap. Any key that is missing or cannot be converted becomes 0.
		 */
		public static AppHostScore converAppHostScore(Map<String, Object> map) {
			AppHostScore appScore = new AppHostScore();
			appScore.time = Convert.toLong(SysConfig.getMapValue(map, "time"), 0);
			appScore.score = Convert.toDouble(SysConfig.getMapValue(map, "score"), 0);
			appScore.cpuScore = Convert.toDouble(SysConfig.getMapValue(map, "cpuScore"), 0);
			appScore.memScore = Convert.toDouble(SysConfig.getMapValue(map, "memScore"), 0);
			appScore.minReqMem = Convert.toLong(SysConfig.getMapValue(map, "minReqMem"), 0);
			appScore.avgcpu = Convert.toDouble(SysConfig.getMapValue(map, "avgcpu"), 0);
			appScore.pmem = Convert.toDouble(SysConfig.getMapValue(map, "pmem"), 0);
			appScore.pcpu = Convert.toDouble(SysConfig.getMapValue(map, "pcpu"), 0);
			appScore.vsz = Convert.toLong(SysConfig.getMapValue(map, "vsz"), 0);
			appScore.sz = Convert.toLong(SysConfig.getMapValue(map, "sz"), 0);
			appScore.rss = Convert.toLong(SysConfig.getMapValue(map, "rss"), 0);
			appScore.cputime = Convert.toLong(SysConfig.getMapValue(map, "cputime"), 0);
			appScore.appCpusetCpus = Convert.toInt(SysConfig.getMapValue(map, "appCpusetCpus"), 0);
			return appScore;
		}
	}

	/**
	 * Aggregate score for one application across its hosts. The inherited fields hold sums,
	 * maximums or averages of the per-host AppHostScore values. The two enable flags start true,
	 * and calcAppScore clears them to keep elasticApp from running the matching rule set.
	 */
	public static class AppScore extends AppHostScore {
		final String appName;
		public long allMem, allDataMem;
		public double allCpu, allAvgCpu;
		/**
		 * Averages of each host's hostAlerts values over the app's configured host count, exposed
		 * to rules as host.score, host.loadAvg, host.cpuScore and host.memScore.
		 */
		public double hostAvgScore = 0, hostLoadAvg = 0, hostCpuScore = 0, hostMemScore = 0;
		public boolean enableReduce = true;
		public boolean enableEpand = true;

		public AppScore(String appName) {
			this.appName = appName;
		}

		public Map<String, AppHostScore> hosts = new HashMap<String, AppHostScore>();

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("appName", appName);
			map.put("time", time);
			map.put("timeStr", DateUtils.format(new Date(time)));
			map.put("score", dnf.format(score));
			map.put("allMem", allMem);
			map.put("allDataMem", allDataMem);
			map.put("allCpu", dnf.format(allCpu));
			map.put("allAvgCpu", dnf.format(allAvgCpu));
			map.put("cpuScore", dnf.format(cpuScore));
			map.put("memScore", dnf.format(memScore));
			map.put("minReqMem", minReqMem);
			map.put("avgcpu", dnf.format(avgcpu));
			map.put("hostAvgScore", dnf.format(hostAvgScore));
			map.put("hostLoadAvg", dnf.format(hostLoadAvg));
			map.put("hostCpuScore", dnf.format(hostCpuScore));
			map.put("hostMemScore", dnf.format(hostMemScore));
			Map<String, Object> mhosts = new HashMap<String, Object>();
			map.put("hosts", mhosts);
			for (String hostName : hosts.keySet()) {
				mhosts.put(hostName, hosts.get(hostName).toMap());
			}
			// Adds the load-balancer summary only when calcLbsScore has stored one under the same
			// application name.
			AppHaScore appHa = appHaScores.get(appName);
			if (appHa != null) {//有负载信息
				map.put("haSum", appHa.toMap());
			}
			return map;
		}

		@Override
		public String toString() {
			return toMap().toString();

		}

		/**
		 * Rebuilds an AppScore from its published map. enableReduce, enableEpand and haSum are not
		 * restored. Host entries that are null are skipped, and each remaining entry goes through
		 * converAppHostScore.
		 */
		public static AppScore convertAppScore(Map<String, Object> appScoreInfo) {
			AppScore appScore = new AppScore(SysConfig.getMapValue(appScoreInfo, "appName", ""));
			appScore.time = Convert.toLong(SysConfig.getMapValue(appScoreInfo, "time"), 0);
			appScore.score = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "score"), 0);
			appScore.allMem = Convert.toLong(SysConfig.getMapValue(appScoreInfo, "allMem"), 0);
			appScore.allDataMem = Convert.toLong(SysConfig.getMapValue(appScoreInfo, "allDataMem"), 0);
			appScore.allCpu = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "allCpu"), 0);
			appScore.allAvgCpu = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "allAvgCpu"), 0);
			appScore.cpuScore = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "cpuScore"), 0);
			appScore.memScore = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "memScore"), 0);
			appScore.minReqMem = Convert.toLong(SysConfig.getMapValue(appScoreInfo, "minReqMem"), 0);
			appScore.avgcpu = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "avgcpu"), 0);
			appScore.hostAvgScore = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "hostAvgScore"), 0);
			appScore.hostLoadAvg = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "hostLoadAvg"), 0);
			appScore.hostCpuScore = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "hostCpuScore"), 0);
			appScore.hostMemScore = Convert.toDouble(SysConfig.getMapValue(appScoreInfo, "hostMemScore"), 0);

			Map<String, Object> hostsInfo = (Map<String, Object>) appScoreInfo.get("hosts");
			if (hostsInfo != null) {
				for (String hostName : hostsInfo.keySet()) {
					Map<String, Object> hostInfo = (Map<String, Object>) hostsInfo.get(hostName);
					if (hostInfo == null)
						continue;
					appScore.hosts.put(hostName, AppHostScore.converAppHostScore(hostInfo));
				}
			}
			return appScore;
		}

	}

	/**
	 * Builds a HostScore for every cluster host that has fresh resource samples under the "system"
	 * status, and returns null when that status is absent. Each sample newer than five minutes is
	 * scored from load average, CPU busy time and memory pressure. The samples are then merged
	 * into one score that weights the later ones more, and the result is blended with the previous
	 * cycle's score. The merged object is also appended to HostScoreHis.
	 */
	Map<String, HostScore> calcHostScore() {
		Map<String, HostScore> hostScore = new HashMap<String, HostScore>();
		Map<String, Object> systemStatus = DeployAppStatusZkTracker.allAppStatus.get("system");
		if (systemStatus == null)
			return null;
		// Iterates over a copy of the tracker's host list, so changes to that list during the loop
		// do not affect this pass.
		List<String> appHosts = new ArrayList<String>(master.zkClusterNodeTracker.getHostList());
		for (String hostName : appHosts) {
			List<HostScore> hostHis = HostScoreHis.get(hostName);
			if (hostHis == null) {
				hostHis = new ArrayList<HostScore>();
				HostScoreHis.put(hostName, hostHis);
			}
			// Dotted-path lookup of the host's resource sample list at "<host>.Resources.res"
			// inside the system status.
			List<Object> _res = (List<Object>) SysConfig.getMapValue(systemStatus, hostName + ".Resources." + "res");
			if (_res == null || _res.isEmpty()) {
				continue;
			}
			// Dropping the oldest entry here, before the new score is added, keeps at most five
			// entries in the history.
			if (hostHis.size() >= 5) {
				hostHis.remove(0);
			}
			// Iterates over a copy of the sample list, so concurrent appends to the shared status
			// list cannot disturb the loop.
			List<Object> res = new ArrayList<>(_res);

			List<HostScore> listScore = new ArrayList<HostScore>();

			for (Object oneRes : res) {
				Map<String, Object> lastOne = (Map<String, Object>) oneRes;
				Map<String, Object> sysInfo = (Map<String, Object>) SysConfig.getMapValue(lastOne, "sysInfo");

				long stime = Convert.toLong(SysConfig.getMapValue(lastOne, "time"), 0);
				// A sample with no sysInfo, or one older than five minutes (300000 ms), is
				// ignored. If every sample is ignored, the host gets no score this cycle.
				if (sysInfo == null || sysInfo.isEmpty() || System.currentTimeMillis() - stime > 5 * 60 * 1000)
					continue;
				HostScore score = new HostScore();
				// keep only configured network devices in the copied system info
				Map<String, Object> _sysInfo = null;
				try {
					// The clone is needed because removing netdev entries from the original map
					// would change the shared status map. If cloning or filtering throws, the
					// unfiltered original is published as topInfo instead.
					_sysInfo = InstallConstant.clone(sysInfo, Map.class);
					Map<String, Object> netDev = (Map<String, Object>) SysConfig.getMapValue(_sysInfo, "netdev");
					if (netDev != null) {
						List<String> devs = new ArrayList<>(netDev.keySet());
						// Iterates over a copy of the device names, since entries are removed from
						// netDev during the loop.
						for (String dev : devs) {
							Map<String, Object> ndv = (Map<String, Object>) SysConfig.getMapValue(netDev, dev);
							if (ndv != null && Convert.toBool(ndv.get("isifcfg"), false) == true)
								continue;
							netDev.remove(dev);
						}
					}
				} catch (Throwable e) {
					_sysInfo = sysInfo;
				}
				score.topInfo = _sysInfo;
				score.cpuCore = Convert.toInt(SysConfig.getMapValue(sysInfo, "top.cpuCore"), 0);
				score.totalMem = Convert.toLong(SysConfig.getMapValue(sysInfo, "mem.total"), 0);
				score.usedMem = Convert.toLong(SysConfig.getMapValue(sysInfo, "mem.used"), 0);
				score.cacheMem = Convert.toLong(SysConfig.getMapValue(sysInfo, "mem.buff/cache"), 0);
				score.usedSwap = Convert.toLong(SysConfig.getMapValue(sysInfo, "swap.used"), 0);

				// A missing idle value defaults to 100, so a host without CPU data gets a cpuScore
				// of 0 instead of 100.
				score.idle = Convert.toDouble(SysConfig.getMapValue(sysInfo, "cpu.id"), 100);
				score.wait = Convert.toDouble(SysConfig.getMapValue(sysInfo, "cpu.wa"), 0);
				score.us = Convert.toDouble(SysConfig.getMapValue(sysInfo, "cpu.us"), 0);

				score.loadavg1 = Convert.toDouble(SysConfig.getMapValue(sysInfo, "top.loadavg1"), 0);
				score.loadavg5 = Convert.toDouble(SysConfig.getMapValue(sysInfo, "top.loadavg5"), 0);
				score.loadavg15 = Convert.toDouble(SysConfig.getMapValue(sysInfo, "top.loadavg15"), 0);

				// Weights the 1, 5 and 15 minute load averages 0.7, 0.25 and 0.05, divides by the
				// core count and scales to a percentage. For example, loads of 4, 2 and 1 on 4
				// cores give (2.8 + 0.5 + 0.05) / 4 = 0.8375, which becomes 83.75.
				score.loadAvg = ((score.loadavg1 * 0.7 + score.loadavg5 * 0.25 + score.loadavg15 * 0.05)) / score.cpuCore;
				score.loadAvg *= 100.0;

				// CPU score is the busy percentage: idle 35 gives 65.
				score.cpuScore = 100 - score.idle;
				score.memScore = 1;
				// Memory ratios: usePmem and cachePmem are fractions of total memory, and swapPmem
				// is swap use measured against used memory, not against total.
				double usePmem = (double) score.usedMem / score.totalMem;
				double cachePmem = (double) score.cacheMem / score.totalMem;
				double swapPmem = (double) score.usedSwap / score.usedMem;

				// With swap below 10% of used memory, the memory score is simply the used
				// percentage: 6 GB used of 8 GB gives 75.
				if (swapPmem < 0.1) {
					score.memScore = usePmem * 100;
				} else {
					// With noticeable swap, high usage is rescaled by its inverse. usePmem 0.9
					// gives 111.1, 0.75 gives 106.7, 0.65 gives 92.3 and 0.5 gives 40.
					if (usePmem > 0.8) {
						score.memScore = 1 / usePmem * 100;
					} else if (usePmem > 0.7) {
						score.memScore = 1 / usePmem * 80;
					} else if (usePmem > 0.6) {
						score.memScore = 1 / usePmem * 60;
					} else if (usePmem > 0.4) {
						score.memScore = usePmem * 80;
					} else {
						score.memScore = usePmem * 100;
					}
				}

				// Subtracts a cache-based amount only when cache is present and more than 20% of
				// memory is used. A cache ratio of 0.3 removes 6. Ratios from 0.5 to 0.7 remove
				// nothing, and ratios above 0.7 remove cachePmem times 70.
				if (cachePmem > 0 && usePmem > 0.2) {
					if (cachePmem < 0.2) {
						score.memScore -= cachePmem * 10;
					} else if (cachePmem < 0.4) {
						score.memScore -= cachePmem * 20;
					} else if (cachePmem < 0.5) {
						score.memScore -= cachePmem * 30;
					} else if (cachePmem > 0.7) {
						score.memScore -= cachePmem * 70;
					} else if (cachePmem > 0.8) {
						score.memScore -= cachePmem * 100;
					}
				}
				// After the cache deduction the score is raised back to at least the used
				// percentage, so that deduction can never push it below real usage.
				if (score.memScore < usePmem * 100)//不足
					score.memScore = usePmem * 100;

				//swap
				if (swapPmem > 0.5) {
					score.memScore += swapPmem * swapPmem * 1000;
				} else if (swapPmem > 0.3) {
					score.memScore += swapPmem * swapPmem * 500;
				} else if (swapPmem > 0.2) {
					score.memScore += swapPmem * 200;
				} else if (swapPmem > 0.1) {
					score.memScore += swapPmem * 100;
				} else {
					score.memScore += swapPmem * 10;
				}

				// The combined score weights load 0.6 and CPU 0.35. Memory counts 0.25 when usage
				// is high, swap is heavy or cache is small, and only 0.05 otherwise. Load 83.75,
				// CPU 65 and memory 75 with a cache ratio of 0.1 give 50.25 + 22.75 + 18.75 =
				// 91.75, truncated to 91. Because the weights add up to more than 1, the score can
				// exceed 100.
				if (usePmem > 0.8 || swapPmem > 0.3 || cachePmem < 0.3) {
					score.score = (int) (score.loadAvg * 0.6 + score.cpuScore * 0.35 + score.memScore * 0.25);
				} else {
					score.score = (int) (score.loadAvg * 0.6 + score.cpuScore * 0.35 + score.memScore * 0.05);
				}
				listScore.add(score);
			}

			HostScore hscore = null;
			// Merges the samples. score averages hypot(i², score_i), which adds a small
			// index-based lift to later samples (a sample of 50 at i = 2 becomes 50.16). cpuScore
			// is a cube-weighted mean: three samples get weights 1, 8 and 27 out of 36. hscore
			// ends up as the last sample's object, so its loadAvg and memScore come from that
			// sample only.
			double score = 0, cpuScore = 0;
			int len = listScore.size();
			if (len == 0)
				continue;
			int clen = 0;
			for (int i = 0; i < len; i++) {
				hscore = listScore.get(i);

				score += Math.hypot(i * i, hscore.score);
				cpuScore += hscore.cpuScore * (i + 1) * (i + 1) * (i + 1);
				clen += (i + 1) * (i + 1) * (i + 1);
			}
			score /= len;
			hscore.cpuScore = (double) cpuScore / clen;
			hscore.score = score;
			// Blends in the previous cycle's value at 10%: a new score of 70 after a previous 50
			// becomes 68.
			if (lastHostScore != null && lastHostScore.containsKey(hostName)) {
				score = score * 0.9 + lastHostScore.get(hostName).score * 0.1;
			}
			hscore.score = score;
			hostScore.put(hostName, hscore);
			hostHis.add(hscore);

			String hostMsg = "";
			// The message is built only when it will be logged: debug up to 60 (when debug is
			// enabled), info from above 60 to below 90, and warn from 90.
			if (score > 60 || LogUtils.debugEnabled()) {
				hostMsg = hostName + " statistics score=" + dnf.format(score) + " loadAvg=" + dnf.format(hscore.loadAvg) + " memScore=" + dnf.format(hscore.memScore) + " cpuScore=" + dnf.format(hscore.cpuScore);
			}
			if (score <= 60) {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug(hostMsg);
				}
			} else if (score < 90) {
				LogUtils.info(hostMsg);
			} else {
				LogUtils.warn(hostMsg);
			}
		}
		return hostScore;
	}

	 
	
	/**
	 * Derives an alert level from 0 to 5 for every cluster host from its score history, and stores
	 * a summary map in hostAlerts with scores, topInfo and CPU, memory and load messages. A host
	 * without history gets a zeroed placeholder and a warning. Both calcAppScore and elasticApp
	 * expect an entry here for every host they look at.
	 */
	void alertHost() {
		if(master.zkClusterNodeTracker == null)
			return;
		List<String> hostList = new ArrayList<String>(master.zkClusterNodeTracker.getHostList());
		// Needs at least five thresholds. Index 4 is used for level-5 counts, down to index 0 for
		// level-1 counts.
		int[] alertScores = SysConfig.getElasticHostAlertScores();
		for (String hostName : hostList) {
			List<HostScore> hostHis = HostScoreHis.get(hostName);
			if (hostHis == null) {
				hostHis = new ArrayList<HostScore>();
			}
			int hostAlertLevel = 0;
			int hlen = hostHis.size();
			Map<String, Object> hostAlert = new HashMap<String, Object>();
			if (hlen > 0) {
				// 统计水位线大于等于基准水位线的数量
				int l5 = calcHostScoreType(hostHis, alertScores[4]);
				int l4 = calcHostScoreType(hostHis, alertScores[3]);
				int l3 = calcHostScoreType(hostHis, alertScores[2]);
				int l2 = calcHostScoreType(hostHis, alertScores[1]);
				int l1 = calcHostScoreType(hostHis, alertScores[0]);
				// 	5(0)系统可能随时崩溃; 4(1)水位线已经非常不足; 3(2)资源不足影响应用软运行;2(3)资源不足; 1(4): 负载过载
				if (l5 == hlen) {
					hostAlertLevel = 5;
				} else if (l4 == hlen || l5 >= 3) {
					hostAlertLevel = 4;
				} else if (l3 == hlen || l4 >= 3 || l5 >= 2) {
					hostAlertLevel = 3;
				} else if (l2 == hlen || l3 >= 3 || l4 >= 2 || l5 >= 1) {
					hostAlertLevel = 2;
				} else if (l1 == hlen || l2 >= 3 || l3 >= 2 || l4 >= 1) {
					hostAlertLevel = 1;
				}

				// The level is stored on the newest history entry. When calcHostScore added one
				// this cycle, that entry is the same object held in lastHostScore.
				HostScore hs = hostHis.get(hostHis.size() - 1);
				hs.alertLevel = hostAlertLevel;

				hostAlert.put("time", hs.time);
				hostAlert.put("timeStr", DateUtils.format(new Date(hs.time)));
				hostAlert.put("alertLevel", hostAlertLevel);
				hostAlert.put("alertLevelDesc", "1: slight high load 2: resource strain 3: affect application stability 4: severely inadequate 5: system may collapse at any time");
				HostScore hostScore = hostHis.get(hostHis.size() - 1);
				hostAlert.put("cpuScore", dnf.format(hostScore.cpuScore));
				hostAlert.put("memScore", dnf.format(hostScore.memScore));
				hostAlert.put("loadAvg", dnf.format(hostScore.loadAvg));
				hostAlert.put("score", dnf.format(hostScore.score));
				hostAlert.put("topInfo", hostScore.topInfo);

				// The message bands use the cube-weighted cpuScore: above 99, 90, 70 and 50.
				// memScore bands follow below at 90, 70 and 50.
				if (hostScore.cpuScore > 99) {//基本不执行任何任务
					hostAlert.put("cpuMsg", "CPU seriously insufficient, has affected the stability of the application");
				} else if (hostScore.cpuScore > 90) {
					hostAlert.put("cpuMsg", "CPU serious shortage, will affect application stability");
				} else if (hostScore.cpuScore > 70) {
					hostAlert.put("cpuMsg", "CPU high usage,More nervous");
				} else if (hostScore.cpuScore > 50) {
					hostAlert.put("cpuMsg", "CPU is basically normal");
				} else {
					hostAlert.put("cpuMsg", "CPU is normal");
				}

				if (hostScore.memScore > 90) {
					hostAlert.put("memMsg", "mem serious shortage, will affect application stability");
				} else if (hostScore.memScore > 70) {
					hostAlert.put("memMsg", "mem high usage,More nervous");
				} else if (hostScore.memScore > 50) {
					hostAlert.put("memMsg", "mem is basically normal");
				} else {
					hostAlert.put("memMsg", "mem is normal");
				}

				if (hostAlertLevel >= 2)
					LogUtils.warn(hostName + " halertLevel=" + hostAlertLevel);
				// The 15-minute load per core is expressed as a percentage: a load of 9 on 4 cores
				// is 225 and triggers the message.
				if ((hostScore.loadavg15 * 100 / hostScore.cpuCore) > 200) {
					hostAlert.put("hostMsg", "Host loadavg is too high for a long time");
				}
			} else {
				// The placeholder uses the same keys as a real entry, with the string "0", so
				// readers that convert these values get 0 instead of a missing key.
				hostAlert.put("time", System.currentTimeMillis());
				hostAlert.put("timeStr", DateUtils.format(new Date()));
				hostAlert.put("alertLevel", hostAlertLevel);
				hostAlert.put("alertLevelDesc", "1: slight high load 2: resource strain 3: affect application stability 4: severely inadequate 5: system may collapse at any time");
				hostAlert.put("cpuScore", "0");
				hostAlert.put("memScore", "0");
				hostAlert.put("loadAvg", "0");
				hostAlert.put("score", "0");
				hostAlert.put("topInfo", null);
				LogUtils.warn("The host[" + hostName + "] does not have resource performance data");
				hostAlert.put("hostMsg", "The host does not have resource performance data");
			}
			hostAlerts.put(hostName, hostAlert);
		}
	}

	/**
	 * Latest alert map per host, kept across cycles and overwritten by alertHost. The updater
	 * thread publishes it.
	 */
	public static Map<String, Map<String, Object>> hostAlerts = new HashMap<String, Map<String, Object>>();
	/**
	 * Per-app alert maps that are reused across cycles. Each holds time and timeStr, and deadHosts
	 * or hostMsg only while they are non-empty.
	 */
	static Map<String, Map<String, Object>> appAlerts = new HashMap<String, Map<String, Object>>();

	/**
	 * Counts the history entries at or above baseScore; the result is between 0 and the history
	 * length.
	 */
	int calcHostScoreType(List<DeployAppElasticCalc.HostScore> hostHis, int baseScore) {
		int maxSize = 0;
		for (HostScore hostScore : hostHis) {
			if (hostScore.score >= baseScore) {
				maxSize++;
			}
		}
		return maxSize;
	}

	/**
	 * Read once when the object is built. 0 scores all user apps except "system". 1 also excludes
	 * "registry" and the host-init roles. Any other value scores only apps that have an elastic
	 * rule.
	 */
	int elasticAppAlertType = SysConfig.getElasticAppAlertType();

	/**
	 * Aggregates the application's per-host usage into an AppScore and refreshes its entry in
	 * appAlerts. Each host first passes a freshness check and a running check, and any host it
	 * skips clears enableReduce. Per-host CPU and memory use are mixed with that host's own scores
	 * and alert level. A second pass sums the hosts, builds the advisory messages and averages
	 * over the configured host count. Returns null when the app has no status or when anything
	 * throws.
	 */
	AppScore calcAppScore(AppRolePO appPo, DeployAppElasticRule appEcRule) {
		try {
			String appName = appPo.appName;
			Map<String, Object> appStatus = null;
			synchronized (DeployAppStatusZkTracker.allAppStatus) {
				appStatus = DeployAppStatusZkTracker.allAppStatus.get(appName);
			}
			if (appStatus == null)
				return null;

			// These maps are created once and then reused, so deadHosts keeps each host's first
			// non-running time and hostMsg keeps messages from cycle to cycle.
			Map<String, Object> appAlert = appAlerts.get(appName);
			if (appAlert == null) {
				appAlert = new HashMap<String, Object>();
				appAlerts.put(appName, appAlert);
			}
			Map<String, Object> deadhost = (Map<String, Object>) appAlert.get("deadHosts");
			if (deadhost == null) {
				deadhost = new HashMap<String, Object>();
				appAlert.put("deadHosts", deadhost);
			}
			Map<String, Object> hostMsg = (Map<String, Object>) appAlert.get("hostMsg");
			if (hostMsg == null) {
				hostMsg = new HashMap<String, Object>();
				appAlert.put("hostMsg", hostMsg);
			}

			AppScore appScore = new AppScore(appName);
			Map<String, Object> hostRes;
			long nowTime = System.currentTimeMillis();
			appAlert.put("time", nowTime);
			appAlert.put("timeStr", DateUtils.format(new Date(nowTime)));
			for (String hostName : appPo.hosts) {
				hostRes = null;
				synchronized (appStatus) {
					hostRes = (Map<String, Object>) appStatus.get(hostName);
				}
				// No status from this host: the message is recorded and reduce is disabled for
				// this cycle, so no reduce decision is made while hosts are missing.
				if (hostRes == null || hostRes.isEmpty()) {
					LogUtils.warn("应用" + appName + "在主机上" + hostName + "没有状态信息");
					hostMsg.put(hostName, "没有状态信息");
					appScore.enableReduce = false;
					continue;
				}
				long hstime = Convert.toLong(hostRes.get("time"), 0);
				// Status older than 60 s. The installer's status for the host shows whether the
				// daemon service is running and, if not, a message says so. The host is skipped
				// either way. hostMsg is cleared only when the status is fresh.
				if (hstime < nowTime - 60 * 1000) {
					Map<String, Object> __appStatus = DeployAppStatusZkTracker.allAppStatus.get("installer");
					if (__appStatus != null) {
						hostRes = (Map<String, Object>) __appStatus.get(hostName);
						Map<String, Object> State = hostRes == null ? null : (Map<String, Object>) hostRes.get("State");
						if (State == null || !("running").equals(State.get("Status"))) {
							hostMsg.put(hostName, "主机未运行守护服务 service deploy status ");
						}
					}
					appScore.enableReduce = false;
					continue;
				} else {
					hostMsg.remove(hostName);
				}
				Map<String, Object> State = (Map<String, Object>) hostRes.get("State");
				if (!("running").equals(State.get("Status"))) {
					// Records the status time the first time a host is seen not running, and keeps
					// it until the container reports running again.
					if (!deadhost.containsKey(hostName))
						deadhost.put(hostName, hostRes.get("timeStr"));
					appScore.enableReduce = false;
					continue;
				} else {
					deadhost.remove(hostName);
				}

				hostRes = (Map<String, Object>) hostRes.get("Resources");
				if(hostRes == null)
					continue;
				List<Map<String, Object>> _res = (List<Map<String, Object>>) hostRes.get("res");
				if (_res == null || _res.isEmpty()) {
					appScore.enableReduce = false;
					continue;
				}
				 
				String CpusetCpus = SysConfig.getMapValue(State, "CpusetCpus", "");
				// Requires this cycle's host score. A host that calcHostScore skipped is left out
				// of the app score without clearing either enable flag.
				HostScore hostScore = lastHostScore.get(hostName);
				if (hostScore == null)
					continue;
				int appCpusetCpus = hostScore.cpuCore;
				// Counts the cpuset: "2-5" gives |5 − 2| + 1 = 4, "0,3,7" gives 3, and an empty
				// value falls back to the host's core count.
				if (!CpusetCpus.isEmpty()) {
					if (CpusetCpus.indexOf("-") > 0) {
						String[] tmp2 = CpusetCpus.split("-");
						appCpusetCpus = Convert.toInt(tmp2[1], 0) - Convert.toInt(tmp2[0], 0);
						appCpusetCpus = Math.abs(appCpusetCpus) + 1;
					} else {
						appCpusetCpus = CpusetCpus.split(",").length;
					}
				}

				List<Map<String, Object>> res = new ArrayList<>(_res);
				List<AppHostScore> listScore = new ArrayList<AppHostScore>();

				AppHostScore score = null;
				List<Object> appInfo = null;
				String cpuTime = null;
				// Each sample holds the app's entry as a positional list. Indices 1 to 6 are read
				// as avgcpu, pmem, vsz, sz, rss and cputime, and index 9 as pcpu when the list has
				// at least ten entries. pcpu is raised to at least avgcpu, and minReqMem is the
				// larger of sz and rss.
				for (Map<String, Object> appRes : res) {
					appInfo = (List<Object>) SysConfig.getMapValue(appRes, appName);
					if (appInfo == null || appInfo.isEmpty())
						continue;
					score = new AppHostScore();
					score.avgcpu = Convert.toDouble(appInfo.get(1));
					score.pmem = Convert.toDouble(appInfo.get(2));
					score.vsz = Convert.toLong(appInfo.get(3), 0);
					score.sz = Convert.toLong(appInfo.get(4), 0);
					score.rss = Convert.toLong(appInfo.get(5), 0);
					if (appInfo.size() < 10) {
						score.pcpu = score.avgcpu;
					} else {
						score.pcpu = Convert.toDouble(appInfo.get(9), 0);
					}
					score.pcpu = score.pcpu > score.avgcpu ? score.pcpu : score.avgcpu;
					score.minReqMem = score.sz > score.rss ? score.sz : score.rss;
					cpuTime = appInfo.get(6).toString();
					// Memory score is minReqMem as a percentage of half the host's total memory: 2
					// GB on a 16 GB host gives 2 / 8 × 100 = 25.
					score.memScore = (double) score.minReqMem / (hostScore.totalMem / 2) * 100;
					listScore.add(score);
				}

				// No sample contained this app, so an empty score is stored for the host and both
				// expand and reduce are disabled, because the app's data is incomplete.
				if (score == null) {
					score = new AppHostScore();
					appScore.hosts.put(hostName, score);
					appScore.enableEpand = false;
					appScore.enableReduce = false;
					continue;
				}
				// The last sample's object becomes the host's score, and it gets the cputime from
				// that same last sample.
				score.cputime = Convert.toLong(cpuTime, 0);
				double cpuScore = 0, amemScore = 0;
				int len = listScore.size();
				int clen = 0;
				// CPU uses the same cube weighting as the host score, divided by the cpuset size.
				// Samples of 100 and 200 (weights 1 and 8) give 1700 / 9 = 188.9, which is 47.2 on
				// 4 CPUs. Memory is a plain average over the samples.
				for (int i = 0; i < len; i++) {
					AppHostScore hisScore = listScore.get(i);
					cpuScore += Math.max(hisScore.pcpu, hisScore.avgcpu) * (i + 1) * (i + 1) * (i + 1);
					clen += (i + 1) * (i + 1) * (i + 1);
					amemScore += hisScore.memScore;
				}
				amemScore /= len;
				cpuScore = (double) cpuScore / clen / appCpusetCpus;
				score.appCpusetCpus = appCpusetCpus;
				score.cpuScore = cpuScore;

				Map<String, Object> hostAlert = hostAlerts.get(hostName);

				int alertLevel = Convert.toInt(hostAlert.get("alertLevel"), 0);
				// An alert-level factor: level 0 gives 0.1, level 1 gives 1.1 and level 4 gives
				// 2.1. It amplifies both the host's and the app's CPU contribution.
				double hostalvs = (Math.sqrt(alertLevel) + 0.1);
				// Mixes app memory with host memory. When the app's share is large (at least 50),
				// or the last sample exceeds the host score, both are summed and scaled by 0.6.
				// Otherwise the host score is discounted by band: amem 25 with host 60 gives 60 ×
				// 0.9 + 25 = 79.
				if (amemScore >= 50 || score.memScore > hostScore.memScore) {
					score.memScore = (hostScore.memScore + amemScore) * 0.6;
				} else {
					if (amemScore > 40) {
						score.memScore = hostScore.memScore * 0.75 + amemScore;
					} else if (amemScore > 30) {
						score.memScore = hostScore.memScore * 0.8 + amemScore;
					} else if (amemScore > 20) {
						score.memScore = hostScore.memScore * 0.9 + amemScore;
					} else {
						score.memScore = hostScore.memScore * 0.95 + amemScore;
					}
				}

				// Level 0, host CPU 50 and app CPU 47.2 give 50 × 1 × 0.1 + 47.2 × 1.1 = 56.9. The
				// host score then weights CPU 0.9 and memory 0.1.
				score.cpuScore = hostScore.cpuScore * (hostalvs > 1 ? hostalvs : 1) * 0.1 + score.cpuScore * (hostalvs + 1);
				score.score = score.memScore * 0.1 + score.cpuScore * 0.9;
				appScore.hosts.put(hostName, score);
				// The hostAlerts values are dnf-formatted strings, converted back to doubles
				// before they are summed.
				appScore.hostAvgScore += Convert.toDouble(hostAlert.get("score"), 0);
				appScore.hostLoadAvg += Convert.toDouble(hostAlert.get("loadAvg"), 0);
				appScore.hostCpuScore += Convert.toDouble(hostAlert.get("cpuScore"), 0);
				appScore.hostMemScore += Convert.toDouble(hostAlert.get("memScore"), 0);
			}
			// Divides by every configured host, including skipped ones, so each skipped host
			// lowers the averages: two of three hosts scored at 60 average to 40.
			int hlen = appPo.hosts.size();
			if (hlen > 0) {
				appScore.hostAvgScore /= hlen;
				appScore.hostLoadAvg /= hlen;
				appScore.hostCpuScore /= hlen;
				appScore.hostMemScore /= hlen;
			}

			// Second pass over the scored hosts. It sums usage into allCpu, allMem and allDataMem,
			// keeps maximums of minReqMem, rss, sz and vsz, sums the scores for averaging, and
			// builds a per-host advisory message from memory and CPU conditions.
			for (String hostName : appPo.hosts) {
				AppHostScore score = appScore.hosts.get(hostName);
				if (score == null)
					continue;
				appScore.pcpu += score.pcpu;
				appScore.pmem += score.pmem;
				appScore.allCpu += score.pcpu;
				appScore.allMem += score.rss;
				appScore.cputime += score.cputime;

				appScore.minReqMem = score.minReqMem > appScore.minReqMem ? score.minReqMem : appScore.minReqMem;
				appScore.allDataMem += score.vsz;
				appScore.allAvgCpu += score.avgcpu;

				appScore.score += score.score;
				appScore.memScore += score.memScore;
				appScore.cpuScore += score.cpuScore;
				appScore.rss = Math.max(appScore.rss, score.rss);
				appScore.sz = Math.max(appScore.sz, score.sz);
				appScore.vsz = Math.max(appScore.vsz, score.vsz);
				
				
				String ahostMsg = "";
				if (score.memScore > 100) {
					ahostMsg += "内在不足;";
				}
				if (score.avgcpu> 80) {
					ahostMsg += "CPU长期过高;";
				}
				if (score.cpuScore > 80) {
					ahostMsg += "CPU占用过高;";
				}

				HostScore hostScore = lastHostScore.get(hostName);
				if (hostScore == null)
					continue;
				// Flags memory pressure from other programs: memory used without this app above
				// 70% of total, or free memory below 40%. For 16 total, 13 used and an app needing
				// 2, 11/16 = 68.75% fails the first test, but 3/16 free passes the second.
				boolean othappMemTerm = (((double) hostScore.usedMem - score.minReqMem) / hostScore.totalMem) * 100 > 70 || ((double) (hostScore.totalMem - hostScore.usedMem) / hostScore.totalMem) < 0.4;
				if (othappMemTerm || score.memScore > 100 || score.pmem > 60 || (double) score.vsz / hostScore.totalMem > 0.8) {
					if (othappMemTerm) {
						if (((double) (hostScore.totalMem - hostScore.usedMem) / hostScore.totalMem) < 0.4) {
							ahostMsg += "内存过载或运行程序过多,建议添加主机内存或者减少主机运行的程序";
						} else {
							ahostMsg += "其它应用占用内存过多,建议添加主机内存或者减少主机运行的程序";
						}
						
						if(score.pmem>50) {
							ahostMsg +=",当前不太适合运行应用"+appName+";";
						}
					} else {
						ahostMsg += "主机内存资源不太适合运行应用"+appName+";";
					}
				}
				
				// Flags CPU pressure from other programs: the host CPU score minus the app's
				// avgcpu per core × 100 exceeds 80. For example 95 − 0.4 / 4 × 100 = 85.
				boolean othappCpuTerm = hostScore.cpuScore - (double) score.avgcpu / hostScore.cpuCore * 100 > 80;
				if (score.cpuScore > 70 || othappCpuTerm) {
					if (othappCpuTerm) {
						ahostMsg += "主机cpu资源状况不太适合运行应用"+appName+",其它应用占用CPU过多;";
					} else {
						ahostMsg += "主机cpu资源状况不太适合运行应用"+appName+";";
					}
				}
				if(ahostMsg.isEmpty()==false) {
					hostMsg.put(hostName, ahostMsg);
				}
			}
			// Only score, avgcpu, memScore and cpuScore are averaged. allCpu, allMem, allAvgCpu,
			// pcpu and pmem stay as sums over the hosts.
			if (hlen > 0) {
				appScore.score /= hlen;
				appScore.avgcpu = (double) appScore.allAvgCpu / hlen;
				appScore.memScore /= hlen;
				appScore.cpuScore /= hlen;
			}

			// Removing the empty sub-maps leaves a healthy app with only time and timeStr. The
			// updater deletes per-app nodes that have that size.
			if (hostMsg.isEmpty()) {
				appAlert.remove("hostMsg");
			}
			if (deadhost.isEmpty()) {
				appAlert.remove("deadHosts");
			}
			return appScore;
		} catch (Throwable e) {
			LogUtils.error("calcAppScore", e);
			return null;
		}
	}

	/**
	 * Latest AppScore per application, published by the updater thread. elasticApp removes an
	 * entry when it starts a task for that app.
	 */
	public static Map<String, AppScore> lastAppScore = new HashMap<String, AppScore>();
	static Map<String, List<AppScore>> AppScoreHis = new HashMap<String, List<AppScore>>();

	/**
	 * Decides whether to expand or reduce one application, and launches a task when a rule fires.
	 * It builds an expression environment from per-host CPU comparisons, the app's and hosts'
	 * average scores and fresh load-balancer figures. It then tries the expand rules, and the
	 * reduce rules only when no expansion was chosen. It needs a lastAppScore entry and hostAlerts
	 * and lastHostScore entries for every scored host; run supplies these earlier in the same
	 * cycle.
	 */
	void elasticApp(AppRolePO appPo, DeployAppElasticRule appEcRule) {
		String appName = appPo.appName;
		AppScore appScore = lastAppScore.get(appName);
		int hostAlertSize = 0;
		double avgpCpu = 0;
		int hostCpuHightSize = 0, hostCpuLowerSize = 0;
		int appCpuHightSize = 0, appCpuLowerSize = 0;

		int hostSize = appPo.hosts.size();
		int clusterSize = master.deployExec.clusterConfig.clusterHosts.size();
		int[] hightLowScore = SysConfig.getElasticCpuHightLowerScores();
		for (String hostName : appScore.hosts.keySet()) {
			HostScore hostScore = lastHostScore.get(hostName);
			AppHostScore score = appScore.hosts.get(hostName);

			Map<String, Object> hostAlert = hostAlerts.get(hostName);
			int alertLevel = Convert.toInt(hostAlert.get("alertLevel"), 0);

			// Threshold indices: [0] and [1] are high and low app CPU per cpuset CPU, [2] and [3]
			// are high and low ratios of host CPU to app CPU score, and [4] is the alert level
			// that counts as alerting.
			hostAlertSize += (alertLevel > hightLowScore[4] ? 1 : 0);
			avgpCpu += (double) score.pcpu / score.appCpusetCpus;
			appCpuHightSize += ((double) score.pcpu / score.appCpusetCpus > hightLowScore[0] ? 1 : 0);
			appCpuLowerSize += ((double) score.pcpu / score.appCpusetCpus < hightLowScore[1] ? 1 : 0);

			hostCpuHightSize += (((double) hostScore.cpuScore / score.cpuScore > hightLowScore[2] ? 1 : 0));
			hostCpuLowerSize += (((double) hostScore.cpuScore / score.cpuScore < hightLowScore[3] ? 1 : 0));
		}
		avgpCpu /= hostSize;
		// Majority threshold by integer division: 1 host needs 1, 3 hosts need 2, and 4 hosts need
		// 2. The counts cover only hosts with a score entry, while the threshold uses every
		// configured host.
		boolean isMoreHalfHostAlert = hostAlertSize >= (hostSize + 1) / 2;
		boolean isMoreHalfHostCpuHight = hostCpuHightSize >= (hostSize + 1) / 2;
		boolean isMoreHalfHostCpuLower = hostCpuLowerSize >= (hostSize + 1) / 2;

		boolean isMoreHalfAppCpuHight = appCpuHightSize >= (hostSize + 1) / 2;
		boolean isMoreHalfAppCpuLower = appCpuLowerSize >= (hostSize + 1) / 2;

		// The rule expressions see these keys as variables, with app.*, host.* and ha.* as nested
		// maps. A rule can only use names that are put here.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put("isMoreHalfHostAlert", isMoreHalfHostAlert);
		env.put("isMoreHalfHostCpuHight", isMoreHalfHostCpuHight);
		env.put("isMoreHalfHostCpuLower", isMoreHalfHostCpuLower);

		env.put("isMoreHalfAppCpuHight", isMoreHalfAppCpuHight);
		env.put("isMoreHalfAppCpuLower", isMoreHalfAppCpuLower);

		env.put("hostSize", hostSize);
		env.put("clusterSize", clusterSize);

		Map<String, Object> app = new HashMap<String, Object>();
		env.put("app", app);
		app.put("score", appScore.score);
		app.put("cpuScore", appScore.cpuScore);
		app.put("memScore", appScore.memScore);
		app.put("allCpu", appScore.allCpu);
		app.put("allAvgCpu", appScore.allAvgCpu);

		Map<String, Object> host = new HashMap<String, Object>();
		env.put("host", host);
		host.put("score", appScore.hostAvgScore);
		host.put("loadAvg", appScore.hostLoadAvg);
		host.put("cpuScore", appScore.hostCpuScore);
		host.put("memScore", appScore.hostMemScore);

		AppHaScore appHa = appHaScores.get(appName);
		Map<String, Object> ha = new HashMap<String, Object>();
		env.put("ha", ha);
		boolean hasHa = false;
		// Load-balancer figures are used only when they are less than ten minutes old. Otherwise
		// every ha.* value is 0, so rules that mention them still evaluate.
		if (appHa != null) {
			long time = appHa.time;
			if (System.currentTimeMillis() - time < 10 * 60 * 1000) {
				hasHa = true;
			}
		}
		if (hasHa) {//有负载信息
			ha.put("scur", appHa.appScur);
			ha.put("binRate", appHa.appBinRate);
			ha.put("boutRate", appHa.appBoutRate);
			ha.put("srate", appHa.appSrate);
			ha.put("reqRate", appHa.appReqRate);
			ha.put("hrspErr", appHa.appHrspErr);
			ha.put("hrspOk", appHa.appHrspOk);
		} else {
			ha.put("scur", 0);
			ha.put("binRate", 0);
			ha.put("boutRate", 0);
			ha.put("srate", 0);
			ha.put("reqRate", 0);
			ha.put("hrspErr", 0);
			ha.put("hrspOk", 0);
		}

		String ecType = "";
		DeployAppElasticTask.ElasticTaskRule appEcTaskRule = new DeployAppElasticTask.ElasticTaskRule();
		appEcTaskRule.appName = appName;

		boolean startTask = false;

		// The first expand rule whose expression returns true wins. Rules with no compiled
		// expression or a size of 0 or less are skipped, and an evaluation error is logged before
		// the next rule is tried.
		if (appScore.enableEpand) {
			for (AppEcRule expRule : appEcRule.expandExps) {
				Expression expr = appEcRule.exprs.get(expRule);
				if (expr == null || expRule.size <= 0)
					continue;
				try {
					Object res = expr.execute(env);
					if (SysConfig.isDebug) {
						LogUtils.debug(appName + " elastic exec: " + expRule.expr + " res=" + res);
					}
					if (res != null && res.toString().equals("true")) {

						LogUtils.info(appName + " elastic exec expandRule: " + expRule.expr + " res=" + res);
						ecType = "expand";
						appEcTaskRule.taskExpRule = expRule;
						appEcTaskRule.size = expRule.size;
						startTask = true;
						appEcTaskRule.expandHostConf = appEcRule.hostConf;
						// Without an IaaS API, and when more hosts are scored than the app uses
						// and the rule allows it, candidates are hosts that do not run the app,
						// have an alert level below 2 and a memScore below 100, and have more free
						// memory than the app's minReqMem. The best candidates according to
						// hostSortCom fill up to size slots. With no candidates the task still
						// starts, with an empty host list.
						if (iassApi == null && lastHostScore.size() > appPo.hosts.size() && appEcRule.isAllowInternalExpand == true) {//已安装主机中的择优方式
							List<String> allEnableExpHost = new ArrayList<>();

							for (String hostName : lastHostScore.keySet()) {
								HostScore hostScore = lastHostScore.get(hostName);
								Map<String, Object> hostAlert = hostAlerts.get(hostName);
								int alertLevel = Convert.toInt(hostAlert.get("alertLevel"), 0);
								if (appPo.hosts.contains(hostName) || alertLevel >= 2 || !(hostScore.memScore < 100) || ((hostScore.totalMem - hostScore.usedMem > appScore.minReqMem) == false))
									continue;
								allEnableExpHost.add(hostName);
							}
							if (!allEnableExpHost.isEmpty()) {
								String[] enableExpHost = allEnableExpHost.toArray(new String[0]);
								Arrays.sort(enableExpHost, hostSortCom);
								int addSize = enableExpHost.length > appEcTaskRule.size ? appEcTaskRule.size : enableExpHost.length;
								for (int i = 0; i < addSize; i++) {
									appEcTaskRule.hostList.add(enableExpHost[i]);
								}
							}
						}
						break;
					}
				} catch (ExpressionRuntimeException e) {
					LogUtils.error(appName + " elastic exec: " + expRule.expr, e);
				}
			}
		}
		// Reduce rules run only when no expansion was chosen and every host reported usable data.
		// A rule that fires on a single-host app does nothing.
		if (startTask == false && appScore.enableReduce) {
			for (AppEcRule expRule : appEcRule.reduceExps) {
				Expression expr = appEcRule.exprs.get(expRule);
				if (expr == null || expRule.size <= 0)
					continue;
				try {
					Object res = expr.execute(env);
					if (SysConfig.isDebug) {
						LogUtils.debug(appName + " elastic exec: " + expRule.expr + " res=" + res);
					}
					if (res != null && res.toString().equals("true")) {
						if (hostSize > 1) {
							LogUtils.warn(appName + " elastic exec reduceRule: " + expRule.expr + " res=" + res);
							ecType = "reduce";
							appEcTaskRule.taskExpRule = expRule;
							appEcTaskRule.size = expRule.size;

							// Caps the removal so at least one host remains. A rule size of 3 on 3
							// hosts becomes 2. If the cap reaches 0, the whole reduce pass ends
							// without trying later rules.
							if (appEcTaskRule.size > hostSize - 1)
								appEcTaskRule.size = hostSize - 1;
							startTask = true;
							if (appPo.hosts.size() < hostSize) {//主机不能超过设备数量
								appEcTaskRule.size -= (hostSize - appPo.hosts.size());
							}
							if (appEcTaskRule.size > appPo.hosts.size() - 1) {///至少保留一台
								appEcTaskRule.size = appPo.hosts.size() - 1;
							}
							if (appEcTaskRule.size == 0) {
								startTask = false;
								break;
							}
							// When optimised, hosts are sorted best first with hostSortCom and the
							// last, worst-ranked ones are removed. Otherwise the tail of the
							// configured list is used: for [a, b, c, d] with size 2, d and then c.
							if (SysConfig.getElasticReduceOptimized()) {//优化缩容裁剪  
								List<String> allEnableExpHost = new ArrayList<>(appPo.hosts);
								String[] enableExpHost = allEnableExpHost.toArray(new String[0]);
								Arrays.sort(enableExpHost, hostSortCom);

								for (int i = 0; i < appEcTaskRule.size; i++) {
									int index = enableExpHost.length - 1 - i;
									appEcTaskRule.hostList.add(enableExpHost[index]);
								}
							} else {
								for (int i = 0; i < appEcTaskRule.size; i++) {//主机排列主机列表中取后边可配置
									int index = appPo.hosts.size() - 1 - i;
									appEcTaskRule.hostList.add(appPo.hosts.get(index));
								}
							}
							if (startTask)
								break;
						}
					}

				} catch (ExpressionRuntimeException e) {
					LogUtils.error(appName + " elastic exec: " + expRule.expr, e);
				}
			}
		}

		// Records chanageTime so run waits a full intervalTime before trying again, and drops the
		// app's last score. The task is registered in appElasticTask before it starts, so the next
		// cycle sees it as pending. The thread name looks like "expand-web:1".
		if (startTask) {
			appEcTaskRule.taskType = ecType;
			appEcRule.chanageTime = System.currentTimeMillis();
			DeployAppElasticTask appTask = new DeployAppElasticTask(master, appEcTaskRule);
			lastAppScore.remove(appName);
			synchronized (appElasticTask) {
				appElasticTask.put(appName, appTask);
				appTask.regTaskinfo();
			}
			appTask.setDaemon(true).setName(ecType + "-" + appName + ":" + appEcTaskRule.size).start();
		}
	}

	/**
	 * Ranks hosts for selection: a lower alert level first, then lower integer-truncated
	 * loadavg15, loadavg5, cpuScore and memScore, then a lower score. It never returns 0. A later
	 * check decides only when host1 is lower, otherwise the next check is tried. A missing map
	 * entry or any other exception ranks host1 after host2.
	 */
	static Comparator<String> hostSortCom = new Comparator<String>() {

		@Override
		public int compare(String hostName1, String hostName2) {
			try {
				HostScore hostScore1 = lastHostScore.get(hostName1);
				Map<String, Object> hostAlert = hostAlerts.get(hostName1);
				int alertLevel = Convert.toInt(hostAlert.get("alertLevel"), 0);

				HostScore hostScore2 = lastHostScore.get(hostName2);
				hostAlert = hostAlerts.get(hostName2);
				int alertLevel2 = Convert.toInt(hostAlert.get("alertLevel"), 0);
				if (alertLevel < alertLevel2)//优先选择告警等级较低的主机
					return -1;
				if (alertLevel > alertLevel2)
					return 1;
				if ((int) hostScore1.loadavg15 < (int) hostScore2.loadavg15)
					return -1;
				if ((int) hostScore1.loadavg5 < (int) hostScore2.loadavg5)
					return -1;
				if ((int) hostScore1.cpuScore < (int) hostScore2.cpuScore)
					return -1;//优先选择CPU占用率较低的主机
				if ((int) hostScore1.memScore < (int) hostScore2.memScore)
					return -1;//优先选择内存占用较低的主机
				if (hostScore1.score < hostScore2.score) {
					return -1;
				}
				return 1;
			} catch (Throwable e) {
				return 1;
			}
		}
	};

	/**
	 * In debug mode only, writes a sample rule set for the named app when no condition node
	 * exists. It has a 10 s interval, two expand rules of size 1 that allow internal expansion,
	 * and one reduce rule of size 1. The rule tracker is then expected to load it from the
	 * condition node.
	 */
	void testAppElasticRule(String appName) throws IOException {
		if (JsonZkSerializer.exists(ZkConstant.ELASTIC_PATH + "/condition/" + appName) == false) {
			DeployAppElasticRule appEcRule = new DeployAppElasticRule(appName);
			appEcRule.intervalTime = 10 * 1000;
			AppEcRule ecRule = new AppEcRule();
			ecRule.expr = "app.score>80 && app.cpuScore>70 && app.memScore >80 && hostSize < 3 ";
			appEcRule.isAllowInternalExpand = true;
			ecRule.size = 1;
			appEcRule.expandExps.add(ecRule);

			ecRule = new AppEcRule();
			ecRule.expr = "((isMoreHalfHostCpuHight && isMoreHalfHostAlert || hostSize<2 ) || ( app.cpuScore>80 &&  app.memScore >80 )) && hostSize < 4";
			appEcRule.isAllowInternalExpand = true;
			ecRule.size = 1;
			appEcRule.expandExps.add(ecRule);

			ecRule = new AppEcRule();
			ecRule.expr = "app.score<0.1 && hostSize>2 ";
			ecRule.size = 1;
			appEcRule.reduceExps.add(ecRule);

			JsonZkSerializer.updateZkData(ZkConstant.ELASTIC_PATH + "/condition/" + appName, appEcRule.toMap(), 1);
		}

	}

	/**
	 * Snapshots of summed load-balancer rows, each with a "time" key. getAppLbsSum trims the list
	 * to its newest entry after every append.
	 */
	static LinkedList<Map<String, Object>> appHaHisList = new LinkedList<>();
	static long lastHaTime = 0;
	/**
	 * Maximum age for load-balancer data, ten minutes. Snapshots older than this are rejected, and
	 * list entries older than this are trimmed.
	 */
	static long calcHaTimeInterval = 10 * 60 * 1000;

	/**
	 * Copies LoadBalanceListern.appHaStatus, strips its metadata keys and rejects a snapshot older
	 * than calcHaTimeInterval. For each app it sums the numeric columns of all policy rows into
	 * one FRONTEND row and one BACKEND row. The first row of the cloned map is the accumulator and
	 * is changed in place. Columns that are not Long or Integer keep the first row's value.
	 * Returns true only when a snapshot was appended.
	 */
	boolean getAppLbsSum() {
		try {
			Map<String, Object> appsHa = new HashMap<>(LoadBalanceListern.appHaStatus);
			appsHa.remove("fields");
			appsHa.remove("timeStr");
			long time = Convert.toLong(appsHa.remove("time"), 0);
			if (System.currentTimeMillis() - time < calcHaTimeInterval) {// 计算时间过大退出
				lastHaTime = time;
				Map<String, Object> appHaRes = new HashMap<>();
				appHaRes.put("time", time);
				for (String appName : appsHa.keySet()) {
					Map<String, Object> appHaRq = new HashMap<String, Object>();
					Map<String, Object> appHa = (Map<String, Object>) appsHa.get(appName);
					Map<String, Object> BACKENDs = InstallConstant.clone((Map<String, Object>) appHa.get("BACKEND"), Map.class);
					if (BACKENDs == null || BACKENDs.isEmpty()) {// 都为单机转发没有负载均衡
						continue;
					}
					if (appHa.containsKey("FRONTEND")) {
						Map<String, Object> FRONTENDs = InstallConstant.clone((Map<String, Object>) appHa.get("FRONTEND"), Map.class);
						if (BACKENDs.size() == BACKENDs.size()) {// FRONTEND 和 BACKEND数量不一致,一条为TCP 多条为http
							List<Object> FRONTEND = null;
							for (String lbnamePolicy : FRONTENDs.keySet()) {
								List<Object> row = (List<Object>) FRONTENDs.get(lbnamePolicy);
								if (FRONTEND == null) {
									FRONTEND = row;
								} else {
									for (int i = 0; i < FRONTEND.size(); i++) {
										Object val = FRONTEND.get(i);
										// Element-wise sum: policy rows with 5 and 7 in the same
										// numeric column yield 12.
										if (val instanceof Long || val instanceof Integer) {
											Object v = row.get(i);
											FRONTEND.set(i, Convert.toLong(val, 0) + Convert.toLong(v, 0));
										}
									}
								}
							}
							appHaRq.put("FRONTEND", FRONTEND);
						}
					}

					if (appHa.containsKey("BACKEND")) {
						List<Object> BACKEND = null;
						for (String lbnamePolicy : BACKENDs.keySet()) {
							List<Object> row = (List<Object>) BACKENDs.get(lbnamePolicy);
							if (BACKEND == null) {
								BACKEND = row;
							} else {
								for (int i = 0; i < BACKEND.size(); i++) {
									Object val = BACKEND.get(i);
									if (val instanceof Long || val instanceof Integer) {
										Object v = row.get(i);
										BACKEND.set(i, Convert.toLong(val, 0) + Convert.toLong(v, 0));
									}
								}
							}
						}
						appHaRq.put("BACKEND", BACKEND);
					}
					if (appHaRq.isEmpty() == false) {
						appHaRes.put(appName, appHaRq);
					}
				}

				// After appending, removes entries from the front while the oldest is stale or
				// more than one remains. A list [old, new] therefore ends as [new], and
				// calcLbsScore reads that single entry.
				appHaHisList.add(appHaRes);
				long nowTime = System.currentTimeMillis();
				appHaRes = appHaHisList.getFirst();
				time = Convert.toLong(appHaRes.get("time"), 0);
				while (nowTime - time > calcHaTimeInterval || appHaHisList.size() > 1) {
					appHaHisList.removeFirst();
					if (appHaHisList.isEmpty()) {
						break;
					}
					appHaRes = appHaHisList.getFirst();
					time = Convert.toLong(appHaRes.get("time"), 0);
				}
			} else {
				return false;
			}
		} catch (IOException e) {
			LogUtils.warn("getAppLbsSum", e);
			return false;
		}
		return true;
	}

	/**
	 * Load-balancer statistics for one application. The object stored in appHaScores is updated in
	 * place: lastOrg holds the previous raw sample used for deltas, and the rate fields hold
	 * smoothed values.
	 */
	public static class AppHaScore {
		String appName;
		long time;
		long appScur = 0, appStot = 0, appBin = 0, appBout = 0, appLbtot = 0, appSrate = 0, appReqRate = 0, appReqTot = 0, appHrspOk = 0, appHrspErr = 0;
		long appBinRate, appBoutRate;
		AppHaScore lastOrg = null;

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("time", time);
			map.put("timeStr", DateUtils.format(new Date(time)));
			map.put("appScur", appScur);
			map.put("appStot", appStot);
			map.put("appSrate", appSrate);
			map.put("appLbtot", appLbtot);
			map.put("appReqRate", appReqRate);
			map.put("appReqTot", appReqTot);
			map.put("appHrspOk", appHrspOk);
			map.put("appHrspErr", appHrspErr);
			map.put("appBinRate", appBinRate);
			map.put("appBoutRate", appBoutRate);
			return map;
		}

		@Override
		public String toString() {
			return toMap().toString();

		}

	}

	static Map<String, AppHaScore> appHaScores = new HashMap<String, AppHaScore>();

	/**
	 * Turns the newest summed snapshot into one AppHaScore per app. The first sample for an app is
	 * stored as it is. Each later sample is compared with the previous raw sample to get
	 * per-second rates, and those rates are folded into the stored object by weighted smoothing.
	 * Apps with no BACKEND row are skipped.
	 */
	void calcLbsScore() {
		if (getAppLbsSum() == false)
			return;
		Map<String, Object> lastHainfo = appHaHisList.getLast();

		long time = Convert.toLong(lastHainfo.get("time"), 0);
		for (String appName : lastHainfo.keySet()) {
			if (appName.equals("time"))
				continue;
			Map<String, Object> lastAppHa = (Map<String, Object>) lastHainfo.get(appName);
			List<Object> backend = (List<Object>) lastAppHa.get("BACKEND");
			AppHaScore appHaScore = new AppHaScore();
			if (backend == null)
				continue;
			appHaScore.appName = appName;
			appHaScore.time = time;
			// Fixed column positions of the summed BACKEND row are read into the named counters,
			// so each row needs at least 25 columns.
			appHaScore.appScur = Convert.toLong(backend.get(0), 0);
			appHaScore.appStot = Convert.toLong(backend.get(2), 0);
			appHaScore.appBin = Convert.toLong(backend.get(3), 0);
			appHaScore.appBout = Convert.toLong(backend.get(4), 0);
			appHaScore.appLbtot = Convert.toLong(backend.get(10), 0);
			appHaScore.appSrate = Convert.toLong(backend.get(11), 0);
			appHaScore.appReqRate = Convert.toLong(backend.get(22), 0);
			appHaScore.appReqTot = Convert.toLong(backend.get(24), 0);
			appHaScore.appHrspOk = Convert.toLong(backend.get(16), 0) + Convert.toLong(backend.get(17), 0) + Convert.toLong(backend.get(18), 0);
			appHaScore.appHrspErr = Convert.toLong(backend.get(19), 0) + Convert.toLong(backend.get(20), 0);

			boolean isTcp = false;
			// With no HTTP response counts at all, the app is treated as TCP and the percentage
			// conversion below is skipped.
			if (appHaScore.appHrspOk == 0 && appHaScore.appHrspErr == 0) {
				isTcp = true;
			}

			List<Object> frontend = (List<Object>) lastAppHa.get("FRONTEND");
			if (frontend != null) {
				long appScur = Convert.toLong(backend.get(0), 0);
				long appStot = Convert.toLong(backend.get(2), 0);
				long appRate = Convert.toLong(backend.get(11), 0);
				long appReqRate = Convert.toLong(backend.get(22), 0);
				long appReqTot = Convert.toLong(backend.get(24), 0);
				long hrspOk = Convert.toLong(backend.get(16), 0) + Convert.toLong(backend.get(17), 0) + Convert.toLong(backend.get(18), 0);
				long hrspErr = Convert.toLong(backend.get(19), 0) + Convert.toLong(backend.get(20), 0);
				if (appScur > appHaScore.appScur) {
					appHaScore.appScur = appScur;
				}

				if (appStot > appHaScore.appStot) {
					appHaScore.appStot = appStot;
				}

				if (appRate > appHaScore.appSrate) {
					appHaScore.appSrate = appRate;
				}

				if (appReqRate > appHaScore.appReqRate) {
					appHaScore.appReqRate = appReqRate;
				}

				if (appReqTot > appHaScore.appReqTot) {
					appHaScore.appReqTot = appReqTot;
				}

				if (hrspErr > appHaScore.appHrspErr) {
					appHaScore.appHrspErr = hrspErr;
				}

				if (hrspOk > appHaScore.appHrspOk) {
					appHaScore.appHrspOk = hrspOk;
				}
			}

			// Converts HTTP counts to percentages of total requests: 950 OK and 50 errors out of
			// 1000 give 95 and 5.
			if (isTcp == false) {
				appHaScore.appHrspOk = (long) ((double) appHaScore.appHrspOk / appHaScore.appReqTot * 100);
				appHaScore.appHrspErr = (long) ((double) appHaScore.appHrspErr / appHaScore.appReqTot * 100);
			}

			// Only the first sample is stored directly. Later samples are not stored themselves;
			// they update the stored object's rates and become its lastOrg.
			AppHaScore lastAppHaSocre = appHaScores.get(appName);
			if (lastAppHaSocre == null) {
				appHaScores.put(appName, appHaScore);
			} else {
				long stime = appHaScore.time - lastAppHaSocre.time;
				AppHaScore lastOrg = lastAppHaSocre.lastOrg;
				if (lastOrg == null) {
					lastOrg = lastAppHaSocre;
				}

				long appScur = appHaScore.appScur;
				long appSrate = appHaScore.appSrate;
				long appStot = appHaScore.appStot - lastOrg.appStot;
				long appBin = appHaScore.appBin - lastOrg.appBin;
				long appBout = appHaScore.appBout - lastOrg.appBout;
				long appLbtot = appHaScore.appLbtot - lastOrg.appLbtot;
				long appReqRate = appHaScore.appReqRate;
				long appReqTot = appHaScore.appReqTot - lastOrg.appReqTot;

				// Rates are deltas per second, rounded: 600 new sessions over 60000 ms gives 10.
				long srate = (long) ((double) appStot / stime * 1000 + 0.5);
				appLbtot = (long) ((double) appLbtot / stime * 1000 + 0.5);
				// The session rate becomes the largest of the computed rate, current sessions, the
				// reported rate and the per-second lbtot delta. Current sessions are then raised
				// to at least that rate.
				if (appStot > 0) {// 有总数 < 0 为tcp没有会话数量 ,根据总数计算出并发数
					appHaScore.appSrate = srate;
				}
				if (appHaScore.appSrate < appScur) {
					appHaScore.appSrate = appScur;
				}
				if (appHaScore.appSrate < appSrate) {// 负载自身 并发数
					appHaScore.appSrate = appSrate;
				}
				if (appHaScore.appSrate < appLbtot) {
					appHaScore.appSrate = appLbtot;
				}

				if (appHaScore.appScur < appHaScore.appSrate) {
					appHaScore.appScur = appHaScore.appSrate;
				}

				appHaScore.appBinRate = (long) ((double) appBin / stime * 1000 + 0.5);
				appHaScore.appBoutRate = (long) ((double) appBout / stime * 1000 + 0.5);
				// Converts bytes per second to whole MiB per second by integer division: 5,000,000
				// becomes 4.
				appHaScore.appBinRate = appHaScore.appBinRate / 1024 / 1024;
				appHaScore.appBoutRate = appHaScore.appBoutRate / 1024 / 1024;

				appReqTot = (long) ((double) appReqTot / stime * 1000 + 0.5);
				if (appReqTot > 0) {
					appHaScore.appReqRate = appReqTot;
				}
				if (appHaScore.appReqRate < appScur) {
					appHaScore.appReqRate = appScur;
				}
				if (appHaScore.appReqRate < appReqRate) {
					appHaScore.appReqRate = appReqRate;
				}

				// Smoothing keeps 0.15 of the stored value, 0.2 of the previous raw sample and
				// 0.65 of the new one. Stored 10, previous 20 and new 40 give 1.5 + 4 + 26 = 31.5,
				// truncated to 31. lastOrg was captured before being replaced here.
				lastAppHaSocre.time = appHaScore.time;
				lastAppHaSocre.lastOrg = appHaScore;
				lastAppHaSocre.appBinRate = (long) (lastAppHaSocre.appBinRate * 0.15 + lastOrg.appBinRate * 0.2 + appHaScore.appBinRate * 0.65);
				lastAppHaSocre.appBoutRate = (long) (lastAppHaSocre.appBoutRate * 0.15 + lastOrg.appBoutRate * 0.2 + appHaScore.appBoutRate * 0.65);
				lastAppHaSocre.appSrate = (long) (lastAppHaSocre.appSrate * 0.15 + lastOrg.appSrate * 0.2 + appHaScore.appSrate * 0.65);
				lastAppHaSocre.appReqRate = (long) (lastAppHaSocre.appReqRate * 0.15 + lastOrg.appReqRate * 0.2 + appHaScore.appReqRate * 0.65);
				// The stored OK and error percentages are re-smoothed only when the session-total
				// delta is negative; otherwise they keep their earlier values.
				if (appStot < 0) {
					lastAppHaSocre.appHrspOk = (long) (lastAppHaSocre.appHrspOk * 0.15 + lastOrg.appHrspOk * 0.2 + appHaScore.appHrspOk * 0.65);
					lastAppHaSocre.appHrspErr = (long) (lastAppHaSocre.appHrspErr * 0.15 + lastOrg.appHrspErr * 0.2 + appHaScore.appHrspErr * 0.65);
				}
			}
		}
	}

	/**
	 * Waits one interval, then polls. Every pass ends in finally with a ten-second sleep,
	 * including passes that continue because the interval has not elapsed, so a due cycle starts
	 * within about ten seconds of becoming due.
	 */
	@Override
	public void run() {
		try {
			ToolUtil.sleep(elasticCalcIntervalMs);
		} catch (Throwable e) {
		}
		long scTime = 0;
		while (!stoped) {
			long stime = System.currentTimeMillis();
			try {
				if ((stime - scTime < elasticCalcIntervalMs)) {
					continue;
				}
				if (SysConfig.isDebug) {
					testAppElasticRule("nebula");
				}
				scTime = stime;
				// Host scores, load-balancer scores and host alerts must be computed before the
				// app loop, because calcAppScore and elasticApp read lastHostScore, appHaScores
				// and hostAlerts.
				lastHostScore = calcHostScore();
				calcLbsScore();

				long __stime = System.currentTimeMillis();

				alertHost();// 计算主机状态,并告警主机
				if (SysConfig.isDebug) {
					if (System.currentTimeMillis() - __stime > 1000) {
						LogUtils.info("elastic ustime: alertHost :" + (System.currentTimeMillis() - __stime) + "ms");
					}
				}
				List<String> _appEcRules = null;
				if (elasticAppAlertType == 0) {
					_appEcRules = new ArrayList<String>(master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.keySet());
					_appEcRules.remove("system");
				} else if (elasticAppAlertType == 1) {
					_appEcRules = new ArrayList<String>(master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.keySet());
					_appEcRules.remove("system");
					_appEcRules.remove("registry");
					_appEcRules.removeAll(DeployNodes.addHostInitAppRoles);
				} else {
					_appEcRules = new ArrayList<String>(master.zkAppElasticRuleTracker.appElasticRules.keySet());
				}

				List<String> appEcRules = _appEcRules;
				for (String appName : appEcRules) {
					DeployAppElasticRule appEcRule = null;
					synchronized (master.zkAppElasticRuleTracker.appElasticRules) {
						appEcRule = master.zkAppElasticRuleTracker.appElasticRules.get(appName);
					}
					List<String> apHosts = master.zkAppsTracker.getAppHosts(appName);
					if (apHosts == null || apHosts.isEmpty())
						continue;
					if (master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName) == false)
						continue;
					int appInsType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appName);

					AppRolePO appPo = null;
					// The lowest bit of the role type selects the app role map when set, and the
					// cluster role map when clear.
					if ((appInsType & 0x0001) == 1) {
						appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
					} else {
						appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
					}

					AppScore appScore = calcAppScore(appPo, appEcRule);
					if (appScore == null)
						continue;
					// The score is stored before any rule check, so apps without rules or with
					// elasticity disabled are still published.
					lastAppScore.put(appPo.appName, appScore);
					if (appPo.isAutoRestart == false) {//手动恢复则禁止弹性伸缩
						appEcRule = null;
					}
					if (appEcRule == null || (appEcRule.expandExps.isEmpty() && appEcRule.reduceExps.isEmpty()))
						continue;
					long nowTime = System.currentTimeMillis();
					if ((appEcRule.chanageTime + appEcRule.intervalTime) > nowTime)// 未到伸缩间隔
						continue;
					// A pending task pushes chanageTime forward, so the app is re-checked only
					// after another full intervalTime.
					if (appElasticTask.containsKey(appName)) {
						appEcRule.chanageTime = System.currentTimeMillis();
						LogUtils.warn("应用" + appName + "存在" + appElasticTask.get(appName).appEcRule.taskType + "任务未完成");
						continue;
					}
					//手动停止任务
					boolean haveManualStop = false;
					Map<String, Object> appStatus = null;
					synchronized (DeployAppStatusZkTracker.allAppStatus) {
						appStatus = DeployAppStatusZkTracker.allAppStatus.get(appName);
					}
					// Elasticity is blocked when status is missing, when the number of status
					// entries differs from the app's host count, or when any host reports
					// manualStatus "stop".
					if (appStatus == null) {
						haveManualStop = true;
					} else if (haveManualStop == false && appStatus.size() != apHosts.size()) {
						haveManualStop = true;//状态不等于应用数
					}
					if (haveManualStop == false) {
						for (String hostName : apHosts) {
							Map<String, Object> hostRes = (Map<String, Object>) appStatus.get(hostName);
							String manualStop = SysConfig.getMapValue(hostRes, "manualStatus", "");
							if ("stop".equals(manualStop)) {
								haveManualStop = true;
								break;
							}
						}
					}
					// Rules are also skipped when disabled, when SysConfig locks elasticity
					// globally, and for "registry" and the host-init roles.
					if (appEcRule.enabled == false
							|| SysConfig.lockElastic == true
							|| haveManualStop == true
							|| appName.equals("registry")
							|| DeployNodes.addHostInitAppRoles.contains(appName)
					) {
						continue;
					}
					elasticApp(appPo, appEcRule);
				}
				if (System.currentTimeMillis() - stime > 2000) {
					LogUtils.info("elastic ustime:" + (System.currentTimeMillis() - stime) + "ms");
				}
				// Wakes any threads waiting on appScoreCalcMutex for a finished scoring cycle.
				synchronized (appScoreCalcMutex) {
					appScoreCalcMutex.notifyAll();
				}
				// Starts the updater thread on the first cycle, then sleeps one second so it can
				// reach wait() before the first notifyAll. A notify sent before a thread waits is
				// lost.
				if (appScoreUpdateThread == null) {
					appScoreUpdateThread = new UpdateAppScoreThread();
					appScoreUpdateThread.setDaemon(true).setName("updateAppScore").start();
					ToolUtil.sleep(1 * 1000);
				}
				// Passes this cycle's app list and wakes the updater. This step must hold
				// updateZkMutex, which the updater releases only while it is waiting.
				synchronized (updateZkMutex) {
					appScoreUpdateThread.setAppEcRules(appEcRules);
					updateZkMutex.notifyAll();
				}
			} catch (Throwable e) {
				LogUtils.error("ElasticCalc", e);
			} finally {
				// Garbage collection and the cycle count happen only when this pass ran a cycle
				// (scTime was set to stime). Passes that returned early change neither.
				if (scTime == stime) {
					System.gc();
					elasticCount++;
				}
				ToolUtil.sleep(10 * 1000);

				long _stime = System.currentTimeMillis();
				// While the updater is still working, entering updateZkMutex blocks until it
				// finishes, because the updater holds the monitor for its whole publish step.
				if (updated) {
					LogUtils.info("update to zk too slow ");
					synchronized (updateZkMutex) {
						LogUtils.info("elastic wait updateToZk:" + (System.currentTimeMillis() - _stime) + "ms");
					}
				}
			}
		}
	}

	/**
	 * True from the moment the updater wakes until two seconds after it finishes. run reads it to
	 * decide whether to wait for the publish step.
	 */
	Boolean updated = new Boolean(false);
	public static Object updateZkMutex = new Object();
	public static Object appScoreCalcMutex = new Object();
	UpdateAppScoreThread appScoreUpdateThread = null;

	/**
	 * Publishes the state produced by run. Each time run notifies updateZkMutex, it writes host
	 * alerts, app alerts and app scores to zk and to MetricsOutputServer, and prunes hosts that
	 * left the cluster. The disperse flags, read once when it starts, choose between one aggregate
	 * node and per-item child nodes.
	 */
	public class UpdateAppScoreThread extends HasThread {
		public UpdateAppScoreThread() {
		}

		List<String> appEcRules;

		public void setAppEcRules(List<String> appEcRules) {
			this.appEcRules = appEcRules;
		}

		@Override
		public void run() {
			boolean appScoreDisperseFlag = SysConfig.getAppScoreDisperseFlag();
			boolean hostScoreDisperseFlag = SysConfig.getHostScoreDisperseFlag();
			boolean appAlertDisperseFlag = SysConfig.getAppAlertDisperseFlag();
			while (true) {
				if (stoped == true)
					return;
				long __stime = System.currentTimeMillis();
				try {
					synchronized (updateZkMutex) {
						updateZkMutex.wait();
						updated = true;
						__stime = System.currentTimeMillis();
						// 删除维护
						if (elasticCount <= 2) {
							if (hostScoreDisperseFlag == false) {
								List<String> subNodes = JsonZkSerializer.getChildren(hostAlertNode);
								for (String node : subNodes) {
									JsonZkSerializer.delete(hostAlertNode + "/" + node);
								}
							} else {
								JsonZkSerializer.updateZkData(hostAlertNode, "", 2);
							}

							if (appScoreDisperseFlag == false) {
								List<String> subNodes = JsonZkSerializer.getChildren(appScoreNode);
								for (String node : subNodes) {
									JsonZkSerializer.delete(appScoreNode + "/" + node);
								}
							} else {
								JsonZkSerializer.updateZkData(appScoreNode, "", 2);
							}

							if (appAlertDisperseFlag == false) {
								List<String> subNodes = JsonZkSerializer.getChildren(appAlertNode);
								for (String node : subNodes) {
									JsonZkSerializer.delete(appAlertNode + "/" + node);
								}
							} else {
								JsonZkSerializer.updateZkData(appAlertNode, "", 2);
							}
						}
						// Every tenth cycle (cycle 0 included), hosts that are known to the daemon
						// tracker or to system status but are not cluster nodes lose their alert,
						// system status and host status nodes and their local history. App score
						// nodes for apps that are no longer configured are deleted.
						if (elasticCount % 10 == 0) {
							if (hostScoreDisperseFlag == true) {
								List<String> hostList = new ArrayList<String>(master.zkDaemonNodesTracker.deployHosts.keySet());
								Map<String, Object> systemStatus = DeployAppStatusZkTracker.allAppStatus.get("system");
								if (systemStatus != null)
									hostList.addAll(systemStatus.keySet());
								for (String hostName : hostList) {
									if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
										String hostAlertNode_ = hostAlertNode + "/" + hostName;
										if (JsonZkSerializer.exists(hostAlertNode_))
											JsonZkSerializer.delete(hostAlertNode_);//删除无效主机
										HostScoreHis.remove(hostName);
										lastHostScore.remove(hostName);
										hostAlertNode_ = ZkConstant.APP_STATUS + "/system/" + hostName;
										if (JsonZkSerializer.exists(hostAlertNode_))
											JsonZkSerializer.delete(hostAlertNode_);//删除无效系统状态
										hostAlertNode_ = ZkConstant.HOST_STATUS + "/" + hostName;
										if (JsonZkSerializer.exists(hostAlertNode_))
											JsonZkSerializer.delete(hostAlertNode_);//删除无效系统状态
									}
								}
							}
							if (appScoreDisperseFlag == true) {
								List<String> appSc = JsonZkSerializer.getChildren(appScoreNode);
								for (String appName : appSc) {
									if (master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName) == false) {
										JsonZkSerializer.delete(appScoreNode + "/" + appName);
									}
								}
							}
						}
						// On every wake, hosts that have left the cluster are dropped from
						// history, lastHostScore and their alert node. Remaining hosts go to
						// metrics and, in dispersed mode, to their own node.
						List<String> hostList = new ArrayList<String>(HostScoreHis.keySet());
						for (String hostName : hostList) {
							if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
								String hostAlertNode_ = hostAlertNode + "/" + hostName;
								if (JsonZkSerializer.exists(hostAlertNode_))
									JsonZkSerializer.delete(hostAlertNode_);//删除无效主机
								HostScoreHis.remove(hostName);
								lastHostScore.remove(hostName);
								continue;
							}
							Map<String, Object> hostAlert = hostAlerts.get(hostName);
							MetricsOutputServer.add(6, hostName, hostAlert);
							String hostAlertNode_ = hostAlertNode + "/" + hostName;
							if (hostScoreDisperseFlag == true) {
								JsonZkSerializer.updateZkData(hostAlertNode_, hostAlert, 2);
							}
						}
						if (hostScoreDisperseFlag == false) {
							JsonZkSerializer.updateZkData(hostAlertNode, hostAlerts, 2);
						}

						// Normally only the apps scored in this cycle are published. Every tenth
						// cycle, every app with status is included, so alerts for unscored apps
						// are refreshed too.
						List<String> _appEcRules = appEcRules;
						if (DeployAppElasticCalc.elasticCount % 10 == 0) {
							_appEcRules = new ArrayList<>(DeployAppStatusZkTracker.allAppStatus.keySet());
						}

						for (String appName : _appEcRules) {
							Map<String, Object> appAlert = appAlerts.get(appName);
							if (appAlert == null)
								continue;
							MetricsOutputServer.add(8, appName, appAlert);
						}

						for (String appName : lastAppScore.keySet()) {
							AppScore appScore = lastAppScore.get(appName);
							MetricsOutputServer.add(7, appName, appScore);
						}

						if (appAlertDisperseFlag == true) {
							for (String appName : _appEcRules) {
								String appAlertNode_ = DeployAppElasticCalc.appAlertNode + "/" + appName;
								Map<String, Object> appAlert = appAlerts.get(appName);
								// Two or fewer entries mean the alert holds only time and timeStr
								// (nothing to report), so the node is removed instead of written.
								if (appAlert == null || appAlert.size() <= 2) {//移除node
									if (JsonZkSerializer.exists(appAlertNode_)) {
										JsonZkSerializer.delete(appAlertNode_);
									}
								} else {
									JsonZkSerializer.updateZkData(appAlertNode_, appAlert, 2);
								}
							}
						} else {
							JsonZkSerializer.updateZkData(appAlertNode, appAlerts, 2);
						}

						// errMsg is removed after publishing, so each error message is published
						// once.
						for (String appName : _appEcRules) {
							Map<String, Object> appAlert = appAlerts.get(appName);
							if (appAlert == null)
								continue;
							appAlert.remove("errMsg");
						}

						if (appScoreDisperseFlag == true) {//更新每个应用的应用评分
							for (String appName : lastAppScore.keySet()) {
								AppScore appScore = lastAppScore.get(appName);
								Map<String, Object> val = appScore.toMap();
								JsonZkSerializer.updateZkData(DeployAppElasticCalc.appScoreNode + "/" + appName, val, 2);
							}
						} else {//只更新一个节点
							Map<String, Object> appScores = new HashMap<String, Object>();
							for (String appName : lastAppScore.keySet()) {
								AppScore appScore = lastAppScore.get(appName);
								Map<String, Object> val = appScore.toMap();
								appScores.put(appName, val);
							}
							JsonZkSerializer.updateZkData(DeployAppElasticCalc.appScoreNode, appScores, 2);
						}
						updateZkMutex.notify();
					}
				} catch (Throwable ex) {
					LogUtils.error("elastic updateAppScore ", ex);
				} finally {
					// The two-second pause keeps updated true a little longer. Slow publishes are
					// logged: warn above 5 s, info above 3 s, and debug above 1 s.
					ToolUtil.sleep(2000);
					updated = false;
					if (System.currentTimeMillis() - __stime > 5000) {
						LogUtils.warn("elastic updateToZk:" + (System.currentTimeMillis() - __stime) + "ms");
					} else if (System.currentTimeMillis() - __stime > 3000) {
						LogUtils.info("elastic updateToZk:" + (System.currentTimeMillis() - __stime) + "ms");
					} else if (LogUtils.errorEnabled()) {
						if ((System.currentTimeMillis() - __stime > 1000)) {
							LogUtils.debug("elastic updateToZk:" + (System.currentTimeMillis() - __stime) + "ms");
						}
					}
				}
			}
		}
	};

	/**
	 * Sets the stop flag and interrupts the thread, then also calls stop. Each step catches any
	 * Throwable, so the method itself throws nothing.
	 */
	public void stoped() {
		try {
			this.stoped = true;
			this.interrupt();
		} catch (Throwable e) {
		}
		try {
			this.stoped = true;
			this.stop();
		} catch (Throwable e) {
		}
	}

	/**
	 * Reads a host's alert from its per-host node (dispersed layout) and converts it. Returns null
	 * when the node is missing or its time is more than 60 s old.
	 */
	public static HostScore getHostScoreFromZk(String hostName) {
		Map<String, Object> hostInfo = JsonZkSerializer.getZkData(hostAlertNode + "/" + hostName, Map.class, 2);
		if (hostInfo == null)
			return null;
		long stime = Convert.toLong(SysConfig.getMapValue(hostInfo, "time"), 0);
		long nowTime = System.currentTimeMillis();
		if (nowTime - stime > 60 * 1000)
			return null;
		return HostScore.convertHostScore(hostInfo);
	}

	/**
	 * Builds the descriptive list of variables that rule expressions can use. Each entry gives
	 * varName, a display name, ecType, valType and a description, and app.score also has a
	 * value-range note. The varName values are meant to match the keys elasticApp puts into the
	 * expression environment.
	 */
	public static Object getElasticExprVariables() {
		List<Object> env = new ArrayList<Object>();
		Map<String, Object> isMoreHalfHostAlert = new HashMap<String, Object>();
		env.add(isMoreHalfHostAlert);
		isMoreHalfHostAlert.put("varName", "isMoreHalfHostAlert");
		isMoreHalfHostAlert.put("name", "app应用安装的主机中半数主机资源存在告警");
		isMoreHalfHostAlert.put("ecType", "1");
		isMoreHalfHostAlert.put("valType", "bool");
		isMoreHalfHostAlert.put("desc", "比如一个应用安装到三台主机中,当这三台主机中有二台主机综合评估存在告警时,此值为true");

		Map<String, Object> isMoreHalfHostCpuHight = new HashMap<String, Object>();
		env.add(isMoreHalfHostCpuHight);
		isMoreHalfHostCpuHight.put("varName", "isMoreHalfHostCpuHight");
		isMoreHalfHostCpuHight.put("name", "app应用安装的主机中半数主机CPU占用过高");
		isMoreHalfHostCpuHight.put("ecType", "1");
		isMoreHalfHostCpuHight.put("valType", "bool");
		isMoreHalfHostCpuHight.put("desc", "比如一个应用安装到三台主机中,当这三台主机中有二台主机CPU占用过高时,此值为true");

		Map<String, Object> isMoreHalfHostCpuLower = new HashMap<String, Object>();
		env.add(isMoreHalfHostCpuLower);
		isMoreHalfHostCpuLower.put("varName", "isMoreHalfHostCpuLower");
		isMoreHalfHostCpuLower.put("name", "app应用安装的主机中半数主机CPU占用过低");
		isMoreHalfHostCpuLower.put("ecType", "2");
		isMoreHalfHostCpuLower.put("valType", "bool");
		isMoreHalfHostCpuLower.put("desc", "比如一个应用安装到三台主机中,当这三台主机中有二台主机CPU占用过低时,此值为true");

		Map<String, Object> isMoreHalfAppCpuHight = new HashMap<String, Object>();
		env.add(isMoreHalfAppCpuHight);
		isMoreHalfAppCpuHight.put("varName", "isMoreHalfAppCpuHight");
		isMoreHalfAppCpuHight.put("name", "app应用安装的主机中,半数主机app占用CPU过高");
		isMoreHalfAppCpuHight.put("ecType", "1");
		isMoreHalfAppCpuHight.put("valType", "bool");
		isMoreHalfAppCpuHight.put("desc", "比如一个应用安装到三台主机中,当这三台主机中有二台主机app占用CPU过高时,此值为true");

		Map<String, Object> isMoreHalfAppCpuLower = new HashMap<String, Object>();
		env.add(isMoreHalfAppCpuLower);
		isMoreHalfAppCpuLower.put("varName", "isMoreHalfAppCpuHight");
		isMoreHalfAppCpuLower.put("name", "app应用安装的主机中,半数主机app占用CPU过低");
		isMoreHalfAppCpuLower.put("ecType", "2");
		isMoreHalfAppCpuLower.put("valType", "bool");
		isMoreHalfAppCpuLower.put("desc", "比如一个应用安装到三台主机中,当这三台主机中有二台主机app占用CPU过低时,此值为true");

		Map<String, Object> hostSize = new HashMap<String, Object>();
		env.add(hostSize);
		hostSize.put("varName", "hostSize");
		hostSize.put("name", "app应用安装的主机数大小");
		hostSize.put("ecType", "3");
		hostSize.put("valType", "int");
		hostSize.put("desc", "比如一个应用安装到三台主机中,则值为3");

		Map<String, Object> clusterSize = new HashMap<String, Object>();
		env.add(clusterSize);
		clusterSize.put("varName", "hostSize");
		clusterSize.put("name", "集群主机数大小");
		clusterSize.put("ecType", "3");
		clusterSize.put("valType", "int");
		clusterSize.put("desc", "比如三台主机的集群环境中,则值为3");

		Map<String, Object> appScore = new HashMap<String, Object>();
		env.add(appScore);
		appScore.put("varName", "app.score");
		appScore.put("name", "app应用的综合压力评估评分");
		appScore.put("ecType", "3");
		appScore.put("valType", "double");
		appScore.put("valDesc", "0-80:正常压力范围  80-100:有压力  >100:压力很大 ");
		appScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机上应用的运行占用资源情况,经过计算综合评估给出一个评分值, 值越大压力越大 ");

		Map<String, Object> appCpuScore = new HashMap<String, Object>();
		env.add(appCpuScore);
		appCpuScore.put("varName", "app.cpuScore");
		appCpuScore.put("name", "app应用的CPU压力评估评分");
		appCpuScore.put("ecType", "3");
		appCpuScore.put("valType", "double");
		appCpuScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机上应用的运行占用CPU情况,经过计算综合评估给出一个评分值, 值越大压力越大 ");

		Map<String, Object> appMemScore = new HashMap<String, Object>();
		env.add(appMemScore);
		appMemScore.put("varName", "app.memScore");
		appMemScore.put("name", "app应用的MEM压力评估评分");
		appMemScore.put("ecType", "3");
		appMemScore.put("valType", "double");
		appMemScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机上应用的运行占用MEM情况,经过计算综合评估给出一个评分值, 值越大压力越大, 正常程序此值变动不大 ");

		Map<String, Object> appAllCpu = new HashMap<String, Object>();
		env.add(appAllCpu);
		appAllCpu.put("varName", "app.allCpu");
		appAllCpu.put("name", "app应用的在所有主机上占用CPU百分比之和");
		appAllCpu.put("ecType", "3");
		appAllCpu.put("valType", "double");
		appAllCpu.put("desc", "比如app安装在三台主机,每台上占用CPU 120%,则此值为360 ");

		Map<String, Object> appAllAvgCpu = new HashMap<String, Object>();
		env.add(appAllAvgCpu);
		appAllAvgCpu.put("varName", "app.allAvgCpu");
		appAllAvgCpu.put("name", "app应用的在所有主机上占用CPU的平均值");
		appAllAvgCpu.put("ecType", "3");
		appAllAvgCpu.put("valType", "double");
		appAllAvgCpu.put("desc", "比如app安装在三台主机,每台上占用CPU 120%,则此值为120 ");

		Map<String, Object> appHostScore = new HashMap<String, Object>();
		env.add(appHostScore);
		appHostScore.put("varName", "host.score");
		appHostScore.put("name", "app应用安装主机的平均评分");
		appHostScore.put("ecType", "3");
		appHostScore.put("valType", "double");
		appHostScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机的资源使用情况,经过计算综合评估给出一个主机压力评分值,值越大压力越大,此处是三台主机的平均评分 ");

		Map<String, Object> appHostLoadAvg = new HashMap<String, Object>();
		env.add(appHostLoadAvg);
		appHostLoadAvg.put("varName", "host.loadAvg");
		appHostLoadAvg.put("name", "app应用安装主机的平均负载评分");
		appHostLoadAvg.put("ecType", "3");
		appHostLoadAvg.put("valType", "double");
		appHostLoadAvg.put("desc", "比如app安装在三台主机,管理程序根据三台主机的资源使用情况,结合系统负载经过计算综合评估给出一个主机负载评分值,值越大压力越大,此处是三台主机的平均评分,系统top命令上的loadAvg占主要成分 ");

		Map<String, Object> appHostCpuScore = new HashMap<String, Object>();
		env.add(appHostCpuScore);
		appHostCpuScore.put("varName", "host.cpuScore");
		appHostCpuScore.put("name", "app应用安装主机的平均CPU评分");
		appHostCpuScore.put("ecType", "3");
		appHostCpuScore.put("valType", "double");
		appHostCpuScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机的CPU使用情况,经过计算综合评估给出一个主机CPU评分值,值越大压力越大,此处是三台主机的平均评分");

		Map<String, Object> appHostMemScore = new HashMap<String, Object>();
		env.add(appHostMemScore);
		appHostMemScore.put("varName", "host.memScore");
		appHostMemScore.put("name", "app应用安装主机的平均MEM评分");
		appHostMemScore.put("ecType", "3");
		appHostMemScore.put("valType", "double");
		appHostMemScore.put("desc", "比如app安装在三台主机,管理程序根据三台主机的MEM使用情况,经过计算综合评估给出一个主机MEM评分值,值越大压力越大,此处是三台主机的平均评分");

		Map<String, Object> appHaScur = new HashMap<String, Object>();
		env.add(appHaScur);
		appHaScur.put("varName", "ha.scur");
		appHaScur.put("name", "Lb负载当前会话数量");
		appHaScur.put("ecType", "3");
		appHaScur.put("valType", "long");
		appHaScur.put("desc", "此应用在所有Lb服务中所有负载均衡策略中的会话之和");

		Map<String, Object> appHaBinRate = new HashMap<String, Object>();
		env.add(appHaBinRate);
		appHaBinRate.put("varName", "ha.binRate");
		appHaBinRate.put("name", "Lb负载加权输入速率");
		appHaBinRate.put("ecType", "3");
		appHaBinRate.put("valType", "long");
		appHaBinRate.put("desc", "app在Lb上负载的加权输入速度,单位M");

		Map<String, Object> appHaBoutRate = new HashMap<String, Object>();
		env.add(appHaBoutRate);
		appHaBoutRate.put("varName", "ha.boutRate");
		appHaBoutRate.put("name", "Lb负载加权输出速率");
		appHaBoutRate.put("ecType", "3");
		appHaBoutRate.put("valType", "long");
		appHaBoutRate.put("desc", "app在Lb上负载的加权输出速度,单位M");

		Map<String, Object> appHaSRate = new HashMap<String, Object>();
		env.add(appHaSRate);
		appHaSRate.put("varName", "ha.srate");
		appHaSRate.put("name", "Lb负载加权会话并发速率");
		appHaSRate.put("ecType", "3");
		appHaSRate.put("valType", "long");
		appHaSRate.put("desc", "app在Lb上负载的加权会话并发速率");

		Map<String, Object> appHaReqRate = new HashMap<String, Object>();
		env.add(appHaReqRate);
		appHaReqRate.put("varName", "ha.reqRate");
		appHaReqRate.put("name", "Lb负载加权会话请求速率");
		appHaReqRate.put("ecType", "3");
		appHaReqRate.put("valType", "long");
		appHaReqRate.put("desc", "app在Lb上负载的加权会话请求速率");

		Map<String, Object> appHaHrspOk = new HashMap<String, Object>();
		env.add(appHaHrspOk);
		appHaHrspOk.put("varName", "ha.hrspOk");
		appHaHrspOk.put("name", "Lb负载的http成功百分比");
		appHaHrspOk.put("ecType", "3");
		appHaHrspOk.put("valType", "long");
		appHaHrspOk.put("desc", "成功数除以总请求数乘以100 此指标只适合http代理");

		Map<String, Object> appHaHrspErr = new HashMap<String, Object>();
		env.add(appHaHrspErr);
		appHaHrspErr.put("varName", "ha.hrspErr");
		appHaHrspErr.put("name", "Lb负载的http错误百分比");
		appHaHrspErr.put("ecType", "3");
		appHaHrspErr.put("valType", "long");
		appHaHrspErr.put("desc", "错误数除以总请求数乘以100 此指标只适合http代理");

		return env;
	}
}
