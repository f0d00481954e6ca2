/*
 * Prepares one cluster host over SSH. It uploads the local install bin folder to the cluster's
 * application path, makes it executable and sets the host name. For hosts that are selected, it
 * then runs an optional yum install, uploads each listed package file to the install temp
 * directory, installs each one with rpm and deletes the uploaded rpm files. The FTP and SSH
 * clients come from maps keyed by host name that are shared with the caller. An FTP client is
 * created and cached when the map has none for this host.
 */
package com.ixnevex.jcg.sobeyhive.install;

import com.jcraft.jsch.ChannelExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;

/**
 * The work runs in exec(), which the SshRunEnable base calls with the result object and key given
 * to the constructor.
 */
class InstallExecClosure4 extends SshRunEnable {
    /**
     * A null list selects every host. Otherwise only host names in the list get the full setup.
     */
    private final List hostLists;
    private final ClusterConfigPo.HostPO host;
    /**
     * A shared cache of FTP clients keyed by host name. It is filled lazily in exec(), so later
     * tasks for the same host reuse the client.
     */
    private final Map sftpMap;
    private final ClusterConfigPo clusterConfig;
    /**
     * Precondition: this map must already hold an SshClient under host.hostName, because each run
     * call casts the looked-up value and uses it directly.
     */
    private final Map sshClientMap;
    /**
     * Local paths of the package files. When it is null or empty, exec() returns right after the
     * yum step.
     */
    private final List plFiles;
    InstallExecClosure4(SshRunResult result, String key, List hostLists, ClusterConfigPo.HostPO host, Map sftpMap, ClusterConfigPo clusterConfig,
                        Map sshClientMap, List plFiles) {
        super(result, key);
        this.hostLists = hostLists;
        this.host = host;
        this.sftpMap = sftpMap;
        this.clusterConfig = clusterConfig;
        this.sshClientMap = sshClientMap;
        this.plFiles = plFiles;
    }

    @Override
    public void exec() throws Throwable {
        // On the master, unselected hosts are skipped before anything is uploaded.
        if (DaemonMaster.master.isMaster()) {
            if (hostLists != null && !hostLists.contains(host.hostName)) {
                // 不在传入的配置列表中,不需要配置
                return;
            }
        }
        IFileTransfer ftp = (IFileTransfer) sftpMap.get(host.hostName);
        if (ftp == null) {
            ftp = DeployExec.getFtpClient(host);
            sftpMap.put(host.hostName, ftp);
        }
        String remoteDestAppDir = clusterConfig.appInstallAppPath;
        // The local source is <install home>/bin/install. Its contents land in
        // <appInstallAppPath>/install on the remote host.
        String installBin = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install";
        LogUtils.info("主机[" + host.hostName + "]" + "上传安装目录:" + installBin + "==>" + remoteDestAppDir + "/install");
        ftp.uploadFolder(installBin, remoteDestAppDir + "/install", null, 0);
        ((SshClient) sshClientMap.get(host.hostName)).run("chmod +x -R " + remoteDestAppDir + "/install");
        ((SshClient) sshClientMap.get(host.hostName)).run("hostname " + host.hostName);

        // This check only changes the outcome off the master. There an unselected host still gets
        // the upload, chmod and hostname steps, but no yum or rpm work.
        if (hostLists != null && !hostLists.contains(host.hostName)) {
            LogUtils.info(LangConfig.getMsg("主机[", 20) + host.hostName + LangConfig.getMsg("]不在指定配置列表中,不需要初始化", 21));
            return;
        }
        // yum安装
        if (clusterConfig.yumInstallPlugins != null && !clusterConfig.yumInstallPlugins.equals("")) {
            // The yum exit status is not examined, so a failed yum install does not stop the rpm
            // steps.
            String yumInstallCmd = "yum install -y " + clusterConfig.yumInstallPlugins;
            LogUtils.info("[" + host.hostName + "]运行yum安装命令，不判断结果: " + yumInstallCmd);
            ((SshClient) sshClientMap.get(host.hostName)).run(yumInstallCmd);
        }
        // 安装redhat系列需要用到的软件
        if (plFiles == null || plFiles.isEmpty()) {
            return;
        }
        LogUtils.info("上传文件到主机[" + host.hostName + "] 文件列表：" + plFiles);
        // Every file is uploaded before any rpm runs. The first failed upload throws IOException,
        // so no package gets installed.
        for (String plFile : (List<String>) plFiles) {
            // Only the base name is kept. For example, /pkgs/x.rpm goes to <installTempDir>/x.rpm,
            // so two files with the same name overwrite each other.
            String remoteFile = clusterConfig.installTempDir + "/" + new File(plFile).getName();
            boolean upres = ftp.uploadFile(plFile, remoteFile, 0);
            if (!upres) {
                throw new IOException("上传文件到主机[" + host.hostName + "]失败 " + plFile + "==>" + remoteFile);
            }
        }

        for (String plFile : (List<String>) plFiles) {

            String pakgName = new File(plFile).getName();
            String remotePath = clusterConfig.installTempDir + "/" + pakgName;
            ((SshClient) sshClientMap.get(host.hostName)).run("rpm -ivhU --nodeps --replacepkgs " + remotePath, new SshClient.SshClientExec() {

                /**
                 * 结束调用
                 * @param ch
                 * @return
                 */
                @Override
                public int end(ChannelExec ch) throws IOException {
                    super.end(ch);
                    LogUtils.info(host.ip + ":安装软件包 " + pakgName + " 返回:" + res);
                    // The exit code is read after super.end(ch). 0 is logged as installed, and 1
                    // and 127 are both logged as already installed. Any other code is only logged
                    // by the line above. The code is returned unchanged.
                    if (res == 0) {
                        LogUtils.info(host.ip + ":软件包 " + pakgName + " 安装成功");
                    } else if (res == 1) {
                        LogUtils.info(host.ip + ":软件包 " + pakgName + " 已经安装");
                    } else if (res == 127) {
                        LogUtils.info(host.ip + ":软件包 " + pakgName + " 已经安装");
                    }
                    return res;
                }

                /**
                 * 执行回调,打印执行记录
                 * @param s
                 */
                @Override
                public void call(String s) {
                    // Each output line of the rpm command is logged, prefixed with the host IP.
                    LogUtils.info(host.ip + ":" + s);
                }
            });
        }
        ((SshClient) sshClientMap.get(host.hostName)).run("rm -rf " + clusterConfig.installTempDir + "/*.rpm");
    }
}
