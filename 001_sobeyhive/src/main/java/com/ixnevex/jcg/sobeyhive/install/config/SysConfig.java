package com.ixnevex.jcg.sobeyhive.install.config;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.iaasvm.IaasInterface;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.LineProcess;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.utils.Convert;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.IFileTransfer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 系统配置(installer.properties)的访问入口
 * conf 与 SystemVariable.getConf() 是同一个 Properties 对象，修改立即生效
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SysConfig {
	protected static final Properties conf = SystemVariable.getConf();

	/** 调试模式：更多休眠和等待 */
	public static boolean isDebug = "DEBUG".equalsIgnoreCase(Convert.toString(conf.get("log.level"), ""));
	/** 部署操作进行中时锁定弹性计算 */
	public static volatile boolean lockElastic = false;

	// ------------------------------------------------------------ keys
	public static final String ZK_URL_KEY = "zk.connect";
	public static final String ZK_URL_AUTO_KEY = "zk.connect.auto";
	public static final String ZK_SESSION_TIMEOUT_KEY = "zk.session.timeout.ms";
	public static final String ZK_CONNECT_TIMEOUT_KEY = "zk.connection.timeout.ms";
	public static final String ZK_BASE_ZONE_KEY = "zk.base.zone";
	public static final String ZK_DATA_COMPRESSION_KEY = "zk.data.compression.type";
	public static final String ZK_DATA_URLENCODE_KEY = "zk.data.urlencode";
	public static final String CLUSTER_NAME_KEY = "cluster.name";

	public static final String UI_PORT_KEY = "ui.port";
	public static final String UI_HTTPS_PORT_KEY = "ui.https.port";
	public static final String UI_WEBAPP_DIR_KEY = "ui.webapp.dir";
	public static final String PROXY_SOCKET_PORT_KEY = "proxy.socket.port";
	public static final String NODE_MANAGER_TYPE_KEY = "node.manager.type";
	public static final String LANGUAGE_KEY = "install.language";

	public static final String INSTALL_HOME_KEY = "install.home";
	public static final String TEMP_DIR_KEY = "install.temp.dir";
	public static final String CONFIG_DIR_KEY = "install.config.dir";
	public static final String CONFIG_FILE_KEY = "install.config.file";
	public static final String INIT_CONFIG_FILE_KEY = "install.init.config.file";
	public static final String HOST_ETC_DIR_KEY = "host.etc.dir";
	public static final String SHARE_ROOT_PATH_KEY = "share.root.path";

	public static final String FIRST_HOST_INIT_APPS_KEY = "node.first.init.apps";
	public static final String ADD_HOST_INIT_APPS_KEY = "node.add.init.apps";
	public static final String ADD_HOST_RERUN_DOCKER_KEY = "node.add.rerun.docker";
	public static final String ADD_NODE_FAIL_CLEAN_KEY = "node.add.fail.clean";
	public static final String NODE_INFO_FLUSH_INTERVAL_KEY = "node.info.flush.interval";

	public static final String SYSTEM_ROOT_APPS_KEY = "app.root.apps";
	public static final String APP_COPY_ENABLE_KEY = "app.copy.enable";
	public static final String APP_COPY_DISABLED_APPS_KEY = "app.copy.disabled.apps";
	public static final String APP_MANUAL_START_KEY = "app.manual.start.enable";
	public static final String APP_RESOURCES_LEVEL_KEY = "app.resources.level";
	public static final String APP_STATUS_FLUSH_INTERVAL_KEY = "app.status.flush.interval";
	public static final String APP_STATUS_FLUSH_TIMEOUT_KEY = "app.status.flush.timeout";
	public static final String APP_SRC_SYNC_LOCAL_KEY = "app.src.sync.local";
	public static final String APP_SRC_SYNC_SCP_KEY = "app.src.sync.scp";

	public static final String SYSTEM_RES_FLUSH_INTERVAL_KEY = "system.resources.flush.interval";
	public static final String SYSTEM_RES_REALTIME_INTERVAL_KEY = "system.resources.realtime.interval";
	public static final String RESOURCES_ZK_SIZE_KEY = "resources.zk.size";
	public static final String RESOURCES_API_SIZE_KEY = "resources.api.size";
	public static final String SYNC_THREAD_NUM_KEY = "sync.thread.num";

	public static final String DOCKER_STATS_KEY = "docker.stats.enable";
	public static final String DOCKER_PS_KEY = "docker.ps.show";
	public static final String DOCKER_SWARM_IMITATE_KEY = "docker.swarm.imitate";

	public static final String LB_SUMMARY_INTERVAL_KEY = "lb.summary.interval";
	public static final String LB_DETAIL_INTERVAL_KEY = "lb.detail.interval";
	public static final String LB_LISTEN_INTERVAL_KEY = "lb.listen.interval";
	public static final String LB_APP_SUMMARY_LOG_KEY = "lb.app.summary.log";
	public static final String METRICS_DB_SUMMARY_DAYS_KEY = "metrics.db.summary.days";

	public static final String ELASTIC_ENABLE_KEY = "elastic.enable";
	public static final String ELASTIC_INTERVAL_KEY = "elastic.interval";
	public static final String ELASTIC_IAAS_CLASS_KEY = "elastic.iaas.class";
	public static final String ELASTIC_HOST_ALERT_SCORES_KEY = "elastic.host.alert.scores";
	public static final String ELASTIC_CPU_SCORES_KEY = "elastic.cpu.high.low.scores";
	public static final String ELASTIC_APP_ALERT_TYPE_KEY = "elastic.app.alert.type";
	public static final String ELASTIC_REDUCE_BASE_SIZE_KEY = "elastic.reduce.base.size";
	public static final String ELASTIC_REDUCE_OPTIMIZED_KEY = "elastic.reduce.optimized";
	public static final String ELASTIC_REFRESH_HAPROXY_KEY = "elastic.refresh.haproxy";
	public static final String ELASTIC_REFRESH_HAPROXY_DEFAULT_KEY = "elastic.refresh.haproxy.default";
	public static final String ELASTIC_APP_SCORE_DISPERSE_KEY = "elastic.app.score.disperse";
	public static final String ELASTIC_HOST_SCORE_DISPERSE_KEY = "elastic.host.score.disperse";
	public static final String ELASTIC_APP_ALERT_DISPERSE_KEY = "elastic.app.alert.disperse";

	// ------------------------------------------------------------ base accessors

	public static Properties getConf() {
		return conf;
	}

	/** 读取字符串配置，未配置时把默认值记入配置 */
	static String getStringValue(String key, String defaultValue) {
		Object val = conf.get(key);
		if (val == null) {
			if (defaultValue != null) {
				conf.setProperty(key, defaultValue);
			}
			return defaultValue;
		}
		return Convert.toString(val, defaultValue).trim();
	}

	static int getIntValue(String key, int defaultValue) {
		return Convert.toInt(getStringValue(key, defaultValue + ""), defaultValue);
	}

	static boolean getBoolValue(String key, boolean defaultValue) {
		return Convert.toBool(getStringValue(key, defaultValue + ""), defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		return Convert.toLong(getStringValue(key, defaultValue + ""), defaultValue);
	}

	static String[] getArrayValue(String key, String defaultValue) {
		String val = getStringValue(key, defaultValue);
		List<String> res = new ArrayList<String>();
		if (val != null) {
			for (String item : val.split(",")) {
				if (!item.trim().isEmpty()) {
					res.add(item.trim());
				}
			}
		}
		return res.toArray(new String[0]);
	}

	static int[] getIntArrayValue(String key, String defaultValue, int size) {
		int[] def = parseIntArray(defaultValue, size);
		int[] res = parseIntArray(getStringValue(key, defaultValue), size);
		if (res == null) {
			LogUtils.warn("配置错误 " + key + "=" + conf.get(key) + " ,使用默认值 " + defaultValue);
			return def;
		}
		return res;
	}

	private static int[] parseIntArray(String val, int size) {
		if (val == null) {
			return null;
		}
		String[] items = val.split(",");
		if (items.length < size) {
			return null;
		}
		int[] res = new int[size];
		for (int i = 0; i < size; i++) {
			try {
				res[i] = Integer.parseInt(items[i].trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return res;
	}

	// ------------------------------------------------------------ zookeeper

	public static String getZkUrl() {
		return getStringValue(ZK_URL_KEY, "127.0.0.1:2181");
	}

	/** zk地址是否随zookeeper应用的安装主机自动变化 */
	public static boolean getZkUrlIsAuto() {
		return getBoolValue(ZK_URL_AUTO_KEY, false);
	}

	public static int getZkSessionTOMS() {
		return getIntValue(ZK_SESSION_TIMEOUT_KEY, 30000);
	}

	public static int getZkConnectTOMS() {
		return getIntValue(ZK_CONNECT_TIMEOUT_KEY, 10000);
	}

	/** zk上的基础区域节点名: /基础区域/集群名 */
	public static String getZkBaseZone() {
		return getStringValue(ZK_BASE_ZONE_KEY, "paas");
	}

	public static String getClusterName() {
		return getStringValue(CLUSTER_NAME_KEY, "sobeyhive");
	}

	/** zk数据压缩方式，按位标记，0x01 压缩 */
	public static int getZkDataCompressionType() {
		return getIntValue(ZK_DATA_COMPRESSION_KEY, 0);
	}

	public static boolean getZkDataUrlencode() {
		return getBoolValue(ZK_DATA_URLENCODE_KEY, false);
	}

	/** 测试zk服务是否可连接 */
	public static boolean testZk() {
		String zkUrl = getZkUrl();
		if (zkUrl == null || zkUrl.isEmpty()) {
			return false;
		}
		ZkClient zkClient = null;
		try {
			zkClient = new ZkClient(zkUrl, getZkSessionTOMS(), Math.min(getZkConnectTOMS(), 5000));
			zkClient.exists("/");
			return true;
		} catch (Throwable e) {
			LogUtils.warn("zk服务不可连接:" + zkUrl + " " + e.getMessage());
			return false;
		} finally {
			if (zkClient != null) {
				try {
					zkClient.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	// ------------------------------------------------------------ web / proxy

	public static int getUiPort() {
		return getIntValue(UI_PORT_KEY, 8888);
	}

	public static int getHttpsPort() {
		return getIntValue(UI_HTTPS_PORT_KEY, 8443);
	}

	/** 无ssh主机上代理服务(ProxyServer)的端口 */
	public static int getProxySocketPort() {
		return getIntValue(PROXY_SOCKET_PORT_KEY, 8889);
	}

	public static String getNodeManagerType() {
		return getStringValue(NODE_MANAGER_TYPE_KEY, "ssh");
	}

	/** 语言下标: 0 中文, 1 英文 */
	public static int getLangIndex() {
		String lang = getStringValue(LANGUAGE_KEY, "cn").toLowerCase();
		if (lang.startsWith("en")) {
			return 1;
		}
		if (lang.startsWith("cn") || lang.startsWith("zh")) {
			return 0;
		}
		return Convert.toInt(lang, 0);
	}

	// ------------------------------------------------------------ paths

	private static String resolvePath(String path, String baseDir) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(baseDir, path);
		}
		return file.toPath().normalize().toString();
	}

	private static String ensureDir(String dir) {
		File file = new File(dir);
		if (!file.exists() && !file.mkdirs()) {
			LogUtils.warn("创建目录失败:" + dir);
		}
		return dir;
	}

	/** 安装程序目录(bin、sbin、conf 所在目录)，相对路径按当前工作目录 */
	public static String getInstallHome() {
		String home = getStringValue(INSTALL_HOME_KEY, ".");
		if (home.isEmpty()) {
			home = ".";
		}
		return resolvePath(home, System.getProperty("user.dir"));
	}

	/** 本地临时目录 */
	public static String getTempDir() {
		String dir = getStringValue(TEMP_DIR_KEY, "/tmp/sobeyhive");
		if (dir.isEmpty()) {
			dir = System.getProperty("java.io.tmpdir") + File.separator + "sobeyhive";
		}
		return ensureDir(resolvePath(dir, getInstallHome()));
	}

	/** web界面目录，安装缓存和部署日志写在这里 */
	public static String getWebAppDir() {
		String dir = getStringValue(UI_WEBAPP_DIR_KEY, "");
		if (dir.isEmpty()) {
			return ensureDir(getTempDir() + File.separator + "webapp");
		}
		if (dir.startsWith("file:") || dir.indexOf("://") > 0) {
			return dir;
		}
		return ensureDir(resolvePath(dir, getInstallHome()));
	}

	/** 系统配置文件(installer.properties)所在目录，未配置时取 class path 中该文件的目录 */
	public static String getConfigPath() {
		String dir = getStringValue(CONFIG_DIR_KEY, "");
		if (!dir.isEmpty()) {
			return resolvePath(dir, getInstallHome());
		}
		String name = SystemConstant.getSYS_CONF_FILE();
		URL url = null;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			url = loader.getResource(name);
		}
		if (url == null && SysConfig.class.getClassLoader() != null) {
			url = SysConfig.class.getClassLoader().getResource(name);
		}
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).getParent();
			} catch (URISyntaxException | IllegalArgumentException e) {
				LogUtils.warn("解析配置文件路径失败:" + url);
			}
		}
		return getInstallHome() + File.separator + "conf";
	}

	/** 集群用户配置文件 */
	public static String getConfigFile() {
		return resolvePath(getStringValue(CONFIG_FILE_KEY, "cluster.cfg"), getConfigPath());
	}

	/**
	 * 按模式取集群配置文件
	 * @param mod 0 用户配置文件; 大于0 为配置模板(1 单机, 3 三台及以上)，cluster.cfg 对应 cluster.{mod}.cfg
	 */
	public static String getConfigFile(int mod) {
		String file = getConfigFile();
		if (mod <= 0) {
			return file;
		}
		File f = new File(file);
		String name = f.getName();
		int idx = name.lastIndexOf('.');
		if (idx > 0) {
			name = name.substring(0, idx) + "." + mod + name.substring(idx);
		} else {
			name = name + "." + mod;
		}
		return new File(f.getParentFile(), name).getPath();
	}

	/** 集群初始配置文件(应用定义) */
	public static String getInitConfigFile() {
		return resolvePath(getStringValue(INIT_CONFIG_FILE_KEY, "init.cfg"), getConfigPath());
	}

	/** 各主机上保存 lbs.cfg、monitor.cfg、elastic.cfg 的目录 */
	public static String getHostEtcDir() {
		return resolvePath(getStringValue(HOST_ETC_DIR_KEY, "/tmp/sobeyhive/etc"), getInstallHome());
	}

	/** 共享存储根路径，挂载在其下的卷视为共享卷 */
	public static String getShareRootPath() {
		return getStringValue(SHARE_ROOT_PATH_KEY, "/tmp/sobeyhive/share");
	}

	// ------------------------------------------------------------ nodes / apps

	public static String[] getFirstHostInitApps() {
		return getArrayValue(FIRST_HOST_INIT_APPS_KEY, "zookeeper,docker,nump");
	}

	public static String[] getAddHostInitApps() {
		return getArrayValue(ADD_HOST_INIT_APPS_KEY, "docker,nump");
	}

	/** 添加主机后是否重建已有主机上的应用容器 */
	public static boolean getAddHostRerunDockerFlag() {
		return getBoolValue(ADD_HOST_RERUN_DOCKER_KEY, true);
	}

	/** 添加主机失败时是否清除该主机上已安装的内容，false 只从集群中移除 */
	public static boolean getAddNodeFailFlag() {
		return getBoolValue(ADD_NODE_FAIL_CLEAN_KEY, false);
	}

	public static int getNodeInfoFlushInterval() {
		return getIntValue(NODE_INFO_FLUSH_INTERVAL_KEY, 60000);
	}

	/** 强制以免密sudo运行的系统应用 */
	public static String[] getSystemRootApps() {
		return getArrayValue(SYSTEM_ROOT_APPS_KEY, "docker,haproxy,keepalived,nump");
	}

	public static boolean getAppCopyFlag() {
		return getBoolValue(APP_COPY_ENABLE_KEY, true);
	}

	public static List<String> getDisabledCopyApps() {
		return new ArrayList<String>(Arrays.asList(getArrayValue(APP_COPY_DISABLED_APPS_KEY,
				"zookeeper,docker,haproxy,keepalived,nump")));
	}

	/** 手动停止的应用是否允许外部手动启动 */
	public static boolean getAppManualStartFlag() {
		return getBoolValue(APP_MANUAL_START_KEY, false);
	}

	/** 应用资源采集级别: 0 不采集, 1 基本(cpu,内存), 2 详细(各进程句柄、网络、磁盘IO) */
	public static int getAppResourcesLevel() {
		return getIntValue(APP_RESOURCES_LEVEL_KEY, 1);
	}

	public static int getAppStatusFlushInterval() {
		return getIntValue(APP_STATUS_FLUSH_INTERVAL_KEY, 10000);
	}

	public static int getAppStatusFlushTimeout() {
		return getIntValue(APP_STATUS_FLUSH_TIMEOUT_KEY, 60000);
	}

	public static boolean getLocalAppSrcSyncFlag() {
		return getBoolValue(APP_SRC_SYNC_LOCAL_KEY, false);
	}

	public static boolean getLocalAppSrcSyncScp() {
		return getBoolValue(APP_SRC_SYNC_SCP_KEY, true);
	}

	public static int getSystemResourcesFlushInterval() {
		return getIntValue(SYSTEM_RES_FLUSH_INTERVAL_KEY, 10000);
	}

	public static int getSystemResourceRealtimeInterval() {
		return getIntValue(SYSTEM_RES_REALTIME_INTERVAL_KEY, 2000);
	}

	/** zk中保留的资源记录数 */
	public static int getResourceZkSize() {
		return getIntValue(RESOURCES_ZK_SIZE_KEY, 1);
	}

	/** 接口返回的资源记录数 */
	public static int getResourceApiSize() {
		return getIntValue(RESOURCES_API_SIZE_KEY, 10);
	}

	public static int getBackSyncThreadNum() {
		int num = getIntValue(SYNC_THREAD_NUM_KEY, 5);
		return num > 0 ? num : 5;
	}

	public static boolean getDockerStatsFlag() {
		return getBoolValue(DOCKER_STATS_KEY, true);
	}

	/** docker应用的进程中是否包含 docker-containerd-shim、docker-proxy */
	public static boolean getDockerPSFlag() {
		return getBoolValue(DOCKER_PS_KEY, false);
	}

	/** 非swarm集群时模拟swarm节点信息 */
	public static boolean getImitatSwarm() {
		return getBoolValue(DOCKER_SWARM_IMITATE_KEY, false);
	}

	// ------------------------------------------------------------ load balance / metrics

	public static long getLBSummaryInterval() {
		return getLong(LB_SUMMARY_INTERVAL_KEY, 10000L);
	}

	public static long getLBDetailInterval() {
		return getLong(LB_DETAIL_INTERVAL_KEY, 30000L);
	}

	public static int getLbsListenInterval() {
		return getIntValue(LB_LISTEN_INTERVAL_KEY, 2000);
	}

	public static boolean getLBAppSummaryLogOut() {
		return getBoolValue(LB_APP_SUMMARY_LOG_KEY, false);
	}

	/** 汇总库保留的天数 */
	public static int getPaasLogDBSummaryDays() {
		return getIntValue(METRICS_DB_SUMMARY_DAYS_KEY, 30);
	}

	// ------------------------------------------------------------ elastic

	public static boolean getElasticFlag() {
		return getBoolValue(ELASTIC_ENABLE_KEY, false);
	}

	public static void setElasticEnable() {
		conf.setProperty(ELASTIC_ENABLE_KEY, "true");
	}

	public static int getElasticInterval() {
		int interval = getIntValue(ELASTIC_INTERVAL_KEY, 60000);
		return interval > 0 ? interval : 60000;
	}

	/** 对接IaaS平台的实现类，未配置返回null */
	public static Class<? extends IaasInterface> getElasticClass() {
		String className = getStringValue(ELASTIC_IAAS_CLASS_KEY, "");
		if (className.isEmpty()) {
			return null;
		}
		try {
			Class<?> clazz = Class.forName(className);
			if (!IaasInterface.class.isAssignableFrom(clazz)) {
				LogUtils.warn(className + " not extends " + IaasInterface.class.getName());
				return null;
			}
			return (Class<? extends IaasInterface>) clazz;
		} catch (ClassNotFoundException e) {
			LogUtils.warn("class not exists:" + className);
		}
		return null;
	}

	/** 主机告警1~5级的基准水位线 */
	public static int[] getElasticHostAlertScores() {
		return getIntArrayValue(ELASTIC_HOST_ALERT_SCORES_KEY, "60,70,80,90,95", 5);
	}

	/** 应用cpu高,应用cpu低,主机/应用cpu高,主机/应用cpu低,主机告警级别 */
	public static int[] getElasticCpuHightLowerScores() {
		return getIntArrayValue(ELASTIC_CPU_SCORES_KEY, "80,20,3,1,2", 5);
	}

	/** 参与弹性计算的应用: 0 所有应用, 1 除主机初始应用外的应用, 2 配置了弹性规则的应用 */
	public static int getElasticAppAlertType() {
		return getIntValue(ELASTIC_APP_ALERT_TYPE_KEY, 2);
	}

	public static int getElasticReduceBaseSize() {
		return getIntValue(ELASTIC_REDUCE_BASE_SIZE_KEY, 1);
	}

	public static boolean getElasticReduceOptimized() {
		return getBoolValue(ELASTIC_REDUCE_OPTIMIZED_KEY, false);
	}

	/** 弹性伸缩后是否刷新haproxy: auto 按应用配置, true/false */
	public static String getElasticRefreshFlag() {
		return getStringValue(ELASTIC_REFRESH_HAPROXY_KEY, "auto");
	}

	public static boolean getElasticEnableRefreshFlag() {
		return getBoolValue(ELASTIC_REFRESH_HAPROXY_DEFAULT_KEY, true);
	}

	public static boolean getAppScoreDisperseFlag() {
		return getBoolValue(ELASTIC_APP_SCORE_DISPERSE_KEY, true);
	}

	public static boolean getHostScoreDisperseFlag() {
		return getBoolValue(ELASTIC_HOST_SCORE_DISPERSE_KEY, true);
	}

	public static boolean getAppAlertDisperseFlag() {
		return getBoolValue(ELASTIC_APP_ALERT_DISPERSE_KEY, true);
	}

	// ------------------------------------------------------------ nested map

	/**
	 * 取map中的值，key 可以是点分的多级路径，如 State.Status；
	 * 完整key存在时优先取完整key
	 */
	public static <T> T getMapValue(Map<?, ?> map, String key) {
		return (T) findMapValue(map, key);
	}

	/**
	 * 取map中的值，不存在时返回默认值；默认值为字符串时结果转为字符串
	 */
	public static <T> T getMapValue(Map<?, ?> map, String key, T defaultValue) {
		Object value = findMapValue(map, key);
		if (value == null) {
			return defaultValue;
		}
		if (defaultValue instanceof String && !(value instanceof String)) {
			value = Convert.toString(value, (String) defaultValue);
		}
		return (T) value;
	}

	private static Object findMapValue(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		Object value = map.get(key);
		if (value != null || map.containsKey(key)) {
			return value;
		}
		int idx = key.indexOf('.');
		while (idx > 0 && idx < key.length() - 1) {
			Object sub = map.get(key.substring(0, idx));
			if (sub instanceof Map) {
				value = findMapValue((Map<?, ?>) sub, key.substring(idx + 1));
				if (value != null) {
					return value;
				}
			}
			idx = key.indexOf('.', idx + 1);
		}
		return null;
	}

	/**
	 * 设置map中的值，key 为点分路径时写入已有的下级map，下级不存在时逐级创建
	 */
	public static void setMapValue(Map map, String key, Object value) {
		if (map == null || key == null) {
			return;
		}
		if (map.containsKey(key)) {
			map.put(key, value);
			return;
		}
		int idx = key.indexOf('.');
		while (idx > 0 && idx < key.length() - 1) {
			Object sub = map.get(key.substring(0, idx));
			if (sub instanceof Map) {
				setMapValue((Map) sub, key.substring(idx + 1), value);
				return;
			}
			idx = key.indexOf('.', idx + 1);
		}
		idx = key.indexOf('.');
		if (idx > 0 && idx < key.length() - 1 && map.get(key.substring(0, idx)) == null) {
			Map<String, Object> sub = new HashMap<String, Object>();
			map.put(key.substring(0, idx), sub);
			setMapValue(sub, key.substring(idx + 1), value);
		} else {
			map.put(key, value);
		}
	}

	/** 删除map中的值，key 规则同 getMapValue，返回删除的值 */
	public static Object removeMapValue(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		if (map.containsKey(key)) {
			return map.remove(key);
		}
		int idx = key.indexOf('.');
		while (idx > 0 && idx < key.length() - 1) {
			Object sub = map.get(key.substring(0, idx));
			if (sub instanceof Map) {
				Object res = removeMapValue((Map<?, ?>) sub, key.substring(idx + 1));
				if (res != null) {
					return res;
				}
			}
			idx = key.indexOf('.', idx + 1);
		}
		return null;
	}

	/**
	 * 比较两个map内容是否一致，逐级比较下级map和list，其他值按字符串比较(json中数字类型可能不同)
	 */
	public static boolean compMap(Map<?, ?> map1, Map<?, ?> map2) {
		if (map1 == map2) {
			return true;
		}
		if (map1 == null || map2 == null) {
			return false;
		}
		if (map1.size() != map2.size()) {
			return false;
		}
		for (Object key : map1.keySet()) {
			if (!map2.containsKey(key)) {
				return false;
			}
			if (!compValue(map1.get(key), map2.get(key))) {
				return false;
			}
		}
		return true;
	}

	private static boolean compValue(Object v1, Object v2) {
		if (v1 == v2) {
			return true;
		}
		if (v1 == null || v2 == null) {
			return false;
		}
		if (v1 instanceof Map && v2 instanceof Map) {
			return compMap((Map<?, ?>) v1, (Map<?, ?>) v2);
		}
		if (v1 instanceof List && v2 instanceof List) {
			List<?> l1 = (List<?>) v1;
			List<?> l2 = (List<?>) v2;
			if (l1.size() != l2.size()) {
				return false;
			}
			for (int i = 0; i < l1.size(); i++) {
				if (!compValue(l1.get(i), l2.get(i))) {
					return false;
				}
			}
			return true;
		}
		if (v1 instanceof Map || v2 instanceof Map || v1 instanceof List || v2 instanceof List) {
			return false;
		}
		return v1.toString().equals(v2.toString());
	}

	// ------------------------------------------------------------ files

	/** 解码文件内容: 去掉BOM，按utf-8解码，不是utf-8时按GBK解码 */
	static String decode(byte[] data) {
		int off = 0;
		if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
			off = 3;
		}
		ByteBuffer buf = ByteBuffer.wrap(data, off, data.length - off);
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(buf).toString();
		} catch (CharacterCodingException e) {
			Charset cs = Charset.isSupported("GBK") ? Charset.forName("GBK") : StandardCharsets.ISO_8859_1;
			return new String(data, off, data.length - off, cs);
		}
	}

	public static String readFile(String file) throws IOException {
		return readFile(file, null);
	}

	/**
	 * 读取文件内容，每行经 process 处理(返回 null 的行丢弃)，行以 \n 连接
	 */
	public static String readFile(String file, LineProcess process) throws IOException {
		String content = decode(Files.readAllBytes(new File(file).toPath()));
		if (process == null) {
			return content;
		}
		StringBuilder sb = new StringBuilder(content.length() + 16);
		int pos = 0;
		int len = content.length();
		while (pos < len) {
			int end = content.indexOf('\n', pos);
			boolean endLine = end >= 0;
			if (!endLine) {
				end = len;
			}
			String line = content.substring(pos, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			line = process.processLine(line);
			if (line != null) {
				sb.append(line);
				if (endLine) {
					sb.append('\n');
				}
			}
			pos = end + 1;
		}
		return sb.toString();
	}

	public static void writeFile(String file, String content) throws IOException {
		writeFile(file, content, "utf-8");
	}

	public static void writeFile(String file, String content, String charset) throws IOException {
		BufferedWriter out = openFile(file, charset, false);
		try {
			if (content != null) {
				out.write(content);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/** 追加一行内容到文件 */
	public static void appendFile(String file, String content) throws IOException {
		BufferedWriter out = openFile(file, "utf-8", true);
		try {
			if (content != null) {
				out.write(content);
				if (!content.endsWith("\n")) {
					out.write("\n");
				}
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/** 打开文件写入流，目录不存在时创建 */
	public static BufferedWriter openFile(String file, String charset, boolean append) throws IOException {
		File f = new File(file);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
			throw new IOException("创建目录失败:" + dir);
		}
		String cs = (charset == null || charset.isEmpty()) ? "utf-8" : charset;
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, append), cs));
	}

	/**
	 * 生成应用配置文件：替换应用和全局变量后写入本地文件，返回文件路径
	 */
	public static String writeAppConfigFile(ClusterConfigPo clusterConfig, AppRolePO appPo, String file, String content)
			throws IOException {
		writeFile(file, replaceAppEnv(clusterConfig, appPo, content));
		return file;
	}

	/**
	 * 集群配置变更后同步配置文件：更新本地初始/用户配置文件，并上传到各主机的配置备份目录
	 */
	public static void syncConfig(ClusterConfigPo clusterConfig, String initFile, String userFile) throws IOException {
		Map<String, String> files = new LinkedHashMap<String, String>();
		files.put(initFile, getInitConfigFile());
		files.put(userFile, getConfigFile());
		for (Map.Entry<String, String> file : files.entrySet()) {
			File src = new File(file.getKey());
			File dest = new File(file.getValue());
			if (!src.isFile() || src.getCanonicalPath().equals(dest.getCanonicalPath())) {
				continue;
			}
			String cnt = readFile(src.getPath());
			if (dest.isFile() && cnt.equals(readFile(dest.getPath()))) {
				continue;
			}
			writeFile(dest.getPath(), cnt);
			LogUtils.info("同步配置文件:" + src + "==>" + dest);
		}
		if (clusterConfig == null || clusterConfig.clusterHosts == null) {
			return;
		}
		for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
			IFileTransfer ftp = null;
			try {
				ftp = DeployExec.getFtpClient(host);
				if (ftp == null) {
					LogUtils.warn("ftp主机不可达:" + host.hostName);
					continue;
				}
				for (String localFile : files.values()) {
					if (!new File(localFile).isFile()) {
						continue;
					}
					String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName();
					if (!ftp.uploadFile(localFile, remoteFile, 0)) {
						LogUtils.warn("主机[" + host.hostName + "]上传配置文件失败:" + localFile + "==>" + remoteFile);
					}
				}
			} catch (Exception e) {
				LogUtils.warn("主机[" + host.hostName + "]同步配置文件失败:" + e.getMessage());
			} finally {
				if (ftp != null) {
					try {
						ftp.close();
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	// ------------------------------------------------------------ env

	private static String replaceVar(String content, String name, String value) {
		if (value == null) {
			return content;
		}
		return content.replace("${" + name + "}", value);
	}

	/**
	 * 替换内容中的全局变量 ${NAME}：集群通用变量(env)、安装路径变量；
	 * ${LOCAL_IP}、${LOCAL_HOST} 等主机变量保留，由各主机替换
	 */
	public static String replaceGlobalEnv(ClusterConfigPo clusterConfig, String content) {
		if (content == null || content.indexOf("${") < 0) {
			return content;
		}
		Map<String, String> vars = new LinkedHashMap<String, String>();
		if (clusterConfig != null) {
			if (clusterConfig.env != null) {
				vars.putAll(clusterConfig.env);
			}
			vars.put("INSTALL_ROOT", clusterConfig.appInstallBasePath);
			vars.put("INSTALL_BASE", clusterConfig.appInstallBasePath);
			vars.put("APP_BASE", clusterConfig.getAppInstallAppPath());
			vars.put("DATA_BASE", clusterConfig.getAppInstallDataPath());
			vars.put("LOGS_BASE", clusterConfig.getAppInstallLogsPath());
			vars.put("APP_SRC", clusterConfig.appInstallSrcPath);
		}
		String home = getInstallHome();
		vars.put("INSTALL_HOME", home);
		vars.put("INSTALLER_HOME", home);
		// 变量值中可能引用其他变量，多替换几次
		for (int i = 0; i < 3 && content.indexOf("${") >= 0; i++) {
			String old = content;
			for (Map.Entry<String, String> var : vars.entrySet()) {
				content = replaceVar(content, var.getKey(), var.getValue());
			}
			if (old.equals(content)) {
				break;
			}
		}
		return content;
	}

	/**
	 * 替换内容中的应用变量(${APP_HOME}、${appName}、${version} 等)和全局变量
	 */
	public static String replaceAppEnv(ClusterConfigPo clusterConfig, AppRolePO appPo, String content) {
		if (content == null || content.indexOf("${") < 0) {
			return content;
		}
		if (appPo != null) {
			String appHome = appPo.appHome;
			if (appHome != null) {
				appHome = replaceVar(appHome, "appName", appPo.appName);
				appHome = replaceVar(appHome, "version", appPo.version);
				appHome = replaceGlobalEnv(clusterConfig, appHome);
			}
			content = replaceVar(content, "APP_HOME", appHome);
			content = replaceVar(content, "appName", appPo.appName);
			content = replaceVar(content, "APP_NAME", appPo.appName);
			content = replaceVar(content, "version", appPo.version);
			content = replaceVar(content, "APP_VERSION", appPo.version);
		}
		return replaceGlobalEnv(clusterConfig, content);
	}
}
