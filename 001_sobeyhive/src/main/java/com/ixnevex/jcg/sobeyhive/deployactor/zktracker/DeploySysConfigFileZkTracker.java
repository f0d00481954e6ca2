/*
 * Keeps an in-memory copy of the configuration files stored as child nodes under this tracker's
 * ZooKeeper path, and pushes changes out to cluster hosts. start loads the existing children, and
 * the overridden child and data callbacks decode each file's content into configFiles. On the
 * master, writeAndSyncFile renders a .tmpl file under configBaseDir and queues the path for one
 * background worker, which hands it to DeployEnvZkTracker.syncConfigFile. Deleting a child removes
 * the file on every host and the local template. The static helpers expand per-host macros over
 * ssh with sed and retry uploads.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;
import org.apache.commons.lang.StringUtils;

/**
 * 统一的配置文件，要同步到各个主机。这些文件可以是模版，其中的宏变量在同步到各主机时替换
 */
public class DeploySysConfigFileZkTracker extends ZKeeperNodeTracker {
    /**
     * Maps child node name to its decoded file content; writers lock the map itself, and whether a
     * key is present is how nodeChildrenChanged decides that a child is new.
     */
    public Map<String, String> configFiles = new HashMap<String, String>();

    /*
     * 通过一个异步线程来同步数据
     */
    HasThread syncThread = null;
    //需要同步的文件列表
    List<String> needSyncFiles = new ArrayList<String>();

    public DeploySysConfigFileZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }

    /**
     * Registers listeners, then replays the existing children through nodeChildrenChanged; because
     * isFirstInit is cleared only afterwards, this initial load fills configFiles without writing
     * or syncing any file.
     */
    @Override
    public void start() {
        this.enableListener(true, true);
        startListener();
        if (JsonZkSerializer.exists(this.path)) {
            this.nodeChildrenChanged(JsonZkSerializer.getChildren(this.path));
        }
        isFirstInit = false;
    }

    /**
     * 配置文件下的配置文件列表
     */
    @Override
    public void nodeChildrenChanged(List<String> childs) {
        // A null or empty child list clears the whole map; this branch does not stop the per-child
        // listeners, which only subNodeDeleted does.
        if (childs == null || childs.isEmpty()) {
            configFiles.clear();
            return;
        }
        for (String host : childs) {
            // Only children not yet in configFiles are handled, so a repeated event for a known
            // child neither re-registers its listener nor re-reads its data; the first value is
            // loaded by calling subNodeDataChanged directly.
            if (!configFiles.containsKey(host)) {
                this.startSubListener(host);
                //更新值
                this.subNodeDataChanged(host, JsonZkSerializer.readData(this.path + "/" + host));
            }
        }
    }

    /**
     * 配置文件内容
     */
    @Override
    public void subNodeDataChanged(String node, Object data) {
        synchronized (configFiles) {
            // Decompresses with the same flag 1 that updateToZk writes with and stores the result
            // under the child name; a null data value fails here on toString.
            configFiles.put(node, JsonZkSerializer.decompression(data.toString(), 1));
        }
        // Only the master with ZooKeeper events enabled reacts, and not during start's initial
        // load; the file goes to configBaseDir/<child name>, with content read back from the map.
        if (master.isMaster() && master.enableZkEvent() && !isFirstInit) {
            String fileCnt = configFiles.get(node);
            //配置文件变更，要在本机执行同步命令
            this.writeAndSyncFile(master.deployExec.clusterConfig, master.configBaseDir + "/" + node, fileCnt);
        }
    }

    @Override
    public void subNodeDeleted(String node) {
        synchronized (configFiles) {
            configFiles.remove(node);
            this.stopSubListener(node);
        }
        // Unlike data changes, removal is not limited to the master: with events enabled, the file
        // is deleted on all hosts and the local .tmpl is removed; failures are only logged.
        if (master.enableZkEvent()) {
            List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos();
            String delFile = master.configBaseDir + "/" + node;
            String delBase = master.configBaseDir + "/";
            try {
                // The child name is single-quoted so spaces or shell characters in it reach rm
                // literally.
                DeploySshCmd.execClusterCmd(hosts, "rm -rf " + delBase + shellQuote(node), 3);
                DeployExec.localExecCommand("root", null, new String[]{ "rm -rf " + delBase + shellQuote(node + ".tmpl") });
            } catch (Throwable e) {
                LogUtils.error("delete app system config file failed:" + delFile, e);
            }
        }
    }

    /**
     * Wraps s in single quotes and rewrites each embedded quote as '\'' (close, escaped quote,
     * reopen); for example a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Writes envStr to the node under ZkConstant.CONFIGFILE_PATH with flag 1, matching the
     * decompression flag used when reading.
     */
    public void updateToZk(String node, String envStr) {
        JsonZkSerializer.updateZkData(ZkConstant.CONFIGFILE_PATH + "/" + node, envStr, 1);
    }

    /**
     * 生成文件 ，并执行同步动作
     */
    private void writeAndSyncFile(final ClusterConfigPo clusterConfig, final String path, String cnt) {
        LogUtils.info("配置文件变更：" + path);
        try {
            // Global macros are expanded locally and the result written as path.tmpl; path is
            // queued only if both steps succeed, so a failed render is never synced.
            cnt = SysConfig.replaceGlobalEnv(clusterConfig, cnt);
            SysConfig.writeFile(path + ".tmpl", cnt);
            /*
             * 加一个文件同步线程。通过单线程执行该动作，
             */
            synchronized (needSyncFiles) {
                needSyncFiles.add(path);
            }
        } catch (Throwable e) {
            LogUtils.warn("生成统一配置文件异常:" + path + ".tmpl", e);
        }
        //同步线程未运行时才启动
        if (syncThread == null) {
            // A new worker is created only when none is running; the worker clears syncThread
            // itself under the needSyncFiles lock once the queue is empty, so a later path starts
            // a fresh worker. The worker keeps the clusterConfig of the call that started it.
            syncThread = new HasThread() {
                @Override
                public void run() {
                    //同步完列表中的所有文件才结束
                    while (true) {
                        String path = "";
                        synchronized (needSyncFiles) {
                            // Paths are taken in the order queued, and a path queued twice is
                            // synced twice.
                            if (needSyncFiles.size() > 0) path = needSyncFiles.remove(0);
                            else {
                                syncThread = null;
                                return;
                            }
                        }
                        if (path != null && !"".equals(path)) {
                            // Hosts are looked up per path, so hosts added while the queue drains
                            // are used for later paths.
                            List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos();
                            try {
                            	//将配置文件同步到各主机
                            	DeployEnvZkTracker.syncConfigFile(clusterConfig, hosts, path);
                            	// The template is removed only when syncConfigFile returns
                            	// normally; on an exception it stays and the worker moves on to
                            	// the next path without retrying.
                            	new File(path + ".tmpl").delete();
                            } catch (Exception e) {
                                //出现问题不能做任何处理，只能等下次有同步文件的时候
                            }
                        }
                    }
                }
            }.setDaemon(true).setName("cfg-sync");
            syncThread.start();
        }
    }

    /**
     * 向各个主机同步配置文件
     */
    public void syncGobalConfigFile(final ClusterConfigPo clusterConfig, List<ClusterConfigPo.HostPO> hosts) throws IOException {
        // Renders every cached file to its .tmpl, then syncs all of them in one syncConfigFile
        // call; an empty cache does nothing. A path whose template write fails is still in the
        // synced list.
        if (configFiles.isEmpty()) return ;
        List<String> files = new ArrayList<String>();
        for (String path : configFiles.keySet()) {
            files.add(master.configBaseDir + "/" + path);
            try {
                String cnt =  configFiles.get(path);
                cnt = SysConfig.replaceGlobalEnv(clusterConfig, cnt);
                SysConfig.writeFile(master.configBaseDir + "/" + path + ".tmpl", cnt);
            } catch (IOException e) {
                LogUtils.warn("生成统一配置文件异常:" + path + ".tmpl", e);
            }
        }
        DeployEnvZkTracker.syncConfigFile(clusterConfig, hosts, files.toArray(new String[0]));
    }

    /**
     * 通过主机名称列表转化主机列表 不在cluster配置中就没必要在生成了
     */
    static public List<ClusterConfigPo.HostPO> getHostPos(final ClusterConfigPo clusterConfig, List<String> hostLists) {
        // Keeps input order and drops names missing from clusterHostNameMaps; a name listed twice
        // yields its HostPO twice, and an empty list gives an empty result.
        List<ClusterConfigPo.HostPO> hosts = new ArrayList<ClusterConfigPo.HostPO>();
        for (String hostName : hostLists) {
            if (clusterConfig.clusterHostNameMaps.containsKey(hostName)) {
                hosts.add(clusterConfig.clusterHostNameMaps.get(hostName));
            }
        }
        return hosts;
    }

    /**
     * 向每个主机上同步配置文件的同时修改里面的宏值
     */
    public static boolean sshToHostReplaceMacro(final ClusterConfigPo clusterConfig, final ClusterConfigPo.HostPO host, final String path, final String fileCnt) {
        // With no cluster config nothing runs and the call reports success.
        if (clusterConfig == null) return true;
        List<String> cmdList = new ArrayList<String>();
        String clusterIPS = StringUtils.join(ClusterSshConfig.getHostIpList(clusterConfig.clusterHosts), ",");
        String clusterHostS = StringUtils.join(ClusterSshConfig.getHostList(clusterConfig.clusterHosts), ",");
        String clusterHostSemS = StringUtils.join(ClusterSshConfig.getHostList(clusterConfig.clusterHosts), ";");
        String NEBULA_VIP = Convert.toString(clusterConfig.env.get("NEBULA_VIP"), "127.0.0.1");
        if (NEBULA_VIP.equals("127.0.0.1")) {
            NEBULA_VIP = clusterConfig.env.get("PRODUCT_DOMAIN");
        }
        /*
         * 修改目标主机的配置文件的值，
         * 	LocalHost Local_IP Data_Base App_Base Logs_Base Root_Base
         */
        String cmdHead = "sed -i ";
        String command = "";
        if (fileCnt.indexOf("${LOCAL_HOST}") >= 0) {
            command += " -e 's|${LOCAL_HOST}|" + host.hostName + "| ' ";
        }
        if (fileCnt.indexOf("${LOCAL_IP}") >= 0) {
            command += " -e 's|${LOCAL_IP}|" + host.ip + "| ' ";
        }
        if (fileCnt.indexOf("${NEBULA_VIP}") >= 0) {
            command += " -e 's|${NEBULA_VIP}|" + NEBULA_VIP + "| ' ";
        }
        if (fileCnt.indexOf("${PRODUCT_DOMAIN}") >= 0) {
            command += " -e 's|${PRODUCT_DOMAIN}|" + clusterConfig.env.get("PRODUCT_DOMAIN") + "| ' ";
        }
        if (fileCnt.indexOf("${DATA_BASE}") >= 0) {
            command += " -e 's|${DATA_BASE}|" + clusterConfig.appInstallDataPath + "| ' ";
        }
        if (fileCnt.indexOf("${APP_BASE}") >= 0) {
            command += " -e 's|${APP_BASE}|" + clusterConfig.appInstallAppPath + "| ' ";
        }
        if (fileCnt.indexOf("${LOGS_BASE}") >= 0) {
            command += " -e 's|${LOGS_BASE}|" + clusterConfig.appInstallLogsPath + "| ' ";
        }
        if (fileCnt.indexOf("${ROOT_BASE}") >= 0) {
            command += " -e 's|${ROOT_BASE}|" + clusterConfig.appInstallBasePath + "| ' ";
        }
        if (!command.isEmpty()) {
            cmdList.add(cmdHead + command + path);
        }
        // Each cluster-wide list gets its own sed command; host names are joined with commas for
        // CLUSTER_HOST_LIST and with semicolons for CLUSTER_HOST_LIST_SEM.
        if (fileCnt.indexOf("${CLUSTER_IP_LIST}") >= 0) {
            cmdList.add(cmdHead + " -e 's|${CLUSTER_IP_LIST}|" + clusterIPS + "| ' " + path);
        }
        if (fileCnt.indexOf("${CLUSTER_HOST_LIST}") >= 0) {
            cmdList.add(cmdHead + " -e 's|${CLUSTER_HOST_LIST}|" + clusterHostS + "| ' " + path);
        }
        if (fileCnt.indexOf("${CLUSTER_HOST_LIST_SEM}") >= 0) {
            cmdList.add(cmdHead + " -e 's|${CLUSTER_HOST_LIST_SEM}|" + clusterHostSemS + "| ' " + path);
        }

        // The upper-cased role name forms the tokens, so appName web gives ${WEB_HOSTS},
        // ${WEB_IPS} and ${WEB_URL}; IPs come only from hosts found in clusterHostNameMaps, and
        // the URL macro is skipped when getAppServiceUrl returns null or blank.
        for (UserAppRolePO userApp : clusterConfig.userAppRoles) {
            command = "";
            String APP_NAME = userApp.appName.toUpperCase();
            if (fileCnt.indexOf("${" + APP_NAME + "_HOSTS" + "}") >= 0) {
                command += " -e 's|${" + APP_NAME + "_HOSTS" + "}|" + StringUtils.join(userApp.hosts, ",") + "| ' ";
            }
            if (fileCnt.indexOf("${" + APP_NAME + "_IPS" + "}") >= 0) {
                String iplist = StringUtils.join(ClusterSshConfig.getHostIpList(DeploySysConfigFileZkTracker.getHostPos(clusterConfig, userApp.hosts)), ",");
                command += " -e 's|${" + APP_NAME + "_IPS" + "}|" + iplist + "| ' ";
            }
            if (fileCnt.indexOf("${" + APP_NAME + "_URL" + "}") >= 0) {
                String appUrl = DeployAppsZkTracker.getAppServiceUrl(userApp);
                if (appUrl != null && !appUrl.trim().isEmpty()) {
                    command += " -e 's|${" + APP_NAME + "_URL" + "}|" + appUrl + "| ' ";
                }
            }
            if (!command.isEmpty()) {
                cmdList.add(cmdHead + command + path);
            }
        }
        for (UserClusterRolePO userApp : clusterConfig.userClusterRoles) {
            //user和app相同的就忽略了
            if (clusterConfig.configAppRoleMaps.containsKey(userApp.appName)) {
                continue;
            }
            command = "";
            String APP_NAME = userApp.appName.toUpperCase();
            if (fileCnt.indexOf("${" + APP_NAME + "_HOSTS" + "}") >= 0) {
                command += " -e 's|${" + APP_NAME + "_HOSTS" + "}|" + StringUtils.join(userApp.hosts, ",") + "| ' ";
            }
            // The install-user token keeps the name's original case, e.g. ${web_user}, while the
            // other tokens are upper-cased.
            if (fileCnt.indexOf("${" + userApp.appName + "_user" + "}") >= 0) {
                command += " -e 's|${" + userApp.appName + "_user" + "}|" + userApp.installUser + "| ' ";
            }
            if (fileCnt.indexOf("${" + APP_NAME + "_IPS" + "}") >= 0) {
                String iplist = StringUtils.join(ClusterSshConfig.getHostIpList(DeploySysConfigFileZkTracker.getHostPos(clusterConfig, userApp.hosts)), ",");
                command += " -e 's|${" + APP_NAME + "_IPS" + "}|" + iplist + "| ' ";
            }
            if (fileCnt.indexOf("${" + APP_NAME + "_URL" + "}") >= 0) {
                String appUrl = DeployAppsZkTracker.getAppServiceUrl(userApp);
                if (appUrl != null && !appUrl.trim().isEmpty()) {
                    command += " -e 's|${" + userApp.appName.toUpperCase() + "_URL" + "}|" + appUrl + "| ' ";
                }
            }
            if (!command.isEmpty()) {
                cmdList.add(cmdHead + command + path);
            }
        }
        //在目标主机上执行替换命令
        Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
        // The client map is handed to every sshHostExecCommand call, and every client left in it
        // is closed in finally, whatever the outcome.
        try {
            if (!cmdList.isEmpty()) {
                LogUtils.info("sshTo " + host.hostName + " ReplaceMacro exec:" + path);
                for (String cmd : cmdList) {
	                // Keeping the current command lets the failure log name the command that
	                // threw; the first IOException stops the remaining commands and returns false,
	                // while other exceptions propagate.
	                command = cmd;
                    String res = DeployExec.sshHostExecCommand(host, cmd, sshClient, false);
                    if (res != null && !res.isEmpty()) {
                        LogUtils.info("sshTo " + host.hostName + " ReplaceMacro exec:" + cmd.substring(0, Math.min(50, cmd.length())) + "..." + path + "= " + res);
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.error(host.hostName + "远程执行命令修改配置文件异常：" + path + " command:" + command, e);
            return false;
        } finally {
            for (String hostName : sshClient.keySet()) {
                sshClient.get(hostName).close();
            }
            sshClient.clear();
        }
        return true;
    }

    /**
     * 上传文件到主机，失败时重试
     */
    public static boolean uploadFileToHost(IFileTransfer ftp, String spath, String dpath) {
        // Tries at most four times: times reaches 4 on the fourth failure, times > 3 ends the
        // loop, and the last upload result is returned.
        boolean upres = false;
        int times = 0;
        while (!upres) {
            times++;
            upres = ftp.uploadFile(spath, dpath, 0);
            if (upres) break;
            if (times > 3) break;
        }
        return upres;
    }

}
