/*
 * Serves the installer's HTTP endpoints under a path prefix (default "/config/"), and doHttp picks
 * a handler by exact request URI. The "set" route parses a JSON description of nodes, roles and
 * options into a ClusterConfigPo loaded from a template chosen by node count, fills its env map
 * and writes the user config file. The "get", "getAppList" and "getInstallInfo" routes read a
 * template or an installed cluster.cfg (fetched from a host by file transfer) and return JSON. The
 * "hareset" route pushes a haproxy user config and runs its reset script over ssh, and "ssh" runs
 * a command on parsed hosts, either inline or in a daemon thread, through the master's lazily
 * created deployExec.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.enterprisedt.net.ftp.FTPException;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.SystemUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.IFileTransfer;

/**
 * 配置get set
 *
 */
public class ConfigServlet extends ServiceReqHandler {

	private static final long serialVersionUID = -8038285904274579260L;
	/**
	 * Sub-handlers keyed by full request URI; doHttp forwards to one only after none of the
	 * built-in routes matched.
	 */
	private Map<String, ServiceReqHandler> servletMap = new HashMap<String, ServiceReqHandler>();

	/**
	 * Prefix joined to each route name in doHttp, e.g. "/config/" + "set" must equal the request
	 * URI "/config/set" exactly.
	 */
	final String parPath;
	public void init(DaemonMaster daemonMaster, String parPath) {
	}

	/**
	 * Uses the "/config/" prefix and the static DaemonMaster.master, so that master must already
	 * be assigned when this runs.
	 */
	public ConfigServlet() {
		this.parPath = "/config/";
		this.master = DaemonMaster.master;
	}
	public ConfigServlet(DaemonMaster daemonMaster, String parPath) throws IOException {
		this.parPath = parPath;
		this.master = daemonMaster;
		init(daemonMaster, parPath);
	}

	/**
	 * Loads a fresh ClusterConfigPo from the file SysConfig maps to mod, which callers pass as a
	 * node count or as 3 for the general template. If that file is absent it retries with mod 3,
	 * e.g. mod 5 with no file for 5 reads the mod-3 file. If the mod-3 file is also absent it logs
	 * a warning and throws IOException, so callers get either a populated object or an exception.
	 */
	public ClusterConfigPo reSetConfig(int mod) throws IOException {
		ClusterConfigPo clusterConfig = new ClusterConfigPo();
		synchronized (clusterConfig) {
			clusterConfig = new ClusterConfigPo();
			String configFileName = SysConfig.getConfigFile(mod);

			File cfgFile = new File(configFileName);
			if (!cfgFile.exists() || !cfgFile.isFile()) {
				mod = 3;

				configFileName = SysConfig.getConfigFile(mod);
				cfgFile = new File(configFileName);
			}
			if (cfgFile.exists() && cfgFile.isFile()) {
				AppConfig.readInit(clusterConfig, configFileName);
			} else {
				LogUtils.warn(LangConfig.getMsg("用户配置文件不存在:",1)+ configFileName);
				if (mod > 0) {
					throw new IOException(LangConfig.getMsg("用户配置模板文件不存在:",2) + configFileName);
				}
				AppConfig.readInit(clusterConfig);
			}
		}
		return clusterConfig;
	}

	/**
	 * Takes the JSON from the "body" parameter, or else from the request reader with lines joined
	 * by "\n". The reader is drained even when the parameter is present. If both are empty it
	 * returns an error string instead of throwing.
	 */
	public String setConfig(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String config = request.getParameter("body");
		StringBuffer sb = new StringBuffer();
		BufferedReader bufReader = request.getReader();
		for (String buf = bufReader.readLine(); buf != null; buf = bufReader.readLine()) {
			sb.append(buf);
			sb.append("\n");
		}
		bufReader.close();

		if (config == null || config.equals("")) {
			config = sb.toString();
			if (config == null || config.equals("")) {
				return "error:parameter body is null";
			}
		}
		// 日志中隐藏节点密码
		LogUtils.info("submit config: " + config.replaceAll("(\"password\"\\s*:\\s*\")[^\"]*\"", "$1******\""));
		// The body must be a JSON object. Parse failures propagate to the caller before any config
		// state is built.
		@SuppressWarnings("unchecked")
		Map<String, Object> confs = InstallConstant.objectMapper.readValue(
				config, Map.class);
		return setConfig(confs);
	}

	/**
	 * Rebuilds the user cluster config from the submitted map and writes it to
	 * SysConfig.getConfigFile(), returning "ok". The steps run in order: validate virtualIP and
	 * nodes, load the template sized by node count, derive paths, clear and rebuild hosts and
	 * roles from the nodes, fill env, apply per-role overrides, run the keepalived check, then
	 * write ipconf and the config file. Any ConfigException or IOException stops the run before
	 * the file is written.
	 */
	@SuppressWarnings("unchecked")
	public String setConfig(Map<String, Object> confs) throws IOException {
		// Defaults to "/sobeyhive". A trailing slash is stripped below, so "/opt/hive/" becomes
		// "/opt/hive" and the app path becomes "/opt/hive/app".
		String install_path = getMapValue(confs, "install_path",
				"/sobeyhive");
		String virtualIP = getMapValue(confs, "virtualIP", "");
		if(virtualIP.equals("")) {
			throw new ConfigException(LangConfig.getMsg("配置错误:虚拟IP不能为空",3));
		}
		List<Map<String, Object>> nodeList =  (List<Map<String, Object>>) super.getMapObject(confs, "nodes");
		if (nodeList == null || nodeList.size()==0) {
			throw new ConfigException(LangConfig.getMsg("配置错误:节点配置必需大于0",4));
		}
		// The node count selects the template, e.g. three nodes call reSetConfig(3), which falls
		// back to the mod-3 file if no file exists for that count.
		int templSize = nodeList.size();
		ClusterConfigPo clusterConfig = reSetConfig(templSize);

		if (install_path.endsWith("/")) {
			install_path = install_path.substring(0, install_path.length()-1);
		}
		// Keeps the template's value when the request has no userHostNameDefine.
		clusterConfig.userHostNameDefine = Convert.toString(super.getMapObject(confs, "userHostNameDefine"), clusterConfig.userHostNameDefine);
		clusterConfig.appInstallBasePath = install_path;

		// The source path is overridden only when app_src is present; otherwise the template value
		// stays.
		String src_path = getMapValue(confs, "app_src", null);
		if(src_path!=null) {
			clusterConfig.appInstallSrcPath = src_path;
		}

		clusterConfig.appInstallAppPath = clusterConfig.appInstallBasePath
				+ "/app";
		clusterConfig.appInstallDataPath = clusterConfig.appInstallBasePath
				+ "/data";
		clusterConfig.appInstallLogsPath = clusterConfig.appInstallBasePath
				+ "/logs";

		//remove最新配置中不存在的节点
		clusterConfig.clusterHosts.clear();;
		// Template hosts and selected roles are dropped so that only nodes and roles in this
		// request survive.
		clusterConfig.clusterHostIpMaps.clear();
		clusterConfig.clusterHostNameMaps.clear();
		clusterConfig.userAppRoles.clear();
		clusterConfig.userClusterRoles.clear();

		// These record role names already added, so each role enters userAppRoles or
		// userClusterRoles once while its hosts list keeps growing per node.
		List<String> cfgAppList  = new ArrayList<String>();
		List<String> cfgClsList  = new ArrayList<String>();
		// Collects one docker --add-host option per node, using placeholders indexed by node
		// position rather than literal names and IPs.
		String DOCKER_NETWORK_HOSTS_ENV = "";
		// Empties every template role's hosts, or creates the list, so later adds and the appHosts
		// clear below never start from template hosts or hit a null list.
		for (UserAppRolePO app: clusterConfig.configAppRoles) {
			if(app.hosts!=null) {
				app.hosts.clear();
			}else {
				app.hosts = new ArrayList<String>();
			}
		}
		for (UserClusterRolePO app: clusterConfig.configClusterRoles) {
			if(app.hosts!=null) {
				app.hosts.clear();
			}else {
				app.hosts = new ArrayList<String>();
			}
		}
		for (int i=0; i<nodeList.size(); i++) {
			Map<String, Object> nodeConfig = nodeList.get(i);
			HostPO host = new HostPO();
			host.hostName = getMapValue(nodeConfig, "hostName", "");
			host.ip = getMapValue(nodeConfig, "ipAddress", "");
			host.rootPass = getMapValue(nodeConfig, "password", "");
			// Only hostName is required; ip and password may be empty. A repeated hostName or ip
			// makes the name or IP map keep the later node.
			if( host.hostName.equals("")) {
				throw new ConfigException(LangConfig.getMsg("配置错误:节点",5)+host+LangConfig.getMsg("配置不完整",6));
			}
			clusterConfig.clusterHosts.add(host);
			clusterConfig.clusterHostNameMaps.put(host.hostName, host);
			clusterConfig.clusterHostIpMaps.put(host.ip, host);

			// For two nodes the result is "--add-host=${HOST_NAME_0}:${HOST_IP_0}
			// --add-host=${HOST_NAME_1}:${HOST_IP_1} ", ending with a trailing space.
			DOCKER_NETWORK_HOSTS_ENV += "--add-host=${HOST_NAME_"+i+"}:${HOST_IP_" + i +"} ";
			// 节点应用处理
			Map<String, Object> appConfig = (Map<String, Object>)nodeConfig.get("config");
			// The node's "config" maps a role name to its params. A role gets this host only when
			// the template knows the name and "checked" is true. A name found in both the app and
			// cluster role maps is added to both.
			if (appConfig!=null && appConfig.size()>0) {
				for (String appName: appConfig.keySet()) {
					Map<String, Object> appParams = (Map<String, Object>) (appConfig.get(appName));
					if( clusterConfig.configAppRoleMaps.containsKey(appName) && Convert.toBool(appParams.get("checked"),false)) {
						UserAppRolePO userAppPo = clusterConfig.configAppRoleMaps.get(appName);
						if( ! cfgAppList.contains(appName)) {
							cfgAppList.add(appName);
							clusterConfig.userAppRoles.add(userAppPo);
							// On the first node that selects the role, its hosts list is replaced,
							// so only nodes from this request are listed.
							userAppPo.hosts = new ArrayList<String>();
						}
						userAppPo.hosts.add(host.hostName);
					}
					if( clusterConfig.configClusterRoleMaps.containsKey(appName) && Convert.toBool(appParams.get("checked"),false)) {
						UserClusterRolePO userAppPo = clusterConfig.configClusterRoleMaps.get(appName);
						if( ! cfgClsList.contains(appName)) {
							cfgClsList.add(appName);
							clusterConfig.userClusterRoles.add(userAppPo);
							userAppPo.hosts = new ArrayList<String>();
						}
						userAppPo.hosts.add(host.hostName);
					}
				}
			}
		}

		// env always starts from the template's envStr JSON, and the request values below are
		// layered on top of it.
		clusterConfig.env = InstallConstant.objectMapper.readValue(
				clusterConfig.envStr, Map.class);
		clusterConfig.hostInitShell = Convert.toString(clusterConfig.conf.get("host.install.init.shell"),clusterConfig.hostInitShell);
		clusterConfig.hostEnvShell = Convert.toString(clusterConfig.conf.get("host.install.env.shell"),clusterConfig.hostEnvShell);

		clusterConfig.env.put("NEBULA_VIP", virtualIP);
		clusterConfig.env.put("DOCKER_NETWORK_NAME", "hivenet");
		clusterConfig.env.put("DOCKER_NETWORK_HOSTS", DOCKER_NETWORK_HOSTS_ENV);

		// Precedence is the request value, then the template env, then "false". The FIREWALLD and
		// LVS entries below follow the same order.
		clusterConfig.env.put("INSTALL_DNS", Convert.toString(super.getMapObject(confs, "INSTALL_DNS"), Convert.toString(clusterConfig.env.get("INSTALL_DNS"),"false")));
		if(virtualIP==null || virtualIP.trim().isEmpty() || virtualIP.equals("127.0.0.1") || !virtualIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			clusterConfig.env.put("NEBULA_VIP", "127.0.0.1");
			clusterConfig.env.put("INSTALL_DNS", "true");//虚拟ip指向本机, 必需dns
		}
		clusterConfig.env.put("INSTALL_FIREWALLD", Convert.toString(super.getMapObject(confs, "INSTALL_FIREWALLD"), Convert.toString(clusterConfig.env.get("INSTALL_FIREWALLD"),"false")));
		clusterConfig.env.put("INSTALL_LVS", Convert.toString(super.getMapObject(confs, "INSTALL_LVS"), Convert.toString(clusterConfig.env.get("INSTALL_LVS"),"false")));
		// PRODUCT_DOMAIN precedence is request PRODUCT_DOMAIN, then request productDomain, then
		// the template env value, then "".
		String cdomain = clusterConfig.env.get("PRODUCT_DOMAIN");
		cdomain = cdomain != null && !cdomain.isEmpty() ? cdomain : "";
		String productDomain = getMapValue(confs, "productDomain",cdomain);
		String PRODUCT_DOMAIN= getMapValue(confs, "PRODUCT_DOMAIN", "");
		clusterConfig.env.put("PRODUCT_DOMAIN", PRODUCT_DOMAIN.isEmpty()?productDomain:PRODUCT_DOMAIN);
		PRODUCT_DOMAIN = clusterConfig.env.get("PRODUCT_DOMAIN");
		// This runs after the virtual-IP rule, so an empty domain turns INSTALL_DNS off even when
		// the VIP was forced to 127.0.0.1.
		if(PRODUCT_DOMAIN.isEmpty()) {
			clusterConfig.env.put("INSTALL_DNS", "false");//没有定义域名， 不指定安装本地dns
		}

		if( clusterConfig.clusterHosts.size()==0) {
			throw new IOException(LangConfig.getMsg("未配置安装主机",7));
		}
		// At least one checked application role is required; selected cluster roles alone are not
		// enough.
		if( clusterConfig.userAppRoles.size()==0) {
			throw new IOException(LangConfig.getMsg("未配置安装应用",8));
		}

		// 应用处理
		Map<String, Object> appCfgs = (Map<String, Object>)super.getMapObject(confs, "appRoles");
		// Optional per-role overrides keyed by role name. A name absent from both template role
		// maps is rejected before anything else is applied for it.
		if (appCfgs != null) {
			for ( String appName : appCfgs.keySet()) {
				Map<String, Object> appConfig = (Map<String, Object>)( appCfgs.get(appName));
				if( !clusterConfig.configAppRoleMaps.containsKey(appName)  && !clusterConfig.configClusterRoleMaps.containsKey(appName)) {
					throw new IOException(LangConfig.getMsg("参数错误： 初始化配置中不存在应用 [",9) + appName +LangConfig.getMsg("] 的安装配置信息",10));
				}
				if( clusterConfig.configAppRoleMaps.containsKey(appName)) {
					UserAppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);

					// 版本
					String appVersion = getMapValue(appConfig, "version", "");
					if(appVersion!=null && !appVersion.equals("")) {
						appPo.version = appVersion;
					}
					// A comma-separated appHosts value replaces the hosts taken from the nodes.
					// Entries are not trimmed, so "a, b" fails unless a host is literally named "
					// b".
					String appHosts = getMapValue(appConfig, "appHosts", "");
					if(appHosts!=null && !appHosts.equals("")) {
						appPo.hosts.clear();
						String[] appHostList = appHosts.split(",");
						for (String hostName: appHostList) {
							if( !clusterConfig.clusterHostNameMaps.containsKey(hostName)) {
								throw new ConfigException(LangConfig.getMsg("配置错误: ",11)+appName + LangConfig.getMsg("应用安装主机",12) + hostName + LangConfig.getMsg("不在主机配置列表[",13) + nodeList + LangConfig.getMsg("]中 ",14));
							}
							appPo.hosts.add(hostName);
						}
					}
					// Each entry under "appConfig" is stored into the role's config map, keyed by
					// file name, with "" as the fallback value.
					Map<String, Object> appFiles = (Map<String, Object>)appConfig.get("appConfig");
					if (appFiles != null) {
						for ( String fileName : appFiles.keySet()) {
							appPo.config.put(fileName, getMapValue(appFiles, fileName , ""));
						}
					}
				}

				if( clusterConfig.configClusterRoleMaps.containsKey(appName)) {
					UserClusterRolePO appPo = clusterConfig.configClusterRoleMaps.get(appName);

					// 版本
					String appVersion = getMapValue(appConfig, "version", "");
					if(appVersion!=null && !appVersion.equals("")) {
						appPo.version = appVersion;
					}
					String appHosts = getMapValue(appConfig, "appHosts", "");
					if(appHosts!=null && !appHosts.equals("")) {
						appPo.hosts.clear();
						String[] appHostList = appHosts.split(",");
						for (String hostName: appHostList) {
							if( !clusterConfig.clusterHostNameMaps.containsKey(hostName)) {
								throw new ConfigException(LangConfig.getMsg("配置错误: ",15)+appName+LangConfig.getMsg("要安装应用的主机",16)+hostName+LangConfig.getMsg("不在主机配置列表[",17)+nodeList+LangConfig.getMsg("]中 ",18));
							}
							appPo.hosts.add(hostName);
						}
					}

					//复用数据不替换
					if(! clusterConfig.configAppRoleMaps.containsKey(appName)) {
						Map<String, Object> appFiles = (Map<String, Object>)appConfig.get("appConfig");
						if (appFiles != null) {
							for ( String fileName : appFiles.keySet()) {
								appPo.config.put(fileName, getMapValue(appFiles, fileName , ""));
							}
						}
					}
				}

			}
		}

		UserAppRolePO ka = clusterConfig.configAppRoleMaps.get("keepalived");
		if (ka != null && !ka.hosts.isEmpty() && virtualIP.equals("127.0.0.1")) {
			throw new ConfigException("虚拟IP指定为127.0.0.1 不能安装keepalived服务");
		}

		//keepalived 主备配置
		AppConfig.configKaDns(clusterConfig);
		buildIpconf(confs);
		// Only keys listed in ClusterConfigPo.reservedAttrbuteKeys are copied; other keys in the
		// map are ignored.
		if(confs.containsKey("reservedAttrbute")) {
			Map<String, String> reserveMap= (Map<String, String>) confs.get("reservedAttrbute");
			for(String key:ClusterConfigPo.reservedAttrbuteKeys) {
				if(reserveMap.containsKey(key)) {
					clusterConfig.conf.put(key, reserveMap.get(key));
				}
			}
		}
		LogUtils.info(LangConfig.getMsg("配置应用：",19) + cfgAppList);
		LogUtils.info(LangConfig.getMsg("配置集群应用：",20) + cfgClsList);
		// Any previous user config file is removed before the new one is written.
		String configFileName = SysConfig.getConfigFile();
		if (new File(configFileName).exists()) {
			new File(configFileName).delete();
		}
		clusterConfig.writeUserConfig(configFileName);
		return "ok";
	}

	/**
	 * Writes the request's "ipconf" string verbatim to <installHome>/bin/install/ipconf.xml. A
	 * missing or empty value writes nothing. A write failure is logged and rethrown wrapped in a
	 * new IOException.
	 */
	public static void buildIpconf(Map<String, Object> confs) throws IOException {
		String ipconfxml = Convert.toString(confs.get("ipconf"),"");
		if(!ipconfxml.equals("")){
			String ipconf = SysConfig.getInstallHome()+File.separator+"bin"+File.separator+"install"+File.separator+"ipconf.xml";
			try {
				SysConfig.writeFile(ipconf, ipconfxml);
			} catch (IOException e) {
				LogUtils.error(LangConfig.getMsg("写ip配置文件",21)+ipconf+LangConfig.getMsg("异常:",22) +e.getMessage());
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds the JSON for the get and getInstallInfo routes. Selected role lists are reduced to
	 * names, while template role lists go out whole. The host list appears under two keys, and
	 * reservedAttrbute holds only the reserved keys that are present.
	 */
	private String getConfigJson(ClusterConfigPo clusterConfig)
			throws IOException {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("appInstallSrcPath", clusterConfig.appInstallSrcPath);
		config.put("appInstallBasePath", clusterConfig.appInstallBasePath);
		config.put("installHostList", clusterConfig.clusterHosts);
		config.put("configAppRoles", clusterConfig.configAppRoles);
		config.put("userAppRoles", getAppRoleNames(clusterConfig.userAppRoles));
		config.put("configAppClusterRoles", clusterConfig.configClusterRoles);
		config.put("userClusterRoles", getAppRoleNames(clusterConfig.userClusterRoles));
		config.put("NEBULA_VIP", clusterConfig.env.get("NEBULA_VIP"));
		config.put("PRODUCT_DOMAIN", clusterConfig.env.get("PRODUCT_DOMAIN"));
		config.put("userHostNameDefine", clusterConfig.userHostNameDefine);

		config.put("app.install.host.list", clusterConfig.clusterHosts);
		config.put("configAppExpandRoleMaps", clusterConfig.configAppExpandRoleMaps);
		config.put("configAppUpgradRoleMaps", clusterConfig.configAppUpgradRoleMaps);

		Map<String, String> reserveMap = new HashMap<String, String>();
		for(String key:ClusterConfigPo.reservedAttrbuteKeys) {
			if(clusterConfig.conf.containsKey(key)) {
				reserveMap.put(key, clusterConfig.conf.get(key));
			}
		}
		config.put("reservedAttrbute", reserveMap);
		return InstallConstant.objectMapper.writeValueAsString(config);
	}
	@SuppressWarnings("unused")
	private String getConfig(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
        // The "tmpl" parameter picks the template, with 3 as the fallback when it is absent.
        int mod = Convert.toInt(request.getParameter("tmpl"),3);
        ClusterConfigPo clusterConfig = reSetConfig(mod);
		return getConfigJson(clusterConfig);
	}

	public static String getInstallConfigFile(String hostIp, String rootPass) {
		// Defaults the remote file to cluster.cfg under ClusterConfigPo.InstallHostCfgBackDir.
		return getInstallConfigFile(hostIp, rootPass, ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg");
	}
	public static String getInstallConfigFile(String hostIp, String rootPass, String fileName) {
		try {
			// Uses the non-throwing mode and also swallows any IOException, so every failure
			// surfaces as null.
			return getInstallConfigFile(hostIp, rootPass, fileName,false);
		} catch (IOException e) {
			return null;
		}
	}
	@SuppressWarnings("resource")
	public static String getInstallConfigFile(String hostIp, String rootPass, String fileName, boolean thable) throws IOException {
		IFileTransfer ftp = null;
		try {
			if(DaemonMaster.master !=null && ( DaemonMaster.master.hostName.equals(hostIp) || DaemonMaster.master.hostIP.equals(hostIp))) {
				if(new File(fileName).exists()) {
					return fileName;
				}
			}
			ftp = DeployExec.getFtpClient(hostIp, rootPass);
			String localInstalledCfgFile = SysConfig.getTempDir()+File.separator+(new File(fileName)).getName()+".rmt";
			File tmpFile = new File(localInstalledCfgFile);
			if( tmpFile.exists()) {
				tmpFile.delete();
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("localfile", localInstalledCfgFile);
			param.put("remotefile",fileName);
			if(! ftp.exist(fileName)) {
				return null;
			}
			if( ! ftp.downloadOverwriteFile(param)) {
				throw new IOException(LangConfig.getMsg("从服务器[",23)+hostIp+LangConfig.getMsg("]下载安装信息异常",24)+"： "+fileName);
			}
			return localInstalledCfgFile;
		} catch (IOException e) {
			LogUtils.error(LangConfig.getMsg("从服务器[",25)+hostIp+LangConfig.getMsg("]下载文件",26)+"： "+fileName+"\n caused:"+e.getMessage());
			if(thable) {
				throw e;
			}
		} finally {
			try {
				if (ftp != null) {
					ftp.close();
				}
			} catch (FTPException e1) {
			}
			ftp = null;
		}
		return null;
	}
	/**
	 * Uses either the host and pass parameters or a hostList JSON array of {host, rootpass}; with
	 * hostList, the first host that yields a file wins. The file is parsed with AppConfig.readInit
	 * into a fresh ClusterConfigPo and returned as getConfigJson output.
	 */
	private String getInstallInfo(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String host = Convert.toString(request.getParameter("host"),null);
		String pass = Convert.toString(request.getParameter("pass"),null);
		String localInstalledCfgFile = null;
		if(host==null || pass==null) {
			//主机信息
			String hostList = Convert.toString(request.getParameter("hostList"),null);
			if(hostList==null || hostList.equals("")) {
				LogUtils.error(LangConfig.getMsg("请传入参数",29)+" hostList "+ LangConfig.getMsg("类型 ",30)+"json：  [{'host':'ip','rootpass':'pass'}]");
				throw new IOException(LangConfig.getMsg("请传入主机host密码pass参数",31) + LangConfig.getMsg("或者列表参数 hostList", 32) + LangConfig.getMsg(" 类型", 33)+" json： [{'host':'ip','rootpass':'pass'}]");
			}
			List<?> confs = (List<?>)InstallConstant.objectMapper.readValue(hostList, List.class);
			for(Object object : confs) {
				@SuppressWarnings("unchecked")
				Map<String, Object> hostCfg = (Map<String, Object>)object;
				String hostIp = getMapValue(hostCfg, "host" , "");
				String hostPass = getMapValue(hostCfg, "rootpass" , "");
				localInstalledCfgFile = getInstallConfigFile(hostIp, hostPass);
				if(localInstalledCfgFile!=null) {
					break;
				}
			}
		} else {
			localInstalledCfgFile = getInstallConfigFile(host, pass);
			if(localInstalledCfgFile==null) {
				throw new IOException(LangConfig.getMsg("从服务器[",27)+host+LangConfig.getMsg("]下载安装信息异常",28)+ "： "+ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg ");
			}
		}
		if(! (new File(localInstalledCfgFile)).exists()) {
			String ermsg =  LangConfig.getMsg("已安装的配置文件不存在： ",34)+localInstalledCfgFile;
			LogUtils.error(ermsg);
			throw new IOException(ermsg);
		}
		ClusterConfigPo clusterConfig = new ClusterConfigPo();
		AppConfig.readInit(clusterConfig, localInstalledCfgFile);
		return getConfigJson(clusterConfig);
	}

	/**
	 * Returns role names in list order.
	 */
	public static List<String> getAppRoleNames(List< ? extends AppRolePO> apps) {
		List<String> names  = new ArrayList<String>();
		for(Object obj: apps) {
			names.add( ((AppRolePO)obj).appName );
		}
		return names;
	}
	/**
	 * Returns the map's keys in its iteration order.
	 */
	public static List<String> getAppRoleNames(Map< String, ? extends AppRolePO> apps) {
		List<String> names  = new ArrayList<String>();
		for(String key: apps.keySet()) {
			names.add( key );
		}
		return names;
	}

	/**
	 * Routes are tested in the order below. set, and any URI no route or servletMap entry handles,
	 * are refused with IOException while checkRuuning() reports an install in progress. get,
	 * hareset, ssh and the info routes have no such check.
	 */
	@Override
	public String doHttp(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String path = request.getRequestURI();
		if (path.equals(parPath+"set")) { // config/set
			if(checkRuuning()) throw new IOException("已经启动安装,不可再修改配置 ");
			return setConfig(request, response);
		}

		if (path.equals(parPath+"get")) {
			return getConfig(request, response);
		}

		if (path.equals(parPath+"hareset")) {
			 return resetHa(request, response);
		}
		if (path.equals(parPath+"getServerInfo")) {
			 // Returns the hostname, then all system properties and environment variables, with
			 // each comma replaced by a comma and newline to give roughly one entry per line.
			 String res=  "hostname" +SystemUtil.execResult("hostname");
			 res += "=============pro===========\n"+System.getProperties().toString().replace(",", ",\n");
			 res += "=============env===========\n"+System.getenv().toString().replace(",", ",\n");
			 return res;
		}
		if (path.equals(parPath+"getInstallInfo")) {
			 return getInstallInfo(request, response);
		}

		if (path.equals(parPath+"ssh")) {
			 return ssh(request, response);
		}
		if (path.equals(parPath+"getAppList")) {
			ClusterConfigPo clusterConfig = reSetConfig(3);
			Map<String, Object> config = new HashMap<String, Object>();
			String appListStr = "";
			for(UserAppRolePO ap: clusterConfig.configAppRoles) {
				appListStr += "," + ap.appName;
			}
			// Dropping everything up to the first comma removes the leading one, e.g. ",a,b"
			// becomes "a,b". An empty list gives "" because indexOf returns -1 and the substring
			// starts at 0.
			config.put("appList", appListStr.substring(appListStr.indexOf(",")+1));

			appListStr = "";
			for(UserClusterRolePO ap: clusterConfig.configClusterRoles) {
				appListStr += "," + ap.appName;
			}
			config.put("clusterList", appListStr.substring(appListStr.indexOf(",")+1));

			return InstallConstant.objectMapper.writeValueAsString(config);
		}
		// Fallback to registered sub-handlers. An unmatched URI ends in ConfigException, or in
		// IOException while an install is running.
		if(this.servletMap.containsKey(path)){
			return servletMap.get(path).doHttp(request, response);
		}
		if(checkRuuning()) throw new IOException("已经启动安装,不可再修改配置 ");
		throw new ConfigException("not supppot url:"+path);

	}
	/**
	 * Reads the body the same way setConfig does and writes it to a temp user_define.cfg. It
	 * uploads that file to /etc/haproxy on the first haproxy host of the installed config, runs
	 * /bin/cmd.sh scp on that host, then runs haproxy_reset.sh with "true". Only the reset
	 * script's exit code is checked. Any Throwable, including a missing haproxy role, comes out as
	 * IOException, and all opened clients are closed with their errors ignored.
	 */
	private String resetHa(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
		Map<String,SshClient> sshClient = new HashMap<String,SshClient>();
		try {
			 String config = request.getParameter("body");
				StringBuffer sb = new StringBuffer();
				BufferedReader bufReader = request.getReader();
				for (String buf = bufReader.readLine(); buf != null; buf = bufReader.readLine()) {
					sb.append(buf);
					sb.append("\n");
				}
				bufReader.close();

				if (config == null || config.equals("")) {
					config = sb.toString();
					if (config == null || config.equals("")) {
						return "error:parameter body is null";
					}
				}
				LogUtils.info("hareset config: " + config);

				ClusterConfigPo clusterConfig = new ClusterConfigPo();
				// Reads the installed cluster config rather than a template; an empty host list
				// means nothing was read.
				AppConfig.readClusterConfig(clusterConfig);
				if(clusterConfig.clusterHosts.isEmpty()) {
					throw new IOException("not read install configs ");
				}
				String localTempDir = SysConfig.getTempDir();
				String hatmpFile = localTempDir+File.separator +"user_define.cfg";
				SysConfig.writeFile(hatmpFile, config);
				String hostName= clusterConfig.configAppRoleMaps.get("haproxy").hosts.get(0);
				HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);

				IFileTransfer ftp = sftp.get(host.hostName);
				if(ftp==null) {
					ftp = DeployExec.getFtpClient(host.ip, host.rootPass);
					sftp.put(host.hostName, ftp);
				}
				boolean upres = ftp.uploadFile(hatmpFile, "/etc/haproxy/user_define.cfg" , 0);
				if(!upres) {
					throw new IOException("upload ha user config to hsot:"+host.hostName +" failed " + hatmpFile+" ==>/etc/haproxy/user_define.cfg");
				}
				SshClient ssh = sshClient.get(host.hostName);
				if(ssh==null) {
					ssh = DeployExec.getSshClient(host);
					if(ssh==null) {
						throw new IOException("ssh failed:"+host);
					}
					sshClient.put(host.hostName, ssh);
				}
				int res = ssh.run("/bin/cmd.sh scp "+host.hostName+":/etc/haproxy/user_define.cfg /etc/haproxy/user_define.cfg");
				String haCmdFile = clusterConfig.appInstallAppPath+"/install/haproxy/haproxy_reset.sh";
				res = ssh.run(haCmdFile + " true");
				if(res!=0) {
					throw new IOException(" user ha config failed: "+haCmdFile);
				}
		} catch (Throwable e) {
			throw new IOException(e);
		}finally {
			for(String host: sftp.keySet()) {
				IFileTransfer ftp =sftp.get(host);
				if(ftp!=null)try {
					ftp.close();
				} catch (Throwable e) {
				}
			}
			for(String host: sshClient.keySet()) {
				SshClient ssh = sshClient.get(host);
				if(ssh!=null)try {
					ssh.close();
				} catch (Throwable e) {
				}
			}
		}
		return "OK";
	}
	/**
	 * Uses the parsed request body when there is one; otherwise it builds the params from the
	 * host, cmd and sync query parameters.
	 */
	private String ssh(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> params = getBody(request);
		if (params == null) {
			params = new HashMap<String, Object>();
			String host = request.getParameter("host");
			if(host!=null) {
				params.put("host", host);
			}
			String cmd = request.getParameter("cmd");
			if(cmd!=null) {
				params.put("cmd", cmd);
			}
			String sync = request.getParameter("sync");
			if(sync!=null) {
				params.put("sync", sync);
			}
		}
		return sshCmd(params);
	}

	/**
	 * Needs non-blank host and cmd, otherwise it throws ParamsException("params error"). sync
	 * defaults to true, but more than one parsed host forces async. A sync run collects
	 * single-host output through the callback and returns "exec <cmd> res=<code> output:...". An
	 * async run returns at once while a daemon thread runs the command and only logs failures.
	 */
	public String sshCmd(Map<String, Object> params)
			throws IOException {
		final String hostStr = SysConfig.getMapValue(params, "host", "");
		if (hostStr != null && !hostStr.trim().isEmpty()) {
			final String cmd = SysConfig.getMapValue(params, "cmd", "");
			if (cmd != null && !cmd.trim().isEmpty()) {
				boolean sync = Convert.toBool(SysConfig.getMapValue(params, "sync", "true"),true);
				final LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
				boolean locked = false;
				try {
					if(master.deployExec==null) {
						master.deployExec = new DeployExec(master);
					}
					boolean isInitLocal = master.deployExec.isInitLocal;
					// parseHost runs with isInitLocal forced true, and the previous flag is
					// restored right after it.
					master.deployExec.isInitLocal = true;
					final List<HostPO> hostPos = master.deployExec.parseHost(hostStr);
					master.deployExec.isInitLocal = isInitLocal;
					if (hostPos == null || hostPos.isEmpty()) {
						throw new ParamsException("没有传入有效的主机参数");
					}
					if ( hostPos.size()>1) {
						sync = false;
					}
					final List<HostPO> hostList = hostPos;
					if(sync) {
						int resulst = 1;
						final StringBuffer sb = new StringBuffer();
						if(hostList.size()>1) {
							SshRunResult res = DeploySshCmd.execClusterCmd2(hostList, cmd, 2, pushThread, true, true);
							if(res.e!=null) {
								if( res.e instanceof IOException) {
									throw res.e;
								}
								throw new IOException(res.e);
							}
						}else {
							HostPO host = hostList.get(0);
							SshClient.SshClientExec call = new SshClient.SshClientExec() {

								@Override
								public void call(String tr) throws IOException {
									sb.append(tr+"\n");
								}
							};
							// A non-zero exit code becomes an IOException, so a returned string
							// always reports res=0.
							resulst = DeployExec.sshExecCommand(host, null, cmd, null, pushThread, true, call, 2);
							if(resulst!=0) {
								throw new IOException("exec failed:"+cmd);
							}
						}
						return "exec "+cmd+ " res="+resulst +" \n output:"+sb.toString();
					}else {
						HasThread asyncThread = new HasThread() {
							
							@Override
							public void run() {
								try {
									final LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
									if (hostList.size() > 1) {
										SshRunResult res = DeploySshCmd.execClusterCmd2(hostList, cmd, 2, pushThread, true, true);
										if (res.e != null) {
											if (res.e instanceof IOException) {
												throw res.e;
											}
											throw new IOException(res.e);
										}
									} else {
										HostPO host = hostList.get(0);
										int res = DeployExec.sshExecCommand(host, null, cmd, null, pushThread, true, null, 2);
										if (res != 0) {
											throw new IOException("exec failed:" + cmd);
										}
									}
								} catch (Throwable e) {
									LogUtils.error("config/ssh failed:", e);
								}
							}
						};
						asyncThread.setDaemon(true).setName("ssh");
						// The thread runs at the highest priority its thread group allows.
						asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
						asyncThread.start();
						return "beging async exec cmd:"+cmd;
					}
				} catch (Throwable e) {
					if(locked) {
						unlock();
						DeployLogsWebSocket.endPush(pushThread);
					}
					if(e instanceof IOException) {
						throw (IOException)e;
					}
					throw new IOException(e);
				} finally {
					// Cleanup runs only for sync runs. Async runs set sync to false before their
					// thread starts, so deployExec is not closed under that thread.
					if(sync) {
						unlock();
						DeployLogsWebSocket.endPush(pushThread);
						master.deployExec.close();
					}
				}

			}
		}
		throw new ParamsException("params error");
	}

}
