package com.ixnevex.jcg.support.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 批量执行时设置第 i 条记录的参数
 */
public interface IParamsSetter {
	/**
	 * 设置第 i 条记录(从0开始)的参数
	 */
	public void setValues(PreparedStatement pstmt, int i) throws SQLException;

	/**
	 * 记录条数
	 */
	public int batchSize();
}
