/*
 * Indexes metric records into Elasticsearch through ElasticWriter, choosing a monthly index and a
 * document type for each record. init() splits the configured URL at the first slash into an
 * address and a cluster name, and must run before write(). Records that lack an id get one from a
 * per-batch counter seeded from the clock.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MetricsOutputESImpl extends MetricsOutputImpl {
	String esUrl;
	String clusterName;
	ElasticWriter writer;

	MetricsOutputESImpl(String name) {
		super(name);
	}

	@Override
	public void init() throws IOException {
		esUrl = MetricsConfig.getOutputUrl("es");
		// A URL such as host:9200/mycluster gives the address host:9200 and the cluster mycluster;
		// without a slash, clusterName stays null.
		int inx = esUrl.indexOf("/");
		if (inx > 0) {
			clusterName = esUrl.substring(inx + 1);
			esUrl = esUrl.substring(0, inx);
		}
		writer = new ElasticWriter(esUrl, clusterName);
		writer.setBulk(flushSize, flushInterval);
	}

	Map<String, AtomicLong> fileMetrics = new HashMap<>();

	@Override
	public void write(Map<String, List<Map<String, Object>>> records) {
		int dayno = Convert.toInt(InstallConstant.getNowYM());
		for (String fileName : records.keySet()) {
			AtomicLong counter = fileMetrics.get(fileName);
			if (counter == null) {
				counter = new AtomicLong(0);
				fileMetrics.put(fileName, counter);
			}
			long nanos = System.nanoTime();
			// base id: milliseconds scaled up, plus a microsecond part from the nano clock
			long logId = System.currentTimeMillis() * 1000000 + ((nanos % 1000000) / 1000) * 1000;
			// dayno starts as the current year-month and is replaced by each record's own time, so
			// a record with no time reuses the month of the previous timed record in this batch.
			for (Map<String, Object> record : records.get(fileName)) {
				long time = Convert.toLong(record.get("time"), 0l);
				if (time > 0) {
					dayno = Convert.toInt(DateUtils.format("yyyyMM", new Date(time)));
				}
				String type = fileName.toLowerCase();
				// The record lock guards the id insertion, because the same record map is shared
				// with the other outputs.
				synchronized (record) {
					if (!record.containsKey("id")) {
						record.put("id", logId++);
					}
					if (record.containsKey("estype"))
						type = Convert.toString(record.get("estype"), "doc");
					else
						type = Convert.toString(record.get("type"), "doc");
				}
				writer.write("paas_" + dayno, type, record);
			}
			// This counts batches per key, not records.
			counter.incrementAndGet();
		}
	}

	@Override
	public void flush() {
		flushTime = System.currentTimeMillis();
		writer.flush();
	}

	@Override
	public void close() {
		writer.close();
	}

}
