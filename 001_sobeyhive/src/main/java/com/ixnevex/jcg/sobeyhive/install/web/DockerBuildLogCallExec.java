/*
 * Passes each line the SSH executor hands to call into DeployServlet.writeDeployLog, so remote
 * command output lands in the given log buffer.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;

import java.io.IOException;

class DockerBuildLogCallExec extends SshClient.SshClientExec {
	private final LogBufferPush log;
	DockerBuildLogCallExec(LogBufferPush log) {this.log = log;}
	@Override
	public void call(String line) throws IOException {DeployServlet.writeDeployLog(log, line);}
}
