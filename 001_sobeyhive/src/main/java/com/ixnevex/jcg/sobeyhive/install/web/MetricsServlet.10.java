package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.utils.Convert;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统监控的实例查询类
 */
public class MetricsServlet extends ServiceReqHandler {

    public static class TabDimConfig {
        public String tableName;
        public String dbtb;
        public Map<String, List<String>> dimType = new HashMap<>();
        public Map<String, Boolean> dimMap = new HashMap<>();

        public Map<String, DimSumMethod> idxDim = new HashMap<>();

    }

    static class DimSumMethod {
        DimSumMethod(String idxName) {
            this.idxName = idxName;
        }

        String idxName;
        Map<String, String> dimMethod = new HashMap<>();
    }

    static void parseDimSumMethodFromSql(DataAccess access, TabDimConfig tabDim) throws ConfigException {
        DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tabDim.tableName);
        String sumSql = tabConf.getSumSql();
        if (sumSql.isEmpty()) {
            return;
        }
        parseDimSumMethodFromDb(access, tabDim);
        sumSql = sumSql.toLowerCase().trim().replaceAll("\\\n", " ").replaceAll("`", "");
        while (sumSql.indexOf("  ") > 0) {
            sumSql = sumSql.replaceAll("  ", " ");
        }
        Matcher m = insertReg.matcher(sumSql);
        String destTabColNames;
        String srcTabColNames;

        if (m.find()) {
            m.group(1).trim();
            destTabColNames = m.group(2).trim();

            srcTabColNames = m.group(3).trim();

            m.group(4).trim();
            m.group(5).trim();
        } else {
            throw new ConfigException("从汇总sql解指标字段的维度汇总方法失败:" + sumSql);
        }
        int pos = 0;
        String[] destTabColName = destTabColNames.split(",");
        // 解析srcTab 比较sql语句
        String selColNames = srcTabColNames;

        m = methodReg.matcher(selColNames);
        while (m.find(pos)) {
            String me = m.group(1);
            if (me.equals("sum") || me.equals("avg") || me.equals("count") || me.equals("max") || me.equals("min")) {
                pos = m.end();
            } else {
                selColNames = m.replaceFirst("$2");
                m = methodReg.matcher(selColNames);
                pos = 0;
            }
        }
        String[] selCols = selColNames.split(",");

        Map<String, String> srcColsMethod = new HashMap<>();
        if (selCols.length == destTabColName.length) {
            for (int i = 0; i < selCols.length; i++) {
                String selCol = selCols[i].trim();
                String destCol = destTabColName[i].trim();
                if (exCol.containsKey(destCol)) {
                    continue;
                }
                selCol = selCol.replaceAll("(\\w+)\\(.*?\\)( +\\w+)?", "$1");

                if (selCol.indexOf(" ") > 0) {
                    selCol = selCol.substring(selCol.indexOf(" ") + 1).trim();
                }
                if (destCol.equals(selCol)) {
                    continue;
                }
                srcColsMethod.put(destCol.trim(), selCol);
            }
        } else {

            for (String dimCol : destTabColName) {
                srcColsMethod.put(dimCol.trim(), "sum");

            }
            m = colMethod.matcher(srcTabColNames);
            pos = 0;
            while (m.find(pos)) {
                String method = m.group(1);
                String destCol = m.group(8);
                pos = m.end();
                if (destCol == null) {
                    destCol = m.group(7);
                    if (exCol.containsKey(destCol)) {
                        continue;
                    }
                    if (!srcColsMethod.containsKey(destCol)) {
                        continue;
                    }

                    srcColsMethod.put(destCol, method);
                    continue;
                }

                if (exCol.containsKey(destCol)) {
                    continue;
                }

                srcColsMethod.put(destCol, method);
            }
        }

        //将yearno,monthno,dayno,ts四个字段设置成按date汇总
        List<String> dateDims = new ArrayList<String>();
        tabDim.dimType.put("date", dateDims);
        dateDims.add("yearno");
        dateDims.add("monthno");
        dateDims.add("dayno");
        dateDims.add("ts");
        for (String colName : tabDim.idxDim.keySet()) {
            DimSumMethod colSum = tabDim.idxDim.get(colName);
            colSum.dimMethod.put("date", srcColsMethod.get(colName));
            colSum.dimMethod.put("default", "sum");
        }

        tabDim.dimType.put("default", new ArrayList<>());
        List<String> defDims = tabDim.dimType.get("default");
        defDims.add("table_schema");
        defDims.add("table_name");
    }

    static void parseDimSumMethodFromDb(DataAccess access, TabDimConfig tabDim) {
        String sql = "SELECT t.`COLUMN_NAME`,t.`DATA_TYPE` FROM `information_schema`.`COLUMNS` t WHERE t.`TABLE_SCHEMA`=DATABASE() AND t.`TABLE_NAME`=? ORDER BY t.`DATA_TYPE` DESC";
        String dbtb = DBSummary.getPdTableName(tabDim.tableName);
        Map<String, String> exCol = new HashMap<>();
        List<Map<String, Object>> cols = access.queryForList(sql, new Object[]{dbtb});
        for (Map<String, Object> map : cols) {
            String colName = Convert.toString(map.get("COLUMN_NAME")).toLowerCase();
            if (tabDim.dimMap.containsKey(colName) || exCol.containsKey(colName)) {
                continue;
            }
            String DATA_TYPE = Convert.toString(map.get("DATA_TYPE"));
            String type = "max";
            if ("varchar".equals(DATA_TYPE) || "text".equals(DATA_TYPE)) {
                type = "max";
            } else if ("int".equals(DATA_TYPE) || "bigint".equals(DATA_TYPE) || "double".equals(DATA_TYPE)) {
                type = "sum";
            } else if ("date".equals(DATA_TYPE) || "datetime".equals(DATA_TYPE) || "time".equals(DATA_TYPE)) {
                type = "max";
            }

            DimSumMethod colSum = tabDim.idxDim.get(colName);
            if (colSum == null) {
                colSum = new DimSumMethod(colName);
                tabDim.idxDim.put(colName, colSum);
            }
            colSum.dimMethod.put("default", type);
        }
    }

    private static String parseExcludeDimType(TabDimConfig tabDim, String groupByDims, String resGroupBy, int tstype) {
        Map<String, String> resGroupCol = new HashMap<>();
        for (String colName : resGroupBy.split(",")) {
            resGroupCol.put(colName.toLowerCase().trim(), colName);
        }
        List<String> excDims = new ArrayList<>();
        for (String groupCol : groupByDims.split(",")) {
            if (!resGroupCol.containsKey(groupCol.toLowerCase().trim())) {
                excDims.add(groupCol);
            }
        }
        if (!excDims.contains("rs")) {
            excDims.remove("yearno");
            excDims.remove("monthno");
            excDims.remove("dayno");
        } else if (tstype == 4 && !excDims.contains("dayno")) {
            excDims.remove("rs");
        }
        List<String> dimTypes = new ArrayList<>();
        for (String type : tabDim.dimType.keySet()) {
            for (String colName : tabDim.dimType.get(type)) {
                if (excDims.contains(colName)) {
                    dimTypes.add(type);
                    break;
                }
            }
        }
        if (dimTypes.size() > 1) {
            throw new ParamsException("参数错误, 不允许多维度同时汇总,可能存在指标在不同维度上汇总方法不一致的情况");
        } else if (dimTypes.size() == 1) {
            return dimTypes.get(0);
        } else {
            return "default";
        }
    }

    public static TabDimConfig getTabSumDim(String tableName, String groupByDims) {
        TabDimConfig tabDim = getTabSumDim(tableName);
        String _groupByDims = groupByDims + ",ts";
        _groupByDims = _groupByDims.toLowerCase().trim();
        if (!tabDim.dimMap.isEmpty()) {
            return tabDim;
        }
        for (String dimName : _groupByDims.split(",")) {
            tabDim.dimMap.put(dimName.trim(), true);
        }
        return tabDim;

    }

    public static TabDimConfig getTabSumDim(String tableName) {
        TabDimConfig tabDim = tabQueryColMaps.get(tableName);
        if (tabDim == null) {
            synchronized (tabQueryColMaps) {
                if (!tabQueryColMaps.containsKey(tableName)) {
                    tabDim = new TabDimConfig();
                    tabDim.tableName = tableName;
                    tabDim.dbtb = DBSummary.getPdTableName(tableName);
                    tabQueryColMaps.put(tableName, tabDim);
                } else {
                    // 其他线程已创建
                    tabDim = tabQueryColMaps.get(tableName);
                }
            }
        }
        if (exCol.isEmpty()) {
            exCol.put("tstype", "tstype");
            exCol.put("ts", "ts");
        }

        return tabDim;
    }

    static Map<String, TabDimConfig> tabQueryColMaps;
    static Map<String, String> exCol;
    static Pattern insertReg;
    static Pattern methodReg;
    static Pattern colMethod;

    private String buildSysTopPsSql(List<Object> params, String tableName, int tstype, String hostName, String appName,
                                    int dayNo, long startTs, long endTs, int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams) {
        String sql = "";
        String tsExp = "";
        if (tstype == 1) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
        } else if (tstype == 2) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
        } else if (tstype == 3) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
        } else if (tstype == 4) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
        }
        String groupByDims = "hostname,yearno,dayno,monthno,pid";
        String sqlWhere = "";
        String orderBy = "hostname,ts";
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        boolean delDim = !groupByDims.equals(parts[0]);

        sqlWhere = parts[1];
        orderBy = parts[2];

        sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts ," +
                "MAX(fd_pipe) fd_pipe,MAX(fd_anon_inode) fd_anon_inode,MAX(stime) stime,MAX(pcpu) pcpu,MAX(pmem) pmem,MAX(rss) rss," +
                "MAX(fd_random) fd_random, MAX(vsz) vsz,MAX(fd_all) fd_all,MAX(fd_fs) fd_fs,MAX(avgcpu) avgcpu,MAX(fd_socket) fd_socket," +
                "MAX(sz) sz,MAX(netout) netout, MAX(netain)-MIN(netain) netain,MAX(cputime) cputime,MAX(cmd) cmd,MAX(shr) shr," +
                "MAX(netaout)-MIN(netaout)  netaout, MAX(netin) netin," +
                "COUNT(0) recount" + " FROM `" + tableName
                + "`  t WHERE " + sqlWhere;
        sql += " t.`dayno`=? AND (t.`pcpu`> 20 OR t.`pmem`>5) AND t.`cmd` IS NOT NULL ";
        params.add(dayNo);
        sql += " and t.hostname=?";
        params.add(hostName);
        if (startTs > 0) {
            sql += " and " + tsExp + ">=?";
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += " and " + tsExp + "<?";
            params.add(endTs);
        }
        sql += " GROUP BY " + groupByDims + "," + tsExp + " HAVING COUNT(0)>1 ";
        if (!delDim) {
            sql += " ORDER BY " + orderBy;
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }
            if (offset > 0) {
                sql += " offset " + offset;
            }
        }

        return sql;
    }

    private String buildAppStatusSql(List<Object> params, String tableName, int tstype, String hostName, String appName,
                                     int dayNo, long startTs, long endTs, int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams) {
        String sql = "";
        String tsExp = "";
        if (tstype == 1) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
        } else if (tstype == 2) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
        } else if (tstype == 3) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
        } else if (tstype == 4) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
        }
        String groupByDims = "hostname,yearno,dayno,monthno,appname";
        String sqlWhere = "";
        String orderBy = "hostname,appname,ts";
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        boolean delDim = !groupByDims.equals(parts[0]);

        sqlWhere = parts[1];
        orderBy = parts[2];

        sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts , MAX(t.`apptype`)apptype,\n"
                + " MAX(cpusetcpus)cpusetcpus,MAX(memlimit)memlimit,MAX(pcpu) max_pcpu,MAX(checkfalltimes) max_checkfalltimes,MAX(vsz) max_vsz \n"
                + " ,MAX(rss) max_rss,MAX(pmem) max_pmem,MAX(sz) max_sz,MAX(cputime) max_cputime,MAX(shr) max_shr,AVG(avgcpu) avg_cpu\n"
                + " ,AVG(diskr) avg_diskr,AVG(diskw) avg_diskw,MAX(diskr) max_diskr,MAX(diskw) max_diskw\n"
                + " ,sum(diskar)  diskar      \n" + " ,sum(diskaw)  diskaw \n" + " ,AVG(netin) avg_netin,AVG(netout) avg_netout,MAX(netin) max_netin,MAX(netout) max_netout\n"
                + " ,sum(netain)  netain \n" + " ,sum(netaout)  netaout \n"
                + " ,MAX(fd_pipe) max_fd_pipe,MAX(fd_anon_inode) max_fd_anon_inode,MAX(fd_random) max_fd_random\n"
                + " ,MAX(fd_all) max_fd_all,MAX(fd_fs) max_fd_fs  ,MAX(fd_socket) max_fd_socket,AVG(fd_pipe) avg_fd_pipe\n"
                + " ,AVG(fd_anon_inode) avg_fd_anon_inode,AVG(fd_random) avg_fd_random,AVG(fd_all) avg_fd_all                \n"
                + " ,AVG(fd_fs) avg_fd_fs,AVG(fd_socket) avg_fd_socket FROM `" + tableName + "` t WHERE " + sqlWhere;

        sql += " t.`dayno`=? and t.pcpu is not null\n and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')  ";
        params.add(dayNo);
        if (!hostName.isEmpty()) {
            sql += " and t.hostname=?";
            params.add(hostName);
        }
        if (!appName.isEmpty()) {
            sql += " and t.appName=?";
            params.add(appName);
        }
        if (startTs > 0) {
            sql += " and " + tsExp + ">=?";
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += " and " + tsExp + "<?";
            params.add(endTs);
        }
        sql += " GROUP BY " + groupByDims + "," + tsExp;
        if (!delDim) {
            sql += " ORDER BY " + orderBy;
            if ((hostName.isEmpty() || appName.isEmpty()) && limit <= 0) {
                limit = 1000;
            }
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }
            if (offset > 0) {
                sql += " offset " + offset;
            }
        }

        return sql;
    }
}
