package com.ixnevex.jcg.sobeyhive.metrics2;

/**
 * 监控指标的描述信息
 */
public interface MetricsInfo {
}
