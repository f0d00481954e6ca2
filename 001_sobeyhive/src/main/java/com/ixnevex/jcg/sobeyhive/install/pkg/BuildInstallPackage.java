/*
 * Turns a deployment request into an installable application package and its cluster
 * configuration. buildInstallPackage hands Docker and Swarm builds to their builder classes,
 * refreshes the app tracker under the shared lock, and then removes the staging directory and the
 * uploaded SQL and Mongo files whether the build succeeded or failed. Helper methods generate bash
 * scripts (cluster loops, health checks, template copies) and rewrite `docker run` argument
 * strings into docker or swarm service arguments, using the option tables indexed in the static
 * block. The config methods validate app definition maps, fill role objects, and push the result
 * to ZooKeeper and the port tracker.
 */
package com.ixnevex.jcg.sobeyhive.install.pkg;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.CommandPo;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.ArrayUtils;
import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the class is used as a library of build steps and carries no
 * per-instance state; the nested writer is its only instantiable type.
 */
public class BuildInstallPackage {
    /**
     * Chooses which port flag removeDockerPortParams strips: true strips "--publish", false strips
     * "--port". The field is public and mutable, so a change affects every later call from any
     * thread.
     */
    public static boolean swarmPortUsePublish = true;
    /**
     * Options that convertDockerRunParamToSwarmService passes through unchanged when no dedicated
     * branch handles them; each listed option is copied together with the token that follows it as
     * its value.
     */
    public static String[] swarmServiceParams = { "--constraint", // 服务部署约束条件
            "--container-label", // 容器标签
            "--dns-option", "--dns-search", "--endpoint-mode", // swarm 外部访问模式: dnsrr-负载均衡, vip-虚拟网络接口
            "--env-file", // 环境参数文件
            "--group", "--health-cmd", "--health-interval", "--health-retries", "--health-timeout", "--host", // 服务部署到指定主机
            "--label", // 标签
            "--limit-cpu", // 容器CPU上限
            "--limit-memory", // 容器内存上限
            "--log-driver", // 日志驱动器
            "--log-opt", // 日志驱动器参数
            "--mode", // 容器模式: replicated(复制模式), global(全局模式)
            "--network", // docker swarm 网络
            "--no-healthcheck",// 禁止健康检查
            "--publish", // 端口发布
            "--replicas", "--reserve-cpu", "--reserve-memory", "--restart-condition", "--restart-delay", "--restart-max-attempts", "--restart-window", "--secret", "--stop-grace-period", "--update-delay", "--update-failure-action", "--update-max-failure-ratio", "--update-monitor", "--update-parallelism", "--with-registry-auth", "--workdir",// 容器工作目录
    };

    /**
     * Options that convertDockerRunParam passes through unchanged in its final fallback branch,
     * again copied together with the next token as the value.
     */
    public static String[] dockerServiceParams = { "--blkio-weight", "--blkio-weight-device",
            "--cap-add", "--cap-drop", "--cgroup-parent", "--cidfile", "--cpu-period", "--cpu-quota", "--cpu-rt-period", "--cpu-rt-runtime", "--cpu-shares", "--cpuset-cpus", "--cpuset-mems", "--credentialspec", "--device", "--device-read-bps", "--device-read-iops", "--device-write-bps", "--device-write-iops",
            "--disable-content-trust", "--dns-option", "--dns-search", "--entrypoint", "--env-file", "--expose", "--group-add", "--health-cmd", "--health-interval", "--health-retries", "--health-timeout", "--hostname", "--init", "--init-path", "--interactive", "--io-maxbandwidth", "--io-maxiops", "--ip", "--ip6", "--ipc",
            "--isolation", "--kernel-memory", "--label", "--label-file", "--link", "--link-local-ip", "--log-driver", "--log-opt", "--mac-address", "--memory-reservation", "--memory-swap", "--memory-swappiness", "--mount", "--network-alias", "--no-healthcheck", "--oom-kill-disable", "--oom-score-adj",
            "--pids-limit", "--privileged", "--publish", // 端口发布
            "--publish-all", "--read-only", "--restart", "--runtime", "--security-opt", "--shm-size", "--sig-proxy", "--stop-signal", "--stop-timeout", "--sysctl", "--ulimit", "--uts", "--workdir"// 容器工作目录
    };

    /**
     * Read once from SysConfig when the class is initialised, so a later change to the configured
     * share root is not seen through this field unless it is reassigned.
     */
    public static String shareRootPath = SysConfig.getShareRootPath();
    // 值为参数在数组中的下标
    public static Map<String, Integer> swarmServiceParamsMap = new HashMap<String, Integer>();
    /**
     * Only key membership is tested by the converters in this class; the stored index is not read
     * here.
     */
    public static Map<String, Integer> dockerServiceParamsMap = new HashMap<String, Integer>();
    static {
        // Fills both lookup maps from the arrays at class load; if an option were listed twice,
        // the map would keep the index of its last occurrence.
        for (int i = 0; i < swarmServiceParams.length; i++) {
            swarmServiceParamsMap.put(swarmServiceParams[i], i);
        }
        for (int i = 0; i < dockerServiceParams.length; i++) {
            dockerServiceParamsMap.put(dockerServiceParams[i], i);
        }
    }

    /**
     * Shared lock that buildInstallPackage holds around the tracker refresh, so concurrent package
     * builds refresh app configuration one at a time.
     */
    public static Object metux = new Object();

    /**
     * Builds the package for one app, then cleans up the build inputs. Only "dockerService" and
     * "swarmService" trigger a builder; any other appType builds nothing but still refreshes the
     * tracker and runs the cleanup. Any failure is logged, cleaned up and rethrown unchanged. The
     * Throwable rethrow compiles because the try body can only throw IOException or unchecked
     * exceptions, which Java's precise rethrow allows.
     */
    public static void buildInstallPackage(DaemonMaster master, String appName, String appType, Map<String, Object> params, LogBufferPush pushThread) throws IOException {
        DeployServlet.writeDeployLog(pushThread, "beging to build " + appType + " with " + appName);
        // Both lists hold paths relative to appSrcDir; those files are deleted after the build on
        // both the success and the failure path.
        List<String> mysqlfile = SysConfig.getMapValue(params, "mysqlFile");
        List<String> mongofile = SysConfig.getMapValue(params, "mongoFile");
        Map<String, String> configFiles = SysConfig.getMapValue(params, "configFiles");
        List<String> listd = SysConfig.getMapValue(params, "dependAppRoles");
        // An empty string means no image file was uploaded, which skips the image deletion and the
        // failure-path image handling.
        String imageFile = SysConfig.getMapValue(params, "imageFile", "");
        String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        String version = SysConfig.getMapValue(params, "version", "");
        String appDir = appSrcDir + "/" + appName;
        // Example: appSrcDir "/data/src", appName "web" and version "1.2" give appDir
        // "/data/src/web" and the staging directory "/data/src/web/web-1.2", which is removed at
        // the end.
        String appVerDir = appDir + "/" + appName + "-" + version;
        try {
            // The inner try only logs the failure with the full params map and rethrows it; the
            // outer catch performs the cleanup, so the logging happens before any files are
            // removed.
            try {
                long stime = System.currentTimeMillis();
                if (appType.equals("dockerService")) {
                    BuildInstallPackageDocker.buildDockerInstallPackage(master, appName, params, pushThread);
                } else if (appType.equals("swarmService")) {
                    BuildInstallPackageSwarm.buildSwarmInstallPackage(master, appName, params, pushThread);
                }
                // After a successful build the uploaded image is deleted, unless its relative path
                // is exactly the package's own archive name; with the example above,
                // "web/web-1.2.tar.gz" is kept and any other name is removed.
                if (!imageFile.isEmpty() && !imageFile.equals(appName + "/" + appName + "-" + version + ".tar.gz")) {
                    if (new File(appSrcDir + "/" + imageFile).exists()) {
                        new File(appSrcDir + "/" + imageFile).delete();
                    }
                }
                // Whole seconds are used because integer division truncates, so a build that took
                // 2999 ms is logged as 0s and one that took 3500 ms as 3s.
                DeployServlet.writeDeployLog(pushThread, "生成应用" + appName + "安装包用时:" + (System.currentTimeMillis() - stime) / 1000 + "s");
                // The refresh runs only after the builder has finished, so the tracker reads the
                // configuration that the build just produced.
                synchronized (metux) {
                    master.zkAppsTracker.refreshAppConfigZkTracker(appName);
                }
            } catch (Throwable e) {
                LogUtils.error("build install package failed from image file:" + imageFile, e);
                LogUtils.error("params=\n" + params);
                if (!imageFile.isEmpty()) {
                    new File(appSrcDir + "/" + imageFile).exists();
                }
                throw e;
            }
        } catch (Throwable e) {
            if (new File(appVerDir).exists()) {
                // The directory is removed through a root shell `rm -rf` because File.delete only
                // removes empty directories, and the staging tree holds build output.
                DeployExec.localExecCommand("root", null, "rm -rf " + appVerDir);
            }
            // A null or empty list is simply skipped; each listed file is deleted only if it still
            // exists.
            if (mysqlfile != null && !mysqlfile.isEmpty()) {
                for (String sqlFile : mysqlfile) {
                    if (new File(appSrcDir + "/" + sqlFile).exists()) {
                        new File(appSrcDir + "/" + sqlFile).delete();
                    }
                }
            }
            if (mongofile != null && !mongofile.isEmpty()) {
                for (String sqlFile : mongofile) {
                    if (new File(appSrcDir + "/" + sqlFile).exists()) {
                        new File(appSrcDir + "/" + sqlFile).delete();
                    }
                }
            }
            throw e;
        }
        // The same cleanup repeats on the success path, so the staging directory and the uploaded
        // SQL and Mongo files are removed whether the build succeeds or fails.
        if (new File(appVerDir).exists()) {
            DeployExec.localExecCommand("root", null, "rm -rf " + appVerDir);
        }
        if (mysqlfile != null && !mysqlfile.isEmpty()) {
            for (String sqlFile : mysqlfile) {
                if (new File(appSrcDir + "/" + sqlFile).exists()) {
                    new File(appSrcDir + "/" + sqlFile).delete();
                }
            }
        }
        if (mongofile != null && !mongofile.isEmpty()) {
            for (String sqlFile : mongofile) {
                if (new File(appSrcDir + "/" + sqlFile).exists()) {
                    new File(appSrcDir + "/" + sqlFile).delete();
                }
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen), so the shell reads the value as one literal word. Example:
     * it's becomes 'it'\''s'.
     */
    public static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Rejects any file outside appSrcDir. Both paths are normalised first, so ".." segments are
     * resolved, and Path.startsWith compares whole name elements, so "/src2/x" does not count as
     * inside "/src". normalize does not resolve a relative path against the working directory, so
     * both paths must be given in the same form (both absolute or both relative).
     */
    static void checkInSrcDir(String appSrcDir, File f) throws IOException {
        if (!f.toPath().normalize().startsWith(new File(appSrcDir).toPath().normalize())) {
            throw new IOException("文件路径错误:" + f);
        }
    }

    /**
     * Copies a shell template to destFile line by line. "#desc:" lines are replaced by a fixed
     * marker. In every other line, ${APPNAME} becomes the upper-cased name, ${APP_NAME} becomes
     * the name as given, and then each macs entry is applied. readLine strips CR and LF, and
     * ShellBufferedWriter adds "\n", so a template with Windows line endings comes out with Unix
     * line endings.
     */
    public static void buildAppShellWithTemplShellFile(String srcFile, String destFile, String appName, Map<String, String> macs) throws IOException {
        String APPNAME = appName.toUpperCase();
        ShellBufferedWriter w = null;
        BufferedReader r = null;
        try {
            // The output is ASCII-encoded; OutputStreamWriter replaces characters that ASCII
            // cannot represent with '?', so non-ASCII text in the template does not survive the
            // copy.
            w = new ShellBufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile), "ASCII"));
            // The reader uses whatever encoding FileExpand.parseFileCode reports for the source,
            // so the template can be in a different encoding from the ASCII output.
            String code = FileExpand.parseFileCode(srcFile, "ASCII");
            r = FileExpand.getFileBufferedReader(srcFile, code);
            String line = null;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#desc:")) {
                    line = "#desc:installer auto build ";
                } else {
                    line = line.replaceAll("\\$\\{APPNAME\\}", APPNAME);// docketImageTag=${APPNAME};
                    line = line.replaceAll("\\$\\{APP_NAME\\}", appName);
                    if (macs != null && !macs.isEmpty()) {
                        for (String mac : macs.keySet()) {
                            // Each key is used as a regular expression and each value literally,
                            // because quoteReplacement escapes $ and \ in the value. A key holding
                            // regex characters such as "${PORT}" must be escaped by the caller.
                            // Keys are applied in the map's iteration order, so one replacement's
                            // output can be rewritten by a later key.
                            line = line.replaceAll(mac, Matcher.quoteReplacement(macs.get(mac)));
                        }
                    }
                }
                w.write(line);
            }
            // Closing the writer flushes the buffered lines to disk; the fields are then nulled so
            // the closing code in the catch block does not act on them again.
            ToolUtil.close(w);
            ToolUtil.close(r);
            w = null;
            r = null;
        } catch (IOException e) {
            ToolUtil.close(w);
            ToolUtil.close(r);
            // The IOException is wrapped with both file paths so the log shows which template copy
            // failed.
            throw new IOException("Failed to copy file:" + srcFile + " = > " + destFile, e);
        }
    }

    /**
     * Writes sbin/<type>_<appName>_cluster.sh under the staging directory. The script loops over
     * the hosts listed in $<APPNAME>_HOME/conf/servers and, over ssh, runs the per-host script
     * sbin/<type>_<appName>.sh on each one, pausing 3 seconds between hosts. Example: type "start"
     * and appName "web" produce start_web_cluster.sh, which runs ${WEB_HOME}/sbin/start_web.sh on
     * each host and finally prints "web Cluster started!".
     */
    public static void buildAppClusterCmdShell(LogBufferPush pushThread, SshClient.SshClientExec call, File appVerDir, String appName, String type) throws IOException {
        // ${type}_${appName}_cluster.sh
        String sbinDir = appVerDir + "/sbin";
        // A failure to create the sbin directory is reported as an IOException before any file is
        // opened.
        if (!new File(sbinDir).exists()) {
            if (!new File(sbinDir).mkdirs()) {
                throw new IOException("创建目录失败:" + sbinDir);
            }
        }
        ShellBufferedWriter w = null;
        String startShell = sbinDir + "/" + type + "_" + appName + "_cluster.sh";
        DeployServlet.writeDeployLog(pushThread, "开始生成集群" + type + "脚本：" + startShell);
        try {
            w = new ShellBufferedWriter(new OutputStreamWriter(new FileOutputStream(startShell), "ASCII"));
            w.write("#!/bin/bash");
            w.write("#desc: installer auto build");
            w.write("bin=`dirname \"${BASH_SOURCE-$0}\"`");
            w.write("bin=`cd \"$bin\">/dev/null; pwd`");
            w.write("cd $bin");
            // The host list is read from the home variable on the machine where the script runs.
            w.write("for host in `cat $" + appName.toUpperCase() + "_HOME/conf/servers` ; do ");
            w.write("\techo \"" + type + " " + appName + " on  $host  \"");
            // ${APPNAME_HOME} sits inside double quotes in the generated script, so bash expands
            // it locally before ssh sends the command; each remote host must therefore use the
            // same home path as the machine running the script.
            w.write("\tssh  ${host} \"${" + appName.toUpperCase() + "_HOME}/sbin/" + type + "_" + appName + ".sh\"");
            w.write("\tsleep 3");
            w.write("done");
            w.write("echo \"" + appName + " Cluster " + type + "ed!\"");
            w.close();
            w = null;
        } catch (Throwable e) {
            if (w != null) {
                w.close();
                w = null;
            }
            DeployServlet.writeDeployLog(pushThread, "生成集群" + type + "脚本异常： cat " + startShell);
            DeployExec.localExecCommand("root", call, "cat " + startShell);
            appVerDir.delete();
            throw new IOException("生成集群" + type + "脚本异常：" + startShell, e);
        }
    }

    /**
     * A BufferedWriter whose write(String) ends every call with "\n", so each call writes one
     * complete Unix line whatever the platform's line separator. Only the String overload is
     * changed; writing chars or char arrays adds no newline.
     */
    public static class ShellBufferedWriter extends BufferedWriter {
        public ShellBufferedWriter(Writer out) {
            super(out);
        }

        @Override
        public void write(String str) throws IOException {
            // super.write(String) goes through Writer.write(String), which calls the (String, int,
            // int) overload, so it does not recurse into this override.
            super.write(str);
            super.write("\n");
        }
    }

    /**
     * Validates and normalises the app definition with tryParseMapToPO, which throws
     * ConfigException before anything is stored. It then stores the map in ZooKeeper, refreshes
     * this app's tracker, and finally registers the listening ports with defaults filled in. Each
     * value in "portInfo" must itself be a Map, because it is cast without a check. Example: an
     * entry {} for appName "web" becomes name=web, appName=web, mode=tcp and desc "web服务端口".
     */
    public static void checkAndUpdateAppConfig(DaemonMaster master, String appName, Map<String, Object> appAttr) throws IOException {
        tryParseMapToPO(master, appName, appAttr);
        DeployAppsZkTracker.updateToZk(appName, appAttr);
        master.zkAppsTracker.refreshAppConfigZkTracker(appName);
        // A missing or empty portInfo skips port registration entirely, while the ZooKeeper update
        // above still happens.
        Map<String, Object> portInfo = (Map<String, Object>) appAttr.get("portInfo");
        // 更新监听端口信息
        if (portInfo != null && !portInfo.isEmpty()) {
            // Only keys that are absent are filled, so values the caller supplied are kept as they
            // are.
            for (String port : portInfo.keySet()) {
                Map<String, Object> portfo = (Map<String, Object>) portInfo.get(port);
                if (!portfo.containsKey("name"))
                    portfo.put("name", appName);
                if (!portfo.containsKey("appName"))
                    portfo.put("appName", appName);
                if (!portfo.containsKey("mode"))
                    portfo.put("mode", "tcp");
                if (!portfo.containsKey("desc"))
                    portfo.put("desc", appName + "服务端口");
            }
            master.zkPortInfoTracker.addListenPorts(portInfo);
        }
    }

    /**
     * Returns the values after each "--publish" only. The short "-p" form and the
     * "--publish=80:80" form are not matched, so callers should pass arguments that have already
     * been converted.
     */
    public static List<String> getDockerPortRunParms(String runParams) {
        return pasreDockerParams(runParams, "--publish");
    }

    /**
     * Collects the token after each occurrence of name. The trailing space lets the lazy group end
     * at the last token. Example: "--publish 80:80 --env A=1 --publish 443:443" gives ["80:80",
     * "443:443"]. name is used as a regex and single spaces are assumed: with two spaces after the
     * flag, the lazy group matches an empty string and the real value is lost.
     */
    public static List<String> pasreDockerParams(String params, String name) {
        String par = params.trim() + " ";
        Pattern pa = Pattern.compile(name + " (.*?) ");// --publish 3012:3012
        Matcher m = pa.matcher(par);
        List<String> res = new ArrayList<String>();
        while (m.find()) {
            res.add(m.group(1));
        }
        return res;
    }

    /**
     * Removes every "name value" pair and rescans until none is left. String.replace removes all
     * literal copies of the matched text at once. The text around a removed pair keeps its spaces:
     * "--env A=1 --publish 80:80 --env B=2" becomes "--env A=1  --env B=2", with two spaces in the
     * middle. A pair at either end is removed cleanly by the final trim.
     */
    public static String removeDockerParams(String params, String name) {
        String par = params.trim() + " ";
        Pattern pa = Pattern.compile("(" + name + " .*?) ");// --publish 3012:3012
        Matcher m = pa.matcher(par);
        while (m.find()) {
            par = par.replace(m.group(1), "");
            // A new matcher is needed because the old one is bound to the previous string. The
            // loop ends because each match contains name, so every pass makes par strictly
            // shorter.
            m = pa.matcher(par);
        }
        return par.trim();
    }

    /**
     * Which flag is removed depends on the shared swarmPortUsePublish switch, not on the text of
     * runParams.
     */
    public static String removeDockerPortParams(String runParams) {
        // --publish 80:80 --env PROXY_SERVICE_TAG="haproxy_docker"
        return swarmPortUsePublish ? removeDockerParams(runParams, "--publish") : removeDockerParams(runParams, "--port");
    }

    /**
     * Drops CR, turns LF into a space, then collapses runs of spaces until none are doubled. After
     * trim the string cannot start with a space, so a check for an index above 0 finds every
     * remaining pair. Example: "-v /a:/a \\\r\n  -p 80:80" becomes "-v /a:/a \ -p 80:80"; the lone
     * backslash token matches no converter branch and is dropped. Tabs are not normalised.
     */
    public static String replaceSpace(String params) {
        params = params.replaceAll("\\\r", "").trim();// \r\n
        params = params.replaceAll("\\\n", " ").trim();// convert '\n' to ' '
        while (params.indexOf("  ") > 0) {
            params = params.replaceAll("  ", " ");// clear more than one space
        }
        return params;
    }

    /**
     * Matches only a bind-mount specification and captures src and dst. dst is greedy to the end
     * of the string, so any further options such as ",readonly" become part of dst.
     */
    public static Pattern mpat = Pattern.compile("type=bind,src=(.*?),dst=(.*)");

    /**
     * Normalises whitespace first, because the converter splits on single spaces and an empty
     * token from a doubled space would shift which token is read as a flag's value.
     */
    public static String convertDockerRunParam(String params) {
        // -v /opt/sync_data/log:/opt/sync_data/log \
        String[] pas = replaceSpace(params).split(" ");
        return convertDockerRunParam(pas);
    }

    /**
     * Rewrites docker run and service arguments into docker run form. Volumes become "--volume
     * src:dst", bind mounts are turned back into volumes, memory and cpu options become "--memory"
     * and "--cpus", and "--host" becomes "--add-host". Other whitelisted options pass through, and
     * unknown tokens (including the image name) are dropped. The result starts with a space.
     * Example: "-v /d:/d -p 80:80 --limit-cpu 2" gives " --volume /d:/d --publish 80:80 --cpus 2".
     * A value flag given as the last token makes runPars[i] throw ArrayIndexOutOfBoundsException.
     */
    private static String convertDockerRunParam(String[] runPars) {
        int count = runPars.length;
        String servicePars = "";
        String val = "";
        String[] vals = null;
        for (int i = 0; i < count; i++) {
            String type = runPars[i];
            if (type.equals("-v") || type.equals("--volume")) {
                i++;
                // Only the first two colon-separated parts are kept, so "/d:/d:ro" loses ":ro"; a
                // value without a colon makes vals[1] throw ArrayIndexOutOfBoundsException.
                vals = runPars[i].split(":");
                servicePars += " --volume " + vals[0] + ":" + vals[1];
            } else if (type.startsWith("--volume=")) {
                val = type.replace("--volume=", "");
                vals = val.split(":");
                servicePars += " --volume " + vals[0] + ":" + vals[1];
            } else if (type.equals("--mount")) {
                i++;
                // A --mount that is not the plain bind form is kept unchanged as --mount, while a
                // bind mount is rewritten as a --volume pair.
                Matcher m = mpat.matcher(runPars[i]);
                if (!m.matches()) {
                    servicePars += " --mount " + runPars[i];
                } else {
                    servicePars += " --volume " + m.group(1) + ":" + m.group(2);
                }

            } else if (type.equals("--dns")) {
                i++;
                servicePars += " " + type + " " + runPars[i];
            } else if (type.equals("-p") || type.equals("--port") || type.equals("--publish")) {
                i++;
                servicePars += " --publish " + runPars[i];
            } else if (type.equals("-e") || type.equals("--env")) {
                i++;
                // 属性值的空格在调用命令行时已经处理了，这里应该是不需再次处理了
                servicePars += " --env " + runPars[i];
            } else if (type.equals("-m") || type.equals("--memory") || type.equals("--limit-memory")) {
                i++;
                servicePars += " --memory " + runPars[i];
            } else if (type.startsWith("--memory=")) {
                val = type.replace("--memory=", "");
                servicePars += " --memory " + val ;
            } else if (type.startsWith("--limit-memory=")) {
                val = type.replace("--limit-memory=", "");
                servicePars += " --memory " + val ;
            } else if (type.equals("-c") || type.equals("--cpus") || type.equals("--limit-cpu")) {
                i++;
                // Convert.toInt falls back to 0 here, so any value that does not yield a positive
                // int after conversion is left out of the output rather than passed on.
                int cpus = Convert.toInt(runPars[i], 0);
                if (cpus > 0) {
                    servicePars += " --cpus " + cpus;
                }
            } else if (type.startsWith("--limit-cpu=")) {
                val = type.replace("--limit-cpu=", "");
                int cpus = Convert.toInt(val, 0);
                if (cpus > 0) {
                    servicePars += " --cpus " + cpus;
                }
            } else if (type.startsWith("--cpus=")) {
                val = type.replace("--cpus=", "");
                int cpus = Convert.toInt(val, 0);
                if (cpus > 0) {
                    servicePars += " --cpus " + cpus;
                }
            }

            else if (type.equals("--net") || type.equals("--network")) {
                i++;
                servicePars += " --network " + runPars[i];
            } else if (type.startsWith("--net=") || type.startsWith("--network=")) {
                // Both prefixes are removed in turn; a token only ever has one of them, so the
                // second replace changes nothing.
                val = type.replace("--net=", "");
                val = val.replace("--network=", "");
                servicePars += " --network " + val;
            } else if (type.equals("-u") || type.equals("--user")) {
                i++;
                servicePars += " --user " + runPars[i];
            } else if (type.startsWith("-u=") || type.startsWith("--user=")) {
                // "--user=" does not contain the text "-u=", so removing the short prefix first
                // cannot damage a long-form token.
                val = type.replace("-u=", "");
                val = val.replace("--user=", "");
                servicePars += " --user " + val;
            } else if (type.startsWith("--add-host=")) {
                val = type.replace("--add-host=", "");
                servicePars += " --add-host " + val;
            } else if (type.equals("--add-host") || type.equals("--host")) {
                i++;
                servicePars += " --add-host " + runPars[i];
            } else if (type.startsWith("--dns=")) {
                val = type.replace("--dns=", "");
                servicePars += " --dns " + val;
            } else if (dockerServiceParamsMap.containsKey(type)) {
                i++;
                servicePars += " " + type + " " + runPars[i];
            }

        }
        return servicePars;
    }

    /**
     * Applies the same whitespace normalisation as convertDockerRunParam, so that doubled spaces
     * do not produce empty tokens.
     */
    public static String convertDockerRunParamToSwarmService(String params) throws ConfigException {
        // -v /opt/sync_data/log:/opt/sync_data/log \
        String[] pas = replaceSpace(params).split(" ");
        return convertDockerRunParamToSwarmService(pas);
    }

    /**
     * Rewrites docker run arguments into `docker service create` form. Volumes become bind mounts,
     * "-m" and "--memory" become "--limit-memory", "--cpus" becomes "--limit-cpu", and
     * "--add-host" becomes "--host"; "--name" passes through. Example: "-v /d:/d -m 512m --cpus 2"
     * gives " --mount type=bind,src=/d,dst=/d --limit-memory 512m --limit-cpu 2". A --mount value
     * that is not the plain bind form throws ConfigException.
     */
    public static String convertDockerRunParamToSwarmService(String[] runPars) throws ConfigException {
        int count = runPars.length;
        String servicePars = "";
        String val = "";
        String[] vals = null;
        for (int i = 0; i < count; i++) {
            String type = runPars[i];
            if (type.equals("-v") || type.equals("--volume")) {
                i++;
                vals = runPars[i].split(":");
                servicePars += " --mount type=bind,src=" + vals[0] + ",dst=" + vals[1];
            } else if (type.startsWith("--volume=")) {
                val = type.replace("--volume=", "");
                vals = val.split(":");
                servicePars += " --mount type=bind,src=" + vals[0] + ",dst=" + vals[1];
            } else if (type.equals("--mount") || type.equals("--name") || type.equals("--limit-memory") || type.equals("--dns")) {
                i++;
                if (type.equals("--mount") && !mpat.matcher(runPars[i]).matches()) {
                    throw new ConfigException("Parameter format error: --mount " + runPars[i]);
                }
                servicePars += " " + type + " " + runPars[i];
            } else if (type.equals("-p") || type.equals("--port") || type.equals("--publish")) {
                i++;
                servicePars += " --publish " + runPars[i];
            } else if (type.equals("-e") || type.equals("--env")) {
                i++;
                // 属性值的空格在调用命令行时已经处理了，这里应该是不需再次处理了
                servicePars += " --env " + runPars[i];
            } else if (type.equals("-m") || type.equals("--memory")) {
                i++;
                servicePars += " --limit-memory " + runPars[i];
            } else if (type.startsWith("--memory=")) {
                val = type.replace("--memory=", "");
                servicePars += " --limit-memory " + val;
            } else if (type.equals("--cpus")) {
                i++;
                int cpus = Convert.toInt(runPars[i], 0);
                if (cpus > 0) {
                    servicePars += " --limit-cpu " + cpus;
                }
            } else if (type.startsWith("--cpus=")) {
                val = type.replace("--cpus=", "");
                int cpus = Convert.toInt(val, 0);
                if (cpus > 0) {
                    servicePars += " --limit-cpu " + cpus;
                }
            } else if (type.equals("--net") || type.equals("--network")) {
                i++;
                servicePars += " --network " + runPars[i];
            } else if (type.startsWith("--net=") || type.startsWith("--network=")) {
                val = type.replace("--net=", "");
                val = val.replace("--network=", "");
                servicePars += " --network " + val;
            } else if (type.equals("-u") || type.equals("--user")) {
                i++;
                servicePars += " --user " + runPars[i];
            } else if (type.startsWith("-u=") || type.startsWith("--user=")) {
                val = type.replace("-u=", "");
                val = val.replace("--user=", "");
                servicePars += " --user " + val;
            } else if (type.startsWith("--add-host=")) {
                val = type.replace("--add-host=", "");
                servicePars += " --host " + val;
            } else if (type.equals("--add-host")) {
                i++;
                servicePars += " --host " + runPars[i];
            } else if (type.startsWith("--dns=")) {
                val = type.replace("--dns=", "");
                servicePars += " --dns " + val;
            } else if (swarmServiceParamsMap.containsKey(type)) {
                i++;
                servicePars += " " + type + " " + runPars[i];
            }
        }
        return servicePars;
    }

    /**
     * Writes sbin/check_<appName>.sh only when "busCheckConf" is present and records its command
     * in params under "busCheckShell". buildInstallConfigToZK reads that entry as the check rule,
     * so this method has to run before it; otherwise the check rule stays empty.
     */
    public static void buildBusCheckShell(LogBufferPush pushThread, SshClient.SshClientExec call, File appVerDir, String appName, Map<String, Object> params) throws IOException {
        Map<String, Object> checkConf = (Map<String, Object>) params.get("busCheckConf");
        if (checkConf == null) {
            return;
        }
        // The doubled separator in the path string is collapsed when File normalises the path, so
        // the directory is simply appVerDir/sbin.
        if (!new File(appVerDir + File.separator + "/sbin").exists()) {
            new File(appVerDir + File.separator + "/sbin").mkdirs();
        }
        String checkShellName = appVerDir + File.separator + "/sbin/check_" + appName + ".sh";
        ShellBufferedWriter w = null;
        File checkShell = new File(checkShellName);
        try {
            w = new ShellBufferedWriter(new OutputStreamWriter(new FileOutputStream(checkShell), "ASCII"));
            w.write(buildBusCheckShell(params));
            // The argument 30 becomes the script's waitTimes. The script then sleeps 10 s first
            // and makes up to 30 checks 5 s apart, about 155 s of sleeping at most.
            params.put("busCheckShell", "${APP_HOME}/sbin/check_" + appName + ".sh 30");
            w.close();
            w = null;
            DeployServlet.writeDeployLog(pushThread, "cat " + checkShell);
            DeployExec.localExecCommand("root", call, "cat " + checkShell);
        } catch (Throwable e) {
            if (w != null) {
                w.close();
                w = null;
            }
            DeployServlet.writeDeployLog(pushThread, "cat " + checkShell);
            DeployExec.localExecCommand("root", call, "cat " + checkShell);
            // As in the cluster script builder, File.delete removes the staging directory only if
            // it is empty.
            appVerDir.delete();
            throw new IOException("generate install script exception：" + checkShell, e);
        }
    }

    /**
     * Builds the health-check script text. Its optional first argument sets how many attempts to
     * make (default 1), and a value above 1 adds a 10 s warm-up wait. The script exits 0 on the
     * first successful check and 1 if every attempt fails. For a protocol other than tcp, http or
     * https, no check is emitted, so checkStatus stays empty and the script always exits 1.
     */
    public static String buildBusCheckShell(Map<String, Object> params) {
        Map<String, Object> checkConf = (Map<String, Object>) params.get("busCheckConf");
        if (checkConf == null) {
            return "";
        }
        // Defaults: the tcp protocol, port 0, URL "/" and no key, in which case the http checks
        // test the response length instead of its content.
        String checkProtocol = Convert.toString(checkConf.get("checkProtocol"), "tcp");// tcp|http|https
        int checkPort = Convert.toInt(checkConf.get("checkPort"), 0);
        String checkUrl = Convert.toString(checkConf.get("checkUrl"), "/");
        String checkKey = Convert.toString(checkConf.get("checkKey"), "");
        StringBuffer w = new StringBuffer();
        w.append("#!/bin/bash");
        w.append("\n#desc:installer auto build");
        w.append("\n. /etc/bashrc");
        w.append("\n. ${APP_BASE}/install/funs.sh");
        w.append("\nwaitTimes=1");
        w.append("\nif [ \"$#\" -gt 0 ] ; then");
        w.append("\n\twaitTimes=$1");
        w.append("\nfi");
        w.append("\nAPP_HOME=`dirname \"${BASH_SOURCE-$0}\"`");
        w.append("\nAPP_HOME=`cd \"$APP_HOME\">/dev/null; pwd`");
        w.append("\ncd $APP_HOME");
        w.append("\n\n");
        w.append("\nif [ \"$waitTimes\" -gt 1 ] ; then");
        w.append("\n\techo \"sleep 10s for start \"");
        w.append("\n\tsleep 10");
        w.append("\nfi");
        w.append("\ntryTime=0");
        w.append("\ncheckStatus=");
        w.append("\nwhile(( $tryTime < $waitTimes )) ;  do");
        w.append("\n\techo checkTimes=$tryTime");
        w.append("\n\tif [ $tryTime -gt 0 ] ; then");
        w.append("\n\t\techo \"sleep 5s for next check \"");
        w.append("\n\t\tsleep 5");
        w.append("\n\tfi");
        if (checkProtocol.equals("tcp")) {
            w.append("\n\techo \"nmap $HOSTNAME -p " + checkPort + "  --max-rtt-timeout 100ms  |grep \"/tcp\"|awk '{print $2}' 2>/dev/null\"");
            w.append("\n\tportStatus=`nmap $HOSTNAME -p " + checkPort + "  --max-rtt-timeout 100ms  |grep \"/tcp\"|awk '{print $2}' 2>/dev/null`");
            // Only an empty or "closed" nmap state counts as failure, so states such as "filtered"
            // are treated as open.
            w.append("\n\tif [ \"$portStatus\" = \"\" -o \"$portStatus\" = \"closed\"  ] ; then");
            w.append("\n\t\techo \"$HOSTNAME port " + checkPort + " is closed\"");
            w.append("\n\t\tcheckStatus=false");
            w.append("\n\telse");
            w.append("\n\t\techo \"$HOSTNAME port " + checkPort + " is open\"");
            w.append("\n\t\tcheckStatus=true");
            w.append("\n\tfi");
        } else if (checkProtocol.equals("http")) {
            if (!checkKey.isEmpty()) {
                w.append("\n\techo \"curl -s --connect-timeout 2 -m 2  http://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null\"");
                w.append("\n\tcontent=`curl -s --connect-timeout 2 -m 2  http://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null`");
                w.append("\n\tres=$?");
                // ${content//key/} deletes every occurrence of the key, so the result equals
                // content exactly when the key is absent, and that case is a failure. The key is
                // inserted unquoted into a bash pattern, so glob characters in it act as
                // wildcards.
                w.append("\n\tif [ \"$res\" != \"0\" -o \"$content\" = \"${content//" + checkKey + "/}\" ] ; then");
            } else {
                w.append("\n\techo \"curl -s --connect-timeout 2 -m 2  http://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null |wc -L\"");
                w.append("\n\tcontent=`curl -s --connect-timeout 2 -m 2  http://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null |wc -L`");
                w.append("\n\tres=$?");
                // wc -L prints the length of the longest line, so a response whose longest line is
                // under 4 characters fails. $? is the status of wc, the last command in the
                // pipeline, so a curl error shows up only through the short or empty output.
                w.append("\n\tif [ \"$res\" != \"0\" -o \"$content\" -lt \"4\" ] ; then");
            }
            w.append("\n\t\techo \"curl failed: http://$HOSTNAME:" + checkPort + checkUrl + "\"");
            w.append("\n\t\tcheckStatus=false");
            w.append("\n\telse");
            w.append("\n\t\techo \"curl success http://$HOSTNAME:" + checkPort + checkUrl + "\"");
            w.append("\n\t\tcheckStatus=true");
            w.append("\n\tfi");
        } else if (checkProtocol.equals("https")) {
            if (!checkKey.isEmpty()) {
                w.append("\n\techo \"curl -k -s --connect-timeout 2 -m 2  https://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null \"");
                w.append("\n\tcontent=`curl -k -s --connect-timeout 2 -m 2  https://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null `");
                w.append("\n\tres=$?");
                w.append("\n\tif [ \"$res\" != \"0\" -o \"$content\" = \"${content//" + checkKey + "/}\" ] ; then");
            } else {
                w.append("\n\techo \"curl -k -s --connect-timeout 2 -m 2  https://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null |wc -L\"");
                w.append("\n\tcontent=`curl -k -s --connect-timeout 2 -m 2  https://$HOSTNAME:" + checkPort + checkUrl + " 2>/dev/null |wc -L`");
                w.append("\n\tres=$?");
                w.append("\n\tif [ \"$res\" != \"0\" -o \"$content\" -lt \"4\" ] ; then");
            }
            w.append("\n\t\techo \"curl failed: https://$HOSTNAME:" + checkPort + checkUrl + "\"");
            w.append("\n\t\tcheckStatus=false");
            w.append("\n\telse");
            w.append("\n\t\techo \"curl success https://$HOSTNAME:" + checkPort + checkUrl + "\"");
            w.append("\n\t\tcheckStatus=true");
            w.append("\n\tfi");
        }
        w.append("\n\tif [ \"$checkStatus\" = \"true\" ] ; then ");
        w.append("\n\t\texit 0");
        w.append("\n\tfi");
        // The counter advances after a failed attempt; a successful attempt has already exited
        // with 0 inside the loop.
        w.append("\nlet \"tryTime++\"");
        w.append("\ndone");
        w.append("\nif [ \"$checkStatus\" = \"true\" ] ; then ");
        w.append("\n\texit 0");
        w.append("\nelse");
        w.append("\n\texit 1");
        w.append("\nfi");
        w.append("\n");
        return w.toString();
    }

    /**
     * Builds a new cluster configuration for one auto-built app and writes it through the
     * ZooKeeper serializer. Install, start, stop, upgrade and rollback use fixed script names
     * derived from appName. The check rule comes from "busCheckShell", and a cluster role running
     * initdata.sh is added only when SQL or Mongo files were supplied. The published ports are
     * then registered with the port tracker.
     */
    public static void buildInstallConfigToZK(DaemonMaster master, LogBufferPush pushThread, File appVerDir, String appName, String appType, Map<String, Object> params) throws ConfigException {
        String runUser = SysConfig.getMapValue(params, "runUser", "");
        String version = SysConfig.getMapValue(params, "version", "");
        ClusterConfigPo clusterConfig = new ClusterConfigPo(false);
        UserAppRolePO appPo = new UserAppRolePO();
        clusterConfig.configAppRoles.add(appPo);
        clusterConfig.configAppRoleMaps.put(appName, appPo);

        List<String> listd = SysConfig.getMapValue(params, "dependAppRoles");
        if (listd == null)
            listd = new ArrayList<String>();
        appPo.isAutoBuild = true;
        appPo.dependAppRoles = listd;
        appPo.appName = appName;
        appPo.versions.add(version);
        // The home path keeps its ${...} placeholders, to be expanded when the rules run.
        appPo.appHome = "${APP_BASE}/${appName}-${version}";
        appPo.appType = appType;
        if (appType.equals("swarmService")) {
            appPo.isSwarmService = true;
            // Swarm services default to global replica mode when the request gives no
            // "replicaMode".
            appPo.swarmServiceMode = SysConfig.getMapValue(params, "replicaMode", "global");
        }
        appPo.appBusGroup = "busApp";
        appPo.installUser = runUser;
        appPo.installRule = new CommandPo("${APP_HOME}/start_install_" + appName + ".sh ${LOCAL_IP} ${LOCAL_HOST} ${APP_VERSION} ");
        appPo.startRule = new CommandPo("${APP_HOME}/sbin/start_" + appName + ".sh");
        appPo.stopRule = new CommandPo("${APP_HOME}/sbin/stop_" + appName + ".sh");
        String busCheckShell = Convert.toString(params.get("busCheckShell"), "");
        appPo.checkRule = new CommandPo(busCheckShell);
        appPo.isAutoRestart = true;
        appPo.desc = SysConfig.getMapValue(params, "desc", appName);
        appPo.defaultPort = SysConfig.getMapValue(params, "defaultPort", "");
        appPo.copyFrom = SysConfig.getMapValue(params, "copyFrom", "");
        String runParams = SysConfig.getMapValue(params, "runParams", "");
        List<String> portList = getDockerPortRunParms(runParams);
        // 未指定默认端口时取第一个发布端口的宿主机端口
        if (appPo.defaultPort.isEmpty() && !portList.isEmpty()) {
            // Takes the host side of the first publish mapping: "--publish 8080:80" gives "8080",
            // and a value without a colon is used whole.
            appPo.defaultPort = portList.get(0).split(":")[0];
        }
        appPo.checkStatusInterval = 10000;
        UserAppUpgradRolePO upPo = new UserAppUpgradRolePO();
        // The expand role is registered with its default contents, since no expand scripts are
        // generated for auto-built apps.
        UserAppExpandRolePO expPo = new UserAppExpandRolePO();
        upPo.upgradRule = new CommandPo("${APP_HOME}/upgrade_" + appName + "_cluster.sh ${LOCAL_IP} ${LOCAL_HOST} ${APP_VERSION}  ${FROM_VERSION}  ");
        upPo.rollbackRule = new CommandPo("${APP_HOME}/rollback_" + appName + "_cluster.sh ${LOCAL_IP} ${LOCAL_HOST} ${APP_VERSION}  ${FROM_VERSION} ");
        clusterConfig.configAppUpgradRoleMaps.put(appName, upPo);
        clusterConfig.configAppExpandRoleMaps.put(appName, expPo);
        List<String> mysqlfile = SysConfig.getMapValue(params, "mysqlFile");
        List<String> mongofile = SysConfig.getMapValue(params, "mongoFile");
        // A cluster role is created only when at least one data file list is non-empty, because
        // its install step is the data initialisation script.
        if ((mysqlfile != null && !mysqlfile.isEmpty()) || (mongofile != null && !mongofile.isEmpty())) {
            UserClusterRolePO clsPo = new UserClusterRolePO();
            clsPo.installRule = new CommandPo("${APP_HOME}/initdata.sh");
            clsPo.startRule = new CommandPo("${APP_HOME}/sbin/start_" + appName + "_cluster.sh");
            clsPo.stopRule = new CommandPo("${APP_HOME}/sbin/stop_" + appName + "_cluster.sh");
            clusterConfig.configClusterRoleMaps.put(appName, clsPo);
            clusterConfig.configClusterRoles.add(clsPo);
        }

        Map<String, String> configFiles = SysConfig.getMapValue(params, "configFiles");
        appPo.config = configFiles;

        Map<String, Object> taskInfo = SysConfig.getMapValue(params, "taskInfo");
        if (taskInfo != null) {
            appPo.schAppServType = SysConfig.getMapValue(taskInfo, "schAppServType", "");
            appPo.schQueueName = SysConfig.getMapValue(taskInfo, "schQueueName", appPo.schQueueName);
            appPo.schResLoadType = SysConfig.getMapValue(taskInfo, "schResLoadType", appPo.schResLoadType);
            appPo.schCpuCore = Convert.toInt(taskInfo.get("schCpuCore"), appPo.schCpuCore);
            appPo.schMemSize = Convert.toInt(taskInfo.get("schMemSize"), appPo.schMemSize);
            // A "task" service type turns off auto-restart, which is otherwise enabled for every
            // auto-built app.
            if ("task".equals(appPo.schAppServType)) {
                appPo.isAutoRestart = false;
            }
        }
        ClusterConfigPoZkSerializer.parseAppPoToZk(clusterConfig, clusterConfig, appPo);
        // Registers the same host ports used to derive defaultPort, taken only from "--publish"
        // values in runParams.
        master.zkPortInfoTracker.addListenPorts(appName, portList);
    }

    /**
     * Validates an app definition map and normalises it in place. The "app" segment sets
     * insConfType bit 0x01 and "cluster" sets bit 0x02, so both together give 3. Version lists are
     * sorted, "allowExpand" and "allowUpgrade" are set as strings, and an "upgrad" segment with
     * neither an upgrade nor a rollback rule is removed. The role objects built here serve only
     * for validation; only the changes to appAllAttr remain. A map with neither segment is left
     * unchanged.
     */
    public static void tryParseMapToPO(DaemonMaster master, String apName, Map<String, Object> appAllAttr) throws ConfigException {
        int insConfType = 0;
        boolean haveApp = appAllAttr.containsKey("app");
        boolean haveCluster = appAllAttr.containsKey("cluster");
        if (haveApp) {
            Object obj = appAllAttr.get("app");
            if (obj instanceof Map) {
                Map<String, Object> appAttr = (Map<String, Object>) obj;
                String appName = SysConfig.getMapValue(appAttr, "appName", "");
                // A missing or blank appName in the segment is replaced by the caller's name and
                // written back, so later readers of the map see it filled in.
                if (appName == null || appName.trim().isEmpty()) {
                    appName = apName;
                    appAttr.put("appName", appName);
                }
                UserAppRolePO app = new UserAppRolePO();
                ClusterConfigPoZkSerializer.applyAppConfig(app, appAttr);
                // An app segment has to define at least one of its init, install or config
                // scripts, and at least one version.
                if (app.initRule.isNull() && app.installRule.isNull() && app.configRule.isNull()) {
                    throw new ConfigException("config error：app segment Init , install , config  scripts are empty");
                }
                if (app.versions == null || app.versions.isEmpty()) {
                    throw new ConfigException("config error：app segment version list cannot be empty");
                }
                insConfType |= 0x01;
                appAllAttr.put("insConfType", insConfType);
                List<String> apVers = SysConfig.getMapValue(appAllAttr, "app.versions");
                if (!apVers.isEmpty()) {
                    ArrayUtils.sortAppVersion(apVers);
                }
                // With an app segment present, the cluster role takes its versions, hosts and home
                // from the app role, so any cluster-level version list is discarded.
                SysConfig.removeMapValue(appAllAttr, "cluster.versions");
                if (haveCluster) {// 以app为基础
                    UserClusterRolePO clsPo = new UserClusterRolePO();
                    obj = appAllAttr.get("cluster");
                    if (obj instanceof Map) {
                        Map<String, Object> clsAttr = (Map<String, Object>) obj;
                        if (clsAttr != null) {
                            clsPo.appName = app.appName;
                            clsPo.appHome = app.appHome;
                            clsPo.hosts = app.hosts;
                            clsPo.version = app.version;
                            clsPo.versions = app.versions;
                            clsPo.initRule = new CommandPo(SysConfig.getMapValue(clsAttr, "initRule", ""));
                            clsPo.installRule = new CommandPo(SysConfig.getMapValue(clsAttr, "installRule", ""));
                            clsPo.startRule = new CommandPo(SysConfig.getMapValue(clsAttr, "startRule", ""));
                            clsPo.configRule = new CommandPo(SysConfig.getMapValue(clsAttr, "configRule", ""));
                            clsPo.stopRule = new CommandPo(SysConfig.getMapValue(clsAttr, "stopRule", ""));
                            clsPo.checkRule = new CommandPo(SysConfig.getMapValue(clsAttr, "checkRule", ""));
                            clsPo.reInstallRule = new CommandPo(SysConfig.getMapValue(clsAttr, "reInstallRule", ""));
                            clsPo.config = SysConfig.getMapValue(clsAttr, "config");
                            if (clsPo.config != null && !clsPo.config.isEmpty()) {
                                // 每个值结尾都加换行
                                for (String file : clsPo.config.keySet()) {
                                    String cnt = clsPo.config.get(file);
                                    if (!cnt.endsWith("\n")) {
                                        clsPo.config.put(file, cnt + "\n");
                                    }
                                }
                            }
                            // The unClean settings are read from the app segment rather than the
                            // cluster segment, and unClean defaults to true.
                            clsPo.unClean = Convert.toBool(appAttr.get("unClean"), true);
                            clsPo.unCleanConf = (List<String>) appAttr.get("unCleanConf");
                            if (clsPo.unCleanConf == null) {
                                clsPo.unCleanConf = new ArrayList<String>();
                            }
                            // A cluster segment without scripts only logs a warning here, while
                            // the same gap in the app segment is an error.
                            if (clsPo.initRule.isNull() && clsPo.installRule.isNull() && clsPo.configRule.isNull() && clsPo.checkRule.isNull()) {
                                LogUtils.warn("config error：cluster segment Init, install, config scripts are empty");
                            }
                        }

                        insConfType |= 0x02;
                        appAllAttr.put("insConfType", insConfType);
                    } else {
                        throw new ConfigException("config error：cluster segment must map ");
                    }
                }
                SysConfig.getMapValue(appAllAttr, "allowExpand", "false");
                Map<String, Object> expAttr = (Map<String, Object>) appAllAttr.get("expand");
                if (expAttr != null) {
                    UserAppExpandRolePO expPo = new UserAppExpandRolePO();
                    expPo.appName = app.appName;
                    expPo.initRule = new CommandPo(SysConfig.getMapValue(expAttr, "initRule", ""));
                    expPo.installRule = new CommandPo(SysConfig.getMapValue(expAttr, "installRule", ""));
                    expPo.startRule = new CommandPo(SysConfig.getMapValue(expAttr, "startRule", ""));
                    expPo.configRule = new CommandPo(SysConfig.getMapValue(expAttr, "configRule", ""));
                    expPo.checkRule = new CommandPo(SysConfig.getMapValue(expAttr, "checkRule", ""));
                    expPo.expandType = SysConfig.getMapValue(expAttr, "expandType", "auto");
                    expPo.oldHostRule = new CommandPo(SysConfig.getMapValue(expAttr, "oldHostRule", ""));
                    expPo.config = SysConfig.getMapValue(expAttr, "config");
                    if (expPo.config != null && !expPo.config.isEmpty()) {
                        // 每个值结尾都加换行
                        for (String file : expPo.config.keySet()) {
                            String cnt = expPo.config.get(file);
                            if (!cnt.endsWith("\n")) {
                                expPo.config.put(file, cnt + "\n");
                            }
                        }
                    }
                    // 任一扩展脚本不为空时允许扩展
                    if (!expPo.initRule.isNull() || !expPo.installRule.isNull() || !expPo.configRule.isNull() || !expPo.oldHostRule.isNull()) {
                        appAllAttr.put("allowExpand", "true");
                    }
                    // With no expand scripts, the segment is still accepted when expandType is
                    // missing or is "auto"; only an explicit non-auto type is rejected.
                    if (expPo.initRule.isNull() && expPo.installRule.isNull() && expPo.configRule.isNull() && expPo.oldHostRule.isNull()) {
                        // 允许自动拓展时，忽略掉相关脚本
                        if (!SysConfig.getMapValue(expAttr, "expandType", "").isEmpty()) {
                            if (!expPo.expandType.equals("auto")) {
                                throw new ConfigException("config error：expand segment Init , install , config , Old host settings scripts are empty");
                            }
                        }
                    }
                }
                SysConfig.getMapValue(appAllAttr, "allowUpgrade", "false");
                // The presence of an "upgrad" segment enables upgrades, but the check below turns
                // the flag back off if no upgrade or rollback rule is given.
                if (appAllAttr.containsKey("upgrad")) {
                    appAllAttr.put("allowUpgrade", "true");
                }
                Map<String, Object> upgAttr = (Map<String, Object>) appAllAttr.get("upgrad");
                if (upgAttr != null) {
                    UserAppUpgradRolePO upgrPo = new UserAppUpgradRolePO();
                    upgrPo.appName = app.appName;
                    upgrPo.version = SysConfig.getMapValue(upgAttr, "upgradeVersion", "");
                    upgrPo.upgradType = SysConfig.getMapValue(upgAttr, "upgradType", upgrPo.upgradType);
                    upgrPo.parallelUpgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelUpgradRule", ""));
                    upgrPo.parallelRollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelRollbackRule", ""));
                    upgrPo.upgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "upgradRule", ""));
                    upgrPo.startRule = new CommandPo(SysConfig.getMapValue(upgAttr, "startRule", ""));
                    upgrPo.rollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "rollbackRule", ""));
                    upgrPo.checkRule = new CommandPo(SysConfig.getMapValue(upgAttr, "checkRule", ""));
                    if (upgrPo.upgradRule.isNull() && upgrPo.rollbackRule.isNull()) {
                        appAllAttr.put("allowUpgrade", "false");
                        appAllAttr.remove("upgrad");
                    }
                }
            } else {
                throw new ConfigException("config error：App segment must be map type");
            }
        } else if (haveCluster) {
            Object obj = appAllAttr.get("cluster");
            if (obj instanceof Map) {
                Map<String, Object> appAttr = (Map<String, Object>) obj;
                String appName = SysConfig.getMapValue(appAttr, "appName", "");
                UserClusterRolePO app = new UserClusterRolePO();
                List<String> hosts = (List) appAllAttr.get("installHost");
                ClusterConfigPoZkSerializer.applyAppConfig(app, appAttr);
                app.version = SysConfig.getMapValue(appAllAttr, "version", "");
                app.appHome = SysConfig.getMapValue(appAllAttr, "appHome", "${APP_BASE}/${appName}-${version}");
                if (appName == null || appName.trim().isEmpty()) {
                    appName = apName;
                    appAttr.put("appName", appName);
                }
                // The same script and version requirements as for an app segment apply, and here
                // they are errors.
                if (app.initRule.isNull() && app.installRule.isNull() && app.configRule.isNull()) {
                    throw new ConfigException("config error：cluster segment Init , install , config  scripts are empty");
                }
                if (app.versions == null || app.versions.isEmpty()) {
                    throw new ConfigException("config error：cluster segment version list cannot be empty");
                }
                insConfType |= 0x02;
                appAllAttr.put("insConfType", insConfType);
                List<String> apVers = SysConfig.getMapValue(appAllAttr, "cluster.versions");
                if (!apVers.isEmpty()) {
                    ArrayUtils.sortAppVersion(apVers);
                }
                SysConfig.getMapValue(appAllAttr, "allowExpand", "false");
                if (appAllAttr.containsKey("expand")) {
                    appAllAttr.put("allowExpand", "true");
                }
                Map<String, Object> expAttr = (Map<String, Object>) appAllAttr.get("expand");
                if (expAttr != null) {
                    UserAppExpandRolePO expPo = new UserAppExpandRolePO();
                    expPo.appName = app.appName;
                    expPo.initRule = new CommandPo(SysConfig.getMapValue(expAttr, "initRule", ""));
                    expPo.installRule = new CommandPo(SysConfig.getMapValue(expAttr, "installRule", ""));
                    expPo.startRule = new CommandPo(SysConfig.getMapValue(expAttr, "startRule", ""));
                    expPo.configRule = new CommandPo(SysConfig.getMapValue(expAttr, "configRule", ""));
                    expPo.checkRule = new CommandPo(SysConfig.getMapValue(expAttr, "checkRule", ""));
                    expPo.expandType = SysConfig.getMapValue(expAttr, "expandType", "auto");
                    expPo.config = SysConfig.getMapValue(expAttr, "config");
                    if (expPo.config != null && !expPo.config.isEmpty()) {
                        // 每个值结尾都加换行
                        for (String file : expPo.config.keySet()) {
                            String cnt = expPo.config.get(file);
                            if (!cnt.endsWith("\n")) {
                                expPo.config.put(file, cnt + "\n");
                            }
                        }
                    }
                    // Only an explicitly non-auto expand type requires scripts; an "auto"
                    // expansion may leave them all empty.
                    if (!expPo.expandType.equals("auto")) {
                        if (expPo.initRule.isNull() && expPo.installRule.isNull() && expPo.configRule.isNull() && expPo.oldHostRule.isNull()) {
                            throw new ConfigException("config error： expand segment Init , install , config , Old host settings scripts are empty");
                        }
                    }
                }
                if (appAllAttr.containsKey("upgrad")) {
                    appAllAttr.put("allowUpgrade", "true");
                }
                Map<String, Object> upgAttr = (Map<String, Object>) appAllAttr.get("upgrad");
                if (upgAttr != null) {
                    UserAppUpgradRolePO upgrPo = new UserAppUpgradRolePO();
                    upgrPo.appName = app.appName;
                    upgrPo.upgradType = SysConfig.getMapValue(upgAttr, "upgradType", upgrPo.upgradType);
                    upgrPo.parallelUpgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelUpgradRule", ""));
                    upgrPo.parallelRollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "parallelRollbackRule", ""));
                    upgrPo.version = SysConfig.getMapValue(upgAttr, "upgradeVersion", "");
                    upgrPo.upgradRule = new CommandPo(SysConfig.getMapValue(upgAttr, "upgradRule", ""));
                    upgrPo.startRule = new CommandPo(SysConfig.getMapValue(upgAttr, "startRule", ""));
                    upgrPo.rollbackRule = new CommandPo(SysConfig.getMapValue(upgAttr, "rollbackRule", ""));
                    upgrPo.checkRule = new CommandPo(SysConfig.getMapValue(upgAttr, "checkRule", ""));
                    // An upgrade segment with neither an upgrade nor a rollback rule is removed,
                    // and upgrades are marked as not allowed.
                    if (upgrPo.upgradRule.isNull() && upgrPo.rollbackRule.isNull()) {
                        appAllAttr.put("allowUpgrade", "false");
                        appAllAttr.remove("upgrad");
                    }
                }
            } else {
                throw new ConfigException("config error：cluster segment must map type");
            }
        }

    }

    /**
     * Standalone entry that builds an https health-check script for port 5000 into a local
     * directory. It passes null for the log pusher and the ssh executor, so it relies on those
     * calls accepting null.
     */
    public static void main(String[] agrs) throws IOException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, Object> busCheckConf = new HashMap<String, Object>();
            params.put("busCheckConf", busCheckConf);
            busCheckConf.put("checkProtocol", "https");
            busCheckConf.put("checkPort", "5000");
            busCheckConf.put("checkUrl", "/");
            // The directory is used as the staging directory, so the script lands in its sbin
            // subdirectory as check_test.sh.
            buildBusCheckShell(null, null, new File("D:\\work\\Workspaces\\installer\\ebin"), "test", params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
