package com.ixnevex.jcg.support.sys;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import com.ixnevex.jcg.support.jdbc.JdbcException;
import com.ixnevex.jcg.support.log4j.LogUtils;

/**
 * 数据源管理:按 key 登记连接池;连接按线程绑定,同一线程对同一 key 多次获取返回同一连接,
 * destroy() 关闭(归还)当前线程持有的全部连接,连接池本身保留。
 */
public class DataSourceManager {
	private static final Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	private static final ThreadLocal<Map<String, Connection>> threadConns = new ThreadLocal<Map<String, Connection>>() {
		@Override
		protected Map<String, Connection> initialValue() {
			return new HashMap<String, Connection>();
		}
	};

	public static boolean containKey(String key) {
		return key != null && dataSources.containsKey(key);
	}

	public static void addDataSource(String key, DataSource ds) {
		dataSources.put(key, ds);
	}

	/**
	 * 获取当前线程在指定数据源上的连接,数据源未登记时返回null
	 */
	public static Connection getConnection(String key) {
		if (key == null) {
			return null;
		}
		DataSource ds = dataSources.get(key);
		if (ds == null) {
			return null;
		}
		Map<String, Connection> conns = threadConns.get();
		Connection conn = conns.get(key);
		try {
			if (conn != null && !conn.isClosed()) {
				return conn;
			}
			conn = ds.getConnection();
			conns.put(key, conn);
			return conn;
		} catch (SQLException e) {
			conns.remove(key);
			throw new JdbcException("获取数据库连接失败:" + e.getMessage(), e);
		}
	}

	/**
	 * 关闭当前线程持有的所有连接
	 */
	public static void destroy() {
		Map<String, Connection> conns = threadConns.get();
		for (Map.Entry<String, Connection> en : conns.entrySet()) {
			try {
				if (!en.getValue().isClosed()) {
					en.getValue().close();
				}
			} catch (Throwable e) {
				LogUtils.warn("关闭数据库连接异常:" + e.getMessage());
			}
		}
		conns.clear();
		threadConns.remove();
	}
}
