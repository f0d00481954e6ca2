package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends ServiceReqHandler {

	final String parPath;

	static Map<String, Object> apiRes = new HashMap<String, Object>();

	private Object getCalcData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Register the parameter description of this API once
		if (!apiRes.containsKey(parPath + "get/indexData")) {

			Map<String, Object> params = new HashMap<String, Object>();

			Map<String, Object> indexNames = new HashMap<String, Object>();
			params.put("indexNames", indexNames);
			indexNames.put("type", "List<String>");
			indexNames.put("desc", "要查询的数据指标名称");
			indexNames.put("values", indexNameDesc);

			Map<String, Object> appName = new HashMap<String, Object>();
			params.put("appName", appName);
			appName.put("type", "String");
			appName.put("desc", "要查询的数据的对应应用名称");

			Map<String, Object> hostName = new HashMap<String, Object>();
			params.put("hostName", hostName);
			hostName.put("type", "String");
			hostName.put("desc", "要查询的数据的对应主机名称");

			Map<String, Object> lbName = new HashMap<String, Object>();
			params.put("lbName", lbName);
			lbName.put("type", "String");
			lbName.put("desc", "要查询的数据的对应负载均衡名称");

			Map<String, Object> startDateNo = new HashMap<String, Object>();
			params.put("startDateNo", startDateNo);
			startDateNo.put("type", "int");
			startDateNo.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");

			Map<String, Object> endDateNo = new HashMap<String, Object>();
			params.put("endDateNo", endDateNo);
			endDateNo.put("type", "int");
			endDateNo.put("desc", "查询数据的时间,整数,自动根据位置判断是月 天 时 分");

			apiRes.put(parPath + "get/indexData", params);
		}

		if (request == null || response == null) return null;

		Map<String, Object> params = getBody(request);
		if (params == null || params.isEmpty()) {
			params = new HashMap<String, Object>();
			String names = "indexNames,hostName,appName,lbName,startDateNo,endDateNo";
			for (String key : names.split(",")) {
				String value = request.getParameter(key);
				if (value != null) {
					params.put(key, value);
				}
			}
			Object indexNames = params.get("indexNames");
			if (indexNames == null) {
				throw new ParamsException("参数错误:indexNames 不存在");
			} else {
				params.put("indexNames", new ArrayList<>(Arrays.asList(indexNames.toString().split(","))));
			}
		}
		List<String> indexNames = (List<String>) params.get("indexNames");

		if ("true".equals(request.getParameter("debug"))
				&& indexNames.size() == 1 && indexNames.get(0).equals("all")) {
			indexNames.clear();
			indexNames.addAll(indexTableMap.keySet());
		}

		String hostName = SysConfig.getMapValue(params, "hostName", "");
		String appName = SysConfig.getMapValue(params, "appName", "");
		String lbName = SysConfig.getMapValue(params, "lbName", "");
		String startDateNo = SysConfig.getMapValue(params, "startDateNo", "");
		String endDateNo = SysConfig.getMapValue(params, "endDateNo", "");

		if (startDateNo.length()>0)
			if (Convert.toLong(startDateNo, 0L) == 0L) {
				throw new ParamsException("pararm type error: startDateNo=" + startDateNo);
			}

		if (endDateNo.length()>0)
			if (Convert.toLong(endDateNo, 0L) == 0L) {
				throw new ParamsException("pararm type error: endDateNo=" + endDateNo);
			}

		return getCalcData(indexNames, hostName, lbName, appName, startDateNo, endDateNo);
	}

	static Map<String, IndexRule> indexTableMap = new HashMap<String, IndexRule>();

	static List<String> indexNameDesc = new ArrayList<String>();

	static class IndexTableRule {
		//主机名   lb         appname
		final static int HostName = 0x00000001;
		final static int AppName = 0x00000002;
		final static int LbName = 0x00000004;
		final String rtableName;
		final int termType;

		IndexTableRule(String tableName, int termType) {
			this.rtableName = tableName;
			this.termType = termType;
		}

		static String termDescToString(int termType) {
			String term = " 支持条件:";
			if ((termType & HostName) == 1) {
				term += "hostName,";
			}
			if ((termType & AppName) == 2) {
				term += "appName,";
			}
			if ((termType & LbName) == 4) {
				term += "lbName,";
			}
			if (!term.endsWith(","))
				term = "";
			return term;
		}

	}

	static class OverRule {
		String groupby;
		String exp;

		OverRule(String groupby, String field) {
			this.groupby = groupby;
			exp = MetricsServlet.buildOverSqlPart(field);
		}
	}

	static class IndexRule extends IndexTableRule {
		final String indexName;
		final String method;
		String ffiledExp;
		String rfiledExp;
		OverRule over = null;

		IndexRule(String indexName, String tableName, int termType, String method) {
			super(tableName, termType);
			this.indexName = indexName;
			this.method = method;
		}
	}

	static void addIndexRule(String indexName, String tableName, int termType, String method, String ffiledExp, String rfiledExp, String indexDesc) {
		addIndexRule(indexName, tableName, termType, method, ffiledExp, rfiledExp, indexDesc, null);
	}

	static void addIndexRule(String indexName, String tableName, int termType, String method, String ffiledExp, String rfiledExp, String indexDesc, OverRule over) {
		IndexRule max_syscpu = new IndexRule(indexName, tableName, termType, method);
		max_syscpu.rfiledExp = rfiledExp;
		max_syscpu.ffiledExp = ffiledExp;
		max_syscpu.over = over;
		indexTableMap.put(indexName, max_syscpu);
		String desc = "来源表" + tableName + IndexTableRule.termDescToString(termType) + indexDesc;
		if (rfiledExp == null || rfiledExp.equals("")) {
			desc += ",因数据需要开窗汇总不支持查询当日数据,如确实需要数据请使用get/summaryData再二次汇总";
		}
		indexNameDesc.add(indexName + ": " + desc);
	}

	// Difference between the newest and the oldest value of the field, 0 when negative or non-positive
	static String buildOverSqlPart(String field) {
		return "(CASE WHEN CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )- " +
				"  CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED ) <0 OR " +
				"      CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )<=0 OR " +
				"        CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED )<=0 THEN 0  " +
				" ELSE CAST(SUBSTRING_INDEX(GROUP_CONCAT( " +
				"t." + field + " ORDER BY t.time DESC ),',',1) AS SIGNED )-        " +
				" CAST(SUBSTRING_INDEX(GROUP_CONCAT( t." + field + " ORDER BY t.time DESC ),',',-1)  AS SIGNED ) " +
				"END) " + field;

	}

}
