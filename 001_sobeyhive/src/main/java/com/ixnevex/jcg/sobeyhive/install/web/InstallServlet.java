/*
 * Runs and tracks cluster application installs, driven by HTTP requests whose URI is matched
 * against a fixed prefix. startInstall resets shared state, reloads the user config, builds one
 * install command per requested app and runs InstallExec checks. It then starts an InstallThread,
 * which runs each command as a child process in cluster order, and a listener thread, which
 * restarts that thread when the child stays silent too long. Progress, status and the current
 * process live in static fields that the HTTP handlers, both threads and stopInstall share. Apps
 * that succeed are saved to install.cache so later runs skip them unless forced, and log lines go
 * both to install.log and to DeployLogsWebSocket.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployCheck;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.IFileTransfer;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Request handler whose instance holds only the URL prefix; nearly all install state is static, so
 * every handler call and both worker threads see the same values.
 */
public class InstallServlet extends ServiceReqHandler {
	

	private static final long serialVersionUID = 5055366750290586154L;

	/**
	 * Replaced by reSetConfig and again by the config InstallExec returns; reSetConfig and
	 * InstallThread.run also use it as their lock object.
	 */
	public static ClusterConfigPo clusterConfig = new ClusterConfigPo();

	/**
	 * Sub-handlers keyed by full request URI, consulted only after the built-in routes fail to
	 * match.
	 */
	private Map<String, ServiceReqHandler> servletMap = new HashMap<String, ServiceReqHandler>();
	
	/**
	 * Prefix joined directly to route names, so a prefix of "/install/" gives routes such as
	 * "/install/start".
	 */
	final String parPath ;

	public void init(DaemonMaster master, final String path) {
	}

	/**
	 * The response timeout can be overridden by the system config key; otherwise it keeps the
	 * 20-minute default.
	 */
	public InstallServlet( DaemonMaster master, String path) {
		this.parPath = path ;
		this.master = master;
		installProcessResponseTime = SysConfig.getLong("install.process.response.maxtime",installProcessResponseTime) ;
		init(master, path);
	}
	/**
	 * Builds a fresh ClusterConfigPo and fills it from the user config file; it throws IOException
	 * when that path is missing or is not a regular file.
	 */
	public static void reSetConfig() throws IOException {		
			synchronized (clusterConfig) {
				clusterConfig = new ClusterConfigPo(false);
				new AppConfig();
				String configFileName = SysConfig.getConfigFile();
				File cfgFile = new File(configFileName);
				if(!cfgFile.exists()||!cfgFile.isFile()){
					throw new IOException(LangConfig.getMsg("用户配置模板文件不存在:",1)+configFileName) ;
				}				
				AppConfig.readClusterConfig(clusterConfig, configFileName);				
			}	
	}

	@Override
	public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = request.getRequestURI();
		if (path.equals(parPath + "progress")) {
			return getProgress(request, response);
		} else if (path.equals(parPath + "start")) {
			return startInstall(request, response);
		} else if (path.equals(parPath + "stop")) {
			return stopInstall(request, response);
		} else if(path.equals(parPath + "clearCache")){
			// Deleting the cache makes the next run stop skipping apps installed earlier; an
			// already missing file still answers "ok".
			File cache = new File(SysConfig.getWebAppDir()+File.separator+installCacheFile) ;
			if(cache.exists()){
				if(!cache.delete()){
					return "delete "+cache.getCanonicalPath()+" failed" ;
				}
			}
			return "ok" ;
		} else if (this.servletMap.containsKey(path)) {
			return servletMap.get(path).doHttp(request, response);
		}
		throw new ConfigException("not supppot url:" + path);

	}
	/**
	 * Longest time, in milliseconds, the child process may stay silent before the listener
	 * restarts the install.
	 */
	public  static long installProcessResponseTime = 1200000  ;//20*60*1000
	/**
	 * Returns a JSON snapshot such as processing "2/5", and records the call time that a finished
	 * install thread waits on before exiting.
	 */
	private String getProgress(HttpServletRequest request, HttpServletResponse response) throws JsonGenerationException,
			JsonMappingException, IOException {
		Map<String,Object> config = new HashMap<String,Object>() ;
		config.put("processing", appComSize+"/"+appALLSize) ;
		config.put("appName", processAppName) ;
		config.put("status", installStatus) ;
		config.put("installAppNames", installAppNames) ;
		config.put("error", errorMsg) ;
		config.put("areadyScuess", StringUtils.join(",", sucInsAppNameRel.keySet())) ;
		getProgressTime = System.currentTimeMillis() ;
		return InstallConstant.objectMapper.writeValueAsString(config); 
	}

	private String startInstall(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With no appRoles parameter every configured app is installed.
		String appNames = Convert.toString(request.getParameter("appRoles"), "all");
		
		 // Default 60|4 evaluates to 60, since 60 is 32+16+8+4 and so already has bit 4 set.
		 insType = Convert.toInt(request.getParameter("insType"), 60|4 );
		 force = Convert.toBool(request.getParameter("force"), false);
		 startInstall(master, appNames);
		// Built after the call, so it shows the new status, or the unchanged one when an install
		// was already running and the start was ignored.
		return installStatus+" install "+installAppNames ;
	}
	
	private String stopInstall(HttpServletRequest request, HttpServletResponse response) {
			return stopInstall();
	}
	public static long getProgressTime = 0 ;//最后一次获得安装信息的时间

	static boolean force = false;//是否强制安装
	static int insType = 60;
	static String processAppName = null;
	static int appComSize = 0;
	static int appALLSize = 0;
	static String startCmd;
	static InstallThread installThread = null;
	/**
	 * Apps recorded as installed, loaded from and saved back to install.cache.
	 */
	static HashMap<String, AppInstallCommand> sucInsAppNameRel = new HashMap<String, AppInstallCommand>();
	/**
	 * Apps requested in the current run, each mapped to its base command ending in "-instype ".
	 */
	static HashMap<String, AppInstallCommand> allAppNameRel;
	/**
	 * Set in this code to none, initing, checking, starting, running, installSuccess, installError
	 * or installKilled.
	 */
	static String installStatus = "none";
	static String errorMsg = null;
	static String installAppNames = "";
	public static final String installCacheFile = "install.cache";
	/**
	 * An install command line plus whether it has already succeeded; toString gives "true cmd".
	 */
	static class AppInstallCommand {
		AppInstallCommand(String cmd) {
			this(cmd, false);
		}

		AppInstallCommand(String cmd, boolean ins) {
			command = cmd;
			installed = ins;
		}

		@Override
		public String toString() {
			return installed + " " + command;
		}

		String command;
		boolean installed;
	}

	/**
	 * Clears the map first, so a missing file leaves it empty. Each line is
	 * appName~installed~command; a line whose split does not give exactly three fields, including
	 * a command that contains "~", is skipped.
	 */
	public static void readInstallCacheFile(){
		try{
			File cache = new File(SysConfig.getWebAppDir()+File.separator+installCacheFile) ;
			sucInsAppNameRel.clear() ;
			
			
			if(!cache.exists()) return ;
			FileInputStream in = new FileInputStream(cache) ;
			InputStreamReader r = new InputStreamReader(in);
			BufferedReader buf = new BufferedReader(r) ;
			String line = null ;
			while((line = buf.readLine())!=null){
				String[] fs = line.split("~") ;
				if(fs.length==3){
					sucInsAppNameRel.put(fs[0].trim(), new AppInstallCommand(fs[2],Convert.toBool(fs[1]))) ;
				}
			}
			buf.close();
		}catch(IOException e){
			LogUtils.warn(LangConfig.getMsg("读取安装缓存记录异常! ",2), e) ;
		}
	}
	/**
	 * Rewrites the whole file from the map in the format readInstallCacheFile parses, using the
	 * platform default charset.
	 */
	public static void writeInstallCacheFile(){
		try{
			File cache = new File(SysConfig.getWebAppDir()+File.separator+installCacheFile) ;
			FileOutputStream out = new FileOutputStream(cache) ;
			for(String appName:sucInsAppNameRel.keySet()){
				String line = appName+"~"+sucInsAppNameRel.get(appName).installed+"~"+sucInsAppNameRel.get(appName).command+"\n" ;
				out.write(line.getBytes()) ;
			}
			out.close();
		}catch(IOException e){
			LogUtils.warn(LangConfig.getMsg("写安装缓存记录异常",3),e) ;
		}
	}
	/**
	 * Serializes startInstall calls so two requests cannot both reset state and spawn threads.
	 */
	static final Object mutex = new Object();
	public static void startInstall(DaemonMaster master, String appNameStrs) throws IOException {
			synchronized (mutex) {
				// A running install makes this a silent no-op; InstallThread.run sets lockStarted
				// to true and clears it when it ends.
				if (lockStarted)
			    	 return  ;
				readInstallCacheFile() ;
				appALLSize = 0;
				appComSize = 0;
				processAppName = null;
				lockStarted = false;
				killed = false;
				installStatus = "initing";
				errorMsg = null;
				writeInstallLog("reading config");
				reSetConfig();
				// Null, empty or "all" expands to every app in userAppRoles followed by
				// userClusterRoles, with no duplicates.
				if(appNameStrs==null||appNameStrs.equals("") ||appNameStrs.equals("all")){
					isInstallAllApp = true ;
					List<String> allApps = new ArrayList<String>() ;
					for(UserAppRolePO app:clusterConfig.userAppRoles){
						allApps.add(app.appName) ;
					}
					for(UserClusterRolePO app:clusterConfig.userClusterRoles){
						if(!allApps.contains(app.appName)){
							allApps.add(app.appName) ;
						}
					}
					appNameStrs = StringUtils.join(",", allApps) ;
					DeployCheck.startDeployCheck() ;
				}else{
					isInstallAllApp = false ;
					DeployCheck.startDeployCheck() ;
				}
				writeInstallLog("request install "+appNameStrs);
				String[] appNames = appNameStrs.split(",");
				// Computed once and cached; a "/" separator is taken as a Unix host.
				if(startCmd==null){
					String _startCmd = SysConfig.getInstallHome();
					if(File.separator.equals("/")){
						 startCmd = _startCmd+"/sbin/installer master";
					}else{
						 startCmd = _startCmd+"\\sbin\\start-installer.cmd";
					}
				}
				writeInstallLog("install command: "+startCmd);
				allAppNameRel = new HashMap<String, AppInstallCommand>();
				for (int i = 0; i < appNames.length; i++) {
					String command = startCmd + " install " + appNames[i] + " -noui -instype ";
					allAppNameRel.put(appNames[i], new AppInstallCommand(command));
				}
				appALLSize = allAppNameRel.size();
				 writeInstallLog("checking for install ") ;
				 installStatus = "checking" ; 
				 // exec is closed either way; a check failure is logged and rethrown, which leaves
				 // installStatus at "checking".
				 InstallExec exec = new InstallExec(master) ;
				try{
				 exec.readyInstall(appNameStrs) ;
				}catch(IOException e){
			       	  writeInstallLog("install check error:"+StringUtils.printStackTrace(e)) ;
				      throw e ;
				}finally{
				      exec.close() ;
				}
				 // Requested names found in neither role map of the checked config are dropped
				 // from this run.
				 clusterConfig = exec.clusterConfig ;
				 for(int i =0;i<appNames.length;i++){
		        	if(!clusterConfig.configAppRoleMaps.containsKey(appNames[i])&&!clusterConfig.configClusterRoleMaps.containsKey(appNames[i])){
		        		allAppNameRel.remove(appNames[i]) ;
		        	}
		         }
				 appNameStrs = "";
				 
					// Rebuilds the app list in cluster install order; the substring below strips
					// the trailing comma.
					for (AppRolePO app : clusterConfig.userAppClusterRoleOrder) {
						if(allAppNameRel.containsKey(app.appName)){
							appNameStrs += app.appName + ",";
						}
					}
				 writeInstallLog("ready install "+appNameStrs) ;
				 installAppNames = appNameStrs.substring(0, appNameStrs.length()-1) ;
				 installStatus = "starting" ;
				 
				  writeInstallLog("starting install ") ;
				  // Recounted because unknown apps were removed above.
				  appALLSize = allAppNameRel.size();
				  
				  installThread = new InstallThread();
				
				  installThread.setDaemon(true).setName("installApp")
					.start();
				  try {
					// Gives the install thread time to set lockStarted before the listener tests
					// it; if the listener saw false it would exit at once.
					ToolUtil.sleep(200);
				} catch (Throwable e) {
					//
				}
				InstallThreadListener lis = new InstallThreadListener();
				  lis
					.setDaemon(true).setName("installListener")
					.start();
			}
	}
	   
	 /**
	  * Chooses the cluster-wide "-clsinit" handling and the cache upload in InstallThread.run.
	  */
	 static   boolean isInstallAllApp = false ;

	/**
	 * Time of the last child output or process start, compared by the listener against
	 * installProcessResponseTime.
	 */
	static long activeTime = 0 ;
	
	 static boolean killed = false; 

	/**
	 * True while an install thread exists and has not succeeded, or with no thread when the last
	 * run ended killed or in error.
	 */
	public static boolean isInstall(){
		if(installThread == null){
			if("installKilled".equals(installStatus)||"installError".equals(installStatus)){
			    return true ;
			}
			return false ;
		}else{
			if("installSuccess".equals(installStatus)){
				return false ;
			}
			return true ;
		}
	}
	public static String stopInstall(){
	    // The install thread checks this flag after each output line and after each app, so the
	    // stop also takes effect between steps.
	    killed = true;
	    if(InstallServlet.installThread!=null){
	    	try{
		      InstallServlet.installThread.interrupt() ; 

	    	}catch(Throwable e){
	    		  
	 	    	writeInstallLog("kill "+processAppName+" install process ") ;
	    		LogUtils.warn(LangConfig.getMsg("结束子线程",4), e);
	    	}finally{
			      // 结束子进程，安装线程退出时自行释放 lockStarted
			      try{
			    	  Process p = proc ;
			    	  if(p!=null){
			    		  p.destroy() ;
			    	  }
			      }catch(Throwable e){
			    	  //
			      }
		    }
	         InstallServlet.installThread = null ;
	         installStatus = "installKilled" ;
	    }
	    return installStatus ;
	}
	/**
	 * 监控安装线程
	 *
	 */
	public static  class  InstallThreadListener extends HasThread{
          @Override
          public void run() {
      	     // The restart count starts again for each listener, that is once per startInstall.
      	     deadTimes  = 0 ;
      	     long _activeTime = 0;
	    	 while(lockStarted&&!killed){
	    		 _activeTime = System.currentTimeMillis() ;
	    		 try{
	    		  // 重启次数用尽后停止监控
	    		  if(deadTimes>=3){
	    			  break ;
	    		  }
	    		  if(_activeTime - activeTime>installProcessResponseTime&&processAppName!=null){
	    			  deadTimes++ ;
	    			  // Refreshed here so the new thread gets a full timeout window before it can
	    			  // be judged dead again.
	    			  activeTime = System.currentTimeMillis() ;
	    			  // 重新启动
	    			  writeInstallLog("install "+processAppName+" process dead "+" begin to restart") ;
	    			  try{
	    				  proc.destroy() ;
	    			  }catch(Throwable e){}
	    			  try{
	    			  installThread.interrupt() ;
	    			  }catch(Throwable e){
	    				  writeInstallLog("install "+processAppName+" process dead "+" begin to restart") ;
		    		      LogUtils.warn(LangConfig.getMsg("结束子线程",5), e);


	    			  }
	    			   writeInstallLog("install "+processAppName+" restarting") ;
	    			   installThread = new InstallThread();
	    			   installThread.setDaemon(true).setName("installApp")
	    			     .start();  
	    		  }
	    		  }catch(Throwable e){
	    			  
	    		 }finally{
	    			 try{
	    				 ToolUtil.sleep(5000);
	    			 }catch(Throwable e){}
	    		 }
	    	  
	    	 }
	    	 
          }
	}
	static int deadTimes = 0 ;
	/**
	 * The running child process, shared with stopInstall and the listener so either can destroy
	 * it.
	 */
	static Process proc = null ;

	public static class InstallThread extends HasThread {
		/**
		 * Lines that match are logged with only the text after "digits:"; for example "INFO [main]
		 * 12:done" is logged as "done".
		 */
		Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");

		/**
		 * Runs one app's command for up to 3 attempts; exit code 0 returns true, and a third
		 * failure throws. Debug mode appends "-d".
		 */
		boolean runCmd(AppRolePO app, String command) throws Exception {
			processAppName = app.appName;
			installStatus = "running";
			 int reTryTimes = 0;
			 if(SysConfig.isDebug){
				command =command +" -d"; 
			 }
			 
			 while(reTryTimes<3){
					 reTryTimes++;
					 if(reTryTimes>1){
						 writeInstallLog("begin reinstall "+app.appName+": "+command) ;
					 }else{
					 writeInstallLog("begin install "+app.appName+": "+command) ;
					 }
					installStatus = "running";
					errorMsg = null ;
					if (killed) {
						installStatus = "installKilled";
						throw new IOException("installKilled") ;
					}
				    // Double spaces are collapsed before splitting on single spaces so the split
				    // yields no empty arguments; arguments cannot contain spaces.
				    ProcessBuilder pb = new ProcessBuilder(command.replaceAll("  ", " ").split(" "));
					String home = SysConfig.getInstallHome() ;
					pb.directory(new File(home));
					// Merges stderr into stdout so a single reader drains the child and it cannot
					// block on a full error pipe.
					pb.redirectErrorStream(true);
					activeTime = System.currentTimeMillis() ;

					proc = pb.start();
					
					BufferedInputStream in = null;
					BufferedReader br = null;
					try{
							in = new BufferedInputStream(proc.getInputStream());
							br = new BufferedReader(new InputStreamReader(in));
							
							String s;
					        while ( (s = br.readLine()) != null ){
					        	if(s.trim().equals("")){
					        		continue ;
					        	}
					        	// Any non-blank output line counts as activity and holds off the
					        	// listener's restart.
					        	activeTime = System.currentTimeMillis();
					            Matcher m = logMach.matcher(s);
					            if(m.matches()){
					            	 writeInstallLog("install "+processAppName+": "+m.group(4));
					            }else{
					                 writeInstallLog("install "+processAppName+": "+s);
					            }
					            if (killed) {
					            	try{
					            	proc.destroy() ;
					            	}catch(Throwable e){
					            		//
					            	}
					            	installStatus = "installKilled";
					            	throw new IOException("installKilled") ;
					            }
					        }//while
							
							
					        int res = proc.waitFor() ;
					        if(res == 0){
					             // The cache is written right after each success, so a run that
					             // fails or is killed later still skips this app next time.
					             allAppNameRel.get(app.appName).installed = true ;
					             sucInsAppNameRel.put(app.appName, allAppNameRel.get(app.appName)) ;
					             writeInstallCacheFile();
					             writeInstallLog("install "+app.appName+" success:"+command) ;
					             try{
									proc.destroy() ;
									}catch(Throwable e){
										//
									}
					             proc = null  ;
							     return true ;							     
					        }else{
					        	 if(reTryTimes >= 3){
									 // Keeps an earlier, more specific error message when one
									 // exists.
									 if(errorMsg==null){
										 installStatus = "installError";
										 errorMsg = "install "+app.appName+" error" ;
										
									 }
					        		 writeInstallLog("install "+app.appName+" error:"+command) ; 
					        		 try{
											proc.destroy() ;
											}catch(Throwable e){
												//
											}
					        		 throw new IOException("install "+app.appName+" error:"+command) ;
								}else{
								     writeInstallLog("install "+app.appName+" error:"+command) ; 
								     try{
										proc.destroy() ;
										}catch(Throwable e){
											//
										}
								}
					        	 
					        }
					}catch(Exception e){
						// Exceptions on the first two attempts are swallowed and the loop retries;
						// on the third they are rethrown.
						if(reTryTimes >= 3){
							 if(errorMsg==null){
								 
								 errorMsg = e.getMessage() ;
								
							 }
							 throw e ;
						}
					}finally{
						br.close() ;
						in.close() ;
						// Clears proc so stopInstall and the listener do not act on a finished
						// process.
						if(proc!=null){
						  proc.destroy() ;
						  proc = null ;
						}
					}
			}
			 throw new IOException("install "+app.appName+" unkown error:"+command) ;
		}

		

		@Override
		public void run() {
			boolean installAccessStatus= false ;
			try{
				
					
			appComSize = 0;
			synchronized(clusterConfig){
				initInstallLog(); //初始化日志输出
				lockStarted = true ;
				installStatus = "starting" ;
				activeTime = System.currentTimeMillis() ;
				  
				for (AppRolePO app : clusterConfig.userAppClusterRoleOrder) {
					if(!allAppNameRel.containsKey(app.appName)){
						continue ;
					}
					// Skipped apps are counted too, so "3/5" can include apps that were not run.
					appComSize ++;
					if(allAppNameRel.get(app.appName).installed){
						writeInstallLog(app.appName+" aready installed  skiped") ;
						continue ;
					}
					
					if(!force&&sucInsAppNameRel.containsKey(app.appName)&&sucInsAppNameRel.get(app.appName).installed){
						writeInstallLog(app.appName+" aready install successed ,if you want to reinstall ,Please pass parameter force=true or cleanCache url: /install/clearCache") ;
						continue ;
					}
					
					
					String command = allAppNameRel.get(app.appName).command;
					if(isInstallAllApp){
						// With an empty cache the type gets 3 ORed in (60|3 = 63) plus "-clsinit
						// init". When the cache holds one app fewer than this run, for example 4
						// of 5, "-clsinit end" is added instead.
						command = command+( sucInsAppNameRel.size()>0 ? insType : (3 |insType)) ;//尚无成功安装记录时附加 3 标志位
						if(sucInsAppNameRel.size() == 0){
							writeInstallLog("run cluster init on host["+clusterConfig.clusterHosts.get(0).hostName+"]   "+clusterConfig.clusterInstallInitShell) ;
							command+=" -clsinit init" ;
						}else if( sucInsAppNameRel.size() == allAppNameRel.size()-1){
							command+=" -clsinit end" ;
						}
						
					}else{
						command = command+insType ;
					}
					runCmd(app, command) ;
					
					if (killed) {
						
						installStatus = "installKilled";
						throw new IOException("installKilled") ;
					}

				    
				}//for
				
			}
			installStatus = "installSuccess";
			if(isInstallAllApp){
				// One file-transfer client per host name, reused for hosts that repeat.
				Map<String,IFileTransfer> sftp = new HashMap<String,IFileTransfer>() ;
			  try{
				for(ClusterConfigPo.HostPO host:clusterConfig.clusterHosts){
					IFileTransfer ftp = sftp.get(host.hostName) ;
					if(ftp ==null){
						ftp = DeployExec.getFtpClient(host) ;
						sftp.put(host.hostName, ftp) ;
					}
					String localFile =SysConfig.getWebAppDir() + File.separator
							+ installCacheFile ;
					// The cache is backed up on each host under a name suffixed with the day
					// number.
					String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/"+ new File(localFile).getName()+"."+InstallConstant.getDayNo() ;
					ftp.uploadFile(
							localFile,
							remoteFile);
				}
				// On Unix this flag makes the finally block wait for a client and then exit the
				// process.
				if(File.separator.equals("/")){ //非 Windows 系统
					writeInstallLog("应用安装完成，稍后将自动退出安装进程") ;
					installAccessStatus = true ;
				}
				
			  }catch(Throwable e){
				  // Clients are closed and the error rethrown so the outer catch records
				  // installError.
				  for (String host : sftp.keySet()) 
						 {
							 IFileTransfer ftp = sftp.get(host) ;
								if(ftp!=null){
								   try{
									 ftp.close() ;
								   }catch(Throwable e2){
									   //
								   } 
								}
						 }
					 sftp.clear() ;
				     throw e ;
			  }
				for (String host : sftp.keySet()) 
				 {
					 IFileTransfer ftp = sftp.get(host) ;
						if(ftp!=null){
						   try{
							 ftp.close() ;
						   }catch(Throwable e2){
							   //
						   } 
						}
				 }
				sftp.clear() ;
			}
			
			  return ;
			}catch(Throwable e){
    			writeInstallLog("install error:"+StringUtils.printStackTrace(e));
    			if(errorMsg==null){
    				errorMsg = e.getMessage() ;
    			}
    			installStatus = "installError";
    		}finally{
    			closeInstallLog();
    			// Releases the running flag that blocks startInstall and keeps the listener
    			// polling.
    			lockStarted = false ;
    			if(installAccessStatus){
    				installThread = null;
    				writeInstallLog("安装完成,等待退出安装进程.");
    				long _getProgressTime = System.currentTimeMillis() ;
    				
    				// Waits until getProgress has been called after this point, polling every 500
    				// ms for at most 120000 ms, so a client can see the final status before the
    				// exit.
    				while(_getProgressTime > getProgressTime && System.currentTimeMillis() - _getProgressTime < 120000){//等待客户端获取安装状态，最多等待2分钟
    					ToolUtil.sleep(500);
    				}
    				writeInstallLog("已有客户端获取过安装状态,休眠20s后安装进程将退出.");
    				ToolUtil.sleep(20000);
    				 System.exit(0) ;
    			}
    		}
   

		}

		
	}
	/**
	 * Resolved once from the web resource base and then kept for all later runs.
	 */
	static String logFile = null;
	static OutputStream out = null ;
	/**
	 * Strips a leading "file:" while keeping the slash, so "file:/opt/web" becomes
	 * "/opt/web/install.log". The file opens in append mode with blank lines marking a new run; an
	 * open failure is ignored and leaves out null.
	 */
	public static void initInstallLog(){
		
		
		  if(logFile == null){
		   String webDir = DaemonMaster.master.uiServer.web.getResourceBase() ;
		   if(webDir.startsWith("file:/")){
			   webDir = webDir.substring(5) ;
		   }
		   if((webDir.endsWith("/")||webDir.endsWith("\\"))==false){
			   webDir+=File.separator ;
		   }
		   logFile = webDir+"install.log" ;
		   LogUtils.info("installLogFile="+logFile) ;
		 }
		  try{
	    	  if(out==null){
			    out = new FileOutputStream(logFile,true) ;
			    out.write(("\n\n\n\n\n").getBytes()); 
	       }
		  }catch(Exception e){
		    //no log
		  }
	}
	/**
	 * Pushes the message to web clients, then appends a timestamped line; any failure, including a
	 * null stream, closes the log, and the next call reopens it.
	 */
	public static void writeInstallLog(String msg){
		  initInstallLog();
		 try{
			 DeployLogsWebSocket.pushMessage(msg);
		    out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
		    out.write( " ".getBytes());
		    out.write(msg.getBytes());
		    out.write("\n".getBytes());
		 }catch(Throwable e){
			 
			 closeInstallLog() ;
		 }
		
	}
	/**
	 * Resetting out to null lets the next initInstallLog reopen the same file.
	 */
	public static void closeInstallLog(){
		
		try{
			if(out!=null){
		    	out.close() ;
		  }
		}catch(Throwable e){
			
		}
	   out = null ;
	  
	   
	}	 
}
