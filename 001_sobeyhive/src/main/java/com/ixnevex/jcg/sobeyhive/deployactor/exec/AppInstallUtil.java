/*
 * Checks and rewrites app install configuration before deployment for mongo, zookeeper and
 * keepalived. checkInstall and checkExpInstall choose a path by app name and hand off to
 * checkMongoConfig or configZookeeper. Both handlers parse key=value lines with getValue and
 * rewrite host entries as ${HOST_NAME_n} placeholders. They store the result in appPo.config and
 * in the master's tracked app entry under "app.config", then push files to the hosts with
 * syncAppConfigFiles once the master service is inited. The zookeeper path also writes each host's
 * myid over ssh.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppUserConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.CommandPo;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.UserAppExpandRolePO;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInstallUtil {
    /**
     * On a plain install only mongo is checked. Passing a null expansion PO makes a host-count
     * mismatch fall through to the fixed 1/3/5-host layout instead of the expansion rewrite.
     */
    public static void checkInstall(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo) throws IOException {
        if (appPo.appName.equals("mongo")) {
            checkMongoConfig(master, clusterConfig, appPo, null);
        }
    }

    /**
     * The zookeeper and keepalived branches test the expansion PO's app name, while the mongo
     * branch tests appPo's name, so the first two take priority.
     */
    public static void checkExpInstall(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo, UserAppExpandRolePO userAppExpPo) throws IOException {
        if (userAppExpPo.appName.equals("zookeeper")) {
            configZookeeper(master, clusterConfig, appPo);
        } else if (userAppExpPo.appName.equals("keepalived")) {
            // Every host being added for keepalived must already be in haproxy's host list.
            if (!clusterConfig.configAppRoleMaps.get("haproxy").hosts.containsAll(userAppExpPo.hosts)) {
                throw new ConfigException("预扩展的keepalived主机列表中存在未安装haproxy的主机");
            }
        } else if (appPo.appName.equals("mongo")) {
            checkMongoConfig(master, clusterConfig, appPo, userAppExpPo);
        }
    }

    /**
     * Does nothing for apps other than mongo. It then validates the cluster file and, when
     * configdb.iplist has a different number of entries than appPo.hosts, rewrites the file to
     * match the hosts. With an expansion PO it appends new replica members; without one it uses a
     * fixed single-shard layout.
     */
    static void checkMongoConfig(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo, UserAppExpandRolePO userAppExpPo) throws IOException {
        if (!appPo.appName.equals("mongo")) {
            return;
        }
        if (appPo.config.isEmpty()) {
            throw new ConfigException("mongo install config file is null");
        }
        String mongoCfgFile = "${APP_HOME}/mongo_cluster.conf";
        // Picks the first config file, in the map's iteration order, that contains all three keys.
        // If none does, it falls back to the default file name, which must then be present.
        for (String file : appPo.config.keySet()) {
            String tmp = appPo.config.get(file);
            if (tmp != null && tmp.indexOf("configdb.iplist") >= 0 && tmp.indexOf("shardreplicaset.count") >= 0 && tmp.indexOf("shardreplicaset.ipmap") >= 0) {
                mongoCfgFile = file;
                break;
            }
        }
        String mongCfg = appPo.config.get(mongoCfgFile);
        if (mongCfg == null) {
            throw new ConfigException("mongo config error:" + mongoCfgFile + " not in config");
        }
        String[] cfgAttr = mongCfg.split("\n");
        String configIplistStr = getValue(cfgAttr, "configdb.iplist=");
        String shardCount = getValue(cfgAttr, "shardreplicaset.count=");
        String shardIpmap = getValue(cfgAttr, "shardreplicaset.ipmap=");
        // All three keys must be present with non-empty values, or the install is rejected.
        if (configIplistStr.isEmpty() || shardCount.isEmpty() || shardIpmap.isEmpty()) {
            throw new ConfigException("configdb.iplist shardreplicaset.count shardreplicaset.ipmap ");
        }
        String[] ipLists = configIplistStr.split(",");
        String[] shardIpmaps = shardIpmap.split(";");
        // The count must equal the number of ';'-separated shard groups. For example, count=2 goes
        // with "a,b,c;d,e,f".
        int shardCounts = Convert.toInt(shardCount, 0);
        if (shardCounts != shardIpmaps.length) {
            throw new ConfigException("shardreplicaset.count not match shardreplicaset.ipmap ");
        }
        int hostLen = appPo.hosts.size();
        if (!(hostLen == 1 || hostLen == 3 || hostLen == 5)) {
            throw new ConfigException("mongo only install host num is [1 3 5]  Unsupported number of Mongo installation hosts:" + appPo.hosts);
        }
        // Resets the expansion rule to an empty command, so nothing runs unless the mismatch
        // branch below sets the expand script.
        if (userAppExpPo != null) {
            userAppExpPo.configRule = new CommandPo("");
        }
        // When the iplist length already equals the host count, nothing is rewritten.
        if (ipLists.length != hostLen) {
            if (userAppExpPo != null) {
                userAppExpPo.configRule = new CommandPo("${APP_BASE}/install/mongo/mongo_expand.sh");
                String initFile = SysConfig.getTempDir() + File.separator + "init.cfg";
                clusterConfig.writeInitConfig(initFile);
                String newShardIpmap = "";
                for (String shardIps : shardIpmaps) {
                    String[] ships = shardIps.split(",");
                    // Each shard group must have exactly as many members as configdb.iplist has
                    // entries; otherwise expansion is refused.
                    if (ipLists.length != ships.length) {
                        throw new ConfigException("Do not support the expansion of asymmetrical replica mode \nconfigdb.iplist=" + configIplistStr + " \nshardreplicaset.ipmap=" + shardIpmap);
                    }
                    // new hosts get placeholders numbered after the existing replica members
                    int idx = ships.length;
                    // Example: with three existing members "a,b,c" and two new hosts, idx starts
                    // at 3 and the group becomes "a,b,c,${HOST_NAME_3},${HOST_NAME_4}". idx
                    // restarts for every group, so all groups get the same new placeholders. Only
                    // the first group is added without a ';' separator.
                    if (newShardIpmap.isEmpty()) {
                        newShardIpmap = shardIps;
                        for (String host : userAppExpPo.hosts) {
                            newShardIpmap += ",${HOST_NAME_" + idx + "}";
                            idx++;
                        }
                    } else {
                        newShardIpmap += ";" + shardIps;
                        for (String host : userAppExpPo.hosts) {
                            newShardIpmap += ",${HOST_NAME_" + idx + "}";
                            idx++;
                        }
                    }
                }
                // Rebuilds configdb.iplist with one placeholder per host on port 27917. For
                // example, five hosts give ${HOST_NAME_0}:27917 through ${HOST_NAME_4}:27917.
                // hostLen is 1, 3 or 5 here, so substring(1) only drops the leading comma.
                configIplistStr = "";
                int hostIdx = 0;
                for (String host : appPo.hosts) {
                    configIplistStr += ",${HOST_NAME_" + hostIdx + "}:27917";
                    hostIdx++;
                }
                configIplistStr = configIplistStr.substring(1);
                // escape '$' so it is kept literally in the regex replacement
                configIplistStr = configIplistStr.replaceAll("\\$", "\\\\\\$");
                newShardIpmap = newShardIpmap.replaceAll("\\$", "\\\\\\$");
                // '.*' stops at the end of the line because '.' does not match a newline, so only
                // the value on that key's line is replaced. shardreplicaset.count keeps its
                // original value.
                mongCfg = mongCfg.replaceAll("configdb.iplist=.*", "configdb.iplist=" + configIplistStr);
                mongCfg = mongCfg.replaceAll("shardreplicaset.count=.*", "shardreplicaset.count=" + shardCount);
                mongCfg = mongCfg.replaceAll("shardreplicaset.ipmap=.*", "shardreplicaset.ipmap=" + newShardIpmap);
                LogUtils.warn("mongo 安装主机数配置与应用安装配置不匹配,根据安装主机数自动修正配置:" + mongCfg);
                appPo.config.put(mongoCfgFile, mongCfg);
                // Mirrors the rewritten file into the master's tracked config for this app. If the
                // app entry has no "app.config" map yet, it creates one.
                Map<String, Object> appEntry = master.zkAppsTracker.appConfig.get(appPo.appName);
                Map<String, Object> appCfg = (Map) SysConfig.getMapValue(appEntry, "app.config");
                if (appCfg == null) {
                    appCfg = new HashMap<>();
                    SysConfig.setMapValue(appEntry, "app.config", appCfg);
                }
                appCfg.put(mongoCfgFile, mongCfg);
                // Files are pushed to the hosts only after the master service is inited; before
                // that, only the in-memory configs are updated.
                if (master.serviceIsInited()) {
                    master.zkAppsTracker.syncAppConfigFiles(clusterConfig, appPo, master.zkClusterNodeTracker.getHostPos(appPo.hosts));
                }
                // Returning here skips the fixed-layout rewrite that applies to plain installs.
                return;
            }
            // Plain install with a mismatch: all hosts form the config servers and a single shard,
            // and the count is forced to 1. In the replacement text, "\\$" becomes a literal '$'
            // rather than a group reference.
            if (hostLen == 1) {
                mongCfg = mongCfg.replaceAll("configdb.iplist=.*", "configdb.iplist=\\${HOST_NAME_0}:27917");
                mongCfg = mongCfg.replaceAll("shardreplicaset.count=.*", "shardreplicaset.count=1");
                mongCfg = mongCfg.replaceAll("shardreplicaset.ipmap=.*", "shardreplicaset.ipmap=\\${HOST_NAME_0}");
            } else if (hostLen == 3) {
                mongCfg = mongCfg.replaceAll("configdb.iplist=.*", "configdb.iplist=\\${HOST_NAME_0}:27917,\\${HOST_NAME_1}:27917,\\${HOST_NAME_2}:27917");
                mongCfg = mongCfg.replaceAll("shardreplicaset.count=.*", "shardreplicaset.count=1");
                mongCfg = mongCfg.replaceAll("shardreplicaset.ipmap=.*", "shardreplicaset.ipmap=\\${HOST_NAME_0},\\${HOST_NAME_1},\\${HOST_NAME_2}");
            } else if (hostLen == 5) {
                mongCfg = mongCfg.replaceAll("configdb.iplist=.*", "configdb.iplist=\\${HOST_NAME_0}:27917,\\${HOST_NAME_1}:27917,\\${HOST_NAME_2}:27917,\\${HOST_NAME_3}:27917,\\${HOST_NAME_4}:27917");
                mongCfg = mongCfg.replaceAll("shardreplicaset.count=.*", "shardreplicaset.count=1");
                mongCfg = mongCfg.replaceAll("shardreplicaset.ipmap=.*", "shardreplicaset.ipmap=\\${HOST_NAME_0},\\${HOST_NAME_1},\\${HOST_NAME_2},\\${HOST_NAME_3},\\${HOST_NAME_4}");
            }
            LogUtils.warn("mongo 安装主机数配置与应用安装配置不匹配,根据安装主机数自动修正配置:" + mongCfg);
            appPo.config.put(mongoCfgFile, mongCfg);
            Map<String, Object> appEntry = master.zkAppsTracker.appConfig.get(appPo.appName);
            Map<String, Object> appCfg = (Map) SysConfig.getMapValue(appEntry, "app.config");
            if (appCfg == null) {
                appCfg = new HashMap<>();
                SysConfig.setMapValue(appEntry, "app.config", appCfg);
            }
            appCfg.put(mongoCfgFile, mongCfg);
            if (master.serviceIsInited()) {
                master.zkAppsTracker.syncAppConfigFiles(clusterConfig, appPo, master.zkClusterNodeTracker.getHostPos(appPo.hosts));
            }
        }
    }

    /**
     * Case-sensitive lookup; the line must start with the prefix exactly, with no leading
     * whitespace.
     */
    static String getValue(String[] lines, String prefix) {
        return getValue(lines, prefix, false);
    }

    /**
     * Returns the value from the last matching line that is not a comment, or "" if no line
     * matches. If the key lacks a trailing '=', pos skips one extra separator character. For
     * example, the key "configdb.iplist=" on the line "configdb.iplist=a:1" gives "a:1". With
     * isCase, both sides are lowercased and the line must be longer than the prefix.
     */
    static String getValue(String[] lines, String str, boolean isCase) {
        String res = "";
        if (isCase) {
            str = str.toLowerCase();
        }
        int pos = str.endsWith("=") ? 0 : 1;
        for (String line : lines) {
            if (!line.trim().startsWith("#")) {
                if (!isCase && line.startsWith(str)) {
                    res = line.substring(str.length() + pos);
                } else if (isCase && line.length() > str.length() + pos) {
                    String pre = line.substring(0, str.length() + pos);
                    if (pre.toLowerCase().equals(str)) {
                        res = line.substring(str.length() + pos);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Rebuilds the server.N entries of zoo.cfg from appPo.hosts, publishes the file, and writes a
     * myid file into each host's dataDir.
     */
    static void configZookeeper(DaemonMaster master, ClusterConfigPo clusterConfig, AppRolePO appPo) throws IOException {
        if (!appPo.appName.equals("zookeeper")) {
            return;
        }
        String zoocfg = appPo.config.get("${APP_HOME}/conf/zoo.cfg");
        if (zoocfg == null) {
            throw new ConfigException("zookeeper config error:${APP_HOME}/conf/zoo.cfg not in config");
        }
        String[] tmps = zoocfg.split("\n");
        String mmports = "";
        String dataDir = "";
        for (String line : tmps) {
            // Takes the port part after the first ':' of the first server line;
            // "server.1=h1:2888:3888" gives "2888:3888". dataDir comes from the first dataDir=
            // line.
            if (line.trim().startsWith("server.") && mmports.isEmpty()) {
                mmports = line.substring(line.indexOf(":") + 1);
            } else if (dataDir.isEmpty() && line.trim().startsWith("dataDir=")) {
                dataDir = line.trim().substring("dataDir=".length());
            }
        }
        // Removes existing server lines; the pattern allows only a single-digit id. It then
        // collapses each pair of newlines left behind.
        zoocfg = zoocfg.replaceAll("server\\.\\d=.*", "");
        zoocfg = zoocfg.replaceAll("\\n\\n", "\n");
        int hostId = 1;
        if (!zoocfg.endsWith("\n")) {
            zoocfg = zoocfg + "\n";
        }
        Map<String, Integer> zkHostIds = new HashMap<>();
        // Builds two versions of the file. confCnt uses real host names and goes to the tracker's
        // updateToZk. zoocfg uses placeholders and is stored as the app config. Server ids are
        // 1-based and placeholders 0-based, so the first host gives
        // server.1=${HOST_NAME_0}:2888:3888.
        String confCnt = zoocfg;
        for (String hostName : appPo.hosts) {
            confCnt = confCnt + "server." + hostId + "=" + hostName + ":" + mmports + "\n";
            zoocfg = zoocfg + "server." + hostId + "=${HOST_NAME_" + (hostId - 1) + "}:" + mmports + "\n";
            zkHostIds.put(hostName, Integer.valueOf(hostId));
            hostId++;
        }
        appPo.config.put("${APP_HOME}/conf/zoo.cfg", zoocfg);
        Map<String, Object> appEntry = master.zkAppsTracker.appConfig.get(appPo.appName);
        Map<String, Object> appCfg = (Map) SysConfig.getMapValue(appEntry, "app.config");
        if (appCfg == null) {
            appCfg = new HashMap<>();
            SysConfig.setMapValue(appEntry, "app.config", appCfg);
        }
        // This map is keyed by appPo.appHome + "/conf/zoo.cfg", whereas appPo.config uses the
        // ${APP_HOME} key.
        appCfg.put(appPo.appHome + "/conf/zoo.cfg", zoocfg);
        DeployAppUserConfigZkTracker zooZkTr = master.zkAppsTracker.appConfigZKTracker.get(appPo.appName);
        if (zooZkTr != null) {
            zooZkTr.updateToZk(appPo.appHome + "/conf/zoo.cfg", confCnt);
        }
        if (master.serviceIsInited()) {
            master.zkAppsTracker.syncAppConfigFiles(clusterConfig, appPo, master.zkClusterNodeTracker.getHostPos(appPo.hosts));
        }
        // Each host's myid is the position of its name in appPo.hosts, plus one, taken from
        // zkHostIds. The directory is created first so the echo has somewhere to write.
        String zkDataDir = dataDir;
        List<ClusterConfigPo.HostPO> hosts = master.zkClusterNodeTracker.getHostPos(appPo.hosts);
        for (ClusterConfigPo.HostPO host : hosts) {
            DeployExec.sshExecCommand(host, "mkdir -p " + shellQuote(zkDataDir) + ";echo '" + zkHostIds.get(host.hostName) + "' > " + shellQuote(zkDataDir + "/myid"));
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally. For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Prints a sample mongo config after applying the same three-host rewrite as checkMongoConfig.
     */
    public static void main(String[] args) {
        String mongCfg = "mongo.docker.imagefile=mongo_image.tar\nmongos.logdir=${LOGS_BASE}/mongo/mongos\nconfigdb.port=27917\nconfigdb.datadir=${DATA_BASE}/mongo/cfgdb\nconfigdb.logdir=${LOGS_BASE}/mongo/cfgdb\nconfigdb.iplist=${HOST_NAME_0}:27917,${HOST_NAME_1}:27917,${HOST_NAME_2}:27917\nshardreplicaset.count=2\nshardreplicaset.port=27NUM17\nshardreplicaset.datadir=${DATA_BASE}/mongo/hiveshard-NUM\nshardreplicaset.logdir=${LOGS_BASE}/mongo/hiveshard-NUM\nshardreplicaset.ipmap=${HOST_NAME_2},${HOST_NAME_0},${HOST_NAME_1};${HOST_NAME_1},${HOST_NAME_2},${HOST_NAME_0}\nisMongoPasswd=true\nmongoUser=example_user\nmongoPasswd=<password>\n";
        mongCfg = mongCfg.replaceAll("configdb.iplist=.*", "configdb.iplist=\\${HOST_NAME_0}:27917,\\${HOST_NAME_1}:27917,\\${HOST_NAME_2}:27917");
        mongCfg = mongCfg.replaceAll("shardreplicaset.count=.*", "shardreplicaset.count=1");
        mongCfg = mongCfg.replaceAll("shardreplicaset.ipmap=.*", "shardreplicaset.ipmap=\\${HOST_NAME_0},\\${HOST_NAME_1},\\${HOST_NAME_2}");
        System.out.println(mongCfg);
    }
}
