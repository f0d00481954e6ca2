/*
 * Holds a JDBC connection field, initially null; testLong always returns 3.0.
 */
package com.ixnevex.jcg.support.web.init;

import java.sql.Connection;

public class Page {
	private Connection connection = null;

	public Double testLong() {
		return 3.0;
	}
}
