/*
 * Runs on the master node as a polling thread that watches load-balancer containers on the cluster
 * hosts. On each tick, run reads container states from the host info tracked in zk and, when due,
 * fetches each host's CSV stats page. It merges those rows across hosts into an "ALL" summary,
 * writes per-host and aggregate status into zk, and derives per-application health under
 * APP_STATUS. Results are cached in static maps (lastLBSummary, lastLBStatus, lastAppSummary,
 * appHaStatus), which the static getters read under locks on those maps. The same loop restarts
 * containers that fail two consecutive checks, removes unknown "dynamic-ha-" containers, and
 * periodically starts or restarts the installer service on hosts whose zk info is stale.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.lb;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.ServiceReqHandler;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负载检测和应用重启的监听线程。
 */
public class LoadBalanceListern extends HasThread {
	/**
	 * Supplies every tracker and the cluster config; run keeps looping only while this node
	 * reports isMaster().
	 */
	final DaemonMaster master;
	/**
	 * Tick counter that drives the periodic work: zk cleanup when count is a multiple of 300
	 * before the increment, container cleanup when it is a multiple of 600 after it, and, with a
	 * zero summary interval, a summary every 30 ticks.
	 */
	int count = 0;
	Object mutex = new Object();

	/**
	 * Both intervals are in milliseconds and are compared against nowTime minus the matching
	 * last-update time; zero disables the timer.
	 */
	long lbSummeryInterval;
	long lbDetailInterval;
	/**
	 * Time of the last summary and detail update, set in run only after getLBSStatus has returned
	 * for that tick.
	 */
	long lbSummaryTime = 0;
	long lbDeatilTime = 0;

	/**
	 * Shared across threads; run sets it each tick to the current time plus 500, and getLBSStatus,
	 * getHaSummary and calcAllAppLBCheckStatus stamp their results with it.
	 */
	static long nowTime = System.currentTimeMillis();
	/**
	 * When set, the loop ends after the current tick; run resets it to false on exit.
	 */
	boolean stoped = false;
	/**
	 * Column names of a stats CSV row starting at its third column, so haFields[i] holds CSV
	 * column i+2; the first two columns (proxy and service name) become map keys instead. There
	 * are 61 names, indices 0 to 60.
	 */
	public static final String[] haFields = ("qcur,qmax,scur,smax,slim,stot,bin,bout,dreq,dresp,ereq,econ,eresp,wretr,wredis,status,weight,act,bck,chkfail,chkdown,lastchg,downtime,qlimit,pid,iid,sid,throttle,lbtot,tracked,type,rate,rate_lim,rate_max,check_status,check_code,check_duration,hrsp_1xx,hrsp_2xx,hrsp_3xx,hrsp_4xx,hrsp_5xx,hrsp_other,hanafail,req_rate,req_rate_max,req_tot,cli_abrt,srv_abrt,comp_in,comp_out,comp_byp,comp_rsp,lastsess,last_chk,last_agt,qtime,ctime,rtime,ttime,crate").split(",");
	/**
	 * Selects which haFields positions are copied, in this order, into the per-application status
	 * lists; the lookups of indices 15, 20, 21 and 34 in calcAllAppLBCheckStatus depend on those
	 * entries being listed here.
	 */
	static int[] haHostIndex = new int[]{2, 3, 5, 6, 7, 15, 19, 20, 21, 22, 28, 31, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 53, 54, 58, 59, 60};
	/**
	 * Filled once, lazily, by calcAllAppLBCheckStatus: the names of the haHostIndex columns,
	 * published under "fields" in APP_STATUS so readers can label each list position.
	 */
	public static List<String> haHostIdxName = new ArrayList<>();
	/**
	 * Maps a haFields index to its position in a projected list; for example 15 maps to 5 because
	 * 15 is the sixth entry of haHostIndex.
	 */
	public static Map<Integer, Integer> haHostIdxMap = new HashMap<>();

	/**
	 * Takes both intervals from SysConfig once; a later configuration change needs a new listener.
	 */
	public LoadBalanceListern(DaemonMaster master) {
		this.master = master;
		this.lbSummeryInterval = SysConfig.getLBSummaryInterval();
		this.lbDetailInterval = SysConfig.getLBDetailInterval();
		// Example: summary 0 and detail 5000 gives 5000 for both; if both are 0, summaries fall
		// back to every 30th tick and details never come due by time.
		if (this.lbSummeryInterval == 0 && this.lbDetailInterval != 0) {
			this.lbSummeryInterval = this.lbDetailInterval;
		}
	}

	/**
	 * Last start attempt per load balancer, not per host, so after one host is restarted the other
	 * hosts of the same balancer wait out the 20-second window.
	 */
	public Map<String, Long> lbRestartTime = new HashMap<>();

	/**
	 * Returns the checkStatus stored for the host ("running" or "error"), or "none" when no fresh
	 * data exists. The lookup path is appHaStatus → app → LBSummaryStatus → host → checkStatus.
	 */
	public static String getAppCheckStatus(DaemonMaster master, String appName, String hostName) {
		boolean read = false;
		if (appHaStatus.isEmpty()) {
			read = true;
		}
		long nowTime = System.currentTimeMillis();
		long time = 0;
		Map<String, Object> appStatus = null;
		// Only non-master nodes refresh the cache from zk; the master fills appHaStatus directly
		// in run.
		if (!master.isMaster()) {
			synchronized (appHaStatus) {
				time = Convert.toLong(appHaStatus.get("time"), 0L);
			}
			// Re-reads zk when the cached snapshot is over 10 seconds old. An empty or missing zk
			// value leaves the old cache in place rather than clearing it.
			if (nowTime - time > 10000) {
				read = true;
			}
			if (read) {//非主节点从zk中读取。
				String data = JsonZkSerializer.readData(ZkConstant.APP_STATUS);
				appStatus = JsonZkSerializer.deserialize(data, Map.class, 2);
				if (appStatus != null && !appStatus.isEmpty()) {
					synchronized (appHaStatus) {
						appHaStatus.clear();
						appHaStatus.putAll(appStatus);
					}
				}
			}
		}
		synchronized (appHaStatus) {
			time = Convert.toLong(appHaStatus.get("time"), 0L);
			appStatus = (Map<String, Object>) appHaStatus.get(appName);
		}
		// Data older than 30 seconds counts as absent; for example a snapshot written 35 seconds
		// ago yields "none" even if the host is listed.
		if (time == 0 || appStatus == null || appStatus.isEmpty() || System.currentTimeMillis() - time > 30000) {
			return "none";
		}
		appStatus = (Map<String, Object>) appStatus.get("LBSummaryStatus");
		if (appStatus == null) {
			return "none";
		}
		appStatus = (Map<String, Object>) appStatus.get(hostName);
		if (appStatus == null) {
			return "none";
		}
		String status = Convert.toString(appStatus.get("checkStatus"), "none");
		return status;
	}

	/**
	 * Prunes status nodes in zk and, on some calls, starts the installer service on hosts that
	 * have stopped reporting.
	 */
	void checkLbZKStatus() throws IOException {
		// Wraps the tick counter long before int overflow so the modulo schedules never see a
		// negative value.
		if (count > 1879048191) {
			count = 0;
		}
		String lbStatusBase = ZkConstant.LOAD_BALANCE + "/status";
		List<String> lbNameList = JsonZkSerializer.getChildren(lbStatusBase);
		for (String _lbName : lbNameList) {
			// A child is kept only if its name has no ':' after the first character and is still a
			// configured balancer. Otherwise the whole subtree path is deleted. Under kept
			// balancers, host children for nodes no longer in the cluster are deleted.
			if (_lbName.indexOf(":") <= 0 && master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(_lbName)) {
				String lbZkHost = lbStatusBase + "/" + _lbName;
				List<String> lbHostList = JsonZkSerializer.getChildren(lbZkHost);
				for (String _lbHost : lbHostList) {
					if (!master.zkClusterNodeTracker.clusterNodes.containsKey(_lbHost)) {
						lbZkHost = lbStatusBase + "/" + _lbName + "/" + _lbHost;
						JsonZkSerializer.delete(lbZkHost);
					}
				}
			} else {
				JsonZkSerializer.delete(lbStatusBase + "/" + _lbName);
			}
		}
		// run calls this only when count is a multiple of 300, so this check lets the restart part
		// run only on multiples of 600 (0, 600, 1200, ...). It also requires an "installer" role
		// with auto-restart enabled.
		if ((count % 200) != 0 || master.deployExec == null || !master.deployExec.clusterConfig.configAppRoleMaps.containsKey("installer") || !master.deployExec.clusterConfig.configAppRoleMaps.get("installer").isAutoRestart) {
			return;
		}
		// A host is flagged when it has no deploy info, no container data, or info older than 10
		// minutes.
		for (String haHost : master.zkClusterNodeTracker.clusterNodes.keySet()) {//自动重启安装程序。
			Map<String, Object> hostInfos = master.zkDaemonNodesTracker.deployHosts.get(haHost);//取zk中最新的值。
			boolean restartDeploy = false;
			if (hostInfos == null) {
				restartDeploy = true;
			}
			if (!restartDeploy) {
				if (!hostInfos.containsKey("ContainerInspect")) {
					restartDeploy = true;
				}
			}
			if (!restartDeploy) {
				long time = Convert.toLong(hostInfos.get("time"), 0L);
				if (System.currentTimeMillis() - time > 600000) {//取不到10分钟
					restartDeploy = true;
				}
			}

			if (restartDeploy) {
				Map<String, Object> hostAttr = master.zkDaemonNodesTracker.deployHosts.get(haHost);
				// A host with no entry at all is flagged above but skipped here, so only hosts
				// whose entry exists but is stale or lacks container data are acted on.
				if (hostAttr == null) {
					continue;
				}
				String state = SysConfig.getMapValue(hostAttr, "inspect.Status.State", "Down");
				// Acts only on hosts whose inspected state is "Ready"; the default "Down" is used
				// when the key is missing.
				if ("Ready".equals(state)) {
					ClusterConfigPo.HostPO host = master.zkClusterNodeTracker.getHostPo(haHost);//从集群配置中获取连接信息。
					// Uses "start" while count is still 0 or 600 and "restart" on every later run,
					// e.g. count 1200.
					String cmd = "service deploy " + (count <= 600 ? "start" : "restart");
					DeployExec.writeOrderLog(System.currentTimeMillis(), "deploy", host.hostName, "intaller", "auto-lbs", cmd, 0, "");
					DeployExec.sshExecCommand(host, cmd);
				}
			}
		}
	}

	/**
	 * Time of the last getHaSummary call; run keeps fetching detailed stats each tick for 60
	 * seconds after it.
	 */
	static long haGetTime = 0L;

	/**
	 * Returns summaries from the caches, selected by which arguments are empty. With appName set,
	 * it returns a map keyed by balancer from lastAppSummary, filtered to lbName if one is given.
	 * Without appName, it returns a copy of the balancer's "ALL" or per-host entry with "fields"
	 * removed, or null if nothing is cached.
	 */
	public static Object getHaSummary(String lbName, String hostName, String appName) {
		boolean lbNameNull = false;
		boolean hostNameNull = false;
		boolean appNameNull = false;
		if (lbName == null || lbName.isEmpty()) {
			lbNameNull = true;
		}
		if (hostName == null || hostName.isEmpty()) {
			hostNameNull = true;
		}
		if (appName == null || appName.isEmpty()) {
			appNameNull = true;
		}
		Map<String, Object> res = null;
		if (!appNameNull) {
			Map<String, Map<String, Object>> appSummary = null;
			List<String> lbs = new ArrayList<>();
			// Only the key list is taken under the lock; the per-balancer maps are read after it
			// is released.
			synchronized (lastAppSummary) {
				appSummary = lastAppSummary.get(appName);
				if (appSummary != null) {
					lbs.addAll(appSummary.keySet());
				}
			}
			res = new HashMap<>();
			for (String _lbName : lbs) {
				if (!lbNameNull && !_lbName.equals(lbName)) {
					continue;
				}
				HashMap<String, Object> appLbSum = (HashMap<String, Object>) appSummary.get(_lbName);
				HashMap<String, Object> appLbHostSum = new HashMap<>();
				res.put(_lbName, appLbHostSum);
				// Without a host, the app's whole policy map is returned under "ALL"; timeStr is
				// added to the cached map itself.
				if (hostNameNull) {
					long ntime = Convert.toLong(appLbSum.get("time"), nowTime);
					appLbSum.put("timeStr", DateUtils.format(ntime));
					appLbHostSum.put("ALL", appLbSum);
				} else {
					HashMap<String, Object> appHostSum = new HashMap<>();
					appLbHostSum.put(hostName, appHostSum);
					synchronized (lastLBSummary) {
						Map<String, Map<String, Object>> hostSummary = lastLBSummary.get(_lbName);
						if (hostSummary != null) {
							// Shallow copy, so removing "fields" does not alter the cached host
							// entry.
							HashMap<String, Object> hostLbSum = new HashMap<>(hostSummary.get(hostName));
							hostLbSum.remove("fields");
							HashMap<String, Object> hostLbS = (HashMap<String, Object>) hostLbSum.get("summary");
							// Matches each of the app's policy names against the host's summary
							// labels, exactly or by the part before ':' ignoring case. For
							// example, policy "web" matches label "WEB:8080"; the labelled
							// continue keeps only the first such label.
							policyLoop:
							for (String policyName : appLbSum.keySet()) {
								if (hostLbS.containsKey(policyName)) {
									appHostSum.put(policyName, hostLbS.get(policyName));
								} else {
									for (String _policyName : hostLbS.keySet()) {
										if (_policyName.split(":")[0].equalsIgnoreCase(policyName)) {
											appHostSum.put(_policyName, hostLbS.get(_policyName));
											continue policyLoop;
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			if (hostNameNull) {
				synchronized (lastLBSummary) {
					Map<String, Map<String, Object>> hostSummary = lastLBSummary.get(lbName);
					if (hostSummary != null) {
						Map<String, Object> allSum = hostSummary.get("ALL");
						if (allSum != null) {
							res = new HashMap<>(allSum);
							res.remove("fields");
						}
					}
				}
			} else {
				synchronized (lastLBSummary) {
					Map<String, Map<String, Object>> hostSummary = lastLBSummary.get(lbName);
					if (hostSummary != null) {
						res = new HashMap<>(hostSummary.get(hostName));
						res.remove("fields");
					}
				}
			}
		}
		// Recording the request time makes run fetch detailed stats for the next minute.
		haGetTime = System.currentTimeMillis();
		return res;
	}

	/**
	 * Returns the live cached map, not a copy, so callers see later updates made by run.
	 */
	public static Object getLbStatus(String lbName) throws IOException {
		synchronized (lastLBStatus) {
			if (lbName == null || lbName.isEmpty()) {
				return lastLBStatus;
			}
			return lastLBStatus.get(lbName);
		}

	}

	/**
	 * Written by run and getLBSStatus; the "ALL" entry of each balancer holds the cross-host
	 * aggregate built by comLbHostSummary.
	 */
	static Map<String, Map<String, Map<String, Object>>> lastLBSummary = new HashMap<>();//<lbName,<hostName or ALL,status>
	/**
	 * Carries time, status and the consecutive checkFailed count per host between ticks;
	 * checkLbContainerStart reads it to decide on restarts.
	 */
	static Map<String, Map<String, Map<String, Object>>> lastLBStatus = new HashMap<>();//<lbName,<hostName,status>
	/**
	 * Replaced wholesale on each summary tick. calcAllAppLBCheckStatus reads the previous contents
	 * to compute a rate before the swap.
	 */
	static Map<String, Map<String, Map<String, Object>>> lastAppSummary = new HashMap<>();//<appName<lbName,<policyName,status>>>
	/**
	 * Replaced as a whole on each summary tick, and by getAppCheckStatus on non-master nodes;
	 * every access locks this map.
	 */
	public static final Map<String, Object> appHaStatus = new HashMap<>();//<appName<policyName:<hostName,<haStatus,val>>

	@Override
	public void run() {
		// Read once, so a changed listen interval applies only when a new listener starts.
		int realtimeInterval = SysConfig.getLbsListenInterval();//读取最新配置。
		// Leaving the master role ends the loop; the cleanup after it lets LoadBalanceService
		// create a fresh listener.
		while (!stoped && master.isMaster()) {
			try {
				if ((count % 300) == 0) {
					checkLbZKStatus();
				}
				count++;
				nowTime = System.currentTimeMillis() + 500;//+500取最近的半秒结束值
				// Summary is due by elapsed time, or every 30 ticks when no summary interval is
				// set.
				boolean updateSummary = (lbSummeryInterval > 0 && nowTime - lbSummaryTime >= lbSummeryInterval);
				updateSummary = updateSummary || (lbSummeryInterval == 0 && (count % 30) == 0);
				boolean updateDetail = (lbDetailInterval > 0 && nowTime - lbDeatilTime >= lbDetailInterval);
				boolean needGetHaDetail = updateSummary || updateDetail;
				needGetHaDetail = ((nowTime - haGetTime < 60000) || needGetHaDetail);//一分钟内有人获取过详细，则需要获取详细。

				// Snapshot of the configured names, so a config change during the tick does not
				// disturb the iteration.
				List<String> lbList = new ArrayList<>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
				Map<String, Map<String, Map<String, Object>>> curLBStatus = getLBSStatus(lbList, needGetHaDetail);
				if (updateDetail) {
					lbDeatilTime = nowTime;
				}
				if (updateSummary) {
					lbSummaryTime = nowTime;
				}
				Map<String, Map<String, Map<String, Object>>> curAppSummary = new HashMap<>();
				Map<String, Map<String, Map<String, Object>>> logLBStatus = new HashMap<>();
				// Publishes each host's status to zk at LOAD_BALANCE/status/<lb>/<host>; "summary"
				// is stripped unless a detail update is due, so stats reach zk only at the detail
				// interval.
				for (String lbName : lbList) {
					Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
					String enable = SysConfig.getMapValue(lbConf, "enable", "true");
					if (!"true".equals(enable)) {
						continue;
					}
					Map<String, Map<String, Object>> lastLbSummary = null;
					synchronized (lastLBSummary) {
						lastLbSummary = lastLBSummary.get(lbName);
						if (lastLbSummary == null) {
							lastLbSummary = new HashMap<>();
							lastLBSummary.put(lbName, lastLbSummary);
						}
					}
					boolean firstCalc = false;
					if (!lastLbSummary.containsKey("ALL") || lastLbSummary.get("ALL") == null) {//第一次计算summary，不管updateSumary是否需要更新都需要跟新。
						firstCalc = true;
					}
					Map<String, Map<String, Object>> lbHostStatus = curLBStatus.get(lbName);//HA 自身状态。

					Map<String, Map<String, Object>> logLBHostStatus = new HashMap<>();
					logLBStatus.put(lbName, logLBHostStatus);
					for (String hostName : lbHostStatus.keySet()) {
						// Copy, so removing "summary" for zk does not affect the map used below
						// for aggregation.
						Map<String, Object> lbStatus = new HashMap<>(lbHostStatus.get(hostName));
						logLBHostStatus.put(hostName, lbStatus);
						if (!updateDetail) {
							lbStatus.remove("summary");
						}
						String statusNode = ZkConstant.LOAD_BALANCE + "/status/" + lbName + "/" + hostName;
						JsonZkSerializer.updateZkData(statusNode, lbStatus, 2);

					}
					// The aggregate is also stored as "ALL" inside curLBStatus, which the restart
					// loop later copies into lastLBSummary.
					if (needGetHaDetail || firstCalc) {
						Map<String, Map<String, Object>> lbHostSum = curLBStatus.get(lbName);
						Map<String, Object> lbHaSum = comLbHostSummary(nowTime, lbHostSum);
						lbHostSum.put("ALL", lbHaSum);//计算所有主机集群的细节status;
						calcAppLbSummary(curAppSummary, lbConf, lbHaSum);//计算本负载集群应用程序的状态。
						if (updateSummary) {
							String statusNode = ZkConstant.LOAD_BALANCE + "/status/" + lbName;
							JsonZkSerializer.updateZkData(statusNode, lbHaSum, 2);
							logLBHostStatus.put("ALL", lbHaSum);

						}
					}
				}
				MetricsOutputServer.add(3, "ALL", logLBStatus);//记录下来
				// Order matters here: calcAllAppLBCheckStatus compares against the previous
				// lastAppSummary, so the cache is replaced only after it returns.
				if (updateSummary) {//重要的是计算检测
					Map<String, Object> curAppHaStatus = calcAllAppLBCheckStatus(curAppSummary);
					if (SysConfig.getLBAppSummaryLogOut()) {//只有配置成，才进行日志记录。
						MetricsOutputServer.add(17, "appLbStatus", curAppHaStatus);//记录下来
					}
					// Adds the column names so readers of APP_STATUS can interpret the projected
					// lists.
					curAppHaStatus.put("fields", haHostIdxName);
					JsonZkSerializer.updateZkData(ZkConstant.APP_STATUS, curAppHaStatus, 2);
					synchronized (appHaStatus) {
						appHaStatus.clear();
						appHaStatus.putAll(curAppHaStatus);
					}
					synchronized (lastAppSummary) {
						lastAppSummary.clear();
						lastAppSummary.putAll(curAppSummary);
					}
				}
				//计算重启。
				for (String lbName : lbList) {
					Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
					String enable = SysConfig.getMapValue(lbConf, "enable", "true");
					if (!"true".equals(enable)) {
						continue;
					}
					String bindHaName = SysConfig.getMapValue(lbConf, "bindHaName", "haproxy");
					UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
					List<String> haHosts = haApp.hosts;
					Map<String, Map<String, Object>> lbHostStatus = curLBStatus.get(lbName);//HA 自身状态。

					// Per-host history persists across ticks so failures can be counted
					// consecutively.
					Map<String, Map<String, Object>> lastLbStatus = lastLBStatus.get(lbName);
					if (lastLbStatus == null) {
						lastLbStatus = new HashMap<>();
						synchronized (lastLBStatus) {
							lastLBStatus.put(lbName, lastLbStatus);
						}
					}
					Map<String, Map<String, Object>> lastLbSummary = lastLBSummary.get(lbName);
					if (lbHostStatus.get("ALL") != null) {
						lastLbSummary.put("ALL", lbHostStatus.get("ALL"));
					}
					for (String haHost : haHosts) {

						Map<String, Object> hostStatus = lbHostStatus.get(haHost);
						Map<String, Object> lastHostStatus = lastLbStatus.get(haHost);
						if (lastHostStatus == null) {
							lastHostStatus = new HashMap<>();
							synchronized (lastLBStatus) {
								lastLbStatus.put(haHost, lastHostStatus);
							}
						}
						// Counts consecutive non-running ticks; for example exit, exit gives 1
						// then 2, and a single running tick resets it to 0.
						int checkFailed = Convert.toInt(lastHostStatus.get("checkFailed"), 0);
						if (!"running".equals(hostStatus.get("status"))) {
							hostStatus.put("checkFailed", checkFailed + 1);
						} else {
							hostStatus.put("checkFailed", 0);
						}
						synchronized (lastLBStatus) {
							lastHostStatus.put("time", hostStatus.get("time"));
							lastHostStatus.put("timeStr", hostStatus.get("timeStr"));
							lastHostStatus.put("status", hostStatus.get("status"));
							lastHostStatus.put("checkFailed", hostStatus.get("checkFailed"));
						}
						// The cached per-host summary is replaced only on ticks that fetched
						// details; otherwise it keeps the last detailed stats.
						if (needGetHaDetail) {
							Map<String, Object> lasthostSummary = lastLbSummary.get(haHost);
							if (lasthostSummary == null) {
								lasthostSummary = new HashMap<>();
								lastLbSummary.put(haHost, lasthostSummary);
							}
							synchronized (lasthostSummary) {
								lasthostSummary.clear();
								lasthostSummary.putAll(hostStatus);
							}
						}

					}
					// Passes the history map, which holds checkFailed, rather than this tick's
					// status.
					checkLbContainerStart(lbName, nowTime, haApp, lastLbStatus);
				}
				// Container cleanup runs every 600 ticks and is skipped entirely if that tick
				// falls during a create or delete.
				if (!LoadBalanceService.inCreateLb && !LoadBalanceService.inDeleteLb) {//创建的时候不启用重启
					if ((count % 600) == 0) {
						checkHostLbContainer();
					}
				}
			} catch (Throwable e) {
				LogUtils.error("lbLister", e);
			} finally {
				long nTime = System.currentTimeMillis();
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("get lbs time:" + (nTime + 500 - nowTime) + "ms");//nowTime已加500，所以nTime要+500。
				}
				// Example: interval 3000, tick started at t (nowTime t+500) and ended at t+800, so
				// the sleep is 2500+500−800 = 2200 and ticks start about 3000 apart. If the work
				// overruns, there is no sleep.
				long slTime = realtimeInterval - 500 + nowTime - nTime;//nowTime已加500，这里减回。
				if (slTime > 0) {
					ToolUtil.sleep(slTime);
				}
			}
		}
		stoped = false;
		LoadBalanceService.lbLister = null;
	}

	/**
	 * Builds lbName → host → status for enabled balancers. Status starts from the container state
	 * in the zk host info and becomes "exit" unless that state is "running". With a status port,
	 * getLbHaSum may then mark hosts running and attach parsed stats.
	 */
	Map<String, Map<String, Map<String, Object>>> getLBSStatus(List<String> lbList, boolean parseLbsSummary) {
		Map<String, Map<String, Map<String, Object>>> curLBStatus = new HashMap<>();
		for (String lbName : lbList) {
			Map<String, Map<String, Object>> lastLbSummary = null;
			synchronized (lastLBSummary) {
				lastLbSummary = lastLBSummary.get(lbName);
				if (lastLbSummary == null) {
					lastLbSummary = new HashMap<>();
					lastLBSummary.put(lbName, lastLbSummary);
				}
			}
			// A balancer with no aggregate yet forces parsing. Because the parameter itself is
			// reassigned, every later balancer in this call is parsed too.
			if (!lastLbSummary.containsKey("ALL") || lastLbSummary.get("ALL") == null) {//第一次计算summary，不管updateSumary是否需要更新都需要跟新。
				parseLbsSummary = true;
			}
			Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
			String enable = SysConfig.getMapValue(lbConf, "enable", "true");
			if (!"true".equals(enable)) {
				continue;
			}
			String bindHaName = SysConfig.getMapValue(master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName), "bindHaName", "haproxy");
			int statusPort = Convert.toInt(SysConfig.getMapValue(lbConf, "statusPort", "0"), 0);
			UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
			List<String> haHosts = haApp.hosts;
			Map<String, Map<String, Object>> lbHostStatus = new HashMap<>();
			curLBStatus.put(lbName, lbHostStatus);
			// Container names follow dynamic-ha-<role appName>-<lbName>; checkLbContainerStart and
			// isConfiguredLbContainer build the same name.
			String lbDockerConsName = "dynamic-ha-" + haApp.appName + "-" + lbName;
			for (String haHost : haHosts) {
				Map<String, Object> lbStatus = new HashMap<>();
				lbStatus.put("time", nowTime);
				lbStatus.put("timeStr", DateUtils.format(nowTime));
				lbHostStatus.put(haHost, lbStatus);
				Map<String, Object> hostInfos = master.zkDaemonNodesTracker.deployHosts.get(haHost);
				if (hostInfos != null && hostInfos.containsKey("ContainerInspect")) {
					long stime = Convert.toLong(SysConfig.getMapValue(hostInfos, "time"), 0L);
					// Container data older than 25 seconds is ignored when a status port exists,
					// since the stats page can still prove the host is running.
					if (statusPort > 0) {//有状态端口时，容器信息超过25秒未更新则不采用。
						if (nowTime - stime <= 25000) {
							Map<String, Object> consIns = (Map<String, Object>) hostInfos.get("ContainerInspect");
							if (consIns.containsKey(lbDockerConsName)) {
								Map<String, Object> haConInfo = (Map<String, Object>) consIns.get(lbDockerConsName);
								lbStatus.put("status", SysConfig.getMapValue(haConInfo, "State.Status"));
							}
						}
					} else if (nowTime - stime <= 60000) {//防止异常主机长时间的状态记录还加入到Haproxy状态合计中。
						Map<String, Object> consIns = (Map<String, Object>) hostInfos.get("ContainerInspect");
						if (consIns.containsKey(lbDockerConsName)) {
							Map<String, Object> haConInfo = (Map<String, Object>) consIns.get(lbDockerConsName);
							lbStatus.put("status", SysConfig.getMapValue(haConInfo, "State.Status"));
						}
					}
				}
				// Anything other than exactly "running", including a missing value, is recorded as
				// "exit".
				if (!"running".equals(lbStatus.get("status"))) {
					lbStatus.put("status", "exit");
				}
			}
			if (statusPort > 0) {
				getLbHaSum(lbName, lbConf, lbHostStatus, parseLbsSummary);
			}
		}
		return curLBStatus;
	}

	/**
	 * Removes "dynamic-ha-" containers, and their config directory, that match no configured
	 * balancer on any host with inspected containers.
	 */
	void checkHostLbContainer() throws IOException {
		for (String hostName : master.zkDaemonNodesTracker.deployHosts.keySet()) {
			Map<String, Object> hostInfos = master.zkDaemonNodesTracker.deployHosts.get(hostName);//取zk中最新的值。
			if (hostInfos != null && hostInfos.containsKey("ContainerInspect")) {
				Map<String, Object> consIns = (Map<String, Object>) hostInfos.get("ContainerInspect");
				List<String> cons = new ArrayList<>(consIns.keySet());
				for (String conName : cons) {
					if (conName.startsWith("dynamic-ha-")) {
						String lbName = conName.substring("dynamic-ha-".length());
						String[] tmp = lbName.split("-");
						boolean del = false;
						// Example: "dynamic-ha-haproxy-web" splits into role "haproxy" and
						// balancer "web". Names with more dashes, such as
						// "dynamic-ha-haproxy-my-lb", fall back to a full-name comparison, and the
						// directory removed is then the whole remainder after the prefix.
						if (tmp.length == 2) {
							String bindHaName = tmp[0];
							lbName = tmp[1];
							UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);

							if (haApp == null || !master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(lbName)) {
								del = true;
							}
						} else {
							del = !isConfiguredLbContainer(conName);
						}
						if (del) {
							DeployExec.sshExecCommand(master.deployExec.clusterConfig.clusterHostNameMaps.get(hostName), "docker rm -f " + conName + "\n rm -rf /etc/haproxy/" + lbName);
						}
					}
				}
			}
		}
	}

	/**
	 * True when any configured balancer's expected container name, built from its bound role,
	 * equals conName; balancers whose role is missing are skipped.
	 */
	private boolean isConfiguredLbContainer(String conName) {
		for (String cfgLb : master.zkLoadBalanceTracker.loadBalanceConfig.keySet()) {
			String bindHaName = SysConfig.getMapValue(master.zkLoadBalanceTracker.loadBalanceConfig.get(cfgLb), "bindHaName", "haproxy");
			UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
			if (haApp != null && conName.equals("dynamic-ha-" + haApp.appName + "-" + cfgLb)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries each bound host's stats page in CSV form with the configured credentials. A response
	 * longer than 100 characters that is not a 401 page marks the host running and, when
	 * requested, stores its parsed stats under "summary". lbHostStatus must already hold an entry
	 * per host, as getLBSStatus creates.
	 */
	void getLbHaSum(String lbName, Map<String, Object> lbConf, Map<String, Map<String, Object>> lbHostStatus, boolean parseLbsSummary) {
		String haSumPath = "/;csv;norefresh";
		String bindHaName = SysConfig.getMapValue(master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName), "bindHaName", "haproxy");
		UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
		ServiceReqHandler req = new ServiceReqHandler();
		String haUsername = SysConfig.getMapValue(lbConf, "username", "admin");
		String haPassword = SysConfig.getMapValue(lbConf, "password", "admin");
		int statusPort = Convert.toInt(SysConfig.getMapValue(lbConf, "statusPort", "0"), 0);

		List<String> haHosts = haApp.hosts;

		for (String hostName : haHosts) {
			Map<String, Object> lbStatus = lbHostStatus.get(hostName);
			try {
				String res = req.proxyHttp("http://" + hostName + ":" + statusPort + haSumPath, haUsername, haPassword, "", false);
				if (res.length() > 100 && res.indexOf("<h1>401 Unauthorized</h1>") == -1) {
					if (parseLbsSummary) {
						Map<String, Object> summary = parseLbHostHaSummary(lbName, hostName, res, lbConf);
						lbStatus.put("summary", summary);
					}
					lbStatus.put("status", "running");
				}
			} catch (Throwable e) {
				//容器刚启动时，有可能获取不到。
			}
		}
	}

	/**
	 * Merges the per-host stats (label → service → values) into one aggregate. The first host with
	 * stats is copied list by list. Later hosts are folded in column by column: some columns are
	 * summed, some keep the maximum, and some keep the minimum.
	 */
	Map<String, Object> comLbHostSummary(long nowTime, Map<String, Map<String, Object>> lbHostSum) {
		Map<String, Object> lbHaSum = new HashMap<>();
		lbHaSum.put("time", nowTime);
		lbHaSum.put("timeStr", DateUtils.format(nowTime));
		lbHaSum.put("fields", haFields);
		Map<String, Object> lbHaSummary = new HashMap<>();
		lbHaSum.put("summary", lbHaSummary);
		for (String hostName : lbHostSum.keySet()) {

			Map<String, Object> lbLastStatus = lbHostSum.get(hostName);
			Map<String, Object> lbSummary = (Map<String, Object>) lbLastStatus.get("summary");
			if (lbSummary == null || lbSummary.isEmpty()) {
				continue;
			}
			if (lbHaSummary.isEmpty()) {
				for (String appLabel : lbSummary.keySet()) {
					Map<String, Object> lbL = (Map<String, Object>) lbSummary.get(appLabel);
					Map<String, Object> tolLbl = new HashMap<>();
					for (String lnlh : lbL.keySet()) {
						tolLbl.put(lnlh, new ArrayList<>((List<Object>) lbL.get(lnlh)));
					}
					lbHaSummary.put(appLabel, tolLbl);
				}
				continue;
			}
			for (String appLabel : lbSummary.keySet()) {
				Map<String, Object> lbL = (Map<String, Object>) lbSummary.get(appLabel);
				Map<String, Object> tolLbl = (Map<String, Object>) lbHaSummary.get(appLabel);
				if (tolLbl == null) {
					tolLbl = new HashMap<>();
					lbHaSummary.put(appLabel, tolLbl);
					for (String lnlh : lbL.keySet()) {
						List<Object> vals = (List<Object>) lbL.get(lnlh);
						List<Object> svals = new ArrayList<>();
						tolLbl.put(lnlh, svals);
						for (int i = 0; i < haFields.length; i++) {
							Object v = vals.get(i);
							if (v instanceof String) {
								svals.add(v.toString());
							} else if (v instanceof Double) {
								svals.add(((Double) v).doubleValue());
							} else {
								svals.add(Convert.toLong(v, 0));
							}
						}
					}
					continue;
				}
				for (String lnlh : lbL.keySet()) {
					List<Object> vals = (List<Object>) lbL.get(lnlh);
					List<Object> svals = (List<Object>) tolLbl.get(lnlh);
					// A service missing from the aggregate so far takes this host's list as is.
					if (svals == null) {//主机跃线启动的情况不全一样。
						tolLbl.put(lnlh, new ArrayList<>(vals));
						continue;
					}
					// Rows shorter than haFields are skipped. The aggregate is padded with "" so
					// every index below can be set.
					if (vals.size() < haFields.length) {
						continue;
					}
					if (svals.size() < haFields.length) {
						int ln = svals.size();
						for (int i = ln; i < haFields.length; i++) {
							svals.add("");
						}
					}

					for (int i = 0; i < haFields.length; i++) {
						Object v = vals.get(i);
						Object sv = svals.get(i);
						if (",0,2,5,5,6,7,8,9,10,11,12,13,14,28,31,33,37,38,39,40,41,42,43,44,46,47,48,49,50,51,52,60,".indexOf("," + i + ",") >= 0) {
							if (v instanceof Double) {
								svals.set(i, Convert.toDouble(sv, 0.0) + ((Double) v).doubleValue());
							} else {
								svals.set(i, Convert.toLong(sv, 0L) + Convert.toLong(v, 0));
							}
						} else if (",1,3,4,16,17,18,20,23,32,36,45,56,57,58,59,".indexOf("," + i + ",") >= 0) {
							long l1 = Convert.toLong(sv, 0);
							long l2 = Convert.toLong(v, 0);
							svals.set(i, l1 > l2 ? l1 : l2);
						} else if (",19,21,22,53,".indexOf("," + i + ",") >= 0) {
							int l1 = Convert.toInt(sv, 0);
							int l2 = Convert.toInt(v, 0);
							if (l1 < 0 || l2 < 0) {
								if (l1 < 0) {
									svals.set(i, l2);
								} else {
									svals.set(i, l1);
								}
							} else {
								svals.set(i, l1 < l2 ? l1 : l2);
							}
						}
						// The best state wins across hosts: one host "DOWN" and another "UP" gives
						// "UP".
						if (i == 15) {//status
							String tr = v.toString();
							if (tr.equals("UP") || tr.equals("OPEN")) {
								svals.set(i, tr);
							}
						} else if (i == 34) {//check_status
							String tr = v.toString();
							if (tr.equals("L4OK") || tr.equals("L7OK")) {
								svals.set(i, tr);
							} else if (tr.equals("L7OKC")) {
								if (!sv.equals("L7OK")) {
									svals.set(i, tr);
								}
							}
						} else if (i == 35) {//check_code
							String tr = v.toString();
							if (tr.equals("200")) {
								svals.set(i, tr);
							} else if (tr.startsWith("2")) {
								if (!sv.equals("200")) {
									svals.set(i, tr);
								}
							} else if (tr.startsWith("3")) {
								if (!sv.toString().startsWith("2")) {
									svals.set(i, tr);
								}
							}
						}
					}

				}
			}
		}
		return lbHaSum;
	}

	/**
	 * Starts a host's container after at least two consecutive failed checks, at most once per
	 * balancer every 20 seconds, and never while a balancer is being created or deleted.
	 */
	private void checkLbContainerStart(String lbName, long nowTime, UserAppRolePO haApp, Map<String, Map<String, Object>> lbHostStatus) {
		List<String> haHosts = haApp.hosts;
		String lbDockerConsName = "dynamic-ha-" + haApp.appName + "-" + lbName;
		for (String hostName : haHosts) {
			Map<String, Object> lbStatus = lbHostStatus.get(hostName);
			int checkFailed = Convert.toInt(lbStatus.get("checkFailed"), 0);
			if (checkFailed < 2 || "running".equals(lbStatus.get("status"))) {
				continue;
			}
			boolean restart = true;
			if (lbRestartTime.containsKey(lbName) && (nowTime - lbRestartTime.get(lbName) < 20000)) {//20秒内已经重启过，不进行重启。
				restart = false;
			}
			if (!restart) {
				continue;
			}
			String cmd = "docker start " + lbDockerConsName;
			try {
				if (!LoadBalanceService.inCreateLb && !LoadBalanceService.inDeleteLb) {
					ClusterConfigPo.HostPO _HostPO = master.deployExec.clusterConfig.clusterHostNameMaps.get(hostName);
					// If no container with that name exists, the balancer's run script under
					// /etc/<appName>/<lbName>/ is executed first to create it.
					if (DeployExec.sshExecCommand(_HostPO, "docker ps -a|grep \"" + lbDockerConsName + "\" >/dev/null ") != 0) {
						String lbDir = "/etc/" + haApp.appName + "/" + lbName;
						String runSHell = lbDir + "/" + lbName + "-run.sh";
						DeployExec.sshExecCommand(_HostPO, runSHell);
					}
					// A non-zero exit from "docker start" triggers "docker restart", and the order
					// log records auto-restart instead of auto-start.
					if (DeployExec.sshExecCommand(_HostPO, cmd) != 0) {
						DeployExec.sshExecCommand(_HostPO, "docker restart " + lbDockerConsName);

						DeployExec.writeOrderLog(System.currentTimeMillis(), "", hostName, "HA-" + lbName, "auto-restart", cmd, 0, "");
					} else {
						DeployExec.writeOrderLog(System.currentTimeMillis(), "", hostName, "HA-" + lbName, "auto-start", cmd, 0, "");
					}
					// The timestamp is set only after commands were attempted, so skipped hosts do
					// not block others.
					lbRestartTime.put(lbName, System.currentTimeMillis());
					DeployServlet.refreshDockerContainer(null, hostName);//强制更新一下，看是否起来。
				}
			} catch (Throwable e) {
				// Failures are logged with result 1; lbRestartTime is not updated, so the next
				// tick may try again.
				DeployExec.writeOrderLog(System.currentTimeMillis(), "", hostName, "HA-" + lbName, "auto-start", cmd, 1, e.getMessage());
			}
		}
	}

	/**
	 * Get-or-create of the nested lb → host map, done under the lock of the map passed in.
	 */
	public Map<String, Object> getLBHostStatus(Map<String, Map<String, Map<String, Object>>> lastAllLBSummary, String lbName, String hostName) {
		synchronized (lastAllLBSummary) {
			Map<String, Map<String, Object>> lbHostSum = lastAllLBSummary.get(lbName);
			if (lbHostSum == null) {
				lbHostSum = new HashMap<>();
				lastAllLBSummary.put(lbName, lbHostSum);
			}
			Map<String, Object> lbLastStatus = lbHostSum.get(hostName);
			if (lbLastStatus == null) {
				lbLastStatus = new HashMap<>();
				lbHostSum.put(hostName, lbLastStatus);
			}
			return lbLastStatus;
		}
	}

	/**
	 * Get-or-create of the host's "summary" map inside the entry returned by getLBHostStatus.
	 */
	public Map<String, Object> getHostHaSummary(Map<String, Map<String, Map<String, Object>>> lastAllLBSummary, String lbName, String hostName) {
		Map<String, Object> lbLastStatus = getLBHostStatus(lastAllLBSummary, lbName, hostName);
		Map<String, Object> lastSummary = (Map<String, Object>) lbLastStatus.get("summary");
		if (lastSummary == null) {
			lastSummary = new HashMap<>();
			lbLastStatus.put("summary", lastSummary);
		}
		return lastSummary;
	}

	/**
	 * Parses the CSV page into proxy name → service name → list of 61 values. Comment and header
	 * lines are skipped, and rows needing fewer than 63 columns are dropped. A later row with the
	 * same proxy and service names overwrites the earlier one.
	 */
	private Map<String, Object> parseLbHostHaSummary(String lbName, String hostName, String res, Map<String, Object> lbConf) {
		Map<String, Object> summary = new HashMap<>();
/*
1.		pxname: proxy name
2.		svname: service name (FRONTEND for frontend, BACKEND for backend, any name for server/listener)
 */
		for (String line : res.split("\n")) {
			line = line.trim();
			if (line.startsWith("#")) {
				continue;
			} else if (line.startsWith("pxname,svname,qcur")) {
				continue;
			}
			// String.split drops trailing empty strings, so a row ending in ',' would lose its
			// last column; the appended character keeps it present.
			line += "0";//有版本会到66，不足的会少，补余数防止没有值的情况。
			String[] vals = line.split(",");
			String appLabel = vals[0];
			// An empty line becomes "0", with one column, and is skipped here.
			if (vals.length < 63) {
				continue;
			}
			Map<String, Object> appSum = (Map<String, Object>) summary.get(appLabel);
			if (appSum == null) {
				appSum = new HashMap<>();
				summary.put(appLabel, appSum);
			}
			ArrayList<Object> row = new ArrayList<Object>();
			for (int col = 2; col < (haFields.length + 2); col++) {
				// These columns stay strings; columns 17, 36 and 37 become haFields indices 15, 34
				// and 35 (status, check_status, check_code), which comLbHostSummary compares as
				// text. All others become longs, with 0 for non-numeric text.
				if (col == 17 || col == 29 || col == 31 || col == 36 || col == 37 || col == 56) {//字符串
					row.add(vals[col]);
				} else {
					row.add(Convert.toLong(vals[col], 0L));//数字化
				}
			}
			appSum.put(vals[1], row);
		}
		return summary;
	}

	/**
	 * The parameter holds this tick's summary, while LoadBalanceListern.lastAppSummary below still
	 * holds the previous one. The result maps app → host → "lb:policy" → projected values, plus
	 * LBSummaryStatus with a checkStatus per cluster host.
	 */
	private Map<String, Object> calcAllAppLBCheckStatus(Map<String, Map<String, Map<String, Object>>> lastAppSummary) {
		if (haHostIdxName.isEmpty()) {
			for (int i = 0; i < haHostIndex.length; i++) {
				int idx = haHostIndex[i];
				haHostIdxName.add(haFields[idx]);
				haHostIdxMap.put(idx, i);
			}
		}
		Map<String, Object> curAppHaStatus = new HashMap<>();
		curAppHaStatus.put("time", nowTime);
		curAppHaStatus.put("timeStr", DateUtils.format(nowTime));
		for (String appName : lastAppSummary.keySet()) {
			Map<String, Map<String, Object>> appSummary = lastAppSummary.get(appName);
			Map<String, Object> appSumPolicy = (Map<String, Object>) curAppHaStatus.get(appName);
			if (appSumPolicy == null) {
				appSumPolicy = new HashMap<>();
				curAppHaStatus.put(appName, appSumPolicy);
			}
			for (String lbName : appSummary.keySet()) {
				Map<String, Object> appLBSum = appSummary.get(lbName);
				for (String policyName : appLBSum.keySet()) {
					if (policyName.equals("time")) {
						continue;
					}
					Map<String, Object> policyLbSum = (Map<String, Object>) appLBSum.get(policyName);
					for (String server : policyLbSum.keySet()) {
						List<Object> vals = (List<Object>) policyLbSum.get(server);
						// Keeps only FRONTEND and BACKEND rows and server rows named after the
						// policy or the app.
						if (!server.equals("FRONTEND") && !server.equals("BACKEND") && !server.startsWith(policyName) && !server.startsWith(appName)) {//策略的所有主机求和
							continue;
						}
						String hostName = server;
						// Drops the prefix and one separator character: policy "web" with server
						// "web_node1" gives "node1". If that is not a cluster node, the first node
						// name the server ends with is used. Failing that, a remainder under 4
						// characters falls back to the full server name.
						if (server.startsWith(policyName) && server.length() > policyName.length()) {
							hostName = server.substring(policyName.length() + 1);
							if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
								boolean finded = false;
								for (String hn : master.zkClusterNodeTracker.clusterNodes.keySet()) {
									if (server.endsWith(hn)) {//容器名
										hostName = hn;
										finded = true;
										break;
									}
								}
								if (!finded && hostName.length() < 4) {
									hostName = server;//如果主机名太短，则直接用原名称。
								}
							}
						} else if (server.startsWith(appName) && server.length() > appName.length()) {
							hostName = server.substring(appName.length() + 1);
							if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
								boolean finded = false;
								for (String hn : master.zkClusterNodeTracker.clusterNodes.keySet()) {
									if (server.endsWith(hn)) {//容器名
										hostName = hn;
										finded = true;
										break;
									}
								}
								if (!finded && hostName.length() < 4) {
									hostName = server;//如果主机名太短，则直接用原名称。
								}
							}
						}
						Map<String, Object> appHostSum = (Map<String, Object>) appSumPolicy.get(hostName);
						if (appHostSum == null) {
							appHostSum = new HashMap<>();
							appSumPolicy.put(hostName, appHostSum);
						}
						List<Object> appPolicyIdx = new ArrayList<>();
						appHostSum.put(lbName + ":" + policyName, appPolicyIdx);
						for (int idx : haHostIndex) {
							appPolicyIdx.add(vals.get(idx));
						}
						Map<String, Map<String, Object>> _appSummary = LoadBalanceListern.lastAppSummary.get(appName);
						if (_appSummary != null && !_appSummary.isEmpty() && _appSummary.get(lbName) != null) {
							// Elapsed milliseconds since the previous snapshot for this balancer;
							// it is positive only when such a snapshot exists and is older.
							long time = (nowTime - Convert.toLong(_appSummary.get(lbName).get("time"), nowTime));//时间
							Map<String, Object> _appLBSum = _appSummary.get(lbName);
							if (_appLBSum != null && time > 0) {
								Map<String, Object> _policyLbSum = (Map<String, Object>) _appLBSum.get(policyName);
								if (_policyLbSum != null) {
									List<Object> _vals = (List<Object>) _policyLbSum.get(server);
									if (time > 0 && _vals != null && _vals.size() == vals.size()) {
										// Example: index 5 grows by 500 over 10000 ms, giving
										// 500/10000/1000 = 0.00005 at index 60. vals is the list
										// shared with the balancer's aggregate summary, so that
										// list changes too.
										long stolInt = Convert.toLong(vals.get(5), 0L) - Convert.toLong(_vals.get(5), 0L);//总连接数差值
										if (stolInt > 0) {
											vals.set(60, (double) stolInt / (double) time / (double) 1000);
										}
									}
								}
							}
						}

					}
				}
			}
			Map<String, Object> appLBStatus = new HashMap<>();
			appSumPolicy.put("LBSummaryStatus", appLBStatus);
			// Only real cluster hosts get a checkStatus. Each starts as "running" and is
			// downgraded to "error" by any policy row that has been stable for at least 60 seconds
			// and is not UP with an L4OK or L7OK check.
			for (String hostName : appSumPolicy.keySet()) {
				if (hostName.equals("FRONTEND") || hostName.equals("BACKEND") || !master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
					continue;
				}
				Map<String, Object> appHostStatus = new HashMap<>();
				appLBStatus.put(hostName, appHostStatus);
				appHostStatus.put("checkStatus", "running");
				Map<String, Object> appPolicySum = (Map<String, Object>) appSumPolicy.get(hostName);
				for (String policyName : appPolicySum.keySet()) {
					List<Object> appPolicyIdx = (List<Object>) appPolicySum.get(policyName);
					String status = appPolicyIdx.get(haHostIdxMap.get(15)).toString();//UP正常。OPEN
					String checkStatus = appPolicyIdx.get(haHostIdxMap.get(34)).toString();//L4OK
					int chkfail = Convert.toInt(appPolicyIdx.get(haHostIdxMap.get(20)), 0);//监控失败数
					int lastchg = Convert.toInt(appPolicyIdx.get(haHostIdxMap.get(21)), 0);//最近一次的状态变更到现在的时间。
					// Rows whose state changed less than 60 seconds ago are ignored; for example
					// DOWN with lastchg 30 is skipped, but DOWN with lastchg 120 gives "error".
					if (lastchg < 60) {
						continue;
					}
					if (!status.equals("UP") || (!checkStatus.equals("L4OK") && !checkStatus.equals("L7OK"))) {
						appHostStatus.put("checkStatus", "error");
					}
				}
			}
		}
		return curAppHaStatus;
	}

	/**
	 * Links the aggregate stats of each application policy to its app. Only policies with a
	 * non-zero listenType whose app is known to zkAppsTracker are used. Listen type 3 looks up the
	 * label "policyName:listenPort", e.g. "web:8080", and the stats are stored under app → lb →
	 * policyName together with the aggregate's time.
	 */
	private void calcAppLbSummary(Map<String, Map<String, Map<String, Object>>> lastAppSummary, Map<String, Object> lbConf, Map<String, Object> lbHaSum) {
		List<Map<String, Object>> listenConf = (List<Map<String, Object>>) lbConf.get("listenConf");
		String lbName = Convert.toString(lbConf.get("lbName"), "");
		for (Map<String, Object> policy : listenConf) {
			String policyName = Convert.toString(policy.get("policyName"), "");
			String appName = Convert.toString(policy.get("appName"), "");
			int listenType = Convert.toInt(policy.get("listenType"), 0);
			if (listenType == 0 || appName.isEmpty() || !master.zkAppsTracker.appConfig.containsKey(appName)) {//只选取应用的监控。
				continue;
			}
			String policyLabelName = policyName;
			if (listenType == 3) {
				String listenPort = Convert.toString(policy.get("listenPort"), "");
				policyLabelName = policyName + ":" + listenPort;
			}
			Map<String, Object> summary = (Map<String, Object>) lbHaSum.get("summary");
			// The stored map is the aggregate's own object, not a copy, so later changes to either
			// are shared.
			Map<String, Object> policyLaSum = (Map<String, Object>) summary.get(policyLabelName);
			if (policyLaSum == null || policyLaSum.isEmpty()) {
				continue;
			}
			Map<String, Map<String, Object>> appSummary = lastAppSummary.get(appName);
			if (appSummary == null) {
				appSummary = new HashMap<>();
				lastAppSummary.put(appName, appSummary);
			}
			Map<String, Object> appLBSum = appSummary.get(lbName);
			if (appLBSum == null) {
				appLBSum = new HashMap<>();
				appSummary.put(lbName, appLBSum);
			}
			synchronized (appLBSum) {
				appLBSum.put(policyName, policyLaSum);
				appLBSum.put("time", lbHaSum.get("time"));
			}

		}
	}


}
