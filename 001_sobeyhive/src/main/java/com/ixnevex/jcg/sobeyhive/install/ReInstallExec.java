/*
 * Recovers one cluster host. runRecovery turns an IP into a host name, reads the selected
 * applications and sets newHosts to that single host and oldHosts to every other configured host.
 * It then runs the phases chosen by a bit mask: 1 is SSH and host initialisation, 2 is the JDK.
 * For each selected application deployed on the host, 4 reinstalls it, 8 starts it, 16 configures
 * and cleans it, and 32 checks it. After that, every application except haproxy has its
 * expand-hosts line commented out in the config file. runInstall does nothing here.
 */
package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ExecClusterOrder;
import com.ixnevex.jcg.sobeyhive.install.ssh.InstallClusterApp;
import com.ixnevex.jcg.sobeyhive.install.ssh.StartClusterApp;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 恢复单台服务器

public class ReInstallExec extends InstallExec {
    /**
     * After checkRecoveryApp this holds only the host being recovered. Phases 1 and 2 pass it as
     * their target list.
     */
    public final List<String> newHosts = new ArrayList<String>();
    /**
     * Every configured host other than the one being recovered.
     */
    final List<String> oldHosts = new ArrayList<String>();

    public ReInstallExec(DaemonMaster master) {
        super(master);
    }

    /**
     * The body is empty, so an install run through this subclass does nothing.
     */
    public void runInstall(List<String> hostLists) throws IOException {

    }

    public void close() {
        super.close();
    }

    /**
     * Must run before the phases in runRecovery, since it resets both host lists they read. It
     * also logs the name of each application that will be reinstalled.
     */
    private void checkRecoveryApp(String host, List<String> hostLists) throws ConfigException {

        newHosts.clear();
        oldHosts.clear();

        newHosts.add(host);
        for (AppRolePO rolePO : clusterConfig.userAppClusterRoleOrder) {
            if (hostLists != null) {
                // Here the list holds application names, not host names. A null list lets every
                // role through.
                if (!hostLists.contains(rolePO.appName)) {
                    continue;
                }
            }
            LogUtils.info(LangConfig.getMsg("重新安装 ", 1) + rolePO.appName);
        }
        if (newHosts.isEmpty()) {
            throw new ConfigException(LangConfig.getMsg("配置错误: 未配置新安装主机", 2));
        }
        // Worked example: with hosts h1, h2, h3 and recovery of h2, oldHosts becomes [h1, h3].
        for (ClusterConfigPo.HostPO e : clusterConfig.clusterHosts) {
            if (!newHosts.contains(e.hostName)) {
                oldHosts.add(e.hostName);
            }
        }
    }

    /**
     * host may be an IP or a host name. A step of 0 means all phases. nossh skips the SSH key
     * setup.
     */
    public void runRecovery(String host, String appName, int step, boolean nossh) throws IOException {
        String fileName = SysConfig.getConfigFile();
        // Judging by the checks below, a null result means every application in the role order.
        List<String> appLists = readyInstall(appName, fileName);
        // A known IP is replaced by its host name, so the later checks and role host lists compare
        // names only.
        if (clusterConfig.clusterHostIpMaps.containsKey(host)) {
            host = clusterConfig.clusterHostIpMaps.get(host).hostName;
        }
        if (!clusterConfig.clusterHostNameMaps.containsKey(host)) {
            throw new IOException(LangConfig.getMsg("要恢复的主机", 3) + host + LangConfig.getMsg("不在主机配置列表中 ", 4) + clusterConfig.clusterHosts);
        }
        checkRecoveryApp(host, appLists);
        // 63 = 1+2+4+8+16+32, which sets every phase bit.
        if (step == 0) {
            step = 63;
        }
        if ((step & 1) == 1) {
            LogUtils.warn("nossh=" + nossh + " ClusterConfigPo.isSshInited=" + ClusterConfigPo.isSshInited);
            Map<String, String> sshMap = null;
            if (appLists == null) {
                sshMap = new HashMap<String, String>();
            }
            // The SSH key setup, common library install and init shell are skipped when nossh is
            // set or when ClusterConfigPo.isSshInited is already true.
            if (nossh || ClusterConfigPo.isSshInited) {
                LogUtils.warn(LangConfig.getMsg("已指定不配置免密ssh", 6));
            } else {

                installCommonLib(clusterConfig, sshClient, newHosts);
                // 安装所有集群主机到所有集群主机间的ssh免密登录
                super.sshConfig(newHosts);
                //线执行整个集群主机初始化
                InstallExec.execHostInitShell(clusterConfig, sshClient, newHosts);
                LogUtils.info(LangConfig.getMsg("完成集群主机间免密ssh登录", 5));
            }
//          执行集群主机,在原主机上执行的新加主机扩容初始化命令
            if (clusterConfig.clusterHostReinstallInitShell != null && !clusterConfig.clusterHostReinstallInitShell.equals("")) {
                String cmd = clusterConfig.clusterHostReinstallInitShell;
                ExecClusterOrder exe = new ExecClusterOrder(this);
                LogUtils.info(LangConfig.getMsg("执行集群扩容初始化脚本: ", 7) + cmd);
                exe.execSshClusterOrder(clusterConfig.clusterHostNameMaps.get(newHosts.get(0)), cmd);
            }
        }

        if ((step & 2) == 2) {
            // 所有主机安装JDK
            super.jdkConfig(newHosts);
            LogUtils.info(LangConfig.getMsg("完成集群主机JDK配置", 8));
        }

        AppRolePO haproxy = null;
        AppRolePO keepalived = null;
        // Finds the haproxy and keepalived roles among the selected applications that are deployed
        // on this host.
        if (appLists == null || appLists.size() > 0) {
            for (AppRolePO appRolePO : clusterConfig.userAppClusterRoleOrder) {
                if (appLists == null || appLists.contains(appRolePO.appName)) {
                    if (appRolePO.hosts.contains(host)) {
                        if (appRolePO.appName.equals("haproxy")) {
                            haproxy = appRolePO;
                        }
                        if (appRolePO.appName.equals("keepalived")) {
                            keepalived = appRolePO;
                        }
                    }
                }
            }
            // The shared role order is changed in place. With [a, keepalived, haproxy] it becomes
            // [haproxy, keepalived, a, haproxy], so haproxy is processed first and again last.
            // This reordering needs more than one selected application, or all of them.
            if (keepalived != null && (appLists == null || appLists.size() > 1)) {
                clusterConfig.userAppClusterRoleOrder.remove(keepalived);
                clusterConfig.userAppClusterRoleOrder.add(0, keepalived);
            }
            if (haproxy != null && (appLists == null || appLists.size() > 1)) {
                clusterConfig.userAppClusterRoleOrder.remove(haproxy);
                clusterConfig.userAppClusterRoleOrder.add(0, haproxy);
                clusterConfig.userAppClusterRoleOrder.add(haproxy);
            }


        }
        // This fixed value is passed as the last argument of every runAppOrder and cleanInstall
        // call below.
        int execPerHost = 4;
        for (AppRolePO appRolePO : clusterConfig.userAppClusterRoleOrder) {
            if (appLists == null || appLists.contains(appRolePO.appName)) {

                // Applications that are not deployed on the recovered host are logged and skipped.
                if (appRolePO.hosts.contains(host)) {
                    //恢复主机包含配置的应用
                } else {
                    LogUtils.info(LangConfig.getMsg("应用", 9) + appRolePO.appName + LangConfig.getMsg("没在主机", 10) + host + LangConfig.getMsg("安装过", 11));
                    continue;
                }

                if ((step & 4) == 4) {
                    LogUtils.info(LangConfig.getMsg("开始安装应用:", 12) + appRolePO.appName); // 安装包
                    InstallClusterApp installClusterApp = new InstallClusterApp(this);
                    installClusterApp.reInstallAPP(host, appRolePO.appName);


                    LogUtils.info(LangConfig.getMsg("完成集群各主机的", 13) + appRolePO.appName + LangConfig.getMsg("应用安装", 14));
                }

                // A new StartClusterApp is stored in the inherited startApp field for each
                // application handled.
                startApp = new StartClusterApp(this);

                if ((step & 8) == 8) {
                    LogUtils.info(LangConfig.getMsg("开始启动应用:", 15) + appRolePO.appName);
                    // The second argument selects the action: 1 here, 2 for configure and 3 for
                    // check, as the log messages around each call show.
                    startApp.runAppOrder(appRolePO.appName, 1, execPerHost);
                    LogUtils.info(LangConfig.getMsg("完成集群各主机的应用启动", 16));
                }
                if ((step & 16) == 16) {
                    LogUtils.info(LangConfig.getMsg("开始配置应用:", 17) + appRolePO.appName);
                    startApp.runAppOrder(appRolePO.appName, 2, execPerHost);
                    LogUtils.info(LangConfig.getMsg("完成集群各主机的应用配置", 18));
                    startApp.cleanInstall(appName, execPerHost);
                }

                if ((step & 32) == 32) {
                    LogUtils.info(LangConfig.getMsg("开始检查应用:", 19) + appRolePO.appName);
                    startApp.runAppOrder(appRolePO.appName, 3, execPerHost);
                    LogUtils.info(LangConfig.getMsg("完成集群各主机的应用检查", 20));
                }


                // This runs for each selected application on the host whatever the step bits are,
                // except for haproxy.
                if (appRolePO.appName.equals("haproxy")) {
                } else {
                    // 删除过扩容配置
                    removeAppExpandConfig(appRolePO.appName);
                }
            }
        }

    }

    void removeAppExpandConfig(String appName) throws IOException {
        LogUtils.info(appName + LangConfig.getMsg("  扩容成功 ,移除扩容配置 ", 21));
        String fileName = SysConfig.getConfigFile();
        String newfileName = fileName + ".new";

        BufferedReader in = null;
        BufferedWriter wr = null;
        try {
            File cfgFile = new File(fileName);
            File newCfgFile = new File(newfileName);
            if (cfgFile.exists() && cfgFile.isFile()) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile), "utf-8"));
                wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newCfgFile), "utf-8"));
                String line = null;
                while ((line = in.readLine()) != null) {
                    if (line.trim().startsWith("expand." + appName + ".expand.hosts=")) {
                        line = "############" + LangConfig.getMsg("完成扩容安装, 注释主机配置", 23) + "####time: " +
                                DateUtils.format(new Date(System.currentTimeMillis())) + "  \n" +
                                "#" + line;
                    }
                    wr.write(line + "\n");
                }
                // The streams are closed before the delete and rename so the files are released.
                // They are set to null so the finally block does not close them a second time.
                in.close();
                wr.close();
                wr = null;
                in = null;
                // If the delete fails, the original file stays in place and the .new copy is left
                // beside it.
                if (cfgFile.delete()) {
                    newCfgFile.renameTo(cfgFile);
                }
            } else {
                throw new IOException(LangConfig.getMsg("文件不存在或不是文件:", 22) + fileName);
            }

        } finally {
            // Only streams left open by an exception thrown earlier are closed here.
            if (wr != null) {
                wr.close();
            }
            if (in != null) {
                in.close();
            }
        }


    }

}
