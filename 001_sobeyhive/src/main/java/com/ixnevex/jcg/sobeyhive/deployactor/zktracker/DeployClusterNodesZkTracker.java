/*
 * Mirrors the cluster's host list, kept as child nodes in ZooKeeper, into an in-memory map of
 * per-host attribute maps, and keeps the deploy actor's cluster config in step with it. Child and
 * data watch events flow into nodeChildrenChanged, subNodeDataChanged and subNodeDeleted, which
 * update clusterNodes under its own lock and then rebuild or patch the hosts in
 * master.deployExec.clusterConfig under that object's lock. addNode probes a host over SSH for
 * CPU, memory and OS details and writes the result to ZooKeeper. The query methods merge these
 * attributes with daemon state from zkDaemonNodesTracker into plain maps for callers.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployNodes;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployClusterNodesZkTracker extends ZKeeperNodeTracker {

    // host name and info
    public Map<String, Map<String, Object>> clusterNodes = new HashMap<String, Map<String, Object>>();
    
    public DeployClusterNodesZkTracker( String node, DaemonMaster handler ) {
        super( node, handler );
    }
    
    @SuppressWarnings("unchecked")
    public void start() {
        // Listening is switched on before the existing children are read, so a host added between
        // these steps still produces a children event rather than being lost.
        enableListener(true,true);
        startListener();
        if(JsonZkSerializer.exists(path)){
            // Loads the children that already exist into clusterNodes on startup, through the same
            // path used for later change events.
            nodeChildrenChanged(JsonZkSerializer.getChildren(path)) ;  
        }
        
        LogUtils.info("end listen "+path) ;
        
        // Only in deploy-actor-service mode, and only if this machine's own host name is already
        // registered, is the daemon shell on this host stopped.
        if( master.isDeployactorService){
            ClusterConfigPo.HostPO host = getHostPo(master.hostName) ;
            if( host != null ){
                LogUtils.info("stop daemon shell");
                DeployNodes.stopDemaon(host);
            }
        }
        // Cleared only after the initial children have been processed, so code in the base class
        // that checks isFirstInit sees true during that first load.
        isFirstInit = false;
    }
    
    /**
     * Handles a children-list event. Only adds hosts; names missing from childs are not removed
     * here, except that a null or empty list clears the whole map. Each new host gets its own data
     * watcher and is loaded at once, so the config rebuild below sees it.
     */
    public void nodeChildrenChanged( List<String> childs ) {
        if (childs != null && !childs.isEmpty()) {
            // add node 
            for( String host : childs){
                // Hosts already in the map are skipped, so a repeated event for the same list
                // starts no duplicate sub-listener.
                if( !clusterNodes.containsKey(host)){
                    startSubListener( host );
                    subNodeDataChanged( host, JsonZkSerializer.readData(path+"/"+host ));
                }
            }
            // rebuild the cluster config hosts and write the config backup
            try {
                if( master.isDeployActor ){
                    // The three host collections are emptied and refilled from getHostPos() as one
                    // step under the config lock, so other code locking clusterConfig never sees
                    // them half-rebuilt. getHostPos() takes the clusterNodes lock while this one
                    // is held.
                    synchronized (master.deployExec.clusterConfig) {
                        master.deployExec.clusterConfig.clusterHosts.clear();
                        master.deployExec.clusterConfig.clusterHostIpMaps.clear();
                        master.deployExec.clusterConfig.clusterHostNameMaps.clear();
                        DeployExec.addHostToClusterConfig(master.deployExec.clusterConfig, getHostPos() );
                    }
                    // The backup is written outside the config lock but only after the rebuild, so
                    // it reflects the new host set.
                    master.deployExec.writeConfigBak(this);
                }
            } catch (Throwable e) {
                LogUtils.error("node list Changed, apply to ClusterConfigPO error", e);
            }
        } else {
            // remove all
            synchronized (clusterNodes) { clusterNodes.clear();}
        }
    }
    /**
     * Stores the new JSON for one host, replacing any earlier map. data must be non-null because
     * toString() is called on it. When an earlier map existed (an update, not the first load), an
     * ip or rootPass change is copied into the matching HostPO of the cluster config.
     */
    public void subNodeDataChanged( String node, Object data ) {

        Map<String, Object> _nodeMap = null;
            synchronized (clusterNodes) { 
                // put returns the previous map, so _nodeMap is null exactly when this host is seen
                // for the first time.
                _nodeMap = clusterNodes.put(node, JsonZkSerializer.deserialize( data.toString(), Map.class, 1) );
            }
            MetricsOutputServer.add(14, node, clusterNodes.get(node)) ;
            
            // when node data update, check the ip change or password changed
            try {
                if( master.isDeployActor ){
                    Map<String, Object> nodeMap = clusterNodes.get(node);
                    // On a first load the host is added by the full rebuild in
                    // nodeChildrenChanged, so only updates need patching here.
                    if( _nodeMap != null ){
                        HostPO napp = getHostPo(nodeMap);
                        // The lookup uses the hostName stored inside the JSON, not the ZooKeeper
                        // child name, so both must agree for the patch to find the host.
                        HostPO host = master.deployExec.clusterConfig.clusterHostNameMaps.get( napp.hostName ) ;
                        if( host != null && (!host.ip.equals(napp.ip) || !napp.rootPass.equals(host.rootPass)) ){
                            host.ip = napp.ip ;
                            host.rootPass = napp.rootPass ;
                            if( master.isDeployactorService){
                                master.deployExec.writeConfigBak(this) ;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.error("node list Changed, apply to ClusterConfigPO error", e);
            }
    }
    
    /**
     * Handles removal of one host's child node: drops it from the cache, stops its data watcher,
     * removes it from every cluster-config collection, and deletes its entry under the app-status
     * system path. The whole sequence runs while holding the clusterNodes lock.
     */
    public void subNodeDeleted( String node ) {
        Map<String, Object> nodeInfo = null;
        synchronized (clusterNodes) {
            nodeInfo = clusterNodes.remove(node);
            stopSubListener( node );
           // remove host from cluster config
            synchronized (master.deployExec.clusterConfig) {
                // The host is found by name first because the ip map is keyed by ip, which is only
                // known from the removed HostPO.
                HostPO host = master.deployExec.clusterConfig.clusterHostNameMaps.remove(node) ;
                if( host != null){
                    master.deployExec.clusterConfig.clusterHostIpMaps.remove(host.ip) ;
                    master.deployExec.clusterConfig.clusterHosts.remove(host) ;
                }
                // getHostPos() locks clusterNodes again; Java monitors are reentrant, so the
                // nested lock taken by this thread does not block.
                DeployExec.addHostToClusterConfig(master.deployExec.clusterConfig, getHostPos() );
            }
            String appHostZkNode =ZkConstant.APP_STATUS+"/system/"+node;
            JsonZkSerializer.delete( appHostZkNode );
        }
    }

    /**
     * Deletes the host's ZooKeeper node and tells the daemon-nodes tracker to forget it. The local
     * map is not changed directly here.
     */
    public void removeNode( String hostName ){
        JsonZkSerializer.delete(path+"/"+hostName);
        master.zkDaemonNodesTracker.removeNode(hostName);
    }
    
    /**
     * Returns a new list, so sorting it leaves the map untouched; the ordering is whatever
     * DeployInstall.sortString applies.
     */
    public List<String> getHostList() {
            List<String> hosts = new ArrayList(clusterNodes.keySet());
            DeployInstall.sortString(hosts); 
        return hosts ;
    }
    /**
     * Sorts in place by natural String order and returns the same list instance. Example:
     * ["node10", "node2"] stays in that order, because '1' sorts before '2'.
     */
    public static List<String> sortHostList( List<String> hostList ) {
            String[] hostArray = hostList.toArray(new String[0]);
            Arrays.sort(hostArray);
            hostList.clear();
            hostList.addAll(Arrays.asList(hostArray));
        return hostList ;
    }
    /**
     * Builds a fresh HostPO for every cached host, in the map's iteration order. Later changes to
     * these objects do not affect clusterNodes.
     */
    public List<HostPO> getHostPos(){
        List<HostPO> hosts  =new ArrayList(); 
        synchronized (clusterNodes) {
            for( String hostName : clusterNodes.keySet() ){
                hosts.add(getHostPo(clusterNodes.get(hostName)));
            }
        }
        return hosts ;
    }
    
    /**
     * Returns null both for a null name and for a name not in the map.
     */
    public HostPO getHostPo(String hostName){
        if( hostName == null ) return null ;
        return getHostPo(clusterNodes.get(hostName));
    }
    
    /**
     * Only ip, rootPass and hostName are copied; each read passes the string "false" as the
     * fallback argument to SysConfig.getMapValue.
     */
    public HostPO getHostPo( Map<String, Object> nodeInfo){
        if( nodeInfo == null ) return null ;

            String ip = SysConfig.getMapValue( nodeInfo, "ip", "false");
            String rootPass = SysConfig.getMapValue( nodeInfo, "rootPass", "false");
            String hostName = SysConfig.getMapValue( nodeInfo, "hostName", "false");
            
            HostPO host = new HostPO();
            host.ip = ip ;
            host.rootPass = rootPass ;
            host.hostName = hostName ;
            return host ;
    }
    /**
     * Keeps the caller's order and silently skips names that are not registered; a null list gives
     * null rather than an empty list.
     */
    public List<HostPO> getHostPos(List<String> hostLists) {
        if( hostLists == null  ) return null ;
        List<HostPO> hosts  =new ArrayList();
        synchronized (clusterNodes) {
            for( String hostName :hostLists){
                if( clusterNodes.containsKey(hostName) ) {
                    hosts.add(getHostPo(clusterNodes.get(hostName))) ;
                }
            }
        }
        return hosts ;
    }
    
    /**
     * Always reads master.zkClusterNodeTracker rather than this instance. A null or empty host
     * returns a map from host name to info map for every host; a known host returns just its info
     * map; an unknown host returns null.
     */
    public Map<String, Object> getNodeAllInfo( String host ){
        if (host == null || host.isEmpty() ) {
            Map<String, Object> swarmNodes = new HashMap<String, Object>() ;
            // The key set is copied first so the loop does not iterate the live map directly.
            List<String> hosts = new ArrayList(master.zkClusterNodeTracker.clusterNodes.keySet()) ;
            for( String hostName  : hosts){
                Map<String, Object> hostInfo = new HashMap<String, Object>() ;
                Map<String, Object> _hinfo = master.zkClusterNodeTracker.clusterNodes.get(hostName) ;
                swarmNodes.put( hostName, hostInfo) ;

                hostInfo.put("ip", _hinfo.get("ip")) ;
                hostInfo.put("hostName", _hinfo.get("hostName")) ;
                hostInfo.put("rootPass", _hinfo.get("rootPass")) ;
                hostInfo.put("addTime", _hinfo.get("addTime")) ;
                hostInfo.put("cpuCore", _hinfo.get("cpuCore")) ;
                hostInfo.put("totalMem", _hinfo.get("totalMem")) ;
                hostInfo.put("cpuType", _hinfo.get("cpuType")) ;   
                
                _hinfo = master.zkDaemonNodesTracker.deployHosts.get(hostName) ;
                if( _hinfo != null && !_hinfo.isEmpty() ) {
                    // putAll copies every daemon field, so any daemon key with the same name as a
                    // base field (ip, hostName and so on) overrides it.
                    hostInfo.putAll(_hinfo) ;  
                    hostInfo.put("State", _hinfo.get("State")) ;
                }
                // A host with no daemon entry, or an empty one, is reported as State "Down", and
                // in swarm mode with manager and leader flags false.
                if( _hinfo == null || _hinfo.isEmpty() ) {
                    hostInfo.put("State", "Down") ;
                    if( DaemonMaster.isSwarmCluster){
                        hostInfo.put("IsManager", false) ;
                        hostInfo.put("IsLeader", false) ;
                        hostInfo.put("Reachability", "Down") ;
                        hostInfo.put("Availability", "Down") ;
                    }
                }
            }
            return swarmNodes ;
        } else if( master.zkClusterNodeTracker.clusterNodes.containsKey( host ) ){
            Map<String, Object> hostInfo = new HashMap<String, Object>() ;
            Map<String, Object> _hinfo = master.zkClusterNodeTracker.clusterNodes.get( host ) ;
            hostInfo.put("ip", _hinfo.get("ip")) ;
            hostInfo.put("hostName", _hinfo.get("hostName")) ;
            hostInfo.put("rootPass", _hinfo.get("rootPass")) ;
            hostInfo.put("addTime", _hinfo.get("addTime")) ;
            hostInfo.put("cpuCore", _hinfo.get("cpuCore")) ;
            hostInfo.put("totalMem", _hinfo.get("totalMem")) ;
            hostInfo.put("cpuType", _hinfo.get("cpuType")) ;
            _hinfo = master.zkDaemonNodesTracker.deployHosts.get(host) ;
            if( _hinfo != null && !_hinfo.isEmpty() ) {
                hostInfo.putAll(_hinfo) ;
                hostInfo.put("State", _hinfo.get("State")) ;
            }
            if( _hinfo == null || _hinfo.isEmpty() ) {
                hostInfo.put("State", "Down") ;
                if( DaemonMaster.isSwarmCluster ){
                    hostInfo.put("IsManager", false) ;
                    hostInfo.put("IsLeader", false) ;
                    hostInfo.put("Reachability", "Down") ;
                    hostInfo.put("Availability", "Down") ;
                }
            }
            return hostInfo ;
        }
        return null ;
    }
    /**
     * Like getNodeAllInfo but returns only a fixed set of keys: base fields plus osType, State
     * and, in swarm mode, the four swarm fields. Other daemon data is not merged in.
     */
    public Map<String, Object> getNodeBaseInfo( String host ){
        if (host == null || host.isEmpty() ) {
            Map<String, Object> swarmNodes = new HashMap<String, Object>() ;
            List<String> hosts = new ArrayList(master.zkClusterNodeTracker.clusterNodes.keySet()) ;
            for( String hostName  : hosts){
                Map<String, Object> hostInfo = new HashMap<String, Object>() ;
                Map<String, Object> _hinfo = master.zkClusterNodeTracker.clusterNodes.get(hostName) ;
                swarmNodes.put( hostName, hostInfo) ;
                hostInfo.put("ip", _hinfo.get("ip")) ;
                hostInfo.put("hostName", _hinfo.get("hostName")) ;
                hostInfo.put("rootPass", _hinfo.get("rootPass")) ;
                hostInfo.put("addTime", _hinfo.get("addTime")) ;
                hostInfo.put("cpuCore", _hinfo.get("cpuCore")) ;
                hostInfo.put("totalMem", _hinfo.get("totalMem")) ;
                hostInfo.put("cpuType", _hinfo.get("cpuType")) ;
                hostInfo.put("osType", _hinfo.get("osType")) ;
               
                _hinfo = master.zkDaemonNodesTracker.deployHosts.get(hostName) ;
                if( _hinfo != null && !_hinfo.isEmpty() ) {
                    hostInfo.put("State", _hinfo.get("State")) ;
                }else{hostInfo.put("State", "Down") ;}
                if( DaemonMaster.isSwarmCluster ){
                    if( _hinfo != null && !_hinfo.isEmpty() ) {
                        hostInfo.put("IsManager", _hinfo.get("IsManager")) ;
                        // IsLeader goes through Convert.toBool with default false, so a missing or
                        // unparsable value is reported as false; the other swarm fields pass
                        // through unchanged.
                        hostInfo.put("IsLeader", Convert.toBool(_hinfo.get("IsLeader"),false)) ;
                        hostInfo.put("Reachability", _hinfo.get("Reachability")) ;
                        hostInfo.put("Availability", _hinfo.get("Availability")) ;
                    }else{
                        hostInfo.put("IsManager", false) ;
                        hostInfo.put("IsLeader", false) ;
                        hostInfo.put("Reachability", "Down") ;
                        hostInfo.put("Availability", "Down") ;
                    }
                    
                }
            }
            return swarmNodes ;
        } else if( master.zkClusterNodeTracker.clusterNodes.containsKey( host ) ){
            Map<String, Object> hostInfo = new HashMap<String, Object>() ;
            Map<String, Object> _hinfo = master.zkClusterNodeTracker.clusterNodes.get( host ) ;
            hostInfo.put("ip", _hinfo.get("ip")) ;
            hostInfo.put("hostName", _hinfo.get("hostName")) ;
            hostInfo.put("rootPass", _hinfo.get("rootPass")) ;
            hostInfo.put("addTime", _hinfo.get("addTime")) ;
            hostInfo.put("cpuCore", _hinfo.get("cpuCore")) ;
            hostInfo.put("totalMem", _hinfo.get("totalMem")) ;
            hostInfo.put("cpuType", _hinfo.get("cpuType")) ;
            hostInfo.put("osType", _hinfo.get("osType")) ;
            
            _hinfo = master.zkDaemonNodesTracker.deployHosts.get(host) ;
            if( _hinfo != null && !_hinfo.isEmpty() ) {
                hostInfo.put("State", _hinfo.get("State")) ;
            }else{hostInfo.put("State", "Down") ;}
            if( DaemonMaster.isSwarmCluster ){
                if( _hinfo != null && !_hinfo.isEmpty() ) {
                    hostInfo.put("IsManager", _hinfo.get("IsManager")) ;
                    hostInfo.put("IsLeader", Convert.toBool(_hinfo.get("IsLeader"),false)) ;
                    hostInfo.put("Reachability", _hinfo.get("Reachability")) ;
                    hostInfo.put("Availability", _hinfo.get("Availability")) ;
                }else{
                    hostInfo.put("IsManager", false) ;
                    hostInfo.put("IsLeader", false) ;
                    hostInfo.put("Reachability", "Down") ;
                    hostInfo.put("Availability", "Down") ;
                }
                
            }
            return hostInfo ;
        }
        return null ;
    }
    
    /**
     *  add the host info, cpu core, cpu type, total memory and os type
     * @param hostPo
     */
    public void addNode( HostPO hostPo){
        // A new host gets a complete attribute map, including addTime in milliseconds and its
        // formatted form, written to ZooKeeper. Each of the four probe calls below runs its own
        // SSH command against the host.
        if( !clusterNodes.containsKey(hostPo.hostName) ){
            long addTime = System.currentTimeMillis();
            Map<String, Object> hostAttr = new HashMap<String, Object>() ;
            hostAttr.put("ip", hostPo.ip) ;
            hostAttr.put("hostName", hostPo.hostName) ;
            hostAttr.put("rootPass", hostPo.rootPass) ;
            hostAttr.put("addTime", addTime ) ;
           
            hostAttr.put("cpuCore", getCpuCore(hostPo)) ;
            hostAttr.put("totalMem", getMemTotal(hostPo)) ;
            hostAttr.put("cpuType", getCpuType(hostPo)) ;
            hostAttr.put("osType", getOsType(hostPo)) ;
            
            hostAttr.put("addTimeStr",DateUtils.format(new Date(addTime)) ) ;
            
            // Only the ZooKeeper node is written here; clusterNodes is not updated by this branch.
            JsonZkSerializer.updateZkData( ZkConstant.CLUSTER_NODES+"/"+hostPo.hostName, hostAttr, 1);
        }else{
            // For a known host only the four hardware fields are refreshed, so addTime and
            // addTimeStr keep their first values. The cached map is changed in place, outside the
            // clusterNodes lock, before being written back.
            Map<String, Object> hostAttr = clusterNodes.get(hostPo.hostName) ;
            hostAttr.put("cpuCore", getCpuCore(hostPo)) ;
            hostAttr.put("totalMem", getMemTotal(hostPo)) ;
            hostAttr.put("cpuType", getCpuType(hostPo)) ;
            hostAttr.put("osType", getOsType(hostPo)) ;
            JsonZkSerializer.updateZkData( ZkConstant.CLUSTER_NODES+"/"+hostPo.hostName, hostAttr, 1);
        }
    }
    
    /**
     * Returns the release file text followed by the kernel line from uname -a, with everything
     * from the first '#' onward removed. An SSH IOException yields an empty string.
     */
    public static String getOsType(HostPO hostPo) {
        try {
            String cmd = "cat /etc/redhat-release ;uname -a |sed -e \"s|#.*||\"" ;
            String out = DeployExec.sshHostExecCommand( hostPo, cmd ) ;
            return out ;
        } catch (IOException e) {
            return "" ;
        }
    }
    
    /**
     * Takes the /proc/cpuinfo lines containing "CPU", strips each up to and including its colon,
     * and keeps only the last one. Returns "" when the SSH call throws IOException.
     */
    public static String getCpuType(HostPO hostPo) {
        try {
            String cmd = "grep \"CPU\" /proc/cpuinfo | sed -e 's|.*:||' | tail -n 1 " ;
            String out = DeployExec.sshHostExecCommand( hostPo, cmd ) ;
            return out ;
        } catch (IOException e) {
            return "" ;
        }
    }
    /**
     * Counts the lines in /proc/cpuinfo that start with "processor". The result is passed through
     * Convert.toInt with 4 as the default, and 4 is also returned if the SSH call throws.
     */
    public static int getCpuCore(HostPO hostPo ) {
        try {
                String cmd = "grep -c \"^processor\" /proc/cpuinfo" ;
                String out = DeployExec.sshHostExecCommand( hostPo, cmd ) ;
                return Convert.toInt(out, 4) ;
            } catch (IOException e) {
                return 4 ;
            }
    }
    
    /**
     * Returns the MemTotal figure from /proc/meminfo, which Linux reports in kB. 0 is returned
     * when the output cannot be converted or the SSH call throws.
     */
    public static int getMemTotal(HostPO hostPo ) {
        try {
            String cmd = "cat  /proc/meminfo  |grep MemTotal|awk '{print $2}'" ;
            String out = DeployExec.sshHostExecCommand( hostPo, cmd ) ;
            return Convert.toInt(out, 0) ;
        } catch (IOException e) {
            return 0 ;
        }
    }
    
    /**
     * Registers every host from the cluster config through the master's cluster-node tracker,
     * which probes each host over SSH in turn and writes its node to ZooKeeper.
     */
    public static void parseInitHostConfigToZK( ClusterConfigPo clusterConfig, Map<String, SshClient> sshClient ){
        for( HostPO hostPo : clusterConfig.clusterHosts){
            DaemonMaster.master.zkClusterNodeTracker.addNode( hostPo);
        }
    }
}
