/*
 * Adds hosts to a cluster and removes them by running remote SSH commands and updating the
 * ZooKeeper-backed trackers held by the DaemonMaster. addNode builds a cluster configuration,
 * either from local hosts for a first install or from ZooKeeper for an expansion. It then prepares
 * each host through initHostSshAndLib and installs the configured apps one by one, in list order.
 * delNode uninstalls each registered host's apps in parallel tasks, then cleans helper scripts and
 * refreshes shared configuration on the hosts that remain. SSH clients are cached in a
 * per-instance map, and close() must run to release them.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.DeployLoadBalanceZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployDaemonNodesZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterJdkInstrall;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance is bound to one master and one DeployExec, and it keeps its own SSH client cache,
 * so instances do not share connections.
 */
public class DeployNodes {

	/**
	 * Supplies the ZooKeeper trackers (cluster nodes, apps, swarm services, environment,
	 * configuration files) that both add and delete paths read and update.
	 */
	final DaemonMaster master;
	final DeployExec deployExec;
	/**
	 * Only assigned by delNode when more than one host needs removal; it holds one daemon thread
	 * per host task.
	 */
	public ExecutorService execPool;

	/**
	 * SSH clients keyed by host name, filled by DeployExec.getSshClient and passed to the install
	 * helpers; close() empties it between phases so stale connections are not reused.
	 */
	final Map<String, SshClient> sshClient = new HashMap<String, SshClient>();

	/**
	 * Apps installed on a first cluster setup, in this order; the last entry receives the "end"
	 * install phase.
	 */
	public static List<String> LocalHostInitAppRoles = new ArrayList<String>();

	/**
	 * Apps installed on hosts added to an existing cluster, in this order; also passed to the
	 * load-balance refresh after an expansion.
	 */
	public static List<String> addHostInitAppRoles = new ArrayList<String>();
	static {
		// Copies the configured app name arrays into the shared static lists once, when the class
		// is loaded.
		String[] flist = SysConfig.getFirstHostInitApps();
		for (String string : flist) {
			LocalHostInitAppRoles.add(string);
		}
		flist = SysConfig.getAddHostInitApps();
		for (String string : flist) {
			addHostInitAppRoles.add(string);
		}
	}

	/**
	 * Closes every cached client and then clears the map, so later getSshClient calls must open
	 * new connections.
	 */
	public void close() {
		for (String hostName : sshClient.keySet()) {
			sshClient.get(hostName).close();
		}
		sshClient.clear();
	}

	public DeployNodes(DaemonMaster master, DeployExec deployExec) {
		this.master = master;
		this.deployExec = deployExec;
	}

	/**
	 * Runs the stop script on all given hosts at once and swallows any error, so a failed stop
	 * never aborts the caller's flow.
	 */
	public static void stopDemaon(List<HostPO> hostList) {
		try {
			DeploySshCmd.execClusterCmd(hostList, "/usr/bin/stop_hive_autostart.sh all");
		} catch (Throwable e) {
		}

	}

	/**
	 * Single-host variant that logs a failure instead of throwing.
	 */
	public static void stopDemaon(HostPO host) {
		String cmd = "/usr/bin/stop_hive_autostart.sh all";
		try {
			DeployExec.sshExecCommand(host, cmd);
		} catch (Throwable e) {
			LogUtils.error("exec:" + cmd, e);
		}
	}

	/**
	 * Starts the host's autostart script; a failure is logged and not rethrown.
	 */
	public static void startDemaon(HostPO host) {
		String cmd = "/usr/bin/start_hive_autostart.sh";
		try {
			DeployExec.sshExecCommand(host, cmd);
		} catch (Throwable e) {
			LogUtils.error("exec:" + cmd, e);
		}
	}

	/**
	 * Same as the three-argument form with no log push thread.
	 */
	public void addNode(List<HostPO> hostList, boolean isInitLocal) throws IOException {
		addNode(hostList, isInitLocal, null);
	}

	/**
	 * Two paths: isInitLocal builds a new cluster from local configuration, otherwise the hosts
	 * join a cluster whose configuration is read from ZooKeeper. Both rethrow failures as
	 * IOException.
	 */
	public void addNode(List<HostPO> hostList, boolean isInitLocal, LogBufferPush pushThread) throws IOException {
		ClusterConfigPo clusterConfig = null;
		DeployInstall deplyInstall = new DeployInstall(master, deployExec);
		if (isInitLocal) {
			try {
				// Host-count check: 1 host only warns, 2 hosts warn and then fail the even check,
				// 3 hosts pass both, and 4 hosts throw.
				if (hostList.size() < 3) {
					LogUtils.warn("最好初始化三台做集群, 小于三台可能不稳定");
				}
				if (hostList.size() % 2 == 0) {
					throw new ConfigException("请使用奇数主机数初始化集群，小于三台可能不稳定");
				}
				// Builds the cluster configuration from the local hosts and the first-setup app
				// list; the SSH and library preparation below depends on it.
				clusterConfig = ClusterConfigPoZkSerializer.parseInitConfigFromLocal(hostList, LocalHostInitAppRoles);
				initHostSshAndLib(clusterConfig, hostList);
				String clsInitType = "init";
				// Install phase per app: the first app gets "init", an app whose name equals the
				// last list entry gets "end", and the rest get "". With a one-app list, the name
				// check overrides "init", so that app gets "end".
				for (String appName : LocalHostInitAppRoles) {
					// An app name is looked up first among app roles, then among cluster roles.
					AppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
					if (appPo == null) {
						appPo = clusterConfig.configClusterRoleMaps.get(appName);
					}
					if (appName.equals(LocalHostInitAppRoles.get(LocalHostInitAppRoles.size() - 1))) {
						clsInitType = "end";
					}
					deplyInstall.installApp(clusterConfig, appPo, hostList, isInitLocal, clsInitType, true);
					clsInitType = "";
					// On multi-host clusters nump is restarted on every host after its install.
					if (hostList.size() > 1 && appPo.appName.equals("nump")) {
						DeploySshCmd.execClusterCmd(hostList, "service nump stop ; service nump start");
					}
					if (JsonZkSerializer.checkZkNotNull()) {
						master.zkLock();// 通知更新zk锁
					}
				}

				// The user config file is written only after every app is installed; the catch
				// below deletes it, so a failed init leaves no partial configuration.
				clusterConfig.writeUserConfig(SysConfig.getConfigFile());
				stopDemaon(hostList);
				LogUtils.info("完成集群节点初始化,开始将配置数据zk化... ");
				// Moves the just-written local configuration into ZooKeeper once the autostart
				// daemons are stopped.
				master.intZkFromLocalConfigInfo();
				LogUtils.info("完成集群节点初始化:" + ClusterSshConfig.getHostIpList(hostList));
			} catch (Throwable e) {
				File conFile = new File(SysConfig.getConfigFile());
				if (conFile.exists()) {
					conFile.delete();
				}
				// Keeps an IOException as-is and wraps any other Throwable, so callers only see
				// IOException.
				if (e instanceof IOException) {
					throw (IOException) e;
				} else {
					throw new IOException(e);
				}
			}

		} else {
			LogUtils.info("get clusterConfig from zk for add node:" + ClusterSshConfig.getHostIpList(hostList));
			clusterConfig = deployExec.parseInitConfigFromZK(hostList, addHostInitAppRoles);
			String initFile = SysConfig.getInitConfigFile();
			String userFile = SysConfig.getConfigFile();
			// The original init file is renamed to .org only when no backup exists yet, so
			// repeated expansions keep the first version.
			if (!new File(initFile + ".org").exists()) {
				new File(initFile).renameTo(new File(initFile + ".org"));
			}
			clusterConfig.writeInitConfig(initFile);
			clusterConfig.writeUserConfig(userFile);
			// The written files are read back into a fresh ClusterConfigPo, and that copy drives
			// host preparation; installs still use clusterConfig.
			ClusterConfigPo _clusterConfig = new ClusterConfigPo();
			clusterConfig.printDetailLog = false;
			AppConfig.readClusterConfig(_clusterConfig, initFile, userFile);
			initHostSshAndLib(_clusterConfig, hostList);
			// Registers the new hosts with the cluster node tracker before any app installs; the
			// failure path below undoes this.
			for (HostPO hostPO : hostList) {
				DaemonMaster.master.zkClusterNodeTracker.addNode(hostPO);
			}

			try {
				LogUtils.info("完成节点环境初始化:" + ClusterSshConfig.getHostIpList(hostList));
				master.zkConfigFileTracker.syncGobalConfigFile(clusterConfig, hostList);
				/**
				 * 安装基础组件
				 */
				String clsInitType = "init";

				for (String appName : addHostInitAppRoles) {
					AppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
					if (appPo == null) {
						appPo = clusterConfig.configClusterRoleMaps.get(appName);
					}
					if (appName.equals(addHostInitAppRoles.get(addHostInitAppRoles.size() - 1))) {
						clsInitType = "end";
					}

					LogUtils.info("beging to install " + appName);
					if (appName.equals("logstash")) {
						LogUtils.debug("install logstash");
					}
					deplyInstall.installApp(clusterConfig, appPo, hostList, isInitLocal, clsInitType, true);
					clsInitType = "";
					// Swarm services: polls the refreshed service info once per second for the
					// container image. Each miss increments tryTimes, and the eleventh miss
					// throws, after about ten seconds of sleeps. The image is then pulled on all
					// new hosts.
					if (appPo.isSwarmService) {
						master.zkSwarmServicesTracker.refreshServiceInfo();
						String image = null;
						int tryTimes = 0;
						while (image == null) {
							image = SysConfig.getMapValue(master.zkSwarmServicesTracker.swarmServices.get(appName),
									"inspect.Spec.TaskTemplate.ContainerSpec.Image", null);
							if (image != null && !image.isEmpty()) {
								break;
							} else {
								if (++tryTimes > 10) {
									throw new IOException("app " + appName + " not in  swarm service ls");
								}
							}
							ToolUtil.sleep(1000);
						}

						DeploySshCmd.execClusterCmd(hostList, "docker pull " + image, 3);
					}
					if (hostList.size() > 1 && appPo.appName.equals("nump")) {
						DeploySshCmd.execClusterCmd(hostList, "service nump stop ; service nump start");
					}
					// Syncs the app's ZooKeeper record: version is overwritten when it differs,
					// and appHome is rebuilt. For example, path /sobeyhive/app, app nump and
					// version 1.0 give /sobeyhive/app/nump-1.0.
					Map<String, Object> appAtr = master.zkAppsTracker.appConfig.get(appName);
					String version = Convert.toString(appAtr.get("version"), "");
					if (!appPo.version.equals(version)) {
						appAtr.put("version", appPo.version);
					}
					appAtr.put("appHome", new StringBuilder(String.valueOf(clusterConfig.appInstallAppPath)).append("/")
							.append(appPo.appName).append("-").append(appPo.version).toString());

					master.zkAppsTracker.updateToZk(appName);

					// Registers DNS for the app on the new hosts, after its ZooKeeper record is
					// updated.
					DeployInstall.regAppDns(master, appName, hostList, "add");
				}

				LogUtils.info("完成节点基础组件安装:" + ClusterSshConfig.getHostIpList(hostList));
				// Publishes node information for every cluster host, using the cached clients;
				// close() after each host drops them before the next one.
				for (HostPO host : clusterConfig.clusterHosts) {
					DeployDaemonNodesZkTracker.parseNodeInfoToZK(host, this.sshClient);
					this.close();
				}

				/*
				 * 更新负载均衡配置文件
				 */
				if (SysConfig.getElasticEnableRefreshFlag()) {
					DeployLoadBalanceZkTracker.refreshLbAppHost(master,
							addHostInitAppRoles.toArray(new String[] {}));
				}

				LogUtils.info("更新系统环境变量文件");
				// Refreshes shared system state in a fixed order (environment file, swarm info,
				// app-host file), with pauses between steps.
				SyncConfigFile.updateSysEnvFileToZk(master);
				ToolUtil.sleep(2000);
				LogUtils.info("刷新 swam服务信息");
				master.zkSwarmServicesTracker.refreshServiceInfo();
				LogUtils.info("同步应用安装主机关系文件");
				master.zkEnvTracker.fulshAppHostCnt(clusterConfig);
				ToolUtil.sleep(2000);

				LogUtils.info("重启HA服务");
				if (SysConfig.getElasticEnableRefreshFlag()) {
					SyncConfigFile.updateHaproxyConfigToZk(master, 0L, false);
				}
				LogUtils.info("完成节点添加:" + ClusterSshConfig.getHostIpList(hostList));
				// Stops the autostart daemons on the new hosts once the expansion completes.
				stopDemaon(hostList);
			} catch (Throwable e) {
				try {
					// Failure rollback: without the fail flag the hosts are only removed from the
					// cluster node tracker; with it, delNode force-removes them.
					if (!SysConfig.getAddNodeFailFlag()) {
						for (HostPO host : hostList) {
							master.zkClusterNodeTracker.removeNode(host.hostName);
						}
					} else { // 清除扩容节点
						delNode(hostList, true);
					}
				} catch (Throwable e1) {
					LogUtils.error("扩容节点失败后删除节点失败", e1);
					// When forced deletion itself fails, each host gets its services stopped and
					// its install, data and log directories removed directly, then leaves the
					// tracker.
					if (SysConfig.getAddNodeFailFlag()) {
						for (HostPO hostPO : hostList) {
							DeployExec.sshExecCommand(hostPO,
									"service deploy stop ; rm -rf /etc/init.d/deploy.sh ;service docker stop;service nump stop ;rm -rf "
											+ master.deployExec.clusterConfig.appInstallBasePath + " "
											+ master.deployExec.clusterConfig.appInstallDataPath + " "
											+ master.deployExec.clusterConfig.appInstallLogsPath);
							DaemonMaster.master.zkClusterNodeTracker.removeNode(hostPO.hostName);
						}
					}
				}
				// The original failure is rethrown after the rollback, wrapped as IOException if
				// needed.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

	}

	/**
	 * Returns the host names in list order, the form the install helpers take.
	 */
	public static List<String> convertToString(List<HostPO> hostList) {
		List<String> hostLists = new ArrayList<String>();
		for (HostPO host : hostList) {
			hostLists.add(host.hostName);
		}
		return hostLists;
	}

	/**
	 * Opens clients for every cluster host, not only hostList, then runs steps on hostList in
	 * order: directories, common libraries, SSH trust, host init script, and the JDK when
	 * configured. It ends by closing all clients.
	 */
	private void initHostSshAndLib(ClusterConfigPo clusterConfig, List<HostPO> hostList) throws IOException {
		for (HostPO host : clusterConfig.clusterHosts) {
			DeployExec.getSshClient(this.sshClient, host);
		}
		/*
		 * 初始化安装目录
		 */
		initInstallDir(clusterConfig, hostList);
		/*
		 * 安装依赖库
		 */
		List<String> hostLists = convertToString(hostList);
		InstallExec.installCommonLib(clusterConfig, this.sshClient, hostLists);
		System.gc();
		/*
		 * 设置主机间ssh免密互通
		 */
		ClusterSshConfig.runSshInit(clusterConfig, this.sshClient, hostLists);

		/**
		 * 执行主机环境初始化脚本
		 */
		InstallExec.execHostInitShell(clusterConfig, this.sshClient, hostLists);
		if (clusterConfig.isClusterInstallJDK) {
			ClusterJdkInstrall.installJDK(clusterConfig, hostLists, this.sshClient);
		}
		this.close();
	}

	/**
	 * Builds one newline-separated script of mkdir -p commands; -p keeps it from failing when
	 * directories already exist, so it can be rerun.
	 */
	public void initInstallDir(ClusterConfigPo clusterConfig, List<HostPO> hostList) throws IOException {
		String mkdirCmd = new StringBuilder("mkdir -p ").append(clusterConfig.installTempDir).append("\nmkdir -p ")
				.append(clusterConfig.appInstallAppPath).append("\nmkdir -p ")
				.append(clusterConfig.appInstallDataPath).append("\nmkdir -p ")
				.append(clusterConfig.appInstallLogsPath).append("\nmkdir -p ")
				.append(clusterConfig.appInstallAppPath).append("/install ").append("\nmkdir -p ")
				.append(ClusterConfigPo.InstallHostCfgBackDir).toString();
		for (HostPO host : hostList) {
			DeployExec.sshHostExecCommand(host, mkdirCmd, this.sshClient);
		}
	}

	/**
	 * Only hosts present in the cluster node tracker get a task; others are skipped but still
	 * removed from the tracker near the end. With forceDel, errors are logged and cleanup
	 * continues instead of aborting.
	 */
	public void delNode(List<HostPO> hostList, boolean forceDel) throws Throwable {
		final SshRunResult runRes = new SshRunResult();
		List<SshRunEnable> runs = new ArrayList<SshRunEnable>();
		// A local map that shadows the field; it is used by the docker node removal below and
		// closed in the outer finally.
		Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
		try {
			List<String> runHosts = new ArrayList<String>();
			for (final HostPO host : hostList) {
				if (!master.zkClusterNodeTracker.clusterNodes.containsKey(host.hostName)) {
					continue;
				}
				runHosts.add(host.hostName);
				runs.add(new SshRunEnable(runRes, host.hostName) {
					@Override
					public void exec() throws Throwable {
						boolean delSuccess = false;
						List<Map<String, Object>> needUninstallApp = new ArrayList<Map<String, Object>>();
						Map<String, Object> docker = null, deploy = null, paasMan = null, ka = null, ha = null;
						try {
							// Sorts this host's apps: docker, installer, paasman, keepalived and
							// haproxy are held back and appended after the others, so they are
							// uninstalled last. The installer is skipped on the master host.
							for (String appName : master.zkAppsTracker.appConfig.keySet()) {
								Map<String, Object> appConfig = master.zkAppsTracker.appConfig.get(appName);
								@SuppressWarnings("unchecked")
								List<String> installHosts = (List<String>) appConfig.get("installHost");
								if (installHosts == null) {
									continue;
								}
								if (!installHosts.contains(host.hostName)) {
									continue;
								}

								if ("docker".equals(appName)) {
									docker = appConfig;
								} else if ("installer".equals(appName)) {
									deploy = appConfig;
								} else if ("paasman".equals(appName)) {
									paasMan = appConfig;
								} else if ("keepalived".equals(appName)) {
									ka = appConfig;
								} else if ("haproxy".equals(appName)) {
									ha = appConfig;
								} else {
									needUninstallApp.add(appConfig);
								}

							}
							if (paasMan != null)
								needUninstallApp.add(paasMan);
							if (docker != null)
								needUninstallApp.add(docker);
							if (ka != null)
								needUninstallApp.add(ka);
							if (ha != null)
								needUninstallApp.add(ha);
							if (!host.hostName.equals(master.getMasterHostName()) && deploy != null) {
								needUninstallApp.add(deploy);
							}
							// Connectivity probe: a null client throws, which under forceDel leads
							// into the relation-only cleanup path.
							SshClient ssh = DeployExec.getSshClient(host);
							if (ssh == null) {
								throw new IOException(
										new StringBuilder("error:远程主机").append(host.hostName).append(" ssh不通 跳过应用删除")
												.toString());
							}
							ssh.close();
							DeployInstall ins = new DeployInstall(master, deployExec);
							ins.uninstallApps(host, needUninstallApp, !forceDel);// 卸载服务
							String installDir = Convert.toString(master.zkAppGobalTracker.gobalConfig.get("APP_BASE"),
									"/sobeyhive/app");

							// On the master host the uninstall script runs under nohup in the
							// background, so the SSH call returns without waiting for it.
							if (!host.hostName.equals(master.getMasterHostName()))
								DeployExec.sshExecCommand(host, installDir + "/install/uninstall.sh -y one ");
							else
								DeployExec.sshExecCommand(host, "nohup " + installDir
										+ "/install/uninstall.sh -y one > /tmp/uninstall.log &");
							delSuccess = true;

						} catch (Throwable e) {
							// Forced path: the list is reordered to haproxy, keepalived, the other
							// apps, docker, paasman, and finally installer, which is added even on
							// the master. This differs from the normal path.
							if (forceDel) {
								LogUtils.error("强制删除应用时异常:" + e.getMessage());
								if (paasMan != null)
									needUninstallApp.remove(paasMan);
								if (docker != null)
									needUninstallApp.remove(docker);
								if (ka != null)
									needUninstallApp.remove(ka);
								if (ha != null)
									needUninstallApp.remove(ha);
								if (deploy != null)
									needUninstallApp.remove(deploy);
								if (ka != null)
									needUninstallApp.add(0, ka);
								if (ha != null)
									needUninstallApp.add(0, ha);
								if (docker != null)
									needUninstallApp.add(docker);
								if (paasMan != null) {
									needUninstallApp.add(paasMan);
								}
								if (deploy != null)
									needUninstallApp.add(deploy);
								String appNameList = "";
								for (Map<String, Object> appConfig : needUninstallApp) {
									String appName = "";
									// The bit test selects the name key: odd values such as 1 or 3
									// read app.appName, exactly 2 reads cluster.appName, and 0, 4
									// or 6 are skipped.
									int insConfType = Convert.toInt(appConfig.get("insConfType"), 0);
									if ((insConfType & 0x1) == 1) {
										appName = SysConfig.getMapValue(appConfig, "app.appName", "");
									} else if (insConfType == 2) {
										appName = SysConfig.getMapValue(appConfig, "cluster.appName", "");
									} else {
										continue;
									}

									appNameList += appName + ",";
								}
								LogUtils.warn("强制删除应用与主机关系:" + appNameList);

								List<String> appNames = new ArrayList<String>();
								boolean isElasticRefreshHaproxy = false;
								for (Map<String, Object> appConfig : needUninstallApp) {
									String appName = "";
									int insConfType = Convert.toInt(appConfig.get("insConfType"), 0);
									if ((insConfType & 0x1) == 1) {
										appName = SysConfig.getMapValue(appConfig, "app.appName", "");
									} else if (insConfType == 2) {
										appName = SysConfig.getMapValue(appConfig, "cluster.appName", "");
									} else {
										continue;
									}
									AppRolePO appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
									if (appPo == null) {
										appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
									}
									if (appPo == null)
										continue;
									// With haproxy first in the list, this keepalived coverage
									// check runs before any app relation is removed; a failure
									// throws and stops the forced cleanup.
									if (appName.equals("haproxy")) {
										List<String> resHost = new ArrayList<String>(appPo.hosts);
										if (resHost.contains(host.hostName)) {
											resHost.remove(host.hostName);
										}
										if (master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived") != null && !resHost.containsAll(
												master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived").hosts)) {
											throw new ConfigException("卸载haproxy后，存在未卸载的keepalived主机，影响系统使用");
										}
									}
									if (DeployInstall.assertAppHaFreshFlag(appPo)) {
										isElasticRefreshHaproxy = true;
									}

									DeployInstall.regAppDns(master, appName, host, "del");
									// Load-balanced apps and haproxy variants have the host
									// removed from their haproxy entries; other apps are collected
									// for the later load-balance refresh.
									if (appPo.isLoadBalance || appPo.appName.startsWith("haproxy")) {
										List<HostPO> hostPos = new ArrayList<HostPO>();
										hostPos.add(host);
										DeployLoadBalanceZkTracker.delHaproxyHosts(master, appPo, hostPos);
									} else {
										appNames.add(appName);
									}
									// Locks appPo, then the app config map; notifyAll wakes any
									// thread waiting on appPo after the host is removed.
									synchronized (appPo) {
										synchronized (master.zkAppsTracker.appConfig) {
											LogUtils.warn("主机" + host.hostName + "不可用,直接删除应用" + appName + "与主机的关系");
											master.zkAppsTracker.removeHost(appName, host.hostName);
											master.zkAppsTracker.updateToZk(appName);
										}
										appPo.notifyAll();
									}

									// In swarm mode the host is force-removed from the swarm
									// through the manager host.
									if (appName.equals("docker")) {
										if (DaemonMaster.isSwarmCluster) {
											HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
											DeployExec.sshHostExecCommand(mhost,
													"docker node rm --force " + host.hostName, sshClient, 3, true);
										}
									}
								}
								if (isElasticRefreshHaproxy) {
									DeployLoadBalanceZkTracker.refreshLbAppHost(master,
											appNames.toArray(new String[] {}));
								}
								// Forced cleanup ends here; the finally below may remove the node
								// again.
								master.zkClusterNodeTracker.removeNode(host.hostName);// 移除集群主机zk
								return;
							} else
								throw e;

						} finally {
							// A non-master host leaves the tracker when it was forced or succeeded
							// and ZooKeeper passes testZk.
							if ((forceDel || delSuccess) && !host.hostName.equals(master.getMasterHostName())
									&& SysConfig.testZk()) {
								master.zkClusterNodeTracker.removeNode(host.hostName);// 移除集群主机zk
								ToolUtil.sleep(1000);
							}
						}

					}
				});
			}
			// More than one task: one pool thread per host, polled every second. The wait ends
			// when runRes.getRes() reaches the task count, or on the first error when not forced.
			// Hosts still running are logged every ten seconds.
			if (runs.size() > 1) {
				execPool = Executors.newFixedThreadPool(runs.size(), new DefaultThreadFactory("delNodePool", true));
				for (SshRunEnable sshRunEnable : runs) {
					execPool.submit(sshRunEnable);
				}
				int waitTime = 0;
				while (true) {
					if (runRes.getRes() < runs.size() && (forceDel || runRes.e == null)) {
						ToolUtil.sleep(1000);
						waitTime++;
						if (waitTime % 10 == 0) {
							LogUtils.info("等待 " + runRes.getRunHost(runHosts)
									+ LangConfig.getMsg(" 执行命令完成", 273));
						}
					} else {
						break;
					}
				}
				if (runRes.e != null) {
					throw runRes.e;
				}
			} else if (runs.size() > 0) {
				// A single task runs directly on the calling thread, with no pool.
				runs.get(0).exec();
			}
			ToolUtil.sleep(1000);
			List<HostPO> exHosts = master.zkClusterNodeTracker.getHostPos();
			String sedStr = "";
			String hostName;

			// Builds sed expressions that delete each removed name and its trailing space. For
			// hosts h4 and h5 this gives -e 's|h4 ||' -e 's|h5 ||'.
			for (Iterator<String> it = runHosts.iterator(); it.hasNext();) {
				hostName = it.next();
				sedStr += " -e 's|" + hostName + " ||' ";
			}

			for (HostPO host : exHosts) {
				try {
					DeployExec.sshExecCommand(host, "sed -i " + sedStr + " /bin/cmd.sh");
					DeployExec.sshExecCommand(host, "sed -i " + sedStr + " /bin/cp.sh");
				} catch (IOException e) {
					// Script cleanup errors on a remaining host only abort a non-forced delete.
					if (!forceDel)
						throw e;
				}
			}
			/**
			 * 更新全局配置文件
			 */
			LogUtils.info("刷新 swam服务信息");
			master.zkSwarmServicesTracker.refreshServiceInfo();

			LogUtils.info("更新系统环境变量文件");
			SyncConfigFile.updateSysEnvFileToZk(master);
			ToolUtil.sleep(2000);
			// Pushes the global configuration to all hosts still in the cluster configuration,
			// after the environment file update.
			master.zkConfigFileTracker.syncGobalConfigFile(master.deployExec.clusterConfig,
					master.deployExec.clusterConfig.clusterHosts);

			LogUtils.info("同步应用安装主机关系文件");
			master.zkEnvTracker.fulshAppHostCnt(master.deployExec.clusterConfig);

			LogUtils.info("重启HA服务");
			// Removes every requested host from the tracker, including ones skipped above because
			// they were not registered.
			for (HostPO host : hostList) {
				master.zkClusterNodeTracker.removeNode(host.hostName);
			}
			if (SysConfig.getElasticEnableRefreshFlag()) {
				SyncConfigFile.updateHaproxyConfigToZk(master, 0L, false);
			}

			if (SysConfig.getElasticEnableRefreshFlag()) {
				/*
				 * 刷新服务负载均衡功能
				 */
				DeployLoadBalanceZkTracker.refreshLbAppHost(master);
			}

			LogUtils.info("del node" + ClusterSshConfig.getHostIpList(hostList) + "  success");
		} finally {
			// Releases the local SSH clients and shuts down the pool; any exception here is
			// ignored so it cannot replace the result of the try block.
			try {
				for (String hostName : sshClient.keySet()) {
					sshClient.get(hostName).close();
				}
				sshClient.clear();
				execPool.shutdown();
			} catch (Exception e1) {
			}

		}
	}
}
