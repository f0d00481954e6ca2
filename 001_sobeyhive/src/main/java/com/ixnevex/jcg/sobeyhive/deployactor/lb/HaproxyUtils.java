/*
 * Converts the host-level haproxy setup into one dynamic load-balancing rule, systemLB, held as
 * nested maps whose listenConf entries carry policyName, listenType (1 frontend, 2 backend, 3
 * listen), ports, check settings and appName. buildHaproxyToLb drives the work:
 * parseHaproxyToLbconfig reads haproxy.cfg plus user_define.cfg, parseHaproxyFileToLbconfig turns
 * their sections into policies, parseHaproxyShellToLbconfig merges sections echoed by the install
 * script, and removeDoubleListenRule drops duplicates last. The result is then pushed to every
 * haproxy host through the flag file, ssh commands and the zk trackers, with a rollback on
 * failure. LoadBalanceService.inCreateLb keeps two builds from running at once.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.lb;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeploySshCmd;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.LineProcess;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.ConfigServlet;
import com.ixnevex.jcg.sobeyhive.install.web.DeployLogsWebSocket;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HaproxyUtils {
    /**
     * Not final: main points this and haproxyFlag at the temp dir, and each reader takes the
     * current value at call time, so reassigning them redirects both parseHaproxyToLbconfig and
     * buildHaproxyToLb.
     */
    public static String haproxyCfg = "/etc/haproxy/haproxy.cfg";
    /**
     * Flag file of key=value lines. buildHaproxyToLb converts only when some line's value after
     * useLbService= trims to true, or when force is set. On success it is rewritten to
     * useLbService=true and inited=true and copied with scp to the other haproxy hosts.
     */
    public static String haproxyFlag = "/etc/haproxy/useLbService";
    /**
     * Optional extra config. When a copy can be read, its text is appended after haproxy.cfg
     * before parsing, so its sections become policies as well.
     */
    public static String haproxyUsercfg = "/etc/haproxy/user_define.cfg";
    /**
     * Key of the converted rule both in the returned map and in
     * zkLoadBalanceTracker.loadBalanceConfig. It is also stored as the rule's lbName.
     */
    public static final String systemLbName = "systemLB";

    /**
     * Returns a path that can be read locally, or null when no host runs the haproxy app. If this
     * host is one of the haproxy hosts, the given path is returned as it is. Otherwise each
     * haproxy host is tried through ConfigServlet.getInstallConfigFile with its ip and root
     * password. The first non-null result wins, and null comes back when every try fails. If the
     * host list yields no HostPO entries, the loop never runs and the original path is returned.
     */
    public static String downLoadHaFile(DaemonMaster master, String file) {
        List<String> hosts = master.zkAppsTracker.getAppHosts("haproxy");
        if (hosts == null) {
            return null;
        }
        String localHaFile = file;
        if (!hosts.contains(master.hostName)) {
            List<ClusterConfigPo.HostPO> hostPOs = master.zkClusterNodeTracker.getHostPos(hosts);
            // Walks the hosts from last to first, so the last host in the list is asked first.
            for (int i = hostPOs.size() - 1; i >= 0; i--) {
                ClusterConfigPo.HostPO host = hostPOs.get(i);
                localHaFile = ConfigServlet.getInstallConfigFile(host.ip, host.rootPass, file);
                if (localHaFile != null) {
                    return localHaFile;
                }
            }
            return localHaFile;
        }
        return localHaFile;
    }

    /**
     * @param master
     * @param type  init：解析转换主机haproxy为动态负载均衡规则；file：请求重建系统haproxy
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, Map<String, Object>> buildHaproxyToLb(DaemonMaster master, String type, boolean force) throws IOException {
        // Only the check-and-set of the shared flag is synchronized. The throw happens before the
        // try, so a refused caller does not reach the finally and cannot clear the flag that
        // another build still owns.
        synchronized (LoadBalanceService.mutexLBSCreate) {
            if (LoadBalanceService.inCreateLb) {
                throw new IOException("The other load balancing is being created");
            }
            LoadBalanceService.inCreateLb = true;
        }
        // The finally clears inCreateLb on every exit from here on, including the early null
        // returns and any rethrown exception.
        try {
            String ALL_APP = System.getenv("ALL_APP");
            if (ALL_APP != null && ALL_APP.isEmpty()) {
                ALL_APP = null;
            }
            // Only "init" and "file" do any work; any other type returns null with nothing
            // changed.
            if (type.equals("init")) {
                boolean useLbService = false;
                String cnt = "";
                String cntOrg = "";
                // Any line reading useLbService=true turns the conversion on, and no later line
                // turns it off again. cntOrg keeps the exact original text so the rollback can
                // restore it.
                if (new File(haproxyFlag).exists()) {
                    cnt = SysConfig.readFile(haproxyFlag);
                    String[] keyvls = cnt.split("\n");
                    for (String item : keyvls) {
                        if (item.startsWith("useLbService=")) {
                            String val = item.substring("useLbService=".length()).trim();
                            if ("true".equals(val)) {
                                useLbService = true;
                            }
                        }
                    }
                    cntOrg = cnt;
                } else {
                    LogUtils.info("未配置使用动态ha替换主机haproxy");
                }
                // force turns the conversion on even when the flag file is missing or says false.
                if (force && !useLbService) {
                    useLbService = true;
                    cnt = "useLbService=true\ninited=true\n";
                }
                // Without the flag or force, nothing is parsed or pushed and null is returned.
                if (!useLbService) {
                    return null;
                }
                LogUtils.info("安装配置使用容器方式的动态负载均衡服务,开始解析转换......... ");
                // Loads the saved rules into the tracker before it is asked whether systemLB
                // already exists.
                master.zkLoadBalanceTracker.initLbsFromFile();
                Map<String, Map<String, Object>> loadBalanceConfig = new HashMap<String, Map<String, Object>>();
                Map<String, Object> systemLbNameOrg = null;
                // With force, any existing systemLB rule is taken out of the tracker so that the
                // rebuild branch below runs. The old rule is kept for the rollback, and its
                // presence tells setLoadBalance that this is a replacement.
                if (force && master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(systemLbName)) {
                    systemLbNameOrg = master.zkLoadBalanceTracker.loadBalanceConfig.remove(systemLbName);
                }
                // Resolved once and used for the push, for the rollback and for the final restart.
                List<ClusterConfigPo.HostPO> haHosts = master.zkClusterNodeTracker.getHostPos(master.zkAppsTracker.getAppHosts("haproxy"));
                // A rule already in the tracker is only republished in the else branch. A rebuild
                // happens only when it is absent, which is always the case after force removed it.
                if (!master.zkLoadBalanceTracker.loadBalanceConfig.containsKey(systemLbName)) {
                    try {
                        // isLocal is false, so the haproxy files are fetched through
                        // downLoadHaFile. A missing haproxy.cfg throws and goes to the rollback.
                        parseHaproxyToLbconfig(master, loadBalanceConfig, false);
                        final String content = JsonZkSerializer.serializes(loadBalanceConfig);
                        DeployServlet.writeDeployLog("反解析系统Haproxy配置到规则：" + content);
                        // The flag is written locally first and then copied with scp to each other
                        // haproxy host; this host is skipped because it already has the file. On
                        // every host, this one included, haproxy.cfg is then renamed with a suffix
                        // taken from date +%F-%H%M%S, and after that haproxy is restarted.
                        SysConfig.writeFile(haproxyFlag, "useLbService=true\ninited=true\n");
                        for (ClusterConfigPo.HostPO hostPO : haHosts) {
                            if (!hostPO.hostName.equals(master.hostName)) {
                                DeployExec.localExecCommand("", null, new String[]{"scp " + haproxyFlag + " " + hostPO.hostName + ":" + haproxyFlag});
                            }
                            DeployExec.sshExecCommand(hostPO, "mv /etc/haproxy/haproxy.cfg /etc/haproxy/haproxy.cfg.` date \"+%F-%H%M%S\" `");
                            DeployExec.sshExecCommand(hostPO, "service haproxy restart");
                        }
                        // Registers the parsed rule. The fourth argument is true when an older
                        // systemLB rule was removed under force.
                        LoadBalanceService.setLoadBalance(master, null, loadBalanceConfig.get(systemLbName), systemLbNameOrg != null, DeployLogsWebSocket.getPushThread());
                    } catch (Throwable e) {
                        if (systemLbNameOrg != null) {
                            SysConfig.writeFile(haproxyFlag, cntOrg);
                            master.zkLoadBalanceTracker.loadBalanceConfig.put(systemLbName, systemLbNameOrg);
                            LoadBalanceService.updateLoadBalanceToZk(master, systemLbNameOrg, DeployLogsWebSocket.getPushThread());
                        } else {
                            SysConfig.writeFile(haproxyFlag, "useLbService=false\ninited=false\n");
                        }
                        for (ClusterConfigPo.HostPO hostPO : haHosts) {
                            if (!hostPO.hostName.equals(master.hostName)) {
                                DeployExec.localExecCommand("", null, new String[]{"scp " + haproxyFlag + " " + hostPO.hostName + ":" + haproxyFlag});
                            }
                            DeployExec.sshExecCommand(hostPO, "service haproxy restart");
                        }
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        } else {
                            throw new IOException(e);
                        }
                    }
                    // The tracker gets the new rule only after the push succeeded. Container
                    // inspect info is refreshed and the LB listener started before the status
                    // poll.
                    master.zkLoadBalanceTracker.loadBalanceConfig.put(systemLbName, loadBalanceConfig.get(systemLbName));
                    master.zkDaemonNodesTracker.refresHostDockerContainerInspectInfo(false);
                    LoadBalanceService.startLbListern(master);
                    // Polls the LB status once a second and stops once it reports true or after
                    // more than 60000 ms. The rule is published to zk afterwards either way, so a
                    // status that never comes up does not stop the publish.
                    long stime = System.currentTimeMillis();
                    while (!master.zkLoadBalanceTracker.getLbStatus(systemLbName)) {
                        ToolUtil.sleep(1000);
                        if (System.currentTimeMillis() - stime > 60 * 1000) {
                            break;
                        }
                    }
                    LoadBalanceService.updateLoadBalanceToZk(master, loadBalanceConfig.get(systemLbName), null);
                    LogUtils.info("完成主机haproxy到动态负载均衡服务的转换.");
                } else {
                    // An existing rule is copied into the returned map as it is and republished,
                    // with no parse and no host changes.
                    loadBalanceConfig.put(systemLbName, master.zkLoadBalanceTracker.loadBalanceConfig.get(systemLbName));
                    LoadBalanceService.updateLoadBalanceToZk(master, loadBalanceConfig.get(systemLbName), null);
                }
                LogUtils.info("完成主机haproxy到动态负载均衡服务的转换.");
                // Both branches end by restarting haproxy on all haproxy hosts once more and
                // returning the map that holds the systemLB rule.
                DeploySshCmd.execClusterCmd(haHosts, "service haproxy restart", 3);
                return loadBalanceConfig;
            } else if (type.equals("file")) {
                // The "file" mode does no parsing here. It sends a request to this host's UI port
                // at /deploy/rebuildSystemHaproxy with force=true, logs the response and returns
                // null. inCreateLb stays set until the request returns.
                DeployServlet req = new DeployServlet(master, "/");
                String url = "http://" + master.hostName + ":" + SysConfig.getUiPort() + "/deploy/rebuildSystemHaproxy?force=true";
                LogUtils.info("req " + url);
                String cnt = req.proxyHttp(url, "", true);
                LogUtils.info("res=\n" + cnt);
                return null;
            }
            return null;
        } finally {
            LoadBalanceService.inCreateLb = false;
        }
    }

    /**
     * With isLocal false, both files come through downLoadHaFile. Only a missing haproxy.cfg is an
     * error, and user_define.cfg is read only when a copy exists. The order matters. The file
     * parse creates the policies, the shell parse fills gaps and adds policies the file lacks, and
     * the duplicate removal runs last so it sees both sources. The finished map replaces any
     * systemLB entry in loadBalanceConfig.
     */
    static void parseHaproxyToLbconfig(DaemonMaster master, Map<String, Map<String, Object>> loadBalanceConfig, boolean isLocal) throws IOException {
        String localHaFile = haproxyCfg;
        String localHaUFile = haproxyUsercfg;
        if (!isLocal) {
            localHaFile = downLoadHaFile(master, haproxyCfg);
            localHaUFile = downLoadHaFile(master, haproxyUsercfg);
            if (localHaFile == null) {
                throw new IOException("下载haproxy配置文件失败: " + haproxyCfg);
            }
        }
        String cnt = SysConfig.readFile(localHaFile);
        if (localHaUFile != null && new File(localHaUFile).exists()) {
            cnt += SysConfig.readFile(localHaUFile);
        }
        // Base attributes of the rule, with the flags stored as strings. appNames and listenConf
        // are added by the parsers.
        Map<String, Object> lbBase = new HashMap<String, Object>();
        lbBase.put("lbName", systemLbName);
        lbBase.put("autoDelete", "false");
        lbBase.put("enable", "true");
        lbBase.put("bindHaName", "haproxy");
        lbBase.put("describe", "系统haproxy");
        parseHaproxyFileToLbconfig(master, cnt, lbBase);
        parseHaproxyShellToLbconfig(master, lbBase);
        removeDoubleListenRule(lbBase);
        loadBalanceConfig.put(systemLbName, lbBase);
    }

    /**
     * Expects lbBase to hold a listenConf list, which the parsers always create. The first pass
     * normalises each policy and sorts every non-frontend into two groups, one by appName and one
     * by policyName. Inside each group every later member is compared with the first, and matches
     * are collected and removed in one step at the end. Frontends are never grouped, so they are
     * never removed as duplicates.
     */
    @SuppressWarnings("unchecked")
    static void removeDoubleListenRule(Map<String, Object> lbBase) {
        List<Map<String, Object>> listenConf = (List<Map<String, Object>>) lbBase.get("listenConf");
        Map<String, List<Map<String, Object>>> appNames = new HashMap<String, List<Map<String, Object>>>();
        Map<String, List<Map<String, Object>>> policyNames = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> policy : listenConf) {
            // Drops working keys that parseServerNodeInfos and parseSetAppName leave behind, so
            // they are not stored with the rule.
            policy.remove("userDefineServerOrgList");
            policy.remove("srcServerNodeName");
            // Port defaults chain: with listenPort "8080" and no other ports, servicePort becomes
            // "8080", and then checkPort becomes "8080" too.
            if (!policy.containsKey("servicePort")) {
                policy.put("servicePort", policy.get("listenPort"));
            }
            if (!policy.containsKey("checkPort")) {
                policy.put("checkPort", policy.get("servicePort"));
            }
            int listenType = Convert.toInt(policy.get("listenType"), 0);
            if (listenType == 1) {
                continue;
            }
            String policyName = Convert.toString(policy.get("policyName"), "");
            String appName = Convert.toString(policy.get("appName"), "");
            if (!appName.isEmpty()) {
                List<Map<String, Object>> appLs = appNames.get(appName);
                if (appLs == null) {
                    appLs = new ArrayList<Map<String, Object>>();
                    appNames.put(appName, appLs);
                }
                appLs.add(policy);
            }
            // \w matches a single character, so only names like "a_2" fold into "a", and only when
            // group "a" already exists. A name such as "web_2" does not match and keeps its own
            // group.
            if (policyName.matches("\\w_\\d+")) {
                String _pn = policyName.replaceAll("(\\w)_\\d+", "$1");
                if (policyNames.containsKey(_pn)) {
                    policyName = _pn;
                }
            }
            List<Map<String, Object>> appLs = policyNames.get(policyName);
            if (appLs == null) {
                appLs = new ArrayList<Map<String, Object>>();
                policyNames.put(policyName, appLs);
            }
            appLs.add(policy);
        }
        List<Map<String, Object>> delLsConf = new ArrayList<Map<String, Object>>();
        // Groups with one member are skipped. A member whose checkProtocol differs from the first
        // is kept.
        for (String appName : appNames.keySet()) {
            List<Map<String, Object>> appLs = appNames.get(appName);
            if (appLs.size() < 2) {
                continue;
            }
            Map<String, Object> first = appLs.get(0);
            for (int i = 1; i < appLs.size(); i++) {
                Map<String, Object> ot = appLs.get(i);
                if (!first.get("checkProtocol").equals(ot.get("checkProtocol"))) {
                    continue;
                }
                try {
                    int listenPort = Convert.toInt(first.get("listenPort"), 0);
                    int olistenPort = Convert.toInt(ot.get("listenPort"), 0);
                    int listenType = Convert.toInt(first.get("listenType"), 0);
                    int olistenType = Convert.toInt(ot.get("listenType"), 0);
                    // Two rules count as the same. A non-backend matches when listenPort and
                    // listenType are equal; for example, two listen policies for app "web" on port
                    // 80 keep only the first. A backend (type 2) matches when checkUrl, checkPort,
                    // servicePort and checkProtocol are equal. Otherwise the ports are compared as
                    // numbers together with userDefineServer: tcp needs equal ports and equal
                    // server text, and http also needs the same checkUrl.
                    if ((listenType != 2 && olistenPort == listenPort && listenType == olistenType)
                            || (listenType == 2 && first.get("checkUrl").equals(ot.get("checkUrl"))
                            && first.get("checkPort").equals(ot.get("checkPort"))
                            && first.get("servicePort").equals(ot.get("servicePort"))
                            && first.get("checkProtocol").equals(ot.get("checkProtocol")))) {
                        delLsConf.add(ot);
                    } else {
                        int fcheckPort = Convert.toInt(first.get("checkPort"), 0);
                        int ocheckPort = Convert.toInt(ot.get("checkPort"), 0);
                        int fservicePort = Convert.toInt(first.get("servicePort"), 0);
                        int oservicePort = Convert.toInt(ot.get("servicePort"), 0);
                        String fuserDefineServer = SysConfig.getMapValue(first, "userDefineServer", "");
                        String ouserDefineServer = SysConfig.getMapValue(ot, "userDefineServer", "");
                        boolean comp = fuserDefineServer.isEmpty() && ouserDefineServer.isEmpty()
                                || fuserDefineServer.equals(ouserDefineServer);
                        comp = comp && fcheckPort == ocheckPort && fservicePort == oservicePort;
                        if (first.get("checkProtocol").equals("http") && comp && first.get("checkUrl").equals(ot.get("checkUrl"))) {
                            delLsConf.add(ot);
                        } else if (first.get("checkProtocol").equals("tcp") && comp) {
                            delLsConf.add(ot);
                        }
                    }
                } catch (Throwable e) {
                    // Any error in the comparison, such as a missing checkUrl, counts the member
                    // as a duplicate, so it is logged and removed.
                    LogUtils.error("removeDoubleListenRule " + appLs, e);
                    delLsConf.add(ot);
                }
            }
        }
        // The same rules are applied within each policyName group. A policy already marked in the
        // app pass may be added to delLsConf again, and removeAll copes with that.
        for (String policyName : policyNames.keySet()) {
            List<Map<String, Object>> appLs = policyNames.get(policyName);
            if (appLs.size() < 2) {
                continue;
            }
            Map<String, Object> first = appLs.get(0);
            for (int i = 1; i < appLs.size(); i++) {
                Map<String, Object> ot = appLs.get(i);
                if (!first.get("checkProtocol").equals(ot.get("checkProtocol"))) {
                    continue;
                }
                try {
                    int listenPort = Convert.toInt(first.get("listenPort"), 0);
                    int olistenPort = Convert.toInt(ot.get("listenPort"), 0);
                    int listenType = Convert.toInt(first.get("listenType"), 0);
                    int olistenType = Convert.toInt(ot.get("listenType"), 0);
                    if ((listenType != 2 && olistenPort == listenPort && listenType == olistenType)
                            || (listenType == 2 && first.get("checkUrl").equals(ot.get("checkUrl"))
                            && first.get("checkPort").equals(ot.get("checkPort"))
                            && first.get("servicePort").equals(ot.get("servicePort"))
                            && first.get("checkProtocol").equals(ot.get("checkProtocol")))) {
                        delLsConf.add(ot);
                    } else {
                        int fcheckPort = Convert.toInt(first.get("checkPort"), 0);
                        int ocheckPort = Convert.toInt(ot.get("checkPort"), 0);
                        int fservicePort = Convert.toInt(first.get("servicePort"), 0);
                        int oservicePort = Convert.toInt(ot.get("servicePort"), 0);
                        String fuserDefineServer = SysConfig.getMapValue(first, "userDefineServer", "");
                        String ouserDefineServer = SysConfig.getMapValue(ot, "userDefineServer", "");
                        boolean comp = fuserDefineServer.isEmpty() && ouserDefineServer.isEmpty()
                                || fuserDefineServer.equals(ouserDefineServer);
                        comp = comp && fcheckPort == ocheckPort && fservicePort == oservicePort;
                        if (first.get("checkProtocol").equals("http") && comp && first.get("checkUrl").equals(ot.get("checkUrl"))) {
                            delLsConf.add(ot);
                        } else if (first.get("checkProtocol").equals("tcp") && comp) {
                            delLsConf.add(ot);
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.error("removeDoubleListenRule " + appLs, e);
                    delLsConf.add(ot);
                }
            }
        }
        // The removal is done after both passes so that the group lists are not changed while they
        // are being walked.
        listenConf.removeAll(delLsConf);
    }

    /**
     * 包含的本地安装应用
     *
     * @param onlyInstalled true：只需要取已安装的；false：取全部应用
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public static Map<String, String> getAllApp(DaemonMaster master, boolean onlyInstalled) throws IOException {
        // The map serves as a set of app names, each mapped to itself. ALL_APP is split on commas
        // without trimming. An empty ALL_APP therefore adds an empty-string key, and that key
        // blocks the roles lines from the init file.
        Map<String, String> allAppNames = new HashMap<String, String>();
        String ALL_APP = System.getenv("ALL_APP");
        if (ALL_APP != null) {
            for (String item : ALL_APP.split(",")) {
                allAppNames.put(item, item);
            }
        }
        // With a cluster config in use, the configured user apps are always added. The apps known
        // to zkAppsTracker are added as well unless onlyInstalled is set and names were already
        // found.
        if (master.deployExec != null && master.zkAppsTracker != null && !master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.isEmpty()) {
            for (String app : master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.keySet()) {
                if (!allAppNames.containsKey(app)) {
                    allAppNames.put(app, app);
                }
            }
            if (!onlyInstalled || allAppNames.isEmpty()) {
                for (String app : master.zkAppsTracker.appConfig.keySet()) {
                    if (!allAppNames.containsKey(app)) {
                        allAppNames.put(app, app);
                    }
                }
            }
        } else {
            // Without a cluster config, an onlyInstalled call that already has names from ALL_APP
            // returns them as they are. Otherwise every app.roles= or cluster.roles= line of the
            // init config file adds its comma-separated names.
            if (onlyInstalled && !allAppNames.isEmpty()) {
                return allAppNames;
            }
            String initFile = SysConfig.getInitConfigFile();
            SysConfig.readFile(initFile, new LineProcess() {
                @Override
                public String processLine(String tr) {
                    tr = tr.trim();
                    if (tr.startsWith("app.roles=") || tr.startsWith("cluster.roles=")) {
                        String[] apps = tr.substring(tr.indexOf("=") + 1).trim()
                                .split(",");
                        if (!allAppNames.containsKey("")) {
                            for (String app : apps) {
                                if (!allAppNames.containsKey(app)) {
                                    allAppNames.put(app, app);
                                }
                            }
                            return "";
                        }
                    }
                    return "";
                }

            });
        }
        return allAppNames;
    }

    static final Pattern listen = Pattern.compile(":(\\d+)");
    /**
     * Group 1 is the first word after a space, which becomes the policy name; for example,
     * "backend Api_Svc host:80" gives "Api_Svc", lowercased later.
     */
    static final Pattern nameReg = Pattern.compile(" (\\w+).*?(:\\d+)?");

    /**
     * 跟当前安装的应用有关
     *
     * @param cnt
     * @param lbBase
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    static void parseHaproxyFileToLbconfig(DaemonMaster master, String cnt, Map<String, Object> lbBase) throws IOException {
        // Two passes over the same line array. The first pass splits the text at listen, frontend
        // and backend headers, records the header data, mode, bind, balance and server defaults,
        // and notes each section's line range. The second pass walks every recorded range to read
        // checks, servers, options, ACLs and backend routes, drop admin-status and unrouted
        // frontend sections, and resolve app names. Policies already in listenConf are seeded
        // first, so a section with the same name updates that map instead of adding a new one.
        String[] lines = cnt.split("\n");
        List<String> listenList = new ArrayList<String>();
        Map<String, Map<String, Object>> listenConfMaps = new HashMap<String, Map<String, Object>>();
        Map<String, Map<String, Object>> listenNameMaps = new HashMap<String, Map<String, Object>>();
        // Zero-based indexes into lines. A header at index 10 followed by rule lines at 11 and 12
        // gives (11, 12), because only non-blank, non-comment lines move the end.
        Map<String, Pair<Integer, Integer>> policyLines = new HashMap<String, Pair<Integer, Integer>>();
        // The map of the current section. It is null before the first header, so lines before it
        // are skipped.
        Map<String, Object> policy = null;
        int lineCount = -1;
        List<String> appNames = (List<String>) lbBase.get("appNames");
        if (appNames == null) {
            appNames = new ArrayList<String>();
            lbBase.put("appNames", appNames);
        }
        List<Map<String, Object>> listenConf = (List<Map<String, Object>>) lbBase.get("listenConf");
        if (listenConf == null) {
            listenConf = new ArrayList<Map<String, Object>>();
            lbBase.put("listenConf", listenConf);
        }
        // Seeded names go into listenConfMaps but not into listenNameMaps. A section that reuses a
        // seeded name therefore overwrites that map instead of getting a numeric suffix.
        for (Map<String, Object> map : listenConf) {
            String policyName = Convert.toString(map.get("policyName"), "");
            if (policyName.isEmpty()) {
                continue;
            }
            listenList.add(policyName);
            listenConfMaps.put(policyName, map);
        }
        for (String line : lines) {
            lineCount++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("listen ") || line.startsWith("frontend ") || line.startsWith("backend ")) {
                Matcher m = nameReg.matcher(line);
                int listenType = 0;
                if (m.find()) {
                    String policyName = m.group(1).toLowerCase();
                    // A name already created in this parse gets a suffix: 1 plus the number of
                    // listed names matching name_ followed by at most one digit. "frontend web"
                    // and then "backend web" give "web" and "web_1", and a third "web" becomes
                    // "web_2".
                    if (listenNameMaps.containsKey(policyName)) {
                        int index = 1;
                        for (String item : listenList) {
                            if (item.matches(policyName + "_\\d?")) {
                                index++;
                            }
                        }
                        policyName += "_" + index;
                    }
                    policy = listenConfMaps.get(policyName);
                    if (policy == null) {
                        policy = new HashMap<String, Object>();
                        listenConfMaps.put(policyName, policy);
                        listenNameMaps.put(policyName, policy);
                        listenList.add(policyName);
                    }
                    policy.put("policyName", policyName);
                    m = listen.matcher(line);
                    while (m.find()) {
                        String listenPort = m.group(1);
                        int port = Convert.toInt(listenPort, 0);
                        // Only ports 1 to 65534 are accepted, and the last one on the line wins.
                        if (port > 0 && port < 65535) {
                            policy.put("listenPort", listenPort);
                        }
                    }
                    // Each header resets the range, so a reused name keeps only its latest
                    // section's lines.
                    policyLines.put(policyName, new Pair<Integer, Integer>());
                    policyLines.get(policyName).setFirst(lineCount + 1);
                    policyLines.get(policyName).setSecond(lineCount + 1);
                }
                // The type codes also act as bit flags elsewhere. Bit 1 is set for listen and
                // frontend, and bit 2 for listen and backend.
                if (line.startsWith("listen ")) {
                    listenType = 3;
                    policy.put("listenType", listenType);
                } else if (line.startsWith("frontend ")) {
                    listenType = 1;
                    policy.put("listenType", listenType);
                } else {
                    listenType = 2;
                    policy.put("listenType", listenType);
                }
            } else if (policy != null) {
                // listen名以下一行
                String policyName = (String) policy.get("policyName");
                // Stretches the section's range to this line.
                policyLines.get(policyName).setSecond(lineCount);
                if (line.startsWith("mode ")) {
                    policy.put("protocolType", getSharpValue(line.replace("mode ", "")));
                } else if (line.startsWith("bind ")) {
                    // Takes the first ":port". Group 2 is non-empty when "ssl" follows the port
                    // after spaces only; for example, "bind *:443 ssl crt x.pem" gives listenPort
                    // 443 and ssl true.
                    Pattern bind = Pattern.compile(":(\\d+)( *ssl.*)?");
                    Matcher m = bind.matcher(line);
                    if (m.find()) {
                        String listenPort = m.group(1);
                        int port = Convert.toInt(listenPort, 0);
                        if (port > 0 && port < 65535) {
                            policy.put("listenPort", listenPort);
                        }
                        String ssl = m.group(2);
                        if (ssl != null && !ssl.isEmpty()) {
                            policy.put("ssl", true);
                        }
                    }
                } else if (line.startsWith("balance ")) {
                    policy.put("balanceRule", getSharpValue(line.replace("balance ", "")));
                } else if (line.startsWith("server ")) {
                    // At the first server line, a policy with no mode gets tcp for listen and http
                    // for frontend, and a backend gets none. balanceRule defaults to static-rr.
                    if (!policy.containsKey("protocolType")) {
                        int listenType = Convert.toInt(policy.get("listenType"), 3);
                        if (listenType == 3) {
                            policy.put("protocolType", "tcp");
                        } else if (listenType == 1) {
                            policy.put("protocolType", "http");
                        }
                    }
                    if (!policy.containsKey("balanceRule")) {
                        policy.put("balanceRule", "static-rr");
                    }
                }
            }
        }
        // A copy, so that names can be removed while listenList is iterated.
        List<String> resListenList = new ArrayList<String>(listenList);
        Map<String, String> allAppNames = getAllApp(master, false);
        for (String policyName : listenList) {
            policy = listenConfMaps.get(policyName);
            boolean isAdminStatus = false;
            int listenType = Convert.toInt(policy.get("listenType"), 3);
            Pair<Integer, Integer> startEnd = policyLines.get(policyName);
            // A seeded policy with no section in this text keeps its data and only has its app
            // name resolved.
            if (startEnd == null) {
                parseSetAppName(policyName, policy, allAppNames);
                continue;
            }
            String protocolType = Convert.toString(policy.get("protocolType"), "");
            if (protocolType.isEmpty()) {
                protocolType = "http";
            }
            // The health check starts as tcp. An option httpchk line in the range switches it to
            // http.
            policy.put("checkProtocol", "tcp");
            for (int i = startEnd.getFirst(); i <= startEnd.getSecond(); i++) {
                String line = lines[i];
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("timeout ") || line.startsWith("mode ") || line.startsWith("errorfile ")
                        || line.startsWith("balance ") || line.startsWith("retries ")) {
                    continue;
                }
                if (line.matches("listen *[\\w_]+_status.*")) {
                    isAdminStatus = true;
                    break;
                }
                if (line.matches("stats *uri /.*")) {
                    // stats uri /
                    isAdminStatus = true;
                    break;
                }
                // Lines already handled in the first pass, and the defaults listed in ignoreLines,
                // never reach optionParams.
                if (ignoreLines(line)) {
                    continue;
                } else if (line.matches("option *httpchk.*")) {
                    parseOptionHttpchkInfos(line, policy);
                } else if (line.matches("server .*")) {
                    parseServerNodeInfos(line, policy);
                } else if (line.matches("monitor-uri .*")) {
                    // monitor-uri /heartbeat.jsp
                    if ((listenType & 0x2) == 0x2) {
                        String checkUrl = line.substring("monitor-uri ".length());
                        policy.put("checkUrl", getSharpValue(checkUrl));
                    }
                } else if (line.matches("option *.*") || line.startsWith("http-response ") || line.startsWith("rspadd ")) {
                    List<String> optionParams = (List<String>) policy.get("optionParams");
                    if (optionParams == null) {
                        optionParams = new ArrayList<String>();
                        policy.put("optionParams", optionParams);
                    }
                    // Runs of spaces are collapsed before the duplicate check, so lines that
                    // differ only in spacing are stored once.
                    line = removePlace(line);
                    if (!optionParams.contains(line)) {
                        optionParams.add(line);
                    }
                } // acl <name> hdr(host) -i <host>
                else if (line.matches("acl *.*")) {
                    line = removePlace(line);
                    List<String> optionParams = (List<String>) policy.get("optionParams");
                    if (optionParams == null) {
                        optionParams = new ArrayList<String>();
                        policy.put("optionParams", optionParams);
                    }
                    if (!optionParams.contains(line)) {
                        optionParams.add(line);
                    }
                    // use_backend <backend> if <acl>
                } else if (line.matches("use_backend .*?if (\\w+).*")) {
                    line = removePlace(line);
                    List<String> pathAcl = (List<String>) policy.get("pathAcl");
                    if (pathAcl == null) {
                        pathAcl = new ArrayList<String>();
                        policy.put("pathAcl", pathAcl);
                    }
                    Pattern aclPattern = Pattern.compile("(?i)use_backend *(\\w+)(:\\d+)?( *if.*)");
                    Matcher m = aclPattern.matcher(line);
                    // The backend name is lowercased to match the lowercased policy names, and any
                    // ":port" after it is dropped; "use_backend API:8080 if is_api" becomes
                    // "use_backend api if is_api".
                    if (m.find()) {
                        line = m.replaceFirst("use_backend " + m.group(1).toLowerCase() + "$3");
                    }
                    if (!pathAcl.contains(line)) {
                        pathAcl.add(line);
                    }
                } else if (line.matches("default_backend .*")) {
                    Pattern defPattern = Pattern.compile("(?i)default_backend *(\\w+)(:\\d+)?");
                    Matcher m = defPattern.matcher(line);
                    if (m.find()) {
                        policy.put("default_backend", m.group(1).trim().toLowerCase());
                    }
                }
            }
            // A section with "stats uri /" is treated as the status page. Its listen port becomes
            // the rule's statusPort and the section is not kept as a policy.
            if (isAdminStatus) {
                lbBase.put("statusPort", policy.get("listenPort"));
                resListenList.remove(policyName);
                continue;
            }
            String appName = parseSetAppName(policyName, policy, allAppNames);
            if (listenType == 1) {// frontend需要注意只有配置了路由的才是需要
                List<String> pathAcl = (List<String>) policy.get("pathAcl");
                if (pathAcl == null || pathAcl.isEmpty()) {
                    resListenList.remove(policyName);
                    continue;
                }
            }
            // A listen or backend whose app cannot be resolved keeps its raw server lines in
            // userDefineServer. Each line is added unless its getServerNode form is already there,
            // and that check can do network lookups.
            if (appName.isEmpty() && listenType != 1) {
                for (int i = startEnd.getFirst(); i <= startEnd.getSecond(); i++) {
                    String line = lines[i];
                    line = line.trim();
                    if (line.matches("server .*")) {
                        String userDefineServer = Convert.toString(SysConfig.getMapValue(policy, "userDefineServer"), "");
                        String _line = getServerNode(line);
                        if (userDefineServer.indexOf(_line) == -1) {
                            userDefineServer += line + "\n";
                        }
                        policy.put("userDefineServer", userDefineServer);
                    }
                }
            }
        }
        // The lists lbBase already holds are refilled in place, in section order, with appNames
        // built from the kept policies and free of repeats.
        appNames.clear();
        listenConf.clear();
        for (String policyName : resListenList) {
            policy = listenConfMaps.get(policyName);
            String appName = Convert.toString(policy.get("appName"), "").trim();
            if (!appName.isEmpty() && !appNames.contains(appName)) {
                appNames.add(appName);
            }
            listenConf.add(policy);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static String parseSetAppName(String policyName, Map<String, Object> policy, Map<String, String> allAppNames) {
        String appName = "";
        if (allAppNames.containsKey(policyName)) {
            appName = policyName;
        } else if (policyName.equals("mongodb")) {
            appName = "mongo";
        } else if (policyName.startsWith("streams_")) {
            appName = "haproxy";
        } else if (policyName.equals("ftengine")) {
            appName = "ftengine2";
        } else if (policyName.startsWith("https_")) {
            appName = "haproxy";
        }
        String srcServerNodeName = (String) policy.get("srcServerNodeName");
        policy.remove("srcServerNodeName");
        if (appName.isEmpty() && srcServerNodeName != null && !srcServerNodeName.isEmpty()) {
            for (String item : srcServerNodeName.split("_")) {
                if (allAppNames.containsKey(item)) {
                    appName = item;
                    break;
                }
            }
        }
        if (appName.isEmpty()) {
            for (String item : policyName.split("_")) {
                if (allAppNames.containsKey(item)) {
                    appName = item;
                    break;
                }
            }
        }
        if (!appName.isEmpty()) {
            policy.put("appName", appName);
        }
        return appName;
    }

    /**
     * Always marks the check as http. "option httpchk GET /check HTTP/1.0" gives checkMethod GET,
     * checkUrl /check and checkParams "HTTP/1.0". A bare "option httpchk" still matches, with an
     * empty method and URL.
     */
    static void parseOptionHttpchkInfos(String line, Map<String, Object> policy) {
        // option httpchk GET /heartbeat.jsp
        Pattern optionHttpchk = Pattern.compile("(?i)option *httpchk *([^ ]*) *([^ ]*)( .*)?");
        Matcher m = optionHttpchk.matcher(line);
        policy.put("checkProtocol", "http");
        if (m.find()) {
            String checkMethod = m.group(1);
            policy.put("checkMethod", checkMethod);
            String checkUrl = m.group(2);
            policy.put("checkUrl", checkUrl);
            String checkParams = m.group(3);
            if (checkParams == null) {
                checkParams = "";
            }
            policy.put("checkParams", getSharpValue(checkParams));
        } else {
            // option httpchk
            policy.put("checkOption", line);
        }
    }

    @SuppressWarnings("unchecked")
    static void parseServerNodeInfos(String orgline, Map<String, Object> policy) {
        boolean inShell = false;
        if (orgline.indexOf("$") > 0) {
            inShell = true;
        }
        String line = orgline.replaceAll("\\$\\{(.*?)\\}", "$1").replaceAll("\\$", "");
        // server 480FA103 10.113.10.16:30116 cookie 174 maxconn 20000 check
        // server mof01 10.2.8.25 check port 10001
        // server nginx01 10.0.200.81:80 cookie 174 check
        Pattern serverNode = Pattern.compile(
                "(?i)server *([\\w_\\-\\d]*) +([\\-_\\d\\.\\w]+)(:\\d+)? *(cookie \\w+)? *check( +backup)? *(port +(\\d+))?");
        // A matching line must contain "check". The match counts as a cluster node only when the
        // name or host contains a cluster host name, ignoring case. Ports are still taken from a
        // line that matches but names no cluster host.
        Matcher m = serverNode.matcher(line);
        boolean finded = m.find();
        if (finded) {
            String serNodeName = m.group(1).toLowerCase();// 480FA103
            String hostName = m.group(2).toLowerCase();// 10.113.10.16
            List<String> hostList = DaemonMaster.master.zkClusterNodeTracker.getHostList();
            boolean exists = false;
            for (String item : hostList) {
                if (serNodeName.indexOf(item.toLowerCase()) >= 0 || hostName.indexOf(item.toLowerCase()) >= 0) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                finded = false;
            }
            if (!policy.containsKey("servicePort")) {
                String servicePort = m.group(3);// ":30116"
                String backup = m.group(5);// " backup"
                String checkPort = m.group(7);// "15020"
                // "host:8080 check port 9000" gives servicePort 8080 and checkPort 9000. "host
                // check port 9000" gives 9000 for both, because a missing service port falls back
                // to the check port.
                if (servicePort == null) {
                    servicePort = checkPort;
                }
                if (servicePort != null && servicePort.startsWith(":")) {
                    servicePort = servicePort.substring(1);
                }
                if (checkPort == null || checkPort.isEmpty()) {
                    checkPort = servicePort;
                }
                if (backup == null) {
                    backup = "";
                } else {
                    backup = "backup";
                }
                policy.put("srcServerNodeName", m.group(1).toLowerCase());// docker_ftengine2_1.61_8001
                policy.put("servicePort", servicePort);
                policy.put("checkPort", checkPort);
                policy.put("backupMode", backup);
            }
        } else if (!policy.containsKey("servicePort") || !policy.containsKey("checkPort")) {
            // When the full pattern fails, for example a server line without "check", both ports
            // come from the first ":digits" after "server". With no port at all, both become "0".
            serverNode = Pattern.compile("(?i)server .*?:(\\d+)");
            m = serverNode.matcher(line);
            if (m.find()) {
                policy.put("servicePort", (m.group(1)));
                policy.put("checkPort", (m.group(1)));
            } else {
                serverNode = Pattern.compile("(?i)server .*?check +port +(\\d+)");
                m = serverNode.matcher(line);
                policy.put("servicePort", "0");
                policy.put("checkPort", "0");
            }
        }
        // Holds the processed server lines seen so far. The current line is added only after the
        // userDefineServer step, so the replay below covers earlier lines only.
        List<String> orgSerNodelist = (List<String>) policy.get("userDefineServerOrgList");
        if (orgSerNodelist == null) {
            orgSerNodelist = new ArrayList<String>();
            policy.put("userDefineServerOrgList", orgSerNodelist);
        }
        String userDefineServer = Convert.toString(SysConfig.getMapValue(policy, "userDefineServer"), "");
        // Outside shell lines, a server is recorded when it is not a cluster node, when recording
        // has already started, or when its line mentions "windows" after the first character. The
        // first recording replays the earlier server lines of the policy so the list stays
        // complete. Every entry passes through getServerNode and is added only if its text is not
        // already present.
        if (!inShell && (!finded || !userDefineServer.isEmpty() || line.toLowerCase().indexOf("windows") > 0)) {
            String _line = getServerNode(line);
            if (userDefineServer.trim().isEmpty()) {
                for (String serNode : orgSerNodelist) {
                    userDefineServer += getServerNode(serNode) + "\n";
                }
            }
            if (userDefineServer.indexOf(_line) == -1) {
                userDefineServer += _line + "\n";
            }
            policy.put("userDefineServer", userDefineServer);
        }
        orgSerNodelist.add(line);
        // server SZWB-106_A5EAA5EA 10.113.10.16:30003 check port 20120 inter 5000 rise 2 fall 3
        serverNode = Pattern.compile("(?i)server .*check.*?inter +(\\d+s?)");
        m = serverNode.matcher(line);
        if (m.find() && !policy.containsKey("checkInter")) {
            String checkInter = m.group(1).trim();
            if (checkInter.endsWith("s")) {
                checkInter = checkInter.substring(0, checkInter.length() - 1);
                int cint = Convert.toInt(checkInter, 0);
                if (cint <= 0) {
                    checkInter = "10";
                }
            } else {
                int cint = Convert.toInt(checkInter, 0);
                cint = (cint + 999) / 1000;
                if (cint <= 0) {
                    checkInter = "10";
                } else {
                    checkInter = cint + "";
                }
            }
            policy.put("checkInter", checkInter);
        }
        // rise and fall values of 0 or less become "2".
        serverNode = Pattern.compile("(?i)server .*check.*?rise +(\\d+)");
        m = serverNode.matcher(line);
        if (m.find() && !policy.containsKey("checkRise")) {
            String checkRise = m.group(1).trim();
            if (Convert.toInt(checkRise, 0) <= 0) {
                checkRise = "2";
            }
            policy.put("checkRise", checkRise);
        }
        serverNode = Pattern.compile("(?i)server .*check.*?fall +(\\d+)");
        m = serverNode.matcher(line);
        if (m.find() && !policy.containsKey("checkFall")) {
            String checkFall = m.group(1).trim();
            if (Convert.toInt(checkFall, 0) <= 0) {
                checkFall = "2";
            }
            policy.put("checkFall", checkFall);
        }
    }

    /**
     * Looks only at the first host:port in the line. Up to two attempts each resolve the host and
     * test reachability with a 1000 ms timeout. If neither succeeds, every host:port in the line
     * is rewritten as localhost:port; for example, an unreachable "db01:3306" becomes
     * "localhost:3306". Lines without host:port come back unchanged. A call can take a few
     * seconds.
     */
    static String getServerNode(String line) {
        String _line = line;
        Pattern serverNode = Pattern.compile("(?i)([\\-\\.\\d_\\w]+):(\\d+)");
        Matcher m = serverNode.matcher(line);
        if (m.find()) {
            String nodeHostName = m.group(1);
            int tryTime = 0;
            boolean ping = false;
            while (tryTime++ < 2) {
                try {
                    InetAddress address = InetAddress.getByName(nodeHostName);
                    if (address.isReachable(1000)) {
                        ping = true;
                        break;
                    }
                } catch (IOException e) {
                    LogUtils.warn("getServerNode host:" + nodeHostName + "  error:" + e.getMessage());
                }
            }
            if (!ping) {
                _line = line.replaceAll("[\\-\\.\\d_\\w]+:(\\d+)", "localhost:$1");
            }
        }
        return _line;
    }

    /**
     * Cuts at the first "#" and trims, so "roundrobin # note" gives "roundrobin".
     */
    static String getSharpValue(String str) {
        str = str.trim();
        if (str.indexOf("#") >= 0) {
            str = str.substring(0, str.indexOf("#"));
        }
        return str.trim();
    }

    /**
     * Each pattern must match the whole line, and the trailing ".*" lets extra arguments follow.
     * The patterns are case-sensitive, and the callers have already trimmed the line. A true
     * result makes both parsers skip the line, so these common defaults never become options.
     */
    static boolean ignoreLines(String line) {

        if (line.matches("log *global.*")
                || line.matches("option *tcplog.*")
                || line.matches("option *httplog.*")
                || line.matches("option *tcplog.*")
                || line.matches("option *dontlognull.*")
                || line.matches("option *redispatch.*")
                || line.matches("option *http-server-close.*")
                || line.matches("option *httplog.*")
                || line.matches("option *http-keep-alive.*")
                || line.matches("option *redispatch.*")
                // cookie SERVERID insert indirect nocache
                || line.matches("cookie *SERVERID *insert *indirect *nocache.*")
                || line.matches("option *forwardfor *except 127.0.0.1.*")
                || line.matches("option *forwardfor *header *ORIG_CLIENT_IP.*")
                // acl too_fast fe_sess_rate ge 100
                || line.matches("acl *too_fast *fe_sess_rate.*")
                // tcp-request inspect-delay
                || line.matches("tcp-request *inspect-delay.*")
                // tcp-request content accept  if too_fast or WAIT_END  
                || line.matches("tcp-request *content *accept.*?too_fast.*")
                // tcp-request content accept  if too_fast or WAIT_END  
                || line.matches("tcp-request *content *accept.*?WAIT_END.*")
                // option http-keep-alive
                || line.matches("option *http-keep-alive.*")
        ) {
            return true;
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void parseHaproxyShellToLbconfig(DaemonMaster master, Map<String, Object> lbBase) {
        String haConfigShell = "";
        try {
            if (master != null && master.deployExec != null && master.deployExec.clusterConfig.appInstallAppPath != null
                    && !master.deployExec.clusterConfig.appInstallAppPath.isEmpty()) {
                haConfigShell = master.deployExec.clusterConfig.appInstallAppPath + "/install/haproxy/haproxy_config.sh";
            } else {
                haConfigShell = SysConfig.getInstallHome() + "/bin/install/haproxy/haproxy_config.sh";
            }
            List<String> appNames = (List<String>) lbBase.get("appNames");
            if (appNames == null) {
                appNames = new ArrayList<String>();
                lbBase.put("appNames", appNames);
            }
            List<Map<String, Object>> listenConf = (List<Map<String, Object>>) lbBase.get("listenConf");
            if (listenConf == null) {
                listenConf = new ArrayList<Map<String, Object>>();
                lbBase.put("listenConf", listenConf);
            }
            String line;
            Map<String, Object> policyAttr = null;
            String cnt = SysConfig.readFile(haConfigShell);
            String appName = "";
            String policyName = "";
            String lastPolicyName = "";
            boolean isNewpolicy = false;
            int listenType = 0;
            String listenPort = "";
            List<String> policyList = new ArrayList<String>();
            Map<String, Object> policyMap = new HashMap<String, Object>();

            for (String line1 : cnt.split("\\n")) {
                line = line1;
                line = line.trim();
                // Blank lines, comments and lines shorter than 6 characters are skipped before the
                // echo wrappers are removed.
                if (line.isEmpty() || line.startsWith("#") || line.length() < 6) {
                    continue;
                }
                // Removes the echo wrapper: the line echo "    balance roundrobin" becomes
                // "balance roundrobin", and an unclosed quote or a trailing quote is dropped as
                // well.
                line = line.trim().replaceAll("echo *\"(.*)\"", "$1").trim();
                line = line.trim().replaceAll("echo *\"(.*)", "$1").trim();
                if (line.endsWith("\"")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("fi ") || line.startsWith("done ")
                        || line.startsWith("else ") || line.startsWith("for ") || line.startsWith("((LEN++))")
                        || ignoreLines(line)) {
                    continue;
                }
                // An appName= line sets the current app, which is then substituted for ${appName}
                // in later lines.
                if (line.startsWith("appName=")) {
                    appName = line.substring("appName=".length()).trim().replaceAll("\"", "");
                    continue;
                } else if (line.indexOf("${appName}") >= 0) {
                    line = line.replaceAll("\\$\\{appName\\}", appName);
                }
                //   listen/frontend/backend  <name>
                if (line.startsWith("listen ") || line.startsWith("frontend ") || line.startsWith("backend ")) {
                    if (line.matches("(?i)listen *HTTPS_")) {
                        policyAttr = null;
                        continue;
                    } else {
                        // A header ends the previous section. The new map stays unregistered until
                        // its first body line, so a section without body lines is lost.
                        // admin_status sections and headers without a name are dropped.
                        if (policyAttr != null) {
                            LogUtils.info(policyName + "= " + policyAttr);
                        }
                        lastPolicyName = policyName;
                        policyAttr = new HashMap<String, Object>();
                        if (line.startsWith("listen ")) {
                            listenType = 3;
                        } else if (line.startsWith("frontend ")) {
                            listenType = 1;
                        } else {
                            listenType = 2;
                        }
                        policyAttr.put("listenType", listenType);
                        listenPort = "";
                        Matcher m = listen.matcher(line);
                        while (m.find()) {
                            listenPort = m.group(1);
                        }
                        m = nameReg.matcher(line);
                        if (m.find()) {
                            policyName = m.group(1).toLowerCase();
                        } else {
                            policyAttr = null;
                            continue;
                        }
                        if (policyName.equals("admin_status")) {
                            policyAttr = null;
                            continue;
                        }
                        isNewpolicy = true;
                        continue;
                    }
                } else if (line.indexOf("`check_app ") >= 0) {
                    // 11 and 13 are the lengths of the backtick command prefixes, so the substring
                    // is the argument up to the closing backtick. A getAppHosts call with no
                    // closing backtick clears the current app.
                    int s = line.indexOf("`check_app ") + 11;
                    int e = line.indexOf("`", s);
                    String _appName = "";
                    if (e > s) {
                        _appName = line.substring(s, e).trim();
                        if (!_appName.equals("${appName}")) {
                            appName = _appName;
                        }
                    }
                    continue;
                } else if (line.indexOf("`getAppHosts ") >= 0) {
                    int s = line.indexOf("`getAppHosts ") + 13;
                    int e = line.indexOf("`", s);
                    if (e > s) {
                        appName = line.substring(s, e).trim();
                    } else {
                        appName = "";
                    }
                    continue;
                } else if (policyAttr == null) {
                    continue;
                }
                // The first body line of a section registers it, unless that name is already
                // registered. In that case the whole section is ignored, so the first definition
                // of a name wins. Later body lines of a registered section take the first branch
                // and are merged into it.
                if (!isNewpolicy && lastPolicyName.equals(policyName)) {
                    // 同一个名称的多行则合并
                } else if (policyMap.containsKey(policyName)) {
                    policyAttr = null;
                    continue;// 只取配置的第一个节点
                } else {
                    lastPolicyName = policyName;
                    policyAttr.put("policyName", policyName);
                    policyMap.put(policyName, policyAttr);
                    if (!policyList.contains(policyName)) {
                        policyList.add(policyName);
                    }
                }
                isNewpolicy = false;
                // Listen and frontend sections take the header port when bind has not set one.
                // Listen and backend sections take the first non-empty current app seen while
                // their lines are parsed.
                if ((listenType & 1) == 1) {
                    if (!listenPort.isEmpty() && !policyAttr.containsKey("listenPort")) {
                        policyAttr.put("listenPort", listenPort);
                    }
                }
                if ((listenType & 2) == 2) {
                    if (!appName.isEmpty() && !policyAttr.containsKey("appName")) {
                        policyAttr.put("appName", appName);
                    }
                }
                // These script variables stand for whole default blocks. Only the protocol is
                // recorded from them, and the rest of the line is not parsed.
                if (line.indexOf("$HTTP_ALL_DEFAULTS") >= 0 || line.indexOf("${HTTP_ALL_DEFAULTS") >= 0) {
                    policyAttr.put("protocolType", "http");
                    continue;
                } else if (line.indexOf("$TCP_DEFAULTS") >= 0 || line.indexOf("${TCP_DEFAULTS") >= 0) {
                    policyAttr.put("protocolType", "tcp");
                    continue;
                } else if (line.indexOf("$HTTP_MBH_DEFAULTS") >= 0 || line.indexOf("${HTTP_MBH_DEFAULTS") >= 0) {
                    policyAttr.put("protocolType", "http");
                    continue;
                } else if (line.indexOf("$HTTP_FRONT_DEFAULTS") >= 0 || line.indexOf("${HTTP_FRONT_DEFAULTS") >= 0) {
                    policyAttr.put("protocolType", "http");
                    continue;
                } else if (line.startsWith("mode ")) {
                    policyAttr.put("protocolType", getSharpValue(line.replace("mode ", "")));
                } else if (line.startsWith("bind ")) {
                    Pattern bind = Pattern.compile(":(\\d+)( *ssl.*)?");
                    Matcher m = bind.matcher(line);
                    if (m.find()) {
                        listenPort = m.group(1);
                        int port = Convert.toInt(listenPort, 0);
                        if (port > 0 && port < 65535) {
                            policyAttr.put("listenPort", listenPort);
                        }
                        String ssl = m.group(2);
                        if (ssl != null && !ssl.isEmpty()) {
                            policyAttr.put("ssl", true);
                        }
                    }
                    // A bind without a usable port, in a section whose header gave none either,
                    // stops the section. Its later lines are skipped, and its registered map fails
                    // the frontend port check during the merge.
                    if (listenPort.isEmpty()) {
                        policyAttr = null;
                        continue;
                    }
                } else if (line.startsWith("balance ")) {
                    policyAttr.put("balanceRule", getSharpValue(line.replace("balance ", "")));
                } else if (line.matches("option *httpchk.*")) {
                    parseOptionHttpchkInfos(line, policyAttr);
                } else if (line.matches("server .*")) {
                    // The server line fills in defaults: tcp for listen and http otherwise, a
                    // check protocol copied from the protocol unless option httpchk set it, and
                    // static-rr.
                    if (!policyAttr.containsKey("protocolType")) {
                        if (listenType == 3) {
                            policyAttr.put("protocolType", "tcp");
                        } else {
                            policyAttr.put("protocolType", "http");
                        }
                    }
                    if (!policyAttr.containsKey("checkProtocol")) {
                        policyAttr.put("checkProtocol", policyAttr.get("protocolType"));
                    }
                    if (!policyAttr.containsKey("balanceRule")) {
                        policyAttr.put("balanceRule", "static-rr");
                    }
                    // The mysql policy has its $mysqlPort placeholder replaced before parsing:
                    // "8066 check" when mycat is configured and is the current app, otherwise
                    // "3306 check backup port 49999".
                    if (policyName.equals("mysql")) {
                        if (master.deployExec != null && master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey("mycat") && appName.equals("mycat")) {
                            line = line.replace("$mysqlPort", "8066 check");
                        } else {
                            line = line.replace("$mysqlPort", "3306 check backup port 49999");
                        }
                    }
                    parseServerNodeInfos(line, policyAttr);
                } else if (line.matches("monitor-uri .*")) {
                    // monitor-uri /heartbeat.jsp
                    if ((listenType & 0x2) == 0x2) {
                        String checkUrl = line.substring("monitor-uri ".length());
                        policyAttr.put("checkUrl", getSharpValue(checkUrl));
                    }
                } else if (line.matches("option *.*") || line.startsWith("http-response ") || line.startsWith("rspadd ")) {
                    List<String> optionParams = (List<String>) policyAttr.get("optionParams");
                    if (optionParams == null) {
                        optionParams = new ArrayList<String>();
                        policyAttr.put("optionParams", optionParams);
                    }
                    // Unlike the file parser, options are appended on every occurrence, with
                    // spaces collapsed.
                    optionParams.add(removePlace(line));
                } // acl <name> hdr(host) -i <host>
                else if (line.matches("acl *.*")) {
                    Pattern aclPattern = Pattern.compile("(?i)acl *(\\w+)( .*)");
                    Matcher m = aclPattern.matcher(line);
                    m.find();
                    List<String> optionParams = (List<String>) policyAttr.get("optionParams");
                    if (optionParams == null) {
                        optionParams = new ArrayList<String>();
                        policyAttr.put("optionParams", optionParams);
                    }
                    line = removePlace(line);
                    if (!optionParams.contains(line)) {
                        optionParams.add(line);
                    }
                    // use_backend <backend> if <acl>
                } else if (line.matches("use_backend .*?if (\\w+).*")) {
                    List<String> pathAcl = (List<String>) policyAttr.get("pathAcl");
                    if (pathAcl == null) {
                        pathAcl = new ArrayList<String>();
                        policyAttr.put("pathAcl", pathAcl);
                    }
                    Pattern aclPattern = Pattern.compile("(?i)use_backend *(\\w+)(:\\d+)?( *if.*)");
                    Matcher m = aclPattern.matcher(line);
                    if (m.find()) {
                        line = m.replaceFirst("use_backend " + m.group(1).toLowerCase() + "$3");
                    }
                    line = removePlace(line);
                    if (!pathAcl.contains(line)) {
                        pathAcl.add(line);
                    }
                } else if (line.matches("default_backend .*")) {
                    Pattern defPattern = Pattern.compile("(?i)default_backend *(\\w+)(:\\d+)?");
                    Matcher m = defPattern.matcher(line);
                    if (m.find()) {
                        policyAttr.put("default_backend", m.group(1).trim().toLowerCase());
                    }
                }
                continue;
            }
            if (policyAttr != null) {
                LogUtils.info(policyName + "= " + policyAttr);
            }
            // Merge phase. The file-derived policies are indexed by name, and the existing app
            // names are held as a set, so that appends do not repeat names.
            Map<String, String> existAppName = new HashMap<String, String>();
            Map<String, Object> existPolicy = new HashMap<String, Object>();
            for (String item : appNames) {
                existAppName.put(item, item);
            }
            for (Map<String, Object> policy : listenConf) {
                policyName = Convert.toString(policy.get("policyName"), "");
                if (policyName.isEmpty()) {
                    continue;
                }
                existPolicy.put(policyName, policy);
            }
            for (String _policyName : policyList) {
                policyAttr = (Map<String, Object>) policyMap.get(_policyName);
                if (policyAttr == null) {
                    continue;
                }
                policyName = Convert.toString(policyAttr.get("policyName"), "");
                if (policyName.isEmpty()) {
                    continue;
                }
                listenType = Convert.toInt(policyAttr.get("listenType"), 0);
                listenPort = Convert.toString(policyAttr.get("listenPort"), "");
                String protocolType = Convert.toString(policyAttr.get("protocolType"), "");
                String checkProtocol = Convert.toString(policyAttr.get("checkProtocol"), "");
                String checkPort = Convert.toString(policyAttr.get("checkPort"), "");
                String servicePort = Convert.toString(policyAttr.get("servicePort"), "");
                // Policies missing required data are skipped. Listen and frontend sections need a
                // listen port and a protocol, and a backend needs a check protocol, check port and
                // service port. A listen section has bit 1, so only the first test applies to it.
                if ((listenType & 1) == 1) {// frontend需要检测
                    if (listenPort.isEmpty() || protocolType.isEmpty()) {
                        continue;
                    }
                } else if ((listenType & 2) == 2) {
                    if (checkProtocol.isEmpty() || checkPort.isEmpty() || servicePort.isEmpty()) {
                        continue;
                    }
                }
                // For an existing policy of type listen or backend, a shell entry without an app
                // is skipped entirely. Otherwise the shell's app replaces the current one and
                // empty ports are filled. Options and routes are then merged into the existing
                // lists without repeats.
                if (existPolicy.containsKey(_policyName)) {
                    Map<String, Object> policy = (Map<String, Object>) existPolicy.get(_policyName);
                    if ((listenType & 2) == 2) {
                        appName = Convert.toString(policyAttr.get("appName"), "");
                        if (appName.isEmpty()) {
                            continue;
                        }
                        if (policy.containsKey("appName")) {
                            String _appName = Convert.toString(policy.get("appName"), "");
                            if (!_appName.equals(appName)) {
                                policy.put("appName", appName);
                            }
                        } else {
                            policy.put("appName", appName);
                        }
                        if (!existAppName.containsKey(appName)) {
                            appNames.add(appName);
                            existAppName.put(appName, appName);
                        }
                        String _checkPort = Convert.toString(policy.get("checkPort"), "");
                        String _servicePort = Convert.toString(policy.get("servicePort"), "");
                        if (_checkPort.isEmpty()) {
                            policy.put("checkPort", checkPort);
                        }
                        if (_servicePort.isEmpty()) {
                            policy.put("servicePort", servicePort);
                        }
                    }
                    List<String> optionParams = (List<String>) policyAttr.get("optionParams");
                    if (optionParams != null && !optionParams.isEmpty()) {
                        List<String> _optionParams = (List<String>) policy.get("optionParams");
                        if (_optionParams == null) {
                            _optionParams = new ArrayList<String>();
                            policy.put("optionParams", _optionParams);
                        }
                        for (String option : optionParams) {
                            if (!_optionParams.contains(option)) {
                                _optionParams.add(option);
                            }
                        }
                    }
                    List<String> pathAcl = (List<String>) policyAttr.get("pathAcl");
                    if (pathAcl != null && !pathAcl.isEmpty()) {
                        List<String> _pathAcl = (List<String>) policy.get("pathAcl");
                        if (_pathAcl == null) {
                            _pathAcl = new ArrayList<String>();
                            policy.put("pathAcl", _pathAcl);
                        }
                        for (String option : pathAcl) {
                            if (!_pathAcl.contains(option)) {
                                _pathAcl.add(option);
                            }
                        }
                    }
                    continue;
                } else {
                    policyAttr = (Map<String, Object>) policyMap.get(_policyName);
                    listenType = Convert.toInt(policyAttr.get("listenType"), 0);
                    // A new listen or backend needs an app to be added. The same map object from
                    // the shell parse is appended to listenConf.
                    if ((listenType & 2) == 2) {
                        appName = Convert.toString(policyAttr.get("appName"), "");
                        if (appName.isEmpty()) {
                            continue;
                        }
                        if (!existAppName.containsKey(appName)) {
                            appNames.add(appName);
                            existAppName.put(appName, appName);
                        }
                    }
                    listenConf.add(policyAttr);
                }
            }
        } catch (IOException e) {
            LogUtils.error("readFile:" + haConfigShell, e);
        }
    }

    /**
     * Trims and collapses runs of spaces, repeating until no double space is left; "acl  a   b"
     * gives "acl a b". Tabs are left alone.
     */
    static String removePlace(String line) {
        while (line.indexOf("  ") >= 0) {
            line = line.trim().replaceAll("  ", " ");
        }
        return line;
    }

    /**
     * Parses a sample server line, then builds a DaemonMaster and points the haproxy, flag and
     * saved-rule paths at the temp dir. It runs only the shell-script parse on an empty rule and
     * logs the result.
     */
    public static void main(String[] args) throws IOException {
        Map<String, Object> policy = new HashMap<String, Object>();
        parseServerNodeInfos("server ftp01 172.16.0.31 check port 10021", policy);
        DaemonMaster master = new DaemonMaster(true);
        haproxyCfg = SysConfig.getTempDir() + File.separator + "haproxy.cfg";
        haproxyFlag = SysConfig.getTempDir() + File.separator + "useLbService";
        DeployLoadBalanceZkTracker.lbsConfigFile = SysConfig.getTempDir() + File.separator + "lbs.cfg";
        Map<String, Object> lbBase = new HashMap<String, Object>();
        parseHaproxyShellToLbconfig(master, lbBase);
        LogUtils.info(lbBase);
    }
}
