package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.RollBackInstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.IFileTransfer;

public class DeployServlet extends ServiceReqHandler {
	static AsyncThread asyncThread = null;
	static Object mutex = new Object();

	public static final DeployTaskConfig deployConfig = new DeployTaskConfig();

	public interface AsyncRunnable {
		Object run() throws Throwable;
	}

	public String installApp(final Map<String, Object> params) throws IOException {
		final List<String> insApps = (List) params.get("installApp");
		if (insApps == null || insApps.isEmpty()) {
			throw new ParamsException("params error");
		} else {
			List<String> hosts = (List) params.get("hostList");
			if (hosts != null && !hosts.isEmpty()) {
				this.checkRunning();
				initDeployCmd();
				boolean needClean = false;

				try {
					Iterator iterator = insApps.iterator();

					while (iterator.hasNext()) {
						String appName = (String) iterator.next();
						AppRolePO app = this.master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
						if (app == null) {
							app = this.master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
						}

						if (app == null) {
							throw new ParamsException(appName + " not exists in app pool");
						}

						Map<String, String> otherAppHosts = new HashMap();
						List<AppRolePO> otherApp = new ArrayList();
						Map<String, AppRolePO> groupApps = new HashMap();
						Iterator roleIterator = this.master.deployExec.clusterConfig.userAppClusterRoleOrder.iterator();

						while (roleIterator.hasNext()) {
							AppRolePO appRolePO = (AppRolePO) roleIterator.next();
							if (!appName.equals(appRolePO.copyFrom) && !appRolePO.appName.equals(app.copyFrom) && (app.copyFrom.isEmpty() || !app.copyFrom.equals(appRolePO.copyFrom))) {
								continue;
							}

							groupApps.put(appRolePO.appName, appRolePO);
						}

						if ("haproxy".equals(appName) || "hadocker".equals(appName) || "hadocker".equals(app.copyFrom)) {
							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("haproxy")) {
								groupApps.put("haproxy", this.master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy"));
							}

							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("hadocker")) {
								groupApps.put("hadocker", this.master.deployExec.clusterConfig.configAppRoleMaps.get("hadocker"));
							}
						}

						if ("mysql".equals(appName) || "mysqlcopy".equals(appName) || "mysqlcopy".equals(app.copyFrom)) {
							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("mysql")) {
								groupApps.put("mysql", this.master.deployExec.clusterConfig.configAppRoleMaps.get("mysql"));
							}

							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("mysqlcopy")) {
								groupApps.put("mysqlcopy", this.master.deployExec.clusterConfig.configAppRoleMaps.get("mysqlcopy"));
							}

							// only apps serving the same port belong to the same group
							String appPort = this.master.zkAppsTracker.getAppServicesPort(appName);
							List<String> gpApp = new ArrayList(groupApps.keySet());
							Iterator gpIterator = gpApp.iterator();

							while (gpIterator.hasNext()) {
								String _appName = (String) gpIterator.next();
								if (!_appName.equals(appName)) {
									String _appPort = this.master.zkAppsTracker.getAppServicesPort(_appName);
									if (!appPort.equals(_appPort)) {
										groupApps.remove(_appName);
									}
								}
							}
						}

						for (String _appName : groupApps.keySet()) {
							AppRolePO appRolePO = groupApps.get(_appName);
							if (!appRolePO.appName.equals(app.appName)) {
								otherApp.add(appRolePO);
								for (String host : appRolePO.hosts) {
									otherAppHosts.put(host, appRolePO.appName);
								}
							}
						}

						for (String host : hosts) {
							if (otherAppHosts.containsKey(host)) {
								throw new ParamsException(appName + " install host conflict to " + otherAppHosts.get(host) + " on " + host);
							}
						}
					}


					synchronized (mutex) {
						if (asyncThread != null) {
							throw new InstallException("exists a running background thread");
						}

						for (String hostName : hosts) {
							if (!this.master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
								throw new ParamsException("host not exists in cluster：" + hostName);
							}
						}

						this.lock();
						needClean = true;
						List<DeployCommand> cmds = new ArrayList();
						final DeployCommand insApp = new DeployCommand("installApp");
						final Map<String, List<String>> appHosts = new HashMap();
						Iterator appIterator = insApps.iterator();

						while (appIterator.hasNext()) {
							String appName = (String) appIterator.next();
							appHosts.put(appName, new ArrayList(hosts));
						}

						insApp.setAppHosts(appHosts);
						insApp.command = insApp.command + " -install " + StringUtils.join(",", insApps);
						insApp.command = insApp.command + " -host " + StringUtils.join(",", hosts);
						insApp.desc = "install " + insApps + " to hosts:" + hosts;
						final long dateTime = System.currentTimeMillis();
						final String user = Convert.toString(params.get("user"), "");
						insApp.afterCall = new DeployServlet.AsyncRunnable() {
							public Object run() throws IOException {
								DeployServlet.this.master.zkAppsTracker.refreshAppConfigZkTracker(insApps);
								Iterator appIterator = insApps.iterator();

								while (appIterator.hasNext()) {
									String appName = (String) appIterator.next();
									Iterator hostIterator = hosts.iterator();

									while (hostIterator.hasNext()) {
										String hostName = (String) hostIterator.next();
										DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 0, "");
									}
								}

								return "";
							}
						};
						insApp.failedCall = new DeployServlet.AsyncRunnable() {
							public Object run() throws IOException {
								Iterator appIterator = insApps.iterator();

								while (appIterator.hasNext()) {
									String appName = (String) appIterator.next();
									Iterator hostIterator = hosts.iterator();

									while (hostIterator.hasNext()) {
										String hostName = (String) hostIterator.next();
										DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 1, DeployServlet.deployConfig.errorMsg);
									}
								}

								return "";
							}
						};
						cmds.add(insApp);
						asyncThread = new DeployServlet.AsyncDeployThread(cmds);
						asyncThread.lockElastic = true;
						asyncThread.setDaemon(true);
						asyncThread.setName("asyncAppInstall");
						asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
						asyncThread.start();
						return "started background tasks";
					}
				} catch (Throwable e) {
					if (needClean) {
						this.unlock();
					}

					throw e;
				} finally {
					if (needClean) {
						this.master.deployExec.close();
					}

				}
			} else {
				throw new ParamsException("params error");
			}
		}
	}

	private Object upgradeApp(final HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> params = this.getBody(request);
		if (params == null) {
			throw new ParamsException("params error");
		} else {
			return this.upgradeApp(params);
		}
	}

	private Object upgradeApp(final Map<String, Object> params) throws IOException {
		if (params != null && !params.isEmpty()) {
			List<String> upAppNames = new ArrayList(params.keySet());
			Iterator iterator = upAppNames.iterator();

			while (iterator.hasNext()) {
				String appName = (String) iterator.next();
				if (!this.master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
					throw new ConfigException(appName + " not installed ");
				}
			}

			this.checkRunning();
			initDeployCmd();
			boolean needClean = false;

			try {
				if (asyncThread != null) {
					throw new InstallException("exists a running background thread");
				}

				this.master.deployExec.initDataFromZk(true);
				this.lock();
				needClean = true;
				List<DeployCommand> cmds = new ArrayList();
				asyncThread = new DeployServlet.AsyncDeployThread(cmds);
				asyncThread.setName("asyncAppUpgrade");
				asyncThread.beforeCall = new DeployServlet.AsyncRunnable() {
					public Object run() throws IOException {
						cmds.clear();
						LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
						DeployServlet.writeDeployLog(pushThread, "begin upgrade: " + params);
						ClusterConfigPo clusterConfig = DeployServlet.this.checkUpgradeRollBack(params, "upgrade", pushThread);
						List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
						String initFile = SysConfig.getInitConfigFile();
						String userFile = SysConfig.getConfigFile();

						for (AppRolePO appPo : userApp) {
							if (!params.containsKey(appPo.appName)) {
								continue;
							}

							UserAppUpgradRolePO uppo = clusterConfig.configAppUpgradRoleMaps.get(appPo.appName);
							if (uppo == null) {
								throw new ConfigException(appPo.appName + " config not allow upgrade");
							}

							uppo.version = params.get(appPo.appName).toString();
							if (uppo.upgradType.equals("grayscale")) {
								if (uppo.upgradRule.toString().isEmpty() || uppo.rollbackRule.toString().isEmpty()) {
									throw new IOException("应用" + appPo.appName + " 未配置灰度 升级或回滚脚本");
								}
							} else {
								if (!uppo.upgradType.equals("parallel")) {
									throw new IOException("应用" + appPo.appName + "升级类型配置错误");
								}

								if (uppo.parallelUpgradRule.toString().isEmpty() || uppo.parallelRollbackRule.toString().isEmpty()) {
									throw new IOException("应用" + appPo.appName + " 未配置并行 升级或回滚脚本");
								}
							}
						}

						clusterConfig.writeInitConfig(initFile);
						clusterConfig.writeUserConfig(userFile);
						String clsInit = "";
						Iterator appIterator = userApp.iterator();

						while (appIterator.hasNext()) {
							final AppRolePO appPo = (AppRolePO) appIterator.next();
							if (params.containsKey(appPo.appName)) {
								clsInit = "";
								DeployCommand insApp = new DeployCommand("upgradeApp");
								Map<String, List<String>> appHosts = new HashMap();
								appHosts.put(appPo.appName, new ArrayList(appPo.hosts));
								insApp.setAppHosts(appHosts);
								insApp.command = insApp.command + " -upgrade " + appPo.appName;
								// the first command starts the cluster init, the last one ends it
								if (cmds.size() == 0) {
									clsInit = " -clsinit init";
								}

								insApp.command = insApp.command + clsInit;
								insApp.desc = "upgradeApp " + params.keySet();
								cmds.add(insApp);
								final String user = Convert.toString(params.get("user"), "");
								final long dateTime = System.currentTimeMillis();
								insApp.afterCall = new DeployServlet.AsyncRunnable() {
									public Object run() throws IOException {
										String nver = params.get(appPo.appName).toString();
										Map<String, Object> appConf = DeployServlet.this.master.zkAppsTracker.appConfig.get(appPo.appName);
										appPo.appHome = appPo.appHome.replaceAll(appPo.version, nver);
										appPo.version = nver;
										appConf.put("version", nver);
										appConf.put("appHome", appPo.appHome);
										DeployServlet.this.master.zkAppsTracker.updateToZk(appPo.appName);
										Iterator hostIterator = appPo.hosts.iterator();

										while (hostIterator.hasNext()) {
											String hostName = (String) hostIterator.next();
											DeployExec.writeOrderLog(dateTime, user, hostName, appPo.appName, "upgrade", insApp.command, 0, "");
										}

										return "upgrade " + appPo.appName + " success";
									}
								};
								insApp.failedCall = new DeployServlet.AsyncRunnable() {
									public Object run() throws IOException {
										Iterator hostIterator = appPo.hosts.iterator();

										while (hostIterator.hasNext()) {
											String hostName = (String) hostIterator.next();
											DeployExec.writeOrderLog(dateTime, user, hostName, appPo.appName, "upgrade", insApp.command, 1, DeployServlet.deployConfig.errorMsg);
										}

										return "";
									}
								};
							}
						}

						if (((DeployCommand) cmds.get(cmds.size() - 1)).command.endsWith(" -clsinit init")) {
							((DeployCommand) cmds.get(cmds.size() - 1)).command = ((DeployCommand) cmds.get(cmds.size() - 1)).command.replaceAll(" -clsinit init", "");
						} else {
							((DeployCommand) cmds.get(cmds.size() - 1)).command = ((DeployCommand) cmds.get(cmds.size() - 1)).command + " -clsinit end";
						}

						return "upgrade " + upAppNames + " pretreatment success";
					}
				};
				asyncThread.lockElastic = true;
				asyncThread.setDaemon(true).setName("asyncTask");
				asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
				asyncThread.start();
				return "started background tasks for upgrade " + StringUtils.join(",", upAppNames);
			} catch (Throwable e) {
				if (needClean) {
					this.unlock();
				}

				throw e;
			} finally {
				if (needClean) {
					this.master.deployExec.close();
				}

			}
		} else {
			throw new ParamsException("params error");
		}
	}

	ClusterConfigPo checkUpgradeRollBack(Map<String, Object> params, String type, LogBufferPush pushThread) throws IOException {
		writeDeployLog(pushThread, "begin check " + type + " ：" + params);
		ClusterConfigPo clusterConfig = this.master.deployExec.parseInitConfigFromZK();
		List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
		Iterator iterator = userApp.iterator();

		while (iterator.hasNext()) {
			AppRolePO appPo = (AppRolePO) iterator.next();
			if (params.containsKey(appPo.appName)) {
				String appUpVer = Convert.toString(params.get(appPo.appName), "");
				if (appUpVer.isEmpty()) {
					throw new ConfigException(appPo.appName + " version is null");
				}

				if (!appPo.versions.contains(appUpVer)) {
					throw new ConfigException(appPo.appName + " version[" + appUpVer + "] is not exists in version list");
				}

				int res = ClusterConfigPo.comVerstion(appUpVer, appPo.version);
				if (type.equals("upgrade")) {
					if (res <= 0) {
						throw new ConfigException(appPo.appName + " the upgraded version[" + appUpVer + "] is smaller than the installed version[" + appPo.version + "]");
					}
				} else if (res >= 0) {
					throw new ConfigException(appPo.appName + " the rollback version[" + appUpVer + "] is larger than the installed version[" + appPo.version + "]");
				}

				if (!clusterConfig.configAppUpgradRoleMaps.containsKey(appPo.appName)) {
					throw new ConfigException(appPo.appName + " config not allow " + type);
				}
			}
		}

		writeDeployLog(pushThread, "end check " + type + " ：" + params);
		return clusterConfig;
	}

	public void rollbackApp(Map<String, Object> params, final LogBufferPush pushThread) throws IOException {
		writeDeployLog(pushThread, "begin rollback: " + params);
		ClusterConfigPo clusterConfig = this.checkUpgradeRollBack(params, "rollback", pushThread);
		RollBackInstallExec rollExec = new RollBackInstallExec(this.master);
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}

			public boolean isPrint() {
				return true;
			}
		};
		Map<String, IFileTransfer> sftp = new HashMap();

		try {
			String initFile = SysConfig.getInitConfigFile();
			String userFile = SysConfig.getConfigFile();
			clusterConfig.writeInitConfig(initFile);
			clusterConfig.writeUserConfig(userFile);
			List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
			Iterator appIterator = userApp.iterator();

			while (appIterator.hasNext()) {
				AppRolePO appPo = (AppRolePO) appIterator.next();
				if (params.containsKey(appPo.appName)) {
					String nver = params.get(appPo.appName).toString();
					if (!appPo.versions.contains(nver)) {
						throw new IOException("要回滚的版本" + nver + "不在应用版本列表中" + appPo.versions);
					}

					rollExec.runRollback(appPo.appName, appPo.version, nver, call, pushThread);
					Map<String, Object> appConf = this.master.zkAppsTracker.appConfig.get(appPo.appName);
					appPo.appHome = appPo.appHome.replaceAll(appPo.version, nver);
					appPo.version = nver;
					appConf.put("version", nver);
					appConf.put("appHome", appPo.appHome);
					this.master.zkAppsTracker.updateToZk(appPo.appName);
					writeDeployLog(pushThread, "rollback " + appPo.appName + " success");
				}
			}

			Iterator hostIterator = rollExec.clusterConfig.clusterHosts.iterator();

			while (hostIterator.hasNext()) {
				ClusterConfigPo.HostPO host = (ClusterConfigPo.HostPO) hostIterator.next();
				IFileTransfer ftp = sftp.get(host.hostName);
				if (ftp == null) {
					ftp = DeployExec.getFtpClient(host);
					sftp.put(host.hostName, ftp);
				}

				String localFile = SysConfig.getConfigFile();
				String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName();
				ftp.uploadFile(localFile, remoteFile);
			}
		} finally {
			Iterator hostNameIterator = sftp.keySet()
					.iterator();

			while (hostNameIterator.hasNext()) {
				String host = (String) hostNameIterator.next();
				IFileTransfer ftp = sftp.get(host);
				if (ftp != null) {
					try {
						ftp.close();
					} catch (Throwable e2) {
					}
				}
			}

			sftp.clear();
			rollExec.close();
		}

	}
}
