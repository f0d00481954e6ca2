/*
 * Base for one kind of monitor: configure stores the MonitorPO for subclasses, run produces rows
 * as maps, and getFields and getDataSumPo default to null.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class MonitorInterface {
    MonitorConfig.MonitorPO monPo = null;

    public void configure(MonitorConfig.MonitorPO monPo) throws IOException {
        this.monPo = monPo;
    }

    abstract public List<Map<String, Object>> run() throws IOException;

    public List<String> getFields() {
        return null;
    }

    public MonitorConfig.MonitorDataSummaryPO getDataSumPo() {
        return null;
    }
}
