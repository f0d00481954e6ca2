package com.ixnevex.jcg.sobeyhive.install.pkg;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.dir;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.run;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitAsync;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitFor;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.NodeTest;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.DeployLoadBalanceZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceTest;
import com.ixnevex.jcg.sobeyhive.install.TestCluster;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The master's own host jobs, with the daemon on a cluster node (host(0)) as they need (they run docker and the node's
 * /sobeyhive/app/install scripts there): /deploy/registry/addToPackage pulls an image from a registry and registers
 * it as a swarm app, installed on the swarm manager, the second host, and on the first, a node of its swarm;
 * /deploy/docker/buildAndRegImage builds an image
 * from a Dockerfile archive, registers it as a docker app and installs it on the hosts; set/appLbsHostState|
 * appLbsHostDown set an app's server in an LB (lbs_mgr.sh). Needs the docker stand-in at /usr/bin/docker and Debian's
 * haproxy (.ci/run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DockerPackageTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Assume.assumeTrue("no docker stand-in", new File("/usr/bin/docker").exists());
		Assume.assumeTrue("no haproxy", new File("/usr/sbin/haproxy").exists());
		TestCluster.start(2);
		LoadBalanceTest.lbApps();
		TestCluster.setClusterConf("node.first.init.apps", "tiny,haproxy,web");
		assertEquals(0, installer("-node", "-add", host(0) + ":" + ip(0) + ":" + rootPass));
		TestCluster.startHostDaemon(0, 0);
		TestCluster.waitMasterOn(0);
		// a second host with no apps: the host scripts loop over the cluster's hosts (CLUSTER_HOST_LIST "n2,n3")
		ok(http("/deploy/addNode", NodeTest.newHost()));
		assertEquals("deploySuccess", TestCluster.waitDeploy("addNode"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// the host's daemon, haproxy and state go with the test host
		TestCluster.stop();
	}

	@Test
	public void t1_addToPackageRegistersAnImageOfTheRegistry() throws Exception {
		// an image myweb:1.0 in the registry reg.test, pushed from the node
		TestCluster.imageFile("myweb-1.0.tar.gz", "myweb", "1.0");
		onHost(host(0), "docker load -i " + dir + "/myweb-1.0.tar.gz && docker tag myweb:1.0 reg.test/myweb:1.0 && docker push reg.test/myweb:1.0"
				+ " && docker rmi -f myweb:1.0 reg.test/myweb:1.0");
		ok(http("/deploy/registry/addToPackage", "{\"registryUrl\":\"https://reg.test\",\"regPath\":\"/\",\"imageName\":\"myweb\","
				+ "\"version\":\"1.0\",\"appType\":\"swarmService\",\"appConf\":{\"runParams\":\"--publish 18750:80 --env A=1\"}}"));
		assertEquals("deploySuccess", waitAsync());
		String conf = "" + ok(http("/deploy/get/appConfig?appName=myweb", null));
		assertTrue(conf, conf.contains("defaultPort=18750") && conf.contains("ENV_A=1"));
		String pkg = onHost(host(0), "tar tzf " + dir + "/pkgs/myweb/myweb-1.0.tar.gz");
		assertTrue(pkg, pkg.contains("myweb-1.0/myweb-1.0.tar") && pkg.contains("myweb-1.0/upgrade_myweb.sh"));
		// with a business check: sbin/check_mycheck.sh (its command names ${APP_HOME}), which the upgrade script runs
		onHost(host(0), "docker load -i " + dir + "/myweb-1.0.tar.gz && docker tag myweb:1.0 reg.test/mycheck:1.0 && docker push reg.test/mycheck:1.0"
				+ " && docker rmi -f myweb:1.0 reg.test/mycheck:1.0");
		ok(http("/deploy/registry/addToPackage", "{\"registryUrl\":\"https://reg.test\",\"regPath\":\"/\",\"imageName\":\"mycheck\",\"version\":\"1.0\","
				+ "\"appType\":\"swarmService\",\"appConf\":{\"runParams\":\"--publish 18751:80\",\"busCheckConf\":{\"checkProtocol\":\"http\",\"checkPort\":18751}}}"));
		assertEquals("deploySuccess", waitAsync());
		String up = onHost(host(0), "tar xzOf " + dir + "/pkgs/mycheck/mycheck-1.0.tar.gz mycheck-1.0/upgrade_mycheck.sh");
		assertTrue(up, up.contains("${APP_HOME}/sbin/check_mycheck.sh 30"));
		// the second host is the swarm manager, which swarm_manager.sh finds among the cluster's hosts, the first joins it;
		// the registry app's /etc/profile.d/registry.sh names the registry on both
		onHost(host(1), "docker swarm init");
		onHost(host(0), "docker swarm join --token t " + ip(1) + ":2377");
		for (int i : new int[] { 1, 0 }) {
			onHost(host(i), "echo export REGISTRY_DOMAIN=reg.test > /etc/profile.d/registry.sh");
		}
		// installed on the manager (creates the service), then on the other host (pulls the image, labels the node)
		for (int i : new int[] { 1, 0 }) {
			ok(http("/deploy/installApp", "{\"installApp\":[\"myweb\"],\"hostList\":[\"" + host(i) + "\"]}"));
			// the route starts its task in the background: the status names the last install until this one is on
			String task = "-host " + host(i);
			waitFor("install on " + task, () -> ("" + ((Map<?, ?>) ok(http("/deploy/status", null))).get("deployTask")).contains(task));
			assertEquals("deploySuccess", TestCluster.waitDeploy("installApp"));
		}
		String nodes = onHost(host(1), "docker node inspect " + host(0) + " " + host(1) + " | grep -c '\"myweb\": \"true\"'");
		assertEquals(nodes, "2", nodes);
		// the service carries the cluster's host mappings (DOCKER_NETWORK_HOSTS, through convertDockerRunToService)
		String svc = onHost(host(1), "docker service inspect myweb");
		assertTrue(svc, svc.contains(ip(0) + " " + host(0)) && svc.contains(ip(1) + " " + host(1)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t2_buildAndRegImageBuildsRegistersAndInstalls() throws Exception {
		// 压缩包内一级为目录, 目录名与文件名相同: Dockerfile 与 Docker_run
		File src = new File(dir, "build/mytask");
		src.mkdirs();
		write(new File(src, "Dockerfile"), "FROM busybox\nCMD [\"sleep\", \"1000\"]\n");
		write(new File(src, "Docker_run"), "# run\ndocker run -d --env B=2 \\\n  mytask:1.0\n");
		assertEquals(0, run(src.getParentFile(), "tar", "czf", "mytask.tar.gz", "mytask"));
		Map<String, Object> task = (Map<String, Object>) ok(http("/deploy/docker/buildAndRegImage",
				"{\"dockerFile\":\"" + src + ".tar.gz\",\"imageTag\":\"mytask:1.0\",\"serviceType\":\"task\"}"));
		String info = "/deploy/getTaskInfo?taskId=" + task.get("taskId");
		waitFor("buildAndRegImage", () -> ("" + ((Map<String, Object>) ok(http(info, null))).get("status")).matches("success|failed"));
		Map<String, Object> res = (Map<String, Object>) ok(http(info, null));
		assertEquals("" + res, "success", res.get("status"));
		String conf = "" + ok(http("/deploy/get/appConfig?appName=mytask", null));
		// runs as the cluster's default install user (root here)
		assertTrue(conf, conf.contains("ENV_B=2") && conf.contains("installUser=root"));
		// its upgrade script starts the new version with the package's start script
		String up = onHost(host(0), "tar xzOf " + dir + "/pkgs/mytask/mytask-1.0.tar.gz mytask-1.0/upgrade_mytask.sh");
		assertTrue(up, up.contains("\n${APP_HOME}/sbin/start_mytask.sh || exit 1"));
		// 作为 task 应用装到了集群的所有主机上: 镜像已导入, 容器已建(安装后停止, 由调度运行)
		String ps = onHost(host(0), "docker ps -a | grep mytask-" + host(0));
		assertTrue(ps, ps.contains("mytask:1.0"));
	}

	/** the master (on a node) sets a server of an app in the haproxy of its LB service: lbs_mgr.sh through haproxy's stats page */
	@Test
	public void t3_appLbsHostStateTakesAServerOutOfTheLb() throws Exception {
		ok(http("/deploy/set/lbService", LoadBalanceTest.webLb()));
		waitFor("weblb forwards", () -> "hello from web".equals(LoadBalanceTest.curl(LoadBalanceTest.LB_PORT)));
		// the tracker's task of the new LB (it may make the container again, a new haproxy forgets the state) ends writing lbs.cfg
		waitFor("weblb task", () -> onHost(host(0), "cat " + DeployLoadBalanceZkTracker.lbsConfigFile).contains("weblb"));
		String state = "{\"appName\":\"web\",\"hostName\":\"" + host(0) + "\",\"lbCmd\":\"state\",\"lbVal\":\"";
		ok(http("/deploy/set/appLbsHostState", state + "maint\"}"));
		assertTrue(LoadBalanceTest.curl(LoadBalanceTest.LB_PORT).contains("error 503"));
		ok(http("/deploy/set/appLbsHostState", state + "ready\"}"));
		assertEquals("hello from web", LoadBalanceTest.curl(LoadBalanceTest.LB_PORT));
		ok(http("/deploy/set/appLbsHostDown", "{\"appName\":\"web\",\"hostName\":\"" + host(0) + "\"}"));
		assertTrue(LoadBalanceTest.curl(LoadBalanceTest.LB_PORT).contains("error 503"));
		// a health value is not a state: refused before lbs_mgr.sh
		assertEquals(1, http("/deploy/set/appLbsHostState", state + "up\"}").get("code"));
	}

	/** set/gobalFile: each file reaches every host, also one set while the hosts still receive the one before */
	@Test
	public void t4_gobalFilesReachTheHosts() throws Exception {
		for (String f : new String[] { "g1.conf", "g2.conf" }) {
			ok(http("/deploy/set/gobalFile", "{\"fileName\":\"" + f + "\",\"fileCnt\":\"host=${LOCAL_HOST}\"}"));
		}
		for (String f : new String[] { "g1.conf", "g2.conf" }) {
			waitFor(f + " on " + host(1), () -> onHost(host(1), "cat /sobeyhive/app/" + f).contains("host=" + host(1)));
		}
	}
}
