/*
 * Command-line ZooKeeper client that runs one command (get, ls, set, create, rmr, rm or stat)
 * against one path and exits. main first loads installer.properties into the JVM and
 * SystemVariable settings. It then calls parseCommandline, which fills the static paramList and
 * zkUrl that main reads, so parsing must come before anything uses those two fields. main connects
 * with a ZkClient, runs the command and exits with status 0, or with status 1 on any Throwable.
 * ProcessSignal is a signal handler that stops a DaemonMaster and exits the process.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.tools;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.web.SystemInitListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.data.Stat;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * 用来zk相关操作
 */
public class Zk {
    /**
     * Arguments that are not recognised flags, in their original order: main treats the first as
     * the command, the second as the path and the third, if present, as the data.
     */
    static List<String> paramList = new ArrayList<String>();
    /**
     * Server address given after -server; stays empty when the flag is absent.
     */
    static String zkUrl = "";

    /**
     * Returns the value that follows a flag. When the flag is the last argument, i equals
     * args.length and the exception names the flag at args[i - 1]. Example: with args {"-server"},
     * j becomes 1, 1 < 1 is false, and the error names "-server".
     */
    static String getParamVal(String[] args, int i) {
        if (i < args.length) {
            return args[i];
        }
        throw new ParamsException(args[i - 1] + "没有参数值");
    }

    /**
     * Makes a single pass over the arguments. -server pre-increments j so its value is consumed
     * here and not also added to paramList. Unknown flags fall through into paramList. -h exits at
     * once, so any arguments after it are ignored.
     */
    public static void parseCommandline(String[] args) {
        for (int j = 0; j < args.length; j++) {
            String s = args[j];
            if (s.equals("-h")) {
                printHelp();
                System.exit(0);
            }else if (s.equals("-d")) {
                SysConfig.isDebug = true;
            }else if (s.equals("-server")) {
                zkUrl = getParamVal(args, ++j);
            }else{
                paramList.add(s);
            }
        }
    }

    static void printHelp() {
        System.out.println("-h 打印帮助");
        System.out.println("-d 调试运行,打印更多信息");
        System.out.println("-server 指定zk地址");
        System.out.println("get path");
        System.out.println("ls path");
        System.out.println("set path data");
        System.out.println("create path data");
        System.out.println("rmr path");
        System.out.println("rm path");
        System.out.println("stat path");
    }

    /**
     * Handles only TERM, INT and KILL; any other signal name is ignored.
     */
    static class ProcessSignal implements SignalHandler {
        DaemonMaster daemonMaster;

        ProcessSignal(DaemonMaster daemonMaster) {
            this.daemonMaster = daemonMaster;
        }

        @Override
        public void handle(Signal signal) {
            String nm = signal.getName();
            if (nm.equals("TERM") || nm.equals("INT") || nm.equals("KILL")) {
                LogUtils.info(LangConfig.getMsg("程序捕获到[", 14) + nm + LangConfig.getMsg("]信号,即将停止!", 15));
                try {
                    // stop runs on a separate daemon thread, so this handler can keep polling
                    // stopSuccess and still exit if stop blocks.
                    new HasThread() {
                        @Override
                        public void run() {
                            daemonMaster.stop();
                        }
                    }.setDaemon(true).start();
                } finally {
                    // 只给1秒时间用来关闭现有线程
                    for (int i = 0; i < 1000; i += 100) {
                        if (daemonMaster.stopSuccess) {
                            System.exit(1);
                        }
                        ToolUtil.sleep(100);
                    }
                    LogUtils.error("未能正确关闭");
                    ToolUtil.sleep(1000);
                    System.exit(1);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Configuration is loaded and copied into the system properties and SystemVariable before
        // the arguments are parsed and before the SysConfig lookups further down.
        SystemInitListener.inWebApp = true;
        Properties conf = new Properties();
        conf.load(SystemVariable.getResourceAsStream("installer.properties"));
        System.getProperties().putAll(conf);
        SystemVariable.getConf().putAll(conf);
        SystemConstant.setSYS_CONF_FILE("installer.properties");

        System.setProperty("logFileName", "zkctl");

        parseCommandline(args);
        // At least a command and a path are required; fewer prints the help and then throws.
        if (paramList.size() < 2) {
            printHelp();
            throw new ParamsException("不完整的命令参数");
        }
        // True only when -server supplied a non-empty address.
        boolean haveZkurl = (zkUrl != null && !zkUrl.equals(""));
        ZkClient zkClient = null;
        try {
            String zkurl = SysConfig.getZkUrl();
            // An address contained in the configured URL counts as the configured cluster:
            // haveZkurl becomes false and the configured URL is used. Example: configured
            // "a:2181,b:2181" with -server "b:2181" gives indexOf 8, so the configured URL is
            // kept. Any other address replaces it.
            if (haveZkurl) {
                if (zkurl.indexOf(zkUrl) >= 0) {
                    haveZkurl = false;
                }else{
                    zkurl = zkUrl;
                }
            }
            if (SysConfig.isDebug) {
                System.out.println("zkurl=" + zkurl);
            }
            zkClient = new ZkClient(zkurl, SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(), new StringZkSerializer());
            // Settings are refreshed from ZooKeeper only when talking to the configured cluster.
            if (!haveZkurl) {
                DaemonMaster.updateSysConfig(zkClient);
            }
            // The command and the path are taken off the front; whatever remains is the data.
            String command = paramList.remove(0);
            String path = paramList.remove(0);
            if (command.equals("set") || command.equals("create")) {
                String zkData = "";
                // set requires data, while create may write an empty string.
                if (command.equals("set") && paramList.isEmpty()) {
                    throw new ParamsException("未指定数据");
                }
                if (!paramList.isEmpty()) {
                    zkData = paramList.remove(0);
                }
                // Data starting with "/" or "./" is replaced by that file's contents when a
                // regular file exists at that path. Otherwise, or if reading fails, the literal
                // text is written.
                if (zkData.startsWith("/") || zkData.startsWith("./")) {
                    try {
                        if (new File(zkData).exists() && new File(zkData).isFile()) {
                            zkData = SysConfig.readFile(zkData);
                        }
                    } catch (Throwable e) {
                    }
                }
                // Only on the configured cluster, and only under BASE_NODE, is the data passed
                // through Zkctl.compData before writing. An external server receives the data
                // unchanged.
                if (!haveZkurl && path.startsWith(ZkConstant.BASE_NODE)) {
                    zkData = Zkctl.compData(zkData);
                }
                // set and create act the same: a missing node is created through
                // JsonZkSerializer.createNode, and an existing one is overwritten.
                if (!zkClient.exists(path)) {
                    JsonZkSerializer.createNode(zkClient, path, zkData, true, true);
                }else{
                    zkClient.writeData(path, zkData);
                }
                if (SysConfig.isDebug) {
                    System.out.println("path=" + path);
                    System.out.println("zkData=" + zkData);
                }
            }else if (command.equals("ls")) {
                System.out.println(zkClient.getChildren(path));
            }else if (command.equals("get")) {
                // The read is delegated to Zkctl.getData, which receives haveZkurl, so it can
                // treat the configured cluster differently.
                System.out.println(Zkctl.getData(zkClient, path, haveZkurl));
            }else if (command.equals("rmr")) {
                // rmr removes the whole subtree; rm below removes a single node.
                zkClient.deleteRecursive(path);
                if (SysConfig.isDebug) {
                    System.out.println("rmr " + path);
                }
            }else if (command.equals("rm")) {
                zkClient.delete(path);
                if (SysConfig.isDebug) {
                    System.out.println("rm " + path);
                }
            }else if (command.equals("stat")) {
                Stat stat = new Stat();
                // readData fills stat with the node's metadata, which is printed below. The data
                // itself is printed only in debug mode.
                String data = zkClient.readData(path, stat);
                if (SysConfig.isDebug) {
                    System.out.println(Zkctl.desData(data, path, haveZkurl));
                }
                System.out.println("stat " + path);
                System.out.println("cZxid=" + stat.getCzxid());
                System.out.println("ctime=" + stat.getCtime());
                System.out.println("mZxid=" + stat.getMzxid());
                System.out.println("mtime=" + stat.getMtime());
                System.out.println("pZxid=" + stat.getPzxid());
                System.out.println("cversion=" + stat.getCversion());
                System.out.println("dataVersion=" + stat.getVersion());
                System.out.println("aclVersion=" + stat.getAversion());
                System.out.println("ephemeralOwner=" + stat.getEphemeralOwner());
                System.out.println("dataLength=" + stat.getDataLength());
                System.out.println("numChildren=" + stat.getNumChildren());
            }
            // Reached after any command, including an unrecognised one, which matches no branch
            // and does nothing.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (zkClient != null) {
                zkClient.close();
                zkClient = null;
            }
        }
    }
}
