/*
 * Keeps each environment script that is stored as a child of the watched ZooKeeper node in the
 * in-memory cache envFiles, and copies changed scripts to /etc/profile.d/<child>.sh on the right
 * cluster hosts. start() first reads the children that already exist and only then clears
 * isFirstInit, so pushes happen on later changes and only on the master with ZooKeeper events
 * enabled. The reverse path, through updateSysEnvFileToZk, updateAppEnvFileToZk and
 * refreshEnvFiles, pulls the current scripts from the hosts, rewrites their host-list exports with
 * replaceEnv and writes them back to ZooKeeper. syncConfigFile uploads files over FTP, then
 * patches host-specific values over SSH with sshToHostReplaceEnvFile, and records progress for
 * each destination path in the shared DeployExec.syncFileStatus map.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.ConfigServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;

/**
 * app 配置文件发生变化时，同步配置到所有主机
 * 将环境变量对应的文件 更新到zookeeper中
 */
public class DeployEnvZkTracker extends ZKeeperNodeTracker {
    /**
     * Maps each child node name to its decompressed script text. It is the lock object for
     * data-change and delete handling, and a name being present here is what stops
     * nodeChildrenChanged from registering a second sub-listener for the same child.
     */
    public Map<String, String> envFiles = new HashMap<>();
    /**
     * Remote directory for the pushed scripts; the destination is always envDir + childName +
     * ".sh".
     */
    static String envDir = "/etc/profile.d/";
    /**
     * Last app_hosts.sh content that fulshAppHostCnt uploaded, compared against a freshly built
     * text so identical content is not uploaded again; an empty build also equals the initial
     * value and so is never pushed.
     */
    String appHostFileCnt = "";

    public DeployEnvZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }

    /**
     * Order matters: listeners are enabled and started before existing children are read, so a
     * child added during the initial read still raises an event.
     */
    public void start() {
        this.enableListener(true, true);

        this.startListener();
        if (JsonZkSerializer.exists(this.path)) {
            this.nodeChildrenChanged(JsonZkSerializer.getChildren(this.path));
        }
        // Cleared only after the initial pass, so later data changes, unlike any seen while the
        // flag is still set, reach the push branch of subNodeDataChanged.
        this.isFirstInit = false;
    }

    /**
     * Handles only children not yet cached, reading each one's data at once, so its content is in
     * envFiles before any change event arrives. Removed children are handled by subNodeDeleted. A
     * null or empty child list clears the whole cache.
     */
    public void nodeChildrenChanged(List<String> childs) {
        if (childs != null && !childs.isEmpty()) {
            for (String host : childs) {
                if (!envFiles.containsKey(host)) {
                    this.startSubListener(host);
                    this.subNodeDataChanged(host, JsonZkSerializer.readData(this.path + "/" + host));
                }
            }
        } else {
            envFiles.clear();
        }
    }

    /**
     * Decompresses and caches the new content, then pushes it only on the master with events
     * enabled after the first init. If a known app's content is identical to the cached copy, no
     * upload happens and the status record for the destination is marked successful instead.
     */
    public void subNodeDataChanged(String node, Object data) {
        String oldCnt = "";
        synchronized (envFiles) {
            // Decompresses with the same flag value 1 that updateEnvToZk and updateSysEnvFile pass
            // when writing.
            data = JsonZkSerializer.decompression(data.toString(), 1);
            // put returns null the first time a child is seen, so a first sighting always falls
            // through to an upload.
            oldCnt = envFiles.put(node, data.toString());
        }
        if (this.master.isMaster() && this.master.enableZkEvent() && !isFirstInit) {
            // The skip applies only to names known to zkAppsTracker; other children such as
            // 1sobeyhive or dns are uploaded on every change, even when unchanged.
            if (oldCnt != null && oldCnt.equals(data.toString()) && master.zkAppsTracker.appConfig.containsKey(node)) {
                // Status entries are keyed by the remote destination path, the same key
                // syncConfigFile uses, so the short name is turned into that path first.
                node = envDir + node + ".sh";
                LogUtils.info("环境变量文件无变化,不需要更新:" + node);
                // Creates a "wait" entry with an event time two seconds ahead and a sync time
                // three seconds ahead of now, then marks it "success", so callers see a completed
                // sync without any transfer.
                setSyncFileInitStatus(node, System.currentTimeMillis() + 2000);
                setSyncFileSyncStatus(node, "success");
                setSyncFileSyncTime(node, System.currentTimeMillis() + 3000);
            } else {
                // Asynchronous, parallel push; syncEnvFile takes the text from envFiles, which was
                // just updated above.
                syncEnvFile(node, data, false, true);
            }
        }
    }

    /**
     * Drops the cached text and sub-listener under the envFiles lock. Then, with events enabled,
     * it deletes the matching script on every cluster host through an asynchronous cluster
     * command.
     */
    public void subNodeDeleted(String node) {
        synchronized (envFiles) {
            envFiles.remove(node);
            this.stopSubListener(node);
        }
        if (this.master.enableZkEvent()) {
            String file = envDir + node + ".sh";
            String cmd = "rm -rf " + file;
            List<HostPO> hosts = this.master.zkClusterNodeTracker.getHostPos();
            DeploySshCmd.asyncExecClusterCmd(hosts, cmd);
        }
    }

    /**
     * Returns the result of JsonZkSerializer.delete for this tracker's path plus the app name.
     */
    public boolean deleteAppEnv(String appName) {
        return JsonZkSerializer.delete(this.path + "/" + appName);
    }

    /**
     * Writes the script text with compression flag 1 under ZkConstant.ENV_PATH/<node>, the form
     * subNodeDataChanged decompresses.
     */
    public void updateEnvToZk(String node, String envStr) {
        JsonZkSerializer.updateZkData(ZkConstant.ENV_PATH + "/" + node, envStr, 1);
    }

    /**
     * Writes to the fixed child name 1sobeyhive, the same name updateSysEnvFileToZk uses for the
     * system script.
     */
    public void updateSysEnvFile(String envStr) {
        JsonZkSerializer.updateZkData(ZkConstant.ENV_PATH + "/1sobeyhive", envStr, 1);
    }

    /**
     * Fetches the system script ("1" + env file name) from the first host that has it, scanning
     * clusterHosts from last to first. If the fetched copy is blank, it reruns the install script
     * locally and fetches again. The cluster-wide values are then refreshed with replaceEnv and
     * the text is stored as 1sobeyhive. If no host returns the file, ZooKeeper is left unchanged.
     */
    public void updateSysEnvFileToZk(ClusterConfigPo clusterConfig) throws IOException {
        String envFile = envDir + "1" + DaemonMaster.getAppEnvFileName();
        String localFile = null;
        for (int i = clusterConfig.clusterHosts.size() - 1; i >= 0; i--) {
            HostPO host = clusterConfig.clusterHosts.get(i);
            // getInstallConfigFile yields a local copy's path or null, so the loop stops at the
            // first host that has the file.
            if ((localFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, envFile)) != null) break;
        }
        if (localFile != null) {
            String envStr = SysConfig.readFile(localFile);
            if (envStr.trim().isEmpty()) {
                //重新安装一次环境变量文件
                DeployExec.localExecCommand("root", null, new String[]{this.master.deployExec.clusterConfig.appInstallAppPath + "/install/" + "1" + DaemonMaster.getAppEnvFileName()});
                for (int i = clusterConfig.clusterHosts.size() - 1; i >= 0; i--) {
                    HostPO host = clusterConfig.clusterHosts.get(i);
                    if ((localFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, envFile)) != null) break;
                }
                if (localFile != null) {
                    envStr = SysConfig.readFile(localFile);

                } else {
                    // Still not found after reinstalling, so nothing is written; a file that is
                    // found but still blank goes on and is stored as processed.
                    return;
                }
            }
            // The path equals the system file name, so replaceEnv takes its cluster-wide branch.
            envStr = replaceEnv(clusterConfig, envFile, envStr);
            this.updateEnvToZk("1sobeyhive", envStr);
        }
    }

    /**
     * Refreshes every user app role, then each cluster role whose name is not a key of
     * configAppRoleMaps.
     */
    public void updateAppEnvFile(ClusterConfigPo clusterConfig) throws IOException {
        for (UserAppRolePO app : clusterConfig.userAppRoles) {
            updateAppEnvFileToZk(clusterConfig, app);
        }
        for (UserClusterRolePO app : clusterConfig.userClusterRoles) {
            if (!clusterConfig.configAppRoleMaps.containsKey(app.appName)) {
                updateAppEnvFileToZk(clusterConfig, app);
            }
        }

    }

    /**
     * Rebuilds one app's script in ZooKeeper. If none of the app's hosts has
     * /etc/profile.d/<app>.sh, a default is built; otherwise the first copy found, scanning
     * backwards, is read and its <app>_hosts export is rewritten. For haproxy, dns.sh is also
     * fetched and stored as child dns.
     */
    public void updateAppEnvFileToZk(ClusterConfigPo clusterConfig, AppRolePO appPo) throws IOException {
        List<HostPO> hostPOs = this.master.zkClusterNodeTracker.getHostPos(appPo.hosts);
        String envFile = envDir + appPo.appName + ".sh";
        String localFile = null;
        for (int i = hostPOs.size() - 1; i >= 0; i--) {
            HostPO host = hostPOs.get(i);
            if ((localFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, envFile)) != null) break;
        }
        if (localFile == null) {
            // Example: app redis with home /opt/redis and hosts [h1,h2] gives export
            // REDIS_HOME="/opt/redis", export PATH=$PATH:$REDIS_HOME/sbin and export
            // redis_hosts="h1,h2".
            String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
            String envStr = "export " + APP_NAME + "=\"" + appPo.appHome + "\"" + "\n" + "export PATH=$PATH:" + "$" + APP_NAME + "/sbin " + "\n" +
                    "export " + appPo.appName.toLowerCase() + "_hosts=\"" + StringUtils.join(appPo.hosts, ",") + "\"   ";
            this.updateEnvToZk(appPo.appName, envStr);
        } else {
            String envStr = SysConfig.readFile(localFile);
            envStr = replaceEnv(clusterConfig, envFile, envStr);
            this.updateEnvToZk(appPo.appName, envStr);
            if (appPo.appName.equals("haproxy")) {
                envFile = "/etc/profile.d/dns.sh";
                localFile = null;
                for (int i = hostPOs.size() - 1; i >= 0; i--) {
                    HostPO host = hostPOs.get(i);
                    if ((localFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, envFile)) != null)
                        break;
                }
                if (localFile != null) {
                    envStr = SysConfig.readFile(localFile);
                    // Passes haproxy as the app name because taking it from the file name would
                    // give dns, so haproxy_hosts is the export rewritten in dns.sh.
                    envStr = replaceEnv(clusterConfig, envFile, envStr, "haproxy");
                    this.updateEnvToZk("dns", envStr);
                }
            }
        }
    }

    /**
     * Re-entry guard: a refresh requested while one is running is dropped, not queued; it is reset
     * in the worker's finally block.
     */
    boolean refreshEnvFiles = false;

    public void refreshEnvFiles(boolean async) {
    }

    /**
     * 刷新环境变量内容到zk
     */
    public void refreshEnvFiles(boolean async, boolean isAll) {
        if (!this.refreshEnvFiles) {
            this.refreshEnvFiles = true;
            HasThread rth = new HasThread("refreshEnvFiles") {
                public void run() {
                    try {
                        updateSysEnvFileToZk(master.deployExec.clusterConfig);
                        if (isAll)
                            updateAppEnvFile(master.deployExec.clusterConfig);
                        fulshAppHostCnt(false);
                    } catch (IOException e) {
                        LogUtils.warn("refreshEnvFiles error " + e.getMessage());
                    } finally {
                        refreshEnvFiles = false;
                    }
                }
            }.setDaemon(true).setName("refreshEnvFiles");
            // async hands the worker to the shared pool; otherwise run() executes on the caller's
            // thread without starting a new thread.
            if (async) {
                DeployExec.asyncPool.submit(rth);
            } else {
                rth.run();
            }

        }
    }

    /**
     * Builds app_hosts.sh from the roles that have hosts; cluster roles named in configAppRoleMaps
     * are skipped. Example: kafka on [h1,h2] and zk on [h3] gives "# all app hosts
     * \n#ALL_APP=kafka,zk\nexport kafka_hosts=\"h1,h2\"\nexport zk_hosts=\"h3\"\n". With no such
     * role the result is "".
     */
    public static String buildAppHostCnt(ClusterConfigPo clusterConfig) {
        String head = "# all app hosts \n#ALL_APP=";
        String ALL_APP = "";
        String cnt = "\n";
        for (UserAppRolePO app : clusterConfig.userAppRoles) {
            if (app.hosts == null || app.hosts.isEmpty()) {
                continue;
            }
            String appHosts = StringUtils.join(app.hosts, ",");
            if (appHosts == null || appHosts.isEmpty()) {
                continue;
            }

            cnt += "export " + app.appName + "_hosts=\"" + appHosts + "\"\n";
            // Each name is prefixed with a comma; substring(1) at the end drops the first one.
            ALL_APP += "," + app.appName;
        }
        for (UserClusterRolePO app : clusterConfig.userClusterRoles) {
            if (clusterConfig.configAppRoleMaps.containsKey(app.appName) || app.hosts == null || app.hosts.isEmpty()) {
                continue;
            }

            String appHosts = StringUtils.join(app.hosts, ",");
            if (appHosts == null || appHosts.isEmpty()) {
                continue;
            }
            cnt += "export " + app.appName + "_hosts=\"" + appHosts + "\"\n";
            ALL_APP += "," + app.appName;
        }

        if (ALL_APP.isEmpty()) {
            return "";
        }

        return head + ALL_APP.substring(1) + cnt;
    }

    /**
     * Synchronous shortcut that uploads with parallelism enabled.
     */
    public void fulshAppHostCnt(ClusterConfigPo clusterConfig) {
        this.fulshAppHostCnt(clusterConfig, false);
    }

    /**
     * Uses the master deployExec's current cluster config.
     */
    public void fulshAppHostCnt(boolean async) {
        this.fulshAppHostCnt(this.master.deployExec.clusterConfig, async);
    }

    /**
     * Uploads app_hosts.sh to every cluster host only when its text differs from the last text
     * built. The text goes through a temp file that syncConfigFile later deletes. Any Throwable is
     * logged and never reaches the caller.
     */
    public void fulshAppHostCnt(ClusterConfigPo clusterConfig, boolean async) {
        try {
            String appHost = buildAppHostCnt(clusterConfig);
            if (!appHost.equals(appHostFileCnt)) {
                appHostFileCnt = appHost;
                Map<String, String> paths = new HashMap<>();
                String ahFile = "/etc/profile.d/app_hosts.sh";
                String tempFile = SysConfig.getTempDir() + File.separator + "app_hosts.sh";
                SysConfig.writeFile(tempFile, appHostFileCnt, "utf8");
                paths.put(tempFile, ahFile);

                if (async) {
                    asyncConfigFile(this.master.deployExec.clusterConfig, this.master.zkClusterNodeTracker.getHostPos(), paths, true);
                } else {
                    syncConfigFile(this.master.deployExec.clusterConfig, this.master.zkClusterNodeTracker.getHostPos(), paths, true);
                }

            }
        } catch (Throwable e) {
            LogUtils.error("fulshAppHostCnt", e);
        }
    }

    /**
     * Reads and decompresses the child's current ZooKeeper data, then delegates to the overload
     * below.
     */
    public void syncEnvFile(String appName, boolean sync, boolean isParallel) {
        this.syncEnvFile(appName, JsonZkSerializer.decompression(JsonZkSerializer.readData(path + "/" + appName), 1), sync, isParallel);
    }

    /**
     * Uploads the cached text for node as envDir/<node>.sh. Known apps go to the hosts
     * zkAppsTracker lists for them, except registry, which goes to every cluster host. A known app
     * with no hosts gets no upload. Nodes that are not apps go to every cluster host. A node
     * missing from envFiles only logs a warning.
     */
    public void syncEnvFile(String node, Object data, boolean sync, boolean isParallel) {
        String file = envDir + node + ".sh";
        String fileCnt = envFiles.get(node);
        if (fileCnt == null) {
            LogUtils.warn("env node:" + node + " cnt is null");
            return;
        }
        Map<String, String> files = new HashMap<>();
        try {
            String tempFile = SysConfig.getTempDir() + File.separator + node + ".sh";
            files.put(tempFile, file);
            // Strips carriage returns so shell scripts saved with CRLF line endings still work
            // when sourced.
            fileCnt = fileCnt.replaceAll("\\r", "");
            SysConfig.writeFile(tempFile, fileCnt, "utf8");

            if (master.zkAppsTracker.appConfig.containsKey(node)) {
                List<String> hlist = master.zkAppsTracker.getAppHosts(node);
                if (hlist != null && !hlist.isEmpty()) {
                    List<HostPO> _hosts = master.zkClusterNodeTracker.getHostPos(hlist);
                    if (node.equals("registry")) {
                        _hosts.clear();
                        _hosts.addAll(master.zkClusterNodeTracker.getHostPos());
                    }
                    if (sync) {
                        this.syncConfigFile(master.deployExec.clusterConfig, _hosts, files, isParallel);
                    } else {
                        this.asyncConfigFile(master.deployExec.clusterConfig, _hosts, files, isParallel);
                    }
                }
            } else {

                List<HostPO> hosts = master.zkClusterNodeTracker.getHostPos();
                if (sync) {
                    this.syncConfigFile(master.deployExec.clusterConfig, hosts, files, isParallel);
                } else {
                    this.asyncConfigFile(master.deployExec.clusterConfig, hosts, files, isParallel);
                }
            }
        } catch (IOException e) {
            LogUtils.error("环境变量文件" + file + "同步异常： ", e);
        }
    }

    /**
     * Returns at once for empty hosts or paths, so no worker is queued. The background sync logs
     * failures instead of throwing.
     */
    public static void asyncConfigFile(ClusterConfigPo clusterConfig, final List<HostPO> hosts, final Map<String, String> paths, final boolean isParallel) {
        if (hosts == null || paths == null || hosts.isEmpty() || paths.isEmpty()) {
            return;
        }
        HasThread th = new HasThread() {
            public void run() {
                try {
                    syncConfigFile(clusterConfig, hosts, paths, isParallel);
                } catch (Exception e) {
                    LogUtils.error("同步环境变量文件失败： ", e);
                }
            }
        }.setDaemon(true).setName("asyncConfigFile");
        DeployExec.asyncPool.submit(th);
    }

    /**
     * Maps each path to a local source of path + ".tmpl"; for example, /etc/x.conf is uploaded
     * from /etc/x.conf.tmpl. The upload runs in parallel with macro replacement.
     */
    public static void syncConfigFile(ClusterConfigPo clusterConfig, List<HostPO> hosts, String... paths) throws IOException {
        if (hosts == null || paths == null || hosts.isEmpty()) return;
        Map<String, String> pathRel = new HashMap<>();
        for (String path : paths) {
            pathRel.put(path + ".tmpl", path);
        }
        syncConfigFile(clusterConfig, hosts, pathRel, true);
    }

    /**
     * Records a status entry for each destination path (the map values), only on the master; the
     * two overloads below apply the same rule to status and sync time.
     */
    public static void setSyncFileInitStatus(Map<String, String> paths, long eventTime) {
        if (!(DaemonMaster.master).isMaster()) {
            return;
        }
        for (String pathKey : paths.keySet()) {
            setSyncFileInitStatus(paths.get(pathKey), eventTime);
        }
    }

    public static void setSyncFileSyncStatus(Map<String, String> paths, String status) {
        if (!(DaemonMaster.master).isMaster()) {
            return;
        }
        for (String pathKey : paths.keySet()) {
            setSyncFileSyncStatus(paths.get(pathKey), status);
        }
    }

    public static void setSyncFileSyncTime(Map<String, String> paths, long syncTime) {
        if (!(DaemonMaster.master).isMaster()) {
            return;
        }
        for (String pathKey : paths.keySet()) {
            setSyncFileSyncTime(paths.get(pathKey), syncTime);
        }
    }

    /**
     * Clears cached file statuses, then creates or reuses the entry for dfile and sets eventTime
     * and status "wait". Only the master ever creates entries.
     */
    public static void setSyncFileInitStatus(String dfile, long eventTime) {
        if (!(DaemonMaster.master).isMaster()) {
            return;
        }
        DeployExec.clearCacheFileStatus();

        synchronized (DeployExec.syncFileStatus) {
            Map<String, Object> fileSyncStatus = DeployExec.syncFileStatus.get(dfile);
            if (fileSyncStatus == null) {
                fileSyncStatus = new HashMap<>();
                DeployExec.syncFileStatus.put(dfile, fileSyncStatus);
            }

            fileSyncStatus.put("eventTime", eventTime);
            fileSyncStatus.put("status", "wait");
        }
    }

    /**
     * Changes only an existing entry, so on non-master nodes, where no entries are created, it
     * does nothing.
     */
    public static void setSyncFileSyncStatus(String dfile, String status) {
        synchronized (DeployExec.syncFileStatus) {
            Map<String, Object> fileSyncStatus = DeployExec.syncFileStatus.get(dfile);
            if (fileSyncStatus == null) {
                return;
            }

            fileSyncStatus.put("status", status);
        }
    }

    /**
     * Same rule as above: without an earlier init entry, the sync time is ignored.
     */
    public static void setSyncFileSyncTime(String dfile, long syncTime) {
        synchronized (DeployExec.syncFileStatus) {
            Map<String, Object> fileSyncStatus = DeployExec.syncFileStatus.get(dfile);
            if (fileSyncStatus == null) {
                return;
            }

            fileSyncStatus.put("syncTime", syncTime);
        }
    }

    public static void syncConfigFile(ClusterConfigPo clusterConfig, List<HostPO> hosts, final Map<String, String> paths, boolean isParallel) throws IOException {
        syncConfigFile(clusterConfig, hosts, paths, isParallel, true);
    }

    /**
     * Uploads every source file (key) to its destination (value) on each host. The whole run
     * happens while holding one lock taken from DeployExec.syncFileMutex, so runs that get the
     * same lock go one at a time. It waits until every host task has reported, sets status and
     * time, and rethrows the first recorded error as an IOException. Local sources inside the temp
     * directory are always cleaned up.
     */
    public static void syncConfigFile(final ClusterConfigPo clusterConfig, List<HostPO> hosts, final Map<String, String> paths, boolean isParallel, boolean replaceMac) throws IOException {
        if (hosts == null || paths == null || hosts.isEmpty() || paths.isEmpty()) {
            return;
        }
        long eventTime = System.currentTimeMillis();
        setSyncFileInitStatus(paths, eventTime);
        Object syncMutex = null;
        synchronized (DeployExec.syncFileMutex) {
            DeployExec.syncCount++;
            syncMutex = DeployExec.syncFileMutex[DeployExec.syncCount % DeployExec.syncFileMutex.length];
            if (DeployExec.syncCount >= -268435457) {
                DeployExec.syncCount = 0;
            }
        }

        synchronized (syncMutex) {
            try {
                List<SshRunEnable> runList = new ArrayList<>();
                final SshRunResult runRes = new SshRunResult();

                for (final HostPO host : hosts) {
                    // One task per host: open FTP, create any missing parent directory, upload
                    // each file, and, when replaceMac is set, run macro replacement and the
                    // env-script patch over SSH.
                    runList.add(new SshRunEnable(runRes, host.hostName) {
                        public void exec() throws Throwable {
                            IFileTransfer ftp = null;
                            try {
                                ftp = DeployExec.getFtpClient(host);
                                setSyncFileSyncStatus(paths, "beging");
                                for (String path : paths.keySet()) {
                                    boolean upres = false;
                                    String confDir = new File(paths.get(path)).getParent();
                                    if (!ftp.exist(confDir)) {
                                        ftp.mkdir(confDir, "3", "30000");
                                    }
                                    LogUtils.info("上传env文件到主机[" + host.hostName + "]:" + path + " ==>" + paths.get(path));
                                    upres = DeploySysConfigFileZkTracker.uploadFileToHost(ftp, path, paths.get(path));
                                    if (!upres) {
                                        LogUtils.error("上传env文件到主机[" + host.hostName + "]失败 " + path + " ==>" + paths.get(path));
                                        // A failed upload ends this host's remaining files; the
                                        // exception leaves exec, and runRes.e is checked after the
                                        // wait.
                                        throw new IOException("上传env文件到主机[" + host.hostName + "]失败 " + path + " ==>" + paths.get(path));
                                    }
                                    if (replaceMac) {
                                        // The local source text is passed as the macro template
                                        // for the remote file.
                                        String cnt = SysConfig.readFile(path);

                                        String destFile = paths.get(path);
                                        if (!DeploySysConfigFileZkTracker.sshToHostReplaceMacro(clusterConfig, host, destFile, cnt)) {
                                            // A failed macro replacement is only logged; the
                                            // upload still counts as done.
                                            LogUtils.error(" 更新env文件宏变量失败 ==>" + path);
                                        }
                                        // Only scripts under /etc/profile.d/ ending in .sh get the
                                        // host-specific sed pass.
                                        if (destFile.startsWith("/etc/profile.d/") && destFile.endsWith(".sh")) {
                                            sshToHostReplaceEnvFile(clusterConfig, host, destFile);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                LogUtils.error("同步配置文件异常:" + e.getMessage());
                                throw e;
                            } finally {
                                try {
                                    if (ftp != null)
                                        ftp.close();
                                } catch (Throwable e) {
                                }
                            }
                        }

                    });
                }
                // With more than one host, tasks go to the exec pool 100 ms apart or run one by
                // one here; a single task always runs on this thread.
                if (runList.size() > 1) {
                    if (isParallel) {
                        for (SshRunEnable sshRunEnable : runList) {
                            DeployExec.execPool.submit(sshRunEnable);
                            ToolUtil.sleep(100);
                        }
                    } else {
                        for (SshRunEnable sshRunEnable : runList) {
                            sshRunEnable.run();
                        }
                    }
                } else if (runList.size() == 1) {
                    runList.get(0).run();
                }
                int waitTime = 0;
                long stTime = System.currentTimeMillis();
                // Polls each second until runRes counts every task, logging progress every tenth
                // pass. After 60 seconds it warns on each pass but keeps waiting.
                while (runRes.getRes() < runList.size()) {
                    waitTime++;
                    if (waitTime % 10 == 0) {
                        LogUtils.info(LangConfig.getMsg("同步文件" + paths.keySet() + "中 wait ", 22) + runRes.getRunHost(hosts) + "完成");
                    }

                    if (System.currentTimeMillis() - stTime > 60000) {
                        LogUtils.warn("同步文件超时： " + paths.keySet());
                    }

                    ToolUtil.sleep(1000);
                }
                // Status becomes "success" only without an error; on failure the entry keeps
                // "beging", but the sync time is still recorded.
                if (runRes.e == null) {
                    setSyncFileSyncStatus(paths, "success");
                }
                setSyncFileSyncTime(paths, System.currentTimeMillis());
                if (runRes.e != null) {
                    if ((runRes.e instanceof IOException)) {
                        throw (IOException) runRes.e;
                    } else {
                        throw new IOException(runRes.e);
                    }
                }
            } finally {
                // 清理临时目录下的源文件及空的父目录
                try {
                    // For each source under the temp directory, deletes the file and then walks
                    // up, deleting parents that are now empty. It stops at a non-empty directory
                    // or at the temp root. Example: with tmp /tmp/x/, source /tmp/x/a/b.sh removes
                    // b.sh, then /tmp/x/a if empty. Sources outside tmp, such as .tmpl files, are
                    // left alone.
                    String tmp = SysConfig.getTempDir() + File.separator;
                    for (String path : paths.keySet()) {
                        path = path.replaceAll("//", "/");
                        while (path.length() > tmp.length() && path.startsWith(tmp)) {
                            File f = new File(path);
                            if (!f.isDirectory() || f.list().length <= 0) {
                                f.delete();
                            } else {
                                break;
                            }
                            path = f.getParent();
                        }
                    }
                    System.gc();
                } catch (Throwable e) {
                }
            }
        }
    }

    //替换一个环境变量文件
    public static String replaceEnv(ClusterConfigPo clusterConfig, String path, String envStr) throws ConfigException {
        // A null app name makes the full overload take the name from the file name.
        return replaceEnv(clusterConfig, path, envStr, null);
    }

    /**
     * For the system script, rewrites the export lines for DOCKER_NETWORK_HOSTS,
     * CLUSTER_HOST_LIST, CLUSTER_IP_LIST, ALL_APP and CLUSTER_APP from the config. LOCAL_IP and
     * LOCAL_HOST become placeholders that sshToHostReplaceEnvFile later fills per host. Any other
     * file only has its export <app>_hosts= line rewritten.
     */
    public static String replaceEnv(ClusterConfigPo clusterConfig, String path, String envStr, String appName) throws ConfigException {
        String envFile = envDir + "1" + DaemonMaster.getAppEnvFileName(clusterConfig);
        if (envFile.equals(path)) {
            //系统环境变量文件
            String CLUSTER_HOST_LIST = "";
            String CLUSTER_IP_LIST = "";
            for (HostPO _host : clusterConfig.clusterHosts) {
                CLUSTER_HOST_LIST += "," + _host.hostName;
                CLUSTER_IP_LIST += "," + _host.ip;
            }
            CLUSTER_HOST_LIST = CLUSTER_HOST_LIST.substring(1);
            CLUSTER_IP_LIST = CLUSTER_IP_LIST.substring(1);
            String ALL_APP = "";
            for (UserAppRolePO app : clusterConfig.userAppRoles) {
                if (app.hosts == null || app.hosts.isEmpty()) {
                    continue;
                }
                ALL_APP += "," + app.appName;
            }
            if (!ALL_APP.isEmpty()) ALL_APP = ALL_APP.substring(1);
            String CLUSTER_APP = "";
            for (UserClusterRolePO app : clusterConfig.userClusterRoles) {
                // && binds tighter than ||: a role counts if it has its own hosts, or if its
                // configAppRoleMaps entry has hosts.
                if (app.hosts != null && !app.hosts.isEmpty()
                        || clusterConfig.configAppRoleMaps.containsKey(app.appName) && !clusterConfig.configAppRoleMaps.get(app.appName).hosts.isEmpty()) {
                    CLUSTER_APP += "," + app.appName;

                }
            }
            if (!CLUSTER_APP.isEmpty()) CLUSTER_APP = CLUSTER_APP.substring(1);

            String DOCKER_NETWORK_HOSTS = clusterConfig.env.get("DOCKER_NETWORK_HOSTS");
            // In the pattern, ".*" stops at the line end, so only the rest of that export line is
            // replaced; a missing env key is written as the text null.
            envStr = envStr.replaceAll("export DOCKER_NETWORK_HOSTS=.*", "export DOCKER_NETWORK_HOSTS=\"" + DOCKER_NETWORK_HOSTS + "\"");
            //更新CLUSTER_HOST_LIST
            envStr = envStr.replaceAll("export CLUSTER_HOST_LIST=.*", "export CLUSTER_HOST_LIST=\"" + CLUSTER_HOST_LIST + "\"");
            //更新CLUSTER_IP_LIST
            envStr = envStr.replaceAll("export CLUSTER_IP_LIST=.*", "export CLUSTER_IP_LIST=\"" + CLUSTER_IP_LIST + "\"");
            //更新ALL_APP
            envStr = envStr.replaceAll("export ALL_APP=.*", "export ALL_APP=\"" + ALL_APP + "\"");
            //更新CLUSTER_APP
            envStr = envStr.replaceAll("export CLUSTER_APP=.*", "export CLUSTER_APP=\"" + CLUSTER_APP + "\"");
            //更新LOCAL_IP

            if (envStr.indexOf("${LOCAL_IP}") > 0) {
                envStr += "\n # exists ${LOCAL_IP} , update on " + DateUtils.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
            }
            // "\\$" escapes the dollar in the replacement, so the file gets the literal
            // ${LOCAL_IP} and not a regex group reference.
            envStr = envStr.replaceAll("export LOCAL_IP=.*", "export LOCAL_IP=\"\\${LOCAL_IP}\"");
            envStr = envStr.replaceAll("export LOCAL_HOST=.*", "export LOCAL_HOST=\"\\${LOCAL_HOST}\"");

            return envStr;
        } else {
            if (appName == null || appName.isEmpty()) {
                // Example: /etc/profile.d/kafka.sh gives kafka; replace removes every ".sh" in the
                // name.
                appName = new File(path).getName();
                appName = appName.replace(".sh", "");
            }
            String appHosts = "";
            if (clusterConfig.configAppRoleMaps.containsKey(appName)) {
                appHosts = StringUtils.join(clusterConfig.configAppRoleMaps.get(appName).hosts, ",");
            } else if (clusterConfig.configClusterRoleMaps.containsKey(appName)) {
                appHosts = StringUtils.join(clusterConfig.configClusterRoleMaps.get(appName).hosts, ",");
            }
            // With no hosts found for the name, the text is returned unchanged.
            if (appHosts != null && !appHosts.isEmpty())
                envStr = envStr.replaceAll("export " + appName + "_hosts=.*", "export " + appName + "_hosts=\"" + appHosts + "\"");
            return envStr;
        }

    }

    /**
     * Patches an already uploaded script on one host over SSH; a null config does nothing. The
     * system script gets sed commands that set this host's IP and name and the cluster lists. An
     * app script gets a sed pass plus chown to installUser:root and chmod 664; an unknown name
     * gets only chmod 664.
     */
    public static void sshToHostReplaceEnvFile(ClusterConfigPo clusterConfig, HostPO host, String path) {
        if (clusterConfig == null) {
            return;
        }
        String envFile = envDir + "1" + DaemonMaster.getAppEnvFileName(clusterConfig);
        List<String> cmdList = new ArrayList<>();

        // Passed to every command in cmdList and closed in the finally block below, which owns any
        // clients collected in it.
        Map<String, SshClient> sshClient = new HashMap<>();
        if (envFile.equals(path)) {
            String CLUSTER_HOST_LIST = "";
            String CLUSTER_IP_LIST = "";
            for (HostPO _host : clusterConfig.clusterHosts) {
                CLUSTER_HOST_LIST += "," + _host.hostName;
                CLUSTER_IP_LIST += "," + _host.ip;
            }
            CLUSTER_HOST_LIST = CLUSTER_HOST_LIST.substring(1);
            CLUSTER_IP_LIST = CLUSTER_IP_LIST.substring(1);
            String ALL_APP = "";
            for (UserAppRolePO app : clusterConfig.userAppRoles) {
                if (app.hosts == null || app.hosts.isEmpty()) {
                    continue;
                }
                ALL_APP += "," + app.appName;
            }
            String CLUSTER_APP = "";
            for (UserClusterRolePO app : clusterConfig.userClusterRoles) {
                if (app.hosts != null && !app.hosts.isEmpty()
                        || clusterConfig.configAppRoleMaps.containsKey(app.appName) && !clusterConfig.configAppRoleMaps.get(app.appName).hosts.isEmpty()) {
                    CLUSTER_APP += "," + app.appName;
                }
            }
            if (!ALL_APP.isEmpty()) ALL_APP = ALL_APP.substring(1);
            if (!CLUSTER_APP.isEmpty()) CLUSTER_APP = CLUSTER_APP.substring(1);


            String LOCAL_IP = host.ip;
            String LOCAL_HOST = host.hostName;
            String DOCKER_NETWORK_HOSTS = clusterConfig.env.get("DOCKER_NETWORK_HOSTS");
            String cmdHead = "sed -i ";
            String command = " -e 's|export LOCAL_IP=.*|export LOCAL_IP=" + LOCAL_IP + "| ' ";
            command += " -e 's|export LOCAL_HOST=.*|export LOCAL_HOST=" + LOCAL_HOST + "| ' ";
            cmdList.add(cmdHead + command + path);

            // The Java escape \\\" puts a backslash-quote around the value in the sent command.
            command = " -e 's|export DOCKER_NETWORK_HOSTS=.*|export DOCKER_NETWORK_HOSTS=\\\"" + DOCKER_NETWORK_HOSTS + "\\\"|' ";
            cmdList.add(cmdHead + command + path);
            //更新CLUSTER_HOST_LIST
            command = " -e 's|export CLUSTER_HOST_LIST=.*|export CLUSTER_HOST_LIST=\\\"" + CLUSTER_HOST_LIST + "\\\"| ' ";

            cmdList.add(cmdHead + command + path);

            //更新CLUSTER_IP_LIST
            command = " -e 's|export CLUSTER_IP_LIST=.*|export CLUSTER_IP_LIST=\\\"" + CLUSTER_IP_LIST + "\\\"| ' ";
            cmdList.add(cmdHead + command + path);
            command = " -e 's|export ALL_APP=.*|export ALL_APP=\\\"" + ALL_APP + "\\\"| ' ";
            command += " -e 's|export CLUSTER_APP=.*|export CLUSTER_APP=\\\"" + CLUSTER_APP + "\\\"| ' ";

            cmdList.add(cmdHead + command + path);
        } else {
            String appName = new File(path).getName();
            appName = appName.replace(".sh", "");
            String appHosts = "";
            String permCmd = "";
            if (clusterConfig.configAppRoleMaps.containsKey(appName)) {
                AppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
                appHosts = StringUtils.join(appPo.hosts, ",");
                // Two commands joined by a newline are sent as one SSH exec after the sed.
                permCmd = "chown " + appPo.installUser + ":" + "root " + path + "\n chmod 664 " + path;
            } else if (clusterConfig.configClusterRoleMaps.containsKey(appName)) {
                AppRolePO appPo = clusterConfig.configClusterRoleMaps.get(appName);
                appHosts = StringUtils.join(appPo.hosts, ",");
                permCmd = "chown " + appPo.installUser + ":" + "root " + path + "\n chmod 664 " + path;
            } else {
                try {
                    // Unknown names are only made mode 664; no sed or chown runs, and any failure
                    // is logged.
                    DeployExec.sshHostExecCommand(host, "chmod 664 " + path, false);
                } catch (IOException e) {
                    LogUtils.error(host.hostName + "远程执行命令修改文件权限：" + "chmod 664" + path, e);
                }
                return;
            }

            String command = "sed -i ";
            command += "  -e 's|export " + appName + "_hosts=.*|export " + appName + "_hosts=\\\"" + appHosts + "\\\"| ' ";
            command = "sed -i -e 's|export " + appName + "_hosts=.*||' ";
            command += " " + path;
            try {
                LogUtils.info("sshTo " + host.hostName + " Replace ENV exec:" + path);
                // The sed and the permission command run in that order; an IOException from either
                // is logged, not thrown.
                DeployExec.sshHostExecCommand(host, command, false);
                DeployExec.sshHostExecCommand(host, permCmd, false);
            } catch (IOException e) {
                LogUtils.error(host.hostName + "远程执行命令修改配置文件异常：" + path + " command:" + command, e);
            }
            return;
        }

        String command = null;
        try {
            LogUtils.info("sshTo " + host.hostName + " Replace ENV exec:" + path);

            // command tracks the current entry so the error log names the one that failed; the
            // first failure skips the rest, and non-empty output is logged, cut to 100 characters.
            for (String cmd : cmdList) {
                command = cmd;
                String res = DeployExec.sshHostExecCommand(host, cmd, sshClient, false);
                if (res != null && !res.isEmpty()) {
                    LogUtils.info("sshTo " + host.hostName + " ReplaceMacro exec:" + cmd.substring(0, Math.min(100, cmd.length())) + "...." + path + "= " + res);
                }
            }
        } catch (IOException e) {
            LogUtils.error(host.hostName + "远程执行命令修改配置文件异常：" + path + " command:" + command, e);
        } finally {
            // Closes every SSH client gathered during the run, whether the commands succeeded or
            // not.
            for (String hostName : sshClient.keySet()) {
                sshClient.get(hostName).close();
            }
            sshClient.clear();
        }

    }


}
