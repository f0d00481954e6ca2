package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

public class DBSummary extends HasThread {
	
    public static Map<String, TableSumSqls> TableConfig = new HashMap<String, TableSumSqls>();
    
    /**
     * Registers the summary SQL for the sysstatus table: tstype 1 rolls up raw rows per minute,
     * tstype 2 per 15 minutes, tstype 3 per hour and tstype 4 per day.
     */
    static void setSysStatus(){
    	String tableName="sysstatus";
    	TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);
    	tabSumSqlConf.pdCreateSql ="CREATE TABLE `"+getPdTableName(tableName);
    	tabSumSqlConf.pdCreateSql+="` (  `hostname` VARCHAR(64) NOT NULL,  `yearno` INT(11) "
    			+",  `monthno` INT(11) \n"
    			+",  `dayno` INT(11) NOT NULL DEFAULT '0',tstype INT(11), `ts` BIGINT(14) NOT NULL DEFAULT '0',  `cpucore` INT(11)\n"
    			+" ,  `avg_cpu_id`  DOUBLE ,  `avg_cpu_us` DOUBLE ,   `avg_cpu_sy` DOUBLE ,  `avg_cpu_wa` DOUBLE ,   `max_cpu_us` DOUBLE \n"
    			+",   `max_cpu_sy` DOUBLE ,  `max_cpu_wa` DOUBLE ,   `min_cpu_id` DOUBLE ,     `mem_total` BIGINT(20) ,  `avg_mem_used` BIGINT(20)\n"
    			+" ,  `avg_mem_free` BIGINT(20) ,  `avg_mem_buff_cache` BIGINT(20) ,  `max_mem_used` BIGINT(20) ,  `max_mem_buff_cache` BIGINT(20)\n"
    			+" ,   `min_mem_free` BIGINT(20) ,   `swap_total` BIGINT(20) ,  `avg_swap_free` BIGINT(20) ,  `avg_swap_used` BIGINT(20) \n,"
    			+"  `min_swap_free` BIGINT(20) ,  `max_swap_used` BIGINT(20) ,   `avg_top_loadavg1` DOUBLE ,  `avg_top_loadavg5` DOUBLE \n,"
    			+"  `avg_top_loadavg15` DOUBLE ,   `max_top_loadavg1` DOUBLE ,  `max_top_loadavg5` DOUBLE ,  `max_top_loadavg15` DOUBLE \n,"
    			+"   `avg_tasks_total` BIGINT(20) ,  `avg_tasks_running` BIGINT(20) ,   `max_tasks_total` BIGINT(20) ,   `max_tasks_running` BIGINT(20) \n,"
    			+"  `max_tasks_zombie` BIGINT(20)  ,  avg_sockstat_sockets int(11) ,      max_sockstat_sockets int(11) ,"
    			+"      avg_sockstat_tcp_alloc int(11) ,    max_sockstat_tcp_alloc int(11) ,    avg_sockstat_tcp_inuse int(11) ,"
    			+"    max_sockstat_tcp_inuse int(11) ,    avg_sockstat_tcp_tw int(11) ,       max_sockstat_tcp_tw int(11) ,"
    			+"       avg_sockstat_udp_inuse int(11) ,    max_sockstat_udp_inuse int(11) ,    `recount`  INT(11),  "
    			+"KEY `sysstatus_ts` (tstype,`hostname`,`ts`) )\n ENGINE=INNODB DEFAULT CHARSET=utf8 PARTITION BY RANGE  COLUMNS(dayno) ";
    	
    	
    	tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
    	tabSumSqlConf.delSql="ALTER TABLE `"+getPdTableName(tableName)+"`  TRUNCATE PARTITION P${DAY_NO}";
    	tabSumSqlConf.sumTs1Sql.add("insert into "+getPdTableName(tableName)
    			+"\n(hostname,yearno,monthno,dayno,tstype,ts,cpucore,avg_cpu_id,avg_cpu_us,avg_cpu_sy,avg_cpu_wa,max_cpu_us,max_cpu_sy"
    			+"\n,max_cpu_wa,min_cpu_id,mem_total,avg_mem_used,avg_mem_free, avg_mem_buff_cache,max_mem_used,max_mem_buff_cache"
    			+"\n,min_mem_free,swap_total,avg_swap_free,avg_swap_used,min_swap_free,max_swap_used,avg_top_loadavg1,avg_top_loadavg5, "
    			+"\navg_top_loadavg15,max_top_loadavg1,max_top_loadavg5,max_top_loadavg15,avg_tasks_total,avg_tasks_running,max_tasks_total"
    			+"\n,max_tasks_running,max_tasks_zombie,avg_sockstat_sockets,max_sockstat_sockets,avg_sockstat_tcp_alloc,max_sockstat_tcp_alloc"
    			+"\n,avg_sockstat_tcp_inuse,max_sockstat_tcp_inuse,avg_sockstat_tcp_tw,max_sockstat_tcp_tw,avg_sockstat_udp_inuse"
    			+"\n,max_sockstat_udp_inuse,recount)   "
    			+"\nSELECT hostname,yearno,monthno,dayno,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts,top_cpucore cpucore,AVG(cpu_id) avg_cpu_id"
    			+"\n,AVG(cpu_us) avg_cpu_us,AVG(cpu_sy) avg_cpu_sy,AVG(cpu_wa) avg_cpu_wa,MAX(cpu_us) max_cpu_us,MAX(cpu_sy) max_cpu_sy"
    			+"\n,MAX(cpu_wa) max_cpu_wa,MIN(cpu_id) min_cpu_id "
    			+",MAX(mem_total) mem_total,AVG(mem_used) avg_mem_used,AVG(mem_free) avg_mem_free"
                + "\n ,AVG(mem_buff_cache) avg_mem_buff_cache,MAX(mem_used) max_mem_used ,MAX(mem_buff_cache) max_mem_buff_cache,MIN(mem_free) min_mem_free" 
                + "\n ,MAX(swap_total) swap_total,AVG(swap_free) avg_swap_free,AVG(swap_used)  avg_swap_used,MIN(swap_free) "
    			+ "\n min_swap_free,MAX(swap_used) max_swap_used,AVG(top_loadavg1) avg_top_loadavg1,AVG(top_loadavg5) avg_top_loadavg5"
                + "\n ,AVG(top_loadavg15) avg_top_loadavg15, MAX(top_loadavg1) max_top_loadavg1,MAX(top_loadavg5) max_top_loadavg5"
                + "\n ,MAX(top_loadavg15) max_top_loadavg15 ,AVG(tasks_total) avg_tasks_total,AVG(tasks_running) avg_tasks_running"
                + "\n ,MAX(tasks_total) max_tasks_total,MAX(tasks_running) max_tasks_running,MAX(tasks_zombie) max_tasks_zombie"
                + "\n ,avg(sockstat_sockets) avg_sockstat_sockets,max(sockstat_sockets) max_sockstat_sockets,avg(sockstat_tcp_alloc) avg_sockstat_tcp_alloc"
                + "\n ,max(sockstat_tcp_alloc) max_sockstat_tcp_alloc,avg(sockstat_tcp_inuse) avg_sockstat_tcp_inuse"
                + "\n ,max(sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(sockstat_tcp_tw) avg_sockstat_tcp_tw,max(sockstat_tcp_tw) max_sockstat_tcp_tw "
                + "\n ,avg(sockstat_udp_inuse) avg_sockstat_udp_inuse,max(sockstat_udp_inuse) max_sockstat_udp_inuse ,COUNT(0) recount   "
    			+ "\n FROM sysstatus t WHERE dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "
    			+ "\n GROUP BY hostname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d%H%i') ,top_cpucore ");
    	
    	tabSumSqlConf.sumTs2Sql.add("insert into "+getPdTableName(tableName)
    			+"\n(hostname,yearno,monthno,dayno,tstype,ts,cpucore,avg_cpu_id,avg_cpu_us,avg_cpu_sy,avg_cpu_wa,max_cpu_us,max_cpu_sy"
    			+"\n,max_cpu_wa,min_cpu_id,mem_total,avg_mem_used,avg_mem_free, avg_mem_buff_cache,max_mem_used,max_mem_buff_cache"
    			+"\n,min_mem_free,swap_total,avg_swap_free,avg_swap_used,min_swap_free,max_swap_used,avg_top_loadavg1,avg_top_loadavg5, "
    			+"\navg_top_loadavg15,max_top_loadavg1,max_top_loadavg5,max_top_loadavg15,avg_tasks_total,avg_tasks_running,max_tasks_total"
    			+"\n,max_tasks_running,max_tasks_zombie,avg_sockstat_sockets,max_sockstat_sockets,avg_sockstat_tcp_alloc,max_sockstat_tcp_alloc"
    			+"\n,avg_sockstat_tcp_inuse,max_sockstat_tcp_inuse,avg_sockstat_tcp_tw,max_sockstat_tcp_tw,avg_sockstat_udp_inuse"
    			+"\n,max_sockstat_udp_inuse,recount)   "
    			+"\nSELECT hostname,yearno,monthno,dayno,2 tstype,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ts  "
    			+"\n,MAX(cpucore) cpucore,AVG(avg_cpu_id) avg_cpu_id,AVG(avg_cpu_us) avg_cpu_us,AVG(avg_cpu_sy) avg_cpu_sy,AVG(avg_cpu_wa) avg_cpu_wa"
    			+"\n,MAX(max_cpu_us) max_cpu_us, MAX(max_cpu_sy) max_cpu_sy,MAX(max_cpu_wa) max_cpu_wa,MIN(min_cpu_id) min_cpu_id"
    			+"\n,MAX(mem_total) mem_total,AVG(avg_mem_used) avg_mem_used,AVG(avg_mem_free) avg_mem_free,AVG(avg_mem_buff_cache) avg_mem_buff_cache"
    			+"\n,MAX(max_mem_used) max_mem_used,MAX(max_mem_buff_cache) max_mem_buff_cache,MIN(min_mem_free) min_mem_free,MAX(swap_total) swap_total"
    			+"\n,AVG(avg_swap_free) avg_swap_free,AVG(avg_swap_used) avg_swap_used,MIN(min_swap_free) min_swap_free,MAX(max_swap_used) max_swap_used"
    			+"\n,AVG(avg_top_loadavg1) avg_top_loadavg1,AVG(avg_top_loadavg5) avg_top_loadavg5,AVG(avg_top_loadavg15) avg_top_loadavg15"
    			+"\n,MAX(max_top_loadavg1) max_top_loadavg1,MAX(max_top_loadavg5) max_top_loadavg5,MAX(max_top_loadavg15) max_top_loadavg15"
    			+"\n,AVG(avg_tasks_total) avg_tasks_total,AVG(avg_tasks_running) avg_tasks_running,MAX(max_tasks_total) max_tasks_total"
    			+"\n,MAX(max_tasks_running) max_tasks_running,MAX(max_tasks_zombie) max_tasks_zombie "
	            + "\n ,avg(avg_sockstat_sockets) avg_sockstat_sockets,max(max_sockstat_sockets) max_sockstat_sockets"
	            + "\n ,avg(avg_sockstat_tcp_alloc) avg_sockstat_tcp_alloc ,max(max_sockstat_tcp_alloc) max_sockstat_tcp_alloc"
	            + "\n ,avg(avg_sockstat_tcp_inuse) avg_sockstat_tcp_inuse,max(max_sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(avg_sockstat_tcp_tw)" 
	            + "\n avg_sockstat_tcp_tw,max(max_sockstat_tcp_tw) max_sockstat_tcp_tw,avg(avg_sockstat_udp_inuse) avg_sockstat_udp_inuse" 
	            + "\n ,max(max_sockstat_udp_inuse) max_sockstat_udp_inuse , SUM(recount) recount  FROM "+getPdTableName(tableName) 
	            + "\n WHERE dayno=${DAY_NO} AND  tstype=1 "
    			+"\nGROUP BY hostname,yearno,monthno,dayno,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) " );
    	
    	tabSumSqlConf.sumTs3Sql.add("insert into "+getPdTableName(tableName)
    			+"\n(hostname,yearno,monthno,dayno,tstype,ts,cpucore,avg_cpu_id,avg_cpu_us,avg_cpu_sy,avg_cpu_wa,max_cpu_us,max_cpu_sy"
    			+"\n,max_cpu_wa,min_cpu_id,mem_total,avg_mem_used,avg_mem_free, avg_mem_buff_cache,max_mem_used,max_mem_buff_cache"
    			+"\n,min_mem_free,swap_total,avg_swap_free,avg_swap_used,min_swap_free,max_swap_used,avg_top_loadavg1,avg_top_loadavg5, "
    			+"\navg_top_loadavg15,max_top_loadavg1,max_top_loadavg5,max_top_loadavg15,avg_tasks_total,avg_tasks_running,max_tasks_total"
    			+"\n,max_tasks_running,max_tasks_zombie,avg_sockstat_sockets,max_sockstat_sockets,avg_sockstat_tcp_alloc,max_sockstat_tcp_alloc"
    			+"\n,avg_sockstat_tcp_inuse,max_sockstat_tcp_inuse,avg_sockstat_tcp_tw,max_sockstat_tcp_tw,avg_sockstat_udp_inuse"
    			+"\n,max_sockstat_udp_inuse,recount)   "
    			+"\nSELECT hostname,yearno,monthno,dayno,3 tstype,FLOOR(ts/100) ts,   "
    			+"\n MAX(cpucore) cpucore,AVG(avg_cpu_id) avg_cpu_id,AVG(avg_cpu_us) avg_cpu_us,AVG(avg_cpu_sy) avg_cpu_sy,AVG(avg_cpu_wa) avg_cpu_wa"
    			+"\n ,MAX(max_cpu_us) max_cpu_us,MAX(max_cpu_sy) max_cpu_sy,MAX(max_cpu_wa) max_cpu_wa,MIN(min_cpu_id) min_cpu_id,MAX(mem_total) mem_total"
    			+"\n ,AVG(avg_mem_used) avg_mem_used,AVG(avg_mem_free) avg_mem_free,AVG(avg_mem_buff_cache) avg_mem_buff_cache,MAX(max_mem_used) max_mem_used"
    			+"\n,MAX(max_mem_buff_cache) max_mem_buff_cache, MIN(min_mem_free) min_mem_free,MAX(swap_total) swap_total,AVG(avg_swap_free) avg_swap_free"
    			+"\n ,AVG(avg_swap_used) avg_swap_used,MIN(min_swap_free) min_swap_free,MAX(max_swap_used) max_swap_used,AVG(avg_top_loadavg1) "
    			+"\n avg_top_loadavg1,AVG(avg_top_loadavg5) avg_top_loadavg5,AVG(avg_top_loadavg15) avg_top_loadavg15,MAX(max_top_loadavg1) max_top_loadavg1"
    			+"\n,MAX(max_top_loadavg5) max_top_loadavg5,MAX(max_top_loadavg15) max_top_loadavg15,AVG(avg_tasks_total) avg_tasks_total"
    			+"\n ,AVG(avg_tasks_running) avg_tasks_running,MAX(max_tasks_total) max_tasks_total,MAX(max_tasks_running) max_tasks_running"
    			+"\n,MAX(max_tasks_zombie) max_tasks_zombie"
	            + "\n ,avg(avg_sockstat_sockets) avg_sockstat_sockets,max(max_sockstat_sockets) max_sockstat_sockets"
	            + "\n ,avg(avg_sockstat_tcp_alloc) avg_sockstat_tcp_alloc ,max(max_sockstat_tcp_alloc) max_sockstat_tcp_alloc"
	            + "\n ,avg(avg_sockstat_tcp_inuse) avg_sockstat_tcp_inuse,max(max_sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(avg_sockstat_tcp_tw)" 
	            + "\n avg_sockstat_tcp_tw,max(max_sockstat_tcp_tw) max_sockstat_tcp_tw,avg(avg_sockstat_udp_inuse) avg_sockstat_udp_inuse" 
	            + "\n ,max(max_sockstat_udp_inuse) max_sockstat_udp_inuse, SUM(recount) recount  FROM "+getPdTableName(tableName) 
	            + "\n WHERE dayno=${DAY_NO} AND  tstype=2 "
    			+"GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100) " );
    	tabSumSqlConf.sumTs4Sql.add("insert into "+getPdTableName(tableName)
    			+"\n(hostname,yearno,monthno,dayno,tstype,ts,cpucore,avg_cpu_id,avg_cpu_us,avg_cpu_sy,avg_cpu_wa,max_cpu_us,max_cpu_sy"
    			+"\n,max_cpu_wa,min_cpu_id,mem_total,avg_mem_used,avg_mem_free, avg_mem_buff_cache,max_mem_used,max_mem_buff_cache"
    			+"\n,min_mem_free,swap_total,avg_swap_free,avg_swap_used,min_swap_free,max_swap_used,avg_top_loadavg1,avg_top_loadavg5, "
    			+"\navg_top_loadavg15,max_top_loadavg1,max_top_loadavg5,max_top_loadavg15,avg_tasks_total,avg_tasks_running,max_tasks_total"
    			+"\n,max_tasks_running,max_tasks_zombie,avg_sockstat_sockets,max_sockstat_sockets,avg_sockstat_tcp_alloc,max_sockstat_tcp_alloc"
    			+"\n,avg_sockstat_tcp_inuse,max_sockstat_tcp_inuse,avg_sockstat_tcp_tw,max_sockstat_tcp_tw,avg_sockstat_udp_inuse"
    			+"\n,max_sockstat_udp_inuse,recount)   "
    			+"\nSELECT hostname,yearno,monthno,dayno,4 tstype,FLOOR(ts/100) ts,   "
    			+"\nMAX(cpucore) cpucore,AVG(avg_cpu_id) avg_cpu_id,AVG(avg_cpu_us) avg_cpu_us,AVG(avg_cpu_sy) avg_cpu_sy,AVG(avg_cpu_wa) "
    			+"\n avg_cpu_wa,MAX(max_cpu_us) max_cpu_us, MAX(max_cpu_sy) max_cpu_sy,MAX(max_cpu_wa) max_cpu_wa,MIN(min_cpu_id) min_cpu_id"
    			+"\n ,MAX(mem_total) mem_total,AVG(avg_mem_used) avg_mem_used,  AVG(avg_mem_free) avg_mem_free,AVG(avg_mem_buff_cache) avg_mem_buff_cache"
    			+"\n ,MAX(max_mem_used) max_mem_used,MAX(max_mem_buff_cache) max_mem_buff_cache, MIN(min_mem_free) min_mem_free,MAX(swap_total) swap_total"
    			+"\n ,AVG(avg_swap_free) avg_swap_free,AVG(avg_swap_used) avg_swap_used,MIN(min_swap_free) min_swap_free, MAX(max_swap_used) max_swap_used"
    			+"\n ,AVG(avg_top_loadavg1) avg_top_loadavg1,AVG(avg_top_loadavg5) avg_top_loadavg5,AVG(avg_top_loadavg15) avg_top_loadavg15,       "
    			+"\n MAX(max_top_loadavg1) max_top_loadavg1,MAX(max_top_loadavg5) max_top_loadavg5,MAX(max_top_loadavg15) max_top_loadavg15"
    			+"\n ,AVG(avg_tasks_total) avg_tasks_total, AVG(avg_tasks_running) avg_tasks_running,MAX(max_tasks_total) max_tasks_total"
    			+"\n ,MAX(max_tasks_running) max_tasks_running ,MAX(max_tasks_zombie) max_tasks_zombie"
	            + "\n ,avg(avg_sockstat_sockets) avg_sockstat_sockets,max(max_sockstat_sockets) max_sockstat_sockets"
	            + "\n ,avg(avg_sockstat_tcp_alloc) avg_sockstat_tcp_alloc ,max(max_sockstat_tcp_alloc) max_sockstat_tcp_alloc"
	            + "\n ,avg(avg_sockstat_tcp_inuse) avg_sockstat_tcp_inuse,max(max_sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(avg_sockstat_tcp_tw)" 
	            + "\n avg_sockstat_tcp_tw,max(max_sockstat_tcp_tw) max_sockstat_tcp_tw,avg(avg_sockstat_udp_inuse) avg_sockstat_udp_inuse" 
	            + "\n ,max(max_sockstat_udp_inuse) max_sockstat_udp_inuse, SUM(recount) recount  FROM "+getPdTableName(tableName) 
	            + "\n WHERE dayno=${DAY_NO} AND  tstype=3 "
    			+"GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100) "  );
		tabSumSqlConf.groupByFileds ="hostname,yearno,monthno,dayno";
    }
}
