package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeployAppsZkTracker extends ZKeeperNodeTracker {

	public static class AppType {
		public static String HostService = "hostService";
		public static String DockerService = "dockerService";
		public static String SwarmService = "swarmService";
	}

	RefreshAppStatusThread refreshAppStatusTh = null;

	public static ResMonitorThread resThread=null;

	/***
	 * 结构：
	 * app_name :  {version, insConfType, app:{}, cluster:{}, installHost: [], ... }
	*/
	public Map<String, Map<String, Object>> appConfig = new HashMap<>(); 
	public Map<String, String> appServiceUrls = new HashMap<>();
	public Map<String, DeployAppUserConfigZkTracker>appConfigZKTracker= new HashMap<>();

	int appResourceLevel = SysConfig.getAppResourcesLevel();

	boolean useDockerTop = false;

	public DeployAppsZkTracker(String node ,DaemonMaster master) { 
		super(node  ,master); 
	}
		
	@Override
	public void start() {
		this.enableListener(true,true);
		this.startListener();
		if(JsonZkSerializer.exists(path)){
			nodeChildrenChanged( JsonZkSerializer.getChildren(path) );
		}
		this.isFirstInit=false;
	}

	@Override
	public void stop() {
		super.stop();
		if(refreshAppStatusTh!=null){
			refreshAppStatusTh.stoped = true;
			try{
				refreshAppStatusTh.stopAppThread();
				refreshAppStatusTh.interrupt();
			}catch(Throwable thr){
				
			}finally{
				refreshAppStatusTh = null;
				System.gc();
			}
		}
		if(resThread != null){
			try{
				resThread.stop();
			}catch(Throwable thr){
				
			}finally{
				resThread = null;
				System.gc();
			}
		}
	}
 
	/***
	 * zookeeper  app node count changed listener,
	 * : 为每一个APP 创建一个update listener.
	 * appName string in set if the app has config.
	 * @param appSet
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void nodeChildrenChanged(List<String> appSet) {

		if( appSet ==null || appSet.isEmpty()) {
			appConfig.clear();
			return;
		}
		
		for(String appName : appSet){
			if(!appConfig.containsKey(appName)){
				startSubListener(appName);
				appConfigZKTracker.put(appName, new DeployAppUserConfigZkTracker(appName, master));
				appConfigZKTracker.get(appName).start();
				subNodeDataChanged(appName , JsonZkSerializer.readData(path+"/"+appName));
			}
		}
	}

	public DeployAppUserConfigZkTracker getAppConfigZK(String appName) { 
		DeployAppUserConfigZkTracker appzk= appConfigZKTracker.get(appName);
		if(appzk==null){
			appConfigZKTracker.put(appName, new DeployAppUserConfigZkTracker(appName, master));
			
			//start appConfigZKTracker
			appzk= appConfigZKTracker.get(appName);
			appzk.start();
		}
		return appzk;
	}

	/***
	 * APP  zookeeper node data change listener, update appConfig. 
	 * @param node app name
	 * @param data new app config.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void subNodeDataChanged(String node,Object data) {
		
		Map<String, Object> appOldConf = null;
		Map<String, Object> appAttr = JsonZkSerializer.deserialize(data, Map.class,1);
		if (appAttr == null) {
			return;
		}
		synchronized (appConfig) {
			appOldConf = appConfig.put(node,  (Map<String, Object>)appAttr);
			
			//drop empty entries from app.versions.
			List<String> appVers = (List<String>) SysConfig.getMapValue(appAttr, "app.versions" );
			if(appVers  != null ) {
				appVers.remove("");
			}

			String copyFrom = SysConfig.getMapValue(appAttr, "app.copyFrom", "null" );//mysql 转换
			if(node.equals("mysql") || "mysql".equals( copyFrom ))
			{
				String isClusterStart = SysConfig.getMapValue(appAttr, "app.isClusterStart", "false" );
				if(!"true".equals( isClusterStart ))
					SysConfig.setMapValue(appAttr, "app.isClusterStart", true);				
			}
		}
		
		
		try {
			
			if(master.isDeployActor){
				//apply the app config to the cluster config PO.
				synchronized(master.deployExec.clusterConfig){				
					ClusterConfigPoZkSerializer.applyClusterAppConfigToPO(master,master.deployExec.clusterConfig, node ,  appConfig.get(node));
				}
				// check changed version .
				AppRolePO appPo = getAppPo(node);
				if(appPo != null ){
					String version = SysConfig.getMapValue(appAttr, "version", "");
					if(appPo.hosts.isEmpty() && !version.isEmpty()) {
						LogUtils.warn("应用[" + appPo.appName + "] 安装信息错误,安装主机为空,版本为:"+ appPo.version);
						appPo.version = "";
						( (Map<String, Object>)appAttr ).put("version", "");
						updateToZk( appPo.appName );
					}else if(!version.equals(appPo.version)){
						LogUtils.warn("应用[" + appPo.appName + "] 安装信息错误,安装版本为空,主机为:"+ appPo.hosts );
						
						( (Map<String, Object>)appAttr ).put("version", appPo.version);
						updateToZk( appPo.appName );
					}
				}
				
				//backup config.
				master.deployExec.writeConfigBak(this);
			}
			
			if("docker".equals(node)){
				AppRolePO docker = master.zkAppsTracker.getAppPo("docker");
				if(docker!=null) {
					String dockerVersion = docker.version;
					dockerVersion = dockerVersion.substring(0 , dockerVersion.indexOf('.'));
	
					if( Convert.toInt(dockerVersion, 0 ) > 1  ) {
						this.useDockerTop = true;
					}
				}
			}

			try {
				Map<String, Object> appConf = appConfig.get(node);
				List<String> hostLists = (List<String>) appConf.get("installHost"); 
				if(hostLists!=null&&!hostLists.isEmpty()) {
					for(String hostName : hostLists) {
						if( !master.zkClusterNodeTracker.clusterNodes.containsKey(hostName) ) {
							synchronized(appConfig){
								boolean isUpdate = this.removeHost(node,  hostName);
								if( isUpdate )updateToZk( node ); 
							}
							return ;
						}
					}
				}
				
				String port = getAppServicesPort(node);
				if(port!=null){
					List<String> hosts =(List<String>) appConf.get("installHost");
					if(hosts!=null&&!hosts.isEmpty()) {
						String servUrl = getAppServiceUrl(hosts, port);
						appServiceUrls.put(node, servUrl);
					}
				}
				
			}catch(Throwable thr) {
				LogUtils.error("获取应用" + node + " 服务端口异常", thr);
			}

			if(master.enableZkEvent() && ! isFirstInit ){
				//删除 不属于本机cluster 的文件
				comAppHosts(node  , appOldConf);
				
				//同步 不一致的配置文件. 
				comAppConfigFiles(node  , appOldConf);
			}
		} catch (Throwable thr) {
			LogUtils.error(node + " NodeDataChanged, apply to ClusterConfigPO error", thr);
		}
	}

	
	/***
	 * zookeeper app 的 节点删除监听
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void subNodeDeleted(String node) {
		Map<String, Object> appConf =null;
		synchronized (appConfig) {
			appConf = appConfig.remove(node);
			
			this.stopSubListener(node);
			
			this.appConfigZKTracker.remove(node).stop();
		}
		try {
			if(master.isDeployActor){
				
				//remove the app from the cluster config PO.
				synchronized(master.deployExec.clusterConfig){
					int insConfType = (Integer) appConf.get("insConfType");
	
					master.deployExec.clusterConfig.configAppRoleMaps.remove(node);
					master.deployExec.clusterConfig.configClusterRoleMaps.remove(node);
					
					if((insConfType & 1)==1) {
						for(UserAppRolePO app : master.deployExec.clusterConfig.configAppRoles) {
							if(app.appName.equals(node)) {
								master.deployExec.clusterConfig.configAppRoles.remove(app);
								break;
							}
						}
						
						for(UserAppRolePO app : master.deployExec.clusterConfig.userAppRoles) {
							if(app.appName.equals(node)) {
								master.deployExec.clusterConfig.userAppRoles.remove(app);
								break;
							}
						}
					}
					
					if((insConfType & 2)==2) {
						for(UserClusterRolePO app : master.deployExec.clusterConfig.configClusterRoles) {
							if(app.appName.equals(node)) {
								master.deployExec.clusterConfig.configClusterRoles.remove(app);
								break;
							}
						}
						
						for(UserClusterRolePO app : master.deployExec.clusterConfig.userClusterRoles) {
							if(app.appName.equals(node)) {
								master.deployExec.clusterConfig.userClusterRoles.remove(app);
								break;
							}
						} 
					}
				}		
				
				master.deployExec.writeConfigBak(this);
			}
		} catch (Exception e) {
			LogUtils.error(node + " NodeDataChanged, apply to ClusterConfigPO error", e);
		}
	}

	////////////////////////////////////////////////////

	// 注销应用配置
	public boolean removeAppConfig(String appName) {
		return JsonZkSerializer.delete(path+"/"+appName);
	}
	
	public void refreshAppConfigZkTracker(String appName) {
		this.stopSubListener(appName);
		startSubListener(appName);
		subNodeDataChanged(appName , JsonZkSerializer.readData(path+"/"+appName));
	
		if(appConfigZKTracker.containsKey(appName))
			appConfigZKTracker.remove(appName).stop();
		appConfigZKTracker.put(appName,  new DeployAppUserConfigZkTracker(appName,master));
		appConfigZKTracker.get(appName).start();
	}
	
	public void refreshAppConfigZkTracker(List<String> appNames) {
		for(String appName :appNames)
			refreshAppConfigZkTracker(appName);
	}
	
	////////////////////////////////////////////////////
	
	public AppRolePO getAppPo(String appName) {
		AppRolePO appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
		if(appPo == null) {
			appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
		}
		return appPo;
	}
	
	public String getAppServiceUrl(String apName) {
		return appServiceUrls.get(apName);
	}

	////////////////////////////////////
	/***
	 *  同步应用的 conf/servers 文件到安装主机, 删除已移除主机上的该文件
	 * @param appName
	 */
	@SuppressWarnings("unchecked")
	private void comAppHosts(String appName,Map<String, Object> appOldConf) {
		Map<String, Object> appConf = appConfig.get(appName);
	
		List<String> hostLists = (List<String>) appConf.get("installHost");
		boolean needSync = false;
	
		List<String> oldHostLists = null;
		List<String> delHost = new ArrayList<String>();
		if (appOldConf != null) {
			oldHostLists =(List<String>) appOldConf.get("installHost");
			if (oldHostLists != null && !oldHostLists.isEmpty() ){
				if (hostLists != null && ! hostLists.isEmpty()) {
					needSync = false;
					boolean newAllIn=true;
					for (String host : oldHostLists) {
						if (!hostLists.contains(host)) {
							newAllIn=false;
							delHost.add(host);
						}
					}
					for (String host : hostLists) { 
						if (!oldHostLists.contains(host)) {
							needSync = true;
							break;
						}
					}
					if(!needSync && !newAllIn) needSync=true;
				} else { //old not empty, new == [] or null
					needSync = true; 
					delHost.addAll(oldHostLists);
				}
			} else { // old==[] or null
				if (hostLists != null && !hostLists.isEmpty()) {
					needSync = true;
				} else {  // old == new == [] or null
					needSync = false;
				}
			}
		} else { // old == null
			if (hostLists != null && !hostLists.isEmpty())
				needSync = true;
		}

		if (needSync && master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName)) {
			try {
				
				master.zkEnvTracker.fulshAppHostCnt(master.deployExec.clusterConfig);

				List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(hostLists);

				String appHome = master.deployExec.clusterConfig.configAppRoleMaps.get(appName).appHome;

				String version=SysConfig.getMapValue(appConf, "version","");
				
				if(appHome!=null && !appHome.trim().isEmpty()) {
					appHome = appHome.trim().replace("${APP_BASE}", master.deployExec.clusterConfig.appInstallAppPath);
					appHome = appHome.replaceAll("(?i)\\$\\{appName\\}", appName);
					appHome = appHome.replaceAll("(?i)\\$\\{version\\}", version);
				}else {
					appHome = master.deployExec.clusterConfig.appInstallAppPath + "/"+appName+"-"+version;
				}
				
				String file = appHome + "/conf/servers";

			    String fileCnt = StringUtils.join(hostLists,"\n")+"\n"; 
				String tempFile = SysConfig.getTempDir()+File.separator+appName+"_servers";
				SysConfig.writeFile(tempFile, fileCnt, "utf-8");
				
				Map<String,String> paths= new HashMap<String,String>();
				paths.put(tempFile, file);
				DeployEnvZkTracker.asyncConfigFile(master.deployExec.clusterConfig,hosts,paths,true);

			}catch(IOException e) {
				LogUtils.error("同步应用"+appName+" 服务节点配置文件异常:"+e.getMessage());
			}
		}

		if (! delHost.isEmpty()) {
			LogUtils.warn("config chanage to del :" + delHost);
			List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(delHost);
			String appHome = master.deployExec.clusterConfig.configAppRoleMaps.get(appName).appHome;
			String version=SysConfig.getMapValue(appConf, "version","");
			if(appHome!=null && !appHome.trim().isEmpty()) {
				appHome = appHome.trim().replace("${APP_BASE}", master.deployExec.clusterConfig.appInstallAppPath);
				appHome = appHome.replaceAll("(?i)\\$\\{appName\\}", appName);
				appHome = appHome.replaceAll("(?i)\\$\\{version\\}", version);
			}else {
				appHome = master.deployExec.clusterConfig.appInstallAppPath + "/"+appName+"-"+version;
			}
			String command = "rm -rf " + shellQuote(appHome + "/conf/servers");
			DeploySshCmd.asyncExecClusterCmd(hosts, command);
		}		
	}

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	@SuppressWarnings("unchecked")
	private void comAppConfigFiles(String appName,Map<String, Object> appOldConf) throws IOException {
		Map<String, Object> appConf = appConfig.get(appName);
		List<String> hostLists = (List<String>) appConf.get("installHost");
		if(hostLists!=null&&!hostLists.isEmpty()) {
			int insConfType = (Integer) appConf.get("insConfType");
			Map<String, Object> config = null;
			Map<String, Object> oldConfig =null;

			if ((insConfType & 1) == 1) {
				config = (Map<String, Object>) appConf.get("app");
				oldConfig=appOldConf!=null?(Map<String, Object>) appOldConf.get("app"):null;
			} else if (insConfType == 2) {
				config = (Map<String, Object>) appConf.get("cluster");
				oldConfig=appOldConf!=null?(Map<String, Object>) appOldConf.get("cluster"):null;
			}
			
			if(config!=null&&!config.isEmpty()) {
				Map<String, String> aconfig = (Map<String, String>) config.get("config");
				Map<String, String> aoldconfig=oldConfig!=null?(Map<String, String>) oldConfig.get("config"):null;
				if(aconfig!=null&&!aconfig.isEmpty()) {
					LogUtils.debug("应用配置变更，比较配置文件是否变更");
					List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(hostLists);
					Map<String,String> modConf= new HashMap<String,String>();
					for(String file : aconfig.keySet()){
						if( aoldconfig==null||!aoldconfig.containsKey(file)   ||!aconfig.get(file).equals(aoldconfig.get(file))  ){  
							modConf.put(file, aconfig.get(file));
						}
					}
					if(!modConf.isEmpty()&&hosts!=null && !hosts.isEmpty()) {
						AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
						if(app ==null) app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
						
						writeAndSyncFile(master.deployExec.clusterConfig, hosts, app ,modConf,true); 
					}
				}
			}

		}
	}

	public HashMap<String, Object> getGobalConfig() {
		// read global config from zookeeper.

		String gobalJson = JsonZkSerializer.readData(ZkConstant.GOBAL_PATH);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> gobalConfig = (HashMap<String, Object>) JsonZkSerializer.deserialize(gobalJson, Map.class,1);
		return gobalConfig;
	}

	public List<String> getAppHosts(String appName) {
		if(!appConfig.containsKey(appName)) return null;
		Map<String, Object> appConf=appConfig.get(appName); 
		@SuppressWarnings("unchecked")
		List<String> hlist= (List<String>) appConf.get("installHost");
		if(hlist==null) hlist=new ArrayList<String>();
		return hlist;		
	}

	public List<String> getHostApps(String hostName) { 
		return getHostInstallApps(hostName);
	}

	public List<String> getHostInstallApps(String hostName) {
		List<String> apps = new ArrayList<String>();
		for (String appName : appConfig.keySet()) {
			List<String> appHosts = getAppHosts(appName);
			if (appHosts != null && appHosts.contains(hostName)) {
				apps.add(appName);
			}
		}
		return apps;
	}
}
