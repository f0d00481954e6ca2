package com.ixnevex.jcg.support.web;

/**
 * web应用初始化标志: 程序入口在加载系统配置前设置, 表明运行在(已初始化的)应用环境中
 */
public class SystemInitListener {
	/** 是否运行在web应用(已完成系统初始化)环境中 */
	public static boolean inWebApp = false;
}
