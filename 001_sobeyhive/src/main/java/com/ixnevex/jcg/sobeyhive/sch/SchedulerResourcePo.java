/*
 * Plain data holders for the scheduler. Each nested class except HostBase turns itself into a
 * String-keyed map with toMap and is rebuilt from such a map by a static converter, so the same
 * fields can move between objects and maps or serialized text. HostResource holds a host's limits,
 * measured usage and what has been assigned to it. HostQueueResource wraps one HostResource with
 * one queue's share of that host. TaskInfo is a submitted request, and TaskStatus is its running
 * state, holding one TaskHostStatus per host name. Doubles are written as strings through the
 * shared dnf format, and times as epoch milliseconds, often beside a DateUtils text copy.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.utils.Convert;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SchedulerResourcePo {

    /**
     * Shared by every toMap here: it writes at least one integer digit and at most two decimals,
     * dropping trailing zeros. So 0.456 becomes "0.46", 3.0 becomes "3" and 12.5 stays "12.5".
     */
    static DecimalFormat dnf = new DecimalFormat("#0.##");

    /**
     * Host facts shared with HostResource; this class has no map conversion of its own, and
     * HostResource.toMap and convertToHostResource write and read these fields under their own
     * names.
     */
    public static class HostBase {
        /**
         * 主机名
         */
        public String hostName;
        /**
         * 虚拟机CPU核数限制
         */
        public int vmCpuCoreLimit;
        /**
         * 虚拟机内存限制
         */
        public long vmMemSizeLimit;
        /**
         * 虚拟机内存大小
         */
        public long vmTotalMem;
        /**
         * 虚拟机负载
         */
        public double vmLoadAvg;

        /**
         * 虚拟机CPU使用率
         */
        public double vmUseCpu;
        /**
         * 虚拟机Mem使用率
         */
        public double vmUseMem;
        /**
         * 虚拟机Mem使用值
         */
        public long vmUseMemSize;
    }

    /**
     * 应用主机资源
     */
    public static class HostResource extends HostBase {
        /**
         * 已经分配CPU核数
         */
        public int assignCpuCore = 0;
        /**
         * 已经分配内存大小
         */
        public long assignMemSize = 0;

        /**
         * 已经分配进程数
         */
        public int runTasks = 0;

        /**
         * Fields start at their Java defaults or at the zero counters above; convertToHostResource
         * fills them.
         */
        public HostResource() {
        }

        /**
         * Builds a new map on each call, so callers may add keys to it, as HostQueueResource.toMap
         * does. Both time entries are read from the clock at call time and are not stored in the
         * object. The three doubles go in as dnf strings, while counts and sizes stay numeric.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> toMap() {
            Map<String, Object> took = new HashMap<String, Object>();
            took.put("time", System.currentTimeMillis());
            took.put("timeStr", System.currentTimeMillis());
            took.put("hostName", hostName);
            took.put("vmCpuCoreLimit", vmCpuCoreLimit);
            took.put("vmMemSizeLimit", vmMemSizeLimit);
            took.put("vmTotalMem", vmTotalMem);
            took.put("vmLoadAvg", dnf.format(vmLoadAvg));
            took.put("vmUseCpu", dnf.format(vmUseCpu));
            took.put("vmUseMem", dnf.format(vmUseMem));
            took.put("vmUseMemSize", vmUseMemSize);

            took.put("assignCpuCore", assignCpuCore);
            took.put("assignMemSize", assignMemSize);
            took.put("runTasks", runTasks);
            return took;
        }

        @Override
        public String toString() {
            // Uses the HashMap's own text form, so the order of keys is not fixed.
            return toMap().toString();
        }

        public static HostResource convertToHostResource(Map<String, Object> took) {
            HostResource host = new HostResource();
            host.hostName = Convert.toString(took.get("hostName"), "");
            host.vmCpuCoreLimit = Convert.toInt(took.get("vmCpuCoreLimit"), 0);
            host.vmMemSizeLimit = Convert.toLong(took.get("vmMemSizeLimit"), 0l);
            host.vmTotalMem = Convert.toLong(took.get("vmTotalMem"), 0l);
            host.vmLoadAvg = Convert.toDouble(took.get("vmLoadAvg"), 0d);
            host.vmUseCpu = Convert.toDouble(took.get("vmUseCpu"), 0d);
            host.vmUseMem = Convert.toDouble(took.get("vmUseMem"), 0d);
            host.vmUseMemSize = Convert.toLong(took.get("vmUseMemSize"), 0l);

            host.assignCpuCore = Convert.toInt(took.get("assignCpuCore"), 0);
            host.assignMemSize = Convert.toLong(took.get("assignMemSize"), 0l);
            host.runTasks = Convert.toInt(took.get("runTasks"), 0);
            return host;
        }

    }

    /**
     * One queue's share of one host: the counters here are per queue, while the wrapped hostRes
     * keeps the host-wide totals and usage. hostRes has no default and is set by
     * convertToHostQueueResource; toMap and toString dereference it, so an instance with a null
     * hostRes throws NullPointerException there.
     */
    public static class HostQueueResource  {
        HostResource hostRes;
        /**
         * 已经分配CPU核数
         */
        public int assignCpuCore = 0;
        /**
         * 已经分配内存大小
         */
        public long assignMemSize = 0;

        /**
         * 已经分配进程数
         */
        public int runTasks = 0;


        /**
         * 队列中最小使用CPU核数
         */
        public int queueCpuReserved;
        /**
         * 队列中最大使用CPU核数
         */
        public int queueCpuMaxLimit;
        /**
         * 队列中最小使用内存大小
         */
        public long queueMemReserved;
        /**
         * 队列中最大使用内存大小
         */
        public long queueMemMaxLimit;

        /**
         * Set once when the object is built and not updated here; convertToHostQueueResource does
         * not restore it, so a rebuilt instance carries its rebuild time.
         */
        public long modTime = System.currentTimeMillis();


        /**
         * Starts from the host's map and adds the queue counters under queue-prefixed keys, so
         * queueAssignCpuCore sits beside the host-wide assignCpuCore instead of replacing it.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> toMap() {
            Map<String, Object> took = hostRes.toMap();
            took.put("queueAssignCpuCore", assignCpuCore);
            took.put("queueAssignMemSize", assignMemSize);
            took.put("queueRunTasks", runTasks);
            took.put("queueCpuReserved", queueCpuReserved);
            took.put("queueCpuMaxLimit", queueCpuMaxLimit);
            took.put("queueMemReserved", queueMemReserved);
            took.put("queueMemMaxLimit", queueMemMaxLimit);
            took.put("modTimeStr", DateUtils.format(modTime));
            took.put("modTime", modTime);
            return took;
        }

        /**
         * Shorter than toMap: only the host name is taken from hostRes, without its usage figures,
         * and the result is a string made by JsonZkSerializer rather than a map.
         */
        @SuppressWarnings("unchecked")
        @Override
        public String toString() {
            Map<String, Object> took = new HashMap<String, Object>();
            took.put("hostName", hostRes.hostName);

            took.put("queueAssignCpuCore", assignCpuCore);
            took.put("queueAssignMemSize", assignMemSize);
            took.put("queueRunTasks", runTasks);
            took.put("queueCpuReserved", queueCpuReserved);
            took.put("queueCpuMaxLimit", queueCpuMaxLimit);
            took.put("queueMemReserved", queueMemReserved);
            took.put("queueMemMaxLimit", queueMemMaxLimit);
            took.put("modTimeStr", DateUtils.format(modTime));
            took.put("modTime", modTime);
            return JsonZkSerializer.serializes(took);
        }

        /**
         * Links the given host and reads only the three counters, using the unprefixed keys
         * assignCpuCore, assignMemSize and runTasks. A null map leaves them at 0; the reserve and
         * limit fields are not read here and stay 0.
         */
        public static HostQueueResource convertToHostQueueResource(HostResource hostRes, Map<String, Object> took) {
            HostQueueResource hostQueRes = new HostQueueResource();
            hostQueRes.hostRes = hostRes;
            if (took != null) {
                hostQueRes.assignCpuCore = Convert.toInt(took.get("assignCpuCore"), 0);
                hostQueRes.assignMemSize = Convert.toLong(took.get("assignMemSize"), 0l);
                hostQueRes.runTasks = Convert.toInt(took.get("runTasks"), 0);
            }
            return hostQueRes;
        }
    }


    /**
     * 任务提交参数
     */
    public static class TaskInfo {
        /**
         * 任务ID
         */
        public String taskId = UUID.randomUUID().toString();
        /**
         * 应用名称
         */
        public String appName;
        /**
         * 主机列表，为空表示不限主机范围
         */
        public List<String> hostList;
        /**
         * 队列名称
         */
        public String queueName;
        /**
         * 调度器负载类型
         * clusterLoadAvg 集群负载均衡
         * clusterAppNum 集群应用个数均衡
         * clusterQueueTaskNum 集群应用队列个数均衡
         * queueTaskNum 应用队列中应用个数均衡
         * appHostLoadAvg 应用主机间负载均衡
         * appHostAppNum 应用主机间应用个数均衡
         */
        public String schResLoadType;
        /**
         * 运行任务数
         */
        public int runSize;
        /**
         * 平均每个任务的CPU核数
         */
        public int cpuCore;
        /**
         * 任务所需内存大小
         */
        public long memSize;

        /**
         * 任务提交时间
         */
        public long submitTime = System.currentTimeMillis();

        /**
         * 是否允许扩展应用主机
         */
        public boolean expand = false;

        public TaskInfo(String appName, String queueName, String schResLoadType, int runSize, List<String> hostList, int cpuCore, long memSize, boolean expand) {
            // Any load type outside the six listed, including the empty string, is replaced by
            // clusterLoadAvg; for example "roundRobin" is stored as clusterLoadAvg. Comparing from
            // the literal side makes null fail all six checks instead of throwing.
            if (!"clusterLoadAvg".equals(schResLoadType)
                    && !"clusterAppNum".equals(schResLoadType)
                    && !"clusterQueueTaskNum".equals(schResLoadType)
                    && !"queueTaskNum".equals(schResLoadType)
                    && !"appHostLoadAvg".equals(schResLoadType)
                    && !"appHostAppNum".equals(schResLoadType)
                    ) schResLoadType = "clusterLoadAvg";
            this.appName = appName;
            // The list is kept by reference, so later changes made by the caller show up in
            // checkHost.
            this.hostList = hostList;
            this.queueName = queueName;
            this.schResLoadType = schResLoadType;
            this.runSize = runSize;
            this.cpuCore = cpuCore;
            this.memSize = memSize;
            this.expand = expand;
        }

        /**
         * 检测执行任务主机名是否允许存在
         *
         * @param hostName
         * @return true 运行的主机名允许
         */
        public boolean checkHost(String hostName) {
            // A null or empty list means no host restriction, so every name passes; otherwise the
            // match is exact, and "node1" does not match " node1".
            if (this.hostList == null || this.hostList.isEmpty()) return true;
            return this.hostList.contains(hostName);
        }

        /**
         * Numbers stay numeric and hostList goes in as the list object itself; convertToTaskInfo
         * reads the same keys back.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> took = new HashMap<String, Object>();
            took.put("taskId", taskId);
            took.put("appName", appName);
            took.put("hostList", hostList);
            took.put("queueName", queueName);
            took.put("schResLoadType", schResLoadType);
            took.put("runSize", runSize);
            took.put("cpuCore", cpuCore);
            took.put("memSize", memSize);
            took.put("submitTime", submitTime);
            took.put("expand", expand);
            return took;
        }

        @Override
        public String toString() {
            return toMap().toString();
        }

        /**
         * Rebuilds a request from a map such as toMap produces. Missing entries default to one
         * run, one core and 1024 * 1024 * 1024 = 1073741824 bytes of memory, a product that still
         * fits in int before it widens to long.
         */
        @SuppressWarnings("unchecked")
        public static TaskInfo convertToTaskInfo(Map<String, Object> tsk) {
            String appName = Convert.toString(tsk.get("appName"), "");
            // Unchecked cast: a non-list value throws ClassCastException, while a missing key
            // gives null, which checkHost treats as any host.
            List<String> hostList = (List<String>) tsk.get("hostList");
            String queueName = Convert.toString(tsk.get("queueName"), "");
            // An absent type becomes "" here, and the constructor then turns it into
            // clusterLoadAvg.
            String schResLoadType = Convert.toString(tsk.get("schResLoadType"), "");
            int runSize = Convert.toInt(tsk.get("runSize"), 1);
            int cpuCore = Convert.toInt(tsk.get("cpuCore"), 1);
            long memSize = Convert.toLong(tsk.get("memSize"), 1024 * 1024 * 1024);
            long submitTime = Convert.toLong(tsk.get("submitTime"), System.currentTimeMillis());
            boolean expand = Convert.toBool(tsk.get("expand"), false);
            TaskInfo took = new TaskInfo(appName, queueName, schResLoadType, runSize, hostList, cpuCore, memSize, expand);
            // The constructor already drew a random id. It is replaced by the stored one, or by a
            // second random id when the map has none. submitTime is overwritten the same way
            // because the constructor does not take it.
            took.taskId = Convert.toString(tsk.get("taskId"), UUID.randomUUID().toString());
            took.submitTime = submitTime;
            return took;
        }
    }

    /**
     * 任务执行状态
     */
    public static class TaskStatus {
        /**
         * Fixed at construction; every other field can be changed.
         */
        public final String taskId;
        public String appName;
        public String status;
        public String queueName;
        public String schResLoadType;
        public int cpuCore;
        public long memSize;

        public long submitTime;

        public double vmUseCpu;

        public double vmUseMem;

        public long vmUseMemSize;

        public long cpuTime;
        public long startTime;
        public long endTime;
        public long runTime;
        public int resCode;
        public String errMsg;

        /**
         * Per-host state keyed by host name. It starts empty and is filled by convertToTaskStatus
         * or by callers.
         */
        public Map<String, TaskHostStatus> hostResource = new HashMap<String, TaskHostStatus>();

        /**
         * Package-private; it sets only the id and leaves the rest for convertToTaskStatus to
         * fill.
         */
        TaskStatus(String taskId) {
            this.taskId = taskId;
        }

        /**
         * Copies the request's identity, queue, load type, submit time and sizing. Status, run
         * times, usage and hosts start as null, zero or empty.
         */
        public TaskStatus(TaskInfo task) {
            this.taskId = task.taskId;
            this.appName = task.appName;
            this.queueName = task.queueName;
            this.schResLoadType = task.schResLoadType;
            this.submitTime = task.submitTime;
            this.cpuCore = task.cpuCore;
            this.memSize = task.memSize;
        }

        /**
         * Includes the per-host entries.
         */
        public Map<String, Object> toMap() {
            return toMap(true);
        }

        /**
         * An endTime of 0 marks a task that has not ended, so endTimeStr is left out, while
         * startTimeStr is written even when startTime is 0. statusTimeStr is the clock at call
         * time. With incHost false the hostResource key is absent rather than empty; with it true,
         * each TaskHostStatus becomes its own nested map.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> toMap(boolean incHost) {
            Map<String, Object> took = new HashMap<String, Object>();
            took.put("taskId", taskId);
            took.put("appName", appName);
            took.put("queueName", queueName);
            took.put("schResLoadType", schResLoadType);
            took.put("submitTime", submitTime);
            took.put("submitTimeStr", DateUtils.format(submitTime));
            took.put("statusTimeStr", DateUtils.format(System.currentTimeMillis()));
            took.put("startTime", startTime);
            took.put("startTimeStr", DateUtils.format(startTime));
            took.put("endTime", endTime);
            if (endTime != 0)
                took.put("endTimeStr", DateUtils.format(endTime));
            took.put("status", status);
            took.put("cpuCore", cpuCore);
            took.put("memSize", memSize);
            took.put("vmUseCpu", dnf.format(vmUseCpu));
            took.put("vmUseMem", dnf.format(vmUseMem));
            took.put("vmUseMemSize", vmUseMemSize);
            took.put("cpuTime", cpuTime);
            took.put("runTime", runTime);
            took.put("resCode", resCode);
            took.put("errMsg", errMsg);
            if (incHost) {
                Map<String, Object> mhosts = new HashMap<String, Object>();
                took.put("hostResource", mhosts);
                for (String hostName : hostResource.keySet()) {
                    mhosts.put(hostName, hostResource.get(hostName).toMap());
                }
                return took;
            } else {
                return took;
            }
        }

        @Override
        public String toString() {
            return toMap().toString();
        }

        /**
         * Reads back what toMap writes. A missing status becomes "exited"; counts, times and usage
         * default to 0 and strings to "". vmUseMemSize and the formatted time strings are not
         * read, so vmUseMemSize stays 0. Nested host maps are converted one by one and keyed by
         * the outer map's key rather than by each entry's own hostName. A hostResource value that
         * is not a map of maps throws ClassCastException.
         */
        @SuppressWarnings("unchecked")
        public static TaskStatus convertToTaskStatus(Map<String, Object> tsk) {
            TaskStatus taskStatus = new TaskStatus(Convert.toString(tsk.get("taskId"), ""));
            taskStatus.appName = Convert.toString(tsk.get("appName"), "");
            taskStatus.queueName = Convert.toString(tsk.get("queueName"), "");
            taskStatus.schResLoadType = Convert.toString(tsk.get("schResLoadType"), "");
            taskStatus.submitTime = Convert.toLong(tsk.get("submitTime"), 0l);
            taskStatus.startTime = Convert.toLong(tsk.get("startTime"), 0l);
            taskStatus.endTime = Convert.toLong(tsk.get("endTime"), 0l);
            taskStatus.status = Convert.toString(tsk.get("status"), "exited");
            taskStatus.cpuCore = Convert.toInt(tsk.get("cpuCore"), 0);
            taskStatus.memSize = Convert.toLong(tsk.get("memSize"), 0l);
            taskStatus.vmUseCpu = Convert.toDouble(tsk.get("vmUseCpu"), 0d);
            taskStatus.vmUseMem = Convert.toDouble(tsk.get("vmUseMem"), 0d);
            taskStatus.cpuTime = Convert.toLong(tsk.get("cpuTime"), 0l);
            taskStatus.runTime = Convert.toLong(tsk.get("runTime"), 0l);
            taskStatus.resCode = Convert.toInt(tsk.get("resCode"), 0);
            taskStatus.errMsg = Convert.toString(tsk.get("errMsg"), "");
            Map<String, Object> mhosts = (Map<String, Object>) tsk.get("hostResource");
            if (mhosts != null) {
                for (String hostName : mhosts.keySet()) {
                    Map<String, Object> host = (Map<String, Object>) mhosts.get(hostName);
                    TaskHostStatus hosSt = TaskHostStatus.converTOTaskHostStatus(host);
                    taskStatus.hostResource.put(hostName, hosSt);
                }
                return taskStatus;
            } else {
                return taskStatus;
            }
        }
    }

    /**
     * A task's state on one host, including whether its resources were released.
     */
    public static class TaskHostStatus {
        public String hostName;
        public String status;
        public String errMsg;
        public double vmUseCpu;
        public double vmUseMem;
        public long vmUseMemSize;
        public long cpuTime;
        /**
         * startTime and statusTime default to the creation time. converTOTaskHostStatus replaces
         * startTime with the stored value or 0, but it never restores statusTime, so a rebuilt
         * entry holds its rebuild time.
         */
        public long startTime = System.currentTimeMillis();
        public long endTime;
        public long runTime;
        public int resCode;
        public boolean released = false;
        long statusTime = System.currentTimeMillis();

        /**
         * Returns a HashMap typed as Object, which TaskStatus.toMap nests under the host name;
         * endTimeStr appears only once endTime is nonzero.
         */
        public Object toMap() {
            Map<String, Object> took = new HashMap<String, Object>();
            took.put("hostName", hostName);
            took.put("startTime", startTime);
            took.put("startTimeStr", DateUtils.format(startTime));
            took.put("statusTimeStr", DateUtils.format(statusTime));
            took.put("endTime", endTime);
            if (endTime != 0)
                took.put("endTimeStr", DateUtils.format(endTime));
            took.put("status", status);

            took.put("vmUseCpu", dnf.format(vmUseCpu));
            took.put("vmUseMem", dnf.format(vmUseMem));
            took.put("vmUseMemSize", vmUseMemSize);
            took.put("cpuTime", cpuTime);
            took.put("runTime", runTime);
            took.put("resCode", resCode);
            took.put("errMsg", errMsg);
            took.put("released", released);
            return took;
        }

        @Override
        public String toString() {
            return toMap().toString();
        }

        /**
         * A missing status reads as "exited" and a missing released flag as false. vmUseMemSize is
         * not read, so it stays 0 after a round trip, and the argument must not be null.
         */
        public static TaskHostStatus converTOTaskHostStatus(Map<String, Object> took) {
            TaskHostStatus hosSt = new TaskHostStatus();
            hosSt.hostName = Convert.toString(took.get("hostName"), "");
            hosSt.startTime = Convert.toLong(took.get("startTime"), 0l);
            hosSt.endTime = Convert.toLong(took.get("endTime"), 0l);
            hosSt.status = Convert.toString(took.get("status"), "exited");

            hosSt.vmUseCpu = Convert.toDouble(took.get("vmUseCpu"), 0d);
            hosSt.vmUseMem = Convert.toDouble(took.get("vmUseMem"), 0d);

            hosSt.cpuTime = Convert.toLong(took.get("cpuTime"), 0l);
            hosSt.runTime = Convert.toLong(took.get("runTime"), 0l);
            hosSt.resCode = Convert.toInt(took.get("resCode"), 0);
            hosSt.released = Convert.toBool(took.get("released"), false);
            hosSt.errMsg = Convert.toString(took.get("errMsg"), "");
            return hosSt;
        }
    }


}
