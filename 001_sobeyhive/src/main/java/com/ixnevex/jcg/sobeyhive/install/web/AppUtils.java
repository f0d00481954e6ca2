/*
 * Clones an installed application under a new name and builds new package versions of an existing
 * application, all by running local root shell commands and editing files under the cluster's
 * appInstallSrcPath. copyApp picks one of three copy routines; each copies the source app
 * directory, keeps only the newest version tarball, unpacks it, rewrites its shell scripts line by
 * line, repacks it with an md5 file, then renames the cloned role object and passes it to
 * parseAppPoToZk, which assembles the attribute map sent to zk. updatePackageImage and
 * updatePackageAppsoft unpack the last version's package, swap in an uploaded docker image or
 * software archive, rename the version, repack and register the version. Every step reports
 * through DeployServlet.writeDeployLog to the caller's LogBufferPush, and any step failure ends
 * the call with an IOException or ConfigException.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.ArrayUtils;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.LineProcess;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Holds no fields; its static methods share state only through the DaemonMaster passed in, chiefly
 * master.deployExec.clusterConfig and master.zkAppsTracker.
 */
public class AppUtils {

	/**
	 * Resolves which base app to copy and which routine to use. srcAppName must be a key of
	 * configAppRoleMaps or configClusterRoleMaps, because app.copyFrom is read right after the
	 * lookup.
	 */
	public static void copyApp(DaemonMaster master, String srcAppName, String destAppName,
			int copyType, LogBufferPush pushThread) throws IOException {

		if (!SysConfig.getAppCopyFlag())
			throw new ConfigException("this platform don't support copy");

		// The copy is made from this name, which may differ from srcAppName when the app was
		// itself a copy.
		String copyBaseAppName = srcAppName;
		AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(srcAppName);
		if (app == null) {
			app = master.deployExec.clusterConfig.configClusterRoleMaps.get(srcAppName);
		}
		// When the source records copyFrom, the copy comes from that base. For example, copying
		// redis2 whose copyFrom is redis makes the base redis, so both its files and its role
		// entries come from redis.
		if (app.copyFrom != null && !app.copyFrom.isEmpty()) {
			copyBaseAppName = app.copyFrom;
		}

		// The disabled list is checked against the base name, so a copy of a disabled app is
		// refused as well.
		if (SysConfig.getDisabledCopyApps().contains(copyBaseAppName)) {
			throw new ConfigException("this app " + srcAppName + " don't support copy");
		}
		// hadocker always goes through copyApp3, whatever copyType the caller asked for.
		if ("hadocker".equals(copyBaseAppName)) {// hadocker特殊处理
			copyType = 3;
		}

		// Type 1 maps to copyApp1, 2 to copyApp2 and 3 to copyApp3; any other value throws
		// ConfigException.
		if (copyType == 1)
			copyApp1(master, copyBaseAppName, destAppName, pushThread);
		else if (copyType == 2)
			copyApp2(master, copyBaseAppName, destAppName, pushThread);
		else if (copyType == 3)
			copyApp3(master, copyBaseAppName, destAppName, pushThread);
		else throw new ConfigException("this app " + srcAppName + " don't support copy ");
	}

	/**
	 * Besides the usual script rewrite, this copy also scans conf/ for scripts and handles docker
	 * image tarballs found in the version directory. Each tarball is loaded, retagged with the
	 * destination name and saved again under the new file name. Script lines mostly switch to the
	 * destination name, but standalone words, useradd, /etc/ paths, globs and container-side
	 * volume paths keep the source name.
	 */
	public static void copyApp3(DaemonMaster master, String srcAppName, String destAppName,
			final LogBufferPush pushThread) throws IOException {
		DeployServlet.writeDeployLog(pushThread,
				"starting copy " + srcAppName + " to " + destAppName);
		// Each app has its own directory under appInstallSrcPath, so source and destination are
		// sibling folders.
		String srcDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + srcAppName;
		String destDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + destAppName;

		// An existing destination is removed first. If destDir already existed, cp -rp would copy
		// the source folder inside it instead of creating destDir.
		if (new File(destDir).exists()) {
			FileUtils.deleteDirectory(new File(destDir));
		}

		// Forwards every output buffer from the local commands to the deploy log.
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};

		// cp src to dest
		String command = "cp -rp " + srcDir + " " + destDir;
		DeployServlet.writeDeployLog(pushThread, command);

		// Runs the copy as root. A nonzero exit retries with scp -rp on the same local paths, and
		// only a second failure aborts.
		int res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {// 如果cp失败就尝试scp
			command = "scp -rp " + srcDir + " " + destDir;
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("copy install file dir failed:" + command);
			}
		}

		// copy config to new srcApp
		AppRolePO appPo = null;

		try {
			// The role is looked up in the app map first and then the cluster map. The clone is
			// renamed at once, so later edits target the destination app.
			AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(srcAppName);
			if (app == null) {
				app = master.deployExec.clusterConfig.configClusterRoleMaps.get(srcAppName);
			}
			appPo = ClusterConfigPoZkSerializer.cloneAppPo(master.deployExec.clusterConfig, app);
			appPo.appName = destAppName;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IOException("copy app config error:", e);
		}
		// Only the newest version is kept. deleteVer copies the list and drops its last item, and
		// removeAll strips those items from versions. For example, [1.0, 1.1, 2.0] gives deleteVer
		// [1.0, 1.1], leaving versions [2.0]. An empty list throws before this.
		List<String> deleteVer = new ArrayList<String>(appPo.versions);
		if (appPo.versions.isEmpty()) {
			throw new ConfigException("src app " + srcAppName + " not have versions");
		}
		// 取最新的一个版本
		if (appPo.versions.size() > 0) {
			deleteVer.remove(deleteVer.size() - 1);
		}
		appPo.versions.removeAll(deleteVer);

		// After the trim this is the single remaining, last-listed version.
		String appVersion = appPo.versions.get(appPo.versions.size() - 1);
		// With src redis, dest redis2 and version 2.0, this gives redis2-2.0.tar.gz. srcTarFile is
		// destDir/redis-2.0.tar.gz and resvAppVer is redis-2.0.tar.gz.
		String destTarFileName = destAppName + "-" + appVersion + ".tar.gz";

		String srcTarFile = destDir + "/" + srcAppName + "-" + appVersion + ".tar.gz";
		final String resvAppVer = srcAppName + "-" + appVersion + ".tar.gz";

		// del folder other app version
		File[] allFile = new File(destDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equals(resvAppVer)) return false;
				return true;
			}
		});
		// The filter above lists every entry of destDir except the kept tarball, and each one is
		// deleted so the copied folder holds only that archive.
		for (File ver : allFile) {
			// delete version dir
			DeployServlet.writeDeployLog(pushThread, "delete file " + ver.getAbsolutePath());
			// File.delete fails on non-empty directories, so those fall back to rm -rf; the exit
			// code of that command is not checked.
			if (!ver.delete()) {
				command = "cd " + destDir + "; rm -rf " + ver.getAbsolutePath();
				res = DeployExec.localExecCommand("root", call, command);
			}
		}

		// decompression
		command = "cd " + destDir + "; tar xf " + resvAppVer;
		DeployServlet.writeDeployLog(pushThread, command);
		// The tarball is extracted inside destDir. Its top-level folder must be
		// srcAppName-appVersion, which the existence check below enforces.
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("decompression failed:" + command);
		}

		// For example, this gives destDir/redis-2.0 as the unpacked folder and destDir/redis2-2.0
		// as its renamed form.
		String srcVerDir = destDir + "/" + srcAppName + "-" + appVersion;
		String destVerDir = destDir + "/" + destAppName + "-" + appVersion;

		if (!new File(srcVerDir).exists()) throw new IOException("src ver dir not exist: " +
				srcVerDir);
		DeployServlet.writeDeployLog(pushThread, "move " + srcVerDir + " to " + destVerDir);
		// From here on, every path inside the package is relative to destVerDir.
		FileUtils.moveDirectory(new File(srcVerDir), new File(destVerDir));

		if (!new File(destVerDir).exists()) throw new IOException("dest dir not exist: " +
				destVerDir);

		// process shell files
		List<String> allShellFiles = new ArrayList<>();
		// Collects .sh files from sbin, bin and conf as paths relative to destVerDir, then the
		// top-level scripts; the loop below uses this order.
		File sbin = new File(destVerDir + "/sbin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("sbin/" + shellName);
				}
			}
		}
		// process shell files
		sbin = new File(destVerDir + "/bin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("bin/" + shellName);
				}
			}
		}
		// process shell files
		sbin = new File(destVerDir + "/conf");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("conf/" + shellName);
				}
			}
		}

		// :/[path/]dir[/.*]

		String match = ":/(.*?)" + destAppName + "(.*?) ";

		Pattern pat = Pattern.compile(match);

		// Used as a set of image tarball names (key equals value). It is filled as a side effect
		// of the filter below: any top-level file whose name contains srcAppName and ends in .tar
		// or .tar.gz.
		final Map<String, String> images = new HashMap<>();

		// The same filter passes top-level .sh files, which are added without a directory prefix.
		String[] shellFiles = new File(destVerDir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.indexOf(srcAppName) >= 0 && (name.endsWith(".tar")
						|| name.endsWith(".tar.gz"))) {
					images.put(name, name);
				}
				if (name.endsWith(".sh")) return true;
				return false;
			}
		});
		if (shellFiles.length > 0) {
			allShellFiles.addAll(Arrays.asList(shellFiles));
		}

		Pattern iamgePat = Pattern.compile(srcAppName + "(.*?).tar(.gz)?");

		// process shell files
		for (String shell : allShellFiles) {
			// The file name uses a literal replace, while line rewriting below uses replaceAll,
			// where srcAppName acts as a regex. For example, sbin/redis-start.sh becomes
			// sbin/redis2-start.sh.
			String destShell = shell.replace(srcAppName, destAppName);
			DeployServlet.writeDeployLog(pushThread,
					"process shell:" + destVerDir + "/" + shell);
			// readFile passes each line through processLine and returns the content built from the
			// returned strings, which writeFile later stores.
			String cnt = SysConfig.readFile(destVerDir + "/" + shell, new LineProcess() {
				@Override
				public String processLine(String line) {
					// The shebang line gains desc and date comment lines, and any author line is
					// replaced. Both happen before the name swap.
					if (line.startsWith("#!/bin/")) {
						line += "\n#desc: copy from " + srcAppName + "\n#date: " +
								DateUtils.format(new Date(System.currentTimeMillis()));
					} else if (line.startsWith("#author") || line.startsWith("# author")) {
						line = "#author: auto copy from " + srcAppName;
					}

					// 大写变量替换
					line = line.replaceAll(srcAppName.toUpperCase(),
							destAppName.toUpperCase());

					// Upper-case names were swapped just above, so REDIS_HOME becomes REDIS2_HOME
					// even on lines that hold no lower-case name and return here.
					if (line.indexOf(srcAppName) == -1) return line;

					// Every occurrence is renamed, then some contexts are put back: a name
					// standing alone between spaces, the useradd account, /etc/<name>/ paths and
					// name* globs. For example, /opt/redis/data becomes /opt/redis2/data, while
					// useradd redis stays as it is.
					line = line.replaceAll(srcAppName, destAppName);
					line = line.replaceAll(" " + destAppName + " ", " " + srcAppName + " ");
					line = line.replaceAll("useradd " + destAppName, "useradd " + srcAppName);
					line = line.replaceAll("/etc/" + destAppName + "/", "/etc/" + srcAppName +
							"/");

					line = line.replace(destAppName + "*", srcAppName + "*");

					// Lines containing codis_config_dir past position 0 are echoed to standard
					// output; the line itself is unchanged.
					if (line.indexOf("codis_config_dir") > 0) {
						System.out.println(line);
					}

					// For docker -v mappings, the container side after the colon reverts to the
					// source name while the host side keeps the new one. For example, -v
					// /data/redis2:/data/redis2 plus a space becomes -v /data/redis2:/data/redis
					// plus a space. Matching repeats until the pattern no longer finds anything.
					if (line.indexOf(" -v ") >= 0 || line.trim().startsWith("-v ")) {
						Pattern p = Pattern.compile(":/(.*?)" + destAppName + "(.*?) ");
						Matcher m = p.matcher(line);
						while (m.find()) {
							line = m.replaceAll(":/$1" + srcAppName + "$2 ");
							m = p.matcher(line);
						}
					}

					return line;
				}
			});

			DeployServlet.writeDeployLog(pushThread,
					"write shell:" + destVerDir + "/" + destShell);
			// The rewritten text goes to the renamed path. When the name changed, the old file is
			// deleted and the new one is made executable; a failed chmod aborts.
			SysConfig.writeFile(destVerDir + "/" + destShell, cnt);
			if (!destShell.equals(shell)) {
				new File(destVerDir + "/" + shell).delete();
				command = "chmod +x " + destVerDir + "/" + destShell;
				DeployServlet.writeDeployLog(pushThread, command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new IOException("chmod failed:" + command);
				}
			}
		}

		// The original tarball copied from the source must go, so destDir ends with only the new
		// package and its md5.
		DeployServlet.writeDeployLog(pushThread, "delete " + srcTarFile);
		// srcTarFile
		if (!new File(srcTarFile).delete()) {
			throw new IOException("src file delete failed:" + srcTarFile);
		}

		// 处理docker镜像
		for (String imf : images.keySet()) {
			// For each image tarball, a tag name and tag version are worked out, along with
			// whether it is gzipped.
			String imageTagName = "";
			String imageTagVer = "";
			String gz = null;
			boolean isGzip = false;
			// A name of the form src<rest>-x.y.z.tar[.gz] gives the tag. For example,
			// redis-server-3.2.1.tar.gz gives tag name redis-server, version 3.2.1 and gzip true.
			// Other names just lose their extension and get version latest.
			if (imf.matches(srcAppName + "(.*?)-(\\d+\\.\\d+\\.\\d+).tar(.gz)?")) {
				Pattern imgPat = Pattern.compile(
						srcAppName + "(.*?)-(\\d+\\.\\d+\\.\\d+).tar(.gz)?");
				Matcher m = imgPat.matcher(imf);
				m.find();

				imageTagName = srcAppName + m.group(1);
				imageTagVer = m.group(2);
				gz = m.group(3);
				if (gz != null && gz.equals(".gz")) isGzip = true;
			} else if (imf.endsWith(".tar.gz")) {
				imageTagName = imf.replace(".tar.gz", "");
				isGzip = true;
			} else if (imf.endsWith(".tar")) {
				imageTagName = imf.replace(".tar", "");
			}

			String imgFile = destVerDir + "/" + imf;

			if (isGzip)
				command = "gunzip -c " + imgFile + "|docker load ";
			else command = "docker load -i " + imgFile;

			// A gzipped file is piped through gunzip into docker load; a plain tar is loaded with
			// docker load -i.
			DeployServlet.writeDeployLog(pushThread, "exec:" + command);
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("导入镜像: " + command);
			}
			if (imageTagVer.isEmpty()) imageTagVer = "latest";

			// For example, redis-server becomes redis2-server.
			String destImageTagName = imageTagName.replaceAll(srcAppName, destAppName);

			// 检查是否能找到镜像标签
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'  |grep \"" +
					imageTagName + ":" + imageTagVer + "\"";
			// grep exits nonzero when no name:tag line from docker images matches, which means the
			// load did not produce the expected tag.
			DeployServlet.writeDeployLog(pushThread, "exec:" + command);
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new IOException("未找到镜像: " + imageTagName + ":" + imageTagVer);
			}

			// docker tag new app image
			command = "docker tag " + imageTagName + ":" + imageTagVer + " " + destImageTagName +
					":" + imageTagVer;
			// The loaded image gets a second tag under the destination name; the old tag is left
			// in place.
			DeployServlet.writeDeployLog(pushThread, "exec:" + command);
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new IOException("修改镜像标签失败: " + command);
			}

			// The source-named image file is removed before it is written again under the
			// destination name.
			new File(imgFile).delete();

			// For example, redis-server-3.2.1.tar.gz becomes redis2-server-3.2.1.tar.gz.
			imgFile = destVerDir + "/" + imf.replaceAll(srcAppName, destAppName);

			String dcTmpTarFile = imgFile;
			// docker save writes plain tar, so a .gz target is first saved without the suffix;
			// gzip then adds it back, restoring the original extension.
			if (isGzip && dcTmpTarFile.endsWith(".gz")) {
				dcTmpTarFile = dcTmpTarFile.substring(0, dcTmpTarFile.length() - 3);
			}

			command = "docker save -o " + dcTmpTarFile + " " + destImageTagName + ":" + imageTagVer;

			// The saved image contains the retagged destination name.
			DeployServlet.writeDeployLog(pushThread, "exec:" + command);
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("导入镜像文件失败: " + command);
			}
			if (isGzip) {
				command = "gzip " + dcTmpTarFile;

				DeployServlet.writeDeployLog(pushThread, "exec:" + command);
				res = DeployExec.localExecCommand("root", call, 1800000, command);
				if (res != 0) {
					throw new IOException("压缩镜像文件失败: " + command);
				}
			}
		}

		command = "cd " + destDir + "; tar zcf " + destTarFileName + "  " +
				destAppName + "-" + appVersion;
		// The repack runs from inside destDir, so the archive's top entry is
		// destAppName-appVersion, matching what the unpack step expects for the new app.
		DeployServlet.writeDeployLog(pushThread, "exec:" + command);

		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("打包安装包失败: " + command);
		}
		// The unpacked folder is dropped after packing, and its exit code is not checked. The
		// existence check below confirms the tarball was written.
		DeployExec.localExecCommand("root", call, "rm -rf " + destVerDir);

		String destPackage = destDir + "/" + destTarFileName;

		if (!new File(destPackage).exists()) {
			throw new IOException("打包路径不正确，目标文件不存在:" + destPackage);
		}

		command = "cd " + destDir + "; md5sum " + destTarFileName + "  > " + destAppName +
				"-" + appVersion + ".tar.gz.md5";

		// Writes name.tar.gz.md5 next to the package, holding md5sum output for the relative file
		// name.
		DeployServlet.writeDeployLog(pushThread, "exec:" + command);
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("生成安装包md5效验码失败:" + command);
		}

		DeployServlet.writeDeployLog(pushThread, "end copy file beging config " + destAppName);

		// ~~~~~~~~~~ 处理配置信息 并 写入到zk ~~~~~~~~~~~~~~~~~
		if (appPo.config != null) {
			// The loop runs over a copy of the keys because entries are removed and added while it
			// iterates. Contents and file names both have srcAppName replaced, for example
			// redis.conf becoming redis2.conf.
			for (String fileName : new ArrayList<String>(appPo.config.keySet())) {
				String cnt = appPo.config.get(fileName);
				if (cnt.indexOf(srcAppName) >= 0) {
					cnt = cnt.replaceAll(srcAppName, destAppName);
				}
				String nfileName = fileName.replaceAll(srcAppName, destAppName);
				if (nfileName.equals(fileName)) {
					appPo.config.put(fileName, cnt);
				} else {
					appPo.config.remove(fileName);
					appPo.config.put(nfileName, cnt);
				}

			}
		}

		// The clone starts with no hosts and an empty version, and is marked auto-built. appHome
		// is a template expanded elsewhere from APP_BASE, appName and version.
		appPo.appName = destAppName;
		appPo.hosts.clear();
		appPo.version = "";
		appPo.isAutoBuild = true;
		appPo.appHome = "${APP_BASE}/${appName}-${version}";

		// Each rule's toString() text, with every srcAppName replaced, becomes its cmdStrs.
		// copyApp2 uses replaceAppName here instead, which leaves some rules untouched.
		appPo.initRule.cmdStrs = appPo.initRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.installRule.cmdStrs = appPo.installRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.startRule.cmdStrs = appPo.startRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.configRule.cmdStrs = appPo.configRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.stopRule.cmdStrs = appPo.stopRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.checkRule.cmdStrs = appPo.checkRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.psRule.cmdStrs = appPo.psRule.toString().replaceAll(srcAppName, destAppName);
		appPo.reInstallRule.cmdStrs = appPo.reInstallRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.uninstallRule.cmdStrs = appPo.uninstallRule.toString()
				.replaceAll(srcAppName, destAppName);

		DeployServlet.writeDeployLog(pushThread, "being parse " + destAppName + " config to zk");
		// srcAppName is passed so parseAppPoToZk can find the source's cluster, expand and upgrade
		// roles, which are keyed by the old name.
		parseAppPoToZk(master, srcAppName, appPo, pushThread);
	}

	/**
	 * Follows the same copy, trim, unpack, rename, rewrite, repack and md5 sequence as copyApp3,
	 * without the conf/ scan or docker image handling. Script lines switch to the destination
	 * name, but four patterns then restore the source name in references to tarballs, image tags,
	 * container volume paths and app-named scripts. These files still carry the source name inside
	 * the package.
	 */
	public static void copyApp1(DaemonMaster master, String srcAppName, String destAppName,
			final LogBufferPush pushThread) throws IOException {
		DeployServlet.writeDeployLog(pushThread,
				"starting copy " + srcAppName + " to " + destAppName);
		String srcDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + srcAppName;
		String destDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + destAppName;

		// The destination is removed so cp creates destDir rather than nesting the source folder
		// inside an existing one.
		if (new File(destDir).exists()) {
			FileUtils.deleteDirectory(new File(destDir));
		}

		DeployServlet.writeDeployLog(pushThread,
				"copy dir " + srcDir + " to " + destDir);

		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};

		// cp src to dest
		String command = "cp -rp " + srcDir + " " + destDir;

		// Tries cp -rp as root, then scp -rp, and aborts only if both return nonzero.
		int res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {// 如果cp失败就尝试scp
			command = "scp -rp " + srcDir + " " + destDir;
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("copy install file dir failed:" + command);
			}
		}

		// copy config to new srcApp
		AppRolePO appPo = null;
		try {
			// The role comes from the app map, or the cluster map if absent. It is cloned and
			// renamed to the destination.
			AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(srcAppName);
			if (app == null) {
				app = master.deployExec.clusterConfig.configClusterRoleMaps.get(srcAppName);
			}
			appPo = ClusterConfigPoZkSerializer.cloneAppPo(master.deployExec.clusterConfig, app);
			appPo.appName = destAppName;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IOException("copy app config error:", e);
		}
		// Keeps only the last-listed version. For example, [1.0, 2.0] leaves [2.0]; an empty list
		// throws ConfigException.
		final List<String> deleteVer = new ArrayList<String>(appPo.versions);
		if (appPo.versions.isEmpty()) {
			throw new ConfigException("src app " + srcAppName + " not have versions");
		}
		// 取最新的一个版本
		if (appPo.versions.size() > 0) {
			deleteVer.remove(deleteVer.size() - 1);
		}
		appPo.versions.removeAll(deleteVer);

		// For example, src redis, dest redis2 and version 2.0 give package redis2-2.0.tar.gz and
		// kept archive redis-2.0.tar.gz.
		String appVersion = appPo.versions.get(appPo.versions.size() - 1);
		String destTarFileName = destAppName + "-" + appVersion + ".tar.gz";

		String srcTarFile =
				destDir + "/" + srcAppName + "-" + appVersion + ".tar.gz";
		final String resvAppVer = srcAppName + "-" + appVersion + ".tar.gz";

		// del folder other app version
		File[] allFile = new File(destDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equals(resvAppVer)) return false;
				return true;
			}
		});
		// Everything in destDir except the kept archive is deleted, with rm -rf when File.delete
		// fails on a directory.
		for (File ver : allFile) {
			// delete version dir
			DeployServlet.writeDeployLog(pushThread, "delete file " + ver.getAbsolutePath());
			if (!ver.delete()) {
				command = "cd " + destDir + "; rm -rf " + ver.getAbsolutePath();
				res = DeployExec.localExecCommand("root", call, command);
			}
		}

		// decompression
		command = "cd " + destDir + "; tar xf " + resvAppVer;
		DeployServlet.writeDeployLog(pushThread, command);
		// The archive must unpack to srcAppName-appVersion inside destDir, or the next check
		// throws.
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("decompression failed:" + command);
		}

		String srcVerDir = destDir + "/" + srcAppName + "-" + appVersion;
		String destVerDir = destDir + "/" + destAppName + "-" + appVersion;

		if (!new File(srcVerDir).exists()) throw new IOException("src ver dir not exist: " +
				srcVerDir);
		DeployServlet.writeDeployLog(pushThread, "move " + srcVerDir + " to " + destVerDir);
		// The version folder is renamed to the destination name before any script is read.
		FileUtils.moveDirectory(new File(srcVerDir), new File(destVerDir));

		if (!new File(destVerDir).exists()) throw new IOException("dest dir not exist: " +
				destVerDir);

		// process shell files
		List<String> allShellFiles = new ArrayList<>();
		// Top-level scripts are collected first, then sbin and bin, all as paths relative to
		// destVerDir.
		String[] shellFiles = new File(destVerDir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".sh")) return true;
				return false;
			}
		});
		if (shellFiles.length > 0) {
			allShellFiles.addAll(Arrays.asList(shellFiles));
		}

		// process shell files
		File sbin = new File(destVerDir + "/sbin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("sbin/" + shellName);
				}
			}
		}
		// process shell files
		sbin = new File(destVerDir + "/bin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("bin/" + shellName);
				}
			}
		}

		// (/|")?appName(-.*?).tar
		String match = "(/|\")?" + destAppName + "(-.*?).tar";
		// Matches a tarball reference built on the new name, for example /redis2-2.0.tar, so it
		// can be turned back to the source name. The package's tar files were not renamed.
		Pattern imgTar = Pattern.compile(match);

		// appName:${_VERSION}|${_APP_VERSION}|${appVersion}|appVersion
		match = destAppName + ":((\\$\\{_VERSION\\})|(\\$\\{_APP_VERSION\\})|(\\$\\{appVersion\\})" +
				"|(" + appVersion.replaceAll("\\.", "\\.") + "))";
		// Matches destName followed by a colon and ${_VERSION}, ${_APP_VERSION}, ${appVersion} or
		// the literal version. These image references are pointed back at the source name.
		Pattern imgTag = Pattern.compile(match);

		match = ":/(.*?)/" + destAppName + "(/.*?)? ";
		// Matches the container side of a -v mapping, for example :/data/redis2/conf followed by a
		// space, so the container path keeps the source name.
		Pattern conTag = Pattern.compile(match);

		match = "/" + destAppName + "(\\w?)\\.sh";
		// Matches /destName.sh, or destName plus one word character, such as /redis2d.sh, so calls
		// to app-named scripts keep the source name.
		Pattern shellTag = Pattern.compile(match);

		// process shell files
		for (String shell : allShellFiles) {
			// The same rule applies to the file name. sbin/redis.sh becomes sbin/redis2.sh and
			// then reverts to sbin/redis.sh, while a top-level redis.sh has no slash and keeps the
			// new name.
			String destShell = shell.replace(srcAppName, destAppName);
			destShell = destShell.replaceAll("/" + destAppName + "(\\w?)\\.sh",
					"/" + srcAppName + "$1.sh");
			DeployServlet.writeDeployLog(pushThread,
					"process shell:" + destVerDir + "/" + shell);
			String cnt = SysConfig.readFile(destVerDir + "/" + shell, new LineProcess() {
				@Override
				public String processLine(String line) {
					if (line.startsWith("#!/bin/")) {
						line += "\n#desc: copy from " + srcAppName + "\n#date: " +
								DateUtils.format(new Date(System.currentTimeMillis()));
					} else if (line.startsWith("#author") || line.startsWith("# author")) {
						line = "#author: auto copy from " + srcAppName;
					}

					// 大写变量替换
					line = line.replaceAll(srcAppName.toUpperCase(),
							destAppName.toUpperCase());

					// Upper-case names are already swapped. Lines without the lower-case source
					// name need nothing more.
					if (line.indexOf(srcAppName) == -1) return line;

					// A blanket rename is followed by restoring a name that stands alone between
					// spaces.
					line = line.replaceAll(srcAppName, destAppName);
					line = line.replaceAll(" " + destAppName + " ", " " + srcAppName + " ");

					// A script path such as /opt/redis2.sh reverts to /opt/redis.sh.
					Matcher m = shellTag.matcher(line);
					if (m.find()) {
						line = m.replaceAll("/" + srcAppName + "$1.sh");
					}

					// Only docker -v lines get the container-path revert, so ordinary host paths
					// keep the new name.
					if (line.indexOf(" -v ") >= 0 || line.trim().startsWith("-v ")) {
						m = conTag.matcher(line);
						if (m.find()) line = m.replaceAll(":/$1/" + srcAppName + "$2 ");
					}
					// Tarball names inside the line are restored, for example /redis2-2.0.tar back
					// to /redis-2.0.tar.
					m = imgTar.matcher(line);
					if (m.find()) {
						line = m.replaceAll("$1" + srcAppName + "$2.tar");
					}
					// Image name:version references go back to the source image name.
					m = imgTag.matcher(line);
					if (m.find()) {
						line = m.replaceAll(srcAppName + ":$1$2");
					}

					return line;
				}
			});

			DeployServlet.writeDeployLog(pushThread,
					"write shell:" + destVerDir + "/" + destShell);
			// The file is written to its new path. If the name changed, the old file is deleted
			// and the new one gets chmod +x, and a chmod failure aborts.
			SysConfig.writeFile(destVerDir + "/" + destShell, cnt);
			if (!destShell.equals(shell)) {
				new File(destVerDir + "/" + shell).delete();
				command = "chmod +x " + destVerDir + "/" + destShell;
				DeployServlet.writeDeployLog(pushThread, command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new IOException("chmod failed:" + command);
				}
			}
		}

		// srcTarFile
		DeployServlet.writeDeployLog(pushThread, "delete " + srcTarFile);
		// The copied source archive is removed; a failed delete aborts before repacking.
		if (!new File(srcTarFile).delete()) {
			throw new IOException("src file delete failed:" + srcTarFile);
		}

		command = "cd " + destDir + "; tar zcf " + destTarFileName + "  " + destAppName +
				"-" + appVersion;
		DeployServlet.writeDeployLog(pushThread, "exec:" + command);

		// The renamed folder is packed from destDir, the folder is removed, and the package's
		// existence is checked before the md5 file is written.
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("打包安装包失败: " + command);
		}
		DeployExec.localExecCommand("root", call, "rm -rf " + destVerDir);

		String destPackage = destDir + "/" + destTarFileName;

		if (!new File(destPackage).exists()) {
			throw new IOException("打包路径不正确，目标文件不存在:" + destPackage);
		}

		command = "cd " + destDir + "; md5sum " + destTarFileName + "  > " + destAppName +
				"-" + appVersion + ".tar.gz.md5";

		DeployServlet.writeDeployLog(pushThread, "exec:" + command);
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("生成安装包md5效验码失败:" + command);
		}

		DeployServlet.writeDeployLog(pushThread, "end copy file beging config " + destAppName);
		// ~~~~~~~~~~ 处理配置信息 并 写入到zk ~~~~~~~~~~~~~~~~~
		if (appPo.config != null) {
			// Config entries get a full rename, then tarball references are restored with imgTar
			// as in the scripts. Keys containing the source name are moved to the renamed key.
			for (String fileName : new ArrayList<String>(appPo.config.keySet())) {
				String cnt = appPo.config.get(fileName);
				if (cnt.indexOf(srcAppName) >= 0) {
					cnt = cnt.replaceAll(srcAppName, destAppName);
				}
				// For example, load /redis2-2.0.tar becomes load /redis-2.0.tar after the blanket
				// rename.
				Matcher m = imgTar.matcher(cnt);
				if (m.find()) {
					cnt = m.replaceAll("$1" + srcAppName + "$2.tar");
				}

				String nfileName = fileName.replaceAll(srcAppName, destAppName);
				if (nfileName.equals(fileName)) {
					appPo.config.put(fileName, cnt);
				} else {
					appPo.config.remove(fileName);
					appPo.config.put(nfileName, cnt);
				}
			}
		}

		// Resets hosts, version, autoBuild and appHome on the clone, as copyApp3 does, before the
		// rules are rewritten.
		appPo.appName = destAppName;
		appPo.hosts.clear();
		appPo.version = "";
		appPo.isAutoBuild = true;
		appPo.appHome = "${APP_BASE}/${appName}-${version}";

		// Each rule's text has every source name replaced and is stored back as cmdStrs.
		appPo.initRule.cmdStrs = appPo.initRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.installRule.cmdStrs = appPo.installRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.startRule.cmdStrs = appPo.startRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.configRule.cmdStrs = appPo.configRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.stopRule.cmdStrs = appPo.stopRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.checkRule.cmdStrs = appPo.checkRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.psRule.cmdStrs = appPo.psRule.toString().replaceAll(srcAppName, destAppName);
		appPo.reInstallRule.cmdStrs = appPo.reInstallRule.toString()
				.replaceAll(srcAppName, destAppName);
		appPo.uninstallRule.cmdStrs = appPo.uninstallRule.toString()
				.replaceAll(srcAppName, destAppName);

		DeployServlet.writeDeployLog(pushThread, "being parse " + destAppName + " config to zk");
		// Publishes the cloned role; the source name lets parseAppPoToZk pick up the related
		// roles.
		parseAppPoToZk(master, srcAppName, appPo, pushThread);
	}

	/**
	 * This is the most selective rewrite. Each script line is trimmed, comments and blank lines
	 * get only the header edits, and the name changes only in chosen path forms, run scripts,
	 * docker exec, docker ps and appName= lines. Rules go through replaceAppName, and config text
	 * changes only in assignments ending in /srcAppName.
	 */
	public static void copyApp2(DaemonMaster master, String srcAppName, final String destAppName,
			final LogBufferPush pushThread) throws IOException {
		DeployServlet.writeDeployLog(pushThread,
				"starting copy " + srcAppName + " to " + destAppName);
		String srcDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + srcAppName;
		String destDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + destAppName;

		// Clears an existing destination so cp -rp creates it fresh.
		if (new File(destDir).exists()) {
			FileUtils.deleteDirectory(new File(destDir));
		}

		DeployServlet.writeDeployLog(pushThread,
				"copy dir " + srcDir + " to " + destDir);

		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};

		// cp src to dest
		String command = "cp -rp " + srcDir + " " + destDir;
		// cp -rp is followed by scp -rp if it fails, and the copy aborts on a second failure.
		int res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {// 如果cp失败就尝试scp
			command = "scp -rp " + srcDir + " " + destDir;
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("copy install file dir failed:" + command);
			}
		}

		// copy config to new srcApp
		AppRolePO appPo = null;
		try {
			AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(srcAppName);
			if (app == null) {
				app = master.deployExec.clusterConfig.configClusterRoleMaps.get(srcAppName);
			}
			// Clones the source role from the app map, or the cluster map if absent, and renames
			// it.
			appPo = ClusterConfigPoZkSerializer.cloneAppPo(master.deployExec.clusterConfig, app);
			appPo.appName = destAppName;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IOException("copy app config error: ", e);
		}
		// Keeps only the last-listed version, throwing on an empty list. For example, [1.0, 1.1]
		// leaves [1.1].
		List<String> deleteVer = new ArrayList<String>(appPo.versions);
		if (appPo.versions.isEmpty()) {
			throw new ConfigException("src app " + srcAppName + " not have versions");
		}
		// 取最新的一个版本
		if (appPo.versions.size() > 0) {
			deleteVer.remove(deleteVer.size() - 1);
		}
		appPo.versions.removeAll(deleteVer);

		// These names follow the same destAppName-version.tar.gz scheme as the other copies.
		String appVersion = appPo.versions.get(appPo.versions.size() - 1);
		String destTarFileName = destAppName + "-" + appVersion + ".tar.gz";

		String srcTarFile =
				destDir + "/" + srcAppName + "-" + appVersion + ".tar.gz";
		final String resvAppVer = srcAppName + "-" + appVersion + ".tar.gz";

		// del folder other app version
		File[] allFile = new File(destDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equals(resvAppVer)) return false;
				return true;
			}
		});
		// Deletes all of destDir except the archive being kept, with rm -rf as fallback.
		for (File ver : allFile) {
			// delete version dir
			DeployServlet.writeDeployLog(pushThread, "delete file " + ver.getAbsolutePath());
			if (!ver.delete()) {
				command = "cd " + destDir + "; rm -rf " + ver.getAbsolutePath();
				res = DeployExec.localExecCommand("root", call, command);
			}
		}

		// decompression
		command = "cd " + destDir + "; tar xf " + resvAppVer;
		DeployServlet.writeDeployLog(pushThread, command);
		// The archive must unpack to srcAppName-appVersion, checked next before the rename.
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("decompression failed:" + command);
		}

		String srcVerDir = destDir + "/" + srcAppName + "-" + appVersion;
		String destVerDir = destDir + "/" + destAppName + "-" + appVersion;

		if (!new File(srcVerDir).exists()) throw new IOException("src ver dir not exist: " +
				srcVerDir);
		DeployServlet.writeDeployLog(pushThread, "move " + srcVerDir + " to " + destVerDir);
		// The renamed version folder is where the scripts are read and rewritten.
		FileUtils.moveDirectory(new File(srcVerDir), new File(destVerDir));

		if (!new File(destVerDir).exists()) throw new IOException("dest dir not exist: " +
				destVerDir);

		// process shell files
		List<String> allShellFiles = new ArrayList<>();
		// Top-level scripts come first, then sbin and bin ones, each relative to destVerDir.
		String[] shellFiles = new File(destVerDir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".sh")) return true;
				return false;
			}
		});
		if (shellFiles.length > 0) {
			allShellFiles.addAll(Arrays.asList(shellFiles));
		}

		// process shell files
		File sbin = new File(destVerDir + "/sbin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("sbin/" + shellName);
				}
			}
		}
		// process shell files
		sbin = new File(destVerDir + "/bin");
		if (sbin.exists()) {
			String[] sbinFiles = sbin.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".sh")) return true;
					return false;
				}
			});
			if (sbinFiles.length > 0) {
				for (String shellName : sbinFiles) {
					allShellFiles.add("bin/" + shellName);
				}
			}
		}

		// Host side of a volume mapping: /src, an optional subpath, then :/. For example, -v
		// /data/redis:/data becomes -v /data/redis2:/data.
		final Pattern conTag = Pattern.compile("/" + srcAppName + "(/.*?)?:/");
		// Run scripts nested as /src/src-<x>-run.sh are renamed in both folder and file parts.
		final Pattern runPat = Pattern.compile(
				"/" + srcAppName + "/" + srcAppName + "(-.*?)-run.sh");
		// Any other script under /src/src...sh marks a line whose paths stay on the source name.
		final Pattern insShellPat = Pattern.compile(
				"/" + srcAppName + "/" + srcAppName + "(.*?).sh");
		// Any /src occurrence, used as the fallback rename on non-volume lines.
		final Pattern dirPat = Pattern.compile("/" + srcAppName);
		// A script whose name ends in -src.sh or _src.sh, for example /opt/start-redis.sh becoming
		// /opt/start-redis2.sh.
		final Pattern shellPat = Pattern.compile("/(.*?(-|_))" + srcAppName + ".sh");

		// Config files named /src followed by - or _, ending .conf or .cfg and then a space or
		// pipe. For example, /redis_6379.conf followed by a space becomes /redis2_6379.conf
		// followed by a space.
		final Pattern confPat = Pattern.compile(
				"/" + srcAppName + "([-_].*?).((conf)|(cfg))( |\\|)");

		final Pattern etcTag = Pattern.compile("/etc/" + destAppName + "/");

		// Matches a tag: prefix followed by srcName.sh; the name becomes destName.sh.
		final Pattern useTag = Pattern.compile("tag:(.*?)" + srcAppName + ".sh");

		// process shell files
		for (String shell : allShellFiles) {
			// Only the file path swaps names here. The script-name revert used by copyApp1 is not
			// applied.
			String destShell = shell.replace(srcAppName, destAppName);
			DeployServlet.writeDeployLog(pushThread,
					"process shell:" + destVerDir + "/" + shell);
			String cnt = SysConfig.readFile(destVerDir + "/" + shell, new LineProcess() {
				@Override
				public String processLine(String line) {
					// Lines are trimmed, so written scripts lose leading indentation.
					line = line.trim();
					if (line.startsWith("#!/bin/")) {
						line += "\n#desc: copy from " + srcAppName + "\n#date: " +
								DateUtils.format(new Date(System.currentTimeMillis()));
					} else if (line.startsWith("#author") || line.startsWith("# author")) {
						line = "#author: auto copy from " + srcAppName;
					}

					// Comment lines return after the header edits, so names in comments stay
					// unchanged.
					if (line.startsWith("#")) return line;

					// Blank lines pass through untouched.
					if (line.isEmpty()) return line;

					// 大写变量替换
					line = line.replaceAll(srcAppName.toUpperCase(),
							destAppName.toUpperCase());

					Matcher m = null;
					// Applied to every line that gets this far, volume mapping or not.
					m = useTag.matcher(line);
					if (m.find()) {
						line = m.replaceAll("tag:$1" + destAppName + ".sh");
					}

					// Non-volume lines: a run-script path is renamed fully. A line holding another
					// nested app script keeps the source name. Otherwise every /src becomes /dest,
					// for example /opt/redis/data becoming /opt/redis2/data.
					if (line.indexOf(" -v ") < 0 && !line.trim().startsWith("-v ")) { // 不是映射文件
						m = runPat.matcher(line);
						if (m.find()) {
							line = m.replaceAll("/" + destAppName + "/" + destAppName + "$1-run.sh");
						} else {
							m = insShellPat.matcher(line);
							if (!m.find()) {
								m = dirPat.matcher(line);
								if (m.find()) {
									line = m.replaceAll("/" + destAppName);
								}
							}
						}
					} else { // 映射文件
						// On volume lines only the host folder named after the source is renamed;
						// the container path after the colon keeps the source name.
						m = conTag.matcher(line);
						if (m.find()) { // 宿主机上srcApp名字的文件夹重命名
							line = m.replaceAll("/" + destAppName + "$1:/");
						}
					}

					// Paths under /etc/<name>/ always keep the source name.
					line = line.replaceAll("/etc/" + destAppName + "/", "/etc/" + srcAppName +
							"/");

					m = etcTag.matcher(line);
					if (m.find()) {
						return line = m.replaceAll("/etc/" + srcAppName + "/");
					}

					// The first of these three rewrites to match returns the line at once,
					// skipping the docker exec and appName checks below.
					m = shellPat.matcher(line);
					if (m.find()) {
						return line = m.replaceAll("/$1" + destAppName + ".sh");
					}

					// The separator after .conf or .cfg is replaced with a single space.
					m = confPat.matcher(line);
					if (m.find()) {
						return line = m.replaceAll("/" + destAppName + "$1.$2$4 ");
					}

					// In docker exec lines, container names prefixed by the source name switch to
					// the destination, while paths inside the container go back to the source
					// name. For example, docker exec redis-1 /redis2/bin/x becomes docker exec
					// redis2-1 /redis/bin/x.
					if (line.replaceAll("docker *exec *", "docker exec ")
							.startsWith("docker exec ")) {
						line = line.replaceAll(" " + srcAppName + "-", " " + destAppName + "-");
						line = line.replaceAll("/" + destAppName, "/" + srcAppName);
					} else if (line.matches("(?i)^appName=.*")) {
						line = line.replaceAll(srcAppName, destAppName);
					} else
						if (line.matches(".*?docker *ps.*?grep " + srcAppName + ".*")) {
						line = line.replaceAll(srcAppName, destAppName);
					}

					return line;
				}
			});

			DeployServlet.writeDeployLog(pushThread,
					"write shell:" + destVerDir + "/" + destShell);
			// The script is written under its new path. A renamed script has its old file deleted
			// and is made executable, and a chmod failure aborts.
			SysConfig.writeFile(destVerDir + "/" + destShell, cnt);
			if (!destShell.equals(shell)) {
				new File(destVerDir + "/" + shell).delete();
				command = "chmod +x " + destVerDir + "/" + destShell;
				DeployServlet.writeDeployLog(pushThread, command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new IOException("chmod failed:" + command);
				}
			}
		}

		// srcTarFile
		DeployServlet.writeDeployLog(pushThread, "delete " + srcTarFile);
		// The source archive is deleted so only the new package and md5 remain in destDir.
		if (!new File(srcTarFile).delete()) {
			throw new IOException("src file delete failed:" + srcTarFile);
		}

		command = "cd " + destDir + "; tar zcf " + destTarFileName + "  " + destAppName +
				"-" + appVersion;
		DeployServlet.writeDeployLog(pushThread, "exec:" + command);

		// Packs from destDir, removes the unpacked folder, checks the package exists and writes
		// its md5 file.
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("打包安装包失败: " + command);
		}
		DeployExec.localExecCommand("root", call, "rm -rf " + destVerDir);

		String destPackage = destDir + "/" + destTarFileName;

		if (!new File(destPackage).exists()) {
			throw new IOException("打包路径不正确，目标文件不存在:" + destPackage);
		}

		command = "cd " + destDir + "; md5sum " + destTarFileName + "  > " + destAppName +
				"-" + appVersion + ".tar.gz.md5";

		DeployServlet.writeDeployLog(pushThread, "exec:" + command);
		res = DeployExec.localExecCommand("root", call, 1800000, command);
		if (res != 0) {
			throw new IOException("生成安装包md5效验码失败:" + command);
		}

		DeployServlet.writeDeployLog(pushThread, "end copy file beging config " + destAppName);
		// ~~~~~~~~~~ 处理配置信息 并 写入到zk ~~~~~~~~~~~~~~~~~
		if (appPo.config != null) {
			// Only assignments whose value runs up to /src are renamed. For example,
			// dir=/data/redis becomes dir=/data/redis2; other mentions of the name stay.
			final Pattern confPat2 = Pattern.compile("=(.*?)/" + srcAppName);

			// Iterates a key copy so renamed entries can be removed and added safely during the
			// loop.
			for (String fileName : new ArrayList<String>(appPo.config.keySet())) {
				String cnt = appPo.config.get(fileName);
				Matcher m = confPat2.matcher(cnt);
				if (m.find()) {
					cnt = m.replaceAll("=$1/" + destAppName);
				}

				String nfileName = fileName.replaceAll(srcAppName, destAppName);
				if (nfileName.equals(fileName)) {
					appPo.config.put(fileName, cnt);
				} else {
					appPo.config.remove(fileName);
					appPo.config.put(nfileName, cnt);
				}
			}
		}

		// Resets the clone's hosts, version, autoBuild and appHome, as the other copies do.
		appPo.appName = destAppName;
		appPo.hosts.clear();
		appPo.version = "";
		appPo.isAutoBuild = true;
		appPo.appHome = "${APP_BASE}/${appName}-${version}";

		// replaceAppName leaves blank rules, rules mentioning /install/ and service-prefixed rules
		// unchanged, and renames the rest.
		appPo.initRule.cmdStrs = replaceAppName(appPo.initRule.toString(), srcAppName, destAppName);
		appPo.installRule.cmdStrs = replaceAppName(appPo.installRule.toString(), srcAppName, destAppName);
		appPo.startRule.cmdStrs = replaceAppName(appPo.startRule.toString(), srcAppName, destAppName);
		appPo.configRule.cmdStrs = replaceAppName(appPo.configRule.toString(), srcAppName, destAppName);
		appPo.stopRule.cmdStrs = replaceAppName(appPo.stopRule.toString(), srcAppName, destAppName);
		appPo.checkRule.cmdStrs = replaceAppName(appPo.checkRule.toString(), srcAppName, destAppName);
		appPo.psRule.cmdStrs = replaceAppName(appPo.psRule.toString(), srcAppName, destAppName);
		appPo.reInstallRule.cmdStrs = replaceAppName(appPo.reInstallRule.toString(), srcAppName, destAppName);
		appPo.uninstallRule.cmdStrs = replaceAppName(appPo.uninstallRule.toString(), srcAppName, destAppName);


		DeployServlet.writeDeployLog(pushThread, "being parse " + destAppName + " config to zk");
		// Publishes the cloned role under its new name using the source's related roles.
		parseAppPoToZk(master, srcAppName, appPo, pushThread);
	}

	/**
	 * Returns the rule text unchanged when it is blank after trimming, contains /install/ at any
	 * position after 0, or starts with service after trimming. Otherwise every match of
	 * srcAppName, read as a regex, is replaced. For example, service redis start stays, while sh
	 * /opt/redis/start.sh becomes sh /opt/redis2/start.sh.
	 */
	static String replaceAppName(String cmdRule, String srcAppName, String destAppName) {
		if (cmdRule.trim().isEmpty()) {
			return cmdRule;
		}
		if (cmdRule.indexOf("/install/") > 0) {
			return cmdRule;
		}
		if (cmdRule.trim().startsWith("service")) {
			return cmdRule;
		}
		return cmdRule.replaceAll(srcAppName, destAppName);
	}

	/**
	 * Throws ConfigException naming the parameter if the value contains whitespace, a backtick, $,
	 * ;, |, &, <, >, parentheses, quotes, a backslash, *, ?, brackets or braces, or has a .. path
	 * segment. For example, a/../b fails, while demo-1.0.tar.gz passes.
	 */
	private static void checkShellParam(String name, String value) throws IOException {
		if (Pattern.compile("[\\s`$;|&<>()'\"\\\\*?\\[\\]{}]").matcher(value).find()
				|| Arrays.asList(value.split("/")).contains("..")) {
			throw new ConfigException("params error: invalid " + name);
		}
	}

	/**
	 * Builds the map that DeployAppsZkTracker.updateToZk stores under app.appName. It holds
	 * version, installHost and the parsed role config, plus optional cluster, expand and upgrade
	 * sections taken from the source's roles with their rules renamed. insConfType is 1 for an app
	 * role, 3 when a source cluster role exists too, and 2 for a cluster-only role.
	 */
	static void parseAppPoToZk(DaemonMaster master, String srcAppName, AppRolePO app, LogBufferPush pushThread) {

		String match = "(/|\")?" + app.appName + "(-.*?).tar";
		final Pattern imgTar = Pattern.compile(match);

		// Top-level attributes; allowExpand and allowUpgrade are set only when the matching role
		// exists.
		Map<String, Object> appAllAttr = new HashMap<String, Object>();

		appAllAttr.put("version", app.version);
		appAllAttr.put("installHost", app.hosts);

		// parseAppConfig turns the cloned role into its attribute map. This map goes under app or
		// under cluster depending on the role's type.
		Map<String, Object> appAttr = ClusterConfigPoZkSerializer.parseAppConfig(master.deployExec.clusterConfig, app);
		// UserAppRolePO roles are app-level; anything else is treated as a cluster role and placed
		// under cluster with type 2.
		if (app instanceof UserAppRolePO) {
			appAllAttr.put("app", appAttr);
			appAllAttr.put("insConfType", 1);

			// parallel is stored as a string via Convert.toString.
			appAttr.put("parallel",
					Convert.toString(((UserAppRolePO) app).parallel));

			// ~~ 处理集群级配置

			UserClusterRolePO clsPo = master.deployExec.clusterConfig.configClusterRoleMaps
					.get(srcAppName);

			// A cluster role keyed by the source name gives a separate cluster section, and the
			// type is raised from 1 to 3.
			if (clsPo != null) {
				Map<String, Object> clsAttr = new HashMap<String, Object>();
				appAllAttr.put("cluster", clsAttr);

				// Cluster rules go through replaceAppName, so service and /install/ rules keep the
				// source name.
				clsAttr.put("initRule", replaceAppName(clsPo.initRule.toString(), srcAppName, app.appName));
				clsAttr.put("installRule", replaceAppName(clsPo.installRule.toString(), srcAppName, app.appName));
				clsAttr.put("startRule", replaceAppName(clsPo.startRule.toString(), srcAppName, app.appName));
				clsAttr.put("configRule", replaceAppName(clsPo.configRule.toString(), srcAppName, app.appName));
				clsAttr.put("stopRule", replaceAppName(clsPo.stopRule.toString(), srcAppName, app.appName));
				clsAttr.put("checkRule", replaceAppName(clsPo.checkRule.toString(), srcAppName, app.appName));
				clsAttr.put("reInstallRule", replaceAppName(clsPo.reInstallRule.toString(), srcAppName, app.appName));

				// The config map is copied before edits, so the source cluster role keeps its own
				// entries. File names and contents are renamed as in the copy routines.
				if (clsPo.config != null) {
					Map<String, String> conf = new HashMap<>(clsPo.config);
					for (String fileName : new ArrayList<String>(conf.keySet())) {
						String cnt = conf.get(fileName);
						if (cnt.indexOf(srcAppName) >= 0) {
							cnt = cnt.replaceAll(srcAppName, app.appName);
						}
						Matcher m = imgTar.matcher(cnt);
						if (m.find()) {
							cnt = m.replaceAll("/" + srcAppName + "$1.tar");
						}

						String nfileName = fileName.replaceAll(srcAppName, app.appName);
						if (nfileName.equals(fileName)) {
							conf.put(fileName, cnt);
						} else {
							conf.remove(fileName);
							conf.put(nfileName, cnt);
						}
					}
					clsAttr.put("config", conf);
				}
				clsAttr.put("unClean", clsPo.unClean + "".replaceAll(srcAppName, app.appName));
				// Each entry of the unCleanConf list has the source name replaced, in a new list.
				if (clsPo.unCleanConf != null) {
					List<String> conf = new ArrayList<String>(clsPo.unCleanConf);
					for (int i = 0; i < conf.size(); i++) {
						conf.set(i, conf.get(i).replaceAll(srcAppName, app.appName));
					}
					clsAttr.put("unCleanConf", conf);
				}
				appAllAttr.put("insConfType", 3);
			}

		} else {
			// Role attributes for a cluster-level app go under cluster, with no separate app
			// section.
			appAllAttr.put("cluster", appAttr);
			appAllAttr.put("insConfType", 2);
		}

		DeployServlet.writeDeployLog(pushThread, "app " + app.appName + " insConfType=" +
				appAllAttr.get("insConfType"));

		// ~~~~~~~~~~~~~~~~~~~`扩容配置 start ~~~~~~~~~~~~~~~~~~~~
		UserAppExpandRolePO expPo = master.deployExec.clusterConfig.configAppExpandRoleMaps
				.get(srcAppName);

		// An expand role keyed by the source name adds an expand section with renamed rules and
		// config, and sets allowExpand.
		if (expPo != null) {
			Map<String, Object> expAttr = new HashMap<String, Object>();
			appAllAttr.put("expand", expAttr);

			expAttr.put("initRule",
					replaceAppName(expPo.initRule.toString(), srcAppName, app.appName));
			expAttr.put("installRule",
					replaceAppName(expPo.installRule.toString(), srcAppName, app.appName));
			expAttr.put("startRule",
					replaceAppName(expPo.startRule.toString(), srcAppName, app.appName));
			expAttr.put("configRule",
					replaceAppName(expPo.configRule.toString(), srcAppName, app.appName));
			expAttr.put("checkRule",
					replaceAppName(expPo.checkRule.toString(), srcAppName, app.appName));

			// haproxy gets no oldHostRule entry.
			if (!srcAppName.equals("haproxy"))
				expAttr.put("oldHostRule",
						replaceAppName(expPo.oldHostRule.toString(), srcAppName, app.appName));

			// Copies the expand config before renaming keys and contents, leaving the source
			// expand role unchanged.
			if (expPo.config != null) {
				Map<String, String> conf = new HashMap<>(expPo.config);
				for (String fileName : new ArrayList<String>(conf.keySet())) {
					String cnt = conf.get(fileName);
					if (cnt.indexOf(srcAppName) >= 0) {
						cnt = cnt.replaceAll(srcAppName, app.appName);
					}
					Matcher m = imgTar.matcher(cnt);
					if (m.find()) {
						cnt = m.replaceAll("/" + srcAppName + "$1.tar");
					}

					String nfileName = fileName.replaceAll(srcAppName, app.appName);
					if (nfileName.equals(fileName)) {
						conf.put(fileName, cnt);
					} else {
						conf.remove(fileName);
						conf.put(nfileName, cnt);
					}
				}
				expAttr.put("config", conf);
			}
			appAllAttr.put("allowExpand", "true");
		}

		DeployServlet.writeDeployLog(pushThread, "app " + app.appName + " allowExpand=" +
				appAllAttr.get("allowExpand"));

		//~~~~~~~~~~~~~~~~~~~ 升级配置 ~~~~~~~~~~~~~~~~~~~`
		UserAppUpgradRolePO upgrPo = master.deployExec.clusterConfig.configAppUpgradRoleMaps
				.get(srcAppName);

		// An upgrade role of the source adds an upgrad section with its version, type and renamed
		// rules, and sets allowUpgrade.
		if (upgrPo != null) {
			Map<String, Object> upgAttr = new HashMap<String, Object>();
			appAllAttr.put("upgrad", upgAttr);

			upgAttr.put("upgradeVersion", upgrPo.version);
			upgAttr.put("upgradType", upgrPo.upgradType);
			upgAttr.put("upgradRule",
					replaceAppName(upgrPo.upgradRule.toString(), srcAppName, app.appName));
			upgAttr.put("rollbackRule",
					replaceAppName(upgrPo.rollbackRule.toString(), srcAppName, app.appName));
			upgAttr.put("checkRule",
					replaceAppName(upgrPo.checkRule.toString(), srcAppName, app.appName));
			upgAttr.put("parallelUpgradRule",
					replaceAppName(upgrPo.parallelUpgradRule.toString(), srcAppName, app.appName));
			upgAttr.put("parallelRollbackRule",
					replaceAppName(upgrPo.parallelRollbackRule.toString(), srcAppName, app.appName));

			appAllAttr.put("allowUpgrade", "true");

		}

		DeployServlet.writeDeployLog(pushThread, "app " + app.appName + " allowUpgrade=" +
				appAllAttr.get("allowUpgrade"));
		// ~~~~~~~~~~~~~~~~~~~ 升级配置END ~~~~~~~~~~~~~~~~~~~`

		DeployServlet.writeDeployLog(pushThread, "being write appAttr to zk");
		// The whole map is written for the new app name in one update.
		DeployAppsZkTracker.updateToZk(app.appName, appAllAttr);
	}

	/**
	 * Builds package appName-version from the last listed version's package with an uploaded
	 * docker image swapped in. appName must be known to zkAppsTracker with at least one version,
	 * and that version's tarball must exist. The image is loaded, verified and optionally renamed,
	 * then saved into the unpacked folder in place of the old image file. Script versions are
	 * rewritten, the package and md5 are rebuilt, and a new version is added to the app.
	 */
	public static Object updatePackageImage(DaemonMaster master, Map<String, Object> params,
			final LogBufferPush pushThread) throws IOException {
		String imageFile = SysConfig.getMapValue(params, "imageFile", "");
		String imageNamePar = SysConfig.getMapValue(params, "imageName", "");
		String version = SysConfig.getMapValue(params, "version", "");
		String appName = SysConfig.getMapValue(params, "appName", "");
		String destImageName = SysConfig.getMapValue(params, "destImageName", ""); // 非必须参数默认为空
		// Every parameter used below in a shell command path or name is checked first;
		// destImageName is optional and an empty value passes.
		checkShellParam("imageFile", imageFile);
		checkShellParam("imageName", imageNamePar);
		checkShellParam("version", version);
		checkShellParam("destImageName", destImageName);

		AppRolePO app = master.zkAppsTracker.getAppPo(appName);

		// The app must come back from getAppPo and also be a key of appConfig; otherwise the final
		// ConfigException reports it missing.
		if (app != null && master.zkAppsTracker.appConfig.containsKey(appName)) {
			if (app.versions.size() == 0) {
				throw new ConfigException("app " + appName + " not exists version");
			}

			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
			// The package is built from the last entry of versions; new versions are kept ordered
			// with ArrayUtils.sortAppVersion when added below.
			String lastVersion = app.versions.get(app.versions.size() - 1);

			// For example, appName demo with lastVersion 1.0 gives <src>/demo/demo-1.0.tar.gz.
			String lastAppInsPackage = appSrcDir + "/" + appName +
					"/" + appName + "-" + lastVersion + ".tar.gz";

			if (!new File(lastAppInsPackage).exists())
				throw new ConfigException("params error: last version " +
						"install package not exists " + lastAppInsPackage);

			final SshClient.SshClientExec call = new SshClient.SshClientExec() {
				@Override
				public void call(String buf) {
					DeployServlet.writeDeployLog(pushThread, buf);
				}
			};

			// The upload is first treated as gzip and piped to docker load. If that fails, docker
			// load -i tries it as a plain tar, and a second failure deletes the upload and rejects
			// it as not a docker image.
			String command = "gunzip -c " + appSrcDir + "/" +
					imageFile + " |docker load ";

			DeployServlet.writeDeployLog(pushThread, "解压并导入镜像: " + command);
			int res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				command = "docker load -i " + appSrcDir + "/" + imageFile;
				DeployServlet.writeDeployLog(pushThread, "重新直接导入镜像: " + command);
				res = DeployExec.localExecCommand("root", call, 1800000, command);
				if (res != 0) {
					new File(appSrcDir + "/" + imageFile).delete();
					throw new ConfigException("镜像文件格式错误,不是有效的docker镜像文件");
				}
			}
			// The uploaded file is deleted once loaded.
			new File(appSrcDir + "/" + imageFile).delete();

			// grep exits nonzero unless docker images lists exactly imageName:version, so an
			// upload carrying another tag is rejected.
			command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'|grep \"" +
					imageNamePar + ":" + version + "\"";
			DeployServlet.writeDeployLog(pushThread, "查询导入的镜像: " + command);
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new ConfigException("上传的镜像文件导入后版本名称不符,不是" + imageNamePar + ":" + version);
			}

			// With a different destImageName, the image is retagged and the old tag removed; the
			// removal's result is not checked. All later steps use the new name.
			if (!destImageName.isEmpty() && !destImageName.equals(imageNamePar)) {
				command = "docker tag " + imageNamePar + ":" + version + " " + destImageName + ":" + version;
				DeployServlet.writeDeployLog(pushThread, "查询导入的镜像: " + command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new ConfigException("变更镜像名称失败: " + imageNamePar + ":" +
							version + " ==> " + destImageName + ":" + version);
				}

				command = "docker rmi -f " + imageNamePar + ":" + version;
				DeployServlet.writeDeployLog(pushThread, "删除老镜像标签: " + command);
				res = DeployExec.localExecCommand("root", call, command);

				imageNamePar = destImageName;
			}
			String imageName = imageNamePar;

			String destAppVerDir = appSrcDir + "/" + appName +
					"/" + appName + "-" + version;

			// A leftover folder for the target version is removed first; the command's result is
			// ignored.
			if (new File(destAppVerDir).exists()) {
				command = "rm -rf " + destAppVerDir;
				DeployServlet.writeDeployLog(pushThread, "目标目录存在. 先删除: " + command);
				res = DeployExec.localExecCommand("root", call, command);
			}
			// Unpacks the last package into the app folder, yielding appName-lastVersion.
			command = "tar xf " + lastAppInsPackage + " -C " + appSrcDir + "/" + appName + "/";
			DeployServlet.writeDeployLog(pushThread, "解压拷贝安装包: " + command);
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new ConfigException("解压拷贝安装包失败: " + command);
			}

			// When the version is unchanged, the unpacked folder is already destAppVerDir and no
			// move is needed.
			if (!lastVersion.equals(version)) {
				command = "mv " + appSrcDir + "/" + appName +
						"/" + appName + "-" + lastVersion + "   " + destAppVerDir + " ";
				DeployServlet.writeDeployLog(pushThread, "变更安装包目录: " + command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new ConfigException("变更安装包目录失败: " + command);
				}
			}

			// 查找需要覆盖的镜像文件
			File[] subTar = new File(destAppVerDir).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.matches(imageName + "[-_]" + lastVersion + ".tar(.gz)?"))
						return true;
					if (name.matches(appName + "[-_]" + lastVersion + ".tar(.gz)?"))
						return true;
					return false;
				}
			});

			// targz records whether any old image file was gzipped, so the new one is compressed
			// the same way.
			boolean targz = false;

			String imgTarFile = imageName + "-" + version + ".tar";

			// The new file name follows the old one's form. With imageName demo-img, appName demo,
			// lastVersion 1.0 and version 1.1, a file demo_1.0.tar.gz gives imgTarFile
			// demo_1.1.tar and sets targz. Without a match, the default stays demo-img-1.1.tar.
			for (File file : subTar) {
				boolean del = false;

				if (file.getName().matches(imageName + "-" + lastVersion + ".tar(.gz)?"))
					imgTarFile = imageName + "-" + version + ".tar";
				else if (file.getName().matches(appName + "_" + lastVersion + ".tar(.gz)?"))
					imgTarFile = appName + "_" + version + ".tar";

				if (file.getName().matches("((" + imageName + ")|(" + appName + "))[-_]" +
						lastVersion + ".tar.gz"))
					targz = true;

				// Every selected old image file is deleted, so only the new image remains.
				if (file.getName().matches("((" + imageName + ")|(" + appName + "))[-_]" +
						lastVersion + ".tar(.gz)?"))
					del = true;
				if (del) file.delete();
			}

			// Exports the loaded image into the version folder under the chosen file name.
			command = "cd " + destAppVerDir + "; docker save -o " + imgTarFile +
					" " + imageName + ":" + version;
			DeployServlet.writeDeployLog(pushThread, "导出镜像文件: " + command);
			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("导出镜像文件失败:" + command);
			}

			// gzip -f overwrites any existing .gz of the same name.
			if (targz) {
				command = "cd " + destAppVerDir + "; gzip -f " + imgTarFile;
				DeployServlet.writeDeployLog(pushThread, "压缩镜像文件: " + command);
				res = DeployExec.localExecCommand("root", call, 1800000, command);
				if (res != 0) {
					throw new IOException("压缩镜像文件失败:" + command);
				}
			}

			// The image is removed from the local docker store once saved; failure is ignored.
			command = "docker rmi -f " + imageName + ":" + version;
			DeployServlet.writeDeployLog(pushThread, "删除镜像: " + command);
			res = DeployExec.localExecCommand("root", call, command);

			// In every .sh containing lastVersion, sed replaces the first occurrence per line with
			// version. Both grep and sed read lastVersion as a regex, and the exit code is not
			// checked.
			command = "cd " + destAppVerDir +
					"; find ./ -name \"*.sh\" | xargs grep -n '" + lastVersion +
					"' 2>/dev/null | awk -F: '{print $1}'|sort|uniq" +
					"|xargs sed -i -e 's|" + lastVersion + "|" + version + "|' ";

			DeployServlet.writeDeployLog(pushThread, "更新脚本版本: " + command);
			res = DeployExec.localExecCommand("root", call, 30000, command);

			String destAppDir = appSrcDir + "/" + appName +
					"/";
			String destAppPackage = destAppDir + appName + "-" + version + ".tar.gz";

			// Any existing package for this version is deleted before repacking.
			if (new File(destAppPackage).exists())
				new File(destAppDir + appName + "-" + version + ".tar.gz").delete();

			// Packs appName-version from the app folder, matching the layout that the unpack step
			// above expects.
			command = "cd " + destAppDir + "; tar zcf " + appName + "-" +
					version + ".tar.gz " + appName + "-" + version + "  ";

			DeployServlet.writeDeployLog(pushThread, "压缩镜像文件: " + command);

			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("压缩镜像文件失败:" + command);
			}
			// Writes the md5 file for the new package; a failure aborts before the version is
			// registered.
			command = "cd " + destAppDir + "; md5sum " + appName +
					"-" + version + ".tar.gz > " + appName + "-" + version + ".tar.gz.md5";

			DeployServlet.writeDeployLog(pushThread, "生成 md5码: " + command);

			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("生成 md5码失败:" + command);
			}

			// The unpacked folder is removed whatever the exit code.
			DeployExec.localExecCommand("root", call, 100000, "rm -rf " + destAppVerDir);

			// When sync is enabled, a daemon HasThread calls syncAppPackage with the package and
			// its md5, and this method returns without waiting for it.
			if (master.zkAppGobalTracker.enableApprcSync()) {
				final String appPkgFile = destAppDir + "/" + appName + "-" + version + ".tar.gz";
				new HasThread() {
					@Override
					public void run() {
						master.zkAppGobalTracker.syncAppPackage(
								appPkgFile, appPkgFile + ".md5");
					}
				}.setDaemon(true).setName("syncAppPackage:" + appPkgFile)
						.start();
			}

			// A new version replaces any empty placeholder entry, is added and sorted, and the
			// role is written to zk with the result add success. Rebuilding an existing version
			// only returns update success.
			if (!app.versions.contains(version)) {
				app.versions.remove("");
				app.versions.add(version);
				ArrayUtils.sortAppVersion(app.versions);
				master.zkAppsTracker.updateToZk(app);
				return "add success";
			}
			// An existing version needs no zk update, because only the package files changed.
			return "update success";

		}
		throw new ConfigException("app " + appName + " not exists");
	}

	/**
	 * Follows the flow of updatePackageImage, but an uploaded archive is unpacked over the copied
	 * version folder instead of swapping an image.
	 */
	public static Object updatePackageAppsoft(DaemonMaster master, Map<String, Object> params,
			final LogBufferPush pushThread) throws IOException {
		String appFile = SysConfig.getMapValue(params, "appFile", "");
		String version = SysConfig.getMapValue(params, "version", "");
		String appName = SysConfig.getMapValue(params, "appName", "");
		// All three parameters go into shell commands below, so each is checked first.
		checkShellParam("appFile", appFile);
		checkShellParam("version", version);
		checkShellParam("appName", appName);

		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			@Override
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}
		};

		AppRolePO app = master.zkAppsTracker.getAppPo(appName);
		// The app must be in both getAppPo and appConfig, and must have at least one version.
		if (app != null && master.zkAppsTracker.appConfig.containsKey(appName)) {
			if (app.versions.size() == 0) {
				throw new ConfigException("app " + appName + " not exists version");
			}

			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
			String lastVersion = app.versions.get(app.versions.size() - 1);

			String lastAppInsPackage = appSrcDir + "/" + appName + "/" + appName + "-"
					+ lastVersion + ".tar.gz";

			if (!new File(lastAppInsPackage).exists()) throw new ConfigException(
					"params error: last version " +
							"install package not exists " + lastAppInsPackage);

			int res = 0;

			String command = "";

			// For example, appName demo with version 1.1 gives <src>/demo/demo-1.1.
			String destAppVerDir = appSrcDir + "/" + appName + "/" + appName +
					"-" + version;

			if (new File(destAppVerDir).exists()) {
				command = "rm -rf " + destAppVerDir;
				DeployServlet.writeDeployLog(pushThread, "目标目录存在. 先删除: " + command);
				res = DeployExec.localExecCommand("root", call, command);
			}
			// Unpacks the last package into the app folder, giving appName-lastVersion.
			command = "tar xf " + lastAppInsPackage + " -C " + appSrcDir + "/" + appName + "/";
			DeployServlet.writeDeployLog(pushThread, "解压拷贝安装包: " + command);
			res = DeployExec.localExecCommand("root", call, command);
			if (res != 0) {
				throw new ConfigException("解压拷贝安装包失败: " + command);
			}

			// The folder is renamed only when the version actually changes.
			if (!lastVersion.equals(version)) {
				command = "mv " + appSrcDir + "/" + appName + "/" + appName + "-" + lastVersion
						+ "   " + destAppVerDir + " ";
				DeployServlet.writeDeployLog(pushThread, "变更安装包目录: " + command);
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new ConfigException("变更安装包目录失败: " + command);
				}
			}

			// The upload is unpacked over the version folder, so its files replace same-named
			// ones.
			command = "tar xf " + appSrcDir + "/" + appFile + " -C " + destAppVerDir + "/";
			DeployServlet.writeDeployLog(pushThread, "解压程序到安装包目录下: " + command);
			res = DeployExec.localExecCommand("root", call, command);
			// The upload is deleted before its exit code is checked, so a failed unpack also
			// removes it.
			new File(appSrcDir + "/" + appFile).delete();
			if (res != 0) {
				throw new ConfigException("解压程序到安装包目录下失败: " + command);
			}

			// Rewrites lastVersion to version in every .sh that contains it; the result is
			// ignored.
			command = "cd " + destAppVerDir +
					"; find ./ -name \"*.sh\" | xargs grep -n '" + lastVersion +
					"' 2>/dev/null | awk -F: '{print $1}'|sort|uniq" +
					"|xargs sed -i -e 's|" + lastVersion + "|" + version + "|' ";

			DeployServlet.writeDeployLog(pushThread, "更新脚本版本: " + command);
			res = DeployExec.localExecCommand("root", call, 30000, command);

			String destAppDir = appSrcDir + "/" + appName + "/";
			if (new File(destAppDir + appName + "-" + version + ".tar.gz ").exists())
				new File(destAppDir + appName + "-" + version + ".tar.gz ").delete();
			// Repacks appName-version from the app folder into appName-version.tar.gz.
			command = "cd " + destAppDir + "; tar zcf " + appName + "-" + version + ".tar.gz "
					+ appName
					+ "-" + version + "  ";

			DeployServlet.writeDeployLog(pushThread, "压缩镜像文件: " + command);

			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("压缩镜像文件失败:" + command);
			}
			// Writes the md5 file; a failure aborts before the version is registered.
			command = "cd " + destAppDir + "; md5sum " + appName + "-" + version + ".tar.gz > "
					+ appName
					+ "-" + version + ".tar.gz.md5";

			DeployServlet.writeDeployLog(pushThread, "生成 md5码: " + command);

			res = DeployExec.localExecCommand("root", call, 1800000, command);
			if (res != 0) {
				throw new IOException("生成 md5码失败:" + command);
			}

			// The unpacked folder is removed without checking the command's result.
			DeployExec.localExecCommand("root", call, 100000, "rm -rf " + destAppVerDir);

			// When enabled, package sync runs on a daemon thread and is not awaited.
			if (master.zkAppGobalTracker.enableApprcSync()) {
				final String appPkgFile = destAppDir + "/" + appName + "-" + version + ".tar.gz";
				new HasThread() {
					@Override
					public void run() {
						master.zkAppGobalTracker.syncAppPackage(
								appPkgFile, appPkgFile + ".md5");
					}
				}.setDaemon(true).setName("syncAppPackage:" + appPkgFile)
						.start();
			}

			// A new version is added, sorted and pushed to zk with the result add success; an
			// existing one returns update success.
			if (!app.versions.contains(version)) {
				app.versions.remove("");
				app.versions.add(version);
				ArrayUtils.sortAppVersion(app.versions);
				master.zkAppsTracker.updateToZk(app);
				return "add success";
			}
			return "update success";
		}
		throw new ConfigException("app " + appName + " not exists");
	}

}
