package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;
import org.apache.commons.lang.StringUtils;

/**
 * 安装应用程序,配置
 */
public class InstallClusterApp extends ExecClusterOrder {


    /**
     * 扩容配置了扩容信息的应用
     *
     * @param appName 仅扩容该应用,为空时扩容全部
     * @throws IOException
     */
    public void expandAPP(String appName) throws IOException {

        Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();

        Map<String, com.ixnevex.jcg.sobeyhive.install.ssh.SshClient> _sshClient = new HashMap<String, com.ixnevex.jcg.sobeyhive.install.ssh.SshClient>();

        try {

            // 远程的应用安装包目录
            String remoteDestAppDir = clusterConfig.appInstallAppPath;

            for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
                UserAppExpandRolePO appExpand = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);

                if (appExpand == null) {
                    continue;
                }

                if (appName != null && !(appName.equals(appPo.appName))) {
                    continue;
                }

                int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
                if ((appType & 1) == 1) {


                    //组装集群列表,记录到 conf/servers文件

                    String hostListStr = "";
                    String _hostSpaceStr = "";
                    for (String _hostName : appPo.hosts) {
                        hostListStr = (hostListStr + _hostName + "\n");
                        _hostSpaceStr = (_hostSpaceStr + "," + _hostName);
                    }
                    final String hostSpaceStr = _hostSpaceStr.substring(1);


                    for (final String hostName : appPo.hosts) {
                        String command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                                         "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                        this.sshClient.get(hostName).run(command);

                        command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                        this.sshClient.get(hostName).run(command);


                        ClusterConfigPo.HostPO host = this.clusterConfig.clusterHostNameMaps.get(hostName);
                        IFileTransfer ftp = sftp.get(host.hostName);
                        if (ftp == null) {
                            ftp = DeployExec.getFtpClient(host);
                            sftp.put(host.hostName, ftp);
                        }

                        //生成并上传配置文件
                        String localTempDir = SysConfig.getTempDir();
                        if (!this.master.serviceIsInited() && appPo.config != null) {
                            for (String confFileName : appPo.config.keySet()) {
                                String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                localTmpFile = localTempDir + File.separator + localTmpFile + "." + host.hostName;

                                LogUtils.info(LangConfig.getMsg("应用", 66) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 67) + confFileName + "==>" + localTmpFile);

                                String centent = appPo.config.get(confFileName);
                                centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

                                LogUtils.info(LangConfig.getMsg("应用[", 68) + appPo.appName + LangConfig.getMsg("] 主机[", 69) + host.hostName + LangConfig.getMsg("]配置文件：", 70) + confFileName
                                              + LangConfig.getMsg(" 内容：", 71) + centent);

                                localTmpFile = SysConfig.writeAppConfigFile(this.clusterConfig, appPo, localTmpFile, centent);

                                LogUtils.info(LangConfig.getMsg("应用", 72) + appPo.appName + LangConfig.getMsg("结束生成配置文件:", 73) + confFileName + "==>" + localTmpFile);

                                confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                                confFileName = confFileName.replace("${INSTALL_BASE}", this.clusterConfig.appInstallBasePath);
                                confFileName = confFileName.replace("${APP_BASE}", this.clusterConfig.appInstallAppPath);

                                String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                                int res = this.sshClient.get(hostName).run("mkdir -p " + remoteDir);

                                LogUtils.info(LangConfig.getMsg("主机[", 74) + host.hostName + LangConfig.getMsg("]上传配置文件:", 75) + localTmpFile + "==>" + confFileName);

                                boolean upres = ftp.uploadFile(localTmpFile, confFileName, 0);
                                if (upres == false) {
                                    throw new IOException(LangConfig.getMsg("主机[", 76) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 77) + localTmpFile + "==>" + confFileName);
                                }
                                command = "chmod +x -R " + remoteDir + " \n"
                                          + " chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                res = this.sshClient.get(hostName).run(command);
                                if (res != 0) {
                                    throw new IOException(LangConfig.getMsg("主机[", 78) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 79) + command);
                                }
                                new File(localTmpFile).delete();
                            }
                        }

                        if (appExpand.config != null) {
                            for (String confFileName : appExpand.config.keySet()) {
                                String fileName = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                fileName = localTempDir + File.separator + fileName;

                                LogUtils.info(LangConfig.getMsg("应用", 80) + appPo.appName + LangConfig.getMsg("开始生成扩容配置文件:", 81) + confFileName + "==>" + fileName);

                                LogUtils.info(LangConfig.getMsg("应用[", 82) + appPo.appName + LangConfig.getMsg("]扩容配置文件：", 83) + confFileName
                                              + LangConfig.getMsg(" 内容：", 84) + appExpand.config.get(confFileName));

                                //填充ip,hostname
                                String centent = appExpand.config.get(confFileName);
                                centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

                                String localTempFile = SysConfig.writeAppConfigFile(this.clusterConfig, appPo, fileName, centent);

                                LogUtils.info(LangConfig.getMsg("应用", 85) + appPo.appName + LangConfig.getMsg("结束生成扩容配置文件:", 86) + confFileName + "==>" + localTempFile);

                                confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                                confFileName = confFileName.replace("${INSTALL_BASE}", this.clusterConfig.appInstallBasePath);
                                confFileName = confFileName.replace("${APP_BASE}", this.clusterConfig.appInstallAppPath);

                                String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                                this.sshClient.get(hostName).run("mkdir -p " + remoteDir);


                                LogUtils.info(LangConfig.getMsg("主机[", 87) + hostName + LangConfig.getMsg("]上传配置文件:", 88) + localTempFile + "==>" + confFileName);

                                boolean upres = ftp.uploadFile(localTempFile, confFileName, 0);
                                if (upres == false) {
                                    throw new IOException(LangConfig.getMsg("主机[", 89) + hostName + LangConfig.getMsg("]上传配置文件失败.", 90) + localTempFile + "==>" + confFileName);
                                }
                                command = "chmod +x -R " + remoteDir + " \n"
                                          + " chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                this.sshClient.get(hostName).run(command);

                            }
                        }
                    }  //for 以上为 设置conf/serverss


                    SshRunResult runRes = new SshRunResult() ;
                    List<SshRunEnable> runs = new ArrayList<SshRunEnable>(appPo.hosts.size());

                    for (final String hostName : appExpand.hosts) { //仅在新加入的机器上安装
                        SshRunEnable runEnable  = new SshRunEnable(runRes,hostName){

                            @Override
                            public void exec() throws Throwable {
                                ClusterConfigPo.HostPO host = InstallClusterApp.this.clusterConfig.clusterHostNameMaps.get(this.hostName);
                                IFileTransfer ftp = sftp.get(host.hostName);
                                if (ftp == null) {
                                    ftp = DeployExec.getFtpClient(host);
                                    sftp.put(host.hostName, ftp);
                                }

                                String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                                String envFile = "/etc/profile.d/" + appPo.appName + ".sh ";
                                String APP_USER = appPo.appName + "_user";

                                String command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                                                 "\nexport PATH=$PATH:$" + APP_NAME + "/sbin  " +
                                                 "\nexport " + APP_USER + "=" + appPo.installUser + " ' > " + envFile +
                                                 "\n chown " + appPo.installUser + ":root " + envFile + "\n chmod 664 " + envFile;
                                InstallClusterApp.this.sshClient.get(hostName).run(command);

                                InstallClusterApp.this.sshClient.get(hostName).run("rm -rf " + InstallClusterApp.this.clusterConfig.appInstallAppPath + "/install/" + appPo.appName + "/" + appPo.appName + "-" + "*" + appPo.version + "*-run.sh");

                                command = ". $APP_BASE/install/funs.sh ; " +
                                          "addEnvApp " + appPo.appName;
                                InstallClusterApp.this.sshClient.get(hostName).run(command, null, false);

                                //上传安装包,没有拷贝过来的话,从master上COPY一份
                                String pkgFile = appPo.versionFileMaps.get(appPo.version);
                                SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                                if (appPkgFile == null || !appPkgFile.exists()) {
                                    throw new IOException(LangConfig.getMsg("应用[", 91) + appPo.appName + ":" + appPo.version + LangConfig.getMsg("]安装文件不存在：", 92) + pkgFile);
                                }

                                File localFile = appPkgFile.getLocalFile();
                                String appFileName = localFile.getName();
                                String remoteFile = remoteDestAppDir + "/" + appFileName;

                                //app_home 特殊
                                if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
                                    remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
                                }

                                String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
                                if (File.separator.equals("\\")) {
                                    appBase = appBase.substring(2).replaceAll("\\\\", "/");
                                }

                                LogUtils.info(LangConfig.getMsg("主机[", 93) + host.hostName + LangConfig.getMsg("]上传安装文件:", 94) + localFile + "==>" + remoteFile);

                                boolean upres = false;

                                //如果可以通过SSH 在对端ssh上面执行SSH 命令,效率要高一些
                                command = "scp " + InstallClusterApp.this.master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
                                if (File.separator.equals("\\") || InstallClusterApp.this.sshClient.get(host.hostName).run(command) != 0) {
                                    upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
                                    if (upres == false) {
                                        throw new IOException(LangConfig.getMsg("主机[", 95) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 96) + localFile + "==>" + remoteFile);
                                    }
                                }

                                //解压并校验
                                command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
                                int res = InstallClusterApp.this.sshClient.get(this.hostName).run(command);
                                if (res != 0) {
                                    throw new IOException(LangConfig.getMsg("主机[", 97) + host.hostName + LangConfig.getMsg("]解压安装包.", 98));
                                }

                                res = InstallClusterApp.this.sshClient.get(this.hostName).run(InstallClusterApp.this.clusterConfig.appInstallAppPath + "/install/md5_check.sh \"" + appPo.appHome + "\"");
                                if (res != 0) {
                                    throw new IOException(LangConfig.getMsg("主机[", 101) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 102));
                                }


                                //生成并上传配置文件
                                String localTempDir = SysConfig.getTempDir();
                                if (!InstallClusterApp.this.master.serviceIsInited() && appPo.config != null) {
                                    for (String confFileName : appPo.config.keySet()) {
                                        String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                        localTmpFile = localTempDir + File.separator + localTmpFile + "." + host.hostName;

                                        LogUtils.info(LangConfig.getMsg("应用", 66) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 67) + confFileName + "==>" + localTmpFile);

                                        String centent = appPo.config.get(confFileName);
                                        centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                        centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

                                        LogUtils.info(LangConfig.getMsg("应用[", 68) + appPo.appName + LangConfig.getMsg("] 主机[", 69) + host.hostName + LangConfig.getMsg("]配置文件：", 70) + confFileName
                                                      + LangConfig.getMsg(" 内容：", 71) + centent);

                                        localTmpFile = SysConfig.writeAppConfigFile(InstallClusterApp.this.clusterConfig, appPo, localTmpFile, centent);

                                        LogUtils.info(LangConfig.getMsg("应用", 72) + appPo.appName + LangConfig.getMsg("结束生成配置文件:", 73) + confFileName + "==>" + localTmpFile);

                                        confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                                        confFileName = confFileName.replace("${INSTALL_BASE}", InstallClusterApp.this.clusterConfig.appInstallBasePath);
                                        confFileName = confFileName.replace("${APP_BASE}", InstallClusterApp.this.clusterConfig.appInstallAppPath);

                                        String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                                        res = InstallClusterApp.this.sshClient.get(this.hostName).run("mkdir -p " + remoteDir);

                                        LogUtils.info(LangConfig.getMsg("主机[", 74) + host.hostName + LangConfig.getMsg("]上传配置文件:", 75) + localTmpFile + "==>" + confFileName);

                                        upres = ftp.uploadFile(localTmpFile, confFileName, 0);
                                        if (upres != true) {
                                            throw new IOException(LangConfig.getMsg("主机[", 76) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 77) + localTmpFile + "==>" + confFileName);
                                        }
                                        command = "chmod +x -R " + remoteDir + " \n"
                                                  + " chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                        res = InstallClusterApp.this.sshClient.get(this.hostName).run(command);
                                        if (res != 0) {
                                            throw new IOException(LangConfig.getMsg("主机[", 78) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 79) + command);
                                        }
                                        new File(localTmpFile).delete();
                                    }
                                }


                                if (appExpand.config != null) {
                                    for (String confFileName : appExpand.config.keySet()) {
                                        String fileName = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                        fileName = localTempDir + File.separator + fileName;

                                        LogUtils.info(LangConfig.getMsg("应用", 80) + appPo.appName + LangConfig.getMsg("开始生成扩容配置文件:", 81) + confFileName + "==>" + fileName);

                                        LogUtils.info(LangConfig.getMsg("应用[", 82) + appPo.appName + LangConfig.getMsg("]扩容配置文件：", 83) + confFileName
                                                      + LangConfig.getMsg(" 内容：", 84) + appExpand.config.get(confFileName));

                                        //填充ip,hostname
                                        String centent = appExpand.config.get(confFileName);
                                        centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                        centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

                                        String localTempFile = SysConfig.writeAppConfigFile(InstallClusterApp.this.clusterConfig, appPo, fileName, centent);

                                        LogUtils.info(LangConfig.getMsg("应用", 85) + appPo.appName + LangConfig.getMsg("结束生成扩容配置文件:", 86) + confFileName + "==>" + localTempFile);

                                        confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                                        confFileName = confFileName.replace("${INSTALL_BASE}", InstallClusterApp.this.clusterConfig.appInstallBasePath);
                                        confFileName = confFileName.replace("${APP_BASE}", InstallClusterApp.this.clusterConfig.appInstallAppPath);

                                        String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                                        InstallClusterApp.this.sshClient.get(this.hostName).run("mkdir -p " + remoteDir);


                                        LogUtils.info(LangConfig.getMsg("主机[", 87) + this.hostName + LangConfig.getMsg("]上传配置文件:", 88) + localTempFile + "==>" + confFileName);

                                        upres = ftp.uploadFile(localTempFile, confFileName, 0);
                                        if (upres == false) {
                                            throw new IOException(LangConfig.getMsg("主机[", 89) + this.hostName + LangConfig.getMsg("]上传配置文件失败.", 90) + localTempFile + "==>" + confFileName);
                                        }
                                        command = "chmod +x -R " + remoteDir + " \n"
                                                  + " chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                        InstallClusterApp.this.sshClient.get(this.hostName).run(command);

                                    }
                                }


                                //修改权限
                                command = getPermissionCommand(appPo, 1);
                                res = InstallClusterApp.this.sshClient.get(this.hostName).run(command);
                                if (res != 0) {
                                    throw new IOException(LangConfig.getMsg("主机[", 99) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 100) + command);
                                }

                                //新加入的机器上执行init
                                String sshCmd = appPo.initRule.toString();

                                String expInitRule = appExpand.initRule.toString();
                                if (!expInitRule.isEmpty() || !appExpand.expandType.equals("auto")) {
                                    sshCmd = appExpand.initRule.toString();
                                    if (sshCmd != null && !sshCmd.trim().equals("")) {
                                        throw new ConfigException("config error:app " + appPo.appName
                                                                  + " expand." + appPo.appName + ".expandType!=auto but not config initRule");
                                    }
                                }

                                if (sshCmd != null && !sshCmd.trim().equals("")) {
                                    //添加 机器列表
                                    if (!sshCmd.trim().startsWith("chmod") && !sshCmd.trim().startsWith("cd ")) {
                                        sshCmd += " \"" + StringUtils.join(appPo.hosts, ",") + "\"";
                                        sshCmd += " \"" + StringUtils.join(appExpand.hosts, ",") + "\"";
                                    }
                                    //执行app init 规则
                                    execSshClusterOrder(host, appPo, sshCmd, null);
                                }

                                //执行 安装规则
                                sshCmd = appPo.installRule.toString();

                                String expInstallRule = appExpand.installRule.toString();
                                if (!expInstallRule.isEmpty() || !appExpand.expandType.equals("auto")) {
                                    sshCmd = appExpand.installRule.toString();
                                    if (sshCmd != null && !sshCmd.trim().equals("")) {
                                        throw new ConfigException("config error:app " + appPo.appName
                                                                  + " expand." + appPo.appName + ".expandType!=auto but not config installRule");
                                    }
                                }

                                if (sshCmd == null || sshCmd.trim().equals("")) {

                                    if ((appType & 2) == 2) {
                                        UserClusterRolePO clusterAppPo = InstallClusterApp.this.clusterConfig.configClusterRoleMaps.get(appPo.appName);
                                        sshCmd = clusterAppPo.installRule.toString();
                                        if (sshCmd == null || sshCmd.trim().equals("")) {
                                            throw new IOException(LangConfig.getMsg("主机[", 103) + host.hostName + LangConfig.getMsg("]执行应用", 104) + appPo.appName + LangConfig.getMsg("的安装命令为空，对应集群的安装文件也会空", 105));
                                        } else {
                                            LogUtils.warn(LangConfig.getMsg("主机[", 106) + host.hostName + LangConfig.getMsg("]执行应用", 107) + appPo.appName + LangConfig.getMsg("的安装命令为空,后面将执行集群命令", 108));
                                        }
                                    } else {
                                        throw new IOException(LangConfig.getMsg("主机[", 109) + host.hostName + LangConfig.getMsg("]执行应用", 110) + appPo.appName + LangConfig.getMsg("的安装命令为空", 111));
                                    }

                                } else {
                                    sshCmd += " \"" + StringUtils.join(appPo.hosts, ",") + "\"";
                                    sshCmd += " \"" + StringUtils.join(appExpand.hosts, ",") + "\"";
                                    execSshClusterOrder(host, appPo, sshCmd, _sshClient);
                                }


                                //导出变量
                                if (appPo.exportEnvString != null && !appPo.exportEnvString.equals("")) {
                                    res = InstallClusterApp.this.sshClient.get(host.hostName).run("echo '" + appPo.exportEnvString + "\n' >> " + envFile);
                                    if (res != 0) {
                                        LogUtils.warn(LangConfig.getMsg("主机[", 112) + host.hostName + LangConfig.getMsg("]导出应用[", 113) + appPo.appName + LangConfig.getMsg("]环境变量失败.", 114));
                                    }
                                }

                            }

                        } ;
                        runs.add(runEnable) ;
                    }

                    for(SshRunEnable sshRunEnable:runs){
                        if(((UserAppRolePO)appPo).parallel && runs.size()>1) {
                            this.installExec.execPool.submit(sshRunEnable);
                        }else{
                            sshRunEnable.run();
                        }
                    }
                    int waitTime =0 ;
                    while (runRes.getRes() < appExpand.hosts.size() && runRes.e==null) {
                        ToolUtil.sleep(1000);
                        waitTime ++ ;
                        if(waitTime %10 == 0) {
                            LogUtils.info(LangConfig.getMsg("应用", 115) + appPo.appName + LangConfig.getMsg("扩容安装中 等待 ", 116) + runRes.getRunHost(appExpand.hosts) + LangConfig.getMsg(" 安装完成", 117));
                        }
                    }
                    LogUtils.info(LangConfig.getMsg("完成应用", 118) + appPo.appName + LangConfig.getMsg("安装 删除临时配置文件", 119));

                    if(runRes.e!=null){
                        throw runRes.e ;
                    }
                }

                /*处理集群的情况,更新conf/server */
                boolean isNewApp = (appPo.hosts.size() == appExpand.hosts.size() ? true : false);
                AppRolePO clusterAppPo = null;
                if (appType != 2 && (!isNewApp || (appType & 2) != 2)) {
                    continue;
                }

                /*************************** clsuter bindto app */
                clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);

                String localTempDir = SysConfig.getTempDir();

                int res = 0;

                ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(appExpand.hosts.get(0)); //仅在新加入的机器上安装
                IFileTransfer ftp = sftp.get(host.hostName);
                if (ftp == null) {
                    ftp = DeployExec.getFtpClient(host);
                    sftp.put(host.hostName, ftp);
                }

                //上传安装包,没有拷贝过来的话,从master上COPY一份
                String pkgFile = clusterAppPo.versionFileMaps.get(clusterAppPo.version);
                SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                if (appPkgFile == null || !appPkgFile.exists()) {
                    throw new IOException(LangConfig.getMsg("应用[", 120) + appPo.appName + ":" + appPo.version + LangConfig.getMsg("]安装文件不存在：", 121) + pkgFile);
                }

                File localFile = appPkgFile.getLocalFile();
                String appFileName = localFile.getName();
                String remoteFile = remoteDestAppDir + "/" + appFileName;


                //app_home 比较特殊
                if (!new File(clusterAppPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
                    remoteFile = new File(clusterAppPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
                }

                LogUtils.info(LangConfig.getMsg("主机[", 122) + host.hostName + LangConfig.getMsg("]上传安装文件:", 123) + localFile + "==>" + remoteFile);

                boolean upres = false;

                //如果可以通过SSH 在对端ssh上面执行SSH 命令,效率要高一些
                String command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
                if (File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
                    upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
                    if (upres == false) {
                        throw new IOException(LangConfig.getMsg("主机[", 124) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 125) + localFile + "==>" + remoteFile);
                    }
                }

                String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
                if (File.separator.equals("\\")) {
                    appBase = appBase.substring(2).replaceAll("\\\\", "/");
                }

                //解压
                command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
                res = sshClient.get(host.hostName).run(command);
                if (res != 0) {
                    throw new IOException(LangConfig.getMsg("主机[", 126) + host.hostName + LangConfig.getMsg("]解压安装包失败.", 127));
                }

                //校验
                res = sshClient.get(host.hostName).run(clusterConfig.appInstallAppPath + "/install/md5_check.sh \"" + appPo.appHome + "\"");
                if (res != 0) {
                    throw new IOException(LangConfig.getMsg("主机[", 128) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 129));
                }


                if (!this.master.serviceIsInited() && clusterAppPo.config != null) {

                    for (String confFileName : clusterAppPo.config.keySet()) {
                        String fileName = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                        fileName = localTempDir + File.separator + fileName;

                        LogUtils.info(LangConfig.getMsg("集群应用", 130) + clusterAppPo.appName + LangConfig.getMsg("开始生成配置文件:", 131) + confFileName + "==>" + fileName);

                        LogUtils.info(LangConfig.getMsg("集群应用[", 132) + clusterAppPo.appName + LangConfig.getMsg("]配置文件：", 133) + confFileName
                                      + LangConfig.getMsg(" 内容：", 134) + clusterAppPo.config.get(confFileName));

                        String localTempFile = SysConfig.writeAppConfigFile(clusterConfig, clusterAppPo, fileName, clusterAppPo.config.get(confFileName));
                        LogUtils.info(LangConfig.getMsg("集群应用", 135) + clusterAppPo.appName + LangConfig.getMsg("结束生成配置文件:", 136) + confFileName + "==>" + localTempFile);

                        confFileName = confFileName.replace("${APP_HOME}", clusterAppPo.appHome);
                        confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
                        confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

                        String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                        res = sshClient.get(host.hostName).run("mkdir -p " + remoteDir);

                        LogUtils.info(LangConfig.getMsg("主机[", 137) + host.hostName + LangConfig.getMsg("]上传配置文件:", 138) + localTempFile + "==>" + confFileName);

                        upres = ftp.uploadFile(localTempFile, confFileName, 0);
                        if (upres == false) {
                            throw new IOException(LangConfig.getMsg("主机[", 139) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 140) + localTempFile + "==>" + confFileName);
                        }
                        command = "chown -R " + clusterAppPo.installUser + ":" + clusterAppPo.installUser + " " + remoteDir;
                        res = sshClient.get(host.hostName).run(command);
                        if (res != 0) {
                            throw new IOException(LangConfig.getMsg("主机[", 141) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 142) + command);
                        }
                        new File(localTempFile).delete();  //删除临时文件
                    }
                } else if (clusterAppPo.config == null || clusterAppPo.config.isEmpty()) {
                    LogUtils.info(LangConfig.getMsg("集群应用[", 143) + clusterAppPo.appName + LangConfig.getMsg("]未配置配置文件", 144));
                }

                //处理扩容配置文件
                if (!appExpand.equals(clusterAppPo)) {
                    if (appExpand.config != null) {
                        for (String confFileName : appExpand.config.keySet()) {
                            String fileName = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                            fileName = localTempDir + File.separator + fileName;

                            LogUtils.info(LangConfig.getMsg("应用", 145) + appPo.appName + LangConfig.getMsg("开始生成扩容配置文件:", 146) + confFileName + "==>" + fileName);

                            LogUtils.info(LangConfig.getMsg("应用[", 147) + appPo.appName + LangConfig.getMsg("]扩容配置文件：", 148) + confFileName
                                          + LangConfig.getMsg(" 内容：", 149) + appExpand.config.get(confFileName));

                            String localTempFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, fileName, appExpand.config.get(confFileName));
                            LogUtils.info(LangConfig.getMsg("应用", 150) + appPo.appName + LangConfig.getMsg("结束生成扩容配置文件:", 151) + confFileName + "==>" + localTempFile);

                            confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
                            confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
                            confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

                            String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
                            this.sshClient.get(host.hostName).run("mkdir -p " + remoteDir);

                            LogUtils.info(LangConfig.getMsg("主机[", 152) + host.hostName + LangConfig.getMsg("]上传配置文件:", 153) + localTempFile + "==>" + confFileName);

                            upres = ftp.uploadFile(localTempFile, confFileName, 0);
                            if (upres == false) {
                                throw new IOException(LangConfig.getMsg("主机[", 154) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 155) + localTempFile + "==>" + confFileName);
                            }
                            command = "chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                            this.sshClient.get(host.hostName).run(command);
                        }
                    }
                }


                if (appType == 2) {

                    //组装集群列表,记录到 conf/servers文件

                    String hostListStr = "";
                    String hostSpaceStr = "";
                    for (String _hostName : appPo.hosts) {
                        hostListStr = (hostListStr + _hostName + "\n");
                        hostSpaceStr = (hostSpaceStr + "," + _hostName);
                    }

                    command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                              "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                    this.sshClient.get(host.hostName).run(command);

                    hostSpaceStr = hostSpaceStr.substring(1);

                    /** 设置每台机器的HOST环境变量    **/

                    String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                    String APP_USER = appPo.appName + "_user";
                    String envFile = "/etc/profile.d/" + appPo.appName + ".sh";

                    command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                              "\nexport PATH=$PATH:$" + APP_NAME + "/sbin " +
                              "\nexport " + APP_USER + "=" + appPo.installUser + " ' >" +
                              envFile +
                              "\n chown " + appPo.installUser + ":root " + envFile +
                              "\n chmod 664 " + envFile;
                    for (String _hostName : appPo.hosts) {
                        this.sshClient.get(_hostName).run(command);

                        this.sshClient.get(_hostName).run("rm -rf " + clusterConfig.appInstallAppPath + "/install/" + appPo.appName + "/" + appPo.appName + "-" + "*" + appPo.version + "*-run.sh");

                    }


                    /* 更新配置文件 */

                    command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                              "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                    for (String _hostName : appPo.hosts) {
                        this.sshClient.get(_hostName).run(command);

                        command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                        this.sshClient.get(_hostName).run(command);
                    }

                    //修改权限
                    command = getPermissionCommand(appPo, 1);
                    res = sshClient.get(host.hostName).run(command);
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 126) + host.hostName + LangConfig.getMsg("]改变安装目录权限失败.", 127) + command);
                    }

                }

		/* 执行集群规则 */

                String sshCmd = clusterAppPo.initRule.toString();

                if (!appExpand.expandType.equals("auto")) {
                    sshCmd = appExpand.initRule.toString();
                }
                if (sshCmd != null && !sshCmd.trim().equals("")) {
                    sshCmd += " \"" + StringUtils.join(appPo.hosts, ",") + "\"";
                    sshCmd += " \"" + StringUtils.join(appExpand.hosts, ",") + "\"";
                    //执行集群
                    execSshClusterOrder(host, appPo, sshCmd, null);
                }

                String _sshCmd = appExpand.installRule.toString();
                sshCmd = clusterAppPo.installRule.toString();
                if (!_sshCmd.isEmpty() || !appExpand.expandType.equals("auto")) {
                    sshCmd = appExpand.installRule.toString();
                }
                if (sshCmd == null || sshCmd.trim().equals("")) {
                    throw new IOException(LangConfig.getMsg("主机[", 156) + host.hostName + LangConfig.getMsg("]扩容应用", 157) + clusterAppPo.appName + LangConfig.getMsg("的安装命令为空", 158));
                } else {
                    sshCmd += " \"" + StringUtils.join(appPo.hosts, ",") + "\"";
                    sshCmd += " \"" + StringUtils.join(appExpand.hosts, ",") + "\"";
                    execSshClusterOrder(host, clusterAppPo, sshCmd, _sshClient);
                }
            }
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
