package com.ixnevex.jcg.sobeyhive.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Assume;

/**
 * A cluster as a user runs it: ZooKeeper in-process on the shipped zk.connect (sbin/installer, run by the daemon's
 * routes, reads the same installer.properties), test hosts n2.. from bin/testhosts, settings for the whole cluster in
 * the ZooKeeper base node (as /deploy/refreshSysConfig writes them) and the daemon as Deployactor -start runs it.
 * A tiny app of the tests' own ("tiny", versions 1.0 and 1.1) is the cluster's app: its role is added to a copy of the
 * shipped init.cfg and templates, its packages are made here.
 */
public class TestCluster {
	public static final long WAIT = 240000;
	public static File home;
	public static File dir;
	public static String rootPass;
	public static DaemonMaster daemon;
	static ZooKeeperServer zkServer;
	static ServerCnxnFactory zkFactory;

	/** 第 i 台测试主机(从0起)的主机名与IP: bin/testhosts 的 TESTHOSTS_FIRST(默认 2) 起 nK / 127.0.0.K */
	public static String host(int i) {
		return "n" + (first() + i);
	}

	public static String ip(int i) {
		return "127.0.0." + (first() + i);
	}

	static int first() {
		String f = System.getenv("TESTHOSTS_FIRST");
		return f == null || f.isEmpty() ? 2 : Integer.parseInt(f);
	}

	/** 测试主机 host(0).. 与 ZooKeeper; 没有 root 口令(SOBEYHIVE_ROOT_PASS)或 sshd 时跳过 */
	public static void start(int hosts) throws Exception {
		rootPass = System.getenv("SOBEYHIVE_ROOT_PASS");
		Assume.assumeTrue("SOBEYHIVE_ROOT_PASS is not set", rootPass != null && !rootPass.isEmpty());
		Assume.assumeTrue("no sshd", new File("/usr/sbin/sshd").exists());
		home = new File("..").getCanonicalFile();
		dir = Files.createTempDirectory("sobeyhive-test").toFile();
		assertEquals(0, run(null, "bin/testhosts", "start", "" + hosts));
		File zkDir = new File(dir, "zk");
		zkServer = new ZooKeeperServer(zkDir, zkDir, 2000);
		String[] zk = SysConfig.getZkUrl().split(":");
		zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(zk[0], Integer.parseInt(zk[1])), 100);
		zkFactory.startup(zkServer);
		Properties conf = SysConfig.getConf();
		conf.setProperty("install.home", home.getPath());
		conf.setProperty("host.ip", "127.0.0.1");
		// 本机不是集群主机: 进程内 daemon 不采集本机资源(dstat)
		conf.setProperty("system.resources.flush.interval", "0");
		conf.setProperty("deployactor.metrics.output.file.url", new File(dir, "metrics").getPath());
		tinyApp();
		setClusterConf("install.config.dir", new File(dir, "conf").getPath(), "node.first.init.apps", "tiny",
				"node.add.init.apps", "");
	}

	/** 集群配置写入 ZooKeeper 基础节点(daemon 与 sbin/installer 启动时读取) */
	public static void setClusterConf(String... kv) throws IOException {
		ZkClient zk = new ZkClient(SysConfig.getZkUrl(), 30000, 10000, new BytesPushThroughSerializer());
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> conf = zk.exists(com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant.BASE_NODE)
					? JsonZkSerializer.objectMapper.readValue((byte[]) zk.readData(com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant.BASE_NODE), Map.class)
					: new java.util.HashMap<String, Object>();
			for (int i = 0; i < kv.length; i += 2) {
				conf.put(kv[i], kv[i + 1]);
				SysConfig.getConf().setProperty(kv[i], kv[i + 1]);
			}
			zk.createPersistent(com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant.BASE_NODE, true);
			zk.writeData(com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant.BASE_NODE, JsonZkSerializer.objectMapper.writeValueAsBytes(conf));
		} finally {
			zk.close();
		}
	}

	/** tiny 应用: 安装包(tiny/tiny-1.0.tar.gz, tiny-1.1.tar.gz), 其角色加到发布的 init.cfg, 安装源加到模板 */
	static void tinyApp() throws Exception {
		File pkgs = new File(dir, "pkgs"), conf = new File(dir, "conf");
		new File(pkgs, "tiny").mkdirs();
		conf.mkdirs();
		for (String ver : new String[] { "1.0", "1.1" }) {
			tinyPackage(ver);
		}
		File res = new File(home, "001_sobeyhive/src/main/resources");
		write(new File(conf, "init.cfg"), read(new File(res, "init.cfg")) + "\napp.roles=zookeeper,tiny\napp.tiny.versions=1.0,1.1\n"
				+ "app.tiny.install.rule=${APP_HOME}/bin/install.sh\napp.tiny.start.rule=${APP_HOME}/bin/start_tiny.sh\n"
				+ "app.tiny.stop.rule=${APP_HOME}/bin/stop_tiny.sh\napp.tiny.check.rule=${APP_HOME}/bin/check_tiny.sh\n"
				+ "app.tiny.uninstall.rule=${APP_HOME}/bin/stop_tiny.sh\nupgrad.roles=tiny\n"
				+ "upgrad.tiny.upgrad.rule=${APP_BASE}/tiny-${FROM_VERSION}/bin/stop_tiny.sh; ${APP_HOME}/bin/start_tiny.sh\n"
				+ "upgrad.tiny.rollback.rule=${APP_HOME}/bin/stop_tiny.sh; ${APP_BASE}/tiny-${FROM_VERSION}/bin/start_tiny.sh\n");
		for (String tmpl : new String[] { "cluster.1.cfg", "cluster.3.cfg" }) {
			write(new File(conf, tmpl), read(new File(res, tmpl)) + "\napp.src.path.base=" + pkgs + "\n");
		}
	}

	/** tiny 的安装包 pkgs/tiny/tiny-VER.tar.gz: 启动后运行 sleep 100VER(去掉点) */
	public static void tinyPackage(String ver) throws Exception {
		File bin = new File(dir, "tiny-" + ver + "/bin");
		bin.mkdirs();
		write(new File(bin, "install.sh"), "echo installed tiny-" + ver + "\n");
		write(new File(bin, "start_tiny.sh"), "cd $(dirname $0)/..; nohup sleep 100" + ver.replace(".", "") + " >/dev/null 2>&1 &\necho $! > tiny.pid\n");
		write(new File(bin, "stop_tiny.sh"), "cd $(dirname $0)/..; [ ! -f tiny.pid ] || kill $(cat tiny.pid); rm -f tiny.pid\n");
		write(new File(bin, "check_tiny.sh"), "cd $(dirname $0)/..; [ -f tiny.pid ] && kill -0 $(cat tiny.pid)\n");
		assertEquals(0, run(dir, "tar", "czf", "pkgs/tiny/tiny-" + ver + ".tar.gz", "tiny-" + ver));
	}

	/** 第一台主机 host(0) 建集群(-node -add, 安装 tiny), 再启动 daemon */
	public static void initClusterAndStartDaemon() throws Exception {
		assertEquals(0, installer("-node", "-add", host(0) + ":" + ip(0) + ":" + rootPass));
		startDaemon();
	}

	public static void startDaemon() throws Exception {
		daemon = new DaemonMaster(false);
		daemon.setDeployactorService();
		Thread t = new Thread(() -> {
			try {
				daemon.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "daemon");
		t.setDaemon(true);
		t.start();
		waitFor("daemon is master", () -> daemon.serviceIsInited() && daemon.isMaster());
	}

	/**
	 * daemon (Deployactor -start) 运行在测试主机 host(i) 内, 如集群主机上的 deploy 服务: 本机命令、应用状态与主机资源都是该主机的.
	 * 用发布的 installer.properties; uiPort>0 时该 daemon 改用 ui.port=uiPort (https、代理端口随后两个), 与别的主机上的 daemon 不冲突
	 */
	public static void startHostDaemon(int i, int uiPort) throws Exception {
		File conf = new File(dir, "daemon-" + ip(i));
		conf.mkdirs();
		String props = read(new File(home, "001_sobeyhive/target/classes/installer.properties"));
		if (uiPort > 0) {
			props = props.replaceAll("(?m)^ui\\.port=.*$", "ui.port=" + uiPort).replaceAll("(?m)^ui\\.https\\.port=.*$", "ui.https.port=" + (uiPort + 1))
					.replaceAll("(?m)^proxy\\.socket\\.port=.*$", "proxy.socket.port=" + (uiPort + 2));
		}
		write(new File(conf, "installer.properties"), props);
		String cp = conf + ":" + home + "/001_sobeyhive/target/classes:" + read(new File(home, "001_sobeyhive/target/classpath.txt")).trim();
		ProcessBuilder pb = new ProcessBuilder(home + "/bin/testhosts", "exec", ip(i), "bash", "-c",
				". /etc/bashrc; cd " + home + " && exec java -cp " + cp + " com.ixnevex.jcg.sobeyhive.deployactor.Deployactor -start")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "daemon-" + ip(i) + ".log")));
		// its docker is the host's (as over ssh)
		pb.environment().remove("DOCKER_STUB_ROOT");
		pb.environment().remove("DOCKER_STUB_REGISTRY");
		pb.start();
	}

	/** 等 host(i) 上的 daemon 成为 master 并应答路由 (get/master 之外的路由在其服务初始化后才应答, 如 api) */
	public static void waitMasterOn(int i) throws Exception {
		waitFor("daemon on " + host(i) + " serves", () -> {
			try {
				return host(i).equals(((Map<?, ?>) ok(http("/deploy/get/master", null))).get("hostName"))
						&& Integer.valueOf(0).equals(http("/deploy/api", null).get("code"));
			} catch (Throwable e) {
				return false;
			}
		});
	}

	/** 镜像 name:version 的 docker save 文件(只有 manifest.json, docker 替身据此导入), 写到 dir/tarGz */
	public static void imageFile(String tarGz, String name, String version) throws Exception {
		File img = new File(dir, name + "-img");
		img.mkdirs();
		write(new File(img, "manifest.json"), "[{\"Config\":\"" + name + version.replace(".", "") + ".json\",\"RepoTags\":[\"" + name + ":"
				+ version + "\"],\"Layers\":[]}]");
		assertEquals(0, run(dir, "tar", "czf", tarGz, "-C", img.getName(), "manifest.json"));
	}

	public static void stop() throws Exception {
		if (daemon != null) {
			daemon.stop();
		}
		if (zkFactory != null) {
			zkFactory.shutdown();
			zkServer.shutdown();
		}
		run(null, "bin/testhosts", "stop");
	}

	/** sbin/installer deploy ARGS..., 如 daemon 的路由所运行 */
	public static int installer(String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = "sbin/installer";
		cmd[1] = "deploy";
		System.arraycopy(args, 0, cmd, 2, args.length);
		return run(null, cmd);
	}

	/** 在本机运行命令(目录: 安装程序目录), 输出写入测试日志 */
	public static int run(File cwd, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd == null ? home : cwd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir == null ? new File("target") : dir, "run.log")));
		System.out.println("run: " + Arrays.toString(cmd));
		return pb.start().waitFor();
	}

	/** 在测试主机内运行 shell 命令, 返回输出 */
	public static String onHost(String host, String shell) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(home + "/bin/testhosts", "exec", host, "bash", "-c", ". /etc/bashrc; " + shell)
				.redirectErrorStream(true);
		// the docker stand-in of a host keeps its state in the host (surefire moves only the daemon's, see pom.xml)
		pb.environment().remove("DOCKER_STUB_ROOT");
		pb.environment().remove("DOCKER_STUB_REGISTRY");
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		p.waitFor();
		return out.toString("UTF-8").trim();
	}

	/** HTTP 调用 daemon 的路由, body 为 null 时 GET; 返回整个应答 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> http(String path, String body) throws IOException {
		return JsonZkSerializer.objectMapper.readValue(httpText(path, body), Map.class);
	}

	/** HTTP 调用 daemon 的路由(应答为文本或 JSON 的 /config/、/install/ 等), body 为 null 时 GET; 返回应答文本 */
	public static String httpText(String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + SysConfig.getConf().getProperty("ui.port") + path).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(120000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}

	/** 应答 code 为 0 时返回 result */
	public static Object ok(Map<String, Object> res) {
		assertEquals("" + res, 0, res.get("code"));
		return res.get("result");
	}

	/** 等路由 api 的后台部署任务(sbin/installer deploy ...)结束, 返回 /deploy/status 的 deployStatus[: errorMsg] */
	@SuppressWarnings("unchecked")
	public static String waitDeploy(String api) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			Map<String, Object> st = (Map<String, Object>) ok(http("/deploy/status", null));
			String status = "" + st.get("deployStatus");
			if (("" + st.get("deployTask")).startsWith(api + ":") && !status.equals("running") && !status.equals("starting")
					|| System.currentTimeMillis() > end) {
				return status + (st.get("errorMsg") == null ? "" : ": " + st.get("errorMsg"));
			}
			Thread.sleep(1000);
		}
	}

	/** 等待后台任务(AsyncThread)结束, 返回 deployStatus[: errorMsg] */
	@SuppressWarnings("unchecked")
	public static String waitAsync() throws Exception {
		waitFor("async task", () -> Boolean.FALSE.equals(((Map<String, Object>) ok(http("/deploy/status", null))).get("locked")));
		Map<String, Object> st = (Map<String, Object>) ok(http("/deploy/status", null));
		return st.get("deployStatus") + (st.get("errorMsg") == null ? "" : ": " + st.get("errorMsg"));
	}

	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.call()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	public static void write(File f, String s) throws IOException {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		f.setExecutable(true);
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
