/*
 * Holds monitor definitions and turns them into runnable, checked summary settings, then builds
 * the aggregation SQL used to query a monitor's table. MonitorPO.init reads a plain map into its
 * own fields and into its MonitorCmdPO (how to run and parse output) and MonitorDataSummaryPO (SQL
 * fragments). On a live load (copy false) it may instantiate a class monitor, validate the
 * fragments through checkMonCfg or re-register them with DBSummary, and, on the master, write a
 * changed check state back to ZooKeeper. buildMonTableSumSql looks a monitor up through
 * MonitorConfigZkTracker and assembles a parameterised GROUP BY query. getPoolSize resolves the
 * worker pool size from the inherited conf properties.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.web.MetricsServlet;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置信息
 *
 */
public class MonitorConfig extends SysConfig {
    /**
     * Property key read by getPoolSize; a missing or unconvertible value falls back to 5.
     */
    public static final String MON_THREAD_POOL_SIZE_KEY = "monitor.thread.pool.size";

    /**
     * Settings of one monitor. toMap, init and clone all synchronize on the instance, so a
     * snapshot is never taken while init is half done.
     */
    static public class MonitorPO {
        int checked = 0;//配置是否有效，0不检查，1检查无效，2检查有效 
        String monitorName;
        String tableName;
        /**
         * checkMonCfg uses interval - 1000 as the test-command timeout, e.g. 60000 gives 59000.
         */
        int interval;//mill
        String runHost;
        String appName = "";
        boolean outputAppName = false;
        boolean enabled = true;

        /**
         * exec keeps a back-reference to this object because MonitorCmdPO.init reads checked to
         * decide whether to log its outIdxs warning.
         */
        final MonitorCmdPO exec = new MonitorCmdPO(this);
        final MonitorDataSummaryPO dataSum = new MonitorDataSummaryPO();

        /**
         * Live-load path: monitorName is set before init because init builds the ZooKeeper node
         * path from it when writing back the check result.
         */
        MonitorPO(String monitorName, Map<String, Object> map) {
            this.monitorName = monitorName;
            init(map, false);
        }

        /**
         * Copy path used by clone: with copy true, init skips class loading, checking and
         * ZooKeeper writes, and monitorName stays null until the caller sets it.
         */
        MonitorPO(Map<String, Object> map, boolean copy) {
            init(map, copy);
        }

        /**
         * The name is not part of the map; init carries it in the ZooKeeper node path instead.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            synchronized (this) {
                map.put("interval", interval);
                map.put("runHost", runHost);
                map.put("checked", checked);
                map.put("enabled", enabled);
                map.put("tableName", tableName);
                map.put("outputAppName", outputAppName);
                map.put("appName", appName);
                // exec.toMap puts the live fields, outIdxs and params collections into the map
                // without copying them, so this snapshot shares them with the object.
                map.put("exec", exec.toMap());
                map.put("dataSum", dataSum.toMap());
            }
            return map;
        }

        void init(Map<String, Object> map) {
            init(map, false);
        }

        /**
         * Order matters: checked is assigned first because exec.init reads monpo.checked. Plain
         * fields are read next, then exec and dataSum. Side effects happen last.
         */
        void init(Map<String, Object> map, boolean copy) {
            synchronized (this) {
                int res = 1;
                try {
                    // Both checked and the working result take the stored state, 0 when the key is
                    // absent.
                    checked = res = Convert.toInt(map.get("checked"), 0);
                    enabled = Convert.toBool(map.get("enabled"), true);
                    tableName = getMapValue(map, "tableName", "");
                    outputAppName = Convert.toBool(map.get("outputAppName"), false);
                    appName = getMapValue(map, "appName", "");
                    runHost = getMapValue(map, "runHost", "");
                    interval = Convert.toInt(map.get("interval"), 0);

                    Map<String, Object> exec = (Map) map.get("exec");
                    this.exec.init(exec, copy);

                    Map<String, Object> dataSum = (Map) map.get("dataSum");
                    this.dataSum.init(dataSum);

                    // Only live loads have side effects. These are instantiating the monitor
                    // class, validating, registering with DBSummary and writing to ZooKeeper.
                    if (!copy) {
                        if (this.exec.type.equals("class")) {
                            if (this.exec.monRun == null) {
                                // A bare class name such as "Foo" is prefixed with this package,
                                // while any name starting with "com." is used as given.
                                String className = this.exec.shell.trim();
                                if (!className.startsWith("com.")) {
                                    className = "com.ixnevex.jcg.sobeyhive.metrics.monitor." + className;
                                }
                                // The instance comes from the system class loader through its
                                // no-argument constructor and then receives this object through
                                // configure. An already present monRun is kept, so a re-init never
                                // creates a second instance.
                                Class<? extends MonitorInterface> clz = (Class<? extends MonitorInterface>) ClassLoader
                                        .getSystemClassLoader().loadClass(className);
                                this.exec.monRun = clz.newInstance();
                                this.exec.monRun.configure(this);
                            }
                            if (this.exec.monRun == null) {
                                throw new ConfigException("class[" + this.exec.shell + "] not get newInstance");
                            }
                            // A class monitor may supply its own summary fragments and field list,
                            // and these override what was just read from the map.
                            if (this.exec.monRun.getDataSumPo() != null) {
                                this.dataSum.init(this.exec.monRun.getDataSumPo().toMap());
                            }
                            if (this.exec.monRun.getFields() != null) {
                                this.exec.fields = this.exec.monRun.getFields();
                            }
                        }
                        // State 0 means never validated, so the full checkMonCfg runs. Otherwise
                        // the fragments are only registered again with DBSummary, where true maps
                        // to 2 and false to 1.
                        if (this.checked == 0) {

                            res = checkMonCfg();
                            // Only the master writes, and only when the state changed. checked is
                            // updated before toMap so the stored JSON carries the new value; other
                            // nodes keep the stored state.
                            if (res != this.checked && DaemonMaster.master.isMaster()) {
                                this.checked = res;
                                String zkNode = MON_BASE_NODE + "/" + monitorName;
                                JsonZkSerializer.updateZkData(zkNode, toMap(), 1);
                            }
                        } else {
                            res = DBSummary.addTableSummaryConfig(tableName, this.dataSum.createSumSqlPart, this.dataSum.insertIntoPart, this.dataSum.srcSumPart, this.dataSum.destSumPart, this.dataSum.groupPart, tableType) ? 2 : 1;
                            if (res != this.checked && DaemonMaster.master.isMaster()) {
                                this.checked = res;
                                String zkNode = MON_BASE_NODE + "/" + monitorName;
                                JsonZkSerializer.updateZkData(zkNode, toMap(), 1);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure here, including a class that cannot be loaded, is logged and
                    // resets checked to 0, so the next init runs the full check again.
                    LogUtils.error("init monitor:" + monitorName + e.getMessage());
                    checked = 0;
                }
            }
        }

        /**
         * Result codes: 0 when a class monitor has no instance, 1 when the fragments are
         * incomplete or inconsistent, 2 or 1 from DBSummary registration. A failing test run only
         * logs and does not change the result. An exception returns whatever res held at that
         * point.
         */
        int checkMonCfg() {
            int res = checked;
            try {
                // Finding the table already present only warns, because several monitors may write
                // into one table.
                if (DBSummary.existsTable(tableName, tableType)) {
                    LogUtils.warn(tableType + " " + tableName + " is exists,multiple monitor into same table ");
                }

                if (exec.type.equals("cmd")) {
                    // Test-runs the command as root with the timeout derived from interval; a
                    // non-zero exit code is only logged.
                    int rc = DeployExec.localExecCommand("root", null, this.interval - 1000, new String[]{this.exec.shell});
                    if (rc != 0) {
                        LogUtils.error(tableType + " " + tableName + " cmd[" + this.exec.shell + "] test run failed,not run ");
                    }
                } else if (exec.type.equals("class")) {
                    if (exec.monRun == null) {
                        LogUtils.error(tableType + " " + monitorName + " class[" + this.exec.shell + "] not get newInstance " );
                        return 0;
                    }
                    List<Map<String, Object>> rc = exec.monRun.run();
                    if (rc == null) {
                        LogUtils.error(tableType + " " + monitorName + " class[" + this.exec.shell + "] test run failed,not run ");
                    }
                }
                // From here every early return yields 1, meaning the configuration was checked and
                // found invalid.
                res = 1;
                // All four fragments are required; groupPart alone may be empty.
                if (dataSum.createSumSqlPart.isEmpty() || dataSum.insertIntoPart.isEmpty()
                        || dataSum.srcSumPart.isEmpty() || dataSum.destSumPart.isEmpty()) {
                    return res;
                }
                //INSERT 字段
                String tmpSql = dataSum.createSumSqlPart.toLowerCase().replaceAll("`", "");
                // Parenthesised type arguments are removed before splitting on commas, so that
                // "decimal(10,2)" does not split in two. Example: "`cnt` int(11), `avg`
                // decimal(10,2)" becomes "cnt int, avg decimal" and splits into two column
                // definitions.
                tmpSql = tmpSql.replaceAll("\\([\\w\\d,]*?\\)", "").replaceAll("  ", " ");
                String[] filedsType = tmpSql.split(",");
                String[] fileds = dataSum.insertIntoPart.toLowerCase().replaceAll("`", "").split(",");
                // insertIntoPart must name exactly as many columns as createSumSqlPart defines.
                if (filedsType.length != fileds.length) {
                    LogUtils.error(tableType + " " + tableName + "  \n           insertIntoPart[" + dataSum.insertIntoPart + "] "
                            + "\n           mismatch createSumSqlPart[" + dataSum.createSumSqlPart + "]");
                    return res;
                }

                // Maps each column name to its type, split at the first space, so " avg decimal"
                // gives avg to decimal. An entry without a space makes substring throw, and the
                // outer catch then ends the check.
                Map<String, String> filedMap = new HashMap<>();
                for (String filed : filedsType) {
                    filed = filed.trim();
                    int sp = filed.indexOf(" ");
                    String filedName = filed.substring(0, sp);
                    filedMap.put(filedName.toLowerCase(), filed.substring(sp + 1).trim().toLowerCase());
                }
                for (String filed : fileds) {
                    if (!filedMap.containsKey(filed.trim().toLowerCase())) {
                        LogUtils.error(tableType + " " + tableName + "  insertIntoPart[" + filed + "] not in createSumSqlPart[" + dataSum.createSumSqlPart + "]");
                        return res;
                    }
                }
                String[] destSumPart = dataSum.destSumPart.toLowerCase().replaceAll("`", "").split(",");
                String[] groupPart = dataSum.groupPart.toLowerCase().replaceAll("`", "").split(",");
                for (String filed : destSumPart) {
                    // Strips an aggregate wrapper, so "sum(count)" becomes "count". A bare name
                    // does not match the pattern and is kept unchanged.
                    filed = filed.toLowerCase().replaceAll(".*\\((.*?)\\).*", "$1");
                    if (!filedMap.containsKey(filed.trim().toLowerCase())) {
                        LogUtils.error(tableType + " " + tableName + "  destSumPart[" + filed + "] not in createSumSqlPart[" + dataSum.createSumSqlPart + "]");
                        return res;
                    }
                }
                // Splitting an empty groupPart yields one empty string, so the check is skipped to
                // avoid a false mismatch.
                if (!dataSum.groupPart.isEmpty()) {
                    for (String filed : groupPart) {
                        if (!filedMap.containsKey(filed.trim().toLowerCase())) {
                            LogUtils.error(tableType + " " + tableName + "  groupPart[" + filed + "] not in createSumSqlPart[" + dataSum.createSumSqlPart + "]");
                            return res;
                        }
                    }
                }

                String[] srcFileds = dataSum.srcSumPart.toLowerCase().replaceAll("`", "").split(",");
                // With no field list, fields are derived from group columns first, then source
                // columns without their aggregate, with identity indexes and type 0. Example:
                // groupPart "protocol" and srcSumPart "sum(count),max(dur)" give fields [protocol,
                // count, dur] and outIdxs [0, 1, 2].
                if (exec.fields.isEmpty() || exec.outIdxs.isEmpty()) {
                    exec.fields.clear();
                    exec.outIdxs.clear();
                    if (!dataSum.groupPart.isEmpty()) {
                        for (String srcName : groupPart) {
                            srcName = srcName.trim();
                            exec.fields.add(srcName);
                            exec.outIdxs.add(exec.outIdxs.size());
                            exec.fieldType.put(srcName, 0);
                        }
                    }
                    for (String srcName : srcFileds) {
                        srcName = srcName.trim().toLowerCase().replaceAll(".*\\((.*?)\\).*", "$1").trim();
                        exec.fields.add(srcName);
                        exec.outIdxs.add(exec.outIdxs.size());
                        exec.fieldType.put(srcName, 0);
                    }

                } else {
                    // With an explicit field list, every source column must be one of the fields
                    // picked by outIdxs.
                    Map<String, String> srcfiledMap = new HashMap<>();
                    for (Integer idx : exec.outIdxs) {
                        srcfiledMap.put(exec.fields.get(idx), exec.fields.get(idx));
                    }
                    for (String filed : srcFileds) {
                        filed = filed.toLowerCase().replaceAll(".*\\((.*?)\\).*", "$1");
                        if (!srcfiledMap.isEmpty() && !srcfiledMap.containsKey(filed.trim().toLowerCase())) {
                            LogUtils.error(tableType + " " + tableName + "  srcSumPart[" + filed + "] not in output[" + srcfiledMap.keySet() + "]");
                            return res;
                        }
                    }
                }
                //按目标列类型设置字段类型
                int stid = 0;
                if (!dataSum.groupPart.isEmpty()) {
                    stid = groupPart.length;
                }
                for (int i = stid; i < fileds.length; i++) {
                    String colname = fileds[i].trim();
                    String srccolname = srcFileds[i - stid];
                    srccolname = srccolname.trim().toLowerCase().replaceAll(".*\\((.*?)\\).*", "$1").trim();
                    String desttype = filedMap.get(colname);
                    // Codes: 1 int, 2 bigint, 3 double/float/decimal, 4 datetime/date. Other
                    // types, and fields not already known, keep their entry unchanged.
                    if (exec.fieldType.containsKey(srccolname)) {
                        if (desttype.equals("int")) {
                            exec.fieldType.put(srccolname, 1);
                        } else if (desttype.equals("bigint")) {
                            exec.fieldType.put(srccolname, 2);
                        } else if (desttype.equals("double") || desttype.equals("float") || desttype.equals("decimal")) {
                            exec.fieldType.put(srccolname, 3);
                        } else if (desttype.equals("datetime") || desttype.equals("date")) {
                            exec.fieldType.put(srccolname, 4);
                        }
                    }

                }

                // Registration is the last step; its success is the only way to reach state 2.
                res = DBSummary.addTableSummaryConfig(tableName,
                        dataSum.createSumSqlPart,
                        dataSum.insertIntoPart,
                        dataSum.srcSumPart,
                        dataSum.destSumPart,
                        dataSum.groupPart, tableType) ? 2 : 1;

            } catch (Throwable e) {
                // The check fails soft: the error is logged and res is returned as it stood.
                LogUtils.error(tableType + monitorName + "[" + tableName + "] check error,not run ", e);
            }
            return res;
        }

        /**
         * The copy's lists and params are its own, filled from the snapshot, but it shares the
         * same monRun instance. Because toMap omits fieldType, every type code in the copy is
         * reset to 0.
         */
        @Override
        protected MonitorPO clone() {
            synchronized (this) {
                MonitorPO m = new MonitorPO(toMap(), true);
                m.exec.monRun = exec.monRun;
                m.monitorName = monitorName;
                return m;
            }
        }

        public int getInterval() {
            return interval;
        }

        public String getRunHost() {
            return runHost;
        }
    }

    /**
     * SQL fragments for a monitor's summary table; checkMonCfg cross-checks them and
     * buildMonTableSumSql uses srcSumPart and groupPart.
     */
    static public class MonitorDataSummaryPO {

        /**
         * Column definitions of the summary table, with names and types separated by spaces and
         * entries separated by commas.
         */
        String createSumSqlPart = "";
        String insertIntoPart = "";
        String srcSumPart = "";//sum(count),sum(sucCount),sum(durationSum),max(durationMax),min(durationMin)
        String destSumPart = "";//count,success,sumdelay,maxdelay,mindelay
        String groupPart = "";//protocol,size \ hostname,ip

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("createSumSqlPart", createSumSqlPart);
            map.put("insertIntoPart", insertIntoPart);
            map.put("srcSumPart", srcSumPart);
            map.put("destSumPart", destSumPart);
            map.put("groupPart", groupPart);
            return map;
        }

        /**
         * Every fragment is read with an empty-string default, which the emptiness checks
         * elsewhere rely on.
         */
        MonitorDataSummaryPO init(Map<String, Object> map) {
            createSumSqlPart = getMapValue(map, "createSumSqlPart", "");
            insertIntoPart = getMapValue(map, "insertIntoPart", "");
            srcSumPart = getMapValue(map, "srcSumPart", "");
            destSumPart = getMapValue(map, "destSumPart", "");
            groupPart = getMapValue(map, "groupPart", "");
            return this;
        }
    }

    /**
     * How a monitor runs and how its output is parsed. Type "cmd" runs shell as a command, while
     * "class" treats shell as a class name.
     */
    static public class MonitorCmdPO {

        String type = "";//cmd,class
        String shell = "";
        String outputFormat = "row";
        int skipNums = 0;
        int skipEnd = 0;
        String split = ",";
        /**
         * outIdxs holds positions into fields. fieldType maps a field name to the type code set by
         * checkMonCfg, 0 by default.
         */
        List<String> fields = new ArrayList<>();
        List<Integer> outIdxs = new ArrayList<>();
        Map<String, Integer> fieldType = new HashMap<>();
        int idxName;//name col
        int idxValue;//value col
        String groupNames;//protocol,size
        MonitorPO monpo;
        MonitorInterface monRun = null;
        Map<String, Object> params = new HashMap<>();

        MonitorCmdPO(MonitorPO monpo) {
            this.monpo = monpo;
        }

        public MonitorCmdPO(MonitorPO monpo, Map<String, Object> cmd, boolean copy) {
            this.monpo = monpo;
            init(cmd, copy);
        }

        /**
         * fieldType, monRun and the back-reference are left out, so they never reach a stored or
         * copied map.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();

            map.put("type", type);
            map.put("shell", shell);
            map.put("skipNums", skipNums);
            map.put("skipEnd", skipEnd);
            map.put("split", split);
            map.put("fields", fields);
            map.put("outIdxs", outIdxs);
            map.put("outputFormat", outputFormat);
            map.put("params", params);
            return map;
        }

        MonitorCmdPO init(Map<String, Object> map) {
            return init(map, false);
        }

        /**
         * type defaults to "cmd" and outputFormat keeps its current value when absent. params is
         * replaced only when present, while fields is always replaced and ends empty when absent.
         */
        MonitorCmdPO init(Map<String, Object> map, boolean copy) {
            type = getMapValue(map, "type", "cmd");
            shell = getMapValue(map, "shell", "");
            outputFormat = getMapValue(map, "outputFormat", outputFormat);
            Map<String, Object> params = (Map) getMapValue(map, "params");
            if (params != null) {
                this.params.clear();
                this.params.putAll(params);
            }
            split = getMapValue(map, "split", ",");
            List<String> fields = (List) map.get("fields");
            this.fields.clear();
            if (fields != null) {
                this.fields.addAll(fields);
            }
            // Type codes are rebuilt as 0 for every field, discarding codes set by an earlier
            // check.
            fieldType.clear();
            for (String string : this.fields) {
                fieldType.put(string, 0);
            }
            List<Integer> outIdxs = (List) map.get("outIdxs");
            this.outIdxs.clear();
            // With no indexes given, identity indexes are used, so three fields give [0, 1, 2].
            // The warning is logged only for already-checked live loads.
            if (outIdxs == null || outIdxs.isEmpty()) {
                if (monpo.checked > 0 && !copy) {
                    LogUtils.warn("outIdxs is null. default set seq num");
                }
                for (int i = 0; i < this.fields.size(); i++) {
                    this.outIdxs.add(i);
                }
            } else {
                this.outIdxs.addAll(outIdxs);
            }

            skipNums = Convert.toInt(map.get("skipNums"), 0);
            skipEnd = Convert.toInt(map.get("skipEnd"), 0);
            return this;
        }
    }

    /**
     * Parent ZooKeeper node; each monitor is stored at a child named after the monitor.
     */
    final public static String MON_BASE_NODE = ZkConstant.BASE_NODE + "/monitor";
    public static Map<String, MonitorPO> monitorConfig = new HashMap<>();
    /**
     * Passed to DBSummary as the table type and printed in log messages.
     */
    static public String tableType = "monitor";

    /**
     * Returns "" when no monitor is found for tableName or it has no srcSumPart. Bind values are
     * appended to params in placeholder order, and parseDynamicParams sees params first, so any
     * values it adds come before dayNo.
     */
    static public String buildMonTableSumSql(List<Object> params,
                                             String tableName, int tstype, String hostName,
                                             String appName, long dayNo, long startTs, long endTs,
                                             int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams) {
        MonitorConfig.MonitorPO mon = MonitorConfigZkTracker.getMonPo(tableName);
        if (mon == null) {
            return "";
        }
        if (mon.dataSum.srcSumPart.isEmpty()) {
            return "";
        }
        String groupPart = mon.dataSum.groupPart;
        if (!groupPart.isEmpty()) {
            groupPart = "," + groupPart;
        }
        String sql = "";
        String tsExp = "";

        // Time bucket per tstype: 1 minute, 2 quarter hour, 3 hour, 4 day. Any other value leaves
        // tsExp empty.
        if (tstype == 1) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
        } else if (tstype == 2) {
            // Minute 37 gives floor(37/15)*15 = 30, and minute 5 gives 0, which LPAD turns into
            // "00".
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
        } else if (tstype == 3) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
        } else if (tstype == 4) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
        }
        // The grouping always starts with hostname and the date columns, followed by any
        // configured group columns.
        String groupByDims = "hostname,yearno,dayno,monthno" + groupPart;
        String sqlWhere = " ";
        String orderBy = "hostname,ts";
        String[] parts = MetricsServlet.parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        // delDim is true when parseDynamicParams returned a dimension list different from the one
        // passed in.
        boolean delDim = !groupByDims.equals(parts[0]);
        // The where part sits directly before " dayno=?", so it must be blank or end with a
        // connective.
        sqlWhere = parts[1];

        // 获取表的汇总维度配置
        MetricsServlet.TabDimConfig tabDim = MetricsServlet.getTabSumDim(tableName, groupByDims);

        // 构建SQL基本部分
        sql = "SELECT " + groupByDims + "," + tstype + " tstype " + "," + tsExp + " ts,"
                + mon.dataSum.srcSumPart + " FROM " + tableName + " t" + " WHERE " + sqlWhere + " dayno=? "
                + " and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') ";
        // Binds dayno. The extra condition keeps only rows whose dayno matches the date of their
        // own time.
        params.add(dayNo);

        // 添加可选参数
        // 使用tabDim检查维度
        if (!mon.getRunHost().equals("master") && !hostName.isEmpty() && tabDim.dimMap.containsKey("hostname")) {
            sql += " and t.hostname=?";
            params.add(hostName);
        }
        if (!appName.isEmpty() && tabDim.dimMap.containsKey("appname")) {
            sql += " and t.appName=?";
            params.add(appName);
        }
        // Bounds are compared with the bucket expression, so they must use the same digit layout
        // as tsExp. The range is half-open: start inclusive, end exclusive.
        if (startTs > 0) {
            sql += (" and " + tsExp + ">=?");
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += (" and " + tsExp + "<?");
            params.add(endTs);
        }

        // 分组和排序
        sql += " GROUP BY " + groupByDims + "," + tsExp;

        //如果有非汇总维度，则不需要排序
        if (!delDim) {
            // Ordering, limit and offset are all applied only when no dimension was removed.
            sql += " ORDER BY " + orderBy;
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }
            if (offset > 0) {
                // Offset is emitted on its own when positive, even without a limit.
                sql += " offset " + offset;
            }
        }
        return sql;
    }

    /**
     * The resolved value is written back to conf, so later reads of the property see the default
     * as well.
     */
    static public int getPoolSize() {
        int res = Convert.toInt(conf.getProperty(MON_THREAD_POOL_SIZE_KEY), 5);
        conf.setProperty(MON_THREAD_POOL_SIZE_KEY, res + "");
        return res;
    }
}
