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
	public LogBufferPush getLogPush() {return log;}
	@Override
	public DeployServlet.DeployTaskConfig getConfig() {return build.taskConfig;}
}
