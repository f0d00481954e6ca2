/*
 * Connects the deployment tool to an IaaS web service through JSON-style POST calls to
 * "WorkStation/..." endpoints, using settings from cmop.properties. init loads the settings,
 * compiles one Aviator expression per instance type, logs in for a token and fills two caches of
 * the service's workstation list, one keyed by ecsCode and one by IP. A VM request maps
 * cpu/mem/disk to an instance type, tries to start a stopped cached machine of that type, and
 * otherwise creates a new one and polls its task and status until it runs with a reachable IP.
 * Every request other than login is preceded by checkLogin, and every reply must echo the
 * requestId that was sent. Releasing a VM only stops it.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.iaasvm;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.utils.Convert;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CmopImpl extends IaasInterface {

	/**
	 * Holds the raw cmop.properties content; besides plain settings, every key of the form
	 * "hostCode.<code>" supplies an instance-type matching expression that init compiles.
	 */
	Properties conf = new Properties();
	//上次登录时间
	long loginTime;
	//上次刷新主机列表的时间
	long refreshHostListTime;
	//等待机器开机到可ssh登录的最长时间
	long waitToSshloginTime;
	//cmop的服务地址
	String baseUrl;
	//登录cmop的用户名
	String loginname;
	//租户编码
	String vendorCode;
	//登录cmop的密码
	String password;
	//登录token
	String token;
	//虚拟机模板编码
	String imageCode;

	//主机配置匹配表达式  key  主机规格编码
	Map<String, Expression> hostCodeExpList = new HashMap<>();
	//主机列表  key  主机编码
	Map<String, Map<String, Object>> iaasHostKeys = new HashMap<>();
	//主机列表  key  ip
	Map<String, Map<String, Object>> iaasHostIps = new HashMap<>();
	//并发新申请虚拟机排除机制
	Map<String, Map<String, Object>> applyExistsVm = new HashMap<>();

	/**
	 * Must run before anything else, because it fills baseUrl, the credentials and the
	 * expressions. waitToSshloginTime falls back to 10 * 60 * 1000 = 600000 ms through
	 * Convert.toLong. It ends with a login and a forced host refresh so the caches are populated.
	 * An IOException while loading is rethrown as IaasException.
	 */
	@Override
	public void init() {
		try {
			conf.load(SystemVariable.getResourceAsStream("cmop.properties"));
			waitToSshloginTime = Convert.toLong(conf.get("waitToSshloginTime"), 10 * 60 * 1000L);
			loginname = conf.getProperty("loginname");
			vendorCode = conf.getProperty("vendorCode");
			password = conf.getProperty("password");
			imageCode = conf.getProperty("imageCode");
			baseUrl = conf.getProperty("baseUrl");
			// Endpoints are appended as "WorkStation/...", so a base ending in "api" becomes
			// "api/" and yields "api/WorkStation/GetToken".
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}
			// A key "hostCode.small" stores its expression under "small". The second compile
			// argument enables Aviator's expression cache. Keys that do not start with the prefix
			// are ignored.
			for (Object key : conf.keySet()) {
				String hostCode = key.toString();
				if (!hostCode.startsWith("hostCode.")) {
					continue;
				}
				String expr = conf.getProperty(hostCode);
				hostCode = hostCode.substring("hostCode.".length());
				Expression exp = AviatorEvaluator.compile(expr, true);
				if (exp != null) {
					hostCodeExpList.put(hostCode, exp);
				}
			}
			this.login();
			this.refreshAllHost(true);
		} catch (IOException e) {
			LogUtils.error("初始化iaas接口异常", e);
			throw new IaasException(e);
		}
	}

	@Override
	public String getIaasName() {
		return "comp";
	}

	@Override
	public String getImageCode() {
		return imageCode;
	}

	/**
	 * 虚拟机硬件配置查询的编码
	 *
	 * @param host
	 * @return
	 */
	@Override
	public String getHostCode(DeployAppElasticRule.HostConfig host) {
		// Exposes cpu, mem and disk as expression variables. With cpu=2 and mem=4, an expression
		// "cpu<=4 && mem<=8" returns true and its code is chosen. Only a result whose text is
		// exactly "true" counts. hostCodeExpList is a HashMap, so when several expressions match,
		// which code wins depends on hash order, not file order.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put("cpu", host.cpu);
		env.put("mem", host.mem);
		env.put("disk", host.disk);
		for (String _hostCode : hostCodeExpList.keySet()) {
			Expression exp = hostCodeExpList.get(_hostCode);
			Object res = exp.execute(env);
			if (res != null && res.toString().equals("true")) {
				return _hostCode;
			}
		}
		// When nothing matches, "" is returned and is sent as instanceTypeCode as it is.
		return "";
	}

	@Override
	public boolean login() {
		// A reply counts only if it echoes the random requestId, carries code "0" and has a
		// non-empty token. Only then is loginTime reset, so a failed login leaves the old token
		// and time in place. Only a non-zero code is logged; other failures just return false.
		String loginUrl = baseUrl + "WorkStation/GetToken";
		Map<String, Object> body = new HashMap<>();
		body.put("requestId", UUID.randomUUID().toString());
		body.put("loginname", loginname);
		body.put("password", password);
		Map<String, Object> res = requestPost(loginUrl, body);
		if (res == null) {
			return false;
		}
		String requestId = SysConfig.getMapValue(res, "requestId", "");
		// A reply whose requestId differs from the one sent is treated like no reply. The same
		// check appears in every request method below.
		if (!body.get("requestId").equals(requestId)) {
			return false;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS login error:" + SysConfig.getMapValue(res, "msg", ""));
			return false;
		}
		token = SysConfig.getMapValue(res, "token", "");

		if (token == null || token.isEmpty()) {
			return false;
		}
		loginTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * 检测登录状态，如果登录过期则需要重新登录
	 * 
	 * @return
	 */
	synchronized boolean checkLogin() {
		// loginTime starts at 0, so the first call always logs in. After that, more than 3600000
		// ms (one hour) since the last success forces a new login. A failed login throws
		// IaasException, so this method returns true or throws. Because it is synchronized,
		// concurrent callers do not log in at the same time.
		if (System.currentTimeMillis() - loginTime > 3600 * 1000L) {
			//超过1小时需要重新登录
			if (!login()) {
				throw new IaasException("IAAS login [" + getIaasName() + "] failed");
			}
		}
		return true;
	}

	/**
	 * @return host 物理主机key
	 */
	@Override
	public String applyVM(DeployAppElasticRule.HostConfig host) {
		// applyExistsVm is cleared before and after. The whole apply runs under this object's
		// lock, so single applies are serialized, unlike the batch overload, whose workers call
		// the two-argument applyVM directly.
		try {
			applyExistsVm.clear();
			synchronized (this) {
				return applyVM(host, false);
			}
		} finally {
			applyExistsVm.clear();
		}
	}

	/**
	 * @return host 物理主机key
	 */
	String applyVM(DeployAppElasticRule.HostConfig host, boolean inPool) {
		checkLogin();
		String instanceTypeCode = this.getHostCode(host);//根据硬件配置决定逻辑虚机类型
		//申请逻辑主机
		//先看看有没有已经申请好的逻辑主机
		String key = applyExistsVM(instanceTypeCode);
		// A non-empty key means a stopped cached host of the same type was started and has a
		// usable IP, so no new machine is created.
		if (key != null && !key.isEmpty()) {
			return key;
		}
		//申请新的虚机
		String loginUrl = baseUrl + "WorkStation/AddWorkStation";
		Map<String, Object> body = new HashMap<>();
		body.put("requestId", UUID.randomUUID().toString());
		body.put("vendorCode", vendorCode);
		body.put("imageCode", imageCode);
		body.put("instanceTypeCode", instanceTypeCode);
		body.put("token", token);

		Map<String, Object> res = requestPost(loginUrl, body);
		if (res == null) {
			return null;
		}
		String requestId = SysConfig.getMapValue(res, "requestId", "");
		if (!body.get("requestId").equals(requestId)) {
			return null;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS applyVM error:" + SysConfig.getMapValue(res, "msg", ""));
			return null;
		}
		// The creation task is polled to completion. Its info must echo the same requestId and
		// taskId, report status "0" and name a non-empty ecsCode.
		String taskId = SysConfig.getMapValue(res, "taskId", "");
		Map<String, Object> taskInfo = whileGetTaskStatus(taskId);
		if (taskInfo == null) {
			return null;
		}
		requestId = SysConfig.getMapValue(taskInfo, "requestId", "");
		if (!body.get("requestId").equals(requestId)) {
			return null;
		}
		String _taskId = SysConfig.getMapValue(taskInfo, "taskId", "");
		if (!taskId.equals(_taskId)) {
			return null;
		}
		String status = SysConfig.getMapValue(taskInfo, "status", "");
		if (!"0".equals(status)) {
			LogUtils.error("IAAS applyVM error:" + SysConfig.getMapValue(taskInfo, "exception", ""));
			return null;
		}
		String ecsCode = SysConfig.getMapValue(taskInfo, "ecsCode", "");
		if ("".equals(ecsCode)) {
			LogUtils.error("IAAS applyVM ecsCode is null " + SysConfig.getMapValue(taskInfo, "exception", ""));
			return null;
		}
		// Polls the VM state every 2 s for up to 600000 ms and pushes a wait message to the deploy
		// log socket on each round. On timeout the VM is released, which stops it, and null is
		// returned.
		long startTimeOut = 10 * 60 * 1000;//超时时间就是10分钟
		long stime = System.currentTimeMillis();
		while (true) {
			DeployLogsWebSocket.pushMessage("wait for vm start:" + ecsCode);
			String _vmStatus = getVmStaus(ecsCode);
			if ("running".equals(_vmStatus)) {
				break;
			}
			if (System.currentTimeMillis() - stime > startTimeOut) {
				LogUtils.error("IAAS applyVM wait for vm start timeout:" + ecsCode);
				this.releaseVM(ecsCode);
				return null;
			}
			ToolUtil.sleep(2000);
		}
		// Uses the task info's NIC list. If no IP is accepted within waitToSshloginTime, the VM is
		// stopped and null is returned.
		List<String> ips = getConnectableIps(taskInfo);
		if (ips.isEmpty()) {
			this.releaseVM(ecsCode);
			return null;
		}
		// The task info is cached under the ecsCode and under each usable IP, so getVmIp and
		// getHostCode(ip) find the new VM without a refresh.
		synchronized (iaasHostKeys) {
			iaasHostKeys.put(ecsCode, taskInfo);
		}
		synchronized (iaasHostIps) {
			for (String ip : ips) {
				this.iaasHostIps.put(ip, taskInfo);
			}
		}

		return ecsCode;
	}

	/**
	 * 等待任务状态执行完毕
	 * 
	 * @param taskId
	 * @return
	 */
	Map<String, Object> whileGetTaskStatus(String taskId) {
		// Sleeps 2 s before each poll. The error clock starts at the first empty or null reply and
		// is never reset. For example, if the first empty reply comes at 10 s, an empty reply
		// after 610 s gives null. A non-zero code returns null at once. A reply without taskInfo
		// just keeps polling, because the clock applies only to empty replies.
		long errorTimeOut = 10 * 60 * 1000;//超时时间就是10分钟
		long errorTime = 0;
		while (true) {
			ToolUtil.sleep(2000);
			Map<String, Object> status = getTaskStatus(taskId);
			if (status == null || status.isEmpty()) {
				if (errorTime == 0) {
					errorTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - errorTime > errorTimeOut) {
					LogUtils.error("IAAS getTaskStatus timeout");
					return null;
				}
				continue;
			}
			String code = SysConfig.getMapValue(status, "code", "1");
			if (!"0".equals(code)) {
				return null;
			}
			Map<String, Object> taskInfo = (Map<String, Object>) status.get("taskInfo");
			if (taskInfo == null || taskInfo.isEmpty()) {
				continue;
			}
			return taskInfo;
		}
	}

	/**
	 * 获取任务状态
	 * 
	 * @param taskId
	 * @return
	 */
	Map<String, Object> getTaskStatus(String taskId) {
		// Returns null when there is no reply or the requestId does not match, which the poller
		// treats as an empty reply. A non-zero code is only logged here and returned, so the
		// poller can reject it.
		checkLogin();
		String loginUrl = baseUrl + "WorkStation/GetTaskStatus";
		Map<String, Object> body = new HashMap<>();
		body.put("requestId", UUID.randomUUID().toString());
		body.put("taskId", taskId);
		body.put("token", token);

		Map<String, Object> res = requestPost(loginUrl, body);
		if (res == null) {
			return null;
		}
		String requestId = SysConfig.getMapValue(res, "requestId", "");
		if (!body.get("requestId").equals(requestId)) {
			return null;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS getTaskStatus error:" + SysConfig.getMapValue(res, "msg", ""));
		}

		return res;
	}

	/**
	 * @return host 物理主机key
	 */
	@Override
	public List<String> applyVM(DeployAppElasticRule.HostConfig host, int size) {
		// Starts size tasks, each running the two-argument applyVM and adding non-empty keys to a
		// list shared under its own lock. When size is 0, no task runs and an empty list is
		// returned. The result may hold fewer than size keys, because failures are not thrown.
		checkLogin();
		List<String> hostKeys = new ArrayList<>();
		ExecutorService execPool = null;
		try {
			List<SshRunEnable> runList = new ArrayList<>();
			List<String> runHName = new ArrayList<>();
			SshRunResult runRes = new SshRunResult();
			// Claims left from an earlier batch are dropped so they do not block stopped hosts.
			// During the batch, workers record started hosts here so that no two of them take the
			// same machine.
			applyExistsVm.clear();
			//并发申请
			for (int i = 0; i < size; i++) {
				runHName.add("applyVM_" + i);
				runList.add(new SshRunEnable(runRes, runHName.get(i)) {
					@Override
					public void exec() throws Throwable {
						String hostKey = applyVM(host, true);
						if (hostKey != null && !hostKey.isEmpty()) {
							synchronized (hostKeys) {
								hostKeys.add(hostKey);
							}
						}
					}
				});
			}
			if (runList.size() > 1) {
				// Uses one daemon thread per task (DefaultThreadFactory with daemon true). A
				// single task runs inline on the caller's thread instead.
				execPool = Executors.newFixedThreadPool(size, new DefaultThreadFactory("applyVM", true));
				for (SshRunEnable sshRunEnable : runList) {
					execPool.submit(sshRunEnable);
				}
			} else if (runList.size() == 1) {
				runList.get(0).run();
			}
			int waitTime = 0;
			// Waits in 1 s steps until runRes.getRes() reaches the task count, and logs the
			// pending task names every 10 s (waitTime 10, 20, ...).
			while (runRes.getRes() < runList.size()) {
				ToolUtil.sleep(1000);
				waitTime++;
				if (waitTime % 10 == 0) {
					String msg = "Concurrent applyVM wait for " + runRes.getRunHost(runHName) + " come back";
					LogUtils.info(msg);
				}
			}
			// Only the error stored in runRes is logged. It is not rethrown, so the caller sees
			// just a shorter list.
			if (runRes.e != null) {
				LogUtils.error("applyVM error:", runRes.e);
			}
			return hostKeys;
		} finally {
			// Cleanup errors are swallowed so the collected keys are still returned.
			try {
				applyExistsVm.clear();
				if (execPool != null) {
					execPool.shutdownNow();
				}
				System.gc();
			} catch (Throwable e) {

			}
		}

	}

	/**
	 * 虚拟机ip
	 *
	 * @param vmkey
	 * @return
	 */
	@Override
	public String getVmIp(String vmkey) {
		// Refreshes on a cache miss and returns "" for an unknown host. For a host cached as
		// running, IPs that fail pingHost are skipped. Only IPs that are also in iaasHostIps
		// count. A default NIC ("isdefault" "1") is returned at once; otherwise the first
		// qualifying IP is returned, or null when none qualifies. With NICs [A, B default], both
		// reachable, the result is B.
		if (!this.iaasHostKeys.containsKey(vmkey)) {
			this.refreshAllHost(true);
		}
		Map<String, Object> hostInfo = iaasHostKeys.get(vmkey);
		if (hostInfo == null || hostInfo.isEmpty()) {
			return "";
		}
		String deviceStatus = SysConfig.getMapValue(hostInfo, "deviceStatus", "");
		List<Object> netCardInfo = (List<Object>) hostInfo.get("netCardInfo");
		String rip = null;
		for (Object object : netCardInfo) {
			Map<String, Object> subNet = (Map<String, Object>) object;
			String isdefault = SysConfig.getMapValue(subNet, "isdefault", "0");
			String ip = SysConfig.getMapValue(subNet, "ip", "");
			if (ip.isEmpty()) {
				continue;
			}
			if ("running".equals(deviceStatus) && !this.pingHost(ip)) {
				continue;
			}
			if (iaasHostIps.containsKey(ip)) {
				if ("1".equals(isdefault)) {
					return ip;
				}
				if (rip == null) {
					rip = ip;
				}
			}
		}
		return rip;
	}

	/**
	 * 多个ip
	 *
	 * @param vmkey
	 * @return
	 */
	@Override
	public List<String> getVmIps(String vmkey) {
		// Same filters as getVmIp, except that there is no iaasHostIps check. The default NIC goes
		// to the front, so [A, B default] gives [B, A]. An unknown host gives an empty list.
		if (!this.iaasHostKeys.containsKey(vmkey)) {
			this.refreshAllHost(true);
		}
		List<String> ips = new ArrayList<>();
		Map<String, Object> hostInfo = iaasHostKeys.get(vmkey);
		if (hostInfo == null || hostInfo.isEmpty()) {
			return ips;
		}
		String deviceStatus = SysConfig.getMapValue(hostInfo, "deviceStatus", "");
		List<Object> netCardInfo = (List<Object>) hostInfo.get("netCardInfo");
		for (Object object : netCardInfo) {
			Map<String, Object> subNet = (Map<String, Object>) object;
			String isdefault = SysConfig.getMapValue(subNet, "isdefault", "0");
			String ip = SysConfig.getMapValue(subNet, "ip", "");
			if (ip.isEmpty()) {
				continue;
			}
			if ("running".equals(deviceStatus) && !this.pingHost(ip)) {
				continue;
			}
			if ("1".equals(isdefault)) {
				ips.add(0, ip);
			} else {
				ips.add(ip);
			}
		}
		return ips;
	}

	/**
	 * 根据IP获取相关的编码，根据统一编码进行处理
	 * 
	 * @return host 物理主机key
	 */
	@Override
	public String getHostCode(String ip) {
		// Reverse lookup from an IP to the cached entry's ecsCode, with a forced refresh on a
		// miss.
		if (!this.iaasHostIps.containsKey(ip)) {
			this.refreshAllHost(true);
		}
		Map<String, Object> hostInfo = iaasHostIps.get(ip);
		return SysConfig.getMapValue(hostInfo, "ecsCode", "");
	}

	/**
	 * 刷新逻辑主机列表
	 *
	 * @param force 是否忽略刷新间隔强制刷新
	 */
	public void refreshAllHost(boolean force) {
		// Unless forced, returns when the last successful refresh was under 600000 ms ago. On any
		// failure or an empty list, the old caches and refreshHostListTime stay, so the next call
		// tries again.
		checkLogin();
		if (!force && System.currentTimeMillis() - refreshHostListTime < 10 * 60 * 1000) {
			return;
		}

		String loginUrl = baseUrl + "WorkStation/GetWorkstationLists";
		Map<String, Object> body = new HashMap<>();
		body.put("requestId", UUID.randomUUID().toString());
		body.put("loginname", loginname);
		body.put("vendorCode", vendorCode);
		body.put("token", token);

		Map<String, Object> res = requestPost(loginUrl, body);
		if (res == null) {
			return;
		}
		String requestId = SysConfig.getMapValue(res, "requestId", "");
		if (!body.get("requestId").equals(requestId)) {
			return;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS refreshAllHost error:" + SysConfig.getMapValue(res, "msg", "") + SysConfig.getMapValue(res, "exception", ""));
			return;
		}
		Object rows = SysConfig.getMapValue(res, "workstationLists");
		List<Map<String, Object>> workstationLists = (List<Map<String, Object>>) rows;
		if (workstationLists == null || workstationLists.isEmpty()) {
			return;
		}
		// New maps are built first and then copied over the fields while both locks are held. The
		// local maps shadow the fields, hence the "this." prefixes.
		synchronized (iaasHostKeys) {
			synchronized (iaasHostIps) {
				Map<String, Map<String, Object>> iaasHostKeys = new HashMap<>();
				Map<String, Map<String, Object>> iaasHostIps = new HashMap<>();
				for (Map<String, Object> map : workstationLists) {
					// Keeps only machines built from the configured imageCode that are running or
					// stopped and have at least one non-empty IP. The stored entries are the
					// service's own row maps.
					String imageCode = SysConfig.getMapValue(map, "imageCode", "");//与实际模板对比
					if (!this.imageCode.equals(imageCode)) {
						continue;
					}
					String deviceStatus = SysConfig.getMapValue(map, "deviceStatus", "");//不是运行和关闭
					if (!"running".equals(deviceStatus) && !"stopped".equals(deviceStatus)) {
						continue;
					}
					String ecsCode = SysConfig.getMapValue(map, "ecsCode", "");
					List<Object> netCardInfo = (List<Object>) map.get("netCardInfo");
					boolean added = false;
					for (Object object : netCardInfo) {
						Map<String, Object> subNet = (Map<String, Object>) object;
						String ip = SysConfig.getMapValue(subNet, "ip", "");
						if (ip.isEmpty()) {
							continue;
						}
						iaasHostIps.put(ip, map);
						added = true;
					}
					if (added) {
						iaasHostKeys.put(ecsCode, map);
					}
				}
				this.iaasHostIps.clear();
				this.iaasHostKeys.clear();
				this.iaasHostIps.putAll(iaasHostIps);
				this.iaasHostKeys.putAll(iaasHostKeys);
			}
		}

		// Set only after a successful replacement.
		refreshHostListTime = System.currentTimeMillis();
	}

	/**
	 * 获取虚拟机状态
	 * 
	 * @param vmkey
	 * @return 设备状态，如 running（开机）、stopped（关机）
	 */
	@Override
	public String getVmStaus(String vmkey) {
		// Returns the service's device status, or null on failure. It also writes the status into
		// the cached entry, refreshing on a miss, so applyExistsVM and getVmIp see the current
		// state. Entries cached by applyVM share one map under the key and its IPs, so both views
		// change together.
		checkLogin();
		String loginUrl = baseUrl + "WorkStation/GetStatus";
		Map<String, Object> body = new HashMap<>();
		body.put("requestId", UUID.randomUUID().toString());
		body.put("ecsCode", vmkey);
		body.put("token", token);

		Map<String, Object> res = requestPost(loginUrl, body);
		if (res == null) {
			return null;
		}
		String requestId = SysConfig.getMapValue(res, "requestId", "");
		if (!body.get("requestId").equals(requestId)) {
			return null;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS applyVM error:" + SysConfig.getMapValue(res, "msg", ""));
			return null;
		}

		String deviceStatus = SysConfig.getMapValue(res, "deviceStatus", "");
		Map<String, Object> taskInfo = this.iaasHostKeys.get(vmkey);
		if (taskInfo == null) {
			refreshAllHost(true);
		}
		taskInfo = iaasHostKeys.get(vmkey);
		if (taskInfo != null) {
			taskInfo.put("deviceStatus", deviceStatus);
		}

		return deviceStatus;
	}

	/**
	 * @param vmkey
	 * @return
	 */
	@Override
	public String getRootPass(String vmkey) {
		// Returns the "password" field of the cached entry, refreshing the cache when the key is
		// unknown.
		checkLogin();
		if (!this.iaasHostKeys.containsKey(vmkey)) {
			this.refreshAllHost(true);
		}
		Map<String, Object> hostInfo = iaasHostKeys.get(vmkey);
		String rootName = SysConfig.getMapValue(hostInfo, "username", "root");
		String rootPass = SysConfig.getMapValue(hostInfo, "password", "");
		return rootPass;
	}

	/**
	 * 释放多台虚拟机
	 *
	 * @param hosts
	 */
	@Override
	public void releaseVM(List<ClusterConfigPo.HostPO> hosts) {
		// Releases the hosts one by one through the HostPO overload.
		for (ClusterConfigPo.HostPO hostPO : hosts) {
			releaseVM(hostPO);
		}
	}

	@Override
	public boolean startHost(String hostKey) {
		// Tries up to 3 times to get a reply with a matching requestId. tryTimes 0, 1 and 2 send a
		// request, and the check at 3 returns false. The accepted reply must carry code "0", and
		// its task must finish with status "0"; a missing status defaults to "1" and fails.
		checkLogin();
		Map<String, Object> res = null;
		int tryTimes = 0;
		while (true) {
			if (tryTimes++ >= 3) {
				return false;
			}
			String loginUrl = baseUrl + "WorkStation/OperateWorkStation";
			Map<String, Object> body = new HashMap<>();
			body.put("requestId", UUID.randomUUID().toString());
			body.put("ecsCode", hostKey);
			body.put("token", token);
			body.put("action", "start");

			res = requestPost(loginUrl, body);
			if (res == null) {
				LogUtils.error("IAAS startHost error " + loginUrl);
				continue;
			}
			String requestId = SysConfig.getMapValue(res, "requestId", "");
			if (!body.get("requestId").equals(requestId)) {
				continue;
			}
			break;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS startHost error:" + SysConfig.getMapValue(res, "msg", ""));
			return false;
		}
		String taskId = SysConfig.getMapValue(res, "taskId", "");
		Map<String, Object> taskInfo = whileGetTaskStatus(taskId);
		if (taskInfo == null || taskInfo.isEmpty()) {
			return false;
		}
		String status = SysConfig.getMapValue(taskInfo, "status", "1");
		if (!"0".equals(status)) {
			LogUtils.error("IAAS startHost error:" + SysConfig.getMapValue(taskInfo, "exception", ""));
			return false;
		}
		return true;
	}

	@Override
	public void stopHost(String hostKey) {
		// Uses the same 3-try loop as startHost but does not wait for the returned task. It
		// returns as soon as the service accepts the request, so a stop is never confirmed here.
		checkLogin();
		Map<String, Object> res = null;
		int tryTimes = 0;
		while (true) {
			if (tryTimes++ >= 3) {
				return;
			}
			String loginUrl = baseUrl + "WorkStation/OperateWorkStation";
			Map<String, Object> body = new HashMap<>();
			body.put("requestId", UUID.randomUUID().toString());
			body.put("ecsCode", hostKey);
			body.put("token", token);
			body.put("action", "stop");

			res = requestPost(loginUrl, body);
			if (res == null) {
				LogUtils.error("IAAS stopHost error " + loginUrl);
				continue;
			}
			String requestId = SysConfig.getMapValue(res, "requestId", "");
			if (!body.get("requestId").equals(requestId)) {
				continue;
			}
			break;
		}
		String code = SysConfig.getMapValue(res, "code", "1");
		if (!"0".equals(code)) {
			LogUtils.error("IAAS stopHost error:" + SysConfig.getMapValue(res, "msg", ""));
			return;
		}
		String taskId = SysConfig.getMapValue(res, "taskId", "");
	}

	@Override
	public void releaseVM(String hostKey) {
		// The machine is only stopped, so it stays in the cache as "stopped" and applyExistsVM can
		// start it again later.
		stopHost(hostKey);
	}

	@Override
	public void close() {

	}

	/**
	 * 从现有主机中申请一台关机的逻辑主机
	 * 
	 * @param instanceTypeCode ，必须和逻辑业务配置符合
	 * @return
	 */
	private synchronized String applyExistsVM(String instanceTypeCode) {
		this.refreshAllHost(false);

		String hostKey = null;
		Map<String, Object> hostInfo = null;

		List<String> _hostKeys;
		synchronized (iaasHostKeys) {
			_hostKeys = new ArrayList<>(iaasHostKeys.keySet());
		}
		for (String _hostKey : _hostKeys) {
			synchronized (iaasHostKeys) {
				hostInfo = iaasHostKeys.get(_hostKey);
			}
			String _instanceTypeCode = SysConfig.getMapValue(hostInfo, "instanceTypeCode", "");
			if (!instanceTypeCode.equals(_instanceTypeCode)) {
				continue;
			}
			String deviceStatus = SysConfig.getMapValue(hostInfo, "deviceStatus", "");
			if (!"stopped".equals(deviceStatus)) {
				continue;
			}
			synchronized (applyExistsVm) {
				if (applyExistsVm.containsKey(_hostKey)) {
					continue;
				}
				applyExistsVm.put(_hostKey, hostInfo);
			}
			hostKey = _hostKey;
			if (this.startHost(hostKey)) {
				break;
			}
			this.stopHost(hostKey);
			synchronized (applyExistsVm) {
				applyExistsVm.remove(hostKey);
			}
			hostKey = null;
		}
		//没有成功启动的主机
		if (hostKey == null) {
			return null;
		}

		// A successful claim stays in applyExistsVm until the apply call clears it, which keeps
		// other workers in the batch off this host. If there is no usable IP, the host is stopped
		// and unclaimed.
		List<String> ips = getConnectableIps(hostInfo);
		if (ips.isEmpty()) {
			this.stopHost(hostKey);
			synchronized (applyExistsVm) {
				applyExistsVm.remove(hostKey);
			}
			return null;
		}
		return hostKey;
	}

	/**
	 * 检查是否有可用的IP
	 * 
	 * @param hostInfo
	 * @return
	 */
	private List<String> getConnectableIps(Map<String, Object> hostInfo) {
		// Collects NIC IPs with the default one first and reads the entry's credentials, with
		// "root" as the default username. It passes them to the inherited check with
		// waitToSshloginTime as the limit. When no NIC has an IP, the empty list is returned
		// without that check.
		List<Object> netCardInfo = (List<Object>) hostInfo.get("netCardInfo");
		String user = SysConfig.getMapValue(hostInfo, "username", "root");
		String pass = SysConfig.getMapValue(hostInfo, "password", "");
		//检查业务是否OK，禁止网络不通的机器
		List<String> ips = new ArrayList<>();
		for (Object object : netCardInfo) {
			Map<String, Object> subNet = (Map<String, Object>) object;
			String isdefault = SysConfig.getMapValue(subNet, "isdefault", "0");
			String ip = SysConfig.getMapValue(subNet, "ip", "");
			if (ip.isEmpty()) {
				continue;
			}

			if ("1".equals(isdefault)) {
				ips.add(0, ip);
			} else {
				ips.add(ip);
			}
		}
		if (ips.isEmpty()) {
			return ips;
		}
		return this.getConnectableIps(ips, user, pass, waitToSshloginTime);
	}
}
