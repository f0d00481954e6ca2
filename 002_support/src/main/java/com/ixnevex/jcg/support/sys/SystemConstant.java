package com.ixnevex.jcg.support.sys;

/**
 * 系统常量
 */
public class SystemConstant {
	/** 系统配置文件名(位于classpath下) */
	private static String SYS_CONF_FILE = "installer.properties";

	public static String getSYS_CONF_FILE() {
		return SYS_CONF_FILE;
	}

	public static void setSYS_CONF_FILE(String sysConfFile) {
		SYS_CONF_FILE = sysConfFile;
	}
}
