package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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
}
