package com.ixnevex.jcg.support.jdbc;

import java.sql.Connection;

public class DataAccessFactory {

	/**
	 * 获取指定连接上的数据访问对象
	 */
	public static DataAccess getInstance(Connection conn) {
		if (conn == null) {
			throw new JdbcException("数据库连接为空");
		}
		return new DataAccess(conn);
	}
}
