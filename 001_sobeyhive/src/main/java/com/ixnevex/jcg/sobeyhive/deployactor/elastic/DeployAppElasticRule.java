/*
 * Models one application's elastic scaling rule (expand and reduce expressions, host sizing,
 * interval, enabled flag) and manages a shared document of named scaling templates. Rules and
 * templates travel as plain maps: the toMap and convertTo methods translate between objects and
 * the maps that JsonZkSerializer reads and writes. Templates sit in one document, split into
 * "expandRules" and "reduceRules" by the sign of changeSize, and each template lists the apps
 * using it under "appNames". Each app's own rule is stored at the app elastic rule tracker path
 * plus the app name. Every static method that changes templates synchronizes on
 * elasticRuleTmplPath, and the nested calls into setAppElasticTemplate re-enter that monitor,
 * which Java allows.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.elastic;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用弹性计算规则模型
 *
 */
public class DeployAppElasticRule {

	/**
	 * 创建应用弹性规则
	 *
	 * @param appName
	 */
	DeployAppElasticRule(String appName) {
		// Starts with empty expression lists and default host sizing; setAppElasticTemplate uses
		// it when the app has no stored rule.
		this.appName = appName;
	}

	/**
	 * 备份应用弹性规则
	 *
	 * @param oldRule
	 */
	public DeployAppElasticRule(DeployAppElasticRule oldRule) {
		// Copies only appName and chanageTime, so the old rule's expressions, flags, interval and
		// hostConf are not carried over and convertToAppElasticRule must fill them from its map.
		this.appName = oldRule.appName;
		this.chanageTime = oldRule.chanageTime;
	}

	/**
	 * 标识应用弹性规则功效 是否被启用<br>
	 * 默认为启用
	 */
	boolean enabled = true;

	/**
	 * 是否允许内部扩容<br>
	 * 当应用扩容的数量{@link #hostConf}中host为空时，s是否允许直接扩容 {@link #hostConf}
	 * 默认为允许内部扩容
	 */
	boolean isAllowInternalExpand = false;

	/**
	 * 应用弹性规则修改 时间
	 */
	long chanageTime = 0;

	/**
	 * 弹性规则关联的应用
	 */
	public final String appName;

	/**
	 * 应用弹性规则的计算间隔时间，毫秒单位,默认30分钟计算一次
	 */
	public int intervalTime = 1800000;

	/**
	 * 应用扩容规则
	 */
	public List<AppEcRule> expandExps = new ArrayList<AppEcRule>();

	/**
	 * 应用缩容规则
	 */
	public List<AppEcRule> reduceExps = new ArrayList<AppEcRule>();

	/**
	 * 编译后的 表达式 <br>
	 * key 为源，value为编译后的表达式
	 */
	Map<AppEcRule, Expression> exprs = new HashMap<AppEcRule, Expression>();

	/**
	 * 应用部署主机配置信息
	 */
	HostConfig hostConf = new HostConfig();

	/**
	 * Holds the storage path of the template document and is also the monitor that every template
	 * method locks, so reassigning it would let those methods run at the same time.
	 */
	static String elasticRuleTmplPath = ZkConstant.ELASTIC_PATH + "/elasticRule";

	// -----------------以下为内部类-----------------
	/**
	 * 应用弹性规则模型
	 *
	 *
	 */
	public static class AppEcRule {
		/**
		 * 模板名称
		 */
		String tmplName;
		/**
		 * 规则 表达式
		 *
		 * value_1>{time=10,size=2},{valueName=CPU,value=80} &&
		 * value_2<{time=3,size=1},{valueName=NETWORK,value=200}
		 */
		String expr;

		/**
		 * 当满足条件时应用的扩缩容主机数据
		 */
		int size;

		/**
		 * Uses the same keys that convertToAppEcRule(Map) reads, so a rule survives a round trip
		 * through storage.
		 */
		Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("expr", expr);
			map.put("tmplName", tmplName);
			map.put("size", size);
			return map;
		}

		/**
		 * 将map数据转为 AppEcRule
		 *
		 * @param map
		 * @return
		 */
		public static AppEcRule convertToAppEcRule(Map<String, Object> map) {
			AppEcRule rule = new AppEcRule();
			// A missing tmplName or expr becomes "" and a missing size becomes 1; an empty expr is
			// later skipped by initExps.
			rule.tmplName = Convert.toString(SysConfig.getMapValue(map, "tmplName"), "");
			rule.expr = Convert.toString(SysConfig.getMapValue(map, "expr"), "");
			rule.size = Convert.toInt(SysConfig.getMapValue(map, "size"), 1);
			return rule;
		}

		/**
		 * setAppElasticTemplate passes the absolute value of the template's changeSize here, so
		 * size is always a magnitude and the direction comes from the list that holds the rule.
		 */
		public static AppEcRule convertToAppEcRule(String expr, int size,String tmplName){
			AppEcRule rule = new AppEcRule();
			rule.expr = expr;
			rule.size = size;
			rule.tmplName = tmplName;
			return rule;
		}
	}

	/**
	 * 应用所需要使用的ECS模型的主机配置信息
	 *
	 *
	 */
	public static class HostConfig {

		/**
		 * cpu core
		 */
		public int cpu = 1;
		/**
		 * MEM
		 */
		public int mem = 1;
		/**
		 * disk Gb
		 */
		public int disk = 10;
		/**
		 * 应用使用的基础镜像code
		 */
		public String imageCode;
		/**
		 * 应用默认扩容时使用的主机code
		 */
		public String hostCode;

		/**
		 * Keys mirror those read by convertToHostConfig.
		 */
		Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("cpu", cpu);
			map.put("mem", mem);
			map.put("disk", disk);
			map.put("imageCode", imageCode);
			map.put("hostCode", hostCode);
			return map;
		}

		/**
		 * A null map yields cpu 1, mem 1, disk 10 and null codes; a non-null map with no code
		 * entries yields codes of "".
		 */
		public static HostConfig convertToHostConfig(Map<String, Object> map) {
			HostConfig rule = new HostConfig();
			if (map != null) {
				rule.cpu = Convert.toInt(SysConfig.getMapValue(map, "cpu"), 1);
				rule.mem = Convert.toInt(SysConfig.getMapValue(map, "mem"), 1);
				rule.disk = Convert.toInt(SysConfig.getMapValue(map, "disk"), 10);
				rule.imageCode = SysConfig.getMapValue(map, "imageCode", "");
				rule.hostCode = SysConfig.getMapValue(map, "hostCode", "");
			}
			return rule;
		}

		@Override
		public String toString() {
			return toMap().toString();
		}
	}

	/**
	 * Rebuilds exprs from scratch and skips blank expressions and any whose compile returns null.
	 * Because AppEcRule does not override equals or hashCode, the keys of exprs match by identity,
	 * so only the same rule objects held in the lists will find their compiled form.
	 */
	private void initExps() {
		exprs.clear();
		for (AppEcRule expStr : expandExps) {
			if (expStr.expr == null || expStr.expr.isEmpty()) {
				continue;
			}
			// The true argument asks Aviator to cache the compiled expression, so compiling the
			// same text again reuses it.
			Expression exp = AviatorEvaluator.compile(expStr.expr, true);
			if (exp == null) {
				LogUtils.warn("elastic expand rule compile error:" + expStr);
				continue;
			}
			exprs.put(expStr, exp);
		}
		for (AppEcRule expStr : reduceExps) {
			if (expStr.expr == null || expStr.expr.isEmpty()) {
				continue;
			}
			// The reduce threshold comes from SysConfig. With a base of 2, "cpu<10" becomes
			// "cpu<10 && hostSize>2", so a reduce rule can fire only while more than two hosts
			// remain.
			String baseSize = " && hostSize>" + SysConfig.getElasticReduceBaseSize();
			// The endsWith check stops the suffix from being added twice when a rule is compiled
			// again. The expr field itself is changed, so a later toMap stores the suffixed text.
			if (!expStr.expr.endsWith(baseSize)) {
				expStr.expr += baseSize;
			}
			Expression exp = AviatorEvaluator.compile(expStr.expr, true);
			if (exp == null) {
				LogUtils.warn("elastic reduce rule compile error:" + expStr);
				continue;
			}
			exprs.put(expStr, exp);
		}
	}

	/**
	 * Writes hostConf under "HostConfig", the key convertToAppElasticRule reads. chanageTime and
	 * exprs are not written, so they are not stored.
	 */
	Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appName", appName);
		map.put("enabled", enabled);
		map.put("isAllowInternalExpand", isAllowInternalExpand);
		map.put("intervalTime", intervalTime);
		List<Map> expExps = new ArrayList<Map>();
		for (DeployAppElasticRule.AppEcRule ecr : expandExps) {
			expExps.add(ecr.toMap());
		}
		List<Map> redExps = new ArrayList<Map>();
		for (DeployAppElasticRule.AppEcRule ecr : reduceExps) {
			redExps.add(ecr.toMap());
		}
		map.put("expandExps", expExps);
		map.put("reduceExps", redExps);
		map.put("HostConfig", hostConf.toMap());
		return map;
	}

	/**
	 * 将map数据转为应用弹性规则模型<br>
	 * 将oldRule表达式存在的规则清空，map数据会复制到新表达式中 null值将不会复制，规则重新编译过，oldRule规则不发生变更
	 *
	 * @param map
	 * @param oldRule
	 *            为老的规则
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static DeployAppElasticRule convertToAppElasticRule(Map<String, Object> map, DeployAppElasticRule oldRule) {
		// A missing or empty appName returns null instead of a rule.
		String appName = SysConfig.getMapValue(map, "appName", "");
		if (appName == null || appName.isEmpty()) {
			return null;
		}
		DeployAppElasticRule rule = null;
		if (oldRule == null) {
			rule = new DeployAppElasticRule(appName);
		} else {
			// 克隆一个新的规则
			rule = new DeployAppElasticRule(oldRule);
		}
		// The lists are replaced only when the map supplies a non-empty list; otherwise they stay
		// as the new rule's empty lists. The cast expects the list-of-maps shape that toMap
		// writes.
		List<Map<String, Object>> exprs = (List<Map<String, Object>>) map.get("expandExps");
		if (exprs != null && !exprs.isEmpty()) {
			rule.expandExps.clear();
			for (Map<String, Object> map2 : exprs) {
				rule.expandExps.add(AppEcRule.convertToAppEcRule(map2));
			}
		}
		exprs = (List<Map<String, Object>>) map.get("reduceExps");
		if (exprs != null && !exprs.isEmpty()) {
			rule.reduceExps.clear();
			for (Map<String, Object> map2 : exprs) {
				rule.reduceExps.add(AppEcRule.convertToAppEcRule(map2));
			}
		}
		// A missing isAllowInternalExpand becomes true, a missing enabled keeps the field default
		// of true, and a missing intervalTime becomes 1800000 ms (30 minutes).
		rule.isAllowInternalExpand = Convert.toBool(map.get("isAllowInternalExpand"), true);
		rule.enabled = Convert.toBool(map.get("enabled"), rule.enabled);
		rule.intervalTime = Convert.toInt(map.get("intervalTime"), 1800000);
		rule.hostConf = HostConfig.convertToHostConfig((Map<String, Object>) map.get("HostConfig"));
		// Compiles last, after both lists are replaced, so the reduce suffix is applied to the new
		// text.
		rule.initExps();
		return rule;
	}

	/**
	 * 获得 弹性规则计算的模板
	 *
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	public static Map<String, Object> getTemplates() {
		// Returns null when nothing is stored; setElasticTemplate replaces that with an empty map,
		// and findTemplate returns null for it.
		Map<String, Object> ecRules = null;
		synchronized (elasticRuleTmplPath) {
			ecRules = JsonZkSerializer.getZkData(elasticRuleTmplPath, Map.class, 1);
		}
		return ecRules;
	}

	public static void saveTemplatesToZk(Map<String, Object> ecRules) {
		synchronized (elasticRuleTmplPath) {
			JsonZkSerializer.updateZkData(elasticRuleTmplPath, ecRules, 1);
		}
	}

	/**
	 * 设置一个弹性计算模板
	 * <p/>
	 * 只有未被使用的模板才能重新根据配置规则调整扩展还是缩小,已被模板定义为扩展型的则不能定义为缩小型,已被模板定义为缩小型的则不能定义为扩展型
	 *
	 * @param params
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings({"unchecked"})
	public static Object setElasticTemplate(Map<String, Object> params) throws IOException {
		// Rejects empty templateName, templateDesc or calcExpression and a zero changeSize. A
		// positive changeSize marks an expand template and a negative one a reduce template.
		synchronized (elasticRuleTmplPath) {
			String templateName = Convert.toString(params.get("templateName"), "");
			if (templateName.isEmpty()) {
				throw new ParamsException("templateName is null ");
			}
			String templateDesc = Convert.toString(params.get("templateDesc"), "");
			if (templateDesc.isEmpty()) {
				throw new ParamsException("templateDesc is null ");
			}
			String calcExpression = Convert.toString(params.get("calcExpression"), "");
			if (calcExpression.isEmpty()) {
				throw new ParamsException("calcExpression is null ");
			}
			int changeSize = Convert.toInt(params.get("changeSize"), 0);
			if (changeSize == 0) {
				throw new ParamsException("当满足条件时应用的扩缩容主机数据不能为0 ");
			}
			// Compiles only to check the syntax; the compiled expression is not kept, and the
			// template stores the raw text.
			Expression exp = AviatorEvaluator.compile(calcExpression, true);
			if (exp == null) {
				LogUtils.warn("elastic rule compile error:" + calcExpression);
				throw new ConfigException("elastic rule compile error:" + calcExpression);
			}

			// Creates any missing list in the document so later adds and removes work.
			Map<String, Object> ecRules = getTemplates();
			if (ecRules == null) {
				ecRules = new HashMap<String, Object>();
			}
			List<Map<String, Object>> expandRules = (List<Map<String, Object>>) ecRules.get("expandRules");
			if (expandRules == null) {
				expandRules = new ArrayList<Map<String, Object>>();
				ecRules.put("expandRules", expandRules);
			}
			List<Map<String, Object>> reduceRules = (List<Map<String, Object>>) ecRules.get("reduceRules");
			if (reduceRules == null) {
				reduceRules = new ArrayList<Map<String, Object>>();
				ecRules.put("reduceRules", reduceRules);
			}
			// Searches the expand list first, then the reduce list; the first entry with a
			// matching name wins.
			Map<String, Object> oldTmpl = null;
			for (Map<String, Object> map : expandRules) {
				if (templateName.equals(map.get("templateName"))) {
					oldTmpl = map;
					break;
				}
			}
			if (oldTmpl == null) {
				for (Map<String, Object> map : reduceRules) {
					if (templateName.equals(map.get("templateName"))) {
						oldTmpl = map;
						break;
					}
				}
			}
			if (oldTmpl != null) {
				// 相同扩展模板和缩容模板不能转化成另外一种模板
				int oldChangeSize = Convert.toInt(oldTmpl.get("changeSize"), 0);
				// When the sign stays the same, the params are merged into the existing entry in
				// place, so appNames survives unless params carries its own.
				if ((oldChangeSize > 0 && changeSize > 0) || (oldChangeSize < 0 && changeSize < 0)) {
					oldTmpl.putAll(params);
					// 如若模板存在更新到各个应用中
					List<String> appNames = (List<String>) oldTmpl.get("appNames");
					if (appNames != null && !appNames.isEmpty()) {
						// The app list is emptied and saved first so that setAppElasticTemplate
						// does not stop at its "already used" check. Example: a template used by
						// [a, b] changes size from 2 to 3; the list is cleared and saved, a and b
						// are each rewritten with size 3 and re-added, then [a, b] is restored
						// here and saved at the end.
						oldTmpl.put("appNames", new ArrayList<String>());
						saveTemplatesToZk(ecRules);
						for (String appName : appNames) {
							setAppElasticTemplate(appName, templateName, 0);
						}
						oldTmpl.put("appNames", appNames);
					}
				} else {
					// A sign change is refused while any app uses the template. Otherwise the old
					// entry is removed and params itself is stored in the other list.
					List<String> appNames = (List<String>) oldTmpl.get("appNames");
					if (appNames != null && !appNames.isEmpty()) {
						throw new ConfigException("已经使用的模板不允许变更扩缩容类型");
					}
					if (oldChangeSize > 0) {
						expandRules.remove(oldTmpl);
					} else {
						reduceRules.remove(oldTmpl);
					}
					if (changeSize > 0) {
						expandRules.add(params);
					} else {
						reduceRules.add(params);
					}
				}
			} else {
				// A new template goes into the list that matches its sign.
				if (changeSize > 0) {
					expandRules.add(params);
				} else {
					reduceRules.add(params);
				}
			}
			saveTemplatesToZk(ecRules);
			return "save ok";
		}
	}

	/**
	 * 设置应用使用的模板
	 *
	 * @param appName
	 *            应用名称
	 * @param templateName
	 *            模板名称
	 * @param ctlType 表示模板操作行为 1 表示删除扩容 2 表示删除缩容 此类型只有在 动作为删除时才有意义
	 * @throws IOException
	 */
	@SuppressWarnings({"unchecked"})
	public static Object setAppElasticTemplate(String appName, String templateName,int ctlType) throws IOException {
		// ctlType 0 attaches the template to the app. Any other value is a bit mask: 1 clears the
		// expand rules, 2 clears the reduce rules, and 3 clears both.
		synchronized (elasticRuleTmplPath) {
			Map<String, Object> ecRules = getTemplates();
			// Depends on DaemonMaster.master and its tracker being set up before this call.
			String appEcRulePath = DaemonMaster.master.zkAppElasticRuleTracker.getPath() + "/" + appName;
			boolean chanaged = false;
			if (ctlType == 0) {
				Map<String, Object> template = findTemplate(ecRules, templateName);
				if (template == null) {
					throw new ParamsException("模板不存在:" + templateName);
				}
				List<String> appNames = (List<String>) template.get("appNames");
				if (appNames == null) {
					appNames = new ArrayList<String>();
					template.put("appNames", appNames);
				}
				// If the app is already attached, returns a message without writing anything.
				if (appNames.contains(appName)) {
					return appName + " ready use " + templateName;
				}
				chanaged = true;
				// The stored rule is rebuilt with no old rule, so its reduce expressions are
				// compiled again with the base-size suffix.
				Map<String, Object> appRules = JsonZkSerializer.getZkData(appEcRulePath, Map.class, 1);
				DeployAppElasticRule appEcRule = null;
				if (appRules != null) {
					appEcRule = convertToAppElasticRule(appRules, null);
				} else {
					appEcRule = new DeployAppElasticRule(appName);
				}
				int changeSize = Convert.toInt(template.get("changeSize"), 0);
				String calcExpression = Convert.toString(template.get("calcExpression"), "");
				AppEcRule appEc = AppEcRule.convertToAppEcRule(calcExpression, Math.abs(changeSize),templateName);
				if (changeSize > 0) {
					// The app is detached from its current templates before the list is cleared,
					// because removeTmplAppNameRel finds them through that list. Afterwards the
					// app holds exactly one rule in the affected direction.
					removeTmplAppNameRel(appName, ecRules, appEcRule, true);
					appEcRule.expandExps.clear();
					appEcRule.expandExps.add(appEc);
				} else {
					removeTmplAppNameRel(appName, ecRules, appEcRule, false);
					appEcRule.reduceExps.clear();
					appEcRule.reduceExps.add(appEc);
				}
				appNames.add(appName);
				// The app's rule is written before the template document is saved at the end.
				JsonZkSerializer.updateZkData(appEcRulePath, appEcRule.toMap(), 1);
			}else {
				// If the app has no stored rule, returns a message and changes nothing.
				if(!JsonZkSerializer.exists(appEcRulePath)){
					LogUtils.warn("应用"+appName+"没有定义弹性计算规则,不需要删除扩缩容规则,可能先前存在规则关联错误");
					return "应用"+appName+"没有定义弹性计算规则,不需要删除扩缩容规则,可能先前存在规则关联错误";
				}
				DeployAppElasticRule appEcRule = convertToAppElasticRule(JsonZkSerializer.getZkData(appEcRulePath,Map.class,1),null);
				// Each bit is tested on its own; for example, ctlType 3 runs both branches.
				if((ctlType & 1) == 1) {
					removeTmplAppNameRel(appName, ecRules, appEcRule, true);
					appEcRule.expandExps.clear();
				}
				if((ctlType & 2) == 2) {
					removeTmplAppNameRel(appName, ecRules, appEcRule, false);
					appEcRule.reduceExps.clear();
				}
				JsonZkSerializer.updateZkData(appEcRulePath, appEcRule.toMap(), 1);
				chanaged =true;
			}
			if (chanaged) {
				saveTemplatesToZk(ecRules);
			}
			return "save ok";
		}
	}

	/**
	 * 移除模板与应用的关联关系
	 *
	 * @param appName
	 * @param ecRules
	 * @param appEcRule
	 * @param isExpand
	 *            true 表示扩展模板 否则就是缩小模板
	 */
	static void removeTmplAppNameRel(String appName, Map<String, Object> ecRules, DeployAppElasticRule appEcRule, boolean isExpand) {
		// When the app has rules in the given direction, removes the app only from the templates
		// those rules name. When it has none, removes the app from every template in that
		// direction's list. Changes ecRules in place, and the caller must save it.
		if (isExpand) {
			if (!appEcRule.expandExps.isEmpty()) {
				for (AppEcRule rcRule : appEcRule.expandExps) {
					// findTemplate searches both lists by name, whatever the direction.
					Map<String, Object> rcTmpl = findTemplate(ecRules, rcRule.tmplName);
					if (rcTmpl != null) {
						@SuppressWarnings("unchecked")
						List<String> rcNames = (List<String>) rcTmpl.get("appNames");
						if (rcNames != null) {
							rcNames.remove(appName);
						}
					}
				}
				return;
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> expandRules = (List<Map<String, Object>>) ecRules.get("expandRules");
			if (expandRules != null) {
				for (Map<String, Object> rcTmpl : expandRules) {
					@SuppressWarnings("unchecked")
					List<String> rcNames = (List<String>) rcTmpl.get("appNames");
					if (rcNames != null) {
						rcNames.remove(appName);
					}
				}
			}
		} else {
			if (!appEcRule.reduceExps.isEmpty()) {
				for (AppEcRule rcRule : appEcRule.reduceExps) {
					Map<String, Object> rcTmpl = findTemplate(ecRules, rcRule.tmplName);
					if (rcTmpl != null) {
						@SuppressWarnings("unchecked")
						List<String> rcNames = (List<String>) rcTmpl.get("appNames");
						if (rcNames != null) {
							rcNames.remove(appName);
						}
					}
				}
				return;
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> reduceRules = (List<Map<String, Object>>) ecRules.get("reduceRules");
			if (reduceRules != null) {
				for (Map<String, Object> rcTmpl : reduceRules) {
					@SuppressWarnings("unchecked")
					List<String> rcNames = (List<String>) rcTmpl.get("appNames");
					if (rcNames != null) {
						rcNames.remove(appName);
					}
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> findTemplate(Map<String, Object> ecRules, String templateName) {
		if (ecRules == null) {
			return null;
		}
		List<Map<String, Object>> expandRules = (List<Map<String, Object>>) ecRules.get("expandRules");
		if (expandRules == null) {
			expandRules = new ArrayList<Map<String, Object>>();
			ecRules.put("expandRules", expandRules);
		}
		List<Map<String, Object>> reduceRules = (List<Map<String, Object>>) ecRules.get("reduceRules");
		if (reduceRules == null) {
			reduceRules = new ArrayList<Map<String, Object>>();
			ecRules.put("reduceRules", reduceRules);
		}
		Map<String, Object> oldTmpl = null;
		for (Map<String, Object> map : expandRules) {
			if (templateName.equals(map.get("templateName"))) {
				oldTmpl = map;
				break;
			}
		}
		if (oldTmpl == null) {
			for (Map<String, Object> map : reduceRules) {
				if (templateName.equals(map.get("templateName"))) {
					oldTmpl = map;
					break;
				}
			}
		}
		return oldTmpl;
	}

	/**
	 * 删除一个弹性计算模板
	 *
	 * @param templateName
	 * @param force
	 *            是否强制删除
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked" })
	public static Object delElasticTemplate(String templateName, boolean force) throws IOException {
		// An unused template is deleted at once. A used one needs force, which first detaches each
		// app from it and then removes the entry.
		synchronized (elasticRuleTmplPath) {
			boolean canDel = false;
			Map<String, Object> ecRules = getTemplates();
			List<Map<String, Object>> expandRules = (List<Map<String, Object>>) ecRules.get("expandRules");
			if (expandRules == null) {
				expandRules = new ArrayList<Map<String, Object>>();
				ecRules.put("expandRules", expandRules);
			}
			List<Map<String, Object>> reduceRules = (List<Map<String, Object>>) ecRules.get("reduceRules");
			if (reduceRules == null) {
				reduceRules = new ArrayList<Map<String, Object>>();
				ecRules.put("reduceRules", reduceRules);
			}
			Map<String, Object> oldTmpl = null;
			for (Map<String, Object> map : expandRules) {
				if (templateName.equals(map.get("templateName"))) {
					oldTmpl = map;
					break;
				}
			}
			if (oldTmpl == null) {
				for (Map<String, Object> map : reduceRules) {
					if (templateName.equals(map.get("templateName"))) {
						oldTmpl = map;
						break;
					}
				}
			}
			if (oldTmpl == null) {
				return "模板" + templateName + "不存在,不需要删除";
			}
			int oldChangeSize = Convert.toInt(oldTmpl.get("changeSize"), 0);
			List<String> appNames = (List<String>) oldTmpl.get("appNames");
			if (appNames == null || appNames.isEmpty()) {
				canDel = true;
			} else if (force) {
				for (String appName : appNames) {
					// Picks the ctlType from the template's sign: changeSize 2 gives 1 (clear
					// expand rules), and changeSize -1 gives 2 (clear reduce rules).
					setAppElasticTemplate(appName, templateName, (oldChangeSize > 0 ? 1 : 2));
				}
				canDel = true;
			}
			if (canDel) {
				if (oldChangeSize > 0) {
					expandRules.remove(oldTmpl);
				} else {
					reduceRules.remove(oldTmpl);
				}
				// Saves this method's copy of the document, which no longer contains the template.
				saveTemplatesToZk(ecRules);
				return "del ok";
			} else {
				// Reached only when the template is in use and force is false.
				throw new ConfigException("模板在使用中,确定要删除请使用强制删除,强制删除后使用此模板的应用将不在生效");
			}
		}
	}

	/**
	 * Stand-alone timing run for Aviator: it evaluates one string-joining expression ten million
	 * times against fixed variables, logs the result every million passes and prints the elapsed
	 * milliseconds. No other method here calls it.
	 */
	public static void main(String[] args) {

		String ruleValue = "filepath +'-'+ currentvalue+'currentvalue'+ sss +'--'+ada+'{}{sa{sad}'--date_to_string(string_to_date(DATE ,'yyyy-MM-dd HH:mm:ss') ,'yyyy-MM-dd')";
		ruleValue = "filepath+'-'+currentvalue+'currentvalue'+ sss +'--'+ada+'{}{sa{sad} --'+string.substring(DATE,0,10)";
		// Removes every brace from the text before compiling, so the braces inside the quoted
		// literal are dropped as well.
		Expression expr = AviatorEvaluator.compile(ruleValue.replaceAll("\\{|\\}", ""), true);
		Map<String, Object> fieldValue = new HashMap<String, Object>();
		fieldValue.put("filepath", "http://sina.com.cn");
		fieldValue.put("currentvalue", "1891");
		fieldValue.put("ada", "2222");
		fieldValue.put("sss", "44444");
		fieldValue.put("DATE", "2013-09-08 23:10:23");
		long begin = System.currentTimeMillis();
		System.out.println(begin);
		for (int i = 0; i < 10000000; i++) {
			if (i % 1000000 == 0) {
				LogUtils.info(expr.execute(fieldValue).toString());
			}
			expr.execute(fieldValue);
		}
		long end = System.currentTimeMillis();
		System.out.println(end - begin);
	}
}
