/*
 * Runs shell commands on a remote host over one password-authenticated JSch session opened in the
 * constructor. run and exec each open a fresh exec channel per command under a shared lock. run
 * streams output lines to a callback or the log and returns the exit status, or the callback's end
 * result. exec gathers the output into a string. The static helpers create a client, run one
 * command and close it, turning failures into an error message or -1.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class RemoteSshClient extends SshClient {

	Session session = null;
	JSch jsch = new JSch();
	Object mutex = new Object();
	public RemoteSshClient(ClusterConfigPo.HostPO host, int timeout) throws IOException {
		// Logs in as root on port 22 using the host's rootPass.
		this(host.hostName, "root", host.rootPass, 22, timeout);
	}

	public RemoteSshClient(String host, String user, String psw, int port) throws IOException {
		this(host, user, psw, port, 30000);
	}

	public RemoteSshClient(String host, String user, String psw, int port, int timeout) throws IOException {
		super(host, user, psw, port, timeout);
		try {
			session = jsch.getSession(user, host, port);
			session.setTimeout(timeout);
			Properties config = new Properties();
			// With host key checking off, unknown host keys are accepted without a known_hosts
			// entry.
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(psw);
			session.connect();
		} catch (Exception e) {
			LogUtils.error("ssh to host:" + host + "  user:" + user + " failed error:" + e.getMessage());
			throw new IOException(e);
		}
	}

	/**
	 * The session is shared, so the mutex lets only one command run on it at a time; exec takes
	 * the same lock.
	 */
	@Override
	public int run(String command, SshClientExec call, boolean print) throws IOException {
		synchronized (mutex) {
			ChannelExec openChannel = null;
			try {
				String buf = null;
				// Redirects stderr so that error output reaches the same reader as normal output.
				command += " 2>&1 ";
				if (print) {
					// The length includes the appended redirection. Commands of 256 chars or more
					// are logged as their first 100 chars plus "...", with the full text at debug
					// level.
					if (command.length() < 256) {
						if (call != null && call.isPrint())
							call.call("host:" + this.hostName + " begin exec: " + command);
						else
							LogUtils.info("host:" + this.hostName + " begin exec: " + command);
					} else {
						if (call != null && call.isPrint()) {
							call.call("host:" + this.hostName + " begin exec: " + command.substring(0, 100) + "...");
						} else {
							LogUtils.info("host:" + this.hostName + " begin exec: " + command.substring(0, 100) + "...");
						}
						LogUtils.debug(command);
					}
				}
				openChannel = (ChannelExec) session.openChannel("exec");
				openChannel.setCommand(command);

				InputStream in = null;
				// Polls every 10 ms until the channel hands out a stream.
				while (in == null) {
					in = openChannel.getInputStream();
					if (in == null)
						ToolUtil.sleep(10);
				}
				openChannel.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				openChannel.run();
				// Reads until the remote side closes its output. With a callback, every line,
				// blank ones included, goes to it; otherwise only non-empty lines are logged.
				while ((buf = reader.readLine()) != null) {
					if (call != null) {
						call.call(buf);
					} else if (!buf.equals(""))
						LogUtils.info(hostName + ": " + buf + "\n");
				}
				reader.close();
				// A short pause before reading the status, because JSch reports -1 while the exit
				// status is still unknown.
				ToolUtil.sleep(100);
				int _exitStatus = openChannel.getExitStatus();
				if (print) {
					if (command.length() < 256) {
						if (call != null && call.isPrint())
							call.call("host:" + this.hostName + " end exec: " + command + "   res:" + _exitStatus);
						else
							LogUtils.info("host:" + this.hostName + " end exec: " + command + "   res:" + _exitStatus);
					} else {
						if (call != null && call.isPrint())
							call.call("host:" + this.hostName + " end exec: " + command.substring(0, 100) + "..." + "   res:" + _exitStatus);
						else {
							LogUtils.info("host:" + this.hostName + " end exec: " + command.substring(0, 100) + "..." + "   res:" + _exitStatus);
							LogUtils.debug(command);
						}
					}
				}
				// A callback can change the result through end; the base implementation just
				// records and returns the status.
				if (call != null) {
					return call.end(_exitStatus);
				} else
					return _exitStatus;
			} catch (JSchException | IOException e) {
				throw new IOException(e);
			} finally {
				// The channel is disconnected on every path, while the session stays open for the
				// next command.
				if (openChannel != null) {
					if (!openChannel.isClosed())
						openChannel.disconnect();
				}
			}
		}
	}

	/**
	 * No stderr redirection is added, so only standard output is collected. The exit status is
	 * logged but not returned, and the output is returned whatever the status.
	 */
	@Override
	public String exec(String command) throws IOException {
		synchronized (mutex) {

			String result = "";
			ChannelExec openChannel = null;
			try {
				String buf = null;
				openChannel = (ChannelExec) session.openChannel("exec");
				LogUtils.info("host:" + this.hostName + " begin exec: " + command);
				openChannel.setCommand(command);
				openChannel.connect();
				InputStream in = null;
				while (in == null) {
					in = openChannel.getInputStream();
					if (in == null)
						ToolUtil.sleep(10);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				openChannel.start();
				while ((buf = reader.readLine()) != null) {
					result += new String(buf.getBytes("gbk"), "UTF-8") + "\n";
				}
				reader.close();
				ToolUtil.sleep(100);
				int _exitStatus = openChannel.getExitStatus();
				LogUtils.info("host:" + this.hostName + " end exec: " + command + "   res:" + _exitStatus);
				return result;
			} catch (JSchException | IOException e) {
				throw new IOException(e);
			} finally {
				if (openChannel != null) {
					if (!openChannel.isClosed())
						openChannel.disconnect();
				}
			}
		}
	}

	public static void close(ChannelExec openChannel) {
		if (openChannel != null) {
			if (!openChannel.isClosed())
				openChannel.disconnect();
		}
	}

	@Override
	public void close() {
		// Disconnect errors are swallowed, and the session reference is cleared in every case.
		try {
			if (session != null && session.isConnected())
				session.disconnect();
		} catch (Throwable e) {

		} finally {
			session = null;
		}
	}

	/**
	 * On failure, returns the exception message in place of the command output.
	 */
	public static String exec(String host, String user, String psw, int port, String command) {
		RemoteSshClient client = null;
		try {
			client = new RemoteSshClient(host, user, psw, port);
			return client.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} finally {
			if (client != null)
				client.close();
		}
	}

	/**
	 * Returns -1 when connecting or running fails.
	 */
	public static int run(String host, String user, String psw, int port, String command) {
		RemoteSshClient client = null;
		try {
			client = new RemoteSshClient(host, user, psw, port);
			return client.run(command);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (client != null)
				client.close();
		}
	}

	public static void main(String[] args) {
		String command = "echo 1 " + '\n' + "rm -rf /app/ins/weblogs/*" + '\n' + "rm -rf /app/ins/weblogs" + '\n';
		int exec = run("203.0.113.36", "root", "<password>", 22, command);
		System.out.println(exec);
	}

}
