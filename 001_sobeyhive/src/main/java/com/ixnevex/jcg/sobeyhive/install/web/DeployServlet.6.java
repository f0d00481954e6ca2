package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.sch.SchConfig;
import java.util.HashMap;
import java.util.Map;

public class DeployServlet extends ServiceReqHandler {
    final String parPath;

    /**
     * Builds the table of deploy API paths and their parameter descriptions.
     * With no parameters every API is listed, otherwise only the requested ones.
     */
    public Object getApis(Map<String, String[]> pars) {
        Map<String, Object> res = new HashMap<>();


        putTaskUrls(res);

        if (pars.isEmpty() || pars.containsKey(parPath + "stop") || pars.containsKey("stop")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "停止后台任务");

            res.put("/deploy/stop", params);
        }
        if (pars.isEmpty() || pars.containsKey(parPath + "refreshSysConfig") || pars.containsKey("refreshSysConfig")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "刷新系统配置到ZK");

            res.put("/deploy/refreshSysConfig", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "rebuildSystemHaproxy") || pars.containsKey("rebuildSystemHaproxy")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "将系统haproxy配置文件解析到负载均衡配置服务中的systemLB服务,以虚拟化容器运行");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool");
            force.put("desc", "是否强制重新构建");

            res.put("/deploy/rebuildSystemHaproxy", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "clusterCtl") || pars.containsKey("clusterCtl")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "集群操作命令");

            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("values", "start,stop,restart");
            order.put("desc", "操作命令");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "主机列表,为空则是所有集群主机");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool");
            force.put("desc", "是否强制执行,不抛出异常,默认false");

            Map<String, Object> incDaemon = new HashMap<>();
            params.put("incDaemon", incDaemon);
            incDaemon.put("type", "bool");
            incDaemon.put("desc", "是否包含守护程序[installer,haproxy,keepalived,docker,paasman] ,主要针对stop restart命令");

            Map<String, Object> shutdown = new HashMap<>();
            params.put("shutdown", shutdown);
            shutdown.put("type", "bool");
            shutdown.put("desc", "是否关机,默认false");
            res.put("/deploy/clusterCtl", params);
        }


        //应用启动模式设置
        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppTaskAttr") || pars.containsKey("updateAppTaskAttr")) {
            Map<String, Object> params = new HashMap<>();
            params.put("desc", "更新应用任务调度相关属性");


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要更新的应用名称");


            Map<String, Object> schAppServType = new HashMap<>();
            params.put("schQueueName", schAppServType);
            schAppServType.put("type", "String");
            schAppServType.put("desc", "task任务方式运行, service及其它为服务方式运行 ");

            Map<String, Object> schResLoadType = new HashMap<>();
            params.put("queueName", schResLoadType);
            schResLoadType.put("type", "String");
            schResLoadType.put("values", new String[]{"appHostAppNum", "allQueueTaskNum", "queueTaskNum",
                    "appHostLoadAvg"});
            schResLoadType.put("desc", "使用的资源调度算法,默认: appHostLoadAvg ");


            Map<String, Object> queueName = new HashMap<>();
            params.put("schQueueName", queueName);
            queueName.put("type", "String");
            queueName.put("values", SchConfig.getQueueList());
            queueName.put("desc", "使用的资源队列调度名称,默认:default ");

            Map<String, Object> cpuCore = new HashMap<>();
            params.put("schCpuCore", cpuCore);
            cpuCore.put("type", "int");
            cpuCore.put("desc", "默认运行占用虚拟CPU核心数");

            Map<String, Object> memSize = new HashMap<>();
            params.put("schMemSize", memSize);
            memSize.put("type", "int");
            memSize.put("desc", "默认运行占用内存大小，单位M");

            res.put("/deploy/updateAppTaskAttr", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "stopTask") || pars.containsKey("stopTask")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("desc", "停止任务应用");

            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "需要停止的应用名称");

            res.put("/deploy/stopTask", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "autoRegAppVersion") || pars.containsKey("autoRegAppVersion")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("desc", "扫描安装源目录,自动注册添加应用版本");

            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称,可多个应用以逗号分隔");

            res.put("/deploy/autoRegAppVersion", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "schTask") || pars.containsKey("schTask")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "启动任务");

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> queueName = new HashMap<>();
            params.put("queueName", queueName);
            queueName.put("type", "String");
            queueName.put("values", SchConfig.getQueueList());
            queueName.put("desc", "使用的资源队列调度名称,默认:default ");


            Map<String, Object> runSize = new HashMap<>();
            params.put("runSize", runSize);
            runSize.put("type", "int");
            runSize.put("desc", "运行副本数,主机数");

            Map<String, Object> cpuCore = new HashMap<>();
            params.put("cpuCore", cpuCore);
            cpuCore.put("type", "int");
            cpuCore.put("desc", "运行占用虚拟CPU核心数");

            Map<String, Object> memSize = new HashMap<>();
            params.put("memSize", memSize);
            memSize.put("type", "int");
            memSize.put("desc", "运行占用内存大小，单位M");

            Map<String, Object> schResLoadType = new HashMap<>();
            params.put("queueName", schResLoadType);
            schResLoadType.put("type", "String");
            schResLoadType.put("values", new String[]{"appHostAppNum", "allQueueTaskNum", "queueTaskNum",
                    "appHostLoadAvg"});
            schResLoadType.put("desc", "使用的资源调度算法,默认: appHostLoadAvg ");


            Map<String, Object> expand = new HashMap<>();
            params.put("expand", expand);
            expand.put("type", "bool");
            expand.put("desc", "是否自动扩容满足运行副本要求,默认false");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "限定运行主机范围");
            res.put("/deploy/schTask", params);


        }

        if (pars.isEmpty() || pars.containsKey(parPath + "schReload") || pars.containsKey("schReload")) {

            res.put("/deploy/schReload", "重启加载调度队列参数");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/masterHosts") || pars.containsKey("get/masterHosts")) {
            res.put("/deploy/get/masterHosts", "获取可成为master的管理主机节点列表");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "refreshHostDockerContainer") || pars.containsKey("refreshHostDockerContainer")) {
            res.put("/deploy/refreshHostDockerContainer", "刷新本机容器列表信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "refreshDockerContainer") || pars.containsKey("refreshDockerContainer")) {
            res.put("/deploy/refreshDockerContainer", "刷新所有主机容器列表信息");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "clearLog") || pars.containsKey("clearLog")) {
            res.put("/deploy/clearLog", "清除缓存日志");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/master") || pars.containsKey("get/master")) {
            res.put("/deploy/get/master", "获取master信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/monitor") || pars.containsKey("get/monitor")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> type = new HashMap<>();
            Map<String, Object> tableName = new HashMap<>();
            params.put("type", type);
            type.put("type", "String");
            type.put("values", "conf,sql,data");
            type.put("desc", "要添加的主机列表信息");
            params.put("tableName", tableName);
            tableName.put("type", "String");
            tableName.put("desc", "monitor name");

            res.put("/deploy/get/monitor", "获取monitor信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "status") || pars.containsKey("status")) {
            res.put("/deploy/status", "获取最后状态信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "buildCheckShell") || pars.containsKey("buildCheckShell")) {
            res.put("/deploy/buildCheckShell",
                    "\"busCheckConf\":{\"checkProtocol\":\"http\",\"checkPort\":\"80\",\"checkUrl\":\"/\",\"checkKey\":\"check\"}");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addNode") || pars.containsKey("addNode")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> hostList = new HashMap<>();
            Map<String, Object> installApp = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<Map<String,String>>");
            hostList.put("MapKeys", new String[]{"hostName", "ip", "rootPass"});
            hostList.put("desc", "要添加的主机列表信息");


            params.put("installApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "在添加主机后要安装的服务应用名称");

            res.put("/deploy/addNode", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "rerunContainer") || pars.containsKey("rerunContainer")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "需要重新创建容器的应用列表");


            Map<String, Object> appTypes = new HashMap<>();
            params.put("appTypes", appTypes);
            appTypes.put("type", "List<String>");
            appTypes.put("desc", "需要重新创建容器的应用类型: dockerService,swarmService  可不指定");

            res.put("/deploy/rerunContainer", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeNode") || pars.containsKey("removeNode")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "移除指定节点");


            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "boolean");
            force.put("desc", "是否强制删除节点，正常卸载过程中报错也删除节点");

            res.put("/deploy/removeNode", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "installApp") || pars.containsKey("installApp")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> installApp = new HashMap<>();
            params.put("installApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "要安装的应用名称列表");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要安装的应用的主机列表");
            res.put("/deploy/installApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "uninstallApp") || pars.containsKey("uninstallApp")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> installApp = new HashMap<>();
            params.put("uninstallApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "要反安装的应用名称列表");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要反安装的应用的主机列表");
            res.put("/deploy/uninstallApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "upgradeApp") || pars.containsKey("upgradeApp")) {
            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"hivecore\":\"1.0.170339\",\"nump\":\"1.0.170339\"}");
            res.put("/deploy/upgradeApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "rollbackApp") || pars.containsKey("rollbackApp")) {
            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"hivecore\":\"1.0.170339\",\"nump\":\"1.0.170339\"}");
            res.put("/deploy/rollbackApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "appCtl") || pars.containsKey("appCtl")) {
            Map<String, Object> params = new HashMap<>();

            //order  hostList appNames

            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "启动或停止");
            order.put("values", new String[]{"start", "stop", "restart"});

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "操作的主机列表");


            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "操作的应用名称列表");

            res.put("/deploy/appCtl", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "ssh") || pars.containsKey("ssh")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> host = new HashMap<>();
            params.put("host", host);
            host.put("type", "String");
            host.put("desc", "执行命令的主机");

            Map<String, Object> cmd = new HashMap<>();
            params.put("cmd", cmd);
            cmd.put("type", "String");
            cmd.put("desc", "要执行的命令");

            Map<String, Object> sync = new HashMap<>();
            params.put("sync", sync);
            sync.put("type", "String");
            sync.put("desc", "是否同步执行[true|false]");
            sync.put("values", new String[]{"true", "false"});

            res.put("/deploy/ssh", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "dockerManager") || pars.containsKey("dockerManager")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> cmd = new HashMap<>();
            params.put("cmd", cmd);
            cmd.put("type", "String");
            cmd.put("desc", "要在docker管理节点上执行的命令");
            res.put("/deploy/dockerManager", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/disableCopyApp") || pars.containsKey("get/disableCopyApp")) {
            res.put("/deploy/get/disableCopyApp", "获取禁止拷贝的app列表");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/zkBaseNode") || pars.containsKey("get/zkBaseNode")) {
            res.put("/deploy/get/zkBaseNode", "获取安装管理配置Zk根节点");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbAppInfo") || pars.containsKey("get/lbAppInfo")) {
            res.put("/deploy/get/lbAppInfo", "获取承载负载均衡服务的应用信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/nodeInfo") || pars.containsKey("get/nodeInfo")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令");
            order.put("values", new String[]{"list", "listIp", "listAll", "baseInfo", "dockerinfo", "containerStats", "allInfo"});

            Map<String, Object> host = new HashMap<>();
            params.put("host", host);
            host.put("type", "String");
            host.put("desc", "指定主机");


            res.put("/deploy/get/nodeInfo", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/serviceInfo") || pars.containsKey("get/serviceInfo")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令，指示返回的信息类型");
            order.put("values", new String[]{"list", "inspect", "ps", "baseInfo", "allInfo"});

            Map<String, Object> service = new HashMap<>();
            params.put("service", service);
            service.put("type", "String");
            service.put("desc", "指示返回特定的服务的信息");


            res.put("/deploy/get/serviceInfo", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/appStatus") || pars.containsKey("get/appStatus")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令，指示返回的信息类型");
            order.put("values", new String[]{"status", "baseres", "hisres", "allres", "pidres", "all", "containerInfos"});

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要查询的主机列表");
            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "要查询的应用名称列表");

            res.put("/deploy/get/appStatus", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceConfig") || pars.containsKey("get/lbServiceConfig")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/get/lbServiceConfig", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceStatus") || pars.containsKey("get/lbServiceStatus")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/get/lbServiceStatus", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceList") || pars.containsKey("get/lbServiceList")) {
            res.put("/deploy/get/lbServiceList", "获取负载均衡列表信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/haproxyPorts") || pars.containsKey("get/haproxyPorts")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> exclude = new HashMap<>();
            params.put("exclude", exclude);
            exclude.put("type", "List<String>");
            exclude.put("desc", "排除的负载均衡服务列表");
            res.put("/deploy/get/haproxyPorts", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/listenPorts") || pars.containsKey("get/listenPorts")) {
            res.put("/deploy/get/listenPorts", "获取注册登记的端口信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addListenPorts") || pars.containsKey("addListenPorts")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> body = new HashMap<>();
            Map<String, Object> exp = new HashMap<>();
            params.put("body", body);
            body.put("type", "map<String,String>");
            body.put("post example body ", exp);
            body.put("desc", "添加注册已经使用监听的端口信息");
            Map<String, Object> exp3307 = new HashMap<>();
            exp.put("3307", exp3307);
            exp3307.put("appName", "haproxy");
            exp3307.put("name", "mysql");
            exp3307.put("port", "3307");
            exp3307.put("mode", "tcp");
            exp3307.put("src", "haproxy.cfg");
            exp3307.put("desc", "mysql服务负载均衡端口");


            Map<String, Object> exp3306 = new HashMap<>();
            exp.put("3306", exp3306);
            exp3306.put("appName", "mysql");
            exp3306.put("name", "mysql");
            exp3306.put("port", "3306");
            exp3306.put("mode", "tcp");
            exp3306.put("src", "mysql");
            exp3306.put("desc", "mysql服务端口");

            res.put("/deploy/addListenPorts", body);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "delListenPorts") || pars.containsKey("delListenPorts")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> body = new HashMap<>();
            Map<String, Object> exp = new HashMap<>();
            params.put("body", body);
            body.put("type", "map<String,String>");
            body.put("desc", "删除端口信息");
            body.put("post example body ", exp);
            exp.put("3307", "3307");
            exp.put("3309", "3309");
            res.put("/deploy/delListenPorts", body);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/lbService") || pars.containsKey("set/lbService")) {

            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"lbName\":\"test\",\"appNames\":[\"nump\",\"paasman\",\"nebula\"],\"listenConf\":[{},{}]}");
            res.put("/deploy/set/lbService", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "rebuildLbService") || pars.containsKey("rebuildLbService")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/rebuildLbService", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeLbService") || pars.containsKey("removeLbService")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/removeLbService", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/config") || pars.containsKey("get/config")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "all", "other appName"});


            res.put("/deploy/get/config", params);
            res.put("/deploy/get/appConfig", params);
            res.put("/deploy/get/appInfo", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/installEnv") || pars.containsKey("get/installEnv")
                || pars.containsKey(parPath + "get/env") || pars.containsKey("get/env")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "system", "other appName"});
            res.put("/deploy/get/installEnv", params);
            res.put("/deploy/get/env", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/serviceUrl") || pars.containsKey("get/serviceUrl")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "other appName"});
            res.put("/deploy/get/serviceUrl", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/haproxyInfo") || pars.containsKey("get/haproxyInfo")) {
            res.put("/deploy/get/haproxyInfo", "获取系统ha配置文件信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/gobalFile") || pars.containsKey("get/gobalFile")) {
            res.put("/deploy/get/gobalFile", "获取全局配置文件列表及内容");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/appConfig") || pars.containsKey("set/appConfig")) {
            Map<String, Object> params = new HashMap<>();
            params.put("appName", "post body :map");
            params.put("body 样例", "{\"ntag\":{\"appName\":\"ntag\",\"versions\":[\"1.0.0\"]}}");
            res.put("/deploy/set/appConfig", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/swarmAppReplica") || pars.containsKey("set/swarmAppReplica")) {
            Map<String, Object> params = new HashMap<>();
            params.put("appName", "String");
            params.put("replica", "num: num>0");
            res.put("/deploy/set/swarmAppReplica", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/appConfigFile") || pars.containsKey("set/appConfigFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");

            Map<String, Object> filePath = new HashMap<>();
            params.put("filePath", filePath);
            filePath.put("type", "String");
            filePath.put("desc", "指定配置文件路径 ");

            Map<String, Object> fileCnt = new HashMap<>();
            params.put("fileCnt", fileCnt);
            fileCnt.put("type", "String");
            fileCnt.put("desc", "指定配置文件内容 ");


            res.put("/deploy/set/appConfigFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/appAutoRestart") || pars.containsKey("set/appAutoRestart")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appNames", appName);
            appName.put("type", "List<String>");
            appName.put("desc", "要修改的应用列表");

            Map<String, Object> isAutoRestart = new HashMap<>();
            params.put("isAutoRestart", isAutoRestart);
            isAutoRestart.put("type", "boolean");

            res.put("/deploy/set/appAutoRestart", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/gobalFile") || pars.containsKey("set/gobalFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> fileName = new HashMap<>();
            params.put("fileName", fileName);
            fileName.put("type", "String");
            fileName.put("desc", "指定配置文件路径 ");

            Map<String, Object> fileCnt = new HashMap<>();
            params.put("fileCnt", fileCnt);
            fileCnt.put("type", "String");
            fileCnt.put("desc", "指定配置文件内容 ");
            res.put("/deploy/set/gobalFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/userHa") || pars.containsKey("set/userHa")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> userDefine = new HashMap<>();
            params.put("userDefine", userDefine);
            userDefine.put("type", "String");
            userDefine.put("desc", "指定用户自定义的HA配置段 ");
            res.put("/deploy/set/userDefine", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/envFile") || pars.containsKey("set/envFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> envName = new HashMap<>();
            params.put("envName", envName);
            envName.put("type", "String");
            envName.put("desc", "环境变量文件路径");

            Map<String, Object> envCnt = new HashMap<>();
            params.put("envName", envCnt);
            envCnt.put("type", "String");
            envCnt.put("desc", "环境变量文件名");
            res.put("/deploy/set/envFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/deployParams") || pars.containsKey("set/deployParams")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> inactiveTimeMs = new HashMap<>();
            params.put("inactiveTimeMs", inactiveTimeMs);
            inactiveTimeMs.put("type", "String");
            inactiveTimeMs.put("desc", "部署安装活动超时时长");

            Map<String, Object> maxTryTimes = new HashMap<>();
            params.put("envName", maxTryTimes);
            maxTryTimes.put("type", "String");
            maxTryTimes.put("desc", "部署安装重试次数");
            res.put("/deploy/set/deployParams", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "addApp") || pars.containsKey("addApp")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> appType = new HashMap<>();
            params.put("appType", appType);
            appType.put("type", "String");
            appType.put("values", new String[]{"installPackage", "swarmService", "dockerService"});
            appType.put("desc", "app类型");

            Map<String, Object> appConf = new HashMap<>();
            params.put("appConf", appConf);
            appConf.put("type", "Map");
            appConf.put("desc", "app详细配置");
            res.put("/deploy/addApp", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "delApp") || pars.containsKey("delApp")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要删除的应用名称");

            res.put("/deploy/delApp", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "copyApp") || pars.containsKey("copyApp")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> srcAppName = new HashMap<>();
            params.put("srcAppName", srcAppName);
            srcAppName.put("type", "String");
            srcAppName.put("desc", "来源应用名称");

            Map<String, Object> destAppName = new HashMap<>();
            params.put("destAppName", destAppName);
            destAppName.put("type", "String");
            destAppName.put("desc", "新目标应用名称");

            res.put("/deploy/copyApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "syncAppFile") || pars.containsKey("syncAppFile")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要同步配置文件的应用名称");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "list");
            hostList.put("desc", "要同步的主机列表");

            Map<String, Object> allHosts = new HashMap<>();
            params.put("allHosts", allHosts);

            allHosts.put("type", "list");
            allHosts.put("desc", "应用所装安装的所有主机列表hostList 在已安装主机列表中可以不填写");

            res.put("/deploy/syncAppFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addAppVersion") || pars.containsKey("addAppVersion")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");

            res.put("/deploy/addAppVersion", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppImage") || pars.containsKey("updateAppImage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app和镜像版本号");

            Map<String, Object> imageFile = new HashMap<>();
            params.put("imageFile", imageFile);
            imageFile.put("type", "String");
            imageFile.put("desc", "镜像文件路径 tar.gz压缩包 相对于安装源的全路径");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "镜像名称");

            Map<String, Object> destImageName = new HashMap<>();
            params.put("destImageName", destImageName);
            destImageName.put("type", "String");
            destImageName.put("desc", "目标镜像名称, 可为空,则取imageName");


            res.put("/deploy/updateAppImage", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppSoft") || pars.containsKey("updateAppSoft")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");


            Map<String, Object> appFile = new HashMap<>();
            params.put("appFile", appFile);
            appFile.put("type", "String");
            appFile.put("desc", "程序文件路径 tar.gz压缩包 相对于安装源的全路径");

            res.put("/deploy/updateAppSoft", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeAppVersion") || pars.containsKey("removeAppVersion")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");

            res.put("/deploy/removeAppVersion", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/uploadimage") || pars.containsKey("registry/uploadimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/uploadimage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/copyimage") || pars.containsKey("registry/copyimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/copyimage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/downimage") || pars.containsKey("registry/downimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/downimage", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "registry/addToPackage") || pars.containsKey("registry/addToPackage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");


            Map<String, Object> appType = new HashMap<>();
            params.put("appType", appType);
            appType.put("type", "String");
            appType.put("values", new String[]{"swarmService", "dockerService"});
            appType.put("desc", "app类型");

            Map<String, Object> appConf = new HashMap<>();
            params.put("appConf", appConf);
            appConf.put("type", "Map");
            appConf.put("desc", "app详细配置");

            res.put("/deploy/registry/addToPackage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/getTemplate") || pars.containsKey("elastic/getTemplate")) {


            res.put("/deploy/elastic/getTemplate", "返回所有弹性计算模板配置");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/setTemplate") || pars.containsKey("elastic/setTemplate")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> body = new HashMap<>();
            params.put("body", body);
            body.put("type", "JsonObject");
            body.put("desc", "新增模板配置内容 ");

            Map<String, Object> example = new HashMap<>();
            params.put("example", example);

            example.put("templateName", "example");
            example.put("templateDesc", "example");
            example.put("calcExpression", "app.score>80 && app.cpuScore>70 && app.memScore >80 && hostSize < 3 ");
            example.put("calcExprDesc", "应用综合评分大于80  且 应用综合cpu评分大于70  且 应用综合内存评分大于80  且  应用安装主机数小于3");
            example.put("changeSize", "1");

            params.put("desc", "设置模板规则");

            res.put("/deploy/elastic/setTemplate", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/delTemplate") || pars.containsKey("elastic/delTemplate")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> templateName = new HashMap<>();
            params.put("templateName", templateName);
            templateName.put("type", "String");
            templateName.put("desc", "要删除的模板名称");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool default:false");
            force.put("desc", "是否强制删除,有应用在使用此模板时也删除,删除后应用将自动删除此模板规则");


            params.put("desc", "删除指定模板");

            res.put("/deploy/elastic/delTemplate", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/setAppTemplate") || pars.containsKey("elastic/setAppTemplate")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> templateName = new HashMap<>();
            params.put("templateName", templateName);
            templateName.put("type", "String");
            templateName.put("desc", "模板名称 ctlType为0时不能为空");

            Map<String, Object> ctlType = new HashMap<>();
            params.put("ctlType", ctlType);
            ctlType.put("ctlType", "int");
            ctlType.put("desc", "操作类型:default 0 绑定对应模板到appName上  1:清除appName上的扩容模板  2:清除appName上的缩容模板  3:清除appName上的所有模板");

            params.put("desc", "将弹性计算模板应用到指定应用上,或者删除指定应用上的扩缩容规则");


            res.put("/deploy/elastic/setAppTemplate", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/getExprVariables") || pars.containsKey("elastic/getExprVariables")) {
            Map<String, Object> params = new HashMap<>();

            params.put("desc", "获取弹性计算支持的条件变量列表");

            res.put("/deploy/elastic/getExprVariables", params);
        }


        return res;
    }
}
