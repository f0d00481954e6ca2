package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类用于获取后台轮询，获取后台服务的资源情况，
 */
public class DeployAppsZkTracker extends ZKeeperNodeTracker {

    int appResourceLevel = SysConfig.getAppResourcesLevel();
    boolean useDockerTop = false;
    public static ResMonitorThread resThread = null;

    //容器主进程对应的子进程缓存，key为 应用名.容器名
    static Map<String, AppPids> APPContainerPid = new HashMap<String, AppPids>();

    static class AppPids {
        int mpid;
        String subPids;
        long time;
    }

    @SuppressWarnings("unchecked")
    private void getDockerAppResources(
        AppRolePO appPO, Map<String, Object> res, Map<String, Object> appState) throws IOException {
        Map<String, Object> dockerPS = (Map<String, Object>) appState.get(appPO.appName + "PS");
        if (dockerPS == null || dockerPS.isEmpty()) return;
        Map<String, Integer> conPids = new HashMap<String, Integer>();
        for (String conName : dockerPS.keySet()) {
            Map<String, Object> con = (Map<String, Object>) dockerPS.get(conName);
            if (con != null && "running".equals(con.get("Status"))) {
                int rPid = Convert.toInt(con.get("Pid"), 0);
                conPids.put(conName, rPid);
            }
        }
        if (conPids.isEmpty()) return;
        long nowTime = System.currentTimeMillis();
        String endCmd = "; echo -e '\\n==end==' \n ";

        if (LogUtils.debugEnabled())
            LogUtils.debug(appPO.appName + " begin get resources ");
        Object[] stream = DeployExec.localExecCommand();
        Process proc = (Process) stream[0];
        BufferedWriter wr = (BufferedWriter) stream[1];
        BufferedReader br = (BufferedReader) stream[2];
        try {
            setSubBashPid(wr, br, 2 * 60 * 1000);

            String exitShell = "exit $?\n  exit $?\n exit $?\n ";
            String outLine = null;

            wr.flush();

            for (String conName : conPids.keySet()) {
                int pid = conPids.get(conName);
                String subPids = "," + pid + ",";
                if (appResourceLevel > 1 || useDockerTop) {
                    //获取子进程ID
                    String appConPidKey = appPO.appName + "." + conName;
                    AppPids appPids = APPContainerPid.get(appConPidKey);
                    boolean updatePids = true;
                    if (appPids != null && appPids.mpid == pid) {
                        if (System.currentTimeMillis() - appPids.time < 60 * 1000) {
                            subPids = appPids.subPids;
                            updatePids = false;
                        }
                    }
                    if (updatePids) {
                        String getSubPids = "pstree -p " + pid + " | sed -e \"s|{.*||\" | awk -F\\( '{print $NF}' | sed -e \"s|).*||\" |grep -v - ";
                        if (useDockerTop) {
                            getSubPids = "docker top " + conName + " |grep -v PID|awk '{print $2}'";
                        }
                        if (LogUtils.debugEnabled())
                            LogUtils.debug(appPO.appName + " get subpids " + getSubPids);
                        wr.write(getSubPids);
                        wr.write(endCmd);
                        wr.flush();
                        while ((outLine = br.readLine()) != null) {
                            if (outLine.endsWith("==end==")) {
                                break;
                            }
                            outLine = outLine.trim();
                            if (outLine.isEmpty()) continue;
                            subPids += (outLine.trim() + ",");
                        }
                        appPids = new AppPids();
                        appPids.mpid = pid;
                        appPids.subPids = subPids;
                        appPids.time = System.currentTimeMillis();
                        APPContainerPid.put(appConPidKey, appPids);
                    }
                }
                if (subPids.indexOf("," + pid + ",") == -1) {
                    subPids += "," + pid;
                    subPids = subPids.substring(1);
                } else {
                    subPids = subPids.substring(1, subPids.length() - 1);
                }
                String pidPs = "";
                if (appPO.appName.equals("mysql")) {
                    // mysqld_safe
                    pidPs = "ps -p " + subPids + " -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd|grep -v mysqld.sh " +
                        "|grep -v mysqld_safe |grep -v CPU  ";
                } else {
                    pidPs = "ps -p " + subPids + " -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd |grep -v CPU  ";
                }

                if (LogUtils.debugEnabled())
                    LogUtils.debug(appPO.appName + " get pids ps " + pidPs);
                wr.write(pidPs);
                wr.write(endCmd);
                wr.flush();
                Map<String, Object> dconres = new HashMap<String, Object>();
                res.put(conName, dconres);
                subPids = "";
                while ((outLine = br.readLine()) != null) {
                    if (outLine.endsWith("==end==")) {
                        break;
                    }
                    outLine = outLine.trim();
                    if (outLine.isEmpty()) continue;
                    // PID %CPU %MEM VSZ SZ RSS TIME STIME CMD
                    while (outLine.indexOf("  ") > 0) {
                        outLine = outLine.replaceAll("  ", " ").trim();
                    }

                    //1、先把前面的次数/大小的信息解析获取
                    String[] pidUnxs = outLine.split(" ");
                    List<String> pidRes = new ArrayList<String>();
                    int len = 0;
                    for (int i = 0; i < 8; i++) {
                        len += pidUnxs[i].length() + 1;
                        pidRes.add(pidUnxs[i].trim());
                    }
                    //2、后面的命令全部是cmd命令
                    String cmd = outLine.substring(len);
                    pidRes.add(cmd);
                    dconres.put(pidUnxs[0], pidRes);
                    subPids += ("," + pidUnxs[0]);
                }
                //3、获取每一个PID的的资源数据

                if (subPids.isEmpty()) continue;
                subPids = subPids.substring(1);
                String[] subPidArr = subPids.split(",");
                int getPidLen = 0;
                Map<String, Object> cpuMem = new HashMap<String, Object>();
                cpuMem.put("time", System.currentTimeMillis());
                while (getPidLen < subPidArr.length) {
                    subPids = StringUtils.join(subPidArr, ",", getPidLen, (getPidLen + 20 > subPidArr.length) ? subPidArr.length : getPidLen + 20);
                    getPidLen += 20;
                    String topPids = " top -bc -n 1 -p " + subPids;
                    if (LogUtils.debugEnabled())
                        LogUtils.debug(appPO.appName + " get pids top " + topPids);
                    wr.write(topPids);
                    wr.write(endCmd);
                    wr.flush();
                    boolean startPs = false;
                    while ((outLine = br.readLine()) != null) {
                        if (outLine.endsWith("==end==")) {
                            break;
                        }
                        outLine = outLine.trim();
                        if (outLine.trim().isEmpty()) {
                            continue;
                        }
                        if (outLine.startsWith("PID")) {
                            startPs = true;
                            continue;
                        }
                        if (startPs) {
                            //PID USER      PR  NI  VIRT  RES  SHR S  %CPU %MEM    TIME+  COMMAND
                            outLine = outLine.replaceAll("  ", " ");
                            while (outLine.indexOf("  ") > 0) {
                                outLine = outLine.replaceAll("  ", " ");
                            }
                            String[] pidUnxs = outLine.split(" ");
                            List<String> pidRes = (List<String>) dconres.get(pidUnxs[0]);
                            pidRes.add(pidUnxs[8]);//cpu
                            String shrMem = pidUnxs[6].trim();
                            if (shrMem.endsWith("m") || shrMem.endsWith("M")) {
                                shrMem = shrMem.substring(0, shrMem.length() - 1);
                                shrMem = (int) (Convert.toDouble(shrMem, 0) * 1024) + "";
                            } else if (shrMem.endsWith("g") || shrMem.endsWith("G")) {
                                shrMem = shrMem.substring(0, shrMem.length() - 1);
                                shrMem = (int) (Convert.toDouble(shrMem, 0) * 1024 * 1024) + "";
                            }
                            pidRes.add(shrMem);//SHR 共享内存

                        }
                    }
                }
                //4、获取每个PID的句柄、网络和磁盘IO
                for (String subPid : subPidArr) {
                    List<String> pidRes = (List<String>) dconres.get(subPid);
                    if (pidRes == null) continue;
                    if (appResourceLevel <= 1) {
                        for (int i = 0; i < 20; i++) {
                            pidRes.add("-");
                        }
                        continue;
                    }
                    String command = "ls /proc/" + subPid + " >/dev/null 2>&1 \n echo $? \n ";
                    if (LogUtils.debugEnabled())
                        LogUtils.debug(appPO.appName + " get pid ls " + command);
                    wr.write(command);
                    wr.flush();
                    outLine = br.readLine();
                    if (Convert.toInt(outLine, 1) == 0) {
                        command = "ls -l /proc/" + subPid + "/fd 2>&1 |grep -v total|sed -e 's|.*->||' -e 's|:.*||' " +
                            "-e 's|/dev/||'  -e 's|/\\w*/.*|fs|' -e 's|urandom|random|' | awk '// {++S[$NF]} END {for(a in S) print a, " +
                            "S[a]}'|grep -v \"^0\"";
                        if (LogUtils.debugEnabled())
                            LogUtils.debug(appPO.appName + " get pid ls " + command);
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
                            if (outLine.isEmpty()) continue;
                            String[] tmp = outLine.split(" ");
                            if (tmp.length >= 2) {
                                fdHands.put(tmp[0], tmp[1].trim());
                                allhandler += Convert.toInt(tmp[1], 0);
                            }
                        }
                        for (String handerName : ResMonitorThread.fdHandlers) {
                            handerName = fdHands.get(handerName);
                            if (handerName == null || handerName.isEmpty()) {
                                pidRes.add("0");
                            } else {
                                pidRes.add(handerName);
                            }
                        }

                        //句柄总数
                        pidRes.add(allhandler + "");

                        int len = pidRes.size();
                        if (len < 11) {
                            for (int i = len; i < 11; i++) {
                                pidRes.add("");
                            }
                        }


                        //网络IO
                        List<String[]> pidnet = null;
                        if (resThread != null) {
                            synchronized (resThread.netpcap) {
                                pidnet = resThread.netpcap.get(subPid);
                            }
                        }
                        String[] pidn = null;
                        if (pidnet != null) {
                            pidn = pidnet.get(0);
                            if (pidn.length >= 7) {
                                long ntime = Convert.toLong(pidn[6], 0) * 1000;
                                if (Math.abs(nowTime - ntime) > 10 * 1000) {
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
                            for (int i = 1; i < 5; i++) {
                                pidRes.add(pidn[i]);
                            }
                        } else {
                            for (int i = 1; i < 5; i++) {
                                pidRes.add("0");
                            }
                        }
                        pidRes.add("0");
                        //获取磁盘IO情况
                        List<Long> diskrw = getProcessDiskIO(subPid, wr, br);
                        pidRes.add("" + diskrw.get(1)); //各种读写
                        pidRes.add("" + diskrw.get(2));
                        pidRes.add("" + diskrw.get(8));
                        pidRes.add("" + diskrw.get(9));
                        pidRes.add("" + diskrw.get(3));
                        pidRes.add("" + diskrw.get(4));
                        pidRes.add("" + diskrw.get(5));
                        pidRes.add("" + diskrw.get(6));
                        pidRes.add("" + diskrw.get(7));

                    }
                }
            }
            wr.write(exitShell);
            wr.flush();
            if (LogUtils.debugEnabled())
                LogUtils.debug("begin comDockerContainerRes ");
            comDockerContainerRes(appPO, res, conPids);//合并数据
            proc.waitFor();
        } catch (Throwable e) {
            LogUtils.error("getDockerAppResources ", e);
            if (e instanceof IOException) {
                throw ((IOException) e);
            }
            throw new IOException(e);
        } finally {
            ToolUtil.close(br);
            ToolUtil.close(wr);
            if (proc != null) {
                try {
                    proc.destroy();
                } catch (Throwable ed) {

                }
            }
            removeSubBashPid(null);
        }

    }


    /**
     * 合并资源
     */
    @SuppressWarnings("unchecked")
    private void comDockerContainerRes(AppRolePO appPO, Map<String, Object> res, Map<String, Integer> conPids) {
        List<String> appRes = new ArrayList<String>();
        for (String containerName : res.keySet()) {
            if ("time".equals(containerName)) continue;
            Object lineCon = res.get(containerName);
            if (!(lineCon instanceof Map))
                continue;
            boolean haveMainPid = false;
            Map<String, Object> conRes = (Map<String, Object>) lineCon;
            if (conRes == null || conRes.isEmpty()) continue;
            String rootPid = "";
            if (conPids != null) {
                rootPid = conPids.get(containerName) + "";
                haveMainPid = conRes.containsKey(rootPid);
            }
            List<String> pidRes = null;
            List<String> tconRes = new ArrayList<String>();
            for (String pid : conRes.keySet()) {
                pidRes = (List<String>) conRes.get(pid);
                pidRes.set(6, calcCpuTime(pidRes.get(6)) + ""); //运行时间
                if (appRes.isEmpty()) {
                    appRes.addAll(pidRes);
                } else {
                    comTwoRes(appRes, pidRes);
                }
                if (conRes.size() > 1) {
                    if (tconRes.isEmpty()) {
                        tconRes.addAll(pidRes);
                        tconRes.set(0, "0");
                    } else {
                        comTwoRes(tconRes, pidRes);
                    }
                }
            }
            if (conRes.size() > 1) {
                conRes.put(containerName, tconRes);
                comDockerContainerStats(containerName, tconRes, appRes);
            } else if (pidRes != null) {
                comDockerContainerStats(containerName, pidRes, appRes);
            }
            if (haveMainPid) {
                if (!tconRes.isEmpty()) {
                    tconRes.set(0, rootPid);
                }
                if (!appRes.isEmpty()) {
                    appRes.set(0, rootPid);
                }
            }
        }
        res.put(appPO.appName, appRes);
    }

    @SuppressWarnings("unchecked")
    void comDockerContainerStats(String containerName, List<String> tconRes, List<String> appRes) {
        try {
            if (tconRes == null || tconRes.isEmpty() || appRes == null || appRes.isEmpty()) return;

            Map<String, Object> nodeMap = master.zkDaemonNodesTracker.deployHosts.get(master.hostName);
            if (nodeMap == null || nodeMap.isEmpty()) return;
            Map<String, List<Object>> conStats = (Map<String, List<Object>>) nodeMap.get("containerStats");
            if (conStats == null || conStats.isEmpty()) return;
            List<Object> dockerStats = conStats.get(containerName);
            if (dockerStats == null || dockerStats.isEmpty()) return;

            checkListValue(tconRes, 9, "0");
            checkListValue(appRes, 9, "0");
            double pcpu = Convert.toDouble(tconRes.get(9), 0);
            double _pcpu = Convert.toDouble(dockerStats.get(0), 0);


            if (pcpu < 0.01) {
                if (pcpu < _pcpu) {
                    tconRes.set(9, dnf.format(_pcpu));
                    pcpu = Convert.toDouble(appRes.get(9), 0);
                    appRes.set(9, dnf.format(pcpu + _pcpu));
                }
            }

            long memlimit = Convert.toLong(dockerStats.get(3), 0);
            if (tconRes.size() > 21) {
                tconRes.set(21, dnf.format(memlimit));
                appRes.set(21, dnf.format(memlimit));
            }
        } catch (Throwable e) {
            LogUtils.error("comDockerContainerStats", e);
        }
    }

    static DecimalFormat dnf = new DecimalFormat("#0.#");

    void comPidResDouble(List<String> pidRes, List<String> tconRes, int index) {
        try {
            int len = pidRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    pidRes.add("");
                }
            }
            len = tconRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    tconRes.add("");
                }
            }

            double l1 = Convert.toDouble(pidRes.get(index), 0);
            double l2 = Convert.toDouble(tconRes.get(index), 0);

            pidRes.set(index, dnf.format(l1 + l2));
        } catch (Throwable e) {

        }
    }

    void checkListValue(List<String> pidRes, int index, String def) {
        int len = pidRes.size();
        if (len <= index) {
            for (int i = len; i <= index; i++) {
                pidRes.add("");
            }
            pidRes.set(index, def);
        }
    }

    void comPidResLong(List<String> pidRes, List<String> tconRes, int index) {
        try {
            int len = pidRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    pidRes.add("");
                }
            }
            len = tconRes.size();
            if (len <= index) {
                for (int i = len; i <= index; i++) {
                    tconRes.add("");
                }
            }

            long l1 = Convert.toLong(pidRes.get(index), 0);
            long l2 = Convert.toLong(tconRes.get(index), 0);

            pidRes.set(index, (l1 + l2) + "");
        } catch (Throwable e) {

        }
    }
}
