package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.sobeyhive.metrics.DBWriter;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsServlet extends ServiceReqHandler{

	static boolean dockerStatsFlag = SysConfig.getDockerStatsFlag();

	static Map<String, IndexRule> indexTableMap = new HashMap<String, IndexRule>();

	/* 判断查询的指标表，是否支持条件查询
	 * 'hostName','appName','lbName'
	 */
	static class IndexTableRule {
		final static int HostName = 1;
		final static int AppName = 2;
		final static int LbName = 4;
		final String rtableName;
		final int termType;

		IndexTableRule(String tableName, int termType) {
			this.rtableName = tableName;
			this.termType = termType;
		}

		static String termDescToString(int termType) {
			String term = " 支持条件:";
			if ((termType & HostName) == HostName)
				term += "hostName,";
			if ((termType & AppName) == AppName)
				term += "appName,";
			if ((termType & LbName) == LbName)
				term += "lbName,";
			if (!term.endsWith(","))
				term = "";
			return term;
		}
	}

	/* 计算返回指标的信息
	 * ffiledExp 查询历史数据时的字段表达式。
	 * rfiledExp 查询当日数据时的字段表达式。
	 * method 聚合方式
	 */
	static class IndexRule extends IndexTableRule {
		final String indexName;
		final String method;
		String ffiledExp, rfiledExp;
		OverRule over = null;

		IndexRule(String indexName, String tableName, int termType, String method) {
			super(tableName, termType);
			this.indexName = indexName;
			this.method = method;
		}
	}

	/* tsType 由 startDateNo 的长度决定：
	 *  12位（yyyyMMddHHmm）为2
	 *  10位（yyyyMMddHH）为3
	 *  8位（yyyyMMdd）为4
	 *  其他为1
	 */
	private Object getCalcData(List<String> indexNames, String hostName, String lbName, String appName, String startDateNo,
			String endDateNo) throws IOException {
		int stLen=startDateNo.length();
		Map<String, List<IndexRule>> tableIndexs = new HashMap<>();
		List<String> unsupport = new ArrayList<>();

		for (String indexName : indexNames) {
			if (!indexTableMap.containsKey(indexName)) {
				if (!dockerStatsFlag && indexName.indexOf("_cont") > 0) {
					LogUtils.warn("不支持的计算指标名称:" + indexName);
				unsupport.add(indexName);	
				continue;}
				throw new ParamsException("不支持的计算指标名称:" + indexName);
		}
			IndexRule index = indexTableMap.get(indexName);
			List<IndexRule> indexs = tableIndexs.get(index.rtableName);
			if (indexs == null) {
				indexs = new ArrayList<>();
				tableIndexs.put(index.rtableName, indexs);
			}
			indexs.add(index);
	}
		indexNames.remove(unsupport);
		boolean isRealTable=false;	//是否查询当天数据
		int tsType=1;	// 时间粒度类型，默认为1
		Map<String, Object> result = new HashMap<>();
		Calendar calender =Calendar.getInstance();
		String nodDateNo= DateUtils.format(ymd, calender.getTime());
		
		if(startDateNo.isEmpty()) {
			isRealTable=true;
			calender.add(Calendar.HOUR, -6);
			calender.add(Calendar.MINUTE, 1);
			startDateNo= DateUtils.format(ymdhm, calender.getTime());
			calender =Calendar.getInstance(); 
			calender.add(Calendar.MINUTE, 1);
			endDateNo="";
		}else {
			if(startDateNo.startsWith(nodDateNo)) {
				isRealTable=true;
			}
			if(endDateNo.isEmpty()) {
				endDateNo= DateUtils.format(ymdhm, calender.getTime());
				endDateNo=endDateNo.substring(0,startDateNo.length());
			}else if(stLen!=endDateNo.length()) {
				throw new ParamsException("时间范围的参数维度层级不同: startDateNo=" + startDateNo+" endDateNo="+endDateNo);
			}
		}
		
		if(stLen==8) {
			tsType=4;
		}else if(stLen==10) {
			tsType=3;
		}else if(stLen==12) {
			tsType=2;
		}
		
		DataAccess access =DataAccessFactory.getInstance(DataSourceManager.getConnection(DBWriter.dbKey));
		for (String rtableName : tableIndexs.keySet()) {
			String sql="select ";
			List<Object> params = new ArrayList<>();
			List<IndexRule> indexs = tableIndexs.get(rtableName);
			String tableName=rtableName;
			int idx=0;
			IndexTableRule tableRule=null;
			String groupBy="";
			int groupType=0;	//按分组类型：1,按主机分组;2,按App分组;[1|2]组合分组
			if(isRealTable) {
				tableName = DBSummary.tableMap.containsKey(tableName)?DBSummary.tableMap.get(tableName):tableName;
				for(IndexRule indexRule : indexs) {
					if (idx++ > 0) {
						sql += ",";
					}else {
						tableRule=indexRule;
					}
					if(indexRule.rfiledExp==null || indexRule.rfiledExp.isEmpty()) {
						throw new IOException("指标"+indexRule.indexName+"不支持汇总查询当日数据");
					}
					sql+=indexRule.method+"("+indexRule.rfiledExp+") "+indexRule.indexName;
				}
				
				if (!hostName.isEmpty() || !appName.isEmpty()) {
					if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && hostName.split(",").length>1) {
						groupBy+="hostName";
						groupType|=IndexTableRule.HostName;
					}
					if(!groupBy.isEmpty()) groupBy+=",";
					if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && appName.split(",").length>1) {
						groupBy+="appName";
						groupType|=IndexTableRule.AppName;
					}
					if(!groupBy.isEmpty())  sql+=","+groupBy;
				}
				sql += " from " + tableName + " t where dayno=? ";
				params.add(Convert.toLong(nodDateNo, 0L));
				if(tsType==1 || tsType == 2) {
					sql += " and t.time >= STR_TO_DATE(?,'%Y%m%d%H%i')";
					params.add(startDateNo);
					if(!endDateNo.isEmpty()) {
						sql += " and t.time <= STR_TO_DATE(?,'%Y%m%d%H%i')";
						params.add(endDateNo);
					}
				}else if(tsType==3) {
					sql += " and t.time >= STR_TO_DATE(?,'%Y%m%d%H')";
					params.add(startDateNo);
					if(!endDateNo.isEmpty()) {
						sql += " and t.time <= STR_TO_DATE(?,'%Y%m%d%H')";
						params.add(endDateNo);
					}
				}
			}else {	// 查询历史数据
				tableName = DBSummary.getPdTableName(tableName);
				for(IndexRule indexRule : indexs) {
					if (idx++ > 0) {
						sql += ",";
					}else {
						tableRule=indexRule;
					}
					sql+=indexRule.method+"("+indexRule.ffiledExp+")"+indexRule.indexName;
				}
				
				if (!hostName.isEmpty() || !appName.isEmpty()) {
					if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && hostName.split(",").length>1) {
						groupBy+="hostname";
						groupType|=IndexTableRule.HostName;
					}
					if(!groupBy.isEmpty()) groupBy+=",";
					if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && appName.split(",").length>1) {
						groupBy+="appName";
						groupType|=IndexTableRule.AppName;
					}
					if(!groupBy.isEmpty())  sql+=","+groupBy;
				}
				
				sql += " from " + tableName + " t where ";
				
				int startDay=Convert.toInt(startDateNo.subSequence(0, 8),0);
				int endDay=Convert.toInt(endDateNo.subSequence(0, 8),0);
				if(endDay==startDay || (endDay==startDay+1 &&nodDateNo.equals(""+endDay))) {
					sql += "dayno=? ";
					params.add(startDay);
				}else {
					try {
						int inDayNo=startDay;
						sql += "dayno in( ";
						calender.setTime(DateUtils.parse(ymd,startDay+""));
						while(inDayNo<=endDay){
							if(inDayNo>startDay) {
								sql += ",";
							}
							sql += inDayNo;
							calender.add(Calendar.DAY_OF_MONTH, 1);
							inDayNo=Convert.toInt(DateUtils.format(ymd, calender.getTime()),0);
						} 
						sql += ")";
					} catch (ParseException e) {
						throw new ParamsException("startDateNo="+ startDateNo + " 不是有效的时间",e);
					}
				}
				sql += " and t.tstype=? ";
				params.add(tsType);
				sql += " and t.ts >=? && t.ts<=? ";
				params.add(Convert.toLong(startDateNo));
				params.add(Convert.toLong(endDateNo));
			}
			if(!groupBy.isEmpty()) {
				groupBy=" group by ".concat(groupBy);
			}
			if ((tableRule.termType & IndexTableRule.HostName) == IndexTableRule.HostName && !hostName.isEmpty()) {
				if((groupType&IndexTableRule.HostName)==IndexTableRule.HostName) {
					// 多个值逐个作为参数绑定
					String[] hostNames = hostName.split(",", -1);
					sql += " and t.hostName in (";
					for (int i = 0; i < hostNames.length; i++) {
						if (i > 0) {
							sql += ",";
						}
						sql += "?";
						params.add(hostNames[i]);
					}
					sql += ")";
				}else {
					sql += " and t.hostName=?";
					params.add(hostName);
				}
			}
			if ((tableRule.termType & IndexTableRule.AppName) == IndexTableRule.AppName && !appName.isEmpty()) {
				if((groupType&IndexTableRule.AppName)==IndexTableRule.AppName) {
					String[] appNames = appName.split(",", -1);
					sql += " and t.appName in (";
					for (int i = 0; i < appNames.length; i++) {
						if (i > 0) {
							sql += ",";
						}
						sql += "?";
						params.add(appNames[i]);
					}
					sql += ")";
				}else {
					sql += " and t.appName=?";
					params.add(appName);
				}
			}
			if ((tableRule.termType & IndexTableRule.LbName) == IndexTableRule.LbName && !lbName.isEmpty()) {
				sql += " and t.lbName=?";
				params.add(lbName);
			}
			if(groupBy.isEmpty()) {
				Map<String,Object> map=access.queryForMap(sql,params.toArray());
				result.putAll(map);
			}else {
				List<Map<String,Object>> list=access.queryForList(sql+groupBy,params.toArray());
					for(Map<String,Object> map:list) {
						 String hostname=SysConfig.getMapValue(map, "hostName", "");
						 String appname=SysConfig.getMapValue(map, "appName", "");
						for(String key:map.keySet()) {
							if(key.equals("hostName") || key.equals("appName")) {
								continue;
							}
							Map<String,Object> col=(Map<String,Object>)result.get(key);
							if(col==null) {
								col=new HashMap<>();
								result.put(key, col);
							}
							String resKey=hostname;
							if ((groupType & IndexTableRule.AppName) == IndexTableRule.AppName
									&& (groupType & IndexTableRule.HostName) == IndexTableRule.HostName) {
								Map<String,Object> appCol=(Map<String,Object>)col.get(appname);
								if(appCol==null) {
									appCol=new HashMap<String,Object>();
									col.put(appname, appCol);
								}
								col=appCol;
							}else if ((groupType & IndexTableRule.AppName) == IndexTableRule.AppName) {
								resKey=appname;
							}
							col.put(resKey, map.get(key));
						}
					}
				}
			}
		return result;
	}

	public static String ymdhm, ymd;

}
