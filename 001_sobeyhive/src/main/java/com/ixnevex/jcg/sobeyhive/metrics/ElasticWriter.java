/*
 * Sends map-shaped documents to an Elasticsearch cluster through a TransportClient and a batching
 * BulkProcessor. The constructor calls open, which builds the client from a comma-separated
 * host:port list and then creates the single bulk processor. write only queues index requests on
 * that processor, and flush or close push them out. Batching limits come from flushSize and
 * flushInterval as they stand when the processor is built. Bulk failures are only logged by the
 * listener and are never returned to callers.
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.profile.ProfileShardResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticWriter {
	public static Logger LOG = LoggerFactory.getLogger(ElasticWriter.class);

	/**
	 * Comma-separated list of host or host:port entries, parsed in open.
	 */
	final String esUrl;
	final String clusterName;
	/**
	 * Bulk limits are the number of actions per batch and the milliseconds between timed flushes,
	 * and both are read once by getBulkProcessor.
	 */
	int flushSize = 100;
	int flushInterval = 10000;

	private TransportClient client;

	/**
	 * Built once by getBulkProcessor and shared by write, flush and close; write and flush do
	 * nothing while it is null.
	 */
	BulkProcessor staticBulkProcessor = null;

	public ElasticWriter(String esUrl, String clusterName) throws IOException {
		this.esUrl = esUrl;
		this.clusterName = clusterName;

		open();
	}

	/**
	 * Queues one document under the given index name and type. The document id is taken from the
	 * source's "id" entry through Convert.toString, so writing the same id again replaces that
	 * document in the index.
	 */
	public void write(String name, String type, Map<String, Object> source) {
		String id = Convert.toString(source.get("id"));
		IndexRequest req = new IndexRequest(name, type, id);
		req.source(source);

		if (staticBulkProcessor != null) {
			staticBulkProcessor.add(req);
		}
	}

	public void flush() {
		if (staticBulkProcessor != null) {
			staticBulkProcessor.flush();
		}
	}

	/**
	 * flush sends whatever is queued, then awaitClose waits up to 5 seconds for in-flight
	 * requests; if that wait is interrupted the processor is closed outright. The client is closed
	 * last because the processor sends through it.
	 */
	public void close() {
		try {
			staticBulkProcessor.flush();
			staticBulkProcessor.awaitClose(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			staticBulkProcessor.close();
		}
		client.close();
	}

	public void open() throws IOException {
		Map<String, String> pars = new HashMap<>();
		// A null clusterName leaves cluster.name unset in the settings.
		if (clusterName != null) {
			pars.put("cluster.name", clusterName);
		}
		// 自动发现Elastic所有的节点，否则只保存esUrl中的节点相应的shards
		Settings.Builder setBuiler = Settings.builder().put(pars)
				.put("client.transport.sniff", true);

		LogUtils.info("Settings: " + setBuiler.internalMap().toString());

		client = TransportClient.builder().settings(setBuiler).build();

		// 逗号分隔的服务器地址：端口
		String[] serverUrls = esUrl.split(",");
		// Example: "a:9301,,b" skips the empty middle entry, adds a on port 9301 and adds b on the
		// default port 9300.
		for (String url : serverUrls) {
			if (url == null || url.trim().isEmpty()) {
				continue;
			}

			int idx = url.indexOf(":");
			if (idx > 0) {
				// The text after the first colon is the port, with 9300 passed to Convert.toInt as
				// the fallback.
				int port = Convert.toInt(url.substring(idx + 1), 9300);
				url = url.substring(0, idx);

				client.addTransportAddress(new InetSocketTransportAddress(
						new InetSocketAddress(url, port)));
			} else {
				client.addTransportAddress(new InetSocketTransportAddress(
						new InetSocketAddress(url, 9300)));
			}
		}

		// Runs after all addresses are added because the bulk processor is bound to this client.
		getBulkProcessor();
	}

	/**
	 * Logs cluster health: the cluster name, node counts, and the shard, replica and status
	 * figures for each index.
	 */
	void test() {
		AdminClient admin = client.admin();
		admin.cluster();

		ClusterHealthResponse healths = client.admin().cluster()
				.prepareHealth().get();
		String clusterName = healths.getClusterName();
		LogUtils.info("clusterName=" + clusterName);
		int numberOfDataNodes = healths.getNumberOfDataNodes();
		int numberOfNodes = healths.getNumberOfNodes();
		LogUtils.info("numberOfDataNodes=" + numberOfDataNodes);
		LogUtils.info("numberOfNodes=" + numberOfNodes);

		for (ClusterIndexHealth health : healths.getIndices().values()) {
			String index = health.getIndex();
			int numberOfShards = health.getNumberOfShards();
			int numberOfReplicas = health.getNumberOfReplicas();
			ClusterHealthStatus status = health.getStatus();
			LogUtils.info("index=" + index + " numberOfShards="
					+ numberOfShards + " numberOfReplicas=" + numberOfReplicas
					+ " status=" + status);
		}
	}

	/**
	 * Builds the processor lazily, once; later calls return the same instance even if setBulk has
	 * changed the limits. A batch is sent when it reaches flushSize requests, 5 MB or
	 * flushInterval ms, whichever comes first, with up to 10 bulk requests in flight.
	 */
	BulkProcessor getBulkProcessor() {
		if (staticBulkProcessor == null) {
			staticBulkProcessor = BulkProcessor.builder(client,
					new BulkProcessor.Listener() {
						@Override
						public void beforeBulk(long executionId,
								BulkRequest request) {
						}

						@Override
						public void afterBulk(long executionId,
								BulkRequest request, BulkResponse response) {
							// Partial failure: the request completed but some items in it failed,
							// and only the combined failure message is logged.
							if (response.hasFailures()) {
								LogUtils.error("文档提交部分失败！"
										+ response.buildFailureMessage());
							}
						}

						@Override
						public void afterBulk(long executionId,
								BulkRequest request, Throwable failure) {
							// Whole-request failure such as a transport error; only the failure is
							// logged.
							LogUtils.error("文档提交失败！after failure="
									+ failure);
						}
					})
					.setBulkActions(flushSize)
					.setBulkSize(new ByteSizeValue(5, ByteSizeUnit.MB))
					.setFlushInterval(
							TimeValue.timeValueMillis(flushInterval))
					.setConcurrentRequests(10).build();
		}
		return staticBulkProcessor;
	}

	/**
	 * Stores new limits, which reach a bulk processor only if getBulkProcessor has not built one
	 * yet.
	 */
	public void setBulk(int flushSize, int flushInterval) {
		this.flushSize = flushSize;
		this.flushInterval = flushInterval;
	}

	/**
	 * Manual run: writes one sample document with id 3, then searches the same index.
	 */
	public static void main(String[] args) throws IOException {
		ElasticWriter writer = new ElasticWriter("172.16.131.136:27100",
				"eagles");
		Map<String, Object> source = new HashMap<>();
		source.put("id", 3);
		source.put("timeLong", System.currentTimeMillis());
		source.put("age", 15);
		source.put("type", "doc");
		source.put("multi", "test");
		source.put("timeDate", new Date(System.currentTimeMillis()));
		source.put("timeStr",
				new Date(System.currentTimeMillis()).toLocaleString());
		writer.write("paas_201709", "doc", source);

		LogUtils.info("###################");

		// The term query on multi plus an age post-filter from 12 to 18 matches the sample (multi
		// test, age 15) once it is indexed, and explain is turned on for the hits.
		SearchResponse response = writer.client.prepareSearch("paas_201709")
				.setTypes("doc", "test")
				.setSearchType(SearchType.QUERY_AND_FETCH)
				.setQuery(QueryBuilders.termQuery("multi", "test")) // Query
				.setPostFilter(QueryBuilders.rangeQuery("age").from(12).to(18)) // Filter
				.setFrom(0).setSize(60).setExplain(true).get();

		LogUtils.info("response.getHeaders()=" + response.getHeaders());
		LogUtils.info("response.contextSize()=" + response.contextSize());
		LogUtils.info("response.isContextEmpty()=" + response.isContextEmpty());
		LogUtils.info("response.getTook()=" + response.getTook());

		Map<String, List<ProfileShardResult>> pres = response
				.getProfileResults();
		for (String string : pres.keySet()) {
			LogUtils.info(string + " =" + pres.get(string));
		}

		SearchHits hits = response.getHits();
		for (SearchHit searchHit : hits.getHits()) {
			LogUtils.info("searchHit.fields() =" + searchHit.fields());
			LogUtils.info(searchHit.getIndex() + " " + searchHit.getType()
					+ " " + searchHit.getId() + " "
					+ "searchHit.getSource() =" + searchHit.getSource());
		}

		// Walks the response context map and logs each key and value.
		ImmutableOpenMap<Object, Object> res = response.getContext();
		for (Iterator iterator = res.iterator(); iterator.hasNext();) {
			ObjectObjectCursor<Object, Object> objectObjectCursor = (ObjectObjectCursor<Object, Object>) iterator
					.next();
			LogUtils.info("key=" + objectObjectCursor.key + " value="
					+ objectObjectCursor.value);
		}

		writer.close();
	}
}
