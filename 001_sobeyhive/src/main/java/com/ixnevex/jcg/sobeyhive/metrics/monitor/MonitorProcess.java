/*
 * Runs a background daemon thread that scans the monitor tasks held in monitorTasks every five
 * seconds, decides which are due on this host, and hands each due task to a fixed thread pool as a
 * TaskThread. A TaskThread either runs a local shell command or calls a configured class, then
 * turns the output into rows using the "row", "col" or "json" format. It converts field types,
 * stamps each row with time and hostname, and writes the result or the error to a ZooKeeper node
 * for that monitor and host. All state is shared through static fields: the singleton instance,
 * the task map, the pool, the ZooKeeper tracker and the DaemonMaster. Because of this,
 * startMonitor must run before any task does, since it stores master before the constructor and
 * the tasks use it.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import com.ixnevex.jcg.support.utils.Utils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MonitorProcess extends HasThread {
    /**
     * Singleton instance, checked once outside and once inside the mutex in startMonitor, and
     * cleared by stopMonitor or when run() exits.
     */
    static MonitorProcess monitorProcess = null;
    static Object mutex = new Object();
    /**
     * Tasks keyed by monitor name; run() copies the key set on each pass, so changes to the map
     * take effect on the next five-second pass.
     */
    static Map<String, MonitorTask> monitorTasks = new HashMap<>();
    public static ExecutorService pool;
    /**
     * Set by stop() and cleared by the constructor; the scheduling loop in run() exits once it is
     * true.
     */
    static boolean stoped = false;
    public static MonitorConfigZkTracker monzk;
    static DaemonMaster master;

    /**
     * The first call creates and starts the singleton; any later call, while an instance exists,
     * only asks the ZooKeeper tracker to reinitialise its data.
     */
    public static void startMonitor(DaemonMaster master) {
        if (monitorProcess == null) {
            synchronized (mutex) {
                if (monitorProcess == null) {
                    // Must be assigned before the constructor runs, because the constructor passes
                    // master to the new MonitorConfigZkTracker.
                    MonitorProcess.master = master;
                    monitorProcess = new MonitorProcess();
                    monitorProcess.setDaemon(true).setName("monitorProcess").start();
                } else monzk.reInitDataZkTracler();
            }
        } else {
            monzk.reInitDataZkTracler();
        }
    }

    /**
     * Stops and forgets the instance so a later startMonitor builds a new one; monzk is kept, and
     * the new instance reuses it.
     */
    public static void stopMonitor() {
        synchronized (mutex) {
            if (monitorProcess != null) monitorProcess.stop();
            monitorProcess = null;
        }
    }


    /**
     * Per-monitor scheduling state: isrunning blocks overlapping submissions, startTime and
     * lastTime drive the due check, and failedCunt drives the retry backoff in run().
     */
    public static class MonitorTask {
        MonitorConfig.MonitorPO monpo;
        boolean isrunning = false;
        long startTime = 0;
        long endTime = 0;
        long lastTime = 0;

        /**
         * Reset to 0 on each successful run and incremented on each failure; a value above 1
         * delays the next run in run().
         */
        int failedCunt = 0;

        MonitorTask(MonitorConfig.MonitorPO monpo) {
            this.monpo = monpo;
        }

    }

    MonitorProcess() {
        // The tracker is created only once for the process, so restarts after stopMonitor reuse
        // it.
        if (monzk == null) {
            monzk = new MonitorConfigZkTracker(MonitorConfig.MON_BASE_NODE, master);
            monzk.start();
        }
        stoped = false;
        // Recreated when a previous stop() shut the pool down; its daemon threads get the
        // "monitor_" name prefix.
        if (pool == null || pool.isShutdown())
            pool = Executors.newFixedThreadPool(MonitorConfig.getPoolSize(), new DefaultThreadFactory("monitor_", true));
    }

    @Override
    public void stop() {
        try {
            stoped = true;
            LogUtils.info("stop ..............");
            pool.shutdown();
            super.stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Replaces the ${YYYY}, ${MM}, ${YYYYMM}, ${YYYYMMDD}, ${DD}, ${HH}, ${MI} and ${SS} macros
     * with the current local time, each two-digit part zero-padded. For example, month 3 and day 5
     * make ${YYYYMMDD} the year followed by "0305".
     */
    static String parocessMacos(String params) {
        Calendar c = Calendar.getInstance();
        int yyyy = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added.
        int mm = c.get(Calendar.MONTH) + 1;
        int dd = c.get(Calendar.DATE);
        int hh = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);
        int ss = c.get(Calendar.SECOND);
        String YYYY = "" + yyyy;
        String MM = "" + mm;
        if (mm < 10) MM = "0" + mm;
        String DD = "" + dd;
        if (dd < 10) DD = "0" + dd;
        String HH = "" + hh;
        if (hh < 10) HH = "0" + hh;
        String MI = "" + mi;
        if (mi < 10) MI = "0" + mi;
        String SS = "" + ss;
        if (ss < 10) SS = "0" + ss;
        params = params.replaceAll("\\$\\{YYYY\\}", YYYY);
        params = params.replaceAll("\\$\\{MM\\}", MM);
        params = params.replaceAll("\\$\\{YYYYMM\\}", YYYY + MM);
        params = params.replaceAll("\\$\\{YYYYMMDD\\}", YYYY + MM + DD);
        params = params.replaceAll("\\$\\{DD\\}", DD);
        params = params.replaceAll("\\$\\{HH\\}", HH);
        params = params.replaceAll("\\$\\{MI\\}", MI);
        params = params.replaceAll("\\$\\{SS\\}", SS);
        return params;
    }

    /**
     * A single execution of one monitor on a pool thread; it records timing on the shared
     * MonitorTask and always publishes a code to ZooKeeper once its try block starts.
     */
    static class TaskThread implements Runnable {
        MonitorTask task;
        MonitorConfig.MonitorPO monpo;

        TaskThread(MonitorTask task) {
            this.task = task;
            this.monpo = task.monpo;
        }

        @Override
        public void run() {
            int res = 0;
            // With an empty shell the method returns before the try block, so neither the finally
            // block nor the ZooKeeper write runs.
            if (monpo.exec.shell.isEmpty()) return;
            Map<String, Object> zkValue = new HashMap<>();
            try {
                Thread.currentThread().setName("monitor-" + monpo.monitorName);
                // Keeps the previous start as lastTime while the new run is in progress.
                task.lastTime = task.startTime;
                task.startTime = System.currentTimeMillis();
                task.endTime = 0;
                List<Map<String, Object>> result = new ArrayList<>();
                MonitorConfig.MonitorCmdPO cmdpo = monpo.exec;
                List<String> outLines = new ArrayList<>();
                if (monpo.exec.type.equals("cmd")) {
                    SshClient.SshClientExec call = new SshClient.SshClientExec() {
                        @Override
                        public void call(String tr) throws IOException {
                            outLines.add(tr);
                        }
                    };
                    String cmd = monpo.exec.shell;
                    cmd = parocessMacos(cmd);
                    // Runs the macro-expanded command as "root" and collects each output line
                    // through the callback; the limit passed is the interval minus 1000, for
                    // example 59000 for a 60000 ms interval.
                    res = DeployExec.localExecCommand("root", call, monpo.interval - 1000, cmd);
                    // A non-zero exit code goes to the failure path with code 1.
                    if (res != 0) throw new IOException("[" + task.monpo.tableName + "] [" + monpo.exec.shell + "] res=" + res);
                    LogUtils.debug("[" + task.monpo.tableName + "] res=" + res);
                    List<String> l = outLines;
                    //忽略最后的行数
                    int endIdx = l.size() - cmdpo.skipEnd;
                    // Row format: each remaining line becomes one row through parseCmdLine.
                    if (cmdpo.outputFormat.isEmpty() || cmdpo.outputFormat.equals("row")) {
                        for (int i = 0; i < endIdx; i++) {
                            String line = l.get(i);
                            Map<String, Object> row = parseCmdLine(cmdpo, line);
                            result.add(row);
                        }
                    } else if (cmdpo.outputFormat.equals("col")) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 0; i < endIdx; i++) {
                            String line = l.get(i);
                            // Column format: each line is one key/value pair, and all pairs merge
                            // into one row; a line without the separator throws
                            // ArrayIndexOutOfBoundsException, which is recorded as a failure.
                            String[] cols = line.split(cmdpo.split);
                            row.put(cols[0].trim(), cols[1].trim());
                        }
                        parseRowType(cmdpo, row);
                        result.add(row);
                    } else if (cmdpo.outputFormat.equals("json")) {
                        String jsonStr = "";
                        // Lines are joined with no separator, then parsed first as a JSON object
                        // and, if that fails, as a JSON array of objects.
                        for (int i = 0; i < endIdx; i++) jsonStr += l.get(i);
                        Map<String, Object> row = null;
                        try {
                            row = InstallConstant.objectMapper.readValue(jsonStr, Map.class);
                        } catch (Throwable e) {
                        }
                        if (row == null) {
                            List<Map<String, Object>> lrow = null;
                            try {
                                lrow = InstallConstant.objectMapper.readValue(jsonStr, List.class);
                            } catch (Throwable e) {
                            }
                            // Output that is neither an object nor an array fails the run with the
                            // raw text in the message.
                            if (lrow == null)
                                throw new IOException("monitor " + task.monpo.monitorName + " run output parse failed:" + jsonStr);
                            else {
                                for (Map<String, Object> _row : lrow) {
                                    parseRowType(cmdpo, _row);
                                }
                                result.addAll(lrow);
                            }
                        } else {
                            parseRowType(cmdpo, row);
                            result.add(row);
                        }

                    }
                } else if (monpo.exec.type.equals("class")) {
                    // Class type: the configured runner returns rows directly; only field types
                    // are converted here. Any other type leaves result as an empty list, so the
                    // run succeeds with no rows.
                    result = monpo.exec.monRun.run();
                    if (result != null) {
                        for (Map<String, Object> row : result) {
                            parseRowType(cmdpo, row);
                        }
                    }
                }

                // Only the class runner can yield null, which is reported as a failure.
                if (result == null) {
                    throw new IOException(" result is null ");
                }

                for (Map<String, Object> row : result) {
                    // Every row is stamped with this run's start time; a hostname already supplied
                    // by the output is kept.
                    row.put("time", task.startTime);
                    if (!row.containsKey("hostname")) {
                        if (monpo.runHost.equals("master")) {
                            row.put("hostname", "master");
                        } else {
                            row.put("hostname", master.hostName);
                        }
                    }
                    if (monpo.outputAppName)
                        row.put("appName", monpo.appName);
                }

                zkValue.put("result", result);
                zkValue.put("code", 0);
                // Interval -1 is the marker set by the retry backoff for run-once monitors; a
                // success restores 0, so the task is not run again.
                if (task.monpo.interval == -1) task.monpo.interval = 0;
                task.failedCunt = 0;
            } catch (Throwable e) {
                LogUtils.error("monitor[" + task.monpo.monitorName + "] run error:" + e.getMessage());
                // On failure ZooKeeper gets code 1, the exception message and the running failure
                // count instead of a result.
                task.failedCunt++;
                zkValue.put("code", 1);
                zkValue.put("error", e.getMessage());
                zkValue.put("failedCunt", task.failedCunt);

            } finally {
                task.endTime = System.currentTimeMillis();
                task.isrunning = false;
                // Warns when a run used at least a third of its interval, for example 20000 ms for
                // a 60000 ms interval.
                if (task.endTime - task.startTime >= task.monpo.interval / 3) {
                    LogUtils.warn("monitor run " + task.monpo.monitorName + " usetime:" + (task.endTime - task.startTime) + "ms");
                }
                task.lastTime = task.startTime;
                zkValue.put("startTime", task.startTime);
                zkValue.put("endTime", task.endTime);
                // Publishes to MON_BASE_NODE/monitorName/host, where host is "master" for
                // master-only monitors and this machine's hostName otherwise.
                monzk.reInitDataZkTracler(monpo.monitorName);
                String zkNode = task.monpo.runHost.equals("master") ? "master" : master.hostName;
                zkNode = MonitorConfig.MON_BASE_NODE + "/" + task.monpo.monitorName + "/" + zkNode;
                JsonZkSerializer.updateZkData(zkNode, zkValue, 2);
            }

        }
    }

    /**
     * Splits the trimmed line by the split regex and keeps only the indexes in outIdxs, naming
     * each value from fields. A missing column reads as "", and a column with no fieldType entry
     * is left out of the row. Type 1 gives int, 2 and 4 give long, 3 gives double, and type 0
     * picks double, long or string.
     */
    static Map<String, Object> parseCmdLine(MonitorConfig.MonitorCmdPO cmdpo, String line) {
        Map<String, Object> res = new HashMap<>();
        String[] vals = line.trim().split(cmdpo.split);
        for (Integer idx : cmdpo.outIdxs) {
            String val = "";
            if (idx < vals.length) val = vals[idx].trim();
            String colName = cmdpo.fields.get(idx);
            if (cmdpo.fieldType.containsKey(colName)) {
                int type = cmdpo.fieldType.get(colName);
                if (type == 0) {
                    double d = Convert.toDouble(val, -1.0);
                    // Type 0: "3.5" becomes a double; "42" becomes a long because its text matches
                    // the parsed value exactly; anything else stays a string. ".5" is not taken as
                    // a double because the dot must come after the first character.
                    if (val.indexOf(".") > 0 && d != -1) {
                        res.put(colName, d);
                        continue;
                    }
                    long l = Convert.toLong(val, 0L);
                    if (val.equals("" + l)) {
                        res.put(colName, l);
                        continue;
                    }
                    res.put(colName, val);
                    continue;
                }
                if (type == 1) {
                    res.put(colName, Convert.toInt(val, 0));
                    continue;
                }
                if (type == 2 || type == 4) {
                    res.put(colName, Convert.toLong(val, 0L));
                    continue;
                }
                if (type == 3) {
                    res.put(colName, Convert.toDouble(val, 0.0));
                    continue;
                }
            }
        }
        return res;
    }

    /**
     * Applies the same type rules as parseCmdLine to an existing row in place; keys with no
     * fieldType entry keep their value. Replacing values of existing keys does not change the key
     * set, so iterating over keySet stays valid. With type 0, a non-string value such as a JSON
     * number never equals the string it is compared with and is kept as is.
     */
    static void parseRowType(MonitorConfig.MonitorCmdPO cmdpo, Map<String, Object> row) {
        for (String colName : row.keySet()) {
            Object val = row.get(colName);
            if (!cmdpo.fieldType.containsKey(colName)) continue;
            int type = cmdpo.fieldType.get(colName);
            if (val == null) val = "";
            if (type == 0) {
                double d = Convert.toDouble(val, -1.0);
                if (val.toString().indexOf(".") > 0 && d != -1) {
                    row.put(colName, d);
                    continue;
                }
                long l = Convert.toLong(val, 0L);
                if (val.equals("" + l)) {
                    row.put(colName, l);
                    continue;
                }
                row.put(colName, val);
                continue;
            }
            if (type == 1) {
                row.put(colName, Convert.toInt(val, 0));
                continue;
            }
            if (type == 2 || type == 4) {
                row.put(colName, Convert.toLong(val, 0L));
                continue;
            }
            if (type == 3) {
                row.put(colName, Convert.toDouble(val, 0.0));
                continue;
            }
        }
    }

    /**
     * Scheduler loop; it ends when the master stops, stop() sets the flag, or a newer instance has
     * replaced this one.
     */
    @Override
    public void run() {
        while (!master.stopped && !stoped && monitorProcess == this) {
            try {
                long curTime = System.currentTimeMillis();
                List<String> mons = new ArrayList<>(monitorTasks.keySet());
                for (String name : mons) {
                    MonitorTask task = monitorTasks.get(name);
                    String taskRunHosts = task.monpo.runHost;
                    if (task == null) continue;
                    // 判断是否在本机运行
                    if (taskRunHosts.equals("master") && !master.isMaster()) {
                    } else {
                        // Disabled monitors are skipped; runHost may be empty, "all", "master",
                        // this host's name, or an application name.
                        if (!task.monpo.enabled) continue;
                        // When runHost names an application, the task runs only if this host is in
                        // that application's host list.
                        if (!master.hostName.equals(taskRunHosts) && !taskRunHosts.isEmpty() && !taskRunHosts.equals("all") && !taskRunHosts.equals("master")) {
                            AppRolePO app = master.zkAppsTracker.getAppPo(taskRunHosts);
                            // While the apps tracker has not finished its first load, an unknown
                            // application logs an error and the task is skipped.
                            if (app == null && !master.zkAppsTracker.isFirstInited()) {
                                task.lastTime = task.startTime;
                                LogUtils.error("monitor[" + name + "]指定关联运行的应用[" + taskRunHosts + "]不存在");
                                continue;
                            }
                            if (app == null || app.hosts.isEmpty() || !app.hosts.contains(master.hostName)) {
                                continue;
                            }
                        }

                        // isrunning is cleared in TaskThread's finally block, so one monitor never
                        // has two runs queued at once.
                        if (task.isrunning) continue;
                        // Interval 0 means run once: after the first run lastTime is non-zero, so
                        // the task is skipped from then on.
                        if (task.monpo.interval == 0) {
                            if (task.lastTime != 0) continue;
                        }
                        if (task.lastTime + task.monpo.interval < curTime) {
                            // 判断retry
                            if (task.failedCunt > 1) {
                                // Changing 0 to -1 lets a failing run-once monitor be retried,
                                // because the check above only blocks an interval of exactly 0.
                                if (task.monpo.interval == 0) task.monpo.interval = -1;
                                int interval = task.monpo.interval;
                                if (interval <= 0) interval = 60000;
                                if (task.lastTime + interval * (task.failedCunt > 5 ? 5 : task.failedCunt) > curTime)
                                    continue;
                            }
                            task.isrunning = true;
                            pool.submit(new TaskThread(task));
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // The five-second sleep sets the scheduling granularity, so intervals shorter than
            // that still run about every five seconds.
            Utils.sleep(5000);
        }
        synchronized (mutex) {
            // Clears the singleton only if it still points to this thread, so an instance started
            // meanwhile is not dropped.
            if (monitorProcess == this) monitorProcess = null;
        }
    }


}
