package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployServlet extends ServiceReqHandler {


	public interface AsyncRunnable {
		Object run() throws Throwable;
	}
	
	public interface AsyncTask {
		DeployTaskConfig getTaskConfig();
	}
	
	static AsyncThread asyncThread=null;
	
	public static class TaskDockerBuild implements AsyncRunnable, AsyncTask {
		
		Map<String, Object> params;
		DeployTaskConfig taskConfig = new DeployTaskConfig();
		static List<String> DockerBuildStepInfos = new ArrayList<String>() {{
			add("构建镜像");
			add("注册应用");
			add("安装应用");
		}};

		@Override
		public Object run() throws Throwable {
			String taskId = SysConfig.getMapValue(params, "taskId", "").trim();
			String dockerRun = SysConfig.getMapValue(params, "dockerRun", "").trim();
			String imageTag = SysConfig.getMapValue(params, "imageTag", "").trim();
			String dockerFile = SysConfig.getMapValue(params, "dockerFile", "").trim();
			String serviceType = SysConfig.getMapValue(params, "serviceType", "task").trim();
			String appType = SysConfig.getMapValue(params, "appType", "dockerService").trim();
			List<String> installHost = (List<String>) SysConfig.getMapValue(params, "installHost");
			
			String workDir = "/sobeyhive/tmp/"+taskId;
			String resMsg="";
			
			String version = imageTag.substring(imageTag.indexOf(":")+1);
			String imageTagName = imageTag.substring(0,imageTag.indexOf(":"));
			String appName = imageTagName.replaceAll("-", "_");
			DaemonMaster master = DaemonMaster.master;
			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
			String appDir = appSrcDir+"/"+appName;
			String appVerDir = appDir+"/"+appName+"-"+version;
			
			taskConfig.logFile=workDir+"/"+taskId+".log";
			LogBufferPush log = DeployTaskLogWebSocketServer.getAddTaskLog(taskId, taskConfig);
			SshClient.SshClientExec call = new DeployServletTaskDockerBuildClosure2(this, log);
			File srcDirFile = null;
			try {
				AsyncTaskThread asyncThread = AsyncTaskThread.allTask.get(taskId);
				asyncThread.resObj = "";
				writeDeployLog(log,"================beging TaskDockerBuild task ,params:\n"+ params);
				String srcFile = dockerFile;
				String srcDir = new File(srcFile).getParent();
				String command;
				command = "rm -rf "+workDir+"; mkdir -p "+workDir;
				int res=0;
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new IOException("移动文件失败:" + command);
				}
				//文件解压
				while(true) {
					if(srcFile.endsWith(".tar") || srcFile.endsWith(".tar.gz")) {
						command = "cd "+srcDir+";tar xf "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						if(srcFile.endsWith(".tar")) {
							srcFile = srcFile.substring(0,srcFile.length()-4);
						}else {
							srcFile = srcFile.substring(0,srcFile.length()-7);
						}
					}else if(srcFile.endsWith(".gz")) {
						command = "cd "+srcDir+";gunzip "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						srcFile = srcFile.substring(0,srcFile.length()-3);
						continue;
					}else if(srcFile.endsWith(".zip")) {
						command = "cd "+srcDir+";unzip "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						srcFile = srcFile.substring(0,srcFile.length()-4);
						continue;
					}
					break;
				}
				srcDirFile =  new File( srcFile);
				if(!srcDirFile.isDirectory()) {
					res = DeployExec.localExecCommand("root", call, 60000,"rm -rf "+srcFile);
					throw new IOException("文件解压后不是与文件对应的目录:" + srcFile);
				}
				File dockerfile = new File(srcFile+"/Dockerfile");
				if(!dockerfile.exists()) {
					throw new IOException("压缩包内不存在Dockerfile文件");
				}
				if(dockerRun.isEmpty()) {
					String docker_run = srcFile+"/Docker_run";
					if(new File(docker_run).exists()) {
						String dockerRunTmp = SysConfig.readFile(docker_run);
						for(String line:dockerRunTmp.split("\\n")) {
							line = line.trim();
							if(line.startsWith("#")) {
								continue;
							}
							if(line.startsWith("docker ")) {
								dockerRun = line;
							}else if (!dockerRun.isEmpty() && line.endsWith("\\")) {
								dockerRun+=" "+line;
							}
						}
						writeDeployLog(log, "读取文件: "+docker_run + dockerRun);
						writeDeployLog(log, "dockerRun="+dockerRun);
					}
					if(dockerRun.isEmpty()) {
						throw new IOException("压缩包内不存在docker_run文件  或者内容为空");
					}
				}
				
				command = "scp -rp "+srcFile+"/* "+workDir+" ";
				writeDeployLog(log, "拷贝文件:"+command);
				res = DeployExec.localExecCommand("root", call, command);
				DeployExec.localExecCommand("root", call, "rm -rf "+srcFile);
				if (res != 0) {
					throw new IOException("移动文件失败:" + command);
				}
				//docker镜像构建
				command = "cd "+workDir+"; docker build -t "+imageTag+" ./";
				int tryTimes=0;
				while(tryTimes++<2) {
					if(tryTimes>1) {
						LogUtils.warn("retry build image:"+command);
					}
					writeDeployLog(log, "dockerBuild:"+command);
					res = DeployExec.localExecCommand("root", call, 1800000l,command);
					if (res != 0) {
						LogUtils.warn("build image failed:" + command);
						continue;
					}
					break;
				}
				if (res != 0) {
					throw new IOException("build image failed:" + command);
				}
				//检查镜像是否存在
				command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'| grep "+imageTag;
				writeDeployLog(log, "检查镜像:"+command);
				res = DeployExec.localExecCommand("root", call, 1800000l,command);
				if (res != 0) {
					throw new IOException("not exists image["+imageTag+"] after build image ");
				}
				
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(0);
				writeDeployLog(log, asyncThread.stepInfo);
				
				String dockerImageFile = workDir+"/" + appName+"-"+version+".tar";
				String imageFile = dockerImageFile;
				String cmdParams = "";
				String runParams = dockerRun;
				runParams = runParams.trim();
				runParams = BuildInstallPackage.replaceSpace(runParams);
				if(runParams.startsWith("docker ")) {
					runParams = runParams.replaceFirst("docker +run ","");
				}
				if(runParams.indexOf(imageTag)>0) {
					cmdParams=runParams.substring(runParams.indexOf(imageTag)+imageTag.length());
					runParams=runParams.substring(0,runParams.indexOf(imageTag));
				}
				
				if(appType.equals("dockerService")){
					runParams = BuildInstallPackage.convertDockerRunParam(runParams);
					params.put("runParams", runParams);
					List<String> portList = BuildInstallPackage.pasreDockerParams(runParams, "--publish");
					for(String ps : portList) {
						String[] ports = ps.split(":");
						if(ports.length!=2) {
							throw new ConfigException("service port config error:"+ps);
						}
					}
				}else if(appType.equals("swarmService")) {
					runParams = BuildInstallPackage.convertDockerRunParamToSwarmService(runParams);
					params.put("runParams", runParams);
				}
				
				writeDeployLog(log, "规整后的runParams="+runParams);
				
				Map<String, Object> buildParams = new HashMap<String, Object>();
				SysConfig.setMapValue(buildParams, "version", version);
				SysConfig.setMapValue(buildParams, "imageFile", imageFile);
				SysConfig.setMapValue(buildParams, "imageTagName", imageTagName);
				SysConfig.setMapValue(buildParams, "runParams", runParams);
				SysConfig.setMapValue(buildParams, "cmdParams", cmdParams);
				SysConfig.setMapValue(buildParams, "nocheck", "true");
				SysConfig.setMapValue(buildParams, "existImage", "true");
				
				
				if(version==null ||version.isEmpty()) {
					throw new ConfigException("params error: version not exists");
				}
				
				if(!new File(appSrcDir+"/"+appName).exists()) {
					new File(appSrcDir+"/"+appName).mkdirs();
				}
				Map<String, Object> taskInfo = new HashMap<String, Object>();
				SysConfig.setMapValue(buildParams, "taskInfo", taskInfo);
				taskInfo.put("schAppServType", serviceType);
				
				List<String> memList = null;
				if(appType.equals("dockerService")) {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--memory");
				}else {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--limit-memory");
				}
				if(!memList.isEmpty()) {
					String mem = memList.get(0).trim();
					long ms = parseMemBytes(mem);
					taskInfo.put("schMemSize", ms/1024/1024);
				}
				
				if(appType.equals("dockerService")) {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--cpus");
				}else {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--limit-cpu");
				}
				if(!memList.isEmpty()) {
					String mem = memList.get(0).trim();
					taskInfo.put("schCpuCore", Convert.toInt(mem, 1));
				}
				List<String> dependAppRoles = new ArrayList<String>();
				dependAppRoles.add("docker");
				SysConfig.setMapValue(buildParams, "dependAppRoles", dependAppRoles);
				BuildInstallPackage.buildInstallPackage(master, appName, appType ,buildParams,log);
				
				
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(1);

				tryTimes=0;
				AppRolePO app = null;
				while(tryTimes++<180) {
					app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
					if(app==null) {
						ToolUtil.sleep(1000);
						continue;
					}
					break;
				}
				if(app==null) {
					throw new ParamsException(appName+" not exists in app pool ");
				}
				
				List<String> hostList=new ArrayList<String>();
				if(installHost!=null && !installHost.isEmpty()) {
					hostList = installHost;
				}else {
					if(serviceType.equals("task")) {
						hostList = master.zkClusterNodeTracker.getHostList();
					}
				}
				if(!serviceType.equals("task") && hostList.isEmpty()) {
					resMsg = "非task应用,未指定安装主机,不安装; 完成镜像生成和应用注册;用时:"+(System.currentTimeMillis()-asyncThread.startTime)/1000l+"s";
					return resMsg;
				}
				
				List<String> hosts = new ArrayList<String>();
				for(String hostName : hostList) {
					ClusterConfigPo.HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);
					if(host==null) {
						writeDeployLog(log,"主机"+hostName+"不在集群主机列表中:"+master.zkClusterNodeTracker.getHostList());
					}else {
						command = "ls /sobeyhive";
						writeDeployLog(log,"检测集群主机存活状态:"+command);
						res = DeployExec.sshExecCommand(host, null, command, null, log,false,call);
						if(res==0) {
							hosts.add(hostName);
						}
					}
				}
				if(hosts.isEmpty()) {
					writeDeployLog(log,"检测后可安装应用的主机为空");
				}
				
				List<DeployCommand> cmds = new ArrayList<DeployCommand>();
				
				{
					//发布应用到集群
					DeployCommand insApp = new DeployCommand("installApp");
					Map<String, List<String>> appHosts = new HashMap<String, List<String>>();
					appHosts.put(appName, new ArrayList<String>(hosts));
					insApp.setAppHosts(appHosts);
					insApp.command += " -install "+appName;
					insApp.command += " -host "+ StringUtils.join(",", hosts);
					insApp.desc="install "+appName+" to hosts:"+hosts;
					
					long dateTime = System.currentTimeMillis();
					String user = Convert.toString(params.get("user"), "");
					insApp.afterCall=new DeployServletTaskDockerBuildClosure3(this, master, appName, hosts, dateTime, user, insApp);
					
					AsyncDeployThread insThread = new DeployServletTaskDockerBuildClosure4(this, cmds, log);
					
					insApp.failedCall=new DeployServletTaskDockerBuildClosure5(this, hosts, dateTime, user, appName, insApp, insThread);
					
					cmds.add(insApp);
					
					insThread.lockElastic = true;
					tryTimes=0;
					while(tryTimes++<3) {
						if(tryTimes>1) {
							writeDeployLog(log,"开始重试应用安装部署第("+tryTimes+")次:"+appName+" host=>"+ StringUtils.join(",", hosts));
						}else {
							writeDeployLog(log,"开始执行应用安装部署:"+appName+" host=>"+ StringUtils.join(",", hosts));
						}
						insThread.run();
						if(!taskConfig.deployStatus.equals("deploySuccess")) {
							continue;
						}
						break;
					}
					if(!taskConfig.deployStatus.equals("deploySuccess")) {
						throw new IOException("安装应用失败:"+appName+" error:"+taskConfig.errorMsg);
					}
				}
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(2);
				writeDeployLog(log, asyncThread.stepInfo);
				resMsg = "完成镜像生成、应用注册并安装到主机"+ StringUtils.join(",", hosts)+";用时:"+(System.currentTimeMillis()-asyncThread.startTime)/1000l+"s";
				return resMsg;
			}catch(Throwable e) {
				
				resMsg = e.getMessage();
				writeDeployLog(log, "task:"+taskId+" error:"+resMsg, e);
				writeDeployLog(log, "task "+taskId+" error , params:\n"+params);
				if(new File(appVerDir).exists()) {
					DeployExec.localExecCommand("", call, "rm -rf "+appVerDir);
				}
				delApp(master, appName);
				throw e;
			}finally {
				try {
					if(new File(dockerFile).exists()) {
						new File(dockerFile).delete();
					}
					if(srcDirFile!=null) {
						if(srcDirFile.exists()) {
							srcDirFile.delete();
						}
						File srcDirPar = srcDirFile.getParentFile();
						if(srcDirPar.list().length==0 && srcDirPar.getCanonicalPath().split("/").length>=2) {
							srcDirPar.delete();
						}
					}
					if(new File(workDir ).exists()) {
						String command;
						command = "mkdir -p ${LOGS_BASE}/installer/taskLog; mv "+log.getTaskConfig().logFile+" ${LOGS_BASE}/installer/taskLog;  rm -rf "+workDir;
						DeployExec.localExecCommand("", call, command);
						String fileName = new File(taskConfig.logFile).getName();
						taskConfig.logFile = master.deployExec.clusterConfig.appInstallLogsPath + "/installer/taskLog/"+fileName;
					}
					log.stop();
				} catch(Throwable e) {
					LogUtils.error(e.getMessage());
				}finally {
					DeployTaskLogWebSocketServer.removeTaskLog(taskId);
				}
			}
			
		}
		
		
	}
}
