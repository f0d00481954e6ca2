package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployAppsZkTracker extends ZKeeperNodeTracker {

	public static class AppType {
		public static String HostService = "hostService";
		public static String DockerService = "dockerService";
		public static String SwarmService = "swarmService";
	}

	Map<String, Object> allAppStatus = new HashMap<String, Object>();

	private void getAppDockerStatus(AppRolePO appRolePO,
			Map<String, Object> appState) {
		if (master.zkDaemonNodesTracker == null) {
			return;
		}
		Map<String, Object> hostInfo = master.zkDaemonNodesTracker.deployHosts
				.get(master.hostName);
		if (hostInfo == null) {
			return;
		}
		Map<String, Object> conInspect = (Map<String, Object>) hostInfo
				.get("ContainerInspect");
		if (conInspect != null) {
			List<String> conList = new ArrayList<String>();
			for (String conName : conInspect.keySet()) {
				if (AppType.SwarmService.equals(appRolePO.appType)
						&& conName.startsWith(appRolePO.appName + ".")
						|| conName.startsWith(appRolePO.appName + "-")
						&& conName.endsWith("-" + master.hostName)) {
					conList.add(conName);
				}
			}

			if (!conList.isEmpty()) {
				Map<String, Object> ps = new HashMap<String, Object>();
				appState.put(appRolePO.appName + "PS", ps);
				String CpusetCpus = SysConfig.getMapValue(appState,
						"CpusetCpus", "");
				String memLimit = SysConfig.getMapValue(appState, "memLimit",
						"");
				String NanoCpus = SysConfig.getMapValue(appState, "NanoCpus",
						"");
				String CpuQuota = SysConfig.getMapValue(appState, "CpuQuota",
						"");
				String CpuShares = SysConfig.getMapValue(appState, "CpuShares",
						"");

				if (appRolePO.isSwarmService) {
					setAppType(appRolePO, AppType.SwarmService);
					for (String string : conList) {
						Map<String, Object> conIns = (Map<String, Object>) conInspect
								.get(string);
						ps.put(string, conIns.get("State"));
						String Status = SysConfig.getMapValue(conIns,
								"State.Status", "exited");
						if (CpusetCpus.isEmpty()) {
							CpusetCpus = SysConfig.getMapValue(conIns,
									"HostConfig.CpusetCpus", "");
						}

						if (memLimit.isEmpty()) {
							memLimit = SysConfig.getMapValue(conIns,
									"HostConfig.Memory", "");
						}
						if (NanoCpus.isEmpty()) {
							NanoCpus = SysConfig.getMapValue(conIns,
									"HostConfig.NanoCpus", "");
						}

						if (CpuQuota.isEmpty()) {
							CpuQuota = SysConfig.getMapValue(conIns,
									"HostConfig.CpuQuota", "");
						}

						if (CpuShares.isEmpty()) {
							CpuShares = SysConfig.getMapValue(conIns,
									"HostConfig.CpuShares", "");
						}

						if (Status.equals("running")) {
							appState.put("Status", "running");
						} else {
							long stopTime = InstallConstant
									.convertDateLong(SysConfig.getMapValue(
											conIns, "State.FinishedAt", ""));
							if (stopTime > 0) {
								SysConfig.setMapValue(appState,
										"State.stopTime", stopTime);
							}
						}
					}
				} else {
					setAppType(appRolePO, AppType.DockerService);
					boolean allRuning = true;
					for (String string : conList) {
						Map<String, Object> conIns = (Map<String, Object>) conInspect
								.get(string);
						ps.put(string, conIns.get("State"));
						String Status = SysConfig.getMapValue(conIns,
								"State.Status", "exited");
						if (CpusetCpus.isEmpty()) {
							CpusetCpus = SysConfig.getMapValue(conIns,
									"HostConfig.CpusetCpus", "");
						}

						if (memLimit.isEmpty()) {
							memLimit = SysConfig.getMapValue(conIns,
									"HostConfig.Memory", "");
						}
						if (NanoCpus.isEmpty()) {
							NanoCpus = SysConfig.getMapValue(conIns,
									"HostConfig.NanoCpus", "");
						}

						if (CpuQuota.isEmpty()) {
							CpuQuota = SysConfig.getMapValue(conIns,
									"HostConfig.CpuQuota", "");
						}

						if (CpuShares.isEmpty()) {
							CpuShares = SysConfig.getMapValue(conIns,
									"HostConfig.CpuShares", "");
						}

						if (!Status.equals("running")) {
							allRuning = false;
						}
						long stopTime = InstallConstant
								.convertDateLong(SysConfig.getMapValue(conIns,
										"State.FinishedAt", ""));
						if (stopTime > 0) {
							SysConfig.setMapValue(appState, "stopTime",
									stopTime);
						}
					}
					if (allRuning) {
						appState.put("Status", "running");
					} else {
						appState.put("Status", "exited");
					}
				}
				appState.put("CpusetCpus", CpusetCpus);
				appState.put("CpuQuota", CpuQuota);
				appState.put("CpuShares", CpuShares);
				appState.put("NanoCpus", NanoCpus);
				appState.put("memLimit", memLimit);
			} else {
				if (!AppType.SwarmService.equals(appRolePO.appType)) {
					setAppType(appRolePO, AppType.HostService);
				}
			}
		} else {
			Map<String, Object> appOSt = (Map<String, Object>) allAppStatus
					.get(appRolePO.appName);
			if (appOSt == null) {
				appState.put("Status", "exited");
			} else {
				Map<String, Object> appOsts = (Map<String, Object>) appOSt
						.get("State");
				String appType = SysConfig.getMapValue(appOSt, "appType",
						"none");
				appState.put("appType", appType);
				if (appType.equals(AppType.DockerService)
						|| appType.equals(AppType.SwarmService)) {
					appState.put("Status", "exited");
				} else {
					appState.put("Status",
							SysConfig.getMapValue(appOsts, "Status", "none"));
				}
			}
		}
	}

	static String appPsStatusFields[] = "pid,avgcpu,pmem,vsz,sz,rss,cputime,stime,cmd,pcpu,shr,fd_fs,fd_anon_inode,fd_pipe,fd_random,fd_socket,fd_all,netain,netaout,netin,netout,memlimit,diskar,diskaw,diskr,diskw,syscr,syscw,physr,physw,cancelw"
			.split(",");

	// 存放bash的pid ; 方便检测bash超时，并杀掉bash
	static Map<Long, BashPID> ThreadBashPID = new HashMap<Long, BashPID>();
	static long checkBashTime = 0;

	static class BashPID {
		int pid;// bash的pid;
		long stime;// 开始时间
		long timeout;// 指定 超时时间

		BashPID(int _pid, long _timeout) {
			pid = _pid;
			stime = System.currentTimeMillis();
			timeout = _timeout;
		}

		public String toString() {
			return "pid:" + pid + " timeout:" + timeout + " stime:"
					+ DateUtils.format(new Date(stime)) + " ";
		}
	}

	public static void setSubBashPid(BufferedWriter wr, BufferedReader br,
			long timeout) throws IOException {
		wr.write("echo $$ \n");
		wr.flush();
		String line = br.readLine();
		int pid = Convert.toInt(line, 0);
		BashPID bp = new BashPID(pid, timeout);
		synchronized (ThreadBashPID) {
			ThreadBashPID.put(Thread.currentThread().getId(), bp);
		}
	}

	public static void removeSubBashPid(Thread th) {
		synchronized (ThreadBashPID) {
			if (th == null) {
				ThreadBashPID.remove(Thread.currentThread().getId());
			} else {
				ThreadBashPID.remove(th.getId());
			}
		}
	}

	public static int getSubBashPid(Thread th) {
		synchronized (ThreadBashPID) {
			if (ThreadBashPID.containsKey(th.getId())) {
				BashPID bp = ThreadBashPID.get(th.getId());
				return bp.pid;
			}
			return 0;
		}
	}

	public static void checkBash() {
		long ntime = System.currentTimeMillis();
		if (ntime - checkBashTime < 1000 * 10L) {
			return;
		}
		checkBashTime = ntime;
		ArrayList<Long> thids = new ArrayList<Long>(ThreadBashPID.keySet());
		String killPids = "";
		ArrayList<Long> pids = new ArrayList<Long>();
		for (Long thid : thids) {
			BashPID bp = null;
			synchronized (ThreadBashPID) {
				bp = ThreadBashPID.get(thid);
			}
			if (bp == null) {
				continue;
			}
			if (bp.timeout <= 0) {
				continue;
			}
			if ((ntime - bp.stime) > bp.timeout) {
				LogUtils.warn("kill bash  thid:" + thid + " " + bp);
				killPids = killPids + " " + bp.pid;
				pids.add(thid);
			}
		}

		if (!killPids.trim().isEmpty()) {
			try {
				DeployExec.localExecCommand("root", null, 1L,
						new String[] { "kill -9 " + killPids });
				synchronized (ThreadBashPID) {
					for (Long long1 : pids) {
						ThreadBashPID.remove(long1);
					}
				}
			} catch (IOException e) {
				LogUtils.error("checkBash:kill -9 " + killPids + e.getMessage());
			}
		}

	}

	public static void printThreadBash() {
		ArrayList<Long> thids = new ArrayList<Long>(ThreadBashPID.keySet());
		for (Long thid : thids) {
			BashPID bp = null;
			synchronized (ThreadBashPID) {
				bp = ThreadBashPID.get(thid);
			}
			if (bp == null) {
				continue;
			}
			LogUtils.info("thid:" + thid + " " + bp);
		}

	}

	static Map<String, List<Long>> pidDiskAttr = new HashMap<String, List<Long>>();

	public static List<Long> getProcessDiskIO(String pid, BufferedWriter wr,
			BufferedReader br) throws IOException {
		String endCmd = "; echo -e '\\n==end==' \n ";
		String topPids = "cat /proc/" + pid + "/io";
		if (LogUtils.debugEnabled()) {
			LogUtils.debug("get io " + topPids);
		}
		wr.write(topPids + endCmd);
		wr.flush();
		List<Long> result = new ArrayList<Long>();// 0时间，1 字节读 ，2 字节写 ，3 系统读次数，4 系统写次数
													// 5 电脑实际读取字节数， 6 电脑实际写入字节数 7 取消写入字节数
													// 8 读速率，9 写速率

		long ntime = System.currentTimeMillis();
		result.add(ntime);
		String outLine = null;
		while ((outLine = br.readLine()) != null) {
			if (outLine.endsWith("==end==")) {
				break;
			}
			outLine = outLine.trim();
			if (outLine.isEmpty()) {
				continue;
			}
			if (outLine.startsWith("rchar:")) {
				result.add(Convert.toLong(
						outLine.substring("rchar:".length()).trim(), 0L));
			} else if (outLine.startsWith("wchar:")) {
				result.add(Convert.toLong(
						outLine.substring("wchar:".length()).trim(), 0L));
			} else if (outLine.startsWith("syscr:")) {
				result.add(Convert.toLong(
						outLine.substring("syscr:".length()).trim(), 0L));
			} else if (outLine.startsWith("syscw:")) {
				result.add(Convert.toLong(
						outLine.substring("syscw:".length()).trim(), 0L));
			} else if (outLine.startsWith("read_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("read_bytes:".length()).trim(), 0L));
			} else if (outLine.startsWith("write_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("write_bytes:".length()).trim(), 0L));
			} else if (outLine.startsWith("cancelled_write_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("cancelled_write_bytes:".length())
								.trim(), 0L));
			}
		}
		List<Long> lresult = null;
		synchronized (pidDiskAttr) {
			lresult = pidDiskAttr.get(pid);
		}
		double tz = 0;
		boolean calc = false;
		if (lresult != null) {
			tz = ntime - lresult.get(0);
			if (tz < 60 * 1000 && tz > 0) {
				calc = true;
			}
		}
		while (result.size() < 8) {
			result.add(0L);
		}
		if (calc) {
			long lrbt =  lresult.get(1);
			long lwbt =  lresult.get(2);
			long rbt =  result.get(1);
			long wbt =  result.get(2);
			long readr = (long) ((rbt-lrbt) /tz*1000);
			long readw = (long) ((wbt-lwbt) /tz*1000);
			result.add(readr);
			result.add(readw);
		} else {
			result.add(0L);
			result.add(0L);
		}
		synchronized (pidDiskAttr) {
			pidDiskAttr.put(pid, result);
		}
		return result;
	}

	public static List<Long> getSystemTcpUdpInfo(BufferedWriter wr,
			BufferedReader br) throws IOException {
		String endCmd = "; echo -e '\\n==end==' \n ";
		String topPids = "cat /proc/net/snmp |grep -E '(Tcp:|Udp:)'|grep -v 'RtoAlgorithm'|grep -v 'InDatagrams'";
		wr.write(topPids + endCmd);
		wr.flush();
		List<Long> result = new ArrayList<Long>();// 0 time, 1-9 Tcp ActiveOpens
													// .. InErrs, 10-13 Udp
													// InDatagrams, NoPorts,
													// InErrors, OutDatagrams
		long ntime = System.currentTimeMillis();
		result.add(ntime);
		String outLine = null;
		while ((outLine = br.readLine()) != null) {
			if (outLine.endsWith("==end==")) {
				break;
			}
			outLine = outLine.trim();
			if (outLine.isEmpty()) {
				continue;
			}
			if (outLine.startsWith("Tcp:")) {
				outLine = outLine.substring(4).trim();
				String[] fileds = outLine.split(" ");
				// Tcp fileds
				// "1 1251 200 13402 11287 3 173 357863 2599 0 75899 0 0 3237 1656103 266 6"
				// 14 字段 0
				// RtoAlgorithm, 1 RtoMin, 2 RtoMax, 3 MaxConn, 4 ActiveOpens,
				// 5 PassiveOpens, 6 AttemptFails, 7 EstabResets, 8 CurrEstab, 9
				// InSegs, 10 OutSegs, 11 RetransSegs, 12 InErrs, 13 OutRsts
				result.add(Convert.toLong(fileds[4], 0L));
				result.add(Convert.toLong(fileds[5], 0L));
				result.add(Convert.toLong(fileds[6], 0L));
				result.add(Convert.toLong(fileds[7], 0L));
				result.add(Convert.toLong(fileds[8], 0L));
				result.add(Convert.toLong(fileds[9], 0L));
				result.add(Convert.toLong(fileds[10], 0L));
				result.add(Convert.toLong(fileds[11], 0L));
				result.add(Convert.toLong(fileds[12], 0L));
			} else if (outLine.startsWith("Udp:")) {
				outLine = outLine.substring(4).trim();
				String[] fileds = outLine.split(" ");
				// Udp fileds
				// 8 fileds 0 InDatagrams, 1 NoPorts, 2 InErrors, 3 OutDatagrams
				result.add(Convert.toLong(fileds[0], 0L));
				result.add(Convert.toLong(fileds[1], 0L));
				result.add(Convert.toLong(fileds[2], 0L));
				result.add(Convert.toLong(fileds[3], 0L));
			}
		}

		return result;
	}

	private void getAppResourcesStatus(AppRolePO appRolePO,
			Map<String, Object> appState, Map<String, Object> appResStatus) {

		List<Map<String, Object>> appResList = new ArrayList<Map<String, Object>>();
		if (DeployAppResourcesZkTracker.resourceZkSize > 1) {
			Map<String, Object> appOSt = (Map<String, Object>) allAppStatus
					.get(appRolePO.appName);
			if (appOSt != null) {
				Object res = appOSt.get("Resources");
				if (res instanceof Map) {
					Map<String, Object> _res = (Map<String, Object>) res;
					if (_res.containsKey("res")) {
						appResList.addAll((List<Map<String, Object>>) _res
								.get("res"));
					}
				} else if (res instanceof List) {
					appResList.addAll((List<Map<String, Object>>) res);
				}

				while (appResList.size() >= DeployAppResourcesZkTracker.resourceZkSize) {
					appResList.remove(0);
				}
				// 有些空资料
				List<Map<String, Object>> delList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> object : appResList) {
					if (object.size() <= 1) {
						delList.add(object);
					}
				}
				if (!delList.isEmpty()) {
					appResList.removeAll(delList);
				}

			}
		}
		try {
			Map<String, Object> res = new HashMap<String, Object>();
			if (AppType.DockerService.equals(appRolePO.appType)
					|| AppType.SwarmService.equals(appRolePO.appType)) {
				getDockerAppResources(appRolePO, res, appState);
			} else {
				getHostsAppResources(appRolePO, res, appState);
			}
			appResList.add(res);
			res.put("time", System.currentTimeMillis());
			appResStatus.put("fields", appPsStatusFields);
			appResStatus.put("res", appResList);
		} catch (Throwable e) {
			LogUtils.warn("getAppResourcesStatus ", e);
		}
	}

	static Map<String, AppPids> APPContainerPid = new HashMap<String, AppPids>();

	static class AppPids {
		int mpid; // 容器的主PID
		String subPids;
		long time;
	}
}
