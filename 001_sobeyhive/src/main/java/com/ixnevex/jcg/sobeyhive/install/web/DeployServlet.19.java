package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployServlet extends ServiceReqHandler {
	static AsyncThread asyncThread = null;
	static Object mutex = new Object();
	
	public static class DeployTaskConfig {
		public String deployStatus = "none";
		/**
		 * appName host
		 */
		public Map<String, List<String>> deployCtlAppNames = new HashMap<>();
		public DeployCommand currentCmd;
		// 30 分钟不活跃自动杀掉部署进程
		public long inactiveTimeMs = 1800000;
		public String errorMsg = null;
		public int maxTryTimes = 1;
		public boolean killed = false;
		public String logFile = null;
		public OutputStream out = null;
		public Process proc = null;
		public long activeTime = 0;
	}

	public static final DeployTaskConfig deployConfig = new DeployTaskConfig();

	static String deployBaseCmd = null;

	public static interface AsyncRunnable {
		Object run() throws Throwable;
	}

	public static class AsyncThread extends HasThread {
		AsyncRunnable thread;

		AsyncRunnable beforeCall;

		AsyncRunnable afterCall;

		AsyncRunnable failedCall;

		boolean lockElastic = true;

		Map<String, List<String>> appNames;

		AsyncThread(AsyncRunnable thread) {
			this(thread, null);
		}

		AsyncThread(AsyncRunnable thread, Map<String, List<String>> appNames) {
			this.thread = thread;
			if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
				if (deployListener == null) {
					deployListener = new DeployThreadListener();
				}
			}
			this.appNames = appNames;
		}

		public void run() {
			boolean locked = ServiceReqHandler.lockStarted;
			try {
				getConfig().errorMsg = null;
				if (lockElastic) {
					SysConfig.lockElastic = true;
				}
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					initDeployLog(getLogPush(), true);
					deployListener.start();
				}
				DeployLogsWebSocket.startPush(getLogPush());
				getConfig().deployStatus = "starting";
				writeDeployLog(getLogPush(), "################beging background task###################");
				getConfig().currentCmd = null;
				getConfig().activeTime = System.currentTimeMillis();
				getConfig().deployStatus = "running";
				getConfig().deployCtlAppNames.clear();
				if (appNames != null) {
					getConfig().deployCtlAppNames.putAll(appNames);
				}
				if (beforeCall != null) {
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
					writeDeployLog(beforeCall.run() + "");
					writeDeployLog(getLogPush(), "################end beforeCall task###################");
				}
				Object res = thread.run();
				writeDeployLog(getLogPush(), "AsyncThread res=" + res);
				writeDeployLog(getLogPush(), "################end###################\n\n");
				if (afterCall != null) {
					writeDeployLog(getLogPush(), "################beging afterCall task###################");
					afterCall.run();
					writeDeployLog(getLogPush(), "################end afterCall task###################");
				}
				getConfig().deployStatus = "deploySuccess";
				return;
			} catch (Throwable e) {
				writeDeployLog(getLogPush(), "deploy error:" + StringUtils.printStackTrace(e));
				if (getConfig().errorMsg == null)
					getConfig().errorMsg = e.getMessage();
				if (failedCall != null) {
					try {
						writeDeployLog(getLogPush(), "################beging failedCall task###################");
						failedCall.run();
					} catch (Throwable e1) {
						LogUtils.error("failedCall error:", e1);
					}
					writeDeployLog(getLogPush(), "################end failedCall task###################");
				}
				writeDeployLog(getLogPush(), "##############error end###################\n\n");
				getConfig().deployStatus = "deployError";
			} finally {
				if (locked) {
					lockStarted = false;
				}
				DeployLogsWebSocket.endPush(getLogPush());
				closeInstallLog(getLogPush());
				stopDeployThreadListener();
				synchronized (mutex) {
					if (lockElastic) {
						SysConfig.lockElastic = false;
					}
					asyncThread = null;
				}
			}
		}

		public void close() {
			DeployServlet.stopDeployThreadListener();
			if (getConfig().proc != null) {
				getConfig().proc.destroy();
				getConfig().proc = null;
			}
		}

		public LogBufferPush getLogPush() {
			return DeployLogsWebSocket.getPushThread();
		}

		public DeployTaskConfig getConfig() {
			return deployConfig;
		}

	}

	public static class AsyncDeployThread extends AsyncThread {

		Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");

		final List<DeployCommand> commands;

		AsyncDeployThread(List<DeployCommand> commands) {
			super((AsyncRunnable) null);
			this.commands = commands;
			if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
				if (deployListener == null) {
					deployListener = new DeployThreadListener();
				}
			}
		}

		boolean runCmd() throws Exception {
			getConfig().deployStatus = "running";
			getConfig().deployCtlAppNames.clear();
			if (getConfig().currentCmd.appHosts != null && !getConfig().currentCmd.appHosts.isEmpty()) {
				getConfig().deployCtlAppNames.putAll(getConfig().currentCmd.appHosts);
			}
			int reTryTimes = 0;

			List<String> m = new ArrayList<>();

			for (String string : getConfig().currentCmd.command.replaceAll("  ", " ").split(" ")) {
				m.add(string);
			}
			m.addAll(getConfig().currentCmd.params);

			if (SysConfig.isDebug && getConfig().currentCmd.command.startsWith(deployBaseCmd)) {
				m.add("-d");
			}
			// 运行命令
			while (reTryTimes < getConfig().maxTryTimes) {
				reTryTimes++;
				if (reTryTimes > 1) {
					writeDeployLog(getLogPush(), "################beging retry run###################");
					writeDeployLog(getLogPush(), "cmd:" + getConfig().currentCmd);
				} else {
					writeDeployLog(getLogPush(), "################beging run###################");

					writeDeployLog(getLogPush(), "cmd: " + getConfig().currentCmd);
				}
				getConfig().errorMsg = null;
				ProcessBuilder pb = new ProcessBuilder(m);
				String home = SysConfig.getInstallHome();
				pb.directory(new File(home));
				pb.environment().remove("DEBUG");
				getConfig().activeTime = System.currentTimeMillis();
				getConfig().proc = pb.start();
				BufferedInputStream in = null;
				BufferedReader br = null;
				try {
					String s;

					in = new BufferedInputStream(getConfig().proc.getInputStream());

					br = new BufferedReader(new InputStreamReader(in));
					String lastMsg = "";
					String errorList = "";
					while ((s = br.readLine()) != null) {
						s = s.trim();
						if (s.equals("")) {
							continue;
						}
						getConfig().activeTime = System.currentTimeMillis();
						Matcher m1 = logMach.matcher(s);
						if (m1.matches()) {
							lastMsg = m1.group(4).trim();
							writeDeployLog(getLogPush(), "deployExecLog: " + m1.group(4));
						} else {
							lastMsg = s.trim();
							writeDeployLog(getLogPush(), "deployExecLog: " + s);
						}

						if (lastMsg.indexOf("java.io.IOException:") >= 0) {
							lastMsg = lastMsg.replaceAll("java.io.IOException: java.io.IOException:",
									"java.io.IOException:")
									.replaceAll("java.io.IOException: java.io.IOException:", "java.io.IOException:");
							lastMsg = lastMsg.replace("Caused by:", "");
							errorList = lastMsg;
						}
						if (getConfig().killed) {
							try {
								getConfig().proc.destroy();
							} catch (Throwable e) {
							}
							getConfig().deployStatus = "deployKilled";
							throw new IOException("deployLogKilled");
						}
					}
					int res = getConfig().proc.waitFor();
					if (res == 0) {
						writeDeployLog(getLogPush(), "deploy exec success:" + getConfig().currentCmd);
						writeDeployLog(getLogPush(), "################end###################");
						try {
							getConfig().proc.destroy();
						} catch (Throwable e) {
						}
						getConfig().proc = null;
						return true;
					} else {
						if (reTryTimes < getConfig().maxTryTimes) {
							writeDeployLog(getLogPush(),
									"deploy error:" + (errorList.isEmpty() ? getConfig().currentCmd : errorList));
							try {
								getConfig().proc.destroy();
							} catch (Throwable e) {
							}

							writeDeployLog(getLogPush(), "################error retry next###################");
							continue;
						}

						if (getConfig().errorMsg == null) {
							getConfig().deployStatus = "deployError";
							getConfig().errorMsg = "deploy error:"
									+ (errorList.isEmpty() ? getConfig().currentCmd : errorList);
						}
						writeDeployLog(getConfig().errorMsg);
						try {
							getConfig().proc.destroy();
						} catch (Throwable e) {
						}
						throw new IOException(
								"deploy error:" + (errorList.isEmpty() ? getConfig().currentCmd : errorList));
					}
				} catch (Exception e) {
					if (reTryTimes < getConfig().maxTryTimes) {
						writeDeployLog(getLogPush(), "################error retry next###################");
						continue;
					}
					if (getConfig().errorMsg == null) {
						getConfig().errorMsg = e.getMessage();
					}
					writeDeployLog(getLogPush(), "################error end###################");
					throw e;
				} finally {
					br.close();
					in.close();
					if (getConfig().proc != null) {
						getConfig().proc.destroy();
						getConfig().proc = null;
					}
				}

			}
			writeDeployLog(getLogPush(), "################error end########unkown error###########");
			throw new IOException("deploy unkown error:" + getConfig().currentCmd);
		}

		public void run() {
			boolean locked = ServiceReqHandler.lockStarted;
			try {
				getConfig().errorMsg = null;
				if (lockElastic) {
					SysConfig.lockElastic = true;
				}
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					deployListener.start();
					initDeployLog(getLogPush(), true);
				}
				DeployLogsWebSocket.startPush(getLogPush());
				getConfig().deployStatus = "starting";
				writeDeployLog(getLogPush(), "################beging background task###################");
				getConfig().activeTime = System.currentTimeMillis();
				if (beforeCall != null) {
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
					writeDeployLog(beforeCall.run() + "");
					writeDeployLog(getLogPush(), "################beging beforeCall task###################");
				}
				for (DeployCommand cmd : commands) {
					getConfig().currentCmd = cmd;
					writeDeployLog(getLogPush(),
							"api " + getConfig().currentCmd.apiName + " 调用开始" + getConfig().currentCmd.desc);
					if (getConfig().currentCmd.beforeCall != null) {
						writeDeployLog(getLogPush(), "################beging sub beforeCall task###################");
						getConfig().currentCmd.beforeCall.run();
						writeDeployLog(getLogPush(), "################end sub beforeCall task###################");
					}
					try {
						runCmd();
						writeDeployLog(getLogPush(),
								"api " + getConfig().currentCmd.apiName + " 调用结束" + getConfig().currentCmd.desc);
						if (getConfig().currentCmd.afterCall != null) {
							writeDeployLog(getLogPush(),
									"################beging sub afterCall task###################");
							getConfig().currentCmd.afterCall.run();
							writeDeployLog(getLogPush(), "################end sub afterCall task###################");
						}
					} catch (IOException e) {
						writeDeployLog(getLogPush(),
								"api " + getConfig().currentCmd.apiName + " 调用异常" + getConfig().currentCmd.desc);
						if (getConfig().currentCmd.failedCall != null) {
							writeDeployLog(getLogPush(),
									"################beging sub failedCall task###################");
							getConfig().currentCmd.failedCall.run();
							writeDeployLog(getLogPush(), "################end sub failedCall task###################");
						}
						throw e;
					}
				}
				writeDeployLog(getLogPush(), "api " + getConfig().currentCmd.apiName + " 所有命令调用正常结束");
				writeDeployLog(getLogPush(), "##############end###################\n\n");
				if (afterCall != null) {
					writeDeployLog(getLogPush(), "################beging afterCall task###################");
					afterCall.run();
					writeDeployLog(getLogPush(), "################end afterCall task###################");
				}
				getConfig().deployStatus = "deploySuccess";
				return;
			} catch (Throwable e) {
				writeDeployLog(getLogPush(), "deploy error:" + StringUtils.printStackTrace(e));
				if (failedCall != null) {
					try {
						writeDeployLog(getLogPush(), "################beging failedCall task###################");
						failedCall.run();
					} catch (Throwable e1) {
						LogUtils.error("failedCall error:", e1);
					}
					writeDeployLog(getLogPush(), "################end failedCall task###################");
				}
				if (getConfig().errorMsg == null)
					getConfig().errorMsg = e.getMessage();
				writeDeployLog(getLogPush(), "##############error end###################\n\n");
				getConfig().deployStatus = "deployError";
			} finally {
				if (getLogPush().equals(DeployLogsWebSocket.pushThread)) {
					if (locked) {
						lockStarted = false;
					}
					lockStarted = false;
					DeployServlet.stopDeployThreadListener();
				}
				DeployLogsWebSocket.endPush(getLogPush());
				closeInstallLog(getLogPush());
				synchronized (mutex) {
					if (lockElastic) {
						SysConfig.lockElastic = false;
					}
					asyncThread = null;
				}
			}
		}
	}

	static DeployThreadListener deployListener = null;

	public static void stopDeployThreadListener() {
		try {
			if (deployListener != null) {
				deployListener.interrupt();
			}
		} catch (Throwable e) {
		} finally {
			deployListener = null;
		}
	}

	public static class DeployThreadListener extends HasThread {
		public void run() {
			deployConfig.killed = false;
			deployConfig.activeTime = System.currentTimeMillis();
			while (lockStarted && !deployConfig.killed) {
				long _activeTime = System.currentTimeMillis();
				try {
					if (_activeTime - deployConfig.activeTime > deployConfig.inactiveTimeMs) {
						deployConfig.activeTime = System.currentTimeMillis();
						writeDeployLog("deploy process dead  kill it ");
						try {
							deployConfig.proc.destroy();
						} catch (Throwable e) {
						}
						stopDeployThread();
					}
				} catch (Throwable e) {
				} finally {
					try {
						Thread.sleep(5000);
					} catch (Throwable e) {
					}
				}

			}
		}
	}

	public static void initDeployLog(final LogBufferPush pushThread) {
		initDeployLog(pushThread, false);
	}
}
