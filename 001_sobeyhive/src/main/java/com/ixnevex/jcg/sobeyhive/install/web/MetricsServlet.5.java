package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.lb.LoadBalanceListern;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.ResMonitorThread;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.metrics.DBWriter;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends ServiceReqHandler {

    public static class TabDimConfig {
        public String tableName;
        public String dbtb;
        public Map<String, List<String>> dimType = new HashMap<String, List<String>>();//非默认对维度的列信息定义
        public Map<String, Boolean> dimMap = new HashMap<String, Boolean>(); //指定维度
        public Map<String, DimSumMethod> idxDim = new HashMap<String, DimSumMethod>();
    }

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
        int offset = Convert.toInt(SysConfig.getMapValue(params, "offset", "-1"), -1);
        int limit = Convert.toInt(SysConfig.getMapValue(params, "limit", "-1"), -1);
        
        // the remaining entries are passed on as extra query conditions
        for (String key : names) {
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
        DataAccess da = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
        return getSummaryData(da, tableName, tsType, hostName, lbName, appName, serverName, startDateNo, endDateNo, offset, limit,
                excludeDims, params);
    }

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
            return LoadBalanceListern.getHaSummary(lbName, hostName, appName);
        }
        return null;
    }

    Object localSysInfo(List<String> dataType) {
        ResMonitorThread resThread = DeployAppsZkTracker.resThread;
        return resThread.getSysInfoData(dataType);
    }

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


    final String parPath;
    static Map<String, Object> apiRes = new HashMap<String, Object>();
    static Map<String, Boolean> RealHostNameReq = new HashMap<>();
    static Map<String, Boolean> RealAppNameReq = new HashMap<>();
    static String[] RealTableList="sysstatus,sysdstat,sysnetdev,sysdiskstats,sysdiskdf,sysdiskblk,hostinfo,hostdockerstat,hostcontainerinspect,systopps,elastichostscore,appstate,appoptlog,appcontainerprocs,appcontainerstatus,elasticappscore,elasticapphostscore,elasticappalert,applbsummary".split(",");
    static String[] summaryTableList ="sysstatus,sysdstat,sysnetdev,appstate,systopps,sysdiskdf,appscore,apphostscore,hostscore,dockerstat,applbsummary,lbssummary".split(",");

    static Map<String, Boolean> summaryHostNameReq = new HashMap<>();
    static Map<String, Boolean> summaryAppNameReq = new HashMap<>();


    static Map<String, Boolean> tabNotHasAppName = new HashMap<>();
    static Map<String, Boolean> tabNotHasHostName = new HashMap<>();


    static {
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

    public static String ymdhm = "yyyyMMddHHmm";
    public static String ymdh = "yyyyMMddHH";
    public static String ymd = "yyyyMMdd";
    static Map<String, TabDimConfig> tabQueryColMaps = new HashMap<>();
    static Map<String, String> exCol = new HashMap<>();
    static Pattern insertReg = Pattern.compile("insert +into +(\\w+) *\\((.*?)\\) +select (.*?) from (\\w+).*? where .*? group by (.*)");
    static Pattern methodReg = Pattern.compile("(\\w+)\\(.*?\\)( +\\w+)?");
    static Pattern colMethod = Pattern.compile("[ ,]((sum)|(avg)|(max)|(min)|(count))\\((\\w+)\\)( +\\w+)?");
}
