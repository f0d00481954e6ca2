package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.Pair;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DBSummary extends HasThread {
	//日志上报类型，目前支持每月建一个分区月(month)，或者按天建一个分区（day）
	static int partitionType = MetricsConfig.getOutputPartition ("db");
	static int reservedSize = MetricsConfig.getOutputReservedSize ("db");
	boolean stoped = false;
	static DBSummary sumThread = null;
	static LinkedList<Pair<String,Integer>> queueTables = new LinkedList<> ();
	public static Map<String,String> tableMap = new HashMap<> ();// 源表名映射
	public static void activeSumPartiton(DataAccess access,String srcTableName, int partitionNum) throws IOException, ParseException {
		//识别原型
		srcTableName = tableMap.containsKey (srcTableName) ? tableMap.get (srcTableName) : srcTableName;
		if(!TableConfig.containsKey (srcTableName) && !MonitorConfigZkTracker.existsDBSumTable (srcTableName)) {
			return;
		}
		//当原型没有表是，优先查找历史分区，建立历史记录
		if(SummaryTables.isEmpty ()) {
			querySummaryTables (access);
		}	
		if(sumThread==null) {
			sumThread = new DBSummary();
			sumThread.setDaemon (true).setName ("DBSummary").start ();
		}
		synchronized (queueTables) {
			queueTables.push (new Pair<String,Integer> (srcTableName,partitionNum));
		}
	}
	public static void activeSumMonth(DataAccess access,String srcTableName, int yyyyMM) throws IOException {
		//识别原型
		srcTableName = TableConfig.containsKey (srcTableName)? srcTableName:tableMap.get (srcTableName);
		if(!TableConfig.containsKey (srcTableName)) {
			return;
		}

		//当原型没有表是，优先查找历史分区，建立历史记录
		if(SummaryTables.isEmpty ()) {
			querySummaryTables (access);
		}	
	}

	//表结构
	public static class TableAttr {
		String tableName;
		String srcTableName;
		LinkedList<TablePart> tableParts = new LinkedList<> ();
		TableAttr() {
		}
		TableAttr(String destTable,String srcTableName) {
			tableName = destTable;
			this.srcTableName = srcTableName;
		}
		TablePart findTP(int partitionNum) {
			for(TablePart tp:tableParts) {
				if(tp.partitionNum==partitionNum) {
					return tp;
				}
			}
			return null;
		}
		TablePart updateTpRows(int partitionNum,int rows) {
			for(TablePart tp:tableParts) {
				if(tp.partitionNum==partitionNum) {
					tp.rows = rows;
					return tp;
				}
			}
			return null;
		}
	}	
	public static class TablePart {
		int partitionNum;
		int rows = 0;
		public String toString() {
			return new StringBuilder().append(partitionNum).append(":").append(rows).toString();
		}
		TablePart(int partitionNum,int rows){
			this.partitionNum = partitionNum;
			this.rows = rows;
		}
	}	
	long activeTime = System.currentTimeMillis();
	//运行过程
	@Override
	public void run() {
		while(!stoped) {
			long nowTime = System.currentTimeMillis();
			if(nowTime-activeTime>1*60*60*1000) {
				break;
			}
			Pair<String, Integer> pair = null;
			synchronized (queueTables) {
				if(queueTables.size ()>0) {
					pair = queueTables.pollFirst ();
				}
			}
			if(pair==null) {
				ToolUtil.sleep (5000);
				continue;
			}
			activeTime = System.currentTimeMillis();
			summaryPartiton(pair);
		}
		sumThread = null;
		cleanHistoryPartition();
	}
	//清理历史分区
	public void cleanHistoryPartition() {
		int resDays = SysConfig.getPaasLogDBSummaryDays();
		Connection conn = null;
		try {
			conn = DataSourceManager.getConnection(DBWriter.dbKey);
			if (conn == null) {
				throw new IOException("获取数据库连接失败:" + DBWriter.dbKey);
			}
			DataAccess access = DataAccessFactory.getInstance(conn);
			//查询现有历史分区
			String sqlSel = new StringBuilder().append("SELECT t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` FROM  `information_schema`.`PARTITIONS` t  WHERE t.`TABLE_SCHEMA`='").append(DBWriter.databaseName).append("' AND t.`PARTITION_NAME` IS NOT NULL AND t.`TABLE_NAME` LIKE '").append(sumTablePre.replace("_", "\\_")).append("%\\_p_'").append(" group by t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` order by 1,2 ").toString();
			List<Map<String, Object>> existTables = access.queryForList(sqlSel, new Object[0]);
			Calendar calender = Calendar.getInstance();
			calender.setTime(new Date(System.currentTimeMillis()));
			calender.add(Calendar.DATE, -resDays);
			for (Map<String, Object> map : existTables) {
				String TABLE_NAME = map.get("TABLE_NAME").toString().toLowerCase();
				String PARTITION_NAME = map.get("PARTITION_NAME").toString();
				if(!PARTITION_NAME.startsWith("P20")) {
					continue;
				}
				int partitionNum = Convert.toInt(PARTITION_NAME.substring(1));
				int yyyyddmm = Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));
				if(partitionNum<yyyyddmm) {
					String sql = new StringBuilder().append("alter table ").append(TABLE_NAME).append(" drop partition ").append(PARTITION_NAME).toString();
					LogUtils.info(new StringBuilder().append("clean db summary log:").append(sql).toString());
					access.execNoQuerySql(sql);
				}
			}
		} catch(Throwable e) {
			LogUtils.error("cleanHistoryPartition", e);
		}finally {
			DataSourceManager.destroy();
		}
	}
	@Override
	public void stop() {
		stoped = true;
		super.stop ();
	}
	//当原型有表有分区时，优先插入历史数据，做校验未做计算的历史分区
	static Map<String, TableAttr> SummaryTables = new HashMap<> ();
	public static final String sumTablePre = "f_";
	public static final String sumTableSuf = "_pd";
	private static void querySummaryTables(DataAccess access) throws IOException {
		int resize = reservedSize+1;//至少多保存一个
		if(partitionType!=2) {//如果没有按每天分区，至少保存30天
			resize = 30;
		}
		//查询现有历史分区
		String sqlSel = new StringBuilder().append("SELECT t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` FROM  `information_schema`.`PARTITIONS` t  WHERE t.`TABLE_SCHEMA`='").append(DBWriter.databaseName).append("' AND t.`PARTITION_NAME` IS NOT NULL AND t.`TABLE_NAME` LIKE '").append(sumTablePre.replace("_", "\\_")).append("%\\_p_'").append(" group by t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` order by 1,2 ").toString();
		List<Map<String, Object>> existTables = access.queryForList(sqlSel, new Object[0]);
		Calendar calender = Calendar.getInstance();
		calender.setTime(new Date(System.currentTimeMillis()));
		calender.add(Calendar.DATE, -resize);
		if(existTables==null || existTables.isEmpty()) {
			return;
		}
		for (Map<String, Object> map : existTables) {
			String TABLE_NAME = map.get("TABLE_NAME").toString().toLowerCase();
			String PARTITION_NAME = map.get("PARTITION_NAME").toString();
			if(!PARTITION_NAME.startsWith("P20")) {
				continue;
			}
			String srcTable = getSrcTableName(TABLE_NAME);
			if(srcTable==null) {
				continue;
			}
			TableAttr tab = SummaryTables.get(TABLE_NAME);
			if(tab==null) {
				tab = new TableAttr();
				SummaryTables.put(TABLE_NAME, tab);
			}
			tab.srcTableName = srcTable;
			tab.tableName = TABLE_NAME;
			int partitionNum = Convert.toInt(PARTITION_NAME.substring(1));
			int rows = Convert.toInt(map.get("TABLE_ROWS"));
			tab.tableParts.add(new TablePart(partitionNum,rows));
		}
		int yyyyddmm = Convert.toInt(DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis()-resize*24*60*60*1000L-1*24*60*60*1000L)));
		for(String tabName:SummaryTables.keySet()) {
			TableAttr pd = SummaryTables.get(tabName);
			while(pd.tableParts.size()>resize) {
				if(yyyyddmm>pd.tableParts.get (0).partitionNum) {
					pd.tableParts.remove (0);
				}else {
					break;
				}
			}
		}
	}
	//判断分区是否存在
	private static List<TablePart> checkTablePartition(DataAccess access, String srcTableName,Integer partitionNum) throws ParseException, IOException {
		TableAttr pd = SummaryTables.get(getPdTableName (srcTableName));
		if(pd==null) {
			createTable(access,srcTableName,partitionNum);
			pd = SummaryTables.get(getPdTableName (srcTableName));
		}else {
			//目标表已经存在，并不代表插入数据的表中数据全插入了目标表
			checkAddPartition(pd,partitionNum);
		}

		List<TablePart> updatePartition = new ArrayList<> ();
		srcTableName = tableMap.containsKey(srcTableName) ? tableMap.get (srcTableName) : srcTableName;
		List<Map<String, Object> > parList = DBWriter.getTablePartions (srcTableName,partitionNum);
		Map<Integer,Boolean> existDataPart = new HashMap<>();
		for (Map<String, Object> map : parList) {
			String parName = map.get("PARTITION_NAME").toString();
			int parVal = Convert.toInt(parName.substring(1));
			if(partitionType==2) {
				existDataPart.put(parVal,true);
			}
			else {
				Calendar calender = Calendar.getInstance();
				calender.setTime(DateUtils.parse("yyyyMM", parVal+""));
				Calendar ecalender = (Calendar)calender.clone();
				ecalender.add (Calendar.MONTH, 1);
				while(calender.before (ecalender)) {
					int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));
					existDataPart.put(_partitionNum,true);
					calender.add (Calendar.DATE, 1);
				}
			}
		}
		for(TablePart tp:pd.tableParts) {
			if(tp.partitionNum==partitionNum) {//刚刚新插入的数据分区
				continue;
			}
			if(tp.rows==0 && existDataPart.containsKey (tp.partitionNum)){//可能存在没有统计完成的历史数据
				updatePartition.add (tp);
			}
		}
		return updatePartition;
	}
	private static void checkAddPartition(TableAttr pd,Integer partitionNum) throws ParseException, IOException {
		TablePart lastPart = pd.tableParts.getLast ();
		Calendar calender = Calendar.getInstance();
		calender.setTime(DateUtils.parse("yyyyMMdd", lastPart.partitionNum+""));
		Calendar ecalender = (Calendar)calender.clone();
		ecalender.setTime(DateUtils.parse("yyyyMMdd", partitionNum+""));
		List<Pair<String,TablePart>> tableParts = new LinkedList<> ();
		while(calender.before(ecalender)) {
			calender.add (Calendar.DATE, 1);
			int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));
			String alterSql = new StringBuilder().append("ALTER TABLE `").append(pd.tableName).append("` ADD PARTITION (PARTITION P").append(_partitionNum).append(" VALUES LESS THAN(").append(_partitionNum+1).append(") )").toString();
			tableParts.add (new Pair(alterSql,new TablePart(_partitionNum,0)));
		}
		for(Pair<String,TablePart> pair:tableParts) {
			if(!DBWriter.execNoQuerySql (pair.getFirst ())) {
				throw new IOException (new StringBuilder().append("ALTER TABLE failed:").append(pair.getFirst ()).toString());
			}
			pd.tableParts.add(pair.getSecond ());
		}
	}
	public static class TableSumSqls {
		 private static final long serialVersionUID = -8925606028637792562L;
		/**
		 * 业务类型
		 */
		String srcType = "system";
		/**
		 * 表名
		 */
		String tableName;
		String pdCreateSql;
		List<String> sumTs1Sql = new ArrayList<>();
		List<String> sumTs2Sql = new ArrayList<>();
		List<String> sumTs3Sql = new ArrayList<>();
		List<String> sumTs4Sql = new ArrayList<>();
		String selSql;
		String delSql;
		public String groupByFileds = "";

		public Map<String,Object> toMap(){
			Map<String,Object> map = new HashMap<>();
			map.put ("tableName", tableName);
			map.put ("srcType", srcType);
			map.put ("pdCreateSql", pdCreateSql);
			map.put ("selSql", selSql);
			map.put ("delSql", delSql);
			map.put ("groupByFileds", groupByFileds);
			map.put ("sumTs1Sql", sumTs1Sql);
			map.put ("sumTs2Sql", sumTs2Sql);
			map.put ("sumTs3Sql", sumTs3Sql);
			map.put ("sumTs4Sql", sumTs4Sql);
			return map;
		}
		public String getSumSql() {
			if(!sumTs4Sql.isEmpty()) {
				return sumTs4Sql.get (0);
			}
			if(!sumTs3Sql.isEmpty()) {
				return sumTs3Sql.get (0);
			}
			if(!sumTs2Sql.isEmpty()) {
				return sumTs2Sql.get (0);
			}
			if(!sumTs1Sql.isEmpty()) {
				return sumTs1Sql.get (0);
			}
			return "";
		}
	}
	public static String getPdTableName(String srcTableName) {
		return new StringBuilder().append(sumTablePre).append(srcTableName).append(sumTableSuf).toString();
	}
	public static String getSrcTableName(String destTableName) {
		if(destTableName.startsWith (sumTablePre)) {
			destTableName = destTableName.substring (sumTablePre.length());
			if(destTableName.endsWith (sumTableSuf)) {
				return destTableName.substring (0,destTableName.length()-sumTableSuf.length());
			}
		}
		return null;
	}
	public static Map<String,TableSumSqls> TableConfig = new HashMap<>();
	static {
		//加载汇总表配置
		configSumTables();
	}

	private static void createTable(DataAccess access, String srcTableName,Integer partitionNum) throws ParseException, IOException {
		String destTable = getPdTableName (srcTableName);
		TableSumSqls sysstatus = TableConfig.get(srcTableName);
		String pdCreateSql = sysstatus.pdCreateSql;
		TableAttr pd = new TableAttr(destTable,srcTableName);
		if(partitionType==2) {
			pdCreateSql = new StringBuilder().append(pdCreateSql).append("(").toString();
			Calendar calender = Calendar.getInstance();
			calender.setTime(DateUtils.parse("yyyyMMdd", partitionNum+""));
			for(int i=reservedSize-1;i>=0;i--) {
				Calendar _calender = (Calendar)calender.clone();
				_calender.add (Calendar.DATE, -i);
				int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", _calender.getTime()));
				if(i<reservedSize-1) {
					pdCreateSql = new StringBuilder().append(pdCreateSql).append(",").toString();
				}
				pdCreateSql = new StringBuilder().append(pdCreateSql).append("PARTITION P").append(_partitionNum).append(" VALUES LESS THAN (").append(_partitionNum+1).append(")").toString();
				pd.tableParts.add(new TablePart(_partitionNum,0));
			}
			pdCreateSql = new StringBuilder().append(pdCreateSql).append(")").toString();
		}
		else {
			pdCreateSql = new StringBuilder().append(pdCreateSql).append("(").toString();
			Calendar calender = Calendar.getInstance();
			calender.setTime(DateUtils.parse("yyyyMM", partitionNum+""));
			int parCount = 0;
			for(int i=reservedSize-1;i>=0;i--) {
				Calendar scalender = (Calendar)calender.clone();
				scalender.add (Calendar.MONTH, -i);

				Calendar ecalender = (Calendar)calender.clone();
				ecalender.add (Calendar.MONTH, -i+1);//当月
				while(scalender.before (ecalender)) {
					int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", scalender.getTime()));
					if(parCount>0) {
						pdCreateSql = new StringBuilder().append(pdCreateSql).append(",").toString();
					}
					parCount+=1;
					pdCreateSql = new StringBuilder().append(pdCreateSql).append("PARTITION P").append(_partitionNum).append(" VALUES LESS THAN (").append(_partitionNum+1).append(")").toString();
					pd.tableParts.add(new TablePart(_partitionNum,0));
					scalender.add (Calendar.DATE, 1);
				}
			}
			pdCreateSql = new StringBuilder().append(pdCreateSql).append(")").toString();
		}
		if(!DBWriter.execNoQuerySql (pdCreateSql)) {
			throw new IOException (new StringBuilder().append("create table failed:").append(pdCreateSql).toString());
		}
		SummaryTables.put(destTable, pd);
	}
	//按分区进行查询、计算、保存
	public static void summaryPartiton(Pair<String, Integer> pair) {
		Connection conn = null;
		boolean error = false;
		try {
			conn = DataSourceManager.getConnection(DBWriter.dbKey);
			if (conn == null) {
				throw new IOException("获取数据库连接失败:" + DBWriter.dbKey);
			}
			int partitionNum = pair.getSecond ();
			String srcTableName = pair.getFirst();
			Date tm = new Date(System.currentTimeMillis()-30*1000);
			int dayno = Convert.toInt(DateUtils.format("yyyyMMdd", tm));
			if(dayno<partitionNum) {
				LogUtils.warn (new StringBuilder().append("srcTableName=").append(srcTableName).append(" nowday=").append(dayno).append(" partition=").append(partitionNum).toString ());
				synchronized (queueTables) {//放回队列，稍后再处理
					queueTables.push (pair);
				}
				ToolUtil.sleep (60*1000);
				return;
			}
			DataAccess access = DataAccessFactory.getInstance(conn);
			List<TablePart> updatePartition = checkTablePartition(access,srcTableName,partitionNum);
			if(!updatePartition.isEmpty()) {
				calcSummaryData(access,pair.getFirst (),updatePartition);
			}
		} catch(Throwable e) {
			error = true;
			synchronized (queueTables) {
				queueTables.push (pair);
			}
			LogUtils.error(new StringBuilder().append("summaryPartiton ").append(pair).toString(), e);
			configSumTables();//出错后重新加载配置
		}finally {
			DataSourceManager.destroy();
			if(error){
				int tabls = queueTables.size ();
				if(tabls<=1){
					ToolUtil.sleep (60*1000);
				}else {
					ToolUtil.sleep (60*1000/tabls);
				}
			}
		}
	}
}
