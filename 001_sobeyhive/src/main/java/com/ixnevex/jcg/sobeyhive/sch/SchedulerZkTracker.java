/*
 * Abstract base for the scheduler's ZooKeeper trackers: it fixes the node paths under
 * ZkConstant.BASE_NODE plus "/scheduler", with clusterResource, taskStatus and queue children, and
 * passes the node and master unchanged to ZKeeperNodeTracker.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;

public abstract class SchedulerZkTracker extends ZKeeperNodeTracker {
    public static final String SCH_BASE_NODE = ZkConstant.BASE_NODE + "/scheduler";
    public static final String SCH_CLUSTER_RESOURCE_NODE = SCH_BASE_NODE + "/clusterResource";
    public static final String SCH_TASKSTATUS_NODE = SCH_BASE_NODE + "/taskStatus";
    public static final String SCH_QUEUE_NODE = SCH_BASE_NODE + "/queue";

    public SchedulerZkTracker(String node, DaemonMaster master) {
        super(node, master);
    }
}
