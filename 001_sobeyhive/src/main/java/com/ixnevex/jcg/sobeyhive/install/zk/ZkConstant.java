/*
 * Holds the node paths for one cluster as string constants, all starting from a root made from
 * SysConfig's base zone plus the cluster name. The values are computed once, when the class is
 * first loaded, so SysConfig must already return its settings by then. Later config changes do not
 * alter them.
 */
package com.ixnevex.jcg.sobeyhive.install.zk;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;

/**
 * Static initializers run top to bottom, so BASE_NODE must stay above every constant built from
 * it.
 */
public class ZkConstant {

    /**
     * If the base zone is "paas", this yields "/paas". A null zone would be appended as the text
     * "null".
     */
    public static final String PAAS_NODE = new StringBuilder().append("/").append(SysConfig.getZkBaseZone()).toString();

    /*---------------
     * /基础区域/集群名
    -----------------*/
    public static final String BASE_NODE = PAAS_NODE + "/" + SysConfig.getClusterName();

    /*---------------------
     *操作日志
     ---------------------*/
    public static final String LOCK_BASE_NODE = BASE_NODE + "/" + "appOptLog";

    /*---------------------
     *设置manager做master
    ---------------------*/
    public static final String MANAGER_MASTER = BASE_NODE + "/" + "master";

    /*---------------------
    *主机状态
    ---------------------*/
    public static final String HOST_STATUS = BASE_NODE + "/" + "hostStatus";


    /*---------------------
    *集群节点
    ---------------------*/
    public static final String CLUSTER_NODES = BASE_NODE + "/" + "clusterNodes";

    /*---------------------
    *集群服务
    ---------------------*/
    public static final String SWARM_SERVICES = BASE_NODE + "/" + "swarmServices";

    /*---------------------
    *服务自注册
    ---------------------*/
    public static final String APP_PATH = BASE_NODE + "/" + "app";


    /*---------------------
    	*全局配置
     ---------------------*/
    public static final String GOBAL_PATH = BASE_NODE + "/" + "gobal";


    /*---------------------
    *存储配置文件
    ---------------------*/
    public static final String CONFIGFILE_PATH = BASE_NODE + "/" + "configFile";


    /*---------------------
    *存储环境信息
    ---------------------*/
    public static final String ENV_PATH = BASE_NODE + "/" + "env";


    /*---------------------
    *存储用户应用状态信息
    ---------------------*/
    public static final String APP_STATUS = BASE_NODE + "/" + "appstatus";

    /*-------------------------
    * 弹性伸缩策略相关配置
    -------------------------*/
    public static final String ELASTIC_PATH = BASE_NODE + "/" + "elastic";


    /*-------------------------
    * 记录上传镜像
    -------------------------*/
    public static final String IMAGES_PATH = BASE_NODE + "/" + "upimages";

    /**
     * With cluster "c1" this becomes "/paas/c1/loadbalance".
     */
    public static final String LOAD_BALANCE = BASE_NODE + "/" + "loadbalance";


    /**
     * Holds registry warehouse entries under the cluster node.
     */
    public static final String REGISTRY_PATH = BASE_NODE + "/" + "registryWarehouse";


    /**
     * Holds manager users under the cluster node.
     */
    public static final String MANAGER_USER = BASE_NODE + "/" + "users";


    /**
     * Holds port information, alongside its sibling paths.
     */
    public static final String PORT_INFO = BASE_NODE + "/" + "portInfo";


}
