/*
 * Sends metric records to Kafka through KafkaWriter, one topic per key named paas_ plus the
 * lower-cased key. Each record is keyed by its id or, if that is absent, by its logId. init()
 * splits the configured URL at the first slash, keeps the part before it as the broker address,
 * and must run before write().
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MetricsOutputKafkaImpl extends MetricsOutputImpl {
	String kfkaUrl;
	String clusterName;
	KafkaWriter writer;

	MetricsOutputKafkaImpl(String name) {
		super(name);
	}

	@Override
	public void init() throws IOException {
		kfkaUrl = MetricsConfig.getOutputUrl("kafka");
		int inx = kfkaUrl.indexOf("/");
		if (inx > 0) {
			clusterName = kfkaUrl.substring(inx + 1);
			kfkaUrl = kfkaUrl.substring(0, inx);
		}
		writer = new KafkaWriter(kfkaUrl, partition);
		writer.setBulk(flushSize, flushInterval);
	}

	Map<String, AtomicLong> fileMetrics = new HashMap<>();
	/**
	 * This is set at construction, before conf() calls init(), which reads it.
	 */
	int partition = MetricsConfig.getOutputPartition("kafka");

	@Override
	public void write(Map<String, List<Map<String, Object>>> records) {
		for (String fileName : records.keySet()) {
			AtomicLong counter = fileMetrics.get(fileName);
			if (counter == null) {
				counter = new AtomicLong(0);
				fileMetrics.put(fileName, counter);
			}
			for (Map<String, Object> record : records.get(fileName)) {
				String key = Convert.toString(record.get("id"), "");
				if (key.isEmpty()) {
					key = Convert.toString(record.get("logId"), "");
				}
				writer.write("paas_" + fileName.toLowerCase(), key, record);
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
