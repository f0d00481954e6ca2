package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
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

import org.apache.commons.IFileTransfer;

public class InstallClusterApp extends ExecClusterOrder{


	/**
	 * Installs the given application (or every application when appName is null) on the
	 * cluster hosts: uploads install scripts and packages, writes configuration files and
	 * runs the init and install rules.
	 */
	public void installAPP(String appName) throws IOException {

		Map<String,IFileTransfer> sftp = new HashMap<>();
		Map<String,SshClient> _sshClient = new HashMap<>();

		try {

			if("logstash".equals(appName) || "deploy".equals(appName)) {
				System.err.println(appName);
			}

			String remoteDestAppDir = clusterConfig.appInstallAppPath;

			for(AppRolePO appPo: clusterConfig.userAppClusterRoleOrder) {
				if(appName != null && !appName.equals(appPo.appName))
					continue;
				
				String appBin= SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install" + File.separator + appPo.appName;

				if(new File(appBin).exists()){
					for(ClusterConfigPo.HostPO host: clusterConfig.clusterHosts){
						IFileTransfer ftp = sftp.get(host.hostName);
						if(ftp == null ){
							ftp = DeployExec.getFtpClient(host);
							sftp.put(host.hostName, ftp);
						}

						String remoteBin = remoteDestAppDir + "/install/"  + appPo.appName ;
						LogUtils.info(LangConfig.getMsg("主机[",229)+host.hostName + LangConfig.getMsg("]上传安装目录:",230)+ appBin + "==>"+ remoteBin);
						ftp.uploadFolder(appBin, remoteBin, null,0);
						sshClient.get(host.hostName).run("chmod +x -R "+ remoteBin);
						sshClient.get(host.hostName).run("chown "+appPo.installUser+":"+appPo.installUser+" -R "+ remoteBin);
					}

				}

				int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
				if((appType & 1) == 1 ){
					SshRunResult runRes = new SshRunResult();
					List<SshRunEnable> runs =  new ArrayList<SshRunEnable>(appPo.hosts.size());
					for(String hostName:  appPo.hosts)
					{
						runs.add(new SshRunEnable(runRes, hostName) {
							@Override
							public void exec() throws Throwable {
								ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);

								IFileTransfer ftp = sftp.get(host.hostName);
								if(ftp == null ){
									ftp = DeployExec.getFtpClient(host);
									sftp.put(host.hostName, ftp);

								}

								String hostListStr = "";
								String hostSpaceStr = "";
								for(String _hostName:  appPo.hosts){
									hostListStr += _hostName + "\n" ;
									hostSpaceStr += "," + _hostName ;
								}
								hostSpaceStr = hostSpaceStr.substring(1);

								DaemonMaster.getAppEnvFileName(clusterConfig);
								//修改环境变量
								String command = ". $APP_BASE/install/funs.sh ; addEnvApp " + appPo.appName ;

								sshClient.get(hostName).run(command, null, false);


								command = "mkdir -p  "+appPo.appHome+"/conf\n"
										+"echo \""+hostListStr+"\"> " +appPo.appHome+"/conf/servers ";
								sshClient.get(hostName).run(command);

								command = "echo 'export "+appPo.appName+"_hosts=\""+hostSpaceStr+"\" '>> /etc/profile.d/app_hosts.sh ";
								sshClient.get(hostName).run(command);




								String APP_NAME = appPo.appName.toUpperCase()+"_HOME";
								String APP_USER = appPo.appName+"_user";
								String envFile = "/etc/profile.d/"+appPo.appName+".sh ";
								command = "echo 'export "+APP_NAME+"=\""+appPo.appHome+"\""
										+"\nexport PATH=$PATH:$"+APP_NAME+"/sbin "
										+"\nexport "+APP_USER+"="+appPo.installUser+" "
										+"' > "+envFile
										+ "\n chown "+appPo.installUser+":root " + envFile
										+ "\n chmod 664 " + envFile;

								sshClient.get(hostName).run(command);

								command = "rm -rf "+clusterConfig.appInstallAppPath+"/install/"+appPo.appName+"/" +appPo.appName+"-*" +appPo.version+ "*-run.sh";
								sshClient.get(hostName).run(command);



								String localTempDir = SysConfig.getTempDir();
								Map<String,String> confFileLocalMap = new HashMap<>();
								if(!master.serviceIsInited() && appPo.config != null) {
									for(String confFileName:appPo.config.keySet()) {
										String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/")+1);
										localTmpFile = localTempDir + File.separator+ localTmpFile+"."+host.hostName;

										LogUtils.info(LangConfig.getMsg("应用",231)+ appPo.appName + LangConfig.getMsg("开始生成配置文件:",232)+confFileName+ "==>"+ localTmpFile);
										String centent = appPo.config.get(confFileName);
										centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
										centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

										LogUtils.info(LangConfig.getMsg("应用[",233)+ appPo.appName + LangConfig.getMsg("] 主机[",234)+ host.hostName + LangConfig.getMsg("]配置文件：",235)+ confFileName 
												+ LangConfig.getMsg(" 内容：",236)+ centent );
										localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
										LogUtils.info(LangConfig.getMsg("应用",237) + appPo.appName + LangConfig.getMsg("结束生成配置文件:",238) +confFileName+ "==>"+localTmpFile);
										confFileLocalMap.put(confFileName, localTmpFile);
									}
								}
								String pkgFile = appPo.versionFileMaps.get(appPo.version);
								SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);

								if(appPkgFile != null && appPkgFile.exists()){

									File localFile = appPkgFile.getLocalFile();

									String appFileName = localFile.getName();

									String remoteFile = remoteDestAppDir + "/"+appFileName ;
									if(!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())){
										//appHome in app
										remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/"+appFileName ;
									}
									//windows
									String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
									if(File.separator.equals("\\")) {
										appBase = appBase.substring(2);
										appBase = appBase.replaceAll("\\\\", "/");
									}


									LogUtils.info(LangConfig.getMsg("主机[",241)+host.hostName + LangConfig.getMsg("]上传安装文件:",242)+ localFile + "==>"+ remoteFile);
									boolean upres = false;
									command = "scp "+master.hostName + ":"+localFile.getCanonicalPath()+" "+ remoteFile;
									if( File.separator.equals("\\") || sshClient.get(hostName).run(command) != 0) {
										upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
										if(!upres){
											throw  new IOException(LangConfig.getMsg("主机[",243)+host.hostName + LangConfig.getMsg("]上传安装文件失败.",244)+ localFile + "==>"+ remoteFile);
										}
									}
									//解压文件
									command = "cd "+appBase+" && tar xf " +remoteFile+ " -C " + appBase;
									int res = sshClient.get(hostName).run( command);
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",245)+host.hostName + LangConfig.getMsg("]解压安装包.",246));
									}




									//生成配置文件，并复制到远程指定位置
									if(!master.serviceIsInited() && appPo.config != null) {
										for(String confFileName:appPo.config.keySet()) {

											String localTempFile = confFileLocalMap.get(confFileName);

											confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
											confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
											confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

											String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
											res = sshClient.get(hostName).run( "mkdir -p " + remoteDir);

											LogUtils.info(LangConfig.getMsg("主机[",247)+host.hostName + LangConfig.getMsg("]上传配置文件:",248)+localTempFile+ "==>"+confFileName);
											upres = ftp.uploadFile(localTempFile, confFileName, 0);
											if(!upres){
												throw  new IOException(LangConfig.getMsg("主机[",249)+host.hostName + LangConfig.getMsg("]上传配置文件失败.",250)+localTempFile+ "==>"+confFileName);
											}
											//本次安装完成的，删除临时文件
											new File(localTempFile).delete();

											command = "chown -R " +appPo.installUser+ ":"+appPo.installUser+ " "+ remoteDir;
											res = sshClient.get(hostName).run(command);

											if(res != 0){
												throw  new IOException(LangConfig.getMsg("主机[",251)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",252)+command);
											}
										}
									}else{
										if(appPo.config==null || appPo.config.isEmpty())
											LogUtils.info("应用["+appPo.appName+"]未配置配置文件");
									}



									command = getPermissionCommand(appPo,0);
									res = sshClient.get(hostName).run( command);
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",253)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",254)+command);
									}

									res = sshClient.get(hostName).run ( clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" +appPo.appHome+"\"");
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",255)+host.hostName + LangConfig.getMsg("] 校验安装文件失败 .",256));
									}

									String sshCmd = appPo.initRule.toString();
									if(sshCmd!=null && !sshCmd.trim().equals(""))
										execSshClusterOrder(host, appPo, sshCmd,null);

									sshCmd = appPo.installRule.toString();

									if(sshCmd!=null && !sshCmd.trim().equals(""))
										execSshClusterOrder(host, appPo, sshCmd,_sshClient);
									else {
										if((appType & 2) == 2) {
											UserClusterRolePO clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);

											sshCmd = clusterAppPo.installRule.toString();
											if(sshCmd==null || sshCmd.trim().equals(""))
												throw new IOException(LangConfig.getMsg("主机[",257)+host.hostName + LangConfig.getMsg("]执行应用",258)+appPo.appName+LangConfig.getMsg("的安装命令为空，对应集群的安装文件也会空",259));
											else
												LogUtils.warn(LangConfig.getMsg("主机[",260)+host.hostName + LangConfig.getMsg("]执行应用",261)+appPo.appName+LangConfig.getMsg("的安装命令为空,后面将执行集群命令",262));
										}
										else
											throw  new IOException(LangConfig.getMsg("主机[",263)+host.hostName + LangConfig.getMsg("]执行应用",264)+appPo.appName+LangConfig.getMsg("的安装命令为空",265));
									}

									if(appPo.exportEnvString != null && !appPo.exportEnvString.equals("") ) {
										res = sshClient.get(host.hostName).run( "echo '" +appPo.exportEnvString+"\n' >> " + envFile );
										if(res != 0){
											LogUtils.warn(LangConfig.getMsg("主机[",266)+host.hostName+LangConfig.getMsg("]导出应用[",267)+appPo.appName+LangConfig.getMsg("]环境变量失败.",268));
										}
									}



									//单机安装完成
									LogUtils.info(LangConfig.getMsg("完成主机[",269)+host.hostName + LangConfig.getMsg("]应用",270)+appPo.appName+LangConfig.getMsg("安装",271));
									for(String remoteConfFile : confFileLocalMap.keySet()) {
										new File(confFileLocalMap.get(remoteConfFile)).delete();
									}
								}else{
									throw  new IOException(LangConfig.getMsg("应用[",239)+appPo.appName+":"+appPo.version+LangConfig.getMsg("]安装文件不存在：",240)+pkgFile);
								}
							}
						});
					}

					//执行安装命令
					if(((UserAppRolePO)appPo).parallel && runs.size()>1) {
						for(SshRunEnable sshRunEnable : runs)
							installExec.execPool.submit(sshRunEnable);
					}else if(runs.size()==1) {
						runs.get(0).run();
					}

					int waitTime = 0;
					while(runRes.getRes() < appPo.hosts.size() && runRes.e == null){
						ToolUtil.sleep(1000);
						waitTime ++;

						if(waitTime%10 == 0)
							LogUtils.info(LangConfig.getMsg("安装应用",272)+appPo.appName+"中 等待 " + runRes.getRunHost( appPo.hosts)  + LangConfig.getMsg(" 安装完成",273) );
					}
					LogUtils.info(LangConfig.getMsg("完成应用",274)+appPo.appName+LangConfig.getMsg("安装 删除临时配置文件 ",275));



					if(runRes.e != null)
						throw runRes.e;
				}

				if((appType & 2) == 2) {
	        		//如果docker只有一台，不设置相关信息
	        		if(appPo.appName.equals("docker") && !DaemonMaster.isSwarmCluster)
	        			continue;

	        		UserClusterRolePO clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);
					String localTempDir = SysConfig.getTempDir();
					int res = 0;
					ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(clusterAppPo.hosts.get(0));
					IFileTransfer ftp = sftp.get(host.hostName);
					if(ftp == null ){
						ftp = DeployExec.getFtpClient(host);
						sftp.put(host.hostName, ftp);
					}

					if(appType==2) {
						String hostListStr = "";
						String hostSpaceStr = "";
						for(String _hostName:  appPo.hosts){
							hostListStr += _hostName + "\n" ;
							hostSpaceStr += "," + _hostName ;
						}
						hostSpaceStr = hostSpaceStr.substring(1);

						String APP_NAME = appPo.appName.toUpperCase()+"_HOME";
						String APP_USER = appPo.appName+"_user";
						String envFile = "/etc/profile.d/"+appPo.appName+ ".sh";
						String command = "echo  'export "+APP_NAME+"=\""+appPo.appHome+"\" "
								+"\nexport PATH=$PATH:$"+APP_NAME+"/sbin "
								+"\nexport "+APP_USER+"="+appPo.installUser+" "
								+"' > "+envFile
								+ "\n chown "+appPo.installUser+":root " + envFile
								+ "\n chmod 664 " + envFile;

						String sysEnvFile = "/etc/profile.d/" + "1" + DaemonMaster.getAppEnvFileName(clusterConfig);
						String appListCommand = "if `cat "+sysEnvFile+" | grep \"export CLUSTER_APP=\\\"\" | grep "+appPo.appName+" ` ; then echo exists "+appPo.appName+" ;else sed -i -e 's|export CLUSTER_APP=\""
								+ "|export CLUSTER_APP=\"" + appPo.appName+",|' "+ sysEnvFile +"; fi";
						for(String _hostName:  appPo.hosts){
							sshClient.get(_hostName).run(appListCommand);
							sshClient.get(_hostName).run(command);
							sshClient.get(_hostName).run("rm -rf "+clusterConfig.appInstallAppPath+"/install/"+appPo.appName+"/" +appPo.appName+"-*" +appPo.version+ "*-run.sh");
						}

						String serversCommand = "mkdir -p  "+appPo.appHome+"/conf\n"
								+"echo \""+hostListStr+"\"> " +appPo.appHome+"/conf/servers ";
						for(String _hostName:  appPo.hosts){
							sshClient.get(_hostName).run(serversCommand);
							command = "echo 'export "+appPo.appName+"_hosts=\""+hostSpaceStr+"\" '>> /etc/profile.d/app_hosts.sh ";
							sshClient.get(_hostName).run(command);
						}

						
						String pkgFile = clusterAppPo.versionFileMaps.get(clusterAppPo.version);
						SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);

						if(appPkgFile != null && appPkgFile.exists()){

							File localFile = appPkgFile.getLocalFile();

							String appFileName = localFile.getName();

							String remoteFile = remoteDestAppDir + "/"+appFileName ;
							if(!new File(clusterAppPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())){
								//appHome in app
								remoteFile = new File(clusterAppPo.appHome).getParentFile().getCanonicalPath() + "/"+appFileName ;
							}
							//windows
							String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
							if(File.separator.equals("\\")) {
								appBase = appBase.substring(2);
								appBase = appBase.replaceAll("\\\\", "/");
							}


							LogUtils.info(LangConfig.getMsg("主机[",278)+host.hostName + LangConfig.getMsg("]上传安装文件:",279)+ localFile + "==>"+ remoteFile);
							boolean upres = false;
							 command = "scp "+master.hostName + ":"+localFile.getCanonicalPath()+" "+ remoteFile;
							if( File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
								upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
								if(!upres){
									throw  new IOException(LangConfig.getMsg("主机[",280)+host.hostName + LangConfig.getMsg("]上传安装文件失败.",281)+ localFile + "==>"+ remoteFile);
								}
							}
							//解压文件
							command = "cd "+appBase+" && tar xf " +remoteFile+ " -C " + appBase;
							res = sshClient.get(host.hostName).run( command);
							if(res != 0){
								throw  new IOException("主机["+host.hostName+"]解压安装包.");
							}

							command = getPermissionCommand(appPo,0);
							res = sshClient.get(host.hostName).run( command);
							if(res != 0){
								throw  new IOException("主机["+host.hostName+"]解压安装包."+command);
							}
					

						}else{
							throw  new IOException(LangConfig.getMsg("应用[",276)+appPo.appName+":"+appPo.version+LangConfig.getMsg("]安装文件不存在：",277)+pkgFile);
						}
					}


					if(!master.serviceIsInited() && clusterAppPo.config != null) {
						for(String confFileName:clusterAppPo.config.keySet()) {
							String fileName = confFileName.substring(confFileName.lastIndexOf("/")+1);

							fileName = localTempDir + File.separator + fileName;
							
							LogUtils.info(LangConfig.getMsg("集群应用",282)+clusterAppPo.appName + LangConfig.getMsg("开始生成配置文件:",283)+confFileName+ "==>"+fileName);
	            			
							LogUtils.info(LangConfig.getMsg("集群应用[",284)+clusterAppPo.appName + LangConfig.getMsg("]配置文件：",285)+ confFileName + LangConfig.getMsg(" 内容：",286)+ clusterAppPo.config.get(confFileName));
							String localTempFile = SysConfig.writeAppConfigFile(clusterConfig, clusterAppPo, fileName,clusterAppPo.config.get(confFileName));
							LogUtils.info(LangConfig.getMsg("集群应用",287)+clusterAppPo.appName + LangConfig.getMsg("结束生成配置文件:",288)+confFileName+ "==>"+localTempFile);

	            			confFileName = confFileName.replace("${APP_HOME}", clusterAppPo.appHome);
	            			confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
	            			confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

	            			String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
	            			res = sshClient.get(host.hostName).run( "mkdir -p " + remoteDir);

							
	            			LogUtils.info(LangConfig.getMsg("主机[",289)+host.hostName + LangConfig.getMsg("]上传配置文件:",290)+localTempFile+ "==>"+confFileName);
		            		boolean upres = ftp.uploadFile(localTempFile, confFileName, 0);
		            		if(!upres){
		    					throw  new IOException(LangConfig.getMsg("主机[",291)+host.hostName + LangConfig.getMsg("]上传配置文件失败.",292)+localTempFile+ "==>"+confFileName);
		    				}

		            		
							String command = "chown -R " +clusterAppPo.installUser+ ":"+clusterAppPo.installUser+ " "+ remoteDir;
		            		res = sshClient.get(host.hostName).run(command);

		            		if(res != 0){
		            			throw  new IOException(LangConfig.getMsg("主机[",293)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",294)+command);
		            		}
	            			
	            			new File(localTempFile).delete();
						}
					}else {
						
						if(clusterAppPo.config==null || clusterAppPo.config.isEmpty())
							LogUtils.info(LangConfig.getMsg("集群应用[",295)+ clusterAppPo.appName+LangConfig.getMsg("]未配置配置文件",296));
					}
					//新上传的文件是root用户，需要改变安装目录权限
					String command = "chown -R " +appPo.installUser+ ":"+appPo.installUser+ " "+ remoteDestAppDir+"/"+appPo.appName+"*";
            		res = sshClient.get(host.hostName).run(command);

            		if(res != 0){
            			throw  new IOException(LangConfig.getMsg("主机[",297)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",298)+command);
            		}
            		
            		res = sshClient.get(host.hostName).run ( clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" +appPo.appHome+"\"");
					if(res != 0){
						throw  new IOException(LangConfig.getMsg("主机[",299)+host.hostName + LangConfig.getMsg("] 校验安装文件失败 .",300));
					}
					
					String sshCmd = clusterAppPo.initRule.toString();
					if(sshCmd!=null && !sshCmd.trim().equals(""))
						execSshClusterOrder(host, appPo, sshCmd,null);

					sshCmd = clusterAppPo.installRule.toString();

					if(sshCmd!=null && !sshCmd.trim().equals("") || (appType&1) == 1 ){
						execSshClusterOrder(host, clusterAppPo, sshCmd,_sshClient);
						//需要对应用所有本地节点执行安装后命令
						for(String hostName: appPo.hosts){
							 command = "chmod +x -R "+appPo.appHome+" \nchown -R "+appPo.installUser+":"+appPo.installUser+" " +appPo.appHome+"/*";
							 res = sshClient.get(hostName).run( command);
						}

					}
					else
						throw  new IOException(LangConfig.getMsg("主机[",301)+host.hostName + LangConfig.getMsg("]执行应用",302)+clusterAppPo.appName+LangConfig.getMsg("的安装命令为空",303));
				}
			}

		} catch (Throwable e) {
			throw new IOException(e);
		}finally {
			for(String host : sftp.keySet()) {
				IFileTransfer ftp = sftp.get(host);
				if(ftp != null) {
					try {
						ftp.close();
					} catch (Throwable e) {
						// close errors are ignored
					}
				}
			}
			ClusterSshConfig.closeSsh(_sshClient);
		}
	}
}
