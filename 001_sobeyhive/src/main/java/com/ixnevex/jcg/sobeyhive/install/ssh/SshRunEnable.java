/*
 * Wraps a per-host task so that running it on a thread always records success or failure for that
 * host in a shared SshRunResult.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import java.io.IOException;

public abstract class SshRunEnable implements Runnable {

	protected final SshRunResult runRes;
	public final String hostName;

	public SshRunEnable(SshRunResult res, String hostName) {
		runRes = res;
		this.hostName = hostName;
	}

	public SshRunResult getRunRes() {
		return runRes;
	}

	public abstract void exec() throws Throwable;

	@Override
	public void run() {
		boolean res = false;
		Throwable e = null;
		try {
			exec();
			res = true;
		} catch (Throwable ex) {
			e = ex;
			// Any Throwable is wrapped; with several failures, the last host to fail overwrites e
			// and hostName.
			runRes.e = new IOException(ex);
			runRes.hostName = hostName;
		} finally {
			runRes.addRes(hostName, e, res);
		}
	}

}
