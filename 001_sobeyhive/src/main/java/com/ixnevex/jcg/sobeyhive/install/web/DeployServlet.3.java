package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {

	public static class DeployTaskConfig {
		public String deployStatus = "none";
		public Map<String, List<String>> deployCtlAppNames = new HashMap<String, List<String>>();
		public DeployCommand currentCmd;
		public long inactiveTimeMs = 1800*1000;
		public String errorMsg = null;
		public int maxTryTimes = 1;
		public boolean killed  = false;
		public String logFile = null;
		public java.io.OutputStream out = null;
		public Process proc = null;
		public long activeTime = 0;
	}

    public static interface AsyncTask {
    	public DeployTaskConfig getTaskConfig();
    }

    public static interface AsyncRunnable {
        public Object run() throws Throwable;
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
	}
	 
}
