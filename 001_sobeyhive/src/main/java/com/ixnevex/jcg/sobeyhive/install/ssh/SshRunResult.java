/*
 * Collects per-host outcomes from tasks that may run concurrently, which is why addRes is
 * synchronized.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SshRunResult {

	public IOException e;
	public String hostName;
	Map<String, Boolean> comHost = new HashMap<String, Boolean>();
	Map<String, Throwable> errorMsg = new HashMap<String, Throwable>();

	public synchronized void addRes(String hostName, Throwable e, boolean flag) {
		comHost.put(hostName, flag);
		if (e != null)
			errorMsg.put(hostName, e);
	}

	/**
	 * Returns the hosts in all that have not reported yet, comma-joined, and each element must be
	 * a String or a HostPO. Example: all = [a, b, c] with only a reported gives "b,c".
	 */
	public String getRunHost(Collection all) {
		String res = "";

		for (Object h : all) {
			if (h instanceof String) {
				if (!comHost.containsKey(h))
					res += "," + h;
			} else {
				ClusterConfigPo.HostPO host = (ClusterConfigPo.HostPO) h;
				if (!comHost.containsKey(host.hostName))
					res += "," + host.hostName;
			}
		}
		if (res.length() > 0)
			return res.substring(1);
		else
			return "";
	}

	/**
	 * Counts the hosts that have reported, failures included.
	 */
	public int getRes() {
		return comHost.size();
	}

	public Map<String, Boolean> getResult() {
		return comHost;
	}

	public Map<String, Throwable> getExpcetion() {
		return errorMsg;
	}
}
