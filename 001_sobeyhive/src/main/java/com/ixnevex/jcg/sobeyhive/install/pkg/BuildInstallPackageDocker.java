/*
 * Turns an uploaded Docker image and its docker run options into a versioned install package, then
 * hands the package to the cluster tracker. buildDockerInstallPackage validates the image name and
 * version, then imports the image or confirms that it already exists. It cleans up the run options
 * held in params, prepares host volume directories and can test-run a container. Still holding the
 * lock, it rebuilds the version directory and calls the private builders in a fixed order: export
 * the image, write the conf and scripts, tar the directory and write an md5 file. params is both
 * read and updated, so runParams, runUser and configFiles set by earlier steps are the values
 * later builders see.
 */
package com.ixnevex.jcg.sobeyhive.install.pkg;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.FileAccess;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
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

public class BuildInstallPackageDocker extends BuildInstallPackage {

	/**
	 * Each step runs as a local shell command through DeployExec and logs to pushThread. A nonzero
	 * exit at a checked step throws ConfigException or IOException and stops the build. Flags in
	 * params: nocheck skips the test container, existImage uses an image already in the local
	 * docker store instead of loading imageFile, and nocheckImage skips the duplicate-image check.
	 */
	public static void buildDockerInstallPackage(DaemonMaster master, String appName,
			Map<String, Object> params, final LogBufferPush pushThread)
			throws IOException {
		DeployServlet.writeDeployLog(pushThread, "beging to build with " + appName);
		String version = SysConfig.getMapValue(params, "version", "");
		String runParams = SysConfig.getMapValue(params, "runParams", "");
		// The image repository name defaults to appName when params has no imageTagName.
		String imageTagName = SysConfig.getMapValue(params, "imageTagName", appName);
		String runUser = SysConfig.getMapValue(params, "runUser", "");
		String cmdParams = SysConfig.getMapValue(params, "cmdParams", "");
		// mysqlFile and mongoFile hold paths relative to appInstallSrcPath
		// (buildDockerInstallConfig prefixes them with appSrcDir). Here they only decide whether
		// the data-init script is generated.
		List<String> mysqlfile = (List<String>) SysConfig.getMapValue(
				params, "mysqlFile");
		List<String> mongofile = (List<String>) SysConfig.getMapValue(
				params, "mongoFile");
		Map<String, String> configFiles = (Map<String, String>) SysConfig
				.getMapValue(params, "configFiles");
		boolean nocheck = Convert.toBool(SysConfig.getMapValue(params, "nocheck", "false"), false);
		boolean existImage = Convert.toBool(SysConfig.getMapValue(params, "existImage", "false"), false);
		boolean nocheckImage = Convert.toBool(SysConfig.getMapValue(params, "nocheckImage", "false"), false);
		// call only forwards each output line to the deploy log. rcall also collects the lines in
		// sb, so the duplicate check below can compare the exact image names that grep returned.
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};
		final StringBuffer sb = new StringBuffer();
		SshClient.SshClientExec rcall = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				sb.append(buf);
				sb.append("\n");
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};
		String command = "";
		// The character classes keep quotes, spaces and shell metacharacters out of the name and
		// version before they are spliced into docker and grep commands. Both patterns also accept
		// an empty string.
		if (!imageTagName.matches("[A-Za-z0-9._/:-]*") || !version.matches("[A-Za-z0-9._-]*")) {
			throw new ConfigException("镜像名称或版本格式错误:" + imageTagName + ":" + version);
		}
		String appImageName = imageTagName + ":" + version;
		int res = 0;
		// The awk step prints every local image as repository:tag, and grep exits nonzero when no
		// line contains appImageName. With existImage, that exit status alone decides whether the
		// required image is present.
		if(existImage){
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \""
					+ appImageName + "\"";
			DeployServlet.writeDeployLog(pushThread, "查询镜像: " + command);
			res = DeployExec.localExecCommand("root", rcall, new String[]{command});
			if (res != 0) {
				throw new ConfigException("镜像不存在"
						+ appImageName);
			}
		}else if (!nocheckImage){
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \""
					+ appImageName + "\"";
			DeployServlet.writeDeployLog(pushThread, "查询已有镜像: " + command);
			res = DeployExec.localExecCommand("root", rcall,
					new String[]{command});
			// grep matches substrings, so for "hive/web:1.2" a line "hive/web:1.2.3" also gives
			// res 0. The build fails only when one of the collected lines equals appImageName
			// exactly. Any other hit just logs that images with the same name will be overwritten.
			if (res == 0) {
				DeployServlet.writeDeployLog(pushThread,
						"存在类似的镜像，安装包生成过程中将覆盖同名镜像："
								+ appImageName);
				String[] imgs = sb.toString().split("\n");
				for(String img: imgs){
					if(appImageName.equals(img)){
						throw new ConfigException("已经存在镜像" + appImageName +",不能进行新增");
					}
				}
			}
		}

		// 解压导入镜像
		synchronized (metux) {
			// Everything from here to the package sync runs while holding metux, so two builds
			// never load images or write under appInstallSrcPath at the same time.
			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
			if(!existImage){
				// Three import methods are tried in turn: a gzip stream into docker load, then
				// docker load -i on the raw file, then a tar entry streamed with -O. Only when all
				// three fail is the file rejected as not a docker image.
				String imageFile = SysConfig.getMapValue(params, "imageFile", "");
				command = "gunzip -c " + shellQuote(appSrcDir + "/" + imageFile) + " |docker load ";
				DeployServlet.writeDeployLog(pushThread, "解压并导入镜像: " + command);
				res = DeployExec.localExecCommand("root", call, 1800000, new String[] { command });
				if (res != 0) {
					command = "docker load -i " + shellQuote(appSrcDir + "/" + imageFile);
					DeployServlet.writeDeployLog(pushThread, "重新直接导入镜像: " + command);
					res = DeployExec.localExecCommand("root", call, 1800000, new String[] { command });
					if (res != 0) {
						command = "tar -Oxf " + shellQuote(appSrcDir + "/" + imageFile) + " |docker load ";
						DeployServlet.writeDeployLog(pushThread, "tar压缩导入镜像: " + command);
						res = DeployExec.localExecCommand("root", call, 1800000, new String[] { command });
						if (res != 0) {
							throw new ConfigException("镜像文件格式错误,不是有效的docker镜像文件");
						}
					}
				}
			}
			// Whether the image was imported or already present, its repository:tag must now be
			// listed. Otherwise the uploaded file carried a different name or version than the
			// form declared.
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \""
					+ imageTagName + ":" + version + "\"";
			if(!existImage){
				DeployServlet.writeDeployLog(pushThread, "查询导入的镜像: " + command);
			}else{
				DeployServlet.writeDeployLog(pushThread, "确认镜像: " + command);
			}
			res = DeployExec.localExecCommand("root", call,
					new String[] { command });
			if (res != 0) {
				throw new ConfigException("上传的镜像文件导入后版本名称不符,不是"
						+ imageTagName + ":" + version);
			}
			// --name, --user and --hostname are removed because the test run and the generated
			// install script set them themselves. The cleaned runParams is saved back into params
			// for the later builders.
			List<String> cname = pasreDockerParams(runParams, "--name");
			if (cname != null) {
				if (!cname.isEmpty()) {
					runParams = removeDockerParams(runParams, "--name");
				}
			}
			runParams = removeDockerParams(runParams, "--user");
			runParams = removeDockerParams(runParams, "--hostname");
			params.put("runParams", runParams);
			String user = "";
			// An empty runUser falls back to the cluster's installDefaultUser. The id check below
			// then falls back to root if that account does not exist locally.
			if (runUser.isEmpty()) {
				user = master.deployExec.clusterConfig.installDefaultUser;
			} else {
				user = runUser;
			}

			// 判断user是否存在
			res = DeployExec.localExecCommand("root", call,
					new String[] { "id " + shellQuote(user) });
			if (res != 0) {
				user = "root";
			}
			// The user actually used is written back to params as runUser, so later steps use the
			// same account the test ran under.
			runUser = user;
			params.put("runUser", runUser);
			if (!user.equals("root")) {
				DeployServlet.writeDeployLog(pushThread, "平台支持非root运行,使用用户" + user
						+ "进行测试");
			} else {
				DeployServlet.writeDeployLog(pushThread, "平台不支持非root运行,使用用户" + user
						+ "进行测试");
			}
			// Every --volume value must be exactly hostPath:containerPath. For example
			// "${LOGS_BASE}/web:/var/log" becomes "<appInstallLogsPath>/web" on the host side
			// after the placeholder replacement below.
			List<String> vol = pasreDockerParams(runParams, "--volume");
			Map<String, Boolean> volDelFlag = new HashMap<String, Boolean>();
			for (String string : vol) {
				String vols[] = string.split(":");
				if (vols.length != 2) {
					throw new ConfigException(
							"params error： 卷映射格式错误 exp:--volume /hostpath:/containerPath");
				}
				// ${APP_HOME} expands to appInstallAppPath/appName-version. ${APP_BASE} and
				// ${INSTALL_BASE} both expand to appInstallBasePath.
				vols[0] = vols[0].replace("${APP_HOME}",master.deployExec.clusterConfig.appInstallAppPath 
						+ "/" + appName + "-" + version);
				vols[0] = vols[0].replace("${APP_BASE}",master.deployExec.clusterConfig.appInstallBasePath);
				vols[0] = vols[0].replace("${INSTALL_BASE}",master.deployExec.clusterConfig.appInstallBasePath);
				vols[0] = vols[0].replace("${LOGS_BASE}", master.deployExec.clusterConfig.appInstallLogsPath);
				vols[0] = vols[0].replace("${DATA_BASE}", master.deployExec.clusterConfig.appInstallDataPath);
                if(!vols[0].startsWith("/") || !vols[1].startsWith("/")){
                	throw new ConfigException("params error： 卷映射格式错误 exp:--volume /hostpath:/containerPath");
                }
                // An existing host directory is accepted only if it lies under this app's logs,
                // data or versioned app path, or under shareRootPath. Any other existing path is
                // rejected so the container does not mount a directory belonging to something
                // else.
                File fse = new File(vols[0]);
                if(fse.exists()){
                	if(vols[0].startsWith(master.deployExec.clusterConfig.appInstallLogsPath
                			+ "/" + appName) 
                			|| vols[0].startsWith(master.deployExec.clusterConfig.appInstallDataPath
                					+ "/" + appName)
                			|| vols[0].startsWith(master.deployExec.clusterConfig.appInstallAppPath + "/" + appName
                					+ "-" + version + "/")
                			|| vols[0].startsWith(master.deployExec.clusterConfig.appInstallLogsPath + 
                					"/" + appName)
                			|| vols[0].startsWith(shareRootPath)){
                		// Accepted existing directories skip mkdirs and chown, and they are not
                		// recorded for deletion after the test.
                		continue;
                	}
                	throw new ConfigException("params error： 卷目录" + vols[0] + "为防止冲突请修改路径 ");
                }else{
                	// Only directories that this build creates are recorded, so the cleanup after
                	// the test run removes nothing that existed before.
                	volDelFlag.put(vols[0], true);
                }
                fse.mkdirs();
                // For a non-root run user, new volume directories are handed to that user. A chown
                // failure is only logged and does not stop the build.
                if(!user.equals("root")){
                	res = DeployExec.localExecCommand("root", call, new String[]{"chown -R " + shellQuote(user + ":" + user) + " " + vols[0]});
                	if(res!=0){
                		DeployServlet.writeDeployLog(pushThread, "变更挂载映射目录所有权失败:chown -R " + user + ":" + user + " " + vols[0]);
                	}
                }
			}
			// The test container gets the same placeholder expansions as the volume paths, applied
			// with replaceAll on escaped patterns. It is named appName-test so the docker ps check
			// below can find it.
			if (!nocheck) {
				String testConName = appName + "-test";
				String testRunParams = runParams;
				testRunParams = testRunParams.replaceAll(
						"\\$\\{APP_HOME\\}",
						master.deployExec.clusterConfig.appInstallAppPath + "/"
								+ appName + "-" + version);
				testRunParams = testRunParams.replaceAll("\\$\\{APP_BASE\\}",
						master.deployExec.clusterConfig.appInstallBasePath);
				testRunParams = testRunParams.replaceAll("\\$\\{INSTALL_BASE\\}",
						master.deployExec.clusterConfig.appInstallBasePath);
				testRunParams = testRunParams.replaceAll("\\$\\{LOGS_BASE\\}",
						master.deployExec.clusterConfig.appInstallLogsPath);
				testRunParams = testRunParams.replaceAll("\\$\\{DATA_BASE\\}",
						master.deployExec.clusterConfig.appInstallDataPath);
				// funs.sh is sourced first, and $USERID is resolved there when the command runs.
				// The command runs as the chosen user, so a failure for a non-root user usually
				// points to an image that cannot run without root.
				command = ". /sobeyhive/app/install/funs.sh \n" + "docker run -d --user $USERID --name "
						+ testConName + " " + testRunParams + " " + imageTagName
						+ ":" + version + " " + cmdParams;
				DeployServlet.writeDeployLog(pushThread, "测试运行镜像:" + command);
				res = DeployExec.localExecCommand(user, call,
						new String[] { command });
				// On a failed docker run, the newly created volume directories are removed before
				// the error is thrown.
				if (res != 0) {
					for (String path : volDelFlag.keySet()) {
						new File(path).delete();
					}
					if (user.equals("root")) {
						throw new ConfigException("运行容器以测试镜像发生错误: " + command);
					} else {
						throw new ConfigException("运行容器以测试镜像发生错误,是否是不支持非root用户运行,"
								+ "上传镜像必需支持非root方式运行: " + command);
					}
				}
				DeployServlet.writeDeployLog(pushThread, "等待10s检查容器运行状态");
				// A fixed 10 second pause gives the container time to exit if it crashes on
				// startup, so the next check only sees containers that are still running.
				ToolUtil.sleep(10000);
				// 判断镜像是否正常可以运行
				command = "docker ps |awk '{printf(\"%s:%s\\n\",$2,$NF)}'|grep \""
						+ imageTagName + ":" + version + ":" + testConName + "\"";
				// docker ps rows become image:lastColumn, the container name. A healthy test
				// container therefore shows up as, for example, "hive/web:1.2:web-test".
				DeployServlet.writeDeployLog(pushThread, "检查容器运行状态:" + command);
				res = DeployExec.localExecCommand("root", call,
						new String[] { command });
				// The directories created for the test are removed whether or not the container
				// survived.
				for (String path : volDelFlag.keySet()) {
					new File(path).delete();
				}
				// The removal retries while docker rm -f fails. The counter goes 1 to 11 and the
				// loop breaks once it exceeds 10, so there are at most 11 attempts before the
				// error is thrown.
				int tryTime = 0;
				if (res != 0) {
					DeployServlet.writeDeployLog(pushThread, "删除容器:docker rm -f "
							+ testConName);
					while (DeployExec.localExecCommand("root", call,
							new String[] { "docker rm -f " + testConName }) != 0) {
						tryTime++;
						if (tryTime > 10) {
							break;
						}
					}
					throw new ConfigException("未找到正常运行的测试容器" + imageTagName + ":"
							+ version + ":" + testConName);
				}
				if(mysqlfile == null || mysqlfile.isEmpty()){
					if(mongofile == null || mongofile.isEmpty()){
					}
				}
				// The test container is also removed after a successful check. tryTime is still 0
				// here, because the earlier loop only runs on the path that throws.
				DeployServlet.writeDeployLog(pushThread, "删除容器:docker rm -f "
						+ testConName);
				while (DeployExec.localExecCommand("root", call,
						new String[] { "docker rm -f " + testConName }) != 0) {
					tryTime++;
					if (tryTime > 10) {
						break;
					}
				}
			}
			DeployServlet.writeDeployLog(pushThread, "开始生成应用" + appName
					+ "的安装脚本");
			// The package content lives in appSrcDir/appName/appName-version. A plain file with
			// that name is deleted and replaced by a directory.
			File appVerDir = new File(appSrcDir + "/" + appName + "/"
					+ appName + "-" + version);
			if (!appVerDir.exists()) {
				if (!appVerDir.mkdirs()) {
					throw new ConfigException("磁盘操作错误，创建目录失败： "
							+ appVerDir.getCanonicalPath());
				}
			} else if (!appVerDir.isDirectory()) {
				if (!appVerDir.delete()) {
					throw new ConfigException("磁盘操作错误，删除文件失败： "
							+ appVerDir.getCanonicalPath());
				}
				if (!appVerDir.mkdirs()) {
					throw new ConfigException("磁盘操作错误，创建目录失败： "
							+ appVerDir.getCanonicalPath());
				}
			}
			// The image is exported first, because buildDockerExportImageFile ends by removing the
			// local image. The start and stop shells, conf, install and check scripts follow, and
			// the tar is built only after every file is in place.
			buildDockerExportImageFile(pushThread, call, appVerDir, appName, params);
			buildAppClusterCmdShell(pushThread, call, appVerDir, appName,
					"start");
			buildAppClusterCmdShell(pushThread, call, appVerDir, appName, "stop");
			buildDockerInstallConfig(pushThread, call, appSrcDir, appVerDir,
					appName, params);
			DeployServlet.writeDeployLog(pushThread, "begin build " + appName
					+ " install shell");
			buildDockerInstallShell(pushThread, call, appVerDir, appName, params);
			buildBusCheckShell(pushThread, call, appVerDir, appName, params);
			DeployServlet.writeDeployLog(pushThread, "end build " + appName
					+ " install shell");
			// The data-init script is needed only when SQL or Mongo files were supplied. It copies
			// into the mysql and mongo directories that buildDockerInstallConfig creates when the
			// same lists are non-empty, so it must run after that method.
			if ((mysqlfile != null && !mysqlfile.isEmpty())
					|| (mongofile != null && !mongofile.isEmpty())) {
				DeployServlet.writeDeployLog(pushThread,
						"begin build cluster data init shell");
				buildClusterInstallShell(pushThread, call, appVerDir, appName,
						params);
			}
			buildAppUpgadeAndRollShell(pushThread, call, appVerDir, appName,
					imageTagName, params);
			DeployServlet.writeDeployLog(pushThread, "完成升级和回滚脚本生成,开始打包");
			buildInstallPackage(pushThread, call, appSrcDir, appVerDir, appName,
					params);
			// This matches the archive name and location produced by buildInstallPackage.
			String destTarFile = appSrcDir + "/" + appName + "/" + appName
					+ "-" + version + ".tar.gz";
			DeployServlet.writeDeployLog(pushThread, "完成安装包打包:"
					+ destTarFile);
			DeployServlet.writeDeployLog(pushThread, "开始构建安装配置信息");
			buildInstallConfigToZK(master, pushThread, appVerDir, appName,
					"dockerService", params);
			DeployServlet.writeDeployLog(pushThread, "同步安装包 : "
					+ destTarFile);
			// The archive and its .md5 file are passed to the tracker together. Both exist at this
			// point because buildInstallPackage throws if either could not be made.
			master.zkAppGobalTracker.syncAppPackage(destTarFile, destTarFile
					+ ".md5");
			DeployServlet.writeDeployLog(pushThread, "build " + appName
					+ " instal package success");
		}
	}


	/**
	 * Archives appVerDir as appName-version.tar.gz beside it and writes an md5 file next to the
	 * archive. This method runs after every other file has been written into appVerDir.
	 */
	private static void buildInstallPackage(final LogBufferPush pushThread,
			SshClient.SshClientExec call, String appSrcDir, File appVerDir,
			String appName, Map<String, Object> params) throws IOException {
		String appInstallDir = appSrcDir + "/" + appName;
		String version = SysConfig.getMapValue(params, "version", "");
		String chdir = "cd " + appInstallDir + ";";
		// Running tar from the parent directory with a relative name makes every archive entry
		// start with appName-version/.
		String command = chdir + " tar zcf " + appName + "-" + version
				+ ".tar.gz " + appName + "-" + version;
		DeployServlet.writeDeployLog(pushThread, "beging exec:" + command);
		int res = DeployExec.localExecCommand("root", call, 1800000,
				new String[] { command });
		if (res != 0) {
			throw new IOException("打包安装包失败:" + command);
		}
		String destPackage = appInstallDir + "/" + appName + "-" + version
				+ ".tar.gz";
		// A zero exit status alone is not trusted; the archive file must also exist at the
		// expected path.
		if (!new File(destPackage).exists()) {
			throw new IOException("打包路径不正确，目标文件不存在:"
					+ destPackage);
		}
		// md5sum is given the bare file name, so the .md5 file records a relative name that can be
		// checked from the same directory.
		command = chdir + " md5sum " + appName + "-" + version + ".tar.gz "
				+ " > " + appName + "-" + version + ".tar.gz.md5";
		res = DeployExec.localExecCommand("root", call, 1800000,
				new String[] { command });
		if (res != 0) {
			throw new IOException("生成安装包md5效验码失败:" + command);
		}
	}

	/**
	 * Fills four script templates under the install home's docker installer directory: upgrade and
	 * rollback, each in a single-node and a _cluster form. Each is written into appVerDir as
	 * upgrade_/rollback_<appName>[_cluster].sh.
	 */
	private static void buildAppUpgadeAndRollShell(
			final LogBufferPush pushThread, SshClient.SshClientExec call, File appVerDir,
			String appName, String imageTagName, Map<String, Object> params)
			throws IOException {
		String upgradeShell = SysConfig.getInstallHome()
				+ "/bin/install/installer/docker/upgrade_appname.sh";
		String upgradeShellDest = appVerDir + "/upgrade_" + appName + ".sh";
		String upgradeShellCluster = SysConfig.getInstallHome()
				+ "/bin/install/installer/docker/upgrade_appname_cluster.sh";
		String upgradeShellDestCluster = appVerDir + "/upgrade_" + appName + "_cluster.sh";
		String rollbackShell = SysConfig.getInstallHome()
				+ "/bin/install/installer/docker/rollback_appname.sh";
		String rollbackShellDest = appVerDir + "/rollback_" + appName + ".sh";
		String rollbackShellCluster = SysConfig.getInstallHome()
				+ "/bin/install/installer/docker/rollback_appname_cluster.sh";
		String rollbackShellDestCluster = appVerDir + "/rollback_" + appName + "_cluster.sh";
		DeployServlet.writeDeployLog(pushThread, "beging build upgradeShell "
				+ upgradeShellDest + " \nfrom " + upgradeShell);
		String busCheckShell = Convert.toString(params.get("busCheckShell"), "");
		// The keys are regex-escaped forms of placeholders such as ${CHECK_SHELL}, and the same
		// map is used for all four templates. START_SHELL and STOP_SHELL keep ${APP_HOME} as
		// literal text, to be resolved where the script runs.
		Map<String, String> macs = new HashMap<String, String>();
		macs.put("\\$\\{CHECK_SHELL\\}", busCheckShell);
		macs.put("\\$\\{IMAGE_TAG_NAME\\}", imageTagName);
		macs.put("\\$\\{START_SHELL\\}", "${APP_HOME}/sbin/start_" + appName
				+ ".sh");
		macs.put("\\$\\{STOP_SHELL\\}", "${APP_HOME}/sbin/stop_" + appName
				+ ".sh");
		buildAppShellWithTemplShellFile(upgradeShell, upgradeShellDest,
				appName, macs);
		
		DeployServlet.writeDeployLog(pushThread, "beging build upgradeShellCluster "
				+ upgradeShellDestCluster + " \nfrom " + upgradeShellCluster);
		buildAppShellWithTemplShellFile(upgradeShellCluster, upgradeShellDestCluster,
				appName, macs);
		
		DeployServlet.writeDeployLog(pushThread, "beging build rollbackShell "
				+ rollbackShell + " \nfrom " + rollbackShellDest);
		buildAppShellWithTemplShellFile(rollbackShell, rollbackShellDest,
				appName, macs);
		
		DeployServlet.writeDeployLog(pushThread, "beging build rollbackShellCluster "
				+ rollbackShellDestCluster + " \nfrom " + rollbackShellCluster);
		buildAppShellWithTemplShellFile(rollbackShellCluster, rollbackShellDestCluster,
				appName, macs);
	}

	/**
	 * Copies the MySQL and/or Mongo init and rollback scripts into appVerDir and writes
	 * initdata.sh, which runs each applicable init script with the local IP, hostname and version.
	 * The script stops with exit 1 at the first init script that fails.
	 */
	private static void buildClusterInstallShell(
			final LogBufferPush pushThread, SshClient.SshClientExec call, File appVerDir,
			String appName, Map<String, Object> params) throws IOException {
		// 处理数据库
		List<String> mysqlfile = (List<String>) SysConfig.getMapValue(
				params, "mysqlFile");
		List<String> mongofile = (List<String>) SysConfig.getMapValue(
				params, "mongoFile");
		String mongoDir = appVerDir + "/mongo";
		String mysqlDir = appVerDir + "/mysql";
		// 拷贝shell
		if (mysqlfile != null && !mysqlfile.isEmpty()) {
			String mysqlInitShell = SysConfig.getInstallHome()
					+ "/bin/install/installer/mysql/initMysql.sh";
			String mysqlRollShell = SysConfig.getInstallHome()
					+ "/bin/install/installer/mysql/rollbackMysql.sh";
			// FileAccess.Copy results of zero or less count as failure.
			if (FileAccess.Copy(mysqlInitShell, mysqlDir + "/initMysql.sh") <= 0) {
				throw new IOException("拷贝mysql数据库初始化脚本失败:" + mysqlInitShell
						+ " => " + mysqlDir + "/initMysql.sh");
			}
			if (FileAccess.Copy(mysqlRollShell, mysqlDir + "/rollbackMysql.sh") <= 0) {
				throw new IOException("拷贝mysql数据库回滚脚本失败:" + mysqlRollShell
						+ " => " + mysqlDir + "/rollbackMysql.sh");
			}
		}
		if (mongofile != null && !mongofile.isEmpty()) {
			String InitShell = SysConfig.getInstallHome()
					+ "/bin/install/installer/mongo/initMongo.sh";
			String RollShell = SysConfig.getInstallHome()
					+ "/bin/install/installer/mongo/rollbackMongo.sh";
			if (FileAccess.Copy(InitShell, mongoDir + "/initMongo.sh") <= 0) {
				throw new IOException("拷贝mongo数据库初始化脚本失败:" + InitShell
						+ " => " + mongoDir + "/initMongo.sh");
			}
			if (FileAccess.Copy(RollShell, mongoDir + "/rollbackMongo.sh") <= 0) {
				throw new IOException("拷贝mongo数据库回滚脚本失败:" + RollShell
						+ " => " + mongoDir + "/rollbackMongo.sh");
			}
		}
		// initdata.sh is written in the ASCII charset, and each write call adds one script line.
		String initShell = appVerDir + "/initdata.sh";
		DeployServlet.writeDeployLog(pushThread, "开始生成集群数据初始化脚本" + initShell);
		ShellBufferedWriter w = null;
		try {
			w = new ShellBufferedWriter(new OutputStreamWriter(
					new FileOutputStream(initShell), "ASCII"));
			w.write("#!/bin/bash");
			w.write("#desc:installer auto build");
			w.write(". /etc/bashrc");
			w.write("export _LOCALIP=$1");
			w.write("export _LOCALHOSTNAME=$2");
			w.write("export _VERSION=$3");
			// The three positional arguments are required; with fewer, the script prints usage and
			// exits 1 before touching any data.
			w.write("if [ $# -lt 3 ] ; then\n");
			w.write("	echo 'usetag: localip localhostname appver '");
			w.write("	exit 1");
			w.write("fi");
			// APP_HOME becomes the absolute directory holding the script, so the relative mysql/
			// and mongo/ script paths work from any caller directory.
			w.write("APP_HOME=`dirname \"${BASH_SOURCE-$0}\"`");
			w.write("APP_HOME=`cd \"$APP_HOME\">/dev/null; pwd`");
			w.write("cd $APP_HOME");
			w.write("export appName=" + appName);
			w.write("\n");
			if (mysqlfile != null && !mysqlfile.isEmpty()) {
				w.write("echo \"load mysql data for " + appName + " Start...\"");
				w.write("$APP_HOME/mysql/initMysql.sh $_LOCALIP $_LOCALHOSTNAME $_VERSION");
				w.write("if [ \"$?\" != \"0\" ] ; then ");
				w.write("	exit 1 ");
				w.write("fi ");
			}
			if (mongofile != null && !mongofile.isEmpty()) {
				w.write("echo \"load mysql data for " + appName + " Start...\"");
				w.write("$APP_HOME/mongo/initMongo.sh $_LOCALIP $_LOCALHOSTNAME $_VERSION");
				w.write("if [ \"$?\" != \"0\" ] ; then ");
				w.write("	exit 1 ");
				w.write("fi ");
			}
			w.write("echo \"" + appName + " Cluster data inited!\"");
			w.close();
			w = null;
		} catch (Throwable e) {
			if (w != null) {
				w.close();
				w = null;
			}
			DeployServlet.writeDeployLog(pushThread, "生成集群数据初始化脚本异常： cat "
					+ initShell);
			DeployExec.localExecCommand("root", call, new String[] { "cat "
					+ initShell });
			appVerDir.delete();
			throw new IOException("生成集群数据初始化脚本异常：" + initShell, e);
		}
	}

	/**
	 * Saves imageTagName:version as appVerDir/imageTagName-version.tar and gzips it in place. The
	 * result, imageTagName-version.tar.gz, is the file the generated install script loads.
	 */
	private static void buildDockerExportImageFile(LogBufferPush pushThread,
			SshClient.SshClientExec call, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {
		String version = SysConfig.getMapValue(params, "version", "");
		String imageTagName = SysConfig.getMapValue(params, "imageTagName",
				appName);
		String IMAGEFILE = appVerDir + "/" + imageTagName + "-" + version
				+ ".tar";
		DeployServlet.writeDeployLog(pushThread, "export " + appName
				+ " images tar file " + IMAGEFILE);
		String command = "docker save -o " + IMAGEFILE + " " + imageTagName + ":"
				+ version;
		DeployServlet.writeDeployLog(pushThread, "导出镜像文件: " + command);
		int res = DeployExec.localExecCommand("root", call, 1800000,
				new String[] { command });
		if (res != 0) {
			throw new IOException("导出应用docker镜像失败:" + command);
		}
		// gzip -f replaces the .tar with .tar.gz and overwrites any .tar.gz left by an earlier
		// build of the same version.
		command = "cd " + appVerDir + "; gzip -f " + IMAGEFILE;
		DeployServlet.writeDeployLog(pushThread, "压缩镜像文件: " + command);
		res = DeployExec.localExecCommand("root", call, 1800000,
				new String[] { command });
		if (res != 0) {
			throw new IOException("压缩镜像文件失败:" + command);
		}
		// When the REGISTRY_DOMAIN environment variable is set, the image is also tagged and
		// pushed to port 5000 on that host. The exit codes of these two commands are not checked.
		String REGISTRY_DOMAIN = System.getenv("REGISTRY_DOMAIN");
		if(REGISTRY_DOMAIN != null && !REGISTRY_DOMAIN.isEmpty()){
			DeployServlet.writeDeployLog(pushThread, "开始上传镜像到本地镜像库.... ");
			command = "\tdocker tag " + imageTagName + ":" + version
					+ " $REGISTRY_DOMAIN:5000/" + imageTagName + ":" + version;
			DeployServlet.writeDeployLog(pushThread, "变更tag : "
					+ command);
			res = DeployExec.localExecCommand("root", call, new String[] { command });
			command = "\tdocker push $REGISTRY_DOMAIN:5000/" + imageTagName + ":" + version;
			DeployServlet.writeDeployLog(pushThread, "push : " + command);
			res = DeployExec.localExecCommand("root", call, 1800000, new String[] { command });
		}
		// The local image is removed after export, so it remains only inside the package and, if
		// pushed, in the registry.
		command = "docker rmi -f " + imageTagName + ":" + version;
		DeployServlet.writeDeployLog(pushThread, "删除镜像: " + command);
		res = DeployExec
				.localExecCommand("root", call, new String[] { command });
	}

	/**
	 * Builds the content of conf/<appName>_install.conf inside the configFiles map and moves the
	 * SQL and Mongo files into the version tree. It appends PORT_, VOLUME_ and ENV_ entries that
	 * the generated install script reads back by the same names.
	 */
	private static void buildDockerInstallConfig(LogBufferPush pushThread,
			SshClient.SshClientExec call, String appSrcDir, File appVerDir,
			String appName, Map<String, Object> params) throws IOException {
		String version = SysConfig.getMapValue(params, "version", "");
		String runParams = SysConfig.getMapValue(params, "runParams", "");
		List<String> portList = pasreDockerParams(runParams, "--publish");
		List<String> vol = pasreDockerParams(runParams, "--volume");
		List<String> env = pasreDockerParams(runParams, "--env");
		List<String> mysqlfile = (List<String>) SysConfig.getMapValue(
				params, "mysqlFile");
		List<String> mongofile = (List<String>) SysConfig.getMapValue(
				params, "mongoFile");
		Map<String, String> configFiles = (Map<String, String>) SysConfig
				.getMapValue(params, "configFiles");
		// A missing configFiles map is created and stored in params, so later steps see the
		// install conf entry added below.
		if (configFiles == null) {
			configFiles = new HashMap<String, String>();
			params.put("configFiles", configFiles);
		}
		String confDir = appVerDir + "/conf";
		if (!new File(confDir).exists()){
			if(!new File(confDir).mkdirs()){
				throw new IOException("创建目录失败:" + confDir);
			}
		}
		String installConfCnt = "";
		// Existing content under this key is kept and the derived entries are appended. A trailing
		// newline is added first so the first appended entry starts on its own line.
		String installConfKey = "${APP_HOME}/conf/" + appName + "_install.conf";
		if (configFiles.containsKey(installConfKey)) {
			installConfCnt = configFiles.get(installConfKey);
		}
		if(!installConfCnt.isEmpty() && !installConfCnt.endsWith("\n")){
			installConfCnt += "\n";
		}
		// 处理容器端口号
		for (String portStr : portList) {
			// "--publish 8080:80" gives PORT_80=8080: the key uses the container port and the
			// value holds the host port.
			String ports[] = portStr.split(":");
			String portName = "PORT_" + ports[1];
			installConfCnt += portName + "=" + ports[0] + "\n";
		}
		// 处理容器挂载
		for (int i = 0; i < vol.size(); i++) {
			// Volumes are numbered by position. For example, the first entry "/data/web:/var/data"
			// gives VOLUME_0=/data/web.
			String[] v = vol.get(i).split(":");
			String volName = "VOLUME_" + i;
			installConfCnt += volName + "=" + v[0] + "\n";
		}
		// 处理环境变量
		for (int i = 0; i < env.size(); i++) {
			String v = env.get(i);
			// Only the first '=' splits the entry, so "A=b=c" gives ENV_A=b=c. Entries without '='
			// are skipped.
			if (v.indexOf("=") != -1) {
				String key = v.substring(0, v.indexOf("="));
				v = v.substring(v.indexOf("=") + 1);
				String volName = "ENV_" + key;
				installConfCnt += volName + "=" + v + "\n";
			}
		}
		configFiles.put(installConfKey, installConfCnt);
		// 处理数据库
		if (mysqlfile != null && !mysqlfile.isEmpty()) {
			// SQL files go to mysql/<version>/upgrade inside the version directory. mkdirs also
			// creates the mysql directory that buildClusterInstallShell later copies into.
			String mysqlDir = appVerDir + "/mysql/" + version + "/upgrade";
			if (!new File(mysqlDir).exists()){
				if(!new File(mysqlDir).mkdirs()){
					throw new IOException("创建目录失败:" + mysqlDir);
				}
			}
			for (String sqlFile : mysqlfile) {
				sqlFile = appSrcDir + "/" + sqlFile;
				File f = new File(sqlFile);
				// checkInSrcDir is applied to each resolved path before it is moved. The source
				// files are moved, not copied, so they leave appSrcDir once the package is built.
				checkInSrcDir(appSrcDir, f);
				String destFile = mysqlDir + "/" + f.getName();
				if (FileAccess.Move(sqlFile, destFile)) {
					continue;// 移动成功
				} else {
					throw new IOException("移动mysql文件异常:" + sqlFile
							+ " => " + destFile);
				}
			}
		}
		if (mongofile != null && !mongofile.isEmpty()) {
			// Mongo scripts follow the same rules as SQL files, with the target directory
			// mongo/<version>/upgrade.
			String mongoDir = appVerDir + "/mongo/" + version + "/upgrade";
			if (!new File(mongoDir).exists()){
				if(!new File(mongoDir).mkdirs()){
					throw new IOException("创建目录失败:" + mongoDir);
				}
			}
			for (String jsFile : mongofile) {
				jsFile = appSrcDir + "/" + jsFile;
				File f = new File(jsFile);
				checkInSrcDir(appSrcDir, f);
				String destFile = mongoDir + "/" + f.getName();
				if (FileAccess.Move(jsFile, destFile)) {
					continue;// 移动成功
				} else {
					throw new IOException("移动mongo文件异常:" + jsFile
							+ " => " + destFile);
				}
			}
		}

	}

	/**
	 * Writes start_install_<appName>.sh. At install time this script reads ports, volumes and env
	 * values from the install conf and reloads the image. It then writes a per-version run script
	 * and retries it until the container appears, and it also generates the sbin start and stop
	 * scripts.
	 */
	public static void buildDockerInstallShell(LogBufferPush pushThread,
			SshClient.SshClientExec call, File appVerDir, String appName,
			Map<String, Object> params) throws IOException {
		ShellBufferedWriter w = null;
		File installShell = new File(appVerDir, "start_install_" + appName
				+ ".sh");
		String imageTagName = SysConfig.getMapValue(params, "imageTagName",
				appName);
		String runParams = SysConfig.getMapValue(params, "runParams", "");
		String cmdAndParams = SysConfig.getMapValue(params, "cmdParams", "");
		List<String> portList = pasreDockerParams(runParams, "--publish");
		runParams = removeDockerParams(runParams, "--publish");
		try {
			// Only the exact text "--network host" counts as host networking. Without it,
			// published ports are read from the conf and passed with --publish.
			boolean isPrivateNetwork = runParams.indexOf("--network host") == -1;
			w = new ShellBufferedWriter(new OutputStreamWriter(
					new FileOutputStream(installShell), "ASCII"));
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
			w.write("CFG_FILE=\"$APP_HOME/conf/" + appName
					+ "_install.conf\"");
			w.write("if [ ! -f \"$CFG_FILE\" ]; then");
			w.write("	echo \"config file not exists: ${CFG_FILE}\"");
			w.write("	exit 1");
			w.write("fi");
			w.write("imageTagName=\"" + imageTagName + "\"");
			w.write("IMAGEFILE=\"${APP_HOME}/${imageTagName}-$_VERSION.tar.gz\"");
			w.write("if [ ! -f \"$IMAGEFILE\" ]; then");
			w.write("	echo \"image file not exists: ${APP_HOME}/${imageTagName}-$_VERSION.tar.gz\"");
			w.write("	exit 1");
			w.write("fi");
			w.write("");
			// Each published port becomes a shell variable read from the conf. For example,
			// PORT_80 takes the value after "PORT_80=".
			if (isPrivateNetwork) {
				for (String portStr : portList) {
					String ports[] = portStr.split(":");
					String portName = "PORT_" + ports[1];
					w.write(portName + "=`cat $CFG_FILE |grep \"" + portName
							+ "=\"| awk -F= '{print $2}'`");
				}
			}
			List<String> vol = pasreDockerParams(runParams, "--volume");
			runParams = removeDockerParams(runParams, "--volume");
			for (int i = 0; i < vol.size(); i++) {
				String portName = "VOLUME_" + i;
				w.write(portName + "=`cat $CFG_FILE |grep \"" + portName
						+ "=\"| awk -F= '{print $2}'`");
			}
			// The conf stores env entries as ENV_<key>, but the script loads them into positional
			// variables. For "A=1" at index 0, ENV_0 is set from the "^ENV_A=" line with its
			// prefix removed by sed.
			List<String> env = pasreDockerParams(runParams, "--env");
			runParams = removeDockerParams(runParams, "--env");
			for (int i = 0; i < env.size(); i++) {
				String v = env.get(i);
				if (v.indexOf("=") != -1) {
					String key = v.substring(0, v.indexOf("="));
					String envName = "ENV_" + i;
					w.write(envName + "=`cat $CFG_FILE |grep \"^ENV_" + key
							+ "=\"| sed -e \"s|ENV_" + key
							+ "=||\" `");
				}
			}
			w.write("INSTALL_DIR=$APP_BASE/install");
			w.write("mkdir -p $INSTALL_DIR/" + appName);
			w.write("installFile=\"$INSTALL_DIR/" + appName + "/" + appName
					+ "-${_VERSION}-run.sh\"");
			w.write("rm -f $installFile");
			// If the hive auto-start daemon is running, it is stopped during the install and
			// started again after the retry loop.
			w.write("hiveDaemonFlag=`ps -ef|grep hive_auto_start.sh | grep -v grep |wc -l `");
			w.write("if [ \"$hiveDaemonFlag\" -ge \"1\" ] ; then ");
			w.write("	sudo stop_hive_autostart.sh");
			w.write("fi");
			// Any container or image already present for this repository:version is removed, so
			// docker load and docker run start from a clean state.
			w.write("if [ \"`docker ps -a |grep \"${imageTagName}:$_VERSION\" | wc -l`\" -gt \"0\" ] ; then ");
			w.write("	docker stop $(docker ps -a |grep \"${imageTagName}:$_VERSION\"|awk '{print $NF}')");
			w.write("	docker rm -f  $(docker ps -a |grep \"${imageTagName}:$_VERSION\"|awk '{print $NF}')");
			w.write("fi");
			w.write("if [ \"`docker images | awk '{printf(\"%s:%s\\n\", $1,$2)}'| grep \"${imageTagName}:$_VERSION\" | wc -l`\" -gt \"0\" ] ; then ");
			w.write("	docker rmi -f  $(docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \"${imageTagName}:$_VERSION\")");
			w.write("fi");
			w.write("echo \"beging to load " + appName
					+ "  docker imagefile \"");
			w.write("echo \"exec gunzip -c $IMAGEFILE | docker load\"");
			w.write("gunzip -c \"$IMAGEFILE\" | docker load");
			w.write("echo \"" + appName + "  docker imagefile loaded.\"");
			for (int i = 0; i < vol.size(); i++) {
				String volName = "VOLUME_" + i;
				w.write("echo \"mkdir -p $" + volName + " \"");
				w.write("mkdir -p $" + volName);
			}
			w.write("_DOCKER_TAG_NAME=\"" + appName + "-$_LOCALHOSTNAME\"");
			// Everything from this echo to ">$installFile" is a single double-quoted string that
			// becomes the run script. \$ keeps a variable for the run script to expand at run
			// time, while an unescaped $ is expanded now.
			w.write("echo \"#!/bin/bash");
			w.write(". /etc/bashrc");
			w.write(". \\${APP_BASE}/install/funs.sh");
			w.write("checkRunUser " + appName);
			// A trailing backslash inside the double-quoted echo joins the next line, so the whole
			// docker run command ends up on one line of the run script.
			w.write("docker run --name $_DOCKER_TAG_NAME\\");
			List<String> network = pasreDockerParams(runParams, "--network");
			// --hostname and the network variables are added only when --network host is not among
			// the parsed --network values.
			if (network.isEmpty() || !network.contains("host")) {
				w.write(" --hostname $_DOCKER_TAG_NAME \\$DOCKER_NETWORK_NAME \\$DOCKER_NETWORK_HOSTS\\");
			} 
			w.write(" \\$DOCKER_OTHER_PARAMS \\$" + appName.toUpperCase()
					+ "_RESOURCES --privileged=true\\");
			for (int i = 0; i < vol.size(); i++) {
				String v[] = vol.get(i).split(":");
				String volName = "VOLUME_" + i;
				w.write(" --volume $" + volName + ":" + v[1] + "\\");
			}
			String portStr = "";
			if (isPrivateNetwork) {
				for (String port : portList) {
					String ports[] = port.split(":");
					String portName = "PORT_" + ports[1];
					portStr += " --publish $" + portName + ":" + ports[1];
				}
			}
			if (!portStr.isEmpty()) {
				w.write(" " + portStr + "\\");
			}
			for (int i = 0; i < env.size(); i++) {
				String v = env.get(i);
				if (v.indexOf("=") != -1) {
					String key = v.substring(0, v.indexOf("="));
					String envName = "ENV_" + i;
					w.write(" --env " + key + "=\"$" + envName + "\" \\");
				}
			}

			if (!runParams.isEmpty()) {
				w.write(" " + runParams + "\\");
			}
			w.write(" -d ${imageTagName}:${_VERSION}\\");
			if (!cmdAndParams.isEmpty()) {
				w.write(" " + cmdAndParams + "\\");
			}
			w.write("\" >$installFile");
			w.write("chmod +x $installFile");
			w.write("cat $installFile");
			// The loop recreates the container, waits 3 seconds and counts matching docker ps
			// rows. RETRY_NUM goes 1 to 6, and when it exceeds 5 the loop gives up with RES=1, so
			// the run script is tried at most six times.
			w.write("RETRY_NUM=0");
			w.write("RES=0");
			w.write("while true ;  do");
			w.write("	docker stop $_DOCKER_TAG_NAME");
			w.write("	docker rm -f $_DOCKER_TAG_NAME");
			w.write("	$installFile");
			w.write("	echo \"sleep 3\"");
			w.write("	sleep 3");
			String serviceType = SysConfig.getMapValue(params,
					"taskInfo.schAppServType", "");
			// For the task service type, -a is added so that a container which already finished
			// still counts as started.
			w.write("	size=`docker ps "
					+ (serviceType.equals("task") ? " -a " : "")
					+ " |grep $_DOCKER_TAG_NAME |wc -l `");
			w.write("	if [[ \"$size\" > 0 ]] ; then ");
			w.write("		break;");
			w.write("	fi");
			w.write("	((RETRY_NUM++))");
			w.write("	if [[ $RETRY_NUM > 5 ]] ; then");
			w.write("		RES=1");
			w.write("		break");
			w.write("	fi");
			w.write("done");
			w.write("if [ \"$hiveDaemonFlag\" -ge \"1\" ] ; then ");
			w.write("	sudo start_hive_autostart.sh");
			w.write("fi");
			w.write("if [ \"$RES\" != \"0\" ] ; then ");
			w.write("	exit $RES");
			w.write("fi");
			w.write("echo \"docker stop $_DOCKER_TAG_NAME\"");
			// The container is left running only when taskInfo.schAppServType is "task". Otherwise
			// it is stopped, and later control goes through the sbin start and stop scripts.
			boolean stopCon = true;
			Map<String, Object> taskInfo = (Map<String, Object>) SysConfig.getMapValue(params, "taskInfo");
			if((taskInfo != null) && "task".equals(SysConfig.getMapValue(taskInfo, "schAppServType", ""))){
				stopCon = false;
			}
			if(stopCon){
				w.write("docker stop \"$_DOCKER_TAG_NAME\"");
			}
			w.write("");
			// The sbin start and stop scripts only start or stop the named container, so they
			// depend on the container created above.
			String startAppFile = "_START_" + appName.toUpperCase() + "_FILE";
			w.write(startAppFile + "=\"${APP_HOME}/sbin/start_" + appName
					+ ".sh\"");
			w.write("echo \"#!/bin/bash");
			w.write("#desc:auto build");
			w.write("docker start $_DOCKER_TAG_NAME");
			w.write("\">$" + startAppFile);
			String stopAppFile = "_STOP_" + appName.toUpperCase() + "_FILE";
			w.write(stopAppFile + "=\"${APP_HOME}/sbin/stop_" + appName
					+ ".sh\"");
			w.write("echo \"#!/bin/bash");
			w.write("#desc:auto build");
			w.write("docker stop $_DOCKER_TAG_NAME");
			w.write("\">$" + stopAppFile);
			w.write("chmod +x $" + startAppFile + " $" + stopAppFile);
			w.write("echo \"" + appName + " installed\"");
			w.write("exit 0");
			w.close();
			w = null;
			// The finished script is printed to the deploy log for inspection.
			DeployServlet.writeDeployLog(pushThread, "cat " + installShell);
			DeployExec.localExecCommand("root", call, new String[] { "cat "
					+ installShell });
		} catch (Throwable e) {
			// On any failure the writer is closed and the partial script is printed. The version
			// directory is then deleted and the error is rethrown as IOException.
			if (w != null) {
				w.close();
				w = null;
			}
			DeployServlet.writeDeployLog(pushThread, "cat " + installShell);
			DeployExec.localExecCommand("root", call, new String[] { "cat "
					+ installShell });
			appVerDir.delete();
			throw new IOException("生成安装脚本异常：" + installShell, e);
		}
	}

}
