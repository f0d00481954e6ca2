package com.ixnevex.jcg.sobeyhive.install.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProxyClient against a ProxyServer on a loopback port. The server only lets in the user it runs as, checked
 * against /etc/shadow, so this runs as root with root's password in SOBEYHIVE_ROOT_PASS (skipped without it).
 */
public class ProxyServerTest {
	static final int TIMEOUT = 20000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String password;
	int port;
	ProxyServer server;
	ProxyClient client;

	@Before
	public void setUp() throws IOException {
		password = System.getenv("SOBEYHIVE_ROOT_PASS");
		if (password == null || password.isEmpty()) {
			password = System.getProperty("sobeyhive.root.pass");
		}
		Assume.assumeTrue("SOBEYHIVE_ROOT_PASS is not set", password != null && !password.isEmpty());
		Assume.assumeTrue("ProxyServer logs in the user it runs as: run as root",
				"root".equals(System.getProperty("user.name")));
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		server = new ProxyServer(port);
		server.start();
	}

	@After
	public void tearDown() {
		if (client != null) {
			client.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			client = new ProxyClient("127.0.0.1", "root", password + "-wrong", port, TIMEOUT);
			fail("logged in with a wrong password");
		} catch (IOException e) {
			assertEquals("登录远程代理失败", e.getCause().getMessage());
		}
	}

	@Test
	public void runsCommandsAndTransfersFolders() throws Exception {
		client = new ProxyClient("127.0.0.1", "root", password, port, TIMEOUT);

		List<String> output = new ArrayList<String>();
		int res = client.run("echo hello; echo oops >&2; exit 3", new SshClient.SshClientExec() {
			@Override
			public void call(String line) {
				output.add(line);
			}
		}, false);
		assertEquals(3, res);
		assertEquals(Arrays.asList("hello", "oops"), output);

		// more than one 256k transfer block, and an empty file
		File local = tmp.newFolder("local");
		Files.write(new File(local, "a.txt").toPath(), "hello proxy\n".getBytes(StandardCharsets.UTF_8));
		File sub = new File(local, "sub");
		sub.mkdir();
		byte[] big = new byte[300 * 1024];
		new Random(7).nextBytes(big);
		Files.write(new File(sub, "b.bin").toPath(), big);
		Files.write(new File(sub, "empty").toPath(), new byte[0]);

		String remote = tmp.getRoot().getAbsolutePath() + "/remote";
		client.uploadFolder(local.getAbsolutePath(), remote);
		assertEquals(contents(local), contents(new File(remote)));

		File back = new File(tmp.getRoot(), "back");
		client.downloadFolder(back.getAbsolutePath(), remote);
		assertEquals(contents(local), contents(back));

		Map<String, String> listed = new TreeMap<String, String>();
		for (ProxyServer.FileAttr f : client.directoryList(remote, true)) {
			listed.put(f.path, f.isDir() ? "dir" : String.valueOf(f.size));
		}
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put(remote + "/a.txt", "12");
		expected.put(remote + "/sub", "dir");
		expected.put(remote + "/sub/b.bin", String.valueOf(big.length));
		expected.put(remote + "/sub/empty", "0");
		assertEquals(expected, listed);
	}

	/** relative path -> "dir", or length and SHA-256 of the file */
	static Map<String, String> contents(File dir) throws Exception {
		Map<String, String> res = new TreeMap<String, String>();
		Path root = dir.toPath();
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (p.equals(root)) {
					continue;
				}
				String rel = root.relativize(p).toString();
				if (Files.isDirectory(p)) {
					res.put(rel, "dir");
				} else {
					byte[] bs = Files.readAllBytes(p);
					StringBuilder sb = new StringBuilder(bs.length + " ");
					for (byte b : MessageDigest.getInstance("SHA-256").digest(bs)) {
						sb.append(String.format("%02x", b));
					}
					res.put(rel, sb.toString());
				}
			}
		}
		return res;
	}
}
