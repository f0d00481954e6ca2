/*
 * Mirrors an application's configuration files, stored as child nodes under APP_PATH/<app> in
 * ZooKeeper, into an in-memory map and pushes changes to the app's hosts. A child node name is a
 * file path with "/" replaced by ","; its data is compressed at level 1. start reads any existing
 * children before clearing isFirstInit, so content loaded while the flag is still set is stored
 * without being synced. On the master, subNodeDataChanged distributes changed content and
 * subNodeDeleted removes the file on each host. The updateToZk methods work the other way, storing
 * file content into ZooKeeper.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.web.ConfigServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在zk上管理app的配置文件
 */
public class DeployAppUserConfigZkTracker extends ZKeeperNodeTracker {
    /**
     * Maps a file path to its decompressed content. Writes in the sub-node handlers are wrapped in
     * synchronized(appFiles).
     */
    public Map<String, String> appFiles = new HashMap<String, String>();
    /**
     * Node name under APP_PATH, used to look up the app's config, home directory and hosts.
     */
    final String                appName;

    public DeployAppUserConfigZkTracker(String node, DaemonMaster master) {
        super(ZkConstant.APP_PATH + "/" + node, master);
        this.appName = node;
    }

    @Override
    public void start() {
        // Listeners are registered before the initial read; children that already exist are then
        // loaded by hand.
        enableListener(true, true);
        startListener();
        if (JsonZkSerializer.exists(path)) {
            nodeChildrenChanged(JsonZkSerializer.getChildren(path));
        }
        isFirstInit = false;
    }

    @Override
    public void nodeChildrenChanged(List<String> childs) {
        // An empty or null child list clears the whole map without running any per-file removal.
        if (childs == null || childs.isEmpty()) {
            appFiles.clear();
            return;
        }
        // Only children not yet in the map get a sub-listener and an initial read.
        for (String host : childs) {
            if (!appFiles.containsKey(host)) {
                startSubListener(host);
                subNodeDataChanged(host, JsonZkSerializer.readData(path + "/" + host));
            }
        }
    }

    @Override
    public void subNodeDataChanged(String node, Object data) {
        // Decodes the node name back into a path: "conf,app.xml" becomes "conf/app.xml".
        node = node.replace(",", "/");
        final String oldStr;
        synchronized (appFiles) {
            String val = JsonZkSerializer.decompression(data.toString(), 1);
            // oldStr is the previous content, or null the first time a file is seen.
            oldStr = appFiles.put(node, val);
        }
        if (master.isMaster() && master.enableZkEvent() && !isFirstInit) {
            String fileCnt = appFiles.get(node);
            // A null oldStr never equals the new content, so a newly seen file is pushed
            // asynchronously. Unchanged content only refreshes the sync status, with timestamps 2
            // and 3 seconds ahead.
            if (!fileCnt.equals(oldStr)) {
                syncAppConfigFile(node, fileCnt, false);
            }else{
                DeployEnvZkTracker.setSyncFileInitStatus(node, System.currentTimeMillis() + 2000);
                DeployEnvZkTracker.setSyncFileSyncStatus(node, "success");
                DeployEnvZkTracker.setSyncFileSyncTime(node, System.currentTimeMillis() + 3000);
            }
        }
    }

    @Override
    public void subNodeDeleted(String node) {
        node = node.replace(",", "/");
        synchronized (appFiles) {
            appFiles.remove(node);
            stopSubListener(node);
        }
        // A relative name is resolved against appHome when the app has a config entry. Example:
        // appHome "/opt/app" and node "conf,a.xml" give "/opt/app/conf/a.xml". That file is
        // removed on every host of the app, and its local ".tmpl" copy is removed as root.
        if (master.enableZkEvent()) {
            String file = node.replace(",", "/");
            if (!file.startsWith("/") && master.zkAppsTracker.appConfig.containsKey(appName)) {
                file = master.zkAppsTracker.getAppPo(appName).appHome + "/" + file;
            }
            String cmd = "rm -rf " + file;
            List<String> hlist = master.zkAppsTracker.getAppHosts(appName);
            if (hlist == null || hlist.isEmpty()) {
            }else{
                List<ClusterConfigPo.HostPO> _hosts = master.zkClusterNodeTracker.getHostPos(hlist);
                DeploySshCmd.asyncExecClusterCmd(_hosts, cmd);
            }
            try {
                DeployExec.localExecCommand("root", null, new String[] { "rm -rf " + file + ".tmpl" });
            } catch (IOException e) {
            }
        }
    }

    /**
     * Encodes the path as a node name, for example "conf/a.xml" becomes "conf,a.xml". It writes at
     * level 1, the same level used when decompressing on read.
     */
    public void updateToZk(String file, String cntStr) {
        String _fileName = file.replace("/", ",");
        JsonZkSerializer.updateZkData(path + "/" + _fileName, cntStr, 1);
    }

    /**
     * Reads the current content directly from ZooKeeper rather than from appFiles, then syncs it.
     */
    public void syncAppConfigFile(String file, boolean sync) {
        final String node = path + "/" + file.replace("/", ",");
        String val = JsonZkSerializer.decompression(JsonZkSerializer.readData(node), 1);
        syncAppConfigFile(file, val, sync);
    }

    /**
     * A null cntStr falls back to the cached content. Nothing happens unless the app has a config
     * entry. The file is written under the temp directory at its target path, with "\r" stripped.
     * Where the separator is "/", the doubled slash is collapsed: "/tmp" plus "/opt/app/a.xml"
     * gives "/tmp/opt/app/a.xml". The files map pairs that temp copy with the target path.
     */
    public void syncAppConfigFile(String file, String cntStr, boolean sync) {
        String fileCnt = cntStr != null ? cntStr : appFiles.get(file);
        Map<String, String> files = new HashMap<String, String>();
        try {
            if (master.zkAppsTracker.appConfig.containsKey(appName)) {
                if (!file.startsWith("/")) {
                    file = master.zkAppsTracker.getAppPo(appName).appHome + "/" + file;
                }
                String tempFile = SysConfig.getTempDir() + File.separator + file;
                tempFile = tempFile.replaceAll("//", "/");
                files.put(tempFile, file);
                fileCnt = fileCnt.replaceAll("\\r", "");
                SysConfig.writeFile(tempFile, fileCnt, "utf-8");
                List<String> hlist = master.zkAppsTracker.getAppHosts(appName);
                if (hlist == null || hlist.isEmpty()) {
                }else{
                    List<ClusterConfigPo.HostPO> _hosts = master.zkClusterNodeTracker.getHostPos(hlist);
                    // haproxy is always synced synchronously, whatever the sync flag says. It is
                    // then restarted unless a system haproxy is present.
                    if (appName.equals("haproxy")) {
                        DeployEnvZkTracker.syncConfigFile(master.deployExec.clusterConfig, _hosts, files, true);
                        if (!master.zkLoadBalanceTracker.haveSystemHaproxy()) {
                            DeployInstall.restartHa(master, master.deployExec.clusterConfig, false);
                        }
                    }else{
                        if (sync) {
                            DeployEnvZkTracker.syncConfigFile(master.deployExec.clusterConfig, _hosts, files, true);
                        }else{
                            DeployEnvZkTracker.asyncConfigFile(master.deployExec.clusterConfig, _hosts, files, true);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.error(appName + "配置文件" + file + "同步处理异常： ", e);
        }
    }

    /**
     * Walks the app's hosts from last to first and takes the first non-null local copy returned by
     * ConfigServlet.getInstallConfigFile. It stores that copy through the app's tracker and
     * returns true. It returns false when no host yields a file or when any exception occurs.
     */
    public static boolean updateToZk(DaemonMaster master, String appName, String fileName) {
        try {
            List<String> hosts = master.zkAppsTracker.getAppHosts(appName);
            List<ClusterConfigPo.HostPO> hostPOs = master.zkClusterNodeTracker.getHostPos(hosts);
            String localFile = null;
            for (int i = hostPOs.size() - 1; i >= 0; i--) {
                ClusterConfigPo.HostPO host = hostPOs.get(i);
                localFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, fileName);
                if (localFile != null) {
                    break;
                }
            }
            if (localFile != null) {
                String envStr = SysConfig.readFile(localFile);
                LogUtils.info("refresh " + appName + " configFile:" + fileName + " from " + localFile);
                DeployAppUserConfigZkTracker appConfigZk = master.zkAppsTracker.getAppConfigZK(appName);
                appConfigZk.updateToZk(fileName, envStr);
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            LogUtils.error("更新" + appName + "配置文件" + fileName + "内容到ZK失败： " + e.getMessage());
            return false;
        }
    }
}
