package com.ixnevex.jcg.sobeyhive.deployactor.lb;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployEnvZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.sobeyhive.install.web.ServiceReqHandler;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * haproxy 负载均衡服务：每个lb生成独立的haproxy配置，并以容器 dynamic-ha-${appName}-${lbName} 运行
 */
public class LoadBalanceService {

	/**
	 * Set to true inside setLoadBalance while it holds mutexLBSCreate, and cleared in its finally
	 * block only by the call that set it. It is a plain static field, so other classes read it
	 * without locking.
	 */
	public static boolean inCreateLb = false;

	/**
	 * Set at the start of the five-argument deleleHaproxyContainer and cleared in its finally
	 * block, whether the delete succeeded, returned false or threw.
	 */
	public static boolean inDeleteLb = false;

	/**
	 * Lock held for the whole of config generation and container rollout in setLoadBalance, so
	 * only one LB is built and deployed at a time, whichever thread asks.
	 */
	static Object mutexLBSCreate = new Object();

	/**
	 * lbName 用于容器名 dynamic-ha-${appName}-${lbName}、目录及脚本路径，须符合docker容器名规则
	 */
	private static final Pattern LB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_.-]*");

	/**
	 * Returns false for null and requires the whole name to match: "web.lb-1" passes, while "-lb",
	 * ".x", "a b" and "a/b" fail. Because '/' and leading dots are rejected, a valid name cannot
	 * escape the /tmp and /etc/<app>/ paths or break the shell commands it is placed into.
	 */
	private static boolean isValidLbName(String lbName) {
		return lbName != null && LB_NAME_PATTERN.matcher(lbName).matches();
	}

	/**
	 * 生成lb容器配置及服务启动，需要覆盖下最新的ha配置到新节点
	 */
	public static void configHaproxyService(final DaemonMaster master, final List<HostPO> haNewHost,
			Map<String, Object> loadBalance, final LogBufferPush pushThread, final boolean force) throws IOException {
		// A missing lbName becomes the empty string. That key is not found in the tracker, so the
		// map is handled as a new LB, and setLoadBalance then rejects the name.
		String lbName = SysConfig.getMapValue(loadBalance, "lbName", "");

		// Declared outside the try so the catch block can choose between deleting a half-created
		// LB and rolling back an update.
		boolean isNewLb = true;
		try {

			boolean isNeedRun = true;
			// An entry in the tracker's in-memory loadBalanceConfig marks this call as an update.
			// Otherwise it is a create.
			if (master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(lbName)) {
				isNewLb = false;
				Map<String, Object> oldConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
				// autoDelete is removed from both maps before toString, so a change to that key
				// alone does not count as a change, and it is put back straight after. oldConf is
				// the tracker's own map, so it is briefly modified here.
				Object oldAuto = oldConf.remove("autoDelete");
				Object nAuto = loadBalance.remove("autoDelete");

				String oldStr = oldConf.toString();
				String str = loadBalance.toString();
				if (oldAuto != null)
					oldConf.put("autoDelete", oldAuto);
				if (nAuto != null)
					loadBalance.put("autoDelete", nAuto);

				// One replaceAll pass halves runs of spaces rather than fully collapsing them ("a
				// b" becomes "a  b"). CR and LF are dropped, so line-ending differences inside
				// values do not trigger a rebuild.
				oldStr = oldStr.replaceAll("  ", " ").replaceAll("\\r", "").replaceAll("\\n", "");
				str = str.replaceAll("  ", " ").replaceAll("\\r", "").replaceAll("\\n", "");

				// force always rebuilds. Otherwise equal normalised strings skip the container
				// work, but the map is still written to ZooKeeper afterwards.
				if (force || !oldStr.trim().equals(str.trim())) {
					isNeedRun = true;
				} else {
					isNeedRun = false;
				}

				String oldBindHaName = SysConfig.getMapValue(oldConf, "bindHaName", "haproxy");
				String newBindHaName = SysConfig.getMapValue(loadBalance, "bindHaName", "haproxy");

				// When the LB moves to another haproxy app, the container on the old app's hosts
				// is removed first. Passing null hosts makes the delete look them up from the old
				// app. Up to three attempts are made, and the third failure is rethrown.
				if (!newBindHaName.equals(oldBindHaName)) {
					DeployServlet.writeDeployLog(pushThread,
							"变更绑定haproxy应用,先删除先前绑定应用" + oldBindHaName + "安装主机上的对应服务");

					int tryTime = 0;
					while (tryTime++ < 3) {
						try {
							// throwEnable is true here, so a failed delete reaches the retry loop
							// as an IOException instead of a false return.
							deleleHaproxyContainer(master, oldConf, null, pushThread, true);
							isNeedRun = true;
							break;
						} catch (IOException e) {
							DeployServlet.writeDeployLog(pushThread,
									"删除负载均衡容器服务失败 " + StringUtils.printStackTrace(e));
							if (tryTime == 3) {
								throw e;
							}
						}
					}
				}
			}

			// The ZooKeeper write below runs whether or not containers were rebuilt, so the stored
			// map always ends up matching the request after success.
			if (isNeedRun)
				setLoadBalance(master, haNewHost, loadBalance, isNewLb, pushThread);

			updateLoadBalanceToZk(master, loadBalance, pushThread);
		} catch (IOException e) {

			// A failed create is cleaned up with the retrying delete, which never throws. A failed
			// update re-reads the stored config from ZooKeeper and redeploys it; ZooKeeper was not
			// yet updated, so that is the previous config. If that redeploy throws, its exception
			// replaces the original one.
			if (isNewLb) {
				// 新增如果有异常
				DeployServlet.writeDeployLog(pushThread, "添加负载均衡异常");
				deleleHaproxyContainer(master, loadBalance, haNewHost, pushThread);
			} else {
				DeployServlet.writeDeployLog(pushThread, "更新负载均衡异常,开始回滚");
				master.zkLoadBalanceTracker.reReadLbConf(lbName);
				Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
				if (lbConf != null) {
					setLoadBalance(master, haNewHost, lbConf, isNewLb, pushThread);
				}
			}

			// The original exception is rethrown after cleanup, so callers still see the failure.
			throw e;
		}
	}

	/**
	 * Builds the haproxy config for one LB, pushes it to the hosts and (re)creates the containers.
	 * An empty or null haHost means every host of the bound haproxy app. Nothing happens when
	 * enable is not exactly "true".
	 */
	public static void setLoadBalance(final DaemonMaster master, List<HostPO> haHost,
			final Map<String, Object> loadBalance, final boolean isNewLb, final LogBufferPush pushThread)
			throws IOException {

		String tempPath = "";
		// Tracks whether this call set inCreateLb, so an early return for a disabled LB does not
		// clear a flag owned by another thread that is inside the lock.
		boolean neres = false;// 标记绑定服务进行成功在异常处理时判断是否需要重置inCreateLb标示
		try {
			// The comparison is an exact string match, so "TRUE" or "false" both return early.
			// tempPath is still empty then, so the finally block deletes nothing.
			String enable = SysConfig.getMapValue(loadBalance, "enable", "true");
			if (!"true".equals(enable))
				return;

			synchronized (mutexLBSCreate) {
				inCreateLb = true;
				neres = true;

				String bindHaName = SysConfig.getMapValue(loadBalance, "bindHaName", "haproxy");
				// The bound app must exist in the cluster config and have at least one host.
				// Otherwise an IOException is thrown before any remote command runs.
				UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
				if (haApp == null)
					throw new IOException("未找到负载均衡应用：" + bindHaName);

				List<String> haHosts = haApp.hosts;
				if (haHosts == null || haHosts.isEmpty()) {
					throw new IOException("负载均衡应用" + bindHaName + " 未安装");
				}
				// A caller-supplied host list takes precedence. The tracker is asked for host
				// objects only when none is given.
				if (haHost == null || haHost.isEmpty()) {
					haHost = master.zkClusterNodeTracker.getHostPos(haHosts);
				}

				final Map<String, Map<String, Object>> portInfos;
				final String lbName = SysConfig.getMapValue(loadBalance, "lbName", "");
				if (!isValidLbName(lbName))
					throw new IOException("invalid load balance name: " + lbName);

				// The port registry returned for this lbName is used for conflict checks below and
				// is written back only after every host has been deployed.
				portInfos = master.zkPortInfoTracker.getListenPorts(lbName);

				// haproxy 管理页面权限
				final String haUsername = SysConfig.getMapValue(loadBalance, "username", "admin");
				// The stats-page credentials fall back to defaults when absent and are written
				// back into loadBalance, so the stored map carries explicit values.
				final String haPassword = SysConfig.getMapValue(loadBalance, "password", "admin");

				SysConfig.setMapValue(loadBalance, "username", haUsername);
				SysConfig.setMapValue(loadBalance, "password", haPassword);

				// A missing or unparsable statusPort gives 0, and no stats section is generated.
				final int statusPort = Convert.toInt(SysConfig.getMapValue(loadBalance, "statusPort", "0"), 0);
				final List<String> appNames = (List<String>) SysConfig.getMapValue(loadBalance, "appNames");// 可代理多个应用
				final List<Object> listenConf = (List<Object>) SysConfig.getMapValue(loadBalance, "listenConf");

				final String haVersion = haApp.version;

				// Makes sure the bound app's image is present on the target hosts before any
				// config is written.
				checkHaproxyImage(master, haApp, haHost, pushThread);
				// 生成haproxy.conf

				StringBuffer haconf = new StringBuffer();

				// The file starts with a comment naming the LB, followed by the shared global and
				// defaults sections.
				haconf.append("#" + lbName + "\n");
				addGobalDefault(haconf);

				// The stats listener checks port 22 on every cluster host every 10s, with rise 2
				// and fall 2, so the stats page lists each node's reachability. The configured
				// credentials protect the page.
				if (statusPort > 0) {
					haconf.append("listen  " + lbName + "-status:" + statusPort + "\n");
					haconf.append("    bind *:" + statusPort + "\n");
					haconf.append("    stats uri /\n");
					haconf.append("    stats auth  " + haUsername + ":" + haPassword + " \n");
					haconf.append("    stats admin if TRUE \n");
					haconf.append("    mode    http  \n");
					haconf.append("    option  httplog \n");
					haconf.append("    stats hide-version  \n");
					haconf.append("    option    httpclose  \n");
					haconf.append("    stats refresh 30s  \n");
					haconf.append("    timeout connect    10s  \n");
					haconf.append("    timeout server    10s  \n");
					haconf.append("    timeout client    10s  \n");
					haconf.append("    capture request header Host len 40 \n");
					haconf.append("    capture request header Content-Length len 10 \n");
					haconf.append("    capture request header Referer len 200 \n");
					haconf.append("    capture response header Server len 40 \n");
					haconf.append("    capture response header Cache-Control len 8  \n");

					List<String> hosts = master.zkClusterNodeTracker.getHostList();
					for (String hostName : hosts) {
						haconf.append("    server   " + hostName + " " + hostName
								+ ":22 check inter 10s rise 2 fall 2 weight 1 \n");
					}
					haconf.append("\n");
				}

				// Any port at or below 1024 forces the container to run as root. For example,
				// statusPort 0 with listen ports 8080 and 8443 leaves this true, but a listen port
				// of 80 makes it false. Ports of 0 or below are ignored.
				boolean allHightPort = true;
				if (statusPort > 0 && statusPort <= 1024)
					allHightPort = false;

				// Each policy is normalised from the old servName key to policyName before use,
				// and the normalised key is stored back into the map.
				for (Object servC : listenConf) {
					Map<String, Object> servConf = (Map<String, Object>) servC;
					String policyName = SysConfig.getMapValue(servConf, "policyName",
							SysConfig.getMapValue(servConf, "servName", ""));
					servConf.remove("servName");
					SysConfig.setMapValue(servConf, "policyName", policyName);// 兼容servName改为policyName
					String checkProtocol = SysConfig.getMapValue(servConf, "checkProtocol", "http");
					String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
					int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);

					if (listenType == 1 || listenType == 3) {
						String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
						// An existing entry for the listen port is a conflict unless this policy's
						// own "type" is set to something other than "listen". The conflict is
						// reported with the owner's src and name.
						if (portInfos.containsKey(listenPort)) {
							Map<String, Object> portAttr = portInfos.get(listenPort);
							String srctype = SysConfig.getMapValue(servConf, "type", "listen");
							if (srctype.equals("listen")) {
								throw new ConfigException("端口冲突:" + listenPort + " 已经在" + portAttr.get("src") + " "
										+ portAttr.get("name") + "中使用");
							}
						}
						int ltPort = Convert.toInt(listenPort, 0);
						if (ltPort > 0 && ltPort <= 1024)
							allHightPort = false;
					}

					// For the systemLB mysql policy, the backend is chosen at deploy time. Mycat
					// on 8066 over tcp is used only when MYSQL_HA_USE_MYCAT is "true" and a mycat
					// app with hosts exists. Otherwise mysql on 3306 is used in backup mode with
					// an http check on port 49999. The chosen values are written into servConf.
					if ("systemLB".equals(lbName) && policyName.equals("mysql")) {
						// 混合负载模式
						String MYSQL_HA_USE_MYCAT = System.getenv("MYSQL_HA_USE_MYCAT");
						UserAppRolePO mycat = master.deployExec.clusterConfig.configAppRoleMaps.get("mycat");
						checkProtocol = SysConfig.getMapValue(servConf, "checkProtocol", "http");
						String checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
						String servicePort = SysConfig.getMapValue(servConf, "servicePort", checkPort);
						String backupMode = SysConfig.getMapValue(servConf, "backupMode", "");
						String appName = SysConfig.getMapValue(servConf, "appName", "");
						if (mycat == null || !"true".equals(MYSQL_HA_USE_MYCAT) || mycat.hosts.isEmpty()) {
							backupMode = "backup";
							checkPort = "49999";
							servicePort = "3306";
							checkProtocol = "http";
							appName = "mysql";
						} else {
							checkProtocol = "tcp";
							servicePort = "8066";
							checkPort = "8066";
							backupMode = "";
							appName = "mycat";
						}

						SysConfig.setMapValue(servConf, "backupMode", backupMode);
						SysConfig.setMapValue(servConf, "checkPort", checkPort);
						SysConfig.setMapValue(servConf, "servicePort", servicePort);
						SysConfig.setMapValue(servConf, "checkProtocol", checkProtocol);
						SysConfig.setMapValue(servConf, "appName", appName);
					}

					// Normalises backupMode to either "backup" or "", so it can be inserted
					// directly as a keyword in generated server lines.
					String backupMode = SysConfig.getMapValue(servConf, "backupMode", "");
					if (backupMode.equals("true") || backupMode.equals("backup")) {
						backupMode = "backup";
					} else {
						backupMode = "";
					}
					SysConfig.setMapValue(servConf, "backupMode", backupMode);

					// A one-line comment summarising the policy is written into the config before
					// its section. Its fields depend on listenType.
					haconf.append("# lbName:" + lbName + " policyName:" + policyName + " protocolType:" + protocolType
							+ " checkProtocol:" + checkProtocol);
					haconf.append(" backend:" + backupMode);
					// listenType 1 writes a frontend, 2 a backend and 3 a combined listen section.
					// Any other value leaves only the summary comment. servicePort falls back to
					// checkPort.
					switch (listenType) {
					case 1:

						String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
						haconf.append(" listenPort:" + listenPort);
						haconf.append("\n");
						parseFrontent(master, haconf, lbName, policyName, servConf, listenConf);

						break;
					case 2:

						String checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
						String servicePort = SysConfig.getMapValue(servConf, "servicePort", checkPort);
						haconf.append(" servicePort:" + servicePort);
						haconf.append(" checkPort:" + checkPort);
						haconf.append("\n");
						parseBackend(master, haconf, lbName, policyName, servConf);

						break;
					case 3:
						listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
						checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
						servicePort = SysConfig.getMapValue(servConf, "servicePort", checkPort);
						haconf.append(" listenPort:" + listenPort);
						haconf.append(" servicePort:" + servicePort);
						haconf.append(" checkPort:" + checkPort);
						haconf.append("\n");
						parseListen(master, haconf, lbName, policyName, servConf);
						break;
					}
				}

				haconf.append(" \n");
				// Adds this LB's listen, service and check ports into portInfos, which is saved at
				// the end only if deployment succeeds.
				parseHaproxyListenPorts(portInfos, loadBalance);

				// The config is written locally to /tmp/<lbName>.cfg and then synced to
				// /etc/<app>/<lbName>/haproxy.cfg on each host. That directory is also what the
				// container mounts.
				tempPath = "/tmp/" + lbName + ".cfg";
				String lbDir = "/etc/" + haApp.appName + "/" + lbName;
				String destPath = lbDir + "/haproxy.cfg";
				SysConfig.writeFile(tempPath, haconf.toString(), "utf8");
				// Echoes the generated file into the deploy log line by line.
				DeployExec.localExecCommand("root", new SshClient.SshClientExec() {

					@Override
					public void call(String trim) throws IOException {
						DeployServlet.writeDeployLog(pushThread, trim);
					}
				}, "cat " + tempPath);

				Map<String, String> paths = new HashMap<String, String>();
				paths.put(tempPath, destPath);

				// Copies the temp file to the destination path on every target host before any
				// container is started.
				DeployEnvZkTracker.syncConfigFile(master.deployExec.clusterConfig, haHost, paths, true);

				// Copied into a final local so the per-host anonymous task can read it.
				final boolean enableNoneRoot = allHightPort;

				// Shared result holder that the per-host tasks use to report an exception, which
				// is checked after each run below.
				final SshRunResult runRes = new SshRunResult();
				List<SshRunEnable> runList = new ArrayList<SshRunEnable>();
				for (final HostPO host : haHost) {

					runList.add(new SshRunEnable(runRes, host.hostName) {

						@Override
						public void exec() throws Throwable {
							// SSH clients opened during this host's task are kept here and closed
							// in the finally block.
							Map<String, SshClient> sshClient = new HashMap<String, SshClient>();

							try {
								int res = 0;
								String user = "root";
								// The docker user is used only when all ports are above 1024 and
								// `id docker` succeeds on that host. Otherwise the container runs
								// as root.
								if (enableNoneRoot) { // 如果使用非root
									res = DeployExec.sshExecCommand(host, "id docker ", sshClient, pushThread);
									if (res == 0)
										user = "docker";

								}

								String runSHell = lbDir + "/" + lbName + "-run.sh";
								String dockerConName = "dynamic-ha-" + haApp.appName + "-" + lbName;

								// The script is written with one remote echo "..." > file. Escaped
								// quotes and \$ survive the write and are evaluated when the
								// script runs, while the unescaped ${APP_BASE} and the backtick
								// hostname are expanded by the remote shell at write time.
								String command = "echo \"#!/bin/bash \n" + ". /etc/bashrc\n"
										+ ". ${APP_BASE}/install/funs.sh\n";
								if (user.equals("root")) {
									command += "docker run ";
								} else {
									// For a non-root run, the generated script exits with status 1
									// unless $USER is that user, and docker runs with --user set
									// from $USERID.
									command += "if [ \\\"\\$USER\\\" != \\\"" + user + "\\\" ] ; then \n";
									command += "   echo \"not install user: \\$RUNUSER running \" \n";
									command += "   exit 1\n";
									command += "fi \n";
									command += "RUNUSER=" + user + "\n";
									command += "docker run --user \\$USERID ";
								}
								// 如果没有 haproxy/error文件 则进行复制

								String errLine = DeployExec.sshHostExecCommand(host,
										"ls /etc/haproxy/errorfiles 2>/dev/null |wc -l ");
								if (Convert.toInt(errLine, 0) > 1) {
									errLine = DeployExec.sshHostExecCommand(host,
											"ls " + haApp.appHome + "/errorfiles 2>/dev/null |wc -l ");
									if (Convert.toInt(errLine, 0) < 5) {

										res = DeployExec.sshExecCommand(host,
												"scp -rp /etc/haproxy/errorfiles " + haApp.appHome + "/", sshClient,
												pushThread);
									}
								}

								// Host networking lets haproxy bind the configured ports directly
								// on each host. DOCKER_OTHER_PARAMS is left for the script to
								// expand at run time.
								command += "--name=" + dockerConName
										+ " --net=host -e MHOSTNAME=`hostname` \\$DOCKER_OTHER_PARAMS --privileged=true";

								// The LB directory is mounted both as /etc/haproxy, where
								// haproxy.cfg lives, and as /run. Certificates, error pages and
								// the host clock are mounted as well, and the image tag is the app
								// name and version.
								command += " -v " + lbDir
										+ ":/etc/haproxy -v  ${APP_BASE}/install/crt/:/etc/haproxy/crt/" + " -v "
										+ lbDir + ":/run  -v " + haApp.appHome
										+ "/errorfiles:/etc/haproxy/errorfiles"
										+ " -v /etc/localtime:/etc/localtime:ro";
								command += " -d " + haApp.appName + ":" + haVersion + " \n";

								command += " \" > " + runSHell;

								DeployServlet.writeDeployLog(pushThread, "生成容器创建脚本: " + command);

								// A nonzero exit from writing the script stops this host with an
								// IOException. The later chmod, rm and chown results are not
								// checked.
								res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);
								if (res != 0) {
									DeployServlet.writeDeployLog(pushThread, "生成容器创建脚本失败：" + command);
									throw new IOException("Failed to create container script：" + command);
								}
								command = "chmod +x " + runSHell;
								DeployServlet.writeDeployLog(pushThread, "添加权限 " + command);
								res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);

								// Any existing container with the same name is force-removed
								// first, so a rerun replaces the container instead of clashing on
								// the name.
								command = "docker ps -a|grep " + haApp.appName + " |grep " + dockerConName;
								res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);
								if (res == 0) {
									// docker rm
									command = "docker rm -f " + dockerConName;
									DeployServlet.writeDeployLog(pushThread, "删除容器" + command);
									res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);
								}

								// Gives the non-root user ownership of the mounted LB directory.
								if (!user.equals("root")) {
									res = DeployExec.sshExecCommand(host, "chown -R " + user + ":" + "root" + " "
											+ lbDir, null, pushThread);
								}
								// Root runs the script directly. Otherwise it is run through su as
								// the chosen user.
								if (user.equals("root")) {
									command = runSHell;
								} else {
									command = "su " + user + " " + runSHell;
								}

								DeployServlet.writeDeployLog(pushThread, "创建容器 " + command);
								res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);
								DeployServlet.writeDeployLog(pushThread, "等待5秒检测容器状态 ");// waitFor
								// After a fixed five-second wait, the container must appear in
								// docker ps with the app name, version and container name.
								// Otherwise its logs are dumped to the deploy log and the host
								// fails.
								ToolUtil.sleep(5000);
								command = "docker ps |grep " + haApp.appName + " |grep " + haVersion + " |grep "
										+ dockerConName;
								DeployServlet.writeDeployLog(pushThread, "检测容器是否运行 " + command);
								res = DeployExec.sshExecCommand(host, command, sshClient, pushThread);
								if (res != 0) {
									DeployServlet.writeDeployLog(pushThread, "docker logs " + dockerConName);
									DeployExec.sshExecCommand(host, "docker logs " + dockerConName, null, pushThread);
									throw new IOException(
											"The load balancing service failed to run correctly, please change the configuration and try again");
								}

							} finally {
								// Runs even when the task throws, so every SSH session this host
								// opened is closed.
								for (String hostName : sshClient.keySet()) {
									((SshClient) sshClient.get(hostName)).close();
								}
								sshClient.clear();
							}
						}

					});

				}

				// Updates run the hosts one after another and stop at the first failure, leaving
				// later hosts on their existing container. Non-IOException causes are wrapped. New
				// LBs are handed to execClusterCmd with all tasks at once.
				if (!isNewLb) {
					for (SshRunEnable sshRunEnable : runList) {
						sshRunEnable.run();
						if (runRes.e != null) {
							if (runRes.e instanceof IOException) {
								throw (IOException) runRes.e;
							} else {
								throw new IOException(runRes.e);
							}
						}
					}
				} else {
					DeploySshCmd.execClusterCmd(haHost, runList, true, pushThread);
				}

				DeployServlet.writeDeployLog(pushThread, "完成负载均衡服务部署运行");

				// The port registry is updated only after every host has succeeded. An exception
				// above skips this line.
				master.zkPortInfoTracker.udatePortInfos(portInfos);
			}

		} finally {
			// The local temp file is removed on every exit path once a path has been assigned.
			if (!tempPath.isEmpty()) {
				new File(tempPath).delete();
			}
			if (neres)
				inCreateLb = false;
		}

	}

	/**
	 * Stores the whole LB map as JSON under LOAD_BALANCE/services/<lbName>. An empty lbName
	 * targets the services node itself.
	 */
	public static void updateLoadBalanceToZk(DaemonMaster master, Map<String, Object> loadBalance,
			LogBufferPush pushThread) {

		String lbName = SysConfig.getMapValue(loadBalance, "lbName", "");
		String balanceNode = ZkConstant.LOAD_BALANCE + "/services/" + lbName;
		// 写入zk
		JsonZkSerializer.updateZkData(balanceNode, loadBalance, 1);

	}

	/**
	 * Appends the global and defaults sections shared by every generated config. ${LOCAL_HOST} is
	 * written literally and is not expanded here.
	 */
	static void addGobalDefault(StringBuffer haconf) {
		haconf.append("global\n");
		haconf.append("    stats socket  /tmp/haproxy level admin\n");
		haconf.append("    log 127.0.0.1   local0 notice ##记日志的功能\n");
		haconf.append("    maxconn 64000\n");
		haconf.append("    tune.ssl.default-dh-param 2048 \n");
		haconf.append("    tune.maxaccept 512 \n");
		haconf.append("    tune.maxpollevents 512\n");
		haconf.append("    tune.maxrewrite 1024 \n");
		haconf.append("    daemon\n");
		haconf.append("    nbproc  1 \n");// single core
		haconf.append("    pidfile /var/run/haproxy.pid\n");
		haconf.append("    log-send-hostname\n");
		haconf.append("    spread-checks 50\n");
		haconf.append("    node ${LOCAL_HOST}\n");
		haconf.append("\n");

		haconf.append("defaults\n");
		haconf.append("    mode http \n");
		haconf.append("    option   httplog \n");
		haconf.append("    option   dontlognull\n");
		haconf.append("    retries  3 \n");
		haconf.append("    option   redispatch\n");
		haconf.append("    balance  static-rr\n");
		haconf.append("    timeout connect 10s\n");
		haconf.append("\n");
	}

	/**
	 * 监听 转发如何选择
	 *
	 * @throws ConfigException
	 */
	static void parseListen(DaemonMaster master, StringBuffer haconf, String lbName, String policyName,
			Map<String, Object> servConf) throws ConfigException {
		// Builds a combined listen section (listenType 3), with binding, options, health check and
		// servers together.
		String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");

		String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
		String checkProtocol = SysConfig.getMapValue(servConf, "checkProtocol", "");
		// An empty checkProtocol takes the protocolType value, and that value is stored back into
		// servConf.
		if (checkProtocol.isEmpty()) {
			checkProtocol = protocolType;
			SysConfig.setMapValue(servConf, "checkProtocol", checkProtocol);
		}
		String balanceRule = SysConfig.getMapValue(servConf, "balanceRule", "source");

		String servers = getBackendServer(master, servConf);

		boolean ignoreUnserver = Convert.toBool(SysConfig.getMapValue(servConf, "ignoreUnserver"), false);

		// With no backend servers and either ignoreUnserver or the systemLB, the prefix becomes
		// "#". It goes in front of the section header and the lines built with it, and the server
		// list is replaced by a placeholder comment.
		String prefix = "";
		if ((ignoreUnserver || lbName.equals("systemLB")) && servers.length() == 0) {// 如果是系统lb
			// 忽略无后端主机的backend
			DeployServlet.writeDeployLog(
					"系统haproxy 无后端,忽略 " + protocolType + " 代理策略 policyName=" + policyName + " listenPort=" + listenPort);
			prefix = "#";
		}

		boolean ssl = Convert.toBool(SysConfig.getMapValue(servConf, "ssl", "false"), false);
		if (protocolType.equals("http")) {

			// The port is added to the section name only if the name does not already contain
			// ":<port>" after its first character. Policy "web" on 8080 gives "listen web:8080",
			// and "web:8080" is kept as is.
			if (policyName.indexOf(":" + listenPort) > 0) {
				haconf.append(prefix + "listen " + policyName + "  \n");
			} else {
				haconf.append(prefix + "listen " + policyName + ":" + listenPort + " \n");
			}

			// SSL uses a fixed certificate path inside the crt directory that the container
			// mounts.
			if (ssl)// 是否启用ssl
				haconf.append(
						prefix + "    bind   *:" + listenPort + " ssl crt /etc/haproxy/crt/hive_crt.pem \n");
			else
				haconf.append(prefix + "    bind   *:" + listenPort + " \n");
			haconf.append(prefix + "    mode    http \n");
			haconf.append(prefix + "    log     global \n");
			haconf.append(prefix + "    option  httplog\n");
			haconf.append(prefix + "    option  forwardfor except 127.0.0.1 \n");

			// User optionParams can override defaults: checkAndAppendOptions skips a default whose
			// leading words match a user line.
			List<String> optionParams = (List<String>) servConf.get("optionParams");// 选项设置

			checkAndAppendOptions(haconf, optionParams, "", "    option  http-keep-alive \n");
			checkAndAppendOptions(haconf, optionParams, "", "    option  forwardfor header ORIG_CLIENT_IP \n");
			checkAndAppendOptions(haconf, optionParams, "", "    option  http-server-close \n");

			checkAndAppendOptions(haconf, optionParams, "", "    timeout http-request    10s \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout client          30s \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout queue           1m  \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout connect         10s  \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout server          30s \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout check           10s \n");
			checkAndAppendOptions(haconf, optionParams, "", "    timeout http-keep-alive 30s \n");

			haconf.append(prefix + "    balance   " + balanceRule + " \n");
			haconf.append(prefix + "    option    redispatch \n");
			haconf.append(prefix + "    cookie SERVERID insert indirect nocache \n");
			haconf.append(prefix + "    errorfile 403 /etc/haproxy/errorfiles/403.http \n");
			haconf.append(prefix + "    errorfile 500 /etc/haproxy/errorfiles/500.http \n");
			haconf.append(prefix + "    errorfile 502 /etc/haproxy/errorfiles/502.http\n");
			haconf.append(prefix + "    errorfile 503 /etc/haproxy/errorfiles/503.http \n");
			haconf.append(prefix + "    errorfile 504 /etc/haproxy/errorfiles/504.http\n");
			haconf.append(prefix + "    #速率控制\n");
			haconf.append(prefix + "    acl too_fast fe_sess_rate ge 50 # 速率大于50 延时 20ms \n");
			haconf.append(prefix + "    tcp-request inspect-delay 20ms \n");
			haconf.append(prefix + "    tcp-request content accept if ! too_fast \n");
			haconf.append(prefix + "    tcp-request content accept if WAIT_END \n");

			// Each user option is written trimmed. A multi-line entry loses its trailing newline
			// and has each inner newline replaced by four spaces plus the newline. Blank entries
			// are skipped.
			if (optionParams != null) {
				for (String server : optionParams) {
					if (server.indexOf("\n") > 0) {
						if (server.endsWith("\n"))
							server = server.substring(0, server.length() - 1);
						server = server.replaceAll("\\n", "    \n");
					}
					if (server.trim().isEmpty())
						continue;
					haconf.append(prefix + "    " + server.trim() + "\n");
				}
			}
			haconf.append(prefix
					+ "    #acl url_old                url_beg       -i /old     # 路径转换 reqirep ^([^\\ ]*)\\ /old(.*)        \\1\\ /new\\2  if url_old \n");

			// A non-empty checkOption is written verbatim in place of the generated check.
			// Otherwise an http check gets "option httpchk", with a blank method or URL falling
			// back to GET and /.
			String checkOption = SysConfig.getMapValue(servConf, "checkOption", "");
			if (checkOption != null && !checkOption.isEmpty()) {
				haconf.append(prefix + "    " + checkOption + "\n");
			} else {
				if (checkProtocol.equals("http")) {
					String checkUrl = SysConfig.getMapValue(servConf, "checkUrl", "/");
					String checkMethod = SysConfig.getMapValue(servConf, "checkMethod", "GET");
					String checkParams = SysConfig.getMapValue(servConf, "checkParams", "");
					if (checkUrl.trim().isEmpty())
						checkUrl = "/";
					if (checkMethod.trim().isEmpty())
						checkMethod = "GET";

					haconf.append(prefix + "    option    httpchk " + checkMethod + " " + checkUrl + " " + checkParams
							+ "\n");
				}
			}
			haconf.append(getPreServers(prefix, servers));
			haconf.append("\n");
			haconf.append("\n");
		} else {

			// Non-http protocols get a tcp-mode listen section. Here the "#" prefix is also passed
			// to the default option lines.
			if (policyName.indexOf(":" + listenPort) > 0) {
				haconf.append(prefix + "listen " + policyName + "\n ");
				haconf.append(prefix + "   bind *:" + listenPort + "\n");
			} else {
				haconf.append(prefix + "listen " + policyName + ":" + listenPort + "\n");
				haconf.append(prefix + "    bind *:" + listenPort + "\n");
			}

			List<String> optionParams = (List<String>) servConf.get("optionParams");

			haconf.append(prefix + "    mode   tcp \n");
			haconf.append(prefix + "    log     global \n");
			checkAndAppendOptions(haconf, optionParams, prefix, "    option tcplog \n");
			checkAndAppendOptions(haconf, optionParams, prefix, "    timeout connect 20s \n");
			// Client and server timeouts of 3650 days keep long-lived TCP connections from being
			// closed for idleness.
			checkAndAppendOptions(haconf, optionParams, prefix, "    timeout client 3650d \n");
			checkAndAppendOptions(haconf, optionParams, prefix, "    timeout server 3650d \n");
			checkAndAppendOptions(haconf, optionParams, prefix, "    timeout check 15s \n");

			haconf.append(prefix + "    balance   " + balanceRule + " \n");
			haconf.append(prefix + "    option    redispatch \n");
			if (optionParams != null) {
				for (String server : optionParams) {
					if (server.indexOf("\n") > 0) {
						if (server.endsWith("\n"))
							server = server.substring(0, server.length() - 1);
						server = server.replaceAll("\\n", "    \n");
					}
					if (server.trim().isEmpty())
						continue;
					haconf.append(prefix + "    " + server.trim() + "\n");
				}
			}
			String checkOption = SysConfig.getMapValue(servConf, "checkOption", "");
			if (checkOption != null && !checkOption.isEmpty()) {
				haconf.append(prefix + "    " + checkOption + "\n");
			} else {
				// An http check is generated only when checkProtocol is http. Otherwise no httpchk
				// line is written.
				if (checkProtocol.equals("http")) {
					String checkUrl = SysConfig.getMapValue(servConf, "checkUrl", "/");
					String checkMethod = SysConfig.getMapValue(servConf, "checkMethod", "GET");
					String checkParams = SysConfig.getMapValue(servConf, "checkParams", "");
					if (checkUrl.trim().isEmpty())
						checkUrl = "/";
					if (checkMethod.trim().isEmpty())
						checkMethod = "GET";
					haconf.append(prefix + "    option    httpchk " + checkMethod + " " + checkUrl + " " + checkParams
							+ "\n");
				}
			}

			haconf.append(getPreServers(prefix, servers));
			haconf.append("\n");
			haconf.append("\n");
		}

	}

	/**
	 * getBackendServer trims the whole block, which strips the indentation of the first server
	 * line only, so four spaces are added back here. With a non-empty prefix, a placeholder
	 * comment is returned instead of the server list.
	 */
	static String getPreServers(String commentSymbol, String servers) {
		if (commentSymbol.isEmpty())
			return "    " + servers;
		else
			return "# not have server\n";
	}

	/**
	 * 后端service配置 负载策略
	 *
	 * @param haconf
	 * @param servConf
	 * @throws ConfigException
	 */
	static void parseBackend(DaemonMaster master, StringBuffer haconf, String lbName, String policyName,
			Map<String, Object> servConf) throws ConfigException {

		// Builds a backend section (listenType 2). Unlike parseListen, it adds an httpchk line
		// whenever checkOption is empty, whatever checkProtocol says.
		String servers = getBackendServer(master, servConf);
		boolean ignoreUnserver = Convert.toBool(SysConfig.getMapValue(servConf, "ignoreUnserver"), false);

		String prefix = "";
		if ((ignoreUnserver || lbName.equals("systemLB")) && servers.length() == 0) {// 如果是系统lb
			// 忽略无后端主机的backend
			DeployServlet.writeDeployLog("系统haproxy 无后端,忽略 backend 代理策略 policyName=" + policyName);
			prefix = "#";
		}

		String balanceRule = SysConfig.getMapValue(servConf, "balanceRule", "source");
		haconf.append(prefix + "backend " + policyName + "\n");

		List<String> optionParams = (List<String>) servConf.get("optionParams");

		// All defaults here take the prefix, so a skipped backend is commented out as a whole.
		checkAndAppendOptions(haconf, optionParams, prefix, "    option    http-server-close \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    option    httplog\n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    option    http-keep-alive \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    option    redispatch \n");

		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout http-request    10s \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout queue           1m  \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout connect         10s  \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout server          30s \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout check           10s \n");
		checkAndAppendOptions(haconf, optionParams, prefix, "    timeout http-keep-alive 10s \n");

		haconf.append(prefix + "    balance   " + balanceRule + " \n");
		haconf.append(prefix + "    cookie SERVERID insert indirect nocache \n");
		if (optionParams != null) {
			for (String server : optionParams) {
				if (server.indexOf("\n") > 0) {
					if (server.endsWith("\n"))
						server = server.substring(0, server.length() - 1);
					server = server.replaceAll("\\n", "    \n");
				}
				if (server.trim().isEmpty())
					continue;

				haconf.append(prefix + "    " + server.trim() + "\n");
			}
		}
		String checkOption = SysConfig.getMapValue(servConf, "checkOption", "");
		if (checkOption != null && !checkOption.isEmpty()) {
			haconf.append(prefix + "    " + checkOption + "\n");
		} else {
			String checkUrl = SysConfig.getMapValue(servConf, "checkUrl", "/");
			String checkMethod = SysConfig.getMapValue(servConf, "checkMethod", "GET");
			String checkParams = SysConfig.getMapValue(servConf, "checkParams", "");
			if (checkUrl.trim().isEmpty())
				checkUrl = "/";
			if (checkMethod.trim().isEmpty())
				checkMethod = "GET";

			haconf.append(prefix + "    option    httpchk " + checkMethod + " " + checkUrl + " " + checkParams + "\n");
		}

		haconf.append(getPreServers(prefix, servers));
		haconf.append("\n");
		haconf.append("\n");
	}

	/**
	 * Returns the server lines for listenType 2 or 3 and an empty string for anything else. A
	 * non-empty userDefineServer is used line by line. Otherwise lines are generated from the
	 * install hosts of appName, and a missing appName throws ConfigException.
	 */
	static String getBackendServer(DaemonMaster master, Map<String, Object> servConf) throws ConfigException {

		int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);
		if (listenType == 2 || listenType == 3) {// 需要后端负载
			String backupMode = SysConfig.getMapValue(servConf, "backupMode", "");
			String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
			String userDefineServer = SysConfig.getMapValue(servConf, "userDefineServer", "");

			String checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
			String servicePort = SysConfig.getMapValue(servConf, "servicePort", checkPort);

			StringBuilder servers = new StringBuilder();
			String policyName = SysConfig.getMapValue(servConf, "policyName", "policyName");
			// 获取后端负载列表
			if (userDefineServer != null && !userDefineServer.isEmpty()) {
				for (String server : userDefineServer.split("\n")) {
					if (server.trim().isEmpty())
						continue;
					servers.append("    " + server.trim() + "\n");
				}
			} else {
				String appName = SysConfig.getMapValue(servConf, "appName", "");
				if (appName.isEmpty())
					throw new ConfigException("Unable to generate the HA configuration without defining the "
							+ "back-end service and no associated application" + servConf);

				// Absent values default to inter 10, rise 2 and fall 2. A value of zero or below
				// becomes 10 for each of the three, so checkRise "0" gives rise 10.
				int checkInter = Convert.toInt(servConf.get("checkInter"), 10);
				int checkRise = Convert.toInt(servConf.get("checkRise"), 2);
				int checkFall = Convert.toInt(servConf.get("checkFall"), 2);
				checkInter = checkInter <= 0 ? 10 : checkInter;
				checkRise = checkRise <= 0 ? 10 : checkRise;
				checkFall = checkFall <= 0 ? 10 : checkFall;

				// eagleslog falls back to the eagles app when no eagleslog app is registered.
				if (appName.equals("eagleslog") && master.zkAppsTracker.getAppPo(appName) == null)
					appName = "eagles";

				// An app without stored config or install hosts yields no servers, which lets the
				// caller comment the section out.
				Map<String, Object> appConf = master.zkAppsTracker.appConfig.get(appName);
				if (appConf != null) {
					List<String> appHosts = (List<String>) appConf.get("installHost");
					DeployInstall.sortString(appHosts);
					if (appHosts != null && !appHosts.isEmpty()) {
						for (String hostName : appHosts) {
							// For app web, host n1, servicePort 8080, checkPort 8081, http and
							// policy p, the line is "server  web_n1 n1:8080 cookie p_n1 check
							// port 8081 inter 10s rise 2 fall 2 weight 1". The cookie part appears
							// only for http.
							servers.append("    server  " + appName + "_" + hostName + " " + hostName + ":"
									+ servicePort + (protocolType.equals("http") ? " cookie " + policyName + "_"
											+ hostName : "")
									+ " check " + backupMode + " port " + checkPort + " inter " + checkInter + "s rise "
									+ checkRise + " fall " + checkFall + " weight 1 \n");
						}
					}
				}
			}
			return servers.toString().trim();
		} else
			return "";
	}

	/**
	 * Trims the text, then keeps halving runs of spaces until no double space is left. "timeout
	 * client  30s" becomes "timeout  client 30s" and then "timeout client 30s", so lines can be
	 * compared word by word.
	 */
	static String replaceSpace(String options) {
		options = options.trim();
		while (options.indexOf("  ") > 0) {
			options = options.replaceAll("  ", " ");
			options = options.replaceAll("\t", " ");
		}
		return options;
	}

	/**
	 * Appends a default option line unless a user optionParams line starts with the same key. The
	 * key is the default's first two words, or four for "forwardfor header", each followed by a
	 * space. Default "timeout client 30s" gives the key "timeout client ", so a user line "timeout
	 * client 5m" suppresses it. With no optionParams, the default is always appended.
	 */
	static void checkAndAppendOptions(StringBuffer haconf, List<String> optionParams, String prefix, String options) {

		if (optionParams != null && !optionParams.isEmpty()) {

			String _options = replaceSpace(options);

			int worldNum = 2;// 最后是回车 2个单词就足够匹配到属性设置了
			if (_options.indexOf("forwardfor header ") > 0)
				worldNum += 2;
			String[] tmp = _options.split(" ");
			_options = "";
			for (int i = 0; i < worldNum && i < tmp.length; i++) {
				_options += tmp[i] + " ";
			}

			for (String optionLine : optionParams) {
				optionLine = replaceSpace(optionLine);
				if (optionLine.startsWith(_options)) {
					return;
				}

			}
			haconf.append(prefix + options);

		} else {
			haconf.append(prefix + options);
		}

	}

	// 前端配置
	static void parseFrontent(DaemonMaster master, StringBuffer haconf, String lbName, String policyName,
			Map<String, Object> servConf, List<Object> listenConf) throws ConfigException {
		// Builds a frontend section (listenType 1). It takes no prefix. use_backend lines whose
		// target cannot be served are commented out one by one through skipBackend.
		String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
		boolean ssl = Convert.toBool(SysConfig.getMapValue(servConf, "ssl", "false"), false);

		if (policyName.indexOf(":" + listenPort) > 0) {
			haconf.append("frontend " + policyName + " \n");
		} else {
			haconf.append("frontend " + policyName + ":" + listenPort + " \n");
		}

		if (ssl)// 是否启用ssl
			haconf.append(
					"    bind   *:" + listenPort + " ssl crt /etc/haproxy/crt/hive_crt.pem \n");
		else
			haconf.append("    bind   *:" + listenPort + " \n");

		List<String> optionParams = (List<String>) servConf.get("optionParams");
		haconf.append("    mode   http \n");
		haconf.append("    log    global \n");
		haconf.append("    option forwardfor except 127.0.0.1 \n");
		checkAndAppendOptions(haconf, optionParams, "", "    option  http-keep-alive \n");
		checkAndAppendOptions(haconf, optionParams, "", "    option forwardfor header ORIG_CLIENT_IP \n");
		checkAndAppendOptions(haconf, optionParams, "", "    timeout http-request    10s \n");
		checkAndAppendOptions(haconf, optionParams, "", "    timeout client          30s \n");
		checkAndAppendOptions(haconf, optionParams, "", "    timeout http-keep-alive 10s \n");

		haconf.append("    errorfile 403 /etc/haproxy/errorfiles/403.http \n");
		haconf.append("    errorfile 500 /etc/haproxy/errorfiles/500.http \n");
		haconf.append("    errorfile 502 /etc/haproxy/errorfiles/502.http\n");
		haconf.append("    errorfile 503 /etc/haproxy/errorfiles/503.http \n");
		haconf.append("    errorfile 504 /etc/haproxy/errorfiles/504.http\n");
		haconf.append("    #速率控制\n");
		haconf.append("    acl too_fast fe_sess_rate ge 50 # 速率大于50 延时 20ms \n");
		haconf.append("    tcp-request inspect-delay 20ms \n");
		haconf.append("    tcp-request content accept if ! too_fast \n");
		haconf.append("    tcp-request content accept if WAIT_END \n");

		if (optionParams != null) {
			for (String server : optionParams) {
				if (server.indexOf("\n") > 0) {
					if (server.endsWith("\n"))
						server = server.substring(0, server.length() - 1);
					server = server.replaceAll("\\n", "    \n");
				}
				if (server.trim().isEmpty())
					continue;

				if (skipBackend(master, listenConf, lbName, policyName, server)) {
					// The "#" goes before the indented line, giving "#    use_backend ...".
					haconf.append("#");
				}
				haconf.append("    " + server.trim() + "\n");
			}
		}

		haconf.append(
				"    #acl url_old                url_beg       -i /old     #路径转换 reqirep ^([^\\ ]*)\\ /old(.*)        \\1\\ /new\\2  if url_old \n");

		// pathAcl lines are written after optionParams, each trimmed, blanks skipped, and each
		// checked by skipBackend.
		List<String> pathAcl = (List<String>) SysConfig.getMapValue(servConf, "pathAcl");
		if (pathAcl != null) {
			for (String pathacl : pathAcl) {
				pathacl = pathacl.trim();
				if (pathacl.isEmpty())
					continue;

				if (skipBackend(master, listenConf, lbName, policyName, pathacl)) {
					haconf.append("#");
				}
				haconf.append("    " + pathacl + "\n");
			}
		}
		// default_backend is passed to skipBackend as a synthetic "use_backend <name> if " line so
		// the same regex can extract the name. When it is skipped, only a lone "#" is written.
		String default_backend = SysConfig.getMapValue(servConf, "default_backend", "");
		if (!default_backend.isEmpty()) {
			if (skipBackend(master, listenConf, lbName, policyName, "use_backend " + default_backend + " if ")) {
				haconf.append("#");
			} else {
				haconf.append("    default_backend " + default_backend + "\n");
			}
		}
		haconf.append("\n");
	}

	/**
	 * Returns true when a line starting with "use_backend" should be commented out. That happens
	 * when its target cannot be parsed, when no policy with that name exists in listenConf, or,
	 * for systemLB, when the target has no servers. For "use_backend api if is_api", the target is
	 * "api". Other lines return false.
	 */
	static boolean skipBackend(DaemonMaster master, List<Object> listenConf, String lbName, String policyName,
			String pathacl) throws ConfigException {
		if (pathacl.startsWith("use_backend")) {
			Pattern backName = Pattern.compile("(?i)use_backend +(.*?) if");
			Matcher m = backName.matcher(pathacl);
			if (m.find()) {
				String ploName = m.group(1);
				boolean breakd = false;
				boolean finedBk = false;
				for (Object objc : listenConf) {
					Map<String, Object> subServConf = (Map<String, Object>) objc;
					// The loop also renames a legacy servName key to policyName on each policy it
					// visits, changing the shared listenConf.
					subServConf.get("policyName");
					String subPolicyName = SysConfig.getMapValue(subServConf, "policyName",
							SysConfig.getMapValue(subServConf, "servName", ""));
					subServConf.remove("servName");
					SysConfig.setMapValue(subServConf, "policyName", subPolicyName);// 兼容servName改为policyName

					if (!ploName.equals(subPolicyName))
						continue;

					finedBk = true;
					String servers = getBackendServer(master, subServConf);
					// Only the systemLB drops references to empty backends. Other LBs keep the
					// line even when the backend has no servers.
					if (lbName.equals("systemLB") && servers.length() == 0) {
						DeployServlet.writeDeployLog(
								"系统haproxy后端策略policyName=" + subPolicyName + " 无后端主机,忽略策略 " + pathacl);
						breakd = true;
						break;
					}
					break;
				}
				if (breakd) {
					return true;
				}

				if (!finedBk) {
					DeployServlet.writeDeployLog("系统haproxy策略policyName=" + policyName + " 无对应后端策略,忽略策略 " + pathacl);
					return true;
				}
			} else {
				DeployServlet.writeDeployLog("后端策略不存在, 忽略策略 " + pathacl);
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes up to three attempts with throwEnable false. That variant returns false instead of
	 * throwing, so a false result moves on to the next attempt. Returns false after three
	 * failures, including when no hosts can be found.
	 */
	public static boolean deleleHaproxyContainer(DaemonMaster master, Map<String, Object> loadBalance,
			List<HostPO> haHost, final LogBufferPush pushThread) {
		int tryTime = 0;
		while (tryTime++ < 3) {
			try {
				if (deleleHaproxyContainer(master, loadBalance, haHost, pushThread, false)) {
					return true;
				}
			} catch (IOException e) {
				DeployServlet.writeDeployLog(pushThread, "删除负载均衡容器服务失败 " + StringUtils.printStackTrace(e));
			}
		}
		return false;
	}

	/**
	 * Force-removes the container, deletes the LB directory on each host and clears its status
	 * through DeployLoadBalanceZkTracker. Any Throwable, including one caused by a missing bound
	 * app, is logged. It is then rethrown as an IOException when throwEnable is set, and otherwise
	 * false is returned.
	 */
	public static boolean deleleHaproxyContainer(DaemonMaster master, Map<String, Object> loadBalance,
			List<HostPO> haHost, final LogBufferPush pushThread, boolean throwEnable) throws IOException {
		try {
			inDeleteLb = true;
			String bindHaName = SysConfig.getMapValue(loadBalance, "bindHaName", "haproxy");
			UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
			String lbName = SysConfig.getMapValue(loadBalance, "lbName", "");
			// Checked before any command runs, so an empty or malformed name cannot turn "rm -rf
			// /etc/<app>/<lbName>" into a removal of the whole app directory.
			if (!isValidLbName(lbName))
				throw new IOException("invalid load balance name: " + lbName);

			if (haHost == null || haHost.isEmpty()) {
				List<String> haHosts = haApp.hosts;
				haHost = master.zkClusterNodeTracker.getHostPos(haHosts);
			}
			// Returns false without running anything when the bound app has no resolvable hosts.
			if (haHost == null || haHost.isEmpty())
				return false;

			String command = "docker rm -f dynamic-ha-" + haApp.appName + "-" + lbName;
			DeployServlet.writeDeployLog(pushThread, "移除负载均衡服务容器 " + command);

			DeploySshCmd.execClusterCmd(haHost, command, 3);

			final String lbDir = "/etc/" + haApp.appName + "/" + lbName;
			command = "rm -rf " + lbDir;
			DeployServlet.writeDeployLog(pushThread, "移除负载均衡服务容器 " + command);
			DeploySshCmd.execClusterCmd(haHost, command, 3);

			DeployLoadBalanceZkTracker.delLbStatus(master, lbName, haHost);

		} catch (Throwable e) {
			DeployServlet.writeDeployLog(pushThread, "删除负载均衡容器服务失败 " + StringUtils.printStackTrace(e));
			if (throwEnable) {
				if (e instanceof IOException) {
					throw (IOException) e;
				} else {
					throw new IOException(e);
				}
			}
			return false;
		} finally {
			inDeleteLb = false;
		}

		return true;
	}

	/**
	 * 检查haproxy镜像是否已经存在haproxy，如果没有则进行加载
	 *
	 * @throws IOException
	 */
	public static void checkHaproxyImage(DaemonMaster master, UserAppRolePO haApp, List<HostPO> haHost,
			LogBufferPush pushThread) throws IOException {
		// Checks the hosts for the app's image. An exit status of 1 from the command triggers a
		// load from <appHome>/<appName>-<version>.tar.gz. Any other nonzero status, or a failed
		// load, throws.
		String command = "docker images|grep " + haApp.appName + "|grep " + haApp.version;
		int res;
		for (HostPO hostPO : haHost) {
			DeployServlet.writeDeployLog(pushThread, hostPO.hostName + " 查询haproxy镜像 " + command);
			res = DeployExec.sshExecCommand(hostPO, command);
			if (res == 1) {
				command = " gunzip -c " + haApp.appHome + "/" + haApp.appName + "-" + haApp.version
						+ ".tar.gz | docker load";
				DeployServlet.writeDeployLog(pushThread, "导入haproxy镜像到主机" + hostPO.hostName + " :" + command);
				res = DeployExec.sshExecCommand(hostPO, command);
			}
			if (res != 0)
				throw new IOException("not find ha image on " + hostPO.hostName + " ,and not load from HA HOME");
		}

	}

	/**
	 * Validates a request map and normalises it in place. It renames servName to policyName, fills
	 * bindHaName and appNames, removes duplicate app names, fills missing ports and balanceRule,
	 * and strips blank pathAcl and optionParams entries. The first problem found throws
	 * ParamsException or ConfigException.
	 */
	public static void checkParams(Map<String, Object> params) throws ConfigException {
		String lbName = SysConfig.getMapValue(params, "lbName", "");
		List<String> appNames = (List<String>) SysConfig.getMapValue(params, "appNames");
		if (lbName == null || lbName.isEmpty()) {
			throw new ParamsException("params error: proxy name not specified ");
		}
		if (!isValidLbName(lbName)) {
			throw new ParamsException("params error: proxy name may only contain letters, digits, '_', '.' and '-' "
					+ "and must start with a letter or digit");
		}

		List<Object> listenConf = (List<Object>) SysConfig.getMapValue(params, "listenConf");

		if (listenConf == null || listenConf.isEmpty()) {
			throw new ParamsException("params error:Monitor configuration is empty");
		}

		String bindHaName = SysConfig.getMapValue(params, "bindHaName", "");
		if (bindHaName.isEmpty()) {
			bindHaName = "haproxy";
			SysConfig.setMapValue(params, "bindHaName", bindHaName);
		}

		if (appNames == null) {
			appNames = new ArrayList<String>();
			params.put("appNames", appNames);
		}
		// Duplicates are removed in first-seen order, so ["a","b","a"] becomes ["a","b"]. The same
		// list object is kept in the map.
		if (!appNames.isEmpty()) {
			List<String> appNs = new ArrayList<String>(appNames);
			appNames.clear();
			for (String appN : appNs) {
				if (!appNames.contains(appN)) {
					appNames.add(appN);
				}
			}
		}

		// 逐个校验监听配置
		for (Object servC : listenConf) {
			Map<String, Object> servConf = (Map<String, Object>) servC;
			if (servConf == null || servConf.isEmpty()) {
				throw new ParamsException("params error:Service listener configuration is empty");
			}
			String policyName = SysConfig.getMapValue(servConf, "policyName",
					SysConfig.getMapValue(servConf, "servName", ""));
			servConf.remove("servName");
			SysConfig.setMapValue(servConf, "policyName", policyName);// 兼容servName改为policyName

			String userDefineServer = SysConfig.getMapValue(servConf, "userDefineServer", "");
			String appName = SysConfig.getMapValue(servConf, "appName", "");

			if (policyName == null || policyName.isEmpty()) {
				throw new ParamsException("params error:Service name not specified");
			}

			int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);

			// listenType is treated as bits: 1 is the frontend side, 2 the backend side and 3
			// both, which is why later checks use & 1 and & 2.
			if (listenType == 0) {
				throw new ParamsException("params error: service " + policyName + " not have listenType");
			} else if (listenType != 1 && listenType != 2 && listenType != 3) {
				throw new ParamsException(
						"params error: service " + policyName + " " + "listenType must in [1,2,3]");
			}

			// Types 2 and 3 need either an associated app or user-defined server lines, because
			// getBackendServer throws without them.
			if (listenType != 1) {
				if ((appName == null || appName.isEmpty()) && (userDefineServer == null || userDefineServer.isEmpty()))
					throw new ParamsException(
							"params error:The associated application is not specified,"
									+ " and the back-end service address string is not defined");
			}

			// An associated app must be one of the LB's appNames.
			if (!appName.isEmpty() && !appNames.contains(appName)) {
				throw new ParamsException("params error:The associated application " + appName + " is not in " + appNames);
			}

			if ((listenType & 1) == 1) {
				String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
				if (protocolType == null || protocolType.isEmpty()) {
					throw new ParamsException(
							"params error: service " + policyName + " not have protocolType");
				}
				// A tcp policy needs the backend bit, so tcp with listenType 1 is rejected and tcp
				// with listenType 3 is accepted.
				if (protocolType.equals("tcp") && (listenType & 2) != 2) {
					throw new ConfigException("params error: service " + policyName
							+ " TCP protocol must be used before and after the end of the service together");
				}
				String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
				if (listenPort == null || listenPort.isEmpty()) {
					throw new ParamsException(
							"params error: service " + policyName + " unspecified listen port");
				}
			}

			if ((listenType & 2) == 2) {
				String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
				if (protocolType == null || protocolType.isEmpty()) {
					throw new ParamsException(
							"params error: service " + policyName + " not have protocolType");
				}

				String checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
				String servicePort = SysConfig.getMapValue(servConf, "servicePort", "");
				// Each port fills in the other. servicePort "" with checkPort "9000" sets both to
				// 9000, and the call fails only when both are empty.
				if (servicePort.isEmpty()) {
					servicePort = checkPort;
					SysConfig.setMapValue(servConf, "servicePort", servicePort);
				}

				if (checkPort.isEmpty()) {
					checkPort = servicePort;
					SysConfig.setMapValue(servConf, "checkPort", checkPort);
				}

				if (checkPort.isEmpty() && servicePort.isEmpty()) {
					throw new ParamsException(
							"params error: service " + policyName + " not have checkPort and servicePort");
				}
				String balanceRule = SysConfig.getMapValue(servConf, "balanceRule", "");
				if (balanceRule.isEmpty()) {
					balanceRule = "source";
					SysConfig.setMapValue(servConf, "balanceRule", balanceRule);
				}

			}

			List<String> _pathAcl = (List<String>) SysConfig.getMapValue(servConf, "pathAcl");
			List<String> _pathParams = (List<String>) SysConfig.getMapValue(servConf, "optionParams");
			if (_pathAcl != null) {
				// Walks backwards so that removing by index does not skip the entry that follows a
				// removed one.
				for (int i = _pathAcl.size() - 1; i >= 0; i--) {
					String acl = _pathAcl.get(i);
					if (acl.trim().isEmpty())
						_pathAcl.remove(i);
				}
			}
			if (_pathParams != null) {
				for (int i = _pathParams.size() - 1; i >= 0; i--) {
					String acl = _pathParams.get(i);
					if (acl.trim().isEmpty())
						_pathParams.remove(i);
				}
			}

			// 验证 use_backend list
			if (listenType == 1) {
				// A frontend must have at least one pathAcl line containing "use_backend ".
				List<String> pathAcl = (List<String>) SysConfig.getMapValue(servConf, "pathAcl");
				if (pathAcl == null || pathAcl.isEmpty()) {

					throw new ParamsException(
							"params error: service " + policyName + " path control list cannot be empty");
				}

				boolean existsBackend = false;
				for (int i = pathAcl.size() - 1; i >= 0; i--) {
					String acl = pathAcl.get(i);
					if (acl.indexOf("use_backend ") >= 0) {
						existsBackend = true;
						break;
					}
				}

				if (pathAcl.isEmpty() || !existsBackend) {
					throw new ParamsException("params error: service " + policyName + " No use_backend list");
				}

				// "use_backend api if is_api || is_v2" gives backend "api" and condition "is_api
				// || is_v2". The acl pattern takes the word after "acl " as the ACL name.
				Pattern backend = Pattern.compile("use_backend +?(.*?) +if +(.*)");
				Pattern aclterm = Pattern.compile("acl +?(.*?) +.*");
				for (int i = pathAcl.size() - 1; i >= 0; i--) {
					String acl = pathAcl.get(i);
					Matcher m = backend.matcher(acl.trim());
					if (m.matches()) { // 找到对应的开关
						String backName = m.group(1).trim();
						String aclName = m.group(2).trim();

						boolean backExists = false;
						// The referenced backend must be the policyName of some entry in the same
						// listenConf. Entries visited here are also renamed from servName.
						for (Object lc : listenConf) {
							Map<String, Object> lConf = (Map<String, Object>) lc;
							String othName = SysConfig.getMapValue(lConf, "policyName",
									SysConfig.getMapValue(lConf, "servName", ""));
							lConf.remove("servName");
							SysConfig.setMapValue(lConf, "policyName", othName);// 兼容servName改为policyName
							if (othName.equals(backName)) {
								backExists = true;
								break;
							}
						}
						if (!backExists) {
							throw new ParamsException("params error:" + "Frontend service " + policyName
									+ " Referenced back-end services " + backName + " not exists");
						}

						backExists = false;

						List<String> aclNames = new ArrayList<String>();
						// Conditions are split on && and ||, so "a || b" yields "a" and "b". Each
						// name must be declared by an "acl <name> ..." line in pathAcl or
						// optionParams.
						if (aclName.indexOf("||") > 0 || aclName.indexOf("&&") > 0) {
							for (String aclPart : aclName.split("(&&)|(\\|\\|)")) {
								aclNames.add(aclPart.trim());
							}
						} else {
							aclNames.add(aclName);
						}

						for (String _aclName : aclNames) {

							for (String aclLine : pathAcl) {
								m = aclterm.matcher(aclLine.trim());
								if (m.matches() && _aclName.equals(m.group(1))) {
									backExists = true;
									break;
								}
							}

							List<String> pathParams = (List<String>) SysConfig.getMapValue(servConf, "optionParams");
							if (!backExists && pathParams != null) {
								for (String paramLine : pathParams) {
									m = aclterm.matcher(paramLine.trim());
									if (m.matches() && _aclName.equals(m.group(1))) {
										backExists = true;
										break;
									}
								}
							}

							if (!backExists) {
								throw new ParamsException("params error:" + "Frontend service " + policyName
										+ " use_backend " + backName + " citation rules " + _aclName + " not exists");
							}

						}

					}
				}
			}

			// A backend-only policy is accepted only with protocolType http.
			if (listenType == 2) {
				String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
				if (!"http".equals(protocolType)) {
					throw new ParamsException("params error: service " + policyName
							+ " is back-end services, the protocol can only be http");
				}

			}

		}

	}

	/**
	 * Single background listener. The first call creates it as a daemon thread, and later calls
	 * wake it by notifying on its mutex.
	 */
	public static LoadBalanceListern lbLister = null;

	public static void startLbListern(DaemonMaster master) {
		if (lbLister == null) {
			lbLister = new LoadBalanceListern(master);
			lbLister.setDaemon(true).setName("lbLister").start();
		} else {
			synchronized (lbLister.mutex) {
				lbLister.mutex.notifyAll();
			}
		}
	}

	public static String getAppName(DaemonMaster master, String lbName, String appLbLabel) {
		return getAppName(master, lbName, master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName), appLbLabel);
	}

	/**
	 * Finds the app behind a policy label: the policyName, or for listenType 3
	 * "policyName:listenPort", such as "web:8080". Only policies whose appName is a known app
	 * count, and the bound haproxy app name is returned when nothing matches.
	 */
	public static String getAppName(DaemonMaster master, String lbName, Map<String, Object> lbConf, String appLbLabel) {
		String bindHaName = SysConfig.getMapValue(lbConf, "bindHaName", "haproxy");
		List<Map<String, Object>> listenConf = (List<Map<String, Object>>) lbConf.get("listenConf");
		for (Map<String, Object> policy : listenConf) {
			String policyName = Convert.toString(policy.get("policyName"), "");
			String appName = Convert.toString(policy.get("appName"), "");
			int listenType = Convert.toInt(policy.get("listenType"), 0);
			if (listenType == 0 || appName.isEmpty() || !master.zkAppsTracker.appConfig.containsKey(appName))
				continue;

			String policyLabelName = policyName;
			if (listenType == 3) {
				String listenPort = Convert.toString(policy.get("listenPort"), "");
				policyLabelName = policyName + ":" + listenPort;
			}

			if (policyLabelName.equals(appLbLabel)) {
				return appName;
			}
		}
		return bindHaName;
	}

	/**
	 * Builds a port-to-attributes map from three sources in order. First come the haproxy app's
	 * config files, with commas in their keys turned into slashes. Then come all LB maps except
	 * those named in excLbNames, and a later entry for the same port replaces or updates an
	 * earlier one. Finally, app default ports are added only when not already taken.
	 */
	public static Map<String, Map<String, Object>> getAllHaproxyListenPorts(DaemonMaster master,
			String... excLbNames) {
		Map<String, Map<String, Object>> lbPorts = new HashMap<String, Map<String, Object>>();

		DeployAppUserConfigZkTracker hazkConf = master.zkAppsTracker.appConfigZKTracker.get("haproxy");
		if (hazkConf != null) {
			List<String> files = new ArrayList<String>(hazkConf.appFiles.keySet());
			for (String confFile : files) {
				String haConf = hazkConf.appFiles.get(confFile);
				confFile = confFile.replaceAll(",", "/");
				parseHaproxyListenPorts(lbPorts, confFile, haConf);
			}
		}

		List<String> lbNames = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
		for (String lbName : lbNames) {
			// 过滤掉排除的lb
			boolean exclude = false;
			for (String exclb : excLbNames) {
				if (exclb.equals(lbName)) {
					exclude = true;
					break;
				}
			}
			if (exclude)
				continue;

			Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
			parseHaproxyListenPorts(lbPorts, lbConf);
		}

		// 加入应用的默认服务端口
		for (UserAppRolePO appPo : master.deployExec.clusterConfig.configAppRoles) {
			if (appPo.defaultPort.isEmpty() || lbPorts.containsKey(appPo.defaultPort)) {
				continue;
			}
			Map<String, Object> portAttr = new HashMap<String, Object>();
			lbPorts.put(appPo.defaultPort, portAttr);
			portAttr.put("port", appPo.defaultPort);
			portAttr.put("name", appPo.appName);
			portAttr.put("src", appPo.appName);
			portAttr.put("appName", appPo.appName);
			portAttr.put("mode", "none");
			portAttr.put("type", "service");
			portAttr.put("desc", "应用" + appPo.appName + "的默认服务端口");
		}
		return lbPorts;
	}

	/**
	 * Records a policy's listen port (types 1 and 3) as a fresh "listen" entry from this LB. It
	 * also records the servicePort as "service" and a checkPort that differs from it as "check",
	 * with checkProtocol defaulting to tcp. Existing service and check entries are reused and
	 * their fields overwritten.
	 */
	public static void parseHaproxyListenPorts(Map<String, Map<String, Object>> lbPorts, Map<String, Object> lbConf) {
		List<Object> listenConf = (List<Object>) SysConfig.getMapValue(lbConf, "listenConf");

		String lbName = SysConfig.getMapValue(lbConf, "lbName", "");

		for (Object servC : listenConf) {
			Map<String, Object> servConf = (Map<String, Object>) servC;
			String policyName = SysConfig.getMapValue(servConf, "policyName", "");
			String appName = SysConfig.getMapValue(servConf, "appName", "");
			int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);

			String protocolType = SysConfig.getMapValue(servConf, "protocolType", "");
			if (listenType == 1 || listenType == 3) {

				String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
				Map<String, Object> portAttr = new HashMap<String, Object>();
				portAttr.put("port", listenPort);
				portAttr.put("name", policyName);
				portAttr.put("src", lbName);
				portAttr.put("appName", appName);
				portAttr.put("mode", protocolType);
				portAttr.put("type", "listen");
				portAttr.put("desc", "负载均衡服务" + lbName + " 应用" + appName + "的负载策略" + policyName + "监听端口");
				lbPorts.put(listenPort, portAttr);

			}

			String servicePort = SysConfig.getMapValue(servConf, "servicePort", "");
			if (!servicePort.isEmpty()) {
				Map<String, Object> portAttr = lbPorts.get(servicePort);
				if (portAttr == null) {
					portAttr = new HashMap<String, Object>();
					lbPorts.put(servicePort, portAttr);
				}
				portAttr.put("port", servicePort);
				portAttr.put("name", lbName + ":" + policyName);
				portAttr.put("src", appName);
				portAttr.put("appName", appName);
				portAttr.put("mode", protocolType);
				portAttr.put("type", "service");
				portAttr.put("desc", "负载均衡服务" + lbName + " 应用" + appName + "的负载策略" + policyName + "服务端口");
			}

			String checkPort = SysConfig.getMapValue(servConf, "checkPort", "");
			if (!checkPort.isEmpty()) {
				if (!checkPort.equals(servicePort)) {
					protocolType = SysConfig.getMapValue(servConf, "checkProtocol", "tcp");
					Map<String, Object> portAttr = lbPorts.get(checkPort);
					if (portAttr == null) {
						portAttr = new HashMap<String, Object>();
						lbPorts.put(checkPort, portAttr);
					}
					portAttr.put("port", checkPort);
					portAttr.put("name", lbName + ":" + policyName);
					portAttr.put("src", appName);
					portAttr.put("appName", appName);
					portAttr.put("mode", protocolType);
					portAttr.put("type", "check");
					portAttr.put("desc", "负载均衡服务" + lbName + " 应用" + appName + "的负载策略" + policyName + "检测端口");
				}
			}

		}
	}

	/**
	 * Extracts ports and names from config lines. listen picks every ":digits", and callers keep
	 * the last one. nameReg takes the word after a space that precedes a port, so "listen web
	 * :8080" gives "web". serverReg captures a server name and port on lines containing "check".
	 */
	final static Pattern listen = Pattern.compile(":(\\d+)");
	final static Pattern nameReg = Pattern.compile(" (\\w+).*?:(\\d+)");
	final static Pattern serverReg = Pattern.compile("server\\$* (.*?) .*?:(\\d+) *check.*");// server

	/**
	 * Scans haproxy config text section by section. Each listen or frontend line starts a new
	 * entry, and the previous entry is stored when the next one starts and once more at the end. A
	 * bind line's port overrides the header's port, the mode defaults to tcp, and a section with
	 * no port is never stored.
	 */
	public static void parseHaproxyListenPorts(Map<String, Map<String, Object>> lbPorts, String file, String cnt) {

		String lines[] = cnt.split("\n");

		Map<String, Object> portAttr = null;
		String listenPort = "";
		for (String line : lines) {

			line = line.trim();
			if (line.startsWith("listen ") || line.startsWith("frontend ")) {

				if (!listenPort.isEmpty()) {
					lbPorts.put(listenPort, portAttr);
					portAttr.put("port", listenPort);
					if (!portAttr.containsKey("mode")) {
						portAttr.put("mode", "tcp");
					}
				}

				portAttr = new HashMap<String, Object>();
				portAttr.put("type", "listen");
				portAttr.put("appName", "haproxy");
				portAttr.put("name", "haproxy");
				portAttr.put("desc", "系统内置haproxy监听端口");
				portAttr.put("src", file);

				listenPort = "";
				Matcher m = listen.matcher(line);
				while (m.find()) {
					listenPort = m.group(1);
				}

				m = nameReg.matcher(line);
				while (m.find()) {
					portAttr.put("name", m.group(1));
				}
				if (!portAttr.containsKey("name")) {
					portAttr.put("name", line.replace("listen ", "").replace("frontend ", "").trim());
				}
			}
			if (portAttr != null) {
				if (line.startsWith("mode ")) {
					portAttr.put("mode", line.replace("mode ", "").trim());
				} else if (line.startsWith("bind ")) {
					Matcher m = listen.matcher(line);
					while (m.find()) {
						listenPort = m.group(1);
					}
				}
			}

		}

		if (!listenPort.isEmpty()) {
			lbPorts.put(listenPort, portAttr);
			portAttr.put("port", listenPort);
			if (!portAttr.containsKey("mode")) {
				portAttr.put("mode", "tcp");
			}
		}
	}

	final static Pattern echoListen = Pattern.compile("(listen .*)|(frontend .*)");// 应用监控项目的port

	/**
	 * Reads the install script haproxy_config.sh and registers the haproxy ports it defines, never
	 * replacing ports already in lbPorts. appName= lines set the current app. Other lines have
	 * ${appName} substituted and a fixed six-character prefix removed. A read failure is only
	 * logged.
	 */
	public static void parseHaproxyConfigShellPorts(DaemonMaster master,
			Map<String, Map<String, Object>> lbPorts) {
		String haConfigShell = master.deployExec.clusterConfig.appInstallAppPath + "/install/haproxy/haproxy_config.sh";
		try {
			Map<String, Object> portAttr = null;
			String cnt = SysConfig.readFile(haConfigShell);
			String appName = "";
			String listenPort = "";
			for (String line : cnt.split("\\n")) {
				line = line.trim();
				// Lines shorter than six characters are skipped, because substring(6) below would
				// throw on them.
				if (line.isEmpty() || line.length() < 6)
					continue;
				if (line.startsWith("appName=")) {
					appName = line.substring(8).trim().replaceAll("\"", "");
				} else {
					if (line.indexOf("${appName}") >= 0) {
						line = line.replaceAll("\\$\\{appName\\}", appName);
					}
					line = line.trim().substring(6).trim();

					if (line.startsWith("listen ") || line.startsWith("frontend ")) {

						if (!listenPort.isEmpty() && !lbPorts.containsKey(listenPort)) {
							lbPorts.put(listenPort, portAttr);
							portAttr.put("port", listenPort);
							portAttr.put("type", "listen");
							if (!portAttr.containsKey("mode")) {
								portAttr.put("mode", "tcp");
							}
						}

						portAttr = new HashMap<String, Object>();
						portAttr.put("appName", "haproxy");
						portAttr.put("type", "listen");
						if (!appName.isEmpty())
							portAttr.put("name", appName + "_haproxy");
						else
							portAttr.put("name", "haproxy");
						portAttr.put("desc", "系统内置haproxy监听端口");
						portAttr.put("src", "haproxy_config");

						listenPort = "";
						Matcher m = listen.matcher(line);
						while (m.find()) {
							listenPort = m.group(1);
						}

						m = nameReg.matcher(line);
						while (m.find()) {
							portAttr.put("name", m.group(1));
						}
						if (!portAttr.containsKey("name")) {
							portAttr.put("name", line.replace("listen ", "").replace("frontend ", "").trim());
						}
					} else if (line.indexOf("`check_app ") >= 0) {
						int s = line.indexOf("`check_app ") + "`check_app ".length();
						int e = line.indexOf("`", s);
						if (e > s) {
							appName = line.substring(s, e);
						} else {
							appName = "";
						}
					}

					if (portAttr != null) {
						if (line.startsWith("mode ")) {
							portAttr.put("mode", line.replace("mode ", "").replace("\"", "").trim());
						} else if (line.startsWith("bind ")) {
							Matcher m = listen.matcher(line);
							while (m.find()) {
								listenPort = m.group(1);
							}
						}

						// Adds server ports that are not yet registered. The name is the current
						// app name when set. Otherwise it comes from the enclosing listen entry,
						// or from the server name cut at its first underscore, so "mysql_n1" gives
						// "mysql". The mode is copied from the listen entry, defaulting to tcp.
						if (serverReg.matcher(line).matches()) {
							Matcher m = serverReg.matcher(line);
							if (m.find()) {
								String appPort = m.group(2);
								if (!lbPorts.containsKey(appPort)) {
									if (!listenPort.isEmpty() && lbPorts.containsKey(listenPort)) {
										portAttr = lbPorts.get(listenPort);// 尝试获取listen的设置
									}
									Map<String, Object> _portAttr = new HashMap<String, Object>();
									if (!appName.isEmpty()) {
										_portAttr.put("name", appName);
									} else {
										_portAttr.put("appName", "haproxy");
										if (portAttr.containsKey("name")) {
											_portAttr.put("name", portAttr.get("name"));
										} else {
											String name = m.group(1);
											if (name.indexOf("_") > 0)
												name = name.substring(0, name.indexOf("_"));
											_portAttr.put("name", name);
										}
									}
									_portAttr.put("appName", _portAttr.get("name"));
									Object mode = portAttr.get("mode");
									if (mode == null)
										mode = "tcp";
									_portAttr.put("mode", mode);
									_portAttr.put("port", appPort);
									_portAttr.put("type", "listen");
									_portAttr.put("desc", portAttr.get("name") + "服务端口");
									_portAttr.put("src", _portAttr.get("name"));
									lbPorts.put(m.group(2), _portAttr);

								}

							}
						}
					}
				}
			}

			if (!listenPort.isEmpty() && !lbPorts.containsKey(listenPort)) {
				lbPorts.put(listenPort, portAttr);
				portAttr.put("port", listenPort);
				if (!portAttr.containsKey("mode")) {
					portAttr.put("mode", "tcp");
				}
			}

		} catch (IOException e) {
			LogUtils.error("readFile:" + haConfigShell, e);
		}

	}

	/**
	 * Prints 1.66 × 1024 × 1024 (about 1740636.16), then fetches the haproxy stats page in CSV
	 * form through ServiceReqHandler and prints the response.
	 */
	public static void main(String[] agrs) throws IOException {
		System.out.println(Convert.toDouble("1.66G".replaceAll("(?i)g", "")) * 1024 * 1024);

		ServiceReqHandler req = new ServiceReqHandler();
		String haSumPath = "/;csv;norefresh";
		String res = req.proxyHttp("http://172.16.0.81:48800" + haSumPath, "admin", "admin", "", false);
		System.err.println(res);

	}
}
