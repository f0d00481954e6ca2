package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployServlet extends ServiceReqHandler {

    static AsyncThread asyncThread = null;
    static Object mutex = new Object();

    static class CmdAttr {
        DeployCommand cmd;
        // 应用
        AppRolePO app;
        ClusterConfigPo.HostPO mhost;
        List<String> hostList;
        int appType;
        boolean isCLsCmd;
        // 为 true 时使用 _cluster.sh 批量执行
        boolean cmdType;
        // 应用是否覆盖所有主机
        boolean isAllHost;
        // 是否强制执行api
        boolean force;
        // 实际的执行命令
        String cmdStr[] = new String[2];

        // 当前执行命令的主机
        String currentHost;
    }

    /**
     * 用于异步执行
     * 
     */
    public interface AsyncRunnable {
        public Object run() throws Throwable;
    }

    public static final DeployTaskConfig deployConfig = new DeployTaskConfig();

    public Object clusterCtl(final List<String> hostList, final String order, final boolean incDaemon,
            final boolean shutdown, final boolean force) throws IOException {
        checkRunning();

        final List<String> appOrderList = master.deployExec.clusterConfig.getDependOrder(false);
        boolean needClean = false;
        int appType;
        StringBuffer msg = new StringBuffer();

        try {
            synchronized (mutex) {
                if (asyncThread != null) {
                    throw new InstallException("exists a running background thread");
                }
                for (String hostName : hostList) {
                    if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
                        throw new ParamsException("host not exists in cluster：" + hostName);
                    }
                }

                final List<DeployCommand> cmds = new ArrayList<DeployCommand>();
                ClusterConfigPo.HostPO mhost = null;
                if (DaemonMaster.isSwarmCluster) {
                    mhost = master.zkDaemonNodesTracker.getManagerHost();
                    if (mhost == null) {
                        throw new IOException("There is currently no docker swarm management master node");
                    }
                }

                // 收集所有需要执行的动作
                final Map<String, CmdAttr> appCmdAttrs = new HashMap<String, CmdAttr>();
                for (final String appName : appOrderList) {
                    if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                        continue;
                    }

                    appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appName);
                    AppRolePO app = null;
                    if ((appType & 1) == 1) {
                        app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
                    } else {
                        app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
                    }
                    if (app == null) {
                        throw new IOException("app not exists in app pool:" + appName);
                    }

                    final DeployCommand insApp = new DeployCommand("clsctl");

                    // 计算集群中每个app实际执行的主机
                    List<String> appHost = new ArrayList<String>(hostList);
                    for (String string : hostList) {
                        if (!app.hosts.contains(string)) {
                            appHost.remove(string);
                        }
                    }

                    boolean isAllHost = true;
                    for (String string : app.hosts) {
                        if (!appHost.contains(string)) {
                            isAllHost = false;
                        }
                    }
                    if (appHost.isEmpty()) {
                        // 这个应用没有在指定的集群主机列表中
                        continue;
                    }

                    CmdAttr attr = new CmdAttr();
                    attr.app = app;
                    attr.cmd = insApp;
                    attr.mhost = mhost;
                    attr.appType = appType;
                    attr.hostList = appHost;
                    attr.isAllHost = isAllHost;
                    attr.force = force;
                    attr.cmdStr[1] = null;
                    if (app.isSwarmService) {
                        // swarm 的服务在manage中执行
                        String appCmd = "";
                        if (order.equals("restart")) {
                            appCmd = getAppClusterCmd(master, mhost, app, "stop", hostList, master.install.sshClient);
                            appCmd += "\n" + getAppClusterCmd(master, mhost, app, "start", hostList,
                                    master.install.sshClient) + "\n";
                        } else {
                            appCmd = getAppClusterCmd(master, mhost, app, order, hostList, master.install.sshClient);
                        }
                        insApp.command = appCmd;
                        insApp.desc = "" + order + " " + app.appName;
                        insApp.setAppHosts(appName, appHost);
                        insApp.afterCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.mhost.hostName, appName, order,
                                        insApp.command, 0, "");
                                return "";
                            }
                        };
                        insApp.failedCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.mhost.hostName, appName, order,
                                        insApp.command, 1, insApp.desc);
                                return null;
                            }
                        };
                    } else {
                        // 普通应用按主机执行

                        // 生成脚本
                        if (order.equals("restart")) {
                            String stopCmd = getAppClusterCmd(master, mhost, app, "stop", hostList,
                                    master.install.sshClient);
                            attr.cmdStr[0] = stopCmd;
                            if (isAllHost) {
                                // 全量重启
                                attr.cmdType = false;
                                if (stopCmd.endsWith("_cluster.sh")) {
                                    attr.cmdType = true;
                                }
                                String startCmd = getAppClusterCmd(master, mhost, app, "start", hostList,
                                        master.install.sshClient);
                                attr.cmdStr[1] = startCmd;
                            } else {
                                // 部分主机重启，逐台主机停止后启动
                                attr.cmdStr[0] = stopCmd;
                                String startCmd = getAppClusterCmd(master, mhost, app, "start", hostList,
                                        master.install.sshClient);
                                attr.cmdStr[1] = startCmd;
                                attr.cmdType = false;
                            }
                        } else {
                            String appCmd = getAppClusterCmd(master, mhost, app, order, hostList, master.install.sshClient);
                            attr.cmdStr[0] = appCmd;
                            attr.cmdType = false;
                            if (isAllHost && appCmd.endsWith("_cluster.sh")) {
                                attr.cmdType = true;
                            }
                        }
                        insApp.command = attr.cmdStr[0];
                        if (attr.cmdStr[1] != null) {
                            String prevCommand = insApp.command;
                            insApp.command = prevCommand + ";" + attr.cmdStr[1];
                        }
                        insApp.desc = "" + order + " " + app.appName;
                        insApp.setAppHosts(appName, appHost);
                        insApp.afterCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                LogUtils.info("执行命令成功:" + insApp.command);
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.currentHost, appName, order, insApp.command, 0,
                                        "");
                                return "";
                            }
                        };
                        insApp.failedCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                LogUtils.info("执行命令失败:" + insApp.command);
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.currentHost, appName, order, insApp.command, 1,
                                        insApp.desc);
                                return null;
                            }
                        };
                    }
                    appCmdAttrs.put(app.appName, attr);
                    cmds.add(insApp);
                    insApp.appName = app.appName;
                }
                String daemonApps = "installer,haproxy,keepalived,docker,paasman,zookeeper";
                String daemons[] = daemonApps.split(",");

                // 移除所有的守护进程的任务
                for (String string : daemons) {
                    CmdAttr attr = appCmdAttrs.get(string);
                    if (attr != null) {
                        for (int j = cmds.size() - 1; j >= 0; j--) {
                            DeployCommand currentCmd = cmds.get(j);
                            if (attr.cmd == currentCmd) {
                                cmds.remove(j);
                                break;
                            }
                        }
                    }
                }

                if (order.equals("stop")) {
                    List<DeployCommand> tcmd = new ArrayList<DeployCommand>(cmds);
                    cmds.clear();
                    // 如果是停止就逆序排列
                    for (DeployCommand cmd : tcmd) {
                        cmds.add(0, cmd);
                    }
                }

                // 守护进程的处理
                if (incDaemon && (order.equals("restart") || order.equals("start"))
                        || (!incDaemon && order.equals("start"))) {
                    // 添加守护进程的任务
                    CmdAttr attr = appCmdAttrs.get("paasman");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("docker");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("keepalived");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("haproxy");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("installer");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("zookeeper");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                } else if (incDaemon) {
                    CmdAttr attr = appCmdAttrs.get("paasman");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("docker");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("keepalived");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("haproxy");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("zookeeper");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    if (!shutdown) {
                        attr = appCmdAttrs.get("installer");
                        if (attr != null) {
                            cmds.add(attr.cmd);
                        }
                    }
                }
                for (DeployCommand c : cmds) {
                    msg.append(c.command);
                    msg.append("\n");
                }
                LogUtils.info("exec clusterCtl:" + msg);

                lock();
                if (order.equals("stop")) {
                    for (DeployCommand c : cmds) {
                        CmdAttr attr = appCmdAttrs.get(c.appName);
                        for (String hostName : attr.hostList) {
                            setAppHostManualStatus(master, c.appName, hostName, "stop");
                        }
                    }
                }
                needClean = true;
                asyncThread = new AsyncThread(new AsyncRunnable() {
                    @Override
                    public Object run() throws Throwable {
                        String cmd;
                        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                        for (int i = 0; i < cmds.size(); i++) {
                            deployConfig.currentCmd = cmds.get(i);
                            CmdAttr attr = appCmdAttrs.get(deployConfig.currentCmd.appName);
                            writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用开始 "
                                    + deployConfig.currentCmd.desc);
                            ClusterConfigPo.HostPO host;
                            try {
                                if (deployConfig.currentCmd.beforeCall != null) {
                                    deployConfig.currentCmd.beforeCall.run();
                                }
                                if ("haproxy".equals(attr.app.appName)) {
                                    cmd = "service xinetd restart";
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        DeployExec.sshExecCommand(host, cmd, null, pushThread);
                                    }
                                }

                                int res = 0;
                                if (attr.cmdType) {
                                    // 调用_cluster.sh，执行失败时换下一台主机
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        attr.currentHost = hostName;
                                        writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                + attr.cmdStr[0]);
                                        res = DeployExec.sshExecCommand(host, attr.cmdStr[0], null, pushThread);
                                        if (res != 0) {
                                            continue;
                                        }
                                        if (attr.cmdStr[1] != null) {
                                            writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                    + attr.cmdStr[1]);
                                            res = DeployExec.sshExecCommand(host, attr.cmdStr[1], null, pushThread);
                                        }

                                        deployConfig.currentCmd.desc = "";
                                        if (res == 0) {
                                            if (deployConfig.currentCmd.afterCall != null) {
                                                deployConfig.currentCmd.afterCall.run();
                                            }
                                            break;
                                        } else {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // 逐台主机串行执行
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        attr.currentHost = hostName;
                                        writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                + attr.cmdStr[0]);
                                        res = DeployExec.sshExecCommand(host, attr.cmdStr[0], null, pushThread);
                                        if (res != 0) {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                            break;
                                        }
                                        if (attr.cmdStr[1] != null) {
                                            writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                    + attr.cmdStr[1]);
                                            res = DeployExec.sshExecCommand(host, attr.cmdStr[1], null, pushThread);
                                            if (res != 0) {
                                                break;
                                            }
                                        }
                                        deployConfig.currentCmd.desc = "";
                                        if (res == 0) {
                                            if (deployConfig.currentCmd.afterCall != null) {
                                                deployConfig.currentCmd.afterCall.run();
                                            }
                                        } else {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                        }
                                    }
                                }
                                writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用结束"
                                        + deployConfig.currentCmd.desc);
                                writeDeployLog("\n");
                            } catch (IOException e) {
                                writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用异常"
                                        + deployConfig.currentCmd.desc);
                                if (deployConfig.currentCmd.failedCall != null) {
                                    deployConfig.currentCmd.failedCall.run();
                                }
                                // 强制执行时跳过异常
                                if (!attr.force) {
                                    throw e;
                                }
                            }

                        }

                        // 执行成功
                        if (!order.equals("stop")) {
                            for (DeployCommand c : cmds) {
                                CmdAttr attr = appCmdAttrs.get(c.appName);
                                for (String hostName : attr.hostList) {
                                    setAppHostManualStatus(master, c.appName, hostName, "auto");
                                }
                            }
                        }

                        if (shutdown) {
                            // 关闭整个集群，主节点最后关闭
                            String cmd2 = "service docker stop \n shutdown ";
                            ClusterConfigPo.HostPO host2;
                            String mHostName = "";
                            for (String hostName : hostList) {
                                if (hostName.equals(master.getMasterHostName())) {
                                    mHostName = hostName;
                                    continue;
                                }
                                host2 = master.zkClusterNodeTracker.getHostPo(hostName);
                                DeployExec.sshExecCommand(host2, cmd2, null, pushThread);
                            }
                            if (!mHostName.isEmpty()) {
                                host2 = master.zkClusterNodeTracker.getHostPo(master.getMasterHostName());
                                DeployExec.sshExecCommand(host2, cmd2, null, pushThread);
                            }
                        }
                        unlock();
                        return "exec success";
                    }
                });
                asyncThread.setDaemon(true);
                asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
                asyncThread.start();
            }
        } catch (Throwable e) {
            if (needClean) {
                // 如果任务启动失败 需要清除锁
                unlock();
            }
            throw e;
        } finally {
            master.install.closeSsh();
        }
        return "running of backend\n" + msg.toString();
    }
}
