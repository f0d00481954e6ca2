package com.ixnevex.jcg.sobeyhive.install.web;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.dir;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.httpText;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;

import java.io.File;
import java.security.Permission;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The installer's routes on the test hosts, through the daemon's HTTP API: /config/ sets the cluster config (host(0)
 * with tiny, and haproxy and keepalived, which /expand/ requires: copies of tiny), /install/ installs it with
 * sbin/installer master, /expand/ adds host(1) to tiny and haproxy, /upgrade/ moves tiny to 1.1, /rollback/ back to 1.0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerRoutesTest {
	static SecurityManager sm;

	@SuppressWarnings("removal")
	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(2);
		for (String app : new String[] { "haproxy", "keepalived" }) {
			new File(dir, "pkgs/" + app).mkdirs();
			assertEquals(0, TestCluster.run(dir, "bash", "-c", "cp -r tiny-1.0 " + app + "-1.0 && sed -i s/10010/20010/ " + app + "-1.0/bin/start_tiny.sh && tar czf pkgs/" + app + "/" + app + "-1.0.tar.gz " + app + "-1.0"));
		}
		StringBuilder cfg = new StringBuilder("\napp.roles=zookeeper,tiny,haproxy,keepalived\nexpand.roles=tiny,haproxy,keepalived\n");
		for (String app : new String[] { "haproxy", "keepalived" }) {
			cfg.append("app." + app + ".versions=1.0\n");
			cfg.append("app." + app + ".install.rule=${APP_HOME}/bin/install.sh\n");
			for (String rule : new String[] { "start", "stop", "check" }) {
				cfg.append("app." + app + "." + rule + ".rule=${APP_HOME}/bin/" + rule + "_tiny.sh\n");
			}
		}
		// 灰度升级/回滚命令在第一台主机运行(参数: 主机列表), 由 /bin/cmd.sh 在各主机执行
		cfg.append("upgrad.roles=tiny\nupgrad.tiny.upgrad.rule=/bin/cmd.sh '${APP_BASE}/tiny-${FROM_VERSION}/bin/stop_tiny.sh; ${APP_HOME}/bin/start_tiny.sh'\n"
				+ "upgrad.tiny.rollback.rule=/bin/cmd.sh '${APP_HOME}/bin/stop_tiny.sh; ${APP_BASE}/tiny-${FROM_VERSION}/bin/start_tiny.sh'\n");
		File init = new File(dir, "conf/init.cfg");
		TestCluster.write(init, TestCluster.read(init) + cfg);
		// a finished /install/start of all apps ends the daemon's process (System.exit): kept from the test JVM
		sm = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread().getName().equals("installApp")) {
					throw new SecurityException("exit " + status);
				}
			}
		});
		TestCluster.startDaemon();
	}

	@SuppressWarnings("removal")
	@AfterClass
	public static void tearDown() throws Exception {
		System.setSecurityManager(sm);
		TestCluster.stop();
	}

	static String node(int i, String apps) {
		return "{\"hostName\":\"" + host(i) + "\",\"ipAddress\":\"" + ip(i) + "\",\"password\":\"" + rootPass + "\",\"config\":{" + apps + "}}";
	}

	static String installedNodes(int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += (i > 0 ? "," : "") + "{\"HOSTIP\":\"" + ip(i) + "\",\"HOSTNAME\":\"" + host(i) + "\",\"ROOTPASS\":\"" + rootPass + "\"}";
		}
		return "[" + s + "]";
	}

	static String tinyRunning(String host) throws Exception {
		return onHost(host, "pgrep -f 'sleep 1001[0]' >/dev/null && echo 1.0; pgrep -f 'sleep 1001[1]' >/dev/null && echo 1.1; true");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> json(String s) throws Exception {
		return JsonZkSerializer.objectMapper.readValue(s, Map.class);
	}

	/** 等 route(/install/ ...) 的 progress 状态结束且运行解锁, 返回最后的 progress */
	static Map<String, Object> waitProgress(String route, String... ends) throws Exception {
		long end = System.currentTimeMillis() + TestCluster.WAIT;
		while (true) {
			Map<String, Object> p = json(httpText(route + "progress", null));
			if (java.util.Arrays.asList(ends).contains(p.get("status")) || System.currentTimeMillis() > end) {
				TestCluster.waitFor("the route's run unlocks", () -> !ServiceReqHandler.lockStarted);
				return p;
			}
			Thread.sleep(1000);
		}
	}

	@Test
	public void t1_config() throws Exception {
		String apps = "\"tiny\":{\"checked\":true},\"haproxy\":{\"checked\":true},\"keepalived\":{\"checked\":true}";
		String set = "{\"virtualIP\":\"" + ip(0).replaceAll("\\d+$", "99") + "\",\"install_path\":\"/sobeyhive\",\"nodes\":[" + node(0, apps)
				+ "],\"appRoles\":{\"tiny\":{\"version\":\"1.0\",\"appHosts\":\"" + host(0) + "\"},\"haproxy\":{\"version\":\"1.0\"},\"keepalived\":{\"version\":\"1.0\"}}}";
		assertEquals("ok", httpText("/config/set", set));
		File cfg = new File(SysConfig.getConfigFile());
		String saved = TestCluster.read(cfg);
		assertTrue(saved, saved.contains(host(0)) && saved.contains(ip(0)));
		// mistakes: no body, an app host that is not a node; the saved config stays
		assertEquals("error:parameter body is null", httpText("/config/set", ""));
		String bad = httpText("/config/set", set.replace("\"appHosts\":\"" + host(0), "\"appHosts\":\"nosuchhost"));
		assertEquals(bad, 1, json(bad).get("code"));
		assertEquals(saved, TestCluster.read(cfg));

		Map<String, Object> got = json(httpText("/config/get?tmpl=0", null));
		assertTrue("" + got, ("" + got.get("userAppRoles")).contains("tiny") && ("" + got.get("installHostList")).contains(ip(0)));
		assertTrue(("" + json(httpText("/config/getAppList", null)).get("appList")).contains("tiny"));
		assertTrue(httpText("/config/getServerInfo", null).contains("=============env==========="));
		String ssh = httpText("/config/ssh", "{\"host\":\"" + host(0) + "\",\"cmd\":\"echo hello from $(hostname)\"}");
		assertTrue(ssh, ssh.contains("hello from " + host(0)));
	}

	@Test
	public void t2_install() throws Exception {
		String bad = httpText("/install/start?appRoles=nosuch", null);
		assertEquals(bad, 1, json(bad).get("code"));
		assertEquals("ok", httpText("/install/clearCache", null));
		String res = httpText("/install/start?appRoles=all", null);
		assertTrue(res, res.contains("tiny"));
		Map<String, Object> p = waitProgress("/install/", "installSuccess", "installError", "installKilled");
		assertEquals("" + p, "installSuccess", p.get("status"));
		assertEquals("1.0", tinyRunning(host(0)));
		assertTrue(onHost(host(0), "cat /etc/sobeyhive/cluster.cfg").contains(host(0)));
		assertTrue(onHost(host(0), "cat /bin/cmd.sh").contains(host(0)));
		assertEquals("installSuccess", httpText("/install/stop", null));

		Map<String, Object> info = json(httpText("/config/getInstallInfo?host=" + ip(0) + "&pass=" + rootPass, null));
		assertTrue("" + info, ("" + info.get("userAppRoles")).contains("tiny"));

		String ha = "listen tinyweb\n    bind " + ip(0) + ":18820\n    mode tcp\n    server s1 " + ip(0) + ":22\n";
		assertEquals("OK", httpText("/config/hareset", ha));
		assertTrue(onHost(host(0), "cat /etc/haproxy/haproxy.cfg").contains("listen tinyweb"));
		// a text haproxy refuses is not merged: haproxy.cfg stays as it was
		assertNotEquals("OK", httpText("/config/hareset", "listen broken\n    nosuchkeyword\n"));
		String cfg = onHost(host(0), "cat /etc/haproxy/haproxy.cfg");
		assertTrue(cfg, cfg.contains("listen tinyweb") && !cfg.contains("nosuchkeyword"));
	}

	@Test
	public void t3_expand() throws Exception {
		assertEquals("error:parameter body is null", httpText("/expand/set", ""));
		String set = "{\"nodes\":" + installedNodes(2) + ",\"appRoles\":{\"tiny\":{\"appName\":\"tiny\",\"appHosts\":\"" + host(0) + "," + host(1)
				+ "\"},\"haproxy\":{\"appName\":\"haproxy\",\"appHosts\":\"" + host(0) + "," + host(1) + "\"}}}";
		assertEquals("ok", httpText("/expand/set", set));
		// the request names no versions and leaves keepalived out: the installed ones stay
		String cfg = TestCluster.read(new File(SysConfig.getConfigFile()));
		assertTrue(cfg, cfg.contains("app.tiny.version=1.0") && cfg.contains("app.keepalived.install.hosts=" + host(0) + "\n"));
		assertEquals("ok", httpText("/expand/clearCache", null));
		httpText("/expand/start", null);
		Map<String, Object> p = waitProgress("/expand/", "expandSuccess", "expandError", "expandKilled");
		assertEquals("" + p, "expandSuccess", p.get("status"));
		assertEquals("1.0", tinyRunning(host(1)));
		assertTrue(onHost(host(0), "cat /bin/cmd.sh").contains(host(1)));
	}

	@Test
	public void t4_upgradeAndRollback() throws Exception {
		String bad = httpText("/upgrade/set", "{\"nodes\":" + installedNodes(1) + ",\"appRoles\":{\"nosuch\":{\"appName\":\"nosuch\",\"upgradeVersion\":\"1.1\"}}}");
		assertEquals(bad, 1, json(bad).get("code"));
		assertEquals("ok", httpText("/upgrade/set", "{\"nodes\":" + installedNodes(2) + ",\"appRoles\":{\"tiny\":{\"appName\":\"tiny\",\"upgradeVersion\":\"1.1\"}}}"));
		assertEquals("ok", httpText("/upgrade/clearCache", null));
		httpText("/upgrade/start", null);
		Map<String, Object> p = waitProgress("/upgrade/", "upgradeSuccess", "upgradeError", "upgradeKilled");
		assertEquals("" + p, "upgradeSuccess", p.get("status"));
		assertEquals("1.1", tinyRunning(host(0)));
		assertEquals("1.1", tinyRunning(host(1)));

		bad = httpText("/rollback/start", "{\"nodes\":" + installedNodes(1) + ",\"appRoles\":{\"nosuch\":{\"curVersion\":\"1.1\",\"rollbackVersion\":\"1.0\"}}}");
		assertEquals(bad, 1, json(bad).get("code"));
		httpText("/rollback/start", "{\"nodes\":" + installedNodes(2) + ",\"appRoles\":{\"tiny\":{\"curVersion\":\"1.1\",\"rollbackVersion\":\"1.0\"}}}");
		p = waitProgress("/rollback/", "rollbackSuccess", "rollbackError", "rollbackKilled");
		assertEquals("" + p, "rollbackSuccess", p.get("status"));
		assertEquals("1.0", tinyRunning(host(0)));
		assertEquals("1.0", tinyRunning(host(1)));
	}
}
