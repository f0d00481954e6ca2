/*
 * Runs one scheduler queue. It keeps waiting tasks in a list plus a map keyed by app name, running
 * tasks in another map, and this queue's resource share on each host, and it saves all three to
 * ZooKeeper nodes under the queue's path. init reloads them and must run first, because it sets
 * the scheduler and the limits that every other method uses. Subclasses decide what to dispatch;
 * runTask and stopTask run the app's start or stop commands over SSH, record each host's outcome
 * in a TaskStatus, release resources through the scheduler and persist that status. Every queue
 * instance shares the static runTaskStatus map, guarded by mutexStatus.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.HostQueueResource;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.HostResource;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.TaskHostStatus;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.TaskInfo;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.TaskStatus;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class SchedulerPolicyInterface {
	// 一个星期
	public static long taskHisReservedTime = 7 * 24 * 3600* 1000;

	/**
	 * Forms the middle of every ZooKeeper path built here, as SCH_QUEUE_NODE/<queueName>/waitTask,
	 * /runningTask and /resource.
	 */
	String queueName = "";

	/**
	 * The list keeps dispatch order and the map gives lookup by app name; both are changed
	 * together under the taskQueue monitor. If two waiting tasks share an app name, the map keeps
	 * only the last one added.
	 */
	LinkedList<TaskInfo> taskQueue = new LinkedList<TaskInfo>();
	Map<String, TaskInfo> taskQueueMap = new HashMap<String, TaskInfo>();

	SchedulerService scheduler = null;
	DaemonMaster master = DaemonMaster.master;

	/**
	 * Keyed by host name; rebuilt in init from cluster resources and this queue's percentage
	 * limits.
	 */
	Map<String, HostQueueResource> queueHostResource = new HashMap<String, HostQueueResource>();
	/**
	 * Keyed by app name and guarded by its own monitor; saved under /runningTask whenever it
	 * changes.
	 */
	Map<String, TaskInfo> runningTasks = new HashMap<String, TaskInfo>();
	/**
	 * Static, so it holds statuses for tasks from every queue; each access in runTask and stopTask
	 * is wrapped in mutexStatus.
	 */
	public static Map<String, TaskStatus> runTaskStatus = new HashMap<String, TaskStatus>();
	
	public static Object mutexStatus = new Object();

	/**
	 * Percentages of a host's capacity: init multiplies host limits by these and divides by 100.
	 */
	public double queueCpuReserved = 0;
	public double queueCpuMaxLimit = 0;

	public double queueMemReserved = 0;
	public double queueMemMaxLimit = 0;

	public int getWaitTaskSize() {
		return taskQueue.size();
	}
 
	/**
	 * Works on the snapshot from getWaitTask and returns app names in queue order.
	 */
	public ArrayList<String> getWaitTaskList() {
		ArrayList<TaskInfo> wlist = getWaitTask();
		ArrayList<String> res = new ArrayList<String>();
		for (TaskInfo taskInfo : wlist) {
			res.add(taskInfo.appName);
		}
		return res;
	}

	/**
	 * Returns a copy so callers can iterate without holding the taskQueue monitor; the copy itself
	 * is taken without locking.
	 */
	public ArrayList<TaskInfo> getWaitTask() {
		return new ArrayList<TaskInfo>(taskQueue);
	}

	public boolean isEmpty() {
		return taskQueue.isEmpty();
	}

	/**
	 * Limits are loaded before host shares are computed, because each host share is derived from
	 * them. The restore steps run in this order: host resources, waiting tasks, running tasks, and
	 * setConf comes last so the subclass sees restored state.
	 */
	public void init(SchedulerService scheduler, String queueName) {
		this.scheduler = scheduler;
		this.queueName = queueName;

		queueCpuReserved = SchConfig.getQueueCpuPerLimitReserved(queueName);
		queueCpuMaxLimit = SchConfig.getQueueCpuPerLimitMax(queueName);

		queueMemReserved = SchConfig.getQueueMemPerLimitReserved(queueName);
		queueMemMaxLimit = SchConfig.getQueueMemPerLimitMax(queueName);

		LogUtils.info("init queue " + queueName);
		LogUtils.info("queueCpuReserved=" + queueCpuReserved + " queueCpuMaxLimit=" + queueCpuMaxLimit);
		LogUtils.info("queueMemReserved=" + queueMemReserved + " queueMemMaxLimit=" + queueMemMaxLimit);

		queueHostResource.isEmpty();
		// 恢复数据
		// 1\恢复主机资源
		String queueResourceNode = SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/resource";
		// The node is created when absent so the read below has a node to read.
		if (!JsonZkSerializer.exists(queueResourceNode)) {
			JsonZkSerializer.createNode(queueResourceNode, "", true, true);
		}

		Map<String, Object> queRes = JsonZkSerializer.getZkData(queueResourceNode, Map.class, 2);

		// Hosts come only from the scheduler's current cluster resources, so hosts that appear
		// only in the stored ZooKeeper data are dropped once the map is cleared.
		List<String> hostList = new ArrayList<String>(SchedulerService.clusterResource.keySet());// 主机列表
		queueHostResource.clear();
		for (String hostName : hostList) {
			HostResource hostRes = SchedulerService.clusterResource.get(hostName);
			HostQueueResource hostQueRes = queueHostResource.get(hostName);
			if (hostQueRes == null) {
				Map<String, Object> map = null;
				if (queRes != null) {
					map = (Map) queRes.get(hostName);
				}
				LogUtils.info("queue=" + queueName + " hostName=" + hostName + "  zkMap=" + map);
				hostQueRes = HostQueueResource.convertToHostQueueResource(hostRes, map);
				// Example: with vmCpuCoreLimit 16 and queueCpuMaxLimit 50, the max is 16*50/100 =
				// 8 cores, and with reserved 25 it is 4. The cast truncates, so 10 cores at 33%
				// gives 3. Memory follows the same rule in long.
				hostQueRes.queueCpuMaxLimit = (int) (hostRes.vmCpuCoreLimit * queueCpuMaxLimit / 100);
				hostQueRes.queueCpuReserved = (int) (hostRes.vmCpuCoreLimit * queueCpuReserved / 100);

				hostQueRes.queueMemMaxLimit = (long) (hostRes.vmMemSizeLimit * queueMemMaxLimit / 100);
				hostQueRes.queueMemReserved = (long) (hostRes.vmMemSizeLimit * queueMemReserved / 100);
				LogUtils.info("queue=" + queueName + " hostName=" + hostName + " hostQueRes="
						+ hostQueRes);

				queueHostResource.put(hostName, hostQueRes);
			}
		}
		// Bit 4 writes only the rebuilt host resources back.
		updateTaskQueueToZk(4);
 
		// 2\恢复任务队列
		String queueTaskNode = SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/waitTask";
		if (!JsonZkSerializer.exists(queueTaskNode)) {
			JsonZkSerializer.createNode(queueTaskNode, true);
		}
		// Restoring only into an empty list keeps a second init from adding the stored tasks
		// twice.
		if (taskQueue.isEmpty()) {
			List<Object> waitTask = JsonZkSerializer.getZkData(queueTaskNode, LinkedList.class, 2);
			if (waitTask != null) {
				for (Object obj : waitTask) {
					Map<String, Object> task = (Map<String, Object>) obj;
					// Entries that convertToTaskInfo turns into null are skipped.
					TaskInfo taskInfo = TaskInfo.convertToTaskInfo(task);
					if (taskInfo != null) {
						LogUtils.info("恢复队列任务： " + taskInfo);
						synchronized (taskQueue) {
							taskQueue.add(taskInfo);
							taskQueueMap.put(taskInfo.appName, taskInfo);
						}
					}
				}
			}
		}

		// 3\恢复执行任务
		String queueRunningTaskNode = SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/runningTask";
		if (!JsonZkSerializer.exists(queueRunningTaskNode)) {
			JsonZkSerializer.createNode(queueRunningTaskNode, true);
		}
		// As with waiting tasks, stored running tasks load only when the map is empty, keyed by
		// the stored app name.
		if (runningTasks.isEmpty()) {
			Map<String, Object> runningTask = JsonZkSerializer.getZkData(queueRunningTaskNode, Map.class, 2);
			if (runningTask != null) {
				for (String appName : runningTask.keySet()) {
					Map<String, Object> task = (Map<String, Object>) runningTask.get(appName);
					TaskInfo taskInfo = TaskInfo.convertToTaskInfo(task);
					if (taskInfo != null) {
						synchronized (runningTasks) {
							runningTasks.put(appName, taskInfo);
						}
					}
				}
			}
		}
		
		setConf(scheduler, queueName);
	}
	
	abstract void setConf(SchedulerService scheduler, String queueName) ;

	/**
	 * A test-and-clear on the scheduler's flag under the scheduler's monitor, so only one caller
	 * gets true until unlockAssignTask sets the flag back; without that call, every later attempt
	 * returns false.
	 */
	boolean lockAssignTask() {
		synchronized (scheduler) {
			if (scheduler.enableAssignTask) {
				scheduler.enableAssignTask = false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Sets the flag back without taking the scheduler's monitor.
	 */
	void unlockAssignTask() {
		scheduler.enableAssignTask = true;
	}

	abstract public Map<TaskInfo, TaskStatus> distributionQueueTask();

	/**
	 * 提交任务,如果提交成功，则记录一个执行任务记录
	 * 
	 */
	abstract public TaskStatus submitTask(TaskInfo taskInfo);

	/**
	 * type is a bit mask: 1 writes the waiting list, 2 writes the running tasks, 4 writes the host
	 * resources. So 3 writes the first two and 7 writes all three. Each write is also sent to
	 * MetricsOutputServer under codes 10, 11 and 12.
	 */
	public void updateTaskQueueToZk(int type) {
		if ((type & 1) == 1) {
			MetricsOutputServer.add(10, queueName, taskQueue);
			JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/waitTask", taskQueue,
					2);
		}
		if ((type & 2) == 2) {
			MetricsOutputServer.add(11, queueName, runningTasks);
			JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/runningTask",
					runningTasks, 2);
		}
		if ((type & 4) == 4) {
			MetricsOutputServer.add(12, queueName, queueHostResource);
			JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_QUEUE_NODE + "/" + queueName + "/resource",
					queueHostResource, 2);
		}
	}

	/**
	 * Synchronized on this, so runTask calls on one queue run one at a time. The task moves from
	 * waiting to a running status, the chosen hosts are recorded, and start commands are built and
	 * executed. Each host's result is recorded, failed hosts release their share, and finally the
	 * task is marked running if any host started.
	 */
	public TaskStatus runTask(TaskInfo taskInfo, List<String> hostList) {
		synchronized (this) {
			TaskStatus taskStatus = null;
			
			synchronized (mutexStatus) {
				// The old entry is removed first so getTaskStatus falls through to the waiting map
				// or the stored status. If neither yields one, the method returns null before the
				// queue is touched.
				runTaskStatus.remove(taskInfo.appName);
				taskStatus = getTaskStatus(taskInfo.appName);
				if (taskStatus == null) {
					LogUtils.error("等等队列中不存在任务:" + taskInfo);
					return null;
				}
				runTaskStatus.put(taskInfo.appName, taskStatus);
				taskStatus.startTime = System.currentTimeMillis();
				taskStatus.status = "running";
			}

			synchronized (taskQueue) {
				// remove(taskInfo) matches by equals; when that misses, the first entry with the
				// same app name is removed instead.
				if (!taskQueue.remove(taskInfo)) {
					for (int i = 0; i < taskQueue.size(); i++) {
						TaskInfo task = taskQueue.get(i);
						if (task.appName.equals(taskInfo.appName)) {
							taskQueue.remove(i);
							break;
						}
					}
				}
				taskQueueMap.remove(taskInfo.appName);
				// Saved while the lock is still held so the stored list matches memory.
				updateTaskQueueToZk(1);
			}

			boolean allFailed = true;

			Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
			try {
				// Changes the caller's TaskInfo so its hostList holds exactly the hosts chosen
				// here.
				taskInfo.hostList.clear();
				taskInfo.hostList.addAll(hostList);

				// Every chosen host gets a TaskHostStatus with a start time before any command
				// runs.
				for (String hostName : hostList) {
					TaskHostStatus thostRes = null;
					synchronized (mutexStatus) {
						thostRes = taskStatus.hostResource.get(hostName);
						if (thostRes == null) {
							thostRes = new TaskHostStatus();
							thostRes.hostName = hostName;
							taskStatus.hostResource.put(hostName, thostRes);
						}
						thostRes.startTime=System.currentTimeMillis();
					}
				}

				String appName = taskInfo.appName;
				// The manager host is only required when the app is a swarm service.
				HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
				AppRolePO app = master.zkAppsTracker.getAppPo(appName);
				if (app == null) {
					throw new IOException("app not exists in app pool:" + appName);
				}
				if (app.isSwarmService) {
					if (mhost == null) {
						throw new IOException("There is currently no docker swarm management master node");
					}
				}

				// 在每个节点上调用start命令
				SshRunResult sshRes = null;
				Map<String, String> commands = new HashMap<String, String>();
				Map<String, HostPO> runHostMap = new HashMap<String, HostPO>();
				List<HostPO> runHost = new ArrayList<HostPO>();

				List<ClusterConfigPo.HostPO> hosts = scheduler.master.zkClusterNodeTracker.getHostPos(
						hostList);
				boolean parallel=true;
				// getAppCtlCmd returns the command in slot 0 and, for swarm services, the host to
				// run it on in slot 1. The ${APP_NAME}, ${HOST_NAME} and ${APP_HOME} placeholders
				// are filled in. Once any command must run on a host other than its target,
				// parallel is passed as false.
				for (ClusterConfigPo.HostPO host : hosts) {
					String[] startCmds = DeployServlet.getAppCtlCmd(master, mhost, app, host.hostName, "start",
							hostList, sshClient);
					if (startCmds != null) {
						String appBaseCmd = startCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName)
								.replaceAll("\\$\\{HOST_NAME\\}", host.hostName)
								.replaceAll("\\$\\{APP_HOME\\}", app.appHome);
						commands.put(host.hostName, appBaseCmd);
						runHost.add(host);
						if (app.isSwarmService) {
							HostPO _host=host;
							if(!host.hostName.equals(startCmds[1])) {
								_host = scheduler.master.zkClusterNodeTracker.getHostPo(startCmds[1]);
								parallel=false;
							}
							runHostMap.put(host.hostName, _host);
						}
					} else {
						LogUtils.error("未在主机上" + host.hostName + "找到应用" + appName + "的 start 命令");
					}
				}
				// 执行命令
				final int tryTimes = 2;
				if (app.isSwarmService) {
					sshRes = DeploySshCmd.execClusterCmd3(runHostMap, commands, tryTimes, null, true, false,parallel, sshClient);
				} else {
					sshRes = DeploySshCmd.execClusterCmd2(runHost, commands, tryTimes, null, true, false, sshClient);
				}

				// 记录执行结果
				Map<String, Throwable> hostExp = sshRes.getExpcetion();
				Map<String, Boolean> hostRes = sshRes.getResult();
				// Hosts without a command get resCode 2 and "failed". Hosts with one are "running"
				// when the executor reported true; otherwise they get resCode 1, an end time and
				// the stack trace if one was reported.
				for (String hostName : hostList) {
					TaskHostStatus thostRes = null;
					synchronized (taskStatus) {
						thostRes = taskStatus.hostResource.get(hostName);
						if (thostRes == null) {
							thostRes = new TaskHostStatus();
							thostRes.hostName = hostName;
							taskStatus.hostResource.put(hostName, thostRes);
						}
					}

					synchronized (thostRes) {
						if (commands.containsKey(hostName)) {
							thostRes.status = (hostRes.containsKey(hostName) && hostRes.get(hostName) ? "running"
									: "failed");
							thostRes.resCode = 0;

							if ("running".equals(thostRes.status)) {
								allFailed = false;
							}

							if (hostRes.get(hostName)) {
								// 成功
								DeployExec.writeOrderLog(System.currentTimeMillis(), "sch-" + queueName, hostName,
										appName, "start", commands.get(hostName), 0, "");
							} else {
								// 失败
								thostRes.resCode = 1;
								thostRes.endTime=System.currentTimeMillis();
								if (hostExp.containsKey(hostName)) {
									thostRes.errMsg = StringUtils.printStackTrace(hostExp.get(hostName));
								}
								DeployExec.writeOrderLog(System.currentTimeMillis(), "sch-" + queueName, hostName,
										appName, "start", commands.get(hostName), 0, thostRes.errMsg);
							}
						} else {
							thostRes.resCode = 2;
							thostRes.status = "failed";
							thostRes.errMsg = "未在主机上找到应用" + appName + "的 start 命令";
							thostRes.endTime=System.currentTimeMillis();
						}
					}
					// A host that did not start gets a non-zero resCode and hands its share back
					// to the scheduler.
					if (!"running".equals(thostRes.status)) {
						if (thostRes.resCode == 0) {
							thostRes.resCode = 1;
						}
						scheduler.releaseResources(taskStatus, hostName);
					}
					// taskStatus.errMsg is overwritten, so it ends up holding the last host in
					// hostList that has a message.
					if (thostRes.errMsg != null && !thostRes.errMsg.isEmpty()) {
						taskStatus.errMsg = hostName + ":" + thostRes.errMsg + "\n";
					}
				}
			} catch (Throwable e) {
				taskStatus.status = "failed";
				taskStatus.errMsg = StringUtils.printStackTrace(e);
				taskStatus.endTime=System.currentTimeMillis();
				taskStatus.resCode = 1;
				scheduler.releaseResources(taskStatus);
			} finally {
				// 关闭SshClient
				for (String key : sshClient.keySet()) {
					sshClient.get(key).close();
				}

				// allFailed turns false only after some host reports running, so an exception
				// before the results leaves it true. The task has already left the waiting list,
				// so a failed start does not put it back.
				if (!allFailed) {
					taskStatus.status = "running";
					synchronized (runningTasks) {
						runningTasks.put(taskInfo.appName, taskInfo);
						updateTaskQueueToZk(2);
					}
				} else {
					taskStatus.status = "failed";
				}

				// The status is written to SCH_TASKSTATUS_NODE/<appName>, which getTaskStatus
				// reads once a task is neither running nor waiting.
				Map<String, Object> hresMap = taskStatus.toMap();
				MetricsOutputServer.add(13, taskStatus.appName, hresMap);
				JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + taskInfo.appName, hresMap,
						2);
			}
			return taskStatus;
		}
	}

	/**
	 * The status and the running record are both removed first, whatever the outcome. If either is
	 * missing, the IOException thrown below is caught here. The call then returns null when the
	 * status was absent; otherwise the status is marked failed and its resources are released.
	 * Callers get a status or null rather than an exception from this body.
	 */
	public TaskStatus stopTask(String appName) throws IOException {
		TaskStatus taskStatus = null;
		Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
		try {
			synchronized (mutexStatus) {
				taskStatus = runTaskStatus.remove(appName);
			}

			TaskInfo taskInfo = null;
			synchronized (runningTasks) {
				taskInfo = runningTasks.remove(appName);
			}
			if (taskInfo != null) {
				// The running list is saved as soon as the task leaves it, before any stop command
				// runs.
				updateTaskQueueToZk(2);
			}

			if (taskStatus != null && taskInfo != null) {
				HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
				AppRolePO app = master.zkAppsTracker.getAppPo(appName);
				if (app == null) {
					throw new IOException("app not exists in app pool:" + appName);
				}
				if (app.isSwarmService) {
					if (mhost == null) {
						throw new IOException("There is currently no docker swarm management master node");
					}
				}

				// Hosts come from the status's hostResource keys, which runTask filled with every
				// chosen host, including ones that failed to start.
				List<String> hostList = new ArrayList<String>(taskStatus.hostResource.keySet());
				// 在每个节点上调用停止命令
				SshRunResult sshRes = null;
				Map<String, String> commands = new HashMap<String, String>();
				Map<String, HostPO> runHostMap = new HashMap<String, HostPO>();
				List<HostPO> runHost = new ArrayList<HostPO>();

				List<ClusterConfigPo.HostPO> hosts= scheduler.master.zkClusterNodeTracker.getHostPos(
						hostList);
				boolean parallel=true;
				for (ClusterConfigPo.HostPO host : hosts) {
					String[] startCmds = DeployServlet.getAppCtlCmd(master, mhost, app, host.hostName, "stop",
							hostList, sshClient);
					if (startCmds != null) {
						String appBaseCmd = startCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName)
								.replaceAll("\\$\\{HOST_NAME\\}", host.hostName)
								.replaceAll("\\$\\{APP_HOME\\}", app.appHome);
						commands.put(host.hostName, appBaseCmd);
						runHost.add(host);
						if (app.isSwarmService) {
							HostPO _host=host;
							if(!host.hostName.equals(startCmds[1])) {
								_host = scheduler.master.zkClusterNodeTracker.getHostPo(startCmds[1]);
								parallel=false;
							}
							runHostMap.put(host.hostName, _host);
						}
					} else {
						LogUtils.error("未在主机上" + host.hostName + "找到应用" + appName + "的 stop 命令");
					}
				}
				// 执行命令
				final int tryTimes = 2;
				if (app.isSwarmService) {
					sshRes = DeploySshCmd.execClusterCmd3(runHostMap, commands, tryTimes, null, true, false,parallel, sshClient);
				} else {
					sshRes = DeploySshCmd.execClusterCmd2(runHost, commands, tryTimes, null, true, false, sshClient);
				}

				// 释放资源
				taskStatus.endTime=System.currentTimeMillis();
				taskStatus.status = "stoped";
				Map<String, Throwable> hostExp = sshRes.getExpcetion();
				Map<String, Boolean> hostRes = sshRes.getResult();
				
				// Unlike runTask, every host releases its share here, whether its stop command
				// succeeded, failed or was never found.
				for (String hostName : hostList) {
					TaskHostStatus thostRes = null;
					if (taskStatus != null) {
						thostRes = taskStatus.hostResource.get(hostName);
						if(thostRes==null){
							thostRes = new TaskHostStatus();
							thostRes.hostName=hostName;
							taskStatus.hostResource.put(hostName, thostRes);
						}
					}
					if (commands.containsKey(hostName)) {
						thostRes.status = (hostRes.containsKey(hostName) && hostRes.get(hostName) ? "stoped"
								: "failed");
						thostRes.resCode = 0;
						thostRes.endTime=System.currentTimeMillis();
						if (hostRes.get(hostName)) {
							// 成功
							DeployExec.writeOrderLog(System.currentTimeMillis(), "sch-" + queueName, hostName, appName,
									"stop", commands.get(hostName), 0, "");
						} else {
							// 失败
							thostRes.resCode = 1;
							thostRes.endTime=System.currentTimeMillis();
							if (hostExp.containsKey(hostName)) {
								thostRes.errMsg = StringUtils.printStackTrace(hostExp.get(hostName));
							}
							DeployExec.writeOrderLog(System.currentTimeMillis(), "sch-" + queueName, hostName, appName,
									"stop", commands.get(hostName), 0, thostRes.errMsg);
						}
					} else {
						thostRes.resCode = 2;
						thostRes.status = "failed";
						thostRes.errMsg = "未在主机上找到应用" + appName + "的 stop 命令";
						thostRes.endTime=System.currentTimeMillis();
					}
					if (!"stoped".equals(thostRes.status)) {
						if (thostRes.resCode == 0) {
							thostRes.resCode = 1;
						}
					}
					scheduler.releaseResources(taskStatus, hostName);
					if (thostRes.errMsg != null && !thostRes.errMsg.isEmpty()) {
						taskStatus.errMsg = hostName + ":" + thostRes.errMsg + "\n";
					}
				}
			} else {
				throw new IOException(appName + "任务未在运行");
			}
		} catch (Throwable e) {
			// Resources are released only when a status was found, since releaseResources takes
			// that status.
			if (taskStatus != null) {
				taskStatus.status = "failed";
				taskStatus.errMsg = StringUtils.printStackTrace(e);
				taskStatus.endTime=System.currentTimeMillis();
				taskStatus.resCode = 1;
				scheduler.releaseResources(taskStatus);
			}
		} finally {
			// 关闭SshClient
			for (String key : sshClient.keySet()) {
				sshClient.get(key).close();
			}
			// The saved status lets later getTaskStatus calls see the stop outcome after the task
			// has left both in-memory maps.
			if (taskStatus != null) {
				Map<String, Object> hresMap = taskStatus.toMap();
				MetricsOutputServer.add(13, taskStatus.appName, hresMap);
				JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, hresMap, 2);
			}
		}
		return taskStatus;
	}

	public boolean checkClusterResource(TaskInfo taskInfo) {
		return scheduler.checkClusterResource(taskInfo);
	}

	/**
	 * Passes this queue along with the task so the scheduler can check it against this queue's
	 * resources; isMax is passed through unchanged.
	 */
	public boolean checkQueueResource(TaskInfo taskInfo, boolean isMax) {
		return scheduler.checkQueueResource(this, taskInfo, isMax);
	}

	/**
	 * Looks first in the shared running statuses, then in the waiting map, where it builds a fresh
	 * "waiting" status that is not stored, and last in the saved ZooKeeper status. It takes no
	 * lock itself; runTask calls it while holding mutexStatus.
	 */
	public TaskStatus getTaskStatus(final String appName) {
		if (runTaskStatus.containsKey(appName)) {
			return runTaskStatus.get(appName);
		}
		if (taskQueueMap.containsKey(appName)) {
			TaskInfo task = taskQueueMap.get(appName);
			TaskStatus ts = new TaskStatus(task);
			ts.status = "waiting";
			return ts;
		}
		Map<String, Object> taskInfo = JsonZkSerializer.getZkData(
				SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, Map.class, 2);
		TaskStatus taskStatus = TaskStatus.convertToTaskStatus(taskInfo);
		return taskStatus;
	}

	public void expandApp(final String appName, final int hostSize) {
		scheduler.expandApp(appName, hostSize);
	}

	/**
	 * Delegates to the scheduler's askTaskResource with the task and its chosen hosts.
	 */
	public boolean assignTaskResource(TaskInfo taskInfo, List<String> hostList) {
		return scheduler.askTaskResource(taskInfo, hostList);
	}

	public List<String> getAppHostsMinLoadavgHost(TaskInfo taskInfo) {
		return scheduler.getAppHostsMinLoadavgHost(taskInfo);
	}

	public List<String> getAppHostAppNumMinTaskHost(TaskInfo taskInfo) {
		return scheduler.getAppHostAppNumMinTaskHost(taskInfo);
	}

	public List<String> getAllQueueMinTaskHost(TaskInfo taskInfo) {
		return scheduler.getAllQueueMinTaskHost(taskInfo);
	}

	public List<String> getQueueMinTaskHost(TaskInfo taskInfo) {
		return scheduler.getQueueMinTaskHost(taskInfo);
	}
	
	/**
	 * A waiting task is removed and the list saved. A running task with a live status is stopped
	 * and its resources released. In every case the status read before any change is returned.
	 */
	TaskStatus removeTaskFromQueue(String appName) throws IOException {
		TaskStatus taskStatus = getTaskStatus(appName);
		synchronized (taskQueue) {
			TaskInfo task = taskQueueMap.get(appName);
			if (task != null) {
				taskQueue.remove(task);
				taskQueueMap.remove(appName);
				updateTaskQueueToZk(1);
				return taskStatus;
			}
		}

		synchronized (runningTasks) {
			TaskInfo taskInfo = runningTasks.get(appName);
			if (taskInfo != null) {
				TaskStatus appStatus = runTaskStatus.get(appName);
				if (appStatus != null) {
					// Java monitors are reentrant, so stopTask can lock runningTasks again while
					// this thread already holds it. The status returned is the same object
					// stopTask updates, so it shows the stop result.
					stopTask(appName);
					scheduler.releaseResources(appStatus);
					return taskStatus;
				}
			}
		}
		return taskStatus;
	}
}
