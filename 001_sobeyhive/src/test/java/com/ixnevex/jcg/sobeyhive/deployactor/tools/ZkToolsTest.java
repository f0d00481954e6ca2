package com.ixnevex.jcg.sobeyhive.deployactor.tools;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ZooKeeper tools as a user runs them (bin/deployactor com.ixnevex.jcg.sobeyhive.deployactor.tools.Zk|Zkctl ...)
 * on a cluster made by the first node add of host(0) (app "tiny" installed, its config in ZooKeeper).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZkToolsTest {
	static final String APP = ZkConstant.APP_PATH + "/tiny";

	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(1);
		assertEquals(0, TestCluster.installer("-node", "-add", host(0) + ":" + ip(0) + ":" + rootPass));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestCluster.stop();
	}

	/** bin/deployactor 运行工具类 cls, 返回 [退出码, 输出] */
	static String[] tool(String cls, String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = TestCluster.home + "/bin/deployactor";
		cmd[1] = "com.ixnevex.jcg.sobeyhive.deployactor.tools." + cls;
		System.arraycopy(args, 0, cmd, 2, args.length);
		Process p = new ProcessBuilder(cmd).directory(TestCluster.home).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		String res = out.toString("UTF-8").trim();
		System.out.println("run: " + Arrays.toString(args) + "\n" + res);
		return new String[] { "" + p.waitFor(), res };
	}

	/** 运行成功(退出码0)时返回输出的最后一行 */
	static String ok(String cls, String... args) throws Exception {
		String[] r = tool(cls, args);
		assertEquals(r[1], "0", r[0]);
		String[] lines = r[1].split("\n");
		return lines[lines.length - 1].trim();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> appConf() throws Exception {
		return JsonZkSerializer.objectMapper.readValue(ok("Zkctl", "-c", "get", "-p", APP), Map.class);
	}

	@Test
	public void t1_zkCommandsOnANodeTree() throws Exception {
		String base = ZkConstant.BASE_NODE + "/zktest";
		ok("Zk", "create", base, "root");
		ok("Zk", "create", base + "/a", "alpha");
		ok("Zk", "create", base + "/a/b");
		ok("Zk", "set", base + "/a", "beta");
		assertEquals("beta", ok("Zk", "get", base + "/a"));
		assertEquals("[a]", ok("Zk", "ls", base));
		String stat = tool("Zk", "stat", base + "/a")[1];
		assertTrue(stat, stat.contains("dataVersion=1") && stat.contains("numChildren=1"));
		ok("Zk", "rm", base + "/a/b");
		assertEquals("[]", ok("Zk", "ls", base + "/a"));
		ok("Zk", "rmr", base);
		assertEquals("1", tool("Zk", "ls", base)[0]);
		// 集群数据(node add 写入, 按集群设置压缩)原样读出
		assertTrue(ok("Zk", "get", ZkConstant.GOBAL_PATH).contains("\"APP_SRC\""));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t2_zkctlExpRmrImpBringsAppBack() throws Exception {
		assertTrue(tool("Zkctl", "-c", "exp")[1].contains("exp tiny config:"));
		File json = new File(TestCluster.dir, "pkgs/tiny/tiny.json");
		Map<String, Object> exported = JsonZkSerializer.objectMapper.readValue(json, Map.class);
		assertEquals(Arrays.asList(host(0)), exported.get("installHost"));

		ok("Zkctl", "-c", "rmr", "-p", APP);
		assertFalse(ok("Zkctl", "-c", "base", "-d", "appList").contains("tiny"));

		assertTrue(tool("Zkctl", "-c", "imp", "-p", "tiny")[1].contains("imp tiny success"));
		Map<String, Object> app = appConf();
		assertEquals("", app.get("version"));
		assertEquals(Arrays.asList(), app.get("installHost"));
		assertEquals(exported.get("app"), app.get("app"));

		ok("Zkctl", "-c", "upappver", "-p", "tiny", "-v", "1.1");
		app = appConf();
		assertEquals("1.1", app.get("version"));
		assertEquals("${APP_BASE}/${appName}-${version}", app.get("appHome"));
		assertTrue("" + app, ((List<String>) ((Map<String, Object>) app.get("app")).get("versions")).contains("1.1"));
	}

	@Test
	public void t3_mistakesAreRefused() throws Exception {
		String[] r = tool("Zk", "set", ZkConstant.BASE_NODE + "/zktest");
		assertEquals("1", r[0]);
		assertTrue(r[1], r[1].contains("未指定数据"));
		r = tool("Zkctl", "-c", "upappver", "-p", "nosuchapp", "-v", "1.0");
		assertEquals("1", r[0]);
		assertTrue(r[1], r[1].contains("nosuchapp未注册"));
	}
}
