/*
 * Runs a multi-step install across a cluster of hosts over SSH and file transfer. `readyInstall`
 * reloads the cluster config, creates the shared thread pool and opens one SSH session per host
 * into the `sshClient` map; every later step depends on those sessions. `runInstall` then performs
 * the steps selected by bit flags: passwordless SSH and host init, JDK, then install, start,
 * configure, check and stop for each app in role order. It finishes by copying the config files to
 * each host's backup directory and running an optional end script. The per-host helpers wrap work
 * in `SshRunEnable` tasks that share one `SshRunResult`, and the caller polls it once per second
 * until every task has reported or an error is recorded.
 */
package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterJdkInstrall;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.ExecClusterOrder;
import com.ixnevex.jcg.sobeyhive.install.ssh.InstallClusterApp;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.ssh.StartClusterApp;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.FileUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.IFileTransfer;

/**
 * Holds the state for one install run. `clusterConfig` is replaced on every `readConfig`, so a
 * reference taken earlier goes stale. `sshClient` maps host name to session; it is a concurrent
 * map because `checkSsh` worker threads insert into it in parallel. `execPool` is created lazily
 * and released by `close`.
 */
public class InstallExec {
	// 集群配置
	public ClusterConfigPo clusterConfig;
	// ssh连接信息
	public final Map<String, SshClient> sshClient = new ConcurrentHashMap<String, SshClient>();
	// 线程池
	public ExecutorService execPool;
	// 父daemon
	public final DaemonMaster master;
	/**
	 * Recreated for each app inside the `runInstall` loop.
	 */
	StartClusterApp startApp;

	public InstallExec(DaemonMaster dm) {
		this.master = dm;
		// Placeholder only; `readConfig` replaces it before any step uses it.
		this.clusterConfig = new ClusterConfigPo();
	}

	// 根据安装缓存文件恢复免密ssh状态
	public void resetClusterSshStatus() {
		// Sets the static `isSshInited` flag to true when any line of `install.cache` splits on
		// "~" into exactly three fields. For example, "a~b~c" matches, but "a~b~" does not,
		// because `split` drops the trailing empty field. It never sets the flag to false, and a
		// missing or unreadable file is ignored.
		try {
			File cache = new File(SysConfig.getTempDir() + File.separator + "install.cache");
			if (cache.exists()) {
				FileInputStream input = new FileInputStream(cache);
				InputStreamReader reader = new InputStreamReader(input);
				BufferedReader buf = new BufferedReader(reader);
				try {
					String line = null;
					while ((line = buf.readLine()) != null) {
						String[] fields = line.split("~");
						if (fields.length == 3) {
							ClusterConfigPo.isSshInited = true;
							break;
						}
					}
				} catch (Throwable e) {
					// A failure while reading closes the reader and leaves the flag as it was.
					buf.close();
					return;
				}
				buf.close();
			}
		} catch (IOException e) {
		}
	}

	public void runInstall(String appName, int type) throws IOException {
		// Passes the current static flag as `nossh`. `runInstall` refreshes the flag from the
		// cache again before checking it.
		runInstall(appName, type, ClusterConfigPo.isSshInited, null);
	}

	public void runInstall(String appName, int type, boolean nossh, String clsInit) throws IOException {
		runInstall(appName, type, nossh, clsInit, null, null);
	}

	public void runInstall(String appName, int type, boolean nossh, String clsInit, String initFile, String userFile)
			throws IOException {
		// Runs first so that a cache written by an earlier run skips the passwordless-SSH step
		// below.
		resetClusterSshStatus();
		// Check type 0 means every cluster host must be reachable. A null result means all apps
		// are selected.
		List<String> appNames = this.readyInstall(appName, initFile, userFile, 0);

		// type 按位指定执行步骤
		// 0 所有步骤(不含停止)
		// 0x1 免密码登录配置
		// 0x2 jdk安装初始化
		// 0x4 安装应用
		// 0x8 启动应用
		// 0x10 配置应用
		// 0x20 检查应用的端口与库链接
		// 0x40 停止应用
		if (type == 0)
			type = 0x3 | 0x4 | 0x8 | 0x10 | 0x20;
		// `type` is a bit mask, and 0 expands to 0x3F, which is every step except stop (0x40). For
		// example, a type of 0x0C runs only install and start.
		if ((type & 1) == 1) {
			Map<String, IFileTransfer> sftp = null;
			if (appNames == null || (clsInit != null && clsInit.equals("init"))) {
				sftp = new HashMap<>();
			}
			// 初始化主机
			if (nossh || ClusterConfigPo.isSshInited) {
				// The SSH setup is skipped when the caller asks for that or when the cache shows
				// it was already done.
				LogUtils.warn(LangConfig.getMsg("已指定不配置免密ssh", 2));
			} else {
				// `installCommonLib` must run before `execHostInitShell`. It connects all hosts,
				// creates the install directories, and rewrites `hostInitShell` to point at a
				// formatted copy of the script that `execHostInitShell` then uploads and runs.
				installCommonLib(this.clusterConfig, this.sshClient, null);// 添加基础包安装
				sshConfig(null);
				// 初始化
				execHostInitShell(this.clusterConfig, this.sshClient, null);
				LogUtils.info(LangConfig.getMsg("完成集群主机间免密ssh登录 ", 1));
			}
		}

		if ((type & 2) == 2) {
			jdkConfig(null);
			LogUtils.info(LangConfig.getMsg("完成集群主机JDK配置", 3));
		}
		// The cluster init script runs only for a full install or when `clsInit` is "init". It
		// runs once, on the first configured host.
		if ((appNames == null) || (clsInit != null && clsInit.equals("init"))) {
			if (this.clusterConfig.clusterInstallInitShell != null && !this.clusterConfig.clusterInstallInitShell.equals("")) {
				ExecClusterOrder exe = new ExecClusterOrder(this);
				LogUtils.info(LangConfig.getMsg("执行集群初始化脚本: ", 4) + this.clusterConfig.clusterInstallInitShell);
				exe.execSshClusterOrder(this.clusterConfig.clusterHosts.get(0), this.clusterConfig.clusterInstallInitShell);
			}
		}

		// Apps are processed in role order. Each selected app goes through all of its chosen steps
		// before the next app starts, so a later app can rely on an earlier one already running.
		for (AppRolePO appPo : this.clusterConfig.userAppClusterRoleOrder) {
			if (appNames != null && !appNames.contains(appPo.appName))
				continue;
			if ((type & 0x4) == 0x4) {
				LogUtils.info(LangConfig.getMsg("开始安装应用: ", 5) + appPo.appName);
				installApps(appPo.appName);
				LogUtils.info(LangConfig.getMsg("完成集群各主机的应用安装", 6));
			}

			startApp = new StartClusterApp(this);

			if ((type & 0x8) == 0x8) {
				LogUtils.info(LangConfig.getMsg("开始启动应用:", 7) + appPo.appName);
				// The second argument picks the phase: 1 start, 2 configure, 3 check, 4 stop.
				startApp.runAppOrder(appPo.appName, 1);
				LogUtils.info(LangConfig.getMsg("完成集群各主机的应用启动", 8));
			}

			if ((type & 0x10) == 0x10) {
				LogUtils.info(LangConfig.getMsg("开始配置应用:", 9) + appPo.appName);
				startApp.runAppOrder(appPo.appName, 2);
				LogUtils.info(LangConfig.getMsg("完成集群各主机的应用配置", 10));
				startApp.cleanInstall(appName);
			}

			if ((type & 0x20) == 0x20) {
				LogUtils.info(LangConfig.getMsg("开始检查应用:", 11) + appPo.appName);
				startApp.runAppOrder(appPo.appName, 3);
				LogUtils.info(LangConfig.getMsg("完成集群各主机的应用检查", 12));
			}

			if ((type & 0x40) == 0x40) {
				LogUtils.info(LangConfig.getMsg("开始停止应用:", 13) + appPo.appName);
				startApp.runAppOrder(appPo.appName, 4);
				LogUtils.info(LangConfig.getMsg("完成集群各主机的应用停止", 14));
			}
		}

		// The final phase runs for a full install or when `clsInit` is "end", so a multi-call
		// install can defer it to its last call.
		if (appNames == null || (clsInit != null && clsInit.equals("end"))) {
			// 将最终配置文件拷贝到各主机的备份目录
			Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
			// One transfer client is opened per host and cached in the map. The `finally` block
			// below closes every client.
			try {
				// This timestamp is recorded in the uploaded config as the install success time.
				String timeNowStr = DateUtils.format(new Date(System.currentTimeMillis()));
				for (ClusterConfigPo.HostPO host : this.clusterConfig.clusterHosts) {
					IFileTransfer ftp = sftp.get(host.hostName);
					if (ftp == null) {
						ftp = DeployExec.getFtpClient(host);
						sftp.put(host.hostName, ftp);
					}
					String localFile = SysConfig.getConfigFile();
					String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile).getName());
					// The config is uploaded first, and then the install section and timestamp are
					// appended to the remote copy. This relies on the session opened by `checkSsh`
					// for this host.
					ftp.uploadFile(localFile, remoteFile);
					sshClient.get(host.hostName).run("echo \"###########" + LangConfig.getMsg("安装信息", 15) + "#################\ninstall_success_time="
							+ timeNowStr + "\" >> " + remoteFile);
					localFile = SysConfig.getInitConfigFile();
					remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile).getName());
					ftp.uploadFile(localFile, remoteFile);
				}
			} finally {
				// Close errors are ignored so that one failing client does not stop the rest from
				// closing.
				for (String host : sftp.keySet()) {
					IFileTransfer ftp = sftp.get(host);
					if (ftp != null)
						try {
							ftp.close();
						} catch (Throwable e) {

						}
				}
			}
			// The end script, like the init script, runs only on the first host.
			if (this.clusterConfig.clusterInstallEndShell != null && !this.clusterConfig.clusterInstallEndShell.equals("")) {
				ExecClusterOrder exe = new ExecClusterOrder(this);
				LogUtils.info("执行集群结束配置脚本: " + this.clusterConfig.clusterInstallEndShell);
				exe.execSshClusterOrder(this.clusterConfig.clusterHosts.get(0), this.clusterConfig.clusterInstallEndShell);
			}
		}
	}

	public List<String> readyInstall(String appName) throws IOException {
		return readyInstall(appName, null, null, 0);
	}

	public List<String> readyInstall(String appName, String userFile) throws IOException {
		return readyInstall(appName, null, userFile, 0);
	}

	/**
	 * Reloads the config from files, turns `appName` into a list ("all" or null gives null, "a,b"
	 * gives [a, b]), validates the names, and reconnects SSH. `sshCheckType` 2 limits the hosts
	 * that must be reachable to those of apps being upgraded.
	 */
	public List<String> readyInstall(String appName, String initFile, String userFile, int sshCheckType) throws IOException {

		readConfig(initFile, userFile);
		List<String> appNames = null;
		if (appName != null && !appName.equals("all")) {
			appNames = Arrays.asList(appName.split(","));
		} else {
			appName = null;
		}
		// The pool is created only once. Its size is the host count when hosts install in
		// parallel, otherwise 1, and its threads are daemon threads. A later call keeps this pool
		// even if the host count has changed.
		if (this.execPool == null) {
			this.execPool = Executors.newFixedThreadPool(
					this.clusterConfig.hostAppInstallParalel ? this.clusterConfig.clusterHosts.size() : 1, new DefaultThreadFactory("InsExecPool", true));
		}
		this.clusterConfig.checkAppConfig(appNames);
		// 校验指定的应用是否存在
		if (appNames != null) {
			// Each requested name must be a key of `userAppClusterRoleTypeMaps`. The first unknown
			// name aborts with an `IOException`.
			for (String name : appNames) {
				if (this.clusterConfig.userAppClusterRoleTypeMaps.containsKey(name))
					continue;
				throw new IOException(LangConfig.getMsg("指定安装执行的应用[", 16) + name + LangConfig.getMsg("]不存在", 17));
			}
		}
		// This drops any existing sessions and opens fresh ones for the newly loaded config.
		checkSsh(sshCheckType);// 检查并配置ssh
		return appNames;
	}

	public void exportConfigFile(String fileName) throws IOException {
		// Loads the default config files and writes the user config out to `fileName`.
		readConfig(null, null);
		clusterConfig.writeUserConfig(fileName);
	}

	public void runExpand(String appName, int type, boolean nossh, String clsInit) throws IOException {
		runExpand(appName, type, nossh, clsInit, null, null);
	}

	public void runExpand(String appName, int type, boolean nossh, String clsInit, String initFile, String userFile) throws IOException {
		// Expansion runs in its own executor with the same master, and that executor is closed
		// even if the run fails.
		AddInstallExec addExec = new AddInstallExec(master);

		try {
			addExec.runExpand(appName, type, nossh, clsInit, initFile, userFile);
		} finally {
			addExec.close();
		}
	}

	public void runReInstall(String hostName, String appName, int type, boolean nossh) throws IOException {
		// Re-installing on one host works the same way: a separate executor that is always closed
		// afterwards.
		ReInstallExec addExec = new ReInstallExec(master);

		try {
			addExec.runRecovery(hostName, appName, type, nossh);
		} finally {
			addExec.close();
		}
	}

	public void runUpgrad(String appName, String clsInit) throws IOException {
		runUpgrad(appName, clsInit, null, null);
	}

	public void runUpgrad(String appName, String clsInit, String initFile, String userFile) throws IOException {
		// Creating a one-thread pool before `readyInstall` stops it from building a pool sized to
		// the host count.
		if (this.execPool == null) {
			this.execPool = Executors.newFixedThreadPool(1, new DefaultThreadFactory("InsExecPool", true));
		}
		// Check type 2: only hosts whose apps change version must be reachable. Other hosts are
		// only warned about.
		List<String> appNames = this.readyInstall(appName, initFile, userFile, 2);
		// This has to come after `readyInstall`, because `readConfig` builds a new config that
		// would reset the setting.
		this.clusterConfig.hostAppInstallParalel = false;// 升级不用并发
		InstallClusterApp installApp = new InstallClusterApp(this);
		installApp.upgradAPP(appNames, clsInit);
	}

	public void installApps(String appNames) throws IOException {
		InstallClusterApp installApp = new InstallClusterApp(this);
		// `appNames` is passed through unchanged to `InstallClusterApp.installAPP`.
		installApp.installAPP(appNames);
	}

	public void readConfig(String initFile, String userFile) throws IOException {
		// Every call starts from an empty config object, so no values from an earlier load carry
		// over.
		this.clusterConfig = new ClusterConfigPo();
		if (master.isDeployActor) {
			// This is set before the files are read, so it applies to the whole load.
			this.clusterConfig.printDetailLog = false;// 不输出日志
		}
		AppConfig.readClusterConfig(this.clusterConfig, initFile, userFile);
	}

	public void checkSsh(int sshCheckType) throws IOException {
		// Closing first means sessions from a previous config or host list are not reused.
		closeSsh();
		checkSsh(this.clusterConfig, this.sshClient, false, sshCheckType);
	}

	/**
	 * Collects the distinct host names of every app whose upgrade version is non-empty and differs
	 * from its current version. The current version comes from `configAppRoleMaps`, falling back
	 * to `configClusterRoleMaps`. For example, if A goes from 1.0 to 2.0 on [h1, h2] and B keeps
	 * its version, the result is [h1, h2]. When nothing qualifies, all cluster host names are
	 * returned instead.
	 */
	public static List<String> getUpgradeAppHostList(ClusterConfigPo clusterConfig) {
		List<String> hostStr = new ArrayList<>();
		for (String key : clusterConfig.configAppUpgradRoleMaps.keySet()) {
			UserAppUpgradRolePO appUp = clusterConfig.configAppUpgradRoleMaps.get(key);
			if (appUp.version.isEmpty())
				continue;
			AppRolePO appPo = clusterConfig.configAppRoleMaps.get(key);
			if (appPo == null)
				appPo = clusterConfig.configClusterRoleMaps.get(key);
			if (appUp.version.equals(appPo.version))
				continue;
			if (appPo.hosts.isEmpty())
				continue;
			for (String hn : appPo.hosts) {
				// First-seen order is kept and duplicates are dropped, so a host shared by two
				// apps appears once.
				if (!hostStr.contains(hn)) {
					hostStr.add(hn);
				}
			}
		}
		if (hostStr.isEmpty()) {
			for (ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts) {
				hostStr.add(hostPo.hostName);
			}
		} else {
			return hostStr;
		}

		return hostStr;
	}

	public static List<ClusterConfigPo.HostPO> getUpgradeAppHostList(ClusterConfigPo clusterConfig, List<String> hostStr) {
		// Turns host names into host objects through `clusterHostNameMaps`, keeping the order of
		// the names. An empty name list yields a copy of all cluster hosts.
		List<ClusterConfigPo.HostPO> hostList = new ArrayList<>(clusterConfig.clusterHosts);
		if (!hostStr.isEmpty()) {
			hostList.clear();
			for (String hn : hostStr) {
				hostList.add(clusterConfig.clusterHostNameMaps.get(hn));
			}
		} else {
			return hostList;
		}

		return hostList;
	}

	public static void checkSsh(final ClusterConfigPo clusterConfig, final Map<String, SshClient> sshClient, final boolean initDir, int sshCheckType) throws IOException {
		// One newline-separated script creates the temp, app, data, logs, app/install and
		// config-backup directories. `mkdir -p` makes it repeatable.
		final String mkdirCmd = "mkdir -p " + clusterConfig.installTempDir + "\nmkdir -p " + clusterConfig.appInstallAppPath + "\nmkdir -p " + clusterConfig.appInstallDataPath + "\nmkdir -p "
				+ clusterConfig.appInstallLogsPath + "\nmkdir -p " + clusterConfig.appInstallAppPath + "/install " + "\nmkdir -p " + ClusterConfigPo.InstallHostCfgBackDir;
		// Mode 1777 gives everyone read, write and execute with the sticky bit set, so any user
		// can write but only an owner can delete. The exit code of this script is ignored.
		final String cmd = "chmod 1777 -R " + clusterConfig.appInstallAppPath + "/install/* \nchmod 1777 " + clusterConfig.appInstallAppPath
				+ "/* \nchmod 1777 " + clusterConfig.appInstallLogsPath + " \nchmod 1777 " + clusterConfig.appInstallDataPath + "/* "
				+ "\nchmod 1777 /tmp/" + "\nchmod 1777 " + clusterConfig.appInstallLogsPath
				+ "/* \n ";

		ExecutorService execPool = null;
		List<SshRunEnable> runList = new ArrayList<>();
		final SshRunResult runRes = new SshRunResult();
		final List<String> hostListStr = new ArrayList<>();

		// 升级时只要求待升级应用所在主机必须可达
		if (sshCheckType == 2) {
			// For an upgrade, only the hosts of changing apps are required. If that list is empty,
			// the fallback below requires every host.
			List<String> listStr = getUpgradeAppHostList(clusterConfig);
			hostListStr.addAll(listStr);
		}

		if (hostListStr.isEmpty()) {
			for (final ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts) {
				hostListStr.add(hostPo.hostName);
			}
		}

		// A task is created for every cluster host, even those not required. A missing connection
		// to a non-required host is only logged.
		for (final ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts) {
			runList.add(new SshRunEnable(runRes, hostPo.hostName) {

				@Override
				public void exec() throws Throwable {
					// An existing session is reused, so repeated calls connect only hosts that are
					// not yet in the map.
					SshClient ssh = sshClient.get(hostPo.hostName);
					if (ssh == null) {
						ssh = DeployExec.getSshClient(hostPo);
						if (ssh == null) {
							if (hostListStr.contains(hostPo.hostName)) {
								throw new IOException("ssh failed:" + hostPo);
							} else {
								LogUtils.warn("ssh主机不可达:" + hostPo.hostName);
								return;
							}
						}
						// Only successful connections are stored. Callers that look up an
						// unreachable host later get null.
						sshClient.put(hostPo.hostName, ssh);
					}
					// Directory creation happens only on this host's stored session, and a
					// non-zero `mkdir` exit fails the whole check.
					if (initDir) {// 判断是否要创建目录
						int res = sshClient.get(hostPo.hostName).run(mkdirCmd);
						if (res != 0) {
							throw new IOException(LangConfig.getMsg("创建目录失败：", 18) + mkdirCmd);
						}
						sshClient.get(hostPo.hostName).run(cmd);
					}
				}
			});
		}

		// With more than one host, each host gets its own thread. A single host runs inline on the
		// calling thread, and with no hosts the wait loop below ends at once.
		if (runList.size() > 1) {
			execPool = Executors.newFixedThreadPool(runList.size(), new DefaultThreadFactory("sshLogin", true));
			for (SshRunEnable sshRunEnable : runList) {
				execPool.submit(sshRunEnable);
			}
		} else if (runList.size() == 1) {
			runList.get(0).run();
		}
		int waitTime = 0;

		// Polls once per second until all tasks report. The first recorded error is rethrown as an
		// `IOException`, wrapped if needed, and every 10 seconds the hosts still running are
		// logged.
		while (runRes.getRes() < runList.size()) {
			if (runRes.e != null) {
				if (runRes.e instanceof IOException)
					throw (IOException) runRes.e;
				else
					throw new IOException(runRes.e);
			}
			ToolUtil.sleep(1 * 1000);
			waitTime++;
			if (waitTime % 10 == 0) {
				String msg = LangConfig.getMsg("并发执行命令 wait ", 22) + runRes.getRunHost(clusterConfig.clusterHosts) + LangConfig.getMsg(" 执行完成", 23);
				LogUtils.info(msg);
			}
		}
	}

	// 初始化主机
	public static void execHostInitShell(final ClusterConfigPo clusterConfig, final Map<String, SshClient> sshClient, final List<String> hostLists) throws IOException {
		// Nothing happens when no host init command is configured.
		if (clusterConfig.hostInitShell != null && !clusterConfig.hostInitShell.equals("")) {
			List<SshRunEnable> runList = new ArrayList<SshRunEnable>();
			final Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
			final SshRunResult runRes = new SshRunResult();
			ExecutorService execPool = null;
			try {
				// 更新
				for (final ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
					runList.add(new SshRunEnable(runRes, host.hostName) {
						@Override
						public void exec() throws Throwable {
							// When a host list is given, hosts outside it are skipped but still
							// count as finished tasks for the wait loop.
							if (hostLists != null && !hostLists.contains(host.hostName)) {
								LogUtils.info(LangConfig.getMsg("主机[", 20) + host.hostName + LangConfig.getMsg("]不在指定配置列表中,不需要初始化", 21));
								return;
							}
							IFileTransfer ftp = sftp.get(host.hostName);
							if (ftp == null) {
								ftp = DeployExec.getFtpClient(host);
								sftp.put(host.hostName, ftp);
							}
							// This path is built from the local install home and used as the
							// remote target, so hosts are expected to share that layout.
							String installBin = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install";

							String hostInitShell = clusterConfig.hostInitShell;
							// When the command names a local script through `${INSTALL_HOME}`, its
							// first token is uploaded and replaced with the remote path. For
							// example, with install home /opt/ins, "${INSTALL_HOME}/tmp/init.sh x"
							// uploads /opt/ins/tmp/init.sh and runs "/opt/ins/bin/install/init.sh
							// x".
							if (hostInitShell.indexOf("${INSTALL_HOME}") >= 0) {
								hostInitShell = hostInitShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
								String[] cmdTmps = hostInitShell.split(" ");
								String cmd = cmdTmps[0].trim();
								ftp.uploadFile(cmd, installBin + "/" + (new File(cmd).getName()));
								cmd = installBin + "/" + (new File(cmd).getName());
								cmdTmps[0] = cmd;

								hostInitShell = StringUtils.join(" ", cmdTmps);
							}
							// The remaining placeholders are filled in per host, so each host sees
							// its own IP and name.
							hostInitShell = hostInitShell.replace("${APP_BASE}", clusterConfig.appInstallAppPath);
							hostInitShell = hostInitShell.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
							hostInitShell = hostInitShell.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
							LogUtils.info("[" + host.ip + "]执行主机初始命令：" + hostInitShell);
							// A non-zero exit code from the remote command fails this host and
							// ends the whole run.
							int res = sshClient.get(host.hostName).run(hostInitShell);
							if (res != 0)
								throw new IOException("主机初始失败");
						}
					});
				}

				if (runList.size() > 1) {
					execPool = Executors.newFixedThreadPool(runList.size(), new DefaultThreadFactory("hostInitPool", true));
					for (SshRunEnable sshRunEnable : runList) {
						execPool.submit(sshRunEnable);
					}
				} else if (runList.size() == 1) {
					runList.get(0).run();
				}
				// 等待各主机执行完成
				int waitTime = 0;
				// Unlike `checkSsh`, this loop stops at the first error and throws only after
				// leaving it.
				while (runRes.getRes() < runList.size()) {
					if (runRes.e != null)
						break;
					ToolUtil.sleep(1 * 1000);
					waitTime++;
					if (waitTime % 10 == 0) {
						LogUtils.info(LangConfig.getMsg("初始化主机中 wait ", 22) + runRes.getRunHost(hostLists != null ? hostLists : clusterConfig.clusterHosts)
								+ LangConfig.getMsg(" 安装完成", 23));
					}
				}
				if (runRes.e != null) {
					if (runRes.e instanceof IOException)
						throw (IOException) runRes.e;
					else
						throw new IOException(runRes.e);
				}
			} finally {
				// All transfer clients are closed and the pool is shut down with `shutdownNow`,
				// which interrupts hosts still running after a failure.
				for (String host : sftp.keySet()) {
					IFileTransfer ftp = sftp.get(host);
					if (ftp != null)
						try {
							ftp.close();
						} catch (Throwable e) {

						}
				}
				try {
					if (execPool != null)
						execPool.shutdownNow();
				} catch (Throwable e) {
				}
			}
		}
	}

	// 安装基础包
	public static void installCommonLib(final ClusterConfigPo clusterConfig, final Map<String, SshClient> sshClient, final List<String> hostLists) throws IOException {
		// Configures the network, finds the base RPM packages, formats the environment and
		// host-init scripts locally, connects and prepares directories on every host, and then
		// runs one upload-and-install task per host. It rewrites `clusterConfig.hostInitShell` as
		// a side effect.
		Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
		ExecutorService execPool = null;
		try {
			ClusterSshConfig.configNetwork(clusterConfig, clusterConfig.clusterHosts, sshClient, clusterConfig.userHostNameDefine, hostLists);
			String libDir = SysConfig.getInstallHome() + "/bin/lib";
			final List<String> plFiles = new ArrayList<String>();
			// The filter is used only for its side effect of collecting matching paths. If the
			// directory is missing, `listFiles` returns null and the list stays empty.
			new File(libDir).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Only files ending in `.x86_64.rpm` or `.noarch.rpm` are collected.
					if (!name.endsWith(".x86_64.rpm") && !name.endsWith(".noarch.rpm"))
						return false;
					plFiles.add(dir + File.separator + name);
					return true;
				}
			});

			LogUtils.info(LangConfig.getMsg("基础包列表: ", 19) + StringUtils.join("\n", plFiles));

			// global格式化
			if (clusterConfig.hostEnvShell != null && !clusterConfig.hostEnvShell.equals("")) {

				// A relative path is resolved against the install home. It counts as relative when
				// it has no leading "/" on Unix-style systems and no drive colon otherwise. For
				// example, "conf/env.sh" with home /opt/ins becomes /opt/ins/conf/env.sh and is
				// written out as bin/install/1env.sh.
				String hostEnvShell = clusterConfig.hostEnvShell.trim();
				hostEnvShell = hostEnvShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
				if (File.separator.equals("/")) {
					if (!hostEnvShell.startsWith("/")) {
						hostEnvShell = SysConfig.getInstallHome() + File.separator + hostEnvShell;
						hostEnvShell = new File(hostEnvShell).getCanonicalPath();
					}
				} else {
					if (hostEnvShell.indexOf(":") < 0) {
						hostEnvShell = SysConfig.getInstallHome() + File.separator + hostEnvShell;
						hostEnvShell = new File(hostEnvShell).getCanonicalPath();
					}
				}
				String cnt = SysConfig.readFile(hostEnvShell);
				// Global variables are substituted locally, so the hosts receive the finished
				// file.
				cnt = SysConfig.replaceGlobalEnv(clusterConfig, cnt);
				String localTempDir = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install";
				String hostEnvFile = localTempDir + File.separator + "1" + (new File(hostEnvShell).getName());
				SysConfig.writeFile(hostEnvFile, cnt);

			}

			String localFile = SysConfig.getConfigFile();
			String localTempFile = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install" + File.separator + (new File(localFile).getName());
			// This copy places the current config file in bin/install, next to the formatted
			// scripts.
			FileUtils.copyFile(new File(localFile), new File(localTempFile));

			String hostInitFile = null;
			if (clusterConfig.hostInitShell != null && !clusterConfig.hostInitShell.equals("")) {
				// shell格式化,远程处理
				String hostInitShell = clusterConfig.hostInitShell;
				// Only a `${INSTALL_HOME}`-based `.sh` first token is formatted. It is written to
				// the install home's tmp directory, and the token is reset to
				// `${INSTALL_HOME}/tmp/<name>` so that `execHostInitShell` uploads the formatted
				// copy.
				if (hostInitShell.indexOf("${INSTALL_HOME}") >= 0) {
					String expandedShell = hostInitShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
					String[] cmdTmps = expandedShell.split(" ");
					String cmd = cmdTmps[0].trim();
					if (cmd.endsWith(".sh")) {
						if (File.separator.equals("/")) {
							if (!cmd.startsWith("/")) {
								cmd = SysConfig.getInstallHome() + File.separator + cmd;
								cmd = new File(cmd).getCanonicalPath();
							}
						} else {
							if (cmd.indexOf(":") < 0) {
								cmd = SysConfig.getInstallHome() + File.separator + cmd;
								cmd = new File(cmd).getCanonicalPath();
							}
						}
						String cnt = SysConfig.readFile(cmd);
						cnt = SysConfig.replaceGlobalEnv(clusterConfig, cnt);

						String localTempDir = SysConfig.getInstallHome() + File.separator + "tmp";
						hostInitFile = localTempDir + File.separator + (new File(cmd).getName());
						SysConfig.writeFile(hostInitFile, cnt);
						cmdTmps[0] = "${INSTALL_HOME}" + File.separator + "tmp" + File.separator + (new File(cmd).getName());
					}
					// The command is stored back in the shared config even when the first token
					// was not a `.sh` file. In that case the `${INSTALL_HOME}` placeholders are
					// already substituted.
					clusterConfig.hostInitShell = StringUtils.join(" ", cmdTmps);
				}
			}
			List<SshRunEnable> runList = new ArrayList<SshRunEnable>();
			final SshRunResult runRes = new SshRunResult();

			// Every host must be reachable here, and the directories are created before any task
			// uses the sessions.
			checkSsh(clusterConfig, sshClient, true, 0);

			// 更新内容
			for (final ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
				// Each task receives its host, the shared transfer-client map, the config, the
				// sessions and the package list.
				runList.add(new InstallExecClosure4(runRes, host.hostName, hostLists, host, sftp, clusterConfig, sshClient, plFiles));
			}
			if (runList.size() > 1) {
				// At most five hosts are processed at once. For example, with 8 hosts, 5 run and 3
				// wait in the pool queue.
				execPool = Executors.newFixedThreadPool(runList.size() > 5 ? 5 : runList.size(), new DefaultThreadFactory("hostInitPool", true));
				for (SshRunEnable sshRunEnable : runList) {
					execPool.submit(sshRunEnable);
				}
			} else if (runList.size() == 1) {
				runList.get(0).run();
			}
			// 等待各主机执行完成
			int waitTime = 0;
			// Same wait as in `execHostInitShell`: stop at the first error, then rethrow it after
			// the loop.
			while (runRes.getRes() < runList.size()) {
				if (runRes.e != null)
					break;
				ToolUtil.sleep(1 * 1000);
				waitTime++;
				if (waitTime % 10 == 0) {
					LogUtils.info(LangConfig.getMsg("初始化主机中 wait ", 22) + runRes.getRunHost(hostLists != null ? hostLists : clusterConfig.clusterHosts)
							+ LangConfig.getMsg(" 安装完成", 23));
				}
			}
			if (runRes.e != null) {
				if (runRes.e instanceof IOException)
					throw (IOException) runRes.e;
				else
					throw new IOException(runRes.e);
			}
		} finally {
			// Clean-up runs even on failure: every transfer client is closed and remaining tasks
			// are interrupted.
			for (String host : sftp.keySet()) {
				IFileTransfer ftp = sftp.get(host);
				if (ftp != null)
					try {
						ftp.close();
					} catch (Throwable e) {

					}
			}
			try {
				if (execPool != null)
					execPool.shutdownNow();
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Closes every session in the given map and empties it. A null map is ignored.
	 */
	public static void closeSsh(final Map<String, SshClient> sshClient) {
		if (sshClient == null)
			return;
		for (String hn : sshClient.keySet()) {
			sshClient.get(hn).close();
		}
		sshClient.clear();

	}

	public void closeSsh() {
		if (sshClient == null)
			return;
		// Empties the shared map so the next `checkSsh` opens new sessions.
		for (String hn : sshClient.keySet()) {
			sshClient.get(hn).close();
		}
		sshClient.clear();
	}

	public void close() {
		// Resetting the pool to null lets a later `readyInstall` create a new, correctly sized
		// pool.
		closeSsh();
		if (execPool != null)
			try {
				execPool.shutdownNow();
			} catch (Throwable e) {
			}
		execPool = null;
	}

	public void sshConfig(List<String> hostLists) throws IOException {
		final ClusterSshConfig clusterSsh = new ClusterSshConfig(this);
		// Passwordless-SSH setup is delegated to `ClusterSshConfig`, with `hostLists` passed
		// through unchanged.
		clusterSsh.runSsh(hostLists);
	}

	public void jdkConfig(List<String> hostLists) throws IOException {
		// The JDK is installed only when the config enables it; otherwise this only logs a
		// warning.
		if (this.clusterConfig.isClusterInstallJDK) {
			ClusterJdkInstrall jdk = new ClusterJdkInstrall(this);
			jdk.installJDK(hostLists);
		} else {
			LogUtils.warn(LangConfig.getMsg("已经配置成不安装JDK", 24));
		}
	}

}
