/*
 * Follows the per-host children under one monitor's ZooKeeper node; each child is named by a host
 * and holds JSON with a "result" list of rows plus run details. The latest result list per host is
 * kept in the instance's data map, which the constructor also publishes in the static monData
 * under the monitor name. After the first load, result rows are sent to MetricsOutputServer under
 * the monitor's table name on the master, and a run-log record is sent for each valid update.
 * getMonitorData serves these rows on the master, filtered by host and by app name.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorDataZkTracker extends ZKeeperNodeTracker {
    /**
     * Maps monitor name to that tracker's data map; a later tracker built for the same name
     * replaces the earlier entry.
     */
    static Map<String, Map<String, Object>> monData = new HashMap<String, Map<String, Object>>();

    /**
     * Maps host name to the result list from that host's node; the value is null when the node's
     * JSON has no "result" key.
     */
    HashMap<String, Object> data = new HashMap<String, Object>();
    MonitorConfig.MonitorPO monpo;

    public MonitorDataZkTracker(MonitorConfig.MonitorPO monpo, String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
        this.monpo = monpo;
        this.monData.put(monpo.monitorName, data);
    }

    @Override
    public void start() {
        enableListener(true, false);
        startListener();
        if (JsonZkSerializer.exists(this.path)) {
            this.nodeChildrenChanged(JsonZkSerializer.getChildren(this.path));
        }
        this.isFirstInit = false;
    }

    @Override
    public void nodeChildrenChanged(List<String> childs) {
        synchronized (this.data) {
            if (childs == null || childs.isEmpty()) {
                this.data.clear();
                return;
            }
            for (String hostName : childs) {
                MonitorConfig.MonitorPO mpo = MonitorConfig.monitorConfig.get(this.monpo.monitorName);
                // For a monitor whose runHost is "master", any host child other than "master" is
                // deleted from ZooKeeper instead of tracked, so only the master's entry remains.
                if (mpo != null && "master".equals(mpo.runHost) && !"master".equals(hostName)) {
                    JsonZkSerializer.delete(path + "/" + hostName);
                } else {
                    if (!this.data.containsKey(hostName)) {
                        startSubListener(hostName);
                        this.subNodeDataChanged(hostName, JsonZkSerializer.readData(this.path + "/" + hostName));
                    }
                }
            }

        }

    }

    @Override
    public void subNodeDataChanged(String node, Object data) {
        Map<String, Object> cfg = JsonZkSerializer.deserialize(data.toString(), Map.class, 1);
        // Data that does not parse is ignored, and the host keeps its previous rows.
        if (cfg != null) {
            List<Map<String, Object>> result = (List<Map<String, Object>>) cfg.get("result");
            this.data.put(node, result);
            if (!this.isFirstInit && result != null && master.isMaster()) { //只有master才输出
                try {
                    // If the clone or output fails, the error is swallowed so that the run log
                    // below is still sent.
                    result = InstallConstant.clone(result, List.class);
                    MetricsOutputServer.add(18, this.monpo.tableName.toLowerCase(), result);
                } catch (Throwable e) {
                    // 忽略输出失败
                }
            }

            // Unlike the result rows, the run log is sent on every valid update, during the first
            // load and off the master too.
            Map<String, Object> runLog = new HashMap<String, Object>();

            runLog.put("hostName", node);
            runLog.put("tableName", monpo.tableName);
            runLog.put("monitorName", monpo.monitorName);
            // Fields from the node are copied after the three fixed keys, so a node field named
            // hostName, tableName or monitorName overrides them.
            for (String key : cfg.keySet()) {
                if (!key.equals("result"))
                    runLog.put(key, cfg.get(key));
            }
            MetricsOutputServer.add(18, "monitorRunLog", runLog);


        }
    }

    @Override
    public void subNodeDeleted(String node) {
        this.stopSubListener(node);
        synchronized (this.data) {
            this.data.remove(node);
        }
    }

    /**
     * Outside the master, this throws ParamsException. A missing config or data tracker is an
     * IOException. Whole-map answers hand back the live data map.
     */
    public static Object getMonitorData(String tableName, String hostName, String appName) throws IOException {
        if (!DaemonMaster.master.isMaster()) {
            throw new ParamsException("只允许从master获取监控临时数据");
        }
        tableName = tableName.toLowerCase();
        MonitorConfig.MonitorPO monpo = MonitorConfigZkTracker.getMonPo(tableName);
        if (monpo == null) {
            throw new IOException("监控表" + tableName + "配置不存在");
        }
        MonitorDataZkTracker monDZk = MonitorConfigZkTracker.getMonDataZk(monpo.monitorName);
        if (monDZk == null) {
            throw new IOException("监控表" + tableName + "没有数据, 可能配置存在错误");
        }
        // Monitors that run on the master return every host's rows whatever host or app filter is
        // given.
        if (monpo.runHost.equals("master")) { // 运行在master节点上
            return monDZk.data;
        }
        if (hostName == null || hostName.isEmpty()) { //所有主机
            if (appName.isEmpty()) { //所有app
                return monDZk.data;
            } else { //指定App
                HashMap<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>();
                for (String host : monDZk.data.keySet()) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    data.put(host, list);
                    List<Map<String, Object>> src = (List<Map<String, Object>>) monDZk.data.get(host);
                    // A row with an appName or appname key is kept only when either value equals
                    // the filter, and a row with neither key is always kept; for filter web,
                    // {appName:web} is kept, {appName:db} dropped, {cpu:1} kept.
                    for (Map<String, Object> map : src) {
                        if (map.containsKey("appName") || map.containsKey("appname")) {
                            if (appName.equals(map.get("appName")) || appName.equals(map.get("appname"))) {
                                list.add(map);
                            }
                        } else {
                            list.add(map);
                        }
                    }
                }
                return data;
            }
        } else { //指定主机
            if (appName.isEmpty()) { //所有app
                // This returns null when the host has no entry, whereas the app-filtered branch
                // below returns an empty list.
                return monDZk.data.get(hostName);
            } else { //指定app
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> src = (List<Map<String, Object>>) monDZk.data.get(hostName);
                if (src == null) {
                    return list;
                }
                for (Map<String, Object> map : src) {
                    if (map.containsKey("appName") || map.containsKey("appname")) {
                        if (appName.equals(map.get("appName")) || appName.equals(map.get("appname"))) {
                            list.add(map);
                        }
                    } else {
                        list.add(map);
                    }
                }
                return list;
            }
        }

    }
}
