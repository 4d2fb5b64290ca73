/*
 * Builds an XBRL instance from a tagged Word document and its template, and can validate it or
 * export it as inline HTML pages. buildXbrl drives the work: it gets a taxonomy set through
 * loadTaxonomySet, the context or a cache, checks that the document has content controls, derives
 * the instance file name, configures an XbrlInstanceBuilder, declares namespaces, then processes
 * and saves the documents. The validateReport methods wrap buildXbrl and copy its storage and
 * instance back into the context. prepareMapping fills formulaPreprocess and templateDir, which
 * loadTaxonomySet reads, so template formula loading happens only when prepareMapping has run
 * first.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import net.gbicc.xbrl.core.formula.FormulaContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OpenXml2Inline;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.OccType;
import org.dalvibex.word.template.XmtBidirectional;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtFile;
import org.dalvibex.word.template.XmtFormula;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmElement;

/**
 * 代表一个WORD文档
 *
 */
public class DocumentFile {
	private Logger logger = LoggerFactory.getLogger(DocumentFile.class);

	/**
	 * Parsed Word document; once it holds a non-null value, setDocument refuses to replace it with
	 * a different non-null one.
	 */
	WordDocument document;

	private String fileName;

	/**
	 * Concept mapping for the document; buildXbrl hands it the taxonomy set without a null check,
	 * so it has to be set before building.
	 */
	DocumentMapping mapping;

	public DocumentFile() {
	}

	public DocumentFile(String fileName) {
		this.fileName = fileName;
	}

	public WordDocument getDocument() {
		return document;
	}

	public String getFileName() {
		if (document == null) {
			return fileName;
		} else {
			return this.fileName;
		}
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	/**
	 * Setting null, or the same instance again, is always accepted; only swapping one non-null
	 * document for a different non-null one throws.
	 */
	public void setDocument(WordDocument value) {
		if (this.document != null && value != null && this.document != value)
			throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u036c\ufffd\ufffdWorkbook\ufffd\ufffd\ufffd\ufffd");

		this.document = value;
	}

	public DocumentMapping getMapping() {
		return mapping;
	}

	public void setMapping(DocumentMapping value) {
		this.mapping = value;
	}

	private boolean validateContext(WordProcessContext context) {
		return true;
	}

	/**
	 * Passed to the builder as its default currency code in buildXbrl.
	 */
	String defaultCurrency = "CNY";


	/**
	 * Copied by buildXbrl into builder.checkEnabled and builder.internal respectively; both start
	 * enabled.
	 */
	boolean formulaFlag = true;
	boolean outputFlag = true;

	// 相关定义

	private XmtTemplate template;

	/**
	 * Takes the template from the document on the first call when none was set, then returns the
	 * stored field on later calls.
	 */
	public XmtTemplate getTemplate() {
		if (template == null && this.document != null) {
			template = document.getTemplate();
		}
		return template;
	}

	public void setTemplate(XmtTemplate value) {
		template = value;
	}

	private TaxonomySet taxonomySet;

	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet value) {
		taxonomySet = value;
	}

	/**
	 * Writes the trimmed text of each content control whose bidirectional item has the value
	 * STOCK_CODE into ctx.company, but only while getEntityIdentifier() is empty or equals
	 * "999999". It reads the template field directly, so getTemplate must already have filled it.
	 */
	private void applyStockCode() {
		if (template == null || this.document == null)
			return;

		if (template.getAppInfo() == null || template.getAppInfo().isEmptyBidi())
			return;
		List<XmtBidirectional> bis = template.getAppInfo().getBidirectionalItems().getItems();
		if (bis == null)
			return;
		XmtContexts ctx = template.getInstance().getContexts();
		for (XmtBidirectional bi : bis) {
			if (StringUtils.isEmpty(bi.Tag))
				continue;
			if (!"STOCK_CODE".equals(bi.Value))
				continue;
			IWordControl cc = document.getContentControlFromName(bi.Tag);
			if (cc == null)
				continue;
			// Trimming means a control holding only spaces is skipped like an empty one.
			String text = cc.getInnerText();
			if (text != null)
				text = text.trim();
			if (!StringUtils.isEmpty(text)) {
				// 属性为空或有空的类型更新它
				if (StringUtils.isEmpty(ctx.getEntityIdentifier()) || "999999".equals(ctx.getEntityIdentifier()))
					ctx.company = text;
			}
		}
	}

	/**
	 * 生成一个Xbrl文档
	 */
	XbrlBuilderBase buildXbrl(WordProcessContext context) throws ValidateException {
		// Returns null after recording a fatal message (no taxonomy, no content controls, no
		// instance) or when processDocument fails; otherwise returns the configured builder.
		XbrlUsage usage = context.getXbrlUsage();
		XbrlInstance instance = context.getInstance();
		if (getTemplate() == null)
			return null;
		validateContext(context);

		// Taxonomy lookup order: the field, then loadTaxonomySet (cache, official set or a fresh
		// load), then the context's official set as a last fallback.
		if (getTaxonomySet() == null)
			loadTaxonomySet(context);

		if (getTaxonomySet() == null) {
			if (context.getOfficalTaxonomySet() != null)
				setTaxonomySet(context.getOfficalTaxonomySet());
		}

		if (getTaxonomySet() == null) {
			XbrlMessage msg = new XbrlMessage("OpenXml", "Word文档格式错误，无法加载分类标准！（可能执行了：DOCX另存为DOC，然后又另存为DOCX）",
					MsgLevel.Fatal, null);
			context.getValidateResult().addError(msg, null);
			context.getValidateResult().setStopMessage("请先加载分类标准，然后提取XBRL实例文档！");
			return null;
		}

		// An empty content control list fails the build only if the document element also has no
		// sdt children, so an empty list alone is not fatal.
		if (this.document != null && (this.document.getContentControls() == null
				|| this.document.getContentControls().size() == 0)) {
			List<XdmElement> items = XdmHelper.getTypedChildren(this.document.getDocumentElement(),
					WordDocument.sdt);
			if (items == null || items.size() == 0) {
				XbrlMessage msg = new XbrlMessage("OpenXml", "Word文档格式错误，没有一个内容控件！", MsgLevel.Fatal, null);
				context.getValidateResult().addError(msg, null);
				return null;
			}
		}

		this.mapping.setTaxonomySet(getTaxonomySet());
		XmtContexts xmt = this.template.getInstance().getContexts();
		context.getWordReport().setTaxonomySet(getTaxonomySet());
		// The builder gets the context, both flags, the mapping, the template and the
		// validateResult field, which validateReport(context) sets before calling here.
		XbrlInstanceBuilder builder = new XbrlInstanceBuilder(context.getWordReport(), instance);

		builder.processContext = context;
		builder.checkEnabled = formulaFlag;
		builder.internal = outputFlag;
		builder.mapping = this.mapping;
		builder._template = this.template;
		builder.validateResult = validateResult;
		builder._activeDocument = this.getDocument();
		// 处理在线文档的路径
		builder.setServerContext(context != null ? context.getServerContext() : null);
		builder.bugfixTemplate(this.getDocument()); // 修正模板中的bug //

		// 确定输出文件路径
		template.calculateDates(); // 计算日期
		// Fixed virtual base under which the instance is stored; the inline export path is derived
		// from it too.
		String basePath = "http://zip.local/instance";
		String instanceFileName = null;

		// Must run before the builder's default identifier is taken from xmt.company below.
		applyStockCode();

		// “CN_000008.SZ_A4_20131231”
		StringBuilder sb = new StringBuilder();
		// With identifier 000008, scheme code SZ, report type A4 and end date 20131231 this gives
		// CN_000008.SZ_A4_20131231.xml; the scheme part is dropped when no code is found, and a
		// trimmed detail code is appended only when the template has a detail code title.
		sb.append("CN_").append(xmt.getEntityIdentifier());
		String schemeCode = this.template.getInstance().getSchemes().getSchemeCode(xmt.scheme);
		// Falls back to SS only for this one scheme URI, and only when the scheme lookup returns
		// nothing.
		if (StringUtils.isEmpty(schemeCode) && StringUtils.equals(xmt.scheme, "http://www.galnevel.com.cn"))
			schemeCode = "SS"; // 上海取这两个字母
		if (!StringUtils.isEmpty(schemeCode))
			sb.append(".").append(schemeCode);

		sb.append("_").append(this.template.getReportType()).append("_").append(xmt.reportEndDate);
		if (!StringUtils.isEmpty(this.template.getDetailCodeTitle())) {
			String dc = template.getInstance().getContexts().getDetailCode();
			sb.append("_").append(CLRString.trimAll(dc));
		}
		sb.append(".xml");
		instanceFileName = sb.toString();

		// A naming rule replaces the default name entirely; placeholders are swapped literally, so
		// "{STOCK_CODE}_{REPORT_TYPE}.xml" with 600000 and A1 becomes "600000_A1.xml", and an
		// empty report version becomes 01.
		if (context != null && !StringUtils.isEmpty(context.getXbrlFileNamingRule())) {
			String name = context.getXbrlFileNamingRule();
			if (name.contains("{STOCK_CODE}"))
				name = StringUtils.replace(name, "{STOCK_CODE}", xmt.getEntityIdentifier());
			if (name.contains("{REPORT_TYPE}"))
				name = StringUtils.replace(name, "{REPORT_TYPE}", this.template.getReportType());
			if (name.contains("{REPORT_END_DATE}"))
				name = StringUtils.replace(name, "{REPORT_END_DATE}", xmt.reportEndDate);
			if (name.contains("{REPORT_VERSION}")) {
				String ver = this.template.getReportVersion();
				name = StringUtils.replace(name, "{REPORT_VERSION}", StringUtils.isEmpty(ver) ? "01" : ver);
			}
			if (name.contains("{DETAIL_CODE}")) {
				name = StringUtils.replace(name, "{DETAIL_CODE}", xmt.getDetailCode());
			}
			instanceFileName = name;
		}

		// Key content receives the builder before processing; its calculateNewValues runs after
		// the final save.
		if (context != null && context.getKeyContent() != null) {
			context.getKeyContent().setBuilder(builder);
		}

		// 这里进行初始化
		builder.setDefaultIdentifier(xmt.company);
		builder.setDefaultScheme(xmt.scheme);
		builder.setPeriodStartDate(xmt.reportStartDate); // 设置默认周期
		builder.setPeriodEndDate(xmt.reportEndDate);
		builder.setDefaultCurrencyCode(defaultCurrency); // 设置默认货币

		String reportType = this.template.getReportType(); // 报告类型信息：A1、A4等
		String industry = this.template.getIndustry(); // 行业信息：所属行业

		// The full path, base plus file name, is what the ExtendBuilder uses to identify the new
		// instance.
		String path = new StringBuilder(basePath).append("/").append(instanceFileName).toString();

		// An instance is created through an ExtendBuilder only when the context does not already
		// supply one.
		if (instance == null) {
			ExtendBuilder ins_builder = null;
			try {
				String[] rules = null;

				// 检查是否存在全局规则
				// 临时公告检查时，如果请求包含跳转或着色，加入模板的全局规则
				if (context.getServerContext() != null)
					rules = context.getServerContext().getRepository().getGlobalRules(reportType,
							xmt.reportEndDate, industry, context.getDeptCode());
				// Template global rules are added only when the repository gives none, the report
				// class contains 临时公告 and the upper-cased async actions contain GOTO or COLOR.
				if (rules == null || rules.length == 0) {
					if (context != null && context.getValidateRequest() != null) {
						if (StringUtils.contains(this.template.getReportClass(), "临时公告")) {
							String actions = context.getValidateRequest().getAsyncActions();
							if (actions == null)
								actions = "";
							else
								actions = actions.toUpperCase();
							if (actions.contains("GOTO") || actions.contains("COLOR")) {
								if (template.getInstance().getActiveDts() != null) {
									for (XmtFormula xf : template.getInstance().getActiveDts()
											.getGlobalRules()) {
										String ruleURI = xf.getRuleURI();
										if (StringUtils.isEmpty(ruleURI))
											continue;
										// Rule URIs that cannot be resolved are skipped; each
										// accepted one goes to the front, and the rules-instance
										// definition is then put in front once if it is not
										// already present.
										if (!new XbrlUrlResolver().exists(ruleURI))
											continue;
										rules = rules == null ? new String[] { ruleURI }
												: ArrayUtils.insert(0, rules,
														new String[] { ruleURI });

										// xfi:rules-instance的定义需要加载
										if (!ArrayUtils.contains(rules,
												"http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml")) {
											rules = ArrayUtils.insert(0, rules,
													new String[] {
															"http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml" });
										}
									}
								}
							}
						}
					}
				}

				ins_builder = new ExtendBuilder(this.getTaxonomySet(), builder,
						new String[] { this.findOfficeSchema() }, path, rules);
				ins_builder.usingTemplateFormula = context.isUsingTemplateFormula();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			builder.setExtendBuilder(ins_builder);

			if (ins_builder != null)
				instance = ins_builder.getInstance();
			if (instance == null) {
				XbrlMessage msg = new XbrlMessage("OpenXml", "无法创建XBRL实例文档！", MsgLevel.Fatal, null);
				context.getValidateResult().addError(msg, null);
				return null;
			}
		}

		// With pre-formula on, the extend builder is replaced by one that carries the context's
		// formula linkbases as rules; on failure only a warning is logged and the earlier builder
		// stays.
		if (context.isPreFormula() && context.getFormulaLinkbases().length > 0) {
			try {
				builder.setExtendBuilder(new ExtendBuilder(this.getTaxonomySet(), builder,
						new String[] { this.findOfficeSchema() }, path, context.getFormulaLinkbases()));
			} catch (Exception e) {
				logger.warn("Add formula fail {}", e.getMessage());
			}
		}

		XbrlInstance target = instance;

		// 处理维度
		boolean dimension = this.template.isDimensional();
		// 处理命名空间
		java.util.Set<String> namespaces = new java.util.HashSet<String>();
		// Any explicit or typed dimension marks the instance dimensional; for typed dimensions and
		// other occs, each prefixed child element adds its xmlns declaration to the instance root,
		// once per namespace URI.
		for (XmtOcc occ : this.template.getInstance().getContexts().getOccs()) {
			if (occ.getOccType() == OccType.ExplictDimension)
				dimension = true;
			else if (occ.getOccType() == OccType.TypedDimension) {
				dimension = true;
				if (occ.getOwnerElement() != null) {
					for (XdmElement item : occ.getOwnerElement().elements()) {
						if (!StringUtils.isEmpty(item.getPrefix())) {
							if (!namespaces.contains(item.getNamespaceURI())) {
								// 没有处理过
								namespaces.add(item.getNamespaceURI());
								target.setAttribute(
										new StringBuilder("xmlns:").append(item.getPrefix()).toString(),
										item.getNamespaceURI());
							}
						}
					}
				}
			} else {
				for (XdmElement item : occ.getOwnerElement().elements()) {
					if (!StringUtils.isEmpty(item.getPrefix())) {
						if (!namespaces.contains(item.getNamespaceURI())) {
							// 没有处理过
							namespaces.add(item.getNamespaceURI());
							target.setAttribute(
									new StringBuilder("xmlns:").append(item.getPrefix()).toString(),
									item.getNamespaceURI());
						}
					}
				}
			}
		}

		// Without dimensional occs, the non-XDT files of every DTS are scanned for the xbrldi
		// namespace; a match also flags the template dimensional and ends both loops.
		if (!dimension) {
			// 检查扩展分类标准中是否使用了维度
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				for (XmtFile file : dts.getNonXdtFiles()) {
					if (StringUtils.equals(file.namespaceURI, "http://dalvibex.org/2006/xbrldi")) {
						dimension = true;
						this.template.setDimensional(true);
						break;
					}
				}
				if (dimension)
					break;
			}

		}
		if (dimension)
			target.setAttribute("xmlns:xbrldi", "http://dalvibex.org/2006/xbrldi");

		// 开始处理
		builder.setCurrentKey(basePath, instanceFileName);
		if (!builder.processDocument(this, context))
			return null;

		if (basePath != null) {
			// 如果没有保存的路径，则不输出XBRL文档
			if (validateResult == null)
				validateResult = new ValidateResult();
			builder.clearFactIds(); // 清理

			// Documents are saved twice: first with true before validation and inline export, then
			// in finally with false after the optional attribute cleanup, so the second save
			// happens even if validation or export throws.
			if (builder.saveDocuments(basePath, instanceFileName, true)) {
				try {
					if (usage.contains(XbrlUsage.Validate)) {
						builder.validateResult = validateResult;
						builder.prepare(context);
					}
					if (usage.contains(XbrlUsage.ExportIXBRL)) {
						OpenXml2Inline cvt = new OpenXml2Inline();
						cvt.setXbrlInstance(builder.getXbrlInstance());
						cvt.setNormalMapping(this.mapping);
						// Inline pages go to the context's inline path when given; otherwise into
						// builder storage under the instance name without its extension, e.g.
						// base/CN_000008_A4_20131231.
						if (context.isSinglePageInline())
							cvt.setSinglePage(true, null, null);
						cvt.setTocNavPane(context.isOutputLeftTOC());
						if (!StringUtils.isEmpty(context.getInlinePath()))
							cvt.toHtmlPages(context.getServerContext(), document, context.getInlinePath());
						else {
							cvt.setStorage(builder.getStorage());
							String path_ = StorageGate.makePath(basePath,
									StringUtils.substringBeforeLast(instanceFileName, "."));
							cvt.toHtmlPages(context.getServerContext(), document, path_);
						}
					}
				} finally {
					if (!context.isSaveControlInfo()) {
						builder.clearGbiccAttributes(); // 清理GBICC相关属性
					}
					builder.saveDocuments(basePath, instanceFileName, false);
					if (context.getKeyContent() != null)
						context.getKeyContent().calculateNewValues();
				}
			}
		}
		return builder;
	}

	/**
	 * 获取文档定义的文件名称
	 */
	String findOfficeSchema() {
		// Returns whatever the first active DTS reports, even if empty; only when no DTS is active
		// does it take the first non-empty office schema of an inactive one, else an empty string,
		// which makes loadTaxonomySet do nothing.
		if (this.template == null)
			return "";
		// 第一个活动的DTS
		for (XmtDts info : this.template.getInstance().getAllDts()) {
			if (info.active)
				return info.getOfficeSchema();
		}

		// 其余DTS定义的
		for (XmtDts info : this.template.getInstance().getAllDts()) {
			if (!info.active) {
				String off = info.getOfficeSchema();
				if (!StringUtils.isEmpty(off))
					return off;
			}
		}
		return "";
	}

	/**
	 * 校验报告的合法性。
	 */
	public String validateReport() throws ValidateException {
		// Builds with a fresh context and returns the instance key, or null when the build stops
		// early.
		XbrlBuilderBase builder = this.buildXbrl(new WordProcessContext());
		return builder != null ? builder.currentKey : null;
	}

	/**
	 * Result object shared with the builder; set by validateReport(context) and created inside
	 * buildXbrl when still null.
	 */
	ValidateResult validateResult;

	/**
	 * Uses a new context when given null and returns the same context, updated with the builder's
	 * storage and instance on success; a COLOR action sets the extra info type KEEP_FACT_NODE, and
	 * usage defaults to Validate.
	 */
	public WordProcessContext validateReport(WordProcessContext context) throws ValidateException {
		if (context == null)
			context = new WordProcessContext();
		validateResult = context.getValidateResult();
		validateResult.setDocumentMapping(this.getMapping());
		// 增加一个标志，是否例示Office文档
		if (context.getValidateRequest() != null) {
			String actions = context.getValidateRequest().getAsyncActions();
			if (actions != null && actions.contains("COLOR"))
				validateResult.setExtraInfoType("KEEP_FACT_NODE");
		}

		// 这里可能改变NormalReport
		context.setWordReport(validateResult.getReport());
		if (context.getXbrlUsage() == null)
			context.setXbrlUsage(XbrlUsage.Validate);

		XbrlBuilderBase builder = this.buildXbrl(context);
		if (validateResult != null && builder != null)
			validateResult.InstanceFile = builder.currentKey;
		if (builder != null) {
			context.setStorage(builder.getStorage());
			context.setInstance(builder.getXbrlInstance());
		}
		return context;
	}

	/**
	 * Taken from TemplateHelper by prepareMapping; null until that has run.
	 */
	private BigDecimal normalVersion;

	public BigDecimal getNormalVersion() {
		return normalVersion;
	}

	/**
	 * Filled by prepareMapping and read by loadTaxonomySet to decide whether template formulas are
	 * loaded.
	 */
	private boolean formulaPreprocess;

	private String templateDir;

	/**
	 * 生成映射
	 */
	boolean prepareMapping(ServerContext resolver, WordProcessContext context) {
		// Returns false and changes nothing when the template field or the mapping is missing; the
		// field is read directly, not through getTemplate.
		if (this.template == null || this.mapping == null)
			return false;

		// 规范化之后的XbrlReport加载，准确的路径
		TemplateHelper helper = new TemplateHelper(resolver, this.document);
		helper.completeMapping(this.mapping, this.template); // 对独立的映射进行完善。

		this.normalVersion = helper.getNormalVersion();
		this.formulaPreprocess = helper.isFormulaPreprocess();
		this.templateDir = helper.getTemplateDir();
		// Key content is created or reused when a key rule file exists or pick names are used by
		// the template or mapping; its active document and rule file are set again on each call.
		if (!StringUtils.isEmpty(helper.getKeyRuleFile()) || this.template.isConceptAsPickName()
				|| this.mapping.containsPickName()) {
			if (context.getKeyContent() == null)
				context.setKeyContent(new KeyContent());
			context.getKeyContent().setActiveDocument(this.document);
			context.getKeyContent().setKeyRuleFile(helper.getKeyRuleFile());
		}

		return true;
	}

	/**
	 * 加载官方标准，支持缓存处理--如果有用模板公式的处理，另外缓存。
	 */
	private void loadTaxonomySet(WordProcessContext context) {
		// An empty office schema leaves the taxonomy unset, so buildXbrl falls back to the
		// context's set or fails.
		String uri = findOfficeSchema();
		if (StringUtils.isEmpty(uri)) // 没有元素包含此属性
			return;

		TaxonomySet dts = null;
		// A cached set is taken first, then the context's official set overrides it when present;
		// a fresh load happens only when neither gives a set.
		CacheManager cache = context.getCacheManager();
		if (cache != null) {
			cache = context.getCacheManager();
			dts = cache.getTaxonomySet(uri);
			if (dts != null)
				setTaxonomySet(dts);
		}

		if (context.getOfficalTaxonomySet() != null)
			setTaxonomySet(context.getOfficalTaxonomySet());

		if (getTaxonomySet() == null) {
			uri = uri.intern();
			XbrlLoader loader = new XbrlLoader();
			loader.getHandlerContext().getOptions().setTraceLoading(false);
			loader.getHandlerContext().setDefaultLang("zh-CN");
			// Presentation and reference linkbases are skipped and attribute nodes minimized to
			// cut loading cost.
			EnumSet<AccelerateType> param = loader.getHandlerContext().getOptions().getAccelerateType();
			param.add(AccelerateType.NoPresentationLinkLoading);
			param.add(AccelerateType.NoReferenceLinkeLoading); // 不加载Reference
			param.add(AccelerateType.MiniAttributeNodes);
			loader.getHandlerContext().getOptions().setAccelerateType(param);

			// 配置转换方案
			if (context != null && context.getServerContext() != null
					&& context.getServerContext().getRunningParams() != null) {
				String newbase = context.getServerContext().getRunningParams().getXbrlCacheHome();
				String cachePath = loader.getHandlerContext().getXmlResolver().getCacheBase();
				// The cache base is changed only when a value is configured and differs from the
				// current one.
				if (!StringUtils.isEmpty(newbase) && !newbase.equals(cachePath)) {
					loader.getHandlerContext().getXmlResolver().setCacheBase(newbase);
				}
			}

			// The loaded set is stored in the cache manager under the schema URI, or in the
			// context when there is no cache manager, so later builds can reuse it.
			loader.load(uri);
			dts = loader.getActiveDTS();
			this.setTaxonomySet(dts);

			// 设置缓存
			if (cache != null)
				cache.cacheTaxonomySet(uri, dts);
			else
				// 普通设置
				context.setOfficalTaxonomySet(dts);

			// 优化处理
			try {
				// Shrink errors are printed and ignored; the set is already stored by then.
				for (IXbrlDocument doc : dts.getDocuments()) {
					doc.shrink();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// 此处预处理公式文件
		if (dts != null && this.formulaPreprocess) {
			// 是否存在template-formula，如果存在，而且不存在缓存里，则加载
			if (StringUtils.isEmpty(this.templateDir))
				return;
			// Runs only with a taxonomy, formulaPreprocess set, a templateDir and an existing
			// template-formula.xml there; otherwise the plain set stays in use.
			File file = new File(StorageGate.makePath(this.templateDir, "template-formula.xml"));
			if (!file.exists())
				return;

			// 有模板专用的公式
			context.setUsingTemplateFormula(true);
			XmtTemplate tmplt = this.getTemplate();
			// 模板和分类的组合
			StringBuilder sb = new StringBuilder("http://www.xbrl-template.example/");
			// The virtual URI includes the template's report path, with backslashes turned into
			// slashes, so each template caches its combined set apart from the plain schema.
			sb.append(StringUtils.replace(tmplt.getReportTemplatePath(), "\\", "/"))
					.append("/template-formula.xml");
			String addUri = sb.toString();

			// A cached combined set replaces the plain one in this object and in the context and
			// ends loading.
			if (cache != null) {
				cache = context.getCacheManager();
				TaxonomySet cached = cache.getTaxonomySet(addUri);
				if (cached != null) {
					this.setTaxonomySet(cached);
					context.setOfficalTaxonomySet(cached);
					return;
				}
			}

			// Starts from the loaded set and maps the virtual URI, raw and ASCII-encoded, to the
			// local file so the resolver reads it from disk.
			XbrlLoader loader = XbrlLoader.create(dts);
			try {
				EnumSet<AccelerateType> param = loader.getHandlerContext().getOptions()
						.getAccelerateType();
				param.add(AccelerateType.NoPresentationLinkLoading);
				param.add(AccelerateType.NoReferenceLinkeLoading); // 不加载Reference
				param.add(AccelerateType.MiniAttributeNodes);

				XbrlUrlResolver resolver = loader.getHandlerContext().getXmlResolver();
				resolver.addFileMapping(addUri, file.getCanonicalPath());
				resolver.addFileMapping(new URI(addUri).toASCIIString(), file.getCanonicalPath()); // 这里加上规范化URI
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Loads the schema again with the rules-instance definition and the template formulas
			// as extra documents, then attaches the formula context when one was built.
			loader.load(uri, new String[] { "http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml", // formula校验地址，如果是新版本需要更新地址
					addUri });
			dts = loader.getActiveDTS();
			FormulaContext fc = dts.getProcessContext().formula();
			if (fc != null)
				dts.setFormulaContext(fc);
			this.setTaxonomySet(dts);

			// 设置缓存
			if (cache != null)
				cache.cacheTaxonomySet(addUri, dts);
			else
				// 普通设置
				context.setOfficalTaxonomySet(dts);

			// 优化处理
			try {
				for (IXbrlDocument doc : dts.getDocuments()) {
					doc.shrink();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
