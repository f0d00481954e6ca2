package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

/**
 * Static setup routines that build the summary table configurations for the LB status,
 * docker stat and LB summary tables.
 */
public class DBSummary extends HasThread {
    public static Map<String, String> tableMap = new HashMap<String, String>();

    public static Map<String, TableSumSqls> TableConfig = new HashMap<String, TableSumSqls>();

    static void setDockerStat() {
        String tableName = "dockerstat";
        DBSummary.tableMap.put("hostdockerstat", tableName);
        DBSummary.tableMap.put(tableName, "hostdockerstat");
        TableSumSqls tabSumSqlConf = new TableSumSqls();

        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql += "` (`hostname` VARCHAR(64)  ,`appname` VARCHAR(128) , `yearno` INT(11) ,`monthno` INT(11) , `dayno` INT(11) NOT NULL DEFAULT '0', \n   " +
                "`containername` VARCHAR(192) , `tstype` INT(11) , `ts` BIGINT(14) , `avg_pcpu` DOUBLE ,  `max_pcpu` DOUBLE , \n   " +
                "`max_pmem` DOUBLE , `max_mem` BIGINT(20) , `memlimit` BIGINT(20)  ,\n   " +
                "`diskread` BIGINT(20) , `diskwrite` BIGINT(20) ,\n   " +
                "`nettx` BIGINT(20) ,  `netrx` BIGINT(20) , KEY `hostdockerstat_host` (tstype,`hostname`,`ts`),\n   " +
                "KEY `hostdockerstat_coname` (tstype,`containername`,`ts`) ) ENGINE=INNODB DEFAULT CHARSET=utf8  \n " +
                "PARTITION BY RANGE  COLUMNS(dayno)  "
        ;

        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

        tabSumSqlConf.sumTs1Sql.add(
                "insert into " + getPdTableName(tableName) + " (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit       " +
                        ",diskread,diskwrite ,nettx,netrx)" +

                        "SELECT hostname,appname,yearno,monthno,dayno,containername,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts         " +
                        ",AVG(pcpu) avg_pcpu,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem,MAX(mem) max_mem,MAX(memlimit) memlimit  " +
                        ",sum(diskread) diskread ,sum(diskwrite)   diskwrite ,sum(nettx)  nettx  ,sum(netrx) netrx " +
                        " FROM `hostdockerstat` t WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " +
                        "GROUP BY hostname,appname,yearno,monthno,dayno,containername ,DATE_FORMAT(t.time,'%Y%m%d%H%i') "
        );
        tabSumSqlConf.sumTs2Sql.add(
                "insert into " + getPdTableName(tableName) + "\n (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit  " +
                        "\n , diskread,diskwrite  , nettx,netrx)   " +
                        "\n SELECT hostname,appname,yearno,monthno,dayno,containername,2 tstype                " +
                        "\n ,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )  ts           " +
                        "\n ,AVG(avg_pcpu) avg_pcpu,MAX(max_pcpu) max_pcpu,MAX(max_pmem) max_pmem,MAX(max_mem) max_mem,MAX(memlimit) memlimit " +
                        "\n ,SUM(diskread) diskread,SUM(diskwrite) diskwrite ,SUM(nettx) nettx,SUM(netrx)  netrx  FROM `" + getPdTableName(tableName) + "`" +
                        "\n t WHERE t.dayno=${DAY_NO} AND t.tstype=1  GROUP BY hostname,appname,yearno,monthno,dayno,containername " +
                        "\n , CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) "
        );
        tabSumSqlConf.sumTs3Sql.add(
                "insert into " + getPdTableName(tableName) + "\n (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit  " +
                        "\n , diskread,diskwrite , nettx,netrx)   " +
                        "\n SELECT hostname,appname,yearno,monthno,dayno,containername,3 tstype  ,FLOOR(ts/100)  ts           " +
                        "\n ,AVG(avg_pcpu) avg_pcpu,MAX(max_pcpu) max_pcpu,MAX(max_pmem) max_pmem,MAX(max_mem) max_mem,MAX(memlimit) memlimit " +
                        "\n ,SUM(diskread) diskread,SUM(diskwrite) diskwrite ,SUM(nettx) nettx,SUM(netrx)  netrx  FROM `" + getPdTableName(tableName) +
                        "` t WHERE t.dayno=${DAY_NO} AND t.tstype=2   GROUP BY hostname,appname,yearno,monthno,dayno,containername , FLOOR(ts/100) "
        );
        tabSumSqlConf.sumTs4Sql.add(
                "insert into " + getPdTableName(tableName) + "\n (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit  " +
                        "\n , diskread,diskwrite ,nettx,netrx)   " +
                        "\n SELECT hostname,appname,yearno,monthno,dayno,containername,4 tstype  ,FLOOR(ts/100)  ts           " +
                        "\n ,AVG(avg_pcpu) avg_pcpu,MAX(max_pcpu) max_pcpu,MAX(max_pmem) max_pmem,MAX(max_mem) max_mem,MAX(memlimit) memlimit " +
                        "\n ,SUM(diskread) diskread,SUM(diskwrite) diskwrite ,SUM(nettx) nettx,SUM(netrx)  netrx  FROM `" + getPdTableName(tableName) +
                        "` t WHERE t.dayno=${DAY_NO} AND t.tstype=3  GROUP BY hostname,appname,yearno,monthno,dayno,containername , FLOOR(ts/100) "
        );

        tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno,containername";

    }


    static void setLbsStatus() {
        String tableName = "lbsstatus";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql += "`(  `hostname` varchar(64) , \n   `dayno` int(11) NOT NULL DEFAULT '0',  `lbname` varchar(18) ," +
                "            \n   `monthno` int(11) ,  `yearno` int(11) , \n   `logid` bigint(20) ,    `timestr` varchar(38) ," +
                "           \n   `id` bigint(20) NOT NULL DEFAULT '0',  `time` datetime ," +
                "                 \n   `status` varchar(14) ,   PRIMARY KEY (`id`,`dayno`)," +
                "                   \n   KEY `lbsstatus_ts` (`hostname`,`logid`)               \n ) ENGINE=InnoDB DEFAULT CHARSET=utf8"
        ;
        tabSumSqlConf.pdCreateSql += "            " +
                "\n  PARTITION BY RANGE  COLUMNS(dayno)             ";


        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

        tabSumSqlConf.sumTs1Sql.add(
                "INSERT INTO " + getPdTableName(tableName) + "\n(hostname  ,dayno  ,lbname,monthno,yearno,logid,timestr  ,id  ," +
                        "time  ,status )" +
                        "                                            " +
                        "\n SELECT hostname,dayno,lbname,monthno,yearno  ,logid  ,timestr  ,id ,t.time,t.status " +
                        " FROM `lbsstatus`  t where t.`dayno`=${DAY_NO} and t.status != 'running'  "
        );

    }

    static void setLbsSummary() {
        long lbSummeryInterval = SysConfig.getLBSummaryInterval();
        long lbDetailInterval = SysConfig.getLBDetailInterval();

        String tableName = "lbssummary";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql += "` (                                                          \n" +
                "   `lbname` VARCHAR(32) ,                                                                \n" +
                "   `appname` VARCHAR(128) ,                                                              \n" +
                "   `hostname` VARCHAR(64) ,                                                              \n" +
                "   `policylabel` VARCHAR(128) ,                                                          \n" +
                "   `servername` VARCHAR(128) ,                                                           \n" +
                "   `yearno` INT(11) ,                                                                    \n" +
                "   `monthno` INT(11) ,                                                                   \n" +
                "   `dayno` INT(11) ,                                                                     \n" +
                "   `tstype` INT(11) ,                                                                    \n" +
                "   `ts` BIGINT(14) ,                                                                     \n" +
                "   `avg_scur` BIGINT(20) ,                                                               \n" +
                "   `max_scur` BIGINT(20) ,                                                               \n" +
                "   `max_smax` BIGINT(20) ,                                                               \n" +
                "   `stot` BIGINT(20) ,                                                                   \n" +
                "   `bin` BIGINT(20) ,                                                                    \n" +
                "   `bout` BIGINT(20) ,                                                                   \n" +
                "   `chkfail` INT(11) ,                                                                   \n" +
                "   `downtime` INT(11) ,                                                                  \n" +
                "   `lbtot` BIGINT(20) ,                                                                  \n" +
                "   `avg_rate` BIGINT(20) ,                                                               \n" +
                "   `rate_max` BIGINT(20) ,                                                               \n" +
                "   `avg_check_duration` BIGINT(20) ,                                                     \n" +
                "   `max_check_duration` BIGINT(20) ,                                                     \n" +
                "   `hrsp_1xx` BIGINT(20) ,                                                               \n" +
                "   `hrsp_2xx` BIGINT(20) ,                                                               \n" +
                "   `hrsp_3xx` BIGINT(20) ,                                                               \n" +
                "   `hrsp_4xx` BIGINT(20) ,                                                               \n" +
                "   `hrsp_5xx` BIGINT(20) ,                                                               \n" +
                "   `hrsp_other` BIGINT(20) ,                                                             \n" +
                "   `avg_req_rate` BIGINT(20) ,                                                           \n" +
                "   `req_rate_max` BIGINT(20) ,                                                           \n" +
                "   `req_tot` BIGINT(20) ,                                                                \n" +
                "   `last_status` VARCHAR(64) ,                                                           \n" +
                "   KEY `applbsummary_labname` (`tstype`,`lbname`,`hostname`,`policylabel`,`ts`),         \n" +
                "   KEY `applbsummary_appname` (`tstype`,`lbname`,`hostname`,`appname`,`ts`)              \n" +
                " ) ENGINE=INNODB DEFAULT CHARSET=utf8                                                    \n" +
                "   PARTITION BY RANGE  COLUMNS(dayno)                                                    ";

        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

        String tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";

        if (lbSummeryInterval >= 30 * 1000 || lbDetailInterval >= 30 * 1000) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
        } //5分钟

        tabSumSqlConf.sumTs1Sql.add(
                "INSERT INTO  " + getPdTableName(tableName) + "(lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,tstype,ts" +
                        "\n ,avg_scur,max_scur,max_smax,stot,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max" +
                        ",avg_check_duration,max_check_duration       " +
                        "\n ,hrsp_1xx,hrsp_2xx,hrsp_3xx,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate" +
                        ",req_rate_max,req_tot,last_status)                        " +
                        "\n SELECT lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,1 tstype," +
                        tsExp + " ts " +
                        "\n ,AVG(scur) avg_scur,MAX(scur) max_scur,MAX(smax) max_smax                                                                      " +

                        "\n ,sum(stot) stot  ,sum(`bin`) 'bin' ,sum(bout) bout   ,sum(chkfail) chkfail  ,sum(downtime) downtime ,sum(lbtot) lbtot " +
                        "\n ,AVG(rate) avg_rate,MAX(rate_max) rate_max,AVG(check_duration) avg_check_duration,MAX(check_duration) max_check_duration       " +
                        "\n ,sum(hrsp_1xx) hrsp_1xx ,sum(hrsp_2xx) hrsp_2xx                        " +
                        "\n ,sum(hrsp_3xx) hrsp_3xx  ,sum(hrsp_4xx) hrsp_4xx                        " +
                        "\n ,sum(hrsp_5xx) hrsp_5xx  ,sum(hrsp_other) hrsp_other                    " +
                        "\n ,AVG(req_rate) avg_req_rate,MAX(req_rate_max) req_rate_max                                                                     " +
                        "\n ,sum(req_tot) req_tot                          " +
                        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.status ORDER BY t.time DESC ),',',1) last_status                                              " +

                        "\n FROM `lbssummary` t WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " +
                        "\n  GROUP BY  lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno, \n " + tsExp);

        tabSumSqlConf.sumTs2Sql.add(
                " INSERT INTO " + getPdTableName(tableName) + "(lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,tstype,ts " +
                        "\n ,avg_scur,max_scur,max_smax,stot,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max" +
                        ",avg_check_duration,max_check_duration  " +
                        "\n ,hrsp_1xx,hrsp_2xx,hrsp_3xx,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate" +
                        ",req_rate_max,req_tot,last_status)                 " +
                        "\n SELECT lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,2 tstype" +
                        "\n ,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ts  " +
                        "\n ,AVG(avg_scur) avg_scur,MAX(max_scur)max_scur,MAX(max_smax)max_smax,SUM(stot) stot,SUM(`bin`) 'BIN'  " +
                        "\n ,SUM(bout)bout, SUM(chkfail) chkfail,SUM(downtime) downtime,SUM(lbtot) lbtot,AVG(avg_rate) avg_rate,MAX(rate_max) rate_max " +
                        "\n ,AVG(avg_check_duration)avg_check_duration,MAX(max_check_duration)max_check_duration,SUM(hrsp_1xx)hrsp_1xx,SUM(hrsp_2xx)hrsp_2xx" +
                        "\n ,SUM(hrsp_3xx) hrsp_3xx,SUM(hrsp_4xx) hrsp_4xx,SUM(hrsp_5xx)hrsp_5xx,SUM(hrsp_other)hrsp_other,AVG(avg_req_rate)avg_req_rate    " +
                        "\n ,MAX(req_rate_max)req_rate_max,SUM(req_tot)req_tot,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status" +
                        "\n FROM  " + getPdTableName(tableName) + " t WHERE t.dayno=${DAY_NO} AND t.tstype=1 " +
                        "\n GROUP BY lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )"
        );
        tabSumSqlConf.sumTs3Sql.add(
                " INSERT INTO " + getPdTableName(tableName) + "(lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,tstype,ts " +
                        "\n ,avg_scur,max_scur,max_smax,stot,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max" +
                        ",avg_check_duration,max_check_duration  " +
                        "\n ,hrsp_1xx,hrsp_2xx,hrsp_3xx,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate" +
                        ",req_rate_max,req_tot,last_status)                 " +
                        "\n SELECT lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,3 tstype ,FLOOR(ts/100) ts  " +
                        "\n ,AVG(avg_scur) avg_scur,MAX(max_scur)max_scur,MAX(max_smax)max_smax,SUM(stot) stot,SUM(`bin`) 'BIN'  " +
                        "\n ,SUM(bout)bout, SUM(chkfail) chkfail,SUM(downtime) downtime,SUM(lbtot) lbtot,AVG(avg_rate) avg_rate,MAX(rate_max) rate_max " +
                        "\n ,AVG(avg_check_duration)avg_check_duration,MAX(max_check_duration)max_check_duration,SUM(hrsp_1xx)hrsp_1xx,SUM(hrsp_2xx)hrsp_2xx" +
                        "\n ,SUM(hrsp_3xx) hrsp_3xx,SUM(hrsp_4xx) hrsp_4xx,SUM(hrsp_5xx)hrsp_5xx,SUM(hrsp_other)hrsp_other,AVG(avg_req_rate)avg_req_rate    " +
                        "\n ,MAX(req_rate_max)req_rate_max,SUM(req_tot)req_tot,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status" +
                        "\n FROM  " + getPdTableName(tableName) + " t WHERE t.dayno=${DAY_NO} AND t.tstype=2 " +
                        "\n GROUP BY lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno, FLOOR(ts/100) "
        );
        tabSumSqlConf.sumTs4Sql.add(
                " INSERT INTO " + getPdTableName(tableName) + "(lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,tstype,ts " +
                        "\n ,avg_scur,max_scur,max_smax,stot,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max" +
                        ",avg_check_duration,max_check_duration  " +
                        "\n ,hrsp_1xx,hrsp_2xx,hrsp_3xx,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate" +
                        ",req_rate_max,req_tot,last_status)                 " +
                        "\n SELECT lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno,4 tstype ,FLOOR(ts/100) ts  " +
                        "\n ,AVG(avg_scur) avg_scur,MAX(max_scur)max_scur,MAX(max_smax)max_smax,SUM(stot) stot,SUM(`bin`) 'BIN'  " +
                        "\n ,SUM(bout)bout, SUM(chkfail) chkfail,SUM(downtime) downtime,SUM(lbtot) lbtot,AVG(avg_rate) avg_rate,MAX(rate_max) rate_max " +
                        "\n ,AVG(avg_check_duration)avg_check_duration,MAX(max_check_duration)max_check_duration,SUM(hrsp_1xx)hrsp_1xx,SUM(hrsp_2xx)hrsp_2xx" +
                        "\n ,SUM(hrsp_3xx) hrsp_3xx,SUM(hrsp_4xx) hrsp_4xx,SUM(hrsp_5xx)hrsp_5xx,SUM(hrsp_other)hrsp_other,AVG(avg_req_rate)avg_req_rate    " +
                        "\n ,MAX(req_rate_max)req_rate_max,SUM(req_tot)req_tot,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status" +
                        "\n FROM  " + getPdTableName(tableName) + " t WHERE t.dayno=${DAY_NO} AND t.tstype=3 " +
                        "\n GROUP BY lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno, FLOOR(ts/100) "
        );

        tabSumSqlConf.groupByFileds = "lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno";

    }
}
