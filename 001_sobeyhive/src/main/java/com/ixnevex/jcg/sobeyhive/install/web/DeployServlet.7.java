package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.ClusterConfigPoZkSerializer;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkg.BuildInstallPackage;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerPolicyInterface;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {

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
	

}
