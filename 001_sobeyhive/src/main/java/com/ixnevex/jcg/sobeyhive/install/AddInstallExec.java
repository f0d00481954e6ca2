/*
 * Adds new hosts to an existing cluster, then installs, starts, configures and checks the selected
 * applications on them. runExpand drives the run: it loads configuration through readyInstall and
 * has checkExpandConfig split the cluster into newHosts and oldHosts. It then runs each stage
 * whose bit is set in its type mask, and those host lists are passed to the shell scripts that
 * follow. After each application is expanded, removeAppExpandConfig comments out that
 * application's expand.hosts line in the local config file.
 */
package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ExecClusterOrder;
import com.ixnevex.jcg.sobeyhive.install.ssh.InstallClusterApp;
import com.ixnevex.jcg.sobeyhive.install.ssh.StartClusterApp;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;

public class AddInstallExec extends InstallExec {

	public AddInstallExec(DaemonMaster dm) {
		super(dm);
	}

	/**
	 * Hosts named in the selected expand.roles entries, without duplicates. checkExpandConfig
	 * fills this list and resetOldHost and the init and end scripts read it, so checkExpandConfig
	 * must run first.
	 */
	final List<String> newHosts = new ArrayList<String>();

	/**
	 * Cluster hosts not in newHosts, rebuilt by each checkExpandConfig call.
	 */
	final List<String> oldHosts = new ArrayList<String>();

	/**
	 * 执行安装
	 * 
	 * @param addHosts
	 * @throws IOException 
	 */
	public void runInstall(List<String> addHosts) throws IOException {

	}

	public void close() {
		super.close();
	}

	/**
	 * Rebuilds both host lists from the expand configuration, limited to appNames unless it is
	 * null. Each expand host of an application that also has a role entry must appear in that
	 * role's host list, or a ConfigException names the host; for example, expand hosts [h4]
	 * against role hosts [h1,h2,h3] fail on h4. An empty expand map or an empty newHosts also
	 * throws, so later code can read newHosts.get(0).
	 */
	private void checkExpandConfig(List<String> appNames) throws ConfigException {
		// 新加主机
		this.newHosts.clear();
		// 原主机
		this.oldHosts.clear();

		if (clusterConfig.configAppExpandRoleMaps.isEmpty())
			throw new ConfigException(LangConfig.getMsg("配置错误: 没有配置 ", 1) + "expand.roles");

		for (String appName : clusterConfig.configAppExpandRoleMaps.keySet()) {
			if (appNames != null && !appNames.contains(appName))
				continue;
			UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appName);
			// 取得新加主机
			for (String hostName : expPo.hosts)
				if (!this.newHosts.contains(hostName))
					this.newHosts.add(hostName);
			// 验证主机
			UserAppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
			if (appPo != null)
				for (String hostName : expPo.hosts) {
					if (!appPo.hosts.contains(hostName))
						throw new ConfigException(LangConfig.getMsg("配置错误： 应用主机列表", 2) + appPo.hosts
								+ LangConfig.getMsg("中不包含 扩容主机", 3) + hostName);
				}
		}

		if (this.newHosts.isEmpty())
			throw new ConfigException("config error: no new host");

		// 所有老的主机列表
		for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
			// Hosts are compared by name, so a cluster of h1..h5 with new hosts h4,h5 gives old
			// hosts h1,h2,h3.
			if (!this.newHosts.contains(host.hostName))
				this.oldHosts.add(host.hostName);
		}
	}

	/**
	 * Runs host_expand.sh from the install directory on the first new host, passing old and new
	 * hosts as two quoted comma-joined lists such as "h1,h2" "h3". A non-zero exit is only logged,
	 * together with the command to run by hand, so the expansion goes on.
	 */
	public void resetOldHost() throws IOException {
		String expCmd = clusterConfig.appInstallAppPath + "/install/host_expand.sh" + " \"" + StringUtils.join(",", oldHosts)
				+ "\" \"" + StringUtils.join(",", newHosts) + "\"";
		int res = sshClient.get(newHosts.get(0)).run(expCmd);
		if (res != 0) {
			LogUtils.warn(LangConfig.getMsg("更新设置原机器返回异常,请检查后并手动在主机[", 4) + newHosts.get(0) + LangConfig.getMsg("]上执行:", 5) + expCmd);
		}
	}

	/**
	 * 执行扩容
	 * 
	 * @param appName
	 * @param type
	 * @param nossh
	 * @param clsInit
	 * @param initFile
	 * @param userFile
	 * @throws IOException 
	 */
	public void runExpand(String appName, int type, boolean nossh, String clsInit, String initFile, String userFile)
			throws IOException {

		// A null result means every application is handled, and it also decides whether the
		// cluster-wide steps below run.
		List<String> appNames = readyInstall(appName, initFile, userFile, 1);

		checkExpandConfig(appNames);

		// Each stage has one bit: 1 host setup, 2 JDK, 4 install, 8 start, 16 configure, 32 check.
		// A type of 0 selects all six, since 63 sets bits 1 through 32.
		if (type == 0) {
			type = 63;
		}

		if ((type & 1) == 1) {
			// With an explicit app list, the cluster-wide setup runs only when clsInit is "init"
			// and the closing steps only when it is "end", so a series of per-app calls does each
			// of them once.
			if (appNames == null || (clsInit != null && clsInit.equals("init"))) {
				// 传输配置文件到主机上
				Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
				try {
					// One transfer client is opened per host name and reused, and the config file
					// is uploaded to the install directory on every host in clusterHosts.
					for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
						IFileTransfer ftp = sftp.get(host.hostName);
						if (ftp == null) {
							ftp = DeployExec.getFtpClient(host);
							sftp.put(host.hostName, ftp);
						}
						String localFile = SysConfig.getConfigFile();
						String remoteFile = clusterConfig.appInstallAppPath + "/install/" + new File(localFile).getName();
						ftp.uploadFile(localFile, remoteFile);
					}
				} finally {
					// Every opened client is closed even after a failed upload, and close errors
					// are swallowed so they cannot replace the upload exception.
					for (String host : sftp.keySet()) {
						IFileTransfer ftp = sftp.get(host);
						if (ftp != null)
							try {
								ftp.close();
							} catch (Throwable ex) {
							}
					}
				}
			}
			// The common library, passwordless ssh and the host init script are applied only to
			// new hosts, and are skipped when nossh is set or ssh is already set up.
			if (nossh || ClusterConfigPo.isSshInited) {
				LogUtils.warn(LangConfig.getMsg("已指定不配置免密ssh", 7));
			} else {

				// 安装通用包
				installCommonLib(clusterConfig, sshClient, newHosts);

				sshConfig(newHosts);

				InstallExec.execHostInitShell(clusterConfig, sshClient, newHosts);

				LogUtils.info(LangConfig.getMsg("完成集群主机间免密ssh登录", 6));
			}
			// Runs under bit 1 whether or not the ssh setup above was skipped.
			resetOldHost();
		}

		if ((type & 2) == 2) {
			jdkConfig(newHosts);
			LogUtils.info(LangConfig.getMsg("完成集群主机JDK配置", 8));
		}

		// The expand init script runs once, on the first cluster host, with the old and new host
		// lists as arguments, and only when it is a non-empty string.
		if ((appNames == null || (clsInit != null && clsInit.equals("init")))
				&& (clusterConfig.clusterExpandInitShell != null && !clusterConfig.clusterExpandInitShell.equals(""))) {
			String cmd = clusterConfig.clusterExpandInitShell + " \"" + StringUtils.join(",", oldHosts) + "\" \""
					+ StringUtils.join(",", newHosts) + "\"";
			ExecClusterOrder exe = new ExecClusterOrder(this);
			LogUtils.info(LangConfig.getMsg("执行集群扩容初始化脚本: ", 9) + cmd);
			exe.execSshClusterOrder(clusterConfig.clusterHosts.get(0), cmd);
		}
		AppRolePO ka = null;
		AppRolePO ha = null;
		if (appNames == null || appNames.size() > 0) {
			// 先配置haproxy
			for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
				if (appNames == null || appNames.contains(appPo.appName)) {
					if (!clusterConfig.configAppExpandRoleMaps.containsKey(appPo.appName))
						continue;
					if (appPo.appName.equals("haproxy"))
						ha = appPo;
					if (appPo.appName.equals("keepalived"))
						ka = appPo;
				}
			}
			// With more than one app selected, keepalived is moved to the front, then haproxy is
			// put ahead of it and again at the end, changing the shared order list in place. For
			// example, [a, keepalived, haproxy, b] becomes [haproxy, keepalived, a, b, haproxy],
			// so haproxy is handled twice.
			if (ka != null && (appNames == null || appNames.size() > 1)) {
				clusterConfig.userAppClusterRoleOrder.remove(ka);
				clusterConfig.userAppClusterRoleOrder.add(0, ka);
			}
			if (ha != null && (appNames == null || appNames.size() > 1)) {
				clusterConfig.userAppClusterRoleOrder.remove(ha);
				clusterConfig.userAppClusterRoleOrder.add(0, ha);
				clusterConfig.userAppClusterRoleOrder.add(ha);
			}
		}

		// Stays 1 and is passed to every runAppOrder and cleanInstall call.
		int insType = 1;
		for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
			if (appNames == null || appNames.contains(appPo.appName)) {
				// Applications in the order that have no expand.roles entry are skipped with a
				// warning.
				if (!clusterConfig.configAppExpandRoleMaps.containsKey(appPo.appName)) {
					LogUtils.warn(LangConfig.getMsg("应用", 10) + appPo.appName + LangConfig.getMsg("没有扩容配置", 11));
					continue;
				}
				UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
				if ((type & 4) == 4) {
					LogUtils.info(LangConfig.getMsg("开始安装应用:", 12) + appPo.appName);

					InstallClusterApp installApp = new InstallClusterApp(this);
					installApp.expandAPP(appPo.appName);

					LogUtils.info(LangConfig.getMsg("完成集群各主机的", 13) + appPo.appName + LangConfig.getMsg("应用安装", 14));
				}

				// A fresh StartClusterApp is stored on the instance for each application. Stages
				// 8, 16 and 32 call runAppOrder with 1, 2 and 3.
				this.startApp = new StartClusterApp(this);
				if ((type & 8) == 8) {
					// docker is started only in a swarm cluster, and its other stages still run.
					if (!appPo.appName.equals("docker") || DaemonMaster.isSwarmCluster) {
						LogUtils.info(LangConfig.getMsg("开始启动应用:", 15) + appPo.appName);
						this.startApp.runAppOrder(appPo.appName, 1, insType);
						LogUtils.info(LangConfig.getMsg("完成集群各主机的应用启动", 16));
					}
				}
				if ((type & 16) == 16) {
					LogUtils.info(LangConfig.getMsg("开始配置应用:", 17) + appPo.appName);
					this.startApp.runAppOrder(appPo.appName, 2, insType);
					LogUtils.info(LangConfig.getMsg("完成集群各主机的应用配置", 18));
					this.startApp.cleanInstall(appName, insType);
				}

				if ((type & 32) == 32) {
					LogUtils.info(LangConfig.getMsg("开始检查应用:", 19) + appPo.appName);
					this.startApp.runAppOrder(appPo.appName, 3, insType);
					LogUtils.info(LangConfig.getMsg("完成集群各主机的应用检查", 20));
				}
				// haproxy的扩容配置不移除
				if (!appPo.appName.equals("haproxy"))
					removeAppExpandConfig(appPo.appName);
			}
		}
		// 完成所有应用，上传配置
		if (appNames == null || (clsInit != null && clsInit.equals("end"))) {
			// 传输配置文件到主机上
			Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
			try {
				// One timestamp is shared by all hosts, so the recorded expand_success_time is the
				// same across the cluster.
				String timeNowStr = DateUtils.format(new Date(System.currentTimeMillis()));
				for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
					IFileTransfer ftp = sftp.get(host.hostName);
					if (ftp == null) {
						ftp = DeployExec.getFtpClient(host);
						sftp.put(host.hostName, ftp);
					}
					String localFile = SysConfig.getConfigFile();
					String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName();
					ftp.uploadFile(localFile, remoteFile);
					// Appends a header and an expand_success_time line through ssh to the copy
					// just uploaded to the backup directory.
					sshClient.get(host.hostName).run(
							"echo \"###########" + LangConfig.getMsg("安装信息", 21) + "#################\nexpand_success_time="
									+ timeNowStr + "\" >> " + remoteFile);
					// The init config file is backed up beside it over the same client.
					localFile = SysConfig.getInitConfigFile();
					remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName();
					ftp.uploadFile(localFile, remoteFile);
				}
			} finally {
				for (String host : sftp.keySet()) {
					IFileTransfer ftp = sftp.get(host);
					if (ftp != null)
						try {
							ftp.close();
						} catch (Throwable ex) {
						}
				}
			}
			// The end script runs on the first cluster host with the same two host lists, after
			// the backups are uploaded.
			if (clusterConfig.clusterExpandEndShell != null && !clusterConfig.clusterExpandEndShell.equals("")) {
				String cmd = clusterConfig.clusterExpandEndShell + " \"" + StringUtils.join(",", oldHosts) + "\" \""
						+ StringUtils.join(",", newHosts) + "\"";
				ExecClusterOrder exe = new ExecClusterOrder(this);
				LogUtils.info(LangConfig.getMsg("执行集群扩容结束配置脚本: ", 22) + cmd);
				exe.execSshClusterOrder(clusterConfig.clusterHosts.get(0), cmd);
			}
		}
	}

	/**
	 * Copies the config file into a .new sibling, ending each line with "\n". The line that, once
	 * trimmed, starts with expand.<appName>.expand.hosts= is commented out under a timestamped
	 * marker line; for appName mysql, "expand.mysql.expand.hosts=h4" becomes the marker followed
	 * by "#expand.mysql.expand.hosts=h4".
	 */
	void removeAppExpandConfig(String appName) throws IOException {
		LogUtils.info(appName + LangConfig.getMsg("扩容成功 ,移除扩容配置 ", 23));
		String fileName = SysConfig.getConfigFile();
		String newfileName = fileName + ".new";

		BufferedReader in = null;
		BufferedWriter wr = null;
		try {
			File cfgFile = new File(fileName);
			File newCfgFile = new File(newfileName);
			// A missing or non-regular config file is tolerated only when
			// JsonZkSerializer.checkZkNotNull() returns true; otherwise an IOException names the
			// file.
			if (!cfgFile.exists() || !cfgFile.isFile()) {
				if (JsonZkSerializer.checkZkNotNull())
					return;
				throw new IOException(LangConfig.getMsg("文件不存在或不是文件:", 24) + fileName);
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile), "utf-8"));
			wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newCfgFile), "utf-8"));

			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.trim().startsWith("expand." + appName + ".expand.hosts=")) {
					line = "############" + LangConfig.getMsg("完成扩容安装, 注释主机配置", 25) + "####time: "
							+ DateUtils.format(new Date(System.currentTimeMillis())) + "  \n#" + line;
				}
				wr.write(line + "\n");
			}
			// Both streams are closed and set to null before the swap, so the new file is fully
			// written and the finally block does not close them again.
			in.close();
			in = null;
			wr.close();
			wr = null;
			// The original is deleted before the rename. If the delete fails, the original stays
			// and the .new file is left beside it.
			if (cfgFile.delete()) {
				newCfgFile.renameTo(cfgFile);
			}
		} finally {
			if (wr != null)
				wr.close();
			if (in != null)
				in.close();
		}
	}
}
