/*
 * Installs, expands and uninstalls applications on cluster hosts over SSH, and keeps
 * ZooKeeper-held app config, DNS entries and haproxy settings in step with each change. An install
 * rewrites init.cfg and user.cfg in the temp dir and reads them back, then runs install or expand
 * through master.install. For swarm services it then sets node labels and replica counts through
 * the manager host, and finally records the install hosts and refreshes env, DNS and load-balancer
 * state. Uninstall gathers the app configs, checks the haproxy/keepalived constraint, runs
 * uninstallApp per host (in parallel when there are several), then cleans env, DNS and haproxy.
 * All shared state lives in the DaemonMaster trackers and in deployExec.clusterConfig.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.DeployLoadBalanceZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployDaemonNodesZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.LineProcess;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.utils.Convert;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance methods reach every tracker through master; the static helpers take master as a
 * parameter instead.
 */
public class DeployInstall {
	final DaemonMaster master;
	final DeployExec deployExec;

	public DeployInstall(DaemonMaster master, DeployExec deployExec) {
		this.master = master;
		this.deployExec = deployExec;
	}

	public static String getZookeeperPort(AppRolePO zkapp) {
		// Reads the clientPort service setting of the zookeeper app and falls back to "2181" when
		// it is absent.
		String port = DeployAppsZkTracker.getBaseAppServicesPort(zkapp, "clientPort", "2181");
		return port;
	}

	public static String modInstallConfFileZkUrl(AppRolePO zkapp) throws IOException {
		// Each host is prefixed with a comma and the first one is then cut off. For example, hosts
		// [a,b] on port 2181 give ",a:2181,b:2181", which becomes "a:2181,b:2181". An empty host
		// list leaves "", and substring(1) then throws StringIndexOutOfBoundsException.
		String _fzkHostUrl = "";
		String zkHostPort = getZookeeperPort(zkapp);
		for (String host : zkapp.hosts) {
			_fzkHostUrl = _fzkHostUrl + "," + host + ":" + zkHostPort;
		}

		String fzkHostUrl = _fzkHostUrl.substring(1);
		return modInstallConfFileZkUrl(fzkHostUrl);
	}

	public static String modInstallConfFileZkUrl(String fzkHostUrl) throws IOException {
		// modify zk.connect URL
		String sysConfFile = SysConfig.getConfigPath() + File.separator + SystemConstant.getSYS_CONF_FILE();

		// Rewrites the system config file line by line. Any line whose trimmed text starts with
		// zk.connect= is replaced whole, dropping its indentation and old value. Blank lines are
		// trimmed to empty, and all other lines are kept as they are. The method returns the URL
		// it was given.
		String cnt = SysConfig.readFile(sysConfFile, new LineProcess() {

			@Override
			public String processLine(String line) {
				if (line == null) {
					return line;
				}
				if (line.trim().isEmpty()) {
					return line.trim();
				}
				if (line.trim().startsWith("zk.connect=")) {
					line = "zk.connect=" + fzkHostUrl;
				}
				return line;
			}
		});
		SysConfig.writeFile(sysConfFile, cnt);
		return fzkHostUrl;
	}

	public static List<ClusterConfigPo.HostPO> sortHostPO(List<ClusterConfigPo.HostPO> hostPos) {
		if (hostPos == null || hostPos.isEmpty()) {
			return hostPos;
		}
		// Sorts in place using HostPO's natural order, so HostPO must be Comparable. The caller's
		// list must support clear and addAll, so a fixed-size list such as one from Arrays.asList
		// would throw here. The same instance is returned, and a null or empty list is returned
		// unchanged.
		ClusterConfigPo.HostPO[] hosts = hostPos.toArray(new ClusterConfigPo.HostPO[0]);
		Arrays.sort(hosts);
		hostPos.clear();
		hostPos.addAll(Arrays.asList(hosts));
		return hostPos;
	}

	public static List<String> sortString(List<String> hostList) {
		if (hostList == null || hostList.isEmpty()) {
			return hostList;
		}
		// Sorts lexicographically in place with the same in-place rules as sortHostPO.
		String[] hosts = hostList.toArray(new String[0]);
		Arrays.sort(hosts);
		hostList.clear();
		hostList.addAll(Arrays.asList(hosts));
		return hostList;
	}

	public void installApp(List<ClusterConfigPo.HostPO> hostPos, String app) throws IOException {
		// The app argument is comma-separated, so "redis,nginx" installs both; hosts are sorted
		// before the list is passed on.
		sortHostPO(hostPos);
		installApp(hostPos, Arrays.asList(app.split(",")));
	}

	public void installApp(List<ClusterConfigPo.HostPO> hostPos, List<String> apps) throws IOException {
		ClusterConfigPo clusterConfig = null;
		// Builds the cluster config from ZooKeeper for these hosts and apps. Installation follows
		// userAppClusterRoleOrder, not the order in which apps were given, and roles that were not
		// requested are skipped.
		clusterConfig = deployExec.parseInitConfigFromZK(hostPos, apps);
		List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
		for (AppRolePO appPo : userApp) {
			if (!apps.contains(appPo.appName)) {
				continue;
			}
			installApp(clusterConfig, appPo, hostPos, false, "", false);
			LogUtils.info("完成主机" + ClusterSshConfig.getHostList(hostPos) + " 上的应用" + appPo.appName + "安装");
		}
		LogUtils.info("完成应用" + apps + "安装：" + ClusterSshConfig.getHostList(hostPos));
	}

	public void installApp(ClusterConfigPo clusterConfig, AppRolePO appPo, List<ClusterConfigPo.HostPO> hostList, boolean isInitLocal,
			String clsInitType, boolean inAddNode) throws IOException {
		// The mode is chosen by comparing sizes. When appPo.hosts is the same size as hostList,
		// the app is being added. When appPo.hosts is larger, this is an expansion onto hostList;
		// for example, appPo.hosts [a,b,c] with hostList [c] is an expansion. When hostList is
		// larger, neither branch runs and only the post-steps below do.
		sortHostPO(hostList);
		boolean isExpand = appPo.hosts.size() > hostList.size();// 是普通扩容时
		boolean isAddApp = (appPo.hosts.size() == hostList.size());// 是添加应用时
		try {
			// Both files are rewritten and read back during the install, and their paths are what
			// runInstall and runExpand receive.
			String initFile = SysConfig.getTempDir() + File.separator + "init.cfg";
			String userFile = SysConfig.getTempDir() + File.separator + "user.cfg";
			clusterConfig.writeInitConfig(initFile);
			// App config files are synced to the hosts already holding the app only once the
			// master service is initialised.
			if (master.serviceIsInited()) {
				master.zkAppsTracker.syncAppConfigFiles(clusterConfig, appPo, master.zkClusterNodeTracker.getHostPos(appPo.hosts));
			}
			// The install type is 60 by default and 68 for "task" apps; it is passed unchanged to
			// runInstall or runExpand.
			int insType = 60;
			if ("task".equals(appPo.schAppServType)) {
				insType = 68;
			} else if ("service".equals(appPo.schAppServType)) {
			}
			if (isAddApp) {
				// For a new app, the install check runs first, and the registry app gets its DNS
				// entries before any script runs.
				AppInstallUtil.checkInstall(master, clusterConfig, appPo);
				if (appPo.appName.equals("registry")) {
					regAppDns(master, appPo.appName, hostList, "add");
				}
				clusterConfig.writeUserConfig(userFile);
				// 重新加载配置文件
				clusterConfig = new ClusterConfigPo(false);
				AppConfig.readClusterConfig(clusterConfig, initFile, userFile);
				// Host counts and the haproxy restart are skipped when the app is haproxy itself
				// or when the call comes from adding a node.
				if (!appPo.appName.equals("haproxy") && !inAddNode) {
					master.zkEnvTracker.fulshAppHostCnt(clusterConfig);
					// 如果没有haproxy则刷新配置文件到所有机器
					if (assertAppHaFreshFlag(appPo) && !master.zkLoadBalanceTracker.haveSystemHaproxy()) {
						// 刷新haproxy强制从管理机器服务注册
						restartHa(master, clusterConfig, hostList, false);
					}
				}
				master.install.runInstall(appPo.appName, insType, true, clsInitType, initFile, userFile);
			} else if (isExpand) {
				// 需要添加重新安装
				UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
				if (expPo == null) {
					if (isInitLocal) {
						throw new ConfigException("应用" + appPo.appName + "未配置支持扩容 ");
					} else {
						LogUtils.warn("应用" + appPo.appName + " 的初始化配置不支持扩容,添加以安装方式的扩容支持");
						expPo = new UserAppExpandRolePO();
						expPo.appName = appPo.appName;
						expPo.version = appPo.version;
						clusterConfig.configAppExpandRoleMaps.put(appPo.appName, expPo);
						clusterConfig.writeInitConfig(initFile);
					}
				}
				// Adds each target host to the expand role, without adding duplicates.
				for (ClusterConfigPo.HostPO hostPO : hostList) {
					if (!expPo.hosts.contains(hostPO.hostName)) {
						expPo.hosts.add(hostPO.hostName);
					}
				}
				AppInstallUtil.checkExpInstall(master, clusterConfig, appPo, expPo);
				clusterConfig.writeUserConfig(userFile);
				// 重新加载配置文件
				clusterConfig = new ClusterConfigPo(false);
				AppConfig.readClusterConfig(clusterConfig, initFile, userFile);

				// For swarm apps, after runExpand each new host is relabelled through the manager
				// host: "task" apps lose the label, and other apps get "<app>=true". Without a
				// manager host, only runExpand runs and a warning is logged.
				if (appPo.isSwarmService) {
					ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
					if (mhost != null) {
						master.install.runExpand(appPo.appName, insType, true, clsInitType, initFile, userFile);
						for (ClusterConfigPo.HostPO hostPO : hostList) {
							String cmd = null;
							if ("task".equals(appPo.schAppServType)) {
								cmd = "docker node update --label-rm " + appPo.appName + " " + hostPO.hostName;
								LogUtils.info("任务模式,停止主机: " + cmd);
								DeployExec.sshExecCommand(mhost, cmd);
							} else {
								cmd = "docker node update --label-add " + appPo.appName + "=true " + hostPO.hostName;
								LogUtils.info("服务模式,启动主机: " + cmd);
								String res = DeployExec.sshHostExecCommand(mhost, cmd);
								LogUtils.info(res);
							}
						}
					} else {
						LogUtils.warn("swarm 集群没有有效的管理节点,请手动解决");
						master.install.runExpand(appPo.appName, insType, true, clsInitType, initFile, userFile);
					}
				} else {
					master.install.runExpand(appPo.appName, insType, true, clsInitType, initFile, userFile);
					// 如果安装器扩容,P0配置文件以所有机器为准
					if ("installer".equals(appPo.appName)) {
						for (ClusterConfigPo.HostPO hostPO : hostList) {
							if (hostPO.hostName.equals(master.hostName)) {
								continue;
							}
							DeployExec.localExecCommand("", null, new String[] { "scp ${INSTALLER_HOME}/conf/installer.properties " + hostPO.hostName + ":${INSTALLER_HOME}/conf/",
									"ssh " + hostPO.hostName + " service deploy restart" });
						}
					}
				}
			}
			// 扩容状态下，需要判断服务模式是否启动
			if (appPo.isSwarmService && master.zkClusterNodeTracker != null) {
				ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
				if (mhost != null) {
					// 应用在安装过程中由于逻辑原因，服务需要启动的个数可能会变化
					// 这个处理有些麻烦,解析docker 安装脚本,是其set repllicates容器个数
					// 1.镜像pull下,防止节点没有下载
					// 2.尝试解析要重新设置的个数
					// 3.首次尝试为空,收集重试
					// 3.应用标签
					// 4.更新
					master.zkSwarmServicesTracker.refreshServiceInfo();
					String image = null;
					int tryTimes = 0;
					// A null image is read again from the swarm service map once a second. The
					// eleventh null read throws IOException after ten one-second waits.
					while (image == null) {
						image = SysConfig.getMapValue(master.zkSwarmServicesTracker.swarmServices.get(appPo.appName), "inspect.Spec.TaskTemplate.ContainerSpec.Image",
								null);
						if (image == null || image.isEmpty()) {
							if (++tryTimes > 10) {
								throw new IOException("app " + appPo.appName + " not in  swarm service ls");
							}
							ToolUtil.sleep(1000);
						} else {
							break;
						}
					}
					// Only images with a "/" after the first character are pulled on the target
					// hosts; for example, "reg:5000/app:1" is pulled but "app:1" is not.
					if (image.indexOf("/") > 0) {
						DeploySshCmd.execClusterCmd(hostList, "docker pull " + image, 3);
					}
					for (ClusterConfigPo.HostPO hostPO : hostList) {
						String cmd = null;
						if ("task".equals(appPo.schAppServType)) {
							cmd = "docker node update --label-rm " + appPo.appName + " " + hostPO.hostName;
							LogUtils.info("任务模式,停止主机: " + cmd);
							DeployExec.sshExecCommand(mhost, cmd);
						} else {
							cmd = "docker node update --label-add " + appPo.appName + "=true " + hostPO.hostName;
							LogUtils.info("服务模式,启动主机: " + cmd);
							String res = DeployExec.sshHostExecCommand(mhost, cmd);
							LogUtils.info(res);
						}
						// Node info in ZooKeeper is refreshed after each label change, so the
						// stored labels match Docker.
						DeployDaemonNodesZkTracker.parseNodeInfoToZK(hostPO, null);
					}
					if (appPo.swarmServiceMode.equals("replicated")) {
						Map<String, Object> swarmServiceAttr = master.zkSwarmServicesTracker.swarmServices.get(appPo.appName);
						if (swarmServiceAttr == null || swarmServiceAttr.isEmpty()) {
							// 正常情况不会进入,服务正常启动后才调用
						} else {
							String swarmServiceMode = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.MODE", "global");
							if ("replicated".equals(swarmServiceMode)) {
								// REPLICAS has the form "running/desired", for example "2/3".
								// Values that cannot be parsed fall back to 0, and a string that
								// does not split into exactly two parts is ignored.
								String REPLICAS = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.REPLICAS", "0/0");
								String[] reps = REPLICAS.split("/");
								if (reps.length == 2) {
									int runNum = Convert.toInt(reps[0], 0);
									int repNum = Convert.toInt(reps[1], 0);
									boolean newSetRepNum = false;
									// Scaling is requested in two cases. The first is expanding a
									// single-replica app by exactly one host: "1/1" with
									// appPo.hosts [a,b] and hostList [b] scales to 2. The second
									// is a desired count other than 1 that is below the host
									// count: "2/2" with three hosts scales to 3.
									if ((isExpand && repNum == 1 && (appPo.hosts.size() - hostList.size()) == 1) || // 扩容时拉起单节点的应用
											(repNum != 1 && repNum < appPo.hosts.size())) {
										newSetRepNum = true;
										repNum = appPo.hosts.size();
									}
									// When nothing is running, the service is removed and its run
									// script is re-executed on the manager, and the scale command
									// is then always sent.
									if (runNum == 0) {
										LogUtils.info(DeployExec.sshHostExecCommand(mhost, "docker service rm " + appPo.appName + "\n" + "${APP_BASE}/install/"
												+ appPo.appName + "/" + appPo.appName + "-" + appPo.version + "-run.sh", 3));
										newSetRepNum = true;
									}
									if (newSetRepNum) {
										LogUtils.info(DeployExec.sshHostExecCommand(mhost, "docker service scale " + appPo.appName + "=" + repNum));
									}
								}
							}
						}
					}
					master.zkSwarmServicesTracker.refreshServiceInfo();// 更新swrm服务配置
				}
			}
			// 如果zk未初始化,zock服务可能异常关闭,新启动的服务有可能是没有zk服务的机器
			if (appPo.appName.equals("zookeeper")) {
				if (!JsonZkSerializer.checkZkNotNull() || isExpand) {
					// 如果zk服务iP发生更改
					if (SysConfig.getZkUrlIsAuto()) {
						modInstallConfFileZkUrl(appPo);
						if (!master.isDeployactorService) {
							master.reloadConfig();
							master.initDeployExec();// 重置zk配置
						}
					}
				}
				// ?如果不允许连接zookeeper数据读写,更新部署器服务配置zookeeper才去连接
				while (!JsonZkSerializer.checkZkNotNull() || (master.isDeployactorService && master.zkClusterNodeTracker.clusterNodes.isEmpty())) {
					ToolUtil.sleep(2000);
				}
			}
			// Remote bookkeeping is skipped for a local init. When adding a node, only the
			// env-file update and the haproxy check below run.
			if (!isInitLocal) {
				if (!inAddNode) {
					Map<String, Object> appConfig = master.zkAppsTracker.appConfig.get(appPo.appName);
					@SuppressWarnings("unchecked")
					List<String> hosts = (List<String>) appConfig.get("installHost");
					if (hosts == null) {
						hosts = new ArrayList<>();
						appConfig.put("installHost", hosts);
					}
					for (ClusterConfigPo.HostPO host : hostList) {
						if (!hosts.contains(host.hostName)) {
							hosts.add(host.hostName);
						}
					}
					master.zkAppsTracker.updateToZk(appPo.appName, appPo, true);
					ToolUtil.sleep(1000);
					// The env file for the app is synced only when no manager-master node exists
					// in ZooKeeper.
					if (!JsonZkSerializer.exists(ZkConstant.MANAGER_MASTER)) {
						master.zkEnvTracker.syncEnvFile(appPo.appName, true, true);
					}
					master.zkEnvTracker.fulshAppHostCnt(false);// 刷新控制机器注册也就相应刷新所有注册
					// DNS registration is skipped only when an app is being added and its bus
					// group is "registry".
					if (!isAddApp || !appPo.appBusGroup.equals("registry")) {
						regAppDns(master, appPo.appName, hostList, "add");
					}
					if (appPo.isElasticRefreshHaproxy) {
						DeployLoadBalanceZkTracker.refreshLbAppHost(master, appPo.appName);
					}
					master.zkEnvTracker.syncEnvFile("1sobeyhive", true, true);
				}
				SyncConfigFile.updateAppEnvFileToZK(master, clusterConfig, appPo);// 刷新到注册服务
				// Change type 1 makes the load balancer add these hosts.
				autoAssertFreshHaconfig(master, appPo, hostList, 1);
			}

		} catch (Throwable e) {
			// On any failure, a non-local install reloads the app's config tracker from ZooKeeper.
			// IOExceptions are rethrown as they are, and all other throwables, including Errors,
			// are wrapped in an IOException. The finally block closes master.install in every
			// outcome.
			if (!isInitLocal) {
				master.zkAppsTracker.refreshAppConfigZkTracker(appPo.appName);
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException("install " + appPo.appName + " failed: ", e);
		} finally {
			master.install.close();
		}
	}

	/**
	 * 这个功能也是需要用户选择
	 */
	static boolean assertAppHaFreshFlag(AppRolePO appPo) {
		// "auto" defers to the app's own flag. Any other value is converted to a boolean, with the
		// app's flag as the fallback, so "false" turns refresh off for every app.
		String type = SysConfig.getElasticRefreshFlag();
		if (type.equals("auto")) {
			return appPo.isElasticRefreshHaproxy;
		}
		return Convert.toBool(type, appPo.isElasticRefreshHaproxy);
	}

	static boolean checkSystemHaConfig(DaemonMaster master, AppRolePO appPo, List<ClusterConfigPo.HostPO> hostList) throws IOException {
		boolean needRefreshSysHa = false;
		String appName = appPo.appName;
		// 系统没有haproxy且需要刷新时，校验haproxy配置中是否包含这个应用
		if (master.zkLoadBalanceTracker.haveSystemHaproxy() || !assertAppHaFreshFlag(appPo)) {
			return false;
		}
		String APP_BASE = System.getenv("APP_BASE");
		if (APP_BASE != null && !APP_BASE.isEmpty()) {
			String cnt = SysConfig.readFile(APP_BASE + "/install/haproxy/haproxy_config.sh");// 预定义文件不需要判断编码
			// Matches "check_app" or "checkApp", followed by optional spaces, then the app name;
			// for example, "check_app  user" matches for app user. The app name is placed into the
			// pattern as given.
			Pattern checkApp = Pattern.compile("((check_app *?)|(checkApp *?))" + appName); // check_app user
			Matcher m = checkApp.matcher(cnt);
			if (m.find()) {
				needRefreshSysHa = true;
			}
			// Also matches assignments such as appName=user or appName="user".
			checkApp = Pattern.compile("(appName\"?=" + appName + "\"?)");
			m = checkApp.matcher(cnt);
			if (m.find()) {
				needRefreshSysHa = true;
			}
		}
		if (!needRefreshSysHa) {
			// Falls back to scanning the haproxy app's files ending in haproxy.cfg for the app
			// name or its capitalised form, for example "user" or "User". Because the check is
			// indexOf > 0, an occurrence only at offset 0 does not count.
			DeployAppUserConfigZkTracker appConfigFile = master.zkAppsTracker.getAppConfigZK("haproxy");
			String aappName = appName.substring(0, 1).toUpperCase() + appName.substring(1);
			for (String file : appConfigFile.appFiles.keySet()) {
				if (file.endsWith("haproxy.cfg")) {
					String cnt = appConfigFile.appFiles.get(file);
					if (cnt.indexOf(appPo.appName) > 0 || cnt.indexOf(aappName) > 0) {
						needRefreshSysHa = true;
						break;
					}
				}
			}
		}
		return needRefreshSysHa;
	}

	static void autoAssertFreshHaconfig(DaemonMaster master, AppRolePO appPo, List<ClusterConfigPo.HostPO> hostList, int appChanageType) throws IOException {
		// When the system haproxy config refers to this app, the haproxy config is pushed to
		// ZooKeeper.
		if (checkSystemHaConfig(master, appPo, hostList)) {
			SyncConfigFile.updateHaproxyConfigToZk(master, 0L, false);
		}
		// Only load-balanced apps, or apps whose names start with haproxy, go on to change
		// balancer hosts.
		if (!appPo.isLoadBalance && !appPo.appName.startsWith("haproxy")) {// 保持监听中的程序
			return;
		}
		// Type 1 adds the hosts and type 2 removes them; any other value does nothing here.
		if (appChanageType == 1) {
			DeployLoadBalanceZkTracker.addHaproxyHosts(master, appPo, hostList);
		} else if (appChanageType == 2) {
			DeployLoadBalanceZkTracker.delHaproxyHosts(master, appPo, hostList);
		}
	}

	public static boolean regAppDns(DaemonMaster master, String appName, ClusterConfigPo.HostPO host, String type) {
		// DNS work happens only when the env value INSTALL_DNS is exactly "true"; otherwise the
		// method reports success without running anything.
		if (!"true".equals(master.deployExec.clusterConfig.env.get("INSTALL_DNS"))) {
			return true;
		}
		UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy");
		boolean res = true;
		if (haApp != null) {
			List<String> haHosts = haApp.hosts;
			if (!haHosts.isEmpty()) {
				List<ClusterConfigPo.HostPO> haHost = master.zkClusterNodeTracker.getHostPos(haHosts);
				try {
					ClusterConfigPo.HostPO rhost = null;
					// Picks the haproxy host that will run the DNS script. It keeps the first one,
					// then switches to the first later host that is not the target. For example,
					// with haproxy hosts [h1,h2] and target h2 it uses h1, and with target h1 it
					// uses h2.
					for (ClusterConfigPo.HostPO hostPO : haHost) {
						if (rhost == null) {
							rhost = hostPO;
						} else {
							if (host.hostName.equals(hostPO.hostName)) {
								continue;
							}
							rhost = hostPO;
							break;
						}
					}
					DeployExec.sshExecCommand(rhost, "${APP_BASE}/install/dns_app_cfg.sh " + type + " " + appName + " " + host.ip);
				} catch (Throwable e) {
					// Failures are logged and reported as false rather than thrown. A missing or
					// empty haproxy role leaves the result true.
					LogUtils.warn(type + " 应用" + appName + " " + host.hostName + " DNS注册失败", e);
					res = false;
				}
			}
		}
		return res;
	}

	public static boolean regAppDns(DaemonMaster master, String appName, List<ClusterConfigPo.HostPO> hostList, String type) {
		if (!"true".equals(master.deployExec.clusterConfig.env.get("INSTALL_DNS"))) {
			return true;
		}
		boolean res = true;
		// Every host is attempted even after one fails, and the result is false if any host
		// failed.
		for (ClusterConfigPo.HostPO host : hostList) {
			if (!regAppDns(master, appName, host, type)) {
				res = false;
			}
		}
		return res;
	}

	public static void restartHa(DaemonMaster master, ClusterConfigPo clusterConfig, boolean onyConfig) throws IOException {
		// Applies the restart to every cluster host; hosts without haproxy are filtered out in the
		// overload.
		restartHa(master, clusterConfig, clusterConfig.clusterHosts, onyConfig);
	}

	static void restartHa(ClusterConfigPo clusterConfig, ClusterConfigPo.HostPO host, boolean onyConfig) throws IOException {
		// Runs haproxy_set.sh with "true" and the onyConfig flag. Errors are written to the deploy
		// log and the error log instead of being thrown.
		String command = clusterConfig.appInstallAppPath + "/install/haproxy/haproxy_set.sh true " + onyConfig;
		DeployServlet.writeDeployLog(DeployLogsWebSocket.getPushThread(), host.hostName + " reset ha config:" + command);
		try {
			DeployExec.sshHostExecCommand(host, command, 3);
		} catch (Exception e) {
			DeployServlet.writeDeployLog(DeployLogsWebSocket.getPushThread(), "重新配置主机" + host.hostName + " haproxy服务失败 " + command + e.getMessage());
			LogUtils.error("重新配置主机" + host.hostName + " haproxy服务失败 " + command, e);
		}
	}

	public static void restartHa(DaemonMaster master, ClusterConfigPo clusterConfig, List<ClusterConfigPo.HostPO> hostList, boolean onyConfig) throws IOException {
		// Does nothing without a master or when haproxy is not a configured app; only hosts listed
		// in the haproxy role are touched.
		if (!master.haveMaster()) {
			return;
		}
		if (!clusterConfig.userAppClusterRoleTypeMaps.containsKey("haproxy")) {
			return;
		}
		UserAppRolePO app = clusterConfig.configAppRoleMaps.get("haproxy");
		int hostLen = hostList.size();
		for (int i = 0; i < hostLen; i++) {
			ClusterConfigPo.HostPO host = hostList.get(i);
			if (app.hosts.contains(host.hostName)) {
				restartHa(clusterConfig, host, onyConfig);
				// A full restart waits 10 s after each haproxy host except at the last index of
				// the list.
				if (!onyConfig) {
					if (i != hostLen - 1) {
						DeployServlet.writeDeployLog(DeployLogsWebSocket.getPushThread(), "wait 10s for restart next host haproxy");
						ToolUtil.sleep(10 * 1000);
					}
				}
			}
		}
	}

	/**
	 * shell 脚本卸载
	 */
	public void uninstallApps(ClusterConfigPo.HostPO host, List<Map<String, Object>> needUninstallApp, boolean threxp) throws IOException {
		// Names of apps that are not load-balanced are collected so that a single balancer refresh
		// covers them all at the end.
		List<String> appNames = new ArrayList<>();
		boolean isElasticRefreshHaproxy = false;
		for (Map<String, Object> appConfig : needUninstallApp) {
			String appName = "";
			// Bit 0 of insConfType selects the "app." keys and exactly 2 selects the "cluster."
			// keys; for example, 1 and 3 read app.appName, 2 reads cluster.appName, and 0 or 4
			// skip the entry.
			int insConfType = Convert.toInt(appConfig.get("insConfType"), 0);
			if ((insConfType & 0x01) == 1) {
				appName = SysConfig.getMapValue(appConfig, "app.appName", "");
			} else if (insConfType == 2) {
				appName = SysConfig.getMapValue(appConfig, "cluster.appName", "");
			} else {
				continue;
			}
			// The name is looked up among app roles, then cluster roles, and skipped if found in
			// neither.
			AppRolePO appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
			if (appPo == null) {
				appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
			}
			if (appPo == null) {
				continue;
			}
			if (appName.equals("haproxy")) {
				// 存在卸载haproxy服务，需要先将keepalived卸载
				List<String> resHost = new ArrayList<>(appPo.hosts);
				if (resHost.contains(host.hostName)) {
					resHost.remove(host.hostName);// 移除主机正在卸载的主机名
				}
				if (master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived") != null && !resHost.containsAll(master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived").hosts)) {
					throw new ConfigException("卸载haproxy后，存在未卸载的keepalived主机，影响系统使用");
				}
			}

			if (assertAppHaFreshFlag(appPo)) {
				isElasticRefreshHaproxy = true;
			}
			// The app is uninstalled first and its DNS entry removed; then either its balancer
			// hosts are deleted or the app is queued for the shared refresh.
			uninstallApp(host, appConfig, threxp);// 删除注册服务
			regAppDns(master, appName, host, "del");
			// 负载均衡处理
			if (appPo.isLoadBalance || appPo.appName.startsWith("haproxy")) {
				List<ClusterConfigPo.HostPO> hostPos = new ArrayList<>();
				hostPos.add(host);
				DeployLoadBalanceZkTracker.delHaproxyHosts(master, appPo, hostPos);
			} else {
				appNames.add(appName);
			}
		}
		// The refresh runs when any app had the refresh flag, even if the queued name list is
		// empty.
		if (isElasticRefreshHaproxy) {
			DeployLoadBalanceZkTracker.refreshLbAppHost(master, appNames.toArray(new String[0]));
		}
	}

	public void uninstallApp(ClusterConfigPo.HostPO host, Map<String, Object> uninstallApp, boolean threxp) throws IOException {
		int insConfType = Convert.toInt(uninstallApp.get("insConfType"), 0);
		String appName = "";
		String uninstallRule = "";
		String isSwarmService = "";
		if ((insConfType & 0x01) == 1) {
			appName = SysConfig.getMapValue(uninstallApp, "app.appName", "");
			uninstallRule = SysConfig.getMapValue(uninstallApp, "app.uninstallRule", "");
			isSwarmService = SysConfig.getMapValue(uninstallApp, "app.isSwarmService", "false");
		} else if (insConfType == 2) {
			appName = SysConfig.getMapValue(uninstallApp, "cluster.appName", "");
			uninstallRule = SysConfig.getMapValue(uninstallApp, "cluster.uninstallRule", "");
			isSwarmService = SysConfig.getMapValue(uninstallApp, "cluster.isSwarmService", "false");
		} else {
			return;
		}
		// SSH clients opened during this call are cached by host and all closed in the finally
		// block.
		Map<String, SshClient> sshClient = new HashMap<>();
		try {
			String appVersion;
			// If the app is in neither role map, reading its version fails, and the catch below
			// handles it like any other error.
			AppRolePO appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
			if (appPo == null) {
				appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
			}
			appVersion = appPo.version;
			// The ${APP_HOME} placeholder in the uninstall rule is replaced with the app's home
			// directory.
			uninstallRule = uninstallRule.replace("${APP_HOME}", appPo.appHome);
			boolean isDockerSwarmService = false;
			ClusterConfigPo.HostPO mhost = null;
			if (appName.equals("docker")) {
				// docker 会从集群中移除 有异常不抛出,可能已经在被移除了
				DeployExec.sshExecCommand(host, "docker swarm leave --force", sshClient);
				DeployExec.sshExecCommand(host, "service docker stop", sshClient);
				if (DaemonMaster.isSwarmCluster) {
					mhost = master.zkDaemonNodesTracker.getManagerHost();
					DeployExec.sshHostExecCommand(mhost, "docker node rm --force " + host.hostName, sshClient, 3, true);
				}
			} else {
				// Looks for a stop script under sbin, then under bin, then uses "service <app>
				// stop" for host services; an empty result means no script was found.
				String appBaseCmd = "";
				if (appBaseCmd.isEmpty()) {
					appBaseCmd = DeployServlet.testAppCmd(host, appPo.appHome + "/sbin/stop" + "_" + appPo.appName + ".sh", sshClient);
				}
				if (appBaseCmd.isEmpty()) {
					appBaseCmd = DeployServlet.testAppCmd(host, appPo.appHome + "/bin/stop" + "_" + appPo.appName + ".sh", sshClient);
				}
				if (appBaseCmd.isEmpty() && (DeployAppsZkTracker.AppType.HostService.equals(appPo.appType))) {
					appBaseCmd = "service " + appPo.appName + " stop";
				}
				if (DeployAppsZkTracker.AppType.DockerService.equals(appPo.appType)) {
					DeployExec.sshExecCommand(host, " sed -i -e \"/" + appPo.appName + "-/d\" ${LOGS_BASE}/docker/docker_containers");
				}
				// The stop command runs even when none was found.
				DeployExec.sshExecCommand(host, appBaseCmd);// 清空启动脚本不给错误提示，可能是没有这个命令而出错warn
				// 卸载容器服务
				boolean isDockerService = false;
				// For swarm apps the host's label is removed on the manager and node info
				// refreshed; a missing manager throws IOException.
				if (DeployAppsZkTracker.AppType.SwarmService.equals(appPo.appType) || "true".equals(isSwarmService)) {
					// 卸载服务
					mhost = master.zkDaemonNodesTracker.getManagerHost();
					if (mhost == null) {
						throw new IOException("swarm 集群没有有效的管理节点,请手动解决");
					}
					String command = "docker node update --label-rm  " + appName + " " + host.hostName;
					DeployExec.sshExecCommand(mhost, command);
					DeployDaemonNodesZkTracker.parseNodeInfoToZK(host, null);// 刷新节点数据
					isDockerService = true;
					isDockerSwarmService = true;
				} else if ("dockerService".equals(appPo.appType)) {
					isDockerService = true;
				}
				if (isDockerService) {
					// A configured uninstall rule replaces the default Docker cleanup. Otherwise
					// run scripts and containers are removed, selected by registry:latest for the
					// registry, by <app>:latest for swarm apps, and by <app>:<version> for the
					// rest.
					if (uninstallRule != null && !uninstallRule.isEmpty()) {
						DeployExec.sshHostExecCommand(host, uninstallRule, sshClient);
					} else {
						// 删除应用启动浪脚本
						DeployExec.sshExecCommand(host, "rm -rf ${APP_BASE}/install/" + appPo.appName + "/" + appPo.appName + "*-run.sh", sshClient);
						if ("registry".equals(appName)) {
							DeployExec.sshExecCommand(host, "docker rm -f $(docker ps -a|grep registry:latest |grep " + appName + " | awk '{print $NF}')",
									sshClient);
						} else if (isDockerSwarmService) {
							DeployExec.sshExecCommand(host, "docker rm -f $(docker ps -a|grep " + appName + ":" + "latest" + " | awk '{print $NF}')", sshClient);
						} else {
							DeployExec.sshExecCommand(host, "docker rm -f $(docker ps -a|grep " + appName + ":" + appVersion + " | awk '{print $NF}')", sshClient);
						}
						// 清理容器,没考虑跨镜像共享,可能会几个共享合并后,删除不干净,并未删除docker父镜像
						// 由于应用镜像命名规范不统一,可能换了测试镜像要删除
						if (isDockerSwarmService) {
							DeployExec.sshExecCommand(host, "docker rmi -f $(docker images  | awk '{printf(\"%s:%s\\n\", $1,$2)}'| grep -E \"" + "(" + appName + ":"
									+ "latest)" + "|" + "(" + appName + ":" + appVersion + ")\")", sshClient);
						} else {
							DeployExec.sshExecCommand(host, "docker rmi -f $(docker images  | awk '{printf(\"%s:%s\\n\", $1,$2)}'| grep -E \"" + "(" + appName + ":"
									+ appVersion + ")\")", sshClient);
						}
					}
					if (DeployAppsZkTracker.AppType.DockerService.equals(appPo.appType)) {
						DeployExec.sshExecCommand(host,
								" sed -i -e \"/" + appPo.appName + "-/d\" ${LOGS_BASE}/docker/docker_containers");
					}
				} else {
					if (uninstallRule != null && !uninstallRule.isEmpty()) {
						// For cluster-type entries the host name is appended to the rule. With no
						// rule and threxp set, every app except installer fails.
						if (insConfType == 2) {
							String resStr = DeployExec.sshHostExecCommand(host, uninstallRule + " " + host.hostName, sshClient);
							LogUtils.info(resStr);
						} else {
							String resStr = DeployExec.sshHostExecCommand(host, uninstallRule, sshClient);
							LogUtils.info(resStr);
						}
					} else if (threxp && !appName.equals("installer")) {
						throw new IOException("应用 " + appName + " 未配置卸载脚本");
					}
					// 删除服务
					String stopCmd = "systemctl stop " + appName + " > /dev/null 2>&1";
					DeployExec.sshExecCommand(host, stopCmd, sshClient, null, false);
					stopCmd = "systemctl disable " + appName + " > /dev/null  2>&1";
					DeployExec.sshExecCommand(host, stopCmd, sshClient, null, false);
				}
			}
			// 卸载应用以注册中心下线刷新
			synchronized (appPo) {
				synchronized (master.zkAppsTracker.appConfig) {
					master.zkAppsTracker.removeHost(appName, host.hostName);
					master.zkAppsTracker.updateToZk(appName);// 更新远程
				}
				appPo.notifyAll();
			}
			ToolUtil.sleep(1 * 1000);
			// What follows depends on whether other hosts still list the app.
			synchronized (master) {
				@SuppressWarnings("unchecked")
				List<String> hosts = (List<String>) master.zkAppsTracker.appConfig.get(appPo.appName).get("installHost");
				if (hosts != null && !hosts.isEmpty()) {
					// 如果zk启动的机器控制在appmanager的host集合内,这里zk不会有更新自己的配置文件,启动不会禁用自己
					List<ClusterConfigPo.HostPO> ahosts = master.zkClusterNodeTracker.getHostPos(hosts);
					// Removing a zookeeper host reconfigures ZooKeeper and restarts it on the
					// first remaining host, and records this in the order log.
					if (appPo.appName.equals("zookeeper")) {
						ToolUtil.sleep(1 * 1000);
						synchronized (appPo) {
							LogUtils.info("重启其它主机上的zk服务");
						}
						ToolUtil.sleep(1000);
						AppInstallUtil.configZookeeper(master, master.deployExec.clusterConfig, appPo);
						ToolUtil.sleep(5 * 1000);
						DeployExec.sshHostExecCommand(ahosts.get(0), "stop-zk.sh;start-zk.sh ", sshClient);
						DeployExec.writeOrderLog(System.currentTimeMillis(), "deploy", master.hostName, appName, "uninstall-restart", "stop-zk.sh;start-zk.sh ", 0,
								"");
					}
				} else {
					// When no host remains, the app's env and status are deleted. A swarm service
					// is removed through the manager, and non-balanced apps have their balancer
					// entry dropped.
					master.zkEnvTracker.deleteAppEnv(appName);
					DeployAppStatusZkTracker.deleteAppStatus(master, appName);
					if (isDockerSwarmService) {
						DeployExec.sshExecCommand(mhost, "docker service rm " + appName, sshClient);
						DeployDaemonNodesZkTracker.parseNodeInfoToZK(host, null);// 刷新节点数据
					}
					// 负载均衡处理
					if (!appPo.isLoadBalance && !appPo.appName.startsWith("haproxy")) {
						master.zkLoadBalanceTracker.uninstallAutoDeleteBalance(appName);// 生命周期结束 
					}
				}
			}
			ToolUtil.sleep(1 * 1000);
			// 卸载系统安装是不给错误提示，可能是没有命令而出错warn
			if (!"registry".equals(appPo.appName)) {
				DeployExec.sshHostExecCommand(host, "rm -rf /etc/profile.d/" + appPo.appName + ".sh", sshClient);
			}
			DeployExec.sshHostExecCommand(host, "rm -rf " + appPo.appHome, sshClient);
			DeployExec.sshHostExecCommand(host, "rm -rf " + master.deployExec.clusterConfig.appInstallDataPath + "/" + appPo.appName, sshClient);
			DeployExec.sshHostExecCommand(host, "rm -rf " + master.deployExec.clusterConfig.appInstallLogsPath + "/" + appPo.appName, sshClient);
			LogUtils.info("remove " + appPo.appName + " on " + host.hostName + " success");
		} catch (Exception e) {
			// Errors are logged. They are swallowed when threxp is false; otherwise they are
			// rethrown as IOException.
			LogUtils.warn("uninstallApp " + appName, e);
			if (!threxp) {
				return;
			}
			if (e instanceof IOException) {
				throw e;
			}
			throw new IOException(e);
		} finally {
			// Every SSH client opened for this call is closed, even after a failure.
			for (String hostk : sshClient.keySet()) {
				sshClient.get(hostk).close();
			}
		}
	}

	public void uninstallApps(List<ClusterConfigPo.HostPO> hostPos, String appNames, boolean threxp) throws Throwable {
		// The first pass collects only apps with install hosts and tags each config with its name.
		// It also checks the haproxy/keepalived rule against all hosts being removed before
		// anything is uninstalled.
		List<Map<String, Object>> needUninstallApp = new ArrayList<Map<String, Object>>();
		for (String appName : appNames.split(",")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> appConfig = master.zkAppsTracker.appConfig.get(appName);
			if (appConfig != null && !appConfig.isEmpty()) {
				@SuppressWarnings("unchecked")
				List<String> insHost = (List<String>) appConfig.get("installHost");
				if (insHost != null && !insHost.isEmpty()) {
					needUninstallApp.add(appConfig);
					appConfig.put("appName", appName);
					if (appName.equals("haproxy")) {
						// 存在卸载haproxy服务，需要先将keepalived卸载
						List<String> resHost = new ArrayList<>(insHost);
						for (ClusterConfigPo.HostPO hostPo : hostPos) {
							if (resHost.contains(hostPo.hostName)) {
								resHost.remove(hostPo.hostName);// 移除主机正在卸载的主机名
							}
						}
						if (master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived") != null && !resHost.containsAll(master.deployExec.clusterConfig.configAppRoleMaps.get("keepalived").hosts)) {
							throw new ConfigException("卸载haproxy后，存在未卸载的keepalived主机，影响系统使用");
						}
					}
				}
			}
		}
		for (Map<String, Object> appConfig : needUninstallApp) {
			if (appConfig == null) {
				continue;
			}
			@SuppressWarnings("unchecked")
			List<String> insHost = (List<String>) appConfig.get("installHost");
			if (insHost == null || insHost.isEmpty()) {
				return;
			}
			String appName = "";
			int insConfType = Convert.toInt(appConfig.get("insConfType"), 0);
			if ((insConfType & 0x01) == 1) {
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
			if (appPo == null) {
				continue;
			}
			SshRunResult runRes = new SshRunResult();
			List<SshRunEnable> runs = new ArrayList<SshRunEnable>();
			Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
			ExecutorService execPool = null;
			try {
				List<String> runHosts = new ArrayList<>();
				// Only hosts known to the cluster node tracker get tasks. Each task uninstalls
				// only if its host is in the app's installHost list when it runs.
				for (ClusterConfigPo.HostPO host : hostPos) {
					if (!master.zkClusterNodeTracker.clusterNodes.containsKey(host.hostName)) {
						continue;
					}
					runHosts.add(host.hostName);
					runs.add(new SshRunEnable(runRes, host.hostName) {

						@Override
						public void exec() throws Throwable {
							if (insHost.contains(host.hostName)) {
								DeployInstall.this.uninstallApp(host, appConfig, threxp);// 卸载中刷新
							}
						}
					});
				}
				long nowTime = System.currentTimeMillis();
				// Several tasks run on a daemon pool sized to the task count. Results are polled
				// once a second until every task reports or an error is recorded, with progress
				// logged every 10 s. A single task runs on this thread.
				if (runs.size() > 1) {
					execPool = Executors.newFixedThreadPool(runs.size(), new DefaultThreadFactory("removeAppPool", true));
					for (SshRunEnable sshRunEnable : runs) {
						execPool.submit(sshRunEnable);
					}
					int waitTime = 0;
					while (true) {// 等待结果
						if (runRes.getRes() < runs.size()) {
							if (runRes.e != null) {
								break;
							}
							ToolUtil.sleep(1000);
							if (++waitTime % 10 == 0) {
								LogUtils.info("等待 " + runRes.getRunHost(runHosts) + LangConfig.getMsg(" 执行命令完成", 273));
							}
						} else {
							break;
						}
					}
					// The first recorded error is thrown only when threxp is set.
					if (threxp && runRes.e != null) {
						throw runRes.e;
					}

				} else if (runs.size() > 0) {
					runs.get(0).exec();// 直接调用
				}
				// The sync wait allows the elapsed time plus 30 s; for example, a 12 s uninstall
				// allows 42 s. The host list is flushed when the app_hosts.sh sync does not arrive
				// in time.
				long timeOut = System.currentTimeMillis() - nowTime + 30 * 1000L;
				if (!SyncConfigFile.waitFileSync(master, nowTime, timeOut, "/etc/profile.d/app_hosts.sh")) {
					master.zkEnvTracker.fulshAppHostCnt(false);
				}
				// delEnvApp from funs.sh runs on every cluster host before the env file, DNS and
				// haproxy are updated.
				String command = ". $APP_BASE/install/funs.sh ; delEnvApp " + appName;
				DeploySshCmd.execClusterCmd(master.deployExec.clusterConfig.clusterHosts, command, 3, false);
				SyncConfigFile.updateSysEnvFileToZk(master);// 刷新配置到远程
				regAppDns(master, appName, hostPos, "del");
				LogUtils.info("remove " + appName + " on " + ClusterSshConfig.getHostList(hostPos) + " success");
				LogUtils.info("重启HA服务");
				// 如果不开启自动删除HA配置则不更新HA
				if (assertAppHaFreshFlag(appPo)) {
					DeployLoadBalanceZkTracker.refreshLbAppHost(master, appName);
				}
				// 负载均衡处理
				autoAssertFreshHaconfig(master, appPo, hostPos, 2);
			} finally {
				// Exceptions raised while closing clients or shutting down the pool are swallowed.
				try {
					for (String hostName : sshClient.keySet()) {
						sshClient.get(hostName).close();
					}
					sshClient.clear();
					execPool.shutdown();
				} catch (Exception e) {
				}
			}
		}
	}
}
