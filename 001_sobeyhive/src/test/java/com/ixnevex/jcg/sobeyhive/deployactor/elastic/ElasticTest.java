package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cmop.CmopServer;

/**
 * Elastic scaling and the scheduler through the daemon running on the first test host (its app status and host data
 * are that host's): /deploy/elastic/* templates and rules; an expand rule applies a VM (the second test host) from
 * the CMOP stand-in that cmop.properties names, adds it to the cluster and runs the app there; a reduce rule takes the
 * app off and releases the VM; /deploy/schTask places a task app and keeps it running, schTaskList, stopTask,
 * schReload.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ElasticTest {
	static final String FIRST = "hvienode01";
	static CmopServer cmop;
	static Properties cmopConf = new Properties();

	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(2);
		namedTinyProcess();
		// 集群里没有 haproxy: 扩容装应用时不刷新负载均衡配置
		TestCluster.setClusterConf("elastic.interval", "10000", "elastic.refresh.haproxy", "false");
		try (InputStream in = SystemVariable.getResourceAsStream("cmop.properties")) {
			cmopConf.load(in);
		}
		cmop = new CmopServer(cmopConf.getProperty("loginname"), cmopConf.getProperty("password"), Arrays.asList(ip(1) + ":" + rootPass))
				.start(new URL(cmopConf.getProperty("baseUrl")).getPort());
		// 第一台主机的名字如弹性扩容起的名字(hvienodeNN): 应用主机按名字排列, 缩容取最后的, 即申请来的虚拟机
		assertEquals(0, installer("-node", "-add", FIRST + ":" + ip(0) + ":" + rootPass));
		TestCluster.startHostDaemon(0, 0);
		waitFor("daemon on " + FIRST, 120, () -> {
			try {
				return Integer.valueOf(0).equals(http("/deploy/elastic/getExprVariables", null).get("code"));
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** tiny 的进程命令行带上应用名(tiny-sleep 100XY): daemon 按应用名找应用的进程、采集其资源, 弹性计算与调度要用 */
	static void namedTinyProcess() throws Exception {
		for (String ver : new String[] { "1.0", "1.1" }) {
			TestCluster.write(new File(TestCluster.dir, "tiny-" + ver + "/bin/start_tiny.sh"), "cd $(dirname $0)/..; nohup bash -c 'exec -a tiny-sleep sleep 100"
					+ ver.replace(".", "") + "' >/dev/null 2>&1 &\necho $! > tiny.pid\n");
			assertEquals(0, TestCluster.run(TestCluster.dir, "tar", "czf", "pkgs/tiny/tiny-" + ver + ".tar.gz", "tiny-" + ver));
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (cmop != null) {
			cmop.stop();
		}
		TestCluster.stop();
	}

	static String tiny(String ip) throws Exception {
		return onHost(ip, "pgrep -f 'slee[p] 1001' >/dev/null && echo running || echo stopped");
	}

	static void waitFor(String what, int seconds, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.call()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(2000);
		}
	}

	/** 从 CMOP stand-in 读虚拟机列表 (如 CmopImpl 那样登录再调用) */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> workstations() throws Exception {
		String token = "" + cmopPost("GetToken", "{\"requestId\":\"t\",\"loginname\":\"" + cmopConf.getProperty("loginname")
				+ "\",\"password\":\"" + cmopConf.getProperty("password") + "\"}").get("token");
		return (List<Map<String, Object>>) cmopPost("GetWorkstationLists", "{\"requestId\":\"l\",\"vendorCode\":\""
				+ cmopConf.getProperty("vendorCode") + "\",\"token\":\"" + token + "\"}").get("workstationLists");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cmopPost(String op, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(cmopConf.getProperty("baseUrl") + "WorkStation/" + op).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return JsonZkSerializer.objectMapper.readValue(in, Map.class);
		}
	}

	static String msg(Map<String, Object> res) {
		assertEquals("" + res, 1, res.get("code"));
		return "" + res.get("msg");
	}

	/** 应用弹性规则的伸缩间隔(默认 30 分钟)缩短, 规则在 ZooKeeper 里, 无路由可改 */
	@SuppressWarnings("unchecked")
	static void ruleInterval(int ms) throws Exception {
		ZkClient zk = new ZkClient(SysConfig.getZkUrl(), 30000, 10000, new StringZkSerializer());
		try {
			String path = ZkConstant.ELASTIC_PATH + "/condition/tiny";
			Map<String, Object> rule = JsonZkSerializer.objectMapper.readValue((String) zk.readData(path), Map.class);
			rule.put("intervalTime", ms);
			JsonZkSerializer.updateZkData(zk, path, rule, 1);
		} finally {
			zk.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t1_templatesAndRules() throws Exception {
		ok(http("/deploy/elastic/setTemplate", "{\"templateName\":\"grow\",\"templateDesc\":\"tiny on two hosts\",\"calcExpression\":\"hostSize < 2\",\"changeSize\":1}"));
		ok(http("/deploy/elastic/setTemplate", "{\"templateName\":\"shrink\",\"templateDesc\":\"tiny back on one host\",\"calcExpression\":\"hostSize > 1\",\"changeSize\":-1}"));
		Map<String, Object> tmpls = (Map<String, Object>) ok(http("/deploy/elastic/getTemplate", null));
		assertTrue("" + tmpls, ("" + tmpls.get("expandRules")).contains("grow") && ("" + tmpls.get("reduceRules")).contains("shrink"));
		assertTrue(("" + ok(http("/deploy/elastic/getExprVariables", null))).contains("varName=ha.scur"));
		assertEquals("calcExpression is null ", msg(http("/deploy/elastic/setTemplate", "{\"templateName\":\"x\",\"templateDesc\":\"x\",\"changeSize\":1}")));
		assertEquals("模板不存在:nosuch", msg(http("/deploy/elastic/setAppTemplate", "{\"appName\":\"tiny\",\"templateName\":\"nosuch\"}")));
	}

	@Test
	public void t2_expandRuleAppliesVmAndRunsApp() throws Exception {
		assertEquals("stopped", tiny(ip(1)));
		ok(http("/deploy/elastic/setAppTemplate", "{\"appName\":\"tiny\",\"templateName\":\"grow\"}"));
		waitFor("the rule of tiny", 30, () -> ("" + ok(http("/deploy/elastic/getAppTemplate", null))).contains("hostSize < 2"));
		waitFor("tiny on the VM " + ip(1), 420, () -> "running".equals(tiny(ip(1))));
		List<Map<String, Object>> ws = workstations();
		assertEquals("" + ws, 1, ws.size());
		assertEquals("running", ws.get(0).get("deviceStatus"));
		assertEquals(FIRST, SysConfig.getMapValue(http("/deploy/get/master", null), "result.hostName", ""));
	}

	@Test
	public void t3_reduceRuleReleasesVm() throws Exception {
		// 新主机上也运行 daemon, 其应用状态齐了才计算缩容
		TestCluster.startHostDaemon(1, new URL(cmopConf.getProperty("baseUrl")).getPort() + 1);
		ok(http("/deploy/elastic/setAppTemplate", "{\"appName\":\"tiny\",\"ctlType\":1}"));
		ok(http("/deploy/elastic/setAppTemplate", "{\"appName\":\"tiny\",\"templateName\":\"shrink\"}"));
		ruleInterval(10000);
		waitFor("the VM released", 300, () -> "stopped".equals(workstations().get(0).get("deviceStatus")));
		assertEquals("running", tiny(ip(0)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t4_schedulerRunsTaskApp() throws Exception {
		ok(http("/deploy/elastic/setAppTemplate", "{\"appName\":\"tiny\",\"ctlType\":3}"));
		assertEquals("应用nosuch未注册", msg(http("/deploy/schTask", "{\"appName\":\"nosuch\"}")));
		assertEquals("应用tiny非任务方式安装", msg(http("/deploy/schTask", "{\"appName\":\"tiny\"}")));
		ok(http("/deploy/updateAppTaskAttr", "{\"appName\":\"tiny\",\"schAppServType\":\"task\",\"insConfType\":1}"));
		onHost(ip(0), "for f in $APP_BASE/*/bin/stop_tiny.sh; do $f; done");
		waitFor("tiny stopped", 60, () -> "stopped".equals(tiny(ip(0))));
		ok(http("/deploy/schTask", "{\"appName\":\"tiny\"}"));
		waitFor("task tiny placed", 120, () -> "running".equals(tiny(ip(0))));
		Thread.sleep(40000);// 几轮调度状态更新后仍在运行
		assertEquals("{tiny=running}", "" + ok(http("/deploy/schTaskList", null)));
		assertEquals("running", ((Map<String, Object>) ok(http("/deploy/schTaskStats", "{\"appName\":\"tiny\"}"))).get("status"));
		ok(http("/deploy/stopTask", "{\"appName\":\"tiny\"}"));
		waitFor("task tiny stopped", 60, () -> "stopped".equals(tiny(ip(0))));
		assertEquals("{}", "" + ok(http("/deploy/schTaskList", null)));
		assertEquals("true", ok(http("/deploy/schReload", "{}")));
	}
}
