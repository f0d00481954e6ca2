/*
 * Watches the app-status root, where each child is an app name backed by its own
 * DeployAppResourcesZkTracker at path/appName. Each tracker's live appStatus map is published in
 * the static allAppStatus, so static helpers can read app to host status without a tracker
 * reference. getAppStatus reads that cache first and falls back to the znode. getAppStats and
 * getAppExitTime read a status map's State and time fields.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployAppStatusZkTracker extends ZKeeperNodeTracker {

    /**
     * 应用 =》 应用资源跟踪器
     */
    Map<String, DeployAppResourcesZkTracker> appResTrackers = new HashMap<String, DeployAppResourcesZkTracker>();
    /**
     * 所有环境应用状态 {APP=> {hostName=>appStatus}}
     */
    public static Map<String, Map<String, Object>> allAppStatus = new HashMap<String, Map<String, Object>>();

    public DeployAppStatusZkTracker(String path, DaemonMaster master) {
        super(path, master);
    }

    @Override
    public void start() {
        enableListener(true, false);
        startListener();
        if (JsonZkSerializer.exists(path)) {
            // Loads existing apps once so trackers exist before later change events.
            nodeChildrenChanged(JsonZkSerializer.getChildren(path));
        }
        isFirstInit = false;
    }

    @Override
    public void nodeChildrenChanged(List<String> childs) {
        if (childs == null || childs.isEmpty()) {
            // Only the tracker map is cleared here; allAppStatus keeps its entries.
            appResTrackers.clear();
        } else {
            synchronized (appResTrackers) {
                for (String appName : childs) {
                    DeployAppResourcesZkTracker app = appResTrackers.get(appName);
                    if (app == null) {
                        app = new DeployAppResourcesZkTracker(path + "/" + appName, master);
                    }
                    // start() runs for new and existing trackers alike, so each change re-reads
                    // every listed app's hosts.
                    app.start();
                    appResTrackers.put(appName, app);
                    synchronized (allAppStatus) {
                        // Publishes the tracker's live map, so later host updates show through
                        // allAppStatus without re-publishing.
                        allAppStatus.put(appName, app.appStatus);
                    }
                }
            }
        }
    }

    @Override
    public void subNodeDeleted(String node) {
        this.stopSubListener(node);
        synchronized (appResTrackers) {
            // Removes and stops the app's tracker; stop() is skipped if none was registered.
            DeployAppResourcesZkTracker appreszk = appResTrackers.remove(node);
            if (appreszk != null)
                appreszk.stop();
        }
    }

    @Override
    public void stop() {
        stopListener();
        started = false;
        // Each child tracker is stopped before both maps are cleared under the tracker lock.
        synchronized (appResTrackers) {
            for (String appName : appResTrackers.keySet()) {
                appResTrackers.get(appName).stop();
            }
            appResTrackers.clear();
            allAppStatus.clear();
        }
        LogUtils.info(getClass().getSimpleName() + " 停止 OK! node:" + path);
    }

    public static boolean deleteAppStatus(DaemonMaster master, String appName) {
       return JsonZkSerializer.delete(ZkConstant.APP_STATUS + "/" + appName);
    }

    public DeployAppResourcesZkTracker getAppResZkTracker(String appName) {
        return appResTrackers.get(appName);
    }

    /**
     * Order: cached live map, then the znode read directly, then an empty map when neither has the
     * host.
     */
    public static Map<String, Object> getAppStatus(String appName, String hostName) throws IOException {
        if (allAppStatus.containsKey(appName)) {
            Map<String, Object> appStatus = allAppStatus.get(appName);
            if (appStatus.containsKey(hostName)) {
                synchronized (appStatus) {
                    // The returned map is the shared live one, refilled in place by later updates.
                    return (Map<String, Object>) appStatus.get(hostName);
                }
            }
        }
        String appHostZkNode = ZkConstant.APP_STATUS + "/" + appName + "/"
                + hostName;
        if (JsonZkSerializer.exists(appHostZkNode)) {
            Map<String, Object> appStatus = JsonZkSerializer.deserialize(
                    JsonZkSerializer.readData(appHostZkNode), Map.class, 2);
            return appStatus;
        }
        return new HashMap<String, Object>();
    }

    /**
     * 可能获取过时数据，超过5分钟返回none
     */
    public static Pair<String, String> getAppStats(String appName, String hostName,
            Map<String, Object> appStatus) throws IOException {
        // Status older than 300000 ms (5 minutes) is treated as unknown: a time 360000 ms old
        // gives ("none", "none"). A missing time converts to 0, so it always counts as too old.
        Map<String, Object> State = (Map<String, Object>) SysConfig.getMapValue(appStatus, "State");
        long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0);
        long ntime = System.currentTimeMillis();
        boolean timeOut = ntime - stime > 300000;
        if (State != null && !State.isEmpty() && (ntime - stime <= 300000)) {
            return new Pair<String, String>(
                    SysConfig.getMapValue(State, "Status", "none"),
                    SysConfig.getMapValue(State, "checkStatus", "none"));
        }
        if (timeOut) {
            LogUtils.warn(hostName + " " + appName + " state time is too old ：" + (ntime - stime)
                    + " ms ago");
        } else {
            LogUtils.warn(hostName + " " + appName + " state is null");
        }
        return new Pair<String, String>("none", "none");
    }

    public static long getAppExitTime(Map<String, Object> appStatus) throws IOException {
        // With a non-empty State, returns the top-level stopTime, defaulting to time; otherwise
        // returns time, or 0 if missing.
        Map<String, Object> State = (Map<String, Object>) SysConfig.getMapValue(appStatus, "State");
        long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0);
        if (State != null && !State.isEmpty()) {
            return Convert.toLong(SysConfig.getMapValue(appStatus, "stopTime"), stime);
        }
        return stime;
    }

}
