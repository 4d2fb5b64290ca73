package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.LabelView;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.formula.FormulaProcessor;
import net.gbicc.xbrl.core.messages.CalcDetail;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.dalvibex.word.common.db.IRuleLevel;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.db.impl.RuleLevelCenter;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import system.lang.CLRString;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;
import system.xml.XmlNameTable;

public abstract class XbrlBuilderBase extends BaseBuilder implements
		IXbrlBuilder {
	private static final Logger logger = Logger
			.getLogger(XbrlBuilderBase.class);
	// 文档报告对象
	XbrlInstance instance;
	ContextBuilder contextBuilder;// 上下文辅助构建对象

	DocumentMapping mapping;

	// 应用的模板
	protected XmtTemplate _template;

	// 文档使用的DTS
	protected TaxonomySet _dts;

	// 事实项名称索引表
	Map<QName, List<Fact>> factsByName;

	boolean serialMode;

	Set<WdRow> rows;

	private Set<String> assertionIds = new HashSet<String>();

	int counter;

	protected WordReport _report;

	// 默认的identifierValue，公司编号
	private String defaultIdentifierValue;

	// 数据格式
	DataFormatter dataFormatter = new DataFormatter();

	//知识库操作互接口
	Repository repository;
	boolean forceReload;

	CellGroupCopy cellGroup = new CellGroupCopy(null);
	boolean enabled = true;
	// 扩展xbrl构建对象
	ExtendBuilder extendBuilder;
	// 加速处理选项
	public static EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(
			AccelerateType.CopyRelationshipSet,
			AccelerateType.NoPresentationLinkProcess,
			AccelerateType.NoReferenceLinkProcess,
			AccelerateType.NoRelationshipSetPostProcess,
			AccelerateType.NoGenericLinkChildValidate
			);

	ValidateResult validateResult;

	private List<Fact> factList;

	private ProcessContext instanceContext;

	private ProcessContext reuseContext;

	WordProcessContext processContext;

	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();

	/**
	 * Copies the identity fields of a group. A null group gives an empty id.
	 */
	private static class CellGroupCopy extends CellGroup
	{
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> otherCellValues;

		CellGroupCopy(CellGroup group)
		{
			if(group != null)
			{
				setConceptName(group.getConceptName());
				setGroupType(group.getGroupType());
				setId(group.getId());
				setName(group.getName());
				setParentId(group.getParentId());
				setAction(group.getAction());
			}
			else
			{
				setId("");
			}
		}
	}

	private class BuilderHandlerContext extends HandlerContext
	{
		/**
		 * Forwards validation and formula messages from the XBRL library into this builder's own
		 * message handling.
		 */
		public void sendMessage(XbrlMessage e) {
			XbrlBuilderBase.this.sendMessage(e);
		}		
	}

	/**
	 * For each fact that contributes to the assertion, warns when its mapping lies outside the
	 * nearest row region and its value is non-zero. Every error is logged and never propagates.
	 */
	private void checkAssertion(CalcDetail task){
		try {
			if(task == null || StringUtils.isEmpty(task.getAssertionId()))
				return;
			ComplexRule rule = findComplexRule(task.getAssertionId());
			if(rule == null)
				return;
			// Rules without a parent are skipped before any check result is recorded.
			if(rule.getParent() == null)
				return;
			// 规则构建检查结果树
			buildRuleCheckResult(rule, task, CheckResultEnum.OK);		
			
			//是否有行范围
			IExtendRegion rowRegion = null;		
			IMapInfo parent = rule.getParent();
			// Finds the nearest ancestor region that has a row model; with no such region nothing
			// is checked.
			while(parent != null)
			{
				IExtendRegion region = null;
				if(parent instanceof IExtendRegion)
					region = (IExtendRegion)parent;
				if(region != null && region.getRowModel() != null)
				{
					rowRegion = region;
					break;
				}
				parent = parent.getParent();
			}
			if(rowRegion == null)
				return;
			for(CalcDetail.Contribution item : (List<CalcDetail.Contribution>) (List) task.getChildFacts())
			{
				Fact fact = item.getFact();
				if(fact == null)
					continue;
				boolean valid = false;
				MapInfo notAllow = null;
				MapInfo validInfo = null;
				String ids = fact.getAttributeValue(WordDocument.gbiccTag);
				if(!StringUtils.isEmpty(ids))
				{
					IMapInfo info = this.mapping.getMapping(ids);
					if(info instanceof MapInfo)
						notAllow = (MapInfo)info;
					if(notAllow != null)
					{
						// The fact's primary mapping already lies inside the row region, so it
						// needs no warning.
						if(notAllow.isDescedantsOf(rowRegion))
						{
							continue;
						}					
					}
				}
				ids = fact.getAttributeValue(WordDocument.gbcOtherTags);
				if(!StringUtils.isEmpty(ids))
				{
					String [] rs = StringUtils.split(ids, '|');
					for(String id : rs)
					{
						IMapInfo info = this.mapping.getMapping(id);
						if(info instanceof MapInfo)
						{
							notAllow = (MapInfo)info;
							if(notAllow.isDescedantsOf(rowRegion))
							{
								valid = true;
								validInfo = notAllow;
								break;
							}
						}
					}
				}
				if(!valid)
				{
					if(notAllow != null)
					{
						// Zero values never produce a warning.
						if(BigDecimal.ZERO.compareTo(fact.getDecimal()) != 0)
						{
							// A fact is warned about at most once while it stays in factList, even
							// if several assertions include it.
							if(factList != null && factList.contains(fact))
							{
								
							}
							else
							{
								if(factList == null)
									factList = new ArrayList<Fact>();
								factList.add(fact);
								MsgLevel errorLeve = MsgLevel.Warning;
								MapItemType mt = notAllow instanceof MapItemType?(MapItemType)notAllow:null;
								String value = mt != null ? mt.formatValue(fact.getInnerText()): fact.getInnerText();

								StringBuilder sb = new StringBuilder();
								sb.append("请填写“");
								sb.append(CLRString.trimAll(rowRegion.toString()));
								sb.append("”中“");				
								sb.append(notAllow.toString());
								sb.append("”的内容：");				
								sb.append(value);
								XbrlMessage message = new XbrlMessage("MUST", sb.toString(), errorLeve, null);
								message.setTag(task);
								if(validInfo != null)
									message.setTag(validInfo.getName());
								if(message.getTag() == null)
									message.setTag(rowRegion.getName());
								this.sendMessage(message);							
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("check fina statement items", e);
		}
	}	
	/**
	 * Called with OK for every matched rule that has a parent, before the row-region checks.
	 */
	protected abstract void buildRuleCheckResult(ComplexRule rule,CalcDetail task,final CheckResultEnum checkResult) ;


	/**
	 * Hook, empty by default; it runs before entity and duplicate checks.
	 */
	protected void checkReportMaxValues(Map<QName, List<Fact>> factsByName) {
		//子类检查事实项值是否超过最大值
	}

	/*
	 * 验证实例文档并运行公式
	 * */
	private void runValidation(final WordProcessContext instanceProcessContext) 
	{
		if(instance == null)
			return;
		validateResult.setStarted(true);
		
		if(extendBuilder != null)
			extendBuilder.compileExtendedSchema();
		XbrlLoader loader = XbrlLoader.create(_report.getTaxonomySet());

		HandlerContext hc = new BuilderHandlerContext();

		// First pass is schema validation only; formula checking stays off until after
		// validateInstance, where this same context is switched over.
		hc.getOptions().setValidateCalculation(false); // 验证计算关系
		hc.setDefaultLang("zh-CN");
		hc.getOptions().setValidateFormula(false); // 验证公式
		hc.getOptions().setValidateXmlAttributeValue(false); // 验证属性值
		hc.getOptions().setTraceLoading(false);
		hc.getOptions().setAccelerateType(AccelarateTypes);
		hc.getOptions().setOptimizeTupleValidate(true); // 优化容器验证
		hc.getOptions().setValidateTupleModel(false);
		
		hc.getOptions().setLabelView(LabelView.Label); // 显示标签
		if(mapping.isSupportIntervalCalc()){
			hc.getOptions().setOption("SUPPORT_INTERVAL_CAL", true);
		}
		if(mapping.isFallbackIntervalCalc()){
			hc.getOptions().setOption("FALLBACK_INTERVAL_CAL", true);
		}		
		instance.getOwnerDTS().getHandlerContext();
		loader.setHandlerContext(hc);

		getRuleExecutor().checkLast();

		List<IMapInfo> noAllowRepeatList = new ArrayList<IMapInfo>();
		Map<IMapInfo,List<Fact>> noAllowRepeatFacts = new HashMap<IMapInfo,List<Fact>>();
		
		for(IMapInfo info : getMapping().getAllMapping().values()){
			if( info.hasKeyAction(KeyActionType.NoAllowRepeat) ){
				noAllowRepeatList.add(info);
			}			
		}
		
		// For each tuple mapping that forbids repeats, keeps the full fact list of its concept
		// when any fact there is tagged with that mapping's name. Only the first match per mapping
		// is kept.
		for(IMapInfo info : getMapping().getNoAllowRepeatTuple()){
			if(info instanceof MapConcept){
				String conceptName = ((MapConcept) info).getConcept();
				XbrlConcept concept = instance.getOwnerDTS().getConcept(conceptName);
				if(concept == null)
					continue;
				List<Fact> t = this.factsByName.get(concept.getQName());
				if(t == null || t.size() == 0)
					continue;
				for(Fact fact : t){
					if(StringUtils.equals(fact.getAttributeValue("tag","http://www.gbicc.net"), info.getName())){
						if(!noAllowRepeatFacts.containsKey(info))
							noAllowRepeatFacts.put(info, t);
					}						
				}					
			}
		}

		checkReportMaxValues(this.factsByName);

		// 添加identifier schema、identifier value、period date信息
		validateEntityIdentifier();
		checkColumnLengths();		//检查列长度
		checkDuplicateNames(noAllowRepeatFacts);
		resolveDuplicateFacts();	

		// 开始系统验证
		XmlNameTable names = instance.getOwnerDocument().getNameTable();
		// The name table is unlocked before validateInstance, so validation can work on a name
		// table that was left read-only.
		if(names != null && names.isReadOnly())
			names.setReadOnly(false);
		loader.validateInstance(instance);

		// Formulas run when no process context is given, or when the context asks for them.
		boolean formula = instanceProcessContext == null || instanceProcessContext.isValidateFormula();
		
		hc.getOptions().setValidateFormula(formula);
		hc.getOptions().setIgnoreFormulaException(true);
		hc.getOptions().setTraceFormula(false);
		// Report types starting with "GB", or templates that set the flag, get calculation details
		// for all facts.
		if(_template != null && (_template.getReportType().startsWith("GB") || _template.isOutputCalcDetailAllFacts()))
		{
			hc.getOptions().setOption("OUTPUT_CALC_DETAIL_ALL_FACTS", true);
		}
		
		if(assertionIds != null && !assertionIds.isEmpty())
			hc.getOptions().setOption("REQUIRE_TWO_SIDE_VAL_ASSERTION_IDS",assertionIds);
		
		
		if (extendBuilder != null && extendBuilder.isContainFormula()
				&& formula) {			
			try {				
				// Each fact is moved to its creation location for the formula run only; the
				// finally block below moves it back.
				if(this.factLocations != null){
					for(FactLocation fl : this.factLocations.values()){
						fl.GotoCreateLocation();
					}
				}
				
				instance.getOwnerDTS().setHandlerContext(hc);
				ProcessContext processContext = new ProcessContext(instance.getOwnerDTS());
				this.instanceContext = processContext;
				FormulaProcessor formulaProcessor = new FormulaProcessor(processContext);				
				// Caller parameters are copied into fresh sequences first; the request values
				// added below replace any entry with the same name.
				Map<QName, ItemSequence> params = mergeParams(new HashMap<QName, ItemSequence>(),instanceProcessContext != null?instanceProcessContext.getFormulaParams():null);
				if(instanceProcessContext != null && instanceProcessContext.getValidateRequest() != null )
				{
					try {	
						if(!StringUtils.isEmpty(instanceProcessContext.getValidateRequest().getDisclosureDate()))
						{
							String reportDate = instanceProcessContext.getValidateRequest().getDisclosureDate();
							SingleMoment date = null;
							// A date is used as given when valid. Otherwise it is repaired once
							// and checked again; if it is still invalid, the parameter is left
							// out.
							if(DataFixer.isValiateDate(reportDate))
							{
								date = SingleMoment.date(Date.parseDate(reportDate));
							}
							else
							{
								reportDate = DataFixer.fixDateValue(reportDate);
								if(DataFixer.isValiateDate(reportDate))
								{
									date = SingleMoment.date(Date.parseDate(reportDate));
								}
							}
							
							if(date != null)
							{
								QName parameterReportDate = IQName.get(
										"http://www.galnevel.com.cn/cbm", "disclosureDate");
								params.put(parameterReportDate, new ResultSequence(date));
							}
						}
						
						String bondCodes = instanceProcessContext.getValidateRequest().getBondCodes();
						if(StringUtils.isNotEmpty(bondCodes))
						{
							// Split on '|' drops empty tokens, so "A||B" gives two codes, "A" and
							// "B".
							String[] items = StringUtils.split(bondCodes, "|");
							if(items != null)
							{
								ResultSequence bonds = new ResultSequence();
								for(String item : items)
								{
									bonds.addItem(new SingleString(item));
								}
								QName parameterBondCodes = IQName.get(
										"http://www.galnevel.com.cn/cbm", "bondCodes");
								params.put(parameterBondCodes, bonds);
							}
						}
						
						String disclosurePeriodCode = instanceProcessContext.getValidateRequest().getDisclosurePeriodCode();
						if(StringUtils.isNotEmpty(disclosurePeriodCode))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(disclosurePeriodCode));
							QName parameterDisclosurePeriodCode = IQName.get(
									"http://www.galnevel.com.cn/cbm", "disclosurePeriodCode");
							params.put(parameterDisclosurePeriodCode, items);
						}

						
						String disclosurePeriodName = instanceProcessContext.getValidateRequest().getDisclosurePeriodName();
						if(StringUtils.isNotEmpty(disclosurePeriodName))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(disclosurePeriodName));
							QName parameterDisclosurePeriodName = IQName.get(
									"http://www.galnevel.com.cn/cbm", "disclosurePeriodName");
							params.put(parameterDisclosurePeriodName, items);
						}

						
						String reportMonth = instanceProcessContext.getValidateRequest().getReportMonth();
						if(StringUtils.isNotEmpty(reportMonth))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(reportMonth));
							QName parameterReportMonth = IQName.get(
									"http://www.galnevel.com.cn/cbm", "reportMonth");
							params.put(parameterReportMonth, items);
						}
					} catch (Throwable e) {
						logger.error("bind request params:", e);
					}
				}
				
				// 忽略的assertion id按不输出相对应的问题
				fillIgnoreAssertionIds(params);				
				formulaProcessor.process(instance,params);
				processContext.clear();
				
				FormulaBuilder fb = this.getExtendBuilder().getFormulaBuilder();
				// Second pass: the template's reused assertions run against the official taxonomy,
				// using a cloned formula context so the DTS's own context is left as it is.
				if(fb != null && fb.getUsedAssertionIds() != null && fb.getUsedAssertionIds().size() > 0){
					TaxonomySet dts = this.extendBuilder.getOfficialTaxonomySet();
					ProcessContext pc = new ProcessContext(dts);
					pc.setHandlerContext(hc);
					pc.setFormulaContext(dts.getFormulaContext() != null?dts.getFormulaContext().clone():null);
					pc.getHandlerContext().setDefaultLang("zh-CN");
					this.reuseContext = pc;
					
					FormulaProcessor fp = new FormulaProcessor(pc);
					fb.addPeriodDateParameters(params);
					fp.process(instance, fb.getUsedAssertionIds(), params);	
					
					StringBuilder sb = new StringBuilder();
					sb.append("[").append(getDefaultIdentifier()).append(" ").append(_template.getReportType());
					sb.append(" ").append(getPeriodEndDate()).append("]");
					sb.append(" Reuse template formula: ").append(fb.getUsedAssertionIds().size());
					logger.info(sb.toString());
					
					// Detaches the builder's handler before clearing, so the reuse context no
					// longer forwards messages here.
					pc.setHandlerContext(new HandlerContext());
					pc.clear();
				}				
				
			}  catch (Exception e) {
				// The full stack trace is logged only on Windows; on other systems only the
				// message is logged.
				if (SystemUtils.IS_OS_WINDOWS)
					logger.error("validate instance", e);
				logger.error(e.getMessage());
				
			} finally {
				// Runs even when formula processing throws, so every fact is always switched back
				// from its creation location to its target.
				if(this.factLocations != null){
					for(FactLocation fl : this.factLocations.values()){
						fl.GotoTarget();
					}
				}
			}			

		}
		
		// Runs whether or not formulas ran or failed.
		clearState();

		postProcess();
		
		TaxonomySet dts = instance.getOwnerDTS();
		// Walks this DTS and every base DTS, detaching the handler context, because that context
		// forwards messages into this builder.
		while(dts != null){
			dts.setHandlerContext(null);
			ProcessContext pc = dts.getProcessContext();
			if(pc != null){
				pc.setHandlerContext(null);
			}
			dts = dts.getBaseTaxonomySet();
		}
	}

	/*
	 * 把规则级别为“请勿校验”的规则ID作为忽略参数传给公式处理
	 */
	private void fillIgnoreAssertionIds(Map<QName, ItemSequence> params)
	{
		try{
			RuleLevelCenter resp = processContext.getServerContext().getRepository().getRuleLevelCenter();
			if(resp == null)
				return;
			List<IRuleLevel> ruleLevels = resp.findAll(this.defaultIdentifierValue, this._template.getReportType(), null);
			if(ruleLevels == null || ruleLevels.isEmpty())
				return;
			Set<String> ignoreIds = null;
			for(IRuleLevel item : ruleLevels)
			{
				//“请勿校验”的规则不输出
				switch(item.getMsgLevel())
				{
					case IgnoreVerify:
					{
						if(!StringUtils.isEmpty(item.getRuleId()))
						{
							if(ignoreIds == null)
								ignoreIds = new HashSet<String>();
							ignoreIds.add(item.getRuleId());
						}
						break;
					}
				}
			}
			if(ignoreIds != null && !ignoreIds.isEmpty())
			{
				ResultSequence value = new ResultSequence(new SingleWrappedObject(ignoreIds));
				QName key = IQName.get("http://dalvibex.org/2022/assertion-severity", "ignoreIDs");
				params.put(key, value);
			}
			return;
		}catch(Throwable e)
		{
			logger.error("fill ignore assertionIDs",e);
		}
	}
	protected void resolveDuplicateFacts()
	{
		
	}
	/**
	 * @param src
	 *            原始数据
	 * @param params
	 *            贵所提供数据
	 */
	private Map<QName, ItemSequence> mergeParams(Map<QName, ItemSequence> src,
			Map<QName, ItemSequence> params) {
		if (params == null)
			return src;
		Map<QName, ItemSequence> result = src;
		if (result == null)
			result = new HashMap<QName, ItemSequence>();
		for (Map.Entry<QName, ItemSequence> entry : params.entrySet()) {
			ResultSequence t = new ResultSequence();
			ItemSequence xs = entry.getValue();
			try {
				while (xs.moveToNextItem()) {
					t.addItem(xs.getCurrentItem());
				}
			} catch (EvaluationException e) {
				e.printStackTrace();
			}			
			result.put(entry.getKey(), t);
		}
		return result;
	}

	/**
	 * Returns the first label whose language starts with "zh" and whose role is empty or the
	 * standard label role. Uses the fact's DTS, or _dts when the fact has none. Otherwise returns
	 * the prefixed name.
	 */
	public String getLabel(Fact fact) {
		XbrlConcept c = fact.getConcept();
		if (c != null) {
			TaxonomySet dts = fact.getOwnerDTS();
			if (dts == null)
				dts = _dts;
			List<Label> labels = (List<Label>) (List) c.getLabels(dts);
			for (Label t : labels) {
				String lang = t.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = t.getRole();
					if (!StringUtils.isEmpty(role)
							&& !"http://www.dalvibex.org/2003/role/label".equals(role))
						continue;
					return t.getInnerText();
				}
			}
		}
		return fact.getPrefixedName();
	}

	@Override
	public String getLabel(TaxonomySet dts, XbrlConcept c) {
		if (dts == null)
			dts = _dts;
		if (c != null && dts != null) {
			List<Label> labels = (List<Label>) (List) c.getLabels(dts);
			for (Label t : labels) {
				String lang = t.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = t.getRole();
					if (!StringUtils.isEmpty(role)
							&& !"http://www.dalvibex.org/2003/role/label".equals(role))
						continue;
					return t.getInnerText();
				}
			}
		}
		// Returns an empty string when there is no concept.
		return c != null ? c.getPrefixedName() : "";
	}

	void postProcess() {

	}
	/**
	 * Tests prefixes of s from longest to shortest: "ABC" tries "ABC", "AB" and "A". Text that
	 * appears only after the start of s is never matched.
	 */
	public static  boolean isIncludeCountryName(String s)
	{
		if(StringUtils.isEmpty(s))
			return false;
		int c = s.length();
		while(c > 0)
		{
			String t = s.substring(0, c);
			if(countryNames.containsKey(t))
				return true;
			c--;
		}
		return false;
	}
	private static Map<String,String> countryNames;
}
