/*
 * Keeps an in-memory copy of the load balancer configs stored as ZooKeeper children of the tracked
 * path, keyed by child name, and reacts to child additions, data changes and deletions. A data
 * change stores the new config and passes the previous one to checkLbRun, which on the master runs
 * at most one background task per name. That task applies, deletes or re-applies the haproxy setup
 * through LoadBalanceService, then writes the whole map to a local file that is copied to the
 * other hosts. Deletions remove containers and release listen ports. Static helpers re-apply or
 * remove balancers when haproxy hosts or app hosts change.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.lb;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployEnvZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployLoadBalanceZkTracker extends ZKeeperNodeTracker {
    /**
     * Balancer name to its deserialized JSON config. While this map is empty, initLbsFromFile will
     * seed ZooKeeper from the saved file.
     */
    public Map<String, Map<String, Object>> loadBalanceConfig = new HashMap<String, Map<String, Object>>();

    /**
     * Local file holding the JSON form of loadBalanceConfig. writeLbsConfigFile writes it and
     * initLbsFromFile reads it back.
     */
    public static String lbsConfigFile = new StringBuilder(String.valueOf(SysConfig.getHostEtcDir())).append("/lbs.cfg").toString();

    /**
     * Running tasks keyed "LBS-task-<name>", so each balancer has at most one task at a time.
     * Every access synchronizes on this map itself.
     */
    public Map<String, HasThread> lbsTaskThread = new HashMap<String, HasThread>();

    public DeployLoadBalanceZkTracker(String path, DaemonMaster master) {
        super(path, master);
    }

    /**
     * Existing children are replayed through nodeChildrenChanged only after the listener is
     * started. isFirstInit is cleared once that initial pass is done.
     */
    public void start() {
        enableListener(true, true);

        startListener();

        if (JsonZkSerializer.exists(path)) {
            nodeChildrenChanged(JsonZkSerializer.getChildren(path));
        }
        isFirstInit = false;
    }

    /**
     * Replaces the entry for lbName with the node's current ZooKeeper data. It uses the same
     * deserialize flag as subNodeDataChanged, so both paths build the entry the same way.
     */
    public void reReadLbConf(String lbName) {
        String data = JsonZkSerializer.readData(new StringBuilder(String.valueOf(this.path)).append("/").append(lbName).toString());

        this.loadBalanceConfig.put(lbName, JsonZkSerializer.deserialize(data.toString(), Map.class, 1));
    }

    /**
     * Runs only while no balancer is known. It fetches the saved file through HaproxyUtils, which
     * gives a local path or null, and pushes each saved balancer to ZooKeeper with
     * updateLoadBalanceToZk. Any failure is logged and the method returns normally.
     */
    public void initLbsFromFile() {
        try {
            if (!this.loadBalanceConfig.isEmpty()) {
                return;
            }
            String _lbsConfigFile = HaproxyUtils.downLoadHaFile(this.master, lbsConfigFile);
            if (_lbsConfigFile == null) {
                return;
            }
            if (!new File(_lbsConfigFile).exists()) {
                return;
            }
            String content = SysConfig.readFile(_lbsConfigFile);
            if ((content == null) || (content.isEmpty())) {
                return;
            }
            // The file has the shape writeLbsConfigFile produces: balancer name to config map.
            Map<String, Map<String, Object>> lbs = (Map<String, Map<String, Object>>) JsonZkSerializer.deserialize(content, Map.class);
            if (lbs != null) {
                for (String lbName : lbs.keySet()) {
                    LoadBalanceService.updateLoadBalanceToZk(this.master, (Map<String, Object>) lbs.get(lbName), null);
                }
            }
        } catch (Throwable e) {
            LogUtils.error(new StringBuilder("init lbs from ").append(lbsConfigFile).append(" error").toString(), e);
        }
    }

    /**
     * Does nothing off the master. It writes the file locally, copies it to each cluster host's
     * temp dir as a per-day backup, then syncs it to every other host.
     */
    void writeLbsConfigFile() {
        try {
            if (!this.master.isMaster()) {
                return;
            }
            String content = JsonZkSerializer.serializes(this.loadBalanceConfig);
            SysConfig.writeFile(lbsConfigFile, content);

            Map<String, String> paths = new HashMap<String, String>();
            paths.put(lbsConfigFile, lbsConfigFile);
            List<String> hosts = this.master.zkClusterNodeTracker.getHostList();
            // The master drops its own name, so the config sync targets only the other hosts.
            hosts.remove(this.master.hostName);
            List<ClusterConfigPo.HostPO> hostPos = this.master.zkClusterNodeTracker.getHostPos(hosts);
            // For master h1 this builds "scp h1:<lbs.cfg path> <temp dir>/hive_lbs.cfg.<day
            // number>". Writes made on the same day share one backup name.
            String backCmd = new StringBuilder("scp ").append(this.master.hostName).append(":").append(lbsConfigFile).append(" ").append(SysConfig.getTempDir()).append("/hive_lbs.cfg.")
                    .append(InstallConstant.getDayNo()).toString();

            DeploySshCmd.execClusterCmd(this.master.deployExec.clusterConfig.clusterHosts, backCmd);

            DeployEnvZkTracker.syncConfigFile(this.master.deployExec.clusterConfig, hostPos, paths, true, false);
        } catch (Throwable e) {
            LogUtils.error(new StringBuilder("writeLbsConfigFile ").append(lbsConfigFile).toString(), e);
        }
    }

    public boolean haveSystemHaproxy() {
        return this.loadBalanceConfig.containsKey("systemLB");
    }

    /**
     * A null or empty child list clears the whole map. Otherwise only names not yet in the map are
     * handled. Removed names are handled by subNodeDeleted.
     */
    public void nodeChildrenChanged(List<String> childs) {
        if ((childs == null) || (childs.isEmpty())) {
            synchronized (this.loadBalanceConfig) {
                this.loadBalanceConfig.clear();
            }
            return;
        }
        for (String servName : childs)
            if (!this.loadBalanceConfig.containsKey(servName)) {
                startSubListener(servName);

                // A newly seen node is fed through subNodeDataChanged with its current data. It
                // has no previous entry, so checkLbRun gets a null old config.
                subNodeDataChanged(servName, JsonZkSerializer.readData(new StringBuilder(String.valueOf(this.path)).append("/").append(servName).toString()));
            }
    }

    /**
     * Master only. If a task for this node is already running, the call is dropped. The running
     * task's finally block notices any newer config and starts another run.
     */
    public void checkLbRun(final String node, final Map<String, Object> oldConf, final boolean force) {
        if (!this.master.isMaster()) {
            return;
        }
        synchronized (this.lbsTaskThread) {
            final String threadName = new StringBuilder("LBS-task-").append(node).toString();
            if (!this.lbsTaskThread.containsKey(threadName)) {
                HasThread lbThread = new HasThread() {
                    public void run() {
                        // The config is read when the task runs, not when it was scheduled, so it
                        // reflects the latest data change.
                        Map<String, Object> loadBalance = DeployLoadBalanceZkTracker.this.loadBalanceConfig.get(node);
                        try {
                            if (oldConf != null) {
                                // compare old and new config without the autoDelete flag
                                Object oldAuto = oldConf.remove("autoDelete");
                                // The flag is removed from both maps so that changing only
                                // autoDelete does not count as a config change.
                                Object nAuto = loadBalance.remove("autoDelete");

                                String oldStr = oldConf.toString();
                                String str = loadBalance.toString();

                                // The removed flags are put back so both maps end up with their
                                // original contents.
                                if (oldAuto != null) {
                                    oldConf.put("autoDelete", oldAuto);
                                }
                                if (nAuto != null) {
                                    loadBalance.put("autoDelete", nAuto);
                                }
                                // Normalizes before comparing. "a  b\r\n" becomes "a b". Each pass
                                // halves runs of spaces, so four spaces become two and still
                                // compare unequal to one space.
                                oldStr = oldStr.replaceAll("  ", " ").replaceAll("\\r", "").replaceAll("\\n", "");
                                str = str.replaceAll("  ", " ").replaceAll("\\r", "").replaceAll("\\n", "");
                                // A missing enable value counts as "true".
                                String enable = SysConfig.getMapValue(loadBalance, "enable", "true");
                                // An enabled balancer is re-applied when forced, when its
                                // normalized text changed, or when getLbStatus finds no host that
                                // reported running within 20 seconds.
                                if (("true".equals(enable)) && ((force) || (!oldStr.trim().equals(str.trim())) || (!DeployLoadBalanceZkTracker.this.getLbStatus(node)))) {
                                    LoadBalanceService.setLoadBalance(DeployLoadBalanceZkTracker.this.master, null, loadBalance, false, null);
                                } else if (("false".equals(enable))) {
                                    LoadBalanceService.deleleHaproxyContainer(DeployLoadBalanceZkTracker.this.master, loadBalance, null, null);
                                }
                            } else if (("true".equals(SysConfig.getMapValue(loadBalance, "enable", "true"))) && ((force) || (!DeployLoadBalanceZkTracker.this.getLbStatus(node)))) {
                                LoadBalanceService.setLoadBalance(DeployLoadBalanceZkTracker.this.master, null, loadBalance, false, null);
                            }
                            // The file is rewritten after every successful pass, even when no
                            // branch changed anything.
                            DeployLoadBalanceZkTracker.this.writeLbsConfigFile();
                        } catch (Throwable e) {
                            LogUtils.error(new StringBuilder("update balance ").append(node).append(" service error:").toString(), e);

                            // Rollback puts the previous config back in the map, re-applies it,
                            // and writes it to the services node under ZkConstant.LOAD_BALANCE.
                            // With no previous config, the error is only logged.
                            if (oldConf != null) {
                                try {
                                    DeployLoadBalanceZkTracker.this.loadBalanceConfig.put(node, oldConf);
                                    LoadBalanceService.setLoadBalance(DeployLoadBalanceZkTracker.this.master, null, oldConf, false, null);
                                    String balanceNode = new StringBuilder(String.valueOf(ZkConstant.LOAD_BALANCE)).append("/services/").append(node).toString();
                                    JsonZkSerializer.updateZkData(balanceNode, oldConf, 1);
                                } catch (IOException e1) {
                                    LogUtils.error("回滚负载均衡失败:", e1);
                                }
                            }
                        } finally {
                            // The entry is removed before the re-check below, so the recursive
                            // checkLbRun can register a fresh task under the same name.
                            synchronized (DeployLoadBalanceZkTracker.this.lbsTaskThread) {
                                DeployLoadBalanceZkTracker.this.lbsTaskThread.remove(threadName);
                            }
                            Map<String, Object> latest = DeployLoadBalanceZkTracker.this.loadBalanceConfig.get(node);
                            // Identity comparison detects an entry replaced while this task ran.
                            // Example: v2 is being applied when v3 arrives and is dropped. The map
                            // now holds v3, so v3 is checked against v2.
                            if ((latest != null) && (latest != loadBalance) && (latest != oldConf)) {
                                DeployLoadBalanceZkTracker.this.checkLbRun(node, loadBalance, false);
                            }
                        }
                    }
                };
                // Runs as a daemon thread, so pending tasks do not keep the JVM alive.
                lbThread.setDaemon(true).setName(threadName);

                // The task is registered before start while the lock is held, so its finally block
                // cannot remove the entry before it exists.
                this.lbsTaskThread.put(threadName, lbThread);
                lbThread.start();
            }
        }
    }

    /**
     * Map.put returns the replaced config, which becomes the old config for the comparison. The
     * first time a node is seen, this is null.
     */
    public void subNodeDataChanged(String node, Object data) {
        Map _nodeMap = null;
        synchronized (this.loadBalanceConfig) {
            _nodeMap = (Map) this.loadBalanceConfig.put(node, JsonZkSerializer.deserialize(data.toString(), Map.class, 1));
        }

        checkLbRun(node, _nodeMap, false);
    }

    /**
     * Reports running if any host entry in the status map has status "running" and a time stamp
     * less than 20000 ms old. Example: a time of now minus 15000 counts as running, while a
     * missing time reads as 0 and does not.
     */
    public boolean getLbStatus(String lbName) throws IOException {
        Map<String, Map<String, Object>> lbStatus = (Map) DeployServlet.getLbServiceStatus(this.master, lbName);
        boolean lbRunning = false;
        if (!lbStatus.isEmpty()) {
            Map<String, Object> _lbStatus = lbStatus.get(lbName);
            if ((_lbStatus != null) && (!_lbStatus.isEmpty())) {
                for (String runHost : _lbStatus.keySet()) {
                    Map<String, Object> lbhosts = (Map) _lbStatus.get(runHost);
                    if ((lbhosts != null) && ("running".equals(lbhosts.get("status")))) {
                        long rstime = Convert.toLong(lbhosts.get("time"), 0L);
                        if (System.currentTimeMillis() - rstime < 20000L) {
                            lbRunning = true;
                            break;
                        }
                    }
                }
            }
        }
        return lbRunning;
    }

    /**
     * Every host drops the entry, but only the master removes the containers and ports and
     * rewrites the file.
     */
    public void subNodeDeleted(String node) {
        Map<String, Object> loadBalance = null;
        synchronized (this.loadBalanceConfig) {
            loadBalance = this.loadBalanceConfig.remove(node);
        }
        if (this.master.isMaster()) {
            uninstallBalance(loadBalance);
            writeLbsConfigFile();
        }
    }

    /**
     * Only deletes the ZooKeeper node. The map entry is not removed here.
     */
    public void deleteBalanceService(String balName) {
        JsonZkSerializer.delete(new StringBuilder(String.valueOf(this.path)).append("/").append(balName).toString());
    }

    /**
     * For each balancer flagged autoDelete that lists appName: if appName is its only app, the
     * whole balancer node is deleted. Otherwise that app's listeners are removed, any path ACLs in
     * type-1 listeners that pointed at removed type-2 services are cleaned out, and the balancer
     * is deleted or re-applied. Keys are copied first because entries can change inside the loop.
     */
    public void uninstallAutoDeleteBalance(String appName) {
        List<String> balanceList = new ArrayList<String>(this.loadBalanceConfig.keySet());
        for (String lbName : balanceList) {
            Map<String, Object> lbConf = this.loadBalanceConfig.get(lbName);
            // The flag must be the string "true". A Boolean true would not match.
            if ((lbConf != null) && ("true".equals(lbConf.get("autoDelete")))) {
                List<String> appNames = (List) lbConf.get("appNames");
                if ((appNames.size() == 1) && (appName.equals(appNames.get(0)))) {
                    deleteBalanceService(lbName);
                } else if (appNames.contains(appName)) {
                    List<Map<String, Object>> listenConf = (List) SysConfig.getMapValue(lbConf, "listenConf");
                    List<Map<String, Object>> del = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> servConf : listenConf) {
                        String relAppName = SysConfig.getMapValue(servConf, "appName", "");
                        int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);
                        // Type-1 listeners tagged with the app are kept here, since their pathAcl
                        // may still serve other backends.
                        if ((appName.equals(relAppName)) && (listenType != 1)) {
                            del.add(servConf);
                        }
                    }
                    if (!del.isEmpty()) {
                        listenConf.removeAll(del);
                        // The removed listeners are kept in _del because del is reused below for
                        // emptied type-1 listeners.
                        List<Map<String, Object>> _del = new ArrayList<Map<String, Object>>(del);
                        del.clear();
                        for (Map<String, Object> servConf : listenConf) {
                            int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);
                            if (listenType == 1) {
                                List<String> pathAcl = (List) SysConfig.getMapValue(servConf, "pathAcl");
                                for (Map<String, Object> _servConf : _del) {
                                    listenType = Convert.toInt(SysConfig.getMapValue(_servConf, "listenType"), 0);
                                    // Only removed type-2 listeners affect the ACLs of the
                                    // remaining type-1 listeners.
                                    if (listenType == 2) {
                                        String delServName = SysConfig.getMapValue(_servConf, "servName", "");
                                        String default_backend = SysConfig.getMapValue(servConf, "default_backend", "");
                                        if (delServName.equals(default_backend)) {
                                            servConf.put("default_backend", "");
                                        }
                                        // Matches lines like "use_backend svcA if is_a" and
                                        // captures "is_a", the ACL key whose definition is removed
                                        // next. The service name goes into this pattern unquoted.
                                        Pattern backend = Pattern.compile(new StringBuilder("use_backend *?").append(delServName).append(" +if +(.*)").toString());
                                        Pattern.compile("acl +?(.*?) +.*");
                                        List<String> delAclKeys = new ArrayList<String>();
                                        List<String> delAcl = new ArrayList<String>();
                                        // Matching lines are collected first and removed
                                        // afterwards, so the list is not modified during the scan.
                                        for (int i = pathAcl.size() - 1; i >= 0; i--) {
                                            String act = pathAcl.get(i);
                                            Matcher m = backend.matcher(act.trim());
                                            if (m.matches()) {
                                                delAclKeys.add(m.group(1).trim());
                                                delAcl.add(act);
                                            } else if (act.matches(new StringBuilder(".+ ").append(Pattern.quote(delServName)).append("(\\s.*)?").toString())) {
                                                delAcl.add(act);
                                            }
                                        }
                                        if (!delAcl.isEmpty()) {
                                            pathAcl.removeAll(delAcl);
                                            delAcl.clear();
                                        }
                                        // only the first acl definition of each key is removed
                                        for (String key : delAclKeys)
                                            for (String act : pathAcl) {
                                                // Example: key "is_a" matches "acl is_a path_beg
                                                // /a".
                                                if (act.trim().matches(new StringBuilder("acl *?").append(key).append(" .*").toString())) {
                                                    delAcl.add(act);
                                                    break;
                                                }
                                            }
                                        if (!delAcl.isEmpty()) {
                                            pathAcl.removeAll(delAcl);
                                            delAcl.clear();
                                        }
                                    }

                                }
                                // A type-1 listener is kept only if at least one use_backend line
                                // is left in its pathAcl.
                                boolean existsBackend = false;
                                for (int i = pathAcl.size() - 1; i >= 0; i--) {
                                    String act = pathAcl.get(i);
                                    if (act.indexOf("use_backend ") >= 0) {
                                        existsBackend = true;
                                        break;
                                    }
                                }
                                if ((pathAcl.isEmpty()) || (!existsBackend))
                                    del.add(servConf);
                            }
                        }
                        if (!del.isEmpty()) {
                            listenConf.removeAll(del);
                            del.clear();
                        }
                        // With no listener left, the whole balancer node is deleted rather than
                        // applied empty.
                        if (listenConf.isEmpty()) {
                            deleteBalanceService(lbName);
                        } else {
                            // Unlike uninstallBalance, the haproxy role is used here without a
                            // null check.
                            UserAppRolePO haApp = (UserAppRolePO) this.master.deployExec.clusterConfig.configAppRoleMaps
                                    .get("haproxy");
                            List<String> haHosts = haApp.hosts;
                            List<ClusterConfigPo.HostPO> haHost = this.master.zkClusterNodeTracker.getHostPos(haHosts);
                            try {
                                LoadBalanceService.setLoadBalance(this.master, haHost, lbConf, false, null);

                                // appName is removed from appNames only after setLoadBalance
                                // succeeds, so a failed apply keeps the app listed.
                                appNames.remove(appName);

                                this.master.zkLoadBalanceTracker.loadBalanceConfig.put(lbName, lbConf);
                                LoadBalanceService.updateLoadBalanceToZk(this.master, lbConf, null);
                            } catch (IOException e) {
                                LogUtils.error(
                                        new StringBuilder("update ha [" + lbName + "] with auto delete for ").append(appName).toString(), e);
                                // Recovery re-reads the node from ZooKeeper into the map and
                                // applies that config to the haproxy hosts.
                                try {
                                    reReadLbConf(lbName);
                                    lbConf = this.loadBalanceConfig.get(lbName);
                                    this.loadBalanceConfig.put(lbName, lbConf);
                                    LoadBalanceService.setLoadBalance(this.master, haHost, lbConf, false, null);
                                } catch (IOException e1) {
                                    LogUtils.error(
                                            new StringBuilder("rollback ha [" + lbName + "] with auto delete for ").append(appName).toString(), e1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the haproxy role with at least one host, otherwise it does nothing. It then deletes
     * the container, releases the listen ports of type-1 and type-3 listeners, and clears the
     * balancer's restart time.
     */
    public void uninstallBalance(Map<String, Object> loadBalance) {
        String lbName = SysConfig.getMapValue(loadBalance, "lbName", "");

        UserAppRolePO haApp = (UserAppRolePO) this.master.deployExec.clusterConfig.configAppRoleMaps
                .get("haproxy");
        if (haApp == null) return;
        List<String> haHosts = haApp.hosts;
        if (haHosts.isEmpty()) return;

        LoadBalanceService.deleleHaproxyContainer(this.master, loadBalance, null, null);

        // Used as a set of ports. Example: listeners of types 1 (port 80), 2 (port 81) and 3 (port
        // 8443) give {80, 8443}.
        Map<String, Object> lbPorts = new HashMap<String, Object>();
        List<Object> listenConf = (List) SysConfig.getMapValue(loadBalance, "listenConf");
        for (Object servC : listenConf) {
            Map<String, Object> servConf = (Map) servC;
            int listenType = Convert.toInt(SysConfig.getMapValue(servConf, "listenType"), 0);
            if ((listenType == 1) || (listenType == 3)) {
                String listenPort = SysConfig.getMapValue(servConf, "listenPort", "");
                lbPorts.put(listenPort, listenPort);
            }
        }

        if (!lbPorts.isEmpty()) {
            this.master.zkPortInfoTracker.delListenPorts(lbPorts);
        }
        // lbLister may be null, in which case no restart time is tracked.
        if (LoadBalanceService.lbLister != null)
            LoadBalanceService.lbLister.lbRestartTime.remove(lbName);
    }

    /**
     * For each balancer whose bindHaName equals the app's name, configures that balancer on the
     * given haproxy hosts. A failure is logged per balancer and the loop continues.
     */
    public static void addHaproxyHosts(DaemonMaster master, AppRolePO appPo, List<ClusterConfigPo.HostPO> haHosts) {
        List<String> lbConfs = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
        for (String lbName : lbConfs)
            try {
                Map<String, Object> loadBalance = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
                String bindHaName = SysConfig.getMapValue(loadBalance, "bindHaName", "");
                if (appPo.appName.equals(bindHaName))
                    LoadBalanceService.configHaproxyService(master, haHosts, loadBalance, null, true);
            } catch (IOException e) {
                LogUtils.error(new StringBuilder("自动扩容负载均衡服务").append(lbName).append("失败").toString(), e);
            }
    }

    /**
     * Deletes the status child of each given host that has one. If that removed every child, the
     * balancer's status node is deleted too. Example: children [h1, h2] with hosts [h1, h2, h3]
     * count 2 of 2, so the parent goes. No children also gives 0 of 0 and deletes the parent.
     */
    public static void delLbStatus(DaemonMaster master, String lbName, List<ClusterConfigPo.HostPO> haHosts) {
        String lbStatusBase = new StringBuilder(String.valueOf(ZkConstant.LOAD_BALANCE)).append("/status/").toString();
        List<String> lbNameStatusList = JsonZkSerializer.getChildren(new StringBuilder(String.valueOf(lbStatusBase)).append(lbName).toString());
        int len = 0;
        for (ClusterConfigPo.HostPO host : haHosts)
            if (lbNameStatusList.contains(host.hostName)) {
                len++;
                JsonZkSerializer.delete(new StringBuilder(String.valueOf(lbStatusBase)).append(lbName).append("/").append(host.hostName).toString());
            }
        if (len == lbNameStatusList.size())
            JsonZkSerializer.delete(new StringBuilder(String.valueOf(lbStatusBase)).append(lbName).toString());
    }

    /**
     * Mirror of addHaproxyHosts: removes the containers on the given hosts for balancers bound to
     * the app, then clears their status nodes.
     */
    public static void delHaproxyHosts(DaemonMaster master, AppRolePO appPo, List<ClusterConfigPo.HostPO> haHosts) {
        List<String> lbConfs = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
        for (String lbName : lbConfs) {
            Map<String, Object> loadBalance = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
            String bindHaName = SysConfig.getMapValue(loadBalance, "bindHaName", "");
            if (appPo.appName.equals(bindHaName)) {
                LoadBalanceService.deleleHaproxyContainer(master, loadBalance, haHosts, null);
                delLbStatus(master, lbName, haHosts);
            }
        }
    }

    /**
     * Returns early if there is no haproxy role, no balancer, or no haproxy host. With no app
     * names, only systemLB is reconfigured. Otherwise each balancer whose appNames lists any given
     * app is reconfigured once.
     */
    public static void refreshLbAppHost(DaemonMaster master, String... appNames) {
        LogUtils.info("refreshLbAppHost for update loadbalances ");
        List<String> lbList = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
        UserAppRolePO haApp = (UserAppRolePO) master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy");
        if ((haApp == null) || (lbList.isEmpty())) return;
        List<String> haHosts = haApp.hosts;
        if (haHosts.isEmpty()) return;

        if ((appNames == null) || (appNames.length == 0)) {
            Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get("systemLB");
            if (lbConf != null)
                try {
                    LoadBalanceService.configHaproxyService(master, null, lbConf, null, true);
                } catch (IOException e) {
                    LogUtils.warn("update loadbalance systemLB failed ", e);
                }
        } else {
            for (String lbName : lbList) {
                Map<String, Object> lbConf = master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName);
                List<String> _appNames = (List) SysConfig.getMapValue(lbConf, "appNames");
                for (String appName : appNames)
                    if (_appNames.contains(appName)) {
                        try {
                            LoadBalanceService.configHaproxyService(master, null, lbConf, null, true);
                        } catch (IOException e) {
                            LogUtils.warn(new StringBuilder("update loadbalance ").append(lbName).append(" failed ").toString(), e);
                        }
                        // Stops after the first matching app, so a balancer listing several of the
                        // apps is not reconfigured twice.
                        break;
                    }
            }
        }
    }
}
