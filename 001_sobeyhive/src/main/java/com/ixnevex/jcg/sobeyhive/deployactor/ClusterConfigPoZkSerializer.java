/*
 * Converts the cluster configuration to and from the plain nested maps kept in zk, and gathers
 * Docker and swarm state from cluster hosts over SSH for the same store. The parse methods turn a
 * ClusterConfigPo and its app and cluster roles into maps: global settings, and per-app records
 * tagged with an insConfType bit mask. These maps go to DeployAppsZkTracker or JsonZkSerializer.
 * The apply methods read such maps back and update a ClusterConfigPo in place, creating role
 * objects and keeping its role lists and name maps in step. applyClusterGobalConfigToPO has to run
 * before applyClusterAppConfigToPO, which needs appInstallAppPath to resolve app homes.
 */
package com.ixnevex.jcg.sobeyhive.deployactor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployDaemonNodesZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.UserPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.CommandPo;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import com.ixnevex.jcg.support.utils.StringUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClusterConfigPoZkSerializer {

	/**
	 * Wraps a value in single quotes for a POSIX shell, turning each embedded quote into
	 * close-quote, escaped quote, reopen-quote, so the value reaches the remote command as one
	 * literal word; for example it's becomes 'it'\''s'. A null value becomes the quoted text null
	 * through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	//读取集群的基本全局信息配置
	public static HashMap<String, Object> parseGobalConfig(ClusterConfigPo clusterConfig) {
		// Builds the global settings map that applyClusterGobalConfigToPO reads back: install
		// paths under fixed upper-case keys, a copied and adjusted env map, reserved attributes,
		// shell hooks, users and the install user. It also changes clusterConfig itself, raising
		// clusterStartUserId and writing generated ids into its users.
		HashMap<String, Object> gobalConfig = new HashMap<String, Object>();
		gobalConfig.put("INSTALL_ROOT", clusterConfig.appInstallBasePath);
		gobalConfig.put("APP_BASE", clusterConfig.getAppInstallAppPath());
		gobalConfig.put("DATA_BASE", clusterConfig.getAppInstallDataPath());
		gobalConfig.put("LOGS_BASE", clusterConfig.getAppInstallLogsPath());
		gobalConfig.put("APP_SRC", clusterConfig.appInstallSrcPath);

		Map<String, String> gobalenv = new HashMap<String, String>();
		gobalenv.putAll(clusterConfig.getEnv());
		String NEBULA_VIP = clusterConfig.getEnv().get("NEBULA_VIP");
		// Only the dotted four-number shape is checked, each part one to three digits; a missing,
		// blank or differently shaped value becomes the loopback address in the stored env copy,
		// not in clusterConfig's own env.
		if (NEBULA_VIP == null || NEBULA_VIP.trim().equals("") || !NEBULA_VIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			gobalenv.put("NEBULA_VIP", "127.0.0.1");
		}

		// Appends four Docker run options, a hostname variable and three read-only mounts, each
		// only if its exact text is not already present, so running this again on stored settings
		// never adds one twice. Starting from no value the result is ' -e
		// MASTER_HOSTNAME=$HOSTNAME -v ${APP_BASE}/ipconf.xml:/ipconf.xml:ro ...', each option led
		// by a space; the env entry is rewritten only when something was appended.
		String DOCKER_OTHER_PARAMS = gobalenv.get("DOCKER_OTHER_PARAMS");
		boolean needRep = false;
		if (DOCKER_OTHER_PARAMS == null) {
			DOCKER_OTHER_PARAMS = "";
		}
		if (DOCKER_OTHER_PARAMS.indexOf("-e MASTER_HOSTNAME=$HOSTNAME") == -1) {
			DOCKER_OTHER_PARAMS += " -e MASTER_HOSTNAME=$HOSTNAME";
			needRep = true;
		}
		if (DOCKER_OTHER_PARAMS.indexOf("-v ${APP_BASE}/ipconf.xml:/ipconf.xml:ro") == -1) {
			DOCKER_OTHER_PARAMS += " -v ${APP_BASE}/ipconf.xml:/ipconf.xml:ro";
			needRep = true;
		}
		if (DOCKER_OTHER_PARAMS.indexOf("-v ${APP_BASE}/publicsetting.xml:/publicsetting.xml:ro") == -1) {
			DOCKER_OTHER_PARAMS += " -v ${APP_BASE}/publicsetting.xml:/publicsetting.xml:ro";
			needRep = true;
		}
		if (DOCKER_OTHER_PARAMS.indexOf("-v /etc/localtime:/etc/localtime:ro") == -1) {
			DOCKER_OTHER_PARAMS += " -v /etc/localtime:/etc/localtime:ro";
			needRep = true;
		}
		if (needRep) {
			gobalenv.put("DOCKER_OTHER_PARAMS", DOCKER_OTHER_PARAMS);
		}
		gobalConfig.put("env", gobalenv);

		// The map is stored before it is filled; it is the same object, so the entries added in
		// the loop still end up in gobalConfig. Only keys from
		// ClusterConfigPo.reservedAttrbuteKeys that are present in conf are carried.
		Map<String, String> reservedAttrbuteKeys = new HashMap<String, String>();
		gobalConfig.put("reservedAttrbutes", reservedAttrbuteKeys);
		for (String key : ClusterConfigPo.reservedAttrbuteKeys) {
			if (clusterConfig.conf.containsKey(key)) {
				reservedAttrbuteKeys.put(key, clusterConfig.conf.get(key));
			}
		}

		gobalConfig.put("userHostNameDefine", clusterConfig.userHostNameDefine);
		gobalConfig.put("isClusterInstallJDK", clusterConfig.isClusterInstallJDK);
		gobalConfig.put("hostInitShell", clusterConfig.hostInitShell);
		// A host.install.init.shell entry in conf takes precedence over the field, even when it is
		// an empty string; host.install.env.shell below works the same way.
		String orgVal = clusterConfig.conf.get("host.install.init.shell");
		if (orgVal != null) {
			gobalConfig.put("hostInitShell", orgVal);
		}

		gobalConfig.put("hostEnvShell", clusterConfig.hostEnvShell);
		orgVal = clusterConfig.conf.get("host.install.env.shell");
		if (orgVal != null) {
			gobalConfig.put("hostEnvShell", orgVal);
		}

		gobalConfig.put("clusterInstallInitShell", clusterConfig.clusterInstallInitShell);
		gobalConfig.put("clusterInstallEndShell", clusterConfig.clusterInstallEndShell);
		gobalConfig.put("clusterExpandInitShell", clusterConfig.clusterExpandInitShell);
		gobalConfig.put("clusterExpandEndShell", clusterConfig.clusterExpandEndShell);
		gobalConfig.put("clusterUpgradeInitShell", clusterConfig.clusterUpgradeInitShell);
		gobalConfig.put("clusterUpgradeEndShell", clusterConfig.clusterUpgradeEndShell);
		gobalConfig.put("clusterHostReinstallInitShell", clusterConfig.clusterHostReinstallInitShell);

		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		if (clusterConfig.clusterStartUserId < 10000) clusterConfig.clusterStartUserId = 10000;//最小用户id 不能小于1W
		int suid = clusterConfig.clusterStartUserId;
		for (UserPO user : clusterConfig.clusterUsers) {
			Map<String, Object> umap = new HashMap<String, Object>();
			umap.put("name", user.user);
			umap.put("pass", user.pass);
			// Users with an id under 1000 get the next generated id, and it is written back into
			// the UserPO. suid advances for every user, assigned or not, so with start 10000 and
			// users with ids 0, 2001, 0 the result is 10000, 2001, 10002. Ids are stored as
			// strings.
			if (user.userId < 1000) user.userId = suid;
			umap.put("userId", user.userId + "");
			users.add(umap);
			suid++;
		}
		gobalConfig.put("USERS", users);

		gobalConfig.put("installDefaultUser", clusterConfig.installDefaultUser);
		gobalConfig.put("clusterStartUserId", clusterConfig.clusterStartUserId);
		return gobalConfig;
	}

	//读取初始节点的基本信息
	public static void parseInitHostInfoToZK(ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient) {
		parseInitHostInfoToZK(clusterConfig.clusterHosts, sshClient);
	}

	public static void parseInitHostInfoToZK(final List<HostPO> clusterHosts, final Map<String, SshClient> sshClient) {
		if (clusterHosts.isEmpty()) return;
		ExecutorService execPool = null;
		try {
			// One daemon thread per host, named sshExec, so every host can be queried at once and
			// the threads do not keep the JVM running.
			execPool = Executors.newFixedThreadPool(clusterHosts.size(), new DefaultThreadFactory("sshExec", true));
			// runRes is shared by all tasks; the wait loop reads getRes(), its e field and the
			// failing hostName from it.
			final SshRunResult runRes = new SshRunResult();
			// 一个一个的提交
			final List<SshRunEnable> runs = new ArrayList<>(clusterHosts.size());
			for (final HostPO host : clusterHosts) {
				// Each task calls DeployDaemonNodesZkTracker.parseNodeInfoToZK for its own host,
				// sharing the one sshClient map.
				runs.add(new SshRunEnable(runRes, host.hostName) {
					public void exec() {
						DeployDaemonNodesZkTracker.parseNodeInfoToZK(host, sshClient);
					}
				});
			}
			// 等待执行完毕
			if (runs.size() > 1) {
				// With more than one host all tasks go to the pool and the caller polls; with a
				// single host the else branch runs the task on the calling thread and the pool is
				// not used.
				for (SshRunEnable sshRunEnable : runs) {
					execPool.submit(sshRunEnable);
				}
				int waitTime = 0;
				long stTime = System.currentTimeMillis();
				// Polls once a second until getRes() reaches the host count or a task has stored
				// an error, logging the hosts still awaited every tenth pass. After five minutes
				// an IOException is thrown; the catch below only logs it, so no failure ever
				// reaches the caller, and shutdown in finally does not interrupt tasks still
				// running.
				while (runRes.getRes() < clusterHosts.size() && runRes.e == null) {
					ToolUtil.sleep(1000);
					waitTime++;
					if (waitTime % 10 == 0) LogUtils.info("等待 " + runRes.getRunHost(clusterHosts) + LangConfig.getMsg(" 执行命令完成", 273));
					if (System.currentTimeMillis() - stTime > 5 * 60 * 1000) {
						throw new IOException("获取节点信息超时");
					}
				}
				// The wait stops at the first stored error even while other hosts are still
				// running; the error is only logged as a warning.
				if (runRes.e != null) {
					LogUtils.warn("获取节点" + runRes.hostName + "信息失败：" + runRes.e.getMessage());
				}
			} else {
				runs.get(0).exec();
			}
		} catch (final Throwable e) {
			LogUtils.error("parseInitHostConfigToZK 获取节点信息失败: ", e);
		} finally {
			try {
				// Exceptions here are ignored, including the one raised when pool creation failed
				// and execPool is still null.
				execPool.shutdown();
			} catch (final Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Collects one host's state as a map: a timestamp in millis and as text, parsed docker info
	 * under dockerInfo, and in swarm mode IsManager plus the node's docker node inspect result.
	 * Any failure is logged and the map built so far is returned, so the two time entries are
	 * always present.
	 */
	public static Map<String, Object> getNodeInfo(HostPO host, Map<String, SshClient> sshClient) {
		final Map<String, Object> hostAttr = new HashMap<String, Object>();
		hostAttr.put("time", System.currentTimeMillis());
		hostAttr.put("timeStr", DateUtils.format(new Date(System.currentTimeMillis())));
		try {
			List<Object> dockerInfo = new ArrayList<Object>();
			String nodeRole = getHostDockerInfo(host, sshClient, dockerInfo);
			hostAttr.put("dockerInfo", dockerInfo);
			if (DaemonMaster.isSwarmCluster) {
				// Starts with the Is Manager value from docker info, which getHostDockerInfo
				// reports as false when that line is missing; the inspect result below may replace
				// it.
				hostAttr.put("IsManager", nodeRole);
				HostPO shost = null;
				// docker node inspect works only on a swarm manager, so the command runs on this
				// host when it is one, otherwise on the manager named by the daemon-nodes tracker;
				// with no known manager the inspect step is skipped.
				if ("true".equals(nodeRole)) {
					shost = host;
				} else {
					String managerHost = DaemonMaster.master.zkDaemonNodesTracker.getSwarmManagerNodeName();
					if (managerHost != null && !managerHost.isEmpty()) {
						shost = DaemonMaster.master.zkClusterNodeTracker.getHostPo(managerHost);
					}
				}

				if (shost != null) {
					// The host name is shell-quoted because it goes into a command run over SSH on
					// another host.
					String command = "docker node inspect " + shellQuote(host.hostName);
					try {
						String inspect = DeployExec.sshHostExecCommand(shost, command, sshClient, false);
						List<Object> inspects = JsonZkSerializer.deserialize(inspect, List.class);
						if (inspects.size() > 0) {
							@SuppressWarnings("unchecked")
							Map<String, Object> nodeInspect = (Map<String, Object>) inspects.get(0);
							// Spec.Role falls back to worker, so IsManager becomes the text true
							// only when the inspect says manager. Only the first array element is
							// read, since one node was asked for; a failed inspect is logged and
							// the docker info value stays.
							String hostRole = SysConfig.getMapValue(nodeInspect, "Spec.Role", "worker");
							hostAttr.put("IsManager", "manager".equals(hostRole) + "");
							hostAttr.put("inspect", inspects.get(0));
						}
					} catch (IOException e) {
						LogUtils.error("getNodeInfo error:" + command, e);
					}
				}
			}
			return hostAttr;
		} catch (Throwable e) {
			LogUtils.warn("远程ssh调用获取节点信息失败:" + e.getMessage());
		}
		return hostAttr;
	}

	public static List<Object> getHostDockerInfo(HostPO host, Map<String, SshClient> sshClient) throws IOException {
		List<Object> dockerInfo = new ArrayList<Object>();
		getHostDockerInfo(host, sshClient, dockerInfo);
		return dockerInfo;
	}

	/**
	 * Parses docker info output into dockerInfo and returns the Is Manager value, or false. Lines
	 * without a colon are added as plain strings. An unindented key, or a key with an empty value,
	 * opens a new map: unindented ones join the list, indented ones nest in the previous map under
	 * the trimmed key. Non-empty key-value pairs then go into the newest map, so indented lines
	 * fill the section above them.
	 */
	public static String getHostDockerInfo(HostPO host, Map<String, SshClient> sshClient, List<Object> dockerInfo) throws IOException {
		String nodeRole = "false";
		// This replace is literal, not a regex: it removes two-character backslash-n sequences
		// before the split on real newlines.
		String dinfo = DeployExec.sshHostExecCommand(host, "docker info", sshClient).replace("\\n", "");
		String[] infos = dinfo.split("\\n");
		Map<String, Object> attr = null;
		for (String string : infos) {
			int s = string.indexOf(":");
			if (s < 0) {
				dockerInfo.add(string);
			} else {
				String key = string.substring(0, s);
				String val = string.substring(s + 1);
				// For example, Swarm: active opens a top-level map holding Swarm=active; a
				// following indented Is Manager: true is added to that map and sets nodeRole; an
				// indented NodeAddr: with an empty value would open a map nested under NodeAddr,
				// and later indented lines go into it.
				if (!key.startsWith(" ") || val.trim().isEmpty()) {
					Map<String, Object> pattr = attr;
					attr = new HashMap<String, Object>();
					if (!key.startsWith(" ") || pattr == null) dockerInfo.add(attr);
					else {
						pattr.put(key.trim(), attr);
					}
				}
				if (!val.trim().isEmpty()) {
					key = key.trim();
					val = val.trim();
					if ("Is Manager".equals(key)) nodeRole = val;
					attr.put(key, val);
				}
			}
		}
		return nodeRole;
	}

	/**
	 * In swarm mode only, stores one zk node per swarm service under ZkConstant.SWARM_SERVICES,
	 * named after the service, holding its inspect JSON, task list and docker service ls row. The
	 * list comes from the first cluster host whose docker service ls call succeeds; a failing host
	 * is logged and the next one tried.
	 */
	public static void parseInitServiceConfigToZK(ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient) {
		if (!DaemonMaster.isSwarmCluster) return;
		Map<String, Map<String, Object>> serAttrs = null;
		for (HostPO mHost : clusterConfig.clusterHosts) {
			try {
				serAttrs = getServiceLs(mHost, sshClient);
				if (serAttrs == null) {
					continue;
				} else break;
			} catch (Exception e) {
				LogUtils.warn("get docker service ls error" + e.getMessage());
			}
		}
		if (serAttrs == null) {
			LogUtils.warn("获取服务列表失败");
			return;
		} else if (serAttrs.isEmpty()) {
			LogUtils.info("无swarm服务");
			return;
		}
		// serAttrs is keyed by service name, so names, not ids, go to docker service inspect; its
		// result is keyed by Spec.Name again, so baseInfo is found with the same name. No inspect
		// data from any host ends the method without writing.
		String serids = StringUtils.join(serAttrs.keySet(), " ");
		Map<String, Map<String, Object>> inspect = getServiceInfos(clusterConfig, sshClient, serids);
		if (inspect == null || inspect.isEmpty()) return;
		for (String serId : inspect.keySet()) {
			Map<String, Object> m = inspect.get(serId);
			String serName = SysConfig.getMapValue(m, "Spec.Name", "");
			if (!serName.isEmpty()) {
				Map<String, Object> serInfos = new HashMap<String, Object>();
				serInfos.put("time", System.currentTimeMillis());
				serInfos.put("timeStr", DateUtils.format(new Date(System.currentTimeMillis())));
				serInfos.put("inspect", m);
				String imageName = SysConfig.getMapValue(m, "Spec.TaskTemplate.ContainerSpec.Image", "");
				// The image name lets getServicePs keep only the task lines that mention it.
				serInfos.put("ps", getServicePs(clusterConfig, sshClient, serName, imageName));
				serInfos.put("baseInfo", serAttrs.get(serName));
				JsonZkSerializer.updateZkData(ZkConstant.SWARM_SERVICES + "/" + serName, serInfos, 2);
			}
		}
	}

	/**
	 * Runs docker service ls on mHost and maps each service name to its first five columns: ID,
	 * NAME, MODE, REPLICAS, IMAGE. The header line is skipped and later columns such as ports are
	 * dropped. A line with fewer than five fields throws ArrayIndexOutOfBoundsException to the
	 * caller.
	 */
	public static Map<String, Map<String, Object>> getServiceLs(HostPO mHost, Map<String, SshClient> sshClient) throws IOException {
		String command = " docker service ls ";
		String inspect = DeployExec.sshHostExecCommand(mHost, command, sshClient, false);
		Map<String, Map<String, Object>> serAttrs = new HashMap<String, Map<String, Object>>();
		String[] services = inspect.split("\n");
		for (int j = 1; j < services.length; j++) {
			String string = services[j];
			// Collapses tabs and runs of spaces to single spaces so split yields one field per
			// column; 'abc1   web   replicated   2/2   img:1' gives abc1, web, replicated, 2/2,
			// img:1.
			while (string.indexOf("  ") > 0) {
				string = string.trim().replaceAll("\t", " ").replaceAll("  ", " ");
			}
			String[] serAttr = (string).trim().replaceAll("\t", " ").replaceAll("  ", " ").split(" ");
			Map<String, Object> sat = new HashMap<String, Object>();
			sat.put("ID", serAttr[0]);
			sat.put("NAME", serAttr[1]);
			sat.put("MODE", serAttr[2]);
			sat.put("REPLICAS", serAttr[3]);
			sat.put("IMAGE", serAttr[4]);
			serAttrs.put(serAttr[1], sat);
		}
		return serAttrs;
	}

	/**
	 * Runs docker service ps with full ids for one service on mHost, keeps only lines containing
	 * imageName, which also drops the header, and splits each line into seven strings: the first
	 * five columns, the current state text, and whatever follows it.
	 */
	public static List<List<String>> getServicePs(HostPO mHost, Map<String, SshClient> sshClient, String serName, String imageName) throws IOException {
		String command = "docker service ps --no-trunc  " + shellQuote(serName) + " |grep -e " + shellQuote(imageName);

		String inspect = DeployExec.sshHostExecCommand(mHost, command, sshClient);

		String[] ps = inspect.split("\n");
		List<List<String>> res = new ArrayList<List<String>>();
		for (int i = 0; i < ps.length; i++) {
			String string = ps[i];
			List<String> aps = new ArrayList<String>();
			String[] pss = null;
			// Lines not starting with the service name have the ' \_ ' marker removed so their
			// columns line up with the others.
			if (!string.startsWith(serName)) {
				string = string.replace(" \\_ ", "");
			}
			while (string.indexOf("  ") > 0) {
				string = string.trim().replaceAll("  ", " ");
			}
			pss = string.split(" ");
			aps.add(pss[0]);
			aps.add(pss[1]);
			aps.add(pss[2]);
			aps.add(pss[3]);
			aps.add(pss[4]);
			// The offset skips the five fields and the five single spaces after them, so the rest
			// starts at the current-state column. With fields a, bb, c, d, e the offset is
			// 1+2+1+1+1+5 = 11, just past 'a bb c d e '.
			int beginIndex = pss[0].length() + pss[1].length() + pss[2].length() + pss[3].length() + pss[4].length() + 5;

			string = string.substring(beginIndex).trim();

			// The current state ends one character after ' ago', at the space following it,
			// clamped to the length. For 'Running 2 hours ago', indexOf gives 15, plus 5 is 20,
			// clamped to 19, so all of it is the state and the last field is empty. Without ' ago'
			// the split falls at index 4.
			beginIndex = string.indexOf(" ago") + 5;
			beginIndex = (string.length() > beginIndex) ? beginIndex : string.length();
			String CURRENTSTATE = string.substring(0, beginIndex);
			aps.add(CURRENTSTATE.trim());
			aps.add(string.substring(beginIndex).trim());
			res.add(aps);
		}
		return res;
	}

	/**
	 * Runs docker service inspect for whitespace-separated ids or names on mHost and maps each
	 * result by Spec.Name. Each id is quoted separately and empty pieces skipped, so '  a  b '
	 * gives docker service inspect 'a' 'b'. Returns null when the output parses to nothing;
	 * results without a name share the empty key, so only one of them is kept.
	 */
	public static Map<String, Map<String, Object>> getServiceInfos(HostPO mHost, Map<String, SshClient> sshClient, final String serid) throws IOException {

		StringBuilder ids = new StringBuilder();
		for (String id : serid.trim().split("\\s+")) {
			if (!id.isEmpty()) {
				ids.append(' ').append(shellQuote(id));
			}
		}
		String command = " docker service inspect" + ids;

		String inspect = DeployExec.sshHostExecCommand(mHost, command, sshClient, false);

		List<Map<String, Object>> inspects = JsonZkSerializer.deserialize(inspect, List.class);
		if (inspects == null || inspects.isEmpty()) return null;
		Map<String, Map<String, Object>> res = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> map : inspects) {
			String serName = SysConfig.getMapValue(map, "Spec.Name", "");
			res.put(serName, map);
		}

		return res;
	}

	/**
	 * Inspects the Docker containers on the local machine, running as root through
	 * DeployExec.localExecCommand, and maps each container name to its inspect JSON: first it
	 * lists container ids, then it passes all of them to one docker inspect call.
	 */
	public static Map<String, Map<String, Object>> getHostDockerContainerInspects() throws IOException {

		// Lists all containers, drops the header, keeps lines matching either -E pattern (the
		// second is this machine's hostname through command substitution), leaves out containers
		// in the Created state and prints the first column, the container id.
		final String lscmd = "docker ps -a |grep -v CONTAINER|grep -E \"(ha-ha)|(`hostname`)\" |grep -v \"Created\"|awk '{print $1}'";
		final String dockerPSCmd = "docker inspect ";
		Map<String, Map<String, Object>> res = new HashMap<String, Map<String, Object>>();
		final StringBuffer sb = new StringBuffer();
		// One callback serves both commands: each output line is appended with a trailing space,
		// which turns the id list into one space-separated argument string and keeps the JSON
		// lines joined.
		SshClientExec call = new SshClientExec() {
			@Override
			public void call(String tr) throws IOException {
				sb.append(tr + " ");
			}
		};
		int _res = DeployExec.localExecCommand("root", call, lscmd);
		if (_res != 0) {
			throw new IOException("get docker container inspect error: " + lscmd);
		}

		String pscons = sb.toString();
		// No matching container gives an empty map without running docker inspect; the buffer is
		// cleared before it is reused.
		if (pscons.isEmpty()) return res;
		sb.setLength(0);

		_res = DeployExec.localExecCommand("root", call, dockerPSCmd + pscons);

		String inspect = sb.toString();
		// A non-zero exit is tolerated when some output came back, so whatever docker inspect
		// printed is still parsed.
		if (_res != 0 && inspect.isEmpty()) {
			throw new IOException("get docker container inspect error: " + dockerPSCmd);
		}

		List<Map<String, Object>> inspects = JsonZkSerializer.deserialize(inspect, List.class);
		if (inspects == null || inspects.isEmpty()) return res;
		for (Map<String, Object> map : inspects) {
			String serName = SysConfig.getMapValue(map, "Name", "");
			// Docker reports container names with a leading slash, which substring(1) removes.
			res.put(serName.substring(1), map);
		}

		return res;
	}

	/**
	 * Tries each cluster host in order and returns the first task list getServicePs produces, for
	 * up to three passes over the hosts, logging each failure; returns null when all fail. When
	 * sshClient is null a temporary map is used, and its clients are closed and cleared in finally
	 * after each pass, which also runs on the successful return after the result is computed.
	 */
	public static List<List<String>> getServicePs(ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient, String serid, String imageName) {
		boolean needClose = (sshClient == null);
		if (sshClient == null) {
			sshClient = new HashMap<String, SshClient>();
		}
		for (int times = 0; times < 3; times++) {
			try {
				for (HostPO mHost : clusterConfig.clusterHosts) {
					try {
						List<List<String>> res = getServicePs(mHost, sshClient, serid, imageName);
						return res;
					} catch (Throwable e) {
						LogUtils.warn("get service " + serid + " ps error" + e.getMessage());
					}
				}
			} catch (Throwable e) {
				LogUtils.warn("get service " + serid + " ps error" + e.getMessage());
			} finally {
				try {
					if (needClose) {
						for (String hostName : sshClient.keySet()) {
							sshClient.get(hostName).close();
						}
						sshClient.clear();
					}
				} catch (Exception e1) {
				}
			}
		}

		return null;
	}

	/**
	 * Same retry shape as getServicePs, returning the first non-empty inspect map or null. A host
	 * that returns nothing moves on to the next host, while an exception ends the current pass at
	 * the outer catch and starts the next pass from the first host. Clients are closed only when
	 * this method created the map.
	 */
	public static Map<String, Map<String, Object>> getServiceInfos(ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient, String serid) {
		boolean needClose = (sshClient == null);
		if (sshClient == null) {
			sshClient = new HashMap<String, SshClient>();
		}
		for (int times = 0; times < 3; times++) {
			try {
				for (HostPO mHost : clusterConfig.clusterHosts) {
					Map<String, Map<String, Object>> res = getServiceInfos(mHost, sshClient, serid);
					if (res == null || res.isEmpty()) {
						continue;
					} else return res;
				}
			} catch (Throwable e) {
				LogUtils.warn("get service inspect error" + e.getMessage());
			} finally {
				try {
					if (needClose) {
						for (String hostName : sshClient.keySet()) {
							sshClient.get(hostName).close();
						}
						sshClient.clear();
					}
				} catch (Exception e1) {
				}
			}
		}

		return null;
	}

	//存储单个集群实例应用的配置信息
	public static void parseAppPoToZk(ClusterConfigPo initConfig, ClusterConfigPo clusterConfig, UserClusterRolePO app) {
		// Writes the stored form of a cluster-only role: insConfType 2 (bit 1) with the role under
		// cluster. Names that are also app roles return at once, because the UserAppRolePO
		// overload writes them with both bits set.
		if (clusterConfig.configAppRoleMaps.containsKey(app.appName)) return;
		Map<String, Object> appAllAttr = new HashMap<String, Object>();
		appAllAttr.put("insConfType", 1 << 1);
		appAllAttr.put("version", app.version);
		Map<String, Object> appAttr = parseAppConfig(clusterConfig, app);
		appAllAttr.put("cluster", appAttr);

		// userAppClusterRoleTypeMaps holds a bit mask per app; only with bit 1 set are install
		// hosts and appHome stored. The host list is sorted in place, so app.hosts changes order
		// too.
		Integer type = clusterConfig.userAppClusterRoleTypeMaps.get(app.appName);
		if (type != null && (type & (1 << 1)) == 1 << 1) {
			DeployInstall.sortString(app.hosts);
			appAllAttr.put("installHost", app.hosts);
			appAllAttr.put("version", app.version);
			appAllAttr.put("appHome", app.appHome);
		}
		// Expand and upgrade settings come from initConfig, not clusterConfig; each section is
		// written only when initConfig has an entry, together with an allow flag that
		// applyClusterAppConfigToPO requires to be the text true. This upgrade section carries no
		// upgradType or parallel rules.
		UserAppExpandRolePO expPo = initConfig.configAppExpandRoleMaps.get(app.appName);
		if (expPo != null) {
			Map<String, Object> clsAttr = new HashMap<String, Object>();
			appAllAttr.put("expand", clsAttr);
			clsAttr.put("expandType", expPo.expandType);
			clsAttr.put("initRule", expPo.initRule.toString());
			clsAttr.put("installRule", expPo.installRule.toString());
			clsAttr.put("startRule", expPo.startRule.toString());
			clsAttr.put("configRule", expPo.configRule.toString());
			clsAttr.put("checkRule", expPo.checkRule.toString());
			clsAttr.put("oldHostRule", expPo.oldHostRule.toString());
			clsAttr.put("config", expPo.config);
			appAllAttr.put("allowExpand", "true");
		}
		UserAppUpgradRolePO upgrPo = initConfig.configAppUpgradRoleMaps.get(app.appName);
		if (upgrPo != null) {
			Map<String, Object> clsAttr = new HashMap<String, Object>();
			appAllAttr.put("upgrad", clsAttr);
			clsAttr.put("upgradeVersion", upgrPo.version);
			clsAttr.put("upgradRule", upgrPo.upgradRule.toString());
			clsAttr.put("startRule", upgrPo.startRule.toString());
			clsAttr.put("rollbackRule", upgrPo.rollbackRule.toString());
			clsAttr.put("checkRule", upgrPo.checkRule.toString());
			appAllAttr.put("allowUpgrade", "true");
		}
		DeployAppsZkTracker.updateToZk(app.appName, appAllAttr);
	}

	//读取初始的实例应用的基本信息
	public static void parseInitClusterAppConfigToZK(ClusterConfigPo initConfig, ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient) {
		for (UserClusterRolePO app : clusterConfig.configClusterRoles) {
			if (clusterConfig.configAppRoleMaps.containsKey(app.appName)) continue;
			parseAppPoToZk(initConfig, clusterConfig, app);
		}
	}

	//存储单个应用的配置信息
	public synchronized static void parseAppPoToZk(ClusterConfigPo initConfig, ClusterConfigPo clusterConfig, UserAppRolePO app) {

		// Writes the stored form of an app role under app with insConfType 1 (bit 0), or 3 when a
		// cluster role of the same name exists; that cluster section holds only rules, config and
		// unClean data, while name, hosts and version are read back from the app section.
		// Synchronized on the class, so only one such record is built and sent at a time.
		Map<String, Object> appAllAttr = new HashMap<String, Object>();
		appAllAttr.put("version", app.version);
		Map<String, Object> appAttr = parseAppConfig(clusterConfig, app);
		appAttr.put("parallel", Convert.toString(app.parallel));
		appAllAttr.put("app", appAttr);
		appAllAttr.put("insConfType", 1 << 0);

		// Install hosts and appHome are stored only when the app's type mask has bit 0; the hosts
		// are sorted in place first.
		Integer type = clusterConfig.userAppClusterRoleTypeMaps.get(app.appName);
		if (type != null && (type & (1 << 0)) == 1 << 0) {
			DeployInstall.sortString(app.hosts);
			appAllAttr.put("installHost", app.hosts);
			appAllAttr.put("appHome", app.appHome);
		}
		UserClusterRolePO clsPo = clusterConfig.configClusterRoleMaps.get(app.appName);
		if (clsPo != null) {
			Map<String, Object> clsAttr = new HashMap<String, Object>();
			appAllAttr.put("cluster", clsAttr);
			clsAttr.put("initRule", clsPo.initRule.toString());
			clsAttr.put("installRule", clsPo.installRule.toString());
			clsAttr.put("startRule", clsPo.startRule.toString());
			clsAttr.put("configRule", clsPo.configRule.toString());
			clsAttr.put("stopRule", clsPo.stopRule.toString());
			clsAttr.put("checkRule", clsPo.checkRule.toString());
			clsAttr.put("reInstallRule", clsPo.reInstallRule.toString());
			clsAttr.put("config", clsPo.config);
			clsAttr.put("unClean", clsPo.unClean + "");
			clsAttr.put("unCleanConf", clsPo.unCleanConf);
			appAllAttr.put("insConfType", (1 << 0) | (1 << 1));
		}
		UserAppExpandRolePO expPo = initConfig.configAppExpandRoleMaps.get(app.appName);
		if (expPo != null) {
			Map<String, Object> clsAttr = new HashMap<String, Object>();
			appAllAttr.put("expand", clsAttr);
			clsAttr.put("expandType", expPo.expandType);
			clsAttr.put("initRule", expPo.initRule.toString());
			clsAttr.put("installRule", expPo.installRule.toString());
			clsAttr.put("startRule", expPo.startRule.toString());
			clsAttr.put("configRule", expPo.configRule.toString());
			clsAttr.put("checkRule", expPo.checkRule.toString());
			clsAttr.put("oldHostRule", expPo.oldHostRule.toString());
			clsAttr.put("config", expPo.config);
			appAllAttr.put("allowExpand", "true");
		}
		// Unlike the cluster-only overload, this upgrade section also stores upgradType and the
		// parallel upgrade and rollback rules.
		UserAppUpgradRolePO upgrPo = initConfig.configAppUpgradRoleMaps.get(app.appName);
		if (upgrPo != null) {
			Map<String, Object> clsAttr = new HashMap<String, Object>();
			appAllAttr.put("upgrad", clsAttr);
			clsAttr.put("upgradType", upgrPo.upgradType);
			clsAttr.put("parallelUpgradRule", upgrPo.parallelUpgradRule.toString());
			clsAttr.put("parallelRollbackRule", upgrPo.parallelRollbackRule.toString());
			clsAttr.put("upgradeVersion", upgrPo.version);
			clsAttr.put("upgradRule", upgrPo.upgradRule.toString());
			clsAttr.put("startRule", upgrPo.startRule.toString());
			clsAttr.put("rollbackRule", upgrPo.rollbackRule.toString());
			clsAttr.put("checkRule", upgrPo.checkRule.toString());
			appAllAttr.put("allowUpgrade", "true");
		}
		DeployAppsZkTracker.updateToZk(app.appName, appAllAttr);
	}

	//存储所有的应用的配置信息
	public static void parseInitAppConfigToZK(ClusterConfigPo initConfig, ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient) {
		for (UserAppRolePO app : clusterConfig.configAppRoles) {
			parseAppPoToZk(initConfig, clusterConfig, app);
		}
	}

	/**
	 * Flattens an app or cluster role into the attribute map that applyAppConfig reads back: rules
	 * as their string form, some flags as true/false text, the rest as values. Lists and config
	 * are copied, so later role changes do not reach the map. The role itself changes: a null
	 * dependAppRoles becomes an empty list, and an empty config is first filled by parseConfig,
	 * whose ConfigException is ignored.
	 */
	public static Map<String, Object> parseAppConfig(ClusterConfigPo clusterConfig, AppRolePO app) {
		Map<String, Object> appAttr = new HashMap<String, Object>();
		appAttr.put("appName", app.appName);
		appAttr.put("versions", new ArrayList<String>(app.versions));
		if (app.dependAppRoles == null) app.dependAppRoles = new ArrayList<String>();
		appAttr.put("dependAppRoles", new ArrayList<String>(app.dependAppRoles));

		appAttr.put("initRule", app.initRule.toString());
		appAttr.put("installRule", app.installRule.toString());
		appAttr.put("psRule", app.psRule.toString());
		appAttr.put("startRule", app.startRule.toString());
		appAttr.put("configRule", app.configRule.toString());
		appAttr.put("stopRule", app.stopRule.toString());
		appAttr.put("checkRule", app.checkRule.toString());
		appAttr.put("reInstallRule", app.reInstallRule.toString());
		appAttr.put("uninstallRule", app.uninstallRule.toString());

		appAttr.put("isSwarmService", Boolean.toString(app.isSwarmService));
		appAttr.put("swarmServiceMode", app.swarmServiceMode);
		appAttr.put("isHoldRootSudo", Boolean.toString(app.isHoldRootSudo));
		appAttr.put("isAutoRestart", Boolean.toString(app.isAutoRestart));
		appAttr.put("isElasticRefreshHaproxy", Boolean.toString(app.isElasticRefreshHaproxy));

		appAttr.put("defaultPort", app.defaultPort);
		appAttr.put("copyFrom", app.copyFrom);
		appAttr.put("portConfigKey", app.configPortKey);
		appAttr.put("appBusGroup", app.appBusGroup);

		appAttr.put("isLoadBalance", app.isLoadBalance);
		appAttr.put("isAutoBuild", app.isAutoBuild);
		appAttr.put("isStartLock", app.isStartLock);
		appAttr.put("isClusterStart", app.isClusterStart);
		if (app.config == null || app.config.isEmpty()) {
			try {
				app.parseConfig(clusterConfig);
			} catch (ConfigException e) {
			}
		}
		if (app.config == null) app.config = new HashMap<String, String>();
		appAttr.put("config", new HashMap<String, String>(app.config));
		appAttr.put("restartWaitTime", app.restartWaitTime);
		appAttr.put("checkStatusInterval", app.checkStatusInterval);
		appAttr.put("checkFallTimes", app.checkFallTimes);

		appAttr.put("comType", app.comType);
		appAttr.put("desc", app.desc);
		appAttr.put("appType", app.appType);
		appAttr.put("appBusGroup", app.appBusGroup);
		appAttr.put("installUser", app.installUser);
		appAttr.put("installPass", app.installPass);
		appAttr.put("appExportEnv", app.appExportEnvStr);

		appAttr.put("unClean", app.unClean + "");
		appAttr.put("unCleanConf", app.unCleanConf);

		SysConfig.setMapValue(appAttr, "schAppServType", app.schAppServType);
		SysConfig.setMapValue(appAttr, "schQueueName", app.schQueueName);
		SysConfig.setMapValue(appAttr, "schResLoadType", app.schResLoadType);
		appAttr.put("schCpuCore", app.schCpuCore);
		appAttr.put("schMemSize", app.schMemSize);
		return appAttr;
	}

	//初始时默认参考本地环境设置主机列表参数
	public static ClusterConfigPo parseInitConfigFromLocal(List<HostPO> hostList, List<String> LocalHostInitAppRoles) throws IOException {
		// Builds the first configuration from this machine: reads a template, replaces its hosts
		// and user roles with hostList and LocalHostInitAppRoles, sets env defaults, writes the
		// result with writeUserConfig and returns a fresh ClusterConfigPo read back from that
		// file, so the caller gets the form the file holds.
		ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
		// Fewer than three hosts select template variant 1 and three or more select variant 3
		// through SysConfig.getConfigFile; without such a file readInit is called with no file
		// name.
		int mod = 1;
		if (hostList.size() >= 3) {
			mod = 3;
		}

		String configFileName = SysConfig.getConfigFile(mod);
		File cfgFile = new File(configFileName);
		if (!cfgFile.exists() || !cfgFile.isFile()) {
			AppConfig.readInit(clusterConfig);
		} else {
			AppConfig.readInit(clusterConfig, configFileName);
		}
		clusterConfig.clusterHosts.clear();
		clusterConfig.userAppRoles.clear();
		clusterConfig.userClusterRoles.clear();
		DeployExec.addHostToClusterConfig(clusterConfig, hostList);
		clusterConfig.userAppClusterRoleTypeMaps.clear();
		clusterConfig.userAppClusterRoleOrder.clear();
		// Each name must exist as an app or cluster role. An app role joins userAppRoles, and a
		// cluster role of the same name is added too and given the very same hosts list object; a
		// name found only as a cluster role joins userClusterRoles. Every selected role is placed
		// on all hosts.
		for (String appName : LocalHostInitAppRoles) {
			AppRolePO app = clusterConfig.configAppRoleMaps.get(appName);
			if (app == null) {
				app = clusterConfig.configClusterRoleMaps.get(appName);
				clusterConfig.userClusterRoles.add((UserClusterRolePO) app);
			} else {
				clusterConfig.userAppRoles.add((UserAppRolePO) app);
			}
			app.hosts.clear();
			for (HostPO host : hostList) {
				app.hosts.add(host.hostName);
			}
			if (app instanceof UserAppRolePO) {
				UserClusterRolePO clspo = clusterConfig.configClusterRoleMaps.get(appName);
				if (clspo != null) {
					clspo.hosts.clear();
					clspo.hosts = app.hosts;
					clusterConfig.userClusterRoles.add(clspo);
				}
			}
		}
		clusterConfig.checkDepend();
		// One --add-host option per host, using indexed placeholders; two hosts give
		// '--add-host=${HOST_NAME_0}:${HOST_IP_0} --add-host=${HOST_NAME_1}:${HOST_IP_1} ' with a
		// trailing space.
		String DOCKER_NETWORK_HOSTS_ENV = "";
		for (int i = 0; i < hostList.size(); i++) {
			DOCKER_NETWORK_HOSTS_ENV += "--add-host=${HOST_NAME_" + i + "}:${HOST_IP_" + i + "} ";
		}
		// env is parsed again from envStr as JSON, replacing any map already in env, before the
		// defaults below are added; INSTALL_DNS ends up true in every case.
		clusterConfig.env = InstallConstant.objectMapper.readValue(clusterConfig.envStr, Map.class);
		clusterConfig.hostInitShell = Convert.toString(clusterConfig.conf.get("host.install.init.shell"), clusterConfig.hostInitShell);
		clusterConfig.hostEnvShell = Convert.toString(clusterConfig.conf.get("host.install.env.shell"), clusterConfig.hostEnvShell);
		clusterConfig.env.put("DOCKER_NETWORK_HOSTS", DOCKER_NETWORK_HOSTS_ENV);
		String cdomain = clusterConfig.env.get("PRODUCT_DOMAIN");
		cdomain = (cdomain == null || cdomain.isEmpty()) ? "pf.cluster.example" : cdomain;
		clusterConfig.env.put("PRODUCT_DOMAIN", cdomain);

		String installDns = clusterConfig.env.get("INSTALL_DNS");
		if (installDns == null || !installDns.trim().equals("true")) {
			clusterConfig.env.put("INSTALL_DNS", "true");
		}
		AppConfig.configKaDns(clusterConfig);

		configFileName = SysConfig.getConfigFile();
		clusterConfig.writeUserConfig(configFileName);
		clusterConfig = new ClusterConfigPo();
		clusterConfig.printDetailLog = false;
		AppConfig.readClusterConfig(clusterConfig, configFileName);
		return clusterConfig;
	}

	//将zk中的集群全局环境读取到集群配置对象中
	public static void applyClusterGobalConfigToPO(DaemonMaster master, ClusterConfigPo clusterConfig, Map<String, Object> gobalConfig) {

		// Reverse of parseGobalConfig: copies the stored global map into clusterConfig fields and
		// mirrors most of them into conf under their property keys. The five path keys must be
		// present, since a missing one makes toString() throw.
		clusterConfig.appInstallBasePath = gobalConfig.get("INSTALL_ROOT").toString();
		clusterConfig.conf.put("app.install.path.base", clusterConfig.appInstallBasePath);
		clusterConfig.appInstallAppPath = gobalConfig.get("APP_BASE").toString();
		clusterConfig.conf.put("app.install.path.app.dir", clusterConfig.appInstallAppPath);
		clusterConfig.appInstallDataPath = gobalConfig.get("DATA_BASE").toString();
		clusterConfig.conf.put("app.install.path.data.dir", clusterConfig.appInstallDataPath);
		clusterConfig.appInstallLogsPath = gobalConfig.get("LOGS_BASE").toString();
		clusterConfig.conf.put("app.install.path.logs.dir", clusterConfig.appInstallLogsPath);
		clusterConfig.appInstallSrcPath = gobalConfig.get("APP_SRC").toString();

		try {
			// Resolves each comma-separated source: ftp and sftp entries stay as written, existing
			// local paths become canonical, missing relative paths go under the install home. Only
			// sources SrcAppFile finds to exist are kept, joined with commas, the leading comma
			// cut by substring(1); if none exists, or an IOException occurs, the stored value
			// stays.
			String appSrc = clusterConfig.appInstallSrcPath;
			if (appSrc != null && !appSrc.trim().equals("")) {
				String[] srcDirs = appSrc.split(",");
				String insAppDir = "";
				for (String dir : srcDirs) {
					if (!dir.startsWith("ftp://") && !dir.startsWith("sftp://")) {
						File file = new File(dir);
						if (!file.exists()) {
							if (!dir.startsWith("/")) {
								dir = SysConfig.getInstallHome() + File.separator + dir;
							}
						} else dir = file.getCanonicalPath();
					}
					SrcAppFile srcDir = SrcAppFile.getSrcAppFile(dir);
					if (srcDir != null && srcDir.exists()) {
						insAppDir += "," + srcDir.getCanonicalPath();
					}
				}
				if (insAppDir.length() > 1) {
					clusterConfig.appInstallSrcPath = insAppDir.substring(1);
				}
			}
		} catch (IOException e) {
		}
		clusterConfig.conf.put("app.src.path.base", clusterConfig.appInstallSrcPath);

		// The stored env map itself is used, not a copy, so later edits to clusterConfig.env also
		// change that map; an invalid NEBULA_VIP is again replaced by the loopback address.
		clusterConfig.env = (Map<String, String>) gobalConfig.get("env");

		String nebulaVip = Convert.toString(clusterConfig.env.get("NEBULA_VIP"), "");
		if (nebulaVip == null || nebulaVip.trim().isEmpty() || !nebulaVip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			nebulaVip = Convert.toString(clusterConfig.env.get("PRODUCT_DOMAIN"), "");
			clusterConfig.env.put("NEBULA_VIP", "127.0.0.1");
		}

		// Reserved attributes go back into conf under their own keys, overwriting any existing
		// entry; a missing map is skipped.
		Map<String, String> reservedAttrbuteKeys = (Map<String, String>) gobalConfig.get("reservedAttrbutes");
		if (reservedAttrbuteKeys != null) {
			for (String key : reservedAttrbuteKeys.keySet()) {
				clusterConfig.conf.put(key, reservedAttrbuteKeys.get(key));
			}
		}

		clusterConfig.yumInstallPlugins = SysConfig.getMapValue(gobalConfig, "yumInstallPlugins", "");
		clusterConfig.conf.put("host.yum.install.plugins", clusterConfig.yumInstallPlugins);

		clusterConfig.userHostNameDefine = SysConfig.getMapValue(gobalConfig, "userHostNameDefine", "");
		clusterConfig.conf.put("host.hostname.userdefine.hosts", clusterConfig.userHostNameDefine);
		clusterConfig.isClusterInstallJDK = Convert.toBool(gobalConfig.get("isClusterInstallJDK"), clusterConfig.isClusterInstallJDK);
		clusterConfig.hostInitShell = SysConfig.getMapValue(gobalConfig, "hostInitShell", "");
		clusterConfig.conf.put("host.install.init.shell", clusterConfig.hostInitShell);
		clusterConfig.hostEnvShell = SysConfig.getMapValue(gobalConfig, "hostEnvShell", "");
		clusterConfig.conf.put("host.install.env.shell", clusterConfig.hostEnvShell);

		clusterConfig.clusterInstallInitShell = SysConfig.getMapValue(gobalConfig, "clusterInstallInitShell", "");
		clusterConfig.conf.put("cluster.install.start.shell", clusterConfig.clusterInstallInitShell);
		clusterConfig.clusterInstallEndShell = SysConfig.getMapValue(gobalConfig, "clusterInstallEndShell", "");
		clusterConfig.conf.put("cluster.install.end.shell", clusterConfig.clusterInstallEndShell);
		clusterConfig.clusterExpandInitShell = SysConfig.getMapValue(gobalConfig, "clusterExpandInitShell", "");
		clusterConfig.conf.put("cluster.expand.start.shell", clusterConfig.clusterExpandInitShell);
		clusterConfig.clusterExpandEndShell = SysConfig.getMapValue(gobalConfig, "clusterExpandEndShell", "");
		clusterConfig.conf.put("cluster.expand.end.shell", clusterConfig.clusterExpandEndShell);

		clusterConfig.clusterUpgradeInitShell = SysConfig.getMapValue(gobalConfig, "clusterUpgradeInitShell", "");
		clusterConfig.conf.put("cluster.upgrade.start.shell", clusterConfig.clusterUpgradeInitShell);
		clusterConfig.clusterUpgradeEndShell = SysConfig.getMapValue(gobalConfig, "clusterUpgradeEndShell", "");
		clusterConfig.conf.put("cluster.upgrade.end.shell", clusterConfig.clusterUpgradeEndShell);
		clusterConfig.clusterHostReinstallInitShell = SysConfig.getMapValue(gobalConfig, "clusterHostReinstallInitShell", "");
		clusterConfig.conf.put("cluster.host.reinstall.shell", clusterConfig.clusterHostReinstallInitShell);

		// The user list is rebuilt from scratch; entries with an empty name or password are
		// dropped and an unparsable id becomes 0. USERS must be present, since the loop does not
		// check for null.
		clusterConfig.clusterUsers.clear();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> users = (List<Map<String, Object>>) gobalConfig.get("USERS");
		//name pass userId
		for (Map<String, Object> umap : users) {

			String name = SysConfig.getMapValue(umap, "name", "").trim();
			String pass = SysConfig.getMapValue(umap, "pass", "").trim();
			String uid = SysConfig.getMapValue(umap, "userId", "").trim();
			if (name.isEmpty() || pass.isEmpty()) continue;
			UserPO u = new UserPO(name, pass);
			u.userId = Convert.toInt(uid, 0);
			clusterConfig.clusterUsers.add(u);
		}
		// A missing or unparsable start id keeps the current value, then it is raised to at least
		// 10000 as in parseGobalConfig.
		clusterConfig.clusterStartUserId = Convert.toInt(gobalConfig.get("clusterStartUserId"), clusterConfig.clusterStartUserId);
		if (clusterConfig.clusterStartUserId < 10000) clusterConfig.clusterStartUserId = 10000;//最小用户id 不能小于1W

		clusterConfig.installDefaultUser = SysConfig.getMapValue(gobalConfig, "installDefaultUser", "root");
	}

	//读取zk中的集群应用配置
	public static void applyClusterAppConfigsToPO(DaemonMaster master, ClusterConfigPo clusterConfig, Map<String, Map<String, Object>> appConfigs) throws ConfigException {
		// Locks clusterConfig while all apps are applied, so other code locking the same object
		// never sees its role lists half updated; a failure in one app is logged and the loop goes
		// on with the next.
		synchronized (clusterConfig) {
			for (String appName : appConfigs.keySet()) {
				Map<String, Object> appConfig = appConfigs.get(appName);
				try {
					applyClusterAppConfigToPO(master, clusterConfig, appName, appConfig);
				} catch (Throwable e) {
					LogUtils.error("应用" + appName + "解析zk数据到对象失败", e);
				}
			}
		}
	}

	/**
	 * Copies a role by creating an object of the same runtime class through its no-argument
	 * constructor and passing the source through parseAppConfig and applyAppConfig, then copying
	 * appHome, version and hosts, which that round trip does not carry. copyFrom defaults to the
	 * source's name. parseAppConfig may change the source role.
	 */
	public static AppRolePO cloneAppPo(ClusterConfigPo clusterConfig, AppRolePO app) throws IOException, InstantiationException, IllegalAccessException {
		AppRolePO appPo = (AppRolePO) app.getClass().newInstance();
		ClusterConfigPoZkSerializer.applyAppConfig(appPo, ClusterConfigPoZkSerializer.parseAppConfig(clusterConfig, app));
		appPo.appHome = app.appHome;
		appPo.version = app.version;
		appPo.hosts.addAll(app.hosts);
		if (appPo.copyFrom == null || appPo.copyFrom.isEmpty()) {
			appPo.copyFrom = app.appName;
		}
		return appPo;
	}

	/**
	 * Loads attributes written by parseAppConfig into app, replacing its fields. versions is
	 * replaced only by a non-empty list; dependAppRoles only when present, and a non-String entry
	 * throws ConfigException. isElasticRefreshHaproxy, checkStatusInterval and checkFallTimes keep
	 * the current value as default. parseExportEnv(true) runs last, after appExportEnvStr is set.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static void applyAppConfig(AppRolePO app, Map<String, Object> appAttr) throws ConfigException {
		app.appName = SysConfig.getMapValue(appAttr, "appName", "");
		List<String> vales = (List<String>) appAttr.get("versions");
		if (vales != null && !vales.isEmpty()) {
			app.versions.clear();
			app.versions.addAll(vales);
		}
		vales = (List<String>) appAttr.get("dependAppRoles");
		if (vales != null) {
			if (!vales.isEmpty()) {
				for (Object object : vales) {
					if (!(object instanceof String)) throw new ConfigException("dependAppRoles list value is not String");
				}
			}
			app.dependAppRoles = new ArrayList<String>(vales);
		}

		app.initRule = new CommandPo(SysConfig.getMapValue(appAttr, "initRule", ""));
		app.installRule = new CommandPo(SysConfig.getMapValue(appAttr, "installRule", ""));
		app.psRule = new CommandPo(SysConfig.getMapValue(appAttr, "psRule", ""));
		app.startRule = new CommandPo(SysConfig.getMapValue(appAttr, "startRule", ""));
		app.configRule = new CommandPo(SysConfig.getMapValue(appAttr, "configRule", ""));
		app.stopRule = new CommandPo(SysConfig.getMapValue(appAttr, "stopRule", ""));
		app.checkRule = new CommandPo(SysConfig.getMapValue(appAttr, "checkRule", ""));
		app.reInstallRule = new CommandPo(SysConfig.getMapValue(appAttr, "reInstallRule", ""));
		app.uninstallRule = new CommandPo(SysConfig.getMapValue(appAttr, "uninstallRule", ""));

		// config is appAttr's own map, so adding a trailing newline to each value also changes the
		// attribute map; 'a=1' becomes 'a=1' plus a newline.
		app.config = (Map<String, String>) SysConfig.getMapValue(appAttr, "config");
		if (app.config != null && !app.config.isEmpty()) {
			for (String file : app.config.keySet()) {
				String cnt = app.config.get(file);
				if (!cnt.endsWith("\n")) app.config.put(file, cnt + "\n");
			}
		}

		app.isSwarmService = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isSwarmService", "false"));
		app.swarmServiceMode = SysConfig.getMapValue(appAttr, "swarmServiceMode", "global");
		app.appBusGroup = SysConfig.getMapValue(appAttr, "appBusGroup", "");

		app.defaultPort = SysConfig.getMapValue(appAttr, "defaultPort", "");
		app.copyFrom = SysConfig.getMapValue(appAttr, "copyFrom", "");
		app.configPortKey = SysConfig.getMapValue(appAttr, "portConfigKey", "");
		app.isHoldRootSudo = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isHoldRootSudo", "false"));
		app.isAutoRestart = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isAutoRestart", "true"));
		app.isElasticRefreshHaproxy = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isElasticRefreshHaproxy", app.isElasticRefreshHaproxy + ""));

		app.isAutoBuild = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isAutoBuild", "false"));
		app.isStartLock = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isStartLock", "false"));
		app.isClusterStart = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isClusterStart", "false"));
		app.isLoadBalance = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isLoadBalance", "false"));
		// Names starting with haproxy are always load-balanced and names starting with mysql
		// always use the start lock, whatever the stored flag says.
		if (app.appName.startsWith("haproxy")) {
			app.isLoadBalance = true;
		}
		if (app.appName.startsWith("mysql")) {
			app.isStartLock = true;
		}
		app.checkStatusInterval = Convert.toInt(appAttr.get("checkStatusInterval"), app.checkStatusInterval);
		app.checkFallTimes = Convert.toInt(appAttr.get("checkFallTimes"), app.checkFallTimes);
		// restartWaitTime and comType default to 0, not to the role's current value.
		app.restartWaitTime = Convert.toInt(appAttr.get("restartWaitTime"), 0);
		app.comType = Convert.toInt(appAttr.get("comType"), 0);
		app.desc = SysConfig.getMapValue(appAttr, "desc", "");

		app.appType = SysConfig.getMapValue(appAttr, "appType", "");
		app.installUser = SysConfig.getMapValue(appAttr, "installUser", "");
		app.installPass = SysConfig.getMapValue(appAttr, "installPass", "");
		app.appExportEnvStr = SysConfig.getMapValue(appAttr, "appExportEnv", "");

		// unClean defaults to true; unCleanConf is the stored list itself, or a new empty list.
		app.unClean = Convert.toBool(appAttr.get("unClean"), true);
		app.unCleanConf = (List<String>) appAttr.get("unCleanConf");
		if (app.unCleanConf == null) {
			app.unCleanConf = new ArrayList<String>();
		}
		app.isAutoBuild = Boolean.parseBoolean(SysConfig.getMapValue(appAttr, "isAutoBuild", "false"));

		app.schAppServType = SysConfig.getMapValue(appAttr, "schAppServType", "");
		app.schQueueName = SysConfig.getMapValue(appAttr, "schQueueName", "default");
		app.schResLoadType = SysConfig.getMapValue(appAttr, "schResLoadType", "default");
		app.schCpuCore = Convert.toInt(appAttr.get("schCpuCore"), 1);
		app.schMemSize = Convert.toInt(appAttr.get("schMemSize"), 1024);

		app.parseExportEnv(true);
	}

	/**
	 * Applies one stored app record, dispatching on the insConfType mask: with bit 0 an app role
	 * from the app section, plus a cluster role when bit 1 is also set; exactly 2 a cluster-only
	 * role from the cluster section. A value such as 4 changes nothing, and 0 or a missing type
	 * throws. appInstallAppPath must already be set, by applyClusterGobalConfigToPO.
	 */
	@SuppressWarnings("unchecked")
	public static void applyClusterAppConfigToPO(DaemonMaster master, ClusterConfigPo clusterConfig, String apName, Map<String, Object> appAllAttr) throws ConfigException {
		if (clusterConfig.appInstallAppPath == null || clusterConfig.appInstallAppPath.isEmpty()) {
			throw new ConfigException("全局配置错误,未配置应用安装根目录");
		}
		int insConfType = Convert.toInt(appAllAttr.get("insConfType"), 0);
		if (insConfType == 0) {
			LogUtils.error("应用节点" + apName + "配置数据错误：insConfType");
			throw new ConfigException("应用节点" + apName + "配置数据错误：insConfType");
		}
		if ((insConfType & (1 << 0)) == (1 << 0)) {
			Map<String, Object> appAttr = (Map<String, Object>) appAllAttr.get("app");
			String appName = SysConfig.getMapValue(appAttr, "appName", apName);
			// Looks up the name from the app section, falling back to the zk key; a new role is
			// added to both configAppRoles and configAppRoleMaps so list and map stay in step.
			UserAppRolePO app = clusterConfig.configAppRoleMaps.get(appName);
			if (app == null) {
				app = new UserAppRolePO();
				clusterConfig.configAppRoles.add(app);
				clusterConfig.configAppRoleMaps.put(appName, app);
			}
			ClusterConfigPoZkSerializer.applyAppConfig(app, appAttr);

			app.version = SysConfig.getMapValue(appAllAttr, "version", "");
			app.appHome = SysConfig.getMapValue(appAllAttr, "appHome", "${APP_BASE}/${appName}-${version}");
			List<String> hosts = (List<String>) appAllAttr.get("installHost");
			// With install hosts the role gets a sorted copy and joins userAppRoles if absent;
			// without them its hosts are cleared and it leaves userAppRoles and, if also a cluster
			// role, userClusterRoles. Each removal is followed by break, ending the for-each
			// before the changed list is iterated again.
			if (hosts != null && !hosts.isEmpty()) {
				DeployInstall.sortString(hosts);
				app.hosts = new ArrayList<String>(hosts);
				boolean find = false;
				for (UserAppRolePO apo : clusterConfig.userAppRoles) {
					if (apo.appName.equals(app.appName)) {
						find = true;
						break;
					}
				}
				if (!find) clusterConfig.userAppRoles.add(app);
			} else {
				app.hosts.clear();
				for (UserAppRolePO apo : clusterConfig.userAppRoles) {
					if (apo.appName.equals(app.appName)) {
						clusterConfig.userAppRoles.remove(apo);
						break;
					}
				}
				if (clusterConfig.configClusterRoleMaps.containsKey(appName)) {
					for (UserClusterRolePO apo : clusterConfig.userClusterRoles) {
						if (apo.appName.equals(app.appName)) {
							clusterConfig.userClusterRoles.remove(apo);
							break;
						}
					}
				}
			}
			// With no hosts or no versions the version is cleared and appHome reset to its
			// placeholder form. Otherwise an empty version becomes the last entry of versions and
			// the placeholders are filled: app path /opt/app, app redis, versions [1.0, 2.0] turn
			// ${APP_BASE}/${appName}-${version} into /opt/app/redis-2.0. appName and version match
			// in any case; ${APP_BASE} only exactly.
			if (app.hosts.isEmpty() || app.versions.isEmpty()) {
				app.version = ""; //没有安装节点或者没有版本，清空版本
				app.appHome = "${APP_BASE}/${appName}-${version}";
			} else {
				if (app.version == null || app.version.isEmpty()) {
					app.version = app.versions.get(app.versions.size() - 1);
				}
				if (app.appHome != null && !app.appHome.trim().equals("")) {
					app.appHome = app.appHome.trim().replace("${APP_BASE}", clusterConfig.appInstallAppPath);
					app.appHome = app.appHome.replaceAll("(?i)\\$\\{appName\\}", app.appName);
					app.appHome = app.appHome.replaceAll("(?i)\\$\\{version\\}", app.version);
				} else {
					app.appHome = clusterConfig.appInstallAppPath + "/" + app.appName + "-" + app.version;
				}
			}
			if ((insConfType & (1 << 1)) == (1 << 1)) {
				// The docker app gets a cluster role only in swarm mode.
				if (!appName.equals("docker") || DaemonMaster.isSwarmCluster) {
					UserClusterRolePO clsPo = clusterConfig.configClusterRoleMaps.get(appName);
					if (clsPo == null) {
						clsPo = new UserClusterRolePO();
						clusterConfig.configClusterRoles.add(clsPo);
						clusterConfig.configClusterRoleMaps.put(appName, clsPo);
					}
					if (hosts != null && !hosts.isEmpty()) {
						clsPo.hosts = new ArrayList<String>(hosts);
						boolean find = false;
						for (UserClusterRolePO apo : clusterConfig.userClusterRoles) {
							if (apo.appName.equals(app.appName)) {
								find = true;
								break;
							}
						}
						if (!find) clusterConfig.userClusterRoles.add(clsPo);
					} else {
						for (UserClusterRolePO apo : clusterConfig.userClusterRoles) {
							if (apo.appName.equals(app.appName)) {
								clusterConfig.userClusterRoles.remove(apo);
								break;
							}
						}
					}
					clsPo.appName = app.appName;
					clsPo.appHome = app.appHome;
					// These assignments make the cluster role share the app role's hosts and
					// versions lists, replacing the copy made above, so later changes to either
					// list show in both.
					clsPo.hosts = app.hosts;
					clsPo.version = app.version;
					clsPo.versions = app.versions;
					// Only rules and config come from the cluster section; unClean and unCleanConf
					// are read from the app section.
					Map<String, Object> clsAttr = (Map<String, Object>) appAllAttr.get("cluster");
					if (clsAttr != null) {
						clsPo.initRule = new CommandPo(SysConfig.getMapValue(clsAttr, "initRule", ""));
						clsPo.installRule = new CommandPo(SysConfig.getMapValue(clsAttr, "installRule", ""));
						clsPo.startRule = new CommandPo(SysConfig.getMapValue(clsAttr, "startRule", ""));
						clsPo.configRule = new CommandPo(SysConfig.getMapValue(clsAttr, "configRule", ""));
						clsPo.stopRule = new CommandPo(SysConfig.getMapValue(clsAttr, "stopRule", ""));
						clsPo.checkRule = new CommandPo(SysConfig.getMapValue(clsAttr, "checkRule", ""));
						clsPo.reInstallRule = new CommandPo(SysConfig.getMapValue(clsAttr, "reInstallRule", ""));

						clsPo.config = (Map<String, String>) SysConfig.getMapValue(clsAttr, "config");
						clsPo.unClean = Convert.toBool(appAttr.get("unClean"), true);
						clsPo.unCleanConf = (List<String>) appAttr.get("unCleanConf");
						if (clsPo.unCleanConf == null) {
							clsPo.unCleanConf = new ArrayList<String>();
						}
					}
				}
			}

			Map<String, Object> expAttr = (Map<String, Object>) appAllAttr.get("expand");
			String allowExpand = SysConfig.getMapValue(appAllAttr, "allowExpand", "false");
			// Expand and upgrade data are applied only when the section exists and its allow flag
			// is the text true; an existing object is updated, otherwise one is created and
			// registered by name. For docker outside swarm mode only the expand object's name is
			// set.
			if (expAttr != null && "true".equals(allowExpand)) {
				UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appName);
				if (expPo == null) {
					expPo = new UserAppExpandRolePO();
					clusterConfig.configAppExpandRoleMaps.put(appName, expPo);
				}
				expPo.appName = app.appName;
				if (!appName.equals("docker") || DaemonMaster.isSwarmCluster) {
					expPo.expandType = SysConfig.getMapValue(expAttr, "expandType", "auto");
					expPo.initRule = new CommandPo(SysConfig.getMapValue(expAttr, "initRule", ""));
					expPo.installRule = new CommandPo(SysConfig.getMapValue(expAttr, "installRule", ""));
					expPo.startRule = new CommandPo(SysConfig.getMapValue(expAttr, "startRule", ""));
					expPo.configRule = new CommandPo(SysConfig.getMapValue(expAttr, "configRule", ""));
					expPo.checkRule = new CommandPo(SysConfig.getMapValue(expAttr, "checkRule", ""));
					expPo.oldHostRule = new CommandPo(SysConfig.getMapValue(expAttr, "oldHostRule", ""));
					expPo.config = (Map<String, String>) SysConfig.getMapValue(expAttr, "config");
				}
			}
			Map<String, Object> upgAttr = (Map<String, Object>) appAllAttr.get("upgrad");
			String allowUpgrade = SysConfig.getMapValue(appAllAttr, "allowUpgrade", "false");
			if (upgAttr != null && "true".equals(allowUpgrade)) {
				UserAppUpgradRolePO upgrPo = clusterConfig.configAppUpgradRoleMaps.get(appName);
				if (upgrPo == null) {
					upgrPo = new UserAppUpgradRolePO();
					clusterConfig.configAppUpgradRoleMaps.put(appName, upgrPo);
				}
				upgrPo.appName = app.appName;
				upgrPo.upgradType = SysConfig.getMapValue(upgAttr, "upgradType", upgrPo.upgradType);
				upgrPo.parallelUpgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelUpgradRule", ""));
				upgrPo.parallelRollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelRollbackRule", ""));
				upgrPo.version = SysConfig.getMapValue(upgAttr, "upgradeVersion", "");
				upgrPo.upgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "upgradRule", ""));
				upgrPo.startRule = new CommandPo(SysConfig.getMapValue(upgAttr, "startRule", ""));
				upgrPo.rollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "rollbackRule", ""));
				upgrPo.checkRule = new CommandPo(SysConfig.getMapValue(upgAttr, "checkRule", ""));
			}

		} else if (insConfType == (1 << 1)) {
			// Cluster-only record: the name comes from the cluster section alone, defaulting to an
			// empty string, and hosts are read before applyAppConfig runs.
			Map<String, Object> appAttr = (Map<String, Object>) appAllAttr.get("cluster");
			String appName = SysConfig.getMapValue(appAttr, "appName", "");
			UserClusterRolePO app = clusterConfig.configClusterRoleMaps.get(appName);
			if (app == null) {
				app = new UserClusterRolePO();
				clusterConfig.configClusterRoles.add(app);
				clusterConfig.configClusterRoleMaps.put(appName, app);
			}
			List<String> hosts = (List<String>) appAllAttr.get("installHost");
			ClusterConfigPoZkSerializer.applyAppConfig(app, appAttr);

			app.version = SysConfig.getMapValue(appAllAttr, "version", "");
			app.appHome = SysConfig.getMapValue(appAllAttr, "appHome", "${APP_BASE}/${appName}-${version}");

			// With hosts the role gets a sorted copy and joins userClusterRoles if absent; without
			// them it only leaves that list, and its hosts field stays as it was.
			if (hosts != null && !hosts.isEmpty()) {
				DeployInstall.sortString(hosts);
				app.hosts = new ArrayList<String>(hosts);
				boolean find = false;
				for (UserClusterRolePO apo : clusterConfig.userClusterRoles) {
					if (apo.appName.equals(app.appName)) {
						find = true;
						break;
					}
				}
				if (!find) clusterConfig.userClusterRoles.add(app);
			} else {
				for (UserClusterRolePO apo : clusterConfig.userClusterRoles) {
					if (apo.appName.equals(app.appName)) {
						clusterConfig.userClusterRoles.remove(apo);
						break;
					}
				}
			}
			// Version and appHome are resolved as in the app branch above.
			if (app.hosts.isEmpty() || app.versions.isEmpty()) {
				app.version = ""; //没有安装节点或者没有版本，清空版本
				app.appHome = "${APP_BASE}/${appName}-${version}";
			} else {
				if (app.version == null || app.version.isEmpty()) {
					app.version = app.versions.get(app.versions.size() - 1);
				}
				if (app.hosts != null && !app.hosts.isEmpty()) {
					if (app.appHome != null && !app.appHome.trim().equals("")) {
						app.appHome = app.appHome.trim().replace("${APP_BASE}", clusterConfig.appInstallAppPath);
						app.appHome = app.appHome.replaceAll("(?i)\\$\\{appName\\}", app.appName);
						app.appHome = app.appHome.replaceAll("(?i)\\$\\{version\\}", app.version);
					} else {
						app.appHome = clusterConfig.appInstallAppPath + "/" + app.appName + "-" + app.version;
					}
				}
			}

			// Unlike the app branch, expand rules here are applied for every name, docker
			// included.
			Map<String, Object> expAttr = (Map<String, Object>) appAllAttr.get("expand");
			String allowExpand = SysConfig.getMapValue(appAllAttr, "allowExpand", "false");
			if (expAttr != null && "true".equals(allowExpand)) {
				UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appName);
				if (expPo == null) {
					expPo = new UserAppExpandRolePO();
					clusterConfig.configAppExpandRoleMaps.put(appName, expPo);
				}
				expPo.appName = app.appName;
				expPo.expandType = SysConfig.getMapValue(expAttr, "expandType", "auto");
				expPo.initRule = new CommandPo(SysConfig.getMapValue(expAttr, "initRule", ""));
				expPo.installRule = new CommandPo(SysConfig.getMapValue(expAttr, "installRule", ""));
				expPo.startRule = new CommandPo(SysConfig.getMapValue(expAttr, "startRule", ""));
				expPo.configRule = new CommandPo(SysConfig.getMapValue(expAttr, "configRule", ""));
				expPo.checkRule = new CommandPo(SysConfig.getMapValue(expAttr, "checkRule", ""));
				expPo.oldHostRule = new CommandPo(SysConfig.getMapValue(expAttr, "oldHostRule", ""));
				expPo.config = (Map<String, String>) SysConfig.getMapValue(expAttr, "config");
			}
			Map<String, Object> upgAttr = (Map<String, Object>) appAllAttr.get("upgrad");
			String allowUpgrade = SysConfig.getMapValue(appAllAttr, "allowUpgrade", "false");
			if (upgAttr != null && "true".equals(allowUpgrade)) {
				UserAppUpgradRolePO upgrPo = clusterConfig.configAppUpgradRoleMaps.get(appName);
				if (upgrPo == null) {
					upgrPo = new UserAppUpgradRolePO();
					clusterConfig.configAppUpgradRoleMaps.put(appName, upgrPo);
				}
				upgrPo.appName = app.appName;
				upgrPo.upgradType = SysConfig.getMapValue(upgAttr, "upgradType", upgrPo.upgradType);
				upgrPo.parallelUpgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelUpgradRule", ""));
				upgrPo.parallelRollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelRollbackRule", ""));
				upgrPo.version = SysConfig.getMapValue(upgAttr, "upgradeVersion", "");
				upgrPo.upgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "upgradRule", ""));
				upgrPo.startRule = new CommandPo(SysConfig.getMapValue(upgAttr, "startRule", ""));
				upgrPo.rollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "rollbackRule", ""));
				upgrPo.checkRule = new CommandPo(SysConfig.getMapValue(upgAttr, "checkRule", ""));
			}
		}
	}
}
