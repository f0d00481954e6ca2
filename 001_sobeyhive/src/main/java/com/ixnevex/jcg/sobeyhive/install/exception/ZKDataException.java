/*
 * Unchecked exception with a fixed serialVersionUID whose four constructors pass the message and
 * cause unchanged to RuntimeException.
 */
package com.ixnevex.jcg.sobeyhive.install.exception;

public class ZKDataException extends RuntimeException {

	private static final long serialVersionUID = -8609624985184291552L;

	public ZKDataException(){
		super();
	}
	public ZKDataException(String message){
		super(message);
	}

	public ZKDataException(String message, Throwable t){
		super(message, t);
	}
	public ZKDataException(Throwable t){
		super(t);
	}
	
}
