package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppRolePO {
	
	public String appName;
	public String appType;
	public String appBusGroup;
	public List<String> versions = new ArrayList<String>();
	public List<String> dependAppRoles = new ArrayList<String>();
	
	/**
	 * Each lifecycle rule starts as CommandPo.nullCmd rather than null, so toInitConfig can call
	 * toString on rules that were never set.
	 */
	public CommandPo initRule = CommandPo.nullCmd;
	public CommandPo installRule = CommandPo.nullCmd;
	public CommandPo startRule = CommandPo.nullCmd;
	public CommandPo configRule = CommandPo.nullCmd;
	public CommandPo stopRule = CommandPo.nullCmd;
	public CommandPo checkRule = CommandPo.nullCmd;
	public CommandPo reInstallRule = CommandPo.nullCmd;
	public CommandPo uninstallRule = CommandPo.nullCmd;
	public CommandPo upgradRule = CommandPo.nullCmd;
	public CommandPo rollbackRule = CommandPo.nullCmd;
	
	public String expandType = "auto";
	
	public String upgradType = grayscale;
	public CommandPo parallelUpgradRule = CommandPo.nullCmd;
	public CommandPo parallelRollbackRule = CommandPo.nullCmd;
	
	public CommandPo psRule = CommandPo.nullCmd;
	public final static String parallel = "parallel";
	public final static String grayscale = "grayscale";
	
	public String packageBaseUrl  = null;

	public boolean isLoadBalance = false;

	public boolean isSwarmService = false;
	public String swarmServiceMode = "global";
	
	public boolean isHoldRootSudo = false;
	public boolean isAutoRestart = true;
	public boolean isAutoBuild = false;
	public boolean isStartLock = false;
	public boolean isClusterStart = false;
	/**
	 * Read from SysConfig once, when the instance is constructed.
	 */
	public boolean isElasticRefreshHaproxy = SysConfig.getElasticEnableRefreshFlag();
	public int restartWaitTime=0;
	public int checkStatusInterval = 10*1000;
	public int checkFallTimes = 3;
	
	public String configPortKey ="";
	public String defaultPort ="";
	public String copyFrom ="";
	public String schAppServType ="";
	public String schQueueName="default";
	public String schResLoadType="appHostLoadAvg";
	public int schCpuCore=1;
	public int schMemSize=1024;
	
	public List<String> hosts = new ArrayList<String>();
	public String configStr = "";
	public Map<String,String> config = new HashMap<String,String>();
	
	public String appHome = "${APP_BASE}/${appName}-${version}";
	public String version = "";
	public String installUser = "";
	public String installPass = "";
	public int comType = 0;
	public String desc = "";
	
	public Map<String,String > versionFileMaps = new HashMap<String,String>();
	public Map<String,String> localFileMaps = new HashMap<String,String>();
	
	public String appExportEnvStr = null;
	public List<Pair<String,String>> appExportEnv = new ArrayList<Pair<String,String>>();
	public String exportEnvString = null;
	
	
	public boolean unClean = false;
	public List<String> unCleanConf =new ArrayList<String>();
	
	/**
	 * True when the flag is set or appName begins with "haproxy", as in "haproxy-web"; appName
	 * must not be null.
	 */
	public boolean isLoadBalance() {
		return (isLoadBalance || appName.startsWith("haproxy"))? true:false;
	}
	
	public void parseConfig(ClusterConfigPo clusterConfig) throws ConfigException {
		if(configStr!=null && !configStr.equals("")){
			 try {
				 // Without an install source path, a config that refers to ${APP_SRC} cannot be
				 // resolved, so parsing stops and config keeps its previous value.
				 if(clusterConfig.appInstallSrcPath==null && configStr.indexOf("${APP_SRC}")>0) {
					 return;
				 }
				// Real newlines are replaced by the two characters backslash and n before parsing,
				// so multi-line text inside JSON string values becomes a valid escape and comes
				// back as a newline in the map.
				config = InstallConstant.objectMapper.readValue(configStr.replaceAll("\n", "\\\\n"), Map.class);
				
				for (String file : config.keySet()) {
					String val = config.get(file);
					
					if (val.startsWith("file://")) {
						val = val.replace("${INSTALLER_HOME}", SysConfig.getInstallHome());
						if(val.indexOf("${APP_SRC}")>=0){
							SrcAppFile sfile =  SrcAppFile.getSrcAppFile(clusterConfig.appInstallSrcPath);;
							val = val.replace("${APP_SRC}", sfile.getLocalFile().getAbsolutePath());
						}
						
						String valFile = val.substring("file://".length());
						StringBuffer sb = new StringBuffer();
						BufferedReader in = null;
						try {
							File cfgFile = new File(valFile);
							in = FileExpand.getFileBufferedReader(cfgFile);
							String line = null;
							Map<String,String> variable = new HashMap<String,String>();
							// Lines are rejoined with "\n" after a trailing "\r" is dropped, so
							// CRLF files are stored with LF endings and every line, the last
							// included, ends with a newline.
							while((line = in.readLine())!=null){
								if(line.endsWith("\r")){
									line = line.substring(0,line.length()-1);
								}
								sb.append(line);
								sb.append("\n");
							}
							in.close(); in=null;
							config.put(file, sb.toString());
							
						}catch (Exception ex) {
							LogUtils.error(LangConfig.getMsg("配置错误，配置值从文件读取失败:",1)+valFile,ex);
							throw new IOException(ex);
						}finally {
							if(in!=null){
								in.close();
							}
						}
					}
				}
			} catch (IOException e) {
				throw new ConfigException(e);
			} 
		}
	}
	public void parseExportEnv(boolean repls) {
		if(appExportEnvStr==null || appExportEnvStr.trim().equals("")) return;
		// Each "KEY=VALUE" line splits at the first "=", so "OPTS=a=b" gives key "OPTS" and value
		// "a=b". Lines without "=" or starting with it are only logged. Pairs are appended, so a
		// second call adds them again.
		String tmp[] = appExportEnvStr.split("\n");
		for(String string:tmp ){
			if(string.indexOf("=")>0){
				String k = string.substring(0,string.indexOf("="));
				String kv = string.substring(string.indexOf("=")+1);
				appExportEnv.add(new Pair<String,String>(k,kv));
			}else{
				LogUtils.warn(LangConfig.getMsg("导出环境变量配置有异常:",2)+string);
			}
		}
		// exportEnvString is reset to a single newline and gets export lines only when repls is
		// true. For each pair, ${APP_HOME} is replaced by appHome: "LIB=${APP_HOME}/lib" with
		// appHome "/opt/x" gives "export LIB=/opt/x/lib".
		exportEnvString = "\n";
		if(appExportEnv!=null && !appExportEnv.isEmpty() && repls	) {
			for (Pair<String,String> pairEnv : appExportEnv) {
				exportEnvString +=  "export "+pairEnv.getFirst()+"="+pairEnv.getSecond().replaceAll("\\$\\{APP_HOME\\}", appHome)+"\n";
			}
		}
	}
	
	/**
	 * The pair shows up in the export.rule line at once. It reaches exportEnvString only if a
	 * later parseExportEnv call gets past its empty-text check.
	 */
	public void addExportEnv(String k,String v){
		appExportEnv.add(new Pair<String,String>(k,v));
	}
	
	public abstract String toUserConfig() throws IOException ;
	public abstract String toInitConfig() throws IOException  ;
	
	/**
	 * An IOException from either subclass renderer turns the whole text into "error".
	 */
	public String toString(){
		try {
			return new StringBuilder()
					.append("appHome=").append(appHome)
					.append("\ninstallHosts=").append(hosts)
					.append("\n").append(toInitConfig())
					.append("\n##########################################################\n")
					.append(toUserConfig()).toString();
		} catch (IOException e) {
			return "error";
		}
	}
	
	/**
	 * Writes hosts, version, install user and config as "<Prefix>.<appName>.<key>=value" lines.
	 * Hosts are joined with commas, so ["h1","h2"] under prefix "app" and name "db" gives
	 * "app.db.install.hosts=h1,h2".
	 */
	String toUserConfig(String Prefix) throws IOException  {
		StringBuffer sb = new StringBuffer(1024*64);
		
		sb.append(Prefix+".");sb.append(appName) ;sb.append(".install.hosts=");
		for(int i=0;i<hosts.size();i++){if(i>0){sb.append(",");};sb.append(hosts.get(i));}
		
		sb.append("\n"+Prefix+".");sb.append(appName);sb.append(".version=");sb.append(version);
		
		sb.append("\n"+Prefix+".");sb.append(appName);sb.append(".install.user=");sb.append(installUser);
		sb.append("\n"+Prefix+".");sb.append(appName);sb.append(".config=");
		if(config!=null) {
			try {
				String confFiles = InstallConstant.objectMapper.writeValueAsString(config);
				// Each escaped "\n" in the JSON text becomes a backslash followed by a real line
				// break, spreading the value over continuation lines in the properties output.
				confFiles = confFiles.replace("\\n", "\\\n");
				sb.append(confFiles);
			} catch (IOException e) {
				String msg=LangConfig.getMsg("应用[",3)+appName+LangConfig.getMsg("] 配置文件转json异常",4);
				LogUtils.error(msg,e);
				throw new IOException(msg,e);
			}
		}
		sb.append("\n");
		
		return sb.toString();
	}
	
	String toInitConfig(String Prefix) throws IOException  {
		StringBuffer sb = new StringBuffer(1024*64);
		sb.append(Prefix+".");sb.append(appName) ;sb.append(".versions=");sb.append(StringUtils.join(versions, ","));
		// The "app" prefix requires this object to be a UserAppRolePO, because its parallel field
		// is read through a cast.
		if(Prefix.equals("app")){
			sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".install.parallel=");sb.append(((UserAppRolePO)this).parallel);
		}
		// The install user line is left out for root; installUser must be non-null here.
		if(!installUser.equals("root")){
			sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".install.user=");sb.append(installUser);
		}
		
		
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isSwarmService=");sb.append(Boolean.toString(isSwarmService));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".swarmServiceMode=");sb.append(swarmServiceMode);
		if(dependAppRoles!=null){
			sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".dependRoles=");sb.append(StringUtils.join(dependAppRoles, ","));
		}
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".appType=");sb.append(appType);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".appBusGroup=");sb.append(appBusGroup);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isLoadBalance=");sb.append(isLoadBalance);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".comtype=");sb.append(comType);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".autoRestart=");sb.append(isAutoRestart);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isElasticRefreshHaproxy=");sb.append(isElasticRefreshHaproxy);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".noneroot.sudoflag=");sb.append(isHoldRootSudo);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".checkStatusInterval=");sb.append(checkStatusInterval);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".checkFallTimes=");sb.append(checkFallTimes);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".restartWaitTime=");sb.append(restartWaitTime);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".desc=");sb.append(desc);
		// Each rule's text gets the same backslash-newline conversion as config, so multi-line
		// commands stay on continuation lines.
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".init.rule=");sb.append(initRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".install.rule=");sb.append(installRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".start.rule=");sb.append(startRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".config.rule=");sb.append(configRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".check.rule=");sb.append(checkRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".stop.rule=");sb.append(stopRule.toString().replace("\\n", "\\\n"));
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".reinstall.rule=");sb.append(reInstallRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".uninstall.rule=");sb.append(uninstallRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".ps.rule=");sb.append(psRule.toString().replace("\\n", "\\\n"));
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".export.rule=");
		// Pairs are written comma-separated and the trailing comma is cut with setLength; an empty
		// list leaves "export.rule=" with no value.
		if(!appExportEnv.isEmpty()) {
			for (Pair<String,String> pair : appExportEnv) {
				sb.append(pair.toString().replace("\\n", "\\\n"));
				sb.append(",");
			}
			sb.setLength(sb.length()-1);
		};
		if(unClean){
			sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".unclean=true");
		}
		// Same trailing-comma trim; the size check ensures there is a comma to remove.
		if(unCleanConf.size()>0){
			sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".unclean.config=");
			for(int i=0;i<unCleanConf.size();i++){sb.append(unCleanConf.get(i));sb.append(",");}sb.setLength(sb.length()-1);
		}
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".copyFrom=");sb.append(copyFrom);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".defaultPort=");sb.append(defaultPort);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".portConfigKey=");sb.append(configPortKey);
		
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isAutoBuild=");sb.append(isAutoBuild);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isStartLock=");sb.append(isStartLock);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".isClusterStart=");sb.append(isClusterStart);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".schAppServType=");sb.append(schAppServType);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".schQueueName=");sb.append(schQueueName);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".schResLoadType=");sb.append(schResLoadType);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".schCpuCore=");sb.append(schCpuCore);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".schMemSize=");sb.append(schMemSize);
		sb.append("\n"+Prefix+".");sb.append(appName) ;sb.append(".config=");
		// A non-null config map is written as JSON. Only when config is null is the raw configStr
		// used, with its real newlines turned into continuation lines.
		if(config!=null) {
			try {
				String confFiles = InstallConstant.objectMapper.writeValueAsString(config);
				confFiles = confFiles.replace("\\n", "\\\n");
				sb.append(confFiles);
			} catch (IOException e) {
				String msg=LangConfig.getMsg("应用[",3)+appName+LangConfig.getMsg("] 配置文件转json异常",4);
				LogUtils.error(msg,e);
				throw new IOException(msg,e);
			}
		}else if(configStr!=null){
			String _confFiles = configStr.replace("\n", "\\\n");
			sb.append(_confFiles);
		}
		sb.append("\n");
		return sb.toString();
	}

}
