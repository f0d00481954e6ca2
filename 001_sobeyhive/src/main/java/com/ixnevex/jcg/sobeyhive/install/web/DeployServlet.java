package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployNodes;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.HaproxyUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.RollBackInstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.UserPO;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.ArrayUtils;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorDataZkTracker;
import com.ixnevex.jcg.sobeyhive.sch.SchConfig;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerPolicyInterface;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import io.netty.util.concurrent.DefaultThreadFactory;

import org.apache.commons.IFileTransfer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DeployServlet extends ServiceReqHandler {
  private static final long serialVersionUID = -1951553728716979132L;
  final String parPath;
  static AsyncThread asyncThread = null;
  static Object mutex = new Object();

  public DeployServlet(DaemonMaster daemonMaster, String parPath) {
    this.parPath = parPath;
    this.master = daemonMaster;
  }

  public static void checkRunning() throws IOException {
    if (lockStarted) {
      throw new IOException("asyncTaskLock锁定,有后台任务未运行完成， 不能进行相关操作");
    }
    if(!DeployLogsWebSocket.isEnd(DeployLogsWebSocket.getPushThread())){//实时推送日志操作
      throw new IOException("asyncTaskLogLock锁定，有后台任务未运行完成， 不能进行相关操作 "
    		  );
    }
  }

  void checkMaster(String cmd) throws IOException {
    if (!master.isMaster()) {
      if (master.haveMaster()) {
        throw new IOException("只能在master上执行");
      }
      // 这些命令可以不在master上执行
      if (!(cmd.equals("addNode") || cmd.equals("status") || cmd.equals("stop")
          || cmd.equals("ssh"))) {
        if (!JsonZkSerializer.checkZkNotNull()) {
          throw new IOException("集群未Zk化, 不能执行添加节点及状态另的命令");
        }
        throw new IOException("只能在master上执行");
      }
    }
    if ("elastic".equals(cmd) && master.zkAppElasticRuleTracker == null) {
      throw new ConfigException("集群未开启弹性计算功能");
    }
  }

  /**
   * 检查集群是否初始化
   * 
   * @throws ConfigException
   */
  void checkClusterInited() throws ConfigException {
    if (!master.serviceIsInited()) {
      throw new ConfigException("集群未正确初始化");
    }
  }

  String getMasterHosts(){
	  Properties nconf=SysConfig.getConf();
	 return nconf.getProperty("masterHosts");
  }
  
  Object getMaster() {
    if (master.haveMaster()) {
      Map<String, Object> mainfo = new HashMap<String, Object>();
      mainfo.put("hostName", master.getMasterHostName());
      mainfo.put("hostIp", master.getMasterHostIp());
      mainfo.put("apiPort", SysConfig.getUiPort() + "");
      mainfo.put("apiHttpsPort", SysConfig.getHttpsPort() + "");
      mainfo.put("nodeManageType", SysConfig.getNodeManagerType());
      mainfo.put("baseZkNode", ZkConstant.BASE_NODE);
      
      mainfo.put("zkDataComType", SysConfig.getZkDataCompressionType()+"");
      mainfo.put("zkDataUrlEncode", SysConfig.getZkDataUrlencode()+"");
      mainfo.put("masterHosts", getMasterHosts());
      mainfo.put("hostTimes", master.getHostTimes());
      
      mainfo.put("appCopyFlag",SysConfig.getAppCopyFlag()+"");
      mainfo.put("disabledCopyApps", SysConfig.getDisabledCopyApps());
      //调度规则
      mainfo.put("appScoreDisperseFlag",SysConfig.getAppScoreDisperseFlag()+"");
      mainfo.put("hostScoreDisperseFlag",SysConfig.getHostScoreDisperseFlag()+"");
      mainfo.put("appAlertDisperseFlag",SysConfig.getAppAlertDisperseFlag()+"");
      
      return mainfo;
    } else {
      return null;
    }
  }


	@Override
	public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long stTime = System.currentTimeMillis();
		String path = request.getRequestURI();
		path=path.replaceAll("//", "/");
		Map<String,Object> res = new HashMap();
		Object resValue = null;
		if(!path.equals(parPath+"status") 
				&&  !path.equals(parPath+"get/master")
				&&  !path.equals(parPath+"ssh")){
			checkClusterInited();
		}
		if(path.equals(parPath+"stop")){
			checkMaster("stop");
			resValue = stopDeployThread();
			
		}else if(path.equals(parPath+"set/appLbsHostState")){
			checkMaster("cmd");
			resValue = setAppLbsHostState(request, response);
		}else if(path.equals(parPath+"set/appLbsHostDown")){
			checkMaster("cmd");
			resValue = setAppLbsHostDown(request, response);
		}else if(path.equals(parPath+"docker/buildAndRegImage")){
			checkMaster("cmd");
			resValue = dockerBuildAndRegImage(request, response);
		}else if(path.equals(parPath+"getTaskInfo")){
			checkMaster("cmd");
			resValue = getAsyncTaskInfo(request,response);
			
		}else if(path.equals(parPath+"getAsyncTaskList")){
			checkMaster("cmd");
			resValue = getAsyncTaskList(request,response);
			
		}else if(path.equals(parPath+"updateAppTaskAttr")){
			checkMaster("update");
			resValue = updateAppTaskAttr(request,response);
			
		}else if(path.equals(parPath+"stopTask")){
			checkMaster("stopTask");
			resValue = stopTask(request,response);
			
		}else if(path.equals(parPath+"schTask")){
			checkMaster("schTask");
			resValue = schTask(request,response);
			
		}else if(path.equals(parPath+"schTaskStats")){
			checkMaster("schTask");
			resValue = getTaskStats(request,response);
			
		}else if(path.equals(parPath+"schTaskList")){
			checkMaster("schTask");
			resValue = getSchTaskList(request,response);
			
		}else if(path.equals(parPath+"schReload")){
			checkMaster("schTask");
			resValue = SchedulerService.reInit();
			
		}else if(path.equals(parPath+"get/masterHosts")){
			resValue = getMasterHosts();
			
		}else if(path.equals(parPath+"refreshHostDockerContainer")){
			resValue = refreshHostDockerContainer(request ,response);
		}else if(path.equals(parPath+"refreshDockerContainer")){
			resValue = refreshDockerContainer(request ,response);
			
		}else if(path.equals(parPath+"get/zkBaseNode")){
			return ZkConstant.BASE_NODE;
			
		}else if(path.equals(parPath+"get/master")){
			resValue = getMaster();
			
		}else if(path.equals(parPath+"clearLog")){
			checkRunning();
			checkMaster("clearLog");
			resValue = clearLog(request, response);
			
		}else if(path.equals(parPath+"status")){
			checkMaster("status");
			resValue = getStatus(request, response);
			
		}else if(path.equals(parPath+"buildCheckShell")){
			checkMaster("status");
			resValue = buildCheckShell(request, response);
			
		}else if(path.equals(parPath+"addNode")){
			checkMaster("addNode");
			checkRunning();
			initDeployCmd();
			resValue = addNode(request, response);
			
		}else if(path.equals(parPath+"removeNode")){
			checkMaster("removeNode");
			checkRunning();
			initDeployCmd();
			resValue = removeNode(request, response);
			
		}else if(path.equals(parPath+"installApp")){
			checkMaster("installApp");
			resValue = installApp(request, response);
			
		}else if(path.equals(parPath+"rerunContainer")){
			checkMaster("rerunContainer");
			resValue = rerunContainer(request, response);
			
		}else if(path.equals(parPath+"uninstallApp")){
			checkMaster("uninstallApp");
			initDeployCmd();
			checkRunning();
			resValue = unInstallApp(request, response);
			
		}else if(path.equals(parPath+"upgradeApp")){
			checkMaster("upgradeApp");
			checkRunning();
			resValue = upgradeApp(request, response);
			
		}else if(path.equals(parPath+"rollbackApp")){
			checkMaster("rollbackApp");
			checkRunning();
			resValue = rollbackApp(request, response);
			
		}else if(path.equals(parPath+"appctl")){
			checkMaster("appctl");
			checkRunning();
			resValue = appCtl(request, response);
			
		}else if(path.equals(parPath+"clusterCtl")){
			checkMaster("clusterCtl");
			checkRunning();
			resValue = clusterCtl(request, response);
			
		}else if(path.equals(parPath+"ssh")){
			checkMaster("ssh");
			checkRunning();
			resValue = sshCmd(request, response);
			
		}else if(path.equals(parPath+"dockerManager")){
			checkMaster("dockerManager");
			checkRunning();
			resValue = dockerManager(request, response);
			
		}else if(path.equals(parPath+"get/disableCopyApp")){
			checkMaster("get");
			resValue = SysConfig.getDisabledCopyApps();
			
		}else if(path.equals(parPath+"get/lbAppInfo")){
			checkMaster("get");
			resValue = getLbAppInfo(request, response);
			
		}else if(path.equals(parPath+"get/syncFileStatus")){
			checkMaster("get");
			resValue = getSyncFileStatus(request, response);
			
		}else if(path.equals(parPath+"get/nodeInfo")){
			checkMaster("get");
			resValue = getNodeInfo(request, response);
			
		}else if(path.equals(parPath+"get/serviceInfo")){
			checkMaster("get");
			resValue = getServiceInfo(request, response);
			
		}else if(path.equals(parPath+"get/appStatus")){
			checkMaster("get");
			resValue = getAppStatus(request, response);
			
		}else if(path.equals(parPath+"get/lbServiceConfig")){
			checkMaster("get");
			resValue = getLbServiceConfig(request, response);
			
		}else if(path.equals(parPath+"get/lbServiceList")){
			checkMaster("get");
			resValue = getLbServiceList(request, response);
			
		}else if(path.equals(parPath+"get/lbServiceStatus")){
			checkMaster("get");
			resValue = getLbServiceStatus(request, response);
			
		}else if(path.equals(parPath+"get/listenPorts")){
			checkMaster("get");
			resValue = master.zkPortInfoTracker.getListenPorts();
			
		}else if(path.equals(parPath+"addListenPorts")){
			checkMaster("set");
			Map<String,Object> params = getBody(request);
			resValue = master.zkPortInfoTracker.addListenPorts(params);
			
		}else if(path.equals(parPath+"delListenPorts")){
			checkMaster("set");
			Map<String,Object> params = getBody(request);
			resValue = master.zkPortInfoTracker.delListenPorts(params);
		}else if(path.equals(parPath+"get/haproxyPorts")){
			checkMaster("get");
			Map<String,Object> params = getBody(request);
			if(params == null){
				params = new HashMap();
				String excludes = request.getParameter("exclude");
				if(excludes != null){
					params.put("exclude", Arrays.asList(excludes.split(",")));
				}
			}
			List<String> excludes = (List) SysConfig.getMapValue(params, "exclude");
			resValue = LoadBalanceService.getAllHaproxyListenPorts(master,
					excludes == null ? new String[0] : excludes.toArray(new String[0]) );
		}else if(path.equals(parPath+"rebuildSystemHaproxy")){
			Map<String,Object> params = getBody(request);
			boolean force = false;
			if(params == null){
				force = Convert.toBool(request.getParameter("force"), false);
			}else{
				force = Convert.toBool(params.get("force"),false);
			}
			resValue = HaproxyUtils.buildHaproxyToLb(master,"init", force);
		}else if(path.equals(parPath+"set/lbService")){
			checkMaster("set");
			checkRunning();
			resValue = setLBService(request, response);
			
		}else if(path.equals(parPath+"rebuildLbService")){
			checkMaster("set");
			resValue = rebuildLbService(request, response);
			
		}else if(path.equals(parPath+"removeLbService")){
			checkMaster("removeLbService");
			resValue = removeLbService(request, response);
			
		}else if(path.equals(parPath+"get/config") || path.equals(parPath+"get/appInfo") || path.equals(parPath+"get/appConfig")){
			checkMaster("get");
			resValue = getAppConfig(request, response);
			
		}else if(path.equals(parPath+"get/installEnv") || path.equals(parPath+"get/env")){
			checkMaster("get");
			resValue = getInstallEnv(request, response);
			
		}else if(path.equals(parPath+"get/serviceUrl")){
			checkMaster("get");
			resValue = getServiceUrl(request, response);
			
		}else if(path.equals(parPath+"get/haproxyInfo")){
			checkMaster("get");
			resValue = getHaproxyInfo(request, response);
			
		}else if(path.equals(parPath+"get/gobalFile")){
			checkMaster("get");
			resValue = getGobalFile(request, response);
			
		}else if(path.equals(parPath+"get/monitor")){
			resValue = getMonitor(request, response);
			
		}else if(path.equals(parPath+"set/appConfig")){
			checkMaster("set");
			resValue = setAppConfig(request, response);
		}else if(path.equals(parPath+"set/swarmAppReplica")){
			checkMaster("set");
			resValue = setSwarmAppReplica(request, response);
			
		}else if(path.equals(parPath+"set/appConfigFile")){
			checkMaster("set");
			checkRunning();
			resValue = setAppConfigFile(request, response);
			
		}else if(path.equals(parPath+"set/appAutoRestart")){
			checkMaster("set");
			resValue = setAppAutoRestart(request, response);
			
		}else if(path.equals(parPath+"set/gobalFile")){
			checkMaster("set");
			checkRunning();
			resValue = setGobalFile(request, response);
			
		}else if(path.equals(parPath+"set/userHa")){
			checkMaster("set");
			checkRunning();
			resValue = setUserDefineHaproxy(request, response);
			
		}else if(path.equals(parPath+"set/envFile")){
			checkMaster("set");
			checkRunning();
			resValue = setEnvFile(request, response);
			
		}else if(path.equals(parPath+"set/deployParams")){
			checkMaster("set");
			resValue = setDeployParams(request, response);
			
		}else if(path.equals(parPath+"addApp")){
			checkMaster("addApp");
			resValue = addApp(request, response);
			
		}else if(path.equals(parPath+"delApp")){
			checkMaster("delApp");
			resValue = delApp(request, response);
			
		}else if(path.equals(parPath+"copyApp")){
			checkMaster("copyApp");
			checkRunning();
			resValue = copyApp(request, response);
			
		}else if(path.equals(parPath+"syncAppFile")){
			checkMaster("syncAppFile");
			resValue = syncAppFile(request, response);
			
		}else if(path.equals(parPath+"addAppVersion")){
			checkMaster("addAppVersion");
			resValue = addAppVersion(request, response);
			
		}else if(path.equals(parPath+"autoRegAppVersion")){
			checkMaster("autoRegAppVersion");
			resValue = autoRegAppVersion(request, response);
			
		}else if(path.equals(parPath+"updateAppImage")){
			checkMaster("updateAppImage");
			resValue = updateAppImage(request, response);
			
		}else if(path.equals(parPath+"updateAppSoft")){
			checkMaster("updateAppSoft");
			resValue = updateAppSoft(request, response);
			
		}else if(path.equals(parPath+"removeAppVersion")){
			checkMaster("removeAppVersion");
			resValue = removeAppVersion(request, response);
			
		}else if(path.equals(parPath+"registry/downimage")){
			checkMaster("registry/downimage");
			checkRunning();
			resValue = downloadImageFromRegistry(request, response);
			
		}else if(path.equals(parPath+"registry/uploadimage")){
			checkMaster("registry/uploadimage");
			checkRunning();
			resValue = uploadImageToRegistry(request, response);
			
		}else if(path.equals(parPath+"registry/copyimage")){
			checkMaster("registry/copyimage");
			checkRunning();
			resValue = copyImageBetweenRegistry(request, response);
			
		}else if(path.equals(parPath+"registry/addToPackage")){
			checkMaster("registry/addToPackage");
			checkRunning();
			resValue = buildPackageFromRegistry(request, response);
			
		}else if(path.equals(parPath+"elastic/getTemplate")){
			checkMaster("elastic");
			resValue = getElasticTemplate(request, response);
			
		} else if(path.equals(parPath+"elastic/setTemplate")){
			checkMaster("elastic");
			resValue = setElasticTemplate(request, response);
			
		}else if(path.equals(parPath+"elastic/delTemplate")){
			checkMaster("elastic");
			resValue = delElasticTemplate(request, response);
			
		}else if(path.equals(parPath+"elastic/setAppTemplate")){
			checkMaster("elastic");
			resValue = setAppElasticTemplate(request, response);
			
		}else if(path.equals(parPath+"elastic/getAppTemplate")){
			checkMaster("elastic");
			resValue = getAppElasticTemplate(request, response);
			
		}else if(path.equals(parPath+"elastic/getExprVariables")){
			checkMaster("elastic");
			resValue = getElasticExprVariables(request,response);
		
		} else if(path.equals(parPath+"get/sysConfig")){
			Properties nconf = SysConfig.getConf();
			nconf.remove("host.name");
			nconf.remove("host.ip");
			resValue = nconf;
			
		}else if(path.equals(parPath+"refreshSysConfig")){
			Properties nconf = SysConfig.getConf();
			nconf.remove("host.name");
			nconf.remove("host.ip");
			Object hname = nconf.remove("host.name");
			Object hip = nconf.remove("host.ip");
			Properties _resValue = new Properties();
			_resValue.putAll(nconf);
			resValue = _resValue;
			JsonZkSerializer.updateZkData(master.getZkClient(),
					ZkConstant.BASE_NODE, nconf, 1);
			if(hname != null)
				nconf.put("host.name", hname);
			if(hip != null)
				nconf.put("host.ip", hip);
		}else if(path.equals(parPath+"api")){
			Map<String,String[]> pars = request.getParameterMap();
			resValue = getApis(pars);
			
		}else if(path.equals(parPath)
				|| path.equals(parPath.substring(0, parPath.length()-1))){
			
			resValue = getApis(new HashMap<String,String[]>());
			
		}else{
			throw new ConfigException("not supppot url:"+path);
		}
		response.setHeader("Content-Type", "application/json;charset=UTF-8");
		res.put("code", 0);
		res.put("result", resValue);
		res.put("usetime", System.currentTimeMillis()-stTime);
		res.put("actime", System.currentTimeMillis());
		return InstallConstant.objectMapper.writeValueAsString(res);
	}


    public static interface AsyncTask {
    	public DeployTaskConfig getTaskConfig();
    }


	private Object setAppLbsHostState(HttpServletRequest request,  HttpServletResponse response) throws java.io.IOException {
		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			for (String  key : "appName,hostName,lbCmd,lbVal".split(",")) {
				String val = request.getParameter(key);
				if (val != null)
					params.put(key, val);
			}
		}
		String appName = SysConfig.getMapValue(params, "appName","");
		if(appName.isEmpty()) throw new ParamsException("pararm error: appName is null");
		if(master.zkAppsTracker.getAppPo(appName)==null) {
			throw new ParamsException("pararm error: " + appName+" not exists");
		}

		String hostName = SysConfig.getMapValue(params, "hostName","");
		if(hostName.isEmpty()) throw new ParamsException("pararm error: hostName is null");
		if(master.zkClusterNodeTracker.getHostPo(hostName)==null) {
			throw new ParamsException("pararm error: " + hostName+" not exists");
		}
		String lbCmd = SysConfig.getMapValue(params, "lbCmd","health");
		if(!lbCmd.equals("health") && !lbCmd.equals("state")) {
			throw new ParamsException("pararm error: lbCmd["+lbCmd+"] is not support");
		}
		String lbVal = SysConfig.getMapValue(params, "lbVal","");		
		if(lbCmd.equals("health")) {
			if(!lbVal.equals("down")&& !lbVal.equals("up") && !lbVal.equals("stopping"))
				throw new ParamsException("pararm error: health lbVal["+lbVal+"] is not support");
		}else if(lbCmd.equals("state")) {
			if(! (lbVal.equals("ready")|| lbVal.equals("drain") || lbVal.equals("maint")))
				throw new ParamsException("pararm error:state lbVal["+lbVal+"] is not support");
		}
		
		DeployExec.localExecCommand("${APP_BASE}/install/lbs_mgr.sh " + appName + " "+ hostName +" " + lbCmd + " " + lbVal);
		return "set ok ";
	}
	
	private Object setAppLbsHostDown(HttpServletRequest request,  HttpServletResponse response) throws java.io.IOException {
		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			for (String  key : "appName,hostName".split(",")) {
				String val = request.getParameter(key);
				if (val != null)
					params.put(key, val);
			}
		}
		String appName = SysConfig.getMapValue(params, "appName","");
		if(appName.isEmpty()) throw new ParamsException("pararm error: appName is null");
		if(master.zkAppsTracker.getAppPo(appName)==null) {
			throw new ParamsException("pararm error: " + appName+" not exists");
		}
		String hostName = SysConfig.getMapValue(params, "hostName","");
		if(hostName.isEmpty()) throw new ParamsException("pararm error: hostName is null");
		if(master.zkClusterNodeTracker.getHostPo(hostName)==null) {
			throw new ParamsException("pararm error: " + hostName+" not exists");
		}
		DeployExec.localExecCommand("${APP_BASE}/install/lbs_mgr.sh " + appName + " "+ hostName +" health down");
		return "set ok ";
	}
	private Object getAsyncTaskList(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			for (String  key : "order".split(",")) {
				String val = request.getParameter(key);
				if (val != null)
					params.put(key, val);
			}
		}
		String order = Convert.toString(params.get("order"), "");
		if(order.isEmpty() || order.equals("list")) {
			return new ArrayList<String>(AsyncTaskThread.allTask.keySet());
		}else {
			List<String> taskIds = new ArrayList<String>(AsyncTaskThread.allTask.keySet());
			Map<String,Object> info = new HashMap<String,Object>();
			for(String taskId:taskIds) {
				info.put(taskId, getAsyncTaskInfo(taskId));
			}
			return info;
		}
	}
	private Object getAsyncTaskInfo(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			for (String  key : "taskId".split(",")) {
				String val = request.getParameter(key);
				if (val != null)
					params.put(key, val);
			}
		}
		String taskId = SysConfig.getMapValue(params, "taskId", "");
		if (taskId.isEmpty())
			throw new ParamsException("pararm error: taskId is null ");
		if (AsyncTaskThread.allTask.containsKey(taskId)) {
			return getAsyncTaskInfo(taskId);
		} else {
			throw new ParamsException("缓存中无此任务信息: " + taskId);
		}
	}
    public static Map<String, Object> getAsyncTaskInfo(String taskId) throws java.io.IOException {
    	AsyncTaskThread asyncThread = AsyncTaskThread.allTask.get(taskId);
    	if(asyncThread==null) throw new java.io.IOException("任务不存在:"+taskId);
		return getAsyncTaskInfo(asyncThread);
    }
    public static Map<String, Object> getAsyncTaskInfo(AsyncTaskThread asyncThread) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("taskId", asyncThread.taskId);
		info.put("addTime", asyncThread.addTime);
		info.put("startTime", asyncThread.startTime);
		info.put("endTime", asyncThread.endTime);
		info.put("stepInfo", asyncThread.stepInfo);
		info.put("status", asyncThread.status);
		if(asyncThread.taskConf!=null)
			info.put("logFile", asyncThread.taskConf.logFile);
		info.put("result", asyncThread.resObj==null?"null":asyncThread.resObj.toString());
		return info;
    }
	
	private Object dockerBuildAndRegImage(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException {
		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			for (String  key : "dockerRun,imageTag,dockerFile,serviceType,installHost".split(",")) {
				String val = request.getParameter(key);
				if (val != null)
					params.put(key, val);
			}
			String installHost = SysConfig.getMapValue(params, "installHost","");
			if(!installHost.isEmpty()) {
				params.put("installHost", new ArrayList<String>(Arrays.asList(installHost.split(","))));
			}
		}
		String taskId = UUID.randomUUID().toString();
		String imageTag = SysConfig.getMapValue(params, "imageTag","");
		String dockerFile = SysConfig.getMapValue(params, "dockerFile","");
		String appType = SysConfig.getMapValue(params, "appType","dockerService");
		String serviceType = SysConfig.getMapValue(params, "serviceType","task");
		
		params.put("taskId", taskId);		
		String callback = SysConfig.getMapValue(params,  "callback","");
		
		if(serviceType.isEmpty()) params.put("serviceType", "task");//默认为task类型
		if(dockerFile.isEmpty()) throw new ParamsException("pararm error: dockerFile is null ");
		if(imageTag.isEmpty()) throw new ParamsException("pararm error: imageTag is null ");
		if(!new File(dockerFile).exists()) {
			throw new ParamsException("文件不存在:"+dockerFile);
		}

		if(!appType.equals("dockerService") && !appType.equals("swarmService")) {
			throw new ParamsException("only support build installPackage  with dockerService or swarmService ");
		}
		Object ihost =SysConfig.getMapValue(params, "installHost");
		if(ihost!=null && ihost instanceof String) {
			String installHost = ihost.toString();
			if(!installHost.isEmpty()) {
				params.put("installHost", new ArrayList<String>(Arrays.asList(installHost.split(","))));
			}
		}
		List<String> installHost = (List<String>) SysConfig.getMapValue(params, "installHost");
		if(installHost!=null && !installHost.isEmpty() && installHost.contains("all")) {
			installHost = master.zkClusterNodeTracker.getHostList();
			SysConfig.setMapValue(params, "installHost", installHost);
		}
			
		synchronized (AsyncTaskThread.asyncPool) {
			new AsyncTaskThread(taskId,new TaskDockerBuild(params), callback).setDaemon(true).setName("task:"+taskId);
		}
		Map<String, Object> res = getAsyncTaskInfo(taskId);
		res.put("DockerBuildSteps", com.ixnevex.jcg.sobeyhive.install.web.DeployServlet.TaskDockerBuild.DockerBuildStepInfos);
		return res;
	}
	
	private void putTaskUrls(Map<String, Object> res){

		Map<String,Object> params = null;
		params = new HashMap<String,Object>();
		params.put("desc", "通过指定文件路径,构建docker镜像并注册成应用, 最后以任务模式安装到所有主机上");

			Map<String,Object> dockerRun = new HashMap<String,Object>();
			params.put("dockerRun", dockerRun);
			dockerRun.put("type", "string");
			dockerRun.put("desc", "容器run命令,带完整参数");

			Map<String,Object> imageTag = new HashMap<String,Object>();
			params.put("imageTag", imageTag);
			imageTag.put("type", "string");
			imageTag.put("desc", "镜像名和版本 , 格式 name:ver");

			Map<String,Object> dockerFile = new HashMap<String,Object>();
			params.put("dockerFile", dockerFile);
			dockerFile.put("type", "string");
			dockerFile.put("desc", "完整路径名, tar.gz格式,约定:压缩包内一级为目录,目录名与文件名相同.");
	
			Map<String,Object> serviceType = new HashMap<String,Object>();
			params.put("serviceType", serviceType);
			serviceType.put("type", "string");
			serviceType.put("desc", "注册后的应用类型 service,task,默认为task");

			Map<String,Object> callback = new HashMap<String,Object>();
			params.put("callback", callback);
			callback.put("type", "string");
			callback.put("desc", "任务完成后的回调地址, post结果");

			Map<String,Object> installHost = new HashMap<String,Object>();
			params.put("installHost", installHost);
			installHost.put("type", "List<String>");
			installHost.put("desc", "安装主机列表,task默认安装所有主机");
		res.put("/deploy/docker/buildAndRegImage",params);
		
		params = new HashMap<String,Object>();
		params.put("desc", "通过指定任务ID查询任务状态");
			Map<String,Object> taskId = new HashMap<String,Object>();
			params.put("taskId", taskId);
			taskId.put("type", "string");
			taskId.put("desc", "指定查询任务ID");
		res.put("/deploy/getTaskInfo",params);

		params = new HashMap<String,Object>();
		res.put("/deploy/getAsyncTaskList",params);
		params.put("desc", "查询所有任务状态信息");
	}

	public static class TaskDockerBuild implements AsyncRunnable, AsyncTask {
		Map<String, Object> params;
    	DeployTaskConfig taskConfig = new DeployTaskConfig();
    	
		TaskDockerBuild(Map<String, Object> params) {
			this.params = params;
		}

		@Override
		public DeployTaskConfig getTaskConfig() {
			return taskConfig;
		}

		static List<String> DockerBuildStepInfos = new ArrayList<String>() {
    		{
    			add("构建镜像");
    			add("注册应用");
    			add("安装应用");
    		}
    	};

		@Override
		public Object run() throws Throwable {
			String taskId = SysConfig.getMapValue(params, "taskId", "").trim();
			String dockerRun = SysConfig.getMapValue(params, "dockerRun", "").trim();
			String imageTag = SysConfig.getMapValue(params, "imageTag", "").trim();
			String dockerFile = SysConfig.getMapValue(params, "dockerFile", "").trim();
			String serviceType = SysConfig.getMapValue(params, "serviceType", "task").trim();
			String appType = SysConfig.getMapValue(params, "appType", "dockerService").trim();
			List<String> installHost = (List<String>) SysConfig.getMapValue(params, "installHost");
			
			String workDir = "/sobeyhive/tmp/"+taskId;
			String resMsg="";
			
			String version = imageTag.substring(imageTag.indexOf(":")+1);
			String imageTagName = imageTag.substring(0,imageTag.indexOf(":"));
			String appName = imageTagName.replaceAll("-", "_");
			DaemonMaster master = DaemonMaster.master;
			String appSrcDir = master.deployExec.clusterConfig.appInstallSrcPath;
			String appDir = appSrcDir+"/"+appName;
			String appVerDir = appDir+"/"+appName+"-"+version;
			
			taskConfig.logFile=workDir+"/"+taskId+".log";
			LogBufferPush log = DeployTaskLogWebSocketServer.getAddTaskLog(taskId, taskConfig);
			SshClient.SshClientExec call = new DockerBuildLogCallExec(log);
			File srcDirFile = null;
			try {
				AsyncTaskThread asyncThread = AsyncTaskThread.allTask.get(taskId);
				asyncThread.resObj = "";
				writeDeployLog(log,"================beging TaskDockerBuild task ,params:\n"+ params);
				String srcFile = dockerFile;
				String srcDir = new File(srcFile).getParent();
				String command;
				command = "rm -rf "+workDir+"; mkdir -p "+workDir;
				int res=0;
				res = DeployExec.localExecCommand("root", call, command);
				if (res != 0) {
					throw new IOException("移动文件失败:" + command);
				}
				//文件解压
				while(true) {
					if(srcFile.endsWith(".tar") || srcFile.endsWith(".tar.gz")) {
						command = "cd "+srcDir+";tar xf "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						if(srcFile.endsWith(".tar")) {
							srcFile = srcFile.substring(0,srcFile.length()-4);
						}else {
							srcFile = srcFile.substring(0,srcFile.length()-7);
						}
					}else if(srcFile.endsWith(".gz")) {
						command = "cd "+srcDir+";gunzip "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						srcFile = srcFile.substring(0,srcFile.length()-3);
						continue;
					}else if(srcFile.endsWith(".zip")) {
						command = "cd "+srcDir+";unzip "+srcFile;
						writeDeployLog(log,"解压文件: "+command);
						res = DeployExec.localExecCommand("root", call, 600000l,command);
						if (res != 0) {
							throw new IOException("文件解压包失败:" + command);
						}
						srcFile = srcFile.substring(0,srcFile.length()-4);
						continue;
					}
					break;
				}
				srcDirFile =  new File( srcFile);
				if(!srcDirFile.isDirectory()) {
					res = DeployExec.localExecCommand("root", call, 60000,"rm -rf "+srcFile);
					throw new IOException("文件解压后不是与文件对应的目录:" + srcFile);
				}
				File dockerfile = new File(srcFile+"/Dockerfile");
				if(!dockerfile.exists()) {
					throw new IOException("压缩包内不存在Dockerfile文件");
				}
				if(dockerRun.isEmpty()) {
					String docker_run = srcFile+"/Docker_run";
					if(new File(docker_run).exists()) {
						String dockerRunTmp = SysConfig.readFile(docker_run);
						for(String line:dockerRunTmp.split("\\n")) {
							line = line.trim();
							if(line.startsWith("#")) {
								continue;
							}
							if(line.startsWith("docker ")) {
								dockerRun = line;
							}else if (!dockerRun.isEmpty() && line.endsWith("\\")) {
								dockerRun+=" "+line;
							}
						}
						writeDeployLog(log, "读取文件: "+docker_run + dockerRun);
						writeDeployLog(log, "dockerRun="+dockerRun);
					}
					if(dockerRun.isEmpty()) {
						throw new IOException("压缩包内不存在docker_run文件  或者内容为空");
					}
				}
				
				command = "scp -rp "+srcFile+"/* "+workDir+" ";
				writeDeployLog(log, "拷贝文件:"+command);
				res = DeployExec.localExecCommand("root", call, command);
				DeployExec.localExecCommand("root", call, "rm -rf "+srcFile);
				if (res != 0) {
					throw new IOException("移动文件失败:" + command);
				}
				//docker镜像构建
				command = "cd "+workDir+"; docker build -t "+imageTag+" ./";
				int tryTimes=0;
				while(tryTimes++<2) {
					if(tryTimes>1) {
						LogUtils.warn("retry build image:"+command);
					}
					writeDeployLog(log, "dockerBuild:"+command);
					res = DeployExec.localExecCommand("root", call, 1800000l,command);
					if (res != 0) {
						LogUtils.warn("build image failed:" + command);
						continue;
					}
					break;
				}
				if (res != 0) {
					throw new IOException("build image failed:" + command);
				}
				//检查镜像是否存在
				command = "docker images |awk '{printf(\"%s:%s\\n\",$1,$2)}'| grep "+imageTag;
				writeDeployLog(log, "检查镜像:"+command);
				res = DeployExec.localExecCommand("root", call, 1800000l,command);
				if (res != 0) {
					throw new IOException("not exists image["+imageTag+"] after build image ");
				}
				
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(0);
				writeDeployLog(log, asyncThread.stepInfo);
				
				String dockerImageFile = workDir+"/" + appName+"-"+version+".tar";
				String imageFile = dockerImageFile;
				String cmdParams = "";
				String runParams = dockerRun;
				runParams = runParams.trim();
				runParams = BuildInstallPackage.replaceSpace(runParams);
				if(runParams.startsWith("docker ")) {
					runParams = runParams.replaceFirst("docker +run ","");
				}
				if(runParams.indexOf(imageTag)>0) {
					cmdParams=runParams.substring(runParams.indexOf(imageTag)+imageTag.length());
					runParams=runParams.substring(0,runParams.indexOf(imageTag));
				}
				
				if(appType.equals("dockerService")){
					runParams = BuildInstallPackage.convertDockerRunParam(runParams);
					params.put("runParams", runParams);
					List<String> portList = BuildInstallPackage.pasreDockerParams(runParams, "--publish");
					for(String ps : portList) {
						String[] ports = ps.split(":");
						if(ports.length!=2) {
							throw new ConfigException("service port config error:"+ps);
						}
					}
				}else if(appType.equals("swarmService")) {
					runParams = BuildInstallPackage.convertDockerRunParamToSwarmService(runParams);
					params.put("runParams", runParams);
				}
				
				writeDeployLog(log, "规整后的runParams="+runParams);
				
				Map<String, Object> buildParams = new HashMap<String, Object>();
				SysConfig.setMapValue(buildParams, "version", version);
				SysConfig.setMapValue(buildParams, "imageFile", imageFile);
				SysConfig.setMapValue(buildParams, "imageTagName", imageTagName);
				SysConfig.setMapValue(buildParams, "runParams", runParams);
				SysConfig.setMapValue(buildParams, "cmdParams", cmdParams);
				SysConfig.setMapValue(buildParams, "nocheck", "true");
				SysConfig.setMapValue(buildParams, "existImage", "true");
				
				
				if(version==null ||version.isEmpty()) {
					throw new ConfigException("params error: version not exists");
				}
				
				if(!new File(appSrcDir+"/"+appName).exists()) {
					new File(appSrcDir+"/"+appName).mkdirs();
				}
				Map<String, Object> taskInfo = new HashMap<String, Object>();
				SysConfig.setMapValue(buildParams, "taskInfo", taskInfo);
				taskInfo.put("schAppServType", serviceType);
				
				List<String> memList = null;
				if(appType.equals("dockerService")) {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--memory");
				}else {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--limit-memory");
				}
				if(!memList.isEmpty()) {
					String mem = memList.get(0).trim();
					long ms = parseMemBytes(mem);
					taskInfo.put("schMemSize", ms/1024/1024);
				}
				
				if(appType.equals("dockerService")) {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--cpus");
				}else {
					memList = BuildInstallPackage.pasreDockerParams(runParams, "--limit-cpu");
				}
				if(!memList.isEmpty()) {
					String mem = memList.get(0).trim();
					taskInfo.put("schCpuCore", Convert.toInt(mem, 1));
				}
				List<String> dependAppRoles = new ArrayList<String>();
				dependAppRoles.add("docker");
				SysConfig.setMapValue(buildParams, "dependAppRoles", dependAppRoles);
				BuildInstallPackage.buildInstallPackage(master, appName, appType ,buildParams,log);
				
				
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(1);

				tryTimes=0;
				AppRolePO app = null;
				while(tryTimes++<180) {
					app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
					if(app==null) {
						ToolUtil.sleep(1000);
						continue;
					}
					break;
				}
				if(app==null) {
					throw new ParamsException(appName+" not exists in app pool ");
				}
				
				List<String> hostList=new ArrayList<String>();
				if(installHost!=null && !installHost.isEmpty()) {
					hostList = installHost;
				}else {
					if(serviceType.equals("task")) {
						hostList = master.zkClusterNodeTracker.getHostList();
					}
				}
				if(!serviceType.equals("task") && hostList.isEmpty()) {
					resMsg = "非task应用,未指定安装主机,不安装; 完成镜像生成和应用注册;用时:"+(System.currentTimeMillis()-asyncThread.startTime)/1000l+"s";
					return resMsg;
				}
				
				List<String> hosts = new ArrayList<String>();
				for(String hostName : hostList) {
					ClusterConfigPo.HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);
					if(host==null) {
						writeDeployLog(log,"主机"+hostName+"不在集群主机列表中:"+master.zkClusterNodeTracker.getHostList());
					}else {
						command = "ls /sobeyhive";
						writeDeployLog(log,"检测集群主机存活状态:"+command);
						res = DeployExec.sshExecCommand(host, null, command, null, log,false,call);
						if(res==0) {
							hosts.add(hostName);
						}
					}
				}
				if(hosts.isEmpty()) {
					writeDeployLog(log,"检测后可安装应用的主机为空");
				}
				
				List<DeployCommand> cmds = new ArrayList<DeployCommand>();
				
				{
					//发布应用到集群
					DeployCommand insApp = new DeployCommand("installApp");
					Map<String, List<String>> appHosts = new HashMap<String, List<String>>();
					appHosts.put(appName, new ArrayList<String>(hosts));
					insApp.setAppHosts(appHosts);
					insApp.command += " -install "+appName;
					insApp.command += " -host "+ StringUtils.join(",", hosts);
					insApp.desc="install "+appName+" to hosts:"+hosts;
					
					long dateTime = System.currentTimeMillis();
					String user = Convert.toString(params.get("user"), "");
					insApp.afterCall=new DockerBuildRefreshRunnable(master, appName, hosts, dateTime, user, insApp);
					
					AsyncDeployThread insThread = new DockerBuildDeployThread(this, cmds, log);
					
					insApp.failedCall=new DockerBuildResultRunnable(appName, hosts, dateTime, user, insApp, insThread);
					
					cmds.add(insApp);
					
					insThread.lockElastic = true;
					tryTimes=0;
					while(tryTimes++<3) {
						if(tryTimes>1) {
							writeDeployLog(log,"开始重试应用安装部署第("+tryTimes+")次:"+appName+" host=>"+ StringUtils.join(",", hosts));
						}else {
							writeDeployLog(log,"开始执行应用安装部署:"+appName+" host=>"+ StringUtils.join(",", hosts));
						}
						insThread.run();
						if(!taskConfig.deployStatus.equals("deploySuccess")) {
							continue;
						}
						break;
					}
					if(!taskConfig.deployStatus.equals("deploySuccess")) {
						throw new IOException("安装应用失败:"+appName+" error:"+taskConfig.errorMsg);
					}
				}
				asyncThread.stepInfo="完成"+DockerBuildStepInfos.get(2);
				writeDeployLog(log, asyncThread.stepInfo);
				resMsg = "完成镜像生成、应用注册并安装到主机"+ StringUtils.join(",", hosts)+";用时:"+(System.currentTimeMillis()-asyncThread.startTime)/1000l+"s";
				return resMsg;
			}catch(Throwable e) {
				
				resMsg = e.getMessage();
				writeDeployLog(log, "task:"+taskId+" error:"+resMsg, e);
				writeDeployLog(log, "task "+taskId+" error , params:\n"+params);
				if(new File(appVerDir).exists()) {
					DeployExec.localExecCommand("", call, "rm -rf "+appVerDir);
				}
				delApp(master, appName);
				throw e;
			}finally {
				try {
					if(new File(dockerFile).exists()) {
						new File(dockerFile).delete();
					}
					if(srcDirFile!=null) {
						if(srcDirFile.exists()) {
							srcDirFile.delete();
						}
						File srcDirPar = srcDirFile.getParentFile();
						if(srcDirPar.list().length==0 && srcDirPar.getCanonicalPath().split("/").length>=2) {
							srcDirPar.delete();
						}
					}
					if(new File(workDir ).exists()) {
						String command;
						command = "mkdir -p ${LOGS_BASE}/installer/taskLog; mv "+log.getTaskConfig().logFile+" ${LOGS_BASE}/installer/taskLog;  rm -rf "+workDir;
						DeployExec.localExecCommand("", call, command);
						String fileName = new File(taskConfig.logFile).getName();
						taskConfig.logFile = master.deployExec.clusterConfig.appInstallLogsPath + "/installer/taskLog/"+fileName;
					}
					log.stop();
				} catch(Throwable e) {
					LogUtils.error(e.getMessage());
				}finally {
					DeployTaskLogWebSocketServer.removeTaskLog(taskId);
				}
			}
			
		}
		
		
	}
	 

    static long parseMemBytes(String mem) {
        long m = Convert.toLong(mem.replaceFirst("(?i)[kmg]b?", ""));
        if (mem.endsWith("kb") || mem.endsWith("k") || mem.endsWith("KB") || mem.endsWith("K")) {
            m *= 1024;
        } else if (mem.endsWith("mb") || mem.endsWith("m") || mem.endsWith("MB") || mem.endsWith("M")) {
            m *= 1024 * 1024;
        } else if (mem.endsWith("gb") || mem.endsWith("g") || mem.endsWith("GB") || mem.endsWith("G")) {
            m *= 1024L * 1024 * 1024;
        }
        return m;
    }

    public static class AsyncTaskThread extends HasThread {
        public static int runTask = 0, waitTask = 0;
        public static int maxTask = 5;
        public static ExecutorService asyncPool = Executors.newFixedThreadPool(maxTask, new DefaultThreadFactory("httpAsyncTask", true));
        public static HashMap<String, AsyncTaskThread> allTask = new HashMap<String, AsyncTaskThread>();
        AsyncRunnable run = null;
        String callback = "";
        long addTime = System.currentTimeMillis();
        long startTime = 0, endTime = 0;
        String status = "waiting", stepInfo = "";
        final String taskId;
        Object resObj = "";
        final DeployTaskConfig taskConf;

        public AsyncTaskThread(String taskId, AsyncRunnable run, String callback) throws IOException {
            // drop tasks that finished more than an hour ago
            if (allTask.size() > AsyncTaskThread.maxTask) {
                synchronized (AsyncTaskThread.asyncPool) {
                    List<String> keys = new ArrayList<String>(AsyncTaskThread.allTask.keySet());
                    for (String string : keys) {
                        long taskEndt = AsyncTaskThread.allTask.get(string).endTime;
                        if (taskEndt > 0 && System.currentTimeMillis() - taskEndt > 3600000)
                            AsyncTaskThread.allTask.remove(string);
                    }
                }
            }
            if (AsyncTaskThread.waitTask > 10)
                throw new IOException("等待队列较大,请稍后提交任务. 执行中任务数:" + runTask + " 等待任务数:" + waitTask);

            this.run = run;
            if (run instanceof AsyncTask)
                this.taskConf = ((AsyncTask) run).getTaskConfig();
            else
                this.taskConf = null;
            this.taskId = taskId;
            this.callback = callback;
            synchronized (AsyncTaskThread.asyncPool) {
                if (AsyncTaskThread.allTask.containsKey(taskId)) {
                    AsyncTaskThread tmp = AsyncTaskThread.allTask.remove(taskId);
                    tmp.stop();
                }
                DeployExec.asyncPool.submit(this);
                AsyncTaskThread.allTask.put(taskId, this);
                ++waitTask;
            }
        }

        void callback() {
            Map<String, Object> info = getAsyncTaskInfo(this);
            int tryTime = 0;
            while (tryTime++ < 3) {
                try {
                    proxyHttpPost(callback, InstallConstant.objectMapper.writeValueAsString(info));
                    LogUtils.info("callback url success:" + callback + "\npost data:\n" + info);
                    break;
                } catch (Throwable e) {
                    LogUtils.error("callback url failed:" + callback + "\npost data:\n" + info);
                }
            }
        }

        @Override public void run() {
            startTime = System.currentTimeMillis();
            try {
                status = "running";
                synchronized (allTask) {
                    ++runTask;
                    --waitTask;
                }
                resObj = run.run();
                status = "success";
            } catch (Throwable e) {
                resObj = e.getMessage();
                LogUtils.error("", e);
                status = "failed";
            } finally {
                endTime = System.currentTimeMillis();
                callback();
                synchronized (allTask) {
                    --runTask;
                }
            }
        }
    }


    private Object getMonitor(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null || params.isEmpty()) {
            params = new HashMap<String, Object>();
            String[] names = "type,tableName,appName,hostName".split(",");
            for (String key : names) {
                String value = request.getParameter(key);
                if (value != null)
                    params.put(key, value);
            }
        }
        String type = SysConfig.getMapValue(params, "type", "config");
        String tableName = SysConfig.getMapValue(params, "tableName", "");
        if (tableName.isEmpty())
            throw new ParamsException("pararm error:tableName is null ");

        if (type.equals("config") || type.equals("conf")) {
            MonitorConfig.MonitorPO moncfg = MonitorConfigZkTracker.getMonPo(tableName);
            if (moncfg != null)
                return moncfg.toMap();
            else
                throw new ParamsException("not exists " + tableName);
        } else if (type.equals("sql")) {
            DBSummary.TableSumSqls sql = DBSummary.TableConfig.get(tableName.toLowerCase());
            if (sql != null)
                return sql.toMap();
            else
                throw new ParamsException(tableName + " not exists summary sqls  ");
        } else if (type.equals("data")) {
            String hostName = SysConfig.getMapValue(params, "hostName", "");
            String appName = Convert.toString(params.get("appName"), "");
            return MonitorDataZkTracker.getMonitorData(tableName, hostName, appName);
        }
        return "not support type:" + type;
    }

    private Object getElasticExprVariables(HttpServletRequest request, HttpServletResponse response) {
        return DeployAppElasticCalc.getElasticExprVariables();
    }


    /**
     * Builds the table of deploy API paths and their parameter descriptions.
     * With no parameters every API is listed, otherwise only the requested ones.
     */
    public Object getApis(Map<String, String[]> pars) {
        Map<String, Object> res = new HashMap<>();


        putTaskUrls(res);

        if (pars.isEmpty() || pars.containsKey(parPath + "stop") || pars.containsKey("stop")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "停止后台任务");

            res.put("/deploy/stop", params);
        }
        if (pars.isEmpty() || pars.containsKey(parPath + "refreshSysConfig") || pars.containsKey("refreshSysConfig")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "刷新系统配置到ZK");

            res.put("/deploy/refreshSysConfig", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "rebuildSystemHaproxy") || pars.containsKey("rebuildSystemHaproxy")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "将系统haproxy配置文件解析到负载均衡配置服务中的systemLB服务,以虚拟化容器运行");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool");
            force.put("desc", "是否强制重新构建");

            res.put("/deploy/rebuildSystemHaproxy", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "clusterCtl") || pars.containsKey("clusterCtl")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "集群操作命令");

            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("values", "start,stop,restart");
            order.put("desc", "操作命令");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "主机列表,为空则是所有集群主机");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool");
            force.put("desc", "是否强制执行,不抛出异常,默认false");

            Map<String, Object> incDaemon = new HashMap<>();
            params.put("incDaemon", incDaemon);
            incDaemon.put("type", "bool");
            incDaemon.put("desc", "是否包含守护程序[installer,haproxy,keepalived,docker,paasman] ,主要针对stop restart命令");

            Map<String, Object> shutdown = new HashMap<>();
            params.put("shutdown", shutdown);
            shutdown.put("type", "bool");
            shutdown.put("desc", "是否关机,默认false");
            res.put("/deploy/clusterCtl", params);
        }


        //应用启动模式设置
        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppTaskAttr") || pars.containsKey("updateAppTaskAttr")) {
            Map<String, Object> params = new HashMap<>();
            params.put("desc", "更新应用任务调度相关属性");


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要更新的应用名称");


            Map<String, Object> schAppServType = new HashMap<>();
            params.put("schQueueName", schAppServType);
            schAppServType.put("type", "String");
            schAppServType.put("desc", "task任务方式运行, service及其它为服务方式运行 ");

            Map<String, Object> schResLoadType = new HashMap<>();
            params.put("queueName", schResLoadType);
            schResLoadType.put("type", "String");
            schResLoadType.put("values", new String[]{"appHostAppNum", "allQueueTaskNum", "queueTaskNum",
                    "appHostLoadAvg"});
            schResLoadType.put("desc", "使用的资源调度算法,默认: appHostLoadAvg ");


            Map<String, Object> queueName = new HashMap<>();
            params.put("schQueueName", queueName);
            queueName.put("type", "String");
            queueName.put("values", SchConfig.getQueueList());
            queueName.put("desc", "使用的资源队列调度名称,默认:default ");

            Map<String, Object> cpuCore = new HashMap<>();
            params.put("schCpuCore", cpuCore);
            cpuCore.put("type", "int");
            cpuCore.put("desc", "默认运行占用虚拟CPU核心数");

            Map<String, Object> memSize = new HashMap<>();
            params.put("schMemSize", memSize);
            memSize.put("type", "int");
            memSize.put("desc", "默认运行占用内存大小，单位M");

            res.put("/deploy/updateAppTaskAttr", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "stopTask") || pars.containsKey("stopTask")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("desc", "停止任务应用");

            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "需要停止的应用名称");

            res.put("/deploy/stopTask", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "autoRegAppVersion") || pars.containsKey("autoRegAppVersion")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("desc", "扫描安装源目录,自动注册添加应用版本");

            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称,可多个应用以逗号分隔");

            res.put("/deploy/autoRegAppVersion", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "schTask") || pars.containsKey("schTask")) {

            Map<String, Object> params = new HashMap<>();
            params.put("desc", "启动任务");

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> queueName = new HashMap<>();
            params.put("queueName", queueName);
            queueName.put("type", "String");
            queueName.put("values", SchConfig.getQueueList());
            queueName.put("desc", "使用的资源队列调度名称,默认:default ");


            Map<String, Object> runSize = new HashMap<>();
            params.put("runSize", runSize);
            runSize.put("type", "int");
            runSize.put("desc", "运行副本数,主机数");

            Map<String, Object> cpuCore = new HashMap<>();
            params.put("cpuCore", cpuCore);
            cpuCore.put("type", "int");
            cpuCore.put("desc", "运行占用虚拟CPU核心数");

            Map<String, Object> memSize = new HashMap<>();
            params.put("memSize", memSize);
            memSize.put("type", "int");
            memSize.put("desc", "运行占用内存大小，单位M");

            Map<String, Object> schResLoadType = new HashMap<>();
            params.put("queueName", schResLoadType);
            schResLoadType.put("type", "String");
            schResLoadType.put("values", new String[]{"appHostAppNum", "allQueueTaskNum", "queueTaskNum",
                    "appHostLoadAvg"});
            schResLoadType.put("desc", "使用的资源调度算法,默认: appHostLoadAvg ");


            Map<String, Object> expand = new HashMap<>();
            params.put("expand", expand);
            expand.put("type", "bool");
            expand.put("desc", "是否自动扩容满足运行副本要求,默认false");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "限定运行主机范围");
            res.put("/deploy/schTask", params);


        }

        if (pars.isEmpty() || pars.containsKey(parPath + "schReload") || pars.containsKey("schReload")) {

            res.put("/deploy/schReload", "重启加载调度队列参数");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/masterHosts") || pars.containsKey("get/masterHosts")) {
            res.put("/deploy/get/masterHosts", "获取可成为master的管理主机节点列表");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "refreshHostDockerContainer") || pars.containsKey("refreshHostDockerContainer")) {
            res.put("/deploy/refreshHostDockerContainer", "刷新本机容器列表信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "refreshDockerContainer") || pars.containsKey("refreshDockerContainer")) {
            res.put("/deploy/refreshDockerContainer", "刷新所有主机容器列表信息");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "clearLog") || pars.containsKey("clearLog")) {
            res.put("/deploy/clearLog", "清除缓存日志");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/master") || pars.containsKey("get/master")) {
            res.put("/deploy/get/master", "获取master信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/monitor") || pars.containsKey("get/monitor")) {

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> type = new HashMap<>();
            Map<String, Object> tableName = new HashMap<>();
            params.put("type", type);
            type.put("type", "String");
            type.put("values", "conf,sql,data");
            type.put("desc", "要添加的主机列表信息");
            params.put("tableName", tableName);
            tableName.put("type", "String");
            tableName.put("desc", "monitor name");

            res.put("/deploy/get/monitor", "获取monitor信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "status") || pars.containsKey("status")) {
            res.put("/deploy/status", "获取最后状态信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "buildCheckShell") || pars.containsKey("buildCheckShell")) {
            res.put("/deploy/buildCheckShell",
                    "\"busCheckConf\":{\"checkProtocol\":\"http\",\"checkPort\":\"80\",\"checkUrl\":\"/\",\"checkKey\":\"check\"}");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addNode") || pars.containsKey("addNode")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> hostList = new HashMap<>();
            Map<String, Object> installApp = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<Map<String,String>>");
            hostList.put("MapKeys", new String[]{"hostName", "ip", "rootPass"});
            hostList.put("desc", "要添加的主机列表信息");


            params.put("installApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "在添加主机后要安装的服务应用名称");

            res.put("/deploy/addNode", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "rerunContainer") || pars.containsKey("rerunContainer")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "需要重新创建容器的应用列表");


            Map<String, Object> appTypes = new HashMap<>();
            params.put("appTypes", appTypes);
            appTypes.put("type", "List<String>");
            appTypes.put("desc", "需要重新创建容器的应用类型: dockerService,swarmService  可不指定");

            res.put("/deploy/rerunContainer", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeNode") || pars.containsKey("removeNode")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "移除指定节点");


            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "boolean");
            force.put("desc", "是否强制删除节点，正常卸载过程中报错也删除节点");

            res.put("/deploy/removeNode", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "installApp") || pars.containsKey("installApp")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> installApp = new HashMap<>();
            params.put("installApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "要安装的应用名称列表");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要安装的应用的主机列表");
            res.put("/deploy/installApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "uninstallApp") || pars.containsKey("uninstallApp")) {

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> installApp = new HashMap<>();
            params.put("uninstallApp", installApp);
            installApp.put("type", "List<String>");
            installApp.put("desc", "要反安装的应用名称列表");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要反安装的应用的主机列表");
            res.put("/deploy/uninstallApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "upgradeApp") || pars.containsKey("upgradeApp")) {
            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"hivecore\":\"1.0.170339\",\"nump\":\"1.0.170339\"}");
            res.put("/deploy/upgradeApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "rollbackApp") || pars.containsKey("rollbackApp")) {
            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"hivecore\":\"1.0.170339\",\"nump\":\"1.0.170339\"}");
            res.put("/deploy/rollbackApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "appctl") || pars.containsKey("appctl")) {
            Map<String, Object> params = new HashMap<>();

            //order  hostList appNames

            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "启动或停止");
            order.put("values", new String[]{"start", "stop", "restart"});

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "操作的主机列表");


            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "操作的应用名称列表");

            res.put("/deploy/appctl", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "ssh") || pars.containsKey("ssh")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> host = new HashMap<>();
            params.put("host", host);
            host.put("type", "String");
            host.put("desc", "执行命令的主机");

            Map<String, Object> cmd = new HashMap<>();
            params.put("cmd", cmd);
            cmd.put("type", "String");
            cmd.put("desc", "要执行的命令");

            Map<String, Object> sync = new HashMap<>();
            params.put("sync", sync);
            sync.put("type", "String");
            sync.put("desc", "是否同步执行[true|false]");
            sync.put("values", new String[]{"true", "false"});

            res.put("/deploy/ssh", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "dockerManager") || pars.containsKey("dockerManager")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> cmd = new HashMap<>();
            params.put("cmd", cmd);
            cmd.put("type", "String");
            cmd.put("desc", "要在docker管理节点上执行的命令");
            res.put("/deploy/dockerManager", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/disableCopyApp") || pars.containsKey("get/disableCopyApp")) {
            res.put("/deploy/get/disableCopyApp", "获取禁止拷贝的app列表");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/zkBaseNode") || pars.containsKey("get/zkBaseNode")) {
            res.put("/deploy/get/zkBaseNode", "获取安装管理配置Zk根节点");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbAppInfo") || pars.containsKey("get/lbAppInfo")) {
            res.put("/deploy/get/lbAppInfo", "获取承载负载均衡服务的应用信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/nodeInfo") || pars.containsKey("get/nodeInfo")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令");
            order.put("values", new String[]{"list", "listIp", "listAll", "baseInfo", "dockerinfo", "containerStats", "allInfo"});

            Map<String, Object> host = new HashMap<>();
            params.put("host", host);
            host.put("type", "String");
            host.put("desc", "指定主机");


            res.put("/deploy/get/nodeInfo", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/serviceInfo") || pars.containsKey("get/serviceInfo")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令，指示返回的信息类型");
            order.put("values", new String[]{"list", "inspect", "ps", "baseInfo", "allInfo"});

            Map<String, Object> service = new HashMap<>();
            params.put("service", service);
            service.put("type", "String");
            service.put("desc", "指示返回特定的服务的信息");


            res.put("/deploy/get/serviceInfo", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/appStatus") || pars.containsKey("get/appStatus")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> order = new HashMap<>();
            params.put("order", order);
            order.put("type", "String");
            order.put("desc", "子命令，指示返回的信息类型");
            order.put("values", new String[]{"status", "baseres", "hisres", "allres", "pidres", "all", "containerInfos"});

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "List<String>");
            hostList.put("desc", "要查询的主机列表");
            Map<String, Object> appNames = new HashMap<>();
            params.put("appNames", appNames);
            appNames.put("type", "List<String>");
            appNames.put("desc", "要查询的应用名称列表");

            res.put("/deploy/get/appStatus", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceConfig") || pars.containsKey("get/lbServiceConfig")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/get/lbServiceConfig", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceStatus") || pars.containsKey("get/lbServiceStatus")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/get/lbServiceStatus", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/lbServiceList") || pars.containsKey("get/lbServiceList")) {
            res.put("/deploy/get/lbServiceList", "获取负载均衡列表信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/haproxyPorts") || pars.containsKey("get/haproxyPorts")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> exclude = new HashMap<>();
            params.put("exclude", exclude);
            exclude.put("type", "List<String>");
            exclude.put("desc", "排除的负载均衡服务列表");
            res.put("/deploy/get/haproxyPorts", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/listenPorts") || pars.containsKey("get/listenPorts")) {
            res.put("/deploy/get/listenPorts", "获取注册登记的端口信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addListenPorts") || pars.containsKey("addListenPorts")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> body = new HashMap<>();
            Map<String, Object> exp = new HashMap<>();
            params.put("body", body);
            body.put("type", "map<String,String>");
            body.put("post example body ", exp);
            body.put("desc", "添加注册已经使用监听的端口信息");
            Map<String, Object> exp3307 = new HashMap<>();
            exp.put("3307", exp3307);
            exp3307.put("appName", "haproxy");
            exp3307.put("name", "mysql");
            exp3307.put("port", "3307");
            exp3307.put("mode", "tcp");
            exp3307.put("src", "haproxy.cfg");
            exp3307.put("desc", "mysql服务负载均衡端口");


            Map<String, Object> exp3306 = new HashMap<>();
            exp.put("3306", exp3306);
            exp3306.put("appName", "mysql");
            exp3306.put("name", "mysql");
            exp3306.put("port", "3306");
            exp3306.put("mode", "tcp");
            exp3306.put("src", "mysql");
            exp3306.put("desc", "mysql服务端口");

            res.put("/deploy/addListenPorts", body);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "delListenPorts") || pars.containsKey("delListenPorts")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> body = new HashMap<>();
            Map<String, Object> exp = new HashMap<>();
            params.put("body", body);
            body.put("type", "map<String,String>");
            body.put("desc", "删除端口信息");
            body.put("post example body ", exp);
            exp.put("3307", "3307");
            exp.put("3309", "3309");
            res.put("/deploy/delListenPorts", body);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/lbService") || pars.containsKey("set/lbService")) {

            Map<String, Object> params = new HashMap<>();
            params.put("body 样例", "{\"lbName\":\"test\",\"appNames\":[\"nump\",\"paasman\",\"nebula\"],\"listenConf\":[{},{}]}");
            res.put("/deploy/set/lbService", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "rebuildLbService") || pars.containsKey("rebuildLbService")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/rebuildLbService", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeLbService") || pars.containsKey("removeLbService")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> lbName = new HashMap<>();
            params.put("lbName", lbName);
            lbName.put("type", "String");
            lbName.put("desc", "负载均衡名称");
            res.put("/deploy/removeLbService", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "get/config") || pars.containsKey("get/config")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "all", "other appName"});


            res.put("/deploy/get/config", params);
            res.put("/deploy/get/appConfig", params);
            res.put("/deploy/get/appInfo", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/installEnv") || pars.containsKey("get/installEnv")
                || pars.containsKey(parPath + "get/env") || pars.containsKey("get/env")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "system", "other appName"});
            res.put("/deploy/get/installEnv", params);
            res.put("/deploy/get/env", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/serviceUrl") || pars.containsKey("get/serviceUrl")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");
            appName.put("values", new String[]{"gobal", "other appName"});
            res.put("/deploy/get/serviceUrl", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/haproxyInfo") || pars.containsKey("get/haproxyInfo")) {
            res.put("/deploy/get/haproxyInfo", "获取系统ha配置文件信息");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "get/gobalFile") || pars.containsKey("get/gobalFile")) {
            res.put("/deploy/get/gobalFile", "获取全局配置文件列表及内容");
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/appConfig") || pars.containsKey("set/appConfig")) {
            Map<String, Object> params = new HashMap<>();
            params.put("appName", "post body :map");
            params.put("body 样例", "{\"ntag\":{\"appName\":\"ntag\",\"versions\":[\"1.0.0\"]}}");
            res.put("/deploy/set/appConfig", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/swarmAppReplica") || pars.containsKey("set/swarmAppReplica")) {
            Map<String, Object> params = new HashMap<>();
            params.put("appName", "String");
            params.put("replica", "num: num>0");
            res.put("/deploy/set/swarmAppReplica", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/appConfigFile") || pars.containsKey("set/appConfigFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用名称");

            Map<String, Object> filePath = new HashMap<>();
            params.put("filePath", filePath);
            filePath.put("type", "String");
            filePath.put("desc", "指定配置文件路径 ");

            Map<String, Object> fileCnt = new HashMap<>();
            params.put("fileCnt", fileCnt);
            fileCnt.put("type", "String");
            fileCnt.put("desc", "指定配置文件内容 ");


            res.put("/deploy/set/appConfigFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/appAutoRestart") || pars.containsKey("set/appAutoRestart")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> appName = new HashMap<>();
            params.put("appNames", appName);
            appName.put("type", "List<String>");
            appName.put("desc", "要修改的应用列表");

            Map<String, Object> isAutoRestart = new HashMap<>();
            params.put("isAutoRestart", isAutoRestart);
            isAutoRestart.put("type", "boolean");

            res.put("/deploy/set/appAutoRestart", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "set/gobalFile") || pars.containsKey("set/gobalFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> fileName = new HashMap<>();
            params.put("fileName", fileName);
            fileName.put("type", "String");
            fileName.put("desc", "指定配置文件路径 ");

            Map<String, Object> fileCnt = new HashMap<>();
            params.put("fileCnt", fileCnt);
            fileCnt.put("type", "String");
            fileCnt.put("desc", "指定配置文件内容 ");
            res.put("/deploy/set/gobalFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/userHa") || pars.containsKey("set/userHa")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> userDefine = new HashMap<>();
            params.put("userDefine", userDefine);
            userDefine.put("type", "String");
            userDefine.put("desc", "指定用户自定义的HA配置段 ");
            res.put("/deploy/set/userDefine", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/envFile") || pars.containsKey("set/envFile")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> envName = new HashMap<>();
            params.put("envName", envName);
            envName.put("type", "String");
            envName.put("desc", "环境变量文件路径");

            Map<String, Object> envCnt = new HashMap<>();
            params.put("envName", envCnt);
            envCnt.put("type", "String");
            envCnt.put("desc", "环境变量文件名");
            res.put("/deploy/set/envFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "set/deployParams") || pars.containsKey("set/deployParams")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> inactiveTimeMs = new HashMap<>();
            params.put("inactiveTimeMs", inactiveTimeMs);
            inactiveTimeMs.put("type", "String");
            inactiveTimeMs.put("desc", "部署安装活动超时时长");

            Map<String, Object> maxTryTimes = new HashMap<>();
            params.put("envName", maxTryTimes);
            maxTryTimes.put("type", "String");
            maxTryTimes.put("desc", "部署安装重试次数");
            res.put("/deploy/set/deployParams", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "addApp") || pars.containsKey("addApp")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> appType = new HashMap<>();
            params.put("appType", appType);
            appType.put("type", "String");
            appType.put("values", new String[]{"installPackage", "swarmService", "dockerService"});
            appType.put("desc", "app类型");

            Map<String, Object> appConf = new HashMap<>();
            params.put("appConf", appConf);
            appConf.put("type", "Map");
            appConf.put("desc", "app详细配置");
            res.put("/deploy/addApp", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "delApp") || pars.containsKey("delApp")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要删除的应用名称");

            res.put("/deploy/delApp", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "copyApp") || pars.containsKey("copyApp")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> srcAppName = new HashMap<>();
            params.put("srcAppName", srcAppName);
            srcAppName.put("type", "String");
            srcAppName.put("desc", "来源应用名称");

            Map<String, Object> destAppName = new HashMap<>();
            params.put("destAppName", destAppName);
            destAppName.put("type", "String");
            destAppName.put("desc", "新目标应用名称");

            res.put("/deploy/copyApp", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "syncAppFile") || pars.containsKey("syncAppFile")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "要同步配置文件的应用名称");

            Map<String, Object> hostList = new HashMap<>();
            params.put("hostList", hostList);
            hostList.put("type", "list");
            hostList.put("desc", "要同步的主机列表");

            Map<String, Object> allHosts = new HashMap<>();
            params.put("allHosts", allHosts);

            allHosts.put("type", "list");
            allHosts.put("desc", "应用所装安装的所有主机列表hostList 在已安装主机列表中可以不填写");

            res.put("/deploy/syncAppFile", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "addAppVersion") || pars.containsKey("addAppVersion")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");

            res.put("/deploy/addAppVersion", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppImage") || pars.containsKey("updateAppImage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app和镜像版本号");

            Map<String, Object> imageFile = new HashMap<>();
            params.put("imageFile", imageFile);
            imageFile.put("type", "String");
            imageFile.put("desc", "镜像文件路径 tar.gz压缩包 相对于安装源的全路径");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "镜像名称");

            Map<String, Object> destImageName = new HashMap<>();
            params.put("destImageName", destImageName);
            destImageName.put("type", "String");
            destImageName.put("desc", "目标镜像名称, 可为空,则取imageName");


            res.put("/deploy/updateAppImage", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "updateAppSoft") || pars.containsKey("updateAppSoft")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");


            Map<String, Object> appFile = new HashMap<>();
            params.put("appFile", appFile);
            appFile.put("type", "String");
            appFile.put("desc", "程序文件路径 tar.gz压缩包 相对于安装源的全路径");

            res.put("/deploy/updateAppSoft", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "removeAppVersion") || pars.containsKey("removeAppVersion")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "app版本号");

            res.put("/deploy/removeAppVersion", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/uploadimage") || pars.containsKey("registry/uploadimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/uploadimage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/copyimage") || pars.containsKey("registry/copyimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/copyimage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "registry/downimage") || pars.containsKey("registry/downimage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");

            res.put("/deploy/registry/downimage", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "registry/addToPackage") || pars.containsKey("registry/addToPackage")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> registryUrl = new HashMap<>();
            params.put("registryUrl", registryUrl);
            registryUrl.put("type", "String");
            registryUrl.put("desc", "仓库地址");

            Map<String, Object> imageName = new HashMap<>();
            params.put("imageName", imageName);
            imageName.put("type", "String");
            imageName.put("desc", "应用名称");

            Map<String, Object> regPath = new HashMap<>();
            params.put("regPath", regPath);
            regPath.put("type", "String");
            regPath.put("desc", "路径");

            Map<String, Object> version = new HashMap<>();
            params.put("version", version);
            version.put("type", "String");
            version.put("desc", "版本");


            Map<String, Object> appType = new HashMap<>();
            params.put("appType", appType);
            appType.put("type", "String");
            appType.put("values", new String[]{"swarmService", "dockerService"});
            appType.put("desc", "app类型");

            Map<String, Object> appConf = new HashMap<>();
            params.put("appConf", appConf);
            appConf.put("type", "Map");
            appConf.put("desc", "app详细配置");

            res.put("/deploy/registry/addToPackage", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/getTemplate") || pars.containsKey("elastic/getTemplate")) {


            res.put("/deploy/elastic/getTemplate", "返回所有弹性计算模板配置");
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/setTemplate") || pars.containsKey("elastic/setTemplate")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> body = new HashMap<>();
            params.put("body", body);
            body.put("type", "JsonObject");
            body.put("desc", "新增模板配置内容 ");

            Map<String, Object> example = new HashMap<>();
            params.put("example", example);

            example.put("templateName", "example");
            example.put("templateDesc", "example");
            example.put("calcExpression", "app.score>80 && app.cpuScore>70 && app.memScore >80 && hostSize < 3 ");
            example.put("calcExprDesc", "应用综合评分大于80  且 应用综合cpu评分大于70  且 应用综合内存评分大于80  且  应用安装主机数小于3");
            example.put("changeSize", "1");

            params.put("desc", "设置模板规则");

            res.put("/deploy/elastic/setTemplate", params);
        }

        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/delTemplate") || pars.containsKey("elastic/delTemplate")) {
            Map<String, Object> params = new HashMap<>();

            Map<String, Object> templateName = new HashMap<>();
            params.put("templateName", templateName);
            templateName.put("type", "String");
            templateName.put("desc", "要删除的模板名称");

            Map<String, Object> force = new HashMap<>();
            params.put("force", force);
            force.put("type", "bool default:false");
            force.put("desc", "是否强制删除,有应用在使用此模板时也删除,删除后应用将自动删除此模板规则");


            params.put("desc", "删除指定模板");

            res.put("/deploy/elastic/delTemplate", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/setAppTemplate") || pars.containsKey("elastic/setAppTemplate")) {
            Map<String, Object> params = new HashMap<>();


            Map<String, Object> appName = new HashMap<>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "应用名称");


            Map<String, Object> templateName = new HashMap<>();
            params.put("templateName", templateName);
            templateName.put("type", "String");
            templateName.put("desc", "模板名称 ctlType为0时不能为空");

            Map<String, Object> ctlType = new HashMap<>();
            params.put("ctlType", ctlType);
            ctlType.put("ctlType", "int");
            ctlType.put("desc", "操作类型:default 0 绑定对应模板到appName上  1:清除appName上的扩容模板  2:清除appName上的缩容模板  3:清除appName上的所有模板");

            params.put("desc", "将弹性计算模板应用到指定应用上,或者删除指定应用上的扩缩容规则");


            res.put("/deploy/elastic/setAppTemplate", params);
        }


        if (pars.isEmpty() || pars.containsKey(parPath + "elastic/getExprVariables") || pars.containsKey("elastic/getExprVariables")) {
            Map<String, Object> params = new HashMap<>();

            params.put("desc", "获取弹性计算支持的条件变量列表");

            res.put("/deploy/elastic/getExprVariables", params);
        }


        return res;
    }


	private Object refreshHostDockerContainer(HttpServletRequest request, HttpServletResponse response) {
		return master.zkDaemonNodesTracker.refresHostDockerContainerInspectInfo(false);
	}

	private Object getAppElasticTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return master.zkAppElasticRuleTracker.getAppElasticRule();
	}

	private Object setAppElasticTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"templateName,appName,ctlType".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		String appName=SysConfig.getMapValue(params,"appName", "");
		String templateName=SysConfig.getMapValue(params,"templateName", "");
		int ctlType=Convert.toInt(SysConfig.getMapValue(params, "ctlType","0"),0);//0: 绑定模板到应用
		if(appName.isEmpty()) {
			throw new ParamsException("appName is null");
		}
		if(ctlType==0&&templateName.isEmpty()) {
			throw new ParamsException("绑定模板到应用时,模板不能为空   templateName is null");
		}
		return DeployAppElasticRule.setAppElasticTemplate(appName,templateName,ctlType);
	}

	
	private Object delElasticTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"templateName,force".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		String templateName=SysConfig.getMapValue(params,"templateName", "");
		String force=SysConfig.getMapValue(params,"force", "false");
		if(templateName.isEmpty()) {
			throw new ParamsException("模板不能为空   templateName is null");
		}
		return DeployAppElasticRule.delElasticTemplate(templateName,Convert.toBool(force, false));
	}

	
	private Object setElasticTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			String value=request.getParameter("body");
			if(value!=null&&!value.isEmpty()) {
				try {
					params=InstallConstant.objectMapper.readValue(value,Map.class);
				} catch (IOException e) {
					throw new ParamsException("get参数中body参数内容不是json格式");
				}
			}
		}
		if(params==null||params.isEmpty()) {
			throw new ParamsException("未读取到正确的body消息体");
		}
		return DeployAppElasticRule.setElasticTemplate(params);
	}

	private Object getElasticTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return DeployAppElasticRule.getTemplates();
	}

	private Object stopTask(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"appName".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		return SchedulerUtils.stopTask(Convert.toString(params.get("appName"),""));
	}

	private Object schTask(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"appName,queueName,runSize,cpuCore,memSize,schResLoadType,expand,hostList".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		return SchedulerUtils.schTask(params);
	}
	
	
	private Object getTaskStats(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"appName".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		String appName=SysConfig.getMapValue(params,"appName", "");
		if(appName==null||appName.isEmpty()) {
			throw new ParamsException("参数appName未指定");
		}
		SchedulerResourcePo.TaskStatus ts=SchedulerUtils.getTaskStats(appName);
		if(ts==null) {
			throw new IOException("不存在任务状态:"+appName);
		}
		return ts;
	}
	
	
	private Object getSchTaskList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		if(params==null||params.isEmpty()) {
			params=new HashMap<String,Object>();
			for(String key:"status".split(",")) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		String status=SysConfig.getMapValue(params,"status", "running,waiting");
		status=","+status+",";
		Map<String,Object> res=new HashMap<String,Object>();
		if(status.indexOf(",running,")>=0) {
			List<String> apps=null;
			synchronized(SchedulerPolicyInterface.runTaskStatus) {
				apps=new ArrayList<String>(SchedulerPolicyInterface.runTaskStatus.keySet());
			}
			for(String appName:apps) {
				res.put(appName,"running");
			}
		}

		if(status.indexOf(",waiting,")>=0) {
			for(String queueName:SchedulerService.queues.keySet()) {
				SchedulerPolicyInterface que=SchedulerService.queues.get(queueName);
				ArrayList<String> wlist=que.getWaitTaskList();
				for(String appName:wlist) {
					res.put(appName,"waiting");
				}
			}
		}
		
		return res;
	}

	
	private Object updateAppTaskAttr(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		String[] names="appName,schAppServType,schQueueName,schResLoadType,schCpuCore,schMemSize".split(",");
		if(params==null) {
			params=new HashMap<String,Object>();
			for(String key:names) {
				String value=request.getParameter(key);
				if(value!=null) {
					params.put(key, value);
				}
			}
		}
		String appName=SysConfig.getMapValue(params,"appName", "");
		if(appName.isEmpty()) {
			throw new ParamsException("appName is null");
		}
		Map<String,Object> appConf=master.zkAppsTracker.appConfig.get(appName);
		if(appConf==null) {
			throw new ParamsException("appName:"+appName+" is not exists");
		}
		
		int insConfType=Convert.toInt(SysConfig.getMapValue(params,"insConfType"),0);
		
		if(insConfType>=1&&insConfType<=3) {
			boolean needUpdated=false;
			for(String key:names) {
				if(params.containsKey(key)) {
					String value=SysConfig.getMapValue(params,key,"");
					if((insConfType&1)==1) { //修改app级别的配置信息
						SysConfig.setMapValue(appConf,"app."+key, value);
						needUpdated=true;
					}else if((insConfType&2)==2) {  //修改全局级别的配置信息
						SysConfig.setMapValue(appConf,"cluster."+key, value);
						needUpdated=true;
					}
				}
			}	
			if(needUpdated) {
				master.zkAppsTracker.updateToZk(appName);
			}
		}else{
			throw new ParamsException("appName:"+appName+" config error");
		}
		
		return "true";
	}

	
	public static boolean refreshDockerContainer(DaemonMaster master,String hostName) throws IOException  {
		ServiceReqHandler res=new ServiceReqHandler();
		String url="http://"+hostName+":"+SysConfig.getUiPort()+"/deploy/refreshHostDockerContainer";
		String str=res.proxyHttp(url,"",false);
		if(str==null){
			str="";
		}
		if(str.indexOf("true")>0) {
			return true;
		}
		return false;
	}
	
	
	public static Map<String,Boolean> refreshDockerContainer(DaemonMaster master,Map<String,Object> params) throws IOException {
		List<String> hostList=(List<String>) SysConfig.getMapValue(params, "hostList");
		if(hostList==null) {
			hostList=master.zkClusterNodeTracker.getHostList();
		}
		ServiceReqHandler res=new ServiceReqHandler();
		Map<String,Boolean> rmap=new HashMap<String,Boolean>();
		for(String hostName:hostList) {
			String url="http://"+hostName+":"+SysConfig.getUiPort()+"/deploy/refreshHostDockerContainer";
			String str=res.proxyHttp(url,"",false);
			if(str==null){
				str="";
			}
			rmap.put(hostName,str.indexOf("true")>0);
		}
		return rmap;
	}
	
	
	private Object refreshDockerContainer(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Map<String,Object> params=this.getBody(request);
		if(params==null) {
			params=new HashMap<String,Object>();
			String hostList=request.getParameter("hostList");
			if(hostList!=null) {
				try {
					List<String> hosts=InstallConstant.objectMapper.readValue(hostList,List.class);
					params.put("hostList", hosts);
				} catch (IOException e) {
					params.put("hostList", Arrays.asList(hostList.split(",")));
				}
			}
		}
		List<String> hostList=(List<String>) SysConfig.getMapValue(params, "hostList");
		if(hostList!=null) {
			for(String host:hostList) {
				if(!master.zkClusterNodeTracker.clusterNodes.containsKey(host)) {
					throw new IOException("主机不存在于集群中:"+host);
				}
			}
		}

		return refreshDockerContainer(master,params);
	}

	
	private Object getLbAppInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> lbapps=new HashMap<String,Object>();
		for(UserAppRolePO app:master.deployExec.clusterConfig.configAppRoles) {
			if(app.isLoadBalance()) {
				lbapps.put(app.appName,app.hosts);
			}
		}
		return lbapps;
	}
	
	
	private Object getSyncFileStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		Map<String,Object> params=this.getBody(request);
		if(params==null) {
			params=new HashMap<String,Object>();
			String fileName=request.getParameter("fileName");
			if(fileName!=null) {
				params.put("fileName", fileName);
			}
		}
		String fileName=SysConfig.getMapValue(params,"fileName", "");
		return DeployExec.getSyncFileStatus(fileName);
	}
	
	
	private Object buildCheckShell(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params=this.getBody(request);
		Map<String,Object> checkConf=(Map<String,Object>)params.get("busCheckConf");
		if(checkConf==null) {
			throw new ParamsException("params error: busCheckConf not exists ");
		}
		String checkProtocol=Convert.toString(checkConf.get("checkProtocol"),"tcp");
		int checkPort=Convert.toInt(checkConf.get("checkPort"),0);
		String checkUrl=Convert.toString(checkConf.get("checkUrl"),"/");
		String checkKey=Convert.toString(checkConf.get("checkKey"),"");
		if(checkProtocol!=null&&checkPort!=0) {
			if(checkProtocol.equals("http")||checkProtocol.equals("https")||checkProtocol.equals("tcp")) {
				return BuildInstallPackage.buildBusCheckShell(params);
			}else {
				throw new ParamsException("params error: busCheckConf.checkProtocol   not in[http,hhtps,tcp] ");
			}
		}else {
			throw new ParamsException("params error: busCheckConf.checkProtocol or busCheckConf.checkPort  not exists ") ;
		}
	}
	
	private Object setAppAutoRestart(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		Map<String,Object> params=this.getBody(request);
		if(params==null) {
			params=new HashMap<String,Object>();
			String isAutoRestart=request.getParameter("isAutoRestart");
			if(isAutoRestart!=null) {
				params.put("isAutoRestart", isAutoRestart);
			}

			String appNames=request.getParameter("appNames");
			if(appNames!=null) {
				try {
					List<String> apps=InstallConstant.objectMapper.readValue(appNames,List.class);
					params.put("appNames", apps);
				} catch (IOException e) {
					params.put("appNames", Arrays.asList(appNames.split(",")));
				}
			}
		}
		List<String> appNames=(List<String>) SysConfig.getMapValue(params, "appNames");
		if(appNames==null||appNames.isEmpty()) {
			throw new IOException("params error");
		}
		boolean  isAutoRestart=Convert.toBool(params.get("isAutoRestart"), true);
		for(String appName:appNames) {
			master.zkAppsTracker.updateToZk(appName,"isAutoRestart",isAutoRestart+"");
		}
		return "set success";
	}
	

	private Object syncAppFile(HttpServletRequest request, HttpServletResponse response) throws IOException, InstantiationException, IllegalAccessException {
		Map<String,Object> params=this.getBody(request);
		if(params==null) {
			params=new HashMap<String,Object>();
			String hostList=request.getParameter("hostList");
			if(hostList!=null) {
				try {
					List<String> hosts=InstallConstant.objectMapper.readValue(hostList,List.class);
					params.put("hostList", hosts);
				} catch (IOException e) {
					params.put("hostList", Arrays.asList(hostList.split(",")));
				}
			}
			String allHosts=request.getParameter("allHosts");
			if(allHosts!=null) {
				try {
					List<String> hosts=InstallConstant.objectMapper.readValue(allHosts,List.class);
					params.put("allHosts", hosts);
				} catch (IOException e) {
					params.put("allHosts", Arrays.asList(allHosts.split(",")));
				}
			}
			String appName=request.getParameter("appName");
			if(appName!=null)
				params.put("appName", appName);
			
			String version=request.getParameter("version");
			if(version!=null) {
				params.put("version", version);
			}
		}
		List<String> hostList=(List<String>) SysConfig.getMapValue(params, "hostList");
		
		List<String> allHosts=(List<String>) SysConfig.getMapValue(params, "allHosts");

		String appName=SysConfig.getMapValue(params,"appName", "");
		
		String version=SysConfig.getMapValue(params,"version", "");
		
		if(hostList==null||hostList.isEmpty()||appName.isEmpty()) {
			AppRolePO app=master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
			if(app==null) {
				app=master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
			}
			if(app!=null) {
				hostList=new ArrayList<String>(app.hosts);
			}else {
				hostList=new ArrayList<String>(master.zkClusterNodeTracker.clusterNodes.keySet());
			}
		}
		for(String host:hostList) {
			if(!master.zkClusterNodeTracker.clusterNodes.containsKey(host)) {
				throw new IOException("主机不存在于集群中:"+host);
			}
		}
		
		List<ClusterConfigPo.HostPO> hosts=master.zkClusterNodeTracker.getHostPos(hostList);
		
		if(master.zkAppsTracker.appConfig.containsKey(appName)) {
			AppRolePO app=master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
			if(app==null) {
				app=master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
			}
			AppRolePO appPo=ClusterConfigPoZkSerializer.cloneAppPo(master.deployExec.clusterConfig,app);
			if(allHosts!=null&&!allHosts.isEmpty()) {
				for(String host:allHosts) {
					 if(!appPo.hosts.contains(host)) {
						 appPo.hosts.add(host);
					 }
				}
				if(!allHosts.containsAll(hostList)) {
					throw new IOException("参数错误:同时主机不在全局主机内[hostList="+hostList+" ; allHosts="+allHosts+"]");
				}
				
			}
			if(appPo.hosts.isEmpty()&&(allHosts==null||allHosts.isEmpty())) {
				throw new IOException("未安装的应用同步文件需要传入将要安装的主机列表 ："+appName);
			}
			if(version!=null&&!version.isEmpty()&&!version.equals(app.version)) {
				//修改版本号配置文件的版本号
				if(!appPo.version.isEmpty()) {
					appPo.appHome=appPo.appHome.replace(appPo.version, version);
				}
				appPo.version=version;
			}
			
			master.zkAppsTracker.syncAppConfigFiles(master.deployExec.clusterConfig,appPo,hosts);
		}else {
			if(appName.equals("gobal")) {
				master.zkConfigFileTracker.syncGobalConfigFile(master.deployExec.clusterConfig,hosts);
			}else if(appName.equals("gobalenv")) {
				master.zkEnvTracker.syncEnvFile("1sobeyhive",true,true);
			}else if(appName.equals("appHosts")){
				master.zkEnvTracker.fulshAppHostCnt(master.deployExec.clusterConfig);
			}else {
				throw new IOException("不支持的app名称："+appName);
			}

		}
		return "sync "+appName+" config file success";
	}
	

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


    private String buildInstallPackage(String _appName, String appType, Map<String, Object> params, AsyncRunnable run) throws IOException {

        if (!appType.equals("dockerService") && !appType.equals("swarmService")) {
            throw new IOException("only support build installPackage with dockerService or swarmService ");
        }
        String APP_NAME = _appName;
        if (_appName.indexOf("-") > 0) {
            APP_NAME = APP_NAME.replaceAll("-", "_");
        }
        final String appName = APP_NAME;
        if (!appName.matches("[A-Za-z0-9._]+")) {
            throw new ConfigException("应用名称格式错误:" + appName);
        }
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
            // 有前置步骤(如从仓库下载镜像)时, 镜像文件由该步骤生成
            if (run == null && !imageRes.exists()) {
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
                    String command = "mv " + BuildInstallPackage.shellQuote(appSrcDir + "/" + imageFile) + "  " + BuildInstallPackage.shellQuote(appSrcDir + "/" + imagF);
                    int res = DeployExec.localExecCommand(null, null, new String[]{command});
                    if (res != 0) {
                        throw new ParamsException("params error: imageFile!=appName-version.tar.gz: " + command);
                    }
                }
                params.put("imageFile", imagF);
                imageFile = imagF;
            }
            if (run == null && !(new File(appSrcDir + "/" + imageFile)).exists()) {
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
            needClean = true;
            master.deployExec.initDataFromZk(true);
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


	public String addNode(Map<String, Object> params) throws IOException {

		if(!params.containsKey("hostList")){
			throw new ParamsException("params error");
		}
		checkRunning();
		initDeployCmd();
		boolean needClean = false;
		try{
			synchronized(mutex){
				if(asyncThread != null){
					throw new InstallException("exists a running background thread");
				}
			
				List<Map<String,String>> hosts = (List<Map<String,String>>) params.get("hostList");
				if(hosts == null || hosts.isEmpty()){
					throw new  ParamsException("params error");
				}
				lock();
				needClean = true;
				List<ClusterConfigPo.HostPO> hostList = new ArrayList<ClusterConfigPo.HostPO> ();
				for(Map<String,String> map : hosts){
					ClusterConfigPo.HostPO host = new ClusterConfigPo.HostPO();
					host.hostName=map.get("hostName");
					host.ip = map.get("ip");
					host.rootPass = map.get("rootPass");
					hostList.add(host);
					if(host.hostName == null || host.hostName.isEmpty() || host.ip == null || host.ip.isEmpty() || host.rootPass ==null ||host.rootPass.isEmpty()){
						throw new  ParamsException("params error");
					}
					//检查ssh
					DeployExec.checkHostSSH(host);
					if(master.deployExec.clusterConfig.clusterHostIpMaps.containsKey(host.ip)){
						throw new  ParamsException("host "+host.ip+" is aready in cluster");
					}
					if(master.zkClusterNodeTracker.clusterNodes.containsKey(host.hostName)){
						throw new  ParamsException("host "+host.hostName+" is aready in cluster");
					}
				}
				
				List<String> insApps = (List<String>) params.get("installApp");
				
				
				List<DeployCommand> cmds = new ArrayList<DeployCommand>();
				
				DeployCommand addNode = new DeployCommand("addNode");
				addNode.command +=" -node -add ";
				String hostStr = "";
				for(ClusterConfigPo.HostPO host:hostList){
					hostStr += ","+host.hostName+":"+host.ip+":"+host.rootPass;
				}
				addNode.command += hostStr.substring(1);
				addNode.desc = "add node:"+ClusterSshConfig.getHostIpList(hostList);
				
				Map<String, List<String>> appHosts = new HashMap<String,List<String>>();
				for(String appName : DeployNodes.addHostInitAppRoles){
					appHosts.put(appName, ClusterSshConfig.getHostList(hostList));
				}
				addNode.setAppHosts(appHosts);
				final String user = Convert.toString( params.get("user"), "");
				final long dateTime = System.currentTimeMillis();
				addNode.afterCall = new AsyncRunnable() {
					
					@Override
					public Object run() throws IOException {
						LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();

						try{
							if(!SysConfig.getAddHostRerunDockerFlag()){
								return "";
							}
							DeployServlet.rerunContainer(master, hostList, pushThread);
						}catch(Throwable e){
							writeDeployLog(pushThread,"重建已有主机上的应用容器失败,如果需要请手动重新创建");
							writeDeployLog(pushThread,"error: "+e.getMessage());
							return "重建已有主机上的应用容器失败,如果需要请手动重新创建";
						}
						finally{
							for(ClusterConfigPo.HostPO host:hostList){
								DeployExec.writeOrderLog(dateTime, user, host.hostName, "", "addNode", addNode.command, 0, "");
							}
						}
						return "完成已有主机应用容器的重新创建";
					}
				};
				addNode.failedCall = new AsyncRunnable() {
					
					@Override
					public Object run() throws IOException {
						for(ClusterConfigPo.HostPO host:hostList){
							DeployExec.writeOrderLog(dateTime, user, host.hostName, "", "addNode", addNode.command, 1, deployConfig.errorMsg);
						}
						return "";
					}
				};
				
				cmds.add(addNode);
				
				if(insApps !=null && !insApps.isEmpty()){
					DeployCommand insApp = new DeployCommand("addNode");
					
					for(String appName : DeployNodes.addHostInitAppRoles){
						appHosts.put(appName, ClusterSshConfig.getHostList(hostList));
					}
					insApp.setAppHosts(appHosts);
					insApp.command += " -install "+StringUtils.join(",", insApps);
					insApp.command += " -host "+StringUtils.join(",", ClusterSshConfig.getHostList(hostList));
					insApp.desc = "install "+insApps+" to hosts:"+ ClusterSshConfig.getHostList(hostList);
					cmds.add(insApp);
					
					insApp.afterCall = new AsyncRunnable() {
						
						@Override
						public Object run() throws IOException {
							for(String appName:insApps){
								for(ClusterConfigPo.HostPO host:hostList){
									DeployExec.writeOrderLog(dateTime, user, host.hostName, appName, "install", insApp.command, 0, "");
								}
							}
							return null;
						}
					};
					insApp.failedCall = new AsyncRunnable() {
						
						@Override
						public Object run() throws IOException {
							for(String appName:insApps){
								for(ClusterConfigPo.HostPO host:hostList){
									DeployExec.writeOrderLog(dateTime, user, host.hostName, appName, "install", insApp.command, 1, deployConfig.errorMsg);
								}
							}
							return null;
						}
					};
				}
				
				
				asyncThread = new AsyncDeployThread(cmds);
				asyncThread.lockElastic = true;
				asyncThread.setDaemon(true);
				asyncThread.setName("asyncAddNode");
				asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
				asyncThread.start();
				return "started background tasks";
			}
		}catch(Throwable e){
			if(needClean){
				unlock();
			}
			throw e;
		}finally{
			master.deployExec.close();
		}
	}
	
	public String removeNode(HttpServletRequest request, HttpServletResponse response) throws IOException{
		Map<String,Object> params = getBody(request);
		if(params == null){
			params = new HashMap<String,Object>();
			String host = request.getParameter("hostList");
			if(host!=null){
				try{
					List<String> hosts = InstallConstant.objectMapper.readValue(host, List.class);
					params.put("hostList", hosts);
				}catch(IOException e){
					params.put("hostList",Arrays.asList(host.split(",")));
				}
			}
			String force = request.getParameter("force");
			if(force!=null){
				params.put("force", force);
			}
		}
		
		if(!params.containsKey("hostList")){
			throw new ParamsException("params error");
		}
		
		return removeNode(params);
	}
	@SuppressWarnings("unchecked")
	public String removeNode(Map<String, Object> params) throws IOException {
		checkRunning();
		initDeployCmd();
		boolean needClean = false;
		try{
			synchronized(mutex){
				if(asyncThread != null){
					throw new InstallException("exists a running background thread");
				}
				
				List<String> hosts = (List<String>) params.get("hostList");
				if(hosts == null || hosts.isEmpty()){
					throw new ParamsException("params error");
				}
				for(String hostName : hosts){
					if(!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)){
						throw new ParamsException("host not exists in cluster："+hostName);
					}
				}

				lock();
				needClean = true;
				boolean forceDel = Convert.toBool(params.get("force"), true);
				if(!forceDel){
					for(String hostName : hosts){
						ClusterConfigPo.HostPO host = master.deployExec.clusterConfig.clusterHostNameMaps.get(hostName);
						SshClient ssh = DeployExec.getSshClient(host);
						if(ssh == null){
							throw new IOException("error:远程主机"+host.hostName+" ssh不通 ,请添加参数 force =true 强制删除");
						}
						ssh.close();
					}
				}
				
				
				List<DeployCommand> cmds = new ArrayList<DeployCommand>();
				
				DeployCommand addNode = new DeployCommand("removeNode");
				Map<String,List<String>> appHosts = new HashMap<String,List<String>>();
				for(String hostName:hosts){
					List<String> hostApps = master.zkAppsTracker.getHostApps(hostName);
					for(String appName:hostApps){
						List<String> hos = appHosts.get(appName);
						if(hos == null){
							hos = new ArrayList<String>();
							appHosts.put(appName,hos);
						}
						hos.add(hostName);
					}
					
				}
				
				
				addNode.setAppHosts(appHosts);
				addNode.command +=" -node -del  "+StringUtils.join(",", hosts);
				if(forceDel){
					addNode.command +=" -force";
				}
				addNode.desc = "remove node:"+hosts;
				cmds.add(addNode);
				final String user = Convert.toString( params.get("user"), "");
				final long dateTime = System.currentTimeMillis();
				addNode.afterCall = new AsyncRunnable() {
					
					@Override
					public Object run() throws IOException {
						for(String hostName:hosts){
							DeployExec.writeOrderLog(dateTime, user, hostName, "", "delNode", addNode.command, 0, "");
						}
						return "";
					}
				};
				addNode.failedCall = new AsyncRunnable() {
					
					@Override
					public Object run() throws IOException {
						for(String hostName:hosts){
							DeployExec.writeOrderLog(dateTime, user, hostName, "", "delNode", addNode.command, 1, deployConfig.errorMsg);
						}
						return "";
					}
				};
				
				asyncThread = new AsyncDeployThread(cmds);
				asyncThread.setDaemon(true);
				asyncThread.setName("asyncRemoveNode");
				asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
				asyncThread.start();
				return "started background tasks";
			}
		}catch(Throwable e){
			if(needClean){
				unlock();
			}
			throw e;
		}finally{
			master.deployExec.close();
		}
	}
	
	
	public String installApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> params = getBody(request);
		if(params == null){
			params = new HashMap<String,Object>();
			String cmd = request.getParameter("installApp");
			if(cmd!=null){
				params.put("installApp", Arrays.asList(cmd.split(",")));
			}
			String hostList = request.getParameter("hostList");
			if(hostList!=null){
				try{
					List<String> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
					params.put("hostList", hosts);
				}catch(IOException e){
					params.put("hostList",Arrays.asList(hostList.split(",")));
				}
			}
		}
		return installApp(params);
	}


	public String installApp(final Map<String, Object> params) throws IOException {
		final List<String> insApps = (List) params.get("installApp");
		if (insApps == null || insApps.isEmpty()) {
			throw new ParamsException("params error");
		} else {
			List<String> hosts = (List) params.get("hostList");
			if (hosts != null && !hosts.isEmpty()) {
				this.checkRunning();
				initDeployCmd();
				boolean needClean = false;

				try {
					Iterator iterator = insApps.iterator();

					while (iterator.hasNext()) {
						String appName = (String) iterator.next();
						AppRolePO app = this.master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
						if (app == null) {
							app = this.master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
						}

						if (app == null) {
							throw new ParamsException(appName + " not exists in app pool");
						}

						Map<String, String> otherAppHosts = new HashMap();
						List<AppRolePO> otherApp = new ArrayList();
						Map<String, AppRolePO> groupApps = new HashMap();
						Iterator roleIterator = this.master.deployExec.clusterConfig.userAppClusterRoleOrder.iterator();

						while (roleIterator.hasNext()) {
							AppRolePO appRolePO = (AppRolePO) roleIterator.next();
							if (!appName.equals(appRolePO.copyFrom) && !appRolePO.appName.equals(app.copyFrom) && (app.copyFrom.isEmpty() || !app.copyFrom.equals(appRolePO.copyFrom))) {
								continue;
							}

							groupApps.put(appRolePO.appName, appRolePO);
						}

						if ("haproxy".equals(appName) || "hadocker".equals(appName) || "hadocker".equals(app.copyFrom)) {
							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("haproxy")) {
								groupApps.put("haproxy", this.master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy"));
							}

							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("hadocker")) {
								groupApps.put("hadocker", this.master.deployExec.clusterConfig.configAppRoleMaps.get("hadocker"));
							}
						}

						if ("mysql".equals(appName) || "mysqlcopy".equals(appName) || "mysqlcopy".equals(app.copyFrom)) {
							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("mysql")) {
								groupApps.put("mysql", this.master.deployExec.clusterConfig.configAppRoleMaps.get("mysql"));
							}

							if (this.master.deployExec.clusterConfig.configAppRoleMaps.containsKey("mysqlcopy")) {
								groupApps.put("mysqlcopy", this.master.deployExec.clusterConfig.configAppRoleMaps.get("mysqlcopy"));
							}

							// only apps serving the same port belong to the same group
							String appPort = this.master.zkAppsTracker.getAppServicesPort(appName);
							List<String> gpApp = new ArrayList(groupApps.keySet());
							Iterator gpIterator = gpApp.iterator();

							while (gpIterator.hasNext()) {
								String _appName = (String) gpIterator.next();
								if (!_appName.equals(appName)) {
									String _appPort = this.master.zkAppsTracker.getAppServicesPort(_appName);
									if (!appPort.equals(_appPort)) {
										groupApps.remove(_appName);
									}
								}
							}
						}

						for (String _appName : groupApps.keySet()) {
							AppRolePO appRolePO = groupApps.get(_appName);
							if (!appRolePO.appName.equals(app.appName)) {
								otherApp.add(appRolePO);
								for (String host : appRolePO.hosts) {
									otherAppHosts.put(host, appRolePO.appName);
								}
							}
						}

						for (String host : hosts) {
							if (otherAppHosts.containsKey(host)) {
								throw new ParamsException(appName + " install host conflict to " + otherAppHosts.get(host) + " on " + host);
							}
						}
					}


					synchronized (mutex) {
						if (asyncThread != null) {
							throw new InstallException("exists a running background thread");
						}

						for (String hostName : hosts) {
							if (!this.master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
								throw new ParamsException("host not exists in cluster：" + hostName);
							}
						}

						this.lock();
						needClean = true;
						List<DeployCommand> cmds = new ArrayList();
						final DeployCommand insApp = new DeployCommand("installApp");
						final Map<String, List<String>> appHosts = new HashMap();
						Iterator appIterator = insApps.iterator();

						while (appIterator.hasNext()) {
							String appName = (String) appIterator.next();
							appHosts.put(appName, new ArrayList(hosts));
						}

						insApp.setAppHosts(appHosts);
						insApp.command = insApp.command + " -install " + StringUtils.join(",", insApps);
						insApp.command = insApp.command + " -host " + StringUtils.join(",", hosts);
						insApp.desc = "install " + insApps + " to hosts:" + hosts;
						final long dateTime = System.currentTimeMillis();
						final String user = Convert.toString(params.get("user"), "");
						insApp.afterCall = new DeployServlet.AsyncRunnable() {
							public Object run() throws IOException {
								DeployServlet.this.master.zkAppsTracker.refreshAppConfigZkTracker(insApps);
								Iterator appIterator = insApps.iterator();

								while (appIterator.hasNext()) {
									String appName = (String) appIterator.next();
									Iterator hostIterator = hosts.iterator();

									while (hostIterator.hasNext()) {
										String hostName = (String) hostIterator.next();
										DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 0, "");
									}
								}

								return "";
							}
						};
						insApp.failedCall = new DeployServlet.AsyncRunnable() {
							public Object run() throws IOException {
								Iterator appIterator = insApps.iterator();

								while (appIterator.hasNext()) {
									String appName = (String) appIterator.next();
									Iterator hostIterator = hosts.iterator();

									while (hostIterator.hasNext()) {
										String hostName = (String) hostIterator.next();
										DeployExec.writeOrderLog(dateTime, user, hostName, appName, "install", insApp.command, 1, DeployServlet.deployConfig.errorMsg);
									}
								}

								return "";
							}
						};
						cmds.add(insApp);
						asyncThread = new DeployServlet.AsyncDeployThread(cmds);
						asyncThread.lockElastic = true;
						asyncThread.setDaemon(true);
						asyncThread.setName("asyncAppInstall");
						asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
						asyncThread.start();
						return "started background tasks";
					}
				} catch (Throwable e) {
					if (needClean) {
						this.unlock();
					}

					throw e;
				} finally {
					if (needClean) {
						this.master.deployExec.close();
					}

				}
			} else {
				throw new ParamsException("params error");
			}
		}
	}

	private Object upgradeApp(final HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> params = this.getBody(request);
		if (params == null) {
			throw new ParamsException("params error");
		} else {
			return this.upgradeApp(params);
		}
	}

	private Object upgradeApp(final Map<String, Object> params) throws IOException {
		if (params != null && !params.isEmpty()) {
			List<String> upAppNames = new ArrayList(params.keySet());
			Iterator iterator = upAppNames.iterator();

			while (iterator.hasNext()) {
				String appName = (String) iterator.next();
				if (!this.master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
					throw new ConfigException(appName + " not installed ");
				}
			}

			this.checkRunning();
			initDeployCmd();
			boolean needClean = false;

			try {
				if (asyncThread != null) {
					throw new InstallException("exists a running background thread");
				}

				this.master.deployExec.initDataFromZk(true);
				this.lock();
				needClean = true;
				List<DeployCommand> cmds = new ArrayList();
				asyncThread = new DeployServlet.AsyncDeployThread(cmds);
				asyncThread.setName("asyncAppUpgrade");
				asyncThread.beforeCall = new DeployServlet.AsyncRunnable() {
					public Object run() throws IOException {
						cmds.clear();
						LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
						DeployServlet.writeDeployLog(pushThread, "begin upgrade: " + params);
						ClusterConfigPo clusterConfig = DeployServlet.this.checkUpgradeRollBack(params, "upgrade", pushThread);
						List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
						String initFile = SysConfig.getInitConfigFile();
						String userFile = SysConfig.getConfigFile();

						for (AppRolePO appPo : userApp) {
							if (!params.containsKey(appPo.appName)) {
								continue;
							}

							UserAppUpgradRolePO uppo = clusterConfig.configAppUpgradRoleMaps.get(appPo.appName);
							if (uppo == null) {
								throw new ConfigException(appPo.appName + " config not allow upgrade");
							}

							uppo.version = params.get(appPo.appName).toString();
							if (uppo.upgradType.equals("grayscale")) {
								if (uppo.upgradRule.toString().isEmpty() || uppo.rollbackRule.toString().isEmpty()) {
									throw new IOException("应用" + appPo.appName + " 未配置灰度 升级或回滚脚本");
								}
							} else {
								if (!uppo.upgradType.equals("parallel")) {
									throw new IOException("应用" + appPo.appName + "升级类型配置错误");
								}

								if (uppo.parallelUpgradRule.toString().isEmpty() || uppo.parallelRollbackRule.toString().isEmpty()) {
									throw new IOException("应用" + appPo.appName + " 未配置并行 升级或回滚脚本");
								}
							}
						}

						clusterConfig.writeInitConfig(initFile);
						clusterConfig.writeUserConfig(userFile);
						String clsInit = "";
						Iterator appIterator = userApp.iterator();

						while (appIterator.hasNext()) {
							final AppRolePO appPo = (AppRolePO) appIterator.next();
							if (params.containsKey(appPo.appName)) {
								clsInit = "";
								DeployCommand insApp = new DeployCommand("upgradeApp");
								Map<String, List<String>> appHosts = new HashMap();
								appHosts.put(appPo.appName, new ArrayList(appPo.hosts));
								insApp.setAppHosts(appHosts);
								insApp.command = insApp.command + " -upgrade " + appPo.appName;
								// the first command starts the cluster init, the last one ends it
								if (cmds.size() == 0) {
									clsInit = " -clsinit init";
								}

								insApp.command = insApp.command + clsInit;
								insApp.desc = "upgradeApp " + params.keySet();
								cmds.add(insApp);
								final String user = Convert.toString(params.get("user"), "");
								final long dateTime = System.currentTimeMillis();
								insApp.afterCall = new DeployServlet.AsyncRunnable() {
									public Object run() throws IOException {
										String nver = params.get(appPo.appName).toString();
										Map<String, Object> appConf = DeployServlet.this.master.zkAppsTracker.appConfig.get(appPo.appName);
										appPo.appHome = appPo.appHome.replaceAll(appPo.version, nver);
										appPo.version = nver;
										appConf.put("version", nver);
										appConf.put("appHome", appPo.appHome);
										DeployServlet.this.master.zkAppsTracker.updateToZk(appPo.appName);
										Iterator hostIterator = appPo.hosts.iterator();

										while (hostIterator.hasNext()) {
											String hostName = (String) hostIterator.next();
											DeployExec.writeOrderLog(dateTime, user, hostName, appPo.appName, "upgrade", insApp.command, 0, "");
										}

										return "upgrade " + appPo.appName + " success";
									}
								};
								insApp.failedCall = new DeployServlet.AsyncRunnable() {
									public Object run() throws IOException {
										Iterator hostIterator = appPo.hosts.iterator();

										while (hostIterator.hasNext()) {
											String hostName = (String) hostIterator.next();
											DeployExec.writeOrderLog(dateTime, user, hostName, appPo.appName, "upgrade", insApp.command, 1, DeployServlet.deployConfig.errorMsg);
										}

										return "";
									}
								};
							}
						}

						if (((DeployCommand) cmds.get(cmds.size() - 1)).command.endsWith(" -clsinit init")) {
							((DeployCommand) cmds.get(cmds.size() - 1)).command = ((DeployCommand) cmds.get(cmds.size() - 1)).command.replaceAll(" -clsinit init", "");
						} else {
							((DeployCommand) cmds.get(cmds.size() - 1)).command = ((DeployCommand) cmds.get(cmds.size() - 1)).command + " -clsinit end";
						}

						return "upgrade " + upAppNames + " pretreatment success";
					}
				};
				asyncThread.lockElastic = true;
				asyncThread.setDaemon(true).setName("asyncTask");
				asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
				asyncThread.start();
				return "started background tasks for upgrade " + StringUtils.join(",", upAppNames);
			} catch (Throwable e) {
				if (needClean) {
					this.unlock();
				}

				throw e;
			} finally {
				if (needClean) {
					this.master.deployExec.close();
				}

			}
		} else {
			throw new ParamsException("params error");
		}
	}

	ClusterConfigPo checkUpgradeRollBack(Map<String, Object> params, String type, LogBufferPush pushThread) throws IOException {
		writeDeployLog(pushThread, "begin check " + type + " ：" + params);
		ClusterConfigPo clusterConfig = this.master.deployExec.parseInitConfigFromZK();
		List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
		Iterator iterator = userApp.iterator();

		while (iterator.hasNext()) {
			AppRolePO appPo = (AppRolePO) iterator.next();
			if (params.containsKey(appPo.appName)) {
				String appUpVer = Convert.toString(params.get(appPo.appName), "");
				if (appUpVer.isEmpty()) {
					throw new ConfigException(appPo.appName + " version is null");
				}

				if (!appPo.versions.contains(appUpVer)) {
					throw new ConfigException(appPo.appName + " version[" + appUpVer + "] is not exists in version list");
				}

				int res = ClusterConfigPo.comVerstion(appUpVer, appPo.version);
				if (type.equals("upgrade")) {
					if (res <= 0) {
						throw new ConfigException(appPo.appName + " the upgraded version[" + appUpVer + "] is smaller than the installed version[" + appPo.version + "]");
					}
				} else if (res >= 0) {
					throw new ConfigException(appPo.appName + " the rollback version[" + appUpVer + "] is larger than the installed version[" + appPo.version + "]");
				}

				if (!clusterConfig.configAppUpgradRoleMaps.containsKey(appPo.appName)) {
					throw new ConfigException(appPo.appName + " config not allow " + type);
				}
			}
		}

		writeDeployLog(pushThread, "end check " + type + " ：" + params);
		return clusterConfig;
	}

	public void rollbackApp(Map<String, Object> params, final LogBufferPush pushThread) throws IOException {
		writeDeployLog(pushThread, "begin rollback: " + params);
		ClusterConfigPo clusterConfig = this.checkUpgradeRollBack(params, "rollback", pushThread);
		RollBackInstallExec rollExec = new RollBackInstallExec(this.master);
		SshClient.SshClientExec call = new SshClient.SshClientExec() {
			public void call(String buf) {
				DeployServlet.writeDeployLog(pushThread, buf);
			}

			public boolean isPrint() {
				return true;
			}
		};
		Map<String, IFileTransfer> sftp = new HashMap();

		try {
			String initFile = SysConfig.getInitConfigFile();
			String userFile = SysConfig.getConfigFile();
			clusterConfig.writeInitConfig(initFile);
			clusterConfig.writeUserConfig(userFile);
			List<AppRolePO> userApp = clusterConfig.userAppClusterRoleOrder;
			Iterator appIterator = userApp.iterator();

			while (appIterator.hasNext()) {
				AppRolePO appPo = (AppRolePO) appIterator.next();
				if (params.containsKey(appPo.appName)) {
					String nver = params.get(appPo.appName).toString();
					if (!appPo.versions.contains(nver)) {
						throw new IOException("要回滚的版本" + nver + "不在应用版本列表中" + appPo.versions);
					}

					rollExec.runRollback(appPo.appName, appPo.version, nver, call, pushThread);
					Map<String, Object> appConf = this.master.zkAppsTracker.appConfig.get(appPo.appName);
					appPo.appHome = appPo.appHome.replaceAll(appPo.version, nver);
					appPo.version = nver;
					appConf.put("version", nver);
					appConf.put("appHome", appPo.appHome);
					this.master.zkAppsTracker.updateToZk(appPo.appName);
					writeDeployLog(pushThread, "rollback " + appPo.appName + " success");
				}
			}

			Iterator hostIterator = rollExec.clusterConfig.clusterHosts.iterator();

			while (hostIterator.hasNext()) {
				ClusterConfigPo.HostPO host = (ClusterConfigPo.HostPO) hostIterator.next();
				IFileTransfer ftp = sftp.get(host.hostName);
				if (ftp == null) {
					ftp = DeployExec.getFtpClient(host);
					sftp.put(host.hostName, ftp);
				}

				String localFile = SysConfig.getConfigFile();
				String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName();
				ftp.uploadFile(localFile, remoteFile);
			}
		} finally {
			Iterator hostNameIterator = sftp.keySet()
					.iterator();

			while (hostNameIterator.hasNext()) {
				String host = (String) hostNameIterator.next();
				IFileTransfer ftp = sftp.get(host);
				if (ftp != null) {
					try {
						ftp.close();
					} catch (Throwable e2) {
					}
				}
			}

			sftp.clear();
			rollExec.close();
		}

	}


    private Object rollbackApp(HttpServletRequest request,
                               HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            throw new ParamsException("params error");
        }

        return rollbackApp(params);
    }

    private Object rollbackApp(final Map<String, Object> params)
            throws IOException {

        if ((params == null)
                || (params.isEmpty())) {
            throw new ParamsException("params error");
        }

        List<String> upAppNames = new ArrayList(params.keySet());
        for (String appName : upAppNames) {
            if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                throw new ConfigException(appName + " not installed ");
            }
        }

        checkRunning();

        initDeployCmd();

        boolean needClean = false;
        try {
            if (asyncThread != null) {
                throw new InstallException("exists a running background thread");
            }

            master.deployExec.initDataFromZk(false);
            lock();
            needClean = true;

            Map<String, List<String>> appNames = new HashMap();

            List<AppRolePO> userApp = master.deployExec.clusterConfig.userAppClusterRoleOrder;
            for (AppRolePO appPo : userApp) {
                if (!params.containsKey(appPo.appName)) {
                    continue;
                }
                appNames.put(appPo.appName, new ArrayList(appPo.hosts));
            }
            asyncThread = new AsyncThread(new AsyncRunnable() {

                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    rollbackApp(params, pushThread);
                    return "rollback " + upAppNames + " service success";
                }
            }, appNames);
            asyncThread.lockElastic = true;
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup()
                    .getMaxPriority());
            asyncThread.start();
            return "started background tasks for rollbackApp " + StringUtils.join(",", upAppNames);
        } catch (Throwable e) {
            // the lock is released here only when starting the task failed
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

    public static String testAppCmd(HostPO host,
                                    final String appShell) {
        return testAppCmd(host, appShell, null);
    }

    public static String testAppCmd(HostPO host,
                                    final String appShell,
                                    Map<String, SshClient> sshClient) {
        try {
            String inspect = DeployExec.sshHostExecCommand(host,
                    "ls " + appShell, sshClient);
            if (inspect.endsWith("\n")) {
                inspect = inspect.substring(0, inspect.length() - 1);
            }
            if (inspect.endsWith("\r")) {
                inspect = inspect.substring(0, inspect.length() - 1);
            }
            return inspect;
        } catch (Throwable e) {
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private Object appCtl(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null) {
            params = new HashMap<>();
            String cmd = request.getParameter("order");
            if (cmd != null) {
                params.put("order", cmd);
            }

            String user = request.getParameter("user");
            if (user != null) {
                params.put("user", user);
            }

            String hostList = request.getParameter("hostList");
            if (hostList != null) {
                try {
                    List<String> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
                    params.put("hostList", hosts);
                } catch (IOException e) {
                    params.put("hostList", Arrays.asList(hostList.split(",")));
                }
            }
            String appNames = request.getParameter("appNames");
            if (appNames != null) {
                try {
                    List<String> apps = InstallConstant.objectMapper.readValue(appNames, List.class);
                    params.put("appNames", apps);
                } catch (IOException e) {
                    params.put("appNames", Arrays.asList(appNames.split(",")));
                }
            }
        }

        return appCtl(params);
    }

    @SuppressWarnings("unchecked")
    private Object clusterCtl(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> params = getBody(request);
        if ((params == null) || (params.isEmpty())) {
            params = new HashMap<>();
            String value = request.getParameter("order");
            if (value != null) {
                params.put("order", value);
            }
            value = request.getParameter("hostList");
            if (value != null) {
                params.put("hostList", new ArrayList(Arrays.asList(value.split(","))));
            }

            value = request.getParameter("shutdown");
            if (value != null) {
                params.put("shutdown", Convert.toBool(value, false));
            }

            value = request.getParameter("incDaemon");
            if (value != null) {
                params.put("incDaemon", Convert.toBool(value, false));
            }

            value = request.getParameter("force");
            if (value != null) {
                params.put("force", Convert.toBool(value, false));
            }
        }

        // 应用操作
        String order = Convert.toString(params.get("order"), "");

        if (order.isEmpty()) {
            throw new ParamsException("param error:" + "order is null");
        }

        String shutdownStr = Convert.toString(params.get("shutdown"), "false");
        if (shutdownStr.isEmpty()) {
            shutdownStr = "false";
        }

        String incDaemonStr = Convert.toString(params.get("incDaemon"), "false");
        if (incDaemonStr.isEmpty()) {
            incDaemonStr = "false";
        }

        String forceStr = Convert.toString(params.get("force"), "false");
        if (forceStr.isEmpty()) {
            forceStr = "false";
        }

        boolean shutdown = Convert.toBool(shutdownStr, false);

        boolean incDaemon = Convert.toBool(incDaemonStr, false);

        boolean force = Convert.toBool(forceStr, false);

        List<String> hostList = (List<String>) params.get("hostList");

        if ((hostList == null) || (hostList.isEmpty())) {
            hostList = master.zkClusterNodeTracker.getHostList();
        }

        return clusterCtl(hostList, order, incDaemon, shutdown, force);
    }

    public static String[] getAppCtlCmd(DaemonMaster master, HostPO mhost, AppRolePO app,
                                        String hostName, String order, List<String> hosts) throws IOException {
        return getAppCtlCmd(master, mhost, app, hostName, order, hosts, null);
    }

    public static String[] getAppCtlCmd(DaemonMaster master, HostPO mhost,
                                        AppRolePO app, final String hostName, String order, List<String> hosts,
                                        Map<String, SshClient> sshClient) throws IOException {
        int appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
                .get(app.appName);

        HostPO host = (HostPO) master.deployExec.clusterConfig.clusterHostNameMaps
                .get(hostName);
        if (host == null) {
            host = (HostPO) master.deployExec.clusterConfig.clusterHostIpMaps
                    .get(hostName);
        }
        if (host == null) {
            throw new IOException("主机" + hostName + "不在集群中");
        }

        String[] res = new String[3];

        if (!app.hosts.contains(hostName)) {
            res[2] = new StringBuilder().append("应用").append(app.appName)
                    .append("未在主机").append(host).append("上安装\n").toString();
            writeDeployLog("应用" + app.appName + "未在主机" + host
                    + "上安装");
            return null;
        }
        String appBaseCmd = "";
        String runHostName = hostName;
        if ((appType & 0x1) == 1) {
            if (order.equals("start")) {
                appBaseCmd = app.startRule.toString();
            } else {
                appBaseCmd = app.stopRule.toString();
            }
            if ((appBaseCmd.isEmpty()) && (app.isSwarmService)) {
                if (mhost == null) {
                    throw new IOException("当前没有docker swarm管理主结点");
                }
                runHostName = mhost.hostName;
                if (order.equals("start")) {
                    appBaseCmd = "docker node update --label-add ${APP_NAME}=true ${HOST_NAME} ";
                } else {
                    appBaseCmd = "docker node update --label-rm ${APP_NAME} ${HOST_NAME} ";
                }
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/bin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if ((appBaseCmd.isEmpty()) && ("dockerService".equals(app.appType))) {
                if ("registry".equals(app.appName)) {
                    appBaseCmd = "docker " + order + " `docker ps "
                            + (order.equals("stop") ? "" : "-a") + "|grep " + app.appName
                            + ":latest |awk '{print $NF}'`";
                } else {
                    appBaseCmd = "docker " + order + " `docker ps "
                            + (order.equals("stop") ? ""
                            : "-a")
                            + "|grep " + app.appName + ":" + app.version
                            + " |awk '{print $NF}'`";
                }
            }
        } else {
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (appBaseCmd.isEmpty()) {
                String appShell = app.appHome + "/bin/" + order + "_" + app.appName
                        + ".sh";
                appBaseCmd = testAppCmd(host, appShell, sshClient);
            }
            if (app.isSwarmService) {
                if (appBaseCmd.isEmpty()) {
                    if (mhost == null) {
                        throw new IOException("当前没有docker swarm管理主结点");
                    }
                    runHostName = mhost.hostName;
                    if (order.equals("start")) {
                        appBaseCmd = "docker node update --label-add ${APP_NAME}=true ${HOST_NAME}";
                    } else {
                        appBaseCmd = "docker node update --label-rm ${APP_NAME} ${HOST_NAME}";
                    }
                }
            } else {
                if ((appBaseCmd.isEmpty()) && ("dockerService".equals(app.appType))) {
                    if ("registry".equals(app.appName)) {
                        appBaseCmd = "docker " + order + " `docker ps -a|grep " + app.appName
                                + ":latest |awk '{print $NF}'`";
                    } else {
                        appBaseCmd = "docker " + order + " `docker ps -a|grep " + app.appName
                                + ":" + app.version + " |awk '{print $NF}'`";
                    }
                }
                if (appBaseCmd.isEmpty()) {
                    boolean comHostList = true;
                    if (app.hosts.size() == hosts.size()) {
                        for (String _host : app.hosts) {
                            if (!hosts.contains(_host)) {
                                comHostList = false;
                            }
                        }
                    } else {
                        comHostList = false;
                    }
                    if (!comHostList) {
                        throw new IOException("应用" + app.appName
                                + "为单一集群方式，为非swarm服务方式的应用，并且没有单节点启停脚本,只能启停全部安装节点");
                    }

                    if (order.equals("start")) {
                        appBaseCmd = app.startRule.toString();
                    } else {
                        appBaseCmd = app.stopRule.toString();
                    }
                }
            }
        }

        if (appBaseCmd.isEmpty()) {
            throw new IOException("未找到应用" + app.appName + "在主机" + hostName
                    + "上的" + order + "脚本或命令");
        }

        if (appBaseCmd.endsWith("\n")) {
            appBaseCmd = appBaseCmd.substring(0, appBaseCmd.length() - 1);
        }
        res[0] = appBaseCmd;
        res[1] = runHostName;

        return res;
    }

    public static void setAppHostManualStatus(DaemonMaster master, String appName,
                                              final String hostName, final String status) throws IOException {
        String appHostZkNode = ZkConstant.APP_STATUS + "/" + appName + "/" + hostName;
        if (JsonZkSerializer.exists(appHostZkNode)) {
            Map<String, Object> appHostStatus = DeployAppsZkTracker.readAppStatus(appName, hostName);

            if (!appHostStatus.isEmpty()) {
                appHostStatus.put("manualStatus", status);
                if ("stop".equals(status)) {
                    SysConfig.setMapValue(appHostStatus, "State.stopTime",
                            System.currentTimeMillis());
                }

                JsonZkSerializer.updateZkData(appHostZkNode, appHostStatus, 2);
            }
        }
    }

    public static String getAppClusterCmd(DaemonMaster master, HostPO mhost, AppRolePO app,
                                          final String order, List<String> hostList,
                                          Map<String, SshClient> sshClient) throws IOException {
        if (app.hosts.isEmpty()) {
            return "";
        }
        String hostName = app.hosts.get(0);
        HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);

        boolean isAllHost = true;
        for (String string : app.hosts) {
            if (!hostList.contains(string)) {
                isAllHost = false;
            }
        }

        if (app.isSwarmService) {

            if (mhost == null) {
                throw new IOException("当前没有docker swarm管理主结点");
            }
            String appShell = "";
            for (String hostNameStr : app.hosts) {
                if (!hostList.contains(hostNameStr)) {
                    continue;
                }
                if (order.equals("start")) {
                    appShell += "docker node update --label-add " + app.appName
                            + "=true " + hostNameStr + "\n";
                } else if (order.equals("stop")) {
                    appShell += "docker node update --label-rm " + app.appName + " "
                            + hostNameStr + "\n";
                }
            }
            return appShell;
        }
        if (app.appName.equals("installer")) {
            if (order.equals("restart")) {
                return "service deploy start";
            }
            return "service deploy " + order;
        } else if (app.appName.equals("keepalived")) {
            return "service keepalived " + order;
        } else if (app.appName.equals("nump")) {
            if (order.equals("restart")) {
                return "service nump start";
            }
            return "service nump " + order;
        }

        if (isAllHost) {
            String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                    + "_cluster.sh";

            String appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/bin/" + order + "_" + app.appName
                    + "_cluster.sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                    + ".sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);
            if (!appBaseCmd.isEmpty()) {
                return appBaseCmd;
            }

            appShell = app.appHome + "/bin/" + order + "_" + app.appName
                    + ".sh";

            appBaseCmd = testAppCmd(host, appShell, sshClient);

            return appBaseCmd;
        }

        String appShell = app.appHome + "/sbin/" + order + "_" + app.appName
                + ".sh";

        String appBaseCmd = testAppCmd(host, appShell, sshClient);
        if (!appBaseCmd.isEmpty()) {
            return appBaseCmd;
        }

        appShell = app.appHome + "/bin/" + order + "_" + app.appName
                + ".sh";

        appBaseCmd = testAppCmd(host, appShell, sshClient);
        return appBaseCmd;
    }


    static class CmdAttr {
        DeployCommand cmd;
        // 应用
        AppRolePO app;
        ClusterConfigPo.HostPO mhost;
        List<String> hostList;
        int appType;
        boolean isCLsCmd;
        // 为 true 时使用 _cluster.sh 批量执行
        boolean cmdType;
        // 应用是否覆盖所有主机
        boolean isAllHost;
        // 是否强制执行api
        boolean force;
        // 实际的执行命令
        String cmdStr[] = new String[2];

        // 当前执行命令的主机
        String currentHost;
    }

    /**
     * 用于异步执行
     * 
     */
    public interface AsyncRunnable {
        public Object run() throws Throwable;
    }


    public Object clusterCtl(final List<String> hostList, final String order, final boolean incDaemon,
            final boolean shutdown, final boolean force) throws IOException {
        checkRunning();

        final List<String> appOrderList = master.deployExec.clusterConfig.getDependOrder(false);
        boolean needClean = false;
        int appType;
        StringBuffer msg = new StringBuffer();

        try {
            synchronized (mutex) {
                if (asyncThread != null) {
                    throw new InstallException("exists a running background thread");
                }
                for (String hostName : hostList) {
                    if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
                        throw new ParamsException("host not exists in cluster：" + hostName);
                    }
                }

                final List<DeployCommand> cmds = new ArrayList<DeployCommand>();
                ClusterConfigPo.HostPO mhost = null;
                if (DaemonMaster.isSwarmCluster) {
                    mhost = master.zkDaemonNodesTracker.getManagerHost();
                    if (mhost == null) {
                        throw new IOException("There is currently no docker swarm management master node");
                    }
                }

                // 收集所有需要执行的动作
                final Map<String, CmdAttr> appCmdAttrs = new HashMap<String, CmdAttr>();
                for (final String appName : appOrderList) {
                    if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                        continue;
                    }

                    appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appName);
                    AppRolePO app = null;
                    if ((appType & 1) == 1) {
                        app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
                    } else {
                        app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
                    }
                    if (app == null) {
                        throw new IOException("app not exists in app pool:" + appName);
                    }

                    final DeployCommand insApp = new DeployCommand("clsctl");

                    // 计算集群中每个app实际执行的主机
                    List<String> appHost = new ArrayList<String>(hostList);
                    for (String string : hostList) {
                        if (!app.hosts.contains(string)) {
                            appHost.remove(string);
                        }
                    }

                    boolean isAllHost = true;
                    for (String string : app.hosts) {
                        if (!appHost.contains(string)) {
                            isAllHost = false;
                        }
                    }
                    if (appHost.isEmpty()) {
                        // 这个应用没有在指定的集群主机列表中
                        continue;
                    }

                    CmdAttr attr = new CmdAttr();
                    attr.app = app;
                    attr.cmd = insApp;
                    attr.mhost = mhost;
                    attr.appType = appType;
                    attr.hostList = appHost;
                    attr.isAllHost = isAllHost;
                    attr.force = force;
                    attr.cmdStr[1] = null;
                    if (app.isSwarmService) {
                        // swarm 的服务在manage中执行
                        String appCmd = "";
                        if (order.equals("restart")) {
                            appCmd = getAppClusterCmd(master, mhost, app, "stop", hostList, master.install.sshClient);
                            appCmd += "\n" + getAppClusterCmd(master, mhost, app, "start", hostList,
                                    master.install.sshClient) + "\n";
                        } else {
                            appCmd = getAppClusterCmd(master, mhost, app, order, hostList, master.install.sshClient);
                        }
                        insApp.command = appCmd;
                        insApp.desc = "" + order + " " + app.appName;
                        insApp.setAppHosts(appName, appHost);
                        insApp.afterCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.mhost.hostName, appName, order,
                                        insApp.command, 0, "");
                                return "";
                            }
                        };
                        insApp.failedCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.mhost.hostName, appName, order,
                                        insApp.command, 1, insApp.desc);
                                return null;
                            }
                        };
                    } else {
                        // 普通应用按主机执行

                        // 生成脚本
                        if (order.equals("restart")) {
                            String stopCmd = getAppClusterCmd(master, mhost, app, "stop", hostList,
                                    master.install.sshClient);
                            attr.cmdStr[0] = stopCmd;
                            if (isAllHost) {
                                // 全量重启
                                attr.cmdType = false;
                                if (stopCmd.endsWith("_cluster.sh")) {
                                    attr.cmdType = true;
                                }
                                String startCmd = getAppClusterCmd(master, mhost, app, "start", hostList,
                                        master.install.sshClient);
                                attr.cmdStr[1] = startCmd;
                            } else {
                                // 部分主机重启，逐台主机停止后启动
                                attr.cmdStr[0] = stopCmd;
                                String startCmd = getAppClusterCmd(master, mhost, app, "start", hostList,
                                        master.install.sshClient);
                                attr.cmdStr[1] = startCmd;
                                attr.cmdType = false;
                            }
                        } else {
                            String appCmd = getAppClusterCmd(master, mhost, app, order, hostList, master.install.sshClient);
                            attr.cmdStr[0] = appCmd;
                            attr.cmdType = false;
                            if (isAllHost && appCmd.endsWith("_cluster.sh")) {
                                attr.cmdType = true;
                            }
                        }
                        insApp.command = attr.cmdStr[0];
                        if (attr.cmdStr[1] != null) {
                            String prevCommand = insApp.command;
                            insApp.command = prevCommand + ";" + attr.cmdStr[1];
                        }
                        insApp.desc = "" + order + " " + app.appName;
                        insApp.setAppHosts(appName, appHost);
                        insApp.afterCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                LogUtils.info("执行命令成功:" + insApp.command);
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.currentHost, appName, order, insApp.command, 0,
                                        "");
                                return "";
                            }
                        };
                        insApp.failedCall = new AsyncRunnable() {
                            @Override
                            public Object run() throws IOException {
                                LogUtils.info("执行命令失败:" + insApp.command);
                                CmdAttr attr = appCmdAttrs.get(appName);
                                long dateTime = System.currentTimeMillis();
                                DeployExec.writeOrderLog(dateTime, "", attr.currentHost, appName, order, insApp.command, 1,
                                        insApp.desc);
                                return null;
                            }
                        };
                    }
                    appCmdAttrs.put(app.appName, attr);
                    cmds.add(insApp);
                    insApp.appName = app.appName;
                }
                String daemonApps = "installer,haproxy,keepalived,docker,paasman,zookeeper";
                String daemons[] = daemonApps.split(",");

                // 移除所有的守护进程的任务
                for (String string : daemons) {
                    CmdAttr attr = appCmdAttrs.get(string);
                    if (attr != null) {
                        for (int j = cmds.size() - 1; j >= 0; j--) {
                            DeployCommand currentCmd = cmds.get(j);
                            if (attr.cmd == currentCmd) {
                                cmds.remove(j);
                                break;
                            }
                        }
                    }
                }

                if (order.equals("stop")) {
                    List<DeployCommand> tcmd = new ArrayList<DeployCommand>(cmds);
                    cmds.clear();
                    // 如果是停止就逆序排列
                    for (DeployCommand cmd : tcmd) {
                        cmds.add(0, cmd);
                    }
                }

                // 守护进程的处理
                if (incDaemon && (order.equals("restart") || order.equals("start"))
                        || (!incDaemon && order.equals("start"))) {
                    // 添加守护进程的任务
                    CmdAttr attr = appCmdAttrs.get("paasman");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("docker");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("keepalived");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("haproxy");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("installer");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                    attr = appCmdAttrs.get("zookeeper");
                    if (attr != null) {
                        cmds.add(0, attr.cmd);
                    }
                } else if (incDaemon) {
                    CmdAttr attr = appCmdAttrs.get("paasman");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("docker");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("keepalived");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("haproxy");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    attr = appCmdAttrs.get("zookeeper");
                    if (attr != null) {
                        cmds.add(attr.cmd);
                    }
                    if (!shutdown) {
                        attr = appCmdAttrs.get("installer");
                        if (attr != null) {
                            cmds.add(attr.cmd);
                        }
                    }
                }
                for (DeployCommand c : cmds) {
                    msg.append(c.command);
                    msg.append("\n");
                }
                LogUtils.info("exec clusterCtl:" + msg);

                lock();
                if (order.equals("stop")) {
                    for (DeployCommand c : cmds) {
                        CmdAttr attr = appCmdAttrs.get(c.appName);
                        for (String hostName : attr.hostList) {
                            setAppHostManualStatus(master, c.appName, hostName, "stop");
                        }
                    }
                }
                needClean = true;
                asyncThread = new AsyncThread(new AsyncRunnable() {
                    @Override
                    public Object run() throws Throwable {
                        String cmd;
                        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                        for (int i = 0; i < cmds.size(); i++) {
                            deployConfig.currentCmd = cmds.get(i);
                            CmdAttr attr = appCmdAttrs.get(deployConfig.currentCmd.appName);
                            writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用开始 "
                                    + deployConfig.currentCmd.desc);
                            ClusterConfigPo.HostPO host;
                            try {
                                if (deployConfig.currentCmd.beforeCall != null) {
                                    deployConfig.currentCmd.beforeCall.run();
                                }
                                if ("haproxy".equals(attr.app.appName)) {
                                    cmd = "service xinetd restart";
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        DeployExec.sshExecCommand(host, cmd, null, pushThread);
                                    }
                                }

                                int res = 0;
                                if (attr.cmdType) {
                                    // 调用_cluster.sh，执行失败时换下一台主机
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        attr.currentHost = hostName;
                                        writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                + attr.cmdStr[0]);
                                        res = DeployExec.sshExecCommand(host, attr.cmdStr[0], null, pushThread);
                                        if (res != 0) {
                                            continue;
                                        }
                                        if (attr.cmdStr[1] != null) {
                                            writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                    + attr.cmdStr[1]);
                                            res = DeployExec.sshExecCommand(host, attr.cmdStr[1], null, pushThread);
                                        }

                                        deployConfig.currentCmd.desc = "";
                                        if (res == 0) {
                                            if (deployConfig.currentCmd.afterCall != null) {
                                                deployConfig.currentCmd.afterCall.run();
                                            }
                                            break;
                                        } else {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // 逐台主机串行执行
                                    for (String hostName : attr.hostList) {
                                        host = master.zkClusterNodeTracker.getHostPo(hostName);
                                        attr.currentHost = hostName;
                                        writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                + attr.cmdStr[0]);
                                        res = DeployExec.sshExecCommand(host, attr.cmdStr[0], null, pushThread);
                                        if (res != 0) {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                            break;
                                        }
                                        if (attr.cmdStr[1] != null) {
                                            writeDeployLog("cluster ctl:" + attr.app.appName + " " + hostName + " "
                                                    + attr.cmdStr[1]);
                                            res = DeployExec.sshExecCommand(host, attr.cmdStr[1], null, pushThread);
                                            if (res != 0) {
                                                break;
                                            }
                                        }
                                        deployConfig.currentCmd.desc = "";
                                        if (res == 0) {
                                            if (deployConfig.currentCmd.afterCall != null) {
                                                deployConfig.currentCmd.afterCall.run();
                                            }
                                        } else {
                                            deployConfig.currentCmd.desc = pushThread.getLastMsg();
                                            if (deployConfig.currentCmd.failedCall != null) {
                                                deployConfig.currentCmd.failedCall.run();
                                            }
                                        }
                                    }
                                }
                                writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用结束"
                                        + deployConfig.currentCmd.desc);
                                writeDeployLog("\n");
                            } catch (IOException e) {
                                writeDeployLog("api " + deployConfig.currentCmd.apiName + " 调用异常"
                                        + deployConfig.currentCmd.desc);
                                if (deployConfig.currentCmd.failedCall != null) {
                                    deployConfig.currentCmd.failedCall.run();
                                }
                                // 强制执行时跳过异常
                                if (!attr.force) {
                                    throw e;
                                }
                            }

                        }

                        // 执行成功
                        if (!order.equals("stop")) {
                            for (DeployCommand c : cmds) {
                                CmdAttr attr = appCmdAttrs.get(c.appName);
                                for (String hostName : attr.hostList) {
                                    setAppHostManualStatus(master, c.appName, hostName, "auto");
                                }
                            }
                        }

                        if (shutdown) {
                            // 关闭整个集群，主节点最后关闭
                            String cmd2 = "service docker stop \n shutdown ";
                            ClusterConfigPo.HostPO host2;
                            String mHostName = "";
                            for (String hostName : hostList) {
                                if (hostName.equals(master.getMasterHostName())) {
                                    mHostName = hostName;
                                    continue;
                                }
                                host2 = master.zkClusterNodeTracker.getHostPo(hostName);
                                DeployExec.sshExecCommand(host2, cmd2, null, pushThread);
                            }
                            if (!mHostName.isEmpty()) {
                                host2 = master.zkClusterNodeTracker.getHostPo(master.getMasterHostName());
                                DeployExec.sshExecCommand(host2, cmd2, null, pushThread);
                            }
                        }
                        unlock();
                        return "exec success";
                    }
                });
                asyncThread.setDaemon(true);
                asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
                asyncThread.start();
            }
        } catch (Throwable e) {
            if (needClean) {
                // 如果任务启动失败 需要清除锁
                unlock();
            }
            throw e;
        } finally {
            master.install.closeSsh();
        }
        return "running of backend\n" + msg.toString();
    }


  public Object appCtl(Map<String, Object> params) throws IOException
  {
    checkRunning();
    initDeployCmd();
    boolean runInSubProcess = true;
    boolean needClean = false;
    try
    {
      String order = Convert.toString(params.get("order"), ""); // order = stop,start,restart
      if (!order.equals("start") && !order.equals("stop") && !order.equals("restart"))
      {
        throw new ParamsException("params error");
      }
      List<String> appNames = (List<String>) params.get("appNames");
      if (appNames == null || appNames.isEmpty())
      {
        throw new ParamsException("params error");
      }
      List<String> hostNames = (List<String>) params.get("hostList");
      if (hostNames == null || hostNames.isEmpty())
      {
        throw new ParamsException("params error");
      }
      synchronized (mutex)
      {
        if (asyncThread != null)
        {
          throw new InstallException("exists a running background thread");
        }
        for (String hostName : hostNames)
        {
          if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName))
          {
            throw new ParamsException("host not exists in cluster：" + hostName);
          }
        }
        lock();
        needClean = true;
        final List<DeployCommand> cmds = new ArrayList<>();
        final List<String> runHost = new ArrayList<>();
        String warnMsg = "";
        ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();

        for (String appName : appNames)
        {
          if (appName == null || appName.isEmpty())
          {
            throw new IOException("params error：appName is null");
          }
          if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName))
          {
            throw new IOException(appName + " not install in cluster");
          }
          int appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appName);
          AppRolePO app = null;
          if ((appType & 1) == 1)
          {
            app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
          } else
          {
            app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
          }
          if (app == null)
          {
            throw new IOException("app not exists in app pool:" + appName);
          }
          if (app.isSwarmService && mhost == null)
          {
            throw new IOException("There is currently no docker swarm management master node");
          }

          String user = Convert.toString(params.get("user"), "");
          final long dateTime = System.currentTimeMillis();
          for (String targetHost : hostNames)
          {
            // 先停一下
            if (order.equals("restart")) // restart need stop + start
            {
              String restartCmd = "";
              if (app.appName.equals("installer") || app.appName.equals("keepalvied")
                  || app.appName.equals("docker") || app.appName.equals("haproxy")
                  || app.appName.equals("nump") || app.appName.equals("cayman"))
              {
                restartCmd = "service " + app.appName + " restart";
                if (app.appName.equals("installer"))
                {
                  restartCmd = "service deploy restart";
                  // 先记录日志
                  DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, restartCmd, 0, "");
                }
                final String appBaseCmd = restartCmd;
                final DeployCommand insApp = new DeployCommand("appctl");
                insApp.setAppHosts(appName, targetHost);
                // write delay write log
                if (runInSubProcess)
                {
                  final String finalAppName = appName;
                  final String finalTargetHost = targetHost;
                  LogUtils.info("appBaseCmd=" + restartCmd);
                  insApp.addParams("-ssh", targetHost);
                  insApp.addParams("-cmd", "\"" + restartCmd + "\"");
                  insApp.desc = "exec " + appName + " restart on " + targetHost + " ";
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      if (!finalAppName.equals("installer"))
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 0, "");
                      }
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 1, deployConfig.errorMsg);
                      return "";
                    }
                  };
                } else
                {
                  insApp.command = restartCmd;
                  runHost.add(targetHost);
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      if (!appName.equals("installer"))
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 0, "");
                      }
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 1, insApp.desc);
                      return null;
                    }
                  };
                }
                cmds.add(insApp);
              } else
              {
                String[] appCmds = getAppCtlCmd(master, mhost, app, targetHost, "stop", hostNames);
                if (appCmds != null)
                {
                  String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                      .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                  LogUtils.info("appBaseCmd=" + appBaseCmd);
                  final DeployCommand insApp = new DeployCommand("appctl");
                  insApp.setAppHosts(appName, targetHost);
                  // write delay write log
                  setAppHostManualStatus(master, appName, targetHost, "stop");
                  if (runInSubProcess)
                  {
                    final String finalAppName = appName;
                    final String finalTargetHost = targetHost;
                    insApp.addParams("-ssh", appCmds[1]);
                    insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                    insApp.desc = "exec " + appName + " stop on " + targetHost + " ";
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-stop", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-stop", appBaseCmd, 1, deployConfig.errorMsg);
                        return "";
                      }
                    };
                  } else
                  {
                    insApp.command = appBaseCmd;
                    runHost.add(appCmds[1]);
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-stop", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-stop", appBaseCmd, 1, insApp.desc);
                        return "";
                      }
                    };
                  }
                  cmds.add(insApp);
                }
                // start
                appCmds = getAppCtlCmd(master, mhost, app, targetHost, "start", hostNames);
                if (appCmds != null)
                {
                  final DeployCommand insApp = new DeployCommand("appctl");
                  insApp.setAppHosts(appName, targetHost);
                  String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                      .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                  LogUtils.info("appBaseCmd=" + appBaseCmd);
                  // write delay write log
                  if (runInSubProcess)
                  {
                    final String finalAppName = appName;
                    final String finalTargetHost = targetHost;
                    insApp.addParams("-ssh", appCmds[1]);
                    insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                    insApp.desc = "exec " + appName + " start on " + targetHost + " ";
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, finalAppName, finalTargetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-start", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, finalAppName, finalTargetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-start", appBaseCmd, 1, deployConfig.errorMsg);
                        return "";
                      }
                    };
                  } else
                  {
                    insApp.command = appBaseCmd;
                    runHost.add(appCmds[1]);
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, appName, targetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-start", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, appName, targetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-start", appBaseCmd, 1, insApp.desc);
                        return "";
                      }
                    };
                  }
                  cmds.add(insApp);
                }
              }
            } else
            {
              String[] appCmds = getAppCtlCmd(master, mhost, app, targetHost, order, hostNames);
              if (appCmds != null)
              {
                final DeployCommand insApp = new DeployCommand("appctl");
                insApp.setAppHosts(appName, targetHost);
                String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                    .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                LogUtils.info("appBaseCmd=" + appBaseCmd);
                // write delay write log
                if (runInSubProcess)
                {
                  final String finalAppName = appName;
                  final String finalTargetHost = targetHost;
                  insApp.addParams("-ssh", appCmds[1]);
                  insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                  insApp.desc = "exec " + appName + " " + order + " on " + targetHost + " ";
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 0, "");
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 1, deployConfig.errorMsg);
                      return "";
                    }
                  };
                } else
                {
                  insApp.desc = "";
                  insApp.command = appBaseCmd;
                  runHost.add(appCmds[1]);
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 0, "");
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 1, insApp.desc);
                      return "";
                    }
                  };
                }
                cmds.add(insApp);
              }
            }

            // set app host status flag
            if (order.equals("stop"))
            {
              setAppHostManualStatus(master, appName, targetHost, "stop");
            } else if (order.equals("start"))
            {
              setAppHostManualStatus(master, appName, targetHost, "auto");
            }
          }
        }
        if (runInSubProcess)
        {
          asyncThread = new AsyncDeployThread(cmds);
          asyncThread.setDaemon(true);
          asyncThread.setName("asyncAppCtl");
          asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
          asyncThread.start();
        } else
        {
          asyncThread = new AsyncThread(new AsyncRunnable()
          {
            @Override
            public Object run() throws Throwable
            {
              LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
              // run each command on its host in order
              for (int i = 0; i < cmds.size(); i++)
              {
                DeployCommand currentCmd = cmds.get(i);
                String hostName = runHost.get(i);
                writeDeployLog("api " + currentCmd.apiName + " 调用开始" + currentCmd.desc);
                try
                {
                  if (currentCmd.beforeCall != null)
                  {
                    currentCmd.beforeCall.run();
                  }
                  ClusterConfigPo.HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);
                  int res = DeployExec.sshExecCommand(host, currentCmd.command, null, pushThread);
                  writeDeployLog("api " + currentCmd.apiName + " 调用结束" + currentCmd.desc);
                  currentCmd.desc = "";
                  if (res == 0)
                  {
                    if (currentCmd.afterCall != null)
                    {
                      currentCmd.afterCall.run();
                    }

                  } else
                  {
                    currentCmd.desc = pushThread.getLastMsg();
                    if (currentCmd.failedCall != null)
                    {
                      currentCmd.failedCall.run();
                    }
                  }
                } catch (IOException e)
                {
                  writeDeployLog("api " + currentCmd.apiName + " 调用异常" + currentCmd.desc);
                  if (currentCmd.failedCall != null)
                  {
                    currentCmd.failedCall.run();
                  }
                  throw e;
                }
              }
              return "";
            }
          });
          asyncThread.setDaemon(true);
          asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
          asyncThread.start();
        }
        if (warnMsg.isEmpty())
        {
          return "started background tasks";
        }
        return "started background tasks, warning：" + warnMsg;
      }
    } catch (Throwable e)
    {
      if (needClean)
      {
        unlock();
      }
      throw e;
    } finally
    {
      master.deployExec.close();
    }
  }

  private Object rerunContainer(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    Map<String, Object> params = getBody(request);
    if (params == null)
    {
      params = new HashMap<>();
      String appNames = request.getParameter("appNames");
      if (appNames != null)
      {
        try
        {
          List<String> apps = (List<String>) InstallConstant.objectMapper.readValue(appNames, List.class);
          params.put("appNames", apps);
        } catch (IOException e)
        {
          params.put("appNames", Arrays.asList(appNames.split(",")));
        }
      }
      String appTypes = request.getParameter("appTypes");
      if (appTypes != null)
      {
        try
        {
          List<String> apps = (List<String>) InstallConstant.objectMapper.readValue(appTypes, List.class);
          params.put("appTypes", apps);
        } catch (IOException e)
        {
          params.put("appTypes", Arrays.asList(appTypes.split(",")));
        }
      }
      params.put("force", request.getParameter("force"));
    }
    List<String> appName = (List<String>) params.get("appNames");
    List<String> appTypes = (List<String>) params.get("appTypes");
    boolean force = Convert.toBool(params.get("force"), false);
    if (appName == null)
    {
      if (!force)
      {
        throw new ParamsException("params error:appNames is null");
      }
      appName = getDockerApps(master);
    }
    final List<String> appNames = appName;
    checkRunning();
    initDeployCmd();
    try
    {
      int appType = 0;
      if (appTypes == null || appTypes.isEmpty())
      {
        appType = 7;
      } else
      {
        if (appTypes.contains(DeployAppsZkTracker.AppType.DockerService))
        {
          appType |= 2;
        }
        if (appTypes.contains(DeployAppsZkTracker.AppType.SwarmService))
        {
          appType |= 4;
        }
      }
      final int rerunAppType = appType;
      lock();
      asyncThread = new AsyncThread(new AsyncRunnable()
      {
        @Override
        public Object run() throws IOException
        {
          LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
          rerunContainer(master, appNames, rerunAppType, pushThread);
          return "rerun " + appNames + " success";
        }
      });
      asyncThread.setDaemon(true).setName("asyncTask");
      asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
      asyncThread.start();
    } catch (Throwable e)
    {
      unlock();
      throw e;
    }
    return "begin rerun container for " + appNames;
  }

  public static void rerunContainer(DaemonMaster master, String apps, int appType, LogBufferPush pushThread) throws IOException
  {

    List<String> appNames = new ArrayList<>();
    if ("all".equals(apps))
    {
      appNames.addAll(getDockerApps(master));
    } else
    {
      appNames.addAll(Arrays.asList(apps.split(",")));
    }
    rerunContainer(master, appNames, appType, pushThread);
  }


    public static void rerunContainer(DaemonMaster master, List<String> appNames, final int appType,
            LogBufferPush pushThread) throws IOException {
        Map<String, SshClient> sshClient = new HashMap<String, SshClient>();
        try {
            for (String appName : appNames) {
                if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)) {
                    writeDeployLog(pushThread, appName + " not installed ");
                    continue; // app not a install,not rerun container
                }
                AppRolePO app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
                if (app == null) {
                    app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
                }
                if (DeployAppsZkTracker.AppType.HostService.equals(app.appType)) {
                    writeDeployLog(pushThread, appName + " is hostService skiped ");
                    continue; // app not a container service
                }
                List<HostPO> appHosts = master.zkClusterNodeTracker.getHostPos(app.hosts);
                if (appHosts == null || appHosts.isEmpty()) {
                    continue;
                }
                UserPO user = null;
                for (UserPO _user : master.deployExec.clusterConfig.clusterUsers) {
                    if (_user.user.equals(app.installUser)) {
                        user = _user;
                        break;
                    }
                }
                final long dateTime = System.currentTimeMillis();
                if (DeployAppsZkTracker.AppType.DockerService.equals(app.appType) && (appType & 2) == 2) {
                    HostPO fhost = appHosts.get(0);

                    String sshCmd = "ls ${APP_BASE}/install/" + app.appName + "/" + app.appName + "-*"
                            + app.version + "-run.sh";
                    String resStr = DeployExec.sshHostExecCommand(fhost, sshCmd, sshClient, pushThread);
                    if (resStr == null || resStr.isEmpty()) {
                        continue;
                    }
                    String[] runs = resStr.split("\n");
                    boolean needRerun = false;
                    for (String run : runs) {
                        int r = DeployExec.sshExecCommand(fhost,
                                "cat " + run + " |grep '\\--net=host'|grep 'docker run'", sshClient, pushThread);
                        if (r != 0) {
                            needRerun = true;
                            break;
                        }
                    }
                    if (!needRerun) {
                        continue; // skip hostNet app
                    }

                    Map<String, Object> hostAttr = master.zkDaemonNodesTracker.deployHosts.get(fhost.hostName);
                    String netmode = SysConfig.getMapValue(hostAttr,
                            "ContainerInspect." + appName + "-" + fhost.hostName
                                    + ".HostConfig.NetworkMode",
                            "bridge");
                    if ("host".equalsIgnoreCase(netmode)) {
                        continue; // skip hostNet app
                    }

                    for (HostPO host : appHosts) {
                        String dockerPs = "docker ps -a|grep " + app.appName + "|grep " + host.hostName
                                + " | awk '{print $NF}'";
                        resStr = DeployExec.sshHostExecCommand(host, dockerPs, sshClient, pushThread);
                        String[] dockerCons = resStr.split("\n");
                        for (String dconName : dockerCons) {
                            String rmCmd = "docker rm -f " + dconName;
                            if (app.isHoldRootSudo) {
                                rmCmd = "sudo -i " + rmCmd;
                            }
                            writeDeployLog(pushThread, host.hostName + ":" + rmCmd);
                            DeployExec.sshExecCommand(host, user, rmCmd, sshClient, pushThread);
                        }
                        for (String run : runs) {
                            {
                                String sshCmd1;
                                if (app.isHoldRootSudo) {
                                    sshCmd1 = "sudo -i " + run;
                                } else {
                                    sshCmd1 = run;
                                }
                                int res = 1;
                                final StringBuilder sb = new StringBuilder();
                                try {
                                    writeDeployLog(pushThread, host.hostName + ":" + sshCmd1);
                                    res = DeployExec.sshExecCommand(host, user, sshCmd1, sshClient, pushThread, false,
                                            new SshClientExec() {
                                                @Override
                                                public void call(String tr) throws IOException {
                                                    sb.setLength(0);
                                                    sb.append(tr);
                                                    tr = tr + "\n";
                                                    if (pushThread != null) {
                                                        DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
                                                    } else {
                                                        LogUtils.info(tr);
                                                    }
                                                }
                                            });
                                } finally {
                                    DeployExec.writeOrderLog(dateTime, "system", host.hostName, appName, "rerun",
                                            sshCmd1, res, sb.toString());
                                }
                            }
                        }
                    }
                } else if (DeployAppsZkTracker.AppType.SwarmService.equals(app.appType) && (appType & 4) == 4) {
                    HostPO host = master.zkDaemonNodesTracker.getManagerHost();
                    if (host == null) {
                        throw new IOException("no swarm manager host");
                    }
                    DeployExec.sshExecCommand(host, "docker service rm " + app.appName, sshClient, pushThread);
                    String sshCmd = "${APP_BASE}/install/" + app.appName + "/" + app.appName + "-"
                            + app.version + "-run.sh";
                    if (app.isHoldRootSudo) {
                        sshCmd = "sudo -i " + sshCmd;
                    }
                    int res = 1;
                    final StringBuilder sb = new StringBuilder();
                    try {
                        writeDeployLog(pushThread, host.hostName + ":" + sshCmd);
                        res = DeployExec.sshExecCommand(host, user, sshCmd, sshClient, pushThread, false,
                                new SshClientExec() {
                                    @Override
                                    public void call(String tr) throws IOException {
                                        sb.setLength(0);
                                        sb.append(tr);
                                        tr = tr + "\n";
                                        if (pushThread != null) {
                                            DeployServlet.writeDeployLog(pushThread, host.hostName + ":" + tr);
                                        } else {
                                            LogUtils.info(tr);
                                        }
                                    }
                                });
                    } finally {
                        DeployExec.writeOrderLog(dateTime, "system", host.hostName, appName, "rerun", sshCmd, res,
                                sb.toString());
                    }
                }
            }
        } finally {
            for (String hostName : sshClient.keySet()) {
                sshClient.get(hostName).close();
            }
            sshClient.clear();
        }
    }

    public static List<String> getDockerApps(DaemonMaster master) {
        List<String> appNames = new ArrayList<String>(master.deployExec.clusterConfig.userAppClusterRoleTypeMaps
                .keySet());
        appNames.remove("zookeeper");
        appNames.remove("docker");
        appNames.remove("keepalived");
        appNames.remove("haproxy");
        appNames.remove("nump");
        appNames.remove("installer");

        return appNames;
    }

    public static void rerunContainer(DaemonMaster master, List<HostPO> addHostList, LogBufferPush pushThread)
            throws IOException {
        List<String> appNames = getDockerApps(master);
        rerunContainer(master, appNames, 7, pushThread); // dockerApps
    }

    public String unInstallApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String cmd = request.getParameter("uninstallApp");
            if (cmd != null) {
                List<String> apps = InstallConstant.objectMapper.readValue(cmd, List.class);
                params.put("uninstallApp", apps);
            }

            String hostList = request.getParameter("hostList");
            if (hostList != null) {
                try {
                    List<String> hosts = InstallConstant.objectMapper.readValue(hostList, List.class);
                    params.put("hostList", hosts);
                } catch (IOException e) {
                    params.put("hostList", Arrays.asList(hostList.split(",")));
                }
            }
        }
        return unInstallApp(params);
    }

    public String unInstallApp(Map<String, Object> params) throws IOException {
        final List<String> insApps = (List<String>) params.get("uninstallApp");
        if (insApps == null || insApps.isEmpty()) {
            throw new ParamsException("params error");
        }
        final List<String> hosts = (List<String>) params.get("hostList");
        if (hosts == null || hosts.isEmpty()) {
            throw new ParamsException("params error");
        }

        checkRunning();
        boolean needClean = false;
        initDeployCmd();
        try {
            synchronized (mutex) {
                if (asyncThread != null) {
                    throw new InstallException("exists a running background thread");
                }
                for (String hostName : hosts) {
                    if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName)) {
                        throw new ParamsException("host not exists：" + hostName);
                    }
                }
                for (String appName : insApps) {
                    if (appName == null
                            || (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName)
                                    && !master.deployExec.clusterConfig.configAppRoleMaps.containsKey(appName))) {
                        throw new ParamsException("app not exists：" + appName);
                    }
                }
                lock();
                needClean = true;
                final List<DeployCommand> cmds = new ArrayList<DeployCommand>();
                final DeployCommand insApp = new DeployCommand("uninstallApp");
                Map<String, List<String>> appHosts = new HashMap<String, List<String>>();
                for (String appName : insApps) {
                    appHosts.put(appName, new ArrayList<String>(hosts));
                }
                insApp.setAppHosts(appHosts);
                insApp.command += " -uninstall " + StringUtils.join(",", insApps);
                insApp.command += " -host " + StringUtils.join(",", hosts);
                insApp.command += " -force ";
                insApp.desc = "uninstall " + insApps + " on " + hosts;
                final String user = Convert.toString(params.get("user"), "");
                final long dateTime = System.currentTimeMillis();
                insApp.afterCall = new AsyncRunnable() {
                    @Override
                    public Object run() throws IOException {
                        master.zkAppsTracker.refreshAppConfigZkTracker(insApps);
                        for (String appName : insApps) {
                            for (String hostName : hosts) {
                                DeployExec.writeOrderLog(dateTime, user, hostName, appName, "uninstall",
                                        insApp.command, 0, "");
                            }
                        }
                        return "refresh ConfigZkTracker success";
                    }
                };
                insApp.failedCall = new AsyncRunnable() {
                    @Override
                    public Object run() throws IOException {
                        for (String appName : insApps) {
                            for (String hostName : hosts) {
                                DeployExec.writeOrderLog(dateTime, user, hostName, appName, "uninstall",
                                        insApp.command, 1, deployConfig.errorMsg);
                            }
                        }
                        return "";
                    }
                };

                cmds.add(insApp);

                asyncThread = new AsyncDeployThread(cmds);
                asyncThread.lockElastic = true;
                asyncThread.setDaemon(true).setName("asyncAppUninstall");
                asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
                asyncThread.start();
                return "started background tasks";
            }
        } catch (Throwable e) {
            if (needClean) unlock();
            throw e;
        } finally {
            master.deployExec.close();
        }
    }

    public Object getStatus(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("locked", lockStarted);
        LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
        status.put("asyncTaskLogLock", !DeployLogsWebSocket.isEnd(pushThread));
        status.put("deployStatus", deployConfig.deployStatus);
        if (deployConfig.currentCmd != null) {
            status.put("deployTask", deployConfig.currentCmd.apiName + ":" + deployConfig.currentCmd.command);
            status.put("deployActiveTime", DateUtils.format(new Date(deployConfig.activeTime)));
        }
        status.put("isKilled", deployConfig.killed);
        status.put("errorMsg", deployConfig.errorMsg);
        status.put("maxTryTimes", deployConfig.maxTryTimes);
        status.put("inactiveTimeMs", deployConfig.inactiveTimeMs);
        return status;
    }

    public Object setDeployParams(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String inactiveTimeMs = request.getParameter("inactiveTimeMs");
            if (inactiveTimeMs != null) {
                params.put("inactiveTimeMs", inactiveTimeMs);
            }
            String maxTryTimes = request.getParameter("maxTryTimes");
            if (maxTryTimes != null) {
                params.put("maxTryTimes", maxTryTimes);
            }
        }
        if (params.containsKey("maxTryTimes")) {
            deployConfig.maxTryTimes = Convert.toInt(params.get("maxTryTimes"), deployConfig.maxTryTimes);
        }
        if (params.containsKey("inactiveTimeMs")) {
            deployConfig.inactiveTimeMs = Convert.toLong(params.get("inactiveTimeMs"), deployConfig.inactiveTimeMs);
        }
        return "set success";
    }

    private Object setLBService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Map<String, Object> params = this.getBody(request);
        LogUtils.info("params=" + params);
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        List<String> appNames = (List<String>) SysConfig.getMapValue(params, "appNames");
        LoadBalanceService.checkParams(params);

        UserAppRolePO haApp = master.deployExec.clusterConfig.configAppRoleMaps.get("haproxy");
        if (haApp.hosts == null || haApp.hosts.isEmpty()) {
            throw new IOException("haproxy not installed");
        }
        try {
            lock();
            asyncThread = new AsyncThread(new AsyncRunnable() {
                @Override
                public Object run() throws IOException {
                    LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                    LoadBalanceService.configHaproxyService(master, null, params, pushThread, false);
                    return "config haproxy service success";
                }
            });
            asyncThread.setDaemon(true).setName("asyncTask");
            asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
            asyncThread.start();
            return "beging build haproxy service for " + lbName + " with " + appNames;
        } catch (Throwable e) {
            unlock();
            throw e;
        }
    }

    private Object getLbServiceConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String lbName = request.getParameter("lbName");
            if (lbName != null) {
                params.put("lbName", lbName);
            }
        }
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        Map<String, Object> lnConfs = new HashMap<String, Object>();
        if (!lbName.trim().isEmpty()) {
            lnConfs.put(lbName, master.zkLoadBalanceTracker.loadBalanceConfig.get(lbName));
            return lnConfs;
        } else {
            return master.zkLoadBalanceTracker.loadBalanceConfig;
        }
    }

    private Object getLbServiceStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = this.getBody(request);
        if (params == null) {
            params = new HashMap<String, Object>();
            String lbName = request.getParameter("lbName");
            if (lbName != null) {
                params.put("lbName", lbName);
            }
        }
        final String lbName = SysConfig.getMapValue(params, "lbName", "");
        return getLbServiceStatus(master, lbName);
    }

    public static Object getLbServiceStatus(DaemonMaster master, String lbName) throws IOException {
        List<String> lbNames = new ArrayList<String>();
        if (!lbName.trim().isEmpty()) {
            lbNames.add(lbName);
        } else {
            lbNames = new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
        }
        Map<String, Map<String, Object>> resStatus = new HashMap<String, Map<String, Object>>();
        for (String _lbName : lbNames) {
            Map<String, Object> status = new HashMap<String, Object>();
            resStatus.put(_lbName, status);
            if (!master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(_lbName)) {
                throw new IOException("不存在负载均衡服务：" + _lbName);
            }
            String bindHaName = SysConfig.getMapValue(
                    master.zkLoadBalanceTracker.loadBalanceConfig.get(_lbName), "bindHaName",
                    "haproxy");
            UserAppRolePO _haApp = master.deployExec.clusterConfig.configAppRoleMaps.get(bindHaName);
            List<String> haHosts = _haApp.hosts;
            for (String host : haHosts) {
                Object data = null;
                String hostLbPath = ZkConstant.LOAD_BALANCE + "/status/" + _lbName + "/" + host;
                if (JsonZkSerializer.exists(hostLbPath)) {
                    data = JsonZkSerializer.readData(hostLbPath);
                    if (data != null) {
                        data = JsonZkSerializer.deserialize(data.toString(), Map.class, 2);
                    }
                }
                status.put(host, data);
            }
        }
        return resStatus;
    }

    private Object getLbServiceList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ArrayList<String>(master.zkLoadBalanceTracker.loadBalanceConfig.keySet());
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


        appConf.put("imageFile", imageName + '/' + imageName + '-' + version + ".tar.gz");
        writeDeployLog("beging process image file and upload to registry " + registryUrl);
        return buildInstallPackage(appName, appType, appConf, new AsyncRunnable() {
            @Override
            public Object run() throws IOException {
                LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
                String appSrcDir= master.deployExec.clusterConfig.appInstallSrcPath;
                Object str = RegistryManager.downImageFromRegistry(master, params, pushThread);
                writeDeployLog("res=" + str);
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


    static Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");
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


	public static class DeployTaskConfig {
		public String deployStatus = "none";
		/**
		 * appName host
		 */
		public Map<String, List<String>> deployCtlAppNames = new HashMap<>();
		public DeployCommand currentCmd;
		// 30 分钟不活跃自动杀掉部署进程
		public long inactiveTimeMs = 1800000;
		public String errorMsg = null;
		public int maxTryTimes = 1;
		public boolean killed = false;
		public String logFile = null;
		public OutputStream out = null;
		public Process proc = null;
		public long activeTime = 0;
	}

	public static final DeployTaskConfig deployConfig = new DeployTaskConfig();


	public static class AsyncThread extends HasThread {
		AsyncRunnable thread;

		AsyncRunnable beforeCall;

		AsyncRunnable afterCall;

		AsyncRunnable failedCall;

		boolean lockElastic = true;

		Map<String, List<String>> appNames;

		AsyncThread(AsyncRunnable thread) {
			this(thread, null);
		}

		AsyncThread(AsyncRunnable thread, Map<String, List<String>> appNames) {
			this.thread = thread;
			if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
				if (deployListener == null) {
					deployListener = new DeployThreadListener();
				}
			}
			this.appNames = appNames;
		}

		public void run() {
			boolean locked = ServiceReqHandler.lockStarted;
			try {
				getConfig().errorMsg = null;
				if (lockElastic) {
					SysConfig.lockElastic = true;
				}
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					initDeployLog(getLogPush(), true);
					deployListener.start();
				}
				DeployLogsWebSocket.startPush(getLogPush());
				getConfig().deployStatus = "starting";
				writeDeployLog(getLogPush(), "################beging background task###################");
				getConfig().currentCmd = null;
				getConfig().activeTime = System.currentTimeMillis();
				getConfig().deployStatus = "running";
				getConfig().deployCtlAppNames.clear();
				if (appNames != null) {
					getConfig().deployCtlAppNames.putAll(appNames);
				}
				if (beforeCall != null) {
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
					writeDeployLog(beforeCall.run() + "");
					writeDeployLog(getLogPush(), "################end beforeCall task###################");
				}
				Object res = thread.run();
				writeDeployLog(getLogPush(), "AsyncThread res=" + res);
				writeDeployLog(getLogPush(), "################end###################\n\n");
				if (afterCall != null) {
					writeDeployLog(getLogPush(), "################beging afterCall task###################");
					afterCall.run();
					writeDeployLog(getLogPush(), "################end afterCall task###################");
				}
				getConfig().deployStatus = "deploySuccess";
				return;
			} catch (Throwable e) {
				writeDeployLog(getLogPush(), "deploy error:" + StringUtils.printStackTrace(e));
				if (getConfig().errorMsg == null)
					getConfig().errorMsg = e.getMessage();
				if (failedCall != null) {
					try {
						writeDeployLog(getLogPush(), "################beging failedCall task###################");
						failedCall.run();
					} catch (Throwable e1) {
						LogUtils.error("failedCall error:", e1);
					}
					writeDeployLog(getLogPush(), "################end failedCall task###################");
				}
				writeDeployLog(getLogPush(), "##############error end###################\n\n");
				getConfig().deployStatus = "deployError";
			} finally {
				if (locked) {
					lockStarted = false;
				}
				DeployLogsWebSocket.endPush(getLogPush());
				closeInstallLog(getLogPush());
				stopDeployThreadListener();
				synchronized (mutex) {
					if (lockElastic) {
						SysConfig.lockElastic = false;
					}
					asyncThread = null;
				}
			}
		}

		public void close() {
			DeployServlet.stopDeployThreadListener();
			if (getConfig().proc != null) {
				getConfig().proc.destroy();
				getConfig().proc = null;
			}
		}

		public LogBufferPush getLogPush() {
			return DeployLogsWebSocket.getPushThread();
		}

		public DeployTaskConfig getConfig() {
			return deployConfig;
		}

	}

	public static class AsyncDeployThread extends AsyncThread {

		Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");

		final List<DeployCommand> commands;

		AsyncDeployThread(List<DeployCommand> commands) {
			super((AsyncRunnable) null);
			this.commands = commands;
			if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
				if (deployListener == null) {
					deployListener = new DeployThreadListener();
				}
			}
		}

		boolean runCmd() throws Exception {
			getConfig().deployStatus = "running";
			getConfig().deployCtlAppNames.clear();
			if (getConfig().currentCmd.appHosts != null && !getConfig().currentCmd.appHosts.isEmpty()) {
				getConfig().deployCtlAppNames.putAll(getConfig().currentCmd.appHosts);
			}
			int reTryTimes = 0;

			List<String> m = new ArrayList<>();

			for (String string : getConfig().currentCmd.command.replaceAll("  ", " ").split(" ")) {
				m.add(string);
			}
			m.addAll(getConfig().currentCmd.params);

			if (SysConfig.isDebug && getConfig().currentCmd.command.startsWith(deployBaseCmd)) {
				m.add("-d");
			}
			// 运行命令
			while (reTryTimes < getConfig().maxTryTimes) {
				reTryTimes++;
				if (reTryTimes > 1) {
					writeDeployLog(getLogPush(), "################beging retry run###################");
					writeDeployLog(getLogPush(), "cmd:" + getConfig().currentCmd);
				} else {
					writeDeployLog(getLogPush(), "################beging run###################");

					writeDeployLog(getLogPush(), "cmd: " + getConfig().currentCmd);
				}
				getConfig().errorMsg = null;
				ProcessBuilder pb = new ProcessBuilder(m);
				String home = SysConfig.getInstallHome();
				pb.directory(new File(home));
				pb.environment().remove("DEBUG");
				pb.redirectErrorStream(true);
				getConfig().activeTime = System.currentTimeMillis();
				getConfig().proc = pb.start();
				BufferedInputStream in = null;
				BufferedReader br = null;
				try {
					String s;

					in = new BufferedInputStream(getConfig().proc.getInputStream());

					br = new BufferedReader(new InputStreamReader(in));
					String lastMsg = "";
					String errorList = "";
					while ((s = br.readLine()) != null) {
						s = s.trim();
						if (s.equals("")) {
							continue;
						}
						getConfig().activeTime = System.currentTimeMillis();
						Matcher m1 = logMach.matcher(s);
						if (m1.matches()) {
							lastMsg = m1.group(4).trim();
							writeDeployLog(getLogPush(), "deployExecLog: " + m1.group(4));
						} else {
							lastMsg = s.trim();
							writeDeployLog(getLogPush(), "deployExecLog: " + s);
						}

						if (lastMsg.indexOf("java.io.IOException:") >= 0) {
							lastMsg = lastMsg.replaceAll("java.io.IOException: java.io.IOException:",
									"java.io.IOException:")
									.replaceAll("java.io.IOException: java.io.IOException:", "java.io.IOException:");
							lastMsg = lastMsg.replace("Caused by:", "");
							errorList = lastMsg;
						}
						if (getConfig().killed) {
							try {
								getConfig().proc.destroy();
							} catch (Throwable e) {
							}
							getConfig().deployStatus = "deployKilled";
							throw new IOException("deployLogKilled");
						}
					}
					int res = getConfig().proc.waitFor();
					if (res == 0) {
						writeDeployLog(getLogPush(), "deploy exec success:" + getConfig().currentCmd);
						writeDeployLog(getLogPush(), "################end###################");
						try {
							getConfig().proc.destroy();
						} catch (Throwable e) {
						}
						getConfig().proc = null;
						return true;
					} else {
						if (reTryTimes < getConfig().maxTryTimes) {
							writeDeployLog(getLogPush(),
									"deploy error:" + (errorList.isEmpty() ? getConfig().currentCmd : errorList));
							try {
								getConfig().proc.destroy();
							} catch (Throwable e) {
							}

							writeDeployLog(getLogPush(), "################error retry next###################");
							continue;
						}

						if (getConfig().errorMsg == null) {
							getConfig().deployStatus = "deployError";
							getConfig().errorMsg = "deploy error:"
									+ (errorList.isEmpty() ? getConfig().currentCmd : errorList);
						}
						writeDeployLog(getConfig().errorMsg);
						try {
							getConfig().proc.destroy();
						} catch (Throwable e) {
						}
						throw new IOException(
								"deploy error:" + (errorList.isEmpty() ? getConfig().currentCmd : errorList));
					}
				} catch (Exception e) {
					if (reTryTimes < getConfig().maxTryTimes && !getConfig().killed) {
						writeDeployLog(getLogPush(), "################error retry next###################");
						continue;
					}
					if (getConfig().errorMsg == null) {
						getConfig().errorMsg = e.getMessage();
					}
					writeDeployLog(getLogPush(), "################error end###################");
					throw e;
				} finally {
					br.close();
					in.close();
					if (getConfig().proc != null) {
						getConfig().proc.destroy();
						getConfig().proc = null;
					}
				}

			}
			writeDeployLog(getLogPush(), "################error end########unkown error###########");
			throw new IOException("deploy unkown error:" + getConfig().currentCmd);
		}

		public void run() {
			boolean locked = ServiceReqHandler.lockStarted;
			try {
				getConfig().errorMsg = null;
				if (lockElastic) {
					SysConfig.lockElastic = true;
				}
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					deployListener.start();
					initDeployLog(getLogPush(), true);
				}
				DeployLogsWebSocket.startPush(getLogPush());
				getConfig().deployStatus = "starting";
				writeDeployLog(getLogPush(), "################beging background task###################");
				getConfig().activeTime = System.currentTimeMillis();
				if (beforeCall != null) {
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
					writeDeployLog(beforeCall.run() + "");
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
				}
				for (DeployCommand cmd : commands) {
					getConfig().currentCmd = cmd;
					writeDeployLog(getLogPush(),
							"api " + getConfig().currentCmd.apiName + " 调用开始" + getConfig().currentCmd.desc);
					if (getConfig().currentCmd.beforeCall != null) {
						writeDeployLog(getLogPush(), "################beging sub beforeCall task###################");
						getConfig().currentCmd.beforeCall.run();
						writeDeployLog(getLogPush(), "################end sub beforeCall task###################");
					}
					try {
						runCmd();
						writeDeployLog(getLogPush(),
								"api " + getConfig().currentCmd.apiName + " 调用结束" + getConfig().currentCmd.desc);
						if (getConfig().currentCmd.afterCall != null) {
							writeDeployLog(getLogPush(),
									"################beging sub afterCall task###################");
							getConfig().currentCmd.afterCall.run();
							writeDeployLog(getLogPush(), "################end sub afterCall task###################");
						}
					} catch (IOException e) {
						writeDeployLog(getLogPush(),
								"api " + getConfig().currentCmd.apiName + " 调用异常" + getConfig().currentCmd.desc);
						if (getConfig().currentCmd.failedCall != null) {
							writeDeployLog(getLogPush(),
									"################beging sub failedCall task###################");
							getConfig().currentCmd.failedCall.run();
							writeDeployLog(getLogPush(), "################end sub failedCall task###################");
						}
						throw e;
					}
				}
				writeDeployLog(getLogPush(), "api " + getConfig().currentCmd.apiName + " 所有命令调用正常结束");
				writeDeployLog(getLogPush(), "##############end###################\n\n");
				if (afterCall != null) {
					writeDeployLog(getLogPush(), "################beging afterCall task###################");
					afterCall.run();
					writeDeployLog(getLogPush(), "################end afterCall task###################");
				}
				getConfig().deployStatus = "deploySuccess";
				return;
			} catch (Throwable e) {
				writeDeployLog(getLogPush(), "deploy error:" + StringUtils.printStackTrace(e));
				if (failedCall != null) {
					try {
						writeDeployLog(getLogPush(), "################beging failedCall task###################");
						failedCall.run();
					} catch (Throwable e1) {
						LogUtils.error("failedCall error:", e1);
					}
					writeDeployLog(getLogPush(), "################end failedCall task###################");
				}
				if (getConfig().errorMsg == null)
					getConfig().errorMsg = e.getMessage();
				writeDeployLog(getLogPush(), "##############error end###################\n\n");
				getConfig().deployStatus = "deployError";
			} finally {
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					if (locked) {
						lockStarted = false;
					}
					lockStarted = false;
					DeployServlet.stopDeployThreadListener();
				}
				DeployLogsWebSocket.endPush(getLogPush());
				closeInstallLog(getLogPush());
				synchronized (mutex) {
					if (lockElastic) {
						SysConfig.lockElastic = false;
					}
					asyncThread = null;
				}
			}
		}
	}

	static DeployThreadListener deployListener = null;

	public static void stopDeployThreadListener() {
		try {
			if (deployListener != null) {
				deployListener.interrupt();
			}
		} catch (Throwable e) {
		} finally {
			deployListener = null;
		}
	}

	public static class DeployThreadListener extends HasThread {
		public void run() {
			deployConfig.killed = false;
			deployConfig.activeTime = System.currentTimeMillis();
			while (lockStarted && !deployConfig.killed) {
				long _activeTime = System.currentTimeMillis();
				try {
					if (_activeTime - deployConfig.activeTime > deployConfig.inactiveTimeMs) {
						deployConfig.activeTime = System.currentTimeMillis();
						writeDeployLog("deploy process dead  kill it ");
						try {
							deployConfig.proc.destroy();
						} catch (Throwable e) {
						}
						stopDeployThread();
					}
				} catch (Throwable e) {
				} finally {
					try {
						Thread.sleep(5000);
					} catch (Throwable e) {
					}
				}

			}
		}
	}

	public static void initDeployLog(final LogBufferPush pushThread) {
		initDeployLog(pushThread, false);
	}


	public static void initDeployLog(LogBufferPush pushThread, boolean newFile) {
		try {
			if (pushThread.getTaskConfig().logFile == null) {
				String webappDir = SysConfig.getWebAppDir();
				if (webappDir.startsWith("file:/")){
					// strip "file:" but keep the leading slash of the path
					webappDir = webappDir.substring(5);
				}
				if (!webappDir.endsWith("/") && !webappDir.endsWith("\\")) {
					webappDir += File.separator;
				}
				pushThread.getTaskConfig().logFile = webappDir + "deploy.log";
				LogUtils.info("installLogFile=" + pushThread.getTaskConfig().logFile);
			}

			if (newFile) {
				closeInstallLog(pushThread);
				new File(pushThread.getTaskConfig().logFile).delete();
			}
			if (pushThread.getTaskConfig().out == null) {
				pushThread.getTaskConfig().out = new FileOutputStream(pushThread.getTaskConfig().logFile, true);
				pushThread.getTaskConfig().out.write("\n\n\n\n\n".getBytes());
			}
		} catch (Exception e) {

		}
	}

	public static String stopDeployThread() {
		try {
			lockStarted = false;
			deployConfig.killed = true;
			synchronized (mutex) {
				if (asyncThread != null) {
					asyncThread.close();
					asyncThread.interrupt();
				}
				asyncThread = null;
			}
		} catch (Throwable e) {
			writeDeployLog("kill  deploy process ");
			LogUtils.warn(LangConfig.getMsg("结束子线程", 4), e);
		}finally {
			lockStarted = false;
		}
		deployConfig.deployStatus = "deployKilled";
		return deployConfig.deployStatus;
	}

	public static void writeDeployLog(String msg) {
		DeployServlet.writeDeployLog(DeployLogsWebSocket.getPushThread(), msg);
	}

	public static void writeDeployLog(LogBufferPush pushThread, String msg) {
		DeployServlet.initDeployLog(pushThread);
		try {

			DeployLogsWebSocket.pushMessage(pushThread, msg);

			if (pushThread != null && pushThread instanceof LogBufferPush) {
				pushThread.getTaskConfig().out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
				pushThread.getTaskConfig().out.write(" ".getBytes());
				pushThread.getTaskConfig().out.write(msg.getBytes());
				pushThread.getTaskConfig().out.write("\n".getBytes());
			}
		} catch (Throwable e) {

			DeployServlet.closeInstallLog(pushThread);
		}
	}
	
	public static void writeDeployLog(LogBufferPush pushThread, String logContent, Throwable t) {
		DeployServlet.initDeployLog(pushThread);
		try {
			logContent += StringUtils.printStackTrace(t).replaceAll("\\n", "              \n");
			DeployLogsWebSocket.pushMessage(pushThread, logContent);
			pushThread.getTaskConfig().out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
			pushThread.getTaskConfig().out.write(" ".getBytes());
			pushThread.getTaskConfig().out.write(logContent.getBytes());
			pushThread.getTaskConfig().out.write("\n".getBytes());
		} catch (Throwable e) {
			DeployServlet.closeInstallLog(pushThread);
		}
	}

	public static void closeInstallLog(LogBufferPush pushThread) {
		try {
			if (pushThread.getTaskConfig().out != null) {
				pushThread.getTaskConfig().out.close();
			}
		} catch (Throwable e) {

		}
		pushThread.getTaskConfig().out = null;
	}

}
