package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {

    /**
     * 获取集群节点信息
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object getNodeInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String order = request.getParameter("order");
            String host = request.getParameter("host");
            if (order != null)
                params.put("order", order);
            if (host != null)
                params.put("host", host);

        }
        String order = SysConfig.getMapValue(params, "order", "list");
        if ("list".equals(order)) {
            return master.zkClusterNodeTracker.clusterNodes.keySet();
        } else if ("listIp".equals(order)) {
            return ClusterSshConfig.getHostIpList(master.zkClusterNodeTracker.getHostPos());

        } else if ("listAll".equals(order)) {
            return master.zkClusterNodeTracker.getHostPos();
        } else if ("baseInfo".equals(order)) {
            String host = SysConfig.getMapValue(params, "host", "");
            Map<String, Object> res = master.zkClusterNodeTracker.getNodeBaseInfo(host);
            if (res == null) {
                throw new IOException("未找到对应的主机");
            } else
                return res;
        } else if ("dockerinfo".equals(order)) {
            String host = SysConfig.getMapValue(params, "host", "");
            master.zkDaemonNodesTracker.refreshNodeInspectInfo(60000L);
            Map<String, Object> allInfo = master.zkClusterNodeTracker.getNodeAllInfo(host);
            Map<String, Object> nodeInfo = new HashMap<>();
            if (host == null || host.isEmpty()) {
                for (String hostName : allInfo.keySet()) {
                    Map<String, Object> hostInfo = new HashMap<>();
                    Map<String, Object> _nodeInfo = (Map<String, Object>) allInfo.get(hostName);
                    nodeInfo.put(hostName, hostInfo);
                    hostInfo.put("time", _nodeInfo.get("time"));
                    hostInfo.put("timeStr", _nodeInfo.get("timeStr"));
                    hostInfo.put("daemonInfo", _nodeInfo.get("daemonInfo"));
                    hostInfo.put("dockerInfo", _nodeInfo.get("dockerInfo"));
                    hostInfo.put("inspect", _nodeInfo.get("inspect"));
                }
            } else {
                nodeInfo.put("time", allInfo.get("time"));
                nodeInfo.put("timeStr", allInfo.get("timeStr"));
                nodeInfo.put("daemonInfo", allInfo.get("daemonInfo"));
                nodeInfo.put("dockerInfo", allInfo.get("dockerInfo"));
                nodeInfo.put("inspect", allInfo.get("inspect"));
            }
            return nodeInfo;
        } else if ("containerStats".equals(order)) {
            String host = SysConfig.getMapValue(params, "host", "");
            Map<String, Object> allInfo = master.zkClusterNodeTracker.getNodeAllInfo(host);
            Map<String, Object> nodeInfo = new HashMap<>();
            if (host == null || host.isEmpty()) {
                for (String hostName : allInfo.keySet()) {
                    Map<String, Object> hostInfo = new HashMap<>();
                    Map<String, Object> _nodeInfo = (Map<String, Object>) allInfo.get(hostName);
                    nodeInfo.put(hostName, hostInfo);
                    hostInfo.put("time", _nodeInfo.get("time"));
                    hostInfo.put("timeStr", _nodeInfo.get("timeStr"));
                    hostInfo.put("containerStats", _nodeInfo.get("containerStats"));
                }
            } else {
                nodeInfo.put("time", allInfo.get("time"));
                nodeInfo.put("timeStr", allInfo.get("timeStr"));
                nodeInfo.put("containerStats", allInfo.get("containerStats"));
            }
            return nodeInfo;
        } else if ("allInfo".equals(order)) {
            String host = SysConfig.getMapValue(params, "host", "");
            master.zkDaemonNodesTracker.refreshNodeInspectInfo(60000L);
            return master.zkClusterNodeTracker.getNodeAllInfo(host);
        } else
            throw new IOException("params error");
    }

    /**
     * 获取swarm服务信息
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object getServiceInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String order = request.getParameter("order");
            String service = request.getParameter("service");
            if (order != null)
                params.put("order", order);
            if (service != null)
                params.put("service", service);
        }
        String order = SysConfig.getMapValue(params, "order", "list");
        if ("list".equals(order)) {
            return master.zkSwarmServicesTracker.swarmServices.keySet();
        } else if ("inspect".equals(order) || "ps".equals(order) || "baseInfo".equals(order) || "allInfo".equals(order)) {
            master.zkSwarmServicesTracker.refreshServiceInfo(60000L);
            String service = SysConfig.getMapValue(params, "service", "");
            if ("inspect".equals(order)) {
                Map<String, Object> res = master.zkSwarmServicesTracker.getServiceInspect(service);
                return res;
            } else if ("ps".equals(order)) {
                Map<String, Object> res = master.zkSwarmServicesTracker.getServicePs(service);
                return res;
            } else if ("baseInfo".equals(order)) {
                Map<String, Object> res = master.zkSwarmServicesTracker.getServiceBase(service);
                return res;
            } else if ("allInfo".equals(order)) {
                if (service != null && !service.isEmpty()) {
                    if (master.zkSwarmServicesTracker.swarmServices.containsKey(service)) {
                        return master.zkSwarmServicesTracker.swarmServices.get(service);
                    } else
                        return new HashMap<>();
                } else {
                    return master.zkSwarmServicesTracker.swarmServices;
                }
            }
        }
        throw new IOException("params error");
    }


    public Object getAppConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "gobal");
        if ("gobal".equals(appName)) {
            return master.zkAppGobalTracker.gobalConfig;
        } else if ("all".equals(appName)) {
            Map<String, Object> confs = new HashMap<>();
            confs.put("gobal", master.zkAppGobalTracker.gobalConfig);
            confs.put("apps", master.zkAppsTracker.appConfig);
            return confs;
        } else if (master.zkAppsTracker.appConfig.containsKey(appName)) {
            return master.zkAppsTracker.appConfig.get(appName);
        } else
            throw new IOException("未找到应用" + appName);
    }


    public Object getInstallEnv(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "gobal");
        if (appName.equals("system"))
            appName = "1sobeyhive";
        if (master.zkEnvTracker.envFiles.containsKey(appName))
            return master.zkEnvTracker.envFiles.get(appName);
        else
            return master.zkEnvTracker.envFiles;
    }

    /**
     * 获取指定应用的请求地址
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object getServiceUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "gobal");
        if (master.zkAppsTracker.appServiceUrls.containsKey(appName)) {
            return master.zkAppsTracker.appServiceUrls.get(appName);
        } else
            return master.zkAppsTracker.appServiceUrls;
    }

    /**
     * 获取haproxy的完整配置文件
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object getHaproxyInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DeployAppUserConfigZkTracker appConfFie = master.zkAppsTracker.appConfigZKTracker.get("haproxy");
        return appConfFie.appFiles;
    }

    /**
     * 获取自定义部署配置文件
     *
     * @param request
     * @param response
     * @return
     */
    public Object getGobalFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return master.zkConfigFileTracker.configFiles;
    }

    /****************************以下是设置*********************************************************/

    /**
     * 设置自定义应用配置文件
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object setAppConfigFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
            String filePath = request.getParameter("filePath");
            if (filePath != null) {
                params.put("filePath", filePath);
            }
            String fileCnt = request.getParameter("fileCnt");
            if (fileCnt != null) {
                params.put("fileCnt", fileCnt);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "");
        if (appName == null || appName.trim().isEmpty())
            throw new IOException("params error");
        String filePath = SysConfig.getMapValue(params, "filePath", "");
        if (filePath == null || filePath.trim().isEmpty())
            throw new IOException("params error");
        String fileCnt = SysConfig.getMapValue(params, "fileCnt", "");
        if (fileCnt == null || fileCnt.trim().isEmpty())
            throw new IOException("params error");
        DeployAppUserConfigZkTracker appConfFie = master.zkAppsTracker.appConfigZKTracker.get(appName);
        if (appConfFie != null) {
            try {
                lock();
                {
                    filePath = filePath.replace("${APP_BASE}", master.deployExec.clusterConfig.appInstallAppPath);
                    filePath = filePath.replace("${DATA_BASE}", master.deployExec.clusterConfig.appInstallDataPath);
                    filePath = filePath.replace("${INSTALL_BASE}", master.deployExec.clusterConfig.appInstallBasePath);
                    AppRolePO appPO = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
                    if (appPO == null)
                        appPO = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
                    if (appPO.appHome.indexOf("{") < 0)
                        filePath = filePath.replace("${APP_HOME}", appPO.appHome);
                    File f = new File(filePath);
                    if (!f.isAbsolute()) {
                        throw new IOException("应用" + appName + "配置文件必需是绝对路径");
                    }
                    appConfFie.updateToZk(filePath, fileCnt);
                }
            } finally {
                unlock();
            }
            return "设置成功";
        } else
            throw new IOException("应用" + appName + "不存在");
    }

    /**
     * 设置用户自定义的haproxy配置
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object setUserDefineHaproxy(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String userDefine = request.getParameter("userDefine");
            if (userDefine != null) {
                params.put("userDefine", userDefine);
            }
        }
        String userDefine = SysConfig.getMapValue(params, "userDefine", "");
        if (userDefine == null || userDefine.trim().isEmpty())
            throw new IOException("params error");
        DeployAppUserConfigZkTracker appConfFie = master.zkAppsTracker.appConfigZKTracker.get("haproxy");
        String filePath = "/etc/haproxy/user_define.cfg";
        appConfFie.updateToZk(filePath, userDefine);
        return "设置成功";
    }

    /**
     * 设置环境变量文件
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Object setEnvFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            lock();
            Map<String, Object> params;
            params = getBody(request);
            if (params == null) {
                params = new HashMap<>();
                String envName = request.getParameter("envName");
                if (envName != null) {
                    params.put("envName", envName);
                }
                String envCnt = request.getParameter("envCnt");
                if (envCnt != null) {
                    params.put("envCnt", envCnt);
                }
            }
            String envName = SysConfig.getMapValue(params, "envName", "");
            if (envName == null || envName.trim().isEmpty())
                throw new IOException("params error");
            String envCnt = SysConfig.getMapValue(params, "envCnt", "");
            if (envCnt == null || envCnt.trim().isEmpty())
                throw new IOException("params error");
            master.zkEnvTracker.updateEnvToZk(envName, envCnt);
        } finally {
            unlock();
        }
        return "设置成功";
    }

    /**
     * 设置自定义部署配置文件
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public String setGobalFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            lock();
            Map<String, Object> params;
            params = getBody(request);
            if (params == null) {
                params = new HashMap<>();
                String fileName = request.getParameter("fileName");
                if (fileName != null) {
                    params.put("fileName", fileName);
                }
                String fileCnt = request.getParameter("fileCnt");
                if (fileCnt != null) {
                    params.put("fileCnt", fileCnt);
                }
            }
            String fileName = SysConfig.getMapValue(params, "fileName", "");
            if (fileName == null || fileName.trim().isEmpty())
                throw new IOException("params error");
            String fileCnt = SysConfig.getMapValue(params, "fileCnt", "");
            if (fileCnt == null || fileCnt.trim().isEmpty())
                throw new IOException("params error");
            fileName = (new File(fileName)).getName();
            master.zkConfigFileTracker.updateToZk(fileName, fileCnt);
        } finally {
            unlock();
        }
        return "设置成功";
    }

    /**
     * 设置应用配置
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public String setAppConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null)
            throw new IOException("params error");
        try {
            lock();
            for (String appName : params.keySet()) {
                Map<String, Object> appAttr = (Map<String, Object>) params.get(appName);
                if (master.zkAppsTracker.appConfig.containsKey(appName)) {
                    Map<String, Object> _appAttr = master.zkAppsTracker.appConfig.get(appName);
                    LogUtils.info("修改" + appName + "应用配置,开始恢复未提交覆盖的配置项");
                    for (String key : _appAttr.keySet()) {
                        if (appAttr.containsKey(key))
                            continue;
                        if (!"cluster".equals(key)) {
                            appAttr.put(key, _appAttr.get(key));
                            LogUtils.info("setAppConfig " + appName + "未提交\"" + key + "\"项,恢复配置项");
                        }
                    }
                }
                BuildInstallPackage.checkAndUpdateAppConfig(master, appName, appAttr);
            }
        } finally {
            unlock();
        }
        return "设置成功";
    }

    /**
     * 设置swarm应用，replica模式工作节点的工作数
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    private Object setSwarmAppReplica(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params;
        params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String appName = request.getParameter("appName");
            if (appName != null) {
                params.put("appName", appName);
            }
            String replica = request.getParameter("replica");
            if (appName != null) {
                params.put("replica", replica);
            }
        }
        String appName = SysConfig.getMapValue(params, "appName", "");
        int replica = Convert.toInt(SysConfig.getMapValue(params, "replica", ""), 0);
        if (appName == null || appName.isEmpty() || replica <= 0) {
            throw new ParamsException("params error");
        }

        ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();
        if (mhost != null) {
            AppRolePO appPo = master.zkAppsTracker.getAppPo(appName);
            if (appPo == null) {
                throw new ConfigException("集群应用池中不存在应用:" + appName);
            }
            if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                throw new ConfigException("集群没有安装应用:" + appName);
            }
            if (!appPo.isSwarmService) {
                throw new ConfigException("应用不是swarm服务:" + appName);
            }
            if (!appPo.swarmServiceMode.equals("replicated")) {
                throw new ConfigException("应用不是swarm的副本方式服务:" + appName);
            }
            Map<String, Object> swarmServiceAttr = master.zkSwarmServicesTracker.swarmServices.get(appPo.appName);
            if (swarmServiceAttr != null && !swarmServiceAttr.isEmpty()) {
                String swarmServiceMode = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.MODE", "global");
                if ("replicated".equals(swarmServiceMode)) {
                    String REPLICAS = SysConfig.getMapValue(swarmServiceAttr, "baseInfo.REPLICAS", "0/0");
                    String[] reps = REPLICAS.split("/");
                    if (reps.length == 2) {
                        int runNum = Convert.toInt(reps[0], 0);
                        int repNum = Convert.toInt(reps[1], 0);
                        boolean setRepNum = false;
                        if (replica != repNum) {
                            setRepNum = true;
                        }
                        if (runNum == 0) {
                            LogUtils.info(DeployExec.sshHostExecCommand(mhost, "docker service rm " + appPo.appName + "\n" +
                                    "${APP_BASE}/install/" + appPo.appName + "/" + appPo.appName + "-" + appPo.version + "-run.sh", 3));
                            setRepNum = true;
                        }
                        if (setRepNum)
                            LogUtils.info(DeployExec.sshHostExecCommand(mhost, "docker service scale " + appPo.appName + "=" + replica));
                    }
                }
            }
            master.zkSwarmServicesTracker.refreshServiceInfo();
            return "OK";
        } else
            throw new IOException("集群当前无有效的swarm管理节点");
    }

}
