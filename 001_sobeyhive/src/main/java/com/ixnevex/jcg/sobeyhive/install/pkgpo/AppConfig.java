/*
 * Loads the installer's cluster configuration from two key-value files. The init file defines the
 * available app, cluster, expand and upgrade roles. The user file chooses which roles to install,
 * on which hosts, with which versions and users. readMap turns each file into a flat map,
 * parseInitConfig builds the role objects from the init map, and parseClusterConfig then overlays
 * the user map onto those same objects, so the init file must be parsed first on a given
 * ClusterConfigPo. The readClusterConfig chain finishes with dependency checks, upgrade/expand
 * parsing and configKaDns, which settles the virtual IP, DNS flag, keepalived hosts, Docker host
 * mappings and default ports. readInit reads the same files with placeholder expansion and most
 * checks turned off, and skips the keepalived/DNS step.
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import com.ixnevex.jcg.support.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析config配置文件
 */
public class AppConfig {

	/**
	 * Only the user config file is tested for existence, and the method returns null rather than
	 * an empty object when it is missing, so callers must null-check. readClusterConfig then also
	 * reads the init file from SysConfig, which fails with IOException if that file is absent.
	 */
	public static ClusterConfigPo getClusterConfig() throws IOException {

		String CONFIG_FILE_NAME = SysConfig.getConfigFile();
		File cf = new File(CONFIG_FILE_NAME);
		if (cf.exists()) {
			ClusterConfigPo clusterConfig = new ClusterConfigPo();
			readClusterConfig(clusterConfig);
			return clusterConfig;
		} else {
			return null;
		}
	}

	/** 记录产品安装运行的时间等属性信息，不能让用户进行修改的键值 **/
	public static final Map<String, String> installAttrbuteKeys = new HashMap<String, String>() {
		// Declared because the map is an anonymous HashMap subclass filled by an instance
		// initializer block.
		private static final long serialVersionUID = 6927139180172179171L;
		{
			// Only the keys matter and the values stay empty: readMap skips any key found here, so
			// install, expand and upgrade timestamps recorded in a file are never loaded back as
			// configuration.
			put("install_success_time", "");
			put("expand_success_time", "");
			put("upgrade_success_time", "");
		}
	};

	/**
	 * 读取安装配置文件，默认使用SysConfig.getConfigFile();
	 * @param clusterConfig
	 * @throws IOException
	 */
	public static void readClusterConfig(ClusterConfigPo clusterConfig) throws IOException {
		// Both file paths fall back to SysConfig's defaults and the config check stays off; the
		// call goes through the three-argument overload.
		readClusterConfig(clusterConfig, null);
	}

	/**
	 * 
	 * @param clusterConfigFile 产品配置文件路径
	 * @param clusterConfig
	 */
	public static void readClusterConfig(ClusterConfigPo clusterConfig, String clusterConfigFile) throws IOException {
		readClusterConfig(clusterConfig, clusterConfigFile, false);
	}

	public static void readClusterConfig(ClusterConfigPo clusterConfig, String clusterInitConfigFile, String clusterConfigFile) throws IOException {
		readClusterConfig(clusterConfig, clusterInitConfigFile, clusterConfigFile, false);
	}

	public static void readClusterConfig(ClusterConfigPo clusterConfig, String clusterConfigFile, boolean checkConfig) throws IOException {
		// Passing null as the init file makes the four-argument version fall back to
		// SysConfig.getInitConfigFile().
		readClusterConfig(clusterConfig, null, clusterConfigFile, checkConfig);
	}

	public static void readClusterConfig(ClusterConfigPo clusterConfig, String clusterInitConfigFile, String clusterConfigFile, boolean checkConfig) throws IOException {
		// Null paths select the installer's default init and user files from SysConfig.
		if (clusterInitConfigFile == null) {
			clusterInitConfigFile = SysConfig.getInitConfigFile();
		}
		if (clusterConfigFile == null) {
			clusterConfigFile = SysConfig.getConfigFile();
		}
		// Order matters because parseInitConfig creates the role objects and users that
		// parseClusterConfig looks up by name. Both raw maps are also merged into
		// clusterConfig.conf, and user-file values replace init values for the same key.
		Map<String, String> init = readMap(clusterInitConfigFile);
		parseInitConfig(init, clusterConfig);
		clusterConfig.conf.putAll(init);

		Map<String, String> conf = readMap(clusterConfigFile);
		parseClusterConfig(conf, clusterConfig);
		clusterConfig.conf.putAll(conf);

		// These steps run only after both files are in: role dependencies are checked, upgrade and
		// expand settings are parsed with true, and checkAppConfig runs only when checkConfig is
		// set.
		clusterConfig.checkDepend();
		clusterConfig.parseAppUpgradConfig(true);
		clusterConfig.parseAppExpandConfig(true);
		if (checkConfig) {
			clusterConfig.checkAppConfig(null);
		}
		// configKaDns comes last because it reads env, the host lists and the role host lists that
		// the two parse steps filled in.
		AppConfig.configKaDns(clusterConfig);
	}

	/**
	 * 根据虚拟IP处理keepalived/haproxy及DNS相关配置，
	 * 并将集群主机与用户自定义主机映射写入DOCKER_NETWORK_HOSTS，最后补充角色默认端口
	 * @param clusterConfig
	 * @throws ConfigException
	 */
	public static void configKaDns(ClusterConfigPo clusterConfig) throws ConfigException {
		// fix is true here, so keepalived/haproxy reconciliation always runs on this path.
		configKaDns(clusterConfig, true);
	}

	public static void configKaDns(ClusterConfigPo clusterConfig, boolean fix) throws ConfigException {
		if (clusterConfig.clusterHosts.size() != clusterConfig.clusterHostIpMaps.size() || clusterConfig.clusterHosts.size() != clusterConfig.clusterHostNameMaps.size()) {
			clusterConfig.clusterHostNameMaps.clear();
			clusterConfig.clusterHostIpMaps.clear();
			for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
				clusterConfig.clusterHostNameMaps.put(host.hostName, host);
				clusterConfig.clusterHostIpMaps.put(host.ip, host);
			}
			if (clusterConfig.clusterHosts.size() != clusterConfig.clusterHostIpMaps.size() || clusterConfig.clusterHosts.size() != clusterConfig.clusterHostNameMaps.size()) {
				throw new ConfigException("主机配置错误,请检查是否存在相同IP或相同名称的主机");
			}
		}
		// ka and ha are the same objects held in configAppRoleMaps, so clearing or replacing their
		// host lists below changes what gets installed.
		UserAppRolePO ka = clusterConfig.configAppRoleMaps.get("keepalived");
		UserAppRolePO ha = clusterConfig.configAppRoleMaps.get("haproxy");

		String virtualIP = clusterConfig.env.get("NEBULA_VIP");
		if (virtualIP == null || virtualIP.isEmpty() || !virtualIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			//没有虚拟IP
			clusterConfig.env.put("NEBULA_VIP", "127.0.0.1");
			//需要安装DNS
			clusterConfig.env.put("INSTALL_DNS", "true");
			if (ka != null) {
				ka.hosts.clear();//清除KA安装配置，不需要安装该服务
			}
		}
		// With fix set, the keepalived and haproxy host lists are reconciled with the virtual IP
		// and with each other.
		if (fix) {
			//检查是否存在KA和HAPROXY的安装
			if (ka != null && !ka.hosts.isEmpty() && virtualIP.equals("127.0.0.1")) {
				LogUtils.warn("去除KA安装配置：虚拟IP指定为127.0.0.1 不安装keepalived服务");
				ka.hosts.clear();//清除KA安装配置，不需要安装该服务
			}
			// Whenever keepalived will not run, DNS is installed instead. PRODUCT_DOMAIN gets a
			// default only when blank, and NEBULA_VIP is forced to loopback.
			if (ka == null || ka.hosts.isEmpty() || virtualIP.equals("127.0.0.1") || !virtualIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
				clusterConfig.env.put("INSTALL_DNS", "true");
				String PRODUCT_DOMAIN = clusterConfig.env.get("PRODUCT_DOMAIN");
				if (PRODUCT_DOMAIN == null || PRODUCT_DOMAIN.isEmpty()) {
					clusterConfig.env.put("PRODUCT_DOMAIN", "pf.product.example");
				}
				// 不安装KA时，VIP配置为NEBULA_VIP=127.0.0.1
				clusterConfig.env.put("NEBULA_VIP", "127.0.0.1");
			}

			//处理ka 虚拟IP的配置
			if (ka != null && !ka.hosts.isEmpty() && ka.config != null) {
				//keepalived virtual_router_id
				String vipId = virtualIP.substring(virtualIP.lastIndexOf(".") + 1);
				LogUtils.debug("keepalived virtual_router_id=" + vipId);
				// Each keepalived config text is rewritten and stored back under the same file
				// key. VIP_ID= followed by optional spaces and digits is replaced; the VIP_NAME=
				// pattern uses .+, which stops at a line break, so only the rest of that line
				// changes.
				for (String file : ka.config.keySet()) {
					String cnt = ka.config.get(file);
					if (cnt.indexOf("VIP_ID=") > 0) {
						cnt = cnt.replaceAll("VIP_ID=\\s*\\d+", "VIP_ID=" + vipId);
					}
					if (cnt.indexOf("VIP_NAME=") > 0) {
						cnt = cnt.replaceAll("VIP_NAME=\\s*.+", "VIP_NAME=VI_" + vipId);
					}
					LogUtils.debug("keepalived config: " + file + "=" + cnt);
					ka.config.put(file, cnt);
				}

			}
			// This is only a warning: a missing haproxy role, or one with no hosts, does not stop
			// configuration.
			if (ka == null || ha == null || ha.hosts.isEmpty()) {
				LogUtils.warn("keepalived haproxy 未同步安装");
			}
			//keepalived 和 haproxy 同步安装
			if (ka != null && !ka.hosts.isEmpty() && ha != null && !ha.hosts.isEmpty()) {
				//keepalived 和 haproxy 同步
				List<String> kaha = new ArrayList<String>();
				// keepalived is kept only on hosts that also run haproxy, in keepalived's own
				// order. Example: keepalived on [a,b,c] and haproxy on [b,c,d] leaves keepalived
				// on [b,c]; with no overlap keepalived ends up with no hosts.
				for (String kahost : ka.hosts) {
					if (ha.hosts.contains(kahost)) {
						kaha.add(kahost);
					}
				}
				ka.hosts.clear();
				ka.hosts.addAll(kaha);
			}
		}
		// The value holds space-separated --add-host=name:ip options, and a missing value starts
		// as empty.
		String DOCKER_NETWORK_HOSTS = clusterConfig.env.get("DOCKER_NETWORK_HOSTS");//格式：--add-host=主机名:IP --add-host=主机名:IP
		if (DOCKER_NETWORK_HOSTS == null) {
			DOCKER_NETWORK_HOSTS = "";
		}
		if (!clusterConfig.clusterHosts.isEmpty()) {
			//将主机名与IP添加到DOCKER_NETWORK_HOSTS
			for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
				// For each cluster host, old entries for the same name are stripped
				// case-insensitively, with either '=' or a space after --add-host and with any IP.
				// The fresh option is then appended unless that exact text is already present.
				String hostStr = "--add-host=" + host.hostName + ":" + host.ip; //这里进行更新或添加
				//先进行替换
				int times = 0;
				/**这里可能存在会有多个相同主机名的配置,进行清理，历史配置上有问题，可能存在多个ROOT地址*/
				while (DOCKER_NETWORK_HOSTS.indexOf(host.hostName + ":") >= 0) {
					// The first pattern removes an entry together with the space before it. The
					// second catches one with no space before it, such as the first entry, and
					// also takes the space after it when there is more than one cluster host. The
					// loop runs while the name followed by a colon still appears. The six-pass cap
					// stops it when that text sits inside something the patterns do not match,
					// such as a longer host name ending in the same characters.
					DOCKER_NETWORK_HOSTS = DOCKER_NETWORK_HOSTS.replaceAll("(?i) --add-host[ =]" + host.hostName + ":\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", "");
					DOCKER_NETWORK_HOSTS = DOCKER_NETWORK_HOSTS.replaceAll("(?i)--add-host[ =]" + host.hostName + ":\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" + (clusterConfig.clusterHosts.size() > 1 ? " " : ""), "");
					if (++times > 5)
						break;
				}
				if (DOCKER_NETWORK_HOSTS.indexOf(hostStr) == -1) {
					DOCKER_NETWORK_HOSTS += (" " + hostStr);
				} else {
					//用户已配置，不需要修改
				}

			}
			// env is written back only when there are cluster hosts; otherwise it keeps whatever
			// it had until the user mappings below.
			DOCKER_NETWORK_HOSTS = DOCKER_NETWORK_HOSTS.trim();//去掉两端空白
			clusterConfig.env.put("DOCKER_NETWORK_HOSTS", DOCKER_NETWORK_HOSTS);//更新配置
		}
		"true".equals(clusterConfig.env.get("INSTALL_DNS"));
		String userHostNameDefine = clusterConfig.userHostNameDefine.trim();
		userHostNameDefine = userHostNameDefine.replaceAll("\\\\n", "\n");
		if (!userHostNameDefine.isEmpty()) {
			String hosts[] = userHostNameDefine.split("\n");

			for (String hostMap : hosts) {
				hostMap = hostMap.trim();
				int spidx = hostMap.indexOf(" ");
				if (spidx != -1) {
					String hostIP = hostMap.substring(0, spidx).trim();
					String hostName = hostMap.substring(spidx + 1).trim();
					// The same replace-then-append step as for cluster hosts, so a user mapping
					// can replace the entry of a cluster host with the same name. Here the second
					// pattern always needs a trailing space, and env is updated after each entry
					// with no final trim.
					String hostStr = "--add-host=" + hostName + ":" + hostIP; //这里进行更新或添加

					//先进行替换
					int times = 0;
					/**这里可能存在会有多个相同主机名的配置,进行清理，历史配置上有问题，可能存在多个ROOT地址*/
					while (DOCKER_NETWORK_HOSTS.indexOf(hostName + ":") >= 0) {
						DOCKER_NETWORK_HOSTS = DOCKER_NETWORK_HOSTS.replaceAll("(?i) --add-host[ =]" + hostName + ":\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", "");
						DOCKER_NETWORK_HOSTS = DOCKER_NETWORK_HOSTS.replaceAll("(?i)--add-host[ =]" + hostName + ":\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3} ", "");
						if (++times > 5)
							break;
					}
					if (DOCKER_NETWORK_HOSTS.indexOf(hostStr) == -1) {
						DOCKER_NETWORK_HOSTS += (" " + hostStr);
					} else {
						//用户已配置，不需要修改
					}
					clusterConfig.env.put("DOCKER_NETWORK_HOSTS", DOCKER_NETWORK_HOSTS);//更新配置

				}
			}
		}
		/**
		 * 角色配置默认端口号，安装包中公共配置 默认端口字段如果未配置则用角色的默认端口号补充
		 */
		for (UserAppRolePO app : clusterConfig.configAppRoles) {
			// Only blank defaultPort values are filled, and only for the role names listed,
			// compared case-sensitively; any other app role keeps its blank value. Cluster roles
			// are not touched here.
			if (app.defaultPort == null || app.defaultPort.trim().isEmpty()) {
				if (app.appName.equals("zookeeper")) {
					app.defaultPort = "2181";
				} else if (app.appName.equals("mysql")) {
					app.defaultPort = "3306";
				} else if (app.appName.equals("mongo")) {
					app.defaultPort = "27017";
				} else if (app.appName.equals("kafka")) {
					app.defaultPort = "8092";
				} else if (app.appName.equals("codis")) {
					app.defaultPort = "6377";
				} else if (app.appName.equals("eagles")) {
					app.defaultPort = "17100";
				} else if (app.appName.equals("installer")) {
					app.defaultPort = "64001";
				}
			}
		}
	}

	/**
	 * 只读取初始配置文件中的基础配置和角色配置
	 * 
	 * @param clusterConfig
	 * @throws IOException
	 */
	public static void readInit(ClusterConfigPo clusterConfig) throws IOException {

		// Reads the init file alone: role definitions and base settings are built, but there is no
		// host list, no install selection, no post-check and no keepalived/DNS handling.
		String CONFIG_INIT_FILE_NAME = SysConfig.getInitConfigFile();
		Map<String, String> init = readMap(CONFIG_INIT_FILE_NAME);
		parseInitConfig(init, clusterConfig);
		clusterConfig.conf.putAll(init);
	}

	/**
	 * 读取初始配置文件和用户配置文件，用户配置解析时不进行变量替换，也不抛出配置检查异常
	 * @param clusterConfig
	 * @param clusterConfigFile
	 * @throws IOException
	 */
	public static void readInit(ClusterConfigPo clusterConfig, String clusterConfigFile) throws IOException {
		readInit(clusterConfig, null, clusterConfigFile);
	}

	/**
	 * Follows the readClusterConfig order, but the user file is parsed with repls and throwable
	 * both false, so placeholders stay unexpanded and many missing settings are tolerated. Upgrade
	 * and expand parsing also get false, and configKaDns is not run.
	 */
	public static void readInit(ClusterConfigPo clusterConfig, String clusterInitConfigFile, String clusterConfigFile) throws IOException {
		if (clusterInitConfigFile == null) {
			clusterInitConfigFile = SysConfig.getInitConfigFile();
		}
		if (clusterConfigFile == null) {
			clusterConfigFile = SysConfig.getConfigFile();
		}
		Map<String, String> init = readMap(clusterInitConfigFile);
		parseInitConfig(init, clusterConfig);
		clusterConfig.conf.putAll(init);

		Map<String, String> conf = readMap(clusterConfigFile);
		parseClusterConfig(conf, clusterConfig, false, false);
		clusterConfig.conf.putAll(conf);

		clusterConfig.checkDepend();
		clusterConfig.parseAppUpgradConfig(false);
		clusterConfig.parseAppExpandConfig(false);
	}

	/**
	 * 读取文件中键值对，排除特殊屏蔽键值对，如安装状态，时间等信息
	 * @param fileName 文件路径
	 * @return 键值对
	 * @throws IOException
	 */
	public static Map<String, String> readMap(String fileName) throws IOException {
		// Reads the file as UTF-8 into a key-to-value map. A line ending in a backslash continues
		// onto the next line: the backslash is removed and the pieces are joined with a newline.
		// Trailing whitespace is trimmed from every piece, and blank lines are skipped even inside
		// a continuation.
		BufferedReader in = null;
		try {
			File file = new File(fileName);
			// A missing path or a directory fails with IOException instead of producing an empty
			// map.
			if (!file.exists() || !file.isFile()) {
				throw new IOException(LangConfig.getMsg("文件不存在或不是文件:", 1) + fileName);
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String oneKv = null;
			String line = null;
			Map<String, String> confMaps = new HashMap<String, String>();
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("")) {
					continue;
				}
				boolean isEndLine = true;
				if (line.endsWith("\\")) {
					isEndLine = false;//不是完整的一条行记录
				}

				// Only a '#' line that itself ends a record is skipped; one ending in a backslash
				// is kept as part of the value. A skipped comment line does not close a pending
				// continued record, which carries on to the next line.
				if (isEndLine && line.trim().startsWith("#")) {//续行中的注释不忽略
					continue;//跳过注释行
				}
				if (!isEndLine) {
					// Drops the trailing backslash of a continued line before the pieces are
					// joined.
					line = line.substring(0, line.length() - 1);
				}
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);//去除回车符
				}

				line = line.replaceAll("\\s*$", "");//去除末尾空格

				// Example: 'a = x ' plus a trailing backslash, followed by '  y', builds 'a = x'
				// and then 'a = x\n  y', which gives key 'a' and value 'x\n  y' once both sides
				// are trimmed.
				if (oneKv == null) {
					oneKv = line;
				} else {
					oneKv += ("\n" + line);
				}
				if (isEndLine) {
					// The split happens at the first '=', and a record with no '=' or one starting
					// with '=' is dropped. A later duplicate key overwrites an earlier one, and a
					// record still open at the end of the file is never stored.
					if (oneKv.indexOf("=") > 0) {
						String key = oneKv.substring(0, oneKv.indexOf("=")).trim();//变量不使用前后空格
						String val = oneKv.substring(oneKv.indexOf("=") + 1).trim();//去除两段空白字符
						// Keys listed in installAttrbuteKeys are left out of the result entirely.
						if (installAttrbuteKeys.containsKey(key)) {
							if (confMaps.containsKey(key)) {
								val = confMaps.get(key) + "," + val;
							}
							//屏蔽安装状态等信息
							oneKv = null;
							continue;
						}
						confMaps.put(key, val);
					}
					oneKv = null;
				}
			}
			// The reader is closed here on the normal path and then nulled, so the finally block
			// closes it only when an exception left it open.
			in.close();
			in = null;
			return confMaps;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Builds the role catalogue from the init map in this order: global settings, users, env, then
	 * one object per app, cluster, expand and upgrade role, and finally the forced-sudo pass. Each
	 * Convert call passes the field's current value, or a fixed default, as its second argument.
	 * app.roles is required; the other role lists only log a warning when empty.
	 */
	static void parseInitConfig(Map<String, String> confMaps, ClusterConfigPo clusterConfig) throws IOException {
		String appRoles = confMaps.get("app.roles");
		if (appRoles == null || appRoles.trim().equals("")) {
			throw new ConfigException("app.roles " + LangConfig.getMsg("未设置", 2));
		}
		clusterConfig.isUserShellConfigSSH = Convert.toBool(confMaps.get("ssh.config.use.shell"), clusterConfig.isUserShellConfigSSH);
		clusterConfig.yumInstallPlugins = Convert.toString(confMaps.get("host.yum.install.plugins"), clusterConfig.yumInstallPlugins);
		clusterConfig.hostSSHConectTimOut = Convert.toInt(confMaps.get("host.ssh.connect.timeout.ms"), clusterConfig.hostSSHConectTimOut);
		clusterConfig.installTempDir = Convert.toString(confMaps.get("ssh.install.temp.dir"), clusterConfig.installTempDir);
		clusterConfig.userHostNameDefine = Convert.toString(confMaps.get("host.hostname.userdefine.hosts"), clusterConfig.userHostNameDefine);

		clusterConfig.isClusterInstallJDK = Convert.toBool(confMaps.get("host.install.jdk"), clusterConfig.isClusterInstallJDK);
		clusterConfig.hostAppInstallParalel = Convert.toBool(confMaps.get("host.app.install.parallel"), clusterConfig.hostAppInstallParalel);
		clusterConfig.startAppSleepInterval = Convert.toInt(confMaps.get("app.start.sleep.interval.ms"), clusterConfig.startAppSleepInterval);
		clusterConfig.envStr = Convert.toString(confMaps.get("app.install.env"), clusterConfig.envStr);
		clusterConfig.clusterInstallInitShell = Convert.toString(confMaps.get("cluster.install.start.shell"), clusterConfig.clusterInstallInitShell);//安装前预处理脚本
		clusterConfig.clusterInstallEndShell = Convert.toString(confMaps.get("cluster.install.end.shell"), clusterConfig.clusterInstallEndShell);//安装结束后处理脚本
		clusterConfig.clusterExpandInitShell = Convert.toString(confMaps.get("cluster.expand.start.shell"), clusterConfig.clusterExpandInitShell);//扩展开始预处理脚本
		clusterConfig.clusterExpandEndShell = Convert.toString(confMaps.get("cluster.expand.end.shell"), clusterConfig.clusterExpandEndShell);//扩展结束后处理脚本
		clusterConfig.clusterUpgradeInitShell = Convert.toString(confMaps.get("cluster.upgrade.start.shell"), clusterConfig.clusterUpgradeInitShell);//集群应用升级开始预处理脚本
		clusterConfig.clusterUpgradeEndShell = Convert.toString(confMaps.get("cluster.upgrade.end.shell"), clusterConfig.clusterUpgradeEndShell);//集群升级后处理脚本
		clusterConfig.clusterHostReinstallInitShell = Convert.toString(confMaps.get("cluster.host.reinstall.shell"), clusterConfig.clusterHostReinstallInitShell);//Host重新安装前处理脚本

		clusterConfig.hostEnvShell = Convert.toString(confMaps.get("host.install.env.shell"), clusterConfig.hostEnvShell);//主机环境安装脚本(dns\hosts、alias)
		clusterConfig.hostInitShell = Convert.toString(confMaps.get("host.install.init.shell"), clusterConfig.hostInitShell);//主机初始化mysql\java安装脚本

		// ${INSTALL_HOME} is expanded only when it opens the path and is followed by a slash.
		if (clusterConfig.hostInitShell != null && clusterConfig.hostInitShell.startsWith("${INSTALL_HOME}/")) {
			clusterConfig.hostInitShell = clusterConfig.hostInitShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
		}
		if (clusterConfig.hostEnvShell != null && clusterConfig.hostEnvShell.startsWith("${INSTALL_HOME}/")) {
			clusterConfig.hostEnvShell = clusterConfig.hostEnvShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
		}

		clusterConfig.clusterStartUserId = Convert.toInt(confMaps.get("cluster.user.start.userid"), clusterConfig.clusterStartUserId);
		// User ids below 10000 are raised to 10000, so a missing or small value starts at 10000.
		if (clusterConfig.clusterStartUserId < 10000) {
			//普通用户ID不小于10000
			clusterConfig.clusterStartUserId = 10000;
		}
		// An empty or missing default user means root. A non-root default must appear as a key of
		// app.install.host.users, or a ConfigException follows once the users are read.
		String installDefaultUser = confMaps.get("app.install.default.user");
		if (installDefaultUser != null && !installDefaultUser.isEmpty()) {
			clusterConfig.installDefaultUser = installDefaultUser;
		} else {
			clusterConfig.installDefaultUser = "root";//使用root用户进行安装
		}
		boolean findDefaultUser = true;
		if (clusterConfig.installDefaultUser != null && !clusterConfig.installDefaultUser.equals("root")) {
			findDefaultUser = false;//需要从用户列表中查找
		}
		Map<String, String> user = new HashMap<String, String>();
		String users = confMaps.get("app.install.host.users");
		//解析用户口令Map
		try {
			// The users value is parsed by the shared objectMapper into a map of user name to
			// password. Each entry becomes a UserPO appended to clusterUsers, with the user name
			// passed as the password fallback. A parse failure becomes a ConfigException that
			// carries the raw value.
			if (users != null && !users.trim().equals("")) {
				user = InstallConstant.objectMapper.readValue(users, Map.class);

				for (String key : user.keySet()) {
					ClusterConfigPo.UserPO upo = new ClusterConfigPo.UserPO();
					upo.user = key;
					upo.pass = Convert.toString(user.get(key), key);
					clusterConfig.clusterUsers.add(upo);
					if (clusterConfig.installDefaultUser != null && !clusterConfig.installDefaultUser.equals("root")) {
						if (clusterConfig.installDefaultUser.equals(upo.user)) {
							findDefaultUser = true;
						}
					}
				}
			} else {
				if (clusterConfig.printDetailLog) {
					LogUtils.warn(LangConfig.getMsg("安装用户未配置:", 23) + "app.install.host.users");
				}
			}

		} catch (IOException e) {
			throw new ConfigException(LangConfig.getMsg("配置异常,新增用户信息异常:", 24) + "app.install.host.users" + "=" + users, e);
		}
		if (findDefaultUser == false) {
			throw new ConfigException("配置错误，未找到默认安装用户相关配置：" + clusterConfig.installDefaultUser);
		}

		//配置通用环境变量的解析
		try {
			// An env value that fails to parse is cleared and ignored instead of failing the load,
			// so env keeps its previous contents.
			if (clusterConfig.envStr != null && !clusterConfig.envStr.trim().equals("")) {
				clusterConfig.env = InstallConstant.objectMapper.readValue(clusterConfig.envStr, Map.class);
			}
		} catch (IOException e) {
			clusterConfig.envStr = "";//环境变量不能使用，直接清除
			//此处忽略环境变量错误
		}

		// Role names are lower-cased and split on commas without trimming, so 'Mysql,Kafka' yields
		// 'mysql' and 'kafka', while 'mysql, kafka' yields ' kafka'. Each role object goes into
		// configAppRoles and configAppRoleMaps before its fields are filled, so both hold the same
		// object.
		String appRoleList[] = appRoles.trim().toLowerCase().split(",");
		for (String appName : appRoleList) {
			UserAppRolePO appPo = new UserAppRolePO();
			clusterConfig.configAppRoles.add(appPo);
			clusterConfig.configAppRoleMaps.put(appName, appPo);

			// The display appName can be overridden through a cluster.<role>.appName key;
			// otherwise it is the role key itself.
			appPo.appName = Convert.toString(confMaps.get("cluster." + appName + ".appName"), appName);
			String versions = confMaps.get("app." + appName + ".versions");
			// Every app role must list its versions. The comma-separated order is kept, and the
			// user-file parse later takes the last entry as the default version.
			if (versions == null || versions.equals("")) {
				throw new ConfigException("app." + appName + ".versions " + LangConfig.getMsg("未设置", 3));
			}
			appPo.versions = new ArrayList<String>(Arrays.asList(versions.split(",")));

			String dependAppRoles = confMaps.get("app." + appName + ".dependRoles");
			if (dependAppRoles != null && !dependAppRoles.equals("")) {
				appPo.dependAppRoles = new ArrayList<String>(Arrays.asList(dependAppRoles.split(",")));//依赖应用角色
			}
			appPo.desc = Convert.toString(confMaps.get("app." + appName + ".desc"), appPo.desc);
			appPo.comType = Convert.toInt(confMaps.get("app." + appName + ".comtype"), appPo.comType);

			appPo.checkStatusInterval = Convert.toInt(confMaps.get("app." + appName + ".checkStatusInterval"), appPo.checkStatusInterval);
			appPo.checkFallTimes = Convert.toInt(confMaps.get("app." + appName + ".checkFallTimes"), appPo.checkFallTimes);
			appPo.restartWaitTime = Convert.toInt(confMaps.get("app." + appName + ".restartWaitTime"), appPo.restartWaitTime);
			// Per-app parallel install falls back to the global host.app.install.parallel value
			// read above.
			appPo.parallel = Convert.toBool(confMaps.get("app." + appName + ".install.parallel"), clusterConfig.hostAppInstallParalel);
			appPo.isSwarmService = Convert.toBool(confMaps.get("app." + appName + ".isSwarmService"), false);
			appPo.swarmServiceMode = Convert.toString(confMaps.get("app." + appName + ".swarmServiceMode"), "global");
			appPo.appBusGroup = Convert.toString(confMaps.get("app." + appName + ".appBusGroup"), "");
			appPo.isLoadBalance = Convert.toBool(confMaps.get("app." + appName + ".isLoadBalance"), false);
			// Any appName starting with haproxy is always a load balancer, whatever isLoadBalance
			// says.
			if (appPo.appName.startsWith("haproxy")) {
				appPo.isLoadBalance = true;
			}

			appPo.isHoldRootSudo = Convert.toBool(confMaps.get("app." + appName + ".noneroot.sudoflag"), false);
			appPo.isAutoRestart = Convert.toBool(confMaps.get("app." + appName + ".autoRestart"), appPo.isAutoRestart);
			appPo.isElasticRefreshHaproxy = Convert.toBool(confMaps.get("app." + appName + ".isElasticRefreshHaproxy"), appPo.isElasticRefreshHaproxy);

			appPo.configPortKey = confMaps.get("app." + appName + ".portConfigKey");
			appPo.isAutoBuild = Convert.toBool(confMaps.get("app." + appName + ".isAutoBuild"), false);
			appPo.isStartLock = Convert.toBool(confMaps.get("app." + appName + ".isStartLock"), false);
			appPo.isClusterStart = Convert.toBool(confMaps.get("app." + appName + ".isClusterStart"), false);

			// mysql always starts under the start lock, overriding isStartLock.
			if (appPo.appName.equals("mysql")) {
				appPo.isStartLock = true;//强制设置互斥启动
			}

			appPo.defaultPort = confMaps.get("app." + appName + ".defaultPort");

			appPo.copyFrom = confMaps.get("app." + appName + ".copyFrom");//复用应用名

			appPo.installUser = Convert.toString(confMaps.get("app." + appName + ".install.user"), appPo.installUser);
			String initRule = confMaps.get("app." + appName + ".init.rule");
			appPo.initRule = new CommandPo(initRule);//初始化脚本规则
			String installRule = confMaps.get("app." + appName + ".install.rule");
			appPo.installRule = new CommandPo(installRule);//安装中脚本规则
			String startRule = confMaps.get("app." + appName + ".start.rule");
			appPo.startRule = new CommandPo(startRule);//启动脚本规则
			startRule = confMaps.get("app." + appName + ".config.rule");
			appPo.configRule = new CommandPo(startRule);//配置脚本规则
			startRule = confMaps.get("app." + appName + ".stop.rule");
			appPo.stopRule = new CommandPo(startRule);//停止脚本规则
			startRule = confMaps.get("app." + appName + ".check.rule");
			appPo.checkRule = new CommandPo(startRule);//检测脚本规则
			startRule = confMaps.get("app." + appName + ".reinstall.rule");
			appPo.reInstallRule = new CommandPo(startRule);//重新安装脚本规则
			startRule = confMaps.get("app." + appName + ".uninstall.rule");
			appPo.uninstallRule = new CommandPo(startRule);//卸载脚本规则
			startRule = confMaps.get("app." + appName + ".ps.rule");
			appPo.psRule = new CommandPo(startRule);//查询进程脚本

			appPo.configStr = Convert.toString(confMaps.get("app." + appName + ".config"), appPo.configStr);

			// ${app_<role>_isSwarmService} in the config text is replaced with true or false
			// before parseConfig reads it. The user-file parse repeats this on its own config
			// value.
			if (appPo.configStr != null && !appPo.configStr.equals("")) {
				//这里进行替换应用配置信息${app_haproxy_isSwarmService}

				appPo.configStr = appPo.configStr.replaceAll("\\$\\{app_" + appName + "_isSwarmService\\}", String.valueOf(appPo.isSwarmService));
			}
			appPo.parseConfig(clusterConfig);

			appPo.unClean = Convert.toBool(confMaps.get("app." + appName + ".unclean"), appPo.unClean);
			// The fallback is the current unCleanConf joined with commas, so a role without its
			// own key keeps the existing list, which is split again here.
			startRule = Convert.toString(confMaps.get("app." + appName + ".unclean.config"), StringUtils.join(appPo.unCleanConf, ","));
			if (startRule != null) {
				appPo.unCleanConf = Arrays.asList(startRule.split(","));
				if (clusterConfig.printDetailLog) {
					LogUtils.info(appPo.appName + " unCleanConf:" + appPo.unCleanConf);
				}

			}

			appPo.appExportEnvStr = confMaps.get("app." + appName + ".export.rule");//可以通过脚本生成环境变量
			appPo.schAppServType = Convert.toString(confMaps.get("app." + appName + ".schAppServType"), "");
			appPo.schQueueName = Convert.toString(confMaps.get("app." + appName + ".schQueueName"), "default");
			appPo.schResLoadType = Convert.toString(confMaps.get("app." + appName + ".schResLoadType"), "default");
			appPo.schCpuCore = Convert.toInt(confMaps.get("app." + appName + ".schCpuCore"), 1);
			appPo.schMemSize = Convert.toInt(confMaps.get("app." + appName + ".schMemSize"), 1024);

			// A 'task' service type turns auto restart off after the autoRestart key has been
			// read, so it wins over that key.
			if("task".equals(appPo.schAppServType)) {
				appPo.isAutoRestart = false;
			}

		}
		//解析集群配置，集群配置先于主机配置解析，后面解析时需要对集群相关角色进行验证
		String clusterRoles = confMaps.get("cluster.roles");
		if (clusterRoles == null || clusterRoles.trim().equals("")) {
			LogUtils.warn("cluster.roles " + LangConfig.getMsg("未设置", 4));
		} else {
			// Cluster role names are trimmed as a whole and split on commas, but unlike app roles
			// they are not lower-cased.
			String clusterRoleList[] = clusterRoles.trim().split(",");
			for (String clusterName : clusterRoleList) {
				UserClusterRolePO clusterPo = new UserClusterRolePO();
				clusterConfig.configClusterRoles.add(clusterPo);
				clusterConfig.configClusterRoleMaps.put(clusterName, clusterPo);

				clusterPo.appName = Convert.toString(confMaps.get("cluster." + clusterName + ".appName"), clusterName);
				String versions = confMaps.get("cluster." + clusterName + ".versions");
				// Versions fall back to a copy of the same-named app role's list. A cluster role
				// with neither its own versions nor a matching app role fails.
				if (versions != null && !versions.equals("")) {
					clusterPo.versions = new ArrayList<String>(Arrays.asList(versions.split(",")));
				} else {
					//版本配置可以与app配置中一致
					if (clusterConfig.configAppRoleMaps.containsKey(clusterName)) {
						clusterPo.versions = new ArrayList<String>(clusterConfig.configAppRoleMaps.get(clusterName).versions);
						if (clusterConfig.printDetailLog) {
							LogUtils.warn("cluster." + clusterName + ".versions " + LangConfig.getMsg("未设置,使用对应APP", 5) + "[app." + clusterName + ".versions] " + LangConfig.getMsg("中的设置", 6));
						}
					} else {
						throw new ConfigException("cluster." + clusterName + ".versions " + LangConfig.getMsg("未设置", 7));
					}
				}

				String dependAppRoles = confMaps.get("cluster." + clusterName + ".dependRoles");
				if (dependAppRoles != null && !dependAppRoles.equals("")) {
					clusterPo.dependAppRoles = new ArrayList<String>(Arrays.asList(dependAppRoles.split(",")));//依赖应用角色
				}
				clusterPo.desc = Convert.toString(confMaps.get("cluster." + clusterName + ".desc"), clusterPo.desc);
				// A cluster role that shares its name with an app role takes that app role's
				// comType, and cluster.<role>.comtype is then ignored.
				if (clusterConfig.configAppRoleMaps.containsKey(clusterName)) {
					clusterPo.comType = clusterConfig.configAppRoleMaps.get(clusterName).comType;//集群默认使用与应用相同的配置
				} else {
					clusterPo.comType = Convert.toInt(confMaps.get("cluster." + clusterName + ".comtype"), clusterPo.comType);
				}

				clusterPo.isSwarmService = Convert.toBool(confMaps.get("cluster." + clusterName + ".isSwarmService"), false);
				clusterPo.swarmServiceMode = Convert.toString(confMaps.get("cluster." + clusterName + ".swarmServiceMode"), "global");
				clusterPo.appBusGroup = Convert.toString(confMaps.get("cluster." + clusterName + ".appBusGroup"), "");
				clusterPo.configPortKey = confMaps.get("cluster." + clusterName + ".portConfigKey");
				clusterPo.isHoldRootSudo = Convert.toBool(confMaps.get("cluster." + clusterName + ".noneroot.sudoflag"), false);
				clusterPo.isAutoRestart = Convert.toBool(confMaps.get("cluster." + clusterName + ".autoRestart"), clusterPo.isAutoRestart);
				clusterPo.isElasticRefreshHaproxy = Convert.toBool(confMaps.get("cluster." + clusterName + ".isElasticRefreshHaproxy"), clusterPo.isElasticRefreshHaproxy);

				clusterPo.isStartLock = Convert.toBool(confMaps.get("cluster." + clusterName + ".isStartLock"), false);//互斥启动
				clusterPo.isClusterStart = Convert.toBool(confMaps.get("cluster." + clusterName + ".isClusterStart"), false);//集群启动,集群进行统一启动
				clusterPo.defaultPort = confMaps.get("cluster." + clusterName + ".defaultPort");
				clusterPo.installUser = Convert.toString(confMaps.get("cluster." + clusterName + ".install.user"), clusterPo.installUser);

				String installRule = confMaps.get("cluster." + clusterName + ".install.rule");
				clusterPo.installRule = new CommandPo(installRule);//安装中脚本规则

				String initRule = confMaps.get("cluster." + clusterName + ".init.rule");
				clusterPo.initRule = new CommandPo(initRule);//初始化脚本规则
				String startRule = confMaps.get("cluster." + clusterName + ".start.rule");
				clusterPo.startRule = new CommandPo(startRule);//启动脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".config.rule");
				clusterPo.configRule = new CommandPo(startRule);//配置脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".stop.rule");
				clusterPo.stopRule = new CommandPo(startRule);//停止脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".check.rule");
				clusterPo.checkRule = new CommandPo(startRule);//检测脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".reinstall.rule");
				clusterPo.reInstallRule = new CommandPo(startRule);//重新安装脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".uninstall.rule");
				clusterPo.uninstallRule = new CommandPo(startRule);//卸载脚本规则
				startRule = confMaps.get("cluster." + clusterName + ".ps.rule");
				clusterPo.psRule = new CommandPo(startRule);//查询进程脚本规则

				clusterPo.configStr = confMaps.get("cluster." + clusterName + ".config");
				if (clusterPo.configStr != null && !clusterPo.configStr.equals("")) {
					//这里进行替换应用配置信息${cluster_haproxy_isSwarmService}

					clusterPo.configStr = clusterPo.configStr.replaceAll("\\$\\{cluster_" + clusterName + "_isSwarmService\\}", String.valueOf(clusterPo.isSwarmService));

				}
				clusterPo.parseConfig(clusterConfig);

				clusterPo.unClean = Convert.toBool(confMaps.get("cluster." + clusterName + ".unclean"), clusterPo.unClean);
				startRule = Convert.toString(confMaps.get("cluster." + clusterName + ".unclean.config"), StringUtils.join(clusterPo.unCleanConf, ","));
				if (startRule != null) {
					clusterPo.unCleanConf = Arrays.asList(startRule.split(","));
					if (clusterConfig.printDetailLog) {
						LogUtils.info(clusterPo.appName + " unCleanConf:" + clusterPo.unCleanConf);
					}
				}
				clusterPo.appExportEnvStr = confMaps.get("cluster." + clusterName + ".export.rule");//可以通过脚本生成环境变量
				clusterPo.schAppServType = Convert.toString(confMaps.get("cluster." + clusterName + ".schAppServType"), "");
				clusterPo.schQueueName = Convert.toString(confMaps.get("cluster." + clusterName + ".schQueueName"), "default");
				clusterPo.schResLoadType = Convert.toString(confMaps.get("cluster." + clusterName + ".schResLoadType"), "default");
				clusterPo.schCpuCore = Convert.toInt(confMaps.get("cluster." + clusterName + ".schCpuCore"), 1);
				clusterPo.schMemSize = Convert.toInt(confMaps.get("cluster." + clusterName + ".schMemSize"), 1024);

			}
		}
		//解析扩容配置 expand
		String expandRoles = confMaps.get("expand.roles");
		if (expandRoles == null || expandRoles.trim().equals("")) {
			LogUtils.warn("expand.roles " + LangConfig.getMsg("未设置", 8));
		} else {
			// Expand roles are registered only in configAppExpandRoleMaps, and each missing rule
			// key is built from "" passed as the Convert fallback rather than from null.
			String expandRoleList[] = expandRoles.trim().toLowerCase().split(",");
			for (String appName : expandRoleList) {
				UserAppExpandRolePO clusterPo = new UserAppExpandRolePO();
				clusterConfig.configAppExpandRoleMaps.put(appName, clusterPo);

				clusterPo.appName = appName;
				clusterPo.expandType = Convert.toString(confMaps.get("expand." + appName + ".expandType"), clusterPo.expandType);
				String initRule = Convert.toString(confMaps.get("expand." + appName + ".init.rule"), "");
				clusterPo.initRule = new CommandPo(initRule);//初始化脚本规则
				String installRule = Convert.toString(confMaps.get("expand." + appName + ".install.rule"), "");
				clusterPo.installRule = new CommandPo(installRule);//安装中脚本规则
				installRule = Convert.toString(confMaps.get("expand." + appName + ".check.rule"), "");
				clusterPo.checkRule = new CommandPo(installRule);//检查中脚本规则
				installRule = Convert.toString(confMaps.get("expand." + appName + ".config.rule"), "");
				clusterPo.configRule = new CommandPo(installRule);//配置新节点脚本规则
				installRule = Convert.toString(confMaps.get("expand." + appName + ".oldhost.rule"), "");
				clusterPo.oldHostRule = new CommandPo(installRule);//更新已有节点脚本规则
				clusterPo.configStr = Convert.toString(confMaps.get("expand." + appName + ".config"), "");

			}
		}
		//解析升级配置  upgrad
		String upgradRoles = confMaps.get("upgrad.roles");
		if (upgradRoles == null || upgradRoles.trim().equals("")) {
			LogUtils.warn("upgrad.roles " + LangConfig.getMsg("未设置", 9));
		} else {
			String upgradRoleList[] = upgradRoles.trim().toLowerCase().split(",");
			// An upgrade role without an upgrad.rule is skipped and never registered, so only
			// roles with an upgrade script reach configAppUpgradRoleMaps. upgradType is set only
			// when non-empty.
			for (String appName : upgradRoleList) {
				UserAppUpgradRolePO upgradPo = new UserAppUpgradRolePO();
				upgradPo.appName = appName;
				String startRule = confMaps.get("upgrad." + appName + ".upgrad.rule");
				if (startRule == null || startRule.equals("")) {
					if (clusterConfig.printDetailLog) {
						LogUtils.warn(LangConfig.getMsg("应用", 10) + appName + LangConfig.getMsg("配置支持升级，但是并未配置升级脚本规则 ", 11));
					}
					continue;
				}
				upgradPo.upgradRule = new CommandPo(startRule);
				String initRule = confMaps.get("upgrad." + appName + ".check.rule");
				upgradPo.checkRule = new CommandPo(initRule);
				startRule = confMaps.get("upgrad." + appName + ".rollback.rule");
				upgradPo.rollbackRule = new CommandPo(startRule);
				String upgradTyp = confMaps.get("upgrad." + appName + ".upgradType");
				if (upgradTyp != null && !upgradTyp.isEmpty()) {
					upgradPo.upgradType = upgradTyp;
				}
				String upgradRuleParallel = confMaps.get("upgrad." + appName + ".parallelUpgrad.rule");
				upgradPo.parallelUpgradRule = new CommandPo(upgradRuleParallel);

				String rollbackRuleParallel = confMaps.get("upgrad." + appName + ".parallelRollback.rule");
				upgradPo.parallelRollbackRule = new CommandPo(rollbackRuleParallel);
				clusterConfig.configAppUpgradRoleMaps.put(appName, upgradPo);
			}
		}
		// This runs last because it needs the installUser and appName of every role built above.
		setSystemSudoApp(clusterConfig);
	}

	/**
	 * Marks app and cluster roles named in SysConfig.getSystemRootApps() as needing root sudo.
	 * Roles already marked are left alone, and roles installed as root are skipped because they do
	 * not start through sudo. The name match is on appName, exact and case-sensitive.
	 */
	static void setSystemSudoApp(ClusterConfigPo clusterConfig) {
		String rooApps[] = SysConfig.getSystemRootApps();
		//对系统应用强制设置免密sudo配置
		for (AppRolePO appPo : clusterConfig.configAppRoles) {
			if (appPo.isHoldRootSudo == false) {
				if (appPo.installUser.equals("root")) {//如果安装用户是root，则不需要进行sudo方式启动
					continue;
				}
				for (String appName : rooApps) {
					if (appPo.appName.equals(appName)) {
						appPo.isHoldRootSudo = true;
					}
				}
			}
		}
		for (AppRolePO appPo : clusterConfig.configClusterRoles) {
			if (appPo.isHoldRootSudo == false) {
				if (appPo.installUser.equals("root")) {//如果安装用户是root，则不需要进行sudo方式启动
					continue;
				}
				for (String appName : rooApps) {
					if (appPo.appName.equals(appName)) {
						appPo.isHoldRootSudo = true;
					}
				}
			}
		}
	}

	/**
	 * 读取解析集群相关配置文件
	 * 
	 * @param readMap
	 * @throws IOException
	 */
	private static void parseClusterConfig(Map<String, String> readMap, ClusterConfigPo clusterConfig) throws IOException {
		// The strict form: placeholders are expanded and configuration errors throw.
		parseClusterConfig(readMap, clusterConfig, true, true);
	}

	/**
	 * 
	 * @param readMap
	 * @param clusterConfig
	 * @param repls    是否进行env变量替换及主机名替换
	 * @param throwable 配置检查不通过时是否抛出异常
	 * @throws IOException
	 */
	private static void parseClusterConfig(Map<String, String> readMap, ClusterConfigPo clusterConfig, boolean repls, boolean throwable) throws IOException {
		// Overlays the user map onto the roles built by parseInitConfig, in this order: source and
		// target paths, global settings, hosts, env, users, then the app roles and cluster roles
		// chosen for install. repls controls placeholder expansion, source path resolution and
		// host-name normalisation. throwable controls many of the checks, but several
		// inconsistencies below throw either way.
		String inSrcPath = Convert.toString(readMap.get("app.src.path.base"));
		if (inSrcPath != null && !inSrcPath.isEmpty()) {
			clusterConfig.appInstallSrcPath = inSrcPath;
		}
		if (clusterConfig.appInstallSrcPath == null || clusterConfig.appInstallSrcPath.trim().equals("")) {
			if (throwable) {
				throw new ConfigException(LangConfig.getMsg("配置异常,安装源根目录未配置:", 12) + "app.src.path.base");
			}
		} else {
			if (repls) {
				String[] srcDirs = clusterConfig.appInstallSrcPath.split(",");
				String insAppDir = "";
				for (String dir : srcDirs) {
					if (!dir.startsWith("ftp://") && !dir.startsWith("sftp://")) {
						File file = new File(dir);
						if (!file.exists()) {//不存在，则认为是相对路径
							dir = SysConfig.getInstallHome() + File.separator + dir;
						} else {
							//规范化路径，并将相对路径转成绝对路径
							dir = file.getCanonicalPath();
						}
						if (clusterConfig.printDetailLog) {
							LogUtils.info(LangConfig.getMsg("安装源目录： ", 13) + dir);
						}
					}
					SrcAppFile srcDir = SrcAppFile.getSrcAppFile(dir);
					// Only entries that SrcAppFile reports as existing and non-empty are kept.
					// Each one adds a leading comma, so the substring below drops just the first.
					// If none survive, the exception below is thrown even when throwable is false.
					if (srcDir != null && srcDir.exists() && srcDir.listFiles().size() != 0) {
						insAppDir += "," + srcDir.getCanonicalPath();
					} else {
						if (throwable) {
							throw new ConfigException(LangConfig.getMsg("配置异常,安装源根目录[", 14) + clusterConfig.appInstallSrcPath + LangConfig.getMsg("]不存在或不是目录", 15));
						}
					}
				}
				if (insAppDir.length() > 1) {
					clusterConfig.appInstallSrcPath = insAppDir.substring(1);//该路径为为应用目录的上级目录，文件夹名称为应用安装名称 例：app.src.path.base=/opt/soft
				} else {
					throw new ConfigException(LangConfig.getMsg("配置异常,安装源根目录无效", 16) + clusterConfig.appInstallSrcPath);
				}
			}
		}

		// The install base defaults to /sobeyhive and must be absolute on a strict load. The app,
		// data and logs directories default to base/app, base/data and base/logs.
		clusterConfig.appInstallBasePath = Convert.toString(readMap.get("app.install.path.base"), "/sobeyhive");
		if ((clusterConfig.appInstallBasePath == null || clusterConfig.appInstallBasePath.trim().equals("") || !clusterConfig.appInstallBasePath.trim().startsWith("/")) && throwable) {
			throw new ConfigException(LangConfig.getMsg("配置异常,安装目标根目录未配置:", 17) + "app.install.path.base");
		}
		clusterConfig.appInstallAppPath = Convert.toString(readMap.get("app.install.path.app.dir"), clusterConfig.appInstallBasePath + "/app");
		clusterConfig.appInstallDataPath = Convert.toString(readMap.get("app.install.path.data.dir"), clusterConfig.appInstallBasePath + "/data");
		clusterConfig.appInstallLogsPath = Convert.toString(readMap.get("app.install.path.logs.dir"), clusterConfig.appInstallBasePath + "/logs");

		//基础配置
		clusterConfig.isUserShellConfigSSH = Convert.toBool(readMap.get("ssh.config.use.shell"), clusterConfig.isUserShellConfigSSH);
		clusterConfig.installTempDir = Convert.toString(readMap.get("ssh.install.temp.dir"), clusterConfig.installTempDir);

		clusterConfig.userHostNameDefine = Convert.toString(readMap.get("host.hostname.userdefine.hosts"), clusterConfig.userHostNameDefine);
		clusterConfig.yumInstallPlugins = Convert.toString(readMap.get("host.yum.install.plugins"), clusterConfig.yumInstallPlugins);

		clusterConfig.isClusterInstallJDK = Convert.toBool(readMap.get("host.install.jdk"), clusterConfig.isClusterInstallJDK);
		clusterConfig.hostAppInstallParalel = Convert.toBool(readMap.get("host.app.install.parallel"), clusterConfig.hostAppInstallParalel);
		clusterConfig.startAppSleepInterval = Convert.toInt(readMap.get("app.start.sleep.interval.ms"), clusterConfig.startAppSleepInterval);

		clusterConfig.clusterStartUserId = Convert.toInt(readMap.get("cluster.user.start.userid"), clusterConfig.clusterStartUserId);
		if (clusterConfig.clusterStartUserId < 10000) {
			//普通用户ID不小于10000
			clusterConfig.clusterStartUserId = 10000;
		}
		clusterConfig.hostSSHConectTimOut = Convert.toInt(readMap.get("host.ssh.connect.timeout.ms"), clusterConfig.hostSSHConectTimOut);
		clusterConfig.envStr = Convert.toString(readMap.get("app.install.env"), clusterConfig.envStr);
		// The host list is parsed by objectMapper as a list of maps with IP, HOSTNAME and root
		// keys; all three are trimmed and required. Hosts are appended to clusterHosts and both
		// lookup maps in file order. That order is what ${HOST_IP_n}, ${HOST_NAME_n},
		// ${CLUSTER_HOST_n} and plain host numbers refer to.
		String hostList = readMap.get("app.install.host.list");
		try {
			if (hostList != null && !hostList.trim().equals("")) {
				List<Map<?, ?>> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
				for (Map<?, ?> map : hosts) {

					ClusterConfigPo.HostPO hostPo = new ClusterConfigPo.HostPO();
					hostPo.ip = Convert.toString(map.get("IP"), "").trim();
					hostPo.hostName = Convert.toString(map.get("HOSTNAME"), "").trim();
					hostPo.rootPass = Convert.toString(map.get("root"), "").trim();
					if (hostPo.ip.equals("") || hostPo.hostName.equals("") || hostPo.rootPass.equals("")) {
						throw new ConfigException(LangConfig.getMsg("配置异常,主机信息[IP|HOSTNAME|root]异常:", 19) + map);
					}
					clusterConfig.clusterHosts.add(hostPo);
					clusterConfig.clusterHostIpMaps.put(hostPo.ip, hostPo);
					clusterConfig.clusterHostNameMaps.put(hostPo.hostName, hostPo);
				}
			} else {
				if (throwable) {
					throw new ConfigException(LangConfig.getMsg("配置异常,安装源根目录未配置:", 18) + "app.install.host.list");
				}
			}
		} catch (IOException e) {
			throw new ConfigException(LangConfig.getMsg("配置异常,主机列表格式不正确:", 20) + "app.install.host.list" + "=" + hostList, e);
		}
		try {
			// env is replaced wholesale by the parsed map. If the user file has no
			// app.install.env, envStr still holds the init file's value, so that value is parsed
			// again here.
			if (clusterConfig.envStr != null && !clusterConfig.envStr.trim().equals("")) {
				Map<String, String> envs = InstallConstant.objectMapper.readValue(clusterConfig.envStr, Map.class);
				clusterConfig.env = envs;
				if (repls) {
					//替换环境变量中的主机名与主机IP变量
					for (String key : clusterConfig.env.keySet()) {
						String val = clusterConfig.env.get(key);
						for (int i = 0; i < clusterConfig.clusterHosts.size(); i++) {
							ClusterConfigPo.HostPO hostPo = clusterConfig.clusterHosts.get(i);
							val = val.replaceAll("\\$\\{HOST_NAME_" + i + "\\}", hostPo.hostName);
							val = val.replaceAll("\\$\\{HOST_IP_" + i + "\\}", hostPo.ip);
						}
						//ftp密码中包含特殊字符的解析密码
						val = val.replaceAll("\\$", "\\$");//需要特殊处理下$字符
						clusterConfig.env.put(key, val);
					}
				}
			}
		} catch (IOException e) {
			throw new ConfigException(LangConfig.getMsg("配置异常,通用变量配置错误:", 21) + "app.install.env" + "=" + clusterConfig.envStr, e);
		}

		clusterConfig.hostInitShell = Convert.toString(readMap.get("host.install.init.shell"), clusterConfig.hostInitShell);//主机初始化mysql\java安装脚本
		clusterConfig.hostEnvShell = Convert.toString(readMap.get("host.install.env.shell"), clusterConfig.hostEnvShell);//主机环境安装脚本(dns\hosts、alias)

		// With repls set, both host shells go through ClusterConfigPo.replaceEnv with env first,
		// and then a leading ${INSTALL_HOME}/ is replaced by the install home.
		if (repls) {
			clusterConfig.hostInitShell = ClusterConfigPo.replaceEnv(clusterConfig.hostInitShell, clusterConfig.env);
			clusterConfig.hostEnvShell = ClusterConfigPo.replaceEnv(clusterConfig.hostEnvShell, clusterConfig.env);
		}
		if (repls && clusterConfig.hostInitShell != null && clusterConfig.hostInitShell.startsWith("${INSTALL_HOME}/")) {
			clusterConfig.hostInitShell = clusterConfig.hostInitShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
		}
		if (repls && clusterConfig.hostEnvShell != null && clusterConfig.hostEnvShell.startsWith("${INSTALL_HOME}/")) {
			clusterConfig.hostEnvShell = clusterConfig.hostEnvShell.replace("${INSTALL_HOME}", SysConfig.getInstallHome());
		}

		// The default user keeps the init file's value unless this file sets a non-empty one, and
		// it is checked against the merged user list below.
		String installDefaultUser = readMap.get("app.install.default.user");
		if (installDefaultUser != null && !installDefaultUser.isEmpty()) {
			clusterConfig.installDefaultUser = installDefaultUser;
		}
		boolean findDefaultUser = true;
		if (clusterConfig.installDefaultUser != null && !clusterConfig.installDefaultUser.equals("root")) {
			findDefaultUser = false;//需要从用户列表中查找
		}

		Map<String, String> user = new HashMap<String, String>();
		String users = readMap.get("app.install.host.users");
		//解析用户口令Map
		try {
			if (users != null && !users.trim().equals("")) {
				user = InstallConstant.objectMapper.readValue(users, Map.class);

				for (String key : user.keySet()) {
					ClusterConfigPo.UserPO upo = new ClusterConfigPo.UserPO();
					upo.user = key;
					upo.pass = Convert.toString(user.get(key), key);
					boolean exists = false;
					// A user already known from the init file only gets its password replaced; a
					// new name is appended.
					for (ClusterConfigPo.UserPO _user : clusterConfig.clusterUsers) {
						if (_user.user.equals(upo.user)) {
							_user.pass = upo.pass;//修改用户密码
							exists = true;
						}
					}
					if (exists == false) {
						clusterConfig.clusterUsers.add(upo);
					}
				}
			} else {
				if (clusterConfig.printDetailLog) {
					LogUtils.warn(LangConfig.getMsg("安装用户未配置:", 23) + "app.install.host.users");
				}
			}
		} catch (IOException e) {
			throw new ConfigException(LangConfig.getMsg("配置异常,新增用户信息异常:", 24) + "app.install.host.users" + "=" + users, e);
		}

		for (ClusterConfigPo.UserPO _user : clusterConfig.clusterUsers) {
			if (clusterConfig.installDefaultUser != null && !clusterConfig.installDefaultUser.equals("root")) {
				if (clusterConfig.installDefaultUser.equals(_user.user)) {
					findDefaultUser = true;
				}
			}
		}
		// Unlike the per-role user checks below, this check ignores throwable.
		if (findDefaultUser == false) {
			throw new ConfigException("配置错误，未找到默认安装用户相关配置：" + clusterConfig.installDefaultUser);
		}
		//配置只针对app
		String userInstallAppRoles = readMap.get("app.install.roles");
		String[] installApps = null;
		// Without app.install.roles a strict load fails, while a lenient one takes every app role
		// in definition order.
		if (userInstallAppRoles != null && !userInstallAppRoles.equals("")) {
			installApps = userInstallAppRoles.trim().toLowerCase().split(",");
		} else {
			if (throwable) {
				throw new ConfigException(LangConfig.getMsg("配置异常,未配置任何集群信息:", 25) + "app.install.roles");
			} else {
				String appNames = null;
				for (UserAppRolePO string : clusterConfig.configAppRoles) {
					if (appNames == null) {
						appNames = string.appName;
					} else {
						appNames = appNames + "," + string.appName;
					}
				}
				installApps = appNames.split(",");
			}
		}
		// A name not defined in the init file is an error on a strict load and is skipped
		// otherwise; each role found is added to userAppRoles.
		for (String appName : installApps) {
			UserAppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
			if (appPo == null) {
				if (throwable) {
					throw new ConfigException(LangConfig.getMsg("配置异常,要安装的应用", 26) + appName + LangConfig.getMsg("在初始应用列表中不存在.", 27));
				} else {
					continue;
				}
			}
			appPo.version = readMap.get("app." + appName + ".version");
			// Without an explicit version, the last entry of the init versions list is used:
			// versions '1.0,1.2' give 1.2.
			if (appPo.version == null || appPo.version.equals("")) {
				appPo.version = appPo.versions.get(appPo.versions.size() - 1);//使用最后一个版本信息
				if (clusterConfig.printDetailLog) {
					LogUtils.warn(LangConfig.getMsg("应用[", 28) + appPo.appName + LangConfig.getMsg("]未明确指定安装版本，默认使用最后一个版本：", 29) + appPo.version);
				}
			}
			String appHome = readMap.get("app." + appName + ".home");
			clusterConfig.userAppRoles.add(appPo);
			// ${APP_BASE} is replaced exactly, while ${appName} and ${version} are replaced
			// case-insensitively. Without a home key, the role lives in <app
			// dir>/<appName>-<version>, for example /sobeyhive/app/mysql-1.2 with the default
			// paths.
			if (appHome != null && !appHome.trim().equals("")) {
				appHome = appHome.trim().replace("${APP_BASE}", clusterConfig.appInstallAppPath);
				appHome = appHome.replaceAll("(?i)\\$\\{appName\\}", appPo.appName);
				appHome = appHome.replaceAll("(?i)\\$\\{version\\}", appPo.version);
				appPo.appHome = appHome;
			} else {
				//结构为 应用目录/应用名-版本号
				appPo.appHome = clusterConfig.appInstallAppPath + "/" + appPo.appName + "-" + appPo.version;
			}

			String hostStr = readMap.get("app." + appName + ".install.hosts");

			// Host entries are split on commas and not trimmed. When none are given and the load
			// is lenient, hosts keeps whatever the role already had.
			if (hostStr != null && !hostStr.equals("")) {
				appPo.hosts = new ArrayList<String>(Arrays.asList(hostStr.split(",")));
			} else {
				if (throwable) {
					throw new ConfigException(LangConfig.getMsg("配置异常,未配置安装目标主机:", 30) + "app." + appName + ".install.hosts");
				}
			}
			if (repls) {
				//这里应该进行IP替换为host name
				for (int i = 0; i < appPo.hosts.size(); i++) {
					if (clusterConfig.clusterHostNameMaps.containsKey(appPo.hosts.get(i)) == false) {
						if (clusterConfig.clusterHostIpMaps.containsKey(appPo.hosts.get(i))) {
							appPo.hosts.set(i, clusterConfig.clusterHostIpMaps.get(appPo.hosts.get(i)).hostName);//使用host name 替换IP
						} else {
							//支持使用主机序号进行主机替换
							int clhostIndex = Convert.toInt(appPo.hosts.get(i), -1);
							if (clhostIndex < 0 || clhostIndex >= clusterConfig.clusterHosts.size()) {
								//使用变量控制主机安装
								Pattern p = Pattern.compile("\\$\\{CLUSTER_HOST_(\\d+)\\}");
								Matcher m = p.matcher(appPo.hosts.get(i));
								if (m.find()) {
									clhostIndex = Convert.toInt(m.group(1), -1);
									if (clhostIndex >= 0 && clhostIndex < clusterConfig.clusterHosts.size()) {
										String hhn = clusterConfig.clusterHosts.get(clhostIndex).hostName;
										if (appPo.hosts.contains(hhn) == false) {
											appPo.hosts.set(i, hhn);
										}
										continue;
									}
								}
								// An unresolved entry is an error only on a strict load; otherwise
								// it stays in the list unchanged.
								if (throwable) {
									throw new ConfigException(LangConfig.getMsg("配置异常,主机列表【", 31) + clusterConfig.clusterHosts + LangConfig.getMsg("】中不存在主机:", 32) + appPo.hosts.get(i));
								}
							} else {
								String hhn = clusterConfig.clusterHosts.get(clhostIndex).hostName;
								if (appPo.hosts.contains(hhn) == false) {
									appPo.hosts.set(i, hhn);
								}
							}
						}
					}
				}
			}
			appPo.installUser = Convert.toString(readMap.get("app." + appName + ".install.user"), appPo.installUser);
			// A named non-root install user must be a key of the users map parsed from this file a
			// few lines above. A blank one falls back to the default install user.
			if (appPo.installUser != null && !appPo.installUser.trim().isEmpty()) {
				if (!appPo.installUser.equals("root") && !user.containsKey(appPo.installUser)) {
					if (throwable) {
						throw new ConfigException(LangConfig.getMsg("配置异常,集群安装用户【", 35) + appPo.installUser + LangConfig.getMsg("】在用户列表中不存在", 36));
					}
				}
			} else {
				appPo.installUser = clusterConfig.installDefaultUser; //使用默认安装用户
				if (clusterConfig.printDetailLog) {
					LogUtils.debug(LangConfig.getMsg("应用", 33) + appName + LangConfig.getMsg("未明确指定安装用户，默认使用 ", 34) + appPo.installUser);
				}

			}
			// Config text from this file replaces the init text when present. Env placeholders are
			// expanded before the isSwarmService flag is substituted and before parseConfig reads
			// the text.
			appPo.configStr = Convert.toString(readMap.get("app." + appName + ".config"), appPo.configStr);
			//替换环境变量
			if (repls) {
				appPo.configStr = ClusterConfigPo.replaceEnv(appPo.configStr, clusterConfig.env);
			}
			if (appPo.configStr != null && !appPo.configStr.equals("")) {
				//这里进行替换应用配置信息${app_haproxy_isSwarmService}

				appPo.configStr = appPo.configStr.replaceAll("\\$\\{app_" + appName + "_isSwarmService\\}", String.valueOf(appPo.isSwarmService));

			}
			appPo.parseConfig(clusterConfig);

			appPo.appExportEnvStr = Convert.toString(readMap.get("app." + appName + ".export.rule"), appPo.appExportEnvStr);//可以通过脚本生成环境变量
			if (repls) {
				appPo.appExportEnvStr = ClusterConfigPo.replaceEnv(appPo.appExportEnvStr, clusterConfig.env);
			}
			// parseExportEnv receives repls, and runs after the export rule has had env
			// placeholders expanded.
			appPo.parseExportEnv(repls);

			// Each rule from this file replaces the init rule only when its key is present, so an
			// absent key keeps the init file's CommandPo. Only the init, install, start, config,
			// stop and check rules can be overridden here; the reinstall, uninstall and ps rules
			// come from the init file alone.
			String initRule = readMap.get("app." + appName + ".init.rule");
			if (initRule != null) {
				if (repls) {
					initRule = ClusterConfigPo.replaceEnv(initRule, clusterConfig.env);
				}
				appPo.initRule = new CommandPo(initRule);//初始化脚本规则
			}

			String installRule = readMap.get("app." + appName + ".install.rule");
			if (installRule != null) {
				if (repls) {
					installRule = ClusterConfigPo.replaceEnv(installRule, clusterConfig.env);
				}
				appPo.installRule = new CommandPo(installRule);//安装中脚本规则
			}

			String startRule = readMap.get("app." + appName + ".start.rule");
			if (startRule != null) {
				if (repls) {
					startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
				}
				appPo.startRule = new CommandPo(startRule);//启动脚本规则
			}

			startRule = readMap.get("app." + appName + ".config.rule");
			if (startRule != null) {
				if (repls) {
					startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
				}
				appPo.configRule = new CommandPo(startRule);//配置脚本规则
			}

			startRule = readMap.get("app." + appName + ".stop.rule");
			if (startRule != null) {
				if (repls) {
					startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
				}
				appPo.stopRule = new CommandPo(startRule);//停止脚本规则
			}
			startRule = readMap.get("app." + appName + ".check.rule");
			if (startRule != null) {
				if (repls) {
					startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
				}
				appPo.checkRule = new CommandPo(startRule);//检查脚本规则
			}
			appPo.unClean = Convert.toBool(readMap.get("app." + appName + ".unclean"), appPo.unClean);
			// As in the init parse, a missing unclean.config falls back to the current list joined
			// with commas, which is then env-expanded and split again.
			startRule = Convert.toString(readMap.get("app." + appName + ".unclean.config"), StringUtils.join(appPo.unCleanConf, ","));
			if (startRule != null) {
				if (repls) {
					startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
				}
				appPo.unCleanConf = Arrays.asList(startRule.split(","));
				if (clusterConfig.printDetailLog) {
					LogUtils.debug(appPo.appName + " unCleanConf:" + appPo.unCleanConf);
				}
			}
		}

		// Cluster installs are optional. With no cluster.install.roles, a strict load installs
		// none, while a lenient one loads every cluster role.
		String userInstallClusterRoles = readMap.get("cluster.install.roles");
		String[] installClusters = new String[0];
		if (userInstallClusterRoles != null && !userInstallClusterRoles.equals("")) {
			installClusters = userInstallClusterRoles.trim().toLowerCase().split(",");
		} else {
			if (clusterConfig.printDetailLog) {
				//可以不安装集群程序
				LogUtils.warn(LangConfig.getMsg("未配置任何集群信息 ", 37) + "cluster.install.roles");
			}
			userInstallClusterRoles = null;
			if (repls == false) {
				//加载所有的集群
				String appNames = null;
				for (UserClusterRolePO string : clusterConfig.configClusterRoles) {
					if (appNames == null) {
						appNames = string.appName;
					} else {
						appNames = appNames + "," + string.appName;
					}
				}
				if (appNames != null) {
					installClusters = appNames.split(",");
				}
			}
		}
		if (installClusters.length > 0) {
			for (String clusterAppName : installClusters) {
				UserClusterRolePO clusterPo = clusterConfig.configClusterRoleMaps.get(clusterAppName);
				if (clusterPo == null) {
					if (throwable) {
						throw new ConfigException(LangConfig.getMsg("配置异常,要安装的集群应用", 38) + clusterAppName + LangConfig.getMsg("在初始应用列表中不存在", 39));
					} else {
						continue;
					}
				}
				// The version comes from this file first, then from the same-named app role's
				// chosen version, then from the last listed version.
				clusterConfig.userClusterRoles.add(clusterPo);
				clusterPo.version = readMap.get("cluster." + clusterAppName + ".version");
				if (clusterPo.version == null || clusterPo.version.equals("")) {
					if (clusterConfig.configAppRoleMaps.containsKey(clusterAppName)) {
						clusterPo.version = clusterConfig.configAppRoleMaps.get(clusterAppName).version;
					} else {
						clusterPo.version = clusterPo.versions.get(clusterPo.versions.size() - 1);//使用最后一个版本信息
						if (clusterConfig.printDetailLog) {
							LogUtils.warn(LangConfig.getMsg("集群应用 [", 40) + clusterAppName + LangConfig.getMsg("]未明确指定安装版本，默认使用最后一个版本：", 41) + clusterPo.version);
						}
					}
				}
				// A cluster role whose appName matches an app role must use that app role's
				// version, and a mismatch throws whatever throwable is. The lookup here uses the
				// display appName, not the role key.
				if (clusterConfig.configAppRoleMaps.containsKey(clusterPo.appName)) {
					if (!clusterPo.version.equals(clusterConfig.configAppRoleMaps.get(clusterPo.appName).version)) {
						throw new ConfigException("集群应用" + clusterPo.appName + "的安装版本与app段中配置不相同");
					}
				}
				// Home resolution tries an explicit home with the same placeholders as app roles,
				// then the same-named app role's home, then the default <app
				// dir>/<appName>-<version>.
				String clusterAppHome = readMap.get("cluster." + clusterAppName + ".home");
				if (clusterAppHome != null && !clusterAppHome.trim().equals("")) {
					clusterAppHome = clusterAppHome.trim().replace("${APP_BASE}", clusterConfig.appInstallAppPath);
					clusterAppHome = clusterAppHome.replaceAll("(?i)\\$\\{appName\\}", clusterPo.appName);
					clusterAppHome = clusterAppHome.replaceAll("(?i)\\$\\{version\\}", clusterPo.version);
					clusterPo.appHome = clusterAppHome;
				} else {
					if (clusterConfig.configAppRoleMaps.containsKey(clusterAppName)) {
						clusterPo.appHome = clusterConfig.configAppRoleMaps.get(clusterAppName).appHome;
					} else {
						clusterPo.appHome = clusterConfig.appInstallAppPath + "/" + clusterPo.appName + "-" + clusterPo.version;
					}
				}
				String hostStr = readMap.get("cluster." + clusterAppName + ".install.hosts");
				// With no hosts of its own, a cluster role inherits the same-named app role's
				// hosts, joined and split again.
				if ((hostStr == null || hostStr.equals("")) && clusterConfig.configAppRoleMaps.containsKey(clusterAppName)) {
					hostStr = StringUtils.join(clusterConfig.configAppRoleMaps.get(clusterAppName).hosts, ",");
				}
				if (hostStr != null && !hostStr.equals("")) {
					clusterPo.hosts = new ArrayList<String>(Arrays.asList(hostStr.split(",")));
					if (repls) {
						//这里应该进行IP替换为host name
						for (int i = 0; i < clusterPo.hosts.size(); i++) {
							if (clusterConfig.clusterHostNameMaps.containsKey(clusterPo.hosts.get(i)) == false) {
								if (clusterConfig.clusterHostIpMaps.containsKey(clusterPo.hosts.get(i))) {
									clusterPo.hosts.set(i, clusterConfig.clusterHostIpMaps.get(clusterPo.hosts.get(i)).hostName);//使用host name 替换IP
								} else {
									//支持使用主机序号进行主机替换
									int clhostIndex = Convert.toInt(clusterPo.hosts.get(i), -1);
									if (clhostIndex < 0 || clhostIndex >= clusterConfig.clusterHosts.size()) {
										//使用变量控制主机安装
										Pattern p = Pattern.compile("\\$\\{CLUSTER_HOST_(\\d+)\\}");
										Matcher m = p.matcher(clusterPo.hosts.get(i));
										if (m.find()) {
											clhostIndex = Convert.toInt(m.group(1), -1);
											if (clhostIndex >= 0 && clhostIndex < clusterConfig.clusterHosts.size()) {
												String hhn = clusterConfig.clusterHosts.get(clhostIndex).hostName;
												if (clusterPo.hosts.contains(hhn) == false) {
													clusterPo.hosts.set(i, hhn);
												}
												continue;
											}
										}
										// Unlike the app section, an unresolved cluster host
										// throws even on a lenient load.
										throw new ConfigException(LangConfig.getMsg("集群[", 43) + clusterAppName + LangConfig.getMsg("]配置异常,主机列表【", 44) + clusterConfig.clusterHosts + LangConfig.getMsg("】中不存在主机:", 45)
												+ clusterPo.hosts.get(i));
									} else {
										String hhn = clusterConfig.clusterHosts.get(clhostIndex).hostName;
										if (clusterPo.hosts.contains(hhn) == false) {
											clusterPo.hosts.set(i, hhn);
										}
									}
								}
							}
						}
					}
				} else {
					if (throwable) {
						throw new ConfigException(LangConfig.getMsg("配置异常,未配置安装目标主机:", 42) + "cluster." + clusterAppName + ".install.hosts");
					}
				}
				// An explicit non-root install user must be in this file's users map on a strict
				// load. Without one, the same-named app role's user is inherited, and failing that
				// the default install user.
				clusterPo.installUser = Convert.toString(readMap.get("cluster." + clusterAppName + ".install.user"), clusterPo.installUser);
				if (clusterPo.installUser != null && !clusterPo.installUser.trim().isEmpty()) {
					if (!clusterPo.installUser.equals("root") && !user.containsKey(clusterPo.installUser)) {
						if (throwable) {
							throw new ConfigException("配置异常,集群" + clusterPo.appName + "安装用户【" + clusterPo.installUser + LangConfig.getMsg("】在用户列表中不存在", 49));
						}
					}
				} else {
					if (clusterConfig.configAppRoleMaps.containsKey(clusterPo.appName)) {
						clusterPo.installUser = clusterConfig.configAppRoleMaps.get(clusterPo.appName).installUser;
					} else {
						clusterPo.installUser = clusterConfig.installDefaultUser; //使用默认安装用户
						if (clusterConfig.printDetailLog) {
							LogUtils.warn(LangConfig.getMsg("集群应用", 46) + clusterPo.appName + LangConfig.getMsg("未明确指定安装用户，默认使用", 47) + clusterPo.installUser);
						}

					}
				}

				// The version is read again, keyed by appName rather than the role key, and a
				// blank version still falls back to the last listed one; this runs after the
				// comparison with the app version above.
				String clusterVersion = readMap.get("cluster." + clusterPo.appName + ".version");
				if (clusterVersion != null && !clusterVersion.equals("")) {
					clusterPo.version = clusterVersion;
				}
				if (clusterPo.version == null || clusterPo.version.equals("")) {
					clusterPo.version = clusterPo.versions.get(clusterPo.versions.size() - 1);//使用最后一个版本信息
					if (clusterConfig.printDetailLog) {
						LogUtils.warn(LangConfig.getMsg("集群应用[", 50) + clusterPo.appName + LangConfig.getMsg("]未明确指定安装版本，默认使用最后一个版本：", 51) + clusterPo.version);
					}
				}

				// From here on the cluster role follows the app section: config text, export env
				// and the six overridable rules, each expanded with env when repls is set.
				clusterPo.configStr = Convert.toString(readMap.get("cluster." + clusterAppName + ".config"), clusterPo.configStr);
				//替换环境变量
				if (repls) {
					clusterPo.configStr = ClusterConfigPo.replaceEnv(clusterPo.configStr, clusterConfig.env);
				}
				if (clusterPo.configStr != null && !clusterPo.configStr.equals("")) {
					//这里进行替换应用配置信息${cluster_haproxy_isSwarmService}

					clusterPo.configStr = clusterPo.configStr.replaceAll("\\$\\{cluster_" + clusterAppName + "_isSwarmService\\}", String.valueOf(clusterPo.isSwarmService));

				}
				clusterPo.parseConfig(clusterConfig);
				clusterPo.appExportEnvStr = Convert.toString(readMap.get("cluster." + clusterAppName + ".export.rule"), clusterPo.appExportEnvStr);//可以通过脚本生成环境变量
				if (repls) {
					clusterPo.appExportEnvStr = ClusterConfigPo.replaceEnv(clusterPo.appExportEnvStr, clusterConfig.env);
				}
				clusterPo.parseExportEnv(repls);
				String startRule = readMap.get("cluster." + clusterAppName + ".init.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.initRule = new CommandPo(startRule);//初始化脚本规则
				}
				startRule = readMap.get("cluster." + clusterAppName + ".install.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.installRule = new CommandPo(startRule);//安装中脚本规则
				}
				startRule = readMap.get("cluster." + clusterAppName + ".start.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.startRule = new CommandPo(startRule);//启动脚本规则
				}

				startRule = readMap.get("cluster." + clusterAppName + ".config.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.configRule = new CommandPo(startRule);//配置脚本规则
				}

				startRule = readMap.get("cluster." + clusterAppName + ".stop.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.stopRule = new CommandPo(startRule);//停止脚本规则
				}
				startRule = readMap.get("cluster." + clusterAppName + ".check.rule");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.checkRule = new CommandPo(startRule);//检查脚本规则
				}
				clusterPo.unClean = Convert.toBool(readMap.get("cluster." + clusterAppName + ".unclean"), clusterPo.unClean);
				// Unlike app roles, there is no fallback to the current list, so the unclean list
				// changes only when the key is present.
				startRule = readMap.get("cluster." + clusterAppName + ".unclean.config");
				if (startRule != null) {
					if (repls) {
						startRule = ClusterConfigPo.replaceEnv(startRule, clusterConfig.env);
					}
					clusterPo.unCleanConf = Arrays.asList(startRule.split(","));
				}

			}
		}
	}

}
