package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.utils.Utils;

// Tracks the applications deployed on this host: checks MySQL sync state and runs a
// per-application status checking thread, which refreshes app status, records timeouts,
// and restarts or stops apps as needed.
public class DeployAppsZkTracker extends ZKeeperNodeTracker{
    RefreshAppStatusThread refreshAppStatusTh=null;

    Map<String, Object> allAppStatus = new HashMap<>();

    boolean restartDockers = false;

    DeployAppResourcesZkTracker deployStatus = null;

    public boolean isMysqlInSync(AppRolePO appRolePO) {
        String cmd = new StringBuilder().append("docker top ").append(appRolePO.appName).append("-").append(master.hostName).append("|grep sync >/dev/null 2>&1").toString();
        try {
            ClusterConfigPo.HostPO host  = master.deployExec.clusterConfig.clusterHostNameMaps.get(master.hostName);
            int res = DeployExec.sshExecCommand(host, cmd);
            if(res==0){
                return true;
            }else{
                return false;
            }
        } catch (IOException e) {
            LogUtils.error(new StringBuilder("isMysqlInSync :").append(cmd).toString(),e);
            return false;
        }
    }

    static final Map<String, Integer> appCheckTimeoutTimes = new HashMap<>();

    // 周期性获取单个应用的状态，写入zk，并在需要时重启应用
    class AppStatusThread extends HasThread{
        int statusTimeout = SysConfig.getAppStatusFlushTimeout();
        boolean checkIn=true;
        AppRolePO appRolePO;
        long checkTimes  = 0;
        long lastCheckTimes=0;
        long stime=0;
        long appStatusTime = System.currentTimeMillis();
        Map<String, Object> appStatus;

        boolean checkRunning=true;

        long startTime=System.currentTimeMillis();
        AppCtlThread appCtlThread=null;
        List<String> orders = new LinkedList<>();
        boolean addOrder(String order){
            synchronized (appRolePO){
                if(appCtlThread==null){
                    // 用前判空
                }else {
                    return false;
                }
            }
            if(orders.contains(order)){
                orders.remove(order);
            }
            return orders.add(order);
        }

        long ctlStartTime=0;
        void startAppCtlThread(){
            long ctlStartTime = System.currentTimeMillis();
            List<String> appCtlHosts = DeployServlet.deployConfig.deployCtlAppNames.get(appRolePO.appName);
            boolean inCtl = false;
            if(DeployServlet.deployConfig.deployStatus.equals("running") && appCtlHosts!=null && appCtlHosts.contains(master.hostName) ){
                inCtl=true;
            }
            if(!inCtl && ctlStartTime-this.ctlStartTime >30000 && !orders.isEmpty()){
                if(orders.contains("start")){
                    SysConfig.setMapValue(appStatus, "State.checkFallTimes", 0);
                }
                synchronized (appRolePO) {
                    if (appCtlThread == null) {
                        appCtlThread = new AppCtlThread(this);
                        appCtlThread.setDaemon(true).setName("ctl-" + appRolePO.appName + "-" + appCtlThread.orders).start();
                        this.ctlStartTime = System.currentTimeMillis();      // 标识自己控制时间
                    }
                }
            }
        }


        @Override
        public void run() {
            setCheckThread(0);
            while (checkRunning && appRolePO==null){
                ToolUtil.sleep(1000);
            }
            if("docker".equals(appRolePO.appName)){
                startTime=System.currentTimeMillis() - 10*60*1000;
            }else{
                startTime=System.currentTimeMillis() - 10*60*1000 + 30*1000;
            }
            while (checkRunning && !master.stopped){
                if(checkIn || appRolePO==null){
                    ToolUtil.sleep(2000);
                    continue;
                }
                Map<String, Object> appStatus = new HashMap<>();
                try {
                    synchronized (appRolePO){
                        checkIn=true;
                        this.appStatus=null;
                    }
                    checkTimes++;
                    stime=System.currentTimeMillis();
                    setCheckThread(0);
                    getAppStatus(appRolePO, appStatus);
                    allAppStatus.put(appRolePO.appName, appStatus);
                    appStatus.put("time", System.currentTimeMillis());
                    appStatus.put("timeStr", DateUtils.format(new Date()));
                }catch (Throwable e){
                    if(!(e instanceof ThreadDeath)){
                        LogUtils.warn(new StringBuilder("获取应用 ").append(appRolePO.appName).append("状态信息失败：").toString(),e);
                    }
                    appStatus.put("error",StringUtils.printStackTrace(e));
                    allAppStatus.put(appRolePO.appName, appStatus);
                }finally {
                    if(DeployZkCheck.checkTimeout(10000L)){
                        update(appStatus);
                        if(checkTimes>3 && lastCheckTimes!=checkTimes){
                            lastCheckTimes=checkTimes;
                            checkAppStatus();
                        }
                    }else {
                        LogUtils.warn("check zk timeout 10000ms");
                        Utils.sleep(10000L);
                        return;
                    }
                }
            }
        }

        void update(Map<String, Object> appStatus){
            try {
                appStatusTime = System.currentTimeMillis();
                this.appStatus = appStatus;
                String checkStats = SysConfig.getMapValue(appStatus,"State.checkStatus","error");
                String status = new StringBuilder(" status:").append(SysConfig.getMapValue(appStatus, "State.Status")).append(" checkStatus:").append(checkStats).toString();
                // 写状态文件
                long _startTime = Convert.toLong(SysConfig.getMapValue(appStatus,"State.restartTime"),0L);
                long startTime = _startTime;
                if(this.appStatus!=null){
                    startTime = Convert.toLong(SysConfig.getMapValue(this.appStatus,"State.restartTime"),0L);
                    if(startTime>_startTime){
                        SysConfig.setMapValue(appStatus,"State.restartTime",startTime);
                    }
                }
                int waitTime = appRolePO.restartWaitTime>0?appRolePO.restartWaitTime:600000;
                int checkFallTimes =Convert.toInt(SysConfig.getMapValue(appStatus,"State.checkFallTimes"),0);
                if("error".equals(checkStats) && appStatusTime-_startTime>waitTime){
                    SysConfig.setMapValue(appStatus,"State.checkFallTimes",checkFallTimes+1);
                }else {
                    SysConfig.setMapValue(appStatus,"State.checkFallTimes",0);
                }
                String appHostZkNode = new StringBuilder().append(ZkConstant.APP_STATUS).append("/").append(appRolePO.appName).append("/").append(master.hostName).toString();
                JsonZkSerializer.updateZkData(appHostZkNode, appStatus, 2);
                long ustime= System.currentTimeMillis()-stime;
                if(ustime>10000){
                    LogUtils.warn(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }else if(ustime>5000){
                    LogUtils.info(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }else{
                    LogUtils.debug(new StringBuilder("refreshAppStatus appName:").append(appRolePO.appName).append(status).append("  useTime:").append(ustime).append("ms").toString());
                }
                appCheckTimeoutTimes.put(appRolePO.appName,0);
            }catch (Throwable e){
            }
        }

        public void checkAppStatus() {
            try{
                if(appStatus==null || appRolePO.isAutoRestart==false ){
                    return;
                }
                String runStatus = SysConfig.getMapValue(appStatus, "State.Status","exited");
                String checkStatus = SysConfig.getMapValue(appStatus, "State.checkStatus","");
                if("task".equals(appRolePO.schAppServType)){
                    return;
                }
                if("running".equals(runStatus) && !"error".equals(checkStatus)){
                    return;
                }
                synchronized (appRolePO){
                    if(appCtlThread!=null){
                        if(System.currentTimeMillis()-appCtlThread.startOrderTime > 10*60*1000){     // 阻塞超过10分钟
                            try {
                                LogUtils.warn(new StringBuilder(String.valueOf(appRolePO.appName)).append(" 检查超时").toString());
                                int pid = getSubBashPid(appCtlThread.getThread());
                                if(pid>0){
                                    LogUtils.warn(new StringBuilder(String.valueOf(appRolePO.appName)).append(" 检查过程中,存在子进程bash超时,pid=").append(pid).toString());
                                    String pids = DeployExec.getSubPids(pid);
                                    DeployExec.localExecCommand(null, null, new String[]{new StringBuilder().append("kill -9 ").append(pids).toString()});
                                }
                                appCtlThread.stop();
                            }catch (Throwable e){
                                LogUtils.warn(new StringBuilder("appCtlThread ").append(appRolePO.appName).append(" timeout ").toString(), e);
                            }finally {
                                ToolUtil.sleep(5000);
                                appCtlThread=null;
                            }
                        }else{
                            return;
                        }
                    }
                }
                int checkFallTimes = Convert.toInt(SysConfig.getMapValue(appStatus,"State.checkFallTimes"),0);
                if("stop".equals(appStatus.get("manualStatus"))){
                    if("running".equals(runStatus) && !SysConfig.getAppManualStartFlag()){    // 运行中
                        LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" 手动停止状态,并且系统配置不允许外部手动启动  ").toString());
                        addOrder("stop");
                        startAppCtlThread();
                    }
                    return;
                }
                boolean needRestart=true;
                if(!appRolePO.appName.equals("docker")){          // 容器禁止停止
                    try {
                        Map<String, Object> _appStatus = readAppStatus(appRolePO.appName, master.hostName);
                        if(_appStatus.containsKey("manualStatus") && "stop".equals(_appStatus.get("manualStatus"))){
                            needRestart = false;
                        }
                    } catch (IOException e) {
                        LogUtils.error(new StringBuilder("readAppStatus ").append(appRolePO.appName).append(" ").append(master.hostName).toString(),e);
                    }
                }
                int waitTime = appRolePO.restartWaitTime>0?appRolePO.restartWaitTime:600000;
                if(!"running".equals(runStatus) && waitTime > 5*60*1000){
                    waitTime =  5*60*1000;
                }
                Map<String, Object> _appState = (Map<String, Object>) appStatus.get("State");
                if(_appState!=null){
                    if(_appState.containsKey("restartTime")){
                        long _startTime = Convert.toLong(_appState.get("restartTime"),0L);
                        startTime = startTime > _startTime?startTime:_startTime;
                    }
                }
                if(needRestart && System.currentTimeMillis()-startTime >waitTime){
                    needRestart=false;
                    if(!"running".equals(runStatus)){
                        needRestart = true;
                    }
                    if(needRestart && appRolePO.appName.equals("docker")){
                        LogUtils.warn("docker check error");
                        // 只在docker(即启动了其它应用)的异常下才需要重启docker
                        _appState.put("restartTime", System.currentTimeMillis());
                        restartDockers(appRolePO);
                        return;
                    }

                    if(needRestart || ("error".equals( checkStatus) && checkFallTimes>=appRolePO.checkFallTimes)){
                        LogUtils.info(new StringBuilder("appName=").append(appRolePO.appName).append(" runStatus=").append(runStatus).append(" checkStatus=").append(checkStatus).append(" checkFallTimes=").append(checkFallTimes).append(" checkFallTimes=").append(appRolePO.checkFallTimes).toString());
                        if(isMysql(appRolePO)){
                            if( ("running".equals(runStatus) && isMysqlInSync(appRolePO))){
                                return; // 正在启动 检查节点同步
                            }
                            if("running".equals(runStatus)){
                                addOrder("stop");
                                LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" restart").toString());
                            }else{
                                LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" start").toString());
                            }
                            addOrder("start");
                            startAppCtlThread();
                            _appState.put("restartTime", System.currentTimeMillis()-60*1000);
                            return;
                        }
                        if( "running".equals(runStatus)){
                            addOrder("stop");
                            LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" restart").toString());
                        }else{
                            LogUtils.info(new StringBuilder("localAppCtl 应用 ").append(appRolePO.appName).append(" start").toString());
                        }
                        addOrder("start");
                        startAppCtlThread();
                        _appState.put("restartTime", System.currentTimeMillis()-60*1000);
                    }
                }
            }catch (Throwable e){
                LogUtils.error("checkAppStatus",e);
            }
        }

        public void stopCheck(){
            try {
                if(System.currentTimeMillis()-appStatusTime>statusTimeout){
                    Integer times = appCheckTimeoutTimes.get(appRolePO.appName);
                    if(times==null){
                        appCheckTimeoutTimes.put(appRolePO.appName,1);
                    }else{
                        appCheckTimeoutTimes.put(appRolePO.appName,times+1);
                    }
                    LogUtils.warn(new StringBuilder("appCheck timeout:").append(appRolePO.appName).toString());
                }
                int pid=getSubBashPid(getThread());
                if(pid>0){
                    String pids = DeployExec.getSubPids(pid);
                    DeployExec.localExecCommand(null, null, new String[]{new StringBuilder().append("kill -9 ").append(pids).toString()});
                }
                appStatusTime=System.currentTimeMillis();
                checkRunning=false;
                interrupt();
                getThread().destroy();
            }catch (Throwable e){}
            try {
                stop();
            }catch (Throwable e){}
            System.gc();
        }

        public void startCheck(AppRolePO appRolePO){
            // 超时停止
            long appCheckInterval;
            if(appRolePO.checkStatusInterval>0){
                appCheckInterval = appRolePO.checkStatusInterval;
            }else{
                appCheckInterval = SysConfig.getAppStatusFlushInterval();
            }
            long appCheckTimeout = statusTimeout>appCheckInterval+10*1000 ?statusTimeout:appCheckInterval+10*1000;
            long ntime = System.currentTimeMillis();
            if(ntime-appStatusTime > appCheckTimeout){
                if(!SysConfig.isDebug || (ntime-appStatusTime > appCheckTimeout*5)){    // debug 多工作一段时间 一定卡
                    appStatus=null;
                    synchronized (refreshAppStatusTh.appStatusThreads){
                        AppStatusThread appTh = refreshAppStatusTh.appStatusThreads.get(appRolePO.appName);
                        if(appTh!=null ){
                            if(appRolePO.appName.equals("docker")){
                                ToolUtil.sleep(appCheckTimeout);
                                if(System.currentTimeMillis()-appStatusTime>appCheckTimeout){
                                    refreshAppStatusTh.appStatusThreads.remove(appRolePO.appName);
                                    appTh.stopCheck();
                                    if(!appRolePO.isAutoRestart){
                                        LogUtils.warn("doker check timeout: but docker isAutoRestart is false,Please check it manually");
                                        System.err.println("doker check timeout: but docker isAutoRestart is false,Please check it manually");
                                    }else{
                                        LogUtils.warn(new StringBuilder("doker check timeout isAutoRestart=").append(appRolePO.isAutoRestart).toString());
                                        System.err.println(new StringBuilder("doker check timeout isAutoRestart=").append(appRolePO.isAutoRestart).toString());
                                    }
                                    if(getCheckThread(getThread())==3L && appRolePO.isAutoRestart){
                                        appTh.startTime=System.currentTimeMillis();
                                        restartDockers(appRolePO);
                                    }
                                }
                            }else{
                                refreshAppStatusTh.appStatusThreads.remove(appRolePO.appName);
                                appTh.stopCheck();
                            }
                        }
                    }
                }
            }
            if(checkIn){
                LogUtils.debug(new StringBuilder("set check ").append(appRolePO.appName).toString());
                synchronized (appRolePO){
                    this.appRolePO=appRolePO;
                    this.checkIn=false;
                }
            }
        }


    }
}
