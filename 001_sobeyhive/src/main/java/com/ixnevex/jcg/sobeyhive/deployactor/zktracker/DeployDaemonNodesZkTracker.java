/*
 * Keeps an in-memory copy of every host's status record stored as children of the tracked
 * ZooKeeper path, and writes refreshed host and container data back to those children. Child and
 * data events from ZooKeeper fill deployHosts. refreshNodeInspectInfo probes all hosts over SSH
 * and then either reads `docker node inspect` from a swarm manager or builds node state from
 * reachability alone. Two daemon threads on the local host gather container inspect data and parse
 * the log of a background `docker stats` process, feeding this host's own record. start must run
 * first: it registers listeners, loads existing children and starts those threads, and only then
 * clears isFirstInit.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ZKDataException;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import com.ixnevex.jcg.support.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;

public class DeployDaemonNodesZkTracker extends ZKeeperNodeTracker {
    /**
     * Host name to that host's deserialized record, holding keys such as IsManager, IsLeader,
     * Reachability, State, Availability, inspect, time, ContainerInspect and containerStats;
     * listener callbacks, refresh threads and the static parseNodeInfoToZK all read it, and
     * several structural updates lock on the map itself.
     */
    public Map<String, Map<String, Object>> deployHosts = new HashMap<String, Map<String, Object>>();
    /**
     * Timestamp stamped on every record written by the last updateNodeInspectInfo or
     * updateNodePingInfo pass; subNodeDataChanged compares a record's "time" with it to tell those
     * writes apart from writes made by a host's own inspect thread.
     */
    long nodeInspectTime = 0;

    /**
     * The node argument is handed to the base tracker, whose path field is the parent of all host
     * children used below.
     */
    public DeployDaemonNodesZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }



    /**
     * Listeners are started before the existing children are read, and the children are read only
     * when the path exists. The refresh call starts the container threads and signals them without
     * waiting. isFirstInit is cleared only afterwards, so pruning of unknown hosts and
     * removeHostConStats apply to this first load alone. Resetting nodeInspectFlushTime to 0 makes
     * the inspect thread's next pass run at once and write to ZooKeeper, because now minus 0
     * exceeds any flush interval.
     */
    @Override
    public void start() {
        this.enableListener(true, true);
        this.startListener();
        if (JsonZkSerializer.exists(path)) {
            nodeChildrenChanged(JsonZkSerializer.getChildren(path));
        }
        refresHostDockerContainerInspectInfo(true);
        isFirstInit = false;
        if (this.dockerContainerInspectThread != null) {
            dockerContainerInspectThread.nodeInspectFlushTime = 0;
        }
    }

    /**
     * Registers a data listener and loads the record for each child host; a null or empty child
     * list clears every record held in memory.
     */
    @Override
    public void nodeChildrenChanged(List<String> childs) {

        if (childs == null || childs.isEmpty()) {
            this.deployHosts.clear();
        } else {
            for (String host : childs) {
                boolean add = true;
                // When the cluster node list is known, a child missing from it is deleted from
                // ZooKeeper during the first load and skipped; after the first load such a child
                // is tracked like any other.
                if (master.zkClusterNodeTracker != null && !master.zkClusterNodeTracker.clusterNodes.isEmpty()) {
                    add = master.zkClusterNodeTracker.clusterNodes.containsKey(host);
                    if (isFirstInit && !add) {
                        removeNode(host);
                        continue;
                    }
                }
                // A new host gets its listener and its record read here, so the next check only
                // fires for a host that already has a listener but no record.
                if (subPaths.containsKey(host) == false) {
                    this.startSubListener(host);
                    subNodeDataChanged(host, JsonZkSerializer.readData(path + "/" + host));
                }
                if (!this.deployHosts.containsKey(host)) {
                    subNodeDataChanged(host, JsonZkSerializer.readData(path + "/" + host));
                }
            }
        }
    }

    /**
     * Runs only during the first load: it empties the stored container stats in place and strips
     * bulky inspect fields from each container, so that container state loaded at startup shows
     * "none" for status and running instead of the last recorded values.
     */
    void removeHostConStats(String node) {
        if(!isFirstInit)
            return;
        Map<String, Object> cur = this.deployHosts.get(node);
        // cur must not be null; the caller shown puts the host's record into deployHosts just
        // before calling.
        Map<String, Object> curst = (Map<String, Object>) cur.get("containerStats");
        if (curst != null) {
            curst.clear();
        }

        // cur is reused from here on to hold the ContainerInspect map, keyed by container name.
        cur = (Map<String, Object>) cur.get("ContainerInspect");
        if (cur != null) {
            for (String conName : cur.keySet()) {
                Map<String, Object> coins = (Map<String, Object>) cur.get(conName);
                if (coins != null) {

                    coins.remove("GraphDriver");
                    coins.remove("CapAdd");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                    coins.remove("ResolvConfPath");
                    coins.remove("HostnamePath");
                    coins.remove("HostsPath");
                    coins.remove("LogPath");
                    coins.remove("GraphDriver");
                    coins.remove("Mounts");
                    coins.remove("NetworkSettings");
                    coins.remove("HostnamePath");
                    coins.remove("ResolvConfPath");
                    coins.remove("AppArmorProfile");
                    coins.remove("Args");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                    coins.remove("ProcessLabel");
                    coins.remove("ExecIDs");
                    coins.remove("Config");
                    SysConfig.setMapValue(coins, "State.Status", "none");
                    SysConfig.setMapValue(coins, "State.Running", "none");
                }
            }
        }
    }

    /**
     * Replaces the host's record with freshly parsed data and keeps the previous record in old.
     * Then, in order, it merges container stats on the master, enforces which hosts each daemon
     * tracks, and reacts to a stop command aimed at this host.
     */
    @Override
    public void subNodeDataChanged(String node, Object data) {
        Map<String, Object> old = null;
        // The put is locked so that getSwarmManagerNodeName, which iterates the map under the same
        // lock, never sees it change mid-iteration.
        synchronized (deployHosts) {
            old = this.deployHosts.put(node, JsonZkSerializer.deserialize(data.toString(), Map.class, 2));
        }

        if(isFirstInit) {
            removeHostConStats(node);
        }
        // Stats are merged only on the master, only when a previous record exists, and only after
        // the inspect thread has flushed at least once.
        if(master.isMaster() && old!=null) {
            if(dockerContainerInspectThread != null && dockerContainerInspectThread.nodeInspectFlushTime > 0) {
                Map<String, Object> cur = this.deployHosts.get(node);
                long curTime = Convert.toLong(cur.get("time"),0L);
                // A record whose time equals nodeInspectTime was written by this master's own node
                // refresh and carries no new container sample, so it is skipped.
                if(curTime != nodeInspectTime) {
                    Map<String, Object> nowHost = this.deployHosts.get(node);
                    calcDockerStats(nowHost, old);
                    // The updated record of the changed host is handed to the metrics output.
                    MetricsOutputServer.add(2,node,this.deployHosts.get(node));
                }
            }
        }
        // After the first load, the master attaches listeners to cluster hosts it does not yet
        // watch; any other daemon keeps only its own host and drops every other record and
        // listener.
        if (!isFirstInit && master.haveMaster()) {
            if (master.isMaster()) {
                List<String> hostList = this.master.zkClusterNodeTracker.getHostList();
                // The scan runs only when the number of listeners differs from the number of
                // cluster hosts, and only hosts whose child node exists are added.
                if (subPaths.size() != hostList.size()) {
                    for (String hostName : hostList) {
                        if (!subPaths.containsKey(hostName)) {
                            if (JsonZkSerializer.exists(path + "/" + hostName)) {
                                this.startSubListener(hostName);
                                this.deployHosts.put(hostName, JsonZkSerializer.deserialize(JsonZkSerializer.readData(path + "/" + hostName).toString(), Map.class, 2));
                            }
                        }
                    }
                }
            } else if (!master.hostName.equals(node)) // 非 master 只监听本机节点
            {
                // Removing the record and stopping the listener under one lock keeps readers from
                // seeing a record without a matching listener state.
                synchronized (this.deployHosts) {
                    this.deployHosts.remove(node);
                    this.stopSubListener(node);
                }

            }

        }
        // Only the deployactor service on the host named by the record checks it; a
        // daemonInfo.state of "stop" makes the master stop itself with the localized message.
        if(master.hostName.equals(node) && master.isDeployactorService) {
            Map<String, Object> nodeMap = this.deployHosts.get(node);
            Object state = SysConfig.getMapValue(nodeMap,"daemonInfo.state");
            if("stop".equals(state))
                master.stopby(LangConfig.getMsg("接收到停止命令",8));
        }

    }
    /**
     * Merges the new and previous container stats rows of one host column by column, for network
     * in and out and disk read and write (indexes 4 to 7 of the row layout described at
     * comDockerStats); it returns at once when the new record has no stats.
     */
    private void calcDockerStats(Map<String, Object> nowHost,Map<String, Object> old) {
        Map<String, Object> ndstat = (Map<String, Object>)SysConfig.getMapValue(nowHost,"containerStats");
        if(ndstat == null || ndstat.isEmpty())
            return;
        Map<String, Object> ldstat = (Map<String, Object>)SysConfig.getMapValue(old,"containerStats");
        // Each container in the new sample is paired with the row of the same name in the previous
        // record, which may be absent for a new container.
        for(String conName: ndstat.keySet()) {
            List<Object> nrow = (List<Object>)ndstat.get(conName);
            List<Object> lrow = (List<Object>)SysConfig.getMapValue(ldstat,conName);
            DeployAppResourcesZkTracker.setLong(nrow, lrow, 4); // net input
            DeployAppResourcesZkTracker.setLong(nrow, lrow, 5); // net out
            DeployAppResourcesZkTracker.setLong(nrow, lrow, 6); // disk read
            DeployAppResourcesZkTracker.setLong(nrow, lrow, 7); //	 disk write
        }
    }

    /**
     * Drops the host's record and listener; if the deleted child is this host's own and this is
     * the deployactor service, master.regHostZk() is called to register the host again.
     */
    @Override
    public void subNodeDeleted(String node) {
        LogUtils.info("manager " + node + " deleted");
        synchronized (this.deployHosts) {
            this.deployHosts.remove(node);
            this.stopSubListener(node);
        }
        if (master.hostName.equals(node) && master.isDeployactorService) {
            master.regHostZk();
        }

    }

    /**
     * Deletes only the ZooKeeper child; the in-memory record is left to the delete event.
     */
    public void removeNode(String hostName) {
        JsonZkSerializer.delete(path + "/" + hostName);
    }

    /**
     * Picks a manager host whose Reachability is empty or anything other than "Unreachable"
     * (case-insensitive). It returns the master's host as soon as that qualifies, or the first
     * match when no master exists; otherwise the last match in HashMap order, or null when none
     * qualifies. Example: with managers a and b where b is the master host, a is remembered and b
     * is returned when reached.
     */
    public String getSwarmManagerNodeName() {
        String MhostName = null;
        synchronized (deployHosts) {
            // 当只有master 节点 down 的情况,返回的第一个可能是down 的mater
            for (String hostName : deployHosts.keySet()) {
                Map<String, Object> nodeInfo = deployHosts.get(hostName);
                // Records without IsManager count as non-managers, such as those written by
                // updateNodePingInfo without swarm imitation.
                String nodeRole = SysConfig.getMapValue(nodeInfo, "IsManager", "false");
                String nodeStatus = SysConfig.getMapValue(nodeInfo,"Reachability","");
                if ("true".equals(nodeRole) && (nodeStatus.isEmpty() || !nodeStatus.equalsIgnoreCase("Unreachable"))) {
                    MhostName = hostName;
                    if (!master.haveMaster() || hostName.equals(master.getMasterHostName()))
                        return MhostName;
                }
            }
            return MhostName;
        }
    }

    /**
     * Waits for a swarm manager to appear, refreshing host data between tries, then maps its host
     * name through clusterNodes to a HostPO.
     */
    HostPO whileGetManagerHostPO() {
        String managerHost = getSwarmManagerNodeName();
        List<HostPO> clusterHosts = master.zkClusterNodeTracker.getHostPos();
        // The calling thread's name decides how long to retry: only the async
        // refreshNodeInspectInfo thread, or a thread named refreshServiceInfo, gets the long wait.
        String threadName = Thread.currentThread().getName();
        // 新建也需要等待
        int tryTimes = 0;
        // Tracing the post-increment: checks with tryTimes 0 to 3 pass, giving 4 tries (about 8 s)
        // for any thread; for the two named threads checks with values 4 to 29 also pass, because
        // the incremented value is 5 to 30, so the total is 30 tries, about 60 s. Outside a swarm
        // cluster or once a manager is found, the loop never runs.
        while (DaemonMaster.isSwarmCluster && managerHost == null && (tryTimes++ <= 3 || (("refreshNodeInspectInfo".equals(threadName) || "refreshServiceInfo".equals(threadName)) && tryTimes <= 30))) {
            ToolUtil.sleep(2000);
            LogUtils.warn("未找到" + "manager" + "节点," + "刷新节点信息后再重试...");
            // An empty host list means the cluster nodes were not loaded yet, so the children are
            // re-read before the list is fetched again.
            if (clusterHosts.isEmpty()) {
                this.nodeChildrenChanged(JsonZkSerializer.getChildren(path));
                clusterHosts = master.zkClusterNodeTracker.getHostPos();
            }
            // Only the master's deployactor service rewrites the initial host info into ZooKeeper,
            // which can publish a manager for the next lookup.
            if(DaemonMaster.isSwarmCluster && master.isDeployactorService && master.isMaster()) {
                LogUtils.warn("未找到" + "manager" + "节点,刷新节点信息,再重试...");
                ClusterConfigPoZkSerializer.parseInitHostInfoToZK(clusterHosts, null);
            }
            managerHost = getSwarmManagerNodeName();
        }
        // The manager name goes through clusterNodes before getHostPo, whereas getManagerHost
        // passes the name straight to getHostPo.
        HostPO mHost = master.zkClusterNodeTracker.getHostPo(master.zkClusterNodeTracker.clusterNodes.get(managerHost));


        return mHost;

    }


    /**
     * Unlike whileGetManagerHostPO, this waits only once for 2 s and rewrites host info before
     * giving up, and it returns null when no manager is found.
     */
    public HostPO getManagerHost() {
        String managerHost = getSwarmManagerNodeName();
        List<HostPO> clusterHosts = master.zkClusterNodeTracker.getHostPos();
        // 新建也需要等待
        if (DaemonMaster.isSwarmCluster && managerHost == null) {
            // Runs only in a swarm cluster with no manager found; outside a swarm a missing
            // manager returns null at once.
            ToolUtil.sleep(2000);
            LogUtils.warn("未找到" + "manager" + "节点," + "刷新节点信息,再重试...");
            ClusterConfigPoZkSerializer.parseInitHostInfoToZK(clusterHosts, null);
            managerHost = getSwarmManagerNodeName();
        }
        if (managerHost == null)
            return null;
        HostPO mHost = master.zkClusterNodeTracker.getHostPo(managerHost);


        return mHost;

    }
    /**
     * Refreshes every host's node record from the swarm. It runs an `ls` of the install path on
     * all hosts to learn which respond, runs `docker node inspect` for all hosts on the manager,
     * rewrites each host's fields from the JSON and writes each record to its child node. Any
     * failure falls back to rebuilding host info with the SSH clients opened so far, and the
     * finally block closes every client in the map.
     */
    public void updateNodeInspectInfo() {
        Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
        try {
            HostPO mHost = whileGetManagerHostPO();
            List<String> hostList = this.master.zkClusterNodeTracker.getHostList();
            // Returns quietly when no manager is known or the cluster has no hosts yet, which
            // happens while the daemon is starting.
            if (mHost == null || hostList.isEmpty()) // when start 没有 hosts
                return;
            String command = "ls " + master.deployExec.clusterConfig.appInstallAppPath +" > /dev/null  ";
            List<HostPO> hostLists = master.zkClusterNodeTracker.getHostPos();
            // The result maps host name to whether the command succeeded there, and serves as a
            // reachability probe.
            SshRunResult runRes = DeploySshCmd.execClusterCmd2(hostLists, command, 1, null, false);
            Map<String,Boolean> comHost = runRes.getResult();
            command = "docker node inspect " + StringUtils.join(hostList, " ");
            // Taken once before the inspect, so every record written by this pass carries the same
            // time, which subNodeDataChanged matches to skip stats merging.
            nodeInspectTime = System.currentTimeMillis();
            // The manager answers for all listed hosts in one call; its JSON array is parsed as
            // one map per node.
            String inspect = DeployExec.sshHostExecCommand(mHost, command, sshClient, false);
            List<Map<String, Object>> inspects = JsonZkSerializer.deserialize(inspect, List.class);
            for (Map<String, Object> map : inspects) {
                String hostName = SysConfig.getMapValue(map, "Description.Hostname", "");
                String hostRole = SysConfig.getMapValue(map, "Spec.Role", "worker");
                // A host missing from memory gets an empty record added under the lock; existing
                // records are updated in place.
                Map<String, Object> oldVal = this.deployHosts.get(hostName);
                if (oldVal == null) {
                    oldVal = new HashMap<String, Object>();
                    synchronized (this.deployHosts) {
                        this.deployHosts.put(hostName, oldVal);
                    }
                }
                // TLS info and engine plugins are dropped from the stored inspect before it is
                // saved.
                Map<String, Object> Spec = (Map<String, Object>) map.get("Description");
                if(Spec != null){
                    Spec.remove("TLSInfo");
                    Map<String, Object> m =(Map<String, Object>)Spec.get("Engine");
                    if(m!=null)
                        m.remove("Plugins");
                }
                // Stored as the string "true" or "false", which getSwarmManagerNodeName compares.
                oldVal.put("IsManager", "manager".equals(hostRole) + "");
                oldVal.put("inspect", map);
                oldVal.put("time", nodeInspectTime);
                oldVal.put("timeStr", DateUtils.format(new Date(nodeInspectTime)));
                String isLeader = SysConfig.getMapValue(map, "ManagerStatus.Leader", "false");
                oldVal.put("IsLeader", isLeader);
                // Defaults to "UnReachable" when the node has no ManagerStatus, as for workers.
                String Reachability = SysConfig.getMapValue(map, "ManagerStatus.Reachability", "UnReachable");
                oldVal.put("Reachability", Reachability);
                // 对于 container down,monitbox 仍然在running 的情况,不正确
                if("manager".equals(hostRole) && "unreachable".equals(Reachability)) {
                    // The test above is case-sensitive: only a manager with a lowercase
                    // "unreachable" is forced to Down; other nodes take Status.State, defaulting
                    // to Down.
                    oldVal.put("State", "Down");
                } else {
                    String StatusState = SysConfig.getMapValue(map, "Status.State", "Down");
                    oldVal.put("State", StatusState);
                }

                // A host whose `ls` probe failed is Down whatever the swarm says; a host missing
                // from the probe result keeps the state from the inspect.
                if(comHost.containsKey(hostName) && comHost.get(hostName).booleanValue() == false) {// remote ping is down
                    oldVal.put("State", "Down");
                }
                String Availability = SysConfig.getMapValue(map, "Spec.Availability", "dead");
                oldVal.put("Availability", Availability);
                // Each write fires subNodeDataChanged on every tracker watching this host,
                // carrying the time set above.
                JsonZkSerializer.updateZkData(path + "/" + hostName, oldVal, 2);
            }
        } catch (Throwable e) {
            LogUtils.warn("refresh node info error" + e.getMessage());
            LogUtils.warn("begin get all host docker infos");
            LogUtils.warn("未找到" + "manager" + "节点," + "刷新节点信息,再重试...");
            ClusterConfigPoZkSerializer.parseInitHostInfoToZK(master.zkClusterNodeTracker.getHostPos(),sshClient);
            LogUtils.warn("end get all host docker infos");
        } finally {
            // Errors while closing are ignored so the remaining clients are still tried and the
            // map is always cleared.
            try {
                for (String hostName : sshClient.keySet()) {
                    sshClient.get(hostName).close();
                }
                sshClient.clear();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Refreshes only when even the newest node record is stale: minDate ends up holding the
     * largest "time" among tracked cluster hosts. Example: newest time 90 000 ms ago with
     * longTimes 60 000 triggers a synchronous refresh; if no host has a time, minDate stays 0 and
     * nothing happens.
     */
    public void refreshNodeInspectInfo(long longTimes) {

        long minDate = 0;
        for (String hostName : this.master.zkClusterNodeTracker.getHostList()) {
            Map<String, Object> hostAttr = this.deployHosts.get(hostName);
            if (hostAttr == null)
                continue;
            // Hosts without a record or without a time do not count toward the newest time.
            Object stTime = hostAttr.get("time");
            if(stTime !=null) {
                long l = Convert.toLong(stTime,0L);
                if(l>minDate)
                    minDate = l;
            }
        }
        if(minDate>0 && System.currentTimeMillis() - minDate>longTimes){
           refreshNodeInspectInfo();
        }
        return;
    }
    /**
     * Set while a refresh is running; a call that finds it set returns without refreshing.
     */
    boolean refreshNodeInspectInfo = false;
    public void refreshNodeInspectInfo() { // 定时刷新
        refreshNodeInspectInfo(false);
    }
    /**
     * Runs either the swarm or the ping refresh on a helper named refreshNodeInspectInfo. With
     * async it starts as a daemon thread; otherwise run() executes on the caller's thread under
     * the caller's name, so only the async path gets the long retry in whileGetManagerHostPO.
     */
    public void refreshNodeInspectInfo(boolean async) { // 定时刷新
        /**
         * 避免不必要的刷新
         */
        if (this.master.zkClusterNodeTracker.clusterNodes.isEmpty())
            return;
        // Nothing runs while no cluster nodes are known.
        if (!refreshNodeInspectInfo) {
            refreshNodeInspectInfo = true;
            HasThread rth = new HasThread("refreshNodeInspectInfo") {
                @Override
                public void run() {
                    try {
                        if (DaemonMaster.isSwarmCluster) {
                            updateNodeInspectInfo();
                        } else {
                            updateNodePingInfo();
                        }
                    } finally {
                        // Cleared in finally so that a failed refresh does not block all later
                        // ones.
                        refreshNodeInspectInfo = false;
                    }
                }
            }.setDaemon(true);
            if (async) {
                rth.start();
            } else {
                rth.run();
            }
        }
    }
    /**
     * Refreshes node records outside a swarm from the `ls` probe alone. Hosts that answered but
     * have no record are skipped. The records are written back to ZooKeeper with the same time
     * stamp, using the same record layout as the swarm path.
     */
    public void updateNodePingInfo(){
        try {
            String command = "ls " + master.deployExec.clusterConfig.appInstallAppPath +" > /dev/null  ";
            List<HostPO> hostLists = master.zkClusterNodeTracker.getHostPos();
            SshRunResult runRes = DeploySshCmd.execClusterCmd2(hostLists, command, 1, null, false);
            Map<String,Boolean> comHost = runRes.getResult();
            // Counts only hosts with a record, since skipped hosts leave before the increment.
            int index = 0;
            nodeInspectTime = System.currentTimeMillis();
            // With imitation on, a fake node inspect is built so the record looks like a swarm
            // node: the first three hosts in the probe map's iteration order become managers and
            // the first of them is leader. Example: probes h1 ok, h2 failed, h3 ok, h4 ok give h1
            // leader Ready, h2 manager Down and UnReachable, h3 manager, h4 worker.
            boolean imitatSwarm = SysConfig.getImitatSwarm();
            for (String hostName : comHost.keySet()) {
                Map<String, Object> oldVal = this.deployHosts.get(hostName);
                if (oldVal == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<String, Object>();
                if(imitatSwarm) {
                    if (index < 3) {
                        if (index == 0) {
                            SysConfig.setMapValue(map, "ManagerStatus.Leader", "true");
                        }
                        SysConfig.setMapValue(map, "Spec.Role", "manager");
                    } else {
                        SysConfig.setMapValue(map, "Spec.Role", "worker");
                    }
                    SysConfig.setMapValue(map, "Status.State", comHost.get(hostName) ? "Ready" : "Down");
                    SysConfig.setMapValue(map, "ManagerStatus.Reachability",  comHost.get(hostName) ? "Reachable" : "UnReachable");
                    SysConfig.setMapValue(map, "Spec.Availability", comHost.get(hostName) ? "Active" : "Down");
                    SysConfig.setMapValue(map, "Description.Hostname", hostName);
                    String hostRole = SysConfig.getMapValue(map, "Spec.Role", "worker");
                    oldVal.put("IsManager", "manager".equals(hostRole) + "");
                    oldVal.put("inspect", map);
                    String isLeader = SysConfig.getMapValue(map, "ManagerStatus.Leader", "false");
                    oldVal.put("IsLeader", isLeader);
                    String StatusState = SysConfig.getMapValue(map, "Status.State", "Down");
                    oldVal.put("State", StatusState);
                    String Reachability = SysConfig.getMapValue(map, "ManagerStatus.Reachability", "UnReachable");
                    oldVal.put("Reachability", Reachability);
                    String Availability = SysConfig.getMapValue(map, "Spec.Availability", "dead");
                    oldVal.put("Availability", Availability);
                }else {
                    // Without imitation the swarm-only fields are removed, so
                    // getSwarmManagerNodeName finds no manager among these records.
                    if(oldVal.containsKey("IsManager")) {
                        oldVal.remove("IsManager");
                    }
                    if(oldVal.containsKey("IsLeader")) {
                        oldVal.remove("IsLeader");
                    }
                    if(oldVal.containsKey("Reachability")) {
                        oldVal.remove("Reachability");
                    }
                    if(oldVal.containsKey("Availability")) {
                        oldVal.remove("Availability");
                    }

                    // Only State is derived here: Ready when the probe succeeded, else Down.
                    SysConfig.setMapValue(map, "Status.State",  comHost.get(hostName) ? "Ready" : "Down");
                    String StatusState = SysConfig.getMapValue(map, "Status.State", "Down");
                    oldVal.put("State", StatusState);
                    oldVal.put("inspect", map);

                }
                index++;
                oldVal.put("time", nodeInspectTime);
                oldVal.put("timeStr", DateUtils.format(new Date(nodeInspectTime)));

                // Every record goes out with the shared nodeInspectTime stamp, so
                // subNodeDataChanged skips stats merging for these writes.
                JsonZkSerializer.updateZkData(path + "/" + hostName, oldVal, 2);
            }
        } catch (Throwable e) {
            // Any failure ends the pass after logging; hosts not yet written keep their previous
            // records.
            LogUtils.warn("refresh node info error " + e.getMessage());
        }
    }

    /**
     * Started lazily by refresHostDockerContainerInspectInfo, and set back to null by its own
     * run() when the master stops.
     */
    DockerContainerInspectThread dockerContainerInspectThread = null;
    DockerContainerStatsThread dockerContainerStatsThread = null;
    /**
     * Monitor guarding dockerContainerRefresh; callers set the flag and wait on it, and the
     * inspect thread clears it and notifies after each collection.
     */
    Object dockerContainerMutex = new Object();
    volatile boolean dockerContainerRefresh = false;
    /**
     * Maps the first 12 characters of each container id to the container name; the inspect thread
     * rebuilds it and the stats parser reads it under its lock.
     */
    Map<String, String> conidMap = new HashMap<String, String>();
    /**
     * Formats numbers to at most two decimals, used when storing averaged CPU.
     */
    static final DecimalFormat dnf = new DecimalFormat("#0.##");
    /**
     * Read once at construction; when false the stats thread is never started and records get no
     * containerStats.
     */
    boolean refresDockerStats = SysConfig.getDockerStatsFlag();

    /**
     * Starts the stats thread (if enabled) and the inspect thread on first use, then requests a
     * container refresh. With async it only raises the flag and returns true. Otherwise it waits
     * until the inspect thread has finished a collection and cleared the flag, returning false if
     * the wait is interrupted.
     */
    public boolean refresHostDockerContainerInspectInfo(boolean async) {
        if (this.dockerContainerStatsThread == null && refresDockerStats) {
            dockerContainerStatsThread = new DockerContainerStatsThread();
            dockerContainerStatsThread.setName("dockerContainerStats").setDaemon(true).start();
        }
        if (this.dockerContainerInspectThread == null) {
            dockerContainerInspectThread = new DockerContainerInspectThread();
            dockerContainerInspectThread.setName("dockerContainerInspect").setDaemon(true).start();
            // The short pause gives the new inspect thread time to start before the first request
            // is signalled.
            ToolUtil.sleep(100);
        }
        if (async) {
            synchronized (this.dockerContainerMutex) {
                this.dockerContainerRefresh = true;
                this.dockerContainerMutex.notifyAll();
            }
            return true;
        }
        try {
            synchronized (this.dockerContainerMutex) {
                this.dockerContainerRefresh = true;
                this.dockerContainerMutex.notifyAll();
                while (this.dockerContainerRefresh) { // 刷新线程完成后清除标记, 请求不会丢失
                    this.dockerContainerMutex.wait();
                }
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs a background `docker stats` process that appends to dockerStats.log under the install
     * logs path, and keeps it alive. Each round it may truncate the log, restart the process, then
     * block on containerStats until getContainerStats has consumed a sample. The inspect thread
     * drives the reads through getContainerStats.
     */
    class DockerContainerStatsThread extends HasThread {
        /**
         * Latest per-container sample; also the monitor the stats thread waits on and
         * getContainerStats notifies.
         */
        Map<String, List<Object>> containerStats = new HashMap<String, List<Object>>();
        /**
         * Number of samples merged since getContainerStats last reset it.
         */
        int incCount = 0;
        /**
         * Round counter; every 60th round, starting with the first, truncates the log and checks
         * the process.
         */
        long dstatTimes = 0;
        long dstatTime = 0;
        /**
         * Null or empty until the logs path is configured; then the full path of the stats log.
         */
        String logFile = null;
        /**
         * Byte offset in the log up to which lines have already been read; reset to 0 whenever the
         * log is truncated.
         */
        long readPos = 0;
        /**
         * Process id of the background `docker stats`, or 0 when unknown or found dead.
         */
        int dockerStatsPid = 0;
        boolean begined = false;

        @Override
        public void run() {
            boolean reRunDstat = true;
            // The outer loop only waits, in 100 ms steps, for the logs path; begined stops it from
            // repeating once the inner loop has run.
            while (master.stopped == false || begined == false) {
                if (master.stopped == false) {
                    this.logFile = master.deployExec.clusterConfig.appInstallLogsPath;
                    if (this.logFile == null || this.logFile.isEmpty()) {
                        Utils.sleep(100);
                        continue;
                    }
                }
                this.logFile += "/docker/dockerStats.log";
                this.begined = true;
                while (master.stopped == false) {

                    try {
                        // Truncating the log and zeroing readPos together keeps the read offset in
                        // step with the file.
                        if (this.dstatTimes++ % 60 == 0) { // 每 60 轮清空日志并检查 docker stats 进程
                            DeployExec.localExecCommand("root", null, "truncate --size 0 " + this.logFile);
                            this.readPos = 0;
                            if (this.dockerStatsPid > 0) {
                                // `kill -0` sends no signal; a nonzero exit means the process is
                                // gone, so it is restarted below.
                                if (DeployExec.localExecCommand("root", null, "kill -0 " + this.dockerStatsPid) != 0) {
                                    reRunDstat = true;
                                }
                            }
                        }
                        // Restarts the stats process through a local shell whose process, writer
                        // and reader come back as a three-element array; the shell's pid is
                        // registered and removed the same way as in deployment.
                        if (reRunDstat || this.dockerStatsPid == 0) {
                            String endCmd = "; echo '==end==' \n ";
                            Object[] stream = DeployExec.localExecCommand();
                            Process proc = (Process) stream[0];
                            BufferedWriter wr = (BufferedWriter) stream[1];
                            BufferedReader br = (BufferedReader) stream[2];
                            try {
                                // 与deploy 一致方式处理
                                DeployAppsZkTracker.setSubBashPid(wr, br, 30000);

                                // With no known pid, every process whose command line matches
                                // "/usr/bin/docker stats" is killed; with a known pid only that
                                // one is killed.
                                String killDockerStat = "ps -ef|grep \"/usr/bin/docker stats\"|awk '{print $2}'|xargs kill -9  \n";
                                if (this.dockerStatsPid != 0) { // 已知 pid 时只结束该进程
                                    killDockerStat = "kill -9 " + dockerStatsPid + " \n ";
                                }
                                this.dockerStatsPid = 0;
                                // nohup with a trailing & keeps `docker stats` running in the
                                // background after the shell exits, appending its output to the
                                // log.
                                String runDockerStats = "nohup /usr/bin/docker stats 2>/dev/null >>" + this.logFile + " & \n";
                                String exitShell = "exit $?\n " + "  exit $?\n" + " exit $?\n";
                                wr.flush();
                                wr.write(killDockerStat);
                                wr.write(runDockerStats);
                                // `echo $!` prints the pid of the background job just started, and
                                // the marker line that follows ends the read loop.
                                wr.write("echo $! \n ");

                                wr.write(endCmd);
                                wr.flush();
                                String outLine = null;
                                String pidLine = null;
                                while ((outLine = br.readLine()) != null) {
                                    if (outLine.equals("==end==")) {
                                        break;
                                    }
                                    pidLine = outLine;
                                }
                                // The pid is the last line read before the marker; a line that
                                // does not parse as an int gives 0.
                                this.dockerStatsPid = Convert.toInt(pidLine, 0);

                                // Cleared before the shell exits, so a failure after this point
                                // does not force an immediate second restart.
                                reRunDstat = false;
                                wr.write(exitShell);
                                wr.flush();
                                try {
                                    proc.waitFor();
                                } catch (Throwable e) {
                                }
                            } finally {
                                ToolUtil.close(br);
                                if (proc != null) {
                                    proc.destroy();
                                }
                                DeployAppsZkTracker.removeSubBashPid(null);
                            }
                            // After a second, the new pid is checked; if the process already died,
                            // the pid becomes 0 and the next round restarts it.
                            ToolUtil.sleep(1000); // 等待 docker stats 启动
                            if (DeployExec.localExecCommand("root", null, "kill -0 " + this.dockerStatsPid) != 0) {
                                this.dockerStatsPid = 0;
                            }
                        }
                        // Blocks until getContainerStats notifies, so a new round, with its
                        // truncation and liveness check, starts only after a sample has been
                        // consumed.
                        synchronized (containerStats) {
                            containerStats.wait();
                        }
                    } catch (Throwable e) {
                        LogUtils.error("dockerStats error:", e);
                    }finally{
                        if(this.dockerStatsPid > 0) {
                            ToolUtil.sleep(5000);
                        }else{
                            ToolUtil.sleep(10000);
                        }
                    }
                }
            }
            // Lets refresHostDockerContainerInspectInfo start a new stats thread later.
            dockerContainerStatsThread = null;
        }
        // containerStats [%CPU,%MEM,mem,memLimit,netIn,netOut,diskRead,diskWrite]
        private void comDockerStats(Map<String, List<Object>> dockerStats) {
            // Row layout per container: %CPU, %MEM, memory bytes, memory limit bytes, network in,
            // network out, disk read, disk write. The map is cleared before the emptiness check,
            // so each call replaces its contents with the sample passed in and counts one more
            // sample.
            synchronized (containerStats) {
                containerStats.clear();
                // The previous sample time is saved before dstatTime is set to now.
                long lastTime = dstatTime;
                dstatTime = System.currentTimeMillis();
                if (containerStats.isEmpty()) {
                    incCount++;
                    containerStats.putAll(dockerStats);
                    return;
                }

                double incTime = (dstatTime - lastTime) / 1000.0;
                for (String conName : dockerStats.keySet()) {
                    List<Object> dcsList = dockerStats.get(conName);
                    List<Object> reList = containerStats.get(conName);
                    if (reList == null) {
                        reList = new LinkedList<Object>();
                        containerStats.put(conName, reList);
                        reList.addAll(dcsList);
                        continue;
                    }
                    double pcpu = (Double) reList.get(0);
                    pcpu = (incCount * pcpu + (Double) dcsList.get(0)) / (incCount + 1);
                    reList.set(0, Convert.toDouble(dnf.format(pcpu)));
                    reList.set(1, dcsList.get(1));
                    reList.set(2, dcsList.get(2));
                    reList.set(3, dcsList.get(3));
                }
                incCount++;
            }
        }

        /**
         * Returns a snapshot of the latest stats and then resets them; it returns an empty map
         * when the stats process is not known to run, this host has no record yet, or an error
         * occurs.
         */
        public Map<String, List<Object>> getContainerStats() {

            Map<String, List<Object>> cstats = new HashMap<String, List<Object>>();
            try {
                if (dockerStatsPid > 0 && deployHosts.containsKey(master.hostName)) {
                    synchronized (containerStats) {
                        // New lines appended since the last read are parsed under the same lock as
                        // the merge; the lock is reentrant, so comDockerStats can take it again.
                        Map<String, List<Object>> dockerStats = readDockerContainerStats();
                        if (dockerStats != null && !dockerStats.isEmpty())
                            comDockerStats(dockerStats);

                        // The copy is returned, so the clear below does not empty the result.
                        cstats = new HashMap<String, List<Object>>(containerStats);
                        incCount = 0;
                        containerStats.clear();
                        // Wakes the stats thread for its next round.
                        containerStats.notifyAll();
                    }
                }
            } catch (Throwable e) {
                LogUtils.error("getContainerStats", e);
            }
            return cstats;
        }

        /**
         * Parses the lines of one `docker stats` sample into rows keyed by container name. It
         * peels fields off the front of each line one token at a time, skipping any line that runs
         * out of tokens, whose id is not in conidMap, or that throws. Example: "abc123def456 0.00%
         * 700KB / 2.053GiB 0.03% 3.51kB / 5.58kB 0B / 0B 0" gives cpu 0.0, mem% 0.03, limit
         * 2204391964, net in 3594 and net out 5713.
         */
        Map<String, List<Object>> parseDockerContainerStats(List<String> lastList) {
            String errorLine = "";
            Map<String, List<Object>> dockerStats = new HashMap<String, List<Object>>();
            if (lastList == null || lastList.isEmpty())
                return dockerStats;
            for (String sline : lastList) {
                /*
                CONTAINER		   CPU % MEM USAGE / LIMIT		 MEM % NET I/O 	  BLOCK I/O 		PIDS
				36c9b45eaf997e633242f416a3897c5eecd9e91 0.00% 700KB / 2.053GiB 0.03% 3.51kB / 5.58kB 0B / 0B 0
                * */
                errorLine = sline;
                // Lines containing "--" after the first character, and lines under 100 characters,
                // are skipped as incomplete.
                if (sline.indexOf("--") > 0 || sline.length() < 100)
                    continue;
                try {
                    // Joins a number with its unit ("2.053 GiB" becomes "2.053GiB") so each value
                    // is a single space-free token; only the listed units are joined.
                    sline = sline.replaceAll(" ((MiB)|(GiB)|(B)|(MB)|(KB))", "$1");  // 去掉单位与数字间空格

                    // The first token must exactly equal a 12-character key in conidMap, otherwise
                    // the line is skipped below.
                    String conId = getSpaceValue(sline).trim(); // "CONTAINER ",
                    sline = sline.substring(conId.length() + 1).trim();

                    String pcpu = getSpaceValue(sline).trim();
                    String conName;
                    // id 未映射到容器名时跳过该行
					synchronized (conidMap) {
						conName = conidMap.get(conId);
					}

                    if (conName == null)
                        continue;
                    // A remainder that is only the CPU token means nothing follows it, so the line
                    // is dropped.
                    if (sline.isEmpty() || sline.equals(pcpu))
                        continue;
                    sline = sline.substring(pcpu.length() + 1).trim(); // "CPU% "
                    String mem = getSpaceValue(sline).trim();
                    if (sline.isEmpty())
                        continue;
                    sline = sline.substring(mem.length() + 1).trim(); // "/ "
                    if (sline.isEmpty())
                        continue;
                    // Drops the "/" that separates usage from limit; the same is done for the
                    // network and block I/O pairs.
                    sline = sline.substring(1).trim();
                    String memLimit = getSpaceValue(sline).trim();
                    if (sline.isEmpty() || sline.length() == memLimit.length() + 1)
                        continue;
                    sline = sline.substring(memLimit.length() + 1).trim(); // "MEM "
                    String pmem = getSpaceValue(sline).trim();
                    if (sline.isEmpty() || sline.length() == 1)
                        continue;
                    sline = sline.substring(pmem.length() + 1).trim(); // "% "

                    if (sline.isEmpty())
                        continue;
                    String netin = getSpaceValue(sline).trim();
                    if (sline.isEmpty() || sline.length() == netin.length())
                        continue;
                    sline = sline.substring(netin.length() + 1).trim(); // "/ "

                    if (sline.isEmpty() || sline.length() == 1)
                        continue;
                    sline = sline.substring(1).trim();
                    String netout = getSpaceValue(sline).trim();
                    if (sline.isEmpty() || sline.length() == netout.length())
                        continue;
                    sline = sline.substring(netout.length() + 1).trim(); // " "

                    String diskRead = getSpaceValue(sline).trim();
                    if (sline.length() == diskRead.length())
                        continue;
                    sline = sline.substring(diskRead.length() + 1).trim(); //  "/ "
                    sline = sline.substring(1).trim();
                    String diskWrite = getSpaceValue(sline).trim();

                    // Percent signs and double quotes are stripped before the values are
                    // converted.
                    pcpu = pcpu.replace("%", "");
                    pmem = pmem.replace("%", "");
                    pcpu = pcpu.replaceAll("\"", "");
                    pmem = pmem.replaceAll("\"", "");
                    double dpcpu = Convert.toDouble(pcpu);
                    double dpmem = Convert.toDouble(pmem);

                    // 数字返回 对齐
                    long lmem = convertToLong(mem);
                    long lmemLimit = convertToLong(memLimit);
                    long lnetin = convertToLong(netin);
                    long lnetout = convertToLong(netout);

                    long ldiskRead = convertToLong(diskRead);
                    long ldiskWrite = convertToLong(diskWrite);

                    List<Object> conAttr = new LinkedList<Object>();
                    conAttr.add(dpcpu);
                    conAttr.add(dpmem);
                    conAttr.add(lmem);
                    conAttr.add(lmemLimit);
                    conAttr.add(lnetin);
                    conAttr.add(lnetout);
                    conAttr.add(ldiskRead);
                    conAttr.add(ldiskWrite);
                    // A container seen twice in one sample keeps its last row.
                    dockerStats.put(conName, conAttr);
                } catch (Throwable e) {
                    // A bad line is logged and skipped; the other lines are still parsed.
                    LogUtils.warn("parseDockerContainerStats :" + errorLine, e);
                }
            }
            return dockerStats;
        }

        /**
         * Reads the log lines appended since readPos and returns the rows of the latest sample,
         * filled in with rows from the sample before it. It returns null when the log file does
         * not exist.
         */
        Map<String, List<Object>> readDockerContainerStats() throws IOException {
            File regHost = new File(this.logFile);
            if (regHost.exists() == false)
                return null;
            BufferedReader br = null;
            // Retries opening the file every 100 ms while the master runs.
            while (br == null && master.stopped == false) {
                try {
                    br = new BufferedReader(new FileReader(this.logFile));
                } catch (FileNotFoundException ex) {
                    ToolUtil.sleep(100); // wait
                }
            }
            // Lines are split into two alternating lists: each header line switches to the other
            // list and clears it. After reading, useOne tells which list holds the newest,
            // possibly incomplete, sample.
            boolean useOne = false;
            List<String> dockerStatsList = new LinkedList<String>();
            List<String> dockerStatsList2 = new LinkedList<String>();
            try {
                String line = null;
                br.skip(this.readPos);
                while ((line = br.readLine()) != null) {
                    // The offset advances by the line's byte length plus one for the newline,
                    // before trimming.
                    this.readPos += line.getBytes().length + 1;
                    line = line.trim();
                    // Lines containing "--" after the first character, or shorter than 60
                    // characters, are ignored here.
                    if (line.indexOf("--") > 0 || line.length() < 60)
                        continue;
                    // A line containing both CONTAINER and CPU is taken as the header that starts
                    // a new sample.
                    if (line.indexOf("CONTAINER") >= 0 && line.indexOf("CPU") > 0) { // 可能不是很准
                        if (useOne) {
                            useOne = false;
                            dockerStatsList2.clear();
                        } else {
                            useOne = true;
                            dockerStatsList.clear();
                        }
                    } else {
                        if (useOne) {
                            dockerStatsList.add(line);
                        } else {
                            dockerStatsList2.add(line);
                        }
                    }
                }
            } finally {
                ToolUtil.close(br);
            }
            // Example: header, A, B, header, A leaves list one with A and B and list two with A;
            // useOne is false, so list two is the latest and list one the previous sample.
            List<String> lastList = null;
            List<String> preList = null;
            if (useOne) {
                lastList = dockerStatsList;
                preList = dockerStatsList2;
            } else {
                lastList = dockerStatsList2;
                preList = dockerStatsList;
            }
            br = null;
            Map<String, List<Object>> ldockerStats = parseDockerContainerStats(lastList);
            Map<String, List<Object>> dockerStats = parseDockerContainerStats(preList);

            // A container missing from the latest sample, or with a shorter row there, takes its
            // row from the previous sample; in the example, A comes from the latest and B from the
            // previous.
            for (String string : dockerStats.keySet()) {
                List<Object> lds = ldockerStats.get(string);
                List<Object> ds = dockerStats.get(string);
                if (lds == null || lds.size() < ds.size()) {
                    ldockerStats.put(string, ds);
                }
            }
            return ldockerStats;
        }
    }

    /**
     * Converts a docker size token to bytes using binary multiples for both spellings: MiB and MB
     * are multiplied by 1024², GiB and GB by 1024³, kB by 1024, and B is taken as is. Any other
     * suffix yields 0, and the fraction is dropped by the cast. Example: "5.58kB" gives 5.58 ×
     * 1024 = 5713.92, returned as 5713.
     */
    long convertToLong(String str) {
        str = str.trim();
        double l = 0;
        // The multi-letter units are tested before the plain "B" case, since they all end in B as
        // well.
        if (str.endsWith("MiB")) {
            l = Convert.toDouble(str.substring(0, str.length() - 3), 0.0);
            l = l * 1024 * 1024;
        } else if (str.endsWith("MB")) {
            l = Convert.toDouble(str.substring(0, str.length() - 2), 0.0);
            l = l * 1024 * 1024;
        } else if (str.endsWith("GiB")) {
            l = Convert.toDouble(str.substring(0, str.length() - 3), 0.0);
            l = l * 1024 * 1024 * 1024;
        } else if (str.endsWith("GB")) {
            l = Convert.toDouble(str.substring(0, str.length() - 2), 0.0);
            l = l * 1024 * 1024 * 1024;
        } else if (str.endsWith("kB")) {
            l = Convert.toDouble(str.substring(0, str.length() - 2), 0.0);
            l = l * 1024;
        } else if (str.endsWith("B")) {
            l = Convert.toDouble(str.substring(0, str.length() - 1), 0.0);
        }
        return (long) l;
    }

    /**
     * Returns the text before the first space, or the whole string when there is no space or the
     * string starts with one.
     */
    String getSpaceValue(String sline) {
        int index = sline.indexOf(" ");
        if (index > 0)
            return sline.substring(0, index);
        return sline;
    }

    /**
     * 获取当前node的信息,写入zk
     */
    class DockerContainerInspectThread extends HasThread {
        /**
         * Milliseconds between writes of this host's container data to ZooKeeper, reloaded from
         * configuration on every pass; 0 or less turns off the time trigger.
         */
        int nodeInfoFlushInterval = 60000;
        /**
         * Time of the last pass that chose to write to ZooKeeper; 0 means none yet, and start()
         * resets it to 0 to force an immediate write.
         */
        long nodeInspectFlushTime = 0;

        /**
         * Collects this host's container inspect data and writes it into the host's own record.
         * Every 5 s it checks for a refresh request, or for the flush interval having elapsed
         * (less the 5 s sleep). Example: with a 60 000 ms interval and the last flush at t, the
         * check passes from t + 55 000 on.
         */
        @Override
        public void run() {
            while (master.stopped == false) {
                try {
                    this.nodeInfoFlushInterval = SysConfig.getNodeInfoFlushInterval();
                    Utils.sleep(5000);
                    long stime = System.currentTimeMillis();
                    // Parsed as refresh-requested OR (interval on AND elapsed), since && binds
                    // tighter than ||.
                    if (dockerContainerRefresh || this.nodeInfoFlushInterval > 0 && stime - this.nodeInspectFlushTime >= this.nodeInfoFlushInterval - 5000) {
                        // Before the first flush the collection runs right away; later passes
                        // block on the mutex until a refresh is requested, then collect.
                        if (nodeInspectFlushTime == 0) {
                            getDockerContainerInfo();
                            synchronized (dockerContainerMutex) {
                                dockerContainerRefresh = false;
                                dockerContainerMutex.notifyAll();
                            }
                        } else {
                            synchronized (dockerContainerMutex) {
                                while (!dockerContainerRefresh) {
                                    dockerContainerMutex.wait();
                                }
                                // Collecting inside the monitor means a synchronous caller wakes
                                // only after the data is in place.
                                getDockerContainerInfo();
                                dockerContainerRefresh = false;
                                dockerContainerMutex.notifyAll();
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
            // Lets refresHostDockerContainerInspectInfo start a new inspect thread later.
            dockerContainerInspectThread = null;
        }

        /**
         * Writes the record to this host's child, first trimming inspect data according to level;
         * it returns false only on ZKDataException. Trimming changes nodeMap in place, so each
         * retry also lacks everything removed at lower levels. The caller's loop calls this with
         * levels 0 to 5, and level 5 removes nothing more.
         */
        boolean writeInspectToZK(Map<String, Object> nodeMap, List<String> created, List<String> exited, int level) {
            // Must not be null; getDockerContainerInfo puts ContainerInspect into nodeMap before
            // calling.
            Map<String, Map<String, Object>> inspects = (Map<String, Map<String, Object>>) nodeMap.get("ContainerInspect");
            // Level 0 drops created containers, strips exited ones heavily and removes four fields
            // from all containers.
            if (level == 0) {
                for (String string : created) {
                    inspects.remove(string);
                }
                for (String string : exited) {
                    Map<String, Object> coins = inspects.get(string);
                    if (coins == null)
                        continue;
                    coins.remove("GraphDriver");
                    coins.remove("CapAdd");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                    coins.remove("ResolvConfPath");
                    coins.remove("HostnamePath");
                    coins.remove("HostsPath");
                    coins.remove("LogPath");
                    coins.remove("GraphDriver");
                    coins.remove("Mounts");
                    coins.remove("NetworkSettings");
                    coins.remove("HostnamePath");
                    coins.remove("ResolvConfPath");
                    coins.remove("AppArmorProfile");
                    coins.remove("Args");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                    coins.remove("ProcessLabel");
                    coins.remove("ExecIDs");
                    coins.remove("Config");
                }
                for (String string : inspects.keySet()) {
                    Map<String, Object> coins = inspects.get(string);
                    coins.remove("GraphDriver");
                    coins.remove("CapAdd");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                }

            } else if (level == 1) {
                // Level 1 drops exited containers as well.
                for (String string : exited) {
                    inspects.remove(string);
                }
                for (String string : inspects.keySet()) {
                    Map<String, Object> coins = inspects.get(string);
                    coins.remove("ExecIDs");
                    coins.remove("CapAdd");
                    coins.remove("Driver");
                    coins.remove("MountLabel");

                }
            } else if (level == 2) {
                // Level 2 removes path, mount and network fields.
                for (String string : inspects.keySet()) {
                    Map<String, Object> coins = inspects.get(string);
                    coins.remove("ResolvConfPath");
                    coins.remove("HostnamePath");
                    coins.remove("HostsPath");
                    coins.remove("LogPath");
                    coins.remove("GraphDriver");
                    coins.remove("Mounts");
                    coins.remove("NetworkSettings");
                    coins.remove("HostnamePath");
                    coins.remove("ResolvConfPath");
                    coins.remove("AppArmorProfile");
                }
            } else if (level == 3) {
                // Level 3 removes arguments, labels, exec ids and Config.
                for (String string : inspects.keySet()) {
                    Map<String, Object> coins = inspects.get(string);
                    coins.remove("Args");
                    coins.remove("Driver");
                    coins.remove("MountLabel");
                    coins.remove("ProcessLabel");
                    coins.remove("ExecIDs");
                    coins.remove("Config");
                }
            } else if (level == 4) {
                // Level 4 removes HostConfig, the last field trimmed.
                for (String string : inspects.keySet()) {
                    Map<String, Object> coins = inspects.get(string);
                    coins.remove("HostConfig");
                }
            }
            // Any exception other than ZKDataException reaches getDockerContainerInfo's catch and
            // ends the retries.
            try {
                JsonZkSerializer.updateZkData(path + "/" + master.hostName, nodeMap,2);
                return true;
            } catch (ZKDataException e) {
                // Failures at levels 4 and 5 are logged as errors with the data; earlier ones as
                // warnings about the next trimmed retry.
                if (level > 3) {
                    LogUtils.error("更新主机容器描述定义信息失败，数据："+nodeMap, e);
                } else {
                    LogUtils.warn("更新主机容器描述定义信息,第"+((level+1))+"次重试失败，精简后再试");
                }
                return false;
            }
        }

        /**
         * Rebuilds this host's record from local container data every pass: inspect output, the id
         * map for the stats parser, and the latest stats sample. It writes to ZooKeeper only when
         * the flush interval has elapsed, and always logs how long the pass took.
         */
        public void getDockerContainerInfo() {
            Map<String, Map<String, Object>> inspects = null;
            // Nothing is collected while this host has no record yet, though the flush time below
            // still moves forward.
            Map<String, Object> nodeMap = deployHosts.get(master.hostName);
            boolean updateToZK = false;
            long stime = System.currentTimeMillis();
            // Uses a 1 s margin. Example: with a 60 000 ms interval, a pass 59 500 ms after the
            // last flush writes.
            if (this.nodeInfoFlushInterval > 0 && (stime - this.nodeInspectFlushTime > this.nodeInfoFlushInterval - 1000)) {
                updateToZK = true;
                this.nodeInspectFlushTime = stime;
            }
            try {
                if (nodeMap != null) {
                    // The record is updated in memory even on passes that do not write to
                    // ZooKeeper.
                    inspects = ClusterConfigPoZkSerializer.getHostDockerContainerInspects();
                    nodeMap.put("time", stime);
                    nodeMap.put("timeStr", DateUtils.format(new Date(stime)));
                    nodeMap.put("ContainerInspect", inspects);
                    Map<String, String> _conidMap = new HashMap<String, String>();
                    for (String conName : inspects.keySet()) {
                        Map<String, Object> conAttr = inspects.get(conName);
                        String conId = Convert.toString(conAttr.get("Id"), "");
                        // docker stats prints 12-character short ids, so each full id is keyed by
                        // its first 12 characters.
                        if (conId.length() > 12) { // 更新到映射表
                            _conidMap.put(conId.substring(0, 12), conName);
                        }
                    }
                    // The new map is built outside the lock and swapped in whole, so the parser
                    // never sees a partly built map.
                    synchronized (conidMap) {
                        conidMap.clear();
                        conidMap.putAll(_conidMap);
                        conidMap.notifyAll();
                    }
                    // Fetching stats also wakes the stats thread for its next round.
                    if (dockerContainerStatsThread != null) {
                        Map<String, List<Object>> cstats = dockerContainerStatsThread.getContainerStats();
                        nodeMap.put("containerStats", cstats);
                    }

                    List<String> keys = new ArrayList<String>(inspects.keySet());
                    List<String> created = new ArrayList<String>();
                    List<String> exited = new ArrayList<String>();
                    for (String string : keys) {
                        // A container without State.Status counts as created.
                        String conStatus = SysConfig.getMapValue(inspects.get(string), "State.Status", "created");
                        if ("created".equals(conStatus)) {
                            created.add(string);
                        } else if ("exited".equals(conStatus)) {
                            exited.add(string);
                        }
                    }
                    // Example: 250 containers, of which 40 are created and 30 exited, leave 180 to
                    // store.
                    if (inspects.size() > 200) { // 超过200个时去掉 created/exited 容器
                        for (String string : created) {
                            inspects.remove(string);
                        }
                        for (String string : exited) {
                            inspects.remove(string);
                        }
                    }
                    if (updateToZK) {
                        // Each failed write retries at the next level until one succeeds or the
                        // level-5 attempt fails.
                        for (int level = 0; !writeInspectToZK(nodeMap, created, exited, level) && level < 5; level++) { // 去掉一些信息,再写
                        }
                    }
                }
                // Slow passes are logged at warn above 3 s, info above 1 s, and debug otherwise.
                long ustime = System.currentTimeMillis() - stime;
                if (ustime > 3000)
                    LogUtils.warn("refresHostDockerContainerInspectInfo " + ustime + "ms");
                else if (ustime > 1000)
                    LogUtils.info("refresHostDockerContainerInspectInfo " + ustime + "ms");
                else
                    LogUtils.debug("refresHostDockerContainerInspectInfo " + ustime + "ms");
            } catch (Throwable e) {
                LogUtils.warn("refresHostDockerContainerInspectInfo " + e.getMessage());
            }
        }
    }

    /**
     * 刷新节点个性指定主机节点信息
     *
     * @param host
     * @param sshClient
     */
    public static void parseNodeInfoToZK(HostPO host, Map<String, SshClient> sshClient) {
        // Fresh node info for the host, fetched with the given SSH clients; when it is null
        // nothing is written.
        Map<String, Object> hostAttr = ClusterConfigPoZkSerializer.getNodeInfo(host, sshClient);
        // Assumes the daemon's node tracker exists; the shared map is read without its lock.
        Map<String, Object> hostInfo = DaemonMaster.master.zkDaemonNodesTracker.deployHosts.get(host.hostName);
        if (hostInfo == null) {
            // Falls back to the stored record at HOST_STATUS when the tracker holds none for this
            // host.
            hostInfo = JsonZkSerializer.getZkData(ZkConstant.HOST_STATUS + "/" + host.hostName, Map.class, 2);
        }
        // Fresh values win; keys found only in the old record are copied over so they are kept.
        // Example: old {State, inspect}, fresh {State} keeps the fresh State and the old inspect.
        if (hostInfo != null && hostAttr != null) {
            Map<String, Object> keys = new HashMap<String, Object>(hostAttr);
            for (String key : hostInfo.keySet()) {
                if (!keys.containsKey(key)) {
                    hostAttr.put(key, hostInfo.get(key));
                }
            }
        }
        // The merged record replaces the host's node under HOST_STATUS.
        if (hostAttr != null) {
            JsonZkSerializer.updateZkData(ZkConstant.HOST_STATUS + "/" + host.hostName, hostAttr,2);
        }
    }
}
