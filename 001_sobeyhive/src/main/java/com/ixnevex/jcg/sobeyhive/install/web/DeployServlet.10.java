package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.ArrayUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {

    private String buildInstallPackage(String _appName, String appType, Map<String, Object> params, AsyncRunnable run) throws IOException {

        if (!appType.equals("dockerService") && !appType.equals("swarmService")) {
            throw new IOException("only support build installPackage with dockerService or swarmService ");
        }
        String APP_NAME = _appName;
        if (_appName.indexOf("-") > 0) {
            APP_NAME = APP_NAME.replaceAll("-", "_");
        }
        final String appName = APP_NAME;
        final String version = SysConfig.getMapValue(params, "version", "");
        String imageFile = SysConfig.getMapValue(params, "imageFile", "");
        List<String> mysqlfile = (List<String>) SysConfig.getMapValue(params, "mysqlFile");
        List<String> mongofile = (List<String>) SysConfig.getMapValue(params, "mongoFile");
        Map<String, String> configFiles = (Map<String, String>) SysConfig.getMapValue(params, "configFiles");
        if (configFiles != null && !configFiles.isEmpty()) {
            for (String file : configFiles.keySet()) {
                String cnt = configFiles.get(file);
                if (!cnt.isEmpty()) {
                    if (!cnt.endsWith("\n")) {
                        configFiles.put(file, cnt + "\n");
                    }
                }
            }
        }
        String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        Map<String, Boolean> needDelete = new HashMap<>();
        String appDir = appSrcDir + "/" + appName;
        String appVerDir = appDir + "/" + appName + "-" + version;
        String runParams = SysConfig.getMapValue(params, "runParams", "");
        String cmdParams = SysConfig.getMapValue(params, "cmdParams", "");
        if (imageFile == null || imageFile.isEmpty()) {
            throw new ConfigException("params error: imageFile not exists");
        }
        try {
            lock();

            if (runParams == null || runParams.isEmpty()) {
                throw new ConfigException("params error: imageFile not exists");
            }
            runParams = BuildInstallPackage.replaceSpace(runParams);

            if (version == null || version.isEmpty()) {
                throw new ConfigException("params error: version not exists");
            }
            File imageRes = new File(appSrcDir + "/" + imageFile);
            if (!imageRes.exists()) {
                throw new ConfigException("文件异常: imageFile不存在:" + appSrcDir + "/" + imageFile);
            }
            String imagF = appName + "/" + appName + "-" + version + ".tar.gz";
            String imageTagName = appName;
            params.put("imageTagName", imageTagName);
            if (!imageFile.equals(imagF)) {
                String fileName = new File(imageFile).getName();
                imageTagName = fileName.replace("-" + version + ".tar.gz", "").replace("_" + version + ".tar.gz", "");
                params.put("imageTagName", imageTagName);
                File appDirRes = new File(appSrcDir + "/" + appName);
                if (!appDirRes.exists()) {
                    appDirRes.mkdirs();
                }
                imagF = appName + "/" + imageTagName + "-" + version + ".tar.gz";
                if (!imagF.equals(imageFile)) {
                    String command = "mv " + appSrcDir + "/" + imageFile + "  " + appSrcDir + "/" + imagF;
                    int res = DeployExec.localExecCommand(null, null, new String[]{command});
                    if (res != 0) {
                        throw new ParamsException("params error: imageFile!=appName-version.tar.gz: " + command);
                    }
                }
                params.put("imageFile", imagF);
                imageFile = imagF;
            }
            if (!(new File(appSrcDir + "/" + imageFile)).exists()) {
                throw new IOException("image file not exists:" + imagF);
            }
            if (runParams.indexOf(imageTagName) > 0) {
                if (cmdParams.isEmpty()) {
                    cmdParams = runParams.substring(runParams.indexOf(imageTagName) + imageTagName.length());
                    params.put("cmdParams", cmdParams);
                }
                runParams = runParams.substring(0, runParams.indexOf(imageTagName));
            }

            Map<String, Object> checkConf = (Map<String, Object>) params.get("busCheckConf");
            if (checkConf != null) {

                if (!(new File(appVerDir + File.separator + "/sbin").exists())) {
                    new File(appVerDir + File.separator + "/sbin").mkdirs();
                }
                String checkProtocol = Convert.toString(checkConf.get("checkProtocol"), "");
                if (checkProtocol == null || checkProtocol.trim().isEmpty()) {
                    throw new ConfigException("params error: checkProtocol not in [tcp|http|https]");
                }
                int checkPort = Convert.toInt(checkConf.get("checkPort"), 0);
                if (checkPort == 1) {
                    throw new ConfigException("params error: checkPort config error ");
                }
                if (!checkProtocol.equals("tcp") && !checkProtocol.equals("http") && !checkProtocol.equals("https")) {
                    throw new ConfigException("params error: checkProtocol not in [tcp|http|https]");
                }
            }

            Map<String, Object> taskInfo = (Map<String, Object>) SysConfig.getMapValue(params, "taskInfo");
            String schAppServType = SysConfig.getMapValue(params, "serviceType", "service");
            if (taskInfo != null) {
                schAppServType = SysConfig.getMapValue(taskInfo, "schAppServType", schAppServType);
            } else {
                taskInfo = new HashMap<String, Object>();
                taskInfo.put("schAppServType", schAppServType);
            }
            if (appType.equals("dockerService")) {
                runParams = BuildInstallPackage.convertDockerRunParam(runParams);
                params.put("runParams", runParams);
                List<String> portList = BuildInstallPackage.pasreDockerParams(runParams, "--publish");
                if (portList.isEmpty() && !"task".equals(schAppServType)) {
                    throw new ConfigException("params error: not config service port in runParams");
                }
                for (String portStr : portList) {
                    String[] ports = portStr.split(":");
                    if (ports.length != 2) {
                        throw new ConfigException("service port config error:" + portStr);
                    }
                }
            } else if (appType.equals("swarmService")) {
                runParams = BuildInstallPackage.convertDockerRunParamToSwarmService(runParams);
                params.put("runParams", runParams);
                List<String> portList = BuildInstallPackage.getDockerPortRunParms(runParams);
                if (portList.isEmpty() && !"task".equals(schAppServType)) {
                    throw new ConfigException("params error:  not config service port in runParams");
                }
            }
            if (configFiles != null && !configFiles.isEmpty()) {
                for (String string : configFiles.keySet()) {
                    if (!string.startsWith("${APP_HOME}/conf/")) {
                        throw new ConfigException("params error:install config file and app config file must under in dir ${APP_HOME}/conf/:" + string);
                    }
                }
            }
            if (mysqlfile != null && !mysqlfile.isEmpty()) {
                for (String string : mysqlfile) {
                    if (!string.startsWith(appName + "/")) {
                        throw new ConfigException("mysql script file path error ,must under in dir:" + appName);
                    }
                    if (!string.endsWith(".sql")) {
                        throw new ConfigException("mysql script filename error ,must end with .Sql:" + string);
                    }
                    File sqlFile = new File(appSrcDir + "/" + string);
                    if (!sqlFile.exists()) {
                        throw new ConfigException("mysql file not exists:" + appSrcDir + "/" + string);
                    }
                }
            }
            if (mongofile != null && !mongofile.isEmpty()) {
                for (String string : mongofile) {
                    if (!string.startsWith(appName + "/")) {
                        throw new ConfigException("mongo script file path error ,must under in dir:" + appName);
                    }
                    if (!string.endsWith(".json") && !string.endsWith(".js")) {
                        throw new ConfigException("mongo script filename error ,must end with .json:" + string);
                    }
                    File sqlFile = new File(appSrcDir + "/" + string);
                    if (!sqlFile.exists()) {
                        throw new ConfigException("mongo file not exists:" + appSrcDir + "/" + string);
                    }
                }
            }
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws Throwable {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    if (run != null) {
                        writeDeployLog("need run Dependent step,beging ...  ");
                        Object res = run.run();
                        writeDeployLog("run Dependent step end:" + res);
                    }
                    BuildInstallPackage.buildInstallPackage(master, appName, appType, params, pushThread);
                    return "build appName install package success";
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging build install package for " + appName;
        } catch (Throwable e) {
            unlock();
            if (!needDelete.containsKey(appVerDir)) {
                new File(appVerDir).delete();
            }
            if (!imageFile.isEmpty()) {
                File srcFile = new File(appSrcDir + "/" + imageFile);
                if (srcFile.exists()) {
                    srcFile.delete();
                }
            }
            if (mysqlfile != null && !mysqlfile.isEmpty()) {
                for (String sqlFile : mysqlfile) {
                    File srcFile = new File(appSrcDir + "/" + sqlFile);
                    if (srcFile.exists()) {
                        srcFile.delete();
                    }
                }
            }
            if (mongofile != null && !mongofile.isEmpty()) {
                for (String sqlFile : mongofile) {
                    File srcFile = new File(appSrcDir + "/" + sqlFile);
                    if (srcFile.exists()) {
                        srcFile.delete();
                    }
                }
            }
            throw e;
        }
    }


    public static interface AsyncRunnable {
        public Object run() throws Throwable;
    }

    static AsyncThread asyncThread = null;

    private Object addAppVersion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
            String version = request.getParameter("version");
            if (version != null) {
                params.put("version", version);
            }
        }
        if (!params.containsKey("appName") || !params.containsKey("version")) {
            throw new ParamsException("params error");
        }
        final String appName = SysConfig.getMapValue(params, "appName", "");
        final String version = SysConfig.getMapValue(params, "version", "");

        if (!master.zkAppsTracker.appConfig.containsKey(appName)) {
            throw new IOException("app " + appName + " no longer exists");
        }
        Map<String, Object> appConf = master.zkAppsTracker.appConfig.get(appName);
        List<String> vers = (List<String>) SysConfig.getMapValue(appConf, "app.versions");
        if (vers == null) {
            vers = (List<String>) SysConfig.getMapValue(appConf, "cluster.versions");
        }
        if (vers == null || vers.isEmpty()) {
            throw new ConfigException("app " + appName + " config error");
        }
        String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        String appInstallDir = appSrcDir + "/" + appName;
        String chdir = "cd " + appInstallDir + ";";
        try {
            String appPkgFile = appInstallDir+"/"+appName+"-"+version+".tar.gz";
            if (master.zkAppGobalTracker.enableApprcSync()){
                master.zkAppGobalTracker.syncAppPackage(appPkgFile);
            }
            String command = chdir + " md5sum " + appName + "-" + version + ".tar.gz  > " + appName + "-" + version + ".tar.gz.md5";
            int res = DeployExec.localExecCommand("root", null, 1800000L, new String[]{command});
            if (res != 0) {
                throw new IOException("生成安装包md5效验码失败:" + command);
            }
            vers.remove("");
            vers.remove(version);
            vers.add(version);
            ArrayUtils.sortAppVersion(vers);

            master.zkAppsTracker.updateToZk(appName);
            if (master.zkAppGobalTracker.enableApprcSync()){
                new HasThread(){
                    @Override
                    public void run() {
                        master.zkAppGobalTracker.syncAppPackage(appPkgFile+".md5");
                    }
                }.setDaemon(true).setName("syncAppPackage:"+appPkgFile).start();
            }
            return appName + ":" + vers;
        } catch (Exception e) {
            new File(appInstallDir + "/" + appName + "-" + version + ".tar.gz").delete();
            new File(appInstallDir + "/" + appName + "-" + version + ".tar.gz.md5").delete();
            DeployExec.localExecCommand("root", null, new String[]{"rm -rf " + appInstallDir + "/" + appName + "-" + version + ".tar.gz*"});
            throw e;
        }
    }


    private Object autoRegAppVersion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }

        }
        String appName = SysConfig.getMapValue(params, "appName", "").trim();
        Map<String, List<String>> appVers = new HashMap<>();
        String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        String cmd = "find " + appSrcDir + " -name \"*.tar.gz\" |grep -v \"/temporary/\"";
        List<String> appNames = new ArrayList<>();
        List<String> appVerFiles = new ArrayList<>();
        if (!appName.isEmpty()) {
            appNames.addAll(Arrays.asList(appName.split(",")));
            if (appNames.size() == 1) {
                cmd += "|grep \"" + appName + "\"";
                if (!master.zkAppsTracker.appConfig.containsKey(appName)) {
                    throw new IOException("app " + appName + " not exists");
                }
            }
        }
        SshClient.SshClientExec call = new SshClient.SshClientExec() {
            @Override
            public void call(String filePath) throws IOException {
                appVerFiles.add(filePath);
            }
        };
        int res = DeployExec.localExecCommand(null, call, new String[]{cmd});
        if (res != 0) {
            throw new IOException("exec error: " + cmd);
        }
        Pattern appPkgReg = Pattern.compile("(\\w+)-(\\d+\\.\\d+.\\d+).tar.gz");
        for (String filePath : appVerFiles) {
            File file = new File(filePath);
            String fileName = file.getName();
            File fileDir = file.getParentFile();
            String dirName = fileDir.getName();
            if (!fileDir.getAbsolutePath().equals(appSrcDir + "/" + dirName)) {
                continue;
            }
            if (appNames.isEmpty() || appNames.contains(dirName)) {
                Matcher m = appPkgReg.matcher(fileName);
                if (m.find()) {
                    String appN = m.group(1);
                    String appV = m.group(2);
                    if (dirName.contains(appN) && appV != null && !appV.isEmpty()) {
                        List<String> appVs = appVers.get(dirName);
                        if (appVs == null) {
                            appVs = new ArrayList<>();
                            appVers.put(dirName, appVs);
                        }
                        appVs.add(appV);
                    }
                }

            }
        }
        Map<String, List<String>> addVers = new HashMap<>();
        for (String _appName : appVers.keySet()) {
            List<String> res2 = regAppVersion(_appName, appVers.get(_appName));
            if (!res2.isEmpty()) {
                addVers.put(_appName, res2);
            }
        }
        return addVers;
    }

    List<String> regAppVersion(String appName, List<String> versions) {
        return regAppVersion(appName, versions.toArray(new String[0]));
    }

    List<String> regAppVersion(String appName, String... versions) {
        List<String> res = new ArrayList<>();
        Map<String, Object> appConf = master.zkAppsTracker.appConfig.get(appName);
        List<String> vers = (List<String>) SysConfig.getMapValue(appConf, "app.versions");
        if (vers == null) {
            vers = (List<String>) SysConfig.getMapValue(appConf, "cluster.versions");
        }
        if (vers == null || vers.isEmpty() || versions == null || versions.length == 0) {
            return res;
        }
        boolean add = false;
        vers.remove("");
        for (String version : versions) {
            if (!vers.contains(version)) {
                vers.add(version);
                res.add(version);
                add = true;
            }
        }
        if (add) {
            ArrayUtils.sortAppVersion(vers);
            master.zkAppsTracker.updateToZk(appName);
        }
        return res;
    }



}
