package com.ixnevex.jcg.support.jdbc;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * 基于 Druid 的数据库连接池,驱动类由 url 自动识别
 */
public class DataSourceImpl extends DruidDataSource {
	private static final long serialVersionUID = 1L;

	public DataSourceImpl(String url, String user, String password) {
		super();
		setUrl(url);
		setUsername(user);
		setPassword(password);
	}
}
