package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 集群主机的ssh配置：主机间root免密ssh、主机名与hosts配置，以及ssh连接的获取与关闭
 */
public class ClusterSshConfig {
	final InstallExec installExec;
	public final ClusterConfigPo clusterConfig;
	public final Map<String, SshClient> sshClient;

	static final String HOSTS_BEGIN = "# sobeyhive cluster hosts begin";
	static final String HOSTS_END = "# sobeyhive cluster hosts end";

	public ClusterSshConfig(InstallExec installExec) {
		this.installExec = installExec;
		this.clusterConfig = installExec.clusterConfig;
		this.sshClient = installExec.sshClient;
	}

	/**
	 * 配置集群主机间root免密ssh
	 * @param hostLists 新加的主机，null 为所有主机
	 */
	public void runSsh(List<String> hostLists) throws IOException {
		runSshInit(clusterConfig, sshClient, hostLists);
		if (hostLists == null) {
			ClusterConfigPo.isSshInited = true;
		}
	}

	/**
	 * 取得主机的ssh连接，连接缓存在 sshClient 中(root 用主机名作键，其他用户用 用户@主机名)
	 * @param user 登录用户，null 使用root
	 */
	public static SshClient getSSHClient(Map<String, SshClient> sshClient, ClusterConfigPo.HostPO host, ClusterConfigPo.UserPO user) throws IOException {
		boolean isRoot = user == null || user.user == null || user.user.equals("root");
		String key = isRoot ? host.hostName : user.user + "@" + host.hostName;
		if (sshClient != null) {
			synchronized (sshClient) {
				SshClient ssh = sshClient.get(key);
				if (ssh != null) {
					return ssh;
				}
			}
		}
		SshClient ssh = isRoot ? DeployExec.getSshClient(host) : DeployExec.getSshClient(host.ip, user.user, user.pass);
		if (ssh == null) {
			throw new IOException("ssh到主机[" + host.hostName + "]连接失败,user=" + (isRoot ? "root" : user.user));
		}
		if (sshClient != null) {
			synchronized (sshClient) {
				SshClient old = sshClient.get(key);
				if (old != null) {
					ssh.close();
					return old;
				}
				sshClient.put(key, ssh);
			}
		}
		return ssh;
	}

	/** 关闭并清空所有ssh连接 */
	public static void closeSsh(Map<String, SshClient> sshClient) {
		if (sshClient == null) {
			return;
		}
		List<SshClient> clients;
		synchronized (sshClient) {
			clients = new ArrayList<SshClient>(sshClient.values());
			sshClient.clear();
		}
		for (SshClient ssh : clients) {
			try {
				ssh.close();
			} catch (Throwable e) {
			}
		}
	}

	/** 主机名列表 */
	public static List<String> getHostList(Collection<ClusterConfigPo.HostPO> hosts) {
		List<String> res = new ArrayList<String>();
		if (hosts != null) {
			for (ClusterConfigPo.HostPO host : hosts) {
				res.add(host.hostName);
			}
		}
		return res;
	}

	/** 主机IP列表 */
	public static List<String> getHostIpList(Collection<ClusterConfigPo.HostPO> hosts) {
		List<String> res = new ArrayList<String>();
		if (hosts != null) {
			for (ClusterConfigPo.HostPO host : hosts) {
				res.add(host.ip);
			}
		}
		return res;
	}

	static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	static boolean inHostList(List<String> hostLists, ClusterConfigPo.HostPO host) {
		return hostLists == null || hostLists.contains(host.hostName) || hostLists.contains(host.ip);
	}

	/**
	 * 配置主机网络：设置指定主机的主机名，并把集群主机和用户自定义主机映射(每行: IP 主机名)写入各主机的 /etc/hosts
	 * @param hosts 集群所有主机
	 * @param userHostNameDefine 用户自定义主机映射
	 * @param hostLists 需要配置的主机，null 为所有主机；其他主机只更新 /etc/hosts，失败时忽略
	 */
	public static void configNetwork(final ClusterConfigPo clusterConfig, final List<ClusterConfigPo.HostPO> hosts, final Map<String, SshClient> sshClient,
			String userHostNameDefine, final List<String> hostLists) throws IOException {
		if (hosts == null || hosts.isEmpty()) {
			return;
		}
		final StringBuilder hostsLines = new StringBuilder();
		hostsLines.append(shellQuote(HOSTS_BEGIN));
		List<String> names = new ArrayList<String>();
		for (ClusterConfigPo.HostPO host : hosts) {
			hostsLines.append(' ').append(shellQuote(host.ip + " " + host.hostName));
			names.add(host.hostName);
		}
		if (userHostNameDefine != null && !userHostNameDefine.trim().isEmpty()) {
			for (String hostMap : userHostNameDefine.trim().replaceAll("\\\\n", "\n").split("\n")) {
				hostMap = hostMap.trim();
				int spidx = hostMap.indexOf(" ");
				if (spidx <= 0) {
					continue;
				}
				String hostIP = hostMap.substring(0, spidx).trim();
				String hostName = hostMap.substring(spidx + 1).trim();
				if (names.contains(hostName)) {
					continue;
				}
				hostsLines.append(' ').append(shellQuote(hostIP + " " + hostName));
			}
		}
		hostsLines.append(' ').append(shellQuote(HOSTS_END));
		final String hostsCmd = "sed -i '/^" + HOSTS_BEGIN + "$/,/^" + HOSTS_END + "$/d' /etc/hosts && printf '%s\\n' " + hostsLines + " >> /etc/hosts";

		runOnHosts(hosts, "networkConfig", new HostTask() {
			@Override
			public void exec(ClusterConfigPo.HostPO host) throws Throwable {
				boolean target = inHostList(hostLists, host);
				try {
					SshClient ssh = getSSHClient(sshClient, host, null);
					if (target) {
						String cmd = "hostnamectl set-hostname " + shellQuote(host.hostName) + " 2>/dev/null || hostname " + shellQuote(host.hostName);
						if (ssh.run(cmd) != 0) {
							throw new IOException("主机[" + host.hostName + "]设置主机名失败");
						}
					}
					if (ssh.run(hostsCmd) != 0) {
						throw new IOException("主机[" + host.hostName + "]配置/etc/hosts失败");
					}
				} catch (Throwable e) {
					if (target) {
						throw e;
					}
					LogUtils.warn("主机[" + host.hostName + "]更新/etc/hosts失败:" + e.getMessage());
				}
			}
		});
		LogUtils.info("完成主机网络配置:" + (hostLists == null ? names : hostLists));
	}

	/**
	 * 配置集群主机间root免密ssh：各主机生成密钥，公钥加入所有主机的 authorized_keys，集群主机加入 known_hosts
	 * @param hostLists 新加的主机，null 为所有主机；其他主机不可达时忽略
	 */
	public static void runSshInit(final ClusterConfigPo clusterConfig, final Map<String, SshClient> sshClient, final List<String> hostLists) throws IOException {
		final List<ClusterConfigPo.HostPO> hosts = new ArrayList<ClusterConfigPo.HostPO>(clusterConfig.clusterHosts);
		if (hosts.isEmpty()) {
			return;
		}
		// 生成并读取各主机的公钥
		final Map<String, String> pubKeys = new HashMap<String, String>();
		final String keyCmd = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && ([ -f ~/.ssh/id_rsa ] || ssh-keygen -q -t rsa -N '' -f ~/.ssh/id_rsa) && cat ~/.ssh/id_rsa.pub";
		runOnHosts(hosts, "sshKeyGen", new HostTask() {
			@Override
			public void exec(final ClusterConfigPo.HostPO host) throws Throwable {
				final StringBuilder key = new StringBuilder();
				try {
					int res = getSSHClient(sshClient, host, null).run(keyCmd, new SshClient.SshClientExec() {
						@Override
						public void call(String line) {
							line = line.trim();
							if (line.startsWith("ssh-") || line.startsWith("ecdsa-")) {
								key.setLength(0);
								key.append(line);
							}
						}
					});
					if (res != 0 || key.length() == 0) {
						throw new IOException("主机[" + host.hostName + "]生成ssh密钥失败");
					}
					synchronized (pubKeys) {
						pubKeys.put(host.hostName, key.toString());
					}
				} catch (Throwable e) {
					if (inHostList(hostLists, host)) {
						throw e;
					}
					LogUtils.warn("主机[" + host.hostName + "]读取ssh公钥失败:" + e.getMessage());
				}
			}
		});

		final StringBuilder cmd = new StringBuilder("touch ~/.ssh/authorized_keys ~/.ssh/known_hosts");
		for (String key : pubKeys.values()) {
			String qkey = shellQuote(key);
			cmd.append("\ngrep -qxF ").append(qkey).append(" ~/.ssh/authorized_keys || echo ").append(qkey).append(" >> ~/.ssh/authorized_keys");
		}
		cmd.append("\nchmod 600 ~/.ssh/authorized_keys");
		for (ClusterConfigPo.HostPO host : hosts) {
			for (String name : new String[] { host.hostName, host.ip }) {
				String qname = shellQuote(name);
				cmd.append("\nssh-keygen -F ").append(qname).append(" >/dev/null 2>&1 || ssh-keyscan -T 5 ").append(qname).append(" >> ~/.ssh/known_hosts 2>/dev/null");
			}
		}
		final String authCmd = cmd.append("\nexit 0").toString();
		runOnHosts(hosts, "sshAuth", new HostTask() {
			@Override
			public void exec(ClusterConfigPo.HostPO host) throws Throwable {
				try {
					if (getSSHClient(sshClient, host, null).run(authCmd, null, false) != 0) {
						throw new IOException("主机[" + host.hostName + "]配置免密ssh失败");
					}
				} catch (Throwable e) {
					if (inHostList(hostLists, host)) {
						throw e;
					}
					LogUtils.warn("主机[" + host.hostName + "]配置免密ssh失败:" + e.getMessage());
				}
			}
		});
		LogUtils.info("完成主机间免密ssh配置:" + (hostLists == null ? getHostList(hosts) : hostLists));
	}

	interface HostTask {
		void exec(ClusterConfigPo.HostPO host) throws Throwable;
	}

	/** 在各主机上并发执行，等待全部完成，有失败时抛出异常 */
	static void runOnHosts(List<ClusterConfigPo.HostPO> hosts, String poolName, final HostTask task) throws IOException {
		SshRunResult runRes = new SshRunResult();
		List<SshRunEnable> runs = new ArrayList<SshRunEnable>();
		for (final ClusterConfigPo.HostPO host : hosts) {
			runs.add(new SshRunEnable(runRes, host.hostName) {
				@Override
				public void exec() throws Throwable {
					task.exec(host);
				}
			});
		}
		ExecutorService execPool = null;
		try {
			if (runs.size() > 1) {
				execPool = Executors.newFixedThreadPool(Math.min(runs.size(), 10), new DefaultThreadFactory(poolName, true));
				for (SshRunEnable run : runs) {
					execPool.submit(run);
				}
				int waitTime = 0;
				while (runRes.getRes() < runs.size() && runRes.e == null) {
					ToolUtil.sleep(1000);
					waitTime++;
					if (waitTime % 10 == 0) {
						LogUtils.info(poolName + " 等待主机 " + runRes.getRunHost(hosts) + " 执行完成");
					}
				}
			} else if (runs.size() == 1) {
				runs.get(0).run();
			}
			if (runRes.e != null) {
				throw runRes.e;
			}
		} finally {
			if (execPool != null) {
				execPool.shutdownNow();
			}
		}
	}
}
