package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import java.util.HashMap;
import java.util.Map;

/*
 * Holds the shared table configuration map and two helpers that build the
 * summary SQL for the network-device and dstat tables.
 */
public class DBSummary extends HasThread {

    public static Map<String, TableSumSqls> TableConfig = new HashMap<String, TableSumSqls>();

    private static void setSysNetDev(){
        String tbName="sysnetdev";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tbName,tabSumSqlConf);
        tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tbName);
        tabSumSqlConf.pdCreateSql +="` (`hostname` VARCHAR(64) ,                                               \n" +
                "   `yearno` int(11) ,                                                     \n" +
                "   `monthno` int(11) ,                                                    \n" +
                "   `dayno` int(11) NOT NULL DEFAULT '0',                                  \n" +
                "   `ifname` varchar(30) ,                                                 \n" +
                "   `isifcfg` int(11) ,                                                    \n" +
                "   `tstype` INT(11) ,                                                     \n" +
                "   `ts` BIGINT(14) ,                                                      \n" +
                "   `sum_receivepackets` bigint(20) ,                                      \n" +
                "   `sum_receivebytes` bigint(20) ,                                        \n" +
                "   `sum_receivemulticast` bigint(20) ,                                    \n" +
                "   `avg_recbytesrate` bigint(20) ,                                        \n" +
                "   `max_recbytesrate` bigint(20) ,                                        \n" +
                "   `sum_receiveerrs` bigint(20) ,                                         \n" +
                "   `sum_transmitpackets` bigint(20) ,                                     \n" +
                "   `sum_transmitbytes` bigint(20) ,                                       \n" +
                "   `avg_transbytesrate` bigint(20) ,                                      \n" +
                "   `max_transbytesrate` bigint(20) ,                                      \n" +
                "   `sum_transmiterrs` bigint(20) ,                                        \n" +
                "    KEY `sysnetdev_ts` (`tstype`,`hostname`,`ts`)                         \n" +
                " ) ENGINE=InnoDB DEFAULT CHARSET=utf8                                     \n" +
                " PARTITION BY RANGE  COLUMNS(dayno)                                       ";

        tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tbName)+" PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql ="ALTER TABLE `"+getPdTableName(tbName)+"`  TRUNCATE PARTITION P${DAY_NO}";
        tabSumSqlConf.sumTs1Sql.add("insert into "+getPdTableName(tbName)+"(hostname,yearno,monthno,dayno,ifname,isifcfg,tstype,ts "+
                "\n ,sum_receivepackets,sum_receivebytes,sum_receivemulticast,avg_recbytesrate,max_recbytesrate,sum_receiveerrs                      " +
                "\n ,sum_transmitpackets,sum_transmitbytes,avg_transbytesrate,max_transbytesrate,sum_transmiterrs )                                  " +
                "\n SELECT hostname,yearno,monthno,dayno,ifname,isifcfg,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts                                 " +
                "\n ,sum(recvpkt)  sum_receivepackets         " +
                "\n , sum(recv)  sum_receivebytes " +
                "\n ,sum(recvmulcat) sum_receivemulticast     " +
                "\n ,AVG(recbytesrate) avg_recbytesrate,MAX(recbytesrate) max_recbytesrate                                                           " +
                "\n ,sum(recverrs)  sum_receiveerrs " +
                "\n ,sum(sendpkt) sum_transmitpackets " +
                "\n ,sum(send)  sum_transmitbytes " +
                "\n ,AVG(transbytesrate) avg_transbytesrate  ,MAX(transbytesrate) max_transbytesrate                            "+
                "\n ,sum(senderrs)  sum_transmiterrs  " +
                "\n FROM `sysnetdev` t WHERE t.dayno=${DAY_NO} " +
                "\n GROUP BY hostname,yearno,monthno,dayno,ifname,isifcfg,DATE_FORMAT(t.time,'%Y%m%d%H%i')   "
        );

        tabSumSqlConf.sumTs2Sql.add("insert into "+getPdTableName(tbName)+"(hostname,yearno,monthno,dayno,ifname,isifcfg,tstype,ts "+
                "\n ,sum_receivepackets,sum_receivebytes,sum_receivemulticast,avg_recbytesrate,max_recbytesrate,sum_receiveerrs                          " +
                "\n ,sum_transmitpackets,sum_transmitbytes,avg_transbytesrate,max_transbytesrate,sum_transmiterrs )                                      " +
                "\n SELECT hostname,yearno,monthno,dayno,ifname,isifcfg,2 tstype, CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0))  ts          " +
                "\n ,sum(sum_receivepackets) sum_receivepackets,sum(sum_receivebytes) sum_receivebytes,sum(sum_receivemulticast) sum_receivemulticast    " +
                "\n ,avg(avg_recbytesrate) avg_recbytesrate,max(max_recbytesrate) max_recbytesrate,sum(sum_receiveerrs) sum_receiveerrs                  " +
                "\n ,sum(sum_transmitpackets) sum_transmitpackets,sum(sum_transmitbytes) sum_transmitbytes,avg(avg_transbytesrate) avg_transbytesrate    " +
                "\n ,max(max_transbytesrate) max_transbytesrate,sum(sum_transmiterrs ) sum_transmiterrs                                                  " +
                "\n from " + getPdTableName(tbName) + " t where t.dayno=${DAY_NO} and t.tstype=1                                                                            " +
                "\n group by hostname,yearno,monthno,dayno,ifname,isifcfg, CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )                    "
        );

        tabSumSqlConf.sumTs3Sql.add("insert into "+getPdTableName(tbName)+"(hostname,yearno,monthno,dayno,ifname,isifcfg,tstype,ts "+
                "\n ,sum_receivepackets,sum_receivebytes,sum_receivemulticast,avg_recbytesrate,max_recbytesrate,sum_receiveerrs                          " +
                "\n ,sum_transmitpackets,sum_transmitbytes,avg_transbytesrate,max_transbytesrate,sum_transmiterrs )                                      " +
                "\n SELECT hostname,yearno,monthno,dayno,ifname,isifcfg,3 tstype, FLOOR(ts/100)  ts          " +
                "\n ,sum(sum_receivepackets) sum_receivepackets,sum(sum_receivebytes) sum_receivebytes,sum(sum_receivemulticast) sum_receivemulticast    " +
                "\n ,avg(avg_recbytesrate) avg_recbytesrate,max(max_recbytesrate) max_recbytesrate,sum(sum_receiveerrs) sum_receiveerrs                  " +
                "\n ,sum(sum_transmitpackets) sum_transmitpackets,sum(sum_transmitbytes) sum_transmitbytes,avg(avg_transbytesrate) avg_transbytesrate    " +
                "\n ,max(max_transbytesrate) max_transbytesrate,sum(sum_transmiterrs ) sum_transmiterrs                                                  " +
                "\n from " + getPdTableName(tbName) + " t where t.dayno=${DAY_NO} and t.tstype=2                                                                            " +
                "\n group by hostname,yearno,monthno,dayno,ifname,isifcfg, FLOOR(ts/100)              "
        );

        tabSumSqlConf.sumTs4Sql.add("insert into "+getPdTableName(tbName)+"(hostname,yearno,monthno,dayno,ifname,isifcfg,tstype,ts "+
                "\n ,sum_receivepackets,sum_receivebytes,sum_receivemulticast,avg_recbytesrate,max_recbytesrate,sum_receiveerrs                          " +
                "\n ,sum_transmitpackets,sum_transmitbytes,avg_transbytesrate,max_transbytesrate,sum_transmiterrs )                                      " +
                "\n SELECT hostname,yearno,monthno,dayno,ifname,isifcfg,4 tstype, FLOOR(ts/100)  ts          " +
                "\n ,sum(sum_receivepackets) sum_receivepackets,sum(sum_receivebytes) sum_receivebytes,sum(sum_receivemulticast) sum_receivemulticast    " +
                "\n ,avg(avg_recbytesrate) avg_recbytesrate,max(max_recbytesrate) max_recbytesrate,sum(sum_receiveerrs) sum_receiveerrs                  " +
                "\n ,sum(sum_transmitpackets) sum_transmitpackets,sum(sum_transmitbytes) sum_transmitbytes,avg(avg_transbytesrate) avg_transbytesrate    " +
                "\n ,max(max_transbytesrate) max_transbytesrate,sum(sum_transmiterrs ) sum_transmiterrs                                                  " +
                "\n from " + getPdTableName(tbName) + " t where t.dayno=${DAY_NO} and t.tstype=3             " +
                "\n group by hostname,yearno,monthno,dayno,ifname,isifcfg, FLOOR(ts/100)  "
        );

        tabSumSqlConf.groupByFileds="hostname,yearno,monthno,dayno,ifname,isifcfg";
    }

    static void setSysDstat(){
        String tbName="sysdstat";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tbName,tabSumSqlConf);


        tabSumSqlConf.pdCreateSql ="CREATE TABLE "+getPdTableName(tbName)+"";
        tabSumSqlConf.pdCreateSql +=" (`hostname` VARCHAR(64) ,  `yearno` int(11) ,  `dayno` int(11) NOT NULL DEFAULT '0',  `monthno` int(11) ,                      \n" +
                " `tstype` INT(11),   `ts` BIGINT(14) ,  `avg_usr` double ,  `max_usr` double ,  `avg_sys` double ,                              \n"+
                " `max_sys` double ,  `avg_idl` double ,  `min_idl` double ,  `avg_wai` double ,  `max_wai` double ,     \n"+
                " `sum_hiq` double ,  `avg_siq` double ,  `max_siq` double ,  `sum_siq` double ,  `avg_read` double ,    \n"+
                " `max_read` double ,  `sum_read` double ,  `avg_writ` double ,  `max_writ` double ,  `sum_writ` double ,\n"+
                " `avg_recv` double ,  `max_recv` double ,  `sum_recv` double ,  `avg_send` double ,  `max_send` double ,\n"+
                " `sum_send` double ,   `avg_int` double ,  `max_int` double ,  `sum_int` double ,  `avg_csw` double ,   \n"+
                " `max_csw` double ,   `sum_csw` double ,   KEY `sysdstat_ts` (tstype,`hostname`,`ts`)                                                       \n"+
                " ) ENGINE=InnoDB DEFAULT CHARSET=utf8   PARTITION BY RANGE  COLUMNS(dayno) ";

        tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tbName)+" PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql ="ALTER TABLE `"+getPdTableName(tbName)+"` TRUNCATE PARTITION P${DAY_NO}";
        tabSumSqlConf.sumTs1Sql.add("insert into "+getPdTableName(tbName)+"\n"+
                "(hostname,yearno,dayno,monthno,tstype,ts,avg_usr,max_usr,avg_sys,max_sys,avg_idl,min_idl,avg_wai,max_wai,sum_hiq,avg_siq "+
                "\n,max_siq,sum_siq,avg_read,max_read,sum_read,avg_writ,max_writ,sum_writ,avg_recv,max_recv,sum_recv,avg_send,max_send,sum_send"+
                "\n,avg_int,max_int,sum_int ,avg_csw,max_csw,sum_csw )  "+
                "\nSELECT hostname,yearno,dayno,monthno,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts,AVG(usr) avg_usr,MAX(usr) max_usr"+
                "\n,AVG(sys) avg_sys, MAX(sys) max_sys,AVG(idl) avg_idl,MIN(idl) min_idl,AVG(wai) avg_wai,MAX(wai) max_wai,SUM(hiq) sum_hiq"+
                "\n,AVG(siq) avg_siq,MAX(siq) max_siq, SUM(siq) sum_siq,AVG(t.read) avg_read,MAX(t.read) max_read,SUM(t.read) sum_read"+
                "\n,AVG(writ) avg_writ,MAX(writ) max_writ,SUM(writ) sum_writ, AVG(recv) avg_recv,MAX(recv) max_recv,SUM(recv) sum_recv"+
                "\n,AVG(send) avg_send,MAX(send) max_send,SUM(send) sum_send,AVG(t.int) avg_int,                     " +
                "\n MAX(t.int) max_int,SUM(t.int) sum_int,AVG(csw) avg_csw,MAX(csw) max_csw,SUM(csw) sum_csw       " +
                "\n FROM sysdstat t WHERE dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "+
                "\n GROUP BY hostname,yearno,monthno,dayno,DATE_FORMAT(t.time,'%Y%m%d%H%i')  "
        );

        tabSumSqlConf.sumTs2Sql.add("INSERT INTO "+getPdTableName(tbName)+
                "(hostname,yearno,dayno,monthno, tstype, ts"+
                "\n,avg_usr,max_usr,avg_sys,max_sys,avg_idl,min_idl,avg_wai,max_wai,sum_hiq,avg_siq "+
                "\n,max_siq,sum_siq,avg_read,max_read,sum_read,avg_writ,max_writ,sum_writ,avg_recv,max_recv,sum_recv,avg_send,max_send"+
                "\n,sum_send,avg_int,max_int,sum_int,avg_csw,max_csw,sum_csw )                                                         "+
                "\nSELECT hostname,yearno,dayno,monthno,2 tstype,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0)) ts  " +
                "\n,avg(avg_usr) avg_usr,max(max_usr) max_usr,avg(avg_sys) avg_sys,max(max_sys) max_sys,avg(avg_idl) avg_idl "+
                "\n,min(min_idl) min_idl,avg(avg_wai) avg_wai,max(max_wai) max_wai,sum(sum_hiq) sum_hiq,avg(avg_siq) avg_siq "+
                "\n,max(max_siq) max_siq,sum(sum_siq) sum_siq,avg(avg_read) avg_read,max(max_read) max_read,sum(sum_read) sum_read"+
                "\n,avg(avg_writ) avg_writ,max(max_writ) max_writ,sum(sum_writ) sum_writ,avg(avg_recv) avg_recv,max(max_recv) max_recv"+
                "\n ,sum(sum_recv) sum_recv,avg(avg_send) avg_send,max(max_send) max_send,sum(sum_send) sum_send,avg(avg_int) avg_int"+
                "\n,max(max_int) max_int,sum(sum_int) sum_int,avg(avg_csw) avg_csw,max(max_csw) max_csw,sum(sum_csw) sum_csw   "+
                "\n FROM "+getPdTableName(tbName)+
                " WHERE dayno=${DAY_NO} AND  tstype=1                                           "+
                "\n GROUP BY hostname,yearno,monthno,dayno,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )"
        );

        tabSumSqlConf.sumTs3Sql.add("INSERT INTO "+getPdTableName(tbName)+
                "\n(hostname,yearno,dayno,monthno,tstype,ts"+
                "\n,avg_usr,max_usr,avg_sys,max_sys,avg_idl,min_idl,avg_wai,max_wai,sum_hiq,avg_siq    "+
                "\n,max_siq,sum_siq,avg_read,max_read,sum_read,avg_writ,max_writ,sum_writ,avg_recv,max_recv"+
                "\n,sum_recv,avg_send,max_send,sum_send,avg_int,max_int,sum_int,avg_csw,max_csw,sum_csw )   "+
                "\nSELECT hostname,yearno,dayno,monthno,3 tstype,FLOOR(ts/100) ts,avg(avg_usr) avg_usr,max(max_usr) max_usr,avg(avg_sys) avg_sys"+
                "\n,max(max_sys) max_sys,avg(avg_idl) avg_idl,min(min_idl)min_idl,avg(avg_wai) avg_wai,max(max_wai) max_wai,sum(sum_hiq) sum_hiq"+
                "\n,avg(avg_siq) avg_siq,max(max_siq) max_siq,sum(sum_siq) sum_siq,avg(avg_read) "+
                "\navg_read,max(max_read) max_read,sum(sum_read) sum_read,avg(avg_writ) avg_writ,max(max_writ) max_writ,sum(sum_writ) sum_writ"+
                "\n ,avg(avg_recv) avg_recv,max(max_recv)  max_recv,sum(sum_recv) sum_recv,avg(avg_send) avg_send,max(max_send) max_send"+
                "\n,sum(sum_send) sum_send,avg(avg_int) avg_int,max(max_int) max_int,sum(sum_int)           "+
                "\nsum_int,avg(avg_csw) avg_csw,max(max_csw) max_csw,sum(sum_csw) sum_csw     "+
                "\n FROM "+getPdTableName(tbName)+" WHERE dayno=${DAY_NO} AND  tstype=2  "+
                "\n GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100) ");

        tabSumSqlConf.sumTs4Sql.add("INSERT INTO "+getPdTableName(tbName)+
                "\n(hostname,yearno,dayno,monthno,tstype, ts"+
                "\n,avg_usr,max_usr,avg_sys,max_sys,avg_idl,min_idl,avg_wai,max_wai,sum_hiq,avg_siq    "+
                "\n,max_siq,sum_siq,avg_read,max_read,sum_read,avg_writ,max_writ,sum_writ,avg_recv,max_recv,sum_recv,avg_send,max_send"+
                "\n,sum_send,avg_int,max_int,sum_int  ,avg_csw,max_csw,sum_csw )   "+
                "\nSELECT hostname,yearno,dayno,monthno,4 tstype,FLOOR(ts/100) ts,avg(avg_usr) avg_usr,max(max_usr) max_usr,avg(avg_sys) avg_sys"+
                "\n,max(max_sys) max_sys,avg(avg_idl) avg_idl,min(min_idl)min_idl,avg(avg_wai) avg_wai,max(max_wai) max_wai,sum(sum_hiq) sum_hiq"+
                "\n ,avg(avg_siq) avg_siq,max(max_siq) max_siq,sum(sum_siq) sum_siq,avg(avg_read)                   "+
                "\navg_read,max(max_read) max_read,sum(sum_read) sum_read,avg(avg_writ) avg_writ,max(max_writ) max_writ,sum(sum_writ) sum_writ"+
                "\n ,avg(avg_recv) avg_recv,max(max_recv)  max_recv,sum(sum_recv) sum_recv,avg(avg_send) avg_send,max(max_send) max_send"+
                "\n ,sum(sum_send) sum_send,avg(avg_int) avg_int,max(max_int) max_int,sum(sum_int)           "+
                "\nsum_int,avg(avg_csw) avg_csw,max(max_csw) max_csw,sum(sum_csw) sum_csw "+
                "\n FROM "+getPdTableName(tbName)+"\n WHERE dayno=${DAY_NO} AND  tstype=3   GROUP BY hostname,yearno,monthno,dayno,FLOOR(ts/100)    ");

        tabSumSqlConf.groupByFileds="hostname,yearno,monthno,dayno";
    }
}
