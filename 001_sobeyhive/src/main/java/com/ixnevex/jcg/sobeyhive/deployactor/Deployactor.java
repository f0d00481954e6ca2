package com.ixnevex.jcg.sobeyhive.deployactor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployInstall;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.HaproxyUtils;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeploySysConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.web.SystemInitListener;

import java.io.IOException;
import java.util.Properties;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * 控制
 * 
 * 监控
 * 
 * 主机节点修改
 */
@SuppressWarnings("all")
public class Deployactor {
	public static CommandLine buildCommandline(String[] args) throws IOException {
		Options options = new Options();

		Option opt = new Option("h", "help", false, LangConfig.getMsg("打印帮助", 1));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("d", "debug", false, LangConfig.getMsg("调试运行，更多休眠和等待", 2));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("start", null, false, LangConfig.getMsg("启动服务，不可与stop同时出现 ", 3));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("stop", null, true, LangConfig.getMsg("停止服务，不可与start同时出现", 4));
		opt.setRequired(false);
		options.addOption(opt);
		//管理节点
		opt = new Option("node", null, false, LangConfig.getMsg("针对主机的操作 add/del 主机 ", 5));
		opt.setRequired(false);
		options.addOption(opt);
		opt = new Option("add", null, true, LangConfig.getMsg("node命令参数 添加主机到集群,可以多主机 node1:203.0.113.2:rootpass,node2:203.0.113.2:rootpass", 6));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("rpass", null, true, LangConfig.getMsg("add子命令参数 root用户密码 ", 6));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("del", null, true, LangConfig.getMsg("node命令参数 移除主机,可以多主机", 5));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("force", null, false, LangConfig.getMsg("node del/uninstall 命令参数 强制删除主机/强制卸载应用 ", 5));
		opt.setRequired(false);
		options.addOption(opt);

		//docker
		opt = new Option("mag", null, true, LangConfig.getMsg("在管理节点执行命令,主要针对主机docker的操作", 8));
		opt.setRequired(false);
		options.addOption(opt);
		//ssh exe
		opt = new Option("ssh", null, true, LangConfig.getMsg("远程命令执行", 9));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("cmd", null, true, LangConfig.getMsg("ssh命令参数   远程命令执行", 9));
		opt.setRequired(false);
		options.addOption(opt);

		//app install and uninstall
		opt = new Option("install", null, true, LangConfig.getMsg("执行应用安装, 些处不负责依赖关系处理", 9));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("uninstall", null, true, LangConfig.getMsg("执行应用反安装, 些处不负责依赖关系处理", 9));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("host", null, true, LangConfig.getMsg("install/uninstall命令参数   执行应用安装的主机", 9));
		opt.setRequired(false);
		options.addOption(opt);

		//app upgrade
		opt = new Option("upgrade", null, true, LangConfig.getMsg("升级:指定升级的应用名称，或者使用all升级所有配置了升级的应用", 9));
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("clsinit", null, true, LangConfig.getMsg("升级过程中集群命令类型", 13));
		opt.setRequired(false);
		options.addOption(opt);

		// buildha
		opt = new Option("buildha", null, false, "解析/etc/haproxy/haproxy.cfg 生成负载均衡服务规则");
		opt.setRequired(false);
		options.addOption(opt);

		final PosixParser parser = new PosixParser();
		final HelpFormatter hf = new HelpFormatter();
		hf.setWidth(110);
		CommandLine commandLine = null;
		try {
			commandLine = parser.parse(options, args, false);

			if (commandLine.hasOption('h')) {
				hf.printHelp("queue", options, true);
				return null;
			}
			int cmdType = 0;
			cmdType = cmdType + (commandLine.hasOption("start") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("stop") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("node") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("mag") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("ssh") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("install") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("uninstall") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("upgrade") ? 1 : 0);
			cmdType = cmdType + (commandLine.hasOption("buildha") ? 1 : 0);
			//判断操作选项
			if (cmdType < 1) {
				hf.printHelp("queue", options, true);
				throw new ParamsException("param error:没有主操作参数");
			} else if (cmdType > 1) {
				if (!(commandLine.hasOption("node") && commandLine.hasOption("add") && commandLine.hasOption("install"))) {
					hf.printHelp("queue", options, true);
					throw new ParamsException("param error:存在多个主操作参数");
				}
			}
		} catch (final ParseException e) {
			hf.printHelp("queue", options, true);
			throw new ParamsException("param parse error:", e);
		}

		return commandLine;
	}

	static class ProcessSignal implements SignalHandler {
		DaemonMaster master;

		ProcessSignal(DaemonMaster daemonMaster) {
			master = daemonMaster;
		}

		@Override
		public void handle(Signal signal) {
			String nm = signal.getName();
			if (nm.equals("TERM") || nm.equals("INT") || nm.equals("KILL")) {
				LogUtils.info(LangConfig.getMsg("程序捕获到[", 14) + nm + LangConfig.getMsg("]信号,即将停止!", 15));
				try {
					HasThread stopThr = new HasThread() {
						public void run() {
							master.stop();
						}
					}.setDaemon(true);
					stopThr.setPriority(stopThr.getThread().getThreadGroup().getMaxPriority());
					stopThr.start();
					int time = 0;
					while (time < 1000) {
						if (master.stopSuccess) {
							System.exit(1);
						}
						time += 10;
						ToolUtil.sleep(10);
					}
				} finally {
					int time = 0;
					while (time < 1000) {
						if (master.stopSuccess) {
							System.exit(1);
						}
						time += 100;
						ToolUtil.sleep(100);
					}
					LogUtils.error("未能正确关闭");
					System.exit(1);
				}
			}
		}
	}

	public static void updateZkConfig() {
		String zkUrl = SysConfig.getZkUrl();
		if (zkUrl == null || zkUrl.trim().isEmpty()) {
			return;
		}
		int retryTime = 0;
		while(retryTime++ < 3) {
			try {
				ZkClient zkClient = new ZkClient(SysConfig.getZkUrl(), SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(), new StringZkSerializer());
				DaemonMaster.updateSysConfig(zkClient);
				zkClient.close();
				break;
			} catch (Throwable e) {
				try {
					if (SysConfig.getZkUrlIsAuto()) {
						if (retryTime ==1) {
							long n = System.currentTimeMillis();
							String cmd = "${ZOOKEEPER_HOME}/sbin/start-zk.sh";
							int res = DeployExec.localExecCommand(null, null, new String[] { cmd });
							DeployExec.writeOrderLog(n, "deploy", DaemonMaster.master.hostName, "zookeeper", "auto-start", cmd, res, "");
						} else {
							DeployInstall.modInstallConfFileZkUrl(System.getenv("ZOOKEEPER_URL"));
							SysConfig.getConf().setProperty("zk.connect", System.getenv("ZOOKEEPER_URL"));
						}
						ToolUtil.sleep(2000);
					}
				} catch (Throwable e2) {

				}
				LogUtils.error("updateZkConfig", e);
			}
		}
		// retryTime only passes 3 when all attempts failed
		if (retryTime > 3) {
			LogUtils.warn("配置错误,无法连接zk服务器:" + zkUrl);
		}
	}

	public static void main(String[] args) throws IOException {
		//初始化环境及配置文件
		SystemInitListener.inWebApp = true;
		//构建环境
		SystemConstant.setSYS_CONF_FILE("installer.properties");
		Properties conf = new Properties();
		conf.load(SystemVariable.getResourceAsStream("installer.properties"));
		System.getProperties().putAll(conf);
		SystemVariable.getConf().putAll(conf);
		System.setProperty("logFileName", "deployactor");
		SystemVariable.getConf().setProperty("logFileName", "deployactor");
		ToolUtil.sleep(10000);
		//更新zookeeper服务器
		updateZkConfig();
		//解析命令
		CommandLine cmd = buildCommandline(args);
		if (cmd == null) {
			throw new IOException(LangConfig.getMsg("参数错误", 16));
		}
		boolean isStart = cmd.hasOption("start") ? true : false;
		boolean isStop = cmd.hasOption("stop") ? true : false;
		boolean node = cmd.hasOption("node") ? true : false;
		boolean docker = cmd.hasOption("mag") ? true : false;
		boolean ssh = cmd.hasOption("ssh") ? true : false;
		boolean install = cmd.hasOption("install") ? true : false;
		boolean uninstall = cmd.hasOption("uninstall") ? true : false;
		boolean upgrade = cmd.hasOption("upgrade") ? true : false;
		boolean buildha = cmd.hasOption("buildha") ? true : false;
		String debug = System.getenv("DEBUG");
		
		//master
		DaemonMaster daemonMaster = new DaemonMaster(!isStart);

		//注册信号
		ProcessSignal processSignal = new ProcessSignal(daemonMaster);
		long sleepTime = 0;
		if (debug != null && debug.indexOf("dt_socket,server=y,suspend=n,address") >= 0) {
			LogUtils.info("sleep 10000ms for debug link");
			sleepTime = 10000;
			// debug 模式设置10000ms的时间
			SysConfig.getConf().put("log.level", "DEBUG");
			DeploySysConfigZkTracker.setLogLevel();
		}
		if (sleepTime == 0) {
			//random sleep time
			sleepTime = (long) (100 + Math.random() * 3000);
		}
		ToolUtil.sleep(sleepTime);

		//注册进程停止信号
		Signal.handle(new Signal("TERM"), processSignal);
		Signal.handle(new Signal("INT"), processSignal);

		//开始按命令行参数执行操作
		if (isStart) {
			try {
				daemonMaster.setDeployactorService();
				daemonMaster.start();
				//明确调用系统退出
				System.exit(0);
			} catch (Throwable e) {
				LogUtils.error(LangConfig.getMsg("发生错误: ", 17) + e.getMessage() + LangConfig.getMsg(" --程序即将退出!", 18), e);
				System.exit(1);
			} finally {
				daemonMaster.stop();
			}
		} else if (isStop) {
			try {
				daemonMaster.setDeployactorService();
				daemonMaster.stop(cmd.getOptionValue("stop"));
				//明确调用系统退出
				System.exit(0);
			} catch (Throwable e) {
				LogUtils.error("停止服务异常", e);
				System.exit(1);
			} finally {
				if (daemonMaster != null) {
					daemonMaster.stop();
				}
			}
		} else if (node) {
			try {
				daemonMaster.initDeployExec();
				boolean add = cmd.hasOption("add");
				boolean del = cmd.hasOption("del");

				if (add && del) {
					throw new ParamsException("add 与 del 不能同时出现");
				}
				if (add) {
					final String rpass = cmd.getOptionValue("rpass", "");
					daemonMaster.deployExec.addNode(cmd.getOptionValue("add"), rpass);
					installApp(daemonMaster, cmd);
				} else if (del) {
					daemonMaster.deployExec.delNode(cmd.getOptionValue("del"), cmd.hasOption("force"));
				} else {
					throw new Exception(LangConfig.getMsg("参数错误: node 命令需要add/del指定要添加或删除的节点", 18));
				}
				//明确调用系统退出
				System.exit(0);

			} catch (Throwable e) {
				try {
					LogUtils.error("node 执行失败", e);
					if (daemonMaster != null) {
						daemonMaster.stop();
					}
				} catch (Exception en) {
					LogUtils.error(en);
				} finally {
					System.exit(1);
				}
			} finally {
				daemonMaster.stop();
			}
		} else if (docker) {
			try {
				daemonMaster.initDeployExec();
				daemonMaster.deployExec.dockerExec(cmd.getOptionValue("mag"));
				//明确调用系统退出
				System.exit(0);
			} catch (Throwable e) {
				try {
					LogUtils.error("mag " + cmd.getOptionValue("mag"), e);
					if (daemonMaster != null) {
						daemonMaster.stop();
					}
				} catch (Exception en) {
				} finally {
					System.exit(1);
				}
			} finally {
				daemonMaster.stop();
			}
		} else if (ssh) {
			try {
				boolean ccmd = cmd.hasOption("cmd");
				daemonMaster.initDeployExec();
				if (ccmd) {
					daemonMaster.deployExec.sshExec(cmd.getOptionValue("ssh"), cmd.getOptionValue("cmd"));
					//明确调用系统退出
					System.exit(0);
				} else {
					throw new Exception(LangConfig.getMsg("参数错误: ssh 命令需要cmd指定要执行的命令", 18));
				}
			} catch (Throwable e) {
				try {
					LogUtils.error("ssh " + cmd.getOptionValue("ssh") + " " + cmd.getOptionValue("cmd"), e);
					if (daemonMaster != null) {
						daemonMaster.stop();
					}
				} catch (Exception en) {
				} finally {
					System.exit(1);
				}
			} finally {
				daemonMaster.stop();
			}
		} else if (install) {
			installApp(daemonMaster, cmd);
		} else if (upgrade) {
			upgradeApp(daemonMaster, cmd);
		} else if (uninstall) {
			uninstallApp(daemonMaster, cmd);
		} else if (buildha) {
			HaproxyUtils.buildHaproxyToLb(daemonMaster, "file", false);
		}
	}

	/**
	 * 升级指定应用
	 * @param daemonMaster 
	 * @param cmd
	 */
	static void upgradeApp(DaemonMaster daemonMaster, CommandLine cmd) {
		try {
			daemonMaster.initDeployExec();
			daemonMaster.install.runUpgrad(cmd.getOptionValue("upgrade"), cmd.getOptionValue("clsinit"));
			//明确调用系统退出
			System.exit(0);
		} catch (Throwable e) {
			try {
				LogUtils.error("upgrade "+cmd.getOptionValue("upgrade")+" ", e);
				if (daemonMaster != null) {
					daemonMaster.stop();
				}
			} catch (Exception en) {
				LogUtils.error(en);
			} finally {
				System.exit(1);
			}
		} finally {
			daemonMaster.stop();
		}
	}

	/**
	 * 卸载指定应用
	 * @param daemonMaster 
	 * @param cmd
	 */
	static void uninstallApp(DaemonMaster daemonMaster, CommandLine cmd){
		if (!cmd.hasOption("uninstall")) {
			return;
		}
		try {
			boolean chost = cmd.hasOption("host");
			daemonMaster.initDeployExec();
			if (chost) {
				daemonMaster.deployExec.uninstallApp(cmd.getOptionValue("uninstall"), cmd.getOptionValue("host"), !cmd.hasOption("force"));
			} else {
				throw new Exception(LangConfig.getMsg("参数错误: uninstall 命令需要host指定目标主机", 18));
			}
			//明确调用系统退出
			System.exit(0);
		} catch (Throwable e) {
			try {
				LogUtils.error("uninstall " + cmd.getOptionValue("uninstall") + " on " + cmd.getOptionValue("host"), e);
				if (daemonMaster != null) {
					daemonMaster.stop();
				}
			} catch (Exception en) {
				LogUtils.error(en);
			} finally {
				System.exit(1);
			}
		} finally {
			daemonMaster.stop();
		}
	}

	/**
	 * 安装指定应用
	 * @param daemonMaster 
	 * @param cmd
	 */
	static void installApp(DaemonMaster daemonMaster, CommandLine cmd){
		if (!cmd.hasOption("install")) {
			return;
		}
		try {
			boolean chost = cmd.hasOption("host");
			daemonMaster.initDeployExec();
			if (chost) {
				daemonMaster.deployExec.installApp(cmd.getOptionValue("install"), cmd.getOptionValue("host"));
			} else {
				throw new Exception(LangConfig.getMsg("参数错误: install 命令需要host指定目标主机", 18));
			}
			//明确调用系统退出
			System.exit(0);
		} catch (Throwable e) {
			try {
				LogUtils.error("install " + cmd.getOptionValue("install") + " on " + cmd.getOptionValue("host"), e);
				if (daemonMaster != null) {
					daemonMaster.stop();
				}
			} catch (Exception en) {
				LogUtils.error(en);
			} finally {
				System.exit(1);
			}
		} finally {
			daemonMaster.stop();
		}
	}
}
