/*
 * Keeps an in-memory copy of each application's deployment config, read from the children of the
 * tracked ZooKeeper path. When this daemon is the deploy actor, it mirrors changes into
 * master.deployExec.clusterConfig and pushes changed server lists and config files to the install
 * hosts. A RefreshAppStatusThread keeps one AppStatusThread per app installed here; each gathers
 * status from swarm data, docker inspect, check commands and ps/top/proc probes, then writes it to
 * the app's per-host status node. Failed checks queue stop/start orders that an AppCtlThread runs.
 * Static helpers record the bash each thread drives so a stuck shell can be killed. start() loads
 * existing apps and must run first.
 */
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
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import java.util.LinkedList;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import java.util.Date;
import org.apache.kafka.common.utils.Utils;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import org.I0Itec.zkclient.ZkClient;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The path, master, isFirstInit and the listener start/stop calls used throughout come from
 * ZKeeperNodeTracker; this class adds the per-app handling on top of those child and data events.
 */
public class DeployAppsZkTracker extends ZKeeperNodeTracker {

	/**
	 * String tags stored in AppRolePO.appType. setAppType accepts only these three values, and the
	 * status and resource code picks docker or host probing by comparing against them with equals.
	 */
	public static class AppType {
		public static String HostService = "hostService";
		public static String DockerService = "dockerService";
		public static String SwarmService = "swarmService";
	}

	/**
	 * Created lazily by refreshAppStatusInfo. It is set back to null by stop() or when the
	 * thread's own loop ends, so a later refreshAppStatusInfo call starts a fresh thread instead
	 * of reusing a dead one.
	 */
	RefreshAppStatusThread refreshAppStatusTh = null;

	/**
	 * Static, so every instance shares one monitor. startMonitorSystemResources creates it only
	 * when the flush interval is positive, and replaces it when its activeTime is over 60 s old.
	 * Resource probes read its netpcap map for per-pid network figures and fall back to
	 * placeholders when it is null.
	 */
	public static ResMonitorThread resThread=null;

	/***
	 * 结构：
	 * app_name :  {version, insConfType, app:{}, cluster:{}, installHost: [], ... }
	*/
	public Map<String, Map<String, Object>> appConfig = new HashMap<>(); 
	/**
	 * Per-app service address, a comma-separated host:port list built in subNodeDataChanged from
	 * installHost and the port found in the app's config files. An entry stays until overwritten;
	 * it is not removed when the app's node is deleted.
	 */
	public Map<String, String> appServiceUrls = new HashMap<>();
	/**
	 * One DeployAppUserConfigZkTracker per app. It is created and started when the app first
	 * appears, replaced by refreshAppConfigZkTracker, and removed and stopped by subNodeDeleted.
	 */
	public Map<String, DeployAppUserConfigZkTracker>appConfigZKTracker= new HashMap<>();

	/**
	 * Level 0 skips resource collection in getAppStatus. Level 1 collects ps and top figures but
	 * pads the handle, network and disk columns with "-". Above 1 it also reads /proc and lists
	 * child pids. The value is re-read each time refreshAppStatusInfo is called.
	 */
	int appResourceLevel = SysConfig.getAppResourcesLevel();

	/**
	 * Set when the docker app's major version is above 1. Child pids of a container are then
	 * listed with docker top rather than pstree, and host-service containers are resolved by
	 * container name.
	 */
	boolean useDockerTop = false;

	public DeployAppsZkTracker(String node ,DaemonMaster master) { 
		super(node  ,master); 
	}
		
	@Override
	public void start() {
		// Registers the child and data listeners first, then replays the current child list by
		// hand so apps that already exist are loaded into the cache.
		this.enableListener(true,true);
		this.startListener();
		if(JsonZkSerializer.exists(path)){
			nodeChildrenChanged( JsonZkSerializer.getChildren(path) );
		}
		// Clearing isFirstInit only after the initial load keeps the replayed events from syncing
		// server lists and config files to hosts; later data changes do sync.
		this.isFirstInit=false;
	}

	@Override
	public void stop() {
		super.stop();
		// The stop flag is set before stopping each per-app status thread, so the refresh loop
		// exits instead of creating replacements. Errors are swallowed so that the resource
		// monitor below is still stopped.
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
		// resThread is static, so this stops the system-resource monitor for every tracker
		// instance that shares it.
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

		// A null or empty child list means no app nodes remain, so only the cache is emptied.
		// Per-app trackers and sub-listeners are not touched here.
		if( appSet ==null || appSet.isEmpty()) {
			appConfig.clear();
			return;
		}
		
		// Only apps that are not yet cached are set up. The loop never removes anything; removal
		// of a deleted app happens in subNodeDeleted.
		for(String appName : appSet){
			if(!appConfig.containsKey(appName)){
				startSubListener(appName);
				appConfigZKTracker.put(appName, new DeployAppUserConfigZkTracker(appName, master));
				appConfigZKTracker.get(appName).start();
				// Reads the node data directly and runs the data handler, so the app is cached and
				// applied before any data event for it arrives.
				subNodeDataChanged(appName , JsonZkSerializer.readData(path+"/"+appName));
			}
		}
	}

	/**
	 * Returns the app's user-config tracker, creating and starting one on first request. The
	 * caller therefore always gets a started tracker, even for an app not yet seen by
	 * nodeChildrenChanged.
	 */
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
		// Parses the raw node data into a map. When deserialization yields null, the event is
		// ignored and the previously cached entry stays in place.
		Map<String, Object> appAttr = JsonZkSerializer.deserialize(data, Map.class,1);
		if (appAttr == null) {
			return;
		}
		synchronized (appConfig) {
			// put returns the previous config, which is kept as appOldConf. comAppHosts and
			// comAppConfigFiles later compare it with the new map to decide what to push.
			appOldConf = appConfig.put(node,  (Map<String, Object>)appAttr);
			
			//drop empty entries from app.versions.
			List<String> appVers = (List<String>) SysConfig.getMapValue(appAttr, "app.versions" );
			if(appVers  != null ) {
				// List.remove(Object) drops only the first empty-string entry from app.versions.
				appVers.remove("");
			}

			// For mysql, or any app copied from mysql, app.isClusterStart is forced to true in the
			// cached map whenever it does not read "true".
			String copyFrom = SysConfig.getMapValue(appAttr, "app.copyFrom", "null" );//mysql 转换
			if(node.equals("mysql") || "mysql".equals( copyFrom ))
			{
				String isClusterStart = SysConfig.getMapValue(appAttr, "app.isClusterStart", "false" );
				if(!"true".equals( isClusterStart ))
					SysConfig.setMapValue(appAttr, "app.isClusterStart", true);				
			}
		}
		
		
		try {
			
			// Only the deploy actor keeps the shared cluster config PO in step with ZooKeeper;
			// other daemons just keep the cache and service URLs.
			if(master.isDeployActor){
				//apply the app config to the cluster config PO.
				synchronized(master.deployExec.clusterConfig){				
					// Locking the cluster config object serialises this update with
					// subNodeDeleted, which locks the same object while removing roles.
					ClusterConfigPoZkSerializer.applyClusterAppConfigToPO(master,master.deployExec.clusterConfig, node ,  appConfig.get(node));
				}
				// check changed version .
				AppRolePO appPo = getAppPo(node);
				// Reconciles ZooKeeper with the PO. If the PO has no hosts but ZooKeeper has a
				// version, the version is cleared. Otherwise a differing version is overwritten
				// with the PO's. Example: PO hosts [h1] at version 2.1 and ZooKeeper at 2.0 gives
				// a rewrite to 2.1. Each case writes the cached map back with updateToZk.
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
			
			// The text before the first dot of the docker version is read as its major number.
			// "17.03.1" gives 17, so docker top is used; "1.13" gives 1 and keeps pstree. A
			// version without a dot makes substring throw, and the outer catch logs it.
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

			// If any install host is no longer a cluster node, only the first such host is dropped
			// and written back. The method then returns, skipping the service URL and the file
			// sync for this event.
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
				
				// The port comes from the configPortKey line in the app's config files, or from
				// defaultPort. With hosts ["a","b"] and port 8080 the stored URL is
				// "a:8080,b:8080".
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

			// Sync runs only when master allows ZooKeeper events and after start() has finished
			// the initial load. First it removes or rewrites conf/servers, then it pushes changed
			// config files.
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
		// The cache entry, the data listener and the per-app tracker are all dropped under the
		// appConfig lock, so no data handler can re-add the app halfway through.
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
					// insConfType is a bit mask: bit 1 marks an app-level role and bit 2 a
					// cluster-level role. Each set bit prunes its own pair of lists; a value of 3
					// prunes all four.
					int insConfType = (Integer) appConf.get("insConfType");
	
					master.deployExec.clusterConfig.configAppRoleMaps.remove(node);
					master.deployExec.clusterConfig.configClusterRoleMaps.remove(node);
					
					if((insConfType & 1)==1) {
						// Each loop removes the first entry with this name and breaks at once.
						// Continuing a for-each over an ArrayList-style list after remove would
						// throw ConcurrentModificationException.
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
				
				// The backup is rewritten so it no longer lists the removed app.
				master.deployExec.writeConfigBak(this);
			}
		} catch (Exception e) {
			LogUtils.error(node + " NodeDataChanged, apply to ClusterConfigPO error", e);
		}
	}

	////////////////////////////////////////////////////

	// 注销应用配置
	public boolean removeAppConfig(String appName) {
		// Deletes the app's ZooKeeper node and returns the result of the delete. Cached state is
		// cleaned up by subNodeDeleted when that event is handled.
		return JsonZkSerializer.delete(path+"/"+appName);
	}
	
	/**
	 * Re-subscribes the app's data listener and reloads its config through subNodeDataChanged. It
	 * then stops any existing user-config tracker and registers a freshly started one.
	 */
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
		// Looks in the app-level role map first and falls back to the cluster-level map. Returns
		// null when neither holds the name. It needs master.deployExec to be set, which holds on
		// the deploy actor.
		AppRolePO appPo = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
		if(appPo == null) {
			appPo = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
		}
		return appPo;
	}
	
	/**
	 * Returns the address cached by subNodeDataChanged, or null if none has been built yet.
	 */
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
		// needSync becomes true when any host was added or removed, and every removed host goes
		// into delHost. Old [a,b] and new [b,c] give needSync true and delHost [a]. Old [a] and
		// new [a] give no action. Old [] and new [a] give sync only.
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
					// Covers the case where hosts were only removed, such as old [a,b] and new
					// [a], which the added-host loop alone would miss.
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

		// The servers file is written only for apps with an app-level role; cluster-only roles
		// skip it.
		if (needSync && master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName)) {
			try {
				
				master.zkEnvTracker.fulshAppHostCnt(master.deployExec.clusterConfig);

				List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(hostLists);

				String appHome = master.deployExec.clusterConfig.configAppRoleMaps.get(appName).appHome;

				String version=SysConfig.getMapValue(appConf, "version","");
				
				// Expands the appHome template. ${APP_BASE} becomes the install path, and
				// ${appName} and ${version} are replaced case-insensitively.
				// "${APP_BASE}/${appName}-${version}" with base /opt, app kafka and version 2.0
				// gives /opt/kafka-2.0. An empty appHome falls back to that same layout.
				if(appHome!=null && !appHome.trim().isEmpty()) {
					appHome = appHome.trim().replace("${APP_BASE}", master.deployExec.clusterConfig.appInstallAppPath);
					appHome = appHome.replaceAll("(?i)\\$\\{appName\\}", appName);
					appHome = appHome.replaceAll("(?i)\\$\\{version\\}", version);
				}else {
					appHome = master.deployExec.clusterConfig.appInstallAppPath + "/"+appName+"-"+version;
				}
				
				String file = appHome + "/conf/servers";

			    // The file lists one host per line with a trailing newline. It is written to a
			    // temp copy and pushed to conf/servers on every current install host.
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

		// Hosts that left the list get their conf/servers removed over SSH. appHome is resolved
		// the same way as above, but from either role map.
		if (! delHost.isEmpty()) {
			LogUtils.warn("config chanage to del :" + delHost);
			List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(delHost);
			AppRolePO delAppPo = getAppPo(appName);
			String appHome = delAppPo != null ? delAppPo.appHome : null;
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

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell reads
	 * the path as one literal word. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	@SuppressWarnings("unchecked")
	private void comAppConfigFiles(String appName,Map<String, Object> appOldConf) throws IOException {
		// Pushes only the config files whose text is new or changed compared with the old config.
		// Any value with bit 1 uses the app section; only exactly 2 uses the cluster section, so 3
		// uses the app section.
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
						// A file counts as changed when there is no old config, the old config
						// lacks it, or its text differs. Files removed from the new config are not
						// deleted on the hosts.
						if( aoldconfig==null||!aoldconfig.containsKey(file)   ||!aconfig.get(file).equals(aoldconfig.get(file))  ){  
							modConf.put(file, aconfig.get(file));
						}
					}
					if(!modConf.isEmpty()&&hosts!=null && !hosts.isEmpty()) {
						AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
						if(app ==null) app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
						
						// newThread true: the files are resolved and pushed on
						// DeployExec.asyncPool, so this handler returns before the hosts receive
						// them.
						writeAndSyncFile(master.deployExec.clusterConfig, hosts, app ,modConf,true); 
					}
				}
			}

		}
	}

	/**
	 * Reads and parses the global node on every call; nothing is cached.
	 */
	public HashMap<String, Object> getGobalConfig() {
		// read global config from zookeeper.

		String gobalJson = JsonZkSerializer.readData(ZkConstant.GOBAL_PATH);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> gobalConfig = (HashMap<String, Object>) JsonZkSerializer.deserialize(gobalJson, Map.class,1);
		return gobalConfig;
	}

	/**
	 * Returns null when the app is not cached at all. A cached app without installHost gets a new
	 * empty list, which is not stored back into the map.
	 */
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

	/**
	 * Scans every cached app, so the result order follows appConfig's hash order.
	 */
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



    /**
     * Reads the app's status node for this host. It returns true only when the first element of
     * the pair from getAppStats is "running". A missing or empty status and an IOException both
     * give false.
     */
    public boolean getAppRunningStatus(String appName, String hostName) {
        try {
            Map<String, Object> appHostStats = DeployAppStatusZkTracker.getAppStatus(appName, hostName);
            if (appHostStats == null || appHostStats.isEmpty()) {
                return false;
            }
            Pair<String, String> _appHostStats = DeployAppStatusZkTracker.getAppStats(appName, hostName, appHostStats);
            return "running".equals(_appHostStats.getFirst());
        } catch (IOException e) {
            LogUtils.error("getAppRunningStatus", e);
        }
        return false;
    }

    /**
     * Makes one ZooKeeper status read per cached app.
     */
    public List<String> getHostRunningApps(String hostName) {
        List<String> apps = new ArrayList<>();
        for (String appName : appConfig.keySet()) {
            if (getAppRunningStatus(appName, hostName)) {
                apps.add(appName);
            }
        }
        return apps;
    }


    /**
     * Returns null when the app is not cached or has no section for its insConfType. Returns
     * defaultPort when the section holds no config files; otherwise it returns the first match of
     * configPortKey in those files.
     */
    public String getAppServicesPort(String appName) throws IOException {
        if (!appConfig.containsKey(appName)) return null;
        Map<String, Object> appConf = appConfig.get(appName);
        int insConfType = (Integer) appConf.get("insConfType");
        Map<String, Object> config = null;
        if ((insConfType & 1) == 1)
            config = (Map<String, Object>) appConf.get("app");
        else if (insConfType == 2)
            config = (Map<String, Object>) appConf.get("cluster");
        if (config == null) return null;

        String configPortKey = SysConfig.getMapValue(config, "configPortKey", "");
        String defaultPort = SysConfig.getMapValue(config, "defaultPort", "");
        Map<String, String> aconfig = (Map<String, String>) config.get("config");
        if (aconfig == null) return defaultPort;

        return getBaseAppServicesPort(aconfig, configPortKey, defaultPort);
    }

    /**
     * A null port is replaced with "", so the PO's hosts are joined without ports.
     */
    public static String getAppServiceUrl(AppRolePO app) {
        String defaultPort = getBaseAppServicesPort(app);
        if (defaultPort == null) defaultPort = "";
        return getAppServiceUrl(app.hosts, defaultPort);
    }

    /**
     * With an empty port the hosts are joined unchanged. Otherwise each trimmed host gets ":port"
     * and the leading comma is cut. Hosts [a,b] with port 9000 give "a:9000,b:9000"; an empty host
     * list gives "".
     */
    public static String getAppServiceUrl(List<String> hosts, String port) {
        if (port.trim().isEmpty()) return StringUtils.join(hosts, ",");
        String servUrl = "";
        for (String string : hosts) {
            servUrl += "," + string.trim() + ":" + port.trim();
        }
        if (!servUrl.isEmpty()) servUrl = servUrl.substring(1);
        return servUrl;
    }

    public static String getBaseAppServicesPort(AppRolePO app) {
        return getBaseAppServicesPort(app.config, app.configPortKey, app.defaultPort);
    }

    public static String getBaseAppServicesPort(AppRolePO app, String key, String defaultPort) {
        return getBaseAppServicesPort(app.config, key, defaultPort);
    }

    /**
     * Scans each file line by line for key=value, and the first line whose trimmed key equals key
     * wins; "port = 9092" with key "port" returns "9092". Lines starting with '=' are skipped, and
     * only the text between the first and second '=' is kept. An empty key returns defaultPort at
     * once.
     */
    public static String getBaseAppServicesPort(Map<String, String> config, String key, String defaultPort) {
        if (key == null || key.isEmpty()) return defaultPort;
        for (String file : config.keySet()) {
            String cnt = config.get(file);
            String[] items = cnt.split("\\n");
            for (String item : items) {
                if (item.indexOf("=") > 0) {
                    String tmp[] = item.split("=");
                    if (key.equals(tmp[0].trim())) {
                        return tmp[1].trim().replace("\\r", "").replace("\\n", "");
                    }
                }
            }
        }
        return defaultPort;
    }

    /**
     * 同步应用的配置文件
     */
    private void writeAndSyncFile(final ClusterConfigPo clusterConfig, final List<ClusterConfigPo.HostPO> hostLists,
                                  final AppRolePO appPO, final Map<String/* filepath */, String> _filePath, boolean newThread) throws IOException {

        // Nothing happens for null or empty hosts or files. Both file paths and contents pass
        // through replaceAppEnv with the app PO, so placeholders in names and text take this
        // cluster's values before writing.
        if (hostLists == null || _filePath == null) return;
        if (hostLists.isEmpty() || _filePath.isEmpty()) return;
        final Map<String/* filepath */, String> filePath = new HashMap<String, String>();
        for (String file : _filePath.keySet()) {
            String nFile = file;
            String cnt = _filePath.get(file);
            nFile = SysConfig.replaceAppEnv(clusterConfig, appPO, nFile);

            cnt = SysConfig.replaceAppEnv(clusterConfig, appPO, cnt);
            filePath.put(nFile, cnt);
        }

        // Each resolved file is written locally as <name>.tmpl, and syncConfigFile then pushes the
        // set to the hosts. With newThread the same steps run on DeployExec.asyncPool; there
        // failures are only logged and the caller returns before the push.
        if (!newThread) {
            for (final String fileName : filePath.keySet()) {
                LogUtils.info("配置文件变更：" + fileName);
                SysConfig.writeFile(fileName + ".tmpl", filePath.get(fileName));

            }
            DeployEnvZkTracker.syncConfigFile(clusterConfig, hostLists, filePath.keySet().toArray(new String[0]));
        } else {
            HasThread thread = new HasThread() {
                @Override
                public void run() {
                    try {
                        for (final String fileName : filePath.keySet()) {
                            LogUtils.info("配置文件变更：" + fileName);
                            SysConfig.writeFile(fileName + ".tmpl", filePath.get(fileName));
                        }
                        DeployEnvZkTracker.syncConfigFile(clusterConfig, hostLists, filePath.keySet().toArray(new String[0]));
                    } catch (Throwable e) {
                        LogUtils.error("同步应用" + appPO.appName + "配置文件失败 " + filePath, e);
                    }
                }
            }.setDaemon(true).setName("asyncFile");
            DeployExec.asyncPool.submit(thread);
        }
    }

    /**
     * Collects config files from the app section when bit 1 is set and from the cluster section
     * when bit 2 is set, then pushes them on the calling thread. A cluster file with the same path
     * as an app file overrides it, because it is added second.
     */
    public void syncAppConfigFiles(ClusterConfigPo clusterConfig, AppRolePO app, List<ClusterConfigPo.HostPO> hosts) throws IOException {
        Map<String, Object> appConf = appConfig.get(app.appName);
        if (appConf == null) return;
        Map<String, String> filePath = new HashMap<String, String>();
        int insConfType = (Integer) appConf.get("insConfType");
        Map<String, Object> config = null;
        if ((insConfType & 1) == 1) {
            config = (Map<String, Object>) appConf.get("app");
            if (config != null) {
                Map<String, String> appConfPath = (Map<String, String>) config.get("config");
                filePath.putAll(appConfPath);
            }
        }
        if ((insConfType & 2) == 2) {
            config = (Map<String, Object>) appConf.get("cluster");
            if (config != null) {
                Map<String, String> appConfPath = (Map<String, String>) config.get("config");
                filePath.putAll(appConfPath);
            }
        }
        if (filePath.isEmpty()) return;
        writeAndSyncFile(clusterConfig, hosts, app, filePath, false);
    }

    public void updateToZk(String appName, AppRolePO app) {
        updateToZk(appName, app, false);
    }

    /**
     * Merges a role PO into the cached map. A non-empty differing version replaces the cached one.
     * PO hosts missing from installHost are appended and the list is sorted. File texts that
     * differ are copied in. Hosts are never removed here. ZooKeeper is written only when something
     * changed or forceUpdate is set.
     */
    public void updateToZk(String appName, AppRolePO app, boolean forceUpdate) {
        boolean needUpdate = false;
        Map<String, Object> _config = appConfig.get(appName);
        if (app.version != null && !app.version.isEmpty() && !app.version.equals(_config.get("version"))) {
            _config.put("version", app.version);
            needUpdate = true;
        }
        List<String> hostList = (List<String>) _config.get("installHost");
        if (hostList == null) {
            hostList = new ArrayList<String>();
            _config.put("installHost", hostList);
        }
        // Sorts the PO's own host list in place as well as reading it.
        DeployInstall.sortString(app.hosts);
        for (String string : app.hosts) {
            if (!hostList.contains(string)) {
                hostList.add(string);
                needUpdate = true;
            }
        }
        DeployInstall.sortString(hostList);

        Map<String, String> appCfg = null;
        // A UserAppRolePO writes into app.config; any other PO type, including cluster roles,
        // writes into cluster.config. The section map is created if it is absent.
        if (app instanceof UserAppRolePO) {
            appCfg = (Map<String, String>) SysConfig.getMapValue(_config, "app.config");
            if (appCfg == null) {
                appCfg = new HashMap<String, String>();
                SysConfig.setMapValue(_config, "app.config", appCfg);
            }
        } else {
            appCfg = (Map<String, String>) SysConfig.getMapValue(_config, "cluster.config");
            if (appCfg == null) {
                appCfg = new HashMap<String, String>();
                SysConfig.setMapValue(_config, "cluster.config", appCfg);
            }
        }

        if (!app.config.isEmpty()) {
            for (String file : app.config.keySet()) {
                String appFcnt = app.config.get(file);
                // A missing cached file reads as "", so a PO file whose text is empty is never
                // copied over.
                String cCfg = Convert.toString(appCfg.get(file), "");
                if (!cCfg.equals(appFcnt)) {
                    appCfg.put(file, appFcnt);
                    needUpdate = true;
                }
            }
        }

        if (needUpdate || forceUpdate) {
            updateToZk(appName, _config);
        }
    }

    /**
     * Writes only when the value at the dotted key differs from the cached one. value must be
     * non-null, since equals is called on it.
     */
    public void updateToZk(String appName, String key, Object value) {
        Map<String, Object> _config = appConfig.get(appName);
        Object oldVal = SysConfig.getMapValue(_config, key);
        if (!value.equals(oldVal)) {
            SysConfig.setMapValue(_config, key, value);
            updateToZk(appName, _config);
        }
    }

    /**
     * 删除已安装主机信息
     */
    public boolean removeHost(String appName, String host) {
        Map<String, Object> appAtr = appConfig.get(appName);
        if (appAtr != null) {
            List<String> hosts = (List<String>) appAtr.get("installHost");
            if (hosts == null) return false;
            return hosts.remove(host);
        }
        return false;
    }

    /**
     * Serialises a role PO back to ZooKeeper; POs of any other class are ignored.
     */
    public void updateToZk(AppRolePO appPo) {
        if (appPo instanceof UserAppRolePO)
            ClusterConfigPoZkSerializer.parseAppPoToZk(master.deployExec.clusterConfig, master.deployExec.clusterConfig, (UserAppRolePO) appPo);
        else if (appPo instanceof UserClusterRolePO)
            ClusterConfigPoZkSerializer.parseAppPoToZk(master.deployExec.clusterConfig, master.deployExec.clusterConfig, (UserClusterRolePO) appPo);

    }

    public void updateToZk(String appName) {
        Map<String, Object> appAtr = appConfig.get(appName);
        updateToZk(appName, appAtr);
    }

    /**
     * An app with no install hosts is written with an empty version and the default appHome
     * template. The map is changed in place, so a cached map passed in shows the same reset.
     */
    public static void updateToZk(String appName, Map<String, Object> appAtr) {
        List<String> hosts = (List<String>) appAtr.get("installHost");
        if (hosts == null || hosts.isEmpty()) {
            appAtr.put("version", "");
            appAtr.put("appHome", "${APP_BASE}/${appName}-${version}");

        }
        JsonZkSerializer.updateZkData(ZkConstant.APP_PATH + "/" + appName, appAtr, 1);
    }

    Map<String/* app */, Boolean/* isUpdate */> refreshAppStatusInfo = new HashMap<String, Boolean>();

    /**
     * Refreshes appResourceLevel from SysConfig and starts the status refresh thread when none
     * runs. It always returns true.
     */
    public boolean refreshAppStatusInfo() {
        appResourceLevel = SysConfig.getAppResourcesLevel();
        if (refreshAppStatusTh == null) {
            refreshAppStatusTh = new RefreshAppStatusThread();
            refreshAppStatusTh.setName("refreshAppStatusInfo").setDaemon(true).start();
        }
        return true;
    }

    /**
     * Starts the system-resource monitor when none exists and the flush interval is positive. An
     * existing monitor whose activeTime is over 60 s old counts as hung: the bash it drives and
     * that bash's children are killed with kill -9, the thread is stopped, and a new one is
     * started when the interval is still positive.
     */
    public void startMonitorSystemResources() {
        if (resThread == null) {
            if (SysConfig.getSystemResourcesFlushInterval() > 0) {
                resThread = new ResMonitorThread(master);
                resThread.setDaemon(true);
                resThread.setName("systemResMonitor");
                resThread.start();
            }
        } else {
            long ntime = System.currentTimeMillis();
            if ((ntime - resThread.activeTime) > 60 * 1000) {
                try {
                    int pid = getSubBashPid(resThread.getThread());
                    if (pid > 0) {
                        String pids = DeployExec.getSubPids(pid);
                        DeployExec.localExecCommand(null, null, new String[]{"kill -9 " + pids});
                    }
                    resThread.running = false;
                    resThread.stop();
                } catch (Throwable e) {
                }
                if (SysConfig.getSystemResourcesFlushInterval() > 0) {
                    resThread = new ResMonitorThread(master);
                    resThread.setDaemon(true);
                    resThread.setName("systemResMonitor");
                    resThread.start();
                }
            }
        }
    }


    /**
     * Holds the last status map gathered per app on this host. It is seeded from ZooKeeper when a
     * status thread is created, serves as a fallback when reading ZooKeeper fails, and supplies
     * the resource history.
     */
    Map<String, Object> allAppStatus = new HashMap<>();
    /**
     * Maps a thread id to the stage of getAppStatus that thread last reached. startCheck reads it
     * to see whether a stale docker check was stuck in the check-command stage.
     */
    Map<Long, Integer> appCheckThreadStep = new HashMap<Long, Integer>();

    public static Map<String, Object> readAppStatus(String appName, String hostName) throws IOException {
        return DeployAppStatusZkTracker.getAppStatus(appName, hostName);
    }

    /**
     * 设置线程表
     *
     * @param step 当前线程的检查步骤
     */
    void setCheckThread(int step) {
        appCheckThreadStep.put(Thread.currentThread().getId(), step);
    }

    /**
     * Unboxes the stored stage, so the thread must have called setCheckThread at least once.
     */
    long getCheckThread(Thread th) {
        return appCheckThreadStep.get(th.getId());
    }

    /**
     * 应用操作线程
     *
     */
    class AppCtlThread extends HasThread {
        /**
         * Creation time. checkAppStatus treats the thread as hung once 10 minutes have passed
         * since it, and the post-start sleep in run() is measured from it.
         */
        long startOrderTime = System.currentTimeMillis();
        AppStatusThread thr;
        List<String> orders = new LinkedList<String>();
        boolean locked = false;

        /**
         * Takes over the orders queued on the status thread and clears them under the queue's
         * lock. Orders added afterwards therefore belong to a later control thread.
         */
        AppCtlThread(AppStatusThread thr) {
            this.thr = thr;
            synchronized (thr.orders) {
                orders.addAll(thr.orders);
                thr.orders.clear();
            }
        }

        /**
         * Releases the ZooKeeper start lock if this thread still holds it, so stopping a thread
         * mid-start does not leave the lock node behind.
         */
        @Override
        public void stop() {
            if (locked) {
                unlockAppCtl(thr.appRolePO.appName);
                locked = false;
            }
            super.stop();
        }

        /**
         * 应用操作线程
         */
        @Override
        public void run() {
            // 是否此阶段需要操作
            if (!DeployZkCheck.checkTimeout(10 * 1000))
                return;
            // 启动超时时间
            int waitTime = thr.appRolePO.restartWaitTime > 0 ? thr.appRolePO.restartWaitTime : 600000;
            // Orders run in queue order, such as [stop, start] for a restart. Nothing runs when
            // the ZooKeeper check fails within 10 s. waitTime is the app's restartWaitTime, or
            // 600000 ms when that is 0 or less.
            String lastOrder = "";
            boolean needSleep = false;
            try {
                Map<String, Object> _appState = null;
                LogUtils.info("AppCtlThread " + thr.appRolePO.appName + "  " + orders);
                for (String order : orders) {
                    lastOrder = order;
                    needSleep = false;
                    locked = false;
                    try {
                        // 如果是在进行mysql同步或是mysql正在同步，无法停止
                        if ("stop".equals(order) && isMysql(thr.appRolePO) && (isMysqlInSync(thr.appRolePO))) continue;

                        LogUtils.info("AppCtlThread " + order + "  " + thr.appRolePO.appName);
                        // Starting an app that needs one host at a time (start lock, cluster
                        // start, or mysql) first takes the per-app lock node. If another host
                        // holds it, this start is skipped for the round and checkAppStatus can
                        // queue it again later.
                        if ((thr.appRolePO.isStartLock || thr.appRolePO.isClusterStart || isMysql(thr.appRolePO)) && order.equals("start")) {
                            if (!lockAppCtl(thr.appRolePO.appName)) {
                                LogUtils.info("localAppCtl " + order + " " + thr.appRolePO.appName + " locked failed");
                                continue;
                            }
                            LogUtils.info("AppCtlThread " + order + "  " + thr.appRolePO.appName + " locked success");
                            locked = true;
                        }

                        boolean started = localAppCtl(thr.appRolePO, order);
                        if (started) {
                            // A successful start stamps restartTime and zeroes checkFallTimes in
                            // the last status map. checkAppStatus then waits a full period before
                            // judging the app again.
                            if(thr.appStatus != null) _appState = (Map<String, Object>) thr.appStatus.get("State");
                            if (_appState != null && order.equals("start")) {
                                _appState.put("restartTime", System.currentTimeMillis());
                                SysConfig.setMapValue(_appState, "checkFallTimes", 0);
                            }
                            needSleep = true;
                        }

                        // After any start attempt the status thread's startTime is pushed back: by
                        // waitTime/2 on success and by the full waitTime on failure. With 600000
                        // ms, success gives now − 300000, so the next restart decision comes about
                        // 5 minutes later; after failure it can come on the next check.
                        if (order.equals("start")) {
                            AppStatusThread ast = null;
                            // 调整状态检查线程的启动时间
                            ast = refreshAppStatusTh.appStatusThreads.get(thr.appRolePO.appName);
                            if (ast != null) {
                                refreshAppStatusTh.appStatusThreads.get(thr.appRolePO.appName).startTime = System.currentTimeMillis() - (started ? waitTime / 2 : waitTime);
                            }
                        }

                        // While the lock is still held after a successful start, the check command
                        // is polled every cst/2 ms until it exits 0 or checkTime runs out. Other
                        // hosts cannot start the app meanwhile. With waitTime 600000 and cst
                        // 10000, checkTime is 600000 − 20000 − 120000 = 460000 ms.
                        if (started && locked) {
                            String checkCmd = getAppLocalCtlCmd(thr.appRolePO, "check");
                            if (checkCmd != null && !checkCmd.isEmpty()) {
                                LogUtils.info(thr.appRolePO.appName + " 存在检测脚本:" + checkCmd);
                                long cst = thr.appRolePO.checkStatusInterval;
                                if (cst == 0) cst = 10 * 1000;
                                long time = System.currentTimeMillis();
                                long checkTime = waitTime - cst * 2 - 120000;
                                while ((System.currentTimeMillis() - time) < checkTime && DeployExec.localExecCommand(null, null, new String[]{checkCmd}) != 0) {
                                    ToolUtil.sleep(cst / 2);
                                }
                            }
                        }

                        // A successful order also clears any orders queued on the status thread
                        // since this thread copied them.
                        if (started) {
                            thr.orders.clear();
                        }
                    } catch (Throwable e) {
                        // Thread stop or interruption ends the thread at once; the finally blocks
                        // still release the lock and clear appCtlThread.
                        if (e instanceof ThreadDeath || e instanceof InterruptedException)
                            return;
                        LogUtils.error("localAppCtl " + thr.appRolePO.appName + " " + order, e);
                        _appState = null;
                        if (thr.appStatus != null) {
                            _appState = (Map<String, Object>) thr.appStatus.get("State");
                            //总失败并且当前可执行启动的情况下需要减少下次失败的时间以便快速重启
                            if (_appState != null && order.equals("start"))
                                _appState.put("restartTime", System.currentTimeMillis() - waitTime + 120000);
                        }
                    } finally {
                        // The lock is released after every order, so a following order never runs
                        // while the lock is held.
                        if (locked) {
                            unlockAppCtl(thr.appRolePO.appName);
                        }
                    }
                }
            } catch (Throwable e) {
                LogUtils.error("AppCtlThread " + thr.appRolePO.appName + "  " + lastOrder + "  error:", e);
            } finally {
                // After a successful final start, sleeps until 60 s before the wait period ends,
                // capped at 60 s; 600000 − 20000 spent − 60000 = 520000 is capped to 60000. While
                // it sleeps appCtlThread stays set, so addOrder refuses orders and checkAppStatus
                // returns early.
                if (needSleep && "start".equals(lastOrder)) {
                    long stime = System.currentTimeMillis() - startOrderTime;
                    stime = waitTime - stime - 60000;
                    stime = stime > 60000 ? 60000 : stime;
                    if (stime > 0) ToolUtil.sleep(stime);
                }
                // Clearing appCtlThread under the PO lock reopens the queue for addOrder and lets
                // startAppCtlThread create a new control thread.
                synchronized (thr.appRolePO) {
                    thr.appCtlThread = null;
                }
                System.gc();
            }
        }
    }

// Tracks the applications deployed on this host: checks MySQL sync state and runs a
// per-application status checking thread, which refreshes app status, records timeouts,
// and restarts or stops apps as needed.


    boolean restartDockers = false;

    /**
     * Tracker of per-host installer status. getAppFirstHost creates it lazily under the master
     * lock.
     */
    DeployAppResourcesZkTracker deployStatus = null;

    public boolean isMysqlInSync(AppRolePO appRolePO) {
        // Builds "docker top <app>-<host> | grep sync" for this host's container; for mysql on h1
        // the container name is mysql-h1.
        String cmd = new StringBuilder().append("docker top ").append(appRolePO.appName).append("-").append(master.hostName).append("|grep sync >/dev/null 2>&1").toString();
        try {
            ClusterConfigPo.HostPO host  = master.deployExec.clusterConfig.clusterHostNameMaps.get(master.hostName);
            // Runs over SSH to this host's own HostPO. Exit 0 means a sync process was found, and
            // an SSH failure counts as not syncing.
            int res = DeployExec.sshExecCommand(host, cmd);
            if(res==0){
                return true;
            }else{
                return false;
            }
        } catch (IOException e) {
            LogUtils.error(new StringBuilder("isMysqlInSync :").append(cmd).toString(),e);
            return false;
        }
    }

    /**
     * Static per-app count of consecutive status-check timeouts. stopCheck increments it and
     * update() resets it to 0. The refresh loop exits the JVM when more than three apps are
     * counted and each has reached 3.
     */
    static final Map<String, Integer> appCheckTimeoutTimes = new HashMap<>();

    // 周期性获取单个应用的状态，写入zk，并在需要时重启应用
    class AppStatusThread extends HasThread{
        int statusTimeout = SysConfig.getAppStatusFlushTimeout();
        /**
         * True while a check runs or none is requested. startCheck clears it to request one run,
         * and run() sets it again as the check begins, so each startCheck yields at most one
         * check.
         */
        boolean checkIn=true;
        AppRolePO appRolePO;
        long checkTimes  = 0;
        long lastCheckTimes=0;
        /**
         * Start time of the current check. The refresh loop compares it with the check interval to
         * decide when to request the next one.
         */
        long stime=0;
        /**
         * Time of the last completed update(). startCheck and stopCheck compare it with the
         * timeout to spot a hung check.
         */
        long appStatusTime = System.currentTimeMillis();
        Map<String, Object> appStatus;

        boolean checkRunning=true;

        /**
         * Base time for the restart delay in checkAppStatus; it is raised to any later restartTime
         * found in the status.
         */
        long startTime=System.currentTimeMillis();
        AppCtlThread appCtlThread=null;
        List<String> orders = new LinkedList<>();
        /**
         * Refuses new orders while a control thread runs. A repeated order moves to the end:
         * adding stop then start gives [stop, start], and adding start again still leaves [stop,
         * start].
         */
        boolean addOrder(String order){
            synchronized (appRolePO){
                if(appCtlThread==null){
                    // 用前判空
                }else {
                    return false;
                }
            }
            if(orders.contains(order)){
                orders.remove(order);
            }
            return orders.add(order);
        }

        long ctlStartTime=0;
        /**
         * Starts a control thread for the queued orders. It does not start one while the deploy
         * servlet is running a control job for this app on this host, within 30 s of the last
         * control thread start, or when nothing is queued.
         */
        void startAppCtlThread(){
            long ctlStartTime = System.currentTimeMillis();
            List<String> appCtlHosts = DeployServlet.deployConfig.deployCtlAppNames.get(appRolePO.appName);
            boolean inCtl = false;
            if(DeployServlet.deployConfig.deployStatus.equals("running") && appCtlHosts!=null && appCtlHosts.contains(master.hostName) ){
                inCtl=true;
            }
            if(!inCtl && ctlStartTime-this.ctlStartTime >30000 && !orders.isEmpty()){
                // A queued start zeroes checkFallTimes so failures are counted afresh from the new
                // attempt.
                if(orders.contains("start")){
                    SysConfig.setMapValue(appStatus, "State.checkFallTimes", 0);
                }
                synchronized (appRolePO) {
                    if (appCtlThread == null) {
                        appCtlThread = new AppCtlThread(this);
                        // The thread name includes the copied orders, such as ctl-kafka-[stop,
                        // start]. ctlStartTime records this start for the 30 s spacing check.
                        appCtlThread.setDaemon(true).setName("ctl-" + appRolePO.appName + "-" + appCtlThread.orders).start();
                        this.ctlStartTime = System.currentTimeMillis();      // 标识自己控制时间
                    }
                }
            }
        }


        @Override
        public void run() {
            // Stage 0 marks the thread as idle before its first check.
            setCheckThread(0);
            // Waits until startCheck supplies the PO.
            while (checkRunning && appRolePO==null){
                ToolUtil.sleep(1000);
            }
            // Backdates startTime so restarts can be decided soon after the daemon starts. With
            // the default 600000 ms wait, docker is eligible at once and other apps after 30 s,
            // still subject to the fourth-check rule.
            if("docker".equals(appRolePO.appName)){
                startTime=System.currentTimeMillis() - 10*60*1000;
            }else{
                startTime=System.currentTimeMillis() - 10*60*1000 + 30*1000;
            }
            while (checkRunning && !master.stopped){
                // Idles in 2 s steps until startCheck clears checkIn.
                if(checkIn || appRolePO==null){
                    ToolUtil.sleep(2000);
                    continue;
                }
                // Each round fills a new map, so the previously published map is never
                // half-updated.
                Map<String, Object> appStatus = new HashMap<>();
                try {
                    synchronized (appRolePO){
                        // Under the PO lock, checkIn is set back to true and the previous status
                        // is dropped. startCheck cannot swap the PO mid-check, and control threads
                        // see null status while a check runs.
                        checkIn=true;
                        this.appStatus=null;
                    }
                    checkTimes++;
                    stime=System.currentTimeMillis();
                    setCheckThread(0);
                    getAppStatus(appRolePO, appStatus);
                    allAppStatus.put(appRolePO.appName, appStatus);
                    appStatus.put("time", System.currentTimeMillis());
                    appStatus.put("timeStr", DateUtils.format(new Date()));
                }catch (Throwable e){
                    if(!(e instanceof ThreadDeath)){
                        LogUtils.warn(new StringBuilder("获取应用 ").append(appRolePO.appName).append("状态信息失败：").toString(),e);
                    }
                    // On failure the stack trace is stored under "error", and the map is still
                    // published and written below.
                    appStatus.put("error",StringUtils.printStackTrace(e));
                    allAppStatus.put(appRolePO.appName, appStatus);
                }finally {
                    // Status is written only while the ZooKeeper check passes within 10 s.
                    // Otherwise the thread sleeps 10 s and ends, and startCheck later sees the
                    // stale appStatusTime and replaces it.
                    if(DeployZkCheck.checkTimeout(10000L)){
                        update(appStatus);
                        // Restart decisions start from the fourth check and run once per completed
                        // check count.
                        if(checkTimes>3 && lastCheckTimes!=checkTimes){
                            lastCheckTimes=checkTimes;
                            checkAppStatus();
                        }
                    }else {
                        LogUtils.warn("check zk timeout 10000ms");
                        Utils.sleep(10000L);
                        return;
                    }
                }
            }
        }

        /**
         * Publishes the new status, keeps a later restartTime, counts consecutive failed checks
         * after the wait period, and writes the map to the app's per-host status node.
         */
        void update(Map<String, Object> appStatus){
            try {
                appStatusTime = System.currentTimeMillis();
                this.appStatus = appStatus;
                String checkStats = SysConfig.getMapValue(appStatus,"State.checkStatus","error");
                String status = new StringBuilder(" status:").append((Object) SysConfig.getMapValue(appStatus, "State.Status")).append(" checkStatus:").append(checkStats).toString();
                // 写状态文件
                long _startTime = Convert.toLong(SysConfig.getMapValue(appStatus,"State.restartTime"),0L);
                long startTime = _startTime;
                if(this.appStatus!=null){
                    startTime = Convert.toLong(SysConfig.getMapValue(this.appStatus,"State.restartTime"),0L);
                    if(startTime>_startTime){
                        SysConfig.setMapValue(appStatus,"State.restartTime",startTime);
                    }
                }
                // checkFallTimes grows by one for each failed check once waitTime has passed since
                // restartTime, and goes back to 0 on a passing check or inside the period. With
                // restartWaitTime 0 the period is 600000 ms, and three failed checks 11 minutes
                // after a restart give 3.
                int waitTime = appRolePO.restartWaitTime>0?appRolePO.restartWaitTime:600000;
                int checkFallTimes =Convert.toInt(SysConfig.getMapValue(appStatus,"State.checkFallTimes"),0);
                if("error".equals(checkStats) && appStatusTime-_startTime>waitTime){
                    SysConfig.setMapValue(appStatus,"State.checkFallTimes",checkFallTimes+1);
                }else {
                    SysConfig.setMapValue(appStatus,"State.checkFallTimes",0);
                }
                String appHostZkNode = new StringBuilder().append(ZkConstant.APP_STATUS).append("/").append(appRolePO.appName).append("/").append(master.hostName).toString();
                // Each host writes only its own child of the app's status node.
                JsonZkSerializer.updateZkData(appHostZkNode, appStatus, 2);
                long ustime= System.currentTimeMillis()-stime;
                // The log level rises with how long the whole check took: over 10 s warns, over 5
                // s informs, otherwise debug.
                if(ustime>10000){
                    LogUtils.warn(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }else if(ustime>5000){
                    LogUtils.info(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }else{
                    LogUtils.debug(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }
                // A completed update clears this app's timeout count, so only consecutive timeouts
                // accumulate.
                appCheckTimeoutTimes.put(appRolePO.appName,0);
            }catch (Throwable e){
            }
        }

        public void checkAppStatus() {
            try{
                // Nothing happens without a status or without auto restart. Task apps and apps
                // running with a non-error check return just below.
                if(appStatus==null || appRolePO.isAutoRestart==false ){
                    return;
                }
                String runStatus = SysConfig.getMapValue(appStatus, "State.Status","exited");
                String checkStatus = SysConfig.getMapValue(appStatus, "State.checkStatus","");
                if("task".equals(appRolePO.schAppServType)){
                    return;
                }
                if("running".equals(runStatus) && !"error".equals(checkStatus)){
                    return;
                }
                synchronized (appRolePO){
                    // A control thread busy for over 10 minutes is treated as hung: its bash and
                    // that bash's children are killed, the thread is stopped, and after 5 s its
                    // slot is freed. A younger control thread makes this check return instead.
                    if(appCtlThread!=null){
                        if(System.currentTimeMillis()-appCtlThread.startOrderTime > 10*60*1000){     // 阻塞超过10分钟
                            try {
                                LogUtils.warn(new StringBuilder(String.valueOf(appRolePO.appName)).append(" 检查超时").toString());
                                int pid = getSubBashPid(appCtlThread.getThread());
                                if(pid>0){
                                    LogUtils.warn(new StringBuilder(String.valueOf(appRolePO.appName)).append(" 检查过程中,存在子进程bash超时,pid=").append(pid).toString());
                                    String pids = DeployExec.getSubPids(pid);
                                    DeployExec.localExecCommand(null, null, new String[]{new StringBuilder().append("kill -9 ").append(pids).toString()});
                                }
                                appCtlThread.stop();
                            }catch (Throwable e){
                                LogUtils.warn(new StringBuilder("appCtlThread ").append(appRolePO.appName).append(" timeout ").toString(), e);
                            }finally {
                                ToolUtil.sleep(5000);
                                appCtlThread=null;
                            }
                        }else{
                            return;
                        }
                    }
                }
                int checkFallTimes = Convert.toInt(SysConfig.getMapValue(appStatus,"State.checkFallTimes"),0);
                // Manual stop in the current status: a running app is stopped again unless
                // external manual start is allowed. Nothing else is done for a manually stopped
                // app.
                if("stop".equals(appStatus.get("manualStatus"))){
                    if("running".equals(runStatus) && !SysConfig.getAppManualStartFlag()){    // 运行中
                        LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" 手动停止状态,并且系统配置不允许外部手动启动  ").toString());
                        addOrder("stop");
                        startAppCtlThread();
                    }
                    return;
                }
                boolean needRestart=true;
                // For every app except docker, a manualStatus of stop in the stored ZooKeeper
                // status also blocks restart.
                if(!appRolePO.appName.equals("docker")){          // 容器禁止停止
                    try {
                        Map<String, Object> _appStatus = readAppStatus(appRolePO.appName, master.hostName);
                        if(_appStatus.containsKey("manualStatus") && "stop".equals(_appStatus.get("manualStatus"))){
                            needRestart = false;
                        }
                    } catch (IOException e) {
                        LogUtils.error(new StringBuilder("readAppStatus ").append(appRolePO.appName).append(" ").append(master.hostName).toString(),e);
                    }
                }
                int waitTime = appRolePO.restartWaitTime>0?appRolePO.restartWaitTime:600000;
                // An app that is not running waits at most 5 minutes, even when restartWaitTime is
                // longer.
                if(!"running".equals(runStatus) && waitTime > 5*60*1000){
                    waitTime =  5*60*1000;
                }
                Map<String, Object> _appState = (Map<String, Object>) appStatus.get("State");
                // startTime moves forward to the status's restartTime when that is later, so every
                // start or restart attempt begins a new wait.
                if(_appState!=null){
                    if(_appState.containsKey("restartTime")){
                        long _startTime = Convert.toLong(_appState.get("restartTime"),0L);
                        startTime = startTime > _startTime?startTime:_startTime;
                    }
                }
                // Once the wait has passed, a non-running app is restarted. A running app is
                // restarted only when its check has failed appRolePO.checkFallTimes times in a
                // row: with a limit of 3, count 2 is left alone and count 3 queues stop then
                // start.
                if(needRestart && System.currentTimeMillis()-startTime >waitTime){
                    needRestart=false;
                    if(!"running".equals(runStatus)){
                        needRestart = true;
                    }
                    // A failed docker check restarts docker and every container on this host
                    // instead of queuing orders.
                    if(needRestart && appRolePO.appName.equals("docker")){
                        LogUtils.warn("docker check error");
                        // 只在docker(即启动了其它应用)的异常下才需要重启docker
                        _appState.put("restartTime", System.currentTimeMillis());
                        restartDockers(appRolePO);
                        return;
                    }

                    if(needRestart || ("error".equals( checkStatus) && checkFallTimes>=appRolePO.checkFallTimes)){
                        LogUtils.info(new StringBuilder("appName=").append(appRolePO.appName).append(" runStatus=").append(runStatus).append(" checkStatus=").append(checkStatus).append(" checkFallTimes=").append(checkFallTimes).append(" checkFallTimes=").append(appRolePO.checkFallTimes).toString());
                        // mysql follows the same stop/start queue, except that a running mysql
                        // with a sync in progress is left alone.
                        if(isMysql(appRolePO)){
                            if( ("running".equals(runStatus) && isMysqlInSync(appRolePO))){
                                return; // 正在启动 检查节点同步
                            }
                            if("running".equals(runStatus)){
                                addOrder("stop");
                                LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" restart").toString());
                            }else{
                                LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" start").toString());
                            }
                            addOrder("start");
                            startAppCtlThread();
                            // restartTime is set a minute in the past, so the next decision waits
                            // one period minus 60 s.
                            _appState.put("restartTime", System.currentTimeMillis()-60*1000);
                            return;
                        }
                        if( "running".equals(runStatus)){
                            addOrder("stop");
                            LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" restart").toString());
                        }else{
                            LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" start").toString());
                        }
                        addOrder("start");
                        startAppCtlThread();
                        // Same offset as for mysql: the next restart decision comes one wait
                        // period minus 60 s later.
                        _appState.put("restartTime", System.currentTimeMillis()-60*1000);
                    }
                }
            }catch (Throwable e){
                LogUtils.error("checkAppStatus",e);
            }
        }

        /**
         * Counts a timeout when no update has happened within statusTimeout, then kills the bash
         * this thread drives together with its children, ends the loop and stops the thread.
         * appStatusTime is refreshed so a later timeout test starts afresh.
         */
        public void stopCheck(){
            try {
                if(System.currentTimeMillis()-appStatusTime>statusTimeout){
                    Integer times = appCheckTimeoutTimes.get(appRolePO.appName);
                    if(times==null){
                        appCheckTimeoutTimes.put(appRolePO.appName,1);
                    }else{
                        appCheckTimeoutTimes.put(appRolePO.appName,times+1);
                    }
                    LogUtils.warn(new StringBuilder("appCheck timeout:").append(appRolePO.appName).toString());
                }
                int pid=getSubBashPid(getThread());
                if(pid>0){
                    String pids = DeployExec.getSubPids(pid);
                    DeployExec.localExecCommand(null, null, new String[]{new StringBuilder().append("kill -9 ").append(pids).toString()});
                }
                appStatusTime=System.currentTimeMillis();
                checkRunning=false;
                interrupt();
            }catch (Throwable e){}
            try {
                stop();
            }catch (Throwable e){}
            System.gc();
        }

        /**
         * Called by the refresh loop each time the interval passes. If the last update is older
         * than the check timeout, the thread counts as hung and is removed and stopped. In debug
         * mode the limit is five times that timeout. Finally the PO is handed over and checkIn
         * cleared to request one check.
         */
        public void startCheck(AppRolePO appRolePO){
            // 超时停止
            long appCheckInterval;
            if(appRolePO.checkStatusInterval>0){
                appCheckInterval = appRolePO.checkStatusInterval;
            }else{
                appCheckInterval = SysConfig.getAppStatusFlushInterval();
            }
            // The timeout is the larger of statusTimeout and the interval plus 10 s. An interval
            // of 30000 with statusTimeout 20000 gives 40000 ms.
            long appCheckTimeout = statusTimeout>appCheckInterval+10*1000 ?statusTimeout:appCheckInterval+10*1000;
            long ntime = System.currentTimeMillis();
            if(ntime-appStatusTime > appCheckTimeout){
                if(!SysConfig.isDebug || (ntime-appStatusTime > appCheckTimeout*5)){    // debug 多工作一段时间 一定卡
                    appStatus=null;
                    synchronized (refreshAppStatusTh.appStatusThreads){
                        AppStatusThread appTh = refreshAppStatusTh.appStatusThreads.get(appRolePO.appName);
                        if(appTh!=null ){
                            // Docker gets one more timeout period of grace. If it is still stale,
                            // and the thread was stuck in the check-command stage with auto
                            // restart on, all docker apps are restarted.
                            if(appRolePO.appName.equals("docker")){
                                ToolUtil.sleep(appCheckTimeout);
                                if(System.currentTimeMillis()-appStatusTime>appCheckTimeout){
                                    refreshAppStatusTh.appStatusThreads.remove(appRolePO.appName);
                                    appTh.stopCheck();
                                    if(!appRolePO.isAutoRestart){
                                        LogUtils.warn("doker check timeout: but docker isAutoRestart is false,Please check it manually");
                                        System.err.println("doker check timeout: but docker isAutoRestart is false,Please check it manually");
                                    }else{
                                        LogUtils.warn(new StringBuilder("doker check timeout isAutoRestart=").append(appRolePO.isAutoRestart).toString());
                                        System.err.println(new StringBuilder("doker check timeout isAutoRestart=").append(appRolePO.isAutoRestart).toString());
                                    }
                                    if(getCheckThread(getThread())==3L && appRolePO.isAutoRestart){
                                        appTh.startTime=System.currentTimeMillis();
                                        restartDockers(appRolePO);
                                    }
                                }
                            }else{
                                refreshAppStatusTh.appStatusThreads.remove(appRolePO.appName);
                                appTh.stopCheck();
                            }
                        }
                    }
                }
            }
            // The PO is handed over only when no check is pending; otherwise this call does
            // nothing more.
            if(checkIn){
                LogUtils.debug(new StringBuilder("set check ").append(appRolePO.appName).toString());
                synchronized (appRolePO){
                    this.appRolePO=appRolePO;
                    this.checkIn=false;
                }
            }
        }


    }

/**
 * Handles the background refresh of application status and the local start,
 * stop and check control of applications on this host.
 */

	class RefreshAppStatusThread extends HasThread {
		/**
		 * One status thread per app name. Code that adds or removes entries synchronizes on this
		 * map.
		 */
		Map<String, AppStatusThread> appStatusThreads = new HashMap<>();
		int appStatusFlushInterval = SysConfig.getAppStatusFlushInterval();
		boolean stoped = false;
		/**
		 * Stops every status thread but leaves the entries in the map.
		 */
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
			// Waits 10 s before the first pass.
			ToolUtil.sleep(10 * 1000);
			while (!stoped && !master.stopped) {
				long snow = 0;
				try {
					snow = System.currentTimeMillis();
					// continue still runs the finally block, so every pass, even a skipped one,
					// sleeps 2 s.
					if(master.deployExec.clusterConfig.userAppClusterRoleOrder == null) continue;
					List<AppRolePO> userApps = new ArrayList<AppRolePO>(master.deployExec.clusterConfig.userAppClusterRoleOrder);
					// With no ordered user apps, the dependency check is rerun and the pass is
					// retried after the sleep.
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
					// Exits the JVM with status 1 when more than three apps have timeout counts
					// and each is at least 3. Counts [3,3,4,3] exit; [3,3,2,5] do not.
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
						// Apps not installed on this host lose any status node left for this host
						// and get no status thread.
						if(!appRolePO.hosts.contains(master.hostName)){
							String appHostZkNode = ZkConstant.APP_STATUS + "/"+appRolePO.appName + "/" + master.hostName;
							if(JsonZkSerializer.exists(appHostZkNode)){
								JsonZkSerializer.delete(appHostZkNode);
							}
							continue;
						}
						// An interval of -1 turns monitoring off. Task apps are monitored only
						// when the scheduler asks for it.
						if (appRolePO.checkStatusInterval == -1 || (appRolePO.schAppServType.equals("task") && !SchedulerService.needMonitor(appRolePO.appName, master.hostName))){
							continue;
						}
						if (DeployZkCheck.checkTimeout(10 * 1000)) {
							synchronized (refreshAppStatusTh.appStatusThreads) {
								AppStatusThread appTh = appStatusThreads.get(appRolePO.appName);
								// A new status thread is registered and started. allAppStatus is
								// first seeded with the stored status so it can serve as fallback
								// and resource history.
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
								// Interval 0 uses the global flush interval; a positive per-app
								// interval replaces it. Docker is not checked while restartDockers
								// runs.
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
					// Status threads for apps no longer listed in userAppClusterRoleTypeMaps are
					// removed and stopped.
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
			// Clearing the field when the loop ends lets refreshAppStatusInfo start a new thread.
			refreshAppStatusTh = null;
		}
	}
	/**
	 * Returns the path when the file exists locally, and "" otherwise, so callers can chain
	 * fallbacks with isEmpty.
	 */
	public static String testAppCmd(String appShell){
		if(new File(appShell).exists())return appShell;
		return "";
	}
	String getAppLocalCtlCmd(AppRolePO appRolePO, String order){
		return getAppLocalCtlCmd(appRolePO,order,false);
	}
	/**
	 * Resolves the local command for start, stop or check. Cluster roles, and forced cluster mode,
	 * look for scripts first (sbin, then bin, with a _cluster suffix when forced) and fall back to
	 * the configured rule. App roles prefer the rule and fall back to scripts. A forced start of
	 * kafka at /opt/kafka first tries /opt/kafka/sbin/start_kafka_cluster.sh.
	 */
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
		// Falls back to looking the host name up among the IP keys.
		if(host==null)host = master.deployExec.clusterConfig.clusterHostIpMaps.get(master.hostName);
		if(host==null){
			LogUtils.warn("主机"+master.hostName+"不在集群中");
			return null;
		}
		// "" means the app is not installed here, and null means the host is unknown or no command
		// was found. localAppCtl treats both as no command.
		if(!app.hosts.contains(master.hostName)){
			LogUtils.warn("应用"+appRolePO.appName+"未在主机"+master.hostName+"上安装");
			return "";
		}
		// zookeeper maps check to status and uses zkServer.sh, or the sbin start-zk/stop-zk style
		// scripts in forced cluster mode.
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
		// ${APP_HOME} in the chosen command is replaced with the PO's appHome.
		appBaseCmd = appBaseCmd.replaceAll("\\$\\{APP_HOME\\}", appRolePO.appHome).trim();
		return appBaseCmd;
	}
	/**
	 * Runs one order for the app on this host and returns true when the command exits 0. A start
	 * returns false while dependencies are not ready. Every run except installer is recorded with
	 * writeOrderLog in the finally block.
	 */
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
		// The callback keeps only the most recent output line, and that line is what writeOrderLog
		// records.
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				sb.setLength(0);
				sb.append(buf);
				LogUtils.info("localAppCtl "+appRolePO.appName+" "+order+":"+buf);
			}
		};
		try {
			// installer runs "service deploy restart" for any order. Its log entry is written
			// beforehand with result 0, and the finally block skips it.
			if (appName.equals("installer")) {
				appBaseCmd = "service deploy restart";
				DeployExec.writeOrderLog(dateTime, "deploy",master.hostName, appName, "auto-"+order, appBaseCmd, 0, sb.toString());
			} else {
				appBaseCmd = getAppLocalCtlCmd(appRolePO,order, "start".equals(order)&&appRolePO.isClusterStart);
			}
			// Without a resolved command: docker services start matching containers, swarm apps
			// add or remove a node label through the manager, zookeeper uses the zk scripts, and
			// any other app uses "service <app> <order>".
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
						// An order other than start or stop for a swarm app returns false; the
						// finally block still logs it.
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
				// A trailing " wait" marker is stripped before the command runs.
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


	/**
	 * Stops and starts docker with the app's stop_docker.sh and start_docker.sh. It then restarts
	 * each exited container whose app auto-restarts, is not a task, is not manually stopped, and
	 * has its dependencies ready.
	 */
	void restartDockers(final AppRolePO appRolePO) {
		if (!DeployZkCheck.checkTimeout(10000L))
			return;
		final long dateTime = System.currentTimeMillis();
		String restartCmd = "";
		int res = 1;
		final StringBuilder sb = new StringBuilder();
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				sb.setLength(0);
				sb.append(buf);
				LogUtils.info(buf);
			}
		};
		// The flag is set under the master lock, so a second call returns at once. While it is
		// set, the refresh loop does not request docker checks.
		synchronized (master) {
			if (restartDockers)
				return;
			restartDockers = true;
		}
		try {
			restartCmd = new StringBuilder(
					String.valueOf(appRolePO.appHome)).append("/sbin/stop_docker.sh\n")
					.append(appRolePO.appHome).append("/sbin/start_docker.sh ").toString();
			LogUtils.info(new StringBuilder("restart all docker apps=======")
					.append(restartCmd).toString());

			res = DeployExec.localExecCommand( appRolePO.installUser, // 
					call, //
					new String[] {//
							new StringBuilder(String.valueOf(appRolePO.appHome))
									.append("/sbin/stop_docker.sh 2>&1 ").toString(),
							new StringBuilder(String.valueOf(appRolePO.appHome)).append(
									"/sbin/start_docker.sh 2>&1 ").toString() });
			LogUtils.warn(new StringBuilder("restart  docker========================")
					.append(res).toString());
			DeployExec.writeOrderLog(dateTime, "deploy", master.hostName,
					"docker", "auto-restart", restartCmd, res, sb.toString());
			// On success, *.sock.lock files under the data directory are removed as root before
			// the containers are started.
			if (res == 0) {

				DeployExec.localExecCommand("root", call,//
						new String[] { "find /sobeyhive/data/ -name \"*.sock.lock\" |xargs rm -rf" });
				sb.setLength(0);
				call = new SshClient.SshClientExec() {
					@Override
					public void call(String buf) {
						sb.append(new StringBuilder(String.valueOf(buf)).append("\n")
								.toString());
						LogUtils.info(buf);
					}
				};
				// Lists exited containers for this host and prints each name. Lines containing a
				// dot are dropped by the grep -v.
				res = DeployExec
						.localExecCommand(
								appRolePO.installUser, // 
								call, //
								new String[] { "docker ps -a |grep $HOSTNAME | grep Ex|grep -v \"\\.\" |awk '{print $NF}'" });
				for (String conName : sb.toString().split("\n")) {
					// The app name is the text before the first hyphen: kafka-host1 gives kafka.
					String appName = conName.split("-")[0];
					AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
					if (appPo == null || "task".equals(appPo.schAppServType)
							|| !appPo.isAutoRestart)
						continue;

					Map<String, Object> appStatus = DeployAppStatusZkTracker
							.getAppStatus(appName, master.hostName);

					boolean _manualStatus = true; // 表示 自启动
					if (appStatus != null) {
						_manualStatus = !"stop".equals(Convert.toString(
								appStatus.get("manualStatus"), "auto"));
					}

					if (_manualStatus && checkAppReadyStart(appPo)) {
						sb.setLength(0);
						res = DeployExec.localExecCommand(appRolePO.installUser, //
								call, //
								new String[] { new StringBuilder("docker start ")
										.append(conName).toString() });
						LogUtils.info(new StringBuilder("restart ").append(appName)
								.append("========================").append(res)
								.toString());
						DeployExec.writeOrderLog(dateTime, "deploy", master.hostName,
								appRolePO.appName, "auto-restart", restartCmd, res,
								sb.toString());
					}
				}
				// finally clears the flag on every path after this call set it, including errors.
				return;
			}
		} catch (IOException e) {
			LogUtils.error("restart docker error:", e);
		} finally {
			restartDockers = false;
		}
	}

	public boolean checkAppReadyStart(AppRolePO appPo) {

		return checkAppReadyStart(appPo, true);
	}

	/**
	 * The collected reasons are logged only when the check fails and printMsg is true.
	 */
	public boolean checkAppReadyStart(AppRolePO appPo, boolean printMsg) {

		List<String> msg = new ArrayList<String>();
		boolean res = checkAppReadyStart(appPo, msg);
		if (!res && printMsg) {
			if (!msg.isEmpty())
				LogUtils.warn(new StringBuilder("应用").append(appPo.appName)
						.append("暂时不能启动，等待依赖启动完成: msg:").append(msg).toString());
		}
		return res;
	}

	/**
	 * Creates an ephemeral node under the lock base holding host:time. It fails when the node
	 * already exists or creation throws, for example when another host created it first. Ephemeral
	 * nodes go away when the session ends, so a crashed holder frees the lock.
	 */
	public boolean lockAppCtl(String appName) {
		String lockNode = new StringBuilder(String.valueOf(ZkConstant.LOCK_BASE_NODE))
				.append("/").append(appName).toString();
		try {
			if (JsonZkSerializer.exists(lockNode))
				return false;
			master.getZkClient().createEphemeral(
					lockNode,
					new StringBuilder(String.valueOf(master.hostName)).append(":")
							.append(InstallConstant.getNowString()).toString());
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes the lock node no matter which host created it.
	 */
	public void unlockAppCtl(String appName) {
		String lockNode = new StringBuilder(String.valueOf(ZkConstant.LOCK_BASE_NODE))
				.append("/").append(appName).toString();
		JsonZkSerializer.delete(lockNode);
	}

	/**
	 * Each dependency with hosts is checked. docker must be running on this host. Others need a
	 * majority of hosts running with a non-error check; mysql needs 2 when it has over 2 hosts,
	 * else 1. Five hosts need 3 and four need 2. Hosts with no status are skipped and count toward
	 * neither side.
	 */
	public boolean checkAppReadyStart(AppRolePO appPo, List<String> msg) {
		if (msg == null)
			msg = new ArrayList<String>();
		else
			msg.clear();
		try {
			if ((appPo.dependAppRoles != null) && (!appPo.dependAppRoles.isEmpty()))
				for (String depAppName : appPo.dependAppRoles) {
					AppRolePO depApp = master.zkAppsTracker.getAppPo(depAppName);
					if (depApp == null || depApp.hosts == null || depApp.hosts.isEmpty())
						continue;
					if (depAppName.equals("docker")) {
						Map<String, Object> depAppStatus = DeployAppStatusZkTracker
								.getAppStatus(depApp.appName, master.hostName);
						if (depAppStatus == null)
							continue;
						Pair<String, String> status = DeployAppStatusZkTracker
								.getAppStats(depApp.appName, master.hostName,
										depAppStatus);
						if (status == null || "running".equals(status.getFirst()))
							continue;
						msg.add(new StringBuilder("依赖的应用").append(depApp.appName)
								.append(" ").append(master.hostName)
								.append("  未启动").toString());
						return false;
					}

					int runSize = 0;
					int helfSize = 1;
					if (depApp.hosts.size() % 2 == 1)
						helfSize = depApp.hosts.size() / 2 + 1;
					else
						helfSize = depApp.hosts.size() / 2;

					if (depAppName.equals("mysql")) {
						if (depApp.hosts.size() > 2)
							helfSize = 2;
						else
							helfSize = 1;
					}

					List<String> errorHost = new ArrayList<String>();
					for (String depHostName : depApp.hosts) {
						Map<String, Object> depAppStatus = DeployAppStatusZkTracker
								.getAppStatus(depApp.appName, depHostName);

						if (depAppStatus == null)
							continue; // 可以跳过

						Pair<String, String> status = DeployAppStatusZkTracker
								.getAppStats(depApp.appName, depHostName, depAppStatus);

						if (status == null)
							continue;

						if (!"running".equals(status.getFirst())) {
							errorHost.add(depHostName);
							continue;
						}
						if ("error".equals(status.getSecond())) {
							errorHost.add(depHostName);
							continue;
						}
						if (++runSize >= helfSize)
							break;
					}
					if (runSize < helfSize) {
						msg.add(new StringBuilder("依赖的应用").append(depApp.appName)
								.append(" 未达到过半存活 :").append(errorHost)
								.append("未启动或状态检查未通过").toString());
						return false;
					}
				}

			// For a mysql cluster with getFirstHost.sh, the host named on the FIRST_HOSTNAME line
			// may start at once, and others wait until it runs with a non-error check. Exit code 1
			// blocks the start. With no name in the output, only the first listed host may start.
			if (isMysql(appPo) && appPo.hosts.size() > 1) {

				// 没有 getFirstHost.sh 脚本时不检查启动顺序
				if (DeployExec.localExecCommand(null, //
						null, //
						new String[] { new StringBuilder("ls ${")
								.append(appPo.appName.toUpperCase())
								.append("_HOME}/sbin/getFirstHost.sh ").toString() })
						!= 0)
					return true;

				StringBuffer sb = new StringBuffer();
				SshClient.SshClientExec call = new SshClient.SshClientExec() {
					@Override
					public void call(String tr) throws IOException {
						sb.append(tr);
						sb.append("\n");
					}
				};
				int res = DeployExec.localExecCommand(null, call, 180000L, //
						new String[] { new StringBuilder("${")
								.append(appPo.appName.toUpperCase())
								.append("_HOME}/sbin/getFirstHost.sh").toString() });

				if (res == 1) {
					LogUtils.warn(new StringBuilder("应用").append(appPo.appName)
							.append("暂时不能启动").toString());
					LogUtils.warn(new StringBuilder("mysql cluster")
							.append(" check order failed: ${")
							.append(appPo.appName.toUpperCase())
							.append("_HOME}/sbin/getFirstHost.sh").toString());
					return false;
				}

				String getFirstMysql = sb.toString();
				String[] tmp = getFirstMysql.split("\n");
				String firstHost = "";
				for (String string : tmp) {
					if (string.startsWith("FIRST_HOSTNAME=")) {
						firstHost = string.replace("FIRST_HOSTNAME=", "");
						if (!firstHost.isEmpty())
							break;
					}
				}
				if (!firstHost.isEmpty()) {
					if (firstHost.equals(master.hostName))
						return true;

					try {
						Map<String, Object> _appStatus = readAppStatus(appPo.appName,
								firstHost);
						Pair<String, String> firstMysql = DeployAppStatusZkTracker
								.getAppStats(appPo.appName, firstHost, _appStatus);
						if (firstMysql.getFirst().equals("running")
								&& (!firstMysql.getSecond().equals("error"))) {
							LogUtils.info(new StringBuilder("应用")
									.append(appPo.appName)
									.append(" 可以启动 firstHost status:")
									.append(firstMysql).toString());
							return true;
						}
						return false;

					} catch (IOException e) {
						LogUtils.error(new StringBuilder("应用").append(appPo.appName)
								.append(" 获取 firstHost=").append(firstHost)
								.append(" 状态异常").toString(), e);
						return false;
					}
				}

				// 集群启动异常的情况
				// 是否第一个节点
				if ((!appPo.hosts.isEmpty())
						&& (master.hostName.equals(appPo.hosts.get(0))))
					return true;

				return false;
			}

			return true;
		} catch (IOException e) {
			LogUtils.error(new StringBuilder("checkAppReadStart ")
					.append(appPo.appName).toString(), e);
		}
		return false;
	}

	boolean isMysql(AppRolePO app) {
		String appName = app.appName;

		if (("mysql".equals(appName)) || ("mysqlcopy".equals(appName))
				|| ("mysqlcopy".equals(app.copyFrom)))
			return true;

		return false;
	}

	/**
	 * Fills appStatus for one app in stages and records each with setCheckThread: 1 swarm, 2
	 * docker inspect, 3 check command, 4 resources, 5 final merge, 6 done. A hung thread's stage
	 * can therefore be read.
	 */
	private void getAppStatus(AppRolePO appRolePO,
			Map<String, Object> appStatus) {

		// When ZooKeeper is auto-configured and master has no client, the configured URL is
		// probed. If that fails and this host is in the URL, the local zookeeper is restarted with
		// the zk scripts.
		if (appRolePO.appName.equals("zookeeper") && SysConfig.getZkUrlIsAuto()) {
			String zkUrl = SysConfig.getZkUrl();

			if ((zkUrl != null) && (!zkUrl.trim().isEmpty())
					&& master.getZkClient() == null) {
				try {
					ZkClient zkClient = new ZkClient(SysConfig.getZkUrl(),
							SysConfig.getZkSessionTOMS(),
							SysConfig.getZkConnectTOMS(), new StringZkSerializer());
					if (!DaemonMaster.updateZkConfig)
						DaemonMaster.updateSysConfig(zkClient);
					zkClient.close();
				} catch (Exception e) {
					LogUtils.warn(new StringBuilder("connect to zk failed: ")
							.append(e.getMessage()).toString());
					String zkPort = DeployInstall.getZookeeperPort(appRolePO);
					if (appRolePO.isAutoRestart
							&& (zkUrl.indexOf(new StringBuilder(
									String.valueOf(master.hostName)).append(":")
									.append(zkPort).toString()) >= 0))
						try {
							String restartCmd = "stop-zk.sh ; start-zk.sh";
							int res = DeployExec
									.localExecCommand(appRolePO.installUser, null,
											new String[] { restartCmd });
							DeployExec.writeOrderLog(System.currentTimeMillis(),
									"deploy", master.hostName, "zookeeper",
									"auto-restart", restartCmd, res, "");
							LogUtils.debug(new StringBuilder("AppCheckStatus ")
									.append(appRolePO.appName).append("=")
									.append(restartCmd).append("  res=").append(res)
									.toString());
						} catch (Exception ex) {
							LogUtils.error("restart zk ", ex);
						}
				}
			}
		}

		String appStatusZkNode = new StringBuilder(
				String.valueOf(ZkConstant.APP_STATUS)).append("/")
				.append(appRolePO.appName).toString();
		// Creates the app's status parent; errors are ignored, for example when another host
		// created it first.
		if (!JsonZkSerializer.exists(appStatusZkNode))
			try {
				JsonZkSerializer.createNode(appStatusZkNode);
			} catch (Exception e) {
			}
		Map<String, Object> appState = new HashMap();
		// The stored status seeds manualStatus, stopTime, checkFallTimes and restartTime before
		// the probes run.
		resetAppStatusAttr(appRolePO, appStatus, appState, true);

		setCheckThread(1);
		getSwarmServiceStatus(appRolePO, appState);
		setCheckThread(2);
		appStatus.put("State", appState);

		getAppDockerStatus(appRolePO, appState);
		setCheckThread(3);
		appStatus.put("appType", appRolePO.appType);
		if (appRolePO.appName.equals("zookeeper"))
			getZKStatus(appRolePO, appState);
		else {
			getAppCheckStatus(appRolePO, appState);

			// A check with no command ("none") takes the load balancer's status unless that is
			// error. An error check is overridden only when the load balancer reports running.
			String chkStatus = appState.get("checkStatus").toString();
			if (chkStatus.equals("none")) {
				String lbChkStatus = LoadBalanceListern.getAppCheckStatus(master,
						appRolePO.appName, master.hostName);
				if (!lbChkStatus.equals("error"))
					appState.put("checkStatus", lbChkStatus);
			} else if (chkStatus.equals("error")) {
				String lbChkStatus = LoadBalanceListern.getAppCheckStatus(master,
						appRolePO.appName, master.hostName);
				if (lbChkStatus.equals("running")) {
					appState.put("checkStatus", lbChkStatus);
				}
			}
		}
		setCheckThread(4);

		if (this.appResourceLevel > 0) {
			Map<String, Object> appResources = new HashMap();
			appStatus.put("Resources", appResources);
			// Resources are gathered only when the app runs on this host, so a swarm task running
			// elsewhere (realRun false) is skipped.
			if (("running".equals(appState.get("Status")))
					&& (!"false".equals(appState.get("realRun")))) {
				getAppResourcesStatus(appRolePO, appState, appResources);
			}
		}
		setCheckThread(5);
		// The second merge keeps the later restartTime when a probe stamped a new one.
		resetAppStatusAttr(appRolePO, appStatus, appState, false);
		setCheckThread(6);
	}

	/**
	 * Copies manualStatus, stopTime (when not already set), checkFallTimes and the later
	 * restartTime from the stored status into the new state. The stored status comes from
	 * ZooKeeper, or from allAppStatus when the read fails. Nothing happens when no stored status
	 * exists.
	 */
	void resetAppStatusAttr(AppRolePO appRolePO, Map<String, Object> appStatus,
			Map<String, Object> appState, boolean isInit) {

		Map<String, Object> _appStatus = null;

		try {
			_appStatus = readAppStatus(appRolePO.appName, master.hostName);
		} catch (IOException e1) {
			_appStatus = (Map) allAppStatus.get(appRolePO.appName);
		}
		if (_appStatus != null) {
			if (_appStatus.containsKey("manualStatus"))
				appStatus.put("manualStatus", _appStatus.get("manualStatus"));
			String stopTime = SysConfig.getMapValue(appState, "stopTime", "");
			Map state = (Map) _appStatus.get("State");
			if ((stopTime.isEmpty()) && (state != null)
					&& (state.containsKey("stopTime")))
				SysConfig.setMapValue(appState, "stopTime", state.get("stopTime"));

			if ((state != null) && (state.containsKey("checkFallTimes")))
				SysConfig.setMapValue(appState, "checkFallTimes",
						state.get("checkFallTimes"));

			if ((state != null) && (state.containsKey("restartTime"))) {

				if (!appState.containsKey("restartTime")) {
					appState.put("restartTime", state.get("restartTime"));
				} else {
					long restartTime1 = Convert.toLong(state.get("restartTime"), 0L);
					long restartTime2 = Convert.toLong(appState.get("restartTime"), 0L);
					if (restartTime1 > restartTime2)
						appState.put("restartTime", new StringBuilder(
								String.valueOf(restartTime1)).toString());
				}
			} else {
				// With no stored restartTime the default is 10 minutes ago for docker and 9.5
				// minutes ago for other apps, so with the default wait they become eligible at
				// once or after 30 s.
				if (appRolePO.appName.equals("docker")) {
					appState.put("restartTime",
							System.currentTimeMillis() - 600000L);
				} else {
					appState.put("restartTime",
							System.currentTimeMillis() - 570000L);
				}
			}
		}
	}

	/**
	 * Returns the first listed host whose installer status is running, else the first listed host,
	 * else "". Swarm recovery and appType updates run only on the host this returns.
	 */
	String getAppFirstHost(AppRolePO appRolePO) {
		synchronized (master) {
			// The master reuses the tracker from zkAppAllStatusTracker; other hosts start their
			// own tracker on the installer status path, once.
			if (deployStatus == null) {
				if (master.isMaster())
					deployStatus = master.zkAppAllStatusTracker
							.getAppResZkTracker("installer");
				else {
					deployStatus = new DeployAppResourcesZkTracker(
							new StringBuilder(String.valueOf(ZkConstant.APP_STATUS))
									.append("/installer").toString(), master);
					deployStatus.start();
				}
			}
		}

		for (String hostName : appRolePO.hosts) {
			Map<String, Object> hostAppStatus = (Map) deployStatus.appStatus
					.get(hostName);
			if (hostAppStatus != null)
				try {
					Pair<String, String> st = DeployAppStatusZkTracker
							.getAppStats("installer", hostName, hostAppStatus);
					if ((st != null) && ("running".equals(st.getFirst())))
						return hostName;
				} catch (Throwable e) {
					LogUtils.error(new StringBuilder("getAppFirstHost ")
							.append(appRolePO.appName).append(appRolePO.hosts)
							.toString(), e);
				}
		}

		if (!appRolePO.hosts.isEmpty())
			return appRolePO.hosts.get(0);

		return "";
	}


	/**
	 * Derives a swarm service's status from the swarm tracker's ps rows. The app's first host then
	 * recreates or scales the service on the manager when nothing runs after the wait period, or
	 * when fewer replicas are wanted than there are hosts.
	 */
	void getSwarmServiceStatus(AppRolePO appRolePO, Map<String, Object> appState) {

		Map<String, Object> swarmServiceAttr = master.zkSwarmServicesTracker.swarmServices
				.get(appRolePO.appName);
		// A swarm PO missing from the tracker makes the manager rerun the app's run script and
		// then its cluster start script.
		if (appRolePO.isSwarmService) {
			if (swarmServiceAttr == null || swarmServiceAttr.isEmpty()) {
				ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
				if (mhost != null) {
					String reruncmd = "${APP_BASE}/install/" + appRolePO.appName + "/" + appRolePO.appName + "-"
							+ appRolePO.version + "-run.sh";
					try {
						LogUtils.info(DeployExec.sshHostExecCommand(mhost, reruncmd, 3));
						reruncmd = "${APP_BASE}/" + appRolePO.appName + "-" + appRolePO.version + "/" + "start_"
								+ appRolePO.appName + "_cluster.sh ";
						LogUtils.info(DeployExec.sshHostExecCommand(mhost, reruncmd, 3));
					} catch (IOException e) {
						LogUtils.error("服务不存在,重建服务: " + reruncmd, e);
					}
				}
			}
		}

		if (swarmServiceAttr == null || swarmServiceAttr.isEmpty()) {
			return;
		}
		// 排除应用
		if (appRolePO.appName.equals("docker") || appRolePO.appName.equals("haproxy")
				|| appRolePO.appName.equals("keepalived") || appRolePO.appName.equals("cayman")
				|| appRolePO.appName.equals("nump") || appRolePO.appName.equals("installer")) {
			return;
		}
		long stime = Convert.toLong(swarmServiceAttr.get("time"), 0L);
		setAppType(appRolePO, AppType.SwarmService);

		// service-mode : replicated、global
		String swarmServiceMode = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.MODE", "global");
		// Each ps row holds the host at index 3 and the state at index 4.
		List<List<String>> ps = (List<List<String>>) swarmServiceAttr.get("ps");
		// Rows older than 90 s are cleared from the tracker's own list, so later readers see them
		// gone too.
		if (ps != null && System.currentTimeMillis() - stime > 90000) { // 90秒后的数据不再处理
			ps.clear();
		}
		int allRunnings = 0;
		int runnings = 0;
		String otherHost = "";
		if (ps != null) {
			for (List<String> hostps : ps) {
				if (master.hostName.equals(hostps.get(3))) {// 本地host
					List<List<String>> swarmServiceps = (List<List<String>>) appState.get("dockerServicePS");
					if (swarmServiceps == null) {
						swarmServiceps = new ArrayList<>();
						appState.put("dockerServicePS", swarmServiceps);
					}
					swarmServiceps.add(hostps);
					// Local rows must read exactly "Running", while rows from other hosts need
					// only start with it.
					if (hostps.get(4).equals("Running")) {
						allRunnings++;
						runnings++;
					}
				} else { // 不在本机设置状态
					if (hostps.get(4).startsWith("Running")) {
						allRunnings++;
						otherHost = otherHost + "," + hostps.get(3);
					}
				}
			}
			List<List<String>> swarmServiceps = (List<List<String>>) appState.get("dockerServicePS");
			// When a local task runs, the non-running local rows are dropped from dockerServicePS.
			if (runnings > 0 && swarmServiceps != null) {
				/*
				 * 处理这种情况(正在运行中的进程状态是 Running，其它操作中的进程有可能在本机)
				 */
				List<List<String>> _swarmServiceps = new ArrayList(swarmServiceps);
				for (List<String> hostps : _swarmServiceps) {
					if (!hostps.get(4).equals("Running")) {
						swarmServiceps.remove(hostps);
					}
				}
			}
		}

		appState.put("serviceMode", swarmServiceMode);
		appState.put("Status", "exited");
		// REPLICAS reads running/wanted: "2/3" gives runRep 2 and allRep 3. The default is "0/0".
		String REPLICAS = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.REPLICAS", "0/0");
		appState.put("replicated", REPLICAS);
		if (runnings > 0) {
			appState.put("Status", "running");
		}
		int idx = REPLICAS.indexOf("/");

		int runRep = Convert.toInt(REPLICAS.substring(0, idx), 0);
		int allRep = Convert.toInt(REPLICAS.substring(idx + 1), 0);

		// In replicated mode the app counts as running when running rows on all hosts reach the
		// wanted count. realRun is false when none of them is local.
		if ("replicated".equals(swarmServiceMode)) {
			if (allRunnings >= allRep) {
				appState.put("Status", "running");
				if (runnings == 0) {
					appState.put("realRun", "false"); // 在其它主机运行
				}
				if (!otherHost.isEmpty()) {
					appState.put("msg", "running on other host:" + otherHost.substring(1));
				}
			}
			if (allRunnings != runRep) {
				LogUtils.warn(
						"swarmService " + appRolePO.appName + " running process with service ps num not equal "
								+ "docker ps num");
			}
			boolean newSetRepNum = false;
			// A replicated service wanting more than one replica but fewer than the host count is
			// scaled to the host count; 2 wanted on 3 hosts scales to 3.
			if ((allRep != 1) && (allRep < appRolePO.hosts.size())) {
				newSetRepNum = true;
				allRep = appRolePO.hosts.size();
			}
			// Recovery needs no replica running while some are wanted (or no restartTime known),
			// or a pending scale-up. It runs only on the first host and never for task apps. The
			// service is removed and rerun at most once per wait period, then scaled.
			if ((runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime"))) || newSetRepNum) {
				// task 类型不自动重启
				if (!"task".equals(appRolePO.schAppServType) && master.hostName.equals(this.getAppFirstHost(appRolePO))) {
					try {
						ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
						if (mhost != null) {
							if (runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime"))) {
								int waitTime = appRolePO.restartWaitTime > 0 ? appRolePO.restartWaitTime : 600000;
								if (!appState.containsKey("restartTime") || (System.currentTimeMillis() - Convert
										.toLong(appState.get("restartTime"), 0L) > waitTime)) {
									LogUtils.info(DeployExec.sshHostExecCommand(mhost,
											"docker service rm " + appRolePO.appName + "\n"
													+ "${APP_BASE}/install/"
													+ appRolePO.appName + "/" + appRolePO.appName + "-"
													+ appRolePO.version + "-run.sh", 3));
									appState.put("restartTime", System.currentTimeMillis());
								}
								newSetRepNum = true;
							}
							if (newSetRepNum) {
								LogUtils.info(DeployExec.sshHostExecCommand(mhost,
										"docker service scale " + appRolePO.appName + "=" + allRep));
							}
						} else {
							LogUtils.error("swarm集群不健康,没有活动的master节点");
						}
					} catch (Throwable e) {
						LogUtils.error("error:" + e.getMessage(), e);
					}
				}
			} else { // 已重启或不重启，重置自动重启计时
				// A healthy check sets restartTime 5 minutes back. With the default 600000 ms
				// wait, a service that drops to 0 is recovered about 5 minutes after the last
				// healthy check.
				appState.put("restartTime", System.currentTimeMillis() - 300000L);
			}
		} else {
			// task 类型不自动重启
			if (!"task".equals(appRolePO.schAppServType) && master.hostName.equals(this.getAppFirstHost(appRolePO))) {
				// 全局模式只需检查结果:
				if ((runRep == 0 && (allRep > 0 || !appState.containsKey("restartTime")))) {
					try {
						ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
						if (mhost != null) {
							int waitTime = appRolePO.restartWaitTime > 0 ? appRolePO.restartWaitTime : 600000;
							if (!appState.containsKey("restartTime") || (System.currentTimeMillis() - Convert
									.toLong(appState.get("restartTime"), 0L) > waitTime)) {
								LogUtils.info(DeployExec.sshHostExecCommand(mhost,
										"docker service rm " + appRolePO.appName + "\n"
												+ "${APP_BASE}/install/"
												+ appRolePO.appName + "/" + appRolePO.appName + "-" + appRolePO.version
												+ "-run.sh ", 3));
								appState.put("restartTime", System.currentTimeMillis());
							}
						} else {
							LogUtils.error("swarm集群不健康,没有活动的master节点");
						}
					} catch (Throwable e) {
						LogUtils.error("error:" + e.getMessage(), e);
					}
				} else { // 已重启或不重启，重置自动重启计时
					appState.put("restartTime", System.currentTimeMillis() - 300000L);
				}

			}
		}
	}

	/**
	 * 检查zk服务状态
	 */
	private void getZKStatus(AppRolePO appRolePO, Map<String, Object> appState) {
		// zookeeper counts as healthy when a client connects to this host's port within two tries.
		String zkPort = DeployInstall.getZookeeperPort(appRolePO);
		String zkUrl = master.hostName + ":" + zkPort;
		appState.put("checkStatus", "error");

		int tryTime = 0;
		while (tryTime++ < 2) {
			try {
				ZkClient zkClient = new ZkClient(zkUrl, SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(),
						new StringZkSerializer());
				appState.put("checkStatus", "running");
				appState.put("Status", "running");
				zkClient.close();
				break;
			} catch (Throwable e) {
				LogUtils.warn("getZKStatus:connection " + zkUrl + " failed, msg:" + e.getMessage());
			}
		}

		int zkWaitTime = appRolePO.restartWaitTime > 0 ? appRolePO.restartWaitTime : 600000;
		// On failure with auto restart, once the wait since restartTime has passed, zkServer.sh
		// stop then start is run and restartTime is stamped first.
		if ("error".equals(appState.get("checkStatus")) && appRolePO.isAutoRestart
				&& System.currentTimeMillis() - Convert.toLong(appState.get("restartTime"), 0L) > zkWaitTime) {
			try {
				appState.put("restartTime", System.currentTimeMillis());
				DeployExec.localExecCommand(appRolePO.installUser, null, new String[] {
						appRolePO.appHome + "/bin/zkServer.sh stop ;" + appRolePO.appHome + "/bin/zkServer.sh start" });
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns true when a client connects with a 5 s connect timeout, and false on any failure.
	 */
	public static boolean checkZk(String zkUrl) {
		try {
			ZkClient zkClient = new ZkClient(zkUrl, SysConfig.getZkSessionTOMS(), 5000, new StringZkSerializer());
			zkClient.close();
			return true;
		} catch (Throwable e) {
			LogUtils.warn("getZKStatus:connection " + zkUrl + " failed, msg:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Shared across apps, so xinetd is started at most once every 30 s.
	 */
	static long xinetdStartedTime = 0L;

	/**
	 * 检查应用运行状态
	 */
	@SuppressWarnings("unchecked")
	private void getAppCheckStatus(final AppRolePO appRolePO, final Map<String, Object> appState) {
		// checkStatus stays "none" when no command is found. Otherwise it is "error" until the
		// command exits 0, which sets both Status and checkStatus to running.
		appState.put("checkStatus", "none");
		final boolean dockerPsFlag = SysConfig.getDockerPSFlag();
		// The command is the check rule, then a built-in service status for known apps, then the
		// resolved check script, then the codis script.
		String checkCmd = appRolePO.checkRule.toString();
		if (checkCmd.isEmpty()) {
			if (appRolePO.appName.equals("docker")) {
				checkCmd = "docker ps -a >/dev/null;service docker status ";
			} else if (appRolePO.appName.equals("haproxy") || "haproxy".equals(appRolePO.copyFrom)) {
				checkCmd = "service haproxy status";
			} else if (appRolePO.appName.equals("keepalived") || "keepalived".equals(appRolePO.copyFrom)) {
				checkCmd = "service keepalived status";
			} else if (appRolePO.appName.equals("cayman")) {
				checkCmd = "service cayman status";
			} else if (appRolePO.appName.equals("nump")) {
				checkCmd = "service nump status";
			} else if (appRolePO.appName.equals("installer")) {
				checkCmd = "service deploy status";
			} else {
				checkCmd = getAppLocalCtlCmd(appRolePO, "check");
			}
			if (((checkCmd == null) || checkCmd.isEmpty()) && appRolePO.appName.equals("codis")) {
				checkCmd = "${CODIS_HOME}/sbin/check_start.sh";
			}
			if (checkCmd == null || checkCmd.isEmpty()) {
				return;
			}
		}
		if (checkCmd.trim().endsWith(" wait")) {
			checkCmd = checkCmd.substring(0, checkCmd.length() - 5);
		}
		checkCmd += " 2>&1";
		appState.put("checkStatus", "error");

		checkCmd = checkCmd.replaceAll("\\$\\{APP_HOME\\}", appRolePO.appHome);
		int appClType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
				.get(appRolePO.appName);
		final String appHostService = appRolePO.appName + "PS";
		// For host services, parses systemctl status output. It keeps the unit description, Main
		// PID and command, and, when the unit is a systemd service that is active, each
		// process-tree line as pid to command in subPids. "└─1234 /usr/bin/java -jar app.jar" adds
		// 1234.
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			boolean isSystemCtlServices = false, isRunningServices = false;

			@Override
			public void call(String outLine) {
				LogUtils.debug(outLine);
				if (AppType.HostService.equals(appRolePO.appType)) {
					outLine = outLine.trim();
					if (outLine.startsWith("Loaded: loaded (/usr/lib/systemd/system")) {
						isSystemCtlServices = true;
					} else if (outLine.startsWith("Active: active (running)")) {
						isRunningServices = true;
					} else if (outLine.indexOf(".service -") > 0) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						// The offset 11 skips ".service -" (10 characters) plus the following
						// space.
						appService.put("desc", outLine.substring(outLine.indexOf(".service -") + 11).trim());
					} else if (outLine.startsWith("Main PID:")) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						// Drops "Main PID: " (10 characters): "Main PID: 812 (java)" gives Pid 812
						// and Cmd java.
						outLine = outLine.substring(10);
						appService.put("Pid", outLine.substring(0, outLine.indexOf("(")).trim());
						appService.put("Cmd", outLine.substring(outLine.indexOf("(") + 1, outLine.indexOf(")")).trim());
					} else if (isSystemCtlServices && isRunningServices
							&& (outLine.startsWith("├─") || outLine.startsWith("└─"))) {
						Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
						if (appService == null) {
							appService = new HashMap<>();
							appState.put(appHostService, appService);
						}
						appService.put("isHostService", "true");
						Map<String, Object> subPids = (Map<String, Object>) appService.get("subPids");
						if (subPids == null) {
							subPids = new HashMap<>();
							appService.put("subPids", subPids);
						}
						// docker's shim and proxy processes are left out unless the docker ps flag
						// is set.
						if (!dockerPsFlag && appRolePO.appName.equals("docker")
								&& ((outLine.indexOf(" docker-containerd-shim ") > 0)
										|| outLine.indexOf("/usr/bin/docker-proxy ") > 0)) {
							return;
						}
						outLine = outLine.substring(2).trim();
						int idx = outLine.indexOf(" ");
						String cmd = outLine.substring(idx).trim();

						// Idle helpers are left out, and for installer so are the status-probing
						// commands this daemon itself runs.
						if (cmd.startsWith("sleep ") || cmd.startsWith("sudo su root") || cmd.equals("/usr/bin/bash")) {
							return;
						}
						if (appRolePO.appName.equals("installer")
								&& (cmd.equals("[expr]") || cmd.equals("[cat]") || cmd.startsWith("pstree")
										|| cmd.startsWith("sed ") || cmd.startsWith("awk ") || cmd.startsWith("grep ")
										|| cmd.startsWith("curl ") || cmd.startsWith("expr ")
										|| cmd.startsWith("/usr/bin/bash") || cmd.startsWith("/bin/bash ")
										|| cmd.startsWith("/bin/systemctl status deploy.service")
										|| cmd.startsWith("top -bc -n") || cmd.indexOf("/etc/init.d/deploy.sh") > 0
										|| cmd.startsWith("/usr/local/jdk") && cmd.indexOf("Dproc_deploy") == -1)) {
							return;
						}
						String subPid = outLine.substring(0, idx);
						subPids.put(subPid, cmd);
					}

				}
			}
		};
		// App-role apps run the check on every host. Cluster roles run it only on their first
		// listed host, so other hosts keep checkStatus "error".
		if ((appClType & 1) == 1) {
			try {
				if (System.currentTimeMillis() - xinetdStartedTime > 30000
						&& (appRolePO.appName.equals("mysql") || appRolePO.appName.equals("zookeeper")
								|| appRolePO.appName.equals("mongo"))) { // 30秒执行一次
					String cmd = "systemctl start  xinetd";
					DeployExec.localExecCommand("root", null, new String[] { cmd });
					xinetdStartedTime = System.currentTimeMillis();
				}
				int res = DeployExec.localExecCommand(appRolePO.installUser, call, new String[] { checkCmd });
				LogUtils.debug("AppCheckStatus " + appRolePO.appName + "=" + checkCmd + "  res=" + res);
				if (res == 0) {
					appState.put("Status", "running");
					appState.put("checkStatus", "running");
				} else {
					appState.put("checkStatus", "error");
					if (!appState.containsKey("Status")) {
						appState.put("Status", "exited");
					}
				}
			} catch (IOException e) {
				LogUtils.error("getAppCheckStatus " + appRolePO.appName, e);
				appState.put("checkStatus", "error");
				if (!appState.containsKey("Status")) {
					appState.put("Status", "exited");
				}
			}
		} else {
			if (master.hostName.equals(appRolePO.hosts.get(0))) {
				try {
					int res = DeployExec.localExecCommand(appRolePO.installUser, call, new String[] { checkCmd });
					LogUtils.debug("AppCheckStatus " + appRolePO.appName + "=" + checkCmd + "  res=" + res);
					if (res == 0) {
						appState.put("Status", "running");
						appState.put("checkStatus", "running");
					} else {
						appState.put("checkStatus", "error");
						if (!appState.containsKey("Status")) {
							appState.put("Status", "exited");
						}
					}
				} catch (IOException e) {
					LogUtils.error("getAppCheckStatus " + appRolePO.appName, e);
					appState.put("checkStatus", "error");
					if (!appState.containsKey("Status")) {
						appState.put("Status", "exited");
					}
				}
			}
		}

	}

	/**
	 * Records a detected type only when it is one of the three tags, differs from the current one,
	 * and this host is the master or the app's first host. The new type is written to the app or
	 * cluster section according to the insConfType bits.
	 */
	void setAppType(AppRolePO appRolePO, String type) {
		if (!(AppType.SwarmService.equals(type) || AppType.DockerService.equals(type)
				|| AppType.HostService.equals(type))) {
			return;
		}
		if (type.equals(appRolePO.appType)) {
			return;
		}
		if (!master.isMaster() && !master.hostName.equals(this.getAppFirstHost(appRolePO))) {
			return;
		}

		int insConfType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
				.get(appRolePO.appName);
		appRolePO.appType = type;
		LogUtils.info("update " + appRolePO.appName + " appType=" + type);
		if ((insConfType & 1) == 1) {
			updateToZk(appRolePO.appName, "app.appType", type);
		} else if ((insConfType & 2) == 2) {
			updateToZk(appRolePO.appName, "cluster.appType", type);
		}
	}



	/**
	 * Uses the docker inspect data published for this host. Matching containers set the type, the
	 * resource limits and Status. With no match the app becomes a host service unless it is swarm.
	 * With no inspect data the previous status is reused, and docker types count as exited.
	 */
	private void getAppDockerStatus(AppRolePO appRolePO,
			Map<String, Object> appState) {
		if (master.zkDaemonNodesTracker == null) {
			return;
		}
		Map<String, Object> hostInfo = master.zkDaemonNodesTracker.deployHosts
				.get(master.hostName);
		if (hostInfo == null) {
			return;
		}
		Map<String, Object> conInspect = (Map<String, Object>) hostInfo
				.get("ContainerInspect");
		if (conInspect != null) {
			List<String> conList = new ArrayList<String>();
			for (String conName : conInspect.keySet()) {
				// && binds tighter than ||, so a container matches as (swarm app and named app.*)
				// or (named app-* and ending in -host).
				if (AppType.SwarmService.equals(appRolePO.appType)
						&& conName.startsWith(appRolePO.appName + ".")
						|| conName.startsWith(appRolePO.appName + "-")
						&& conName.endsWith("-" + master.hostName)) {
					conList.add(conName);
				}
			}

			if (!conList.isEmpty()) {
				Map<String, Object> ps = new HashMap<String, Object>();
				appState.put(appRolePO.appName + "PS", ps);
				String CpusetCpus = SysConfig.getMapValue(appState,
						"CpusetCpus", "");
				String memLimit = SysConfig.getMapValue(appState, "memLimit",
						"");
				String NanoCpus = SysConfig.getMapValue(appState, "NanoCpus",
						"");
				String CpuQuota = SysConfig.getMapValue(appState, "CpuQuota",
						"");
				String CpuShares = SysConfig.getMapValue(appState, "CpuShares",
						"");

				// A swarm app counts as running when any matching container runs. A docker service
				// below runs only when all do, so one exited of two gives exited.
				if (appRolePO.isSwarmService) {
					setAppType(appRolePO, AppType.SwarmService);
					for (String string : conList) {
						Map<String, Object> conIns = (Map<String, Object>) conInspect
								.get(string);
						ps.put(string, conIns.get("State"));
						String Status = SysConfig.getMapValue(conIns,
								"State.Status", "exited");
						if (CpusetCpus.isEmpty()) {
							CpusetCpus = SysConfig.getMapValue(conIns,
									"HostConfig.CpusetCpus", "");
						}

						if (memLimit.isEmpty()) {
							memLimit = SysConfig.getMapValue(conIns,
									"HostConfig.Memory", "");
						}
						if (NanoCpus.isEmpty()) {
							NanoCpus = SysConfig.getMapValue(conIns,
									"HostConfig.NanoCpus", "");
						}

						if (CpuQuota.isEmpty()) {
							CpuQuota = SysConfig.getMapValue(conIns,
									"HostConfig.CpuQuota", "");
						}

						if (CpuShares.isEmpty()) {
							CpuShares = SysConfig.getMapValue(conIns,
									"HostConfig.CpuShares", "");
						}

						if (Status.equals("running")) {
							appState.put("Status", "running");
						} else {
							long stopTime = InstallConstant
									.convertDateLong(SysConfig.getMapValue(
											conIns, "State.FinishedAt", ""));
							if (stopTime > 0) {
								SysConfig.setMapValue(appState,
										"State.stopTime", stopTime);
							}
						}
					}
				} else {
					setAppType(appRolePO, AppType.DockerService);
					boolean allRuning = true;
					for (String string : conList) {
						Map<String, Object> conIns = (Map<String, Object>) conInspect
								.get(string);
						ps.put(string, conIns.get("State"));
						String Status = SysConfig.getMapValue(conIns,
								"State.Status", "exited");
						if (CpusetCpus.isEmpty()) {
							CpusetCpus = SysConfig.getMapValue(conIns,
									"HostConfig.CpusetCpus", "");
						}

						if (memLimit.isEmpty()) {
							memLimit = SysConfig.getMapValue(conIns,
									"HostConfig.Memory", "");
						}
						if (NanoCpus.isEmpty()) {
							NanoCpus = SysConfig.getMapValue(conIns,
									"HostConfig.NanoCpus", "");
						}

						if (CpuQuota.isEmpty()) {
							CpuQuota = SysConfig.getMapValue(conIns,
									"HostConfig.CpuQuota", "");
						}

						if (CpuShares.isEmpty()) {
							CpuShares = SysConfig.getMapValue(conIns,
									"HostConfig.CpuShares", "");
						}

						if (!Status.equals("running")) {
							allRuning = false;
						}
						long stopTime = InstallConstant
								.convertDateLong(SysConfig.getMapValue(conIns,
										"State.FinishedAt", ""));
						if (stopTime > 0) {
							SysConfig.setMapValue(appState, "stopTime",
									stopTime);
						}
					}
					if (allRuning) {
						appState.put("Status", "running");
					} else {
						appState.put("Status", "exited");
					}
				}
				appState.put("CpusetCpus", CpusetCpus);
				appState.put("CpuQuota", CpuQuota);
				appState.put("CpuShares", CpuShares);
				appState.put("NanoCpus", NanoCpus);
				appState.put("memLimit", memLimit);
			} else {
				if (!AppType.SwarmService.equals(appRolePO.appType)) {
					setAppType(appRolePO, AppType.HostService);
				}
			}
		} else {
			Map<String, Object> appOSt = (Map<String, Object>) allAppStatus
					.get(appRolePO.appName);
			if (appOSt == null) {
				appState.put("Status", "exited");
			} else {
				Map<String, Object> appOsts = (Map<String, Object>) appOSt
						.get("State");
				String appType = SysConfig.getMapValue(appOSt, "appType",
						"none");
				appState.put("appType", appType);
				if (appType.equals(AppType.DockerService)
						|| appType.equals(AppType.SwarmService)) {
					appState.put("Status", "exited");
				} else {
					appState.put("Status",
							SysConfig.getMapValue(appOsts, "Status", "none"));
				}
			}
		}
	}

	/**
	 * Column names of each per-pid resource row, published next to res. Row builders append values
	 * in this order: ps columns, top CPU and shared memory, handle counts, network, then disk.
	 */
	static String appPsStatusFields[] = "pid,avgcpu,pmem,vsz,sz,rss,cputime,stime,cmd,pcpu,shr,fd_fs,fd_anon_inode,fd_pipe,fd_random,fd_socket,fd_all,netain,netaout,netin,netout,memlimit,diskar,diskaw,diskr,diskw,syscr,syscw,physr,physw,cancelw"
			.split(",");

	// 存放bash的pid ; 方便检测bash超时，并杀掉bash
	static Map<Long, BashPID> ThreadBashPID = new HashMap<Long, BashPID>();
	/**
	 * Time of the last checkBash scan, used to space scans 10 s apart.
	 */
	static long checkBashTime = 0;

	/**
	 * The bash pid a thread is driving, with when it was recorded and how long it may run.
	 */
	static class BashPID {
		int pid;// bash的pid;
		long stime;// 开始时间
		long timeout;// 指定 超时时间

		BashPID(int _pid, long _timeout) {
			pid = _pid;
			stime = System.currentTimeMillis();
			timeout = _timeout;
		}

		public String toString() {
			return "pid:" + pid + " timeout:" + timeout + " stime:"
					+ DateUtils.format(new Date(stime)) + " ";
		}
	}

	/**
	 * Asks the shell for its own pid with echo $$ and records it for the calling thread with the
	 * timeout. It must be the first command on a fresh shell so the line read back is that pid.
	 */
	public static void setSubBashPid(BufferedWriter wr, BufferedReader br,
			long timeout) throws IOException {
		wr.write("echo $$ \n");
		wr.flush();
		String line = br.readLine();
		int pid = Convert.toInt(line, 0);
		BashPID bp = new BashPID(pid, timeout);
		synchronized (ThreadBashPID) {
			ThreadBashPID.put(Thread.currentThread().getId(), bp);
		}
	}

	/**
	 * A null thread means the calling thread.
	 */
	public static void removeSubBashPid(Thread th) {
		synchronized (ThreadBashPID) {
			if (th == null) {
				ThreadBashPID.remove(Thread.currentThread().getId());
			} else {
				ThreadBashPID.remove(th.getId());
			}
		}
	}

	/**
	 * Returns 0 when the thread has no recorded bash, which callers use to skip the kill.
	 */
	public static int getSubBashPid(Thread th) {
		synchronized (ThreadBashPID) {
			if (ThreadBashPID.containsKey(th.getId())) {
				BashPID bp = ThreadBashPID.get(th.getId());
				return bp.pid;
			}
			return 0;
		}
	}

	/**
	 * Runs at most every 10 s. Every recorded bash older than its positive timeout is killed with
	 * kill -9, and those entries are forgotten only when the kill command ran. A timeout of 0 or
	 * less never expires.
	 */
	public static void checkBash() {
		long ntime = System.currentTimeMillis();
		if (ntime - checkBashTime < 1000 * 10L) {
			return;
		}
		checkBashTime = ntime;
		ArrayList<Long> thids = new ArrayList<Long>(ThreadBashPID.keySet());
		String killPids = "";
		ArrayList<Long> pids = new ArrayList<Long>();
		for (Long thid : thids) {
			BashPID bp = null;
			synchronized (ThreadBashPID) {
				bp = ThreadBashPID.get(thid);
			}
			if (bp == null) {
				continue;
			}
			if (bp.timeout <= 0) {
				continue;
			}
			if ((ntime - bp.stime) > bp.timeout) {
				LogUtils.warn("kill bash  thid:" + thid + " " + bp);
				killPids = killPids + " " + bp.pid;
				pids.add(thid);
			}
		}

		if (!killPids.trim().isEmpty()) {
			try {
				DeployExec.localExecCommand("root", null, 1L,
						new String[] { "kill -9 " + killPids });
				synchronized (ThreadBashPID) {
					for (Long long1 : pids) {
						ThreadBashPID.remove(long1);
					}
				}
			} catch (IOException e) {
				LogUtils.error("checkBash:kill -9 " + killPids + e.getMessage());
			}
		}

	}

	public static void printThreadBash() {
		ArrayList<Long> thids = new ArrayList<Long>(ThreadBashPID.keySet());
		for (Long thid : thids) {
			BashPID bp = null;
			synchronized (ThreadBashPID) {
				bp = ThreadBashPID.get(thid);
			}
			if (bp == null) {
				continue;
			}
			LogUtils.info("thid:" + thid + " " + bp);
		}

	}

	/**
	 * Last disk sample per pid, used to turn the cumulative counters into per-second rates.
	 */
	static Map<String, List<Long>> pidDiskAttr = new HashMap<String, List<Long>>();

	/**
	 * The counters found are appended in file order, and any missing ones are padded with 0. Read
	 * and write rates use rchar and wchar against the previous sample when it is less than 60 s
	 * old: 1000000 more bytes over 2000 ms gives 500000 per second. Otherwise both rates are 0.
	 */
	public static List<Long> getProcessDiskIO(String pid, BufferedWriter wr,
			BufferedReader br) throws IOException {
		// Each command ends by echoing ==end==, so the reader knows where its output stops on the
		// shared shell stream.
		String endCmd = "; echo -e '\\n==end==' \n ";
		String topPids = "cat /proc/" + pid + "/io";
		if (LogUtils.debugEnabled()) {
			LogUtils.debug("get io " + topPids);
		}
		wr.write(topPids + endCmd);
		wr.flush();
		List<Long> result = new ArrayList<Long>();// 0时间，1 字节读 ，2 字节写 ，3 系统读次数，4 系统写次数
													// 5 电脑实际读取字节数， 6 电脑实际写入字节数 7 取消写入字节数
													// 8 读速率，9 写速率

		long ntime = System.currentTimeMillis();
		result.add(ntime);
		String outLine = null;
		while ((outLine = br.readLine()) != null) {
			if (outLine.endsWith("==end==")) {
				break;
			}
			outLine = outLine.trim();
			if (outLine.isEmpty()) {
				continue;
			}
			if (outLine.startsWith("rchar:")) {
				result.add(Convert.toLong(
						outLine.substring("rchar:".length()).trim(), 0L));
			} else if (outLine.startsWith("wchar:")) {
				result.add(Convert.toLong(
						outLine.substring("wchar:".length()).trim(), 0L));
			} else if (outLine.startsWith("syscr:")) {
				result.add(Convert.toLong(
						outLine.substring("syscr:".length()).trim(), 0L));
			} else if (outLine.startsWith("syscw:")) {
				result.add(Convert.toLong(
						outLine.substring("syscw:".length()).trim(), 0L));
			} else if (outLine.startsWith("read_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("read_bytes:".length()).trim(), 0L));
			} else if (outLine.startsWith("write_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("write_bytes:".length()).trim(), 0L));
			} else if (outLine.startsWith("cancelled_write_bytes:")) {
				result.add(Convert.toLong(
						outLine.substring("cancelled_write_bytes:".length())
								.trim(), 0L));
			}
		}
		List<Long> lresult = null;
		synchronized (pidDiskAttr) {
			lresult = pidDiskAttr.get(pid);
		}
		double tz = 0;
		boolean calc = false;
		if (lresult != null) {
			tz = ntime - lresult.get(0);
			if (tz < 60 * 1000 && tz > 0) {
				calc = true;
			}
		}
		while (result.size() < 8) {
			result.add(0L);
		}
		if (calc) {
			long lrbt =  lresult.get(1);
			long lwbt =  lresult.get(2);
			long rbt =  result.get(1);
			long wbt =  result.get(2);
			long readr = (long) ((rbt-lrbt) /tz*1000);
			long readw = (long) ((wbt-lwbt) /tz*1000);
			result.add(readr);
			result.add(readw);
		} else {
			result.add(0L);
			result.add(0L);
		}
		synchronized (pidDiskAttr) {
			pidDiskAttr.put(pid, result);
		}
		return result;
	}

	public static List<Long> getSystemTcpUdpInfo(BufferedWriter wr,
			BufferedReader br) throws IOException {
		String endCmd = "; echo -e '\\n==end==' \n ";
		// The greps drop the header lines (those naming RtoAlgorithm or InDatagrams), so each
		// prefix leaves only its value line.
		String topPids = "cat /proc/net/snmp |grep -E '(Tcp:|Udp:)'|grep -v 'RtoAlgorithm'|grep -v 'InDatagrams'";
		wr.write(topPids + endCmd);
		wr.flush();
		List<Long> result = new ArrayList<Long>();// 0 time, 1-9 Tcp ActiveOpens
													// .. InErrs, 10-13 Udp
													// InDatagrams, NoPorts,
													// InErrors, OutDatagrams
		long ntime = System.currentTimeMillis();
		result.add(ntime);
		String outLine = null;
		while ((outLine = br.readLine()) != null) {
			if (outLine.endsWith("==end==")) {
				break;
			}
			outLine = outLine.trim();
			if (outLine.isEmpty()) {
				continue;
			}
			if (outLine.startsWith("Tcp:")) {
				outLine = outLine.substring(4).trim();
				String[] fileds = outLine.split(" ");
				// Tcp fileds
				// "1 1251 200 13402 11287 3 173 357863 2599 0 75899 0 0 3237 1656103 266 6"
				// 14 字段 0
				// RtoAlgorithm, 1 RtoMin, 2 RtoMax, 3 MaxConn, 4 ActiveOpens,
				// 5 PassiveOpens, 6 AttemptFails, 7 EstabResets, 8 CurrEstab, 9
				// InSegs, 10 OutSegs, 11 RetransSegs, 12 InErrs, 13 OutRsts
				result.add(Convert.toLong(fileds[4], 0L));
				result.add(Convert.toLong(fileds[5], 0L));
				result.add(Convert.toLong(fileds[6], 0L));
				result.add(Convert.toLong(fileds[7], 0L));
				result.add(Convert.toLong(fileds[8], 0L));
				result.add(Convert.toLong(fileds[9], 0L));
				result.add(Convert.toLong(fileds[10], 0L));
				result.add(Convert.toLong(fileds[11], 0L));
				result.add(Convert.toLong(fileds[12], 0L));
			} else if (outLine.startsWith("Udp:")) {
				outLine = outLine.substring(4).trim();
				String[] fileds = outLine.split(" ");
				// Udp fileds
				// 8 fileds 0 InDatagrams, 1 NoPorts, 2 InErrors, 3 OutDatagrams
				result.add(Convert.toLong(fileds[0], 0L));
				result.add(Convert.toLong(fileds[1], 0L));
				result.add(Convert.toLong(fileds[2], 0L));
				result.add(Convert.toLong(fileds[3], 0L));
			}
		}

		return result;
	}

	/**
	 * Appends a new resource sample to the history taken from allAppStatus. With resourceZkSize 10
	 * and 10 stored, one is removed and one added, keeping 10. Samples holding one key or fewer
	 * are dropped. With resourceZkSize 1 or less no history is kept.
	 */
	private void getAppResourcesStatus(AppRolePO appRolePO,
			Map<String, Object> appState, Map<String, Object> appResStatus) {

		List<Map<String, Object>> appResList = new ArrayList<Map<String, Object>>();
		if (DeployAppResourcesZkTracker.resourceZkSize > 1) {
			Map<String, Object> appOSt = (Map<String, Object>) allAppStatus
					.get(appRolePO.appName);
			if (appOSt != null) {
				Object res = appOSt.get("Resources");
				if (res instanceof Map) {
					Map<String, Object> _res = (Map<String, Object>) res;
					if (_res.containsKey("res")) {
						appResList.addAll((List<Map<String, Object>>) _res
								.get("res"));
					}
				} else if (res instanceof List) {
					// Also accepts an earlier format where Resources was the sample list itself.
					appResList.addAll((List<Map<String, Object>>) res);
				}

				while (appResList.size() >= DeployAppResourcesZkTracker.resourceZkSize) {
					appResList.remove(0);
				}
				// 有些空资料
				List<Map<String, Object>> delList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> object : appResList) {
					if (object.size() <= 1) {
						delList.add(object);
					}
				}
				if (!delList.isEmpty()) {
					appResList.removeAll(delList);
				}

			}
		}
		try {
			Map<String, Object> res = new HashMap<String, Object>();
			if (AppType.DockerService.equals(appRolePO.appType)
					|| AppType.SwarmService.equals(appRolePO.appType)) {
				getDockerAppResources(appRolePO, res, appState);
			} else {
				getHostsAppResources(appRolePO, res, appState);
			}
			appResList.add(res);
			res.put("time", System.currentTimeMillis());
			appResStatus.put("fields", appPsStatusFields);
			appResStatus.put("res", appResList);
		} catch (Throwable e) {
			LogUtils.warn("getAppResourcesStatus ", e);
		}
	}

	/**
	 * Child-pid cache entry for one container: the main pid it was built for, the ",pid,...,"
	 * list, and when it was built.
	 */
	static class AppPids {
		int mpid; // 容器的主PID
		String subPids;
		long time;
	}

/**
 * 该类用于获取后台轮询，获取后台服务的资源情况，
 */


    //容器主进程对应的子进程缓存，key为 应用名.容器名
    static Map<String, AppPids> APPContainerPid = new HashMap<String, AppPids>();

    /**
     * Gathers per-process rows for each running container through one local shell: child pids, ps
     * figures, top CPU and shared memory, then, above level 1, handle counts, network and disk IO.
     * Rows are finally summed per container and for the app.
     */
    @SuppressWarnings("unchecked")
    private void getDockerAppResources(
        AppRolePO appPO, Map<String, Object> res, Map<String, Object> appState) throws IOException {
        Map<String, Object> dockerPS = (Map<String, Object>) appState.get(appPO.appName + "PS");
        // Status and Pid come from the docker inspect State entries stored under <app>PS.
        if (dockerPS == null || dockerPS.isEmpty()) return;
        Map<String, Integer> conPids = new HashMap<String, Integer>();
        for (String conName : dockerPS.keySet()) {
            Map<String, Object> con = (Map<String, Object>) dockerPS.get(conName);
            if (con != null && "running".equals(con.get("Status"))) {
                int rPid = Convert.toInt(con.get("Pid"), 0);
                conPids.put(conName, rPid);
            }
        }
        if (conPids.isEmpty()) return;
        long nowTime = System.currentTimeMillis();
        String endCmd = "; echo -e '\\n==end==' \n ";

        if (LogUtils.debugEnabled())
            LogUtils.debug(appPO.appName + " begin get resources ");
        Object[] stream = DeployExec.localExecCommand();
        Process proc = (Process) stream[0];
        BufferedWriter wr = (BufferedWriter) stream[1];
        BufferedReader br = (BufferedReader) stream[2];
        try {
            // The shell's bash is recorded with a 2-minute limit, so checkBash kills it if the
            // collection hangs.
            setSubBashPid(wr, br, 2 * 60 * 1000);

            // Exit commands end the shell so proc.waitFor returns.
            String exitShell = "exit $?\n  exit $?\n exit $?\n ";
            String outLine = null;

            wr.flush();

            for (String conName : conPids.keySet()) {
                int pid = conPids.get(conName);
                // The list is kept as ",pid,child,...,", so a pid can be looked up with
                // surrounding commas.
                String subPids = "," + pid + ",";
                if (appResourceLevel > 1 || useDockerTop) {
                    //获取子进程ID
                    String appConPidKey = appPO.appName + "." + conName;
                    AppPids appPids = APPContainerPid.get(appConPidKey);
                    boolean updatePids = true;
                    // The cached child list is reused for 60 s while the container's main pid is
                    // unchanged.
                    if (appPids != null && appPids.mpid == pid) {
                        if (System.currentTimeMillis() - appPids.time < 60 * 1000) {
                            subPids = appPids.subPids;
                            updatePids = false;
                        }
                    }
                    if (updatePids) {
                        String getSubPids = "pstree -p " + pid + " | sed -e \"s|{.*||\" | awk -F\\( '{print $NF}' | sed -e \"s|).*||\" |grep -v - ";
                        if (useDockerTop) {
                            getSubPids = "docker top " + conName + " |grep -v PID|awk '{print $2}'";
                        }
                        if (LogUtils.debugEnabled())
                            LogUtils.debug(appPO.appName + " get subpids " + getSubPids);
                        wr.write(getSubPids);
                        wr.write(endCmd);
                        wr.flush();
                        while ((outLine = br.readLine()) != null) {
                            if (outLine.endsWith("==end==")) {
                                break;
                            }
                            outLine = outLine.trim();
                            if (outLine.isEmpty()) continue;
                            subPids += (outLine.trim() + ",");
                        }
                        appPids = new AppPids();
                        appPids.mpid = pid;
                        appPids.subPids = subPids;
                        appPids.time = System.currentTimeMillis();
                        APPContainerPid.put(appConPidKey, appPids);
                    }
                }
                // When the main pid is already in the list, the outer commas are stripped:
                // ",100,101," gives "100,101". Otherwise the main pid is appended.
                if (subPids.indexOf("," + pid + ",") == -1) {
                    subPids += "," + pid;
                    subPids = subPids.substring(1);
                } else {
                    subPids = subPids.substring(1, subPids.length() - 1);
                }
                String pidPs = "";
                if (appPO.appName.equals("mysql")) {
                    // mysqld_safe
                    pidPs = "ps -p " + subPids + " -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd|grep -v mysqld.sh " +
                        "|grep -v mysqld_safe |grep -v CPU  ";
                } else {
                    pidPs = "ps -p " + subPids + " -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd |grep -v CPU  ";
                }

                if (LogUtils.debugEnabled())
                    LogUtils.debug(appPO.appName + " get pids ps " + pidPs);
                wr.write(pidPs);
                wr.write(endCmd);
                wr.flush();
                Map<String, Object> dconres = new HashMap<String, Object>();
                res.put(conName, dconres);
                subPids = "";
                while ((outLine = br.readLine()) != null) {
                    if (outLine.endsWith("==end==")) {
                        break;
                    }
                    outLine = outLine.trim();
                    if (outLine.isEmpty()) continue;
                    // PID %CPU %MEM VSZ SZ RSS TIME STIME CMD
                    while (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ").trim();
                    }

                    //1、先把前面的次数/大小的信息解析获取
                    String[] pidUnxs = outLine.split(" ");
                    List<String> pidRes = new ArrayList<String>();
                    int len = 0;
                    for (int i = 0; i < 8; i++) {
                        len += pidUnxs[i].length() + 1;
                        pidRes.add(pidUnxs[i].trim());
                    }
                    //2、后面的命令全部是cmd命令
                    String cmd = outLine.substring(len);
                    pidRes.add(cmd);
                    dconres.put(pidUnxs[0], pidRes);
                    subPids += ("," + pidUnxs[0]);
                }
                //3、获取每一个PID的的资源数据

                if (subPids.isEmpty()) continue;
                subPids = subPids.substring(1);
                String[] subPidArr = subPids.split(",");
                int getPidLen = 0;
                Map<String, Object> cpuMem = new HashMap<String, Object>();
                cpuMem.put("time", System.currentTimeMillis());
                while (getPidLen < subPidArr.length) {
                    // top is run on batches of 20 pids; 45 pids give three runs of 20, 20 and 5.
                    subPids = StringUtils.join(subPidArr, ",", getPidLen, (getPidLen + 20 > subPidArr.length) ? subPidArr.length : getPidLen + 20);
                    getPidLen += 20;
                    String topPids = " top -bc -n 1 -p " + subPids;
                    if (LogUtils.debugEnabled())
                        LogUtils.debug(appPO.appName + " get pids top " + topPids);
                    wr.write(topPids);
                    wr.write(endCmd);
                    wr.flush();
                    boolean startPs = false;
                    while ((outLine = br.readLine()) != null) {
                        if (outLine.endsWith("==end==")) {
                            break;
                        }
                        outLine = outLine.trim();
                        if (outLine.trim().isEmpty()) {
                            continue;
                        }
                        if (outLine.startsWith("PID")) {
                            startPs = true;
                            continue;
                        }
                        if (startPs) {
                            //PID USER      PR  NI  VIRT  RES  SHR S  %CPU %MEM    TIME+  COMMAND
                            outLine = outLine.replaceAll("  ", " ");
                            while (outLine.indexOf("  ") > 0) {
                                outLine = outLine.replaceAll("  ", " ");
                            }
                            String[] pidUnxs = outLine.split(" ");
                            // top appends %CPU (field 8) and SHR (field 6). SHR values ending in m
                            // or g are multiplied by 1024 or 1024*1024, so 1.5m becomes 1536.
                            List<String> pidRes = (List<String>) dconres.get(pidUnxs[0]);
                            pidRes.add(pidUnxs[8]);//cpu
                            String shrMem = pidUnxs[6].trim();
                            if (shrMem.endsWith("m") || shrMem.endsWith("M")) {
                                shrMem = shrMem.substring(0, shrMem.length() - 1);
                                shrMem = (int) (Convert.toDouble(shrMem, 0) * 1024) + "";
                            } else if (shrMem.endsWith("g") || shrMem.endsWith("G")) {
                                shrMem = shrMem.substring(0, shrMem.length() - 1);
                                shrMem = (int) (Convert.toDouble(shrMem, 0) * 1024 * 1024) + "";
                            }
                            pidRes.add(shrMem);//SHR 共享内存

                        }
                    }
                }
                //4、获取每个PID的句柄、网络和磁盘IO
                for (String subPid : subPidArr) {
                    List<String> pidRes = (List<String>) dconres.get(subPid);
                    if (pidRes == null) continue;
                    // At level 1 the handle, network and disk columns are padded with 20 "-"
                    // entries.
                    if (appResourceLevel <= 1) {
                        for (int i = 0; i < 20; i++) {
                            pidRes.add("-");
                        }
                        continue;
                    }
                    // Checks that /proc/<pid> still exists; the shell prints the exit code, and a
                    // vanished process gets no further columns.
                    String command = "ls /proc/" + subPid + " >/dev/null 2>&1 \n echo $? \n ";
                    if (LogUtils.debugEnabled())
                        LogUtils.debug(appPO.appName + " get pid ls " + command);
                    wr.write(command);
                    wr.flush();
                    outLine = br.readLine();
                    if (Convert.toInt(outLine, 1) == 0) {
                        // Counts open descriptors by type after reducing each link target to a
                        // short name such as socket or pipe, with file paths counted as fs.
                        command = "ls -l /proc/" + subPid + "/fd 2>&1 |grep -v total|sed -e 's|.*->||' -e 's|:.*||' " +
                            "-e 's|/dev/||'  -e 's|/\\w*/.*|fs|' -e 's|urandom|random|' | awk '// {++S[$NF]} END {for(a in S) print a, " +
                            "S[a]}'|grep -v \"^0\"";
                        if (LogUtils.debugEnabled())
                            LogUtils.debug(appPO.appName + " get pid ls " + command);
                        wr.write(command);
                        wr.write(endCmd);
                        wr.flush();
                        HashMap<String, String> fdHands = new HashMap<String, String>();
                        int allhandler = 0;
                        while ((outLine = br.readLine()) != null) {
                            if (outLine.endsWith("==end==")) {
                                break;
                            }
                            outLine = outLine.trim();
                            if (outLine.isEmpty()) continue;
                            String[] tmp = outLine.split(" ");
                            if (tmp.length >= 2) {
                                fdHands.put(tmp[0], tmp[1].trim());
                                allhandler += Convert.toInt(tmp[1], 0);
                            }
                        }
                        for (String handerName : ResMonitorThread.fdHandlers) {
                            handerName = fdHands.get(handerName);
                            if (handerName == null || handerName.isEmpty()) {
                                pidRes.add("0");
                            } else {
                                pidRes.add(handerName);
                            }
                        }

                        //句柄总数
                        pidRes.add(allhandler + "");

                        int len = pidRes.size();
                        if (len < 11) {
                            for (int i = len; i < 11; i++) {
                                pidRes.add("");
                            }
                        }


                        //网络IO
                        List<String[]> pidnet = null;
                        if (resThread != null) {
                            synchronized (resThread.netpcap) {
                                pidnet = resThread.netpcap.get(subPid);
                            }
                        }
                        String[] pidn = null;
                        // netpcap entries hold per-pid network figures. When their time (field 6,
                        // in seconds) is more than 10 s from now, the two rate columns are
                        // reported as 0.
                        if (pidnet != null) {
                            pidn = pidnet.get(0);
                            if (pidn.length >= 7) {
                                long ntime = Convert.toLong(pidn[6], 0) * 1000;
                                if (Math.abs(nowTime - ntime) > 10 * 1000) {
                                    String[] origPidn = pidn;
                                    pidn = new String[6];
                                    for (int i = 1; i < 5; i++) {
                                        pidn[i] = origPidn[i];
                                    }
                                    pidn[3] = "0";
                                    pidn[4] = "0";
                                }
                            } else {
                                pidn = null;
                            }
                        }
                        if (pidn != null) {
                            for (int i = 1; i < 5; i++) {
                                pidRes.add(pidn[i]);
                            }
                        } else {
                            for (int i = 1; i < 5; i++) {
                                pidRes.add("0");
                            }
                        }
                        // Placeholder column before the disk figures.
                        pidRes.add("0");
                        //获取磁盘IO情况
                        List<Long> diskrw = getProcessDiskIO(subPid, wr, br);
                        pidRes.add("" + diskrw.get(1)); //各种读写
                        pidRes.add("" + diskrw.get(2));
                        pidRes.add("" + diskrw.get(8));
                        pidRes.add("" + diskrw.get(9));
                        pidRes.add("" + diskrw.get(3));
                        pidRes.add("" + diskrw.get(4));
                        pidRes.add("" + diskrw.get(5));
                        pidRes.add("" + diskrw.get(6));
                        pidRes.add("" + diskrw.get(7));

                    }
                }
            }
            wr.write(exitShell);
            wr.flush();
            if (LogUtils.debugEnabled())
                LogUtils.debug("begin comDockerContainerRes ");
            // Rows are merged before waiting for the shell, which exits on the commands written
            // above.
            comDockerContainerRes(appPO, res, conPids);//合并数据
            proc.waitFor();
        } catch (Throwable e) {
            LogUtils.error("getDockerAppResources ", e);
            if (e instanceof IOException) {
                throw ((IOException) e);
            }
            throw new IOException(e);
        } finally {
            ToolUtil.close(br);
            ToolUtil.close(wr);
            if (proc != null) {
                try {
                    proc.destroy();
                } catch (Throwable ed) {

                }
            }
            // The bash record is always removed, so checkBash never kills a shell that has
            // finished.
            removeSubBashPid(null);
        }

    }


    /**
     * 合并资源
     */
    @SuppressWarnings("unchecked")
    private void comDockerContainerRes(AppRolePO appPO, Map<String, Object> res, Map<String, Integer> conPids) {
        // Converts each row's cputime (index 6) to milliseconds and sums the rows. With several
        // pids, a container total is stored under the container's name; the app total is stored
        // under the app name. Totals carry pid 0 unless the container's main pid is among its
        // rows, in which case that pid is used.
        List<String> appRes = new ArrayList<String>();
        for (String containerName : res.keySet()) {
            if ("time".equals(containerName)) continue;
            Object lineCon = res.get(containerName);
            if (!(lineCon instanceof Map))
                continue;
            boolean haveMainPid = false;
            Map<String, Object> conRes = (Map<String, Object>) lineCon;
            if (conRes == null || conRes.isEmpty()) continue;
            String rootPid = "";
            if (conPids != null) {
                rootPid = conPids.get(containerName) + "";
                haveMainPid = conRes.containsKey(rootPid);
            }
            List<String> pidRes = null;
            List<String> tconRes = new ArrayList<String>();
            for (String pid : conRes.keySet()) {
                pidRes = (List<String>) conRes.get(pid);
                // "1-02:03:04" becomes 93784000, so the cputime values can be summed as numbers.
                pidRes.set(6, calcCpuTime(pidRes.get(6)) + ""); //运行时间
                if (appRes.isEmpty()) {
                    appRes.addAll(pidRes);
                } else {
                    comTwoRes(appRes, pidRes);
                }
                if (conRes.size() > 1) {
                    if (tconRes.isEmpty()) {
                        tconRes.addAll(pidRes);
                        tconRes.set(0, "0");
                    } else {
                        comTwoRes(tconRes, pidRes);
                    }
                }
            }
            if (conRes.size() > 1) {
                conRes.put(containerName, tconRes);
                comDockerContainerStats(containerName, tconRes, appRes);
            } else if (pidRes != null) {
                comDockerContainerStats(containerName, pidRes, appRes);
            }
            if (haveMainPid) {
                if (!tconRes.isEmpty()) {
                    tconRes.set(0, rootPid);
                }
                if (!appRes.isEmpty()) {
                    appRes.set(0, rootPid);
                }
            }
        }
        res.put(appPO.appName, appRes);
    }

    @SuppressWarnings("unchecked")
    void comDockerContainerStats(String containerName, List<String> tconRes, List<String> appRes) {
        try {
            if (tconRes == null || tconRes.isEmpty() || appRes == null || appRes.isEmpty()) return;

            Map<String, Object> nodeMap = master.zkDaemonNodesTracker.deployHosts.get(master.hostName);
            if (nodeMap == null || nodeMap.isEmpty()) return;
            Map<String, List<Object>> conStats = (Map<String, List<Object>>) nodeMap.get("containerStats");
            if (conStats == null || conStats.isEmpty()) return;
            List<Object> dockerStats = conStats.get(containerName);
            if (dockerStats == null || dockerStats.isEmpty()) return;

            checkListValue(tconRes, 9, "0");
            checkListValue(appRes, 9, "0");
            double pcpu = Convert.toDouble(tconRes.get(9), 0);
            double _pcpu = Convert.toDouble(dockerStats.get(0), 0);


            if (pcpu < 0.01) {
                if (pcpu < _pcpu) {
                    tconRes.set(9, dnf.format(_pcpu));
                    pcpu = Convert.toDouble(appRes.get(9), 0);
                    appRes.set(9, dnf.format(pcpu + _pcpu));
                }
            }

            long memlimit = Convert.toLong(dockerStats.get(3), 0);
            if (tconRes.size() > 21) {
                tconRes.set(21, dnf.format(memlimit));
                appRes.set(21, dnf.format(memlimit));
            }
        } catch (Throwable e) {
            LogUtils.error("comDockerContainerStats", e);
        }
    }

    /**
     * Formats with at most one decimal, so 12.34 becomes "12.3" and 5.0 becomes "5".
     */
    static DecimalFormat dnf = new DecimalFormat("#0.#");

    /**
     * Pads both rows up to index, then stores the sum in the first row with one decimal.
     * Non-numeric text counts as 0, so "1.2" plus "0.3" gives "1.5" and "-" plus "2" gives "2".
     */
    void comPidResDouble(List<String> pidRes, List<String> tconRes, int index) {
        try {
            int len = pidRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    pidRes.add("");
                }
            }
            len = tconRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    tconRes.add("");
                }
            }

            double l1 = Convert.toDouble(pidRes.get(index), 0);
            double l2 = Convert.toDouble(tconRes.get(index), 0);

            pidRes.set(index, dnf.format(l1 + l2));
        } catch (Throwable e) {

        }
    }

    /**
     * Pads a short row up to index and puts def there. A row that is already long enough is left
     * unchanged, even when that cell is empty.
     */
    void checkListValue(List<String> pidRes, int index, String def) {
        int len = pidRes.size();
        if (len <= index) {
            for (int i = len; i <= index; i++) {
                pidRes.add("");
            }
            pidRes.set(index, def);
        }
    }

    /**
     * Same padding as comPidResDouble, but sums as long integers, so "7" plus "8" gives "15".
     */
    void comPidResLong(List<String> pidRes, List<String> tconRes, int index) {
        try {
            int len = pidRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    pidRes.add("");
                }
            }
            len = tconRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    tconRes.add("");
                }
            }

            long l1 = Convert.toLong(pidRes.get(index), 0);
            long l2 = Convert.toLong(tconRes.get(index), 0);

            pidRes.set(index, (l1 + l2) + "");
        } catch (Throwable e) {

        }
    }


    /**
     * Adds the numeric columns of the second row into the first. Columns 0, 7, 8 and 21 (pid,
     * start time, command and the memory-limit slot) keep the first row's values.
     */
    private void comTwoRes(List<String> pidRes, List<String> tconRes)
    {
    	comPidResDouble(pidRes, tconRes, 1);
    	comPidResDouble(pidRes, tconRes, 2);
    	comPidResDouble(pidRes, tconRes, 3);
    	comPidResDouble(pidRes, tconRes, 4);
    	comPidResDouble(pidRes, tconRes, 5);
    	comPidResLong(pidRes, tconRes, 6);
    	comPidResDouble(pidRes, tconRes, 9);
    	comPidResDouble(pidRes, tconRes, 10);
    	comPidResLong(pidRes, tconRes, 11);
    	comPidResLong(pidRes, tconRes, 12);
    	comPidResLong(pidRes, tconRes, 13);
    	comPidResLong(pidRes, tconRes, 14);
    	comPidResLong(pidRes, tconRes, 15);
    	comPidResLong(pidRes, tconRes, 16);
    	comPidResLong(pidRes, tconRes, 17);
    	comPidResLong(pidRes, tconRes, 18);
    	comPidResLong(pidRes, tconRes, 19);
    	comPidResLong(pidRes, tconRes, 20);
    	comPidResLong(pidRes, tconRes, 22);
    	comPidResLong(pidRes, tconRes, 23);
    	comPidResLong(pidRes, tconRes, 24);
    	comPidResLong(pidRes, tconRes, 25); 
    }
    
    static	Pattern psCpuTime = Pattern.compile("((\\d*?)-)?(\\d*):(\\d+):(\\d+)(\\.(\\d+))?");//ps 的 cputime 格式，如 5-1:51:51
    static	Pattern topCpuTime = Pattern.compile("(\\d*):(\\d+)(\\.(\\d+))?");//top 的 TIME+ 格式，分:秒.百分秒
    /**
     * Returns milliseconds: "1-02:03:04" gives 86400000 + 7200000 + 180000 + 4000 = 93784000.
     * Fraction digits are added as milliseconds unchanged. Text without two colons, such as
     * "12:34", gives 0.
     */
    public static long calcCpuTime(String cpuTime) {
//    	 * 62755:22:31
//    	有的没有小数
    	Matcher cm1 = psCpuTime.matcher(cpuTime);
    	if( cm1.find() ) {
      		long d1 = Convert.toInt(cm1.group(2), 0);
      		long h1 = Convert.toInt(cm1.group(3), 0);
      		long m1 = Convert.toInt(cm1.group(4), 0);
      		long s1 = Convert.toInt(cm1.group(5), 0);
      		long ms = Convert.toInt(cm1.group(7), 0);
      		return d1 *24 * 3600 * 1000+ h1 * 3600 * 1000+ m1*60*1000 + s1*1000+ ms;
    	}
    	return 0;
    		
    }
    /**
     * ps  可能是62755:22:31，也可以是1:52:24
     */
    static String addplusCpuTime(String cpuTime1, String cpuTime2) {
    	Matcher cm1 = psCpuTime.matcher(cpuTime1);
    	Matcher cm2 = psCpuTime.matcher(cpuTime2);
    	boolean cmf1 =cm1.find();
    	boolean cmf2 =cm2.find();
    	if( cmf1 && cmf2 ) {
    		int d1=Convert.toInt(cm1.group(1), 0);
    		int d2=Convert.toInt(cm2.group(1), 0);
      		int m1 = Convert.toInt(cm1.group(2), 0);
      		int m2 =Convert.toInt(cm2.group(2), 0);
      		int s1 = Convert.toInt(cm1.group(3), 0);
      		int s2 =Convert.toInt(cm2.group(3), 0);
      		return (d1+d2)+":"+(m1+m2)+"."+(s1+s2);
    	}
    	if ( cmf1)
    		return cpuTime1;
    	if ( cmf2)
    		return cpuTime2;
    	if( cpuTime1.compareTo(cpuTime2)>=0 )
    		return cpuTime1;
    	return cpuTime2 ;
    		
    }
    
    /**
     * Joins the systemd main pid and the child pids gathered by the check callback. For haproxy or
     * load-balancer apps it also adds the child pids of dynamic-ha-<app>- containers. Returns null
     * when the check left no process map.
     */
    String getHostAppPids(AppRolePO appRolePO, Map<String, Object> appState)
    {
        String appHostService = appRolePO.appName + "PS"; //服务器上服务的许多属性
        Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
        if (appService == null) {
        	return null;
        }
        
        Object mpid = appService.get("Pid");
        Map<String, Object> subPids = (Map<String, Object>) appService.get("subPids");

        List<String> pids = new ArrayList<>();
        if (subPids != null) {
        	pids.addAll(subPids.keySet());
        }
        if (mpid != null && !pids.contains(mpid)) {
        	pids.add(mpid.toString()) ;
		}
		if (appRolePO.appName.equals("haproxy") || appRolePO.isLoadBalance ) {
			String haConNamePre = "dynamic-ha-"+appRolePO.appName+"-";
	        Map<String, Object> nodeMap = this.master.zkDaemonNodesTracker.deployHosts.get(this.master.hostName);
	        Map<String, Map<String, Object>> conStats = (Map<String, Map<String, Object>>)SysConfig.getMapValue(nodeMap, "ContainerInspect"); //服务器上docker运行的容器清单
	        if (conStats != null && !conStats.isEmpty()) {
	            for (String contarinerName : conStats.keySet()) {
	            	if (contarinerName.startsWith(haConNamePre)) {
						String spids = "";
						if (useDockerTop)
							spids = DeployExec.getSubPids(contarinerName);
						else {
							int pid = Convert.toInt(SysConfig.getMapValue(conStats.get(contarinerName), "State.Pid"), 0);
					        if( pid > 0)
					        	spids = DeployExec.getSubPids(pid);
						}
				        if( spids != null && !spids.isEmpty() ) {
				        	for( String spid : spids.split(",")) {
				        		if ( !spid.isEmpty() && ! spid.trim().equals("0") )
				        			pids.add(spid);
				        	}
				        }
	            	}
	            }
	        }
		}
        return StringUtils.join(pids, ",");
    }
    /**
     * Host-service counterpart of getDockerAppResources. Rows go under <app>-<host>. Pids come
     * from the systemd data or, when there is none, from grepping ps -ax for the app name, and
     * subPids in the state is replaced with the pids ps found.
     */
    private void getHostsAppResources(AppRolePO appRolePO, Map<String, Object> res, Map<String, Object> appState) throws IOException 
    {
    	String endCmd = "; echo -e '\\==end==' \n " ;
    	Object[] stream = DeployExec.localExecCommand();
        Process proc = (Process) stream[0];
        BufferedWriter wr = (BufferedWriter) stream[1];
        BufferedReader br = (BufferedReader) stream[2];
        long nowTime = System.currentTimeMillis();
        try { 
        	if( LogUtils.debugEnabled() )
        		LogUtils.debug(appRolePO.appName + " begin get res"); 
            setSubBashPid(wr, br, 120 * 1000l);
    		String exitShell = "exit $?\n  exit $?\n exit $?\n";
    		String outLine = null;
    		wr.flush() ;

    		String vhostProcName = appRolePO.appName+"-"+this.master.hostName;
    		String subPidStr = getHostAppPids(appRolePO, appState);
    		Map<String, Object> subPids = null;
    		Map<String, Object> appProcs = null;
    		//Pid是主进程，subPids是服务自己分裂出来的子进程
    		if( subPidStr != null && !subPidStr.isEmpty()) {
    			final String appHostService = appRolePO.appName + "PS"; //服务器上服务的许多属性
                appProcs = (Map<String, Object>) appState.get(appHostService);
                if (appProcs == null) {
                	appProcs = new HashMap<>();
                	appState.put(appHostService, appProcs) ;
                }
                subPids = (Map<String, Object>)appProcs.get("subPids");
                if (subPids == null) {
                	subPids = new HashMap<>();
                	appProcs.put("subPids", subPids) ;
                }
    		}
    		else {
    			subPidStr="";
    			final String appHostProc = appRolePO.appName + "PS"; //服务器上服务的许多属性
                appProcs = (Map<String, Object>) appState.get(appHostProc);
                if (appProcs == null) {
                	appProcs = new HashMap<>();
                	appState.put(appHostProc, appProcs) ;
                }
                subPids = (Map<String, Object>)appProcs.get("subPids");
                if (subPids == null) {
                	subPids = new HashMap<>();
                	appProcs.put("subPids", subPids) ;
                }
    		}
    		
    		String psef = "ps -p "+subPidStr+" -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd |grep -v CPU ";
    		// With no known pids, zookeeper is found by its QuorumPeerMain process, excluding
    		// client tools; other apps by name, excluding grep and terminal sessions.
    		if( subPidStr == null ||  subPidStr.isEmpty()) {
    			if( appRolePO.appName.equals("zookeeper"))
    				psef = "ps -ax -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd| grep "+appRolePO.appName + "|grep QuorumPeerMain |grep -v ZooKeeperMain |grep -v zkCli.sh |grep -v grep|grep -v \"pts/\" ";
    			else
    				psef = "ps -ax -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd| grep "+appRolePO.appName + " |grep -v grep|grep -v \"pts/\" ";
    		}
			subPidStr="";
			if( LogUtils.debugEnabled() )
				LogUtils.debug(appRolePO.appName + " get ps " + psef); 
    		wr.write(psef+endCmd);
    		wr.flush() ;
    		
    		
    		String cmd ;
    		Map<String, Object> dconres = new HashMap<>();
			res.put(vhostProcName, dconres) ;
			Map<String, String> subPidPs = new HashMap<>();
			int subPidLen = 0 ;
    		while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
        		outLine = outLine.trim() ;
        		if (outLine.isEmpty()) continue;
        		
    			while ( outLine.indexOf("  ") > 0 )
        			outLine = outLine.replaceAll("  "," ").trim();
        		
        		String[] pidUnxs = outLine.split(" ") ;
        		List<String> pidRes = new ArrayList<>();
    			int len = 0 ;
        		for( int i=0; i < 8 ; i++ ) {
        			len += pidUnxs[i].length()+1;
        			pidRes.add(pidUnxs[i].trim());
        		}
    			cmd = outLine.substring(len);
        		pidRes.add(cmd); 
        		
        		dconres.put(pidUnxs[0], pidRes) ;
        		subPidStr += ","+pidUnxs[0] ;
        		subPidLen ++ ;
        		subPidPs.put(pidUnxs[0], cmd);

        	}
    		// When ps found nothing, the method returns before writing exit, and the finally block
    		// destroys the shell.
    		if (subPidStr.isEmpty())
    			return;
    		outLine = "";
    		// subPids in the state now holds exactly the pids ps reported, each mapped to its
    		// command.
    		subPids.clear() ;
    		subPids.putAll(subPidPs);
    		
    		subPidStr = subPidStr.substring(1);
    		String[] subPidArr = subPidStr.split(",");
    		int getPidLen = 0 ;
    		List<String> resvPids = new ArrayList<>();
        	Map<String, Object> cpuMem = new HashMap<>();
    		cpuMem.put("time", System.currentTimeMillis());
    		// Batches of 20 pids per top run, counted with subPidLen.
    		while( getPidLen < subPidLen ) {
    			subPidStr = StringUtils.join(subPidArr,",",getPidLen, getPidLen+20> subPidLen?subPidLen:getPidLen+20);
    			getPidLen +=20 ;
    			String topPids = " top -bc -n 1  -w 256 -p "+subPidStr+" ";
				if( LogUtils.debugEnabled() )
					LogUtils.debug(appRolePO.appName+":"+topPids); 
        		wr.write(topPids+endCmd);
        		wr.flush() ;
//     top 输出的进程表头：
//     PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND
        		boolean startPs = false ;
        		while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
            		outLine = outLine.trim() ;
            		if (outLine.isEmpty()) continue;
            		
            		if ( outLine.startsWith("PID")) {
            			startPs = true ;
            			continue;
            		}
            		
            		if( startPs ) {
            			String pidResTmp = outLine.replaceAll("  "," ");
                		while ( pidResTmp.indexOf("  ") > 0 )
                			pidResTmp = pidResTmp.replaceAll("  "," ");
                		
                		String[] pidUnxs = pidResTmp.split(" ") ;
                		resvPids .add(pidUnxs[0]);
                		List<String> pidRes = (List<String>)dconres.get(pidUnxs[0]);
                		pidRes.add(pidUnxs[8]);//%CPU
                		
                		String shrMem = pidUnxs[6].trim();
                		if (shrMem.endsWith("m") ||shrMem.endsWith("M") )
                			shrMem = (int)((Convert.toDouble(shrMem.replaceAll("(?i)m", ""), 0)*1024)) +"";
                		else if (shrMem.endsWith("g") ||shrMem.endsWith("G") )
                			shrMem = (int)((Convert.toDouble(shrMem.replaceAll("(?i)g", ""), 0)*1024*1024)) +"";
                		pidRes.add(shrMem);//共用内存
            		}
        		}
    		}
    		
    		// Pids that top did not report are dropped from both the rows and subPids.
    		List<String> _delPids = new ArrayList<>(dconres.keySet());
    		_delPids.removeAll(resvPids);
    		if ( ! _delPids.isEmpty() ) {
    			for( String pid : _delPids ) {
    				dconres.remove(pid);
    			}
    		}
    		_delPids = new ArrayList<>(subPids.keySet());
    		_delPids.removeAll(resvPids);
    		if ( ! _delPids.isEmpty() ) {
    			for( String pid : _delPids ) {
    				subPids.remove(pid);
    			}
    		}
    		
	        for (String subPid : subPidArr) {
	        	
	    		List<String> pidRes = (List<String>)dconres.get(subPid);
	    		if( pidRes != null ) {
	 
	    			if (this.appResourceLevel <=1 ) {
	    				for( int k=0 ; k < 20 ; k++)
	    					pidRes.add( "-" ) ;
						continue;
					}
	    			
					String command = "ls /proc/" + subPid + " >/dev/null 2>&1 \n echo $? \n ";

					if( LogUtils.debugEnabled() )
						LogUtils.debug(appRolePO.appName+":"+command); 
					wr.write(command);wr.flush();
					outLine = br.readLine();
					if (Convert.toInt(outLine, 1) != 0) {
						continue ;
					}

					command = "ls -l /proc/" + subPid + "/fd  2>&1 |grep -v total|sed -e 's|.*->||' -e 's|:.*||' -e 's|/dev/||' -e 's|/\\w*/.*|fs|' -e 's|urandom|random|'"
							+ " | awk '// {++S[$NF]} END {for(a in S) print a, S[a]}'|grep -v \"^0\" ";
					if( LogUtils.debugEnabled() )
						LogUtils.debug(appRolePO.appName+":"+command); 
					wr.write(command+endCmd);
					wr.flush();
					
					HashMap<String,String> fdHands = new HashMap<>();
					int allhandler = 0 ;
					while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
						outLine = outLine.trim() ;
						if (outLine.isEmpty()) 
							continue;
						// 每行为：句柄类型 数量
						String tmp[] = outLine.split(" ");
						if (tmp.length>= 2) {
							fdHands.put(tmp[0], tmp[1].trim());
							allhandler += Convert.toInt(tmp[1], 0);
						}
					}
					for( String handerName : ResMonitorThread.fdHandlers ) {
						handerName = fdHands.get(handerName);
						if (handerName != null && ! handerName.isEmpty())
							pidRes.add(handerName);
						else
							pidRes.add("0");
					}
					pidRes.add(allhandler+"");

					List<String[]> pidnet = null;
					
					if ( resThread != null ) {
						synchronized (resThread.netpcap) {
							pidnet = resThread.netpcap.get(subPid);
						}
					}
					String[] pidn = null;
					if( pidnet != null ) {
						pidn = pidnet.get(0);
						if ( pidn.length>=7 ) {//pidn[6]为采集时间(秒)，与当前相差超过10秒视为过期
							long ntime = Convert.toLong(pidn[6], 0)*1000;
							if ( Math.abs(nowTime-ntime) > 10*1000  ) {
								String _pidn[] = pidn ;
								pidn = new String[6];
								for( int k = 1 ; k < 5 ; k++ ) {
									pidn[k] = _pidn[k]  ;
								}
								pidn[3] = "0" ;
								pidn[4] = "0" ;
							}
						}
						else
							pidn = null;
					}
					if( pidn != null ) {
						for( int k = 1 ; k < 5 ; k++ ) {
							pidRes.add( pidn[k] ) ; 
						}
					}
					else {
						for( int k = 1 ; k < 5 ; k++ )
							pidRes.add( "-" ) ;//没有,不加到图上
					}
					// Unlike the docker rows, missing network data and the placeholder column show
					// as "-" here.
					pidRes.add("-");
					List<Long> diskrw = getProcessDiskIO(subPid, wr, br);
					pidRes.add(diskrw.get(1)+"") ;
					pidRes.add(diskrw.get(2)+"") ;
					pidRes.add(diskrw.get(8)+"") ;
					pidRes.add(diskrw.get(9)+"") ;
					pidRes.add(diskrw.get(3)+"") ;
					pidRes.add(diskrw.get(4)+"") ;

					pidRes.add(diskrw.get(5)+"")  ;
					pidRes.add(diskrw.get(6)+"")  ;
					pidRes.add(diskrw.get(7)+"")  ;
	    			
				}
	        }
	        
			wr.write(exitShell);wr.flush();
			
			if( LogUtils.debugEnabled() )
				LogUtils.debug(appRolePO.appName + " comDockerContainerRes"); 
			// With no container pids, every total carries pid 0.
			comDockerContainerRes(appRolePO, res, null);
			proc.waitFor();
        } catch (Throwable e) {
            LogUtils.error("getHostsAppResources", e ) ;
            if( e instanceof IOException )
            	throw (IOException)e ;
            else
            	throw new IOException(e);
        }  finally {
            ToolUtil.close(br);
            ToolUtil.close(wr);
            if (proc != null) {
            	proc.destroy();
            }
            removeSubBashPid(null);
        }
    }
}
