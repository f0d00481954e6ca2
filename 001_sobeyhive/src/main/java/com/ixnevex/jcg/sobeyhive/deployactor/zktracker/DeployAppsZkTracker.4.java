package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.utils.Utils;

/**
 * Handles the background refresh of application status and the local start,
 * stop and check control of applications on this host.
 */
public class DeployAppsZkTracker extends ZKeeperNodeTracker {
	RefreshAppStatusThread refreshAppStatusTh = null;
	Map<String, Object> allAppStatus = new HashMap<>();
	static final Map<String, Integer> appCheckTimeoutTimes = new HashMap<>();
	class RefreshAppStatusThread extends HasThread {
		Map<String, AppStatusThread> appStatusThreads = new HashMap<>();
		int appStatusFlushInterval = SysConfig.getAppStatusFlushInterval();
		boolean stoped = false;
		public void stopAppThread(){
			synchronized (appStatusThreads) {
				for(String appName : appStatusThreads.keySet()){
					AppStatusThread appTh = appStatusThreads.get(appName);
					appTh.stopCheck();
				}
			}
		}
		@Override
		public void run() {
			ToolUtil.sleep(10 * 1000);
			while (!stoped && !master.stopped) {
				long snow = 0;
				try {
					snow = System.currentTimeMillis();
					if(master.deployExec.clusterConfig.userAppClusterRoleOrder == null) continue;
					List<AppRolePO> userApps = new ArrayList<AppRolePO>(master.deployExec.clusterConfig.userAppClusterRoleOrder);
					if (userApps.isEmpty()){
						try {
							master.deployExec.clusterConfig.checkDepend();
							continue;
						} catch (IOException e) {
							LogUtils.error("userApps is null:" + e.getMessage());
							continue;
						}
					}
					List<String> setAppNames = new ArrayList<>();
					if(appCheckTimeoutTimes.size() > 3){
						boolean exitProc = true;
						for(String appName : appCheckTimeoutTimes.keySet()){
							if(appCheckTimeoutTimes.get(appName) < 3){
								exitProc = false;
								break;
							}
						}
						if(exitProc){
							LogUtils.error("deploy服务异常, 不能正常检测应用状态,自动退出");
							System.exit(1);
						}
					}
					for (AppRolePO appRolePO : userApps) {
						if(!appRolePO.hosts.contains(master.hostName)){
							String appHostZkNode = ZkConstant.APP_STATUS + "/"+appRolePO.appName + "/" + master.hostName;
							if(JsonZkSerializer.exists(appHostZkNode)){
								JsonZkSerializer.delete(appHostZkNode);
							}
							continue;
						}
						if (appRolePO.checkStatusInterval == -1 || (appRolePO.schAppServType.equals("task") && !SchedulerService.needMonitor(appRolePO.appName, master.hostName))){
							continue;
						}
						if (DeployZkCheck.checkTimeout(10 * 1000)) {
							synchronized (refreshAppStatusTh.appStatusThreads) {
								AppStatusThread appTh = appStatusThreads.get(appRolePO.appName);
								if (appTh == null) {
									appTh = new AppStatusThread();
									appStatusThreads.put(appRolePO.appName, appTh);
									appTh.setDaemon(true).setName("status-" + appRolePO.appName);
									if (!allAppStatus.containsKey(appRolePO.appName)) {
										Map<String, Object> appStatus = readAppStatus(appRolePO.appName, master.hostName);//读取上次应用状态
										if (!appStatus.isEmpty())
											allAppStatus.put(appRolePO.appName, appStatus);
									}
									appTh.start();
								}
								if (appRolePO.checkStatusInterval == 0) {
									if (appStatusFlushInterval > 0 && snow - appTh.stime > appStatusFlushInterval && (!restartDockers || !appRolePO.appName.equals("docker"))) {
										setAppNames.add(appRolePO.appName);
										appTh.startCheck(appRolePO);
									}
								} else if (restartDockers && appRolePO.appName.equals("docker")) {
								} else if (snow - appTh.stime > appRolePO.checkStatusInterval) {
									setAppNames.add(appRolePO.appName);
									appTh.startCheck(appRolePO);
								}
								continue;
							}
						}else{
							LogUtils.warn("check app status:"+ appRolePO.appName + " check zk timeout "+10 * 1000+"ms");
							Utils.sleep(10 * 1000);
							break;
						}
					}
					if (!setAppNames.isEmpty()) LogUtils.debug("set check apps:" + setAppNames);
					List<String> appThs = new ArrayList<String>(appStatusThreads.keySet());
					for (String appName : appThs) {
						if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
							synchronized (refreshAppStatusTh.appStatusThreads) {
								AppStatusThread ath = appStatusThreads.remove(appName);
								ath.stopCheck();
							}
						}
					}
				} catch (Throwable e) {
					if (!stoped && !master.stopped) {
						LogUtils.warn("RefreshAppStatusThread error:", e);
					}
				} finally {
					ToolUtil.sleep(2 * 1000);
				}
			}
			refreshAppStatusTh = null;
		}
	}
	public static String testAppCmd(String appShell){
		if(new File(appShell).exists())return appShell;
		return "";
	}
	String getAppLocalCtlCmd(AppRolePO appRolePO, String order){
		return getAppLocalCtlCmd(appRolePO,order,false);
	}
	String getAppLocalCtlCmd(AppRolePO appRolePO, String order, boolean isForceCls){
		// 按应用类型取应用配置或集群配置
		int appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appRolePO.appName);
		AppRolePO app = null;
		if ((appType & 1) == 1) {
			app = master.deployExec.clusterConfig.configAppRoleMaps.get(appRolePO.appName);
		} else {
			app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appRolePO.appName);
		}
		ClusterConfigPo.HostPO host = master.deployExec.clusterConfig.clusterHostNameMaps.get(master.hostName);
		if(host==null)host = master.deployExec.clusterConfig.clusterHostIpMaps.get(master.hostName);
		if(host==null){
			LogUtils.warn("主机"+master.hostName+"不在集群中");
			return null;
		}
		if(!app.hosts.contains(master.hostName)){
			LogUtils.warn("应用"+appRolePO.appName+"未在主机"+master.hostName+"上安装");
			return "";
		}
		if (appRolePO.appName.equals("zookeeper")) {
			if(order.equals("check"))order="status";
			if(isForceCls)
				return appRolePO.appHome+"/sbin/"+order+"-zk.sh ";
			return appRolePO.appHome+"/bin/zkServer.sh "+order;
		} 
		String appBaseCmd = "";
		if (isForceCls||(appType & 1) != 1) {
			if (isForceCls) {
				if (appBaseCmd.isEmpty()) {
						appBaseCmd =     testAppCmd(app.appHome+"/sbin/"+order+"_"+app.appName+"_cluster.sh");
				}
				if(appBaseCmd.isEmpty()){
						appBaseCmd =     testAppCmd(app.appHome+"/bin/"+order+"_"+app.appName+"_cluster.sh");
				}
			} else {
				if(appBaseCmd.isEmpty()){
					appBaseCmd =     testAppCmd(app.appHome+"/sbin/"+order+"_"+app.appName+".sh");
				}
				if(appBaseCmd.isEmpty()){
					appBaseCmd =     testAppCmd(app.appHome+"/bin/"+order+"_"+app.appName+".sh");
				}
			}
			if (appBaseCmd.isEmpty()) {
				if (order.equals("start")){
					appBaseCmd =  app.startRule.toString();
				}else if (order.equals("check")){
					appBaseCmd =   app.checkRule.toString();
				}else if (order.equals("stop")){
					appBaseCmd =    app.stopRule.toString();
				}
			}
			if(appBaseCmd.isEmpty()){
				LogUtils.debug("未找到应用"+app.appHome+"在主机"+master.hostName+"上的"+order+"脚本或命令");
				return null;
			}
		} else {			
					if (order.equals("start")){
						appBaseCmd =  app.startRule.toString();
					}else if (order.equals("check")){
						appBaseCmd =   app.checkRule.toString();
					}else if (order.equals("stop")){
						appBaseCmd =    app.stopRule.toString();
					}
					if (appBaseCmd.isEmpty()) {
						appBaseCmd =     testAppCmd(app.appHome+"/sbin/"+order+"_"+app.appName+".sh");
					}
					if (appBaseCmd.isEmpty())
						appBaseCmd =     testAppCmd(app.appHome+"/bin/"+order+"_"+app.appName+".sh");
					if(appBaseCmd.isEmpty()){
						LogUtils.debug("未找到应用"+app.appHome+"在主机"+master.hostName+"上的"+order+"脚本或命令");
						return null;
					}
		}
		appBaseCmd = appBaseCmd.replaceAll("\\$\\{APP_HOME\\}", appRolePO.appHome).trim();
		return appBaseCmd;
	}
	boolean localAppCtl(AppRolePO appRolePO, String order){
		final String appName = appRolePO.appName;
		if (order.equals("start")) {
			if (!checkAppReadyStart(appRolePO))
				return false;
		}
		long dateTime = System.currentTimeMillis();
		String appBaseCmd = "";
		int res = 1;
		final StringBuilder sb = new StringBuilder();
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				sb.setLength(0);
				sb.append(buf);
				LogUtils.info("localAppCtl "+appRolePO.appName+" "+order+":"+buf);
			}
		};
		try {
			if (appName.equals("installer")) {
				appBaseCmd = "service deploy restart";
				DeployExec.writeOrderLog(dateTime, "deploy",master.hostName, appName, "auto-"+order, appBaseCmd, 0, sb.toString());
			} else {
				appBaseCmd = getAppLocalCtlCmd(appRolePO,order, "start".equals(order)&&appRolePO.isClusterStart);
			}
			if (appBaseCmd == null || appBaseCmd.isEmpty()) {
				if (AppType.DockerService.equals(appRolePO.appType)) {
					if ("registry".equals(appName))
						appBaseCmd = "docker start $(docker ps -a|grep registry:latest |grep \"" + appName + "-\" |awk '{print $NF}' ) ";
					else if("codis".equals(appName)) {
						appBaseCmd = "docker start $(docker ps -a |grep \"" + appName + "-\" |grep \"$HOSTNAME\"|awk '{print $NF}' ) ";
					} else
						appBaseCmd = "docker start $(docker ps -a|grep " + appName + ":" + appRolePO.version + " |grep \"" + appName + "-\" |awk '{print $NF}' ) ";
				} else if (AppType.SwarmService.equals(appRolePO.appType)) {
					ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
					if (mhost == null)
						return false;
					if (order.equals("start")) {
						appBaseCmd = "ssh " + mhost.hostName + " docker node update --label-add " + appName+"=true " + master.hostName;
					} else if (order.equals("stop")) {
						appBaseCmd = "ssh " + mhost.hostName + " docker node update --label-rm " + appName + " " + master.hostName;
					} else return false;
				} else if(appName.equals("zookeeper")){
					if (order.equals("start")) {
						appBaseCmd = "start-zk.sh";
					} else if (order.equals("stop")){
						appBaseCmd = "stop-zk.sh";
					}
				}else {
					appBaseCmd = "service " + appName + " " + order;
				}

				res = DeployExec.localExecCommand(appRolePO.installUser,call, new String[]{appBaseCmd});
				LogUtils.info(order+" " + appName+" : " + appBaseCmd+"=========res=" + res);
			} else {
				if (appBaseCmd.endsWith(" wait")) {
					appBaseCmd = appBaseCmd.substring(0, appBaseCmd.length() - 5).trim();
				}
				res = DeployExec.localExecCommand(appRolePO.installUser,call, new String[]{appBaseCmd});
				LogUtils.info(order+" " + appName+" : " + appBaseCmd+"=========res=" + res);
			}
			return res == 0;
		} catch (IOException e) {
			LogUtils.info(order+" " + appRolePO.appName + " error", e);
			return false;
		} finally {
			if(!appName.equals("installer")) {
				DeployExec.writeOrderLog(dateTime, "deploy",master.hostName, appName, "auto-"+order, appBaseCmd, res, sb.toString());
			}
		}
	}
	public static class AppType{
		public static String HostService="hostService";
		public static String DockerService = "dockerService";
		public static String SwarmService = "swarmService";
	}
	boolean restartDockers = false;
}
