/*
 * Watches the system config node's data and, on each change, reloads the system configuration
 * through DaemonMaster and refreshes the two sync flags from it. setLogLevel separately maps the
 * log.level property onto a numeric LogUtils level and the SysConfig.isDebug flag.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;

/**
 * 系统的默认配置文件
 */
public class DeploySysConfigZkTracker extends ZKeeperNodeTracker  {
	/**
	 * Both flags keep these defaults until the first data change reloads them from SysConfig.
	 */
	public boolean syncLocalAppSrc=false; 
	public boolean syncIsUseSshScp=true;
    public DeploySysConfigZkTracker(String node, DaemonMaster daemonMaster) {
        super(node, daemonMaster);
    }
    @Override
    public void start() {
        this.enableListener(false, true);
        startListener();
        isFirstInit = false;
    }
	@Override
	public void nodeDataChanged(Object data) {
	    DaemonMaster.updateSysConfig(JsonZkSerializer.getZkClient());
	    syncLocalAppSrc=SysConfig.getLocalAppSrcSyncFlag();	    
	    syncIsUseSshScp=SysConfig.getLocalAppSrcSyncScp();
	}
	
	public static void setLogLevel(){
		String level=SysConfig.getConf().getProperty("log.level");
		// isDebug becomes true only for DEBUG and false for any level other than DEBUG or INFO, so
		// INFO leaves its previous value.
		if(!"DEBUG".equals(level) && !"INFO".equals(level)){
			SysConfig.isDebug=false;
		}
		// A missing or unrecognised level leaves the LogUtils level unchanged. For example, WARN
		// sets 30000.
		if("DEBUG".equals(level)){
			SysConfig.isDebug=true;
			LogUtils.setLevel(10000);
		}else if("INFO".equals(level)){
			LogUtils.setLevel(20000);
		}else if("WARN".equals(level)){
			LogUtils.setLevel(30000);
		}else if("ERROR".equals(level)){
			LogUtils.setLevel(40000);
		}else if("TRACE".equals(level)){
			LogUtils.setLevel(5000);
		}else if("FATAL".equals(level)){
			LogUtils.setLevel(50000);
		}
	}
}
