/*
 * Pushes environment, user config and haproxy config files into ZooKeeper through trackers held by
 * DaemonMaster, then polls the master node's HTTP endpoint until each file reports a successful
 * sync that is newer than the call's start time. If no success arrives before the timeout, the
 * file is force-synced locally or haproxy is restarted, and no error is raised. getSyncFileStatus
 * is the shared polling step used by every wait loop. syncAppConfig separately asks the master to
 * push an application's config files to given hosts and reads success from the response text.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.ServiceReqHandler;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SyncConfigFile {
	/**
	 * 更新系统环境变量文件到zk，并等待同步到/etc/profile.d/1开头的环境变量文件之后返回
	 */
	public static void updateSysEnvFileToZk(DaemonMaster master) throws IOException {
		// A timeout of 0 makes the overload below fall back to 60000 ms.
		updateSysEnvFileToZk(master, 0);
	}

	/**
	 * 更新系统环境变量文件到zk，并等待同步到/etc/profile.d/1开头的环境变量文件之后返回
	 *
	 * @param timeout 超时时间，单位毫秒，不大于0时使用60000
	 */
	public static void updateSysEnvFileToZk(DaemonMaster master, long timeout) throws IOException {
		LogUtils.info("sync system env file first");
		// 这里先同步一下 系统的环境变量.
		master.zkEnvTracker.syncEnvFile("1sobeyhive",true, true);

		// The start time is taken before the update is pushed, so getSyncFileStatus rejects any
		// status entry whose eventTime or syncTime predates this call.
		long stTime = System.currentTimeMillis();
		long nowTime = System.currentTimeMillis();

		ToolUtil.sleep(1000);
		LogUtils.info("update system env file to zk and wait with sync");
		// 更新系统的环境变量.
		master.zkEnvTracker.updateSysEnvFileToZk(master.deployExec.clusterConfig);
		// This is the path the master reports status for; it is the only file waited on here.
		String envFile = "/etc/profile.d/1" + DaemonMaster.getAppEnvFileName();

		timeout = timeout > 0 ? timeout : 60000;

		int times = 0;
		// This loop checks first and then sleeps 2 s, so a 60000 ms timeout allows roughly 30
		// checks; times counts them so getSyncFileStatus logs only every tenth.
		while (nowTime < (timeout + stTime)) {
			if (getSyncFileStatus(master, stTime, times++, envFile)) {
				return;
			}

			ToolUtil.sleep(2000);
			nowTime = System.currentTimeMillis();
		}
		// 更新失败再强制一次.
		master.zkEnvTracker.syncEnvFile("1sobeyhive",true, true);
	}

	/**
	 * 更新应用环境变量文件到zk，并等待同步到/etc/profile.d/appName.sh 之后返回
	 */
	public static void updateAppEnvFileToZK(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo) throws IOException {
		updateAppEnvFileToZK(master, clusterConfig, appPo, 0);
	}

	/**
	 * 更新应用环境变量文件到zk，并等待同步到/etc/profile.d/appName.sh 之后返回
	 *
	 * @param timeout 超时时间，单位毫秒，不大于0时使用60000
	 */
	public static void updateAppEnvFileToZK(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo, long timeout)
			throws IOException {

		long stTime = System.currentTimeMillis();
		long nowTime = System.currentTimeMillis();

		LogUtils.info("update " + appPo.appName + " env file to zk and wait with sync ");
		// 更新应用的环境变量.
		master.zkEnvTracker.updateAppEnvFileToZk(clusterConfig, appPo);
		List<String> envFiles = new ArrayList<String>();
		// For haproxy the dns.sh file is also tracked, and getSyncFileStatus needs both files to
		// pass before returning true.
		envFiles.add("/etc/profile.d/" + appPo.appName + ".sh");
		if (appPo.appName.equals("haproxy")) {
			envFiles.add("/etc/profile.d/dns.sh");
		}

		timeout = timeout > 0 ? timeout : 60000;

		int times = 0;
		while (nowTime < (timeout + stTime)) {
			// Unlike the system env wait, this loop sleeps before its first check, giving the push
			// time to start.
			ToolUtil.sleep(2000);
			if (getSyncFileStatus(master, stTime, times++, envFiles.toArray(new String[0]))) {
				return;
			}
			nowTime = System.currentTimeMillis();
		}
		// 检测过期了，重新强制同步下。
		master.zkEnvTracker.syncEnvFile(appPo.appName,true, true);
		if (appPo.appName.equals("haproxy")) {
			master.zkEnvTracker.syncEnvFile("dns",true, true);
		}

	}

	/**
	 * 将appName的配置文件放到代理zk节点中，然后等待同步结果.
	 */
	public static void updateAppUserConfigFileZk(DaemonMaster master, String appName, String appFile) throws IOException {
		updateAppUserConfigFileToZk(master, appName, appFile, 0);
	}

	/**
	 * 将appName的配置文件放到代理zk节点中，然后等待同步结果.
	 *
	 * @param timeout 超时时间，单位毫秒，不大于0时使用60000
	 */
	public static void updateAppUserConfigFileToZk(DaemonMaster master, String appName, String appFile, long timeout) throws IOException {
		long nowTime = System.currentTimeMillis();
		long stTime = System.currentTimeMillis();
		List<String> envFiles = new ArrayList<String>();

		LogUtils.info("update " + appName + " file " + appFile + " to zk and wait with sync");
		// A file is only waited on when updateToZk returns true; with an empty list,
		// getSyncFileStatus returns true on the first check once the master is ready, so the loop
		// ends after one 2 s sleep.
		if (DeployAppUserConfigZkTracker.updateToZk(master, appName, appFile)) {
			envFiles.add(appFile);
		}

		timeout = timeout > 0 ? timeout : 60000;

		int times = 0;
		while (nowTime < (timeout + stTime)) {

			ToolUtil.sleep(2000);
			if (getSyncFileStatus(master, stTime, times++, envFiles.toArray(new String[0]))) {
				return;
			}
			nowTime = System.currentTimeMillis();
		}
		// 检测过期了，重新强制同步下。
		DeployAppUserConfigZkTracker appzk = master.zkAppsTracker.getAppConfigZK(appName);
		appzk.syncAppConfigFile(appFile, true);
	}

	/**
	 * 更新haproxy配置文件到zk，并等待同步到/etc/haproxy/haproxy.cfg 之后返回
	 */
	public static void updateHaproxyConfigToZk(DaemonMaster master) throws IOException {
		updateHaproxyConfigToZk(master, 0, false);
	}

	/**
	 * 更新haproxy配置文件到zk，并等待同步到/etc/haproxy/haproxy.cfg 之后返回
	 *
	 * @param timeout      超时时间，单位毫秒，不大于0时使用60000
	 * @param forceRestart 同步超时后是否重启haproxy
	 */
	public static void updateHaproxyConfigToZk(DaemonMaster master, long timeout, boolean forceRestart)
			throws IOException {

		LogUtils.info("begin to refresh haproxy config");
		DeployInstall.restartHa(master, master.deployExec.clusterConfig, true);

		List<String> envFiles = new ArrayList<String>();

		String hacfg = "/etc/haproxy/haproxy.cfg";
		{
			// haproxy.cfg is always waited on, while user_define.cfg is added only when its push
			// reports true.
			envFiles.add(hacfg);
		}

		String haUsercfg = "/etc/haproxy/user_define.cfg";

		long nowTime = System.currentTimeMillis();
		long stTime = System.currentTimeMillis();

		LogUtils.info("update haproxy file " + haUsercfg + " to zk and wait with sync");
		if (DeployAppUserConfigZkTracker.updateToZk(master, "haproxy", haUsercfg)) {
			envFiles.add(haUsercfg);
		}

		LogUtils.info("update haproxy file " + hacfg + " to zk and wait with sync");
		// The return value is ignored because hacfg is already in the wait list.
		DeployAppUserConfigZkTracker.updateToZk(master, "haproxy", hacfg);

		String[] files = envFiles.toArray(new String[0]);

		timeout = timeout > 0 ? timeout : 60000;

		int times = 0;
		while (nowTime < (timeout + stTime)) {
			ToolUtil.sleep(2000);
			if (getSyncFileStatus(master, stTime, times++, files)) {
				return;
			}
			nowTime = System.currentTimeMillis();
		}
		// 检测过期了，按需重启haproxy，这里不用管返回值
		if (forceRestart) {
			DeployInstall.restartHa(master, master.deployExec.clusterConfig, false);
		}
	}

	/**
	 * 等待文件同步成功
	 *
	 * @param stTime  开始时间
	 * @param timeout 超时时间，单位毫秒
	 * @param files   需要同步的文件
	 * @return 是否在超时前同步成功
	 */
	public static boolean waitFileSync(DaemonMaster master, long stTime,
			long timeout, String... files) {

		long nowTime = System.currentTimeMillis();

		// A non-positive stTime becomes the current time, so only syncs recorded after this call
		// can count.
		stTime = stTime > 0 ? stTime : nowTime;
		ToolUtil.sleep(10);

		timeout = timeout > 0 ? timeout : 60000;

		int times = 0;
		// Returns true on the first passing check and false once the deadline passes, with no
		// fallback sync.
		while (nowTime < (timeout + stTime)) {
			if (getSyncFileStatus(master, stTime, times++, files)) {
				return true;
			}
			ToolUtil.sleep(2000);
			nowTime = System.currentTimeMillis();
		}

		return false;
	}

	/**
	 * 通过master，请求状态查询
	 *
	 * @param stTime 请求更新的时间，确保同步状态是新的
	 * @param times  查询次数，每10次打印一次日志
	 * @return 所有文件是否都已同步成功
	 */
	@SuppressWarnings("unchecked")
	public static boolean getSyncFileStatus(DaemonMaster master, long stTime, int times, String... files) {
		// These readiness checks come before the empty-file test, so an empty file list still
		// yields false while the master is not ready.
		if (!master.serviceIsInited()) {
			return false;
		}
		if (!master.haveMaster()) {
			return false;
		}
		try {
			if (files == null || files.length == 0) {
				return true;
			}

			// A null or blank master IP falls back to the master host name.
			String masterIp = master.getMasterHostIp();
			if (masterIp == null || masterIp.trim().equals("")) {
				masterIp = master.getMasterHostName();
			}

			String url = "http://" + masterIp + ":" + SysConfig.getUiPort() + "/deploy/get/syncFileStatus";
			// Only a single file adds the fileName filter; with several files the unfiltered
			// result map must contain every path as a key.
			if (files.length == 1) {
				url += "?fileName=" + files[0];
			}
			// Logging happens on checks 0, 10, 20 and so on, to limit log volume while polling.
			if (times % 10 == 0) {
				LogUtils.info("getSyncFileStatus : " + url);
			}
			ServiceReqHandler req = new ServiceReqHandler();
			String res = req.proxyHttp(url, "", false);
			if (times % 10 == 0) {
				LogUtils.info("getSyncFileStatus res=:" + res);
			}
			// The expected reply is a JSON object whose "result" maps each file path to an object
			// with eventTime, syncTime and status.
			Map<String, Object> rmap = JsonZkSerializer.deserialize(res, Map.class);
			if (rmap == null) {
				return false;
			}
			rmap = (Map<String, Object>) rmap.get("result");
			if (rmap == null) {
				return false;
			}

			boolean haveAll = true;
			for (String file : files) {
				if (!rmap.containsKey(file)) {
					haveAll = false;
					break;
				}
				Map<String, Object> fmap = (Map<String, Object>) rmap.get(file);
				if (fmap == null) {
					haveAll = false;
					break;
				}
				// Missing or unparsable times become 0, which then fails the check against any
				// positive stTime.
				long eventTime = Convert.toLong(fmap.get("eventTime"), 0);
				long syncTime = Convert.toLong(fmap.get("syncTime"), 0);
				String status = SysConfig.getMapValue(fmap, "status", "");
				if (!"success".equals(status)) {
					haveAll = false;
					break;
				}
				// Example with stTime 1000: eventTime 1500 and syncTime 1400 fail because the sync
				// predates the event, while eventTime 1500 and syncTime 1600 pass.
				if (syncTime < stTime ||
						eventTime < stTime ||
						syncTime < eventTime) {
					haveAll = false;
					break;
				}
				LogUtils.info("getSyncFileStatus fmap=:" + fmap);
			}
			if (haveAll) {
				LogUtils.info("sync success res=:" + res);
			}

			return haveAll;
		} catch (Throwable e) {
			LogUtils.warn("getSyncFileStatus", e);
		}
		return false;
	}

	/**
	 * 通过master，请求appName的配置文件同步到hosts上。
	 *
	 * @param hosts 想要部署到的主机列表
	 */
	public static boolean syncAppConfig(DaemonMaster master, AppRolePO appPo, List<String> hosts) {
		// The target host list is joined into one comma-separated string, which is passed as the
		// hostList parameter.
		return SyncConfigFile.syncAppConfig(master, appPo.appName, StringUtils.join(hosts, ","), appPo.hosts, appPo.version);
	}

	/**
	 * 通过master，请求appName的配置文件同步到hostName上。
	 *
	 * @param hostName 想要部署到的主机名
	 */
	public static boolean syncAppConfig(DaemonMaster master, AppRolePO appPo, String hostName) {
		return SyncConfigFile.syncAppConfig(master, appPo.appName, hostName, appPo.hosts, appPo.version);
	}

	/**
	 * 通过master，请求appName的配置文件同步到hosts上。
	 *
	 * @param hostName 部署的主机名
	 * @param allHosts 这个可有可无
	 * @param version  适用的版本
	 * @return 同步是否成功
	 */
	public static boolean syncAppConfig(DaemonMaster master, String appName, String hostName, List<String> allHosts, String version) {
		if (!master.serviceIsInited()) {
			return false;
		}
		if (!master.haveMaster()) {
			return false;
		}

		try {

			String masterIp = master.getMasterHostIp();
			if (masterIp == null || masterIp.trim().equals("")) {
				masterIp = master.getMasterHostName();
			}

			// hostName may already be a comma-separated list from the first overload, and allHosts
			// is joined the same way.
			String url = "http://" + masterIp
					+ ":" + SysConfig.getUiPort()
					+ "/deploy/syncAppFile?appName=" + appName
					+ "&version=" + version
					+ "&hostList=" + hostName
					+ "&allHosts=" + StringUtils.join(allHosts, ",");
			ServiceReqHandler req = new ServiceReqHandler();
			LogUtils.info(hostName +" 同步应用配置文件： " + url);
			String res = req.proxyHttp(url, "", false);
			LogUtils.info(hostName +" 同步应用配置文件：  " + res);
			// Success requires the phrase "sync <appName> config file success" at an index greater
			// than zero in the reply; a null reply throws here and ends in the catch, which
			// returns false.
			if (res.indexOf("sync " + appName + " config file success") > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Throwable e) {
			LogUtils.warn(hostName + " sync " + appName + " config file error:", e);
		}
		return false;
	}
}
