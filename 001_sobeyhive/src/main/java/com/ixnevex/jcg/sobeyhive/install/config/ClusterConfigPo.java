package com.ixnevex.jcg.sobeyhive.install.config;

import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 集群安装配置：由初始配置文件(init.cfg)和用户配置文件(cluster.cfg)解析而来(见 AppConfig)，
 * 也可以从zk中的全局配置与应用配置还原(见 ClusterConfigPoZkSerializer)，并可写回两个配置文件。
 */
public class ClusterConfigPo {

	/** 各主机上备份安装配置文件(init.cfg、cluster.cfg、install.cache)的目录 */
	public static String InstallHostCfgBackDir = "/etc/sobeyhive";
	/** 默认ssh连接超时(ms) */
	public static int defaultHostSSHConectTimOut = 30000;
	/** 集群主机间免密ssh是否已经配置 */
	public static volatile boolean isSshInited = false;
	/** 用户配置中需要原样保留(页面与zk全局配置中传递)的属性键 */
	public static final List<String> reservedAttrbuteKeys = Collections.unmodifiableList(Arrays.asList(
			"product.name", "product.version", "product.customer", "product.desc"));

	/** 安装包文件扩展名，包文件路径: 安装源目录/应用名/应用名-版本号.扩展名 */
	static final String[] appPackageExts = new String[] { ".tar.gz", ".tgz", ".tar" };
	static final Pattern clusterHostVarPattern = Pattern.compile("\\$\\{CLUSTER_HOST_(\\d+)\\}");

	/** 主机信息 */
	public static class HostPO implements Comparable<HostPO> {
		public String hostName = "";
		public String ip = "";
		public String rootPass = "";
		/** 云主机编号(弹性伸缩申请的主机) */
		public String hostCode = "";
		/** 云主机镜像编号 */
		public String imageCode = "";

		public HostPO() {
		}

		/** 按主机名排序，主机名相同时按IP */
		@Override
		public int compareTo(HostPO o) {
			if (o == null) {
				return 1;
			}
			int res = compareStr(hostName, o.hostName);
			if (res == 0) {
				res = compareStr(ip, o.ip);
			}
			return res;
		}

		private static int compareStr(String a, String b) {
			if (a == null) {
				return b == null ? 0 : -1;
			}
			if (b == null) {
				return 1;
			}
			return a.compareTo(b);
		}

		@Override
		public String toString() {
			return hostName + "(" + ip + ")";
		}
	}

	/** 安装用户 */
	public static class UserPO {
		public String user;
		public String pass;
		/** 用户ID，小于1000时由集群起始用户ID依次分配 */
		public int userId = 0;

		public UserPO() {
		}

		public UserPO(String user, String pass) {
			this.user = user;
			this.pass = pass;
		}

		@Override
		public String toString() {
			return user + "(" + userId + ")";
		}
	}

	/** 是否输出配置解析的详细日志 */
	public boolean printDetailLog = true;

	/** 所有配置键值(初始配置与用户配置合并) */
	public Map<String, String> conf = new HashMap<String, String>();

	// 安装路径
	public String appInstallBasePath = "/sobeyhive";
	public String appInstallAppPath = "/sobeyhive/app";
	public String appInstallDataPath = "/sobeyhive/data";
	public String appInstallLogsPath = "/sobeyhive/logs";
	/** 安装源目录，多个用逗号分隔，可以是ftp://、sftp:// 地址；未读取用户配置时为null */
	public String appInstallSrcPath = null;
	/** 远程主机上的临时目录 */
	public String installTempDir = "/tmp/sobeyhive";

	// 基础配置
	public boolean isUserShellConfigSSH = false;
	public boolean isClusterInstallJDK = true;
	public boolean hostAppInstallParalel = true;
	public int hostSSHConectTimOut = defaultHostSSHConectTimOut;
	public int startAppSleepInterval = 3000;
	public String yumInstallPlugins = "";
	/** 用户自定义主机名映射，每行: IP 主机名 */
	public String userHostNameDefine = "";

	// 脚本
	public String hostInitShell = "";
	public String hostEnvShell = "";
	public String clusterInstallInitShell = "";
	public String clusterInstallEndShell = "";
	public String clusterExpandInitShell = "";
	public String clusterExpandEndShell = "";
	public String clusterUpgradeInitShell = "";
	public String clusterUpgradeEndShell = "";
	public String clusterHostReinstallInitShell = "";

	// 通用环境变量
	public String envStr = "";
	public Map<String, String> env = new HashMap<String, String>();

	// 用户
	public String installDefaultUser = "root";
	public int clusterStartUserId = 10000;
	public List<UserPO> clusterUsers = new ArrayList<UserPO>();

	// 主机
	public List<HostPO> clusterHosts = new ArrayList<HostPO>();
	public Map<String, HostPO> clusterHostIpMaps = new HashMap<String, HostPO>();
	public Map<String, HostPO> clusterHostNameMaps = new HashMap<String, HostPO>();

	// 初始配置中的角色
	public List<UserAppRolePO> configAppRoles = new ArrayList<UserAppRolePO>();
	public Map<String, UserAppRolePO> configAppRoleMaps = new LinkedHashMap<String, UserAppRolePO>();
	public List<UserClusterRolePO> configClusterRoles = new ArrayList<UserClusterRolePO>();
	public Map<String, UserClusterRolePO> configClusterRoleMaps = new LinkedHashMap<String, UserClusterRolePO>();
	public Map<String, UserAppExpandRolePO> configAppExpandRoleMaps = new LinkedHashMap<String, UserAppExpandRolePO>();
	public Map<String, UserAppUpgradRolePO> configAppUpgradRoleMaps = new LinkedHashMap<String, UserAppUpgradRolePO>();

	// 用户配置安装的角色
	public List<UserAppRolePO> userAppRoles = new ArrayList<UserAppRolePO>();
	public List<UserClusterRolePO> userClusterRoles = new ArrayList<UserClusterRolePO>();
	/** 安装的角色类型: 1 应用, 2 集群, 3 两者 */
	public Map<String, Integer> userAppClusterRoleTypeMaps = new HashMap<String, Integer>();
	/** 按依赖排序后的安装角色(被依赖的在前) */
	public List<AppRolePO> userAppClusterRoleOrder = new ArrayList<AppRolePO>();

	public ClusterConfigPo() {
		this(true);
	}

	public ClusterConfigPo(boolean printDetailLog) {
		this.printDetailLog = printDetailLog;
	}

	public String getAppInstallAppPath() {
		if (appInstallAppPath == null || appInstallAppPath.trim().isEmpty()) {
			return appInstallBasePath + "/app";
		}
		return appInstallAppPath;
	}

	public String getAppInstallDataPath() {
		if (appInstallDataPath == null || appInstallDataPath.trim().isEmpty()) {
			return appInstallBasePath + "/data";
		}
		return appInstallDataPath;
	}

	public String getAppInstallLogsPath() {
		if (appInstallLogsPath == null || appInstallLogsPath.trim().isEmpty()) {
			return appInstallBasePath + "/logs";
		}
		return appInstallLogsPath;
	}

	public Map<String, String> getEnv() {
		if (env == null) {
			env = new HashMap<String, String>();
		}
		return env;
	}

	/**
	 * 用通用环境变量替换内容中的 ${变量名}，未定义的变量保留原样(由主机或应用再替换)。
	 * 变量值中引用的其他变量也会被替换。
	 */
	public static String replaceEnv(String str, Map<String, String> env) {
		if (str == null || env == null || env.isEmpty() || str.indexOf("${") < 0) {
			return str;
		}
		for (int i = 0; i < 3 && str.indexOf("${") >= 0; i++) {
			String old = str;
			for (Map.Entry<String, String> e : env.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) {
					continue;
				}
				str = str.replace("${" + e.getKey() + "}", e.getValue());
			}
			if (old.equals(str)) {
				break;
			}
		}
		return str;
	}

	/**
	 * 比较版本号，按 . - _ 分段，数字段按数值比较
	 * @return v1 高于 v2 返回正数，相同返回0，低于返回负数；空版本最低
	 */
	public static int comVerstion(String v1, String v2) {
		v1 = v1 == null ? "" : v1.trim();
		v2 = v2 == null ? "" : v2.trim();
		if (v1.isEmpty() || v2.isEmpty()) {
			return v1.isEmpty() ? (v2.isEmpty() ? 0 : -1) : 1;
		}
		String[] s1 = v1.split("[.\\-_]");
		String[] s2 = v2.split("[.\\-_]");
		int len = Math.max(s1.length, s2.length);
		for (int i = 0; i < len; i++) {
			String p1 = i < s1.length ? s1[i] : "";
			String p2 = i < s2.length ? s2[i] : "";
			int res;
			if (p1.matches("\\d+") && p2.matches("\\d+")) {
				res = new java.math.BigInteger(p1).compareTo(new java.math.BigInteger(p2));
			} else if (p1.isEmpty() || p2.isEmpty()) {
				// 缺少的段视为0
				String p = p1.isEmpty() ? p2 : p1;
				int sign = p1.isEmpty() ? -1 : 1;
				res = p.matches("0+") ? 0 : sign;
			} else {
				res = p1.compareTo(p2);
			}
			if (res != 0) {
				return res > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------ 依赖

	/** 角色名 -> 依赖的角色名(应用与集群同名角色的依赖合并) */
	private Map<String, List<String>> getDependMap(boolean onlyUserRoles) {
		Map<String, List<String>> deps = new LinkedHashMap<String, List<String>>();
		List<AppRolePO> roles = new ArrayList<AppRolePO>();
		if (onlyUserRoles) {
			roles.addAll(userAppRoles);
			roles.addAll(userClusterRoles);
		} else {
			roles.addAll(configAppRoles);
			roles.addAll(configClusterRoles);
		}
		for (AppRolePO role : roles) {
			if (role == null || role.appName == null) {
				continue;
			}
			List<String> list = deps.get(role.appName);
			if (list == null) {
				list = new ArrayList<String>();
				deps.put(role.appName, list);
			}
			if (role.dependAppRoles != null) {
				for (String dep : role.dependAppRoles) {
					if (dep == null || dep.trim().isEmpty()) {
						continue;
					}
					dep = dep.trim();
					if (!dep.equals(role.appName) && !list.contains(dep)) {
						list.add(dep);
					}
				}
			}
		}
		return deps;
	}

	/**
	 * 按依赖关系排序的角色名，被依赖的角色在前
	 * @param onlyUserRoles true 只包含用户配置安装的角色，false 包含初始配置中的所有角色
	 */
	public List<String> getDependOrder(boolean onlyUserRoles) {
		Map<String, List<String>> deps = getDependMap(onlyUserRoles);
		List<String> order = new ArrayList<String>();
		Set<String> visiting = new HashSet<String>();
		for (String name : deps.keySet()) {
			visitDepend(name, deps, visiting, order);
		}
		return order;
	}

	private static void visitDepend(String name, Map<String, List<String>> deps, Set<String> visiting, List<String> order) {
		if (order.contains(name) || !visiting.add(name)) {
			return;// 已排序或存在循环依赖(由checkCycleDepend报告)
		}
		for (String dep : deps.get(name)) {
			if (deps.containsKey(dep)) {
				visitDepend(dep, deps, visiting, order);
			}
		}
		visiting.remove(name);
		order.add(name);
	}

	/** 检查初始配置中所有角色之间是否存在循环依赖 */
	public void checkCycleDepend() throws ConfigException {
		Map<String, List<String>> deps = getDependMap(false);
		Set<String> checked = new HashSet<String>();
		for (String name : deps.keySet()) {
			List<String> path = new ArrayList<String>();
			findCycleDepend(name, deps, path, checked);
		}
	}

	private void findCycleDepend(String name, Map<String, List<String>> deps, List<String> path, Set<String> checked) throws ConfigException {
		if (checked.contains(name)) {
			return;
		}
		int idx = path.indexOf(name);
		if (idx >= 0) {
			List<String> cycle = new ArrayList<String>(path.subList(idx, path.size()));
			cycle.add(name);
			throw new ConfigException("配置错误,应用依赖关系存在循环: " + StringUtils.join(" -> ", cycle));
		}
		path.add(name);
		for (String dep : deps.get(name)) {
			if (deps.containsKey(dep)) {
				findCycleDepend(dep, deps, path, checked);
			} else if (printDetailLog) {
				LogUtils.warn("应用[" + name + "]依赖的角色[" + dep + "]在初始配置中不存在");
			}
		}
		path.remove(path.size() - 1);
		checked.add(name);
	}

	/**
	 * 检查依赖关系，计算用户安装角色的类型(userAppClusterRoleTypeMaps)和按依赖排序的安装顺序(userAppClusterRoleOrder)
	 */
	public void checkDepend() throws ConfigException {
		checkCycleDepend();

		Map<String, AppRolePO> appRoles = new HashMap<String, AppRolePO>();
		Map<String, AppRolePO> clsRoles = new HashMap<String, AppRolePO>();
		userAppClusterRoleTypeMaps.clear();
		for (UserAppRolePO app : userAppRoles) {
			appRoles.put(app.appName, app);
			Integer type = userAppClusterRoleTypeMaps.get(app.appName);
			userAppClusterRoleTypeMaps.put(app.appName, (type == null ? 0 : type) | 1);
		}
		for (UserClusterRolePO cls : userClusterRoles) {
			clsRoles.put(cls.appName, cls);
			AppRolePO app = appRoles.get(cls.appName);
			if (app != null && app.version != null && !app.version.isEmpty() && !app.version.equals(cls.version)) {
				// 同名的应用与集群角色安装同一版本，以应用配置为准
				if (printDetailLog) {
					LogUtils.warn("集群应用[" + cls.appName + "]的版本[" + cls.version + "]与应用版本不同，使用应用版本: " + app.version);
				}
				cls.version = app.version;
				cls.appHome = app.appHome;
			}
			Integer type = userAppClusterRoleTypeMaps.get(cls.appName);
			userAppClusterRoleTypeMaps.put(cls.appName, (type == null ? 0 : type) | 2);
		}
		if (printDetailLog) {
			Map<String, List<String>> deps = getDependMap(true);
			for (String name : deps.keySet()) {
				for (String dep : deps.get(name)) {
					if (!userAppClusterRoleTypeMaps.containsKey(dep)) {
						LogUtils.warn("应用[" + name + "]依赖的角色[" + dep + "]未配置安装");
					}
				}
			}
		}

		List<AppRolePO> order = new ArrayList<AppRolePO>();
		for (String name : getDependOrder(true)) {
			int type = userAppClusterRoleTypeMaps.get(name);
			AppRolePO role = null;
			if ((type & 1) == 1) {
				role = appRoles.get(name);
			}
			if (role == null) {
				role = clsRoles.get(name);
			}
			if (role != null) {
				order.add(role);
			}
		}
		userAppClusterRoleOrder = order;
	}

	// ------------------------------------------------------------ 配置检查

	/**
	 * 检查要安装的应用配置：安装主机、版本、安装用户，并查找安装包文件(versionFileMaps)
	 * @param appNames 要检查的应用，null 检查所有安装的应用
	 */
	public void checkAppConfig(List<String> appNames) throws ConfigException {
		if (userAppClusterRoleOrder == null || userAppClusterRoleOrder.isEmpty()) {
			checkDepend();
		}
		if (clusterHosts.isEmpty()) {
			throw new ConfigException("配置错误,未配置安装主机: app.install.host.list");
		}
		Set<String> userNames = new HashSet<String>();
		for (UserPO user : clusterUsers) {
			userNames.add(user.user);
		}
		for (AppRolePO appPo : userAppClusterRoleOrder) {
			if (appNames != null && !appNames.contains(appPo.appName)) {
				continue;
			}
			if (appPo.hosts == null || appPo.hosts.isEmpty()) {
				throw new ConfigException("配置错误,应用[" + appPo.appName + "]未配置安装主机");
			}
			for (String hostName : appPo.hosts) {
				if (!clusterHostNameMaps.containsKey(hostName)) {
					throw new ConfigException("配置错误,应用[" + appPo.appName + "]的安装主机[" + hostName + "]不在主机列表" + clusterHosts + "中");
				}
			}
			if (appPo.version == null || appPo.version.isEmpty()) {
				if (appPo.versions == null || appPo.versions.isEmpty()) {
					throw new ConfigException("配置错误,应用[" + appPo.appName + "]未配置版本");
				}
				appPo.version = appPo.versions.get(appPo.versions.size() - 1);
			} else if (appPo.versions != null && !appPo.versions.isEmpty() && !appPo.versions.contains(appPo.version)) {
				throw new ConfigException("配置错误,应用[" + appPo.appName + "]的安装版本[" + appPo.version + "]不在版本列表" + appPo.versions + "中");
			}
			if (appPo.installUser != null && !appPo.installUser.trim().isEmpty() && !appPo.installUser.equals("root")
					&& !userNames.contains(appPo.installUser)) {
				throw new ConfigException("配置错误,应用[" + appPo.appName + "]的安装用户[" + appPo.installUser + "]在用户列表中不存在");
			}
			if (appPo.dependAppRoles != null && printDetailLog) {
				for (String dep : appPo.dependAppRoles) {
					if (!dep.trim().isEmpty() && !userAppClusterRoleTypeMaps.containsKey(dep.trim())) {
						LogUtils.warn("应用[" + appPo.appName + "]依赖的角色[" + dep + "]未配置安装");
					}
				}
			}
			findAppPackageFiles(appPo);
		}
	}

	/** 查找应用安装版本和升级版本的安装包文件，记录到 versionFileMaps */
	void findAppPackageFiles(AppRolePO appPo) {
		if (appInstallSrcPath == null || appInstallSrcPath.trim().isEmpty()) {
			return;
		}
		List<String> versions = new ArrayList<String>();
		versions.add(appPo.version);
		UserAppUpgradRolePO upPo = configAppUpgradRoleMaps.get(appPo.appName);
		if (upPo != null && upPo.version != null && !upPo.version.isEmpty() && !versions.contains(upPo.version)) {
			versions.add(upPo.version);
		}
		List<String> dirNames = new ArrayList<String>();
		dirNames.add(appPo.appName);
		if (appPo.copyFrom != null && !appPo.copyFrom.trim().isEmpty() && !dirNames.contains(appPo.copyFrom.trim())) {
			dirNames.add(appPo.copyFrom.trim());
		}
		for (String version : versions) {
			if (appPo.versionFileMaps.containsKey(version)) {
				continue;
			}
			String pkgFile = findPackageFile(dirNames, version);
			if (pkgFile != null) {
				appPo.versionFileMaps.put(version, pkgFile);
				if (printDetailLog) {
					LogUtils.debug("应用[" + appPo.appName + ":" + version + "]安装包: " + pkgFile);
				}
			} else if (printDetailLog) {
				LogUtils.warn("应用[" + appPo.appName + ":" + version + "]在安装源目录[" + appInstallSrcPath + "]中未找到安装包");
			}
		}
	}

	private String findPackageFile(List<String> dirNames, String version) {
		for (String srcDir : appInstallSrcPath.split(",")) {
			srcDir = srcDir.trim();
			if (srcDir.isEmpty()) {
				continue;
			}
			while (srcDir.length() > 1 && srcDir.endsWith("/")) {
				srcDir = srcDir.substring(0, srcDir.length() - 1);
			}
			for (String dirName : dirNames) {
				for (String ext : appPackageExts) {
					String path = srcDir + "/" + dirName + "/" + dirName + "-" + version + ext;
					try {
						SrcAppFile file = SrcAppFile.getSrcAppFile(path);
						if (file != null && file.exists() && !file.isDirectory()) {
							return file.getCanonicalPath();
						}
					} catch (IOException e) {
						LogUtils.warn("检查安装包文件失败:" + path + " " + e.getMessage());
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------ 扩容、升级配置

	/** 主机名、IP、主机序号或 ${CLUSTER_HOST_n} 转换为主机名，无法识别时返回null */
	private String toHostName(String host) {
		if (clusterHostNameMaps.containsKey(host)) {
			return host;
		}
		if (clusterHostIpMaps.containsKey(host)) {
			return clusterHostIpMaps.get(host).hostName;
		}
		int idx = Convert.toInt(host, -1);
		if (idx < 0) {
			Matcher m = clusterHostVarPattern.matcher(host);
			if (m.find()) {
				idx = Convert.toInt(m.group(1), -1);
			}
		}
		if (idx >= 0 && idx < clusterHosts.size()) {
			return clusterHosts.get(idx).hostName;
		}
		return null;
	}

	private static AppRolePO getRole(ClusterConfigPo cfg, String appName) {
		AppRolePO role = cfg.configAppRoleMaps.get(appName);
		if (role == null) {
			role = cfg.configClusterRoleMaps.get(appName);
		}
		return role;
	}

	/**
	 * 解析扩容配置：用户配置中的 expand.应用名.expand.hosts(扩容的新主机) 与 expand.应用名.config
	 * @param repls 是否进行环境变量替换及主机名替换
	 */
	public void parseAppExpandConfig(boolean repls) throws ConfigException {
		for (String appName : configAppExpandRoleMaps.keySet()) {
			UserAppExpandRolePO expPo = configAppExpandRoleMaps.get(appName);
			AppRolePO appPo = getRole(this, appName);
			if (appPo != null) {
				expPo.versions = new ArrayList<String>(appPo.versions);
				expPo.version = appPo.version;
				expPo.appHome = appPo.appHome;
				expPo.installUser = appPo.installUser;
			}
			expPo.hosts = new ArrayList<String>();
			String hostStr = Convert.toString(conf.get("expand." + appName + ".expand.hosts"), "").trim();
			if (!hostStr.isEmpty()) {
				for (String host : hostStr.split(",")) {
					host = host.trim();
					if (host.isEmpty()) {
						continue;
					}
					if (repls) {
						String hostName = toHostName(host);
						if (hostName == null) {
							throw new ConfigException("扩容配置错误,主机列表" + clusterHosts + "中不存在主机: " + host);
						}
						host = hostName;
					}
					if (!expPo.hosts.contains(host)) {
						expPo.hosts.add(host);
					}
				}
			}
			expPo.configStr = Convert.toString(conf.get("expand." + appName + ".config"), expPo.configStr);
			if (repls) {
				expPo.configStr = replaceEnv(expPo.configStr, env);
			}
			expPo.parseConfig(this);
			if (printDetailLog && !expPo.hosts.isEmpty()) {
				LogUtils.info("应用[" + appName + "]扩容主机: " + expPo.hosts);
			}
		}
	}

	/**
	 * 解析升级配置：用户配置中的 upgrad.应用名.version(升级到的版本)
	 * @param repls 是否进行环境变量替换
	 */
	public void parseAppUpgradConfig(boolean repls) throws ConfigException {
		for (String appName : configAppUpgradRoleMaps.keySet()) {
			UserAppUpgradRolePO upPo = configAppUpgradRoleMaps.get(appName);
			upPo.version = Convert.toString(conf.get("upgrad." + appName + ".version"), "").trim();
			AppRolePO appPo = getRole(this, appName);
			if (appPo == null) {
				continue;
			}
			upPo.versions = new ArrayList<String>(appPo.versions);
			upPo.hosts = new ArrayList<String>(appPo.hosts);
			upPo.installUser = appPo.installUser;
			upPo.appHome = appPo.appHome;
			if (upPo.version.isEmpty()) {
				continue;
			}
			if (appPo.version != null && !appPo.version.isEmpty()) {
				upPo.appHome = appPo.appHome.replace(appPo.version, upPo.version);
			}
			if (repls) {
				upPo.appHome = replaceEnv(upPo.appHome, env);
			}
			if (printDetailLog) {
				if (!appPo.versions.contains(upPo.version)) {
					LogUtils.warn("应用[" + appName + "]升级版本[" + upPo.version + "]不在版本列表" + appPo.versions + "中");
				} else if (comVerstion(upPo.version, appPo.version) <= 0) {
					LogUtils.warn("应用[" + appName + "]升级版本[" + upPo.version + "]不高于安装版本[" + appPo.version + "]");
				} else {
					LogUtils.info("应用[" + appName + "]升级版本: " + appPo.version + " ==> " + upPo.version);
				}
			}
		}
	}

	// ------------------------------------------------------------ 写配置文件

	/** 配置值中的换行写成续行(行尾\) */
	static String cfgValue(Object val) {
		if (val == null) {
			return "";
		}
		return val.toString().replace("\r\n", "\n").replace("\n", "\\\n");
	}

	static void appendKv(StringBuilder sb, String key, Object val) {
		sb.append(key).append('=').append(cfgValue(val)).append('\n');
	}

	private void appendUsers(StringBuilder sb) throws IOException {
		if (!clusterUsers.isEmpty()) {
			Map<String, String> users = new LinkedHashMap<String, String>();
			for (UserPO user : clusterUsers) {
				users.put(user.user, user.pass);
			}
			appendKv(sb, "app.install.host.users", InstallConstant.objectMapper.writeValueAsString(users));
		}
		appendKv(sb, "app.install.default.user", installDefaultUser);
		appendKv(sb, "cluster.user.start.userid", clusterStartUserId);
	}

	private void appendBase(StringBuilder sb) {
		appendKv(sb, "ssh.config.use.shell", isUserShellConfigSSH);
		appendKv(sb, "ssh.install.temp.dir", installTempDir);
		appendKv(sb, "host.ssh.connect.timeout.ms", hostSSHConectTimOut);
		appendKv(sb, "host.yum.install.plugins", yumInstallPlugins);
		appendKv(sb, "host.hostname.userdefine.hosts", userHostNameDefine);
		appendKv(sb, "host.install.jdk", isClusterInstallJDK);
		appendKv(sb, "host.app.install.parallel", hostAppInstallParalel);
		appendKv(sb, "app.start.sleep.interval.ms", startAppSleepInterval);
	}

	private static String roleNames(List<? extends AppRolePO> roles) {
		List<String> names = new ArrayList<String>();
		for (AppRolePO role : roles) {
			if (!names.contains(role.appName)) {
				names.add(role.appName);
			}
		}
		return StringUtils.join(",", names);
	}

	/** 初始配置(角色定义与基础配置)的文件内容 */
	private String toInitConfig() throws IOException {
		StringBuilder sb = new StringBuilder(1024 * 256);
		sb.append("##########基础配置##########\n");
		appendBase(sb);
		String envCfg = envStr;
		if (envCfg == null || envCfg.trim().isEmpty()) {
			envCfg = InstallConstant.objectMapper.writeValueAsString(getEnv());
		}
		appendKv(sb, "app.install.env", envCfg);
		appendUsers(sb);
		appendKv(sb, "host.install.init.shell", hostInitShell);
		appendKv(sb, "host.install.env.shell", hostEnvShell);
		appendKv(sb, "cluster.install.start.shell", clusterInstallInitShell);
		appendKv(sb, "cluster.install.end.shell", clusterInstallEndShell);
		appendKv(sb, "cluster.expand.start.shell", clusterExpandInitShell);
		appendKv(sb, "cluster.expand.end.shell", clusterExpandEndShell);
		appendKv(sb, "cluster.upgrade.start.shell", clusterUpgradeInitShell);
		appendKv(sb, "cluster.upgrade.end.shell", clusterUpgradeEndShell);
		appendKv(sb, "cluster.host.reinstall.shell", clusterHostReinstallInitShell);

		sb.append("\n##########应用角色##########\n");
		appendKv(sb, "app.roles", roleNames(configAppRoles));
		for (UserAppRolePO app : configAppRoles) {
			sb.append('\n').append(app.toInitConfig());
		}

		sb.append("\n##########集群角色##########\n");
		appendKv(sb, "cluster.roles", roleNames(configClusterRoles));
		for (UserClusterRolePO cls : configClusterRoles) {
			sb.append('\n').append(cls.toInitConfig());
		}

		sb.append("\n##########扩容配置##########\n");
		appendKv(sb, "expand.roles", StringUtils.join(",", configAppExpandRoleMaps.keySet()));
		for (UserAppExpandRolePO exp : configAppExpandRoleMaps.values()) {
			sb.append('\n');
			appendKv(sb, "expand." + exp.appName + ".expandType", exp.expandType);
			sb.append(exp.toInitConfig());
		}

		sb.append("\n##########升级配置##########\n");
		appendKv(sb, "upgrad.roles", StringUtils.join(",", configAppUpgradRoleMaps.keySet()));
		for (UserAppUpgradRolePO upg : configAppUpgradRoleMaps.values()) {
			sb.append('\n').append(upg.toInitConfig());
		}
		return sb.toString();
	}

	/** 用户配置(安装路径、主机、用户、要安装的应用及其主机)的文件内容 */
	private String toUserConfig() throws IOException {
		StringBuilder sb = new StringBuilder(1024 * 256);
		sb.append("##########安装路径##########\n");
		appendKv(sb, "app.src.path.base", appInstallSrcPath);
		appendKv(sb, "app.install.path.base", appInstallBasePath);
		appendKv(sb, "app.install.path.app.dir", getAppInstallAppPath());
		appendKv(sb, "app.install.path.data.dir", getAppInstallDataPath());
		appendKv(sb, "app.install.path.logs.dir", getAppInstallLogsPath());

		sb.append("\n##########基础配置##########\n");
		appendBase(sb);
		appendKv(sb, "app.install.env", InstallConstant.objectMapper.writeValueAsString(getEnv()));
		appendKv(sb, "host.install.init.shell", hostInitShell);
		appendKv(sb, "host.install.env.shell", hostEnvShell);
		for (String key : reservedAttrbuteKeys) {
			if (conf.containsKey(key)) {
				appendKv(sb, key, conf.get(key));
			}
		}

		sb.append("\n##########主机与用户##########\n");
		List<Map<String, String>> hosts = new ArrayList<Map<String, String>>();
		for (HostPO host : clusterHosts) {
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("IP", host.ip);
			h.put("HOSTNAME", host.hostName);
			h.put("root", host.rootPass);
			hosts.add(h);
		}
		appendKv(sb, "app.install.host.list", InstallConstant.objectMapper.writeValueAsString(hosts));
		appendUsers(sb);

		sb.append("\n##########安装应用##########\n");
		appendKv(sb, "app.install.roles", roleNames(userAppRoles));
		List<String> written = new ArrayList<String>();
		for (UserAppRolePO app : userAppRoles) {
			if (!written.contains(app.appName)) {
				written.add(app.appName);
				sb.append('\n').append(app.toUserConfig());
			}
		}

		sb.append("\n##########安装集群应用##########\n");
		appendKv(sb, "cluster.install.roles", roleNames(userClusterRoles));
		written.clear();
		for (UserClusterRolePO cls : userClusterRoles) {
			if (!written.contains(cls.appName)) {
				written.add(cls.appName);
				sb.append('\n').append(cls.toUserConfig());
			}
		}

		boolean title = false;
		for (UserAppExpandRolePO exp : configAppExpandRoleMaps.values()) {
			if (exp.hosts == null || exp.hosts.isEmpty()) {
				continue;
			}
			if (!title) {
				sb.append("\n##########扩容##########\n");
				title = true;
			}
			sb.append(exp.toUserConfig());
		}
		title = false;
		for (UserAppUpgradRolePO upg : configAppUpgradRoleMaps.values()) {
			if (upg.version == null || upg.version.isEmpty()) {
				continue;
			}
			if (!title) {
				sb.append("\n##########升级##########\n");
				title = true;
			}
			sb.append(upg.toUserConfig());
		}
		return sb.toString();
	}

	/** 写初始配置文件，可以用 AppConfig.readClusterConfig 读回 */
	public void writeInitConfig(String fileName) throws IOException {
		SysConfig.writeFile(fileName, toInitConfig());
		if (printDetailLog) {
			LogUtils.info("写初始配置文件: " + fileName);
		}
	}

	/** 写用户配置文件，可以用 AppConfig.readClusterConfig 读回 */
	public void writeUserConfig(String fileName) throws IOException {
		SysConfig.writeFile(fileName, toUserConfig());
		if (printDetailLog) {
			LogUtils.info("写用户配置文件: " + fileName);
		}
	}
}
