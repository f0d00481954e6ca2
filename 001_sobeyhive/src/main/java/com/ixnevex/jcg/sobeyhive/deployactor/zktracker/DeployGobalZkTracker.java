/*
 * Keeps the latest cluster-wide global config map read from a ZooKeeper node and reacts to each
 * change. On a deploy actor, each update is merged into the shared cluster config PO under a lock
 * and a backup is written. If the map rebuilt from that PO differs from what arrived, it is
 * written back to ZooKeeper and the env files are resynced. Each update also sets the app base dir
 * and checks whether APP_SRC sits on a network mount, and a changed APP_SRC starts a background
 * thread that moves the install source and reruns paasman. The sync and delete helpers push app
 * packages to every other cluster host, but only when the source is local and local sync is
 * enabled.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.enterprisedt.net.ftp.FTPException;
import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.sobeyhive.install.web.ServiceReqHandler;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.IFileTransfer;

public class DeployGobalZkTracker extends ZKeeperNodeTracker {
    /**
     * Replaced by a new map on each accepted update rather than edited in place, so a reader
     * holding the old reference keeps a consistent snapshot; nodeDeleted clears it in place.
     */
    public Map<String, Object> gobalConfig = new HashMap<String, Object>();
    /**
     * Recomputed on every update; the sync and delete helpers skip all work while it is true.
     */
    public boolean appSrcIsUseNetDf = false;

    public DeployGobalZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }

    @Override
    public void start() {
        // The listener is registered before the current data is read, and that data is applied
        // once so the tracker starts with the node's contents; isFirstInit is cleared only after
        // this first apply.
        enableListener(false, true);
        startListener();
        if (JsonZkSerializer.exists(path)) {
            nodeDataChanged(JsonZkSerializer.readData(path));
        }
        isFirstInit = false;
    }

    @Override
    public void nodeDataChanged(Object data) {
        try {
            // Null or empty data leaves the previous config untouched.
            if (data == null || data.equals(""))
                return;
            Map<String, Object> _gobalConfig = JsonZkSerializer.deserialize(data.toString(), Map.class, 1);
            if (_gobalConfig == null)
                return;
            // The previous map is kept so the APP_SRC change check below can compare old and new
            // values.
            Map<String, Object> oldGobal = gobalConfig;
            gobalConfig = _gobalConfig;
            if (master.isDeployActor) {
                // Locks the shared clusterConfig so other threads using the same PO never see a
                // half-applied merge.
                synchronized (master.deployExec.clusterConfig) {
                    ClusterConfigPoZkSerializer.applyClusterGobalConfigToPO(master, master.deployExec.clusterConfig,
                        gobalConfig);
                }
                master.deployExec.writeConfigBak(this);
                if (master.enableZkEvent()) {
                    Map<String, Object> ngc = ClusterConfigPoZkSerializer.parseGobalConfig(master.deployExec.clusterConfig);
                    // The map is written back only when the normalized form differs from what
                    // arrived, so ZooKeeper ends up holding what the PO produces.
                    if (!SysConfig.compMap(gobalConfig, ngc)) {
                        updateToZk(ngc);
                        master.zkEnvTracker.syncEnvFile("1sobeyhive", true, true);
                        master.zkEnvTracker.updateSysEnvFileToZk(master.deployExec.clusterConfig);
                    }
                }
            }
            
            if(gobalConfig!=null)
            {
                // Falls back to /sobeyhive/app when APP_BASE is absent.
                master.configBaseDir = SysConfig.getMapValue(gobalConfig, "APP_BASE", "/sobeyhive/app");
                String appSrc =  SysConfig.getMapValue(gobalConfig, "APP_SRC", "");
                appSrcIsUseNetDf = checkAppSrcNetDf(appSrc);
                if(oldGobal!=null)
                {
                    String oldAppSrc = SysConfig.getMapValue(oldGobal, "APP_SRC", "");
                    // The move runs only when both values are non-empty and differ, e.g. /data/src
                    // to /nfs/src; a first setting or a cleared value does not trigger it.
                    if (oldAppSrc != null && !oldAppSrc.isEmpty() && appSrc != null && !appSrc.isEmpty()
                        && !oldAppSrc.equals(appSrc)) {// 切换新的 App_srC同步
                        new ChangeAppSrc(oldAppSrc, appSrc).setDaemon(true).setName("changeAppSrc").start();
                    }
                }
            }   
        }
        catch (Throwable e) {
            // Any failure is logged and swallowed; gobalConfig may already hold the new map even
            // though the later steps did not finish.
            LogUtils.error("gobal NodeDataChanged, apply to ClusterConfigPO error :", e);
        }
    }

    static Pattern hostReg = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+.*)|(\\w+\\.\\w+.*)");

    /**
     * Lists mounts as "device mountpoint" lines through the callback and returns true as soon as a
     * remote-looking device's mount point is a prefix of dir. It returns false on no match or on
     * an IOException.
     */
    boolean checkAppSrcNetDf(String dir) {
        try {
            List<String> sb = new ArrayList<>();
            SshClient.SshClientExec call = new SshClient.SshClientExec() {
                @Override
                public void call(String tr) throws IOException {
                    sb.add(tr);
                }
            };
            DeployExec.localExecCommand("root", call, new String[] { "cat /proc/mounts |awk '{print $1 , $2}'|grep -v '/sys'|grep -v /dev|grep -v /run "
                + "|grep -v /proc|grep -v /var/" });
            for(String df:sb){
                // mount point is the part after the last space
                String dfdir = df.substring(df.lastIndexOf(" ") + 1);
                if (hostReg.matcher(df).matches() && dir.startsWith(dfdir))
                    return true;
            }
        } catch (IOException e) {
            LogUtils.error("checkAppSrcNetDf " + dir, e);
        }
        return false;
    }

    private static String shellQuote(String s) {
        // Wraps the string in single quotes and turns each embedded quote into '\'' so the shell
        // reads it literally; for example, a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String sedRegexEscape(String s) {
        // Backslash-escapes \ | . * [ ] ^ $ so a path is matched literally in a sed pattern that
        // uses | as its delimiter; for example, /a.b becomes /a\.b.
        return s.replaceAll("[\\\\|.*\\[\\]^$]", "\\\\$0");
    }

    private static String sedReplacementEscape(String s) {
        // Escapes \, | and & in a sed replacement, since a bare & would insert the whole match.
        return s.replaceAll("[\\\\|&]", "\\\\$0");
    }

    public boolean enableApprcSync() {
        if (appSrcIsUseNetDf && master.zkSysconfiTracker.syncLocalAppSrc)
            return true;
        return false;
    }

    /**
     * When ftp is null, a client is opened for destHost and closed in finally; a client passed in
     * by the caller is left open so it can be reused.
     */
    public static void copyDirToHost(String srcDir, String descDir, ClusterConfigPo.HostPO destHost, IFileTransfer ftp) throws IOException, FTPException {
        boolean ftpNull = false;
        try {
            if (ftp == null) {
                ftpNull = true;
                ftp = DeployExec.getFtpClient(destHost);
            }
            ftp.uploadFolder(srcDir, descDir, null);
        }
        finally {
            if (ftpNull)
                ftp.close();
        }
    }

    public static void copyFileToHost(String srcFile, String descFile, ClusterConfigPo.HostPO destHost, IFileTransfer ftp) throws IOException, FTPException {
        boolean ftpNull = false;
        try {
            if (ftp == null) {
                ftpNull = true;
                ftp = DeployExec.getFtpClient(destHost);
            }
            ftp.uploadFile(srcFile, descFile);
        }
        finally {
            if (ftpNull)
                ftp.close();
        }
    }

    /**
     * Runs rm -rf over ssh for each path on every host except this one. A failure is logged per
     * host and file, and the loop goes on.
     */
    public void delAppPackage(String... srcFile) {
        if (!appSrcIsUseNetDf && master.zkSysconfiTracker.syncLocalAppSrc && srcFile != null && srcFile.length > 0) {
            List<ClusterConfigPo.HostPO> hostPos = master.zkClusterNodeTracker.getHostPos();
            for (ClusterConfigPo.HostPO host : hostPos) {
                if (!host.hostName.equals(master.hostName)) {
                    for (String sfile : srcFile) {
                        try {
                            DeployExec.sshExecCommand(host, "rm -rf " + sfile);
                        }
                        catch (Exception e) {
                            LogUtils.error("delAppPackage " + host + " " + sfile, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each file to the same path on every other host, using FTP or an ssh mkdir followed by
     * scp depending on syncIsUseSshScp. Failures are logged per host and file.
     */
    public void syncAppPackage(String... srcFile) {
        if (!appSrcIsUseNetDf && master.zkSysconfiTracker.syncLocalAppSrc && srcFile != null && srcFile.length > 0) {
            List<ClusterConfigPo.HostPO> hostPos = master.zkClusterNodeTracker.getHostPos();
            for (ClusterConfigPo.HostPO host : hostPos) {
                if (!host.hostName.equals(master.hostName)) {
                    for (String sfile : srcFile) {
                        try {
                            if (!master.zkSysconfiTracker.syncIsUseSshScp) {
                                DeployGobalZkTracker.copyFileToHost(sfile, sfile, host, null);
                            }
                            else {
                                // Two newline-separated commands: a remote mkdir -p of the parent
                                // (quoted twice, once for the local shell and once for the remote
                                // one), then scp -rp. The 7200_000 ms timeout is two hours, and a
                                // non-zero exit becomes an IOException that is logged.
                                String copy = "ssh " + host.hostName + " " + shellQuote("mkdir -p " + shellQuote(String.valueOf(new File(sfile).getParent()))) + " \n scp -rp " + shellQuote(sfile) + " " + host.hostName + ":" + shellQuote(sfile);
                                int res = DeployExec.localExecCommand("root", null, 7200_000L, new String[] { copy });
                                if (res != 0)
                                    throw new IOException(copy);
                            }
                        }
                        catch (Exception e) {
                            LogUtils.error("syncAppPackage " + host + ":" + sfile, e);
                        }
                    }
                }
            }
        }
    }

    public void syncAppSrc(String srcDir) {
        if (!appSrcIsUseNetDf && master.zkSysconfiTracker.syncLocalAppSrc) {
            List<ClusterConfigPo.HostPO> hostPos = master.zkClusterNodeTracker.getHostPos();
            for (ClusterConfigPo.HostPO host : hostPos) {
                try {
                    if (!host.hostName.equals(master.hostName)) {
                        if (!master.zkSysconfiTracker.syncIsUseSshScp) {
                            DeployGobalZkTracker.copyDirToHost(srcDir, srcDir, host, null);
                        }
                        else {
                            String copy = "ssh " + host.hostName + " " + shellQuote("mkdir -p " + shellQuote(srcDir)) + " \n scp -rp " + shellQuote(srcDir) + "/*"+ " " + host.hostName + ":" + shellQuote(srcDir) + "/";
                            int res = DeployExec.localExecCommand("root", null, 7200_000L, new String[] { copy });
                            if (res != 0)
                                throw new IOException(copy);
                        }
                    }
                }
                catch (Exception e) {
                    LogUtils.error("syncAppSrc" + host + " " + srcDir + "==>" + srcDir, e);
                }
            }
        }
    }

    /**
     * Moves the install source from oldSrc to newSrc on a daemon thread, so nodeDataChanged
     * returns at once; progress goes to the web deploy log.
     */
    class ChangeAppSrc extends HasThread {
        final String oldSrc, newSrc;

        ChangeAppSrc(String oldSrc, String newSrc) {
            if (oldSrc.endsWith("/"))
                oldSrc = oldSrc.substring(0, oldSrc.length() - 1);
            if (newSrc.endsWith("/"))
                newSrc = newSrc.substring(0, newSrc.length() - 1);
            this.oldSrc = oldSrc;
            this.newSrc = newSrc;
        }

        @Override
        public void run() {
            final LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
            boolean locked = false;
            try {
                // The service lock is taken only if it is not already held, and the locked flag
                // makes finally release only a lock this thread took.
                if (!ServiceReqHandler.isRunning()) {
                    ServiceReqHandler.lockRuuning();
                    locked = true;
                }
                File src = new File(newSrc);
                if (!src.exists()) {
                    String mkdir = "cmd.sh mkdir -p " + shellQuote(newSrc);
                    DeployServlet.writeDeployLog(pushThread, "创建目录:" + mkdir);
                    // Creates the missing directory through cmd.sh with a 10-second timeout.
                    int res = DeployExec.localExecCommand("root", null, 10_000L, new String[] { mkdir });
                    if (res != 0)
                        throw new IOException("创建新安装源目录:" + mkdir);
                }
                if (!src.isDirectory())
                    throw new IOException("指定的安装源目录存在,但不是目录:" + newSrc);
                File[] apps = src.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });
                // An empty target is filled from the old source and then synced to the other
                // hosts. A target with one or two subdirectories is rejected, and one with three
                // or more must contain an installer directory.
                if (apps == null || apps.length == 0) {
                    String copy = "scp -rp " + shellQuote(oldSrc) + "/*" + " " + shellQuote(newSrc) + "/";
                    DeployServlet.writeDeployLog(pushThread, "拷贝安装源目录:" + copy);
                    int res = DeployExec.localExecCommand("root", null, 7200_000L, new String[] { copy });
                    if (res != 0)
                        throw new IOException("拷贝原安装源目录文件到新目录失败:" + copy);
                    DeployServlet.writeDeployLog(pushThread, "同步安装源目录:" + newSrc);
                    syncAppSrc(newSrc);// 会同步一份
                }
                else if (apps.length < 3)
                    throw new IOException("安装源目录" + newSrc + "存在,但目录下安装源太少:" + apps);
                else {
                    boolean haveIns = false;
                    for (File file : apps) {
                        if (file.getName().equals("installer")) {
                            haveIns = true;
                            break;
                        }
                    }
                    if (!haveIns)
                        throw new IOException("安装源目录" + newSrc + "存在,但目录下没有installer安装包");
                }
                AppRolePO paasman = master.zkAppsTracker.getAppPo("paasman");
                if (paasman != null && !paasman.version.trim().isEmpty()) {
                    DeployServlet.writeDeployLog(pushThread, "重新 run paasman容器:" + newSrc);
                    // On each host, sed rewrites the old path to the new one in the paasman run
                    // script, then the container is removed, rerun and listed.
                    String paasRun = "sed -i -e " + shellQuote("s|" + sedRegexEscape(oldSrc) + "|" + sedReplacementEscape(newSrc) + "|") + " ${APP_BASE}/install/paasman/paasman-" + paasman.version + "-run.sh" + " \n "
                        + "docker rm -f paasman-`hostname` \n ${APP_BASE}/install/paasman/paasman-" + paasman.version + "-run.sh"
                        + " \n docker ps -a|grep paasman-`hostname` ";
                    DeploySshCmd.execClusterCmd(master.zkClusterNodeTracker.getHostPos(), paasRun, 3);
                    DeployServlet.writeDeployLog(pushThread, "完成切换安装源目录, paasman 已重新run， 请检查。");
                }
                else {
                    DeployServlet.writeDeployLog(pushThread, "完成切换安装源目录, paasman未正确安装,不需要重新run容器");
                    LogUtils.warn("完成切换安装源目录, paasman未正确安装,不需要重新run容器");
                }
            }
            catch (Throwable e) {
                // Any failure is logged and also pushed to the web deploy log with its full stack
                // trace.
                LogUtils.error("变更切换安装源目录后,重新设置paasman容器失败", e);
                DeployServlet.writeDeployLog(pushThread, "变更切换安装源目录后,重新设置paasman容器失败:" + StringUtils.printStackTrace(e));
            }
            finally {
                if (locked)
                    ServiceReqHandler.resRuuning();
            }
        }
    }

    @Override
    public void nodeDeleted() {
        gobalConfig.clear();
    }

    public void updateToZk() {
        JsonZkSerializer.updateZkData(ZkConstant.GOBAL_PATH, gobalConfig, 1);
    }

    public void updateToZk(Map<String, Object> gobalConfig) {
        JsonZkSerializer.updateZkData(ZkConstant.GOBAL_PATH, gobalConfig, 1);
    }

    /**
     * Converts the PO to the global map before writing it.
     */
    public void updateToZk(ClusterConfigPo clusterConfig) {
        JsonZkSerializer.updateZkData(ZkConstant.GOBAL_PATH, ClusterConfigPoZkSerializer.parseGobalConfig(clusterConfig), 1);
    }

    /**
     * Returns appName.PRODUCT_DOMAIN when INSTALL_DNS parses as true, for example
     * web.cluster.local; otherwise it returns null.
     */
    public String getAppDemoain(String appName) {
        String INSTALL_DNS = master.deployExec.clusterConfig.env.get("INSTALL_DNS");
        if (INSTALL_DNS != null && Convert.toBool(INSTALL_DNS)) {
            return appName + "." + master.deployExec.clusterConfig.env.get("PRODUCT_DOMAIN");
        }
        return null;
    }
}
