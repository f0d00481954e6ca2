package com.ixnevex.jcg.sobeyhive.metrics2.sink.ganglia;

/**
 * Ganglia 输出的基础定义
 */
public abstract class AbstractGangliaSink {

	/**
	 * ganglia 指标斜率,序号即协议中的取值(zero=0, positive=1, negative=2, both=3)
	 */
	public enum GangliaSlope {
		zero, positive, negative, both
	}
}
