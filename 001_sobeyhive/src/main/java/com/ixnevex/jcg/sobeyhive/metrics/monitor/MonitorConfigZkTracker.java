/*
 * Keeps each host's in-memory monitor definitions in step with the children of a ZooKeeper node,
 * one child per monitor holding its JSON config. start loads the existing children, then, on the
 * master only, seeds ZooKeeper from the local monitor.cfg when nothing was loaded. Each config
 * goes through monitorConfigChange, which builds or updates a MonitorPO, starts its per-monitor
 * data tracker on the master, and adds or removes its entry in MonitorProcess.monitorTasks. The
 * shared static maps MonitorConfig.monitorConfig and monZkData are locked around changes. After
 * the first load, every change rewrites monitor.cfg and copies it to the other hosts.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.HaproxyUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployEnvZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class MonitorConfigZkTracker extends ZKeeperNodeTracker {

    /**
     * Per-monitor data trackers keyed by monitor name; entries are added only by
     * reInitDataZkTracler, which returns early off the master, and removed in subNodeDeleted.
     */
    public static Map<String, MonitorDataZkTracker> monZkData = new HashMap<String, MonitorDataZkTracker>();

    public MonitorConfigZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }

    @Override
    public void start() {
        // The listener must be live before the children are read, so that a child added in between
        // is still reported.
        enableListener(true, false);
        startListener();
        if (JsonZkSerializer.exists(this.path)) {
            this.nodeChildrenChanged(JsonZkSerializer.getChildren(this.path));
        }
        // 先初始化本地文件的配置
        if (master.isMaster()) {
            // Runs after the ZooKeeper children are read, so the file is only a fallback:
            // initMonitorCfgFromFile returns at once if any monitor was already loaded.
            initMonitorCfgFromFile();

        }
        // From here on, config changes are handled in the listener thread and written back to
        // monitor.cfg; until now they were parsed in the pool without writing.
        this.isFirstInit = false;
    }

    public static String monitorConfigFile = SysConfig.getHostEtcDir() + "/monitor.cfg";

    public void initMonitorCfgFromFile() {
        try {
            if (!MonitorConfig.monitorConfig.isEmpty()) return;
            // A null path, a missing file or empty content each end the seeding quietly.
            String _lbsConfigFile = HaproxyUtils.downLoadHaFile(master, monitorConfigFile);
            if (_lbsConfigFile == null) return;
            if (!new File(_lbsConfigFile).exists()) return;
            String content = SysConfig.readFile(_lbsConfigFile);
            if (content == null || content.isEmpty()) return;
            Map<String, Map<String, Object>> mons = JsonZkSerializer.deserialize(content, Map.class);
            if (mons != null) {
                for (String monitorName : mons.keySet()) {
                    String zkNode = MonitorConfig.MON_BASE_NODE + "/" + monitorName;
                    // Each monitor in the file is written to its own child node; the listener then
                    // reports the new children through nodeChildrenChanged.
                    JsonZkSerializer.updateZkData(zkNode, mons.get(monitorName), 1);
                }
            }
        } catch (Throwable e) {
            LogUtils.error("init monoitor from " + monitorConfigFile + " error", e);
        }
    }

    void writeMonitorConfigFile() {
        try {
            if (!master.isMaster() || MonitorConfig.monitorConfig.isEmpty()) {
                return;
            }
            Map<String, Object> mcfg = new HashMap<String, Object>();
            // Each MonitorPO is snapshotted through toMap under the config lock, so the file is
            // built from one consistent view.
            synchronized (MonitorConfig.monitorConfig) {
                for (String monName : MonitorConfig.monitorConfig.keySet()) {
                    mcfg.put(monName, MonitorConfig.monitorConfig.get(monName).toMap());
                }
            }
            String content = JsonZkSerializer.serializes(mcfg);
            SysConfig.writeFile(monitorConfigFile, content);

            Map<String, String> paths = new HashMap<String, String>();
            paths.put(monitorConfigFile, monitorConfigFile);
            // The master's own host name is removed, so the sync below targets only the other
            // hosts.
            List<String> hosts = master.zkClusterNodeTracker.getHostList();
            hosts.remove(master.hostName);
            List<ClusterConfigPo.HostPO> hostPos = master.zkClusterNodeTracker.getHostPos(hosts);

            // Every cluster host copies the master's file into its temp dir, with the day number
            // appended to the name, as a dated backup.
            String backCmd = "scp " + master.hostName + ":" + monitorConfigFile + " " + SysConfig.getTempDir() + "/hive_monitor.cfg." + InstallConstant.getDayNo();
            DeploySshCmd.execClusterCmd(master.deployExec.clusterConfig.clusterHosts, backCmd);

            DeployEnvZkTracker.syncConfigFile(master.deployExec.clusterConfig, hostPos, paths, true, false);
        } catch (Throwable e) {
            LogUtils.error("writeMonitorConfigFile " + monitorConfigFile, e);
        }
    }

    @Override
    public void nodeChildrenChanged(List<String> childs) {
        synchronized (MonitorConfig.monitorConfig) {
            // An empty child list clears all configs, but tasks and data trackers are left in
            // place here.
            if (childs == null || childs.isEmpty()) {
                MonitorConfig.monitorConfig.clear();
                return;
            }
            for (String servName : childs) {
                // Only new children get a sub-listener and an immediate read; a removed child is
                // handled by subNodeDeleted.
                if (!MonitorConfig.monitorConfig.containsKey(servName)) {
                    startSubListener(servName);
                    this.subNodeDataChanged(servName, JsonZkSerializer.readData(this.path + "/" + servName));
                }
            }
        }
    }

    public void reInitDataZkTracler() {
        for (String moniName : MonitorConfig.monitorConfig.keySet()) {
            this.reInitDataZkTracler(moniName);
        }
    }

    /**
     * On the master, creates and starts one MonitorDataZkTracker at this.path plus the monitor
     * name, unless one is already registered; calling it again for the same monitor does nothing.
     */
    void reInitDataZkTracler(String node) {
        if (!this.master.isMaster()) {
            return;
        }

        MonitorConfig.MonitorPO monpo = MonitorConfig.monitorConfig.get(node);
        if (monpo == null) {
            MonitorConfig.monitorConfig.remove(node);
            return;
        } else {
            MonitorDataZkTracker monZk = monZkData.get(node);
            if (monZk == null) {
                monZk = new MonitorDataZkTracker(monpo, this.path + "/" + node, this.master);
                monZk.start();
                monZkData.put(node, monZk);
            }
        }
    }

    @Override
    public void subNodeDataChanged(String node, Object data) {
        // Data that does not parse yields a null cfg, which is treated as removing the monitor.
        Map<String, Object> cfg = JsonZkSerializer.deserialize(data.toString(), Map.class, 1);
        synchronized (MonitorConfig.monitorConfig) {
            if (cfg == null) {
                MonitorConfig.monitorConfig.remove(node);
                MonitorProcess.monitorTasks.remove(node);
                if (!this.isFirstInit) {
                    writeMonitorConfigFile();
                }
                LogUtils.warn("monitor " + node + " config error:" + data);
            } else {
                if (this.isFirstInit) {
                    // During the first load, checked is forced to 0, so monitorConfigChange takes
                    // the non-positive branch and registers no task for these monitors.
                    cfg.put("checked", 0);
                    if (MonitorProcess.pool == null) {
                        // The pool is created lazily, once, with daemon threads, and its size
                        // comes from MonitorConfig.getPoolSize.
                        MonitorProcess.pool = Executors.newFixedThreadPool(MonitorConfig.getPoolSize(), new DefaultThreadFactory("monitor_", true));
                    }
                    MonitorProcess.pool.submit(new MonitorParseThread(node, cfg));
                } else {
                    this.monitorConfigChange(node, cfg);
                }
            }
        }
    }

    /**
     * Runs one config parse in the monitor pool and logs any failure, so one bad monitor does not
     * stop the others.
     */
    class MonitorParseThread implements Runnable {
        final String node;
        final Map<String, Object> cfg;

        MonitorParseThread(String node, Map<String, Object> cfg) {
            this.node = node;
            this.cfg = cfg;
        }

        @Override
        public void run() {
            try {
                monitorConfigChange(node, cfg);
            } catch (Throwable e) {
                LogUtils.error("parse monitor[" + node + "] error:" + e.getMessage());
            }
        }
    }

    /**
     * Callers from subNodeDataChanged hold the monitorConfig lock, and MonitorParseThread holds
     * none. The monitorTasks lock is taken inside it.
     */
    void monitorConfigChange(String node, Map<String, Object> cfg) {
        MonitorConfig.MonitorPO monpo = MonitorConfig.monitorConfig.get(node);
        if (monpo == null) {
            monpo = new MonitorConfig.MonitorPO(node, cfg);
            MonitorConfig.monitorConfig.put(node, monpo);
        } else {
            monpo.init(cfg);
        }
        // A monitor with an empty table name uses its node name as the table name; for example,
        // node cpu_load gets tableName cpu_load.
        if (monpo.tableName.isEmpty()) monpo.tableName = node;
        //run monitor
        synchronized (MonitorProcess.monitorTasks) {
            this.reInitDataZkTracler(node);
            // A positive checked value keeps or creates a task. An existing task keeps its object,
            // with lastTime reset to 0 and monpo swapped only when not equal. A value of 0 or less
            // drops the task.
            if (monpo.checked > 0) {
                if (!MonitorProcess.monitorTasks.containsKey(node)) {
                    MonitorProcess.monitorTasks.put(node, new MonitorProcess.MonitorTask(monpo));
                } else {
                    MonitorProcess.MonitorTask task = MonitorProcess.monitorTasks.get(node);
                    if (task == null) {
                        task = new MonitorProcess.MonitorTask(monpo);
                        MonitorProcess.monitorTasks.put(node, new MonitorProcess.MonitorTask(monpo));
                    } else {
                        task.lastTime = 0L;
                        if (!task.monpo.equals(monpo)) {
                            task.monpo = monpo;
                        }
                    }
                }
            } else if (MonitorProcess.monitorTasks.containsKey(node)) {
                MonitorProcess.monitorTasks.remove(node);
            }
        }
        if (!this.isFirstInit) {
            this.writeMonitorConfigFile();
        }
    }

    /**
     * Matches monitor names case-insensitively by a linear scan over a copy of the keys, so CPU
     * and cpu find the same tracker; it returns null when nothing matches.
     */
    public static MonitorDataZkTracker getMonDataZk(String monitorName) {
        monitorName = monitorName.toLowerCase();
        List<String> tbs = new ArrayList<String>(monZkData.keySet());
        for (String candidate : tbs) {
            if (candidate.toLowerCase().equals(monitorName)) {
                return monZkData.get(candidate);
            }
        }
        return null;
    }

    /**
     * Matches on each MonitorPO's tableName, not on the map key, ignoring case; if two monitors
     * share a table name, whichever the HashMap yields first is returned.
     */
    public static MonitorConfig.MonitorPO getMonPo(String tableName) {
        tableName = tableName.toLowerCase();
        List<String> tbs = new ArrayList<String>(MonitorConfig.monitorConfig.keySet());
        for (String moniName : tbs) {
            MonitorConfig.MonitorPO mon = MonitorConfig.monitorConfig.get(moniName);
            if (mon.tableName.toLowerCase().equals(tableName)) {
                return MonitorConfig.monitorConfig.get(moniName);
            }
        }
        return null;
    }

    @Override
    public void subNodeDeleted(String node) {
        // Stops the sub-listener first, then removes the config, the task and the data tracker
        // together under the config lock, stopping the tracker.
        this.stopSubListener(node);
        synchronized (MonitorConfig.monitorConfig) {
            MonitorConfig.monitorConfig.remove(node);
            MonitorProcess.monitorTasks.remove(node);
            MonitorDataZkTracker monZk = monZkData.remove(node);
            if (monZk != null) {
                monZk.stop();
            }
        }
    }

    public static boolean existsDBSumTable(String tableName) {
        MonitorConfig.MonitorPO mon = getMonPo(tableName);
        // Only checked equal to 2 counts; a monitor with checked 1 has a task but returns false
        // here.
        if (mon != null && mon.checked == 2) return true;
        return false;
    }

}
