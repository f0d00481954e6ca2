package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;

public class DeployAppsZkTracker extends ZKeeperNodeTracker {

	public static class AppType {
		public static String HostService = "hostService";
		public static String DockerService = "dockerService";
		public static String SwarmService = "swarmService";
	}

	void getSwarmServiceStatus(AppRolePO appRolePO, Map<String, Object> appState) {

		Map<String, Object> swarmServiceAttr = master.zkSwarmServicesTracker.swarmServices
				.get(appRolePO.appName);
		if (appRolePO.isSwarmService) {
			if (swarmServiceAttr == null || swarmServiceAttr.isEmpty()) {
				ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
				if (mhost != null) {
					String reruncmd = "${APP_BASE}/install/" + appRolePO.appName + "/" + appRolePO.appName + "-"
							+ appRolePO.version + "-run.sh";
					try {
						LogUtils.info(DeployExec.sshHostExecCommand(mhost, reruncmd, 3));
						reruncmd = "${APP_BASE}/" + appRolePO.appName + "-" + appRolePO.version + "/" + "start_"
								+ appRolePO.appName + "_cluster.sh ";
						LogUtils.info(DeployExec.sshHostExecCommand(mhost, reruncmd, 3));
					} catch (IOException e) {
						LogUtils.error("服务不存在,重建服务: " + reruncmd, e);
					}
				}
			}
		}

		if (swarmServiceAttr == null || swarmServiceAttr.isEmpty()) {
			return;
		}
		// 排除应用
		if (appRolePO.appName.equals("docker") || appRolePO.appName.equals("haproxy")
				|| appRolePO.appName.equals("keepalived") || appRolePO.appName.equals("cayman")
				|| appRolePO.appName.equals("nump") || appRolePO.appName.equals("installer")) {
			return;
		}
		long stime = Convert.toLong(swarmServiceAttr.get("time"), 0L);
		setAppType(appRolePO, AppType.SwarmService);

		// service-mode : replicated、global
		String swarmServiceMode = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.MODE", "global");
		List<List<String>> ps = (List<List<String>>) swarmServiceAttr.get("ps");
		if (ps != null && System.currentTimeMillis() - stime > 90000) { // 90秒后的数据不再处理
			ps.clear();
		}
		int allRunnings = 0;
		int runnings = 0;
		String otherHost = "";
		if (ps != null) {
			for (List<String> hostps : ps) {
				if (master.hostName.equals(hostps.get(3))) {// 本地host
					List<List<String>> swarmServiceps = (List<List<String>>) appState.get("dockerServicePS");
					if (swarmServiceps == null) {
						swarmServiceps = new ArrayList<>();
						appState.put("dockerServicePS", swarmServiceps);
					}
					swarmServiceps.add(hostps);
					if (hostps.get(4).equals("Running")) {
						allRunnings++;
						runnings++;
					}
				} else { // 不在本机设置状态
					if (hostps.get(4).startsWith("Running")) {
						allRunnings++;
						otherHost = otherHost + "," + hostps.get(3);
					}
				}
			}
			List<List<String>> swarmServiceps = (List<List<String>>) appState.get("dockerServicePS");
			if (runnings > 0 && swarmServiceps != null) {
				/*
				 * 处理这种情况(正在运行中的进程状态是 Running，其它操作中的进程有可能在本机)
				 */
				List<List<String>> _swarmServiceps = new ArrayList(swarmServiceps);
				for (List<String> hostps : _swarmServiceps) {
					if (!hostps.get(4).equals("Running")) {
						swarmServiceps.remove(hostps);
					}
				}
			}
		}

		appState.put("serviceMode", swarmServiceMode);
		appState.put("Status", "exited");
		String REPLICAS = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.REPLICAS", "0/0");
		appState.put("replicated", REPLICAS);
		if (runnings > 0) {
			appState.put("Status", "running");
		}
		int idx = REPLICAS.indexOf("/");

		int runRep = Convert.toInt(REPLICAS.substring(0, idx), 0);
		int allRep = Convert.toInt(REPLICAS.substring(idx + 1), 0);

		if ("replicated".equals(swarmServiceMode)) {
			if (allRunnings >= allRep) {
				appState.put("Status", "running");
				if (runnings == 0) {
					appState.put("realRun", "false"); // 在其它主机运行
				}
				if (!otherHost.isEmpty()) {
					appState.put("msg", "running on other host:" + otherHost.substring(1));
				}
			}
			if (allRunnings != runRep) {
				LogUtils.warn(
						"swarmService " + appRolePO.appName + " running process with service ps num not equal "
								+ "docker ps num");
			}
			boolean newSetRepNum = false;
			if ((allRep != 1) && (allRep < appRolePO.hosts.size())) {
				newSetRepNum = true;
				allRep = appRolePO.hosts.size();
			}
			if ((runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime"))) || newSetRepNum) {
				// task 类型不自动重启
				if (!"task".equals(appRolePO.schAppServType) && master.hostName.equals(this.getAppFirstHost(appRolePO))) {
					try {
						ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
						if (mhost != null) {
							if (runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime"))) {
								int waitTime = appRolePO.restartWaitTime > 0 ? appRolePO.restartWaitTime : 600000;
								if (!appState.containsKey("restartTime") || (System.currentTimeMillis() - Convert
										.toLong(appState.get("restartTime"), 0L) > waitTime)) {
									LogUtils.info(DeployExec.sshHostExecCommand(mhost,
											"docker service rm " + appRolePO.appName + "\n"
													+ "${APP_BASE}/install/"
													+ appRolePO.appName + "/" + appRolePO.appName + "-"
													+ appRolePO.version + "-run.sh", 3));
									appState.put("restartTime", System.currentTimeMillis());
								}
								newSetRepNum = true;
							}
							if (newSetRepNum) {
								LogUtils.info(DeployExec.sshHostExecCommand(mhost,
										"docker service scale " + appRolePO.appName + "=" + allRep));
							}
						} else {
							LogUtils.error("swarm集群不健康,没有活动的master节点");
						}
					} catch (Throwable e) {
						LogUtils.error("error:" + e.getMessage(), e);
					}
				}
			} else { // 已重启或不重启，重置自动重启计时
				appState.put("restartTime", System.currentTimeMillis() - 300000L);
			}
		} else {
			// task 类型不自动重启
			if (!"task".equals(appRolePO.schAppServType) && master.hostName.equals(this.getAppFirstHost(appRolePO))) {
				// 全局模式只需检查结果:
				if ((runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime")))) {
					try {
						ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
						if (mhost != null) {
							int waitTime = appRolePO.restartWaitTime > 0 ? appRolePO.restartWaitTime : 600000;
							if (!appState.containsKey("restartTime") || (System.currentTimeMillis() - Convert
									.toLong(appState.get("restartTime"), 0L) > waitTime)) {
								LogUtils.info(DeployExec.sshHostExecCommand(mhost,
										"docker service rm " + appRolePO.appName + "\n"
												+ "${APP_BASE}/install/"
												+ appRolePO.appName + "/" + appRolePO.appName + "-" + appRolePO.version
												+ "-run.sh ", 3));
								appState.put("restartTime", System.currentTimeMillis());
							}
						} else {
							LogUtils.error("swarm集群不健康,没有活动的master节点");
						}
					} catch (Throwable e) {
						LogUtils.error("error:" + e.getMessage(), e);
					}
				} else { // 已重启或不重启，重置自动重启计时
					appState.put("restartTime", System.currentTimeMillis() - 300000L);
				}

			}
		}
	}

	/**
	 * 检查zk服务状态
	 */
	private void getZKStatus(AppRolePO appRolePO, Map<String, Object> appState) {
		String zkPort = DeployInstall.getZookeeperPort(appRolePO);
		String zkUrl = master.hostName + ":" + zkPort;
		appState.put("checkStatus", "error");

		int tryTime = 0;
		while (tryTime++ < 2) {
			try {
				ZkClient zkClient = new ZkClient(zkUrl, SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(),
						new StringZkSerializer());
				appState.put("checkStatus", "running");
				appState.put("Status", "running");
				zkClient.close();
				break;
			} catch (Throwable e) {
				LogUtils.warn("getZKStatus:connection " + zkUrl + " failed, msg:" + e.getMessage());
			}
		}

		if ("error".equals(appState.get("checkStatus"))) {
			try {
				DeployExec.localExecCommand(appRolePO.installUser, null, new String[] {
						appRolePO.appHome + "/bin/zkServer.sh stop ;" + appRolePO.appHome + "/bin/zkServer.sh start" });
			} catch (IOException e) {
			}
		}
	}

	public static boolean checkZk(String zkUrl) {
		try {
			ZkClient zkClient = new ZkClient(zkUrl, SysConfig.getZkSessionTOMS(), 5000, new StringZkSerializer());
			zkClient.close();
			return true;
		} catch (Throwable e) {
			LogUtils.warn("getZKStatus:connection " + zkUrl + " failed, msg:" + e.getMessage());
		}
		return false;
	}

	static long xinetdStartedTime = 0L;

	/**
	 * 检查应用运行状态
	 */
	@SuppressWarnings("unchecked")
	private void getAppCheckStatus(final AppRolePO appRolePO, final Map<String, Object> appState) {
		appState.put("checkStatus", "none");
		final boolean dockerPsFlag = SysConfig.getDockerPSFlag();
		String checkCmd = appRolePO.checkRule.toString();
		if (checkCmd.isEmpty()) {
			if (appRolePO.appName.equals("docker")) {
				checkCmd = "docker ps -a >/dev/null;service docker status ";
			} else if (appRolePO.appName.equals("haproxy") || "haproxy".equals(appRolePO.copyFrom)) {
				checkCmd = "service haproxy status";
			} else if (appRolePO.appName.equals("keepalived") || "keepalived".equals(appRolePO.copyFrom)) {
				checkCmd = "service keepalived status";
			} else if (appRolePO.appName.equals("cayman")) {
				checkCmd = "service cayman status";
			} else if (appRolePO.appName.equals("nump")) {
				checkCmd = "service nump status";
			} else if (appRolePO.appName.equals("installer")) {
				checkCmd = "service deploy status";
			} else {
				checkCmd = getAppLocalCtlCmd(appRolePO, "check");
			}
			if (((checkCmd == null) || checkCmd.isEmpty()) && appRolePO.appName.equals("codis")) {
				checkCmd = "${CODIS_HOME}/sbin/check_start.sh";
			}
			if (checkCmd == null || checkCmd.isEmpty()) {
				return;
			}
		}
		if (checkCmd.trim().endsWith(" wait")) {
			checkCmd = checkCmd.substring(0, checkCmd.length() - 5);
		}
		checkCmd += " 2>&1";
		appState.put("checkStatus", "error");

		checkCmd = checkCmd.replaceAll("\\$\\{APP_HOME\\}", appRolePO.appHome);
		int appClType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
				.get(appRolePO.appName);
		final String appHostService = appRolePO.appName + "PS";
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			boolean isSystemCtlServices = false, isRunningServices = false;

			@Override
			public void call(String outLine) {
				LogUtils.debug(outLine);
				if (AppType.HostService.equals(appRolePO.appType)) {
					outLine = outLine.trim();
					if (outLine.startsWith("Loaded: loaded (/usr/lib/systemd/system")) {
						isSystemCtlServices = true;
					} else if (outLine.startsWith("Active: active (running)")) {
						isRunningServices = true;
					} else if (outLine.indexOf(".service -") > 0) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						appService.put("desc", outLine.substring(outLine.indexOf(".service -") + 11).trim());
					} else if (outLine.startsWith("Main PID:")) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						outLine = outLine.substring(10);
						appService.put("Pid", outLine.substring(0, outLine.indexOf("(")).trim());
						appService.put("Cmd", outLine.substring(outLine.indexOf("(") + 1, outLine.indexOf(")")).trim());
					} else if (isSystemCtlServices && isRunningServices
							&& (outLine.startsWith("├─") || outLine.startsWith("└─"))) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						appService.put("isHostService", "true");
						Map<String, Object> subPids = (Map<String, Object>) appService.get("subPids");
						if (subPids == null) {
							subPids = new HashMap<>();
							appService.put("subPids", subPids);
						}
						if (!dockerPsFlag && appRolePO.appName.equals("docker")
								&& ((outLine.indexOf(" docker-containerd-shim ") > 0)
										|| outLine.indexOf("/usr/bin/docker-proxy ") > 0)) {
							return;
						}
						outLine = outLine.substring(2).trim();
						int idx = outLine.indexOf(" ");
						String cmd = outLine.substring(idx).trim();

						if (cmd.startsWith("sleep ") || cmd.startsWith("sudo su root") || cmd.equals("/usr/bin/bash")) {
							return;
						}
						if (appRolePO.appName.equals("installer")
								&& (cmd.equals("[expr]") || cmd.equals("[cat]") || cmd.startsWith("pstree")
										|| cmd.startsWith("sed ") || cmd.startsWith("awk ") || cmd.startsWith("grep ")
										|| cmd.startsWith("curl ") || cmd.startsWith("expr ")
										|| cmd.startsWith("/usr/bin/bash") || cmd.startsWith("/bin/bash ")
										|| cmd.startsWith("/bin/systemctl status deploy.service")
										|| cmd.startsWith("top -bc -n") || cmd.indexOf("/etc/init.d/deploy.sh") > 0
										|| cmd.startsWith("/usr/local/jdk") && cmd.indexOf("Dproc_deploy") == -1)) {
							return;
						}
						String subPid = outLine.substring(0, idx);
						subPids.put(subPid, cmd);
					}

				}
			}
		};
		if ((appClType & 1) == 1) {
			try {
				if (System.currentTimeMillis() - xinetdStartedTime > 30000
						&& (appRolePO.appName.equals("mysql") || appRolePO.appName.equals("zookeeper")
								|| appRolePO.appName.equals("mongo"))) { // 30秒执行一次
					String cmd = "systemctl start  xinetd";
					DeployExec.localExecCommand("root", null, new String[] { cmd });
					xinetdStartedTime = System.currentTimeMillis();
				}
				int res = DeployExec.localExecCommand(appRolePO.installUser, call, new String[] { checkCmd });
				LogUtils.debug("AppCheckStatus " + appRolePO.appName + "=" + checkCmd + "  res=" + res);
				if (res == 0) {
					appState.put("Status", "running");
					appState.put("checkStatus", "running");
				} else {
					appState.put("checkStatus", "error");
					if (!appState.containsKey("Status")) {
						appState.put("Status", "exited");
					}
				}
			} catch (IOException e) {
				LogUtils.error("getAppCheckStatus " + appRolePO.appName, e);
				appState.put("checkStatus", "error");
				if (!appState.containsKey("Status")) {
					appState.put("Status", "exited");
				}
			}
		} else {
			if (master.hostName.equals(appRolePO.hosts.get(0))) {
				try {
					int res = DeployExec.localExecCommand(appRolePO.installUser, call, new String[] { checkCmd });
					LogUtils.debug("AppCheckStatus " + appRolePO.appName + "=" + checkCmd + "  res=" + res);
					if (res == 0) {
						appState.put("Status", "running");
						appState.put("checkStatus", "running");
					} else {
						appState.put("checkStatus", "error");
						if (!appState.containsKey("Status")) {
							appState.put("Status", "exited");
						}
					}
				} catch (IOException e) {
					LogUtils.error("getAppCheckStatus " + appRolePO.appName, e);
					appState.put("checkStatus", "error");
					if (!appState.containsKey("Status")) {
						appState.put("Status", "exited");
					}
				}
			}
		}

	}

	void setAppType(AppRolePO appRolePO, String type) {
		if (!(AppType.SwarmService.equals(type) || AppType.DockerService.equals(type)
				|| AppType.HostService.equals(type))) {
			return;
		}
		if (type.equals(appRolePO.appType)) {
			return;
		}
		if (!master.isMaster() && !master.hostName.equals(this.getAppFirstHost(appRolePO))) {
			return;
		}

		int insConfType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
				.get(appRolePO.appName);
		appRolePO.appType = type;
		LogUtils.info("update " + appRolePO.appName + " appType=" + type);
		if ((insConfType & 1) == 1) {
			updateToZk(appRolePO.appName, "app.appType", type);
		} else if ((insConfType & 2) == 2) {
			updateToZk(appRolePO.appName, "cluster.appType", type);
		}
	}

}
