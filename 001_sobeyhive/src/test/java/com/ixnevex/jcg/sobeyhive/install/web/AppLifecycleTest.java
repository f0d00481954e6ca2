package com.ixnevex.jcg.sobeyhive.install.web;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitDeploy;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * App lifecycle of the tiny app on a test host: -install/-uninstall by sbin/installer deploy, and the daemon's /deploy/
 * routes uninstallApp, installApp, appctl, clusterCtl, the version routes, upgradeApp, rollbackApp, app config, addApp,
 * copyApp and syncAppFile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppLifecycleTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(1);
		TestCluster.initClusterAndStartDaemon();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestCluster.stop();
	}

	/** tiny 在主机上运行的版本(sleep 100XY 即 X.Y), 没有运行时为 stopped */
	static String tiny() throws Exception {
		String s = onHost(host(0), "pgrep -a sleep | grep -o 'sleep 100[0-9]*' | head -1");
		return s.isEmpty() ? "stopped" : s.replace("sleep ", "");
	}

	static String zkApp(String app) {
		return JsonZkSerializer.readData(ZkConstant.APP_PATH + "/" + app);
	}

	static String hostList() {
		return "\"hostList\":[\"" + host(0) + "\"]";
	}

	/** 路由在后台任务(锁定)结束后的应答 */
	static Object okWhenFree(String path, String body) throws Exception {
		Map<String, Object> res = http(path, body);
		for (long end = System.currentTimeMillis() + TestCluster.WAIT; ("" + res.get("msg")).contains("锁定")
				&& System.currentTimeMillis() < end; res = http(path, body)) {
			Thread.sleep(500);
		}
		return ok(res);
	}

	@Test
	public void t1_commandLineUninstallsAndInstalls() throws Exception {
		assertEquals("10011", tiny());
		assertEquals(0, installer("-uninstall", "tiny", "-host", host(0), "-force"));
		assertEquals("stopped", tiny());
		assertFalse(zkApp("tiny"), zkApp("tiny").contains("\"installHost\":[\"" + host(0) + "\"]"));
		assertEquals(0, installer("-install", "tiny", "-host", host(0)));
		assertEquals("10011", tiny());
		assertTrue(zkApp("tiny"), zkApp("tiny").contains("\"installHost\":[\"" + host(0) + "\"]"));
	}

	@Test
	public void t2_httpUninstallsAndInstalls() throws Exception {
		okWhenFree("/deploy/uninstallApp", "{\"uninstallApp\":[\"tiny\"]," + hostList() + "}");
		assertEquals("deploySuccess", waitDeploy("uninstallApp"));
		assertEquals("stopped", tiny());
		assertFalse(zkApp("tiny").contains("\"installHost\":[\"" + host(0) + "\"]"));
		okWhenFree("/deploy/installApp", "{\"installApp\":[\"tiny\"]," + hostList() + "}");
		assertEquals("deploySuccess", waitDeploy("installApp"));
		assertEquals("10011", tiny());
		assertTrue(zkApp("tiny").contains("\"installHost\":[\"" + host(0) + "\"]"));
	}

	@Test
	public void t3_appctlStopsAndStarts() throws Exception {
		assertTrue(("" + ok(http("/deploy/api?appctl", null))).contains("/deploy/appctl"));
		okWhenFree("/deploy/appctl", "{\"order\":\"stop\"," + hostList() + ",\"appNames\":[\"tiny\"]}");
		assertEquals("deploySuccess", waitDeploy("appctl"));
		assertEquals("stopped", tiny());
		okWhenFree("/deploy/appctl", "{\"order\":\"start\"," + hostList() + ",\"appNames\":[\"tiny\"]}");
		waitFor("tiny started", () -> tiny().equals("10011"));
	}

	@Test
	public void t4_clusterCtlStopsAndStarts() throws Exception {
		okWhenFree("/deploy/clusterCtl", "{\"order\":\"stop\"," + hostList() + "}");
		waitFor("tiny stopped", () -> tiny().equals("stopped"));
		okWhenFree("/deploy/clusterCtl", "{\"order\":\"start\"," + hostList() + "}");
		waitFor("tiny started", () -> tiny().equals("10011"));
	}

	@Test
	public void t5_versionsAddRemoveAndAutoRegister() throws Exception {
		TestCluster.tinyPackage("1.2.0");
		assertTrue("" + okWhenFree("/deploy/addAppVersion", "{\"appName\":\"tiny\",\"version\":\"1.2.0\"}"), zkApp("tiny").contains("\"1.2.0\""));
		assertTrue(new java.io.File(TestCluster.dir, "pkgs/tiny/tiny-1.2.0.tar.gz.md5").exists());
		// the tracker may swap in the app's config of the add while the remove runs, which then writes the version back: asked again
		waitFor("1.2.0 removed", () -> {
			okWhenFree("/deploy/removeAppVersion", "{\"appName\":\"tiny\",\"version\":\"1.2.0\"}");
			return !zkApp("tiny").contains("\"1.2.0\"");
		});
		assertFalse(new java.io.File(TestCluster.dir, "pkgs/tiny/tiny-1.2.0.tar.gz").exists());
		TestCluster.tinyPackage("1.2.0");
		assertEquals("{tiny=[1.2.0]}", "" + okWhenFree("/deploy/autoRegAppVersion", "{\"appName\":\"tiny\"}"));
		assertTrue(zkApp("tiny").contains("\"1.2.0\""));
	}

	@Test
	public void t6_httpUpgradesAndRollsBack() throws Exception {
		okWhenFree("/deploy/upgradeApp", "{\"tiny\":\"1.2.0\"}");
		assertEquals("deploySuccess", waitDeploy("upgradeApp"));
		assertEquals("100120", tiny());
		assertTrue(zkApp("tiny"), zkApp("tiny").contains("\"version\":\"1.2.0\""));
		okWhenFree("/deploy/rollbackApp", "{\"tiny\":\"1.1\"}");
		waitFor("rolled back in ZooKeeper", () -> zkApp("tiny").contains("\"version\":\"1.1\""));
		assertEquals("10011", tiny());
	}

	@Test
	public void t7_appConfigAddAppCopyAppAndSyncAppFile() throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> conf = (Map<String, Object>) ok(http("/deploy/get/appConfig?appName=tiny", null));
		assertEquals("1.1", conf.get("version"));
		okWhenFree("/deploy/set/appConfig", "{\"tiny\":{\"app\":" + JsonZkSerializer.objectMapper.writeValueAsString(
				conf.get("app")).replace("\"desc\":\"\"", "\"desc\":\"tiny app\"") + "}}");
		assertTrue(zkApp("tiny"), zkApp("tiny").contains("\"desc\":\"tiny app\""));
		okWhenFree("/deploy/addApp", "{\"appName\":\"tinyadd\",\"appType\":\"installPackage\",\"appConf\":{\"app\":"
				+ JsonZkSerializer.objectMapper.writeValueAsString(conf.get("app")).replace("\"appName\":\"tiny\"", "\"appName\":\"tinyadd\"") + "}}");
		assertTrue(zkApp("tinyadd"), zkApp("tinyadd").contains("\"appName\":\"tinyadd\""));
		okWhenFree("/deploy/copyApp", "{\"srcAppName\":\"tiny\",\"destAppName\":\"tinycopy\",\"copyType\":1}");
		waitFor("tinycopy in ZooKeeper", () -> JsonZkSerializer.exists(ZkConstant.APP_PATH + "/tinycopy"));
		System.out.println("tinycopy: " + zkApp("tinycopy"));
		okWhenFree("/deploy/syncAppFile", "{\"appName\":\"tiny\"," + hostList() + "}");
	}

	@Test
	public void t8_unknownAppIsRefused() throws Exception {
		assertNotEquals(0, http("/deploy/upgradeApp", "{\"nosuchapp\":\"1.0\"}").get("code"));
		assertNotEquals(0, http("/deploy/addAppVersion", "{\"appName\":\"nosuchapp\",\"version\":\"1.0\"}").get("code"));
		assertEquals("10011", tiny());
	}

	@Test
	public void t9_commandLineUpgrades() throws Exception {
		File userCfg = new File(SysConfig.getConfigFile());
		TestCluster.write(userCfg, TestCluster.read(userCfg) + "\nupgrad.tiny.version=1.2.0\n");
		assertEquals(0, installer("-upgrade", "tiny"));
		assertEquals("100120", tiny());
		assertTrue(TestCluster.read(userCfg).contains("#upgrad.tiny.version=1.2.0"));
	}
}
