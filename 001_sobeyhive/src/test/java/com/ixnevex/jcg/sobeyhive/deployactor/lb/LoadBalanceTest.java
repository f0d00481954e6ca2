package com.ixnevex.jcg.sobeyhive.deployactor.lb;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.dir;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.read;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.run;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitAsync;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitFor;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Load balancing on a test host through the daemon: the cluster's first host gets, besides tiny, a "haproxy" app
 * (its image file, loaded by the docker stand-in, runs the real haproxy) and a "web" app serving HTTP on the host's IP;
 * /deploy/set/lbService makes a haproxy that forwards to web, the LB routes and the listener's metrics read it, then
 * -buildha turns the host's /etc/haproxy/haproxy.cfg into the systemLB; -mag and /deploy/dockerManager run on the swarm
 * manager, /deploy/registry/uploadimage pushes an image file to a registry. Needs the docker stand-in at /usr/bin/docker
 * and Debian's haproxy (.ci/run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadBalanceTest {
	static {
		// haproxy 统计页等按主机名访问测试主机: 名称由 bin/testhosts 的 hosts 文件解析
		String base = System.getenv("TESTHOSTS_DIR");
		System.setProperty("jdk.net.hosts.file", (base == null || base.isEmpty() ? "/tmp/sobeyhive-testhosts" : base) + "/hosts");
	}

	static final String REGISTRY = "https://reg.test";
	public static final int WEB_PORT = 18736, LB_PORT = 18737, LB_STATUS_PORT = 18738, SYS_STATUS_PORT = 18739, SYS_WEB_PORT = 18740,
			LB_TCP_PORT = 18741;

	@BeforeClass
	public static void setUp() throws Exception {
		Assume.assumeTrue("no docker stand-in", new File("/usr/bin/docker").exists());
		Assume.assumeTrue("no haproxy", new File("/usr/sbin/haproxy").exists());
		TestCluster.start(1);
		lbApps();
		// the daemon runs on this machine, not on a cluster host: its flag file stays in the test folder
		HaproxyUtils.haproxyFlag = new File(dir, "useLbService").getPath();
		// docker swarm 管理的集群, 节点信息每5秒定时刷新
		TestCluster.setClusterConf("node.first.init.apps", "tiny,haproxy,web", "node.manager.type", "swarm", "node.info.flush.interval", "5000");
		TestCluster.initClusterAndStartDaemon();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			onHost(host(0), "docker rm -f $(docker ps -aq) >/dev/null 2>&1");
		} catch (Throwable e) {
		}
		TestCluster.stop();
	}

	/** haproxy 应用(镜像文件 haproxy-1.0.tar.gz, 错误页 errorfiles/)与 web 应用(在主机IP上提供HTTP), 加到测试的 init.cfg */
	public static void lbApps() throws Exception {
		File ha = new File(dir, "haproxy-1.0"), web = new File(dir, "web-1.0/bin");
		new File(ha, "errorfiles").mkdirs();
		web.mkdirs();
		new File(dir, "pkgs/haproxy").mkdirs();
		new File(dir, "pkgs/web").mkdirs();
		for (String code : new String[] { "403", "500", "502", "503", "504" }) {
			write(new File(ha, "errorfiles/" + code + ".http"), "HTTP/1.0 " + code + " Error\r\nContent-Type: text/plain\r\n\r\nerror " + code + "\n");
		}
		TestCluster.imageFile("haproxy-1.0/haproxy-1.0.tar.gz", "haproxy", "1.0");
		assertEquals(0, run(dir, "tar", "czf", "pkgs/haproxy/haproxy-1.0.tar.gz", "haproxy-1.0"));
		write(new File(dir, "web-1.0/index.html"), "hello from web\n");
		write(new File(web, "start_web.sh"), "cd $(dirname $0)/..; nohup python3 -m http.server --bind $(hostname -i | awk '{print $1}') "
				+ WEB_PORT + " >/dev/null 2>&1 &\necho $! > web.pid\nsleep 1\n");
		write(new File(web, "stop_web.sh"), "cd $(dirname $0)/..; [ ! -f web.pid ] || kill $(cat web.pid); rm -f web.pid\n");
		write(new File(web, "check_web.sh"), "cd $(dirname $0)/..; [ -f web.pid ] && kill -0 $(cat web.pid)\n");
		assertEquals(0, run(dir, "tar", "czf", "pkgs/web/web-1.0.tar.gz", "web-1.0"));
		File init = new File(dir, "conf/init.cfg");
		write(init, read(init) + "app.roles=zookeeper,tiny,haproxy,web\n"
				+ "app.haproxy.versions=1.0\napp.haproxy.install.rule=tar tzf ${APP_HOME}/haproxy-1.0.tar.gz\n"
				+ "app.haproxy.start.rule=echo haproxy\napp.haproxy.stop.rule=echo haproxy\napp.haproxy.check.rule=echo haproxy\napp.haproxy.uninstall.rule=echo haproxy\n"
				+ "app.web.versions=1.0\napp.web.install.rule=cat ${APP_HOME}/index.html\napp.web.start.rule=${APP_HOME}/bin/start_web.sh\n"
				+ "app.web.stop.rule=${APP_HOME}/bin/stop_web.sh\napp.web.check.rule=${APP_HOME}/bin/check_web.sh\n"
				+ "app.web.uninstall.rule=${APP_HOME}/bin/stop_web.sh\n");
	}

	public static String curl(int port) throws Exception {
		return onHost(host(0), "curl -s -m 5 http://" + ip(0) + ":" + port + "/");
	}

	public static String webLb() {
		return "{\"lbName\":\"weblb\",\"appNames\":[\"web\"],\"statusPort\":\"" + LB_STATUS_PORT + "\",\"listenConf\":[{\"policyName\":\"web\","
				+ "\"listenType\":3,\"protocolType\":\"http\",\"listenPort\":\"" + LB_PORT + "\",\"appName\":\"web\",\"servicePort\":\""
				+ WEB_PORT + "\",\"checkPort\":\"" + WEB_PORT + "\"},{\"policyName\":\"webtcp\",\"listenType\":3,\"protocolType\":\"tcp\","
				+ "\"listenPort\":\"" + LB_TCP_PORT + "\",\"appName\":\"web\",\"servicePort\":\"" + WEB_PORT + "\"}]}";
	}

	@SuppressWarnings("unchecked")
	static boolean lbRunning(String lbName) throws Exception {
		Map<String, Object> st = (Map<String, Object>) ok(http("/deploy/get/lbServiceStatus?lbName=" + lbName, null));
		Map<String, Object> hosts = (Map<String, Object>) st.get(lbName);
		return hosts != null && hosts.get(host(0)) != null && "running".equals(((Map<String, Object>) hosts.get(host(0))).get("status"));
	}

	@Test
	public void t1_setLbServiceForwardsToTheApp() throws Exception {
		assertEquals("hello from web", curl(WEB_PORT));
		ok(http("/deploy/set/lbService", webLb()));
		waitFor("weblb forwards", () -> "hello from web".equals(curl(LB_PORT)));
		// a tcp listen with the code's default timeouts (3650d) forwards too
		assertEquals("hello from web", curl(LB_TCP_PORT));
		assertTrue(onHost(host(0), "docker ps"), onHost(host(0), "docker ps").contains("dynamic-ha-haproxy-weblb"));
		waitFor("weblb listed", () -> ("" + ok(http("/deploy/get/lbServiceList", null))).contains("weblb"));
		assertTrue(("" + ok(http("/deploy/get/lbServiceConfig?lbName=weblb", null))).contains("listenPort=" + LB_PORT));
		assertTrue(("" + ok(http("/deploy/get/lbAppInfo", null))).contains("haproxy"));
		assertTrue(("" + ok(http("/deploy/get/haproxyPorts", null))).contains("" + LB_PORT));
		assertTrue(("" + ok(http("/deploy/get/listenPorts", null))).contains("" + LB_PORT));
		// the listener reads haproxy's stats page
		waitFor("weblb running", () -> lbRunning("weblb"));
	}

	@Test
	public void t2_listenerFillsLbMetrics() throws Exception {
		curl(LB_PORT);
		waitFor("lbsStatus", () -> answer("/metrics/get/lbsStatus?lbName=weblb").contains(host(0)));
		waitFor("lbsSummary", () -> answer("/metrics/get/lbsSummary?lbName=weblb").contains("web"));
		waitFor("lbsAppSummary", () -> answer("/metrics/get/lbsAppSummary?appName=web").contains("weblb"));
		waitFor("appLbStatus", () -> answer("/metrics/get/appLbStatus?appName=web").contains(host(0)));
	}

	/** 路由应答的 result; 监听还没有数据时(应答出错)为 "" */
	static String answer(String path) throws IOException {
		Map<String, Object> res = http(path, null);
		return Integer.valueOf(0).equals(res.get("code")) ? "" + res.get("result") : "";
	}

	@Test
	public void t3_rebuildAndRemoveLbService() throws Exception {
		String con = "docker ps | grep dynamic-ha-haproxy-weblb | awk '{print $1}'", id = onHost(host(0), con);
		waitFor("weblb rebuilt", () -> {
			String now = onHost(host(0), con);
			if (!now.isEmpty() && !id.equals(now)) {
				return true;
			}
			// a rebuild asked while the LB's own task runs is passed over: ask again
			ok(http("/deploy/rebuildLbService", "{\"lbName\":\"weblb\",\"force\":true}"));
			Thread.sleep(5000);
			return false;
		});
		waitFor("weblb forwards again", () -> "hello from web".equals(curl(LB_PORT)));
		ok(http("/deploy/removeLbService", "{\"lbName\":\"weblb\"}"));
		waitFor("weblb removed", () -> !("" + ok(http("/deploy/get/lbServiceList", null))).contains("weblb"));
		waitFor("container removed", () -> !onHost(host(0), "docker ps -a").contains("dynamic-ha-haproxy-weblb"));
		assertNotEquals("hello from web", curl(LB_PORT));
	}

	@Test
	public void t4_buildhaTurnsSystemHaproxyIntoSystemLB() throws Exception {
		onHost(host(0), "cat > /etc/haproxy/haproxy.cfg <<'EOF'\nglobal\n    daemon\ndefaults\n    mode http\n    timeout connect 5s\n"
				+ "    timeout client 30s\n    timeout server 30s\nlisten admin_status\n    bind *:" + SYS_STATUS_PORT + "\n    stats uri /\n"
				+ "    stats auth admin:admin\nlisten web\n    bind *:" + SYS_WEB_PORT + "\n    mode http\n    balance roundrobin\n"
				+ "    server web_" + host(0) + " " + host(0) + ":" + WEB_PORT + " check\nEOF");
		assertTrue(onHost(host(0), "cat /etc/haproxy/haproxy.cfg").contains("listen web"));
		assertEquals(0, installer("-buildha"));
		waitFor("systemLB forwards", () -> "hello from web".equals(curl(SYS_WEB_PORT)));
		assertTrue(("" + ok(http("/deploy/get/lbServiceList", null))).contains(HaproxyUtils.systemLbName));
		// the system haproxy's config was moved aside (seen over ssh, as the daemon sees the host)
		assertEquals(0, DeployExec.sshExecCommand(TestCluster.daemon.zkClusterNodeTracker.getHostPo(host(0)), "ls /etc/haproxy/haproxy.cfg.*"));
		// a second -buildha (the route it calls, force=true) finds no haproxy.cfg: it fails and keeps the systemLB
		installer("-buildha");
		assertTrue(("" + ok(http("/deploy/get/lbServiceList", null))).contains(HaproxyUtils.systemLbName));
		Map<String, Object> res = http("/deploy/rebuildSystemHaproxy?force=true", null);
		assertTrue("" + res, ("" + res.get("msg")).contains(HaproxyUtils.haproxyCfg));
		assertTrue(("" + ok(http("/deploy/get/lbServiceList", null))).contains(HaproxyUtils.systemLbName));
		assertEquals("hello from web", curl(SYS_WEB_PORT));
	}

	@Test
	public void t5_magRunsOnTheSwarmManager() throws Exception {
		// -ssh runs a command on a host; one that fails there fails the run
		assertEquals(0, installer("-ssh", host(0), "-cmd", "hostname"));
		assertNotEquals(0, installer("-ssh", host(0), "-cmd", "false"));
		// no swarm manager yet
		assertNotEquals(0, installer("-mag", "docker ps -a"));
		assertEquals("true", onHost(host(0), "docker swarm init >/dev/null; docker info | grep ' Is Manager' | awk '{print $3}'"));
		// the timed node refresh finds the manager
		waitFor("dockerManager", () -> ("" + http("/deploy/dockerManager", "{\"cmd\":\"docker ps -a\"}").get("result"))
				.contains("dynamic-ha-haproxy-" + HaproxyUtils.systemLbName));
		assertEquals(0, installer("-mag", "docker ps -a"));
	}

	@Test
	public void t6_uploadImagePushesToTheRegistry() throws Exception {
		// the cluster's registry list (as the UI keeps it) and an image file (docker save) in the app source folder
		JsonZkSerializer.updateZkData(ZkConstant.REGISTRY_PATH, Arrays.asList(Collections.singletonMap("url", REGISTRY)), 1);
		TestCluster.imageFile("pkgs/myweb-1.0.tar.gz", "myweb", "1.0");
		String body = "{\"imageFile\":\"myweb-1.0.tar.gz\",\"imageName\":\"myweb\",\"version\":\"1.0\",\"registryUrl\":\"";
		ok(http("/deploy/registry/uploadimage", body + REGISTRY + "\"}"));
		assertEquals("deploySuccess", waitAsync());
		// the daemon's docker (this machine's) pulls it back from the registry
		assertEquals(0, run(dir, "docker", "pull", "reg.test/myweb:1.0"));
		// a registry not in the cluster's list is refused
		assertNotEquals(0, http("/deploy/registry/uploadimage", body + "https://other.test\"}").get("code"));
	}
}
