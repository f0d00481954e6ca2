/*
 * Summarises raw metric tables in MySQL into day-partitioned summary tables named f_<table>_pd,
 * each holding rows at four levels, tstype 1 to 4, from finest to coarsest time bucket. Callers
 * pass a source table and partition number to activeSumPartiton, which loads the known summary
 * partitions from information_schema once, starts a single daemon worker if none runs, and queues
 * the request. The worker polls the shared queue and makes sure the summary table and its daily
 * partitions exist. It then picks summary days that still have zero rows while the raw table has
 * data for them, and for each day it truncates the partition and runs the tier statements in
 * order; for most tables each tier reads the rows the previous tier wrote. The SQL for each table
 * lives in TableConfig, filled at class load by the static builder methods and at run time by
 * addTableSummaryConfig, and the worker exits after an idle hour and then drops summary partitions
 * older than the configured retention.
 */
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
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import java.sql.SQLException;

/** 负责将生产数据表运行一些sql进行数据的汇总计算 */
public class DBSummary extends HasThread {
	//日志上报类型，目前支持每月建一个分区月(month)，或者按天建一个分区（day）
	static int partitionType = MetricsConfig.getOutputPartition ("db");
	/**
	 * Number of days (daily mode) or months (other modes) of partitions that createTable builds
	 * for a new summary table; in daily mode querySummaryTables keeps reservedSize+1 parts in
	 * memory.
	 */
	static int reservedSize = MetricsConfig.getOutputReservedSize ("db");
	/**
	 * Set by stop(); run() checks it before each poll.
	 */
	boolean stoped = false;
	/**
	 * The single worker thread, or null when none runs; run() resets it to null on exit so the
	 * next activation starts a new one.
	 */
	static DBSummary sumThread = null;
	/**
	 * Pending requests as (configuration key, partition number); the LinkedList is used as a deque
	 * and every access synchronizes on the list itself.
	 */
	static LinkedList<Pair<String,Integer>> queueTables = new LinkedList<> ();
	/**
	 * Filled in both directions by setAppscore, setAppHostscore, setHostscore and setDockerStat:
	 * the raw-name direction resolves activations to configuration keys, the key direction finds
	 * the raw table whose partitions are checked.
	 */
	public static Map<String,String> tableMap = new HashMap<> ();// 源表名映射
	/**
	 * Entry point for a new source partition. It maps the name through tableMap, returns silently
	 * unless TableConfig or MonitorConfigZkTracker.existsDBSumTable knows it, loads SummaryTables
	 * on first use, makes sure a worker thread is running and queues the request. A raw name such
	 * as elasticappscore becomes its configuration key appscore; names without a tableMap entry
	 * pass unchanged. An IOException from querySummaryTables reaches the caller, and the request
	 * is then not queued.
	 */
	public static void activeSumPartiton(DataAccess access,String srcTableName, int partitionNum) throws IOException, ParseException {
		//识别原型
		srcTableName = tableMap.containsKey (srcTableName) ? tableMap.get (srcTableName) : srcTableName;
		// The request is dropped only when both lookups fail; either source of configuration is
		// enough to queue it.
		if(!TableConfig.containsKey (srcTableName) && !MonitorConfigZkTracker.existsDBSumTable (srcTableName)) {
			return;
		}
		//当原型没有表是，优先查找历史分区，建立历史记录
		if(SummaryTables.isEmpty ()) {
			// While SummaryTables stays empty, because no summary partitions were found yet, every
			// call repeats the information_schema query; once createTable or the query has added
			// an entry it is skipped.
			querySummaryTables (access);
		}	
		// The worker is created lazily; setDaemon and setName return the thread, so the calls
		// chain before start().
		if(sumThread==null) {
			sumThread = new DBSummary();
			sumThread.setDaemon (true).setName ("DBSummary").start ();
		}
		// push adds at the head and run() polls from the head, so the newest activation is served
		// first, while requests put back by summaryPartiton go to the tail with addLast.
		synchronized (queueTables) {
			queueTables.push (new Pair<String,Integer> (srcTableName,partitionNum));
		}
	}
	/**
	 * Resolves the name the other way round from activeSumPartiton: a TableConfig key is kept,
	 * anything else is looked up in tableMap, and the call ends unless the result is a TableConfig
	 * key. Its only further effect is loading SummaryTables on first use; it queues no request and
	 * starts no thread, and yyyyMM is not read.
	 */
	public static void activeSumMonth(DataAccess access,String srcTableName, int yyyyMM) throws IOException {
		//识别原型
		srcTableName = TableConfig.containsKey (srcTableName)? srcTableName:tableMap.get (srcTableName);
		// tableMap.get returns null for an unknown name and HashMap.containsKey(null) is false
		// here, so unknown names return at this point.
		if(!TableConfig.containsKey (srcTableName)) {
			return;
		}

		//当原型没有表是，优先查找历史分区，建立历史记录
		if(SummaryTables.isEmpty ()) {
			// Same lazy load as in activeSumPartiton, filling the map the worker thread reads.
			querySummaryTables (access);
		}	
	}

	//表结构
	public static class TableAttr {
		/**
		 * Summary table name as built by getPdTableName, also this entry's key in SummaryTables.
		 */
		String tableName;
		/**
		 * Configuration key the summary table derives from, as returned by getSrcTableName.
		 */
		String srcTableName;
		/**
		 * One TablePart per daily partition, kept in ascending day order: querySummaryTables reads
		 * them sorted by partition name, and createTable and checkAddPartition append later days.
		 * checkAddPartition takes getLast as the newest day and the trim loop in
		 * querySummaryTables removes index 0 as the oldest, so both depend on this order.
		 */
		LinkedList<TablePart> tableParts = new LinkedList<> ();
		/**
		 * Used by querySummaryTables, which sets both names right after creating the object.
		 */
		TableAttr() {
		}
		TableAttr(String destTable,String srcTableName) {
			tableName = destTable;
			this.srcTableName = srcTableName;
		}
		/**
		 * Linear search by day number; returns the first match, or null when the day is not
		 * tracked.
		 */
		TablePart findTP(int partitionNum) {
			for(TablePart tp:tableParts) {
				if(tp.partitionNum==partitionNum) {
					return tp;
				}
			}
			return null;
		}
		/**
		 * Stores the row count measured after a summary run; a nonzero count keeps
		 * checkTablePartition from selecting the day again. Returns null and changes nothing when
		 * the day is not tracked.
		 */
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
	/**
	 * In-memory record of one summary partition: its day number (the partition name without the
	 * leading P) and the row count last known for it, where 0 marks a day still to be summarised.
	 */
	public static class TablePart {
		int partitionNum;
		/**
		 * Set from information_schema TABLE_ROWS at load time and from selSql after each summary
		 * run.
		 */
		int rows = 0;
		/**
		 * Renders as partitionNum:rows; a part numbered 5 with 12 rows prints 5:12.
		 */
		public String toString() {
			return new StringBuilder().append(partitionNum).append(":").append(rows).toString();
		}
		TablePart(int partitionNum,int rows){
			this.partitionNum = partitionNum;
			this.rows = rows;
		}
	}	
	/**
	 * Time of the last dequeued request, set at construction and again for each polled item; run()
	 * ends when more than an hour passes without one.
	 */
	long activeTime = System.currentTimeMillis();
	//运行过程
	@Override
	public void run() {
		// Besides the flag, the loop also ends on the idle limit below.
		while(!stoped) {
			long nowTime = System.currentTimeMillis();
			// 1*60*60*1000 = 3,600,000 ms, one hour; time spent sleeping on an empty queue or on
			// back-off counts toward it.
			if(nowTime-activeTime>1*60*60*1000) {
				break;
			}
			Pair<String, Integer> pair = null;
			// The queue is shared with callers of activeSumPartiton and with summaryPartiton,
			// which re-adds failed or deferred items, so the poll locks on queueTables.
			synchronized (queueTables) {
				if(queueTables.size ()>0) {
					pair = queueTables.pollFirst ();
				}
			}
			// An empty queue makes the worker sleep 5 s before looking again.
			if(pair==null) {
				ToolUtil.sleep (5000);
				continue;
			}
			// Reset before the work, so a request counts as activity even if summarising it fails.
			activeTime = System.currentTimeMillis();
			summaryPartiton(pair);
		}
		// Cleared before the cleanup, so an activation arriving during cleanHistoryPartition
		// starts a new worker rather than queuing to this ending one.
		sumThread = null;
		// Retention cleanup runs once each time the loop ends, whether by the idle limit or by the
		// stop flag.
		cleanHistoryPartition();
	}
	//清理历史分区
	public void cleanHistoryPartition() {
		// Retention in days from SysConfig; partitions whose day number is below today minus this
		// many days are dropped. With 7, every partition for a day more than 7 days back goes.
		int resDays = SysConfig.getPaasLogDBSummaryDays();
		Connection conn = null;
		try {
			// Uses its own connection from DataSourceManager under DBWriter.dbKey; a null
			// connection is turned into an IOException so the catch block logs it.
			conn = DataSourceManager.getConnection(DBWriter.dbKey);
			if (conn == null) {
				throw new IOException("获取数据库连接失败:" + DBWriter.dbKey);
			}
			DataAccess access = DataAccessFactory.getInstance(conn);
			//查询现有历史分区
			String sqlSel = new StringBuilder().append("SELECT t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` FROM  `information_schema`.`PARTITIONS` t  WHERE t.`TABLE_SCHEMA`='").append(DBWriter.databaseName).append("' AND t.`PARTITION_NAME` IS NOT NULL AND t.`TABLE_NAME` LIKE '").append(sumTablePre.replace("_", "\\_")).append("%\\_p_'").append(" group by t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` order by 1,2 ").toString();
			// Lists partitions of every table in DBWriter.databaseName whose name matches LIKE
			// 'f\_%\_p_': the prefix underscore is escaped to be literal, % matches the source
			// name, and \_p_ matches a literal _p plus one more character, so f_sysstatus_pd
			// matches. Rows come sorted by table name and then partition name.
			List<Map<String, Object>> existTables = access.queryForList(sqlSel, new Object[0]);
			Calendar calender = Calendar.getInstance();
			calender.setTime(new Date(System.currentTimeMillis()));
			// Cutoff = now minus resDays days; it is formatted as yyyyMMdd below and compared
			// numerically with each partition number.
			calender.add(Calendar.DATE, -resDays);
			for (Map<String, Object> map : existTables) {
				String TABLE_NAME = map.get("TABLE_NAME").toString().toLowerCase();
				String PARTITION_NAME = map.get("PARTITION_NAME").toString();
				// Only names starting with P20 are read as P followed by an eight-digit day; any
				// other partition is skipped.
				if(!PARTITION_NAME.startsWith("P20")) {
					continue;
				}
				// substring(1) strips the leading P, leaving the day number as an int.
				int partitionNum = Convert.toInt(PARTITION_NAME.substring(1));
				// Built from the same calendar value on every row, so the cutoff is the same for
				// all partitions.
				int yyyyddmm = Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));
				// yyyyMMdd numbers order like the days they name, so less-than here means an older
				// day.
				if(partitionNum<yyyyddmm) {
					// Drops the partition and its rows from the database; any TablePart for that
					// day in SummaryTables stays in memory.
					String sql = new StringBuilder().append("alter table ").append(TABLE_NAME).append(" drop partition ").append(PARTITION_NAME).toString();
					LogUtils.info(new StringBuilder().append("clean db summary log:").append(sql).toString());
					access.execNoQuerySql(sql);
				}
			}
		} catch(Throwable e) {
			// Any failure, including a failed drop, ends the loop and is only logged; the worker
			// has already stopped serving requests at this point.
			LogUtils.error("cleanHistoryPartition", e);
		}finally {
			// Runs on success and failure alike, after all drops.
			DataSourceManager.destroy();
		}
	}
	@Override
	public void stop() {
		// The flag is set first so the run loop ends at its next check, then the base class stop
		// runs.
		stoped = true;
		super.stop ();
	}
	//当原型有表有分区时，优先插入历史数据，做校验未做计算的历史分区
	static Map<String, TableAttr> SummaryTables = new HashMap<> ();
	/**
	 * Prefix and suffix wrap a source name into a summary table name; getSrcTableName undoes the
	 * wrapping and the partition queries match on the prefix.
	 */
	public static final String sumTablePre = "f_";
	/**
	 * The trailing \_p_ of the LIKE pattern matches this suffix.
	 */
	public static final String sumTableSuf = "_pd";
	/**
	 * Rebuilds SummaryTables from the summary partitions already in the database, so that a
	 * restarted process knows which days exist and which still have zero rows. Afterwards each
	 * table's list is trimmed in memory to about resize parts.
	 */
	private static void querySummaryTables(DataAccess access) throws IOException {
		// reservedSize+1 keeps one day more than createTable pre-builds; with reservedSize 7 that
		// is 8.
		int resize = reservedSize+1;//至少多保存一个
		// partitionType 2 is the mode in which raw partitions are whole days (see
		// checkTablePartition); in any other mode 30 replaces the value above.
		if(partitionType!=2) {//如果没有按每天分区，至少保存30天
			resize = 30;
		}
		//查询现有历史分区
		String sqlSel = new StringBuilder().append("SELECT t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` FROM  `information_schema`.`PARTITIONS` t  WHERE t.`TABLE_SCHEMA`='").append(DBWriter.databaseName).append("' AND t.`PARTITION_NAME` IS NOT NULL AND t.`TABLE_NAME` LIKE '").append(sumTablePre.replace("_", "\\_")).append("%\\_p_'").append(" group by t.`TABLE_NAME`,t.`PARTITION_NAME`,t.`TABLE_ROWS` order by 1,2 ").toString();
		// Same partition listing as cleanHistoryPartition. ORDER BY 1,2 sorts by table and then by
		// partition name, and since the names are P plus eight digits, string order equals day
		// order, which gives tableParts its ascending order.
		List<Map<String, Object>> existTables = access.queryForList(sqlSel, new Object[0]);
		Calendar calender = Calendar.getInstance();
		calender.setTime(new Date(System.currentTimeMillis()));
		calender.add(Calendar.DATE, -resize);
		// With no summary partitions at all, SummaryTables stays empty and the next activation
		// queries again.
		if(existTables==null || existTables.isEmpty()) {
			return;
		}
		for (Map<String, Object> map : existTables) {
			String TABLE_NAME = map.get("TABLE_NAME").toString().toLowerCase();
			String PARTITION_NAME = map.get("PARTITION_NAME").toString();
			// Same P20 filter as cleanHistoryPartition.
			if(!PARTITION_NAME.startsWith("P20")) {
				continue;
			}
			// A name lacking the f_ prefix or the _pd suffix gives null and is ignored; the LIKE
			// pattern allows any last character, so a name ending in _p plus some other character
			// lands here.
			String srcTable = getSrcTableName(TABLE_NAME);
			if(srcTable==null) {
				continue;
			}
			// The entry is created on the first partition of each table; later rows of the same
			// table append to it.
			TableAttr tab = SummaryTables.get(TABLE_NAME);
			if(tab==null) {
				tab = new TableAttr();
				SummaryTables.put(TABLE_NAME, tab);
			}
			tab.srcTableName = srcTable;
			tab.tableName = TABLE_NAME;
			// Partition number from the name: P followed by a day gives that day as an int.
			int partitionNum = Convert.toInt(PARTITION_NAME.substring(1));
			// TABLE_ROWS is the row statistic from information_schema; checkTablePartition only
			// cares whether it is 0.
			int rows = Convert.toInt(map.get("TABLE_ROWS"));
			tab.tableParts.add(new TablePart(partitionNum,rows));
		}
		// Cutoff day = now minus (resize + 1) days as yyyyMMdd; with resize 30 that is 31 days
		// back. 24*60*60*1000L is one day in ms, and the L keeps the product in long.
		int yyyyddmm = Convert.toInt(DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis()-resize*24*60*60*1000L-1*24*60*60*1000L)));
		for(String tabName:SummaryTables.keySet()) {
			TableAttr pd = SummaryTables.get(tabName);
			// Removes the oldest parts from memory only, never from the database, while the list
			// is longer than resize and its first part is older than the cutoff; it stops at the
			// first part that is not older, so at least resize parts remain.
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
		// srcTableName here is the configuration key, such as appscore, so the summary table
		// looked up is f_appscore_pd. A missing entry means the table must be created with its
		// initial partitions; an existing one only needs partitions up to the requested day or
		// month added by checkAddPartition.
		TableAttr pd = SummaryTables.get(getPdTableName (srcTableName));
		if(pd==null) {
			// createTable builds the table with partitions for reservedSize days or months ending
			// at partitionNum and registers it in SummaryTables, hence the second lookup.
			createTable(access,srcTableName,partitionNum);
			pd = SummaryTables.get(getPdTableName (srcTableName));
		}else {
			//目标表已经存在，并不代表插入数据的表中数据全插入了目标表
			checkAddPartition(pd,partitionNum);
		}

		// Collects summary days that still need computing; the caller gets an empty list when none
		// do.
		List<TablePart> updatePartition = new ArrayList<> ();
		// Reverse mapping to the raw table for the partition lookup: appscore maps back to
		// elasticappscore and hostscore to elastichostscore, while names without a tableMap entry
		// stay as they are.
		srcTableName = tableMap.containsKey(srcTableName) ? tableMap.get (srcTableName) : srcTableName;
		// Partitions of the raw table, as rows with a PARTITION_NAME column, returned by
		// DBWriter.getTablePartions for this table and partition number.
		List<Map<String, Object> > parList = DBWriter.getTablePartions (srcTableName,partitionNum);
		// Set of day numbers (yyyyMMdd) for which the raw table has a partition.
		Map<Integer,Boolean> existDataPart = new HashMap<>();
		for (Map<String, Object> map : parList) {
			String parName = map.get("PARTITION_NAME").toString();
			int parVal = Convert.toInt(parName.substring(1));
			// Daily mode: each raw partition name is P plus the day, which is used as is.
			if(partitionType==2) {
				existDataPart.put(parVal,true);
			}
			else {
				// Other modes: the raw name is P plus yyyyMM and every day of that month is
				// marked; for a 30-day month the loop adds 30 day numbers and stops when the
				// calendar reaches the first day of the next month.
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
		// Scans every tracked summary day, not only the requested one, so days missed earlier are
		// picked up here.
		for(TablePart tp:pd.tableParts) {
			// The requested day is left out; it becomes eligible when a later activation names a
			// different partition while its row count is still 0.
			if(tp.partitionNum==partitionNum) {//刚刚新插入的数据分区
				continue;
			}
			// A day already computed to a nonzero row count is never selected again; a day with no
			// raw partition is skipped even at zero rows.
			if(tp.rows==0 && existDataPart.containsKey (tp.partitionNum)){//可能存在没有统计完成的历史数据
				updatePartition.add (tp);
			}
		}
		return updatePartition;
	}
	/**
	 * Extends the summary table day by day from its newest tracked partition up to an end day: the
	 * requested day in daily mode, otherwise the last day of the requested month. Each new
	 * partition is tracked with rows 0 so checkTablePartition can select it. pd.tableParts must
	 * not be empty, because LinkedList.getLast throws NoSuchElementException on an empty list.
	 */
	private static void checkAddPartition(TableAttr pd,Integer partitionNum) throws ParseException, IOException {
		TablePart lastPart = pd.tableParts.getLast ();
		Calendar calender = Calendar.getInstance();
		// The newest tracked day is the starting point; if it is already on or after the end day,
		// nothing is added.
		calender.setTime(DateUtils.parse("yyyyMMdd", lastPart.partitionNum+""));
		Calendar ecalender = (Calendar)calender.clone();
		if(partitionType==2) {
			ecalender.setTime(DateUtils.parse("yyyyMMdd", partitionNum+""));
		}else {
			// yyyyMM parses to the first day of the month; plus one month and minus one day gives
			// the month's last day, e.g. day 31 for a 31-day month.
			ecalender.setTime(DateUtils.parse("yyyyMM", partitionNum+""));
			ecalender.add (Calendar.MONTH, 1);
			ecalender.add (Calendar.DATE, -1);
		}
		List<Pair<String,TablePart>> tableParts = new LinkedList<> ();
		// The day is advanced before the statement is built, so the start day is never added twice
		// and the end day is included.
		while(calender.before(ecalender)) {
			calender.add (Calendar.DATE, 1);
			int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));
			// With RANGE COLUMNS(dayno), VALUES LESS THAN day+1 makes each partition hold the
			// values just above the previous bound up to this day. The bound is a plain integer,
			// so a month's last day gets bound day+1 even though that is no calendar date, and the
			// next month's first day falls into the following partition. Days come in ascending
			// order, as range partitions added at the top must.
			String alterSql = new StringBuilder().append("ALTER TABLE `").append(pd.tableName).append("` ADD PARTITION (PARTITION P").append(_partitionNum).append(" VALUES LESS THAN(").append(_partitionNum+1).append(") )").toString();
			// All statements are built before any of them runs.
			tableParts.add (new Pair(alterSql,new TablePart(_partitionNum,0)));
		}
		for(Pair<String,TablePart> pair:tableParts) {
			// Runs them in order and records each part only after its ALTER succeeds; the first
			// failure throws and stops the rest, leaving the days already added both in the
			// database and in tableParts.
			if(!DBWriter.execNoQuerySql (pair.getFirst ())) {
				throw new IOException (new StringBuilder().append("ALTER TABLE failed:").append(pair.getFirst ()).toString());
			}
			pd.tableParts.add(pair.getSecond ());
		}
	}
	/**
	 * SQL set for one source table: the DDL head of the summary table, a row count query, a
	 * truncate statement and four statement lists for tstype 1 to 4. Statements carry ${DAY_NO}
	 * and ${MONTH_NO} placeholders that calcSummaryData fills for each day.
	 */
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
		/**
		 * CREATE TABLE text ending at PARTITION BY RANGE COLUMNS(dayno); createTable appends the
		 * parenthesised partition list.
		 */
		String pdCreateSql;
		/**
		 * The four tier lists run in order 1 to 4 for each day; in most tables a tier selects rows
		 * the earlier tier just wrote, so that order must be kept.
		 */
		List<String> sumTs1Sql = new ArrayList<>();
		List<String> sumTs2Sql = new ArrayList<>();
		List<String> sumTs3Sql = new ArrayList<>();
		List<String> sumTs4Sql = new ArrayList<>();
		/**
		 * Counts the rows of one summary partition; the result becomes TablePart.rows.
		 */
		String selSql;
		/**
		 * Empties one summary partition before it is recomputed, and again when a run fails.
		 */
		String delSql;
		/**
		 * Comma list of grouping columns, exposed through toMap; nothing else in this class reads
		 * it.
		 */
		public String groupByFileds = "";

		/**
		 * Exposes every field by name; the four lists go in as the same list objects the fields
		 * hold.
		 */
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
		/**
		 * Returns the first statement of the coarsest non-empty tier, checking 4 down to 1, or an
		 * empty string when all are empty; for lbsstatus, which has only tier 1, that is its
		 * single insert.
		 */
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
	/**
	 * Summary table name for a source: sysstatus becomes f_sysstatus_pd.
	 */
	public static String getPdTableName(String srcTableName) {
		return new StringBuilder().append(sumTablePre).append(srcTableName).append(sumTableSuf).toString();
	}
	/**
	 * Inverse of getPdTableName: f_sysstatus_pd gives sysstatus, while a name lacking the prefix,
	 * or one like f_sysstatus lacking the suffix, gives null.
	 */
	public static String getSrcTableName(String destTableName) {
		if(destTableName.startsWith (sumTablePre)) {
			destTableName = destTableName.substring (sumTablePre.length());
			if(destTableName.endsWith (sumTableSuf)) {
				return destTableName.substring (0,destTableName.length()-sumTableSuf.length());
			}
		}
		return null;
	}
	/** 表名对应的汇总SQL配置 */
	public static Map<String,TableSumSqls> TableConfig = new HashMap<>();
	static {
		//加载汇总表配置
		configSumTables();
	}

	/**
	 * Creates a summary table with its first partitions and registers it in SummaryTables.
	 * srcTableName must be a TableConfig key; otherwise the lookup below returns null and reading
	 * pdCreateSql throws NullPointerException.
	 */
	private static void createTable(DataAccess access, String srcTableName,Integer partitionNum) throws ParseException, IOException {
		String destTable = getPdTableName (srcTableName);
		TableSumSqls sysstatus = TableConfig.get(srcTableName);
		String pdCreateSql = sysstatus.pdCreateSql;
		TableAttr pd = new TableAttr(destTable,srcTableName);
		// Daily mode: reservedSize partitions, one per day, ending at partitionNum. With
		// reservedSize 3 and day D the list is D-2, D-1 and D, each bounded by its own day number
		// plus one.
		if(partitionType==2) {
			pdCreateSql = new StringBuilder().append(pdCreateSql).append("(").toString();
			Calendar calender = Calendar.getInstance();
			calender.setTime(DateUtils.parse("yyyyMMdd", partitionNum+""));
			// Counting i down from reservedSize-1 to 0 emits the days oldest first, the ascending
			// order range partitions need.
			for(int i=reservedSize-1;i>=0;i--) {
				Calendar _calender = (Calendar)calender.clone();
				_calender.add (Calendar.DATE, -i);
				int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", _calender.getTime()));
				// A comma goes before every partition except the first, which is the one with i =
				// reservedSize-1.
				if(i<reservedSize-1) {
					pdCreateSql = new StringBuilder().append(pdCreateSql).append(",").toString();
				}
				pdCreateSql = new StringBuilder().append(pdCreateSql).append("PARTITION P").append(_partitionNum).append(" VALUES LESS THAN (").append(_partitionNum+1).append(")").toString();
				// Each day is tracked with rows 0, so it becomes eligible for summary once the raw
				// table has data for it.
				pd.tableParts.add(new TablePart(_partitionNum,0));
			}
			pdCreateSql = new StringBuilder().append(pdCreateSql).append(")").toString();
		}
		else {
			pdCreateSql = new StringBuilder().append(pdCreateSql).append("(").toString();
			Calendar calender = Calendar.getInstance();
			// Other modes: partitionNum is yyyyMM, and one partition per day is built for
			// reservedSize months ending with that month; with reservedSize 2 that is every day of
			// the previous month and of the given month.
			calender.setTime(DateUtils.parse("yyyyMM", partitionNum+""));
			int parCount = 0;
			// scalender starts on the first day of the month i months back and ecalender one month
			// later; the inner loop walks the days in between.
			for(int i=reservedSize-1;i>=0;i--) {
				Calendar scalender = (Calendar)calender.clone();
				scalender.add (Calendar.MONTH, -i);

				Calendar ecalender = (Calendar)calender.clone();
				ecalender.add (Calendar.MONTH, -i+1);//当月
				while(scalender.before (ecalender)) {
					int _partitionNum = Convert.toInt(DateUtils.format("yyyyMMdd", scalender.getTime()));
					// parCount counts partitions across all months, so the comma rule also holds
					// at month boundaries.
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
		// The table is registered only after the CREATE succeeds; on failure the IOException
		// reaches summaryPartiton, which puts the request back in the queue.
		if(!DBWriter.execNoQuerySql (pdCreateSql)) {
			throw new IOException (new StringBuilder().append("create table failed:").append(pdCreateSql).toString());
		}
		SummaryTables.put(destTable, pd);
	}
	//按分区进行查询、计算、保存
	public static void summaryPartiton(Pair<String, Integer> pair) {
		// Handles one queued (configuration key, partition) request on its own connection; every
		// failure is caught here, so the worker loop never sees an exception.
		Connection conn = null;
		boolean error = false;
		try {
			conn = DataSourceManager.getConnection(DBWriter.dbKey);
			if (conn == null) {
				throw new IOException("获取数据库连接失败:" + DBWriter.dbKey);
			}
			int partitionNum = pair.getSecond ();
			String srcTableName = pair.getFirst();
			// Today's day number taken 30 s back, so within the first 30 s after midnight a
			// partition for the new day still counts as in the future.
			Date tm = new Date(System.currentTimeMillis()-30*1000);
			int dayno = Convert.toInt(DateUtils.format("yyyyMMdd", tm));
			// A partition number above today is not summarised yet: the request goes to the tail
			// of the queue and the worker sleeps one minute before returning.
			if(dayno<partitionNum) {
				LogUtils.warn (new StringBuilder().append("srcTableName=").append(srcTableName).append(" nowday=").append(dayno).append(" partition=").append(partitionNum).toString ());
				synchronized (queueTables) {//放回队列，稍后再处理
					queueTables.addLast (pair);
				}
				// The sleep holds up the single worker, so every other queued request waits with
				// it.
				ToolUtil.sleep (60*1000);
				return;
			}
			DataAccess access = DataAccessFactory.getInstance(conn);
			// Ensures the table and partitions exist and returns the zero-row days that have raw
			// data; the requested day is never among them.
			List<TablePart> updatePartition = checkTablePartition(access,srcTableName,partitionNum);
			// With nothing to compute the request ends without touching summary data.
			if(!updatePartition.isEmpty()) {
				// pair.getFirst() is the configuration key, which calcSummaryData uses both for
				// TableConfig and for the summary table name.
				calcSummaryData(access,pair.getFirst (),updatePartition);
			}
		} catch(Throwable e) {
			// Any failure puts the request back at the tail of the queue, with no limit on how
			// often it is retried.
			error = true;
			synchronized (queueTables) {
				queueTables.addLast (pair);
			}
			LogUtils.error(new StringBuilder().append("summaryPartiton ").append(pair).toString(), e);
			// Each builder puts a new TableSumSqls under its key, so the retry uses freshly built
			// SQL for the built-in tables; entries added by addTableSummaryConfig under other
			// names remain.
			configSumTables();//出错后重新加载配置
		}finally {
			// Called on every path, after the work and before any back-off sleep.
			DataSourceManager.destroy();
			if(error){
				// Back-off after a failure divides one minute by the queue length: 0 or 1 entries
				// sleep 60 s, while 4 entries sleep 60000/4 = 15000 ms.
				int tabls = queueTables.size ();
				if(tabls<=1){
					ToolUtil.sleep (60*1000);
				}else {
					ToolUtil.sleep (60*1000/tabls);
				}
			}
		}
	}


	/**
	 * Recomputes the given summary days of one table: for each day it truncates the partition,
	 * runs tiers 1 to 4 and stores the resulting row count in the TablePart. tableName is the
	 * configuration key; pd must be in SummaryTables and tsSqls in TableConfig for the steps below
	 * to run.
	 */
	private static void calcSummaryData(DataAccess access, String tableName,List<TablePart> updatePartition) throws IOException {
		String pdTableName = getPdTableName(tableName) ;
		TableAttr pd = SummaryTables.get(pdTableName);
		TableSumSqls tsSqls = TableConfig.get(tableName);
		long startTime = System.currentTimeMillis();
		LogUtils.info("beging to sum table " + tableName + " to "+pdTableName);
		TablePart curtp = null;
		try {

			// With autocommit on each statement commits on its own, so a finished tier stays even
			// if a later one fails; the catch block removes such rows by truncating again.
			access.getConnection().setAutoCommit(true);
			// Long timeout for the heavy INSERT ... SELECT statements; the value goes to
			// DataAccess as is.
			access.setQueryTimeout(600000);
			
			// Days run one after another; a failure on one day stops the remaining days of this
			// call.
			for (TablePart tp : updatePartition) {
				String dayNo = tp.partitionNum + "";
				
				// First six digits of the day number, i.e. yyyyMM, for ${MONTH_NO}.
				String monthNo = dayNo.substring(0, 6);
				String delSql = tsSqls.delSql;
				// (?i) matches the placeholder in any case; $ and the braces are escaped because
				// replaceAll takes a regular expression, and the replacement is a plain digit
				// string that needs no escaping.
				delSql = delSql.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
				delSql = delSql.replaceAll("(?i)\\$\\{MONTH_NO\\}", monthNo);
				LogUtils.info(" exec sql=" + delSql);
				long sTime = System.currentTimeMillis();
				// Truncating first makes the recomputation repeatable: without it, a second run
				// would add another copy of every tier's rows.
				int urows = access.execUpdate(delSql);
				LogUtils.info("execUpdate:" + urows + " "
						+ (System.currentTimeMillis() - sTime) + "ms");
				// A negative count from execUpdate is treated as failure.
				if (urows < 0)
					throw new IOException("del data failed:" + delSql);
				// Marked only after the truncate succeeded, so the catch block targets the last
				// day whose tiers may be half written.
				curtp = tp;
				LogUtils.info(" beging to sum dayNo=" + dayNo);
				{
					// Tier 1 (tstype 1), in most tables aggregated from the raw table into the
					// finest buckets. Each statement is copied, filled with this day's numbers and
					// executed, and a negative count throws.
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
					// Tier 2 reads the tstype 1 rows just written for most tables, so it must run
					// after tier 1.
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
					// Tier 3, built in most tables from the tier 2 rows.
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
					// Tier 4, the daily level and last in the chain.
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
					// selSql carries only ${DAY_NO}, so MONTH_NO is not substituted here.
					String selSql = tsSqls.selSql;
					selSql = selSql.replaceAll("(?i)\\$\\{DAY_NO\\}", dayNo);
					// Row count of the finished partition; a nonzero count marks the day as done
					// for checkTablePartition, while a count of 0, when no tier inserted anything,
					// leaves it eligible again.
					int rows = access.queryForInt(selSql, new Object[0]);
					pd.updateTpRows(tp.partitionNum, rows);
					// Looks up a monitor setting for the configuration key; with none, the block
					// below is skipped.
					MonitorConfig.MonitorPO tabMonPo = MonitorConfigZkTracker
							.getMonPo(tableName);
					if (tabMonPo != null) {

						// these deletes are only logged, not executed
						if (tabMonPo.getInterval() > (60 * 1000)) {
							// An interval above 60,000 ms (one minute) names a delete of the
							// tstype 1 rows.
							delSql = "delete from `"
									+ getPdTableName(tableName) + "` PARTITION(P" + dayNo
									+ ") where tsType=" + 1 + " ";
							LogUtils.info(" exec sql=" + delSql);
						}

						// Above 300,000 ms (five minutes) the tstype 2 rows are named as well.
						if (tabMonPo.getInterval() > (5 * 60 * 1000)) {
							delSql = "delete from `"
									+ getPdTableName(tableName) + "` PARTITION(P" + dayNo
									+ ") where tsType=" + 2 + " ";

							LogUtils.info(" exec sql=" + delSql);
						}

						// Above 3,600,000 ms (one hour) the tstype 3 rows too; with an interval of
						// two hours all three statements are built and logged in turn.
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
			// usetime is logged in whole seconds, since the millisecond difference is divided by
			// 1000 in integer arithmetic.
			LogUtils.info("sum table " + tableName + " to "+pdTableName+" usetime:"
					+ ((endTime - startTime) / 1000));
		} catch (Throwable e) {
			// On failure, the last day whose truncate succeeded is truncated again so no partial
			// tier rows stay behind; if the failure came before any truncate succeeded, curtp is
			// null and nothing is removed. A failed cleanup is only logged.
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
			// Rethrown as IOException so summaryPartiton puts the request back in the queue.
			throw new IOException(e);
		} finally {
			try {
				// Autocommit is switched back off on every path; an SQLException from this is
				// ignored.
				access.getConnection().setAutoCommit(false);
			} catch (SQLException e) {
			}
		}

	}


	/**
	 * Registers the built-in summary SQL for thirteen source tables by calling each builder, and
	 * each builder puts a new TableSumSqls under its key, replacing the earlier one. It runs from
	 * the static initializer, which comes after the TableConfig declaration so the map exists when
	 * the builders write into it, and again after each failed summary. Builders that read
	 * SysConfig intervals pick up their current values on every run.
	 */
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

	
	
	/**
	 * Removes a table's configuration only when it belongs to the given srcType; a missing entry
	 * or one of another srcType is left alone. Unlike existsTable and addTableSummaryConfig it
	 * does not lowercase the name.
	 */
	public static void removeTableSummaryConfig(String tableName,String srcType)
	{
		// Locks TableConfig, as existsTable and addTableSummaryConfig do.
		synchronized (TableConfig) {
			TableSumSqls _tabSumSqlConf = TableConfig.get(tableName);
			if(_tabSumSqlConf!=null&&_tabSumSqlConf.srcType.equals(srcType))
			{
				TableConfig.remove(tableName) ;
			}
		}

	}
	/**
	 * Returns true only if the lowercased name is configured under a different srcType, meaning
	 * the name is held by another source type; an unknown name or one of the same srcType gives
	 * false. Built-in entries keep the default srcType "system".
	 */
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
	/**
	 * Registers SQL for a table from caller-supplied fragments: column definitions, the insert
	 * column list, the aggregate select list over the raw table and the one over the summary table
	 * itself. Returns false if any of the four is empty or the name is held by another srcType;
	 * otherwise it stores a new entry, replacing one of the same srcType, and returns true. A null
	 * fragment throws NullPointerException at the isEmpty checks.
	 */
	public static boolean addTableSummaryConfig(String tableName,String createSumSqlPart,String insertIntoPart,String srcSumPart,String destSumPart,String groupPart,String srcType) {
		if(createSumSqlPart.isEmpty()||insertIntoPart.isEmpty()||srcSumPart.isEmpty()||destSumPart.isEmpty())
		{
			return false ;
		}
		
		// Lowercased so the key matches existsTable lookups and the lowercased table names read
		// from information_schema.
		tableName = tableName.toLowerCase() ;
		LogUtils.info("add table summary config sql:"+tableName);
		TableSumSqls tabSumSqlConf = new TableSumSqls() ;
		// Check and insert happen under one lock, so two callers of different srcType cannot both
		// claim the same name.
		synchronized (TableConfig) {
			TableSumSqls _tabSumSqlConf = TableConfig.get(tableName);
			if(_tabSumSqlConf!=null&&!_tabSumSqlConf.srcType.equals(srcType))
			{
				return false;
			}
			tabSumSqlConf.srcType = srcType ;
			TableConfig.put(tableName, tabSumSqlConf) ;
		}

		 // Default grouping columns, extended by groupPart below.
		 tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno" ;
		// groupPart ends up either empty or starting with a comma, so it can be appended to the
		// select and GROUP BY text: "appname" becomes ",appname" with groupByFileds
		// "hostname,yearno,monthno,dayno,appname", while ",appname" is kept as is.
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
		// Fixed leading columns hostname, yearno, monthno, dayno, tstype and ts, then the caller's
		// columns and an index on tstype, hostname and ts; the text stops at PARTITION BY RANGE
		// COLUMNS(dayno) so createTable can append the partitions.
		tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
		tabSumSqlConf.pdCreateSql = tabSumSqlConf.pdCreateSql + "` (`hostname` VARCHAR(64),`yearno` int(11) , `monthno` int(11) , `dayno` int(11) NOT NULL,\n `tstype` INT(11) ,`ts` BIGINT(14) ,"+ createSumSqlPart
				+ "\n ,KEY `"+tableName+"_ts` (`tstype`,`hostname`,`ts`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8  PARTITION BY RANGE  COLUMNS(dayno) ";
		// Same count and truncate statements as the built-in tables.
		tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tableName)+" PARTITION(p${DAY_NO}) t";
		tabSumSqlConf.delSql = "ALTER TABLE `"+getPdTableName(tableName)+"`  TRUNCATE PARTITION P${DAY_NO}" ;
		// Insert column list shared by all four tiers; insertIntoPart must list columns in the
		// order the select fragments produce them, because INSERT ... SELECT pairs columns by
		// position.
		String insSqlHeader = "insert into " + getPdTableName(tableName)
		+ "(hostname,yearno,monthno,dayno,tstype,ts\n,"+insertIntoPart+" )\n" ;
		// Tier 1 bucket: the raw row's time as a 12-digit yyyyMMddHHmm minute key.
		String selTsSqlTerm = "DATE_FORMAT(t.time,'%Y%m%d%H%i')" ;
		
		// tstype=1
		tabSumSqlConf.sumTs1Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,1 tstype,"
				+ selTsSqlTerm+" ts"
				+ "\n"+groupPart+" ," + srcSumPart + "  FROM `"+tableName+"` t WHERE t.dayno=${DAY_NO} "
				+"\n GROUP BY hostname,yearno,monthno,dayno,"
				+ selTsSqlTerm+groupPart);

		// tstype=2	
		selTsSqlTerm = "CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0))" ;
		// Tier 2 key: FLOOR(ts/100) drops the minutes and LPAD(FLOOR(MOD(ts,100)/15)*15,2,0)
		// rounds them down to a quarter, so a minute key ending 1237 becomes one ending 1230 and
		// one ending 1203 becomes one ending 1200. It reads the tstype 1 rows of the same day from
		// the summary table.
		tabSumSqlConf.sumTs2Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,2 tstype,"
						+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=1 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"
						+ selTsSqlTerm+groupPart);

		// tstype=3	
		selTsSqlTerm = "FLOOR(ts/100)" ;
		// Tier 3 key: FLOOR(ts/100) of a quarter key drops the minutes, giving a 10-digit hour
		// key; it reads the tstype 2 rows.
		tabSumSqlConf.sumTs3Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,3 tstype,"+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=2 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"+ selTsSqlTerm+groupPart);

		// tstype=4	
		selTsSqlTerm = "FLOOR(ts/100)" ;
		// Tier 4 key: FLOOR(ts/100) again, now on the hour key, giving the 8-digit day; the same
		// expression yields hour or day depending on which tier it reads. It reads the tstype 3
		// rows.
		tabSumSqlConf.sumTs4Sql.add(insSqlHeader+" SELECT hostname,yearno,monthno,dayno,4 tstype,"+ selTsSqlTerm+" ts"
						+ "\n"+groupPart+" ,"
						+ destSumPart
						+ "  FROM `"+getPdTableName(tableName)+"` t WHERE t.dayno=${DAY_NO} and t.tstype=3 "
						+"\n GROUP BY hostname,yearno,monthno,dayno,"+ selTsSqlTerm+groupPart);

		
		return true ;

	}



/*
 * Holds the shared table configuration map and two helpers that build the
 * summary SQL for the network-device and dstat tables.
 */


    private static void setSysNetDev(){
        // Builder for sysnetdev; besides host and day fields it also groups by ifname and isifcfg,
        // so each interface keeps its own rows at every tier.
        String tbName="sysnetdev";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tbName,tabSumSqlConf);
        tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tbName);
        // Column order in the DDL need not match the insert order, because every INSERT names its
        // columns.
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

        // Count and truncate statements, identical in form across the built-in tables.
        tabSumSqlConf.selSql = "select count(0) c from "+getPdTableName(tbName)+" PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql ="ALTER TABLE `"+getPdTableName(tbName)+"`  TRUNCATE PARTITION P${DAY_NO}";
        // Tier 1 sums packet, byte, multicast and error counters and averages and maxes the byte
        // rates per interface and minute, reading every sysnetdev row with that dayno.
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

        // Tier 2: sums of sums and maxima of maxima stay exact, while the average of minute
        // averages weights each minute equally regardless of how many raw samples it had.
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

        // Tier 3: hourly rows from the quarter-hour rows with the same aggregates.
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

        // Tier 4: daily rows from the hourly rows.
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

        // Grouping list including the interface columns, set after the SQL.
        tabSumSqlConf.groupByFileds="hostname,yearno,monthno,dayno,ifname,isifcfg";
    }

    /**
     * Builder for sysdstat: per host, averages, maxima, minima and sums of its usr, sys, idl, wai,
     * hiq, siq, read, writ, recv, send, int and csw columns, in four tiers each built from the
     * previous one.
     */
    static void setSysDstat(){
        String tbName="sysdstat";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tbName,tabSumSqlConf);


        // Unlike most builders, the summary table name here is not wrapped in backticks.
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
        // The insert columns list dayno before monthno, matching the select order, since INSERT
        // ... SELECT pairs by position. The raw query qualifies read and int with t. because both
        // are reserved words in MySQL, and the dayno = DATE_FORMAT(time,'%Y%m%d') condition keeps
        // only rows whose dayno agrees with their timestamp's day.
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

        // Tier 2, quarter hours from tstype 1; the idle minimum takes MIN of the minute minima.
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

        // Tier 3, hourly rows from tstype 2.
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

        // Tier 4, daily rows from tstype 3.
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

    
    /**
     * Registers the summary SQL for the sysstatus table: tstype 1 rolls up raw rows per minute,
     * tstype 2 per 15 minutes, tstype 3 per hour and tstype 4 per day.
     */
    static void setSysStatus(){
    	// Builder for sysstatus, covering CPU, memory, swap, load, task and socket columns per
    	// host.
    	String tableName="sysstatus";
    	TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);
    	tabSumSqlConf.pdCreateSql ="CREATE TABLE `"+getPdTableName(tableName);
    	// recount stores how many raw samples each summary row covers.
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
    	// Tier 1 also groups by top_cpucore, so a host whose core count changes within a minute
    	// gets one row per count. recount = COUNT(0) counts the raw samples per minute, and the
    	// dayno/time condition drops rows whose dayno disagrees with their timestamp.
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
    	
    	// Tier 2 no longer groups by core count and takes MAX(cpucore) instead; recount is summed,
    	// so it still counts raw samples.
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
    	
    	// Tier 3: hourly rows from tstype 2 with the same aggregates.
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
    	// Tier 4: daily rows from tstype 3; recount then holds the day's raw sample count per
    	// host.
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
		// Grouping list exposed through toMap.
		tabSumSqlConf.groupByFileds ="hostname,yearno,monthno,dayno";
    }

	// Rollup SQL for sysdiskdf: tstype 1 per minute, 2 per quarter hour, 3 per hour, 4 per day
	static void setSysDf(){
        // Builder for sysdiskdf: the disk figures are snapshots, so each tier keeps the newest
        // value in its bucket instead of an aggregate.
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
        // Newest value per mount: GROUP_CONCAT(x ORDER BY time DESC) lists the values newest
        // first, and SUBSTRING_INDEX(...,',',1) keeps the text before the first comma, which is
        // the newest. The result is text and MySQL converts it on insert into the bigint or
        // varchar column.
        tabSumSqlConf.sumTs1Sql.add("insert into "+getPdTableName(tableName)+"("+
        "  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity )"+
        "\n SELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 1 tstype ,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts ,t.`mountpath`,t.`fs`,t.`type`"+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.time DESC ),',',1) total                "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.time DESC ),',',1) used                  "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.time DESC ),',',1) available        "+
        "\n ,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.time DESC ),',',1) capacity          "+
        "\n FROM sysdiskdf t   WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,DATE_FORMAT(t.time,'%Y%m%d%H%i')  ");
        // Tier 2 orders by ts, the minute key, to pick the newest tier 1 row of each quarter hour.
        tabSumSqlConf.sumTs2Sql.add("INSERT INTO "+getPdTableName(tableName)+"("+
        "  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity ) "+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 2 tstype ,CONCAT(FLOOR(ts/100), LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )ts      "+
        "\n,t.`mountpath`,t.`fs`,t.`type`,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total           "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used             "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available   "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   FROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=1 "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`"+
        ",CONCAT(FLOOR(ts/100),LPAD(FLOOR(MOD(ts,100)/15)*15,2,0) )");
        // Tier 3 picks the newest quarter row of each hour.
        tabSumSqlConf.sumTs3Sql.add("INSERT INTO "+getPdTableName(tableName)+
        "(hostname,yearno,monthno,dayno,tstype,ts,mountpath,fs,`TYPE`,total,used,available,capacity )"+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 3 tstype ,FLOOR(ts/100) ts ,t.`mountpath`,t.`fs`,t.`type`"+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total  "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used    "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   "+
        "\n FROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=2   "+
        "\n GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,FLOOR(ts/100)");
        // Tier 4 picks the newest hourly row of the day.
        tabSumSqlConf.sumTs4Sql.add("INSERT INTO "+getPdTableName(tableName)+
        "(  hostname,  yearno,  monthno,  dayno,  tstype,  ts,mountpath,   fs, `TYPE`,    total,  used,  available,  capacity ) "+
        "\nSELECT t.`hostname`,t.yearno ,t.`monthno`,t.`dayno`, 4 tstype ,FLOOR(ts/100) ts ,t.`mountpath`,t.`fs`,t.`type`     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.total ORDER BY t.ts DESC ),',',1) total     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.used ORDER BY t.ts DESC ),',',1) used       "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.available ORDER BY t.ts DESC ),',',1) available     "+
        "\n,SUBSTRING_INDEX(GROUP_CONCAT( t.capacity ORDER BY t.ts DESC ),',',1) capacity   "+
        "\nFROM "+getPdTableName(tableName)+" t  WHERE t.dayno=${DAY_NO} AND t.tstype=3  "+
        "GROUP BY t.`hostname`,yearno,t.`monthno`,t.`dayno`,t.`mountpath`,t.`fs`,t.`type`,FLOOR(ts/100)");
        // Grouping list including mount path, file system and type.
        tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno,mountpath,fs,type";
	}
	 // Rollup SQL for systopps: tstype 1 per minute, 2 per quarter hour, 3 per hour, 4 per day
	 static void setSysTopPs(){
        // Builder for systopps, one row per process: only busy processes are kept, and each tier
        // raises the number of samples a process needs to keep its row.
        String tableName="systopps";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName,tabSumSqlConf);
        tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
        // cmd is TEXT; every tier takes MAX(cmd) to keep one command string per pid.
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
        // Tier 1 keeps raw rows with pcpu above 20 or pmem above 5 and a non-null cmd, groups per
        // pid and minute and needs at least two such samples (HAVING COUNT(0)>1). Most columns
        // take the maximum, while netain, netaout, diskar and diskaw are summed.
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
        // Tier 2 keeps quarter-hour rows whose summed recount exceeds 10 raw samples.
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
        // Tier 3 needs more than 50 samples per hour, and netain and netaout change from sums to
        // MAX minus MIN over the quarter rows.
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
        // Tier 4 needs more than 100 samples per day and uses the same MAX minus MIN for netain
        // and netaout.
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

	
	//设置应用状态表的汇总SQL配置
	static void setAppState(){
	    // Builder for appstate, one row per application per host and time bucket, each tier built
	    // from the previous one.
	    String tableName = "appstate";
	    TableSumSqls tabSumSqlConf = new TableSumSqls();
	    TableConfig.put(tableName, tabSumSqlConf);
	    tabSumSqlConf.pdCreateSql = "CREATE TABLE `"+getPdTableName(tableName);
	    // Two indexes: by appname, host and ts, and by tstype, host and ts.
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
	    // Tier 1 below also requires pcpu to be non-null, so raw rows without a CPU reading are
	    // ignored; tiers 2 to 4 read the tstype 1, 2 and 3 rows of this summary table.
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
		// Grouping list including appname.
		tabSumSqlConf.groupByFileds = "hostname,yearno,monthno,dayno,appname";
	}


    /**
     * Builder for appscore, whose raw data is the elasticappscore table. Unlike most builders,
     * every tier reads the raw table and derives its bucket from time directly, so the tiers do
     * not depend on each other's rows; only tier 1 drops rows whose dayno disagrees with their
     * time.
     */
    static void setAppscore() {
        String tableName = "appscore";
        // Both directions are stored: elasticappscore to appscore lets activeSumPartiton find the
        // configuration key, appscore to elasticappscore lets checkTablePartition find the raw
        // partitions.
        tableMap.put("elasticappscore", tableName);
        tableMap.put(tableName, "elasticappscore");
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);

        // There is no hostname column; rows are per application and indexed by tstype, appname and
        // ts.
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
        // Grouping list without hostname, matching the per-application rows.
        tabSumSqlConf.groupByFileds = "yearno,monthno,dayno,appname";
    }

    /**
     * Builder for apphostscore over raw elasticapphostscore: rows per host and application, and
     * all four tiers read the raw table with minute, quarter-hour, hour and day buckets computed
     * from time.
     */
    static void setAppHostscore() {
        String tableName = "apphostscore";
        // Two-way mapping, as in setAppscore.
        tableMap.put("elasticapphostscore", tableName);
        tableMap.put(tableName, "elasticapphostscore");
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        // avg_cpuscore and max_cpuscore are VARCHAR(12) here, so the numeric aggregates are stored
        // as text.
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
        // Select aliases such as avg_avgcpu differ from the insert column avgcpu; INSERT ...
        // SELECT pairs by position, so the alias does not affect where the value goes.
        tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno";
    }


	/**
	 * Builder for hostscore over raw elastichostscore; like appscore, each tier aggregates the raw
	 * table directly, and here every tier also applies the dayno/time agreement filter.
	 */
	static void setHostscore()
	{
		String tableName = "hostscore";
		// Two-way mapping, as in setAppscore.
		DBSummary.tableMap.put("elastichostscore", tableName);
		DBSummary.tableMap.put(tableName, "elastichostscore");
		TableSumSqls tabSumSqlConf = new TableSumSqls();
		DBSummary.TableConfig.put(tableName, tabSumSqlConf);

		tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
		// max_alertlevel and avg_alertlevel are INT columns, so the averaged alert level is stored
		// rounded.
		tabSumSqlConf.pdCreateSql += ("` (  `hostname` VARCHAR(64) ,  `yearno` INT(11) ,`monthno` INT(11) ,  `dayno` INT(11) ,   \n"
				+ "   `tstype` INT(11) ,  `ts` BIGINT(14)  ,  `max_score` DOUBLE ,  `avg_score` DOUBLE ,                            \n"
				+ "   `max_cpuscore` DOUBLE ,  `avg_cpuscore` DOUBLE ,  `max_memscore` DOUBLE ,  `avg_memscore` DOUBLE ,            \n"
				+ "   `max_loadavg` DOUBLE ,  `avg_loadavg` DOUBLE ,  `max_alertlevel` INT(20) ,   `avg_alertlevel` INT(20) ,       \n"
				+ "   KEY `hostscore_ts` (tstype,`hostname`,`ts`) ) ENGINE=INNODB DEFAULT CHARSET=utf8                              \n"
				+ " PARTITION BY RANGE  COLUMNS(dayno)                                                                              ");

		tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
		tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

		// Tier 1: per host and minute of time.
		tabSumSqlConf.sumTs1Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore"
				+ ",avg_memscore,max_loadavg,avg_loadavg,max_alertlevel,avg_alertlevel)" + "SELECT hostname,yearno,monthno,dayno,1 tstype,"
				+ "DATE_FORMAT(t.time,'%Y%m%d%H%i') ts       " + "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}   and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " + "\n GROUP BY hostname,yearno,monthno,dayno, "
				+ "DATE_FORMAT(t.time,'%Y%m%d%H%i') ");
		// Tier 2: the minute of the timestamp rounded down to a multiple of 15, e.g. minute 37
		// gives 30, appended to the hour key.
		tabSumSqlConf.sumTs2Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore" + ",avg_memscore,max_loadavg,"
				+ "avg_loadavg,max_alertlevel,avg_alertlevel)"
				+ " SELECT hostname,yearno,monthno,dayno,2 tstype,CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),"
				+ "LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0)) ts" + "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')  " + "\n GROUP BY hostname,yearno,monthno,dayno, "
				+ "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))");
		// Tier 3: hour key taken straight from time.
		tabSumSqlConf.sumTs3Sql.add("insert into " + getPdTableName(tableName) + "("
				+ "hostname,yearno,monthno,dayno,tstype,ts,max_score,avg_score,max_cpuscore,avg_cpuscore,max_memscore" + ",avg_memscore,max_loadavg,"
				+ "avg_loadavg,max_alertlevel,avg_alertlevel)" + " SELECT hostname,yearno,monthno,dayno,3 tstype,DATE_FORMAT(t.time,'%Y%m%d%H') ts"
				+ "\n ,MAX(score) max_score,AVG(score) avg_score,MAX(cpuscore) max_cpuscore,"
				+ "AVG(cpuscore) avg_cpuscore,MAX(memscore) max_memscore " + "\n ,AVG(memscore) avg_memscore,MAX(loadavg) max_loadavg,"
				+ "AVG(loadavg) avg_loadavg,MAX(alertlevel) max_alertlevel    " + "\n ,AVG(alertlevel) avg_alertlevel FROM " + "`elastichostscore`  t "
				+ "WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d')   " + "\n GROUP BY hostname,yearno,monthno,dayno,"
				+ "DATE_FORMAT(t.time,'%Y%m%d%H')");
		// Tier 4: day key taken straight from time.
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
		// Read each time the builder runs, so a rerun of configSumTables picks up changed
		// intervals.
		long lbSummeryInterval = SysConfig.getLBSummaryInterval();
		long lbDetailInterval = SysConfig.getLBDetailInterval();

		// ============================================================================
		// applbsummary
		// ============================================================================

		String tableName = "applbsummary";
		TableSumSqls tabSumSqlConf = new TableSumSqls();
		DBSummary.TableConfig.put(tableName, tabSumSqlConf);

		tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);

		// Each column line ends in \n: the -- comments run to the end of their line, so without
		// the break the following columns would become part of the comment.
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
		// Minute 37 gives FLOOR(37/5)*5 = 35. Five-minute keys still nest inside quarter hours, so
		// the tier 2 rounding works on them unchanged.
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
		// In the tier statements, bin is backticked because BIN is also a MySQL function name, and
		// last_status keeps the newest status through GROUP_CONCAT ordered by time in tier 1 and
		// by ts in the higher tiers.
		tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno,policyname,lbname";

	}


/**
 * Static setup routines that build the summary table configurations for the LB status,
 * docker stat and LB summary tables.
 */


    static void setDockerStat() {
        // Builder for dockerstat over raw hostdockerstat, with rows per host, application and
        // container, each tier built from the previous one.
        String tableName = "dockerstat";
        // Two-way mapping, as in setAppscore.
        DBSummary.tableMap.put("hostdockerstat", tableName);
        DBSummary.tableMap.put(tableName, "hostdockerstat");
        TableSumSqls tabSumSqlConf = new TableSumSqls();

        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        // Indexes by host and by container name, each after tstype.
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

        // Tier 1 averages and maxes CPU, maxes memory and sums the disk and network counters per
        // container and minute, for rows whose dayno matches their time.
        tabSumSqlConf.sumTs1Sql.add(
                "insert into " + getPdTableName(tableName) + " (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit       " +
                        ",diskread,diskwrite ,nettx,netrx)" +

                        "SELECT hostname,appname,yearno,monthno,dayno,containername,1 tstype,DATE_FORMAT(t.time,'%Y%m%d%H%i') ts         " +
                        ",AVG(pcpu) avg_pcpu,MAX(pcpu) max_pcpu,MAX(pmem) max_pmem,MAX(mem) max_mem,MAX(memlimit) memlimit  " +
                        ",sum(diskread) diskread ,sum(diskwrite)   diskwrite ,sum(nettx)  nettx  ,sum(netrx) netrx " +
                        " FROM `hostdockerstat` t WHERE t.dayno=${DAY_NO}  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') " +
                        "GROUP BY hostname,appname,yearno,monthno,dayno,containername ,DATE_FORMAT(t.time,'%Y%m%d%H%i') "
        );
        // Tier 2, quarter hours from tstype 1.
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
        // Tier 3, hours from tstype 2.
        tabSumSqlConf.sumTs3Sql.add(
                "insert into " + getPdTableName(tableName) + "\n (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit  " +
                        "\n , diskread,diskwrite , nettx,netrx)   " +
                        "\n SELECT hostname,appname,yearno,monthno,dayno,containername,3 tstype  ,FLOOR(ts/100)  ts           " +
                        "\n ,AVG(avg_pcpu) avg_pcpu,MAX(max_pcpu) max_pcpu,MAX(max_pmem) max_pmem,MAX(max_mem) max_mem,MAX(memlimit) memlimit " +
                        "\n ,SUM(diskread) diskread,SUM(diskwrite) diskwrite ,SUM(nettx) nettx,SUM(netrx)  netrx  FROM `" + getPdTableName(tableName) +
                        "` t WHERE t.dayno=${DAY_NO} AND t.tstype=2   GROUP BY hostname,appname,yearno,monthno,dayno,containername , FLOOR(ts/100) "
        );
        // Tier 4, the day from tstype 3.
        tabSumSqlConf.sumTs4Sql.add(
                "insert into " + getPdTableName(tableName) + "\n (hostname,appname,yearno,monthno,dayno,containername,tstype,ts,avg_pcpu,max_pcpu,max_pmem,max_mem,memlimit  " +
                        "\n , diskread,diskwrite ,nettx,netrx)   " +
                        "\n SELECT hostname,appname,yearno,monthno,dayno,containername,4 tstype  ,FLOOR(ts/100)  ts           " +
                        "\n ,AVG(avg_pcpu) avg_pcpu,MAX(max_pcpu) max_pcpu,MAX(max_pmem) max_pmem,MAX(max_mem) max_mem,MAX(memlimit) memlimit " +
                        "\n ,SUM(diskread) diskread,SUM(diskwrite) diskwrite ,SUM(nettx) nettx,SUM(netrx)  netrx  FROM `" + getPdTableName(tableName) +
                        "` t WHERE t.dayno=${DAY_NO} AND t.tstype=3  GROUP BY hostname,appname,yearno,monthno,dayno,containername , FLOOR(ts/100) "
        );

        // Grouping list including the container name.
        tabSumSqlConf.groupByFileds = "hostname,appname,yearno,monthno,dayno,containername";

    }


    /**
     * Builder for lbsstatus: there is no aggregation and only tier 1, which copies the day's raw
     * rows whose status is not 'running'; tiers 2 to 4 and groupByFileds stay empty.
     */
    static void setLbsStatus() {
        String tableName = "lbsstatus";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        // dayno is part of the primary key because MySQL requires every unique key of a
        // partitioned table to include the partitioning column.
        tabSumSqlConf.pdCreateSql += "`(  `hostname` varchar(64) , \n   `dayno` int(11) NOT NULL DEFAULT '0',  `lbname` varchar(18) ," +
                "            \n   `monthno` int(11) ,  `yearno` int(11) , \n   `logid` bigint(20) ,    `timestr` varchar(38) ," +
                "           \n   `id` bigint(20) NOT NULL DEFAULT '0',  `time` datetime ," +
                "                 \n   `status` varchar(14) ,   PRIMARY KEY (`id`,`dayno`)," +
                "                   \n   KEY `lbsstatus_ts` (`hostname`,`logid`)               \n ) ENGINE=InnoDB DEFAULT CHARSET=utf8"
        ;
        // The partition clause is appended separately, but the DDL still ends the way createTable
        // expects.
        tabSumSqlConf.pdCreateSql += "            " +
                "\n  PARTITION BY RANGE  COLUMNS(dayno)             ";


        tabSumSqlConf.selSql = "select count(0) c from " + getPdTableName(tableName) + " PARTITION(p${DAY_NO}) t";
        tabSumSqlConf.delSql = "ALTER TABLE `" + getPdTableName(tableName) + "`  TRUNCATE PARTITION P${DAY_NO}";

        // id is copied too, so the (id, dayno) key would reject a row already present; the
        // truncate that calcSummaryData runs first keeps reruns from colliding.
        tabSumSqlConf.sumTs1Sql.add(
                "INSERT INTO " + getPdTableName(tableName) + "\n(hostname  ,dayno  ,lbname,monthno,yearno,logid,timestr  ,id  ," +
                        "time  ,status )" +
                        "                                            " +
                        "\n SELECT hostname,dayno,lbname,monthno,yearno  ,logid  ,timestr  ,id ,t.time,t.status " +
                        " FROM `lbsstatus`  t where t.`dayno`=${DAY_NO} and t.status != 'running'  "
        );

    }

    /**
     * Builder for lbssummary, laid out like applbsummary but grouped by lbname, appname, hostname,
     * policylabel and servername.
     */
    static void setLbsSummary() {
        // Read each time the builder runs, as in setAppLbsSummary.
        long lbSummeryInterval = SysConfig.getLBSummaryInterval();
        long lbDetailInterval = SysConfig.getLBDetailInterval();

        String tableName = "lbssummary";
        TableSumSqls tabSumSqlConf = new TableSumSqls();
        DBSummary.TableConfig.put(tableName, tabSumSqlConf);

        tabSumSqlConf.pdCreateSql = "CREATE TABLE `" + getPdTableName(tableName);
        // Both indexes begin with tstype and lbname.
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

        // Same switch as setAppLbsSummary: either interval at or above 30,000 ms gives tier 1
        // five-minute buckets.
        if (lbSummeryInterval >= 30 * 1000 || lbDetailInterval >= 30 * 1000) {
            tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
        } //5分钟

        // Tier 1 from raw lbssummary: session, byte, check and response counters summed, rates
        // averaged and maxed, and last_status the newest status text.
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

        // Tier 2, quarter hours from the tstype 1 rows.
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
        // Tier 3, hours from the tstype 2 rows.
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
        // Tier 4, the day from the tstype 3 rows.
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

        // Grouping list with the load balancer, policy and server columns.
        tabSumSqlConf.groupByFileds = "lbname,appname,hostname,policylabel,servername,yearno,monthno,dayno";

    }
}
