/*
 * Turns raw status snapshots (nested maps, lists and scheduler objects reported for apps, hosts,
 * load balancers, elastic scoring and scheduler queues) into flat records grouped by record kind.
 * Each parse method takes a name and an untyped payload and returns a map from an output key such
 * as "appState" or "sysDstat" to a list of row maps; only parseOtherStatus returns null, and only
 * for a null payload. Most methods take one logId per call from getLogId, stamp it on the rows
 * they build and count child row ids up from it. Positional columns get their names from field
 * lists carried in the payload or held by LoadBalanceListern. The two static LbsRow maps keep the
 * previous load-balancer row per key across calls, so parseLbsStatus and parseAppLbStatus results
 * depend on earlier calls.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceService;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerPolicyInterface;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerResourcePo;
import com.ixnevex.jcg.sobeyhive.sch.SchedulerService;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and the two static LbsRow maps; no instance state is used.
 */
public class MetricsOutputParser {

    /**
     * Builds a numeric id from the wall clock in milliseconds and the sub-millisecond part of
     * System.nanoTime; synchronized so callers enter one at a time.
     */
    static synchronized long getLogId() {
        long l = System.nanoTime();
        // Milliseconds are shifted up six decimal digits, and the nanoTime remainder keeps only
        // its microsecond part rounded down to a multiple of 1000. Example: millis 5000 and a
        // nanoTime ending in 123456 give 123456 / 1000 * 1000 = 123000, so logId = 5000000000 +
        // 123000 = 5000123000. The last three digits are always zero, and the lid++ counters of
        // the parse methods add their row offsets there. The product fits in a long while the
        // millisecond clock stays below about 9.2e12.
        long logId = System.currentTimeMillis() * 1000000 + l % 1000000 / 1000 * 1000;
        return logId;
    }

    /**
     * Expects pathHostName as "path:host" and obj as the app's status map with "State", time
     * fields and optionally "Resources". Always returns "appState" with one record. It adds
     * "appContainerStatus" for apps that are not HostService and have per-container process info,
     * and "appContainerProcs" when the newest resource sample lists containers. The app record is
     * extended in place with the app's own resource summary.
     */
    public static Map<String, List<Map<String, Object>>> parseAppStatus(String pathHostName, Object obj) {
        // Example: "/apps/web:node1" gives zkPath "/apps/web", appName "web" (the text after the
        // last slash) and hostName "node1"; an input with no colon makes tmps[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] tmps = pathHostName.split(":");
        String zkPath = tmps[0];
        String appName = zkPath.substring(zkPath.lastIndexOf("/") + 1);
        String hostName = tmps[1];
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> appStateRecords = new LinkedList<Map<String, Object>>();
        res.put("appState", appStateRecords);
        // The State map is read below without a null check, so the payload must carry it.
        Map<String, Object> _state = (Map<String, Object>) hostS.get("State");
        Map<String, Object> appStateRecord = new HashMap<String, Object>();
        appStateRecords.add(appStateRecord);
        long logId = getLogId();
        // The app record uses logId both as id and as logId; container rows below count their ids
        // up from the same value in their own lists.
        appStateRecord.put("id", logId);
        appStateRecord.put("logId", logId);
        appStateRecord.put("appName", appName);
        appStateRecord.put("hostName", hostName);
        appStateRecord.put("time", hostS.get("time"));
        appStateRecord.put("timeStr", hostS.get("timeStr"));
        // A missing appType falls back to DeployAppsZkTracker.AppType.HostService, and that value
        // decides below whether container process info is read.
        String appType = Convert.toString(hostS.get("appType"), DeployAppsZkTracker.AppType.HostService);
        appStateRecord.put("appType", appType);
        appStateRecord.put("Status", _state.get("Status"));
        appStateRecord.put("checkStatus", _state.get("checkStatus"));
        appStateRecord.put("restartTime", _state.get("restartTime"));
        appStateRecord.put("stopTime", _state.get("stopTime"));
        appStateRecord.put("checkFallTimes", _state.get("checkFallTimes"));
        appStateRecord.put("CpusetCpus", _state.get("CpusetCpus"));
        appStateRecord.put("CpuQuota", _state.get("CpuQuota"));
        appStateRecord.put("CpuShares", _state.get("CpuShares"));
        appStateRecord.put("NanoCpus", _state.get("NanoCpus"));
        // The State key memLimit is stored under the lower-case record key memlimit.
        appStateRecord.put("memlimit", _state.get("memLimit"));
        appStateRecord.put("manualStatus", hostS.get("manualStatus"));

        // Read back from the record so the resource loop below can keep this State value instead
        // of the sampled memlimit column when it is non-empty.
        String memLimit = SysConfig.getMapValue(appStateRecord, "memlimit", "");

        if (!appType.equals(DeployAppsZkTracker.AppType.HostService)) {
            List<Map<String, Object>> containerPs = new LinkedList<Map<String, Object>>();
            // Per-container process info sits in State under the app name plus "PS", e.g. "webPS"
            // for app "web"; each key is a container name mapped to that container's attributes.
            Map<String, Object> conps = (Map<String, Object>) _state.get(appName + "PS");
            if (conps != null && !conps.isEmpty()) {
                long lid = logId;
                for (String conName : conps.keySet()) {
                    // The subPids entry sits beside the container entries but is not one, so it
                    // yields no row.
                    if ("subPids".equals(conName)) {
                        continue;
                    }
                    Map<String, Object> appContainerRecord = new HashMap<String, Object>();
                    // Ids run logId, logId + 1 and so on in the key-set order of conps, while the
                    // logId field stays the same for all rows of this call.
                    appContainerRecord.put("id", lid++);
                    appContainerRecord.put("time", hostS.get("time"));
                    appContainerRecord.put("timeStr", hostS.get("timeStr"));
                    appContainerRecord.put("logId", logId);
                    appContainerRecord.put("appName", appName);
                    appContainerRecord.put("hostName", hostName);
                    appContainerRecord.put("containerName", conName);
                    Map<String, Object> tmp = (Map<String, Object>) conps.get(conName);
                    if (tmp != null) {
                        // The container's own attributes are merged after the identifying fields,
                        // so a key such as time among them replaces the value set above.
                        appContainerRecord.putAll(tmp);
                    }
                    containerPs.add(appContainerRecord);
                }
                if (!containerPs.isEmpty()) {
                    res.put("appContainerStatus", containerPs);
                }
            }
        }
        Map<String, Object> Resources = (Map<String, Object>) hostS.get("Resources");
        // Resource data is used only when Resources, its res list and its fields list all exist
        // and both lists are non-empty; otherwise the app record keeps only its state fields.
        List<Object> resList = (List<Object>) SysConfig.getMapValue(hostS, "Resources.res");
        List<String> fields = (List<String>) SysConfig.getMapValue(hostS, "Resources.fields");
        if (Resources != null && fields != null && resList != null && !fields.isEmpty() && !resList.isEmpty()) {
            // Only the last entry of res is parsed, and Resources is rebound to it.
            Resources = (Map<String, Object>) resList.get(resList.size() - 1);
            // A HashMap copy, so the removals below leave the payload's sample untouched; after
            // the app name and time are removed, only container entries remain.
            Map<String, Object> conps = new HashMap<>(Resources);
            // The app's own summary is a positional list aligned with fields.
            List<String> summay = (List<String>) conps.remove(appName);
            // A missing time falls back to 0L, and resTimeStr is then formatted from that value.
            long resTime = Convert.toLong(conps.remove("time"), 0L);
            if (summay != null && !summay.isEmpty()) {
                int len = summay.size();
                appStateRecord.put("resTime", resTime);
                appStateRecord.put("resTimeStr", DateUtils.format(new Date(resTime)));
                // Column 0 of the summary is not copied; the first field is always set to 0 in the
                // app row.
                appStateRecord.put(fields.get(0), 0);
                for (int i = 1; i < fields.size(); i++) {
                    String fieldName = fields.get(i);
                    // When State supplied a memory limit, the sampled memlimit column is skipped
                    // so the State value stays in the record.
                    if ("memlimit".equalsIgnoreCase(fieldName) && !memLimit.isEmpty()) {
                        continue;
                    }
                    if (i < len) {
                        // Column types are fixed by position: 1, 2 and 9 become doubles, 6, 7 and
                        // 8 keep the raw value, and every other column becomes a long. Example:
                        // fields [pid, pcpu, pmem, rss] with summary ["1", "3.5", "0.8", "2048"]
                        // give pid 0, pcpu 3.5, pmem 0.8 and rss 2048L.
                        if (i == 1 || i == 2 || i == 9) {
                            appStateRecord.put(fieldName, Convert.toDouble(summay.get(i), 0D));
                        }
                        else if (i == 6 || i == 7 || i == 8) {
                            appStateRecord.put(fieldName, summay.get(i));
                        }
                        else {
                            appStateRecord.put(fieldName, Convert.toLong(summay.get(i), 0L));
                        }
                    }
                    else {
                        // Fields past the end of a short summary row are filled with 0L, so every
                        // field name appears in the record.
                        appStateRecord.put(fieldName, 0L);
                    }
                }
            }
            // Each remaining entry maps a container name to a map from process name to positional
            // row, and every process becomes one "appContainerProcs" record.
            if (!conps.isEmpty()) {
                List<Map<String, Object>> procResource = new LinkedList<Map<String, Object>>();
                long lid = logId;
                for (String conName : conps.keySet()) {
                    // Entries are cast to maps without a null check, so every remaining key in the
                    // sample must hold a map.
                    Map<String, Object> conAttrs = (Map<String, Object>) conps.get(conName);
                    for (String pidName : conAttrs.keySet()) {
                        List<String> conSum = (List<String>) conAttrs.get(pidName);
                        Map<String, Object> appContainerResourceRecord = new HashMap<String, Object>();
                        appContainerResourceRecord.put("id", lid++);
                        appContainerResourceRecord.put("logId", logId);
                        appContainerResourceRecord.put("resTime", resTime);
                        appContainerResourceRecord.put("resTimeStr", DateUtils.format(new Date(resTime)));
                        appContainerResourceRecord.put("appName", appName);
                        appContainerResourceRecord.put("hostName", hostName);
                        appContainerResourceRecord.put("containerName", conName);
                        // The row keyed by the container's own name gets 0 in the first field;
                        // other process rows keep column 0 as sent.
                        if (pidName.equals(conName)) {
                            appContainerResourceRecord.put(fields.get(0), 0);
                        }
                        else {
                            appContainerResourceRecord.put(fields.get(0), conSum.get(0));
                        }
                        // Uses the same positional typing as the app summary but without the
                        // memlimit skip, and also pads short rows with 0L.
                        int len = conSum.size();
                        for (int i = 1; i < fields.size(); i++) {
                            if (i < len) {
                                if (i == 1 || i == 2 || i == 9) {
                                    appContainerResourceRecord.put(fields.get(i), Convert.toDouble(conSum.get(i), 0D));
                                }
                                else if (i == 6 || i == 7 || i == 8) {
                                    appContainerResourceRecord.put(fields.get(i), conSum.get(i));
                                }
                                else {
                                    appContainerResourceRecord.put(fields.get(i), Convert.toLong(conSum.get(i), 0L));
                                }
                            }
                            else {
                                appContainerResourceRecord.put(fields.get(i), 0L);
                            }
                        }
                        procResource.add(appContainerResourceRecord);
                    }
                }
                if (!procResource.isEmpty()) {
                    res.put("appContainerProcs", procResource);
                }
                return res;
            }
        }
        return res;
    }

    /**
     * Builds one "sysStatus" record per call, always returned, and fills it with flattened mem,
     * swap, tasks, cpu, top and sockstat values from the newest sample. Disk, network interface,
     * dstat and topPs data become separate lists under "sys" plus the disk key, "sysnetdev",
     * "sysDstat" and "sysTopPs".
     */
    public static Map<String, List<Map<String, Object>>> parseSystemStatus(String hostName, Object obj) {
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> sysStateRecords = new LinkedList<Map<String, Object>>();
        // Defaults to "exited" when the payload has no State.Status.
        String Status = SysConfig.getMapValue(hostS, "State.Status", "exited");
        Map<String, Object> sysStateRecord = new HashMap<String, Object>();
        sysStateRecord.put("Status", Status);
        long logId = getLogId();
        sysStateRecord.put("logId", logId);
        // A missing time falls back to 0L; this value is the time of the rows built below.
        long time = Convert.toLong(hostS.get("time"), 0L);
        sysStateRecord.put("hostName", hostName);
        sysStateRecord.put("time", time);
        sysStateRecord.put("timeStr", hostS.get("timeStr"));
        Map<String, Object> Resources = (Map<String, Object>) hostS.get("Resources");
        List<Object> resList = (List<Object>) SysConfig.getMapValue(hostS, "Resources.res");
        List<String> dstatFields = (List<String>) SysConfig.getMapValue(hostS, "Resources.fields.dstat");
        List<String> topPsFields = (List<String>) SysConfig.getMapValue(hostS, "Resources.fields.topPs");

        // Sample parsing needs Resources, the res list and both the dstat and topPs field lists,
        // all non-empty; without them only the bare status record is returned.
        if (Resources != null && dstatFields != null && topPsFields != null && resList != null && !topPsFields.isEmpty() && !dstatFields.isEmpty() && !resList.isEmpty()) {
            Resources = (Map<String, Object>) resList.get(resList.size() - 1);
            // sysInfo is read without a null check, so the newest sample must contain it; any of
            // its keys not handled below is ignored.
            Map<String, Object> sysInfo = (Map<String, Object>) Resources.get("sysInfo");
            for (String keyName : sysInfo.keySet()) {
                Map<String, Object> sysins = (Map<String, Object>) sysInfo.get(keyName);
                if ("disk".equals(keyName)) {
                    for (String diskKey : sysins.keySet()) {
                        List<List<Object>> diskVal = (List<List<Object>>) sysins.get(diskKey);
                        // Each disk sub-key has its own field list at Resources.fields.<diskKey>,
                        // e.g. Resources.fields.diskblk for "diskblk".
                        List<String> diskFields = (List<String>) SysConfig.getMapValue(hostS, "Resources.fields." + diskKey);
                        List<Map<String, Object>> diskRecords = new LinkedList<Map<String, Object>>();
                        long lid = logId;
                        for (List<Object> list : diskVal) {
                            Map<String, Object> row = new HashMap<String, Object>();
                            // Rows for diskblk get a stable id made of host name and column 1
                            // (column 1 "b1" on node1 gives "node1:b1") and carry no logId or
                            // time; every other disk kind gets a counted id plus logId, time and
                            // timeStr.
                            if (!diskKey.equals("diskblk")) {
                                row.put("id", lid++);
                                row.put("logId", logId);
                                row.put("time", time);
                                row.put("timeStr", hostS.get("timeStr"));
                            }
                            else {
                                row.put("id", hostName + ":" + list.get(1));
                            }
                            row.put("hostName", hostName);
                            for (int i = 0; i < diskFields.size(); i++) {
                                if (list.size() > i) {
                                    Object val = list.get(i);
                                    // Integer cells are widened to Long so integral values share
                                    // one type; a row shorter than the field list gets "" for the
                                    // missing columns.
                                    if (val instanceof Integer) {
                                        val = new Long(((Integer) val).intValue());
                                    }
                                    row.put(diskFields.get(i), val);
                                }
                                else {
                                    row.put(diskFields.get(i), "");
                                }
                            }
                            diskRecords.add(row);
                        }
                        if (!diskRecords.isEmpty()) {
                            // The output key is "sys" plus the disk key, e.g. "sysdiskblk" for
                            // diskblk.
                            res.put("sys" + diskKey, diskRecords);
                        }
                    }
                }
                else if (keyName.equals("mem") || keyName.equals("swap") || keyName.equals("tasks")) {
                    // Keys become longs named keyName_subkey, e.g. mem.total becomes mem_total;
                    // "buff/cache" under mem is renamed mem_buff_cache.
                    for (String string : sysins.keySet()) {
                        String name = keyName + "_" + string;
                        if ("mem".equals(keyName) && "buff/cache".equals(string)) {
                            name = "mem_buff_cache";
                        }
                        sysStateRecord.put(name, Convert.toLong(sysins.get(string), 0L));
                    }
                }
                else if (keyName.equals("cpu")) {
                    // cpu values become doubles under cpu_ plus the sub-key.
                    for (String string : sysins.keySet()) {
                        String name = keyName + "_" + string;
                        sysStateRecord.put(name, Convert.toDouble(sysins.get(string), 0D));
                    }
                }
                else if (keyName.equals("top")) {
                    for (String string : sysins.keySet()) {
                        String name = keyName + "_" + string;
                        // Under top, users and cpuCore become longs, the three load averages
                        // become doubles (e.g. top_loadavg5), and any other key is copied
                        // unchanged.
                        if (string.equals("users") || string.equals("cpuCore")) {
                            sysStateRecord.put(name, Convert.toLong(sysins.get(string), 0L));
                        }
                        else if (string.equals("loadavg15") || string.equals("loadavg1") || string.equals("loadavg5")) {
                            sysStateRecord.put(name, Convert.toDouble(sysins.get(string), 0D));
                        }
                        else {
                            sysStateRecord.put(name, sysins.get(string));
                        }
                    }
                }
                else if (keyName.equals("sockstat")) {
                    // sockstat counters become ints with 0 as the fallback.
                    for (String string : sysins.keySet()) {
                        String name = keyName + "_" + string;
                        sysStateRecord.put(name, Convert.toInt(sysins.get(string), 0));
                    }
                }
                else if (keyName.equals("netdev")) {
                    // One record per interface; a null interface entry is skipped without using an
                    // id.
                    List<Map<String, Object>> netdevRecords = new LinkedList<Map<String, Object>>();
                    long lid = logId;
                    for (String ifname : sysins.keySet()) {
                        Map<String, Object> devRecord = new HashMap<String, Object>();
                        Map<String, Object> dev = (Map<String, Object>) sysins.get(ifname);

                        if (dev != null) {
                            devRecord.put("id", lid++);
                            devRecord.put("logId", logId);
                            devRecord.put("hostName", hostName);
                            devRecord.put("ifname", ifname);
                            devRecord.put("time", time);
                            // The timeStr of an interface record is formatted from the numeric
                            // time rather than copied from the payload.
                            devRecord.put("timeStr", DateUtils.format(time));
                            for (String idx : dev.keySet()) {
                                if (idx.equals("isifcfg")) {
                                    // isifcfg is stored as 1 or 0; every other interface value
                                    // becomes a long.
                                    devRecord.put(idx, Convert.toBool(dev.get(idx), false) ? 1 : 0);
                                }
                                else {
                                    devRecord.put(idx, Convert.toLong(dev.get(idx), 0L));
                                }
                            }
                            netdevRecords.add(devRecord);
                        }
                    }
                    if (!netdevRecords.isEmpty()) {
                        res.put("sysnetdev", netdevRecords);
                    }
                }
            }

            // dstat rows are stamped with times one second apart that end near the report time.
            List<List<Object>> dstat = (List<List<Object>>) Resources.get("dstat");
            if (dstat != null && !dstat.isEmpty()) {
                List<Map<String, Object>> dstatRecords = new LinkedList<Map<String, Object>>();
                long ltime = Convert.toLong(time, System.currentTimeMillis());
                int sctime = 4;
                long lid = logId;
                for (List<Object> rc : dstat) {
                    Map<String, Object> dstatRecord = new HashMap<String, Object>();
                    dstatRecord.put("id", lid++);
                    dstatRecord.put("logId", logId);
                    dstatRecord.put("hostName", hostName);
                    // Times go back from ltime by sctime seconds, starting at 4 and falling by one
                    // per row: five rows get ltime-4000, -3000, -2000, -1000 and ltime itself, and
                    // a sixth row would get ltime+1000.
                    dstatRecord.put("time", ltime - sctime * 1000);
                    dstatRecord.put("timeStr", DateUtils.format(new Date(ltime - sctime * 1000)));
                    sctime--;
                    int len = rc.size();
                    for (int i = 0; i < dstatFields.size(); i++) {
                        if (i < len) {
                            // Present dstat cells become doubles, while columns missing from a
                            // short row are filled with 0L.
                            dstatRecord.put(dstatFields.get(i), Convert.toDouble(rc.get(i), 0D));
                        }
                        else {
                            dstatRecord.put(dstatFields.get(i), 0L);
                        }
                    }

                    dstatRecords.add(dstatRecord);
                }
                if (!dstatRecords.isEmpty()) {
                    res.put("sysDstat", dstatRecords);
                }
            }

            // topPs rows use the same positional typing as the app resource rows: 1, 2 and 9 as
            // doubles, 6 to 8 unchanged, others as longs, missing columns 0L.
            List<List<Object>> topPs = (List<List<Object>>) Resources.get("topPs");
            if (topPs != null && !topPs.isEmpty()) {
                List<Map<String, Object>> topPsRecords = new LinkedList<Map<String, Object>>();
                long lid = logId;
                for (List<Object> rc : topPs) {
                    Map<String, Object> psRecord = new HashMap<String, Object>();
                    psRecord.put("id", lid++);
                    psRecord.put("logId", logId);
                    psRecord.put("hostName", hostName);
                    psRecord.put("time", time);
                    psRecord.put("timeStr", hostS.get("timeStr"));
                    int len = rc.size();
                    for (int i = 0; i < topPsFields.size(); i++) {
                        if (i < len) {
                            if (i == 1 || i == 2 || i == 9) {
                                psRecord.put(topPsFields.get(i), Convert.toDouble(rc.get(i), 0D));
                            }
                            else if (i == 6 || i == 7 || i == 8) {
                                psRecord.put(topPsFields.get(i), rc.get(i));
                            }
                            else {
                                psRecord.put(topPsFields.get(i), Convert.toLong(rc.get(i), 0L));
                            }
                        }
                        else {
                            psRecord.put(topPsFields.get(i), 0L);
                        }
                    }
                    topPsRecords.add(psRecord);
                }
                if (!topPsRecords.isEmpty()) {
                    res.put("sysTopPs", topPsRecords);
                }
            }
        }
        // The status record is added after sample parsing so the flattened values above are in it;
        // it is returned even when no sample data was usable.
        sysStateRecords.add(sysStateRecord);
        res.put("sysStatus", sysStateRecords);
        return res;
    }

    /**
     * Returns a "hostInfo" record on every call, plus "hostDockerStat" rows from containerStats
     * and "hostContainerInspect" rows from ContainerInspect when those maps are present and
     * non-empty.
     */
    public static Map<String, List<Map<String, Object>>> parseHostStatus(String hostName, Object obj) {
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();
        // time is copied as sent, without conversion, into all rows of this call.
        Object time = hostS.get("time");
        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("hostName", hostName);
        hostStateRecord.put("time", time);
        hostStateRecord.put("timeStr", hostS.get("timeStr"));
        hostStateRecord.put("Reachability", hostS.get("Reachability"));
        hostStateRecord.put("State", hostS.get("State"));
        hostStateRecord.put("IsLeader", hostS.get("IsLeader"));
        hostStateRecord.put("Availability", hostS.get("Availability"));
        hostStateRecord.put("IsManager", hostS.get("IsManager"));
        // daemonInfo values are read by dotted path, and daemonInfo.state becomes the record's
        // Status.
        hostStateRecord.put("startTime", SysConfig.getMapValue(hostS, "daemonInfo.startTime"));
        hostStateRecord.put("pid", SysConfig.getMapValue(hostS, "daemonInfo.pid"));
        hostStateRecord.put("Status", SysConfig.getMapValue(hostS, "daemonInfo.state"));
        hostStateRecord.put("code", SysConfig.getMapValue(hostS, "daemonInfo.code"));
        hostStateRecord.put("inspect", SysConfig.getMapValue(hostS, "inspect"));
        hostStateRecord.put("dockerInfo", SysConfig.getMapValue(hostS, "dockerInfo"));
        hostStateRecords.add(hostStateRecord);
        res.put("hostInfo", hostStateRecords);
        Map<String, Object> containerStats = (Map<String, Object>) hostS.get("containerStats");
        if (containerStats != null && !containerStats.isEmpty()) {
            List<Map<String, Object>> containerStatList = new LinkedList<Map<String, Object>>();
            long lid = logId;
            for (String containerName : containerStats.keySet()) {
                // Each container's stats are a positional list that must hold at least eight
                // entries, one per title below, since get(i) is not range-checked.
                List<Object> constat = (List<Object>) containerStats.get(containerName);
                Map<String, Object> containerStat = new HashMap<String, Object>();
                containerStat.put("id", lid++);
                containerStat.put("logId", logId);
                containerStat.put("hostName", hostName);
                containerStat.put("time", time);
                containerStat.put("timeStr", hostS.get("timeStr"));
                containerStat.put("containerName", containerName);
                // The app name is resolved from host and container through
                // DeployAppResourcesZkTracker.getAppName.
                containerStat.put("appName", DeployAppResourcesZkTracker.getAppName(hostName, containerName));
                String[] dockerStatTitle = "pcpu,pmem,mem,memLimit,netRx,netTx,diskRead,diskWrite".split(",");

                for (int i = 0; i < dockerStatTitle.length; i++) {
                    // The first two titles, pcpu and pmem, become doubles and the other six become
                    // longs.
                    if (i < 2) {
                        containerStat.put(dockerStatTitle[i], Convert.toDouble(constat.get(i), 0D));
                    }
                    else {
                        containerStat.put(dockerStatTitle[i], Convert.toLong(constat.get(i), 0L));
                    }
                }
                containerStatList.add(containerStat);
            }
            if (!containerStatList.isEmpty()) {
                res.put("hostDockerStat", containerStatList);
            }
        }
        Map<String, Object> ContainerInspect = (Map<String, Object>) hostS.get("ContainerInspect");
        if (ContainerInspect != null && !ContainerInspect.isEmpty()) {
            List<Map<String, Object>> containerInspectList = new LinkedList<Map<String, Object>>();
            long lid = logId;
            for (String containerName : ContainerInspect.keySet()) {
                Map<String, Object> constat = (Map<String, Object>) ContainerInspect.get(containerName);
                Map<String, Object> conInspect = new HashMap<String, Object>();
                conInspect.put("id", lid++);
                conInspect.put("logId", logId);
                conInspect.put("hostName", hostName);
                conInspect.put("time", time);
                conInspect.put("timeStr", hostS.get("timeStr"));
                conInspect.put("containerName", containerName);
                conInspect.put("appName", DeployAppResourcesZkTracker.getAppName(hostName, containerName));
                // The container Id must be present with at least 12 characters; only its first 12
                // are kept as containerId.
                String containerId = Convert.toString(constat.get("Id"));
                conInspect.put("containerId", containerId.substring(0, 12));

                // The container's State map is merged flat into the row, so its keys sit beside
                // the identifying fields and can replace them; constat must carry State, since
                // HashMap.putAll of null throws NullPointerException.
                conInspect.putAll((Map<String, Object>) constat.get("State"));
                conInspect.put("Created", constat.get("Created"));
                conInspect.put("inspectInfo", constat);
                // An Id key arriving from the merged State is moved to conid so it is not stored
                // under Id.
                if (conInspect.containsKey("Id")) {
                    Object id = conInspect.remove("Id");
                    conInspect.put("conid", id);
                }
                containerInspectList.add(conInspect);
            }
            if (!containerInspectList.isEmpty()) {
                res.put("hostContainerInspect", containerInspectList);
            }
        }
        return res;
    }

    /**
     * 返回负载均衡日志
     */
    public static Map<String, List<Map<String, Object>>> parseLbsStatus(String name, Object obj) {
        // Expects obj as lbName to host name to status map. Each host other than ALL yields an
        // "lbsStatus" row, and each summary row, including those of the ALL entry, yields an
        // "lbsSummary" row after setLong is applied against the previous row stored in
        // LbsLogSummary.
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        // The cast is to HashMap, so a payload of another Map class fails here with
        // ClassCastException.
        Map<String, Map<String, Map<String, Object>>> logLBStatus = (HashMap<String, Map<String, Map<String, Object>>>) obj;
        long logId = getLogId();
        long lid = logId;

        // Two counters start from the same logId: sid numbers the status rows and lid the summary
        // rows, so each list has its own id sequence.
        long sid = logId;
        List<Map<String, Object>> summaryRecords = new LinkedList<Map<String, Object>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        for (String lbName : logLBStatus.keySet()) {
            Map<String, Map<String, Object>> lbStatus = logLBStatus.get(lbName);
            for (String hostName : lbStatus.keySet()) {
                Map<String, Object> hostS = lbStatus.get(hostName);
                Map<String, Object> summary = (Map<String, Object>) hostS.get("summary");
                // The entry named ALL, in any letter case, gets no status row, but its summary is
                // still processed below.
                if (!hostName.equalsIgnoreCase("ALL")) {
                    Map<String, Object> hostStateRecord = new HashMap<String, Object>();
                    Object time = hostS.get("time");
                    hostStateRecord.put("id", sid++);
                    hostStateRecord.put("logId", logId);
                    hostStateRecord.put("hostName", hostName);
                    hostStateRecord.put("lbName", lbName);
                    hostStateRecord.put("time", time);
                    hostStateRecord.put("timeStr", hostS.get("timeStr"));
                    hostStateRecord.put("status", hostS.get("status"));
                    hostStateRecords.add(hostStateRecord);
                }
                if (summary != null) {
                    // The summary time falls back to the current clock when the host entry has no
                    // time.
                    long time = Convert.toLong(hostS.get("time"), System.currentTimeMillis());

                    for (String appLabel : summary.keySet()) {
                        Map<String, Object> appHa = (Map<String, Object>) summary.get(appLabel);
                        // Maps the policy label back to a deployed app name through
                        // LoadBalanceService, using DaemonMaster.master.
                        String relAppName = LoadBalanceService.getAppName(DaemonMaster.master, lbName, appLabel);
                        for (String labelName : appHa.keySet()) {
                            // A copy, so the columns rewritten below do not change the payload's
                            // list.
                            List<Object> nrow = new ArrayList<Object>((List<Object>) appHa.get(labelName));
                            String keyPath = lbName + "." + hostName + "." + appLabel + "." + labelName;
                            // The previous row under a key such as "lb1.node1.web.s1" is read
                            // before the new one replaces it. LbsRow copies nrow, so the stored
                            // row holds the values as received, before the rewrites below, and is
                            // the baseline for the next report.
                            LbsRow lrow = LbsLogSummary.get(keyPath);
                            LbsLogSummary.put(keyPath, new LbsRow(time, nrow));
                            if (lrow == null) {
                                // With no earlier row, the baseline has a null row and a time one
                                // millisecond earlier, so ts below is 1.
                                lrow = new LbsRow(time - 1, null);
                            }
                            // 累计计数列换算为与上次上报的差值
                            for(int i:new int[]{5,6,7,19,22,28,37,38,39,40,41,42,46}) {
                                // These thirteen column positions are passed to setLong together
                                // with the previous row; column 5 must hold a Long afterwards,
                                // since it is cast to Long next.
                                DeployAppResourcesZkTracker.setLong(nrow, lrow.row, i);
                            }
                            // lv is column 5 per second over the ts milliseconds since the
                            // baseline; a rate above 1000 with a gap over 10 s or under 1 s zeroes
                            // columns 5 and 28. Example: a first report with ts = 1 and stot = 5
                            // gives lv = 5000, so both are zeroed; ts = 5000 with stot = 10 gives
                            // lv = 2 and keeps them; a ts from 1000 to 10000 never zeroes them.
                            long ts = time - lrow.time;
                            long stot = (Long) nrow.get(5);
                            long lv = (long) ((double) stot / ts * 1000);
                            if (lv > 1000 && (ts > 10000 || ts < 1000)) {
                                nrow.set(5, 0);
                                nrow.set(28, 0);
                            }

                            Map<String, Object> lbHostSum = new HashMap<String, Object>();
                            lbHostSum.put("id", lid++);
                            lbHostSum.put("logId", logId);
                            lbHostSum.put("hostName", hostName);

                            lbHostSum.put("serverName", labelName);
                            lbHostSum.put("appName", relAppName);
                            lbHostSum.put("policyLabel", appLabel);
                            lbHostSum.put("lbName", lbName);
                            lbHostSum.put("time", time);
                            lbHostSum.put("timeStr", hostS.get("timeStr"));
                            // Names come by position from LoadBalanceListern.haFields, so nrow
                            // must hold at least as many entries as there are names.
                            for (int i = 0; i < LoadBalanceListern.haFields.length; i++) {
                                lbHostSum.put(LoadBalanceListern.haFields[i], nrow.get(i));
                            }
                            summaryRecords.add(lbHostSum);
                        }
                    }

                }
            }
        }
        if (!hostStateRecords.isEmpty()) {
            res.put("lbsStatus", hostStateRecords);
        }
        if (!summaryRecords.isEmpty()) {
            res.put("lbsSummary", summaryRecords);
        }
        return res;
    }

    /**
     * Previous raw row and time per lb.host.label.server key for parseLbsStatus; entries are added
     * or replaced on each report and never removed by this class.
     */
    static Map<String, LbsRow> LbsLogSummary = new HashMap<String, LbsRow>();
    /**
     * The same baseline store for parseAppLbStatus, keyed by app.host.policy with the policy still
     * in its "lb:policy" form.
     */
    static Map<String, LbsRow> appLbsLogSummary = new HashMap<String, LbsRow>();

    /**
     * A timestamped snapshot of one summary row; the constructor copies the given list so later
     * changes to the caller's list do not reach the stored row, and a null row stays null to mark
     * a missing baseline.
     */
    static class LbsRow {
        long time;
        List<Object> row = null;

        LbsRow(long time, List<Object> row) {
            this.time = time;
            if (row != null) {
                this.row = new ArrayList<Object>(row);
            }
        }
    }

    /**
     * 上报负载均衡状态
     */
    public static Map<String, List<Map<String, Object>>> parseAppLbStatus(String name, Object obj) {
        // Expects obj as a map from app name to host name to "lb:policy" to row, alongside time,
        // timeStr and fields entries. Each row becomes an "appLbSummary" record after the same
        // baseline handling as in parseLbsStatus, but at host-row column positions.
        Map<String, Object> appLBAllStatus = (Map<String, Object>) obj;
        long logId = getLogId();
        long lid = logId;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        // One time serves the whole report, falling back to the current clock; it is also stored
        // with each new baseline.
        long time = Convert.toLong(appLBAllStatus.get("time"), System.currentTimeMillis());
        for (String appName : appLBAllStatus.keySet()) {
            // These top-level keys are report metadata, not app names.
            if ("time".equals(appName) || "timeStr".equals(appName) || "fields".equals(appName)) {
                continue;
            }

            Map<String, Object> appStatus = (Map<String, Object>) appLBAllStatus.get(appName);
            Map<String, Object> LBSummaryStatus = (Map<String, Object>) appStatus.get("LBSummaryStatus");

            for (String hostName : appStatus.keySet()) {
                // LBSummaryStatus sits beside the host entries in each app map and is not a host.
                if ("LBSummaryStatus".equals(hostName)) {
                    continue;
                }

                Map<String, Object> appSumPolicy = (Map<String, Object>) appStatus.get(hostName);

                for (String policyName : appSumPolicy.keySet()) {
                    List<Object> nrow = new ArrayList<Object>((List<Object>) appSumPolicy.get(policyName));
                    // The key uses the full "lb:policy" name, because policyName is split only
                    // further down.
                    String keyPath = appName + "." + hostName + "." + policyName;
                    LbsRow lrow = appLbsLogSummary.get(keyPath);
                    appLbsLogSummary.put(keyPath, new LbsRow(time, nrow));
                    if (lrow == null) {
                        lrow = new LbsRow(time - 1, null);
                    }
                    for(int i:new int[]{5,6,7,19,22,28,37,38,39,40,41,42,46}){
                    	// The listed positions are column numbers of the full layout; haHostIdxMap
                    	// translates each to its place in a host row, and positions it does not
                    	// map are left out.
                    	if(LoadBalanceListern.haHostIdxMap.containsKey(i)) {
							DeployAppResourcesZkTracker.setLong(nrow, lrow.row, LoadBalanceListern.haHostIdxMap.get(i));
						}
					}
					// Position 5 must be mapped, or unboxing the null returned by get throws
					// NullPointerException; the same holds for position 28 when the reset below
					// fires.
					int stotIdx = LoadBalanceListern.haHostIdxMap.get(5);
					long ts = time - lrow.time;
					long stot = (Long) nrow.get(stotIdx);
					long lv = (long) ((double) stot / ts * 1000);
					// The same rate check as in parseLbsStatus, applied at the translated
					// positions.
					if (lv > 1000 && (ts > 10000 || ts < 1000)) {
						nrow.set(stotIdx, 0);
						nrow.set(LoadBalanceListern.haHostIdxMap.get(28), 0);
					}
					int len = nrow.size();
                    // Policy keys are split at the first colon, e.g. "lb1:api" gives lbName "lb1"
                    // and policyName "api"; a key without a colon makes substring(0, -1) throw.
                    int idx = policyName.indexOf(':');
                    String lbName = policyName.substring(0, idx);
                    policyName = policyName.substring(idx + 1);

                    Map<String, Object> lbHostSum = new HashMap<String, Object>();
                    lbHostSum.put("id", lid++);
                    lbHostSum.put("logId", logId);
                    lbHostSum.put("hostName", hostName);
                    lbHostSum.put("lbName", lbName);
                    lbHostSum.put("policyName", policyName);
                    lbHostSum.put("appName", appName);
                    lbHostSum.put("time", time);
                    lbHostSum.put("timeStr", appLBAllStatus.get("timeStr"));
                    // Names come by position from LoadBalanceListern.haHostIdxName; names past the
                    // end of nrow get 0L.
                    for (int i = 0; i < LoadBalanceListern.haHostIdxName.size(); i++) {
                        if (len > i) {
                            lbHostSum.put(LoadBalanceListern.haHostIdxName.get(i), nrow.get(i));
                        }
                        else {
                            lbHostSum.put(LoadBalanceListern.haHostIdxName.get(i), 0L);
                        }
                    }
                    hostStateRecords.add(lbHostSum);
                }
            }
        }

        if (hostStateRecords.size() > 0) {
            res.put("appLbSummary", hostStateRecords);
        }
        return res;
    }

    /**
     * 返回ElasticTask状态
     */
    public static Map<String, List<Map<String, Object>>> parseElasticTaskStatus(String taskId, Object obj) {
        // Wraps the task info map into one "elasticTaskInfo" record; taskInfo is merged last, so
        // an id, logId or taskId key it carries replaces the value set first.
        Map<String, Object> taskInfo = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("taskId", taskId);
        hostStateRecord.putAll(taskInfo);

        hostStateRecords.add(hostStateRecord);
        res.put("elasticTaskInfo", hostStateRecords);
        return res;
    }

    /**
     * Same shape as the task status for an elastic alert, keyed by appName and stored under
     * "elasticTaskAlert"; the alert's own keys are merged last and win.
     */
    public static Map<String, List<Map<String, Object>>> parseElasticAlert(String appName, Object obj) {
        Map<String, Object> taskInfo = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("appName", appName);
        hostStateRecord.putAll(taskInfo);

        hostStateRecords.add(hostStateRecord);
        res.put("elasticTaskAlert", hostStateRecords);
        return res;
    }

    /**
     * Copies the host score map into one "elasticHostScore" record and forces alertLevel to a long
     * and cpuScore, memScore and loadAvg to doubles, each defaulting to 0.
     */
    public static Map<String, List<Map<String, Object>>> parseElasticHostScore(String hostName, Object obj) {
        Map<String, Object> hostSocreInfo = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("hostName", hostName);
        hostStateRecord.putAll(hostSocreInfo);

        hostStateRecord.put("alertLevel", Convert.toLong(hostStateRecord.get("alertLevel"), 0L));
        hostStateRecord.put("cpuScore", Convert.toDouble(hostStateRecord.get("cpuScore"), 0D));
        hostStateRecord.put("memScore", Convert.toDouble(hostStateRecord.get("memScore"), 0D));
        hostStateRecord.put("loadAvg", Convert.toDouble(hostStateRecord.get("loadAvg"), 0D));

        // topInfo is removed so it is not stored; a String value is logged as an error and any
        // other value is dropped.
        Object topInfo = hostStateRecord.remove("topInfo");
        if (topInfo instanceof String) {
            LogUtils.error("topInfo=" + topInfo);
        }

        hostStateRecords.add(hostStateRecord);
        res.put("elasticHostScore", hostStateRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseElasticAppScore(String appName, Object obj) {
        // obj must be a DeployAppElasticCalc.AppScore; its toMap() becomes the "elasticAppScore"
        // record, which carries logId but no id, and its hosts entry becomes "elasticAppHostScore"
        // rows.
        DeployAppElasticCalc.AppScore appScore = (DeployAppElasticCalc.AppScore) obj;
        Map<String, Object> appSocreInfo = appScore.toMap();

        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("logId", logId);
        hostStateRecord.put("appName", appName);
        hostStateRecord.putAll(appSocreInfo);

        // alertLevel becomes a long and the score, cpu, memory and load values become doubles,
        // each with 0 when absent.
        hostStateRecord.put("alertLevel", Convert.toLong(hostStateRecord.get("alertLevel"), 0L));
        hostStateRecord.put("cpuScore", Convert.toDouble(hostStateRecord.get("cpuScore"), 0D));
        hostStateRecord.put("memScore", Convert.toDouble(hostStateRecord.get("memScore"), 0D));
        hostStateRecord.put("allAvgCpu", Convert.toDouble(hostStateRecord.get("allAvgCpu"), 0D));
        hostStateRecord.put("score", Convert.toDouble(hostStateRecord.get("score"), 0D));
        hostStateRecord.put("hostMemScore", Convert.toDouble(hostStateRecord.get("hostMemScore"), 0D));
        hostStateRecord.put("hostLoadAvg", Convert.toDouble(hostStateRecord.get("hostLoadAvg"), 0D));
        hostStateRecord.put("hostCpuScore", Convert.toDouble(hostStateRecord.get("hostCpuScore"), 0D));
        hostStateRecord.put("hostAvgScore", Convert.toDouble(hostStateRecord.get("hostAvgScore"), 0D));
        hostStateRecord.put("avgcpu", Convert.toDouble(hostStateRecord.get("avgcpu"), 0D));
        hostStateRecord.put("allCpu", Convert.toDouble(hostStateRecord.get("allCpu"), 0D));
        // Each haSum entry is flattened into the record with an ha_ prefix, e.g. key "rate"
        // becomes "ha_rate".
        Map<String, Object> appHa = (Map<String, Object>) hostStateRecord.remove("haSum");
        if (appHa != null) {
            for (String key : appHa.keySet()) {
                hostStateRecord.put("ha_" + key, appHa.get(key));
            }
        }
        // Per-host scores are removed from the app record and emitted as separate rows that copy
        // the app record's time and timeStr.
        Map<String, Object> hostInfos = (Map<String, Object>) hostStateRecord.remove("hosts");
        if (hostInfos != null && !hostInfos.isEmpty()) {
            List<Map<String, Object>> appHostScores = new LinkedList<Map<String, Object>>();
            long lid = logId;
            for (String hostName : hostInfos.keySet()) {
                Map<String, Object> hostInfo = (Map<String, Object>) hostInfos.get(hostName);
                Map<String, Object> appHostScore = new HashMap<String, Object>();
                appHostScore.put("id", lid++);
                appHostScore.put("logId", logId);
                appHostScore.put("hostName", hostName);
                appHostScore.put("appName", appName);
                appHostScore.put("time", hostStateRecord.get("time"));
                appHostScore.put("timeStr", hostStateRecord.get("timeStr"));
                appHostScore.putAll(hostInfo);
                // Size, cpu time, cpu set and memory request fields become longs, and the
                // percentage and score fields become doubles, each with 0 when absent.
                appHostScore.put("sz", Convert.toLong(appHostScore.get("sz"), 0L));
                appHostScore.put("vsz", Convert.toLong(appHostScore.get("vsz"), 0L));
                appHostScore.put("cputime", Convert.toLong(appHostScore.get("cputime"), 0L));
                appHostScore.put("appCpusetCpus", Convert.toLong(appHostScore.get("appCpusetCpus"), 0L));
                appHostScore.put("minReqMem", Convert.toLong(appHostScore.get("minReqMem"), 0L));
                appHostScore.put("rss", Convert.toLong(appHostScore.get("rss"), 0L));
                appHostScore.put("memScore", Convert.toDouble(appHostScore.get("memScore"), 0D));
                appHostScore.put("pmem", Convert.toDouble(appHostScore.get("pmem"), 0D));
                appHostScore.put("pcpu", Convert.toDouble(appHostScore.get("pcpu"), 0D));
                appHostScore.put("avgcpu", Convert.toDouble(appHostScore.get("avgcpu"), 0D));
                appHostScore.put("score", Convert.toDouble(appHostScore.get("score"), 0D));

                appHostScores.add(appHostScore);
            }
            if (!appHostScores.isEmpty()) {
                res.put("elasticAppHostScore", appHostScores);
            }
        }

        hostStateRecords.add(hostStateRecord);
        res.put("elasticAppScore", hostStateRecords);
        return res;
    }

    /**
     * Wraps the alert map into one "elasticAppAlert" record; the alert's own keys are merged last
     * and win over id, logId and appName.
     */
    public static Map<String, List<Map<String, Object>>> parseElasticAppAlert(String appName, Object obj) {
        Map<String, Object> appAlertInfo = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("appName", appName);
        hostStateRecord.putAll(appAlertInfo);
        hostStateRecords.add(hostStateRecord);
        res.put("elasticAppAlert", hostStateRecords);
        return res;
    }

    /**
     * Builds one "schClusterResource" record from the cluster resource map merged after the
     * identifying fields, then forces core counts, memory sizes and task counts to longs and usage
     * and load values to doubles.
     */
    public static Map<String, List<Map<String, Object>>> parseSchClusterResource(String hostName, Object obj) {
        Map<String, Object> appAlertInfo = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> hostStateRecord = new HashMap<String, Object>();
        long logId = getLogId();

        hostStateRecord.put("id", hostName);
        hostStateRecord.put("id", logId);
        hostStateRecord.put("logId", logId);
        hostStateRecord.put("hostName", hostName);
        hostStateRecord.putAll(appAlertInfo);
        hostStateRecord.put("assignCpuCore", Convert.toLong(hostStateRecord.get("assignCpuCore"), 0L));
        hostStateRecord.put("vmCpuCoreLimit", Convert.toLong(hostStateRecord.get("vmCpuCoreLimit"), 0L));
        hostStateRecord.put("assignMemSize", Convert.toLong(hostStateRecord.get("assignMemSize"), 0L));
        hostStateRecord.put("vmMemSizeLimit", Convert.toLong(hostStateRecord.get("vmMemSizeLimit"), 0L));

        hostStateRecord.put("vmUseMemSize", Convert.toLong(hostStateRecord.get("vmUseMemSize"), 0L));
        hostStateRecord.put("vmTotalMem", Convert.toLong(hostStateRecord.get("vmTotalMem"), 0L));
        hostStateRecord.put("runTasks", Convert.toLong(hostStateRecord.get("runTasks"), 0L));

        hostStateRecord.put("vmUseCpu", Convert.toDouble(hostStateRecord.get("vmUseCpu"), 0D));
        hostStateRecord.put("vmUseMem", Convert.toDouble(hostStateRecord.get("vmUseMem"), 0D));
        hostStateRecord.put("vmLoadAvg", Convert.toDouble(hostStateRecord.get("vmLoadAvg"), 0D));

        hostStateRecords.add(hostStateRecord);
        res.put("schClusterResource", hostStateRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseSchQueueWait(String queueName, Object obj) {
        // obj must be a LinkedList of TaskInfo; the loop runs over a copy, and orderId numbers the
        // waiting tasks 0, 1, 2 and so on in queue order.
        LinkedList<SchedulerResourcePo.TaskInfo> taskQueue = (LinkedList<SchedulerResourcePo.TaskInfo>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        long logId = getLogId();

        LinkedList<SchedulerResourcePo.TaskInfo> waitTasks = new LinkedList<>(taskQueue);
        int orderId = 0;
        long lid = logId;
        for (SchedulerResourcePo.TaskInfo taskInfo : waitTasks) {
            Map<String, Object> hostStateRecord = new HashMap<String, Object>();
            hostStateRecord.put("id", lid++);
            hostStateRecord.put("logId", logId);
            hostStateRecord.put("queueName", queueName);
            hostStateRecord.put("orderId", orderId++);
            hostStateRecord.putAll(taskInfo.toMap());

            hostStateRecords.add(hostStateRecord);
        }
        // An empty queue adds no "schWaitTask" key, leaving the result map empty.
        if (!hostStateRecords.isEmpty()) {
            res.put("schWaitTask", hostStateRecords);
        }
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseSchQueueRunning(String queueName, Object obj) {
        // Each running task becomes a "schRunningTask" row with its TaskInfo fields plus, when
        // SchedulerPolicyInterface.runTaskStatus holds an entry for the task's app, that status's
        // fields merged last so they win over same-named task fields.
        Map<String, SchedulerResourcePo.TaskInfo> runningTasks = (Map<String, SchedulerResourcePo.TaskInfo>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        long logId = getLogId();

        Map<String, SchedulerResourcePo.TaskInfo> waitTasks = new HashMap<>(runningTasks);
        // orderId follows the iteration order of the HashMap copy, which HashMap leaves
        // unspecified, so it numbers rows without reflecting submission order.
        int orderId = 0;
        long lid = logId;
        for (String taskName : waitTasks.keySet()) {
            SchedulerResourcePo.TaskInfo taskInfo = waitTasks.get(taskName);
            Map<String, Object> hostStateRecord = new HashMap<String, Object>();
            hostStateRecord.put("id", lid++);
            hostStateRecord.put("logId", logId);
            hostStateRecord.put("queueName", queueName);
            hostStateRecord.put("orderId", orderId++);
            hostStateRecord.putAll(taskInfo.toMap());
            SchedulerResourcePo.TaskStatus appStatus = SchedulerPolicyInterface.runTaskStatus.get(taskInfo.appName);
            if (appStatus != null) {
                hostStateRecord.putAll(appStatus.toMap(false));
            }
            hostStateRecords.add(hostStateRecord);
        }
        if (!hostStateRecords.isEmpty()) {
            res.put("schRunningTask", hostStateRecords);
        }
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseQueneResource(String queueName, Object obj) {
        // One "schQueueInfo" row per host holding the queue's assigned, running, reserved and
        // limit resources; the key is set even when the map is empty.
        Map<String, SchedulerResourcePo.HostQueueResource> queueHostResource = (Map<String, SchedulerResourcePo.HostQueueResource>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> hostStateRecords = new LinkedList<Map<String, Object>>();
        long logId = getLogId();

        long lid = logId;
        for (String hostName : queueHostResource.keySet()) {
            SchedulerResourcePo.HostQueueResource hostInfo = queueHostResource.get(hostName);
            Map<String, Object> hostStateRecord = new HashMap<String, Object>();
            hostStateRecord.put("id", queueName + "_" + hostName);
            hostStateRecord.put("id", lid++);
            hostStateRecord.put("logId", logId);
            hostStateRecord.put("queueName", queueName);
            hostStateRecord.put("hostName", hostName);
            hostStateRecord.put("modTime", hostInfo.modTime);
            hostStateRecord.put("assignCpuCore", hostInfo.assignCpuCore);
            hostStateRecord.put("assignMemSize", hostInfo.assignMemSize);
            hostStateRecord.put("runTasks", hostInfo.runTasks);
            // waitTasks is added only when the queue name is registered in
            // SchedulerService.queues; the lookup uses only the queue name, not the host.
            SchedulerPolicyInterface queue = SchedulerService.queues.get(queueName);
            if (queue != null) {
                hostStateRecord.put("waitTasks", queue.getWaitTaskSize());
            }


            hostStateRecord.put("queueCpuReserved", hostInfo.queueCpuReserved);
            hostStateRecord.put("queueCpuMaxLimit", hostInfo.queueCpuMaxLimit);
            hostStateRecord.put("queueMemReserved", hostInfo.queueMemReserved);
            hostStateRecord.put("queueMemMaxLimit", hostInfo.queueMemMaxLimit);

            hostStateRecords.add(hostStateRecord);
        }
        res.put("schQueueInfo", hostStateRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseTaskStatus(String appName, Object obj) {
        // Builds one "schTaskStatus" record from the task status map; its hostResource entry is
        // removed, and each host in it becomes a "schTaskHostStatus" row with avgCpu and pcpu as
        // doubles.
        Map<String, Object> taskStatus = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> taskStatusRecords = new LinkedList<Map<String, Object>>();
        long logId = getLogId();
        Map<String, Object> taskStatusRecord = new HashMap<String, Object>();
        taskStatusRecord.put("id", logId);
        taskStatusRecord.put("logId", logId);
        taskStatusRecord.put("appName", appName);
        taskStatusRecord.putAll(taskStatus);
        Map<String, Object> hostResource = (Map<String, Object>) taskStatusRecord.remove("hostResource");
        if (hostResource != null && !hostResource.isEmpty()) {
            List<Map<String, Object>> taskHostStatusRecords = new LinkedList<Map<String, Object>>();
            long lid = logId;
            for (String hostName : hostResource.keySet()) {
                Map<String, Object> HostInfo = (Map<String, Object>) hostResource.get(hostName);
                Map<String, Object> hostStateRecord = new HashMap<String, Object>();
                hostStateRecord.put("id", lid++);
                hostStateRecord.put("logId", logId);
                hostStateRecord.put("appName", appName);
                hostStateRecord.put("hostName", hostName);
                hostStateRecord.putAll(HostInfo);
                hostStateRecord.put("avgCpu", Convert.toDouble(hostStateRecord.get("avgCpu"), 0D));
                hostStateRecord.put("pcpu", Convert.toDouble(hostStateRecord.get("pcpu"), 0D));
                taskHostStatusRecords.add(hostStateRecord);
            }
            if (!taskHostStatusRecords.isEmpty()) {
                res.put("schTaskHostStatus", taskHostStatusRecords);
            }
        }
        taskStatusRecords.add(taskStatusRecord);
        res.put("schTaskStatus", taskStatusRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseClusterHost(String hostName, Object obj) {
        // Copies the host map and sets id to the host name, so reports for the same host share one
        // id rather than a per-call logId.
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> sysStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> host = new HashMap<String, Object>(hostS);
        host.put("id", hostName);
        sysStateRecords.add(host);
        res.put("clusterHost", sysStateRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseAppOpt(String name, Object obj) {
        // Copies the operation map and sets id to a fresh logId; unlike most methods here it adds
        // no logId field.
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> sysStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> host = new HashMap<String, Object>(hostS);
        long logId = getLogId();
        host.put("id", logId);
        sysStateRecords.add(host);
        res.put("appOptLog", sysStateRecords);
        return res;
    }

    /**
     * 解析Swarm服务状态
     */
    public static Map<String, List<Map<String, Object>>> parseSwarmServiceStatus(String serviceName, Object obj) {
        // Builds one "dockerSwarmService" record from baseInfo and inspect, and one
        // "dockerSwarmServicePS" row per entry of the ps list.
        Map<String, Object> hostS = (Map<String, Object>) obj;
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> sysStateRecords = new LinkedList<Map<String, Object>>();
        Map<String, Object> serviceInfo = new HashMap<>();
        long logId = getLogId();
        Object time = hostS.get("time");
        serviceInfo.put("id", logId);
        serviceInfo.put("logId", logId);
        serviceInfo.put("serviceName", serviceName);
        serviceInfo.put("time", time);
        serviceInfo.put("timeStr", hostS.get("timeStr"));
        // baseInfo must be present, since HashMap.putAll of null throws NullPointerException; an
        // ID key from it is then moved to servid.
        serviceInfo.putAll((Map<String, Object>) hostS.get("baseInfo"));
        serviceInfo.put("inspect", hostS.get("inspect"));
        if (serviceInfo.containsKey("ID")) {
            Object id = serviceInfo.remove("ID");
            serviceInfo.put("servid", id);
        }
        List<List<Object>> ps = (List<List<Object>>) hostS.get("ps");
        if (ps != null && !ps.isEmpty()) {
            List<Map<String, Object>> servicePsRecords = new LinkedList<Map<String, Object>>();
            long lid = logId;
            // Each ps row is positional with at least six entries (id, name, image, host, state
            // and state info); a seventh entry, when present, becomes msg.
            for (List<Object> rc : ps) {
                Map<String, Object> servicePsRecord = new HashMap<String, Object>();
                servicePsRecord.put("logId", logId);
                servicePsRecord.put("serviceName", serviceName);
                servicePsRecord.put("time", time);
                servicePsRecord.put("timeStr", hostS.get("timeStr"));
                servicePsRecord.put("id", lid++);
                servicePsRecord.put("psid", rc.get(0));
                servicePsRecord.put("name", rc.get(1));
                servicePsRecord.put("image", rc.get(2));
                servicePsRecord.put("hostName", rc.get(3));
                servicePsRecord.put("state", rc.get(4));
                servicePsRecord.put("stateInfo", rc.get(5));
                if (rc.size() > 6) {
                    servicePsRecord.put("msg", rc.get(6));
                }
                servicePsRecords.add(servicePsRecord);
            }
            if (!servicePsRecords.isEmpty()) {
                res.put("dockerSwarmServicePS", servicePsRecords);
            }
        }
        sysStateRecords.add(serviceInfo);
        res.put("dockerSwarmService", sysStateRecords);
        return res;
    }

    public static Map<String, List<Map<String, Object>>> parseOtherStatus(String name, Object obj) {
        // Generic pass-through: a list of maps or a single map is stored under the given name with
        // id and logId added; a null payload returns null instead of a map, and any other type
        // returns an empty map.
        Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        if (obj == null) {
            return null;
        }
        long logId = getLogId();
        if (obj instanceof List) {
            long id = logId;
            for (Map<String, Object> row : (List<Map<String, Object>>) obj) {
                if (!row.isEmpty()) {
                    // The caller's row maps are changed in place, since id and logId are put into
                    // them directly; empty rows are skipped and use no id.
                    row.put("id", id++);
                    row.put("logId", logId);
                    list.add(row);
                }
            }
            if (!list.isEmpty()) {
                res.put(name, list);
            }
        }
        else if (obj instanceof Map) {
            // A single map gets id equal to logId; an empty map leaves the result empty.
            Map<String, Object> row = (Map<String, Object>) obj;
            if (!row.isEmpty()) {
                row.put("id", logId);
                row.put("logId", logId);
                list.add(row);
                res.put(name, list);
            }
        }
        return res;
    }

}
