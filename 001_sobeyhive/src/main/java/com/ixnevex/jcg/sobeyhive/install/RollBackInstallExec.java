/*
 * Rolls an installed cluster application back to an earlier version over SSH, then rewrites the
 * cluster config file so the recorded version matches. Each rollback first reloads and parses the
 * config through readyInstall. It then checks the current version and confirms on every host that
 * the rollback version was installed. Next it runs either a parallel rule, as one task per host,
 * or a grayscale rule, once from the first host. Only after the rule succeeds does
 * updateAppVersionConfig rewrite the version keys in the config file.
 */
package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.CommandPo;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ExecClusterOrder;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class RollBackInstallExec extends InstallExec {
	public final List<String> newHosts = new ArrayList<String>();
	final List<String> oldHosts = new ArrayList<String>();
	public RollBackInstallExec(DaemonMaster dm) {
		super(dm);
	}
	@Override
	public void close() {
		super.close();		
	}
	public void runRollback(List<String> appName,List<String> version,
			List<String> rollbackVer) throws IOException {
		runRollback(appName,version,rollbackVer,null);
	}
	/**
	 * The three lists are parallel, so index i of each describes one rollback. Apps run one after
	 * another, and the first failure throws and stops the apps after it.
	 */
	public void runRollback(List<String> appName,List<String> version,
			List<String> rollbackVer,SshClient.SshClientExec call) throws IOException {
		if (appName.size()!= version.size() ||version.size() !=rollbackVer.size() ){
			throw new ConfigException(LangConfig.getMsg("回滚列表中应用与版本数据不一致",1));
		}
		for (int i=0;i<appName.size();i++){
			runRollback(appName.get(i),version.get(i),rollbackVer.get(i),call);
		}
	}
	public void runRollback(String appName,String version,String rollbackVer) throws IOException  {
		runRollback(appName,version,rollbackVer,null);
	}
	public void runRollback(String appName,String version,String rollbackVer,SshClient.SshClientExec call) throws IOException  {
		runRollback(appName,version,rollbackVer,call,null);
	}
	public void runRollback(String appName,String version,String rollbackVer
			,SshClient.SshClientExec call,LogBufferPush pushThread) throws IOException {
		// 重新加载集群配置文件,重新解析集群配置.
		String configFile = SysConfig.getConfigFile();
		// readyInstall reloads the cluster config and returns the app names to act on; only a
		// single name is accepted here.
		List<String> appNames = readyInstall(appName,configFile);
		if (appNames==null || appNames.size()>1){
			throw new ConfigException(LangConfig.getMsg("一次只能回滚一个应用",2));
		}
		for(AppRolePO appPo : clusterConfig.userAppClusterRoleOrder){
			if (appNames != null){
				if (!appNames.contains(appPo.appName)){
					continue;
				}
			}
			// The version argument must equal the version currently installed. For example,
			// passing 2.0 while the config records 2.1 throws before any host is touched.
			if (!appPo.version.equals(version)) {
				throw new ConfigException(LangConfig.getMsg("应用",3)
						+ appName + LangConfig.getMsg("当前安装版本",4) + appPo.version
						+ LangConfig.getMsg("与回滚点版本",5) + version + LangConfig.getMsg("不一致",6));
			}			
			DeployServlet.writeDeployLog(pushThread,"开始回滚应用:"+appPo.appName );
			int appRoleType = this.clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);			
			UserAppUpgradRolePO appUp = new UserAppUpgradRolePO();
			appUp.version = appPo.version;
			appUp.appName = appPo.appName;
			// 升级类型
			if (clusterConfig.conf.containsKey("upgrad."+appPo.appName+".upgradType")){
				appUp.upgradType = clusterConfig.conf.get("upgrad."+appPo.appName+".upgradType");	
			}
		    // 灰度回滚命令
			appUp.rollbackRule = new CommandPo(clusterConfig.conf.get("upgrad."+appPo.appName+".rollback.rule"));
			// 并行回滚命令
			appUp.parallelRollbackRule = new CommandPo(clusterConfig.conf.get("upgrad."+appPo.appName+".parallelRollback.rule"));
			
			// The upgrade type picks the branch below, and the rule that branch needs must be
			// non-empty; any type other than grayscale or parallel is rejected.
			if (appUp.upgradType.equals("grayscale")){
				if (appUp.rollbackRule.toString().isEmpty()){
					throw new IOException("应用"+appPo.appName+" 未配置灰度回滚脚本");					
				}
			}else if (appUp.upgradType.equals("parallel")){
				if (appUp.parallelRollbackRule.toString().isEmpty()){
					throw new IOException("应用"+appPo.appName+" 未配置并行回滚脚本");					
				}
			}else{
				throw new IOException("应用"+appPo.appName+"升级类型配置错误");
			}
			// 所有主机上都必须存在回滚点版本.
			for (String hostName : appPo.hosts){
				// Lists the install directory and greps for "<app>-<rollbackVer>", for example
				// "web-1.5". A non-zero exit status on any host aborts the whole rollback.
				String checkCmd = "ls "+this.clusterConfig.appInstallAppPath+" | grep \""+
						appPo.appName+"-"+rollbackVer+"\"";			
				int res = this.sshClient.get(hostName).run(checkCmd, call);			
				if (res==0){
					continue;
				}else{
					throw new IOException("应用"+appPo.appName+"未在主机"+hostName+"上成功安装过，不能回滚");
				}
			}
			
			// The host of the first entry in appPo.hosts serves two roles: it is an argument to
			// the parallel rule and the only host that runs the grayscale rule.
			ClusterConfigPo.HostPO firstHost = this.clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
			
			if (appUp.upgradType.equals("parallel")){
				DeployServlet.writeDeployLog(pushThread," 开始并发回滚应用: "+appName);
				// Rewrites the current version to the rollback version in the app's profile
				// script. With version 2.0 and rollbackVer 1.5, the sed expression is s|2.0|1.5|.
				String envRollbackCmd = "sed -i -e \"s|"+appUp.version+"|"+rollbackVer + "|\"" + " /etc/profile.d/" + appName+".sh";
				final SshRunResult rollRes = new SshRunResult();
				final List<SshRunEnable>  runs = new ArrayList<SshRunEnable>(appPo.hosts.size());
				final ExecClusterOrder exec = new ExecClusterOrder(this);
				for (final String hostName : appPo.hosts){		
					// Each task records its outcome in the shared rollRes, which the wait loop
					// below polls for a count of finished hosts or an error.
					runs.add(new SshRunEnable(rollRes,hostName) {
						@Override
						public void exec() throws Throwable {
							DeployServlet.writeDeployLog(pushThread,"主机"+this.hostName+"开始回滚应用"+appPo.appName);
							// The exit status of the profile edit is not checked; only the rule
							// run through execSshClusterOrder can fail the task.
							sshClient.get(this.hostName).run(envRollbackCmd, call);
							
							String sshCmd = appUp.parallelRollbackRule.toString();
							if (sshCmd == null || sshCmd.trim().equals("")){
								throw new IOException(LangConfig.getMsg("主机[",219)+this.hostName+LangConfig.getMsg("]执行应用",220)
										+appPo.appName+LangConfig.getMsg("的升级命令为空",221));
							}
							// The placeholder is replaced only when indexOf returns a positive
							// index.
							if (sshCmd.indexOf("${FROM_VERSION}") > 0) {
								sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", rollbackVer);
							}	
							
							ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);		
							exec.execSshClusterOrder(host, appPo,sshCmd+" \""+firstHost.hostName+"\"", sshClient, call);													
						}
					});								
				}
				// With more than one host, each task goes to a daemon thread pool sized to the
				// host count and created on first use. A single host runs its task inline on the
				// calling thread.
				for (SshRunEnable sshRunEnable : runs){
					if (runs.size()>1){
						if (execPool == null){								
							execPool = Executors.newFixedThreadPool(runs.size(),
								new DefaultThreadFactory("InsExecPool",true));
						}
						execPool.submit(sshRunEnable);
					}else {
						sshRunEnable.run();	
					}					
				}		
				int waitTime =0;
				// The loop polls once a second until every host has reported or one has set an
				// error. Every tenth second it logs the value of getRunHost, so a 30-second wait
				// produces three log lines.
				while (rollRes.getRes()<appPo.hosts.size() && rollRes.e== null ){
					ToolUtil.sleep(1000);
					waitTime++;				
					if (waitTime % 10 == 0){
						DeployServlet.writeDeployLog(pushThread,"回滚应用"+appPo.appName+"中 wait "+
							rollRes.getRunHost(appPo.hosts)                                       +" rollback complete");
					}
				}
				// The pool is shut down and cleared so the next app's rollback builds a fresh one.
				if (execPool != null){
					execPool.shutdown();
					execPool = null;
				}
				if (rollRes.e!= null){
					LogUtils.info(new StringBuilder("应用").append(appPo.appName).append(" 回滚失败").toString());
					LogUtils.error(new StringBuilder(" rollback error:").append(rollRes.e.getMessage()).toString(),
							rollRes.e);	
					DeployServlet.writeDeployLog(pushThread," rollback error:"+rollRes.e.getMessage(),
							rollRes.e);
					
					// The error is rethrown before updateAppVersionConfig, so a failed rollback
					// leaves the config file's version entries unchanged.
					throw rollRes.e;
				}								
				updateAppVersionConfig(appPo,rollbackVer);
				DeployServlet.writeDeployLog(pushThread,LangConfig.getMsg("完成集群各主机的",11)+appPo.appName+LangConfig.getMsg("应用回滚",12));
			}
			// 灰度回滚.
			else {
				String rollBackShell = appUp.rollbackRule.toString();
				DeployServlet.writeDeployLog(pushThread,appPo.appName+"执行回滚脚本:"+rollBackShell);			
				if (rollBackShell.indexOf("${FROM_VERSION}") > 0) {
					rollBackShell = rollBackShell.replaceAll("\\$\\{FROM_VERSION\\}", rollbackVer);
				}			
				ExecClusterOrder exec = new ExecClusterOrder(this);
				// The grayscale rule runs once, on the first host, with the literal
				// "${CLUSTER_HOST_LIST}" text quoted as its argument.
				exec.execSshClusterOrder(firstHost, appPo,rollBackShell+" \"${CLUSTER_HOST_LIST}\"", sshClient, call);

				updateAppVersionConfig(appPo,rollbackVer);
				DeployServlet.writeDeployLog(pushThread,LangConfig.getMsg("完成集群各主机的",11)+appPo.appName+LangConfig.getMsg("应用回滚",12));
			}			
		}		
	}
	void updateAppVersionConfig(AppRolePO appPo,String rollbackVer) throws IOException {
		
		LogUtils.info(appPo.appName + LangConfig.getMsg("  回滚 ,更新配置 ",13));
		String fileName = SysConfig.getConfigFile();
		String newfileName = fileName+".new";
		BufferedReader in = null;
		BufferedWriter wr = null;
		try {
			File cfgFile = new File(fileName);
			File newCfgFile = new File(newfileName);		
			if (cfgFile.exists() && cfgFile.isFile()){
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(cfgFile), "utf-8"));
				wr = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(newCfgFile), "utf-8"));

				String line = null;
				while ((line = in.readLine()) != null) {									
					// Matching uses the trimmed line, but the replacement is written without its
					// leading whitespace.
					if (line.trim().startsWith("app."+appPo.appName+".version=")){				
						// 替换version这个版本号
						line = "app."+appPo.appName+".version="+rollbackVer;										
					}
					if (line.trim().startsWith("cluster."+appPo.appName+".version=")) {
						line = "cluster."+appPo.appName+".version="+rollbackVer;
					}
					// Every line is written with a "\n" ending, whatever ending the original file
					// used.
					wr.write(line + "\n");
				}
				in.close();
				wr.close();
				// Both streams are closed and set to null before the file swap, so the finally
				// block does not close them again. On an exception, the finally block closes
				// whatever is still open.
				wr = null;
				in = null;
				if (cfgFile.delete()) {
					newCfgFile.renameTo(cfgFile);
				}				
			}else{
				throw new IOException(LangConfig.getMsg("文件不存在或不是文件:",14) + fileName);
			}			
		} finally {
			if (wr != null)
				wr.close();
			if (in != null)
				in.close();
		}
	}
}
