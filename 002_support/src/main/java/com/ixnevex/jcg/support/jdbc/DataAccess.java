package com.ixnevex.jcg.support.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个数据库连接上的数据访问。
 * 所有方法出错时抛出 JdbcException(非受检),其消息包含数据库返回的错误信息。
 * 不负责关闭连接,也不自动提交(由连接的 autoCommit 或 commit()/rollback() 决定)。
 */
public class DataAccess {
	private final Connection conn;
	/** 语句超时时间(秒,同 Statement.setQueryTimeout),0 表示不限制 */
	private int queryTimeout = 0;

	public DataAccess(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * 设置之后执行的语句的超时时间(秒,同 Statement.setQueryTimeout)
	 */
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public void commit() {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw error("commit", e);
		}
	}

	public void rollback() {
		try {
			conn.rollback();
		} catch (SQLException e) {
			throw error("rollback", e);
		}
	}

	/**
	 * 查询,每行转为 列名->值 的 Map
	 */
	public List<Map<String, Object>> queryForList(String sql, Object... params) {
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		query(sql, params, new RowReader() {
			public boolean read(ResultSet rs) throws SQLException {
				list.add(toMap(rs));
				return true;
			}
		});
		return list;
	}

	/**
	 * 查询第一行, 无记录时返回空Map
	 */
	public Map<String, Object> queryForMap(String sql, Object... params) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		query(sql, params, new RowReader() {
			public boolean read(ResultSet rs) throws SQLException {
				map.putAll(toMap(rs));
				return false;
			}
		});
		return map;
	}

	/**
	 * 查询第一行第一列的整数值, 无记录时返回0
	 */
	public int queryForInt(String sql, Object... params) {
		final int[] res = new int[1];
		query(sql, params, new RowReader() {
			public boolean read(ResultSet rs) throws SQLException {
				res[0] = rs.getInt(1);
				return false;
			}
		});
		return res[0];
	}

	/**
	 * 查询第一行第一列的字符串值, 无记录时返回null
	 */
	public String queryForString(String sql, Object... params) {
		final String[] res = new String[1];
		query(sql, params, new RowReader() {
			public boolean read(ResultSet rs) throws SQLException {
				res[0] = rs.getString(1);
				return false;
			}
		});
		return res[0];
	}

	/**
	 * 查询,每一行交给 handler 处理
	 */
	public void queryByRowHandler(String sql, final IRowHandler handler) {
		query(sql, null, new RowReader() {
			public boolean read(ResultSet rs) throws SQLException {
				handler.handle(rs);
				return true;
			}
		});
	}

	/**
	 * 执行 insert/update/delete, 返回影响行数
	 */
	public int execUpdate(String sql, Object... params) {
		try {
			if (params == null || params.length == 0) {
				try (Statement stmt = conn.createStatement()) {
					initStatement(stmt);
					return stmt.executeUpdate(sql);
				}
			}
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				initStatement(pstmt);
				setParams(pstmt, params);
				return pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/**
	 * 批量执行, 共 setter.batchSize() 条记录,每累计 batchSize 条提交一次批处理。
	 * 返回每条记录的影响行数。
	 */
	public int[] execUpdateBatch(String sql, int batchSize, IParamsSetter setter) {
		int total = setter.batchSize();
		int[] res = new int[total];
		if (batchSize <= 0) {
			batchSize = total;
		}
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			initStatement(pstmt);
			int done = 0;
			int count = 0;
			for (int i = 0; i < total; i++) {
				setter.setValues(pstmt, i);
				pstmt.addBatch();
				if (++count >= batchSize) {
					done = copy(pstmt.executeBatch(), res, done);
					count = 0;
				}
			}
			if (count > 0) {
				copy(pstmt.executeBatch(), res, done);
			}
			return res;
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/**
	 * 执行不返回结果的语句(DDL等), 执行成功返回true, 失败抛出 JdbcException
	 */
	public boolean execNoQuerySql(String sql) {
		try (Statement stmt = conn.createStatement()) {
			initStatement(stmt);
			stmt.execute(sql);
			return true;
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	private interface RowReader {
		/** 返回false时停止读取 */
		boolean read(ResultSet rs) throws SQLException;
	}

	private void query(String sql, Object[] params, RowReader reader) {
		try {
			if (params == null || params.length == 0) {
				try (Statement stmt = conn.createStatement()) {
					initStatement(stmt);
					try (ResultSet rs = stmt.executeQuery(sql)) {
						readRows(rs, reader);
					}
				}
			} else {
				try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
					initStatement(pstmt);
					setParams(pstmt, params);
					try (ResultSet rs = pstmt.executeQuery()) {
						readRows(rs, reader);
					}
				}
			}
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	private static void readRows(ResultSet rs, RowReader reader) throws SQLException {
		while (rs.next()) {
			if (!reader.read(rs)) {
				break;
			}
		}
	}

	private static Map<String, Object> toMap(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		Map<String, Object> row = new LinkedHashMap<String, Object>(cols * 2);
		for (int i = 1; i <= cols; i++) {
			String name = md.getColumnLabel(i);
			if (name == null || name.isEmpty()) {
				name = md.getColumnName(i);
			}
			row.put(name, rs.getObject(i));
		}
		return row;
	}

	private void initStatement(Statement stmt) throws SQLException {
		if (queryTimeout > 0) {
			stmt.setQueryTimeout(queryTimeout);
		}
	}

	private static void setParams(PreparedStatement pstmt, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Time)
					&& !(p instanceof Timestamp)) {
				p = new Timestamp(((java.util.Date) p).getTime());
			}
			pstmt.setObject(i + 1, p);
		}
	}

	private static int copy(int[] src, int[] dest, int pos) {
		int n = Math.min(src.length, dest.length - pos);
		System.arraycopy(src, 0, dest, pos, n);
		return pos + n;
	}

	private static JdbcException error(String sql, SQLException e) {
		return new JdbcException(e.getMessage() + " [sql: " + sql + "]", e);
	}
}
