package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppStatusZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeployAppsZkTracker extends ZKeeperNodeTracker {
    // 应用配置
    public Map<String, Map<String, Object>> appConfig = new HashMap<>();
    int appResourceLevel = SysConfig.getAppResourcesLevel();


    public boolean getAppRunningStatus(String appName, String hostName) {
        try {
            Map<String, Object> appHostStats = DeployAppStatusZkTracker.getAppStatus(appName, hostName);
            if (appHostStats == null || appHostStats.isEmpty()) {
                return false;
            }
            Pair<String, String> _appHostStats = DeployAppStatusZkTracker.getAppStats(appName, hostName, appHostStats);
            return "running".equals(_appHostStats.getFirst());
        } catch (IOException e) {
            LogUtils.error("getAppRunningStatus", e);
        }
        return false;
    }

    public List<String> getHostRunningApps(String hostName) {
        List<String> apps = new ArrayList<>();
        for (String appName : appConfig.keySet()) {
            if (getAppRunningStatus(appName, hostName)) {
                apps.add(appName);
            }
        }
        return apps;
    }


    public String getAppServicesPort(String appName) throws IOException {
        if (!appConfig.containsKey(appName)) return null;
        Map<String, Object> appConf = appConfig.get(appName);
        int insConfType = (Integer) appConf.get("insConfType");
        Map<String, Object> config = null;
        if ((insConfType & 1) == 1)
            config = (Map<String, Object>) appConf.get("app");
        else if (insConfType == 2)
            config = (Map<String, Object>) appConf.get("cluster");
        if (config == null) return null;

        String configPortKey = SysConfig.getMapValue(config, "configPortKey", "");
        String defaultPort = SysConfig.getMapValue(config, "defaultPort", "");
        Map<String, String> aconfig = (Map<String, String>) config.get("config");
        if (aconfig == null) return defaultPort;

        return getBaseAppServicesPort(aconfig, configPortKey, defaultPort);
    }

    public static String getAppServiceUrl(AppRolePO app) {
        String defaultPort = getBaseAppServicesPort(app);
        if (defaultPort == null) defaultPort = "";
        return getAppServiceUrl(app.hosts, defaultPort);
    }

    public static String getAppServiceUrl(List<String> hosts, String port) {
        if (port.trim().isEmpty()) return StringUtils.join(hosts, ",");
        String servUrl = "";
        for (String string : hosts) {
            servUrl += "," + string.trim() + ":" + port.trim();
        }
        if (!servUrl.isEmpty()) servUrl = servUrl.substring(1);
        return servUrl;
    }

    public static String getBaseAppServicesPort(AppRolePO app) {
        return getBaseAppServicesPort(app.config, app.configPortKey, app.defaultPort);
    }

    public static String getBaseAppServicesPort(AppRolePO app, String key, String defaultPort) {
        return getBaseAppServicesPort(app.config, key, defaultPort);
    }

    public static String getBaseAppServicesPort(Map<String, String> config, String key, String defaultPort) {
        if (key == null || key.isEmpty()) return defaultPort;
        for (String file : config.keySet()) {
            String cnt = config.get(file);
            String[] items = cnt.split("\\n");
            for (String item : items) {
                if (item.indexOf("=") > 0) {
                    String tmp[] = item.split("=");
                    if (key.equals(tmp[0].trim())) {
                        return tmp[1].trim().replace("\\r", "").replace("\\n", "");
                    }
                }
            }
        }
        return defaultPort;
    }

    /**
     * 同步应用的配置文件
     */
    private void writeAndSyncFile(final ClusterConfigPo clusterConfig, final List<ClusterConfigPo.HostPO> hostLists,
                                  final AppRolePO appPO, final Map<String/* filepath */, String> _filePath, boolean newThread) throws IOException {

        if (hostLists == null || _filePath == null) return;
        if (hostLists.isEmpty() || _filePath.isEmpty()) return;
        final Map<String/* filepath */, String> filePath = new HashMap<String, String>();
        for (String file : _filePath.keySet()) {
            String nFile = file;
            String cnt = _filePath.get(file);
            nFile = SysConfig.replaceAppEnv(clusterConfig, appPO, nFile);

            cnt = SysConfig.replaceAppEnv(clusterConfig, appPO, cnt);
            filePath.put(nFile, cnt);
        }

        if (!newThread) {
            for (final String fileName : filePath.keySet()) {
                LogUtils.info("配置文件变更：" + fileName);
                SysConfig.writeFile(fileName + ".tmpl", filePath.get(fileName));

            }
            DeployEnvZkTracker.syncConfigFile(clusterConfig, hostLists, filePath.keySet().toArray(new String[0]));
        } else {
            HasThread thread = new HasThread() {
                @Override
                public void run() {
                    try {
                        for (final String fileName : filePath.keySet()) {
                            LogUtils.info("配置文件变更：" + fileName);
                            SysConfig.writeFile(fileName + ".tmpl", filePath.get(fileName));
                        }
                        DeployEnvZkTracker.syncConfigFile(clusterConfig, hostLists, filePath.keySet().toArray(new String[0]));
                    } catch (Throwable e) {
                        LogUtils.error("同步应用" + appPO.appName + "配置文件失败 " + filePath, e);
                    }
                }
            }.setDaemon(true).setName("asyncFile");
            DeployExec.asyncPool.submit(thread);
        }
    }

    public void syncAppConfigFiles(ClusterConfigPo clusterConfig, AppRolePO app, List<ClusterConfigPo.HostPO> hosts) throws IOException {
        Map<String, Object> appConf = appConfig.get(app.appName);
        if (appConf == null) return;
        Map<String, String> filePath = new HashMap<String, String>();
        int insConfType = (Integer) appConf.get("insConfType");
        Map<String, Object> config = null;
        if ((insConfType & 1) == 1) {
            config = (Map<String, Object>) appConf.get("app");
            if (config != null) {
                Map<String, String> appConfPath = (Map<String, String>) config.get("config");
                filePath.putAll(appConfPath);
            }
        }
        if ((insConfType & 2) == 2) {
            config = (Map<String, Object>) appConf.get("cluster");
            if (config != null) {
                Map<String, String> appConfPath = (Map<String, String>) config.get("config");
                filePath.putAll(appConfPath);
            }
        }
        if (filePath.isEmpty()) return;
        writeAndSyncFile(clusterConfig, hosts, app, filePath, false);
    }

    public void updateToZk(String appName, AppRolePO app) {
        updateToZk(appName, app, false);
    }

    public void updateToZk(String appName, AppRolePO app, boolean forceUpdate) {
        boolean needUpdate = false;
        Map<String, Object> _config = appConfig.get(appName);
        if (app.version != null && !app.version.isEmpty() && !app.version.equals(_config.get("version"))) {
            _config.put("version", app.version);
            needUpdate = true;
        }
        List<String> hostList = (List<String>) _config.get("installHost");
        if (hostList == null) {
            hostList = new ArrayList<String>();
            _config.put("installHost", hostList);
        }
        DeployInstall.sortString(app.hosts);
        for (String string : app.hosts) {
            if (!hostList.contains(string)) {
                hostList.add(string);
                needUpdate = true;
            }
        }
        DeployInstall.sortString(hostList);

        Map<String, String> appCfg = null;
        if (app instanceof UserAppRolePO) {
            appCfg = (Map<String, String>) _config.get("app.config");
            if (appCfg == null) {
                appCfg = new HashMap<String, String>();
                SysConfig.setMapValue(_config, "app.config", appCfg);
            }
        } else {
            appCfg = (Map<String, String>) _config.get("cluster.config");
            if (appCfg == null) {
                appCfg = new HashMap<String, String>();
                SysConfig.setMapValue(_config, "cluster.config", appCfg);
            }
        }

        if (!app.config.isEmpty()) {
            for (String file : app.config.keySet()) {
                String appFcnt = app.config.get(file);
                String cCfg = Convert.toString(appCfg.get(file), "");
                if (!cCfg.equals(appFcnt)) {
                    appCfg.put(file, appFcnt);
                    needUpdate = true;
                }
            }
        }

        if (needUpdate || forceUpdate) {
            updateToZk(appName, _config);
        }
    }

    public void updateToZk(String appName, String key, Object value) {
        Map<String, Object> _config = appConfig.get(appName);
        Object oldVal = SysConfig.getMapValue(_config, key);
        if (!value.equals(oldVal)) {
            SysConfig.setMapValue(_config, key, value);
            updateToZk(appName, _config);
        }
    }

    /**
     * 删除已安装主机信息
     */
    public boolean removeHost(String appName, String host) {
        Map<String, Object> appAtr = appConfig.get(appName);
        if (appAtr != null) {
            List<String> hosts = (List<String>) appAtr.get("installHost");
            if (hosts == null) return false;
            return hosts.remove(host);
        }
        return false;
    }

    public void updateToZk(AppRolePO appPo) {
        if (appPo instanceof UserAppRolePO)
            ClusterConfigPoZkSerializer.parseAppPoToZk(master.deployExec.clusterConfig, master.deployExec.clusterConfig, (UserAppRolePO) appPo);
        else if (appPo instanceof UserClusterRolePO)
            ClusterConfigPoZkSerializer.parseAppPoToZk(master.deployExec.clusterConfig, master.deployExec.clusterConfig, (UserClusterRolePO) appPo);

    }

    public void updateToZk(String appName) {
        Map<String, Object> appAtr = appConfig.get(appName);
        updateToZk(appName, appAtr);
    }

    public static void updateToZk(String appName, Map<String, Object> appAtr) {
        List<String> hosts = (List<String>) appAtr.get("installHost");
        if (hosts == null || hosts.isEmpty()) {
            appAtr.put("version", "");
            appAtr.put("appHome", "${APP_BASE}/${appName}-${version}");

        }
        JsonZkSerializer.updateZkData(ZkConstant.APP_PATH + "/" + appName, appAtr, 1);
    }

    Map<String/* app */, Boolean/* isUpdate */> refreshAppStatusInfo = new HashMap<String, Boolean>();
    RefreshAppStatusThread refreshAppStatusTh = null;
    public static ResMonitorThread resThread = null;

    public boolean refreshAppStatusInfo() {
        appResourceLevel = SysConfig.getAppResourcesLevel();
        if (refreshAppStatusTh == null) {
            refreshAppStatusTh = new RefreshAppStatusThread();
            refreshAppStatusTh.setName("refreshAppStatusInfo").setDaemon(true).start();
        }
        return true;
    }

    public void startMonitorSystemResources() {
        if (resThread == null) {
            if (SysConfig.getSystemResourcesFlushInterval() > 0) {
                resThread = new ResMonitorThread(master);
                resThread.setDaemon(true);
                resThread.setName("systemResMonitor");
                resThread.start();
            }
        } else {
            long ntime = System.currentTimeMillis();
            if ((ntime - resThread.activeTime) > 60 * 1000) {
                try {
                    int pid = getSubBashPid(resThread.getThread());
                    if (pid > 0) {
                        String pids = DeployExec.getSubPids(pid);
                        DeployExec.localExecCommand(null, null, new String[]{"kill -9 " + pids});
                    }
                    resThread.running = false;
                    resThread.stop();
                } catch (Throwable e) {
                }
                if (SysConfig.getSystemResourcesFlushInterval() > 0) {
                    resThread = new ResMonitorThread(master);
                    resThread.setDaemon(true);
                    resThread.setName("systemResMonitor");
                    resThread.start();
                }
            }
        }
    }


    Map<String, Object> allAppStatus = new HashMap<>();
    Map<Long, Integer> appCheckThreadStep = new HashMap<Long, Integer>();

    public static Map<String, Object> readAppStatus(String appName, String hostName) throws IOException {
        return DeployAppStatusZkTracker.getAppStatus(appName, hostName);
    }

    /**
     * 设置线程表
     *
     * @param step 当前线程的检查步骤
     */
    void setCheckThread(int step) {
        appCheckThreadStep.put(Thread.currentThread().getId(), step);
    }

    long getCheckThread(Thread th) {
        return appCheckThreadStep.get(th.getId());
    }

    /**
     * 应用操作线程
     *
     */
    class AppCtlThread extends HasThread {
        long startOrderTime = System.currentTimeMillis();
        AppStatusThread thr;
        List<String> orders = new LinkedList<String>();
        boolean locked = false;

        AppCtlThread(AppStatusThread thr) {
            this.thr = thr;
            synchronized (thr.orders) {
                orders.addAll(thr.orders);
                thr.orders.clear();
            }
        }

        @Override
        public void stop() {
            if (locked) {
                unlockAppCtl(thr.appRolePO.appName);
                locked = false;
            }
            super.stop();
        }

        /**
         * 应用操作线程
         */
        @Override
        public void run() {
            // 是否此阶段需要操作
            if (!DeployZkCheck.checkTimeout(10 * 1000))
                return;
            // 启动超时时间
            int waitTime = thr.appRolePO.restartWaitTime > 0 ? thr.appRolePO.restartWaitTime : 600000;
            String lastOrder = "";
            boolean needSleep = false;
            try {
                Map<String, Object> _appState = null;
                LogUtils.info("AppCtlThread " + thr.appRolePO.appName + "  " + orders);
                for (String order : orders) {
                    lastOrder = order;
                    needSleep = false;
                    locked = false;
                    try {
                        // 如果是在进行mysql同步或是mysql正在同步，无法停止
                        if ("stop".equals(order) && isMysql(thr.appRolePO) && (isMysqlInSync(thr.appRolePO))) continue;

                        LogUtils.info("AppCtlThread " + order + "  " + thr.appRolePO.appName);
                        if ((thr.appRolePO.isStartLock || thr.appRolePO.isClusterStart || isMysql(thr.appRolePO)) && order.equals("start")) {
                            if (!lockAppCtl(thr.appRolePO.appName)) {
                                LogUtils.info("localAppCtl " + order + " " + thr.appRolePO.appName + " locked failed");
                                continue;
                            }
                            LogUtils.info("AppCtlThread " + order + "  " + thr.appRolePO.appName + " locked success");
                            locked = true;
                        }

                        boolean started = localAppCtl(thr.appRolePO, order);
                        if (started) {
                            if(thr.appStatus != null) _appState = (Map<String, Object>) thr.appStatus.get("State");
                            if (_appState != null && order.equals("start")) {
                                _appState.put("restartTime", System.currentTimeMillis());
                                SysConfig.setMapValue(_appState, "checkFallTimes", 0);
                            }
                            needSleep = true;
                        }

                        if (order.equals("start")) {
                            AppStatusThread ast = null;
                            // 调整状态检查线程的启动时间
                            ast = refreshAppStatusTh.appStatusThreads.get(thr.appRolePO.appName);
                            if (ast != null) {
                                refreshAppStatusTh.appStatusThreads.get(thr.appRolePO.appName).startTime = System.currentTimeMillis() - (started ? waitTime / 2 : waitTime);
                            }
                        }

                        if (started && locked) {
                            String checkCmd = getAppLocalCtlCmd(thr.appRolePO, "check");
                            if (checkCmd != null && !checkCmd.isEmpty()) {
                                LogUtils.info(thr.appRolePO.appName + " 存在检测脚本:" + checkCmd);
                                long cst = thr.appRolePO.checkStatusInterval;
                                if (cst == 0) cst = 10 * 1000;
                                long time = System.currentTimeMillis();
                                long checkTime = waitTime - cst * 2 - 120000;
                                while ((System.currentTimeMillis() - time) < checkTime && DeployExec.localExecCommand(null, null, new String[]{checkCmd}) != 0) {
                                    ToolUtil.sleep(cst / 2);
                                }
                            }
                        }

                        if (started) {
                            thr.orders.clear();
                        }
                    } catch (Throwable e) {
                        if (e instanceof ThreadDeath || e instanceof InterruptedException)
                            return;
                        LogUtils.error("localAppCtl " + thr.appRolePO.appName + " " + order, e);
                        _appState = null;
                        if (thr.appStatus != null) {
                            _appState = (Map<String, Object>) thr.appStatus.get("State");
                            //总失败并且当前可执行启动的情况下需要减少下次失败的时间以便快速重启
                            if (_appState != null && order.equals("start"))
                                _appState.put("restartTime", System.currentTimeMillis() - waitTime + 120000);
                        }
                    } finally {
                        if (locked) {
                            unlockAppCtl(thr.appRolePO.appName);
                        }
                    }
                }
            } catch (Throwable e) {
                LogUtils.error("AppCtlThread " + thr.appRolePO.appName + "  " + lastOrder + "  error:", e);
            } finally {
                if (needSleep && "start".equals(lastOrder)) {
                    long stime = System.currentTimeMillis() - startOrderTime;
                    stime = waitTime - stime - 60000;
                    stime = stime > 60000 ? 60000 : stime;
                    if (stime > 0) ToolUtil.sleep(stime);
                }
                synchronized (thr.appRolePO) {
                    thr.appCtlThread = null;
                }
                System.gc();
            }
        }
    }
}
