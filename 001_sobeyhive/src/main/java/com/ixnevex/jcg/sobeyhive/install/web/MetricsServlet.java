package com.ixnevex.jcg.sobeyhive.install.web;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.metrics.DBWriter;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorDataZkTracker;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.jdbc.DataSourceImpl;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends ServiceReqHandler {
    private static final long serialVersionUID = 4936178850270188796L;
    final String parPath;
    static boolean inited = false;
    static int partition;
    static int partitionType = MetricsConfig.getOutputPartition("db");
    static int reservedSize = MetricsConfig.getOutputReservedSize("db");
    
    Object mutex = new Object();
    static Map<String, Object> apiRes = new HashMap<String, Object>();
    public MetricsServlet(DaemonMaster daemonMaster, String parPath) {
        super();
        this.parPath = parPath;
        this.master = daemonMaster;
    }

    void checkClusterInited() throws IOException {
        if (!master.serviceIsInited()) {
            throw new ConfigException("集群未正确初始化");
        }

        if (!master.haveMaster()) {
            throw new ConfigException("集群未正确启动,没有master");
        }
    }

    static long lastPrinttime = 0;

    public void getConfig() throws IOException {
        DaemonMaster.updateSysConfig(master.getZkClient());
        List<String> outList = MetricsConfig.getMetricsOuptList();

        if (outList.contains("db")) {
            partition = MetricsConfig.getOutputPartition("db");
            try {
                synchronized (apiRes) {
                    if (DBWriter.dbUrl == null || DBWriter.user == null || DBWriter.password == null) {
                        if(!master.isMaster()){
                            String dbUrl = MetricsConfig.getOutputUrl("db");
                            String user = MetricsConfig.getOutputUser("db");
                            String password = MetricsConfig.getOutputPassword("db");
                            DBWriter.user = user;
                            DBWriter.dbUrl = dbUrl;
                            DBWriter.password = password;
                            DBWriter.dbKey = user + "/" + password + "@" + dbUrl;
                        }
                    }
                   
                    if (!DataSourceManager.containKey(DBWriter.dbKey)) {
                        if (DBWriter.dbUrl == null || DBWriter.user == null || DBWriter.password == null) {
                            throw new IOException("请稍后重试 ");
                        }
                        DataSourceImpl dbImpl = new DataSourceImpl(DBWriter.dbUrl, DBWriter.user, DBWriter.password);
                        DataSourceManager.addDataSource(DBWriter.dbKey, dbImpl);
                        // 指定autocommit=false
                        dbImpl.setDefaultAutoCommit(false);
                        dbImpl.setRemoveAbandoned(false);
                        // 指定maxActive=50
                        dbImpl.setMaxActive(50);
                        dbImpl.setAsyncCloseConnectionEnable(true);
                        // 指定initialSize=5
                        dbImpl.setInitialSize(5);
                        // 指定maxWait=30000 (毫秒)。
                        dbImpl.setMaxWait(30000);
                        // 设置查询超时时间.
                        dbImpl.setQueryTimeout(60000);
                        // 设置测试脚本,数据库连接池验证使用
                        dbImpl.setValidationQuery("select 1");
                        // 设置Statement缓存数
                        dbImpl.setMaxOpenPreparedStatements(30);
                        // 设置每个连接上PSCache的大小
                        dbImpl.setMaxPoolPreparedStatementPerConnectionSize(30);
                        DruidPooledConnection conn = null;
                        // 预先获取连接对象, 提前加载数据库驱动.
                        conn = dbImpl.getConnection();
                        if (conn != null) {
                            conn.close();
                        }
                    }
                    if (!apiRes.containsKey("outputConfig")) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        apiRes.put("outputConfig", params);
                        params.put("outList", MetricsConfig.getMetricsOuptList());
                        params.put("dbUrl", MetricsConfig.getOutputUrl("db"));
                        params.put("user", MetricsConfig.getOutputUser("db"));
                    }
                }

                DataAccess access = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
                for (String tableName : new String[] { "sysdiskstats", "sysdiskdf", "hostinfo", "hostdockerstat", "hostcontainerinspect", "systopps", "elastichostscore", "appcontainerprocs", "appcontainerstatus", "elasticappscore", "elasticapphostscore", "applbsummary", "lbssummary" }) {
                    String idxSql = "SELECT COUNT(0) FROM mysql.`innodb_index_stats` t WHERE t.`index_name`=?";
                    if (access.queryForInt(idxSql, new Object[] { tableName + "_logid" }) == 0) {
                        String csql = "CREATE INDEX " + tableName + "_logid ON " + tableName + "(logid)";
                        access.execNoQuerySql(csql);
                    }
                }

                inited = true;
                return;
            } catch (Throwable e) {
                inited = false;
                throw new IOException(e);
            }
        }
        throw new IOException("未配置日志库");
    }

    @Override
    protected boolean checkPathOnMaster(String path) {
        if (path.equals(parPath + "get/lbsSummary"))
            return true;
        if (path.equals(parPath + "get/lbsAppSummary"))
            return true;
        if (path.equals(parPath + "get/appLbStatus"))
            return true;
        if (path.equals(parPath + "get/lbsStatus"))
            return true;
        if (path.equals(parPath + "get/monitor"))
            return true;
        return false;
    }

    @Override
    protected boolean checkPathOnLocal(String path, HttpServletRequest request) {
        if (path.equals(parPath + "get/sysInfo")) {
            String hostName = request.getParameter("hostName");
            if (hostName != null) {
                if (master.hostName.equals(hostName))
                    return true;
                return false;
            }
            return true;
        }
        if (path.equals(parPath + "get/lbsSummary"))
            return true;
        return true;
    }

    static boolean dockerStatsFlag = SysConfig.getDockerStatsFlag();

    @Override
    public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long stTime = System.currentTimeMillis();
        String path = request.getRequestURI();
        path = path.replaceAll("//", "/");
        Map<String, Object> resultset = new HashMap<String, Object>();
        Object resValue = null;

        try {
            checkClusterInited();
            if (path.equals(parPath + "get/tableData")) {
                if (!inited)
                    getConfig();
                resValue = getRealTableData(request, response);
            } else if (path.equals(parPath + "get/summaryData")) {
                if (!inited)
                    getConfig();
                resValue = getSummaryData(request, response);
            } else if (path.equals(parPath + "get/indexData")) {
                if (!inited)
                    getConfig();
                resValue = getCalcData(request, response);
            } else if (path.equals(parPath + "get/monitor")) {
                resValue = getMonitorInfo(request, response);
            } else if (path.equals(parPath + "get/sysInfo")) {
                resValue = getSysInfo(request, response);
            } else if (path.equals(parPath + "get/lbsSummary")) {
                resValue = getLbsSummary(request, response);
            } else if (path.equals(parPath + "get/lbsAppSummary")) {
                resValue = getLbsAppSummary(request, response);
            } else if (path.equals(parPath + "get/lbsStatus")) {
                Map<String, Object> params = getBody(request);
                String lbName = "";
                if (params == null || !params.containsKey("lbName")) {
                    lbName = request.getParameter("lbName");
                } else {
                    lbName = Convert.toString(params.get("lbName"), "");
                }
                resValue = LoadBalanceListern.getLbStatus(lbName);
            } else if (path.equals(parPath + "get/appLbStatus")) {
                Map<String, Object> params = getBody(request);
                String appName = "";
                if (params == null || !params.containsKey("appName")) {
                    appName = request.getParameter("appName");
                } else {
                    appName = Convert.toString(params.get("appName"), "");
                }
                if (appName == null || appName.isEmpty()) {
                    resValue = LoadBalanceListern.appHaStatus;
                } else {
                    Map<String, Object> appHa = (Map<String, Object>) LoadBalanceListern.appHaStatus.get(appName);
                    Map<String, Object> resMap = new HashMap<String, Object>();
                    resMap.put(appName, appHa);
                    resMap.put("time", LoadBalanceListern.appHaStatus.get("time"));
                    resMap.put("timeStr", LoadBalanceListern.appHaStatus.get("timeStr"));
                    resValue = resMap;
                }
            } else {
                if (path.startsWith(parPath) || path.equals(parPath.substring(0,parPath.length()-1))) {
                    getRealTableData(null, null);
                    getSummaryData(null, null);
                    getCalcData(null, null);
                    getSysInfo(null, null);
                    getLbsSummary(null, null);
                    getLbsAppSummary(null, null);
                    getMonitorInfo(null, null);
                    
                    if (!apiRes.containsKey(parPath + "get/lbsStatus")) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        Map<String, Object> lbName = new HashMap<String, Object>();
                        params.put("lbName", lbName);
                        lbName.put("type", "String");
                        lbName.put("desc", "要查询的负载均衡名称");

                        apiRes.put(parPath + "get/lbsStatus", params);
                    }
                    if (!apiRes.containsKey(parPath + "get/appLbStatus")) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        Map<String, Object> appName = new HashMap<String, Object>();
                        params.put("appName", appName);
                        appName.put("type", "String");
                        appName.put("desc", "要查询的负载均衡状态的应用名称");

                        apiRes.put(parPath + "get/appLbStatus", params);
                    }
                    resValue = apiRes;
                }
                else
                    throw new ConfigException("not supppot url:" + path);
            }

            response.setHeader("Content-Type", "application/json;charset=UTF-8");
            resultset.put("code", 0);
            resultset.put("result", resValue);
            long useTime = System.currentTimeMillis() - stTime;
            resultset.put("usetime", useTime);
            resultset.put("actime", System.currentTimeMillis());
            if (useTime > 2000) {
                resultset.put("alert", "查询性能较慢,请增加查询条件或指定小一点的时间范围");
            }
            return InstallConstant.objectMapper.writeValueAsString(resultset);
        } catch (Throwable e) {
            String qstr = request.getQueryString();
            qstr = qstr != null && !qstr.isEmpty() ? "?" + qstr : "";
            String str = "URL:[" + request.getRequestURI() + qstr + "]  error:\n" + getErrorMsg(e);

            if (e.getMessage() != null && e.getMessage().indexOf("未配置日志库") != -1) {
                if (System.currentTimeMillis() - lastPrinttime > 60000) {
                    LogUtils.error("URL:[" + request.getRequestURI() + qstr + "]error:" + e.getMessage());
                    lastPrinttime = System.currentTimeMillis();
                }
            } else {
                LogUtils.error("URL:[" + request.getRequestURI() + qstr + "]error:", e);
            }
            path = request.getRequestURI();

            response.setHeader("Content-Type", "application/json;charset=UTF-8");
            Map<String, Object> res = new HashMap<String, Object>();
            res.put("code", 1);
            res.put("msg", str);
            res.put("time", DateUtils.format(new Date()));
            return InstallConstant.objectMapper.writeValueAsString(res);
        } finally {
            DataSourceManager.destroy();
        }
    }

    /**
     * 获取监控信息
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    private Object getMonitorInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!apiRes.containsKey(parPath + "get/monitor")) {
            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, Object> hostName = new HashMap<String, Object>();
            params.put("hostName", hostName);
            hostName.put("type", "String");
            hostName.put("desc", "要查询的数据的对应主机名称");

            Map<String, Object> appName = new HashMap<String, Object>();
            params.put("appName", appName);
            appName.put("type", "String");
            appName.put("desc", "指定应用");

            Map<String, Object> tableName = new HashMap<String, Object>();
            params.put("tableName", tableName);
            tableName.put("type", "String");
            tableName.put("desc", "监控数据目标表名称");
            tableName.put("values", MonitorConfig.monitorConfig.keySet());
            apiRes.put(parPath + "get/monitor", params);
        }
        if( request==null || response==null)      return null;
        
        Map<String, Object> params = getBody(request);
        if (params==null || params.isEmpty()) {
            params = new HashMap<String, Object>();
            String tableName = request.getParameter("tableName");
            if (tableName != null)
                params.put("tableName", tableName);

            String hostName = request.getParameter("hostName");
            if (hostName != null)
                params.put("hostName", hostName);

            String appName = request.getParameter("appName");
            if (appName != null)
                params.put("appName", appName);
        }
        String tableName = Convert.toString(params.get("tableName"), "");
        if (tableName == null || tableName.isEmpty()) {
            throw new ParamsException("pararm error: tableName is not exists");
        }

        String hostName = Convert.toString(params.get("hostName"), "");
        String appName = Convert.toString(params.get("appName"), "");

        return MonitorDataZkTracker.getMonitorData(tableName, hostName, appName);
    }

}
