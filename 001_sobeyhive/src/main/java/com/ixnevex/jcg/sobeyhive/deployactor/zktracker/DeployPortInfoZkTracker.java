/*
 * Keeps an in-memory map of listen ports, keyed by port string with one attribute map per port, in
 * step with a single ZooKeeper node that holds the same map as JSON. start() loads that node, or
 * builds it from load-balancer configuration when it does not exist yet. nodeDataChanged replaces
 * the cache whenever the node changes, and asks for a rebuild when the node turns up empty. The
 * add and delete methods edit the cache under its own lock and then write the whole map back,
 * while getListenPorts hands out a filtered copy.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.lb.HaproxyUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployPortInfoZkTracker extends ZKeeperNodeTracker {

    public DeployPortInfoZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }


    @Override
    public void start() {
        this.enableListener(false, true);
        this.startListener();
        // A missing node is filled from load-balancer configuration; an existing one goes through
        // nodeDataChanged, so the first load follows the same path as later updates.
        if (!JsonZkSerializer.exists(this.path)) {
            initPortInfo(false);
        } else {
            this.nodeDataChanged(JsonZkSerializer.readData(this.path));
        }
        this.isFirstInit = false;
    }

    /**
     * Shared cache, locked on itself for writes. nodeDataChanged clears and refills this same
     * instance rather than replacing it, so the references returned by the add and delete methods
     * stay live.
     */
    public Map<String, Map<String, Object>> portInfos = new HashMap<String, Map<String,
            Object>>();

    public void initPortInfo() {
        this.initPortInfo(false);
    }

    public void initPortInfo(boolean force) {
        // Without force, nothing is built unless the master has ZooKeeper events enabled.
        if (!force && !this.master.enableZkEvent()) {
            return;
        }
        Map<String, Map<String, Object>> lbports = new HashMap<String, Map<String, Object>>();
        /**
         * 解析共用负载均衡的端口配置
         */
        LoadBalanceService.parseHaproxyConfigShellPorts(this.master, lbports);
        /**
         * 添加负载均衡监听的服务端口
         */
        Map<String, Map<String, Object>> _lbports = LoadBalanceService.getAllHaproxyListenPorts(this.master);
        // Ports from the listen configuration are merged after the shared shell configuration, so
        // when both have the same port key the listen entry wins.
        lbports.putAll(_lbports);
        // An empty result writes nothing and leaves the node as it was.
        if (!lbports.isEmpty()) {
            LogUtils.info("init listen ports:" + lbports.keySet());
            JsonZkSerializer.updateZkData(this.path, lbports, 1);
        }
    }

    @Override
    public void nodeDataChanged(Object data) {
        // Null or blank data, like an empty map further down, leaves the cache untouched; a
        // rebuild is triggered only when ZooKeeper events are enabled.
        if (data == null || data.toString().trim().isEmpty()) {
            // 如果负载均衡端口不存在，则初始化端口
            if (this.master.enableZkEvent()) {
                initPortInfo();
            }
            return;
        }
        Map<String, Map<String, Object>> ports = JsonZkSerializer.deserialize(data.toString(), Map.class, 1);
        if (ports == null || ports.isEmpty()) {
            if (this.master.enableZkEvent()) {
                initPortInfo();
            }
            return;
        }
        synchronized (this.portInfos) {
            this.portInfos.clear();
            this.portInfos.putAll(ports);
        }
    }

    /**
     * Returns a new map that holds the same per-port attribute maps, so removals here never touch
     * portInfos. Each name in excLbNames drops the ports whose "src" or "name" equals it. The name
     * "systemLB" also drops ports that come from haproxy sources or whose name starts with
     * "systemLB:". Example: with entries 80 {src "haproxy"} and 9000 {src "app1"},
     * getListenPorts("systemLB") returns only 9000.
     */
    public Map<String, Map<String, Object>> getListenPorts(String... excLbNames) {
        Map<String, Map<String, Object>> ports = new HashMap<String, Map<String, Object>>();
        ports.putAll(this.portInfos);
        if (excLbNames != null && excLbNames.length > 0) {
            // Keys are collected first and removed after the loops, because removing while
            // iterating keySet would fail; a key added twice is harmless.
            List<String> delports = new ArrayList<String>();
            for (String exclb : excLbNames) {
                for (String port : ports.keySet()) {
                    Map<String, Object> portAttr = ports.get(port);
                    String src = Convert.toString(portAttr.get("src"), "");
                    String name = Convert.toString(portAttr.get("name"), "");
                    if (exclb.equals(src) || exclb.equals(name)) {
                        delports.add(port);
                        continue;
                    }
                    if (exclb.equals("systemLB")) {
                        if ("haproxy_config".equals(src) || "haproxy".equals(src) || HaproxyUtils.haproxyCfg.equals
                                (src) || name
                                .startsWith("systemLB:") || HaproxyUtils.haproxyUsercfg.equals(src)) {
                            delports.add(port);
                        }
                    }
                }
            }
            for (String port : delports) {
                ports.remove(port);
            }
            return ports;
        }
        return ports;
    }

	/**
	 * Writes the given map to the node exactly as passed; portInfos is not changed here.
	 */
	public void udatePortInfos(Map<String, Map<String, Object>> portInfos) {
		JsonZkSerializer.updateZkData(this.path, portInfos, 1);

	}

    public Object addListenPorts(Map<String, Object> portInfo) {
        synchronized (this.portInfos) {
            for (String port : portInfo.keySet()) {
                // Any existing entry for the same port is replaced.
                this.portInfos.put(port, (Map<String, Object>) portInfo.get(port));
            }
            // The whole cache is written back, not just the ports that changed.
            JsonZkSerializer.updateZkData(this.path, this.portInfos, 1);
        }
        // Returns the live cache, not a copy.
        return this.portInfos;
    }

    public Object delListenPorts(Map<String, Object> portInfo) {
        synchronized (this.portInfos) {
            for (String port : portInfo.keySet()) {
                this.portInfos.remove(port);
            }
            JsonZkSerializer.updateZkData(this.path, this.portInfos, 1);
        }
        return this.portInfos;
    }

    public Object addListenPorts(String appName, List<String> portList) {
        synchronized (this.portInfos) {
            for (String port : portList) {
                // Only the part before the first colon is kept, so "8080:80" becomes "8080". A
                // leading colon sits at index 0 and leaves the string whole.
                if (port.indexOf(":") > 0) {
                    port = port.substring(0, port.indexOf(":"));
                }
                Map<String, Object> portInfo = new HashMap<String, Object>();
                portInfo.put("appName", appName);
                portInfo.put("name", appName);
                portInfo.put("port", port);
                portInfo.put("mode", "tcp");
                portInfo.put("type", "listen");
                portInfo.put("desc", appName + "服务端口");
                portInfo.put("src", appName);
                this.portInfos.put(port, portInfo);
            }
            JsonZkSerializer.updateZkData(this.path, this.portInfos, 1);
        }
        return this.portInfos;
    }


}
