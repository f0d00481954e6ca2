/*
 * Checks a task request against the registered application, fills unset values from that
 * application's scheduling defaults and passes the result to SchedulerService; stopping and status
 * lookups go straight through by application name.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchedulerUtils {

    /**
     * Checks run in this order: appName present, application registered, hosts installed unless
     * expand is set, and schAppServType equal to "task"; each failure throws ParamsException.
     */
    public static Object schTask(Map<String, Object> params) throws IOException {
        String appName = SysConfig.getMapValue(params, "appName", "");
        if (appName == null || appName.isEmpty())
            throw new ParamsException("参数appName未指定");
        AppRolePO app = DaemonMaster.master.zkAppsTracker.getAppPo(appName);
        boolean expand = Convert.toBool(SysConfig.getMapValue(params, "expand", "false"), false);
        if (app == null)
            throw new ParamsException("应用" + appName + "未注册");

        List<String> appHostLists = app.hosts;
        // With expand true, an application with no hosts is accepted, and appHostLists may stay
        // null.
        if (appHostLists == null || appHostLists.isEmpty()) {
            if (!expand)
                throw new ParamsException("应用" + appName + "未安装");
        }

        if (!"task".equals(app.schAppServType))
            throw new ParamsException("应用" + appName + "非任务方式安装");

        String queueName = SysConfig.getMapValue(params, "queueName", app.schQueueName);
        int runSize = Convert.toInt(SysConfig.getMapValue(params, "runSize", "1"), 1);
        int cpuCore = Convert.toInt(SysConfig.getMapValue(params, "cpuCore", app.schCpuCore + ""), app.schCpuCore);
        // Example: memSize=512 becomes 512 * 1048576 = 536870912 bytes after the conversion below;
        // the application default goes through the same multiplication.
        long memSize = Convert.toLong(SysConfig.getMapValue(params, "memSize", app.schMemSize + ""), app.schMemSize);
        // memSize 参数以MB为单位，转换为字节
        memSize = memSize * 1024 * 1024;
        String schResLoadType = SysConfig.getMapValue(params, "schResLoadType", app.schResLoadType);
        String hostLists = SysConfig.getMapValue(params, "hostList", "");
        List<String> hostList = new ArrayList<String>();
        if (queueName.isEmpty())
            queueName = "default";

        // An empty type becomes appHostLoadAvg, one of the six names TaskInfo accepts.
        if (schResLoadType.isEmpty())
            schResLoadType = "appHostLoadAvg";

        // Names are split on commas without trimming, so "h1, h2" yields " h2", which matches no
        // installed host and is dropped with a warning. If every name is dropped, or appHostLists
        // is null, an empty hostList is passed on, which TaskInfo.checkHost treats as no
        // restriction.
        if (!hostLists.isEmpty()) {
            for (String hostName : hostLists.split(",")) {
                if (appHostLists != null && appHostLists.contains(hostName))
                    hostList.add(hostName);
                else
                    LogUtils.warn("指定主机运行任务：" + appName + " 主机" + hostName + "未安装此应用，抛弃");
            }
        }
        SchedulerResourcePo.TaskStatus ts = SchedulerService.addTaskToQueue(appName, queueName, schResLoadType, runSize, hostList, cpuCore, memSize, expand);
        return ts;
    }


    public static Object stopTask(String appName) throws IOException {
        return SchedulerService.removeTaskFromQueue(appName);
    }

    public static SchedulerResourcePo.TaskStatus getTaskStats(String appName) {
        return SchedulerService.getRunningTaskStatus(appName);
    }
}
