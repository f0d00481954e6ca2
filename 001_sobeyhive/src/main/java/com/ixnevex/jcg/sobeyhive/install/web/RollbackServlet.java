/*
 * Serves HTTP endpoints that start, stop and report an application rollback across a cluster, and
 * runs the rollback itself on a background thread. A start request fetches the installed cluster
 * config from the first listed node, reloads it and checks each requested app. It then passes the
 * app lists to startRollbackInstall, which resets the static progress fields and launches
 * InstallThread together with the watchdog InstallThreadListener. The worker rolls back each app
 * in order through RollBackInstallExec and updates the counters that getProgress reports. Progress
 * text goes both to rollback.log under the web resource directory and to the deploy-log web
 * socket, and the lockStarted flag keeps a second start from running while a rollback is active.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.RollBackInstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.FileAccess;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.IFileTransfer;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class RollbackServlet extends ServiceReqHandler{
    private static final long serialVersionUID = 9092677895960121554L;
    /**
     * Cluster settings parsed from the local config file; reSetConfig replaces the whole object,
     * and startRollback reads rollback rules from its conf map.
     */
    public ClusterConfigPo clusterConfig = new ClusterConfigPo();
    private  Map<String, ServiceReqHandler> servletMap = new HashMap<String, ServiceReqHandler>();
    /**
     * URI prefix that doHttp joins with "progress", "start" or "stop". For example, with
     * "/rollback/" a request must be exactly "/rollback/start" to begin a rollback.
     */
    final String parPath;
    
    public void init(DaemonMaster daemonMaster,String parPath) {
    }
    /**
     * Sets the prefix and master before calling init, so that init could already use both.
     */
    public RollbackServlet(DaemonMaster daemonMaster,String parPath) throws IOException {
        this.parPath=parPath;
        this.master=daemonMaster;
        init(daemonMaster,parPath);
    }
    /**
     * Reloads clusterConfig from the file that SysConfig picks for the given mode. For mode 0 a
     * missing file only logs a warning before readInit runs, while any positive mode throws
     * instead.
     */
    public void reSetConfig(int mod) throws IOException {
        synchronized(clusterConfig) {
            clusterConfig = new ClusterConfigPo(false);
            String configFileName=SysConfig.getConfigFile(mod);
            File cfgFile=new File(configFileName);
            if(!cfgFile.exists()||!cfgFile.isFile()) {
                LogUtils.warn(LangConfig.getMsg("用户配置文件不存在:",1)+configFileName);
                if(mod>0) throw new IOException(LangConfig.getMsg("用户配置模板文件不存在:",2)+configFileName);
            }
            AppConfig.readInit(clusterConfig, configFileName);
        }
    }
    @Override
    public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path = request.getRequestURI();
        if(path.equals(this.parPath+"progress")) {
            return this.getProgress(request,response);
        }
        if(path.equals(this.parPath+"start")) {
            return this.startRollback(request,response);
        }
        if(path.equals(this.parPath+"stop")) {
            return this.stopRollbackInstall(request,response);
        }
        throw new ConfigException("not supppot url:"+path);
    }
    /**
     * Builds a JSON snapshot of the static progress fields. "processing" is completed/total, for
     * example "2/5" after the second of five apps has begun. Because appComSize is incremented
     * before each app runs, the count includes the app in progress.
     */
    private String getProgress(HttpServletRequest request,HttpServletResponse response) throws JsonGenerationException, JsonMappingException, IOException {
        Map<String,Object> config=new HashMap<String,Object>();
        config.put("processing",RollbackServlet.appComSize+"/"+RollbackServlet.appALLSize);
        config.put("appName",RollbackServlet.processAppName);
        config.put("status",RollbackServlet.installStatus);
        config.put("installAppNames",RollbackServlet.installAppNames);
        config.put("error",RollbackServlet.errorMsg);
        config.put("areadyScuess",RollbackServlet.sucInsAppName);
        return InstallConstant.objectMapper.writeValueAsString(config);
    }
    @SuppressWarnings("unchecked")
    private String startRollback(HttpServletRequest request,HttpServletResponse response) throws IOException {
        Map<String,Object> confs=null;
        try {
            String config = request.getParameter("body");
            // Falls back to reading the raw request body line by line when the "body" form
            // parameter is absent or empty.
            if(config==null||config.equals("")) {
                StringBuffer sb = new StringBuffer();
                BufferedReader bufReader = request.getReader();
                for(String buf = bufReader.readLine();buf != null;buf = bufReader.readLine()) {
                    sb.append(buf).append("\n");
                }
                bufReader.close();
                config=sb.toString();
                if(config==null||config.equals("")) throw new IOException("parameter body is null");
            }
            // the body carries node root passwords, so only its size is logged
            LogUtils.info("submit config: "+config.length()+" chars");
            confs = (Map<String,Object>)InstallConstant.objectMapper.readValue(config, Map.class);
        } catch (Exception e) {
            // Any read or parse failure, including an empty body, is rethrown as a single
            // JSON-format error with the cause attached.
            throw new IOException(LangConfig.getMsg("json数据格式异常 ",3),e);
        }
        List<Object> nodeList=(List<Object>)this.getMapObject(confs, "nodes");
        if(nodeList==null||nodeList.size()==0) throw new ConfigException("配置错误:节点配置必需大于0");
        String localInstalledCfgFile=null;
        // only the first node is asked for the installed cluster config
        for (Object object : nodeList) {
            Map<String,Object> hostCfg = (Map<String,Object>)object;
            String hostIp = ServiceReqHandler.getMapValue(hostCfg, "HOSTIP", "");
            String hostPass = ServiceReqHandler.getMapValue(hostCfg, "ROOTPASS", "");
            localInstalledCfgFile=ConfigServlet.getInstallConfigFile(hostIp, hostPass);
            if(localInstalledCfgFile==null) {
                String errmsg=LangConfig.getMsg("从服务器[",4)+hostIp+LangConfig.getMsg("]下载安装信息异常：",5)+" "+ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg ";
                LogUtils.warn(errmsg);
                throw new ConfigException(errmsg);
            }
            break;
        }
        if(localInstalledCfgFile==null) throw new ConfigException(LangConfig.getMsg("未能从服务器[",6)+nodeList+LangConfig.getMsg("]下载安装信息异常：",7)+" "+ClusterConfigPo.InstallHostCfgBackDir+"/cluster.cfg ");
        // The downloaded file replaces the local config file, so the reSetConfig(0) below parses
        // the cluster's installed settings rather than any earlier local copy.
        FileAccess.Move(localInstalledCfgFile, SysConfig.getConfigFile());
        String configFileName=SysConfig.getConfigFile();
        FileExpand cfgFile=new FileExpand(configFileName);
        if(!cfgFile.exists()) {
            throw new ConfigException(LangConfig.getMsg("原始安装配置文件[",8)+configFileName+LangConfig.getMsg("]不存在，不能进行升级或扩容",9));
        }
        this.reSetConfig(0);
        Map<String,Object> appCfgs=(Map<String,Object>)this.getMapObject(confs, "appRoles");
        if(appCfgs==null) {
            throw new ConfigException(LangConfig.getMsg("配置错误:没有应用配置参数集  appRoles ",10));
        }
        List<String> appNames=new ArrayList<String>();
        List<String> version=new ArrayList<String>();
        List<String> rollbackVer=new ArrayList<String>();
        // The three lists are filled in the map's key order, so index i in each list refers to the
        // same app. InstallThread depends on that alignment.
        for(String appName:appCfgs.keySet()) {
            Map<String,Object> appConfig=(Map<String,Object>)appCfgs.get(appName);
            String curVersion=ServiceReqHandler.getMapValue(appConfig, "curVersion", "");
            String rollbackVersion=ServiceReqHandler.getMapValue(appConfig, "rollbackVersion", "");
            if(curVersion==null||curVersion.equals("")) throw new IOException(LangConfig.getMsg("参数错误： curVersion 不能为空",11));
            if(rollbackVersion==null||rollbackVersion.equals("")) throw new IOException(LangConfig.getMsg("参数错误： rollbackVersion 不能为空",12));
            String rollBackShell=clusterConfig.conf.get("upgrad."+appName+".rollback.rule");
            if(rollBackShell==null||rollBackShell.equals("")) throw new ConfigException(LangConfig.getMsg("应用",13)+appName+LangConfig.getMsg(" 未配置回滚脚本",14)+": upgrad."+appName+".rollback.rule");
            appNames.add(appName);
            version.add(curVersion);
            rollbackVer.add(rollbackVersion);
        }
        this.appALLSize=appNames.size();
        this.startRollbackInstall(this.master,appNames,version,rollbackVer);
        // Reports the status at the time the worker was launched, usually "starting", rather than
        // the final outcome. Callers poll the progress endpoint for that.
        return installStatus+" expand "+installAppNames;
    }
    private String stopRollbackInstall(HttpServletRequest request,HttpServletResponse response) {
        return this.stopRollbackInstall();
    }
    /**
     * Rollback state shared by the request handler, the worker, the watchdog and getProgress.
     * Because it is static, all instances see one rollback.
     */
    static String processAppName=null;
    static int appComSize=0;
    static int appALLSize=0;
    static String startCmd;
    static InstallThread installThread;
    static String installStatus="none";
    static String errorMsg=null;
    static String installAppNames="";
    static String sucInsAppName="";
    final static Object mutex=new Object();
    static boolean killed=false;
    static List<String> appName;
    static List<String> version;
    static List<String> rollbackVer;
    /**
     * Does nothing when a rollback is already marked active. Otherwise, under mutex, it resets the
     * counters, flags and error, reloads config, and stores the aligned app and version lists for
     * the worker to read.
     */
    public void startRollbackInstall(DaemonMaster daemonMaster,List<String> appName,List<String> version,List<String> rollbackVer)  throws IOException {
        synchronized(mutex) {
            if(lockStarted) return;
            RollbackServlet.appName=appName;
            RollbackServlet.version=version;
            RollbackServlet.rollbackVer=rollbackVer;
            RollbackServlet.appALLSize=0;
            RollbackServlet.appComSize=0;
            RollbackServlet.processAppName=null;
            RollbackServlet.lockStarted=false;
            RollbackServlet.killed=false;
            RollbackServlet.installStatus="initing";
            RollbackServlet.errorMsg=null;
            RollbackServlet.writeRollbackInstallLog("reading config");
            this.reSetConfig(0);
            RollbackServlet.installAppNames=StringUtils.join(",",appName);
            RollbackServlet.writeRollbackInstallLog("ready rollback "+RollbackServlet.installAppNames);
            RollbackServlet.installStatus="starting";
            RollbackServlet.writeRollbackInstallLog("starting rollback ");
            RollbackServlet.appALLSize=appName.size();
            installThread=new InstallThread(daemonMaster);
            installThread.setDaemon(true).setName("rollbackInstallApp").start();
            // A short pause before starting the watchdog gives the worker a chance to set
            // lockStarted. The listener returns at once if it sees that flag still false.
            try {
                ToolUtil.sleep(200);
            } catch (Throwable e) {
            }
            new InstallThreadListener(daemonMaster).setDaemon(true).setName("rollbackListener").start();
        }
    }
    /**
     * Timestamp of the last sign of progress, refreshed by every output line and at each app
     * start. The watchdog compares it with the current time.
     */
    static long activeTime=0;
    /**
     * Sets killed so both loops in the watchdog stop, then interrupts the current worker. The
     * reported status is set to "rollbackKilled" whether or not the interrupt succeeded.
     */
    public static String stopRollbackInstall() {
        killed=true;
        try {
            installThread.interrupt();
        } catch (Throwable e) {
            RollbackServlet.writeRollbackInstallLog("kill "+RollbackServlet.processAppName+" install process ");
            LogUtils.warn(LangConfig.getMsg("结束子线程",15), e);
        }finally {
            // 回滚线程退出时自行释放 lockStarted
        }
        RollbackServlet.installStatus="rollbackKilled";
        return RollbackServlet.installStatus;
    }
    /**
     * Counts watchdog restarts in the current run. After three restarts the listener stops
     * watching.
     */
    static int deadTimes=0;
    /**
     * Polls every five seconds while a rollback is active and not killed, and restarts the worker
     * when it has been silent too long.
     */
    public static class InstallThreadListener extends HasThread {
        DaemonMaster daemonMaster;
        public InstallThreadListener(DaemonMaster daemonMaster) {
            this.daemonMaster = daemonMaster;
        }
        @Override
        public void run() {
            deadTimes=0;
            while(true) {
                if(!RollbackServlet.lockStarted) return;
                if(killed) return;
                long now=System.currentTimeMillis();
                try {
                    if(deadTimes>=3) {
                        try {
                            ToolUtil.sleep(5000);
                        } catch (Throwable e) {
                        }
                        return;
                    }
                    // no output for 10 minutes: restart the rollback thread
                    if(now-activeTime>10*60*1000&&RollbackServlet.processAppName!=null) {
                        deadTimes++;
                        activeTime=System.currentTimeMillis();
                        RollbackServlet.writeRollbackInstallLog("upgrade "+RollbackServlet.processAppName+" process dead  begin to restart");
                        InstallThread oldThread=RollbackServlet.installThread;
                        try {
                            oldThread.interrupt();
                        } catch (Throwable e) {
                            RollbackServlet.writeRollbackInstallLog("upgrade "+RollbackServlet.processAppName+" process dead  begin to restart");
                            LogUtils.warn(LangConfig.getMsg("结束子线程",16), e);
                        }
                        // Waits for the old worker's finally block, so its cleanup of lockStarted
                        // and the log stream cannot overlap with the replacement's startup.
                        while(!oldThread.finished) {
                            if(killed) return;
                            ToolUtil.sleep(1000);
                        }
                        // A worker that finished successfully while being interrupted is not
                        // restarted.
                        if("rollbackSuccess".equals(RollbackServlet.installStatus)) return;
                        RollbackServlet.writeRollbackInstallLog("upgrade "+RollbackServlet.processAppName+" restarting");
                        InstallThread newThread=new InstallThread(daemonMaster);
                        newThread.startIndex=Math.max(0,RollbackServlet.appComSize-1);
                        RollbackServlet.installThread=newThread;
                        newThread.setDaemon(true).setName("upgradeInstallApp").start();
                    }
                } catch (Throwable e) {
                    try {
                        ToolUtil.sleep(5000);
                    } catch (Throwable e2) {
                    }
                    continue;
                }
                try {
                    ToolUtil.sleep(5000);
                } catch (Throwable e) {
                }
            }
        }
    }
    public static class InstallThread extends HasThread {
        DaemonMaster daemonMaster;
        public InstallThread(DaemonMaster daemonMaster) {
            this.daemonMaster = daemonMaster;
        }
        /**
         * Strips a log prefix of the form: word, up to two bracketed tags, an optional dash, a
         * space, digits and a colon. Group 4 is the message. For "INFO [main] 12:done" it yields
         * "done"; lines that do not match are logged whole.
         */
        Pattern logMach=Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");
        /**
         * Index of the first app to run. The watchdog sets it above 0 to resume a run, which also
         * keeps the existing success list.
         */
        volatile int startIndex=0;
        /**
         * Set only in the final finally block; the watchdog polls it to know that this worker has
         * fully exited.
         */
        volatile boolean finished=false;
        @Override
        public void run() {
            try {
                // The counter starts at the resume index, so the progress shown continues from
                // where the previous worker stopped.
                RollbackServlet.appComSize=startIndex;
                RollbackServlet.initInstallLog();
                RollbackServlet.lockStarted=true;
                if(startIndex==0) RollbackServlet.sucInsAppName="";
                RollbackServlet.installStatus="starting";
                activeTime=System.currentTimeMillis();
                // Each output line from the remote rollback refreshes activeTime, which keeps the
                // watchdog from treating a chatty but slow app as dead.
                SshClient.SshClientExec call=new SshClient.SshClientExec() {
                    @Override
                    public void call(String line) {
                        RollbackServlet.activeTime = System.currentTimeMillis();
                        Matcher m = logMach.matcher(line);
                        if (m.matches()) {
                            RollbackServlet
                                    .writeRollbackInstallLog("rollback " + RollbackServlet.processAppName + ": " + m.group(4));
                        } else {
                            RollbackServlet.writeRollbackInstallLog("rollback " + RollbackServlet.processAppName + ": " + line);
                        }
                    }
                };
                RollBackInstallExec rollExec=new RollBackInstallExec(daemonMaster);
                Map<String,IFileTransfer> sftp=new HashMap<String,IFileTransfer>();
                try {
                    for(int i=startIndex;i<RollbackServlet.appName.size();i++) {
                        // Incremented before the app runs, which is what lets the watchdog resume
                        // at appComSize-1.
                        RollbackServlet.appComSize++;
                        RollbackServlet.activeTime=System.currentTimeMillis();
                        RollbackServlet.processAppName=RollbackServlet.appName.get(i);
                        rollExec.runRollback(RollbackServlet.appName.get(i), RollbackServlet.version.get(i),  RollbackServlet.rollbackVer.get(i),call);
                        // Builds a comma-separated list of rolled-back apps: the first app resets
                        // it and later apps are appended.
                        if(i==0) {
                            RollbackServlet.sucInsAppName=RollbackServlet.appName.get(i);
                        }else {
                            String sucInsAppName=RollbackServlet.sucInsAppName;
                            RollbackServlet.sucInsAppName=sucInsAppName+","+RollbackServlet.appName.get(i);
                        }
                    }
                    RollbackServlet.installStatus="rollbackSuccess";
                    // After every app succeeds, the local config file is uploaded into each
                    // cluster host's backup directory under the same file name. One transfer
                    // client is kept per host name and reused.
                    for(ClusterConfigPo.HostPO host: rollExec.clusterConfig.clusterHosts) {
                        IFileTransfer ftp=sftp.get(host.hostName);
                        if(ftp==null) {
                            ftp=DeployExec.getFtpClient(host);
                            sftp.put(host.hostName,ftp);
                        }
                        String localFile=SysConfig.getConfigFile();
                        String remoteFile=ClusterConfigPo.InstallHostCfgBackDir+"/"+new File(localFile).getName();
                        ftp.uploadFile(localFile, remoteFile);
                        LogUtils.info("ftp upload "+localFile+" ==> "+remoteFile);
                    }
                } finally {
                    for(String host:sftp.keySet()) {
                        IFileTransfer ftp=sftp.get(host);
                        if(ftp!=null) {
                            try {ftp.close();} catch (Throwable e) {}
                        }
                    }
                    sftp.clear();
                    rollExec.close();
                }
            } catch (Throwable e) {
                RollbackServlet.writeRollbackInstallLog("rollback error:"+StringUtils.printStackTrace(e));
                // Keeps the first error message from a run so that later failures do not hide it.
                // The full stack trace goes to the log.
                if(RollbackServlet.errorMsg==null) {
                    RollbackServlet.errorMsg=e.getMessage();
                }
                RollbackServlet.installStatus="rollbackError";
            }finally {
                RollbackServlet.closeInstallLog();
                RollbackServlet.lockStarted=false;
                finished=true;
            }
        }
    }
    static String logFile=null;
    static OutputStream out=null;
    /**
     * Resolves the log path once from the web resource base. A "file:/x" base becomes "/x", and a
     * separator is appended if missing. The stream opens in append mode, writing blank lines to
     * separate runs. An open failure is ignored and leaves out null.
     */
    public static void initInstallLog() {
        if (logFile == null) {
            String webDir = DaemonMaster.master.uiServer.web.getResourceBase();
            if (webDir.startsWith("file:/")) {
                webDir = webDir.substring(5);
            }
            if (!webDir.endsWith("/") && !webDir.endsWith("\\")) {
                webDir += File.separator;
            }
            logFile = webDir + "rollback.log";
            LogUtils.info("installLogFile=" + logFile);
        }
        try {
            if (out == null) {
                out = new FileOutputStream(logFile, true);
                out.write("\n\n\n\n\n".getBytes());
            }
        } catch (Exception e) {
        }
    }
    /**
     * Pushes the message to the web socket first, then writes a timestamped line to the file. A
     * null or broken stream ends in closeInstallLog, and the next call tries to reopen it.
     */
    public static void writeRollbackInstallLog(String msg) {
        RollbackServlet.initInstallLog();
        try {
            DeployLogsWebSocket.pushMessage(msg);
            out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
            out.write(" ".getBytes());
            out.write(msg.getBytes());
            out.write("\n".getBytes());
        } catch (Throwable e) {
            RollbackServlet.closeInstallLog();
        }
    }
    /**
     * Resets out to null even if close fails, so the next initInstallLog opens a fresh stream.
     */
    public static void closeInstallLog() {
        try {
            if(out!=null) out.close();
        } catch (Throwable e) {
        }
        out=null;
    }
}
