/*
 * Runs the cluster task scheduler as a single background thread. It keeps per-host and per-queue
 * resource accounting (assigned CPU cores, assigned memory, running task counts) in memory, and
 * mirrors that accounting to ZooKeeper nodes and the metrics output. After init loads the hosts,
 * the queue policies and the running task statuses, run starts a refresh thread. That thread
 * rebuilds host usage from elastic host and app scores, updates task statuses and releases the
 * resources of exited tasks. Meanwhile the main loop asks each non-empty queue policy to
 * distribute its waiting tasks, and static entry points add, remove, look up or expand tasks
 * through the shared maps.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc.AppHostScore;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc.AppScore;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc.HostScore;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticTask;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.exception.SchStatusException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.HostQueueResource;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.HostResource;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.TaskInfo;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo.TaskStatus;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The current instance lives in schService. reStart replaces it, and run clears the reference on
 * exit only when it still points to this thread.
 */
public class SchedulerService extends HasThread {
	static SchedulerService schService = null;
	/**
	 * Lock held around clusterResource changes, queue initialization, the correction pass and
	 * resource admission. Several methods also lock single HostResource or HostQueueResource
	 * objects, either inside or outside this lock.
	 */
	static Object mutexResource = new Object();
	/**
	 * Set by stopService. Both the dispatch loop in run and the refresh thread end when they next
	 * test it.
	 */
	boolean stoped = false;
	/**
	 * Becomes true after each dispatch pass and false when run exits. AppExpandThread drains its
	 * queue only while this is true.
	 */
	static boolean isRunning = false;

	// 是否允许分配任务资源
	boolean enableAssignTask = true;
	// 是否允许扩容
	static boolean enableExpand = false;

	// 调度队列
	public static Map<String, SchedulerPolicyInterface> queues = new HashMap();

	/**
	 * Read when the instance is created. init throws, and run keeps retrying, while it is null.
	 */
	DaemonMaster master = DaemonMaster.master;

	/**
	 * Admission gate. askTaskResource, checkTaskinfo and removeTaskFromQueue act only while it is
	 * true. resourceEffectiveness and the quorum check in updateClusterResources clear it for a
	 * while.
	 */
	static boolean inited = false;
	// 节点资源
	static Map<String, HostResource> clusterResource = new HashMap();

	/**
	 * Count of completed refresh rounds, reset to 0 when the refresh thread starts. It drives the
	 * actions run every 15th, 120th and 1800th round, and it holds back dispatch until the first
	 * round is done.
	 */
	static long statusFlushTimes = 0;
	/**
	 * The refresh thread. It is created once in run and torn down in stop.
	 */
	HasThread resourceCalc = null;

	/**
	 * Percent CPU use above which checkHostResource rejects a host. The default of 80 is replaced
	 * from configuration in init.
	 */
	static double hostVmCpuPerLimit = 80;

	/**
	 * Only raises the stop flag. Each loop sees it at its next check, so a dispatch pass in
	 * progress still completes and sleeps first.
	 */
	public static void stopService() {
		if (schService != null) {
			synchronized (mutexResource) {
				schService.stoped = true;
			}
		}
	}

	/**
	 * The return in the catch still runs the finally block. So the refresh thread is stopped and
	 * its reference cleared even when interrupt throws.
	 */
	@Override
	public void stop() {
		if (resourceCalc != null) {
			try {
				resourceCalc.interrupt();
			} catch (Throwable e) {
				return;
			} finally {
				try {
					resourceCalc.stop();
				} catch (Throwable e) {
				}
				resourceCalc = null;
			}
		}
	}

	/**
	 * Stops the current instance, then returns without starting a new one if scheduling is
	 * disabled in configuration. Otherwise it turns the elastic flag on if it is off, interrupts
	 * and drops the old thread under mutexResource, and starts a fresh daemon thread. Failures are
	 * logged, never thrown to the caller.
	 */
	public static void reStart() {
		try {
			stopService();
			boolean enableSch = SchConfig.getSchedulerEnabled();
			if (!enableSch)
				return;
			// 先开启弹性计算
			if (!SysConfig.getElasticFlag()) {
				SysConfig.setElasticEnable();
			}
			if (schService != null) {
				synchronized (mutexResource) {
					// A failed interrupt is ignored, because the reference is dropped either way
					// and the old thread also sees its stop flag.
					if (schService.isAlive() || !schService.isInterrupted()) {
						try {
							schService.interrupt();
						} catch (Throwable e) {
						}
					}
					schService = null;
				}
			}
			schService = new SchedulerService();
			schService.setDaemon(true).setName("SchedulerService").start();
		} catch (Throwable e) {
			LogUtils.error("启动SchedulerService失败", e);
		}
	}

	/**
	 * Returns at once while inited is true. Under mutexResource it creates the resource and
	 * task-status nodes if missing and builds host records. It then creates or re-initializes
	 * every configured queue policy, reloads task statuses still marked running, and reconciles
	 * host counters from those tasks. Other failures are wrapped as IOException, so run can retry
	 * on that one type.
	 */
	void init() throws IOException {
		if (master == null)
			throw new IOException("未初始化");
		if (inited)
			return;
		// Read before the lock is taken. checkHostResource compares each host's vmUseCpu against
		// this value.
		hostVmCpuPerLimit = SchConfig.getVmCpuPerLimit();
		List<String> ques = SchConfig.getQueueList();
		// 节点容错
		try {
			synchronized (mutexResource) {
				// 初始化资源
				if (!JsonZkSerializer.exists(SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE)) {
					JsonZkSerializer.createNode(SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE);
				}
				// Throws when fewer than half the hosts report scores. init then fails, and run
				// retries two seconds later.
				this.updateClusterResources();
				// 初始化调度队列
				for (String queName : ques) {
					SchedulerPolicyInterface queue = queues.get(queName);
					if (queue == null) {
						// The policy is built reflectively through its no-argument constructor. A
						// queue whose class is missing or cannot be built is logged and left out
						// of queues, so later submissions to it fail with "queue not exists".
						Class<? extends SchedulerPolicyInterface> cls = SchConfig.getQueuePolicyClass(queName);
						try {
							if (cls == null)
								throw new IOException("队列调度策略为空");
							queue = (SchedulerPolicyInterface) cls.newInstance();
							queue.init(this, queName);
							queues.put(queName, queue);
						} catch (Throwable e) {
							LogUtils.error("初始化队列任务调度" + queName + "失败", e);
						}
					} else {
						// Policies already present, as after reInit, are initialized again on the
						// same object rather than recreated.
						queue.init(this, queName);
					}
				}
				// 获取历史任务状态
				{
					if (!JsonZkSerializer.exists(SchedulerZkTracker.SCH_TASKSTATUS_NODE)) {
						JsonZkSerializer.createNode(SchedulerZkTracker.SCH_TASKSTATUS_NODE);
					}
					List<String> taskList = JsonZkSerializer.getChildren(SchedulerZkTracker.SCH_TASKSTATUS_NODE);
					for (String appName : taskList) {
						// A status already held in memory wins over the ZooKeeper copy. Only
						// ZooKeeper entries whose status is running are loaded, so finished
						// history stays in ZooKeeper only.
						SchedulerResourcePo.TaskStatus taskStatus = SchedulerPolicyInterface.runTaskStatus.get(appName);
						if (taskStatus == null) {
							Map<String, Object> taskInfo = JsonZkSerializer.getZkData(
									SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, Map.class,
									2);
							taskStatus = SchedulerResourcePo.TaskStatus.convertToTaskStatus(taskInfo);
							if ("running".equals(taskStatus.status)) {
								synchronized (SchedulerPolicyInterface.runTaskStatus) {
									SchedulerPolicyInterface.runTaskStatus.put(appName, taskStatus);
								}
							}
						}
					}
				}
				// 修正节点上的资源使用情况
				resourceEffectiveness();
			}
			// Set after the correction pass, which itself clears inited and sets it again in its
			// finally block.
			inited = true;
		} catch (Throwable e) {
			if (e instanceof IOException) {
				throw e;
			}
			throw new IOException(e);
		}
	}

	/**
	 * Clearing inited first makes init run every step again instead of returning early. The result
	 * is always the string "true" when init does not throw.
	 */
	public static String reInit() throws IOException {
		inited = false;
		schService.init();
		return "true";
	}

	public void run() {
		// Retries init every two seconds until it succeeds. If the master stops first, the loop
		// ends; the threads below still start, but dispatch and refresh wait on inited.
		while (!master.stopped) {
			try {
				this.init();
				break;
			} catch (IOException e) {
				ToolUtil.sleep(2000);
				continue;
			}
		}

		try {
			if (resourceCalc == null) {
				// The refresh thread. Each round pulls host and app scores, refreshes host
				// records, queue host entries and task statuses, and runs periodic cleanup and
				// correction. Every round, and every failure, is followed by a five-second sleep.
				resourceCalc = new HasThread() {
					public void run() {
						statusFlushTimes = 0;
						// Example: a flush interval of 10000 gives appStatusInterval 5000. With an
						// elastic interval of 60000, times = 60000 / 3 / 5000 = 4. Any result
						// below 1 is raised to 1.
						int appStatusInterval = SysConfig.getAppStatusFlushInterval() / 2;
						int ecStatusInterval = SysConfig.getElasticInterval();
						int times = ecStatusInterval / 3 / appStatusInterval;
						times = times < 1 ? 1 : times;
						long upTime = 0;
						// Also exits once schService is cleared by run's finally block.
						while (!SchedulerService.this.stoped && schService != null) {
							try {
								// This continue still passes through finally, so an uninitialized
								// service is polled every five seconds.
								if (!inited) {
									continue;
								}
								long _upTime = System.currentTimeMillis();
								// A round runs at most once per appStatusInterval milliseconds,
								// measured against the system clock. Because of the fixed
								// five-second sleep, a shorter interval still gives at most one
								// round per five seconds.
								if (_upTime - upTime >= appStatusInterval) {
									boolean mustHaveEsScore = false;
									// Every times-th round, starting with round 0, blocks on
									// appScoreCalcMutex until another thread notifies it. That
									// round is then flagged as one in which every running task
									// must have an app score.
									if (statusFlushTimes % times == 0) {
										synchronized (DeployAppElasticCalc.appScoreCalcMutex) {
											DeployAppElasticCalc.appScoreCalcMutex.wait();
											mustHaveEsScore =true;
										}
									}
									// upTime is taken after the wait, so the next interval counts
									// from the end of the wait.
									upTime = System.currentTimeMillis();
									// The order matters. Host records are refreshed first, queue
									// host entries are then created for new hosts, and only after
									// that are task statuses updated. Those updates release
									// resources through the entries created just before.
									updateClusterResources();
									Map<String, AppScore> appRes = getAppScores();
									updateQueueHostResource();
									updateTaskStatus(appRes, mustHaveEsScore);
									// Runs on rounds 0, 1800, 3600 and so on, and drops expired
									// task history from ZooKeeper.
									if (statusFlushTimes % 1800 == 0) {
										// 删除资源任务队列的数据
										deleteTaskStatusZk();
									}
									// Runs on rounds 0, 120, 240 and so on, to correct counters
									// that have drifted.
									if (statusFlushTimes % 120 == 0)
										resourceEffectiveness();
									statusFlushTimes++;
								}

							} catch (SchStatusException e) {
								// The below-quorum exception from updateClusterResources is only
								// logged as a warning, and the next round tries again.
								LogUtils.warn("SchStatus error :" + e.getMessage());
							} catch (Throwable e) {
								LogUtils.error("updateClusterResources", e);
							} finally {
								ToolUtil.sleep(5000);
							}

						}
					}
				}.setDaemon(true).setName("schResourceCalc").start();
			}

			// Dispatch loop, with a two-second pause after every pass, including failed ones.
			while (!stoped) {
				try {
					// Waiting for the first refresh round ensures host usage and queue host
					// entries exist before any queue dispatches.
					if (inited && statusFlushTimes > 0) {
						// Synchronizing on the queues map serializes dispatch with other code that
						// locks the same map.
						synchronized (queues) {
							for (String queueName : queues.keySet()) {
								SchedulerPolicyInterface que = queues.get(queueName);
								if (!que.isEmpty()) {
									que.distributionQueueTask();
								}
							}
						}
					}
					// Set after every pass, including passes that dispatched nothing.
					// AppExpandThread depends on this flag.
					isRunning = true;
				} catch (Throwable e) {
					LogUtils.error("分配任务异常： ", e);
				} finally {
					ToolUtil.sleep(2000);
				}
			}

		} catch (Throwable e) {
			LogUtils.error("SchedulerService exit", e);
		} finally {
			// Tears down the refresh thread however the loop ended.
			this.stop();
			// A newer instance started by reStart is left in place, because the reference is
			// cleared only when it still points to this thread.
			if (schService == this)
				schService = null;
			isRunning = false;
		}
	}

	/**
	 * zk上的资源统计的不一定准，需要定期修正
	 */
	protected void resourceEffectiveness() {
		// Recounts, from each queue's running tasks, how many tasks, cores and memory are assigned
		// to every host, both cluster-wide and per queue. It then overwrites any stored counter
		// that differs from the recount. Only the values that changed are written back to
		// ZooKeeper and metrics.
		long stTime = System.currentTimeMillis();
		try {
			// inited stays false for the whole pass. Admission therefore refuses or waits until
			// the finally block restores it.
			inited = false;
			while (true) {
				// Only one pass may hold the gate at a time. A second caller falls through to the
				// 100 ms sleep and retries.
				if (enableAssignTask) {
					enableAssignTask = false;
					synchronized (mutexResource) {
						// Snapshot of the host names. Each host starts at zero, so hosts with no
						// running tasks are reset to zero below.
						List<String> chostRess = new ArrayList(clusterResource.keySet());
						Map<String, long[]> hostRunTasks = new HashMap();
						for (String _hostName : chostRess) {
							// Index 0 holds the task count, index 1 the summed CPU cores, and
							// index 2 the summed memory, in the unit of TaskInfo.memSize.
							long[] queHost = new long[3];
							queHost[0] = 0;
							queHost[1] = 0;
							queHost[2] = 0;
							hostRunTasks.put(_hostName, queHost);
						}
						for (String queueName : queues.keySet()) {
							SchedulerPolicyInterface que = queues.get(queueName);
							List<String> queRunningTasks = new ArrayList(que.runningTasks.keySet());
							int updateQueueType = 0;
							Map<String, long[]> queHostRunTasks = new HashMap();
							for (String _hostName : chostRess) {
								long[] queHost = new long[3];
								queHost[0] = 0;
								queHost[1] = 0;
								queHost[2] = 0;
								queHostRunTasks.put(_hostName, queHost);
							}
							// Example: a task needing 2 cores and 1024 memory units, running on
							// hosts a and b, adds [1, 2, 1024] to a and b in both the cluster map
							// and this queue's map.
							for (String appName : queRunningTasks) {
								TaskInfo task = que.runningTasks.get(appName);
								SchedulerResourcePo.TaskStatus taskStatus = SchedulerPolicyInterface.runTaskStatus.get(appName);
								// A running task with no status record is dropped from the queue,
								// and the queue is flagged with update type 2.
								if (taskStatus == null) {
									que.runningTasks.remove(appName);
									updateQueueType = 2;
									continue;
								}
								{
									for (String _hostName : taskStatus.hostResource.keySet()) {
										long[] clsHost = hostRunTasks.get(_hostName);
										// A host named by a task but missing from the snapshot
										// gets a cluster entry here. The host update loop below
										// walks only the snapshot, so such an entry is not
										// written.
										if (clsHost == null) {
											clsHost = new long[3];
											clsHost[0] = 0;
											clsHost[1] = 0;
											clsHost[2] = 0;
											hostRunTasks.put(_hostName, clsHost);
										}
										clsHost[0] += 1;
										clsHost[1] += task.cpuCore;
										clsHost[2] += task.memSize;
										long[] queHost = queHostRunTasks.get(_hostName);
										queHost[0] += 1;
										queHost[1] += task.cpuCore;
										queHost[2] += task.memSize;
									}
								}
							}
							// Each snapshot host's queue entry is compared with the recount. Any
							// difference overwrites the entry and sets update type 4, which also
							// replaces an earlier 2.
							for (String hostName : chostRess) {
								HostQueueResource hostQueRes = que.queueHostResource.get(hostName);
								hostQueRes.modTime = System.currentTimeMillis();
								long[] queHost = queHostRunTasks.get(hostName);
								if (queHost != null) {
									if (hostQueRes.runTasks != queHost[0]) {
										hostQueRes.runTasks = (int) queHost[0];
										hostQueRes.modTime = System.currentTimeMillis();
										updateQueueType = 4;
									}
									if (hostQueRes.assignCpuCore != queHost[1]) {
										hostQueRes.assignCpuCore = (int) queHost[1];
										hostQueRes.modTime = System.currentTimeMillis();
										updateQueueType = 4;
									}
									if (hostQueRes.assignMemSize != queHost[2]) {
										hostQueRes.assignMemSize = queHost[2];
										hostQueRes.modTime = System.currentTimeMillis();
										updateQueueType = 4;
									}
								}
							}
							// The queue is written to ZooKeeper only when a task was dropped or a
							// counter changed.
							if (updateQueueType > 0)
								que.updateTaskQueueToZk(updateQueueType);
						}
						// host更新
						for (String hostName : chostRess) {
							HostResource hostRes = clusterResource.get(hostName);
							long[] queHost = hostRunTasks.get(hostName);
							if (queHost != null) {
								boolean update = false;
								if (hostRes.runTasks != queHost[0]) {
									hostRes.runTasks = (int) queHost[0];
									update = true;
								}
								if (hostRes.assignCpuCore != queHost[1]) {
									hostRes.assignCpuCore = (int) queHost[1];
									update = true;
								}
								if (hostRes.assignMemSize != queHost[2]) {
									hostRes.assignMemSize = queHost[2];
									update = true;
								}
								if (update) {
									Map<String, Object> hresMap = hostRes.toMap();
									MetricsOutputServer.add(9,
											hostRes.hostName, hresMap);
									JsonZkSerializer
											.updateZkData(
													SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE + "/"
															+ hostRes.hostName,
													hresMap, 2);
								}
							}
						}
					}
					// One completed pass ends the method.
					break;
				}
				{
					// Reached only while another pass holds the gate. The loop tries again every
					// 100 ms.
					ToolUtil.sleep(100);
				}
			}
		} catch (Throwable e) {
			LogUtils.error("resourceEffectiveness", e);
		} finally {
			// Reopens the gate and admission even after a failure, so an error cannot leave the
			// scheduler blocked.
			enableAssignTask = true;
			inited = true;
			// Pass duration is logged as a warning above 1000 ms, as info above 500 ms, and
			// otherwise only at debug level.
			long ts = System.currentTimeMillis() - stTime;
			if (ts > 1000) {
				LogUtils.warn("resourceEffectiveness useTime:" + ts + "ms");
			} else if (ts > 500) {
				LogUtils.info("resourceEffectiveness useTime:" + ts + "ms");
			} else if (LogUtils.debugEnabled()) {
				LogUtils.debug("resourceEffectiveness useTime:" + ts + "ms");
			}
		}
	}

	/**
	 * Time of the last deploy start sent to each host. It limits restarts to one per host per ten
	 * minutes.
	 */
	public static Map<String, Long> deployStartTime = new HashMap<>();

	/**
	 * Brings every cluster host's record in line with its latest host score and publishes it. When
	 * hosts are missing scores, it may first send a deploy start command to them. It throws
	 * SchStatusException, and clears inited, when fewer than half of the hosts have scores.
	 */
	private void updateClusterResources() throws IOException {
		List<ClusterConfigPo.HostPO> clusterHosts = master.zkClusterNodeTracker.getHostPos();
		Map<String, HostScore> hostScores = this.getHostScores();
		// A host without a score counts as a host whose deploy daemon is not reporting. While any
		// host is missing a score, expansion is switched off.
		if (hostScores.size() < clusterHosts.size()) {
			enableExpand = false;
			// 调整主机资源
			if (master.deployExec != null) {
				// Restart attempts happen only when the installer role is configured with auto
				// restart.
				if (master.deployExec.clusterConfig.configAppRoleMaps.containsKey("installer")
						&& master.deployExec.clusterConfig.configAppRoleMaps
								.get("installer").isAutoRestart) {
					if (LogUtils.debugEnabled()) {
						LogUtils.debug("installer.isAutoRestart=true");
					}
					// 检测哪些守护部署未启动
					long nowTime = System.currentTimeMillis();
					for (ClusterConfigPo.HostPO hostPO : clusterHosts) {
						if (!hostScores.containsKey(hostPO.hostName)) {
							boolean needStart = true;
							// Example: a start sent at t = 0 suppresses further starts to that
							// host until t = 600000 ms.
							if (deployStartTime.containsKey(hostPO.hostName)
									&& nowTime - deployStartTime.get(hostPO.hostName) < 10 * 60 * 1000) {
								needStart = false;
							}
							if (needStart) {
								deployStartTime.put(hostPO.hostName, nowTime);
								DeployExec.sshExecCommand(hostPO, "service deploy start");
							}
						}
					}
					ToolUtil.sleep(5000);
				}
			}
		} else {
			enableExpand = true;
		}
		// The integer division sets the quorum. Example: with 5 hosts the bound is 2, so 2 scored
		// hosts pass and 1 fails.
		if (hostScores.size() < clusterHosts.size() / 2) {
			inited = false;
			throw new SchStatusException("守护部署服务存活不足半,暂时不进行资源任务调度");
		}
		// Logged on the first round only, while the counter is still 0.
		if (statusFlushTimes == 0) {
			LogUtils.info("守护部署服务存活过半，激活资源任务调度功能");
		}
		for (ClusterConfigPo.HostPO hostPO : clusterHosts) {
			HostScore hostScore = hostScores.get(hostPO.hostName);
			HostResource hostRes = null;
			boolean neeDUpdateHostStatus = false;
			synchronized (mutexResource) {
				// A host seen for the first time gets a record. Its limits come from its score, or
				// from the node attributes when no score exists yet.
				hostRes = clusterResource.get(hostPO.hostName);
				if (hostRes == null) {
					hostRes = new HostResource();
					clusterResource.put(hostPO.hostName, hostRes);
					neeDUpdateHostStatus = true;
					hostRes.hostName = hostPO.hostName;
					if (hostScore != null) {
						// Example: 16 cores with a configured CPU limit of 75 percent gives
						// (int)(16 * 75 / 100.0) = 12 assignable cores.
						hostRes.vmCpuCoreLimit = (int) (hostScore.cpuCore
								* SchConfig.getVmCpuCoreLimit() / 100.0);
						// totalMem is in KB, as the comment below notes, so the trailing * 1024
						// gives bytes. Example: 8,000,000 KB at 80 percent gives 6,400,000 KB,
						// which is 6,553,600,000 bytes.
						hostRes.vmMemSizeLimit = (long) (hostScore.totalMem
								* SchConfig.getVmMemLimit() / 100.0) * 1024L;
						hostRes.vmUseCpu = 100 - hostScore.idle;
						hostRes.vmLoadAvg = hostScore.loadAvg;
						hostRes.vmTotalMem = hostScore.totalMem * 1024L;
						hostRes.vmUseMemSize = (hostScore.usedMem + hostScore.usedSwap) * 1024L;
						// Swap counts as used memory, so the percentage can exceed 100 and is
						// capped. Example: 6,000,000 used plus 2,500,000 swap on 8,000,000 total
						// gives 106.25, stored as 100.
						hostRes.vmUseMem = (double) ((hostScore.usedMem + hostScore.usedSwap) * 100L)
								/ hostScore.totalMem;
						if (hostRes.vmUseMem > 100)
							hostRes.vmUseMem = 100;
					} else {
						// With no score, the node attributes supply the figures, with defaults of
						// 4 cores and 4 * 1024 * 1024 KB of memory. Only the limits are set; usage
						// stays at its initial values.
						Map<String, Object> hostAttr = master.zkClusterNodeTracker.clusterNodes
								.get(hostPO.hostName);
						int cpuCore = Convert.toInt(hostAttr.get("cpuCore"), 4);
						long totalMem = Convert.toLong(hostAttr.get("totalMem"), 4 * 1024 * 1024L);// KB, 同 /proc/meminfo
						hostRes.vmCpuCoreLimit = (int) (cpuCore * SchConfig.getVmCpuCoreLimit() / 100.0);
						hostRes.vmMemSizeLimit = (long) (totalMem * SchConfig.getVmMemLimit() / 100.0)
								* 1024L;
					}
				}
			}
			// A host without a score keeps its previous figures and is not written this round.
			if (hostScore == null)
				continue;
			// Locks the record itself rather than mutexResource, the same as assignTaskResources
			// and releaseResources do when they change counters.
			synchronized (hostRes) {
				hostRes.vmCpuCoreLimit = (int) (hostScore.cpuCore * SchConfig.getVmCpuCoreLimit() / 100.0);
				hostRes.vmMemSizeLimit = (long) (hostScore.totalMem * SchConfig.getVmMemLimit() / 100.0)
						* 1024L;
				hostRes.vmUseCpu = 100 - hostScore.idle;
				hostRes.vmLoadAvg = hostScore.loadAvg;
				hostRes.vmTotalMem = hostScore.totalMem * 1024L;
				hostRes.vmUseMemSize = (hostScore.usedMem + hostScore.usedSwap) * 1024L;
				hostRes.vmUseMem = (double) ((hostScore.usedMem + hostScore.usedSwap) * 100L)
						/ hostScore.totalMem;
				if (hostRes.vmUseMem > 100)
					hostRes.vmUseMem = 100;
				// With two or more history entries, vmUseCpu becomes a mean of 100 - idle weighted
				// by i to the fourth power, favouring recent samples. Example: idle values 90, 80,
				// 50 give usage 10, 20, 50 with weights 1, 16, 81. That is (10 + 320 + 4050) / 98
				// ≈ 44.7.
				List<DeployAppElasticCalc.HostScore> hostHis = DeployAppElasticCalc.HostScoreHis
						.get(hostRes.hostName);
				if (hostHis != null && hostHis.size() > 1) {
					// 生成一个i的4次方占比
					double vmUseCpu = 0;
					int num = 1, sumNum = 0;
					for (DeployAppElasticCalc.HostScore hostScore2 : hostHis) {
						vmUseCpu += (100.0 - hostScore2.idle) * num * num * num * num;
						sumNum += num * num * num * num;
						num++;
					}
					hostRes.vmUseCpu = vmUseCpu / sumNum;
				}
				{// 更新zk
					// The full host map goes to metrics type 9 and to the host's node under the
					// cluster resource path.
					Map<String, Object> hresMap = hostRes.toMap();
					MetricsOutputServer.add(9, hostRes.hostName,
							hresMap);
					JsonZkSerializer.updateZkData(
							SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE + "/" + hostRes.hostName,
							hresMap, 2);
				}
			}
		}
	}

	/**
	 * 依据集群启动更新队列里面主机列表
	 * 
	 * @throws IOException
	 */
	private void updateQueueHostResource() throws IOException {
		// Gives every queue an entry for every known host and derives that entry's limits from the
		// host limits. New hosts therefore become schedulable in each queue.
		for (String queueName : queues.keySet()) {
			boolean needUpdate = false;
			SchedulerPolicyInterface queue = queues.get(queueName);
			// 更新host
			synchronized (queue.queueHostResource) {
				// Snapshot of host names taken while holding this queue's host map lock, so the
				// map is not changed concurrently by code locking the same map.
				List<String> chostRess = new ArrayList(clusterResource.keySet());
				for (String hostName : chostRess) {
					HostResource hostRes = clusterResource.get(hostName);
					HostQueueResource hostQueRes = queue.queueHostResource.get(hostName);
					// A new entry shares the cluster HostResource object, so it reads live host
					// figures.
					if (hostQueRes == null) {
						hostQueRes = new HostQueueResource();
						hostQueRes.hostRes = hostRes;
						queue.queueHostResource.put(hostName, hostQueRes);
						needUpdate = true;
					}
					// Queue limits are computed only while the max CPU limit is still 0. Example:
					// 12 host cores with a queue max of 50 percent gives 6, and a reserve of 25
					// percent gives 3.
					if (hostQueRes.queueCpuMaxLimit == 0) {
						hostQueRes.queueCpuMaxLimit = (int) (hostRes.vmCpuCoreLimit
								* queue.queueCpuMaxLimit / 100.0);
						hostQueRes.queueCpuReserved = (int) (hostRes.vmCpuCoreLimit
								* queue.queueCpuReserved / 100.0);
						hostQueRes.queueMemMaxLimit = (long) (hostRes.vmMemSizeLimit
								* queue.queueMemMaxLimit / 100.0);
						hostQueRes.queueMemReserved = (long) (hostRes.vmMemSizeLimit
								* queue.queueMemReserved / 100.0);
						needUpdate = true;
					}
				}
			}
			// Written when something was added, and in any case on every 15th round, so ZooKeeper
			// is refreshed periodically.
			if (!needUpdate&&statusFlushTimes%15!=0)
				continue;
			queue.updateTaskQueueToZk(4);
		}
	}

	/**
	 * For each running task status it copies app-level usage from the score, then walks the task's
	 * hosts. Each host is marked running, or has its exit time and codes recorded and its share
	 * released. The whole task is marked exited only when no host still runs it. Every status is
	 * written to ZooKeeper. Tasks no longer running, or lacking a required score, are removed and
	 * their resources released.
	 */
	private void updateTaskStatus(Map<String, AppScore> appRes, boolean mustHaveEcScore)
			throws IOException {
		// Removal is collected and done after the loop, so runTaskStatus is not changed while its
		// key set is being iterated.
		List<String> delTaskNames = new LinkedList();
		// 处理任务状态数据
		for (String appName : SchedulerPolicyInterface.runTaskStatus.keySet()) {
			SchedulerResourcePo.TaskStatus appStatus = SchedulerPolicyInterface.runTaskStatus.get(appName);
			AppScore appScore = appRes.get(appName);
			// In a round that must have scores, a task without one has its status node deleted and
			// is queued for removal without further checks.
			if (mustHaveEcScore&&appScore == null) {
				// 本轮必须有应用指标却没有，则删除资源任务
				JsonZkSerializer.delete(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName);
				delTaskNames.add(appName);
				continue;
			}
			// App-level usage is taken only from a score that lists at least one host. Memory is
			// converted from KB to bytes.
			if (appScore != null && !appScore.hosts.isEmpty()) {
				appStatus.cpuTime = appScore.cputime;
				appStatus.vmUseCpu = appScore.allCpu;
				appStatus.vmUseMemSize = appScore.allMem * 1024L;
				appStatus.vmUseMem = appScore.pmem;
			}
			{
				boolean allExited = true;
				// allExited starts true and is cleared by any host still running.
				for (String hostName : appStatus.hostResource.keySet()) {
					Map<String, Object> appHostStats = DeployAppStatusZkTracker.getAppStatus(appName,
							hostName);
					SchedulerResourcePo.TaskHostStatus taskHostS = appStatus.hostResource.get(hostName);
					AppHostScore appHostSc = appScore != null ? appScore.hosts.get(hostName) : null;
					// With no status on a host, its share is released only after 60 s without an
					// update to statusTime. Brief gaps in reporting therefore keep the
					// reservation.
					if (appHostStats == null || appHostStats.isEmpty()) {
						if (System.currentTimeMillis() - taskHostS.statusTime > 60000
								&& !taskHostS.released)
							releaseResources(appStatus, hostName);
					} else {
						Pair<String, String> _appHostStats = DeployAppStatusZkTracker.getAppStats(appName,
								hostName, appHostStats);
						// A host whose fall-check counter is above 3 is treated as not running,
						// even if its state reads running.
						int checkFallTimes = Convert.toInt(
								SysConfig.getMapValue(appHostStats, "State.checkFallTimes"), 0);
						// Running hosts get fresh per-host usage when a score exists. runTime is
						// measured from startTime to now, and endTime is reset to 0.
						if ("running".equals(_appHostStats.getFirst())&& checkFallTimes<=3) {
							allExited = false;
							taskHostS.endTime = 0;
							taskHostS.status = "running";
							if (appHostSc != null) {
								taskHostS.cpuTime = appHostSc.cputime;
								taskHostS.vmUseCpu = appHostSc.pcpu;
								taskHostS.vmUseMem = appHostSc.pmem;
								taskHostS.vmUseMemSize = appHostSc.rss * 1024L;
								taskHostS.statusTime = System.currentTimeMillis();
							}
							appStatus.status = "running";
							taskHostS.runTime = System.currentTimeMillis() - taskHostS.startTime;
							continue;
						}
						// Not running: endTime comes from the recorded exit time, and runTime is
						// derived from it.
						taskHostS.endTime = DeployAppStatusZkTracker.getAppExitTime(appHostStats);
						taskHostS.runTime = taskHostS.endTime - taskHostS.startTime;
						{
							// Process details are stored under the key appName + "PS". Any
							// non-zero exit code becomes the host and task result code; a code
							// that cannot be parsed becomes 1.
							Map<String, Object> appHPs = (Map<String, Object>) appHostStats
									.get(appName + "PS");
							if (appHPs != null) {
								// 取进程的非0退出码和错误信息
								String ErrorMsg = "";
								for (String psName : appHPs.keySet()) {
									Object obj = appHPs.get(psName);
									if (obj instanceof Map) {
										Map<String, Object> appPsInfo = (Map<String, Object>) obj;
										String pscode = SysConfig.getMapValue(appPsInfo, "ExitCode", "0");
										if (!"0".equals(pscode)) {
											taskHostS.resCode = Convert.toInt(pscode, 1);
											appStatus.resCode = taskHostS.resCode;
										}
										String error = SysConfig.getMapValue(appPsInfo, "Error", "");
										if (!error.isEmpty()) {
											ErrorMsg += ("psName:" + error);
										}
									}
								}
								if (!ErrorMsg.isEmpty())
									taskHostS.errMsg = ErrorMsg;
							}
						}
						// An exited host's share is released at once. The released flag keeps
						// later calls from subtracting it twice.
						if (!taskHostS.released) {
							// 已经退出的任务，立即移除占用资源
							releaseResources(appStatus, hostName);
						}
					}
				}
				// The task's endTime is the latest host endTime, and its error text joins every
				// host error as "host:message" lines.
				if (allExited) {
					appStatus.status = "exited";
					appStatus.errMsg = "";
					for (String hostName : appStatus.hostResource.keySet()) {
						SchedulerResourcePo.TaskHostStatus taskHostS = appStatus.hostResource
								.get(hostName);
						appStatus.endTime = Math.max(appStatus.endTime, taskHostS.endTime);
						if (!taskHostS.errMsg.isEmpty())
							appStatus.errMsg += (hostName + ":" + taskHostS.errMsg + "\n");
					}
					// An error message with result code 0 is turned into code 1, so a failed task
					// never reads as successful.
					if (!appStatus.errMsg.isEmpty() && appStatus.resCode == 0)
						appStatus.resCode = 1;
					appStatus.runTime = appStatus.endTime - appStatus.startTime;
				} else {
					// A task still running anywhere keeps endTime 0, and runTime keeps growing.
					appStatus.runTime = System.currentTimeMillis() - appStatus.startTime;
					appStatus.endTime = 0;
				}
			}
			// 更新队列
			{
				// Status goes to metrics type 13 and to the task's ZooKeeper node.
				Map<String, Object> hresMap = appStatus.toMap();
				MetricsOutputServer.add(13, appName, hresMap);
				JsonZkSerializer.updateZkData(
						SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, hresMap,
						2);
				// Any status other than running is removed after the loop.
				if (!"running".equals(appStatus.status)) {
					delTaskNames.add(appName);
				}
			}
		}
		if (!delTaskNames.isEmpty()) {
			// Removal runs under the policies' shared status lock.
			synchronized (SchedulerPolicyInterface.mutexStatus) {
				for (String appName : delTaskNames) {
					// Each removed task leaves the queue's running map, which is written with
					// update type 2. It then releases every host share; shares already released
					// are skipped by their flag.
					SchedulerResourcePo.TaskStatus appStatus = SchedulerPolicyInterface.runTaskStatus.remove(appName);
					SchedulerPolicyInterface que = queues.get(appStatus.queueName);
					if (que != null && que.runningTasks.containsKey(appName)) {
						que.runningTasks.remove(appName);
						que.updateTaskQueueToZk(2);
					}
					releaseResources(appStatus);
				}
			}
		}
	}

	/**
	 * 分配资源
	 * 
	 * @param taskInfo
	 * @param hostList
	 */
	public void assignTaskResources(SchedulerResourcePo.TaskInfo taskInfo, List<String> hostList) {
		// Adds the task's cores, memory and one task to each listed host record and to the queue's
		// entry for that host. It publishes each host and then the queue's whole host map. A host
		// without a record is logged and skipped for both.
		SchedulerPolicyInterface queue = queues.get(taskInfo.queueName);
		for (String hostName : hostList) {
			HostResource hostRes = clusterResource.get(hostName);
			if (hostRes == null) {
				LogUtils.error("主机不存在:" + hostName);
				continue;
			}
			// Each host is locked and published separately.
			synchronized (hostRes) {
				hostRes.assignCpuCore += taskInfo.cpuCore;
				hostRes.assignMemSize += taskInfo.memSize;
				hostRes.runTasks += 1;
				{// 更新zk
					Map<String, Object> hresMap = hostRes.toMap();
					MetricsOutputServer.add(9, hostRes.hostName,
							hresMap);
					JsonZkSerializer.updateZkData(
							SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE + "/" + hostRes.hostName,
							hresMap, 2);
				}
			}
			// The queue entry is locked on its own after the host lock is released, and its
			// modTime is stamped for the policy.
			HostQueueResource hostQueRes = queue.queueHostResource.get(hostName);
			synchronized (hostQueRes) {
				hostQueRes.modTime = System.currentTimeMillis();
				hostQueRes.assignCpuCore += taskInfo.cpuCore;
				hostQueRes.assignMemSize += taskInfo.memSize;
				hostQueRes.runTasks += 1;
			}
		}
		// 更新到zk
		{
			// The queue's host map goes to metrics type 12 and to the queue's resource node.
			synchronized (queue.queueHostResource) {
				MetricsOutputServer.add(12,
						taskInfo.queueName, queue.queueHostResource);
				JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_QUEUE_NODE + "/"
						+ taskInfo.queueName + "/resource", queue.queueHostResource,
						2);
			}
		}
	}

	/**
	 * Removes the task from its queue's running map, then releases its share on every host it
	 * used.
	 */
	public void releaseResources(SchedulerResourcePo.TaskStatus appStatus) {
		SchedulerPolicyInterface queue = queues.get(appStatus.queueName);
		// The running map is locked only for the removal itself.
		synchronized (queue.runningTasks) {
			queue.runningTasks.remove(appStatus.appName);
		}
		for (String hostName : appStatus.hostResource.keySet()) {
			releaseResources(appStatus, hostName);
		}
	}

	/**
	 * 释放资源
	 * 
	 * @param appStatus
	 * @param hostName
	 */
	public void releaseResources(SchedulerResourcePo.TaskStatus appStatus, String hostName) {
		// Releases one host's share of a task at most once. The released flag is set under the
		// status object's lock before any counter changes, so a concurrent or repeated call
		// returns early.
		SchedulerResourcePo.TaskHostStatus taskHostS = appStatus.hostResource.get(hostName);
		synchronized (taskHostS) {
			if (taskHostS.released)
				return;
			taskHostS.released = true;
		}
		// With no host record, only the flag changes, and the queue entry is left as is.
		SchedulerResourcePo.HostResource hostRes = clusterResource.get(hostName);
		if (hostRes == null) {
			return;
		}
		synchronized (hostRes) {
			hostRes.assignCpuCore -= appStatus.cpuCore;
			hostRes.assignMemSize -= appStatus.memSize;
			hostRes.runTasks -= 1;
			// Counters are clamped at zero, so a release after correction has already lowered them
			// cannot go negative. Example: 1 assigned core minus 2 gives 0.
			if (hostRes.assignCpuCore < 0)
				hostRes.assignCpuCore = 0;
			if (hostRes.assignMemSize < 0)
				hostRes.assignMemSize = 0;
			if (hostRes.runTasks < 0)
				hostRes.runTasks = 0;
			{// 更新zk
				Map<String, Object> hresMap = hostRes.toMap();
				MetricsOutputServer.add(9, hostRes.hostName,
						hresMap);
				JsonZkSerializer.updateZkData(
						SchedulerZkTracker.SCH_CLUSTER_RESOURCE_NODE + "/" + hostRes.hostName,
						hresMap, 2);
			}
		}
		{
			// The queue's entry for the host is decreased the same way, and the queue's resource
			// node is rewritten.
			SchedulerPolicyInterface queue = queues.get(appStatus.queueName);
			SchedulerResourcePo.HostQueueResource hostQueRes = queue.queueHostResource.get(hostName);
			synchronized (hostQueRes) {
				hostQueRes.modTime = System.currentTimeMillis();
				hostQueRes.assignCpuCore -= appStatus.cpuCore;
				hostQueRes.assignMemSize -= appStatus.memSize;
				hostQueRes.runTasks -= 1;
				if (hostQueRes.assignCpuCore < 0)
					hostQueRes.assignCpuCore = 0;
				if (hostQueRes.assignMemSize < 0)
					hostQueRes.assignMemSize = 0;
				if (hostQueRes.runTasks < 0)
					hostQueRes.runTasks = 0;
			}
			// 更新到zk
			{
				synchronized (queue.queueHostResource) {
					JsonZkSerializer.updateZkData(SchedulerZkTracker.SCH_QUEUE_NODE + "/"
							+ appStatus.queueName + "/resource", queue.queueHostResource,
							2);
				}

			}
		}
	}

	/**
	 * Deletes task-status nodes whose task ended longer ago than the policies' history retention
	 * time. Nodes with no data are deleted too.
	 */
	private void deleteTaskStatusZk() throws IOException {
		long logTime = SchedulerPolicyInterface.taskHisReservedTime;
		if (JsonZkSerializer.exists(SchedulerZkTracker.SCH_TASKSTATUS_NODE)) {
			List<String> appList = JsonZkSerializer.getChildren(
					SchedulerZkTracker.SCH_TASKSTATUS_NODE);
			for (String appName : appList) {
				Map<String, Object> appSts = JsonZkSerializer.getZkData(
						SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, Map.class,
						2);
				if (appSts == null) {
					JsonZkSerializer.delete(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName);
					continue;
				}
				long endTime = Convert.toLong(SysConfig.getMapValue(appSts, "endTime"), 0L);
				// An endTime of 0 marks a task that has not ended, and it is kept. Example: with a
				// 3600000 ms retention, a task that ended 3600001 ms ago is deleted.
				if (endTime > 0 && System.currentTimeMillis() - endTime > logTime) {
					JsonZkSerializer.delete(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName);
				}
			}
		}
	}

	/**
	 * Prefers the scores held in memory by the elastic calculation. Otherwise it reads each app's
	 * score node from ZooKeeper. The result maps app names to their latest scores.
	 */
	public Map<String, AppScore> getAppScores() {
		if (!DeployAppElasticCalc.lastAppScore.isEmpty()) {
			return DeployAppElasticCalc.lastAppScore;
		}
		String appScoreNode = ZkConstant.ELASTIC_PATH + "/appScore";

		Map<String, AppScore> appRes = new HashMap();
		// 获取应用的负载分
		List<String> apps = JsonZkSerializer.getChildren(appScoreNode);
		for (String appName : apps) {
			Map<String, Object> appScoreInfo = JsonZkSerializer.getZkData(appScoreNode + "/" + appName,
					Map.class, 2);
			if (appScoreInfo == null)
				continue;
			// 判断计算时间
			long stime = Convert.toLong(SysConfig.getMapValue(appScoreInfo, "time"), 0L);
			long nowTime = System.currentTimeMillis();
			// Scores older than 60 s are skipped, so a stale app counts as having no score, which
			// matters in rounds that require one.
			if ((nowTime - stime) > 60 * 1000)
				continue;
			appRes.put(appName, AppScore.convertAppScore(appScoreInfo));
		}
		return appRes;
	}

	/**
	 * Returns the in-memory host scores when present. Otherwise it builds the map from the hosts
	 * listed under the host alert node, taking each host's newest history entry or, failing that,
	 * its ZooKeeper score.
	 */
	public Map<String, HostScore> getHostScores() {
		if (DeployAppElasticCalc.lastHostScore != null) {
			return DeployAppElasticCalc.lastHostScore;
		}
		Map<String, HostScore> hostsRes = new HashMap();
		String hostAlertNode = ZkConstant.ELASTIC_PATH + "/hostalert";
		List<String> hosts = JsonZkSerializer.getChildren(hostAlertNode);
		for (String hostName : hosts) {
			HostScore hostRes = null;
			// The newest history entry is the last one in the list.
			if (!DeployAppElasticCalc.HostScoreHis.isEmpty()) {
				List<HostScore> hostHis = DeployAppElasticCalc.HostScoreHis.get(hostName);
				if (hostHis != null && !hostHis.isEmpty()) {
					hostRes = hostHis.get(hostHis.size() - 1);
				}
			}
			if (hostRes == null) {
				hostRes = DeployAppElasticCalc.getHostScoreFromZk(hostName);
			}
			if (hostRes != null)
				hostsRes.put(hostName, hostRes);
		}
		return hostsRes;
	}

	/**
	 * 申请资源，返回是否成功
	 * 
	 * @param taskInfo
	 * @param hostList
	 * @return
	 */
	boolean askTaskResource(SchedulerResourcePo.TaskInfo taskInfo, List<String> hostList) {
		// Admission for one task. The queue must have capacity, and every requested host must pass
		// checkHostResource. The resources are then booked and the policy runs the task, all under
		// mutexResource. Any failure, or an uninitialized scheduler, returns false with nothing
		// booked.
		if (inited) {
			synchronized (mutexResource) {
				try {
					SchedulerPolicyInterface queue = this.queues.get(taskInfo.queueName);
					// Passing true checks against the queue's maximum limits. The meaning of that
					// flag is set by the policy's own implementation.
					if (!queue.checkQueueResource(taskInfo, true)) {
						// 队列资源不足，暂不分配
						LogUtils.warn("队列可用资源不足,不能分配执行任务：" + taskInfo);
						return false;
					}
					// 检测主机资源详情
					for (String hostName : hostList) {
						if (!checkHostResource(hostName, taskInfo)) {
							// 主机可分配资源不足
							LogUtils.warn("主机可分配资源不足,不能分配执行任务：" + taskInfo);
							return false;
						}
					}
					// Resources are booked before runTask, so a concurrent check sees them at
					// once.
					this.assignTaskResources(taskInfo, hostList);
					// 运行
					SchedulerResourcePo.TaskStatus taskStatus = queue.runTask(taskInfo, hostList);
					LogUtils.info("runTask:" + taskStatus);
					return true;
				} catch (Throwable e) {
					LogUtils.error("", e);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 检查主机资源是否满足任务需求
	 * 
	 * @param hostName
	 * @param taskInfo
	 * @return
	 */
	private boolean checkHostResource(String hostName, TaskInfo taskInfo) {
		// A host qualifies when booking the task keeps both assigned cores and memory within its
		// limits, its measured CPU is at most hostVmCpuPerLimit, and its memory use is at most 90
		// percent.
		synchronized (mutexResource) {
			HostResource hostRes = clusterResource.get(hostName);
			// Example: a limit of 12, 10 cores assigned and a task needing 3 gives 13 > 12, so the
			// host is rejected.
			if (hostRes.assignCpuCore + taskInfo.cpuCore > hostRes.vmCpuCoreLimit)
				return false;
			if (hostRes.assignMemSize + taskInfo.memSize > hostRes.vmMemSizeLimit)
				return false;
			// cpu使用率大于hostVmCpuPerLimit%终止
			if (hostRes.vmUseCpu > hostVmCpuPerLimit)
				return false;
			// 内存使用率大于90%，终止
			if (hostRes.vmUseMem > 90)
				return false;
			return true;
		}
	}

	/**
	 * 检查集群资源是否符合任务最大需求
	 * 
	 * @param taskInfo
	 * @return
	 */
	public boolean checkClusterResource(TaskInfo taskInfo) {
		// True once runSize hosts pass checkHostResource. When runSize is 0 or less, the final
		// comparison returns true even if no host qualifies.
		List<String> chostRess = new ArrayList(clusterResource.keySet());
		int hostSize = 0;
		synchronized (mutexResource) {
			for (String hostName : chostRess) {
				if (this.checkHostResource(hostName, taskInfo)) {
					// 满足资源分配条件，计数
					hostSize++;
					// Returns as soon as enough hosts are found, without checking the rest.
					if (hostSize >= taskInfo.runSize)
						return true;
				}
			}
		}
		if (hostSize >= taskInfo.runSize)
			return true;
		return false;
	}

	/**
	 * checkQueueResource
	 * 
	 * @param policy
	 * @param taskInfo
	 * @return
	 */
	public boolean checkQueueResource(SchedulerPolicyInterface policy, TaskInfo taskInfo,
			boolean isMax) {
		// Counts hosts that pass checkHostResource and also leave room in this queue's entry.
		// isMax selects the queue's maximum limits; otherwise its reserved limits apply. True when
		// at least runSize hosts qualify.
		List<String> chostRess = new ArrayList(clusterResource.keySet());
		int hostSize = 0;
		synchronized (mutexResource) {
			for (String hostName : chostRess) {
				HostQueueResource hostQueRes = policy.queueHostResource.get(hostName);
				if (this.checkHostResource(hostName, taskInfo)) {
					// Example: a queue max of 6 cores with 5 assigned fits a 1-core task but not a
					// 2-core one.
					if (isMax) {
						if (hostQueRes.assignCpuCore + taskInfo.cpuCore <= hostQueRes.queueCpuMaxLimit
								&& hostQueRes.assignMemSize + taskInfo.memSize <= hostQueRes.queueMemMaxLimit)
							hostSize++;
					} else {
						if (hostQueRes.assignCpuCore + taskInfo.cpuCore <= hostQueRes.queueCpuReserved
								&& hostQueRes.assignMemSize + taskInfo.memSize <= hostQueRes.queueMemReserved)
							hostSize++;
					}
				}
			}
		}
		if (hostSize >= taskInfo.runSize)
			return true;
		return false;
	}

	/**
	 * 获取负载最低的runSize个主机
	 *
	 * @param taskInfo
	 * @return
	 */
	public List<String> getAppHostsMinLoadavgHost(TaskInfo taskInfo) {
		// Picks runSize distinct hosts, one per round. Each round takes the host with the lowest
		// positive load average among hosts that pass the task's host filter, carry the app, and
		// are not yet chosen.
		List<String> res = new ArrayList();
		Map<String, String> resMap = new HashMap();
		// / 找到应用所在主机列表
		List<String> appHostLists = master.zkAppsTracker.getAppHosts(taskInfo.appName);
		List<String> chostRess = new ArrayList(clusterResource.keySet());
		// Each round adds exactly one entry, so the loop ends after runSize rounds even when no
		// host qualifies. In that case the added entry is the empty name.
		while (res.size() < taskInfo.runSize) {
			double loadAvg = 99999;
			String minHostName = "";
			// 取负载最低的不在appSize里面的主机
			for (String hostName : chostRess) {
				if (!taskInfo.checkHost(hostName)) {
					continue;
				}
				HostResource hostRes = clusterResource.get(hostName);
				// Hosts with a load average of 0 or less are never chosen. The first pass also
				// requires enough resources for the task.
				if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg && !resMap.containsKey(hostName)
						&& appHostLists.contains(hostName)) {
					// 满足资源条件最低负载的
					if (!this.checkHostResource(hostName, taskInfo))
						continue;
					loadAvg = hostRes.vmLoadAvg;
					minHostName = hostName;
				}
			}
			// When no host has enough resources, a second pass picks the least-loaded eligible
			// host regardless of resources.
			if (minHostName.isEmpty()) {
				// 重新对压力较少的主机进行排序
				for (String hostName : chostRess) {
					if (!taskInfo.checkHost(hostName)) {
						continue;
					}
					HostResource hostRes = clusterResource.get(hostName);
					if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg
							&& !resMap.containsKey(hostName) && appHostLists.contains(hostName)) {
						// 最低负载的
						loadAvg = hostRes.vmLoadAvg;
						minHostName = hostName;

					}
				}
			}
			// Recording the name stops it from being picked again in later rounds.
			resMap.put(minHostName, minHostName);
			res.add(minHostName);
		}
		return res;
	}

	/**
	 * 获取目前应用最少执行任务的主机
	 * 
	 * @param taskInfo
	 * @return
	 */
	public List<String> getAppHostAppNumMinTaskHost(TaskInfo taskInfo) {
		// Chooses runSize hosts carrying the app, preferring hosts that run the fewest apps. Ties
		// between hosts with enough resources are broken by the lowest positive load average.
		List<String> res = new ArrayList();
		Map<String, String> resMap = new HashMap();
		Map<String, Integer> appHostAppNums = new HashMap<String, Integer>();
		// 找到应用所在主机列表
		List<String> appHostLists = master.zkAppsTracker.getAppHosts(taskInfo.appName);
		List<String> chostRess = new ArrayList(clusterResource.keySet());
		// The app counts come from the app tracker, once, before selection starts. Hosts chosen in
		// earlier rounds do not raise them.
		for (String hostName : chostRess) {
			List<String> apps = master.zkAppsTracker.getHostRunningApps(hostName);
			appHostAppNums.put(hostName, apps.size());
		}
		while (res.size() < taskInfo.runSize) {
			int runningSize = 99999;
			String minHostName = "";
			List<String> minHosts = new ArrayList();
			// 取负载最低的不在appSize里面的主机
			for (String hostName : chostRess) {
				if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
						|| !appHostLists.contains(hostName))
					continue;
				// A smaller count resets the candidate list and lowers runningSize even if this
				// host fails the resource check. Only hosts passing the check become candidates.
				if (runningSize > appHostAppNums.get(hostName)) {
					minHosts.clear();
					runningSize = appHostAppNums.get(hostName);
					if (this.checkHostResource(hostName, taskInfo)) {
						minHostName = hostName;
						minHosts.add(minHostName);
					}
				} else if (runningSize == appHostAppNums.get(hostName)) {
					if (this.checkHostResource(hostName, taskInfo)) {
						// 应用执行数相同，加入预选主机
						minHosts.add(hostName);
					}
				}
			}
			// 在预选主机中，找找到资源满足，负载最低的
			if (minHosts.size() > 1) {
				// With several tied candidates, the lowest positive load average wins. If all are
				// 0, the earlier choice stands.
				double loadAvg = 99999;
				// 取负载最低的不在appSize里面的主机
				for (String hostName : minHosts) {
					HostResource hostRes = clusterResource.get(hostName);
					if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg) {
						loadAvg = hostRes.vmLoadAvg;
						minHostName = hostName;
					}
				}
			}
			// 目前集群都已经不满足资源情况
			if (minHostName.isEmpty()) {
				// 取运行任务数最少
				for (String hostName : chostRess) {
					// The fallback pass compares counts with the runningSize left by the first
					// pass and ignores resource checks.
					if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
							|| !appHostLists.contains(hostName))
						continue;
					if (runningSize >= appHostAppNums.get(hostName))
						continue;
					runningSize = appHostAppNums.get(hostName);
					minHostName = hostName;
				}
			}
			resMap.put(minHostName, minHostName);
			res.add(minHostName);
		}
		return res;
	}

	/**
	 * 取全队列任务最小的runsize个排序主机名
	 * 
	 * @param taskInfo
	 * @return
	 */
	public List<String> getAllQueueMinTaskHost(TaskInfo taskInfo) {
		// Same selection as getAppHostAppNumMinTaskHost, but it ranks hosts by the scheduler's own
		// running task count, summed across all queues.
		List<String> res = new ArrayList();
		// / 找到应用所在主机列表
		List<String> appHostLists = master.zkAppsTracker.getAppHosts(taskInfo.appName);
		Map<String, String> resMap = new HashMap();
		Map<String, Integer> appHostAppNums = new HashMap();
		List<String> chostRess = new ArrayList(clusterResource.keySet());
		// The counts are a snapshot taken before selection, so hosts picked in earlier rounds keep
		// their original counts.
		for (String hostName : chostRess) {
			HostResource hostRes = clusterResource.get(hostName);
			appHostAppNums.put(hostName, hostRes.runTasks);
		}
		while (res.size() < taskInfo.runSize) {
			int runningSize = 99999;
			String minHostName = "";
			List<String> minHosts = new ArrayList();
			// 取负载最低的不在appSize里面的主机
			for (String hostName : chostRess) {
				if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
						|| !appHostLists.contains(hostName))
					continue;
				if (runningSize > appHostAppNums.get(hostName)) {
					minHosts.clear();
					runningSize = appHostAppNums.get(hostName);
					if (this.checkHostResource(hostName, taskInfo)) {
						minHostName = hostName;
						minHosts.add(minHostName);
					}
				} else if (runningSize == appHostAppNums.get(hostName)) {
					if (this.checkHostResource(hostName, taskInfo)) {
						// 应用执行数相同，加入预选主机
						minHosts.add(hostName);
					}
				}
			}
			// 在预选主机中，找找到资源满足，负载最低的
			if (minHosts.size() > 1) {
				// Ties are broken by the lowest positive load average among candidates with enough
				// resources.
				double loadAvg = 99999;
				// 取负载最低的不在appSize里面的主机
				for (String hostName : minHosts) {
					HostResource hostRes = clusterResource.get(hostName);
					if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg) {
						loadAvg = hostRes.vmLoadAvg;
						minHostName = hostName;
					}
				}
			}
			if (minHostName.isEmpty()) {
				// 取运行任务数最少
				for (String hostName : chostRess) {
					// The fallback ignores resources and compares with the runningSize left by the
					// first pass.
					if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
							|| !appHostLists.contains(hostName))
						continue;
					if (runningSize >= appHostAppNums.get(hostName))
						continue;
					runningSize = appHostAppNums.get(hostName);
					minHostName = hostName;
				}
			}
			resMap.put(minHostName, minHostName);
			res.add(minHostName);
		}
		return res;
	}

	/**
	 * 取队列的任务最小的runsize个排序主机名
	 * 
	 * @return
	 */
	public List<String> getQueueMinTaskHost(TaskInfo taskInfo) {
		// Same selection again, but it ranks hosts by this queue's running task count and
		// considers only hosts that have an entry in the queue's host map.
		List<String> res = new ArrayList();
		// 找到应用所在主机列表
		List<String> appHostLists = master.zkAppsTracker.getAppHosts(taskInfo.appName);
		Map<String, String> resMap = new HashMap();
		Map<String, Integer> appHostAppNums = new HashMap();
		SchedulerPolicyInterface queue = queues.get(taskInfo.queueName);
		// The host set comes from the queue's map, not the cluster map. Load averages are still
		// read from cluster records.
		List<String> chostRess = new ArrayList(queue.queueHostResource.keySet());
		for (String hostName : chostRess) {
			// 任务最少的不在appSize里面的主机
			HostQueueResource hostRes = queue.queueHostResource.get(hostName);
			// Counts are this queue's task counts per host, not the whole cluster's.
			appHostAppNums.put(hostName, hostRes.runTasks);
		}
		while (res.size() < taskInfo.runSize) {
			int runningSize = 99999;
			String minHostName = "";
			List<String> minHosts = new ArrayList();
			// 取负载最低的不在appSize里面的主机
			for (String hostName : chostRess) {
				if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
						|| !appHostLists.contains(hostName))
					continue;
				if (runningSize > appHostAppNums.get(hostName)) {
					minHosts.clear();
					runningSize = appHostAppNums.get(hostName);
					if (this.checkHostResource(hostName, taskInfo)) {
						minHostName = hostName;
						minHosts.add(minHostName);
					}
				} else if (runningSize == appHostAppNums.get(hostName)) {
					// 应用执行数相同，加入预选主机
					if (this.checkHostResource(hostName, taskInfo)) {
						minHosts.add(hostName);
					}
				}
			}
			// 在预选主机中，找找到资源满足，负载最低的
			if (minHosts.size() > 1) {
				double loadAvg = 99999;
				// 取负载最低的不在appSize里面的主机
				for (String hostName : minHosts) {
					HostResource hostRes = clusterResource.get(hostName);
					if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg) {
						loadAvg = hostRes.vmLoadAvg;
						minHostName = hostName;
					}
				}
			}
			if (minHostName.isEmpty()) {
				// 取运行任务数最少
				for (String hostName : chostRess) {
					if ((!taskInfo.checkHost(hostName)) || resMap.containsKey(hostName)
							|| !appHostLists.contains(hostName))
						continue;
					if (runningSize >= appHostAppNums.get(hostName))
						continue;
					runningSize = appHostAppNums.get(hostName);
					minHostName = hostName;
				}
			}
			resMap.put(minHostName, minHostName);
			res.add(minHostName);
		}
		return res;
	}

	/**
	 * 删除运行中或等待中的任务
	 * 
	 * @param appName
	 * @return
	 * @throws IOException
	 */
	public static TaskStatus removeTaskFromQueue(String appName) throws IOException {
		// Looks for the task among running statuses first, then among the queues' waiting tasks.
		// It delegates removal to the queue that owns it.
		if (appName.isEmpty())
			throw new IOException("appName is null");
		TaskStatus taskStatus = SchedulerPolicyInterface.runTaskStatus.get(appName);
		if (taskStatus != null) {
			// A running status without a queue name takes it, and the load type, from whichever
			// queue lists the task as running.
			if (taskStatus.queueName==null||taskStatus.queueName.isEmpty()) {
				for (String queueName : queues.keySet()) {
					SchedulerPolicyInterface que = queues.get(queueName);
					if (que.runningTasks.containsKey(appName)) {
						TaskInfo task = que.runningTasks.get(appName);
						taskStatus.queueName = task.queueName;
						taskStatus.schResLoadType = task.schResLoadType;
						break;
					}
				}
			}
			return removeTaskFromQueue(appName, taskStatus.queueName);
		} else {
			// A task that is not running is looked up in each queue's waiting map.
			for (String queueName : queues.keySet()) {
				if (queues.get(queueName).taskQueueMap.containsKey(appName))
					return removeTaskFromQueue(appName, queueName);
			}
			// Found in neither place: the caller gets an IOException.
			throw new IOException("appName is null running");
		}
	}

	/**
	 * 删除队列中任务
	 * 
	 * @param appName
	 * @param queueName
	 * @return
	 * @throws IOException
	 */
	public static TaskStatus removeTaskFromQueue(String appName, String queueName)
			throws IOException {
		// Waits up to 10 s, polling every 100 ms, for the scheduler to be initialized. It then
		// lets the policy remove the task; if still uninitialized, it throws.
		SchedulerPolicyInterface queue = queues.get(queueName);
		long waitTime = System.currentTimeMillis();
		do {
			if (inited) {
				// Taking mutexResource here blocks until any admission or correction holding it
				// has finished before removal starts.
				synchronized (mutexResource) {
					LogUtils.info("stop task:" + appName);
				}
				return queue.removeTaskFromQueue(appName);
			} else {
				ToolUtil.sleep(100);
			}
		} while (System.currentTimeMillis() - waitTime <= 10000);
		throw new IOException("服务不可用");
	}

	/**
	 * Same as the full overload, with expand set to false.
	 */
	public static List<TaskStatus> addTaskToQueue(List<String> appNames, String queueName,
			String schResLoadType, int runSize, List<String> hostList, int cpuCore, long memSize)
			throws IOException {
		return addTaskToQueue(appNames, queueName, schResLoadType, runSize, hostList, cpuCore,
				memSize, false);
	}

	public static List<TaskStatus> addTaskToQueue(List<String> appNames, String queueName,
			String schResLoadType, int runSize, List<String> hostList, int cpuCore, long memSize,
			boolean expand) throws IOException {
		List<TaskStatus> res = new ArrayList<>();
		// A null or empty queue name falls back to "default".
		queueName = queueName != null && !queueName.isEmpty() ? queueName
				: "default";
		SchedulerPolicyInterface que = queues.get(queueName);
		if (que == null) {
			throw new IOException("queue " + queueName + " not exists");
		}
		// All apps are validated before any is submitted, so one bad name rejects the whole batch
		// with nothing queued.
		for (String appName : appNames) {
			checkTaskinfo(appName, queueName, schResLoadType, runSize, hostList, cpuCore, memSize,
					expand);
		}
		for (String appName : appNames) {
			res.add(addTaskToQueue(appName, queueName, schResLoadType, runSize, hostList, cpuCore,
					memSize, expand));
		}
		return res;
	}

	/**
	 * Same as the full overload, with expand set to false.
	 */
	public static TaskStatus addTaskToQueue(String appName, String queueName, String schResLoadType,
			int runSize, List<String> hostList, int cpuCore, long memSize) throws IOException {
		return addTaskToQueue(appName, queueName, schResLoadType, runSize, hostList, cpuCore,
				memSize, false);
	}

	/**
	 * Validates the request and submits one TaskInfo to the queue's policy. It returns whatever
	 * status the policy reports.
	 */
	public static TaskStatus addTaskToQueue(String appName, String queueName, String schResLoadType,
			int runSize, List<String> hostList, int cpuCore, long memSize, boolean expand)
			throws IOException {
		queueName = queueName != null && !queueName.isEmpty() ? queueName
				: "default";
		// Validation repeats here because this overload can be called directly.
		checkTaskinfo(appName, queueName, schResLoadType, runSize, hostList, cpuCore, memSize,
				expand);
		SchedulerPolicyInterface que = queues.get(queueName);
		return que.submitTask(new TaskInfo(appName, queueName, schResLoadType, runSize, hostList,
				cpuCore, memSize, expand));
	}

	/**
	 * Throws ParamsException for the first unmet condition. The checks are: the scheduler is
	 * initialized, the queue exists, the app exists, a swarm service has a manager host, the app
	 * is installed unless expanding, and there are enough cluster and app hosts for runSize.
	 */
	public static void checkTaskinfo(String appName, String queueName, String schResLoadType,
			int runSize, List<String> hostList, int cpuCore, long memSize, boolean expand)
			throws IOException {
		if (!inited) {
			throw new ParamsException("scheduler not inited");
		}
		SchedulerPolicyInterface que = queues.get(queueName);
		if (que == null) {
			throw new ParamsException("queue " + queueName + " not exists");
		}

		// Reads the manager host through the current instance, so this assumes schService is set.
		ClusterConfigPo.HostPO mhost = schService.master.zkDaemonNodesTracker.getManagerHost();
		AppRolePO app = schService.master.zkAppsTracker.getAppPo(appName);
		if (app == null) {
			throw new ParamsException("app not exists in app pool:" + appName);
		}
		if (app.isSwarmService && mhost == null) {
			throw new ParamsException("There is currently no docker swarm management master node");
		}
		// When expanding, the app does not need to be installed yet.
		if (!schService.master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
				.containsKey(appName) && !expand) {
			throw new ParamsException(appName + " not installed ");
		}
		// runSize is checked against both the tracker's host list and the hosts known to the
		// scheduler.
		if (schService.master.zkClusterNodeTracker.getHostList().size() < runSize) {
			throw new ParamsException(" The number of cluster hosts is less than the number to be executed");
		}
		if(runSize>clusterResource.size()){
			throw new ParamsException(" The number of cluster hosts is less than the number to be executed");
		}
		// When expanding, the app may run on fewer hosts than runSize.
		if (app.hosts.size() < runSize && !expand) {
			throw new ParamsException(" The number of " + appName + " hosts installed is less than the number to be executed");
		}
	}

	/**
	 * 判断任务容器或应用是否正在监控
	 * 
	 * @param appName
	 * @return
	 */
	public static boolean needMonitor(String appName) {
		// Checks across all hosts.
		return needMonitor(appName, null);
	}

	/**
	 * On the master, a task counts as monitored when it is waiting in a queue or running, and on
	 * the given host when one is named. Elsewhere the answer comes from the task-status node in
	 * ZooKeeper.
	 */
	public static boolean needMonitor(String appName, String hostName) {
		// Only the master holds the in-memory queues and statuses.
		if (DaemonMaster.master.isMaster()) {
			if (!SchedulerPolicyInterface.runTaskStatus.containsKey(appName)) {
				for (String queueName : queues.keySet()) {
					SchedulerPolicyInterface que = queues.get(queueName);
					if (que.taskQueueMap.containsKey(appName)) {
						TaskInfo in = que.taskQueueMap.get(appName);
						if (hostName == null || in.hostList.contains(hostName)) {
							return true;
						}
					}
				}
			} else {
				TaskStatus ts = SchedulerPolicyInterface.runTaskStatus.get(appName);
				if (hostName == null || ts.hostResource.containsKey(hostName)) {
					return true;
				}
			}
		} else {
			// Other nodes consider a task monitored while its status node exists and it has not
			// ended more than 60 s ago. A node with no data is deleted and counts as not
			// monitored.
			if (JsonZkSerializer.exists(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName)) {
				Map<String, Object> appSts = (Map<String, Object>) JsonZkSerializer.getZkData(
						SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, Map.class,
						2);
				if (appSts == null) {
					JsonZkSerializer.delete(SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName);
					return false;
				}
				long endTime = Convert.toLong(SysConfig.getMapValue(appSts, "endTime"), 0L);
				if (endTime > 0 && System.currentTimeMillis() - endTime > 60 * 1000) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * On the master it returns the running status, or a status built from the waiting task and
	 * marked "waiting", or null. Other nodes read and convert the ZooKeeper status node.
	 */
	public static TaskStatus getRunningTaskStatus(String appName) {
		if (DaemonMaster.master.isMaster()) {
			if (SchedulerPolicyInterface.runTaskStatus.containsKey(appName)) {
				return SchedulerPolicyInterface.runTaskStatus.get(appName);
			} else {
				for (String queueName : queues.keySet()) {
					SchedulerPolicyInterface que = queues.get(queueName);
					if (que.taskQueueMap.containsKey(appName)) {
						TaskInfo task = que.taskQueueMap.get(appName);
						// A waiting task has no status record, so one is built fresh on each call.
						TaskStatus ts = new TaskStatus(task);
						ts.status = "waiting";
						return ts;
					}
				}
			}
		} else {
			Map<String, Object> taskInfo = (Map<String, Object>) JsonZkSerializer.getZkData(
					SchedulerZkTracker.SCH_TASKSTATUS_NODE + "/" + appName, Map.class,
					2);
			TaskStatus taskStatus = SchedulerResourcePo.TaskStatus.convertToTaskStatus(taskInfo);
			return taskStatus;
		}
		return null;
	}
	/**
	 * Apps waiting for expansion, in request order.
	 */
	static LinkedList<String> expandQueue = new LinkedList();
	/**
	 * Target host count for each waiting app. The key also blocks duplicate requests while the app
	 * is queued.
	 */
	static Map<String, Integer> expandQueueMap = new HashMap<String, Integer>();
	static String expandingAppname = "";

	/**
	 * At most one expansion thread is kept here; the thread clears this field when it ends.
	 */
	static AppExpandThread expandThread = null;

	/**
	 * Queues an app for expansion to hostSize hosts. Requests for apps already queued, or already
	 * on enough hosts, are ignored.
	 */
	public void expandApp(String appName, int hostSize) {
		synchronized (expandQueueMap) {
			if (expandQueueMap.containsKey(appName))
				return;
			AppRolePO appPo = this.master.zkAppsTracker.getAppPo(appName);
			// Example: an app on 3 hosts asked for 3 or fewer hosts is ignored.
			if (appPo.hosts.size() >= hostSize)
				return;
			expandQueueMap.put(appName, hostSize);
			expandQueue.add(appName);
			// When expansion is disabled, the request stays queued without a thread starting.
			if (expandThread == null&&enableExpand) {
				expandThread = new AppExpandThread();
				expandThread.setDaemon(true).setName("expandThread").start();
			}
		}
	}

	/**
	 * Drains the expansion queue. For each app it picks the least-loaded hosts not yet carrying
	 * the app until the target count is reached, and installs the app on the new ones only.
	 */
	public static class AppExpandThread extends HasThread {
		public void run() {
			try {
				// Stops when the queue is empty or the dispatch loop is not running.
				while (isRunning && !expandQueue.isEmpty()) {
					String appName = "";
					int hostSize = 0;
					// The app name and its target are taken together under the map lock, so
					// expandApp sees a consistent pair.
					synchronized (expandQueueMap) {
						appName = expandQueue.removeFirst();
						hostSize = expandQueueMap.remove(appName);
					}
					DaemonMaster master = DaemonMaster.master;
					AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
					// / 找到应用所在主机列表
					List<String> appHostLists = appPo.hosts;
					// The selection starts from the current hosts, so only the missing count is
					// added.
					List<String> res = new ArrayList(appHostLists);
					Map<String, String> resMap = new HashMap();
					for (String hostName : appHostLists) {
						resMap.put(hostName, hostName);
					}
					List<String> chostRess = new ArrayList(clusterResource.keySet());
					// Each round adds one host with the lowest positive load average that is not
					// yet used. Example: hosts at 2.0, 0.5 and 1.0 are added in the order 0.5,
					// 1.0, 2.0.
					while (res.size() < hostSize) {
						double loadAvg = 99999;
						String minHostName = "";
						// 取负载最低的不在appSize里面的主机
						for (String hostName : chostRess) {
							HostResource hostRes = clusterResource.get(hostName);
							if (hostRes.vmLoadAvg > 0 && hostRes.vmLoadAvg < loadAvg
									&& !resMap.containsKey(hostName)) {
								loadAvg = hostRes.vmLoadAvg;
								minHostName = hostName;
							}
						}
						resMap.put(minHostName, minHostName);
						res.add(minHostName);
					}
					// Removing the existing hosts leaves only the newly chosen ones for
					// installation.
					res.removeAll(appHostLists);
					try {
						DeployAppElasticTask.installAppToHost(master, appName, res, null, null);
					}catch (Throwable e){
						LogUtils.error("自动扩容应用"+appName+"到主机数"+hostSize+" 安装新主机"+res+" 失败",e);
					}
				}
			} catch (Throwable e) {
				LogUtils.error("", e);
			} finally {
				// Cleared however the thread ends, so a later expandApp can start a new thread.
				expandThread = null;
			}
		}
	}
}
