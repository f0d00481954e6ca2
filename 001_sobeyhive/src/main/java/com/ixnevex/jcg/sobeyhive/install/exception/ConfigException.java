package com.ixnevex.jcg.sobeyhive.install.exception;

/**
 *  配置错误异常
 */
public class ConfigException extends java.io.IOException {

	private static final long serialVersionUID = 3350157446282467631L;

	public ConfigException(String message){
		super(message);
	}

	public ConfigException(String message, Throwable t){
		super(message, t);
	}

	public ConfigException(Throwable t){
		super(t);
	}
}
