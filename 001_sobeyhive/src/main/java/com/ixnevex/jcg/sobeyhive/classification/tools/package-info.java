@InterfaceAudience.LimitedPrivate({"Common", "Avro", "Chukwa", "HBase", "HDFS", "Hive", "MapReduce", "Pig", "ZooKeeper"})
package com.ixnevex.jcg.sobeyhive.classification.tools;

import com.ixnevex.jcg.sobeyhive.classification.InterfaceAudience;
