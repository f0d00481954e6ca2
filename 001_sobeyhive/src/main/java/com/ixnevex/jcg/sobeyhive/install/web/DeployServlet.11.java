package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// This file shows one section of the DeployServlet class: the handlers for removing and adding
// applications, copying an application in the background, and adding nodes. The members below
// are declared elsewhere in the class and are used by the code here:
//   public static void checkRunning() throws IOException
//   private String buildInstallPackage(String _appName, String appType, Map<String, Object> params, AsyncRunnable run) throws IOException
//   public String addNode(Map<String, Object> params) throws IOException
//   public static class AsyncThread extends HasThread
public class DeployServlet extends ServiceReqHandler {
    static AsyncThread asyncThread = null;

    /**
     * 删除一个版本
     *
     * @param request  h
     * @param response r
     * @return 结果
     * @throws IOException io
     */
    private Object removeAppVersion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null || !params.containsKey("appName") || !params.containsKey("version")) {
            throw new ParamsException("params error");
        }
        String appName = SysConfig.getMapValue(params, "appName", "");
        String version = SysConfig.getMapValue(params, "version", "");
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
        if (!vers.contains(version)) {
            return new StringBuilder(String.valueOf(appName)).append(":").append(vers).toString();
        }
        String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
        String appInstallDir = appSrcDir + "/" + appName;
        vers.remove(version);
        master.zkAppsTracker.updateToZk(appName);

        File f = new File(appInstallDir + "/" + appName + "-" + version + ".tar.gz");
        f.delete();
        f = new File(appInstallDir + "/" + appName + "-" + version + ".tar.gz.md5");
        f.delete();
        DeployExec.localExecCommand("root", null, new String[] {"rm -rf " + shellQuote(appInstallDir + "/" + appName + "-" + version + ".tar.gz") + "*"});
        master.zkAppGobalTracker.delAppPackage(appInstallDir + "/" + appName + "-" + version + ".tar.gz*");
        return new StringBuilder(String.valueOf(appName)).append(":").append(vers).toString();
    }

    /**
     * 添加一个应用
     *
     * @param request  h
     * @param response r
     * @return 结果
     * @throws IOException io
     */
    private Object addApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null || !params.containsKey("appName") || !params.containsKey("appType")) {
            throw new ParamsException("params error");
        }
        String appName = SysConfig.getMapValue(params, "appName", "");
        String appType = SysConfig.getMapValue(params, "appType", "");
        if (appName.indexOf("-") > 0) {
            appName = appName.replaceAll("-", "_");
        }
        if (master.zkAppsTracker.appConfig.containsKey(appName)
                || master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName)
                || master.deployExec.clusterConfig.configClusterRoleMaps.containsKey(appName)
        ) {
            throw new IOException("app " + appName + " already exists");
        }
        if (!appName.equals(appName.toLowerCase())) {
            throw new ConfigException("app " + appName + " of name must lower");
        }
        Map<String, Object> appConf = (Map<String, Object>) params.get("appConf");
        if (appType.equals("installPackage")) {
            BuildInstallPackage.checkAndUpdateAppConfig(master, appName, appConf);
            return "add app success";
        } else {
            checkRunning();
            LogUtils.info("appConf=" + appConf);
            return buildInstallPackage(appName, appType, appConf, null);
        }
    }

    /**
     * 删除一个应用,注意,这个应用不能部署到机器上，只能单纯的删除
     *
     * @param request  h
     * @param response r
     * @return 结果
     * @throws IOException io
     */
    private Object delApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String srcAppName = request.getParameter("appName");
            if (srcAppName != null) {
                params.put("appName", srcAppName);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "");
        if (appName == null || appName.isEmpty()) {
            throw new ParamsException("params error: appName is not exists");
        }
        delApp(master, appName);
        return new StringBuilder("delete ").append(appName).append(" success").toString();
    }

    /**
     * 删除应用的内部方法
     *
     * @param master  master
     * @param appName appName 应用名称
     * @return 总是 true
     */
    public static boolean delApp(DaemonMaster master, String appName) throws IOException {
        if (appName == null || appName.isEmpty() || appName.contains("/") || appName.contains("\\")
                || appName.equals(".") || appName.equals("..")) {
            throw new ParamsException("params error: appName is not valid");
        }
        if (master.zkAppsTracker.appConfig.containsKey(appName)) {
            List<String> appHost = master.zkAppsTracker.getAppHosts(appName);
            if (master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName) || !appHost.isEmpty()) {
                throw new ParamsException(appName + " aready install on " + appHost);
            }
        } else {
            LogUtils.warn(appName + " not exist in pool");
        }
        while (JsonZkSerializer.exists(ZkConstant.APP_PATH + "/" + appName)) {
            master.zkAppsTracker.removeAppConfig(appName);
        }
        int times = 0;
        String delAppDir = master.deployExec.clusterConfig.appInstallSrcPath + "/" + appName;
        // 最多重试 30 次删除应用目录
        while (new File(delAppDir).exists() && times++ < 30) {
            DeployExec.localExecCommand("root", null, new String[] {"rm -rf " + shellQuote(delAppDir)});
        }
        master.zkAppGobalTracker.delAppPackage(delAppDir);
        return true;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    /**
     * 复制一个应用
     *
     * @param request  h
     * @param response r
     * @return 结果
     * @throws IOException io
     */
    private Object copyApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String srcAppName = request.getParameter("srcAppName");
            if (srcAppName != null) {
                params.put("srcAppName", srcAppName);
            }
            String destAppName = request.getParameter("destAppName");
            if (destAppName != null) {
                params.put("destAppName", destAppName);
            }
            String copyType = request.getParameter("copyType");
            if (copyType != null) {
                params.put("copyType", copyType);
            }
        }

        String srcAppName = SysConfig.getMapValue(params, "srcAppName", "");
        if (srcAppName == null || srcAppName.isEmpty()) {
            throw new ParamsException("params error: srcAppName is not exists");
        }
        String destAppName = SysConfig.getMapValue(params, "destAppName", "");
        if (destAppName == null || destAppName.isEmpty()) {
            throw new ParamsException("params error: destAppName is not exists");
        }
        String copyType = SysConfig.getMapValue(params, "copyType", "");
        if (copyType == null || copyType.isEmpty()) {
            throw new ParamsException("params error: copyType is not exists");
        }
        return copyApp(params);
    }

    public static interface AsyncRunnable {
        Object run() throws Throwable;
    }

    /**
     * 复制应用的内部方法
     *
     * @param params params
     * @return 结果
     */
    private Object copyApp(Map<String, Object> params) throws IOException {
        if (params == null || params.isEmpty()) {
            throw new ParamsException("params error");
        }
        String srcAppName = SysConfig.getMapValue(params, "srcAppName", "");
        if (srcAppName == null || srcAppName.isEmpty()) {
            throw new ParamsException("params error: srcAppName is not exists");
        }
        if (!srcAppName.equals(srcAppName.toLowerCase())) {
            srcAppName = srcAppName.toLowerCase();
            SysConfig.setMapValue(params, "srcAppName", srcAppName.toLowerCase());
        }

        String destAppName = SysConfig.getMapValue(params, "destAppName", "");
        if (destAppName == null || destAppName.isEmpty()) {
            throw new ParamsException("params error: destAppName is not exists");
        }
        if (!master.zkAppsTracker.appConfig.containsKey(srcAppName)) {
            throw new ConfigException("src app " + srcAppName + " not exists int cluster app pool");
        }
        if (master.zkAppsTracker.appConfig.containsKey(destAppName)) {
            throw new ConfigException("dest app " + destAppName + " exists int cluster app pool");
        }

        String copyType = SysConfig.getMapValue(params, "copyType", "");
        int ctype = Convert.toInt(copyType, 0);
        if (!(ctype >= 1 && ctype <= 3)) {
            throw new ParamsException("params error: copyType is not Valid value");
        }

        if (!destAppName.equals(destAppName.toLowerCase())) {
            SysConfig.setMapValue(params, "destAppName", destAppName.toLowerCase());
        }

        if (SysConfig.getAppCopyFlag() == false) {
            throw new ConfigException("this platform don't support copy");
        }

        checkRunning();
        boolean needClean = false;
        try {
            if (asyncThread != null) {
                throw new InstallException("exists a running background thread");
            }
            lock();
            master.deployExec.initDataFromZk(true);
            needClean = true;
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    String srcAppName = SysConfig.getMapValue(params, "srcAppName", "");
                    String destAppName = SysConfig.getMapValue(params, "destAppName", "");
                    AppUtils.copyApp(DeployServlet.this.master, srcAppName, destAppName, ctype, pushThread);
                    return new StringBuilder("copy ").append(srcAppName).append(" to ").append(destAppName).append(" success").toString();
                }
            });

            asyncThread.failedCall = new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    String srcAppName = SysConfig.getMapValue(params, "srcAppName", "");
                    String destAppName = SysConfig.getMapValue(params, "destAppName", "");
                    DeployServlet.delApp(DeployServlet.this.master, destAppName);
                    return new StringBuilder("copy ").append(srcAppName).append(" failed, delete ").append(destAppName).toString();
                }
            };
            asyncThread.lockElastic = true;
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return new StringBuilder("started background tasks for  copy ").append(srcAppName).append(" to ").append(destAppName).append(" ").toString();
        } catch (Throwable e) {
            // 启动失败时释放锁，成功时由后台任务负责
            if (needClean) {
                unlock();
            }
            throw e;
        } finally {
            if (needClean) {
                master.deployExec.close();
            }
        }
    }

    /**
     * 添加节点接口
     *
     * @param request
     * @param response
     */
    public String addNode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String host = request.getParameter("hostList");
            if (host != null) {
                try {
                    List<Map<String, String>> hosts = InstallConstant.objectMapper.readValue(host, List.class);
                    params.put("hostList", hosts);
                } catch (IOException e) {
                    //非 JSON 格式时按主机列表字符串解析
                    long stTimes = System.currentTimeMillis();
                    while (master.deployExec == null) {
                        if (System.currentTimeMillis() - stTimes > 10000) {
                            throw new IOException("服务未就就绪");
                        }
                        ToolUtil.sleep(100);
                    }
                    master.deployExec.initDataFromZk(false);
                    List<ClusterConfigPo.HostPO> hostPos = master.deployExec.parseHost(host);
                    List<Map<String, String>> hosts = new ArrayList<>();
                    for (ClusterConfigPo.HostPO hostPo : hostPos) {
                        Map<String, String> map = new HashMap<>();
                        map.put("hostName", hostPo.hostName);
                        map.put("ip", hostPo.ip);
                        map.put("rootPass", hostPo.rootPass);
                        hosts.add(map);
                    }
                    params.put("hostList", hosts);
                } finally {
                    if (master.deployExec != null) {
                        master.deployExec.close();
                    }
                }
            }
            String cmd = request.getParameter("installApp");
            if (cmd != null) {
                try {
                    List<String> apps = InstallConstant.objectMapper.readValue(cmd, List.class);
                    params.put("installApp", apps);
                } catch (IOException e) {
                    params.put("installApp", Arrays.asList(cmd.split(",")));
                }
            }
        }
        return addNode(params);
    }
}
