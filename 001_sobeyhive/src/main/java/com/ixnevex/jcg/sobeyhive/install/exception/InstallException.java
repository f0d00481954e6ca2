package com.ixnevex.jcg.sobeyhive.install.exception;

/**
 *  安装执行异常
 */
public class InstallException extends RuntimeException {

	private static final long serialVersionUID = 6046407826383367350L;

	public InstallException(String message){
		super(message);
	}
}
