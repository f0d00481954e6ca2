/*
 * Runs cluster deployment tasks: adding and removing nodes, installing and uninstalling apps,
 * running shell or docker commands on remote hosts over SSH or locally through bash, and writing
 * configuration backups and operation logs. Instance operations such as delNode, installApp and
 * dockerExec call initDataFromZk first, which either creates a ZooKeeper task-lock node or
 * switches to local-file mode, and release the lock through close in a finally block. The static
 * SSH and SFTP helpers try direct connections first and fall back to a proxy client. The shared
 * useProxyHost map records recent proxy use per "ip:user" so later calls skip or shorten direct
 * attempts. The command runners take an optional map of clients keyed by host name; when none is
 * given they build their own and close every client before returning.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.UserPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.FtpUtils;
import com.ixnevex.jcg.sobeyhive.install.ssh.ProxyClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.RemoteSshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.ssh.StartClusterApp;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.IFileTransfer;

/**
 * Holds one deployment session for a DaemonMaster: the cluster configuration it keeps current,
 * whether cluster data came from ZooKeeper or from local files, and whether this instance created
 * the task lock.
 */
public class DeployExec {

	/**
	 * Supplies the cluster state the operations read, through trackers such as
	 * zkClusterNodeTracker, zkAppsTracker and zkDaemonNodesTracker.
	 */
	public final DaemonMaster master;

	/**
	 * Rebuilt by correctAppDepend and used as the monitor in writeConfigBak; the static SSH and
	 * SFTP helpers also read its hostSSHConectTimOut through DaemonMaster.master.deployExec.
	 */
	public final ClusterConfigPo clusterConfig = new ClusterConfigPo(false);

	@SuppressWarnings("unused")
	StartClusterApp startApp;

	/**
	 * Maps "ip:user" to the time in milliseconds of the last successful proxy connection;
	 * getSshClient and getFtpClient use the age of this entry to decide how many direct attempts
	 * to make.
	 */
	public static final Map<String, Long> useProxyHost = new HashMap<String, Long>();
	/**
	 * Holds the first exception from the latest getSshClient call for each "ip:user" key; the
	 * map-based getSshClient attaches it as the cause of the error it throws.
	 */
	public static final Map<String, Throwable> sshEx = new HashMap<String, Throwable>();
	/**
	 * Lock node created by initDataFromZk while a task runs; the catch there reports any failure
	 * to create it as another task being in progress.
	 */
	public static final String taskLockZKPath = ZkConstant.BASE_NODE + "/lock";
	/**
	 * Set when cluster data is not yet in ZooKeeper; dockerExec and parseHost then read hosts from
	 * the local cluster config instead of the trackers.
	 */
	public boolean isInitLocal = false;

	public boolean isDeployVrrpCloud = false;

	/**
	 * True only after this instance created the lock node, so close deletes the node only when
	 * this instance owns it.
	 */
	boolean privateCreateSuccess = false;

	/**
	 * Fills the first two of the three static syncFileMutex slots; each new instance replaces
	 * those two objects, and the third slot is not set here.
	 */
	public DeployExec(DaemonMaster dm) {
		this.master = dm;
		syncFileMutex[0] = new Object();
		syncFileMutex[1] = new Object();
	}

	/**
	 * The cluster counts as ZooKeeper-managed only if the ZK client is set, the node tracker
	 * exists and has nodes, and the service is initialised. In that case a manager-master node
	 * must exist and the lock is created. Any failure in that block, including the missing-manager
	 * ConfigException, is rethrown as the same "task running" IOException. Otherwise local mode is
	 * set, and callers passing needZk=true get a ParamsException.
	 */
	public void initDataFromZk(boolean needZk) throws IOException {

		if (JsonZkSerializer.checkZkNotNull() && master.zkClusterNodeTracker != null
				&& !master.zkClusterNodeTracker.clusterNodes.isEmpty() && master.serviceIsInited()) {
			try {
				if (!JsonZkSerializer.exists(ZkConstant.MANAGER_MASTER)) {
					throw new ConfigException("集群数据已经ZK化，但是当前没有有效的管理主节点");
				}
				JsonZkSerializer.createNode(taskLockZKPath, false, false);
				// Set only after creation succeeds, so a failed attempt never causes close to
				// delete a lock held by another task.
				privateCreateSuccess = true;
			} catch (Throwable e) {
				throw new IOException("有任务执行中，请稍等");
			}
		} else {
			isInitLocal = true;
			if (needZk) { // 并非安装模式需要从Zk获取数据
				throw new ParamsException("配置数据还未ZK化 ,不能使用此命令 ");
			}
		}
	}

	/**
	 * Makes up to five delete attempts, two seconds apart (tryTimes 0 to 4 pass the "< 5" test).
	 * The flag is cleared only on success, so a second close is a no-op, while five failures leave
	 * it set.
	 */
	public void close() {
		if (this.privateCreateSuccess) {
			int tryTimes = 0;
			while (tryTimes++ < 5) {
				try {
					if (JsonZkSerializer.exists(taskLockZKPath)) {
						JsonZkSerializer.delete(taskLockZKPath); // 删除任务锁
					}
					this.privateCreateSuccess = false;
					return;
				} catch (Exception e) {
					LogUtils.error("DeployExec close", e);
					ToolUtil.sleep(2000);
				}
			}
		}
	}

	public void addNode(String hosts, String rpass) throws Throwable {

		if (hosts == null || hosts.trim().isEmpty()) {
			throw new ParamsException("添加主机时主机配置参数不可为空");
		}

		List<HostPO> hostList = new ArrayList<HostPO>();

		String[] hs = hosts.split(",");
		for (String string : hs) {
			String[] tmp = string.split(":");
			HostPO host = new HostPO();
			host.hostName = tmp[0];
			host.ip = tmp[1];
			if (tmp.length > 2) {
				host.rootPass = tmp[2];
			} else {
				host.rootPass = rpass;
			}
			hostList.add(host);

			checkHostSSH(host);
		}

		// Passes false so a first install, before cluster data is in ZooKeeper, can still add
		// nodes in local mode.
		initDataFromZk(false);

		DeployNodes deplyNode = new DeployNodes(master, this);

		try {
			deplyNode.addNode(hostList, isInitLocal);
		} finally {
			deplyNode.close();
			this.close();
		}
	}

	/**
	 * Logs in as root and runs "ls". A null client and a non-zero exit code both produce the same
	 * connection-failure IOException, and the client is closed in every case.
	 */
	public static void checkHostSSH(HostPO host) throws IOException {
		SshClient ssh = DeployExec.getSshClient(host);
		try {
			if (ssh == null) {
				throw new IOException("连接远程服务器失败:" + host.ip);
			}
			int res = ssh.run("ls");
			if (res != 0) {
				throw new IOException("连接远程服务器失败:" + host.ip);
			}
		} finally {
			if (ssh != null) {
				ssh.close();
			}
		}

	}

	/**
	 * Each cluster node is matched against the comma list by host name or by IP. Entries that
	 * match no node are ignored as long as at least one matches. The lock is taken before the try,
	 * and both DeployNodes and the lock are released in finally.
	 */
	public void delNode(String hostStrs, boolean forceDel) throws Throwable {

		if (hostStrs == null || hostStrs.trim().isEmpty()) {
			throw new ParamsException("添加主机时主机配置参数不可为空");
		}

		initDataFromZk(true);

		DeployNodes deplyNode = new DeployNodes(master, this);
		try {

			List<HostPO> hostPos = new ArrayList<HostPO>();

			boolean haveMasterHost = false;

			for (String hostName : master.zkClusterNodeTracker.clusterNodes.keySet()) {
				Map<String, Object> hostAttr = master.zkClusterNodeTracker.clusterNodes.get(hostName);
				String[] hosts = hostStrs.split(",");
				String hostIp = hostAttr.get("ip").toString();
				for (String string : hosts) {
					if (hostName.equals(string) || string.equals(hostIp)) {
						HostPO host = new HostPO();
						host.hostName = hostName;
						host.ip = hostIp;
						host.rootPass = hostAttr.get("rootPass").toString();
						hostPos.add(host);
						if (hostName.equals(master.getMasterHostName())) {
							haveMasterHost = true;
						}
						break;
					}
				}
			}

			if (hostPos.isEmpty()) {
				throw new ParamsException("参数错误，给定的主机列表" + hostStrs + "未在集群中 ，并且未指定IP和密码");
			}
			// The master host may only go when it is the last node. With three nodes including the
			// master the call is refused; with a one-node cluster it proceeds.
			if (haveMasterHost && master.zkClusterNodeTracker.clusterNodes.size() > 1) {
				throw new ParamsException("非最后一台不能卸载master主机");
			}
			deplyNode.delNode(hostPos, forceDel);
		} finally {
			deplyNode.close();
			this.close();
		}
	}

	public static String getHostSwarmRole(HostPO host) throws IOException {
		return getHostSwarmRole(host, null);
	}

	/**
	 * Reads the third field of the " Is Manager" line from "docker info" on the host and strips
	 * newlines; dockerExec treats the text "true" as a swarm manager. A non-zero exit from the
	 * command surfaces as IOException.
	 */
	public static String getHostSwarmRole(HostPO host, Map<String, SshClient> sshClient) throws IOException {
		String manager = DeployExec
				.sshHostExecCommand(host, "docker info|grep \" Is Manager\"|awk '{print $3}'", sshClient)
				.replace("\n", "");
		return manager;
	}

	public static SshClient getSshClient(HostPO host) {
		return getSshClient(host.ip, "root", host.rootPass);
	}

	/**
	 * Returns null rather than throwing when every attempt fails; the failure is kept in sshEx.
	 * The timeout comes from the live DeployExec config when one exists, otherwise from the class
	 * default.
	 */
	public static SshClient getSshClient(String ip, String user, String pass) {

		int timeOut = ClusterConfigPo.defaultHostSSHConectTimOut;
		if (DaemonMaster.master.deployExec != null && DaemonMaster.master.deployExec.clusterConfig != null) {
			timeOut = DaemonMaster.master.deployExec.clusterConfig.hostSSHConectTimOut;
		}

		// A missing entry converts to 0, so the age is huge and the full two direct attempts are
		// made.
		long useProxyTime = Convert.toLong(useProxyHost.get(ip + ":" + user), 0);
		int tryTime = 2;
		long notTime = System.currentTimeMillis();
		// The number of direct attempts comes from the age of the last proxy success: under 1
		// minute gives 0 (go straight to the proxy), under 5 minutes gives 1, otherwise 2. For
		// example, a proxy success 3 minutes ago allows one direct try.
		if (notTime - useProxyTime < 1 * 60 * 1000) {
			tryTime = 0;
		} else if (notTime - useProxyTime < 5 * 60 * 1000) {
			tryTime = 1;
		} else {
			tryTime = 2;
		}
		int times = 0;
		IOException e = null;
		// Cleared first so sshEx describes only this call's failures.
		sshEx.remove(ip + ":" + user);
		if (tryTime > 0) {
			while (times < tryTime) { // 不使用proxy直接连接
				try {
					times++;
					SshClient ssh = new RemoteSshClient(ip, user, pass, 22, timeOut);
					// A direct success drops the proxy mark, so the next call gets two direct
					// attempts again.
					useProxyHost.remove(ip + ":" + user);
					return ssh;
				} catch (IOException ex) {
					LogUtils.warn("ssh到主机[" + ip + "] 连接失败,user=" + user + " timeOut=" + timeOut);
					e = ex;
					// Keeps the first failure of this call rather than the last.
					if (!sshEx.containsKey(ip + ":" + user)) {
						sshEx.put(ip + ":" + user, e);
					}
				}
			}
			// e is set here, because tryTime > 0 means at least one direct attempt ran and every
			// success has already returned.
			if (e.getMessage().indexOf("Auth fail") == -1) {
				LogUtils.warn("ssh到主机[" + ip + "] 认证失败： " + e.getMessage());
			}
			LogUtils.warn("ssh到主机[" + ip + "] 连接失败： " + e.getMessage() + " 使用代理方式重试 ");
		}

		try {
			// Stamping the time after a proxy success makes the next calls within 1 minute skip
			// direct attempts entirely.
			SshClient ssh = new ProxyClient(ip, user, pass, SysConfig.getProxySocketPort(), timeOut);
			synchronized (useProxyHost) {
				useProxyHost.put(ip + ":" + user, System.currentTimeMillis());
			}
			return ssh;
		} catch (IOException ex) {
			LogUtils.error("ProxyClient到主机[" + ip + "] 连接失败： " + ex.getMessage());
			e = ex;
			if (!sshEx.containsKey(ip + ":" + user)) {
				sshEx.put(ip + ":" + user, e);
			}
		}
		return null;
	}

	public static IFileTransfer getFtpClient(String hostIp, String pass) throws IOException {
		return DeployExec.getFtpClient(hostIp, "root", pass);
	}

	/**
	 * Uses the same attempt schedule as getSshClient, but a direct success leaves any proxy mark
	 * in place and sshEx is not touched. When everything fails it throws rather than returning
	 * null: the direct-connection error if one occurred, otherwise the proxy error.
	 */
	public static IFileTransfer getFtpClient(String hostIp, String user, String pass) throws IOException {
		int timeOut = ClusterConfigPo.defaultHostSSHConectTimOut;
		if (DaemonMaster.master.deployExec != null && DaemonMaster.master.deployExec.clusterConfig != null) {
			timeOut = DaemonMaster.master.deployExec.clusterConfig.hostSSHConectTimOut;
		}

		long useProxyTime = Convert.toLong(useProxyHost.get(hostIp + ":" + user), 0);
		int tryTime = 2;
		long notTime = System.currentTimeMillis();
		if (notTime - useProxyTime < 1 * 60 * 1000) {
			tryTime = 0;
		} else if (notTime - useProxyTime < 5 * 60 * 1000) {
			tryTime = 1;
		} else {
			tryTime = 2;
		}
		IOException er = null;
		if (tryTime > 0) {
			int times = 0;
			while (times < tryTime) { // 不使用proxy直接连接
				try {
					times++;
					IFileTransfer ftp = FtpUtils.getFtpClient(hostIp, user, pass, 22, true);

					return ftp;
				} catch (IOException e) {
					er = e;
					LogUtils.warn("sftp到主机[" + hostIp + "] 连接失败: user=root" + e.getMessage()
							+ (e.getCause() == null ? "" : " caused:" + e.getCause().getMessage()));
				}
			}
			LogUtils.warn("sftp到主机[" + hostIp + "] 连接失败： " + er.getMessage() + " 使用代理方式重试");
		}

		try {
			IFileTransfer ssh = new ProxyClient(hostIp, user, pass, SysConfig.getProxySocketPort(), timeOut);
			synchronized (useProxyHost) {
				useProxyHost.put(hostIp + ":" + user, System.currentTimeMillis());
			}
			return ssh;
		} catch (IOException e) {
			LogUtils.error("ProxyClient ftp到主机[" + hostIp + "] 连接失败： ", e);
			if (er == null) {
				er = e;
			}
			throw er;
		}
	}

	public static IFileTransfer getFtpClient(HostPO host) throws IOException {
		return getFtpClient(host.ip, host.rootPass);
	}

	/**
	 * Reuses the client cached under the host name, or connects as root and caches the new client.
	 * Clients added to the map stay open; the caller that owns the map must close them.
	 */
	public static SshClient getSshClient(Map<String, SshClient> sshClient, HostPO host) throws IOException {
		SshClient ssh = sshClient.get(host.hostName);
		if (ssh == null) {
			ssh = getSshClient(host);
			if (ssh == null) {
				throw new IOException("error:远程主机" + host.hostName + "调用连接失败 " + host,
						sshEx.get(host.ip + ":" + "root"));
			}
			sshClient.put(host.hostName, ssh);
		}
		return ssh;
	}

	public static String sshHostExecCommand(HostPO host, String command, int trys) throws IOException {
		return sshHostExecCommand(host, command, trys, true);
	}

	public static String sshHostExecCommand(HostPO host, String command, int trys, boolean print) throws IOException {
		return sshHostExecCommand(host, command, null, trys, print);
	}

	/**
	 * When trys is above 1, up to trys attempts run, each on its own clients and with no log push,
	 * and the last IOException is rethrown. For example, with trys=3 two failures followed by a
	 * success return the third run's output. Otherwise one attempt runs on clients created and
	 * closed inside the call.
	 */
	public static String sshHostExecCommand(HostPO host, String command, Map<String, SshClient> sshClient, int trys,
			boolean print) throws IOException {
		if (trys > 1) {
			int tryTimes = 0;
			IOException ex = null;
			while (tryTimes++ < trys) {
				try {
					return sshHostExecCommand(host, command, sshClient, null, print);
				} catch (IOException e) {
					ex = e;
				}
			}
			throw ex;
		}

		return sshHostExecCommand(host, command, null, null, print);
	}

	public static String sshHostExecCommand(HostPO host, String command) throws IOException {
		return sshHostExecCommand(host, command, null, null);
	}

	public static String sshHostExecCommand(HostPO host, String command, boolean print) throws IOException {
		return sshHostExecCommand(host, command, null, null, print);
	}

	public static String sshHostExecCommand(HostPO host, String command, LogBufferPush pushThread) throws IOException {
		return sshHostExecCommand(host, command, null, pushThread);
	}

	public static String sshHostExecCommand(HostPO host, String command, Map<String, SshClient> sshClient)
			throws IOException {
		return sshHostExecCommand(host, command, sshClient, null);
	}

	public static String sshHostExecCommand(HostPO host, String command, Map<String, SshClient> sshClient,
			LogBufferPush pushThread) throws IOException {
		return sshHostExecCommand(host, null, command, sshClient, pushThread);
	}

	public static String sshHostExecCommand(HostPO host, String command, Map<String, SshClient> sshClient, boolean print)
			throws IOException {
		return sshHostExecCommand(host, null, command, sshClient, null, print);
	}

	public static String sshHostExecCommand(HostPO host, String command, Map<String, SshClient> sshClient,
			LogBufferPush pushThread, boolean print) throws IOException {
		return sshHostExecCommand(host, null, command, sshClient, pushThread, print);
	}

	public static String sshHostExecCommand(HostPO host, UserPO user, final String command,
			Map<String, SshClient> sshClient, final LogBufferPush pushThread) throws IOException {
		return sshHostExecCommand(host, user, command, sshClient, pushThread, true);
	}

	/**
	 * Returns stdout as lines each ending in "\n". A non-zero exit becomes an IOException whose
	 * message is that output. The client comes from ClusterSshConfig.getSSHClient for the host and
	 * the optional user.
	 */
	public static String sshHostExecCommand(HostPO host, UserPO user, final String command,
			Map<String, SshClient> sshClient, final LogBufferPush pushThread, boolean print) throws IOException {

		// Only clients created for this call are closed in finally; a map passed in by the caller
		// is left open for reuse.
		boolean needClose = sshClient == null;
		if (needClose) {
			sshClient = new HashMap<String, SshClient>();
		}

		try {

			if (print || pushThread != null) {
				DeployServlet.writeDeployLog(pushThread, host.hostName + " 开始执行命令:" + command);
			}

			// A StringBuffer is used because the anonymous callback below can only capture an
			// effectively final reference, which it appends to.
			final StringBuffer nodeRole = new StringBuffer();

			int res = ClusterSshConfig.getSSHClient(sshClient, host, user).run(command, new SshClientExec() {

				@Override
				public void call(String tr) {
					nodeRole.append(tr + "\n");
					if (pushThread != null) {
						DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
					}
				}
			}, print);
			if (res != 0) {
				throw new IOException(nodeRole.toString());
			}
			return nodeRole.toString();
		} finally {
			if (needClose) {
				for (String hostName : sshClient.keySet()) {
					sshClient.get(hostName).close();
				}
				sshClient.clear();
			}
		}
	}

	public static int sshExecCommand(HostPO host, String command) throws IOException {
		return sshExecCommand(host, command, null, null);
	}

	public static int sshExecCommand(HostPO host, String command, SshClientExec call) throws IOException {
		return sshExecCommand(host, null, command, null, null, true, call);
	}

	public static int sshExecCommand(HostPO host, String command, Map<String, SshClient> sshClient) throws IOException {
		return sshExecCommand(host, command, sshClient, null);
	}

	public static int sshExecCommand(HostPO host, String command, Map<String, SshClient> sshClient,
			LogBufferPush pushThread) throws IOException {
		return sshExecCommand(host, null, command, sshClient, pushThread);
	}

	public static int sshExecCommand(HostPO host, String command, Map<String, SshClient> sshClient,
			LogBufferPush pushThread, boolean print) throws IOException {
		return sshExecCommand(host, null, command, sshClient, pushThread, print);
	}

	public static int sshExecCommand(HostPO host, UserPO user, String command, Map<String, SshClient> sshClient,
			final LogBufferPush pushThread) throws IOException {
		return sshExecCommand(host, user, command, sshClient, pushThread, true);
	}

	public static int sshExecCommand(HostPO host, UserPO user, String command, Map<String, SshClient> sshClient,
			final LogBufferPush pushThread, boolean print) throws IOException {
		return sshExecCommand(host, user, command, sshClient, pushThread, print, null);
	}

	/**
	 * Retries only when an IOException is thrown; a non-zero exit code is returned at once without
	 * a retry. The retry notice is written from the second attempt onward.
	 */
	public static int sshExecCommand(HostPO host, UserPO user, String command, Map<String, SshClient> sshClient,
			final LogBufferPush pushThread, boolean print, SshClientExec call, int tryTimes) throws IOException {
		int _tryTimes = 0;
		IOException ex = null;
		while (_tryTimes++ < tryTimes) {
			try {
				if (_tryTimes > 1) {
					DeployServlet.writeDeployLog(pushThread, "retry " + _tryTimes + " exec :" + command);
				}
				int res = sshExecCommand(host, user, command, sshClient, pushThread, print, call);
				if (print) {
					String msg = host.hostName + "end exec cmd:" + command + "==========res:" + res;
					DeployServlet.writeDeployLog(pushThread, msg);
				}
				return res;
			} catch (IOException e) {
				ex = e;
			}
		}
		throw ex;
	}

	/**
	 * Unlike sshHostExecCommand, returns the exit code instead of throwing on failure and keeps no
	 * output. Without a callback, each line goes to the push log when one is given, otherwise to
	 * the info log.
	 */
	public static int sshExecCommand(HostPO host, UserPO user, final String command,
			Map<String, SshClient> sshClient, final LogBufferPush pushThread, boolean print, SshClientExec call)
					throws IOException {

		boolean needClose = sshClient == null;
		if (needClose) {
			sshClient = new HashMap<String, SshClient>();
		}

		try {

			final SshClientExec callFinal;
			if (call == null) {
				callFinal = new SshClientExec() {

					@Override
					public void call(String tr) {
						if (pushThread != null) {
							DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
						} else {
							LogUtils.info(tr);
						}
					}
				};
			} else {
				callFinal = call;
			}
			int res = ClusterSshConfig.getSSHClient(sshClient, host, user).run(command, callFinal, print);
			// Commands of 256 characters or more are logged as their first 100 characters, with
			// the full text at debug level.
			if (print && command.length() < 256) {
				LogUtils.info("host:" + host.hostName + " end exec: " + command + "   res:" + res);
			} else if (print) {
				LogUtils.info("host:" + host.hostName + " end exec: " + command.substring(0, 100) + "..." + "   res:" + res);
				LogUtils.debug(command);
			}
			return res;
		} finally {
			if (needClose) {
				for (String hostName : sshClient.keySet()) {
					sshClient.get(hostName).close();
				}
				sshClient.clear();
			}

		}
	}

	/**
	 * Runs pstree for the pid locally as root. Each output line is appended with a leading comma,
	 * ",0," sequences are removed and the first comma is dropped. The "echo 0" and "grep -v -"
	 * stages shape that output. If the local command fails, the pid itself is returned as text.
	 */
	public static String getSubPids(int pid) {

		String getSubPids = "pstree -p " + pid
				+ " | sed -e \"s|{.*||\" | awk -F\\( '{print $NF}' | sed -e \"s|).*||\" |grep -v - ;echo 0";

		final StringBuffer sb = new StringBuffer();
		try {
			DeployExec.localExecCommand("root",new SshClientExec() {

				@Override
				public void call(String tr) throws IOException {
					sb.append(",");
					sb.append(tr);
				}
			},getSubPids);
			String pids = sb.toString();
			if (!pids.isEmpty()) {
				pids = pids.replace(",0,", "");
				pids = pids.substring(1);
			}
			return pids;

		} catch (IOException e) {
			LogUtils.error("getSubPids " + getSubPids,e);
			return pid + "";
		}

	}

	/**
	 * Lists the process IDs of a docker container from the second column of "docker top", with the
	 * header line removed by grep. The result is joined by commas the same way as getSubPids(int),
	 * and an empty string is returned on error.
	 */
	public static String getSubPids(String conName) {

		String getSubPids = "docker top "+conName+" |grep -v PID|awk '{print $2}'";
		
		final StringBuffer sb = new StringBuffer();
		try {
			DeployExec.localExecCommand("root",new SshClientExec() {

				@Override
				public void call(String tr) throws IOException {
					sb.append(",");
					sb.append(tr);
				}
			},getSubPids);
			String pids = sb.toString();
			if (!pids.isEmpty()) {
				pids = pids.replace(",0,", "");
				pids = pids.substring(1);
			}
			return pids;

		} catch (IOException e) {
			LogUtils.error("getSubPids " + getSubPids,e);
			return "";
		}

	}
	
	
	/**
	 * Uses a 60000 ms timeout.
	 */
	public static int localExecCommand(String user, final SshClientExec call, String... commands) throws IOException {
		return localExecCommand(user, call, 60000, commands);
	}

	/**
	 * Passes an empty user, which is not "root", so the su prefix and the matching exit lines are
	 * kept for this overload.
	 */
	public static int localExecCommand(String commands) throws IOException {
		return localExecCommand("", null, 60000, commands);
	}

	/**
	 * Starts a fresh bash process per command in the install home, with stderr inherited. Stdout
	 * lines are read until a marker carrying the exit status appears, and non-blank lines are fed
	 * to the callback. Execution stops at the first non-zero status, and end(res) is called once
	 * with the final code. For example, if the second of three commands exits 2, the marker text
	 * "=end=res=end===res=2" gives res 2, end(2) is called and the third command never runs.
	 */
	public static int localExecCommand(String user, final SshClientExec call, long timeout, String... commands) throws IOException {
		SshClientExec callFinal;
		if (call == null) {
			callFinal = new SshClientExec() {

				@Override
				public void call(String buf) {

					LogUtils.info(buf);
				}
			};
		} else {
			callFinal = call;
		}
		if (user == null) {
			user = "root";
		}
		// For a non-root user, the shell switches to root and then to that user, so the command
		// runs two nested shells deep; exitShell later leaves both. The end flag starts with ";"
		// so it continues the command's last line and captures that line's status. Its "\n" prefix
		// puts the marker on its own line even when the output lacks a trailing newline.
		String suUser = "sudo su root 2>/dev/null \n" + "su " + user + " 2>/dev/null \n";
		String exitShell = "exit $?\n exit $?\n";
		String endFlag = ";res=$?;echo -e \"\\n=end=res=end===res=$res\";exit $res\n";
		if (user.equals("root")) {
			suUser = "";
			exitShell = "";
		}
		int res = 1;
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/bash");
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		String home = SysConfig.getInstallHome();
		pb.directory(new File(home));
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		BufferedReader br = null;
		BufferedWriter wr = null;
		Process proc = null;

		try {
			for (int j = 0; j < commands.length; j++) {

				try {
					proc = pb.start();

					in = new BufferedInputStream(proc.getInputStream());
					br = new BufferedReader(new InputStreamReader(in));
					out = new BufferedOutputStream(proc.getOutputStream());
					wr = new BufferedWriter(new OutputStreamWriter(out));
					// Hands the writer, reader and timeout to DeployAppsZkTracker before anything
					// is written; removeSubBashPid undoes this after the process ends.
					DeployAppsZkTracker.setSubBashPid(wr, br, timeout);
					wr.write(suUser);
					wr.write(". /etc/bashrc\n");
					wr.flush();
					String cmd = commands[j];
					wr.write(cmd);
					wr.write(endFlag);
					wr.flush();
					String s;
					// Reading stops at the marker rather than at end of stream, because the nested
					// su shells are still open at that point.
					while ((s = br.readLine()) != null) {
						if (s.startsWith("=end=res=end===res=")) {
							break;
						}
						if (s.trim().equals(""))
							continue;
						callFinal.call(s);
					}
					wr.write(exitShell);
					wr.flush();
					// Reset to 1 before waitFor so an interrupt leaves the failure code; the
					// parsed marker value replaces the waitFor result on the normal path.
					res = 1;
					res = proc.waitFor();
					DeployAppsZkTracker.removeSubBashPid(null); // 命令执行完移除子进程
					LogUtils.debug("localExecCommand " + cmd + " res=" + res + " := " + s);
					if (s != null && s.startsWith("=end=res=end===res=")) {
						s = s.substring("=end=res=end===res=".length());
					} else {
						LogUtils.warn("exec:" + cmd + " res=" + res + " := " + s);
					}
					// Parses the digits after the marker prefix, with 1 as the fallback; when the
					// stream ended without a marker, s is null.
					res = Convert.toInt(s, 1);
				} catch (InterruptedException e) {
					// 被中断时 res 保持为 1
				} finally {
					// Streams and the process are closed after every command; the outer finally
					// repeats this for exits through an exception.
					ToolUtil.close(br);
					ToolUtil.close(wr);
					if (proc != null) {
						proc.destroy();
					}
				}
				if (res != 0) {
					callFinal.end(res);
					return res;
				}

			}
			callFinal.end(res);
			return res;
		} finally {
			ToolUtil.close(br);
			ToolUtil.close(wr);
			if (proc != null) {
				proc.destroy();
			}
		}
	}

	/**
	 * Starts a persistent bash in the install home, registered with a 300000 ms timeout, and
	 * sources /etc/bashrc. It returns the Process, writer and reader in that order; the caller
	 * must write commands, read output, and close and destroy them.
	 */
	public static Object[] localExecCommand() throws IOException {
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/bash");
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		String home = SysConfig.getInstallHome();
		pb.directory(new File(home));
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		BufferedReader br = null;
		BufferedWriter wr = null;

		Process proc = null;
		proc = pb.start();

		in = new BufferedInputStream(proc.getInputStream());
		br = new BufferedReader(new InputStreamReader(in));
		out = new BufferedOutputStream(proc.getOutputStream());
		wr = new BufferedWriter(new OutputStreamWriter(out));
		DeployAppsZkTracker.setSubBashPid(wr, br, 300000);

		wr.write(". /etc/bashrc\n");
		wr.flush();

		return new Object[] { proc, wr, br };
	}

	public void dockerExec(String dockerCmd) throws Throwable {
		dockerExec(dockerCmd, null);
	}

	/**
	 * Runs a docker command on a swarm manager host and returns its output. In local mode the
	 * manager is found by probing each configured host with getHostSwarmRole until one answers
	 * "true"; otherwise the daemon-node tracker supplies it. initDataFromZk sits inside the try,
	 * so close runs even if it throws, and close does nothing unless the lock was taken.
	 */
	public String dockerExec(String dockerCmd, final LogBufferPush pushThread) throws IOException {
		try {
			initDataFromZk(false);

			HostPO managerHost = null;
			if (isInitLocal) {
				ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
				AppConfig.readClusterConfig(clusterConfig);

				for (HostPO host : clusterConfig.clusterHosts) {
					if ("true".equals(getHostSwarmRole(host, null))) {
						managerHost = host;
						break;
					}
				}
			} else {
				managerHost = master.zkDaemonNodesTracker.getManagerHost();
			}

			if (managerHost == null) {
				throw new IOException("未找到正确的管理主机");
			}

			String res = DeployExec.sshHostExecCommand(managerHost, dockerCmd, null, pushThread);
			String msg = "exec mag cmd:" + dockerCmd + "\n" + "==========res:" + res;
			LogUtils.info(msg);
			return res;
		} finally {
			this.close();
		}
	}

	public void sshExec(String sshHost, String cmd) throws Throwable {
		sshExec(sshHost, cmd, null);
	}

	/**
	 * Resolves a comma list of hosts. In local mode with a config file, each entry, cut at its
	 * first ':', is looked up by name and then by IP, and an unknown entry throws. In ZooKeeper
	 * mode, tracker nodes are matched by name or IP and unmatched entries are skipped. When
	 * nothing resolved, every entry must be an explicit "name:ip:pass" triple, or a
	 * ParamsException is thrown.
	 */
	public List<HostPO> parseHost(String sshHost) throws IOException {

		List<HostPO> hostPos = new ArrayList<HostPO>();

		if (isInitLocal) {
			String userFile = SysConfig.getConfigFile();

			if (new File(userFile).exists()) {
				ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
				AppConfig.readClusterConfig(clusterConfig);

				String[] hosts = sshHost.split(",");
				for (String string : hosts) {

					if (string.indexOf(":") > 0) {
						string = string.substring(0, string.indexOf(":"));
					}

					HostPO host = clusterConfig.clusterHostNameMaps.get(string);
					if (host == null) {
						host = clusterConfig.clusterHostIpMaps.get(string);
					}
					if (host != null) {
						hostPos.add(host);
					} else {
						throw new ParamsException("参数错误，主机 " + string + " 不存在已安装列表中");
					}

				}
			}

		} else if (master.zkClusterNodeTracker != null) {

			for (String hostName : master.zkClusterNodeTracker.clusterNodes.keySet()) {
				Map<String, Object> hostAttr = master.zkClusterNodeTracker.clusterNodes.get(hostName);
				String[] hosts = sshHost.split(",");
				String hostIp = hostAttr.get("ip").toString();
				for (String string : hosts) {
					if (hostName.equals(string) || string.equals(hostIp)) {
						HostPO host = new HostPO();
						host.hostName = hostName;
						host.ip = hostIp;
						host.rootPass = hostAttr.get("rootPass").toString();
						hostPos.add(host);
						break;
					}
				}
			}

		}

		// Also reached when the local config file is missing or the tracker is null, so explicit
		// triples work before any cluster exists.
		if (hostPos.isEmpty()) {
			String[] hosts = sshHost.split(",");
			for (String string : hosts) {

				String[] hostsa = string.split(":");

				if (hostsa.length != 3) {
					throw new ParamsException("参数错误，给定的主机列表格式不正确 node1:172.2.2.2:rootpass,node2:172.2.2.2:rootpass");
				}

				HostPO host = new HostPO();
				host.hostName = hostsa[0];
				host.ip = hostsa[1];
				host.rootPass = hostsa[2];
				hostPos.add(host);
			}

			if (hostPos.isEmpty()) {
				throw new ParamsException("参数错误，给定的主机列表" + sshHost + "未在集群中 ，并且未指定IP和密码");
			}
		}
		return hostPos;
	}

	/**
	 * Requires a non-blank host list and command, then runs the command on every resolved host
	 * through DeploySshCmd. The lock is taken before the try, so only a failure after it reaches
	 * the close in finally.
	 */
	public void sshExec(String sshHost, String cmd, LogBufferPush pushWCS) throws Throwable {

		if (sshHost == null || sshHost.trim().equals("")) {
			throw new ParamsException("参数错误，主机不能为空");
		}

		if (cmd == null || cmd.trim().equals("")) {
			throw new ParamsException("参数错误，命令不能为空");
		}

		initDataFromZk(false);

		try {
			List<HostPO> hostPos = parseHost(sshHost);

			LogUtils.info("###################exec [" + cmd + "] being#############");
			DeploySshCmd.execClusterCmd(hostPos, cmd, pushWCS);

		} finally {
			this.close();
		}
	}

	/**
	 * The loop runs over the argument first, so hosts follow the order given and a host named
	 * twice is added twice, unlike uninstallApp and delNode, which follow the tracker's key order.
	 * Unknown entries are skipped as long as one matches.
	 */
	public void installApp(String app, String apphosts) throws Throwable {

		if (apphosts == null || apphosts.trim().isEmpty()) {
			throw new ParamsException("添加主机时主机配置参数不可为空");
		}

		initDataFromZk(true);

		try {

			List<HostPO> hostPos = new ArrayList<HostPO>();

			String[] hosts = apphosts.split(",");
			for (String string : hosts) {
				for (String hostName : master.zkClusterNodeTracker.clusterNodes.keySet()) {
					Map<String, Object> hostAttr = master.zkClusterNodeTracker.clusterNodes.get(hostName);

					String hostIp = hostAttr.get("ip").toString();
					if (hostName.equals(string) || string.equals(hostIp)) {
						HostPO host = new HostPO();
						host.hostName = hostName;
						host.ip = hostIp;
						host.rootPass = hostAttr.get("rootPass").toString();
						hostPos.add(host);
						break;
					}
				}
			}

			if (hostPos.isEmpty()) {
				throw new ParamsException("参数错误，给定的主机列表" + apphosts + "未在集群中 ，并且未指定IP和密码");
			}

			LogUtils.info("###################install [" + app + "] being#############");

			DeployInstall deplyNode = new DeployInstall(master, this);
			deplyNode.installApp(hostPos, app);
		} finally {
			this.close();
		}
	}

	/**
	 * Empties the host list and both host maps, then refills them from hostList.
	 */
	public static void initHostToClusterConfig(ClusterConfigPo clusterConfig, List<HostPO> hostList) {
		clusterConfig.clusterHosts.clear();
		clusterConfig.clusterHostIpMaps.clear();
		clusterConfig.clusterHostNameMaps.clear();
		addHostToClusterConfig(clusterConfig, hostList);
	}

	public static void addHostToClusterConfig(ClusterConfigPo clusterConfig, List<HostPO> hostList) {
		if (hostList == null) {
			return;
		}

		DeployInstall.sortHostPO(hostList);

		for (HostPO host : hostList) {

			if (clusterConfig.clusterHostIpMaps.containsKey(host.ip)) {
				HostPO _host = clusterConfig.clusterHostIpMaps.remove(host.ip);
				clusterConfig.clusterHosts.remove(_host);
				clusterConfig.clusterHostNameMaps.remove(_host.hostName);
			} else {
				if (clusterConfig.clusterHostNameMaps.containsKey(host.hostName)) {
					HostPO _host = clusterConfig.clusterHostNameMaps.remove(host.hostName);
					clusterConfig.clusterHosts.remove(_host);
					clusterConfig.clusterHostIpMaps.remove(_host.ip);
				}
			}

			clusterConfig.clusterHosts.add(host);
			clusterConfig.clusterHostIpMaps.put(host.ip, host);
			clusterConfig.clusterHostNameMaps.put(host.hostName, host);
		}
		DeployInstall.sortHostPO(clusterConfig.clusterHosts);
	}

	/**
	 * Adds hosts with no duplicate check, re-sorting the list after each one, so an existing IP or
	 * name is overwritten in the maps while the old entry stays in the list.
	 */
	public static void addHostToClusterConfig(ClusterConfigPo clusterConfig, HostPO... hostList) {
		for (HostPO host : hostList) {

			clusterConfig.clusterHosts.add(host);
			DeployInstall.sortHostPO(clusterConfig.clusterHosts);
			clusterConfig.clusterHostIpMaps.put(host.ip, host);
			clusterConfig.clusterHostNameMaps.put(host.hostName, host);
		}
	}

	public ClusterConfigPo parseInitConfigFromZK() throws IOException {

		return parseInitConfigFromZK(null, null);
	}

	/**
	 * Builds a new ClusterConfigPo from tracker data: it takes the tracker's hosts, applies the
	 * global config, adds hostList, applies the app configs, then runs checkDepend. For each app
	 * in HostInitAppRoles, the new host names are appended to that app's "installHost" list inside
	 * the tracker's appConfig map itself, so the tracker data changes too. An app with no config
	 * throws IOException.
	 */
	public ClusterConfigPo parseInitConfigFromZK(List<HostPO> hostList, List<String> HostInitAppRoles)
			throws IOException {

		ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
		Map<String, Object> gobalConfig = this.master.zkAppGobalTracker.gobalConfig;
		clusterConfig.clusterHosts.clear();
		addHostToClusterConfig(clusterConfig, master.zkClusterNodeTracker.getHostPos());

		List<String> chostIps = ClusterSshConfig.getHostIpList(clusterConfig.clusterHosts);

		// Only for the node-add role list: hosts already present by name, or else by IP, draw a
		// warning and are still initialised again.
		if (HostInitAppRoles != null && hostList != null && HostInitAppRoles.equals(DeployNodes.addHostInitAppRoles)) {

			for (HostPO host : hostList) {
				if (master.zkClusterNodeTracker.clusterNodes.containsKey(host.hostName)) {
					LogUtils.warn("新增主机名称" + host.hostName + "已经存在于集群中，装重新初始化，如果先前未卸载干净可能添加失败");
				} else if (chostIps.contains(host.ip)) {
					LogUtils.warn("新增主机ip" + host.ip + "已经存在于集群中，装重新初始化，如果先前未卸载干净可能添加失败");
				}
			}

		}

		if (HostInitAppRoles != null) {
			for (String appName : HostInitAppRoles) {
				Map<String, Object> appConfig = master.zkAppsTracker.appConfig.get(appName);
				if (appConfig == null) {
					throw new IOException("在Zk未找到应用" + appName + "的配置数据");
				}

				List<String> hosts = (List<String>) appConfig.get("installHost");
				if (hosts == null) {
					hosts = new ArrayList<String>();
					appConfig.put("installHost", hosts);
				}

				if (hostList != null) {
					for (HostPO host : hostList) {
						if (!hosts.contains(host.hostName)) {
							hosts.add(host.hostName);
						}
					}
				}

			}
		}

		ClusterConfigPoZkSerializer.applyClusterGobalConfigToPO(this.master, clusterConfig, gobalConfig);

		if (hostList != null) {
			addHostToClusterConfig(clusterConfig, hostList);
		}

		ClusterConfigPoZkSerializer.applyClusterAppConfigsToPO(this.master, clusterConfig,
				this.master.zkAppsTracker.appConfig);

		clusterConfig.checkDepend();

		return clusterConfig;
	}

	/**
	 * Matches cluster nodes by name or IP in the tracker's key order, skipping unknown entries,
	 * and hands the hosts to DeployInstall.uninstallApps with threxp unchanged. The lock is
	 * released in finally.
	 */
	public void uninstallApp(String app, String apphosts, boolean threxp) throws Throwable {

		if (apphosts == null || apphosts.trim().isEmpty()) {
			throw new ParamsException("添加主机时主机配置参数不可为空");
		}

		initDataFromZk(true);

		try {

			String[] hosts = apphosts.split(",");

			List<HostPO> hostPos = new ArrayList<HostPO>();

			for (String hostName : master.zkClusterNodeTracker.clusterNodes.keySet()) {
				Map<String, Object> hostAttr = master.zkClusterNodeTracker.clusterNodes.get(hostName);
				String hostIp = hostAttr.get("ip").toString();
				for (String string : hosts) {
					if (hostName.equals(string) || string.equals(hostIp)) {
						HostPO host = new HostPO();
						host.hostName = hostName;
						host.ip = hostIp;
						host.rootPass = hostAttr.get("rootPass").toString();
						hostPos.add(host);
						break;
					}
				}
			}

			if (hostPos.isEmpty()) {
				throw new ParamsException("参数错误，给定的主机列表" + apphosts + "未在集群中 ，并且未指定IP和密码");
			}

			LogUtils.info("###################uninstall [" + app + "] being#############");

			DeployInstall deplyNode = new DeployInstall(master, this);

			deplyNode.uninstallApps(hostPos, app, threxp);

		} finally {
			this.close();
		}
	}

	/**
	 * Time of the last backup write; only set here.
	 */
	static long configFileWriteTime = 0;
	/**
	 * Time of the last temp-dir cleanup; it limits cleanup to at most once an hour.
	 */
	static long configFileDeleteTime = 0;

	/**
	 * Reacts to a tracker change. Under the clusterConfig lock it refreshes DNS settings and
	 * rebuilds the role order; a ConfigException silently ends the call. Backups are written only
	 * by the deploy-actor service, after the first init, and when a master exists and the service
	 * is initialised.
	 */
	public void writeConfigBak(ZKeeperNodeTracker zknode) {
		try {

			if (LogUtils.debugEnabled()) {
				LogUtils.debug("in listen " + zknode.getPath());
			}

			synchronized (clusterConfig) {
				AppConfig.configKaDns(clusterConfig, false);
				correctAppDepend(zknode.isFirstInited());
			}

			if (!master.isDeployactorService) {
				return;
			}
		} catch (ConfigException e) {
			return;
		} catch (Exception e) {
			LogUtils.error("writeConfigBak 未知异常: ", e);
			return;
		}

		if (zknode.isFirstInited()) {
			return;
		}

		try {

			if (!master.haveMaster() || !master.serviceIsInited()) {
				return;
			}

			String file = SysConfig.getTempDir();
			File tmpFile = new File(file);
			// Deletes plain files older than 10 days from the temp dir, skipping the "webapp"
			// entry, at most once per hour.
			if (tmpFile.exists() && (System.currentTimeMillis() - configFileDeleteTime) > 60 * 60 * 1000) {
				File[] tmpFiles = tmpFile.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (name.equals("webapp")) {
							return false;
						}
						return true;
					}
				});
				long nowTime = System.currentTimeMillis();
				for (File file2 : tmpFiles) {
					if (file2.isFile()) {
						long modTime = file2.lastModified();
						// 24*10*60*60*1000 is 864,000,000 ms, which still fits in an int.
						if (nowTime - modTime > 24 * 10 * 60 * 60 * 1000) { // 超过10天
							file2.delete();
						}

					}
				}
				configFileDeleteTime = System.currentTimeMillis();
			}

			long nowtime = System.currentTimeMillis();
			// File names carry the hour, so two changes in the same clock hour overwrite the same
			// init.cfg and user.cfg pair.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");

			String timeStr = sdf.format(new Date(nowtime));
			LogUtils.info("配置变更： " + timeStr);
			final String userFile = file + File.separator + "user.cfg." + timeStr;
			final String initFile = file + File.separator + "init.cfg." + timeStr;

			clusterConfig.writeInitConfig(initFile);
			clusterConfig.writeUserConfig(userFile);

			// Files are pushed through SysConfig.syncConfig only when ZooKeeper events are
			// disabled.
			if (!master.enableZkEvent()) {
				SysConfig.syncConfig(clusterConfig, initFile, userFile);
			}
			configFileWriteTime = System.currentTimeMillis();
		} catch (Throwable e) {

			if (e instanceof ConfigException) {
				LogUtils.warn("config data chanaged ,write to file error:" + e.getMessage());
			} else {
				LogUtils.error("config data chanaged ,write to file error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Recomputes userAppClusterRoleOrder. Dependencies on apps missing from the configured roles
	 * are removed for the duration of the cycle check and the ordering, and the saved originals
	 * are put back at the end. Role types form a bitmask: 1 for an app role, 2 for a cluster role,
	 * 3 for both. Missing dependencies of user roles are only logged, and only after the first
	 * init.
	 */
	public void correctAppDepend(boolean inFirstInit) throws ConfigException {
		Map<String, AppRolePO> configRoles = new HashMap<String, AppRolePO>();
		for (UserAppRolePO userAppRolePo : clusterConfig.configAppRoles) {
			// When a name is both an app role and a cluster role, the app role is the one kept in
			// configRoles.
			configRoles.put(userAppRolePo.appName, userAppRolePo);
		}
		for (UserClusterRolePO userClusterRolePo : clusterConfig.configClusterRoles) {
			if (!configRoles.containsKey(userClusterRolePo.appName)) {
				configRoles.put(userClusterRolePo.appName, userClusterRolePo);
			}
		}
		Map<AppRolePO, List<String>> appDeps = new HashMap<AppRolePO, List<String>>();
		Map<String, AppRolePO> updateApp = new HashMap<String, AppRolePO>();
		for (UserAppRolePO userAppRolePo : clusterConfig.configAppRoles) {
			if (userAppRolePo.dependAppRoles != null && !userAppRolePo.dependAppRoles.isEmpty()) {
				// The original dependency list is saved before pruning so it can be restored after
				// getDependOrder.
				appDeps.put(userAppRolePo, new ArrayList<String>(userAppRolePo.dependAppRoles));
				// Iterates over a copy so entries can be removed from the live list inside the
				// loop.
				for (String appName : new ArrayList<String>(userAppRolePo.dependAppRoles)) {
					if (!configRoles.containsKey(appName)) {
						userAppRolePo.dependAppRoles.remove(appName);
						updateApp.put(userAppRolePo.appName, userAppRolePo);
					}
				}

			}
		}

		for (UserClusterRolePO userAppRolePo : clusterConfig.configClusterRoles) {
			if (userAppRolePo.dependAppRoles != null && !userAppRolePo.dependAppRoles.isEmpty()) {
				appDeps.put(userAppRolePo, new ArrayList<String>(userAppRolePo.dependAppRoles));
				for (String appName : new ArrayList<String>(userAppRolePo.dependAppRoles)) {
					if (!configRoles.containsKey(appName)) {
						userAppRolePo.dependAppRoles.remove(appName);
						if (!updateApp.containsKey(userAppRolePo.appName)) {
							updateApp.put(userAppRolePo.appName, userAppRolePo);
						}
					}
				}
			}
		}

		// Runs on the pruned dependencies, so references to unconfigured apps never take part in
		// the cycle check.
		clusterConfig.checkCycleDepend();

		clusterConfig.userAppClusterRoleTypeMaps.clear();

		Map<String, AppRolePO> allUserRoles = new HashMap<String, AppRolePO>();

		for (UserAppRolePO userAppRolePo : clusterConfig.userAppRoles) {
			allUserRoles.put(userAppRolePo.appName, userAppRolePo);
		}
		for (UserClusterRolePO userClusterRolePo : clusterConfig.userClusterRoles) {
			if (!allUserRoles.containsKey(userClusterRolePo.appName)) {
				allUserRoles.put(userClusterRolePo.appName, userClusterRolePo);
			}
		}

		for (UserAppRolePO userAppRolePo : clusterConfig.userAppRoles) {
			if (userAppRolePo.dependAppRoles != null) {
				for (String appName : userAppRolePo.dependAppRoles) {
					if (!inFirstInit) {
						if (!allUserRoles.containsKey(appName)) {
							LogUtils.error("用户配置错误，应用[" + userAppRolePo.appName + "]依赖的角色[" + appName + "]未配置安装");
						}
					}
				}
			}
			clusterConfig.userAppClusterRoleTypeMaps.put(userAppRolePo.appName, 1);
		}

		for (UserClusterRolePO userClusterRolePo : clusterConfig.userClusterRoles) {
			if (userClusterRolePo.dependAppRoles != null) {
				for (String appName : userClusterRolePo.dependAppRoles) {
					if (!inFirstInit) {
						if (!allUserRoles.containsKey(appName)) {
							LogUtils.error("用户配置错误，集群应用[" + userClusterRolePo.appName + "]依赖的角色[" + appName + "]未配置安装");
						}
					}
				}
			}
			// For a name in both user lists, 1 | 2 gives 3.
			if (clusterConfig.userAppClusterRoleTypeMaps.containsKey(userClusterRolePo.appName)) {
				clusterConfig.userAppClusterRoleTypeMaps.put(userClusterRolePo.appName,
				clusterConfig.userAppClusterRoleTypeMaps.get(userClusterRolePo.appName)| 2);
			} else {
				clusterConfig.userAppClusterRoleTypeMaps.put(userClusterRolePo.appName, 2);
			}
		}

		List<String> configDependList = clusterConfig.getDependOrder(false);
		clusterConfig.userAppClusterRoleOrder = new ArrayList<AppRolePO>();
		for (String appName : configDependList) {
			if (clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
				int type = clusterConfig.userAppClusterRoleTypeMaps.get(appName);
				// Type 3 takes the app-role branch when configAppRoleMaps has the name; otherwise
				// the cluster-role map is used.
				if ((type & 1) == 1 && clusterConfig.configAppRoleMaps.containsKey(appName)) { // 应用角色
					clusterConfig.userAppClusterRoleOrder.add(clusterConfig.configAppRoleMaps.get(appName));
				} else if ((type & 2) == 2) { // 集群角色
					clusterConfig.userAppClusterRoleOrder.add(clusterConfig.configClusterRoleMaps.get(appName));
				} else {
					clusterConfig.userAppClusterRoleOrder.add(clusterConfig.configClusterRoleMaps.get(appName));
				}
			}
		}

		// Puts the full dependency lists back, so the pruning above only affects the check and the
		// ordering.
		for (AppRolePO appPo : appDeps.keySet()) {
			appPo.dependAppRoles.clear();
			appPo.dependAppRoles.addAll(appDeps.get(appPo));
		}
		appDeps.clear();

		if (!inFirstInit && master.enableZkEvent()) {
			return;
		}
	}

	public static int syncCount = 0;
	/**
	 * Three slots; the constructor fills indexes 0 and 1.
	 */
	public static Object[] syncFileMutex = new Object[3];

	/**
	 * File name mapped to a status map with "eventTime" and "syncTime" in milliseconds;
	 * clearCacheFileStatus expires entries.
	 */
	public static Map<String, Map<String, Object>> syncFileStatus = new HashMap<String, Map<String, Object>>();
	/**
	 * Five daemon threads; execPool is sized by SysConfig.getBackSyncThreadNum().
	 */
	public static ExecutorService asyncPool = Executors.newFixedThreadPool(5,
			new DefaultThreadFactory("asyncPool", true));
	public static ExecutorService execPool = Executors.newFixedThreadPool(SysConfig.getBackSyncThreadNum(),
			new DefaultThreadFactory("syncPool", true));

	/**
	 * Iterates over a snapshot of the keys and drops any entry whose eventTime or syncTime is over
	 * an hour old; syncTime defaults to eventTime. For example, an event 30 minutes ago with a
	 * sync 70 minutes ago is removed. A missing eventTime counts as 0 and is always removed.
	 */
	public static void clearCacheFileStatus() {
		long eventTime = System.currentTimeMillis();

		List<String> dfs = new ArrayList<String>();
		if (!syncFileStatus.isEmpty()) {
			dfs.addAll(syncFileStatus.keySet());
		}
		for (String _dfile : dfs) {
			Map<String, Object> fileSyncStatus = syncFileStatus.get(_dfile);

			long deventTime = Convert.toLong(fileSyncStatus.get("eventTime"), 0);
			long dsyncTime = Convert.toLong(fileSyncStatus.get("syncTime"), deventTime);
			if (eventTime - deventTime > 60 * 60 * 1000 || eventTime - dsyncTime > 60 * 60 * 1000) {
				synchronized (syncFileStatus) {
					syncFileStatus.remove(_dfile);
				}
			}
		}
	}

	/**
	 * Purges stale entries first. An empty name returns every entry, otherwise the named one if
	 * present; the outer map is new, but the inner status maps are the same objects held in
	 * syncFileStatus.
	 */
	public static Map<String, Map<String, Object>> getSyncFileStatus(String fileName) {
		Map<String, Map<String, Object>> res = new HashMap<String, Map<String, Object>>();
		clearCacheFileStatus();
		if (!fileName.isEmpty()) {
			if (syncFileStatus.containsKey(fileName)) {
				res.put(fileName, syncFileStatus.get(fileName));
			}
		} else {
			res.putAll(syncFileStatus);
		}
		return res;
	}

	/**
	 * Records one app operation as JSON in "<logsBase>/installer/app_opt.log." plus
	 * InstallConstant.getNowYM(). It also sends the record to MetricsOutputServer, the info log
	 * and the appOptLog ZooKeeper node. The LOGS_BASE environment variable wins over
	 * appInstallLogsPath; with neither, nothing is written. Every Throwable is discarded, so
	 * logging never fails the caller's operation.
	 */
	public static void writeOrderLog(long dateTime, String user, String hostName, String appName, String order,
			String command, int res, String msg) {

		try {

			if (user == null || user.isEmpty()) {
				user = "deploy";
			}

			DaemonMaster master = DaemonMaster.master;

			String logsBase = System.getenv("LOGS_BASE");
			if ((logsBase == null || logsBase.isEmpty()) && master.deployExec != null
					&& !master.deployExec.clusterConfig.appInstallLogsPath.isEmpty()) {
				logsBase = master.deployExec.clusterConfig.appInstallLogsPath;
			}

			if ((logsBase == null || logsBase.isEmpty())) {
				LogUtils.warn("LOGS_BASE is null ,not write order logs ");
				return;
			}

			String logFile = logsBase + "/installer/app_opt.log." + InstallConstant.getNowYM();

			Map<String, Object> log = new HashMap<String, Object>();

			log.put("dateTime", dateTime);
			log.put("user", user);
			log.put("hostName", hostName);
			log.put("appName", appName);
			log.put("order", order);
			log.put("command", command);
			log.put("res", res);
			log.put("msg", msg);

			MetricsOutputServer.add(16, "appOpt", log);
			String content = JsonZkSerializer.serializes(log);
			SysConfig.appendFile(logFile, content);
			String appOptLog = ZkConstant.BASE_NODE + "/appOptLog";
			LogUtils.info("appName=" + appName + " hostName=" + hostName + " dateTime=" + "\"" + DateUtils.format(dateTime)
					+ "\"" + " user=" + user + " order=" + order + "\n" + " command=" + "\"" + command + "\"" + " res="
					+ res + " msg=" + "\"" + msg + "\"");

			JsonZkSerializer.updateZkData(appOptLog, log, 2); // 流水

		} catch (Throwable e) {

		}

	}

}
