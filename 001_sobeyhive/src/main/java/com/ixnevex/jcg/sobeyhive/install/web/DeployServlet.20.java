package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployServlet extends ServiceReqHandler {


	static Object							  mutex				= new Object();

	public  interface AsyncTask {
		public DeployTaskConfig getTaskConfig();
	}

	public interface AsyncRunnable {
		public abstract Object run() throws Throwable;
	}

	public static class DeployTaskConfig {

		public String deployStatus = "none";
		public Map<String, List<String>> deployCtlAppNames = new HashMap<String, List<String>>();
		public DeployCommand currentCmd;

		public long		 inactiveTimeMs		  = 1000 * 60 * 30;
		public String	 errorMsg			  = null;
		public int		 maxTryTimes		  = 1;
		public boolean	 killed				  = false;
		public String	 logFile			  = null;
		public OutputStream	out				= null;
		public Process	  proc				= null;
		public long		activeTime		  = 0;
	}

	public final static DeployTaskConfig  deployConfig		 = new DeployTaskConfig();

	static AsyncThread asyncThread = null;


	public static void initDeployLog(LogBufferPush pushThread, boolean newFile) {
		try {
			if (pushThread.getTaskConfig().logFile == null) {
				String webappDir = SysConfig.getWebAppDir();
				if (webappDir.startsWith("file:/")){
					// strip "file:" but keep the leading slash of the path
					webappDir = webappDir.substring(5);
				}
				if (!webappDir.endsWith("/") && !webappDir.endsWith("\\")) {
					webappDir += File.separator;
				}
				pushThread.getTaskConfig().logFile = webappDir + "deploy.log";
				LogUtils.info("installLogFile=" + pushThread.getTaskConfig().logFile);
			}

			if (newFile) {
				closeInstallLog(pushThread);
				new File(pushThread.getTaskConfig().logFile).delete();
			}
			if (pushThread.getTaskConfig().out == null) {
				pushThread.getTaskConfig().out = new FileOutputStream(pushThread.getTaskConfig().logFile, true);
				pushThread.getTaskConfig().out.write("\n\n\n\n\n".getBytes());
			}
		} catch (Exception e) {

		}
	}

	public static String stopDeployThread() {
		try {
			lockStarted = false;
			deployConfig.killed = true;
			synchronized (mutex) {
				if (asyncThread != null) {
					asyncThread.close();
					asyncThread.interrupt();
				}
				asyncThread = null;
			}
		} catch (Throwable e) {
			writeDeployLog("kill  deploy process ");
			LogUtils.warn(LangConfig.getMsg("结束子线程", 4), e);
		}finally {
			lockStarted = false;
		}
		deployConfig.deployStatus = "deployKilled";
		return deployConfig.deployStatus;
	}

	public static void writeDeployLog(String msg) {
		DeployServlet.writeDeployLog(DeployLogsWebSocket.getPushThread(), msg);
	}

	public static void writeDeployLog(LogBufferPush pushThread, String msg) {
		DeployServlet.initDeployLog(pushThread);
		try {

			DeployLogsWebSocket.pushMessage(pushThread, msg);

			if (pushThread != null && pushThread instanceof LogBufferPush) {
				pushThread.getTaskConfig().out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
				pushThread.getTaskConfig().out.write(" ".getBytes());
				pushThread.getTaskConfig().out.write(msg.getBytes());
				pushThread.getTaskConfig().out.write("\n".getBytes());
			}
		} catch (Throwable e) {

			DeployServlet.closeInstallLog(pushThread);
		}
	}
	
	public static void writeDeployLog(LogBufferPush pushThread, String logContent, Throwable t) {
		DeployServlet.initDeployLog(pushThread);
		try {
			logContent += StringUtils.printStackTrace(t).replaceAll("\\n", "              \n");
			DeployLogsWebSocket.pushMessage(pushThread, logContent);
			pushThread.getTaskConfig().out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
			pushThread.getTaskConfig().out.write(" ".getBytes());
			pushThread.getTaskConfig().out.write(logContent.getBytes());
			pushThread.getTaskConfig().out.write("\n".getBytes());
		} catch (Throwable e) {
			DeployServlet.closeInstallLog(pushThread);
		}
	}

	public static void closeInstallLog(LogBufferPush pushThread) {
		try {
			if (pushThread.getTaskConfig().out != null) {
				pushThread.getTaskConfig().out.close();
			}
		} catch (Throwable e) {

		}
		pushThread.getTaskConfig().out = null;
	}

}
