package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MysqlUserLogin;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends ServiceReqHandler {

	final String parPath;
	static Map<String, Object> apiRes = new HashMap<>();

    static Map<String, Boolean> RealHostNameReq = new HashMap<>();
    static Map<String, Boolean> RealAppNameReq = new HashMap<>();


    private Object getRealTableData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!apiRes.containsKey(parPath + "get/tableData")) {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> order = new HashMap<String, Object>();
			params.put("tableName", order);
			order.put("type", "String");
			order.put("desc", "要查询的数据表名称, 返回对应数据的最新数据");
			order.put("values", RealTableList);

			Map<String, Object> appName = new HashMap<String, Object>();
			params.put("appName", appName);
			appName.put("type", "String");
			appName.put("desc", "要查询的数据的对应应用名称");


			Map<String, Object> hostName = new HashMap<String, Object>();
			params.put("hostName", hostName);
			hostName.put("type", "String");
			hostName.put("desc", "要查询的数据的对应主机名称");


			Map<String, Object> offset = new HashMap<String, Object>();
			params.put("offset", offset);
			offset.put("type", "int");
			offset.put("desc", "分页查询的开始位置(appoptlog滚屏)");


			Map<String, Object> limit = new HashMap<String, Object>();
			params.put("limit", limit);
			limit.put("type", "int");
			limit.put("desc", "分页查询的大小(appoptlog滚屏)");

			apiRes.put(parPath + "get/tableData", params);
		}
		if(request!=null && response!=null) {
            Map<String, Object> params = getBody(request);
            if(params == null || params.isEmpty()){
                params = new HashMap<>();
                String reqPaths = "hostName,tableName,appName,offset,limit";
                for (String key :reqPaths.split(",")) {
                    String value = request.getParameter(key);
                    if (value != null) params.put(key, value);
                }
            }
            final String tableName = SysConfig.getMapValue(params, "tableName", "");
            if (tableName.isEmpty()) {
                throw new ParamsException("参数错误,tableName不能为空");
            }
            final String appName = SysConfig.getMapValue(params, "appName", "");

            final String hostName = SysConfig.getMapValue(params, "hostName", "");
            int offset = Convert.toInt(SysConfig.getMapValue(params, "offset", "-1"), -1);
            int limit = Convert.toInt(SysConfig.getMapValue(params, "limit", "-1"), -1);

            return queryRealTableData(tableName, hostName, appName, offset, limit);
        }
		return null;

	}


    public Object queryRealTableData(DataAccess access, String tableName, String hostName, String appName,int offset, int limit) {

        int parNum = Convert.toInt(InstallConstant.getDayNo());
        if (hostName.isEmpty() && RealHostNameReq.containsKey(tableName) && RealHostNameReq.get(tableName)) {
            throw new ParamsException("参数错误:缺少hostName");
        }
        if (appName.isEmpty() && RealAppNameReq.containsKey(tableName) && RealAppNameReq.get(tableName)) {
            throw new ParamsException("参数错误:缺少appName");
        }
        if ("appstate".equals(tableName) && hostName.isEmpty() && appName.isEmpty()) {
            throw new ParamsException("参数错误:appName和hostName必需有一个");
        }
        String sql;
        if ("sysstatus".equals(tableName)) {
            sql = "SELECT * FROM   `sysstatus` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? ";
            sql += "ORDER BY t.time DESC LIMIT 1";
            return access.queryForMap(sql, hostName);

        } else if ("sysdstat".equals(tableName)) {
            sql = "SELECT * FROM   `sysdstat` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? ";
            sql += "ORDER BY t.id DESC LIMIT 1";
            return access.queryForMap(sql, hostName);
        } else if ("sysnetdev".equals(tableName)) {
            sql = " SELECT * FROM `sysnetdev` t WHERE t.`dayno`=" + parNum + " AND t.logid =";
            sql += "(SELECT logid FROM sysnetdev a WHERE a.`dayno`=" + parNum + " AND a.hostname=? ";
            sql += " ORDER BY t.time DESC LIMIT 1)";
            return access.queryForList(sql, hostName);

        } else if ("sysdiskstats".equals(tableName)) {
            sql = "SELECT * FROM   `sysdiskstats` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` = ";
            sql += "(SELECT logid   FROM `sysdiskstats` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 ) ";
            return access.queryForList(sql, hostName);
        } else if ("sysdiskdf".equals(tableName)) {
            sql = "SELECT * FROM   `sysdiskdf` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` =";
            sql += " (SELECT logid   FROM `sysdiskdf` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            return access.queryForList(sql, hostName);
        } else if ("sysdiskblk".equals(tableName)) {
            sql = "SELECT * FROM   `sysdiskblk` t WHERE t.`dayno`=" + parNum+ " AND t.`hostname`=? ";
            return access.queryForList(sql, hostName);
        } else if ("hostinfo".equals(tableName)) {
            sql = "SELECT * FROM   `hostinfo` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` =";
            sql += " (SELECT logid   FROM `hostinfo` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            return access.queryForMap(sql, hostName);
        } else if ("hostdockerstat".equals(tableName)) {
            sql = "SELECT * FROM   `hostdockerstat` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` =";
            sql += " (SELECT logid   FROM `hostdockerstat` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            if (appName.isEmpty()) {
                return access.queryForList(sql, hostName);
            }
            sql += "and appname=? ";
            return access.queryForList(sql, hostName, appName);

        } else if ("hostcontainerinspect".equals(tableName)) {
            sql = "SELECT * FROM   `hostcontainerinspect` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` =";
            sql += " (SELECT logid FROM `hostcontainerinspect` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            if (appName.isEmpty()) {
                return access.queryForList(sql, hostName);
            }
            sql += "and appname=? ";
            return access.queryForList(sql, hostName, appName);
        } else if ("systopps".equals(tableName)) {
            sql = "SELECT * FROM   `systopps` t WHERE t.`dayno`=" + parNum+ " AND t.`logid` =";
            sql += " (SELECT logid   FROM `systopps` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            return access.queryForList(sql, hostName);
        } else if ("elastichostscore".equals(tableName)) {
            sql = "SELECT * FROM   `elastichostscore` t  WHERE t.`dayno`=" + parNum+ " AND t.`logid` = ";
            sql += "(SELECT logid   FROM `elastichostscore` a WHERE a.`dayno`=" + parNum+ " AND a.`hostname`=? ";
            sql += "ORDER BY a.id DESC LIMIT 1 )";
            return access.queryForMap(sql, hostName);

        } else if ("appstate".equals(tableName)) {
            if (appName.isEmpty()) {
                sql = "SELECT * FROM `appstate` t  INNER JOIN ( SELECT MAX(a.logid) logid FROM appstate a ";
                sql += "WHERE a.`dayno`=" + parNum + " AND a.`hostname`=? AND a.time > DATE_ADD( NOW(),INTERVAL -1 HOUR) GROUP BY a.`appname` ";
                sql += ")a1 ";
                sql += "  ON a1.logid=t.`logid`  WHERE t.`dayno`=" + parNum + " AND t.`hostname`=?";
                sql += " ORDER BY t.`appname` ";
                return access.queryForList(sql, hostName,hostName);
            }
            /*
             * 多应用:多应用查询,查集群的多个主机对应该应用的状态
             */
            if (hostName.isEmpty()) {
                sql = "SELECT * FROM `appstate` t ";
                sql += "WHERE t.`dayno`=" + parNum + " AND  t.`appname`=? AND t.`logid` IN ( ";
                sql += " SELECT MAX(logid)  FROM `appstate` a WHERE  a.`dayno`=" + parNum + " AND a.`appname`=? GROUP BY a.`hostname`";
                sql += ") ORDER BY t.id DESC LIMIT " + master.zkClusterNodeTracker.clusterNodes.size();
                return access.queryForList(sql, appName, appName);
            }
            sql = "SELECT * FROM `appstate` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? AND t.`appname`=? ORDER BY t.id DESC LIMIT  1";
            return access.queryForMap(sql, hostName, appName);

        } else if ("appoptlog".equals(tableName)) {
            if (limit == -1) {
                limit = 100;
                offset = 0;
            }
            sql = "SELECT * FROM `appoptlog` t";
            if (hostName.isEmpty() == false && appName.isEmpty() == false) {
                sql += " WHERE t.`hostname`=? AND t.`appname`=? ORDER BY t.datetime DESC LIMIT " + limit + " offset " + offset;
                return access.queryForList(sql, hostName, appName);
            } else if (hostName.isEmpty() == false) {
                sql += " WHERE t.`hostname`=?  ORDER BY t.datetime DESC LIMIT " + limit + " offset " + offset;
                return access.queryForList(sql, hostName);
            } else if (appName.isEmpty() == false) {
                sql += " WHERE t.`appname`=?  ORDER BY t.datetime DESC LIMIT " + limit + " offset " + offset;
                return access.queryForList(sql, appName);
            }
            sql += " ORDER BY t.datetime DESC LIMIT " + limit + " offset " + offset;
            return access.queryForList(sql);

        } else if ("appcontainerprocs".equals(tableName)) {
            sql = "SELECT * FROM `appcontainerprocs` t WHERE t.`dayno`=" + parNum + " AND t.`pid`!=0 and  t.`logid` =";
            sql += " (SELECT logid   FROM `appcontainerprocs` a WHERE a.`dayno`=" + parNum + " AND  a.`hostname`=?";
            sql += " AND a.`appname`=? ORDER BY a.id DESC LIMIT 1 )";
            return access.queryForList(sql, hostName, appName);

        } else if ("appcontainerstatus".equals(tableName)) {
            sql = "SELECT * FROM `appcontainerstatus` t WHERE t.`dayno`=" + parNum + " AND t.`logid` = ";
            sql += "(SELECT logid   FROM `appcontainerstatus` a WHERE a.`dayno`=" + parNum + " AND a.`hostname`=?";
            sql += " AND a.`appname`=? ORDER BY a.id DESC LIMIT 1 ) ";
            return access.queryForList(sql, hostName, appName);
        } else if ("elasticappscore".equals(tableName)) {
            sql = "SELECT * FROM `elasticappscore` t   WHERE t.`dayno`=" + parNum + " AND t.`logid` =";
            sql += " (SELECT logid   FROM `elasticappscore` a WHERE a.`dayno`=" + parNum + " AND  a.`appname`=?";
            sql += " ORDER BY a.logid DESC LIMIT 1 )";
            return access.queryForMap(sql, appName);

        } else if ("elasticapphostscore".equals(tableName)) {
            sql = "SELECT * FROM `elasticapphostscore` t WHERE t.`dayno`=" + parNum + " AND t.`logid` = ";
            sql += "(SELECT logid   FROM `elasticappscore` a WHERE a.`dayno`=" + parNum + " AND  a.`appname`=? ";
            sql += "ORDER BY a.logid DESC LIMIT 1) ";
            return access.queryForList(sql, appName);

        } else if ("elasticappalert".equals(tableName)) {
            sql = "SELECT * FROM `elasticappalert` t WHERE t.`dayno`=" + parNum + " AND t.`appname`=? ";
            sql += "ORDER BY t.`id` DESC LIMIT 1";
            return access.queryForMap(sql, appName);
        } else if ("applbsummary".equals(tableName)) {
            if (!hostName.isEmpty()) {
                sql = "SELECT * FROM `applbsummary` t  WHERE t.`dayno`=" + parNum + " AND t.`appname`=? AND t.`hostname`=? AND t.`logid` =";
                sql += " (SELECT logid   FROM `applbsummary` a WHERE a.`dayno`=" + parNum + " AND  a.`appname`=?";
                sql += " ORDER BY a.id DESC LIMIT 1 )";
                return access.queryForList(sql, appName, hostName, appName);
            } else {
                sql = "SELECT * FROM `applbsummary` t  WHERE t.`dayno`=" + parNum + " AND t.`appname`=? AND   t.`logid` =";
                sql += " (SELECT logid   FROM `applbsummary` a WHERE a.`dayno`=" + parNum + " AND  a.`appname`=?";
                sql += " ORDER BY a.id DESC LIMIT 1 )";
                return access.queryForList(sql, appName, appName);
            }
        }
        return queryOtherRealTableData(access, tableName, parNum, hostName, appName, offset, limit);
    }


    public Object queryOtherRealTableData(DataAccess access, String tableName, int parNum, String hostName, String appName, int offset, int limit) {
        if (MonitorConfigZkTracker.getMonPo(tableName) != null) {
            MonitorConfig.MonitorPO monPo = MonitorConfigZkTracker.getMonPo(tableName);
            List<Object> params = new ArrayList();
            String sql = "SELECT * FROM `" + tableName + "` t  WHERE t.`dayno`=" + parNum;
            String logSql = "SELECT max(logid)logid  FROM `" + tableName + "` a WHERE a.`dayno`=" + parNum;
            if (!appName.isEmpty()) {
                sql += " AND t.`appname`=? ";
                params.add(appName);
            }
            if (!hostName.isEmpty()) {
                sql += " AND t.`hostName`=? ";
                params.add(hostName);
            }
            if (!appName.isEmpty()) {
                logSql += " AND t.`appname`=? ";
                params.add(appName);
            }
            if (!monPo.getRunHost().equals("master")) {
                if (!hostName.isEmpty()) {
                    logSql += " AND t.`hostName`=? ";
                    params.add(hostName);
                }
            }
            logSql += " GROUP BY hostname";
            sql += " AND t.`logid` in (" + logSql + ")";
            return access.queryForList(sql, params.toArray());
        }
        if ("processlist".equals(tableName)) {
            if (appName.isEmpty()) {
                throw new ParamsException("请指定应用名称");
            }
            // the application name becomes part of a quoted table name
            if (appName.indexOf('`') >= 0) {
                throw new ParamsException("请指定应用名称");
            }
            if (!MysqlUserLogin.useComtable) {
                tableName = appName + "_processlist";
            }else{
                tableName = "mysql_processlist";
            }
            String sql = "SELECT * FROM `" + tableName + "` t WHERE t.`dayno`=" + parNum;
            sql += " AND t.`appname`=? ";
            sql += "AND t.logid IN (SELECT MAX(logid) FROM `" + tableName + "` a WHERE a.dayno=" + parNum + " and a.`appname`=?  ) ";
            sql += " ORDER BY t.`proid`  ";
            return access.queryForMap(sql,appName,appName);
        }
        throw new ParamsException("暂时不支持查询表数据:tableName="+tableName);
    }
}
