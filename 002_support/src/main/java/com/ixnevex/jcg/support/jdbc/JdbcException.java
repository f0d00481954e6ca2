package com.ixnevex.jcg.support.jdbc;

/**
 * 数据库访问异常(非受检),包装 SQLException,消息中保留原始数据库错误信息
 */
public class JdbcException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JdbcException(String message) {
		super(message);
	}

	public JdbcException(String message, Throwable cause) {
		super(message, cause);
	}

	public JdbcException(Throwable cause) {
		super(cause == null ? null : String.valueOf(cause.getMessage()), cause);
	}
}
