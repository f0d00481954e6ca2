package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.UserPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unchecked")
public class DeployServlet extends ServiceReqHandler {

    static AsyncThread asyncThread = null;
    static Object mutex = new Object();

    public static final DeployTaskConfig deployConfig = new DeployTaskConfig();

    public static interface AsyncRunnable {
        public Object run() throws Throwable;
    }

    public static void rerunContainer(DaemonMaster master, List<String> appNames, final int appType,
            LogBufferPush pushThread) throws IOException {
        Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
        try {
            for (String appName : appNames) {
                if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                    writeDeployLog(pushThread, appName + " not installed ");
                    continue; // app not a install,not rerun container
                }
                AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
                if (app == null) {
                    app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
                }
                if (DeployAppsZkTracker.AppType.HostService.equals(app.appType)) {
                    writeDeployLog(pushThread, appName + " is hostService skiped ");
                    continue; // app not a container service
                }
                List<HostPO> appHosts = master.zkClusterNodeTracker.getHostPos(app.hosts);
                if (appHosts == null || appHosts.isEmpty()) {
                    continue;
                }
                UserPO user = null;
                for (UserPO _user : master.deployExec.clusterConfig.clusterUsers) {
                    if (_user.user.equals(app.installUser)) {
                        user = _user;
                        break;
                    }
                }
                final long dateTime = System.currentTimeMillis();
                if (DeployAppsZkTracker.AppType.DockerService.equals(app.appType) && (appType & 2) == 2) {
                    HostPO fhost = appHosts.get(0);

                    String sshCmd = "ls ${APP_BASE}/install/" + app.appName + "/" + app.appName + "-*"
                            + app.version + "-run.sh";
                    String resStr = DeployExec.sshHostExecCommand(fhost, sshCmd, sshClient, pushThread);
                    if (resStr == null || resStr.isEmpty()) {
                        continue;
                    }
                    String[] runs = resStr.split("\n");
                    boolean needRerun = false;
                    for (String run : runs) {
                        int r = DeployExec.sshExecCommand(fhost,
                                "cat " + run + " |grep '\\--net=host'|grep 'docker run'", sshClient, pushThread);
                        if (r != 0) {
                            needRerun = true;
                            break;
                        }
                    }
                    if (!needRerun) {
                        continue; // skip hostNet app
                    }

                    Map<String, Object> hostAttr = master.zkDaemonNodesTracker.deployHosts.get(fhost.hostName);
                    String netmode = SysConfig.getMapValue(hostAttr,
                            "ContainerInspect." + appName + "-" + fhost.hostName
                                    + ".HostConfig.NetworkMode",
                            "bridge");
                    if ("host".equalsIgnoreCase(netmode)) {
                        continue; // skip hostNet app
                    }

                    for (HostPO host : appHosts) {
                        String dockerPs = "docker ps -a|grep " + app.appName + "|grep " + host.hostName
                                + " | awk '{print $NF}'";
                        resStr = DeployExec.sshHostExecCommand(host, dockerPs, sshClient, pushThread);
                        String[] dockerCons = resStr.split("\n");
                        for (String dconName : dockerCons) {
                            String rmCmd = "docker rm -f " + dconName;
                            if (app.isHoldRootSudo) {
                                rmCmd = "sudo -i " + rmCmd;
                            }
                            writeDeployLog(pushThread, host.hostName + ":" + rmCmd);
                            DeployExec.sshExecCommand(host, user, rmCmd, sshClient, pushThread);
                        }
                        for (String run : runs) {
                            {
                                String sshCmd1;
                                if (app.isHoldRootSudo) {
                                    sshCmd1 = "sudo -i " + run;
                                } else {
                                    sshCmd1 = run;
                                }
                                int res = 1;
                                final StringBuilder sb = new StringBuilder();
                                try {
                                    writeDeployLog(pushThread, host.hostName + ":" + sshCmd1);
                                    res = DeployExec.sshExecCommand(host, user, sshCmd1, sshClient, pushThread, false,
                                            new SshClientExec() {
                                                @Override
                                                public void call(String tr) throws IOException {
                                                    sb.setLength(0);
                                                    sb.append(tr);
                                                    tr = tr + "\n";
                                                    if (pushThread != null) {
                                                        DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
                                                    } else {
                                                        LogUtils.info(tr);
                                                    }
                                                }
                                            });
                                } finally {
                                    DeployExec.writeOrderLog(dateTime, "system", host.hostName, appName, "rerun",
                                            sshCmd1, res, sb.toString());
                                }
                            }
                        }
                    }
                } else if (DeployAppsZkTracker.AppType.SwarmService.equals(app.appType) && (appType & 4) == 4) {
                    HostPO host = master.zkDaemonNodesTracker.getManagerHost();
                    if (host == null) {
                        throw new IOException("no swarm manager host");
                    }
                    DeployExec.sshExecCommand(host, "docker service rm " + app.appName, sshClient, pushThread);
                    String sshCmd = "${APP_BASE}/install/" + app.appName + "/" + app.appName + "-"
                            + app.version + "-run.sh";
                    if (app.isHoldRootSudo) {
                        sshCmd = "sudo -i " + sshCmd;
                    }
                    int res = 1;
                    final StringBuilder sb = new StringBuilder();
                    try {
                        writeDeployLog(pushThread, host.hostName + ":" + sshCmd);
                        res = DeployExec.sshExecCommand(host, user, sshCmd, sshClient, pushThread, false,
                                new SshClientExec() {
                                    @Override
                                    public void call(String tr) throws IOException {
                                        sb.setLength(0);
                                        sb.append(tr);
                                        tr = tr + "\n";
                                        if (pushThread != null) {
                                            DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
                                        } else {
                                            LogUtils.info(tr);
                                        }
                                    }
                                });
                    } finally {
                        DeployExec.writeOrderLog(dateTime, "system", host.hostName, appName, "rerun", sshCmd, res,
                                sb.toString());
                    }
                }
            }
        } finally {
            for (String hostName : sshClient.keySet()) {
                sshClient.get(hostName).close();
            }
            sshClient.clear();
        }
    }

    public static List<String> getDockerApps(DaemonMaster master) {
        List<String> appNames = new ArrayList<String>(master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
                .keySet());
        appNames.remove("zookeeper");
        appNames.remove("docker");
        appNames.remove("keepalived");
        appNames.remove("haproxy");
        appNames.remove("nump");
        appNames.remove("installer");

        return appNames;
    }

    public static void rerunContainer(DaemonMaster master, List<HostPO> addHostList, LogBufferPush pushThread)
            throws IOException {
        List<String> appNames = getDockerApps(master);
        rerunContainer(master, appNames, 7, pushThread); // dockerApps
    }

    public String unInstallApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String cmd = request.getParameter("uninstallApp");
            if (cmd != null) {
                List<String> apps = InstallConstant.objectMapper.readValue(cmd, List.class);
                params.put("uninstallApp", apps);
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
        }
        return unInstallApp(params);
    }

    public String unInstallApp(Map<String, Object> params) throws IOException {
        final List<String> insApps = (List<String>) params.get("uninstallApp");
        if (insApps == null || insApps.isEmpty()) {
            throw new ParamsException("params error");
        }
        final List<String> hosts = (List<String>) params.get("hostList");
        if (hosts == null || hosts.isEmpty()) {
            throw new ParamsException("params error");
        }

        checkRunning();
        boolean needClean = false;
        initDeployCmd();
        try {
            synchronized (mutex) {
                if (asyncThread != null) {
                    throw new InstallException("exists a running background thread");
                }
                for (String hostName : hosts) {
                    if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
                        throw new ParamsException("host not exists：" + hostName);
                    }
                }
                for (String appName : insApps) {
                    if (appName == null
                            || (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)
                                    && !master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName))) {
                        throw new ParamsException("app not exists：" + appName);
                    }
                }
                lock();
                needClean = true;
                final List<DeployCommand> cmds = new ArrayList<DeployCommand>();
                final DeployCommand insApp = new DeployCommand("uninstallApp");
                Map<String, List<String>> appHosts = new HashMap<String, List<String>>();
                for (String appName : insApps) {
                    appHosts.put(appName, new ArrayList<String>(hosts));
                }
                insApp.setAppHosts(appHosts);
                insApp.command += " -uninstall " + StringUtils.join(",", insApps);
                insApp.command += " -host " + StringUtils.join(",", hosts);
                insApp.command += " -force ";
                insApp.desc = "uninstall " + insApps + " on " + hosts;
                final String user = Convert.toString(params.get("user"), "");
                final long dateTime = System.currentTimeMillis();
                insApp.afterCall = new AsyncRunnable() {
                    @Override
                    public Object run() throws IOException {
                        master.zkAppsTracker.refreshAppConfigZkTracker(insApps);
                        for (String appName : insApps) {
                            for (String hostName : hosts) {
                                DeployExec.writeOrderLog(dateTime, user, hostName, appName, "uninstall",
                                        insApp.command, 0, "");
                            }
                        }
                        return "refresh ConfigZkTracker success";
                    }
                };
                insApp.failedCall = new AsyncRunnable() {
                    @Override
                    public Object run() throws IOException {
                        for (String appName : insApps) {
                            for (String hostName : hosts) {
                                DeployExec.writeOrderLog(dateTime, user, hostName, appName, "uninstall",
                                        insApp.command, 1, deployConfig.errorMsg);
                            }
                        }
                        return "";
                    }
                };

                cmds.add(insApp);

                asyncThread = new AsyncDeployThread(cmds);
                asyncThread.lockElastic = true;
                asyncThread.setDaemon(true).setName("asyncAppUninstall");
                asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
                asyncThread.start();
                return "started background tasks";
            }
        } catch (Throwable e) {
            if (needClean) unlock();
            throw e;
        } finally {
            master.deployExec.close();
        }
    }

    public Object getStatus(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("locked", lockStarted);
        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
        status.put("asyncTaskLogLock", !DeployLogsWebSocket.isEnd(pushThread));
        status.put("deployStatus", deployConfig.deployStatus);
        if (deployConfig.currentCmd != null) {
            status.put("deployTask", deployConfig.currentCmd.apiName + ":" + deployConfig.currentCmd.command);
            status.put("deployActiveTime", DateUtils.format(new Date(deployConfig.activeTime)));
        }
        status.put("isKilled", deployConfig.killed);
        status.put("errorMsg", deployConfig.errorMsg);
        status.put("maxTryTimes", deployConfig.maxTryTimes);
        status.put("inactiveTimeMs", deployConfig.inactiveTimeMs);
        return status;
    }

    public Object setDeployParams(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String inactiveTimeMs = request.getParameter("inactiveTimeMs");
            if (inactiveTimeMs != null) {
                params.put("inactiveTimeMs", inactiveTimeMs);
            }
            String maxTryTimes = request.getParameter("maxTryTimes");
            if (maxTryTimes != null) {
                params.put("maxTryTimes", maxTryTimes);
            }
        }
        if (params.containsKey("maxTryTimes")) {
            deployConfig.maxTryTimes = Convert.toInt(params.get("maxTryTimes"), deployConfig.maxTryTimes);
        }
        if (params.containsKey("inactiveTimeMs")) {
            deployConfig.inactiveTimeMs = Convert.toLong(params.get("inactiveTimeMs"), deployConfig.inactiveTimeMs);
        }
        return "set success";
    }

    private Object setLBService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Map<String, Object> params = this.getBody(request);
        LogUtils.info("params=" + params);
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        List<String> appNames = (List<String>) SysConfig.getMapValue(params, "appNames");
        LoadBalanceService.checkParams(params);

        UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy");
        if (haApp.hosts == null || haApp.hosts.isEmpty()) {
            throw new IOException("haproxy not installed");
        }
        try {
            lock();
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    LoadBalanceService.configHaproxyService(master, null, params, pushThread, false);
                    return "config haproxy service success";
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging build haproxy service for " + lbName + " with " + appNames;
        } catch (Throwable e) {
            unlock();
            throw e;
        }
    }

    private Object getLbServiceConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String lbName = request.getParameter("lbName");
            if (lbName != null) {
                params.put("lbName", lbName);
            }
        }
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        Map<String, Object> lnConfs = new HashMap<String, Object>();
        if (!lbName.trim().isEmpty()) {
            lnConfs.put(lbName, master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName));
            return lnConfs;
        } else {
            return master.zkLoadBalanceTracker.loadBalanceConfig;
        }
    }

    private Object getLbServiceStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String lbName = request.getParameter("lbName");
            if (lbName != null) {
                params.put("lbName", lbName);
            }
        }
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        return getLbServiceStatus(master, lbName);
    }

    public static Object getLbServiceStatus(DaemonMaster master, String lbName) throws IOException {
        List<String> lbNames = new ArrayList<String>();
        if (!lbName.trim().isEmpty()) {
            lbNames.add(lbName);
        } else {
            lbNames = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
        }
        Map<String, Map<String, Object>> resStatus = new HashMap<String, Map<String, Object>>();
        for (String _lbName : lbNames) {
            Map<String, Object> status = new HashMap<String, Object>();
            resStatus.put(_lbName, status);
            if (!master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(_lbName)) {
                throw new IOException("不存在负载均衡服务：" + _lbName);
            }
            String bindHaName = SysConfig.getMapValue(
                    master.zkLoadBalanceTracker.loadBalanceConfig.get(_lbName), "bindHaName",
                    "haproxy");
            UserAppRolePO _haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
            List<String> haHosts = _haApp.hosts;
            for (String host : haHosts) {
                Object data = null;
                String hostLbPath = ZkConstant.LOAD_BALANCE + "/status/" + _lbName + "/" + host;
                if (JsonZkSerializer.exists(hostLbPath)) {
                    data = JsonZkSerializer.readData(hostLbPath);
                    if (data != null) {
                        data = JsonZkSerializer.deserialize(data.toString(), Map.class, 2);
                    }
                }
                status.put(host, data);
            }
        }
        return resStatus;
    }

    private Object getLbServiceList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
    }

}
