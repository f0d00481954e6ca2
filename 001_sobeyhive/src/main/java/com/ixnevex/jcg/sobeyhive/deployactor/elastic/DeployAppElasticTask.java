/*
 * Runs one elastic scaling job for a single application on its own thread. It first pushes the app
 * rule's next trigger time forward and publishes a task record, then does the work under a lock
 * shared by every task. For "expand" it either obtains VMs from the IaaS layer, adds them as
 * cluster nodes and installs the app, or installs on the named hosts. For "reduce" it uninstalls
 * the app, then removes and releases hosts that have nothing else left. Deploy steps go through
 * DeployServlet, wait for the log-push thread to finish, and then read deployConfig.deployStatus.
 * On exit the task removes itself from DeployAppElasticCalc.appElasticTask and deletes its record.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import static com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket.pushMessage;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule.AppEcRule;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule.HostConfig;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployNodes;
import com.ixnevex.jcg.sobeyhive.deployactor.iaasvm.IaasException;
import com.ixnevex.jcg.sobeyhive.deployactor.iaasvm.IaasInterface;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeployAppElasticTask extends HasThread {
	/**
	 * Random per instance; it keys the metrics entry in regTaskinfo and is copied into errMsg so
	 * an alert can be matched to this run.
	 */
	UUID taskId = UUID.randomUUID();
	DaemonMaster master;
	boolean stoped = false;
	final ElasticTaskRule appEcRule;
	/**
	 * Static, so it is one lock for all task instances in the JVM. expandHost takes it again on
	 * the same thread, which Java's reentrant monitors allow.
	 */
	static Object elasticTaskMutex = new Object();
	/**
	 * Set only once VMs are requested; while false, addHostToCluster returns true at once and no
	 * addNode step runs.
	 */
	boolean isApplyNewHost = false;

	/**
	 * Filled by expandHost with VMs that reached "running", had a root-connectable IP and opened
	 * an SSH session; read by addHostToCluster.
	 */
	List<HostPO> newHosts = new ArrayList<HostPO>();
	static String baseTaskInfoNode = ZkConstant.ELASTIC_PATH + "/taskinfo";
	/**
	 * For appName "web" and taskType "expand" this is baseTaskInfoNode + "/web:expand", so there
	 * is one record per app and task type.
	 */
	final String taskInfoNode;
	Map<String, Object> taskInfo = new HashMap<String, Object>();

	/**
	 * Job parameters filled by the caller; run dispatches on taskType "expand", "reduce" or
	 * "upgrad", and size is the number of VMs requested on expansion.
	 */
	public static class ElasticTaskRule {
		String appName;
		List<String> hostList = new ArrayList<String>();;
		String taskType = "";
		int size = 1;
		HostConfig expandHostConf = null;
		AppEcRule taskExpRule = null;
		String version;
	}

	/**
	 * taskExpRule must be non-null because its expr is read here; expandHostConf may be null.
	 * hostList is stored by reference, so hostnames appended later show up when taskInfo is
	 * republished.
	 */
	public DeployAppElasticTask(DaemonMaster master, ElasticTaskRule appElasticRule) {
		this.master = master;
		this.appEcRule = appElasticRule;
		taskInfoNode = baseTaskInfoNode + "/" + appEcRule.appName + ":" + appEcRule.taskType;
		taskInfo.put("taskType", appEcRule.taskType);
		taskInfo.put("hostSize", appEcRule.size);
		taskInfo.put("time", System.currentTimeMillis());
		taskInfo.put("triggerCondition", appEcRule.taskExpRule.expr);
		if (appEcRule.expandHostConf != null) {
			taskInfo.put("addHostConfig", appEcRule.expandHostConf.toMap());
		}
		taskInfo.put("hostList", appEcRule.hostList);

	}

	@Override
	public void run() {
		try {
			delayTime(30000);
			regTaskinfo();
			synchronized (elasticTaskMutex) {
				if (appEcRule.taskType.equals("expand")) {
					expandHost();
				} else if (appEcRule.taskType.equals("reduce")) {
					reduceHost();
				} else if (appEcRule.taskType.equals("upgrad")) {
					upgradHost();
				} else {
					LogUtils.error("not support " + appEcRule.appName + " " + appEcRule.taskType + " " + appEcRule.size);
				}
			}

		} catch (IaasException e) {
			LogUtils.error("ElasticTask " + appEcRule.taskType + " " + appEcRule.appName, e);
		} catch (Throwable e) {
			LogUtils.error("ElasticTask " + appEcRule.taskType + " " + appEcRule.appName, e);
		} finally {
			delayTime(30000);
			// Removing the map entry and deleting the ZooKeeper record under the map's lock makes
			// the two steps happen together for other users of that lock.
			synchronized (DeployAppElasticCalc.appElasticTask) {
				DeployAppElasticCalc.appElasticTask.remove(appEcRule.appName);
				unRegTaskinfo();
			}
		}
	}

	private void expandHost() throws IOException {
		// Alerts are shared per app through DeployAppElasticCalc.appAlerts, and the entry is
		// created on first use.
		Map<String, Object> appAlert = DeployAppElasticCalc.appAlerts.get(appEcRule.appName);
		if (appAlert == null) {
			appAlert = new HashMap<String, Object>();
			DeployAppElasticCalc.appAlerts.put(appEcRule.appName, appAlert);
		}
		long nowTime = System.currentTimeMillis();
		appAlert.put("time", nowTime);
		appAlert.put("timeStr", DateUtils.format(new Date(nowTime)));
		// A previous errMsg map is reused when present. A new one is only attached to appAlert on
		// a failure path.
		Map<String, Object> errMsg = (Map<String, Object>) appAlert.get("errMsg");
		if (errMsg == null) {
			errMsg = new HashMap<String, Object>();
		}
		try {
			errMsg.put("taskId", taskId.toString());
			IaasInterface iassApi = DeployAppElasticCalc.iassApi;
			// There are three cases: with an IaaS API and no named hosts, VMs are applied for;
			// with named hosts, the app is installed on them; otherwise an error is recorded and
			// the rule's next trigger is pushed ten minutes out.
			if (iassApi != null&&appEcRule.hostList.isEmpty()) {
				String msg = "beging apply vm from " + iassApi.getIaasName();
				pushMessage(msg);
				taskInfo.put("msg", msg);
				taskInfo.put("iaasName", iassApi.getIaasName());
				regTaskinfo();
				isApplyNewHost = true;
				// If applyVM returns null or nothing, the escaped failure message is stored and
				// the method returns; the finally block still publishes the alert.
				List<String> hostKeys = iassApi.applyVM(appEcRule.expandHostConf, appEcRule.size);
				if (hostKeys == null || hostKeys.isEmpty()) {
					appAlert.put("errMsg", errMsg);
					errMsg.put("expand", "\u9700\u8981\u6269\u5bb9" + appEcRule.size + "\u4e2a\u4e3b\u673a ,\u7533\u8bf7\u4e3b\u673a\u5931\u8d25");
					return;
				}
				boolean allReady = false;
				long stime = System.currentTimeMillis();
				// Polls all keys every 2 s and restarts the scan whenever any VM is not yet
				// "running"; after ten minutes every applied key is released.
				while (allReady != true) {
					if (System.currentTimeMillis() - stime > 10 * 60 * 1000) {// 等虚机启动超时10分钟: 释放申请的主机
						for (String hostKey : hostKeys) {
							iassApi.releaseVM(hostKey);
						}
						appAlert.put("errMsg", errMsg);
						errMsg.put("expand", "\u9700\u8981\u6269\u5bb9" + appEcRule.size + "\u4e2a\u4e3b\u673a ,\u7533\u8bf7\u4e3b\u673a\u5931\u8d25");
						return;
					}
					pushMessage("wait for vm start:" + hostKeys);
					allReady = true;
					for (String hostKey : hostKeys) {
						String _vmStatus = iassApi.getVmStaus(hostKey);
						if (!"running".equals(_vmStatus)) {
							allReady = false;
							break;
						}
					}
					ToolUtil.sleep(2000);
				}
				pushMessage("apply new vm running key:" + hostKeys);
				// A VM is kept only when some IP accepts root login and an SSH client opens;
				// otherwise it is released. The first connectable IP is used, so newHosts can hold
				// fewer than size hosts.
				for (String hostKey : hostKeys) {
					HostPO host = new HostPO();
					host.rootPass = iassApi.getRootPass(hostKey);
					host.hostCode=hostKey;
					host.imageCode=iassApi.getImageCode();
					List<String> ips = IaasInterface.getConnectableIps(iassApi.getVmIps(hostKey), "root",
							host.rootPass);
					if (ips == null || ips.isEmpty()) {
						iassApi.releaseVM(host);
					} else {
						host.ip = ips.get(0);
						pushMessage("apply new vm ip: " + host.ip);
						SshClient ssh = DeployExec.getSshClient(host.ip, "root", host.rootPass);
						if (ssh == null) {
							iassApi.releaseVM(host);
						} else {
							newHosts.add(host);
							pushMessage("apply new vm root ssh sucess " + host.ip);
							ssh.close();
						}
					}
				}
				// Names continue from the cluster size. With 5 hosts and two new VMs they become
				// hvienode06 and hvienode07; "00" pads to two digits, and 100 or more gives three.
				// Appending to hostList makes the install step target them.
				DecimalFormat dnf = new DecimalFormat("00");
				synchronized (elasticTaskMutex) {
					int clusterSize = master.deployExec.clusterConfig.clusterHosts.size();
					for (HostPO host : newHosts) {
						host.hostName = "hvienode" + dnf.format(++clusterSize);
						appEcRule.hostList.add(host.hostName);
					}
				}
				installAppToHost(appAlert, errMsg);
			}else if (!appEcRule.hostList.isEmpty()) {
				installAppToHost(appAlert, errMsg);
			}else {
				appAlert.put("errMsg", errMsg);
				errMsg.put("expand", "\u9700\u8981\u6269\u5bb9" + appEcRule.size + "\u4e2a\u4e3b\u673a ,\u4f46\u662f\u6ca1\u6709iass\u5e73\u53f0\u5bf9\u63a5,\u4e5f\u4e0d\u80fd\u5185\u90e8\u6269\u5bb9");
				LogUtils.error("not support " + appEcRule.appName + " " + appEcRule.taskType + " " + appEcRule.size);
				delayTime(600000);
			}
		} catch (Throwable e) {
			errMsg.put("expand", e.getMessage());
			appAlert.put("errMsg", errMsg);
			throw new IOException(e);
		} finally {
			String appAlertNode = DeployAppElasticCalc.appAlertNode + "/" + appEcRule.appName;
			// The map always holds time and timeStr, so a size above 2 means another entry such as
			// errMsg is present. The disperse flag chooses between a per-app node and writing the
			// whole shared map to one node.
			if (appAlert.size() > 2) {
				MetricsOutputServer.add(5, appEcRule.appName, appAlert);
				if (SysConfig.getAppAlertDisperseFlag()) {
					JsonZkSerializer.updateZkData(appAlertNode, appAlert, 2);
				} else {
					JsonZkSerializer.updateZkData(DeployAppElasticCalc.appAlertNode, DeployAppElasticCalc.appAlerts, 2);
				}
			} else if (SysConfig.getAppAlertDisperseFlag() && JsonZkSerializer.exists(appAlertNode)) {
				JsonZkSerializer.delete(appAlertNode);
			}
		}
	}

	/**
	 * Looks up the app's rule under the tracker map's lock and sets its chanageTime to now plus
	 * changeTime; nothing happens if the app has no rule.
	 */
	public void delayTime(long changeTime) {
		DeployAppElasticRule appECRule = null;
		synchronized (master.zkAppElasticRuleTracker.appElasticRules) {
			appECRule = master.zkAppElasticRuleTracker.appElasticRules.get(appEcRule.appName);
		}
		if (appECRule != null) {// 更新触发时间,保证当前的允许的任务不能频繁的触发执行
			appECRule.chanageTime = System.currentTimeMillis() + changeTime;
		}
	}

	/**
	 * Returns false and records errMsg when none of up to three addNode attempts succeeds. On
	 * success it fills hostCode and imageCode from the IaaS API for every cluster host lacking a
	 * hostCode.
	 */
	boolean addHostToCluster(Map<String, Object> appAlert, Map<String, Object> errMsg) throws IOException {
		if (!isApplyNewHost) {
			return true;
		}
		int tryTimes = 0;
		tryTimes = 0;
		Map<String, Object> params = new HashMap<String, Object>();
		DeployServlet deploy = new DeployServlet(master, "/deploy/");
		boolean addNodeFlag = true;
		List<Map<String, String>> hosts = (List<Map<String, String>>) params.get("hostList");
		if (hosts == null) {
			hosts = new ArrayList<Map<String, String>>();
			params.put("hostList", hosts);
		}
		// host names only, so root passwords stay out of logs and messages
		List<String> hostNames = new ArrayList<String>();
		for (HostPO hostPo : newHosts) {
			Map<String, String> host = new HashMap<String, String>();
			host.put("ip", hostPo.ip);
			host.put("hostName", hostPo.hostName);
			host.put("rootPass", hostPo.rootPass);
			hosts.add(host);
			hostNames.add(hostPo.hostName);
		}
		// tryTimes is incremented in the test, so the body runs for tryTimes 1, 2 and 3.
		while (tryTimes++ < 3) {
			try {
				// checkRunning throws IOException while another deploy runs; this waits in 500 ms
				// steps with no upper bound.
				while (true) {
					try {
						DeployServlet.checkRunning();
						break;
					} catch (IOException e) {
						ToolUtil.sleep(500);
					}
				}
				// Cleared before each attempt, so both an exception and a failed status leave it
				// false.
				addNodeFlag = false;
				pushMessage("elastic expand beging to add node " + hostNames);
				deploy.addNode(params);
				DeployLogsWebSocket.startPush(DeployLogsWebSocket.getPushThread());//后台任务线程开始前 isEnd 为 true
				while (!DeployLogsWebSocket.isEnd(DeployLogsWebSocket.getPushThread())) {
					ToolUtil.sleep(1000);
				}
				if (!"deploySuccess".endsWith(DeployServlet.deployConfig.deployStatus)) {
					LogUtils.error("\u6269\u5bb9\u5b89\u88c5\u5931\u8d25\uff1a" + DeployServlet.deployConfig.errorMsg);
					// VMs are released only when the third attempt ends with a failed status;
					// attempts that throw release nothing.
					if(isApplyNewHost&&tryTimes==3){
						DeployAppElasticCalc.iassApi.releaseVM(newHosts);
					}
					continue;
				}
				addNodeFlag = true;
				break;
			} catch (Throwable e) {
				pushMessage("elastic expand " + appEcRule.appName + " addNode failed :" + StringUtils.printStackTrace(e));
				LogUtils.error("elastic expand " + appEcRule.appName + " addNode:" + hostNames, e);
			}
		}
		if (addNodeFlag == false) {
			pushMessage("elastic expand add node failed:" + hostNames);
			errMsg.put("expand", "elastic expand add node failed:" + hostNames);
			appAlert.put("errMsg", errMsg);
			return false;
		} else {
			// 此刻更新一下clusterConfig中的host ~~~~~imageCode
			IaasInterface iassApi = DeployAppElasticCalc.iassApi;
			// Hosts already carrying a hostCode keep their values.
			for (HostPO host : master.deployExec.clusterConfig.clusterHosts) {
				if (host.hostCode == null || host.hostCode.isEmpty()) {
					host.imageCode = iassApi.getImageCode();
					host.hostCode = iassApi.getHostCode(host.ip);
				}
			}
		}
		return true;
	}

	/**
	 * The app install runs only when node addition succeeded or was not needed.
	 */
	void installAppToHost(Map<String, Object> appAlert, Map<String, Object> errMsg) throws IOException {
		if (addHostToCluster(appAlert, errMsg)) {
			installAppToHost(master, appEcRule.appName, appEcRule.hostList, appAlert, errMsg);
		}
	}

	/**
	 * Installs one app on hostList. A failed deploy status ends retries at once, while exceptions
	 * are retried up to three attempts. appAlert and errMsg may be null, and the result is true
	 * only after a successful status.
	 */
	public static boolean installAppToHost(DaemonMaster master, String appName, List<String> hostList,
			Map<String, Object> appAlert, Map<String, Object> errMsg) throws IOException {
		int tryTimes = 0;
		Map<String, Object> params = new HashMap<String, Object>();
		DeployServlet deploy = new DeployServlet(master, "/deploy/");
		List<String> insApps = new ArrayList<String>();
		insApps.add(appName);
		params.put("installApp", insApps);
		params.put("hostList", hostList);
		tryTimes = 0;
		while (tryTimes++ < 3) {
			try {
				while (true) {
					try {
						DeployServlet.checkRunning();
						break;
					} catch (IOException e) {
						ToolUtil.sleep(500);
					}
				}
				pushMessage("elastic expand beging to install " + appName + " on " + params);
				deploy.installApp(params);
				ToolUtil.sleep(2000);
				DeployLogsWebSocket.startPush(DeployLogsWebSocket.getPushThread());
				while (!DeployLogsWebSocket.isEnd(DeployLogsWebSocket.getPushThread())) {
					ToolUtil.sleep(1000);
				}
				if (!"deploySuccess".endsWith(DeployServlet.deployConfig.deployStatus)) {
					LogUtils.error("\u6269\u5bb9\u5b89\u88c5\u5931\u8d25\uff1a" + DeployServlet.deployConfig.errorMsg);
					break;
				}
				pushMessage("elastic expand " + appName + " install end:" + hostList);
				return true;
			} catch (Throwable e) {
				pushMessage("elastic installApp To Host " + appName);
				if (errMsg != null) {
					errMsg.put("expand", "elastic installApp To Host " + appName);
				}
				LogUtils.error("elastic installApp To Host " + appName, e);
			}
		}
		if (appAlert != null) {
			appAlert.put("errMsg", errMsg);
		}
		return false;
	}

	/**
	 * A failed uninstall or removeNode status stops without retry. An exception, however, restarts
	 * the whole sequence, including the uninstall, for up to three attempts.
	 */
	void reduceHost() {
		int tryTimes = 0;
		tryTimes = 0;
		Map<String, Object> params = new HashMap<String, Object>();
		DeployServlet deploy = new DeployServlet(master, "/deploy/");
		List<String> insApps = new ArrayList<String>();
		insApps.add(appEcRule.appName);
		params.put("uninstallApp", insApps);
		params.put("hostList", appEcRule.hostList);
		while (tryTimes++ < 3) {
			try {
				while (true) {
					try {
						DeployServlet.checkRunning();
						break;
					} catch (IOException e) {
						ToolUtil.sleep(500);
					}
				}
				deploy.unInstallApp(params);
				DeployLogsWebSocket.startPush(DeployLogsWebSocket.getPushThread());
				while (!DeployLogsWebSocket.isEnd(DeployLogsWebSocket.getPushThread())) {
					ToolUtil.sleep(1000);
				}
				if (!"deploySuccess".endsWith(DeployServlet.deployConfig.deployStatus)) {
					LogUtils.error("\u7f29\u5bb9\u5b89\u88c5\u5931\u8d25\uff1a" + DeployServlet.deployConfig.errorMsg);
					break;
				}
				LogUtils.info("reduce " + appEcRule.appName + " remove end:" + appEcRule.hostList);
				if (DeployAppElasticCalc.iassApi != null) {
					List<String> needDelNode = new ArrayList<String>();
					// A host qualifies for removal when its app list, minus
					// DeployNodes.addHostInitAppRoles, is empty.
					for (String hostName : appEcRule.hostList) {
						List<String> apps = master.zkAppsTracker.getHostApps(hostName);
						apps.removeAll(DeployNodes.addHostInitAppRoles);
						if (apps.isEmpty()) {
							needDelNode.add(hostName);
						}
					}
					// 除去节点后 clusterHostNameMaps 中就没有了, 先取出要释放的主机
					List<HostPO> delHosts = new ArrayList<HostPO>();
					for (String hostName : needDelNode) {
						delHosts.add(master.deployExec.clusterConfig.clusterHostNameMaps.get(hostName));
					}
					params.clear();
					params.put("hostList", needDelNode);
					deploy.removeNode(params);
					DeployLogsWebSocket.startPush(DeployLogsWebSocket.getPushThread());
					while (!DeployLogsWebSocket.isEnd(DeployLogsWebSocket.getPushThread())) {
						ToolUtil.sleep(1000);
					}
					if (!"deploySuccess".endsWith(DeployServlet.deployConfig.deployStatus)) {
						LogUtils.error("\u9664\u53bb\u8282\u70b9\u5931\u8d25\uff1a" + DeployServlet.deployConfig.errorMsg);
						break;
					}
					// VMs are released only after removeNode reports success.
					DeployAppElasticCalc.iassApi.releaseVM(delHosts);
				}
				return;
			} catch (Throwable e) {
				LogUtils.error("reduce " + appEcRule.appName + " hostList=" + appEcRule.hostList + " uninstall:"
						+ params, e);
			}
		}
	}

	void upgradHost() {

	}

	/**
	 * Called from outside the task thread. Unlike the end of run, it removes the map entry without
	 * taking the map's lock, and it swallows every exception before interrupting the thread.
	 */
	public void stoped() {
		try {
			DeployAppElasticCalc.appElasticTask.remove(appEcRule.appName);
			unRegTaskinfo();
			this.interrupt();
		} catch (Throwable e) {
		}
	}

	/**
	 * Publishes the current taskInfo both to the metrics server, keyed by taskId, and to
	 * taskInfoNode in ZooKeeper. expandHost calls it again after adding msg and iaasName.
	 */
	public void regTaskinfo() {
		MetricsOutputServer.add(4, taskId.toString(), taskInfo);
		JsonZkSerializer.updateZkData(taskInfoNode, taskInfo, 2, false);
	}

	/**
	 * Deleting only after an existence check keeps a second call, from stoped and from run's
	 * finally, from acting on a missing node.
	 */
	public void unRegTaskinfo() {
		if (JsonZkSerializer.exists(taskInfoNode)) {
			JsonZkSerializer.delete(taskInfoNode);
		}
	}
}
