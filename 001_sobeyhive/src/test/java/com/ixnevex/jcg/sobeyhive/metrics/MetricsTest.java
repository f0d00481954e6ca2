package com.ixnevex.jcg.sobeyhive.metrics;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.home;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.http;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ok;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.rootPass;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Host monitoring and metrics as a user runs them: the daemon runs on a cluster node (inside the test host host(0),
 * so its ResMonitorThread reads that host through the host's /etc/bashrc, LOGS_BASE and the dstat stand-in), with the
 * file, MySQL (MariaDB, daily partitions), Elasticsearch (in-process node) and Kafka (in-process broker) outputs set in
 * the cluster settings; the /metrics routes, monitors set in ZooKeeper, and the daily summaries of a past day.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetricsTest {
	static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/paaslog?autoReconnect=true&useSSL=false";
	static final String DB_USER = "paas", DB_PASS = "paas";
	static final String FILE_OUT = "/tmp/metrics-out";
	static Node es;
	static KafkaServerStartable kafka;
	static int esPort, kafkaPort;
	static Process daemonProc;
	static int daemonRuns = 0;

	@BeforeClass
	public static void setUp() throws Exception {
		TestCluster.start(1);
		try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS paaslog");
			st.execute("CREATE DATABASE paaslog DEFAULT CHARSET utf8");
		}
		int ui = Integer.parseInt(SysConfig.getConf().getProperty("ui.port"));
		esPort = ui + 5;
		kafkaPort = ui + 6;
		es = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder().put("path.home", new File(TestCluster.dir, "es").getPath())
				.put("cluster.name", "metrics").put("network.host", "127.0.0.1").put("transport.tcp.port", esPort)
				.put("http.enabled", false)).node();
		Properties kp = new Properties();
		kp.put("zookeeper.connect", SysConfig.getZkUrl());
		kp.put("broker.id", "0");
		kp.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
		kp.put("log.dirs", new File(TestCluster.dir, "kafka").getPath());
		kp.put("offsets.topic.replication.factor", "1");
		kafka = KafkaServerStartable.fromProps(kp);
		kafka.startup();
		TestCluster.setClusterConf("deployactor.metrics.output.type", "file,db,es,kafka",
				"deployactor.metrics.output.file.url", FILE_OUT,
				"deployactor.metrics.output.db.url", DB_URL, "deployactor.metrics.output.db.user", DB_USER,
				"deployactor.metrics.output.db.password", DB_PASS, "deployactor.metrics.output.db.partition", "2",
				"deployactor.metrics.output.es.url", "127.0.0.1:" + esPort + "/metrics",
				"deployactor.metrics.output.kafka.url", SysConfig.getZkUrl());
		assertEquals(0, installer("-node", "-add", host(0) + ":" + ip(0) + ":" + rootPass));
		startDaemonOnNode();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		stopDaemonOnNode();
		if (kafka != null) {
			kafka.shutdown();
		}
		if (es != null) {
			es.close();
		}
		TestCluster.stop();
	}

	/** Deployactor -start 在集群主机 host(0) 上运行(如用户在节点上启动 daemon) */
	static void startDaemonOnNode() throws Exception {
		File log = new File(home, "001_sobeyhive/target/metrics-daemon-" + (++daemonRuns) + ".log");
		daemonProc = new ProcessBuilder(home + "/bin/testhosts", "exec", host(0), "bash", "-c",
				". /etc/bashrc; echo $$ > /tmp/daemon.pid; cd " + home + " && exec bin/deployactor -start")
				.redirectErrorStream(true).redirectOutput(log).start();
		TestCluster.waitMasterOn(0);
	}

	static void stopDaemonOnNode() throws Exception {
		if (daemonProc != null) {
			onHost(host(0), "kill $(cat /tmp/daemon.pid); while kill -0 $(cat /tmp/daemon.pid) 2>/dev/null; do sleep 0.5; done");
			daemonProc.waitFor();
			daemonProc = null;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> zkData(String path) throws Exception {
		ZkClient zk = new ZkClient(SysConfig.getZkUrl(), 30000, 10000, new BytesPushThroughSerializer());
		try {
			byte[] data = zk.readData(path, true);
			return data == null ? null : JsonZkSerializer.objectMapper.readValue(data, Map.class);
		} finally {
			zk.close();
		}
	}

	static void zkWrite(String path, String json) {
		ZkClient zk = new ZkClient(SysConfig.getZkUrl(), 30000, 10000, new BytesPushThroughSerializer());
		try {
			zk.createPersistent(path, true);
			zk.writeData(path, json.getBytes());
		} finally {
			zk.close();
		}
	}

	static List<Map<String, Object>> query(String sql) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				Map<String, Object> row = new java.util.HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	static int count(String sql) throws Exception {
		try {
			return ((Number) query(sql).get(0).values().iterator().next()).intValue();
		} catch (java.sql.SQLException e) {
			return -1;
		}
	}

	static final String[] HOST_TABLES = { "sysstatus", "sysdstat", "sysdiskstats", "sysnetdev", "systopps" };

	@Test
	@SuppressWarnings("unchecked")
	public void a_hostDataReachesZooKeeper() throws Exception {
		String node = ZkConstant.APP_STATUS + "/system/" + host(0);
		waitFor("host data of " + host(0) + " in " + node, () -> {
			Map<String, Object> sys = zkData(node);
			List<Map<String, Object>> res = sys == null ? null : (List<Map<String, Object>>) SysConfig.getMapValue(sys, "Resources.res");
			// dstat 每秒一行: CPU 各项合计 100%
			return res != null && !res.isEmpty() && ((List<List<Object>>) res.get(res.size() - 1).get("dstat")).stream()
					.anyMatch(r -> Math.abs(r.subList(0, 6).stream().mapToDouble(v -> ((Number) v).doubleValue()).sum() - 100) < 1);
		});
		Map<String, Object> sys = zkData(node);
		List<Map<String, Object>> res = (List<Map<String, Object>>) SysConfig.getMapValue(sys, "Resources.res");
		Map<String, Object> last = res.get(res.size() - 1);
		List<List<Object>> dstat = (List<List<Object>>) last.get("dstat");
		assertEquals(14, dstat.get(dstat.size() - 1).size());
		assertEquals(14, ((List<?>) SysConfig.getMapValue(sys, "Resources.fields.dstat")).size());
		Map<String, Object> sysInfo = (Map<String, Object>) last.get("sysInfo");
		assertEquals("" + sysInfo, "" + Runtime.getRuntime().availableProcessors(), "" + SysConfig.getMapValue(sysInfo, "top.cpuCore"));
		assertTrue("" + sysInfo, sysInfo.containsKey("mem") && sysInfo.containsKey("netdev"));
		assertFalse("" + sysInfo.get("disk"), ((List<?>) SysConfig.getMapValue(sysInfo, "disk.diskstats")).isEmpty());
		assertFalse(((List<?>) last.get("topPs")).isEmpty());
		assertTrue(onHost(host(0), "tail -1 $LOGS_BASE/dstat.log").split(",").length == 14);
	}

	@Test
	public void b_fileOutput() throws Exception {
		String day = DateUtils.format("yyyyMMdd", new Date());
		for (String name : new String[] { "clusterHost", "sysStatus", "sysDstat", "sysdiskstats", "sysnetdev", "sysTopPs" }) {
			String file = FILE_OUT + "/" + name + "/" + name + ".log." + day;
			waitFor(file + " on " + host(0), () -> onHost(host(0), "cat " + file + " 2>/dev/null").contains(host(0)));
		}
	}

	@Test
	public void c_mysqlOutput() throws Exception {
		for (String table : HOST_TABLES) {
			waitFor("rows of " + host(0) + " in " + table, () -> count("SELECT COUNT(0) FROM " + table + " WHERE hostname='" + host(0) + "'") > 0);
		}
		waitFor("clusterhost", () -> count("SELECT COUNT(0) FROM clusterhost WHERE id='" + host(0) + "'") == 1);
		// 按天分区
		assertEquals("P" + DateUtils.format("yyyyMMdd", new Date()), query("SELECT max(PARTITION_NAME) p FROM information_schema.PARTITIONS "
				+ "WHERE TABLE_SCHEMA='paaslog' AND TABLE_NAME='sysstatus'").get(0).get("p"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d_routes() throws Exception {
		waitFor("sysstatus rows", () -> count("SELECT COUNT(0) FROM sysstatus WHERE hostname='" + host(0) + "'") > 1);
		Map<String, Object> row = (Map<String, Object>) ok(http("/metrics/get/tableData?tableName=sysstatus&hostName=" + host(0), null));
		assertEquals("" + row, host(0), row.get("hostname"));
		Map<String, Object> info = (Map<String, Object>) ok(http("/metrics/get/sysInfo?hostName=" + host(0) + "&dataType=sysInfo,dstat", null));
		assertTrue("" + info, info.containsKey("sysInfo") && !((List<?>) info.get("dstat")).isEmpty());

		Map<String, Object> err = http("/metrics/get/tableData?tableName=nosuchtable", null);
		assertEquals(1, err.get("code"));
		assertTrue("" + err, ("" + err.get("msg")).contains("暂时不支持查询表数据:tableName=nosuchtable"));
		err = http("/metrics/get/summaryData?tableName=sysstatus&tsType=9&hostName=" + host(0), null);
		assertEquals(1, err.get("code"));
		assertTrue("" + err, ("" + err.get("msg")).contains("参数错误:tsType值\"9\"无效"));
	}

	@Test
	public void e_monitors() throws Exception {
		long globalQuestions = Long.parseLong("" + query("SHOW GLOBAL STATUS LIKE 'Questions'").get(0).get("value"));
		String params = "\"params\":{\"dbUrl\":\"127.0.0.1:3306\",\"dbUser\":\"" + DB_USER + "\",\"dbPass\":\"" + DB_PASS + "\"}";
		zkWrite(ZkConstant.BASE_NODE + "/monitor/mysqlstatus", "{\"tableName\":\"mysqlstatus\",\"interval\":5000,\"runHost\":\"master\","
				+ "\"exec\":{\"type\":\"class\",\"shell\":\"MysqlStatus\"," + params + "}}");
		zkWrite(ZkConstant.BASE_NODE + "/monitor/mysqluserlogin", "{\"tableName\":\"mysqluserlogin\",\"interval\":5000,\"runHost\":\"master\","
				+ "\"exec\":{\"type\":\"class\",\"shell\":\"MysqlUserLogin\"," + params + "}}");
		zkWrite(ZkConstant.BASE_NODE + "/monitor/loadavg", "{\"tableName\":\"loadavg\",\"interval\":5000,\"runHost\":\"master\","
				+ "\"exec\":{\"type\":\"cmd\",\"shell\":\"awk '{print $1\\\",\\\"$2\\\",\\\"$3}' /proc/loadavg\",\"fields\":[\"load1\",\"load5\",\"load15\"]}}");
		waitFor("mysqlstatus rows with qps", () -> count("SELECT COUNT(0) FROM mysqlstatus WHERE cur_questions>0") > 0);
		waitFor("mysqluserlogin rows", () -> count("SELECT COUNT(0) FROM mysqluserlogin") > 0);
		waitFor("loadavg rows", () -> count("SELECT COUNT(0) FROM loadavg WHERE hostname='master'") > 0);
		Map<String, Object> st = query("SELECT questions, cur_questions, qps FROM mysqlstatus WHERE cur_questions>0 ORDER BY time DESC LIMIT 1").get(0);
		assertTrue("global questions: " + st + " >= " + globalQuestions, ((Number) st.get("questions")).longValue() >= globalQuestions);
		assertEquals("per second over 5 s: " + st, ((Number) st.get("cur_questions")).doubleValue() / 5, ((Number) st.get("qps")).doubleValue(), 0.01);
		Object mon = ok(http("/metrics/get/monitor?tableName=loadavg", null));
		assertTrue("" + mon, ("" + mon).contains("load1"));
	}

	@Test
	public void f_elasticsearch() throws Exception {
		String index = "paas_" + DateUtils.format("yyyyMM", new Date());
		waitFor("documents of " + host(0) + " in " + index, () -> es.client().admin().indices().prepareExists(index).get().isExists()
				&& es.client().admin().indices().prepareRefresh(index).get() != null
				&& es.client().prepareSearch(index).setQuery(QueryBuilders.queryStringQuery(host(0))).get().getHits().getTotalHits() > 0);
	}

	@Test
	public void g_kafka() throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:" + kafkaPort);
		p.put("group.id", "metrics-test");
		p.put("auto.offset.reset", "earliest");
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p)) {
			consumer.subscribe(Collections.singletonList("paas_sysstatus"));
			waitFor("records of " + host(0) + " in paas_sysstatus", () -> {
				for (ConsumerRecord<String, String> r : consumer.poll(1000)) {
					if (r.value().contains(host(0))) {
						return true;
					}
				}
				return false;
			});
		}
	}

	/** DBSummary 按天分区汇总过去的日子: 昨天的数据在昨天的分区中, daemon 重启后汇总到 f_sysstatus_pd */
	@Test
	@SuppressWarnings("unchecked")
	public void h_dbSummaryOfPastDay() throws Exception {
		waitFor("sysstatus rows", () -> count("SELECT COUNT(0) FROM sysstatus WHERE hostname='" + host(0) + "'") > 0);
		stopDaemonOnNode();
		Date yday = new Date(System.currentTimeMillis() - 86400000L);
		String y = DateUtils.format("yyyyMMdd", yday), today = DateUtils.format("yyyyMMdd", new Date());
		try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS); Statement st = c.createStatement()) {
			st.execute("ALTER TABLE sysstatus REORGANIZE PARTITION P" + today + " INTO (PARTITION P" + y + " VALUES LESS THAN ("
					+ (Integer.parseInt(y) + 1) + "), PARTITION P" + today + " VALUES LESS THAN (" + (Integer.parseInt(today) + 1) + "))");
			st.execute("CREATE TEMPORARY TABLE t AS SELECT * FROM sysstatus WHERE hostname='" + host(0) + "'");
			st.execute("UPDATE t SET dayno=" + y + ", monthno=" + DateUtils.format("yyyyMM", yday) + ", time=time - INTERVAL 1 DAY");
			st.execute("INSERT INTO sysstatus SELECT * FROM t");
		}
		startDaemonOnNode();
		waitFor("f_sysstatus_pd of " + y, () -> count("SELECT COUNT(0) FROM f_sysstatus_pd WHERE dayno=" + y + " AND hostname='" + host(0) + "'") > 0);
		assertNotEquals(0, count("SELECT COUNT(0) FROM f_sysstatus_pd PARTITION (P" + y + ")"));
		// summaryData 读 DBSummary 的汇总表(f_sysstatus_pd); tsType=4: 按天, 最近7天
		List<Map<String, Object>> sum = (List<Map<String, Object>>) ok(http("/metrics/get/summaryData?tableName=sysstatus&tsType=4&hostName=" + host(0), null));
		assertEquals("" + sum, host(0), sum.get(0).get("hostname"));
		// 当天的网卡数据去掉一个维度(网卡名)后在外层按其余维度重新汇总
		sum = (List<Map<String, Object>>) ok(http("/metrics/get/summaryData?tableName=sysnetdev&tsType=3&excludeDims=ifname&hostName=" + host(0), null));
		assertEquals("" + sum, host(0), sum.get(0).get("hostname"));
		// avg_sysread: its column "read" is an SQL keyword
		Object idx = ok(http("/metrics/get/indexData?indexNames=max_syscpu,avg_sysread&hostName=" + host(0), null));
		assertTrue("" + idx, ("" + idx).contains("max_syscpu") && ("" + idx).contains("avg_sysread"));
		// several hosts: grouped by host name, each index per host
		idx = ok(http("/metrics/get/indexData?indexNames=max_syscpu,avg_sysread&hostName=" + host(0) + ",n99", null));
		assertTrue("" + idx, ((Map<String, Object>) ((Map<String, Object>) idx).get("avg_sysread")).containsKey(host(0)));
		// 按月(6位 startDateNo)查询过去的数据: 汇总表中昨天所在的月
		idx = ok(http("/metrics/get/indexData?indexNames=max_syscpu&hostName=" + host(0) + "&startDateNo=" + DateUtils.format("yyyyMM", yday), null));
		assertNotEquals("" + idx, null, ((Map<String, Object>) idx).get("max_syscpu"));
	}
}
