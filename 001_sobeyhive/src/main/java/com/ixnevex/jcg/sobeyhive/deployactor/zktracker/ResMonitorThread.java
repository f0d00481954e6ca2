/*
 * Samples host resource usage through one long-lived shell process and publishes a combined
 * snapshot to a ZooKeeper node for this host. It parses the text output of free, top, ps, /proc
 * files, lsblk, df and a background dstat process into maps and lists. Each command is written to
 * the shared shell with an end marker echoed after it, and the reader consumes lines until that
 * marker, so commands must run strictly one after another on the same writer and reader. run
 * drives each cycle: it starts the shell if needed, chooses which collectors to run from refresh
 * and last-read timestamps, and stores results in shared fields that are guarded by synchronizing
 * on each collection. getSysInfoData hands callers copies of those fields, and reading a data type
 * keeps its collector running for the next 60 seconds. getCpuMem returns the process rows that
 * getTopPs then fills with ps, file descriptor, network and disk I/O columns.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppResourcesZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs as a HasThread loop; all collectors share the shell streams proc, wr and br, so they are
 * only called from run on this thread.
 */
public class ResMonitorThread extends HasThread {

    protected DaemonMaster master;

    /**
     * Milliseconds between ZooKeeper publishes; also sets how many one-second dstat rows are kept
     * (interval / 1000).
     */
    int systemResourcesFlushInterval = SysConfig.getSystemResourcesFlushInterval();

    /**
     * Starts 6000 ms in the past; since activeTime is now + 500, the first cycle publishes at once
     * when the interval is 6500 ms or less.
     */
    long systemResourcesFlushTime = System.currentTimeMillis() - 1200 * 5;

    /**
     * Counts getDstats calls; starting at -1 makes the first call see 0, which is the call that
     * starts dstat.
     */
    long dstatTimes = -1;

    /**
     * Timestamp of the current cycle, set by run to now + 500; used as the reference for rates,
     * staleness checks and the sleep calculation.
     */
    long activeTime = 0;

    /**
     * Document written to appHostZkNode; on the first publish it is loaded from the existing node
     * so the stored history continues.
     */
    Map<String, Object> sysRes = new HashMap<String, Object>();

    /**
     * Disk results keyed by "diskstats", "diskblk" and "diskdf", each a list of rows produced by
     * parseDiskstats.
     */
    Map<String, Object> diskRes = new HashMap<String, Object>();

    /**
     * Rolling window of parsed dstat rows, oldest first, holding at most
     * systemResourcesFlushInterval / 1000 rows.
     */
    List<List<Object>> dstats = new ArrayList<List<Object>>();

    /**
     * Maps a pid string to a one-element list holding the comma fields of that process's first
     * entry in the last netpcap log line.
     */
    Map<String, List<String[]>> netpcap = new HashMap<String, List<String[]>>();

    /**
     * Merged output of getCpuMem (top, tasks, cpu, mem, swap, sockstat, netdev); the previous
     * netdev entry here is the base for byte rates, and getDstats overwrites part of cpu.
     */
    Map<String, Object> sysCpuMemInfo = new HashMap<String, Object>();

    /**
     * Process rows sorted by top %CPU, highest first, each laid out in the column order of
     * psTopStatusFields.
     */
    List<List<String>> topPs = new ArrayList<List<String>>();

    String appHostZkNode = ZkConstant.APP_STATUS + "/system/" + DaemonMaster.master.hostName;

    /**
     * Cleared by stop so the run loop exits after the current cycle.
     */
    boolean running = true;

    /**
     * Template of 11 empty strings: parseTopPs copies it so each row already has indexes 0 to 10
     * (pid through shr) before getTopPs appends further columns.
     */
    final List<String> nullPs = new ArrayList<String>();

    /**
     * Above 1 enables the per-process file descriptor, network and disk I/O columns; otherwise
     * those columns are filled with "-".
     */
    int appResourceLevel = SysConfig.getAppResourcesLevel();

    ResMonitorThread(DaemonMaster master) {
        this.master = master;
        // Exactly 11 entries, matching the first 11 names in psTopStatusFields.
        for (int i = 0; i < 11; i++) {
            nullPs.add("");
        }
    }

    /**
     * Key names applied by position to the comma-separated values of top's %Cpu line.
     */
    static String[] sysResCpuCols = new String[]{"us", "sy", "ni", "id", "wa", "hi", "si", "st"};

    static String[] sysResTaskCols = new String[]{"total", "running", "sleeping", "stopped", "zombie"};

    /**
     * Key names applied by position to the columns of free's Mem: row; free's Swap: row uses the
     * first three names of sysResSwapCols.
     */
    static String[] sysResMemCols = new String[]{"total", "used", "free", "shared", "buff/cache", "availMem"};

    static String[] sysResSwapCols = new String[]{"total", "used", "free"};


    /**
     * Detected once per JVM; 0 means detection has not run yet, which getCpuCore checks.
     */
    public static int cpuCores = 0;

    public static String cpuType = "";

    /**
     * Order of these categories is the order of the fd_* columns appended by getTopPs.
     */
    static String[] fdHandlers = "fs,anon_inode,pipe,random,socket".split(",");

    /**
     * 31 column names: 11 from top and ps, 6 fd counts, 4 network values, memlimit, and 9 disk I/O
     * values; getTopPs appends exactly 20 values after the first 11 so rows line up with these
     * names.
     */
    static String[] psTopStatusFields = "pid,avgcpu,pmem,vsz,sz,rss,cputime,stime,cmd,pcpu,shr,fd_fs,fd_anon_inode,fd_pipe,fd_random,fd_socket,fd_all,netain,netaout,netin,netout,memlimit,diskar,diskaw,diskr,diskw,syscr,syscw,physr,physw,cancelw"
            .split(",");

    static String getSpaceValue(String str) {
        return getSpaceValue(str, true);
    }

    static String getSpaceValue(String str, boolean bef) {
        return getSpaceValue(str, "", bef);
    }

    static String getSpaceValue(String str, String defaults) {
        return getSpaceValue(str, defaults, true);
    }

    /**
     * With bef true returns the text before the first space, or "-" when the trimmed string has no
     * space; with bef false returns the text after the first space, or the whole string when there
     * is none. An empty result becomes defaults, e.g. "3 total" gives "3" and " 2 users" gives
     * "2".
     */
    static String getSpaceValue(String str, String defaults, boolean bef) {
        str = str.trim();
        String res = "";
        if (bef) {
            if (str.indexOf(" ") > 0) {
                res = str.substring(0, str.indexOf(" ")).trim();
            } else {
                res = "-";
            }
        } else {
            res = str.substring(str.indexOf(" ") + 1).trim();
        }

        if (res == null || res.isEmpty()) {
            res = defaults;
        }
        return res;
    }

    /**
     * Writes the detected CPU model into this host's cluster node entry and ZooKeeper node only
     * when the stored value is missing or blank, so an existing value is left alone.
     */
    void updateClusterHostCpuType() {
        Map<String, Object> node = master.zkClusterNodeTracker.clusterNodes.get(master.hostName);
        Object ct = node.get("cpuType");
        if (ct == null || ct.toString().trim().isEmpty()) {
            node.put("cpuType", cpuType);
            JsonZkSerializer.updateZkData(ZkConstant.CLUSTER_NODES + "/" + master.hostName, node, 1);
        }
    }

    /**
     * For a header like "top - 10:00:00 up 5 days,  3:02,  2 users,  load average: 0.10, 0.20,
     * 0.30", substring(14) skips "top - 10:00:00"; the text up to five characters before "users"
     * is the uptime, and splitting the rest at commas gives users "2" and the three load averages.
     * Any parse failure is logged and leaves top partly filled.
     */
    static void parseTopInfo(Map<String, Object> top, String line) {
        try {
            String outLine = line.substring(14);
            int userIdx = outLine.indexOf("users");
            if (userIdx == -1) {
                userIdx = outLine.indexOf("user,");
            }
            String utime = outLine.substring(0, userIdx - 5);
            top.put("uptime", utime.replace("up", "").replace(",", "").trim());
            outLine = outLine.substring(userIdx - 4);
            String[] cols = outLine.replace("load average:", "").split(",");
            top.put("users", getSpaceValue(cols[0], "1"));
            top.put("loadavg1", cols[1].trim());
            top.put("loadavg5", cols[2].trim());
            top.put("loadavg15", cols[3].trim());
        } catch (Throwable e) {
            LogUtils.error("parseTopInfo error", e);
        }
    }

    /**
     * Orders process rows by index 9 (top's %CPU) from high to low; values that do not parse count
     * as 0.0, and non-list objects fall back to string comparison.
     */
    final Comparator<Object> PsListCom = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof List && o2 instanceof List) {
                List<String> list1 = (List<String>) o1;
                List<String> list2 = (List<String>) o2;
                if (Convert.toDouble(list2.get(9), 0.0) > Convert
                        .toDouble(list1.get(9), 0.0)) {
                    return 1;
                }
                return -1;
            }
            return o1.toString().compareTo(o2.toString());
        }
    };

    /**
     * Dispatches one top header line by its prefix; rows such as "Tasks: 250 total,   1 running,
     * ..." are cut after the label and split at ", ", and getSpaceValue takes the number before
     * each name. Parse errors in the Tasks and %Cpu branches are swallowed, leaving those maps
     * partly filled.
     */
    public void parseTopHead(Map<String, Object> cpuMem, String outLine) {
        if (outLine.startsWith("top")) {
            Map<String, Object> top = new HashMap<>();
            cpuMem.put("top", top);
            parseTopInfo(top, outLine);
        } else if (outLine.startsWith("Tasks")) {
            try {
                Map<String, Object> tasks = new HashMap<String, Object>();
                cpuMem.put("tasks", tasks);
                String[] cols = outLine.trim().substring(6).trim().split(", ");
                for (int i = 0; i < sysResTaskCols.length; i++) {
                    tasks.put(sysResTaskCols[i], getSpaceValue(cols[i]));
                }
            } catch (Throwable e) {

            }
        } else if (outLine.startsWith("%Cpu")) {
            try {
                Map<String, Object> cpu = new HashMap<String, Object>();
                cpuMem.put("cpu", cpu);
                // substring(8) skips the "%Cpu(s):" label, so each piece like " 1.2 us" yields its
                // value for the key at the same position.
                String[] cols = outLine.trim().substring(8).split(", ");
                for (int i = 0; i < sysResCpuCols.length; i++) {
                    cpu.put(sysResCpuCols[i], getSpaceValue(cols[i]));
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Runs the cpuinfo query once per JVM because cpuCores is static: each "processor" line adds
     * one core and any other matching line sets cpuType, the last one read winning. Needs the
     * shell streams to be open, so run calls it right after starting the shell.
     */
    void getCpuCore() throws IOException {
        if (cpuCores == 0) {
            if (LogUtils.debugEnabled()) {
                LogUtils.debug(" get cpu: grep \"^processor\\|CPU\" /proc/cpuinfo ");
            }
            wr.write(
                    " grep \"^processor\\|CPU\" /proc/cpuinfo ");
            // Appending endCmd makes the shell print the ==end== marker after the command's
            // output, which is how the read loop below knows the output is complete without
            // closing the stream.
            wr.write(endCmd);
            wr.flush();
            String outLine = null;
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }
                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }
                // 每个处理器一行 processor, CPU 型号取 CPU 行的值
                if (outLine.startsWith("processor")) {
                    cpuCores++;
                } else {
                    cpuType = outLine.substring(outLine.indexOf(":") + 1).trim();
                }
            }
            updateClusterHostCpuType();
        }

    }

    /**
     * Runs free, two top listings, sockstat, an interface config listing (while ifCfg is empty)
     * and /proc/net/dev in that order, building a fresh map that is merged into sysCpuMemInfo at
     * the end. Returns the pid-to-row map combining the memory-sorted and CPU-sorted top listings,
     * for getTopPs.
     */
    Map<String, List<String>> getCpuMem() throws IOException {
        Map<String, Object> cpuMem = new HashMap<String, Object>();
        String outLine = null;

        if (LogUtils.debugEnabled()) {
            LogUtils.debug("exec:/usr/bin/free");
        }
        wr.write("/usr/bin/free");
        wr.write(endCmd);
        wr.flush();

        while ((outLine = br.readLine()) != null) {
            if (outLine.endsWith("==end==")) {
                break;
            }
            outLine = outLine.trim();
            if (outLine.startsWith("Mem:")) {
                try {
                    outLine = outLine.trim().substring(4).trim();
                    // Collapsing runs of spaces lets split(" ") give one column per field, e.g.
                    // "16000   8000  2000" becomes ["16000", "8000", "2000"].
                    while (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ");
                    }
                    Map<String, Object> mem = new HashMap<>();
                    cpuMem.put("mem", mem);
                    String[] cols = outLine.split(" ");
                    // Bounded by both arrays, so output with fewer columns just leaves later keys
                    // absent.
                    for (int i = 0; i < sysResMemCols.length && i < cols.length; i++) {
                        mem.put(sysResMemCols[i], cols[i]);
                    }
                } catch (Throwable e) {

                }
            } else if (outLine.startsWith("Swap:")) {
                try {
                    outLine = outLine.trim().substring(5).trim();
                    while (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ");
                    }
                    Map<String, Object> mem = new HashMap<String, Object>();
                    cpuMem.put("swap", mem);
                    String[] cols = outLine.split(" ");
                    for (int i = 0; i < sysResSwapCols.length && i < cols.length; i++) {
                        mem.put(sysResSwapCols[i], cols[i]);
                    }
                } catch (Throwable e) {

                }
            }
        }

        // Both listings are cut with head to the header lines plus roughly 20 processes; the CPU
        // listing also drops lines containing "top" or the "0.0  0.0" CPU/memory pair.
        String topMem20 = " top -bc -n 1 -o %MEM -w 128 |head -27 ";
        String topCpu20 = " top -bc -n 1 -o %CPU -w 128 |head -28 |grep -v top|grep -v \"0.0  0.0\"";

        if (LogUtils.debugEnabled()) {
            LogUtils.debug("exec:" + topMem20);
        }
        wr.write(topMem20);
        wr.write(endCmd);
        wr.flush();
        // Only this first parse passes true, so the "top", "tasks" and "cpu" header maps come from
        // the memory-sorted run.
        Map<String, List<String>> topMmemPs = parseTopPs(cpuMem, br, true);

        if (LogUtils.debugEnabled()) {
            LogUtils.debug("exec:" + topCpu20);
        }
        wr.write(topCpu20);
        wr.write(endCmd);
        wr.flush();
        Map<String, List<String>> topCpuPs = parseTopPs(cpuMem, br, false);

        // 合并两个一样的数据
        for (String mkey : topMmemPs.keySet()) {
            // A pid listed in both outputs keeps the row from the CPU-sorted listing; memory-only
            // processes are added.
            if (!topCpuPs.containsKey(mkey)) {
                topCpuPs.put(mkey, topMmemPs.get(mkey));
            }
        }

        Map<String, Object> top = (Map<String, Object>) cpuMem.get("top");
        // cpuMem is new on every call, so the detected core count and model are attached to each
        // cycle's top map.
        if (!top.containsKey("cpuCore")) {
            top.put("cpuCore", cpuCores);
            top.put("cpuType", cpuType);
        }

        // system resources
        String socketStat = "cat /proc/net/sockstat";
        if (LogUtils.debugEnabled()) {
            LogUtils.debug("exec:" + socketStat);
        }
        wr.write(socketStat);
        wr.write(endCmd);
        wr.flush();
        outLine = null;
        Map<String, Object> sockStat = new HashMap<>();
        while ((outLine = br.readLine()) != null) {
            if (outLine.endsWith("==end==")) {
                break;
            }
            outLine = outLine.trim();
            if (outLine.isEmpty()) {
                continue;
            }
            if (outLine.startsWith("sockets:")) {
                sockStat.put("sockets",
                        Convert.toLong(
                                outLine.substring("sockets:".length()).trim().replace("used", "").trim(),
                                0L));
            } else if (outLine.startsWith("TCP:")) {
                outLine = outLine.substring(5).trim();
                if (outLine.startsWith("inuse")) {
                    outLine = outLine.substring(5).trim();
                    sockStat.put("tcp_inuse",
                            Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                    outLine = outLine.substring(outLine.indexOf(" ")).trim();
                }
                if (outLine.startsWith("orphan")) {
                    outLine = outLine.substring(6).trim();
                    sockStat.put("tcp_orphan",
                            Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                    outLine = outLine.substring(outLine.indexOf(" ")).trim();
                }

                if (outLine.startsWith("tw")) {
                    outLine = outLine.substring(2).trim();
                    sockStat.put("tcp_tw", Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                    outLine = outLine.substring(outLine.indexOf(" ")).trim();
                }
                if (outLine.startsWith("alloc")) {
                    outLine = outLine.substring(5).trim();
                    sockStat.put("tcp_alloc",
                            Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                    outLine = outLine.substring(outLine.indexOf(" ")).trim();
                }
                if (outLine.startsWith("mem")) {
                    // The appended space gives the last value a terminating space for indexOf,
                    // e.g. "2" becomes "2 " and parses as 2.
                    outLine = outLine.substring(3).trim() + " ";
                    sockStat.put("tcp_mem", Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                }
            } else if (outLine.startsWith("UDP:")) {
                outLine = outLine.substring(5).trim();
                if (outLine.startsWith("inuse")) {
                    outLine = outLine.substring(5).trim();
                    sockStat.put("udp_inuse",
                            Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                    outLine = outLine.substring(outLine.indexOf(" ")).trim();
                }
                if (outLine.startsWith("mem")) {
                    outLine = outLine.substring(3).trim() + " ";
                    sockStat.put("udp_mem", Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                }
            } else if (outLine.startsWith("UDPLITE:")) {
                outLine = outLine.substring(8).trim();
                if (outLine.startsWith("inuse")) {
                    outLine = outLine.substring(5).trim() + " ";
                    sockStat.put("udp_lite", Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                }
            } else if (outLine.startsWith("RAW:")) {
                outLine = outLine.substring(5).trim();
                if (outLine.startsWith("inuse")) {
                    outLine = outLine.substring(5).trim() + " ";
                    sockStat.put("raw", Convert.toInt(outLine.substring(0, outLine.indexOf(" ")), 0));
                }
            }
        }
        cpuMem.put("sockstat", sockStat);

        // ifCfg is static, so the listing of interfaces with an ifcfg file runs once per JVM
        // unless it found none, in which case it repeats every cycle.
        if (ifCfg.isEmpty()) {
            String ifcfg = "ls /etc/sysconfig/network-scripts/ifcfg-*"
                    + "|sed -e \"s|.*ifcfg-||\"";
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + ifcfg);
            }
            wr.write(ifcfg);
            wr.write(endCmd);
            wr.flush();
            outLine = null;
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }
                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }
                ifCfg.put(outLine, true);
            }
        }

        String netDevCmd = "cat /proc/net/dev";
        if (LogUtils.debugEnabled()) {
            LogUtils.debug("exec:" + netDevCmd);
        }
        wr.write(netDevCmd);
        wr.write(endCmd);
        wr.flush();
        outLine = null;
        Map<String, Map<String, Object>> netDev = new HashMap<>();
        // Read before the putAll below, so this is the previous cycle's interface data, the base
        // for the byte rates.
        Map<String, Map<String, Object>> lnetDev = (Map<String, Map<String, Object>>) sysCpuMemInfo
                .get("netdev");

        while ((outLine = br.readLine()) != null) {
            if (outLine.endsWith("==end==")) {
                break;
            }
            outLine = outLine.trim();
            if (outLine.isEmpty()) {
                continue;
            }
            if (outLine.indexOf(":") == -1) {
                continue;
            }
            // Lines containing "|" are the two header lines of /proc/net/dev.
            if (outLine.indexOf("|") > 0) {
                continue;
            }
            while (outLine.indexOf("  ") > 0) {
                outLine = outLine.replaceAll("  ", " ");
            }
            // Inter-| Receive | Transmit
            // face |bytes packets errs drop fifo frame compressed multicast|bytes packets errs drop
            // fifo colls carrier compressed
            // eno1: 812123555322 1106298537 0 1255257 0 7287207 0 1826422 20285567486 94492712 0 0 0 0 0
            // 0

            // 几处0值不考虑
            if (outLine.indexOf("0 0 0 0 0 0 0 0 0 0 0 0 0 0") > 0) {
                continue;
            }

            // After the colon, counter positions used are 0 receive bytes, 1 receive packets, 2
            // receive errors, 7 multicast, 8 transmit bytes, 9 transmit packets and 10 transmit
            // errors, the last stored as the raw string.
            String ifName = outLine.substring(0, outLine.indexOf(":"));
            Map<String, Object> ifData = new HashMap<String, Object>();
            netDev.put(ifName, ifData);
            outLine = outLine.substring(ifName.length() + 1).trim(); // 去掉开头的":"
            String[] idxs = outLine.split(" ");
            long receivebytes = Convert.toLong(idxs[0], 0L);
            long receivepackets = Convert.toLong(idxs[1], 0L);
            ifData.put("receivebytes", receivebytes);
            ifData.put("receivepackets", receivepackets);
            ifData.put("receiveerrs", Convert.toLong(idxs[2], 0L));
            ifData.put("receivemulticast", Convert.toLong(idxs[7], 0L));
            long transmitbytes = Convert.toLong(idxs[8], 0L);
            long transmitpackets = Convert.toLong(idxs[9], 0L);
            ifData.put("transmitbytes", transmitbytes);
            ifData.put("transmitpackets", transmitpackets);
            ifData.put("transmiterrs", idxs[10]);
            // True when the interface name appeared in the ifcfg listing.
            ifData.put("isifcfg", ifCfg.containsKey(ifName));
            Map<String, Object> lifData = null;

            if (lnetDev != null && lnetDev.containsKey(ifName)) {
                lifData = lnetDev.get(ifName);
            }
            if (lifData != null) {
                long lreceivebytes = Convert.toLong(lifData.get("receivebytes"), receivebytes);
                // sysInfoRefrashTime still holds the previous cycle's activeTime because run
                // updates it only after this method returns; e.g. 5,000,000 more bytes over ts =
                // 5000 ms gives 5,000,000 / 5000 * 1000 = 1,000,000 bytes per second.
                double ts = this.activeTime - sysInfoRefrashTime;
                long recbytesrate = (long) (((receivebytes - lreceivebytes) / ts) * 1000);
                ifData.put("recbytesrate", recbytesrate);
                long ltransmitbytes = Convert.toLong(lifData.get("transmitbytes"), transmitbytes);
                long transbytesrate = (long) (((transmitbytes - ltransmitbytes) / ts) * 1000);
                ifData.put("transbytesrate", transbytesrate);

            } else {
                // An interface seen for the first time has no base, so both rates start at 0.
                ifData.put("recbytesrate", 0L);
                ifData.put("transbytesrate", 0L);
            }
        }
        // When no interface line parsed, the previous netdev entry stays in sysCpuMemInfo instead
        // of being removed.
        if (!netDev.isEmpty()) {
            cpuMem.put("netdev", netDev);
        }
        // putAll replaces only the keys produced this cycle; keys missing this time keep their
        // older values.
        synchronized (sysCpuMemInfo) {
            sysCpuMemInfo.putAll(cpuMem);
        }

        return topCpuPs;
    }

    static Map<String, Boolean> ifCfg = new HashMap<String, Boolean>();
    /**
     * Shell process and its streams, created in run and shared by every collector; proc null means
     * the shell must be started on the next cycle.
     */
    Process proc = null;
    BufferedWriter wr = null;
    BufferedReader br = null;

    /**
     * Overwrites columns 0 to 8 of each row with ps output, then, when appResourceLevel is above
     * 1, appends fd counts, network values, a memlimit placeholder and nine disk I/O values, 20
     * columns in all. The rows are sorted by %CPU and swapped into topPs under its lock; the
     * elapsed time of the whole cycle is logged at a level chosen by duration.
     */
    void getTopPs(Map<String, List<String>> topCpuPs)
            throws IOException {

        try {
            final List<List<String>> topPsList = new ArrayList<List<String>>();
            String pidPs = "ps -p " + StringUtils.join(topCpuPs.keySet(), ",")
                    + " -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd |grep -v CPU  ";
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + pidPs);
            }
            wr.write(pidPs);
            wr.write(endCmd);
            wr.flush();
            String outLine = null;

            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }
                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }

                while (true) {
                    if (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ").trim();
                    } else {
                        break;
                    }
                }
                // For "123 1.5 2.0 1000 250 800 00:01:02 10:00 java -jar app" the first eight
                // tokens sum to len 40 (each length plus one), so substring(40) keeps the full
                // command "java -jar app" with its own spaces.
                String[] pidUnxs = outLine.split(" ");

                // The pid column matches a key from getCpuMem, so ps columns land in that
                // process's existing row.
                List<String> pidRes = topCpuPs.get(pidUnxs[0]);
                int len = 0;
                for (int i = 0; i < 8; i++) {
                    len += pidUnxs[i].length() + 1;
                    pidRes.set(i, pidUnxs[i].trim());
                }
                String cmd = outLine.substring(len).trim();
                pidRes.set(8, cmd);

            }
            for (String subPid : topCpuPs.keySet()) {
                List<String> pidRes = topCpuPs.get(subPid);
                if (pidRes == null) {
                    continue;
                }
                if (appResourceLevel > 1) {
                    // Writes no end marker; the shell prints only the exit status, so exactly one
                    // line is read. A non-zero or unreadable status means the process is gone and
                    // its row keeps just the 11 top/ps columns.
                    String command = "ls /proc/" + subPid + " >/dev/null 2>&1 \n echo $? \n ";
                    if (LogUtils.debugEnabled()) {
                        LogUtils.debug("exec:" + command);
                    }
                    wr.write(command);
                    wr.flush();
                    outLine = br.readLine();

                    int ret = Convert.toInt(outLine, 1);
                    if (ret != 0) {
                        continue;
                    }

                    // Resolves each descriptor's link target and reduces it to a category: text
                    // after ":" is dropped (socket, pipe, anon_inode), "/dev/" is stripped, other
                    // absolute paths become "fs", and urandom becomes random; awk then prints each
                    // category with its count.
                    command = "ls -l /proc/" + subPid + "/fd 2>&1 |grep -v total|sed -e 's|.*->||' -e 's|:.*||' " +
                            "-e 's|/dev/||' " +
                            " -e 's|/\\w*/.*|fs|' -e 's|urandom|random|'" +
                            " | awk '// {++S[$NF]} END {for(a in S) print a, S[a]}'|grep -v \"^0\"";

                    if (LogUtils.debugEnabled()) {
                        LogUtils.debug("exec:" + command);
                    }
                    wr.write(command);

                    wr.write(endCmd);
                    wr.flush();
                    HashMap<String, String> fdHands = new HashMap<String, String>();
                    int allhandler = 0;
                    while ((outLine = br.readLine()) != null) {
                        if (outLine.endsWith("==end==")) {
                            break;
                        }
                        outLine = outLine.trim();
                        if (outLine.isEmpty()) {
                            continue;
                        }
                        String[] tmp = outLine.split(" ");
                        if (tmp.length >= 2) {
                            fdHands.put(tmp[0], tmp[1].trim());
                            // The total counts every category, including ones such as null that
                            // have no fd_* column of their own.
                            allhandler += Convert.toInt(tmp[1], 0);
                        }
                    }
                    // Appends fd_fs, fd_anon_inode, fd_pipe, fd_random and fd_socket at indexes 11
                    // to 15, "0" where a category was absent, then the total at index 16.
                    for (String handerName : fdHandlers) {
                        handerName = fdHands.get(handerName);
                        if (handerName != null && !handerName.isEmpty()) {
                            pidRes.add(handerName);
                        } else {
                            pidRes.add("0");
                        }
                    }
                    pidRes.add(allhandler + "");

                    List<String[]> pidnet = null;
                    synchronized (netpcap) {
                        pidnet = this.netpcap.get(subPid);
                    }

                    String[] pidn = null;
                    if (pidnet != null) {
                        // Entries with fewer than seven fields are treated as no data. Field 6 is
                        // in seconds; when it differs from activeTime by more than 10 s, fields 1
                        // and 2 are kept and fields 3 and 4 are reported as "0".
                        pidn = pidnet.get(0);
                        if (pidn.length >= 7) {
                            long ntime = Convert.toLong(pidn[6], 0L) * 1000;
                            if (Math.abs(this.activeTime - ntime) > 10000) {
                                String[] origPidn = pidn;
                                pidn = new String[6];
                                for (int i = 1; i < 5; i++) {
                                    pidn[i] = origPidn[i];
                                }
                                pidn[3] = "0";
                                pidn[4] = "0";
                            }
                        } else {
                            pidn = null;
                        }
                    }
                    if (pidn != null) {
                        // Fields 1 to 4 fill netain, netaout, netin and netout at indexes 17 to
                        // 20, or "0" each when there is no usable entry.
                        for (int i = 1; i < 5; i++) {
                            pidRes.add(pidn[i]);
                        }
                    } else {
                        for (int i = 1; i < 5; i++) {
                            pidRes.add("0");
                        }
                    }
                    // memlimit column, index 21.
                    pidRes.add("0");

                    List<Long> diskrw = DeployAppsZkTracker.getProcessDiskIO(subPid, wr, br);
                    // Disk values are placed in the order of the last nine names of
                    // psTopStatusFields: list positions 1, 2, 8, 9, then 3 to 7.
                    pidRes.add(diskrw.get(1) + "");
                    pidRes.add(diskrw.get(2) + "");
                    pidRes.add(diskrw.get(8) + "");
                    pidRes.add(diskrw.get(9) + "");

                    pidRes.add(diskrw.get(3) + "");
                    pidRes.add(diskrw.get(4) + "");
                    pidRes.add(diskrw.get(5) + "");
                    pidRes.add(diskrw.get(6) + "");
                    pidRes.add(diskrw.get(7) + "");

                } else {
                    // 20 placeholders keep each row at the 31 columns named by psTopStatusFields
                    // when the detailed columns are off.
                    for (int i = 0; i < 20; i++) {
                        pidRes.add("-");
                    }
                }
            }
            for (String subPid : topCpuPs.keySet()) {
                topPsList.add(topCpuPs.get(subPid));
            }
            Object[] sortedPs = topPsList.toArray();

            try {
                // If sorting throws IllegalArgumentException the array is published in whatever
                // order it holds at that point.
                Arrays.sort(sortedPs, PsListCom);
            } catch (IllegalArgumentException e) {

            }
            synchronized (topPs) {
                // Clearing and refilling under the lock keeps getSysInfoData from copying a
                // half-built list.
                topPs.clear();
                for (Object subPs : sortedPs) {
                    topPs.add((List<String>) subPs);
                }
            }

        } catch (Throwable e) {
            LogUtils.warn("sysmonitor Throwable", e);
        } finally {
            // activeTime was set to cycle start + 500, so adding 500 gives the time since the
            // cycle began, covering every collector that ran before this one.
            long ustime = System.currentTimeMillis() - activeTime + 500;
            if (ustime > 5000) {
                LogUtils.warn("getSystemResources useTime:" + ustime + "ms");
            } else if (ustime > 2000) {
                LogUtils.info("getSystemResources useTime:" + ustime + "ms");
            } else {
                LogUtils.debug("getSystemResources useTime:" + ustime + "ms");
            }
        }
    }

    /**
     * The -e newline puts the marker on its own line; read loops stop at any line ending in
     * "==end==".
     */
    final static String endCmd = "; echo -e '\\n==end==' \n ";
    final static String exitShell = "exit $?\n  exit $?\n exit $?\n";


    /**
     * Characters of the netpcap log already consumed, counted as each line's length plus one for
     * its line ending.
     */
    int netpcapLogPos = 0;

    /**
     * Reads only the new lines of the netpcap log and parses just the last one: it is split at "|"
     * into process entries, each entry keeps only the comma fields of its text before the first
     * ";", and the first field is the pid key. A missing file or no new lines leaves netpcap
     * unchanged.
     */
    void getProcessNet() {
        try {
            String logFilePath = DaemonMaster.master.deployExec.clusterConfig.appInstallLogsPath + "/netpcap/netpcap.log";
            File logFile = new File(logFilePath);
            if (logFile.exists()) {
                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("read " + logFile.getCanonicalPath());
                }
                BufferedReader br = null;
                // Retries every 100 ms until the file opens.
                while (br == null) {
                    try {
                        br = new BufferedReader(new FileReader(logFile));
                    } catch (FileNotFoundException ex) {
                        ToolUtil.sleep(100);
                    }
                }
                String line = null;
                String laLine = null;
                // A file shorter than the saved position has been truncated or replaced, so
                // reading restarts from the beginning.
                if (netpcapLogPos > 0 && logFile.length() < netpcapLogPos) {
                    netpcapLogPos = 0;
                }
                // Both branches read to the end of the file to find the last line and advance the
                // position; only the second skips the part already read.
                if (netpcapLogPos == 0) {
                    while ((line = br.readLine()) != null) {
                        laLine = line;
                        netpcapLogPos += line.length() + 1;
                    }
                } else {
                    br.skip(netpcapLogPos);
                    while ((line = br.readLine()) != null) {
                        laLine = line;
                        netpcapLogPos += line.length() + 1;
                    }
                }
                ToolUtil.close(br);
                if (laLine == null) {
                    return;
                }
                String[] proNets = laLine.split("\\|");
                Map<String, List<String[]>> netpcap = new HashMap<>();
                for (String pronet : proNets) {
                    String[] proPorts = pronet.split(";");
                    List<String[]> proNetDetail = new ArrayList<>();
                    if (proPorts.length != 0) {
                        String firstPort = proPorts[0];
                        proNetDetail.add(firstPort.split(","));
                    }
                    netpcap.put(proPorts[0].split(",")[0], proNetDetail);
                }

                // Replaced under the same lock that getTopPs uses to read entries.
                synchronized (this.netpcap) {
                    this.netpcap.clear();
                    this.netpcap.putAll(netpcap);
                }
            }

        } catch (Exception e) {
            LogUtils.warn("read process net flow", e);
        }

    }

    /**
     * Runs cat /proc/diskstats, lsblk and df in that order on the shared shell and stores each
     * result in diskRes through parseDiskstats; any failure is logged and later commands are
     * skipped.
     */
    void getDiskRes() throws IOException {
        long nowTime = System.currentTimeMillis();
        try {
            // disk status
            String outLine = null;

            List<String> diskstatsStr = new ArrayList<String>();
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + "cat /proc/diskstats");
            }
            wr.write("cat /proc/diskstats");
            wr.write(endCmd);
            wr.flush();
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }
                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }
                // Drops devices whose counters after the name are all zero.
                if (outLine.indexOf("0 0 0 0 0 0 0 0 0 0 0") > 0) {
                    continue;
                }
                while (true) {
                    if (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ");
                    } else {
                        break;
                    }
                }
                diskstatsStr.add(outLine);
            }

            parseDiskstats("diskstats", diskstatsStr);

            List<String> lsblkStr = new ArrayList<String>();
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + "/usr/bin/lsblk|grep -v dm|grep -v loop");
            }
            wr.write("/usr/bin/lsblk|grep -v dm|grep -v loop");
            wr.write(endCmd);
            wr.flush();
            outLine = null;
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }

                // Leading indentation is kept as underscores so that, after spaces are collapsed
                // and the line is split, the tree prefix stays attached to the device name.
                String colSpace = outLine.substring(0, outLine.indexOf(outLine.trim()));
                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }

                while (true) {
                    if (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ");
                    } else {
                        break;
                    }
                }
                lsblkStr.add(colSpace.replaceAll(" ", "_") + outLine);
            }

            // The first line is the lsblk column header; the df header is removed the same way
            // below.
            lsblkStr.remove(0);
            parseDiskstats("diskblk", lsblkStr);

            List<String> dfStr = new ArrayList<>();
            wr.write("df -PTk");
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + "df -PTk");
            }
            wr.write(endCmd);
            wr.flush();
            outLine = null;
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }

                outLine = outLine.trim();
                // tmpfs and devtmpfs mounts are skipped.
                if (outLine.isEmpty() || outLine.startsWith("tmpfs") || outLine.startsWith("devtmpfs")) {
                    continue;
                }
                outLine = outLine.replaceAll("  ", " ");
                while (true) {
                    if (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ");
                    } else {
                        break;
                    }
                }
                dfStr.add(outLine);
            }
            dfStr.remove(0);
            parseDiskstats("diskdf", dfStr);

        } catch (Throwable e) {
            LogUtils.warn("sysmonitor", e);
        } finally {
            long ustime = System.currentTimeMillis() - nowTime;
            if (ustime > 5000) {
                LogUtils.warn("getDiskRes useTime:" + ustime + "ms");
            } else if (ustime > 2000) {
                LogUtils.info("getDiskRes useTime:" + ustime + "ms");
            } else {
                LogUtils.debug("getDiskRes useTime:" + ustime + "ms");
            }
        }
    }

    static String[] diskstatsFields = "major,minor,device,readsCompleted,readsMerged,readSectors,readTime,writesCompleted,writesMerged,writeSectors,writeTime,curios,iosTime,iosWeightedTime"
            .split(",");

    static String[] diskBlkFields = "NAME,MAJ_MIN,RM,SIZE,RO,TYPE,MOUNTPOINT,orderid".split(",");

    static String[] diskDfFields = "fs,type,total,used,available,capacity,mountPath".split(",");

    /**
     * Turns collapsed, space-separated lines into rows: diskstats keeps major, minor and device as
     * strings and parses the remaining counters as longs while skipping dm- devices; diskblk keeps
     * strings, adds "" when MOUNTPOINT is missing and appends the row index as orderid; diskdf
     * parses total, used and available as longs. The finished list replaces diskRes's entry for
     * diskType under its lock.
     */
    private void parseDiskstats(String diskType, List<String> diskstatsStr) {
        List<List<Object>> diskstats = new ArrayList<>();
        int rowIndex = 0;
        for (String disk : diskstatsStr) {
            List<Object> row = new ArrayList<>();
            // Joins nested tree-drawing prefixes with "_" so they are not split into separate
            // columns.
            String[] val = disk.replaceAll("│ ├", "│_├").replaceAll("│ └", "│_└").split(" ");

            if (diskType.equals("diskstats")) {
                if (val[2].startsWith("dm-")) {
                    continue;
                }
                row.add(val[0]);
                row.add(val[1]);
                row.add(val[2]);
                for (int i = 3; i < val.length; i++) {
                    row.add(Convert.toLong(val[i], 0L));
                }
            } else if (diskType.equals("diskblk")) {
                for (int i = 0; i < val.length; i++) {
                    row.add(val[i]);
                }
                // A line like "sda 8:0 0 100G 0 disk" has 6 values, fewer than 7, so an empty
                // MOUNTPOINT is added before orderid.
                if (val.length < (diskBlkFields.length - 1)) {
                    row.add("");
                }
                row.add(rowIndex++);
            } else if (diskType.equals("diskdf")) {
                for (int i = 0; i < val.length; i++) {
                    row.add(val[i]);
                }
                row.set(2, Convert.toLong(val[2], 0L));
                row.set(3, Convert.toLong(val[3], 0L));
                row.set(4, Convert.toLong(val[4], 0L));
            }
            diskstats.add(row);
        }
        synchronized (diskRes) {
            diskRes.put(diskType, diskstats);
        }
    }

    static String[] dstatFields = "usr,sys,idl,wai,hiq,siq,read,writ,recv,send,in,out,int,csw".split(",");

    /**
     * Reads CSV lines that a background dstat process writes to ${LOGS_BASE}/dstat.log once per
     * second. The first call kills any dstat writing that log and starts a new one; each call
     * tails the lines written since the last refresh. Every 300th call after the tenth, the log is
     * cut to its last 100 lines and dstat is restarted. Parsed rows go into the dstats window and
     * the last line also updates the cpu values in sysCpuMemInfo.
     */
    void getDstats() throws IOException {
        String outLine = null;
        String dstatLogFile = null;
        List<String> dstat = new ArrayList<>();
        dstatTimes++;
        boolean fisrtRunDstat = false;
        List<List<Object>> newDstats = new ArrayList<>();
        if (dstat.isEmpty()) {
            String command = "";
            // True when dstatTimes is a multiple of 300, 0 included; the restart below also
            // requires dstatTimes above 10, so it happens at 300, 600 and so on.
            if (dstatTimes % 300 == 0) {
                fisrtRunDstat = true;
            }
            if (dstatTimes == 0) {
                command = "ps -ef|grep \"/usr/bin/dstat\"|grep \"${LOGS_BASE}/dstat.log\"|awk '{print $2}'|xargs kill -9 \n";

                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("exec:" + command);
                }
                wr.write(command);
                command = "nohup /usr/bin/dstat -cdngy --noheaders  --bits   --output ${LOGS_BASE}/dstat.log 1 >/dev/null 2>&1 & \n";
                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("exec:" + command);
                }
                wr.write(command);

                wr.flush();
                // Gives the new dstat process a second to write its first line before the log is
                // tailed.
                ToolUtil.sleep(1000);
            }

            // One line per elapsed second, rounded: 5200 ms since the last refresh gives (5200 +
            // 500) / 1000 = 5 lines; the first call, 60 s after the initial refresh time, is
            // capped at 30.
            int newSize = (int) ((this.activeTime - this.dstatRefrashTime + 500) / 1000);
            if (newSize > 30) {
                newSize = 30;
            }
            command = "tail -n " + newSize + " ${LOGS_BASE}/dstat.log 2> /dev/null ";
            if (LogUtils.debugEnabled()) {
                LogUtils.debug("exec:" + command);
            }
            wr.write(command);

            wr.write(endCmd);
            wr.flush();
            while ((outLine = br.readLine()) != null) {
                if (outLine.endsWith("==end==")) {
                    break;
                }

                outLine = outLine.trim();
                if (outLine.isEmpty()) {
                    continue;
                }

                dstat.add(outLine);
            }

            if (dstatTimes > 10 && fisrtRunDstat) {
                command = "tail -n 100 ${LOGS_BASE}/dstat.log > ${LOGS_BASE}/dstat.log.tmp; cat ${LOGS_BASE}/dstat.log.tmp > ${LOGS_BASE}/dstat.log; rm -rf ${LOGS_BASE}/dstat.log.tmp \n";
                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("exec:" + command);
                }
                wr.write(command);
                wr.flush();
                command = "ps -ef|grep \"/usr/bin/dstat\"|grep \"${LOGS_BASE}/dstat.log\"|awk '{print $2}'|xargs kill -9 \n";
                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("exec:" + command);
                }
                wr.write(command);
                command = "nohup /usr/bin/dstat -cdngy --noheaders  --bits   --output ${LOGS_BASE}/dstat.log 1 >/dev/null 2>&1 & \n";
                if (LogUtils.debugEnabled()) {
                    LogUtils.debug("exec:" + command);
                }
                wr.write(command);
                wr.flush();
                fisrtRunDstat = false;
            }

        }

        String[] cols = null;

        for (String dstatLine : dstat) {
            String[] tmp = dstatLine.split(",");
            // Lines with fewer than 14 columns are skipped.
            if (tmp.length < 14) {
                continue;
            }
            cols = tmp;
            List<Object> row = new ArrayList<Object>();
            boolean expData = false;
            // The first six columns are CPU percentages kept as doubles; the other eight are whole
            // counts, and any count above 1073741824000 discards the whole row.
            for (int i = 0; i < 14; i++) {
                if (i < 6) {
                    row.add(Convert.toDouble(cols[i], 0.0));
                } else {
                    long value = (long) Convert.toDouble(cols[i], 0.0);
                    if (value > 1073741824000L) {
                        expData = true;
                        break;
                    } else {
                        row.add(value);
                    }
                }
            }
            if (!expData) {
                newDstats.add(row);
            }
        }
        // With more than one line read and a last valid line of exactly 14 columns, its usr, sys,
        // idl, wai, hiq and siq strings replace top's values for us, sy, id, wa, hi and si.
        if (cols != null && dstat.size() > 1 && cols.length == 14) {
            Map<String, Object> cpu = (Map<String, Object>) sysCpuMemInfo.get("cpu");
            if (cpu != null) {
                cpu.put("us", cols[0]);
                cpu.put("sy", cols[1]);
                cpu.put("id", cols[2]);
                cpu.put("wa", cols[3]);
                cpu.put("hi", cols[4]);
                cpu.put("si", cols[5]);
            }
        }
        int nsize = newDstats.size();
        // Keeps the window at saveLine rows: with an interval of 10000 ms saveLine is 10, so 3 new
        // rows trim the old list to 7 before adding them; 12 new rows clear it and the last 10
        // remain.
        int saveLine = this.systemResourcesFlushInterval / 1000;
        synchronized (dstats) {
            if (nsize < saveLine) {
                while (dstats.size() > saveLine - nsize) {
                    dstats.remove(0);
                }
            } else {
                dstats.clear();
            }
            dstats.addAll(newDstats);
            while (dstats.size() > saveLine) {
                dstats.remove(0);
            }
        }
    }

    /**
     * For each requested type copies the shared data under its lock and adds its refresh time, raw
     * and formatted; unknown names are ignored. Reading sysInfo, topPs, disk or dstat records a
     * get time that keeps that collector running every cycle for the next 60 seconds.
     */
    public Map<String, Object> getSysInfoData(List<String> dataType) {
        Map<String, Object> res = new HashMap<String, Object>();
        for (String dt : dataType) {
            if (dt.equals("sysInfo")) {
                synchronized (sysCpuMemInfo) {
                    res.put("sysInfo", new HashMap<String, Object>(sysCpuMemInfo));
                }
                res.put("timeSysInfo", sysInfoRefrashTime);
                res.put("timeStrSysInfo", DateUtils.format(new Date(sysInfoRefrashTime)));
                sysInfoGetTime = System.currentTimeMillis();
            } else if (dt.equals("dstat")) {
                dstatGetTime = System.currentTimeMillis();
                // Returns only rows since the last refresh plus one: a request 3400 ms after the
                // dstat refresh gives 3 + 1 = 4 rows, the newest ones.
                long rows = (dstatGetTime - dstatRefrashTime) / 1000 + 1;
                synchronized (dstats) {
                    List<Object> dstat = new ArrayList<Object>(dstats);
                    while (dstat.size() > rows) {
                        dstat.remove(0);
                    }
                    res.put("dstat", new ArrayList<Object>(dstat));
                }
                res.put("timeDstat", dstatRefrashTime);
                res.put("timeStrDstats ", DateUtils.format(new Date(dstatRefrashTime)));
            } else if (dt.equals("topPs")) {
                synchronized (topPs) {
                    res.put("topPs", new ArrayList<List<String>>(topPs));
                }
                res.put("timeTopPs", topPsRefrashTime);
                res.put("timeStrTops   ", DateUtils.format(new Date(topPsRefrashTime)));

                topPsGetTime = System.currentTimeMillis();
            } else if (dt.equals("disk")) {
                synchronized (diskRes) {
                    res.put("disk", new HashMap<String, Object>(diskRes));
                }
                res.put("timeDisk", diskRefrashTime);
                res.put("timeStrDisk   ", DateUtils.format(new Date(diskRefrashTime)));
                diskGetTime = System.currentTimeMillis();
            }

        }
        return res;
    }

    /**
     * Get times start 60 s in the past so no collector counts as recently read; collectors then
     * run only on publish cycles until a caller asks for data.
     */
    long sysInfoGetTime = System.currentTimeMillis() - 60000;
    long dstatGetTime = System.currentTimeMillis() - 60000;
    long topPsGetTime = System.currentTimeMillis() - 60000;
    long diskGetTime = System.currentTimeMillis() - 60000;
    /**
     * Refresh times also start 60 s back, giving the first byte-rate and dstat tail calculations a
     * 60 s base.
     */
    long sysInfoRefrashTime = System.currentTimeMillis() - 60000;
    long dstatRefrashTime = System.currentTimeMillis() - 60000;
    long topPsRefrashTime = System.currentTimeMillis() - 60000;
    long diskRefrashTime = System.currentTimeMillis() - 60000;

    /**
     * Each cycle restarts the shell if needed, runs the due collectors in a fixed order, publishes
     * when the flush interval has passed, then sleeps toward the next cycle. A failure inside a
     * cycle closes and drops the shell so the next cycle starts a new one.
     */
    @Override
    public void run() {

        try {
            int realtimeInterval = SysConfig.getSystemResourceRealtimeInterval();
            while (!DaemonMaster.master.stopped && running) {
                try {
                    if (proc == null) {
                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug(" begin bash process");
                        }
                        // The returned array holds the process, its input writer and its output
                        // reader in that order.
                        Object[] stream = DeployExec.localExecCommand();
                        proc = (Process) stream[0];
                        wr = (BufferedWriter) stream[1];
                        br = (BufferedReader) stream[2];

                        DeployAppsZkTracker.setSubBashPid(wr, br, 0L);

                        // Returns at once after the first detection because cpuCores stays above
                        // 0.
                        getCpuCore();
                    }

                    this.activeTime = System.currentTimeMillis() + 500;
                    // Publishing runs when the flush interval has passed; each collector also runs
                    // in between while a caller has read its data within the last 60 seconds.
                    boolean systemRes = (this.activeTime - systemResourcesFlushTime) >= this.systemResourcesFlushInterval;
                    boolean _dstat = (this.activeTime - dstatGetTime) < 60000
                            || systemRes;
                    boolean _topPs = (this.activeTime - topPsGetTime) < 60000
                            || systemRes;
                    boolean _disk = (this.activeTime - diskGetTime) < 60000
                            || systemRes;
                    boolean _cpumem = (this.activeTime - sysInfoGetTime) < 60000
                            || systemRes;
                    Map<String, List<String>> topCpuPs = null;

                    if (LogUtils.debugEnabled()) {
                        LogUtils.debug("begin get netpcap");
                    }
                    // Runs every cycle before getTopPs, which reads netpcap for the network
                    // columns.
                    getProcessNet();

                    if (_cpumem) {
                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug("begin get cpu mem");
                        }
                        // Must run before getTopPs because it produces the pid map, and
                        // sysInfoRefrashTime is moved forward only after it so the byte rates use
                        // the previous cycle's time.
                        topCpuPs = getCpuMem();
                        sysInfoRefrashTime = this.activeTime;
                    }
                    if (_disk) {
                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug("begin get diskres");
                        }
                        getDiskRes();
                        diskRefrashTime = this.activeTime;
                    }
                    if (_dstat) {
                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug("begin get dstat");
                        }
                        getDstats();
                        // Updated after getDstats, which uses the previous value to size its tail.
                        dstatRefrashTime = this.activeTime;
                    }
                    // Process details are only gathered in a cycle where getCpuMem ran, since it
                    // supplies the rows.
                    if (topCpuPs != null && _topPs) {
                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug("begin get top ps");
                        }
                        getTopPs(topCpuPs);
                        topPsRefrashTime = this.activeTime;
                    }

                    if (systemRes) {
                        // On the first publish the host node's existing data is loaded so its
                        // history list continues; when the parent node is missing it is created
                        // and sysRes starts empty.
                        if (sysRes.isEmpty()) {
                            String systemStatusZkNode = ZkConstant.APP_STATUS
                                    + "/system";
                            if (JsonZkSerializer.exists(systemStatusZkNode) == false) {
                                try {
                                    JsonZkSerializer.createNode(systemStatusZkNode);
                                } catch (Throwable e) {
                                }
                            } else if (JsonZkSerializer.exists(appHostZkNode)) {
                                String systemHostRes = JsonZkSerializer
                                        .readData(appHostZkNode);
                                sysRes = JsonZkSerializer.deserialize(
                                        systemHostRes, Map.class, 2);
                            }
                        }

                        sysRes.put("time", this.activeTime);
                        sysRes.put("timeStr",
                                DateUtils.format(new Date(this.activeTime)));
                        sysRes.put("appType", "system");
                        HashMap<String, Object> state = new HashMap<>();
                        sysRes.put("State", state);
                        state.put("Status", "running");

                        HashMap<String, Object> resources = (HashMap<String, Object>) sysRes.get("Resources");
                        if (resources == null) {
                            resources = new HashMap<>();
                            sysRes.put("Resources", resources);
                        }
                        // Column name arrays are written on every publish so readers can map the
                        // positional rows below.
                        if (!resources.containsKey("fields")) {
                            // resInfo 字段标题
                            Map<String, Object> fields = new HashMap<>();
                            resources.put("fields", fields);
                            fields.put("dstat", dstatFields);
                            fields.put("topPs", psTopStatusFields);
                            fields.put("diskstats", diskstatsFields);
                            fields.put("diskblk", diskBlkFields);
                            fields.put("diskdf", diskDfFields);
                        } else {
                            Map<String, Object> fields = (Map<String, Object>) resources.get("fields");
                            fields.put("topPs", psTopStatusFields);
                            fields.put("dstat", dstatFields);

                            fields.put("diskstats", diskstatsFields);
                            fields.put("diskblk", diskBlkFields);
                            fields.put("diskdf", diskDfFields);
                        }

                        // Each publish appends one snapshot and drops the oldest beyond
                        // DeployAppResourcesZkTracker.resourceZkSize.
                        List<Object> resList = (List<Object>) resources.get("res");
                        if (resList == null) {
                            resList = new ArrayList<Object>();
                            resources.put("res", resList);
                        }
                        // res info
                        HashMap<String, Object> res = new HashMap<String, Object>();
                        resList.add(res);
                        while (resList.size() > DeployAppResourcesZkTracker.resourceZkSize) {
                            resList.remove(0);
                        }
                        res.put("time", this.activeTime);
                        // The copy gets the disk map added, so the disk data is published inside
                        // sysInfo while sysCpuMemInfo itself has no disk key.
                        Map<String, Object> sysCpuMem = new HashMap<String, Object>(
                                sysCpuMemInfo);
                        res.put("sysInfo", sysCpuMem);

                        res.put("topPs", new ArrayList<List<String>>(topPs));
                        sysCpuMem.put("disk", new HashMap<String, Object>(diskRes));

                        res.put("dstat", new ArrayList<List<Object>>(dstats));

                        if (LogUtils.debugEnabled()) {
                            LogUtils.debug("begin update to zk:" + appHostZkNode);
                        }
                        JsonZkSerializer.updateZkData(appHostZkNode, sysRes,
                                2);
                        // Set after the write, so the next interval counts from the end of this
                        // publish.
                        systemResourcesFlushTime = System.currentTimeMillis();

                    }
                } catch (Throwable e) {
                    // Closing the streams and setting proc to null makes the next cycle start a
                    // new shell.
                    LogUtils.warn("sysmonitor", e);
                    ToolUtil.close(br);
                    ToolUtil.close(wr);
                    if (proc != null) {
                        proc.destroy();
                    }
                    proc = null;
                    DeployAppsZkTracker.removeSubBashPid(null);
                } finally {
                    long nTime = System.currentTimeMillis();

                    // 期望在activeTime+realtimeInterval时间后进入下一个while循环 所以 -500是除去处理的耗时
                    long slTime = realtimeInterval - 500 + this.activeTime - nTime;
                    if (slTime > 0) {
                        ToolUtil.sleep(Math.abs(slTime));
                    }
                }
            }

        } catch (Throwable e) {
            LogUtils.error("start ResMonitorThread failed", e);
        } finally {
            // Runs when the loop ends or fails to start, releasing the shell and its streams.
            ToolUtil.close(br);
            ToolUtil.close(wr);
            if (proc != null) {
                proc.destroy();
            }
            DeployAppsZkTracker.removeSubBashPid(null);
        }
    }

    @Override
    public void stop() {
        running = false;
        super.stop();
    }

    /**
     * Turns top output into rows keyed by pid; header lines before the "PID " line go to
     * parseTopHead only when parseTopHead is true. Columns 0, 9 and 8 of top give pid, pmem and
     * pcpu, and column 6 gives shr, converted to KiB when it has an m or g suffix: "1.5m" becomes
     * 1536 and "2g" becomes 2097152.
     */
    Map<String, List<String>> parseTopPs(Map<String, Object> cpuMem, BufferedReader br, boolean parseTopHead) throws IOException {
        String outLine;
        boolean startPs = false;

        Map<String, List<String>> res = new HashMap<String, List<String>>();
        while ((outLine = br.readLine()) != null) {
            if (outLine.endsWith("==end==")) {
                break;
            }
            outLine = outLine.trim();
            if (outLine.isEmpty()) {
                continue;
            }
            if (outLine.startsWith("PID ")) {
                startPs = true;
            } else if (startPs) {
                String pidResTmp = outLine.replaceAll("  ", " ");
                while (pidResTmp.indexOf("  ") > 0) {
                    pidResTmp = pidResTmp.replaceAll("  ", " ");
                }
                String[] pidUnxs = pidResTmp.split(" ");
                List<String> pidRes = new ArrayList<>(nullPs);
                pidRes.set(0, pidUnxs[0]);
                pidRes.set(2, pidUnxs[9]); // mem
                pidRes.set(9, pidUnxs[8]); // cpu

                String shrMem = pidUnxs[6].trim();

                if (shrMem.endsWith("m") || shrMem.endsWith("M")) {
                    shrMem = (int) (Convert.toDouble(shrMem.replaceAll("(?i)m", ""), 0.0) * 1024) + "";
                } else if (shrMem.endsWith("g") || shrMem.endsWith("G")) {
                    shrMem = (int) (Convert.toDouble(shrMem.replaceAll("(?i)g", ""), 0.0) * 1024 * 1024) + "";
                }
                pidRes.set(10, shrMem);
                res.put(pidUnxs[0], pidRes);
            } else if (parseTopHead) {
                parseTopHead(cpuMem, outLine);
            }
        }
        return res;
    }

}
