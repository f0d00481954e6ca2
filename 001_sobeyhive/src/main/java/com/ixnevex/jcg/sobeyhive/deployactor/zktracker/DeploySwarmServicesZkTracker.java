/*
 * Tracks the child nodes of one ZooKeeper path, one child per swarm service, and caches each
 * child's deserialized data in swarmServices. Child-list changes register sub-listeners for new
 * names, and each data change replaces the cached entry. On the master, a data change also marks
 * the matching app or cluster role as a swarm service in the stored app config. refreshServiceInfo
 * runs a job, on a new thread or inline, that queries the swarm manager over SSH, writes one node
 * per service under ZkConstant.SWARM_SERVICES, and deletes nodes for services that no longer
 * exist. The getters read the "baseInfo", "ps" and "inspect" parts of the cached entries.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeploySwarmServicesZkTracker extends ZKeeperNodeTracker {

    /**
     * Keyed by child node name. The getters read "baseInfo", "ps" and "inspect" from each entry,
     * and refreshServiceInfo(long) reads "time".
     */
    public Map<String, Map<String, Object>> swarmServices = new HashMap<String, Map<String, Object>>();

    public DeploySwarmServicesZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }


    @Override
    public void start() {
        this.enableListener(true, true);
        this.startListener();
        // Existing children are loaded at once through the same method that handles later child
        // changes.
        if (JsonZkSerializer.exists(this.path)) {
            this.nodeChildrenChanged(JsonZkSerializer.getChildren(this.path));
        }
        this.isFirstInit = false;
    }

    @Override
    public void nodeChildrenChanged(List<String> childs) {
        // A null or empty child list clears the cache. Otherwise only names not yet cached get a
        // sub-listener and an initial data load; names already cached are left as they are.
        if (childs == null || childs.isEmpty()) {
            this.swarmServices.clear();
        } else {
            for (String appName : childs) {
                if (!this.swarmServices.containsKey(appName)) {
                    this.startSubListener(appName);
                    Object data = JsonZkSerializer.readData(this.path + "/" + appName);
                    this.subNodeDataChanged(appName, data);
                }
            }
        }
    }


    @Override
    public void subNodeDataChanged(String node, Object data) {
        synchronized (this.swarmServices) {
            // The entry is replaced whole on each change.
            this.swarmServices.put(node, JsonZkSerializer.deserialize(data.toString(), Map.class, 1));
        }
        // The new entry is also handed to MetricsOutputServer under the service name.
        MetricsOutputServer.add(15, node, this.swarmServices.get(node));
        // Only the master touches the app config, and only for names registered in
        // userAppClusterRoleTypeMaps.
        if (this.master.isMaster()) {
            if (this.master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(node)) {
                int insType = this.master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(node);
                AppRolePO app = null;
                Map<String, Object> appConf = null;
                // The low bit of the role type chooses the source. When it is set (e.g. 3), the
                // app role map and the "app" section of the stored config are used; when it is
                // clear (e.g. 2), the cluster role map and the "cluster" section are used.
                if ((insType & 0x1) == 1) {
                    app = this.master.deployExec.clusterConfig.configAppRoleMaps.get(node);
                    appConf = this.master.zkAppsTracker.appConfig.get(node);
                    appConf = (Map<String, Object>) appConf.get("app");
                } else {
                    app = this.master.deployExec.clusterConfig.configClusterRoleMaps.get(node);
                    appConf = this.master.zkAppsTracker.appConfig.get(node);
                    appConf = (Map<String, Object>) appConf.get("cluster");
                }
                // A role not yet marked as a swarm service gets the string "true" in its config
                // section. The full app config for the node is then written back through
                // DeployAppsZkTracker.
                if (!app.isSwarmService) {
                    appConf.put("isSwarmService", "true");
                    DeployAppsZkTracker.updateToZk(node, this.master.zkAppsTracker.appConfig.get(node));
                }
            }
        }
    }

    @Override
    public void subNodeDeleted(String node) {
        // Removal and stopping the sub-listener happen under the same lock that subNodeDataChanged
        // uses.
        synchronized (this.swarmServices) {
            this.swarmServices.remove(node);
            this.stopSubListener(node);
        }
    }

    /**
     * Finds the most recent parsable "time" across all entries and refreshes when now minus that
     * time exceeds longTimes. Example: if the newest time is 60 000 ms old and longTimes is 30
     * 000, a refresh runs; at 10 000 ms old it does not. If no time parses, the value stays 0 and
     * the gap equals the whole current epoch time, so a refresh is requested.
     */
    public void refreshServiceInfo(long longTimes) {
        long minDate = 0;
        for (String servName : this.swarmServices.keySet()) {
            Map<String, Object> hostAttr = this.swarmServices.get(servName);
            Object stTime = hostAttr.get("time");
            if (stTime != null) {
                try {
                    Date st = DateUtils.parse(stTime.toString());
                    long l = st.getTime();
                    if (l > minDate) {
                        minDate = l;
                    }
                } catch (ParseException e) {
                }
            }
        }
        if (System.currentTimeMillis() - minDate > longTimes) {
            refreshServiceInfo();
        }
    }

    /**
     * A null or blank name returns every service's "baseInfo", keyed by service name. A known name
     * returns a one-entry map, and an unknown name returns null.
     */
    public Map<String, Object> getServiceBase(String servName) {
        Map<String, Object> res = new HashMap<String, Object>();
        if (servName == null || servName.trim().isEmpty()) {
            for (String serv : this.swarmServices.keySet()) {
                Map<String, Object> inspect = this.swarmServices.get(serv);
                res.put(serv, inspect.get("baseInfo"));
            }
        } else if (this.swarmServices.containsKey(servName)) {
            Map<String, Object> inspect = this.swarmServices.get(servName);
            res.put(servName, inspect.get("baseInfo"));
        } else {
            return null;
        }
        return res;
    }

    /**
     * Same shape as getServiceBase, but for the "ps" entry.
     */
    public Map<String, Object> getServicePs(String servName) {
        Map<String, Object> res = new HashMap<String, Object>();
        if (servName == null || servName.trim().isEmpty()) {
            for (String serv : this.swarmServices.keySet()) {
                Map<String, Object> inspect = this.swarmServices.get(serv);
                res.put(serv, inspect.get("ps"));
            }
        } else if (this.swarmServices.containsKey(servName)) {
            Map<String, Object> inspect = this.swarmServices.get(servName);
            res.put(servName, inspect.get("ps"));
        } else {
            return null;
        }
        return res;
    }


    /**
     * Unlike the other getters, a known single name returns its "inspect" map directly instead of
     * wrapping it under the name.
     */
    public Map<String, Object> getServiceInspect(String servName) {
        Map<String, Object> res = new HashMap<String, Object>();
        if (servName == null || servName.trim().isEmpty()) {
            for (String serv : this.swarmServices.keySet()) {
                Map<String, Object> inspect = this.swarmServices.get(serv);
                res.put(serv, inspect.get("inspect"));
            }
        } else if (this.swarmServices.containsKey(servName)) {
            Map<String, Object> inspect = this.swarmServices.get(servName);
            return (Map<String, Object>) inspect.get("inspect");
        } else {
            return null;
        }
        return res;
    }

    /**
     * Set while a refresh runs; further calls return at once until the finally block clears it.
     */
    boolean refreshServiceInfo = false;

    public void refreshServiceInfo() {
        this.refreshServiceInfo(false);
    }

    public void refreshServiceInfo(final boolean async) {
        // Nothing happens unless the cluster is a swarm cluster.
        if (!this.refreshServiceInfo && DaemonMaster.isSwarmCluster) {
            this.refreshServiceInfo = true;
            HasThread rth = new HasThread("refreshServiceInfo") {
                @Override
                public void run() {
                    // SSH clients keyed by host name. The map is passed to every
                    // ClusterConfigPoZkSerializer call in one run, and all clients are closed in
                    // finally.
                    Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
                    try {
                        ClusterConfigPo.HostPO mHost = DeploySwarmServicesZkTracker.this.master.zkDaemonNodesTracker.whileGetManagerHostPO();
                        if (mHost == null) {
                            // A missing manager or a failed query throws IOException, which the
                            // outer catch logs. The run then ends without deleting stale nodes.
                            throw new IOException("获取swarm管理节点失败");
                        }
                        Map<String, Map<String, Object>> serAttrs = null;
                        serAttrs = ClusterConfigPoZkSerializer.getServiceLs(mHost, sshClient);
                        if (serAttrs == null) {
                            throw new IOException("获取服务列表失败");
                        }
                        if (!serAttrs.isEmpty()) {
                            // The keys of the service list are joined with spaces and passed in
                            // one call. Each result's name comes from Spec.Name, and that name is
                            // used to look up baseInfo in the list and to name the ZooKeeper
                            // child.
                            String serids = StringUtils.join(serAttrs.keySet(), " ");
                            Map<String, Map<String, Object>> inspect = ClusterConfigPoZkSerializer.getServiceInfos(mHost, sshClient,
                                    serids);
                            if (inspect == null || inspect.isEmpty()) {
                                throw new IOException("获取服务信息失败");
                            }
                            for (String serId : inspect.keySet()) {
                                Map<String, Object> m = inspect.get(serId);
                                String serName = SysConfig.getMapValue(m, "Spec.Name", "");
                                if (!serName.isEmpty()) {
                                    Map<String, Object> serInfos = new HashMap<String, Object>();
                                    serInfos.put("time", System.currentTimeMillis());
                                    serInfos.put("timeStr", DateUtils.format(new Date(System.currentTimeMillis())));
                                    serInfos.put("inspect", m);
                                    serInfos.put("baseInfo", serAttrs.get(serName));
                                    // A failure to fetch "ps" is only logged; the node is still
                                    // written without that entry.
                                    try {
                                        String imageName = SysConfig.getMapValue(m, "Spec.TaskTemplate.ContainerSpec.Image", "");
                                        serInfos.put("ps", ClusterConfigPoZkSerializer.getServicePs(mHost, sshClient, serName, imageName));
                                    } catch (IOException ex) {
                                        LogUtils.warn("refresh service info error" + ex.getMessage());
                                    }
                                    JsonZkSerializer.updateZkData(ZkConstant.SWARM_SERVICES + "/" + serName, serInfos, 2);
                                }
                            }
                        }
                        // Any child under SWARM_SERVICES whose name is not a key of the service
                        // list is deleted, so an empty list removes every child.
                        List<String> servList = JsonZkSerializer.getChildren(ZkConstant.SWARM_SERVICES);
                        for (String servName : servList) {
                            if (!serAttrs.containsKey(servName)){
                                JsonZkSerializer.delete(ZkConstant.SWARM_SERVICES + "/"+servName);
                            }
                        }
                    } catch (Throwable e) {
                        LogUtils.warn("refresh service info error", e);
                    } finally {
                        try {
                            // The flag is cleared before closing the clients, so a failing close
                            // cannot block later refreshes.
                            DeploySwarmServicesZkTracker.this.refreshServiceInfo = false;
                            for (String hostName : sshClient.keySet()) {
                                sshClient.get(hostName).close();
                            }
                            sshClient.clear();
                        } catch (Exception ex) {

                        }
                    }
                }
            };
            rth.setDaemon(true);
            // When async is true a new thread is started; otherwise run() executes the same body
            // on the calling thread and returns only when it finishes.
            if (async) {
                rth.start();
            } else {
                rth.run();
            }
        }

    }
}
