package com.ixnevex.jcg.support.sys;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ixnevex.jcg.support.log4j.LogUtils;

/**
 * 系统变量:持有从classpath加载的系统配置文件(SystemConstant.getSYS_CONF_FILE(),默认 installer.properties)。
 * 配置只加载一次,getConf() 返回同一个可修改的 Properties 对象。
 */
public class SystemVariable {
	private static volatile Properties conf = null;

	public static Properties getConf() {
		if (conf == null) {
			synchronized (SystemVariable.class) {
				if (conf == null) {
					Properties p = new Properties();
					String file = SystemConstant.getSYS_CONF_FILE();
					InputStream in = getResourceAsStream(file);
					if (in == null) {
						LogUtils.warn("classpath中没有找到配置文件:" + file);
					} else {
						try {
							p.load(in);
						} catch (IOException e) {
							LogUtils.error("加载配置文件失败:" + file, e);
						} finally {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}
					conf = p;
				}
			}
		}
		return conf;
	}

	/**
	 * 从classpath读取资源,先用线程上下文类加载器,再用本类的类加载器;找不到时返回null
	 */
	public static InputStream getResourceAsStream(String name) {
		if (name == null) {
			return null;
		}
		String res = name.startsWith("/") ? name.substring(1) : name;
		InputStream in = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			in = cl.getResourceAsStream(res);
		}
		if (in == null) {
			cl = SystemVariable.class.getClassLoader();
			in = cl != null ? cl.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res);
		}
		return in;
	}
}
