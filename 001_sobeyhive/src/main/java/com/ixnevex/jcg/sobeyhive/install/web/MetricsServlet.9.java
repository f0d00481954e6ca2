package com.ixnevex.jcg.sobeyhive.install.web;
import java.util.List;
import java.util.Map;

public class MetricsServlet extends ServiceReqHandler {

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

}
