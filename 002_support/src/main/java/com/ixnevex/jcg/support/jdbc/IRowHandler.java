package com.ixnevex.jcg.support.jdbc;

import java.sql.ResultSet;

/**
 * 逐行处理查询结果, 每一行调用一次 handle
 */
public interface IRowHandler {
	public void handle(ResultSet rs);
}
