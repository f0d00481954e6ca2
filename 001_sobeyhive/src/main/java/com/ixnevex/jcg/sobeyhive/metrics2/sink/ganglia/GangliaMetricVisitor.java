/*
 * Works out the Ganglia type name and slope for whichever metric overload was last visited; the
 * metric value itself is never read. Gauges clear the slope and counters set it to positive. The
 * int overloads give int32, long and float give float, and double gives double. Each visit
 * overwrites both fields, so read getType and getSlope right after the visit they belong to.
 */
package com.ixnevex.jcg.sobeyhive.metrics2.sink.ganglia;

import com.ixnevex.jcg.sobeyhive.metrics2.MetricsInfo;
import com.ixnevex.jcg.sobeyhive.metrics2.MetricsVisitor;

class GangliaMetricVisitor implements MetricsVisitor {

	private static final String INT32 = "int32";
	private static final String FLOAT = "float";
	private static final String DOUBLE = "double";
	
	private String type;
	private AbstractGangliaSink.GangliaSlope slope;

	String getType() {
		return type;
	}

	AbstractGangliaSink.GangliaSlope getSlope() {
		return slope;
	}

	@Override
	public void gauge(MetricsInfo info, int value) {
		type = INT32;
		slope = null;
	}

	@Override
	public void gauge(MetricsInfo info, long value) {
		type = FLOAT;
		slope = null;
	}

	@Override
	public void gauge(MetricsInfo info, float value) {
		type = FLOAT;
		slope = null;
	}

	@Override
	public void gauge(MetricsInfo info, double value) {
		type = DOUBLE;
		slope = null;
	}

	@Override
	public void counter(MetricsInfo info, int value) {
		type = INT32;
		slope = AbstractGangliaSink.GangliaSlope.positive;
	}

	@Override
	public void counter(MetricsInfo info, long value) {
		type = FLOAT;
		slope = AbstractGangliaSink.GangliaSlope.positive;
	}
}
