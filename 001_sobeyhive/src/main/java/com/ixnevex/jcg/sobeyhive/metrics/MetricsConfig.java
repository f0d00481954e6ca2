/*
 * Reads metrics-output settings from the conf inherited from SysConfig, and each getter has a
 * default for when its key is absent. Per-output keys follow the pattern
 * deployactor.metrics.output.<name>.<field>. The list of output types is parsed once and cached.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.support.utils.Convert;

import java.util.ArrayList;
import java.util.List;

public class MetricsConfig extends SysConfig {
	public static final String METRICS_MONI_OUTPUT_TYPE_KEY = "deployactor.metrics.output.type";

	public static final String METRICS_MONI_OUTPUT_INTERVAL_KEY = "deployactor.metrics.output.flush.interval";
	public static final String METRICS_MONI_OUTPUT_FLUSH_SIZE_KEY = "deployactor.metrics.output.flush.size";

	static List<String> outputList = null;

	public static boolean getSchedulerEnabled() {
		return Convert.toBool(Convert.toString(conf.get(""), "true"), true);
	}

	/**
	 * Example: name kafka reads deployactor.metrics.output.kafka.url, with an empty string as the
	 * default.
	 */
	public static String getOutputUrl(String name) {
		return Convert.toString(conf.getProperty(
				"deployactor.metrics.output." + name + ".url"), "");
	}

	public static String getOutputUser(String name) {
		return Convert.toString(conf.getProperty(
				"deployactor.metrics.output." + name + ".user"), "");
	}

	public static String getOutputPassword(String name) {
		return Convert.toString(conf.getProperty(
				"deployactor.metrics.output." + name + ".password"), "");
	}

	public static int getOutputPartition(String name) {
		return Convert.toInt(conf.getProperty(
				"deployactor.metrics.output." + name + ".partition"), 1);
	}

	/**
	 * Defaults to 3 when the per-output reserved key is unset.
	 */
	public static int getOutputReservedSize(String name) {
		return Convert.toInt(conf.getProperty(
				"deployactor.metrics.output." + name + ".reserved"), 3);
	}

	/**
	 * The default of 100 is given both to the property lookup and to Convert.toInt.
	 */
	public static int getOutputFlushSize() {
		return Convert.toInt(conf.getProperty(METRICS_MONI_OUTPUT_FLUSH_SIZE_KEY, "100"), 100);
	}

	public static int getOutputFlushInterval() {
		return Convert.toInt(conf.getProperty(METRICS_MONI_OUTPUT_INTERVAL_KEY, "5000"), 5000);
	}

	/**
	 * Cached in a static field after the first call, so configuration changes made after that are
	 * not seen. The value is split on commas without trimming, so "kafka,elastic" gives [kafka,
	 * elastic]. An unset key falls back to an empty string and yields an empty list.
	 */
	public static List<String> getMetricsOuptList() {
		if (outputList != null) {
			return outputList;
		}

		outputList = new ArrayList<>();
		String queue = Convert.toString(conf.getProperty(METRICS_MONI_OUTPUT_TYPE_KEY), "");
		if (!queue.isEmpty()) {
			String[] queues = queue.split(",");
			for (String queueName : queues) {
				outputList.add(queueName);
			}
		}
		return outputList;
	}
}
