package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

/** 负责将生产数据表运行一些sql进行数据的汇总计算 */
public class DBSummary extends HasThread
{
	public static Map<String, String> tableMap = new HashMap();
	public static Map<String, TableSumSqls> TableConfig = new HashMap();

	static void setHostscore()
	{
		String tableName = "hostscore";
		DBSummary.tableMap.put("elastichostscore", tableName);
		DBSummary.tableMap.put(tableName, "elastichostscore");
		TableSumSqls tabSumSqlConf = new TableSumSqls();
		DBSummary.TableConfig.put(tableName, tabSumSqlConf);

		tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
		tabSumSqlConf.pdCreateSql += ("` (  `hostname` VARCHAR(64) ,  `yearno` INT(11) ,`monthno` INT(11) ,  `dayno` INT(11) ,   \n"
				+ "   `tstype` INT(11) ,  `ts` BIGINT(14)  ,  `max_score` DOUBLE ,  `avg_score` DOUBLE ,                            \n"
				+ "   `max_cpuscore` DOUBLE ,  `avg_cpuscore` DOUBLE ,  `max_memscore` DOUBLE ,  `avg_memscore` DOUBLE ,            \n"
				+ "   `max_loadavg` DOUBLE ,  `avg_loadavg` DOUBLE ,  `max_alertlevel` INT(20) ,   `avg_alertlevel` INT(20) ,       \n"
				+ "   KEY `hostscore_ts` (tstype,`hostname`,`ts`) ) ENGINE=INNODB DEFAULT CHARSET=utf8                              \n"
				+ " PARTITION BY RANGE  COLUMNS(dayno)                                                                              ");

		tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
		tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

		tabSumSqlConf.sumTs1Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore"
				+ ",avg_memscore,max_loadavg,avg_loadavg,max_alertlevel,avg_alertlevel)" + "SELECT hostname,yearno,monthno,dayno,1 tstype,"
				+ "DATE_FORMAT(t.time,'%Y%m%d%H%i') ts       " + "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}   and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " + "\n GROUP BY hostname,yearno,monthno,dayno, "
				+ "DATE_FORMAT(t.time,'%Y%m%d%H%i') ");
		tabSumSqlConf.sumTs2Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore" + ",avg_memscore,max_loadavg,"
				+ "avg_loadavg,max_alertlevel,avg_alertlevel)"
				+ " SELECT hostname,yearno,monthno,dayno,2 tstype,CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),"
				+ "LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0)) ts" + "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')  " + "\n GROUP BY hostname,yearno,monthno,dayno, "
				+ "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))");
		tabSumSqlConf.sumTs3Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore" + ",avg_memscore,max_loadavg,"
				+ "avg_loadavg,max_alertlevel,avg_alertlevel)" + " SELECT hostname,yearno,monthno,dayno,3 tstype,DATE_FORMAT(t.time,'%Y%m%d%H') ts"
				+ "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')   " + "\n GROUP BY hostname,yearno,monthno,dayno,"
				+ "DATE_FORMAT(t.time,'%Y%m%d%H')");
		tabSumSqlConf.sumTs4Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore" + ",avg_memscore,max_loadavg,"
				+ "avg_loadavg,max_alertlevel,avg_alertlevel)" + " SELECT hostname,yearno,monthno,dayno,4 tstype,DATE_FORMAT(t.time,'%Y%m%d') ts"
				+ "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}   and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')   " + "\n GROUP BY hostname,yearno,monthno,dayno,"
				+ "DATE_FORMAT(t.time,'%Y%m%d')");

		tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno";

	}

	/**
	 * 对 dw_applbsummary 转换详细
	 */
	static void setAppLbsSummary()
	{
		long lbSummeryInterval = SysConfig.getLBSummaryInterval();
		long lbDetailInterval = SysConfig.getLBDetailInterval();

		// ============================================================================
		// applbsummary
		// ============================================================================

		String tableName = "applbsummary";
		TableSumSqls tabSumSqlConf = new TableSumSqls();
		DBSummary.TableConfig.put(tableName, tabSumSqlConf);

		tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);

		tabSumSqlConf.pdCreateSql += "` (                                                                \n"
				+ "   `hostname` VARCHAR(64) ,                                                                      \n"
				+ "   `appname` VARCHAR(128) ,                                                                      \n"
				+ "   `yearno` INT(11) ,                                                                            \n"
				+ "   `monthno` INT(11) ,                                                                           \n"
				+ "   `dayno` INT(11)  ,                                                                            \n"
				+ "   `tstype` INT(11) ,                                                                            \n"
				+ "   `ts` BIGINT(14)  ,                                                                            \n"
				+ "   `policyname` VARCHAR(28) ,                                                                    \n"
				+ "   `lbname` VARCHAR(32) ,                                                                        \n"
				+ "   `avg_scur` BIGINT(20) ,  -- 当前会话大小                                                      \n"
				+ "   `max_scur` BIGINT(20) ,  -- 当前会话大小                                                      \n"
				+ "   `max_smax` BIGINT(20) ,  -- 最大会话大小                                                      \n"
				+ "   `stot` BIGINT(20) ,  -- 总会话大小         一段时间内的会话量,开窗取                          \n"
				+ "   `bin` BIGINT(20) ,   -- 接收字节数         一段时间内的数据量,开窗取                          \n"
				+ "   `bout` BIGINT(20) ,  -- 发送字节数         一段时间内的数据量,开窗取                          \n"
				+ "   `chkfail` INT(11) ,    -- number of failed checks  一段时间内开窗取                           \n"
				+ "   `downtime` INT(11) ,   -- total downtime  一段时间内开窗取                                    \n"
				+ "   `lbtot` BIGINT(20) ,   -- 负载总数  一段时间内开窗取                                          \n"
				+ "   `avg_rate` BIGINT(20) ,    -- 当前会话速率                                                    \n"
				+ "   `rate_max` BIGINT(20) , -- 最大速率                                                           \n"
				+ "   `avg_check_duration` BIGINT(20) , -- 检测用时ms                                               \n"
				+ "   `max_check_duration` BIGINT(20) , -- 检测用时ms                                               \n"
				+ "   `hrsp_1xx` BIGINT(20) , -- 一段时间内开窗取                                                   \n"
				+ "   `hrsp_2xx` BIGINT(20) , -- 一段时间内开窗取                                                   \n"
				+ "   `hrsp_3xx` BIGINT(20) , -- 一段时间内开窗取                                                   \n"
				+ "   `hrsp_4xx` BIGINT(20) , -- 一段时间内开窗取                                                   \n"
				+ "   `hrsp_5xx` BIGINT(20) , -- 一段时间内开窗取                                                   \n"
				+ "   `hrsp_other` BIGINT(20) , -- 一段时间内开窗取                                                 \n"
				+ "   `avg_req_rate` BIGINT(20) , -- 前端请求速率                                                   \n"
				+ "   `req_rate_max` BIGINT(20) , -- 前端最大请求速率                                               \n"
				+ "   `req_tot` BIGINT(20) ,  -- 前端请求总数  一段时间内开窗取                                     \n"
				+ "   `last_status` VARCHAR(64) , -- 一段时间内开窗取最后一条的状态                                    \n"
				+ "   KEY `applbsummary_appname` (tstype,`appName`,`hostname`,`ts`),    \n"
				+ "   KEY `applbsummary_lbname` (tstype,`lbname`,`appName`,`ts`)        \n"
				+ " ) ENGINE=INNODB DEFAULT CHARSET=utf8                                                            \n"
				+ " PARTITION BY RANGE  COLUMNS(dayno)";

		tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
		tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

		// 采集间隔不小于30秒时按5分钟分桶, 否则按分钟
		String tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
		if (lbSummeryInterval >= 30 * 1000 || lbDetailInterval >= 30 * 1000)
			tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";

		// 第一步 从原始表按分钟(或5分钟)汇总
		tabSumSqlConf.sumTs1Sql.add("insert into " + getPdTableName(tableName) +
				"(hostname,appname,yearno,monthno,dayno,tstype,policyname,lbname,ts,avg_scur,max_scur,max_smax,stot "
				+ "\n ,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max,avg_check_duration,max_check_duration,hrsp_1xx,hrsp_2xx,hrsp_3xx                 "
				+ "\n ,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate,req_rate_max,req_tot,last_status)                                                        "
				+ "\n  SELECT hostname,appname,yearno,monthno,dayno,1 tstype,policyname,lbname ," + tsExp + " ts                       " +
				// 一段时间开窗取 : 会话数
				"\n ,AVG(scur) avg_scur,MAX(scur) max_scur,MAX(smax) max_smax  " +
				// 一段时间开窗取 : 数据量
				"\n ,sum(stot) stot ,sum(`bin`) 'bin'  ,sum(bout) bout   ,sum(chkfail) chkfail  ,sum(downtime) downtime  ,sum(lbtot) lbtot "
				+ "\n ,AVG(rate) avg_rate,MAX(rate_max) rate_max,AVG(check_duration) avg_check_duration,MAX(check_duration) max_check_duration            "
				+ "\n ,sum(hrsp_1xx) hrsp_1xx  ,sum(hrsp_2xx) hrsp_2xx  ,sum(hrsp_3xx) hrsp_3xx ,sum(hrsp_4xx) hrsp_4xx  ,sum(hrsp_5xx) hrsp_5xx "
				+ "\n ,sum(hrsp_other) hrsp_other  ,AVG(req_rate) avg_req_rate,MAX(req_rate_max) req_rate_max   ,sum(req_tot) req_tot "
				+ "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.status ORDER BY t.time DESC ),',',1) last_status                                                  "
				+ "\n FROM `applbsummary` t WHERE t.dayno=${DAY_NO}    and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " + "\n GROUP BY  "
				+ "hostname,appname,yearno,monthno,dayno,policyname,lbname ," + tsExp + "   ");

		// 第二步 由第一步结果按15分钟汇总
		tabSumSqlConf.sumTs2Sql.add("insert into " + getPdTableName(tableName) +
				"(hostname,appname,yearno,monthno,dayno,tstype,policyname,lbname,ts,avg_scur,max_scur,max_smax,stot         "
				+ "\n ,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max,avg_check_duration,max_check_duration,hrsp_1xx,hrsp_2xx,hrsp_3xx                   "
				+ "\n ,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate,req_rate_max,req_tot,last_status)                                                          "
				+ "\n select hostname,appname,yearno,monthno,dayno,2 tstype,policyname,lbname,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ts "
				+ "\n ,avg(avg_scur) avg_scur,max(max_scur)max_scur,max(max_smax)max_smax,sum(stot) stot                                                    "
				+ "\n ,sum(`bin`) 'BIN',sum(bout)bout, sum(chkfail) chkfail,sum(downtime) downtime,sum(lbtot) lbtot,avg(avg_rate) avg_rate"
				+ "\n ,max(rate_max)rate_max,avg(avg_check_duration)avg_check_duration,max(max_check_duration)max_check_duration,sum(hrsp_1xx)hrsp_1xx     "
				+ "\n ,sum(hrsp_2xx)hrsp_2xx,sum(hrsp_3xx) hrsp_3xx,sum(hrsp_4xx) hrsp_4xx,sum(hrsp_5xx)hrsp_5xx,sum(hrsp_other)hrsp_other         "
				+ "\n ,avg(avg_req_rate)avg_req_rate,max(req_rate_max)req_rate_max,sum(req_tot)req_tot"
				+ "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status"
				+ "\n from " + getPdTableName(tableName) + " t where t.dayno=${DAY_NO} and t.tstype=1                   "
				+ "\n group by hostname,appname,yearno,monthno,dayno,policyname,lbname,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )           ");
		// 第三步 由第二步结果按小时汇总
		tabSumSqlConf.sumTs3Sql.add("insert into " + getPdTableName(tableName) +
				"(hostname,appname,yearno,monthno,dayno,tstype,policyname,lbname,ts,avg_scur,max_scur,max_smax,stot         "
				+ "\n ,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max,avg_check_duration,max_check_duration,hrsp_1xx,hrsp_2xx,hrsp_3xx                   "
				+ "\n ,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate,req_rate_max,req_tot,last_status)                                                          "
				+ "\n select hostname,appname,yearno,monthno,dayno,3 tstype,policyname,lbname,FLOOR(ts/100) ts "
				+ "\n ,avg(avg_scur) avg_scur,max(max_scur)max_scur,max(max_smax)max_smax,sum(stot) stot                                                    "
				+ "\n ,sum(`bin`) 'BIN',sum(bout)bout, sum(chkfail) chkfail,sum(downtime) downtime,sum(lbtot) lbtot,avg(avg_rate) avg_rate"
				+ "\n ,max(rate_max)rate_max,avg(avg_check_duration)avg_check_duration,max(max_check_duration)max_check_duration,sum(hrsp_1xx)hrsp_1xx     "
				+ "\n ,sum(hrsp_2xx)hrsp_2xx,sum(hrsp_3xx) hrsp_3xx,sum(hrsp_4xx) hrsp_4xx,sum(hrsp_5xx)hrsp_5xx,sum(hrsp_other)hrsp_other         "
				+ "\n ,avg(avg_req_rate)avg_req_rate,max(req_rate_max)req_rate_max,sum(req_tot)req_tot"
				+ "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status"
				+ "\n from " + getPdTableName(tableName) + " t where t.dayno=${DAY_NO} and t.tstype=2                   "
				+ "\n group by hostname,appname,yearno,monthno,dayno,policyname,lbname, FLOOR(ts/100)      ");
		// 第四步 由第三步结果按天汇总
		tabSumSqlConf.sumTs4Sql.add("insert into " + getPdTableName(tableName) +
				"(hostname,appname,yearno,monthno,dayno,tstype,policyname,lbname,ts,avg_scur,max_scur,max_smax,stot         "
				+ "\n ,BIN,bout,chkfail,downtime,lbtot,avg_rate,rate_max,avg_check_duration,max_check_duration,hrsp_1xx,hrsp_2xx,hrsp_3xx                   "
				+ "\n ,hrsp_4xx,hrsp_5xx,hrsp_other,avg_req_rate,req_rate_max,req_tot,last_status)                                                          "
				+ "\n select hostname,appname,yearno,monthno,dayno,4 tstype,policyname,lbname,FLOOR(ts/100) ts "
				+ "\n ,avg(avg_scur) avg_scur,max(max_scur)max_scur,max(max_smax)max_smax,sum(stot) stot                                                    "
				+ "\n ,sum(`bin`) 'BIN',sum(bout)bout, sum(chkfail) chkfail,sum(downtime) downtime,sum(lbtot) lbtot,avg(avg_rate) avg_rate"
				+ "\n ,max(rate_max)rate_max,avg(avg_check_duration)avg_check_duration,max(max_check_duration)max_check_duration,sum(hrsp_1xx)hrsp_1xx     "
				+ "\n ,sum(hrsp_2xx)hrsp_2xx,sum(hrsp_3xx) hrsp_3xx,sum(hrsp_4xx) hrsp_4xx,sum(hrsp_5xx)hrsp_5xx,sum(hrsp_other)hrsp_other         "
				+ "\n ,avg(avg_req_rate)avg_req_rate,max(req_rate_max)req_rate_max,sum(req_tot)req_tot"
				+ "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.last_status ORDER BY t.ts DESC ),',',1) last_status"
				+ "\n from " + getPdTableName(tableName) + " t where t.dayno=${DAY_NO} and t.tstype=3                   "
				+ "\n group by hostname,appname,yearno,monthno,dayno,policyname,lbname, FLOOR(ts/100)      ");
		tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno,policyname,lbname";

	}

}
