package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {
    static AsyncThread asyncThread = null;

    public interface AsyncRunnable {
        Object run() throws Throwable;
    }

    private Object rebuildLbService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> params = getBody(req);
        if (params == null) {
            params = new HashMap<>();
            String lbName = req.getParameter("lbName");
            params.put("lbName", lbName);
            String force = req.getParameter("force");
            params.put("force", force);
        }
        LogUtils.info("params=" + params);
        String lbName = SysConfig.getMapValue(params, "lbName", "");
        boolean force = Convert.toBool(SysConfig.getMapValue(params, "force", "false"), false);
        if (lbName == null || lbName.isEmpty()) {
            throw new ParamsException("params error:not have lb name [lbName]");
        } else if ("all".equals(lbName)){
            for (String _lbName : master.zkLoadBalanceTracker.loadBalanceConfig.keySet()) {
                master.zkLoadBalanceTracker.checkLbRun(_lbName, null, force);
            }
            return "backend task running";
        } else if (master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(lbName)) {
            master.zkLoadBalanceTracker.checkLbRun(lbName, null, force);
            return "backend task running";
        } else {
            throw new ParamsException("params error:not have LBS " + lbName);
        }
    }

    private Object removeLbService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> params = getBody(req);
        LogUtils.info("params=" + params);
        String lbName = SysConfig.getMapValue(params, "lbName", "");
        if (lbName == null || lbName.isEmpty()) {
            throw new ParamsException("params error:not have lb name [lbName]");
        } else {
            master.zkLoadBalanceTracker.deleteBalanceService(lbName);
            return "delete success";
        }
    }

    private Object updateAppImage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> params = getBody(req);
        if (params == null) {
            params = new HashMap<>();
            String imageFile = req.getParameter("imageFile");
            params.put("imageFile", imageFile);
            String imageName = req.getParameter("imageName");
            params.put("imageName", imageName);
            String version = req.getParameter("version");
            params.put("version", version);
            String appName = req.getParameter("appName");
            params.put("appName", appName);
            String destImageName = req.getParameter("destImageName");
            params.put("destImageName", destImageName);
        }
        String imageFile = SysConfig.getMapValue(params, "imageFile", "");
        String imageName = SysConfig.getMapValue(params, "imageName", "");
        String version = SysConfig.getMapValue(params, "version", "");
        String appName = SysConfig.getMapValue(params, "appName", "");
        SysConfig.getMapValue(params, "destImageName", "");

        if (imageFile == null || imageFile.isEmpty()) {
            throw new ParamsException("params error: imageFile is not exists");
        }

        final String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        try {
            lock();
            if (imageName == null || imageName.isEmpty()) {
                throw new ParamsException("params error: imageName is not exists");
            }
            if (version == null || version.isEmpty()) {
                throw new ParamsException("params error: version is not exists");
            }
            if (appName == null || appName.isEmpty()) {
                throw new ParamsException("params error: appName is not exists");
            }
            if (!new File(appSrcDir + '/' + imageFile).exists()) {
                throw new ParamsException("params error: imageFile not exists " + appSrcDir + '/' + imageFile);
            }

            AppRolePO app = this.master.zkAppsTracker.getAppPo(appName);
            if (app == null || !this.master.zkAppsTracker.appConfig.containsKey(appName)) {
                throw new ConfigException("app " + appName + " not exists");
            }
            if (app.versions.size() == 0) {
                throw new ConfigException("app " + appName + " not exists version");
            }
            String lastVersion = app.versions.get(app.versions.size() - 1);
            String lastAppInsPackage = master.deployExec.clusterConfig.appInstallSrcPath + '/'
                                       + appName + '/' + appName + '-' + lastVersion + ".tar.gz";
            if (!new File(lastAppInsPackage).exists()) {
                throw new ConfigException("params error: last version install package not exists " + lastAppInsPackage);
            }
            final Map<String, Object> param = new HashMap<>(params);
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    try {
                        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                        return AppUtils.updatePackageImage(master, param, pushThread);
                    } finally {
                        if (!imageFile.isEmpty() && new File(appSrcDir + '/' + imageFile).exists()){
                            new File(appSrcDir + '/' + imageFile).delete();
                        }
                    }
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging process image file and update install package for " + appName;
        } catch (Throwable e) {
            unlock();
            if (!imageFile.isEmpty() && new File(appSrcDir + '/' + imageFile).exists()){
                new File(appSrcDir + '/' + imageFile).delete();
            }
            throw e;
        }
    }

    private Object updateAppSoft(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> params = getBody(req);
        if (params == null) {
            params = new HashMap<>();
            String appFile = req.getParameter("appFile");
            params.put("appFile", appFile);
            String version = req.getParameter("version");
            params.put("version", version);
            String appName = req.getParameter("appName");
            params.put("appName", appName);
        }
        String appFile = SysConfig.getMapValue(params, "appFile", "");
        String version = SysConfig.getMapValue(params, "version", "");
        String appName = SysConfig.getMapValue(params, "appName", "");

        if (appFile == null || appFile.isEmpty()) {
            throw new ParamsException("params error: appFile is not exists");
        }

        final String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        try {
            lock();
            if (version == null || version.isEmpty()) {
                throw new ParamsException("params error: version is not exists");
            }
            if (appName == null || appName.isEmpty()) {
                throw new ParamsException("params error: appName is not exists");
            }
            if (!new File(appSrcDir + '/' + appFile).exists()) {
                throw new ParamsException("params error: appFile not exists " + appFile);
            }

            AppRolePO app = this.master.zkAppsTracker.getAppPo(appName);
            if (app == null || !this.master.zkAppsTracker.appConfig.containsKey(appName)) {
                throw new ConfigException("app " + appName + " not exists");
            }
            if (app.versions.size() == 0) {
                throw new ConfigException("app " + appName + " not exists version");
            }
            String lastVersion = app.versions.get(app.versions.size() - 1);
            String lastAppInsPackage = master.deployExec.clusterConfig.appInstallSrcPath + '/'
                                       + appName + '/' + appName + '-' + lastVersion + ".tar.gz";
            if (!new File(lastAppInsPackage).exists()) {
                throw new ConfigException("params error: last version install package not exists " + lastAppInsPackage);
            }
            final Map<String, Object> param = new HashMap<>(params);
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    try {
                        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                        return AppUtils.updatePackageAppsoft(master, param, pushThread);
                    } finally {
                        if (!appFile.isEmpty() && new File(appSrcDir + '/' + appFile).exists()){
                            new File(appSrcDir + '/' + appFile).delete();
                        }
                    }
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging process image file and update install package for " + appName;
        } catch (Throwable e) {
            unlock();
            if (!appFile.isEmpty() && new File(appSrcDir + '/' + appFile).exists()){
                new File(appSrcDir + '/' + appFile).delete();
            }
            throw e;
        }
    }

    private Object uploadImageToRegistry(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> params = getBody(req);
        String imageFile = SysConfig.getMapValue(params, "imageFile", "");
        String imageName = SysConfig.getMapValue(params, "imageName", "");
        String version = SysConfig.getMapValue(params, "version", "");
        String registryUrl = SysConfig.getMapValue(params, "registryUrl", "");
        SysConfig.getMapValue(params, "regPath", "/");

        if (imageFile == null || imageFile.isEmpty()) {
            throw new ParamsException("params error: imageFile is not exists");
        }

        final String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        try {
            lock();
            if (imageName == null || imageName.isEmpty()) {
                throw new ParamsException("params error: imageName is not exists");
            }
            if (version == null || version.isEmpty()) {
                throw new ParamsException("params error: version is not exists");
            }
            if (registryUrl == null || registryUrl.isEmpty()) {
                throw new ParamsException("params error: registryUrl is not exists");
            }
            if (!registryUrl.startsWith("https://")) {
                throw new ParamsException("params error: registryUrl is must start with https://");
            }

            boolean isInlist = false;
            List<Object> regList = RegistryManager.readRegList(master);
            for (Object object : regList) {
                Map<String, Object> reg = (Map<String, Object>) object;
                if (registryUrl.equals(reg.get("url"))) {
                    isInlist = true;
                }
            }
            if (!isInlist) {
                throw new ParamsException("params error: registryUrl is not in  " + ZkConstant.REGISTRY_PATH);
            }
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    return RegistryManager.uploadImageToRegistry(master, params, pushThread);
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging process image file and upload to registry " + registryUrl;
        } catch (Throwable e) {
            unlock();
            if (!imageFile.isEmpty() && new File(appSrcDir + '/' + imageFile).exists()){
                new File(appSrcDir + '/' + imageFile).delete();
            }
            throw e;
        }
    }

    private Object downloadImageFromRegistry(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        throw new IOException("not supported");
    }

    private Object copyImageBetweenRegistry(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        throw new IOException("not supported");
    }

    public Object buildPackageFromRegistry(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> params = getBody(req);
        String appType = SysConfig.getMapValue(params, "appType","");
        final String registryUrl = SysConfig.getMapValue(params, "registryUrl", "");
        SysConfig.getMapValue(params, "regPath", "/");
        final String imageName = SysConfig.getMapValue(params, "imageName", "");
        final String version = SysConfig.getMapValue(params, "version", "");
        final String runParams = SysConfig.getMapValue(params, "appConf.runParams", "");
        if (params == null){
            throw new ParamsException("params is null ");
        }
        if (!appType.equals("dockerService") && !appType.equals("swarmService")){
            throw new ParamsException("only support build installPackage with dockerService or swarmService ");
        }
        params.put("appName", imageName);
        if (appType == null || appType.isEmpty()){
            throw new ParamsException("params error: appType is not exists");
        }
        if (runParams == null || runParams.isEmpty()){
            throw new ParamsException("params error: runParams is not exists");
        }
        if (registryUrl == null || registryUrl.isEmpty()) {
            throw new ParamsException("params error: registryUrl is not exists");
        }
        if (imageName == null || imageName.isEmpty()) {
            throw new ParamsException("params error: imageName is not exists");
        }
        if (version == null || version.isEmpty()) {
            throw new ParamsException("params error: version is not exists");
        }
        final String appName = imageName;
        if (this.master.zkAppsTracker.appConfig.containsKey(appName) ||
            this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName) ||
            this.master.deployExec.clusterConfig.configClusterRoleMaps.containsKey(appName)) {
            throw new IOException("app " + appName + " is aready exists");
        }
        List<String> appNames = new ArrayList<>(this.master.zkAppsTracker.appConfig.keySet());
        for (String an : appNames) {
            // 与已存在的应用重名
            if (an.equals(appName)) {
                throw new IOException("Applying " + appName + " to conflict with the name of the application " + an);
            }
        }

        if (!appName.equals(appName.toLowerCase())) {
            throw new ConfigException("app " + appName + " name must lower");
        }
        Map<String, Object> appConf = (Map<String, Object>) params.get("appConf");
        appConf.put("version", version);
        LogUtils.info("appConf=" + appConf);


        writeDeployLog("beging process image file and upload to registry " + registryUrl);
        return buildInstallPackage(appName, appType, appConf, new AsyncRunnable() {
            @Override
            public Object run() throws IOException {
                LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                String appSrcDir= master.deployExec.clusterConfig.appInstallSrcPath;
                Object str = RegistryManager.downImageFromRegistry(master, params, pushThread);
                writeDeployLog("res=" + str);
                appConf.put("imageFile", imageName + '/' + imageName + '-' + version + ".tar.gz");
                if (!new File(appSrcDir + '/' + imageName).exists()){
                    new File(appSrcDir + '/' + imageName).mkdirs();
                }
                String destTargz = appSrcDir + '/' + imageName + '/' + imageName + '-' + version + ".tar.gz";
                String srcTargz = appSrcDir + "/temporary/" + imageName + '-' + version + ".tar.gz";
                String command = "mv -f " + srcTargz + " " + destTargz;
                writeDeployLog("移动镜像文件: " + command);
                int res = DeployExec.localExecCommand("root", null, new String[]{command});
                if (res != 0) {
                    writeDeployLog("存在类似的镜像，新导入后可能覆盖原有同名镜像");
                    throw new IOException("移动镜像文件失败： " + command);
                }

                return "down image from registry " + registryUrl + " success and save to file:" + destTargz;
            }
        });
    }


    public static class DeployTaskConfig {

        public String deployStatus = "none";
        public Map<String, List<String>> deployCtlAppNames = new HashMap<>();
        public DeployCommand currentCmd;
        public long inactiveTimeMs = 1800000L;// 半个小时活动时间
        public String errorMsg = null;
        public int maxTryTimes = 1;
        public boolean killed = false;

        public String logFile = null;
        public OutputStream out = null;
        public Process proc = null;
        public long activeTime = 0;
    }

    public final static DeployTaskConfig deployConfig = new DeployTaskConfig();
    static Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");
    static DeployThreadListener deployListener = null;
    static String deployBaseCmd = null;
    static void initDeployCmd() throws IOException {
        if (deployBaseCmd == null){
            String _startCmd = SysConfig.getInstallHome();
            if (java.io.File.separator.equals("/")) {
                // unix like
                deployBaseCmd = _startCmd + "/sbin/installer deploy ";
            } else {
                // Windows
                deployBaseCmd = _startCmd + "\\sbin\\start-deploy.cmd ";
            }
        }
    }
    static class DeployCommand implements Serializable {

        private static final long serialVersionUID = -2208903678241938904L;
        String appName;
        String apiName;
        Map<String, List<String>> appHosts = new HashMap<>();
        String command;
        String desc = "";

        public void setAppHosts(String appName, String... host){
            List<String> hosts = new ArrayList<>();
            if (host != null){
                for (String string : host) {
                    hosts.add(string);
                }
            }
            this.appHosts.put(appName, hosts);
        }
        public void setAppHosts(String appName, List<String> hosts){
            this.appHosts.put(appName, hosts);
        }
        public void setAppHosts(Map<String, List<String>> appHosts){
            this.appHosts.putAll(appHosts);
        }

        List<String> params = new ArrayList<>();
        AsyncRunnable beforeCall;
        AsyncRunnable afterCall;
        AsyncRunnable failedCall;
        public DeployCommand(String apiName) throws IOException{
            this.apiName = apiName;
            if (deployBaseCmd == null){
                initDeployCmd();
            }
            this.command = deployBaseCmd;
        }
        public void addParams(String... params) {
            for (String string : params) {
                this.params.add(string);
            }
        }
        @Override
        public String toString() {
            return command + " " + StringUtils.join(" ", params);
        }
    }



}
