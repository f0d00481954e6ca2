package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppConfigTest {

	static final String INIT = "src/test/resources/cluster/init.cfg";
	static final String USER = "src/test/resources/cluster/cluster.cfg";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ClusterConfigPo read(String init, String user) throws IOException {
		ClusterConfigPo cfg = new ClusterConfigPo(false);
		AppConfig.readClusterConfig(cfg, init, user);
		return cfg;
	}

	/** 主机、按依赖排序的安装应用(版本、主机、目录) */
	static String summary(ClusterConfigPo cfg) {
		StringBuilder sb = new StringBuilder();
		for (ClusterConfigPo.HostPO host : cfg.clusterHosts) {
			sb.append(host.hostName).append('=').append(host.ip).append(':').append(host.rootPass).append(' ');
		}
		for (AppRolePO app : cfg.userAppClusterRoleOrder) {
			sb.append(app.appName).append('-').append(app.version).append(app.hosts).append(app.appHome).append(' ');
		}
		return sb.toString().trim();
	}

	/** 把 file 中的 from 换成 to，写到临时文件 */
	String variant(String file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		assertTrue(from, text.contains(from));
		File out = tmp.newFile();
		Files.write(out.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return out.getPath();
	}

	@Test
	public void readsHostsAppsAndDependOrder() throws IOException {
		ClusterConfigPo cfg = read(INIT, USER);
		assertEquals("node1=127.0.0.11:pw1 node2=127.0.0.12:pw2 "
				+ "zookeeper-3.4.6[node1]/sobeyhive/app/zookeeper-3.4.6 web-1.0[node1, node2]/sobeyhive/app/web-1.0", summary(cfg));
		assertEquals("[1.0, 1.1]", cfg.configAppRoleMaps.get("web").versions.toString());
	}

	/** app.应用.home 指定安装目录的应用同样要安装 */
	@Test
	public void writtenConfigReadsBack() throws IOException {
		ClusterConfigPo cfg = read(INIT, USER);
		String init = new File(tmp.getRoot(), "init.cfg").getPath();
		String user = new File(tmp.getRoot(), "cluster.cfg").getPath();
		cfg.writeInitConfig(init);
		cfg.writeUserConfig(user);
		assertEquals(summary(cfg), summary(read(init, user)));
	}

	/** 安装时间记录之后的键照常读入; app.应用.home 指定安装目录的应用同样要安装 */
	@Test
	public void keysAfterInstallTimeAndAppHome() throws IOException {
		String user = variant(USER, "app.web.version=1.0", "install_success_time=2026-12-01 10:00:00\napp.web.version=1.0\napp.web.home=/opt/web");
		assertEquals("node1=127.0.0.11:pw1 node2=127.0.0.12:pw2 "
				+ "zookeeper-3.4.6[node1]/sobeyhive/app/zookeeper-3.4.6 web-1.0[node1, node2]/opt/web", summary(read(INIT, user)));
	}

	@Test
	public void badConfigThrows() throws IOException {
		assertConfigError(variant(INIT, "app.roles=", "#"), USER, "app.roles");
		assertConfigError(variant(INIT, "app.zookeeper.versions=3.4.6", ""), USER, "app.zookeeper.versions");
		assertConfigError(variant(INIT, "app.zookeeper.versions=", "app.zookeeper.dependRoles=web\napp.zookeeper.versions="), USER, "web -> zookeeper -> web");
		assertConfigError(INIT, variant(USER, "app.zookeeper.install.hosts=0", "app.zookeeper.install.hosts=node9"), "node9");
		assertConfigError(INIT, variant(USER, "127.0.0.12", "127.0.0.11"), "IP");
	}

	static void assertConfigError(String init, String user, String inMessage) throws IOException {
		try {
			read(init, user);
			fail("no ConfigException for " + inMessage);
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(inMessage));
		}
	}
}
