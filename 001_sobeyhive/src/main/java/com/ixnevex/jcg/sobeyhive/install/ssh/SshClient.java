/*
 * Abstract base for SSH clients that keeps only the host name and lets run calls default to no
 * callback with printing on. It also defines SshClientExec, a callback that receives output lines
 * and then the final exit status through end.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.jcraft.jsch.ChannelExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;

import java.io.IOException;

public abstract class SshClient {
	final String hostName;

	public static abstract class SshClientExec {
		public abstract void call(String line) throws IOException;

		public void call(byte[] bt, int len) throws IOException {
		}

		public boolean isPrint() {
			return false;
		}

		/**
		 * -2 marks that no end call has recorded an exit status yet.
		 */
		protected int res = -2;

		public int end(ChannelExec openChannel) throws IOException {
			res = openChannel.getExitStatus();
			return res;
		}

		public int end(int res) {
			this.res = res;
			return res;
		}
	}

	/**
	 * The constructors store only the host name; credentials, port and timeout are left to
	 * subclasses.
	 */
	public SshClient(ClusterConfigPo.HostPO host, int timeout) throws IOException {
		this.hostName = host.hostName;
	}

	public SshClient(String host, String user, String psw, int port) throws IOException {
		this(host, user, psw, port, 30000);
	}

	public SshClient(String host, String user, String psw, int port, int timeout) throws IOException {
		this.hostName = host;
	}

	public int run(String command) throws IOException {
		return run(command, null);
	}

	public int run(String command, SshClientExec call) throws IOException {
		return run(command, call, true);
	}

	public abstract int run(String command, SshClientExec call, boolean print) throws IOException;

	public abstract String exec(String command) throws IOException;



	public abstract void close();

	public static void close(ChannelExec openChannel) {
		if (openChannel != null) {
			if (!openChannel.isClosed())
				openChannel.disconnect();
		}
	}

}
