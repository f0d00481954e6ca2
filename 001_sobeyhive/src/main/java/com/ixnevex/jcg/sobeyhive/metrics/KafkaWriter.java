/*
 * Publishes map documents as JSON strings to Kafka topics. The constructor looks up the broker
 * list in ZooKeeper through getAllBorkers, which also records the broker count, and builds one
 * producer from getConfig. The first write to each topic on an instance checks that topic in
 * ZooKeeper. It creates the topic, or grows its partitions or changes its replication, using
 * numPartition and the broker count as the replication factor. Per-topic send counts are kept in
 * metrics, and flush and close pass straight through to the producer.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.StringZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kafka.admin.TopicCommand;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.security.JaasUtils;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaWriter {
	public static Logger LOG = LoggerFactory.getLogger(KafkaWriter.class);

	/**
	 * ZooKeeper connect string with an optional chroot after the first slash, such as
	 * zk:2181/kafka, rather than a broker list.
	 */
	final String kafkaUrl;

	int flushSize = 100;
	int flushInterval = 10000;

	/**
	 * Set from the number of registered brokers by getAllBorkers and used as the replication
	 * factor for topics.
	 */
	int brokerNum = 1;
	/**
	 * Requested partitions per topic; createOrModifyKafkaTopic raises it to a topic's existing
	 * partition count when that count is larger.
	 */
	int numPartition = 1;

	Producer<String, String> producer = null;

	/**
	 * Per-topic count of records handed to the producer; a topic with no entry has not yet been
	 * checked in ZooKeeper by this instance.
	 */
	Map<String, AtomicLong> metrics = new HashMap<>();

	public KafkaWriter(String esUrl) throws IOException {
		this(esUrl, 1);
	}

	public KafkaWriter(String esUrl, int numPartition) throws IOException {
		this.kafkaUrl = esUrl;
		this.numPartition = numPartition;
		producer = new KafkaProducer<String, String>(getConfig());
	}

	public void setBulk(int flushSize, int flushInterval) {
		this.flushSize = flushSize;
		this.flushInterval = flushInterval;
	}

	/**
	 * The topic is synchronised only on its first use per instance, before its first record is
	 * sent. Serialising under the source map's lock stops a writer that changes the same map under
	 * that lock from doing so mid-serialisation. The counter counts sends, not acknowledgements,
	 * and with acks 0 the producer waits for none.
	 */
	public void write(String topic, String key, Map<String, Object> source) {
		AtomicLong acl = metrics.get(topic);
		if (acl == null) {
			acl = new AtomicLong();
			metrics.put(topic, acl);
			createOrModifyKafkaTopic(topic);
		}
		String cnt;
		synchronized (source) {
			cnt = JsonZkSerializer.serializes(source);
		}
		ProducerRecord<String, String> km = new ProducerRecord<String, String>(
				topic, key, cnt);
		producer.send(km);
		acl.getAndIncrement();
	}

	public void flush() {
		producer.flush();
	}

	/**
	 * Exceptions from flushing or closing are swallowed, so close never throws.
	 */
	public void close() {
		try {
			producer.flush();
			producer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets both the old producer keys (serializer.class, metadata.broker.list, producer.type,
	 * request.required.acks and the like) and their new-producer counterparts, and the
	 * KafkaProducer built in the constructor reads the new ones. flushSize is read here during
	 * construction, so later setBulk calls do not change the producer.
	 */
	public Properties getConfig() throws IOException {
		Properties prop = new Properties();
		prop.put("serializer.class", StringSerializer.class.getName());
		prop.put("key.serializer.class", StringSerializer.class.getName());
		prop.put("value.serializer", StringSerializer.class.getName());

		prop.put("key.serializer", StringSerializer.class.getName());
		prop.put("partitioner.class",
				FieldStringPartitioner.class.getName());

		String brokers = getAllBorkers();
		// With no broker address the producer cannot bootstrap, so construction fails with an
		// IOException.
		if (brokers == null || brokers.isEmpty()) {
			throw new IOException("无法从地址获取broker list:" + this.kafkaUrl);
		}
		prop.put("metadata.broker.list", brokers);
		prop.put("bootstrap.servers", brokers);

		prop.put("producer.type", "async");
		prop.put("batch.num.messages", flushSize);
		prop.put("batch.size", flushSize);
		prop.put("compression.codec", "snappy");
		prop.put("compression.type", "snappy");
		prop.put("request.required.acks", "0");
		prop.put("acks", "0");
		prop.put("retries", "3");

		LogUtils.info("kafka Config=" + prop.toString());

		return prop;
	}

	public String getAllBorkers() {
		ZkClient zkClient = null;
		try {
			int sessionTms = 30 * 1000;
			int connectTms = 10 * 1000;
			String zkurl = this.kafkaUrl.trim();
			// zkurl中的/kafkas是无效的，显式提出来
			String kafkaRoot = "";
			// Example: "zk:2181/kafka" splits into zkurl "zk:2181" and kafkaRoot "kafka", giving
			// the path /kafka/brokers/ids; with no slash the path is /brokers/ids.
			int idx = zkurl.indexOf("/");
			if (idx > 0) {
				kafkaRoot = zkurl.substring(idx + 1);
				zkurl = zkurl.substring(0, idx);
			}
			if (kafkaRoot.equals("/")) {
				kafkaRoot = "";
			}

			LogUtils.info("KafkaZkRoot=" + zkurl + kafkaRoot
					+ " ZkSessionTOMS=" + sessionTms + " ZkConnectTOMS="
					+ connectTms);

			zkClient = new ZkClient(zkurl, sessionTms, connectTms,
					new StringZkSerializer());
			// ZooKeeper paths must be absolute
			String brokerInfoPath = (kafkaRoot.isEmpty()
					|| kafkaRoot.startsWith("/") ? kafkaRoot : "/" + kafkaRoot)
					+ "/brokers/ids";
			List<String> children = zkClient.getChildren(brokerInfoPath);
			if (children == null || children.size() == 0) {
				return null;
			}
			// Each broker id node holds JSON with host and port, so two brokers yield a list like
			// "h1:9092,h2:9092".
			String res = "";
			for (String id : children) {
				String path = brokerInfoPath + "/" + id;
				String hostPortData = zkClient.readData(path);
				Map<String, Object> value = JsonZkSerializer.deserialize(
						hostPortData, Map.class);
				String host = Convert.toString(value.get("host"));
				Integer port = Convert.toInt(value.get("port"));
				if (res.isEmpty()) {
					res = host + ":" + port;
				} else {
					res += "," + host + ":" + port;
				}
			}
			// Side effect that createOrModifyKafkaTopic later uses as the replication factor.
			brokerNum = children.size();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (zkClient != null) {
				zkClient.close();
			}
		}
	}

	/**
	 * Unlike getAllBorkers, this method connects with the chroot appended to the connect string,
	 * so the ZooKeeper paths below are relative to the Kafka root. Errors are logged rather than
	 * thrown, so write still sends when the topic sync fails.
	 */
	private void createOrModifyKafkaTopic(String topic) {
		ZkClient zkClient = null;
		try {
			int sessionTms = 30 * 1000;
			int connectTms = 10 * 1000;
			String zkurl = this.kafkaUrl.trim();
			// zkurl中的/kafkas是无效的，显式提出来
			String kafkaRoot = "";
			int idx = zkurl.indexOf("/");
			if (idx > 0) {
				kafkaRoot = zkurl.substring(idx + 1);
				zkurl = zkurl.substring(0, idx);
			}
			if (kafkaRoot.equals("/")) {
				kafkaRoot = "";
			}
			// Replication follows the broker count recorded during construction.
			int numReplica = brokerNum;
			if (!kafkaRoot.isEmpty()) {
				if (kafkaRoot.startsWith("/")) {
					zkurl += kafkaRoot;
				} else {
					zkurl += "/" + kafkaRoot;
				}
			}

			LogUtils.info("check topic " + topic + " KafkaZk=" + zkurl);

			zkClient = new ZkClient(zkurl, sessionTms, connectTms,
					new StringZkSerializer());
			ZkUtils zk = ZkUtils.apply(zkClient,
					JaasUtils.isZkSecurityEnabled());

			if (zkClient.exists("/brokers/topics/" + topic)) {
				int topicRepNum = numReplica;
				int topicPartitionNum = this.numPartition;

				String topData = zkClient.readData("/brokers/topics/" + topic);
				Map<String, Object> topMap = JsonZkSerializer.deserialize(
						topData, Map.class);
				boolean exp = true;
				// The partitions map holds each partition's replica list; its size is the
				// partition count, and the size of the first list read is taken as the replication
				// factor.
				if (topMap != null && topMap.containsKey("partitions")) {
					Map<String, Object> partitions = (Map<String, Object>) topMap
							.get("partitions");
					topicPartitionNum = partitions.size();
					for (String par : partitions.keySet()) {
						List<Object> rep = (List<Object>) partitions.get(par);
						topicRepNum = rep.size();
						exp = false;

						break;
					}
				}
				// A topic node without a readable partitions map is logged as an error and the
				// topic is left unchanged.
				if (exp) {
					throw new IOException("read topic[" + topic
							+ "] info error");
				}

				// Nothing is done when the topic already has enough partitions and the same
				// replica count; extra existing partitions are only warned about, never removed.
				if (topicPartitionNum >= numPartition
						&& numReplica == topicRepNum) {
					if (topicPartitionNum > this.numPartition) {
						LogUtils.warn("消息主题[" + topic + "]已建立分区["
								+ topicPartitionNum + "],不可减少为["
								+ this.numPartition + "]");
					}
					return;
				}
				List<String> parops = new LinkedList<>();
				parops.add("--alter");
				parops.add("--zookeeper");
				parops.add(zkurl);
				parops.add("--topic");
				parops.add(topic);
				// Example: a topic with 2 partitions and 1 replica, numPartition 4 and brokerNum 3
				// gets --partitions 4 and --replication-factor 3. With numPartition 1 the value is
				// first raised to 2, so no --partitions option is added.
				if (this.numPartition < topicPartitionNum) {
					this.numPartition = topicPartitionNum;
				}
				if (this.numPartition > topicPartitionNum) {
					parops.add("--partitions");
					parops.add(this.numPartition + "");
				}
				if (numReplica != topicRepNum) {
					parops.add("--replication-factor");
					parops.add(numReplica + "");
				}

				TopicCommand.TopicCommandOptions ops = new TopicCommand.TopicCommandOptions(
						parops.toArray(new String[] {}));
				TopicCommand.alterTopic(zk, ops);

				if (this.numPartition - topicPartitionNum > 0) {
					LogUtils.info("消息主题[" + topic + "]添加"
							+ (this.numPartition - topicPartitionNum)
							+ "个分区 OK!");
				}
				if (numReplica != topicRepNum) {
					LogUtils.info("消息主题[" + topic + "]变更副本数为: " + numReplica);
				}
				return;
			}

			// A new topic is created with numPartition partitions and one replica per recorded
			// broker.
			String[] options = new String[] { "--create", "--zookeeper", zkurl,
					"--partitions", this.numPartition + "", "--topic", topic,
					"--replication-factor", numReplica + "" };

			TopicCommand.TopicCommandOptions ops = new TopicCommand.TopicCommandOptions(options);
			TopicCommand.createTopic(zk, ops);

		} catch (Exception ex) {
			LogUtils.error("同步Kafka主题[" + topic + "]信息出错!", ex);
		} finally {
			if (zkClient != null) {
				zkClient.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		System.err.println(new Date(1504686529969l).toLocaleString());
		KafkaWriter writer = null;
		if (writer == null) {
			return;
		}

		writer = new KafkaWriter("172.16.131.136:2181", 1);
		Map<String, Object> source = new HashMap<>();
		source.put("id", 3);
		source.put("timeLong", System.currentTimeMillis());
		source.put("age", 15);
		source.put("type", "doc");
		source.put("multi", "test");
		source.put("timeDate", new Date(System.currentTimeMillis()));
		source.put("timeStr",
				new Date(System.currentTimeMillis()).toLocaleString());
		writer.write("paas_201709", "1", source);

		LogUtils.info("###################");

		writer.close();
	}
}
