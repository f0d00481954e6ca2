package com.ixnevex.jcg.sobeyhive.classification;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标注类/包接口的稳定程度
 */
public class InterfaceStability {

	/**
	 * 接口仍在演进中,小版本之间可能发生不兼容的变化
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Evolving {
	}

	private InterfaceStability() {
	}
}
