/*
 * Serves the cluster monitoring HTTP API: doHttp matches the request URI against parPath plus a
 * route name and hands the request to one handler, which returns raw latest rows, time-bucketed
 * summaries, named index aggregates, ZooKeeper-tracked monitor data, this host's system info, or
 * load-balancer status. Database routes first run getConfig, which registers a Druid pool under
 * DBWriter.dbKey and sets the static inited flag so later requests skip that setup. Each handler
 * also records its parameter description in the static apiRes map, and the whole map is returned
 * when the bare prefix is requested. Summary queries come from per-table SQL builders. When
 * excludeDims removes grouping columns, groupExcDimSql wraps that SQL in an outer re-aggregation
 * driven by per-table metadata cached in tabQueryColMaps. The static block fills the
 * required-parameter tables and the index rule registry before any request arrives.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.ResMonitorThread;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.sobeyhive.metrics.DBWriter;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorDataZkTracker;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MysqlUserLogin;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.jdbc.DataSourceImpl;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统监控的实例查询类
 */
public class MetricsServlet extends ServiceReqHandler {
    private static final long serialVersionUID = 4936178850270188796L;
    /**
     * Route prefix; every route is matched as parPath + "get/...". The catalogue branch in doHttp
     * also accepts parPath without its last character, so the prefix is expected to end with a
     * separator.
     */
    final String parPath;
    /**
     * Shared by all instances. It becomes true only after getConfig has finished, and getConfig
     * sets it back to false on any failure, so the next database request runs the whole setup
     * again.
     */
    static boolean inited = false;
    static int partition;
    static int partitionType = MetricsConfig.getOutputPartition("db");
    static int reservedSize = MetricsConfig.getOutputReservedSize("db");
    
    Object mutex = new Object();
    /**
     * Static catalogue keyed by parPath + route, each value being that route's parameter
     * description; it also holds an "outputConfig" entry. Handlers add their entry on first call
     * and the catalogue request returns the whole map. getConfig also synchronizes on this object.
     */
    static Map<String, Object> apiRes = new HashMap<String, Object>();
    /**
     * master supplies the cluster checks, the ZooKeeper client, this node's hostName and the
     * cluster node count used by several queries.
     */
    public MetricsServlet(DaemonMaster daemonMaster, String parPath) {
        super();
        this.parPath = parPath;
        this.master = daemonMaster;
    }

    /**
     * Runs before any routing in doHttp, so every route, including the catalogue, fails with code
     * 1 until the service is initialised and a master exists.
     */
    void checkClusterInited() throws IOException {
        if (!master.serviceIsInited()) {
            throw new ConfigException("集群未正确初始化");
        }

        if (!master.haveMaster()) {
            throw new ConfigException("集群未正确启动,没有master");
        }
    }

    /**
     * Time of the last "未配置日志库" log line; doHttp uses it to log that error at most once per 60
     * seconds.
     */
    static long lastPrinttime = 0;

    /**
     * Refreshes system config from ZooKeeper and proceeds only when "db" is one of the metrics
     * outputs; otherwise it falls through to the final IOException. Inside, it makes sure a pool
     * exists for DBWriter.dbKey, publishes the output config, and creates any missing logid
     * indexes. Any Throwable is wrapped as IOException after inited is cleared.
     */
    public void getConfig() throws IOException {
        DaemonMaster.updateSysConfig(master.getZkClient());
        List<String> outList = MetricsConfig.getMetricsOuptList();

        if (outList.contains("db")) {
            partition = MetricsConfig.getOutputPartition("db");
            try {
                // Serialises the check-then-register of the data source so that concurrent first
                // requests cannot both create a pool for the same key.
                synchronized (apiRes) {
                    if (DBWriter.dbUrl == null || DBWriter.user == null || DBWriter.password == null) {
                        // Credentials are copied from MetricsConfig only on a non-master node and
                        // only while some DBWriter field is still null. On the master nothing is
                        // filled here, so the request fails with "请稍后重试" until DBWriter's fields
                        // are non-null.
                        if(!master.isMaster()){
                            String dbUrl = MetricsConfig.getOutputUrl("db");
                            String user = MetricsConfig.getOutputUser("db");
                            String password = MetricsConfig.getOutputPassword("db");
                            DBWriter.user = user;
                            DBWriter.dbUrl = dbUrl;
                            DBWriter.password = password;
                            // The key has the form user/password@url; every query in this class
                            // fetches its connection through DataSourceManager with this key.
                            DBWriter.dbKey = user + "/" + password + "@" + dbUrl;
                        }
                    }
                   
                    // A pool is created once per key; later calls skip the setup and only run the
                    // index check below.
                    if (!DataSourceManager.containKey(DBWriter.dbKey)) {
                        if (DBWriter.dbUrl == null || DBWriter.user == null || DBWriter.password == null) {
                            throw new IOException("请稍后重试 ");
                        }
                        DataSourceImpl dbImpl = new DataSourceImpl(DBWriter.dbUrl, DBWriter.user, DBWriter.password);
                        // The pool is registered before it is configured; the setters below act on
                        // the same object that is now held in the manager.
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
                        // A connection failure here escapes to the outer catch, leaves inited
                        // false and is reported to the caller as an IOException.
                        DruidPooledConnection conn = null;
                        // 预先获取连接对象, 提前加载数据库驱动.
                        conn = dbImpl.getConnection();
                        if (conn != null) {
                            conn.close();
                        }
                    }
                    // Published once for the API catalogue: the output list, URL and user. The
                    // password is not included.
                    if (!apiRes.containsKey("outputConfig")) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        apiRes.put("outputConfig", params);
                        params.put("outList", MetricsConfig.getMetricsOuptList());
                        params.put("dbUrl", MetricsConfig.getOutputUrl("db"));
                        params.put("user", MetricsConfig.getOutputUser("db"));
                    }
                }

                DataAccess access = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
                // Only these tables get an index; they are the ones whose latest-row queries in
                // queryRealTableData select by logid.
                for (String tableName : new String[] { "sysdiskstats", "sysdiskdf", "hostinfo", "hostdockerstat", "hostcontainerinspect", "systopps", "elastichostscore", "appcontainerprocs", "appcontainerstatus", "elasticappscore", "elasticapphostscore", "applbsummary", "lbssummary" }) {
                    String idxSql = "SELECT COUNT(0) FROM mysql.`innodb_index_stats` t WHERE t.`index_name`=?";
                    // Acts only on tables present in the current schema and lacking an index named
                    // <table>_logid. For example, if sysdiskdf exists without sysdiskdf_logid, the
                    // loop runs CREATE INDEX sysdiskdf_logid ON sysdiskdf(logid). A second run
                    // finds the index and does nothing.
                    if (access.queryForInt("SELECT COUNT(0) FROM information_schema.tables t WHERE t.table_schema=DATABASE() AND t.table_name=?", new Object[] { tableName }) > 0
                            && access.queryForInt(idxSql, new Object[] { tableName + "_logid" }) == 0) {
                        String csql = "CREATE INDEX " + tableName + "_logid ON " + tableName + "(logid)";
                        access.execNoQuerySql(csql);
                    }
                }

                // Reached only after the pool and the index checks succeed; from then on the
                // database routes no longer call getConfig.
                inited = true;
                return;
            } catch (Throwable e) {
                inited = false;
                throw new IOException(e);
            }
        }
        // Reached only when "db" is not a configured output. doHttp looks for this exact message
        // to throttle its logging.
        throw new IOException("未配置日志库");
    }

    /**
     * Returns true for exactly five routes: lbsSummary, lbsAppSummary, appLbStatus, lbsStatus and
     * monitor. Every other path returns false.
     */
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

    /**
     * For get/sysInfo it returns false only when a hostName parameter names a different host; for
     * example, hostName=node2 on node1 gives false, while no hostName gives true. Every other path
     * returns true, so the separate lbsSummary test changes nothing.
     */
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

    /**
     * Read at class load. It is declared above the static block, so its value is already set when
     * configIndex decides whether to register the container indexes.
     */
    static boolean dockerStatsFlag = SysConfig.getDockerStatsFlag();

    /**
     * Returns a JSON string in both outcomes: {code:0, result, usetime, actime} on success, or
     * {code:1, msg, time} when anything throws. The pooled data sources are destroyed in finally
     * after every request, successful or not.
     */
    @Override
    public String doHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long stTime = System.currentTimeMillis();
        String path = request.getRequestURI();
        // Collapses double slashes so that a URI such as /prefix//get/tableData still matches the
        // route comparisons below.
        path = path.replaceAll("//", "/");
        Map<String, Object> resultset = new HashMap<String, Object>();
        Object resValue = null;

        try {
            checkClusterInited();
            if (path.equals(parPath + "get/tableData")) {
                // Only the three database-backed routes trigger getConfig, and only until it first
                // succeeds.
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
                // lbName comes from the JSON body when the body contains it, otherwise from the
                // query string. It can be null when neither source has it.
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
                // An empty or missing appName returns the whole shared status map. Otherwise the
                // result holds only that app's entry plus time and timeStr copied from the shared
                // map; an unknown app yields a null value under its name.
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
                // Any unmatched path under the prefix, or the prefix itself without its last
                // character, returns the API catalogue. Anything else is rejected as unsupported.
                if (path.startsWith(parPath) || path.equals(parPath.substring(0,parPath.length()-1))) {
                    // Passing null request and response makes each handler only register its
                    // description and return early; getSummaryData also refreshes its tableName
                    // value list on every such call.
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
            // A slow query still returns code 0; responses taking over 2000 ms only gain an alert
            // text suggesting narrower conditions.
            if (useTime > 2000) {
                resultset.put("alert", "查询性能较慢,请增加查询条件或指定小一点的时间范围");
            }
            return InstallConstant.objectMapper.writeValueAsString(resultset);
        } catch (Throwable e) {
            // The error text carries the URI, with "?" and the query string when one exists, plus
            // the formatted error, and it is sent back to the caller in msg.
            String qstr = request.getQueryString();
            qstr = qstr != null && !qstr.isEmpty() ? "?" + qstr : "";
            String str = "URL:[" + request.getRequestURI() + qstr + "]  error:\n" + getErrorMsg(e);

            // The missing-log-database error is logged without a stack trace and at most once per
            // 60 seconds. Every other error is logged with its stack trace on each request.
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
            // Runs after both the success and the error return, including catalogue requests that
            // never touched the database.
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
        // The tableName value list is taken from the monitor config keys when this entry is first
        // registered. Later calls find the entry and do not rebuild it.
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
        // A null request or response is the catalogue call from doHttp: the description is
        // registered and nothing is queried.
        if( request==null || response==null)      return null;
        
        // The JSON body wins whenever it is non-empty; query parameters are read only when there
        // is no body, so the two sources are never merged.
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
        // tableName is required; hostName and appName default to empty strings before being passed
        // to the monitor tracker.
        String tableName = Convert.toString(params.get("tableName"), "");
        if (tableName == null || tableName.isEmpty()) {
            throw new ParamsException("pararm error: tableName is not exists");
        }

        String hostName = Convert.toString(params.get("hostName"), "");
        String appName = Convert.toString(params.get("appName"), "");

        return MonitorDataZkTracker.getMonitorData(tableName, hostName, appName);
    }

	/**
	 * Parses the indexData request and delegates to the list-based getCalcData overload. With a
	 * JSON body, indexNames must already be a list of strings. With query parameters, it is a
	 * required comma-separated string.
	 */
	private Object getCalcData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Register the parameter description of this API once
		if (!apiRes.containsKey(parPath + "get/indexData")) {

			Map<String, Object> params = new HashMap<String, Object>();

			Map<String, Object> indexNames = new HashMap<String, Object>();
			params.put("indexNames", indexNames);
			indexNames.put("type", "List<String>");
			indexNames.put("desc", "要查询的数据指标名称");
			indexNames.put("values", indexNameDesc);

			Map<String, Object> appName = new HashMap<String, Object>();
			params.put("appName", appName);
			appName.put("type", "String");
			appName.put("desc", "要查询的数据的对应应用名称");

			Map<String, Object> hostName = new HashMap<String, Object>();
			params.put("hostName", hostName);
			hostName.put("type", "String");
			hostName.put("desc", "要查询的数据的对应主机名称");

			Map<String, Object> lbName = new HashMap<String, Object>();
			params.put("lbName", lbName);
			lbName.put("type", "String");
			lbName.put("desc", "要查询的数据的对应负载均衡名称");

			Map<String, Object> startDateNo = new HashMap<String, Object>();
			params.put("startDateNo", startDateNo);
			startDateNo.put("type", "int");
			startDateNo.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");

			Map<String, Object> endDateNo = new HashMap<String, Object>();
			params.put("endDateNo", endDateNo);
			endDateNo.put("type", "int");
			endDateNo.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");

			apiRes.put(parPath + "get/indexData", params);
		}

		if (request == null || response == null) return null;

		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			String names = "indexNames,hostName,appName,lbName,startDateNo,endDateNo";
			for (String key : names.split(",")) {
				String value = request.getParameter(key);
				if (value != null) {
					params.put(key, value);
				}
			}
			Object indexNames = params.get("indexNames");
			if (indexNames == null) {
				throw new ParamsException("参数错误:indexNames 不存在");
			} else {
				// Wrapped in an ArrayList because Arrays.asList is fixed-size, and the debug
				// branch below clears and refills this list.
				params.put("indexNames", new ArrayList<>(Arrays.asList(indexNames.toString().split(","))));
			}
		}
		List<String> indexNames = (List<String>) params.get("indexNames");

		// debug=true in the query string, combined with the single name "all", expands the request
		// to every registered index. For example, indexNames=all&debug=true queries all rules
		// grouped by table. The debug flag is read from the query even when the body supplied the
		// names.
		if ("true".equals(request.getParameter("debug"))
				&& indexNames.size() == 1 && indexNames.get(0).equals("all")) {
			indexNames.clear();
			indexNames.addAll(indexTableMap.keySet());
		}

		String hostName = SysConfig.getMapValue(params, "hostName", "");
		String appName = SysConfig.getMapValue(params, "appName", "");
		String lbName = SysConfig.getMapValue(params, "lbName", "");
		String startDateNo = SysConfig.getMapValue(params, "startDateNo", "");
		String endDateNo = SysConfig.getMapValue(params, "endDateNo", "");

		// A non-empty date must convert to a non-zero long. A value such as "abc" converts to the
		// default 0 and is rejected, while an empty value skips the check.
		if (startDateNo.length()>0)
			if (Convert.toLong(startDateNo, 0L) == 0L) {
				throw new ParamsException("pararm type error: startDateNo=" + startDateNo);
			}

		if (endDateNo.length()>0)
			if (Convert.toLong(endDateNo, 0L) == 0L) {
				throw new ParamsException("pararm type error: endDateNo=" + endDateNo);
			}

		return getCalcData(indexNames, hostName, lbName, appName, startDateNo, endDateNo);
	}

	/**
	 * Index name mapped to its rule. It is filled by configIndex during class initialisation, and
	 * its key set is what debug "all" expands to.
	 */
	static Map<String, IndexRule> indexTableMap = new HashMap<String, IndexRule>();

	/**
	 * Human-readable index descriptions in registration order, published as the indexNames value
	 * list in the catalogue.
	 */
	static List<String> indexNameDesc = new ArrayList<String>();

	/**
	 * Convenience form for rules without an OverRule; over stays null.
	 */
	static void addIndexRule(String indexName, String tableName, int termType, String method, String ffiledExp, String rfiledExp, String indexDesc) {
		addIndexRule(indexName, tableName, termType, method, ffiledExp, rfiledExp, indexDesc, null);
	}

	/**
	 * Registering an existing name replaces its rule but appends a second description line.
	 * ffiledExp is the expression used on history tables and rfiledExp the one used on today's raw
	 * table.
	 */
	static void addIndexRule(String indexName, String tableName, int termType, String method, String ffiledExp, String rfiledExp, String indexDesc, OverRule over) {
		IndexRule max_syscpu = new IndexRule(indexName, tableName, termType, method);
		max_syscpu.rfiledExp = rfiledExp;
		max_syscpu.ffiledExp = ffiledExp;
		max_syscpu.over = over;
		indexTableMap.put(indexName, max_syscpu);
		// The description joins the source table, the supported filters from termDescToString and
		// the caller's text.
		String desc = "来源表" + tableName + IndexTableRule.termDescToString(termType) + indexDesc;
		// An empty rfiledExp adds the note that today's data is not supported. getCalcData
		// enforces this by throwing when such an index is queried against today's table.
		if (rfiledExp == null || rfiledExp.equals("")) {
			desc += ",因数据需要开窗汇总不支持查询当日数据,如确实需要数据请使用get/summaryData再二次汇总";
		}
		indexNameDesc.add(indexName + ": " + desc);
	}

	// Difference between the newest and the oldest value of the field, 0 when negative or non-positive
	static String buildOverSqlPart(String field) {
		// GROUP_CONCAT ordered by time descending puts the newest value first (SUBSTRING_INDEX ,1)
		// and the oldest last (,-1). For example, newest 150 and oldest 100 give 50, while newest
		// 90 and oldest 100 give 0. The fragment only works inside a grouped query whose table
		// alias is t and which has a time column.
		return "(CASE WHEN CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )- " +
				"  CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED ) <0 OR " +
				"      CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )<=0 OR " +
				"        CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED )<=0 THEN 0  " +
				" ELSE CAST(SUBSTRING_INDEX(GROUP_CONCAT( " +
				"t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )-        " +
				" CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED ) " +
				"END) " + field;

	}

	// group-by columns plus the SQL fragment built for the summed field
	static class OverRule{
		String groupby;
		String exp;
		/**
		 * exp ends with the field name as its alias, so the fragment can be placed directly in a
		 * select list.
		 */
		OverRule(String groupby, String field){
			this.groupby=groupby;
			exp=buildOverSqlPart(field);
		}
	}
	/**
	 * Called once from the static block. Arguments per rule: index name, source table, termType
	 * bitmask (1 hostName, 2 appName, 4 lbName; so 3 means host and app, 7 means all three),
	 * aggregate method, history expression, today expression and description.
	 */
	static void configIndex(){
		 // sysstatus
		addIndexRule("max_syscpu","sysstatus",1,"max","100-min_cpu_id","100-cpu_id","系统最大CPU使用率");
		// Both CPU usage indexes subtract the idle columns from 100. History takes avg over the
		// stored avg_cpu_id column, while today's query takes avg(100-cpu_id) over the raw rows.
		addIndexRule("avg_syscpu","sysstatus",1,"avg","100-avg_cpu_id","100-cpu_id","系统平均CPU使用率");
        addIndexRule("max_syscpuwa","sysstatus",1,"max","max_cpu_wa","cpu_wa","系统最大CPU等待率(IO wait)");
        addIndexRule("avg_syscpuwa","sysstatus",1,"avg","avg_cpu_wa","cpu_wa","系统平均CPU等待率(IO wait)");
		addIndexRule("max_syscpuus","sysstatus",1,"max","max_cpu_us","cpu_us","系统最大CPU用户使用率");
		addIndexRule("avg_syscpuus","sysstatus",1,"avg","avg_cpu_us","cpu_us","系统平均CPU用户使用率");
		addIndexRule("max_syscpusy","sysstatus",1,"max","max_cpu_sy","cpu_sy","系统最大CPU系统使用率");
		addIndexRule("avg_syscpusy","sysstatus",1,"avg","avg_cpu_sy","cpu_sy","系统平均CPU系统使用率");
		addIndexRule("min_sysmemfree","sysstatus",1,"min","min_mem_free","mem_free","系统最小空闲内存");
		addIndexRule("avg_sysmemfree","sysstatus",1,"avg","avg_mem_free","mem_free","系统平均空闲内存");
		addIndexRule("max_swap_used","sysstatus",1,"max","max_swap_used","swap_used","系统最大使用交换分区的大小");
		addIndexRule("avg_swap_used","sysstatus",1,"avg","avg_swap_used","swap_used","系统平均使用交换分区的大小");
		addIndexRule("max_top_loadavg1","sysstatus",1,"max","max_top_loadavg1","top_loadavg1","系统最大1分钟负载");
		addIndexRule("avg_top_loadavg1","sysstatus",1,"avg","avg_top_loadavg1","top_loadavg1","系统平均1分钟负载");
		addIndexRule("max_top_loadavg5","sysstatus",1,"max","max_top_loadavg5","top_loadavg5","系统最大5分钟负载");
		addIndexRule("avg_top_loadavg5","sysstatus",1,"avg","avg_top_loadavg5","top_loadavg5","系统平均5分钟负载");
		addIndexRule("max_tasks_total","sysstatus",1,"max","max_tasks_total","tasks_total","系统最大进程数");
		addIndexRule("avg_tasks_total","sysstatus",1,"avg","avg_tasks_total","tasks_total","系统平均进程数");
		addIndexRule("max_tcp_alloc","sysstatus",1,"max","max_sockstat_tcp_alloc","sockstat_tcp_alloc","系统最大tcp分配");
		addIndexRule("avg_tcp_alloc","sysstatus",1,"avg","avg_sockstat_tcp_alloc","sockstat_tcp_alloc","系统平均tcp分配");
		addIndexRule("max_sockets","sysstatus",1,"max","max_sockstat_sockets","sockstat_sockets","系统最大socket占用");
		addIndexRule("avg_sockets","sysstatus",1,"avg","avg_sockstat_sockets","sockstat_sockets","系统平均socket占用");
		addIndexRule("max_tcp_tw","sysstatus",1,"max","max_sockstat_tcp_tw","sockstat_tcp_tw","系统最大处于timewait状态的socket占用");
		addIndexRule("avg_tcp_tw","sysstatus",1,"avg","avg_sockstat_tcp_tw","sockstat_tcp_tw","系统平均处于timewait状态的socket占用");

		// sysdstat
		addIndexRule("avg_sysread","sysdstat",1,"avg","avg_read","read","平均磁盘读取速率");
		addIndexRule("max_sysread","sysdstat",1,"max","max_read","read","最大磁盘读取速率");
		addIndexRule("avg_syswrite","sysdstat",1,"avg","avg_writ","writ","平均磁盘写入速率");
		addIndexRule("max_syswrite","sysdstat",1,"max","max_writ","writ","最大磁盘写入速率");
		addIndexRule("avg_syssend","sysdstat",1,"avg","avg_send","send","平均网络发送速率");
		addIndexRule("max_syssend","sysdstat",1,"max","max_send","send","最大网络发送速率");
		addIndexRule("avg_sysrecv","sysdstat",1,"avg","avg_recv","recv","平均网络接收速率");
		addIndexRule("max_sysrecv","sysdstat",1,"max","max_recv","recv","最大网络接收速率");
		// hostscore
		addIndexRule("max_hostloadavg","hostscore",1,"max","max_loadavg","loadavg","主机平均最大平均负载(根据系统综合负载/CPU数*100)");
		addIndexRule("avg_hostloadavg","hostscore",1,"avg","avg_loadavg","loadavg","主机平均负载(根据系统综合负载/CPU数*100)");
		addIndexRule("max_hostscore","hostscore",1,"max","max_score","score","主机综合压力评分的最大值");
		addIndexRule("avg_hostscore","hostscore",1,"avg","avg_score","score","主机综合压力评分的平均值");
		addIndexRule("max_hostcpuscore","hostscore",1,"max","max_cpuscore","cpuscore","主机cpu压力评分的最大值");
		addIndexRule("avg_hostcpuscore","hostscore",1,"avg","avg_cpuscore","cpuscore","主机cpu压力评分的平均值");

		// app module
		// appscore
		addIndexRule("avg_appavgcpu", "appscore", 2, "avg", "avgcpu","avgcpu", "各主机平均CPU占用");
		// App-score rules use termType 2, so only an appName filter or grouping is applied to
		// them.
		addIndexRule("max_appavgcpu", "appscore", 2, "max", "max_avgcpu","avgcpu", "各主机最大平均CPU占用");
		addIndexRule("avg_appallcpu", "appscore", 2, "avg", "avg_allpcpu","allcpu", "所有主机平均CPU占用之和");
		addIndexRule("max_appallcpu", "appscore", 2, "max", "max_allpcpu","allcpu", "所有主机最大CPU占用之和");
		// apphostscore
		addIndexRule("avg_apphostavgcpu", "apphostscore", 3, "avg", "avgcpu", "avgcpu", "平均CPU占用");
		addIndexRule("max_apphostavgcpu", "apphostscore", 3, "max", "max_avgcpu", "avgcpu", "最大平均CPU占用");
		addIndexRule("max_apphostpcpu", "apphostscore", 3, "max", "max_pcpu", "pcpu", "最大CPU占用");
		addIndexRule("max_apphostpmem", "apphostscore", 3, "max", "max_pmem", "pmem", "最大物理内存占用百分比");
		addIndexRule("max_apphostrss", "apphostscore", 3, "max", "max_rss", "rss", "最大物理内存占用");
		addIndexRule("max_apphostvsz", "apphostscore", 3, "max", "max_vsz", "vsz", "最大内存(虚拟内存/缓存等)占用");
		// Container indexes exist only when docker stats are enabled. When they are absent,
		// getCalcData skips requested names containing "_cont" with a warning instead of failing.
		if(dockerStatsFlag)
		{
			addIndexRule("max_contpcpu", "dockerstat", 3, "max", "max_pcpu", "pcpu", "容器最大CPU占用百分比");
			addIndexRule("max_contpmem", "dockerstat", 3, "max", "max_pmem", "pmem", "容器最大内存占用百分比");
			addIndexRule("sum_contdiskwrite", "dockerstat", 3, "sum", "diskwrite", "diskwrite", "容器磁盘写入量");
			addIndexRule("sum_contdiskread", "dockerstat", 3, "sum", "diskread", "diskread", "容器磁盘读取量");
			addIndexRule("sum_contnetrx", "dockerstat", 3, "sum", "netrx", "netrx", "容器网络接收量");
			addIndexRule("sum_contnettx", "dockerstat", 3, "sum", "nettx", "nettx", "容器网络发送量");
		}
		// appstate 实时状态
		addIndexRule("max_app_pmem","appstate",3,"max","max_pmem","pmem","应用最大物理内存占用百分比");
		addIndexRule("max_app_cpu","appstate",3,"max","max_pcpu","pcpu","应用最大使用CPU");
		addIndexRule("avg_app_cpu","appstate",3,"avg","avg_cpu","avgcpu","应用平均CPU使用");
		addIndexRule("max_app_mem","appstate",3,"max","max_rss","rss","应用最大物理内存使用");
		addIndexRule("avg_app_diskr","appstate",3,"avg","avg_diskr","diskr","app平均磁盘读取速率");
		addIndexRule("avg_app_diskw","appstate",3,"avg","avg_diskw","diskw","app平均磁盘写入速率");
		addIndexRule("max_app_diskr","appstate",3,"max","max_diskr","diskr","app最大磁盘读取速率");
		addIndexRule("max_app_diskw","appstate",3,"max","max_diskw","diskw","app最大磁盘写入速率");
		addIndexRule("sum_app_diskar","appstate",3,"sum","diskar","diskar","app磁盘读取量");
		addIndexRule("sum_app_diskaw","appstate",3,"sum","diskaw","diskaw","app磁盘写入量");
		addIndexRule("avg_app_netin","appstate",3,"avg","avg_netin","netin","app平均网络接收速率");
		addIndexRule("avg_app_netout","appstate",3,"avg","avg_netout","netout","app平均网络发送速率");
		addIndexRule("max_app_netin","appstate",3,"max","max_netin","netin","app最大网络接收速率");
		addIndexRule("max_app_netout","appstate",3,"max","max_netout","netout","app最大网络发送速率");
		addIndexRule("sum_app_netin","appstate",3,"sum","netain","netain","app最大网络接收速率");
		addIndexRule("sum_app_netout","appstate",3,"sum","netaout","netaout","app最大网络发送速率");
		addIndexRule("avg_app_fd_all","appstate",3,"avg","avg_fd_all","fd_all","app平均句柄数");
		addIndexRule("max_app_fd_all","appstate",3,"max","max_fd_all","fd_all","app最大句柄数");
		addIndexRule("avg_app_fd_socket","appstate",3,"avg","avg_fd_socket","fd_socket","app平均socket句柄数");
		addIndexRule("max_app_fd_socket","appstate",3,"max","max_fd_socket","fd_socket","app最大socket句柄数");
		addIndexRule("avg_app_fd_fs","appstate",3,"avg","avg_fd_fs","fd_fs","app平均文件句柄数");
		addIndexRule("max_app_fd_fs","appstate",3,"max","max_fd_fs","fd_fs","app最大文件句柄数");

		// applbsummary
		// time slot key: hour plus the 5-minute bucket of the minute
		String tsExp="CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
		// Group-by list for the OverRule fragments, ending with the 5-minute slot expression built
		// above.
		String tabGroupBy=new StringBuilder("hostname,appname, dayno,policyname,lbname,").append(tsExp).toString();

		// The counter-style load-balancer indexes have an empty rfiledExp, so they can only be
		// queried from history tables; each one carries an OverRule for its field.
		addIndexRule("sum_app_lb_stot","applbsummary",7,"sum","stot","","app新增负载总数",new OverRule(tabGroupBy,"stot"));
		addIndexRule("sum_app_lb_bin","applbsummary",7,"sum","bin","","app负载流入字节数",new OverRule(tabGroupBy,"bin"));
		addIndexRule("sum_app_lb_bout","applbsummary",7,"sum","bout","","app负载流出字节数",new OverRule(tabGroupBy,"bout"));
		addIndexRule("max_app_lb_scur","applbsummary",7,"max","max_scur","scur","app负载最大并发数");
		addIndexRule("avg_app_lb_scur","applbsummary",7,"avg","avg_scur","scur","app负载平均并发数");
		addIndexRule("max_app_lb_rate","applbsummary",7,"max","rate_max","rate_max","app负载最大会话速率");
		addIndexRule("max_app_lb_req_rate","applbsummary",7,"max","req_rate_max","req_rate_max","app负载前端最大请求速率");
		addIndexRule("avg_app_lb_rate","applbsummary",7,"avg","avg_rate","rate","app负载平均会话速率");
		addIndexRule("avg_app_lb_req_rate","applbsummary",7,"avg","avg_req_rate","req_rate","app负载前端平均请求速率");
		addIndexRule("sum_app_lb_chkfail","applbsummary",7,"sum","chkfail","","app负载检测失败次数",new OverRule(tabGroupBy,"chkfail"));
		addIndexRule("sum_app_lb_downtime","applbsummary",7,"sum","downtime","","app负载所有后端总的停止时间",new OverRule(tabGroupBy,"downtime"));
	}

	/* 判断查询的指标表，是否支持条件查询
	 * 'hostName','appName','lbName'
	 */
	static class IndexTableRule {
		/**
		 * Bit values combined in termType; a rule supports a filter when its bit is set.
		 */
		final static int HostName = 1;
		final static int AppName = 2;
		final static int LbName = 4;
		final String rtableName;
		final int termType;

		IndexTableRule(String tableName, int termType) {
			this.rtableName = tableName;
			this.termType = termType;
		}

		/**
		 * Worked values: termType 3 gives " 支持条件:hostName,appName,", and 7 adds "lbName,". With
		 * termType 0 no name is appended, the text does not end with a comma, and an empty string
		 * is returned.
		 */
		static String termDescToString(int termType) {
			String term = " 支持条件:";
			if ((termType & HostName) == HostName)
				term += "hostName,";
			if ((termType & AppName) == AppName)
				term += "appName,";
			if ((termType & LbName) == LbName)
				term += "lbName,";
			if (!term.endsWith(","))
				term = "";
			return term;
		}
	}

	/* 计算返回指标的信息
	 * ffiledExp 查询历史数据时的字段表达式。
	 * rfiledExp 查询当日数据时的字段表达式。
	 * method 聚合方式
	 */
	static class IndexRule extends IndexTableRule {
		final String indexName;
		final String method;
		String ffiledExp, rfiledExp;
		/**
		 * Set only for the load-balancer sum indexes registered with an OverRule; null for all
		 * others.
		 */
		OverRule over = null;

		IndexRule(String indexName, String tableName, int termType, String method) {
			super(tableName, termType);
			this.indexName = indexName;
			this.method = method;
		}
	}

	/* tsType 由 startDateNo 的长度决定：
	 *  12位（yyyyMMddHHmm）为2
	 *  10位（yyyyMMddHH）为3
	 *  8位（yyyyMMdd）为4
	 *  其他为1
	 */
	private Object getCalcData(List<String> indexNames, String hostName, String lbName, String appName, String startDateNo,
			String endDateNo) throws IOException {
		// stLen is taken before startDateNo is defaulted or padded, so tsType reflects the
		// caller's granularity. An empty start, or a 6-digit month, keeps tsType 1 even after the
		// strings are rewritten below.
		int stLen=startDateNo.length();
		Map<String, List<IndexRule>> tableIndexs = new HashMap<>();
		List<String> unsupport = new ArrayList<>();

		// Requested indexes are bucketed by source table so that each table is read with a single
		// SELECT carrying all of its index columns.
		for (String indexName : indexNames) {
			if (!indexTableMap.containsKey(indexName)) {
				// An unknown name containing "_cont" after its first character is skipped with a
				// warning only while docker stats are off. Any other unknown name aborts the whole
				// request.
				if (!dockerStatsFlag && indexName.indexOf("_cont") > 0) {
					LogUtils.warn("不支持的计算指标名称:" + indexName);
				unsupport.add(indexName);	
				continue;}
				throw new ParamsException("不支持的计算指标名称:" + indexName);
		}
			IndexRule index = indexTableMap.get(indexName);
			List<IndexRule> indexs = tableIndexs.get(index.rtableName);
			if (indexs == null) {
				indexs = new ArrayList<>();
				tableIndexs.put(index.rtableName, indexs);
			}
			indexs.add(index);
	}
		indexNames.remove(unsupport);
		// True when the range starts today. The query then runs against today's raw table using
		// rfiledExp; otherwise it runs against the history table using ffiledExp.
		boolean isRealTable=false;	//是否查询当天数据
		int tsType=1;	// 时间粒度类型，默认为1
		Map<String, Object> result = new HashMap<>();
		Calendar calender =Calendar.getInstance();
		// Today's day number as yyyyMMdd, used both for the today test and as the dayno bound of
		// today's query.
		String nodDateNo= DateUtils.format(ymd, calender.getTime());
		
		// With no start the window is the last six hours plus one minute, e.g. at 14:30 the start
		// is 08:31 of the same timeline. endDateNo is set to empty, so no upper bound is added.
		if(startDateNo.isEmpty()) {
			isRealTable=true;
			calender.add(Calendar.HOUR, -6);
			calender.add(Calendar.MINUTE, 1);
			startDateNo= DateUtils.format(ymdhm, calender.getTime());
			calender =Calendar.getInstance(); 
			calender.add(Calendar.MINUTE, 1);
			endDateNo="";
		}else {
			// A start on today's date counts as a today query whatever the end value is.
			if(startDateNo.startsWith(nodDateNo)) {
				isRealTable=true;
			}
			// A missing end becomes the current time cut to the start's length; a 10-digit start
			// yields the current yyyyMMddHH.
			if(endDateNo.isEmpty()) {
				endDateNo= DateUtils.format(ymdhm, calender.getTime());
				endDateNo=endDateNo.substring(0,startDateNo.length());
			}else if(stLen!=endDateNo.length()) {
				throw new ParamsException("时间范围的参数维度层级不同: startDateNo=" + startDateNo+" endDateNo="+endDateNo);
			}
			// A 6-digit month start of the form yyyyMM becomes yyyyMM010000, and the end becomes
			// yyyyMM312359. These are used only as numbers in the ts range and as the first 8
			// digits for the day list.
			if(stLen==6) {	// 月: 开始月的月初到结束月的月末
				startDateNo+="010000";
				endDateNo+="312359";
			}
		}
		
		if(stLen==8) {
			tsType=4;
		}else if(stLen==10) {
			tsType=3;
		}else if(stLen==12) {
			tsType=2;
		}
		
		// One DataAccess from the pool registered by getConfig serves every table queried in this
		// request.
		DataAccess access =DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
		for (String rtableName : tableIndexs.keySet()) {
			String sql="select ";
			List<Object> params = new ArrayList<>();
			List<IndexRule> indexs = tableIndexs.get(rtableName);
			String tableName=rtableName;
			int idx=0;
			IndexTableRule tableRule=null;
			String groupBy="";
			int groupType=0;	//按分组类型：1,按主机分组;2,按App分组;[1|2]组合分组
			// DBSummary.tableMap may translate the summary table name into the raw table that
			// holds today's rows; names without a mapping are used as they are.
			if(isRealTable) {
				tableName = DBSummary.tableMap.containsKey(tableName)?DBSummary.tableMap.get(tableName):tableName;
				// The first rule of each table supplies the termType for the filters; all rules
				// registered for one table share the same termType.
				for(IndexRule indexRule : indexs) {
					if (idx++ > 0) {
						sql += ",";
					}else {
						tableRule=indexRule;
					}
					if(indexRule.rfiledExp==null || indexRule.rfiledExp.isEmpty()) {
						throw new IOException("指标"+indexRule.indexName+"不支持汇总查询当日数据");
					}
					// A single-word expression is wrapped in backticks, e.g. read becomes `read`,
					// so column names that are SQL keywords still work. Expressions such as
					// 100-cpu_id do not match and stay unchanged.
					sql+=indexRule.method+"("+indexRule.rfiledExp.replaceAll("^(\\w+)$", "`$1`")+") "+indexRule.indexName;
				}
				
				// Grouping is chosen only when a name holds more than one comma-separated value.
				// hostName "h1,h2" adds hostName to the select list and later a GROUP BY, while
				// "h1" stays a plain equality filter.
				if (!hostName.isEmpty() || !appName.isEmpty()) {
					if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && hostName.split(",").length>1) {
						groupBy+="hostName";
						groupType|=IndexTableRule.HostName;
					}
					if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && appName.split(",").length>1) {
						if(!groupBy.isEmpty()) groupBy+=",";
						groupBy+="appName";
						groupType|=IndexTableRule.AppName;
					}
					if(!groupBy.isEmpty())  sql+=","+groupBy;
				}
				// Today's query is pinned to dayno = today; the time bounds below narrow it inside
				// the day.
				sql += " from " + tableName + " t where dayno=? ";
				params.add(Convert.toLong(nodDateNo, 0L));
				// Minute and quarter-hour granularity compare time against a 12-digit value, and
				// hour granularity against a 10-digit one. A day value (tsType 4) adds no time
				// bound beyond dayno.
				if(tsType==1 || tsType == 2) {
					sql += " and t.time >= STR_TO_DATE(?,'%Y%m%d%H%i')";
					params.add(startDateNo);
					if(!endDateNo.isEmpty()) {
						sql += " and t.time <= STR_TO_DATE(?,'%Y%m%d%H%i')";
						params.add(endDateNo);
					}
				}else if(tsType==3) {
					sql += " and t.time >= STR_TO_DATE(?,'%Y%m%d%H')";
					params.add(startDateNo);
					if(!endDateNo.isEmpty()) {
						sql += " and t.time <= STR_TO_DATE(?,'%Y%m%d%H')";
						params.add(endDateNo);
					}
				}
			}else {	// 查询历史数据
				// History queries read the physical table named by DBSummary.getPdTableName and
				// use the stored summary columns through ffiledExp.
				tableName = DBSummary.getPdTableName(tableName);
				for(IndexRule indexRule : indexs) {
					if (idx++ > 0) {
						sql += ",";
					}else {
						tableRule=indexRule;
					}
					// No space is needed before the alias because the closing parenthesis
					// separates it, e.g. max(max_read)max_sysread.
					sql+=indexRule.method+"("+indexRule.ffiledExp+")"+indexRule.indexName;
				}
				
				if (!hostName.isEmpty() || !appName.isEmpty()) {
					if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && hostName.split(",").length>1) {
						groupBy+="hostname";
						groupType|=IndexTableRule.HostName;
					}
					if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && appName.split(",").length>1) {
						if(!groupBy.isEmpty()) groupBy+=",";
						groupBy+="appName";
						groupType|=IndexTableRule.AppName;
					}
					if(!groupBy.isEmpty())  sql+=","+groupBy;
				}
				
				sql += " from " + tableName + " t where ";
				
				// The first 8 digits give the day range; for month queries these are the yyyyMM01
				// and yyyyMM31 values built earlier.
				int startDay=Convert.toInt(startDateNo.subSequence(0, 8),0);
				int endDay=Convert.toInt(endDateNo.subSequence(0, 8),0);
				// A single day, or an end that is exactly the next day and equals today, uses
				// dayno=?. Otherwise every day from start to end is listed; for example, start D
				// and end D+2 give "dayno in( D,D+1,D+2)". The Calendar stepping makes month ends
				// roll over correctly.
				if(endDay==startDay || (endDay==startDay+1 &&nodDateNo.equals(""+endDay))) {
					sql += "dayno=? ";
					params.add(startDay);
				}else {
					try {
						int inDayNo=startDay;
						sql += "dayno in( ";
						calender.setTime(DateUtils.parse(ymd,startDay+""));
						while(inDayNo<=endDay){
							if(inDayNo>startDay) {
								sql += ",";
							}
							sql += inDayNo;
							calender.add(Calendar.DAY_OF_MONTH, 1);
							inDayNo=Convert.toInt(DateUtils.format(ymd, calender.getTime()),0);
						} 
						sql += ")";
					} catch (ParseException e) {
						throw new ParamsException("startDateNo="+ startDateNo + " 不是有效的时间",e);
					}
				}
				// tstype picks the stored granularity rows, and ts is bounded inclusively at both
				// ends.
				sql += " and t.tstype=? ";
				params.add(tsType);
				sql += " and t.ts >=? && t.ts<=? ";
				params.add(Convert.toLong(startDateNo));
				params.add(Convert.toLong(endDateNo));
			}
			// The GROUP BY text is held back and appended only at query time, because the name
			// filters below must come before it.
			if(!groupBy.isEmpty()) {
				groupBy=" group by ".concat(groupBy);
			}
			if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && !hostName.isEmpty()) {
				if((groupType&IndexTableRule.HostName)==IndexTableRule.HostName) {
					// 多个值逐个作为参数绑定
					String[] hostNames = hostName.split(",", -1);
					// When grouping by host, each comma-separated value gets its own placeholder.
					// split with -1 keeps empty trailing items, so "h1,h2," binds three values,
					// the last one empty.
					sql += " and t.hostName in (";
					for (int i = 0; i < hostNames.length; i++) {
						if (i > 0) {
							sql += ",";
						}
						sql += "?";
						params.add(hostNames[i]);
					}
					sql += ")";
				}else {
					sql += " and t.hostName=?";
					params.add(hostName);
				}
			}
			// Same rule for appName: an IN list when grouped by app, otherwise equality.
			if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && !appName.isEmpty()) {
				if((groupType&IndexTableRule.AppName)==IndexTableRule.AppName) {
					String[] appNames = appName.split(",", -1);
					sql += " and t.appName in (";
					for (int i = 0; i < appNames.length; i++) {
						if (i > 0) {
							sql += ",";
						}
						sql += "?";
						params.add(appNames[i]);
					}
					sql += ")";
				}else {
					sql += " and t.appName=?";
					params.add(appName);
				}
			}
			// lbName is only ever an equality filter; it never causes grouping.
			if ((tableRule.termType & IndexTableRule.LbName) == IndexTableRule.LbName && !lbName.isEmpty()) {
				sql += " and t.lbName=?";
				params.add(lbName);
			}
			// Without grouping one row comes back; its columns are merged into the result, so each
			// index alias becomes a top-level key, and indexes from several tables share one map.
			if(groupBy.isEmpty()) {
				Map<String,Object> map=access.queryForMap(sql,params.toArray());
				result.putAll(map);
			}else {
				// Grouped rows are pivoted: result[index][host] for host grouping,
				// result[index][app] for app grouping, and result[index][app][host] when both
				// apply. For example, max_syscpu with hostName "h1,h2" yields
				// {"max_syscpu":{"h1":v1,"h2":v2}}. The grouping columns themselves are skipped.
				List<Map<String,Object>> list=access.queryForList(sql+groupBy,params.toArray());
					for(Map<String,Object> map:list) {
						 String hostname=SysConfig.getMapValue(map, "hostName", "");
						 String appname=SysConfig.getMapValue(map, "appName", "");
						for(String key:map.keySet()) {
							if(key.equals("hostName") || key.equals("appName")) {
								continue;
							}
							Map<String,Object> col=(Map<String,Object>)result.get(key);
							if(col==null) {
								col=new HashMap<>();
								result.put(key, col);
							}
							String resKey=hostname;
							if ((groupType & IndexTableRule.AppName) == IndexTableRule.AppName
									&& (groupType & IndexTableRule.HostName) == IndexTableRule.HostName) {
								Map<String,Object> appCol=(Map<String,Object>)col.get(appname);
								if(appCol==null) {
									appCol=new HashMap<String,Object>();
									col.put(appname, appCol);
								}
								col=appCol;
							}else if ((groupType & IndexTableRule.AppName) == IndexTableRule.AppName) {
								resKey=appname;
							}
							col.put(resKey, map.get(key));
						}
					}
				}
			}
		return result;
	}

    /**
     * Besides registering its description, a null request rebuilds the tableName value list on
     * every catalogue call, as the fixed summary tables plus the current monitor config tables.
     */
    private Object getSummaryData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!apiRes.containsKey(parPath + "get/summaryData")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> apimap;
            
            apimap = new HashMap<>();
            params.put("tableName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据表名称, 返回对应数据的最新数据");
            apimap.put("values", summaryTableList);
            
            apimap = new HashMap<>();
            params.put("appName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据的对应应用名称");

            apimap = new HashMap<>();
            params.put("hostName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据的对应主机名称,ps:lbssummary中指ha服务主机,使用ALL表示所有HA主机汇总,applbsummary表示服务主机(FRONTEND|BACKEND|hostname) ");
            
            apimap = new HashMap<>();
            params.put("lbName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据的对应负载均衡名称");
            
            apimap = new HashMap<>();
            params.put("tsType", apimap);
            apimap.put("type", "int");
            apimap.put("desc", "必需的参数,汇总时间片类型,1:按分钟汇总 2:按15分钟汇总 3:按小时汇总 4:按天汇总的数据");
            
            apimap = new HashMap<>();
            params.put("serverName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "lbssummary数据查询中指定服务主机(FRONTEND|BACKEND|hostname)");
            
            apimap = new HashMap<>();
            params.put("startDateNo", apimap);
            apimap.put("type", "int");
            apimap.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");
            
            apimap = new HashMap<>();
            params.put("endDateNo", apimap);
            apimap.put("type", "int");
            apimap.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");
            
            apimap = new HashMap<>();
            params.put("offset", apimap);
            apimap.put("type", "int");
            apimap.put("desc", "分页查询的开始位置");
            
            apimap = new HashMap<>();
            params.put("limit", apimap);
            apimap.put("type", "int");
            apimap.put("desc", "分页查询的大小");
            
            apimap = new HashMap<>();
            params.put("excludeDims", apimap);
            apimap.put("type", "List<String>");
            apimap.put("desc", "排除的数据汇总维度");
            
            apiRes.put(parPath + "get/summaryData", params);
        }
        if (request == null || response == null) {
            Map<String, Object> params = (Map<String, Object>) apiRes.get(parPath + "get/summaryData");
            Map<String, Object> tab = (Map<String, Object>) params.get("tableName");
            
            List<String> dd = new ArrayList<>(Arrays.asList(summaryTableList));
            dd.addAll(MonitorConfig.monitorConfig.keySet());
            tab.put("values", dd);
            return null;
        }
        
        Map<String, Object> params = getBody(request);
        String[] names = "hostName,tableName,appName,lbName,serverName,tsType,startDateNo,endDateNo,offset,limit,excludeDims".split(",");
        // Query parameters are read only when the body is empty. A missing startDateNo is logged
        // as a warning but still allowed, because getSummaryData supplies a default window.
        if (params == null || params.isEmpty()) {
            params = new HashMap<>();
            for (String key : names) {
                String value = request.getParameter(key);
                if (value != null) {
                    params.put(key, value);
                } else {
                    if ("startDateNo".equals(key)) {
                        LogUtils.warn("paramName:" + key + " is null");
                    }
                }
            }
            
            // From the query string excludeDims is a comma list turned into a List; from a JSON
            // body it must already be a list.
            if (params.containsKey("excludeDims")) {
                String excludeDims = Convert.toString(params.get("excludeDims"), "");
                params.put("excludeDims", new ArrayList<String>(Arrays.asList(excludeDims.split(","))));
            }
        }
        
        String tableName = SysConfig.getMapValue(params, "tableName", "");
        String appName = SysConfig.getMapValue(params, "appName", "");
        String lbName = SysConfig.getMapValue(params, "lbName", "");
        String hostName = SysConfig.getMapValue(params, "hostName", "");
        String serverName = SysConfig.getMapValue(params, "serverName", "");
        String tsType = SysConfig.getMapValue(params, "tsType", "");
        String startDateNo = SysConfig.getMapValue(params, "startDateNo", "");
        String endDateNo = SysConfig.getMapValue(params, "endDateNo", "");
        if (startDateNo.length() > 0) {
            if (Convert.toLong(startDateNo, 0L) == 0) {
                throw new ParamsException("pararm type error: startDateNo=" + startDateNo);
            }
        }
        if (endDateNo.length() > 0) {
            if (Convert.toLong(endDateNo, 0L) == 0) {
                throw new ParamsException("pararm type error: endDateNo=" + endDateNo);
            }
        }
        
        List<String> excludeDims = (List<String>) params.get("excludeDims");
        // -1 means not given; the SQL builders add LIMIT or OFFSET only for positive values, and
        // some apply their own default limit.
        int offset = Convert.toInt(SysConfig.getMapValue(params, "offset", "-1"), -1);
        int limit = Convert.toInt(SysConfig.getMapValue(params, "limit", "-1"), -1);
        
        // the remaining entries are passed on as extra query conditions
        for (String key : names) {
            // For example, a body {tableName, tsType, pid:123} leaves {pid:123}, which
            // parseDynamicParams turns into t.pid=? only when pid is a grouping dimension of the
            // queried table.
            params.remove(key);
        }
        
        return getSummaryData(tableName, tsType, hostName, lbName, appName, serverName, startDateNo, endDateNo, offset, limit, excludeDims, params);
    }

    /**
     * 查询汇总数据
     */
    public Object getSummaryData(String tableName, String tsType, String hostName, String lbName, String appName, String serverName,
                                 String startDateNo, String endDateNo, int offset, int limit, List<String> excludeDims, Map<String, Object> params)
            throws ConfigException {
        // Takes a connection from the pool keyed by DBWriter.dbKey and delegates to the DataAccess
        // overload that holds all the logic.
        DataAccess da = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
        return getSummaryData(da, tableName, tsType, hostName, lbName, appName, serverName, startDateNo, endDateNo, offset, limit,
                excludeDims, params);
    }

    /**
     * After registering, it returns null for the catalogue call; otherwise it passes lbName and
     * hostName, both defaulting to empty, to LoadBalanceListern.getHaSummary with a null app.
     */
    private Object getLbsSummary(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!apiRes.containsKey(parPath + "get/lbsSummary")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> apimap;
            apimap = new HashMap<>();
            params.put("lbName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的负载均衡名称");
            apimap = new HashMap<>();
            params.put("hostName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据的对应主机名称 ,不传则查询所有主机的汇总数据");
            apiRes.put(parPath + "get/lbsSummary", params);
        }

        if (request != null && response != null) {
            Map<String, Object> params = getBody(request);
            if (params == null || params.isEmpty()) {
                params = new HashMap<>();
                String[] names = "hostName,lbName,appName".split(",");
                for (String key : names) {
                    String value = request.getParameter(key);
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            }
            String lbName = SysConfig.getMapValue(params, "lbName", "");
            String hostName = SysConfig.getMapValue(params, "hostName", "");
            return LoadBalanceListern.getHaSummary(lbName, hostName, null);
        }
        return null;
    }

    private Object getLbsAppSummary(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!apiRes.containsKey(parPath + "get/lbsAppSummary")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> apimap;
            apimap = new HashMap<>();
            params.put("lbName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的负载均衡名称");
            apimap = new HashMap<>();
            params.put("appName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "查询某一应用的负载统计数据");
            apimap = new HashMap<>();
            params.put("hostName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "ha主机");
            apiRes.put(parPath + "get/lbsAppSummary", params);
        }

        if (request != null && response != null) {
            Map<String, Object> params = getBody(request);
            if (params == null || params.isEmpty()) {
                params = new HashMap<>();
                String[] names = "lbName,appName,hostName".split(",");
                for (String key : names) {
                    String value = request.getParameter(key);
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            }
            String lbName = SysConfig.getMapValue(params, "lbName", "");
            String appName = SysConfig.getMapValue(params, "appName", "");
            String hostName = SysConfig.getMapValue(params, "hostName", "");
            // Same flow as getLbsSummary, but the app name is forwarded so the summary can be
            // narrowed to one application.
            return LoadBalanceListern.getHaSummary(lbName, hostName, appName);
        }
        return null;
    }

    /**
     * Reads data only from this node's resource monitor thread. checkPathOnLocal makes sure a
     * hostName naming another node is not answered here.
     */
    Object localSysInfo(List<String> dataType) {
        ResMonitorThread resThread = DeployAppsZkTracker.resThread;
        return resThread.getSysInfoData(dataType);
    }

    /**
     * dataType is required. hostName is used only by checkPathOnLocal for routing and is not
     * passed to the data lookup.
     */
    private Object getSysInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!apiRes.containsKey(parPath + "get/sysInfo")) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> apimap;
            
            apimap = new HashMap<>();
            params.put("hostName", apimap);
            apimap.put("type", "String");
            apimap.put("desc", "要查询的数据的对应主机名称");
            
            apimap = new HashMap<>();
            params.put("dataType", apimap);
            apimap.put("type", "List<String>");
            apimap.put("desc", "要查询的数据类型");
            apimap.put("values", "sysInfo,disk,dstat,topPs");
            
            apiRes.put(parPath + "get/sysInfo", params);
        }
        if (request == null || response == null) {
            return null;
        }

        Map<String, Object> params = getBody(request);
        if (params == null || params.isEmpty()) {
            params = new HashMap<>();
            // The query value may be a JSON array such as ["disk","dstat"]; if it does not parse,
            // it is split as a comma list such as disk,dstat.
            String dataType = request.getParameter("dataType");
            if (dataType != null) {
                // accepts a JSON array, falls back to a comma separated list
                try {
                    List<String> hosts = InstallConstant.objectMapper.readValue(dataType, List.class);
                    params.put("dataType", hosts);
                } catch (IOException e) {
                    params.put("dataType", Arrays.asList(dataType.split(",")));
                }
            }
        }
        List<String> dataType = (List) params.get("dataType");
        if (dataType == null) {
            throw new ParamsException("参数错误: 未指定要获取的数据类型 dataType");
        }

        Object data = localSysInfo(dataType);

        return data;
    }

	/**
	 * 15秒实时接口必填主机名统计表名清单
	 */
	static Map<String, Boolean> RealHostNameReq = new HashMap<String, Boolean>();
	/**
	 * 15秒实时接口必填应用名统计表名清单
	 */
	static Map<String, Boolean> RealAppNameReq = new HashMap<String, Boolean>();
	/**
	 * 汇总数据必填主机名统计表名清单
	 */
	static Map<String, Boolean> summaryHostNameReq = new HashMap<String, Boolean>();
	/**
	 * 汇总数据必填应用名统计表名清单
	 */
	static Map<String, Boolean> summaryAppNameReq = new HashMap<String, Boolean>();
    /**
     * Table names published as the tableData value list. queryRealTableData also answers
     * processlist and configured monitor tables that are not listed here.
     */
    static String[] RealTableList="sysstatus,sysdstat,sysnetdev,sysdiskstats,sysdiskdf,sysdiskblk,hostinfo,hostdockerstat,hostcontainerinspect,systopps,elastichostscore,appstate,appoptlog,appcontainerprocs,appcontainerstatus,elasticappscore,elasticapphostscore,elasticappalert,applbsummary".split(",");
    /**
     * Base value list for summaryData; the catalogue refresh appends the monitor config table
     * names to it.
     */
    static String[] summaryTableList ="sysstatus,sysdstat,sysnetdev,appstate,systopps,sysdiskdf,appscore,apphostscore,hostscore,dockerstat,applbsummary,lbssummary".split(",");

    /**
     * Tables whose history query never gets an appName filter, and below those that never get a
     * hostName filter, even when the parameter is given.
     */
    static Map<String, Boolean> tabNotHasAppName = new HashMap<>();
    static Map<String, Boolean> tabNotHasHostName = new HashMap<>();


    static {
        // The static block runs after the fields declared above it, so configIndex finds
        // indexTableMap, indexNameDesc and dockerStatsFlag already initialised.
        RealHostNameReq.put("sysstatus", true);
        RealHostNameReq.put("sysdstat", true);
        RealHostNameReq.put("sysdiskstats", true);
        RealHostNameReq.put("sysdiskdf", true);
        RealHostNameReq.put("sysdiskblk", true);
        RealHostNameReq.put("hostinfo", true);
        RealHostNameReq.put("hostdockerstat", true);
        RealHostNameReq.put("hostcontainerinspect", true);
        RealHostNameReq.put("systopps", true);
        RealHostNameReq.put("elastichostscore", true);
        RealHostNameReq.put("appcontainerprocs", true);
        RealHostNameReq.put("appcontainerstatus", true);
        RealHostNameReq.put("sysnetdev", true);

        RealAppNameReq.put("appcontainerprocs", true);
        RealAppNameReq.put("appcontainerstatus", true);
        RealAppNameReq.put("elasticappscore", true);
        RealAppNameReq.put("elasticapphostscore", true);
        RealAppNameReq.put("elasticappalert", true);
        RealAppNameReq.put("applbsummary", true);


        summaryHostNameReq.put("systopps", true);
        summaryHostNameReq.put("sysdiskdf", true);

        summaryAppNameReq.put("appscore", true);

        tabNotHasAppName.put("sysstatus", true);
        tabNotHasAppName.put("sysdstat", true);
        tabNotHasAppName.put("sysdiskstats", true);
        tabNotHasAppName.put("sysdiskdf", true);
        tabNotHasAppName.put("sysdiskblk", true);
        tabNotHasAppName.put("hostinfo", true);
        tabNotHasAppName.put("systopps", true);
        tabNotHasAppName.put("sysnetdev", true);

        tabNotHasHostName.put("appscore", true);
        configIndex();
    }

	/**
	 * 年月日时分日期格式
	 */
    public static String ymdhm = "yyyyMMddHHmm";
	/**
	 * 年月日时日期格式
	 */
    public static String ymdh = "yyyyMMddHH";
	/**
	 * 年月日日期格式
	 */
    public static String ymd = "yyyyMMdd";
    /**
     * Per-table cache of dimension and aggregation metadata. getTabSumDim creates the entries, and
     * parseDimSumMethodFromSql and parseDimSumMethodFromDb fill them on first need.
     */
    static Map<String, TabDimConfig> tabQueryColMaps = new HashMap<>();
    /**
     * Column names never treated as index columns (tstype and ts); filled the first time
     * getTabSumDim runs.
     */
    static Map<String, String> exCol = new HashMap<>();
    /**
     * Applied to a lowercased, single-spaced summary statement. Group 1 is the target table, 2 the
     * target columns, 3 the select list, 4 the source table and 5 the group-by list.
     */
    static Pattern insertReg = Pattern.compile("insert +into +(\\w+) *\\((.*?)\\) +select (.*?) from (\\w+).*? where .*? group by (.*)");
    /**
     * Matches a function call with an optional alias, such as sum(x) x or ifnull(a,0) a. Group 1
     * is the function name and group 2 the alias with its leading spaces.
     */
    static Pattern methodReg = Pattern.compile("(\\w+)\\(.*?\\)( +\\w+)?");
    /**
     * Matches an aggregate over one bare column, preceded by a space or comma. Group 1 is the
     * method, group 7 the column and group 8 the optional alias with its leading spaces.
     */
    static Pattern colMethod = Pattern.compile("[ ,]((sum)|(avg)|(max)|(min)|(count))\\((\\w+)\\)( +\\w+)?");

    /**
     * Registers its description and returns null for the catalogue call. Otherwise tableName is
     * required, names default to empty and paging to -1.
     */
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


    /**
     * Returns the latest snapshot from today's partition. Most tables select all rows sharing the
     * logid of the newest row for the given host or app, returning a list; single-row tables
     * return a map. Unknown names fall through to queryOtherRealTableData.
     */
    public Object queryRealTableData(DataAccess access, String tableName, String hostName, String appName,int offset, int limit) {

        // Today's day number is concatenated into the SQL as an integer, while host and app names
        // are bound as parameters.
        int parNum = Convert.toInt(InstallConstant.getDayNo());
        if (hostName.isEmpty() && RealHostNameReq.containsKey(tableName) && RealHostNameReq.get(tableName)) {
            throw new ParamsException("参数错误:缺少hostName");
        }
        if (appName.isEmpty() && RealAppNameReq.containsKey(tableName) && RealAppNameReq.get(tableName)) {
            throw new ParamsException("参数错误:缺少appName");
        }
        // appstate needs at least one of the two names; each branch below handles host-only,
        // app-only or both.
        if ("appstate".equals(tableName) && hostName.isEmpty() && appName.isEmpty()) {
            throw new ParamsException("参数错误:appName和hostName必需有一个");
        }
        String sql;
        // Newest row by time for the host, returned as a single map.
        if ("sysstatus".equals(tableName)) {
            sql = "SELECT * FROM   `sysstatus` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? ";
            sql += "ORDER BY t.time DESC LIMIT 1";
            return access.queryForMap(sql, hostName);

        } else if ("sysdstat".equals(tableName)) {
            sql = "SELECT * FROM   `sysdstat` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? ";
            sql += "ORDER BY t.id DESC LIMIT 1";
            return access.queryForMap(sql, hostName);
        } else if ("sysnetdev".equals(tableName)) {
            // Returns one row per network interface, all taken from the host's latest collection
            // batch by logid.
            sql = " SELECT * FROM `sysnetdev` t WHERE t.`dayno`=" + parNum + " AND t.logid =";
            sql += "(SELECT logid FROM sysnetdev a WHERE a.`dayno`=" + parNum + " AND a.hostname=? ";
            sql += " ORDER BY a.time DESC LIMIT 1)";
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
            // Returns every row for the host from today, with no latest-batch restriction.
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
            // The optional appname filter is appended after the subquery closes, so it applies to
            // the outer rows; parameters are bound as hostName then appName.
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
            // Host only: for each app on the host in the last hour, the highest logid is joined
            // back to its row, sorted by app name. hostName is bound twice, once for the inner
            // query and once for the outer.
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
                // App only: the newest logid per host for this app, newest first, limited to the
                // number of cluster nodes so that each host contributes at most one row.
                sql = "SELECT * FROM `appstate` t ";
                sql += "WHERE t.`dayno`=" + parNum + " AND  t.`appname`=? AND t.`logid` IN ( ";
                sql += " SELECT MAX(logid)  FROM `appstate` a WHERE  a.`dayno`=" + parNum + " AND a.`appname`=? GROUP BY a.`hostname`";
                sql += ") ORDER BY t.id DESC LIMIT " + master.zkClusterNodeTracker.clusterNodes.size();
                return access.queryForList(sql, appName, appName);
            }
            // Both names given: a single newest row returned as a map.
            sql = "SELECT * FROM `appstate` t WHERE t.`dayno`=" + parNum + " AND t.`hostname`=? AND t.`appname`=? ORDER BY t.id DESC LIMIT  1";
            return access.queryForMap(sql, hostName, appName);

        } else if ("appoptlog".equals(tableName)) {
            // appoptlog is not filtered by dayno. A default page of 100 rows from offset 0 applies
            // only when limit is absent.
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
            // Container process rows with pid 0 are excluded from the latest batch.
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
            // The logid comes from elasticappscore's newest row for the app, so host rows are
            // matched to the app's latest score batch.
            sql = "SELECT * FROM `elasticapphostscore` t WHERE t.`dayno`=" + parNum + " AND t.`logid` = ";
            sql += "(SELECT logid   FROM `elasticappscore` a WHERE a.`dayno`=" + parNum + " AND  a.`appname`=? ";
            sql += "ORDER BY a.logid DESC LIMIT 1) ";
            return access.queryForList(sql, appName);

        } else if ("elasticappalert".equals(tableName)) {
            sql = "SELECT * FROM `elasticappalert` t WHERE t.`dayno`=" + parNum + " AND t.`appname`=? ";
            sql += "ORDER BY t.`id` DESC LIMIT 1";
            return access.queryForMap(sql, appName);
        } else if ("applbsummary".equals(tableName)) {
            // The latest logid is chosen per app; the optional host filter only narrows the rows
            // of that batch. Parameters are bound in the order appName, hostName, appName.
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
        // A table name reaches the quoted SQL here only when a monitor config exists for it.
        if (MonitorConfigZkTracker.getMonPo(tableName) != null) {
            MonitorConfig.MonitorPO monPo = MonitorConfigZkTracker.getMonPo(tableName);
            List<Object> params = new ArrayList();
            // The outer query filters today's rows by app and host; the inner query picks the
            // highest logid per host. The parameter list follows the textual order of both parts.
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
            // For monitors that run on the master, no host filter is added to the subquery, so
            // every host's latest batch is considered.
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
        // Reads the latest processlist batch for one app, ordered by proid. Each app has its own
        // <app>_processlist table unless MysqlUserLogin.useComtable selects the shared
        // mysql_processlist table.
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
            return access.queryForList(sql,appName,appName);
        }
        // Any other table name is rejected with a ParamsException, which doHttp reports as code 1.
        throw new ParamsException("暂时不支持查询表数据:tableName="+tableName);
    }

	/**
	 * <p>
	 * 查询实时数据
	 * </p>
	 * 
	 * @param tableName
	 *            查询表名
	 * @param hostName
	 *            主机名过滤条件
	 * @param appName
	 *            应用名过滤条件
	 * @param offset
	 *            查询结果偏移条数
	 * @param limit
	 *            查询结果限制条数
	 * @return 返回结果集
	 */

	public Object queryRealTableData(String tableName, String hostName, String appName, int offset, int limit) {
		// The required-name checks run before a connection is taken, so a missing name fails
		// without touching the pool.
		if (hostName.isEmpty() && RealHostNameReq.containsKey(tableName) && RealHostNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少hostName");
		}
		if (appName.isEmpty() && RealAppNameReq.containsKey(tableName) && RealAppNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少appName");
		}
		DataAccess ds = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
		return queryRealTableData(ds, tableName, hostName, appName, offset, limit);
	}

	/**
	 * 查询汇总或历史数据
	 * 
	 * @param ds
	 *            jdbc连接
	 * @param tableName
	 *            表名
	 * @param tsType
	 *            时间段 1=按小时，2=按六小时，3=按天，4=按周
	 * @param hostName
	 *            主机名过滤条件
	 * @param lbName
	 *            负载均衡器过滤条件
	 * @param appName
	 *            应用名过滤条件
	 * @param serverName
	 *            应用部署站点名过滤条件
	 * @param startDateNo
	 *            统计范围开始时间如:"yyyyMMddHHmm"或"yyyyMMddHH"
	 * @param endDateNo
	 *            统计范围结束时间如:"yyyyMMddHHmm"或"yyyyMMddHH"
	 * @param offset
	 *            查询结果偏移条数
	 * @param limit
	 *            查询结果限制条数
	 * @param excludeDims
	 *            合并维度
	 * @param qryParams
	 *            其它查询过滤维度参数
	 * @return 返回结果集
	 * @throws ConfigException
	 *             抛错
	 */
	public Object getSummaryData(DataAccess ds, String tableName, String tsType, String hostName, String lbName,
			String appName, String serverName, String startDateNo, String endDateNo, int offset, int limit,
			List<String> excludeDims, Map<String, Object> qryParams) throws ConfigException {
		// Flow: check required names, validate tsType 1 to 4, default or normalise the start and
		// end strings, derive numeric bounds and day numbers, and reject spans over 62 days. Then
		// query history for ranges starting before today and today's raw data for ranges reaching
		// today. History rows come first in the returned list.
		if (hostName.isEmpty() && summaryHostNameReq.containsKey(tableName) && summaryHostNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少hostName");
		}
		if (appName.isEmpty() && summaryAppNameReq.containsKey(tableName) && summaryAppNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少appName");
		}

		// 时间类型，1=按小时，2=按六小时，3=按天，4=按周
		int tstype = Convert.toInt(tsType, 0);
		if (tstype < 1 || tstype > 4) {
			throw new ParamsException("参数错误:tsType值\"" + tsType + "\"无效");
		}
		// cld starts at the current time and is reused below for the default start and end
		// computations.
		Calendar cld = Calendar.getInstance();
		boolean stDnoIsnull = false;
		if (startDateNo.isEmpty()) {
			// 开始日期为空,按时间类型取当前时间往前的默认范围
			stDnoIsnull = true;
			// Default windows when no start is given: tsType 1 is the last hour plus one minute, 2
			// the last six hours plus one minute, 3 today from hour 00 (yyyyMMdd + "00"), and 4
			// the last seven days as yyyyMMdd.
			switch (tstype) {
			case 1:
				cld.add(Calendar.HOUR, -1);
				cld.add(Calendar.MINUTE, 1);
				startDateNo = DateUtils.format(ymdhm, cld.getTime());
				break;
			case 2:
				cld.add(Calendar.HOUR, -6);
				cld.add(Calendar.MINUTE, 1);
				startDateNo = DateUtils.format(ymdhm, cld.getTime());
				break;
			case 3:
				startDateNo = DateUtils.format(ymd, new Date(System.currentTimeMillis())) + "00";
				break;
			case 4:
				cld.add(Calendar.DATE, -7);
				startDateNo = DateUtils.format(ymd, cld.getTime());
				break;
			}
		} else {// 日期格式补全格式
			// Minute and quarter-hour types right-pad to 12 digits, e.g. a 10-digit hour gets "00"
			// appended. The hour type pads or cuts to 10 digits and the day type to 8. Longer
			// values for types 1 and 2 are kept as given.
			switch (tstype) {
			case 1:
				if (startDateNo.length() < 12) {
					startDateNo = StringUtils.rightPad(startDateNo, 12, '0');
				}
				break;
			case 2:
				if (startDateNo.length() < 12) {
					startDateNo = StringUtils.rightPad(startDateNo, 12, '0');
				}
				break;
			case 3:
				if (startDateNo.length() < 10) {
					startDateNo = StringUtils.rightPad(startDateNo, 10, '0');
				} else if (startDateNo.length() > 10) {
					startDateNo = startDateNo.substring(0, 10);
				}
				break;
			case 4:
				if (startDateNo.length() < 8) {
					startDateNo = StringUtils.rightPad(startDateNo, 8, '0');
				} else if (startDateNo.length() > 8) {
					startDateNo = startDateNo.substring(0, 8);
				}
				break;
			}
		}
		// The end value is normalised with the same per-type rules as the start.
		if (!endDateNo.isEmpty()) {
			switch (tstype) {
			case 1:
				if (endDateNo.length() < 12) {
					endDateNo = StringUtils.rightPad(endDateNo, 12, '0');
				}
				break;
			case 2:
				if (endDateNo.length() < 12) {
					endDateNo = StringUtils.rightPad(endDateNo, 12, '0');
				}
				break;
			case 3:
				if (endDateNo.length() < 10) {
					endDateNo = StringUtils.rightPad(endDateNo, 10, '0');
				} else if (endDateNo.length() > 10) {
					endDateNo = endDateNo.substring(0, 10);
				}
				break;
			case 4:
				if (endDateNo.length() < 8) {
					endDateNo = StringUtils.rightPad(endDateNo, 8, '0');
				} else if (endDateNo.length() > 8) {
					endDateNo = endDateNo.substring(0, 8);
				}
				break;
			}
		} else {
			// With neither date given, the end is now for types 1 and 2, the next hour for type 3
			// and tomorrow for type 4. The builders use it as an exclusive upper bound.
			if (stDnoIsnull) {// 始日期参数为空,结束日期取当前时间
				cld = Calendar.getInstance();
				if (tstype == 1) {// 时间段统计
					endDateNo = DateUtils.format(ymdhm, cld.getTime());
					cld.add(Calendar.MINUTE, 1);
				} else if (tstype == 2) {
					endDateNo = DateUtils.format(ymdhm, cld.getTime());
					cld.add(Calendar.HOUR, 1);
				} else if (tstype == 3) {
					cld.add(Calendar.HOUR, 1);// 结束时间到下一小时
					endDateNo = DateUtils.format(ymdh, cld.getTime());
				} else if (tstype == 4) {
					cld.add(Calendar.DATE, 1);// 结束时间到下一天
					endDateNo = DateUtils.format(ymd, cld.getTime());
				}
			} else if (!stDnoIsnull) {// 由开始日期调整获取对应的结束日期.
				// With only a start, the end is derived from it: +1h1m for type 1, +6h1m for type
				// 2, +1 day for type 3 and +7 days for type 4. For example, a type 2 start at
				// 08:00 ends at 14:01. For types 3 and 4 the added minute disappears in the
				// shorter format.
				try {
					if (tstype == 1) {
						cld.setTime(DateUtils.parse(ymdhm, startDateNo)); // 时间段统计
						cld.add(Calendar.HOUR, 1);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdhm, cld.getTime());
					} else if (tstype == 2) {
						cld.setTime(DateUtils.parse(ymdhm, startDateNo));
						cld.add(Calendar.HOUR, 6);// 六小时
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdhm, cld.getTime());
					} else if (tstype == 3) {
						cld.setTime(DateUtils.parse(ymdh, startDateNo)); // 1天
						cld.add(Calendar.DATE, 1);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdh, cld.getTime());
					} else if (tstype == 4) {
						cld.setTime(DateUtils.parse(ymd, startDateNo));// 一周
						cld.add(Calendar.DATE, 7);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymd, cld.getTime());
					}
				} catch (ParseException e) {
					// 开始日期无法解析,则结束日期也无意义,保持为空.
				}
			}
		}
		// Empty strings convert to 0, which the builders treat as no bound because they test
		// startTs > 0 and endTs > 0.
		long startTs = Convert.toLong(startDateNo, 0L);
		long endTs = Convert.toLong(endDateNo, 0L);
		int sdayNo = 0;
		int edayNo = 0;
		int smonthNo = 0;
		int emonthNo = 0;
		// Values of 8 or more digits give a yyyyMMdd day; shorter ones are read as a yyyyMM month
		// instead.
		if (startDateNo.length() >= 8) {
			sdayNo = Convert.toInt(startDateNo.substring(0, 8), 0);
		} else {
			smonthNo = Convert.toInt(startDateNo.substring(0, 6), smonthNo);
		}
		if (endDateNo.length() >= 8) {
			edayNo = Convert.toInt(endDateNo.substring(0, 8), 0);
		} else {
			emonthNo = Convert.toInt(endDateNo.substring(0, 6), smonthNo);
		}
		// Rejects ranges whose end day is more than 62 days after the start day. Any other failure
		// in this check, such as a value too short to parse, is only logged.
		try {
			long el = 0L, sl = 0L;
			sl = DateUtils.parse(ymd, endDateNo.substring(0, 8)).getTime();
			el = DateUtils.parse(ymd, startDateNo.substring(0, 8)).getTime();
			long ts = sl - el;
			if (ts > (1000 * 3600 * 24L * 62)) {
				throw new ParamsException("查询统计数据的时间跨度不能大于62天 ");
			}
		} catch (ParamsException e) {
			throw e;
		} catch (Throwable e) {
			LogUtils.warn("getSummaryData 时间范围判断", e);
		}
		// 查询apphostscore或appstate表,必须传host或app参数
		String sql = "";
		// Today's yyyyMMdd as an int; it decides whether the history query, the today query, or
		// both are run.
		int nowDatNo = Convert.toInt(DateUtils.format(ymd, new Date(System.currentTimeMillis())));
		// These two tables must be narrowed by host or app before either query runs.
		if ("apphostscore".equals(tableName) || "appstate".equals(tableName)) {
			if (appName.isEmpty() && hostName.isEmpty()) {
				throw new ParamsException("参数错误:此查询统计数据需要指定主机或应用名称,提高性能");
			}
		}
		{
			// 查询开始日期在当前日期之前(需要防止查询历史数据分表不停自增)历史表数据
			if (smonthNo != emonthNo) {
				// 历史表中时间跨度的月之表不连续,则设标记不用按月之表查询,改用通用表方式
				smonthNo = 0;
			}
			List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
			// A range spanning days before today and today itself runs both queries and
			// concatenates them; for example, yesterday evening to now returns history rows
			// followed by today's rows.
			if (sdayNo < nowDatNo) {
				List<Object> params = new ArrayList<Object>();
				sql = buildHisSql(ds, params, tableName, tstype, hostName, appName, serverName, smonthNo, sdayNo,
						startTs, endTs, limit, offset, excludeDims, qryParams);
				List<Map<String, Object>> list = ds.queryForList(sql, params.toArray());
				resList.addAll(list);
			}
			if (edayNo >= nowDatNo) { // 查询结束时间在当前时间之内(双向等于)求当天数据
				List<Object> params = new ArrayList<Object>();
				// 查询实时表
				if ("sysstatus".equals(tableName)) {
					// Each summary table has its own builder and its own required-name check.
					// Tables not listed here are built by MonitorConfig when a monitor config
					// exists for them.
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysStatusSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("sysnetdev".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildNetDevSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs, limit,
							offset, excludeDims, qryParams);
				} else if ("sysdstat".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysDstatSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs, limit,
							offset, excludeDims, qryParams);
				} else if ("appstate".equals(tableName)) {
					if (hostName.isEmpty() && appName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机或应用名称查询,提高性能");
					}
					sql = buildAppStatusSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("systopps".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysTopPsSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("sysdiskdf".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysDiskDFSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("appscore".equals(tableName)) {
					if (appName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildAppScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("apphostscore".equals(tableName)) {
					// hostName与appName可以为空
					sql = buildAppHostScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("hostscore".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildHostScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("dockerstat".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildDockerStatSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("applbsummary".equals(tableName)) {
					if (appName.isEmpty() && lbName.isEmpty()) {
						throw new ParamsException(
								"参数错误:查询当前实时统计数据需要指定应用名称或者负载名称查询,提高性能");
					}
					sql = buildAppLbSummarySql(params, tableName, tstype, lbName, hostName, appName, nowDatNo, startTs,
							endTs, limit, offset, excludeDims, qryParams);
				} else if ("lbssummary".equals(tableName)) {
					if (appName.isEmpty() && lbName.isEmpty()) {
						throw new ParamsException(
								"参数错误:查询当前实时统计数据需要指定应用名称或者负载名称查询,提高性能");
					}
					sql = buildLbSummarySql(params, tableName, tstype, lbName, hostName, appName, serverName, nowDatNo,
							startTs, endTs, limit, offset, excludeDims, qryParams);
				} else if (MonitorConfigZkTracker.getMonPo(tableName) != null) {
					sql = MonitorConfig.buildMonTableSumSql(params, tableName, tstype, hostName, appName, nowDatNo,
							startTs, endTs, limit, offset, excludeDims, qryParams);
				}
				// An unrecognised table leaves sql empty and is rejected here, before any query is
				// sent.
				if (sql.isEmpty()) {
					throw new ParamsException("参数错误:未找到支持的查询");
				}
				// The builder's SQL is wrapped for dimension exclusion; when nothing is excluded,
				// groupExcDimSql returns it unchanged.
				sql = groupExcDimSql(ds, params, tableName, tstype, sql, limit, offset, excludeDims);
				List<Map<String, Object>> list = ds.queryForList(sql, params.toArray());
				resList.addAll(list);
			}
			return resList;
		}

	}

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
        // The grouping columns come from DBSummary's config for the table, plus ts. An unknown
        // table is an error even when nothing is excluded.
        tableName = tableName.toLowerCase();
        DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tableName);
        if (tabConf == null) {
            throw new ParamsException("不存在查询表[" + tableName + "]的配置");
        }
        String groupByDims = tabConf.groupByFileds.toLowerCase().trim() + ",ts";
        TabDimConfig tabDim = getTabSumDim(tableName, groupByDims);
        String orderBy = "ts," + groupByDims.replace(",ts", "");
        // null params and qryParams are passed so that no extra filters are added here; the inner
        // builder has already bound them.
        String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, null, null);
        // Only a change in the group-by list triggers wrapping. An exclude naming a column that is
        // not a dimension leaves the SQL as built, including its own ORDER BY and LIMIT.
        boolean delDim = !groupByDims.equals(parts[0]);
        if (!delDim) {
            return sql;
        }

        //exclude dim type
        String dimType = parseExcludeDimType(tabDim, groupByDims, parts[0], tstype);
        // The aggregation metadata is parsed from the summary SQL and the table's columns the
        // first time this dimension type is needed.
        if (!tabDim.dimType.containsKey(dimType)) {//需要解析表索引
            parseDimSumMethodFromSql(access, tabDim);
        }
        groupByDims = parts[0];
        String sqlWhere = parts[1];
        orderBy = parts[2];

        String queryIdxCols = "";
        boolean haveGroup = false;
        // Each non-dimension, non-ts column is aggregated with the method recorded for the chosen
        // dimension type. For example, a bigint column cpu under "default" becomes sum(cpu)cpu;
        // columns without a method pass through unaggregated.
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
        // The outer query filters on the inner query's tstype alias and adds the tstype parameter
        // after all the inner parameters, matching the placeholder order.
        resSql += sqlWhere + " t.tsType=? ";
        params.add(tstype);
        if (haveGroup) {
            resSql += " GROUP BY " + groupByDims;
        }
        resSql += " ORDER BY " + orderBy;
        // Paging is applied only here for wrapped queries, because the builders skip ORDER BY and
        // LIMIT whenever dimensions were removed.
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
        // Returns {group-by, where fragment, order-by}. For example, group
        // "hostname,yearno,monthno,dayno", order "hostname,ts" and exclude ["HostName"] give
        // {"yearno,monthno,dayno", "", "ts"}. With no excludes the original strings are returned
        // untouched, which is how callers detect that nothing was removed.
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
        // Excluded names are lowercased and trimmed before matching, so "HostName " removes
        // hostname; names that are not present are ignored.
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
            // Extra filters are added only for keys that were grouping dimensions before any
            // removal, matched case-sensitively against the lowercased names. Each fragment ends
            // with "and ", so the caller appends its first condition directly.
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
        // Load-balancer collection intervals in milliseconds; either one at 30000 or more makes
        // tsType 1 bucket by 5 minutes instead of 1. For example, with a 60000 interval minute 42
        // falls into slot 40.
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
        // The table's dimension map decides which name filters apply. getTabSumDim fills it only
        // on the first call for this table, so later calls keep the first dimension list.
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
        // Requiring dayno to equal the date of time drops rows filed under a different day than
        // their timestamp.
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

        // startTs and endTs have been normalised to the same digit count as this tsType's bucket,
        // so the numeric comparison lines up: the start is inclusive and the end exclusive.
        if (startTs > 0) {
            sql += " and " + tsExp + ">=?";
            params.add(startTs);
        }
        if (endTs > 0) {
            sql += " and " + tsExp + "<?";
            params.add(endTs);
        }
        sql += " GROUP BY  " + groupByDims + "," + tsExp;
        // When dimensions were removed, ORDER BY and paging are left to groupExcDimSql. Otherwise
        // an absent limit defaults to 100 rows.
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
        // Per-interface network sums and rates bucketed by tsType. An absent limit defaults to 100
        // unless dimensions were excluded.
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
        sql = " SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts  \n" +
                " , sum(recvpkt)  sum_receivepackets         \n" +
                " ,sum(recv)  sum_receivebytes  \n" +
                " ,sum(recvmulcat)  sum_receivemulticast     \n" +
                " ,AVG(recbytesrate) avg_recbytesrate,MAX(recbytesrate) max_recbytesrate                                                           \n" +
                " ,sum(recverrs)  sum_receiveerrs               \n" +
                " ,sum(sendpkt) sum_transmitpackets \n" +
                " ,sum(send) sum_transmitbytes  \n" +
                " ,MAX(transbytesrate) max_transbytesrate,AVG(transbytesrate) avg_transbytesrate  \n" +
                " ,sum(senderrs)  sum_transmiterrs             \n" +
                " FROM `sysnetdev` t WHERE ";
        // Extra filters from qryParams come first, then dayno, host and the bucket bounds; the
        // parameters are added in that same order.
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

        // Same bucketing rules as buildLbSummarySql, including the 5-minute slot for long
        // collection intervals, but grouped per policy and load balancer from applbsummary.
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
        // Unlike the lbssummary builder, the name filters here are added whenever a value is
        // given, without checking the table's dimension map.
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

	/** 当前统计维度 **/
    public static class TabDimConfig {
        /**
         * Logical table name, the key in tabQueryColMaps.
         */
        public String tableName;
        /**
         * Physical history table name from DBSummary.getPdTableName.
         */
        public String dbtb;
        public Map<String, List<String>> dimType = new HashMap<>();//分组维度组合类型
        public Map<String, Boolean> dimMap = new HashMap<>(); //表的所有分组维度map
        public Map<String, DimSumMethod> idxDim = new HashMap<>();//表所有非维度字段及其聚合方式
    }

    /**
     * Container statistics come from hostdockerstat whatever tableName the caller used; rows are
     * grouped per container. An absent limit defaults to 100 unless dimensions were excluded.
     */
    private String buildDockerStatSql(List<Object> params, String tableName, int tstype, String hostName, String appName, int dayNo,
                                long startTs, long endTs, int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams) {
        String sql = "";
        // time bucket by tstype: 1 minute, 2 quarter hour, 3 hour, 4 day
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
        String groupByDims = "hostname,yearno,monthno,dayno,appname,containername";
        String sqlWhere="";
        String orderBy = "hostname,appname,containername,ts";
        String[] parts=parseDynamicParams(groupByDims,orderBy,excludeDims,params,qryParams);
        boolean delDim=!groupByDims.equals(parts[0]);
        sqlWhere=parts[1];
        orderBy = parts[2];

        // Disk and network byte counters are summed per bucket, while CPU and memory figures are
        // averaged or maximised.
        sql = " SELECT " + groupByDims + "," + tstype + " tstype," + tsExp + " ts                                         "
                + " ,AVG(pcpu) avg_pcpu,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem,MAX(mem) max_mem,MAX(memlimit) memlimit    "
                + " ,sum(diskread)  diskread ,sum(diskwrite)  diskwrite" + " ,sum(nettx)  nettx ,sum(netrx) " + " netrx  FROM "
                + "`hostdockerstat` t WHERE ";
        sql+=sqlWhere+" t.dayno=?  ";
        params.add(dayNo);
        if (!hostName.isEmpty()) {
            sql += " and t.hostName=?";
            params.add(hostName);
        }
        if (!appName.isEmpty()) {
            sql += " and t.appname=?";
            params.add(appName);
        }
        if(startTs>0){
            sql+=" and "+tsExp+">=?";
            params.add(startTs);
        }
        if(endTs>0){
            sql+=" and "+tsExp+"<?";
            params.add(endTs);
        }
        sql+=" GROUP BY "+groupByDims;
        sql+="," + tsExp;
        if(!delDim){
            sql += " ORDER BY " + orderBy;
            if(limit<=0){limit=100;}
            if(limit>0){
                sql+=" LIMIT "+limit;
            }
            if(offset>0){
                sql+=" offset "+offset;
            }
        }
        return sql;
    }

    /**
     * Host pressure scores from elastichostscore grouped per host and bucket. Unlike the docker
     * builder, no default limit is applied.
     */
    private String buildHostScoreSql(List<Object> params, String tableName, int tstype, String hostName, String appName, int dayNo,
                                     long startTs,long endTs,int limit,int offset, List<String> excludeDims, Map<String, Object> qryParams){
        String sql = "";
        // time bucket by tstype: 1 minute, 2 quarter hour, 3 hour, 4 day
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
        String groupByDims = "hostname,yearno,monthno,dayno";
        String sqlWhere="";
        String orderBy = "hostname,ts";
        String[] parts=parseDynamicParams(groupByDims,orderBy,excludeDims,params,qryParams);
        boolean delDim=!groupByDims.equals(parts[0]);
        sqlWhere=parts[1];
        orderBy = parts[2];

        sql=" SELECT "+groupByDims+","+tstype+" tstype,"+tsExp+" ts ";
        sql+="\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore ";
        sql+="\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    ";
        sql+="\n ,AVG(alertlevel) avg_alertlevel FROM `elastichostscore`  t WHERE ";
        sql+=sqlWhere+" t.dayno=? ";
        params.add(dayNo);
        if (!hostName.isEmpty()) {
            sql += " and t.hostName=?";
            params.add(hostName);
        }
        if(startTs>0){
            sql+=" and "+tsExp+">=?";
            params.add(startTs);
        }
        if(endTs>0){
            sql+=" and "+tsExp+"<?";
            params.add(endTs);
        }
        sql+=" GROUP BY "+groupByDims;
        sql+="," + tsExp;
        if(!delDim){
            sql += " ORDER BY " + orderBy;
            if(limit>0){
                sql+=" LIMIT "+limit;
            }
            if(offset>0){
                sql+=" offset "+offset;
            }
        }
        return sql;
    }

    /**
     * Per app and host scores from elasticapphostscore. Either name may be empty, in which case
     * that filter is omitted.
     */
    private String buildAppHostScoreSql(List<Object> params, String tableName, int tstype, String hostName, String appName, int dayNo,
                                        long startTs,long endTs,int limit,int offset, List<String> excludeDims, Map<String, Object> qryParams){
        String sql = "";
        // time bucket by tstype: 1 minute, 2 quarter hour, 3 hour, 4 day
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
        String sqlWhere="";
        String orderBy = "hostname,appname,ts ";
        String[] parts=parseDynamicParams(groupByDims,orderBy,excludeDims,params,qryParams);
        boolean delDim=!groupByDims.equals(parts[0]);
        sqlWhere=parts[1];
        orderBy = parts[2];

        sql=" SELECT "+groupByDims+","+tstype+" tstype,"+tsExp+"  ts ";
        sql+=",MAX(appcpusetcpus) appcpusetcpus,AVG(score) avg_score";
        sql+=",MAX(score) max_score,AVG(cpuscore) avg_cpuscore,MAX(cpuscore) max_cpuscore,AVG(avgcpu) avg_avgcpu";
        sql+=",MAX(avgcpu) max_avgcpu,MAX(sz) max_sz,MAX(memscore) max_memscore,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem";
        sql+=",MAX(rss) max_rss,MAX(cputime) cputime,MAX(vsz) max_vsz  FROM  `elasticapphostscore` t WHERE ";

        sql+=sqlWhere+" t.`dayno`=? ";
        params.add(dayNo);
        if (!hostName.isEmpty()) {
            sql += " and t.hostName=?";
            params.add(hostName);
        }
        if (!appName.isEmpty()) {
            sql += " and t.appName=?";
            params.add(appName);
        }
        if(startTs>0){
            sql+=" and "+tsExp+">=?";
            params.add(startTs);
        }
        if(endTs>0){
            sql+=" and "+tsExp+"<?";
            params.add(endTs);
        }
        sql+="  GROUP BY "+groupByDims;
        sql+="," + tsExp;
        if(!delDim){
            sql += " ORDER BY " + orderBy;
            if(limit>0){
                sql+=" LIMIT "+limit;
            }
            if(offset>0){
                sql+=" offset "+offset;
            }
        }
        return sql;
    }
    /**
     * App-level scores from elasticappscore; getSummaryData has already rejected an empty appName.
     */
    private String buildAppScoreSql(List<Object> params, String tableName, int tstype, String hostName, String appName, int dayNo,
                                    long startTs,long endTs,int limit,int offset, List<String> excludeDims, Map<String, Object> qryParams){
        String sql = "";
        // time bucket by tstype: 1 minute, 2 quarter hour, 3 hour, 4 day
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
        String groupByDims = "yearno,dayno,monthno,appname";
        String sqlWhere="";
        String orderBy = "appname,ts";
        String[] parts=parseDynamicParams(groupByDims,orderBy,excludeDims,params,qryParams);
        boolean delDim=!groupByDims.equals(parts[0]);
        sqlWhere=parts[1];
        orderBy = parts[2];

        sql=" SELECT "+groupByDims+","+tstype+" tstype,"+tsExp+"  ts ";
        sql+= ", AVG(score) avg_score,MAX(score) max_score,MAX(avgcpu) max_avgcpu    ";
        sql+="\n  ,AVG(avgcpu)avgcpu,MAX(allcpu) max_allpcpu,AVG(allcpu) avg_allpcpu, MAX(cpuscore)max_cpuscore,MAX(memscore)max_memscore";
        sql+="\n ,MAX(alertlevel)max_alertlevel,AVG(hostmemscore) hostmemscore,AVG(hostavgscore) hostavgscore,AVG(hostcpuscore)hostcpuscore";
        sql+="\n ,MAX(hostloadavg)hostloadavg FROM  `elasticappscore` t WHERE ";

        sql+=sqlWhere+" t.`dayno`=? ";
        params.add(dayNo);
        // The appName filter is added unconditionally, since this table is always queried for one
        // app.
        sql += " and t.appName=?";
        params.add(appName);
        if(startTs>0){
            sql+=" and "+tsExp+">=?";
            params.add(startTs);
        }
        if(endTs>0){
            sql+=" and "+tsExp+"<?";
            params.add(endTs);
        }
        sql+=" GROUP BY "+groupByDims;
        sql+="," + tsExp;
        if(!delDim){
            sql += " ORDER BY " + orderBy;
            if(limit>0){
                sql+=" LIMIT "+limit;
            }
            if(offset>0){
                sql+=" offset "+offset;
            }
        }
        return sql;
    }
    /**
     * Disk usage per mount point; each bucket reports the newest total, used, available and
     * capacity through GROUP_CONCAT ordered by time descending.
     */
    private String buildSysDiskDFSql(List<Object> params, String tableName, int tstype, String hostName, String appName, int dayNo,
                                     long startTs,long endTs,int limit,int offset, List<String> excludeDims,Map<String,Object> qryParams){
        String sql = "";
        // time bucket by tstype: 1 minute, 2 quarter hour, 3 hour, 4 day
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
        String groupByDims = "hostname,yearno,dayno,monthno,mountpath,fs,type";
        String sqlWhere="";
        String orderBy = "hostname,ts";
        String[] parts=parseDynamicParams(groupByDims,orderBy,excludeDims,params,qryParams);
        boolean delDim=!groupByDims.equals(parts[0]);
        // Unlike the other builders, the reduced group-by list is used for the inner query itself,
        // so excluded dimensions are already dropped there.
        groupByDims=parts[0];
        sqlWhere=parts[1];
        orderBy = parts[2];


        sql=" SELECT "+groupByDims+","+tstype+" tstype ,"+tsExp+" ts ";
        sql+=",SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.time DESC ),',',1) total  ";
        sql+=",SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.time DESC ),',',1) used    ";
        sql+=",SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.time DESC ),',',1) available ";
        sql+=",SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.time DESC ),',',1) capacity FROM "+tableName+" t   WHERE ";
        sql+=sqlWhere+" t.dayno=? ";
        params.add(dayNo);
        sql += " and t.hostname=?";
        params.add(hostName);
        if(startTs>0){
            sql+=" and "+tsExp+">=?";
            params.add(startTs);
        }
        if(endTs>0){
            sql+=" and "+tsExp+"<?";
            params.add(endTs);
        }
        sql+=" GROUP BY "+groupByDims;
        sql+="," + tsExp;
        if(!delDim){
            sql += " ORDER BY " + orderBy;
            if(limit>0){
                sql+=" LIMIT "+limit;
            }
            if(offset>0){
                sql+=" offset "+offset;
            }
        }
        return sql;
    }

    /**
     * Fills the "date" and "default" dimension types of tabDim. It first takes per-column defaults
     * from the database types, then reads the table's summary INSERT ... SELECT to learn how each
     * target column was aggregated. If the table has no summary SQL it returns early and the types
     * stay unset.
     */
    static void parseDimSumMethodFromSql(DataAccess access, TabDimConfig tabDim) throws ConfigException {
        DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tabDim.tableName);
        String sumSql = tabConf.getSumSql();
        if (sumSql.isEmpty()) {
            return;
        }
        parseDimSumMethodFromDb(access, tabDim);
        // The statement is normalised for the patterns: lowercased, newlines turned into spaces,
        // backticks removed and runs of spaces collapsed to single spaces.
        sumSql = sumSql.toLowerCase().trim().replaceAll("\\\n", " ").replaceAll("`", "");
        while (sumSql.indexOf("  ") > 0) {
            sumSql = sumSql.replaceAll("  ", " ");
        }
        // Only the target column list and the select list are used; the other groups are read but
        // not kept.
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

        // Non-aggregate calls are replaced by their alias so that a comma split lines up with the
        // target columns. For example, ifnull(a,0) a becomes " a". Aggregate calls are stepped
        // over, and the scan restarts from the beginning after each replacement.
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
        // When the counts match, columns pair up by position; otherwise every target column
        // defaults to sum and the colMethod scan below overrides the ones it can identify.
        if (selCols.length == destTabColName.length) {
            for (int i = 0; i < selCols.length; i++) {
                String selCol = selCols[i].trim();
                String destCol = destTabColName[i].trim();
                if (exCol.containsKey(destCol)) {
                    continue;
                }
                // Each select item is reduced to its function name, e.g. max(x) max_x becomes max.
                selCol = selCol.replaceAll("(\\w+)\\(.*?\\)( +\\w+)?", "$1");

                // A remaining item with a space keeps the text after it, so "t.x x" becomes "x".
                if (selCol.indexOf(" ") > 0) {
                    selCol = selCol.substring(selCol.indexOf(" ") + 1).trim();
                }
                // A plain copied column, such as hostname into hostname, carries no aggregation
                // and is skipped.
                if (destCol.equals(selCol)) {
                    continue;
                }
                srcColsMethod.put(destCol.trim(), selCol);
            }
        } else {

            for (String dimCol : destTabColName) {
                srcColsMethod.put(dimCol.trim(), "sum");

            }
            // With an alias the method is recorded under the alias. Without one it is recorded
            // under the column name, but only when that name is already a target column.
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
        // Dropping any of yearno, monthno, dayno or ts counts as the "date" type, which uses the
        // method read from the summary SQL.
        tabDim.dimType.put("date", dateDims);
        dateDims.add("yearno");
        dateDims.add("monthno");
        dateDims.add("dayno");
        dateDims.add("ts");
        for (String colName : tabDim.idxDim.keySet()) {
            DimSumMethod colSum = tabDim.idxDim.get(colName);
            colSum.dimMethod.put("date", srcColsMethod.get(colName));
            // The "default" method of each index column is set to sum here, replacing the
            // type-based value from parseDimSumMethodFromDb.
            colSum.dimMethod.put("default", "sum");
        }

        // The "default" type lists only table_schema and table_name, so no grouping dimension of
        // the summary tables selects it through parseExcludeDimType.
        tabDim.dimType.put("default", new ArrayList<>());
        List<String> defDims = tabDim.dimType.get("default");
        defDims.add("table_schema");
        defDims.add("table_name");
    }

    /**
     * Creates a DimSumMethod for every non-dimension column of the physical table, with a default
     * method from its SQL type: int, bigint and double sum; everything else, including varchar,
     * text and the date types, uses max.
     */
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

    /**
     * Works out which dimension type the exclusion belongs to. excDims lists the grouping columns
     * missing from the reduced list. Unless rs is among them, yearno, monthno and dayno are
     * ignored; for tsType 4 without dayno, rs itself is ignored. The one type whose columns
     * intersect excDims is returned, e.g. excluding ts gives "date".
     */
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
        // Only types already parsed into tabDim are considered. If none match, the result is
        // "default", which makes the caller parse the metadata.
        List<String> dimTypes = new ArrayList<>();
        for (String type : tabDim.dimType.keySet()) {
            for (String colName : tabDim.dimType.get(type)) {
                if (excDims.contains(colName)) {
                    dimTypes.add(type);
                    break;
                }
            }
        }
        // Matching two types at once is rejected, because an index column could need different
        // aggregates for each.
        if (dimTypes.size() > 1) {
            throw new ParamsException("参数错误, 不允许多维度同时汇总,可能存在指标在不同维度上汇总方法不一致的情况");
        } else if (dimTypes.size() == 1) {
            return dimTypes.get(0);
        } else {
            return "default";
        }
    }

    /**
     * The first call for a table fixes its dimension map, e.g. "hostname,yearno" yields keys
     * hostname, yearno and ts. Later calls return the cached map and ignore their groupByDims
     * argument.
     */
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

    /**
     * The first lookup is unlocked; creation happens under a lock on the map, with a second check
     * so that only one thread's TabDimConfig is stored for each table.
     */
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
        // exCol is filled lazily here, so it is populated before any caller consults it through
        // this method.
        if (exCol.isEmpty()) {
            exCol.put("tstype", "tstype");
            exCol.put("ts", "ts");
        }

        return tabDim;
    }

    /**
     * Keeps only process samples with pcpu over 20 or pmem over 5 and a known command, grouped per
     * pid and bucket.
     */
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
        // dayNo and hostName are bound right after the extra filters, matching the placeholder
        // order in the text.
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
        // HAVING COUNT(0)>1 drops processes sampled only once in a bucket. netain and netaout are
        // reported as max minus min within the bucket.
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

    /**
     * Per host and app aggregates from appstate. Rows without pcpu, or whose dayno differs from
     * the date of their time, are excluded.
     */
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
            // When only one of host or app is given and no limit was passed, the page is capped at
            // 1000 rows.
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

	/** 维度统计方式(不同维度应支持不同的统计方式) **/
	static class DimSumMethod {
		String idxName;
		/**
		 * Dimension type such as "date" or "default", mapped to the aggregate function name used
		 * for this column.
		 */
		Map<String, String> dimMethod = new HashMap<String, String>();

		DimSumMethod(String idxName) {
			this.idxName = idxName;
		}
	}

	/**
	 * Builds the query over the physical history table. It selects the grouping dimensions plus
	 * the index columns, and aggregates those columns only when dimensions were excluded. It then
	 * filters by tsType, names, month, day range and ts range, and orders by ts first.
	 */
	private String buildHisSql(DataAccess access, List<Object> params, String tableName, int tstype,
			String hostName, String appName, String serverName, int monthNo, int dayNo, long startTs, long endTs,
			int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams)
			throws ConfigException {
		tableName = tableName.toLowerCase();
		// History rows are read from the physical table name, while the configuration and metadata
		// stay keyed by the logical name.
		String dbtb = DBSummary.getPdTableName(tableName);

		DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tableName);
		if (tabConf == null) {
			throw new ParamsException("不存在查询表[" + tableName + "]的配置");
		}
		String groupByDims = tabConf.groupByFileds.toLowerCase().trim() + ",ts";

		TabDimConfig tabDim = getTabSumDim(tableName, groupByDims);

		// ts leads the ordering, so rows come out in time order across the remaining dimensions.
		String orderBy = "ts," + groupByDims.replace(",ts", "");
		// 解析动态参数
		String sqlWhere = "";
		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);

		// The dimension type is resolved before the metadata check, because the check is keyed by
		// that type.
		String dimType = parseExcludeDimType(tabDim, groupByDims, parts[0], tstype);
		// 判断是否存在汇总计算方式
		if (!tabDim.dimType.containsKey(dimType)) {
			parseDimSumMethodFromSql(access, tabDim);
		}

		groupByDims = parts[0];
		sqlWhere = parts[1];
		orderBy = parts[2];

		// 获取基表原子组件并覆盖组件统计方式
		String queryIdxCols = "";
		DimSumMethod dimSumMethodNewobj = null;
		boolean haveGroup = false;// 检查是否存在统计字段;
		// Index columns are every non-dimension, non-ts column in the cached metadata; without
		// exclusions they are selected as stored.
		for (String colName : tabDim.idxDim.keySet()) {
			if (tabDim.dimMap.containsKey(colName))
				continue;
			if (exCol.containsKey(colName))
				continue;
			dimSumMethodNewobj = tabDim.idxDim.get(colName);
			if (delDim && dimSumMethodNewobj != null && !dimSumMethodNewobj.dimMethod.isEmpty()) {
				queryIdxCols += "," + dimSumMethodNewobj.dimMethod.get(dimType) + "(" + colName + ")" + colName;
				haveGroup = true;
			} else {
				queryIdxCols += "," + colName;
			}
		}
		// The select list starts with the possibly reduced dimensions, so excluded dimensions
		// never reach the result.
		String sql = "SELECT " + groupByDims + queryIdxCols + " FROM " + dbtb + " t  WHERE ";

		// 组织筛选条件
		sql += sqlWhere + " t.tsType=? ";
		params.add(tstype);

		// The host filter applies only to tables that have a hostname dimension, are not in
		// tabNotHasHostName, and are not monitors running on the master.
		if (!hostName.isEmpty() && !tabNotHasHostName.containsKey(tableName) && tabDim.dimMap.containsKey("hostname")) {
			MonitorConfig.MonitorPO monPo = MonitorConfigZkTracker.getMonPo(tableName);
			// 运行在master节点的监控项不使用主机过滤条件
			if (monPo == null || !monPo.getRunHost().equals("master")) {
				sql += " and t.hostname=?";
				params.add(hostName);
			}
		}

		// 表中无appName维度时不加该条件
		if (!appName.isEmpty() && !tabNotHasAppName.containsKey(tableName) && tabDim.dimMap.containsKey("appname")) {
			// The app filter likewise needs an appname dimension on a table not listed in
			// tabNotHasAppName.
			sql += " and t.appName=?";
			params.add(appName);
		}
		// lbs连接加入了应用服务器名查询条件
		if (!serverName.isEmpty() && "lbssummary".equals(tableName)) {
			sql += " and t.serverName=?";
			params.add(serverName);
		}
		// The month filter needs a key "monthNo" in the dimension map, which is checked exactly as
		// written.
		if (monthNo > 0 && tabDim.dimMap.containsKey("monthNo")) {
			sql += " and t.monthNo=?";
			params.add(monthNo);
		}

		// Start and end on the same day give dayno=?, while different days give an inclusive dayno
		// range built from their first 8 digits. Without an end, dayNo is used alone.
		if (dayNo > 0) {

			if (startTs > 0) {
				String sts = startTs + "";
				if (endTs > 0) {
					String ets = endTs + "";
					// For example, a 12-digit start and a 10-digit end sharing their first 8
					// digits produce a single-day filter.
					if (sts.startsWith(ets.substring(0, 8))) {
						sql += " and t.dayno=?";
						params.add(Convert.toInt(sts.substring(0, 8), 0));
					} else {
						sql += " and t.dayno>=?";
						params.add(Convert.toInt(sts.substring(0, 8), 0));
						sql += " and t.dayno<=?";
						params.add(Convert.toInt(ets.substring(0, 8), 0));
					}
				} else {
					sql += " and t.dayno=?";
					params.add(dayNo);
				}
			} else {
				sql += " and t.dayno=?";
				params.add(dayNo);
			}
		}

		// The ts bounds are inclusive at the start and exclusive at the end, like the today
		// builders.
		if (startTs > 0) {
			sql += " and t.ts>=?";
			params.add(startTs);
		}
		if (endTs > 0) {
			sql += " and t.ts<?";
			params.add(endTs);
		}

		// GROUP BY is added only when some column was aggregated; otherwise the rows are returned
		// as stored.
		if (haveGroup) {
			sql += " GROUP BY " + groupByDims;
		}
		// Paging applies only for positive values; this builder sets no default limit.
		sql += " ORDER BY " + orderBy;
		if (limit > 0) {
			sql += " LIMIT " + limit;
		}
		if (offset > 0) {
			sql += " offset " + offset;
		}
		return sql;
	}

	/**
	 * Builds per-bucket averages, maxima and sums of CPU, disk, network, interrupt and
	 * context-switch figures from today's raw rows for one host.
	 */
	private String buildSysDstatSql(List<Object> params, String tableName, int tstype, // m时间类型:1:yyyyMMddHHmm(分钟级);2:yyyyMMddHH'00'(15分钟级)
			String hostName, String appName, long dayNo, long startTs, long endTs, int limit, int offset,
			List<String> excludeDims, Map<String, Object> qryParams) {
		String sql = "";
		String tsExp = "";
		if (tstype == 1) {
			// 1:yyyyMMddHHmm(分钟级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
		} else if (tstype == 2) {
			// 2:yyyyMMddHH'00'(15分钟)
			tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
		} else if (tstype == 3) {
			// 3:yyyyMMddHH(小时级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
		} else if (tstype == 4) {
			// 4:yyyyMMdd(일级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
		}

		String groupByDims = "hostname,yearno,dayno,monthno";
		String sqlWhere = "";
		String orderBy = "hostname,ts";
		// 解析动态参数
		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);
		sqlWhere = parts[1];
		orderBy = parts[2];
		// read and int are reserved words in MySQL, so they are written as t.read and t.int; a
		// qualified name avoids the need for quoting.
		sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp
				+ " ts,AVG(usr) avg_usr,MAX(usr) max_usr"
				+ "\n,AVG(sys) avg_sys, MAX(sys) max_sys,AVG(idl) avg_idl,MIN(idl) min_idl,AVG(wai) avg_wai,MAX(wai) max_wai,SUM(hiq) sum_hiq"
				+ "\n,AVG(siq) avg_siq,MAX(siq) max_siq, SUM(siq) sum_siq,AVG(t.read) avg_read,MAX(t.read) max_read,SUM(t.read) sum_read"
				+ "\n,AVG(writ) avg_writ,MAX(writ) max_writ,SUM(writ) sum_writ, AVG(recv) avg_recv,MAX(recv) max_recv,SUM(recv) sum_recv"
				+ "\n,AVG(send) avg_send,MAX(send) max_send,SUM(send) sum_send,AVG(t.int) avg_int,                     "
				+ "\n MAX(t.int) max_int,SUM(t.int) sum_int,AVG(csw) avg_csw,MAX(csw) max_csw,SUM(csw) sum_csw FROM "
				+ tableName + " t WHERE ";
		// dayno must match both the bound day and the date of the row's time; the host filter is
		// always added, since getSummaryData has already required it.
		sql += sqlWhere + " dayno=?  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') ";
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

		sql += " GROUP BY " + groupByDims + "," + tsExp;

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

	/**
	 * Builds per-bucket CPU, memory, swap, load, task and socket aggregates from today's raw
	 * sysstatus rows for one host. recount gives the number of samples in each bucket.
	 */
	private String buildSysStatusSql(List<Object> params, String tableName, int tstype, // m时间类型:1:yyyyMMddHHmm(分钟级);2:yyyyMMddHH'00'(15分钟级)
			String hostName, String appName, int dayNo, long startTs, long endTs, int limit, int offset,
			List<String> excludeDims, Map<String, Object> qryParams) {
		String sql = "";
		String tsExp = "";
		if (tstype == 1) {
			// 1:yyyyMMddHHmm(分钟级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
		} else if (tstype == 2) {
			// 2:yyyyMMddHH'00'(15分钟)
			tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
		} else if (tstype == 3) {
			// 3:yyyyMMddHH(小时级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
		} else if (tstype == 4) {
			// 4:yyyyMMdd(일级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
		}

		String groupByDims = "hostname,yearno,monthno,dayno";
		String sqlWhere = "";
		String orderBy = "hostname,ts";

		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);
		sqlWhere = parts[1];
		orderBy = parts[2];

		// The aliases produced here, such as min_cpu_id and max_cpu_wa, are the same names that
		// the sysstatus index rules use as their history expressions.
		sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp
				+ " ts,max(top_cpucore) cpucore,AVG(cpu_id) avg_cpu_id"
				+ "\n,AVG(cpu_us) avg_cpu_us,AVG(cpu_sy) avg_cpu_sy,AVG(cpu_wa) avg_cpu_wa,MAX(cpu_us) max_cpu_us,MAX(cpu_sy) max_cpu_sy"
				+ "\n,MAX(cpu_wa) max_cpu_wa,MIN(cpu_id) min_cpu_id ,MAX(mem_total) mem_total,AVG(mem_used) avg_mem_used,AVG(mem_free) avg_mem_free"
				+ "\n ,AVG(mem_buff_cache) avg_mem_buff_cache,MAX(mem_used) max_mem_used ,MAX(mem_buff_cache) max_mem_buff_cache,MIN(mem_free) min_mem_free"
				+ "\n ,MAX(swap_total) swap_total,AVG(swap_free) avg_swap_free,AVG(swap_used)  avg_swap_used,MIN(swap_free) " +
				"\n min_swap_free,MAX(swap_used) max_swap_used,AVG(top_loadavg1) avg_top_loadavg1,AVG(top_loadavg5) avg_top_loadavg5"
				+ "\n ,AVG(top_loadavg15) avg_top_loadavg15, MAX(top_loadavg1) max_top_loadavg1,MAX(top_loadavg5) max_top_loadavg5"
				+ "\n ,MAX(top_loadavg15) max_top_loadavg15 ,AVG(tasks_total) avg_tasks_total,AVG(tasks_running) avg_tasks_running"
				+ "\n ,MAX(tasks_total) max_tasks_total,MAX(tasks_running) max_tasks_running,MAX(tasks_zombie) max_tasks_zombie"
				+ "\n ,avg(sockstat_sockets) avg_sockstat_sockets,max(sockstat_sockets) max_sockstat_sockets,avg(sockstat_tcp_alloc) avg_sockstat_tcp_alloc"
				+ "\n ,max(sockstat_tcp_alloc) max_sockstat_tcp_alloc,avg(sockstat_tcp_inuse) avg_sockstat_tcp_inuse"
				+ "\n ,max(sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(sockstat_tcp_tw) avg_sockstat_tcp_tw,max(sockstat_tcp_tw) max_sockstat_tcp_tw "
				+ "\n ,avg(sockstat_udp_inuse) avg_sockstat_udp_inuse,max(sockstat_udp_inuse) max_sockstat_udp_inuse ,COUNT(0) recount FROM "
				+ tableName + " t WHERE ";
		// The host filter is always bound, since getSummaryData requires hostName before calling
		// this builder.
		sql += sqlWhere + " dayno=? and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') ";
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

		sql += " GROUP BY " + groupByDims + ", " + tsExp + "   ";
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
}
