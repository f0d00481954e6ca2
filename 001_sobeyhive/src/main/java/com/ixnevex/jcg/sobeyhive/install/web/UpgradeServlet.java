/*
 * Handles the HTTP requests that configure, start, watch and stop an upgrade of cluster
 * applications. A "set" request fetches the installed cluster config from the first listed node,
 * checks the requested versions against the installed ones and writes the merged config back. A
 * "start" request reloads that config, checks it through InstallExec and builds one installer
 * command per eligible app. It then launches a daemon InstallThread, which runs those commands one
 * at a time as child processes in cluster role order, and a listener thread that restarts the run
 * when it stalls. Status, progress counters, the current app and the first error live in static
 * fields that the handlers and both threads share. Successful apps are kept in upgrade.cache so
 * that a later start skips them, and every step is appended to upgrade.log and pushed to a
 * websocket.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.file.FileAccess;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppUpgradRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserClusterRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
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

/**
 * Request handler bound to a URL prefix. Its only instance state is the editable cluster config,
 * while all run state is static, so the worker threads and any handler instance see the same
 * values.
 */
public class UpgradeServlet extends ServiceReqHandler
{

    private static final long serialVersionUID = -9016516549424510780L;
    /**
     * Config that setConfig edits. reSetConfig swaps in a new object instead of changing this one,
     * so a reference taken earlier still holds the old data.
     */
    public ClusterConfigPo clusterConfig = new ClusterConfigPo();

    private Map<String, ServiceReqHandler> servletMap = new HashMap<String, ServiceReqHandler>();

    /**
     * URL prefix that doHttp joins with an action name, so a request to the prefix followed by
     * "start" reaches startUpgrade.
     */
    final String parPath;

    /**
     * Stores the prefix and the master before calling init, which has an empty body here.
     */
    public UpgradeServlet(DaemonMaster daemonMaster, String parPath) throws IOException
    {
        super();
        this.parPath = parPath;
        master = daemonMaster;
        init(daemonMaster, parPath);
    }

    public void init(DaemonMaster daemonMaster, String parPath)
    {
    }

    /**
     * Rebuilds clusterConfig as a fresh ClusterConfigPo(false) filled from the file that SysConfig
     * picks for mod. With mod 0 or below, a missing file only logs a warning and readInit still
     * runs on that path. With mod above 0, a missing template file raises an IOException before
     * anything is read.
     */
    public void reSetConfig(int mod) throws IOException
    {
        synchronized (clusterConfig)
        {
            clusterConfig = new ClusterConfigPo(false);
            String configFileName = SysConfig.getConfigFile(mod);
            File cfgFile = new File(configFileName);
            if (!cfgFile.exists() || !cfgFile.isFile())
            {
                LogUtils.warn(LangConfig.getMsg("用户配置文件不存在:", 1) + configFileName);
                if (mod > 0)
                    throw new IOException(LangConfig.getMsg("用户配置模板文件不存在:", 2) + configFileName);
            }
            AppConfig.readInit(clusterConfig, configFileName);
        }
    }

    /**
     * Merges an upgrade request into the installed cluster config and writes it to the local
     * config file. It returns "ok", or throws IOException or ConfigException on the first invalid
     * item, in which case nothing is written.
     */
    public synchronized String setConfig(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IOException
    {
        synchronized (clusterConfig)
        {
            Map<String, Object> confs = null;
            try
            {
                // The "body" parameter wins when it is non-empty. The raw request body is still
                // read every time and is used only as a fallback, with each line ending restored
                // as \n.
                String config = request.getParameter("body");
                StringBuffer sb = new StringBuffer();
                BufferedReader bufReader = request.getReader();
                String buf = bufReader.readLine();
                while (buf != null)
                {
                    sb.append(buf);
                    sb.append("\n");
                    buf = bufReader.readLine();
                }
                bufReader.close();
                if (config == null || config.equals(""))
                {
                    config = sb.toString();
                    if (config == null || config.equals(""))
                        throw new IOException("parameter body is null");
                }
                LogUtils.info("submit config, length: " + config.length());

                // Any read or parse failure, including an empty body, is rethrown as an
                // IOException that carries a sample of the expected JSON.
                confs = InstallConstant.objectMapper.readValue(config, Map.class);
            } catch (Exception e)
            {
                throw new IOException("params error, json data Format, please refer to：{\"nodes\":\"[{\"HOSTIP\":\"172.16.131.81\",\"HOSTNAME\":\"hnode01\",\"ROOTPASS\":\"rootpass\"}],"
                        + "appRoles:{hivecore:{\"appName\":\"hivecore\",\"upgradeVersion\":\"1.1.0\"}} ", e);
            }
            // The "nodes" list must hold at least one node map with HOSTIP and ROOTPASS.
            List<Object> nodeList = (List<Object>) super.getMapObject(confs, "nodes");
            if (nodeList == null || nodeList.size() == 0)
                throw new ConfigException(LangConfig.getMsg("配置错误:节点配置必需大于0", 3));
            String localInstalledCfgFile = null;
            // only the first node is asked for the installed cluster configuration
            for (Object object : nodeList)
            {
                Map<String, Object> hostCfg = (Map<String, Object>) object;
                String hostIp = super.getMapValue(hostCfg, "HOSTIP", "");
                String hostPass = super.getMapValue(hostCfg, "ROOTPASS", "");
                // A null result means the download failed, and the request aborts. On success the
                // loop stops after this first node.
                if ((localInstalledCfgFile = ConfigServlet.getInstallConfigFile(hostIp, hostPass)) == null)
                {
                    String errmsg = LangConfig.getMsg("从服务器[", 4) + hostIp + LangConfig.getMsg("]下载安装信息异常：", 5) + " " + ClusterConfigPo.InstallHostCfgBackDir + "/cluster.cfg ";
                    LogUtils.warn(errmsg);
                    throw new ConfigException(errmsg);
                }
                break;
            }
            if (localInstalledCfgFile == null)
            {
                throw new ConfigException(LangConfig.getMsg("未能从服务器[", 6) + nodeList + LangConfig.getMsg("]下载安装信息异常：", 7) + " " + ClusterConfigPo.InstallHostCfgBackDir + "/cluster.cfg ");
            } else
            {
                // The downloaded copy replaces the local config file, so the versions below are
                // compared against what the cluster reports as installed. reSetConfig(0) then
                // reloads it into clusterConfig.
                FileAccess.Move(localInstalledCfgFile, SysConfig.getConfigFile());
                String configFileName = SysConfig.getConfigFile();
                FileExpand cfgFile = new FileExpand(configFileName);
                if (!cfgFile.exists())
                    throw new ConfigException(LangConfig.getMsg("原始安装配置文件[", 8) + configFileName + LangConfig.getMsg("]不存在，不能进行升级或扩容", 9));
                reSetConfig(0);
            }

            // Optional overrides: app_src changes the install source path, and userHostNameDefine
            // keeps its loaded value when it is absent.
            String src_path = super.getMapValue(confs, "app_src", null);
            if (src_path != null)
                clusterConfig.appInstallSrcPath = src_path;
            clusterConfig.userHostNameDefine = Convert.toString(super.getMapObject(confs, "userHostNameDefine"), clusterConfig.userHostNameDefine);

            Map<String, Object> appCfgs = (Map<String, Object>) super.getMapObject(confs, "appRoles");

            if (appCfgs == null)
                throw new ConfigException(LangConfig.getMsg("配置错误:没有应用配置参数集  appRoles ", 10));
            Map<String, String> configAppTypes = new HashMap<String, String>();
            // Each key of appRoles is the role name used for every lookup below; the nested
            // appName value is read but never compared with the key.
            for (String appName : appCfgs.keySet())
            {
                Map<String, Object> appConfig = (Map<String, Object>) appCfgs.get(appName);
                String _appName = super.getMapValue(appConfig, "appName", "");
                if (_appName == null)
                    throw new IOException(LangConfig.getMsg("参数错误： appName 不能为空", 11));
                // A role must have an upgrade entry. A key found there but in neither the app role
                // map nor the cluster role map passes without being recorded.
                if (!clusterConfig.configAppUpgradRoleMaps.containsKey(appName))
                    throw new IOException(LangConfig.getMsg("参数错误：  应用 [", 12) + appName + LangConfig.getMsg("] 不支持升级配置", 13));
                if (clusterConfig.configAppRoleMaps.containsKey(appName))
                {
                    UserAppRolePO appPo = clusterConfig.configAppRoleMaps.get(appName);
                    String upVersion = super.getMapValue(appConfig, "upgradeVersion", "");
                    // comVerstion must rank the requested version above the installed one. A
                    // result of 0 (same version) or below (downgrade) is refused.
                    int res = ClusterConfigPo.comVerstion(upVersion, appPo.version);
                    if (res <= 0)
                        throw new ConfigException(LangConfig.getMsg("参数错误：未配置升级或配置成了降级:", 14) + appName);
                    UserAppUpgradRolePO upgradePo = clusterConfig.configAppUpgradRoleMaps.get(appName);
                    if (upgradePo == null)
                        throw new ConfigException("appName=" + appName + " 未配置升级");
                    // The new version is stored on the upgrade role; the installed role keeps its
                    // old version, which is what later comparisons see.
                    upgradePo.version = upVersion;

                    Map<String, Object> appFiles = (Map<String, Object>) appConfig.get("appConfig");

                    if (appFiles != null)
                    {
                        // When appConfig is given, it replaces the role's whole file map instead
                        // of merging into it. When it is absent, the loaded files stay as they
                        // are.
                        appPo.config.clear();
                        if (appFiles != null)
                        {
                            for (String fileName : appFiles.keySet())
                            {
                                appPo.config.put(fileName, super.getMapValue(appFiles, fileName, ""));
                            }
                        }
                    }
                    // Collected only for the log line after the loop.
                    configAppTypes.put(appName, upVersion);
                } else if (clusterConfig.configClusterRoleMaps.containsKey(appName))
                {
                    // Cluster roles get the same version check and the same file-map replacement
                    // as app roles.
                    UserClusterRolePO appPo = clusterConfig.configClusterRoleMaps.get(appName);
                    String upVersion = super.getMapValue(appConfig, "upgradeVersion", "");
                    int res = ClusterConfigPo.comVerstion(upVersion, appPo.version);
                    if (res <= 0)
                        throw new ConfigException(LangConfig.getMsg("参数错误：未配置升级或配置成了降级:", 15) + appName);
                    UserAppUpgradRolePO upgradePo = clusterConfig.configAppUpgradRoleMaps.get(appName);
                    upgradePo.version = upVersion;
                    Map<String, Object> appFiles = (Map<String, Object>) appConfig.get("appConfig");

                    if (appFiles != null)
                    {
                        appPo.config.clear();
                        if (appFiles != null)
                        {
                            for (String fileName : appFiles.keySet())
                            {
                                appPo.config.put(fileName, super.getMapValue(appFiles, fileName, ""));
                            }
                        }
                    }
                    configAppTypes.put(appName, upVersion);
                }

            }
            // Only names listed in reservedAttrbuteKeys are copied from reservedAttrbute into
            // conf; any other key in the request is ignored.
            if (confs.containsKey("reservedAttrbute"))
            {
                Map<String, String> reserveMap = (Map<String, String>) confs.get("reservedAttrbute");
                for (String key : ClusterConfigPo.reservedAttrbuteKeys)
                {
                    if (reserveMap.containsKey(key))
                        clusterConfig.conf.put(key, reserveMap.get(key));
                }
            }

            ConfigServlet.buildIpconf(confs);

            LogUtils.info("clusterConfig.configAppUpgradRoleMaps=" + ConfigServlet.getAppRoleNames(clusterConfig.configAppUpgradRoleMaps));
            LogUtils.info("升级应用：" + configAppTypes);
            String configFileName = SysConfig.getConfigFile();
            // Writes the merged config. startUpgraeInstall later reloads it from this same file.
            clusterConfig.writeUserConfig(configFileName);
            return "ok";
        }
    }

    /**
     * Returns each role's appName in list order; an empty list gives an empty result.
     */
    List<String> getAppRoleNames(List<? extends AppRolePO> apps)
    {
        List<String> names = new ArrayList<String>();
        for (Object obj : apps)
        {
            names.add(((AppRolePO) obj).appName);
        }
        return names;
    }

    /**
     * Routes on an exact match of the request URI against parPath plus an action name; any other
     * path raises ConfigException. getRequestURI excludes the query string, so parameters never
     * affect routing.
     */
    @Override
    public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String path = request.getRequestURI();
        if (path.equals(parPath + "progress"))
        {
            return getProgress(request, response);
        } else if (path.equals(parPath + "set"))
        {
            // A config change is refused while checkRuuning reports a run in progress.
            if (checkRuuning())
            {
                throw new IOException("已经启动安装,不可再修改配置 ");
            }
            return setConfig(request, response);
        } else if (path.equals(parPath + "start"))
        {
            return startUpgrade(request, response);
        } else if (path.equals(parPath + "stop"))
        {
            return stopUpgradeInstall(request, response);
        } else if (path.equals(parPath + "clearCache"))
        {
            // Deleting upgrade.cache makes the next start rerun apps that had already succeeded. A
            // missing file is also reported as "ok".
            File cache = new File(SysConfig.getWebAppDir() + File.separator + installCacheFile);
            if (cache.exists())
            {
                if (cache.delete())
                {
                    return "ok";
                } else
                {
                    return "delete " + cache.getCanonicalPath() + " failed";
                }
            }
            return "ok";
        }
        throw new ConfigException("not supppot url:" + path);
    }

    /**
     * Serialises a snapshot of the shared static state to JSON. "processing" is completed/total,
     * so 2 of 5 apps reads "2/5", and "areadyScuess" lists the cached successful app names joined
     * with commas.
     */
    private String getProgress(HttpServletRequest request, HttpServletResponse response) throws JsonGenerationException, JsonMappingException, IOException
    {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("processing", appComSize + "/" + appALLSize);
        config.put("appName", processAppName);
        config.put("status", installStatus);
        config.put("installAppNames", installAppNames);
        config.put("error", errorMsg);
        config.put("areadyScuess", StringUtils.join(",", sucInsAppNameRel.keySet()));
        return InstallConstant.objectMapper.writeValueAsString(config);
    }

    /**
     * When false, apps that upgrade.cache marks as installed are skipped; startUpgrade sets it
     * from the "force" parameter.
     */
    static boolean force = false;

    /**
     * Number appended after -instype on every command. startUpgrade overwrites it with the request
     * value, or 28 when absent, so 60 holds only before the first start.
     */
    static int insType = 60;

    private String startUpgrade(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // appRoles defaults to "all", which startUpgraeInstall expands to every configured role.
        String appNames = Convert.toString(request.getParameter("appRoles"), "all");
        insType = Convert.toInt(request.getParameter("insType"), 28);
        force = Convert.toBool(request.getParameter("force"), false);
        LogUtils.info("startUpgrade appNames=" + appNames + " insType=" + insType + " force=" + force);
        startUpgraeInstall(master, appNames);
        // Returns right after the threads are launched, so the status is usually still "starting";
        // progress is polled afterwards.
        return installStatus + " upgrade " + installAppNames;
    }

    private String stopUpgradeInstall(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
    {
        return stopUpgradeInstall();
    }

    /**
     * App whose command is running now. The listener only checks for stalls while this is set.
     */
    static String processAppName = null;

    /**
     * Apps counted so far by the install thread, including skipped ones, because it is incremented
     * before the skip checks.
     */
    static int appComSize = 0;

    /**
     * Number of apps chosen for the run; the denominator in the progress string.
     */
    static int appALLSize = 0;

    /**
     * Installer launcher path, built once from the install home and then reused by every later
     * start.
     */
    static String startCmd = null;

    /**
     * Current worker thread. The listener replaces it on restart, and stopUpgradeInstall
     * interrupts it.
     */
    static InstallThread installThread = null;

    /**
     * Results loaded from upgrade.cache at each start and grown on every successful app. Its size
     * drives the -clsinit choice in InstallThread.run.
     */
    static HashMap<String, AppInstallCommand> sucInsAppNameRel = new HashMap<String, AppInstallCommand>();

    /**
     * Apps chosen for the current run, keyed by name, each with its command and installed flag.
     */
    static HashMap<String, AppInstallCommand> allAppNameRel = null;

    /**
     * Run state reported by getProgress: none, initing, checking, starting, running,
     * upgradeSuccess, upgradeError or upgradeKilled.
     */
    static String installStatus = "none";

    /**
     * First error of a run. Later failures only set it while it is null, so the earliest message
     * is the one that stays.
     */
    static String errorMsg = null;

    /**
     * Comma-separated app names of the current run, in execution order.
     */
    static String installAppNames = "";

    final static String installCacheFile = "upgrade.cache";

    /**
     * Serialises startUpgraeInstall so that two start requests cannot both pass the lockStarted
     * check.
     */
    final static Object mutex = new Object();

    /**
     * Set by stopUpgradeInstall. runCmd checks it after each output line, and the listener exits
     * once it is true.
     */
    static boolean killed = false;

    /**
     * Installer command for one app, plus whether it has completed successfully.
     */
    static class AppInstallCommand
    {
        String command;

        boolean installed;

        AppInstallCommand(String command)
        {
            this(command, false);
        }

        AppInstallCommand(String command, boolean ins)
        {
            this.command = command;
            this.installed = ins;
        }

        /**
         * Renders as the flag, then the command, e.g. "true <command>".
         */
        @Override
        public String toString()
        {
            return installed + " " + command;
        }
    }

    /**
     * Reloads sucInsAppNameRel from upgrade.cache in the web app directory. The map is cleared
     * first, so a missing file leaves it empty, and read errors are only logged.
     */
    public static void readInstallCacheFile()
    {
        try
        {

            File cache = new File(SysConfig.getWebAppDir() + File.separator + installCacheFile);
            sucInsAppNameRel.clear();
            if (!cache.exists())
            {
                return;
            }
            FileInputStream in = new FileInputStream(cache);
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader buf = new BufferedReader(reader);
            String line = null;
            while ((line = buf.readLine()) != null)
            {
                // Each line is name~installed~command. A line that does not split into exactly
                // three fields, for example because its command contains "~", is dropped.
                String[] fields = line.split("~");
                if (fields.length == 3)
                {
                    sucInsAppNameRel.put(fields[0].trim(), new AppInstallCommand(fields[2], Convert.toBool(fields[1])));
                }
            }

            buf.close();
        } catch (IOException e)
        {
            LogUtils.warn(LangConfig.getMsg("读取安装缓存记录异常! ", 16), e);
        }
    }

    /**
     * Rewrites upgrade.cache from scratch, one line per entry of sucInsAppNameRel, so the file
     * always mirrors the map in memory.
     */
    public static void writeInstallCacheFile()
    {
        try
        {
            File cache = new File(SysConfig.getWebAppDir() + File.separator + installCacheFile);
            FileOutputStream out = new FileOutputStream(cache);
            for (String appName : sucInsAppNameRel.keySet())
            {
                // For example: hivecore~true~<home>/sbin/installer master upgrade hivecore -noui
                // -instype 28.
                String line = appName + "~" + sucInsAppNameRel.get(appName).installed + "~" + sucInsAppNameRel.get(appName).command + "\n";
                out.write(line.getBytes());
            }
            out.close();
        } catch (IOException e)
        {
            LogUtils.warn(LangConfig.getMsg("写安装缓存记录异常", 17), e);
        }
    }

    /**
     * Config returned by the InstallExec check. Both threads iterate its role order, and
     * InstallThread.run locks on it.
     */
    public static ClusterConfigPo upgradeConfig = null;

    /**
     * True when the request named all apps; only then are -clsinit flags added and the cache
     * uploaded to hosts.
     */
    static boolean isInstallAllApp = false;

    /**
     * Prepares and launches a run. It resets the shared state, reloads and checks the config,
     * builds the command map and starts the worker and listener threads. If validation fails,
     * nothing is started.
     */
    public void startUpgraeInstall(DaemonMaster daemonMaster, String appNameStrs) throws IOException
    {
        synchronized (mutex)
        {
            // A start that arrives while a run is active returns silently, without changing any
            // state.
            if (lockStarted)
                return;
            readInstallCacheFile();
            appALLSize = 0;
            appComSize = 0;
            processAppName = null;
            lockStarted = false;
            killed = false;
            installStatus = "initing";
            errorMsg = null;
            writeExpandInstallLog("reading config");
            // Reloads the config that setConfig last wrote; mod 0 only warns if the file is
            // missing.
            reSetConfig(0);
            // An empty value or "all" becomes every app role name, followed by cluster role names
            // not already listed, e.g. "a,b" plus cluster roles "b,c" gives "a,b,c".
            if (appNameStrs == null || appNameStrs.equals("") || appNameStrs.equals("all"))
            {
                isInstallAllApp = true;
                List<String> allApps = new ArrayList<String>();
                for (UserAppRolePO app : clusterConfig.userAppRoles)
                {
                    allApps.add(app.appName);
                }
                for (UserClusterRolePO app : clusterConfig.userClusterRoles)
                {
                    if (!allApps.contains(app.appName))
                        allApps.add(app.appName);
                }
                appNameStrs = StringUtils.join(",", allApps);
            } else
            {
                isInstallAllApp = false;
            }

            writeExpandInstallLog("checking for install ");
            installStatus = "checking";
            InstallExec exec = new InstallExec(daemonMaster);
            try
            {
                // A failed check is logged and rethrown, leaving the status at "checking". close
                // runs in either case.
                exec.readyInstall(appNameStrs);
            } catch (IOException e)
            {
                writeExpandInstallLog("install check error:" + StringUtils.printStackTrace(e));
                throw e;
            } finally
            {
                exec.close();
            }
            upgradeConfig = exec.clusterConfig;
            writeExpandInstallLog("request upgrade " + appNameStrs);
            String[] appNames = appNameStrs.split(",");
            // A "/" separator selects the Unix launcher script; any other separator selects the
            // Windows .cmd script.
            if (startCmd == null)
            {
                String _startCmd = SysConfig.getInstallHome();
                if (File.separator.equals("/"))
                {
                    startCmd = _startCmd + "/sbin/installer master";
                } else
                {
                    startCmd = _startCmd + "/sbin/start-installer.cmd";
                }
            }
            writeExpandInstallLog("upgrade command: " + startCmd);
            allAppNameRel = new HashMap<String, AppInstallCommand>();
            for (int i = 0; i < appNames.length; i++)
            {
                if (upgradeConfig.configAppUpgradRoleMaps.containsKey(appNames[i]))
                {
                    // The command ends in "-instype " so that InstallThread can append insType,
                    // e.g. "... upgrade hivecore -noui -instype 28".
                    String command = startCmd + " upgrade " + appNames[i] + " -noui -instype ";
                    allAppNameRel.put(appNames[i], new AppInstallCommand(command));
                }
            }
            appALLSize = allAppNameRel.size();
            // Drops names that have an upgrade role but appear in neither the app nor the cluster
            // role map.
            for (int i = 0; i < appNames.length; i++)
            {
                if (!upgradeConfig.configAppRoleMaps.containsKey(appNames[i]) && !upgradeConfig.configClusterRoleMaps.containsKey(appNames[i]))
                {
                    allAppNameRel.remove(appNames[i]);
                }
            }

            // Rebuilds the list in userAppClusterRoleOrder. With apps a and b the string grows
            // ",", then ",,a", then ",,a,b", and substring(1) gives ",a,b"; with no matches it
            // becomes "" and the run is refused.
            appNameStrs = ",";
            for (AppRolePO app : upgradeConfig.userAppClusterRoleOrder)
            {
                if (allAppNameRel.containsKey(app.appName))
                    appNameStrs += "," + app.appName;
            }
            appNameStrs = appNameStrs.substring(1);
            if (appNameStrs.isEmpty())
                throw new ConfigException("无匹配的升级应用,不能进行升级处理");

            writeExpandInstallLog("ready upgrade " + appNameStrs);

            // Removes the remaining leading comma, so ",a,b" becomes "a,b".
            installAppNames = appNameStrs.substring(1);
            installStatus = "starting";
            writeExpandInstallLog("starting upgrade ");
            // Final total after filtering; the earlier assignment still counted names that were
            // later removed.
            appALLSize = allAppNameRel.size();
            installThread = new InstallThread(upgradeConfig);
            installThread.setDaemon(true).setName("upgradeInstallApp").start();

            try
            {
                // Gives the worker a moment to set lockStarted, because the listener's loop exits
                // at once while that flag is false.
                ToolUtil.sleep(200);
            } catch (Throwable e)
            {

            }
            new InstallThreadListener(upgradeConfig).setDaemon(true).setName("upgradeListener").start();

        }
    }

    /**
     * Time of the last process start or output line. The listener treats a gap of more than 600000
     * ms as a stall.
     */
    static long activeTime = 0;

    /**
     * Sets killed, interrupts the worker and reports "upgradeKilled" at once. The running child is
     * destroyed by runCmd when its next output line arrives.
     */
    public static String stopUpgradeInstall()
    {
        killed = true;
        try
        {
            // When no thread was ever started, this throws a NullPointerException, which the catch
            // turns into a log entry.
            installThread.interrupt();
        } catch (Throwable e)
        {
            writeExpandInstallLog("kill " + processAppName + " install process ");
            LogUtils.warn(LangConfig.getMsg("结束子线程", 18), e);
        } finally
        {
            // lockStarted is cleared by the install thread itself when it ends
        }
        installStatus = "upgradeKilled";
        return installStatus;
    }

    /**
     * Child process of the current attempt, shared so that the listener can destroy it.
     */
    static Process proc = null;

    /**
     * Number of listener restarts in the current run; the listener stops watching after three.
     */
    static int deadTimes = 0;

    /**
     * Restarts the upgrade thread when no output was seen for ten minutes, at most three times.
     */
    public static class InstallThreadListener extends HasThread
    {
        /**
         * Config handed to every restarted worker.
         */
        final ClusterConfigPo clusterConfig;

        public InstallThreadListener(ClusterConfigPo clusterConfig)
        {
            this.clusterConfig = clusterConfig;
        }

        @Override
        public void run()
        {
            // Polls every 5 seconds while a run is active and has not been killed.
            deadTimes = 0;
            while (lockStarted && !killed)
            {
                long _activeTime = System.currentTimeMillis();
                try
                {
                    if (deadTimes >= 3)
                        break;
                    // For example, if the last output was 601 s ago, the gap of 601000 ms exceeds
                    // 600000, so the stalled child is destroyed and a new worker starts. The new
                    // worker skips apps already marked installed.
                    if (_activeTime - activeTime > 600000 && processAppName != null)
                    {
                        deadTimes++;
                        // Resets the timer so that the new worker gets a full ten minutes before
                        // the next check can fire.
                        activeTime = System.currentTimeMillis();
                        writeExpandInstallLog("upgrade " + processAppName + " process dead " + " begin to restart");
                        try
                        {
                            proc.destroy();
                        } catch (Throwable e)
                        {
                        }
                        try
                        {
                            installThread.interrupt();
                        } catch (Throwable e)
                        {
                            writeExpandInstallLog("upgrade " + processAppName + " process dead " + " begin to restart");
                            LogUtils.warn(LangConfig.getMsg("结束子线程", 19), e);
                        }
                        writeExpandInstallLog("upgrade " + processAppName + " restarting");
                        installThread = new InstallThread(clusterConfig);
                        installThread.setDaemon(true).setName("upgradeInstallApp").start();
                    }
                } catch (Throwable e)
                {
                } finally
                {
                    try
                    {
                        // The sleep sits in finally, so the 5 second pacing holds even when a
                        // restart throws.
                        ToolUtil.sleep(5000);
                    } catch (Throwable e)
                    {
                    }
                }
            }
        }
    }

    public static class InstallThread extends HasThread
    {
        /**
         * Strips the log prefix from installer output: "INFO [main][x]- 12:done" matches, and
         * group 4 is "done". A line that does not match is logged whole.
         */
        Pattern logMach = Pattern.compile("(\\w+) (\\[.*?\\])?(\\[.*?\\])?-? \\d*:(.*)");

        final ClusterConfigPo clusterConfig;

        public InstallThread(ClusterConfigPo clusterConfig)
        {
            super();
            this.clusterConfig = clusterConfig;
        }

        /**
         * Runs one app's command, up to three attempts. It returns true on exit code 0; otherwise
         * it throws once the third attempt fails or as soon as a kill is seen.
         */
        boolean runCmd(AppRolePO app, String command) throws Exception
        {
            processAppName = app.appName;
            installStatus = "running";
            int reTryTimes = 0;
            if (SysConfig.isDebug)
                command += " -d";
            while (reTryTimes < 3)
            {
                reTryTimes++;
                if (reTryTimes > 1)
                {
                    writeExpandInstallLog("begin reUpgrade " + app.appName + ": " + command);
                }
                else
                    writeExpandInstallLog("begin upgrade " + app.appName + ": " + command);
                errorMsg = null;
                // Double spaces are collapsed before splitting on single spaces, so no argument is
                // empty; an argument cannot itself contain a space.
                ProcessBuilder pb = new ProcessBuilder(command.replaceAll("  ", " ").split(" "));
                String home = SysConfig.getInstallHome();
                pb.directory(new File(home));
                pb.environment().remove("DEBUG");
                // Merges stderr into stdout, so one reader drains all output and the child does
                // not block on a full error pipe.
                pb.redirectErrorStream(true);
                // Starting the timer before the process starts keeps the listener from counting a
                // slow start as a stall.
                activeTime = System.currentTimeMillis();
                proc = pb.start();

                BufferedInputStream in = null;
                BufferedReader br = null;
                try
                {
                    in = new BufferedInputStream(proc.getInputStream());
                    br = new BufferedReader(new InputStreamReader(in));
                    String s;
                    while ((s = br.readLine()) != null)
                    {
                        if (s.trim().equals(""))
                            continue;
                        // Only non-blank lines count as activity for the watchdog.
                        activeTime = System.currentTimeMillis();
                        Matcher m = logMach.matcher(s);
                        if (m.matches())
                        {
                            writeExpandInstallLog("upgrade " + processAppName + ": " + m.group(4));
                        } else
                        {
                            writeExpandInstallLog("upgrade " + processAppName + ": " + s);
                        }
                        // The kill flag is seen only after an output line arrives; the thrown
                        // exception is rethrown by the catch below and ends the run.
                        if (killed)
                        {
                            try
                            {
                                proc.destroy();
                            } catch (Throwable e)
                            {
                            }
                            installStatus = "upgradeKilled";
                            throw new IOException("upgradeKilled");
                        }
                    }
                    // Reached once the output stream ends. The exit code decides between success
                    // and a retry.
                    int res = proc.waitFor();
                    if (res == 0)
                    {
                        // Marks the app done in both maps and persists the cache at once, so a
                        // crash or restart later still skips it.
                        allAppNameRel.get(app.appName).installed = true;
                        sucInsAppNameRel.put(app.appName, allAppNameRel.get(app.appName));
                        writeInstallCacheFile();
                        writeExpandInstallLog("upgrade " + app.appName + " success:" + command);
                        try
                        {
                            proc.destroy();
                        } catch (Throwable e)
                        {
                        }
                        proc = null;
                        return true;
                    } else
                    {
                        // On the third non-zero exit the status becomes upgradeError and the
                        // exception ends the run. Earlier failures only log the error and loop
                        // again.
                        if (reTryTimes >= 3)
                        {
                            if (errorMsg == null)
                            {
                                installStatus = "upgradeError";
                                errorMsg = "upgrade " + app.appName + " error";
                            }
                            writeExpandInstallLog("upgrade " + app.appName + " error:" + command);
                            try
                            {
                                proc.destroy();
                            } catch (Throwable e)
                            {
                            }
                            throw new IOException("upgrade " + app.appName + " error:" + command);
                        } else
                        {
                            writeExpandInstallLog("upgrade " + app.appName + " error:" + command);
                            try
                            {
                                proc.destroy();
                            } catch (Throwable e)
                            {
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // A kill is never retried. Other exceptions are retried until the third
                    // attempt, which rethrows them.
                    if (killed)
                        throw e;
                    if (reTryTimes >= 3)
                    {
                        if (errorMsg == null)
                            errorMsg = e.getMessage();
                        throw e;
                    }
                } finally
                {
                    // The child is destroyed and cleared after every attempt, so the listener
                    // never destroys a process from an earlier attempt.
                    br.close();
                    in.close();

                    if (proc != null)
                    {
                        proc.destroy();
                        proc = null;
                    }
                }
            }
            throw new IOException("upgrade " + app.appName + " unkown error:" + command);
        }

        /**
         * Upgrades each chosen app in role order, then, for a full run, uploads the cache to every
         * host. Any failure sets upgradeError, and the log is closed and lockStarted cleared in
         * every case.
         */
        @Override
        public void run()
        {
            try
            {
                appComSize = 0;
                // Locking on upgradeConfig keeps a restarted worker waiting until the interrupted
                // one has left its loop.
                synchronized (upgradeConfig)
                {

                    initInstallLog();
                    // Setting lockStarted here is what keeps the listener loop running.
                    lockStarted = true;
                    installStatus = "starting";

                    activeTime = System.currentTimeMillis();

                    for (AppRolePO app : upgradeConfig.userAppClusterRoleOrder)
                    {
                        if (!allAppNameRel.containsKey(app.appName))
                            continue;
                        appComSize++;
                        // Apps already done in this run are skipped. Apps recorded as successful
                        // in upgrade.cache are also skipped unless force is set.
                        if (allAppNameRel.get(app.appName).installed)
                        {
                            writeExpandInstallLog(app.appName + " aready installed  skiped");
                            continue;
                        } else if ((!force) && sucInsAppNameRel.containsKey(app.appName) && sucInsAppNameRel.get(app.appName).installed)
                        {
                            writeExpandInstallLog(app.appName + " aready install successed ,if you want to reinstall ," + "Please pass parameter force=true or cleanCache url: /install/clearCache");
                            continue;
                        }
                        // Appends insType to the command, e.g. "-instype " plus 28.
                        String command = allAppNameRel.get(app.appName).command + insType;

                        // For a full run with 3 apps and an empty cache, the first app gets
                        // "-clsinit init", the second no flag and the third "-clsinit end" (when 2
                        // results are cached); a single app gets "-clsinit initend". The cache
                        // size includes results from earlier runs.
                        if ((isInstallAllApp && sucInsAppNameRel.size() == 0))
                        {
                            writeExpandInstallLog("run cluster upgrade init on host[" + clusterConfig.clusterHosts.get(0).hostName + "]   " + clusterConfig.clusterExpandInitShell);
                            if (allAppNameRel.size() == 1)
                                command += " -clsinit initend";
                            else
                                command += " -clsinit init";
                        } else if (isInstallAllApp && sucInsAppNameRel.size() == allAppNameRel.size() - 1)
                            command += " -clsinit end";

                        runCmd(app, command);

                    }

                }
                // Success is set before the upload; an upload failure changes it to upgradeError
                // in the outer catch.
                installStatus = "upgradeSuccess";
                if (isInstallAllApp)
                {
                    // One transfer client per host name, reused for hosts with the same name and
                    // closed at the end, or as soon as any upload fails.
                    Map<String, IFileTransfer> sftp = new HashMap<String, IFileTransfer>();
                    try
                    {
                        for (ClusterConfigPo.HostPO host : clusterConfig.clusterHosts)
                        {
                            IFileTransfer ftp = sftp.get(host.hostName);
                            if (ftp == null)
                            {
                                ftp = DeployExec.getFtpClient(host);
                                sftp.put(host.hostName, ftp);
                            }
                            String localFile = SysConfig.getWebAppDir() + File.separator + installCacheFile;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            // Remote name is the cache file name plus a yyyyMMdd date, e.g.
                            // upgrade.cache.20240101, placed in the host config backup directory.
                            String remoteFile = ClusterConfigPo.InstallHostCfgBackDir + "/" + new File(localFile).getName() + "." + sdf.format(new Date(System.currentTimeMillis()));
                            ftp.uploadFile(localFile, remoteFile);
                        }
                    } catch (Throwable e)
                    {
                        for (String host : sftp.keySet())
                        {
                            IFileTransfer ftp = sftp.get(host);
                            if (ftp != null)
                            {
                                try
                                {
                                    ftp.close();
                                } catch (Throwable e1)
                                {
                                }
                            }
                        }
                        sftp.clear();
                        throw e;
                    }
                    for (String host : sftp.keySet())
                    {
                        IFileTransfer ftp = sftp.get(host);
                        if (ftp != null)
                        {
                            try
                            {
                                ftp.close();
                            } catch (Throwable e)
                            {
                            }
                        }
                    }
                    sftp.clear();
                }
            } catch (Throwable e)
            {
                // Any failure, including a kill, ends here. errorMsg keeps an earlier message when
                // one is set.
                writeExpandInstallLog("expand error:" + StringUtils.printStackTrace(e));
                if (errorMsg == null)
                    errorMsg = e.getMessage();
                installStatus = "upgradeError";
            } finally
            {
                // Clearing lockStarted lets a new start proceed and makes the listener loop exit.
                closeInstallLog();
                lockStarted = false;
            }
        }
    }

    /**
     * Path of upgrade.log, resolved once from the web server's resource base.
     */
    static String logFile = null;

    /**
     * Append stream to upgrade.log. It is null until opened and set back to null whenever a write
     * fails or the log is closed.
     */
    static OutputStream out = null;

    /**
     * Resolves the log path on first use and opens the stream when it is null. Open errors are
     * swallowed, which leaves the stream null.
     */
    public static void initInstallLog()
    {
        if (logFile == null)
        {
            String webDir = DaemonMaster.master.uiServer.web.getResourceBase();
            // Drops "file:" but keeps the slash, so "file:/opt/web" becomes "/opt/web".
            if (webDir.startsWith("file:/"))
                webDir = webDir.substring(5);
            if (!(webDir.endsWith("/")) && !webDir.endsWith("\\"))
            {
                webDir = webDir + File.separator;
            }
            logFile = webDir + "upgrade.log";
            LogUtils.info("installLogFile=" + logFile);

        }
        try
        {
            if (out == null)
            {
                out = new FileOutputStream(logFile, true);
                // Five blank lines separate each newly opened session from earlier content.
                out.write("\n\n\n\n\n".getBytes());
            }
        } catch (Exception e)
        {
        }

    }

    /**
     * Pushes the message to the websocket, then appends "<timestamp> <msg>" to the log using the
     * platform default charset.
     */
    public static void writeExpandInstallLog(String msg)
    {
        initInstallLog();
        try
        {
            DeployLogsWebSocket.pushMessage(msg);
            out.write(DateUtils.format(new Date(System.currentTimeMillis())).getBytes());
            out.write(" ".getBytes());
            out.write(msg.getBytes());
            out.write("\n".getBytes());
        } catch (Throwable e)
        {
            // A failed write, including a null stream after a failed open, closes the log; the
            // next call reopens it.
            closeInstallLog();
        }
    }

    /**
     * Closes the stream, ignoring errors, and always clears it so that initInstallLog opens a new
     * one.
     */
    public static void closeInstallLog()
    {
        try
        {
            if (out != null)
                out.close();
        } catch (Throwable e)
        {
        }
        out = null;
    }

}
