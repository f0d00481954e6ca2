package com.ixnevex.jcg.sobeyhive.install.ssh;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.file.SrcAppFile;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

public class InstallClusterApp extends ExecClusterOrder {

  void removeAppUpgradeConfig(UserAppUpgradRolePO appup) throws IOException {
    LogUtils.info(appup.appName + LangConfig.getMsg("  升级成功 ,移除升级配置 ", 304));
    String configName = SysConfig.getConfigFile();
    String newConfigName = configName + ".new";
    BufferedReader rd = null;
    BufferedWriter wr = null;
    try {
      File config = new File(configName);
      File newConfig = new File(newConfigName);
      if (!config.exists() || !config.isFile()) {
        throw new IOException(
            LangConfig.getMsg("文件不存在或不是文件:", 305) + configName);
      }
      String line = null;
      rd = new BufferedReader(new InputStreamReader(new FileInputStream(config),
          "utf-8"));
      wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
          newConfig), "utf-8"));
      while ((line = rd.readLine()) != null) {
        if (line.trim().startsWith("app." + appup.appName + ".version=")) {
          line = "app." + appup.appName + ".version=" + appup.version;
        }
        if (line.trim().startsWith("cluster." + appup.appName + ".version=")) {
          line = "cluster." + appup.appName + ".version=" + appup.version;
        }
        if (line.trim().startsWith("upgrad." + appup.appName + ".version=")) {
          line = "############"
              + LangConfig.getMsg("完成升级安装, 注释主机配置", 306) + "####time: "
              + DateUtils.format(new Date()) + "  \n#" + line;
        }
        wr.write(line + "\n");
      }
      rd.close();
      wr.close();
      wr = null;
      rd = null;

      if (config.delete())
        newConfig.renameTo(config);

      
      String remoteDestAppDir = this.clusterConfig.appInstallAppPath; 
      UserAppRolePO appPo = this.clusterConfig.configAppRoleMaps.get(appup.appName);
      if(appPo != null){
        try{
        for (String host : appPo.hosts) {
          // remove the uploaded package file of this version from the host
          String appfile = appPo.versionFileMaps.get(appup.version);
          SrcAppFile appfileo = SrcAppFile.getSrcAppFile(appfile);
          File appsrcfile = appfileo.getLocalFile();
          String appDestFileName = appsrcfile.getName();
          String remoteDestPath = remoteDestAppDir + '/' + appDestFileName;
          LogUtils.info(LangConfig.getMsg("主机[", 307) + host + "] "
              + LangConfig.getMsg("删除安装文件命令", 308) + ": rm -rf "
              + remoteDestPath);

          String order = "rm -rf " + remoteDestPath + "\n";

          
          int ret = this.sshClient.get(host).run(order);

          LogUtils.info(LangConfig.getMsg("主机[", 309) + host
              + LangConfig.getMsg("]执行清理命令:", 310) + order + " res="
              + ret);

          if (ret != 0) {
            LogUtils.warn(LangConfig.getMsg("主机[", 311) + host
                + LangConfig.getMsg("]执行应用", 312) + appPo.appName
                + LangConfig.getMsg("的执行清理命令失败:", 313) + order);
          }

        }
        
        }catch(Throwable t){
          LogUtils.warn(LangConfig.getMsg("删除安装包异常：", 314) +t.getMessage());
        }
      }
    } finally {
      if (wr != null)
        wr.close();
      if (rd != null)
        rd.close();
    }
  }
}
