package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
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
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import org.apache.commons.lang.StringUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.SyncConfigFile;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 安装应用程序,配置
 */
public class InstallClusterApp extends ExecClusterOrder {
	/**
	 * 生成应用目录创建、属主及权限设置的 shell 命令；非安装类型时只清理日志目录
	 * @param appPo 应用角色
	 * @param command 操作类型，0 和 1 为安装
	 * @return shell 命令文本
	 */
	String getPermissionCommand(AppRolePO appPo, int command) {
		// Starts empty, but the install branch reassigns it instead of appending, so only the
		// log-cleanup branch builds on this initial value.
		String sb="";
		
		// Every path placed in the command passes through shellQuote, so an application name or
		// base path containing spaces or quotes stays a single shell word. The log directory is
		// appInstallLogsPath/appName in both branches.
		String logDir=shellQuote(clusterConfig.appInstallLogsPath+"/"+appPo.appName);
		// Any command value other than 0 or 1 selects the cleanup branch; upgradAPP passes 2. The
		// two rm lines clear files one and two levels below the log directory and discard their
		// errors. The trailing "; ls -l" sits on the same line as the last rm, so the exit status
		// the caller sees is that of ls, which is zero whenever the directory exists after mkdir
		// -p.
		if(command!=0&&command!=1){
			sb+="mkdir -p "+logDir;
			sb+="\nrm -f "+logDir+"/* 2>/dev/null ";//删除日志目录中文件
			sb+="\nrm -f "+logDir+"/*/* 2>/dev/null ";//删除子目录中文件
			sb+="; ls -l "+logDir;
		}else{
			// Quoted once here and reused below; owner becomes a single word such as 'demo:demo'
			// when installUser is demo.
			String appHome=shellQuote(appPo.appHome);
			String owner=shellQuote(appPo.installUser+":"+appPo.installUser);
			String dataDir=shellQuote(clusterConfig.appInstallDataPath+"/"+appPo.appName);
			// The execute bit under appHome is set first, then the data and log directories are
			// created, and only after that can the chown and chmod lines reach them.
			sb="chmod +x -R "+appHome;
			//创建各目录
			sb+=" \nmkdir -p " +dataDir+" "+logDir;
			// In the second chown the asterisk sits outside the quotes, so the remote shell still
			// globs it: '/base/demo'* matches every entry in appInstallBasePath whose name starts
			// with the application name, such as versioned directories. The data and log
			// directories themselves get non-recursive ownership.
			sb+="\n chown -R "+owner+" "+appHome+" \n" +
					"chown -R "+owner+" "+shellQuote(clusterConfig.appInstallBasePath+"/"+appPo.appName)+"* \n" +
					"chown "+owner+" "+dataDir+" "+logDir;
			// Mode 1777 makes the log tree writable by all users with the sticky bit, so each user
			// can delete only their own files there. Under appHome only the top-level entries get
			// this mode, because the glob again sits outside the quotes, and the data directory
			// gets it without recursion.
			sb+="\nchmod 1777 -R "+logDir+" \n chmod 1777 "+appHome+"/* "+" "+dataDir;
			
			// The per-application directory under appInstallBasePath/install is handed to the
			// install user recursively.
			sb+="\n chown -R "+owner+" "+shellQuote(clusterConfig.appInstallBasePath+"/install/"+appPo.appName)+" \n";
			
			// The log directory is emptied at the end of an install for every application except
			// one named installer, whose existing logs are left in place.
			if(!"installer".equals(appPo.appName)){
				sb+="rm -rf "+logDir+"/*";
			}
		}
		
		return sb;
	}
	/**
	 * Wraps the value in single quotes and turns each embedded quote into a close quote, a
	 * backslash-escaped quote and a reopening quote, so ab'c becomes 'ab'\''c' and the shell reads
	 * it back unchanged. String.valueOf turns null into the text null, giving 'null'.
	 */
	private static String shellQuote(String value) {
		return "'"+String.valueOf(value).replace("'", "'\\''")+"'";
	}
	/**
	 * Only hands installExec to the superclass. The fields clusterConfig, sshClient, master and
	 * installExec, which every method here reads, are not declared in this class and so come
	 * through ExecClusterOrder.
	 */
	public InstallClusterApp(InstallExec installExec) {
		super(installExec);
	}


    /**
     * 重新安装或扩容安装 集群中指定应用
     */
    public void reInstallAPP(String hostName, String appName) throws IOException {
        // Holds one file-transfer client per host name. Each is opened on first use and reused by
        // later steps and by the task below, which shares this map, and all entries are closed in
        // the finally block.
        Map<String, IFileTransfer> sftp = new HashMap<>();
        // Collects the extra SSH sessions that execSshClusterOrder may open for install rules;
        // ClusterSshConfig.closeSsh releases them at the end. The init rule calls pass null
        // instead of this map.
        Map<String, SshClient> _sshClient = new HashMap<>();
        try {
            String remoteDestAppDir = clusterConfig.appInstallAppPath;
            // Applications are processed in the configured order. A null appName reinstalls every
            // application on the given host; otherwise only the matching one is reinstalled.
            for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
                if (appName != null && !appName.equals(appPo.appName)) {
                    continue;
                }
                // The type is an unboxed Integer, so an application with no entry raises a
                // NullPointerException that the outer catch wraps in IOException. Bit 1 set (types
                // 1 or 3) selects the per-host path below, while only the exact value 2 selects
                // the cluster path further down, so type 3 takes just the per-host path here.
                int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
                if ((appType & 1) == 1) {
                    // Builds two lists from all hosts of the application: hosts n1 and n2 give one
                    // name per line for conf/servers, and ",n1,n2", whose leading comma
                    // substring(1) then drops to leave n1,n2. An empty host list makes that
                    // substring call throw.
                    String hostListStr = "";
                    String hostSpaceStr = "";

                    for (String _hostName : appPo.hosts) {
                        hostListStr += _hostName + "\n";
                        hostSpaceStr += "," + _hostName;
                    }
                    hostSpaceStr = hostSpaceStr.substring(1);
                    // conf/servers and the hosts export are written only on the host being
                    // reinstalled; the other hosts keep their own copies.
                    String command = "mkdir -p  " + appPo.appHome + "/conf\n" +
                            "echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
                    sshClient.get(hostName).run(command);
                    // The export is appended with >>, so each reinstall adds another appName_hosts
                    // line to app_hosts.sh, and when the file is sourced the last line wins.
                    command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                    sshClient.get(hostName).run(command);
                    // A host name missing from clusterHostNameMaps gives null here and fails at
                    // host.hostName. The client opened now is the one the task below finds under
                    // the same key.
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
                            // Names derive from the application name: demo gives DEMO_HOME,
                            // demo_user and /etc/profile.d/demo.sh. The trailing space in envFile
                            // only separates words in the commands that use it.
                            String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                            String APP_USER = appPo.appName + "_user";
                            String envFile = "/etc/profile.d/" + appPo.appName + ".sh ";
                            // The single-quoted echo writes three export lines: the home, PATH
                            // extended with its sbin, and the install user. The > replaces any
                            // earlier env file, and ownership then goes to installUser:root with
                            // mode 664.
                            String command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                                    "\nexport PATH=$PATH:$" + APP_NAME + "/sbin" +
                                    "\nexport " + APP_USER + "=" + appPo.installUser + " '" +
                                    " > " + envFile +
                                    "\n chown " + appPo.installUser + ":root " + envFile +
                                    "\n chmod 664 " + envFile;
                            sshClient.get(hostName).run(command);
                            // The package is looked up by the current version in versionFileMaps.
                            // A null or nonexistent SrcAppFile aborts this host before anything is
                            // unpacked.
                            String pkgFile = appPo.versionFileMaps.get(appPo.version);
                            SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                            if (appPkgFile == null || !appPkgFile.exists()) {
                                throw new IOException(LangConfig.getMsg("应用[", 15) + appPo.appName + ":" + appPo.version + LangConfig.getMsg("]安装文件不存在：", 16) + pkgFile);
                            }
                            File localFile = appPkgFile.getLocalFile();
                            String appFileName = localFile.getName();
                            // The package lands in appInstallAppPath by default, but next to
                            // appHome when appHome's parent is another directory. With appHome
                            // /data/demo-1.0 and appInstallAppPath /opt/apps, the target becomes
                            // /data/ plus the package name. The canonical comparison runs on the
                            // master's own file system.
                            String remoteFile = remoteDestAppDir + "/" + appFileName;
                            if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
                                remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
                            }
                            String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
                            // When the master runs on Windows, the canonical path starts with a
                            // drive letter, so C:\opt\apps becomes /opt/apps after dropping two
                            // characters and turning backslashes into slashes.
                            if (File.separator.equals("\\")) {
                                appBase = appBase.substring(2).replaceAll("\\\\", "/");
                            }

                            LogUtils.info(LangConfig.getMsg("主机[", 17) + host.hostName + LangConfig.getMsg("]上传安装文件:", 18) + localFile + "==>" + remoteFile);
                            boolean upres = false;
                            // The target host first pulls the package from the master with scp. On
                            // a Windows master the short-circuit skips that attempt, and when scp
                            // exits non-zero the package is pushed through the transfer client
                            // instead; only a failed push aborts.
                            command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
                            if (File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
                                upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
                                if (!upres) {
                                    throw new IOException(LangConfig.getMsg("主机[", 19) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 20) + localFile + "==>" + remoteFile);
                                }
                            }

                            // Unpacks in place inside appBase. A non-zero tar exit aborts before
                            // any configuration is written.
                            command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
                            int res = sshClient.get(hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 21) + host.hostName + LangConfig.getMsg("]解压安装包.", 22));
                            }

                            String localTempDir = SysConfig.getTempDir();
                            if (appPo.config != null) {
                                // Each config key is a remote path template and each value is the
                                // file content. The local temporary name is the base name plus the
                                // host name, so server.properties for host n1 becomes
                                // server.properties.n1 in the temp directory, and hosts running in
                                // parallel do not overwrite each other's files.
                                for (String confFileName : appPo.config.keySet()) {
                                    String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
                                    localTmpFile = localTempDir + File.separator + localTmpFile + "." + host.hostName;
                                    LogUtils.info(LangConfig.getMsg("应用", 1) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 2) + confFileName + "==>" + localTmpFile);
                                    String centent = appPo.config.get(confFileName);
                                    // Only ${LOCAL_IP} and ${LOCAL_HOST} are substituted at this
                                    // point. The path returned by writeAppConfigFile, not the
                                    // requested one, is the file that gets uploaded.
                                    centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
                                    centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
                                    LogUtils.info(LangConfig.getMsg("应用[", 3) + appPo.appName + LangConfig.getMsg("] 主机[", 4) + host.hostName + LangConfig.getMsg("]配置文件：", 5) + confFileName + LangConfig.getMsg(" 内容：", 6) + centent);
                                    localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
                                    LogUtils.info(LangConfig.getMsg("应用", 7) + appPo.appName + LangConfig.getMsg("结束生成配置文件:", 8) + confFileName + "==>" + localTmpFile);
                                    // Path placeholders are replaced literally with replace, not
                                    // as patterns. The remote directory is everything before the
                                    // last slash and is created before the upload, so a key
                                    // without any slash would make substring throw.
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
                                    // After each upload, the whole directory holding the file is
                                    // made executable and given to the install user recursively; a
                                    // failure aborts this host.
                                    command = "chmod +x -R " + remoteDir + " \n chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
                                    res = sshClient.get(hostName).run(command);
                                    if (res != 0) {
                                        throw new IOException(LangConfig.getMsg("主机[", 13) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 14) + command);
                                    }
                                    // The local temporary copy is removed only after a successful
                                    // upload and permission change.
                                    new File(localTmpFile).delete();
                                }
                            }

                            // Mode 0 builds the full install permission script from
                            // getPermissionCommand, including the final log cleanup.
                            command = getPermissionCommand(appPo, 0);
                            res = sshClient.get(hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 23) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 24) + command);
                            }
                            // md5_check.sh is taken from the install directory under
                            // appInstallAppPath and given appHome in double quotes. Any non-zero
                            // exit stops the host before any rule runs.
                            res = sshClient.get(hostName).run(clusterConfig.appInstallAppPath + "/install/md5_check.sh " + "\"" + appPo.appHome + "\"");
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[", 25) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 26));
                            }

                            // Runs the init rule first without the shared SSH map. It then runs
                            // the reinstall rule, falling back to the ordinary install rule when
                            // reInstallRule is blank.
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
                                // The extra exports are appended to the same env file; failing to
                                // append only logs a warning.
                                if(appPo.exportEnvString != null && !appPo.exportEnvString.equals("")){
                                    res = sshClient.get(host.hostName).run("echo '" + appPo.exportEnvString + "\n' >>  " + envFile);
                                    if (res != 0) {
                                        LogUtils.warn(LangConfig.getMsg("主机[", 30) + host.hostName + LangConfig.getMsg("]导出应用[", 31) + appPo.appName + LangConfig.getMsg("]环境变量失败.", 32));
                                    }
                                }
                                // Returning here is the success path. Reaching the throw below
                                // means both the reinstall rule and the install rule are blank.
                                return;
                            }
                            throw new IOException(LangConfig.getMsg("主机[", 27) + host.hostName + LangConfig.getMsg("]执行应用", 28) + appPo.appName + LangConfig.getMsg("的安装命令为空", 29));
                        }
                    });
                    // The parallel flag decides between the shared executor and running inline on
                    // this thread. Either way, the wait loop below observes completion through
                    // runRes.
                    for (SshRunEnable sshRunEnable : runs) {
                        if (((UserAppRolePO) appPo).parallel) {
                            installExec.execPool.submit(sshRunEnable);
                        } else {
                            sshRunEnable.run();
                        }
                    }
                    // Polls once a second until runRes counts one finished host or records an
                    // error, and logs a progress line on every tenth poll.
                    int waitTime = 0;
                    while (runRes.getRes() < 1 && runRes.e == null) {
                        ToolUtil.sleep(1000);
                        waitTime++;
                        if (waitTime % 10 == 0) {
                            LogUtils.info(LangConfig.getMsg("应用", 33) + appPo.appName + LangConfig.getMsg("扩容安装中 等待 ", 34) + hostName + LangConfig.getMsg(" 安装完成", 35));
                        }
                    }
                    LogUtils.info(LangConfig.getMsg("完成应用", 36) + appPo.appName + LangConfig.getMsg("安装 删除临时配置文件", 37));
                    // A task failure is rethrown here and then wrapped into IOException by the
                    // outer catch.
                    if (runRes.e != null) {
                        throw runRes.e;
                    }

                }

                // Cluster-only applications (type exactly 2) take the package, config and rules
                // from the cluster role. The hosts, appHome and env file come from the user
                // application role.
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

                    // The package, target path and tar steps mirror the per-host path above, but
                    // they use the cluster role's version and appHome, and all run on the
                    // requested host.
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

                    // Here the checksum runs before the cluster config files are written, the
                    // opposite order from the per-host path.
                    res = sshClient.get(hostName).run(clusterConfig.appInstallAppPath + "/install/md5_check.sh " + "\"" + appPo.appHome + "\"");
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 46) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 47));
                    }
                    // Cluster config files get no ${LOCAL_IP} or ${LOCAL_HOST} substitution, and
                    // their local temporary names carry no host suffix because only one host is
                    // handled.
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
                    // The env file is rewritten on every host of the application, old and new, but
                    // conf/servers is written only on the requested host.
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
                    // Every host gets another appName_hosts line appended, carrying the comma list
                    // of all hosts.
                    for (String _hostName : appPo.hosts) {//所有的新旧节点
                        command = "echo 'export " + appPo.appName + "_hosts=\"" + hostSpaceStr + "\" '>> /etc/profile.d/app_hosts.sh ";
                        sshClient.get(_hostName).run(command);
                    }
                    command = getPermissionCommand(appPo, 0);
                    res = sshClient.get(host.hostName).run(command);
                    if (res != 0) {
                        throw new IOException(LangConfig.getMsg("主机[", 44) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 45) + command);
                    }

                    // The cluster init rule gets the reinstalled host name as a trailing quoted
                    // argument: a rule init.sh becomes init.sh "n3" for host n3. It runs with
                    // appPo, while the install rule below runs with clusterAppPo.
                    String sshCmd = clusterAppPo.initRule.toString();
                    if (sshCmd != null && !sshCmd.trim().equals("")) {
                        sshCmd += " \"" + hostName + "\" ";
                        execSshClusterOrder(host, appPo, sshCmd, null);
                    }

                    // Same fallback as the per-host path: reInstallRule first, otherwise
                    // installRule, and both blank is an error.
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
            // Picks the last cluster host whose name differs from the reinstalled one; on a
            // single-host cluster othHost stays empty. The reinstalled host then creates the
            // parent of the host etc directory and pulls that directory from the peer with scp -r.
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
            // Close errors are swallowed so that every client still gets its close call and the
            // extra SSH sessions are still released.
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


    /**
     * 扩容配置了扩容信息的应用
     *
     * @param appName 仅扩容该应用,为空时扩容全部
     * @throws IOException
     */
    public void expandAPP(String appName) throws IOException {

        // Uses the same lazily filled per-host transfer clients as reInstallAPP. The tasks below
        // share this map, and it is closed in finally.
        Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();

        Map<String, com.ixnevex.jcg.sobeyhive.install.ssh.SshClient> _sshClient = new HashMap<String, com.ixnevex.jcg.sobeyhive.install.ssh.SshClient>();

        try {

            // 远程的应用安装包目录
            String remoteDestAppDir = clusterConfig.appInstallAppPath;

            // Only applications with an expansion role are expanded, and the optional appName
            // narrows that further. appPo.hosts holds all hosts of the application, while
            // appExpand.hosts holds the hosts being added.
            for (AppRolePO appPo : clusterConfig.userAppClusterRoleOrder) {
                UserAppExpandRolePO appExpand = clusterConfig.configAppExpandRoleMaps.get(appPo.appName);

                if (appExpand == null) {
                    continue;
                }

                if (appName != null && !(appName.equals(appPo.appName))) {
                    continue;
                }

                // Bit 1 runs the per-host expansion below. The cluster part after it always runs
                // for type 2, and for type 3 only when every host is new.
                int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
                if ((appType & 1) == 1) {


                    //组装集群列表,记录到 conf/servers文件

                    String hostListStr = "";
                    String _hostSpaceStr = "";
                    for (String _hostName : appPo.hosts) {
                        hostListStr = (hostListStr + _hostName + "\n");
                        _hostSpaceStr = (_hostSpaceStr + "," + _hostName);
                    }
                    // hostSpaceStr is the comma list of all hosts, for example n1,n2,n3. An
                    // application without hosts makes substring(1) throw.
                    final String hostSpaceStr = _hostSpaceStr.substring(1);


                    // This loop touches every host, old and new: it rewrites conf/servers, appends
                    // an appName_hosts export, and regenerates and uploads the expansion config
                    // files. Existing members are therefore updated on this thread before the new
                    // hosts are installed.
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
                        // Base application config is regenerated only while the master service is
                        // not yet initialised; otherwise the existing files on the host are left
                        // alone.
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

                        // Expansion config files are written on every host whether or not the
                        // service is initialised. Their local temporary name has no host suffix;
                        // this loop handles one host at a time on the calling thread.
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


                    // Results from all tasks land in runRes, and each task installs on one newly
                    // added host.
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

                                // Recreates the env file on the new host exactly as an install
                                // does, overwriting any previous one.
                                String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
                                String envFile = "/etc/profile.d/" + appPo.appName + ".sh ";
                                String APP_USER = appPo.appName + "_user";

                                String command = "echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\"" +
                                                 "\nexport PATH=$PATH:$" + APP_NAME + "/sbin  " +
                                                 "\nexport " + APP_USER + "=" + appPo.installUser + " ' > " + envFile +
                                                 "\n chown " + appPo.installUser + ":root " + envFile + "\n chmod 664 " + envFile;
                                InstallClusterApp.this.sshClient.get(hostName).run(command);

                                // Removes stale run scripts of this version: application demo at
                                // version 1.0 gives the glob
                                // appInstallAppPath/install/demo/demo-*1.0*-run.sh.
                                InstallClusterApp.this.sshClient.get(hostName).run("rm -rf " + InstallClusterApp.this.clusterConfig.appInstallAppPath + "/install/" + appPo.appName + "/" + appPo.appName + "-" + "*" + appPo.version + "*-run.sh");

                                command = ". $APP_BASE/install/funs.sh ; " +
                                          "addEnvApp " + appPo.appName;
                                // Sources funs.sh from $APP_BASE, which the remote shell resolves,
                                // and calls its addEnvApp with the application name through the
                                // three-argument run.
                                InstallClusterApp.this.sshClient.get(hostName).run(command, null, false);

                                //上传安装包,没有拷贝过来的话,从master上COPY一份
                                String pkgFile = appPo.versionFileMaps.get(appPo.version);
                                SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
                                // A missing package aborts only this host's task; the error
                                // reaches the caller through runRes.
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
                                // As on the other paths, tar unpacks inside appBase and
                                // md5_check.sh then verifies appHome before any config is touched.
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
                                // On the new host the base config is generated again with its own
                                // IP and name, under the same serviceIsInited condition used for
                                // the other hosts above, and the file name carries the host
                                // suffix.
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


                                // Expansion files are written once more for the new host, after
                                // its own base config, with the host placeholders filled in.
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
                                // Mode 1 is treated like 0 by getPermissionCommand and gives the
                                // full install permission script.
                                res = InstallClusterApp.this.sshClient.get(this.hostName).run(command);
                                if (res != 0) {
                                    throw new IOException(LangConfig.getMsg("主机[", 99) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 100) + command);
                                }

                                //新加入的机器上执行init
                                String sshCmd = appPo.initRule.toString();

                                // Chooses the init rule. With expandType auto and no expansion
                                // initRule, the application's initRule is used. An expansion
                                // initRule, or any other expandType, switches to the expansion
                                // initRule, and if that is blank the configuration is rejected
                                // with ConfigException.
                                String expInitRule = appExpand.initRule.toString();
                                if (!expInitRule.isEmpty() || !appExpand.expandType.equals("auto")) {
                                    sshCmd = appExpand.initRule.toString();
                                    if (sshCmd == null || sshCmd.trim().equals("")) {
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

                                // The install rule is chosen with the same auto-or-explicit logic
                                // as the init rule.
                                String expInstallRule = appExpand.installRule.toString();
                                if (!expInstallRule.isEmpty() || !appExpand.expandType.equals("auto")) {
                                    sshCmd = appExpand.installRule.toString();
                                    if (sshCmd == null || sshCmd.trim().equals("")) {
                                        throw new ConfigException("config error:app " + appPo.appName
                                                                  + " expand." + appPo.appName + ".expandType!=auto but not config installRule");
                                    }
                                }

                                // A blank install rule is tolerated only when the application also
                                // has a cluster role (bit 2) with a non-blank install rule. That
                                // cluster rule is only checked here; this task does not run it.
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
                                    // The two host lists are appended unconditionally here,
                                    // without the chmod/cd exception used for the init rule.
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
                        // The executor is used only when the application is marked parallel and
                        // more than one host is added; a single new host runs inline.
                        if(((UserAppRolePO)appPo).parallel && runs.size()>1) {
                            this.installExec.execPool.submit(sshRunEnable);
                        }else{
                            sshRunEnable.run();
                        }
                    }
                    int waitTime =0 ;
                    // Waits until every new host has reported or one task has recorded an error.
                    // getRunHost names the hosts still running in the progress log.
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

                // The cluster package, config and rules are applied once, on the first added host.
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


                // Cluster config is uploaded only while the master service is not initialised. The
                // else branch logs only when there is no config at all, so an initialised service
                // with config logs nothing.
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


                // Cluster-only applications never ran the per-host loop above, so their
                // conf/servers, env file and host exports are handled here.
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
                    // On every host the env file is rewritten and stale run scripts of the current
                    // version are removed.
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
                    // Mode 1 gives the full install permission script, and it runs only on the
                    // first added host.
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

                // The install rule follows the same choice as in the per-host task. A blank result
                // is an error; otherwise the rule runs with clusterAppPo and the extra SSH
                // sessions.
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
            // Every failure is wrapped in a new IOException, as in reInstallAPP.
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





	/**
	 * 升级集群中的应用：appNames 为空时升级全部应用，clsInit 决定是否执行集群升级的初始化及结束处理
	 */
	public void upgradAPP(List<String> appNames, String clsInit) throws IOException {
		// Transfer clients and extra SSH sessions are filled during the upgrade and closed in the
		// outer finally.
		Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
		Map<String, SshClient> _sshClient = new HashMap<String, SshClient>();
		// hostStr lists the hosts taking part in the upgrade. An unreachable host outside it only
		// logs a warning, while an unreachable host inside it aborts the upgrade. The cluster init
		// and end shells run on the first cluster host found in this list.
		List<String> hostStr = InstallExec.getUpgradeAppHostList(this.clusterConfig);
		try {
				String remoteDestAppDir = clusterConfig.appInstallAppPath;
				// installBin is the master's local install script directory, the install home
				// followed by bin/install.
				String installBin = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install";
				// The local file named "1" plus the env file name is deleted from installBin
				// before the folder upload below, so it is not copied to the hosts.
				File sobeyhive1 = new File(installBin + "/1" + DaemonMaster.getAppEnvFileName(clusterConfig));
				if (sobeyhive1.exists()) {
					sobeyhive1.delete();
				}
			// Without an installer application, the whole install folder is pushed to every host
			// through the transfer client. With one, each host pulls only the top-level .sh files
			// from the master with scp. Either way, the remote install directory is made
			// executable.
			if( !this.clusterConfig.userAppClusterRoleTypeMaps.containsKey("installer") ){
					for( ClusterConfigPo.HostPO host : this.clusterConfig.clusterHosts ) {
						LogUtils.info(LangConfig.getMsg("主机[", 159) + host.hostName + LangConfig.getMsg("]上传安装目录:", 160) + installBin + "==>" + remoteDestAppDir + "/install");
						IFileTransfer ftp = sftp.get(host.hostName);
						if (ftp == null) {
							ftp = DeployExec.getFtpClient(host);
							sftp.put(host.hostName, ftp);
						}
						// getFtpClient may yield null. The null is still stored in the map, and
						// the close loops skip it.
						if (ftp == null) { // 非upgradHosts 忽略检验报警
							if (hostStr.contains(host.hostName)) {
								throw new IOException("ftp主机不可达:" + host.hostName);
							} else {
								LogUtils.warn("ftp主机不可达:" + host.hostName);
								continue;
							}
						}
						ftp.uploadFolder(installBin, remoteDestAppDir + "/install", null, 0);
						sshClient.get(host.hostName).run(("chmod +x -R " + remoteDestAppDir + "/install"));
					}
				} else { // 安装主机可以拷贝
					for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts) {
						SshClient ssh = sshClient.get(host.hostName);
						if (ssh == null) { // 非upgradHosts 忽略检验报警
							if (hostStr.contains(host.hostName)) {
								throw new IOException("ssh主机不可达:" + host.hostName);
							} else {
								LogUtils.warn("ssh主机不可达:" + host.hostName);
								continue;
							}
						}
						ssh.run("scp " + master.hostName + ":" + installBin + "/*.sh "+ remoteDestAppDir + "/install");
						ssh.run("chmod +x -R " + remoteDestAppDir + "/install");
					}
				}

				// 先执行集群升级预处理配置
				if (appNames == null || (clsInit != null && clsInit.startsWith("init"))) {
					if (this.clusterConfig.clusterUpgradeInitShell != null && !this.clusterConfig.clusterUpgradeInitShell.equals("")) {
						String cmd = this.clusterConfig.clusterUpgradeInitShell;
						ExecClusterOrder exe = new ExecClusterOrder(this.installExec);
						LogUtils.info(LangConfig.getMsg("执行集群升级预处理初始化脚本: ",161) + cmd);
						for( ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts){
							if(!hostStr.contains(hostPo.hostName)){
								continue;
							}
							exe.execSshClusterOrder(hostPo, cmd);
							// 只在第一台升级主机上执行
							break;
						}
					}
				}

				for (AppRolePO appPo : this.clusterConfig.userAppClusterRoleOrder) {
					UserAppUpgradRolePO appUp = this.clusterConfig.configAppUpgradRoleMaps.get(appPo.appName);
					// Named applications are filtered first. A missing upgrade config is only a
					// warning, unless exactly one application was requested, in which case it
					// fails.
					if (appNames != null && !appNames.contains(appPo.appName))continue;
					if (appUp == null) {
						LogUtils.warn(LangConfig.getMsg("应用",162) + appPo.appName + LangConfig.getMsg("没有升级配置",163));
						if (appNames != null && appNames.size() == 1) {
							throw new IOException("应用" + appPo.appName + "没有升级配置");
						}else {
							continue;
						}
					}
					// The upgrade type is validated before any host is touched: grayscale needs
					// upgradRule and rollbackRule, parallel needs parallelUpgradRule and
					// parallelRollbackRule, and anything else fails.
					if (appUp.upgradType.equals("grayscale")) {
						if (appUp.upgradRule.toString().isEmpty() || appUp.rollbackRule.toString().isEmpty()) {
							throw new IOException("应用"+appPo.appName+" 未配置灰度 升级或回滚脚本");
						}
					}else if(appUp.upgradType.equals("parallel")) {
						if (appUp.parallelUpgradRule.toString().isEmpty() || appUp.parallelRollbackRule.toString().isEmpty()) {
							throw new IOException("应用"+appPo.appName+" 未配置并行 升级或回滚脚本");
						}
					}else {
						throw new IOException("应用"+appPo.appName+"升级类型配置错误");
					}
					// Removes the application's local start_ and stop_ scripts from installBin: on
					// Unix through DeployExec.localExecCommand as root, elsewhere with
					// File.delete.
					if (File.separator.equals("/")) {
						DeployExec.localExecCommand("root", null, new String[] {"rm -rf " + installBin+"/"+appPo.appName+"/start_"+appPo.appName+".sh","rm -rf " + installBin+"/"+appPo.appName+"/stop_"+appPo.appName+".sh"});
					}else {
						File tmp = new File(installBin+"/"+appPo.appName+"/start_"+appPo.appName+".sh");
						if (tmp.exists()) {
							tmp.delete();
						}
						tmp = new File(installBin+"/"+appPo.appName+"/stop_"+appPo.appName+".sh");
						if (tmp.exists()) {
							tmp.delete();
						}
					}
					// Checked after that removal. When a per-application script directory exists,
					// every host pulls it with scp -r in its task.
					final boolean appInstallShellFlag = new File(installBin + "/" + appPo.appName).exists();
					// appPo is changed in place: version becomes the upgrade version, and every
					// occurrence of the old version in appHome is replaced. So /opt/apps/demo-1.0
					// upgraded from 1.0 to 1.1 becomes /opt/apps/demo-1.1. All later steps use
					// these new values; an appHome without the old version stays unchanged.
					String fromVersion = appPo.version;
					appPo.version = appUp.version;
					appPo.appHome = appPo.appHome.replace(fromVersion, appPo.version);
					int installType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
					String localTempDir = SysConfig.getTempDir();
					SshRunResult runRes = new SshRunResult();
					List<SshRunEnable> runs = new ArrayList<SshRunEnable>(appPo.hosts.size());
					// Builds one preparation task per application host: copy scripts, fetch and
					// unpack the new package, bring config files across, set permissions and
					// verify checksums. No upgrade rule runs yet.
					for (final String hostName : appPo.hosts) {
						runs.add(new SshRunEnable(runRes, hostName) {
							@Override public void exec() throws Throwable {
								ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
								IFileTransfer ftp = sftp.get(host.hostName);
								if( ftp == null ){
									ftp = DeployExec.getFtpClient(host);
									sftp.put(host.hostName, ftp);
								}

								if( appInstallShellFlag ){
									String cpcmd = "scp -r " + master.hostName + ":" + installBin + "/" + appPo.appName
											+ " " + remoteDestAppDir + "/install/";
									sshClient.get(host.hostName).run(cpcmd);
								}
								// Looks up the package by appUp.version, which now equals
								// appPo.version, so the new appHome and the unpacked package line
								// up.
								String pkgFile = appPo.versionFileMaps.get(appUp.version);
								final SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);
								if (appPkgFile == null || !appPkgFile.exists()) {
									throw new IOException(LangConfig.getMsg("应用[", 171) + appPo.appName + ":" + appUp.version +
											LangConfig.getMsg("]安装文件不存在:", 172) + pkgFile);
								}
								File localFile = appPkgFile.getLocalFile();
								String appFileName = localFile.getName();
								String remoteFile = remoteDestAppDir + "/" + appFileName;
								// 指定安装路径
								if (!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())) {
									remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/" + appFileName;
								}
								String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
								if (File.separator.equals("\\")) {
									appBase = appBase.substring(2).replaceAll("\\\\", "/");
								}
								LogUtils.info(LangConfig.getMsg("主机[", 173) + host.hostName + LangConfig.getMsg("]上传安装文件:", 174) + localFile + "==>" + remoteFile);
								boolean upres = false;
								String command = "scp " + master.hostName + ":" + localFile.getCanonicalPath() + " " + remoteFile;
								if( File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
									upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
									if (!upres) {
										throw new IOException(LangConfig.getMsg("主机[", 175) + host.hostName + LangConfig.getMsg("]上传安装文件失败.", 176) + localFile + "==>" + remoteFile);
									}
								}
								// 解压安装文件
								command = "cd " + appBase + " && tar xf " + remoteFile + " -C " + appBase;
								int res = sshClient.get(this.hostName).run(command);
								// Stale run scripts of the new version are removed before the tar
								// result is checked, so they are removed even when unpacking
								// fails.
								sshClient.get(this.hostName).run("rm -rf " + clusterConfig.appInstallAppPath + "/install/" + appPo.appName + "/" + appPo.appName+"-*" + appPo.version + "*-run.sh");
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 177) + host.hostName + LangConfig.getMsg("]解压安装包.", 178));
								}
								// 同步应用配置到主机
								if (appPo.config !=null && !appPo.config.isEmpty()) {
									// 同步配置文件
									if (!SyncConfigFile.syncAppConfig(master, appPo, this.hostName)) {
										// 当前任然使用本地配置文件进行操作
										LogUtils.info("应用["+appPo.appName+"]配置文件同步失败,使用配置本地拷贝替换");
										// Runs when syncAppConfig reports failure. Only config
										// paths that contain the new version after placeholder
										// replacement are handled: with appHome
										// /opt/apps/demo-1.1, the file at the same path under
										// demo-1.0 is copied on the host, and sed changes the
										// first old-version match on each line to the new version.
										// If that command fails, the file is regenerated from the
										// template and uploaded.
										for (String confFileName : appPo.config.keySet()) {
											String orgConfFileName = confFileName;
											confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
											confFileName = confFileName.replace("${INSTALL_BASE}" , clusterConfig.appInstallBasePath);
											confFileName = confFileName.replace("${APP_BASE}" , clusterConfig.appInstallAppPath);
											// 拷贝文件并替换版本
											LogUtils.info("处理配置文件: " + confFileName);
											if (confFileName.contains(appPo.version)) {
												String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
												sshClient.get(this.hostName).run("mkdir -p " + remoteDir);
												String scpCmd = "scp " + confFileName.replace(appPo.version, fromVersion) + " " + confFileName
														+ "\n sed -i -e 's|" + fromVersion + "|" + appPo.version + "|' " + confFileName;
												LogUtils.info("需要拷贝并处理配置文件: " + scpCmd);
												int r = sshClient.get(this.hostName).run(scpCmd);
												if ( r != 0) {
													LogUtils.warn("从已有版本中拷贝配置文件失败,重新生成 文件:" + confFileName);
													String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/") + 1);
													localTmpFile = localTempDir + File.separator +  localTmpFile + "." + host.hostName;
													LogUtils.info(LangConfig.getMsg("应用", 66) + appPo.appName + LangConfig.getMsg("开始生成配置文件:", 67) + confFileName + "==>" + localTmpFile);
													// The template is looked up by the unresolved key
													// kept in orgConfFileName, because confFileName has
													// already been rewritten to a concrete path.
													String centent = appPo.config.get(orgConfFileName);
													centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
													centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);
													LogUtils.info(LangConfig.getMsg("应用[", 68) + appPo.appName + LangConfig.getMsg("] 主机[", 69) + host.hostName + LangConfig.getMsg("]配置文件：", 70) + confFileName + LangConfig.getMsg(" 内容：",71) + centent);
													localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
													LogUtils.info(LangConfig.getMsg("应用", 72) + appPo.appName + LangConfig.getMsg("结束生成配置文件:",73) + confFileName + "==>" + localTmpFile);
													LogUtils.info(LangConfig.getMsg("主机[", 74) + host.hostName + LangConfig.getMsg("]上传配置文件:", 75) + localTmpFile + "==>" + confFileName);
													upres = ftp.uploadFile(localTmpFile, confFileName, 0);
													if (!upres) {
														throw new IOException(LangConfig.getMsg("主机[", 76) + host.hostName + LangConfig.getMsg("]上传配置文件失败.", 77) + localTmpFile + "==>" + confFileName);
													}
													new File(localTmpFile).delete();
												}
												command = "chmod +x -R " + remoteDir + " \n chown -R " + appPo.installUser + ":" + appPo.installUser + " " + remoteDir;
												res = sshClient.get(this.hostName).run(command);
												if (res != 0) {
													throw new IOException(LangConfig.getMsg("主机[", 78) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 79) + command);
												}
											}
										}
									}
								} else {
									LogUtils.info("应用["+appPo.appName+"]未配置配置文件");
								}
								// 改变脚本目录权限
								command = getPermissionCommand(appPo, 2);
								res = sshClient.get(this.hostName).run(command);
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 185) + host.hostName + LangConfig.getMsg("]改变安装目录权限.", 186) + command);
								}
								sshClient.get(this.hostName).run("chmod +x -R " + appPo.appHome);
								// 校验应用文件MD5
								res = sshClient.get(this.hostName).run(clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" + appPo.appHome + "\"");
								if (res != 0) {
									throw new IOException(LangConfig.getMsg("主机[", 187) + host.hostName + LangConfig.getMsg("] 校验安装文件失败 .", 188));
								}
							}
						});
					}
					for (SshRunEnable sshRunEnable : runs) {
						// The executor is used only for parallel applications with more than one
						// host.
						if (((UserAppRolePO)appPo).parallel
								&& runs.size() > 1) {
							installExec.execPool.submit(sshRunEnable);
						} else {
							sshRunEnable.run();
						}
					}
					// 等待集群环境执行完毕
					int waitTime = 0;
					// Waits for every host. A preparation failure aborts before any upgrade rule
					// or env change, which is why the log states that no rollback is needed.
					while (runRes.getRes() < appPo.hosts.size() && runRes.e == null) {
						waitTime ++;
						if (waitTime % 10 == 0) {
							LogUtils.info(LangConfig.getMsg("安装应用",189) + appPo.appName + "中 wait " + runRes.getRunHost(appPo.hosts) + " up complete");
						}
						ToolUtil.sleep(1000);
					}
					LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + LangConfig.getMsg("安装 删除临时配置文件",191));
					if (runRes.e != null) {
						LogUtils.error(LangConfig.getMsg(" 应用",192) + appPo.appName + LangConfig.getMsg("升级失败，未执行安装，不需要回滚",193));
						throw runRes.e;
					}
					// 更新环境变量
					SimpleDateFormat lsdf = new SimpleDateFormat("yyyyMMddHH");
					final String dhour = lsdf.format(new Date(System.currentTimeMillis()));
					final String envFile =  "/etc/profile.d/" + appPo.appName + ".sh";
					final String envRollbackCmd = "scp " + envFile + dhour  + " "+ envFile;
					try {
						String hostListStr = "";
						String APP_NAME = appPo.appName.toUpperCase() + "_HOME";
						String APP_USER = appPo.appName + "_user";
						// 备份原环境变量文件并写入新版本的环境变量
						String command = "mv " + envFile + " " +  envFile +  dhour + " && echo 'export " + APP_NAME + "=\"" + appPo.appHome + "\" \nexport PATH=$PATH:$" + APP_NAME + "/sbin" + "\nexport " + APP_USER + "=" + appPo.installUser + " ' > " + envFile
								+ "\n chown " + appPo.installUser + ":root " + envFile + "\n chmod 664 " + envFile;
						// hostListStr collects all hosts during this loop and is then written to
						// conf/servers under the new appHome.
						for( String _hostName : appPo.hosts ){
							hostListStr += _hostName +"\n";
							sshClient.get(_hostName).run(command);
						}

						command = "mkdir -p  " + appPo.appHome + "/conf\n"
								+	"echo \"" + hostListStr + "\"> " + appPo.appHome + "/conf/servers ";
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run(command);
							sshClient.get(_hostName).run("rm -rf " + clusterConfig.appInstallAppPath + "/install/" + appPo.appName+"/"+appPo.appName+"-*" + appPo.version +"*-run.sh");
						}
					} catch (IOException e) {
						// On failure the backup is restored on every host before rethrowing, so no
						// host keeps a half-written env file.
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run(envRollbackCmd);
						}
						throw new IOException("应用" + appPo.appName + "的升级 更新环境变量失败," + "  cause:" + e.getMessage(), e);
					}
					// 执行应用升级
					ClusterConfigPo.HostPO firstHost = clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
					try {
							// 升级类型： grayscale 灰度 parallel 并行
							SshRunResult runRes1 = new SshRunResult();
							List<SshRunEnable> runs1 = null;
						// Parallel upgrades run parallelUpgradRule on every host with the old
						// version substituted and the first host's name appended, so upgrade.sh
						// ${FROM_VERSION} from 1.0 becomes upgrade.sh 1.0 "n1".
						if( appUp.upgradType.equals("parallel")) {
							runs1 = new ArrayList<SshRunEnable>(appPo.hosts.size());
							for (final String hostName : appPo.hosts) {
								runs1.add(new SshRunEnable(runRes1, hostName) {
									@Override public void exec() throws Throwable {
										String sshCmd = appUp.parallelUpgradRule.toString();
										if (sshCmd == null || sshCmd.trim().equals("")) {
											throw new IOException(LangConfig.getMsg("主机[", 219) + this.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
										}
										if (sshCmd.indexOf("${FROM_VERSION}") > 0){
											sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
										};
										ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
										execSshClusterOrder(host, appPo, sshCmd + " \"" + firstHost.hostName + "\"", _sshClient);
									}});
							}
							for (SshRunEnable sshRunEnable : runs1) {
								// Here the executor is used whenever there is more than one host,
								// regardless of the parallel flag.
								if (runs1.size() > 1) {
									installExec.execPool.submit(sshRunEnable);
								} else {
									sshRunEnable.run();
								}
							}
							waitTime = 0;
							while (runRes1.getRes() < appPo.hosts.size() && runRes1.e == null) {
								waitTime ++;
								if (waitTime % 10 == 0) {
									LogUtils.info("升级应用" + appPo.appName + "中 wait " + runRes1.getRunHost(appPo.hosts) + " upgrade complete");
								}
								ToolUtil.sleep(1000);
							}
							LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + " 升级执行");
							if (runRes1.e!= null) {
								LogUtils.error(LangConfig.getMsg(" 应用",192) + appPo.appName + LangConfig.getMsg("升级失败，需要回滚",193));
								throw runRes1.e;
							}
						}else {
							// Grayscale upgrades run upgradRule once on firstHost, with the
							// literal text ${CLUSTER_HOST_LIST} appended in double quotes, and
							// then run the optional checkRule the same way.
							String sshCmd = appUp.upgradRule.toString();
							if (sshCmd == null || sshCmd.trim().equals("")) {
								throw new IOException(LangConfig.getMsg("主机[", 219) + firstHost.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
							}
							if (sshCmd.indexOf("${FROM_VERSION}") > 0){
								sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
							};
							execSshClusterOrder(firstHost, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							// 升级完成后检查
							sshCmd = appUp.checkRule.toString();
							if (sshCmd != null && !sshCmd.trim().equals("")) {
								if (sshCmd.indexOf("${FROM_VERSION}") > 0 ){
									sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
								};
								LogUtils.info(LangConfig.getMsg("升级完成，检查命令不为空，开始执行检查：", 222) + sshCmd);
								execSshClusterOrder(firstHost, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							}
						}
						// Reached only after success: the config file records the new version and
						// the package is removed from the hosts, then each host's env backup is
						// deleted.
						removeAppUpgradeConfig(appUp);
						for( String _hostName : appPo.hosts ){
							sshClient.get(_hostName).run("rm -rf " + envFile + dhour);
						}
					} catch (IOException e) {
						// Parallel rollback has each host restore its env file and run
						// parallelRollbackRule with the first host as argument. Its wait loop has
						// no error exit, so it lasts until every host reports, and per-host
						// rollback errors are then read from rollRes.errorMsg.
						LogUtils.warn("应用" + appPo.appName + "升级失败，执行回滚脚本:" + e.getMessage());
						if( appUp.upgradType.equals("parallel")) {
							SshRunResult rollRes = new SshRunResult();
							List<SshRunEnable> runs1 = new ArrayList<SshRunEnable>(appPo.hosts.size());
							for (final String hostName : appPo.hosts) {
								runs1.add(new SshRunEnable(rollRes, hostName) {
									@Override public void exec() throws Throwable {
										sshClient.get(this.hostName).run(envRollbackCmd);
										String sshCmd = appUp.parallelRollbackRule.toString();
										if (sshCmd == null || sshCmd.trim().equals("")) {
											throw new IOException(LangConfig.getMsg("主机[", 219) + this.hostName + LangConfig.getMsg("]执行应用", 220) + appPo.appName + LangConfig.getMsg("的升级命令为空", 221));
										}
										if (sshCmd.indexOf("${FROM_VERSION}") > 0){
											sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
										};
										ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(this.hostName);
										execSshClusterOrder(host, appPo, sshCmd + " \"" + firstHost.hostName + "\"", _sshClient);
									}});
							}
							for (SshRunEnable sshRunEnable : runs1) {
								if (runs1.size() > 1) {
									installExec.execPool.submit(sshRunEnable);
								} else {
									sshRunEnable.run();
								}
							}
							waitTime = 0;
							while (rollRes.getRes() < appPo.hosts.size()) {
								waitTime ++;
								if (waitTime % 10 == 0) {
									LogUtils.info("升级失败,回滚应用" + appPo.appName + "中 wait " + rollRes.getRunHost(appPo.hosts) + " rollback complete");
								}
								ToolUtil.sleep(1000);
							}
							LogUtils.info(LangConfig.getMsg("完成应用",190) + appPo.appName + " 升级失败后的回滚");
							String allErrMsg = "";
							for (String h : rollRes.errorMsg.keySet()) {
								allErrMsg += h + ":" + rollRes.errorMsg.get(h).getMessage() + "\n";
								LogUtils.error(h + " rollback error:" + rollRes.errorMsg.get(h).getMessage(), rollRes.errorMsg.get(h));
							}
							// With a clean rollback the original upgrade error is rethrown.
							// Otherwise the rollback messages become the message and the upgrade
							// error becomes the cause.
							if( allErrMsg.isEmpty() ){
								throw e;
							}else {
								throw new IOException( allErrMsg, e);
							}
						}else {
							// Grayscale rollback restores env files on all hosts and runs
							// rollbackRule on the first host, then reports the upgrade failure
							// whether or not the rollback succeeded.
							for( String _hostName : appPo.hosts ){
								sshClient.get(_hostName).run(envRollbackCmd);
							}
							ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(appPo.hosts.get(0));
							// 升级失败执行回滚脚本
							String sshCmd = appUp.rollbackRule.toString();
							if (sshCmd == null || sshCmd.trim().equals("")) {
								throw new IOException(LangConfig.getMsg("主机[", 223) + host.hostName + LangConfig.getMsg("]执行应用",224) + appPo.appName + LangConfig.getMsg("的升级回滚命令为空",225));
							}
							if (sshCmd.indexOf("${FROM_VERSION}") > 0){
								sshCmd = sshCmd.replaceAll("\\$\\{FROM_VERSION\\}", fromVersion);
							};
							execSshClusterOrder(host, appPo, sshCmd + " \"${CLUSTER_HOST_LIST}\"", _sshClient);
							throw new IOException(LangConfig.getMsg("应用",226) + appPo.appName + LangConfig.getMsg("的升级失败",227) + "  cause:" + e.getMessage(), e);
						}
					}
				}
				// In the end step, each host gets copies of the local config and init config files
				// in InstallHostCfgBackDir, and the config copy gets an upgrade_success_time line
				// appended. Unreachable hosts follow the same hostStr rule as at the start.
				if (appNames == null || (clsInit != null && clsInit.endsWith("end"))) {
					try {
						String timeNowStr = DateUtils.format(new Date(System.currentTimeMillis()));
						for (ClusterConfigPo.HostPO host : this.clusterConfig.clusterHosts) {
							IFileTransfer ftp = sftp.get(host.hostName);
							if (ftp == null) {
								ftp = DeployExec.getFtpClient(host);
								sftp.put(host.hostName, ftp);
							}
							if (ftp == null) {
								if ( hostStr.contains(host.hostName) ) {
									throw new IOException("ftp主机不可达:" + host.hostName);
								} else {
									LogUtils.warn("ftp主机不可达:" + host.hostName);
									continue;
								}
							}

							String localFile = SysConfig.getConfigFile();
							String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile)).getName();
							ftp.uploadFile(localFile, remoteFile);
							this.sshClient.get(host.hostName).run("echo \"###########" +
									LangConfig.getMsg("安装信息",228) + "#################\nupgrade_success_time=" + timeNowStr+"\" >> " +remoteFile);
							localFile = SysConfig.getInitConfigFile();

							remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + (new File(localFile)).getName();
							ftp.uploadFile(localFile, remoteFile);
						}
					}finally {
						// Clients are closed here already; the outer finally closes them again and
						// ignores any errors.
						for( String host : sftp.keySet() ) {
							IFileTransfer ftp = sftp.get(host);
							if (ftp != null) {
								try {
									ftp.close();
								}catch ( Throwable e){
								}
							}
						}
					}

					// 执行集群升级结束配置脚本
					if (this.clusterConfig.clusterUpgradeEndShell != null && !this.clusterConfig.clusterUpgradeEndShell.equals("")) {
						// The end shell runs once, on the first cluster host that is in the
						// upgrade list.
						String cmd = this.clusterConfig.clusterUpgradeEndShell;
						ExecClusterOrder exe = new ExecClusterOrder(this.installExec);
						LogUtils.info("执行集群扩容结束配置脚本: " + cmd);
						for( ClusterConfigPo.HostPO hostPo : clusterConfig.clusterHosts){
							if(!hostStr.contains(hostPo.hostName)){
								continue;
							}
							exe.execSshClusterOrder(hostPo, cmd);
							// 只在第一台升级主机上执行
							break;
						}
					}
				}
		} catch (Throwable e) {
			// IOExceptions pass through unchanged, including the validation and rollback errors
			// above; anything else is wrapped.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}finally {
			for( String host : sftp.keySet() ) {
				IFileTransfer ftp = sftp.get(host);
				if (ftp != null) {
					try {
						ftp.close();
					}catch ( Throwable e){
					}
				}
			}
			ClusterSshConfig.closeSsh(_sshClient);
		}
	}



	/**
	 * Installs the given application (or every application when appName is null) on the
	 * cluster hosts: uploads install scripts and packages, writes configuration files and
	 * runs the init and install rules.
	 */
	public void installAPP(String appName) throws IOException {

		// Per-host transfer clients and extra SSH sessions are shared with the tasks and closed in
		// finally.
		Map<String,IFileTransfer> sftp = new HashMap<>();
		Map<String,SshClient> _sshClient = new HashMap<>();

		try {

			// Writes the name to standard error for logstash or deploy, with no other effect on
			// the install.
			if("logstash".equals(appName) || "deploy".equals(appName)) {
				System.err.println(appName);
			}

			String remoteDestAppDir = clusterConfig.appInstallAppPath;

			for(AppRolePO appPo: clusterConfig.userAppClusterRoleOrder) {
				if(appName != null && !appName.equals(appPo.appName))
					continue;
				
				// If the master has a script directory for the application under bin/install, it
				// is uploaded to every cluster host, not only to the application's hosts. It is
				// then made executable and given to the install user.
				String appBin= SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "install" + File.separator + appPo.appName;

				if(new File(appBin).exists()){
					for(ClusterConfigPo.HostPO host: clusterConfig.clusterHosts){
						IFileTransfer ftp = sftp.get(host.hostName);
						if(ftp == null ){
							ftp = DeployExec.getFtpClient(host);
							sftp.put(host.hostName, ftp);
						}

						String remoteBin = remoteDestAppDir + "/install/"  + appPo.appName ;
						LogUtils.info(LangConfig.getMsg("主机[",229)+host.hostName + LangConfig.getMsg("]上传安装目录:",230)+ appBin + "==>"+ remoteBin);
						ftp.uploadFolder(appBin, remoteBin, null,0);
						sshClient.get(host.hostName).run("chmod +x -R "+ remoteBin);
						sshClient.get(host.hostName).run("chown "+appPo.installUser+":"+appPo.installUser+" -R "+ remoteBin);
					}

				}

				// Bit 1 (types 1 and 3) installs on each application host. Bit 2 (types 2 and 3)
				// then runs the cluster part on the first host of the cluster role.
				int appType = clusterConfig.userAppClusterRoleTypeMaps.get(appPo.appName);
				if((appType & 1) == 1 ){
					SshRunResult runRes = new SshRunResult();
					List<SshRunEnable> runs =  new ArrayList<SshRunEnable>(appPo.hosts.size());
					for(String hostName:  appPo.hosts)
					{
						runs.add(new SshRunEnable(runRes, hostName) {
							@Override
							public void exec() throws Throwable {
								ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);

								IFileTransfer ftp = sftp.get(host.hostName);
								if(ftp == null ){
									ftp = DeployExec.getFtpClient(host);
									sftp.put(host.hostName, ftp);

								}

								// Each task rebuilds the lists of all application hosts for its
								// own conf/servers file and appName_hosts export.
								String hostListStr = "";
								String hostSpaceStr = "";
								for(String _hostName:  appPo.hosts){
									hostListStr += _hostName + "\n" ;
									hostSpaceStr += "," + _hostName ;
								}
								hostSpaceStr = hostSpaceStr.substring(1);

								DaemonMaster.getAppEnvFileName(clusterConfig);
								//修改环境变量
								String command = ". $APP_BASE/install/funs.sh ; addEnvApp " + appPo.appName ;

								// Calls addEnvApp from the host's funs.sh through the
								// three-argument run; the remote shell resolves $APP_BASE.
								sshClient.get(hostName).run(command, null, false);


								command = "mkdir -p  "+appPo.appHome+"/conf\n"
										+"echo \""+hostListStr+"\"> " +appPo.appHome+"/conf/servers ";
								sshClient.get(hostName).run(command);

								command = "echo 'export "+appPo.appName+"_hosts=\""+hostSpaceStr+"\" '>> /etc/profile.d/app_hosts.sh ";
								sshClient.get(hostName).run(command);




								String APP_NAME = appPo.appName.toUpperCase()+"_HOME";
								String APP_USER = appPo.appName+"_user";
								String envFile = "/etc/profile.d/"+appPo.appName+".sh ";
								command = "echo 'export "+APP_NAME+"=\""+appPo.appHome+"\""
										+"\nexport PATH=$PATH:$"+APP_NAME+"/sbin "
										+"\nexport "+APP_USER+"="+appPo.installUser+" "
										+"' > "+envFile
										+ "\n chown "+appPo.installUser+":root " + envFile
										+ "\n chmod 664 " + envFile;

								sshClient.get(hostName).run(command);

								// Stale run scripts matching appName-*version*-run.sh are removed
								// before the new package arrives.
								command = "rm -rf "+clusterConfig.appInstallAppPath+"/install/"+appPo.appName+"/" +appPo.appName+"-*" +appPo.version+ "*-run.sh";
								sshClient.get(hostName).run(command);



								String localTempDir = SysConfig.getTempDir();
								// Config files are generated before the package is unpacked and
								// are remembered here by template key. They are uploaded after
								// tar, and each local file is deleted after its upload and once
								// more when the host finishes. Generation and upload happen only
								// while the master service is not initialised.
								Map<String,String> confFileLocalMap = new HashMap<>();
								if(!master.serviceIsInited() && appPo.config != null) {
									for(String confFileName:appPo.config.keySet()) {
										String localTmpFile = confFileName.substring(confFileName.lastIndexOf("/")+1);
										localTmpFile = localTempDir + File.separator+ localTmpFile+"."+host.hostName;

										LogUtils.info(LangConfig.getMsg("应用",231)+ appPo.appName + LangConfig.getMsg("开始生成配置文件:",232)+confFileName+ "==>"+ localTmpFile);
										String centent = appPo.config.get(confFileName);
										centent = centent.replaceAll("\\$\\{LOCAL_IP\\}", host.ip);
										centent = centent.replaceAll("\\$\\{LOCAL_HOST\\}", host.hostName);

										LogUtils.info(LangConfig.getMsg("应用[",233)+ appPo.appName + LangConfig.getMsg("] 主机[",234)+ host.hostName + LangConfig.getMsg("]配置文件：",235)+ confFileName 
												+ LangConfig.getMsg(" 内容：",236)+ centent );
										localTmpFile = SysConfig.writeAppConfigFile(clusterConfig, appPo, localTmpFile, centent);
										LogUtils.info(LangConfig.getMsg("应用",237) + appPo.appName + LangConfig.getMsg("结束生成配置文件:",238) +confFileName+ "==>"+localTmpFile);
										confFileLocalMap.put(confFileName, localTmpFile);
									}
								}
								String pkgFile = appPo.versionFileMaps.get(appPo.version);
								SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);

								// A missing package is reported by the else branch at the end of
								// this task.
								if(appPkgFile != null && appPkgFile.exists()){

									File localFile = appPkgFile.getLocalFile();

									String appFileName = localFile.getName();

									String remoteFile = remoteDestAppDir + "/"+appFileName ;
									if(!new File(appPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())){
										//appHome in app
										remoteFile = new File(appPo.appHome).getParentFile().getCanonicalPath() + "/"+appFileName ;
									}
									//windows
									String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
									if(File.separator.equals("\\")) {
										appBase = appBase.substring(2);
										appBase = appBase.replaceAll("\\\\", "/");
									}


									LogUtils.info(LangConfig.getMsg("主机[",241)+host.hostName + LangConfig.getMsg("]上传安装文件:",242)+ localFile + "==>"+ remoteFile);
									boolean upres = false;
									command = "scp "+master.hostName + ":"+localFile.getCanonicalPath()+" "+ remoteFile;
									if( File.separator.equals("\\") || sshClient.get(hostName).run(command) != 0) {
										upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
										if(!upres){
											throw  new IOException(LangConfig.getMsg("主机[",243)+host.hostName + LangConfig.getMsg("]上传安装文件失败.",244)+ localFile + "==>"+ remoteFile);
										}
									}
									//解压文件
									command = "cd "+appBase+" && tar xf " +remoteFile+ " -C " + appBase;
									int res = sshClient.get(hostName).run( command);
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",245)+host.hostName + LangConfig.getMsg("]解压安装包.",246));
									}




									//生成配置文件，并复制到远程指定位置
									if(!master.serviceIsInited() && appPo.config != null) {
										for(String confFileName:appPo.config.keySet()) {

											// Gets the file generated earlier for this key. The
											// directory is created, the file uploaded and the
											// local copy deleted, and then the directory is
											// chowned to the install user.
											String localTempFile = confFileLocalMap.get(confFileName);

											confFileName = confFileName.replace("${APP_HOME}", appPo.appHome);
											confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
											confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

											String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
											res = sshClient.get(hostName).run( "mkdir -p " + remoteDir);

											LogUtils.info(LangConfig.getMsg("主机[",247)+host.hostName + LangConfig.getMsg("]上传配置文件:",248)+localTempFile+ "==>"+confFileName);
											upres = ftp.uploadFile(localTempFile, confFileName, 0);
											if(!upres){
												throw  new IOException(LangConfig.getMsg("主机[",249)+host.hostName + LangConfig.getMsg("]上传配置文件失败.",250)+localTempFile+ "==>"+confFileName);
											}
											//本次安装完成的，删除临时文件
											new File(localTempFile).delete();

											command = "chown -R " +appPo.installUser+ ":"+appPo.installUser+ " "+ remoteDir;
											res = sshClient.get(hostName).run(command);

											if(res != 0){
												throw  new IOException(LangConfig.getMsg("主机[",251)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",252)+command);
											}
										}
									}else{
										if(appPo.config==null || appPo.config.isEmpty())
											LogUtils.info("应用["+appPo.appName+"]未配置配置文件");
									}



									// Mode 0 applies the full install permission script after the
									// config files are in place; md5_check.sh then verifies
									// appHome.
									command = getPermissionCommand(appPo,0);
									res = sshClient.get(hostName).run( command);
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",253)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",254)+command);
									}

									res = sshClient.get(hostName).run ( clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" +appPo.appHome+"\"");
									if(res != 0){
										throw  new IOException(LangConfig.getMsg("主机[",255)+host.hostName + LangConfig.getMsg("] 校验安装文件失败 .",256));
									}

									// Runs the init rule without the shared SSH map, then the
									// install rule with it.
									String sshCmd = appPo.initRule.toString();
									if(sshCmd!=null && !sshCmd.trim().equals(""))
										execSshClusterOrder(host, appPo, sshCmd,null);

									sshCmd = appPo.installRule.toString();

									if(sshCmd!=null && !sshCmd.trim().equals(""))
										execSshClusterOrder(host, appPo, sshCmd,_sshClient);
									else {
										// A blank install rule is allowed only when the cluster
										// role has a non-blank install rule. This task does not
										// run that rule; the cluster part further down runs it on
										// the cluster role's first host, except for docker outside
										// a swarm cluster.
										if((appType & 2) == 2) {
											UserClusterRolePO clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);

											sshCmd = clusterAppPo.installRule.toString();
											if(sshCmd==null || sshCmd.trim().equals(""))
												throw new IOException(LangConfig.getMsg("主机[",257)+host.hostName + LangConfig.getMsg("]执行应用",258)+appPo.appName+LangConfig.getMsg("的安装命令为空，对应集群的安装文件也会空",259));
											else
												LogUtils.warn(LangConfig.getMsg("主机[",260)+host.hostName + LangConfig.getMsg("]执行应用",261)+appPo.appName+LangConfig.getMsg("的安装命令为空,后面将执行集群命令",262));
										}
										else
											throw  new IOException(LangConfig.getMsg("主机[",263)+host.hostName + LangConfig.getMsg("]执行应用",264)+appPo.appName+LangConfig.getMsg("的安装命令为空",265));
									}

									if(appPo.exportEnvString != null && !appPo.exportEnvString.equals("") ) {
										res = sshClient.get(host.hostName).run( "echo '" +appPo.exportEnvString+"\n' >> " + envFile );
										if(res != 0){
											LogUtils.warn(LangConfig.getMsg("主机[",266)+host.hostName+LangConfig.getMsg("]导出应用[",267)+appPo.appName+LangConfig.getMsg("]环境变量失败.",268));
										}
									}



									//单机安装完成
									LogUtils.info(LangConfig.getMsg("完成主机[",269)+host.hostName + LangConfig.getMsg("]应用",270)+appPo.appName+LangConfig.getMsg("安装",271));
									for(String remoteConfFile : confFileLocalMap.keySet()) {
										new File(confFileLocalMap.get(remoteConfFile)).delete();
									}
								}else{
									throw  new IOException(LangConfig.getMsg("应用[",239)+appPo.appName+":"+appPo.version+LangConfig.getMsg("]安装文件不存在：",240)+pkgFile);
								}
							}
						});
					}

					//执行安装命令
					if(((UserAppRolePO)appPo).parallel && runs.size()>1) {
						for(SshRunEnable sshRunEnable : runs)
							installExec.execPool.submit(sshRunEnable);
					}else {
						for(SshRunEnable sshRunEnable : runs)
							sshRunEnable.run();
					}

					int waitTime = 0;
					// Waits for all hosts or the first recorded error, and logs the still-running
					// hosts every tenth second.
					while(runRes.getRes() < appPo.hosts.size() && runRes.e == null){
						ToolUtil.sleep(1000);
						waitTime ++;

						if(waitTime%10 == 0)
							LogUtils.info(LangConfig.getMsg("安装应用",272)+appPo.appName+"中 等待 " + runRes.getRunHost( appPo.hosts)  + LangConfig.getMsg(" 安装完成",273) );
					}
					LogUtils.info(LangConfig.getMsg("完成应用",274)+appPo.appName+LangConfig.getMsg("安装 删除临时配置文件 ",275));



					if(runRes.e != null)
						throw runRes.e;
				}

				if((appType & 2) == 2) {
	        		//如果docker只有一台，不设置相关信息
	        		if(appPo.appName.equals("docker") && !DaemonMaster.isSwarmCluster)
	        			continue;

	        		// The first host of the cluster role receives the package, config and rules. A
	        		// missing cluster role or an empty host list fails here.
	        		UserClusterRolePO clusterAppPo = clusterConfig.configClusterRoleMaps.get(appPo.appName);
					String localTempDir = SysConfig.getTempDir();
					int res = 0;
					ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(clusterAppPo.hosts.get(0));
					IFileTransfer ftp = sftp.get(host.hostName);
					if(ftp == null ){
						ftp = DeployExec.getFtpClient(host);
						sftp.put(host.hostName, ftp);
					}

					// Cluster-only applications never ran the per-host tasks, so the env file,
					// CLUSTER_APP list, conf/servers and appName_hosts are set up here on every
					// application host. The package is unpacked on the first cluster host only.
					if(appType==2) {
						String hostListStr = "";
						String hostSpaceStr = "";
						for(String _hostName:  appPo.hosts){
							hostListStr += _hostName + "\n" ;
							hostSpaceStr += "," + _hostName ;
						}
						hostSpaceStr = hostSpaceStr.substring(1);

						String APP_NAME = appPo.appName.toUpperCase()+"_HOME";
						String APP_USER = appPo.appName+"_user";
						String envFile = "/etc/profile.d/"+appPo.appName+ ".sh";
						String command = "echo  'export "+APP_NAME+"=\""+appPo.appHome+"\" "
								+"\nexport PATH=$PATH:$"+APP_NAME+"/sbin "
								+"\nexport "+APP_USER+"="+appPo.installUser+" "
								+"' > "+envFile
								+ "\n chown "+appPo.installUser+":root " + envFile
								+ "\n chmod 664 " + envFile;

						String sysEnvFile = "/etc/profile.d/" + "1" + DaemonMaster.getAppEnvFileName(clusterConfig);
						// When the CLUSTER_APP export line in the system env file already contains
						// the name, the command only echoes. Otherwise sed puts the name in front
						// of the quoted list, so export CLUSTER_APP="a,b" becomes export
						// CLUSTER_APP="c,a,b" for application c.
						String appListCommand = "if `cat "+sysEnvFile+" | grep \"export CLUSTER_APP=\\\"\" | grep "+appPo.appName+" ` ; then echo exists "+appPo.appName+" ;else sed -i -e 's|export CLUSTER_APP=\""
								+ "|export CLUSTER_APP=\"" + appPo.appName+",|' "+ sysEnvFile +"; fi";
						for(String _hostName:  appPo.hosts){
							sshClient.get(_hostName).run(appListCommand);
							sshClient.get(_hostName).run(command);
							sshClient.get(_hostName).run("rm -rf "+clusterConfig.appInstallAppPath+"/install/"+appPo.appName+"/" +appPo.appName+"-*" +appPo.version+ "*-run.sh");
						}

						String serversCommand = "mkdir -p  "+appPo.appHome+"/conf\n"
								+"echo \""+hostListStr+"\"> " +appPo.appHome+"/conf/servers ";
						for(String _hostName:  appPo.hosts){
							sshClient.get(_hostName).run(serversCommand);
							command = "echo 'export "+appPo.appName+"_hosts=\""+hostSpaceStr+"\" '>> /etc/profile.d/app_hosts.sh ";
							sshClient.get(_hostName).run(command);
						}

						
						// The package uses the cluster role's version and appHome, while
						// permissions come from getPermissionCommand for appPo.
						String pkgFile = clusterAppPo.versionFileMaps.get(clusterAppPo.version);
						SrcAppFile appPkgFile = SrcAppFile.getSrcAppFile(pkgFile);

						if(appPkgFile != null && appPkgFile.exists()){

							File localFile = appPkgFile.getLocalFile();

							String appFileName = localFile.getName();

							String remoteFile = remoteDestAppDir + "/"+appFileName ;
							if(!new File(clusterAppPo.appHome).getParentFile().getCanonicalPath().equals(new File(remoteDestAppDir).getCanonicalPath())){
								//appHome in app
								remoteFile = new File(clusterAppPo.appHome).getParentFile().getCanonicalPath() + "/"+appFileName ;
							}
							//windows
							String appBase = new File(remoteFile).getParentFile().getCanonicalPath();
							if(File.separator.equals("\\")) {
								appBase = appBase.substring(2);
								appBase = appBase.replaceAll("\\\\", "/");
							}


							LogUtils.info(LangConfig.getMsg("主机[",278)+host.hostName + LangConfig.getMsg("]上传安装文件:",279)+ localFile + "==>"+ remoteFile);
							boolean upres = false;
							 command = "scp "+master.hostName + ":"+localFile.getCanonicalPath()+" "+ remoteFile;
							if( File.separator.equals("\\") || sshClient.get(host.hostName).run(command) != 0) {
								upres = ftp.uploadFile(localFile.getCanonicalPath(), remoteFile, 0);
								if(!upres){
									throw  new IOException(LangConfig.getMsg("主机[",280)+host.hostName + LangConfig.getMsg("]上传安装文件失败.",281)+ localFile + "==>"+ remoteFile);
								}
							}
							//解压文件
							command = "cd "+appBase+" && tar xf " +remoteFile+ " -C " + appBase;
							res = sshClient.get(host.hostName).run( command);
							if(res != 0){
								throw  new IOException("主机["+host.hostName+"]解压安装包.");
							}

							command = getPermissionCommand(appPo,0);
							res = sshClient.get(host.hostName).run( command);
							if(res != 0){
								throw  new IOException("主机["+host.hostName+"]解压安装包."+command);
							}
					

						}else{
							throw  new IOException(LangConfig.getMsg("应用[",276)+appPo.appName+":"+appPo.version+LangConfig.getMsg("]安装文件不存在：",277)+pkgFile);
						}
					}


					// For types 2 and 3 the cluster config files go to the first cluster host,
					// without host placeholder substitution, and only while the master service is
					// not initialised.
					if(!master.serviceIsInited() && clusterAppPo.config != null) {
						for(String confFileName:clusterAppPo.config.keySet()) {
							String fileName = confFileName.substring(confFileName.lastIndexOf("/")+1);

							fileName = localTempDir + File.separator + fileName;
							
							LogUtils.info(LangConfig.getMsg("集群应用",282)+clusterAppPo.appName + LangConfig.getMsg("开始生成配置文件:",283)+confFileName+ "==>"+fileName);
	            			
							LogUtils.info(LangConfig.getMsg("集群应用[",284)+clusterAppPo.appName + LangConfig.getMsg("]配置文件：",285)+ confFileName + LangConfig.getMsg(" 内容：",286)+ clusterAppPo.config.get(confFileName));
							String localTempFile = SysConfig.writeAppConfigFile(clusterConfig, clusterAppPo, fileName,clusterAppPo.config.get(confFileName));
							LogUtils.info(LangConfig.getMsg("集群应用",287)+clusterAppPo.appName + LangConfig.getMsg("结束生成配置文件:",288)+confFileName+ "==>"+localTempFile);

	            			confFileName = confFileName.replace("${APP_HOME}", clusterAppPo.appHome);
	            			confFileName = confFileName.replace("${INSTALL_BASE}", clusterConfig.appInstallBasePath);
	            			confFileName = confFileName.replace("${APP_BASE}", clusterConfig.appInstallAppPath);

	            			String remoteDir = confFileName.substring(0, confFileName.lastIndexOf("/"));
	            			res = sshClient.get(host.hostName).run( "mkdir -p " + remoteDir);

							
	            			LogUtils.info(LangConfig.getMsg("主机[",289)+host.hostName + LangConfig.getMsg("]上传配置文件:",290)+localTempFile+ "==>"+confFileName);
		            		boolean upres = ftp.uploadFile(localTempFile, confFileName, 0);
		            		if(!upres){
		    					throw  new IOException(LangConfig.getMsg("主机[",291)+host.hostName + LangConfig.getMsg("]上传配置文件失败.",292)+localTempFile+ "==>"+confFileName);
		    				}

		            		
							String command = "chown -R " +clusterAppPo.installUser+ ":"+clusterAppPo.installUser+ " "+ remoteDir;
		            		res = sshClient.get(host.hostName).run(command);

		            		if(res != 0){
		            			throw  new IOException(LangConfig.getMsg("主机[",293)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",294)+command);
		            		}
	            			
	            			new File(localTempFile).delete();
						}
					}else {
						
						if(clusterAppPo.config==null || clusterAppPo.config.isEmpty())
							LogUtils.info(LangConfig.getMsg("集群应用[",295)+ clusterAppPo.appName+LangConfig.getMsg("]未配置配置文件",296));
					}
					//新上传的文件是root用户，需要改变安装目录权限
					String command = "chown -R " +appPo.installUser+ ":"+appPo.installUser+ " "+ remoteDestAppDir+"/"+appPo.appName+"*";
            		res = sshClient.get(host.hostName).run(command);

            		if(res != 0){
            			throw  new IOException(LangConfig.getMsg("主机[",297)+host.hostName + LangConfig.getMsg("]改变安装目录权限.",298)+command);
            		}
            		
            		res = sshClient.get(host.hostName).run ( clusterConfig.appInstallAppPath+"/install/md5_check.sh \"" +appPo.appHome+"\"");
					if(res != 0){
						throw  new IOException(LangConfig.getMsg("主机[",299)+host.hostName + LangConfig.getMsg("] 校验安装文件失败 .",300));
					}
					
					// The cluster init rule runs with appPo, and the install rule below runs with
					// clusterAppPo.
					String sshCmd = clusterAppPo.initRule.toString();
					if(sshCmd!=null && !sshCmd.trim().equals(""))
						execSshClusterOrder(host, appPo, sshCmd,null);

					sshCmd = clusterAppPo.installRule.toString();

					// Because && binds tighter than ||, this branch runs when the install rule is
					// non-blank or when the application also has bit 1, so a type 3 application
					// enters it even with a blank cluster install rule. Afterwards appHome is made
					// executable and chowned on every application host, and the exit codes are
					// ignored.
					if(sshCmd!=null && !sshCmd.trim().equals("") || (appType&1) == 1 ){
						execSshClusterOrder(host, clusterAppPo, sshCmd,_sshClient);
						//需要对应用所有本地节点执行安装后命令
						for(String hostName: appPo.hosts){
							 command = "chmod +x -R "+appPo.appHome+" \nchown -R "+appPo.installUser+":"+appPo.installUser+" " +appPo.appHome+"/*";
							 res = sshClient.get(hostName).run( command);
						}

					}
					else
						throw  new IOException(LangConfig.getMsg("主机[",301)+host.hostName + LangConfig.getMsg("]执行应用",302)+clusterAppPo.appName+LangConfig.getMsg("的安装命令为空",303));
				}
			}

		} catch (Throwable e) {
			// Every failure is wrapped in a new IOException, as in reInstallAPP.
			throw new IOException(e);
		}finally {
			for(String host : sftp.keySet()) {
				IFileTransfer ftp = sftp.get(host);
				if(ftp != null) {
					try {
						ftp.close();
					} catch (Throwable e) {
						// close errors are ignored
					}
				}
			}
			ClusterSshConfig.closeSsh(_sshClient);
		}
	}


  /**
   * Called after a successful upgrade. Copies the SysConfig config file line by line as UTF-8 into
   * a .new file, sets the app.name.version and cluster.name.version lines to the new version and
   * comments out the upgrad.name.version line. It then replaces the original file and deletes the
   * new version's package from each host of the application.
   */
  void removeAppUpgradeConfig(UserAppUpgradRolePO appup) throws IOException {
    LogUtils.info(appup.appName + LangConfig.getMsg("  升级成功 ,移除升级配置 ", 304));
    String configName = SysConfig.getConfigFile();
    String newConfigName = configName + ".new";
    BufferedReader rd = null;
    BufferedWriter wr = null;
    try {
      File config = new File(configName);
      File newConfig = new File(newConfigName);
      // A missing file or a directory aborts before anything is written.
      if (!config.exists() || !config.isFile()) {
        throw new IOException(
            LangConfig.getMsg("文件不存在或不是文件:", 305) + configName);
      }
      String line = null;
      rd = new BufferedReader(new InputStreamReader(new FileInputStream(config),
          "utf-8"));
      wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
          newConfig), "utf-8"));
      while ((line = rd.readLine()) != null) {
        // Matching is on the trimmed start of the line, and the whole line is replaced, so
        // app.demo.version=1.0 becomes app.demo.version=1.1 and any leading spaces are dropped.
        // Every line is written with a \n ending.
        if (line.trim().startsWith("app." + appup.appName + ".version=")) {
          line = "app." + appup.appName + ".version=" + appup.version;
        }
        if (line.trim().startsWith("cluster." + appup.appName + ".version=")) {
          line = "cluster." + appup.appName + ".version=" + appup.version;
        }
        // The upgrade entry becomes two lines: a marker line carrying the time, then the original
        // line prefixed with #, so it is no longer read as a key.
        if (line.trim().startsWith("upgrad." + appup.appName + ".version=")) {
          line = "############"
              + LangConfig.getMsg("完成升级安装, 注释主机配置", 306) + "####time: "
              + DateUtils.format(new Date()) + "  \n#" + line;
        }
        wr.write(line + "\n");
      }
      // Closed explicitly and set to null so that the finally block does not close them a second
      // time.
      rd.close();
      wr.close();
      wr = null;
      rd = null;

      // The original is deleted first and the .new file renamed over it. If the delete fails, the
      // original stays and the .new file is left beside it.
      if (config.delete())
        newConfig.renameTo(config);

      
      String remoteDestAppDir = this.clusterConfig.appInstallAppPath; 
      // Cleanup uses the configured application role; without one, nothing is deleted on the
      // hosts.
      UserAppRolePO appPo = this.clusterConfig.configAppRoleMaps.get(appup.appName);
      if(appPo != null){
        try{
        for (String host : appPo.hosts) {
          // remove the uploaded package file of this version from the host
          String appfile = appPo.versionFileMaps.get(appup.version);
          SrcAppFile appfileo = SrcAppFile.getSrcAppFile(appfile);
          File appsrcfile = appfileo.getLocalFile();
          String appDestFileName = appsrcfile.getName();
          String remoteDestPath = remoteDestAppDir + '/' + appDestFileName;
          LogUtils.info(LangConfig.getMsg("主机[", 307) + host + "] "
              + LangConfig.getMsg("删除安装文件命令", 308) + ": rm -rf "
              + remoteDestPath);

          String order = "rm -rf " + remoteDestPath + "\n";

          
          int ret = this.sshClient.get(host).run(order);

          LogUtils.info(LangConfig.getMsg("主机[", 309) + host
              + LangConfig.getMsg("]执行清理命令:", 310) + order + " res="
              + ret);

          // A non-zero exit only logs a warning. An exception, such as a null SrcAppFile, ends the
          // loop for the remaining hosts and is also logged as a warning.
          if (ret != 0) {
            LogUtils.warn(LangConfig.getMsg("主机[", 311) + host
                + LangConfig.getMsg("]执行应用", 312) + appPo.appName
                + LangConfig.getMsg("的执行清理命令失败:", 313) + order);
          }

        }
        
        }catch(Throwable t){
          LogUtils.warn(LangConfig.getMsg("删除安装包异常：", 314) +t.getMessage());
        }
      }
    } finally {
      // These are still non-null only when an exception interrupted the copy.
      if (wr != null)
        wr.close();
      if (rd != null)
        rd.close();
    }
  }
}
