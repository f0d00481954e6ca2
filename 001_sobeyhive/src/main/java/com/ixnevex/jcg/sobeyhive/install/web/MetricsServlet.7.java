package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.metrics.DBWriter;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsServlet extends ServiceReqHandler {
	/**
	 * 15秒实时接口必填主机名统计表名清单
	 */
	static Map<String, Boolean> RealHostNameReq = new HashMap<String, Boolean>();
	/**
	 * 15秒实时接口必填应用名统计表名清单
	 */
	static Map<String, Boolean> RealAppNameReq = new HashMap<String, Boolean>();
	/**
	 * 汇总数据必填主机名统计表名清单
	 */
	static Map<String, Boolean> summaryHostNameReq = new HashMap<String, Boolean>();
	/**
	 * 汇总数据必填应用名统计表名清单
	 */
	static Map<String, Boolean> summaryAppNameReq = new HashMap<String, Boolean>();

	/**
	 * 年月日时分日期格式
	 */
	public static String ymdhm;
	/**
	 * 年月日时日期格式
	 */
	public static String ymdh;
	/**
	 * 年月日日期格式
	 */
	public static String ymd;

	/**
	 * <p>
	 * 查询实时数据
	 * </p>
	 * 
	 * @param tableName
	 *            查询表名
	 * @param hostName
	 *            主机名过滤条件
	 * @param appName
	 *            应用名过滤条件
	 * @param offset
	 *            查询结果偏移条数
	 * @param limit
	 *            查询结果限制条数
	 * @return 返回结果集
	 */

	public Object queryRealTableData(String tableName, String hostName, String appName, int offset, int limit) {
		if (hostName.isEmpty() && RealHostNameReq.containsKey(tableName) && RealHostNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少hostName");
		}
		if (appName.isEmpty() && RealAppNameReq.containsKey(tableName) && RealAppNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少appName");
		}
		DataAccess ds = DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
		return queryRealTableData(ds, tableName, hostName, appName, offset, limit);
	}

	/**
	 * 查询汇总或历史数据
	 * 
	 * @param ds
	 *            jdbc连接
	 * @param tableName
	 *            表名
	 * @param tsType
	 *            时间段 1=按小时，2=按六小时，3=按天，4=按周
	 * @param hostName
	 *            主机名过滤条件
	 * @param lbName
	 *            负载均衡器过滤条件
	 * @param appName
	 *            应用名过滤条件
	 * @param serverName
	 *            应用部署站点名过滤条件
	 * @param startDateNo
	 *            统计范围开始时间如:"yyyyMMddHHmm"或"yyyyMMddHH"
	 * @param endDateNo
	 *            统计范围结束时间如:"yyyyMMddHHmm"或"yyyyMMddHH"
	 * @param offset
	 *            查询结果偏移条数
	 * @param limit
	 *            查询结果限制条数
	 * @param excludeDims
	 *            合并维度
	 * @param qryParams
	 *            其它查询过滤维度参数
	 * @return 返回结果集
	 * @throws ConfigException
	 *             抛错
	 */
	public Object getSummaryData(DataAccess ds, String tableName, String tsType, String hostName, String lbName,
			String appName, String serverName, String startDateNo, String endDateNo, int offset, int limit,
			List<String> excludeDims, Map<String, Object> qryParams) throws ConfigException {
		if (hostName.isEmpty() && summaryHostNameReq.containsKey(tableName) && summaryHostNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少hostName");
		}
		if (appName.isEmpty() && summaryAppNameReq.containsKey(tableName) && summaryAppNameReq.get(tableName)) {
			throw new ParamsException("参数错误:缺少appName");
		}

		// 时间类型，1=按小时，2=按六小时，3=按天，4=按周
		int tstype = Convert.toInt(tsType, 0);
		if (tstype < 1 || tstype > 4) {
			throw new ParamsException("参数错误:tsType值\"" + tsType + "\"无效");
		}
		Calendar cld = Calendar.getInstance();
		boolean stDnoIsnull = false;
		if (startDateNo.isEmpty()) {
			// 开始日期为空,按时间类型取当前时间往前的默认范围
			stDnoIsnull = true;
			switch (tstype) {
			case 1:
				cld.add(Calendar.HOUR, -1);
				cld.add(Calendar.MINUTE, 1);
				startDateNo = DateUtils.format(ymdhm, cld.getTime());
				break;
			case 2:
				cld.add(Calendar.HOUR, -6);
				cld.add(Calendar.MINUTE, 1);
				startDateNo = DateUtils.format(ymdhm, cld.getTime());
				break;
			case 3:
				startDateNo = DateUtils.format(ymd, new Date(System.currentTimeMillis())) + "00";
				break;
			case 4:
				cld.add(Calendar.DATE, -7);
				startDateNo = DateUtils.format(ymd, cld.getTime());
				break;
			}
		} else {// 日期格式补全格式
			switch (tstype) {
			case 1:
				if (startDateNo.length() < 12) {
					startDateNo = StringUtils.rightPad(startDateNo, 12, '0');
				}
				break;
			case 2:
				if (startDateNo.length() < 12) {
					startDateNo = StringUtils.rightPad(startDateNo, 12, '0');
				}
				break;
			case 3:
				if (startDateNo.length() < 10) {
					startDateNo = StringUtils.rightPad(startDateNo, 10, '0');
				} else if (startDateNo.length() > 10) {
					startDateNo = startDateNo.substring(0, 10);
				}
				break;
			case 4:
				if (startDateNo.length() < 8) {
					startDateNo = StringUtils.rightPad(startDateNo, 8, '0');
				} else if (startDateNo.length() > 8) {
					startDateNo = startDateNo.substring(0, 8);
				}
				break;
			}
		}
		if (!endDateNo.isEmpty()) {
			switch (tstype) {
			case 1:
				if (endDateNo.length() < 12) {
					endDateNo = StringUtils.rightPad(endDateNo, 12, '0');
				}
				break;
			case 2:
				if (endDateNo.length() < 12) {
					endDateNo = StringUtils.rightPad(endDateNo, 12, '0');
				}
				break;
			case 3:
				if (endDateNo.length() < 10) {
					endDateNo = StringUtils.rightPad(endDateNo, 10, '0');
				} else if (endDateNo.length() > 10) {
					endDateNo = endDateNo.substring(0, 10);
				}
				break;
			case 4:
				if (endDateNo.length() < 8) {
					endDateNo = StringUtils.rightPad(endDateNo, 8, '0');
				} else if (endDateNo.length() > 8) {
					endDateNo = endDateNo.substring(0, 8);
				}
				break;
			}
		} else {
			if (stDnoIsnull) {// 始日期参数为空,结束日期取当前时间
				cld = Calendar.getInstance();
				if (tstype == 1) {// 时间段统计
					endDateNo = DateUtils.format(ymdhm, cld.getTime());
					cld.add(Calendar.MINUTE, 1);
				} else if (tstype == 2) {
					endDateNo = DateUtils.format(ymdhm, cld.getTime());
					cld.add(Calendar.HOUR, 1);
				} else if (tstype == 3) {
					cld.add(Calendar.HOUR, 1);// 结束时间到下一小时
					endDateNo = DateUtils.format(ymdh, cld.getTime());
				} else if (tstype == 4) {
					cld.add(Calendar.DATE, 1);// 结束时间到下一天
					endDateNo = DateUtils.format(ymd, cld.getTime());
				}
			} else if (!stDnoIsnull) {// 由开始日期调整获取对应的结束日期.
				try {
					if (tstype == 1) {
						cld.setTime(DateUtils.parse(ymdhm, startDateNo)); // 时间段统计
						cld.add(Calendar.HOUR, 1);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdhm, cld.getTime());
					} else if (tstype == 2) {
						cld.setTime(DateUtils.parse(ymdhm, startDateNo));
						cld.add(Calendar.HOUR, 6);// 六小时
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdhm, cld.getTime());
					} else if (tstype == 3) {
						cld.setTime(DateUtils.parse(ymdh, startDateNo)); // 1天
						cld.add(Calendar.DATE, 1);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymdh, cld.getTime());
					} else if (tstype == 4) {
						cld.setTime(DateUtils.parse(ymd, startDateNo));// 一周
						cld.add(Calendar.DATE, 7);
						cld.add(Calendar.MINUTE, 1);
						endDateNo = DateUtils.format(ymd, cld.getTime());
					}
				} catch (ParseException e) {
					// 开始日期无法解析,则结束日期也无意义,保持为空.
				}
			}
		}
		long startTs = Convert.toLong(startDateNo, 0L);
		long endTs = Convert.toLong(endDateNo, 0L);
		int sdayNo = 0;
		int edayNo = 0;
		int smonthNo = 0;
		int emonthNo = 0;
		if (startDateNo.length() >= 8) {
			sdayNo = Convert.toInt(startDateNo.substring(0, 8), 0);
		} else {
			smonthNo = Convert.toInt(startDateNo.substring(0, 6), smonthNo);
		}
		if (endDateNo.length() >= 8) {
			edayNo = Convert.toInt(endDateNo.substring(0, 8), 0);
		} else {
			emonthNo = Convert.toInt(endDateNo.substring(0, 6), smonthNo);
		}
		try {
			long el = 0L, sl = 0L;
			sl = DateUtils.parse(ymd, endDateNo.substring(0, 8)).getTime();
			el = DateUtils.parse(ymd, startDateNo.substring(0, 8)).getTime();
			long ts = sl - el;
			if (ts > (1000 * 3600 * 24L * 62)) {
				throw new ParamsException("查询统计数据的时间跨度不能大于62天 ");
			}
		} catch (ParamsException e) {
			throw e;
		} catch (Throwable e) {
			LogUtils.warn("getSummaryData 时间范围判断", e);
		}
		// 查询apphostscore或appstate表,必须传host或app参数
		String sql = "";
		int nowDatNo = Convert.toInt(DateUtils.format(ymd, new Date(System.currentTimeMillis())));
		if ("apphostscore".equals(tableName) || "appstate".equals(tableName)) {
			if (appName.isEmpty() && hostName.isEmpty()) {
				throw new ParamsException("参数错误:此查询统计数据需要指定主机或应用名称,提高性能");
			}
		}
		{
			// 查询开始日期在当前日期之前(需要防止查询历史数据分表不停自增)历史表数据
			if (smonthNo != emonthNo) {
				// 历史表中时间跨度的月之表不连续,则设标记不用按月之表查询,改用通用表方式
				smonthNo = 0;
			}
			List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
			if (sdayNo < nowDatNo) {
				List<Object> params = new ArrayList<Object>();
				sql = buildHisSql(ds, params, tableName, tstype, hostName, appName, serverName, smonthNo, sdayNo,
						startTs, endTs, limit, offset, excludeDims, qryParams);
				List<Map<String, Object>> list = ds.queryForList(sql, params.toArray());
				resList.addAll(list);
			}
			if (edayNo >= nowDatNo) { // 查询结束时间在当前时间之内(双向等于)求当天数据
				List<Object> params = new ArrayList<Object>();
				// 查询实时表
				if ("sysstatus".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysStatusSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("sysnetdev".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildNetDevSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs, limit,
							offset, excludeDims, qryParams);
				} else if ("sysdstat".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysDstatSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs, limit,
							offset, excludeDims, qryParams);
				} else if ("appstate".equals(tableName)) {
					if (hostName.isEmpty() && appName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机或应用名称查询,提高性能");
					}
					sql = buildAppStatusSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("systopps".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysTopPsSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("sysdiskdf".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildSysDiskDFSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("appscore".equals(tableName)) {
					if (appName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildAppScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("apphostscore".equals(tableName)) {
					// hostName与appName可以为空
					sql = buildAppHostScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("hostscore".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildHostScoreSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("dockerstat".equals(tableName)) {
					if (hostName.isEmpty()) {
						throw new ParamsException("参数错误:查询当前实时统计数据需要指定主机查询,提高性能");
					}
					sql = buildDockerStatSql(params, tableName, tstype, hostName, appName, nowDatNo, startTs, endTs,
							limit, offset, excludeDims, qryParams);
				} else if ("applbsummary".equals(tableName)) {
					if (appName.isEmpty() && lbName.isEmpty()) {
						throw new ParamsException(
								"参数错误:查询当前实时统计数据需要指定应用名称或者负载名称查询,提高性能");
					}
					sql = buildAppLbSummarySql(params, tableName, tstype, lbName, hostName, appName, nowDatNo, startTs,
							endTs, limit, offset, excludeDims, qryParams);
				} else if ("lbssummary".equals(tableName)) {
					if (appName.isEmpty() && lbName.isEmpty()) {
						throw new ParamsException(
								"参数错误:查询当前实时统计数据需要指定应用名称或者负载名称查询,提高性能");
					}
					sql = buildLbSummarySql(params, tableName, tstype, lbName, hostName, appName, serverName, nowDatNo,
							startTs, endTs, limit, offset, excludeDims, qryParams);
				} else if (MonitorConfigZkTracker.getMonPo(tableName) != null) {
					sql = MonitorConfig.buildMonTableSumSql(params, tableName, tstype, hostName, appName, nowDatNo,
							startTs, endTs, limit, offset, excludeDims, qryParams);
				}
				if (sql.isEmpty()) {
					throw new ParamsException("参数错误:未找到支持的查询");
				}
				sql = groupExcDimSql(ds, params, tableName, tstype, sql, limit, offset, excludeDims);
				List<Map<String, Object>> list = ds.queryForList(sql, params.toArray());
				resList.addAll(list);
			}
			return resList;
		}

	}

}
