/*
 * Expands ${...} placeholders in a shell command template and runs the result over SSH on one
 * target host. The placeholders cover cluster paths, host names and IPs; the app variant also
 * fills in package, user and app values. The constructor copies the cluster config, the root SSH
 * client map and the master daemon from the given InstallExec, so every call shares that state.
 * Each method logs the expanded command with its exit status and throws IOException when the
 * status is not zero, which lets a caller stop a step on the first failing host.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExecClusterOrder {

	/**
	 * Taken from InstallExec at construction. The client map holds one client per host name and is
	 * the fallback when no per-user map is passed.
	 */
	final InstallExec installExec;
	public final ClusterConfigPo clusterConfig;
	public final Map<String, SshClient> sshClient;
	final DaemonMaster master;

	public ExecClusterOrder(InstallExec installExec) {
		this.installExec = installExec;
		clusterConfig = installExec.clusterConfig;
		sshClient = installExec.sshClient;
		master = installExec.master;
	}

	public void execSshClusterOrder(ClusterConfigPo.HostPO host, String cmd) throws IOException {
		String sshCmd = cmd;
		// replaceAll reads its first argument as a regex, so the dollar sign and braces are
		// escaped to match the literal ${INSTALL_BASE} token.
		sshCmd = sshCmd.replaceAll("\\$\\{INSTALL_BASE\\}", clusterConfig.appInstallBasePath);
		sshCmd = sshCmd.replaceAll("\\$\\{APP_BASE\\}", clusterConfig.appInstallAppPath);
		sshCmd = sshCmd.replaceAll("\\$\\{LOGS_BASE\\}", clusterConfig.appInstallLogsPath);
		sshCmd = sshCmd.replaceAll("\\$\\{DATA_BASE\\}", clusterConfig.appInstallDataPath);
		sshCmd = sshCmd.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
		sshCmd = sshCmd.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);

		String CLUSTER_IP_LIST = "";
		String CLUSTER_HOST_LIST = "";

		// Indexed tokens follow the cluster host order: with hosts h1 then h2, ${HOST_NAME_1}
		// becomes h2 and the lists are built as ",h1,h2".
		for (int i = 0; i < clusterConfig.clusterHosts.size(); i++) {
			ClusterConfigPo.HostPO hostNameN = clusterConfig.clusterHosts.get(i);
			sshCmd = sshCmd.replaceAll("\\$\\{HOST_NAME_" + i + "\\}", hostNameN.hostName);
			sshCmd = sshCmd.replaceAll("\\$\\{HOST_IP_" + i + "\\}", hostNameN.ip);
			CLUSTER_IP_LIST += "," + hostNameN.ip;
			CLUSTER_HOST_LIST += "," + hostNameN.hostName;
		}
		// substring(1) drops the leading comma, giving "h1,h2", so the cluster host list is
		// expected to be non-empty here.
		sshCmd = sshCmd.replaceAll("\\$\\{CLUSTER_IP_LIST\\}", CLUSTER_IP_LIST.substring(1));
		sshCmd = sshCmd.replaceAll("\\$\\{CLUSTER_HOST_LIST\\}", CLUSTER_HOST_LIST.substring(1));

		// The client is looked up by host name, so the map must hold an entry for this host.
		int res = sshClient.get(host.hostName).run(sshCmd);

		LogUtils.info(LangConfig.getMsg("主机[", 1) + host.hostName + LangConfig.getMsg("]执行命令:", 2) + sshCmd + " res=" + res);

		if (res != 0) {
			throw new IOException(LangConfig.getMsg("主机[", 3) + host.hostName + LangConfig.getMsg("]执行命令失败:", 4) + sshCmd);
		}

	}

	/**
	 * With a null callback, RemoteSshClient logs each non-empty output line instead of handing it
	 * on.
	 */
	public void execSshClusterOrder(ClusterConfigPo.HostPO host, AppRolePO appPo, String cmd, Map<String, SshClient> sshClient) throws IOException {
		execSshClusterOrder(host, appPo, cmd, sshClient, null);
	}

	/**
	 * @param host
	 *            需要执行的目标服务器
	 * @param appPo
	 *            主机上安装的应用
	 * @param cmd
	 *            需要执行的命令
	 * @throws IOException
	 */
	public void execSshClusterOrder(ClusterConfigPo.HostPO host, AppRolePO appPo, String cmd, Map<String, SshClient> sshClient, SshClient.SshClientExec exec) throws IOException {
		// A null or blank command returns at once without opening any channel.
		if (cmd == null || cmd.trim().isEmpty())
			return;
		String remoteDestAppDir = clusterConfig.appInstallAppPath;

		String sshCmd = cmd;
		// The package path is resolved only when the template uses ${APP_SRC}, and it picks the
		// file mapped to the app's current version.
		if (sshCmd.indexOf("${APP_SRC}") >= 0) {
			String pkgFile = appPo.versionFileMaps.get(appPo.version);
			SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
			File localFile = appPkgFile.getLocalFile();
			String appFileName = localFile.getName();
			String remoteFile = remoteDestAppDir + "/" + appFileName;

			// 包文件位于 app.home 的上级目录
			if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath()))
				remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
			sshCmd = sshCmd.replaceAll("\\$\\{APP_SRC\\}", remoteFile);

		}
		sshCmd = sshCmd.replaceAll("\\$\\{INSTALL_BASE\\}", clusterConfig.appInstallBasePath);
		sshCmd = sshCmd.replaceAll("\\$\\{APP_BASE\\}", clusterConfig.appInstallAppPath);
		sshCmd = sshCmd.replaceAll("\\$\\{LOGS_BASE\\}", clusterConfig.appInstallLogsPath);
		sshCmd = sshCmd.replaceAll("\\$\\{DATA_BASE\\}", clusterConfig.appInstallDataPath);
		sshCmd = sshCmd.replaceAll("\\$\\{INSTALL_SRC\\}", clusterConfig.appInstallSrcPath);
		sshCmd = sshCmd.replaceAll("\\$\\{MASTER_HOST\\}", master.hostName);

		sshCmd = sshCmd.replaceAll("\\$\\{APP_USER\\}", appPo.installUser);
		sshCmd = sshCmd.replaceAll("\\$\\{APP_HOME\\}", appPo.appHome);
		sshCmd = sshCmd.replaceAll("\\$\\{APP_NAME\\}", appPo.appName);
		sshCmd = sshCmd.replaceAll("\\$\\{APP_VERSION\\}", appPo.version);
		sshCmd = sshCmd.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
		sshCmd = sshCmd.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
		// Unlike the first overload, the host list and indexed tokens here cover only the app's
		// own hosts, in appPo.hosts order.
		sshCmd = sshCmd.replaceAll("\\$\\{CLUSTER_HOST_LIST\\}", StringUtils.join(appPo.hosts, ","));

		String CLUSTER_IP_LIST = "";
		for (int i = 0; i < appPo.hosts.size(); i++) {
			String hostNameN = appPo.hosts.get(i);
			sshCmd = sshCmd.replaceAll("\\$\\{HOST_NAME_" + i + "\\}", hostNameN);
			// Every app host name must be present in clusterHostNameMaps to resolve its IP.
			sshCmd = sshCmd.replaceAll("\\$\\{HOST_IP_" + i + "\\}", clusterConfig.clusterHostNameMaps.get(hostNameN).ip);
			CLUSTER_IP_LIST += "," + clusterConfig.clusterHostNameMaps.get(hostNameN).ip;
		}
		sshCmd = sshCmd.replaceAll("\\$\\{CLUSTER_IP_LIST\\}", CLUSTER_IP_LIST.substring(1));

		int res = 0;
		// sshClient here is the parameter, which shadows the field. A per-user map is used only
		// for non-root install users: the matching UserPO is found by name and stays null if none
		// matches, and isHoldRootSudo prefixes sudo -i. Otherwise the root clients held in the
		// field run the command.
		if (sshClient != null && !appPo.installUser.equals("root")) {
			ClusterConfigPo.UserPO user = null;
			for (ClusterConfigPo.UserPO _user : clusterConfig.clusterUsers) {
				if (_user.user.equals(appPo.installUser)) {
					user = _user;
					break;
				}
			}
			if (appPo.isHoldRootSudo)
				sshCmd = "sudo -i " + sshCmd;
			res = ClusterSshConfig.getSSHClient(sshClient, host, user).run(sshCmd, exec);
		} else
			res = ClusterSshConfig.getSSHClient(this.sshClient, host, null).run(sshCmd, exec);

		LogUtils.info(LangConfig.getMsg("主机[", 5) + host.hostName + LangConfig.getMsg("]执行应用", 6) + appPo.appName + LangConfig.getMsg("的命令:", 7) + sshCmd + " res=" + res);

		if (res != 0) {
			throw new IOException(LangConfig.getMsg("主机[", 8) + host.hostName + LangConfig.getMsg("]执行应用", 9) + appPo.appName + LangConfig.getMsg("的命令失败: ", 10) + sshCmd);
		}
	}
}
