package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DBSummary extends HasThread {

	public static class TableAttr
	{
		String tableName;
		String srcTableName;
		LinkedList<TablePart> tableParts = new LinkedList<TablePart>();
		TableAttr()
		{}
		TableAttr(String destTable,String srcTableName)
		{
			this.tableName = destTable ;
			this.srcTableName = srcTableName ;
		}
		TablePart findTP(int partitionNum)
		{
			TablePart tp = null ;
			for(TablePart _tp:tableParts)
			{
				if(_tp.partitionNum==partitionNum)
				{
					tp = _tp ;
					break;
				}
			}
			return tp ;
			
		}
		TablePart updateTpRows(int partitionNum,int rows)
		{
			TablePart tp = null ;
			for(TablePart _tp:tableParts)
			{
				if(_tp.partitionNum==partitionNum)
				{
					tp = _tp ;
					tp.rows = rows ;
					break;
				}
			}
			return tp ;
			
		}
	}
	public static class TablePart
	{
		int partitionNum;
		int rows=0 ;
		public String toString()
		{
			return partitionNum+":"+rows ;
		}
		TablePart(int partitionNum,int rows)
		{
			this.partitionNum = partitionNum ;
			this.rows = rows ;
		}
	}
	static Map<String,TableAttr> SummaryTables = new HashMap<String,TableAttr>();

	private static void calcSummaryData(DataAccess access, String tableName,List<TablePart> updatePartition) throws IOException {
		String pdTableName = getPdTableName(tableName) ;
		TableAttr pd = SummaryTables.get(pdTableName);
		TableSumSqls tsSqls = TableConfig.get(tableName);
		long startTime = System.currentTimeMillis();
		LogUtils.info("beging to sum table " + tableName + " to "+pdTableName);
		TablePart curtp = null;
		try {

			access.getConnection().setAutoCommit(true);
			access.setQueryTimeout(600000);
			
			for (TablePart tp : updatePartition) {
				String dayNo = tp.partitionNum + "";
				
				String monthNo = dayNo.substring(0, 6);
				String delSql = tsSqls.delSql;
				delSql = delSql.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
				delSql = delSql.replaceAll("(?i)\\$\\{MONTH_NO\\}", monthNo);
				LogUtils.info(" exec sql=" + delSql);
				long sTime = System.currentTimeMillis();
				int urows = access.execUpdate(delSql);
				LogUtils.info("execUpdate:" + urows + " "
						+ (System.currentTimeMillis() - sTime) + "ms");
				if (urows < 0)
					throw new IOException("del data failed:" + delSql);
				curtp = tp;
				LogUtils.info(" beging to sum dayNo=" + dayNo);
				{
					List<String> sqlBatchs = new LinkedList<String>(
							tsSqls.sumTs1Sql);
					if (!sqlBatchs.isEmpty()) {
						LogUtils.info(" beging to sum dayNo=" + dayNo+" part1");
						for (String sql : sqlBatchs) {
							sql = sql
									.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
							sql = sql.replaceAll("(?i)\\$\\{MONTH_NO\\}",
									monthNo);
							LogUtils.info(" exec sql=" + sql);
							sTime = System.currentTimeMillis();
							urows = access.execUpdate(sql);
							LogUtils.info("execUpdate:" + urows + " rows "
									+ (System.currentTimeMillis() - sTime)
									+ "ms");
							if (urows < 0)
								throw new IOException("sum data failed:"
										+ sql);
						}
						LogUtils.info(" end to sum dayNo=" + dayNo+" part1");
					}
				}
				{
					List<String> sqlBatchs = new LinkedList<String>(
							tsSqls.sumTs2Sql);
					if (!sqlBatchs.isEmpty()) {
						LogUtils.info(" beging to sum dayNo=" + dayNo+" part2");
						for (String sql : sqlBatchs) {
							sql = sql
									.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
							sql = sql.replaceAll("(?i)\\$\\{MONTH_NO\\}",
									monthNo);
							LogUtils.info(" exec sql=" + sql);
							sTime = System.currentTimeMillis();
							urows = access.execUpdate(sql);
							LogUtils.info("execUpdate:" + urows + " rows "
									+ (System.currentTimeMillis() - sTime)
									+ "ms");
							if (urows < 0)
								throw new IOException("sum data failed:"
										+ sql);
						}
						LogUtils.info(" end to sum dayNo=" + dayNo+" part2");
					}
				}

				{
					List<String> sqlBatchs = new LinkedList<String>(
							tsSqls.sumTs3Sql);

					if (!sqlBatchs.isEmpty()) {
						LogUtils.info(" beging to sum dayNo=" + dayNo+" part3");
						for (String sql : sqlBatchs) {
							sql = sql
									.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
							sql = sql.replaceAll("(?i)\\$\\{MONTH_NO\\}",
									monthNo);
							LogUtils.info(" exec sql=" + sql);
							sTime = System.currentTimeMillis();
							urows = access.execUpdate(sql);
							LogUtils.info("execUpdate:" + urows + " rows "
									+ (System.currentTimeMillis() - sTime)
									+ "ms");
							if (urows < 0)
								throw new IOException("sum data failed:"
										+ sql);
						}
						LogUtils.info(" end to sum dayNo=" + dayNo+" part3");
					}
				}
				{
					List<String> sqlBatchs = new LinkedList<String>(
							tsSqls.sumTs4Sql);

					if (!sqlBatchs.isEmpty()) {
						LogUtils.info(" beging to sum dayNo=" + dayNo+" part4");
						for (String sql : sqlBatchs) {
							sql = sql
									.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
							sql = sql.replaceAll("(?i)\\$\\{MONTH_NO\\}",
									monthNo);
							LogUtils.info(" exec sql=" + sql);
							sTime = System.currentTimeMillis();
							urows = access.execUpdate(sql);
							LogUtils.info("execUpdate:" + urows + " rows "
									+ (System.currentTimeMillis() - sTime)
									+ "ms");
							if (urows < 0)
								throw new IOException("sum data failed:"
										+ sql);
						}
						LogUtils.info(" end to sum dayNo=" + dayNo+" part4");
					}
				}
				{
					String selSql = tsSqls.selSql;
					selSql = selSql.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
					int rows = access.queryForInt(selSql, new Object[0]);
					pd.updateTpRows(tp.partitionNum, rows);
					MonitorConfig.MonitorPO tabMonPo = MonitorConfigZkTracker
							.getMonPo(tableName);
					if (tabMonPo != null) {

						// these deletes are only logged, not executed
						if (tabMonPo.getInterval() > (60 * 1000)) {
							delSql = "delete from `"
									+ getPdTableName(tableName) + "` PARTITION(P" + dayNo
									+ ") where tsType=" + 1 + " ";
							LogUtils.info(" exec sql=" + delSql);
						}

						if (tabMonPo.getInterval() > (5 * 60 * 1000)) {
							delSql = "delete from `"
									+ getPdTableName(tableName) + "` PARTITION(P" + dayNo
									+ ") where tsType=" + 2 + " ";

							LogUtils.info(" exec sql=" + delSql);
						}

						if (tabMonPo.getInterval() > (60 * 60 * 1000)) {
							delSql = "delete from `"
									+ getPdTableName(tableName) + "` PARTITION(P" + dayNo
									+ ") where tsType=" + 3 + " ";

							LogUtils.info(" exec sql=" + delSql);
						}
					}
					LogUtils.info(" end to sum dayNo=" + dayNo);
				}
			}

			LogUtils.info("end to sum table " + tableName + " to "+pdTableName);
			long endTime = System.currentTimeMillis();
			LogUtils.info("sum table " + tableName + " to "+pdTableName+" usetime:"
					+ ((endTime - startTime) / 1000));
		} catch (Throwable e) {
			if(curtp!=null){
				String dayNo = curtp.partitionNum + "";
				String monthNo = dayNo.substring(0, 6);
				String delSql = tsSqls.delSql;
				delSql = delSql.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
				delSql = delSql.replaceAll("(?i)\\$\\{MONTH_NO\\}", monthNo);
				LogUtils.info(" exec sql=" + delSql);
				if(!access.execNoQuerySql(delSql)){

					LogUtils.error("del data failed:" + delSql);
				}
			}
			throw new IOException(e);
		} finally {
			try {
				access.getConnection().setAutoCommit(false);
			} catch (SQLException e) {
			}
		}

	}


	static void configSumTables() {
		setSysStatus();
		setSysDstat();
		setSysDf();
		setSysTopPs();
		setAppState();
		setLbsStatus();
		setAppscore();
		setAppHostscore();
		setHostscore();
		setDockerStat();
		setAppLbsSummary();
		setLbsSummary();
		setSysNetDev();
	}

	public static Map<String,TableSumSqls> TableConfig = new HashMap<String,TableSumSqls>();

	
	
	public static void removeTableSummaryConfig(String tableName,String srcType)
	{
		synchronized (TableConfig) {
			TableSumSqls _tabSumSqlConf = TableConfig.get(tableName);
			if(_tabSumSqlConf!=null&&_tabSumSqlConf.srcType.equals(srcType))
			{
				TableConfig.remove(tableName) ;
			}
		}

	}
	public static boolean existsTable(String tableName,String srcType)
	{
		boolean has = false ;
		tableName = tableName.toLowerCase() ;
		synchronized (TableConfig) {
			TableSumSqls _tabSumSqlConf = TableConfig.get(tableName);
			if(_tabSumSqlConf!=null&&!_tabSumSqlConf.srcType.equals(srcType))
			{
				has = true ;
			}
		}
		return has;
	}
	public static boolean addTableSummaryConfig(String tableName,String createSumSqlPart,String insertIntoPart,String srcSumPart,String destSumPart,String groupPart,String srcType) {
		if(createSumSqlPart.isEmpty()||insertIntoPart.isEmpty()||srcSumPart.isEmpty()||destSumPart.isEmpty())
		{
			return false ;
		}
		
		tableName = tableName.toLowerCase() ;
		LogUtils.info("add table summary config sql:"+tableName);
		TableSumSqls tabSumSqlConf = new TableSumSqls() ;
		synchronized (TableConfig) {
			TableSumSqls _tabSumSqlConf = TableConfig.get(tableName);
			if(_tabSumSqlConf!=null&&!_tabSumSqlConf.srcType.equals(srcType))
			{
				return false;
			}
			tabSumSqlConf.srcType = srcType ;
			TableConfig.put(tableName, tabSumSqlConf) ;
		}

		 tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno" ;
		if(groupPart==null||groupPart.isEmpty())
		{
			groupPart ="" ;
		}else if(!groupPart.isEmpty())
		{
			if(!groupPart.startsWith(","))
			{
				tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno"+","+groupPart.toLowerCase().trim() ;
				groupPart = ","+groupPart.trim() ; 
			}else
			{
				tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno"+groupPart.toLowerCase().trim() ;
			}
		}
		
		
		tabSumSqlConf.tableName = tableName ;
		tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
		tabSumSqlConf.pdCreateSql = tabSumSqlConf.pdCreateSql + "` (`hostname` VARCHAR(64),`yearno` int(11) , `monthno` int(11) , `dayno` int(11) NOT NULL,\n `tstype` INT(11) ,`ts` BIGINT(14) ,"+ createSumSqlPart
				+ "\n ,KEY `"+tableName+"_ts` (`tstype`,`hostname`,`ts`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8  PARTITION BY RANGE  COLUMNS(dayno) ";
		tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
		tabSumSqlConf.delSql = "ALTER TABLE `"+getPdTableName(tableName)+"`  TRUNCATE PARTITION P${DAY_NO}" ;
		String insSqlHeader = "insert into " + getPdTableName(tableName)
		+ "(hostname,yearno,monthno,dayno,tstype,ts\n,"+insertIntoPart+" )\n" ;
		String selTsSqlTerm = "DATE_FORMAT(t.time,'%Y%m%d%H%i')" ;
		
		// tstype=1
		tabSumSqlConf.sumTs1Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,1 tstype,"
				+ selTsSqlTerm+" ts"
				+ "\n"+groupPart+" ," + srcSumPart + "  FROM `"+tableName+"` t WHERE t.dayno=${DAY_NO} "
				+"\n GROUP BY hostname,yearno,monthno,dayno,"
				+ selTsSqlTerm+groupPart);

		// tstype=2	
		selTsSqlTerm = "CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0))" ;
		tabSumSqlConf.sumTs2Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,2 tstype,"
						+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=1 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"
						+ selTsSqlTerm+groupPart);

		// tstype=3	
		selTsSqlTerm = "FLOOR(ts/100)" ;
		tabSumSqlConf.sumTs3Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,3 tstype,"+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=2 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"+ selTsSqlTerm+groupPart);

		// tstype=4	
		selTsSqlTerm = "FLOOR(ts/100)" ;
		tabSumSqlConf.sumTs4Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,4 tstype,"+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=3 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"+ selTsSqlTerm+groupPart);

		
		return true ;

	}


}
