/*
 * Writes batches of metric records (maps from column name to value) into MySQL tables, and creates
 * and extends each table's schema from the records it receives. A DBWriter instance holds one
 * table's column description and its generated insert and update SQL. Static state is shared by
 * every instance: the connection, the DataAccess, the mutex, the commit flag and an in-memory
 * buffer of rows written but not yet committed. write() opens the connection through
 * initDataAccess, adds time and partition columns to each record, builds or extends the table
 * (columns, range partitions, primary key, indexes), then inserts or upserts. flush() commits and
 * drops the buffer; when there is nothing to commit, or the commit fails, it dumps the buffered
 * rows as JSON lines into per-table files instead. init() must run before any write, because it
 * sets dbKey, dbTypeName and databaseName.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.jdbc.DataSourceImpl;
import com.ixnevex.jcg.support.jdbc.IParamsSetter;
import com.ixnevex.jcg.support.jdbc.JdbcException;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance's column fields describe whichever table it last built a description for, so each
 * instance should serve a single table name. The connection, buffer and commit state are static
 * and shared by all instances.
 */
public class DBWriter {

    /**
     * flushSize is passed as the batch size for batched updates. Both values can be replaced
     * through setBulk.
     */
    static int flushSize = 100;
    static int flushInterval = 10000;
    /**
     * These are set by the three-argument init and read again whenever the connection is reopened.
     */
    public static String dbUrl, user, password;
    /**
     * dbKey joins user, password and URL, and identifies the pool in DataSourceManager. For
     * example, user u, password p and URL x give "u/p@x".
     */
    public static String dbKey = "";
    /**
     * Filled once by SELECT DATABASE() and then used as the TABLE_SCHEMA filter in every
     * information_schema query.
     */
    public static String databaseName = "";
    /**
     * The lowercased product name of the connected database. Only "mysql" gets type mappings,
     * schema SQL and a schema name; any other value makes init throw.
     */
    static String dbTypeName = "";
    /**
     * A value of 2 partitions tables by day on dayno; any other value partitions them by month on
     * monthno.
     */
    static int partitionType = MetricsConfig.getOutputPartition("db");
    /**
     * The number of days or months of partitions that deletePartiton keeps behind the current
     * period.
     */
    static int reservedSize = MetricsConfig.getOutputReservedSize("db");
    /**
     * Guards the shared connection, access, commit flag and buffer. The statement helpers lock it
     * again, which is harmless because Java monitors are reentrant.
     */
    static Object mutex = new Object();
    static Connection conn = null;
    /**
     * Set after a successful write and cleared by flush. flush commits only while it is true;
     * otherwise it dumps the buffer to files.
     */
    static boolean needCommit = false;
    static DataAccess access = null;
    /**
     * dbDisConnTimes counts consecutive initDataAccess failures and dbDisConnTime records the last
     * one. write refuses to run for 30 seconds once more than two failures have piled up.
     */
    static long dbDisConnTimes = 0, dbDisConnTime = System.currentTimeMillis();
    static boolean isEryDb = false;
    /**
     * Used after a read-only-status failure to find the writer for each buffered table.
     */
    final MetricsOutputDBImpl dbimpl;

    /**
     * Describes one column. colName is the lowercased SQL name, keyName is the key to read from a
     * record map, and length applies only to varchar columns.
     */
    class TableFeild {

        String colName;
        String colType;
        String keyName;
        int length;

        /**
         * For example, colName "host" with type varchar and length 64 gives "host varchar(64)"; a
         * bigint column gives just "host bigint".
         */
        public String toString() {

            if (colType.equals("varchar")) {
                return colName + " " + colType + "(" + length + ")";
            } else
                return colName + " " + colType;
        }

        /**
         * Returns the type text used in CREATE TABLE, ADD COLUMN and CHANGE statements.
         */
        public String getType() {
            if (colType.equals("varchar"))
                return colType + "(" + length + ")";
            else
                return colType;
        }
    }

    /**
     * Keyed by lowercase column name. write compares its size with tableColList and rebuilds the
     * description when they differ.
     */
    final Map<String, TableFeild> tableDesc = new HashMap<String, DBWriter.TableFeild>();

    /**
     * Column order here decides the order of placeholders in insertSql and updateSql, and the
     * order in which values are bound.
     */
    final List<TableFeild> tableColList = new ArrayList<TableFeild>();

    /**
     * Both statements are rebuilt whenever columns are added to tableColList. updateSql is empty
     * for tables without an update key.
     */
    String insertSql;
    String updateSql;

    /**
     * True once the table is known to exist and to match the description. When false, write calls
     * buildTablDesc again on the next record.
     */
    boolean createTableFlag = false;

    /**
     * The highest existing partition number (yyyyMMdd or yyyyMM). 0 means unknown, and
     * checkPartition then adds no partitions.
     */
    int maxPartiton = 0;

    /**
     * Maps Java value classes to MySQL column types. It stays empty for any other database.
     */
    static Map<Class<?>, String> javaTypeMap = new HashMap<Class<?>, String>();
    /**
     * Columns named here are stored as dateTime. Every entry is true, so their values are read as
     * epoch milliseconds and converted with new Date(long).
     */
    static Map<String, Boolean> timeColNames = new HashMap<String, Boolean>();
    /**
     * Tables listed here get no partition column in their primary key and skip the per-record
     * partition handling.
     */
    static Map<String, Boolean> notPartitionedTable = new HashMap<String, Boolean>();
    /**
     * Tables listed here are written as upserts keyed on the given column instead of plain batch
     * inserts.
     */
    static Map<String, String> updateTableKeys = new HashMap<String, String>();
    static {
        timeColNames.put("time", true);
        timeColNames.put("statusTime", true);
        timeColNames.put("modTime", true);
        timeColNames.put("stoptime", true);
        timeColNames.put("restarttime", true);
        timeColNames.put("restime", true);
        timeColNames.put("datetime", true);
        timeColNames.put("addtime", true);
        timeColNames.put("starttime", true);
        notPartitionedTable.put("clusterhost", true);
        updateTableKeys.put("clusterhost", "id");
        updateTableKeys.put("sysdiskblk", "id");

    }

    /**
     * Stores the credentials and builds dbKey, then runs the shared initialisation.
     */
    public static void init(String user, String password, String dbUrl) throws IOException {
        DBWriter.user = user;
        DBWriter.dbUrl = dbUrl;
        DBWriter.password = password;
        dbKey = "" + user + "/" + password + "@" + dbUrl;
        DBWriter.init();
    }

    /**
     * Creates the pool once per dbKey and opens the shared connection with autocommit off. It then
     * reads the product name and, for MySQL only, looks up the current schema. Each step runs only
     * while its field is still unset, so repeated calls are cheap. SQLExceptions are rethrown as
     * IOException.
     */
    public static void init() throws IOException {
        try {
            synchronized (mutex) {
                if (!DataSourceManager.containKey(dbKey)) {
                    DataSourceImpl dbImpl = new DataSourceImpl(dbUrl, user, password);
                    DataSourceManager.addDataSource(dbKey, dbImpl);
                    // Autocommit is off so that inserts accumulate until flush commits them as one
                    // transaction.
                    dbImpl.setDefaultAutoCommit(false);
                    dbImpl.setRemoveAbandoned(false);
                    dbImpl.setMaxActive(50);
                    dbImpl.setAsyncCloseConnectionEnable(true);
                    dbImpl.setInitialSize(5);
                    dbImpl.setMaxWait(30000);
                    dbImpl.setQueryTimeout(60000);
                    dbImpl.setValidationQuery("select 1");
                    dbImpl.setMaxOpenPreparedStatements(30);
                    dbImpl.setMaxPoolPreparedStatementPerConnectionSize(30);
                }
                if (conn == null) {
                    conn = DataSourceManager.getConnection(dbKey);
                    conn.setAutoCommit(false);
                    // Must be read before initJavaTypeMap and before the schema lookup below,
                    // since both branch on it.
                    dbTypeName = conn.getMetaData().getDatabaseProductName().toLowerCase();
                    LogUtils.info("dbImpl conn " + dbUrl + " init success");
                }
                if (access == null) {
                    access = DataAccessFactory.getInstance(conn);
                }
                if (databaseName.isEmpty()) {
                    if ("mysql".equals(dbTypeName)) {
                        String sql = "SELECT DATABASE()";
                        databaseName = access.queryForString(sql);

                    } else throw new IOException("not support db type " + dbTypeName);
                }
            }
            // Runs after dbTypeName is known, so the type map is filled for the right database.
            initJavaTypeMap();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Fills the map only once, and only for MySQL. For other databases the map stays empty, so
     * buildColDesc's lookups return null.
     */
    static void initJavaTypeMap() {
        if (javaTypeMap.isEmpty()) {
            if ("mysql".equals(dbTypeName)) {
                javaTypeMap.put(boolean.class, "bool");
                javaTypeMap.put(Boolean.class, "bool");
                // Integers and longs share bigint, so a column keeps one type whether a record
                // carries an Integer or a Long.
                javaTypeMap.put(int.class, "bigint");
                javaTypeMap.put(Integer.class, "bigint");
                javaTypeMap.put(long.class, "bigint");
                javaTypeMap.put(Long.class, "bigint");
                javaTypeMap.put(Date.class, "dateTime");
                javaTypeMap.put(Double.class, "DOUBLE");
                javaTypeMap.put(double.class, "DOUBLE");
                javaTypeMap.put(Float.class, "DOUBLE");
                javaTypeMap.put(float.class, "DOUBLE");
                javaTypeMap.put(String.class, "varchar");

                // Lists and maps are stored as JSON text; the insert and update paths serialise
                // them with JsonZkSerializer.
                javaTypeMap.put(List.class, "text");
                javaTypeMap.put(Map.class, "text");
            }
        }
    }

    /**
     * Nothing is cached here: every call returns a new writer with an empty column description.
     */
    public static DBWriter getInstance(MetricsOutputDBImpl dbimpl) {
        return new DBWriter(dbimpl);
    }

    private DBWriter(MetricsOutputDBImpl dbimpl) {
        this.dbimpl = dbimpl;
    }

    public static String getDataBaseTypeName() {
        return dbTypeName;
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
     */
    private static String quoteCol(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Makes sure the connection and access exist, using init and then a locked double check.
     * Failures are not thrown: the catch-all counts them in dbDisConnTimes and stamps
     * dbDisConnTime, and a success resets the count. Callers must therefore test access for null
     * afterwards, as write does.
     */
    static void initDataAccess() throws IOException {
        try {
            DBWriter.init();
            if (access == null) {
                try {
                    synchronized (mutex) {
                        if (access == null) {
                            if (conn == null) {
                                conn = DataSourceManager.getConnection(dbKey);
                                conn.setAutoCommit(false);
                                dbTypeName = conn.getMetaData().getDatabaseProductName().toLowerCase();
                            }
                            access = DataAccessFactory.getInstance(conn);
                        }
                        if (databaseName.isEmpty()) {
                            if ("mysql".equals(dbTypeName)) {
                                String sql = "SELECT DATABASE()";
                                databaseName = access.queryForString(sql);

                            } else throw new IOException("not support db type " + dbTypeName);
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            dbDisConnTimes = 0;
        } catch (Throwable e) {
            dbDisConnTimes++;
            dbDisConnTime = System.currentTimeMillis();
        }
    }

    /**
     * Replaces the bulk settings for every writer, since both fields are static.
     */
    public static void setBulk(int flushSize, int flushInterval) {
        DBWriter.flushSize = flushSize;
        DBWriter.flushInterval = flushInterval;
    }


    /**
     * Rebuilds the description from a single record, with one column per key. Two keys that differ
     * only in case, such as "Time" and "time", both become "time" and raise an IOException. The
     * SQL is built before createTable, which may append columns found only in the existing table
     * and then rebuild it.
     */
    void buildTablDesc(String tableName, Map<String, Object> values) throws ParseException, IOException {
        tableDesc.clear();
        tableColList.clear();
        initJavaTypeMap();
        for (String colName : values.keySet()) {
            TableFeild col = buildColDesc(tableName, colName, values.get(colName));
            if (tableDesc.containsKey(col.colName)) {
                throw new IOException(tableName + "." + col.colName + "重复 : " + col + "  " + values.get(colName));
            }
            tableDesc.put(col.colName, col);
            tableColList.add(col);
        }
        insertSql = buildInsertSql(tableName, tableColList);
        updateSql = buildUpdateSql(tableName, tableColList);

        // Must come before createTableIndex, because the index checks assume the table exists.
        createTable(tableName, tableColList);
        createTableIndex(tableName, tableColList);
    }

    /**
     * If the table is missing, it is created with a primary key on id or logid plus the partition
     * column, and a single range partition for the current period. If it exists, missing columns
     * are added, varchar columns are widened, decimal columns become double, extra existing
     * columns are adopted, and the partitions are brought up to date.
     */
    private void createTable(String tableName, List<TableFeild> tableColList) throws ParseException, IOException {

        String selSql = "select  table ";

        if ("mysql".equals(dbTypeName)) {
            selSql = "SELECT count(table_name) FROM information_schema.TABLES WHERE TABLE_SCHEMA='" + databaseName + "' and table_name ='" + tableName
                    + "'";
        } else if ("oracle".equals(dbTypeName)) {
            selSql = "select count(table_name) from user_tables where table_name = '" + tableName.toLowerCase() + "'";
        }

        // Any count other than 1 is treated as "table missing", and the CREATE path runs.
        if (access.queryForInt(selSql) != 1) {
            // 添加表
            String createSql = "create table ";
            if ("mysql".equals(dbTypeName)) {
                createSql += "`" + tableName + "` (";
                String tabFields = "";
                for (TableFeild col : tableColList) {
                    // Each fragment starts with ",  ", so substring(1) below removes only the
                    // leading comma.
                    tabFields += ",  " + quoteCol(col.colName) + " " + col.getType();
                }
                String partionCol = "";
                // MySQL requires every primary key of a partitioned table to include the
                // partitioning column, so dayno or monthno is appended to the key.
                if (!notPartitionedTable.containsKey(tableName)) {
                    if (partitionType == 2)
                        partionCol = ",dayno";
                    else
                        partionCol = ",monthno";
                }
                if (tableDesc.containsKey("id")) {
                    createSql += tabFields.substring(1) + ",PRIMARY KEY (`id`" + partionCol + ") "
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8 ";
                } else if (tableDesc.containsKey("logid")) {
                    createSql += tabFields.substring(1) + ",PRIMARY KEY (`logid`" + partionCol + ") "
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8 ";
                } else {
                    createSql += tabFields.substring(1) + " ) ENGINE=InnoDB DEFAULT CHARSET=utf8 ";
                }

                // The period number is the current date formatted as yyyyMMdd or yyyyMM. For a
                // period number N, the first partition is PN with VALUES LESS THAN (N+1), so it
                // holds exactly that day or month.
                if (!notPartitionedTable.containsKey(tableName)) {
                    if (partitionType == 2)
                        maxPartiton = (int) Convert.toInt(
                                DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis())));
                    else
                        maxPartiton = (int) Convert.toInt(
                                DateUtils.format("yyyyMM", new Date(System.currentTimeMillis())));
                    createSql += "PARTITION BY RANGE COLUMNS(" + (partitionType == 2 ? "dayno" : "monthno")
                            + ") (PARTITION P" + maxPartiton + " VALUES LESS THAN (" + (maxPartiton + 1) + "))"; // PARTITION P2 VALUES LESS THAN (3)

                }

            } else if ("oracle".equals(dbTypeName)) {

            }
            // MySQL DDL commits implicitly, so pending inserts are flushed first. This keeps the
            // buffer in step with what has been committed.
            synchronized (mutex) {
                flush();
                createTableFlag = execNoQuerySql(createSql);
            }
            if (!createTableFlag) {
                throw new IOException("createTable failed:" + tableName);
            }
        }else{
            // 表已经存在 对比列定义
            selSql = "SELECT COLUMN_NAME,ORDINAL_POSITION,DATA_TYPE,COLUMN_TYPE,CHARACTER_MAXIMUM_LENGTH "+
        			" FROM information_schema.`COLUMNS` WHERE TABLE_SCHEMA='" + databaseName + "' and table_name ='" + tableName + "'";
        	// Existing columns are keyed by COLUMN_NAME exactly as the server returns it, then
        	// compared with the lowercase colName values.
        	List<Map<String, Object>> cols = access.queryForList(selSql);
        	Map<String, Map<String, Object>> existCol = new  HashMap<String,  Map<String, Object>>();
        	for(Map<String, Object> col:cols){
        		existCol.put(col.get("COLUMN_NAME").toString(), col);
        	}
        	List<TableFeild> alterCols  = new ArrayList<>();
        	for (TableFeild col : tableColList) {
        		if(!existCol.containsKey(col.colName)){
        			String alterSql = "ALTER TABLE `" + tableName + "` ADD COLUMN (" + quoteCol(col.colName) + " " + col.getType() + ") ";
        			int tryTime = 0;
                    // Tries the statement up to three times. After each of the first two failures,
                    // the connection is closed and reopened before retrying.
                    while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
                    	close();
                        LogUtils.error("add column failed:" + alterSql);
                        initDataAccess();
                    }
        		}else{
        			// If the existing varchar column is shorter, it is queued for widening. If it
        			// is longer, its length is adopted, so the later CHANGE and comTableCol never
        			// shrink it and avoid needless ALTERs.
        			if(col.colType.equals("varchar")){
        				Object lenObj =  existCol.get(col.colName).get("CHARACTER_MAXIMUM_LENGTH");
        				if(lenObj!=null){
        					// A length that cannot be parsed becomes 0, which queues the column
        					// for widening.
        					int len = (int)Convert.toInt( lenObj.toString(), 0);
	        				if(len<col.length){
	        					alterCols.add(col);
	        				}else if(len>col.length){
	        					col.length = len;
	        				}
        				}
        			}
        		}
        	}
        	//过滤下多余的列
        	for(String colName:existCol.keySet()){
        		String  colType = existCol.get(colName).get("DATA_TYPE").toString();
        		if(!tableDesc.containsKey(colName)){
        			TableFeild col = new TableFeild();
        			col.colName = colName;
        			col.colType = colType;
        			if(colType.equals("varchar")){
        				col.length =Convert.toInt( existCol.get(colName).get("CHARACTER_MAXIMUM_LENGTH").toString());
        			}
        			tableDesc.put(colName, col);
        			tableColList.add(col);
        			insertSql = buildInsertSql(tableName, tableColList);
        			updateSql = buildUpdateSql(tableName, tableColList);
        		}else if(colType.equals("decimal")){

        			String alterSql = "ALTER TABLE `" + tableName + "` CHANGE " + quoteCol(colName) + " " + quoteCol(colName) + " double ";
        			int tryTime = 0;
                    while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
                    	close();
                        LogUtils.error("CHANGE column failed:" + alterSql);
                        initDataAccess();
                    }
        		}
        	}
        	//alter column
        	if(!alterCols.isEmpty()){
        		String alterSql = "";
        		for(TableFeild col:alterCols){
        			if("mysql".equals(dbTypeName)){
        				alterSql =" ALTER TABLE  `" + tableName + "` CHANGE " + quoteCol(col.colName) + " " + quoteCol(col.colName) + " " + col.getType() ;
        				int tryTime = 0;
                        while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
                        	close();
                            LogUtils.error("CHANGE column failed:" + alterSql);
                            initDataAccess();
                        }
        			}
        		}
        	}

        	// Works out the current period number and compares it with the highest existing
        	// partition. If the table is behind, a partition is added. Otherwise expired
        	// partitions are dropped and the summary for the current period is activated.
        	if( !notPartitionedTable.containsKey(tableName)){
        		int partitionNum= 0;
	        	if (partitionType == 2)
	        		partitionNum = (int) Convert.toInt(
	                        DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis())));
	            else
	            	partitionNum = (int) Convert.toInt(
	                        DateUtils.format("yyyyMM", new Date(System.currentTimeMillis())));

	        	// max() on the names works because every name is "P" followed by a number of the
	        	// same width.
	        	selSql=" SELECT max(PARTITION_NAME) as PARTITION_NAME " +
	        			" FROM information_schema.`PARTITIONS` "+
	        			" WHERE TABLE_SCHEMA='"+ databaseName +"' and table_name ='"+ tableName +"'";
	        	String maxParName = access.queryForString(selSql) ;
	        	// Removes the leading "P", so partition PN gives the number N.
	        	maxPartiton = (int) Convert.toInt(  maxParName.substring(1));

	    		if( maxPartiton < partitionNum ){
	    			synchronized (mutex) {
                        flush();
	    	    		LogUtils.info("createTable addPartiton "+tableName+"="+partitionNum);
	    	    		addPartiton(tableName, partitionNum);
                    }
	    		}else {
                    synchronized (mutex) {
                        flush();
	    	    		deletePartiton(tableName, partitionNum);
	    	    		LogUtils.info("createTable active DBSummary "+tableName+"="+partitionNum);
	                    if (partitionType == 2)
	                    	DBSummary.activeSumPartiton(access, tableName, partitionNum);
	                    else
	                    	DBSummary.activeSumMonth(access, tableName, partitionNum);

	    			}
	    		}
        	}
        	createTableFlag = true;
        }

    }

    /**
     * Returns every partition (and subpartition) row whose name sorts at or below P followed by
     * delPartition, in table order. This string comparison works because all names have the same
     * width.
     */
    static List<Map<String, Object>> getTablePartions(String tableName, int delPartition) throws IOException {
        if (access == null) {
            throw new IOException("access is null");
        }
        String selSql = " SELECT PARTITION_NAME,SUBPARTITION_NAME,PARTITION_METHOD,SUBPARTITION_METHOD," +
                "PARTITION_EXPRESSION,SUBPARTITION_EXPRESSION,PARTITION_DESCRIPTION " +
                " FROM information_schema.`PARTITIONS` "
                + " WHERE TABLE_SCHEMA='" + databaseName + "' and table_name ='" + tableName
                + "' and PARTITION_NAME <='P" + delPartition + "' order by PARTITION_ORDINAL_POSITION ,SUBPARTITION_ORDINAL_POSITION";

        return access.queryForList(selSql);
    }

    /**
     * Takes the record time from time, then resTime, then dateTime, or uses now if none is
     * present. It truncates the time to whole seconds and stores it back as "time", then adds
     * yearno, monthno and dayno from it. For example, 1234567 ms becomes 1234000. Any failure is
     * only logged, which can leave the record without period fields.
     */
    void checkValuePartition(String tableName, Map<String, Object> value) {
        try {
            long time = System.currentTimeMillis();
            if ( value.containsKey("time")) {
                // A value that cannot be converted becomes 0, so such records fall into the
                // epoch's period.
                time = Convert.toLong( value.get("time"), 0L);
            }else if ( value.containsKey("resTime")) {
                time = Convert.toLong( value.get("resTime"), 0L);
            }else if ( value.containsKey("dateTime")) {
                time = Convert.toLong( value.get("dateTime"), 0L);
            }else{
                time = System.currentTimeMillis();
            }
            time = time - time%1000;
            value.put("time", time);
            Date tm = new Date(time);
            int monthno =(int) Convert.toInt(  DateUtils.format("yyyyMM", tm) );
            int dayno =(int) Convert.toInt(  DateUtils.format("yyyyMMdd", tm) );
            value.put("yearno", (int) Convert.toInt(  DateUtils.format("yyyy", tm) ));
            value.put("monthno", monthno);
            value.put("dayno", dayno);

        } catch (Throwable e) {
            LogUtils.error(tableName + " checkPartition", e);
        }
    }
    /**
     * Adds a partition when a record's period passes maxPartiton, then runs the per-table change
     * tracking. monthno and dayno are rewritten as ints, so partitions and inserts see numbers
     * whatever type the record carried.
     */
    void checkPartition(String tableName, Map<String, Object> value) {
        try {
        	int monthno =(int) Convert.toInt(  value.get("monthno") );
            int dayno =(int) Convert.toInt(  value.get("dayno") );
            // The period number for daily partitioning is the yyyyMMdd dayno; otherwise it is the
            // yyyyMM monthno.
            int partitionNum = partitionType == 2 ? dayno : monthno;
            value.put("monthno", monthno);
            value.put("dayno", dayno);

            // Only runs once maxPartiton is known. The flush happens before ADD PARTITION because
            // DDL commits implicitly.
            if( maxPartiton>0 && maxPartiton < partitionNum ){
    			synchronized (mutex) {
                    flush();
                    LogUtils.info("checkPartition addPartiton "+tableName+"="+partitionNum);
                    addPartiton(tableName, partitionNum);
                    maxPartiton = partitionNum;
                    clearAssertMap();
                }
    		}
            // For monthly partitioning, the summary is activated on every record, not only when a
            // partition is added.
            if (partitionType != 2) {
                clearAssertMap();
                DBSummary.activeSumMonth(access, tableName, partitionNum);
            }
            specialTable(tableName, value);
        } catch (Throwable e) {
            LogUtils.error(tableName + " checkPartition", e);
        }
    }

    /**
     * Adds the primary key, if missing, on id or logid plus the partition column. It also adds a
     * logid index and, for appstate, two host and app time indexes. InnoDB lists each partition of
     * a partitioned table under name#P#P<partition>, so those tables are found with a LIKE pattern
     * instead of an exact name.
     */
    private void createTableIndex(String tableName, List<TableFeild> tableColList) throws IOException {
        String selSql = "";
        //判断主键是否存在
        if (notPartitionedTable.containsKey(tableName))
            selSql = "SELECT a.NAME FROM " +
                    " information_schema.`INNODB_SYS_INDEXES` AS a " +
                    " INNER JOIN  information_schema.`INNODB_SYS_TABLES`AS b " +
                    " ON  a.table_id=b.table_id " +
                    " WHERE b.name='" + databaseName + "/" + tableName + "'" +
                    " group by a.NAME";
        else
            selSql = "SELECT a.NAME FROM " +
                    " information_schema.`INNODB_SYS_INDEXES` AS a " +
                    " INNER JOIN  information_schema.`INNODB_SYS_TABLES`AS b " +
                    " ON  a.table_id=b.table_id " +
                    " WHERE b.name like '" + databaseName + "/" + tableName + "#P#P%'" +
                    " group by a.NAME";
        List<Map<String, Object>> tableIndexs = access.queryForList(selSql);
        boolean createPrimary = true;
        if (tableIndexs != null && !tableIndexs.isEmpty()) {
            for (Map<String, Object> map : tableIndexs) {
                String idxName = Convert.toString(map.get("NAME"));
                if ("PRIMARY".equals(idxName))
                    createPrimary = false;
            }
        }

        if (createPrimary) {
            //添加主键
            String partionCol = "";
            if (!notPartitionedTable.containsKey(tableName)) {
                if (partitionType == 2)
                    partionCol = ",dayno";
                else
                    partionCol = ",monthno";
            }
            String createSql = "";
            // The key column is redefined as BIGINT NOT NULL in the same statement, because
            // primary key columns cannot be null.
            if (tableDesc.containsKey("id")) {
                // id 设为非空并添加主键
                createSql += "ALTER TABLE `" + tableName + "` CHANGE `id` " +
                        "`id` BIGINT(20) NOT NULL, ADD  PRIMARY KEY (`id`" + partionCol + ")";
            } else if (tableDesc.containsKey("logid")) {
                // logid 设为非空并添加主键
                createSql += "ALTER TABLE `" + tableName + "` CHANGE `logid` " +
                        "`logid` BIGINT(20) NOT NULL, ADD  PRIMARY KEY (`logid`" + partionCol + ")";
            }
            // Tables with neither id nor logid get no primary key.
            if (!createSql.isEmpty()) {
                int tryTime = 0;
                while (!execNoQuerySql(createSql) && tryTime++ < 2) {
                   	close();
                    LogUtils.error("CHANGE PRIMARY KEY failed:" + createSql);
                    initDataAccess();
                }
            }
        }
        //添加索引
        if (tableDesc.containsKey("logid")) {
            selSql = "";
            //判断索引是否存在
            if (notPartitionedTable.containsKey(tableName))
                selSql = "SELECT COUNT(0) FROM " +
                        " information_schema.`INNODB_SYS_INDEXES` AS a " +
                        " INNER JOIN  information_schema.`INNODB_SYS_TABLES`AS b " +
                        " ON  a.table_id=b.table_id " +
                        " WHERE b.name='" + databaseName + "/" + tableName + "'" +
                        " and a.name='" + tableName + "_logid' ";
            else
                selSql = "SELECT COUNT(0) FROM " +
                        " information_schema.`INNODB_SYS_INDEXES` AS a " +
                        " INNER JOIN  information_schema.`INNODB_SYS_TABLES`AS b " +
                        " ON  a.table_id=b.table_id " +
                        " WHERE b.name like '" + databaseName + "/" + tableName + "#P#P%'" +
                        " and a.name='" + tableName + "_logid' ";
            // Creates the index only when the count is 0; the result of the CREATE is not checked.
            if (access.queryForInt(selSql) == 0) {
                String csql = "CREATE INDEX " + tableName + "_logid" + " ON " + tableName + "(logid)";
                execNoQuerySql(csql);
            }
        }

        // indexNames and indexNameFileds are paired by position: appstate_hostname covers
        // (hostname,time) and appstate_appname covers (appname,time).
        if (tableName.equals("appstate")) {
            String indexNames[] = new String[]{tableName + "_hostname", tableName + "_appname"};
            String indexNameFileds[] = new String[]{"hostname,`time`", "appname,`time`"};
            for (int i = 0; i < indexNames.length; i++) {
                //判断索引是否存在
                selSql = "SELECT COUNT(0) FROM " +
                        " information_schema.`INNODB_SYS_INDEXES` AS a " +
                        " INNER JOIN  information_schema.`INNODB_SYS_TABLES`AS b " +
                        " ON  a.table_id=b.table_id " +
                        " WHERE b.name like '" + databaseName + "/" + tableName + "#P#P%'" +
                        " and a.name='" + indexNames[i] + "' ";
                if (access.queryForInt(selSql) == 0) {
                    String csql = "CREATE INDEX " + indexNames[i] + " ON " + tableName + "(" + indexNameFileds[i] + ")";
                    execNoQuerySql(csql);
                }
            }
        }
    }

    /**
     * The day number when the instance was created. clearAssertMap compares it with today's
     * number.
     */
    int lastDayNo = (int) Convert.toInt(DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis())));

    /**
     * Empties the two change-tracking caches once each time the day number increases, so the first
     * record of each container or process on a new day keeps its details.
     */
    void clearAssertMap() {
        int today = (int) Convert.toInt(DateUtils.format("yyyyMMdd", new Date(System.currentTimeMillis())));
        if (today > lastDayNo) {
            lastDayNo = today;
            hostContainerInspect.clear();
            hostAppProcs.clear();
        }
    }
    /*
    === table_addInspect ===
     */
    static Map<String, Map<String, Object>> hostContainerInspect = new HashMap<>();
    /**
     * The fields compared to decide whether a container's inspect state changed since its previous
     * record.
     */
    static String[] hostContainerInspectKeys = "containerId Created Status Running Paused Restarting OOMKilled Dead Pid ExitCode Error StartedAt FinishedAt".split(" ");

    /**
     * The key is containerName plus "-hostName" unless the name already contains that suffix:
     * container "web" on host "h1" gives "web-h1", and "web-h1" stays as it is. The new record's
     * snapshot replaces the old one. If every tracked field matches the old snapshot, the old
     * row's inspectinfo is set to null, so only rows where the state changed keep their inspect
     * detail.
     */
    void compUpdateHostContarinerInspect(Map<String, Object> value) {
        String hostName = Convert.toString(value.get("hostName"));
        String containerName = Convert.toString(value.get("containerName"));
        String hostContainKey = containerName;
        if (hostContainKey.indexOf("-" + hostName) == -1)
            hostContainKey = hostContainKey + "-" + hostName;
        Map<String, Object> newValue = new HashMap<String, Object>();
        Map<String, Object> oldVal = hostContainerInspect.put(hostContainKey, newValue);
        newValue.put("id", value.get("id"));
        newValue.put("hostName", value.get("hostName"));
        newValue.put("containerName", value.get("containerName"));
        for (String key : hostContainerInspectKeys) {
            newValue.put(key, value.get(key));
        }
        // There is nothing to compare on the first sighting of a key, or after a daily clear.
        if (oldVal == null || oldVal.isEmpty())
            return;
        // Two nulls count as equal; otherwise the new value's equals decides.
        boolean allEqual = true;
        for (String key : hostContainerInspectKeys) {
            Object newObj = value.get(key);
            Object oldItem = oldVal.get(key);
            if (newObj == null) {
                if (oldItem == null) {
                    continue;
                } else {
                    allEqual = false;
                    break;
                }
            } else {
                if (!newObj.equals(oldItem)) {
                    allEqual = false;
                    break;
                }
            }
        }
        if (allEqual) {
            String upsql = "update hostcontainerinspect set inspectinfo=null where id=?";
            synchronized (mutex) {
                // Uses the id saved in the previous snapshot, so the update targets the earlier
                // row, not the one being written.
                access.execUpdate(upsql, new Object[]{oldVal.get("id")});
            }
        }
    }

    /*
    === appcontainerprocs_top ===
     */
    static Map<String, Map<String, Object>> hostAppProcs = new HashMap<>();
    /**
     * The fields compared to decide whether a process entry changed since its previous record.
     */
    static String[] hostAppProcsKeys = "stime cmd pid".split(" ");

    /**
     * A pid of "0" blanks cmd and skips tracking. Otherwise the key is containerName:pid, for
     * example "web:42". When stime, cmd and pid all match the previous snapshot, the previous
     * row's cmd is set to null.
     */
    void compUpdateAppContainerProcs(Map<String, Object> value) {
        String containerName = Convert.toString(value.get("containerName"));
        String pid = Convert.toString(value.get("pid"));
        if (pid.equals("0")) {
            value.put("cmd", "");
            return;
        }
        String hostContainKey = containerName + ":" + pid;
        Map<String, Object> newValue = new HashMap<String, Object>();
        Map<String, Object> oldVal = hostAppProcs.put(hostContainKey, newValue);
        newValue.put("id", value.get("id"));
        newValue.put("pid", value.get("pid"));
        newValue.put("containerName", value.get("containerName"));
        for (String key : hostAppProcsKeys) {
            newValue.put(key, value.get(key));
        }
        if (oldVal == null || oldVal.isEmpty())
            return;
        boolean allEqual = true;
        for (String key : hostAppProcsKeys) {
            Object newObj = value.get(key);
            Object oldItem = oldVal.get(key);
            if (newObj == null) {
                if (oldItem == null) {
                    continue;
                } else {
                    allEqual = false;
                    break;
                }
            } else {
                if (!newObj.equals(oldItem)) {
                    allEqual = false;
                    break;
                }
            }
        }
        if (allEqual) {
            String upsql = "update appcontainerprocs set cmd=null where id=?";
            synchronized (mutex) {
                access.execUpdate(upsql, new Object[]{oldVal.get("id")});
            }
        }
    }

    /**
     * clearAssertMap does not empty this map, so it keeps one snapshot per host name for the life
     * of the process.
     */
    static Map<String, Map<String, Object>> hostInfos = new HashMap<>();
    static String[] hostInfosKeys = "Status State pid code IsLeader IsManager Reachability Availability".split(" ");

    /**
     * When the tracked status fields match the host's previous snapshot, the previous row's
     * inspect and dockerinfo columns are set to null.
     */
    void compUpdateHostInfo(Map<String, Object> value) {
        String hostname = Convert.toString(value.get("hostName"));
        Map<String, Object> newValue = new HashMap<String, Object>();
        Map<String, Object> oldVal = hostInfos.put(hostname, newValue);
        newValue.put("id", value.get("id"));
        newValue.put("hostName", value.get("hostName"));
        for (String key : hostInfosKeys) {
            newValue.put(key, value.get(key));
        }
        if (oldVal == null || oldVal.isEmpty())
            return;
        boolean allEqual = true;
        for (String key : hostInfosKeys) {
            Object newObj = value.get(key);
            Object oldItem = oldVal.get(key);
            if (newObj == null) {
                if (oldItem == null) {
                    continue;
                } else {
                    allEqual = false;
                    break;
                }
            } else {
                if (!newObj.equals(oldItem)) {
                    allEqual = false;
                    break;
                }
            }
        }
        if (allEqual) {
            String upsql = "update hostinfo set inspect=null,dockerinfo=null where id=?";
            synchronized (mutex) {
                access.execUpdate(upsql, new Object[]{oldVal.get("id")});
            }
        }
    }

    /**
     * Only these three tables get change tracking; records for any other table pass through
     * unchanged.
     */
    void specialTable(String tableName, Map<String, Object> value) {

        if (tableName.equals("hostcontainerinspect")) {
            compUpdateHostContarinerInspect(value);
        } else if (tableName.equals("appcontainerprocs")) {
            compUpdateAppContainerProcs(value);
        } else if (tableName.equals("hostinfo")) {
            compUpdateHostInfo(value);
        }
    }

    /**
     * Adds PN with VALUES LESS THAN (N+1) unless it already exists, using the usual three-attempt
     * retry. It activates the summary and then drops partitions that have passed the retention
     * period.
     */
    void addPartiton(String tableName, int partitionNum) throws ParseException, IOException{
    	String selSql = " SELECT count(0) c "+
    			" FROM information_schema.`PARTITIONS` "+
    			" WHERE TABLE_SCHEMA='"+ databaseName +"' and table_name ='"+tableName+"' and PARTITION_NAME ='P"+partitionNum+"' ";

        if ( access.queryForInt(selSql) == 0  ) {
        	String alterSql = "ALTER TABLE `"+tableName+"` ADD PARTITION (PARTITION P"+ partitionNum  +" VALUES LESS THAN("+(partitionNum+1)+") )";
        	int tryTime = 0;
            while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
            	close();
                LogUtils.error("ADD PARTITION failed:" + alterSql);
                initDataAccess();
            }
        }
        // Six-digit yyyyMM numbers can never exceed this value, so only yyyyMMdd day numbers
        // trigger the summary here.
        if ( partitionNum > 20180000) {
        	LogUtils.info("addPartiton activeSum DBSummary "+ tableName + "=" + partitionNum);
			DBSummary.activeSumPartiton(access, tableName, partitionNum);
        }
        deletePartiton(tableName, partitionNum);
    }

    /**
     * The cutoff is datNo minus reservedSize days or months. With daily partitions and
     * reservedSize 7, day N gives the day seven days before N, and every partition numbered at or
     * below the cutoff is dropped. For the listed tables the two adjustments cancel to a fixed 60
     * days. hostcontainerinspect and *_processlist tables keep only one day when reservedSize is
     * above 1.
     */
    void deletePartiton(String tableName, int datNo) throws ParseException, IOException{
    	Map< String ,Integer > delPar = new HashMap<String,Integer>();
    	 Calendar calender =Calendar.getInstance();
    	 int delPartition = 0;
    	if (partitionType == 2) {
    		calender.setTime(  DateUtils.parse(  "yyyyMMdd", datNo+""));
			calender.add(Calendar.DATE, -reservedSize);
			if("appoptlog".equals(tableName)
					|| "elasticappalert".equals(tableName)
					|| "elasticappscore".equals(tableName)
					|| "elastichostscore".equals(tableName)
					|| "elasticapphostscore".equals(tableName)
					){
				calender.add(Calendar.DATE, reservedSize-60);
			}else{
				if( reservedSize>1 && ("hostcontainerinspect".equals(tableName) || tableName.endsWith("_processlist")))
		    		calender.add(Calendar.DATE, reservedSize-1);
			}
	    	delPartition = (int) Convert.toInt(DateUtils.format("yyyyMMdd", calender.getTime()));

		} else {
			calender.setTime(  DateUtils.parse(  "yyyyMM", datNo+""));
			calender.add(Calendar.MONTH, -reservedSize);
			delPartition = (int) Convert.toInt(DateUtils.format("yyyyMM", calender.getTime()));
		}
		List<Map<String, Object>> parList = getTablePartions(tableName, delPartition);

		int parVal;
		String parName ;
        // Rows repeat a partition name once per subpartition; keying delPar by name makes each
        // partition drop only once.
        for (Map<String, Object> map : parList) {
        	parName = map.get("PARTITION_NAME").toString();
        	parVal = (int)Convert.toInt( parName.substring(1));
        	if (delPartition >= parVal ) {
        		delPar.put(parName, parVal);
			}
		}
        for (String parName1 : delPar.keySet()) {
        	String alterSql = "ALTER TABLE "+tableName+" DROP PARTITION "+parName1;
			int tryTime = 0;
			while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
				close();
				LogUtils.error("DROP PARTITION failed:" + alterSql);
				initDataAccess();
			}
		}
    }

    /**
     * Statement failures are logged and reported as false. A "Duplicate column name" error is
     * treated as success, so adding a column that already exists counts as done.
     */
    static boolean execNoQuerySql(String sql) {
    	try {
    		synchronized (mutex) {
    			return access.execNoQuerySql(sql);
			}
    	}catch (Throwable e) {
    		if(e.getMessage().indexOf("Duplicate column name")>=0){
    			LogUtils.warn("exec:"+sql,e);
    			return true;
    		}else{
    			LogUtils.error("exec:"+sql,e);
    			return false;
    		}
		}
    }
    /**
     * Compares a record with the description. Unknown keys become new columns. For known varchar
     * columns, the length grows to twice the value's length when needed: a column of length 20
     * given an 11-character value becomes 22. keyName is also filled here for columns that were
     * adopted from the table. Any DDL is preceded by a flush.
     */
    void comTableCol(String tableName, Map<String, Object> values) throws IOException {
        List<TableFeild> newCols = new ArrayList<>();
        List<TableFeild> alterCols = new ArrayList<>();
        for (String colName : values.keySet()) {
            TableFeild col = tableDesc.get(colName.toLowerCase());
            if (col == null) {
                newCols.add(buildColDesc(tableName,colName, values.get(colName)));
            } else {
                if (col.keyName == null || col.keyName.isEmpty())
                    col.keyName = colName;

                if (col.colType.equals("varchar")) {
                    String val = Convert.toString(values.get(colName), "");
                    if (col.length < val.length() * 2) {
                        col.length = val.length() * 2;
                        alterCols.add(col);
                    }
                }
            }
        }

        if (!newCols.isEmpty() || !alterCols.isEmpty()){
            flush();
            if (!newCols.isEmpty()){
            	String alterSql = "";
            	for (TableFeild col : newCols) {
                    // Registered before the ALTER, so the description includes the column even if
                    // all attempts fail.
                    tableDesc.put(col.colName, col);
                    tableColList.add(col);
                    if ("mysql".equals(dbTypeName)) {
                        alterSql = "ALTER TABLE `" + tableName + "` ADD COLUMN (" + quoteCol(col.colName) + " " + col.getType() + ") ";
                        int tryTime = 0;
                        while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
                           	close();
                            LogUtils.error("add column failed:" + alterSql);
                            initDataAccess();
                        }
                    }
                }
            	// The SQL is rebuilt once after all new columns are appended, so the placeholders
            	// match tableColList.
            	insertSql = buildInsertSql(tableName, tableColList);
            	updateSql = buildUpdateSql(tableName, tableColList);
            }
            if (!alterCols.isEmpty()){
            	String alterSql = "";
            	for (TableFeild col : alterCols) {
            		if("mysql".equals(dbTypeName)){
            			alterSql =" ALTER TABLE  `" + tableName + "` CHANGE " + quoteCol(col.colName) + " " + quoteCol(col.colName) + " " + col.getType() ;
            			int tryTime = 0;
                        while (!execNoQuerySql(alterSql) && tryTime++ < 2) {
                        	close();
                            LogUtils.error("update column failed:" + alterSql);
                            initDataAccess();
                        }
            		}
            	}
            }
        }
    }

    /**
     * Binds every non-key column in list order, then the key in the WHERE clause. Columns id and
     * name on clusterhost give "update clusterhost set `name`=?  where `id`=?". Returns an empty
     * string for tables without an update key.
     */
    String buildUpdateSql(String tableName, List<TableFeild> tableColList) {
        if (!updateTableKeys.containsKey(tableName)) {
            return "";
        }
        String sql = "update "+ tableName+" set ";
        String colNames = "";
        String key = updateTableKeys.get(tableName);
        for (TableFeild col : tableColList) {
            if(col.colName.equals(key)){
                continue;
            }
            colNames += "," + quoteCol(col.colName) + "=? ";
        }
        sql += colNames.substring(1) + " where `"+key+"`=?";
        return sql;
    }
    /**
     * Columns a and b on table t give "insert into t(`a`,`b`)values(?,?)", with placeholders in
     * tableColList order.
     */
    String buildInsertSql(String tableName, List<TableFeild> tableColList) {
        String sql = "insert into " + tableName + "(";
        String colNames = "";
        String values = "";
        for (TableFeild col : tableColList) {
            colNames += "," + quoteCol(col.colName);
            values += ",?";
        }
        sql += colNames.substring(1) + ")values(" + values.substring(1) + ")";
        return sql;
    }

    /**
     * Binds each column from the record by keyName. Time columns are converted from epoch
     * milliseconds to Date, bool columns and Boolean values are coerced, and lists and maps become
     * JSON. The rows are then added to the buffer, so they can be dumped to file if the later
     * commit fails.
     */
    private void insertIntoTable(String tableName,List<Map<String, Object>> list) {
        synchronized (mutex) {
            access.execUpdateBatch(insertSql, list.size() + 1, new IParamsSetter() {
                public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                    Map<String, Object> value = list.get(i);
                    int idx = 1;
                    for (TableFeild col : tableColList) {
                        Object val = value.get(col.keyName);
                        if (val == null) {
                            pstmt.setObject(idx++, val);
                        } else {

                            if (val instanceof Integer || val instanceof Boolean || val instanceof Long
                                    || val instanceof Double || val instanceof String || val instanceof Date
                            ) {

                                if (timeColNames.containsKey(col.colName)) {
                                    if (timeColNames.get(col.colName)) {
                                        val = new Date(Convert.toLong(val, 0l));
                                    } else
                                        try {
                                            val = DateUtils.parse(Convert.toString(val));
                                        } catch (ParseException e) {

                                        }
                                } else if (val instanceof Boolean || col.colType.equals("bool")) {
                                    val = Convert.toBool(val);
                                }
                                pstmt.setObject(idx++, val);
                            } else if (val instanceof List || val instanceof Map) {
                                String json = JsonZkSerializer.serializes(val);
                                pstmt.setObject(idx++, json);
                            } else {
                                pstmt.setObject(idx++, val);
                            }
                        }
                    }
                }

                public int batchSize() {
                    return list.size();
                }
            });
            addWriteBufer(tableName, list);
        }
    }
    /**
     * The single-row insert used for upsert tables when no row with the key exists. It applies the
     * same time and JSON conversions but no boolean coercion, and also buffers the row.
     */
    private void insertIntoTable(String tableName,Map<String, Object> value) {
    	Object params[] = new Object[tableColList.size()];
    	String json="";
	    int idx=0;
	    for (TableFeild col : tableColList) {
	        Object val = value.get(col.keyName);
	        if (timeColNames.containsKey(col.colName)) {
	            if (timeColNames.get(col.colName)) {
	                val = new Date(Convert.toLong(val, 0l));
	            } else {
	                try {
	                    val = DateUtils.parse(Convert.toString(val));
	                } catch (ParseException e) {

	                }
	            }
	        } else if (val instanceof List || val instanceof Map) {
	            json = JsonZkSerializer.serializes(val);
	            val = json;
	        }
	        params[idx++] =val;
	    }
        synchronized (mutex) {

	    	access.execUpdate(insertSql,params);
	    	addWriteBufer(tableName, value);
		}
    }
    /**
     * The parameter order matches buildUpdateSql: every column except the key, then the key value
     * last.
     */
    private void updateTable(String tableName,List<Map<String, Object>> list) {
    	String key = updateTableKeys.get(tableName);
        synchronized (mutex) {
            access.execUpdateBatch(updateSql, flushSize, new IParamsSetter() {
                public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                    Map<String, Object> value = list.get(i);
                    int idx = 1;
                    for (TableFeild col : tableColList) {
                        if(key.equals(col.keyName))
                            continue;
                        Object val = value.get(col.keyName);

                        if (val instanceof Integer || val instanceof Boolean || val instanceof Long
                                || val instanceof Double || val instanceof String || val instanceof Date
                    ) {

                        if (timeColNames.containsKey(col.colName)) {
                            if (timeColNames.get(col.colName)) {
                                val = new Date(Convert.toLong(val, 0l));
                            } else
                                try {
                                    val = DateUtils.parse(Convert.toString(val));
                                } catch (ParseException e) {


                                }
                        } else if (val instanceof Boolean || col.colType.equals("bool")) {
                            val = Convert.toBool(val);
                        }
                        pstmt.setObject(idx++, val);
                    } else if (val instanceof List || val instanceof Map) {
                        String json = JsonZkSerializer.serializes(val);
                        pstmt.setObject(idx++, json);
                    } else{
                        pstmt.setObject(idx++, val);
                    }
                    }
                    pstmt.setObject(idx++, value.get(key));
                }

                public int batchSize() {
                    return list.size();
                }
            });
        }
    }
    /**
     * Binds the non-key columns and then the key, in buildUpdateSql order, and logs a warning when
     * no row is affected. Unlike the inserts, updated rows are not added to the buffer.
     */
    private void updateTable(String tableName,Map<String, Object> value) {
        String key = updateTableKeys.get(tableName);
        Object params[] = new Object[tableColList.size()];
        String json="";
        int idx=0;
        for (TableFeild col : tableColList) {
            if(key.equals(col.keyName))
                continue;
            Object val = value.get(col.keyName);
            if (timeColNames.containsKey(col.colName)) {
                if (timeColNames.get(col.colName)) {
                    val = new Date(Convert.toLong(val, 0l));
                } else {
                    try {
                        val = DateUtils.parse(Convert.toString(val));
                    } catch (ParseException e) {

                    }
                }
            } else if (val instanceof List || val instanceof Map) {
                json = JsonZkSerializer.serializes(val);
                val = json;
            }
            params[idx++] =val;
        }
        params[idx++] = value.get(key);
        synchronized (mutex) {

            int res = access.execUpdate(updateSql,params);
            if(res==0)
                LogUtils.warn("update "+tableName+" failed:"+value);
        }
    }
    /**
     * Error logs per table are limited to one per minute, using the time of the last logged error.
     */
    Map<String,Long> outErrorTimes  = new HashMap<>();
    public boolean write(String tableName,List<Map<String, Object>> list) {
        return  write(tableName,list, false);
    }
    /**
     * Makes up to two passes. Each pass copies the records, adds the period fields, brings the
     * schema up to date and then writes. A JdbcException during preparation on the first pass
     * closes the connection and retries. Any other preparation failure buffers the records and
     * returns false. Passing flash as true commits immediately; otherwise the rows wait for the
     * next flush.
     */
    public boolean write(String tableName,List<Map<String, Object>> list,boolean flash) {
        if (list.isEmpty())
            return true;
        long nTime = System.currentTimeMillis();
        // After the third consecutive connection failure at time T, a call at T+10s is skipped and
        // a call at T+31s tries again.
        if (dbDisConnTimes > 2 && (nTime - dbDisConnTime) < 30 * 1000) {
            LogUtils.error("db disconnected skip " + tableName + "   size:" + list.size());
            return false;
        }
        int tryTime = 0;
        // tryTime is incremented before each pass, so it is 1 on the first pass and 2 on the
        // second; the tryTime < 2 test is true only on the first.
        while (tryTime++ < 2) {
        	 List<Map<String, Object>> values = new ArrayList<>();
	        try {
	            DBWriter.initDataAccess();
	            if (access == null)
	                throw new IOException("连接日志数据库失败");

	            for (Map<String, Object> val : list) {
	                // The copy keeps the added time, period and cmd fields out of the caller's
	                // maps.
	                Map<String, Object> value = new HashMap<String, Object>(val);
	                values.add(value);
	                //先只判断记录时间
	                if(!notPartitionedTable.containsKey(tableName))
	                	checkValuePartition(tableName, value);
	                // The description is rebuilt when there is none yet, when the table is not
	                // confirmed, or when the map and the list have drifted apart.
	                if (tableDesc.isEmpty() || (!createTableFlag)  || tableDesc.size() != tableColList.size() ) {
	                    buildTablDesc(tableName, value);
	                }
	            	if(!notPartitionedTable.containsKey(tableName))
	            		checkPartition(tableName, value);
	            	comTableCol(tableName, value);
	            }
	        } catch (Throwable e) {
	        	if( tryTime <2 && e instanceof JdbcException  ){
	        		synchronized (mutex) {
	                    close();
                    }
                    continue;
                }
	        	
	        	// If the failure came before any copy was made, the original records are buffered
	        	// instead. Either way, they reach the error files on the next flush or close.
	        	addWriteBufer(tableName,values.isEmpty()? list:values);
                Long errTime = outErrorTimes.get(tableName);
                long nowTime = System.currentTimeMillis();
	            if(errTime!= null && nowTime - errTime <=60*1000)
                    return false;
	        	LogUtils.error(" write: "+tableName+" error:"+e.getMessage(),e);
                outErrorTimes.put(tableName,nowTime);
                
	        	return false;
	        }
	        try {

	            if(updateTableKeys.containsKey(tableName)) {
	                String key = updateTableKeys.get(tableName);
	                for (Map<String, Object> value : values) {
	                    // A count query per record decides between update and insert for upsert
	                    // tables.
	                    int size = access.queryForInt("select count(0) from  `"+tableName+"` where `"+key+"`=?",new Object[]{value.get(key)});
	                    if(size>0)
	                        updateTable(tableName, value);
	                    else
	                        insertIntoTable(tableName,value);
                    }
                }else{
                    insertIntoTable(tableName,values);
                }

	            // The commit is deferred to flush unless flash asks for it now.
	            needCommit = true;
	            if (flash)
	                flush();
	            return true;
	        } catch (Throwable e) {
                Long errTime = outErrorTimes.get(tableName);
                long nowTime = System.currentTimeMillis();
                if(errTime== null ||  nowTime - errTime >60*1000){
                    LogUtils.error(" write: "+tableName+" error:"+e.getMessage(),e);
                    outErrorTimes.put(tableName,nowTime);
                }
	            // Duplicate-key failures return at once and keep the connection and description.
	            if(e.getMessage()!= null && e.getMessage().indexOf("Duplicate entry ")>=0){
	            	return false;
	            }
	            // On a truncation error, the flush commits or dumps what is pending before
	            // returning.
	            if(e.getMessage()!= null && e.getMessage().indexOf("Data truncated ")>=0){
	            	flush();
	            	return false;
	            }
	            // Only the read-only-status failure keeps the table description. Every other
	            // failure clears it, so the next write rebuilds it from the database.
	            boolean  reInsertDb = false;
	            if(e instanceof JdbcException ){
	            	String msg = (e.getMessage()!=null? e.getMessage() : "");
	            	if(msg.indexOf("Could not retrieve transation read-only status server")>=0)
	            		reInsertDb = true;
	            }
                synchronized (mutex) {
                    close();
                    if( !reInsertDb){
    					tableColList.clear();
                        tableDesc.clear();
                        createTableFlag = false;
                    }

                    // 重新写入缓冲中的记录
                    if( reInsertDb && !flash ){
                        List<String> fileNames = new ArrayList<>(tableBufer.keySet());
                        Map<String, List<Map<String, Object>>> buffered = new HashMap<>(tableBufer);
                        tableBufer.clear();
                        bufferSize =0;
                        for (String fileName : fileNames) {
                            List<Map<String, Object>> records = buffered.get(fileName);
                            DBWriter out = dbimpl.getOutput(fileName);
                            if(out!= null &&records !=null && !records.isEmpty())
                                out.write(fileName.toLowerCase(), records,true);
                        }
                    }
				}

	        }
        }
        // Insert-stage failures other than duplicate or truncation fall through to a second pass;
        // reaching here means both passes failed.
        return false;
    }


	/**
	 * If rows are pending, they are committed and the buffer is dropped, since those rows are now
	 * stored. If not, any buffered rows are dumped to files. On failure the buffer is dumped,
	 * pending work is rolled back and a new connection is opened; errors during this recovery are
	 * swallowed. needCommit is cleared in every case.
	 */
	public static void flush() {
		synchronized (mutex) {
			try {
				if (needCommit) {
					access.commit();
					tableBufer.clear();
					LogUtils.info("flush log to db:bufferSize=" + bufferSize);
					bufferSize = 0;
				} else if (bufferSize > 0) {
					writeBuferToFile();
				}
			} catch (Throwable e) {
				writeBuferToFile();
				LogUtils.error("DbWriter flush:" + e.getMessage());
				try {
					if (needCommit)
						access.rollback();
					DataSourceManager.destroy();
					conn = DataSourceManager.getConnection(dbKey);
					conn.setAutoCommit(false);
					access = DataAccessFactory.getInstance(conn);
				} catch (Exception e1) {

				}
			} finally {
				needCommit = false;
			}
		}
	}

    /**
     * Rows written since the last commit, grouped by table. bufferSize counts them across all
     * tables and is reset whenever the buffer is cleared.
     */
    final static Map<String,List<Map<String, Object>>>tableBufer = new HashMap<>();
    static  int bufferSize = 0;
    private  void  addWriteBufer(String tableName, List<Map<String, Object>> list) {
    	for (Map<String, Object> map : list) {
    		addWriteBufer(tableName, map);
		}
    }
    /**
     * Static and unsynchronised; callers in this file hold mutex when they add rows after an
     * insert.
     */
    public static void addWriteBufer(String tableName,Map<String, Object> val) {
        List<Map<String, Object>> tableLog = tableBufer.get(tableName);
        if (tableLog == null) {
            tableLog = new ArrayList<>();
            tableBufer.put(tableName, tableLog);
        }
        tableLog.add(val);
        bufferSize++;
    }

    /**
     * Commits pending rows, or dumps the buffer, before closing the connection. It then clears
     * access and conn and destroys the pools, so the next init opens a fresh connection for dbKey.
     */
    public static void close() {
        try {
            if (access != null && needCommit)
                flush();
            else
                writeBuferToFile();

        } catch (Exception e) {
            LogUtils.error("DbWriter close", e);
        } finally {
        	try {
                if (access != null)
                    access.getConnection().close();
            } catch (Throwable e) {

            }
            needCommit = false;
            access = null;
            synchronized (mutex) {
            	DataSourceManager.destroy();
                conn = null;
            }
        }
    }

    /**
     * Forces the next write to rebuild the description and check the table again.
     */
    public void reset() {
        createTableFlag = false;
    }

    /**
     * The first matching rule decides the type. Names such as error, errmsg, msg and cmd become
     * text; score becomes double; cputime becomes bigint except on systopps. A null value becomes
     * varchar(128), the strings "true" and "false" become bool, and time names become dateTime.
     * Other strings get twice their length, so key "HostName" with value "node-1" gives column
     * "hostname" varchar(12). An empty string gets 64.
     */
    TableFeild buildColDesc(String tableName, String colName, Object val) {
        TableFeild col = new TableFeild();
        col.keyName = colName.trim();
        col.colName = colName.toLowerCase();

        if (col.colName.equals("error") || col.colName.equals("errmsg") || col.colName.equals("msg"))
            col.colType = "text";
        else if("containername".equals(col.colName) || "appname".equals(col.colName)){
        		 // containername and appname get fixed varchar lengths of 256 and 64 whatever the
        		 // sample value.
        		 col.colType = javaTypeMap.get(String.class);
        		 if ("appname".equals(col.colName)) {
						col.length = 64;
 				} else {
						col.length = 256;
 				}
        }else if("cmd".equals(col.colName))
            col.colType ="text";
        else if("cputime".equals(col.colName) && !"systopps".equals(tableName))
            col.colType ="bigint";
        else if("score".equals(col.colName))
            col.colType =javaTypeMap.get(Double.class);
            else if (val == null) {
            col.colType = javaTypeMap.get(String.class);
            col.length = 128;
        }

        else if (val.equals("true") || val.equals("false")) {
            col.colType = javaTypeMap.get(Boolean.class);
        } else if (timeColNames.containsKey(col.colName)) {
            col.colType = javaTypeMap.get(Date.class);
        } else if (val instanceof String) {
            col.colType = javaTypeMap.get(String.class);
            int len = ((String)val).length()* 2;
            col.length  = len>0?len:64;
        } else if (val instanceof List) {
            col.colType = javaTypeMap.get(List.class);
        } else if (val instanceof Map) {
            col.colType = javaTypeMap.get(Map.class);
        } else if (javaTypeMap.containsKey(val.getClass())) {
            col.colType = javaTypeMap.get(val.getClass());
        } else {
            col.colType = javaTypeMap.get(String.class);
            if (col.colType == null)
                col.colType = "";
            col.length = 128;
        }
        return col;
    }

    /**
     * Appends each table's buffered rows as one JSON object per line to that table's error file. A
     * failure for one table is logged and the others continue. The buffer is always emptied
     * afterwards, so rows that could not be written are dropped.
     */
    public static void writeBuferToFile() {
        Map<String, Integer> tableRes = new HashMap<>();
        try {
            for (String tableName : tableBufer.keySet()) {
                List<Map<String, Object>> tableLog = tableBufer.get(tableName);
                BufferedWriter out = null;

                try {
                    if (tableLog.isEmpty())
                        continue;
                    tableRes.put(tableName, tableLog.size());
                    out = getOutput(tableName);
                    for (Map<String, Object> val : tableLog) {
                        String json = JsonZkSerializer.serializes(val);
                        if (json.indexOf("\n")>0) {
                            json = json.replaceAll("\\n", "\\n");
                        }
                        out.write(json);
                        out.write("\n");
                    }
                    out.flush();
                } catch (Throwable e) {
                    LogUtils.error("未提交到db的日志输出" + tableName + "到文件失败：记录数" + tableLog.size(), e);
                } finally {
                    ToolUtil.close(out);
                }
            }

        } catch (Throwable e) {
            LogUtils.warn("flush db failed logs:bufferSize=" + bufferSize + " " + tableRes);
            tableBufer.clear();
            bufferSize = 0;
            return;
        }
        LogUtils.warn("flush db failed logs:bufferSize=" + bufferSize + " " + tableRes);
        tableBufer.clear();
        bufferSize = 0;
    }


    static String getDestDir() throws IOException {
        // The error files live under the installer folder of the cluster's configured install-logs
        // path, which is created when missing.
        String outputPath = DaemonMaster.master.deployExec.clusterConfig.appInstallLogsPath + "/installer/";
        File destDir = new File(outputPath);
        if (!destDir.exists()) {
            if (!destDir.mkdirs())
                throw new IOException("输出目录不存在，并且创建失败:" + outputPath);
        }
        return outputPath;
    }

    /**
     * Builds the path <dest>/logdb/<name>.<day number>.err and tries to open it up to three times.
     * If every attempt fails it returns null, and the per-table catch in writeBuferToFile logs
     * that table as failed.
     */
    static BufferedWriter getOutput(String fileName) throws IOException {
        int retry = 0;
        int dayYM = (int) Convert.toInt(InstallConstant.getDayNo());
        String outputFile = getDestDir() + File.separator + "/logdb/" + File.separator + fileName + "." + dayYM + ".err";

        BufferedWriter out = null;
        while (out == null && retry++ < 3) {
            try {
                out = SysConfig.openFile(outputFile, "utf8", true);
                break;
            } catch (IOException e) {
                LogUtils.error("打开输出文件失败：" + outputFile, e);
            }
        }
        return out;
    }

    /**
     * Opens a connection, writes one record of mixed value types (numbers, strings, a list, a map,
     * dates) to a single table, then closes. Because write sets needCommit, close commits the row.
     */
    public static void main(String[] args) throws IOException, SQLException {
        DBWriter writer = null;
        DBWriter.init("<db-user>", "<db-password>", "jdbc:mysql://203.0.113.10:3306/paaslog?autoReconnect=true");
        writer = new DBWriter(null);
        Map<String, Object> source = new HashMap<>();
        source.put("id", 3);
        source.put("time", System.currentTimeMillis());
        source.put("timeLong", System.currentTimeMillis());
        source.put("age", 15);
        source.put("type", "doc");
        source.put("multi", "test");
        source.put("score", 5.5);
        source.put("list", new ArrayList<>());
        source.put("map", new HashMap<>());
        source.put("timeDate", new Date(System.currentTimeMillis()));
        source.put("timeStr", new Date(System.currentTimeMillis()).toLocaleString());
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(source);
        writer.write("paas_201709", list);


        LogUtils.info("###################");
        DBWriter.close();
    }

}
