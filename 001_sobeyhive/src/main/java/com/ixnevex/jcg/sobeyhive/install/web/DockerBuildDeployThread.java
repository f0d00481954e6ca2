/*
 * Async deploy thread for a docker build task. Its log output goes to the given push buffer, and
 * its config comes from the build's taskConfig.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import java.util.List;

class DockerBuildDeployThread extends DeployServlet.AsyncDeployThread {
	private final DeployServlet.TaskDockerBuild build;
	private final LogBufferPush log;
	DockerBuildDeployThread(DeployServlet.TaskDockerBuild build, List hosts, LogBufferPush log) {
		super(hosts);
		this.build = build;
		this.log = log;
	}
	@Override
	// AsyncThread's constructor asks before log is set
	public LogBufferPush getLogPush() {return log == null ? super.getLogPush() : log;}
	/**
	 * The failure runnable reads errorMsg through this method, so it sees the build's own config.
	 */
	@Override
	public DeployServlet.DeployTaskConfig getConfig() {return build.taskConfig;}
}
