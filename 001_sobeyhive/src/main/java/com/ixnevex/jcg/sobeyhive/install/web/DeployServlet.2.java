package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.lb.HaproxyUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.support.utils.Convert;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("rawtypes")
public class DeployServlet extends ServiceReqHandler {

	final String parPath;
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

}
