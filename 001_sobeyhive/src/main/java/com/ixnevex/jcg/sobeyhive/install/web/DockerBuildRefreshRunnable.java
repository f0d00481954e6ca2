/*
 * Success step after a docker build install. It refreshes the app's config tracker held by the
 * master, then writes one install order log per host with status 0 and an empty error message.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;

import java.io.IOException;
import java.util.List;

class DockerBuildRefreshRunnable implements DeployServlet.AsyncRunnable {
	private final List hosts;
	private final long dateTime;
	private final String user, appName;
	private final DeployServlet.DeployCommand insApp;
	private final DaemonMaster master;
	DockerBuildRefreshRunnable(DaemonMaster master, String appName, List hosts, long dateTime, String user, DeployServlet.DeployCommand insApp) {
		this.master = master; this.appName = appName; this.hosts = hosts;
		this.dateTime = dateTime; this.user = user; this.insApp = insApp;
	}
	@Override
	public Object run() throws IOException {
		master.zkAppsTracker.refreshAppConfigZkTracker(appName);
		// 每台主机记录一条安装成功的指令日志
		for (Object host:hosts) {
			// hosts is a raw List and each element is cast to String. A non-String element throws
			// ClassCastException and skips the remaining hosts.
			String hostName = (String) host;
			DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 0, "");
		}
		// The empty string is the runnable's only result. The work is in the side effects above.
		return "";
	}
}
