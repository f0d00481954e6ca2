package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;

public class InstallClusterApp extends ExecClusterOrder {
	/**
	 * 生成应用目录创建、属主及权限设置的 shell 命令；非安装类型时只清理日志目录
	 * @param appPo 应用角色
	 * @param command 操作类型，0 和 1 为安装
	 * @return shell 命令文本
	 */
	String getPermissionCommand(AppRolePO appPo, int command) {
		String sb="";
		
		String logDir=shellQuote(clusterConfig.appInstallLogsPath+"/"+appPo.appName);
		if(command!=0&&command!=1){
			sb+="mkdir -p "+logDir;
			sb+="\nrm -f "+logDir+"/* 2>/dev/null ";//删除日志目录中文件
			sb+="\nrm -f "+logDir+"/*/* 2>/dev/null ";//删除子目录中文件
			sb+="; ls -l "+logDir;
		}else{
			String appHome=shellQuote(appPo.appHome);
			String owner=shellQuote(appPo.installUser+":"+appPo.installUser);
			String dataDir=shellQuote(clusterConfig.appInstallDataPath+"/"+appPo.appName);
			sb="chmod +x -R "+appHome;
			//创建各目录
			sb+=" \nmkdir -p " +dataDir+" "+logDir;
			sb+="\n chown -R "+owner+" "+appHome+" \n" +
					"chown -R "+owner+" "+shellQuote(clusterConfig.appInstallBasePath+"/"+appPo.appName)+"* \n" +
					"chown "+owner+" "+dataDir+" "+logDir;
			sb+="\nchmod 1777 -R "+logDir+" \n chmod 1777 "+appHome+"/* "+" "+dataDir;
			
			sb+="\n chown -R "+owner+" "+shellQuote(clusterConfig.appInstallBasePath+"/install/"+appPo.appName)+" \n";
			
			if(!"installer".equals(appPo.appName)){
				sb+="rm -rf "+logDir+"/*";
			}
		}
		
		return sb;
	}
	private static String shellQuote(String value) {
		return "'"+String.valueOf(value).replace("'", "'\\''")+"'";
	}
	public InstallClusterApp(InstallExec installExec) {
		super(installExec);
	}
}
