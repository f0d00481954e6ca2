/*
 * Unchecked exception whose four constructors pass the message and cause unchanged to
 * RuntimeException.
 */
package com.ixnevex.jcg.sobeyhive.install.exception;

/**
 *  调度器状态异常
 */
public class SchStatusException extends RuntimeException {

	public SchStatusException(){
		super();
	}
	public SchStatusException(String message){
		super(message);
	}

	public SchStatusException(String message, Throwable t){
		super(message, t);
	}
	public SchStatusException(Throwable t){
		super(t);
	}
}
