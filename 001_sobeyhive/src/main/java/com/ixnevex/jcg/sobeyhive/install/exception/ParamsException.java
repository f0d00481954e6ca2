package com.ixnevex.jcg.sobeyhive.install.exception;

/**
 *  参数错误异常
 */
public class ParamsException extends RuntimeException {

	private static final long serialVersionUID = -2472339867718513547L;

	public ParamsException(String message){
		super(message);
	}

	public ParamsException(String message, Throwable t){
		super(message, t);
	}
}
