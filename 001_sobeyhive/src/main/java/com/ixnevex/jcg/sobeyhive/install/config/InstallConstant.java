package com.ixnevex.jcg.sobeyhive.install.config;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * 安装部署公用的常量和工具
 */
public class InstallConstant {

	/** 公用的json转换对象 */
	public static final ObjectMapper objectMapper = new ObjectMapper();
	static {
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * 通过json深度复制对象
	 */
	public static <T> T clone(Object obj, Class<T> clz) throws IOException {
		if (obj == null) {
			return null;
		}
		return objectMapper.readValue(objectMapper.writeValueAsString(obj), clz);
	}

	/** 当天的日期编号 yyyyMMdd */
	public static String getDayNo() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** 当前年月 yyyyMM */
	public static String getNowYM() {
		return new SimpleDateFormat("yyyyMM").format(new Date());
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getNowString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 把时间字符串转为毫秒时间，支持 docker 的 RFC3339 格式(2017-07-17T02:57:47.05841808Z)
	 * 和 yyyy-MM-dd HH:mm:ss；为空或无法解析时返回0
	 */
	public static long convertDateLong(String date) {
		if (date == null || date.trim().isEmpty()) {
			return 0;
		}
		date = date.trim();
		try {
			return Instant.parse(date).toEpochMilli();
		} catch (DateTimeParseException e) {
		}
		try {
			return OffsetDateTime.parse(date).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
		}
		return 0;
	}
}
