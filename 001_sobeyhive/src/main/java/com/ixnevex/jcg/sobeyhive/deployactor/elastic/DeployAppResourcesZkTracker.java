/*
 * Keeps, for one ZooKeeper node whose children are host names, each host's parsed JSON status in
 * appStatus. After the initial load, each update clones the new data and turns cumulative network
 * counters in the newest resource sample into deltas and per-second rates, then passes the clone
 * to MetricsOutputServer. The stored host map is then refilled in place with the raw new data, so
 * the next update compares against raw counters. Paths ending in "system" take the host-level
 * branch; other paths also record process-to-app names in the static hostContainerAppMap that
 * getAppName reads.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployAppResourcesZkTracker extends ZKeeperNodeTracker {
	/**
	 * 每个主机应用资源 {hostName=>appRes}
	 */
	public Map<String, Object> appStatus = new HashMap<String, Object>();
	/**
	 * When these two sizes differ, subNodeDataChanged keeps a rolling res history trimmed to
	 * resourceApiSize instead of taking each update's res list as sent.
	 */
	public static final int resourceZkSize = SysConfig.getResourceZkSize();
	public static final int resourceApiSize = SysConfig.getResourceApiSize();

	/**
	 * hostName => (process or container name => app name), filled by subNodeDataChanged for
	 * non-system, non-HostService apps; static, so all tracker instances share it.
	 */
	public static Map<String, Map<String, String>> hostContainerAppMap = new HashMap<String, Map<String, String>>();

	/**
	 * Returns "" when the host has no map, or null when the host map lacks the name and the
	 * "ha-ha" fallback does not apply.
	 */
	public static String getAppName(String hostName, String containerName) {
		Map<String, String> hostConPs = hostContainerAppMap.get(hostName);
		String appName = "";
		if (hostConPs != null)
			appName = hostConPs.get(containerName);
		// The fallback needs "ha-ha" at a position after 0 and at least three dash-separated
		// segments.
		if ((appName == null || appName.isEmpty()) && containerName.indexOf("ha-ha") > 0) {
			// 取容器名中第三段作为应用名
			String[] names = containerName.split("-");
			appName = names[2];
		}
		return appName;
	}

	public DeployAppResourcesZkTracker(String node, DaemonMaster master) {
		super(node, master);
	}

	@Override
	public void start() {
		// The listener is started before the initial read so changes made during the read are not
		// missed.
		enableListener(true, true);
		startListener();
		// During this initial pass subNodeDataChanged only stores raw host data, because
		// isFirstInit is still set.
		if (JsonZkSerializer.exists(path)) {
			nodeChildrenChanged(JsonZkSerializer.getChildren(path));
			// Restart bookkeeping (restartTime, checkFallTimes, stopTime) is cleared from each
			// loaded host's State, but only when restartTime is present.
			for (String hostName : appStatus.keySet()) {
				Map<String, Object> ho = (Map<String, Object>) appStatus.get(hostName);
				Map<String, Object> state = (Map<String, Object>) ho.get("State");
				if (state != null && state.containsKey("restartTime")) {
					state.remove("restartTime");
					state.remove("checkFallTimes");
					state.remove("stopTime");
				}
			}
		}
		// From here on, updates go through the delta and metrics path.
		isFirstInit = false;
	}

	@Override
	public void nodeChildrenChanged(List<String> childs) {
		// A null or empty child list drops every stored host.
		if (childs == null || childs.isEmpty()) {
			appStatus.clear();
		} else {
			for (String host : childs) {
				// A non-master node tracks only its own host.
				if (!master.isMaster() && !master.hostName.equals(host))
					continue;
				// Hosts already stored are skipped; their later updates arrive through
				// subNodeDataChanged.
				if (appStatus.containsKey(host))
					continue;
				// A host absent from a non-empty cluster map has its znode deleted; when the
				// cluster map is empty every host is accepted.
				if (!master.zkClusterNodeTracker.clusterNodes.isEmpty() && !master.zkClusterNodeTracker.clusterNodes.containsKey(host)) {
					JsonZkSerializer.delete(path + "/" + host);
				} else {
					startSubListener(host);
					subNodeDataChanged(host, JsonZkSerializer.readData(path + "/" + host));
				}
			}
		}
	}

	/**
	 * <pre>
	 * AppRolePO.getContainerResourcesColumnName() =
	 * 1=pTime ,2=rTime ,3=time ,4=cpuUsage ,5=memUsage ,6=memLimit ,7=memRtaio ,8=swapLimit ,9=swapRatio
	 * 10=blkRead ,11=blkWrite ,12=ifName ,13=netInaderss,14=netInMask ,15=netIn   ,16=netOut
	 * 17=recv    ,18=send 
	 * 19=recvPs  ,20=sendPs  
	 * 21=ifNameIn,22=recvByte,23=recvPk,24=recvBytePs ,25=recvPkPs  ,26=senErr   ,27=recErr
	 * 28=drop    29=fifo     ,30=frame ,31=compressed ,32=multicast 33=ifNameOut ,34=sendByte
	 * 35=sendPk  ,36=colls   ,37=carrier  
	 * 38=sendBytePs,39=sendPkPs
	 * </pre>
	 *
	 * @param newConRow
	 * @param lastConRow
	 * @param fildIdx
	 */
	public static void setLong(List<Object> newConRow, List<Object> lastConRow, int fildIdx) {
		// Replaces field fildIdx with its increase since lastConRow, e.g. new 1500 and last 1000
		// give 500. A drop (counter reset) gives 0, no previous row gives 0, and a row too short
		// leaves the field untouched. Failures are logged and swallowed.
		try {
			int len = newConRow.size();
			if (len > fildIdx) {
				long n = 0, l = 0;
				if (lastConRow != null) {
					n = Convert.toLong(newConRow.get(fildIdx), 0);
					l = 0;
					// A shorter previous row counts as 0, so the absolute value is kept.
					if (lastConRow.size() > fildIdx)
						l = Convert.toLong(lastConRow.get(fildIdx), 0);
					if (n < l)
						n = 0;
					else
						n = n - l;
					newConRow.set(fildIdx, n);
				} else
					newConRow.set(fildIdx, 0l);
			}
		} catch (Throwable e) {
			LogUtils.error("setLong fildIdx=" + fildIdx, e);
		}
	}

	public static void setLong(Map<String, Object> newConRow, Map<String, Object> lastConRow, String key) {
		// Same delta rule as the list form, keyed by name; missing or non-numeric values convert
		// to 0.
		try {
			long n = 0, l = 0;
			if (lastConRow != null) {
				n = Convert.toLong(newConRow.get(key), 0);
				l = Convert.toLong(lastConRow.get(key), 0);
				if (n < l)
					n = 0;
				else
					n = n - l;
				newConRow.put(key, n);
			} else
				newConRow.put(key, 0l);
		} catch (Throwable e) {
			LogUtils.error("setLong key=" + key, e);
		}
	}

	/**
	 * Writes the delta under nf while leaving the raw counter under key, so the row keeps both.
	 */
	public static void setLong(Map<String, Object> newConRow, Map<String, Object> lastConRow, String key, String nf) {
		try {
			long n = 0, l = 0;
			if (lastConRow != null) {
				n = Convert.toLong(newConRow.get(key), 0);
				l = Convert.toLong(lastConRow.get(key), 0);
				if (n < l)
					n = 0;
				else
					n = n - l;
				newConRow.put(nf, n);
			} else
				newConRow.put(nf, 0l);
		} catch (Throwable e) {
			LogUtils.error("setLong key=" + key + "=>" + nf, e);
		}
	}

	/**
	 * Rate = delta in column ai divided by seconds, written to column i only if larger than its
	 * current value. E.g. delta 5000 over 2.5 s gives 2000; a current 1500 becomes 2000, a current
	 * 2500 stays.
	 */
	void setCompValue(double stime, List<Object> newConRow, int ai, int i) {
		if (newConRow.size() <= ai || newConRow.size() <= i)
			return;
		long netain = Convert.toLong(newConRow.get(ai), 0);
		netain = (long) (netain / stime);
		long netin = Convert.toLong(newConRow.get(i), 0);
		if (netain > netin)
			newConRow.set(i, netain);
	}

	/**
	 * Compares only the last sample of each res list; "time" values are milliseconds, so stime is
	 * seconds between samples.
	 */
	void calcAppNetDisk(String hostName, List<Object> newResList, List<Object> lastResList) {
		try {
			Map<String, Object> lastLogRes = null, newLogRes = null;
			if (lastResList != null && !lastResList.isEmpty())
				lastLogRes = (Map<String, Object>) lastResList.get(lastResList.size() - 1);
			if (newResList != null && !newResList.isEmpty())
				newLogRes = (Map<String, Object>) newResList.get(newResList.size() - 1);
			if (newLogRes == null || newLogRes.isEmpty())
				return;
			long ntime = Convert.toLong(newLogRes.get("time"), 0);
			double stime = 0;
			// With no previous sample stime stays 0 and the rate step is skipped.
			if (lastLogRes != null) {
				long ltime = Convert.toLong(lastLogRes.get("time"), 0);
				stime = ((double) ntime - ltime) / 1000.0;
			}
			// A map value holds pid rows per container and a list value is a single row; other
			// values are ignored.
			for (String conName : newLogRes.keySet()) {
				Object obj = newLogRes.get(conName);
				if (obj instanceof Map) {
					Map<String, Object> newConAttrs = (Map<String, Object>) obj;
					Map<String, Object> lastConAttrs = null;
					if (lastLogRes != null)
						lastConAttrs = (Map<String, Object>) lastLogRes.get(conName);
					for (String pidName : newConAttrs.keySet()) {
						List<Object> lastConRow = null;
						if (lastConAttrs != null)
							lastConRow = (List<Object>) lastConAttrs.get(pidName);
						List<Object> newConRow = (List<Object>) newConAttrs.get(pidName);
						// Cumulative columns 17, 18, 22, 23 and 26–30 become deltas; a missing
						// previous row zeroes them.
						setLong(newConRow, lastConRow, 17);
						setLong(newConRow, lastConRow, 18);

						setLong(newConRow, lastConRow, 22);
						setLong(newConRow, lastConRow, 23);
						setLong(newConRow, lastConRow, 26);
						setLong(newConRow, lastConRow, 27);

						setLong(newConRow, lastConRow, 28);
						setLong(newConRow, lastConRow, 29);
						setLong(newConRow, lastConRow, 30);

						// Rate columns 19, 20, 24 and 25 are derived from the deltas in 17, 18, 22
						// and 23.
						if (stime > 0) {
							setCompValue(stime, newConRow, 17, 19);
							setCompValue(stime, newConRow, 18, 20);
							setCompValue(stime, newConRow, 22, 24);
							setCompValue(stime, newConRow, 23, 25);
						}
					}
				} else if (obj instanceof List) {
					List<Object> newConRow = (List<Object>) obj;
					List<Object> lastConRow = null;
					if (lastLogRes != null)
						lastConRow = (List<Object>) lastLogRes.get(conName);
					setLong(newConRow, lastConRow, 17);
					setLong(newConRow, lastConRow, 18);

					setLong(newConRow, lastConRow, 22);
					setLong(newConRow, lastConRow, 23);
					setLong(newConRow, lastConRow, 26);
					setLong(newConRow, lastConRow, 27);

					setLong(newConRow, lastConRow, 28);
					setLong(newConRow, lastConRow, 29);
					setLong(newConRow, lastConRow, 30);

					if (stime > 0) {
						setCompValue(stime, newConRow, 17, 19);
						setCompValue(stime, newConRow, 18, 20);
						setCompValue(stime, newConRow, 22, 24);
						setCompValue(stime, newConRow, 23, 25);
					}
				}
			}
		} catch (Throwable e) {
			LogUtils.error("calcAppNetDisk hostName=" + hostName, e);
		}
	}

	void calcSysNetDisk(String hostName, List<Object> newResList, List<Object> lastResList) {
		try {
			Map<String, Object> lastLogRes = null, newLogRes = null;
			if (lastResList != null && !lastResList.isEmpty())
				lastLogRes = (Map<String, Object>) lastResList.get(lastResList.size() - 1);
			if (newResList != null && !newResList.isEmpty())
				newLogRes = (Map<String, Object>) newResList.get(newResList.size() - 1);
			if (newLogRes == null || newLogRes.isEmpty())
				return;
			long ntime = Convert.toLong(newLogRes.get("time"), 0);
			double stime = 0;
			if (lastLogRes != null) {
				long ltime = Convert.toLong(lastLogRes.get("time"), 0);
				stime = ((double) ntime - ltime) / 1000.0;
			}
			// Per interface, each raw counter gets a delta under a new name (receivebytes to recv,
			// and so on).
			Map<String, Map<String, Object>> nowNetdev = (Map) SysConfig.getMapValue(newLogRes, "sysInfo.netdev");
			Map<String, Object> lastNetdev = (Map<String, Object>) SysConfig.getMapValue(lastLogRes, "sysInfo.netdev");
			if (nowNetdev != null && !nowNetdev.isEmpty()) {
				for (String infName : nowNetdev.keySet()) {
					Map<String, Object> nowInfAttr = nowNetdev.get(infName);
					Map<String, Object> lastInfAttr = (Map<String, Object>) SysConfig.getMapValue(lastNetdev, infName);
					setLong(nowInfAttr, lastInfAttr, "receivebytes", "recv");
					setLong(nowInfAttr, lastInfAttr, "transmitbytes", "send");
					setLong(nowInfAttr, lastInfAttr, "receivepackets", "recvpkt");
					setLong(nowInfAttr, lastInfAttr, "receivemulticast", "recvmulcat");
					setLong(nowInfAttr, lastInfAttr, "receiveerrs", "recverrs");
					setLong(nowInfAttr, lastInfAttr, "transmiterrs", "senderrs");
					setLong(nowInfAttr, lastInfAttr, "transmitpackets", "sendpkt");
				}
			}
			// topPs rows are compared with the per-host pid cache rather than with the previous
			// sample.
			List<List<Object>> nowTopPs = (List<List<Object>>) SysConfig.getMapValue(newLogRes, "topPs");
			if (nowTopPs != null && !nowTopPs.isEmpty()) {
				Map<Object, List<Object>> hostPids = (Map) HostTopPids.get(hostName);
				if (hostPids == null) {
					hostPids = new HashMap<Object, List<Object>>();
					HostTopPids.put(hostName, hostPids);
				}
				for (List<Object> nrow : nowTopPs) {
					// Element 0 of a row is the pid used as cache key.
					Object pid = nrow.get(0);
					if (hostPids.containsKey(pid)) {
						List<Object> lrow = hostPids.get(pid);
						// The raw copy is cached before setLong changes nrow, so the next
						// comparison uses raw counters.
						hostPids.put(pid, new ArrayList<Object>(nrow));
						setLong(nrow, lrow, 17);
						setLong(nrow, lrow, 18);

						setLong(nrow, lrow, 22);
						setLong(nrow, lrow, 23);
						setLong(nrow, lrow, 26);
						setLong(nrow, lrow, 27);

						setLong(nrow, lrow, 28);
						setLong(nrow, lrow, 29);
						setLong(nrow, lrow, 30);

						if (stime > 0) {
							setCompValue(stime, nrow, 17, 19);
							setCompValue(stime, nrow, 18, 20);
							setCompValue(stime, nrow, 22, 24);
							setCompValue(stime, nrow, 23, 25);
						}
					} else {
						// A pid seen for the first time has all its counters zeroed and gets no
						// rate.
						hostPids.put(pid, new ArrayList<Object>(nrow));
						setLong(nrow, null, 17);
						setLong(nrow, null, 18);

						setLong(nrow, null, 22);
						setLong(nrow, null, 23);
						setLong(nrow, null, 26);
						setLong(nrow, null, 27);

						setLong(nrow, null, 28);
						setLong(nrow, null, 29);
						setLong(nrow, null, 30);
					}
				}
			}
		} catch (Throwable e) {
			LogUtils.error("calcSysNetDisk hostName=" + hostName, e);
		}
	}

	/**
	 * hostName => (pid => raw row from the latest sample); static, so all instances share it.
	 */
	static Map<String, Object> HostTopPids = new HashMap<String, Object>();

	@Override
	public void subNodeDataChanged(String node, Object dataO) {
		if (!master.isMaster() && !master.hostName.equals(node))
			return;
		// The app name is the last segment of this tracker's path.
		String appName = path.substring(path.lastIndexOf('/') + 1);
		Map<String, Object> hostS = JsonZkSerializer.deserialize(dataO.toString(), Map.class, 2);
		if (hostS == null)
			return;
		// During the initial load the raw data is only stored.
		if (isFirstInit) {
			appStatus.put(node, hostS);
			return;
		}
		try {
			Map<String, Object> ho = null;
			boolean comRes = false;
			if (!path.endsWith("system")) {
				// calc containerName:appName
				AppRolePO app = master.zkAppsTracker == null ? null : master.zkAppsTracker.getAppPo(appName);
				// HostService apps get no process-to-app mapping.
				if (master.zkAppsTracker != null && app != null && !DeployAppsZkTracker.AppType.HostService.equals(app.appType)) {
					synchronized (hostContainerAppMap) {
						Map<String, String> hostContainerApp = hostContainerAppMap.get(node);
						if (hostContainerApp == null) {
							hostContainerApp = new HashMap<String, String>();
							hostContainerAppMap.put(node, hostContainerApp);
						}
						// Names under "State.<app>PS" that start with "<app>-" or "<app>." map to
						// the app, e.g. app "web" maps "web-1" but not "webx".
						Map<String, String> hostAppPs = (Map<String, String>) SysConfig.getMapValue(hostS, "State." + appName + "PS");
						if (hostAppPs != null) {
							for (String psName : hostAppPs.keySet()) {
								if (psName.startsWith(appName + "-") || psName.startsWith(appName + ".")) {
									hostContainerApp.put(psName, appName);
								}
							}
						}
					}
				}
			}
			synchronized (appStatus) {
				// The first data for a host is only stored, with nothing to compare against.
				if (!appStatus.containsKey(node)) {
					appStatus.put(node, hostS);
				} else {
					try {
						ho = (Map<String, Object>) appStatus.get(node);
						comRes = true;
						// Deltas and metrics work on a clone, so appStatus keeps raw counters for
						// the next update; lastResList is read before ho is refilled.
						Map<String, Object> appStatusHostLog = InstallConstant.clone(hostS, Map.class);
						List<Object> lastResList = (List<Object>) SysConfig.getMapValue(ho, "Resources.res");
						List<Object> newResList = (List<Object>) SysConfig.getMapValue(appStatusHostLog, "Resources.res");
						if (path.endsWith("system")) {
							calcSysNetDisk(node, newResList, lastResList);
							MetricsOutputServer.add(1, node, appStatusHostLog);
						} else {
							calcAppNetDisk(node, newResList, lastResList);
							MetricsOutputServer.add(0, path + ":" + node, appStatusHostLog);
						}
					} catch (Throwable e) {
						LogUtils.warn("skip appStatus log:" + appName, e);
					}
				}
			}
			// Stops here when the host was new or the comparison step did not start.
			if (ho == null || !comRes)
				return;
			// Contents are replaced in place so holders of this map, such as allAppStatus readers,
			// see the new data.
			synchronized (ho) {
				// The old Resources is taken before clear() so its history can be restored.
				Map<String, Object> Resources = (Map<String, Object>) ho.get("Resources");
				ho.clear();
				ho.putAll(hostS);
				// 恢复OLD
				if (Resources != null)
					try {
						List<Object> oldRes = (List<Object>) Resources.get("res");
						if (oldRes != null) {
							// The old res list is reinstated and only the newest sample appended,
							// then trimmed from the front: with resourceApiSize 10, 10 items
							// become 11, then the oldest is removed.
							if (resourceZkSize != resourceApiSize) {
								synchronized (oldRes) {
									List<Object> newRes = (List<Object>) SysConfig.getMapValue(ho, "Resources.res");
									if (newRes != null) {
										Resources = (Map<String, Object>) ho.get("Resources");
										Resources.put("res", oldRes);
										oldRes.add(newRes.get(newRes.size() - 1));
										while (oldRes.size() > resourceApiSize)
											oldRes.remove(0);
									}
								}
							}
						}
					} catch (Throwable e) {
						LogUtils.warn("appStatus check error:" + appName, e);
					}
			}
		} catch (Throwable e) {
			// On failure the raw new data is stored so the host is still tracked.
			LogUtils.warn("appStatus check error:" + appName, e);
			if (hostS != null)
				appStatus.put(node, hostS);
		}
	}

	@Override
	public void subNodeDeleted(String node) {
		// Under the appStatus lock the host is dropped and its listener stopped.
		synchronized (appStatus) {
			appStatus.remove(node);
			stopSubListener(node);
		}
	}

}
