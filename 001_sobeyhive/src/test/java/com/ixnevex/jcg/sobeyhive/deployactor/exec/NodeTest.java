package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Node add and delete on the test hosts: the first host by the command line (sbin/installer deploy -node -add, a new
 * cluster with the first-init app), the second through the daemon's /deploy/addNode, then /deploy/removeNode and
 * -node -del.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(2);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestCluster.stop();
	}

	static String tinyRunning(String host) throws Exception {
		return onHost(host, "pgrep -fx 'sleep 10011' >/dev/null && echo running || echo stopped");
	}

	/** /deploy/addNode 的请求: 第二台测试主机 host(1) */
	public static String newHost() {
		return "{\"hostList\":[{\"hostName\":\"" + host(1) + "\",\"ip\":\"" + ip(1) + "\",\"rootPass\":\"" + rootPass + "\"}]}";
	}

	@Test
	public void t1_commandLineAddsFirstNodeAndInitsCluster() throws Exception {
		assertEquals(0, installer("-node", "-add", host(0) + ":" + ip(0) + ":" + rootPass));
		assertEquals(host(0), onHost(ip(0), "hostname"));
		assertEquals("/sobeyhive/app", onHost(host(0), "echo $APP_BASE"));
		assertEquals("yes", onHost(host(0), "[ -f $APP_BASE/install/funs.sh ] && [ -d /etc/sobeyhive ] && echo yes"));
		assertEquals("running", tinyRunning(host(0)));
		TestCluster.startDaemon();
		assertEquals("[" + host(0) + "]", JsonZkSerializer.getChildren(ZkConstant.CLUSTER_NODES).toString());
	}

	@Test
	public void t2_httpAddsNodeWithAddInitApps() throws Exception {
		TestCluster.setClusterConf("node.add.init.apps", "tiny");
		ok(http("/deploy/addNode", newHost()));
		assertEquals("deploySuccess", TestCluster.waitDeploy("addNode"));
		assertTrue(JsonZkSerializer.getChildren(ZkConstant.CLUSTER_NODES).contains(host(1)));
		assertTrue(JsonZkSerializer.getChildren(ZkConstant.HOST_STATUS).contains(host(1)));
		assertEquals("running", tinyRunning(host(1)));
		assertTrue(onHost(host(1), "echo $CLUSTER_HOST_LIST; cat /etc/hosts"), onHost(host(1), "getent hosts " + host(0)).startsWith(ip(0)));
	}

	@Test
	public void t3_addingAKnownNodeIsRefused() throws Exception {
		assertNotEquals(0, http("/deploy/addNode", newHost()).get("code"));
		assertNotEquals(0, http("/deploy/removeNode", "{\"hostList\":[\"nosuchhost\"]}").get("code"));
	}

	@Test
	public void t4_httpRemovesNode() throws Exception {
		ok(http("/deploy/removeNode", "{\"hostList\":[\"" + host(1) + "\"]}"));
		assertEquals("deploySuccess", TestCluster.waitDeploy("removeNode"));
		assertFalse(JsonZkSerializer.getChildren(ZkConstant.CLUSTER_NODES).contains(host(1)));
		assertEquals("stopped", tinyRunning(host(1)));
		assertEquals("", onHost(host(1), "ls -d /sobeyhive/app/install /etc/profile.d/1sobeyhive.sh 2>/dev/null"));
	}

	@Test
	public void t5_commandLineDeletesNode() throws Exception {
		assertEquals(0, installer("-node", "-del", host(0), "-force"));
		assertFalse(JsonZkSerializer.getChildren(ZkConstant.CLUSTER_NODES).contains(host(0)));
		assertEquals("stopped", tinyRunning(host(0)));
	}
}
