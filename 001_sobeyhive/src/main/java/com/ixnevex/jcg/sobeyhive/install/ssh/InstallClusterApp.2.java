package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;

public class InstallClusterApp extends ExecClusterOrder {

    /**
     * 重新安装或扩容安装 集群中指定应用
     */
    public void reInstallAPP(String hostName, String appName) throws IOException {
        Map<String, IFileTransfer> sftp = new HashMap<>();
        Map<String, SshClient> _sshClient = new HashMap<>();
        try {
            String remoteDestAppDir = clusterConfig.appInstallAppPath;
            for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
                if (appName != null && !appName.equals(appPo.appName)) {
                    continue;
                }
                int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
                if ((appType & 1) == 1) {
                    String hostListStr = "";
                    String hostSpaceStr = "";

                    for (String _hostName : appPo.hosts) {
                        hostListStr += _hostName + "\n";
                        hostSpaceStr += "," + _hostName;
                    }
                    hostSpaceStr = hostSpaceStr.substring(1);
                    String command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                            "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                    sshClient.get(hostName).run(command);
                    command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                    sshClient.get(hostName).run(command);
                    ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);
                    IFileTransfer ftp = sftp.get(host.hostName);
                    if (ftp == null) {
                        ftp = DeployExec.getFtpClient(host);
                        sftp.put(host.hostName, ftp);
                    }

                    //执行主机上的部署任务
                    SshRunResult runRes = new SshRunResult();
                    List<SshRunEnable> runs = new ArrayList<>(appPo.hosts.size());
                    runs.add(new SshRunEnable(runRes, hostName) {
                        @Override
                        public void exec() throws Throwable {
                            ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);
                            IFileTransfer ftp = sftp.get(host.hostName);
                            if (ftp == null) {
                                ftp = DeployExec.getFtpClient(host);
                                sftp.put(host.hostName, ftp);
                            }
                            String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                            String APP_USER = appPo.appName + "_user";
                            String envFile = "/etc/profile.d/" + appPo.appName + ".sh ";
                            String command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                                    "\nexport PATH=$PATH:$" + APP_NAME + "/sbin" +
                                    "\nexport " + APP_USER + "=" + appPo.installUser + " '" +
                                    " > " + envFile +
                                    "\n chown " + appPo.installUser + ":root " + envFile +
                                    "\n chmod 664 " + envFile;
                            sshClient.get(hostName).run(command);
                            String pkgFile = appPo.versionFileMaps.get(appPo.version);
                            SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                            if (appPkgFile == null || !appPkgFile.exists()) {
                                throw new IOException(LangConfig.getMsg("应用[", 15) + appPo.appName + ":" + appPo.version + LangConfig.getMsg("]安装文件不存在：", 16) + pkgFile);
                            }
                            File localFile = appPkgFile.getLocalFile();
                            String appFileName = localFile.getName();
                            String remoteFile = remoteDestAppDir + "/" + appFileName;
                            if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
                                remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
                            }
                            String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
                            if (File.separator.equals("\\")) {
                                appBase = appBase.substring(2).replaceAll("\\\\", "/");
                            }

                            LogUtils.info(LangConfig.getMsg("主机[", 17) + host.hostName + LangConfig.getMsg("]上传安装文件:", 18) + localFile + "==>" + remoteFile);
                            boolean upres = false;
                            command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
                            if (File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
                                upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
                                if (!upres) {
                                    throw new IOException(LangConfig.getMsg("主机[", 19) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 20) + localFile + "==>" + remoteFile);
                                }
                            }

                            command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
                            int res = sshClient.get(hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 21) + host.hostName + LangConfig.getMsg("]解压安装包.", 22));
                            }

                            String localTempDir = SysConfig.getTempDir();
                            if (appPo.config != null) {
                                for (String confFileName : appPo.config.keySet()) {
                                    String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                    localTmpFile = localTempDir + File.separator + localTmpFile + "." + host.hostName;
                                    LogUtils.info(LangConfig.getMsg("应用", 1) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 2) + confFileName + "==>" + localTmpFile);
                                    String centent = appPo.config.get(confFileName);
                                    centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                    centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
                                    LogUtils.info(LangConfig.getMsg("应用[", 3) + appPo.appName + LangConfig.getMsg("] 主机[", 4) + host.hostName + LangConfig.getMsg("]配置文件：", 5) + confFileName + LangConfig.getMsg(" 内容：", 6) + centent);
                                    localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
                                    LogUtils.info(LangConfig.getMsg("应用", 7) + appPo.appName + LangConfig.getMsg("结束生成配置文件:", 8) + confFileName + "==>" + localTmpFile);
                                    confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                                    confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
                                    confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);
                                    String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                                    res = sshClient.get(hostName).run("mkdir -p " + remoteDir);
                                    LogUtils.info(LangConfig.getMsg("主机[", 9) + host.hostName + LangConfig.getMsg("]上传配置文件:", 10) + localTmpFile + "==>" + confFileName);
                                    upres = ftp.uploadFile(localTmpFile, confFileName, 0);
                                    if (!upres) {
                                        throw new IOException(LangConfig.getMsg("主机[", 11) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 12) + localTmpFile + "==>" + confFileName);
                                    }
                                    command = "chmod +x -R " + remoteDir + " \n chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                    res = sshClient.get(hostName).run(command);
                                    if (res != 0) {
                                        throw new IOException(LangConfig.getMsg("主机[", 13) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 14) + command);
                                    }
                                    new File(localTmpFile).delete();
                                }
                            }

                            command = getPermissionCommand(appPo, 0);
                            res = sshClient.get(hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 23) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 24) + command);
                            }
                            res = sshClient.get(hostName).run(clusterConfig.appInstallAppPath + "/install/md5_check.sh " + "\"" + appPo.appHome + "\"");
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 25) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 26));
                            }

                            String sshCmd = appPo.initRule.toString();
                            if (sshCmd != null && !sshCmd.trim().equals("")) {
                                execSshClusterOrder(host, appPo, sshCmd, null);
                            }

                            sshCmd = appPo.reInstallRule.toString();
                            if (sshCmd == null || sshCmd.trim().equals("")) {
                                sshCmd = appPo.installRule.toString();
                            }
                            if (sshCmd != null && !sshCmd.trim().equals("")) {
                                execSshClusterOrder(host, appPo, sshCmd, _sshClient);
                                if(appPo.exportEnvString != null && !appPo.exportEnvString.equals("")){
                                    res = sshClient.get(host.hostName).run("echo '" + appPo.exportEnvString + "\n' >>  " + envFile);
                                    if (res != 0) {
                                        LogUtils.warn(LangConfig.getMsg("主机[", 30) + host.hostName + LangConfig.getMsg("]导出应用[", 31) + appPo.appName + LangConfig.getMsg("]环境变量失败.", 32));
                                    }
                                }
                                return;
                            }
                            throw new IOException(LangConfig.getMsg("主机[", 27) + host.hostName + LangConfig.getMsg("]执行应用", 28) + appPo.appName + LangConfig.getMsg("的安装命令为空", 29));
                        }
                    });
                    for (SshRunEnable sshRunEnable : runs) {
                        if (((UserAppRolePO) appPo).parallel) {
                            installExec.execPool.submit(sshRunEnable);
                        } else {
                            sshRunEnable.run();
                        }
                    }
                    int waitTime = 0;
                    while (runRes.getRes() < 1 && runRes.e == null) {
                        ToolUtil.sleep(1000);
                        waitTime++;
                        if (waitTime % 10 == 0) {
                            LogUtils.info(LangConfig.getMsg("应用", 33) + appPo.appName + LangConfig.getMsg("扩容安装中 等待 ", 34) + hostName + LangConfig.getMsg(" 安装完成", 35));
                        }
                    }
                    LogUtils.info(LangConfig.getMsg("完成应用", 36) + appPo.appName + LangConfig.getMsg("安装 删除临时配置文件", 37));
                    if (runRes.e != null) {
                        throw runRes.e;
                    }

                }

                if (appType == 2) {
                    AppRolePO clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);
                    String localTempDir = SysConfig.getTempDir();
                    int res = 0;
                    ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);
                    IFileTransfer ftp = sftp.get(host.hostName);
                    if (ftp == null) {
                        ftp = DeployExec.getFtpClient(host);
                        sftp.put(host.hostName, ftp);
                    }

                    String pkgFile = clusterAppPo.versionFileMaps.get(clusterAppPo.version);
                    SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                    if (appPkgFile == null || !appPkgFile.exists()) {
                        throw new IOException(LangConfig.getMsg("应用[", 38) + appPo.appName + ":" + appPo.version + LangConfig.getMsg("]安装文件不存在：", 39) + pkgFile);
                    }
                    File localFile = appPkgFile.getLocalFile();
                    String appFileName = localFile.getName();
                    String remoteFile = remoteDestAppDir + "/" + appFileName;
                    if (!new File(clusterAppPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
                        remoteFile = new File(clusterAppPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
                    }

                    LogUtils.info(LangConfig.getMsg("主机[", 40) + host.hostName + LangConfig.getMsg("]上传安装文件:", 41) + localFile + "==>" + remoteFile);
                    boolean upres = false;
                    String command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
                    if (File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
                        upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
                        if (!upres) {
                            throw new IOException(LangConfig.getMsg("主机[", 42) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 43) + localFile + "==>" + remoteFile);
                        }

                    }
                    String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
                    if (File.separator.equals("\\")) {
                        appBase = appBase.substring(2).replaceAll("\\\\", "/");
                    }
                    command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
                    res = sshClient.get(host.hostName).run(command);
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 44) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 45) + command);
                    }

                    res = sshClient.get(hostName).run(clusterConfig.appInstallAppPath + "/install/md5_check.sh " + "\"" + appPo.appHome + "\"");
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 46) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 47));
                    }
                    if (clusterAppPo.config != null) {
                        for (String confFileName : clusterAppPo.config.keySet()) {
                            String fileName = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                            fileName = localTempDir + File.separator + fileName;
                            LogUtils.info(LangConfig.getMsg("集群应用", 48) + clusterAppPo.appName + LangConfig.getMsg("开始生成配置文件:", 49) + confFileName + "==>" + fileName);
                            LogUtils.info(LangConfig.getMsg("集群应用[", 50) + clusterAppPo.appName + LangConfig.getMsg("]配置文件：", 51) + confFileName + LangConfig.getMsg(" 内容：", 52) + clusterAppPo.config.get(confFileName));
                            String localTempFile = SysConfig.writeAppConfigFile(clusterConfig, clusterAppPo, fileName, clusterAppPo.config.get(confFileName));
                            LogUtils.info(LangConfig.getMsg("集群应用", 53) + clusterAppPo.appName + LangConfig.getMsg("结束生成配置文件:", 54) + confFileName + "==>" + localTempFile);
                            confFileName = confFileName.replace("${APP_HOME}", clusterAppPo.appHome);
                            confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
                            confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);
                            String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                            res = sshClient.get(host.hostName).run("mkdir -p " + remoteDir);
                            LogUtils.info(LangConfig.getMsg("主机[", 55) + host.hostName + LangConfig.getMsg("]上传配置文件:", 56) + localTempFile + "==>" + confFileName);
                            upres = ftp.uploadFile(localTempFile, confFileName, 0);
                            if (!upres) {
                                throw new IOException(LangConfig.getMsg("主机[", 57) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 58) + localTempFile + "==>" + confFileName);
                            }
                            command = "chown -R " + clusterAppPo.installUser + ":" + clusterAppPo.installUser + " " + remoteDir;
                            res = sshClient.get(host.hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 59) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 60) + command);
                            }
                            new File(localTempFile).delete();
                        }
                    } else if (clusterAppPo.config == null || clusterAppPo.config.isEmpty()) {
                        LogUtils.info(LangConfig.getMsg("集群应用[", 61) + clusterAppPo.appName + LangConfig.getMsg("]未配置配置文件", 62));
                    }
                    String hostListStr = "";
                    String hostSpaceStr = "";
                    for (String _hostName : appPo.hosts) {//所有的新旧节点
                        hostListStr += _hostName + "\n";
                        hostSpaceStr += "," + _hostName;
                    }
                    hostSpaceStr = hostSpaceStr.substring(1);
                    String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                    String APP_USER = appPo.appName + "_user";
                    String envFile = "/etc/profile.d/" + appPo.appName + ".sh";
                    command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                            " \nexport PATH=$PATH:$" + APP_NAME + "/sbin" +
                            "\nexport " + APP_USER + "=" + appPo.installUser + " '" +
                            " > " + envFile +
                            "\n chown " + appPo.installUser + ":root " + envFile +
                            "\n chmod 664 " + envFile;

                    for (String _hostName : appPo.hosts) {//所有的新旧节点
                        sshClient.get(_hostName).run(command);
                    }
                    command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                            "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                    sshClient.get(hostName).run(command);//自己节点的servers
                    for (String _hostName : appPo.hosts) {//所有的新旧节点
                        command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                        sshClient.get(_hostName).run(command);
                    }
                    command = getPermissionCommand(appPo, 0);
                    res = sshClient.get(host.hostName).run(command);
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 44) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 45) + command);
                    }

                    String sshCmd = clusterAppPo.initRule.toString();
                    if (sshCmd != null && !sshCmd.trim().equals("")) {
                        sshCmd += " \"" + hostName + "\" ";
                        execSshClusterOrder(host, appPo, sshCmd, null);
                    }

                    sshCmd = clusterAppPo.reInstallRule.toString();
                    if (sshCmd == null || sshCmd.trim().equals("")) {
                        sshCmd = clusterAppPo.installRule.toString();
                    }
                    if (sshCmd == null || sshCmd.trim().equals("")) {
                        throw new IOException(LangConfig.getMsg("主机[", 63) + host.hostName + LangConfig.getMsg("]恢复应用", 64) + clusterAppPo.appName + LangConfig.getMsg("的安装命令为空", 65));
                    }
                    sshCmd += " \"" + hostName + "\" ";
                    execSshClusterOrder(host, clusterAppPo, sshCmd, _sshClient);
                }
            }
            String othHost = "";
            for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
                if (!host.hostName.equals(hostName)) {
                    othHost = host.hostName;
                }
            }
            String etcDir = SysConfig.getHostEtcDir();
            sshClient.get(hostName).run("mkdir -p " + new File(etcDir).getParent());
            sshClient.get(hostName).run("scp -r " + othHost + ":" + etcDir + " " + new File(etcDir).getParent());
        } catch (Throwable e) {
            throw new IOException(e);
        } finally {
            for (String host : sftp.keySet()) {
                IFileTransfer ftp = sftp.get(host);
                if (ftp != null) {
                    try {
                        ftp.close();
                    } catch (Throwable e) {

                    }
                }
            }
            ClusterSshConfig.closeSsh(_sshClient);
        }
    }

}
