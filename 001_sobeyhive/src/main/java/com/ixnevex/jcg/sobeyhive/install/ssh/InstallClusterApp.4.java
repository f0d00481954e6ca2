package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.SyncConfigFile;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;

public class InstallClusterApp extends ExecClusterOrder {

	/**
	 * 升级集群中的应用：appNames 为空时升级全部应用，clsInit 决定是否执行集群升级的初始化及结束处理
	 */
	public void upgradAPP(List<String> appNames, String clsInit) throws IOException {
		Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
		Map<String, SshClient> _sshClient = new HashMap<String, SshClient>();
		List<String> hostStr = InstallExec.getUpgradeAppHostList(this.clusterConfig);
		try {
				String remoteDestAppDir = clusterConfig.appInstallAppPath;
				String installBin = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install";
				File sobeyhive1 = new File(installBin + "/1" + DaemonMaster.getAppEnvFileName(clusterConfig));
				if (sobeyhive1.exists()) {
					sobeyhive1.delete();
				}
			if( !this.clusterConfig.userAppClusterRoleTypeMaps.containsKey("installer") ){
					for( ClusterConfigPo.HostPO host : this.clusterConfig.clusterHosts ) {
						LogUtils.info(LangConfig.getMsg("主机[", 159) + host.hostName + LangConfig.getMsg("]上传安装目录:", 160) + installBin + "==>" + remoteDestAppDir + "/install");
						IFileTransfer ftp = sftp.get(host.hostName);
						if (ftp == null) {
							ftp = DeployExec.getFtpClient(host);
							sftp.put(host.hostName, ftp);
						}
						if (ftp == null) { // 非upgradHosts 忽略检验报警
							if (hostStr.contains(host.hostName)) {
								throw new IOException("ftp主机不可达:" + host.hostName);
							} else {
								LogUtils.warn("ftp主机不可达:" + host.hostName);
								continue;
							}
						}
						ftp.uploadFolder(installBin, remoteDestAppDir + "/install", null, 0);
						sshClient.get(host.hostName).run(("chmod +x -R " + remoteDestAppDir + "/install"));
					}
				} else { // 安装主机可以拷贝
					for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
						SshClient ssh = sshClient.get(host.hostName);
						if (ssh == null) { // 非upgradHosts 忽略检验报警
							if (hostStr.contains(host.hostName)) {
								throw new IOException("ssh主机不可达:" + host.hostName);
							} else {
								LogUtils.warn("ssh主机不可达:" + host.hostName);
								continue;
							}
						}
						ssh.run("scp " + master.hostName + ":" + installBin + "/*.sh "+ remoteDestAppDir + "/install");
						ssh.run("chmod +x -R " + remoteDestAppDir + "/install");
					}
				}

				// 先执行集群升级预处理配置
				if (appNames == null || (clsInit != null && clsInit.startsWith("init"))) {
					if (this.clusterConfig.clusterUpgradeInitShell != null && !this.clusterConfig.clusterUpgradeInitShell.equals("")) {
						String cmd = this.clusterConfig.clusterUpgradeInitShell;
						ExecClusterOrder exe = new ExecClusterOrder(this.installExec);
						LogUtils.info(LangConfig.getMsg("执行集群升级预处理初始化脚本: ",161) + cmd);
						for( ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts){
							if(!hostStr.contains(hostPo.hostName)){
								continue;
							}
							exe.execSshClusterOrder(hostPo, cmd);
							// 只在第一台升级主机上执行
							break;
						}
					}
				}

				for (AppRolePO appPo : this.clusterConfig.userAppClusterRoleOrder) {
					UserAppUpgradRolePO appUp = this.clusterConfig.configAppUpgradRoleMaps.get(appPo.appName);
					if (appNames != null && !appNames.contains(appPo.appName))continue;
					if (appUp == null) {
						LogUtils.warn(LangConfig.getMsg("应用",162) + appPo.appName + LangConfig.getMsg("没有升级配置",163));
						if (appNames != null && appNames.size() == 1) {
							throw new IOException("应用" + appPo.appName + "没有升级配置");
						}else {
							continue;
						}
					}
					if (appUp.upgradType.equals("grayscale")) {
						if (appUp.upgradRule.toString().isEmpty() || appUp.rollbackRule.toString().isEmpty()) {
							throw new IOException("应用"+appPo.appName+" 未配置灰度 升级或回滚脚本");
						}
					}else if(appUp.upgradType.equals("parallel")) {
						if (appUp.parallelUpgradRule.toString().isEmpty() || appUp.parallelRollbackRule.toString().isEmpty()) {
							throw new IOException("应用"+appPo.appName+" 未配置并行 升级或回滚脚本");
						}
					}else {
						throw new IOException("应用"+appPo.appName+"升级类型配置错误");
					}
					if (File.separator.equals("/")) {
						DeployExec.localExecCommand("root", null, new String[] {"rm -rf " + installBin+"/"+appPo.appName+"/start_"+appPo.appName+".sh","rm -rf " + installBin+"/"+appPo.appName+"/stop_"+appPo.appName+".sh"});
					}else {
						File tmp = new File(installBin+"/"+appPo.appName+"/start_"+appPo.appName+".sh");
						if (tmp.exists()) {
							tmp.delete();
						}
						tmp = new File(installBin+"/"+appPo.appName+"/stop_"+appPo.appName+".sh");
						if (tmp.exists()) {
							tmp.delete();
						}
					}
					final boolean appInstallShellFlag = new File(installBin + "/" + appPo.appName).exists();
					String fromVersion = appPo.version;
					appPo.version = appUp.version;
					appPo.appHome = appPo.appHome.replace(fromVersion, appPo.version);
					int installType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
					String localTempDir = SysConfig.getTempDir();
					SshRunResult runRes = new SshRunResult();
					List<SshRunEnable> runs = new ArrayList<SshRunEnable>(appPo.hosts.size());
					for (final String hostName : appPo.hosts) {
						runs.add(new SshRunEnable(runRes, hostName) {
							@Override public void exec() throws Throwable {
								ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
								IFileTransfer ftp = sftp.get(host.hostName);
								if( ftp == null ){
									ftp = DeployExec.getFtpClient(host);
									sftp.put(host.hostName, ftp);
								}

								if( appInstallShellFlag ){
									String cpcmd = "scp -r " + master.hostName + ":" + installBin + "/" + appPo.appName
											+ " " + remoteDestAppDir + "/install/";
									sshClient.get(host.hostName).run(cpcmd);
								}
								String pkgFile = appPo.versionFileMaps.get(appUp.version);
								final SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
								if (appPkgFile == null || !appPkgFile.exists()) {
									throw new IOException(LangConfig.getMsg("应用[", 171) + appPo.appName + ":" + appUp.version +
											LangConfig.getMsg("]安装文件不存在:", 172) + pkgFile);
								}
								File localFile = appPkgFile.getLocalFile();
								String appFileName = localFile.getName();
								String remoteFile = remoteDestAppDir + "/" + appFileName;
								// 指定安装路径
								if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
									remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
								}
								String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
								if (File.separator.equals("\\")) {
									appBase = appBase.substring(2).replaceAll("\\\\", "/");
								}
								LogUtils.info(LangConfig.getMsg("主机[", 173) + host.hostName + LangConfig.getMsg("]上传安装文件:", 174) + localFile + "==>" + remoteFile);
								boolean upres = false;
								String command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
								if( File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
									upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
									if (!upres) {
										throw new IOException(LangConfig.getMsg("主机[", 175) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 176) + localFile + "==>" + remoteFile);
									}
								}
								// 解压安装文件
								command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
								int res = sshClient.get(this.hostName).run(command);
								sshClient.get(this.hostName).run("rm -rf " + clusterConfig.appInstallAppPath + "/install/" + appPo.appName + "/" + appPo.appName+"-*" + appPo.version + "*-run.sh");
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 177) + host.hostName + LangConfig.getMsg("]解压安装包.", 178));
								}
								// 同步应用配置到主机
								if (appPo.config !=null && !appPo.config.isEmpty()) {
									// 同步配置文件
									if (!SyncConfigFile.syncAppConfig(master, appPo, this.hostName)) {
										// 当前任然使用本地配置文件进行操作
										LogUtils.info("应用["+appPo.appName+"]配置文件同步失败,使用配置本地拷贝替换");
										for (String confFileName : appPo.config.keySet()) {
											String orgConfFileName = confFileName;
											confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
											confFileName = confFileName.replace("${INSTALL_BASE}" , clusterConfig.appInstallBasePath);
											confFileName = confFileName.replace("${APP_BASE}" , clusterConfig.appInstallAppPath);
											// 拷贝文件并替换版本
											LogUtils.info("处理配置文件: " + confFileName);
											if (confFileName.contains(appPo.version)) {
												String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
												sshClient.get(this.hostName).run("mkdir -p " + remoteDir);
												String scpCmd = "scp " + confFileName.replace(appPo.version, fromVersion) + " " + confFileName
														+ "\n sed -i -e 's|" + fromVersion + "|" + appPo.version + "|' " + confFileName;
												LogUtils.info("需要拷贝并处理配置文件: " + scpCmd);
												int r = sshClient.get(this.hostName).run(scpCmd);
												if ( r != 0) {
													LogUtils.warn("从已有版本中拷贝配置文件失败,重新生成 文件:" + confFileName);
													String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
													localTmpFile = localTempDir + File.separator +  localTmpFile + "." + host.hostName;
													LogUtils.info(LangConfig.getMsg("应用", 66) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 67) + confFileName + "==>" + localTmpFile);
													String centent = appPo.config.get(orgConfFileName);
													centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
													centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
													LogUtils.info(LangConfig.getMsg("应用[", 68) + appPo.appName + LangConfig.getMsg("] 主机[", 69) + host.hostName + LangConfig.getMsg("]配置文件：", 70) + confFileName + LangConfig.getMsg(" 内容：",71) + centent);
													localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
													LogUtils.info(LangConfig.getMsg("应用", 72) + appPo.appName + LangConfig.getMsg("结束生成配置文件:",73) + confFileName + "==>" + localTmpFile);
													LogUtils.info(LangConfig.getMsg("主机[", 74) + host.hostName + LangConfig.getMsg("]上传配置文件:", 75) + localTmpFile + "==>" + confFileName);
													upres = ftp.uploadFile(localTmpFile, confFileName, 0);
													if (!upres) {
														throw new IOException(LangConfig.getMsg("主机[", 76) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 77) + localTmpFile + "==>" + confFileName);
													}
													new File(localTmpFile).delete();
												}
												command = "chmod +x -R " + remoteDir + " \n chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
												res = sshClient.get(this.hostName).run(command);
												if (res != 0) {
													throw new IOException(LangConfig.getMsg("主机[", 78) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 79) + command);
												}
											}
										}
									}
								} else {
									LogUtils.info("应用["+appPo.appName+"]未配置配置文件");
								}
								// 改变脚本目录权限
								command = getPermissionCommand(appPo, 2);
								res = sshClient.get(this.hostName).run(command);
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 185) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 186) + command);
								}
								sshClient.get(this.hostName).run("chmod +x -R " + appPo.appHome);
								// 校验应用文件MD5
								res = sshClient.get(this.hostName).run(clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" + appPo.appHome + "\"");
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 187) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 188));
								}
							}
						});
					}
					for (SshRunEnable sshRunEnable : runs) {
						if (((UserAppRolePO)appPo).parallel
								&& runs.size() > 1) {
							installExec.execPool.submit(sshRunEnable);
						} else {
							sshRunEnable.run();
						}
					}
					// 等待集群环境执行完毕
					int waitTime = 0;
					while (runRes.getRes() < appPo.hosts.size() && runRes.e == null) {
						waitTime ++;
						if (waitTime % 10 == 0) {
							LogUtils.info(LangConfig.getMsg("安装应用",189) + appPo.appName + "中 wait " + runRes.getRunHost(appPo.hosts) + " up complete");
						}
						ToolUtil.sleep(1000);
					}
					LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + LangConfig.getMsg("安装 删除临时配置文件",191));
					if (runRes.e != null) {
						LogUtils.error(LangConfig.getMsg(" 应用",192) + appPo.appName + LangConfig.getMsg("升级失败，未执行安装，不需要回滚",193));
						throw runRes.e;
					}
					// 更新环境变量
					SimpleDateFormat lsdf = new SimpleDateFormat("yyyyMMddHH");
					final String dhour = lsdf.format(new Date(System.currentTimeMillis()));
					final String envFile =  "/etc/profile.d/" + appPo.appName + ".sh";
					final String envRollbackCmd = "scp " + envFile + dhour  + " "+ envFile;
					try {
						String hostListStr = "";
						String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
						String APP_USER = appPo.appName + "_user";
						// 备份原环境变量文件并写入新版本的环境变量
						String command = "mv " + envFile + " " +  envFile +  dhour + " && echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\" \nexport PATH=$PATH:$" + APP_NAME + "/sbin" + "\nexport " + APP_USER + "=" + appPo.installUser + " ' > " + envFile
								+ "\n chown " + appPo.installUser + ":root " + envFile + "\n chmod 664 " + envFile;
						for( String _hostName : appPo.hosts ){
							hostListStr += _hostName +"\n";
							sshClient.get(_hostName).run(command);
						}

						command = "mkdir -p  " + appPo.appHome + "/conf\n"
								+	"echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run(command);
							sshClient.get(_hostName).run("rm -rf " + clusterConfig.appInstallAppPath + "/install/" + appPo.appName+"/"+appPo.appName+"-*" + appPo.version +"*-run.sh");
						}
					} catch (IOException e) {
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run(envRollbackCmd);
						}
						throw new IOException("应用" + appPo.appName + "的升级 更新环境变量失败," + "  cause:" + e.getMessage(), e);
					}
					// 执行应用升级
					ClusterConfigPo.HostPO firstHost = clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
					try {
							// 升级类型： grayscale 灰度 parallel 并行
							SshRunResult runRes1 = new SshRunResult();
							List<SshRunEnable> runs1 = null;
						if( appUp.upgradType.equals("parallel")) {
							runs1 = new ArrayList<SshRunEnable>(appPo.hosts.size());
							for (final String hostName : appPo.hosts) {
								runs1.add(new SshRunEnable(runRes1, hostName) {
									@Override public void exec() throws Throwable {
										String sshCmd = appUp.parallelUpgradRule.toString();
										if (sshCmd == null || sshCmd.trim().equals("")) {
											throw new IOException(LangConfig.getMsg("主机[", 219) + this.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
										}
										if (sshCmd.indexOf("${FROM_VERSION}") > 0){
											sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
										};
										ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
										execSshClusterOrder(host, appPo, sshCmd + " \"" + firstHost.hostName + "\"", _sshClient);
									}});
							}
							for (SshRunEnable sshRunEnable : runs1) {
								if (runs1.size() > 1) {
									installExec.execPool.submit(sshRunEnable);
								} else {
									sshRunEnable.run();
								}
							}
							waitTime = 0;
							while (runRes1.getRes() < appPo.hosts.size() && runRes1.e == null) {
								waitTime ++;
								if (waitTime % 10 == 0) {
									LogUtils.info("升级应用" + appPo.appName + "中 wait " + runRes1.getRunHost(appPo.hosts) + " upgrade complete");
								}
								ToolUtil.sleep(1000);
							}
							LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + " 升级执行");
							if (runRes1.e!= null) {
								installExec.execPool.shutdown();
								LogUtils.error(LangConfig.getMsg(" 应用",192) + appPo.appName + LangConfig.getMsg("升级失败，需要回滚",193));
								throw runRes1.e;
							}
						}else {
							String sshCmd = appUp.upgradRule.toString();
							if (sshCmd == null || sshCmd.trim().equals("")) {
								throw new IOException(LangConfig.getMsg("主机[", 219) + firstHost.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
							}
							if (sshCmd.indexOf("${FROM_VERSION}") > 0){
								sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
							};
							execSshClusterOrder(firstHost, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							// 升级完成后检查
							sshCmd = appUp.checkRule.toString();
							if (sshCmd != null && !sshCmd.trim().equals("")) {
								if (sshCmd.indexOf("${FROM_VERSION}") > 0 ){
									sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
								};
								LogUtils.info(LangConfig.getMsg("升级完成，检查命令不为空，开始执行检查：", 222) + sshCmd);
								execSshClusterOrder(firstHost, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							}
						}
						removeAppUpgradeConfig(appUp);
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run("rm -rf " + envFile + dhour);
						}
					} catch (IOException e) {
						LogUtils.warn("应用" + appPo.appName + "升级失败，执行回滚脚本:" + e.getMessage());
						if( appUp.upgradType.equals("parallel")) {
							SshRunResult rollRes = new SshRunResult();
							List<SshRunEnable> runs1 = new ArrayList<SshRunEnable>(appPo.hosts.size());
							for (final String hostName : appPo.hosts) {
								runs1.add(new SshRunEnable(rollRes, hostName) {
									@Override public void exec() throws Throwable {
										sshClient.get(this.hostName).run(envRollbackCmd);
										String sshCmd = appUp.parallelRollbackRule.toString();
										if (sshCmd == null || sshCmd.trim().equals("")) {
											throw new IOException(LangConfig.getMsg("主机[", 219) + this.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
										}
										if (sshCmd.indexOf("${FROM_VERSION}") > 0){
											sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
										};
										ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
										execSshClusterOrder(host, appPo, sshCmd + " \"" + firstHost.hostName + "\"", _sshClient);
									}});
							}
							for (SshRunEnable sshRunEnable : runs1) {
								if (runs1.size() > 1) {
									installExec.execPool.submit(sshRunEnable);
								} else {
									sshRunEnable.run();
								}
							}
							waitTime = 0;
							while (rollRes.getRes() < appPo.hosts.size()) {
								waitTime ++;
								if (waitTime % 10 == 0) {
									LogUtils.info("升级失败,回滚应用" + appPo.appName + "中 wait " + rollRes.getRunHost(appPo.hosts) + " rollback complete");
								}
								ToolUtil.sleep(1000);
							}
							LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + " 升级失败后的回滚");
							String allErrMsg = "";
							for (String h : rollRes.errorMsg.keySet()) {
								allErrMsg += h + ":" + rollRes.errorMsg.get(h).getMessage() + "\n";
								LogUtils.error(h + " rollback error:" + rollRes.errorMsg.get(h).getMessage(), rollRes.errorMsg.get(h));
							}
							if( allErrMsg.isEmpty() ){
								throw e;
							}else {
								throw new IOException( allErrMsg, e);
							}
						}else {
							for( String _hostName : appPo.hosts ){
								sshClient.get(_hostName).run(envRollbackCmd);
							}
							ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
							// 升级失败执行回滚脚本
							String sshCmd = appUp.rollbackRule.toString();
							if (sshCmd == null || sshCmd.trim().equals("")) {
								throw new IOException(LangConfig.getMsg("主机[", 223) + host.hostName + LangConfig.getMsg("]执行应用",224) + appPo.appName + LangConfig.getMsg("的升级回滚命令为空",225));
							}
							if (sshCmd.indexOf("${FROM_VERSION}") > 0){
								sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
							};
							execSshClusterOrder(host, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							throw new IOException(LangConfig.getMsg("应用",226) + appPo.appName + LangConfig.getMsg("的升级失败",227) + "  cause:" + e.getMessage(), e);
						}
					}
				}
				if (appNames == null || (clsInit != null && clsInit.endsWith("end"))) {
					try {
						String timeNowStr = DateUtils.format(new Date(System.currentTimeMillis()));
						for (ClusterConfigPo.HostPO host : this.clusterConfig.clusterHosts) {
							IFileTransfer ftp = sftp.get(host.hostName);
							if (ftp == null) {
								ftp = DeployExec.getFtpClient(host);
								sftp.put(host.hostName, ftp);
							}
							if (ftp == null) {
								if ( hostStr.contains(host.hostName) ) {
									throw new IOException("ftp主机不可达:" + host.hostName);
								} else {
									LogUtils.warn("ftp主机不可达:" + host.hostName);
									continue;
								}
							}

							String localFile = SysConfig.getConfigFile();
							String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile)).getName();
							ftp.uploadFile(localFile, remoteFile);
							this.sshClient.get(host.hostName).run("echo \"###########" +
									LangConfig.getMsg("安装信息",228) + "#################\nupgrade_success_time=" + timeNowStr+"\" >> " +remoteFile);
							localFile = SysConfig.getInitConfigFile();

							remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile)).getName();
							ftp.uploadFile(localFile, remoteFile);
						}
					}finally {
						for( String host : sftp.keySet() ) {
							IFileTransfer ftp = sftp.get(host);
							if (ftp != null) {
								try {
									ftp.close();
								}catch ( Throwable e){
								}
							}
						}
					}

					// 执行集群升级结束配置脚本
					if (this.clusterConfig.clusterUpgradeEndShell != null && !this.clusterConfig.clusterUpgradeEndShell.equals("")) {
						String cmd = this.clusterConfig.clusterUpgradeEndShell;
						ExecClusterOrder exe = new ExecClusterOrder(this.installExec);
						LogUtils.info("执行集群扩容结束配置脚本: " + cmd);
						for( ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts){
							if(!hostStr.contains(hostPo.hostName)){
								continue;
							}
							exe.execSshClusterOrder(hostPo, cmd);
							// 只在第一台升级主机上执行
							break;
						}
					}
				}
		} catch (Throwable e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}finally {
			for( String host : sftp.keySet() ) {
				IFileTransfer ftp = sftp.get(host);
				if (ftp != null) {
					try {
						ftp.close();
					}catch ( Throwable e){
					}
				}
			}
			ClusterSshConfig.closeSsh(_sshClient);
		}
	}
}
