package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRuleZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.DeployLoadBalanceZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployClusterNodesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployDaemonNodesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployEnvZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployGobalZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployMasterZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployPortInfoZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeploySwarmServicesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeploySysConfigFileZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeploySysConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.ProxyServer;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.ConfigServlet;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.DeployTaskLogWebSocketServer;
import com.ixnevex.jcg.sobeyhive.install.web.ExpandServlet;
import com.ixnevex.jcg.sobeyhive.install.web.InstallServlet;
import com.ixnevex.jcg.sobeyhive.install.web.MetricsServlet;
import com.ixnevex.jcg.sobeyhive.install.web.RollbackServlet;
import com.ixnevex.jcg.sobeyhive.install.web.UpgradeServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorProcess;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Servlet;

import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 部署器 daemon: 持有整个程序的状态
 * <pre>
 * 服务模式(Deployactor -start): start() 连接 zk, 注册本机 daemon(HOST_STATUS/主机名), 竞选 master(MANAGER_MASTER 临时节点),
 *   启动各 zk 跟踪器、web 服务(ui.port)、代理服务(proxy.socket.port)、监控; master 上另外运行指标输出、调度服务与弹性计算.
 *   start() 一直运行到 stop().
 * 命令模式(-node/-mag/-ssh/-install/-uninstall/-upgrade): initDeployExec() 准备 deployExec、install 及其读取的 zk 跟踪器.
 * master 选举数据: [主机名, 主机IP, 当选时间(毫秒)], 按 1 类数据写入 MANAGER_MASTER 临时节点, 持有该节点者为 master,
 *   节点删除后(master 退出或会话过期)其余 daemon 重新竞选.
 * </pre>
 */
public class DaemonMaster {

	/** 当前进程的 daemon */
	public static DaemonMaster master = null;

	/** zk 数据压缩方式, 按位与数据类型(1 配置类, 2 状态类)比较 */
	public static int zkDataCompressionType = SysConfig.getZkDataCompressionType();
	/** zk 压缩数据是否再 urlencode */
	public static boolean zkDataUrlEncode = SysConfig.getZkDataUrlencode();
	/** 节点由 docker swarm 管理(node.manager.type=swarm), 否则通过 ssh 管理 */
	public static boolean isSwarmCluster = isSwarmNodeManager();
	/** 系统配置是否已从 zk 更新 */
	public static volatile boolean updateZkConfig = false;

	/** 系统环境变量文件名, 对应 zk 环境变量节点 ENV_PATH/1sobeyhive 与主机上的 /etc/profile.d/1sobeyhive.sh */
	static final String APP_ENV_NAME = "sobeyhive";
	/** 主机相关的配置项, 不随 zk 中的系统配置同步 */
	static final String HOST_NAME_KEY = "host.name";
	static final String HOST_IP_KEY = "host.ip";
	/** 可成为 master 的主机列表(逗号分隔), 为空时所有主机都可竞选 */
	static final String MASTER_HOSTS_KEY = "masterHosts";

	public String hostName;
	public String hostIP;

	/** 不启动 web 服务(命令模式) */
	final boolean noUi;
	/** 以 daemon 服务方式运行(-start/-stop) */
	public boolean isDeployactorService = false;
	/** 持有 deployExec, zk 跟踪器把集群配置应用到 deployExec.clusterConfig */
	public boolean isDeployActor = false;

	public volatile boolean stopped = false;
	public volatile boolean stopSuccess = false;

	public DeployExec deployExec = null;
	public InstallExec install = null;
	public UIServer uiServer = null;
	/** 应用安装目录(APP_BASE), 统一配置文件同步到其下 */
	public String configBaseDir = null;

	// zk 跟踪器
	public DeploySysConfigZkTracker zkSysconfiTracker = null;
	public DeployGobalZkTracker zkAppGobalTracker = null;
	public DeployClusterNodesZkTracker zkClusterNodeTracker = null;
	public DeployDaemonNodesZkTracker zkDaemonNodesTracker = null;
	public DeployAppsZkTracker zkAppsTracker = null;
	public DeployEnvZkTracker zkEnvTracker = null;
	public DeploySysConfigFileZkTracker zkConfigFileTracker = null;
	public DeploySwarmServicesZkTracker zkSwarmServicesTracker = null;
	public DeployLoadBalanceZkTracker zkLoadBalanceTracker = null;
	public DeployPortInfoZkTracker zkPortInfoTracker = null;
	public DeployAppStatusZkTracker zkAppAllStatusTracker = null;
	/** 未开启弹性计算时为 null */
	public DeployAppElasticRuleZkTracker zkAppElasticRuleTracker = null;
	DeployMasterZkTracker zkMasterTracker = null;

	/** zk 连接 */
	private volatile ZkClient zkClient = null;
	/** zk 跟踪器已全部启动 */
	private volatile boolean inited = false;
	/** start() 已调用(服务模式) */
	private volatile boolean serviceStarted = false;
	/** 当前 master 信息 [主机名, 主机IP, 当选时间] */
	private volatile List<Object> masterInfo = null;
	/** daemon 启动时间 */
	private long startTime = 0;
	/** 已持有的 zk 任务锁(DeployExec.taskLockZKPath) */
	private volatile boolean zkLockHeld = false;

	private ProxyServer proxyServer = null;
	private DeployAppElasticCalc elasticCalc = null;
	private volatile boolean masterServicesStarted = false;
	private boolean monitorStarted = false;
	private HasThread zkConnectThread = null;

	private final Object zkMutex = new Object();
	private final Object initMutex = new Object();
	private final Object masterMutex = new Object();
	private final Object loopMutex = new Object();
	private final Object stopMutex = new Object();
	private final AtomicBoolean stopping = new AtomicBoolean(false);

	private final IZkStateListener zkStateListener = new IZkStateListener() {
		@Override
		public void handleStateChanged(KeeperState state) {
			if (state == KeeperState.Disconnected) {
				LogUtils.warn("与zk服务器的连接断开: " + SysConfig.getZkUrl());
			} else if (state == KeeperState.SyncConnected) {
				LogUtils.info("已连接zk服务器: " + SysConfig.getZkUrl());
			}
		}

		@Override
		public void handleNewSession() {
			// 会话过期后临时节点(本机注册、master)已丢失, 重新注册
			if (stopped || !inited || !serviceStarted) {
				return;
			}
			LogUtils.warn("zk会话已重建, 重新注册本机daemon并竞选master");
			regHostZk();
			if (!haveMaster() || isMaster()) {
				electMaster();
			}
		}

		@Override
		public void handleSessionEstablishmentError(Throwable error) {
			LogUtils.error("建立zk会话失败", error);
		}
	};

	/**
	 * web 服务: Jetty server 及其根 context(resourceBase 为界面目录)
	 */
	public static class UIServer {
		public final Server server;
		public final ServletContextHandler web;

		UIServer(Server server, ServletContextHandler web) {
			this.server = server;
			this.web = web;
		}
	}

	/**
	 * @param noUi true: 不启动 web 服务(命令模式)
	 */
	public DaemonMaster(boolean noUi) {
		this.noUi = noUi;
		initHostInfo();
		refreshStaticConfig();
		master = this;
	}

	// ------------------------------------------------------------ 静态配置

	static boolean isSwarmNodeManager() {
		return "swarm".equalsIgnoreCase(SysConfig.getNodeManagerType());
	}

	static void refreshStaticConfig() {
		zkDataCompressionType = SysConfig.getZkDataCompressionType();
		zkDataUrlEncode = SysConfig.getZkDataUrlencode();
		isSwarmCluster = isSwarmNodeManager();
	}

	/**
	 * 系统环境变量文件名(主机上为 /etc/profile.d/1 + 文件名)
	 */
	public static String getAppEnvFileName() {
		return APP_ENV_NAME + ".sh";
	}

	public static String getAppEnvFileName(ClusterConfigPo clusterConfig) {
		return getAppEnvFileName();
	}

	/**
	 * 读取 zk 中集群的系统配置(ZkConstant.BASE_NODE 的数据, 由 /deploy/refreshSysConfig 写入), 更新到 SysConfig.getConf().
	 * host.name、host.ip 为本机配置, 不更新
	 */
	@SuppressWarnings("unchecked")
	public static void updateSysConfig(ZkClient zkClient) {
		if (zkClient == null) {
			return;
		}
		try {
			if (!zkClient.exists(ZkConstant.BASE_NODE)) {
				return;
			}
			Object data = zkClient.readData(ZkConstant.BASE_NODE, true);
			Map<String, Object> zkConf = JsonZkSerializer.deserialize(data, Map.class, 1);
			if (zkConf == null || zkConf.isEmpty()) {
				return;
			}
			Properties conf = SysConfig.getConf();
			for (Map.Entry<String, Object> en : zkConf.entrySet()) {
				String key = en.getKey();
				Object val = en.getValue();
				if (key == null || val == null || HOST_NAME_KEY.equals(key) || HOST_IP_KEY.equals(key)) {
					continue;
				}
				if (val instanceof Map || val instanceof List) {
					conf.setProperty(key, JsonZkSerializer.serializes(val));
				} else {
					conf.setProperty(key, String.valueOf(val));
				}
			}
			refreshStaticConfig();
			DeploySysConfigZkTracker.setLogLevel();
			updateZkConfig = true;
			LogUtils.info("已从zk更新系统配置: " + ZkConstant.BASE_NODE);
		} catch (Throwable e) {
			LogUtils.warn("从zk读取系统配置失败: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------ 本机信息

	/**
	 * 本机主机名与IP: 优先取配置 host.name / host.ip, 否则取本机解析结果, 并写回配置
	 */
	void initHostInfo() {
		Properties conf = SysConfig.getConf();
		String name = conf.getProperty(HOST_NAME_KEY, "").trim();
		String ip = conf.getProperty(HOST_IP_KEY, "").trim();
		InetAddress local = null;
		try {
			local = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LogUtils.warn("获取本机主机名失败: " + e.getMessage());
		}
		if (name.isEmpty()) {
			if (local != null) {
				name = local.getHostName();
			} else {
				String envName = System.getenv("HOSTNAME");
				name = envName == null || envName.trim().isEmpty() ? "localhost" : envName.trim();
			}
		}
		if (ip.isEmpty()) {
			if (local != null && !local.isLoopbackAddress()) {
				ip = local.getHostAddress();
			} else {
				ip = getNetworkIp();
				if (ip == null) {
					ip = local != null ? local.getHostAddress() : "127.0.0.1";
				}
			}
		}
		this.hostName = name;
		this.hostIP = ip;
		conf.setProperty(HOST_NAME_KEY, name);
		conf.setProperty(HOST_IP_KEY, ip);
	}

	/**
	 * 第一个启用的非回环 IPv4 地址
	 */
	static String getNetworkIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Throwable e) {
			LogUtils.warn("获取本机IP失败: " + e.getMessage());
		}
		return null;
	}

	static long getPid() {
		try {
			return ProcessHandle.current().pid();
		} catch (Throwable e) {
			return -1;
		}
	}

	// ------------------------------------------------------------ zk 连接

	public ZkClient getZkClient() {
		return zkClient;
	}

	/**
	 * 连接 zk(已连接时直接返回), 连接成功后设为 JsonZkSerializer 的公共连接
	 */
	boolean connectZk() {
		if (zkClient != null) {
			return true;
		}
		if (stopped) {
			return false;
		}
		String zkUrl = SysConfig.getZkUrl();
		if (zkUrl == null || zkUrl.trim().isEmpty()) {
			return false;
		}
		ZkClient zk;
		try {
			zk = newZkClient(zkUrl);
		} catch (Throwable e) {
			LogUtils.warn("连接zk服务器失败: " + zkUrl + " " + e.getMessage());
			return false;
		}
		synchronized (zkMutex) {
			if (stopped || zkClient != null) {
				zk.close();
				return zkClient != null;
			}
			zk.subscribeStateChanges(zkStateListener);
			zkClient = zk;
			JsonZkSerializer.setZkClient(zk);
		}
		LogUtils.info("连接zk服务器成功: " + zkUrl + " 集群节点: " + ZkConstant.BASE_NODE);
		return true;
	}

	static ZkClient newZkClient(String zkUrl) {
		return new ZkClient(zkUrl, SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(), new StringZkSerializer());
	}

	void closeZk() {
		ZkClient zk;
		synchronized (zkMutex) {
			zk = zkClient;
			zkClient = null;
			if (zk != null && JsonZkSerializer.getZkClient() == zk) {
				JsonZkSerializer.setZkClient(null);
			}
		}
		if (zk != null) {
			try {
				zk.unsubscribeAll();
				zk.close();
				LogUtils.info("已关闭zk连接");
			} catch (Throwable e) {
				LogUtils.warn("关闭zk连接异常: " + e.getMessage());
			}
		}
	}

	/**
	 * 命令模式下 zk 暂不可用(如首次添加节点时 zookeeper 还未安装)时, 后台每5秒重试连接, 连接后启动跟踪器
	 */
	void startZkConnectThread() {
		synchronized (initMutex) {
			if (zkConnectThread != null && zkConnectThread.isAlive()) {
				return;
			}
			zkConnectThread = new HasThread() {
				@Override
				public void run() {
					while (!stopped && !inited) {
						ToolUtil.sleep(5000);
						try {
							synchronized (initMutex) {
								if (!stopped && !inited && connectZk()) {
									initZkService(false);
								}
							}
						} catch (Throwable e) {
							LogUtils.warn("初始化zk数据失败: " + e.getMessage());
						}
					}
				}
			}.setDaemon(true).setName("zkConnect");
			zkConnectThread.start();
		}
	}

	/**
	 * 把对象按 JsonZkSerializer 的格式转成 zk 节点数据(按 dataType 压缩)
	 */
	static String toZkData(Object data, int dataType) throws IOException {
		String zkData = data instanceof String ? (String) data : JsonZkSerializer.serializes(data);
		if ((zkDataCompressionType & dataType) > 0 && !zkData.isEmpty()) {
			zkData = ToolUtil.serialObject(zkData, true, zkDataUrlEncode);
		}
		return zkData;
	}

	// ------------------------------------------------------------ 初始化

	/**
	 * 准备 deployExec、install 及 zk 跟踪器(命令模式). 可重复调用; zk 不可用时后台重试连接,
	 * 此时集群配置还未 ZK 化, DeployExec 按本地安装处理
	 */
	public void initDeployExec() {
		synchronized (initMutex) {
			readyDeployExec();
			if (!inited) {
				if (connectZk()) {
					initZkService(false);
				} else {
					LogUtils.warn("zk服务不可用, 集群配置数据还未ZK化: " + SysConfig.getZkUrl());
					startZkConnectThread();
				}
			}
		}
	}

	void readyDeployExec() {
		if (deployExec == null) {
			deployExec = new DeployExec(this);
		}
		if (install == null) {
			install = new InstallExec(this);
		}
		if (configBaseDir == null) {
			configBaseDir = deployExec.clusterConfig.getAppInstallAppPath();
		}
		isDeployActor = true;
	}

	/**
	 * 已连接 zk 后: 读取 zk 中的系统配置, 启动跟踪器, 服务模式下竞选 master 并注册本机 daemon
	 */
	void initZkService(boolean service) {
		synchronized (initMutex) {
			if (inited) {
				return;
			}
			try {
				updateSysConfig(zkClient);
				zkClient.createPersistent(ZkConstant.BASE_NODE, true);
				if (service && JsonZkSerializer.exists(ZkConstant.HOST_STATUS + "/" + hostName)) {
					// 先覆盖本机注册信息, 清除停止期间留下的停止请求(daemonInfo.state=stop)
					regHostZk();
				}
				initTrackers(service);
				if (service) {
					// 跟踪器启动后注册, 跟踪器首次加载时会清除不在集群节点中的注册
					regHostZk();
				}
			} catch (RuntimeException e) {
				// 未完成的跟踪器停止后, 下次重新初始化
				stopTrackers();
				throw e;
			}
			inited = true;
			LogUtils.info("zk跟踪器启动完成, master: " + (haveMaster() ? getMasterHostName() + "(" + getMasterHostIp() + ")" : "无"));
		}
	}

	/**
	 * 创建并启动 zk 跟踪器. 全部创建后再依次启动, 启动时跟踪器之间可以互相引用
	 */
	void initTrackers(boolean service) {
		zkSysconfiTracker = new DeploySysConfigZkTracker(ZkConstant.BASE_NODE, this);
		zkMasterTracker = new DeployMasterZkTracker(ZkConstant.MANAGER_MASTER, this);
		zkAppGobalTracker = new DeployGobalZkTracker(ZkConstant.GOBAL_PATH, this);
		zkClusterNodeTracker = new DeployClusterNodesZkTracker(ZkConstant.CLUSTER_NODES, this);
		if (service) {
			zkDaemonNodesTracker = new DeployDaemonNodesZkTracker(ZkConstant.HOST_STATUS, this);
		} else {
			// 命令模式不采集本机 docker stats, 由本机 daemon 服务采集
			Properties conf = SysConfig.getConf();
			String dockerStats = conf.getProperty(SysConfig.DOCKER_STATS_KEY);
			conf.setProperty(SysConfig.DOCKER_STATS_KEY, "false");
			try {
				zkDaemonNodesTracker = new DeployDaemonNodesZkTracker(ZkConstant.HOST_STATUS, this);
			} finally {
				if (dockerStats == null) {
					conf.remove(SysConfig.DOCKER_STATS_KEY);
				} else {
					conf.setProperty(SysConfig.DOCKER_STATS_KEY, dockerStats);
				}
			}
		}
		zkAppsTracker = new DeployAppsZkTracker(ZkConstant.APP_PATH, this);
		zkEnvTracker = new DeployEnvZkTracker(ZkConstant.ENV_PATH, this);
		zkConfigFileTracker = new DeploySysConfigFileZkTracker(ZkConstant.CONFIGFILE_PATH, this);
		zkSwarmServicesTracker = new DeploySwarmServicesZkTracker(ZkConstant.SWARM_SERVICES, this);
		zkLoadBalanceTracker = new DeployLoadBalanceZkTracker(ZkConstant.LOAD_BALANCE + "/services", this);
		zkPortInfoTracker = new DeployPortInfoZkTracker(ZkConstant.PORT_INFO, this);
		zkAppAllStatusTracker = new DeployAppStatusZkTracker(ZkConstant.APP_STATUS, this);
		if (SysConfig.getElasticFlag()) {
			zkAppElasticRuleTracker = new DeployAppElasticRuleZkTracker(ZkConstant.ELASTIC_PATH + "/condition", this);
		}

		startTracker(zkSysconfiTracker);
		startTracker(zkMasterTracker);
		if (service) {
			// 先确定 master, 其他跟踪器初始化时按是否 master 加载数据
			electMaster();
		}
		startTracker(zkAppGobalTracker);
		startTracker(zkClusterNodeTracker);
		startTracker(zkDaemonNodesTracker);
		startTracker(zkAppsTracker);
		startTracker(zkEnvTracker);
		startTracker(zkConfigFileTracker);
		startTracker(zkSwarmServicesTracker);
		startTracker(zkLoadBalanceTracker);
		startTracker(zkPortInfoTracker);
		startTracker(zkAppAllStatusTracker);
		if (zkAppElasticRuleTracker != null) {
			startTracker(zkAppElasticRuleTracker);
		}
	}

	static void startTracker(ZKeeperNodeTracker tracker) {
		long st = System.currentTimeMillis();
		tracker.start();
		LogUtils.info(tracker.getClass().getSimpleName() + " 启动 OK! node:" + tracker.getPath() + " "
				+ (System.currentTimeMillis() - st) + "ms");
	}

	void stopTrackers() {
		if (zkAppsTracker != null) {
			List<DeployAppUserConfigZkTracker> appTrackers;
			synchronized (zkAppsTracker.appConfig) {
				appTrackers = new ArrayList<DeployAppUserConfigZkTracker>(zkAppsTracker.appConfigZKTracker.values());
			}
			for (DeployAppUserConfigZkTracker tracker : appTrackers) {
				stopTracker(tracker);
			}
		}
		List<ZKeeperNodeTracker> trackers = Arrays.asList(zkAppElasticRuleTracker, zkAppAllStatusTracker, zkPortInfoTracker,
				zkLoadBalanceTracker, zkSwarmServicesTracker, zkConfigFileTracker, zkEnvTracker, zkAppsTracker,
				zkDaemonNodesTracker, zkClusterNodeTracker, zkAppGobalTracker, zkMasterTracker, zkSysconfiTracker);
		for (ZKeeperNodeTracker tracker : trackers) {
			stopTracker(tracker);
		}
	}

	static void stopTracker(ZKeeperNodeTracker tracker) {
		if (tracker == null) {
			return;
		}
		try {
			tracker.stop();
		} catch (Throwable e) {
			LogUtils.warn(tracker.getClass().getSimpleName() + " 停止异常: " + e.getMessage());
		}
	}

	/**
	 * 集群数据已 ZK 化且本进程的跟踪器已加载
	 */
	public boolean serviceIsInited() {
		return inited && zkClient != null && !stopped;
	}

	/**
	 * 本进程处理 zk 事件引起的集群操作(同步文件、删除文件、更新全局配置等): 作为服务运行、已初始化且是 master
	 */
	public boolean enableZkEvent() {
		return isDeployactorService && serviceIsInited() && isMaster();
	}

	public void setDeployactorService() {
		this.isDeployactorService = true;
	}

	/**
	 * 重新读取系统配置文件(installer.properties); zk 地址变化时断开 zk, 下次 initDeployExec()/服务主循环重新连接
	 */
	public void reloadConfig() {
		String oldZkUrl = SysConfig.getZkUrl();
		String confName = SystemConstant.getSYS_CONF_FILE();
		Properties conf = new Properties();
		File confFile = new File(SysConfig.getConfigPath(), confName);
		try {
			InputStream in = confFile.isFile() ? new FileInputStream(confFile) : SystemVariable.getResourceAsStream(confName);
			if (in == null) {
				LogUtils.warn("未找到系统配置文件: " + confFile);
				return;
			}
			try {
				conf.load(in);
			} finally {
				ToolUtil.close(in);
			}
		} catch (IOException e) {
			LogUtils.error("读取系统配置文件失败: " + confFile, e);
			return;
		}
		conf.remove(HOST_NAME_KEY);
		conf.remove(HOST_IP_KEY);
		System.getProperties().putAll(conf);
		SysConfig.getConf().putAll(conf);
		refreshStaticConfig();
		LogUtils.info("重新加载系统配置: " + confFile);
		String zkUrl = SysConfig.getZkUrl();
		if (!zkUrl.equals(oldZkUrl) && zkClient != null) {
			LogUtils.info("zk地址变更: " + oldZkUrl + " ==> " + zkUrl + ", 重新连接zk");
			resetZk();
		}
	}

	/**
	 * 停止跟踪器并断开 zk, 之后重新初始化
	 */
	void resetZk() {
		synchronized (initMutex) {
			stopMasterServices();
			inited = false;
			stopTrackers();
			closeZk();
			setMaster(null);
		}
	}

	// ------------------------------------------------------------ master 选举

	/**
	 * 本机是否可竞选 master: 未配置 masterHosts 时都可以
	 */
	boolean canBeMaster() {
		String masterHosts = SysConfig.getConf().getProperty(MASTER_HOSTS_KEY, "").trim();
		if (masterHosts.isEmpty()) {
			return true;
		}
		for (String host : masterHosts.split("[,;\\s]+")) {
			if (host.equals(hostName) || host.equals(hostIP)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 竞选 master: MANAGER_MASTER 不存在时创建为临时节点, 创建成功者为 master
	 */
	void electMaster() {
		ZkClient zk = zkClient;
		if (zk == null || stopped || !isDeployactorService || !canBeMaster()) {
			return;
		}
		synchronized (masterMutex) {
			try {
				if (zk.exists(ZkConstant.MANAGER_MASTER)) {
					return;
				}
				List<Object> info = new ArrayList<Object>();
				info.add(hostName);
				info.add(hostIP);
				info.add(System.currentTimeMillis());
				String data = toZkData(info, 1);
				try {
					JsonZkSerializer.createNode(zk, ZkConstant.MANAGER_MASTER, data, false, false);
				} catch (ZkNoNodeException e) {
					zk.createPersistent(ZkConstant.BASE_NODE, true);
					JsonZkSerializer.createNode(zk, ZkConstant.MANAGER_MASTER, data, false, false);
				}
				LogUtils.info("本机竞选master成功: " + hostName + "(" + hostIP + ")");
			} catch (ZkNodeExistsException e) {
				LogUtils.info("master已由其他主机注册");
			} catch (Throwable e) {
				LogUtils.error("竞选master失败", e);
				return;
			}
		}
		readMaster();
	}

	/**
	 * 从 zk 读取当前 master
	 */
	void readMaster() {
		String data = JsonZkSerializer.readData(ZkConstant.MANAGER_MASTER);
		List<Object> info = JsonZkSerializer.deserialize(data, List.class, 1);
		if (info != null && info.size() >= 3) {
			setMaster(info);
		}
	}

	/**
	 * 设置当前 master(DeployMasterZkTracker 在 MANAGER_MASTER 变化时调用), null 表示没有 master, 服务模式下随即竞选
	 *
	 * @param info [主机名, 主机IP, 当选时间]
	 */
	public void setMaster(List<?> info) {
		List<Object> newInfo = info == null || info.isEmpty() ? null : new ArrayList<Object>(info);
		List<Object> old;
		synchronized (masterMutex) {
			old = masterInfo;
			masterInfo = newInfo;
		}
		String oldName = old == null ? "" : String.valueOf(old.get(0));
		String newName = newInfo == null ? "" : String.valueOf(newInfo.get(0));
		if (!oldName.equals(newName)) {
			if (newInfo == null) {
				LogUtils.warn("当前没有master" + (oldName.isEmpty() ? "" : ", 原master: " + oldName));
			} else {
				LogUtils.info("master: " + newName + "(" + getMasterHostIp() + ")" + (isMaster() ? " 本机为master" : ""));
			}
		}
		if (newInfo == null && serviceStarted && !stopped) {
			electMaster();
		}
		synchronized (loopMutex) {
			loopMutex.notifyAll();
		}
	}

	public boolean haveMaster() {
		return masterInfo != null;
	}

	/**
	 * 本进程是否 master: 以服务运行且 master 为本机
	 */
	public boolean isMaster() {
		List<Object> info = masterInfo;
		return isDeployactorService && info != null && hostName.equals(String.valueOf(info.get(0)));
	}

	public String getMasterHostName() {
		List<Object> info = masterInfo;
		return info == null ? "" : String.valueOf(info.get(0));
	}

	public String getMasterHostIp() {
		List<Object> info = masterInfo;
		return info == null || info.size() < 2 || info.get(1) == null ? "" : String.valueOf(info.get(1));
	}

	/**
	 * 各主机 daemon 的启动时间(毫秒), 来自各主机注册信息的 daemonInfo.startTime
	 */
	public Map<String, Object> getHostTimes() {
		Map<String, Object> times = new TreeMap<String, Object>();
		if (zkDaemonNodesTracker != null) {
			Map<String, Map<String, Object>> hosts;
			synchronized (zkDaemonNodesTracker.deployHosts) {
				hosts = new HashMap<String, Map<String, Object>>(zkDaemonNodesTracker.deployHosts);
			}
			for (Map.Entry<String, Map<String, Object>> en : hosts.entrySet()) {
				Object stime = SysConfig.getMapValue(en.getValue(), "daemonInfo.startTime");
				if (stime != null) {
					times.put(en.getKey(), stime);
				}
			}
		}
		if (startTime > 0 && !times.containsKey(hostName)) {
			times.put(hostName, startTime);
		}
		return times;
	}

	// ------------------------------------------------------------ 本机 daemon 注册

	/**
	 * 注册本机 daemon: HOST_STATUS/主机名 的 daemonInfo(pid、启动时间、状态), 节点不存在时创建为临时节点
	 */
	public void regHostZk() {
		ZkClient zk = zkClient;
		if (!isDeployactorService || stopped || zk == null) {
			return;
		}
		String node = ZkConstant.HOST_STATUS + "/" + hostName;
		try {
			Map<String, Object> hostInfo = JsonZkSerializer.getZkData(node, Map.class, 2);
			if (hostInfo == null) {
				hostInfo = new HashMap<String, Object>();
			}
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			Map<String, Object> daemonInfo = new HashMap<String, Object>();
			daemonInfo.put("pid", getPid());
			daemonInfo.put("startTime", startTime);
			daemonInfo.put("startTimeStr", DateUtils.format(new Date(startTime)));
			daemonInfo.put("hostIp", hostIP);
			daemonInfo.put("state", "running");
			daemonInfo.put("code", 0);
			hostInfo.put("daemonInfo", daemonInfo);
			JsonZkSerializer.updateZkData(node, hostInfo, 2, false);
			LogUtils.info("注册本机daemon: " + node);
		} catch (Throwable e) {
			LogUtils.error("注册本机daemon失败: " + node, e);
		}
	}

	/**
	 * 停止时把本机注册信息的 daemonInfo.state 置为 stopped
	 */
	void unregHostZk() {
		ZkClient zk = zkClient;
		if (!isDeployactorService || zk == null || startTime == 0) {
			return;
		}
		String node = ZkConstant.HOST_STATUS + "/" + hostName;
		try {
			Map<String, Object> hostInfo = JsonZkSerializer.deserialize(zk.readData(node, true), Map.class, 2);
			if (hostInfo == null) {
				return;
			}
			SysConfig.setMapValue(hostInfo, "daemonInfo.state", "stopped");
			SysConfig.setMapValue(hostInfo, "daemonInfo.stopTime", System.currentTimeMillis());
			zk.writeData(node, toZkData(hostInfo, 2));
		} catch (Throwable e) {
			LogUtils.warn("更新本机daemon状态失败: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------ zk 任务锁与配置 ZK 化

	/**
	 * 集群初始化过程中 zk 可用后持有(刷新)任务锁 DeployExec.taskLockZKPath, 防止其他任务同时执行
	 */
	public void zkLock() {
		ZkClient zk = zkClient;
		if (zk == null) {
			return;
		}
		String data = hostName + ":" + InstallConstant.getNowString();
		try {
			if (zkLockHeld && zk.exists(DeployExec.taskLockZKPath)) {
				zk.writeData(DeployExec.taskLockZKPath, data);
				return;
			}
			try {
				JsonZkSerializer.createNode(zk, DeployExec.taskLockZKPath, data, false, false);
			} catch (ZkNoNodeException e) {
				zk.createPersistent(ZkConstant.BASE_NODE, true);
				JsonZkSerializer.createNode(zk, DeployExec.taskLockZKPath, data, false, false);
			}
			zkLockHeld = true;
			LogUtils.info("获取zk任务锁: " + DeployExec.taskLockZKPath);
		} catch (ZkNodeExistsException e) {
			LogUtils.warn("zk任务锁已被占用: " + JsonZkSerializer.readData(DeployExec.taskLockZKPath));
		} catch (Throwable e) {
			LogUtils.warn("获取zk任务锁失败: " + e.getMessage());
		}
	}

	void zkUnlock() {
		if (!zkLockHeld) {
			return;
		}
		zkLockHeld = false;
		ZkClient zk = zkClient;
		if (zk == null) {
			return;
		}
		try {
			zk.delete(DeployExec.taskLockZKPath);
			LogUtils.info("释放zk任务锁: " + DeployExec.taskLockZKPath);
		} catch (Throwable e) {
			LogUtils.warn("释放zk任务锁失败: " + e.getMessage());
		}
	}

	/**
	 * 集群节点本地初始化完成后, 把本地集群配置(cluster.cfg/init.cfg)写入 zk: 全局配置、集群节点、节点信息、应用配置、swarm 服务、系统环境变量
	 */
	public void intZkFromLocalConfigInfo() throws IOException {
		synchronized (initMutex) {
			readyDeployExec();
			if (!inited) {
				if (!connectZk()) {
					throw new IOException("zk服务不可用, 不能将配置数据ZK化: " + SysConfig.getZkUrl());
				}
				initZkService(false);
			}
		}
		ClusterConfigPo clusterConfig = AppConfig.getClusterConfig();
		if (clusterConfig == null) {
			throw new IOException("集群配置文件不存在: " + SysConfig.getConfigFile());
		}
		LogUtils.info("开始将本地集群配置写入zk: " + ZkConstant.BASE_NODE);
		Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
		try {
			zkAppGobalTracker.updateToZk(clusterConfig);
			DeployClusterNodesZkTracker.parseInitHostConfigToZK(clusterConfig, sshClient);
			ClusterConfigPoZkSerializer.parseInitHostInfoToZK(clusterConfig, sshClient);
			ClusterConfigPoZkSerializer.parseInitAppConfigToZK(clusterConfig, clusterConfig, sshClient);
			ClusterConfigPoZkSerializer.parseInitClusterAppConfigToZK(clusterConfig, clusterConfig, sshClient);
			ClusterConfigPoZkSerializer.parseInitServiceConfigToZK(clusterConfig, sshClient);
			try {
				zkEnvTracker.updateSysEnvFileToZk(clusterConfig);
			} catch (Throwable e) {
				LogUtils.warn("系统环境变量写入zk失败: " + e.getMessage());
			}
			LogUtils.info("完成集群配置数据ZK化: " + ZkConstant.BASE_NODE);
		} finally {
			for (SshClient ssh : sshClient.values()) {
				try {
					ssh.close();
				} catch (Throwable e) {
				}
			}
			sshClient.clear();
			zkUnlock();
		}
	}

	// ------------------------------------------------------------ 服务

	/**
	 * 以服务方式运行, 直到 stop()
	 */
	public void start() throws IOException {
		if (stopped) {
			return;
		}
		serviceStarted = true;
		startTime = System.currentTimeMillis();
		LogUtils.info("启动daemon服务, 主机: " + hostName + " IP: " + hostIP + " pid: " + getPid());
		try {
			synchronized (initMutex) {
				readyDeployExec();
			}
			if (!noUi) {
				startUiServer();
			}
			startProxyServer();
		} catch (Throwable e) {
			LogUtils.error("daemon服务启动失败: " + e.getMessage(), e);
			stop();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		long zkTries = 0;
		long resCheckTime = System.currentTimeMillis();
		long nodeInfoTime = System.currentTimeMillis();
		while (!stopped) {
			try {
				if (!inited) {
					if (connectZk()) {
						initZkService(true);
						startServices();
					} else if (zkTries++ % 10 == 0) {
						LogUtils.warn("zk服务不可用, 等待zk服务启动: " + SysConfig.getZkUrl());
					}
				}
				if (inited && !stopped) {
					if (!haveMaster()) {
						electMaster();
					}
					checkMasterServices();
					if (System.currentTimeMillis() - resCheckTime > 30000) {
						// 资源监控线程无响应时重建
						zkAppsTracker.startMonitorSystemResources();
						resCheckTime = System.currentTimeMillis();
					}
					if (isMaster() && SysConfig.getNodeInfoFlushInterval() > 0 && System.currentTimeMillis() - nodeInfoTime > SysConfig.getNodeInfoFlushInterval()) {
						// 定时刷新节点信息(swarm管理节点、主机连通)
						zkDaemonNodesTracker.refreshNodeInspectInfo(true);
						nodeInfoTime = System.currentTimeMillis();
					}
				}
			} catch (Throwable e) {
				if (!stopped) {
					LogUtils.error("daemon服务运行异常", e);
				}
			}
			synchronized (loopMutex) {
				if (!stopped) {
					try {
						loopMutex.wait(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		waitStopSuccess(60000);
	}

	/**
	 * 所有 daemon 上运行: 监控、应用状态刷新、系统资源采集
	 */
	void startServices() {
		MonitorProcess.startMonitor(this);
		monitorStarted = true;
		zkAppsTracker.refreshAppStatusInfo();
		zkAppsTracker.startMonitorSystemResources();
		LogUtils.info("daemon服务启动完成");
	}

	/**
	 * 按是否 master 启动或停止 master 上的服务
	 */
	void checkMasterServices() {
		boolean isMaster = isMaster();
		if (isMaster && !masterServicesStarted) {
			startMasterServices();
		} else if (!isMaster && masterServicesStarted) {
			stopMasterServices();
		}
	}

	/**
	 * master 上运行: 指标输出、负载均衡监听、调度服务、弹性计算(开启时)
	 */
	void startMasterServices() {
		masterServicesStarted = true;
		LogUtils.info("本机为master, 启动指标输出、调度及弹性计算服务");
		MetricsOutputServer.start();
		// 负载均衡监听: 各lb的haproxy状态与统计
		LoadBalanceService.startLbListern(this);
		// 开启调度时会同时开启弹性计算
		SchedulerService.reStart();
		if (SysConfig.getElasticFlag()) {
			if (zkAppElasticRuleTracker == null) {
				zkAppElasticRuleTracker = new DeployAppElasticRuleZkTracker(ZkConstant.ELASTIC_PATH + "/condition", this);
				startTracker(zkAppElasticRuleTracker);
			}
			elasticCalc = new DeployAppElasticCalc(this);
			elasticCalc.setDaemon(true).setName("elasticCalc").start();
		}
	}

	void stopMasterServices() {
		if (!masterServicesStarted) {
			return;
		}
		masterServicesStarted = false;
		LogUtils.info("停止master上的指标输出、调度及弹性计算服务");
		if (elasticCalc != null) {
			try {
				elasticCalc.stoped();
			} catch (Throwable e) {
			}
			elasticCalc = null;
		}
		try {
			SchedulerService.stopService();
		} catch (Throwable e) {
			LogUtils.warn("停止调度服务异常: " + e.getMessage());
		}
		try {
			MetricsOutputServer.stop();
		} catch (Throwable e) {
			LogUtils.warn("停止指标输出异常: " + e.getMessage());
		}
	}

	/**
	 * web 服务: 端口 ui.port, 根 context 的资源目录为界面目录, 各 servlet 按前缀注册
	 */
	void startUiServer() throws Exception {
		int port = SysConfig.getUiPort();
		String webDir = SysConfig.getWebAppDir();
		if (!webDir.startsWith("file:") && webDir.indexOf("://") < 0) {
			File dir = new File(webDir);
			if (!dir.exists() && !dir.mkdirs()) {
				LogUtils.warn("创建界面目录失败: " + webDir);
			}
			webDir = dir.getAbsolutePath();
		}
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.addConnector(connector);

		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		web.setContextPath("/");
		web.setResourceBase(webDir);
		addServlet(web, "deploy", new DeployServlet(this, "/deploy/"), "/deploy/*");
		addServlet(web, "config", new ConfigServlet(this, "/config/"), "/config/*");
		addServlet(web, "install", new InstallServlet(this, "/install/"), "/install/*");
		addServlet(web, "expand", new ExpandServlet(this, "/expand/"), "/expand/*");
		addServlet(web, "upgrade", new UpgradeServlet(this, "/upgrade/"), "/upgrade/*");
		addServlet(web, "rollback", new RollbackServlet(this, "/rollback/"), "/rollback/*");
		addServlet(web, "metrics", new MetricsServlet(this, "/metrics/"), "/metrics/*");
		// 部署日志与任务日志 websocket
		addServlet(web, "LogsWS", new DeployLogsWebSocket(), "/deploy/LogsWS");
		addServlet(web, "TaskLogWS", new DeployTaskLogWebSocketServer(), "/deploy/TaskLogWS");
		// 界面目录中的静态文件(安装、升级、回滚日志等)
		ServletHolder files = new ServletHolder("default", DefaultServlet.class);
		files.setInitParameter("dirAllowed", "false");
		web.addServlet(files, "/");

		server.setHandler(web);
		server.start();
		uiServer = new UIServer(server, web);
		LogUtils.info("web服务启动, 端口: " + port + " 界面目录: " + web.getResourceBase());
	}

	static void addServlet(ServletContextHandler web, String name, Servlet servlet, String pathSpec) {
		ServletHolder holder = new ServletHolder(name, servlet);
		web.addServlet(holder, pathSpec);
	}

	void stopUiServer() {
		UIServer ui = uiServer;
		if (ui == null) {
			return;
		}
		try {
			ui.server.stop();
			LogUtils.info("web服务已停止");
		} catch (Throwable e) {
			LogUtils.warn("停止web服务异常: " + e.getMessage());
		}
	}

	/**
	 * 代理服务: 供不能直接 ssh 的主机通过 ProxyClient 执行命令、传输文件
	 */
	void startProxyServer() {
		int port = SysConfig.getProxySocketPort();
		ProxyServer server = new ProxyServer(port);
		try {
			server.start();
			proxyServer = server;
		} catch (IOException e) {
			LogUtils.error("代理服务启动失败, 端口: " + port, e);
		}
	}

	void stopProxyServer() {
		if (proxyServer != null) {
			try {
				proxyServer.stop();
			} catch (Throwable e) {
				LogUtils.warn("停止代理服务异常: " + e.getMessage());
			}
			proxyServer = null;
		}
	}

	// ------------------------------------------------------------ 停止

	/**
	 * 停止 daemon, 可重复调用; 完成后 stopSuccess 为 true
	 */
	public void stop() {
		if (!stopping.compareAndSet(false, true)) {
			waitStopSuccess(10000);
			return;
		}
		LogUtils.info("daemon 开始停止...");
		stopped = true;
		synchronized (loopMutex) {
			loopMutex.notifyAll();
		}
		try {
			unregHostZk();
			stopMasterServices();
			if (monitorStarted) {
				try {
					MonitorProcess.stopMonitor();
				} catch (Throwable e) {
					LogUtils.warn("停止监控异常: " + e.getMessage());
				}
				monitorStarted = false;
			}
			stopUiServer();
			stopProxyServer();
			stopTrackers();
			zkUnlock();
			if (deployExec != null) {
				deployExec.close();
			}
			if (install != null) {
				install.close();
			}
			closeZk();
		} catch (Throwable e) {
			LogUtils.error("daemon 停止异常", e);
		} finally {
			synchronized (stopMutex) {
				stopSuccess = true;
				stopMutex.notifyAll();
			}
			LogUtils.info("daemon 已停止");
		}
	}

	void waitStopSuccess(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (stopMutex) {
			while (!stopSuccess) {
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return;
				}
				try {
					stopMutex.wait(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * 因 msg 停止本 daemon(如收到 -stop 命令). 在 zk 事件线程中调用时异步停止
	 */
	public void stopby(String msg) {
		LogUtils.warn("daemon 即将停止: " + msg);
		HasThread stopThread = new HasThread() {
			@Override
			public void run() {
				DaemonMaster.this.stop();
			}
		}.setDaemon(true).setName("stopby");
		stopThread.start();
		if (!Thread.currentThread().getClass().getName().equals("org.I0Itec.zkclient.ZkEventThread")) {
			waitStopSuccess(30000);
		}
	}

	/**
	 * -stop host: 把指定主机(逗号分隔)注册信息的 daemonInfo.state 置为 stop, 该主机的 daemon 随即停止; 等待其停止
	 */
	public void stop(String hosts) throws IOException {
		if (hosts == null || hosts.trim().isEmpty()) {
			throw new ParamsException("参数错误: stop 命令需要指定主机");
		}
		ZkClient zk = zkClient;
		boolean tmpClient = false;
		if (zk == null) {
			try {
				zk = newZkClient(SysConfig.getZkUrl());
			} catch (Throwable e) {
				throw new IOException("无法连接zk服务器: " + SysConfig.getZkUrl() + " " + e.getMessage(), e);
			}
			tmpClient = true;
		}
		try {
			List<String> waitHosts = new ArrayList<String>();
			for (String host : hosts.split(",")) {
				host = host.trim();
				if (host.isEmpty()) {
					continue;
				}
				String node = ZkConstant.HOST_STATUS + "/" + host;
				Map<String, Object> hostInfo = JsonZkSerializer.deserialize(zk.readData(node, true), Map.class, 2);
				String state = SysConfig.getMapValue(hostInfo, "daemonInfo.state", "");
				if (hostInfo == null || state.isEmpty() || "stopped".equals(state)) {
					LogUtils.warn("主机[" + host + "]的daemon未运行");
					continue;
				}
				SysConfig.setMapValue(hostInfo, "daemonInfo.state", "stop");
				SysConfig.setMapValue(hostInfo, "daemonInfo.stopBy", hostName);
				try {
					zk.writeData(node, toZkData(hostInfo, 2));
					waitHosts.add(host);
					LogUtils.info("已通知主机[" + host + "]的daemon停止");
				} catch (ZkNoNodeException e) {
					LogUtils.warn("主机[" + host + "]的daemon已停止");
				}
			}
			long end = System.currentTimeMillis() + 60000;
			while (!waitHosts.isEmpty()) {
				for (Iterator<String> it = waitHosts.iterator(); it.hasNext();) {
					String host = it.next();
					Map<String, Object> hostInfo = JsonZkSerializer.deserialize(
							zk.readData(ZkConstant.HOST_STATUS + "/" + host, true), Map.class, 2);
					if (hostInfo == null || "stopped".equals(SysConfig.getMapValue(hostInfo, "daemonInfo.state", ""))) {
						LogUtils.info("主机[" + host + "]的daemon已停止");
						it.remove();
					}
				}
				if (waitHosts.isEmpty()) {
					break;
				}
				if (System.currentTimeMillis() > end) {
					throw new IOException("等待daemon停止超时: " + waitHosts);
				}
				ToolUtil.sleep(500);
			}
		} finally {
			if (tmpClient) {
				zk.close();
			}
		}
	}
}
