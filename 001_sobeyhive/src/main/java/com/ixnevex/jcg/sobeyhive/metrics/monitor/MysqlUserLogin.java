/*
 * Counts open MySQL connections per user, client host and database from SHOW PROCESSLIST. Each
 * process row is parsed into a map, passed whole to MetricsOutputServer and tallied under a
 * user,host,db key. run then turns the tallies into one row per key with linkCount. The shared
 * summary descriptor keeps the largest linkCount per group.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.metrics.MetricsOutputServer;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.IRowHandler;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlUserLogin extends MysqlBase {
	/**
	 * Shared by every instance; grouped by dbuser, clientip and dbname, with appName prepended
	 * once when configure asks for it.
	 */
	static MonitorConfig.MonitorDataSummaryPO dataSumPo = new MonitorConfig.MonitorDataSummaryPO();
	static boolean isAddedAppNameCol = false;

	Map<String, Object> lastRow = null;
	/**
	 * Public static switch: when true, process rows of every instance go under the single name
	 * mysql_processlist instead of a name built from appName.
	 */
	public static boolean useComtable = false;

	static void initSql() {

		String sqlcol = "dbuser varchar(32),clientip varchar(32),dbname varchar(32),linkCount int";

		String intoSql = "dbuser,clientip,dbname,linkCount";

		String srcSql = "max(linkCount) linkCount";
		String destSql = "max(linkCount) linkCount";

		dataSumPo.createSumSqlPart = sqlcol;
		dataSumPo.insertIntoPart = intoSql;
		dataSumPo.srcSumPart = srcSql;
		dataSumPo.destSumPart = destSql;

		dataSumPo.groupPart = "dbuser,clientip,dbname";
	}

	static {
		initSql();
	}

	@Override
	public List<Map<String, Object>> run() throws IOException {
		try {
			DataAccess access = getAccess();
			if (access != null) {
				String sql = "SHOW PROCESSLIST  ";
				// Connection count per user,host,db key, built as rows arrive.
				final Map<String, Integer> keys = new HashMap<String, Integer>();

				final List<Map<String, Object>> proListrows = new ArrayList<Map<String, Object>>();
				IRowHandler showStatusHandler = new IRowHandler() {
					public void handle(ResultSet rs) {

						// A row that throws SQLException while being read is neither listed nor
						// counted.
						try {
							Map<String, Object> row = new HashMap<String, Object>();

							row.put("proId", Convert.toLong(rs.getObject(1), 0L));
							row.put("dbuser", Convert.toString(rs.getObject(2), ""));// user

							String host = Convert.toString(rs.getObject(3), "");// host

							// strip the port from "host:port"
							if (!host.isEmpty()) {
								int idx = host.indexOf(":");
								// The port is cut only when a colon follows at least one
								// character, so dbhost:3306 becomes dbhost while a value starting
								// with a colon is kept whole.
								if (idx > 0) {
									host = host.substring(0, idx);
								}
							}

							row.put("clientip", host);
							row.put("dbname", Convert.toString(rs.getObject(4), ""));// db

							row.put("cmdType", Convert.toString(rs.getObject(5), ""));// command
							row.put("cmdtime", Convert.toLong(rs.getObject(6), 0L));// time
							row.put("state", Convert.toString(rs.getObject(7), ""));// state
							row.put("info", Convert.toString(rs.getObject(8), ""));// info
							row.put("appName", monPo.appName);

							// Fields are joined with commas here and split back after the query,
							// so processes with the same user, host and database share one count.
							String groupKey = row.get("dbuser") + "," + row.get("clientip") + "," + row.get("dbname");
							Integer c = keys.get(groupKey);
							if (c == null) {
								keys.put(groupKey, 1);
							} else {
								keys.put(groupKey, c + 1);
							}

							proListrows.add(row);
						} catch (SQLException e) {

						}
					}
				};

				access.queryByRowHandler(sql, showStatusHandler);

				
				if (!useComtable) {
					// Full process rows go out without aggregation.
					MetricsOutputServer.add(18, monPo.appName + "_processlist", proListrows);						
				} else {
					MetricsOutputServer.add(18, "mysql_processlist", proListrows);
				}

				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String key : keys.keySet()) {
					// Limit 3 keeps a trailing empty part and any further commas in the last
					// field: root,app, splits into root, app and an empty database name.
					String[] ks = key.split(",", 3);
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("dbuser", ks[0]);
					row.put("clientip", ks[1]);
					row.put("dbname", ks[2]);

					// Three processes of the same user from the same host on the same database
					// give linkCount 3.
					row.put("linkCount", keys.get(key));
					rows.add(row);
				}

				return rows;
			}
			// Reached only when no connection is available; the failure is thrown, not returned as
			// null.
			throw new ConfigException("mysqlProcessList not connect for " + dbKey);
		} finally {
			DataSourceManager.destroy();
		}
	}

	@Override
	public void configure(MonitorConfig.MonitorPO monPo) throws IOException {
		super.configure(monPo);

		// The static flag means only the first instance configured with outputAppName changes the
		// shared layout.
		if (monPo.outputAppName && !isAddedAppNameCol) {
			addAppNameOutSql();
		}
	}

	public void addAppNameOutSql() {
		isAddedAppNameCol = true;
		dataSumPo.createSumSqlPart = "appName varchar(64)," + dataSumPo.createSumSqlPart;
		dataSumPo.insertIntoPart = "appName," + dataSumPo.insertIntoPart;
		dataSumPo.groupPart = "appName," + dataSumPo.groupPart;
	}

	@Override
	public MonitorConfig.MonitorDataSummaryPO getDataSumPo() {
		return dataSumPo;
	}
}
