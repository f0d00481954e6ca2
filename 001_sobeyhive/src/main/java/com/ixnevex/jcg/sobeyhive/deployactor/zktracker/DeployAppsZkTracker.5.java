package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;

public class DeployAppsZkTracker extends ZKeeperNodeTracker {

	int appResourceLevel = SysConfig.getAppResourcesLevel();

	Map<String, Object> allAppStatus = new HashMap<String, Object>();

	boolean restartDockers = false;

	void restartDockers(final AppRolePO appRolePO) {
		if (!DeployZkCheck.checkTimeout(10000L))
			return;
		final long dateTime = System.currentTimeMillis();
		String restartCmd = "";
		int res = 1;
		final StringBuilder sb = new StringBuilder();
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				sb.setLength(0);
				sb.append(buf);
				LogUtils.info(buf);
			}
		};
		synchronized (master) {
			if (restartDockers)
				return;
			restartDockers = true;
		}
		try {
			restartCmd = new StringBuilder(
					String.valueOf(appRolePO.appHome)).append("/sbin/stop_docker.sh\n")
					.append(appRolePO.appHome).append("/sbin/start_docker.sh ").toString();
			LogUtils.info(new StringBuilder("restart all docker apps=======")
					.append(restartCmd).toString());

			res = DeployExec.localExecCommand( appRolePO.installUser, // 
					call, //
					new String[] {//
							new StringBuilder(String.valueOf(appRolePO.appHome))
									.append("/sbin/stop_docker.sh 2>&1 ").toString(),
							new StringBuilder(String.valueOf(appRolePO.appHome)).append(
									"/sbin/start_docker.sh 2>&1 ").toString() });
			LogUtils.warn(new StringBuilder("restart  docker========================")
					.append(res).toString());
			DeployExec.writeOrderLog(dateTime, "deploy", master.hostName,
					"docker", "auto-restart", restartCmd, res, sb.toString());
			if (res == 0) {

				DeployExec.localExecCommand("root", call,//
						new String[] { "find /sobeyhive/data/ -name \"*.sock.lock\" |xargs rm -rf" });
				sb.setLength(0);
				call = new SshClient.SshClientExec() {
					@Override
					public void call(String buf) {
						sb.append(new StringBuilder(String.valueOf(buf)).append("\n")
								.toString());
						LogUtils.info(buf);
					}
				};
				res = DeployExec
						.localExecCommand(
								appRolePO.installUser, // 
								call, //
								new String[] { "docker ps -a |grep $HOSTNAME | grep Ex|grep -v \"\\.\" |awk '{print $NF}'" });
				for (String conName : sb.toString().split("\n")) {
					String appName = conName.split("-")[0];
					AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
					if (appPo == null || "task".equals(appPo.schAppServType)
							|| !appPo.isAutoRestart)
						continue;

					Map<String, Object> appStatus = DeployAppStatusZkTracker
							.getAppStatus(appName, master.hostName);

					boolean _manualStatus = true; // 表示 自启动
					if (appStatus != null) {
						_manualStatus = !"stop".equals(Convert.toString(
								appStatus.get("manualStatus"), "auto"));
					}

					if (_manualStatus && checkAppReadyStart(appPo)) {
						sb.setLength(0);
						res = DeployExec.localExecCommand(appRolePO.installUser, //
								call, //
								new String[] { new StringBuilder("docker start ")
										.append(conName).toString() });
						LogUtils.info(new StringBuilder("restart ").append(appName)
								.append("========================").append(res)
								.toString());
						DeployExec.writeOrderLog(dateTime, "deploy", master.hostName,
								appRolePO.appName, "auto-restart", restartCmd, res,
								sb.toString());
					}
				}
				return;
			}
		} catch (IOException e) {
			LogUtils.error("restart docker error:", e);
		} finally {
			restartDockers = false;
		}
	}

	public boolean checkAppReadyStart(AppRolePO appPo) {

		return checkAppReadyStart(appPo, true);
	}

	public boolean checkAppReadyStart(AppRolePO appPo, boolean printMsg) {

		List<String> msg = new ArrayList<String>();
		boolean res = checkAppReadyStart(appPo, msg);
		if (!res && printMsg) {
			if (!msg.isEmpty())
				LogUtils.warn(new StringBuilder("应用").append(appPo.appName)
						.append("暂时不能启动，等待依赖启动完成: msg:").append(msg).toString());
		}
		return res;
	}

	public boolean lockAppCtl(String appName) {
		String lockNode = new StringBuilder(String.valueOf(ZkConstant.LOCK_BASE_NODE))
				.append("/").append(appName).toString();
		try {
			if (JsonZkSerializer.exists(lockNode))
				return false;
			master.getZkClient().createEphemeral(
					lockNode,
					new StringBuilder(String.valueOf(master.hostName)).append(":")
							.append(InstallConstant.getNowString()).toString());
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public void unlockAppCtl(String appName) {
		String lockNode = new StringBuilder(String.valueOf(ZkConstant.LOCK_BASE_NODE))
				.append("/").append(appName).toString();
		JsonZkSerializer.delete(lockNode);
	}

	public boolean checkAppReadyStart(AppRolePO appPo, List<String> msg) {
		if (msg == null)
			msg = new ArrayList<String>();
		else
			msg.clear();
		try {
			if ((appPo.dependAppRoles != null) && (!appPo.dependAppRoles.isEmpty()))
				for (String depAppName : appPo.dependAppRoles) {
					AppRolePO depApp = master.zkAppsTracker.getAppPo(depAppName);
					if (depApp == null || depApp.hosts == null || depApp.hosts.isEmpty())
						continue;
					if (depAppName.equals("docker")) {
						Map<String, Object> depAppStatus = DeployAppStatusZkTracker
								.getAppStatus(depApp.appName, master.hostName);
						if (depAppStatus == null)
							continue;
						Pair<String, String> status = DeployAppStatusZkTracker
								.getAppStats(depApp.appName, master.hostName,
										depAppStatus);
						if (status == null || "running".equals(status.getFirst()))
							continue;
						msg.add(new StringBuilder("依赖的应用").append(depApp.appName)
								.append(" ").append(master.hostName)
								.append("  未启动").toString());
						return false;
					}

					int runSize = 0;
					int helfSize = 1;
					if (depApp.hosts.size() % 2 == 1)
						helfSize = depApp.hosts.size() / 2 + 1;
					else
						helfSize = depApp.hosts.size() / 2;

					if (depAppName.equals("mysql")) {
						if (depApp.hosts.size() > 2)
							helfSize = 2;
						else
							helfSize = 1;
					}

					List<String> errorHost = new ArrayList<String>();
					for (String depHostName : depApp.hosts) {
						Map<String, Object> depAppStatus = DeployAppStatusZkTracker
								.getAppStatus(depApp.appName, depHostName);

						if (depAppStatus == null)
							continue; // 可以跳过

						Pair<String, String> status = DeployAppStatusZkTracker
								.getAppStats(depApp.appName, depHostName, depAppStatus);

						if (status == null)
							continue;

						if (!"running".equals(status.getFirst())) {
							errorHost.add(depHostName);
							continue;
						}
						if ("error".equals(status.getSecond())) {
							errorHost.add(depHostName);
							continue;
						}
						if (++runSize >= helfSize)
							break;
					}
					if (runSize < helfSize) {
						msg.add(new StringBuilder("依赖的应用").append(depApp.appName)
								.append(" 未达到过半存活 :").append(errorHost)
								.append("未启动或状态检查未通过").toString());
						return false;
					}
				}

			if (isMysql(appPo) && appPo.hosts.size() > 1) {

				// 没有 getFirstHost.sh 脚本时不检查启动顺序
				if (DeployExec.localExecCommand(null, //
						null, //
						new String[] { new StringBuilder("ls ${")
								.append(appPo.appName.toUpperCase())
								.append("_HOME}/sbin/getFirstHost.sh ").toString() })
						!= 0)
					return true;

				StringBuffer sb = new StringBuffer();
				SshClient.SshClientExec call = new SshClient.SshClientExec() {
					@Override
					public void call(String tr) throws IOException {
						sb.append(tr);
						sb.append("\n");
					}
				};
				int res = DeployExec.localExecCommand(null, call, 180000L, //
						new String[] { new StringBuilder("${")
								.append(appPo.appName.toUpperCase())
								.append("_HOME}/sbin/getFirstHost.sh").toString() });

				if (res == 1) {
					LogUtils.warn(new StringBuilder("应用").append(appPo.appName)
							.append("暂时不能启动").toString());
					LogUtils.warn(new StringBuilder("mysql cluster")
							.append(" check order failed: ${")
							.append(appPo.appName.toUpperCase())
							.append("_HOME}/sbin/getFirstHost.sh").toString());
					return false;
				}

				String getFirstMysql = sb.toString();
				String[] tmp = getFirstMysql.split("\n");
				String firstHost = "";
				for (String string : tmp) {
					if (string.startsWith("FIRST_HOSTNAME=")) {
						firstHost = string.replace("FIRST_HOSTNAME=", "");
						if (!firstHost.isEmpty())
							break;
					}
				}
				if (!firstHost.isEmpty()) {
					if (firstHost.equals(master.hostName))
						return true;

					try {
						Map<String, Object> _appStatus = readAppStatus(appPo.appName,
								firstHost);
						Pair<String, String> firstMysql = DeployAppStatusZkTracker
								.getAppStats(appPo.appName, firstHost, _appStatus);
						if (firstMysql.getFirst().equals("running")
								&& (!firstMysql.getSecond().equals("error"))) {
							LogUtils.info(new StringBuilder("应用")
									.append(appPo.appName)
									.append(" 可以启动 firstHost status:")
									.append(firstMysql).toString());
							return true;
						}
						return false;

					} catch (IOException e) {
						LogUtils.error(new StringBuilder("应用").append(appPo.appName)
								.append(" 获取 firstHost=").append(firstHost)
								.append(" 状态异常").toString(), e);
						return false;
					}
				}

				// 集群启动异常的情况
				// 是否第一个节点
				if ((!appPo.hosts.isEmpty())
						&& (master.hostName.equals(appPo.hosts.get(0))))
					return true;

				return false;
			}

			return true;
		} catch (IOException e) {
			LogUtils.error(new StringBuilder("checkAppReadStart ")
					.append(appPo.appName).toString(), e);
		}
		return false;
	}

	boolean isMysql(AppRolePO app) {
		String appName = app.appName;

		if (("mysql".equals(appName)) || ("mysqlcopy".equals(appName))
				|| ("mysqlcopy".equals(app.copyFrom)))
			return true;

		return false;
	}

	private void getAppStatus(AppRolePO appRolePO,
			Map<String, Object> appStatus) {

		if (appRolePO.appName.equals("zookeeper") && SysConfig.getZkUrlIsAuto()) {
			String zkUrl = SysConfig.getZkUrl();

			if ((zkUrl != null) && (!zkUrl.trim().isEmpty())
					&& master.getZkClient() == null) {
				try {
					ZkClient zkClient = new ZkClient(SysConfig.getZkUrl(),
							SysConfig.getZkSessionTOMS(),
							SysConfig.getZkConnectTOMS(), new StringZkSerializer());
					if (!DaemonMaster.updateZkConfig)
						DaemonMaster.updateSysConfig(zkClient);
					zkClient.close();
				} catch (Exception e) {
					LogUtils.warn(new StringBuilder("connect to zk failed: ")
							.append(e.getMessage()).toString());
					String zkPort = DeployInstall.getZookeeperPort(appRolePO);
					if (appRolePO.isAutoRestart
							&& (zkUrl.indexOf(new StringBuilder(
									String.valueOf(master.hostName)).append(":")
									.append(zkPort).toString()) >= 0))
						try {
							String restartCmd = "stop-zk.sh ; start-zk.sh";
							int res = DeployExec
									.localExecCommand(appRolePO.installUser, null,
											new String[] { restartCmd });
							DeployExec.writeOrderLog(System.currentTimeMillis(),
									"deploy", master.hostName, "zookeeper",
									"auto-restart", restartCmd, res, "");
							LogUtils.debug(new StringBuilder("AppCheckStatus ")
									.append(appRolePO.appName).append("=")
									.append(restartCmd).append("  res=").append(res)
									.toString());
						} catch (Exception ex) {
							LogUtils.error("restart zk ", ex);
						}
				}
			}
		}

		String appStatusZkNode = new StringBuilder(
				String.valueOf(ZkConstant.APP_STATUS)).append("/")
				.append(appRolePO.appName).toString();
		if (!JsonZkSerializer.exists(appStatusZkNode))
			try {
				JsonZkSerializer.createNode(appStatusZkNode);
			} catch (Exception e) {
			}
		Map<String, Object> appState = new HashMap();
		resetAppStatusAttr(appRolePO, appStatus, appState, true);

		setCheckThread(1);
		getSwarmServiceStatus(appRolePO, appState);
		setCheckThread(2);
		appStatus.put("State", appState);

		getAppDockerStatus(appRolePO, appState);
		setCheckThread(3);
		appStatus.put("appType", appRolePO.appType);
		if (appRolePO.appName.equals("zookeeper"))
			getZKStatus(appRolePO, appState);
		else {
			getAppCheckStatus(appRolePO, appState);

			String chkStatus = appState.get("checkStatus").toString();
			if (chkStatus.equals("none")) {
				String lbChkStatus = LoadBalanceListern.getAppCheckStatus(master,
						appRolePO.appName, master.hostName);
				if (!lbChkStatus.equals("error"))
					appState.put("checkStatus", lbChkStatus);
			} else if (chkStatus.equals("error")) {
				String lbChkStatus = LoadBalanceListern.getAppCheckStatus(master,
						appRolePO.appName, master.hostName);
				if (lbChkStatus.equals("running")) {
					appState.put("checkStatus", lbChkStatus);
				}
			}
		}
		setCheckThread(4);

		if (this.appResourceLevel > 0) {
			Map<String, Object> appResources = new HashMap();
			appStatus.put("Resources", appResources);
			if (("running".equals(appState.get("Status")))
					&& (!"false".equals(appState.get("realRun")))) {
				getAppResourcesStatus(appRolePO, appState, appResources);
			}
		}
		setCheckThread(5);
		resetAppStatusAttr(appRolePO, appStatus, appState, false);
		setCheckThread(6);
	}

	void resetAppStatusAttr(AppRolePO appRolePO, Map<String, Object> appStatus,
			Map<String, Object> appState, boolean isInit) {

		Map<String, Object> _appStatus = null;

		try {
			_appStatus = readAppStatus(appRolePO.appName, master.hostName);
		} catch (IOException e1) {
			_appStatus = (Map) allAppStatus.get(appRolePO.appName);
		}
		if (_appStatus != null) {
			if (_appStatus.containsKey("manualStatus"))
				appStatus.put("manualStatus", _appStatus.get("manualStatus"));
			String stopTime = SysConfig.getMapValue(appState, "stopTime", "");
			Map state = (Map) _appStatus.get("State");
			if ((stopTime.isEmpty()) && (state != null)
					&& (state.containsKey("stopTime")))
				SysConfig.setMapValue(appState, "stopTime", state.get("stopTime"));

			if ((state != null) && (state.containsKey("checkFallTimes")))
				SysConfig.setMapValue(appState, "checkFallTimes",
						state.get("checkFallTimes"));

			if ((state != null) && (state.containsKey("restartTime"))) {

				if (!appState.containsKey("restartTime")) {
					appState.put("restartTime", state.get("restartTime"));
				} else {
					long restartTime1 = Convert.toLong(state.get("restartTime"), 0L);
					long restartTime2 = Convert.toLong(appState.get("restartTime"), 0L);
					if (restartTime1 > restartTime2)
						appState.put("restartTime", new StringBuilder(
								String.valueOf(restartTime1)).toString());
				}
			} else {
				if (appRolePO.appName.equals("docker")) {
					appState.put("restartTime",
							System.currentTimeMillis() - 600000L);
				} else {
					appState.put("restartTime",
							System.currentTimeMillis() - 570000L);
				}
			}
		}
	}

	DeployAppResourcesZkTracker deployStatus = null;

	String getAppFirstHost(AppRolePO appRolePO) {
		synchronized (master) {
			if (deployStatus == null) {
				if (master.isMaster())
					deployStatus = master.zkAppAllStatusTracker
							.getAppResZkTracker("installer");
				else {
					deployStatus = new DeployAppResourcesZkTracker(
							new StringBuilder(String.valueOf(ZkConstant.APP_STATUS))
									.append("/installer").toString(), master);
					deployStatus.start();
				}
			}
		}

		for (String hostName : appRolePO.hosts) {
			Map<String, Object> hostAppStatus = (Map) deployStatus.appStatus
					.get(hostName);
			if (hostAppStatus != null)
				try {
					Pair<String, String> st = DeployAppStatusZkTracker
							.getAppStats("installer", hostName, hostAppStatus);
					if ((st != null) && ("running".equals(st.getFirst())))
						return hostName;
				} catch (Throwable e) {
					LogUtils.error(new StringBuilder("getAppFirstHost ")
							.append(appRolePO.appName).append(appRolePO.hosts)
							.toString(), e);
				}
		}

		if (!appRolePO.hosts.isEmpty())
			return appRolePO.hosts.get(0);

		return "";
	}
}
