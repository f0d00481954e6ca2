package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.utils.Convert;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsServlet extends ServiceReqHandler {

	static Map<String, Boolean> tabNotHasAppName = new HashMap<String, Boolean>();
	static Map<String, Boolean> tabNotHasHostName = new HashMap<String, Boolean>();
	static Map<String, String> exCol;

	/** 当前统计维度 **/
	public static class TabDimConfig {
		public String tableName;
		public String dbtb;
		public Map<String, List<String>> dimType = new HashMap<String, List<String>>();
		public Map<String, Boolean> dimMap = new HashMap<String, Boolean>();
		public Map<String, DimSumMethod> idxDim = new HashMap<String, DimSumMethod>();
	}

	/** 维度统计方式(不同维度应支持不同的统计方式) **/
	static class DimSumMethod {
		String idxName;
		Map<String, String> dimMethod = new HashMap<String, String>();

		DimSumMethod(String idxName) {
			this.idxName = idxName;
		}
	}

	private String buildHisSql(DataAccess access, List<Object> params, String tableName, int tstype,
			String hostName, String appName, String serverName, int monthNo, int dayNo, long startTs, long endTs,
			int limit, int offset, List<String> excludeDims, Map<String, Object> qryParams)
			throws ConfigException {
		tableName = tableName.toLowerCase();
		String dbtb = DBSummary.getPdTableName(tableName);

		DBSummary.TableSumSqls tabConf = DBSummary.TableConfig.get(tableName);
		if (tabConf == null) {
			throw new ParamsException("不存在查询表[" + tableName + "]的配置");
		}
		String groupByDims = tabConf.groupByFileds.toLowerCase().trim() + ",ts";

		TabDimConfig tabDim = getTabSumDim(tableName, groupByDims);

		String orderBy = "ts," + groupByDims.replace(",ts", "");
		// 解析动态参数
		String sqlWhere = "";
		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);

		String dimType = parseExcludeDimType(tabDim, groupByDims, parts[0], tstype);
		// 判断是否存在汇总计算方式
		if (!tabDim.dimType.containsKey(dimType)) {
			parseDimSumMethodFromSql(access, tabDim);
		}

		groupByDims = parts[0];
		sqlWhere = parts[1];
		orderBy = parts[2];

		// 获取基表原子组件并覆盖组件统计方式
		String queryIdxCols = "";
		DimSumMethod dimSumMethodNewobj = null;
		boolean haveGroup = false;// 检查是否存在统计字段;
		for (String colName : tabDim.idxDim.keySet()) {
			if (tabDim.dimMap.containsKey(colName))
				continue;
			if (exCol.containsKey(colName))
				continue;
			dimSumMethodNewobj = tabDim.idxDim.get(colName);
			if (delDim && dimSumMethodNewobj != null && !dimSumMethodNewobj.dimMethod.isEmpty()) {
				queryIdxCols += "," + dimSumMethodNewobj.dimMethod.get(dimType) + "(" + colName + ")" + colName;
				haveGroup = true;
			} else {
				queryIdxCols += "," + colName;
			}
		}
		String sql = "SELECT " + groupByDims + queryIdxCols + " FROM " + dbtb + " t  WHERE ";

		// 组织筛选条件
		sql += sqlWhere + " t.tsType=? ";
		params.add(tstype);

		if (!hostName.isEmpty() && !tabNotHasHostName.containsKey(tableName) && tabDim.dimMap.containsKey("hostname")) {
			MonitorConfig.MonitorPO monPo = MonitorConfigZkTracker.getMonPo(tableName);
			// 运行在master节点的监控项不使用主机过滤条件
			if (monPo == null || !monPo.getRunHost().equals("master")) {
				sql += " and t.hostname=?";
				params.add(hostName);
			}
		}

		// 表中无appName维度时不加该条件
		if (!appName.isEmpty() && !tabNotHasAppName.containsKey(tableName) && tabDim.dimMap.containsKey("appname")) {
			sql += " and t.appName=?";
			params.add(appName);
		}
		// lbs连接加入了应用服务器名查询条件
		if (!serverName.isEmpty() && "lbssummary".equals(tableName)) {
			sql += " and t.serverName=?";
			params.add(serverName);
		}
		if (monthNo > 0 && tabDim.dimMap.containsKey("monthNo")) {
			sql += " and t.monthNo=?";
			params.add(monthNo);
		}

		if (dayNo > 0) {

			if (startTs > 0) {
				String sts = startTs + "";
				if (endTs > 0) {
					String ets = endTs + "";
					if (sts.startsWith(ets.substring(0, 8))) {
						sql += " and t.dayno=?";
						params.add(Convert.toInt(sts.substring(0, 8), 0));
					} else {
						sql += " and t.dayno>=?";
						params.add(Convert.toInt(sts.substring(0, 8), 0));
						sql += " and t.dayno<=?";
						params.add(Convert.toInt(ets.substring(0, 8), 0));
					}
				} else {
					sql += " and t.dayno=?";
					params.add(dayNo);
				}
			} else {
				sql += " and t.dayno=?";
				params.add(dayNo);
			}
		}

		if (startTs > 0) {
			sql += " and t.ts>=?";
			params.add(startTs);
		}
		if (endTs > 0) {
			sql += " and t.ts<?";
			params.add(endTs);
		}

		if (haveGroup) {
			sql += " GROUP BY " + groupByDims;
		}
		sql += " ORDER BY " + orderBy;
		if (limit > 0) {
			sql += " LIMIT " + limit;
		}
		if (offset > 0) {
			sql += " offset " + offset;
		}
		return sql;
	}

	private String buildSysDstatSql(List<Object> params, String tableName, int tstype, // m时间类型:1:yyyyMMddHHmm(分钟级);2:yyyyMMddHH'00'(15分钟级)
			String hostName, String appName, long dayNo, long startTs, long endTs, int limit, int offset,
			List<String> excludeDims, Map<String, Object> qryParams) {
		String sql = "";
		String tsExp = "";
		if (tstype == 1) {
			// 1:yyyyMMddHHmm(分钟级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
		} else if (tstype == 2) {
			// 2:yyyyMMddHH'00'(15分钟)
			tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
		} else if (tstype == 3) {
			// 3:yyyyMMddHH(小时级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
		} else if (tstype == 4) {
			// 4:yyyyMMdd(일级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
		}

		String groupByDims = "hostname,yearno,dayno,monthno";
		String sqlWhere = "";
		String orderBy = "hostname,ts";
		// 解析动态参数
		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);
		sqlWhere = parts[1];
		orderBy = parts[2];
		sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp
				+ " ts,AVG(usr) avg_usr,MAX(usr) max_usr"
				+ "\n,AVG(sys) avg_sys, MAX(sys) max_sys,AVG(idl) avg_idl,MIN(idl) min_idl,AVG(wai) avg_wai,MAX(wai) max_wai,SUM(hiq) sum_hiq"
				+ "\n,AVG(siq) avg_siq,MAX(siq) max_siq, SUM(siq) sum_siq,AVG(t.read) avg_read,MAX(t.read) max_read,SUM(t.read) sum_read"
				+ "\n,AVG(writ) avg_writ,MAX(writ) max_writ,SUM(writ) sum_writ, AVG(recv) avg_recv,MAX(recv) max_recv,SUM(recv) sum_recv"
				+ "\n,AVG(send) avg_send,MAX(send) max_send,SUM(send) sum_send,AVG(t.int) avg_int,                     "
				+ "\n MAX(t.int) max_int,SUM(t.int) sum_int,AVG(csw) avg_csw,MAX(csw) max_csw,SUM(csw) sum_csw FROM "
				+ tableName + " t WHERE ";
		sql += sqlWhere + " dayno=?  and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') ";
		params.add(dayNo);
		sql += " and t.hostname=?";
		params.add(hostName);

		if (startTs > 0) {
			sql += " and " + tsExp + ">=?";
			params.add(startTs);
		}
		if (endTs > 0) {
			sql += " and " + tsExp + "<?";
			params.add(endTs);
		}

		sql += " GROUP BY " + groupByDims + "," + tsExp;

		if (!delDim) {
			sql += " ORDER BY " + orderBy;
			if (limit > 0) {
				sql += " LIMIT " + limit;
			}
			if (offset > 0) {
				sql += " offset " + offset;
			}
		}
		return sql;
	}

	private String buildSysStatusSql(List<Object> params, String tableName, int tstype, // m时间类型:1:yyyyMMddHHmm(分钟级);2:yyyyMMddHH'00'(15分钟级)
			String hostName, String appName, int dayNo, long startTs, long endTs, int limit, int offset,
			List<String> excludeDims, Map<String, Object> qryParams) {
		String sql = "";
		String tsExp = "";
		if (tstype == 1) {
			// 1:yyyyMMddHHmm(分钟级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H%i')";
		} else if (tstype == 2) {
			// 2:yyyyMMddHH'00'(15分钟)
			tsExp = "CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/15)*15,2,0))";
		} else if (tstype == 3) {
			// 3:yyyyMMddHH(小时级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d%H')";
		} else if (tstype == 4) {
			// 4:yyyyMMdd(일级)
			tsExp = "DATE_FORMAT(t.time,'%Y%m%d')";
		}

		String groupByDims = "hostname,yearno,monthno,dayno";
		String sqlWhere = "";
		String orderBy = "hostname,ts";

		String[] parts = parseDynamicParams(groupByDims, orderBy, excludeDims, params, qryParams);
		boolean delDim = !groupByDims.equals(parts[0]);
		sqlWhere = parts[1];
		orderBy = parts[2];

		sql = "SELECT " + groupByDims + "," + tstype + " tstype," + tsExp
				+ " ts,max(top_cpucore) cpucore,AVG(cpu_id) avg_cpu_id"
				+ "\n,AVG(cpu_us) avg_cpu_us,AVG(cpu_sy) avg_cpu_sy,AVG(cpu_wa) avg_cpu_wa,MAX(cpu_us) max_cpu_us,MAX(cpu_sy) max_cpu_sy"
				+ "\n,MAX(cpu_wa) max_cpu_wa,MIN(cpu_id) min_cpu_id ,MAX(mem_total) mem_total,AVG(mem_used) avg_mem_used,AVG(mem_free) avg_mem_free"
				+ "\n ,AVG(mem_buff_cache) avg_mem_buff_cache,MAX(mem_used) max_mem_used ,MAX(mem_buff_cache) max_mem_buff_cache,MIN(mem_free) min_mem_free"
				+ "\n ,MAX(swap_total) swap_total,AVG(swap_free) avg_swap_free,AVG(swap_used)  avg_swap_used,MIN(swap_free) " +
				"\n min_swap_free,MAX(swap_used) max_swap_used,AVG(top_loadavg1) avg_top_loadavg1,AVG(top_loadavg5) avg_top_loadavg5"
				+ "\n ,AVG(top_loadavg15) avg_top_loadavg15, MAX(top_loadavg1) max_top_loadavg1,MAX(top_loadavg5) max_top_loadavg5"
				+ "\n ,MAX(top_loadavg15) max_top_loadavg15 ,AVG(tasks_total) avg_tasks_total,AVG(tasks_running) avg_tasks_running"
				+ "\n ,MAX(tasks_total) max_tasks_total,MAX(tasks_running) max_tasks_running,MAX(tasks_zombie) max_tasks_zombie"
				+ "\n ,avg(sockstat_sockets) avg_sockstat_sockets,max(sockstat_sockets) max_sockstat_sockets,avg(sockstat_tcp_alloc) avg_sockstat_tcp_alloc"
				+ "\n ,max(sockstat_tcp_alloc) max_sockstat_tcp_alloc,avg(sockstat_tcp_inuse) avg_sockstat_tcp_inuse"
				+ "\n ,max(sockstat_tcp_inuse) max_sockstat_tcp_inuse,avg(sockstat_tcp_tw) avg_sockstat_tcp_tw,max(sockstat_tcp_tw) max_sockstat_tcp_tw "
				+ "\n ,avg(sockstat_udp_inuse) avg_sockstat_udp_inuse,max(sockstat_udp_inuse) max_sockstat_udp_inuse ,COUNT(0) recount FROM "
				+ tableName + " t WHERE ";
		sql += sqlWhere + " dayno=? and t.`dayno`= DATE_FORMAT(t.`time`,'%Y%m%d') ";
		params.add(dayNo);
		sql += " and t.hostname=?";
		params.add(hostName);

		if (startTs > 0) {
			sql += " and " + tsExp + ">=?";
			params.add(startTs);
		}
		if (endTs > 0) {
			sql += " and " + tsExp + "<?";
			params.add(endTs);
		}

		sql += " GROUP BY " + groupByDims + ", " + tsExp + "   ";
		if (!delDim) {
			sql += " ORDER BY " + orderBy;
			if (limit > 0) {
				sql += " LIMIT " + limit;
			}
			if (offset > 0) {
				sql += " offset " + offset;
			}
		}
		return sql;
	}

}
