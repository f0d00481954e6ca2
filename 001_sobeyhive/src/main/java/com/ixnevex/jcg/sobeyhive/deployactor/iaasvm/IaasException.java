/*
 * Unchecked exception thrown when a call to the IaaS layer fails; its four constructors pass
 * message and cause straight to RuntimeException.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.iaasvm;

/**
 * 调用iaas层出现异常时抛出
 */
public class IaasException extends RuntimeException {

	private static final long serialVersionUID = -8609624985184291552L;

	public IaasException() {
		super();
	}

	public IaasException(String message) {
		super(message);
	}

	public IaasException(String message, Throwable cause) {
		super(message, cause);
	}

	public IaasException(Throwable cause) {
		super(cause);
	}

}
