package com.ixnevex.jcg.sobeyhive.classification;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标注类/包的适用范围(受众)
 */
public class InterfaceAudience {

	/**
	 * 面向所有项目使用
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Public {
	}

	/**
	 * 仅限于指定的项目使用
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	public @interface LimitedPrivate {
		String[] value();
	}

	private InterfaceAudience() {
	}
}
