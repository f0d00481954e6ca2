/*
 * Kafka producer partitioner that picks a partition from the record key's hashCode, so records
 * with equal keys land in the same partition.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

public class FieldStringPartitioner implements Partitioner {

	@Override
	public void configure(Map<String, ?> map) {
	}

	@Override
	public void close() {
	}

	@Override
	public int partition(String topic, Object field, byte[] fieldBytes,
			Object value, byte[] valueBytes, Cluster cluster) {
		// Example: a key hash of -7 with 4 partitions gives 7 % 4 = 3.
		return Math.abs(field.hashCode()) % cluster.partitionCountForTopic(topic);
	}
}
