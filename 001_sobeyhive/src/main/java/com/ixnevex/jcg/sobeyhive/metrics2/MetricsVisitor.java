package com.ixnevex.jcg.sobeyhive.metrics2;

/**
 * 按指标类型访问监控指标值
 */
public interface MetricsVisitor {

	void gauge(MetricsInfo info, int value);

	void gauge(MetricsInfo info, long value);

	void gauge(MetricsInfo info, float value);

	void gauge(MetricsInfo info, double value);

	void counter(MetricsInfo info, int value);

	void counter(MetricsInfo info, long value);
}
