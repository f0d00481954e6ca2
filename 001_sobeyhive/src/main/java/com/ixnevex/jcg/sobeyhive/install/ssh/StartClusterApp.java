/*
 * Runs the configured start, configure, check or stop shell commands for each application over
 * SSH, and deletes uploaded install packages from the hosts. Applications are handled one at a
 * time in the order of `clusterConfig.userAppClusterRoleOrder`. A bitmask from
 * `userAppClusterRoleTypeMaps` decides the work: bit 1 runs a per-host command on every host,
 * serially or through `installExec.execPool`; bit 2 runs one cluster-level command on a single
 * host. Per-host tasks report into a shared `SshRunResult`, which the calling thread polls once a
 * second until every host has finished or one has failed. SSH sessions opened by
 * `execSshClusterOrder` are collected in one map and closed after the whole run.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.ReInstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Works on `clusterConfig`, `installExec` and `sshClient` from `ExecClusterOrder`; it keeps no
 * state of its own between calls.
 */
public class StartClusterApp extends ExecClusterOrder	
{
	public StartClusterApp(InstallExec installExec) {
		super(installExec);
	}
	
	
	/**
	 * 远程ssh启动集群应用
	 * @param appName 
	 * @param type 启动:1,配置:2,检查:3,停止:4.
	 * @throws IOException
	 */
	public void runAppOrder(String appName,int type) throws IOException {
		// insType 0 matches none of the special cases, so every selected application uses its
		// normal rules and its configured hosts.
		runAppOrder(appName,type,0);
	}

	/**
	 * 远程ssh启动集群应用
	 * @param appName
	 * @param type  启动:1,配置:2,检查:3,停止:4.
	 * @param insType 1:扩容,2:升级,4:恢复安装.
	 * @throws IOException
	 */
	public void runAppOrder(String appName,int type, int insType) throws IOException {
		
		// Shared by all applications and by the pool threads of one call; the finally block closes
		// every client in it, even after a failure.
		Map<String,SshClient> sshClientMap=new HashMap<String, SshClient>();
		
		try
		{
			for(AppRolePO appPo:clusterConfig.userAppClusterRoleOrder)
			{
				// A null appName selects every application in the order list.
				if(appName!=null&&!appName.equals(appPo.appName))
				{
					continue;
				}
				
				// Expansion (1) and upgrade (2) runs skip applications that have no entry in the
				// matching expansion or upgrade map.
				if(insType==1&&!clusterConfig.configAppExpandRoleMaps.containsKey(appPo.appName))
				{
					continue;
				}else if(insType==2&&!clusterConfig.configAppUpgradRoleMaps.containsKey(appPo.appName))
				{
					continue;
				}
				
				// Bit 1 selects per-host work and bit 2 selects cluster-level work, so a value of
				// 3 does both in that order. An application missing from this map fails on
				// unboxing, and the failure is rethrown as an IOException.
				int appType=clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
				if((appType&1)==1)
				{
					// Each host task reports into this one object; the wait loop below reads its
					// finished count and its first error.
					SshRunResult runRes=new SshRunResult();
					List<SshRunEnable> runs=new ArrayList<SshRunEnable>(appPo.hosts.size());
					List<String> hostLists=appPo.hosts;
					
					UserAppExpandRolePO expPo=null;
					if(insType==1)
					{
						expPo=clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
						// The expansion pre-start command runs once, on the first expansion host,
						// before any per-host work. The old and new host lists are passed as two
						// quoted arguments.
						String cmd = expPo.oldHostRule.toString();
						if(type==1&&!(cmd==null||cmd.equals(""))){
							cmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
							cmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";

							LogUtils.info(LangConfig.getMsg("执行扩容预启动命令: ", 1)+cmd);
							ClusterConfigPo.HostPO host=clusterConfig.clusterHostNameMaps.get(expPo.hosts.get(0));
							execSshClusterOrder(host,appPo,cmd,sshClientMap);
						}else
						{
							// Without a pre-start step, expansion work runs only on the new hosts.
							// When the pre-start step runs, hostLists keeps `appPo.hosts`.
							hostLists=expPo.hosts;
						}
					}else if(insType==4)
					{
						 // Restore-install (4) needs `installExec` to be a `ReInstallExec`, and it
						 // targets only that run's `newHosts`.
						 ReInstallExec rin =(ReInstallExec)installExec;
						 hostLists=rin.newHosts;
					}
					

					for(String hostName:hostLists)
					{
						// Each task runs on its own host and picks its command from `type` and
						// `insType` when it executes, not when it is built.
						runs.add(new SshRunEnable(runRes, hostName){
							@Override
							public void exec() throws Throwable {
								ClusterConfigPo.HostPO host=clusterConfig.clusterHostNameMaps.get(hostName);
								String sshCmd="";
								
								String typeName=LangConfig.getMsg("启动",2);
								if(type==1)
								{
									sshCmd=appPo.startRule.toString();
									UserAppExpandRolePO expPo=clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
									// During expansion, the expansion start rule replaces the
									// normal one unless expandType is "auto" and the normal rule
									// is non-empty. If the expansion rule is also empty, the
									// command stays empty and is skipped.
									if(insType==1&&(!expPo.expandType.equals("auto")||(sshCmd==null||sshCmd.trim().equals(""))))
									{
										sshCmd="";
										if(!expPo.startRule.toString().equals(""))
										{
											sshCmd=expPo.startRule.toString();
										}
									}
									typeName=LangConfig.getMsg("启动",3);
								}else if(type==2)
								{
									// On "docker", the configure step runs only when
									// `DaemonMaster.isSwarmCluster` is set; otherwise the command
									// stays empty and only a warning is logged.
									if(!appPo.appName.equals("docker")||DaemonMaster.isSwarmCluster)
									{
										sshCmd=appPo.configRule.toString();
										
										if(insType==1)
										{
											UserAppExpandRolePO expPo=clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
											// Only a pure per-host application (appType exactly 1)
											// takes the expansion config rule; appType 3 keeps its
											// normal config rule.
											if(appType==1&&!expPo.configRule.toString().equals(""))
											{
												sshCmd=expPo.configRule.toString();
											}
										}
									}
									typeName=LangConfig.getMsg("配置",4);
								}else if(type==3)
								{
									sshCmd=appPo.checkRule.toString();
									typeName=LangConfig.getMsg("检查",5);
								}else if(type==4)
								{
									sshCmd=appPo.stopRule.toString();
									typeName=LangConfig.getMsg("停止",6);
								}
								
								// An empty command logs a warning and ends this host's task
								// without running anything.
								if(sshCmd==null||sshCmd.trim().equals(""))
								{
									LogUtils.warn(LangConfig.getMsg("主机[",7)+host.hostName+LangConfig.getMsg("]执行应用",8)+appPo.appName+LangConfig.getMsg("的",9)+typeName+LangConfig.getMsg("命令为空",10));
									return;
								}
								
								// Expansion configure commands get both host lists appended. For
								// example, old hosts a,b and new host c turn `cfg.sh` into `cfg.sh
								// "a,b" "c"`.
								if(insType==1&&type==2)
								{
									sshCmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
									UserAppExpandRolePO expPo=clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
									sshCmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";
									
									LogUtils.info(LangConfig.getMsg("执行扩容",1)+typeName+LangConfig.getMsg("命令: ",1)+sshCmd);
								}

								execSshClusterOrder(host,appPo,sshCmd,sshClientMap);
							}});
					}

					for(SshRunEnable sshRunEnable:runs)
					{
						// Tasks go to the pool only when the role is marked parallel and there is
						// more than one host; otherwise they run one after another on this thread.
						// The cast requires per-host roles to be `UserAppRolePO`.
						if(((UserAppRolePO)appPo).parallel&&runs.size()>1)
						{
							installExec.execPool.submit(sshRunEnable);
						}else
						{
							sshRunEnable.run();
						}
					}

					int waitTime=0;
					String typeName=LangConfig.getMsg("安装",11);
					if(type==1)
					{
						typeName=LangConfig.getMsg("启动",12);
					}else if(type==2)
					{
						typeName=LangConfig.getMsg("配置",13);
					}else if(type==3)
					{
						typeName=LangConfig.getMsg("检查",14);
					}else if(type==4)
					{
						typeName=LangConfig.getMsg("停止",15);
					}

					// Polls once a second until the finished count reaches the task count or a
					// task records an error. Every 10 seconds it logs the hosts still running.
					while(runRes.getRes()<runs.size()&&runRes.e==null)
					{
						ToolUtil.sleep(1000);
						waitTime++;
						if(waitTime%10==0)	{
							LogUtils.info(typeName+LangConfig.getMsg("应用",16)+appPo.appName+LangConfig.getMsg("中  等待 ",17)+runRes.getRunHost(insType==1?expPo.hosts:appPo.hosts)+LangConfig.getMsg(" 安装完成",18));						}
					}			

					// The first recorded error aborts the remaining applications; the outer catch
					// wraps it in an IOException.
					if(runRes.e!=null)
					{
						throw runRes.e;
					}
				}

				if((appType&2)==2)
				{
					UserClusterRolePO clusterAppPo=clusterConfig.configClusterRoleMaps.get(appPo.appName);
					// Cluster-level commands run once, on the first configured host, or on the
					// first new host for restore-install.
					ClusterConfigPo.HostPO host=clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
					
					if(insType==4)
					 {
						 ReInstallExec rin =(ReInstallExec)installExec;
						 host=clusterConfig.clusterHostNameMaps.get(rin.newHosts.get(0));
					 }
					
					String sshCmd="";
					String typeName=LangConfig.getMsg("安装",19);
					if(insType==1)
					{
						
						UserAppExpandRolePO expPo = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
						if (type == 1) {
							expPo = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
							// For a pure cluster application (appType 2), the expansion pre-start
							// step runs here. It runs on the first configured host, not the first
							// expansion host as in the per-host branch.
							if(appType==2)
							{
								String cmd = expPo.oldHostRule.toString();
								if(type==1&&!(cmd==null||cmd.equals(""))){
									cmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
									cmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";

									LogUtils.info(LangConfig.getMsg("执行扩容预启动命令: ", 1)+cmd);
									execSshClusterOrder(host,appPo,cmd,sshClientMap);
								}
								
								// The cluster start rule is used when expandType is "auto" or the
								// per-host start rule is empty; otherwise the expansion start rule
								// is used.
								if(expPo.expandType.equals("auto")||appPo.startRule.toString().equals(""))
								{
									sshCmd=clusterAppPo.startRule.toString();
								}else
								{
									sshCmd=expPo.startRule.toString();
								}
							}else
							{
								sshCmd=expPo.startRule.toString();
							}
							if(sshCmd != null  && !sshCmd.trim().equals("") ) { 
								sshCmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
								sshCmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";
							}
							typeName=LangConfig.getMsg("启动",20);
						}else if(type==2)
						{
							if(!appPo.appName.equals("docker")||DaemonMaster.isSwarmCluster)
							{
								if(appPo.appName.equals("docker")){
									sshCmd=clusterAppPo.configRule.toString();
								}
								else{
									sshCmd=clusterAppPo.configRule.toString();
									// The cluster config rule is kept only when it is non-empty
									// and the old and expansion host lists have the same size.
									// Otherwise a non-empty expansion config rule replaces it.
									if(!sshCmd.equals("") && appPo.hosts.size()==expPo.hosts.size())
									{
										sshCmd=clusterAppPo.configRule.toString();
									}else if(!expPo.configRule.toString().equals(""))
									{
										sshCmd=expPo.configRule.toString();
									}
								}
								if(sshCmd != null  && !sshCmd.trim().equals("") ) { 
									sshCmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
									sshCmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";
								}
							}
							typeName=LangConfig.getMsg("配置",21);
						}else if(type==3)
						{
							if(appType==2){
								if(expPo.expandType.equals("auto")){
									sshCmd=clusterAppPo.checkRule.toString();
								}else{
									sshCmd=expPo.checkRule.toString();
								}
							}else{
								sshCmd=expPo.checkRule.toString();
								if(sshCmd.equals("")){
									sshCmd=clusterAppPo.checkRule.toString();
								}
							}
							if(sshCmd != null  && !sshCmd.trim().equals("") ) { 
								sshCmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
								sshCmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";
							}
							typeName=LangConfig.getMsg("检查",22);
						}else if(type==4)
						{
							if(appType==2){
								if(expPo.expandType.equals("auto")){
									sshCmd=clusterAppPo.stopRule.toString();
								}else{
									sshCmd=expPo.stopRule.toString();
								}
							}else{
								sshCmd=expPo.stopRule.toString();								
							}
							if(sshCmd !=null && !sshCmd.trim().equals("") ) { 
								sshCmd += " \""+StringUtils.join(appPo.hosts, ",")+"\"";
								sshCmd += " \""+StringUtils.join(expPo.hosts, ",")+"\"";
							}
							typeName=LangConfig.getMsg("停止",23);
						}
					}else if(insType==4&&appType!=2){
						if (type == 1) {
							if(appPo.startRule.toString().trim().equals("")){
								sshCmd=clusterAppPo.startRule.toString();
								typeName=LangConfig.getMsg("启动",24);
							}else{
								LogUtils.info(LangConfig.getMsg("恢复安装过程中,app过程已执行,cluster过程不再执行",26));
								// `continue` also skips the pause between applications at the end
								// of the loop.
								continue;
							}
						}else if (type == 3) {
							if(appPo.checkRule.toString().trim().equals("")){
								sshCmd=clusterAppPo.checkRule.toString();
								typeName=LangConfig.getMsg("检查",25);
							}else{
								LogUtils.info(LangConfig.getMsg("恢复安装过程中,app过程已执行,cluster过程不再执行",26));
								continue;
							}
						}else{
							LogUtils.info(LangConfig.getMsg("恢复安装过程中,app过程已执行,cluster过程不再执行",26));
							continue;
						}
					}else if(type==1)
					{
						sshCmd=clusterAppPo.startRule.toString();
						typeName=LangConfig.getMsg("启动",27);
					}else if(type==2)
					{
						sshCmd=clusterAppPo.configRule.toString();
						typeName=LangConfig.getMsg("配置",28);
					}else if(type==3)
					{
						sshCmd=clusterAppPo.checkRule.toString();
						typeName=LangConfig.getMsg("检查",29);
					}else if(type==4)
					{
						sshCmd=clusterAppPo.stopRule.toString();
						typeName=LangConfig.getMsg("停止",30);
					}
					
					// An empty cluster command is only logged, so the loop carries on to the next
					// application.
					if(sshCmd==null||sshCmd.trim().equals(""))
					{
						LogUtils.warn(LangConfig.getMsg("主机[",31)+host.hostName+LangConfig.getMsg("]执行集群应用",32)+clusterAppPo.appName+LangConfig.getMsg("的",33)+typeName+LangConfig.getMsg("命令为空",34));
						
					}else
					{
						execSshClusterOrder(host,clusterAppPo,sshCmd,sshClientMap);
					}
				}
				LogUtils.info("sleep "+clusterConfig.startAppSleepInterval+" ms wait to start next app");
				// This fixed pause between applications comes from
				// `clusterConfig.startAppSleepInterval`.
				ToolUtil.sleep(clusterConfig.startAppSleepInterval);
			}

		}catch (Throwable e) {
			throw new IOException(e);
		}finally
		{
			 ClusterSshConfig.closeSsh(sshClientMap);
		}
	}
	

	/**
	 * 远程ssh删除集群应用安装文件
	 * @param appName 
	 * @throws IOException
	 */
	public void cleanInstall(String appName) throws IOException {
		// insType 0 deletes the package on every host of each selected application.
		cleanInstall(appName,0);
	}

	/**
	 * 远程ssh删除集群应用安装文件
	 * @param appName 
	 * @param insType 1:扩容.
	 * @throws IOException
	 */
	public void cleanInstall(String appName,int insType) throws IOException {
		
		try{
			
			String remoteDestAppDir=clusterConfig.appInstallAppPath;
		
		 for(AppRolePO rolePo: clusterConfig.userAppClusterRoleOrder)	
		 {
			 if(appName!=null&&!rolePo.appName.equals(appName))
			 {
				 continue;
			 }

				int appType=clusterConfig.userAppClusterRoleTypeMaps.get(rolePo.appName);
				AppRolePO rAppPo=rolePo;
				// Applications without bit 1 are cleaned through their cluster role, so that
				// role's hosts, versions and package maps are used.
				if((appType&1)!=1)
				{
					UserClusterRolePO clusterAppPo=clusterConfig.configClusterRoleMaps.get(rolePo.appName);
					rAppPo=clusterAppPo;
				}
				
				final AppRolePO appPo=rAppPo;
				List<String> hostLists=appPo.hosts;
				// Expansion cleanup (1) skips applications with no expansion entry and touches
				// only the expansion hosts.
				if(insType==1)	{
					if(!clusterConfig.configAppExpandRoleMaps.containsKey(appPo.appName)){
						continue;
					}
					hostLists=clusterConfig.configAppExpandRoleMaps.get(appPo.appName).hosts;
				}
					
				final SshRunResult runRes=new SshRunResult();
				List<SshRunEnable> runList=new ArrayList<SshRunEnable>(appPo.hosts.size());
				for(String hostName:hostLists)
				{
					runList.add(new SshRunEnable(runRes, hostName){
						@Override
						public void exec() throws Throwable {
							ClusterConfigPo.HostPO host=clusterConfig.clusterHostNameMaps.get(hostName);
							String sshCmd="";
							
							// The remote file name is the local package file name for the role's
							// current version, placed under `appInstallAppPath`.
							String pkgFile=appPo.versionFileMaps.get(appPo.version);
							SrcAppFile appPkgFile=SrcAppFile.getSrcAppFile(pkgFile);
							File localFile=appPkgFile.getLocalFile();
							String appFileName=localFile.getName();

							String remoteFile=remoteDestAppDir+"/"+appFileName;
							
							LogUtils.info("主机["+host.hostName+"] 删除安装文件命令: rm -rf "+remoteFile);
							sshCmd+="rm -rf "+remoteFile+"\n";
							
							// `run` returns the remote exit status; 0 means success.
							int res=sshClient.get(host.hostName).run(sshCmd);
							
							LogUtils.info("主机["+host.hostName+"]执行清理命令:"+sshCmd+" res="+res);
							
							// A non-zero exit status is only logged and does not count as a task
							// error.
							if(res!=0)
							{
								LogUtils.warn("主机["+host.hostName+"]执行"+((appType&1)!=1?"集群":"")+"应用"+appPo.appName+"的执行清理命令异常:"+sshCmd);
							}
						}
					});
				}

				// With more than one host, every task goes to the pool; a single task runs on this
				// thread.
				if(runList.size()>1)	{
					for(SshRunEnable sshRunEnable:runList)	{
						installExec.execPool.submit(sshRunEnable);
					}
				}else {
					runList.get(0).run();
				}


				int waitTime=0;

				// Waits for as many finished tasks as there are target hosts, or stops at the
				// first recorded error.
				while(runRes.getRes()<hostLists.size()&&runRes.e==null)
				{
					ToolUtil.sleep(1000);
					waitTime++;
					if(waitTime%10==0)	{
						LogUtils.info(LangConfig.getMsg("清理应用",35)+appPo.appName+" 中等待 "+runRes.getRunHost(appPo.hosts)+LangConfig.getMsg(" 安装完成",36));
					}
				}

				if(runRes.e!=null)	{
					throw runRes.e;
				}
				
				LogUtils.info(LangConfig.getMsg("清理安装文件完成",37));
			}
		 
			
		}catch (Throwable e) {
			// Any failure here is logged as a warning and is not rethrown, so the caller gets no
			// exception. Applications after the failing one are not cleaned.
			LogUtils.warn(LangConfig.getMsg("删除安装包异常：",38)+e.getMessage());
		}
	}

}
