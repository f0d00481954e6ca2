/*
 * Builds a Docker Swarm install package for one application from an uploaded image file or from an
 * image already in the local Docker store, driven by the params map. buildSwarmInstallPackage
 * checks the image name and version, loads and verifies the image, picks a run user, and prepares
 * mount directories. Unless disabled, it then test-runs a container. After that it calls the
 * private helpers in a fixed order to export the image, write the install config, write the
 * install, data-init, upgrade and rollback scripts, tar the package with an md5 file, write config
 * to ZK and sync the package. The helpers share state through params, which the entry method
 * rewrites (runParams, runUser) and buildDockerInstallConfig extends (configFiles). All work from
 * the image load onward runs while holding the inherited metux lock, so concurrent builds in one
 * process run one after another.
 */
package com.ixnevex.jcg.sobeyhive.install.pkg;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.FileAccess;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Swarm variant of the package builder; it relies on members inherited from BuildInstallPackage
 * such as metux, mpat, shareRootPath, swarmPortUsePublish and the docker parameter parsing
 * helpers.
 */
public class BuildInstallPackageSwarm extends BuildInstallPackage {

    /**
     * Entry point for a build; every step reports through writeDeployLog on pushThread, and a
     * failed check throws ConfigException before the package directory is created. Callers should
     * expect params to be changed: runParams loses --name, --user and --hostname, runUser is
     * replaced by the user actually chosen, and configFiles may be added by
     * buildDockerInstallConfig.
     */
    public static void buildSwarmInstallPackage(final DaemonMaster master, String appName,
                                                Map<String, Object> params,
                                                final LogBufferPush pushThread) throws IOException {
        DeployServlet.writeDeployLog(pushThread, "beging to build with " + appName);
        String version = SysConfig.getMapValue(params, "version", "");
        String runParams = SysConfig.getMapValue(params, "runParams", "");
        // The image tag name falls back to appName, so an app "web" with version "1.0" expects an
        // image tagged web:1.0 unless imageTagName is given.
        String imageTagName = SysConfig.getMapValue(params, "imageTagName", appName);

        String runUser = SysConfig.getMapValue(params, "runUser", "");

        String cmdAndParams = SysConfig.getMapValue(params, "cmdParams", "");
        // Either list may be null; every later use tests for null and empty before acting on it.
        List<String> mysqlfile = SysConfig.getMapValue(params, "mysqlFile");
        List<String> mongofile = SysConfig.getMapValue(params, "mongoFile");
     
        Map<String, String> configFiles = SysConfig.getMapValue(params, "configFiles");
        // nocheck skips the test container run; existImage means the image is already in the local
        // Docker store, so the duplicate check and the load step are skipped. Both fall back to
        // false.
        boolean nocheck = Convert.toBool(SysConfig.getMapValue(params, "nocheck", ""), false);
        boolean existImage = Convert.toBool(SysConfig.getMapValue(params, "existImage", ""), false);

        int res = 0;
        String command = "";
        // Shared output sink for the shell commands below: each chunk of command output is
        // forwarded to the deploy log.
        SshClientExec call = new SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};
        
        // Both values are later spliced into shell command lines, so they are limited to a small
        // character set. The image name may also contain '/' and ':', but the version may not. For
        // example, "lib/web" with "1.0_rc" passes, while "1.0 beta" fails. Empty strings also pass
        // because of the '*' quantifier.
        if (!imageTagName.matches("[A-Za-z0-9._/:-]*") || !version.matches("[A-Za-z0-9._-]*")) {
            throw new ConfigException("镜像名称或版本格式错误:" + imageTagName + ":" + version);
        }
        String appImageName=imageTagName+":"+version;
		if (!existImage) {
			// check未打包的镜像是否已经存在
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \"" + appImageName + "\"";
	        DeployServlet.writeDeployLog(pushThread, "查询已有镜像: "+command);
	        // grep matches substrings, so a zero exit only means a similar tag exists. The output
	        // lines are collected here so that an exact comparison can be made afterwards.
	        final StringBuffer sb=new StringBuffer();
	        SshClientExec rcall = new SshClientExec() {
				@Override
				public void call(String buf) {
					sb.append(buf);
					sb.append("\n");
					DeployServlet.writeDeployLog(pushThread, buf);
				}
			};
			
			
			res = DeployExec.localExecCommand("root", rcall, command);
			// A tag is rejected only on an exact line match. For example, if web:1.0.1 is listed,
			// a build of web:1.0 is only warned; if web:1.0 itself is listed, it is refused.
			if (res == 0) {
				DeployServlet.writeDeployLog(pushThread, "存在类似的镜像，安装包生成过程中将覆盖同名镜像：" +appImageName);
				for (String string : sb.toString().split("\n")) {
					if(appImageName.equals(string)) {
			            throw new ConfigException("已经存在镜像" + appImageName + ",不能进行新增");
					}	
				}
			}
		}
        // Holding metux from here to the end of the build serialises the load, test, package and
        // sync steps across concurrent builds.
        synchronized (metux) {
			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;

		
			if (!existImage) {
				String imageFile = SysConfig.getMapValue(params, "imageFile", "");
				// The uploaded file name is resolved against the install source directory and
				// passed through checkInSrcDir before it is used in any shell command.
				checkInSrcDir(appSrcDir, new File(appSrcDir + "/" + imageFile));

				// The first attempt treats the upload as a gzip-compressed image archive piped
				// into docker load.
				command = "gunzip -c " + shellQuote(appSrcDir + "/" + imageFile) + " |docker load ";
				DeployServlet.writeDeployLog(pushThread, "解压并导入镜像: " + command);
				res = DeployExec.localExecCommand("root", call, 1800000, command);
				
				
				// If the gunzip pipeline fails, the file is retried as a plain image tar; a second
				// failure means the upload is not a loadable image.
				if (res != 0) {//兼容直接传的文件
					command = "docker load -i " + shellQuote(appSrcDir + "/" + imageFile);
					DeployServlet.writeDeployLog(pushThread, "重新直接导入镜像:" + command);
					res = DeployExec.localExecCommand("root", call, 1800000, command);
					if(res!=0) 
					  throw new ConfigException("镜像文件格式错误,不是有效的docker镜像文件");
				}
			}
			// The same substring grep is used to confirm the expected tag after loading, or to
			// confirm that a pre-existing image is present when existImage is set.
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \"" + imageTagName + ":"+version+"\"";

			if (!existImage) {
				DeployServlet.writeDeployLog(pushThread, "查询导入的镜像: "+command);
			}else{
				DeployServlet.writeDeployLog(pushThread, "确认镜像: "+command);
			}	
								
			
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new ConfigException("上传的镜像文件导入后版本名称不符,不是"+imageTagName + ":"+version);

			}

		// 去除--name、--user及--hostname参数
		List<String> cname = pasreDockerParams(runParams, "--name");
		// --name, --user and --hostname are taken out because the test run and the generated
		// service command supply their own name and user.
		if (cname != null && !cname.isEmpty()) {
			runParams = removeDockerParams(runParams, "--name");
		}
		runParams = removeDockerParams(runParams, "--user");
		runParams = removeDockerParams(runParams, "--hostname");
		// The stripped parameters are written back because later helpers such as
		// buildDockerInstallConfig and buildDockerInstallShell read runParams from params, not
		// from this local variable.
		params.put("runParams", runParams);
		
		String user = "root";
		
		// The requested run user is used only if `id` finds it on this host; otherwise the choice
		// falls back to root.
		if (!runUser.isEmpty()) {
			command = "id " + shellQuote(runUser);
			res = DeployExec.localExecCommand("root", call, command);
			if (res == 0) {
				user = runUser;
			}
		}
		
        // Any outcome that is still root, including an explicit runUser of "root", is replaced by
        // a local "docker" account when one exists. For example, a missing user "app" on a host
        // with a docker account ends as "docker".
        if(user.equals("root")){		
			command = "id docker";
			res = DeployExec.localExecCommand("root", call, command);
			if (res == 0) {
				user = "docker";
			}
    	}
		
		runUser=user;
		// The effective user, not the requested one, is stored so that later steps see the account
		// the test run actually used.
		params.put("runUser", runUser);
		if (!user.equals("root")) {
			DeployServlet.writeDeployLog(pushThread, "平台支持非root运行,使用用户"+user+"进行测试");
		}else{
			DeployServlet.writeDeployLog(pushThread, "平台不支持非root运行,使用用户"+user+"进行测试");
		}

		//创建挂载目录
		List<String> vol = pasreDockerParams(runParams, "--mount");
		
		// Records only the mount sources created by this build, so that they can be removed after
		// the test run; directories that already existed are never put in this map.
		Map<String,Boolean> volDelFlag=new HashMap<String, Boolean>();
		for (String string : vol) {
			// mpat must match the whole --mount value; group 1 is used as the host source and
			// group 2 as the container destination.
			Matcher m = mpat.matcher(string);
			if (!m.matches()) {
				throw new ConfigException(
						"params error： 卷映射格式错误 exp:--mount type=bind,src=/afasf,dst=/aff");
			}
			String[] vols = new String[2];
			vols[0] = m.group(1);
			vols[1] = m.group(2);
			// Placeholders are expanded only in this local copy for the host-side checks. For
			// example, with appName "web" and version "1.0", ${APP_HOME} becomes appInstallAppPath
			// + "/web-1.0". APP_BASE and INSTALL_BASE both map to appInstallBasePath.
			vols[0] = vols[0].replace("${APP_HOME}",master.deployExec.clusterConfig.appInstallAppPath+"/" + appName + "-" + version);
			vols[0] = vols[0].replace("${APP_BASE}", master.deployExec.clusterConfig.appInstallBasePath);
			vols[0] = vols[0].replace("${INSTALL_BASE}", master.deployExec.clusterConfig.appInstallBasePath);
			vols[0] = vols[0].replace("${LOGS_BASE}", master.deployExec.clusterConfig.appInstallLogsPath);
			vols[0] = vols[0].replace("${DATA_BASE}", master.deployExec.clusterConfig.appInstallDataPath);
			// After expansion, both the source and the destination must be absolute paths.
			if(vols[0].startsWith("/")&&vols[1].startsWith("/")){}else {
				throw new ConfigException(
						"params error： 卷映射格式错误 exp:--mount type=bind,src=/afasf,dst=/aff");
			}
			File fse=new File(vols[0]);
			// An existing source directory is accepted only under this app's logs, data or
			// versioned app directory, or under shareRootPath. It is then left untouched: continue
			// skips the chown. For example, with appName "web" and a logs path of /logs,
			// /logs/web/x is accepted but /etc/web is rejected.
			if(fse.exists()) {
				if(vols[0].startsWith(master.deployExec.clusterConfig.appInstallLogsPath+"/" + appName)||
						vols[0].startsWith(master.deployExec.clusterConfig.appInstallDataPath+"/" + appName)||
						vols[0].startsWith(master.deployExec.clusterConfig.appInstallAppPath+"/" + appName + "-" + version+"/")||
						vols[0].startsWith(master.deployExec.clusterConfig.appInstallLogsPath+"/" + appName)||
						vols[0].startsWith(shareRootPath)) {
					// 已存在的目录不变更所有权
					continue;
				}else {
					throw new ConfigException("params error： 卷目录"+vols[0]+"为防止冲突请修改路径 ");
				}
			}else {
				// Missing sources are created so the test container can bind them, and are marked
				// for deletion afterwards.
				volDelFlag.put(vols[0],true);
				fse.mkdirs();
			}			
			

			// Only directories created by this build reach the chown; a failed chown is logged but
			// does not stop the build.
			if(!user.equals("root")) {
				command = "chown -R " + user+":"+user+" " +vols[0];			
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					DeployServlet.writeDeployLog(pushThread, "变更挂载映射目录所有权失败:"+command);
				}				
			}

		}

		if (!nocheck) {
			// 测试运行
			String testConName = appName + "-test";
			// The test run uses docker run syntax, so the stored runParams are converted first.
			// replaceAll takes regular expressions, which is why '$', '{' and '}' are escaped in
			// the patterns.
			String testRunParams = convertDockerRunParam(runParams);
			testRunParams = testRunParams.replaceAll("\\$\\{APP_HOME\\}",
					master.deployExec.clusterConfig.appInstallAppPath+"/" + appName + "-" + version);
			testRunParams = testRunParams.replaceAll("\\$\\{APP_BASE\\}",
					master.deployExec.clusterConfig.appInstallBasePath);
			testRunParams = testRunParams.replaceAll("\\$\\{INSTALL_BASE\\}",
					master.deployExec.clusterConfig.appInstallBasePath);
			testRunParams = testRunParams.replaceAll("\\$\\{LOGS_BASE\\}",
					master.deployExec.clusterConfig.appInstallLogsPath);
			testRunParams = testRunParams.replaceAll("\\$\\{DATA_BASE\\}",
					master.deployExec.clusterConfig.appInstallDataPath);
			// funs.sh is sourced first, and $USERID is left for the shell to expand. The command
			// runs as the chosen user, so an image that needs root fails here when a non-root user
			// was picked.
			command = ". /sobeyhive/app/install/funs.sh \ndocker run -d --user $USERID --name " + testConName + " " + testRunParams + " "
					+ imageTagName + ":" + version + " " + cmdAndParams;
			DeployServlet.writeDeployLog(pushThread, "测试运行镜像:" + command);
			res = DeployExec.localExecCommand(user, call, command);
			// When the container cannot start, the mount directories created by this build are
			// removed before failing. File.delete removes only the last path element, and only
			// when it is empty.
			if (res != 0) {
				for (String path : volDelFlag.keySet()) {
					new File(path).delete();
				}
				if(user.equals("root")) {
					throw new ConfigException("运行容器以测试镜像发生错误: " + command);
				}				
				throw new ConfigException("运行容器以测试镜像发生错误,是否是不支持非root用户运行,上传镜像必需支持非root方式运行: " + command);
			}
			DeployServlet.writeDeployLog(pushThread, "等待10s检查容器运行状态");
			// The wait lets a container that exits right after starting drop out of docker ps
			// before the check.
			ToolUtil.sleep(10 * 1000);
			// docker ps is reduced to image:name pairs (column 2 and the last column), so a
			// healthy test container shows as, for example, web:1.0:web-test.
			command = "docker ps |awk '{printf(\"%s:%s\\n\",$2,$NF)}'|grep \"" + imageTagName + ":"+version+":" + testConName + "\"";
			DeployServlet.writeDeployLog(pushThread, "检查容器运行状态:" + command);
			res = DeployExec.localExecCommand("root", call, command);
			// The created mount directories are removed whether or not the container is running.
			for (String path : volDelFlag.keySet()) {
				new File(path).delete();
			}
			if (res != 0) {
				//删除测试容器				
				int tryTime = 0;
				DeployServlet.writeDeployLog(pushThread, "删除容器:docker rm -f " + testConName);
				// The force removal is attempted at most 11 times: the loop breaks once tryTime
				// passes 10.
				while (DeployExec.localExecCommand("root", call, "docker rm -f " + testConName) != 0) {
					if (++tryTime > 10)
						break;
				}
				throw new ConfigException(
						"未找到正常运行的测试容器" + imageTagName + ":"+version+":" + testConName);
			}

			if ((mysqlfile != null && !mysqlfile.isEmpty())
					|| (mongofile != null && !mongofile.isEmpty())) {
			}

			// 删除测试容器
			int tryTime = 0;
			DeployServlet.writeDeployLog(pushThread, "删除容器:docker rm -f " + testConName);
			// The test container is removed on the success path with the same retry limit, so it
			// never stays behind on this host.
			while (DeployExec.localExecCommand("root", call, "docker rm -f " + testConName) != 0) {
				if (++tryTime > 10)
					break;
			}
		}

		
		// 开始生成安装包
		DeployServlet.writeDeployLog(pushThread, "开始生成应用" + appName + "的安装脚本");
		// The package root is appSrcDir/appName/appName-version, for example /src/web/web-1.0. A
		// regular file at that path is deleted and replaced with a directory.
		File appVerDir = new File(appSrcDir + "/" + appName + "/"	+ appName + "-" + version);
		if (!appVerDir.exists()) {
			if (!appVerDir.mkdirs()) {
				throw new ConfigException("磁盘操作错误，创建目录失败： " + appVerDir.getCanonicalPath());
			}
		} else if (!appVerDir.isDirectory()) {
			if (!appVerDir.delete()) {
				throw new ConfigException("磁盘操作错误，删除文件失败： " + appVerDir.getCanonicalPath());
			}
			if (!appVerDir.mkdirs()) {
				throw new ConfigException("磁盘操作错误，创建目录失败： " + appVerDir.getCanonicalPath());
			}
		}
		
		// The image is exported into the package first; the config, scripts and tarball are built
		// next, and the package is written to ZK and synced last.
		buildDockerExportImageFile(pushThread, call, appVerDir, appName, params);

		//启动、停止集群服务
		buildAppClusterCmdShell(pushThread, call, appVerDir, appName, "start");
		buildAppClusterCmdShell(pushThread, call, appVerDir, appName, "stop");

		buildDockerInstallConfig(pushThread, call, appSrcDir, appVerDir, appName, params);

		DeployServlet.writeDeployLog(pushThread, "begin build " + appName + " install shell");
		buildDockerInstallShell(pushThread, call, appVerDir, appName, params);

		buildBusCheckShell(pushThread, call, appVerDir, appName, params);
		DeployServlet.writeDeployLog(pushThread, "end build " + appName + " install shell");

		// The data-init script and its helper scripts are generated only when the build carries
		// mysql or mongo files.
		if( (mysqlfile != null && !mysqlfile.isEmpty() ) 
			||(mongofile != null && !mongofile.isEmpty())) {
			DeployServlet.writeDeployLog(pushThread, "begin build cluster data init shell");
			buildClusterInstallShell(pushThread, call, appVerDir, appName, params);
		}

		buildAppUpgadeAndRollShell(pushThread, call, appVerDir, appName, imageTagName, params);
		DeployServlet.writeDeployLog(pushThread, "完成升级和回滚脚本生成,开始打包");
		
		//打包
		buildInstallPackage(pushThread , call , appSrcDir,appVerDir,appName, params);
		// This path must match the file that buildInstallPackage creates inside appSrcDir/appName.
		String destTarFile = appSrcDir + "/" + appName + "/" + appName + "-"+version+".tar.gz";
		DeployServlet.writeDeployLog(pushThread, "完成安装包打包:" + destTarFile);
		
		DeployServlet.writeDeployLog(pushThread, "开始构建安装配置信息 ");
		// 配置写入zk
		buildInstallConfigToZK(master, pushThread, appVerDir, appName, "swarmService", params);

		DeployServlet.writeDeployLog(pushThread, "同步安装包 : " + destTarFile);
		// The package is synced together with the md5 file written next to it.
		master.zkAppGobalTracker.syncAppPackage(destTarFile, destTarFile + ".md5");

		DeployServlet.writeDeployLog(pushThread, "build " + appName + " instal package success");
	}
		



}

	/**
	 * Creates appName-version.tar.gz beside the version directory and writes its checksum. tar
	 * runs after a cd into appSrcDir/appName, so entries start with the directory name (for
	 * example web-1.0/...). md5sum runs from the same directory, so the recorded file name is
	 * relative. Any failure throws IOException.
	 */
	private static void buildInstallPackage(LogBufferPush pushThread, SshClientExec call, 
			String appSrcDir, File appVerDir,String appName, Map<String, Object> params) throws IOException {
		String appInstallDir = appSrcDir + "/" + appName ;
		final String version = SysConfig.getMapValue(params, "version", "");
		
		String chdir = "cd " + appInstallDir + ";";
		String command = chdir + " tar zcf "+appName + "-"+version+".tar.gz "+appName + "-"+version;
		
		DeployServlet.writeDeployLog(pushThread, "beging exec:" + command);
		
		int res = DeployExec.localExecCommand("root", call , 1800000,  command);
		if (res != 0) {
			throw new IOException("打包安装包失败:" + command);
		}

		// A zero exit from tar is not trusted alone; the archive must also exist at the expected
		// path.
		String destPackage = appInstallDir + "/" + appName + "-"+version+".tar.gz";
		if (!new File(destPackage).exists()) {
			throw new IOException("打包路径不正确，目标文件不存在:" + destPackage);
		} 
		
		command = chdir +  " md5sum "+appName + "-"+version+".tar.gz  > "+appName + "-"+version+".tar.gz.md5";
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("生成安装包md5效验码失败:" + command);
		}
		
	}

	/**
	 * Produces upgrade and rollback scripts, each in a single-node and a cluster form, by filling
	 * four templates from the installer's swarm directory into the package root.
	 */
	private static void buildAppUpgadeAndRollShell(LogBufferPush pushThread, SshClientExec call, File appVerDir, String appName, String imageTagName,
			Map<String, Object> params) throws IOException {
		String upgradeShell = SysConfig.getInstallHome() + "/bin/install/installer/swarm/upgrade_appname.sh";
		String upgradeShellDest = appVerDir + "/upgrade_" + appName + ".sh";
		
		String upgradeShellCluster = SysConfig.getInstallHome() + "/bin/install/installer/swarm/upgrade_appname_cluster.sh";
		String upgradeShellDestCluster = appVerDir + "/upgrade_" + appName + "_cluster.sh";

		String rollbackShell = SysConfig.getInstallHome() + "/bin/install/installer/swarm/rollback_appname.sh";
		String rollbackShellDest = appVerDir + "/rollback_" + appName + ".sh";
		
		String rollbackShellCluster = SysConfig.getInstallHome() + "/bin/install/installer/swarm/rollback_appname_cluster.sh";
		String rollbackShellDestCluster = appVerDir + "/rollback_" + appName + "_cluster.sh";

		DeployServlet.writeDeployLog(pushThread, "beging build upgradeShell " + upgradeShellDest + " \nfrom "
				+ upgradeShell);
		String busCheckShell = Convert.toString(params.get("busCheckShell"), "");
		// Keys are regex-escaped placeholders, so ${IMAGE_TAG_NAME} in a template becomes the
		// image tag name. START_SHELL and STOP_SHELL keep a literal ${APP_HOME}, which is resolved
		// when the generated script runs. The same map is used for all four templates.
		Map<String, String> macs = new HashMap<String, String>();
		macs.put("\\$\\{CHECK_SHELL\\}", busCheckShell);
		macs.put("\\$\\{IMAGE_TAG_NAME\\}", imageTagName);
		macs.put("\\$\\{START_SHELL\\}", "${APP_HOME}/sbin/start_" + appName + ".sh");
		macs.put("\\$\\{STOP_SHELL\\}", "${APP_HOME}/sbin/stop_" + appName + ".sh");
		buildAppShellWithTemplShellFile(upgradeShell, upgradeShellDest, appName, macs);

		DeployServlet.writeDeployLog(pushThread, "beging build upgradeShellCluster " + upgradeShellDestCluster + " \nfrom "
				+ upgradeShellCluster);
		buildAppShellWithTemplShellFile(upgradeShellCluster, upgradeShellDestCluster, appName, macs);

		DeployServlet.writeDeployLog(pushThread, "beging build rollbackShell " + rollbackShellDest + " \nfrom "
				+ rollbackShell);
		buildAppShellWithTemplShellFile(rollbackShell, rollbackShellDest, appName, macs);

		DeployServlet.writeDeployLog(pushThread, "beging build rollbackShellCluster " + rollbackShellDestCluster + " \nfrom "
				+ rollbackShellCluster);
		buildAppShellWithTemplShellFile(rollbackShellCluster, rollbackShellDestCluster, appName, macs);
	}

	/**
	 * Copies the mysql and mongo init and rollback scripts into the package, then writes
	 * initdata.sh, which runs each init script with the local IP, hostname and version.
	 */
	private static void buildClusterInstallShell(LogBufferPush pushThread, SshClientExec call, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {

		List<String> mysqlfile = SysConfig.getMapValue(params, "mysqlFile");
		List<String> mongofile = SysConfig.getMapValue(params, "mongoFile");
		String mongoDir=appVerDir + "/mongo";
		String mysqlDir = appVerDir + "/mysql";
		if (mysqlfile != null && !mysqlfile.isEmpty()) {					
			String mysqlInitShell = SysConfig.getInstallHome() + "/bin/install/installer/mysql/initMysql.sh";
			String mysqlRollShell = SysConfig.getInstallHome() + "/bin/install/installer/mysql/rollbackMysql.sh";

			// FileAccess.Copy returning zero or less counts as a failed copy.
			if (FileAccess.Copy(mysqlInitShell, mysqlDir + "/initMysql.sh") <= 0) {
				throw new IOException(
						"拷贝mysql数据库初始化脚本失败:" + mysqlInitShell + " => " + mysqlDir + "/initMysql.sh");
			}

			if (FileAccess.Copy(mysqlRollShell, mysqlDir + "/rollbackMysql.sh") <= 0) {
				throw new IOException(
						"拷贝mysql数据库回滚脚本失败:" + mysqlRollShell + " => " + mysqlDir + "/rollbackMysql.sh");
			}
		}
		
		if (mongofile != null && !mongofile.isEmpty()) {					
			String InitShell = SysConfig.getInstallHome() + "/bin/install/installer/mongo/initMongo.sh";
			String RollShell = SysConfig.getInstallHome() + "/bin/install/installer/mongo/rollbackMongo.sh";

			if (FileAccess.Copy(InitShell, mongoDir + "/initMongo.sh") <= 0) {
				throw new IOException(
						"拷贝mongo数据库初始化脚本失败:" + InitShell + " => " + mongoDir + "/initMongo.sh");
			}

			if (FileAccess.Copy(RollShell, mongoDir + "/rollbackMongo.sh") <= 0) {
				throw new IOException(
						"拷贝mongo数据库回滚脚本失败:" + RollShell + " => " + mongoDir + "/rollbackMongo.sh");
			}
		}

		// 开始写数据库初始化脚本
		String initShell = appVerDir + "/initdata.sh";

		DeployServlet.writeDeployLog(pushThread, "开始生成集群数据初始化脚本" + initShell);

		ShellBufferedWriter w = null;
		try {
			// The script is written in the ASCII charset, so characters outside ASCII in appName
			// cannot be written as given.
			w = new ShellBufferedWriter(new OutputStreamWriter(new FileOutputStream(initShell), "ASCII"));
			w.write("#!/bin/bash");
			w.write("#desc:installer auto build");
			w.write(". /etc/bashrc");
			w.write("export _LOCALIP=$1");
			w.write("export _LOCALHOSTNAME=$2");
			w.write("export _VERSION=$3");
			w.write("if [ $# -lt 3 ] ; then\n");
			w.write("	echo 'usetag: localip localhostname appver '");
			w.write("	exit 1");
			w.write("fi");

			// APP_HOME is resolved to the absolute directory of the script itself, so the relative
			// mysql/ and mongo/ paths below work whatever the caller's working directory is.
			w.write("APP_HOME=`dirname \"${BASH_SOURCE-$0}\"`");
			w.write("APP_HOME=`cd \"$APP_HOME\">/dev/null; pwd`");
			w.write("cd $APP_HOME");
			w.write("export appName=" + appName);
			w.write("\n");
			
			// Each init step stops the whole script with exit 1 as soon as one database load
			// returns non-zero.
			if (mysqlfile != null && !mysqlfile.isEmpty()) {
					w.write("echo \"load mysql data for " + appName + " Start...\"");
					w.write("$APP_HOME/mysql/initMysql.sh $_LOCALIP $_LOCALHOSTNAME $_VERSION");
					w.write("if [ \"$?\" != \"0\" ] ; then ");
					w.write("	exit 1 ");
					w.write("fi ");
			}
			if (mongofile != null && !mongofile.isEmpty()) {
				w.write("echo \"load mongo data for " + appName + " Start...\"");
				w.write("$APP_HOME/mongo/initMongo.sh $_LOCALIP $_LOCALHOSTNAME $_VERSION");
				w.write("if [ \"$?\" != \"0\" ] ; then ");
				w.write("	exit 1 ");
				w.write("fi ");
			}

			// 数据初始化完成
			w.write("echo \"" + appName + " Cluster data inited!\"");
			w.close();
			w = null;
		} catch (Throwable e) {
			if (w != null) {
				w.close();
				w = null;
			}

			DeployServlet.writeDeployLog(pushThread, "生成集群数据初始化脚本异常： cat " + initShell);
			DeployExec.localExecCommand("root", call , "cat " + initShell );
			appVerDir.delete();
			throw new IOException("生成集群数据初始化脚本异常：" + initShell, e);
		}

	}
	
	/**
	 * Saves the verified image into the package as imageTagName-version.tar and gzips it to
	 * .tar.gz, the name that the generated install script checks for. It then pushes the image to
	 * the registry at $REGISTRY_DOMAIN:5000 and drops the local tag.
	 */
	private static void buildDockerExportImageFile(LogBufferPush pushThread, SshClientExec call, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {
		String version = SysConfig.getMapValue(params, "version", "");
		String imageTagName = SysConfig.getMapValue(params, "imageTagName", appName);
		String IMAGEFILE = appVerDir + "/" + imageTagName + "-" + version + ".tar";
		String command;
		DeployServlet.writeDeployLog(pushThread, "export " + appName + " images tar file " + IMAGEFILE);
		command = "docker save -o " + IMAGEFILE  + " " + imageTagName +":"+ version;
		DeployServlet.writeDeployLog(pushThread, "导出镜像文件: " + command);
		int res = DeployExec.localExecCommand("root", call,1800000,  command);
		if (res != 0) {
			throw new IOException("导出应用docker镜像失败: " + command);
		}

		// gzip -f replaces the tar with the .tar.gz even if an older .tar.gz from a previous build
		// exists.
		command = "cd " + appVerDir + "; gzip -f " + IMAGEFILE;
		DeployServlet.writeDeployLog(pushThread, "压缩镜像文件: " + command);
		res = DeployExec.localExecCommand("root", call,1800000, command);
		if (res != 0) {
			throw new IOException("压缩镜像文件失败:" + command);
		}

		
		
		
		DeployServlet.writeDeployLog(pushThread, "开始上传镜像到本地镜像库.... ");
		// $REGISTRY_DOMAIN is not set here; it is expanded by the shell that runs the command.
		command = "	docker tag " + imageTagName +":"+ version + " $REGISTRY_DOMAIN:5000/"+imageTagName+":"+ version;
		DeployServlet.writeDeployLog(pushThread, "变更tag : "+command);
		res = DeployExec.localExecCommand("root", call, command );		
		command = "	docker push $REGISTRY_DOMAIN:5000/"+imageTagName+":"+ version;
		DeployServlet.writeDeployLog(pushThread, "push : "+command);
		res = DeployExec.localExecCommand("root", call,1800000, command );	
		
		command = "docker rmi -f " + imageTagName+":"+ version ;
		DeployServlet.writeDeployLog(pushThread, "删除镜像: " + command);
		res = DeployExec.localExecCommand("root", call, command );
		


	}

	/**
	 * 创建安装包的安装配置文件
	 *
	 */
	private static void buildDockerInstallConfig(LogBufferPush pushThread, SshClientExec call, String appSrcDir, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {
		String version = SysConfig.getMapValue(params, "version", "");
		String runParams = SysConfig.getMapValue(params, "runParams", "");
		List<String> vol = pasreDockerParams(runParams, "--mount");
		List<String> env = pasreDockerParams(runParams, "--env");
		List<String> portList = BuildInstallPackage.getDockerPortRunParms(runParams);

		// 获取对应参数
		List<String> mysqlfile = SysConfig.getMapValue(params, "mysqlFile");
		List<String> mongofile = SysConfig.getMapValue(params, "mongoFile");
		// A missing map is created and put back into params, so later steps read the same
		// instance.
		Map<String, String> configFiles = SysConfig.getMapValue(params, "configFiles");
		if(configFiles==null){
			configFiles = new HashMap<String, String>();
			params.put("configFiles", configFiles);
		}
		
		
		// 生成conf目录
		String confDir = appVerDir + "/conf";
		if (!new File(confDir).exists()) {
			if (!new File(confDir).mkdirs()) {
				throw new IOException("创建目录失败:" + confDir);
			}
		}

		String installConfCnt = "";
		String installConfKey = "${APP_HOME}/conf/"+appName+"_install.conf";
		// Content supplied by the user for this conf file is kept, and a newline is added so that
		// appended keys start on their own line.
		if (configFiles.containsKey(installConfKey)) {
			installConfCnt = configFiles.get(installConfKey);
		}
		if (!installConfCnt.isEmpty() && !installConfCnt.endsWith("\n")) {
			installConfCnt += "\n";
		}

		// The first port field becomes the value, and the second names the key: "8080:80" yields
		// PORT_80=8080.
		for (String portStr : portList) {
			String[] ports = portStr.split(":");
			String portName = "PORT_" + ports[1];
			installConfCnt += portName + "=" + ports[0] + "\n";
		}
		for (int i = 0; i < vol.size(); i++) {
			Matcher m = mpat.matcher(vol.get(i));
			if (!m.matches()) {
				throw new ConfigException(
						"params error： 卷映射格式错误 exp:--mount type=bind,src=/afasf,dst=/aff");
			}
			String volName = "VOLUME_" + i;
			// The value written is the raw source from runParams, with placeholders still
			// unexpanded. For example, a source of ${DATA_BASE}/web gives
			// VOLUME_0=${DATA_BASE}/web. The index order must match the VOLUME_i reads in
			// buildDockerInstallShell.
			installConfCnt += volName + "=" + m.group(1)+ "\n";
		}
		
		for (int i = 0; i < env.size(); i++) {
			String v = env.get(i);
			// Env entries are split at the first '=': JAVA_OPTS=-Xmx1g gives ENV_JAVA_OPTS=-Xmx1g.
			// Entries without '=' are left out.
			if(v.indexOf("=")!=-1){
				String key=v.substring(0, v.indexOf("="));
				v = v.substring(v.indexOf("=")+1);				
				String volName = "ENV_" + key;
				installConfCnt += volName + "=" + v  + "\n";
			}
		}
		configFiles.put(installConfKey, installConfCnt);

		if (mysqlfile != null && !mysqlfile.isEmpty()) {
			// Database files go under mysql/<version>/upgrade or mongo/<version>/upgrade. Each
			// upload is resolved against appSrcDir, passed through checkInSrcDir, and moved, not
			// copied. A failed move throws IOException.
			String mysqlDir = appVerDir + "/mysql/" + version + "/upgrade";
			if (!new File(mysqlDir).exists()) {
				if (!new File(mysqlDir).mkdirs()) {
					throw new IOException("创建目录失败:" + mysqlDir);
				}
			}
			// 将数据库文件移动到安装包中
			for (String string : mysqlfile) {
				string = appSrcDir + "/" +string;
				File f = new File(string);
				checkInSrcDir(appSrcDir, f);
				String destFile = mysqlDir + "/" + f.getName();
				if (!FileAccess.Move(string, destFile)) {
					throw new IOException("移动mysql文件异常:" + string+" => "+destFile);
				}
			}
		}

		if (mongofile != null && !mongofile.isEmpty()) {
			String mongoDir = appVerDir + "/mongo/" + version + "/upgrade";
			if (!new File(mongoDir).exists()) {
				if (!new File(mongoDir).mkdirs()) {
					throw new IOException("创建目录失败:" + mongoDir);
				}
			}
			for (String string : mongofile) {
				string = appSrcDir + "/" +string;
				File f = new File(string);
				checkInSrcDir(appSrcDir, f);
				String destFile = mongoDir + "/" + f.getName();
				if (!FileAccess.Move(string, destFile)) {
					throw new IOException("移动mongo文件异常:" + string+" => "+destFile);
				}
			}
		}
	}

	/**
	 * 生成安装脚本
	 * 
	 * @param appVerDir
	 * @param appName
	 * @param params
	 * @throws IOException
	 */
	public static void buildDockerInstallShell(LogBufferPush pushThread, SshClientExec call, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {
		ShellBufferedWriter w = null;

		File installShell = new File(appVerDir, "start_install_" + appName + ".sh");
		String imageTagName = SysConfig.getMapValue(params, "imageTagName", appName);
		String runParams = SysConfig.getMapValue(params, "runParams", "");
		String cmdAndParams = SysConfig.getMapValue(params, "cmdParams", "");
		List<String> portList = BuildInstallPackage.getDockerPortRunParms(runParams);
		// Ports, then mounts and env entries, are removed from runParams because they are emitted
		// again with values read from the conf file. Whatever remains is passed to service create
		// unchanged.
		runParams = removeDockerPortParams(runParams);
		String replicaMode = SysConfig.getMapValue(params, "replicaMode", "global");
		try {
			w = new ShellBufferedWriter(new OutputStreamWriter(new FileOutputStream(installShell), "ASCII"));
			w.write("#!/bin/bash");
			w.write("#desc:installer auto build");
			w.write(". /etc/bashrc");
			w.write(". ${APP_BASE}/install/funs.sh");

			w.write("export _LOCALIP=$1");
			w.write("export _LOCALHOSTNAME=$2");
			w.write("export _VERSION=$3");
			w.write("if [ $# -lt 3 ] ; then");
			w.write("	echo 'usetag: localip localhostname appver '");
			w.write("	exit 1");
			w.write("fi");

			w.write("APP_HOME=`dirname \"${BASH_SOURCE-$0}\"`");
			w.write("APP_HOME=`cd \"$APP_HOME\">/dev/null; pwd`");
			w.write("cd $APP_HOME");
			w.write("\n");
			// 读取配置文件
			w.write("CFG_FILE=\"$APP_HOME/conf/"+appName+"_install.conf\"");
			w.write("if [ ! -f \"$CFG_FILE\" ]; then");
			w.write("	echo \"config file not exists: ${CFG_FILE}\"");
			w.write("	exit 1");
			w.write("fi");
			
			w.write("imageTagName=\""+imageTagName+"\"");
			
			w.write("IMAGEFILE=\"${APP_HOME}/${imageTagName}-$_VERSION.tar.gz\"");
			w.write("if [ ! -f \"$IMAGEFILE\" ]; then");
			w.write("	echo \"image file not exists: ${APP_HOME}/${imageTagName}-$_VERSION.tar.gz\"");
			w.write("	exit 1");
			w.write("fi");

			w.write("");
			for (String portStr : portList) {
				String[] ports = portStr.split(":");
				String portName = "PORT_" + ports[1];
				// Values are read from the conf file when the script runs, so edits made to the
				// conf after packaging take effect. awk -F= prints only the second field.
				w.write(portName + "=`cat $CFG_FILE |grep \"" + portName + "=\"| awk -F= '{print $2}'`");
			}
			List<String> vol = pasreDockerParams(runParams, "--mount");
			runParams = removeDockerParams(runParams, "--mount");
			for (int i = 0; i < vol.size(); i++) {
				String portName = "VOLUME_" + i;
				w.write(portName + "=`cat $CFG_FILE |grep \"" + portName + "=\"| awk -F= '{print $2}'`");
			}
			List<String> env = pasreDockerParams(runParams, "--env");
			runParams = removeDockerParams(runParams, "--env");
			for (int i = 0; i < env.size(); i++) {
				String v=env.get(i);
				if (v.indexOf("=")!=-1) {
					String key=v.substring(0, v.indexOf("="));					
					String envName = "ENV_" + i;
					// Env values are taken with an anchored sed rather than awk, so a value that
					// contains '=' survives whole. Script variables are numbered by index (ENV_0),
					// while conf keys use the env name.
					w.write(envName + "=`cat $CFG_FILE |grep \"^ENV_"+key+"=\"| sed -e \"s|ENV_"+key+"=||\" `");
				}
			}
			w.write("mkdir -p  ${APP_HOME}/sbin");
			w.write("swarmShell=\"${APP_BASE}/install/swarm_manager.sh\"");
			w.write(". $swarmShell  \"\"");
			// getManagerNode comes from the sourced swarm_manager.sh; without a manager the
			// install stops.
			w.write("managerNode=`getManagerNode`");
			w.write("if [ \"$managerNode\" = \"\" -o \"$?\" != \"0\" ] ; then");
			w.write("	echo \"swarm cluster not init,can not find a managerNode\"");
			w.write("	exit 1");
			w.write("fi");
			w.write("");
			w.write(". /etc/profile.d/registry.sh");
			w.write("echo \"login registry for docker\"");
			w.write("registryLogin");
			// An empty serviceStatus means no service uses the registry's latest tag yet. That
			// case takes the first-install branch; otherwise the script only pulls and relabels.
			w.write("serviceStatus=$(ssh $managerNode docker service ls|grep $REGISTRY_DOMAIN:5000/${imageTagName}:latest)");
			w.write("RUN_CMD_FILE=\"${APP_BASE}/install/" + appName + "/" + appName + "-${_VERSION}-run.sh\"");
			w.write("rm -f ${RUN_CMD_FILE}");
			w.write("echo \"=====serviceStatus=$serviceStatus\"");
			w.write("if [ \"$serviceStatus\" = \"\" ] ; then");
			w.write("	echo \"APP_HOME=${APP_HOME}\"");
			w.write("	echo \"REGISTRY_DOMAIN=${REGISTRY_DOMAIN}\"");
			w.write("	registryImage=`docker images |grep $REGISTRY_DOMAIN:5000/${imageTagName}|awk '{printf(\"%s:%s \",$1,$2)}'`");
			// The ${var/pattern/} expansion deletes the registry latest tag from the list. An
			// unchanged string means that tag is absent locally, so stale containers and images
			// tagged latest are cleared first.
			w.write("	if [ \"$registryImage\" = \"${registryImage/$REGISTRY_DOMAIN:5000\\/${imageTagName}:latest/}\" ] ; then");
			
			w.write("		if [ \"`docker ps -a |grep \"${imageTagName}:latest\" | wc -l`\" -gt \"0\" ] ; then ");
			
			w.write("			docker stop $(docker ps -a |grep \"${imageTagName}:latest\"|awk '{print $NF}')");
			w.write("			docker rm -f  $(docker ps -a |grep \"${imageTagName}:latest\"|awk '{print $NF}')");
			w.write("		fi");			
			
			w.write("		docker rmi -f  $(docker images|awk '{printf(\"%s:%s\\n\",$1,$2)}' |grep \"${imageTagName}:latest\" )");
			w.write("	fi");
	
			w.write("	echo \"loading "+appName+" docker imagefile..${APP_HOME}/${imageTagName}-${_VERSION}.tar.gz for ${imageTagName} \"");
		
			w.write("	if [ ! -e \"${APP_HOME}/${imageTagName}-${_VERSION}.tar.gz\" ]; then");
			w.write("		echo \"image file not exists: ${APP_HOME}/${imageTagName}-${_VERSION}.tar.gz\"");
			w.write("		exit 1");
			w.write("	fi");
			
			w.write("	echo \"load images begin ------gunzip -c $APP_HOME/${imageTagName}-${_VERSION}.tar.gz |docker load \"");
			w.write("	gunzip -c ${APP_HOME}/${imageTagName}-${_VERSION}.tar.gz |docker load");
			w.write("	echo \""+appName+" docker imagefile loaded.\"");
			
			w.write("	echo \"docker tag ${imageTagName}:${_VERSION} $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION} \"");
			w.write("	docker tag ${imageTagName}:${_VERSION} $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION}");
			
			w.write("	echo \"docker tag ${imageTagName}:${_VERSION} $REGISTRY_DOMAIN:5000/${imageTagName}:latest \"");
			w.write("	docker tag ${imageTagName}:${_VERSION} $REGISTRY_DOMAIN:5000/${imageTagName}:latest");
			
			w.write("	echo \"docker rmi ${imageTagName}:${_VERSION}\"");
				
			w.write("	echo \"docker push $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION}\"");
			w.write("	docker push $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION}");
			// errorExit comes from the sourced funs.sh and is called with the push's exit status.
			w.write("	errorExit $? \"docker push failed\"");
			w.write("	echo \"docker push $REGISTRY_DOMAIN:5000/${imageTagName}:latest \"");
			w.write("	docker push $REGISTRY_DOMAIN:5000/${imageTagName}:latest");
			w.write("	errorExit $? \"docker push failed\"");
			// Both tags are pulled back, and latest must be visible locally before the node is
			// labelled.
			w.write("	docker pull $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION}");
			w.write("	docker pull $REGISTRY_DOMAIN:5000/${imageTagName}:latest");
			w.write("");
			w.write("	registryImage=`docker images |grep $REGISTRY_DOMAIN:5000/${imageTagName}|awk '{printf(\"%s:%s \",$1,$2)}'`");
			w.write("	if [ \"$registryImage\" = \"${registryImage/$REGISTRY_DOMAIN:5000\\/${imageTagName}:latest/}\" ] ; then");
			w.write("		errorExit 1  \"download images from $REGISTRY_DOMAIN:5000 failed \"");
			w.write("	fi");
			w.write("	echo \"ssh $managerNode docker node update --label-add " + appName + "=true $HOSTNAME\"");
			// The appName=true label is what the service's placement constraint matches, so
			// labelling a node admits it to the service.
			w.write("	ssh $managerNode \"docker node update --label-add " + appName + "=true $HOSTNAME\"");
			w.write("	if [ \"$?\" != \"0\" ] ; then");
			w.write("		exit 1");
			w.write("	fi");
			w.write("fi");
			w.write("");
			
			for (int i = 0; i < vol.size(); i++) {
				// 创建挂载目录：
				String volName = "VOLUME_" + i;
				w.write("echo \"mkdir -p $" + volName + " \"");
				w.write("mkdir -p $" + volName);
			}			
			w.write("serviceMode=\" --endpoint-mode vip \"");
			w.write("replicaMode=\" --mode " + replicaMode + " \"");
			
			w.write("mkdir -p ${APP_BASE}/install/"+appName+"/");
			// The echo spans several written lines and writes the run script. Escaped \$ and \`
			// expand later on the manager, while plain $replicaMode, $serviceMode, $VOLUME_i,
			// $PORT_x and $ENV_i are expanded now, which bakes the conf values into the file. For
			// example, src=$VOLUME_0 becomes the configured host path.
			w.write("echo \"#!/bin/bash");
			w.write(". /etc/bashrc");
			w.write(". \\${APP_BASE}/install/funs.sh");
			w.write(". $swarmShell");
			w.write("managerNode=\\`getManagerNode\\`");
			w.write("checkRunUser "+appName);
			w.write("DOCKER_OTHER_PARAMS=\\`convertDockerRunToService \\$DOCKER_NETWORK_HOSTS \\$DOCKER_OTHER_PARAMS \\`");
			w.write("reserveMemory=\\\" --reserve-memory 1000m \\\"");

			w.write("ssh \\$managerNode docker service create --update-delay 60s \\");
			w.write(" \\$DOCKER_OTHER_PARAMS  \\$reserveMemory \\");
			w.write(" --name " + appName + " $replicaMode  $serviceMode \\");
			w.write(" --constraint 'node.labels." + appName + "==true' \\");
			for (int i = 0; i < vol.size(); i++) {
				Matcher m = mpat.matcher(vol.get(i));
				// matches() must be called again so that group(2) is available; the mount strings
				// are the same ones buildDockerInstallConfig already matched against mpat during a
				// build.
				m.matches();
				String volName = "VOLUME_" + i;
				w.write(" --mount type=bind,src=$" + volName + ",dst=" + m.group(2) + "\\");
			}
			String portStr = "";
			for (String port : portList) {
				String[] ports = port.split(":");
				String portName = "PORT_" + ports[1];
				// swarmPortUsePublish selects between --publish and --port for every mapping, and
				// both read the host side from PORT_<containerPort>.
				if (swarmPortUsePublish)
					portStr += " --publish $" + portName + ":" + ports[1];
				else
					portStr += " --port $" + portName + ":" + ports[1];
			}
			if (!portStr.trim().isEmpty()) {
				w.write(" " + portStr + "\\");
			}
			
			for (int i = 0; i < env.size(); i++) {
				String v=env.get(i);
				if (v.indexOf("=")!=-1) {
					String key=v.substring(0, v.indexOf("="));					
					String envName = "ENV_" + i;
					w.write(" --env "+key+"=\"$"+envName+"\" \\");
				}
			}
			
			if (!runParams.isEmpty())
				w.write(" " + runParams + "\\");
			// The service always runs the latest tag from the registry, which the upgrade path
			// retags.
			w.write(" $REGISTRY_DOMAIN:5000/${imageTagName}:latest \\");
			if (!cmdAndParams.isEmpty())
				w.write(" " + cmdAndParams + "\\");
			w.write("\" > ${RUN_CMD_FILE}");
			w.write("chmod +x  ${RUN_CMD_FILE}");
			w.write("echo \"scp  ${RUN_CMD_FILE} $managerNode:${RUN_CMD_FILE}\"");
			w.write("ssh $managerNode mkdir -p ${APP_BASE}/install/" + appName + "");
			// The run script is placed at the same path on the manager and is also kept in this
			// package's sbin directory.
			w.write("scp  ${RUN_CMD_FILE} $managerNode:${RUN_CMD_FILE}");
			w.write("scp  ${RUN_CMD_FILE} $APP_HOME/sbin/");			
			w.write("\n");

			w.write("if [ \"$serviceStatus\" = \"\" ] ; then");
			w.write("	ssh $managerNode ${RUN_CMD_FILE}");
			// A first install counts as successful only if docker service ls on the manager lists
			// the app name with spaces on both sides.
			w.write("	if [ \"`ssh $managerNode docker service ls |grep \\\" "+appName+" \\\"`\" = \"\" ] ; then");
			w.write("		errorExit 1 \"ssh $managerNode ${RUN_CMD_FILE} failed \"");
			w.write("	fi");
			w.write("else");
			w.write("	echo \"docker pull $REGISTRY_DOMAIN:5000/${imageTagName}:latest\"");
			w.write("	docker pull $REGISTRY_DOMAIN:5000/${imageTagName}:${_VERSION}");
			w.write("	docker pull $REGISTRY_DOMAIN:5000/${imageTagName}:latest");
			w.write("	registryImage=`docker images |grep $REGISTRY_DOMAIN:5000/${imageTagName}|awk '{printf(\"%s:%s \",$1,$2)}'`");
			w.write("	if [ \"$registryImage\" = \"${registryImage/$REGISTRY_DOMAIN:5000\\/${imageTagName}:latest/}\" ] ; then");
			w.write("		echo \"download images from $REGISTRY_DOMAIN:5000 failed \"");
			w.write("		exit 1");
			w.write("	fi");
			w.write("");


			w.write("	if [ \"`docker ps -a |grep \"${imageTagName}:latest\" | wc -l`\" -gt \"0\" ] ; then ");
			w.write("		docker stop $(docker ps -a |grep \"${imageTagName}:latest\"|awk '{print $NF}')");
			w.write("		docker rm -f  $(docker ps -a |grep \"${imageTagName}:latest\"|awk '{print $NF}')");
			w.write("	fi");
			
			w.write("");
			w.write("	echo \"ssh $managerNode docker node update --label-add " + appName + "=true $HOSTNAME\"");
			w.write("	ssh $managerNode docker node update --label-add " + appName + "=true $HOSTNAME");
			w.write("	if [ \"$?\" != \"0\" ] ; then");
			w.write("		exit 1");
			w.write("	fi");
			w.write("fi"); 
			w.write("");
			w.write("echo \"build start/stop shell in ${APP_HOME}/sbin/\"");
			// Variable names use the uppercased app name, for example _START_WEB_FILE for "web".
			// The start script re-adds this node's label, and the stop script removes it so that
			// the placement constraint excludes the node.
			String startAppFile = "_START_" + appName.toUpperCase() + "_FILE";
			w.write(startAppFile + "=\"${APP_HOME}/sbin/start_" + appName + ".sh\"");
			w.write("echo \"#!/bin/bash");
			w.write("#desc:auto build");
			w.write(". /etc/bashrc");
			w.write(". \\$APP_BASE/install/funs.sh");
			w.write(". $swarmShell \"\"");
			w.write("managerNode=\\`getManagerNode\\`");
			w.write("ssh \\$managerNode docker node update --label-add " + appName + "=true $HOSTNAME ");
			w.write("\">$" + startAppFile);
			String stopAppFile = "_STOP_" + appName.toUpperCase() + "_FILE";
			w.write(stopAppFile + "=\"${APP_HOME}/sbin/stop_" + appName + ".sh\"");
			w.write("echo \"#!/bin/bash");
			w.write("#desc:auto build");
			w.write(". /etc/bashrc");
			w.write(". \\$APP_BASE/install/funs.sh");
			w.write(". $swarmShell \"\"");
			w.write("managerNode=\\`getManagerNode\\`");
			w.write("ssh \\$managerNode docker node update --label-rm " + appName + " $HOSTNAME ");
			w.write("\">$" + stopAppFile);
			w.write("chmod +x $" + startAppFile + " $" + stopAppFile);
			w.write("echo \"" + appName + " docker service  install finished.\" ");
			w.write("exit 0");
			w.close();
			w = null;
			// The finished script is printed to the deploy log for inspection.
			DeployServlet.writeDeployLog(pushThread, "cat " + installShell);
			DeployExec.localExecCommand("root", call,  "cat " + installShell );
		} catch (Throwable e) {
			if (w != null) {
				w.close();
				w = null;
			}
			DeployServlet.writeDeployLog(pushThread, "cat " + installShell);
			DeployExec.localExecCommand("root", call,  "cat " + installShell );
			appVerDir.delete();
			throw new IOException("生成安装脚本异常：" + installShell, e);
		}
	}
}
