package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

public class DBSummary extends HasThread{
	
	/** 表名对应的汇总SQL配置 */
	public static Map<String,TableSumSqls> TableConfig = new HashMap<>();
	
	//设置应用状态表的汇总SQL配置
	static void setAppState(){
	    String tableName = "appstate";
	    TableSumSqls tabSumSqlConf = new TableSumSqls();
	    TableConfig.put(tableName, tabSumSqlConf);
	    tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
	    tabSumSqlConf.pdCreateSql += "` (`hostname` varchar(64) DEFAULT NULL,  `yearno` int(11) DEFAULT NULL,                                      "+
	    	"`monthno` int(11) DEFAULT NULL,                                     "+
	    	"`dayno` int(11) NOT NULL DEFAULT '0',                               "+
	    	"`tstype` int(11) DEFAULT NULL,                                      "+
	    	"`ts` bigint(14) NOT NULL DEFAULT '0',                               "+
	    	"`appname` varchar(128) DEFAULT NULL,                                "+
	    	"`apptype` varchar(64) DEFAULT NULL,                                 "+
	    	"`cpusetcpus` varchar(128) DEFAULT NULL,                             "+
	    	"`memlimit` bigint(20) DEFAULT NULL,                                 "+
	    	"`max_pcpu` double DEFAULT NULL,                                     "+
			"`max_checkfalltimes` int(11) DEFAULT NULL,                          "+
	    	"`max_vsz` bigint(20) DEFAULT NULL,                                  "+
	    	"`max_rss` bigint(20) DEFAULT NULL,                                  "+
	    	"`max_pmem` double DEFAULT NULL,                                     "+
	    	"`max_sz` bigint(20) DEFAULT NULL,                                   "+
	    	"`max_cputime` bigint(20) DEFAULT NULL,                              "+
	    	"`max_shr` bigint(20) DEFAULT NULL,                                  "+
    		"`avg_cpu` double DEFAULT NULL,                                      "+
	    	"`avg_diskr` bigint(20) DEFAULT NULL,                                "+
	    	"`avg_diskw` bigint(20) DEFAULT NULL,                                "+
	    	"`max_diskr` bigint(20) DEFAULT NULL,                                "+
	    	"`max_diskw` bigint(20) DEFAULT NULL,  "+
			"`diskar` bigint(20) DEFAULT NULL,      "+
	    	"`diskaw` bigint(20) DEFAULT NULL,    "+
	    	"`avg_netin` bigint(20) DEFAULT NULL,    "+
	    	"`avg_netout` bigint(20) DEFAULT NULL,                               "+
	    	"`max_netin` bigint(20) DEFAULT NULL,                                "+
	    	"`max_netout` bigint(20) DEFAULT NULL,   "+
	    	"`netain` bigint(20) DEFAULT NULL,      "+
	    	"`netaout` bigint(20) DEFAULT NULL,     "+
	    	"`max_fd_pipe` bigint(20) DEFAULT NULL,  "+
	    	"`max_fd_anon_inode` bigint(20) DEFAULT NULL,                        "+
	    	"`max_fd_random` bigint(20) DEFAULT NULL,                            "+
	    	"`max_fd_all` bigint(20) DEFAULT NULL,                               "+
	    	"`max_fd_fs` bigint(20) DEFAULT NULL,                                "+
	    	"`max_fd_socket` bigint(20) DEFAULT NULL,                            "+
	    	"`avg_fd_pipe` bigint(20) DEFAULT NULL,                              "+
	    	"`avg_fd_anon_inode` bigint(20) DEFAULT NULL,                        "+
	    	"`avg_fd_random` bigint(20) DEFAULT NULL,                            "+
	    	"`avg_fd_all` bigint(20) DEFAULT NULL,                               "+
	    	"`avg_fd_fs` bigint(20) DEFAULT NULL,                                "+
	    	"`avg_fd_socket` bigint(20) DEFAULT NULL,                            "+
	    	"KEY `appstate_appname` (`appname`,`hostname`,`ts`),                 "+
	    	"KEY `appstate_hostname` (`tstype`,`hostname`,`ts`)                "+
	    	") ENGINE=InnoDB DEFAULT CHARSET=utf8                                 "+
	    	"PARTITION BY RANGE  COLUMNS(dayno)                                 ";
	    tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
	    tabSumSqlConf.delSql = "ALTER TABLE `"+getPdTableName(tableName)+"`  TRUNCATE PARTITION P${DAY_NO}";
	    //=======汇总应用状态 tstype=1（按分钟）================
	    tabSumSqlConf.sumTs1Sql.add(""
				+ "insert into "+getPdTableName(tableName)+"\n"
				+ " (hostname,yearno,monthno,dayno,tstype,ts,appname,apptype,cpusetcpus,memlimit,max_pcpu,max_checkfalltimes"
				+ "\n ,max_vsz,max_rss,max_pmem,max_sz,max_cputime,max_shr,avg_cpu,avg_diskr,avg_diskw,max_diskr,max_diskw"
				+ "\n ,diskar,diskaw,avg_netin,avg_netout,max_netin,max_netout,netain,netaout,max_fd_pipe,"
				+ "\n max_fd_anon_inode,max_fd_random,max_fd_all,max_fd_fs,max_fd_socket,avg_fd_pipe,avg_fd_anon_inode"
				+ "\n ,avg_fd_random,avg_fd_all,avg_fd_fs,avg_fd_socket)\n"
				+ " SELECT hostname,yearno,monthno,dayno,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts ,t.appname, "
				+ "MAX(t.`apptype`)apptype,\n MAX(cpusetcpus)cpusetcpus,MAX(memlimit) memlimit,MAX(pcpu) max_pcpu,"
				+ "MAX(checkfalltimes) max_checkfalltimes,MAX(vsz) max_vsz \n ,MAX(rss) max_rss,MAX(pmem) max_pmem,"
				+ "MAX(sz) max_sz,MAX(cputime) max_cputime,MAX(shr) max_shr,AVG(avgcpu) avg_cpu\n ,AVG(diskr) avg_diskr,"
				+ "AVG(diskw) avg_diskw,MAX(diskr) max_diskr,MAX(diskw) max_diskw\n ,sum(diskar)  diskar"
				+ "      \n ,sum(diskaw)  diskaw \n ,AVG(netin) avg_netin,AVG(netout) avg_netout,MAX(netin) max_netin,"
				+ "MAX(netout) max_netout\n ,sum(netain)  netain \n ,sum(netaout) netaout "
				+ "\n ,MAX(fd_pipe) max_fd_pipe,MAX(fd_anon_inode) max_fd_anon_inode,MAX(fd_random) max_fd_random"
				+ "\n ,MAX(fd_all) max_fd_all,MAX(fd_fs) max_fd_fs  ,MAX(fd_socket) max_fd_socket,AVG(fd_pipe) avg_fd_pipe"
				+ "\n ,AVG(fd_anon_inode) avg_fd_anon_inode,AVG(fd_random) avg_fd_random,AVG(fd_all) avg_fd_all                "
				+ "\n ,AVG(fd_fs) avg_fd_fs,AVG(fd_socket) avg_fd_socket"
				+" FROM `"+tableName+"` t WHERE t.`dayno`=${DAY_NO}"
				+ " and t.pcpu is not null"
				+ "\n and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')"
				+"  GROUP BY hostname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d%H%i')"+" ,t.appname "); 
		//=======汇总应用状态 tstype=2（按15分钟）================
		tabSumSqlConf.sumTs2Sql.add(""
				+ "INSERT INTO "+getPdTableName(tableName)+"\n (hostname,yearno,monthno,dayno,tstype,ts,appname,apptype,cpusetcpus"
				+ "\n ,memlimit,max_pcpu,max_checkfalltimes,max_vsz,max_rss,max_pmem,max_sz,max_cputime,max_shr, avg_cpu,avg_diskr,avg_diskw"
				+ "\n ,max_diskr,max_diskw,diskar,diskaw,avg_netin,avg_netout,max_netin,max_netout,netain,netaout"
				+ "\n ,max_fd_pipe, max_fd_anon_inode,max_fd_random,max_fd_all,max_fd_fs,max_fd_socket,avg_fd_pipe,avg_fd_anon_inode"
				+ "\n ,avg_fd_random,avg_fd_all,avg_fd_fs,avg_fd_socket)                                     "
				+ "\n SELECT hostname,yearno,monthno,dayno,2 tstype,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ts "
				+ ",t.appname,\n MAX(t.`apptype`)apptype,MAX(cpusetcpus)cpusetcpus,MAX(memlimit)memlimit,MAX(max_pcpu) max_pcpu"
				+ "\n ,MAX(max_checkfalltimes) max_checkfalltimes "
				+ ",MAX(max_vsz) max_vsz,MAX(max_rss) max_rss,MAX(max_pmem) max_pmem\n ,MAX(max_sz) max_sz,MAX(max_cputime) max_cputime,"
				+ "MAX(max_shr) max_shr ,AVG(avg_cpu) avg_cpu,AVG(avg_diskr) avg_diskr\n ,AVG(avg_diskw) avg_diskw,MAX(max_diskr) max_diskr,"
				+ "MAX(max_diskw) max_diskw,sum(diskar) diskar,sum(diskaw) diskaw\n ,AVG(avg_netin) avg_netin,AVG(avg_netout) avg_netout,"
				+ "MAX(max_netin) max_netin,MAX(max_netout) max_netout\n ,sum(netain) netain,sum(netaout) netaout,MAX(max_fd_pipe) max_fd_pipe,"
				+ "MAX(max_fd_anon_inode) max_fd_anon_inode\n ,MAX(max_fd_random) max_fd_random,MAX(max_fd_all) max_fd_all ,MAX(max_fd_fs) "
				+ "max_fd_fs,MAX(max_fd_socket) max_fd_socket\n ,AVG(avg_fd_pipe) avg_fd_pipe,AVG(avg_fd_anon_inode) avg_fd_anon_inode,"
				+ "AVG(avg_fd_random) avg_fd_random \n ,AVG(avg_fd_all) avg_fd_all,AVG(avg_fd_fs) avg_fd_fs,AVG(avg_fd_socket) "
				+ "avg_fd_socket FROM \n `"+getPdTableName(tableName)+"` t "
				+ "WHERE t.`dayno`=${DAY_NO}  AND t.tstype=1 \n "
				+ "GROUP BY hostname,yearno,monthno,dayno,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ,t.appname ");
		//=======汇总应用状态 tstype=3（按小时）================
		tabSumSqlConf.sumTs3Sql.add(""
				+ "INSERT INTO "+getPdTableName(tableName)+"\n (hostname,yearno,monthno,dayno,tstype,ts,appname,apptype,cpusetcpus"
				+ "\n ,memlimit,max_pcpu,max_checkfalltimes,max_vsz,max_rss,max_pmem,max_sz,max_cputime,max_shr, avg_cpu,avg_diskr,avg_diskw"
				+ "\n ,max_diskr,max_diskw,diskar,diskaw,avg_netin,avg_netout,max_netin,max_netout,netain,netaout"
				+ "\n ,max_fd_pipe, max_fd_anon_inode,max_fd_random,max_fd_all,max_fd_fs,max_fd_socket,avg_fd_pipe,avg_fd_anon_inode"
				+ "\n ,avg_fd_random,avg_fd_all,avg_fd_fs,avg_fd_socket)                                     "
				+ "\n SELECT hostname,yearno,monthno,dayno,3 tstype,FLOOR(ts/100) ts ,t.appname,\n MAX(t.`apptype`)apptype,MAX(cpusetcpus)cpusetcpus,"
				+ "MAX(memlimit)memlimit,MAX(max_pcpu) max_pcpu\n ,MAX(max_checkfalltimes) max_checkfalltimes ,MAX(max_vsz) max_vsz,"
				+ "MAX(max_rss) max_rss,MAX(max_pmem) max_pmem\n ,MAX(max_sz) max_sz,MAX(max_cputime) max_cputime,MAX(max_shr) max_shr ,"
				+ "AVG(avg_cpu) avg_cpu,AVG(avg_diskr) avg_diskr\n ,AVG(avg_diskw) avg_diskw,MAX(max_diskr) max_diskr,MAX(max_diskw) max_diskw,"
				+ "sum(diskar) diskar,sum(diskaw) diskaw\n ,AVG(avg_netin) avg_netin,AVG(avg_netout) avg_netout,MAX(max_netin) max_netin,"
				+ "MAX(max_netout) max_netout\n ,sum(netain) netain,sum(netaout) netaout,MAX(max_fd_pipe) max_fd_pipe,MAX(max_fd_anon_inode) "
				+ "max_fd_anon_inode\n ,MAX(max_fd_random) max_fd_random,MAX(max_fd_all) max_fd_all ,MAX(max_fd_fs) max_fd_fs,MAX(max_fd_socket) "
				+ "max_fd_socket\n ,AVG(avg_fd_pipe) avg_fd_pipe,AVG(avg_fd_anon_inode) avg_fd_anon_inode,AVG(avg_fd_random) avg_fd_random \n ,"
				+ "AVG(avg_fd_all) avg_fd_all,AVG(avg_fd_fs) avg_fd_fs,AVG(avg_fd_socket) avg_fd_socket FROM \n "
				+ "`"+getPdTableName(tableName)+"` t WHERE t.`dayno`=${DAY_NO}  AND t.tstype=2 \n "
				+ "GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100),t.appname ");
		//=======汇总应用状态 tstype=4（按天）================
		tabSumSqlConf.sumTs4Sql.add(""
				+ "INSERT INTO "+getPdTableName(tableName)+"\n (hostname,yearno,monthno,dayno,tstype,ts,appname,apptype,cpusetcpus"
				+ "\n ,memlimit,max_pcpu,max_checkfalltimes,max_vsz,max_rss,max_pmem,max_sz,max_cputime,max_shr, avg_cpu,avg_diskr,avg_diskw"
				+ "\n ,max_diskr,max_diskw,diskar,diskaw,avg_netin,avg_netout,max_netin,max_netout,netain,netaout"
				+ "\n ,max_fd_pipe, max_fd_anon_inode,max_fd_random,max_fd_all,max_fd_fs,max_fd_socket,avg_fd_pipe,avg_fd_anon_inode"
				+ "\n ,avg_fd_random,avg_fd_all,avg_fd_fs,avg_fd_socket)                                     "
				+ "\n SELECT hostname,yearno,monthno,dayno,4 tstype,FLOOR(ts/100) ts ,t.appname,\n MAX(t.`apptype`)apptype,MAX(cpusetcpus)cpusetcpus,"
				+ "MAX(memlimit)memlimit,MAX(max_pcpu) max_pcpu\n ,MAX(max_checkfalltimes) max_checkfalltimes ,MAX(max_vsz) max_vsz,"
				+ "MAX(max_rss) max_rss,MAX(max_pmem) max_pmem\n ,MAX(max_sz) max_sz,MAX(max_cputime) max_cputime,MAX(max_shr) max_shr ,"
				+ "AVG(avg_cpu) avg_cpu,AVG(avg_diskr) avg_diskr\n ,AVG(avg_diskw) avg_diskw,MAX(max_diskr) max_diskr,MAX(max_diskw) max_diskw,"
				+ "sum(diskar) diskar,sum(diskaw) diskaw\n ,AVG(avg_netin) avg_netin,AVG(avg_netout) avg_netout,MAX(max_netin) max_netin,"
				+ "MAX(max_netout) max_netout\n ,sum(netain) netain,sum(netaout) netaout,MAX(max_fd_pipe) max_fd_pipe,MAX(max_fd_anon_inode) "
				+ "max_fd_anon_inode\n ,MAX(max_fd_random) max_fd_random,MAX(max_fd_all) max_fd_all ,MAX(max_fd_fs) max_fd_fs,MAX(max_fd_socket) "
				+ "max_fd_socket\n ,AVG(avg_fd_pipe) avg_fd_pipe,AVG(avg_fd_anon_inode) avg_fd_anon_inode,AVG(avg_fd_random) avg_fd_random \n ,"
				+ "AVG(avg_fd_all) avg_fd_all,AVG(avg_fd_fs) avg_fd_fs,AVG(avg_fd_socket) avg_fd_socket FROM \n "
				+ "`"+getPdTableName(tableName)+"` t WHERE t.`dayno`=${DAY_NO}  AND t.tstype=3 \n "
				+ "GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100),t.appname ");
		tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno,appname";
	}
}
