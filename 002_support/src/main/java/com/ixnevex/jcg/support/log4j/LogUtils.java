package com.ixnevex.jcg.support.log4j;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 日志工具类,基于log4j 1.2。
 * 若classpath中没有log4j配置,则自动配置一个控制台输出,保证日志可见。
 */
public class LogUtils {
	/** 调用者定位时跳过本类 */
	private static final String FQCN = LogUtils.class.getName();

	private static final Logger logger;

	static {
		// LogManager 初始化时会自动读取 log4j.properties / log4j.xml
		Logger root = LogManager.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			root.setLevel(Level.INFO);
		}
		logger = Logger.getLogger("com.ixnevex.jcg");
	}

	/**
	 * 设置日志级别,参数为log4j的级别整数值(如 Level.DEBUG_INT=10000, Level.INFO_INT=20000)
	 */
	public static void setLevel(int level) {
		logger.setLevel(Level.toLevel(level, Level.INFO));
	}

	public static boolean debugEnabled() {
		return logger.isDebugEnabled();
	}

	public static boolean errorEnabled() {
		return logger.isEnabledFor(Level.ERROR);
	}

	public static void debug(Object msg) {
		log(Level.DEBUG, msg, null);
	}

	public static void info(Object msg) {
		log(Level.INFO, msg, null);
	}

	public static void info(Object msg, Throwable t) {
		log(Level.INFO, msg, t);
	}

	public static void warn(Object msg) {
		log(Level.WARN, msg, null);
	}

	public static void warn(Object msg, Throwable t) {
		log(Level.WARN, msg, t);
	}

	public static void error(Object msg) {
		log(Level.ERROR, msg, null);
	}

	public static void error(Object msg, Throwable t) {
		log(Level.ERROR, msg, t);
	}

	private static void log(Level level, Object msg, Throwable t) {
		if (!logger.isEnabledFor(level)) {
			return;
		}
		// 只传入异常时,输出异常信息及堆栈
		if (t == null && msg instanceof Throwable) {
			t = (Throwable) msg;
			msg = t.toString();
		}
		logger.log(FQCN, level, msg, t);
	}
}
