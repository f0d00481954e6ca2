package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployNodes;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.ssh.ClusterSshConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler{

	static AsyncThread asyncThread = null;
	static Object mutex = new Object();
	
	public static final DeployTaskConfig deployConfig = new DeployTaskConfig();
	
	public static interface  AsyncRunnable {
		public Object run() throws Throwable ;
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

}
