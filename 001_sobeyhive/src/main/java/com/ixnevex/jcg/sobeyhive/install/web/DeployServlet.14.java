package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {

    public interface AsyncRunnable {

        public Object run() throws Throwable;
    }

    static AsyncThread asyncThread = null;

    private Object rollbackApp(HttpServletRequest request,
                               HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            throw new ParamsException("params error");
        }

        return rollbackApp(params);
    }

    private Object rollbackApp(final Map<String, Object> params)
            throws IOException {

        if ((params == null)
                || (params.isEmpty())) {
            throw new ParamsException("params error");
        }

        List<String> upAppNames = new ArrayList(params.keySet());
        for (String appName : upAppNames) {
            if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                throw new ConfigException(appName + " not installed ");
            }
        }

        checkRunning();

        initDeployCmd();

        boolean needClean = false;
        try {
            if (asyncThread != null) {
                throw new InstallException("exists a running background thread");
            }

            master.deployExec.initDataFromZk(false);
            lock();
            needClean = true;

            Map<String, List<String>> appNames = new HashMap();

            List<AppRolePO> userApp = master.deployExec.clusterConfig.userAppClusterRoleOrder;
            for (AppRolePO appPo : userApp) {
                if (!params.containsKey(appPo.appName)) {
                    continue;
                }
                appNames.put(appPo.appName, new ArrayList(appPo.hosts));
            }
            asyncThread = new AsyncThread(new AsyncRunnable() {

                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    rollbackApp(params, pushThread);
                    return "rollback " + upAppNames + " service success";
                }
            }, appNames);
            asyncThread.lockElastic = true;
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup()
                    .getMaxPriority());
            asyncThread.start();
            return "started background tasks for rollbackApp " + StringUtils.join(",", upAppNames);
        } catch (Throwable e) {
            // the lock is released here only when starting the task failed
            if (needClean) {
                unlock();
            }
            throw e;
        } finally {
            if (needClean) {
                master.deployExec.close();
            }
        }

    }

    public static String testAppCmd(HostPO host,
                                    final String appShell) {
        return testAppCmd(host, appShell, null);
    }

    public static String testAppCmd(HostPO host,
                                    final String appShell,
                                    Map<String, SshClient> sshClient) {
        try {
            String inspect = DeployExec.sshHostExecCommand(host,
                    "ls " + appShell, sshClient);
            if (inspect.endsWith("\n")) {
                inspect = inspect.substring(0, inspect.length() - 1);
            }
            if (inspect.endsWith("\r")) {
                inspect = inspect.substring(0, inspect.length() - 1);
            }
            return inspect;
        } catch (Throwable e) {
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private Object appCtl(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String cmd = request.getParameter("order");
            if (cmd != null) {
                params.put("order", cmd);
            }

            String user = request.getParameter("user");
            if (user != null) {
                params.put("user", user);
            }

            String hostList = request.getParameter("hostList");
            if (hostList != null) {
                try {
                    List<String> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
                    params.put("hostList", hosts);
                } catch (IOException e) {
                    params.put("hostList", Arrays.asList(hostList.split(",")));
                }
            }
            String appNames = request.getParameter("appNames");
            if (appNames != null) {
                try {
                    List<String> apps = InstallConstant.objectMapper.readValue(appNames, List.class);
                    params.put("appNames", apps);
                } catch (IOException e) {
                    params.put("appNames", Arrays.asList(appNames.split(",")));
                }
            }
        }

        return appCtl(params);
    }

    @SuppressWarnings("unchecked")
    private Object clusterCtl(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if ((params == null) || (params.isEmpty())) {
            params = new HashMap<>();
            String value = request.getParameter("order");
            if (value != null) {
                params.put("order", value);
            }
            value = request.getParameter("hostList");
            if (value != null) {
                params.put("hostList", new ArrayList(Arrays.asList(value.split(","))));
            }

            value = request.getParameter("shutdown");
            if (value != null) {
                params.put("shutdown", Convert.toBool(value, false));
            }

            value = request.getParameter("incDaemon");
            if (value != null) {
                params.put("incDaemon", Convert.toBool(value, false));
            }

            value = request.getParameter("force");
            if (value != null) {
                params.put("force", Convert.toBool(value, false));
            }
        }

        // 应用操作
        String order = Convert.toString(params.get("order"), "");

        if (order.isEmpty()) {
            throw new ParamsException("param error:" + "order is null");
        }

        String shutdownStr = Convert.toString(params.get("shutdown"), "false");
        if (shutdownStr.isEmpty()) {
            shutdownStr = "false";
        }

        String incDaemonStr = Convert.toString(params.get("incDaemon"), "false");
        if (incDaemonStr.isEmpty()) {
            incDaemonStr = "false";
        }

        String forceStr = Convert.toString(params.get("force"), "false");
        if (forceStr.isEmpty()) {
            forceStr = "false";
        }

        boolean shutdown = Convert.toBool(shutdownStr, false);

        boolean incDaemon = Convert.toBool(incDaemonStr, false);

        boolean force = Convert.toBool(forceStr, false);

        List<String> hostList = (List<String>) params.get("hostList");

        if ((hostList == null) || (hostList.isEmpty())) {
            hostList = master.zkClusterNodeTracker.getHostList();
        }

        return clusterCtl(hostList, order, incDaemon, shutdown, force);
    }

    public static String[] getAppCtlCmd(DaemonMaster master, HostPO mhost, AppRolePO app,
                                        String hostName, String order, List<String> hosts) throws IOException {
        return getAppCtlCmd(master, mhost, app, hostName, order, hosts, null);
    }

    public static String[] getAppCtlCmd(DaemonMaster master, HostPO mhost,
                                        AppRolePO app, final String hostName, String order, List<String> hosts,
                                        Map<String, SshClient> sshClient) throws IOException {
        int appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
                .get(app.appName);

        HostPO host = (HostPO) master.deployExec.clusterConfig.clusterHostNameMaps
                .get(hostName);
        if (host == null) {
            host = (HostPO) master.deployExec.clusterConfig.clusterHostIpMaps
                    .get(hostName);
        }
        if (host == null) {
            throw new IOException("主机" + hostName + "不在集群中");
        }

        String[] res = new String[3];

        if (!app.hosts.contains(hostName)) {
            res[2] = new StringBuilder().append("应用").append(app.appName)
                    .append("未在主机").append(host).append("上安装\n").toString();
            writeDeployLog("应用" + app.appName + "未在主机" + host
                    + "上安装");
            return null;
        }
        String appBaseCmd = "";
        String runHostName = hostName;
        if ((appType & 0x1) == 1) {
            if (order.equals("start")) {
                appBaseCmd = app.startRule.toString();
            } else {
                appBaseCmd = app.stopRule.toString();
            }
            if ((appBaseCmd.isEmpty()) && (app.isSwarmService)) {
                if (mhost == null) {
                    throw new IOException("当前没有docker swarm管理主结点");
                }
                runHostName = mhost.hostName;
                if (order.equals("start")) {
                    appBaseCmd = "docker node update --label-add ${APP_NAME}=true ${HOST_NAME} ";
                } else {
                    appBaseCmd = "docker node update --label-rm ${APP_NAME} ${HOST_NAME} ";
                }
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/bin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if ((appBaseCmd.isEmpty()) && ("dockerService".equals(app.appType))) {
                if ("registry".equals(app.appName)) {
                    appBaseCmd = "docker " + order + " `docker ps "
                            + (order.equals("stop") ? "" : "-a") + "|grep " + app.appName
                            + ":latest |awk '{print $NF}'`";
                } else {
                    appBaseCmd = "docker " + order + " `docker ps "
                            + (order.equals("stop") ? ""
                            : "-a")
                            + "|grep " + app.appName + ":" + app.version
                            + " |awk '{print $NF}'`";
                }
            }
        } else {
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/bin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (app.isSwarmService) {
                if (appBaseCmd.isEmpty()) {
                    if (mhost == null) {
                        throw new IOException("当前没有docker swarm管理主结点");
                    }
                    runHostName = mhost.hostName;
                    if (order.equals("start")) {
                        appBaseCmd = "docker node update --label-add ${APP_NAME}=true ${HOST_NAME}";
                    } else {
                        appBaseCmd = "docker node update --label-rm ${APP_NAME} ${HOST_NAME}";
                    }
                }
            } else {
                if ((appBaseCmd.isEmpty()) && ("dockerService".equals(app.appType))) {
                    if ("registry".equals(app.appName)) {
                        appBaseCmd = "docker " + order + " `docker ps -a|grep " + app.appName
                                + ":latest |awk '{print $NF}'`";
                    } else {
                        appBaseCmd = "docker " + order + " `docker ps -a|grep " + app.appName
                                + ":" + app.version + " |awk '{print $NF}'`";
                    }
                }
                if (appBaseCmd.isEmpty()) {
                    boolean comHostList = true;
                    if (app.hosts.size() == hosts.size()) {
                        for (String _host : app.hosts) {
                            if (!hosts.contains(_host)) {
                                comHostList = false;
                            }
                        }
                    } else {
                        comHostList = false;
                    }
                    if (!comHostList) {
                        throw new IOException("应用" + app.appName
                                + "为单一集群方式，为非swarm服务方式的应用，并且没有单节点启停脚本,只能启停全部安装节点");
                    }

                    if (order.equals("start")) {
                        appBaseCmd = app.startRule.toString();
                    } else {
                        appBaseCmd = app.stopRule.toString();
                    }
                }
            }
        }

        if (appBaseCmd.isEmpty()) {
            throw new IOException("未找到应用" + app.appName + "在主机" + hostName
                    + "上的" + order + "脚本或命令");
        }

        if (appBaseCmd.endsWith("\n")) {
            appBaseCmd = appBaseCmd.substring(0, appBaseCmd.length() - 1);
        }
        res[0] = appBaseCmd;
        res[1] = runHostName;

        return res;
    }

    public static void setAppHostManualStatus(DaemonMaster master, String appName,
                                              final String hostName, final String status) throws IOException {
        String appHostZkNode = ZkConstant.APP_STATUS + "/" + appName + "/" + hostName;
        if (JsonZkSerializer.exists(appHostZkNode)) {
            Map<String, Object> appHostStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);

            if (!appHostStatus.isEmpty()) {
                appHostStatus.put("manualStatus", status);
                if ("stop".equals(status)) {
                    SysConfig.setMapValue(appHostStatus, "State.stopTime",
                            System.currentTimeMillis());
                }

                JsonZkSerializer.updateZkData(appHostZkNode, appHostStatus, 2);
            }
        }
    }

    public static String getAppClusterCmd(DaemonMaster master, HostPO mhost, AppRolePO app,
                                          final String order, List<String> hostList,
                                          Map<String, SshClient> sshClient) throws IOException {
        if (app.hosts.isEmpty()) {
            return "";
        }
        String hostName = app.hosts.get(0);
        HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);

        boolean isAllHost = true;
        for (String string : app.hosts) {
            if (!hostList.contains(string)) {
                isAllHost = false;
            }
        }

        if (app.isSwarmService) {

            if (mhost == null) {
                throw new IOException("当前没有docker swarm管理主结点");
            }
            String appShell = "";
            for (String hostNameStr : app.hosts) {
                if (!hostList.contains(hostNameStr)) {
                    continue;
                }
                if (order.equals("start")) {
                    appShell += "docker node update --label-add " + app.appName
                            + "=true " + hostNameStr + "\n";
                } else if (order.equals("stop")) {
                    appShell += "docker node update --label-rm " + app.appName + " "
                            + hostNameStr + "\n";
                }
            }
            return appShell;
        }
        if (app.appName.equals("installer")) {
            if (order.equals("restart")) {
                return "service deploy start";
            }
            return "service deploy " + order;
        } else if (app.appName.equals("keepalived")) {
            return "service keepalived " + order;
        } else if (app.appName.equals("nump")) {
            if (order.equals("restart")) {
                return "service nump start";
            }
            return "service nump " + order;
        }

        if (isAllHost) {
            String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                    + "_cluster.sh";

            String appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/bin/" + order + "_" + app.appName
                    + "_cluster.sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                    + ".sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/bin/" + order + "_" + app.appName
                    + ".sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);

            return appBaseCmd;
        }

        String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                + ".sh";

        String appBaseCmd = testAppCmd(host, appShell, sshClient);
        if (!appBaseCmd.isEmpty()) {
            return appBaseCmd;
        }

        appShell = app.appHome + "/bin/" + order + "_" + app.appName
                + ".sh";

        appBaseCmd = testAppCmd(host, appShell, sshClient);
        return appBaseCmd;
    }

    static class CmdAttr {
        DeployServlet.DeployCommand cmd;
        AppRolePO app;
        HostPO mhost;
        List<String> hostList;
        int appType;
        boolean isCLsCmd;
        boolean cmdType;
        boolean isAllHost;
        boolean force;
        String[] cmdStr = new String[2];
        String currentHost;
    }
}
