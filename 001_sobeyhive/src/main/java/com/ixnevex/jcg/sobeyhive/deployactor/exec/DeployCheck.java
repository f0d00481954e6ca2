/*
 * On hosts whose path separator is "/" and whose master runs as a deployactor service, starts one
 * daemon thread. Every 2 s the thread looks in the install backup directory for the uploaded files
 * init.cfg, cluster.cfg and install.cache.<dayNo>. Once all three exist, it waits 120 s, stops the
 * master and exits the JVM. startDeployCheck clears those files right after starting the thread,
 * removing any left from earlier installs.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * 检测安装配置文件是否已上传，存在时等待后退出进程
 */
public class DeployCheck extends HasThread {
    /**
     * A non-null value means the checker was already started, so later calls start nothing.
     */
    static DeployCheck deployCheck = null;
    static boolean allInstall = false;

    /**
     * Returns false when there is no master or it is not a deployactor service. Otherwise it
     * returns true, even when no thread is started because the separator is not "/" or a checker
     * already exists.
     */
    public static boolean startDeployCheck() throws IOException {
        DaemonMaster master = DaemonMaster.master;
        if (master == null) {
            return false;
        }
        if (!master.isDeployactorService) {
            return false;
        }
        if (deployCheck == null && File.separator.equals("/")) {
            LogUtils.info("开始安装完成检测线程");
            String JAVA_HOME = System.getenv("JAVA_HOME");
            if (JAVA_HOME != null && !JAVA_HOME.startsWith("/usr/local/jdk")) {
                LogUtils.info("使用已安装过的主机重装 JAVA_HOME=" + JAVA_HOME);
            }
            deployCheck = new DeployCheck();
            deployCheck.setDaemon(true).setName("deployCheck");
            deployCheck.start();
            clearInstallConfig();
        }
        return true;
    }

    static void clearInstallConfig() throws IOException {
        if (File.separator.equals("/")) {
            String cahceDir = ClusterConfigPo.InstallHostCfgBackDir;
            String initFile = cahceDir + "/init.cfg";
            String clsFile = cahceDir + "/cluster.cfg";
            if (new File(initFile).exists()) {
                new File(initFile).delete();
            }
            if (new File(clsFile).exists()) {
                new File(clsFile).delete();
            }
            // The root shell command removes the same two files and every install.cache* file,
            // whatever its day suffix.
            DeployExec.localExecCommand("root", null, new String[] { "rm -rf " + initFile + " " + clsFile + " " + cahceDir + "/install.cache*" });
        }
    }

    @Override
    public void run() {
        if (!File.separator.equals("/")) {
            return;
        }
        DaemonMaster master = DaemonMaster.master;
        String cahceDir = ClusterConfigPo.InstallHostCfgBackDir;
        String initFile = cahceDir + "/init.cfg";
        String clsFile = cahceDir + "/cluster.cfg";
        // Only the cache file carrying the suffix from InstallConstant.getDayNo() counts as
        // uploaded.
        String installCacheFile = cahceDir + File.separator + "install.cache" + "." + InstallConstant.getDayNo();
        while (!master.stopped) {
            // Exceptions are swallowed so polling continues until master.stopped is set.
            try {
                if (new File(initFile).exists() && new File(clsFile).exists() && new File(installCacheFile).exists()) {
                    LogUtils.info("安装配置文件存在,等待120s后退出进程");
                    ToolUtil.sleep(120000);
                    master.stopby("安装配置文件已经上传，退出程序.");
                    System.exit(0);
                }
            } catch (Throwable throwable) {
            } finally {
                // Sleeps 2 s on every pass, including after an exception.
                ToolUtil.sleep(2000);
            }
        }
    }
}
