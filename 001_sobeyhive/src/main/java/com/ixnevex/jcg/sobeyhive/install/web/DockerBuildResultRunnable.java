/*
 * Failure counterpart to the refresh runnable. It writes one install order log per host with
 * status 1 and the error message from the install thread's config.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;

import java.io.IOException;
import java.util.List;

class DockerBuildResultRunnable implements DeployServlet.AsyncRunnable {
	private final String appName;
	private final List hosts;
	private final long dateTime;
	private final String user;
	private final DeployServlet.DeployCommand insApp;
	private final DeployServlet.AsyncDeployThread insThread;
	DockerBuildResultRunnable(String appName, List hosts, long dateTime, String user, DeployServlet.DeployCommand insApp, DeployServlet.AsyncDeployThread insThread) {
		this.appName = appName; this.hosts = hosts; this.dateTime = dateTime;
		this.user = user; this.insApp = insApp; this.insThread = insThread;
	}
	@Override
	public Object run() throws IOException {
		for (Object host:hosts) {
			String hostName = (String) host;
			// errorMsg is read at run time, not at construction, so it holds whatever the failed
			// thread's config recorded by then. Each host gets the same message.
			DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 1, insThread.getConfig().errorMsg);
		}
		return "";
	}
}
