package com.ixnevex.jcg.sobeyhive.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * DaemonMaster driven as Deployactor.main drives "-start" and "-stop host", against an in-process ZooKeeper on a
 * loopback port. The small test cluster (src/test/resources/cluster) is put into ZooKeeper by ClusterConfigPoZkSerializer
 * before the daemon starts, as "-node -add"/install leave it; one daemon serves all tests, the -stop test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaemonMasterTest {
	static final long WAIT = 30000;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ZooKeeperServer zkServer;
	static ServerCnxnFactory zkFactory;
	static ClusterConfigPo written;
	static DaemonMaster daemon;
	static Thread daemonThread;
	static volatile Throwable startError;
	static int uiPort;

	@BeforeClass
	public static void startDaemon() throws Exception {
		int zkPort = freePort();
		File zkDir = tmp.newFolder("zk");
		zkServer = new ZooKeeperServer(zkDir, zkDir, 2000);
		zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 20);
		zkFactory.startup(zkServer);

		uiPort = freePort();
		Properties conf = SysConfig.getConf();
		conf.setProperty("zk.connect", "127.0.0.1:" + zkPort);
		conf.setProperty("host.ip", "127.0.0.1");
		conf.setProperty("system.resources.flush.interval", "0");
		conf.setProperty("ui.port", "" + uiPort);
		conf.setProperty("proxy.socket.port", "" + freePort());
		conf.setProperty("install.temp.dir", tmp.newFolder("temp").getPath());
		conf.setProperty("ui.webapp.dir", tmp.newFolder("webapp").getPath());
		conf.setProperty("host.etc.dir", tmp.newFolder("etc").getPath());
		conf.setProperty("share.root.path", tmp.newFolder("share").getPath());
		conf.setProperty("deployactor.metrics.output.file.url", tmp.newFolder("metrics").getPath());

		writeClusterToZk();

		daemon = new DaemonMaster(false);
		daemon.setDeployactorService();
		daemonThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					daemon.start();
				} catch (Throwable e) {
					startError = e;
				}
			}
		}, "daemon");
		daemonThread.setDaemon(true);
		daemonThread.start();
		waitFor("daemon is master", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return daemon.serviceIsInited() && daemon.isMaster();
			}
		});
	}

	/** 全局配置、集群节点、应用配置, 写法同 DaemonMaster.intZkFromLocalConfigInfo(节点只写 ip/主机名/密码, 不 ssh 采集) */
	static void writeClusterToZk() throws IOException {
		written = new ClusterConfigPo(false);
		AppConfig.readClusterConfig(written, "src/test/resources/cluster/init.cfg", "src/test/resources/cluster/cluster.cfg");
		ZkClient zk = new ZkClient(SysConfig.getZkUrl(), 30000, 10000, new StringZkSerializer());
		JsonZkSerializer.setZkClient(zk);
		try {
			JsonZkSerializer.updateZkData(ZkConstant.GOBAL_PATH, ClusterConfigPoZkSerializer.parseGobalConfig(written), 1);
			for (ClusterConfigPo.HostPO host : written.clusterHosts) {
				Map<String, Object> node = new HashMap<String, Object>();
				node.put("hostName", host.hostName);
				node.put("ip", host.ip);
				node.put("rootPass", host.rootPass);
				JsonZkSerializer.updateZkData(ZkConstant.CLUSTER_NODES + "/" + host.hostName, node, 1);
			}
			ClusterConfigPoZkSerializer.parseInitAppConfigToZK(written, written, null);
			ClusterConfigPoZkSerializer.parseInitClusterAppConfigToZK(written, written, null);
		} finally {
			JsonZkSerializer.setZkClient(null);
			zk.close();
		}
	}

	@AfterClass
	public static void stopAll() throws Exception {
		if (daemon != null) {
			daemon.stop();
		}
		if (daemonThread != null) {
			daemonThread.join(WAIT);
		}
		if (zkFactory != null) {
			zkFactory.shutdown();
		}
		if (zkServer != null) {
			zkServer.shutdown();
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.call()) {
			assertNull(startError);
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> get(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + uiPort + path).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(20000);
		try (InputStream in = con.getInputStream()) {
			Map<String, Object> res = JsonZkSerializer.objectMapper.readValue(in, Map.class);
			assertEquals(path + " " + res, 0, res.get("code"));
			return (Map<String, Object>) res.get("result");
		} finally {
			con.disconnect();
		}
	}

	/** 主机、安装目录、按依赖排序的应用(版本、可选版本、主机、目录、依赖) */
	static String summary(ClusterConfigPo cfg) {
		StringBuilder sb = new StringBuilder();
		for (ClusterConfigPo.HostPO host : cfg.clusterHosts) {
			sb.append(host.hostName).append('=').append(host.ip).append(':').append(host.rootPass).append(' ');
		}
		sb.append(cfg.getAppInstallAppPath());
		for (AppRolePO app : cfg.userAppClusterRoleOrder) {
			sb.append(' ').append(app.appName).append('-').append(app.version).append(app.versions).append(app.hosts)
					.append(app.appHome).append(app.dependAppRoles);
		}
		return sb.toString();
	}

	@Test
	public void t1_startsAsMasterAndAnswersHttp() throws Exception {
		assertTrue(get("/deploy/status").containsKey("deployStatus"));
		Map<String, Object> masterInfo = get("/deploy/get/master");
		assertEquals(daemon.hostName, masterInfo.get("hostName"));
		assertEquals(daemon.hostIP, masterInfo.get("hostIp"));
		assertTrue(get("/deploy/api").containsKey("/deploy/stop"));
	}

	@Test
	public void t2_clusterConfigInZkReadsBack() {
		synchronized (daemon.deployExec.clusterConfig) {
			assertEquals(summary(written), summary(daemon.deployExec.clusterConfig));
		}
	}

	@Test
	public void t3_clusterNodeTrackerSeesNodeAddedAndChanged() throws Exception {
		final Map<String, Object> node = new HashMap<String, Object>();
		node.put("hostName", "node3");
		node.put("ip", "127.0.0.13");
		node.put("rootPass", "pw3");
		JsonZkSerializer.updateZkData(ZkConstant.CLUSTER_NODES + "/node3", node, 1);
		waitFor("node3 added", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hostIp("node3") != null;
			}
		});
		assertEquals("127.0.0.13", hostIp("node3"));
		node.put("ip", "127.0.0.23");
		JsonZkSerializer.updateZkData(ZkConstant.CLUSTER_NODES + "/node3", node, 1);
		waitFor("node3 ip changed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "127.0.0.23".equals(hostIp("node3"));
			}
		});
	}

	/** 集群配置(deployExec.clusterConfig)中主机的 IP */
	static String hostIp(String hostName) {
		synchronized (daemon.deployExec.clusterConfig) {
			ClusterConfigPo.HostPO host = daemon.deployExec.clusterConfig.clusterHostNameMaps.get(hostName);
			return host == null ? null : host.ip;
		}
	}

	/** master 节点丢失(如会话过期)后重新竞选 */
	@Test
	public void t4_reelectsItselfWhenMasterNodeIsLost() throws Exception {
		JsonZkSerializer.delete(ZkConstant.MANAGER_MASTER);
		waitFor("master node recreated", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Object> info = JsonZkSerializer.getZkData(ZkConstant.MANAGER_MASTER, List.class, 1);
				return info != null && daemon.hostName.equals(info.get(0));
			}
		});
		assertTrue(daemon.isMaster());
	}

	/** 与 main 的 -stop 相同; node9 没有运行的 daemon, 不等待它 */
	@Test
	public void t9_stopHostStopsRunningDaemon() throws Exception {
		DaemonMaster cli = new DaemonMaster(true);
		cli.setDeployactorService();
		try {
			cli.stop("node9," + daemon.hostName);
		} finally {
			cli.stop();
		}
		assertTrue(daemon.stopSuccess);
		daemonThread.join(WAIT);
		assertFalse("start() has not returned", daemonThread.isAlive());
		assertNull(startError);
	}
}
