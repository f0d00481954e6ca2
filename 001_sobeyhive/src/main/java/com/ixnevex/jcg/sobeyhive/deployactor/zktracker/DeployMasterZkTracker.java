/*
 * Watches the ZooKeeper node that names the active manager and passes its parsed list to
 * master.setMaster. A list that cannot be parsed or holds fewer than three entries is treated as
 * invalid: the node is deleted and the master is cleared. Deleting the node also clears the
 * master.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.util.List;

public class DeployMasterZkTracker extends ZKeeperNodeTracker{
    public DeployMasterZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }
    @Override
    public void start() {
        enableListener(false, true);
        startListener();
        if(JsonZkSerializer.exists(path))
            nodeDataChanged(JsonZkSerializer.readData(path));
        isFirstInit = false;
    }
    @Override
    public void nodeChildrenChanged(List<String> childs) {
        //master 节点，不需要监听子节点
    }

    @Override
    public void nodeDataChanged(Object data) {
        List<Object> masterInfo = JsonZkSerializer.deserialize(data.toString(), List.class,1);
        // For example, a two-element list deletes the node instead of being applied.
        if(masterInfo==null||masterInfo.size()<3)
        {
            JsonZkSerializer.delete(path);
            master.setMaster(null);
        }
        else
            master.setMaster(masterInfo);
    }

    @Override
    public void nodeDeleted() {
        try {
            // Any error while clearing the master is swallowed so the listener keeps running.
            LogUtils.warn("no manager active, " + path + " deleted");
            master.setMaster(null);
        }
        catch (Throwable e) {
        }
    }
}
