/*
 * Runs one ZooKeeper maintenance command from the command line: reading, writing, deleting or
 * listing nodes, saving node data to files, importing and exporting application configs between
 * the APP_SRC directory and the app nodes, changing app version lists, and printing base cluster
 * facts. main loads installer.properties, parses options with buildCommandline, checks them, opens
 * a string-serialized ZkClient and branches on the -c value. Data under BASE_NODE passes through
 * compData when written and desData when read, but only when the connection uses the configured
 * cluster URL. The process ends through System.exit: 0 after a command completes, 1 after any
 * Throwable inside the command block.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.tools;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.ArrayUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.SystemConstant;
import com.ixnevex.jcg.support.sys.SystemVariable;
import com.ixnevex.jcg.support.utils.Convert;
import com.ixnevex.jcg.support.utils.StringUtils;
import com.ixnevex.jcg.support.web.SystemInitListener;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

@SuppressWarnings("all")
public class Zkctl {
    
    /**
     * Pipe-separated list that is both shown in the -c help text and split on "|" in main to
     * validate -c. A new command needs an entry here and a branch in main.
     */
    static String subCommand = "rmr|rm|get|set|save|exp|imp|ls|upappver|addappver|base";
    /**
     * Declares every option as optional; main checks which ones each command needs. Returns null
     * after printing help when parsing fails, and exits with status 0 when -h is given.
     */
    public static CommandLine buildCommandline(String[] args) {
        Options options = new Options();
        
        Option opt = new Option("h", "help", false, LangConfig.getMsg("打印帮助",1));
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("debug",null, false, LangConfig.getMsg("调试运行，更多休眠和等待",2));
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("zkurl",null, true, "zk地址");
        opt.setRequired(false);
        options.addOption(opt);
        
        // The base command reads its selector from -d, not from -p.
        opt = new Option("c","cmd", true, "zk操作命令 "+subCommand+"\n base -d [master,masterIp,masterHost,appList,lbList,nodeList]");
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("p","path", true, "要操作的ZK路径|upappver appName|addappver appName");
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("d","data", true, "要更新到zk中的数据[set]或目录[save]");
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("f","file", true, "要更新到zk中的数据文件路径");
        opt.setRequired(false);
        options.addOption(opt);
        
        opt = new Option("v","version", true, "要更新到zk中的数据文件路径|upappver appVersion|addappver appVersion");
        opt.setRequired(false);
        options.addOption(opt);
 
        PosixParser parser = new PosixParser();
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(110);
        CommandLine commandLine = null;
        try {
            // With stopAtNonOption false, an unknown option raises ParseException instead of
            // ending the parse, so it leads to the help-and-null path below.
            commandLine = parser.parse(options, args,false);
            if (commandLine.hasOption('h')) {// 打印使用帮助
                hf.printHelp("queue", options,true);
                System.exit(0);
            }
        } catch (ParseException e) {
            hf.printHelp("queue", options,true);
            LogUtils.error("param parse error:", e);
            return null;
        }
        return commandLine;
    }
    
    /**
     * Shutdown handler holding a DaemonMaster. On TERM, INT or KILL it starts the closure thread
     * and then waits for daemonMaster.stopSuccess before exiting. Any other signal name is
     * ignored.
     */
    static class ProcessSignal implements SignalHandler {
        DaemonMaster daemonMaster;
        ProcessSignal(DaemonMaster daemonMaster) {
            this.daemonMaster = daemonMaster;
        }

        @Override
        public void handle(Signal signal) {
            int timeOut = 1000;
            String nm = signal.getName();
            if (nm.equals("TERM") || nm.equals("INT") || nm.equals("KILL")) {
                LogUtils.info(LangConfig.getMsg("程序捕获到[",14) + nm + LangConfig.getMsg("]信号,即将停止!",15));
                try {
                    ZkctlProcessSignalClosure closeThread = new ZkctlProcessSignalClosure(this);
                    // Runs as a daemon thread so it cannot keep the JVM alive after System.exit is
                    // reached.
                    closeThread.setDaemon(true);
                    closeThread.start();
                } finally {
                    // 等待关闭完成,超时后强制退出
                    for (int i = 0; i < timeOut; i += 100) {
                        if (daemonMaster.stopSuccess) {
                            System.exit(1);
                        }
                        ToolUtil.sleep(100);
                    }
                    LogUtils.error("未能正确关闭");
                    ToolUtil.sleep(1000);
                    // After the timeout it logs, sleeps one more second and exits. The exit status
                    // is 1 on both the success and the timeout paths.
                    System.exit(1);
                }
            }
        }
    }
    
    public static void main(String[] args) throws IOException {
        SystemInitListener.inWebApp = true;
        Properties conf = new Properties();
        conf.load(SystemVariable.getResourceAsStream("installer.properties"));
        // Copies the installer settings into both the JVM system properties and SystemVariable's
        // configuration, so code that reads either source sees them.
        System.getProperties().putAll(conf);
        SystemVariable.getConf().putAll(conf);
        SystemConstant.setSYS_CONF_FILE("installer.properties");
        System.setProperty("logFileName", "zkctl");
        CommandLine cmd = buildCommandline(args);
        // A null result means parsing failed and help has already been printed.
        if (cmd == null) {
            throw new IOException(LangConfig.getMsg("参数错误",16));
        }
        if (!cmd.hasOption("c")) {
            throw new ParamsException("param:cmd  not exists");
        }
        String command = cmd.getOptionValue("c");

        // exp, imp and base work without -p. For imp, -p is an optional comma-separated list of
        // app names. Every other command needs a path.
        if (!command.equals("exp") && !command.equals("imp") && !command.equals("base") && !cmd.hasOption("p")) {
            throw new ParamsException("param:path not exists");
        }
        if (cmd.hasOption("debug")) {
            SysConfig.isDebug = true;
        }
        String debug = System.getenv("DEBUG");
        // When DEBUG holds a JDWP socket setting, the tool pauses 15 s before connecting so a
        // remote debugger has time to attach.
        if (debug != null && debug.indexOf("dt_socket,server=y,suspend=n,address") >= 0) {
            ToolUtil.sleep(15000);
        }

        String path = cmd.getOptionValue("p");
        boolean haveZkurl = cmd.hasOption("zkurl");
        boolean havedata = cmd.hasOption("d");
        boolean havefile = cmd.hasOption("f");
        ZkClient zkClient = null;
        try {
            // Checks from here on run inside the try block, so a failure prints a stack trace and
            // exits with status 1. The checks above it throw straight out of main.
            if (!Arrays.asList(subCommand.split("\\|")).contains(command)) {
                throw new ParamsException("不支持的命令参数");
            }
            // havedata == havefile is true when both sources are given or neither is, so set needs
            // exactly one of -d or -f.
            if (command.equals("set") && (havedata == havefile)) {
                throw new ParamsException("参数错误,只能指定一个数据来源[-data|-f]");
            }
            String zkurl = SysConfig.getZkUrl();
            // If the given URL is a substring of the configured one, it counts as the same cluster
            // and haveZkurl is reset. Example: configured "a:2181,b:2181" and -zkurl "b:2181"
            // keeps the configured URL. Any other URL is used as given, and haveZkurl stays true.
            if (haveZkurl) {
                String _zkurl = cmd.getOptionValue("zkurl");
                if (zkurl.indexOf(_zkurl) >= 0) {
                    haveZkurl = false;
                } else {
                    zkurl = _zkurl;
                }
            }
            if (SysConfig.isDebug) {
                System.out.println("zkurl="+ zkurl);
            }
            // Session and connect timeouts come from SysConfig. StringZkSerializer makes readData
            // and writeData work with Strings.
            zkClient = new ZkClient(zkurl,SysConfig.getZkSessionTOMS(), SysConfig.getZkConnectTOMS(), new StringZkSerializer());
            if (!haveZkurl) {
                // Runs only for the configured cluster, before any node is read or written by the
                // commands below.
                DaemonMaster.updateSysConfig(zkClient);
            }
            if (command.equals("set")) {
                String zkData = "";
                if (havedata) {
                    zkData = cmd.getOptionValue("data");
                } else {
                    zkData = SysConfig.readFile(cmd.getOptionValue("f"));
                }
                // Compression applies only on the configured cluster and only for paths under
                // BASE_NODE. A foreign cluster, or any other path, receives the text unchanged.
                if(!haveZkurl && path.startsWith(ZkConstant.BASE_NODE)){
                    zkData = compData(zkData);
                }
                // A missing node is created through JsonZkSerializer.createNode; an existing node
                // has its data overwritten.
                if (!zkClient.exists(path)) {
                    JsonZkSerializer.createNode(zkClient, path, zkData, true, true);
                }else{
                    zkClient.writeData(path, zkData);
                }
                if (SysConfig.isDebug) {
                    System.out.println("path=" + path);
                    System.out.println("zkData=" + zkData);
                }
            }else if (command.equals("get")) {
                System.out.println(getData(zkClient, path,haveZkurl));
            }else if (command.equals("rmr")) {
                // Removes the node and its whole subtree. rm below uses a plain delete, which
                // ZooKeeper rejects for a node that still has children.
                zkClient.deleteRecursive(path);
                if (SysConfig.isDebug) {
                    System.out.println("rmr "+path);
                }
            }else if (command.equals("rm")) {
                zkClient.delete(path);
                if (SysConfig.isDebug) {
                    System.out.println("rm "+path);
                }
            }else if (command.equals("ls")) {
                // Prints the child names in List.toString form, for example "[a, b]".
                System.out.println(zkClient.getChildren(path));
            }else if (command.equals("save")) {
                // save needs exactly one target: a directory with -d or a single file with -f.
                if((havedata == havefile)){
                    throw new ParamsException("参数错误,只能指定一个目标[-d|-f]");
                }
                // Writes each direct child to dir/<child>.json, decoded through getData.
                // Grandchildren are not included.
                if(havedata){ // 提取到目录{path.appName}.json
                    String dir = cmd.getOptionValue("data");
                    // A missing directory is created. An existing path that is not a directory
                    // aborts the command.
                    if(!new File(dir).exists()){
                        new File(dir).mkdirs();
                    }else if(!new File(dir).isDirectory()){
                        throw new IOException("目标"+dir+"非目录");
                    }
                    if(SysConfig.isDebug){
                        System.out.println("export "+path+" subnode data to dir:"+dir);
                    }
                    List<String> chd = zkClient.getChildren(path);
                    for(String node: chd){
                        String cnt =  getData(zkClient,path+"/"+node,haveZkurl);
                        SysConfig.writeFile(dir+"/"+node+".json", cnt);
                        if(SysConfig.isDebug){
                            System.out.println("save "+path+"/"+node+" data to "+dir+"/"+node+".json");
                        }
                    }
                
                }else{ // 全部提取到单个文件
                    // Only the node's own data is written here; its children are not.
                    String cnt =  getData(zkClient,path,haveZkurl);
                    SysConfig.writeFile(cmd.getOptionValue("f"), cnt);
                    if(SysConfig.isDebug){
                        System.out.println("save "+path+" to "+cmd.getOptionValue("f"));
                    }
                }
            }
            else if (command.equals("imp")) {
                impAppConfig(zkClient,path);
                // After import, every registered app node is written back to its APP_SRC file
                // without printing.
                expAppConfig(zkClient,false);
            }
            else if (command.equals("exp")) {
                expAppConfig(zkClient,true);
            }
            else if (command.equals("upappver")) {
                if (!cmd.hasOption("p")) {
                    throw new ParamsException("未使用 -p 指定appName");
                }
                if (!cmd.hasOption("v")) {
                    throw new ParamsException("未使用 -v 指定appName版本");
                }
                // -p carries the app name and -v the version string.
                String appName = cmd.getOptionValue("p");
                String appVer = cmd.getOptionValue("v");
                updateAppVersion(zkClient,appName,appVer);
            }else if (command.equals("addappver")) {
                if (!cmd.hasOption("p")) {
                    throw new ParamsException("未使用 -p 指定appName");
                }
                if (!cmd.hasOption("v")) {
                    throw new ParamsException("未使用 -v 指定appName版本");
                }
                String appName = cmd.getOptionValue("p");
                String appVer = cmd.getOptionValue("v");
                addAppVersion(zkClient,appName,appVer);
            }else if (command.equals("base")) {
                // The selector comes from -d. Without -d, data is null, the equals call throws,
                // and the process exits with status 1.
                String data = cmd.getOptionValue("data");
                if (data.equals("path")) {
                    System.out.println(ZkConstant.BASE_NODE);
                }
                else if(data.equals("master")){
                    System.out.println(getData(zkClient, ZkConstant.MANAGER_MASTER,false));
                }else if(data.equals("masterIp") || data.equals("masterHost")){
                    data = getData(zkClient, ZkConstant.MANAGER_MASTER,false);
                    // The master node holds a JSON array. Element 0 is printed for masterHost and
                    // element 1 for masterIp; for ["h","ip"], masterIp prints "ip".
                    List<String> master = JsonZkSerializer.objectMapper.readValue(data, List.class);
                    if(master != null){
                        // The -d option is read again because data now holds the master JSON.
                        if(cmd.getOptionValue("data").equals("masterIp"))System.out.println(master.get(1));
                        else System.out.println(master.get(0));
                    }
                }
                else if(data.equals("appList")){
                    path = ZkConstant.APP_PATH;
                    List<String> chd = zkClient.getChildren(path);
                    // The list selectors print the child names joined by commas with no spaces.
                    System.out.println(StringUtils.join(chd, ","));
                }
                else if(data.equals("nodeList")){
                    path = ZkConstant.CLUSTER_NODES;
                    List<String> chd = zkClient.getChildren(path);
                    System.out.println(StringUtils.join(chd, ","));
                }
                else if(data.equals("lbList")){
                    path = ZkConstant.LOAD_BALANCE+"/services";
                    List<String> chd = zkClient.getChildren(path);
                    System.out.println(StringUtils.join(chd, ","));
                }
            }
            System.exit(0);
        } catch (Throwable e) {
            // Any Throwable, including ParamsException, ends the process with status 1.
            e.printStackTrace();
            System.exit(1);
        }finally{
            if (zkClient != null) {
                zkClient.close();
                zkClient = null;
            }
        }
    }
    /**
     * Adds a version to an app's version list only if it is absent. Bit 0 of insConfType picks
     * "app.versions" when set and "cluster.versions" when clear: "3" gives 3&1=1, so app.versions;
     * "2" gives cluster.versions. After adding, the list is sorted and the app node is rewritten
     * compressed. If the version is already present, the method prints a message and writes
     * nothing.
     */
    static void addAppVersion(ZkClient zkClient,String appName,String appVer) throws IOException{
        String cnt = readAppConfig(zkClient,appName);
        @SuppressWarnings("unchecked")
        Map<String, Object> appAttr = JsonZkSerializer.deserialize(cnt, Map.class);
        int insConfType = Convert.toInt(SysConfig.getMapValue(appAttr, "insConfType", "0"),0);
        boolean needUpdate = false;
        // Masking with 1 yields only 0 or 1, so comparing with 1 is the same as testing the bit.
        if((insConfType & 0x00000001) == 1){
            List<String> apVers = SysConfig.getMapValue(appAttr, "app.versions");
            if (SysConfig.isDebug) {
                System.out.println("appVers=" + apVers);
            }
            if(!apVers.contains(appVer)){
                apVers.add(appVer);
                ArrayUtils.sortAppVersion(apVers);
                needUpdate = true;
            }
        }else{
            List<String> apVers = SysConfig.getMapValue(appAttr, "cluster.versions");
            if (SysConfig.isDebug) {
                System.out.println("appVers=" + apVers);
            }
            if(!apVers.contains(appVer)){
                apVers.add(appVer);
                ArrayUtils.sortAppVersion(apVers);
                needUpdate = true;
            }
        }
        if(!needUpdate){
            System.out.println("version exists not update");
            return;
        }
        String zkData = JsonZkSerializer.serializes(appAttr);
        if (SysConfig.isDebug) {
            System.out.println("new appAttr=" + appAttr);
        }
        // Unlike set, there is no zkurl or BASE_NODE check here, so the data is compressed
        // whenever the compression bit is on.
        zkData = compData(zkData);
        String appPath = ZkConstant.APP_PATH+"/"+appName;
        if (SysConfig.isDebug) {
            System.out.println("appPath=" + appPath);
        }
        // readAppConfig has already confirmed that this node exists, which writeData requires.
        zkClient.writeData(appPath, zkData);
        System.out.println("add "+appName+" verstion for "+appVer+" success");
        if (SysConfig.isDebug) {
            System.out.println("zknode appAttr=" + readAppConfig(zkClient,appName));
        }
    }
    /**
     * Sets "version" to appVer and rewrites appHome by replacing every occurrence of the old
     * version text. Example: appHome "/opt/x-1.0" with version "1.0" and appVer "1.1" becomes
     * "/opt/x-1.1". The new version is also put into the matching version list. Unlike
     * addAppVersion, the node is always rewritten.
     */
    static void updateAppVersion(ZkClient zkClient,String appName,String appVer) throws IOException{
        String cnt = readAppConfig(zkClient,appName);
        @SuppressWarnings("unchecked")
        Map<String, Object> appAttr = JsonZkSerializer.deserialize(cnt, Map.class);
        
        String appHome = SysConfig.getMapValue(appAttr, "appHome", "${APP_BASE}/${appName}-${version}");
        // The old version is captured before the next line overwrites it, because the appHome
        // rewrite needs it.
        String version = SysConfig.getMapValue(appAttr, "version", "");
        if (SysConfig.isDebug) {
            System.out.println("appHome=" + appHome);
            System.out.println("version=" + version);
        }
        SysConfig.setMapValue(appAttr, "version", appVer);
        // An empty old version leaves appHome unchanged; replacing "" would insert appVer between
        // every character.
        if (!version.isEmpty()) {
            appHome = appHome.replace(version, appVer);
        }
        SysConfig.setMapValue(appAttr, "appHome", appHome);
        
        int insConfType = Convert.toInt(SysConfig.getMapValue(appAttr, "insConfType", "0"),0);
        if((insConfType & 0x00000001) == 1){
            List<String> apVers = SysConfig.getMapValue(appAttr, "app.versions");
            if (SysConfig.isDebug) {
                System.out.println("apVers=" + apVers);
            }
            if(!apVers.contains(appVer)){
                apVers.add(appVer);
                ArrayUtils.sortAppVersion(apVers);
            }
        }else{
            List<String> apVers = SysConfig.getMapValue(appAttr, "cluster.versions");
            if (SysConfig.isDebug) {
                System.out.println("apVers=" + apVers);
            }
            if(!apVers.contains(appVer)){
                apVers.add(appVer);
                ArrayUtils.sortAppVersion(apVers);
            }
        }
        String zkData = JsonZkSerializer.serializes(appAttr);
        if (SysConfig.isDebug) {
            System.out.println("new appAttr=" + appAttr);
        }
        zkData = compData(zkData);
        String appPath = ZkConstant.APP_PATH+"/"+appName;
        if (SysConfig.isDebug) {
            System.out.println("appPath=" + appPath);
        }
        zkClient.writeData(appPath, zkData);
        System.out.println("update "+appName+" verstion to "+appVer+" success");
        if (SysConfig.isDebug) {
            System.out.println("zknode appAttr=" + readAppConfig(zkClient,appName));
        }
    }
    
    /**
     * Registers apps from APP_SRC subdirectories that have no node under APP_PATH yet. If appNames
     * is given, only the listed apps are considered. Each app's config comes from
     * <dir>/<name>.json. Apps that are already registered are skipped, never overwritten.
     */
    static void impAppConfig(ZkClient zkClient,String appNames) throws IOException{
        String path = ZkConstant.GOBAL_PATH;
        String gobalData = getData(zkClient, path,false);
        
        Map<String, Object> gobal = JsonZkSerializer.deserialize(gobalData, Map.class);
        String APP_SRC = SysConfig.getMapValue(gobal, "APP_SRC", "");
        // A blank APP_SRC in the global node aborts the whole import.
        if(APP_SRC.trim().isEmpty()){
            throw new ParamsException("集群未正确配置全局参数:"+path);
        }
        path = ZkConstant.APP_PATH;
        List<String> chd = zkClient.getChildren(path);
        File appSrc = new File(APP_SRC);
        
        String file;
        String json;Map<String, Object> appConf;
        List<String> incNames = null;
        if(appNames != null && !appNames.isEmpty()){
            // The list is split on commas without trimming, so "a, b" yields "a" and " b".
            incNames = Arrays.asList(appNames.split(","));
        }
        // isDirectory默认跟随对象,如果对象是链接目录,对象的文件会在读取链接的文件值,为真及应用包存在此目录
        File[] subApps = appSrc.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        for(File appDir : subApps){
            String appName = appDir.getCanonicalPath();  // 绝对路径
            appName = appDir.getName(); // 名字
            if (chd.contains(appName)) {
                continue;
            }
            if(incNames != null && !incNames.contains(appName)){
                continue;
            }
            // The canonical path resolves a linked app directory before the JSON file name is
            // appended.
            file = appDir.getCanonicalPath() + "/" + appName + ".json";// 可能是链接
            if(!new File(file).exists()){
                continue;
            }
            json = SysConfig.readFile(file);
            // Content shorter than five characters counts as empty and is reported on stderr.
            if(json == null || json.length() < 5){
                System.err.println(appName+" skip, "+file+" is null");
                continue;
            }
            appConf = JsonZkSerializer.deserialize(json, Map.class);
            if(appConf == null){
                continue;
            }
            // For every app except installer and paasman, installHost is emptied, appHome is
            // dropped and version is blanked before the config is stored.
            if(!appName.equals("installer") && !appName.equals("paasman")){// 以下属性导入不清楚
                appConf.put("installHost", new ArrayList<String>());
                appConf.remove("appHome");
                appConf.put("version", "");
            }
            
            int insConfType = Convert.toInt(SysConfig.getMapValue(appConf, "insConfType", "0"),0);
            // When bit 0 is set, app.versions is sorted and cluster.versions is removed. Otherwise
            // cluster.versions is sorted and app.versions is left as is.
            if((insConfType & 0x00000001) == 1){
                List<String> apVers = SysConfig.getMapValue(appConf, "app.versions");
                if(!apVers.isEmpty()){
                    ArrayUtils.sortAppVersion(apVers);
                }
                SysConfig.removeMapValue(appConf, "cluster.versions");
            }else{
                List<String> apVers = SysConfig.getMapValue(appConf, "cluster.versions");
                if(!apVers.isEmpty()){
                    ArrayUtils.sortAppVersion(apVers);
                }
            }
            String apppath = path+"/"+appName;
            if (!zkClient.exists(apppath)) {
                // The node is first created with empty data, and updateZkData then writes the map
                // into it.
                JsonZkSerializer.createNode(zkClient, apppath, "", true, true);
            } 
            JsonZkSerializer.updateZkData(zkClient, apppath, appConf,1);
            System.out.println("imp "+appName+" success");
        }
    }
    // 读取单个应用配置
    @SuppressWarnings("unchecked")
    static String readAppConfig(ZkClient zkClient,String appName) throws IOException{
        String path = ZkConstant.GOBAL_PATH;
        if (!zkClient.exists(path)) {
            throw new IOException("集群未初始化管理数据");
        }
        String gobalData = getData(zkClient, path,false);
        
        Map<String, Object> gobal = JsonZkSerializer.deserialize(gobalData, Map.class);
        String APP_SRC = SysConfig.getMapValue(gobal, "APP_SRC", "");
        if(APP_SRC.trim().isEmpty()){
            throw new ParamsException("集群未正确配置全局参数:"+path);
        }
        path = ZkConstant.APP_PATH;
        if (!zkClient.exists(path+"/"+appName)) {
            throw new IOException(appName+"未注册");
        }
        String cnt =  getData(zkClient,path+"/"+appName,false);
        return cnt;
    }
    
    /**
     * Writes each registered app's data to APP_SRC/<app>/<app>.json, replacing any existing file.
     * print only controls the stdout line.
     */
    static void expAppConfig(ZkClient zkClient,boolean print) throws IOException{
        String path = ZkConstant.GOBAL_PATH;
        String gobalData = getData(zkClient, path,false);
        
        Map<String, Object> gobal = JsonZkSerializer.deserialize(gobalData, Map.class);
        String APP_SRC = SysConfig.getMapValue(gobal, "APP_SRC", "");
        if(APP_SRC.trim().isEmpty()){
            throw new ParamsException("集群未正确配置全局参数:"+path);
        }
        path = ZkConstant.APP_PATH;
        List<String> chd = zkClient.getChildren(path);
        for(String appName:chd){
            String cnt =  getData(zkClient,path+"/"+appName,false);
            String dir = APP_SRC + "/" + appName;
            String file = dir + "/" + appName + ".json";
            SysConfig.writeFile(file, cnt);
            if(print) System.out.println("exp "+appName+" config:"+file);
        }
    }
    
    /**
     * Encodes non-empty data when bit 0 of zkDataCompressionType is set: a type of 3 is encoded, a
     * type of 2 is stored as is. On IOException the input string is returned unchanged, so the
     * node gets the plain text.
     */
    static String compData(String zkData){
        if((DaemonMaster.zkDataCompressionType & 0x01) >0 && !zkData.isEmpty()){
            try {
                zkData = ToolUtil.serialObject(zkData,true,DaemonMaster.zkDataUrlEncode);
            } catch (IOException e) {
               
            }
        }
        return zkData;
    }
    /**
     * readData returns a String through the client's StringZkSerializer, and desData then decodes
     * it when compression applies.
     */
    static String getData(ZkClient zkClient,String path,boolean haveZkurl){
        String data = zkClient.readData(path);
        return desData(data,path,haveZkurl);
    }
    /**
     * Mirrors compData, but decodes only when haveZkurl is false and the path is under BASE_NODE.
     * If decoding fails, the raw text is returned.
     */
    static String desData(String data,String path,boolean haveZkurl){
        if(!haveZkurl && path.startsWith(ZkConstant.BASE_NODE) && (DaemonMaster.zkDataCompressionType & 0x01) >0 && !data.isEmpty()){
            try {
                data = ToolUtil.deserializeString(data,true,DaemonMaster.zkDataUrlEncode);
            } catch (IOException e) {
            }
        }
        return data;
    }

}
