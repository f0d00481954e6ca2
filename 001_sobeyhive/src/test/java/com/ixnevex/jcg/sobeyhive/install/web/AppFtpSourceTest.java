package com.ixnevex.jcg.sobeyhive.install.web;

import static com.ixnevex.jcg.sobeyhive.install.TestCluster.host;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.installer;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.ip;
import static com.ixnevex.jcg.sobeyhive.install.TestCluster.onHost;
import static org.junit.Assert.assertEquals;

import com.ixnevex.jcg.sobeyhive.install.TestCluster;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An app package from an ftp:// source (app.src.path.base of the cluster template): Debian's vsftpd serves the tiny
 * packages to anonymous users on a free loopback port, the first node add installs tiny from it.
 */
public class AppFtpSourceTest {
	static Process vsftpd;

	@BeforeClass
	public static void setUp() throws Exception {
		Assume.assumeTrue("no vsftpd", new File("/usr/sbin/vsftpd").exists());
		TestCluster.start(1);
		File root = new File(TestCluster.dir, "ftproot"), pkgs = new File(root, "tiny");
		pkgs.mkdirs();
		for (File f : new File[] { TestCluster.dir, root, pkgs }) {
			f.setReadable(true, false);
			f.setExecutable(true, false);
		}
		for (File f : new File(TestCluster.dir, "pkgs/tiny").listFiles()) {
			Files.copy(f.toPath(), new File(pkgs, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			new File(pkgs, f.getName()).setReadable(true, false);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = new File(TestCluster.dir, "vsftpd.conf");
		TestCluster.write(conf, "listen=YES\nlisten_address=127.0.0.1\nlisten_port=" + port + "\nbackground=NO\n"
				+ "anonymous_enable=YES\nno_anon_password=YES\nanon_root=" + root + "\nlocal_enable=NO\nwrite_enable=NO\n"
				+ "pasv_enable=YES\npasv_address=127.0.0.1\nsecure_chroot_dir=/var/run/vsftpd/empty\n"
				+ "seccomp_sandbox=NO\nisolate=NO\nisolate_network=NO\n");
		new File("/var/run/vsftpd/empty").mkdirs();
		vsftpd = new ProcessBuilder("/usr/sbin/vsftpd", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(TestCluster.dir, "vsftpd.log")).start();
		for (String tmpl : new String[] { "cluster.1.cfg", "cluster.3.cfg" }) {
			File f = new File(TestCluster.dir, "conf/" + tmpl);
			TestCluster.write(f, TestCluster.read(f).replaceAll("(?m)^app\\.src\\.path\\.base=.*$",
					"app.src.path.base=ftp://anonymous:sobeyhive@127.0.0.1:" + port + "/"));
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (vsftpd != null) {
			vsftpd.destroy();
		}
		TestCluster.stop();
	}

	@Test
	public void firstNodeAddInstallsTinyFromFtp() throws Exception {
		assertEquals(0, installer("-node", "-add", host(0) + ":" + ip(0) + ":" + TestCluster.rootPass));
		assertEquals("running", onHost(host(0), "pgrep -x -f 'sleep 10011' >/dev/null && echo running || echo stopped"));
	}
}
