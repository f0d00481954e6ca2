package com.ixnevex.jcg.sobeyhive.metrics;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

public class DBSummary extends HasThread{
    public static Map<String,TableSumSqls> TableConfig = new HashMap<String,TableSumSqls>();
	// Rollup SQL for sysdiskdf: tstype 1 per minute, 2 per quarter hour, 3 per hour, 4 per day
	static void setSysDf(){
        String tableName="sysdiskdf";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName,tabSumSqlConf);
        tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql+= "` (\n"+
        "`hostname` VARCHAR(64) , `yearno` int(11) , `monthno` int(11) ,\n"+
        "  `dayno` int(11) NOT NULL DEFAULT '0' ,   `tstype` INT(11),  `ts` BIGINT(14),  `mountpath` varchar(12) , \n"+
        "  `total` bigint(20) , `used` bigint(20) ,   `available` bigint(20) , \n"+
        "  `capacity` varchar(8) ,  `type` varchar(14) ,  `fs` varchar(46) ,                               \n"+
        "  KEY `sysdiskdf_ts` (tstype,`hostname`,`ts`) \n"+
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8                PARTITION BY RANGE  COLUMNS(dayno)                ";
        tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `"+getPdTableName(tableName) +"`  TRUNCATE PARTITION P${DAY_NO}";
        tabSumSqlConf.sumTs1Sql.add("insert into "+getPdTableName(tableName)+"("+
        "  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity )"+
        "\n SELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 1 tstype ,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts ,t.`mountpath`,t.`fs`,t.`type`"+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.time DESC ),',',1) total                "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.time DESC ),',',1) used                  "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.time DESC ),',',1) available        "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.time DESC ),',',1) capacity          "+
        "\n FROM sysdiskdf t   WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,DATE_FORMAT(t.time,'%Y%m%d%H%i')  ");
        tabSumSqlConf.sumTs2Sql.add("INSERT INTO "+getPdTableName(tableName)+"("+
        "  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity ) "+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 2 tstype ,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )ts      "+
        "\n,t.`mountpath`,t.`fs`,t.`type`,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total           "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used             "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available   "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   FROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=1 "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`"+
        ",CONCAT(FLOOR(ts/100),LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )");
        tabSumSqlConf.sumTs3Sql.add("INSERT INTO "+getPdTableName(tableName)+
        "(hostname,yearno,monthno,dayno,tstype,ts,mountpath,fs,`TYPE`,total,used,available,capacity )"+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 3 tstype ,FLOOR(ts/100) ts ,t.`mountpath`,t.`fs`,t.`type`"+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total  "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used    "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   "+
        "\n FROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=2   "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,FLOOR(ts/100)");
        tabSumSqlConf.sumTs4Sql.add("INSERT INTO "+getPdTableName(tableName)+
        "(  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity ) "+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 4 tstype ,FLOOR(ts/100) ts ,t.`mountpath`,t.`fs`,t.`type`     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used       "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   "+
        "\nFROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=3  "+
        "GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,FLOOR(ts/100)");
        tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno,mountpath,fs,type";
	}
	 // Rollup SQL for systopps: tstype 1 per minute, 2 per quarter hour, 3 per hour, 4 per day
	 static void setSysTopPs(){
        String tableName="systopps";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName,tabSumSqlConf);
        tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
        tabSumSqlConf.pdCreateSql+= "` (`hostname` VARCHAR(64) ,                   \n"+ 
        "   `yearno` INT(11) ,                         \n"+
        "   `monthno` INT(11) ,                        \n"+
        "   `dayno` INT(11) NOT NULL DEFAULT '0',      \n"+
        "   `tstype` INT(11),                          \n"+
        "   `ts` BIGINT(14),                           \n"+
        "   `pid` BIGINT(20) ,                         \n"+
        "   `fd_pipe` INT(11) ,                        \n"+
        "   `fd_anon_inode` INT(11) ,                  \n"+
        "   `stime` VARCHAR(64) ,                      \n"+
        "   `pcpu` DOUBLE ,                            \n"+
        "   `pmem` DOUBLE ,                            \n"+
        "   `rss` BIGINT(20) ,                         \n"+
        "   `fd_random` INT(11) ,                      \n"+
        "   `vsz` BIGINT(20) ,                         \n"+
        "   `fd_all` INT(11) ,                         \n"+
        "   `fd_fs` INT(11) ,                          \n"+
        "   `avgcpu` DOUBLE ,                          \n"+
        "   `fd_socket` INT(11) ,                      \n"+
        "   `sz` BIGINT(20) ,                          \n"+
        "   `netout` BIGINT(20) ,                      \n"+
        "   `netain` BIGINT(20) ,                      \n"+
        "   `cputime` VARCHAR(64) ,                    \n"+
        "   `cmd` TEXT,                                \n"+
        "   `shr` BIGINT(20) ,                         \n"+ 
        "   `netaout` BIGINT(20) ,                     \n"+ 
        "   `netin` BIGINT(20) ,                       \n"+
        "   `recount` int(11) ,                        \n"+
        "   `diskar` BIGINT(20) ,                       \n"+
        "   `diskaw` BIGINT(20) ,                        \n"+
        "   KEY `systopps_ts` (tstype,`hostname`,`ts`) \n"+
        " ) ENGINE=INNODB DEFAULT CHARSET=utf8         \n"+
        " PARTITION BY RANGE  COLUMNS(dayno)           ";
        tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `"+getPdTableName(tableName) +"`  TRUNCATE PARTITION P${DAY_NO}";
        tabSumSqlConf.sumTs1Sql.add("INSERT INTO "+getPdTableName(tableName)+"\n(" +
        "hostname," +
        "yearno,monthno,dayno,tstype,ts,pid,fd_pipe,fd_anon_inode,stime,pcpu,pmem," +
        "rss,                            "+
        "\n fd_random,vsz,fd_all,fd_fs,avgcpu,fd_socket,sz,netout,netain,cputime,cmd,shr," +
        "netaout,netin,recount,diskar,diskaw) " +
        "\n SELECT t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,1 tstype," +
        "DATE_FORMAT(t.time,'%Y%m%d%H%i') ts ,t.`pid`,            "+
        "\n MAX(fd_pipe) fd_pipe," +
        "MAX(fd_anon_inode) fd_anon_inode," +
        "MAX(stime) stime," +
        "MAX(pcpu) pcpu," +
        "MAX(pmem) pmem," +
        "MAX(rss) rss    "+
        "\n ,MAX(fd_random) fd_random," +
        "MAX(vsz) vsz,MAX(fd_all) fd_all,MAX(fd_fs) fd_fs," +
        "MAX(avgcpu) avgcpu,MAX(fd_socket) fd_socket "+
        "\n ,MAX(sz) sz,MAX(netout) netout," +
        "sum(netain) netain,MAX(cputime) cputime," +
        "MAX(cmd) cmd,MAX(shr) shr           "+
        "\n ,sum(netaout)  netaout," +
        "MAX(netin) netin,COUNT(0) recount,sum(diskar) diskar ,sum(diskaw) diskaw FROM `systopps`  t "+
        "\n WHERE t.`dayno`=${DAY_NO} AND (t.`pcpu`> 20 OR t.`pmem`>5) AND t.`cmd` IS NOT NULL " +
        "and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "+
        "\n GROUP BY t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,DATE_FORMAT(t.time,'%Y%m%d%H%i'),t.`pid`"+
        "\n HAVING COUNT(0)>1  ");
        tabSumSqlConf.sumTs2Sql.add("INSERT INTO "+getPdTableName(tableName)+" (hostname," +
        "yearno,monthno,dayno,tstype,ts,pid,fd_pipe,fd_anon_inode,stime,pcpu,pmem,rss,                 "+
        "\n fd_random,vsz,fd_all,fd_fs,avgcpu,fd_socket" +
        ",sz,netout,netain,cputime,cmd,shr," +
        "netaout,netin,recount,diskar,diskaw)   "+
        "\n SELECT  t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,2 tstype," +
        "CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ) ts "+
        "\n ,t.`pid`, MAX(fd_pipe) fd_pipe," +
        "MAX(fd_anon_inode) fd_anon_inode,MAX(stime) stime," +
        "MAX(pcpu) pcpu,MAX(pmem) pmem,MAX(rss) rss"+
        "\n ,MAX(fd_random) fd_random,MAX(vsz) vsz,MAX(fd_all) fd_all," +
        "MAX(fd_fs) fd_fs,MAX(avgcpu) avgcpu,MAX(fd_socket) fd_socket"+
        ",MAX(sz) sz,MAX(netout) netout,  sum(netain)  netain," +
        "MAX(cputime) cputime,MAX(cmd) cmd," +
        "MAX(shr) shr,sum(netaout) netaout,           "+
        "\n MAX(netin) netin,sum(recount) recount,sum(diskar) diskar ,sum(diskaw) diskaw FROM "+
        getPdTableName(tableName)+" t WHERE t.`dayno`=${DAY_NO}  AND t.tstype=1  "+
        "\n GROUP BY t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`" +
        ",CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) ),t.`pid` "+
        "\n HAVING SUM(recount)>10   ");
        tabSumSqlConf.sumTs3Sql.add("INSERT INTO "+getPdTableName(tableName)+" (hostname," +
        "yearno,monthno,dayno,tstype,ts,pid,fd_pipe,fd_anon_inode,stime,pcpu,pmem,rss,                         "+
        "\n fd_random,vsz,fd_all,fd_fs,avgcpu,fd_socket,sz,netout,netain,cputime,cmd,shr," +
        "netaout,netin,recount,diskar,diskaw)    "+
        "\n SELECT  t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,3 tstype," +
        "FLOOR(ts/100) ts ,t.`pid`,              "+
        "\n MAX(fd_pipe) fd_pipe,MAX(fd_anon_inode) fd_anon_inode," +
        "MAX(stime) stime,MAX(pcpu) pcpu,MAX(pmem) pmem"+
        ",MAX(rss) rss,MAX(fd_random) fd_random,"+
        "\n MAX(vsz) vsz,MAX(fd_all) fd_all,MAX(fd_fs) fd_fs," +
        "MAX(avgcpu) avgcpu,MAX(fd_socket) fd_socket,MAX(sz) sz,MAX(netout) netout,"+
        "\n MAX(netain)-MIN(netain) netain,MAX(cputime) cputime," +
        "MAX(cmd) cmd,MAX(shr) shr,MAX(netaout)-MIN(netaout)  netaout,"+
        "\n MAX(netin) netin,sum(recount) recount," +
        "sum(diskar) diskar ,sum(diskaw) diskaw FROM  "+getPdTableName(tableName)+
        " t WHERE t.`dayno`=${DAY_NO}  AND t.tstype=2 "+
        "\n GROUP BY t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,FLOOR(ts/100),t.`pid`"+
        "\n HAVING SUM(recount)>50  ");
        tabSumSqlConf.sumTs4Sql.add("INSERT INTO "+getPdTableName(tableName)+" (hostname," +
        "yearno,monthno,dayno,tstype,ts,pid,fd_pipe,fd_anon_inode,stime,pcpu,pmem,rss,        "+
        "\n fd_random,vsz,fd_all,fd_fs,avgcpu,fd_socket,sz,netout,netain,cputime," +
        "cmd,shr,netaout,netin,recount,diskar,diskaw)  "+
        "\n SELECT  t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`,4 tstype," +
        "FLOOR(ts/100) ts ,t.`pid`,            "+
        "\n MAX(fd_pipe) fd_pipe,MAX(fd_anon_inode) fd_anon_inode,MAX(stime) stime," +
        "MAX(pcpu) pcpu,MAX(pmem) pmem"+
        "\n ,MAX(rss) rss,MAX(fd_random) fd_random,MAX(vsz) vsz,MAX(fd_all) " +
        "fd_all,MAX(fd_fs) fd_fs,MAX(avgcpu) avgcpu"+
        "\n ,MAX(fd_socket) fd_socket,MAX(sz) sz,MAX(netout) netout,MAX(netain)-" +
        "MIN(netain) netain,MAX(cputime) cputime"+
        "\n ,MAX(cmd) cmd,MAX(shr) shr,MAX(netaout)-MIN(netaout)  netaout,MAX(netin) " +
        "netin,sum(recount) recount"+
        ",sum(diskar) diskar ,sum(diskaw) diskaw FROM  "+getPdTableName(tableName)+" t WHERE t.`dayno`=${DAY_NO}  AND t.tstype=3      "+
        "\n GROUP BY t.`hostname`,t.`yearno`,t.`monthno`,t.`dayno`," +
        "FLOOR(ts/100),t.`pid`"+
        "\n HAVING SUM(recount)>100  ");
        tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno";
        
	}
}
