package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {
    public static final DeployTaskConfig deployConfig = new DeployTaskConfig();
    public Object getAppStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String,Object> params = getBody(request);
        if(params == null){
            //这里从url中取外部传入的参数
            params = new HashMap<String,Object>();
            String order = request.getParameter("order");
            if(order!=null){
                params.put("order",order);
            }
            String hostList = request.getParameter("hostList");
            if(hostList !=null){
                try {
                    List<String> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
                    params.put("hostList",hosts);
                } catch (IOException e) {
                    params.put("hostList", Arrays.asList(hostList.split(",")));
                }
            }
            String appNames = request.getParameter("appNames");
            if(appNames != null){
                try {
                    List<String> apps = InstallConstant.objectMapper.readValue(appNames, List.class);
                    params.put("appNames",apps);
                } catch (IOException e) {
                    params.put("appNames", Arrays.asList(appNames.split(",")));
                }
            }
        }
        Map<String, Object> res = new HashMap<String, Object>();
        String order = SysConfig.getMapValue(params, "order", "status") ;
        List<String> hosts = (List<String>) params.get("hostList");
        if(hosts == null){
            hosts = ClusterSshConfig.getHostList(master.zkClusterNodeTracker.getHostPos());
        }
        List<String> apps = (List<String>) params.get("appNames");
        if(apps == null){
            apps = new ArrayList<String>(master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.keySet());
            //apps等于需要检查的所有appName,system需要在这里手动添加
            apps.add("system");
        }
        if("status".equals(order)){
            return getAppStatus(apps,hosts);
        }else if("baseres".equals(order)){
            return getAppBaseRes(apps,hosts);
        }else if("hisres".equals(order)){
            return getAppHisRes(apps,hosts);
        }else if("allres".equals(order)){
            return getAppAllRes(apps,hosts);
        }else if("pidres".equals(order)){
            return getAppPidRes(apps,hosts);
        }else if("containerInfos".equals(order)){
            return getAppContainers(apps, hosts);
        }else if("all".equals(order)){
            for(String appName:apps){
                if(!appName.equals("system") && !master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)){
                    // 碰到不属于system的服务也不属于userApp的服务,就不找它的hosts了
                    continue;
                }
                Map<String, Object> hostStatus = new HashMap<String, Object>();
                res.put(appName, hostStatus);

                for (String hostName : hosts) {
                    Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                    hostStatus.put(hostName, appStatus);
                }

            }
        }
        return res;
    }

    public Map<String, Object> getAppContainers(List<String> apps,List<String> hosts) throws IOException {
        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){

            AppRolePO app = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (app == null || app.hosts == null)){
                continue;
            }
            if(app != null && DeployAppsZkTracker.AppType.HostService.equals(app.appType)){
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            res.put(appName, hostStatus);
            for (String hostName : hosts) {
                if(!appName.equals("system") && !app.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                Map<String, Object> baseStatus = new HashMap<String, Object>();
                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));
                Map<String, Object> State = (Map<String, Object>) appStatus.get("State");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(State == null || State.isEmpty() || System.currentTimeMillis() - stime > 90000){
                    if(State!=null && !State.isEmpty()) {
                        baseStatus.put("StateTimeIsTooLong", "true");
                        baseStatus.put("StateTimeStr", DateUtils.format(new Date(stime)));
                    }else{
                        baseStatus.put("StateIsNull", "true");
                    }
                    baseStatus.put("status","none");
                    baseStatus.put("checkStatus","none");
                    continue;
                }
                appStatus =  (Map<String, Object>) appStatus.get("State");
                Map<String, Object> psState = (Map<String, Object>) appStatus.get(appName + "PS");
                if(psState == null){
                    continue;
                }
                List<String> cons = new ArrayList<String>(psState.keySet());
                Map<String, Object> hostInfos = master.zkDaemonNodesTracker.deployHosts.get(hostName);
                hostInfos = (Map<String, Object>) hostInfos.get("ContainerInspect");
                if(hostInfos == null){
                    for(String conName : cons){
                        baseStatus.put(conName,"未获取到容器描述信息,请秋后重试.");
                    }
                    continue;
                }
                for(String conName : cons){
                    baseStatus.put(conName, hostInfos.get(conName));
                }
            }
        }
        return res;
    }
    public Map<String, Object> getAppPidRes(List<String> apps,List<String> hosts) throws IOException {
        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (appPo == null || appPo.hosts == null)){
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            res.put(appName, hostStatus);
            for (String hostName : hosts) {
                if(!appName.equals("system") && !appPo.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                appStatus = InstallConstant.clone(appStatus,Map.class);
                Map<String, Object> baseStatus = new HashMap<String, Object>();
                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));
                Map<String, Object> Resources = (Map<String, Object>) SysConfig.getMapValue(appStatus, "Resources");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(Resources == null || Resources.isEmpty() || System.currentTimeMillis() - stime > 300000){
                    continue;
                }

                baseStatus.put("Resources",Resources);
                List<Object> reslist = (List<Object>) Resources.get("res");
                // 只保留最后一个周期的数据
                while(reslist.size()>1){
                    reslist.remove(0);
                }
            }
        }
        return res;
    }

    public Map<String, Object> getAppAllRes(List<String> apps,List<String> hosts) throws IOException {
        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (appPo == null || appPo.hosts == null)){
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            res.put(appName, hostStatus);
            for (String hostName : hosts) {
                if(!appName.equals("system") && !appPo.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                Map<String, Object> baseStatus = new HashMap<String, Object>();
                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));
                Map<String, Object> Resources = (Map<String, Object>) SysConfig.getMapValue(appStatus, "Resources");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(Resources == null || Resources.isEmpty() || System.currentTimeMillis() - stime > 300000){
                    continue;
                }

                baseStatus.put("Resources",Resources);

            }
        }
        return res;
    }

    public Map<String, Object> getAppHisRes(List<String> apps,List<String> hosts) throws IOException {
        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (appPo == null || appPo.hosts == null)){
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            res.put(appName, hostStatus);
            for (String hostName : hosts) {
                if(!appName.equals("system") && !appPo.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                appStatus = InstallConstant.clone(appStatus,Map.class);
                Map<String, Object> baseStatus = new HashMap<String, Object>();
                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));
                Map<String, Object> Resources = (Map<String, Object>) SysConfig.getMapValue(appStatus, "Resources");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(Resources == null || Resources.isEmpty() || System.currentTimeMillis() - stime > 300000){
                    continue;
                }

                baseStatus.put("Resources",Resources);
                // 这里面的应该是res数组
                if(appName.equals("system")){
                    continue;
                }
                List<Object> reslist = (List<Object>) Resources.get("res");
                for(Object object : reslist){
                    Map<String, Object> resl = (Map<String, Object>) object;
                    List<String> keys = new ArrayList<String>(resl.keySet());
                    for(String key : keys){
                        if(key.equals(appName) || key.equals("time")){
                            continue;
                        }
                        Map<String, Object> conps = (Map<String, Object>) resl.get(key);
                        if(conps.size() > 1){
                            List<String> pskeys = new ArrayList<String>(conps.keySet());
                            for(String pskey :pskeys){
                                if(pskey.equals(key)){
                                    continue;
                                }
                                conps.remove(pskey);
                            }
                        }else if(conps.size() == 1){
                            resl.put(key,conps.get(conps.keySet().iterator().next()));
                        }
                    }

                }
            }

        }
        return res;
    }

    public Map<String, Object> getAppBaseRes(List<String> apps,List<String> hosts) throws IOException {
        // 这里默认只返回一个周期的进程信息
        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (appPo == null || appPo.hosts == null)){
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            res.put(appName, hostStatus);
            for (String hostName : hosts) {
                if(!appName.equals("system") && !appPo.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);
                appStatus = InstallConstant.clone(appStatus,Map.class);
                Map<String, Object> baseStatus = new HashMap<String, Object>();
                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));
                Map<String, Object> Resources = (Map<String, Object>) SysConfig.getMapValue(appStatus, "Resources");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(Resources == null || Resources.isEmpty() || System.currentTimeMillis() - stime > 300000){
                    continue;
                }
                baseStatus.put("Resources",Resources);
                List<Object> resource = (List<Object>) Resources.get("res");
                while(resource.size()>1){
                    resource.remove(0);
                }
                if(appName.equals("system") || resource.isEmpty()){
                    continue;
                }
                Map<String, Object> resl = (Map<String, Object>) resource.get(0);
                List<String> keys = new ArrayList<String>(resl.keySet());
                for(String key : keys){
                    if(key.equals(appName) || key.equals("time")){
                        continue;
                    }
                    Map<String, Object> conps = (Map<String, Object>) resl.get(key);
                    if(conps.size() > 1){
                        List<String> pskeys = new ArrayList<String>(conps.keySet());
                        for(String pskey :pskeys){
                            if(pskey.equals(key)){
                                continue;
                            }
                            conps.remove(pskey);
                        }
                    }else if(conps.size() == 1){
                        resl.put(key,conps.get(conps.keySet().iterator().next()));
                    }
                }
            }
        }
        return res;
    }
    public Map<String, Object> getAppStatus(List<String> apps,List<String> hosts) throws IOException {

        Map<String, Object> res = new HashMap<String, Object>();
        for(String appName:apps){
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if(!appName.equals("system") && (appPo == null || appPo.hosts == null)){
                // 碰到不属于system且没有hosts配置的服务,就不找它的hosts了
                continue;
            }
            Map<String, Object> hostStatus = new HashMap<String, Object>();
            for (String hostName : hosts) {
                if(!appName.equals("system") && !appPo.hosts.contains(hostName)){
                    continue;
                }
                Map<String, Object> appStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);

                Map<String, Object> baseStatus = new HashMap<String, Object>();

                hostStatus.put(hostName, baseStatus);
                baseStatus.put("appType",appStatus.get("appType"));
                baseStatus.put("time",appStatus.get("time"));
                baseStatus.put("timeStr",appStatus.get("timeStr"));

                Map<String, Object> State = (Map<String, Object>) SysConfig.getMapValue(appStatus, "State");
                long stime = Convert.toLong(SysConfig.getMapValue(appStatus, "time"), 0L);
                if(State == null || State.isEmpty() || System.currentTimeMillis() - stime > 90000){
                    if(State!=null && !State.isEmpty()) {
                        baseStatus.put("StateTimeIsTooLong", "true");
                        baseStatus.put("StateTimeStr", DateUtils.format(new Date(stime)));
                    }else{
                        baseStatus.put("StateIsNull", "true");
                    }
                    baseStatus.put("status","none");
                    baseStatus.put("checkStatus","none");
                    continue;
                }
                baseStatus.putAll(State);
            }
            if(!hostStatus.isEmpty()) {
                res.put(appName, hostStatus);
            }
        }
        return res;
    }

    public Object clearLog(HttpServletRequest request, HttpServletResponse response) {
        if(deployConfig.logFile != null){
            new File(deployConfig.logFile).delete();
        }
        return "clear ok";
    }

    public String dockerManager(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String,Object> params = getBody(request);
        if(params == null){
            params = new HashMap<String,Object>();
           String cmd = request.getParameter("cmd");
            if(cmd != null){
                params.put("cmd",cmd);
            }
        }
        String dockerCmd = SysConfig.getMapValue(params, "cmd","");
        if(dockerCmd == null || dockerCmd.trim().isEmpty()){
            throw new ParamsException("params error");
        }
        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
        try {
            lock();
            DeployLogsWebSocket.startPush(pushThread);
            String res = master.deployExec.dockerExec(dockerCmd,pushThread);
            return res;
        }finally{
            unlock();
            DeployLogsWebSocket.endPush(pushThread);
        }
    }

    public static abstract interface AsyncRunnable{
        public Object run() throws Throwable ;
    }

    static AsyncThread asyncThread = null;

    public String sshCmd(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String,Object> params = getBody(request);
        if(params == null){
            params = new HashMap<String,Object>();
            String host = request.getParameter("host");
            if(host != null){
                params.put("host",host);
            }

            String cmd = request.getParameter("cmd");
            if(cmd != null){
                params.put("cmd",cmd);
            }
            String sync = request.getParameter("sync");
            if(sync != null){
                params.put("sync",sync);
            }
        }
        return sshCmd(params);
    }

    public String sshCmd(Map<String, Object> params) throws IOException {
        String host = SysConfig.getMapValue(params, "host", "");
        if (host == null || host.trim().isEmpty()) {
            throw new ParamsException("params error");
        }
        String cmd = SysConfig.getMapValue(params, "cmd", "");
        if (cmd == null || cmd.trim().isEmpty()) {
            throw new ParamsException("params error");
        }
        checkRunning();
        boolean sync = Convert.toBool(SysConfig.getMapValue(params, "sync", "true"), true);
        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
        boolean locked = false;
        try {
            lock();
            DeployLogsWebSocket.startPush(pushThread);
            locked = true;
            if(master.deployExec == null){
                master.deployExec = new DeployExec(master);
            }
            List<ClusterConfigPo.HostPO> hostPos = null;
            if(host.equals("master")){
                ClusterConfigPo.HostPO hostPo = master.zkClusterNodeTracker.getHostPo(master.hostName);
                hostPos = new ArrayList<ClusterConfigPo.HostPO>();
                hostPos.add(hostPo);
            }else{
                boolean isInitLocal = master.deployExec.isInitLocal;
                master.deployExec.isInitLocal = false;
                hostPos = master.deployExec.parseHost(host);
                master.deployExec.isInitLocal = isInitLocal;
            }
            if (hostPos == null || hostPos.isEmpty()) {
                throw new ParamsException("没有传入有效的主机参数");
            }

            // 多台主机时只能异步执行
            if(hostPos.size() > 1){
                sync = false;
            }
            if(sync) {
                LogUtils.info("#DeployServlet ssh #################being exec [" + cmd + "]#############");
                ClusterConfigPo.HostPO _host = hostPos.get(0);
                String res = DeployExec.sshHostExecCommand(_host, null, cmd, null, null, false);
                return res;
            }else{
                writeDeployLog(pushThread,"##################being exec ["+cmd+"] #############");
                final List<ClusterConfigPo.HostPO> hostList = hostPos;
                asyncThread = new AsyncThread(new AsyncRunnable(){
                    @Override
                    public Object run() throws IOException {
                        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                        writeDeployLog("begin to run:" + cmd);
                        if (hostList.size() > 1) {
                            SshRunResult res = DeploySshCmd.execClusterCmd2(hostList, cmd, 2, pushThread, true, true);
                            if (res.e != null) {
                                if (res.e instanceof IOException) {
                                    throw (IOException) res.e;
                                } else {
                                    throw new IOException(res.e);
                                }
                            }
                        } else {
                            ClusterConfigPo.HostPO host = hostList.get(0);
                            int res = DeployExec.sshExecCommand(host, null, cmd, null, pushThread, true, null, 2);
                            if (res != 0) {
                                throw new IOException("exec failed:" + cmd);
                            }
                        }
                        return "run success end:" + cmd;
                    }
                });
                asyncThread.setDaemon(true).setName("asyncTask");
                asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
                asyncThread.start();
                return "async exec cmd:"+ cmd;
            }
        }catch(Throwable e){
            if(locked){
                unlock();
                DeployLogsWebSocket.endPush(pushThread);
            }
            if (e instanceof IOException) {
                throw (IOException)e;
            }else{
                throw new IOException(e);
            }
        } finally{
            if(sync) {
                unlock();
                DeployLogsWebSocket.endPush(pushThread);
                master.deployExec.close();
            }
        }
    }

}
