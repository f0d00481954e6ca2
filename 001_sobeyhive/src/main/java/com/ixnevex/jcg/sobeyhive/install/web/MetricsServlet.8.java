package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsServlet extends ServiceReqHandler {

    static Map<String, String> exCol;

    /**
     * 生成根据指定的排除维度进行分组后的SQL
     *
     * @param access
     * @param params
     * @param tableName
     * @param tstype
     * @param sql
     * @param limit
     * @param offset
     * @param excludeDims
     * @return
     */
    public static String groupExcDimSql(DataAccess access, List<Object> params, String tableName, int tstype, String sql, int limit, int offset,
                                        List<String> excludeDims) throws ConfigException {
        tableName = tableName.toLowerCase();
        DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tableName);
        if (tabConf == null) {
            throw new ParamsException("不存在查询表[" + tableName + "]的配置");
        }
        String groupByDims = tabConf.groupByFileds.toLowerCase().trim() + ",ts";
        TabDimConfig tabDim = getTabSumDim(tableName, groupByDims);
        String orderBy = "ts," + groupByDims.replace(",ts", "");
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, null, null);
        boolean delDim = !groupByDims.equals(parts[0]);
        if (!delDim) {
            return sql;
        }

        //exclude dim type
        String dimType = parseExcludeDimType(tabDim, groupByDims, parts[0], tstype);
        if (!tabDim.dimType.containsKey(dimType)) {//需要解析表索引
            parseDimSumMethodFromSql(access, tabDim);
        }
        groupByDims = parts[0];
        String sqlWhere = parts[1];
        orderBy = parts[2];

        String queryIdxCols = "";
        boolean haveGroup = false;
        for (String colName : tabDim.idxDim.keySet()) { //取其指标类字段
            if (tabDim.dimMap.containsKey(colName) || exCol.containsKey(colName)) {
                continue;
            }
            DimSumMethod sumMethod = tabDim.idxDim.get(colName);
            if (delDim && sumMethod != null && !sumMethod.dimMethod.isEmpty()) {
                queryIdxCols += "," + sumMethod.dimMethod.get(dimType) + "(" + colName + ")" + colName;
                haveGroup = true;
            } else {
                queryIdxCols += "," + colName;
            }
        }
        //排除维度后在外层按剩余维度重新聚合
        String resSql = "SELECT " + groupByDims + queryIdxCols + " FROM (" + sql + ") t  WHERE ";
        resSql += sqlWhere + " t.tsType=? ";
        params.add(tstype);
        if (haveGroup) {
            resSql += " GROUP BY " + groupByDims;
        }
        resSql += " ORDER BY " + orderBy;
        if (limit > 0) {
            resSql += " LIMIT " + limit;
        }
        if (offset > 0) {
            resSql += " offset " + offset;
        }
        return resSql;
    }

    /**
     * 排除指定的维度,返回动态排除维度的SQL-where,以及groupby与orderby
     *
     * @param groupByDims 维度列表，逗号分割
     * @param orderBy     排序维度列表，逗号分割
     * @param excludeDims 被排除的维度
     * @param params      参数列表
     * @param qryParams   参数键值对
     * @return
     */
    public static String[] parseDynamicParams(String groupByDims, String orderBy, List<String> excludeDims, List<Object> params, Map<String, Object> qryParams) {
        String sqlWhere = "";
        List<String> groupDims = new ArrayList<>();
        for (String dim : groupByDims.split(",")) {
            groupDims.add(dim.toLowerCase().trim());
        }
        List<String> orderByDims = new ArrayList<>();
        for (String dim : orderBy.split(",")) {
            orderByDims.add(dim.toLowerCase().trim());
        }
        //被排除维度
        List<String> excludeDim = new ArrayList<>();
        if (excludeDims != null && !excludeDims.isEmpty()) {
            for (String dim : excludeDims) {
                excludeDim.add(dim.toLowerCase().trim());
            }
        }
        //根据当前合并维度，判断排除维度后的结果列
        List<String> groupDimsCopy = new ArrayList<>(groupDims);
        if (!excludeDim.isEmpty()) {
            for (String col : excludeDim) {
                if (groupDims.contains(col)) {
                    groupDims.remove(col);
                }
                if (orderByDims.contains(col)) {
                    orderByDims.remove(col);
                }
            }
            groupByDims = StringUtils.join(groupDims, ",");
            orderBy = StringUtils.join(orderByDims, ",");

        }
        //追加查询条件
        if (qryParams != null && params != null) {
            for (String colName : qryParams.keySet()) {
                if (groupDimsCopy.contains(colName)) {
                    sqlWhere += "t." + colName + "=? and ";
                    params.add(qryParams.get(colName));
                }
            }
        }
        return new String[]{groupByDims, sqlWhere, orderBy};
    }

    /**
     * 生成 Loadbalancer按时间维度聚合sql
     *
     * @param params
     * @param tableName
     * @param tstype
     * @param lbName
     * @param hostName
     * @param appName
     * @param serverName
     * @param dayNo
     * @param startTs
     * @param endTs
     * @param limit
     * @param offset
     * @param excludeDims
     * @param qryParams
     * @return
     */

    private String buildLbSummarySql(List<Object> params, String tableName, final int tstype,
                                     String lbName, String hostName, String appName, String serverName,
                                     int dayNo, long startTs, long endTs, int limit, int offset, List<String> excludeDims,
                                     Map<String, Object> qryParams) {
        long lbSummeryInterval = SysConfig.getLBSummaryInterval();
        long lbDetailInterval = SysConfig.getLBDetailInterval();
        String sql = "";
        String tsExp = "";
        if (tstype == 1) {
            //按分钟分段,采集间隔不小于30秒时按5分钟分段
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
            if (lbSummeryInterval >= 30000 || lbDetailInterval >= 30000) {
                tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
            }
        } else if (tstype == 2) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
        } else if (tstype == 3) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
        } else if (tstype == 4) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
        }
        String groupByDims = "lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno";
        TabDimConfig tabDim = getTabSumDim(tableName, groupByDims);
        String sqlWhere = "";
        String orderBy = "lbname,appname,hostname,ts,policylabel,servername";
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        boolean delDim = !groupByDims.equals(parts[0]);
        sqlWhere = parts[1];
        orderBy = parts[2];

        sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts \n" +
                " ,AVG(scur) avg_scur,MAX(scur) max_scur,MAX(smax) max_smax                                                                      \n" +
                " ,sum(stot) stot  ,sum(`bin`) 'bin'  ,sum(bout) bout  ,sum(chkfail) chkfail  ,sum(downtime) downtime ,sum(lbtot) lbtot \n" +
                " ,AVG(rate) avg_rate,MAX(rate_max) rate_max,AVG(check_duration) avg_check_duration,MAX(check_duration) max_check_duration       \n" +
                " ,sum(hrsp_1xx) hrsp_1xx  ,sum(hrsp_2xx) hrsp_2xx    ,sum(hrsp_3xx) hrsp_3xx   ,sum(hrsp_4xx) hrsp_4xx ,sum(hrsp_5xx) hrsp_5xx  \n" +
                " ,sum(hrsp_other) hrsp_other   ,AVG(req_rate) avg_req_rate,MAX(req_rate_max) req_rate_max  ,sum(req_tot) req_tot               \n" +
                " ,SUBSTRING_INDEX(GROUP_CONCAT( t.status ORDER BY t.time DESC ),',',1) last_status                                              \n" +
                " FROM `lbssummary` t WHERE ";
        sql += sqlWhere + " t.dayno=?  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') \n";
        params.add(dayNo);
        if (!appName.isEmpty() && tabDim.dimMap.containsKey("appname")) {
            sql += " and t.appName=?";
            params.add(appName);
        }
        if (!lbName.isEmpty() && tabDim.dimMap.containsKey("lbname")) {
            sql += " and t.lbName=?";
            params.add(lbName);
        }
        if (!hostName.isEmpty() && tabDim.dimMap.containsKey("hostname")) {
            sql += " and t.hostName=?";
            params.add(hostName);
        }

        if (!serverName.isEmpty() && tabDim.dimMap.containsKey("servername")) {
            sql += " and t.serverName=?";
            params.add(serverName);
        }

        if (startTs > 0) {
            sql += " and " + tsExp + ">=?";
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += " and " + tsExp + "<?";
            params.add(endTs);
        }
        sql += " GROUP BY  " + groupByDims + "," + tsExp;
        if (!delDim) {
            sql += " ORDER BY " + orderBy;
            if (limit <= 0) {
                limit = 100;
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

    /**
     * 生成 网卡按时间维度聚合sql
     *
     * @param params
     * @param tableName
     * @param tstype
     * @param hostName
     * @param appName
     * @param dayNo
     * @param startTs
     * @param endTs
     * @param limit
     * @param offset
     * @param excludeDims
     * @param qryParams
     * @return
     */

    private String buildNetDevSql(List<Object> params, String tableName,
                                  final int tstype, String hostName, String appName,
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
        String groupByDims = "hostname,yearno,monthno,dayno,ifname,isifcfg";
        String sqlWhere = "";
        String orderBy = "hostname,isifcfg,ifname,ts";
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        boolean delDim = !groupByDims.equals(parts[0]);
        sqlWhere = parts[1];
        orderBy = parts[2];
        sql = " SELECT " + groupByDims + "," + tstype + " tstype," + tstype + " tstype," + tsExp + " ts  \n" +
                " , sum(recvpkt)  sum_receivepackets         \n" +
                " ,sum(recv)  sum_receivebytes  \n" +
                " ,sum(recvmulcat)  sum_receivemulticast     \n" +
                " ,AVG(recbytesrate) avg_recbytesrate,MAX(recbytesrate) max_recbytesrate                                                           \n" +
                " ,sum(recverrs)  sum_receiveerrs               \n" +
                " ,sum(sendpkt) sum_transmitpackets \n" +
                " ,sum(send) sum_transmitbytes  \n" +
                " ,SUM(transbytesrate) sum_transbytesrate,AVG(transbytesrate) avg_transbytesrate  \n" +
                " ,sum(senderrs)  max_transmiterrs             \n" +
                " FROM `sysnetdev` t WHERE ";
        sql += sqlWhere + " t.dayno=? ";
        params.add(dayNo);
        if (!hostName.isEmpty()) {
            sql += " and t.hostName=?";
            params.add(hostName);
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
            if (limit <= 0) {
                limit = 100;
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

    /**
     * 生成 Loadbalancer按时间维度聚合sql
     *
     * @param params
     * @param tableName
     * @param tstype
     * @param lbName
     * @param hostName
     * @param appName
     * @param dayNo
     * @param startTs
     * @param endTs
     * @param limit
     * @param offset
     * @param excludeDims
     * @param qryParams
     * @return
     */

    private String buildAppLbSummarySql(List<Object> params, String tableName, int tstype,
                                        String lbName, String hostName, String appName, int dayNo, long startTs, long endTs,
                                        int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams) {

        long lbSummeryInterval = SysConfig.getLBSummaryInterval();
        long lbDetailInterval = SysConfig.getLBDetailInterval();
        String sql = "";
        String tsExp = "";
        if (tstype == 1) {
            //按分钟分段,采集间隔不小于30秒时按5分钟分段
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
            if (lbSummeryInterval >= 30000 || lbDetailInterval >= 30000) {
                tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
            }
        } else if (tstype == 2) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
        } else if (tstype == 3) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
        } else if (tstype == 4) {
            tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
        }
        String groupByDims = "hostname,appname,yearno,monthno,dayno,policyname,lbname";
        String sqlWhere = "";
        String orderBy = "lbname,appname,hostname,ts";
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
        boolean delDim = !groupByDims.equals(parts[0]);
        sqlWhere = parts[1];
        orderBy = parts[2];
        sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts                       \n" +
                " ,AVG(scur) avg_scur,MAX(scur) max_scur,MAX(smax) max_smax   ,sum(stot) stot  ,sum(`bin`) 'bin' ,sum(bout) bout \n" +
                " ,sum(chkfail) chkfail ,sum(downtime) downtime  ,sum(lbtot) lbtot  ,AVG(rate) avg_rate,MAX(rate_max) rate_max\n" +
                " ,AVG(check_duration) avg_check_duration,MAX(check_duration) max_check_duration            \n" +
                " ,sum(hrsp_1xx) hrsp_1xx  ,sum(hrsp_2xx) hrsp_2xx  ,sum(hrsp_3xx) hrsp_3xx  ,sum(hrsp_4xx) hrsp_4xx ,sum(hrsp_5xx) hrsp_5xx \n" +
                " ,sum(hrsp_other) hrsp_other   ,AVG(req_rate) avg_req_rate,MAX(req_rate_max) req_rate_max  ,sum(req_tot) req_tot \n" +
                " ,SUBSTRING_INDEX(GROUP_CONCAT( t.status ORDER BY t.time DESC ),',',1) last_status FROM `applbsummary` t WHERE ";
        sql += sqlWhere + " t.dayno=? ";
        params.add(dayNo);
        if (!appName.isEmpty()) {
            sql += " and t.appName=?";
            params.add(appName);
        }
        if (!lbName.isEmpty()) {
            sql += " and t.lbName=?";
            params.add(lbName);
        }
        if (!hostName.isEmpty()) {
            sql += " and t.hostName=?";
            params.add(hostName);
        }
        if (startTs > 0) {
            sql += " and " + tsExp + ">=?";
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += " and " + tsExp + "<?";
            params.add(endTs);
        }
        sql += " GROUP BY " + groupByDims + "  ," + tsExp;
        if (!delDim) {
            sql += " ORDER BY " + orderBy;
            if (limit <= 0) {
                limit = 100;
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

    public static class TabDimConfig {
        public String tableName;
        public String dbtb;
        public Map<String, List<String>> dimType = new HashMap<>();//分组维度组合类型
        public Map<String, Boolean> dimMap = new HashMap<>(); //表的所有分组维度map
        public Map<String, DimSumMethod> idxDim = new HashMap<>();//表所有非维度字段及其聚合方式
    }

    static class DimSumMethod {
        String idxName;
        Map<String, String> dimMethod = new HashMap<>();

        DimSumMethod(String idxName) {
            this.idxName = idxName;
        }
    }

}
