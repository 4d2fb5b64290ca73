package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.api.UnitsRegistryPlugin;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.SimpleRuleExecutor;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	XbrlInstance instance;
	DocumentMapping mapping;

	/**
	 * 填报模板中的内容,包含报告属性,标签库和映射树;
	 */
	protected XmtTemplate _template;

	/**
	 * 报告使用的taxonomy集合,默认为空;
	 */
	protected TaxonomySet _dts;

	/**
	 * 当前报告实例的所有fact,以name为索引;
	 */
	Map<QName, List<Fact>> factsByName;

	Set<WdRow> rows;

	int counter;

	Collection<String> collectedIds;

	// 结束日期
	private String periodEndDateValue;

	DataFormatter dataFormatter = new DataFormatter();

	ServerContext serverContext;

	Repository repository;

	boolean enabled = true;

	ValidateResult validateResult;

	boolean consumed;

	// 币种中英文对照表
	private static Map<String, String> currencyChineseCodes;
	// 币种后缀
	private static String[] currencySuffixes;
	// 币种后缀set
	private static Set<String> currencySuffixValues;
	// 币种集合
	private static List<EnumCurrency> currencyList;

	/**
	 * Forwards handler messages to the owning builder so they go through the builder's own message
	 * handling.
	 */
	private class BuilderHandlerContext extends HandlerContext {
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
	}

	/**
	 * 根据币种,模糊查找对应的币种.
	 *
	 * @param currency 币种中文名或iso code
	 * @param message  如果找到多个,最佳匹配排在首位,并将候选币种名称作为提示信息存入;
	 * @return 如果未找到,返回空;
	 */
	public static EnumCurrency getFuzzyCurrency(String currency, MutableString message) {
		if (StringUtils.isEmpty(currency))
			return null;

		if (currencyList == null)
			return null;

		int minScore = -1;
		EnumCurrency ec = null;
		List<EnumCurrency> temp = null;
		for (EnumCurrency c : currencyList) {
			int score = c.matchFuzzy(currency);
			if (score > 0) {
				// A lower score means a closer match and any score above zero counts as a hit, so
				// the smallest positive score wins and a tie keeps the earlier currency in the
				// list.
				if (minScore == -1 || score < minScore) {
					minScore = score;
					ec = c;
				}

				if (temp == null) {
					temp = new ArrayList<EnumCurrency>();
				}
				temp.add(c);
			}
		}

		// temp is always non-null here, because ec is only set in the same branch that adds to
		// temp.
		if (ec != null) {
			// 如果命中项不在头位置,则移动到第一个;
			if (temp.indexOf(ec) != 0) {
				temp.remove(ec);
				temp.add(0, ec);
			}

			if (message != null) {
				// 构建提示信息
				for (int i = 0; i < temp.size(); i++) {
					if (i == 0) {
						message.value = "请明确币种名称：" + temp.get(i).getCurrencyName();
					} else {
						message.value += "、" + temp.get(i).getCurrencyName();
					}
				}
			}
		}

		return ec;
	}

	public static Map<String, String> getCurrencyChineseCodeMap() {
		return currencyChineseCodes;
	}

	/**
	 * 返回币种后缀；
	 *
	 * @return 币种后缀数组
	 */
	public static String[] getCurrencySuffix() {
		return currencySuffixes;
	}

	/**
	 * 获取币种后缀的集合；
	 *
	 * @return currencySuffixValues
	 */
	public static Set<String> getCurrencySuffixSet() {
		return currencySuffixValues;
	}

	/**
	 * 获取币种中文对应的ISO Code
	 *
	 * @param currChinese 币种中文
	 * @return 返回币种中文的ISO Code
	 */
	public static String getDefaultCurrencyCode(String currChinese) {
		return currChinese != null ? currencyChineseCodes.get(currChinese) : null;
	}

	/**
	 * 获取币种中文对应的ISO Code
	 *
	 * @param currChinese 币种中文
	 * @return 返回币种中文的ISO Code
	 */
	public String getCurrencyIso4217Code(String currChinese) {
		if (StringUtils.isEmpty(currChinese)) {
			return null;
		}

		// The repository lookup depends on the period end date, so the same Chinese name can give
		// a different code per period. The static table is used only when the repository has no
		// answer.
		String iso4217Code = repository != null ? repository.getCurrencyCode(currChinese, periodEndDateValue) : null;
		if (!StringUtils.isEmpty(iso4217Code)) {
			return iso4217Code;
		}

		return currencyChineseCodes != null ? currencyChineseCodes.get(currChinese) : null;
	}

	Map<String, String> ensureCurrencyCodeMap() {
		if (currencyChineseCodes == null) {
			getCurrencyIso4217Code("美元X");
		}

		return currencyChineseCodes;
	}

	/**
	 * 根据币种简码获取iso标准单位
	 *
	 * @param currency 币种简码
	 */
	String getStdUnitForCurrency(String currency) {
		if (StringUtils.isEmpty(currency))
			return null;

		String unit = isoCodeCache.get(currency);
		if (unit != null)
			return unit;

		// Results are cached per builder, so each code builds its unit once. For example, "USD" is
		// built from "iso4217:USD".
		unit = getOrCreateUnitBuilder().createStdUnit("iso4217:" + currency);

		isoCodeCache.put(currency, unit);
		return unit;
	}

	/**
	 * 根据币种查找iso标准单位
	 *
	 * @param currency 币种中文
	 */
	String getCurrencyStdUnit(String currency) {
		String code = getCurrencyIso4217Code(currency);
		if (!StringUtils.isEmpty(code))
			return getStdUnitForCurrency(code);
		return null;
	}

	Map<String, String> isoCodeCache = new HashMap<String, String>();

	WordProcessContext processContext;
	KeyContent keyContent;

	String addKeyContentValue(MapItemType dataType, Fact fact, String text, IWordControl tag) {
		// The KeyContent is shared through the process context when there is one, so every builder
		// using that context adds to the same key values.
		if (keyContent == null) {
			if (processContext == null)
				keyContent = new KeyContent(this);
			else {
				keyContent = processContext.getKeyContent();
				if (keyContent == null) {
					keyContent = new KeyContent(this);
					processContext.setKeyContent(keyContent);
				}
			}
		}

		try {
			return keyContent.addKeyValue(dataType, fact, text, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 是否模板内对应的被删除栏次
	 */
	protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();

	private UnitsRegistryPlugin unitsPlugin;

	public UnitsRegistryPlugin getUnitsPlugin() {
		return unitsPlugin;
	}

	public void setUnitsPlugin(UnitsRegistryPlugin unitsPlugin) {
		this.unitsPlugin = unitsPlugin;
	}

	protected Set<String> getDeptCodes() {
		Set<String> set = new HashSet<String>();
		String regulator = this._template.getRegulator();
		if ("上海交易所".equals(regulator)) {
			set.add("SSE");
		} else if ("上海交易所（科创板）".equals(regulator)) {
			set.add("K");
		} else if ("上海交易所（债券部）".equals(regulator)) {
			set.add("BOND");
		} else if ("上海交易所（ABS）".equals(regulator)) {
			set.add("ABS");
		}

		IniReader option = loadTemplateConfig();
		if (option != null) {
			String str = option.getValue("common", "regulator");
			if (!StringUtils.isEmpty(str)) {
				// Config regulators are '|' separated and add to the code from the template
				// regulator. Names outside the four known ones are kept as given, so the config
				// can also supply codes directly.
				for (String s : StringUtils.split(str, '|')) {
					if ("上海交易所".equals(s)) {
						set.add("SSE");
					} else if ("上海交易所（科创板）".equals(s)) {
						set.add("K");
					} else if ("上海交易所（债券部）".equals(s)) {
						set.add("BOND");
					} else if ("上海交易所（ABS）".equals(s)) {
						set.add("ABS");
					} else {
						set.add(s);
					}
				}
			}
		}

		return set;
	}

	protected String getDeptName(String code) {
		// Matching ignores case: "sse" maps like "SSE". Unknown codes are returned unchanged, and
		// an empty code becomes the main board name only for the plain Shanghai regulator.
		String upperCode = code != null ? code.toUpperCase() : "";
		if (!StringUtils.isEmpty(upperCode)) {
			if ("SSE".equals(upperCode)) {
				return "主板";
			} else if ("K".equals(upperCode)) {
				return "科创板";
			} else if ("BOND".equals(upperCode)) {
				return "信用债";
			} else if ("ABS".equals(upperCode)) {
				return "资产支持证券";
			}
		}

		return StringUtils.isEmpty(code) && "上海交易所".equals(this._template.getRegulator()) ? "主板" : code;
	}

	/**
	 * 设置验证要求,主要是可能的主体代码或历史事实项中值
	 *
	 * @param context 处理上下文
	 */
	void checkValidateRequest(WordProcessContext context) {
		this.processContext = context;

		// A result that is already set is kept, so only the first context supplies it.
		if (validateResult == null) {
			this.validateResult = context.getValidateResult();
		}

		if (context.getValidateRequest() == null)
			return;

		String stockCode = context.getValidateRequest().getCompanyCode();
		if (!StringUtils.isEmpty(stockCode) && _template != null) {
			String entityCode = _template.getInstance().getContexts().getEntityIdentifier();

			// Each mismatch sends a Fatal message without returning, so every check runs and all
			// mismatches are reported together.
			if (!stockCode.equals(entityCode)) {
				XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage(
						new StringBuilder().append("Word报告属性中主体代码（").append(entityCode).append("）和公告主体代码（").append(stockCode)
								.append("）不一致。").toString());
				msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

				sendMessage(msg, false);
			}
		}

		String reportYear = context.getValidateRequest().getReportYear();

		if (!StringUtils.isBlank(reportYear) && _template != null) {
			String reportDate = _template.getInstance().getContexts().getReportEndDate();
			// Takes the year part of a dashed date, so "2023-12-31" gives "2023". A blank date
			// gives "" and is reported as a mismatch.
			String reportYear2 = StringUtils.isNotBlank(reportDate) ? reportDate.split("-")[0] : "";
			if (!reportYear.equals(reportYear2)) {
				XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage(new StringBuilder().append("Word报告属性中年度（").append(reportYear2).append("）和报告年度（")
						.append(reportYear).append("）不一致。").toString());
				msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

				sendMessage(msg, false);
			}
		}

		String deptCode = context.getValidateRequest().getDeptCode();
		if (!StringUtils.isEmpty(deptCode) && _template != null) {
			Set<String> codes = getDeptCodes();
			if (codes != null && codes.size() > 0) {
				if (!codes.contains(deptCode)) {
					XbrlMessage msg = new XbrlMessage();
					msg.setCatalog("REPORT");
					msg.setMessage(new StringBuilder().append("您当前上传公告所用模板，不适用：").append(getDeptName(deptCode)).toString());
					msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

					sendMessage(msg, false);
				}
			}
		}

		// 未提供主体代码时，使用报告中的主体代码
		if (_template != null && StringUtils.isBlank(stockCode)) {
			context.getValidateRequest().setCompanyCode(_template.getInstance().getContexts().getEntityIdentifier());
		}

		// 公告类型代码不为空时，需与报告模板类型吻合
		String typeCode = context.getValidateRequest().getTypeCode();
		if (_template != null && !StringUtils.isEmpty(typeCode)) {
			String reportType = _template.getReportType();
			if (!StringUtils.isEmpty(reportType)) {
				boolean match = true;

				String[] typeCodes = context.getServerContext().getRepository().getReportTypes(typeCode, deptCode);
				// When the repository has no mapped report types for this notice type, the notice
				// type itself must equal the template's report type.
				if (typeCodes == null || typeCodes.length == 0) {
					match = typeCode.equals(reportType);
				} else {
					match = ArrayUtils.contains(typeCodes, reportType);
				}

				if (!match) {
					String typeName = context.getValidateRequest().getTypeName();
					XbrlMessage msg = new XbrlMessage();
					msg.setCatalog("REPORT");
					StringBuilder b = new StringBuilder();
					b.append("Word报告类型[").append(reportType).append("]和公告类型[").append(typeCode);
					if (!StringUtils.isEmpty(typeName))
						b.append(" - ").append(typeName);
					b.append("]不匹配。");
					msg.setMessage(b.toString());
					msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

					sendMessage(msg, false);
				}
			}
		}
	}

	void warnIfNotLatestVersion() {
		sendMessage(
				new XbrlMessage("COMMON", "Word报告没有升级到最新版本，请视情况决定是否升级！", net.gbicc.xbrl.core.MsgLevel.Warning, null),
				false);
	}

	/**
	 * 取得当前报告实例文件依赖的taxonomy集合
	 * 
	 * @return 返回Taxonomy集合对象;
	 */
	@Override
	public TaxonomySet getTaxonomySet() {
		return this._dts;
	}

	/**
	 * 设置报告使用的taxonomy集合;
	 * 
	 * @param value taxonomy集合
	 */
	@Override
	public void setTaxonomySet(TaxonomySet value) {
		this._dts = value;
	}

	@Override
	public Set<Fact> getInapplicableFacts() {
		return __inapplicableFacts;
	}

	private IniReader configReader;
	protected boolean _hasColumnTypeConfig;
	protected boolean _hasPickNameConfig;
	protected PickNameConfig _pickNameConfig;

	IniReader loadTemplateConfig() {
		// The reader is cached only once a config.ini is found. If none exists, every call checks
		// the disk again, and the column_type and pick_name flags stay false.
		if (configReader == null) {
			String configFile = StorageGate.makePath(_template.getTemplateFullPath(), "config.ini");

			try {
				// Looks for config.ini beside the template first, then under the server report
				// home joined with the template's report path.
				if (!new File(configFile).exists() && serverContext != null) {
					configFile = StorageGate
							.makePath(StorageGate.makePath(serverContext.getReportHome(), _template.getReportTemplatePath()),
									"config.ini");
				}

				if (new File(configFile).exists()) {
					IniReader reader = new IniReader(configFile);
					configReader = reader;

					_hasColumnTypeConfig = !reader.getKeys("column_type").isEmpty();

					_hasPickNameConfig = !reader.getKeys("pick_name").isEmpty();

					if (_hasPickNameConfig) {
						_pickNameConfig = new PickNameConfig(reader);
					}
				}
			} catch (IOException e) {
				logger.error("load template config.ini", e);
			}
		}

		return configReader;
	}

	void validateEntityIdentifier() {
		try {
			IniReader option = loadTemplateConfig();
			if (option == null)
				return;

			String value = option.getValue("common", "identifier");
			String reportYear = option.getValue("common", "reportYear");
			// Without an identifier setting the report year check below is skipped as well.
			if (StringUtils.isEmpty(value))
				return;

			String code = getDefaultIdentifier();

			String[] names = StringUtils.split(value, '|');
			String storeValue = null;
			boolean find = false;
			for (String name : names) {
				XbrlConcept concept = _dts.getConcept(name);
				if (concept != null) {
					List<Fact> list = factsByName.get(concept.getQName());
					if (list != null) {
						for (Fact fact : list) {
							String text = fact.getInnerText().trim();
							if (StringUtils.isEmpty(text))
								continue;

							// Every non-empty value seen before a match is collected, joined by
							// "、", for the message. The search stops at the first value equal to
							// the report's code.
							storeValue = (storeValue == null ? text : new StringBuilder(storeValue).append("、").append(text).toString());
							if (StringUtils.equals(text, code)) {
								find = true;
								break;
							}
						}
					}
				}

				if (find)
					break;
			}

			// No message is sent when none of the listed concepts has a non-empty fact.
			if (!find && storeValue != null) {

				String msg = new StringBuilder().append("Word报告属性中公司代码（").append(code).append("）和Word中所填写公司代码（")
						.append(storeValue).append("）不一致。").toString();

				sendMessage(new XbrlMessage("REPORT", msg, net.gbicc.xbrl.core.MsgLevel.Fatal, null));
			}

			String reportYear2 = getReportYear2();
			validateReportYear(reportYear, reportYear2);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取报告年度
	 * 
	 * @return reportYear2
	 */
	String getReportYear2() {
		String reportYear2 = "";
		if (!StringUtils.isEmpty(periodEndDateValue)) {
			// Needs at least four characters. With "2023-12-31" the result is "2023", and it is ""
			// when no end date is set.
			String year = periodEndDateValue.substring(0, 4);
			reportYear2 = year;
		}
		return reportYear2;
	}

	/**
	 * 校验Word属性的年度和Word报告年度是否一致
	 * 
	 * @param reportYear  年度对应的元素名称,以|分隔
	 * @param reportYear2 报告年度
	 */
	private void validateReportYear(String reportYear, String reportYear2) {
		if (StringUtils.isEmpty(reportYear)) {
			return;
		}
		try {
			String[] names = StringUtils.split(reportYear, '|');
			// reportYear2 needs at least four characters. A shorter value throws here and ends in
			// the logged catch, with no message.
			String year = reportYear2.substring(0, 4);
			String storeValue = null;
			boolean find = false;
			Fact fact = null;
			for (String name : names) {
				XbrlConcept concept = instance.getOwnerDTS().getConcept(name);
				if (concept != null) {
					QName key = concept.getQName();
					if (key != null && factsByName.containsKey(key)) {
						for (Fact fact1 : factsByName.get(key)) {
							String value = CLRString.trimAll(fact1.getInnerText());
							if (StringUtils.isEmpty(value)) {
								continue;
							}
							// Only the first four characters are compared, so "2023年度" is treated
							// as "2023".
							if (value.length() > 4) {
								value = value.substring(0, 4);
							}
							storeValue = storeValue == null ? value : new StringBuilder(storeValue).append("、").append(value).toString();
							fact = fact1;
							if (StringUtils.equals(value, year)) {
								find = true;
								break;
							}
						}
					}
				}

				if (find)
					break;
			}

			if (!find && storeValue != null) {
				String msg = new StringBuilder().append("Word报告属性中报告年份(").append(year).append(")和Word中所填写报告年份(")
						.append(storeValue).append(")不一致。").toString();
				XbrlMessage m = new XbrlMessage("REPORT", msg, net.gbicc.xbrl.core.MsgLevel.Fatal, null);
				// Tags the message with the last non-empty fact examined.
				m.setTag(fact);
				sendMessage(m);
			}
		} catch (Exception e) {
			logger.error("年度比较", e);
		}
	}

	String getSectionOptionGroupTitle(MapSection map) {
		// Falls back first to the primary section's group title, then to this section's own title,
		// but only when the primary section maps to a MapSection.
		if (StringUtils.isEmpty(map.getOptionGroupTitle())) {
			IMapInfo t = mapping.getMapping(map.getPrimarySection());
			if (t instanceof MapSection)
				return ((MapSection) t).getOptionGroupTitle();

			return map.getTitle();
		}
		return map.getOptionGroupTitle();
	}

	private SimpleRuleExecutor ruleExecutor;

	SimpleRuleExecutor getRuleExecutor() {
		if (ruleExecutor == null) {
			ruleExecutor = new SimpleRuleExecutor(this);

			// Scenario conditions are applied only when the executor is first created. A process
			// context set later does not reach an existing executor.
			if (processContext != null)
				ruleExecutor.setScenarioConditions(processContext.getScenarioCondition());
		}
		return ruleExecutor;
	}

	/**
	 * 单元格组拷贝
	 */
	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> extraValues;

		/**
		 * Only the identifying fields are copied, and both value maps start out empty. A null
		 * source still gets an empty id.
		 */
		CellGroupCopy(CellGroup source) {
			if (source != null) {
				setConceptName(source.getConceptName());
				setGroupType(source.getGroupType());
				setId(source.getId());
				setName(source.getName());
				setParentId(source.getParentId());
				setAction(source.getAction());
			} else {
				setId("");
			}
		}
	}
}
