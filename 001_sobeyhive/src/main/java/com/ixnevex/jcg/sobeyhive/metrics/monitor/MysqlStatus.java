/*
 * Samples MySQL server counters on each run, turns cumulative counters into per-interval deltas
 * and rates, and supplies the SQL fragments used to summarise stored samples. A static block
 * builds short column names from the status names and fills the shared summary descriptor once per
 * class load. run reads SHOW VARIABLES and SHOW GLOBAL STATUS into one map and maps each value to
 * its short column. It subtracts the previous sample kept in lastRow, then derives qps, tps and
 * two InnoDB percentages. configure may prepend an appName column to the shared descriptor, at
 * most once per class.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.IRowHandler;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlStatus extends MysqlBase {

	/**
	 * Shared by every instance: initSql fills it and addAppNameOutSql rewrites it, so all
	 * instances of this class use one column layout.
	 */
	static MonitorConfig.MonitorDataSummaryPO dataSumPo = new MonitorConfig.MonitorDataSummaryPO();

	/**
	 * Static guard so the appName prefix is added once, even when several instances are configured
	 * with outputAppName.
	 */
	static boolean isAddedAppNameCol = false;

	/**
	 * Previous sample of this instance, including its cur_ deltas and rates; null until the first
	 * successful run.
	 */
	Map<String, Object> lastRow = null;
	/**
	 * Names read on each run, lowercase to match the keys stored from the query results; each
	 * entry becomes a column of the sample row.
	 */
	static String[] gStatus = new String[]{"uptime", "open_files", "open_tables","max_connections", "threads_connected", "threads_running", "max_used_connections", "connections", "threads_created", "questions", "com_select", "com_insert", "com_update", "com_delete", "com_commit", "com_rollback", "bytes_received", "bytes_sent", "slow_queries", "table_locks_immediate", "table_locks_waited", "innodb_row_lock_waits", "innodb_row_lock_time_avg", "created_tmp_disk_tables", "created_tmp_tables", "innodb_rows_deleted", "innodb_rows_inserted", "innodb_rows_read", "innodb_rows_updated","innodb_buffer_pool_pages_total","innodb_buffer_pool_pages_free","innodb_buffer_pool_pages_data","innodb_buffer_pool_pages_dirty","innodb_buffer_pool_pages_flushed","innodb_buffer_pool_read_requests","innodb_buffer_pool_reads","innodb_page_size","innodb_pages_created","innodb_pages_read","innodb_pages_written","innodb_data_reads","innodb_data_writes","innodb_log_write_requests","innodb_log_writes","innodb_os_log_written"};
	/**
	 * Names for which run also stores a cur_ prefixed delta against the previous sample; gauges
	 * such as uptime, open_files and the buffer pool total and free pages are not in this list.
	 */
	static String[] incName = new String[]{"threads_connected", "threads_running", "max_used_connections", "threads_created", "questions", "com_select", "com_insert", "connections", "com_update", "com_delete", "com_commit", "com_rollback", "bytes_received", "bytes_sent", "slow_queries", "table_locks_immediate", "table_locks_waited", "created_tmp_disk_tables", "created_tmp_tables", "innodb_rows_deleted", "innodb_rows_inserted", "innodb_rows_read", "innodb_rows_updated", "innodb_buffer_pool_pages_data","innodb_buffer_pool_pages_dirty","innodb_buffer_pool_pages_flushed","innodb_buffer_pool_read_requests","innodb_buffer_pool_reads","innodb_page_size","innodb_pages_created","innodb_pages_read","innodb_pages_written","innodb_data_reads","innodb_data_writes","innodb_log_write_requests","innodb_log_writes","innodb_os_log_written","innodb_row_lock_waits"};

	/**
	 * Maps each full status name to the short column name used in rows and in the summary SQL.
	 */
	static Map<String, String> fieldMap = new HashMap<String, String>();
	static {
		for (String string : gStatus) {
			// Replacements run in this order on the whole name, so earlier ones shape later
			// matches: innodb_buffer_pool_read_requests becomes idb_buf_pl_read_rqts, and
			// created_tmp_disk_tables becomes crtd_tmp_disk_tbs because table is shortened before
			// created. The column names in initSql must match these results.
			fieldMap.put(string, string.replace("table", "tb").replace("buffer", "buf").replace("innodb", "idb").replace("page", "pg")
					.replace("created", "crtd").replace("written", "wrt").replace("inserted", "ist").replace("deleted", "del").replace("flushed", "fld")
					.replace("request", "rqt").replace("pool", "pl").replace("connection", "conn").replace("rollback", "rlbk")
					.replace("updated", "upd").replace("received", "rev").replace("queries", "qry"));
		}

		// Runs once per class load, before any instance reads dataSumPo.
		initSql();
	}

	static void initSql() {

		// Column definitions for the summary table; the names must match the aliases produced by
		// srcSql and destSql.
		String sqlcol = "questions bigint(18), max_conns bigint(18),                     uptime bigint(18),                        max_open_files bigint(18),                avg_open_files bigint(18),                max_open_tbs bigint(18),                  avg_open_tbs bigint(18),                  max_used_conns bigint(18),                conns bigint(18),                         threads_crtd bigint(18),                  qps double(18,4),                      tps double(18,4),                      com_select bigint(18),                    com_insert bigint(18),                    com_update bigint(18),                    com_delete bigint(18),                    com_commit bigint(18),                    com_rlbk bigint(18),                      bytes_rev bigint(18),                     bytes_sent bigint(18),                    slow_qry bigint(18),                      tb_locks_immediate bigint(18),            tb_locks_waited bigint(18),               idb_row_lock_waits bigint(18),            crtd_tmp_disk_tbs bigint(18),             crtd_tmp_tbs bigint(18),                  idb_rows_del bigint(18),                  idb_rows_ist bigint(18),                  idb_rows_read bigint(18),                 idb_rows_upd bigint(18),                  idb_buf_pl_pgs_total bigint(18),          idb_buf_pl_pgs_free bigint(18),           idb_buf_pl_pgs_data bigint(18),           idb_buf_pl_pgs_dirty bigint(18),          idb_buf_pl_pgs_fld bigint(18),            idb_buf_pl_pgs_ratio double(18,4),     idb_buf_pl_read_rqts bigint(18),          idb_buf_pl_reads bigint(18),              innodb_buffer_read_hits double(18,4),  idb_pg_size bigint(18),                   idb_pgs_crtd bigint(18),                  idb_pgs_read bigint(18),                  idb_pgs_wrt bigint(18),                   idb_data_reads bigint(18),                idb_data_writes bigint(18),               idb_log_writes bigint(18),                idb_log_write_rqts bigint(18),            idb_os_log_wrt bigint(18),"
		+"threads_running bigint(18),max_threads_running bigint(18)";

		// Insert column list, kept in the same order as the select expressions in srcSql and
		// destSql.
		String intoSql = "questions,max_conns,uptime,max_open_files,avg_open_files,max_open_tbs,avg_open_tbs,max_used_conns,conns,threads_crtd,qps,tps,com_select,com_insert,com_update,com_delete,com_commit,com_rlbk,bytes_rev,bytes_sent,slow_qry,tb_locks_immediate,tb_locks_waited,idb_row_lock_waits,crtd_tmp_disk_tbs,crtd_tmp_tbs,idb_rows_del,idb_rows_ist,idb_rows_read,idb_rows_upd,idb_buf_pl_pgs_total,idb_buf_pl_pgs_free,idb_buf_pl_pgs_data,idb_buf_pl_pgs_dirty,idb_buf_pl_pgs_fld,idb_buf_pl_pgs_ratio,idb_buf_pl_read_rqts,idb_buf_pl_reads,innodb_buffer_read_hits,idb_pg_size,idb_pgs_crtd,idb_pgs_read,idb_pgs_wrt,idb_data_reads,idb_data_writes,idb_log_writes,idb_log_write_rqts,idb_os_log_wrt,threads_running,max_threads_running";

		// Aggregates raw sample rows: activity is summed from the cur_ delta columns, gauges take
		// max, min or avg, and the two percentages are recomputed from summed pages and reads
		// instead of averaged.
		String srcSql = "sum(cur_questions)questions,max(max_conns) max_conns,max(uptime) uptime,max(open_files)max_open_files,avg(open_files)avg_open_files,max(open_tbs)max_open_tbs,avg(open_tbs)avg_open_tbs,max(max_used_conns)max_used_conns,sum(cur_conns)conns,sum(cur_threads_crtd)threads_crtd,max(qps)  qps,max(tps)tps,sum(cur_com_select)com_select,sum(cur_com_insert)com_insert,sum(cur_com_update)com_update,sum(cur_com_delete)com_delete,sum(cur_com_commit)com_commit,sum(cur_com_rlbk  )com_rlbk,sum(cur_bytes_rev)bytes_rev,sum(cur_bytes_sent)bytes_sent,sum(cur_slow_qry)slow_qry,sum(cur_tb_locks_immediate)tb_locks_immediate,sum(cur_tb_locks_waited)tb_locks_waited,sum(cur_idb_row_lock_waits)idb_row_lock_waits,sum(cur_crtd_tmp_disk_tbs)crtd_tmp_disk_tbs,sum(cur_crtd_tmp_tbs     )crtd_tmp_tbs,sum(cur_idb_rows_del     )idb_rows_del,sum(cur_idb_rows_ist     )idb_rows_ist,sum(cur_idb_rows_read    )idb_rows_read,sum(cur_idb_rows_upd     )idb_rows_upd,max(idb_buf_pl_pgs_total)idb_buf_pl_pgs_total,min(idb_buf_pl_pgs_free )idb_buf_pl_pgs_free,sum(cur_idb_buf_pl_pgs_data )idb_buf_pl_pgs_data,sum(cur_idb_buf_pl_pgs_dirty)idb_buf_pl_pgs_dirty,sum(cur_idb_buf_pl_pgs_fld  )idb_buf_pl_pgs_fld,100-sum(idb_buf_pl_pgs_free)/sum( idb_buf_pl_pgs_total)*100 idb_buf_pl_pgs_ratio  ,sum(cur_idb_buf_pl_read_rqts)idb_buf_pl_read_rqts,sum(cur_idb_buf_pl_reads    )idb_buf_pl_reads,100-sum(cur_idb_buf_pl_reads)/sum(cur_idb_buf_pl_read_rqts)*100 innodb_buffer_read_hits,max(idb_pg_size)idb_pg_size,sum(cur_idb_pgs_crtd)idb_pgs_crtd,sum(cur_idb_pgs_read)idb_pgs_read,sum(cur_idb_pgs_wrt)idb_pgs_wrt,sum(cur_idb_data_reads)idb_data_reads,sum(cur_idb_data_writes)idb_data_writes,sum(cur_idb_log_writes)idb_log_writes,sum(cur_idb_log_write_rqts)idb_log_write_rqts,sum(cur_idb_os_log_wrt)idb_os_log_wrt,avg(threads_running)threads_running,max(threads_running)max_threads_running";
		// Aggregates rows that already use the summary column names, so it sums the deltas again,
		// keeps max and min for gauges and averages the two percentages instead of recomputing
		// them.
		String destSql = "sum(questions)questions,max(max_conns) max_conns,max(uptime) uptime,max(max_open_files)max_open_files,avg(avg_open_files)avg_open_files,max(max_open_tbs)max_open_tbs,avg(avg_open_tbs)avg_open_tbs,max(max_used_conns)max_used_conns,sum(conns)conns,sum(threads_crtd)threads_crtd,max(qps)qps,max(tps)tps,sum(com_select)com_select,sum(com_insert)com_insert,sum(com_update)com_update,sum(com_delete)com_delete,sum(com_commit)com_commit,sum(com_rlbk)com_rlbk,sum(bytes_rev)bytes_rev,sum(bytes_sent)bytes_sent,sum(slow_qry)slow_qry,sum(tb_locks_immediate)tb_locks_immediate,sum(tb_locks_waited)tb_locks_waited,sum(idb_row_lock_waits)idb_row_lock_waits,sum(crtd_tmp_disk_tbs) crtd_tmp_disk_tbs,sum(crtd_tmp_tbs ) crtd_tmp_tbs,sum(idb_rows_del ) idb_rows_del,sum(idb_rows_ist ) idb_rows_ist,sum(idb_rows_read) idb_rows_read,sum(idb_rows_upd) idb_rows_upd,max(idb_buf_pl_pgs_total)idb_buf_pl_pgs_total,min(idb_buf_pl_pgs_free)idb_buf_pl_pgs_free,sum(idb_buf_pl_pgs_data)idb_buf_pl_pgs_data,sum(idb_buf_pl_pgs_dirty)idb_buf_pl_pgs_dirty,sum(idb_buf_pl_pgs_fld)idb_buf_pl_pgs_fld,avg(idb_buf_pl_pgs_ratio)  idb_buf_pl_pgs_ratio  ,sum(idb_buf_pl_read_rqts)idb_buf_pl_read_rqts,sum(idb_buf_pl_reads)idb_buf_pl_reads,avg(innodb_buffer_read_hits) innodb_buffer_read_hits,max(idb_pg_size)idb_pg_size,sum(idb_pgs_crtd)idb_pgs_crtd,sum(idb_pgs_read)idb_pgs_read,sum(idb_pgs_wrt)idb_pgs_wrt,sum(idb_data_reads)idb_data_reads,sum(idb_data_writes)idb_data_writes,sum(idb_log_writes)idb_log_writes,sum(idb_log_write_rqts)idb_log_write_rqts,sum(idb_os_log_wrt)idb_os_log_wrt,avg(threads_running)threads_running,max(max_threads_running)max_threads_running";

		dataSumPo.createSumSqlPart = sqlcol;
		dataSumPo.insertIntoPart = intoSql;
		dataSumPo.srcSumPart = srcSql;
		dataSumPo.destSumPart = destSql;
	}

	@Override
	public void configure(MonitorConfig.MonitorPO monPo) throws IOException {
		super.configure(monPo);

		// Because the flag is static, only the first instance configured with outputAppName
		// changes the shared layout; later ones reuse it.
		if (monPo.outputAppName && !isAddedAppNameCol) {
			addAppNameOutSql();
		}
	}

	/**
	 * Prepends appName to the column definitions, the insert list and the grouping part of the
	 * shared descriptor; a second call would add it again, which the flag prevents when reached
	 * through configure.
	 */
	public void addAppNameOutSql() {
		isAddedAppNameCol = true;
		dataSumPo.createSumSqlPart = "appName varchar(64)," + dataSumPo.createSumSqlPart;
		dataSumPo.insertIntoPart = "appName," + dataSumPo.insertIntoPart;
		dataSumPo.groupPart = "appName," + dataSumPo.groupPart;
	}

	@Override
	public List<Map<String, Object>> run() throws IOException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			DataAccess access = getAccess();
			if (access != null) {

				// Collects name to value pairs from both queries below into one map.
				final Map<String, String> SHOWSTATUS = new HashMap<String, String>();
				IRowHandler showStatusHandler = new IRowHandler() {
					public void handle(ResultSet resultset) {

						try {
							// Names are lowercased so they match gStatus. A row whose columns
							// can't be read is skipped, so that name is absent and falls back to 0
							// below.
							SHOWSTATUS.put(resultset.getString(1).toLowerCase(), resultset.getString(2));
						} catch (SQLException e) {
						}
					}
				};

				// max_connections is a server variable, not a status value, so it is fetched
				// separately into the same map.
				String sql = "SHOW VARIABLES LIKE 'Max_connections'";
				access.queryByRowHandler(sql, showStatusHandler);

				String sql1 = "SHOW GLOBAL STATUS ";
				access.queryByRowHandler(sql1, showStatusHandler);

				Map<String, Object> row = new HashMap<String, Object>();

				for (String key : gStatus) {
					// Every gStatus name gets a column, with 0 passed as the fallback, used for
					// example when a name was not returned.
					row.put(fieldMap.get(key), Convert.toLong(SHOWSTATUS.get(key), 0L));
				}
				// Deltas are computed only when a previous sample exists with at least half as
				// many entries as this one; on the first run lastRow is null and no cur_ keys are
				// stored.
				if (lastRow != null && lastRow.size() + 0 >= row.size() / 2) {
					long rl, ll;
					for (String key : incName) {
						key = fieldMap.get(key);
						rl = Convert.toLong(row.get(key), 0L);
						ll = Convert.toLong(lastRow.get(key), 0L);
						// Deltas never go negative: if a counter reads 40 after 1000 last time, 40
						// is taken whole as the delta, as if counted from zero.
						if (rl >= ll) {
							row.put("cur_" + key, rl - ll);
						} else {
							row.put("cur_" + key, rl);
						}
					}

					// The count is cast to double before dividing, so nothing is truncated: 500
					// questions with an interval of 10000 give 500 / 10000 * 1000 = 50.0.
					row.put("qps", (double) Convert.toLong(row.get("cur_questions"), 0L) / monPo.interval * 1000);

					// Commits plus rollbacks for the interval, scaled the same way: 120 commits
					// and 30 rollbacks with an interval of 10000 give 15.0.
					row.put("tps",
							((double) Convert.toLong(row.get("cur_com_commit"), 0L) + Convert.toLong(row.get("cur_com_rlbk"), 0L))
									/ monPo.interval * 1000);
				} else {
					// Without a usable previous sample there is no delta, so both rates are 0.
					row.put("qps", 0d);
					row.put("tps", 0d);
				}
				// Share of buffer pool read requests served without a physical read, from
				// cumulative totals: 200 reads of 10000 requests give 100 - 2 = 98.0.
				row.put("innodb_buffer_read_hits",
						100. - Convert.toLong(row.get("idb_buf_pl_reads"), 0L) * 100. / Convert.toLong(row.get("idb_buf_pl_read_rqts"), 0L));
				
				// Share of buffer pool pages in use: 1024 free of 8192 total gives 100 - 12.5 =
				// 87.5.
				row.put("idb_buf_pl_pgs_ratio",
						100. - Convert.toLong(row.get("idb_buf_pl_pgs_free"), 0L) * 100. / Convert.toLong(row.get("idb_buf_pl_pgs_total"), 0L));
			
				// Stored on the first run as well, so the next run can compute deltas.
				lastRow = row;

				result.add(row);
			} else {
				LogUtils.error("MysqlStatus not connect for  " + dbKey);
				// No connection yields null, not an empty list.
				return null;
			}
		} finally {
			// Runs on every exit from the try block, including the null return and any exception
			// from the queries.
			DataSourceManager.destroy();
		}
		return result;
	}

	@Override
	public MonitorConfig.MonitorDataSummaryPO getDataSumPo() {

		return dataSumPo;
	}
}
