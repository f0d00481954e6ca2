package com.ixnevex.jcg.sobeyhive.install;

import com.ixnevex.jcg.sobeyhive.deployactor.Deployactor;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeploySysConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.web.SystemInitListener;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 安装器命令(sbin/installer master), 由 /install/、/expand/、/upgrade/ 路由按应用逐个运行:
 * install|expand|upgrade APP -noui -instype N [-clsinit init|end] [-d]
 * 输出日志行作为进度, 退出码 0 为成功
 */
public class InstallerMaster {
	public static void main(String[] args) {
		SystemInitListener.inWebApp = true;
		SystemConstant.setSYS_CONF_FILE("installer.properties");
		DaemonMaster daemonMaster = null;
		try {
			Properties conf = new Properties();
			conf.load(SystemVariable.getResourceAsStream("installer.properties"));
			System.getProperties().putAll(conf);
			SystemVariable.getConf().putAll(conf);
			System.setProperty("logFileName", "installer");
			SystemVariable.getConf().setProperty("logFileName", "installer");
			Deployactor.updateZkConfig();
			List<String> argList = Arrays.asList(args);
			String cmd = args[0], appName = args[1];
			int i = argList.indexOf("-instype");
			int type = i > 0 ? Integer.parseInt(args[i + 1]) : 0;
			i = argList.indexOf("-clsinit");
			String clsInit = i > 0 ? args[i + 1] : null;
			if (argList.contains("-d")) {
				SysConfig.getConf().put("log.level", "DEBUG");
				DeploySysConfigZkTracker.setLogLevel();
			}
			daemonMaster = new DaemonMaster(true);
			daemonMaster.initDeployExec();
			if (cmd.equals("install")) {
				daemonMaster.install.runInstall(appName, type, ClusterConfigPo.isSshInited, clsInit);
			} else if (cmd.equals("expand")) {
				daemonMaster.install.runExpand(appName, type, false, clsInit);
			} else if (cmd.equals("upgrade")) {
				daemonMaster.install.runUpgrad(appName, clsInit);
			} else {
				throw new IllegalArgumentException("usage: sbin/installer master install|expand|upgrade APP -noui -instype N [-clsinit init|end] [-d]");
			}
			LogUtils.info(cmd + " " + appName + " success");
			daemonMaster.stop();
			System.exit(0);
		} catch (Throwable e) {
			LogUtils.error(Arrays.toString(args) + " failed", e);
			if (daemonMaster != null) {
				daemonMaster.stop();
			}
			System.exit(1);
		}
	}
}
