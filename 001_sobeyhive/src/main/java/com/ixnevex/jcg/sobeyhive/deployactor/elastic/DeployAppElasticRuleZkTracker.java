/*
 * Keeps an in-memory map of per-application elastic rules that mirrors the ZooKeeper children
 * under the tracked path, keyed by child name. start enables the listeners and loads any existing
 * children. On the master, when none yielded a rule, it seeds ZooKeeper from the local elastic.cfg
 * file. Each child data change or deletion updates the map and, on the master, rewrites
 * elastic.cfg as JSON and pushes it to the other cluster hosts.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployEnvZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维护应用的弹性规则信息
 */
public class DeployAppElasticRuleZkTracker extends ZKeeperNodeTracker {
    /**
     * Keyed by ZooKeeper child name; each value is the rule converted from that child's JSON data.
     */
    Map<String, DeployAppElasticRule> appElasticRules = new HashMap<>();

    public DeployAppElasticRuleZkTracker(String node, DaemonMaster _master) {
        super(node, _master);
        // Creating the tracked node up front lets start list its children and the listeners attach
        // to an existing path.
        if (!JsonZkSerializer.exists(path)) {
            JsonZkSerializer.createNode(path);
        }
    }

    @Override
    public void start() {
        enableListener(true, true);
        startListener();
        if (JsonZkSerializer.exists(path)) {
            nodeChildrenChanged(JsonZkSerializer.getChildren(path));
        }
        // Runs only on the master and only when no child produced a rule, so existing ZooKeeper
        // state is never overwritten from the file.
        if (master.isMaster() && appElasticRules.isEmpty()) {
            initElasticRuleFromFile();
        }
        isFirstInit = false;
    }

    public void nodeChildrenChanged(List<String> childs) {
        // A null or empty child list drops every cached rule at once; sub-listeners are not
        // stopped here.
        if (childs == null || childs.isEmpty()) {
            appElasticRules.clear();
            return;
        }
        for (String host : childs) {
            // Only unseen children get a sub-listener and an initial read; known children are
            // updated through subNodeDataChanged instead.
            if (!appElasticRules.containsKey(host)) {
                startSubListener(host);
                subNodeDataChanged(host, JsonZkSerializer.readData(path + "/" + host));
            }
        }
    }

    public void subNodeDataChanged(String node, Object data) {
        Map<String, Object> ndata = JsonZkSerializer.deserialize(data.toString(), Map.class, 1);
        // Data that cannot be deserialized leaves the cached rule for this node unchanged.
        if (ndata == null) return;
        // The currently cached rule, or null for a new child, is handed to the converter along
        // with the fresh data.
        DeployAppElasticRule appEcRule = DeployAppElasticRule.convertToAppElasticRule(ndata,
                appElasticRules.get(node));
        if (appEcRule != null) {
            synchronized (appElasticRules) {
                appElasticRules.put(node, appEcRule);
            }
            if (master.isMaster()) {
                writeElasticConfigFile();
            }
        } else {
            LogUtils.error("convert to DeployAppElasticRule error:" + data);
        }
    }

    public void subNodeDeleted(String node) {
        synchronized (appElasticRules) {
            appElasticRules.remove(node);
            stopSubListener(node);
        }
        if (master.isMaster()) {
            writeElasticConfigFile();
        }
    }

    public Map<String,Object> getAppElasticRule() {
        Map<String,Object> appTmpl = new HashMap<>();
        // Builds a new outer map on every call, keyed by application name, holding each rule's
        // toMap form.
        for (String appName : appElasticRules.keySet()) {
            appTmpl.put(appName, appElasticRules.get(appName).toMap());
        }
        return appTmpl;
    }

    final static String elasticConfigFile = SysConfig.getHostEtcDir() + "/elastic.cfg";

    synchronized void writeElasticConfigFile() {
        try {
            // Non-master hosts return before writing, so only the master writes the file and
            // distributes it.
            if (!master.isMaster()) return;
            Map<String, Map<String, Object>> elasticRule = new HashMap<>();
            for (String appName : appElasticRules.keySet()) {
                elasticRule.put(appName, appElasticRules.get(appName).toMap());
            }
            String content = JsonZkSerializer.serializes(elasticRule);
            SysConfig.writeFile(elasticConfigFile, content);
            Map<String, String> paths = new HashMap<>();
            paths.put(elasticConfigFile, elasticConfigFile);
            List<String> hosts = master.zkClusterNodeTracker.getHostList();
            // The master's own host is dropped because its copy was just written locally; the file
            // is synced only to the remaining hosts.
            hosts.remove(master.hostName);
            List<ClusterConfigPo.HostPO> hostPos = master.zkClusterNodeTracker.getHostPos(hosts);
            DeployEnvZkTracker.syncConfigFile(master.deployExec.clusterConfig, hostPos, paths, true, false);
        } catch (Throwable e) {
            LogUtils.error("writeElasticConfigFile " + elasticConfigFile, e);
        }
    }

    public void initElasticRuleFromFile() {
        try {
            if (!new File(elasticConfigFile).exists()) return;
            // Clears the cache before reading the file, so only rules written back to ZooKeeper
            // repopulate it.
            appElasticRules.clear();
            String content = SysConfig.readFile(elasticConfigFile);
            Map<String, Map<String, Object>> elasticRule = JsonZkSerializer.deserialize(content, Map.class);
            if (elasticRule != null && !elasticRule.isEmpty()) {
                for (String appName : elasticRule.keySet()) {
                    // Each rule goes through the converter with no previous value and is stored
                    // under the condition path for its application name; a failed conversion
                    // throws, is logged below, and skips the remaining applications.
                    JsonZkSerializer.updateZkData(ZkConstant.ELASTIC_PATH + "/condition/" + appName, DeployAppElasticRule.convertToAppElasticRule(elasticRule.get(appName), null).toMap(), 1);
                }
            }
        } catch (Throwable e) {
            LogUtils.error("init elastic rule from " + elasticConfigFile + " error", e);
        }
    }

}
