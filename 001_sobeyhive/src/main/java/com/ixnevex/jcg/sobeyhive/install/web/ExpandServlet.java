/*
 * Handles the HTTP calls that grow an installed cluster: it takes a new cluster configuration,
 * checks it against the installed one, and then runs one expand command per application in a
 * background child process. doHttp routes each request by URI suffix. setConfig fetches the
 * installed config from a non-new node, merges it with the submitted JSON and writes the result.
 * startExpandInstall rereads that file, builds an ordered map of commands and starts an
 * InstallThread, with an InstallThreadListener as a watchdog. Status, counters, the current
 * process, the success cache and the log stream are static fields, so a progress call sees
 * whatever the worker thread last set. A set call must come before start, and start does nothing
 * while lockStarted is true.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.FileAccess;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.IFileTransfer;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Most of the state below is static, so every instance of this handler shares one expansion run
 * and its progress.
 */
public class ExpandServlet extends ServiceReqHandler {

	private static final long serialVersionUID = 2096639977833566556L;
	/**
	 * URI prefix that doHttp joins with "progress", "set", "start", "stop" and "clearCache". For
	 * example, a prefix of "/expand/" routes "/expand/set" to setConfig.
	 */
	final String parPath;

	/**
	 * Does nothing. The constructor calls it only after parPath and master are assigned.
	 */
	public void init(DaemonMaster daemonMaster, String parPath) {
	}

	/**
	 * Stores the daemon master in the inherited field. startExpand later passes it to
	 * startExpandInstall.
	 */
	public ExpandServlet(DaemonMaster daemonMaster, String parPath)	throws IOException {
		this.parPath = parPath;
		this.master = daemonMaster;
		init(daemonMaster, parPath);
	}
	/**
	 * Host names that checkExpandHostConfig finds in the new cluster but not the old one.
	 * preprocess reads this list, and setConfig also uses it as a lock shared by all instances.
	 */
	static List<String> newHosts = new ArrayList<String>(); 
	/**
	 * Host names of the installed cluster, refilled on each host check.
	 */
	static List<String> oldHosts = new ArrayList<String>(); 

	/**
	 * Runs last in setConfig. It checks only the hosts, and it fills newHosts and oldHosts as a
	 * side effect.
	 */
	void checkExpandConfig(ClusterConfigPo clusterConfig,ClusterConfigPo oldConfig)
			throws ConfigException {
		
		checkExpandHostConfig(clusterConfig, oldConfig);
	}
	/**
	 * For each application that has an expand template, an installed application must stay
	 * selected and keep all its old hosts. Its expand host list becomes the new hosts minus the
	 * old ones. For example, old [n1,n2] and new [n1,n2,n3] give the expand hosts [n3].
	 */
	private void checkAppConfig(ClusterConfigPo clusterConfig,
			ClusterConfigPo oldConfig) throws ConfigException {
		oldConfig.checkDepend();
		for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
			UserAppExpandRolePO appExpand = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
			if(appExpand==null)
	 		{
				LogUtils.info(LangConfig.getMsg("应用",1)+appPo.appName+LangConfig.getMsg("没有扩容配置",2));
				continue;
	 		}
			// Looks the application up in the old definition maps and then tests membership in the
			// old selection. Only applications that the old install actually selected pass this
			// test.
			if (oldConfig.userAppRoles.contains(oldConfig.configAppRoleMaps.get(appPo.appName))) {
				UserAppRolePO oapo = oldConfig.configAppRoleMaps.get(appPo.appName);
				if (oapo != null) {
					if (!clusterConfig.userAppRoles.contains(clusterConfig.configAppRoleMaps
													.get(appPo.appName))) {
						throw new ConfigException(LangConfig.getMsg("config error:",3) 
								+ appPo.appName +LangConfig.getMsg("已安装，不能减少 ",4) );
					}
					if (!appPo.hosts.containsAll(oapo.hosts)) {
						throw new ConfigException("config error:"
								+ appPo.appName + " new host["
								+ appPo.hosts + "] not containsAll old host["
								+ oapo.hosts + "]");
					}
					// Copies before removing, so the application's own host list is not changed.
					appExpand.hosts = new ArrayList<String>(appPo.hosts);
					appExpand.hosts.removeAll(oapo.hosts);
					
				}
			}
			if (oldConfig.userClusterRoles.contains(oldConfig.configClusterRoleMaps.get(appPo.appName))) {
				UserClusterRolePO oacpo = oldConfig.configClusterRoleMaps.get(appPo.appName);
				if (oacpo != null) {
					if (!appPo.hosts.containsAll(oacpo.hosts)) {
						throw new ConfigException(
								"config error:new host[" + appPo.hosts
								+ "] not containsAll old host["
								+ oacpo.hosts + "]");
					}
					appExpand.hosts = new ArrayList<String>(oacpo.hosts);
					appExpand.hosts.removeAll(oacpo.hosts);
				}
			}					
		}
	}
	/**
	 * Needs strictly more hosts than before, and every old IP must still be present with the same
	 * host name. For example, 3 old hosts and 3 new hosts are rejected even if one host is
	 * swapped. Five new hosts that include the three old IPs put two names in newHosts.
	 */
	void checkExpandHostConfig(ClusterConfigPo clusterConfig,ClusterConfigPo oldConfig)
			throws ConfigException {
		// Cleared first because both lists are static and would otherwise keep names from an
		// earlier request.
		newHosts.clear();
		oldHosts.clear();
		int oldHostSize = oldConfig.clusterHosts.size();
		int newHostSize = clusterConfig.clusterHosts.size();
		if( newHostSize<=oldHostSize)
		{
			throw new ConfigException("config error: New cluster size[" + newHostSize
	    			+ "] must be larger than the original cluster[" + oldHostSize
					+ "] ");
		}
		for(int i=0;i<oldConfig.clusterHosts.size();i++)
		{
			ClusterConfigPo.HostPO oldHost = oldConfig.clusterHosts.get(i);
			if( !clusterConfig.clusterHostIpMaps.containsKey(oldHost.ip) )
			{
				throw new ConfigException("config error: old cluster ip[" + oldHost.ip
	    			+ "] not in new cluster host list"   
					+ clusterConfig.clusterHosts);
			}
			ClusterConfigPo.HostPO newHost = clusterConfig.clusterHostIpMaps.get(oldHost.ip);
			if( ! newHost.hostName.equals(oldHost.hostName) )
			{
				throw new ConfigException("config error: old cluster ip[" + oldHost.ip
						+ "] hsotname[" + oldHost.hostName
	    			+ "] not equals  new cluster host[" + newHost.hostName
					+ "] ");
			}
			oldHosts.add(oldHost.hostName);
		}
		// A host counts as new when its IP is absent from the old IP map, whatever its name.
		for(ClusterConfigPo.HostPO host:clusterConfig.clusterHosts)
		{
			if( !oldConfig.clusterHostIpMaps.containsKey(host.ip) )
			{
				newHosts.add(host.hostName);
			}
		}
	}
	/**
	 * With mod 0, reads the current user config file. A positive mod is the node count and selects
	 * a template for that many hosts. A missing file in mode 0 is only logged, and readInit still
	 * gets the name. A missing template throws.
	 */
	public ClusterConfigPo reSetConfig(int mod) throws IOException {
		ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
		String configFileName = SysConfig.getConfigFile(mod); 
		File cfgFile = new File(configFileName);
		if( mod > 0 && ( !cfgFile.exists() || !cfgFile.isFile() ) )
		{
			configFileName = SysConfig.getConfigFile(3);// 与 ConfigServlet 相同: 没有该主机数的模板时用三台及以上的模板
			cfgFile = new File(configFileName);
		}
		if( !cfgFile.exists() || !cfgFile.isFile() )
		{
			LogUtils.warn(LangConfig.getMsg("用户配置文件不存在:",5) + configFileName);
			if( mod > 0 )
			{
				throw new IOException(LangConfig.getMsg("用户配置模板文件不存在:",6) + configFileName);
			}
		}
		AppConfig.readInit(clusterConfig,configFileName);
		return clusterConfig;
	}
	/**
	 * Also locks on the static newHosts list, so calls on different instances cannot overlap while
	 * they refill the static host lists.
	 */
	@SuppressWarnings("unchecked")
	public synchronized String setConfig(HttpServletRequest request,HttpServletResponse response) throws IOException {
		synchronized(newHosts)
		{
		Map<String, Object> confs = null;
		try {
			// The "body" form parameter wins. Otherwise the raw request body is used, joined with
			// a newline after each line.
			String config = request.getParameter("body");
			StringBuffer sb= new StringBuffer();
			BufferedReader bufReader = request.getReader();
			String buf = bufReader.readLine();
			while(buf != null)
			{
				sb.append(buf);
				sb.append("\n");
			    buf = bufReader.readLine();
			}
			bufReader.close();
			if (config == null || config.equals("")) {
				config = sb.toString();
			}
			if (config == null || config.equals("")) {
				return "error:parameter body is null";
			}
			// root passwords are masked before logging
			LogUtils.info("submit config: " + config.replaceAll("(\"ROOTPASS\"\\s*:\\s*\")[^\"]*", "$1******"));
			// Any read or parse failure above is rethrown as an IOException that carries a sample
			// of the expected JSON shape.
			confs = InstallConstant.objectMapper.readValue(config,Map.class);
		} catch (Exception e) {
			throw new IOException(
    					"params error, json data Format, please refer to：{\"nodes\":\"[{\"HOSTIP\":\"172.16.131.81\",\"HOSTNAME\":\"hnode01\",\"ROOTPASS\":\"<root_password>\",\"ISNEW\",\"false\"}],appRoles:{hivecore:{\"appName\":\"hivecore\",\"appVersion\":\"1.1.0\",\"appHosts\":\"node1,node2,node3\",\"appConfig\":{\"${APP_HOME}/hivecore_install.conf\":\"hivecore.logdir=${LOGS_BASE}/hivecore \\\n hivecore.dockerport=8060 \\\n  hivecore.imagefile=hivecore-${APP_VERSION}.tar \\\n hivecore.danahost=${LOCAL_IP} \\\n servers.vip=${LOCAL_IP}\"}}}} ",e);
		}
		Object nodeObject = super.getMapObject(confs, "nodes");
		List<Map<String, Object>> nodeList = (List<Map<String, Object>>)nodeObject;
		if (nodeList == null || nodeList.size()==0) {
			throw new ConfigException(LangConfig.getMsg("配置错误:节点配置必需大于0",7));
		}
		String localInstalledCfgFile = null;
		boolean isNew = false;
		// Uses the first node that is not flagged ISNEW to download the installed cluster.cfg with
		// its root password. A failure on that node throws immediately rather than trying the next
		// node.
		for (Map<String, Object> hostCfg : nodeList) {
			String hostIp = super.getMapValue(hostCfg, "HOSTIP", "");
			String hostPass = super.getMapValue(hostCfg, "ROOTPASS", "");
			isNew = Convert.toBool(super.getMapValue(hostCfg, "ISNEW", "false"),false);
			if( isNew ) continue;
			localInstalledCfgFile = ConfigServlet.getInstallConfigFile(hostIp,hostPass);
			if( localInstalledCfgFile == null )
			{
				String errmsg =  LangConfig.getMsg("从服务器[",8)  + hostIp + LangConfig.getMsg("]下载安装信息异常：",9) 
						+ " " +ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg " ;
				LogUtils.warn(errmsg);
				throw new ConfigException(errmsg);
			}
			break;
		}
		// Still null when every node is flagged ISNEW, because no download was attempted.
		if( localInstalledCfgFile == null )
		{
			throw new ConfigException(LangConfig.getMsg("未能从服务器[",10)  + nodeList+LangConfig.getMsg("]下载安装信息异常",11)+"： " 
					+ ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg " );
		}
		// The downloaded file replaces the main config file before reSetConfig(0) runs, so
		// oldConfig is read from the installed cluster's settings.
		FileAccess.Move(localInstalledCfgFile,SysConfig.getConfigFile());		
		String configFileName = SysConfig.getConfigFile();
		FileExpand cfgFile = new FileExpand(configFileName);		
		if( !cfgFile.exists() )
		{
			throw new ConfigException(LangConfig.getMsg("原始安装配置文件[",12)  + configFileName + LangConfig.getMsg("]不存在，不能进行升级或扩容",13) );
		}
		ClusterConfigPo oldConfig = reSetConfig(0);
		// The new config starts from the template chosen by the submitted node count. For example,
		// 5 nodes select template 5, or template 3 if that file is missing.
		ClusterConfigPo clusterConfig = reSetConfig(nodeList.size());
		// Install, app, data and log paths come from the old config, so the expansion uses the
		// same directories. Only the source path can be overridden, through app_src.
		clusterConfig.appInstallBasePath=oldConfig.appInstallBasePath;
		String src_path = super.getMapValue(confs, "app_src", null) ;
		if(src_path!=null){
			clusterConfig.appInstallSrcPath=src_path;
		}		
		clusterConfig.appInstallAppPath=oldConfig.appInstallAppPath;
		clusterConfig.appInstallDataPath=oldConfig.appInstallDataPath;
		clusterConfig.appInstallLogsPath=oldConfig.appInstallLogsPath;
		clusterConfig.userHostNameDefine = Convert.toString(super.getMapObject(confs,"userHostNameDefine"),oldConfig.userHostNameDefine);
		// The template's hosts and selected roles are dropped, so only the submitted hosts and the
		// installed or requested applications end up in the config.
		clusterConfig.clusterHosts.clear();
		clusterConfig.userAppRoles.clear();
		clusterConfig.userClusterRoles.clear();
		// Starts from the installed value. A host whose IP is new appends an entry keyed by its
		// index. For example, index 3 appends --add-host=${HOST_NAME_3}:${HOST_IP_3}.
		String DOCKER_NETWORK_HOSTS_ENV=oldConfig.env.get("DOCKER_NETWORK_HOSTS");
		for (int i = 0; i < nodeList.size(); i++) {
			Map<String, Object> hostCfg = nodeList.get(i);
			

			ClusterConfigPo.HostPO host = new ClusterConfigPo.HostPO();
			host.hostName = super.getMapValue(hostCfg, "HOSTNAME", "");
			host.ip = super.getMapValue(hostCfg, "HOSTIP", "");
			host.rootPass = super.getMapValue(hostCfg, "ROOTPASS", "");
			// Missing keys default to "", so a node without HOSTNAME or HOSTIP fails here.
			if (host.hostName.equals("")) {
				throw new ConfigException(LangConfig.getMsg("配置错误:节点",14) + host +LangConfig.getMsg("配置不完整",15) );
			}
			if (host.ip.equals("")) {
				throw new ConfigException(LangConfig.getMsg("配置错误:节点",16) + host +LangConfig.getMsg("配置不完整",17) );
			}
			
			clusterConfig.clusterHosts.add(host);
			
			if( ! oldConfig.clusterHostIpMaps.containsKey(host.ip))
			{
				DOCKER_NETWORK_HOSTS_ENV+=" --add-host=${HOST_NAME_"+i+"}:${HOST_IP_"+i+"} ";
			}
		}

		// Rebuilds both lookup maps from the submitted hosts. A repeated host name throws. A
		// repeated IP just replaces the earlier IP map entry.
		clusterConfig.clusterHostIpMaps.clear();
		clusterConfig.clusterHostNameMaps.clear();
		for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {	
			if (clusterConfig.clusterHostNameMaps.put(host.hostName, host) != null) {
				throw new ConfigException(LangConfig.getMsg("配置错误:存在重复主机配置:",18) + host);
			}			
			clusterConfig.clusterHostIpMaps.put(host.ip, host);
		}
		// Bit flags per application name: 1 means the old install selected it as an app role, 2 as
		// a cluster role, and 3 as both.
		Map<String, Integer> oldAppTypes = new HashMap<String, Integer>();
		clusterConfig.userAppRoles.clear();
		clusterConfig.userClusterRoles.clear();
		for(UserAppRolePO app:oldConfig.userAppRoles )
		{
			// The old selection is carried over, but as the new template's objects, which the
			// request loop below then fills in.
			clusterConfig.userAppRoles.add(clusterConfig.configAppRoleMaps.get(app.appName) );
			oldAppTypes.put(app.appName, 1);
		}
		
		for(UserClusterRolePO app:oldConfig.userClusterRoles )
		{
			clusterConfig.userClusterRoles.add(clusterConfig.configClusterRoleMaps.get(app.appName) );
			if( oldAppTypes.containsKey(app.appName))
			{
				oldAppTypes.put(app.appName, 1|2);
			}
			else
				oldAppTypes.put(app.appName, 2);
		}
		List<String> installAppNames = new ArrayList<String>();
		List<String> noConfigureAppNames = new ArrayList<String>();
		Map<String, Object> appCfgs = (Map<String, Object>) super.getMapObject(confs, "appRoles");
		if (appCfgs == null) {
			throw new ConfigException(LangConfig.getMsg("配置错误:没有应用配置参数集  appRoles ",19));
		}
		// Same bits for the applications named in the request. Later, 4 is added for those that
		// get new hosts. For example, an application in both maps with added hosts ends with 1|2|4
		// = 7.
		Map<String, Integer> configAppTypes = new HashMap<String, Integer>();
		
		for (String appName : appCfgs.keySet()) {
			Map<String, Object> appConfig = (Map<String, Object>) appCfgs
					.get(appName);
			String _appName = super.getMapValue(appConfig, "appName", "");
			if (_appName == null) {
				throw new IOException(LangConfig.getMsg("参数错误： appName 不能为空",20));
			}
			// Every key under appRoles must be defined in the template as an app role or a cluster
			// role.
			if (!clusterConfig.configAppRoleMaps.containsKey(appName)
					&& !clusterConfig.configClusterRoleMaps.containsKey(appName)) {
				throw new IOException(LangConfig.getMsg("参数错误： 初始化配置中不存在应用 [",21) + appName + LangConfig.getMsg("] 的安装配置信息",22));
			}
			// Keyed on the old config's definitions, not on whether the application was selected.
			if (oldConfig.configAppRoleMaps.containsKey(appName)) {
				configAppTypes.put(appName, 1);
				UserAppRolePO oldAppPo = oldConfig.configAppRoleMaps.get(appName);
				UserAppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
				String appVersion = super.getMapValue(appConfig, "appVersion", "");
				// A non-empty version that differs from the installed one is rejected. An empty
				// version inherits the old version. For example, old 1.1.0 with request "" keeps
				// 1.1.0, and a request of 1.2.0 throws.
				if( oldAppPo!=null && appVersion!=null && !appVersion.isEmpty() && !oldAppPo.version.equals(appVersion))
				{
					throw new ConfigException(LangConfig.getMsg("参数错误： 不支持扩容时做升级，应用:",23) + appName);
				}
				appPo.version = appVersion.isEmpty() && oldAppPo != null ? oldAppPo.version : appVersion;
				String appHosts = super.getMapValue(appConfig, "appHosts", null);
				if (appHosts == null) {
					throw new ConfigException(LangConfig.getMsg("配置错误: ",24) + appName + LangConfig.getMsg("应用安装主机不能为空 ",25));
				}
				appPo.hosts.clear();
				// Each comma-separated name must be a submitted host name. For example, "n1,n2"
				// needs both n1 and n2 among the nodes.
				for (String hostName : appHosts.split(",")) {
					if (!clusterConfig.clusterHostNameMaps.containsKey(hostName)) {
						throw new ConfigException(LangConfig.getMsg("配置错误: ",26)+ appName 	
									+ LangConfig.getMsg("应用安装主机",27)+ hostName	+ LangConfig.getMsg("不在主机配置列表[",28) + nodeList + LangConfig.getMsg("]中 ",29));
					}
					appPo.hosts.add(hostName);
				}
				// Submitted files replace the template's file contents. A missing appConfig leaves
				// the application with no files.
				Map<String, Object> appFiles = (Map<String, Object>) appConfig.get("appConfig");
				appPo.config.clear();
				if (appFiles != null) {
					for (String fileName : appFiles.keySet()) {
						appPo.config.put(fileName, super.getMapValue(appFiles,fileName, ""));
					}
				}
				// Adds the application only if the carry-over above did not already add it, so the
				// selection holds no duplicate.
				boolean appPoIsInOldCfg =oldAppTypes.containsKey(appPo.appName)? (oldAppTypes.get(appPo.appName)&1) ==1:false;			
				if( !appPoIsInOldCfg )// 旧中不存在
					clusterConfig.userAppRoles.add(appPo);
			 }
			 if (clusterConfig.configClusterRoleMaps.containsKey(appName)) {
				if (configAppTypes.containsKey(appName)) {
					configAppTypes.put(appName, 1 | 2);
				} else
					configAppTypes.put(appName, 2);
				UserClusterRolePO oldAppPo =  oldConfig.configClusterRoleMaps.get(appName);
				UserClusterRolePO appPo = clusterConfig.configClusterRoleMaps.get(appName);
				String appVersion = super.getMapValue(appConfig, "appVersion","");
				if( oldAppPo!=null &&  appVersion!=null && !appVersion.isEmpty() && !oldAppPo.version.equals(appVersion))
				{
					throw new ConfigException(LangConfig.getMsg("参数错误： 不支持扩容时做升级，应用:",30) + appName);
				}
				appPo.version = appVersion.isEmpty() && oldAppPo != null ? oldAppPo.version : appVersion;
				// The default here is "", so the null check never fires. An empty value splits
				// into [""], which no host name matches, so it fails in the loop below.
				String appHosts = super.getMapValue(appConfig,"appHosts", "");
				if (appHosts == null) {
					throw new ConfigException(LangConfig.getMsg("配置错误: ",31) + appName
									+ LangConfig.getMsg("应用安装主机不能为空 ",32));
				}
	
				appPo.hosts.clear();
				for (String hostName : appHosts.split(",")) {
					if (!clusterConfig.clusterHostNameMaps.containsKey(hostName)) {
						throw new ConfigException(LangConfig.getMsg("配置错误: ",33)+ appName
										+ LangConfig.getMsg("要安装应用的主机", 34) + hostName 
										+ "不在主机配置列表["+ nodeList+ LangConfig.getMsg("]中 ",35));
					}
					appPo.hosts.add(hostName);
				}
	
				// When the application is also an app role, the app-role branch already stored its
				// files. Only pure cluster roles take them here.
				if (!clusterConfig.configAppRoleMaps.containsKey(appName)) {
					Map<String, Object> appFiles = (Map<String, Object>) appConfig.get("appConfig");
					appPo.config.clear();
					if (appFiles != null) {
						for (String fileName : appFiles.keySet()) {
							appPo.config.put(fileName, super.getMapValue(appFiles,fileName, ""));
						}
					}
				}
	
				// Same duplicate test as above, but using bit 2 for cluster roles.
				boolean appPoIsInOldCfg =oldAppTypes.containsKey(appPo.appName)? (oldAppTypes.get(appPo.appName)&2) ==2:false;			
				if( !appPoIsInOldCfg )// 旧中不存在
					clusterConfig.userClusterRoles.add(appPo);
			}
		}
		// Both env maps are reparsed from their JSON text before use. A virtual IP that is not a
		// dotted quad is replaced with the loopback address.
		oldConfig.env = (Map<String,String>)InstallConstant.objectMapper.readValue(oldConfig.envStr,Map.class);
		String virtualIP = oldConfig.env.get("NEBULA_VIP");
		if( !virtualIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") )
		{
			virtualIP="127.0.0.1";
		}
		
		// The new env starts from the template. Its VIP, network name and host list are then
		// overwritten, so those three values carry over from the old install and the host loop.
		clusterConfig.env  = (Map<String,String>)InstallConstant.objectMapper.readValue(clusterConfig.envStr,Map.class);
		clusterConfig.hostInitShell = Convert.toString(clusterConfig.conf.get("host.install.init.shell"), clusterConfig.hostInitShell);
		clusterConfig.hostEnvShell = Convert.toString(clusterConfig.conf.get("host.install.env.shell"), clusterConfig.hostEnvShell);
		
		clusterConfig.env.put("NEBULA_VIP", virtualIP);
		clusterConfig.env.put("DOCKER_NETWORK_NAME", "hivenet");
		clusterConfig.env.put("DOCKER_NETWORK_HOSTS", DOCKER_NETWORK_HOSTS_ENV);
		
		if( clusterConfig.clusterHosts.size()==0 )
		{
			throw new IOException(LangConfig.getMsg("未配置安装主机",36));
		}
		if( clusterConfig.userAppRoles.size()==0 )
		{
			throw new IOException(LangConfig.getMsg("未配置安装应用",37));
		}
		
		LogUtils.info("clusterConfig.userAppRoles=" + ConfigServlet.getAppRoleNames(clusterConfig.userAppRoles) );
		LogUtils.info("clusterConfig.userClusterRoles=" + ConfigServlet.getAppRoleNames(clusterConfig.userClusterRoles));
		
		// Reconciles each application, walking userAppClusterRoleOrder after checkDepend.
		clusterConfig.checkDepend();
		for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
			UserAppExpandRolePO appExpand = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);
			// An installed application left out of the request gets its old config object back in
			// both maps and in the selection, so its hosts, version and files stay as installed.
			// It is not expanded.
			if( !configAppTypes.containsKey(appPo.appName))
			{
				if (oldConfig.userAppRoles.contains(oldConfig.configAppRoleMaps.get(appPo.appName))) 
				{
					clusterConfig.userAppRoles.remove(clusterConfig.configAppRoleMaps.get(appPo.appName));
					clusterConfig.configAppRoleMaps.put(appPo.appName, oldConfig.configAppRoleMaps.get(appPo.appName));
					clusterConfig.userAppRoles.add(clusterConfig.configAppRoleMaps.get(appPo.appName));
				}
				if (oldConfig.userClusterRoles.contains(oldConfig.configClusterRoleMaps.get(appPo.appName))) 
				{
					clusterConfig.userClusterRoles.remove(clusterConfig.configClusterRoleMaps.get(appPo.appName));
					clusterConfig.configClusterRoleMaps.put(appPo.appName, oldConfig.configClusterRoleMaps.get(appPo.appName));
					clusterConfig.userClusterRoles.add(clusterConfig.configClusterRoleMaps.get(appPo.appName));
				}
				continue;
			}

			if(appExpand==null)
	 		{
				LogUtils.info(LangConfig.getMsg("应用",38)+appPo.appName+LangConfig.getMsg("没有扩容配置",39));
				continue;
	 		}
			// Same rule as in checkAppConfig: an installed application must stay selected and keep
			// every old host, and its expand hosts are the new hosts minus the old ones.
			if (oldConfig.userAppRoles.contains(oldConfig.configAppRoleMaps.get(appPo.appName))) {
				UserAppRolePO oapo = oldConfig.configAppRoleMaps.get(appPo.appName);
				if (oapo != null) {
					if (!clusterConfig.userAppRoles.contains(clusterConfig.configAppRoleMaps
													.get(appPo.appName))) {
						throw new ConfigException("config error:" 
								+ appPo.appName + LangConfig.getMsg("已安装，不能减少 ", 40));
					}
					if (!appPo.hosts.containsAll(oapo.hosts)) {
						throw new ConfigException("config error:"
								+ appPo.appName + " new host["
								+ appPo.hosts + "] not containsAll old host["
								+ oapo.hosts + "]");
					}
					appExpand.hosts = new ArrayList<String>(appPo.hosts);
					appExpand.hosts.removeAll(oapo.hosts);
				}
			}
			if (oldConfig.userClusterRoles.contains(oldConfig.configClusterRoleMaps.get(appPo.appName))) {
				UserClusterRolePO oacpo = oldConfig.configClusterRoleMaps.get(appPo.appName);
				if (oacpo != null) {

					if (!appPo.hosts.containsAll(oacpo.hosts)) {
						throw new ConfigException(
								"config error:new host[" + appPo.hosts
								+ "] not containsAll old host["
								+ oacpo.hosts + "]");
					}
					appExpand.hosts = new ArrayList<String>(appPo.hosts);
					appExpand.hosts.removeAll(oacpo.hosts);
				}
			}		
			// With no added hosts, the expand entry is removed, which makes startExpandInstall
			// skip the application.
			if(appExpand.hosts.isEmpty())
			{
				clusterConfig.configAppExpandRoleMaps.remove(appPo.appName);
				continue;
			}			
			// The value is never null here, because the name passed the configAppTypes test above.
			Integer type = configAppTypes.get(appPo.appName);
			configAppTypes.put(appPo.appName, new Integer(type.intValue()| 4));
			appExpand.config.clear();			
			Map<String, Object> appConfig = (Map<String, Object>) appCfgs.get(appPo.appName);
			// Expand files come from the request's expandConfig key and replace the template's
			// expand files.
			Map<String, Object> appFiles = (Map<String, Object>) appConfig.get("expandConfig");
			if (appFiles != null) {
				for (String fileName : appFiles.keySet()) {
					appExpand.config.put(fileName, super.getMapValue(appFiles,fileName, ""));
				}
			}

		}
		LogUtils.info("clusterConfig.userAppRoles=" +  ConfigServlet.getAppRoleNames(clusterConfig.userAppRoles));
		LogUtils.info("clusterConfig.userClusterRoles=" + ConfigServlet.getAppRoleNames(clusterConfig.userClusterRoles));
		
		
		// keepalived 
		UserAppRolePO ka = clusterConfig.configAppRoleMaps.get("keepalived");
		// Rewrites VIP_ID and VIP_NAME in each keepalived file using the VIP's last octet. For
		// example, a last octet of 25 gives VIP_ID=25 and VIP_NAME=VI_25. The name pattern
		// replaces up to the end of its line.
		if( ka.config!=null )
		{
			String vipId = virtualIP.substring(virtualIP.lastIndexOf(".")+1);
			LogUtils.info("keepalived virtual_router_id="+vipId);
			for(String file:ka.config.keySet())
			{
				String cnt = ka.config.get(file);
				if( cnt.indexOf("VIP_ID=")>0)
				{
					cnt = cnt.replaceAll("VIP_ID=\\s*\\d+","VIP_ID="+vipId);
				}
				if( cnt.indexOf("VIP_NAME=")>0)
				{
					cnt = cnt.replaceAll("VIP_NAME=\\s*.+","VIP_NAME=VI_"+vipId);
				}
				LogUtils.info("keepalived config: "+file+"="+cnt);
				ka.config.put(file, cnt);
				
			}
			
		}

		ConfigServlet.buildIpconf(confs);
		
		LogUtils.info(LangConfig.getMsg("原应用配置：",41)+oldAppTypes);
		LogUtils.info(LangConfig.getMsg("扩容应用：",42)+configAppTypes);
		
		// The host check runs last and fills newHosts for preprocess. If it throws, nothing is
		// written.
		this.checkExpandConfig(clusterConfig,oldConfig);
		configFileName =SysConfig.getConfigFile();		
		// Overwrites the downloaded copy in the main config file. startExpandInstall rereads this
		// file through reSetConfig(0).
		clusterConfig.writeUserConfig(configFileName);			
		return "ok";
		}
	}

	/**
	 * Keeps the order of the given list.
	 */
	List<String> getAppRoleNames(List<? extends AppRolePO> apps) {
		List<String> names = new ArrayList<String>();
		for (AppRolePO app : apps) {
			names.add(app.appName);
		}
		return names;
	}

	 @Override
	 public String doHttp(HttpServletRequest request,
			 HttpServletResponse response) throws Exception {
		 String path = request.getRequestURI();
		 // Matches the whole URI exactly, so a trailing slash or query path variant is
		 // unsupported.
		 if(path.equals(parPath+"progress")){
			 return getProgress(request,response);
		 }else if(path.equals(parPath+"set")){
			 // checkRuuning comes from the parent class. While it is true, the config cannot be
			 // replaced.
			 if(checkRuuning())
				 throw new IOException("已经启动安装,不可再修改配置 ");
			 return setConfig(request,response);
		 }else if(path.equals(parPath+"start")){
			 return startExpand(request,response);
		 }else if(path.equals(parPath+"stop")){
			 return stopExpandInstall(request,response);
		 }else if(path.equals(parPath+"clearCache"))
	     {
			// Deleting the cache lets a later start rerun applications that already succeeded. A
			// missing file still returns "ok".
			File cache = new File(SysConfig.getWebAppDir()+File.separator +installCacheFile);
			if (cache.exists() && ! cache.delete()) {
				return "delete " + cache.getCanonicalPath() + " failed";
			}
			return "ok";
	     }else{
			throw new ConfigException("not supppot url:"+path);
		} 
	 }
	/**
	 * Returns a JSON snapshot of the static progress fields. For example, "processing" reads "2/5"
	 * when two of five queued applications have been reached. The already-succeeded list is the
	 * comma-joined keys of the cache map.
	 */
	private String getProgress(HttpServletRequest request,HttpServletResponse response) throws JsonGenerationException, JsonMappingException, IOException {
		   Map<String, Object> config = new HashMap<String, Object>();
		   config.put("processing", appComSize+"/"+appALLSize);
		   config.put("appName", processAppName);
		   config.put("status", installStatus);
		   config.put("installAppNames", installAppNames);
		   config.put("error", errorMsg);
		   config.put("areadyScuess", StringUtils.join(",", sucInsAppNameRel.keySet()) );
		   return InstallConstant.objectMapper.writeValueAsString(config);
	 }
	
	/**
	 * Defaults: all applications, install type 28, and no force. The static fields are set before
	 * the run starts. If a run is already active, startExpandInstall returns at once and the reply
	 * shows that run's status.
	 */
	private String startExpand(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String appNames = Convert.toString(request.getParameter("appRoles"), "all");
		insType = Convert.toInt(request.getParameter("insType"),28);
		force =Convert.toBool(request.getParameter("force"), false);
		this.startExpandInstall(master,appNames);
		return installStatus+" expand "+installAppNames;
	}
	
	
	private String stopExpandInstall(HttpServletRequest request, HttpServletResponse response) {
		return stopExpandInstall();
	}

	/**
	 * When true, applications that already succeeded in the cache are run again.
	 */
	static boolean force = false;
	/**
	 * Number appended to each command after "-instype".
	 */
	static int insType = 60;
	static String processAppName = null;
	/**
	 * Progress counters: applications reached so far and applications queued.
	 */
	static int appComSize = 0;
	static int appALLSize = 0;
	/**
	 * Installer launch command, built once from the install home.
	 */
	static String startCmd;
	static InstallThread installThread;
	/**
	 * Mirror of the cache file: application name to its last command and outcome.
	 */
	static HashMap<String, AppInstallCommand> sucInsAppNameRel = new HashMap<String, AppInstallCommand>();
	/**
	 * Commands queued for the current run, keyed by application name.
	 */
	static HashMap<String, AppInstallCommand> allAppNameRel;
	static String installStatus = "none";
	// [none|initing|checking|starting|running|expandError|expandSuccess|expandKilled]

	static String errorMsg = null;
	static String installAppNames ="";
	final static String installCacheFile = "expand.cache";
	/**
	 * Lock that serializes startExpandInstall calls.
	 */
	final static Object mutex = new Object();
	/**
	 * Set by stopExpandInstall. The worker checks it after each output line, and the listener
	 * checks it on each pass.
	 */
	static boolean killed = false;

	/**
	 * Command prefix ending in "-instype ", plus a flag that is set once a run exits with code 0.
	 */
	static class AppInstallCommand {
		String command;
		boolean installed;

		AppInstallCommand(String command) {
			this(command, false);
		}

		AppInstallCommand(String command, boolean ins) {
			this.command = command;
			this.installed = ins;
		}

		@Override
		public String toString() {
			return installed + " " + command;
		}
	}

	/**
	 * Clears the map and reloads it from lines of the form name~installed~command. For example,
	 * "hivecore~true~cmd" gives installed true with command "cmd". A line with a different number
	 * of "~" fields is ignored.
	 */
	public static void readInstallCacheFile() {
		try {
			File cache = new File(SysConfig.getWebAppDir()+File.separator +installCacheFile);
			sucInsAppNameRel.clear();
			if (!cache.exists())
				return;
			FileInputStream in = new FileInputStream(cache);
			InputStreamReader r = new InputStreamReader(in);
			BufferedReader buf = new BufferedReader(r);
			String line = null;
			while ((line = buf.readLine()) != null) {
				String[] fs = line.split("~");
				if (fs.length == 3) {
					sucInsAppNameRel.put(fs[0].trim(),new AppInstallCommand(fs[2], Convert.toBool(fs[1])));
				}
			}
			buf.close();
		} catch (IOException e) {
			LogUtils.warn(LangConfig.getMsg("读取安装缓存记录异常! ",43), e);
		}
	}

	/**
	 * Rewrites the whole file from the map on each call, with one line per application in the
	 * format readInstallCacheFile expects.
	 */
	public static void writeInstallCacheFile() {
		try {
			File cache = new File(SysConfig.getWebAppDir()+File.separator +installCacheFile);
			FileOutputStream out = new FileOutputStream(cache);
			for (String appName : sucInsAppNameRel.keySet()) {
				String line = appName + "~"+ sucInsAppNameRel.get(appName).installed + "~"  + sucInsAppNameRel.get(appName).command + "\n";
				out.write(line.getBytes());
			}
			out.close();
		} catch (IOException e) {
			LogUtils.warn(LangConfig.getMsg("写安装缓存记录异常",44), e);
		}
	}

	/**
	 * Config produced by InstallExec.readyInstall for the current run. InstallThread.run also
	 * locks on it.
	 */
	public static ClusterConfigPo expandConfig = null ;
	static boolean isInstallAllApp=false;
	/**
	 * lockStarted is set true only inside InstallThread.run, so this check skips a call while a
	 * worker is active. Every other field is reset, and the cache is reloaded, before the new run
	 * starts.
	 */
	public void startExpandInstall(DaemonMaster daemonMaster,String appNameStrs) throws IOException {
		synchronized (mutex) {
			if (lockStarted) {
				return;
			}
			
			readInstallCacheFile();
			appALLSize = 0;
			appComSize = 0;
			processAppName = null;
			lockStarted = false;
			killed = false;
			installStatus = "initing";
			errorMsg = null;
			writeExpandInstallLog("reading config");
			ClusterConfigPo clusterConfig = reSetConfig(0);
			// An empty value or "all" means app-role names followed by the cluster-role names not
			// already listed. For example, app roles [a,b] and cluster roles [b,c] give "a,b,c".
			if( appNameStrs==null || appNameStrs.equals("") || appNameStrs.equals("all") )
			{
				isInstallAllApp=true;
				List<String> allApps = new ArrayList<String>();
				for(UserAppRolePO app:clusterConfig.userAppRoles )
				{
					allApps.add(app.appName);
				}
				for(UserClusterRolePO app:clusterConfig.userClusterRoles )
				{
					if( ! allApps.contains(app.appName))
					{
						allApps.add(app.appName);
					}
				}
				appNameStrs = StringUtils.join(",", allApps) ;
			}
			writeExpandInstallLog("checking for install ");
			installStatus = "checking";
			// The checked config is kept after close, and the rest of the run uses it instead of
			// the file.
			InstallExec exec = new InstallExec(daemonMaster);
			try {
				exec.readyInstall(appNameStrs);
			} catch (IOException e) {
				writeExpandInstallLog("install check error:"+ StringUtils.printStackTrace(e));
				throw e;
			}
			finally{
				exec.close();
			}
			InstallExec execObj = exec;
			expandConfig = execObj.clusterConfig;
			
			writeExpandInstallLog("request expand "+appNameStrs);
			String[] appNames = appNameStrs.split(",");
			if (startCmd == null) {
				String _startCmd = SysConfig.getInstallHome();
				// A "/" separator selects the Unix installer script. Anything else selects the
				// .cmd script.
				if (File.separator.equals("/")) {
					startCmd = _startCmd + "/sbin/installer master";
				} else {
					startCmd = _startCmd + "/sbin/start-installer.cmd";
				}
			}
			writeExpandInstallLog("install command: " + startCmd);
			allAppNameRel = new HashMap<String, AppInstallCommand>();
			// Only applications whose expand entry has hosts get a command. This matches
			// setConfig's removal of empty entries. The trailing "-instype " waits for a number.
			for (int i = 0; i < appNames.length; i++) {
				if( expandConfig.configAppExpandRoleMaps.containsKey(appNames[i]) && !expandConfig.configAppExpandRoleMaps.get(appNames[i]).hosts.isEmpty())// 有扩容主机的应用
				{
				String command = startCmd + " expand " + appNames[i] + " -noui -instype ";
				allAppNameRel.put(appNames[i], new AppInstallCommand(command));
				}
			}
			appALLSize = allAppNameRel.size();
			// Drops names that the checked config defines neither as an app role nor as a cluster
			// role. appALLSize is recomputed afterwards.
			for (int i = 0; i < appNames.length; i++) {
				if (!expandConfig.configAppRoleMaps.containsKey(appNames[i]) && !expandConfig.configClusterRoleMaps.containsKey(appNames[i])) {
					allAppNameRel.remove(appNames[i]);
				}
			}
			appNameStrs="";
			// Rebuilds the list in dependency order. The trailing comma is cut off when
			// installAppNames is set.
			for (AppRolePO app : expandConfig.userAppClusterRoleOrder) {
				if (allAppNameRel.containsKey(app.appName)) {
					appNameStrs += app.appName + ",";
				}
			}
			writeExpandInstallLog("ready expand "+appNameStrs);
			installAppNames= appNameStrs.substring(0,appNameStrs.length() - 1);
			installStatus = "starting";
			writeExpandInstallLog("starting expand ");
			appALLSize = allAppNameRel.size();
			installThread = new InstallThread(expandConfig);
			installThread.setDaemon(true).setName("expandInstallApp").start();
			// Gives the worker time to set lockStarted. The listener's loop ends at once while
			// lockStarted is false.
			try {
				ToolUtil.sleep(200);
			} catch (Throwable e) {
			}
			new InstallThreadListener(expandConfig).setDaemon(true).setName("expandListener").start();
		}
	}

	/**
	 * Time of the last child output or launch, checked by the watchdog.
	 */
	static long activeTime = 0;

	/**
	 * The loop body runs once. Interrupt errors, including a missing thread, are only logged. The
	 * worker notices killed after the child's next output line and then destroys it. The status
	 * reads expandKilled at once.
	 */
	public static String stopExpandInstall() {
		killed = true;
		while (true) {
			try {
				installThread.interrupt();
			} catch (Throwable e) {
			    writeExpandInstallLog("kill "+ processAppName + " install process ");
				LogUtils.warn(LangConfig.getMsg("结束子线程",45),e);
			} finally {
				// 安装线程退出时自行释放 lockStarted
			}
			break;
		}
		installStatus = "expandKilled";
		return installStatus;
	}

	/**
	 * Current child process, shared so that the watchdog can destroy it.
	 */
	static Process proc = null;

	/**
	 * Number of watchdog restarts in the current run.
	 */
	static int deadTimes =0;
	/**
	 * Every 5 seconds, if no output has arrived for 600000 ms (10 minutes) while an application is
	 * running, destroys the child, interrupts the worker and starts a new worker on the same
	 * config. For example, a last activity at T and a check just after T+10 min cause a restart.
	 * The new worker skips applications already marked installed in allAppNameRel. After three
	 * restarts the watchdog waits 5 seconds and stops.
	 */
	public static class InstallThreadListener extends HasThread {
		final ClusterConfigPo clusterConfig;
		public InstallThreadListener(ClusterConfigPo clusterConfig) {
			this.clusterConfig = clusterConfig;
		}

		public void run() {
			deadTimes = 0;
			while (lockStarted && !killed) {
				long _activeTime = System.currentTimeMillis();
				try {
					if( deadTimes>=3 )
					{
						try {
							ToolUtil.sleep(5000);
						} catch (Throwable e) {
						}
						return;
					}
					if (_activeTime - activeTime > 600000 && processAppName != null) {
						deadTimes++;
						// Reset here so that the next restart needs another 10 silent minutes.
						activeTime = System.currentTimeMillis();
						writeExpandInstallLog("expand "+ processAppName + " process dead " +" begin to restart");
						try {
							proc.destroy();
						} catch (Throwable e) {
						}
						try {
							installThread.interrupt();
						} catch (Throwable e) {
							writeExpandInstallLog("expand "+ processAppName + " process dead " +" begin to restart");
							LogUtils.warn(LangConfig.getMsg("结束子线程",46),e);
						}
						writeExpandInstallLog("expand "+ processAppName + " restarting");
						installThread = new InstallThread(clusterConfig);
						installThread.setDaemon(true).setName("expandInstallApp").start();
					}
				} catch (Throwable e) {
				}
				try {
					ToolUtil.sleep(5000);
				} catch (Throwable e) {
				}
			}
		}
	}	
	public static class InstallThread extends HasThread {
	    
		/**
		 * Strips a "LEVEL [x][y]- N:" prefix and keeps group 4. For example, "INFO [main]-
		 * 12:started" is logged as "started".
		 */
		Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");
		final ClusterConfigPo clusterConfig;

		public InstallThread(ClusterConfigPo clusterConfig)
		{
			this.clusterConfig = clusterConfig;
		}
		/**
		 * Tries up to three times and returns true on the first exit code 0, recording the success
		 * in both maps and in the cache file. Double spaces are collapsed and the command is split
		 * on single spaces. The child runs in the install home without DEBUG in its environment,
		 * and its stderr is merged into stdout.
		 */
		boolean runCmd(AppRolePO app,String command) throws Exception
		{
			processAppName =app.appName;
			installStatus = "running";
			int reTryTimes = 0;
			
			if( SysConfig.isDebug )
			{
				// Added once, before the loop, so retries do not repeat the flag.
				command+=" -d";
			}
			while(reTryTimes < 3) {
				if (++reTryTimes>1) {
					writeExpandInstallLog("begin reExpand " +app.appName+ ": "	 + command);
				} else {
					writeExpandInstallLog("begin expand "+app.appName+": " + command);
				}
				errorMsg = null;
				ProcessBuilder pb = new ProcessBuilder(command.replaceAll("  ", " ").split(" "));
				String home = SysConfig.getInstallHome() ;
				pb.directory(new File(home));
				pb.environment().remove("DEBUG");
				pb.redirectErrorStream(true);
				// Reset before launch, so the watchdog's 10 minutes count from the start of the
				// process.
				activeTime = System.currentTimeMillis();
				proc = pb.start();
				BufferedInputStream in = null;
				BufferedReader br =null;
				try {
					in = new BufferedInputStream(proc.getInputStream());
					br = new BufferedReader(new InputStreamReader(in));
					String s = null;
					while ((s = br.readLine()) != null) {
						if (s.trim().equals(""))
							continue;
						activeTime = System.currentTimeMillis();
						Matcher m = logMach.matcher(s);
						if (m.matches()) {
							writeExpandInstallLog("expand "+ processAppName + ": "	+ m.group(4));
						} else {
							writeExpandInstallLog("expand "+ processAppName + ": " + s);
						}
						// Checked only when a line arrives, so a silent child is not stopped until
						// it prints or exits.
						if (killed) {
							try{
							proc.destroy();
							}catch (Throwable e) {
							}
							installStatus = "expandKilled";
							throw new IOException("expandKilled");
						}
					}
					int res = proc.waitFor();
					if (res == 0) {
						allAppNameRel.get(app.appName).installed = true;
						sucInsAppNameRel.put(app.appName,allAppNameRel.get(app.appName));
						writeInstallCacheFile();						
						writeExpandInstallLog("expand "+app.appName+" success:" + command);
						try{
							proc.destroy();
							}catch (Throwable e) {
							}
						proc = null;
						return true;
					}
					// On the third failure the thrown exception goes through the catch below,
					// which rethrows it. After the first and second failures the loop retries, and
					// exceptions from those attempts are dropped unless killed is set.
					if (reTryTimes>=3) {
						if( errorMsg==null )
						{
							// Status and message are set only if no earlier error message exists,
							// so the first recorded error is kept.
							installStatus = "expandError";
							errorMsg = "install "+ app.appName + " error";
						}
						writeExpandInstallLog("expand "+app.appName+" error:"+command);
						try{
							proc.destroy();
							}catch (Throwable e) {
							}
						throw new IOException("expand "+app.appName+" error:"+command );
					}					
					writeExpandInstallLog("expand "+app.appName+" error:"+command);
					try{
						proc.destroy();
						}catch (Throwable e) {
						}
				} catch (Exception e) {
					if (reTryTimes>=3 || killed) {
						if (errorMsg == null) {
								errorMsg = e.getMessage();
						}
						throw e;
					}
				} finally {
					// Closes the streams and destroys and clears the process after every attempt,
					// whether it passed or failed.
					br.close();
					in.close();
					if (proc != null) {
						proc.destroy();
						proc = null;
					}
				}
			}
			throw new IOException("expand "+app.appName+" unkown error:"+command );
		}
		/**
		 * Requires haproxy in every case, and keepalived too when any host is new. keepalived is
		 * moved to the front of the order and haproxy to the end. When both are present, haproxy
		 * runs first with install type 3|insType, for example 3|28 = 31. It is then marked not
		 * installed and removed from the cache, so the main loop runs it again last.
		 */
		void preprocess() throws Exception
		{
			AppRolePO ka = null;
			AppRolePO ha= null;
			for(AppRolePO appPo:expandConfig.userAppClusterRoleOrder )
			{
				if( appPo.appName.equals("haproxy") )
				{
					ha = appPo;
				}
				if( appPo.appName.equals("keepalived") )
				{
					ka = appPo;
				}
			}
			if( !newHosts.isEmpty() && ( ha==null || ka== null) )
				throw new ConfigException("Any host capacity expansion must be installed haproxy and keepalived ");
			if( ka!=null)
			{
				expandConfig.userAppClusterRoleOrder.remove(ka);
				expandConfig.userAppClusterRoleOrder.add(0,ka);
			}
			if( ha==null  )
				throw new ConfigException("Any app capacity expansion must be installed haproxy  ");
			else
			{
				expandConfig.userAppClusterRoleOrder.remove(ha);
				expandConfig.userAppClusterRoleOrder.add(ha);
			}
			if( ha!=null && ka!=null )
			{
				AppRolePO app =ha;
				String command =allAppNameRel.get(app.appName).command + (3|insType);
				runCmd(app,command);
				allAppNameRel.get(app.appName).installed = false;//重新安装
				sucInsAppNameRel.remove(app.appName);
				writeInstallCacheFile();					
			}
		}
		/**
		 * The lock on expandConfig makes a restarted worker wait until the interrupted worker
		 * leaves this block. appComSize counts every queued application reached, including skipped
		 * ones.
		 */
		public void run() {
			try {
				appComSize = 0;
				synchronized (expandConfig) {
					initInstallLog();
					lockStarted = true;
					installStatus = "starting";
					activeTime = System.currentTimeMillis();
					preprocess() ;
					for (AppRolePO app : expandConfig.userAppClusterRoleOrder) {
						if( !allAppNameRel.containsKey(app.appName)) //不属于扩容
						{
							continue;
						}
						appComSize++;
						if (allAppNameRel.get(app.appName).installed) {
							writeExpandInstallLog(app.appName+" aready installed  skiped");
							continue;
						}
						// A success cached from an earlier run is skipped unless force is set.
						if (!force && sucInsAppNameRel.containsKey(app.appName)	&& sucInsAppNameRel.get(app.appName).installed) {
							writeExpandInstallLog(app.appName
									+ " aready install successed ,if you want to reinstall ,"
									+ "Please pass parameter force=true or cleanCache url: /install/clearCache");
							continue;
						}
						String command = allAppNameRel.get(app.appName).command + insType;
						// In all-application mode, the first application run with an empty cache
						// adds "-clsinit init". The one run when the cache holds all but one adds
						// "-clsinit end". For example, with 4 queued and 3 cached, the remaining
						// application gets "end".
						if( isInstallAllApp && sucInsAppNameRel.size()==0)
						{
							writeExpandInstallLog("run cluster expand init on host["+clusterConfig.clusterHosts	.get(0).hostName+"]   "
									+clusterConfig.clusterExpandInitShell);
							command +=" -clsinit init";
						}
						else 
							if( isInstallAllApp && sucInsAppNameRel.size()==allAppNameRel.size()-1 )
						{
							command +=" -clsinit end";
						}							
						runCmd(app, command);
					}				
				}
				installStatus = "expandSuccess";
				// After an all-application run, uploads the cache file to each host's backup
				// directory with a yyyyMMdd date suffix, reusing one client per host name. Clients
				// are closed in both paths. An upload failure reaches the outer catch and turns
				// the status into expandError.
				if( isInstallAllApp )
				{
					Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
					try {
					for(ClusterConfigPo.HostPO host:clusterConfig.clusterHosts){
						IFileTransfer ftp  = sftp.get(host.hostName);
						if(ftp==null){ 
							ftp = DeployExec.getFtpClient(host.ip,host.rootPass);
							sftp.put(host.hostName, ftp);
						} 
						final String localFile = SysConfig.getWebAppDir()+File.separator +installCacheFile;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String remoteFile = ClusterConfigPo.InstallHostCfgBackDir +"/" + new File(localFile).getName()+"."+sdf.format(new Date(System.currentTimeMillis()));
						ftp.uploadFile(localFile, remoteFile);
					}					
					} catch (Throwable e) {
						for (String host: sftp.keySet()) {
							IFileTransfer ftp = sftp.get(host);
							if (ftp != null) {
								try {
									ftp.close();
								} catch (Throwable e2) {
								}
							}
						}
						sftp.clear();
						throw e;
					}
					for (String host: sftp.keySet()) {
						IFileTransfer ftp = sftp.get(host);
						if (ftp != null) {
							try {
								ftp.close();
							} catch (Throwable e2) {
							}
						}
					}
					sftp.clear();
				}
			} catch (Throwable e) {
				writeExpandInstallLog("expand error:" + StringUtils.printStackTrace(e));
				if (errorMsg == null) {
					errorMsg = e.getMessage();
				}
				installStatus = "expandError";
				return;
			} finally {
				closeInstallLog();
				lockStarted = false;
			}
		}
	}

	/**
	 * Append stream to expand.log in the web resource directory, opened lazily and reset to null
	 * on close.
	 */
	static String logFile = null;
	static OutputStream out = null;

	/**
	 * The path is resolved once. A "file:" prefix is cut while the leading slash is kept, so
	 * "file:/x/" becomes "/x/". Each reopening appends five blank lines as a separator. An open
	 * failure is ignored and leaves out null.
	 */
	public static void initInstallLog() {
		if (logFile == null) {
			String webDir = DaemonMaster.master.uiServer.web.getResourceBase();
			if (webDir.startsWith("file:/")) {
				webDir = webDir.substring(5);
			}
			if (!webDir.endsWith("/") && !webDir.endsWith("\\")) {
				webDir += File.separator;
			}
			logFile = webDir + "expand.log";
			LogUtils.info("installLogFile=" + logFile);
		}
		try {
			if (out == null) {
				out = new FileOutputStream(logFile, true);
				out.write("\n\n\n\n\n".getBytes());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pushes the message to the web socket first and then appends a timestamped line. Any failure
	 * closes the stream, so the next call reopens it.
	 */
	public static void writeExpandInstallLog(String msg) {
		initInstallLog();
		try {
			DeployLogsWebSocket.pushMessage(msg);
			out.write(DateUtils.format(new Date(System.currentTimeMillis()))
					.getBytes());
			out.write(" ".getBytes());
			out.write(msg.getBytes());
			out.write("\n".getBytes());
		} catch (Throwable e) {
			closeInstallLog();
		}
	}

	/**
	 * Sets the stream to null even if close fails, so the next initInstallLog opens a fresh
	 * stream.
	 */
	public static void closeInstallLog() {
		try {
			if (out != null)
				out.close();
		} catch (Throwable e) {
		}
		out = null;
	}
}
