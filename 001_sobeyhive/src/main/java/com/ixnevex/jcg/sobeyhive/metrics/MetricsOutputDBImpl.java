/*
 * Writes metric batches into database tables through DBWriter, using each batch key, lower-cased,
 * as the table name. init() sets up the DBWriter connection and bulk sizing before any write;
 * close() flushes, resets every cached writer, shuts DBWriter down and destroys the data sources.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.support.sys.DataSourceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsOutputDBImpl extends MetricsOutputImpl {
	String dbUrl = MetricsConfig.getOutputUrl("db");
	String user = MetricsConfig.getOutputUser("db");
	String password = MetricsConfig.getOutputPassword("db");
	int partition = MetricsConfig.getOutputPartition("db");

	String dbTypeName = "";

	MetricsOutputDBImpl(String name) {
		super(name);
	}

	@Override
	public void init() throws IOException {
		dbUrl = MetricsConfig.getOutputUrl("db");
		DBWriter.init(user, password, dbUrl);
		DBWriter.setBulk(flushSize, flushInterval);
		dbTypeName = DBWriter.getDataBaseTypeName();
	}

	Map<String, DBWriter> fileOut = new HashMap<>();
	Map<String, Integer> fileDays = new HashMap<>();

	/**
	 * Caches one writer per table name so that later batches for the same table reuse it; an entry
	 * is created even when that table's batch is empty.
	 */
	DBWriter getOutput(String fileName) {
		DBWriter out = fileOut.get(fileName);
		if (out != null)
			return out;
		out = DBWriter.getInstance(this);
		fileOut.put(fileName, out);
		return out;
	}

	@Override
	public void write(Map<String, List<Map<String, Object>>> records) {
		for (String fileName : records.keySet()) {
			List<Map<String, Object>> rces = records.get(fileName);
			String tableName = fileName.toLowerCase();
			DBWriter out = getOutput(tableName);
			if (out == null)
				continue;
			if (rces != null && !rces.isEmpty()) {
				out.write(tableName, rces);
			}
		}
	}

	@Override
	public void flush() {
		DBWriter.flush();
		flushTime = System.currentTimeMillis();
	}

	@Override
	public void close() {
		// Flushing first pushes pending bulk rows out before the writers are reset and the data
		// sources are destroyed.
		flush();
		for (String fileName : fileOut.keySet()) {
			fileOut.get(fileName).reset();
		}
		DBWriter.close();
		fileOut.clear();
		DataSourceManager.destroy();
	}

}
