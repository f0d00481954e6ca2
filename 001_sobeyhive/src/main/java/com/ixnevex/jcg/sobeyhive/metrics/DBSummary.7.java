package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

public class DBSummary extends HasThread {
    public static Map<String, String> tableMap = new HashMap<String, String>();

    public static Map<String, TableSumSqls> TableConfig = new HashMap<String, TableSumSqls>();

    static void setAppscore() {
        String tableName = "appscore";
        tableMap.put("elasticappscore", tableName);
        tableMap.put(tableName, "elasticappscore");
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql += "`( `yearno` int(11) DEFAULT NULL, `monthno` int(11) DEFAULT NULL,\n"
                                        + "   `dayno` int(11) NOT NULL DEFAULT '0',   `appname` varchar(128) DEFAULT NULL, \n"
                                        + "   `tstype` int(11) DEFAULT NULL,     `ts` bigint(14) NOT NULL DEFAULT '0',    \n"
                                        + "   `avg_score` double DEFAULT NULL,  `max_score` double DEFAULT NULL,          \n"
                                        + "   `max_avgcpu` double DEFAULT NULL,   `avgcpu` double DEFAULT NULL,   `max_allpcpu` double DEFAULT NULL,\n"
                                        + "   `avg_allpcpu` double DEFAULT NULL,  `max_cpuscore` double DEFAULT NULL,                 \n"
                                        + "   `max_memscore` double DEFAULT NULL,  `max_alertlevel` bigint(20) DEFAULT NULL,           \n"
                                        + "   `hostmemscore` double DEFAULT NULL,   `hostavgscore` double DEFAULT NULL,                 \n"
                                        + "   `hostcpuscore` double DEFAULT NULL,  `hostloadavg` double DEFAULT NULL,                  \n"
                                        + "    KEY `elasticappscore_ts` (`tstype`,appname,`ts`)  )"
                                        + " ENGINE=InnoDB DEFAULT CHARSET=utf8    \n"
                                        + "  PARTITION BY RANGE  COLUMNS(dayno)   ";
        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`"
                                 + "  TRUNCATE PARTITION P${DAY_NO}";

        // min = 1
        tabSumSqlConf.sumTs1Sql.add("insert into " + getPdTableName(tableName) + "\n"
                                        + "(yearno,monthno,dayno,appname,tstype,ts,avg_score,max_score,max_avgcpu,avgcpu,max_allpcpu,avg_allpcpu,max_cpuscore "
                                        + "\n "
                                        + ",max_memscore,max_alertlevel,hostmemscore,hostavgscore,hostcpuscore,hostloadavg)   "
                                        + "\n "
                                        + " SELECT yearno,monthno,dayno,appname,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts "
                                        + ", AVG(score) avg_score,MAX(score) max_score,MAX(avgcpu) max_avgcpu    "
                                        + "\n "
                                        + " ,AVG(avgcpu)avgcpu,MAX(allcpu) max_allpcpu,AVG(allcpu) avg_allpcpu, MAX(cpuscore)max_cpuscore"
                                        + ",MAX(memscore)max_memscore,MAX(alertlevel)max_alertlevel, " + "\n "
                                        + "AVG(hostmemscore) hostmemscore,AVG(hostavgscore) hostavgscore,AVG(hostcpuscore)hostcpuscore,MAX(hostloadavg)hostloadavg "
                                        + "\n FROM  `elasticappscore` t WHERE t.`dayno`=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "
                                        + "\n GROUP BY  yearno,monthno,dayno,t.appname,DATE_FORMAT(t.time,'%Y%m%d%H%i')    ");
        // min = 15
        tabSumSqlConf.sumTs2Sql.add("insert into " + getPdTableName(tableName) + "\n"
                                        + "(yearno,monthno,dayno,appname,tstype,ts,avg_score,max_score,max_avgcpu,avgcpu,max_allpcpu,avg_allpcpu,max_cpuscore "
                                        + "\n "
                                        + ",max_memscore,max_alertlevel,hostmemscore,hostavgscore,hostcpuscore,hostloadavg)   "
                                        + "\n "
                                        + " SELECT yearno,monthno,dayno,appname,2 tstype,CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0)) ts "
                                        + "\n , AVG(score) avg_score,MAX(score) max_score,MAX(avgcpu) max_avgcpu    "
                                        + "\n "
                                        + " ,AVG(avgcpu)avgcpu,MAX(allcpu) max_allpcpu,AVG(allcpu) avg_allpcpu, MAX(cpuscore)max_cpuscore,MAX(memscore)max_memscore"
                                        + "\n ,MAX(alertlevel)max_alertlevel, " + "\n "
                                        + "AVG(hostmemscore) hostmemscore,AVG(hostavgscore) hostavgscore,AVG(hostcpuscore)hostcpuscore,MAX(hostloadavg)hostloadavg  "
                                        + "\n FROM  `elasticappscore` t WHERE t.`dayno`=${DAY_NO} " + "\n "
                                        + "GROUP BY  yearno,monthno,dayno,t.appname,CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0)) ");
        // hr = 60min
        tabSumSqlConf.sumTs3Sql.add("insert into " + getPdTableName(tableName) + "\n"
                                        + "(yearno,monthno,dayno,appname,tstype,ts,avg_score,max_score,max_avgcpu,avgcpu,max_allpcpu,avg_allpcpu,max_cpuscore "
                                        + "\n "
                                        + ",max_memscore,max_alertlevel,hostmemscore,hostavgscore,hostcpuscore,hostloadavg)   "
                                        + "\n "
                                        + " SELECT yearno,monthno,dayno,appname,3 tstype,DATE_FORMAT(t.time,'%Y%m%d%H') ts " + "\n "
                                        + ", AVG(score) avg_score,MAX(score) max_score,MAX(avgcpu) max_avgcpu    "
                                        + "\n "
                                        + " ,AVG(avgcpu)avgcpu,MAX(allcpu) max_allpcpu,AVG(allcpu) avg_allpcpu, MAX(cpuscore)max_cpuscore,MAX(memscore)max_memscore"
                                        + "\n ,MAX(alertlevel)max_alertlevel, " + "\n "
                                        + "AVG(hostmemscore) hostmemscore,AVG(hostavgscore) hostavgscore,AVG(hostcpuscore)hostcpuscore,MAX(hostloadavg)hostloadavg "
                                        + "\n FROM  `elasticappscore` t WHERE t.`dayno`=${DAY_NO} " + "\n "
                                        + "GROUP BY  yearno,monthno,dayno,t.appname,DATE_FORMAT(t.time,'%Y%m%d%H')");
        // day
        tabSumSqlConf.sumTs4Sql.add("insert into " + getPdTableName(tableName) + "\n"
                                        + "(yearno,monthno,dayno,appname,tstype,ts,avg_score,max_score,max_avgcpu,avgcpu,max_allpcpu,avg_allpcpu,max_cpuscore "
                                        + "\n "
                                        + ",max_memscore,max_alertlevel,hostmemscore,hostavgscore,hostcpuscore,hostloadavg)   "
                                        + "\n "
                                        + " SELECT yearno,monthno,dayno,appname,4 tstype,DATE_FORMAT(t.time,'%Y%m%d') ts " + "\n "
                                        + ", AVG(score) avg_score,MAX(score) max_score,MAX(avgcpu) max_avgcpu    "
                                        + "\n "
                                        + " ,AVG(avgcpu)avgcpu,MAX(allcpu) max_allpcpu,AVG(allcpu) avg_allpcpu, MAX(cpuscore)max_cpuscore" + "\n "
                                        + ",MAX(memscore) max_memscore,MAX(alertlevel)max_alertlevel, " + "\n "
                                        + "AVG(hostmemscore) hostmemscore,AVG(hostavgscore) hostavgscore,AVG(hostcpuscore)hostcpuscore,MAX(hostloadavg)hostloadavg "
                                        + "\n FROM  `elasticappscore` t WHERE t.`dayno`=${DAY_NO} "
                                        + "GROUP BY  yearno,monthno,dayno,t.appname,DATE_FORMAT(t.time,'%Y%m%d')");
        tabSumSqlConf.groupByFileds = "yearno,monthno,dayno,appname";
    }

    static void setAppHostscore() {
        String tableName = "apphostscore";
        tableMap.put("elasticapphostscore", tableName);
        tableMap.put(tableName, "elasticapphostscore");
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql += "` (`hostname` VARCHAR(64) ,`appname` VARCHAR(128) ,`yearno` INT(11) ,`monthno` INT(11) ,`dayno` INT(11) ,"
                                         + "  `tstype` INT(11) ,`ts` BIGINT(14) ,`appcpusetcpus` BIGINT(20) ,`avg_score` DOUBLE ,`max_score` DOUBLE "
                                         + ",`avg_cpuscore` VARCHAR(12), `max_cpuscore` VARCHAR(12) , `avgcpu` DOUBLE ,`max_avgcpu` DOUBLE "
                                         + ",`max_sz` BIGINT(20) ,`max_memscore` DOUBLE ,`max_pcpu` DOUBLE ,  `max_pmem` DOUBLE ,`max_rss` BIGINT(20) "
                                         + ",`cputime` BIGINT(20) ,`max_vsz` BIGINT(20) ,                                       "
                                         + "KEY `elasticapphostscore_ts` (tstype,`appname`,`ts`), KEY `elasticapphostscore_hostname` (tstype,`hostname`,`ts`)           "
                                         + ") ENGINE=INNODB DEFAULT CHARSET=utf8 PARTITION BY RANGE  COLUMNS(dayno) ";
        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`"
                                 + "  TRUNCATE PARTITION P${DAY_NO}";

        // min = 1
        tabSumSqlConf.sumTs1Sql.add("insert into " + getPdTableName(tableName)
                                        + " (hostname,appname,yearno,monthno,dayno,tstype,ts,appcpusetcpus,avg_score,max_score"
                                        + ",avg_cpuscore,max_cpuscore ,avgcpu,max_avgcpu,max_sz,max_memscore,max_pcpu,max_pmem,max_rss,cputime ,max_vsz)"
                                        + "SELECT hostname,appname,yearno,monthno,dayno,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i')  ts"
                                        + ",MAX(appcpusetcpus) appcpusetcpus,AVG(score) avg_score,MAX(score) max_score,AVG(cpuscore) avg_cpuscore"
                                        + ",MAX(cpuscore) max_cpuscore,AVG(avgcpu) avg_avgcpu" + ",MAX(avgcpu) max_avgcpu,MAX(sz) max_sz, MAX(memscore) max_memscore,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem"
                                        + ",MAX(rss) max_rss,MAX(cputime) cputime,MAX(vsz) max_vsz "
                                        + " FROM `elasticapphostscore` t WHERE t.`dayno`=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "
                                        + " GROUP BY hostname,appname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d%H%i') ");
        // min = 15
        tabSumSqlConf.sumTs2Sql.add("insert into " + getPdTableName(tableName)
                                        + " (hostname,appname,yearno,monthno,dayno,tstype,ts,appcpusetcpus,avg_score,max_score"
                                        + ",avg_cpuscore,max_cpuscore ,avgcpu,max_avgcpu,max_sz,max_memscore,max_pcpu,max_pmem,max_rss,cputime ,max_vsz)"
                                        + "SELECT hostname,appname,yearno,monthno,dayno,2 tstype"
                                        + ",CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0)) ts"
                                        + ",MAX(appcpusetcpus) appcpusetcpus,AVG(score) avg_score,MAX(score) max_score,AVG(cpuscore) avg_cpuscore"
                                        + ",MAX(cpuscore) max_cpuscore,AVG(avgcpu) avg_avgcpu" + ",MAX(avgcpu) max_avgcpu,MAX(sz) max_sz, MAX(memscore) max_memscore,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem"
                                        + ",MAX(rss) max_rss,MAX(cputime) cputime,MAX(vsz) max_vsz "
                                        + " FROM `elasticapphostscore` t WHERE t.`dayno`=${DAY_NO} "
                                        + " GROUP BY hostname,appname,yearno,monthno,dayno,CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))");
        // min = 60
        tabSumSqlConf.sumTs3Sql.add("insert into " + getPdTableName(tableName)
                                        + " (hostname,appname,yearno,monthno,dayno,tstype,ts,appcpusetcpus,avg_score,max_score"
                                        + ",avg_cpuscore,max_cpuscore ,avgcpu,max_avgcpu,max_sz,max_memscore,max_pcpu,max_pmem,max_rss,cputime ,max_vsz)"
                                        + "SELECT hostname,appname,yearno,monthno,dayno,3 tstype,DATE_FORMAT(t.time,'%Y%m%d%H') ts"
                                        + ",MAX(appcpusetcpus) appcpusetcpus,AVG(score) avg_score,MAX(score) max_score,AVG(cpuscore) avg_cpuscore"
                                        + ",MAX(cpuscore) max_cpuscore,AVG(avgcpu) avg_avgcpu" + ",MAX(avgcpu) max_avgcpu,MAX(sz) max_sz, MAX(memscore) max_memscore,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem"
                                        + ",MAX(rss) max_rss,MAX(cputime) cputime,MAX(vsz) max_vsz "
                                        + " FROM `elasticapphostscore` t WHERE t.`dayno`=${DAY_NO} "
                                        + " GROUP BY hostname,appname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d%H') ");
        // day = 1440
        tabSumSqlConf.sumTs4Sql.add("insert into " + getPdTableName(tableName)
                                        + " (hostname,appname,yearno,monthno,dayno,tstype,ts,appcpusetcpus,avg_score,max_score"
                                        + ",avg_cpuscore,max_cpuscore ,avgcpu,max_avgcpu,max_sz,max_memscore,max_pcpu,max_pmem,max_rss,cputime ,max_vsz)"
                                        + "SELECT hostname,appname,yearno,monthno,dayno,4 tstype,DATE_FORMAT(t.time,'%Y%m%d') ts"
                                        + ",MAX(appcpusetcpus) appcpusetcpus,AVG(score) avg_score,MAX(score) max_score,AVG(cpuscore) avg_cpuscore"
                                        + ",MAX(cpuscore) max_cpuscore,AVG(avgcpu) avg_avgcpu" + ",MAX(avgcpu) max_avgcpu,MAX(sz) max_sz, MAX(memscore) max_memscore,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem"
                                        + ",MAX(rss) max_rss,MAX(cputime) cputime,MAX(vsz) max_vsz "
                                        + " FROM `elasticapphostscore` t WHERE t.`dayno`=${DAY_NO} "
                                        + " GROUP BY hostname,appname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d') ");
        tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno";
    }

}
