package org.dalvibex.word.report;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.common.util.JSonHelper;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineNodeCollection;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;

import system.io.IOHelper;
import system.io.Path;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.util.IOUtils;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.utils.ChinaDateUtils;
import org.dalvibex.word.utils.EMFConvertor;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;
import system.lang.Int32;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;
import java.util.Iterator;
import net.gbicc.xbrl.core.Unit;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.XmtPlaceholder;
import org.dalvibex.word.template.mapping.MapMultiple;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XQName;
import java.util.Arrays;
import net.gbicc.xbrl.core.Context;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.utils.Decimal;
import system.lang.BigDecimalConstants;
import system.xml.XmlBoolean;
import java.sql.SQLException;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.template.DocType;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import system.qizx.api.Node;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.SettingsDocument;
import org.dalvibex.word.tagging.chart.ChartDocument;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.template.mapping.UsageType;
import system.lang.MutableString;
import system.web.HttpUtility;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicColumn;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import system.lang.CLRString;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.mapping.IComboBoxControlRange;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.template.mapping.MapParameter;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.RepeatType;
import net.gbicc.xbrl.core.Pair;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.template.mapping.ITuple;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.RowModel;
import net.gbicc.xbrl.core.Label;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.WdElement;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.dalvibex.html.IPageScenario;
import org.dalvibex.word.template.DBDataType;
import org.dalvibex.word.template.XmtDataParameter;
import org.dalvibex.word.template.XmtDataSet;
import org.dalvibex.word.template.XmtNode;
import org.dalvibex.word.template.mapping.ReportChartInfo;
import org.dalvibex.word.utils.PackageHelper;
import java.net.MalformedURLException;
import net.gbicc.xbrl.core.extensions.XQueryExtensions;
import net.gbicc.xbrl.core.xff.XffFunctionPlugger;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.supplement.XfisFunctionPlugger;
import org.dalvibex.word.template.mapping.ILayoutInfo;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.PredefinedModule;
import system.qizx.xquery.ext.SqlConnection;
import org.apache.commons.beanutils.DynaBean;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.tagging.WdCellControl;
import system.qizx.xdm.XdmComment;

@SuppressWarnings({ "unused", "deprecation" })
public class WordBuilder implements IBuilder
{
	/**
	 * 日志记录
	 */
	private final static Logger logger = LoggerFactory.getLogger(WordBuilder.class);

	/**
	 * 服务上下文。
	 */
	private ServerContext serverContext;

	/**
	 * Contains the newest instance.
	 */
	private XbrlInstance instance;

	/**
	 * The instance the facts are read from. This can be null.
	 */
	private XbrlInstance dataInstance;

	/**
	 * This is the ContextBuilder for generating the contexts.
	 */
	private ContextBuilder contextBuilder;

	/**
	 * This is the UnitBuilder for generating the units.
	 */
	private UnitBuilder unitBuilder;

	/**
	 * The settings of this report.
	 */
	private ReportSetting reportSetting;

	/**
	 * The physical full file name of the current report.
	 */
	private String currReportFullFileName;

	/**
	 * The physical full file name of the instance.
	 */
	private String label;

	private XbrlUrlResolver urlResolver;

	public void setXmlUrlResolver(XbrlUrlResolver resolver)
	{
		this.urlResolver = resolver;
	}

	public XbrlUrlResolver getXmlUrlResolver()
	{
		return this.urlResolver;
	}

	/**
	 * Gets the phical full file name of the instance.
	 */
	public final String getInstanceFullFileName()
	{
		return label;
	}

	/**
	 * Sets the phical full file name of the instance.
	 */
	public final void setInstanceFullFileName(String value)
	{
		label = value;
	}

	/**
	 * Gets the phical directory name of the instance. This is a virtual property.
	 */
	public final String getInstanceDirName()
	{
		if (!StringUtils.isEmpty(getInstanceFullFileName()))
		{
			// File.getParent returns null for a bare file name, so this yields "" when nothing is
			// set but null when the name has no directory part.
			return new File(getInstanceFullFileName()).getParent();
		}
		return "";
	}

	/**
	 * Gets the phical directory name of the current report. This is a virtual property.
	 */
	public final String getCurrReportDirName()
	{
		return StringUtils.isEmpty(getCurrReportFullFileName()) ? "" : new File(getCurrReportFullFileName()).getParent();
	}

	/**
	 * Returns the parent directory of {@link #getCurrReportFullFileName}, or an empty string when no report file
	 * name is set.
	 */
	public final String getCurrReportFileName()
	{
		return StringUtils.isEmpty(getCurrReportFullFileName()) ? ""
				: new File(getCurrReportFullFileName()).getParent();
	}

	public final String getCurrReportFullFileName()
	{
		return this.currReportFullFileName;
	}

	public final void setCurrReportFullFileName(String value)
	{
		this.currReportFullFileName = value;
	}

	private ExtendBuilder extendBuilder;

	public final ExtendBuilder getXbrlExtendBuilder()
	{
		return this.extendBuilder;
	}

	public final void setXbrlExtendBuilder(ExtendBuilder value)
	{
		this.extendBuilder = value;
	}

	public Map<String, ConfigConnection> getConfigInfo()
	{
		return configInfo;
	}

	public void setConfigInfo(Map<String, ConfigConnection> configInfo)
	{
		this.configInfo = configInfo;
	}

	private ProcessContext processContext;

	@Override
	public final ProcessContext getProcessContext()
	{
		// The context is created lazily from taxonomySet as it is at the first call. A later
		// taxonomy change does not rebuild it.
		if (processContext == null)
		{
			processContext = new ProcessContext(this.taxonomySet);
		}
		return processContext;
	}

	public final void setReportSetting(ReportSetting setting)
	{
		reportSetting = setting;
		// A null setting leaves allowBlank at its previous value.
		if (reportSetting != null)
		{
			allowBlank = reportSetting.isOverrideWordValue();
		}
		else
		{
			names = null;
		}
	}

	public ReportSetting getReportSetting()
	{
		return reportSetting;
	}

	/**
	 * Gets the default context element type. This property will read the value in report setting when the report
	 * setting is not null.
	 */
	@Override
	public final ContextElementType getDefaultContextElement()
	{
		return reportSetting == null ? ContextElementType.None : reportSetting.getDefaultContextElement();
	}

	private UnitBuilder getUnitBuilder()
	{
		// The builder is created once and captures dataInstance and wordReport at that moment. A
		// later setInstance does not reach it. The template constructor leaves wordReport null.
		if (unitBuilder == null)
		{
			unitBuilder = new UnitBuilder(this, dataInstance, this.wordReport);
		}

		return unitBuilder;
	}

	/**
	 * Gets or sets the instance document.
	 */
	@Override
	public final XbrlInstance getXbrlInstance()
	{
		return instance;
	}

	private void setInstance(XbrlInstance instance)
	{
		this.instance = instance;
		// dataInstance always ends up equal to instance.
		dataInstance = (this.instance == null) ? null : instance;
		if (instance == null)
		{
			// A null instance yields an empty map rather than null, so fact lookups need no null
			// check.
			this.factsByName = new HashMap<QName, List<Fact>>();
		}
		else
		{
			this.factsByName = dataInstance.getAllFacts(true);
		}
	}

	private Map<String, Object> attributes;

	/**
	 * @return attributes
	 */
	public Map<String, Object> getDbQueryParams()
	{
		return attributes;
	}

	/**
	 * @param dbQueryParams
	 *            要设置的 attributes
	 */
	public void setDbQueryParams(Map<String, Object> dbQueryParams)
	{
		this.attributes = dbQueryParams;
	}

	private WordReport wordReport;

	public WordBuilder(WordReport report, XbrlInstance instance)
	{
		// A null instance is replaced by an empty one, so taxonomySet and factsByName are always
		// set. report must be non-null.
		instance = (instance == null) ? createEmptyInstance() : instance;
		wordReport = report;
		setInstance(instance);

		taxonomySet = instance.getOwnerDTS();
		XmtContexts contexts = report.getTemplate().getInstance().getContexts();
		setDefaultIdentifier(contexts.company); // 加载默认实体信息
		setDefaultScheme(contexts.scheme);

		// 加载默认会计期间
		setPeriodStartDate(contexts.reportStartDate);
		setPeriodEndDate(contexts.reportEndDate);

		// 解析场景
		parseScenarioComments(instance);

	}

	public WordBuilder(WordDocument doc)
	{
		// This constructor sets no instance or taxonomySet, so getProcessContext builds its
		// context from a null taxonomy set.
		this.wordDocument2 = doc;
		this.documentMapping2 = doc.getMapping();
		this.template2 = doc.getTemplate();
	}

	private void parseScenarioComments(XbrlInstance instance)
	{
		try
		{
			// 检测实例
			String innerText;
			// Only the top-level children of the owner document are scanned, so marker comments
			// nested inside the root element are ignored. The text after the marker must be JSON
			// for a ScenarioItemCollection.
			XdmNode child = instance.getOwnerDocument().getFirstChild();
			while (child != null)
			{
				if (child.getNodeType() == XdmNodeType.Comment)
				{
					innerText = child.getInnerText();

					if (!StringUtils.isEmpty(innerText))
					{
						innerText = innerText.trim();

						if (innerText.startsWith("XBRL2WORD:SCENARIO"))
						{
							String x = innerText.substring("XBRL2WORD:SCENARIO".length()).trim();
							ScenarioItem.ScenarioItemCollection items = (ScenarioItem.ScenarioItemCollection) JSonHelper
									.parseWithJackson(x, ScenarioItem.ScenarioItemCollection.class);
							if (this.scenarioContext == null)
								this.scenarioContext = new ScenarioContext();

							for (ScenarioItem item : items)
							{
								scenarioContext.addScenario(item);
							}
						}
					}
				}
				child = child.getNextSibling();

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	static class StringPair
	{
		private String first;
		private String second;

		public StringPair(String first, String second)
		{
			this.first = first;
			this.second = second;
		}

		public String getFirst()
		{
			return first;
		}

		public String getSecond()
		{
			return second;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof StringPair))
			{
				return false;
			}

			StringPair s = (StringPair) obj;
			// Both fields must be non-null, because equals and hashCode dereference them.
			// collectScenarioPairs only builds pairs from non-empty strings.
			if (getFirst().equals(s.getFirst()) && getSecond().equals(s.getSecond()))
				return true;
			else
				return false;
		}

		@Override
		public int hashCode()
		{
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	/**
	 * A node that carries both a scenario name and value ends the descent, so its children are
	 * never visited. Pairs keep their first-seen order, and duplicates are dropped. As a side
	 * effect, parent links are set on the children that are visited.
	 */
	private void collectScenarioPairs(OutlineNode node, List<StringPair> pairs)
	{
		if (!StringUtils.isEmpty(node.getScenarioName()) && !StringUtils.isEmpty(node.getScenarioValue()))
		{
			StringPair pair = new StringPair(node.getScenarioName(), node.getScenarioValue());

			if (!pairs.contains(pair))
				pairs.add(pair);
		}
		else if (node.hasChildren())
		{
			for (OutlineNode child : node.getNodes())
			{
				child.setParentNode(node);
				collectScenarioPairs(child, pairs);
			}
		}
	}

	private void sortScenarioItems()
	{
		String value = null;
		if (this.attributes != null && this.attributes.get("TEMPLATE.INI") != null)
		{
			Object x = attributes.get("TEMPLATE.INI");
			if (x instanceof IniReader)
			{
				IniReader ini = (IniReader) x;
				value = ini.getValue("common", "dynamic-outline-order");
			}
		}
		// Reordering happens only when the TEMPLATE.INI attribute is an IniReader whose
		// common/dynamic-outline-order is "template", compared case-insensitively. When
		// outline.html exists, scenarioContext must be non-null.
		if ("template".equalsIgnoreCase(value))
		{
			String path = Path.combine(template2.getTemplateFullPath(this.getServerContext()), "outline.html");
			if (new File(path).exists())
			{
				String html = IOHelper.readAllUtf8(path);
				OutlineNodeCollection collection = (OutlineNodeCollection) JSonHelper.parseWithJackson(html,
						OutlineNodeCollection.class);
				List<StringPair> pairs = new ArrayList<StringPair>();

				for (OutlineNode node : collection)
				{
					collectScenarioPairs(node, pairs);
				}

				// The items are copied before clearing, because the loop reads from this copy
				// while the context is refilled in outline order.
				List<ScenarioItem> list = new ArrayList<ScenarioItem>(this.scenarioContext.getScenarioItems());
				this.scenarioContext.getScenarioItems().clear();
				for (StringPair pair : pairs)
				{
					for (int i = 0; i < list.size(); i++)
					{
						ScenarioItem si = list.get(i);
						if (si == null)
							continue;

						if (StringUtils.equals(si.getScenarioKey(), pair.getFirst())
								&& StringUtils.equals(si.getScenarioValue(), pair.getSecond()))
						{
							this.scenarioContext.addScenario(si);
							// A matched item is nulled so it cannot be added again under a later
							// pair. Several items matching one pair keep their relative order.
							list.set(i, null);
						}
					}
				}

				// Items that matched no outline pair are appended after the ordered ones, in their
				// original order.
				for (ScenarioItem item : list)
				{
					if (item != null)
						scenarioContext.addScenario(item);
				}
			}
		}
	}

	private XbrlInstance createEmptyInstance()
	{
		//创建一个空实例。
		NameTable pt = new NameTable();
		// This is an in-memory document whose DTS is the core taxonomy, with a schemaRef to its
		// entry file, so code expecting an instance with an owner DTS still works.
		XbrlDocument doc = new XbrlDocument("http://www.empty.com/dummy.xml", pt);
		XbrlInstance instance = doc.createXbrlInstance();
		doc.appendChild(instance);
		TaxonomySet dts = XbrlLoader.getXbrlCore();
		instance.setOwnerDTS(dts);

		instance.appendChild(instance.createSchemaRef(dts.getEntryFile()));
		return instance;
	}

	public WordBuilder(XmtTemplate template, XbrlInstance instance)
	{
		instance = (instance == null) ? createEmptyInstance() : instance;
		setInstance(instance);
		taxonomySet = instance.getOwnerDTS();

		this.template = template;
		// Dates are calculated before the contexts are read, so the report start and end dates
		// reflect that calculation.
		this.template.calculateDates();
		XmtContexts contexts = template.getInstance().getContexts();
		setDefaultIdentifier(contexts.company); // 加载默认实体信息
		setDefaultScheme(contexts.scheme);

		// 加载默认会计期间
		setPeriodStartDate(contexts.reportStartDate);
		setPeriodEndDate(contexts.reportEndDate);
	}

	/**
	 * 获取默认的实体标识。
	 */
	public final String get_DefaultIdentifier()
	{
		return defaultIdentifier;
	}

	/**
	 * 设置默认的实体标识。
	 */
	public final void set_DefaultIdentifier(String value)
	{
		defaultIdentifier = value;
	}

	/**
	 * 获取默认的实体名称空间前缀。
	 */
	public final String get_DefaultScheme()
	{
		return defaultScheme;
	}

	public void setPeriodStartDate(String value)
	{
		fourthKeyText = value;
	}

	/**
	 * 设置默认的实体名称空间前缀。
	 */
	public final void set_DefaultScheme(String value)
	{
		defaultScheme = value;
	}

	@Override
	public final String getPeriodEndDate()
	{
		return outputName;
	}

	@Override
	public final String getPeriodStartDate()
	{
		// The start date is derived from the first four characters of the end date, so an end date
		// of the form YYYY-MM-DD gives YYYY-01-01. An end date shorter than four characters throws
		// StringIndexOutOfBoundsException. An explicitly set start date is never replaced.
		if (StringUtils.isEmpty(fourthKeyText) && !StringUtils.isEmpty(outputName))
		{
			fourthKeyText = outputName.substring(0, 4) + "-01-01";
		}
		return fourthKeyText;
	}

	public final void setPeriodEndDate(String value)
	{
		outputName = value;

		// The start date is derived before the template dates are updated, so
		// LATEST_PERIOD_START_DATE receives the derived value when no start date was set.
		if (StringUtils.isEmpty(fourthKeyText) && !StringUtils.isEmpty(outputName))
		{
			fourthKeyText = outputName.substring(0, 4) + "-01-01";
		}
		// Falls back to the template of wordDocument2 when template2 is unset. The constructors
		// that take an instance set neither field, so in those paths this block does nothing.
		if (template2 == null && wordDocument2 != null)
		{
			template2 = wordDocument2.getTemplate();
		}
		if (template2 != null)
		{
			//设置相关时间
			XmtPeriodDate date = template2.getPeriodDate("LATEST_PERIOD_END_DATE");
			if (date != null)
			{
				date.setValue(outputName);
			}
			XmtPeriodDate date1 = template2.getPeriodDate("LATEST_PERIOD_START_DATE");
			if (date1 != null)
			{
				date1.setValue(fourthKeyText);
			}
		}
	}

	/**
	 * 获取默认的实体标识。
	 */
	@Override
	public final String getDefaultIdentifier()
	{
		return defaultIdentifier;
	}

	/**
	 * 设置默认的实体标识。
	 */
	public final void setDefaultIdentifier(String value)
	{
		defaultIdentifier = value;
	}

	private String defaultIdentifier;

	/**
	 * 获取默认的实体名称空间前缀。
	 */
	@Override
	public final String getDefaultScheme()
	{
		return defaultScheme;
	}

	private String defaultScheme;

	/**
	 * 设置默认的实体名称空间前缀。
	 */
	public final void setDefaultScheme(String value)
	{
		defaultScheme = value;
	}

	/**
	 * 设置默认标准货币。此属性包含货币的简称。
	 * <p>
	 * 默认依赖：ISO 4217。
	 * 
	 */
	public final void setDefaultCurrencyCode(String value)
	{
		currencyCode = value;
	}

	private String outputName;
	private String fourthKeyText;
	private String outputPath;
	private String pureUnit;
	private String currencyUnit;
	private String currencyCode = "CNY";

	private void createStdUnits()
	{
		// outputPath holds the id of the shares unit. The currency unit uses currencyCode, so
		// setDefaultCurrencyCode must be called before this to replace the "CNY" default.
		outputPath = getUnitBuilder().createStdUnit("shares");
		pureUnit = getUnitBuilder().createStdUnit("pure");
		currencyUnit = getUnitBuilder().createStdUnit("iso4217:" + currencyCode);
	}

	private void buildContexts(DocumentMapping mapping)
	{
		ContextBuilder contextBuilder = getContextBuilder(mapping);
		// Two context ids are kept: one spanning start to end, and one built from the end date
		// alone.
		periodDurationContextId = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
		endContextId = contextBuilder.build(null, getPeriodEndDate());
	}

	private String periodDurationContextId;
	private String endContextId;

	private TaxonomySet taxonomySet;

	private Map<QName, List<Fact>> factsByName;

	private Collection<String> names;

	private boolean allowBlank = true;

	protected Map<String, Object> supportInfo = new HashMap<String, Object>();

	private boolean built;
	private WordReportBuilder wordReportBuilder;
	private boolean controlsLoaded;
	private Map<BlankParagraphType, Map<WdParagraph, Integer>> blankParagraphs;
	private ConfigConnection configConnection;
	private Map<String, ConfigConnection> configInfo;
	private XmtTemplate template;
	private WordDocument wordDocument;
	private DocumentMapping documentMapping;
	private static final String[] DATE_FORMAT_PATH = {"sdtPr", "date", "dateFormat"};
	private List<IWordControl> controls = new ArrayList<IWordControl>();
	private static final String[] PLACEHOLDER_PATH = {"sdtPr", "placeholder"};
	private static final String[] RUN_PROPERTIES_PATH = {"sdtPr", "rPr"};
	private XmtTemplate template2;
	private static final String[] BODY_PATH = {"document", "body"};
	private boolean bodyLoaded;
	private boolean tablesLoaded;
	private boolean outlineLoaded;
	private boolean ignoreErrors = false;
	private boolean debugMode = false;
	private HtmlToWordConvertor htmlToWordConvertor;
	private WordDocument wordDocument2;
	private DocumentFile documentFile;
	private DocumentMapping documentMapping2;
	private OutputStream outputStream;
	private boolean firstBuild = true;
	private XbrlBuildListener buildListener;
	private static boolean firstInstance = true;
	private DocumentMapping auxiliaryMapping;
	private String currentText;
	private static final String[] SHOWING_PLACEHOLDER_PATH = {"sdtPr", "showingPlcHdr"};
	private static final String[] CONTENT_PARAGRAPH_PATH = {"sdtContent", "p"};
	private static final String[] PARAGRAPH_STYLE_PATH = {"pPr", "pStyle"};
	private static final String[] NUMBERING_PATH = {"pPr", "numPr"};
	private static final String[] TABLE_STYLE_PATH = {"tblPr", "tblStyle"};
	private List<MapInfo> mapInfos;
	private HashMap<IMapInfo, ContentControlBag> controlBagsByMapInfo = new HashMap<IMapInfo, ContentControlBag>();
	private List<ContentControlBag> controlBags = new ArrayList<ContentControlBag>();
	private HashMap<MapItemType, BigDecimal> valuesByItemType = new HashMap<MapItemType, BigDecimal>();
	private IniReader primaryIni;
	private IniReader secondaryIni;
	private List<String> keys = new ArrayList<String>();
	private boolean sorted;
	private SortBuilderTupleRows tupleRowSorter;
	private Map<String, String> properties = null;
	private List<Fact> facts = new ArrayList<Fact>();
	private static final String[] GRID_SPAN_PATH = {"sdtContent", "tc", "tcPr", "gridSpan"};
	private DocumentMapping secondaryMapping;
	private XbrlStorage xbrlStorage;
	private Set<Fact> factSet = new HashSet<Fact>();
	private AttachedFileList attachedFiles;
	private ScenarioContext scenarioContext;
	private ScenarioItem scenarioItem;
	private XdmElement currentElement;
	private BuildOptions buildOptions;
	private boolean cancelled;
	private boolean hasErrors;
	private String statusText;
	private boolean mergeEnabled;
	private boolean validateEnabled;
	private boolean tupleEnabled;
	private boolean extendEnabled;
	private XQuerySessionManager sessionManager;
	private XQuerySession session;
	private NamespaceContext namespaceContext;
	private boolean sessionReady;
	private Map<String, MapItemType> itemTypesByName;
	private boolean itemTypesLoaded;
	private boolean completed;
	private final List<String> notes = new ArrayList<String>();
	private static int[] switchTable;
	private static int[] auxSwitchTable;

	/**
	 * 获取控件的文本。
	 */
	private String getControlText(IWordControl control, XbrlConcept concept)
	{
		try
		{
			// Every branch returns control.text(). Only a RuntimeException changes the result: it
			// is logged and "" is returned.
			if (concept == null)
			{
				return control.text();
			}
			else if (concept.isNumeric())
			{
				return control.text();
			}

			return control.text();
		}
		catch (RuntimeException ex)
		{
			LogWatch.error(ex.getMessage());
			return "";
		}
	}

	private String getImageMimeType(String fileName)
	{
		int sep = fileName.lastIndexOf(".");
		String imageType = "image/jpeg"; // assume jpeg
		// If there is no dot, the name starts with a dot (".png"), or the name ends with a dot
		// ("a."), the result stays "image/jpeg".
		if (sep > 0 && sep != fileName.length() - 1)
		{
			String extention = fileName.substring(sep + 1).toLowerCase().intern();
			// The intern() call is what makes the == comparisons below work, because string
			// literals are interned. Examples: "photo.PNG" gives "image/png", "scan.bmp" gives
			// "image/bmp", and "a.tif" gives "image/tif" rather than "image/tiff".
			if (extention == "png")
			{
				imageType = "image/png";
			}
			else if (extention == "gif")
			{
				imageType = "image/gif";
			}
			else if (extention == "pict")
			{
				imageType = "image/pict";
			}
			else if (extention == "tiff")
			{
				imageType = "image/tiff";
			}
			else
			{
				imageType = "image/" + extention;
			}
		}
		return imageType;
	}


	/*
	 * Writes mapped XBRL values into the content controls of a Word document, including pictures,
	 * check marks, dates, monetary unit lists and table style restoration.
	 */
	private boolean bindTargetFact;
	private WordReportBuilder reportBuilder;
	/**
	 * Copy of the current report, opened to restore the styles of tables.
	 */
	private WordDocument reportCopy;
	private DocumentMapping reportMapping;
	// Controls whose existing text began with "注：" and so kept that text as a prefix to the
	// written value.
	private List<IWordControl> noteControls = new ArrayList();

	@SuppressWarnings({ "unused" })
	private void setControlValue(IWordControl control, XbrlConcept concept,
			String text, MapItemType item, List<Fact> facts) {
		List l;
		// Binds the first fact, or null when the list is null or empty.
		if (bindTargetFact) {
			Fact f = (facts != null) && (facts.size() > 0) ? facts
					.get(0) : null;
			control.setTargetFact(f);
		}
		if (ControlType.Picture.equals(item.getControlType())) {
			try {
				String s = URLDecoder.decode(instance.getDocumentURI(), "UTF-8");
				String picName = URLDecoder.decode(text, "UTF-8");
				// The base folder is the instance document's URL-decoded URI up to its last '/',
				// with "file:/" removed, so "%20" in a path becomes a space.
				String picBaseDir = s.substring(0, s.lastIndexOf("/")).replace(
						"file:/", "");
				String picFullName = PathUtil.makePath(picBaseDir, picName);
				// The decoded picture name may hold ".." or an absolute path. Anything that
				// resolves outside the base folder is logged and the control is left untouched.
				if (!isInsideFolder(picBaseDir, picFullName)) {
					logger.warn(new StringBuilder("invalid picture: ")
							.append(picName).toString());
					return;
				}

				// The relationship id is the picture name without dots, e.g. "logo.png" gives
				// "rIDlogopng". An id that already exists on the part is reused rather than added
				// again.
				String relationshipId = new StringBuilder("rID")
						.append(picName.replace(".", "")).toString();

				List blipList = XdmHelper.GetTypedChildren(
						control.getDom(), "blip");
				if ((blipList != null) && (blipList.size() > 0)) {
					((XdmElement) blipList.get(0))
							.setAttribute(
									"embed",
									"http://schemas.openxmlformats.org/officeDocument/2006/relationships",
									relationshipId);
					l = XdmHelper.GetTypedChildren(control.getDom(),
							"showingPlcHdr");
					if ((l != null) && (l.size() > 0))
						((XdmElement) l.get(0)).getParent().removeChild(
								(XdmNode) l.get(0));
				}

				InputStream imgStream = null;
				if (urlResolver != null)
					imgStream = urlResolver.resolveEntity(null, null,
							picFullName).getByteStream();
				else
					imgStream = new FileInputStream(new File(picFullName));
				ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
				try {
					if (imgStream != null) {
						IOUtils.copy(imgStream, byteOs);
					} else {
						logger.warn(new StringBuilder("NOT FOUND:")
								.append(picFullName).toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The relationship must live on the part that owns the control's XML: the main
				// document part, or another part such as a header. If no owning part is found, no
				// media part or relationship is added.
				if (control.getDom().getOwnerDocument() == wordDocument2) {
					PackagePartName partName = PackagingURIHelper
							.createPartName(new URI(new StringBuilder(
									"/word/media/").append(picName).toString()));
					// One media part per picture name, shared by every control that shows the same
					// picture.
					if (wordDocument2.getPackage().getPart(partName) == null) {
						String part = getImageMimeType(picName);
						wordDocument2.getPackage().createPart(partName, part,
								byteOs);
					}
					if (wordDocument2.getDocumentPart().getRelationship(relationshipId) == null)
						wordDocument2.getDocumentPart()
								.addRelationship(
										partName,
										TargetMode.INTERNAL,
										"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
										relationshipId);
				} else {
					XdmDocument doc = control.getDom().getOwnerDocument();
					PackagePart pt = wordDocument2.getPart(doc);
					if (pt != null) {
						PackagePartName partName = PackagingURIHelper
								.createPartName(new URI(new StringBuilder(
										"/word/media/").append(picName)
										.toString()));
						if (wordDocument2.getPackage().getPart(partName) == null) {
							String part = getImageMimeType(picName);
							wordDocument2.getPackage().createPart(partName,
									part, byteOs);
						}
						if (pt.getRelationship(relationshipId) == null)
							pt.addRelationship(
									partName,
									TargetMode.INTERNAL,
									"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
									relationshipId);
					}
				}
				boolean h = false;
				String tmpKd = item.getKeyCode(KeyActionType.Dummy);

				// Key code "AS_WORD" keeps the template's frame size. "AUTO", optionally followed
				// by "<n>dpi", sizes the picture from its own resolution. Any other value uses the
				// 620-pixel fallback below.
				if ("AS_WORD".equalsIgnoreCase(tmpKd)) {
					h = true;
				} else if (StringUtils.startsWithIgnoreCase(tmpKd, "AUTO")) {
					XdmElement ele = XdmHelper.descendantAny(
							control.getDom(), WordDocument.xfrm);
					if (ele != null) {
						XdmElement ext = XdmHelper.childrenAny(ele,
								WordDocument.ext);
						if (ext != null)
							try {
								long cx = Integer.parseInt(ext
										.getAttributeValue("cx"));
								imgStream.reset();
								EMFConvertor convertor = new EMFConvertor();
								double[] dsize = convertor
										.getResolutionSetting(imgStream);

								// A zero horizontal resolution is treated as 96 dpi on both axes.
								if (dsize[2] == 0.0D) {
									dsize[2] = 96.0D;
									dsize[3] = 96.0D;
								}
								// Strips "AUTO", e.g. "AUTO 150dpi" gives "150dpi" and then 150. A
								// value that does not parse gives -1, which keeps the detected
								// resolution.
								tmpKd = tmpKd.substring(4).trim();
								if (tmpKd.contains("dpi")) {
									tmpKd = StringUtils
											.remove(tmpKd, "dpi");
									int imgDpi = Int32.parse(tmpKd, -1);
									if (imgDpi != -1) {
										dsize[2] = imgDpi;
										dsize[3] = imgDpi;
									}
								}
								if (dsize[3] != 0.0D) {
									// image size in EMU (914400 per inch) at the resolution
									long imgCx = (long) (dsize[0] * (914400.0D / dsize[2]));
									long imgCy = (long) (dsize[1] * (914400.0D / dsize[3]));
									// Picture height scaled to the template width cx, keeping the
									// aspect ratio.
									long tmpCy = Math.round((float) dsize[1]
											/ dsize[0] * cx);
									// A picture wider than the frame is shrunk to the frame width.
									// In both branches the height is capped at 8572500 EMU and the
									// width reduced in proportion, e.g. cx 5000000 with height
									// 10000000 gives 4286250 by 8572500.
									if (imgCx > cx) {
										if (tmpCy > 8572500L) {
											cx = (long) (8572500.0D * cx / tmpCy);
											tmpCy = 8572500L;
										}
										ext.setAttribute("cx",
												String.valueOf(cx));
										ext.setAttribute("cy",
												String.valueOf(tmpCy));
									} else {
										if (imgCy > 8572500L) {
											imgCx = (long) (8572500.0D * imgCx / imgCy);
											imgCy = 8572500L;
										}
										ext.setAttribute("cx",
												String.valueOf(imgCx));
										ext.setAttribute("cy",
												String.valueOf(imgCy));
									}
									// The outer drawing extent gets the same size as the shape's
									// ext so both stay consistent.
									XdmElement extent = XdmHelper
											.descendantAny(control.getDom(),
													WordDocument.extent);
									if (extent != null) {
										if (imgCx > cx) {
											extent.setAttribute(
													"cx", String.valueOf(cx));
											extent.setAttribute(
													"cy",
													String.valueOf(tmpCy));
										} else {
											extent.setAttribute(
													"cx", String.valueOf(imgCx));
											extent.setAttribute(
													"cy", String.valueOf(imgCy));
										}
									}
									// Set only after sizing succeeds. Any exception leaves it
									// false, so the fallback sizing below still runs.
									h = true;
								}
							} catch (Exception ex) {
							}
					}
				}
				if (h)
					return;
				// Fallback treats 620 pixels as the frame width. A narrower picture shrinks in
				// proportion, e.g. cx 5905500 and a 310x155 image give 2952750 by 1476375. A wider
				// one keeps the width, and only the height follows the aspect ratio.
				XdmElement xfrmEle = XdmHelper.descendantAny(
						control.getDom(), WordDocument.xfrm);
				if (xfrmEle != null) {
					XdmElement ext = XdmHelper.childrenAny(xfrmEle,
							WordDocument.ext);
					if (ext != null)
						try {
							long cx = Integer.parseInt(ext
									.getAttributeValue("cx"));
							imgStream.reset();
							BufferedImage img = ImageIO.read(imgStream);
							long fitCx = Math.round(cx / 620.0F
									* img.getWidth());
							long fitCy = Math.round((float) img.getHeight()
									/ img.getWidth() * fitCx);
							long keepCy = Math.round((float) img.getHeight()
									/ img.getWidth() * cx);
							// A non-positive result means the image size was unusable, so the
							// frame width is kept.
							if (fitCx < cx && fitCx > 0L) {
								ext.setAttribute("cx", String.valueOf(fitCx));
								ext.setAttribute("cy", String.valueOf(fitCy));
							} else if (keepCy > 0L) {
								ext.setAttribute("cy", String.valueOf(keepCy));
							}
							XdmElement extent = XdmHelper
									.descendantAny(control.getDom(),
											WordDocument.extent);
							if (extent != null) {
								long extCx = Integer.parseInt(extent
										.getAttributeValue("cx"));
								long extFitCx = Math.round(extCx / 620.0F
										* img.getWidth());
								long extFitCy = Math.round((float) img
										.getHeight() / img.getWidth()
										* extFitCx);
								long extKeepCy = Math.round((float) img
										.getHeight() / img.getWidth() * extCx);
								if (extFitCx < extCx && extFitCx > 0L) {
									extent.setAttribute("cx",
											String.valueOf(extFitCx));
									extent.setAttribute("cy",
											String.valueOf(extFitCy));
								} else if (extKeepCy > 0L) {
									extent.setAttribute("cy",
											String.valueOf(extKeepCy));
								}
							}
						} catch (Exception ex) {
						}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		try {
			XmtSelect select = null;
			// The select list maps a stored value to its display text. When the text maps to
			// itself and the item is a measure, the value is resolved instead.
			if (!StringUtils.isEmpty(item.getSelectOptions())) {
				select = documentFile.getTemplate().getOptions()
						.getSelectById(item.getSelectOptions());
				if ((select != null)
						&& (!item.getControlType().equals(
								ControlType.CustomMultiCheck)))
					if (!text.equals(select.getText(text))) {
						text = select.getText(text);
					} else if (item.getCellType()
							.equals(ItemCellType.Measure)) {
						text = resolveValue(text, control);
					}
			}

			if ((item.getControlType().equals(ControlType.CustomCheckbox))
					|| (item.getControlType().equals(
							ControlType.ConfirmCheckbox))) {
				updateCheckmark(control, item, text);
			} else if (item.getControlType()
					.equals(ControlType.CustomMultiCheck)) {
				List<String> selectedTexts = new ArrayList<String>();
				// Empty tokens are dropped. Null or empty text selects no boxes.
				String[] tmpSplit = StringUtils.split(text, ';');
				if ((tmpSplit != null) && (tmpSplit.length > 0)) {
					int n = tmpSplit.length;
					for (int m = 0; m < n; m++) {
						String propertyID = tmpSplit[m];
						selectedTexts.add(select != null ? select
								.getText(propertyID) : propertyID);
					}
				}
				updateCheckmarks(control, item, selectedTexts);
			} else if (item.getControlType().equals(ControlType.DatePicker)) {
				Object tmpDate = new Date(0L);
				boolean valid = false, isHandled = false;
				// Ten characters means a date-only "yyyy-MM-dd" value. Anything else must include
				// the time.
				SimpleDateFormat format = text.length() == 10 ? new SimpleDateFormat(
						"yyyy-MM-dd") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					tmpDate = format.parse(text);
					valid = true;
				} catch (ParseException ex) {
					logger.warn(new StringBuilder("invalid date: ")
							.append(text).toString());
				}
				// A 9999 year is written as a fixed text and never date-formatted, even if it
				// parsed.
				if (StringUtils.startsWith(text, "9999")) {
					text = "永续";
					control.setText(text);
					isHandled = true;
					valid = false;
				}
				if (valid) {
					XdmElement date = XdmHelper
							.element(control.getDom(), DATE_FORMAT_PATH);
					if (date != null) {
						String dateFormat = date
								.getAttributeValue(WordDocument.val);
						if (!StringUtils.isEmpty(dateFormat))
							try {
								String dateText;
								if ("EEEE年O月A日".equals(dateFormat)) {
									dateText = ChinaDateUtils
											.toChineseDate((Date) tmpDate);
								} else if (dateFormat.contains("EEEE")) {
									dateText = ChinaDateUtils
											.toChineseDate((Date) tmpDate,
													dateFormat);
								} else {
									dateText = new SimpleDateFormat(dateFormat)
											.format((Date) tmpDate);
									// Slash formats without a dash get any dashes in the output
									// turned into slashes.
									if ((dateFormat.contains("/"))
											&& (!dateFormat.contains("-")))
										dateText = dateText.replace('-', '/');
								}
								control.setText(dateText);
								isHandled = true;
							} catch (RuntimeException formatException) {
								logger.error("setCellValue",
										formatException);
							}
					}
				}
				// Unparsed dates, or dates whose format failed, are written as the raw text.
				if (!isHandled)
					control.setText(replaceEmptyText(control, text));
			} else {
				boolean isHandled = false;
				// When the unit control's current text contains a select option, every fact in
				// another unit is listed as "unit value;". The last matching option wins, e.g.
				// "USD 100;EUR 200".
				if (concept.isMonetaryItem()) {

					StringBuilder buffer = new StringBuilder();
					String sUnitRef = item.getUnitRef(), sUnitAlign = "";
					IMapInfo unitInfo = documentMapping2.tryGetMapping(sUnitRef);
					if (unitInfo != null) {
						MapItemType unitItem = unitInfo instanceof MapItemType ? (MapItemType) unitInfo
								: null;
						if (unitItem != null) {
							XmtSelect selectItem = documentFile.getTemplate()
									.getOptions()
									.getSelectById(unitItem.getSelectOptions());
							if (selectItem != null) {
								List<XmtOption> optionList = selectItem
										.getOptions();
								boolean alignOriginal = false;
								if (!StringUtils.isEmpty(unitItem.getConcept())) {
									XbrlConcept alignConcept = findConcept(
											documentMapping2,
											unitItem.getConcept());
									IContentControl unitControl = wordDocument2
											.getContentControl(
													unitItem.getName(), "");
									String currentControlText = getControlText(
											(unitControl instanceof WdContentControl ? (WdContentControl) unitControl
													: null), alignConcept);
									for (int i = 0; i < optionList.size(); i++) {
										if (currentControlText
												.indexOf(optionList
														.get(i).getText()) == -1) {
											continue;
										}
										String optionValue = optionList
												.get(i).getValue();
										sUnitAlign = !StringUtils
												.isEmpty(optionValue) ? optionValue
												: currentControlText;
										alignOriginal = true;
									}
								}
								if (alignOriginal) {
									for (Fact f : facts) {
										String otherUnitref = f.getUnitRef();
										QName unitName = getUnitNumerator(otherUnitref);
										if ((!sUnitAlign.equals(otherUnitref))
												&& (unitName != null)
												&& (!unitName.getLocalPart()
														.equals(sUnitAlign))) {

											isHandled = true;
											text = scaleValue(item,
													documentMapping2,
													f.getInnerText());
											String unitText = selectItem
													.getText(f.getUnitRef());
											buffer.append(String.format(
													"%1$s %2$s;",
													new Object[] {
															unitText,
															text }));
										}
									}
									// Drops the trailing ';'.
									if (isHandled)
										text = buffer.deleteCharAt(
												buffer.length() - 1)
												.toString();
								}
							}
						}
					}
				}

				// With no text and exactly one fact, a tag starting "ST:" supplies the literal
				// text after the prefix.
				if ((StringUtils.isEmpty(text))
						&& (facts != null)
						&& (facts.size() == 1)
						&& (facts.get(0).getTag() instanceof String)) {
					String tmpStr = (String) facts.get(0).getTag();
					if (StringUtils.startsWith(tmpStr, "ST:")) {
						text = tmpStr.substring(3);
						isHandled = true;
					}
				}
				// The growth in paragraph length is passed to delSpace, but only when the
				// paragraph was not empty before.
				if ((isHandled) || (text == null)) {
					int len = control.getParaLength();
					control.setText(replaceEmptyText(control, text));
					if (len != 0)
						control.delSpace(control.getParaLength() - len);
				} else if (concept.isSimpleNumeric()) {
					if (item.hasKeyAction(KeyActionType.OutputSample)) {
						text = formatScaledValue(text, item);
						control.setText(replaceEmptyText(control, text));
					} else {
						control.setText(replaceEmptyText(control,
								GbiccStringUtils.MapItemFormat(text, item)));
					}
				} else if (concept.isNonNumeric()) {
					if ((item.getFormatStyle() != FormatStyle.Nothing)
							&& (item.getFormatStyle() != FormatStyle.Auto)) {
						text = GbiccStringUtils.MapItemFormat(text, item);
					}
					String innerText = control.getInnerText();
					String newText = replaceEmptyText(control, text);
					// An existing "注：" text is kept in front of the new value, and the control is
					// recorded.
					if ((innerText != null) && (innerText.startsWith("注："))) {
						newText = new StringBuilder(String.valueOf(innerText))
								.append(newText).toString();
						noteControls.add(control);
					}
					control.setText(newText, urlResolver);
				} else {
					control.setText(replaceEmptyText(control, text));
				}
				// The blank flag follows the final text, so a control emptied by formatting is
				// marked blank.
				control.setBlank(StringUtils.isEmpty(text));
			}
			// Restores table styles from a copy of the current report. The copy,
			// "<report>.tmp.docx", is opened once and reused for later controls.
			if ((!StringUtils.isEmpty(getCurrReportFullFileName()))
					&& (reportMapping != null)) {
				List tblList = XdmHelper.GetTypedChildren(
						control.getDom(), "tbl");
				if (tblList.size() > 0) {
					if (reportCopy == null) {
						reportCopy = new WordDocument();
						String sFile = new StringBuilder(
								String.valueOf(getCurrReportFullFileName()))
								.append(".tmp.docx").toString();
						File copyFile = new File(sFile);
						try {
							FileUtils.copyFile(new File(
									getCurrReportFullFileName()), copyFile);
						} catch (IOException copyException) {
							copyException.printStackTrace();
						}
						try {
							InputSource source = new InputSource();
							source.setSystemId(sFile);
							source.setByteStream(IOHelper
									.toInputStream(copyFile));
							reportCopy.open(source, WdOpenOption.Default);
						} catch (Exception openException) {
							if (reportCopy != null) {
								reportCopy.close();
							}
							logger.error("setCellValue.openDoc", openException);
						}
					}
					if (reportCopy != null) {
						Collection<IMapInfo> tmpTpList = reportMapping
								.getAllMapping().values();
						List matchedItems = new ArrayList();
						for (IMapInfo mapInfo : tmpTpList) {
							MapItemType tmpType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo
									: null;
							if ((tmpType != null) && (tmpType.equals(item))) {
								matchedItems.add(tmpType);
							}
						}
						// Only an unambiguous match is synced. Zero or several matches are logged
						// with their count.
						if (matchedItems.size() == 1) {
							String itemName = ((IMapInfo) matchedItems.get(0))
									.getName();
							IWordControl copyControl = reportCopy
									.getContentControlFromName(itemName);
							@SuppressWarnings("unchecked")
							List tmpList = XdmHelper.GetTypedChildren(
									copyControl != null ? copyControl.getDom()
											: null, "tbl");
							syncTables(tmpList, tblList);
						} else {
							String temp = String
									.format("表格恢复样式：Item：%1$s, Count:%2$s",
											item.getName(),
											Integer.valueOf(matchedItems.size()));
							LoggingService.warn(temp);
						}
					}
				}
			}
			// Bound items lose their data binding so the written text is not replaced from the
			// bound XML.
			if (item.isBinding()) {
				XdmElement tmpEle = XdmHelper.descendantAny(
						control.getDom(), WordDocument.dataBinding);
				if (tmpEle != null)
					tmpEle.getParent().removeChild(tmpEle);
			}
			applyPlaceholder(
					control instanceof WdContentControl ? (WdContentControl) control
							: null, documentFile.getTemplate());
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}
		if ((boldPrefixEnabled)
				&& (StringUtils.startsWith(
						item.getKeyCode(KeyActionType.Dummy), "Bold")))
			applyBoldPrefix(item, control);
	}

	// The trailing separator stops "/a/b" from matching "/a/bc". The base folder itself is not
	// counted as inside.
	private static boolean isInsideFolder(String baseDir, String fullName)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(fullName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.startsWith(prefix);
	}
	private boolean boldPrefixEnabled;

	/**
	 * Path from a content control to its placeholder element.
	 */
	private final static String[] placeholderPath = new String[] { "sdtPr", "placeholder" };

	private boolean buildNew = false;

	// 按输出样例中的小数位数和数量单位（十、百、千、万、亿）缩放并格式化数值
	private String formatScaledValue(String value, MapItemType mapItem) {
		if (value == null || value.isEmpty())
			return value;

		if (mapItem.getKeyCode() == null)
			return value;

		String keycode = mapItem.getKeyCode(KeyActionType.OutputSample);
		boolean hasChs = false;
		String chs = "";
		// A trailing 元 or 份 is cut off before the sample is parsed and appended again after the
		// number, so it never counts as a scale unit.
		if (keycode.endsWith("元") || keycode.endsWith("份")) {
			hasChs = true;
			chs = keycode.substring(keycode.length() - 1);
			keycode = keycode.substring(0, keycode.length() - 1);
		}

		if (keycode == null)
			return value;

		char[] keycodes = keycode.toCharArray();
		StringBuilder sb = new StringBuilder();
		StringBuilder units = new StringBuilder();
		boolean flag = false;
		boolean end = false;
		// The pattern is the digits plus the first '.'; a second '.' or any non-digit ends it, and
		// every later character goes to units. For example, "0.00万元" gives pattern "0.00", two
		// decimals and units "万".
		for (char c : keycodes) {
			if (c == '.' && !end) {
				if (flag) {
					end = true;
				} else {
					flag = true;
					sb.append(c);
				}

			} else {
				if (!end && Character.isDigit(c)) {
					sb.append(c);
				} else {
					end = true;
					units.append(c);
				}
			}
		}

		if (sb.length() == 0)
			return value;

		int i = sb.toString().indexOf(".");
		int decimalLength = 0;
		if (i != -1) {
			String textafter = sb.substring(i + 1);
			if (textafter != null) {
				decimalLength = textafter.length();
			}
		}

		// Only 十, 百, 千, 万 and 亿 are kept in units, so the unit text passed to parseScale holds no
		// other characters.
		if (units.length() > 0) {
			for (int j = units.length() - 1; j > -1; j--) {
				char c = units.charAt(j);
				if (c == '十' || c == '百' || c == '千' || c == '万' || c == '亿') {
					continue;
				} else {
					units.deleteCharAt(j);
				}
			}

		}

		String s1 = "";
		if (value.startsWith("+")) {
			s1 = "+";
		} else if (value.startsWith("-")) {
			s1 = "-";
		}

		StringBuffer sb2 = new StringBuffer();
		sb2.append(s1);

		BigDecimal scale = MapMultiple.parseScale(units.toString(), BigDecimal.valueOf(1));
		// A value that is not a plain number makes the BigDecimal constructor throw
		// NumberFormatException.
		BigDecimal newValue = new BigDecimal(value);
		// A value is divided only when it is at least the scale, and only then is the unit
		// appended. With a scale of 10000 and two decimals, "123456789" becomes "12345.68万";
		// "5000" stays "5000.00". Rounding mode 4 is HALF_UP.
		if (newValue.compareTo(scale) >= 0) {
			value = newValue.divide(scale, decimalLength, 4).toPlainString();
			value = GbiccStringUtils.MapItemFormat(value, mapItem);

			sb2.append(value);
			sb2.append(units);
		} else {
			value = newValue.divide(BigDecimal.valueOf(1), decimalLength, 4).toPlainString();
			sb2.append(GbiccStringUtils.MapItemFormat(value, mapItem));
		}

		sb2.append(hasChs ? chs : "");

		return sb2.toString();
	}

	/**
	 * Returns the first numerator measure, or null when the unit is unknown or has no numerator.
	 */
	private QName getUnitNumerator(String unitRef) {
		Unit unit = instance.getUnit(unitRef);
		if (unit != null) {
			QName[] measures = unit.getNumeratorMeasures();
			if (measures != null && measures.length > 0) {
				return measures[0];
			}
		}
		return null;
	}

	/**
	 * A null iterator gives null rather than an empty list.
	 */
	private List toList(Iterator ite) {
		if (ite != null) {
			List l = new ArrayList();
			while (ite.hasNext()) {
				l.add(ite.next());
			}
			return l;
		}
		return null;
	}

	/**
	 * Tables, rows and cells are paired by position. Each level stops at the first item with no
	 * counterpart, so extra items on either side are left unchanged.
	 */
	private void syncTables(Iterable<WdTable> inputFileTables, Iterable<WdTable> sourceFileTables) {

		List<WdTable> inputFileTableList = toList(inputFileTables.iterator());
		List<WdTable> sourceFileTableList = toList(sourceFileTables.iterator());
		if (inputFileTableList == null || sourceFileTableList == null)
			return;

		for (int i = 0; i < inputFileTableList.size(); i++) {
			WdTable dstTable = inputFileTableList.get(i);
			WdTable srcTable = sourceFileTableList.size() > i ? sourceFileTableList.get(i) : null;
			if (srcTable == null)
				break;

			// 设置表格样式
			this.copyChildElement(dstTable, srcTable, "tblPr");

			for (int j = 0; j < dstTable.getRows().size(); j++) {
				WdRow dstRow = dstTable.getRows().get(j);
				WdRow srcRow = srcTable.getRows().size() > j ? srcTable.getRows().get(j) : null;
				if (srcRow == null)
					break;

				// 设置行样式
				this.copyChildElement(dstRow, srcRow, "trPr");

				for (int k = 0; k < dstRow.getCells().size(); k++) {
					WdCell dstCell = dstRow.getCells().get(k);
					WdCell srcCell = srcRow.getCells().size() > k ? srcRow.getCells().get(k) : null;
					if (srcCell == null)
						break;

					// 设置单元格样式
					this.copyChildElement(dstCell, srcCell, "tcPr");
				}
			}
		}
	}

	/**
	 * The child is read from the first argument and written into the second. If the first has
	 * none, the second's child is removed. Otherwise the second's child is created if needed, and
	 * its contents are replaced by deep copies.
	 */
	private void copyChildElement(XdmElement dstElement, XdmElement srcElement, String name) {
		XdmElement srcSubEle = XdmHelper.element(dstElement, name);
		XdmElement dstSubEle = XdmHelper.element(srcElement, name);

		if (srcSubEle == null) { // 源元素中没有此子元素
			if (dstSubEle != null) {
				srcElement.removeChild(dstSubEle);
			}
			return;
		}

		// 源元素中有此子元素，而目标元素中没有
		XdmDocument dom = srcElement.getOwnerDocument();
		if (dstSubEle == null) {
			dstSubEle = new WdContentControl("w", name, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					dom);
			// The new property element goes before the first child element, because
			// WordprocessingML expects tblPr, trPr and tcPr as the first child.
			XdmElement firstElement = XdmHelper.firstElement(srcElement);
			if (firstElement == null) {
				srcElement.appendChild(dstSubEle);
			} else {
				srcElement.insertBefore(dstSubEle, firstElement);
			}
		}

		XdmElement[] subElements = srcSubEle.elements();

		dstSubEle.removeAll();
		for (XdmElement subElement : subElements) {
			// A child that cannot be imported is logged and skipped, so the copied properties can
			// be partial.
			try {
				dstSubEle.appendChild(dom.importNode(subElement, true));
			} catch (DataModelException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * A check field may be split over several instrText runs. The pieces after the one holding √
	 * or □ are merged into it up to a piece containing "M". The merged pieces are emptied, and the
	 * text before "M" is kept only in the merged text. The text after the mark is the label for
	 * that box.
	 */
	private void updateCheckmark(IWordControl control, MapItemType mapItem, String value) {
		if (control == null || mapItem == null)
			return;
		List<XdmElement> instrTextEles = XdmHelper.descendants(control.getDom(), WordDocument.instrText);
		if (instrTextEles != null && instrTextEles.size() > 0) {
			for (int k = 0; k < instrTextEles.size(); k++) {
				XdmElement e = instrTextEles.get(k);
				String s = e.getInnerText();
				int sign = s.indexOf("√");
				if (sign == -1)
					sign = s.indexOf("□");
				if (sign != -1) {
					StringBuilder sb = new StringBuilder(s);
					for (int m = k + 1; m < instrTextEles.size(); m++) {
						XdmElement e2 = instrTextEles.get(m);
						if (e2 != null) {
							String s2 = e2.getInnerText().trim();
							int sign2 = s2.indexOf("M");
							if (sign2 != -1) {
								sb.append(s2.substring(0, sign2).trim());
								break;
							}
							e2.setInnerText("");
							sb.append(s2);
						}
					}

					s = sb.toString();
					String t = s.substring(sign + 1).trim();
					sb = new StringBuilder(s);

					// An empty value always leaves the box unchecked; otherwise the box is checked
					// only when the label equals the value exactly.
					sb.setCharAt(sign, StringUtils.isEmpty(value) ? '□' : value.equals(t) ? '√' : '□');

					e.setInnerText(sb.toString());
				}
			}
		}
	}

	/**
	 * This works like updateCheckmark, but a box is checked when its label appears in the list, so
	 * several boxes can be checked at once.
	 */
	private void updateCheckmarks(IWordControl control, MapItemType mapItem, List<String> ls) {
		if (control == null || mapItem == null)
			return;

		List<XdmElement> instrTextEles = XdmHelper.descendants(control.getDom(), WordDocument.instrText);
		if (instrTextEles != null && instrTextEles.size() > 0) {
			for (int k = 0; k < instrTextEles.size(); k++) {
				XdmElement e = instrTextEles.get(k);
				String s = e.getInnerText();
				int sign = s.indexOf("√");
				if (sign == -1)
					sign = s.indexOf("□");
				if (sign != -1) {
					StringBuilder sb = new StringBuilder(s);
					for (int m = k + 1; m < instrTextEles.size(); m++) {
						XdmElement e2 = instrTextEles.get(m);
						if (e2 != null) {
							String s2 = e2.getInnerText().trim();
							int sign2 = s2.indexOf("M");
							if (sign2 != -1) {
								sb.append(s2.substring(0, sign2).trim());
								break;
							}
							e2.setInnerText("");
							sb.append(s2);
						}
					}

					s = sb.toString();
					String t = s.substring(sign + 1).trim();
					sb = new StringBuilder(s);

					sb.setCharAt(sign, ls.indexOf(t) >= 0 ? '√' : '□');

					e.setInnerText(sb.toString());
				}
			}
		}
	}

	/**
	 * Text style is removed only for items whose top section is not a DocumentMapping, and only
	 * from content controls.
	 */
	private void clearTextStyle(IWordControl control, MapItemType mapItem) {
		if (control == null || mapItem == null)
			return;

		if (!(mapItem.getTopSection() instanceof DocumentMapping)) {
			if (control instanceof WdContentControl) {
				((WdContentControl) control).removeTextStyle(control.getDom());
			}
		}

	}

	private String resolveValue(String value, IWordControl obj) {
		if(documentFile == null) {
			return value;
		}
		
		if(this.documentFile.getTemplate() == null) {
			return value;
		}
		
		if(obj == null) {
			return value;
		}
		
		
		return value;
	}

	/**
	 * Only sdt content controls are handled; a node nature of 1 is skipped. The first placeholder
	 * of the template is used, and its style name is set on that shared template object.
	 */
	private void applyPlaceholder(WdContentControl control, XmtTemplate newtemplate) {
		if (control == null || control.getNodeNature() == 1 || !"sdt".equals(control.getLocalName()))
			return;

		if (newtemplate == null)
			return;

		List<XmtPlaceholder> phlist = newtemplate.getAppInfo().getPlaceholders().getPlaceholders();
		XmtPlaceholder ph = null;
		if (phlist != null && phlist.size() > 0) {
			ph = phlist.get(0);
		}

		if (ph == null)
			return;

		ph.setStyleName("默认样式");// 使用默认样式

		String placeholder = ph.getPlaceholderName();
		if (StringUtils.isEmpty(placeholder))
			return;

		XdmElement sdtPrEle = XdmHelper.element(control, "sdtPr");
		if (sdtPrEle == null)
			return;

		// The placeholder/docPart pair under sdtPr is created or updated so that its val names the
		// template placeholder.
		XdmElement placeholerEle = XdmHelper.Element(control, placeholderPath);
		if (placeholerEle == null) {
			placeholerEle = this.createWordElement("placeholder", control.getOwnerDocument());
			XdmElement elDocPart = this.createWordElement("docPart", control.getOwnerDocument());
			elDocPart.setAttribute(WordDocument.val, placeholder);
			placeholerEle.appendChild(elDocPart);
			sdtPrEle.appendChild(placeholerEle);
		} else {
			XdmElement elDocPart = XdmHelper.element(placeholerEle, "docPart");
			if (elDocPart == null) {
				elDocPart = this.createWordElement("docPart", control.getOwnerDocument());
				elDocPart.setAttribute(WordDocument.val, placeholder);
				placeholerEle.appendChild(elDocPart);
			} else {
				elDocPart.setAttribute(WordDocument.val, placeholder);
			}
		}

		XdmElement sdtContentEle = XdmHelper.element(control, "sdtContent");
		// A missing sdtContent gets one run that holds the placeholder text.
		if (sdtContentEle == null) {
			sdtContentEle = this.createWordElement("sdtContent", control.getOwnerDocument());
			control.appendChild(sdtContentEle);

			XdmElement run = this.createWordElement("r", control.getOwnerDocument());
			XdmElement t = this.createWordElement("t", control.getOwnerDocument());
			t.addText(ph.getInnerText());
			run.appendChild(t);
			sdtContentEle.appendChild(run);
		}

		XdmElement showingPlcHdr = null;
		try {
			// Placeholder text is written only into an empty control, so existing content is kept.
			if (StringUtils.isEmpty(control.getStringValue())) {
				control.setText(ph.getInnerText());
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The builder is cached and rebuilt only when a different non-null mapping is passed. A null
	 * mapping reuses the cached builder. buildNew chooses this builder's template over the
	 * report's template.
	 */
	@Override
	public ContextBuilder getContextBuilder(DocumentMapping workBookMapping) {
		if (contextBuilder == null) {
			if (buildNew) {
				contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping, template);
				contextBuilder.setBuildNew(true);
			} else {
				contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping,
						this.wordReport.getTemplate());
			}
			this.applyContextNaming(contextBuilder);
		} else {
			if (workBookMapping != null && !workBookMapping.equals(contextBuilder.getWorkBookMapping())) {
				if (buildNew) {
					contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping, template);
					contextBuilder.setBuildNew(true);
				} else {
					contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping,
							this.wordReport.getTemplate());
					contextBuilder.setBuildNew(false);
				}

				this.applyContextNaming(contextBuilder);
			}
		}
		return contextBuilder;
	}

	/**
	 * The context id naming comes from the xbrl section, key context_id_naming, of TEMPLATE.INI.
	 * It is applied only when the setting is present and not empty.
	 */
	private void applyContextNaming(ContextBuilder cb) {
		if (attributes != null && attributes.get("TEMPLATE.INI") != null) {
			Object ini = attributes.get("TEMPLATE.INI");
			if (ini instanceof IniReader) {
				String value = ((IniReader) ini).getValue("xbrl", "context_id_naming");
				if (!StringUtils.isEmpty(value)) {
					contextBuilder.setContextNaming(ContextNaming.parse(value));
				}
			}
		}
	}

	/**
	 * An exact name lookup is tried first. After that, the name is resolved through the mapping,
	 * and an empty namespace is filled from the taxonomy by the prefix.
	 */
	private XbrlConcept findConcept(DocumentMapping mapping, String name) {
		String prefix = null;
		String namespace = null;
		String localName = null;
		// 直接按名称获取
		XbrlConcept concept = this.taxonomySet.getConcept(name);
		if (concept != null)
			return concept;

		XQName qname = mapping.tryNamespaceURI(name);
		if (qname != null) {
			prefix = qname.getPrefix();
			localName = qname.getLocalPart();
			namespace = qname.getNamespaceURI();
		}
		// 现在还是空的，需要特殊处理
		if (StringUtils.isEmpty(namespace)) {
			if (!StringUtils.isEmpty(prefix)) {
				namespace = this.taxonomySet.getNamespaceOfPrefix(prefix);
			}
		}
		QName conceptQName = this.instance.getOwnerDocument().createQName(namespace, localName);
		return this.taxonomySet.getConcept(conceptQName);
	}

	private Fact resolveFact(IWordControl cell, MapItemType mapItem, DocumentMapping document, XdmElement bindingElement) {
		return buildFact(cell, mapItem, document, bindingElement, false, 0, 0, 0);
	}

	private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<>();

	private List<ContentControlBag> contentControlBags = new ArrayList<>();

	private boolean disabled;

	private boolean baseScaleFlag;

	private boolean clearOnEmpty;

	private Fact buildFact(IWordControl control, MapItemType mapItem,
			DocumentMapping mapping, XdmElement dataRoot, boolean isTuple,
			int tupleIndex, int rowIndex, int cellIndex) {
		if (control == null) {
			return null;
		}
		ContentControlBag bag = null;
		// CustomCheckbox 和 ConfirmCheckbox 类型的控件 登记到 bagsByMapping
		switch (mapItem.getControlType()) {
		// Registered by mapping item, so a later control for the same item replaces the earlier
		// bag.
		case CustomCheckbox:
			bag = new ContentControlBag();
			bag.setMapping(mapItem);
			bag.setContentControl(control);
			bagsByMapping.put(mapItem, bag);
			break;
		case ConfirmCheckbox:
			bag = new ContentControlBag();
			bag.setMapping(mapItem);
			bag.setContentControl(control);
			bagsByMapping.put(mapItem, bag);
			break;
		default:
			break;
		}
		// 构建 单选复选列表
		if (!StringUtils.isEmpty(mapItem.getApplicableCtrl())) {
			// Controls with an applicable-control setting are collected even when they are not of
			// a registered type.
			if (bag == null) {
				bag = new ContentControlBag();
				bag.setMapping(mapItem);
				bag.setContentControl(control);
			}
			contentControlBags.add(bag);
		}
		if ((mapItem.getChildren() != null) && (mapItem.getChildren().size() > 0)) {
			if (mapItem.getChildren() != null) {
				for (IMapInfo child : mapItem.getChildren()) {
					String name = child.getName();
					WdContentControl childControl = null;
					try {
						IContentControl iControl = wordDocument2.getContentControl(name, "");
						childControl  = (WdContentControl)((iControl instanceof  WdContentControl) ? iControl :null);
					} catch (RuntimeException ex) {
						logger.error(name);
						logger.error(ex.getMessage());
					}
					if (childControl != null) {
						switch (child.getMapType()) {
						case Item:
						case Measure:
						case Multiple: {
							MapItemType item = (MapItemType)((child instanceof MapItemType) ? child :null);
							if (item != null) {
								IWordControl ctrl_temp = (IWordControl) childControl;
								resolveFact(ctrl_temp, item, mapping, dataRoot);
							}
							break;
						}
						default:
							logger.error(String.format("mapItem:%1$s child:%2$s type is %3$s",
									mapItem.getName(), child.getName(), child.getMapType()));
						}
					}
				}
				// Items with children only resolve each child control. The parent itself is never
				// filled from a fact.
				return null;
			} else {
				return null;
			}
		} else if (!StringUtils.isEmpty(mapItem.getConcept())) {
			XbrlConcept concept = this.findConcept(mapping, mapItem.getConcept());
			if (concept == null) {
				logger.warn("Concept not found: " + mapItem.getConcept());
				return null;
			}
			// 预设的参数值
            String value1 = null;
            
			String keyCode = mapItem.getKeyCode(KeyActionType.SetValue);
			if (!StringUtils.isEmpty(keyCode)) {
				value1 = this.wordReport.getReportSetting().getParameterAsString(keyCode);
				// An empty parameter is treated as absent, so it cannot stand in for data below.
				if (value1 != null && value1.length() == 0) {
					value1 = null;
				}
			}
			QName qName = concept.getQName();

			String originalValue = getControlText(control, concept);
			WdPlaceholderText tempText = control.getPlaceholderText();
			String placeHolder = tempText == null ? null : tempText.getValue();
			// Text counts as existing only when non-blank and different from the placeholder.
			// allowBlank defaults to true, so existing text is normally overwritten.
			if (!originalValue.trim().isEmpty() && !originalValue.trim().equals(placeHolder)) {
				// 已经包含文本
				if (!allowBlank) {
					control.setBlank(false);
					return null;
				}
			}
			// 从instance 获取所有数据
			List<Fact> facts = factsByName.get(concept.getQName());
			if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = this.instance.getOwnerDTS().getConcept(mapItem.getParentConcept());
				if (parentConcept != null) {
					if (dataRoot == this.instance) {
						List<Fact> parents_ = factsByName.get(parentConcept.getQName());
						if (parents_ != null && parents_.size() > 0) {
							dataRoot = parents_.get(0);
							// Only the first parent tuple is used. More than one without a virtual
							// tuple is logged as a mapping error.
							if ((parents_.size() > 1) && (mapItem.lookupVirtualTuple(mapItem.getParentConcept()) == null)) {
								logger.error("m:item config @parentConcept = " + parentConcept.getPrefixedName() +
										"  " + parents_.size() + " " + mapItem.getName() + mapItem.toString());
							}
						}
					} else if (dataRoot instanceof Fact && !dataRoot.getNodeName().equals(parentConcept.getQName())) {
						List<Fact> tuples = ((Fact) dataRoot).getFacts(parentConcept.getQName());
						if (tuples != null && tuples.size() > 0)
							dataRoot = tuples.get(0);
					}
				}
			}
			// Under a tuple, the facts come from that tuple's children rather than from the
			// instance-wide cache.
			if (dataRoot instanceof Fact) {
				facts = ((Fact) dataRoot).getFacts(concept.getQName());
			}
			boolean targetConcept = isTargetConcept(concept);
			// Nothing to fill: no fact, no preset parameter and not a target concept. The cell is
			// only converted.
			if ((facts == null || facts.isEmpty()) && value1 == null && !targetConcept) {
				handleCellConversion(control, mapItem);
				return null;
			}
			// 检查行依赖的行组
			if (!StringUtils.isEmpty(mapItem.getRowGroupTuple())) {
				XbrlConcept ownerGroupConcept = this.findConcept(mapping, mapItem.getRowGroupTuple());
				if (ownerGroupConcept != null) {
					WdRow ownerRow = control.getOwnerRow();
					if (ownerRow != null) {
						// 实时获取行上面的数据
						XdmElement ownerTuple = ownerRow.getTuple(ownerGroupConcept.getQName());
						if (ownerTuple == null) {
							// 缓存中查找
							List<Fact> tuples = factsByName.get(ownerGroupConcept.getQName());
							if (tuples != null && tuples.size() > 0) {
								ownerTuple = tuples.get(0);
							}
						}
						if (ownerTuple != null) {
							dataRoot = ownerTuple;
						}
					}
				}
			}
			Context context = null;
			Object ignoreGroupTuple_ = null;
			Object existsFactToFill_ = null;
			ContextBuilder contextBuilder_ = getContextBuilder(mapping);
			String ctxId = null;
			try {
                ctxId = contextBuilder_.build(concept, ((mapItem instanceof MapItemType) ? mapItem : null));
			} catch (RuntimeException ex) {
				LogWatch.error(ex);
				return null;
			}
			if (!StringUtils.isEmpty(ctxId)) {
				context = contextBuilder_.getContext(ctxId);
			} else {
				// An empty context id clears the cell here, whereas fillFromExistingFacts clears
				// it only when clearOnEmpty is set.
				handleEmptyCell(control);
				return null;
			}
			// 查找对应 上下文的项目 因为值可能是元 而文档要求千元之类
			List<Fact> existsFacts = this.findExistingFacts(qName, context, mapItem, dataRoot);
			if (existsFacts == null || existsFacts.size() <= 0) {
				// The preset parameter is used only when no fact matches. Target concepts with no
				// match keep their text.
				if (value1 != null) {
					control.setText(value1);
				} else if (!targetConcept) {
					handleCellConversion(control, mapItem);
				}
			} else {
				if (existsFacts.size() == 1) {
					try {
						if (disabled)
							control.setTargetFact(existsFacts.get(0));
						fillControl(control, mapItem, mapping, existsFacts, concept, bag,
                            existsFacts.get(0).getInnerText());
						// Only a single matching fact is returned. Every other path returns null
						// even when controls were filled.
						return existsFacts.get(0);

					} catch (RuntimeException ex) {
						LogWatch.error(ex);
						return null;
					}
				} else {
					boolean failed = true;
					// 多条数据的情况
					if (concept.isMonetaryItem()) {
						if (disabled)
							control.setTargetFact(existsFacts.get(0));
						fillControl(control, mapItem, mapping, existsFacts, concept, bag,
                            existsFacts.get(0).getInnerText());
						failed = false;
					}
					// 同名控件依次填充后续的数据
					if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
						List tempControls = wordDocument2
								.getContentControlsFromName(mapItem.getName());
						int index = 0;
						for (IWordControl ctrl : (List<IWordControl>) tempControls) {
							index++;
							if (index >= existsFacts.size()) {
								break;
							}
							if (disabled)
								ctrl.setTargetFact(existsFacts.get(index));
							fillControl(ctrl, mapItem, mapping, existsFacts, concept, bag,
                                existsFacts.get(index).getInnerText());
						}
						failed = false;
					}
					// Neither rule applied, so nothing is filled and the facts are only logged.
					if (failed) {
						LoggingService.debug("WordBuilder: " + mapItem.toString() +
                            ", found items:" + existsFacts.size());
						for (Fact item : existsFacts) {
							LoggingService.debug("fact: " + item);
						}
					}
				}
			}
		} else {// 没有concept注册的控件 检查是否需要使用参数替换
			String keyCode = mapItem.getKeyCode(KeyActionType.SetValue);
			if (!StringUtils.isEmpty(keyCode)) {
				setControlFromParameter(control, keyCode, KeyActionType.SetValue);
			}
		}
		return null;
	}

	private void setControlFromParameter(IWordControl control, String keyCode, KeyActionType action) {
		String value = this.wordReport.getReportSetting().getParameterAsString(keyCode);
		if (!StringUtils.isEmpty(value))
			control.setText(value);
	}

	private void fillControl(IWordControl contentControl, MapItemType mapInfo, DocumentMapping mapping,
			List<Fact> existsFacts, XbrlConcept concept, ContentControlBag bag, String value) {
		value = scaleValue(mapInfo, mapping, value);
		// Paragraph length is measured before filling so that the growth can be passed to
		// delSpace. A length of 0 skips that step.
		int p = contentControl.getParaLength();

		String text = value;
		// 去掉单位或者币种
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getPrefix())
				&& value.startsWith(mapInfo.getPrefix())) {
			text = text.substring(mapInfo.getPrefix().length());
		}
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getSuffix())
				&& value.endsWith(mapInfo.getSuffix())) {
			text = GbiccStringUtils.trimEnd(text, mapInfo.getSuffix().toCharArray());
		}
		if (mapInfo.hasKeyAction(KeyActionType.Dummy)) {
			// 加前缀 前面紧挨着的表格满足条件时不加
			String keyCode = mapInfo.getKeyCode(KeyActionType.Dummy);
			// Example: keyCode "prefix=X" with text "12" gives "X12". The prefix is dropped when
			// the element right before the paragraph is a fully filled table. A paragraph at
			// position 0, or one not found, keeps the prefix.
			if (keyCode != null && keyCode.startsWith("prefix=") && StringUtils.isNotBlank(text)) {
				String prefix = keyCode.substring("prefix=".length());
				WordDocument document = this.wordDocument2;
				WdParagraph paragraph = XdmHelper.getParagraph(contentControl.getDom());
				List<TopVisualElement> elements = document.getTopVisualElements();
				int pos = elements.indexOf(paragraph);
				if (paragraph != null && pos > 0) {
					TopVisualElement element = elements.get(pos - 1);
					if (!element.isParagraph()) {
						boolean hasMonetaryTable = isFullyFilled((WdTable) element);
						prefix = hasMonetaryTable ? "" : prefix;
					}
				}
				text = prefix.concat(text);
			}
		}
		setControlValue(contentControl, concept, text, mapInfo, existsFacts);
		if (p != 0) {
			contentControl.delSpace(contentControl.getParaLength() - p);
		}
		if (bag != null) {
			// The bag keeps the scaled value before prefix and suffix removal, plus the first
			// fact.
			bag.setValue(value);
			bag.setFact(existsFacts.get(0));
		}
		// Runs written by setControlValue exist only now, so formatting is copied last.
		copyRunProperties(contentControl);
	}

	/**
	 * 继承Sdt属性
	 * 
	 * @param control
	 */
	private static void copyRunProperties(IWordControl control) {
		// Controls built from HTML keep their own run formatting.
		if ("1".equals(control.getDom().getAttributeValue("from-html")))
			return;

		// 查找父节点的Run级别的属性 WdRun
		List<XdmElement> paragraphs = XdmHelper.getTypedChildren(control.getDom(), WordDocument.p);
		List<XdmElement> runs = new ArrayList<XdmElement>();
		// One paragraph, or reset-first-paragraph, means the runs of the first paragraph are
		// restyled. Otherwise only runs directly under the control are restyled.
		if (paragraphs.size() == 1 || (!paragraphs.isEmpty() && XmlBoolean
				.valueOf(control.getDom().getAttributeValue("reset-first-paragraph")))) {
			// 检查是否有Run
			runs.addAll(XdmHelper.getTypedChildren(paragraphs.get(0), WordDocument.r));
		} else {
			runs.addAll(XdmHelper.getTypedChildren(control.getDom(), WordDocument.r));
		}

		for (XdmElement run : runs) {
			// 只处理带有 rPr 的 Run
			XdmElement rPr = XdmHelper.element(run, "rPr");
			if (rPr == null) {
				continue;
			}
			// Run的属性来自于父控件
			XdmElement parent = run.getParent();
			// Only the nearest enclosing sdt is used, even if it has no run properties.
			while (parent != null && parent.isElement()) {
				if (WordDocument.sdt.equals(parent.getNodeName())) {
					XdmElement srcRPr = XdmHelper.element(parent, propertyNames);
					if (srcRPr != null) {
						rPr.removeAll();
						List<XdmElement> childs = new ArrayList<XdmElement>();
						// Children are copied to a list before importing, so appending to rPr
						// cannot affect the iteration. A failed import is printed and that child
						// is skipped.
						childs.addAll(Arrays.asList(srcRPr.elements()));
						for (XdmElement child : childs) {
							try {
								XdmNode srcNode = rPr.getOwnerDocument().importNode(child, true);
								rPr.appendChild(srcNode instanceof XdmElement ? ((XdmElement) srcNode) : null);
							} catch (DataModelException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}
	}

	/**
	 * Puts back the sign of the raw value if the converted string lost it. Plus wins over minus,
	 * and an existing sign is never doubled. Example: raw "+1200" scaled to "1.2" becomes "+1.2".
	 */
	private String applySign(String value, boolean hasPlus, boolean hasMinus) {
		if (hasPlus) {
			if (!value.startsWith("+"))
				value = "+" + value;
		} else {
			if (hasMinus) {
				if (!value.startsWith("-"))
					value = "-" + value;
			}
		}
		return value;
	}

	private static final String[] propertyNames = new String[] { "sdtPr", "rPr" };

	/**
	 * 按照映射信息配置 转换值
	 * 
	 * @param mapInfo
	 * @param mapping
	 * @param value
	 * @return
	 */
	private String scaleValue(MapItemType mapInfo, DocumentMapping mapping, String value) {
		boolean hasPlus = false;// 前面有加号
		boolean hasMinus = false;// 前面有减号
		if (value != null && value.length() > 0) {
			char first = value.charAt(0);
			hasPlus = (first == '+');
			hasMinus = (first == '-');
			if (hasPlus || hasMinus) {
				int signOffset = 2;
			}
		}

		if (!StringUtils.isEmpty(mapInfo.getMulRef())) {
			// 找到对应的乘数配置
			Object group_ = null;
			IMapInfo dataMapping = mapping.tryGetMapping(mapInfo.getMulRef());
			if (dataMapping == null) {
				LogWatch.error(mapInfo.getMulRef() + " mulRef not found. return.");
				value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
			} else if (dataMapping instanceof MapMultiple) {
				MapMultiple multiple = (MapMultiple) dataMapping;
				if (multiple.isValid()) {
					BigDecimal mul = BigDecimal.valueOf(multiple.getMultiple().doubleValue());
					try {
						if (mul == null) {
							logError(mapInfo.getMulRef() + " mulRef missing value.");
						} else {
							// BigDecimal.equals also compares scale, and valueOf(double) gives 0
							// as "0.0", so both zero spellings are checked. A multiple of -1 or 0
							// leaves the value unscaled, skipping the base-scale step too.
							if (mul.equals(BigDecimalConstants.MinusOne) || mul.equals(BigDecimalConstants.valueOf("0")) ||
									mul.equals(BigDecimalConstants.valueOf("0.0"))) {
							} else {
								BigDecimal decVal = Decimal.parse(value);
								if (decVal != null) {
									// divide without a MathContext throws ArithmeticException when
									// the quotient does not terminate (10 / 3). The catch below
									// then keeps the unscaled value with its sign. Example:
									// 1500000 / 10000 gives "150".
									decVal = decVal.divide(mul);
									value = decVal.toPlainString();
									value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
								}
							}
						}
					} catch(RuntimeException ex){
						LogWatch.error(mapInfo.getMulRef() + " mulRef * baseValue error. return. ");
						LogWatch.error(ex.getMessage());
						value = applySign(value, hasPlus, hasMinus);
					}
				} else {
					logDebug(mapInfo.getMulRef() + " mulRef is not valid. return.");
					value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
				}
			} else if (dataMapping instanceof MapItemType) {
				BigDecimal mul = getScale((MapItemType) dataMapping, this.instance);
				BigDecimal number = new BigDecimal(0);
				boolean success = false;
				try {
					number = new BigDecimal(value);
					success=true;
				} catch (Exception ex) {
				}
				// Non-numeric values are left as they are. A null or zero scale skips the
				// division.
				if (success) {
					if (mul != null && BigDecimal.valueOf(0L).compareTo(mul) != 0) {
						number = number.divide(mul);
					}
					value = mapInfo.applyBaseScaleXbrl2View(number.toString(), template2, baseScaleFlag);
				}
				value = applySign(value, hasPlus, hasMinus);
			} else {
				logDebug(mapInfo.getMulRef() + " mulRef is not a multiple Node. return.");
				// A mulRef of any other mapping type yields null, so the control receives null
				// text.
				return null;
			}
		} else {
			String baseScale = mapInfo.getBaseScaleAsDecimal();
			// A base scale of "1" means the value is shown as stored.
			if ("1".equals(baseScale)) {

			} else {
				value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
			}
		}
		// Paths that already applied the sign are unaffected, because the sign is only added when
		// missing.
		value = applySign(value, hasPlus, hasMinus);
		return value;
	}

	/**
	 * 在 dataRoot 下查找与上下文匹配的 fact
	 * 
	 * @param conceptName
	 * @param context
	 * @param mapInfo
	 * @param dataRoot
	 * @return
	 */
	private List<Fact> findExistingFacts(QName conceptName, Context context, MapItemType mapInfo,
			XdmElement dataRoot) {
		// Returns null, never an empty list, when no context or no fact matches.
		if (context == null) {
			return null;
		}

		if (dataRoot == null)
			dataRoot = this.instance;
		String ignoreGroupTuple = StringUtils.isEmpty(mapInfo.getParentConcept()) ? mapInfo.getRowGroupTuple()
				: mapInfo.getParentConcept();
		if (StringUtils.isEmpty(ignoreGroupTuple)) {
			ignoreGroupTuple = mapInfo.getColGroupTuple();
		}
		Object ignoreGroupTupleName = null;
		if (!StringUtils.isEmpty(ignoreGroupTuple)) {
			XbrlConcept tempConcept = findConcept(this.documentMapping2, ignoreGroupTuple);
			if (tempConcept != null) {
				tempConcept.getQName();
			}
		}

		Object existsFactToFill_ = null;
		List<Fact> existsFactToFill = null;
		List<Fact> concepts = null;
		if ((concepts = factsByName.get(conceptName)) == null) {
			concepts = null;
		}
		if (concepts != null && concepts != null && concepts.size() > 0) {
			for (Fact fact : concepts) {
				XdmElement parent = fact.getParent();
				Context factContext = fact.getContext();
				// 检查period是否符合
				try {
					// Parent is compared by identity, so only direct children of dataRoot count.
					// Facts nested deeper in tuples are ignored.
					if (parent == dataRoot) {
						if (fact.getContext() != null && isContextMatch(factContext, context, mapInfo)) {
							// Nil facts are kept only when the item has select options or the fact
							// carries a tag.
							if (!StringUtils.isEmpty(mapInfo.getSelectOptions()) || !fact.isNil() ||
									fact.getTag() != null) {
								if (existsFactToFill == null) {
									existsFactToFill = new ArrayList<Fact>();
								}
								existsFactToFill.add(fact);
							}
						}
					}
				} catch (RuntimeException ex) {
					logger.error(String.format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败", context.getId()));
					logger.error(ex.getMessage());
				}

			}
		}
		return existsFactToFill;
	}

	private boolean isContextMatch(Context c1, Context c2, IMapInfo mapInfo) {
		if (c1 == null || c2 == null) {
			return false;
		}
		boolean ignoreDate = true;
		boolean ok_ = false;
		// Outside import mode contexts always need a full XdtEqual2 match. In import mode the
		// period can be ignored by settings, by this item or by any ancestor mapping.
		if (getIsImportData()) {
			ignoreDate = getIsIgnoreDate();
			if (!ignoreDate) {
				if (mapInfo != null) {
					if (mapInfo.isIgnorePeriod()) {
						ignoreDate = true;
					} else {
						// 向上找
						IMapInfo parent = mapInfo.getParent();
						while (parent != null) {
							if (parent.isIgnorePeriod()) {
								ignoreDate = true;
								break;
							}
							parent = parent.getParent();
						}
					}
				}
			}

			// With the period ignored, only scenario and segment are compared. Both absent counts
			// as equal; one absent counts as unequal.
			if (ignoreDate) {
				boolean scenarioEq = false;
				if (c1.getScenario() == null && c2.getScenario() == null) {
					scenarioEq = true;
				} else {
					if (c1.getScenario() == null) {
						scenarioEq = false;
					} else if (c2.getScenario() == null) {
						scenarioEq = false;
					}
				}
				if (c1.getScenario() != null && c2.getScenario() != null) {
					scenarioEq = c1.getScenario().XdtEqual(c2.getScenario());
				}
				boolean segmenteq = false;
				if (c1.getSegment() == null && c2.getSegment() == null) {
					segmenteq = true;
				} else {
					if (c1.getSegment() == null) {
						segmenteq = false;
					} else if (c2.getSegment() == null) {
						segmenteq = false;
					}
				}
				if (c1.getSegment() != null && c2.getSegment() != null) {
					segmenteq = c1.getSegment().XdtEqual(c2.getSegment());
				}
				ok_ = scenarioEq && segmenteq;
			} else {
				ok_ = c1.XdtEqual2(c2);
			}
		} else {
			ok_ = c1.XdtEqual2(c2);
		}
		return ok_;
	}

	/**
	 * 完全参考单个填充
	 * 
	 * @param content
	 * @param mapInfo
	 * @param mapping
	 * @param dataRoot
	 * @return
	 */
	private boolean fillFromExistingFacts(IWordControl content, MapItemType mapInfo, DocumentMapping mapping,
			XdmElement dataRoot) {
		XbrlConcept concept = null;
		// 拉扩展科目
		if (StringUtils.isEmpty(mapInfo.getConcept())) {
			// Without a concept name, an extension concept is built from the mapping.
			if (mapInfo.getExtendConcept() != null) {
				concept = this.getXbrlExtendBuilder().BuildConcept(mapInfo.getExtendConcept(), mapInfo);
			}
		} else {
			concept = this.findConcept(mapping, mapInfo.getConcept());
		}
		if (concept == null) {
			logger.warn("Concept not found: " + mapInfo.getConcept());
			return false;
		}
		QName conceptName = concept.getQName();
		// 检查控件是否为空
		String contentText = getControlText(content, concept);
		// Unlike buildFact, placeholder text here counts as existing content.
		if (contentText.trim().length() != 0) {
			// 已经包含文本
			if (!allowBlank) {
				content.setBlank(false);
				return false;
			}
		}
		// 从dataRoot 获取所有数据
		List<Fact> facts = ((Fact) dataRoot).getFacts();
		Context context = null;
		if (facts != null && !facts.isEmpty()) {
			Object ignoreGroupTupleConcept = null;
			Object existsFactToFill_ = null;
			// 根据mapInfo的配置检查上下文
			ContextBuilder contextBuilder_ = getContextBuilder(mapping);
			// 基于映射构建 上下文
			String ctxId;
			try {
				ctxId = contextBuilder_.build(concept, mapInfo);
			} catch (RuntimeException ex) {
				LogWatch.error(ex);
				return false;
			}
			if (!StringUtils.isEmpty(ctxId)) {
				context = contextBuilder_.getContext(ctxId);
			} else {
				if (clearOnEmpty) {
					handleEmptyCell(content);
				}
				return false;
			}
			Object existsFacts = null;
			// 查找对应 上下文的项目 因为值可能是元 而文档要求千元之类
			List<Fact> existsFacts_ = filterFacts(facts, conceptName, context, mapInfo);
			if (existsFacts_ != null && existsFacts_.size() > 0) {
				if (existsFacts_.size() == 1) {
					try {
						// 提取value
						String value = scaleValue(mapInfo, mapping, existsFacts_.get(0).getInnerText());
						String text = value;
						// 去掉单位或者币种
						if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getPrefix())
								&& value.startsWith(mapInfo.getPrefix())) {
							// replace strips every occurrence of the prefix and suffix, not only
							// the leading or trailing one as in fillControl. A prefix "$" turns
							// "$1$2" into "12".
							text = text.replace(mapInfo.getPrefix(), "");
						}
						if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getSuffix())
								&& value.endsWith(mapInfo.getSuffix())) {
							text = text.replace(mapInfo.getSuffix(), "");
						}
						setControlValue(content, concept, text, mapInfo, existsFacts_);
						clearTextStyle(content, mapInfo);
						// True only when exactly one fact matched and was written.
						return true;
					} catch (RuntimeException ex) {
						LogWatch.error(ex);
						return false;
					}
				} else {
					// 多条数据的情况
					if (concept.isMonetaryItem()) {
						// Several monetary facts leave the control empty instead of picking one.
						setControlValue(content, concept, "", mapInfo, existsFacts_);
						copyRunProperties(content);
					}
					LoggingService.debug("WordBuilder: " + mapInfo + ", found items:" + existsFacts_.size());
					for (Fact item : existsFacts_) {
						logger.error("fact: " + item);
					}
					return false;
				}
			} else {
				// No matching fact clears the cell whatever clearOnEmpty says.
				handleEmptyCell(content);
			}
		} else {
			if (clearOnEmpty) {
				handleEmptyCell(content);
			}
			return false;
		}
		return false;
	}

	/*
	 * 生成文档
	 */
  /**
   * Element path from the document root down to its body, passed to XdmHelper.Element.
   */
  private static final String[] bodyPath = new String[]{"document", "body"};
  private boolean isImportData;
  private boolean ignoreDate;
  private boolean dirty;
  private boolean buildingSummary = false;
  private HtmlToWordConvertor htmlConvertor;
  /**
   * Defaults to true.
   */
  private boolean savePackageAfterBuilder = true;
  private DocumentMapping normalMapping;


  /**
   * Returns null, not an empty list, when the input is null or empty or when no fact passes, so
   * callers must check for null. A fact is kept only if its concept has the given QName, it has a
   * context that matches under mapInfo, and it is not nil.
   */
  private List<Fact> filterFacts(List<Fact> list, QName qname, Context context, IMapInfo mapInfo) {
    List<Fact> results = null;
    if (list == null || list.size() <= 0) {
      return results;
    }
    for (Fact fact : list) {
      if (fact.getConcept() == null || !qname.equals(fact.getConcept().getQName())) {
        continue;
      }
      Context sourceCon = fact.getContext();
      if (sourceCon == null) {
        continue;
      }
      if (!isContextMatch(sourceCon, context, mapInfo)) {
        continue;
      }
      if (fact.isNil()) {
        continue;
      }
      if (results == null) {
        results = new ArrayList<Fact>();
      }
      results.add(fact);
    }

    return results;
  }

  /**
   * 生成事实,部分表格重构时使用 向文档填充多项中的数据
   *
   * @param fullFile 完整主文件
   * @param fullPath 部分表文件
   * @param tuples   多项数据
   */
  public final void BuildTuples(DocumentFile fullFile, String fullPath,
                                List<MapTuple> tuples) {
    try {
      DocumentFile tupleFile = new DocumentFile(fullPath);
      try {
        // buildNew stays true only while this build runs. buildSectionItems reads it to keep text
        // items with no fact in the row count and to leave region and section controls in place.
        // The finally block resets it even when validation fails.
        buildNew = true;
        tupleFile.setDocument(WordDocument.create(fullPath));
        tupleFile.setTemplate(fullFile.getTemplate());
        tupleFile.setMapping(fullFile.getMapping());
        tupleFile.setTaxonomySet(fullFile.getTaxonomySet());
        tupleFile.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
        buildTupleFacts(tupleFile, tuples);

      } catch (ValidateException ex) {
        ex.printStackTrace();
      } finally {
        buildNew = false;
        // The document reference is dropped whether or not the build succeeded.
        if (null != tupleFile.getDocument()) {
          tupleFile.setDocument(null);
        }
      }

    } finally {
      if (htmlConvertor != null) {
        htmlConvertor = null;
        htmlConvertor = null;
      }
    }
  }

  /**
   * 生成事实,部分表格重构时使用
   *
   * @param referenceFullFile 完整主文档
   * @param fullPath          部分表文件路径
   * @param sectionName       部分表名称
   */
  public final void BuildPart(DocumentFile referenceFullFile, String fullPath,
                              String sectionName) throws IOException {
    try {
      DocumentFile tupleFile = new DocumentFile(fullPath);
      try {
        buildNew = true;
        tupleFile.setDocument(WordDocument.create(fullPath));
        tupleFile.setTemplate(referenceFullFile.getTemplate());
        tupleFile.setMapping(referenceFullFile.getMapping());
        tupleFile.setTaxonomySet(referenceFullFile.getTaxonomySet());
        tupleFile.getMapping().setTaxonomySet(referenceFullFile.getTaxonomySet());
        referenceFullFile.getDocument();
        buildSection(referenceFullFile, tupleFile, sectionName);

      } catch (ValidateException ex) {
        ex.printStackTrace();
      } finally {
        buildNew = false;
        if (null != tupleFile.getDocument()) {
          tupleFile.setDocument(null);
        }
      }

    } finally {
      if (htmlConvertor != null) {
        htmlConvertor = null;
        htmlConvertor = null;
      }

      // This closes the builder's own wordDocument field, not the part document. It runs even if
      // building the section threw.
      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  private void buildSection(DocumentFile documentFile, DocumentFile tupleFile, String sectionName) throws IOException {
    // documentFile is assigned before the null checks, so it points at tupleFile even when this
    // method returns early.
    this.documentFile = tupleFile;
    if (tupleFile.getDocument() == null) {
      return;
    }

    WordDocument wordDoc = tupleFile.getDocument();
    DocumentMapping dm = tupleFile.getMapping();
    if (dm == null) {
      return;
    }

    this.documentMapping2 = dm;
    this.wordDocument2 = wordDoc;
    // Contexts and standard units are built before the section lookup, so they are built even when
    // the section name has no mapping.
    buildContexts(dm);
    createStdUnits();

    IMapInfo sectionItem = documentMapping2.tryGetMapping(sectionName);
    // A name with no mapping returns without logging or saving. A mapping of another type is
    // logged. Only a found section causes the package to be saved back to its own base URI.
    if (sectionItem != null) {
      MapSection mapSection = (MapSection) ((sectionItem instanceof MapSection) ? sectionItem : null);
      if (mapSection == null) {
        logger.error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", sectionName));
        return;
      }

      XdmElement bodyElement = XdmHelper.Element(wordDoc, bodyPath);
      int childrenNums = buildSectionItems(bodyElement, mapSection, dm);
      wordDoc.savePackage(wordDoc.getBaseURI());
    }
  }

  /**
   * 生成事实,连行表xbrl的生成
   */
  private void buildTupleFacts(DocumentFile documentFile, List<MapTuple> tuples) {
    if (documentFile == null || tuples == null) {
      return;
    }
    this.documentFile = documentFile;
    if (documentFile.getDocument() == null) {
      return;
    }

    WordDocument wordDoc = documentFile.getDocument();
    DocumentMapping dm = documentFile.getMapping();
    if (dm == null) {
      return;
    }

    this.documentMapping2 = dm;
    this.wordDocument2 = wordDoc;
    buildContexts(dm);
    createStdUnits();

    for (MapTuple tupleItem : tuples) {
      IMapInfo selectItem = documentMapping2.tryGetMapping(tupleItem.getName());
      if (selectItem != null) {
        MapTuple selectOneItem = (MapTuple) ((selectItem instanceof MapTuple) ? selectItem : null);
        if (selectOneItem == null) {
          logger.error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", tupleItem.getName()));
          // A mapping of the wrong type ends the whole method, so later tuples are skipped and the
          // package is not saved. A name with no mapping, or with no matching content control, is
          // only skipped.
          return;
        }
        int oRows = 0;

        IContentControl cc = wordDocument2.getContentControl(selectOneItem.getName(), "");
        WdContentControl wdcc = (WdContentControl) ((cc instanceof WdContentControl) ? cc : null);
        if (wdcc != null) {
          try {
            oRows = buildTuple(wdcc, selectOneItem, dm, instance);
          } catch (DataModelException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    try {
      // The package is saved once, after all tuples, to the document's own base URI. An
      // IOException here is only printed.
      wordDoc.savePackage(wordDoc.getBaseURI());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  @Deprecated
  private int buildSectionItems(XdmElement sectionElement,
                                MapSection mapSection, DocumentMapping dm) {
    // rows starts at the child count and is adjusted per child. It loses one for a child with
    // neither a control nor a tuple mapping. It loses one for every Measure or Multiple item, and
    // one for an item with no resolved fact unless buildNew is set. A tuple removes its
    // placeholder and adds the rows it generates. Example: a Text item with a fact, a Multiple
    // item with a fact, and a Tuple that adds 2 rows give 3 - 1 - 1 + 2 = 3.
    int rows = mapSection.getChildren().size();
    int countMapSection = mapSection.getChildren().size();
    for (int i = 0; i < countMapSection; i++) {
      IMapInfo mapInfo = mapSection.getChildren().get(i);
      String ccName = mapInfo.getName();
      WdContentControl cc = null;
      try {
        IContentControl foundControl = wordDocument2.getContentControl(ccName, "");
        cc = (WdContentControl) ((foundControl instanceof WdContentControl) ? foundControl : null);
      } catch (RuntimeException ex) {
        logger.error(ccName);
        logger.error(ex.getMessage());
      }

      // A tuple without a control is still built, with a null previous control, so its generated
      // rows still count.
      if (cc == null) {
        MapTuple tuple = (MapTuple) ((mapInfo instanceof MapTuple) ? mapInfo : null);
        if (null != tuple) {
          try {
            rows += buildTuple(null, tuple, dm, this.instance);
          } catch (DataModelException ex) {
            ex.printStackTrace();
          }
        } else {
          --rows;
        }
        continue;
      }

      switch (mapInfo.getMapType()) {
        case Measure:
        case Item:
        case Multiple:
          MapItemType mapItem = (MapItemType) ((mapInfo instanceof MapItemType) ? mapInfo : null);
          if (mapItem != null) {
            IWordControl textControl = (IWordControl) cc;
            Object obj = resolveFact(textControl, mapItem, dm,
                (XdmElement) instance);
            if (obj == null) {
              if (!buildNew) {
                --rows;
              }
            }
            if ((mapItem instanceof MapMultiple)
                || (mapItem instanceof MapMeasure)) {
              --rows;
            }
          }
          break;
        case Loop:
          ForEach fe = (ForEach) ((mapInfo instanceof ForEach) ? mapInfo : null);
          if (fe != null) {
            buildForEach((IWordControl) cc, fe, dm, (XdmElement) instance);
          }
          break;
        case Tuple:
          MapTuple tuple = (MapTuple) ((mapInfo instanceof MapTuple) ? mapInfo : null);
          if (null != tuple) {
            --rows;
            try {
              int oRows = buildTuple(cc, tuple, dm, this.instance);
              rows += oRows;
            } catch (DataModelException ex) {
              ex.printStackTrace();
            }
          }
          break;
        case Region:
          MapRegion mapRegion = (MapRegion) ((mapInfo instanceof MapRegion) ? mapInfo : null);
          int oRowsx = buildRegion((IWordControl) cc, mapRegion, dm,
              (XdmElement) instance);
          // Outside buildNew, the control is removed for NoConvert or replaced by the defined text
          // for ConvertDefinedText, in both cases only when canConvertContent allows it. Any other
          // rule leaves the control in place.
          if ((mapRegion != null) && !buildNew) {
            if (mapRegion.getConvertSummaryRule() == ConvertType.NoConvert) {
              if (isFullyFilled(cc.getDom())) {
                wordDocument2.removeContentInDocument(cc);
              }
            } else if (mapRegion.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
              if (isFullyFilled(cc.getDom())) {
                wordDocument2.replaceContentInDocument(cc, mapRegion);
              }
            }
          }
          rows += oRowsx;
          break;
        case Section:
          MapSection ms = (MapSection) ((mapInfo instanceof MapSection) ? mapInfo : null);
          int oRowsxx = fillSection(cc, ms, dm, instance);
          if ((ms != null) && !buildNew) {
            if (ms.getConvertSummaryRule() == ConvertType.NoConvert) {
              if (isFullyFilled(cc.getDom())) {
                wordDocument2.removeContentInDocument(cc);
              }
            } else if (ms.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
              if (isFullyFilled(cc.getDom())) {
                wordDocument2.replaceContentInDocument(cc, ms);
              }
            }
          }
          rows += oRowsxx;
          break;
      }
    }
    // Only virtual tuples extending Down are built here, after all children. Any Throwable from
    // one is logged and the loop continues with the next.
    if (sectionElement != null) {
      //Build table virtual tuple row
      if ((mapSection != null) && (mapSection.getTupleRef().size() > 0)) {
        for (VirtualTuple virtualTuple : mapSection.getTupleRef()) {
          if (virtualTuple.getOrientation() == ExtendDirection.Down) {
            try {
              this.buildVirtualTuple(sectionElement, virtualTuple, dm,
                  (XdmElement) instance);
            } catch (Throwable e) {
              logger.error("build table virtual tuple row", e);
            }
          }
        }
      }
    }

    return rows;
  }

  /**
   * 连行表的生成逻辑
   *
   * @param previous     前一个控件
   * @param tuple        连行表单项
   * @param dm           完整映射集对象
   * @param Context      数据上下文对象
   * @return             始终返回0
   * @throws DataModelException
   */
  private int buildTupleRows(IWordControl previous, MapTuple tuple, DocumentMapping dm, XdmElement Context) throws DataModelException {
    if (tuple == null || StringUtils.isEmpty(tuple.getConcept()) || dm == null) {
      LoggingService.debug(new StringBuilder("tuple映射为空：").append(tuple).toString());
      return 0;
    }

    // Only start rows are expanded here. Detail rows are filled from the sibling facts that follow
    // each start fact.
    if (!(tuple.getGroupRowType() == GroupRowType.StartRowFix || tuple.getGroupRowType() == GroupRowType.StartRowMore)) {
      return 0;
    }

    XbrlConcept conceptName = findConcept(dm, tuple.getConcept());
    if (null == conceptName || !conceptName.isTuple()) {
      return 0;
    }

    List<Fact> facts = null;
    QName qName = conceptName.getQName();
    // With no context or an instance context, every fact of the concept in the instance is used.
    // With a fact context, only its child facts with that QName are used.
    if (null == Context || Context instanceof XbrlInstance) {
      facts = null;
      List<Fact> findMatchItem = factsByName.get(qName);
      facts = findMatchItem;
    }
    else if (Context instanceof Fact) {
      facts = ((Fact) Context).getFacts(qName);
    }

    if (facts == null || facts.isEmpty()) {
      return 0;
    }

    String tagStart = tuple.getName();
    List<IContentControl> previousControls = findContentControls(previous.getParent(), tagStart);
    if (previousControls.isEmpty()) {
      logger.error(String
          .format("WordBuilder.BuildRowGroup：未能找到名称为：%1$s的元素", tuple.getName()));
      return 0;
    }

    WdContentControl wpRow = null;
    int index = -1;
    XdmElement prevElement = null;
    // Facts fill the existing row controls in order. Once those run out, the last existing row is
    // deep-copied, inserted after the previously placed row, and cleared of ids and content.
    // Example: 2 existing rows and 4 facts give rows 3 and 4 as copies of row 2, placed after row
    // 2 and then after row 3.
    for (int m = 0; m < facts.size(); m++) {
      Fact fact = facts.get(m);
      ++index;
      wpRow = (previousControls.size() > index ? (WdContentControl) previousControls
          .get(index) : null);
      if (wpRow == null) {
        if (prevElement == null) {
          prevElement = (XdmElement) previousControls.get(previousControls
              .size() - 1);
        }
        XdmNode newChild = prevElement
            .getOwnerDocument().importNode(
                (Node) previousControls.get(previousControls.size() - 1),
                true);
        wpRow = (WdContentControl) ((newChild instanceof WdContentControl) ? newChild
            : null);
        prevElement.getParent().insertAfter(wpRow, prevElement);
        prevElement = wpRow;
        if (wpRow != null) {
          wpRow.clearContentControlsIdAndContent(dm);
        }

      }
      if (wpRow == null) {
        logger.error(String
            .format("Tuple XdmElement is null, id:%1$s tag:%2$s",
                fact.getId(),
                fact.getAttribute(XbrlBuilderBase.gbiccTag)));
        // A row that cannot be created stops the loop, leaving the remaining facts unwritten.
        return 0;
      }

      // Following sibling facts are written into detail rows placed directly after the start row.
      // This applies while their name equals the concept of a detail-row tuple under the same
      // parent mapping.
      Fact nextSibling = (fact
          .getNextSibling() instanceof Fact ? (Fact) fact
          .getNextSibling() : null);
      if (null != nextSibling) {
        IMapInfo curMapItem = tuple.getParent();
        MapTuple nextMapTuple = null;
        for (IMapInfo mi : curMapItem.getChildren()) {
          MapTuple msmi = (MapTuple) ((mi instanceof MapTuple) ? mi
              : null);
          if (msmi != null && msmi.getConcept().equals(nextSibling.getName())
              && (msmi.getGroupRowType() == GroupRowType.DetailRowFix || msmi.getGroupRowType() == GroupRowType.DetailRowMore)) {
            nextMapTuple = msmi;
            break;
          }
        }

        if (nextMapTuple != null) {
          List<IContentControl> subControls = findContentControls(
              previous.getParent(), nextMapTuple.getName());
          if (previousControls.isEmpty()) {
            logger.error(String
                .format("WordBuilder.BuildRowGroup：未能找到名称为：%1$s的元素",
                    nextMapTuple.getName()));
            continue;
          }

          XdmElement firstElement = wpRow;
          for (; null != nextSibling
                  && nextSibling.getName().equals(nextMapTuple.getConcept());
              nextSibling = (nextSibling
                  .getNextSibling() instanceof Fact ? (Fact) nextSibling
                  .getNextSibling() : null)) {

            IContentControl nextControl = (firstElement
                .getNextSibling() instanceof IContentControl ? (IContentControl) firstElement
                .getNextSibling() : null);
            WdContentControl subCC = (WdContentControl) ((nextControl instanceof WdContentControl) ? nextControl
                : null);
            if (subCC != null) {
              // An existing following control is reused only if its tag maps to a tuple with the
              // detail concept. Otherwise the first detail control found is copied in after the
              // current position.
              IMapInfo nextMapInfo = dm.tryGetMapping(subCC.getTag());
              MapTuple mTuple = (MapTuple) ((nextMapInfo instanceof MapTuple) ? nextMapInfo
                  : null);
              if (mTuple != null) {
                if (mTuple.getConcept() != nextMapTuple.getConcept()) {
                  subCC = null;
                }
              } else {
                subCC = null;
              }
            }

            if (subCC == null) {
              XdmNode newChild1 = firstElement
                  .getOwnerDocument().importNode(
                      (Node) subControls.get(0), true);
              subCC = (WdContentControl) ((newChild1 instanceof WdContentControl) ? newChild1
                  : null);
              firstElement.getParent().insertAfter(subCC, firstElement);
              if (subCC != null) {
                subCC.clearContentControlsIdAndContent(dm);
              }
            }

            if (subCC == null) {
              logger.error(String.format("subCC is null"));
              break;
            }

            firstElement = subCC;

            for (IMapInfo info : nextMapTuple.getChildren()) {
              switch (info.getMapType()) {
                case Measure:
                case Item:
                case Multiple:
                  MapItemType mapItem = (MapItemType) ((info instanceof MapItemType) ? info
                      : null);
                  if (mapItem == null) {
                    // A child of item type that is not a MapItemType aborts the whole build with
                    // an exception.
                    throw new IllegalArgumentException("mapItem");
                  }
                  List<? extends IContentControl> allControls = subCC
                      .getContentControls(subCC, mapItem.getName());
                  // 判断是否含主子关系
                  String parentConcept = mapItem
                      .getParentConcept();
                  if (StringUtils.isEmpty(parentConcept)) {
                    if (allControls.size() == 0) {
                      logger.error("Tuple.Item Control missing:"
                          + tuple.getName() + "." + info.getName()
                          + " " + tuple.getConcept() + "/"
                          + mapItem.getConcept());
                      continue;
                    }
                    if (allControls.size() > 1) {
                      logger.error("Tuple.Item Control count > 1:"
                          + tuple.getName() + "." + info.getName()
                          + " " + tuple.getConcept() + "/"
                          + mapItem.getConcept());
                      continue;
                    }
                    if (allControls.size() == 1) {
                      // 处理简单元素节点
                      if (StringUtils.isEmpty(mapItem
                          .getParentConcept())) {
                        fillFromExistingFacts(
                            (IWordControl) allControls
                                .get(0), mapItem, dm,
                            nextSibling);
                      }
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          // Start rows copied later are inserted after the last detail row, which keeps each start
          // row together with its details.
          prevElement = firstElement;
        }
      }

      for (IMapInfo info : tuple.getChildren()) {
        switch (info.getMapType()) {
          case Measure:
          case Item:
          case Multiple:
            MapItemType mapItem = (MapItemType) ((info instanceof MapItemType) ? info
                : null);
            if (mapItem == null) {
              throw new IllegalArgumentException("mapItem");
            }
            List<? extends IContentControl> allControls = wpRow
                .getContentControls(wpRow, mapItem.getName());
            // 判断是否含主子关系
            String parentConcept = mapItem
                .getParentConcept();
            // Only items without a parent concept are filled, and only when exactly one matching
            // control exists inside the row. Zero or several matches are logged and skipped.
            if (StringUtils.isEmpty(parentConcept)) {
              if (allControls.size() == 0) {
                logger.error("Tuple.Item Control missing:"
                    + tuple.getName() + "." + info.getName()
                    + " " + tuple.getConcept() + "/"
                    + mapItem.getConcept());
                continue;
              }
              if (allControls.size() > 1) {
                logger.error("Tuple.Item Control count > 1:"
                    + tuple.getName() + "." + info.getName()
                    + " " + tuple.getConcept() + "/"
                    + mapItem.getConcept());
                continue;
              }
              if (allControls.size() == 1) {
                // 处理简单元素节点
                if (StringUtils.isEmpty(mapItem
                    .getParentConcept())) {
                  fillFromExistingFacts(
                      (IWordControl) allControls.get(0),
                      mapItem, dm, fact);
                }

              }
            }
            break;
          default:
            break;
        }
      }

    }
    return 0;
  }

  /**
   * 是否导入数据
   */
  public final boolean getIsImportData() {
    return this.isImportData;
  }

  public final void setIsImportData(boolean value) {
    this.isImportData = value;
  }

  /**
   * 是否忽略日期
   */
  public final boolean getIsIgnoreDate() {
    return this.ignoreDate;
  }

  public final void setIsIgnoreDate(boolean value) {
    this.ignoreDate = value;
  }

  public final boolean getIsTuple_Mode_add() {
    return this.dirty;
  }

  public final void setIsTuple_Mode_add(boolean value) {
    this.dirty = value;
  }

  /**
   * 填充摘要数据
   *
   * @param fullFile        主生成文档
   * @param summaryFileName 摘要文档
   */
  public final void BuildSummary(DocumentFile fullFile, DocumentFile summaryFileName) {

    DocumentFile doc = summaryFileName;

    try {
      buildingSummary = true;
      // normalMapping is cleared before each build.
      this.normalMapping = null;
      // With no full file, the taxonomy set and template info are not copied, but the summary is
      // still built.
      if (fullFile != null) {
        doc.setTaxonomySet(fullFile.getTaxonomySet());
        doc.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
        copyTemplateInfo(doc.getDocument(), fullFile.getTemplate());
      }

      // The document type must be Summary before Build runs.
      doc.getDocument().getTemplate().setDocType(DocType.Summary);

      Build(fullFile, doc);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      buildingSummary = false;
      if (null != doc.getDocument()) {
        doc.setDocument(null);
      }

      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  /**
   * 填充内部文档数据
   *
   * @param fullFile     主生成文档
   * @param templatePath 内部文档文件路径
   */
  public final void BuildInternal(DocumentFile fullFile, String templatePath)
      throws SQLException {
    DocumentFile doc = new DocumentFile(templatePath);
    try {
      this.normalMapping = null;
      // Unlike BuildPart, the template and mapping come from the internal document itself. Only
      // the taxonomy set and template info are taken from the full file.
      doc.setDocument(WordDocument.create(templatePath));
      doc.setTemplate(doc.getDocument().getTemplate());
      doc.setMapping(doc.getDocument().getMapping());
      doc.setTaxonomySet(fullFile.getTaxonomySet());
      doc.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
      // The document type is set to Internal before template info is copied and Build runs.
      doc.getDocument().getTemplate().setDocType(DocType.Internal);
      copyTemplateInfo(doc.getDocument(), fullFile.getTemplate());
      Build(fullFile, doc);
    } catch (ValidateException ex) {
      ex.printStackTrace();
    } finally {
      if (null != doc.getDocument()) {
        doc.setDocument(null);
      }
      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  private void applyPlaceholderStyle(StylesDocument stylesDoc) {
    if (stylesDoc == null) {
      return;
    }

    // Only styles whose name value is exactly "Placeholder Text" are changed. Missing rPr and
    // color children are created in the WordprocessingML main namespace, and the color is forced
    // to auto, replacing any value the style had.
    for (XdmElement style : XdmHelper.descendants(
        stylesDoc.getDocumentElement(), WordDocument.style)) {
      XdmElement name = style.element(WordDocument.name);
      if (name == null
          || !name.getAttributeValue(WordDocument.val).equals(
          "Placeholder Text")) {
        continue;
      }
      XdmElement rPr = style.element(WordDocument.rPr);
      if (rPr == null) {
        rPr = stylesDoc.createElement("w", "rPr",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        style.appendChild(rPr);
      }

      XdmElement color = XdmHelper.element(rPr, "color");
      if (color == null) {
        color = stylesDoc
            .createElement("w", "color",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        rPr.appendChild(color);
      }
      color.setAttribute(WordDocument.val, "auto");
    }
  }

  public OutputStream getResultStream() {
    return this.outputStream;
  }

  public void setResultStream(OutputStream resultStream) {
    this.outputStream = resultStream;
  }

  public boolean isSavePackageAfterBuilder() {
    return this.savePackageAfterBuilder;
  }

  public void setSavePackageAfterBuilder(boolean value) {
    this.savePackageAfterBuilder = value;
  }

	private boolean fillMissing;
	private Map<BlankParagraphType, Map<WdParagraph, Integer>> blankParagraphCounts;
	private boolean autoSave = true;
	/**
	 * Static, so this flag is shared by every builder in the process.
	 */
	private static boolean deleteEmptyParagraphs = true;
	private Map<String, MapItemType> conceptTypes;
	private boolean deleteAllCharts;
	private final List<String> namedControls = new ArrayList<String>();

	public XbrlBuildListener getListener() {
		return this.buildListener;
	}

	public void setListener(XbrlBuildListener value) {
		this.buildListener = value;
	}

	/**
	 * 检查是否存在带有趋势分析图的映射概念
	 * 
	 * @return
	 */
	private boolean hasChartMapping() {
		Iterator<IMapInfo> iter = getMapping().getAllMapping().values().iterator();
		while (iter.hasNext()) {
			IMapInfo mapInfo = iter.next();
			// Only MapItemType entries can carry charts, and one with any chart info is enough.
			if (mapInfo instanceof MapItemType && ((MapItemType) mapInfo).getChartInfos().length > 0) {
				return true;
			}
		}
		return false;
	}

	/** 初始化报表填充工具 */
	private void initReportBuilder() {
		boolean existsIdata = false;
		File idata = null;
		if (this.documentFile != null) {
			if (documentFile.getDocument() != null) {
				String fullPath = HttpUtility.toLocalPath(documentFile.getDocument().getBaseURI());
				// The optional data file must sit as idata.xml in the same folder as the Word
				// document. It is passed only when it exists.
				idata = new File(new File(fullPath).getParentFile(), "idata.xml");
				if (idata.exists()) {
					existsIdata = true;
				} else {
					idata = null;
				}
			}
		}

		// 检测是否存在有数据的映射,若存在，则启用填充工具
		if (existsIdata || this.template2.getDataSource().hasDataSet() || hasChartMapping()) {
			try {
				this.reportBuilder = new WordReportBuilder(this);
				this.reportBuilder.template = this.template2;
				this.reportBuilder.mapping = this.documentMapping2;
				this.reportBuilder.wordDocument = this.wordDocument2;
				this.reportBuilder.xbrlInstance = this.instance;
				this.reportBuilder.dataFile = idata;
				// reportBuilder is assigned before initialize, so a failed initialize still leaves
				// it set and build closes it. fillMissing stays false in that case, so no summary
				// filling is attempted.
				this.reportBuilder.initialize();
				this.fillMissing = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	public final void Build(DocumentFile xbrl, DocumentFile document) {
		build(xbrl, document);
	}

	/**
	 * 用XBRL文件生成Word文档
	 * 
	 * @param xbrl 实例文件
	 * @param document Word模板
	 */
	public final void build(DocumentFile xbrl, DocumentFile document) {
		try {
			this.loadOutputOptions();
			try {
				ScenarioContext sc1 = null;
				if (this.wordReport != null) {
					sc1 = this.wordReport.getReportSetting().getScenarioContext();
				}
	
				if (sc1 != null) {
					if (this.scenarioContext != null) {
						if (this.scenarioContext.getScenarioItems() != null) {
							// The caller's scenario items are merged into the report setting's
							// context, and that context then replaces this builder's own.
							for (ScenarioItem item : this.scenarioContext.getScenarioItems()) {
								sc1.addScenario(item);
							}
						}
	
						this.scenarioContext = sc1;
					} else {
						this.scenarioContext = sc1;
					}
				}
			} catch (Throwable e) {
				// A scenario merge failure is only printed and the build still proceeds.
				e.printStackTrace();
			}
			processDocument(xbrl, document);
		
		} finally {
			// The fill helper is closed even when processDocument throws.
			if (this.reportBuilder != null) {
				this.reportBuilder.close();
			}
		}
	}
	
	/**
	 * 用XBRL文件生成Word文档
	 * @param xbrl
	 * @param document
	 */
	private final void processDocument(DocumentFile xbrl, DocumentFile document) {
		this.documentFile = document;
		// With no document or no mapping, nothing is filled, saved or reported to the listener.
		if (document.getDocument() == null) {
			return;
		}

		WordDocument word = document.getDocument();
		declareOoxmlNamespaces(word);
		DocumentMapping mapping = document.getMapping();
		if (mapping == null) {
			return;
		}

		this.documentMapping2 = mapping;
		this.wordDocument2 = word;
		markEmptyRuns();

		// 缓存模板对象
		this.template2 = this.wordDocument2.getTemplate();
		this.template2.setIsReport(true);

		// 若有需要，则完善映射文件中的轴的相关信息 
		if (this.serverContext != null && mapping.getTaggingType() == TaggingType.Axis) {
			TemplateHelper tHelper = new TemplateHelper(this.serverContext, word);
			tHelper.completeMapping(word.getMapping(), word.getTemplate());
		}

		// 若存在报表设置
		if (this.wordReport != null && wordReport.getReportSetting()!=null) {
			ReportSetting rs = wordReport.getReportSetting();

			// 若日期类参数未指定具体日期(或计算公式等)时，尝试读取其参数值， 
			for (XmtPeriodDate pd : template2.getInstance().getContexts().getPeriodDates()) {
				// Only period dates with no reference date, no calculation method and no XPath
				// take their value from report parameters.
				if (StringUtils.isEmpty(pd.refDate) && pd.calcMethod == XPathDateSpan.Default
						&& StringUtils.isEmpty(pd.calcXPath)) {
					String dateValue = wordReport.getReportSetting().getParameterAsString(pd.name);
					if (!StringUtils.isEmpty(dateValue)) {
						dateValue = DataFixer.fixDateValue(dateValue);
						// Only a 10-character fixed value is applied. Any other length leaves the
						// period date untouched.
						if (dateValue.length() == 10) {
							pd.setValue(dateValue);
						}
					}
				}
			}

			// 若填写了报告截止日期
			if (!StringUtils.isEmpty(rs.getReportEndDate())) {
				this.outputName = rs.getReportEndDate();
				this.fourthKeyText = rs.getReportStartDate();
				this.template2.getInstance().getContexts().reportEndDate = this.outputName;
				this.template2.getInstance().getContexts().reportStartDate = this.fourthKeyText;
			}

			// 若有需要，则改写默认主体标识
			if (!StringUtils.isEmpty(rs.getDefaultIdentifier())) {
				this.defaultIdentifier = rs.getDefaultIdentifier();
				this.template2.getInstance().getContexts().company = this.defaultIdentifier;
			}

			// 若有需要，则改写默认主体方案
			if (!StringUtils.isEmpty(rs.getDefaultScheme())) {
				this.defaultScheme = rs.getDefaultScheme();
				this.template2.getInstance().getContexts().scheme = this.defaultScheme;
			}
		}

		// 重算时点信息
		this.template2.calculateDates();

		// 动态构造模板内容
		buildContexts(mapping);
		createStdUnits();
		if (this.buildListener != null) {
			try {
				this.buildListener.beforeBuild(this);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}

		// 填充报告期
		fillPeriodControls(mapping, word);

		HashMap buckets = new HashMap();
		Map<MapSection, IWordControl> sectionInfos = new HashMap<MapSection, IWordControl>();
		if (this.attachedFiles != null) {
			this.attachedFiles.doReplace(this.wordDocument2, mapping);
		}

		List<IMapInfo> allFailedMapItems = null;
		List<IMapInfo> processMapItems = this.applyScenarios(mapping.getMapItems());
		this.initReportBuilder();
		try {
			this.applyHeaderFooterMappings();
		} catch (Exception err) {
			logger.error("ProcessItemsInHeaderFooter", err);
		}
		
		if (processMapItems != null && processMapItems.size() > 0) {
			int itemSize = processMapItems.size();
			for (int index = 0; index < itemSize; index++) {
				IMapInfo mapInfo = processMapItems.get(index);
				String controlName = mapInfo.getName();
				IWordControl ctrl = null;
				try {
					IContentControl cc = word.getContentControl(controlName, "");
					ctrl = cc instanceof IWordControl ? (IWordControl) cc : null;
					if (this.buildingSummary) {
						if (this.isUnresolvedSection(mapInfo, mapping, ctrl)) {
							// ctrl cannot be null here, because isUnresolvedSection returns false
							// for a null control.
							ctrl.getParent().removeChild(ctrl.getDom());
							ctrl = null;
						}
					} else if (this.buildNew == false && ctrl == null) {
						// A missing control is looked up as an option section only in normal
						// builds, never when building new or summary documents.
						ctrl = replaceOptionSection(mapInfo, mapping, word);
					}
					if (ctrl != null) {
						// Controls get an empty instance path when no XBRL instance is set.
						ctrl.setInstancePath(this.instance != null ? this.instance.getDocumentURI() : "");
					}

				} catch (RuntimeException err) {
					logger.error(controlName, err);
					if (allFailedMapItems == null) {
						allFailedMapItems = new ArrayList<IMapInfo>();
					}
					allFailedMapItems.add(mapInfo);
				}
			
				if (ctrl != null) {
					switch (mapInfo.getMapType()) {
						case Item:
						case Measure:
						case Multiple:
							MapItemType mapItem = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
							if (mapItem != null) {
								Fact fact = resolveFact(ctrl, mapItem, mapping, this.instance);
								// 填充摘要段落
								if (this.fillMissing && fact == null) {
									// 填充趋势分析图
									if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0) {
										this.reportBuilder.buildChart(ctrl, mapItem);
									}

									// 读取主操作模式
									if (mapItem.getKeyAction() == KeyActionType.SetValue3) {
										this.reportBuilder.fillControl(ctrl, mapItem, mapItem, 0);
										// This break leaves the whole switch, not just the if, so
										// processChartInfos is skipped for an item filled through
										// its main SetValue3 action.
										break;
									} else {
										for (DefaultKeyAction action : mapItem.getOtherActions()) {
											// 读取其他的操作模式
											if (action.getKeyAction() == KeyActionType.SetValue3) {
												this.reportBuilder.fillControl(ctrl, mapItem, action, 0);
												// This break only ends the loop over other actions,
												// so processChartInfos still runs after an alternate
												// SetValue3 fill.
												break;
											}
										}
									}
								}

								processChartInfos(ctrl, mapItem, mapping);
							}
							break;
						case Tuple:
							MapTuple mapTuple = mapInfo instanceof MapTuple ? (MapTuple) mapInfo : null;
							if (mapTuple != null) {
								try {
									int count = buildTuple(ctrl, mapTuple, mapping, this.instance);
									// 若无数据，则尝试从摘要报表中填充
									if (this.fillMissing && count == 0) {
										this.reportBuilder.fillTuple(ctrl, mapTuple);
									}
								} catch (DataModelException e) {
									e.printStackTrace();
								}
							}
							break;
						case Loop:
							ForEach mr = mapInfo instanceof ForEach ? (ForEach) mapInfo : null;
							if (mr != null) {
								buildForEach(ctrl, mr, mapping, this.instance);
							}
							break;
						case Section:
							MapSection section = mapInfo instanceof MapSection ? (MapSection) mapInfo : null;
							if (section == null) {
								// continue (not break) goes to the next map item and also skips
								// removeEmptyCells for this entry.
								continue;
							} else if (section.isAnnotation() || section.getUsage() == UsageType.SmartTag) {
								if (ctrl.getParent() != null) {
									ctrl.getParent().removeChild(ctrl.getDom());
								}
								// Annotation and SmartTag sections are dropped from the output,
								// and removeEmptyCells is skipped for them.
								continue;
							} else {
								if (mapSummarySection(document, ctrl, section, buckets)) {
									sectionInfos.put(section, ctrl);
								} else {
									fillSection(ctrl, section, mapping, this.instance);
									if (this.buildNew == false) {
									    // NoConvert removes the placeholder once the control is
									    // fully filled, and ConvertDefinedText replaces it with
									    // the section's defined text.
									    if (section.getConvertSummaryRule() == ConvertType.NoConvert) {
											// 当未改写内容时，若已填写内容，则移除原占位符
											XdmElement domElement = ctrl.getDom();
											if (this.isFullyFilled(domElement)) {
												word.removeContentInDocument(ctrl);
											}
										} else if (section.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
											// 当未改写内容时，若已填写内容，则替换原占位符
											XdmElement domElement = ctrl.getDom();
											if (this.isFullyFilled(domElement)) {
												word.replaceContentInDocument(ctrl, section);
											}
										}
									}
								}
								break;
							}
						case Placeholder:	
							// This case reads from dataInstance, while every other case reads from
							// instance.
							fillChildControls(ctrl, mapInfo, mapping, this.dataInstance);	
							break;
						default:
							break;
					}
				}

			// 移除无需要填写标签的面板
			if (!this.buildNew) {
				this.removeEmptyCells(mapInfo);
			}
			}
		}

		// 应用情景定义
		this.applyScenarios();
		this.cleanUpDocument();
		this.cleanupControls();
		applyPlaceholderStyle(this.wordDocument2.getStylesDocument());

		this.processListParagraphs();
		try {
			if (this.autoSave) {
				fillReport();
				this.applyBlankParagraphKeys();
				// With word_keep_content_control set, controls stay in the output. Otherwise
				// controls and custom parts are stripped before saving.
				if(this.buildOptions!=null && this.buildOptions.getBoolean("word_keep_content_control", false)) {
					this.adjustBlankParagraphs(1);
					this.wordDocument2.removeShowingPlcHdr4Wps(null);
				} else {
					this.wordDocument2.removeControlsOnly();
					this.adjustBlankParagraphs(0);
					try {
						this.wordDocument2.removeCustomParts();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
				// 保存文件
				if (this.outputStream != null) {
					// Without an output stream the package is written back over its own base URI.
					word.savePackage(this.outputStream);
				} else {
					word.savePackage(word.getBaseURI());
				}
			}
		} catch (IOException err) {
			// A save error is only printed, and afterBuild still runs.
			err.printStackTrace();
		}
		if (this.buildListener != null) {
			try {
				this.buildListener.afterBuild(this);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	private void processChartInfos(IWordControl ctrl, MapItemType mapItem, DocumentMapping mapping) {
		boolean singleFact = false;
		if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0) {
			// 若存在趋势分析图, 则根据条件尝试移除其趋势分析图
			if (ctrl.isBlank() || (singleFact = isSingleFactPresent(ctrl, mapItem, mapping, this.instance))
					|| this.deleteAllCharts) {
				// ignoreDummy is (blank or deleteAllCharts) and not singleFact. For example, a
				// non-blank control whose single fact is present gives false, while a non-blank
				// control with no single fact and deleteAllCharts set gives true.
				this.removeChartParts(ctrl, mapItem, (ctrl.isBlank() || this.deleteAllCharts) && singleFact == false);
			} else {
				if (this.conceptTypes != null) {
					if (StringUtils.isNotBlank(mapItem.name)) {
						this.conceptTypes.put(mapItem.name, mapItem);
					}
				}
			}
		}
	}

	/**
	 * 移除无效的图表
	 * 
	 * @param ctrl
	 * @param mapItem
	 * @param ignoreDummy
	 */
	private void removeChartParts(IWordControl ctrl, MapItemType mapItem, boolean ignoreDummy) {
		try {
			// 定位chart节点
			List<XdmElement> charts = XdmHelper.<XdmElement> GetTypedChildren(ctrl.getDom(),
					"chart");
			if (charts != null && charts.size() > 0) {
				WordDocument wd = (WordDocument) ctrl.getOwnerDocument();
				for (XdmElement chart : charts) {
					// 获取chart对应的Part资源标识
					String resId = chart.getAttributeValue(wd.rId);
					PackageRelationship rel = wd.getDocumentPart().getRelationship(resId);
					if (rel == null) {
						continue;
					}

					// 构造chart part资源对象
					URI sourceURI = new URI("/");
					URI partUri = PackagingURIHelper.resolvePartUri(sourceURI, rel.getTargetURI());
					PackagePart chartPart = wd.getPackage().getPart(PackagingURIHelper.createPartName(partUri));
					InputStream in = chartPart.getInputStream();

					// 读取外部文件
					ChartDocument chartDoc = new ChartDocument();
					chartDoc.load(in);
					XdmElement xd = chartDoc.getDocumentElement();

					XdmElement exData = xd.element(ChartDocument.externalData);
					if (exData != null) {
						String dataRid = exData.getAttributeValue(wd.rId);

						// 移除额外的数据源
						if (!StringUtils.isEmpty(dataRid)) {
							PackageRelationship dataRel = chartPart.getRelationship(dataRid);
							if (dataRel != null) {
								// The embedded data relationship belongs to the chart part, so its
								// target is resolved against the chart part's URI.
								URI dataUri = PackagingURIHelper.resolvePartUri(partUri,
										dataRel.getTargetURI());
								PackagePart dataPart = wd.getPackage()
										.getPart(PackagingURIHelper.createPartName(dataUri));
								dataPart.getPackage().removePart(dataPart);
							}
						}
					}

					// 移除chart相关的资源
					wd.removePart(chartPart);
				}

				// 移除图表相关的内容控件
				this.wordDocument2.removeContentInDocument(ctrl);
			}

			// 收集Dummy键值的代码
			if (ignoreDummy && mapItem.hasKeyAction(KeyActionType.Dummy)) {
				String tag = mapItem.getKeyCode(KeyActionType.Dummy);
				if (StringUtils.isNotBlank(tag)) {
					this.namedControls.add(tag);
				}
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * 应用跟踪修订相关的设置
	 */
	private void enableTrackRevisions() {
		if (this.buildOptions == null)
			return;
		// This only ever turns tracking on and never turns it off.
		if (this.buildOptions.getBoolean("w:trackRevisions", false)) {
			SettingsDocument settings = this.wordDocument2.getSettings();
			if (settings != null && settings.isTrackRevisions() == false) {
				settings.setTrackRevisions(true);
			}
		}
	}

	/**
	 * 处理列表段落相关的键值控制
	 */
	private void processListParagraphs() {
		try {
			Map<KeyActionType, List<MapInfo>> dic = new HashMap<KeyActionType, List<MapInfo>>();
			// 读取含有对应键值标签项目
			for (IMapInfo mi : this.documentMapping2.getAllMapping().values()) {
				if (mi instanceof MapInfo == false) {
					continue;
				}

				MapInfo item = (MapInfo) mi;
				if (item.getKeyAction() == null)
					continue;

				if (item.hasKeyAction(KeyActionType.PromoteOutline)) {
					List<MapInfo> infos = dic.get(KeyActionType.PromoteOutline);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.PromoteOutline, infos);
					}

					infos.add(item);
				}

				if (item.hasKeyAction(KeyActionType.RemoveParagraphWhenSingleOutline)) {
					List<MapInfo> infos = dic.get(KeyActionType.RemoveParagraphWhenSingleOutline);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.RemoveParagraphWhenSingleOutline, infos);
					}

					infos.add(item);
				}

				if (item.hasKeyAction(KeyActionType.RemoveParagraphWhenNoContent)) {
					List<MapInfo> infos = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.RemoveParagraphWhenNoContent, infos);
					}

					infos.add(item);
				}
			}

			if (dic == null || dic.size() == 0) {
				return;
			}

			// Orders and list paragraphs are refreshed before the outline is loaded, so outline
			// nodes match the current paragraphs.
			this.wordDocument2.updateOrders();
			this.wordDocument2.getListParagraphs(true);
			// 获取含有层级编号的段落
			OutlineTree ot = new OutlineTree();
			ot.setCacheWdParagraph(true);
			ot.loadOutline(this.wordDocument2);
			List<OutlineNode> outlineList = ot.getOutlineList();
			Map<WdParagraph, OutlineNode> dicOutlines = new HashMap<WdParagraph, OutlineNode>();
			for (OutlineNode node : outlineList) {
				WdParagraph paragraph = node.getParagraph();
				if (paragraph != null) {
					dicOutlines.put(paragraph, node);
				}
			}

			List<MapInfo> withoutControlParagraphs = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
			if (withoutControlParagraphs != null) {
				this.removeEmptyListParagraphs(dic, dicOutlines, outlineList);
			}

			// 若存在位于单层级的内容控件
			int deleteCount = 0;
			List<MapInfo> sinOutLine = dic.get(KeyActionType.RemoveParagraphWhenSingleOutline);
			if (sinOutLine != null) {
				// The list is walked from the end. A paragraph is deleted only when it is its
				// parent's only child, and its node is removed from outlineList so later index
				// lookups stay consistent.
				for (int index = sinOutLine.size() - 1; index > -1; index--) {
					MapInfo mi = sinOutLine.get(index);
					for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
						WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
						if (paragraph == null) {
							continue;
						}

						OutlineNode node = dicOutlines.get(paragraph);
						if (node != null) {
							// 删除乃是基于层级编号, 而不是空段落
							OutlineNode parentNode = node.getParentNode();
							if (parentNode != null) {
								if (parentNode.getNodes().size() == 1) {
									// 若不存在兄弟节点, 则删除相关段落
									if (deleteEmptyParagraphs) {
										paragraph.delete();
										node.delete();
										outlineList.remove(node);
										deleteCount++;
									}

								}
							}
						}
					}
				}
			}

			// 执行移除无内容段落
			if (deleteCount > 0)
				this.removeEmptyListParagraphs(dic, dicOutlines, outlineList);

			// 触发移动段落行为
			List<MapInfo> promoteParagraphs = dic.get(KeyActionType.PromoteOutline);
			if (promoteParagraphs != null) {
				// Promotion runs last, after all deletions, so it works on the final outline.
				for (int index = promoteParagraphs.size() - 1; index > -1; index--) {
					MapInfo mi = promoteParagraphs.get(index);
					for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
						this.promoteOutlineNode(mi, ctrl, outlineList, dicOutlines);
					}
				}
			}
		} catch (Throwable err) {
			logger.error("processListParagraphs", err);
		}
	}

	/**
	 * 删除无需的空列表段落
	 * 
	 * @param dic
	 * @param dicOutlines
	 * @param nodes
	 * @return
	 */
	private int removeEmptyListParagraphs(Map<KeyActionType, List<MapInfo>> dic,
			Map<WdParagraph, OutlineNode> dicOutlines, List<OutlineNode> nodes) {
		// 删除无内容的段落
		List<MapInfo> withoutControlParagraphs = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
		if (withoutControlParagraphs != null) {
			int count = 0;
			for (MapInfo mi : withoutControlParagraphs) {
				for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
					WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
					if (paragraph == null) {
						continue;
					}

					OutlineNode node = dicOutlines.get(paragraph);
					if (node != null) {
						// Nodes already removed from the list are skipped.
						int index = nodes.indexOf(node);
						if (index == -1) {
							continue;
						}
						int nextIndex = index + 1;
						// 若存在下一个段落
						if (nextIndex < nodes.size()) {
							WdParagraph nextParagraph = nodes.get(nextIndex).getParagraph();
							// A paragraph is deleted only when it is empty up to the next outline
							// paragraph and has no child nodes. The last node in the list is
							// tested against the end of the document instead.
							if (nextParagraph != null && paragraph.isEmptyContent(nextParagraph)) {
								// 若无子节点
								if (node.getNodes().size() == 0) {
									// 若存在空段落
									if (deleteEmptyParagraphs) {
										paragraph.delete();
										node.delete();
										nodes.remove(node);
										count++;
									}
								}
							}
						} else if (nextIndex == nodes.size()) {
							// 判断当前的段落是否为最后一个
							if (paragraph.isEmptyContent(null)) {
								// 若存在空段落
								if (deleteEmptyParagraphs) {
									paragraph.delete();
									node.delete();
									nodes.remove(node);
									count++;
								}
							}
						}
					}
				}
			}

			if (count > 0) {
				logger.debug("delete " + count + " empty list paragraph");
			}

			return count;
		}

		return 0;
	}

	/**
	 * 尝试将子段落提升到父层级当中
	 * 
	 * @param mi
	 * @param ctrl
	 * @param nodes
	 * @param dicOutlines
	 */
	private void promoteOutlineNode(MapInfo mi, IWordControl ctrl, List<OutlineNode> nodes,
			Map<WdParagraph, OutlineNode> dicOutlines) {
		WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
		if (paragraph == null) {
			return;
		}
		OutlineNode node = dicOutlines.get(paragraph);
		if (node != null) {
			// 存在一个子级
			OutlineNode parentNode = node.getParentNode();
			if (parentNode != null) {
				if (parentNode.getNodes().size() == 1) {
					WdParagraph subParagraph = parentNode.getParagraph();
					if (subParagraph != null) {
						if (subParagraph.isEmptyContent(paragraph)) {
							XdmElement subPPr = subParagraph.element(WordDocument.pPr);
							XdmElement pPr = paragraph.element(WordDocument.pPr);
							// If either paragraph has no pPr, nothing is changed.
							if (subPPr == null || pPr == null)
								return;
							paragraph.removeChild(pPr);
							// The child takes over the parent's paragraph properties, replacing
							// its own.
							paragraph.prependChild(subPPr);
							OutlineNode grand = parentNode.getParentNode();
							// A node is not re-attached when the grandparent is the outline root.
							if (grand != null && grand instanceof OutlineRootNode == false) {
								grand.getNodes().addChild(node);
							}
							// 移除空段落
							subParagraph.delete();
							parentNode.delete();
							nodes.remove(parentNode);
							// 继续往上查看
							this.promoteOutlineNode(mi, ctrl, nodes, dicOutlines);
						}
					}
				}
			}
		}
	}

	/**
	 * 确定指定的章节摘要是否未被解决
	 * 
	 * @param info
	 * @param mapping
	 * @param ctrl
	 * @return
	 */
	private boolean isUnresolvedSection(IMapInfo info, DocumentMapping mapping, IWordControl ctrl) {
		if (info == null || info.getMapType() != MapType.Section || ctrl == null || mapping == null)
			return false;
		MapSection section = info instanceof MapSection ? (MapSection) info : null;
		if (section == null)
			return false;
		if (StringUtils.isEmpty(section.getOptionTargetConcept()))
			return false;
		// True only for a section with an option target concept whose value cannot be resolved.
		return this.resolveSectionValue(mapping, section, new MutableString()) ? false : true;
	}

	private String localeName;

	private static final String[] contentPath = { "sdtContent", "p" };
	private static final String[] paragraphStylePath = { "pPr", "pStyle" };
	private static final String[] numberingPath = { "pPr", "numPr" };
	private static final String[] tableStylePath = { "tblPr", "tblStyle" };

	/**
	 * @param mapInfo
	 *            目标选项节点
	 * @param mapping
	 *            映射表
	 * @param doc
	 *            目标文档
	 */
	private WdContentControl replaceOptionSection(IMapInfo mapInfo,
			DocumentMapping mapping, WordDocument doc) {
		// Returns null when no switch happens. Returns the primary control unchanged when the
		// option is already active, or when importing without a target concept.
		if (mapInfo == null || mapInfo.getMapType() != MapType.Section
				|| mapping == null || doc == null) {
			return null;
		}
		MapSection mapSection = mapInfo instanceof MapSection ? (MapSection) mapInfo
				: null;
		if (mapSection == null
				|| StringUtils.isEmpty(mapSection.getPrimarySection())) {
			return null;
		}
		MapSection mainContentSection = null;// 主实例模块
		IMapInfo tempMapInfo = mapping.tryGetMapping(mapSection
				.getPrimarySection());
		if (tempMapInfo != null) {
			mainContentSection = tempMapInfo instanceof MapSection ? (MapSection) tempMapInfo
					: null;
		}
		if (mainContentSection == null) {
			return null;
		}

		boolean hasValue = false;
		boolean numberParseOk = true;
		// 切换选项的各种配置信息
		tempMapInfo = mapping.tryGetMapping(mapSection.getPrimarySection());
		if (tempMapInfo != null) {
			MapSection primaryMapSection = tempMapInfo instanceof MapSection ? (MapSection) tempMapInfo
					: null;

			if (primaryMapSection != null
					&& StringUtils.equals(primaryMapSection.getActiveContentOption(), mapInfo
							.getName())
					&& StringUtils.equals(mainContentSection.getActiveContentOption(), mapInfo
							.getName())) {
				// 主实例中已设置过需切换的选项
				return doc.<WdContentControl> getTypedControlFromName(
						mapSection.getPrimarySection(),
						WdContentControl.class);

			}
		}

		if (numberParseOk) {
			if (getIsImportData()
					&& StringUtils.isEmpty(mapSection
							.getOptionTargetConcept())) {
				// 导入数据且未设置目标概念时，不切换选项，直接返回主模块
				return doc
						.<WdContentControl> getTypedControlFromName(
								mapSection.getPrimarySection(),
								WdContentControl.class);
			}
			MutableString temp = new MutableString();
			hasValue = resolveSectionValue(mapping, mapSection, temp);
		}

		if (!hasValue) {
			return null;
		}

		WdContentControl oldcc = doc
				.<WdContentControl> getTypedControlFromName(
						mapSection.getPrimarySection(),
						WdContentControl.class);
		if (oldcc == null) {
			logger.error(String.format(
					"打开实例文档：切换选项section部件：%1$s，主模块%2$s未找到：",
					mapSection.getName(), mapSection.getPrimarySection()));
			return null;
		}
		// Option bodies live in an "options" folder beside the document, named after the section.
		// For example, /r/a.docx with section S1 gives /r/options/S1.docx.
		String newFile = PathUtil.makePath(PathUtil.getParentPath(documentFile
				.getFileName()), "options" + File.separator
				+ mapSection.getName() + ".docx");
		if (!(new File(newFile).exists())) {
			logger.error(String.format(
					"打开实例文档：切换选项section部件：%1$s，在此路径：%2$s未找到：",
					mapSection.getName(), newFile));
			return null;
		}
		WordDocument newDoc = null;
		try {
			newDoc = WordDocument.OpenReadOnly(newFile,
					WdOpenOption.Default);

			XdmElement[] newContent = XdmHelper.Element(newDoc, bodyPath).elements();
			WdContentControl cbody = oldcc;
			XdmElement sdt = XdmHelper.element(cbody,
					"sdtContent");
			// Clears the control first so it holds only the option's body afterwards.
			sdt.removeAll();
			for (XdmElement node : newContent) {
				// Section properties of the option file are not copied into the content control.
				if ("sectPr".equals(node.getName())) {
					continue;
				}
				// Deep import is needed because the source nodes belong to newDoc, which is closed
				// in finally.
				XdmNode content = cbody.getOwnerDocument().importNode(node,
						true);
				sdt.appendChild(content);
			}

			copySectionFormatting(cbody, oldcc);

			// Registers the tagged controls that came in with the imported content.
			doc.addNewTagControls(cbody);

			if (!StringUtils.isEmpty(mapSection.getOptionTargetConcept())) {
				XdmElement settings = XdmHelper.element(cbody,
						"sdtPr");
				if (settings != null) {
					XdmElement alias = XdmHelper
							.element(settings, "alias");
					if (alias == null) {
						alias = new WdContentControl("w",
								"alias",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								cbody.getOwnerDocument());
						settings.appendChild(alias);
					}
					alias.setAttribute(WordDocument.val,
							mapSection.getOptionText());
				}
			}
			// Recording the active option lets a later call for the same option take the early
			// return above.
			mainContentSection.setActiveContentOption(mapSection.getName());

			// Filled after the switch so the newly imported controls receive data.
			fillMapping(mapInfo, doc);
			return cbody;

		} catch (RuntimeException e) {
			logger.debug(String.format("oldcc.getParent():%1$s", ((IWordControl) oldcc)
					.getParent()));
			logger.debug(String.format("mapItemName:%1$s", mapInfo.getName()));
			logger.error("replaceOptionSection", e);
			return null;
		} catch (DataModelException e) {
			e.printStackTrace();
		} catch (ValidateException e) {
			e.printStackTrace();
		} finally {
			// The read-only option document is closed on every path, including success.
			if (newDoc != null) {
				newDoc.close();
				newDoc = null;
			}
		}
		return null;
	}

	/**
	 * Two modes. Without a target concept, it is true as soon as any child item has a fact in the
	 * context built for it. With target concepts, each concept is paired by position with a value,
	 * and missing values become "". The result is the outcome of the last comparison made, and a
	 * mismatch stops the scan.
	 */
	private boolean resolveSectionValue(DocumentMapping mapping,
			MapSection mapSection, MutableString value) {
		value.value = "";
		if (mapping != null && mapSection != null) {

			String mapItemConcept = mapSection.getOptionTargetConcept();
			if (StringUtils.isEmpty(mapItemConcept)) {
				List<MapItemType> items = new ArrayList<MapItemType>();
				for (IMapInfo item : mapSection.getChildren()) {
					MapItemType it = item instanceof MapItemType ? (MapItemType) item
							: null;
					if (it != null) {
						// Deduplicates child items so each concept is checked once.
						if (!items.contains(it)) {
							items.add(it);
						}
					}
				}
				boolean result = false;

				Context context = null;
				ContextBuilder cb = getContextBuilder(mapping);
				for (MapItemType mapItemType : items) {
					XbrlConcept concept = findConcept(mapping,
							mapItemType.getConcept());
					if (concept == null) {
						continue;
					}
					List<Fact> facts = factsByName.get(concept.getQName());
					if (facts != null && !facts.isEmpty()) {
						QName cname = concept.getQName();

						context = cb.getContext(cb.build(concept,
								mapItemType instanceof MapItemType ? mapItemType
										: null));
						List<Fact> existFacts = null;

						{
							// Facts inside a tuple are matched by filtering the concept's facts
							// rather than by an instance lookup.
							if (mapItemType.getParent().getMapType() == MapType.Tuple) {
								// Tuple内部的Fact比较特殊
								existFacts = filterFacts(facts, cname,
										context, mapItemType);
							} else {
								existFacts = findExistingFacts(cname, context,
										mapItemType, instance);
							}
						}

						if (existFacts != null && existFacts.size() > 0) {
							result = true;
							break;
						}
					}
				}
				return result;

			}

			boolean flag = false;
			// Both ASCII and full-width semicolons separate entries. For example, "a;b" with
			// values "1；2" pairs a with 1 and b with 2.
			String[] optionTargetConcepts = mapItemConcept.split("[;；]");
			String[] optionTargetConceptValues = mapSection
					.getOptionTargetConceptValue().split("[;；]");
			int index = -1;
			for (String oneOptionTargetConcept : optionTargetConcepts) {
				index++;
				oneOptionTargetConcept = oneOptionTargetConcept.trim();
				String oneOptionTargetConceptValue = optionTargetConceptValues.length > index ? optionTargetConceptValues[index]
						: "";

				XbrlConcept concept = findConcept(mapping,
						oneOptionTargetConcept);
				List<Fact> facts = concept != null ? factsByName.get(concept
						.getQName()) : null;
				// Concepts with no fact or with several facts are skipped and leave flag
				// unchanged. So with "a;b", if a matches and b has no fact, the result is still
				// true.
				if (facts != null && facts.size() == 1) {
					if (facts.size() == 1) {
						value.value = facts.get(0).getInnerText();
						// A section that names itself as primary never compares, so flag stays
						// false for it.
						if (!mapSection.getName().equals(
								mapSection.getPrimarySection())) {
							flag = value.value.equals(oneOptionTargetConceptValue);
							if (flag == false) {
								break;
							}
						}
					} else if (facts.size() > 1) {
						LoggingService.debug("WordBuilder: " + oneOptionTargetConcept
								+ ", found items:" + facts.size());
						for (Fact f : facts) {
							LoggingService.debug("fact: " + f);
						}
						break;
					}
				}
			}
			return flag == true ? true : false;
		}
		return false;
	}

	/**
	 * Does nothing when building a new document. Returns true only when a new name-to-section
	 * entry was added, and an existing entry is never overwritten.
	 */
	private boolean mapSummarySection(DocumentFile first, IWordControl control,
			MapSection mapSection, HashMap<String, MapSection> mapping2) {
		if (buildNew || first == null || control == null || mapSection == null
				|| mapping2 == null) {
			return false;
		}
		// If Normal.docx is missing or fails to open, normalMapping stays null and loading is
		// retried on the next call.
		if (normalMapping == null) {// 只在第一次加载
			String reportPath = first.getTemplate().getReportTemplatePath();
			// Path is localeName / report template path / Normal.docx.
			String reportFull = PathUtil.makePath(
					PathUtil.makePath(localeName, reportPath), "Normal.docx");
			WordDocument doc = new WordDocument();

			InputStream reportStream = null;
			try {
				File reportFile = new File(reportFull);
				if (reportFile.exists()) {
					try {
						reportStream = IOHelper.toInputStream(reportFile);
						InputSource source = new InputSource();
						source.setByteStream(reportStream);
						source.setSystemId(reportFull);
						doc.open(source, WdOpenOption.Mapping);
						normalMapping = doc.getMapping();
					} catch (RuntimeException e) {
						logger.error("getFullSection", e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} finally {
				reportStream = null;
			}
		}
		boolean isChanged = false;
		if (normalMapping == null) {
			logger.error(String.format(
					"GetFullSectionName : Normal's mapping is null"));
			return false;
		}
		Collection<IMapInfo> items = normalMapping.getAllMapping().values();
		MapSection info = null;
		for (IMapInfo item : items) {
			// Every mapping in Normal.docx is cast to MapSection. With no break, the last section
			// whose trimmed SummaryGuid equals the name wins.
			MapSection section = (MapSection) item;
			if (!StringUtils.isEmpty(section.getSummaryGuid())
					&& section.getSummaryGuid().trim()
							.equals(mapSection.getName())) {
				info = section;
			}
		}
		if (info == null) {
			return isChanged;
		}
		// 先添加映射关系
		if (!mapping2.containsKey(mapSection.getName())) {
			mapping2.put(mapSection.getName(), info);
			isChanged = true;
		}

		return isChanged;

	}

	/**
	 * 转摘要要求格式统一。
	 * 
	 * @param sourceOfContent
	 *            摘要sdt
	 * @param sourceOfTable
	 *            全文章节
	 */
	private void copySectionFormatting(WdContentControl sourceOfContent,
			WdContentControl sourceOfTable) throws DataModelException {
		if (sourceOfContent == null || sourceOfTable == null) {
			return;
		}
		// 复制样式
		XdmElement sdt = XdmHelper.element(sourceOfContent, contentPath);
		if (sdt != null) {
			XdmElement p0 = XdmHelper
					.element(sdt, paragraphStylePath);
			XdmElement p1 = XdmHelper.element(sdt, numberingPath);
			sdt = XdmHelper.element(sourceOfTable, contentPath);
			if (sdt == null) {
				if (p0 != null) {
					p0.getParent().removeChild(p0);
				}
				if (p1 != null) {
					p1.getParent().removeChild(p1);
				}
			} else {
				XdmElement p0main = XdmHelper.element(sdt,
						paragraphStylePath);
				XdmElement p1main = XdmHelper.element(sdt, numberingPath);
				if (p0main == null) {
					if (p0 != null) {
						p0.getParent().removeChild(p0);
					}
				} else {
					String mainStyle = p0main.getAttributeValue(WordDocument.val);
					if (p0 != null) {
						p0.setAttribute(WordDocument.val, mainStyle);
					}
				}
				if (p1main == null) {
					if (p1 != null) {
						p1.getParent().removeChild(p1);
					}
				} else {
					if (p1 != null) {
						XdmNode numberingNode = p1.getOwnerDocument()
								.importNode(p1main, true);
						XdmElement parent = p1.getParent();
						parent.removeChild(p1);
						// The imported numbering replaces the old one and ends up as the last
						// child of pPr.
						parent.appendChild(numberingNode);
					}
				}

			}
		}

		List<XdmElement> tables1 = XdmHelper.descendants(XdmHelper.element(
				sourceOfContent, "sdtContent"),
				WordDocument.tbl);

		XdmElement table0Main = XdmHelper.descendantAny(
				XdmHelper.element(sourceOfTable, "sdtContent"),
				WordDocument.tbl);
		// Falls back to the first table anywhere in the full-text document.
		if (table0Main == null) {
			table0Main = XdmHelper.descendantAny(
					sourceOfTable.getOwnerDocument(), WordDocument.tbl);
		}

		if (table0Main == null) {
			LoggingService.warn(String.format(
					"转摘要，指定的SummaryGuid对应的章节：%1$s，对应的全文章节表格样式未更新",
					sourceOfContent.getTag()));
			return;
		}
		XdmElement tableStyle0main = XdmHelper.element(table0Main,
				tableStylePath);
		for (XdmElement table1 : tables1) {
			XdmElement tableStyle1 = XdmHelper.element(table1,
					tableStylePath);
			if (tableStyle1 == null) {
				if (tableStyle0main != null) {
					XdmNode imported = sourceOfContent.getOwnerDocument()
							.importNode(tableStyle0main, true);
					XdmElement target = XdmHelper.element(table1,
							"tblPr");
					if (target == null) {
						target = new WdContentControl("w",
								"tblPr",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								sourceOfContent.getOwnerDocument());
						// tblPr is placed first because WordprocessingML expects it as the first
						// child of tbl.
						table1.insertBefore(target,
								table1.getFirstChild());
					}
					target.appendChild(imported);
				}
			} else {
				if (tableStyle0main == null) {
					tableStyle1.getParent().removeChild(tableStyle1);
				} else {
					tableStyle1.setAttribute(WordDocument.val,
							tableStyle0main.getAttributeValue(WordDocument.val));
				}
			}
			List<XdmElement> paragraphs = XdmHelper.descendants(table1,
					WordDocument.p);
			// Paragraph styles inside summary tables are dropped so the table style governs their
			// text.
			for (XdmElement p : paragraphs) {
				XdmElement s = XdmHelper.element(p, paragraphStylePath);
				if (s != null) {
					s.getParent().removeChild(s);
				}
			}
		}

	}

	/**
	 * 指定到模板中复制相关的文档属性。
	 */
	private void copyTemplateInfo(WordDocument doc, XmtTemplate template) {
		XmtTemplate docTemplate = doc.getTemplate();
		docTemplate.getInstance().getContexts().company = template
				.getInstance().getContexts().company;
		docTemplate.getInstance().getContexts().reportEndDate = template
				.getInstance().getContexts().reportEndDate;
		docTemplate.getInstance().getContexts().reportStartDate = template
				.getInstance().getContexts().reportStartDate;
		docTemplate.getInstance().getContexts().scheme = template
				.getInstance().getContexts().scheme;
		docTemplate.setReportTemplatePath(template.getReportTemplatePath());
		// The report GUID gets the document type appended, for example "G" and type "X" give
		// "G_X".
		docTemplate.setReportGuid(template.getReportGuid() + "_"
				+ docTemplate.getDocType().toString());
		docTemplate.setIsReport(true);
	}

	/**
	 * 递归收集需要删除的内容，将待删除内容加入到集合，统一处理。
	 */
	private void processCellConvert(IMapInfo mapInfo,
			List<XdmElement> listTables, List<XdmElement> listRows,
			List<XdmElement> listRegions) {
		if (mapInfo instanceof MapItemType) {
			MapItemType miType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo
					: null;
			if (miType != null) {
				if (canDecideEmpty(miType)) {
					if (CellConvertType.contains(miType.getCellConvertType(),
							CellConvertType.RemoveEmptyTable)) {
						collectSectionElements(miType, listTables); // 如果定义了删除空表则不删除空行空列
					} else if (CellConvertType.contains(miType
							.getCellConvertType(),
							CellConvertType.RemoveEmptyRow)) {
						collectItemElements(miType, listRows);
						removeEmptyRowsAndColumnsForType(miType);
					} else if (CellConvertType.contains(miType
							.getCellConvertType(),
							CellConvertType.RemoveEmptyCol)
							|| CellConvertType.contains(
									miType.getCellConvertType(),
									CellConvertType.RemoveEmptyRowCol)) {
						removeEmptyRowsAndColumnsForType(miType);
					} else if (CellConvertType.contains(
							miType.getCellConvertType(),
							CellConvertType.RemoveEmptyRegion)) {
						collectRegionElement(miType, listRegions);
					} else if (CellConvertType.contains(
							miType.getCellConvertType(),
							CellConvertType.RemoveLineEmptyCell)) {
						collectElementsForItem(miType, listRows, true);
						removeEmptyTableRowForType(miType);
					}

				}
			}
		} else {
			if (mapInfo instanceof MapRegion) {
				MapRegion mapRegion = (MapRegion) mapInfo;
				if (mapRegion.isAnnotation()) {
					IWordControl control = documentFile.getDocument()
							.getContentControlFromName(mapRegion.getName());
					if (control != null
							&& !listRegions.contains(control.getDom())) {
						listRegions.add(control.getDom());
					}
					return;
				}
			}
			if (mapInfo.getChildren() != null) {
				for (IMapInfo child : mapInfo.getChildren()) {
					processCellConvert(child, listTables, listRows, listRegions);
				}
			}

		}
	}

	private void removeEmptyCells(IMapInfo mapInfo) {
		List<XdmElement> listTables = new ArrayList<XdmElement>();
		List<XdmElement> listRows = new ArrayList<XdmElement>();
		List<XdmElement> listRegions = new ArrayList<XdmElement>();
		processCellConvert(mapInfo, listTables, listRows, listRegions);

		// Deletion happens only after the walk, so the tree is not changed while it is traversed.
		// Regions go first, then tables, then rows.
		removeElements(listRegions);
		removeElements(listTables);
		removeElements(listRows);
	}

	/**
	 * The body element list is collected once, before any edits, and passed to both steps.
	 */
	private void cleanUpDocument() {
		List<XdmElement> elements = collectBodyElements();

		// 删除表格周围的空段落
		removeEmptyParagraphsAroundTables(elements);
		trimTableSpacing(elements);
		removeEmptyImages();
	}

	/**
	 * A blip with no embed id removes its whole paragraph. With an id, only a control still
	 * showing its placeholder is removed. Images not inside a paragraph under body are left alone.
	 */
	private void removeEmptyImages() {
		List<XdmElement> images = XdmHelper.GetTypedChildren(
				wordDocument2.getDocumentElement(), WordDocument.blip);
		for (XdmElement x : images) {
			String imageId = x.getAttributeValue(WordDocument.embed);
			XdmElement parent1 = XdmHelper
					.getParent(x, "p", "body");
			if (parent1 == null
					|| !StringUtils.equals(
							parent1.getLocalName(),
							"p")
					|| parent1.getParent() == null) {
				continue;
			}

			XdmElement parent2 = XdmHelper.getParent(x, "sdt", "body");
			WdContentControl cc = parent2 instanceof WdContentControl ? (WdContentControl) parent2
					: null;
			if (StringUtils.isEmpty(imageId)) {
				// The owning table is reset before its content changes.
				WdTable table = XdmHelper.getOwnerTable((XdmNode) cc);
				if (table != null) {
					table.reset();
				}
				parent1.getParent().removeChild(parent1);

			} else {
				if (cc != null && cc.isShowingPlcHdr() == true && ((IWordControl) cc).getParent() != null) {
					WdTable table = XdmHelper.getOwnerTable((XdmNode) cc);
					if (table != null) {
						table.reset();
					}
					((IWordControl) cc).getParent().removeChild(cc);
				}
			}
		}
	}

	/**
	 * Looks at the element itself, then its nearest ancestor paragraph, then its first direct
	 * child paragraph. Returns null if none is found.
	 */
	private WdParagraph getParagraphOf(XdmElement element) {
		if (element instanceof WdParagraph) {
			return (WdParagraph) element;
		}
		XdmElement parent = element.getParent();
		while (parent != null) {
			if (parent instanceof WdParagraph) {
				return (WdParagraph) parent;
			}
			parent = parent.getParent();
		}

		List<XdmElement> paragraphs = XdmHelper.GetTypedChildren(element, WordDocument.p);
		for (XdmElement p : paragraphs) {
			if (p instanceof WdParagraph) {
				return (WdParagraph) p;
			}
		}
		return null;
	}

	/**
	 * Key codes give how many empty paragraphs to keep next to the control, and -1 means the key
	 * is absent or unparsable and nothing is trimmed. For example, 3 empty paragraphs with 1 to
	 * keep deletes 2. The elements list is kept in step with the DOM on every removal.
	 */
	private void trimTableSpacing(List<XdmElement> elements) {
		for (IMapInfo mapInfo : getMapping().getAllMapping().values()) {
			if (!(mapInfo instanceof MapInfo)) {
				continue;
			}
			MapInfo mapItem = (MapInfo) mapInfo;
			int empty = -1;

			// trim empty row(s) after table.
			empty = Int32
					.parse(mapItem.getKeyCode(KeyActionType.EmptyParagraphAfterTable), -1);
			if (empty != -1) {
				List<IWordControl> ccs = wordDocument2.getContentControlsFromName(mapItem
						.getName());
				for (IWordControl cc : ccs) {
					WdParagraph p = getParagraphOf(cc.getDom());
					int i = elements.indexOf(p);
					// Controls whose paragraph is not in the body list are skipped.
					if (i == -1) {
						continue;
					}
					int emptyCount = 0;
					int total = elements.size();
					for (int j = i + 1; j < total; j++) {
						if (isEmptyParagraph2(elements.get(j))) {
							emptyCount++;
							continue;
						}
						break;
					}
					int rowsToDelete = emptyCount - empty;
					if (rowsToDelete > 0) {
						for (int j = 0; j < rowsToDelete; j++) {
							// Always index i+1, because each removal shifts the next empty
							// paragraph into that slot.
							XdmElement cachedParagraph = elements.get(i + 1);
							if (cachedParagraph.getParent() == null) {
								continue;
							}
							cachedParagraph.getParent()
									.removeChild(cachedParagraph);
							elements.remove(i + 1);
						}

					}
				}
			}

			// trim empty row(s) before table.
			empty = Int32
					.parse(mapItem
							.getKeyCode(KeyActionType.EmptyParagraphBeforeTable),
							-1);
			if (empty != -1) {
				List<IWordControl> ccs = wordDocument2.getContentControlsFromName(mapItem
						.getName());
				for (IWordControl cc : ccs) {
					WdParagraph p = getParagraphOf(cc.getDom());
					int i = elements.indexOf(p);
					if (i == -1) {
						continue;
					}
					int emptyCount = 0;
					for (int j = i - 1; j > -1; j--) {
						if (isEmptyParagraph2(elements.get(j))) {
							emptyCount++;
							continue;
						}
						break;
					}

					int rowsToDelete = emptyCount - empty;
					if (rowsToDelete > 0) {
						for (int j = 0; j < rowsToDelete; j++) {
							XdmElement cachedParagraph = elements.get(i - 1);
							if (cachedParagraph.getParent() == null) {
								continue;
							}
							cachedParagraph.getParent()
									.removeChild(cachedParagraph);
							elements.remove(i - 1);
							// Removing at i-1 shifts the control's paragraph one place left, so i
							// follows it.
							i--;
						}
					}
				}
			}

		}
	}

	/**
	 * 删除表格前后的空段落
	 */
	private void removeEmptyParagraphsAroundTables(List<XdmElement> removeList) {
		try {
			for (WdTable wdTable : wordDocument2.getTables()) {
				if (!wdTable.isRooted())
					continue;

				// removeList must hold the table together with its neighbouring paragraphs in
				// document order, because the surrounding empty paragraphs are counted by list
				// position. A table missing from the list is logged and skipped.
				int index = removeList.indexOf(wdTable);
				if (index == -1) {
					logger.warn("检查表格当前位置..." + wdTable.getInnerText());
					continue;
				}

				// 处理表格之后
				String afterTbl = wdTable.getKeyCode(
						KeyActionType.EmptyParagraphAfterTable,
						documentMapping2);
				// A value of -1 means no limit is configured for this table, or the value does not
				// parse, so the side is left alone. Otherwise at most empCount empty paragraphs
				// are kept. For example, 3 empty paragraphs with a limit of 1 removes 2.
				int empCount = Int32.parse(afterTbl, -1);
				if (empCount != -1) {
					int count = 0;
					int size = removeList.size();
					for (int i = index + 1; i < size; i++) {
						XdmElement srcPara = removeList.get(i);
						if (isEmptyParagraph2(srcPara)) {
							count++;
						} else {
							break;
						}
					}

					int tmp = count - empCount;
					if (tmp > 0) {
						for (int k = 0; k < tmp; k++) {
							XdmElement ele = removeList.get(index + 1);
							if (ele.getParent() != null) {
								ele.getParent().removeChild(ele);
								removeList.remove(index + 1);
							}
						}
					}
				}

				// 处理表格之前
				String beforeTbl = wdTable.getKeyCode(
						KeyActionType.EmptyParagraphBeforeTable,
						documentMapping2);
				empCount = Int32.parse(beforeTbl, -1);
				if (empCount != -1) {
					int count = 0;
					for (int i = index - 1; i > -1; i--) {
						XdmElement srcPara = removeList.get(i);
						if (isEmptyParagraph2(srcPara)) {
							count++;
						} else {
							break;
						}
					}

					int tmp = count - empCount;
					if (tmp > 0) {
						for (int k = 0; k < tmp; k++) {
							XdmElement ele = removeList.get(index - 1);
							if (ele.getParent() != null) {
								ele.getParent().removeChild(ele);
								removeList.remove(index - 1);
								// Each removal before the table shifts the table one place left,
								// so index follows it for the next removal.
								index = index - 1;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is logged and ends the pass, so the remaining tables keep their
			// paragraphs.
			logger.error("remove empty paragraph before or after table", e);
		}
	}

	/**
	 * A paragraph containing any content control is never empty, even with no text. Elements that
	 * are not paragraphs are never empty.
	 */
	private boolean isEmptyParagraph2(XdmElement src) {

		List tmp = XdmHelper.descendants(src, WordDocument.sdt);
		if (tmp != null && tmp.size() != 0)
			return false;

		if (src instanceof WdParagraph) {
			WdParagraph wdParagraph = (WdParagraph) src;
			return wdParagraph.isEmptyParagraph();
		}
		return false;
	}

	/**
	 * 标签为type的控件在表格中且为空时, 把含控件的行删除
	 */
	private void removeEmptyTableRowForType(MapItemType type) {
		if (type == null)
			return;

		IWordControl ctrl = documentFile.getDocument()
				.getContentControlFromName(type.getName());
		if (ctrl == null)
			return;

		if (ctrl.getOwnerTable() == null)
			return;

		if (!this.isEmptyControl(ctrl))
			return;

		for (XdmElement tr = ctrl.getDom().getParent(); tr != null; tr = tr
				.getParent()) {
			// The literal "TR" is interned, so comparing the interned upper-case name by identity
			// acts as a case-insensitive equals. The walk stops at the nearest enclosing row, and
			// only that one row is removed.
			if (tr.getLocalName().toUpperCase().intern() == "TR") {
				tr.getParent().removeChild(tr);
				break;
			}
		}
	}

	/**
	 * 标签为type的控件, 删除所在表格的无效行/列
	 */
	private void removeEmptyRowsAndColumnsForType(MapItemType type) {
		if (type == null)
			return;

		IWordControl ctrl = documentFile.getDocument()
				.getContentControlFromName(type.getName());
		if (ctrl == null)
			return;

		WdTable table = ctrl.getOwnerTable();
		if (table == null)
			return;

		// 检查表格是否已经进行过预处理
		if (StringUtils.isEmpty(table.getAttributeValue("init-cell-address"))) {
			table.reset();

			WdLogicTable tmpLogicTable = table.getLogicTable(true);
			tmpLogicTable.initAxisLogicTable(documentMapping2);
			table.setAttribute("init-cell-address", "true");
		}

		boolean hasVMerge = false;
		table.reset();
		boolean hasGridSpan = false;
		WdLogicTable logicTable = table.getLogicTable();
		for (WdLogicRow logicRow : table.getLogicRows()) {
			logicRow.setRemoveEmptyRow(false);
			int collIndex = -1;
			for (WdLogicCell cell : logicRow.getCells()) {
				collIndex++;

				if (cell.isVMerge()) {
					hasVMerge = true;
					logicRow.setVMergeCount(logicRow.getVMergeCount() + 1);
				}

				if (cell.getGridSpanCount() > 1) {
					WdLogicColumn logicCol = logicTable.getColumn(collIndex);
					if (logicCol != null)
						logicCol.setGridSpanCount(logicCol.getGridSpanCount() + 1);
				}

				IWordControl curFocus = cell.getTargetControl();

				// 分析单元格是否需要删除行/列
				List<IWordControl> controlList = new ArrayList<IWordControl>();
				List tmpControlList = XdmHelper.descendants(cell.getPrimaryCell(), WordDocument.sdt);
				for (Iterator iterator = tmpControlList.iterator(); iterator.hasNext();) {
					XdmElement ele = (XdmElement) iterator.next();
					if ((ele instanceof WdContentControl)) {
						controlList.add((WdContentControl) ele);
					}
				}
				
				if (curFocus != null && !controlList.contains(curFocus))
					controlList.add(curFocus);

				boolean hasInvalidCell = false;
				boolean hasInvalidColumn = false;
				boolean existsBlankCell = true;
				for (IWordControl control : controlList) {
					MapItemType item = documentMapping2
							.getItem(control.getSourceTag());
					if (item == null)
						continue;

					if (!isBlankControl(control, item)) {
						existsBlankCell = false;
					}

					if (CellConvertType.contains(item.getCellConvertType(),
							CellConvertType.RemoveEmptyRow))
						hasInvalidCell = true;

					if (CellConvertType.contains(item.getCellConvertType(),
							CellConvertType.RemoveEmptyCol))
						hasInvalidColumn = true;

					if (!hasGridSpan) {
						if (!StringUtils.isEmpty(item
								.getKeyCode(KeyActionType.ShareGridSpan)))
							hasGridSpan = true;
					}
					
					// A DefaultText key action means the cell will show text, so it never counts
					// as blank. Unmapped controls are ignored, so a cell holding only unmapped
					// controls stays blank.
					if(existsBlankCell && item.hasKeyAction(KeyActionType.DefaultText))
						existsBlankCell = false;

				}

				// 根据单元格标签设置，设置改行是否可以删除
				if (hasInvalidCell)
					logicRow.setRemoveEmptyRow(true);

				// 根据单元格空性质，设置改行是否为空行
				if (!existsBlankCell)
					logicRow.setEmptyRow(false);

				// 单元格在哪列
				WdLogicColumn logicCol = logicTable
						.getColumn(collIndex);
				
				if (logicCol != null) {

					if (hasInvalidColumn)
						logicCol.setRemoveEmptyColumn(true);

					// Only single-width cells can clear a column's empty flag. A merged cell
					// reaching into this column does not count.
					if (logicCol.isEmptyCol() && cell.getGridSpanCount() == 1) {
						if (!existsBlankCell)
							logicCol.setEmptyCol(false);
					}
				}

			}

		}

		// 如果表格没垂直合并的单元格, 直接处理空行即可
		if (hasVMerge) {
			// Removability is computed for every candidate row first, in a separate pass. The
			// second pass changes empty flags, and those changes must not affect the other rows'
			// results.
			Map<WdLogicRow, Boolean> mapEmptyRows = new HashMap<WdLogicRow, Boolean>();

			for (WdLogicRow row : table.getLogicRows()) {
				// 过滤不需要处理的方式
				if (row.getVMergeCount() == 0)
					continue;

				if (row.isEmptyRow())
					continue;

				if (!row.isRemoveEmptyRow())
					continue;

				mapEmptyRows.put(row, canRemoveRow(row));
			}

			int idx = -1;
			for (WdLogicRow row : table.getLogicRows()) {
				idx++;
				if (row.getVMergeCount() == 0)
					continue;

				if (row.isEmptyRow())
					continue;

				if (!row.isRemoveEmptyRow())
					continue;

				Boolean emptyRow = mapEmptyRows.get(row);
				if (emptyRow == null)
					continue;

				if (!emptyRow)
					continue;

				// 同一垂直合并组中的任意行是否为需要保留的行
				for (int m = 1; m < table.getRows().size(); m++) {
					WdLogicRow nextRow = logicTable
							.getRow(idx + m);
					if (nextRow == null)
						continue;

					// 不在一个垂直合并组
					if (!row.isVMergeGroup(nextRow))
						continue;

					Boolean rowNextEmptyRow = mapEmptyRows.get(nextRow);
					if (rowNextEmptyRow != null && rowNextEmptyRow)
						nextRow.setEmptyRow(true);
					else
						row.setEmptyRow(true);

				}
			}
		}

		removeEmptyRows(table); 
		
		// 过滤空行，可能导致列设置的EmptyColumn不实际，因此重新更新后再处理过滤列
		if (table.getRows().size() != logicTable.getLogicRows()
				.size()) {
			
			WdLogicTable curWdxlTable = table.getLogicTable();
			if(curWdxlTable.getColumnCount() == logicTable.getColumnCount()) {
				int columnCount = logicTable.getColumnCount();
				for (int i = 0; i < columnCount; i++) {

					WdLogicColumn col = curWdxlTable
							.getColumn(i);

					WdLogicColumn col2 = logicTable
							.getColumn(i);

					col.setEmptyCol(col2.isEmptyCol());
					col.setRemoveEmptyColumn(col2.isRemoveEmptyColumn());
				}
			}
		}

		int tmp = removeEmptyColumns(table);

		// 存在共享列宽的单元格时, 检查剩余空列
		if (tmp > 0) { 
			if(hasGridSpan)  
				trimEmptyColumns(table);
		}
	}

	/**
	 * A row is removable only if every cell outside a vertical merge has only blank mapped
	 * controls. Merged cells are judged with their group. A row made up only of merged cells
	 * returns true.
	 */
	private boolean canRemoveRow(WdLogicRow row) {
		boolean canRemove = true;
		for (WdLogicCell cell : row.getCells()) {
			if (cell.isVMerge())
				continue;

			IWordControl curFocus = cell.getTargetControl();

			boolean existsBlankCell = true;
			List<IWordControl> controlList = new ArrayList<IWordControl>();
			List tmpControlList = XdmHelper.descendants(cell.getPrimaryCell(), WordDocument.sdt);
			for (Iterator iterator = tmpControlList.iterator(); iterator.hasNext();) {
				XdmElement ele = (XdmElement) iterator.next();
				if ((ele instanceof WdContentControl)) {
					controlList.add((WdContentControl) ele);
				}
			}
			
			if (curFocus != null && !controlList.contains(curFocus))
				controlList.add(curFocus);

			for (IWordControl control : controlList) {
				MapItemType item = documentMapping2
						.getItem(control.getSourceTag());
				if (item == null)
					continue;

				if (!isBlankControl(control, item)) {
					existsBlankCell = false;
				}

			}

			if (!existsBlankCell) {
				canRemove = false;
				break;
			}
		}
		return canRemove;
	}

	private void trimEmptyColumns(WdTable table) {

		WdLogicTable logicTable = table.getLogicTable();

		int size = logicTable.getColumnCount();
		for (int i = size - 1; i > -1; i--) {
			WdLogicColumn column = logicTable.getColumn(i);
			if (!column.isRemoveEmptyColumn())
				continue;
			
			column.isEmptyCol();
		}
	}

	private void removeEmptyRows(WdTable table) {

		WdLogicTable logicTable = table.getLogicTable();

		List<Integer> emptyRowNum = new ArrayList<Integer>();
		for (int i = 0; i < table.getLogicRows().size(); i++) {

			WdLogicRow row = table.getLogicRows().get(i);
			
			if (!row.isRemoveEmptyRow())
				continue;

			if (!row.isEmptyRow())
				continue;

			if (row.getVMergeCount() != 0) {

				// 是否可以删除行
				boolean isCanDelete = true;

				// 该行是否可以应用备注
				boolean canMemo = false;

				int minRowspan = 0;
				for (int m = 0; m < row.getCells().size(); m++) {
					WdLogicCell cell = row.getCell(m);
					if (cell.isVMerge()) {

						boolean isTopOfThisCell = cell.isTopCell(i, m);

						canMemo = canMemo || isTopOfThisCell;

						IWordControl curFocus = cell.getTargetControl();

						MapItemType mapCell = cell
								.getMapItem(documentMapping2);
						if (mapCell != null
								&& !isBlankControl(curFocus, mapCell))
							isCanDelete = false;

						if (!isTopOfThisCell)
							continue;

						int rowspan = cell.getRowSpan();
						if (rowspan < minRowspan || minRowspan == 0) {
							minRowspan = rowspan;
						}
					}
				}

				// A row holding the top of a vertical merge is queued only if some later row
				// inside the smallest rowspan is not removable or not empty. For example, a top at
				// row 4 with minRowspan 3 checks rows 5 and 6. If the whole group is removable and
				// empty, the top row is not queued here.
				if (canMemo) {
					boolean canRemove = true;
					for (int k = 1; k < minRowspan; k++) {
						WdLogicRow nextRow = logicTable.getLogicRows()
								.get(i + k);
						if (!nextRow.isRemoveEmptyRow()) {
							canRemove = false;
							continue;
						}

						if (!nextRow.isEmptyRow()) {
							canRemove = false;
							break;
						}
					}

					if (!canRemove) {
						// 该vmerge每个组第一行都应加入删除列表
						emptyRowNum.add(i);
					}
					continue;
				}
			}

			emptyRowNum.add(i);
		}

		// Rows are removed from the highest index down so the queued indexes still point at the
		// same rows. The reset after each removal rebuilds the logic layout from the changed DOM.
		for (int i = emptyRowNum.size() - 1; i > -1; i--) {
			table.removeRow(emptyRowNum.get(i));
			table.reset();
		}

		if (emptyRowNum.size() > 0) {
			table.reset();
		}
	}

	private int removeEmptyColumns(WdTable table) {
		
		int removeCount = 0;

		WdLogicTable logicTable = table.getLogicTable();

		List<Integer> blankCols = new ArrayList<Integer>();
		
		int rowCount = logicTable.getRows().size();
		int colCount = logicTable.getColumnCount();
		for (int i = 0; i < colCount; i++) {

		
			WdLogicColumn col = logicTable.getColumn(i);

			if (col == null)
				continue;

			if (!col.isRemoveEmptyColumn())
				continue;

			if (!col.isEmptyCol()) {
				continue;
			}

			// A grid span count of 0 means no cell wider than one column was seen here, so the
			// column is queued without checking merges.
			if (col.getGridSpanCount() == 0) {
				blankCols.add(i);
				continue;
			}

			boolean canRemove = true;
			// 该行是否可以应用备注
			boolean canMemo = false;
			int minColspan = 0;
			for (int j = 0; j < rowCount; j++) {
				WdLogicCell cell = logicTable.getCell(j, i);
				if (!cell.isHMerge())
					continue;

				boolean isLeftOfThisCell = cell.IsLeftCell(j, i,
						logicTable.getLogicRows().get(j));
				canMemo = canMemo || isLeftOfThisCell;

				IWordControl curFocus = cell.getTargetControl();

				MapItemType mapCell = cell.getMapItem(documentMapping2);
				if (mapCell != null && !isBlankControl(curFocus, mapCell))
					canRemove = false;

				if (!isLeftOfThisCell)
					continue;

				int colspan = cell.getGridSpanCount();
				if (colspan < minColspan || minColspan == 0) {
					minColspan = colspan;
				}
			}

			// No merged cell starts in this column, so only its spanned-in part is empty and the
			// column is queued directly.
			if (!canMemo) {
				blankCols.add(i);
				continue;
			}

			// The column is queued only when its merged content is blank and some column covered
			// by the smallest span is not removable or not empty. For example, minColspan 2 at
			// column 3 checks column 4. When canRemove is false or minColspan is 1, the column is
			// kept.
			if (canRemove && minColspan > 1) {
				boolean hasNotBlanks = false;
				for (int m = 1; m < minColspan; m++) {

					// 只有备注或者空列列表
					WdLogicColumn nextCol = logicTable.getColumn(i + m);
					if (nextCol.isRemoveEmptyColumn()) {
						if (!nextCol.isEmptyCol()) {
							hasNotBlanks = true;
							break;
						}
					} else
						hasNotBlanks = true;
				}

				if (hasNotBlanks) {
					blankCols.add(i);
				}
			}
		}

		// Columns are removed from the last index to the first so the lower queued indexes stay
		// valid.
		for (int i = blankCols.size() - 1; i > -1; i--) {

			logicTable.removeCol(blankCols.get(i), this.getMapping());
			removeCount++;
		}

		if (removeCount > 0)
			table.reset();
		
		return removeCount;
	}

	private void collectRegionElement(MapItemType item, List<XdmElement> removeList) {
        if(item == null || removeList == null) return;

        // Only items whose parent is a region qualify. The region's control is queued once, and
        // only when it is fully filled.
        MapRegion mapRegion = (MapRegion)((item.getParent() instanceof MapRegion)?item.getParent():null);
        if(mapRegion != null){
        	IWordControl ctrl2 = this.documentFile.getDocument().getContentControlFromName(mapRegion.getName());
            if(ctrl2 != null && removeList.contains(ctrl2.getDom()))
                return;
        	
            if(ctrl2 != null && isFullyFilled(ctrl2.getDom()))
                removeList.add(ctrl2.getDom());
        }
	}

    private <T extends XdmElement> void removeElements(Iterable<T> list){
        for(XdmElement ele : list){
            XdmElement parent = ele.getParent();
            // Elements that are already detached are skipped, for example ones inside an element
            // removed earlier in the list.
            if(parent != null && ele.isRooted())
            {
                // The memo paragraphs are handled while the table is still attached, because the
                // next/previous lookup starts from the table's position.
                if(ele instanceof WdTable) {
                    removeMemoAfterEmptyTable(ele);
                    removeMemoBeforeEmptyTable(ele);
                }
                parent.removeChild(ele);
            }
        }
    }
    
	private void removeMemoAfterEmptyTable(XdmElement tbl) {
		try {

			XdmElement start = null;
			start = this.wordDocument2.getNextTableOrParagraph(tbl);
			// The walk stops at the next table, passing over blank paragraphs. In the first
			// paragraph with text, tagged controls are removed. The walk then goes on only if that
			// paragraph has a control marked SKIP.
			while (start != null) {
				if (start instanceof WdTable)
					break;
				else if (start instanceof WdParagraph) {
					WdParagraph wdParagraph = (WdParagraph) start;
					if (!StringUtils.isEmpty(CLRString.trim(start.getInnerText()))) {
						
						boolean hasOther = false;
						List ctrlList = wdParagraph.getChildrenOrParentControls();
						for (Iterator iterator = ctrlList.iterator(); iterator.hasNext();) {
							WdContentControl ctrl = (WdContentControl) iterator.next();
							IMapInfo mapInfo = this.documentMapping2.getMapping(ctrl.getTag());
							if(mapInfo == null)
								continue;
							
							if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE")){
								XdmElement par = ctrl.getParent();
								par.removeChild(ctrl);
							}else if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_SKIP")){
								hasOther = true;
							}
						}	
						
						if (!hasOther)
							break;
					} 
				}

				start = this.wordDocument2.getNextTableOrParagraph(start);
			}
		} catch (Throwable localThrowable) {
			logger.error("remove memo after emtpy table", localThrowable);
		}
	}
	
	private void removeMemoBeforeEmptyTable(XdmElement tbl) {
		try {
			XdmElement start = null;
			start = this.wordDocument2.getPreviousTableOrParagraph(tbl);
			// This mirrors the walk after the table, going backwards and using the BELOW tag.
			while (start != null) {
				if (start instanceof WdTable)
					break;

				else if (start instanceof WdParagraph) {
					WdParagraph wdParagraph = (WdParagraph) start;
					if (!StringUtils.isEmpty(CLRString.trim(start.getInnerText()))) {
						
						boolean hasOther = false;
						List ctrlList = wdParagraph.getChildrenOrParentControls();
						for (Iterator iterator = ctrlList.iterator(); iterator.hasNext();) {
							WdContentControl ctrl = (WdContentControl) iterator.next();
							IMapInfo mapInfo = this.documentMapping2.getMapping(ctrl.getTag());
							if(mapInfo == null)
								continue;
							
							if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_BELOW")){
								XdmElement par = ctrl.getParent();
								par.removeChild(ctrl);
							}else if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_SKIP")){
								hasOther = true;
							}
						}	
						
						if (!hasOther)
							break;
					} 
				}

				start = this.wordDocument2.getPreviousTableOrParagraph(start);
			}
		} catch (Throwable localThrowable) {
			logger.error("remove memo before emtpy table", localThrowable);
		}
	}

	private void collectItemElements(MapItemType item, List<XdmElement> removeList) {
        collectElementsForItem(item, removeList, false);
    }

    private void collectElementsForItem(MapItemType item, List<XdmElement> removeList,
                                       boolean elementsOnly) {
        if(item == null || removeList == null) return;

		List<IWordControl> ctrls = this.documentFile.getDocument()
				.getContentControlsFromName(item.getName());
		for (IWordControl ctrl : ctrls) {
			if (!isInTable(ctrl.getDom())) {

				// 找到该控件所在的段落
				XdmElement para = ctrl.getDom().getParent();
				boolean find = false;
				// 节点类型为1时停止向上查找
				while (para != null && para.getNodeNature() != 1) {
					if ("p".equals(para.getLocalName())) {

						find = true;

						// Finding the paragraph already queued returns from the whole method, so
						// the remaining controls with this name are not examined.
						if (removeList.contains(para))
							return;

						boolean isFilled = elementsOnly ? isEmptyControl(ctrl)
								: checkFilled(para, true);

						if (isFilled) { // 如果为空, 那么移除该段落.
							removeList.add(para);
							break;
						}
					}
					para = para.getParent();
				}

				// A control outside any paragraph is queued itself when it is empty and not bound
				// to a table cell.
				if (!find && this.isEmptyControl(ctrl) && !removeList.contains(ctrl) && ctrl.getTargetCell()==null)
					removeList.add(ctrl.getDom());
			} else {
				XdmElement row = ctrl.getOwnerRow();
				boolean isFilled = false;

				isFilled = checkFilled(row, true);

				if (isFilled){
					XdmElement tr = row;
					
					// 行位于内容控件中时, 移除该内容控件
					if(tr.getParent() != null && tr.getParent().getLocalName().equals("sdtContent")) {
						tr = tr.getParent().getParent();
					}
					
					removeList.add(tr);
				}
			}
		}
	}

	private void collectSectionElements(MapItemType item, List<XdmElement> removeList) {
		if(item == null || removeList == null) return;
		
		List<IWordControl> ctrls = this.documentFile.getDocument()
				.getContentControlsFromName(item.getName());
		for (IWordControl control : ctrls) {
			XdmElement table = getEnclosingTable(control != null ? control
					.getDom() : null);

			if (table == null || removeList.contains(table))
				continue;

			if (!isFullyFilled(table))
				continue;

			removeList.add(table);
			
			XdmElement precedingParagraph = findPrecedingParagraph(table);
			if (precedingParagraph != null) {
				List paragraphRunControls = XdmHelper.descendants(precedingParagraph, WordDocument.sdt);
				// 如果存在内容控件，只处理比例尺相关的段落
				if (paragraphRunControls != null
						&& paragraphRunControls.size() != 0) {

					Boolean actionMark = null;
					// Order matters here. A scale line sets the mark, placeholders are ignored,
					// and the first mapped item clears it and ends the scan. The paragraph is
					// removed only if the mark is still true.
					for (XdmElement element2 : (List<XdmElement>) paragraphRunControls) {
						if (!(element2 instanceof WdContentControl))
							continue;

						WdContentControl child = (WdContentControl) element2;
						IMapInfo mapInfo = this.documentMapping2
								.tryGetMapping(child.getTag());
						if (mapInfo == null || !(mapInfo instanceof MapInfo))
							continue;

						if (((MapInfo) mapInfo).isScaleMeasureLine(true)) {
							actionMark = true;
							continue;
						}

						// 不是比例尺标签, 控件就不删了
						if (mapInfo instanceof MapPlaceholder)
							continue;
						else if (mapInfo instanceof MapItemType) {
							actionMark = false;
							break;
						}
					}

					if (actionMark == null || !actionMark)
						continue;

					removeList.add(precedingParagraph);

				} else {
					String precedingText = precedingParagraph.getInnerText();
					precedingText = CLRString.trimAll(precedingText);
					// A paragraph without controls is treated as a unit or currency caption only
					// if its trimmed text is shorter than 15 characters.
					if (precedingText.contains("单位") || precedingText.contains("币种")
							|| precedingText.equals("股")) {
						if (precedingText.length() < 15)
							removeList.add(precedingParagraph);
					}
				}
				
				// In this condition && binds before ||. If the preceding paragraph had controls or
				// was blank, the paragraph before it is removed whenever it has no controls,
				// whatever its text.
				if (paragraphRunControls != null
						&& paragraphRunControls.size() > 0
						|| StringUtils.isEmpty(StringUtils
								.trim(precedingParagraph.getInnerText()))) {
					
					XdmElement precedingParagraph2 = findPrecedingParagraph(precedingParagraph);
					if (precedingParagraph2 != null){
						List paragraphRunControls2 = XdmHelper.descendants(precedingParagraph2, WordDocument.sdt);
						if (paragraphRunControls2 == null
								|| paragraphRunControls2.size() == 0) {
							removeList.add(precedingParagraph2);
						}
					}
				}
			}
		}
	}

    private List<MapInfo> keyActionMappings;

    private HashMap<MapItemType, BigDecimal> itemValues = new HashMap<MapItemType, BigDecimal>();

    private IniReader configIni;
    private String placeholderText;

    /**
     * Returns the paragraph just before the node only if that sibling is a "p" element. A node
     * that is first inside the content of a mapped, non-section content control looks before that
     * control instead. Otherwise it returns null.
     */
    private XdmElement findPrecedingParagraph(XdmElement node)
    {
        XdmNode prev = node.getPreviousSibling();
        if (prev != null)
        {
            if (prev.getNodeType() == XdmNodeType.Element && "p".equals(prev.getLocalName()))
                return (XdmElement) prev;
            return null;
        }

        XdmElement parent = node.getParent();
        if (parent != null && "sdtContent".equals(parent.getLocalName()))
        {
            XdmElement p = parent.getParent();
            if (p != null)
            {
                if (!(p instanceof WdContentControl))
                    return null;
                WdContentControl sdt = (WdContentControl) p;
                IMapInfo mappingInfo = documentMapping2.tryGetMapping(sdt.getTag());
                if (mappingInfo == null || mappingInfo instanceof MapSection)
                    return null;

                XdmNode prev2 = p.getPreviousSibling();
                if (prev2 != null && prev2.getNodeType() == XdmNodeType.Element
                        && "p".equals(prev2.getLocalName()))
                    return (XdmElement) prev2;
            }
        }
        return null;
    }

    private boolean isEmptyControl(IWordControl control)
    {
        return isBlankControl(control, null);
    }

    // Placeholder, dash, title or note text counts as blank.
    private boolean isBlankControl(IWordControl control, IMapInfo info)
    {
        String text = CLRString.trim(control.getInnerText());
        if ("-".equals(text))
        {
            text = "";
        }

        // Because || binds looser than &&, a placeholder always counts as blank. Empty text counts
        // as blank only for non-picture controls, so an empty picture control is never blank on
        // its text alone.
        boolean blank = control.isShowingPlcHdr() || StringUtils.isEmpty(StringUtils.trim(text))
                && control.getControlType() != WdContentControlType.wdContentControlPicture;
        // These are containment tests, not equality tests. A non-empty text is blank when it
        // equals "-" or the title or placeholder, or when it is any substring of "（空）" or "注：",
        // such as "空" or "：".
        if (!blank && !StringUtils.isEmpty(text) && (text.equals(control.getTitle()) || "-".contains(text)
                || text.equals(placeholderText) || "（空）".contains(text) || "注：".contains(text)))
        {
            blank = true;
        }

        if (!blank)
        {
            if (info == null)
            {
                info = documentMapping2.getMapping(control.getSourceTag());
            }
            // A filled item whose mapping opts out of the empty decision is still reported as
            // blank, so it never marks its region as having content.
            if (info instanceof MapItemType && !((MapItemType) info).getEmptyDecision())
            {
                return true;
            }
        }
        return blank;
    }

    // True for value items that take part in the empty decision.
    private boolean canDecideEmpty(MapItemType type)
    {
        if (type != null && type.getControlType() != ControlType.CustomCheckbox
                && type.getCellType() != ItemCellType.Measure && type.getCellType() != ItemCellType.Scale
                && type.getEmptyDecision())
        {
            return true;
        }
        return false;
    }

    private void cleanupControls()
    {
        try
        {
            // Sections flagged with the ChartData key action are removed from the document in
            // full.
            for (IMapInfo mi : this.getMapping().getChildren())
            {
                MapSection ms = mi instanceof MapSection ? (MapSection) mi : null;
                if (ms == null)
                    continue;

                if (ms.hasKeyAction(KeyActionType.ChartData))
                {
                    List<IWordControl> listw = wordDocument2.getContentControlsFromName(ms.getName());
                    for (IWordControl c : listw)
                    {
                        if (c.getDom() != null && c.getDom().getParent() != null)
                        {
                            c.getDom().getParent().removeChild(c.getDom());
                        }
                    }
                }
            }

            // remove none applicable controls
            for (ContentControlBag bag : contentControlBags)
            {
                IControlRegion region = bag.getMapping() instanceof IControlRegion
                                        ? (IControlRegion) bag.getMapping() : null;
                if (region == null)
                    continue;

                int i = 0;
                Map<String, Boolean> map = new HashMap<String, Boolean>();
                this.ApplyTo(region.getApplicableCtrl(), map);
                Boolean visible = map.get("temp");
                // Regions are removed when none of their applicability entries matches a filled
                // control value.
                if (!visible)
                {
                    if (bag.getContentControl().getParent() != null)
                        bag.getContentControl().getParent().removeChild(bag.getDomControl());
                }
            }

            // remove confirm check box
            for (ContentControlBag bag : bagsByMapping.values())
            {
                MapItemType mi = (bag.getMapping() instanceof MapItemType)
                                 ? (MapItemType) bag.getMapping() : null;

                if (mi == null)
                    continue;

                // Confirm checkboxes are always removed from the output, whatever their value.
                if (ControlType.ConfirmCheckbox.equals(mi.getControlType()))
                {
                    if (bag != null && bag.getContentControl() != null
                            && bag.getContentControl().getParent() != null)
                    {
                        bag.getContentControl().getParent().removeChild(bag.getDomControl());
                    }
                }
            }

            // The steps run in a fixed order inside one try block, so any failure is logged and
            // every later step is skipped.
            removeRowsByKeyActions();

            applySelectOptions();

            prefixNotes();
        }
        catch (Throwable t)
        {
            logger.error("processContext remove", t);
        }
    }

    private void prefixNotes()
    {
        if (controls == null || controls.size() == 0)
            return;

        for (IWordControl wordControl : controls)
        {
            boolean prefixText = false;

            String text = wordControl.getInnerText();
            // Only controls whose text starts with the note prefix "注：" are considered.
            if (!text.startsWith("注："))
                continue;

            // Find a paragraph before the control paragraph.
            XdmElement paragraph = XdmHelper.getPreviousWordComponent(wordControl.getDom());
            // The search skips empty paragraphs backwards. A table, a drawing or the document
            // start keeps the prefix. The first non-empty paragraph strips the prefix only if it
            // has an outline level above 0, i.e. a heading.
            while (paragraph != null)
            {
                if (paragraph instanceof WdTable)
                {
                    prefixText = false;
                    break;
                }

                if (paragraph instanceof WdParagraph && !((WdParagraph) paragraph).isEmptyParagraph())
                {
                    if (((WdParagraph) paragraph).isDrawing())
                    {
                        prefixText = false;
                        break;
                    }

                    if (((WdParagraph) paragraph).getOutlineLevel() > 0)
                    {
                        prefixText = true;
                    }

                    break;
                }

                paragraph = XdmHelper.getPreviousWordComponent(paragraph);
            }

            if (prefixText)
            {
                XdmNode node2 = wordControl.getDom();
                stripTextPrefix(node2, "注：");
            }
        }
    }

    /**
     * The search is depth-first over "t" elements, and only the first element whose own text
     * begins with the prefix is trimmed: "注：金额" becomes "金额". A prefix split across two text
     * elements is left as it is. Returns true once something was trimmed.
     */
    private boolean stripTextPrefix(XdmNode node, String prefix)
    {
        XdmNode child = node.getFirstChild();
        while (child != null)
        {
            if (child.isElement())
            {
                if (child.getLocalName().equals(("t")))
                {
                    String t1 = child.getInnerText();
                    if (t1.startsWith(prefix))
                    {
                        child.setInnerText(t1.substring(prefix.length()));
                        return true;
                    }
                }

                if (stripTextPrefix(child, prefix))
                    return true;
            }
            child = child.getNextSibling();
        }

        return false;
    }

    /**
     * Computed once and cached, so mappings added after the first call are not seen. Mappings with
     * a null or None key action are left out.
     */
    private List<MapInfo> getKeyActionMappings()
    {
        if (keyActionMappings == null)
        {
            keyActionMappings = new ArrayList<MapInfo>();
            for (IMapInfo mi : documentMapping2.getAllMapping().values())
            {
                if (!(mi instanceof MapInfo))
                    continue;

                MapInfo mp = (MapInfo) mi;
                if (mp.getKeyAction() == null || mp.getKeyAction() == KeyActionType.None)
                    continue;

                keyActionMappings.add(mp);
            }
        }

        return keyActionMappings;
    }

    private void removeRowsByKeyActions()
    {
        // Row and column removal run before the NotRemoveRow checks, so the checks only see rows
        // that are still rooted.
        removeRows();
        removeColumns();

        List<MapInfo> others = new ArrayList<MapInfo>();
        for (MapInfo mi : getKeyActionMappings())
        {
            // NotRemoveRow has two forms. Without a leading '#', the code is the name of a report
            // parameter that must read "true" or "false". With a leading '#', it is a '|' list of
            // "#name" references; segments without '#' are ignored.
            String value = mi.getKeyCode(KeyActionType.NotRemoveRow);
            if (StringUtils.isEmpty(value))
                continue;

            if (!value.startsWith("#"))
            {
                String key_bool = wordReport.getReportSetting().getParameterAsString(value);
                // "true" keeps the rows. "false" removes the movable row of every control with
                // this name. Any other value only logs an error and leaves the rows in place.
                if ("true".equalsIgnoreCase(key_bool))
                    continue;

                if ("false".equalsIgnoreCase(key_bool))
                {
                    List<IWordControl> listw = wordDocument2.getContentControlsFromName(mi.getName());
                    for (IWordControl c : listw)
                    {
                        WdRow row = XdmHelper.getOwnerRow(c.getDom());
                        if (row == null)
                            continue;
                        XdmElement row1 = row.getMoveTarget();
                        if (row1.getParent() != null)
                            row1.getParent().removeChild(row1);
                    }
                }
                else
                    logger.error(mi.getName() + " NotRemoveRow.keyCode=" + value
                                 + "(NOT BOOL) = " + key_bool);

                continue;
            }

            others.clear();
            String[] pa = StringUtils.split(value, '|');
            for (int i = 0; i < pa.length; i++)
            {
                if (pa[i].startsWith("#"))
                {
                    pa[i] = pa[i].substring(1);
                    IMapInfo imp = documentMapping2.getMapping(pa[i]);
                    if (imp == null || !(imp instanceof MapInfo))
                        continue;

                    others.add((MapInfo) imp);
                }
            }

            if (others.size() == 0)
            {
                logger.error("template config error: " + value + " not found @" + mi.getName());
                continue;
            }

            List<IWordControl> listw = wordDocument2.getContentControlsFromName(mi.getName());
            for (IWordControl c : listw)
            {
                WdRow row = XdmHelper.getOwnerRow(c.getDom());
                if (row == null)
                    continue;

                WdTable table = row.getOwnerTable();
                if (table == null || !table.isRooted())
                    continue;

                // A row survives only if at least one referenced control sits in a row of the same
                // table. Tables no longer attached to the document are skipped.
                boolean remove = true;
                for (MapInfo mi3 : others)
                {
                    // c is reused here as a search result. This is allowed only because its row
                    // and table were already taken from it above.
                    c = null;
                    List<IWordControl> clist = wordDocument2.getContentControlsFromName(mi3.getName());
                    for (IWordControl c2 : clist)
                    {
                        WdRow row1 = XdmHelper.getOwnerRow(c2.getDom());
                        if (row1 == null)
                            continue;

                        if (row1.getOwnerTable() == table)
                        {
                            c = c2;
                            break;
                        }
                    }

                    if (c != null)
                    {
                        remove = false;
                        break;
                    }
                }

                if (remove)
                {
                    XdmElement row1 = row.getMoveTarget();
                    if (row1 != null && row1.getParent() != null)
                        row1.getParent().removeChild(row1);
                }
            }
        }
    }

    public final boolean ApplyTo(String _applicableCtrl, Map<String, Boolean> visible)
    {
        // "temp" is written first, so callers always find a non-null Boolean under that key.
        visible.put("temp", false);
        // The format is "value@name|name2". An entry without '@' expects the value "true", and the
        // value "null" matches an empty control value. The first matching entry makes the control
        // visible and ends the scan. Unknown names and names without a filled bag are skipped.
        String[] array = _applicableCtrl.split("[|]", -1);
        for (String cstr : array)
        {
            String[] cs = cstr.split("[@]", -1);
            String value = cs.length == 1 ? "true" : cs[0];
            String key = cs.length == 1 ? cs[0] : cs[1];
            IMapInfo mi = documentMapping2.tryGetMapping(key);
            boolean used = mi != null;
            if (!used)
                continue;

            ContentControlBag bag = null;
            if ((bag = bagsByMapping.get(mi)) == null)
                continue;

            if (value.equals("null"))
            {
                value = "";
            }

            if (value.equals(bag.getValue()))
            {
                visible.put("temp", true);

                return true;
            }
        }

        return false;
    }

    /**
     * Results are cached per item in itemValues, so each scale reference is read only once per
     * builder. A fact value takes precedence over the control text.
     */
    private BigDecimal getScale(MapItemType mi, XdmElement section)
    {
        BigDecimal myInt = new BigDecimal(1);
        BigDecimal v = itemValues.get(mi);
        if (v != null)
            return v;

        String text = "1";
        IContentControl ci = wordDocument2.getContentControl(mi.getName(), "");
        WdContentControl cc = ci instanceof WdContentControl ? (WdContentControl) ci : null;

        if (cc != null)
        {
            String concept = mi.getConcept();
            if (!StringUtils.isEmpty(concept))
            {
                Fact fact = this.resolveFact(cc, mi, mi.getOwnerDocument(), this.instance);
                if (fact == null)
                {
                    text = cc.getInnerText();
                    v = MapMultiple.GetScale(text);
                    itemValues.put(mi, v);

                    return v;
                }

                text = fact.getInnerText().trim();
                v = MapMultiple.GetScale(text);
                itemValues.put(mi, v);
            }
        }
        else
            logger.error("scaleRef not found: " + mi.getName());

        return v;
    }


    /**
     * Only leaf mappings are filled. A mapping with children passes the work to them and is not
     * filled itself.
     */
    private void fillMapping(IMapInfo mi, WordDocument document)
    {
        List<IMapInfo> children = mi.getChildren();
        if (children != null && children.size() >= 1)
        {
            for (IMapInfo imi : children)
            {
                fillMapping(imi, document);
            }

            return;
        }

        // 填充乘数
        if (mi.getMapType() == MapType.Multiple)
        {
            MapMultiple mm = mi instanceof MapMultiple ? (MapMultiple) mi : null;
            if (mm != null)
            {
                // The multiple is reset to 0 first, so it stays 0 when neither a fact nor a
                // control supplies a value.
                mm.setMultiple(0);
                IContentControl ci2 = document.getContentControl(mm.getName(), "");
                WdContentControl cc = ci2 instanceof WdContentControl ? (WdContentControl) ci2 : null;

                // A concept-bound multiple takes its value from the fact, and falls back to the
                // control text only when no fact is found.
                if (!StringUtils.isEmpty(mm.getConcept()))
                {
                    Fact fact = this.resolveFact(cc, mm, documentMapping2, this.instance);
                    if (fact != null)
                    {
                        mm.setMultiple(fact.getInnerText().trim());
                    }
                    else if (cc != null)
                    {
                        mm.setMultiple(cc.text());
                    }
                }
                else if (cc != null)
                {
                    mm.setMultiple(cc.text());
                }
            }
        }

        // 填充参数
        else if (mi.getMapType() == MapType.Parameter)
        {
            MapParameter mp = mi instanceof MapParameter ? (MapParameter) mi : null;
            if (mp != null)
            {
                if (!StringUtils.isEmpty(mp.getParamId()))
                {
                    IContentControl ci2 = document.getContentControl(mp.getName(), "");
                    WdContentControl cc = ci2 instanceof WdContentControl ? (WdContentControl) ci2 : null;

                    // Loading parameters
                    if (reportSetting != null && cc != null)
                    {
                        String sval = cc.text();

                        // Parameter ids may be separated by ',', ';' or their full-width forms, so
                        // "a，b；c" yields the keys a, b and c. With more than one key, a missing
                        // value becomes an empty string so that it still uses up one placeholder
                        // slot.
                        String[] keys = mp.getParamId().replace(',', ';').replace('，', ';').replace('；', ';').split("[;]", -1);
                        for (String key : keys)
                        {
                            Object val = reportSetting.getParameters().get(key);
                            if (keys.length > 1 && val == null)
                            {
                                val = "";
                            }

                            if (val != null)
                            {
                                if (!StringUtils.isEmpty(sval) && (sval.contains("?") || sval.contains("_")))
                                {
                                    // The token is whichever of '?' or '_' comes first in the
                                    // text. Only an unbroken run of that same character is
                                    // replaced, so "第__季度" with the value 3 becomes "第3季度". Each
                                    // later key then fills the next run, because sval is updated
                                    // after every key.
                                    char token = '?';
                                    for (int i = 0; i < sval.length(); i++)
                                    {
                                        if (sval.charAt(i) == '?' || sval.charAt(i) == '_')
                                        {
                                            token = sval.charAt(i);
                                            break;
                                        }
                                    }

                                    int index = sval.indexOf(token);
                                    StringBuilder str = new StringBuilder(sval);
                                    str.deleteCharAt(index);
                                    while (index < str.length())
                                    {
                                        if (str.charAt(index) == token)
                                            str.deleteCharAt(index);
                                        else
                                            break;
                                    }

                                    str.insert(index, val.toString());
                                    sval = str.toString();
                                    cc.setText(sval);
                                    continue;
                                }

                                // Once no placeholder run is left, every remaining key replaces
                                // the whole control text, so the last such key wins.
                                cc.setText(val == null ? "" : val.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    private List<MapSection> fillPeriodControls(DocumentMapping mapping, WordDocument wordDocument)
    {
        List<MapSection> listSection = new ArrayList<MapSection>();

        for (IMapInfo mi : mapping.getMapItems())
        {
            if (mi == null)
                continue;

            fillMapping(mi, wordDocument);
        }

        // 填充期间控件
        try
        {
            // Leaf mappings are filled even when this check fails and the period step is skipped.
            if (!(this.instance != null && this.template2 != null && this.documentMapping2 != null))
                return null;

            // The values are copied into a list first, so the scan works on a fixed snapshot of
            // the mapping table.
            List<IMapInfo> icblist = new ArrayList<IMapInfo>(mapping.getAllMapping().values());
            for (IMapInfo ii : icblist)
            {
                IComboBoxControlRange ic = ii instanceof IComboBoxControlRange ? (IComboBoxControlRange) ii : null;
                if (ic == null || !ic.hasKeyAction(KeyActionType.PeriodControl))
                    continue;

                String concept = ic.getKeyCode(KeyActionType.TargetConcept);
                if (StringUtils.isEmpty(concept))
                    continue;

                XbrlConcept baseConcept = instance.getOwnerDTS().getConcept(concept);
                if (baseConcept != null)
                {
                    // All instance facts are indexed once and reused for every period control.
                    if (factsByName == null)
                    {
                        factsByName = instance.getAllFacts(true);
                    }

                    List<Fact> baseFacts = factsByName.get(baseConcept.getQName());
                    if (baseFacts == null || baseFacts.isEmpty())
                        continue;

                    String contextId = null;
                    ContextBuilder helper = this.getContextBuilder(documentMapping2);
                    try
                    {
                        contextId = helper.build(baseConcept);
                    }
                    catch (Exception e)
                    {
                        logger.error("build context ", e);
                        continue;
                    }

                    Fact baseFact = null;
                    for (Fact fo2 : baseFacts)
                    {
                        if (StringUtils.equals(fo2.getContextRef(), contextId))
                        {
                            baseFact = fo2;
                            break;
                        }
                    }

                    if (baseFact == null)
                        continue;

                    String selName = null;

                    String v = baseFact.getInnerText();
                    String myv = v;
                    if (StringUtils.isEmpty(v))
                        continue;

                    {
                        // The label marks the if block, so the break leaves the option search as
                        // soon as one option's resolved date equals the fact value.
                        MAINLOOP:
                        if (!StringUtils.isEmpty(ic.getSelectOptions()))
                        {
                            XmtSelect s = template2.getOptions().getSelectById(ic.getSelectOptions());

                            if (s != null)
                            {
                                for (XmtOption opt : s.getOptions())
                                {
                                    String date = resolvePeriod(opt.getText());
                                    if (!StringUtils.equals(myv, date))
                                        continue;

                                    selName = opt.getText();
                                    break MAINLOOP;
                                }
                            }
                        }
                    }

                    if (selName != null)
                    {
                        // Every control that shares the combo box name gets the text of the
                        // matching option.
                        for (IWordControl i : wordDocument2.getContentControlsFromName(ic.getName()))
                        {
                            i.setText(selName);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("fill period control", t);
        }

        return null;
    }

    /**
     * The file is loaded lazily from reportHome, then the template path, then config.ini. If
     * loading fails, the field stays null and the next call tries again.
     */
    IniReader getConfigIni()
    {
        if (configIni == null)
        {
            if (this.wordDocument2 == null || this.getServerContext() == null)
                return null;

            String path = this.getServerContext().getReportHome();
            path = StorageGate.makePath(path, wordDocument2.getTemplate().getReportTemplatePath());

            path = StorageGate.makePath(path, "config.ini");

            try
            {
                configIni = new IniReader(path);
            }
            catch (IOException e)
            {
                logger.error("load template config.ini", e);
            }
        }
        return configIni;
    }

    /**
     * Same lazy loading and retry rule as getConfigIni, but for template.ini.
     */
    IniReader getTemplateIni()
    {
        if (secondaryIni == null)
        {
            if (this.wordDocument2 == null || this.getServerContext() == null)
                return null;

            String path = this.getServerContext().getReportHome();
            path = StorageGate.makePath(path, wordDocument2.getTemplate().getReportTemplatePath());

            path = StorageGate.makePath(path, "template.ini");

            try
            {
                secondaryIni = new IniReader(path);
            }
            catch (IOException e)
            {
                logger.error("load template config.ini", e);
            }
        }
        return secondaryIni;
    }

    /**
     * Text that already parses as a date is returned as a date value. Otherwise the trimmed text
     * is looked up in the "period" section of config.ini to get a period id. That period's instant
     * date is preferred over its end date. If nothing resolves, the trimmed text is returned
     * unchanged.
     */
    String resolvePeriod(String text)
    {
        String v = DataFixer.tryDateValue(text, true);
        if (StringUtils.isEmpty(v))
        {
            v = text == null ? "" : text.trim();
            String cfgid = this.getConfigIni().getValue("period", v);
            if (!StringUtils.isEmpty(cfgid))
            {
                XmtPeriod cfgperiod = this.getActiveTemplate().getPeriod(cfgid);
                if (cfgperiod != null)
                {
                    if (!StringUtils.isEmpty(cfgperiod.getInstant()))
                    {
                        XmtPeriodDate myperioddate = this.getActiveTemplate().getPeriodDate(cfgperiod.getInstant());
                        String pdate = myperioddate != null ? DataFixer.tryDateValue(myperioddate.getValue(), true) : null;
                        if (!StringUtils.isEmpty(pdate))
                            v = pdate;
                    }
                    else if (!StringUtils.isEmpty(cfgperiod.getEndDate()))
                    {
                        XmtPeriodDate myperioddate = this.getActiveTemplate().getPeriodDate(cfgperiod.getEndDate());
                        String pdate = myperioddate != null ? DataFixer.tryDateValue(myperioddate.getValue(), true) : null;
                        if (!StringUtils.isEmpty(pdate))
                            v = pdate;
                    }
                }
            }
        }

        return v;
    }

    private static void logDebug(Object o)
    {
        LoggingService.debug(o.toString());
    }

    private static void logError(Object o)
    {
        logger.error(o.toString());
    }

	private List<String> sectionIndexes = new ArrayList<>();
	private boolean convertFirstControlValue;
	
	/**
	 * Runs the tuple-driven filling steps for one section. Returns 0 as soon as a column-grouped
	 * tuple has no concept, no facts or no matching facts. That early return also skips row
	 * groups, fillSectionOther and fillSectionDefault. Otherwise it returns 1.
	 */
	private int buildSection(IWordControl control, MapSection area,
        DocumentMapping mapping, XdmElement element) {
        List<Integer> matchIndexes = new ArrayList<>();
        if (sectionIndexes != null)
        {
            // Entries have the form "<section name>~<index>". Only entries with exactly two parts
            // whose name equals this area's name are kept, so "S1~3" adds 3 when the area is S1.
            // Parsing is called with -1 as its fallback argument.
            for (String index : sectionIndexes)
            {
                String[] indexes = StringUtils.split(index, '~');
                if (indexes.length == 2 && StringUtils.equals(indexes[0], area.getName()))
                {
                    matchIndexes.add(Int32.parse(indexes[1], -1));
                }
            }
        }
        
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0 && 
            StringUtils.isEmpty(area.hasColumnGroup()) && 
            StringUtils.isEmpty(area.hasRowGroup()) && 
            area.getRepeatable() != RepeatType.Table)
        {
            if (area.getRepeatable() == RepeatType.Table)
            {
                List<WdTable> tables = XdmHelper.GetTypedChildren(control.getDom(), "tbl");
                List<WdTable> dataTables = new ArrayList<>();
                for (WdTable child : tables)
                {
                    if (child.getRows().size() > 1 && child.getRows().get(0).getCells().size() > 1)
                    {
                        dataTables.add(child);
                    }
                }
                if (dataTables.size() > 0 && matchIndexes.size() > dataTables.size())
                {
                    WdTable tab = dataTables.get(dataTables.size() - 1);
                    for (int i = dataTables.size(); i < matchIndexes.size(); i++)
                    {
                        try
                        {
                            WdTable newTab = (WdTable) wordDocument2.importNode(tab, true);
                            XdmHelper.clearContents(newTab, mapping);
                            WdParagraph para = wordDocument2.createParagraph();
                            tab.getParent().insertAfter(para, tab);
                            para.getParent().insertAfter(newTab, para);
                            newTab.reset();
                            tables.add(newTab);
                        }
                        catch (DataModelException e)
                        {
                            logger.error("import tab: ", e);
                        }
                    }
                }
            }

            // Only right-extending virtual tuples are filled here. Down-extending ones are built
            // in fillSection after the child controls.
            for (VirtualTuple tuple : area.getTupleRef())
            {
                if (tuple.getOrientation() == ExtendDirection.Right)
                {
                    fillSectionVirtualTuple(control, area, mapping, element, tuple);
                }
            }
        }

        // Runs for every area with tuple references, whatever its grouping or repeat type.
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0)
        {
            fillSectionFinal(control, area, mapping, element);
        }
        if (!StringUtils.isEmpty(area.hasColumnGroup()) && area.getTupleRef() != null && area.getTupleRef().size() > 0)
        {
            for (VirtualTuple tuple : area.getTupleRef())
            {
                List ccs = XdmHelper.GetTypedChildren(control.getDom(), "sdt");
                
                XbrlConcept concept = findConcept(mapping, tuple.getTupleConcept());
                if (concept == null || !concept.isTuple())
                {
                    return 0;
                }
                QName name = concept.getQName();
                List<Fact> value = null;
                // A null element or the instance itself reads the top-level facts index. A Fact
                // element reads only that fact's children. Any other element leaves value null and
                // ends the method with 0.
                if (element == null || element instanceof XbrlInstance)
                {
                    value = factsByName.get(name);
                }
                else if (element instanceof Fact)
                {
                    value = ((Fact)element).getFacts(name);
                }
                
                if (value == null || value.size() == 0)
                {
                    return 0;
                }
                // Works on a copy so the shared factsByName list is not changed. It removes from
                // the end so that removals do not shift entries not yet visited.
                List<Fact> tupeFacts = new ArrayList<>(value);
                for (int i = tupeFacts.size() - 1; i > -1; i--)
                {
                    if (!matchesTupleFacts(tupeFacts.get(i), area, mapping, tuple))
                    {
                    	tupeFacts.remove(i);
                    }
                }

                if (tupeFacts.size() == 0)
                {
                    return 0;
                }

                // Facts are grouped by the secId attribute of their first child fact. Facts
                // without children are dropped, and a missing secId falls into the "" group. The
                // Nth group fills the Nth control, so with 3 groups and 2 controls the third group
                // is not written.
                if (ccs.size() > 1 && area.getRepeatable() == RepeatType.Table) 
                {
                    int index = 0;
                    List<NamedFact> groupnames = new ArrayList<>();

                    for (int i = 0; i < tupeFacts.size(); i++)
                    {
                        List<Fact> childs = tupeFacts.get(i).getFacts();
                        if (childs.size() > 0)
                        {
                            NamedFact nf = new NamedFact();
                            nf.name = childs.get(0).getAttributeValue("secId", "http://www.gbicc.net");
                            nf.fact = tupeFacts.get(i);
                            groupnames.add(nf);
                        }
                    }

                    Map<String, List<Fact>> map = new HashMap<>();
                    for (NamedFact fact : groupnames)
                    {
                        String name2 = fact.name;
                        if (name2 == null)
                        {
                        	name2 = "";
                        }
                        List<Fact> list = map.get(name2);
                        if (list == null)
                        {
                            list = new ArrayList<>();
                            map.put(name2, list);
                        }
                        list.add(fact.fact);
                    }
                    // HashMap iteration order is not insertion order, so which group lands in
                    // which table follows the map's ordering, not the order of the facts.
                    for (Map.Entry<String, List<Fact>> item : map.entrySet())
                    {
                        List<Fact> groupValue = item.getValue();
                        index++;
                        int pos = 0;
                        for (WdTable table : (List<WdTable>) ccs)
                        {
                            pos++;
                            if (index == pos)
                            {
                                fillTable(area, table, mapping, groupValue);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Without grouping, every table control receives the full filtered fact list.
                    for (WdTable tab : (List<WdTable>) ccs)
                    {
                        wordDocument2.getContentControls();
                        fillTable(area, tab, mapping, tupeFacts);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(area.hasRowGroup()))
        {
            fillRowGroups(control, area, mapping, element);
        }
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0 && area.getRepeatable() == RepeatType.Table &&
            StringUtils.isEmpty(area.hasColumnGroup()) && StringUtils.isEmpty(area.hasRowGroup()))
        {
            for (VirtualTuple tuple : area.getTupleRef())
            {
                if (tuple.getOrientation() == ExtendDirection.Right)
                {
                    prepareTupleRow(control, area, mapping, element, tuple);
                }
            }
        }
        fillSectionOther(control, area, mapping, element);

        fillSectionDefault(control, area, mapping, element);

        return 1;
    }

	/**
	 * Decides whether a tuple fact belongs to this virtual tuple. A catalog concept that resolves
	 * decides on its own: the fact must contain exactly one child of that concept, and that
	 * child's text must equal the configured catalog value.
	 */
	private boolean matchesTupleFacts(Fact fact, MapSection area, DocumentMapping mapping, VirtualTuple tuple) {
		if (fact == null || tuple == null)
			return false;
		Fact[] arr = fact.getFacts().toArray(new Fact[0]);
		List<MapItemType> items = area.findColumnItems(tuple, null);
		boolean flag = false;
		ContextBuilder contextBuilder = getContextBuilder(mapping);
        List<Fact> facts = new ArrayList<>();
		if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
		{
			XbrlConcept concept = findConcept(mapping, tuple.getCatalogConcept());
        	if (concept != null)
        	{
        		concept.getQName();
        		facts.clear();
        		// Concepts are compared by identity, so this relies on findConcept returning the
        		// same object the facts hold.
        		for(Fact f : arr){
        			if(f.getConcept() == concept)
        				facts.add(f);
        		}
        		if (facts.size() == 0 || facts.size() > 1)
        		{
        			return false;
        		}
	            else if (facts.size() == 1)
	            {
	                if (StringUtils.equals(facts.get(0).getInnerText(), tuple.getCatalogConceptValue()))
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	            }
        	}
		}
		
		// Otherwise the fact matches as soon as one column item finds exactly one fact in its
		// built context. Items with no MapItem, concept or context are skipped. An empty item list
		// yields false.
		for (MapItemType item : items)
		{
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			MapItem itemType = item instanceof MapItem ? (MapItem) item : null;
			if (itemType == null || concept == null)
				continue;
			QName fullName = concept.getQName();
			List<Fact> innerFacts = new ArrayList<>(Arrays.asList(arr));
			// When a parent concept is configured, the search narrows to the children of the first
			// child fact of that concept. If there is no such fact, all child facts are searched.
			if (!StringUtils.isEmpty(itemType.getParentConcept()))
			{
				XbrlConcept parentConcept = findConcept(mapping, itemType.getParentConcept());
				if (parentConcept != null)
				{
					Fact parentFact = null;
					for(Fact ff : arr){
            			if(ff.getConcept() == parentConcept) {
            				parentFact = ff;
            				break;
            			}
            		}
					if (parentFact != null)
					{
						innerFacts = parentFact.getFacts();
					}
				}
			}
			String contextId = contextBuilder.build(concept, itemType);
			if (StringUtils.isEmpty(contextId))
				continue;
			List<Fact> result = filterFacts(innerFacts, fullName, contextBuilder.getContext(contextId), itemType);
			if (result != null && result.size() == 1)
			{
				flag = true;
				break;
			}
			else
			{
				flag = false;
			}
		}
		return flag;
	}


	private void prepareTupleRow(IWordControl control, MapSection area, DocumentMapping mapping, XdmElement element,
			VirtualTuple tuple) {
	}

	 /**
	  * Fills one section's child controls and returns a success count. The count starts at the
	  * number of children. It drops for each child without a control, each unmatched item when
	  * buildNew is false, and each Multiple or Measure item. Tuples, sheets and regions add their
	  * own counts. It returns -1 when the section has no child list.
	  */
	 private int fillSection(IWordControl control, MapSection section,
		        DocumentMapping mapping, XdmElement element)
		    {
		        if (!StringUtils.isEmpty(section.getApplicableCtrl()))
		        {
		            ContentControlBag contentControlBag = new ContentControlBag();
		            contentControlBag.setMapping(section);
		            contentControlBag.setContentControl(control);
		            contentControlBags.add(contentControlBag);
		        }

		        int successCount = 0;
		        if (section != null && section.getChildren() != null)
		        {
		            // A failure while preparing the section is logged and swallowed, so the child
		            // controls are still filled.
		            try
		            {
		                buildSection(control, section, mapping, element);
		            }
		            catch (Throwable e)
		            {
		                logger.error("prepare section import", e);
		            }
		            int special = section.getSpecial();
		            boolean isTableSeciton = wordDocument2.IsTableSection(control);
		            successCount = section.getChildren().size();
		            int childCount = section.getChildren().size();
		            for (int i = 0; i < childCount; i++)
		            {
		                IMapInfo child = section.getChildren().get(i);
		                String tag = child.getName();
		                IWordControl sdt = null;
		                List<IWordControl> sdts3 = null;
		                try
		                {
		                    Object found = null;
		                    // With a current element, controls are looked up only inside it.
		                    // Otherwise a document-wide match by tag is used, but only when
		                    // nothing matches under the section's own control.
		                    if (currentElement != null)
		                    {
		                        sdts3 = wordDocument2.getContentControlsFromName(tag, currentElement);
		                        if (sdts3 != null && sdts3.size() > 0)
		                        {
		                            found = sdts3.get(0);
		                        }
		                    }
		                    else
		                    {
		                        found = wordDocument2.getContentControl(tag, "");
		                        sdts3 = wordDocument2.getContentControlsFromName(tag,
		                                control != null ? control.getDom() : null);
		                        if (sdts3 != null && sdts3.size() > 0)
		                        {
		                            found = sdts3.get(0);
		                        }
		                    }
		                    sdt = found instanceof IWordControl ? (IWordControl)found : null;
		                    if (sdt != null)
		                    {
		                        sdt.setInstancePath(instance.getDocumentURI());
		                    }
		                }
		                catch (RuntimeException e)
		                {
		                    logger.error(tag, e);
		                }
		                if (sdt != null)
		                {
		                    switch (child.getMapType())
		                    {
		                        case Tuple:
		                            // Special sections clear every nested content control before
		                            // the tuple is built, so no template text survives next to
		                            // generated rows.
		                            if (special == 1)
		                            {
		                                for (XdmElement descendant : XdmHelper.descendants(sdt.getDom(), WordDocument.sdt))
		                                {
		                                    WdContentControl cc = descendant instanceof WdContentControl ? (WdContentControl) descendant : null;
		                                    if (cc != null)
		                                    {
		                                        cc.setText("");
		                                    }
		                                }
		                            }
		                            MapTuple tuple = child instanceof MapTuple ? (MapTuple) child : null;
		                            if (tuple != null)
		                            {
		                                // The tuple's placeholder unit is removed from the count
		                                // and replaced by the number of entries the tuple
		                                // produced.
		                                successCount--;
		                                try
		                                {
		                                    int count = buildTuple(sdt, tuple, mapping, instance);
		                                    // When nothing was built and missing values should be
		                                    // filled, the report builder supplies the tuple
		                                    // content instead.
		                                    if (fillMissing && count == 0)
		                                    {
		                                        count = reportBuilder.fillTuple(sdt, tuple);
		                                    }
		                                    successCount += count;
		                                }
		                                catch (DataModelException e)
		                                {
		                                    e.printStackTrace();
		                                }
		                            }
		                            break;
		                        case Item:
		                        case Multiple:
		                        case Measure:
		                            MapItemType itemType = child instanceof MapItemType ? (MapItemType) child : null;
		                            if (itemType != null)
		                            {
		                            	// Every control with this tag is resolved separately, but
		                            	// the fallback chart and SetValue3 actions below target
		                            	// only the first control found.
		                            	for(IWordControl obj : sdts3){
		                            		Fact fact = resolveFact(obj, itemType, mapping, element);
		                                    if (fillMissing && fact == null)
		                                    {
		                                        if (itemType.getChartInfos() != null && itemType.getChartInfos().length > 0)
		                                        {
		                                            reportBuilder.buildChart(sdt, itemType);
		                                        }
		                                        if (itemType.getKeyAction() == KeyActionType.SetValue3)
		                                        {
		                                            reportBuilder.fillControl(sdt, itemType, itemType, 0);
		                                            break;
		                                        }
		                                        for (DefaultKeyAction action : itemType.getOtherActions())
		                                        {
		                                            if (action.getKeyAction() == KeyActionType.SetValue3)
		                                            {
		                                                reportBuilder.fillControl(sdt, itemType, action, 0);
		                                                break;
		                                            }
		                                        }
		                                    }
		                                    // Unresolved items count as failures unless a new
		                                    // document is being built. Inside a table section
		                                    // their content is removed according to the item's
		                                    // cell conversion type.
		                                    if (fact == null && !buildNew)
		                                    {
		                                        // 删除无法匹配的
		                                        if (isTableSeciton)
		                                        {
		                                            wordDocument2.removeContentInTable(sdt, itemType.getCellConvertType());
		                                        }
		                                        successCount--;
		                                    }
		                                    if (itemType instanceof MapMultiple || itemType instanceof MapMeasure)
		                                    {
		                                        successCount--;
		                                    }
		                                    processChartInfos(sdt, itemType, mapping);
		                            	}
		                                
		                            }
		                            break;
		                        case Loop:
		                            ForEach forEach = child instanceof ForEach ? (ForEach) child : null;
		                            if (forEach != null)
		                            {
		                                buildForEach(sdt, forEach, mapping, instance);
		                            }
		                            break;
		                        case Section:
		                            MapSection childSection = child instanceof MapSection ? (MapSection) child : null;
		                            int cnt = fillSection(sdt, childSection, mapping, instance);
		                            // Nested sections and regions recurse. When isFullyFilled
		                            // reports the control's DOM, NoConvert removes the content and
		                            // ConvertDefinedText replaces it with the section's defined
		                            // text.
		                            if (childSection != null && !buildNew)
		                            {
		                                if (childSection.getConvertSummaryRule() == ConvertType.NoConvert)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.removeContentInDocument(sdt);
		                                    }
		                                }
		                                else if (childSection.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.replaceContentInDocument(sdt, childSection);
		                                    }
		                                }
		                            }
		                            successCount += cnt;
		                            break;
		                        case Region:
		                            MapRegion region = child instanceof MapRegion ? (MapRegion) child : null;
		                            int cnt2 = buildRegion(sdt, region, mapping, instance);
		                            if (region != null && !buildNew)
		                            {
		                                if (region.getConvertSummaryRule() == ConvertType.NoConvert)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.removeContentInDocument(sdt);
		                                    }
		                                }
		                                else if (region.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.replaceContentInDocument(sdt, region);
		                                    }
		                                }
		                            }
		                            successCount += cnt2;
		                            break;
		                        case Placeholder:
		                            fillChildControls(sdt, child, mapping, element);
		                            break;
		                        default:
		                            break;
		                    }
		                }
		                else
		                {
		                    successCount--;
		                }
		            }
		            // 行扩展
		            if (control != null)
		            {
		                // Down-extending virtual tuples add rows only after all child controls are
		                // filled. A failure is logged and does not stop the remaining tuples.
		                if (section.getTupleRef().size() > 0)
		                {
		                    for (VirtualTuple tuple : section.getTupleRef())
		                    {
		                        if (tuple.getOrientation() == ExtendDirection.Down)
		                        {
		                            try
		                            {
		                                buildVirtualTuple(control.getDom(), tuple, mapping, instance);
		                            }
		                            catch (Throwable e)
		                            {
		                                logger.error("build table virtual tuple row", e);
		                            }
		                        }
		                    }
		                }
		            }
		            // Note stripping applies to every control in the whole document named after
		            // this section, not just to the control passed in.
		            if (convertFirstControlValue && control != null) {
		            	List<IWordControl> sdts = documentFile.getDocument().getContentControlsFromName(section.getName());
		            
		                for(IWordControl sdt : sdts){
		                	stripNotes(sdt.getDom(), true);
		                }
		            }
		        }
		        else
		        {
		            successCount = -1;
		        }
		        
		        return successCount;
		    }
	
	/**
	 * Walks the element depth-first and skips sdtPr property subtrees. Each leading non-blank text
	 * run that starts with "注：" loses that marker, so "注：A" becomes "A". Its value is stored
	 * trimmed. The first other non-blank text, or any non-blank text when stripPrefix is false,
	 * returns false and stops the whole walk.
	 */
	private boolean stripNotes(XdmElement node, boolean stripPrefix) {
	    XdmNode child = node.firstChild();
	    while (child != null)
	    {
	        if (child.isElement())
	        {
	            String localName = child.getLocalName();
	            if ("sdtPr".equals(localName))
	            {
	            }
	            else
	            {
	                if ("t".equals(localName))
	                {
	                    String value = CLRString.trim(child.getInnerText());
	                    if (StringUtils.isNotBlank(value))
	                    {
	                        if (!stripPrefix || !value.startsWith("注："))
	                        {
	                            return false;
	                        }
	                        else
	                        {
	                        	// Replaces every occurrence of the marker in this run, not only
	                        	// the leading one.
	                        	child.setInnerText(StringUtils.replace(value, "注：", ""));
	                        }
	                    }
	                }
	                // Child element nodes are cast to XdmElement for recursion, so non-element
	                // children must never reach this call.
	                if (!stripNotes((XdmElement) child, stripPrefix))
	                {
	                    return false;
	                }
	            }
	        }
	        child = child.getNextSibling();
	    }
	    return true;
	}
	
	private void fillTable(MapSection area, WdTable table, DocumentMapping mapping, List<Fact> facts) {
	}
	
	/**
	 * Expands table rows for each row-group tuple concept of the area, using one TableProcessor
	 * per table.
	 */
	private void fillRowGroups(IWordControl control, MapSection area, DocumentMapping mapping, XdmElement element)
    {
        List<String> dynamicContents = getRowGroupNames(area);
        if (dynamicContents == null || dynamicContents.size() == 0)
        {
            return;
        }
        // copyRows is set only inside the loops and never reset, so a value set for an earlier
        // table or concept carries into later ones.
        int copyRows = 0;
        List<WdTable> tables = XdmHelper.GetTypedChildren(control.getDom(), "tbl");
        new HashMap<>();

        for (WdTable table : tables)
        {
        	TableProcessor processor = new TableProcessor();
            for (String dynamicContent : dynamicContents)
            {
                String startFlag = "0";
                int startRows = 0;
                // The table's logical layout is rebuilt for every concept, because earlier
                // expansion may have added rows.
                table.getLogicTable().initAxisLogicTable(mapping);
                XbrlConcept concept = findConcept(mapping, dynamicContent);
                if (concept != null && concept.isTuple())
                {
                	boolean noHaveSec = false;
                    QName name = concept.getQName();
                    List<Fact> facts = null;
                    if (element == null || element instanceof XbrlInstance)
                    {
                        facts = factsByName.get(name);
                    }
                    else if (element instanceof Fact)
                    {
                        facts = ((Fact)element).getFacts(name);
                    }
                    if (facts != null && facts.size() > 0)
                    {
                        List<Fact> rowGroupFacts = new ArrayList<>(facts);
                        if (rowGroupFacts.size() > 0)
                        {
                        	outer:for (Fact rowGroupFact : rowGroupFacts)
                        	{
                        		List<Fact> chileFacts = rowGroupFact.getFacts();
                        		if (chileFacts != null && chileFacts.size() > 0) {
                        			for (Fact chileFact : chileFacts)
	                        		{
                        				if(StringUtils.isEmpty(chileFact.getAttributeValue("secId", "http://www.gbicc.net"))) {
                        					noHaveSec = true;
                        					break outer;
                        				}
	                        		}
                        		}
                        	}
                            int secId = -1;
                            int index = -1;
                            MapItemType rowType = null;
                            // Records the index of the last row holding a start-row control for
                            // this concept. Each row adds at most one start row, because of the
                            // break. copyRows becomes 1 for a control grouped directly by the
                            // concept, and 2 for a child of the concept's tuple without its own
                            // row group.
                            for (WdRow wdRow : table.getRows()) 
                            {
                                    index++;
                                    for (WdCell wdCell : wdRow.getCells())
                                    {
                                        IWordControl sdt = wdCell.getTargetControl();
                                        if (sdt != null)
                                        {
                                            MapItemType item = mapping.getItem(sdt.getTag());
                                            if (item == null)
                                            {
                                                continue;
                                            }
                                            MapTuple parentTuple = item.getParent() instanceof MapTuple ? (MapTuple)item.getParent() : null;
                                            if (StringUtils.equals(item.getRowGroupTuple(), dynamicContent))
                                            {
                                                copyRows = 1;
                                                if (item.getGroupRowType() == GroupRowType.StartRowFix)
                                                {
                                                    secId = index;
                                                    rowType = item;
                                                    startRows++;
                                                    break;
                                                }
                                            }
                                            else if (parentTuple != null && StringUtils.equals(parentTuple.getConcept(), dynamicContent) && StringUtils.isEmpty(item.getRowGroupTuple()))
                                            {
                                                copyRows = 2;
                                                if (item.getGroupRowType() == GroupRowType.StartRowFix || item.getGroupRowType() == GroupRowType.StartRowMore)
                                                {
                                                    secId = index;
                                                    rowType = item;
                                                    startRows++;
                                                    if ("0".equals(startFlag))
                                                    {
                                                        startFlag = "1";
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            }
                            GroupContext context = new GroupContext(true);
                            if ("1".equals(startFlag) || copyRows == 1)
                            {
                                // Without a start row there is nothing to copy, and this concept
                                // is skipped without remapping.
                                if (secId == -1)
                                {
                                    continue;
                                }
                                {

                                    // count covers the rows up to and including the last start
                                    // row. For example, a start row at index 2 gives 3.
                                    context.count = secId + 1;
                                    context.mapping = mapping;
                                    context.groupRow = rowType;
                                    context.facts = rowGroupFacts;

                                    // Adds one group for each fact beyond the start rows already
                                    // in the template. With 5 facts and 1 start row, the loop runs
                                    // 4 times. Layout is reset after each addition so the next
                                    // copy sees the new rows.
                                    for (int i = 1; i < rowGroupFacts.size() - startRows + 1; i++) //开始sec的组不用添加
                                    {
                                        processor.addGroupRowsTuple(context, table);
                                        table.reset(); //重算布局
                                    }
                                }

                                // The new rows must be remapped before the group tuple info is
                                // set, so their controls resolve to mapping items.
                                wordDocument2.remapTable(table, documentMapping2);
                                processor.setRowGroupTupleInfo(context, table);
                                {

                                    // 行群组扩展
                                    fillMoveTargetTuples(context, table);

                                }
                            }

                            // A tuple child without a start row falls back to plain row filling.
                            if (copyRows == 2 && "0".equals(startFlag))
                            {
                                fillSectionRows(mapping, table, area, element);
                            }
                        }
                    }
                }
            }
        }
    }

	private List<String> getRowGroupNames(IMapInfo info) {
		return collectRowGroupTuples(info, (List<String>)null);
	}

	/*
	 * 生成报表Word文档
	 */


    private SortBuilderTupleRows tupleSorter;

    /**
     * 全局行分组，行分组的Tuple。来源标签：row-group-tuple 所 在标签元素下面Item中。
     *
     */
    private List<String> collectRowGroupTuples(IMapInfo info, List<String> tuples) {
        if (tuples == null) {
            tuples = new ArrayList<>();
        }

        if (info.getChildren() == null) {
            return tuples;
        }

        for (IMapInfo child : info.getChildren()) {
            MapItemType item = child instanceof MapItemType ? (MapItemType) child : null;

            if (item != null) {
                // 检查当前的Item
                if (!StringUtils.isEmpty(item.getRowGroupKey())) {
                    if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
                        if (!tuples.contains(item.getRowGroupTuple())) {
                            tuples.add(item.getRowGroupTuple());
                        }
                    }
                }

                if (item.getChildren() != null)
                //递归子元素
                {
                    // Recursion descends through items only; children of tuples are inspected just
                    // one level deep.
                    collectRowGroupTuples((IMapInfo) item, tuples);
                }
            } else if (child instanceof MapTuple && child.getChildren() != null) {
                MapTuple myTuple = (MapTuple) child;

                boolean hasRowGroupKey = false;

                for (IMapInfo tupleChild : myTuple.getChildren()) {
                    MapItemType childItem = tupleChild instanceof MapItemType ? (MapItemType) tupleChild : null;
                    if (childItem != null && !StringUtils.isEmpty(childItem.getRowGroupKey())) {
                        hasRowGroupKey = true;
                        break;
                    }
                }
                if (hasRowGroupKey && !tuples.contains(myTuple.getConcept())) {
                    tuples.add(myTuple.getConcept());
                }
            }
        }

        return tuples;
    }

    /**
     * 填充行分组的Tuple节点到行数据中。
     */
    private void fillMoveTargetTuples(GroupContext context, WdTable table) {
        // 判断当前表格是否有行分组 定义
        if (context.groupRow == null) {
            return;
        }

        // TupleTagName 记住已经处理过的，避免重复处理
        Fact checkTagName = null;

        //转换到Document
        DocumentMapping document = (context.mapping != null) ? context.mapping : documentMapping2;
        for (int i = 0; i < table.getRows().size(); i++) {
            WdRow row = table.getRows().get(i);
            WdContentControl myControl = row.getMoveTargetControl();
            if (myControl != null) {
                // Get Tuple, Check Tuple's exists or not yet ;
                MapTuple rowTuple = document.getTuple(myControl.getSourceTag());
                if (rowTuple != null && !StringUtils.isEmpty(rowTuple.getRowGroupKey())) {
                    IMapInfo parent = ((rowTuple.getTrueSection() != null) ? rowTuple.getTrueSection() : rowTuple.getParent());
                    MapInfo parentInfo = parent instanceof MapInfo ? (MapInfo) parent : null;
                    // 先检查RowGroupKey
                    if (parentInfo == null || !StringUtils.equals(rowTuple.getRowGroupKey(), context.groupRow.getRowGroupKey())) {
                        continue;
                    }

                    String rowGroupTuple = parentInfo.getRowGroupTuple(rowTuple.getRowGroupKey());
                    if (!StringUtils.isEmpty(rowGroupTuple)) {
                        XbrlConcept rowGroupConcept = taxonomySet.getConcept(rowGroupTuple);
                        if (rowGroupConcept != null) {
                            Fact foundTuple = row.getTuple(rowGroupConcept.getQName());
                            if (foundTuple != null && foundTuple != checkTagName) {
                                checkTagName = foundTuple;
                                List<WdContentControl> contentControls = new ArrayList<>();
                                contentControls.add(myControl);
                                // All later rows whose group tuple is the same fact instance add
                                // their move-target controls, so the controls are filled together
                                // in table order.
                                for (int j = i + 1; j < table.getRows().size(); j++) {
                                    WdRow nextRow = table.getRows().get(j);
                                    if (foundTuple == nextRow.getTuple(rowGroupConcept.getQName())) {
                                        WdContentControl nextControl = nextRow.getMoveTargetControl();
                                        if (nextControl != null) {
                                            contentControls.add(nextControl);
                                        }
                                    }
                                }


                                try {
                                    buildTupleControls(contentControls, myControl, rowTuple, document,
                                            foundTuple);
                                } catch (DataModelException e) {
                                    // A failure is printed and processing continues with the next
                                    // row.
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将Fact填充进Tuple.
     *
     * @param controls 内容控件
     * @param control  内容控件
     * @param info     映射信息
     * @param map      填充数据的映射文档
     * @param element  数据元素
     * @throws DataModelException
     */
    private int buildTupleControls(List<WdContentControl> controls, WdContentControl control, MapTuple info,
                                   DocumentMapping map, XdmElement element) throws DataModelException {
        if (info == null || map == null) {
            logger.warn("tuple映射为空：" + info);
            return 0;
        }

        if (control == null) {
            // Without a control, only mappings whose xtype is "item" are built, through
            // buildCustomItem.
            if (!"item".equals(info.getXtype())) {
                return 0;
            }

            return buildCustomItem(info, map, element);
        }

        if (info.getConcept() == null) {
            logger.warn("tuple Concept为空：" + info);
            return 0;
        }

        XbrlConcept foundConcept = findConcept(map, info.getConcept());

        if ((foundConcept == null) || !foundConcept.isTuple()) {
            return 0;
        }

        QName qName = foundConcept.getQName();
        List<Fact> facts = null;
        // A null element or the instance itself reads from the global factsByName index. A Fact
        // reads its own child facts. Any other element leaves facts null, which the filter turns
        // into an empty list.
        if (element == null || (element instanceof XbrlInstance)) {
            facts = factsByName.get(qName);
        } else {
            if (element instanceof Fact) {
                facts = ((Fact) element).getFacts(qName);
            }
        }


        List<Fact> nodes = filterTupleFacts(facts, info, foundConcept, element);

        if (nodes == null || nodes.size() == 0) {
            return 0;
        }

        if (controls.size() == 0) {
            logger.warn("WordFactory.BuildTuple：未能找到名称为：的元素" + info.getName());
            return 0;
        }

        int iTupleCount = 0;
        XdmElement foundPElement = null;
        XdmElement adLast = null;

        for (int i = 0; i < nodes.size(); i++) {
            Fact item = nodes.get(i);
            if (!matchesTuple(item, info, map)) {
                continue;
            }

            iTupleCount++;

            // The first matching tuples reuse the existing controls one-to-one; once the controls
            // run out, a control is cloned for each further tuple.
            WdContentControl curControl = (iTupleCount - 1) < controls.size() ? controls.get(iTupleCount - 1) : null;

            //重用，重复建立
            //需要重复生成
            if (curControl == null) {
                //带Paragraph的容器，使用Paragraph作为重复单元
                MapTuple parentCC = null;
                if (curControl != null && curControl.getParentControl() != null) {
                    parentCC = map.getTuple(curControl.getParentControl().getSourceTag());
                }
                if (adLast == null) {
                    adLast = controls.get(controls.size() - 1);
                }
                // When the last control sits inside a w:p paragraph, the whole paragraph is copied
                // instead of the control. In that branch curControl stays null.
                if (adLast.getParent().getLocalName().equals("p"))
                //需要重复建立上级p节点
                {
                    XdmElement newP = adLast.getParent();

                    XdmElement n = (XdmElement) newP.getOwnerDocument().importNode(newP, true);
                    // New copies go after the last inserted element, keeping copies in the same
                    // order as the facts. reprocess() regenerates tags for the inserted nodes.
                    newP.getParent().insertAfter(n, (foundPElement != null) ? foundPElement : newP);

                    //找到新复制的SDT
                    List<XdmElement> lstn = XdmHelper.GetTypedChildren(n, "sdt");
                    adLast = (lstn.size() > 0) ? lstn.get(0) : null;
                    //重复生成Tag
                    this.wordDocument2.reprocess();
                } else {
                    curControl = (WdContentControl) adLast.getOwnerDocument().importNode(adLast, true);

                    // The copy becomes adLast, so the next clone is taken from the newest copy.
                    adLast.getParent().insertAfter(curControl, (foundPElement != null) ? foundPElement : adLast);
                    //重复生成Tag
                    this.wordDocument2.reprocess();

                    adLast = curControl;
                }

                if (curControl != null) {
                    // Cloned controls start with cleared ids and content before they are filled.
                    curControl.clearContentControlsIdAndContent(map);
                }
                if (parentCC == null) {
                    foundPElement = createRepeatedRow(info, item, curControl);
                }
            }

            if (curControl == null) {
                logger.warn("Tuple XdmElement is null, id:{0} tag:{1}" + item.getId()
                        + item.getAttributeValue(XbrlBuilderBase.gbiccTag));
                return 0;
            }

            //移动到控件
            for (IMapInfo child : info.getChildren()) {
                //子控件

                switch (child.getMapType()) {
                    case Tuple:
                        MapTuple childTuple = (MapTuple) child;
                        if (childTuple != null) {
                            // Only the first matching control is filled when several are found.
                            List<IWordControl> lst = findContentControls((XdmElement) curControl, childTuple.getName());
                            if (lst.size() == 0) {
                                logger.warn(("Tuple.Tuple Control missing:") + info.getName() + "."
                                        + child.getName() + " " + info.getConcept() + "/" + childTuple.getConcept());
                                continue;
                            } else if (lst.size() > 1) {
                                logger.warn(("Tuple.Tuple Control > 1:") + info.getName() + "."
                                        + child.getName() + " " + info.getConcept() + "/" + childTuple.getConcept());
                            }

                            try {
                                buildTuple(lst.get(0), childTuple, map, item);

                            } catch (DataModelException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case Item:
                    case Measure:
                    case Multiple:
                        MapItemType itemInfo = (MapItemType) child;
                        List<IWordControl> itemcontrols = XdmHelper.getInnerIContentControl(curControl, map,
                                itemInfo.getName());

                        // 重复项只能直接子项能够生效
                        if (StringUtils.isEmpty(itemInfo.getParentConcept())) {
                            if (itemcontrols.size() == 0) {
                                break;
                            } else if (itemcontrols.size() > 1) {
                                logger.warn(
                                        ("Tuple.Item Control count > 1:") + info.getName() + "." + child.getName()
                                                + " " + info.getConcept() + "/" + itemInfo.getConcept());
                                // When several controls match, only the first is filled.
                                fillFromExistingFacts(itemcontrols.get(0), itemInfo, map, item);
                            } else if (itemcontrols.size() == 1) {
                                if (StringUtils.isEmpty(itemInfo.getParentConcept())) {
                                    fillFromExistingFacts(itemcontrols.get(0), itemInfo, map, item);
                                } else {
                                    fillNestedItems(itemInfo, item, itemcontrols.get(0), map, 0, curControl);
                                }

                            }
                        } else {
                            if (itemcontrols.size() > 0) {
                                fillNestedItems(itemInfo, item, itemcontrols.get(0), map, 0, curControl);
                            }
                        }
                        break;
                    case Dimension:
                        resolveFact((IWordControl) curControl, (MapItemType) child, map, (XdmElement) item);
                        break;
                }
            }

            // Repeated rows are filled after all children, then the tuple is registered with the
            // sorter. The sorter is created once and shared by later calls on this builder.
            fillRepeatedRows(info, curControl, item, map);

            if (tupleSorter == null) {
                tupleSorter = new SortBuilderTupleRows(wordDocument2);
            }

            tupleSorter.collectSortTuples(info, curControl, item);

        }
        // Returns the number of filtered tuple facts, not iTupleCount.
        return nodes.size();
    }

    public boolean isIgnoreDate() {
        return ignoreDate;
    }

    public void setIgnoreDate(boolean val) {
        ignoreDate = val;
    }

    //tuple过滤（用上下文过滤）：非数字子项在事实中存在时，只保留上下文一致（或忽略日期）的tuple
    private List<Fact> filterTupleFacts(List<Fact> facts, IMapInfo info, XbrlConcept tuple,
                                        XdmElement element) {
        if (facts == null) {
            return new ArrayList<>();
        }

        if (facts.size() == 0) {
            // An empty input is returned as the same list instance, not a copy.
            return facts;
        }

        // The date check is skipped when either the builder flag or the mapping's ignore-period
        // setting is on.
        boolean ignoreDate = isIgnoreDate();
        //检查忽略时间开关
        if (!ignoreDate) {
            ignoreDate = info.isIgnorePeriod();
        }
        ITuple itp = (info instanceof ITuple) ? (ITuple) info : null;
        if (itp == null && info instanceof MapSection) {
            itp = ((MapSection) info).asTuple();
        }
        if (itp == null) {
            // Mappings that are neither tuples nor sections convertible to tuples are not
            // filtered.
            return facts;
        }

        List<Fact> ret = new ArrayList<>();

        if (facts == null || facts.size() <= 0) {
            return ret;
        }

        TaxonomySet taxonomySet = this.taxonomySet;
        List<XbrlConcept> queryList = new ArrayList<>();

        // 获取tuple下在事实中出现的所有非数字子项
        for (XbrlConcept et : tuple.getChildConcepts())

        {
            XbrlConcept child = taxonomySet.getConcept(et.getQName());
            if (child != null && !child.isNumeric() && child.isItem()) {
                boolean flag = false;
                for (Iterator<Fact> it = facts.iterator(); it.hasNext(); ) {
                    Fact fact = it.next();

                    if (fact.element(child.getQName()) != null) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    queryList.add(child);
                }
            }

        }

        // With no such child present, every tuple is kept.
        if (queryList.size() <= 0) {
            for (Fact fact : facts) {
                ret.add(fact);
            }
            return ret;
        }
        List<Pair<XbrlConcept, MapItemType>> infos = new ArrayList<>();
        if (itp.getChildren() != null) {
            for (IMapInfo child : itp.getChildren()) {
                MapItemType itm = (child instanceof MapItemType) ? (MapItemType) child : null;
                if (itm == null || StringUtils.isEmpty(child.getConcept())) {
                    continue;
                }
                XbrlConcept et = taxonomySet.getConcept(child.getConcept());
                if (et == null) {
                    continue;
                }
                infos.add(new Pair<XbrlConcept, MapItemType>(et, itm));
            }
        } else {
            logger.warn("tuple.children is null" + itp.getName() + " " + itp.getConcept());
        }


        for (Iterator<Fact> it = facts.iterator(); it.hasNext(); ) {
            Fact pItem = it.next();

            boolean flagItem = false;
            int hasFact = 0;
            for (Pair<XbrlConcept, MapItemType> map : infos) {
                // A child counts only if it is both queried and mapped in the tuple's children,
                // since the context id is built from its mapping.
                if (queryList.contains(map.getKey())) {
                    List<Fact> coll = (List<Fact>) pItem.getFacts(map.getKey().getQName());

                    if (coll != null && coll.size() > 0) {
                        hasFact += coll.size();
                        String contextId = getContextBuilder(documentMapping2).build(map.getKey(), map.getValue());

                        for (Iterator<Fact> item = coll.iterator(); item.hasNext(); ) {
                            Fact child = item.next();

                            if (StringUtils.equals(child.getContextRef(), contextId) || ignoreDate) {
                                flagItem = true;
                                break;
                            }
                        }

                    }
                }


                if (flagItem) {
                    break;
                }

            }
            // A tuple is kept if one queried child has a fact in the built context (or dates are
            // ignored). A tuple with no queried child facts at all is also kept.
            if (flagItem || hasFact == 0) {
                ret.add(pItem);
            }
        }

        return ret;
    }

    /**
     * 根据Item的parent-concept，用当前Tuple下嵌套的Tuple事实填充控件
     *
     * @param curTuple 当前事实数据
     */
    private void fillNestedItems(MapItemType item, Fact curTuple, IWordControl control,
                                 DocumentMapping map, int iTupleIndex, WdContentControl pControl) {

        // Only items with a parent-concept are filled from nested tuples.
        if (StringUtils.isEmpty(item.getParentConcept())) {
            return;
        }

        List<Fact> list = new ArrayList<Fact>();
        for (Fact myFact : (List<Fact>) (List) curTuple.getFacts()) {
            if (myFact.isTuple()) {
                list.add(myFact);
            }
        }

        // The control is filled from the nested tuple at iTupleIndex only when that many nested
        // tuples exist.
        if (list.size() >= iTupleIndex + 1) {
            fillFromExistingFacts(control, item, map, list.get(iTupleIndex));
        }

        if (pControl == null || pControl.getTargetRow() == null) {
            return;
        }

        {
            WdRow curTr = pControl != null ? pControl.getTargetRow() : null;
            if (curTr != null) {
                // 重复从事实中进行填充
                WdTable curTbl = curTr.getOwnerTable();
                List<XdmElement> rows = XdmHelper.GetTypedChildren(curTbl, "tr");
                int iRowIndex = rows.indexOf(curTr);
                // 从第二个Fact开始填充
                for (int i = 1; i < list.size(); i++) {
                    Fact child = list.get(i);

                    int iNextRowIndex = iRowIndex + i;
                    if (iNextRowIndex < rows.size())

                    {
                        {
                            WdRow nextRow = (WdRow) rows.get(iNextRowIndex);
                            if (nextRow.getMergeType() == VerticalMergeType.Merge) {

                                // 合并模式
                                List<IWordControl> lstControls = XdmHelper.getInnerIContentControl(nextRow, map, item.getName());
                                if (lstControls != null && lstControls.size() > 0) {
                                    fillFromExistingFacts(lstControls.get(0), item, map, child);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 填充节点
     *
     * @param section      单个映射节点
     * @param sectionfacts 召回的fact
     */
    private int fillSectionRows(DocumentMapping map, WdTable tbl, MapSection section, XdmElement sectionfacts) {

        //Document -》 section-》 元素
        Map<String, Integer> tupleMap = collectDefaultRows(section);

        // Maps a rowGroupId to the tuple facts of that group, in the order the tuples were met.
        Map<String, List<Fact>> tupleRowGroupList = new HashMap<>();
        TableProcessor tp = new TableProcessor();
        for (Map.Entry<String, Integer> entry : tupleMap.entrySet()) {
            XbrlConcept found = findConcept(map, entry.getKey());
            if (found == null) {
                continue;
            }
            QName myName = found.getQName();

            List<Fact> list = null;
            if ((sectionfacts == null) || (sectionfacts instanceof XbrlInstance)) {
                list = factsByName.get(myName);
            } else {

                if (sectionfacts instanceof Fact) {
                    list = ((Fact) sectionfacts).getFacts(myName);
                }
            }

            if (list == null || list.size() <= 0) {
                continue;
            }

            for (Fact tuple : list) {
                List<Fact> chils = (List<Fact>) (List) tuple.getFacts();
                if (chils == null || chils.size() <= 0) {
                    continue;
                }

                for (Fact it : chils) {
                    String rowgroup = it.getAttributeValue("rowGroupId", "http://www.gbicc.net");
                    if (StringUtils.isEmpty(rowgroup)) {
                        continue;
                    }

                    // Each tuple is filed under the rowGroupId of the first child fact that
                    // carries one. The break stops the scan after that child, so later children
                    // never move the tuple to another group.
                    if (tupleRowGroupList.size() <= 0) {
                        List<Fact> tmpFactList = new ArrayList<>();
                        tmpFactList.add(tuple);
                        tupleRowGroupList.put(rowgroup, tmpFactList);
                        break;
                    } else {

                        List<Fact> tmpFactList = tupleRowGroupList.get(rowgroup);
                        if (tmpFactList != null && !tmpFactList.contains(tuple)) {
                            tmpFactList.add(tuple);
                            tupleRowGroupList.put(rowgroup, tmpFactList);
                            break;
                        } else {
                            tmpFactList = new ArrayList<>();
                            tmpFactList.add(tuple);
                            tupleRowGroupList.put(rowgroup, tmpFactList);
                            break;
                        }
                    }


                }//for fact
            } //for list

            int tupleIndex = 0;
            int groupIndex = 0;
            int groupAddCount = 0;
            int lastGroupIndex = 0;
            int addRows = 0;


            for (WdRow row : tbl.getRows()) {
                WdContentControl myControl = null;
                if (row.getMoveTarget() instanceof WdContentControl) {
                    myControl = (WdContentControl) row.getMoveTarget();
                }

                if (myControl == null) {
                    continue;
                }

                MapTuple t = null;
                IMapInfo ii = map.getMapping(myControl.getSourceTag());
                if (ii instanceof MapTuple) t = (MapTuple) ii;
                if (t != null && StringUtils.equals(t.getConcept(), entry.getKey())) {
                    tupleIndex++;
                    // Group number is the ceiling of tupleIndex / defaultRows, counted from 1.
                    // With defaultRows 3, tuple rows 1 to 3 fall in group 1 and row 4 starts group
                    // 2. A new group triggers the row-count check below only once.
                    int iNewGroupIndex = (tupleIndex % t.getDefaultRows() != 0) ? ((tupleIndex / t.getDefaultRows()) + 1) : ((tupleIndex / t.getDefaultRows()));

                    if (groupIndex != iNewGroupIndex) {
                        groupIndex = iNewGroupIndex;
                        int iCurGroup = 0;

                        // Groups are matched by position in the iteration order of
                        // tupleRowGroupList, so the Nth entry is taken as group N.
                        for (Map.Entry<String, List<Fact>> entry2 : tupleRowGroupList.entrySet()) {
                            iCurGroup++;
                            if (iCurGroup > groupIndex)
                                break;
                            if (groupIndex != iCurGroup) {
                                continue;
                            }

                            // Extra rows for this group are its fact count minus the template's
                            // default rows. A group of 5 facts with defaultRows 3 gives 2 added
                            // rows; zero or a negative value adds nothing.
                            addRows = entry2.getValue().size() - t.getDefaultRows();
                            if (addRows > 0) {
                                break;
                            }
                        }

                        if (addRows > 0) {

                            ActiveContext ac = new ActiveContext(true);
                            // Rows with index -1 get no added rows, even when their group has more
                            // facts than default rows.
                            if (row.getRowIndex() != -1) {
                                ac.rowIndex = row.getRowIndex();
                                ac.mapping = map;
                                if (taxonomySet != null) {
                                    // The taxonomy set is written onto the shared mapping, so it
                                    // stays set after this call.
                                    ac.mapping.setTaxonomySet(taxonomySet);
                                }
                                // One serial row is added per missing row, starting from this
                                // row's index.
                                for (int i = 0; i < addRows; i++) {
                                    tp.addSerialRows(ac, tbl);
                                }
                                // Remap after inserting rows so the table's rows and controls
                                // reflect the new layout before facts are assigned.
                                this.wordDocument2.remapTable(tbl, this.documentMapping2);
                            }


                        }
                    }
                } else {
                    continue;
                }

            }

            // Runs once per tuple concept, after any rows for that concept have been added, so
            // assignment sees the expanded table.
            assignRowTupleFacts(tupleRowGroupList, entry.getKey(), tbl, map);

        } //for entry tupleMap

        // Always returns 0; the row count is not reported.
        return 0;

    }

    /**
     * 赋值tr行的tupleFacts
     */
    private int assignRowTupleFacts(Map<String, List<Fact>> tupleRowGroupList, String myName, WdTable tbl, DocumentMapping map) {
        int index = -1; //从0开始
        int tupleRowCount = 0;
        int tupleIndex = 0;
        int CurGroup = 0;
        int groupIndex = 0;
        int addRows = 0;
        int groupAddCount = 0;
        int lastGroupIndex = 0;

        //初始化
        if (map != null && map.getTaggingType() == TaggingType.Axis) {
            // For Axis tagging, the table is reset and its logic table rebuilt before rows are
            // read, so rows added earlier are visible.
            tbl.reset();
            //重新销毁就标签
            tbl.getLogicTable().initAxisLogicTable(map, map.getMapping(XdmHelper.getParentControl(tbl)));
        }

        for (WdRow row : tbl.getRows()) {
            WdContentControl myControl = null;
            if (row.getMoveTarget() instanceof WdContentControl) {
                myControl = (WdContentControl) row.getMoveTarget();
            }

            if (myControl == null) {
                continue;
            }

            MapTuple t = null;
            IMapInfo ii = map.getMapping(myControl.getSourceTag());
            if (ii instanceof MapTuple) t = (MapTuple) ii;

            if (t != null && t.getChildren() != null) {

                for (IMapInfo info : t.getChildren()) {
                    MapItemType item = null;
                    if (info instanceof MapItemType) {
                        item = (MapItemType) info;
                    }

                    if (item != null && !StringUtils.isEmpty(item.getRowGroupKey()) &&
                            item.getGroupRowType() == GroupRowType.StartRowFix)
                    //出现了新的group,
                    {
                        // A row whose tuple has a StartRowFix row-group item opens the next group
                        // (counted from 1) and restarts the tuple counter.
                        groupIndex++;
                        tupleIndex = 0; //重新归零
                        break;
                    }
                }

                if (lastGroupIndex != groupIndex)
                //出现了新的group
                {
                    lastGroupIndex = groupIndex;
                }

                // Rows of the requested concept get the tupleIndex-th fact of the groupIndex-th
                // group. For example, the third such row after the second start row takes get(2)
                // from group 2. Rows beyond the group's size are only flagged, with no fact set.
                if (StringUtils.equals(t.getConcept(), myName)) {

                    //找对应的group
                    CurGroup = 0; //从0开始
                    tupleIndex++; //从1开始
                    for (Map.Entry<String, List<Fact>> entry2 : tupleRowGroupList.entrySet()) {
                        CurGroup++;
                        if (CurGroup == groupIndex) {
                            row.setTupleFact(true);
                            if (entry2.getValue().size() >= tupleIndex) {
                                row.setTupleFact(entry2.getValue().get(tupleIndex - 1));
                                break;
                            }
                        }
                    }//for
                }
                tupleRowCount++;
            }
        } //for tbl

        // index never changes, so this always returns 0.
        return index + 1;
    }

	/*
	 * Fills the content controls of a Word document from XBRL facts, following a document mapping.
	 */

    /**
     * Stays null until initSymbolReplacements runs.
     */
    private Map<String, String> nameMap = null;

    /**
     * 对含有分组行项目的tuple，按concept记录其默认行数
     */
    private Map<String, Integer> collectDefaultRows(IMapInfo mapInfo) {
        Map<String, Integer> table = new HashMap<String, Integer>();
        // A missing mapping or missing children gives an empty map, never null.
        if (mapInfo == null || mapInfo.getChildren() == null) {
            return table;
        }
        // Only direct MapTuple children are examined. A tuple qualifies when some child item has a
        // non-empty row group key and a group row type other than StartRowFix.
        for (IMapInfo i : mapInfo.getChildren()) {
            MapTuple tuple = null;
            if (i instanceof MapTuple) {
                tuple = (MapTuple) i;
            } else {
                continue;
            }
            if (tuple.getChildren() == null) {
                continue;
            }

            boolean hasGroupRow = false;
            for (IMapInfo j : tuple.getChildren()) {
                MapItemType item = null;
                if (j instanceof MapItemType) {
                    item = (MapItemType) j;
                }

                if (item == null || StringUtils.isEmpty(item.getRowGroupKey())) {
                    continue;
                }

                if (item.getGroupRowType() == GroupRowType.StartRowFix
                    || item.getGroupRowType() == GroupRowType.StartRowFix) {
                    continue;
                }
                hasGroupRow = true;
                break;
            }

            if (!hasGroupRow) {
                continue; // skip this tuple
            }

            // keep the first default rows per concept
            if (table.size() == 0) {
                table.put(tuple.getConcept(), tuple.getDefaultRows());
            } else {
                Integer rows = table.get(tuple.getConcept());
                if (rows == null) {
                    table.put(tuple.getConcept(), tuple.getDefaultRows());
                }
            }
        }

        return table;
    }

    private void fillSectionDefault(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionOther(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionFinal(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionVirtualTuple(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact,
                                         VirtualTuple v) {
    }

    // endregion

    // region 遍历填充报告 buildRegion 填充数据报表

    /**
     * 遍历映射部分
     */
    private int buildRegion(IWordControl cc, MapRegion region, DocumentMapping dmap, XdmElement fact) {
        // 若设置了附加的条件控件，则加入正文判断已赋值部分的集合中
        if (!StringUtils.isEmpty(region.getApplicableCtrl())) {
            // The region is registered with its control before its children are checked, so a
            // region without children is still recorded.
            ContentControlBag ccb = new ContentControlBag();
            ccb.setMapping(region);
            ccb.setContentControl(cc);
            contentControlBags.add(ccb);
        }

        if (region == null || region.getChildren() == null) {
            // -1 marks a region without children, as distinct from 0 controls filled.
            return -1;
        }

        wordDocument2.IsTableSection(cc);

        int filledCount = 0;
        int childrenCount = region.getChildren().size();
        for (int i = 0; i < childrenCount; i++) {
            IMapInfo ma = region.getChildren().get(i);
            String sourceTag = ma.getName();
            IWordControl childCC = null;

            try {
                // The lookup is limited to the region's own DOM. With several matches the first is
                // used and a warning logged. A lookup exception is logged and the child is treated
                // as not found.
                List<IWordControl> childCCArray = wordDocument2.getContentControlsFromName(sourceTag, cc.getDom());
                if (childCCArray.isEmpty()) {
                    childCC = null;
                } else if (childCCArray.size() == 1) {
                    childCC = childCCArray.get(0);
                } else {
                    childCC = childCCArray.get(0);
                    logger.warn("find more controls " + childCCArray.size() + " " + sourceTag);
                }
            } catch (RuntimeException e) {
                logger.error(sourceTag);
                logger.error(e.getMessage());
            }

            // With no control for the child, only tuples are still attempted, with a null row. All
            // other entries are skipped.
            if (childCC == null) {
                // try for tuple
                MapTuple t = ma instanceof MapTuple ? (MapTuple) ma : null;
                if (t != null) {
                    try {
                        filledCount += buildTuple(null, t, dmap, instance);
                    } catch (DataModelException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            switch (ma.getMapType()) {
                case Item:
                case Measure:
                case Multiple:
                    MapItemType mi = ma instanceof MapItemType ? (MapItemType) ma : null;
                    if (mi != null) {
                        Fact mif = resolveFact(childCC, mi, dmap, fact);
                        // A resolved fact counts as one filled control.
                        int iResult = mif != null ? 1 : 0;
                        // With fillMissing set and no fact found, charts are still built. A
                        // SetValue3 action is then filled with 0: the item's own action, else the
                        // first matching one among its other actions.
                        if (fillMissing && mif == null) {
                            if (mi.getChartInfos() != null && mi.getChartInfos().length > 0) {
                                reportBuilder.buildChart(childCC, mi);
                            }
                            if (mi.getKeyAction() == KeyActionType.SetValue3) {
                                reportBuilder.fillControl(childCC, mi, mi, 0); // 控制类型的空填充为0
                                // This break leaves the switch, so processChartInfos is not run
                                // and nothing is counted for this item.
                                break;
                            } else {
                                for (DefaultKeyAction da : mi.getOtherActions()) {
                                    if (da.getKeyAction() == KeyActionType.SetValue3) {
                                        reportBuilder.fillControl(childCC, mi, da, 0);
                                        break;
                                    }
                                }
                            }
                        }
                        if (mi instanceof MapMultiple || mi instanceof MapMeasure) {
                            iResult = 0; // ignore multi-value and measure items
                        }
                        // Infos数据赋值
                        processChartInfos(childCC, mi, dmap);
                        filledCount += iResult;
                    }
                    break;
                case Tuple:
                    MapTuple t = ma instanceof MapTuple ? (MapTuple) ma : null;
                    if (t != null) {
                        try {
                            filledCount += buildTuple(childCC, t, dmap, instance);
                        } catch (DataModelException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case Loop:
                    ForEach fe = ma instanceof ForEach ? (ForEach) ma : null;
                    if (fe != null) {
                        buildForEach(childCC, fe, dmap, instance);
                    }
                    break;
                case Section:
                    MapSection s = ma instanceof MapSection ? (MapSection) ma : null;
                    filledCount += this.fillSection(childCC, s, dmap, instance);
                    // When building into an existing document, a section or region whose DOM
                    // isFullyFilled reports true is handled by its rule. NoConvert removes it;
                    // ConvertDefinedText replaces it. Other rules leave it in place.
                    if (!buildNew) {
                        if (s != null) {
                            if (s.getConvertSummaryRule() == ConvertType.NoConvert) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.removeContentInDocument(childCC);
                                }
                            } else if (s.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.replaceContentInDocument(childCC, s);
                                }
                            }
                        }
                    }
                    break;
                case Region:
                    MapRegion r = ma instanceof MapRegion ? (MapRegion) ma : null;
                    filledCount += buildRegion(childCC, r, dmap, instance);
                    if (!buildNew) {
                        if (r != null) {
                            if (r.getConvertSummaryRule() == ConvertType.NoConvert) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.removeContentInDocument(childCC);
                                }
                            } else if (r.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.replaceContentInDocument(childCC, r);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // Virtual tuples run after all children are filled, and only downward ones are built. A
        // failure is logged for that tuple alone, and the rest still run.
        if (cc != null && region != null && region.getTupleRef().size() > 0) {
            for (VirtualTuple vt : region.getTupleRef()) {
                if (vt.getOrientation() == ExtendDirection.Down)
                    try {
                        buildVirtualTuple(cc.getDom(), vt, dmap, instance);
                    } catch (Throwable e) {
                        logger.error("build table virtual tuple row", e);
                    }
            }
        }

        return filledCount;
    }

    private void buildForEach(IWordControl cc, ForEach fe, DocumentMapping dmap, XdmElement fact) {
        if (fe != null && fe.getChildren() != null) {
            return;
        }
    }

    /**
     * 列表中的Tuple填充
     */
    private int buildTuple(IWordControl row, MapTuple mapTuple, DocumentMapping dmap, XdmElement fact)
        throws DataModelException {
        if (mapTuple == null || dmap == null) {
            LoggingService.debug("tuple映射为空：" + mapTuple);
            return 0;
        }

        // Without a row control, only tuples whose xtype is "item" are built. getXtype() must then
        // be non-null. Every other tuple yields 0.
        if (row == null) {
            if (mapTuple.getXtype().equals("item"))
            {
                return buildCustomItem(mapTuple, dmap, fact);
            } else {
                return 0;
            }
        }

        if (!StringUtils.isEmpty(mapTuple.getRowGroupKey())) {
            return buildTupleRows(row, mapTuple, dmap, fact);
        }

        if (mapTuple.getConcept() == null) {
            LoggingService.debug("tuple Concept为空：" + mapTuple);
            return 0;
        }

        // 找到tuple的元素
        XbrlConcept concept = this.findConcept(dmap, mapTuple.getConcept());
        if (concept == null || !concept.isTuple()) {
            return 0;
        }

        QName tupleName = concept.getQName();
        List<Fact> items = null;
        // At the top level, the tuple facts come from the prebuilt name index. Inside a parent
        // tuple fact, they come from that fact's own children.
        if (fact == null || fact instanceof XbrlInstance) {
            items = factsByName.get(tupleName);
        } else if (fact instanceof Fact) {
            items = ((Fact) fact).getFacts(tupleName);
        }
        if (items == null || items.isEmpty()) {
            return 0;
        }

        // 寻找同名的content control
        List<WdContentControl> sdts = findContentControls(row.getParent(), mapTuple.getName());
        if (sdts.isEmpty()) {
            logger.error(String.format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素", mapTuple.getName()));
            return 0; // 没有找到content control
        }

        // 循环赋值
        int fillCount = 0;
        // bindCC advances only for facts that pass matchesTuple, so skipped facts never use up a
        // row. With 3 matching facts and 2 existing rows, the third fact gets a cloned row.
        int bindCC = -1; // 占用的cc
        XdmElement previousCC = null;
        XdmElement referenceCC = null;
        for (int i = 0; i < items.size(); i++) {
            Fact tf = items.get(i);
            if (!this.matchesTuple(tf, mapTuple, dmap)) {
                continue;
            }

            bindCC++; // 下一个
            WdContentControl cc = sdts.size() > bindCC ? sdts.get(bindCC) : null;
            if (cc == null) {
                // 构件不够，找模板行克隆并插入
                if (referenceCC == null) {
                    // The clone source starts as the last existing control. After that, each new
                    // clone becomes the source for the next one. Every clone is inserted after the
                    // row just produced by createRepeatedRow, so the rows keep the order of the
                    // facts.
                    referenceCC = sdts.get(sdts.size() - 1);
                }
                XdmNode cloneNode = referenceCC.getOwnerDocument().importNode(referenceCC, true);
                cc = cloneNode instanceof WdContentControl ? (WdContentControl) cloneNode : null;
                referenceCC.getParent().insertAfter(cc, previousCC != null ? previousCC : referenceCC);
                referenceCC = cc;

                if (cc != null) {
                    // 新插入行的控件，清除id信息，清除绑定项
                    cc.clearContentControlsIdAndContent(dmap);
                    cc.clearEmptyPLable(cc.getDom());
                    for (XdmElement te : XdmHelper.getTypedChildren(cc, WordDocument.tc)) {
                        if (te instanceof WdCell) { // 行内单元格克隆的合并相关设置复原
                            WdCell wc = (WdCell) te;
                            WdContentControl actCC = wc.getContentControl();
                            IMapInfo atp = documentMapping2.getMapping(actCC != null ? actCC.getSourceTag() : null);
                            MapInfo ai = atp instanceof MapInfo ? (MapInfo) atp : null;
                            // For cells configured with VMERGE_SAME_CELLS, the cloned row starts a
                            // fresh vertical merge instead of copying the merge state of its
                            // source cell.
                            if (ai != null && ai.hasKeyCode(KeyActionType.Dummy, "VMERGE_SAME_CELLS"))
                                wc.setVerticalMergeType(VerticalMergeType.Restart);
                        }
                    }
                }
            }
            previousCC = createRepeatedRow(mapTuple, tf, cc);
            // If a clone is not a WdContentControl, the whole tuple returns 0 and the count
            // gathered so far is discarded.
            if (cc == null) {
                logger.error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", tf.getId(),
                    tf.getAttribute(XbrlBuilderBase.gbiccTag)));
                return 0;
            }
            cc.setTargetFact(tf); // 模板展开的控件，绑定的fact信息

            // 遍历子节点赋值。
            for (IMapInfo mb : mapTuple.getChildren()) {
                switch (mb.getMapType()) {
                    // 替换值
                    case Item:
                    case Measure:
                    case Multiple:
                        MapItemType mi = mb instanceof MapItemType ? (MapItemType) mb : null;
                        if (mi == null) {
                            // An Item, Measure or Multiple entry that is not a MapItemType is a
                            // mapping error and stops the build.
                            throw new IllegalArgumentException("mapItem");
                        }
                        List<WdContentControl> ccArray = cc.getContentControls(cc, mi.getName());
                        // An item without a parent concept needs exactly one matching control.
                        // With zero or several, it is logged and skipped. Only these items add to
                        // fillCount; items filled through a parent concept are not counted.
                        if (StringUtils.isEmpty(mi.getParentConcept())) {
                            if (ccArray.size() == 0) {
                                logger.error(
                                    "Tuple.Item Control missing:" + mapTuple.getName() + "." + mb.getName() + " "
                                        + mapTuple.getConcept() + "/" + mi.getConcept());
                                continue;
                            } else if (ccArray.size() > 1) {
                                logger.error("Tuple.Item Control count > 1:" + mapTuple.getName() + "." + mb.getName()
                                    + " " + mapTuple.getConcept() + "/" + mi.getConcept());
                                continue;
                            } else if (ccArray.size() == 1) {
                                if (StringUtils.isEmpty(mi.getParentConcept())) {
                                    fillCount += fillFromExistingFacts(ccArray.get(0), mi, dmap, tf) ? 1 : 0;
                                } else {
                                    fillTupleItem(mi, tf, ccArray.get(0), dmap, 0);
                                }
                            }
                        } else {
                            if (ccArray.size() > 0) {
                                fillTupleItem(mi, tf, ccArray.get(0), dmap, 0);
                            }
                        }
                        break;
                    case Tuple:
                        MapTuple mt = mb instanceof MapTuple ? (MapTuple) mb : null;
                        if (mt == null) {
                            break;
                        }
                        WdContentControl subCC = null;
                        ccArray = cc.getContentControls(cc, mt.getName());
                        if (ccArray.isEmpty()) {
                            logger.error(
                                "Tuple.Tuple Control missing:" + mapTuple.getName() + "." + mb.getName() + " "
                                    + mapTuple.getConcept() + "/" + mt.getConcept());
                            continue;
                        } else if (ccArray.size() > 1) {
                            logger.error("Tuple.Tuple Control count > 1:" + mapTuple.getName() + "." + mb.getName()
                                + " " + mapTuple.getConcept() + "/" + mt.getConcept());
                        }
                        // When several controls match, the first one is used. The nested tuple is
                        // built with the current tuple fact as its parent, and its count is added
                        // here.
                        subCC = ccArray.get(0);
                        fillCount += buildTuple(subCC, mt, dmap, tf);
                        break;
                    case Placeholder:
                        MapPlaceholder mph = mb instanceof MapPlaceholder ? (MapPlaceholder) mb : null;
                        if (mph != null) {
                            ccArray = cc.getContentControls(cc, mph.getName());
                            if (ccArray != null && ccArray.size() > 0) {
                                // A placeholder fills every control with its name, not just the
                                // first.
                                for (WdContentControl mpcc : ccArray) {
                                    fillControl(mpcc, mph, dmap, tf);
                                }
                            }
                        }
                        break;
                }
            }
            // 填充循环行
            fillRepeatedRows(mapTuple, cc, tf, dmap);
        }
        return fillCount;
    }

    // endregion

    // region 表格赋值后的单位、附注等标记内容处理

    private void applyOutputRangeValue(IMapInfo ai, List<IWordControl> ccKids) {
        if (ccKids == null || ai == null) {
            return;
        }

        // ai must be a MapInfo; the cast throws for any other IMapInfo.
        String text = ((MapInfo) ai).getKeyCode(KeyActionType.OutputRangeValue);
        if (StringUtils.isEmpty(text)) {
            return; // 配置了配对数据才处理
        }
        // StringUtils.split drops empty tokens, so "a||b" yields two tags, not three. Each tag
        // binds to the first child control with that source tag.
        String[] tags = StringUtils.split(text, '|');
        IWordControl[] bindCCs = new IWordControl[tags.length];
        for (int i = 0; i < tags.length; i++) {
            for (IWordControl look : ccKids) {
                if (StringUtils.equals(look.getSourceTag(), tags[i])) {
                    bindCCs[i] = look;
                    break;
                }
            }
        }
        // A single unmatched tag aborts the whole pairing, so no control is changed.
        for (IWordControl cc : bindCCs) {
            if (cc == null) {
                logger.error("config error OutputRangeValue:  " + ai.getName());
                return;
            }
        }

        // Only a pairing of 5 or 6 tags is processed; other lengths leave every control untouched.
        // The comparison symbol in control [1] is always flipped first through nameMap, before any
        // values are read.
        if (bindCCs.length == 5 || bindCCs.length == 6) {
            IWordControl cc = bindCCs[1];
            if (cc != null) {
                initSymbolReplacements();
                String tt = cc.getInnerText();
                if (StringUtils.isNotBlank(tt)) {
                    cc.setText(nameMap.get(tt) == null ? tt : nameMap.get(tt));
                }
            }
            String[] tvs = new String[5];
            boolean bSplit = false;
            boolean bMake = false;
            for (int i = 0; i < 5; i++) {
                cc = bindCCs[i];
                if (cc == null) {
                    tvs[i] = null;
                } else {
                    if (i == 3) {
                        bSplit = isEmptyControl(cc);
                    } else if (i == 4) {
                        bMake = isEmptyControl(cc);
                    }
                    tvs[i] = cc.getInnerText();
                }
            }
            // [3]和[4]皆为空时，倒序输出各值并对换比较符号
            if (bSplit && bMake) {
                initSymbolReplacements();
                for (int i = 0; i < 5; i++) {
                    cc = bindCCs[i];
                    String tv = tvs[4 - i];
                    cc.setText(nameMap.get(tv) == null ? tv : nameMap.get(tv));
                }
            }

            // A non-empty sixth control is a suffix. Its text is cleared and appended to controls
            // [0] and [4], but only to those that are not empty.
            if (bindCCs.length == 6) {
                IWordControl testCC = bindCCs[5];
                if (!isEmptyControl(testCC)) {
                    String tt = testCC.getInnerText();
                    testCC.setText("");
                    cc = bindCCs[0];
                    if (!isEmptyControl(cc)) {
                        cc.setText(cc.getInnerText().concat(tt));
                    }
                    cc = bindCCs[4];
                    if (!isEmptyControl(cc)) {
                        cc.setText(cc.getInnerText().concat(tt));
                    }
                }
            }
        }
    }

    /**
     * Built once, on first use. Each symbol maps to its reverse, so applying the map twice
     * restores the original.
     */
    private void initSymbolReplacements() {
        if (nameMap == null) {
            nameMap = new HashMap<String, String>();
            nameMap.put("<", ">");
            nameMap.put(">", "<");
            nameMap.put("≥", "≤");
            nameMap.put("≤", "≥");
            nameMap.put(">=", "<=");
            nameMap.put("<=", ">=");
        }
    }

	/*
	 * 文档内容填充类
	 */

	// 已处理的custom facts
	private List<Fact> consumedFacts = new ArrayList<Fact>();
		
	/**
	 * 构建虚拟Tuple
	 * @param objItem 包含Tuple表格的元素
	 * @param mapItem
	 * @param mapping
	 * @param locationItem 所属的实例或Fact
	 * @return 填充的数量
	 * @throws DataModelException
	 */
	private int buildVirtualTuple(XdmElement objItem, VirtualTuple mapItem, DocumentMapping mapping, XdmElement locationItem) throws DataModelException {

		// Both mapItem and mapping must be non-null; otherwise nothing is filled and 0 is
		// returned.
		if(mapItem != null && mapping != null)
		{
			List<IMapInfo> list = mapItem.getChildren();

			WdRow firstRow = null;
			boolean isExtend = false;

			// Match Tuple's TR, requires at least two items.
			for (XdmElement ele : XdmHelper.getTypedChildren(objItem, WordDocument.tbl)) {
				if (!(ele instanceof WdTable))
					continue;

				// A row serves as the template row only when more than one of its cells maps to a
				// field of this virtual tuple, so a row with a single shared field is not taken.
				for (WdRow tr : ((WdTable) ele).getRows()) {
					int matchCount = 0;
					boolean isFindExtend = false;

					for (WdCell cell : tr.getCells()) {
						IContentControl cc = cell.getTargetControl();
						if (cc == null)
						{
							continue;
						}
						IMapInfo info = mapping.getMapping(cc.getTag());
						if (info != null && list.contains(info)) {
							matchCount++;
							// If a matched field belongs to a MapTuple with a different non-empty
							// concept, the row is another tuple's row, and the whole build returns
							// 0 below.
							if (info.getParent() instanceof MapTuple) {
								MapTuple parentTuple = (MapTuple) info.getParent();
								if (!StringUtils.isEmpty(parentTuple.getConcept())
										&& !StringUtils.equals(parentTuple.getConcept(), mapItem.getConcept()))
									isFindExtend = true;
							}
						}
					}
					if (matchCount > 1) {
						firstRow = tr;
						isExtend = isFindExtend;
						break;
					}
				}
			}

			if (firstRow == null)
				return 0;

			if (isExtend)
				return 0;

			int filledCount = 0;
			if (mapItem.getConcept() == null) {
				logger.debug("tuple Concept为空：" + mapItem);
				return 0;
			}
			
			XbrlConcept concept = findConcept(mapping, mapItem.getConcept());
			if (concept == null || concept.isTuple() == false)
				return 0;
			
			List<Fact> items = null;
			QName name = concept.getQName();
			
			// With no location or an instance as location, top-level facts are used; under a Fact
			// only its nested facts are used. Any other element leaves items null and fills
			// nothing.
			if (locationItem == null || locationItem instanceof XbrlInstance) {
				items = this.factsByName.get(name);
			} else if (locationItem instanceof Fact) {
				items = ((Fact) locationItem).getFacts(name);
			}

			if (items == null || items.isEmpty())
				return 0;

			// Find all matching Tuple's TR
			List<WdRow> allTupleRows = findRowsForMappings(firstRow.getOwnerTable(), list);
			if (allTupleRows.isEmpty()) {
				logger.error(String.format("WordBuilder.buildVirtualTuple：未能找到名称为：%1$s的元素", mapItem.getName()));
				return 0;
			}

			WdRow current = null;
			WdRow parent = null;
			int index = -1;

			for (int j = 0; j < items.size(); j++) {
				Fact item = items.get(j);

				// 检测tuple是否匹配，不匹配直接忽略
				if (!matchesTuple(item, mapItem, mapping))
					continue;

				// The index advances only for facts that pass matchesTuple, so skipped facts take
				// no template row.
				index++;
				// Example: with 3 template rows and 5 matching facts, facts 4 and 5 get deep
				// copies of the last row.
				current = allTupleRows.size() > index ? allTupleRows.get(index) : null;
				if (current == null) {
					if (parent == null)
						parent = allTupleRows.get(allTupleRows.size() - 1);
					// 模板tr数不够，则按复制模板tr行的方式增加
					XdmNode p = parent.getOwnerDocument().importNode(parent, true);
		        	current = p instanceof WdRow ? (WdRow) p : null;
	        		// Each copy goes after the previous copy, so the row order follows the fact
	        		// order.
	        		parent.getParent().insertAfter(current, parent);
	        		parent = current;
					// A copied row must not keep the control ids and values of the row it was
					// copied from.
					if (current != null)
						current.clearContentControlsIdAndContent(mapping);
	        		
				}

				if (current == null) {
					logger.error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", item.getId(),
							item.getAttribute(XbrlBuilderBase.gbiccTag)));
					// A missing row aborts the whole tuple, and fields already counted are not
					// returned.
					return 0;
				}

				// 遍历Tuple的mapItem字段
				for (IMapInfo item2 : list) {
					switch (item2.getMapType()) {
						case Tuple:
							MapTuple mapTuple = item2 instanceof MapTuple ? (MapTuple) item2 : null;
							if (mapTuple != null) {
								List<WdContentControl> contentControls = current.getContentControls(current,
										mapTuple.getName());
								if (contentControls.isEmpty()) {
									logger.error(String.format("Tuple.Tuple Control missing:%1$s.%2$s %3$s/%4$s",
											mapItem.getName(), item2.getName(), mapItem.getConcept(),
											mapTuple.getConcept()));
									continue;
								}

								if (contentControls.size() > 1)
									logger.error(String.format("Tuple.Tuple Control count > 1:%1$s.%2$s %3$s/%4$s",
											mapItem.getName(), item2.getName(), mapItem.getConcept(),
											mapTuple.getConcept()));
								// Only the first control with the nested tuple's name is filled;
								// extra ones are only logged.
								filledCount += buildTuple((IWordControl) contentControls.get(0), mapTuple, mapping, item);
							}
							break;

						case Item:
						case Measure:
						case Multiple:
							MapItemType mapItem2 = item2 instanceof MapItemType ? (MapItemType) item2 : null;
							if (mapItem2 == null)
								throw new IllegalArgumentException("mapItem");

							List<WdContentControl> controls = current.getContentControls(current, mapItem2.getName());
							if (!StringUtils.isEmpty(mapItem2.getParentConcept()) && list.contains(mapItem2) == false) {
								if (controls.size() > 0)
									fillTupleItem(mapItem2, item, controls.get(0), mapping, 0);
								break;
							}

							if (controls.size() == 0) {
								logger.error(String.format("Tuple.Item Control missing:%1$s.%2$s %3$s/%4$s",
										mapItem.getName(), item2.getName(), mapItem.getConcept(), mapItem2.getConcept()));
								break;
							}
							if (controls.size() > 1)
								logger.error(String.format("Tuple.Item Control count > 1:%1$s.%2$s %3$s/%4$s",
										mapItem.getName(), item2.getName(), mapItem.getConcept(), mapItem2.getConcept()));

							if (controls.size() == 1)
							{
								if(!StringUtils.isEmpty(mapItem2.getParentConcept()) && list.contains(mapItem2) == false)
								{
									fillTupleItem(mapItem2, item, controls.get(0), mapping, 0);
									break;
								}
								
								// The count is of filled fields, not of facts, so one fact can add
								// several.
								filledCount += fillFromExistingFacts(controls.get(0), mapItem2, mapping, item) ? 1 : 0;
							}
							
							break;

						default:
							break;
					}
				}
			}
			return filledCount;
		}
		else
		{
			logger.debug("tuple映射为空：" + mapItem);
		}

		return 0;
	}

	private int buildCustomItem(MapTuple tuple, DocumentMapping mapping, XdmElement locationItem) {

		// Tuple 转换 Text
		// 1. 通过Tuple，找到RowModel所在的区域
		// 2. 找到定位行，复制该行并填充Tuple对应Fact的数据
		// 3. 将生成的行放入Tuple控件中
		if (!StringUtils.isEmpty(tuple.getConcept()))
			return 0;
		if (tuple.getExtendConcept() == null)
			return 0;
		if (getXbrlExtendBuilder() == null)
			return 0;

		// RowModel
		IExtendRegion regionEle = null;
		RowModel regionModel = null;
		IMapInfo info = tuple.getParent();
		// Walks up to the nearest IExtendRegion that has a RowModel; afterwards info is that
		// region, and its children are scanned below.
		while (info != null) {
			regionEle = info instanceof IExtendRegion ? (IExtendRegion) info : null;
			if (regionEle != null && regionEle.getRowModel() != null) {
				regionModel = regionEle.getRowModel();
				break;
			}
			regionEle = null;
			info = info.getParent();
		}
		if (regionModel == null) {
			logger.error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s RowModel", tuple.getName()));
			return 0;
		}

		// Find Tuple's Concept
		XbrlConcept concept = getXbrlExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
		if (concept == null || concept.isTuple() == false)
			return 0;

		List<Fact> items = null;
		QName name = concept.getQName();
		if (locationItem == null || locationItem instanceof XbrlInstance) {
			items = this.factsByName.get(name);
		} else if (locationItem instanceof Fact) {
			items = ((Fact) locationItem).getFacts(name);
		}

		if (items == null || items.isEmpty())
			return 0;

		Fact fact = null;
		// With several facts, the tuple's position among sibling "item" tuples whose extend
		// concepts share a standard label picks the fact. For example, the third such tuple takes
		// items.get(2).
		if (items.size() != 1) {
			List<MapTuple> tuples = new ArrayList<>();
			//Tuple：将同名的额外扩展的Tuple加到集合中
			for (IMapInfo ii : info.getChildren()) {
				MapTuple tt = ii instanceof MapTuple ? (MapTuple) ii : null;
				if(tt != null && "item".equals(tt.getXtype()))
				{
					if(tt.getExtendConcept().getStandardLabel().equals(tuple.getExtendConcept().getStandardLabel()))
					tuples.add(tt);
				}
			}
			
			//当前的Tuple索引
			int tupleIndex = tuples.indexOf(tuple);
			//索引范围检查
			if(tupleIndex < 0 || tupleIndex >= items.size())
			{
				LoggingService.warn(String.format("WordBuilder.BuildCustomItem facts count:%1$s, tuple index:%2$s", items.size() ,tupleIndex));
				return 0;
			}
				
			fact = items.get(tupleIndex);
		}
		else
		{
			// A single fact is filled at most once for the life of this builder; consumedFacts
			// records it across calls.
			fact = items.get(0);
			if(consumedFacts.contains(fact))
				return 0;
			consumedFacts.add(fact);
		}

		MapItemType labelItem = null;
		for (IMapInfo ii : tuple.getChildren()) {
			if(!(ii instanceof MapItemType))
				continue;
			MapItemType mt = ii instanceof MapItemType ? (MapItemType) ii : null;
			// The label item is the child whose concept equals the region's LocationConcept.
			if (mt.getConcept().equals(regionModel.LocationConcept)) {
				labelItem = mt;
				break;
			}
		}

		MapItemType labelItem2 = labelItem instanceof MapItemType ? labelItem : null;
		if (labelItem2 == null)
			return 0;

		IMapInfo info2 = tuple.getParent();
		String tag = labelItem2.getValue();
		// regStr1：中括号之前的部分；regStr2：中括号之内的部分
		String regStr1 = ".*(?=\\[)";
		String regStr2 = "(?<=\\[).*(?=\\])";
		Matcher m = Pattern.compile(regStr1).matcher(tag);
		m.find();

		MapItemType labItem = null;
		for (IMapInfo item : info2.getChildren()) {
			MapItemType mt = item instanceof MapItemType ? (MapItemType) item : null;
			if (mt == null)
				continue;

			if (mt.getConcept().equals(m.group())) {
				labItem = mt;
				break;
			}
		}

		WdContentControl tuCC = wordDocument2.getTypedControlFromName(info2.getName(), WdContentControl.class);
		if (tuCC == null) {
			logger.error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s parentControl:%2$s", tuple.getName(), info2.getName()));
			return 0;
		}

		XdmElement col = null;
		if (labItem != null) {
			// There is no break, so the last matching control in document order wins.
			for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
				MapItemType mit2 = labItem instanceof MapItemType ? labItem : null;
				WdContentControl cc2 = (WdContentControl) ele;
				if (mit2.getName().equals(cc2.getSourceTag()))
					col = ele;
			}
		} else {
			List<IMapInfo> brothers = info2.getChildren();
			int brotherIndex = brothers.indexOf(tuple);

			// 向前查找
			for (int i = brotherIndex - 1; i >= 0; i--) {
				for (IMapInfo b : brothers.get(i).getChildren()) {
					if (col != null)
						break;

					MapItemType mit2 = b instanceof MapItemType ? (MapItemType) b : null;

					if (mit2 == null || !m.group().equals(mit2.getConcept()))
						continue;

					MapItemType labelItem3 = mit2;
					XdmElement rowItem = null;
					for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
						if (labelItem3.getName().equals(WdContentControl.getSourceTag(ele)))
							rowItem = ele;
					}

					if (rowItem != null)
						col = rowItem;
				}
			}

			if (col == null) {
				// 向后查找
				for (int i = brotherIndex + 1; i < brothers.size(); i++) {
					for (IMapInfo b : brothers.get(i).getChildren()) {
						if (col != null)
							break;

						MapItemType mit2 = b instanceof MapItemType ? (MapItemType) b : null;

						if (mit2 == null || !m.group().equals(mit2.getConcept()))
							continue;

						MapItemType labelItem3 = mit2;
						XdmElement rowItem = null;
						for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
							WdContentControl rowItemCC = (WdContentControl) ele;
							if (labelItem3.getName().equals(rowItemCC.getSourceTag()))
								rowItem = ele;
						}

						if (rowItem != null)
							col = rowItem;
					}
				}
			}
		}

		if (col == null) {

			// Fallback: tuCC must hold exactly one table. The first row whose cell count equals
			// the number of non-VIRTUAL item children is used.
			List<WdTable> tables = XdmHelper.GetTypedChildren(tuCC, "tbl");
			if(tables.isEmpty() || tables.size() > 1)
			{
				logger.error(String.format("WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s, Parent:%3$s tables count:%4$s", 
						m.group(), tuple.getName(), info2.getName(), tables.size()));
				return 0;
			}
			
			List<WdRow> tupleRows = tables.get(0).getRows();
			
			int itemSize = 0;
			for(IMapInfo t : tuple.getChildren())
			{
				if(t instanceof MapItemType && !t.getName().startsWith("VIRTUAL"))
					itemSize++;
			}
			
			for ( WdRow tr : tupleRows)
			{
				if (tr.getCells().size() == itemSize)
				{
					col = tr;
					break;
				}
			}
			
			if(col == null)
			{
				logger.error(String.format("WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s item count:%3$s, Parent:%4$s tables count:%5$s", 
						m.group(), tuple.getName(), info2.getName(), itemSize, tables.size()));
				return 0;
			}
		}

		XdmElement trEle = null;
		// The climb starts at col's parent, so col itself is never taken as the row.
		for (XdmElement tuObj = col.getParent(); tuObj != null && tuObj.getNodeNature() != 1; tuObj = tuObj.getParent()) {
			if ("tr".equals(tuObj.getLocalName())) {
				trEle = tuObj;
				break;
			}
		}
		if(trEle == null)
			return 0;
		
		List<WdCell> tcs = XdmHelper.GetTypedChildren(trEle, "tc");
		List<MapItemType> tuChildren = new ArrayList<>();
		for (IMapInfo ii : tuple.getChildren()) {
			if (ii instanceof MapItemType && !ii.getName().startsWith("VIRTUAL"))
				tuChildren.add((MapItemType) ii);
		}
	
		// Cells and non-VIRTUAL item children are paired by position, so cell i is filled from
		// child i.
		if (tcs.size() != tuChildren.size()) {
			logger.error(String.format("CustomItem %1$s's count is %2$s,  TrElement's count is %3$s", tuple.getName(),	tuChildren.size(), tcs.size() ));
			return 0;
		}
		
		
		XdmDocument doc = trEle.getOwnerDocument();
		XdmNode trEle2 = null;
		try {
			// On failure the stack trace is printed and trEle2 stays null, so the method returns 0
			// below.
			trEle2 = wordDocument2.importNode(trEle, true);
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		XdmElement trElement2 = trEle2 instanceof XdmElement ? (XdmElement)trEle2 : null;
		if (trElement2 == null)
			return 0;
		
		List<WdCell> tcs2 = XdmHelper.GetTypedChildren(trElement2, "tc");
		
		WdContentControl tupleNodeControl = WdContentControl.create(doc, tuple.getName(), "", "");
		for (int i = 0; i < tuChildren.size(); i++) {
			WdCell tcTemp = tcs2.get(i);
			MapItemType tcChild = tuChildren.get(i);
			XdmElement parent = tcTemp.getParent();
			
			WdContentControl tcControl = null;
			// The search for an sdt that already wraps the cell stops at the copied row.
			while (parent != null && parent != trElement2) {
				if ("sdt".equals(parent.getLocalName())) {
					tcControl = (WdContentControl)(parent instanceof WdContentControl ? parent : null);
					break;
				}
				parent = parent.getParent();
			}

			if (tcControl == null) {
				XdmElement parent2 = tcTemp.getParent();

				tcControl = WdContentControl.create(doc, tcChild.getName(), "", "");
				XdmElement tcPlaceholder = XdmHelper.element(tcControl, "sdtContent");
				// The new control is inserted before the cell is moved into it, so the control
				// takes the cell's place in the row.
				parent2.insertAfter(tcControl, tcTemp);
				tcPlaceholder.appendChild(tcTemp);
			} else {
				tcControl.setTag(tcChild.getName());
			}

			tcControl.setTitle(tcChild.getLabel());
			// 填充tuple字段数据
			tcTemp.ClearControlValue(mapping);
			fillFromExistingFacts(tcControl, tcChild, mapping, fact);
		}

		XdmElement sdtContent = XdmHelper.element(tupleNodeControl, "sdtContent");
		if (sdtContent != null) {
			sdtContent.appendChild(trElement2);

			XdmElement doc2 = trEle.getParent();
			// When the template row sits inside an sdt, the new tuple control goes after that sdt;
			// otherwise it goes directly after the template row. The template row itself stays in
			// place.
			if ("sdtContent".equals(doc2.getLocalName())) {
				XdmElement doc3 = doc2.getParent();
				XdmElement item2 = doc3.getParent();
				item2.insertAfter(tupleNodeControl, doc3);
			} else {
				XdmElement row1 = trEle.getParent();
				row1.insertAfter(tupleNodeControl, trEle);
			}
		}
		// Always 0, so rows built here never add to the caller's fill count.
		return 0;
	}

	private void collectConcepts(IMapInfo map,List<MapConcept> concepts)
	{
		// Collects MapConcept children of placeholders in document order, appending without
		// removing duplicates. It recurses only into non-concept children, and only placeholders
		// contribute.
		if (map == null ) {
			return;
		}
		if (map instanceof MapPlaceholder) {
			List<IMapInfo> list = ((MapPlaceholder) map).getChildren();
			if (list == null || list.size() <= 0)
				return;
			for (IMapInfo child : list) {
				if (child instanceof MapConcept) {
					concepts.add((MapConcept)child);
				} else {
					collectConcepts(child,concepts);
				}
			}
		}
	}

	private boolean matchesTuple(Fact fact, MapTuple tuple, DocumentMapping mapping) {
		if (fact == null || tuple == null) {
			return false;
		}

		// _Tuple，_Tuple_1为原始内嵌填充样式
		IMapInfo parent = tuple.parent;
		while (parent != null && parent.getMapType() != MapType.Section) {
			parent = parent.getParent();
		}
		// In a special section the match depends only on the fact's tag equalling the tuple name.
		// The concept checks below are skipped.
		if (parent != null && ((MapSection) parent).getSpecial() == 1) {
			// 必须是特殊块，才能使用这种算法
			return StringUtils.equals((String) fact.getTag(), tuple.name);
		}

		List<Fact> facts = fact.getFacts();
		List<MapConcept> concepts = new ArrayList<MapConcept>();
		List<IMapInfo> children = tuple.getChildren();
		for (IMapInfo item : children) {
			if (item instanceof MapConcept) {
				concepts.add((MapConcept) item);
			} else {
				collectConcepts(item, concepts);
			}
		}

		boolean match = false;
		boolean exist = false;

		ContextBuilder contextBuilder = getContextBuilder(mapping);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(tuple.getCatalogConcept())) {
			XbrlConcept catalog = findConcept(mapping, tuple.getCatalogConcept());
			List<Fact> synchFacts = new ArrayList<Fact>();
			for (Fact item : facts) {
				if (catalog != null && catalog.equals(item.getConcept())) {
					synchFacts.add(item);
				}
			}
			// With a catalog concept set, the tuple matches only when exactly one catalog fact
			// exists and its text equals the configured value. No fact or several facts are logged
			// and rejected.
			if (synchFacts.isEmpty()) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(),
						tuple.getCatalogConcept()));
			} else if (synchFacts.size() > 1) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(),
						tuple.getCatalogConcept(), synchFacts));
			} else {
				if (synchFacts.size() == 1) {
					if (org.apache.commons.lang3.StringUtils.equals(synchFacts.get(0).getInnerText(),
							tuple.getCatalogConceptValue())) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		for (MapConcept item : concepts) {
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			if (concept == null) {
				logger.error("concept not found: " + item.getConcept());
				continue;
			}
			MapItemType mapItem = (MapItemType) ((item instanceof MapItemType) ? item : null);
			if (mapItem == null) {
				continue;
			}
			QName itemName = concept.getQName();
			List<Fact> list = facts;

			if (!org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = findConcept(mapping, mapItem.getParentConcept());
				Fact parentFact = null;
				for (Fact f : facts) {
					if (parentConcept != null && parentConcept.equals(f.getConcept())) {
						parentFact = f;
						break;
					}
				}
				if (parentFact != null) {
					list = parentFact.getFacts();
				}
			}

			String contextRef = contextBuilder.build(concept, mapItem);
			if (org.apache.commons.lang3.StringUtils.isEmpty(contextRef)) {
				continue;
			}
			List<?> result = filterFacts(list, itemName, contextBuilder.getContext(contextRef), mapItem);
			// A single resolved fact counts as a match. Zero or several facts only feed the exist
			// flag.
			if (result != null && result.size() == 1) {
				match = true;
				break;
			} else {
				if (!exist) {
					for (Fact f : list) {
						if (itemName.equals(f.getNodeName())) {
							exist = true;
							break;
						}
					}
				}
			}
		}

		// Leniency rule: the tuple is rejected only when no item matched and at least one of its
		// concepts does occur among the child facts. A tuple none of whose concepts appear at all
		// is accepted.
		if (!match && exist) {
			return false;
		} else {
			return true;
		}
	}

	private boolean matchesTuple(Fact fact, VirtualTuple tuple, DocumentMapping mapping) {
		if (fact == null || tuple == null) {
			return false;
		}

		// _Tuple，_Tuple_1为原始内嵌填充样式
		IMapInfo parent = tuple.getParent();
		while (parent != null && parent.getMapType() != MapType.Section) {
			parent = parent.getParent();
		}
		if (parent != null && ((MapSection) parent).getSpecial() == 1) {
			// 必须是特殊块，才能使用这种算法
			return StringUtils.equals((String) fact.getTag(), tuple.getName());
		}

		List<Fact> facts = fact.getFacts();
		List<MapConcept> concepts = new ArrayList<MapConcept>();
		List<IMapInfo> children = tuple.getChildren();
		for (IMapInfo item : children) {
			if (item instanceof MapConcept) {
				concepts.add((MapConcept) item);
			}
		}

		boolean match = false;

		ContextBuilder contextBuilder = getContextBuilder(mapping);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(tuple.getCatalogConcept())) {
			XbrlConcept catalog = findConcept(mapping, tuple.getCatalogConcept());
			List<Fact> synchFacts = new ArrayList<Fact>();
			for (Fact item : facts) {
				if (catalog != null && catalog.equals(item.getConcept())) {
					synchFacts.add(item);
				}
			}
			if (synchFacts.isEmpty()) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(),
						tuple.getCatalogConcept()));
			} else if (synchFacts.size() > 1) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(),
						tuple.getCatalogConcept(), synchFacts));
			} else {
				if (synchFacts.size() == 1) {
					if (org.apache.commons.lang3.StringUtils.equals(synchFacts.get(0).getInnerText(),
							tuple.getCatalogConceptValue())) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		for (MapConcept item : concepts) {
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			if (concept == null) {
				logger.error("concept not found: " + item.getConcept());
				continue;
			}
			MapItemType mapItem = (MapItemType) ((item instanceof MapItemType) ? item : null);
			if (mapItem == null) {
				continue;
			}
			QName itemName = concept.getQName();
			List<Fact> list = facts;

			if (!org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = findConcept(mapping, mapItem.getParentConcept());
				Fact parentFact = null;
				for (Fact f : facts) {
					if (parentConcept != null && parentConcept.equals(f.getConcept())) {
						parentFact = f;
						break;
					}
				}
				if (parentFact != null) {
					list = parentFact.getFacts();
				}
			}

			String contextRef = contextBuilder.build(concept, mapItem);
			if (org.apache.commons.lang3.StringUtils.isEmpty(contextRef)) {
				continue;
			}
			List<?> result = filterFacts(list, itemName, contextBuilder.getContext(contextRef), mapItem);
			if (result != null && result.size() == 1) {
				match = true;
				break;
			}
		}
		// Unlike the MapTuple overload, there is no leniency here. Only direct MapConcept children
		// are checked, and the tuple matches only if one of them yields exactly one fact.
		return match;
	}

	/**
	 * 建立重复行标识
	 */
	private void fillRepeatedRows(MapTuple mapping, WdContentControl tableCell, Fact fact, DocumentMapping wdMap) {
		// 依次后续行，是否为重复行
		XdmNode nextSibling = tableCell.getNextSibling();
		// The control's own row is tuple fact 0, so the rows that follow start at index 1.
		int subIndex = 1;
		while (nextSibling != null) {
			XdmElement tableRow = (XdmElement) ((nextSibling instanceof XdmElement) ? nextSibling : null);
			// 不在表格内的节点跳过
			if (isInTable(tableRow)) {
				if (tableRow != null && "tr".equals(tableRow.getLocalName())) {
					boolean hasChild = false;
					for (XdmElement item : XdmHelper.descendants(tableRow, WordDocument.sdt)) {
						WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
						if (cc == null) {
							continue;
						}
						String tag = cc.getTag();
						for (IMapInfo mapInfo : mapping.getChildren()) {
							if (!org.apache.commons.lang3.StringUtils.equals(mapInfo.getName(), tag)) {
								continue;
							}
							MapItemType mapType = (MapItemType) ((mapInfo instanceof MapItemType) ? mapInfo : null);
							if (mapType != null) {
								hasChild = true;
								fillTupleItem(mapType, fact, cc, wdMap, subIndex);
							}
						}
					}
					// Repetition ends at the first row with no control mapped to this tuple, or at
					// a sibling sdt that begins the next block.
					if (!hasChild) {
						break;
					}
					subIndex++;
				} else if (tableRow != null && "sdt".equals(tableRow.getLocalName())) {
					// 到下个块，结束
					break;
				}
			}
			nextSibling = (nextSibling.getNextSibling() instanceof XdmNode) ? nextSibling.getNextSibling() : null;
		}

	}

	private int fillTupleItem(MapItemType item, Fact fact, WdContentControl cc, DocumentMapping wdMap, int subIndex) {
		// Items without a parent concept are not filled per row and always report 0.
		if (org.apache.commons.lang3.StringUtils.isEmpty(item.getParentConcept())) {
			return 0;
		}
		List<Fact> list = new ArrayList<Fact>();
		for (Fact f : fact.getFacts()) {
			if (f.isTuple()) {
				list.add(f);
			}
		}

		int result = 0;

		// Only tuple-typed child facts are counted. A row whose index has no such fact is left
		// unfilled, and 0 is returned.
		if (list.size() >= subIndex + 1) {
			result += fillFromExistingFacts(cc, item, wdMap, list.get(subIndex)) ? 1 : 0;
		}
		return result;
	}

	/**
	 * 用模板创建行
	 */
	private XdmElement createRepeatedRow(MapTuple rowMapping, Fact rowFact, WdContentControl currentControl)
			throws DataModelException {
		if (rowMapping == null || rowFact == null || currentControl == null) {
			return null;
		}
		XdmDocument xml = currentControl.getOwnerDocument();
		WordDocument wordDoc = (WordDocument) ((xml instanceof WordDocument) ? xml : null);
		// 记录当前自组Index，每次以当前最大值为起点。
		XdmElement wordDocument = xml.getDocumentElement();
		String subCountStr = wordDocument.getAttributeValue("subCount");
		// A missing or unparsable subCount counts as 0.
		int subCount = Int32.parse(subCountStr, 0);

		// 检查是否存在超过1个相同元素的Fact
		List<Fact> facts = new ArrayList<Fact>();
		for (Fact f : rowFact.getFacts()) {
			if (f.isTuple()) {
				facts.add(f);
			}
		}
		// Rows are cloned only inside a table and only when there are at least two tuple facts.
		// Otherwise null is returned and nothing changes.
		if (facts.size() > 1 && isInTable(currentControl)) {
			// 以后续行为模板。
			XdmElement content = XdmHelper.element(currentControl, "sdtContent");
			XdmElement row = XdmHelper.element(content, "tr");
			if (row == null) {
				return null;
			}

			// 克隆Row
			WdRow lastRow = wordDoc.createRow();
			List<XdmElement> cells = XdmHelper.GetTypedChildren(row, "sdt");
			for (XdmElement item : cells) {
				WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
				if (cc == null) {
					continue;
				}
				String tag = cc.getTag();
				for (IMapInfo mInfo : rowMapping.getChildren()) {
					MapItemType mapping = (MapItemType) ((mInfo instanceof MapItemType) ? mInfo : null);
					if (mapping == null) {
						continue;
					}
					if (!org.apache.commons.lang3.StringUtils.equals(tag, mapping.getName())) {
						continue;
					}
					if (org.apache.commons.lang3.StringUtils.isEmpty(mapping.getParentConcept())) {
						// 非平铺，纵向合并单元格
						WdCell tableCell = cc.getTargetCell();
						XdmElement tcPr = XdmHelper.descendantAny(tableCell, WordDocument.tcPr);
						if (tcPr == null) {
							tcPr = new WdElement("w", "tcPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									currentControl.getOwnerDocument());
							tableCell.prependChild(tcPr);
						}
						XdmElement vMerge = XdmHelper.descendantAny(tableCell, WordDocument.vMerge);
						XdmElement gridSpan = XdmHelper.descendantAny(tableCell, WordDocument.gridSpan);
						if (vMerge == null) {
							vMerge = new WdContentControl("w", "vMerge",
									"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									currentControl.getOwnerDocument());
							tcPr.appendChild(vMerge);
						}
						// 设置位后续行，字符串内容也得为“restart”
						vMerge.setAttribute(WordDocument.val, "restart");

						WdCell newCell = wordDoc.createCell();
						XdmElement newTcPr = this
								.createWordElement("tcPr", currentControl.getOwnerDocument());
						XdmElement newTcW = this
								.createWordElement("tcW", currentControl.getOwnerDocument());

						XdmElement newVMerge = this
								.createWordElement("vMerge", currentControl.getOwnerDocument());
						XdmElement paragraph = this.createWordElement("p", currentControl.getOwnerDocument());

						newTcPr.appendChild(newTcW);
						newTcPr.appendChild(newVMerge);
						// gridSpan is copied so the continuation cell spans the same number of
						// grid columns as the original cell.
						if (gridSpan != null) {
							XdmNode child = gridSpan.getOwnerDocument().importNode(gridSpan, true);
							newTcPr.appendChild(child);
						}
						newCell.appendChild(newTcPr);
						newCell.appendChild(paragraph);
						lastRow.appendChild(newCell);
					} else {
						XdmElement controlCopy = cc;
						WdCell controlCell = cc.getControlCell();
						// When the control lies inside its cell, the whole cell is copied, so the
						// new row receives a complete cell rather than a bare control.
						if (XdmHelper.isDecedantOf(controlCopy, controlCell)) {
							// 多格包含
							controlCopy = controlCell;
						}
						XdmNode node = cc.getOwnerDocument().importNode(controlCopy, true);
						lastRow.appendChild((XdmElement) ((node instanceof XdmElement) ? node : null));
					}
				}
			}
			XdmElement last = null;
			// Row numbering continues from the subCount stored on the document element, so clones
			// from different tuples never share a subIndex. For example, a stored subCount of 3
			// and 4 tuple facts gives rows 4, 5 and 6, and 6 is written back.
			subCount += 1;
			lastRow.setAttribute("subIndex", "" + subCount);
			lastRow.clearContentControlsIdAndContent(documentMapping2);
			// 添加为下一行元素
			((IWordControl) currentControl).getParent().insertAfter(lastRow, currentControl);
			last = lastRow;
			// 克隆多行
			for (int i = 2; i < facts.size(); i++) {
				// Later rows are copied from lastRow after its ids and content were cleared, so
				// they need no second clearing.
				XdmElement node = (XdmElement) currentControl.getOwnerDocument().importNode(lastRow, true);
				subCount += 1;
				node.setAttribute("subIndex", "" + subCount);

				// 添加为下一行元素
				((IWordControl) currentControl).getParent().insertAfter(node, last);
				last = node;
			}

			// 最新subCount值
			wordDocument.setAttribute("subCount", "" + subCount);
			return last;
		}
		return null;

	}

	private XdmElement createWordElement(String name, XdmDocument mainDoc) {
		return createNamespacedElement("w", name, mainDoc);
	}

	private XdmElement createNamespacedElement(String prefix, String localName, XdmDocument mainDoc) {
		return createElement(prefix, localName, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", mainDoc);
	}

	private XdmElement createElement(String prefix, String name, String namespace, XdmDocument mainDoc) {
		return mainDoc.createElement(prefix, name, namespace);
	}

	/**
	 * 当前是否位于表格内
	 */
	private boolean isInTable(XdmElement element) {
		if (element == null) {
			return false;
		}
		XdmElement parent = element.getParent();
		// The walk stops at an ancestor whose node nature is 1, so tables beyond that node are not
		// seen.
		while (parent != null && parent.getNodeNature() != 1) {
			XdmElement obj = parent;
			if ("tbl".equals(obj.getLocalName())) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * 查找所在的表格
	 */
	private XdmElement getEnclosingTable(XdmElement element) {
		if (element == null) {
			return null;
		}
		XdmElement parent = element.getParent();
		while (parent != null && parent.getNodeNature() != 1) {
			XdmElement obj = parent;
			if ("tbl".equals(obj.getLocalName())) {
				return obj;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * 查找内容控件辅助方法
	 */
	private <T extends IContentControl> List<T> findContentControls(XdmElement parent, String tag) {
		// Null, rather than an empty list, signals a null parent or empty tag. Only direct
		// children are searched.
		if (parent == null || org.apache.commons.lang3.StringUtils.isEmpty(tag)) {
			return null;
		}
		List<T> result = new ArrayList<T>();
		for (XdmElement item : parent.elements()) {
			WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
			if (cc == null) {
				continue;
			}
			if (tag.equals(cc.getTag())) {
				result.add((T) cc);
			}
		}
		return result;
	}

	/**
	 * 在多个映射对应于表格中的行
	 */
	private List<WdRow> findRowsForMappings(WdTable table, List<IMapInfo> mappings) {
		if (table == null || mappings == null || mappings.size() == 0) {
			return null;
		}
		// All tags are resolved through the first mapping's owner document, so every mapping
		// passed must share that document.
		DocumentMapping mapping = mappings.get(0).getOwnerDocument();
		List<WdRow> result = new ArrayList<WdRow>();
		for (WdRow row : table.getRows()) {
			for (WdCell cell : row.getCells()) {
				IContentControl cc = cell.getTargetControl();
				if (cc != null) {
					IMapInfo mp = mapping.getMapping(cc.getTag());
					if (mappings.contains(mp)) {
						result.add(row);
						// A row is added once, even if several of its cells map to the list.
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public final String getCurrentPeriodDurationContextId() {
		return periodDurationContextId;
	}


	@Override
	public final String getCurrentPeriodInstantContextId() {
		return endContextId;
	}

	
	public final DocumentMapping getRefMapping() {
		return mappingCopy;
	}

	public final void setRefMapping(DocumentMapping value) {
		mappingCopy = value;
	}

	private DocumentMapping mappingCopy;

	public final void dispose() {
	}



	public final void removeBlank(DocumentFile file) {
	}

	@Override
	public IContentControl getRange(IWordDocument sheet, String catalogItem) {
		return null;
	}

	private XbrlStorage storage;

	@Override
	public XbrlStorage getStorage() {
		// The storage is created on first use and then reused.
		if (storage == null) {
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}

	@Override
	public XmtTemplate getActiveTemplate() {
		return template2;
	}

	@Override
	public String getLabel(TaxonomySet dts, XbrlConcept item) {
		// Without an explicit DTS, the instance's DTS is used. With no item the result is an empty
		// string, and with no DTS it is the prefixed name.
		dts = (dts != null) ? dts : instance.getOwnerDTS();
		if (item == null || dts == null) {
			return (item != null) ? item.getPrefixedName() : "";
		}
		for (Label label : item.getLabels(dts)) {
			String lang = label.getLang();
			// The first label whose language starts with "zh" and whose role is empty or the
			// standard label role wins. Otherwise the prefixed name is returned.
			if (org.apache.commons.lang3.StringUtils.isEmpty(lang) || !lang.startsWith("zh")) {
				continue;
			}
			String role = label.getRole();
			if (org.apache.commons.lang3.StringUtils.isEmpty(role)
					|| "http://www.dalvibex.org/2003/role/label".equals(role)) {
				return label.getInnerText();
			}
		}
		return (item != null) ? item.getPrefixedName() : "";
	}

	@Override
	public DocumentMapping getMapping() {
		return documentMapping2;
	}



	@Override
	public Set<Fact> getInapplicableFacts() {
		// This is the live set, so callers' changes affect the builder.
		return factSet;
	}

	@Override
	public TaxonomySet getTaxonomySet() {
		// The instance's DTS takes precedence over the taxonomySet field.
		return (instance != null) ? instance.getOwnerDTS() : taxonomySet;
	}

	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		// Preloaded facts take precedence over the instance. With neither available, the result is
		// null.
		if (factsByName != null) {
			return factsByName;
		}
		return (instance != null) ? instance.getAllFacts(true) : null;
	}

	public AttachedFileList getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(AttachedFileList value) {
		attachedFiles = value;
	}

	private void declareOoxmlNamespaces(WordDocument mainDoc) {
		try {
			XdmElement ele = mainDoc.getDocumentElement();
			// An existing markup-compatibility prefix is reused, and mc is declared only if none
			// exists.
			String prefix = ele.getPrefixOfNamespace("http://schemas.openxmlformats.org/markup-compatibility/2006");
			if (org.apache.commons.lang3.StringUtils.isEmpty(prefix)) {
				prefix = "mc";
				ele.setAttribute("xmlns:" + prefix, "http://schemas.openxmlformats.org/markup-compatibility/2006");
			}
			ele.setAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
			ele.setAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
			ele.setAttribute("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
			
			// Ignorable names w14 and wp14, so both prefixes must be declared above before this
			// attribute is written.
			ele.setAttribute(prefix + ":Ignorable", "w14 wp14");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<IMapInfo> applyScenarios(List<IMapInfo> roots) {
		// Roots are returned unchanged when there is no scenario context, no scenario roots, or
		// any failure.
		if (scenarioContext == null) {
			return roots;
		}

		try {
			List rproots = new ArrayList();

			for (IMapInfo root : documentMapping2.getAllMapping().values()) {
				if (root instanceof MapInfo) {
					((MapInfo) root).lookupScenario(rproots);
				}
			}

			if (rproots.size() == 0) {
				return roots;
			}

			// The scenario context works on a copy, so the caller's roots list is not modified
			// here.
			ArrayList<IMapInfo> copy = new ArrayList<IMapInfo>(roots);
			scenarioContext.documentMapping = documentMapping2;
			scenarioContext.initialize(rproots, wordDocument2, copy);
			return copy;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return roots;
		}
	}

	private XbrlInstance baseInstance;
	private String basePath;
	private String reportPath;
	private Map<String, ConfigConnection> connections;
	private ScenarioItem currentScenarioItem;

	private void applyScenarios()
	{
		if (scenarioContext != null && scenarioContext.getScenarioItems() != null)
		{
			try
			{
				//排序
				sortScenarioItems();
				//转换
				for (ScenarioItem item : scenarioContext.getScenarioItems())
				{
					try
					{
						currentScenarioItem = item;
						ScenarioContext.ScenarioBinding binding = scenarioContext.findWordScenario(item);
						if (binding != null && binding.anchorNode != null)
						{
							XdmElement target = this.buildScenarioElement(item, binding);
							if (target != null)
							{
								XdmNode anchor = binding.anchorNode; //锚点位置
								XdmElement parent = anchor.getParent();

								XdmNode e = null;
								// Read the next sibling before insertBefore moves the node. After
								// the move, sub's sibling links point into the new parent, so the
								// loop would stop early. The children land before the anchor in
								// their original order.
								for (XdmNode sub = target.getFirstChild(); sub != null; sub = e)
								{
									e = sub.getNextSibling();
									parent.insertBefore(sub, anchor);
								}
							}
						}
						else
						{
							System.out.println("scenario not found: " + item.getScenarioKey() + ":" + item.getScenarioValue());
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// Reset even on failure. Otherwise lookupParameter would keep answering
						// from this item, and formulas would keep the previous copy, while later
						// items or the rest of the build run.
						currentScenarioItem = null;
						currentElement = null;
					}
				}
			}
			finally
			{
				// The scenario list is cleared even if sorting or a copy throws. After this,
				// lookupParameter no longer falls back to the first scenario's parameters.
				scenarioContext.clear();
			}
		}
	}

	/**
	 * Gives each chart in the element a new document relationship, a copied chart part and a
	 * copied embedded workbook. Any step that finds nothing skips just that drawing. That drawing
	 * then keeps pointing at the original chart. Errors are logged per drawing and never stop the
	 * others.
	 */
	private void cloneChartParts(XdmElement element)
	{
		OPCPackage opcp = wordDocument2.getPackage();
		PackagePart documentPart = wordDocument2.getDocumentPart();
		URI baseURI = documentPart.getPartName().getURI();

		List<XdmElement> drawings = XdmHelper.getTypedChildren(element, WordDocument.drawing);
		for (XdmElement drawing : drawings)
		{
			XdmElement chart = XdmHelper.getFirstTypeChild(drawing, WordDocument.chart);
			if (chart == null) //目标不是一个图表
				continue;

			try
			{
				String rId = chart.getAttributeValue(WordDocument.rId);
				if (StringUtils.isEmpty(rId))
					continue;

				PackageRelationship rel = documentPart.getRelationship(rId);
				if (rel == null)
					continue;

				//clone chart part
				URI partUri = PackagingURIHelper.resolvePartUri(baseURI, rel.getTargetURI());
				PackagePartName partName = PackagingURIHelper.createPartName(partUri);
				PackagePart chartPart = wordDocument2.getPackage().getPart(partName);
				if (chartPart == null)
					continue;

				int version = 3;
				String newRId = PackageHelper.getNewRelationshipID(documentPart);
				URI newRelTargetUri = PackageHelper.getNewTargetURI(wordDocument2.getPackage(), partUri);
				if (newRId == null || newRelTargetUri == null)
					continue;

				documentPart.addRelationship(newRelTargetUri, rel.getTargetMode(), rel.getRelationshipType(), newRId);
				//替换样例中的rid，否则样例模板文档将会被损坏
				documentPart.getRelationships().addRelationship(rel);
				chart.setAttribute(WordDocument.rId, newRId);

				PackagePartName newPartName = PackagingURIHelper.createPartName(newRelTargetUri);

				// Copy the chart part byte for byte, keeping its content type. Only the part name
				// and relationship id change.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = chartPart.getInputStream();
				baos.write(IOHelper.toBytes(is));
				is.close();
				PackagePart newPart = opcp.createPart(newPartName, chartPart.getContentType(), baos);

				//复制chart的关系
				XdmDocument cd = new XdmDocument();
				cd.load(newPart.getInputStream());
				XdmElement externalData = cd.getDocumentElement().element(WordDocument.externalData);
				String chartRelId = (externalData != null) ? externalData.getAttributeValue(WordDocument.rId) : null;
				// A chart without embedded data is complete once its part is copied.
				if (externalData == null || StringUtils.isEmpty(chartRelId))
					continue;

				PackageRelationship chartRel = chartPart.getRelationship(chartRelId);
				if (chartRel == null)
					continue;
				URI targetUri = PackagingURIHelper.resolvePartUri(partUri, chartRel.getTargetURI());
				PackagePartName excelName = PackagingURIHelper.createPartName(targetUri);
				PackagePart wb = opcp.getPart(excelName);
				if (wb == null)
					continue;
				URI wbNewTargetUri = PackageHelper.getNewTargetURI(opcp, targetUri);
				if (wbNewTargetUri == null)
					continue;

				// The copied chart keeps the old relationship id. The externalData rId inside the
				// copied XML therefore still resolves, now to the new workbook, without editing
				// the chart XML.
				newPart.addRelationship(wbNewTargetUri, chartRel.getTargetMode(), chartRel.getRelationshipType(),
					chartRelId);

				excelName = PackagingURIHelper.createPartName(wbNewTargetUri);
				ByteArrayOutputStream xlsos = new ByteArrayOutputStream();
				InputStream wbStream = wb.getInputStream();
				xlsos.write(IOHelper.toBytes(wbStream));
				wbStream.close();
				opcp.createPart(excelName, wb.getContentType(), xlsos);
			}
			catch (Throwable e)
			{
				logger.error("clone chart part", e);
			}
		}
	}

	private XdmElement buildScenarioElement(ScenarioItem scenario, ScenarioContext.ScenarioBinding doc) throws DataModelException
	{
		WordDocument wordDocument = wordDocument2;
		XdmElement doc2 = (XdmElement)wordDocument.importNode(doc.bodyElement, true);
		this.currentElement = doc2; //记录当前分段复制内容，供公式使用
		// position counts how often this binding has been copied. The first copy keeps the
		// template's chart parts. From the second copy on, data is refreshed and every chart gets
		// its own copy of the part, so the copies do not share one chart.
		doc.position++;
		if (doc.position > 1)
		{
			if (this.reportBuilder != null)
				this.reportBuilder.refreshScenarioData();
			cloneChartParts(doc2);
		}

		DocumentMapping mapping = this.documentMapping2;
		wordDocument.reprocess(doc2);
		List<IMapInfo> list = doc.infos;

		//处理动态大纲嵌套问题
		Object order = this.attributes.get("DYNAMIC_OUTLINE_SCENARIO");
		if (order instanceof List && !((List)order).isEmpty())
		{
			IniReader ini = this.getTemplateIni();
			String key = ini.getValue("common", "chapter.scenario.key.sql.param.name");
			String value = ini.getValue("common", "chapter.scenario.value.sql.param.name");
			String scenarioValue = scenario.getParameters().get(value);

			List<XmtDataParameter> dcList = this.template2.getDataSource().getDataParameters();
			if (!dcList.isEmpty())
			{//删除之前的参数
				// Walk backwards so that removing an entry does not shift the indexes still to be
				// visited.
				for (int i = dcList.size() - 1; i > 0; i--)
				{
					if (dcList.get(i).getCode().equals(key.toUpperCase()))
					{
						dcList.remove(dcList.get(i));
					}
					else if (dcList.get(i).getCode().equals(value.toUpperCase()))
					{
						dcList.remove(dcList.get(i));
					}
				}
			}

			try
			{
				for (Object o : (List)order)
				{
					if (o instanceof IPageScenario)
					{
						IPageScenario sc2 = (IPageScenario)o;

						// The scenario's value parameter is matched against the outline entry's
						// key. Only the first match adds the pair. Note the swap: KEY gets the
						// entry's value and VALUE gets its key, both under upper-cased codes.
						if (scenarioValue.equals(sc2.getScenarioKey()))
						{

							XmtNode parent = new XmtNode(null);

							XmtDataParameter param = new XmtDataParameter(parent);
							param.setCode(key.toUpperCase());
							param.setParameterType(DBDataType.VARCHAR2);
							param.setValue(sc2.getScenarioValue());
							param.setName(sc2.getScenarioName());
							dcList.add(param);

							XmtDataParameter param2 = new XmtDataParameter(parent);
							param2.setCode(value.toUpperCase());
							param2.setParameterType(DBDataType.VARCHAR2);
							param2.setValue(sc2.getScenarioKey());
							param2.setName(sc2.getScenarioName());
							dcList.add(param2);
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				logger.error(ex.getMessage());
			}
		}

		appendScenarioTitles(doc2, scenario, doc);

		int mapInfoCount = list.size();
		for (int j = 0; j < mapInfoCount; j++)
		{
			IMapInfo mapInfo = list.get(j);
			String refName = mapInfo.getName();

			//Find contentControl
			WdContentControl cc = null;
			try
			{
				List<IWordControl> contentControls = wordDocument.getContentControlsFromName(refName, doc2);
				cc = (contentControls.size() > 0) ? (WdContentControl)contentControls.get(0) : null;

				// In summary mode, a section that failed to build is removed from the copy, and
				// nothing is filled for it.
				if (buildingSummary)
				{ //生成摘要时
					if (isUnresolvedSection(mapInfo, mapping, cc))
					{ //构建失败的节
						XdmNode parentNode = cc.getDom().getParent();
						parentNode.removeChild(cc.getDom());
						cc = null;
					}
				}
				else
				{
					// If the copy has no control under this name, an optional section may stand in
					// for it. This is skipped when building new.
					if (!buildNew && cc == null)
					{
						cc = replaceOptionSection(mapInfo, mapping, wordDocument);
					}
				}

				if (cc != null)
				{
					cc.setInstancePath((this.instance != null) ? this.instance.getDocumentURI() : "");
				}
			}
			catch (RuntimeException e)
			{
				logger.error(refName, e);
			}

			if (cc != null)
			{
				switch (mapInfo.getMapType())
				{
					case Section:
					{
						MapSection section = (MapSection)((mapInfo instanceof MapSection) ? mapInfo : null);
						if (section == null)
						{
							continue;
						}

						// Annotation and smart-tag sections are dropped from the copy instead of
						// being filled.
						if (section.isAnnotation() || section.getUsage() == UsageType.SmartTag)
						{
							if (((IWordControl)cc).getParent() != null)
								((IWordControl)cc).getParent().removeChild(cc);
							continue;
						}

						this.fillSection(cc, section, mapping, this.instance);

						// Only for a fully filled section: NoConvert removes its content and
						// ConvertDefinedText replaces it with the defined text.
						if (!(this.buildNew))
						{
							if (section.getConvertSummaryRule() == ConvertType.NoConvert)
							{
								if (isFullyFilled(cc))
									wordDocument.removeContentInDocument(cc);
							}
							else if (section.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
							{
								if (isFullyFilled(cc))
								{
									wordDocument.replaceContentInDocument(cc, section);
								}
							}
						}
					}
					break;
					case Tuple:
					{
						MapTuple mapTuple = (MapTuple)((mapInfo instanceof MapTuple) ? mapInfo : null);
						if (mapTuple == null)
						{
							break;
						}
						try
						{
							int cnt = this.buildTuple(cc, mapTuple, mapping, this.instance);
							// When no tuple rows were built and missing data should be filled, the
							// report builder supplies the rows.
							if (fillMissing && cnt == 0)
							{
								this.reportBuilder.fillTuple(cc, mapTuple);
							}
						}
						catch (DataModelException e)
						{
							e.printStackTrace();
						}
					}
					break;
					case Item:
					case Measure:
					case Multiple:
					{
						MapItemType mapItem = (MapItemType)((mapInfo instanceof MapItemType) ? mapInfo : null);
						if (mapItem != null)
						{
							Fact value = this.resolveFact((IWordControl)cc, mapItem, mapping, (XdmElement)this.instance);
							if (fillMissing && value == null)
							{
								if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0)
								{
									for (XmtDataSet dt : this.template2.getDataSource().getDataSets())
									{
										String dataSetCode = dt.getDataSetName().toUpperCase();
										for (ReportChartInfo tag : mapItem.getChartInfos())
										{
											// Case-insensitive substring match. Dataset "SALES" is
											// loaded for chart code "q1_sales_tbl". Each dataset
											// is loaded at most once, on its first matching chart.
											if (tag.getDataSetCode().toUpperCase().contains(dataSetCode))
											{
												this.reportBuilder.getDataSet(dt);
												break;
											}
										}
									}

									this.reportBuilder.buildChart(cc, mapItem);

								}
								// The value is taken from the item's own SetValue3 action if it
								// has one. Otherwise the first SetValue3 among the other actions
								// is used.
								if (mapItem.getKeyAction() == KeyActionType.SetValue3)
								{
									this.reportBuilder.fillControl(cc, mapItem, mapItem, 0);
									break;
								}
								else
								{
									for (DefaultKeyAction act : mapItem.getOtherActions())
									{
										if (act.getKeyAction() == KeyActionType.SetValue3)
										{
											this.reportBuilder.fillControl(cc, mapItem, act, 0);
											break;
										}
									}
								}

							}

							this.processChartInfos(cc, mapItem, mapping);
						}
					}
					break;
					case Loop:
					{
						ForEach mapForeach = (ForEach)((mapInfo instanceof ForEach) ? mapInfo : null);
						if (mapForeach != null)
						{
							this.buildForEach((IWordControl)cc, mapForeach, mapping, (XdmElement)this.instance);
						}
					}
					break;
					default:
						break;
				}
			}

			// Runs for every mapping, even when no control was found in this copy.
			if (!buildNew)
				removeEmptyCells(mapInfo);
		}

		return doc2;
	}

	/**
	 * Appends "@" plus a scenario value to the title of each chart control and picture control.
	 * For example, "Revenue" with value "North" becomes "Revenue@North".
	 */
	private void appendScenarioTitles (XdmElement scenarioElement, ScenarioItem scenario, ScenarioContext.ScenarioBinding binding)
	{
		//获取图表与图片
		List<WdContentControl> all = new ArrayList<WdContentControl> ();
		//图表内容
		List<XdmElement> drawings = XdmHelper.getTypedChildren (scenarioElement, WordDocument.chart);
		for (XdmElement drawing : drawings)
		{
			WdContentControl cc = XdmHelper.getParentContentControl(drawing);
			if (cc == null)
				continue;

			all.add (cc);
		}

		//图片内容
		for (IMapInfo mapInfo : binding.getPictureItems ())
		{
			for (IWordControl wc : wordDocument2.getContentControlsFromName (mapInfo.getName ()))
			{
				if (wc instanceof WdContentControl)
					all.add ((WdContentControl)wc);
			}
		}

		for (WdContentControl control : all)
		{
			//获取控件的参数名称
			String keyName = null;
			Object obj = this.documentMapping2.getMapping (control.getSourceTag ());
			if (obj instanceof MapInfo)
			{
				MapInfo mp = (MapInfo)obj;
				String kc = mp.getKeyCode ();
				// A "KEY:" code (any case) names the scenario parameter. The primary code wins;
				// otherwise the first matching default action is used. "KEY:orgName" gives
				// "orgName".
				if (!StringUtils.startsWithIgnoreCase (kc, "KEY:"))
				{
					//搜索默认动作
					for (DefaultKeyAction it : mp.getOtherActions ())
					{
						String code = it.getKeyCode ();
						if (StringUtils.startsWithIgnoreCase (code, "KEY:"))
						{
							kc = code;
							break;
						}
					}
				}

				if (StringUtils.startsWithIgnoreCase (kc, "KEY:"))
					keyName = kc.substring ("KEY:".length ());
			}

			//获取值
			String sm = null;
			// The parameter name matches after trimming, ignoring case.
			if (!StringUtils.isEmpty (keyName))
			{
				keyName = keyName.trim ();
				//参数名称精确模式。
				for (Map.Entry<?, ?> pair : scenario.getParameters ().entrySet ())
				{
					if (StringUtils.equalsIgnoreCase ((CharSequence)pair.getKey (), keyName))
					{
						sm = (String)pair.getValue ();
						break;
					}
				}
			}
			else
			{
				// With no key name, a value is used only when the scenario has exactly one
				// parameter. Otherwise the title stays unchanged.
				if (scenario.getParameters ().size () == 1)
				{//只有一个值， 使用默认方式
					for (Map.Entry<?, ?> pair : scenario.getParameters ().entrySet ())
					{
						sm = (String)pair.getValue ();
					}
				}
			}

			if (StringUtils.isNotBlank (sm))
			{//更新标题
				// A blank value leaves the title untouched.
				control.setTitle (control.getTitle () + "@" + sm);
			}
		}
	}

	@Override
	public Object getParameterValue(String paramkey)
	{
		Object pv = this.lookupParameter(paramkey);
		if (pv instanceof String && !StringUtils.isEmpty((String)pv) && this.attributes != null && this.attributes.get("TEMPLATE.INI") != null)
		{
			Object obj = this.attributes.get("TEMPLATE.INI");
			if (obj instanceof IniReader)
			{
				IniReader reader = (IniReader)obj;
				String occXpath = reader.getValue("common", "chapter.context.occ.value"); //OCC路径
				// Only the configured OCC parameter is padded. A length keyed by the parameter
				// name overrides the common length.
				if (paramkey.equals(occXpath))
				{
					String pvs = (String)pv;
					String key = reader.getValue("common", "chapter.context.occ.length." + paramkey);
					if (StringUtils.isEmpty(key))
						key = reader.getValue("common", "chapter.context.occ.length");
					if (!StringUtils.isEmpty(key))
					{ //补全OCC
						// Zeros are padded on the left: "123" with length 6 gives "000123". A
						// length of zero or less returns the value unchanged. leftPad never
						// shortens a longer value.
						int len = Int32.parse(key, 0);
						if (len > 0)
						{
							return StringUtils.leftPad(pvs, len, '0');
						}
					}
				}
			}
		}

		return pv;
	}

	private Object lookupParameter(String paramkey)
	{
		String obj;
		if (StringUtils.isEmpty(paramkey))
			return "";

		// Order of lookup: the current scenario item, or the first scenario item when no copy is
		// running; then the template period date; otherwise null. An empty key gives "". A current
		// item without the key does not fall back to the first item.
		if ((this.currentScenarioItem) != null)
		{ //在分段复制时使用当前参数。
			obj = this.currentScenarioItem.getParameters().get(paramkey);
			if (!StringUtils.isEmpty(obj))
			{
				return obj;
			}
		}
		else if (this.scenarioContext != null && this.scenarioContext.getScenarioItems() != null)
		{ //未在分段复制时使用第一个分段的参数
			Iterator iterator = this.scenarioContext.getScenarioItems().iterator();

			if (iterator.hasNext())
			{
				ScenarioItem item = (ScenarioItem)iterator.next();
				obj = item.getParameters().get(paramkey);
				if (!StringUtils.isEmpty(obj))
				{
					return obj;
				}
			}
		}

		if (this.template2 != null)
		{
			XmtPeriodDate dt = this.template2.getPeriodDate(paramkey);
			if (dt != null && !StringUtils.isEmpty(dt.getValue()))
			{
				return dt.getValue();
			}
		}

		return null;
	}
	private boolean outputPercentSign;
	private boolean clearZeroValues;
	private boolean wan4Decimals;
	private boolean signZeroAsZero;

	public void setBuildOptions (BuildOptions options)
	{
		this.buildOptions = options;
	}

	//是否输出百分号
	public boolean isOutputPercentSign ()
	{
		return this.outputPercentSign;
	}

	/**
	 * 加载输出选项
	 */
	private void loadOutputOptions ()
	{
		// Without options, only these three are reset. The other flags keep their current values.
		this.outputPercentSign = true; //默认输出百分号
		this.clearOnEmpty = false; // 默认不输出空值占位符
		this.placeholderText = "-"; //默认占位符
		if (this.buildOptions != null)
		{
			this.outputPercentSign = this.buildOptions.getBoolean ("word_output_percent_sign", true);
			this.clearOnEmpty = this.buildOptions.getBoolean ("word_output_empty_placeholder", false); // 默认不输出空值占位符
			this.placeholderText = this.buildOptions.getString ("word_empty_placeholder", "-"); //默认占位符
			this.clearZeroValues = this.buildOptions.getBoolean ("word_output_zero_as_empty", false); // 默认不删除0
			this.wan4Decimals = this.buildOptions.getBoolean ("wan_4_decimals", false); // 默认不需要4位显示适配
			this.signZeroAsZero = this.buildOptions.getBoolean ("word_output_sign_zero_as_zero", false); // 默认不判断正负零。
			this.boldPrefixEnabled = this.buildOptions.getBoolean ("support_bold_in_paragraph", false); //段落加粗
		}
	}

	/**
	 * 处理删除空单元格。
	 */
	private void handleCellConversion (IWordControl cc, MapItemType mapInfo)
	{
		if (mapInfo != null)
		{
			// Removing an empty region applies to any control type. Removing an empty row applies
			// only to pictures. A picture that is kept resets its table instead.
			if (mapInfo.getCellConvertType () == CellConvertType.RemoveEmptyRegion.getValue ())
			{ //#删除空区域
				cc.moveIntoCell ();
				cc.removeControl (true);
				return;
			}

			if (mapInfo.getControlType () == ControlType.Picture)
			{
				if (mapInfo.getCellConvertType () == CellConvertType.RemoveEmptyRow.getValue ())
				{
					cc.moveIntoCell ();
					cc.removeControl (true);
					return;
				}
				else
				{
					//重置
					WdTable table = XdmHelper.getOwnerTable (cc);
					if (table != null)
					{
						table.reset ();
					}
				}
			}
		}

		//表格中的控件输出空值占位符
		if (this.clearOnEmpty)
		{
			// The placeholder is written only for controls inside a table row. handleEmptyCell
			// passes null, so only this step runs.
			if (cc != null && cc.getOwnerRow () != null)
			{
				cc.setText (this.placeholderText);
			}
		}
	}

	/**
	 * 对于标签与单元格不删除，而是给出占位符。
	 */
	private void handleEmptyCell(IWordControl cc)
	{
		this.handleCellConversion(cc, null);
	}

	/**
	 * 处理将一个空值替换为缺省值
	 */
	private String replaceEmptyText(IWordControl cc, String value)
	{
		// An empty value in a table row becomes the placeholder only when that option is on. In
		// every other case the value is returned unchanged.
		if (this.clearOnEmpty && StringUtils.isEmpty(value) && cc != null && cc.getOwnerRow() != null)
		{
			return this.placeholderText;
		}

		return value;
	}

	//标记每个段落或表格上方连续空段落的数量。
	void markEmptyRuns()
	{
		try
		{
			this.setPeriodEndDate(this.getPeriodEndDate());
			if (wordDocument2 == null || wordDocument2.getDocumentElement() == null)
				return;
			XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
			if (body == null)
				return;

			wordDocument2.setLoggingNewControl(true);
			this.countEmptyAbove((XdmNode)body, new ArrayList<XdmNode>());
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Counts runs of empty paragraphs and writes the count on the next non-empty paragraph or
	 * table. Three empty paragraphs before a table give it "3". The run list is shared into
	 * content controls, so empties inside a control count toward what follows it. Other elements
	 * neither add to nor end a run. Empties at the end of the body mark nothing.
	 */
	private void countEmptyAbove(XdmNode parent, List<XdmNode> emptyParas)
	{
		XdmNode childNode = parent.getFirstChild();
		while (childNode != null)
		{
			if (childNode.isElement())
			{
				if (childNode instanceof WdParagraph)
				{
					if (XdmHelper.isEmptyContent(childNode))
					{
						emptyParas.add(childNode);
					}
					else
					{
						//mark gbicc:empty-above
						if (emptyParas.size() > 0)
						{
							((XdmElement)childNode).setAttribute(WordDocument.gbiccEmptyAbove, Integer.toString(emptyParas.size()));
							emptyParas.clear();
						}
					}
				}
				else if (childNode instanceof WdTable)
				{
					if (emptyParas.size() > 0)
					{
						((XdmElement)childNode).setAttribute(WordDocument.gbiccEmptyAbove, Integer.toString(emptyParas.size()));
						emptyParas.clear();
					}
				}
				else if (childNode instanceof WdContentControl)
				{
					//递归
					this.countEmptyAbove((XdmNode)((WdContentControl)childNode).getContent(), emptyParas);
				}
			}

			childNode = childNode.getNextSibling();
		}
	}

	/*
	 * Fills and tidies a tagged Word document after data is written: units, empty paragraphs and
	 * cells, merged table columns, default text, conditional regions and sequence numbers.
	 */

	// 数值为零时去掉正负号
	private boolean removeZeroSign;

	private XQuerySessionManager querySessionManager;
	private XQuerySession querySession;

	/**
	 * 检索Word模板里面的字段
	 */
	void fillReport() {
		try {
			// Returning here skips every later step, including removeUnsatisfiedRegions and
			// updateSequence. An exception inside the try only skips the rest of this block.
			if (wordDocument2 == null || wordDocument2.getDocumentElement() == null) {
				return;
			}
			XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
			if (body == null) {
				return;
			}

			// Each step below has its own catch where a failure should not stop the later steps.
			// removeEmptyParagraphs and fixEmptyTableCells have none, so their failure skips the
			// rest of this block.
			enableTrackRevisions();

			// 填充常用单位和单位
			fillDefaultUnits();
			List<WdParagraph> paraList = new ArrayList<>();
			removeEmptyParagraphs(body, paraList);
			fixEmptyTableCells();
			normalizeTables();
			// 清除无效单元格
			if (clearOnEmpty) {
				try {
					fillEmptyTableCells((XdmNode) body);
				} catch (Throwable ex) {
					logger.error("fill empty cell - ", ex);
				}
			}
			// 填写预设文本
			try {
				fillDefaultText();
			} catch (Throwable ex) {
				logger.error("fill default text - ", ex);
			}

			try {
				applyPrefixes();
			} catch (Exception ex) {
				logger.error("remove remark prefix - ", ex);
			}
		} catch (Throwable ex) {
			logger.error("fill empty cell - ", ex);
		}
		try {
			// getNamespaceContext dereferences instance, so output conditions are only evaluated
			// when an instance exists.
			if (instance != null)
				removeUnsatisfiedRegions();
		} catch (Throwable ex) {
			logger.error("remove unsatisfied region using isOutputXPath:", ex);
		}

		// 更新编号
		updateSequence();

	}

	public void updateSequence() {
		try {
			new WdSequenceUpdater(wordDocument2, documentMapping2).updateSequence();
		} catch (Throwable ex) {
			logger.error("update word sequence number:", ex);
		}
	}

	// 规范表格占用
	// 1） 多行分组表格，需要合并占用，支持多列。
	private void normalizeTables() {
		try {
			// 表格合并
			for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
				if (mapInfo instanceof ILayoutInfo) {
					ILayoutInfo layout = (ILayoutInfo) mapInfo;
					boolean same = layout.hasKeyCode(KeyActionType.Dummy, "VMERGE_SAME_CELLS");
					boolean empty = layout.hasKeyCode(KeyActionType.Dummy, "VMERGE_EMPTY_CELLS");
					boolean auto = layout.isAutoRowSpan();
					if (auto || empty || same) {
						mergeTableCells(layout, auto, same, empty);
					}
				}
			}

		} catch (Throwable ex) {
			logger.error("normalize table", ex);
		}
	}

	/**
	 * normal receives the VMERGE_EMPTY_CELLS flag. Equal trimmed text always continues a merge;
	 * with normal, blank cells below also join it. Example column "A","A","","B": with normal,
	 * rows 0-2 merge; without it, rows 0-1.
	 */
	private void mergeTableCells(ILayoutInfo layout, boolean auto, boolean same, boolean normal) {
		try {
			List<WdTable> tables = new ArrayList<>();
			for (IWordControl sdt : wordDocument2.getContentControlsFromName(layout.getName())) {
				WdTable table = sdt.getOwnerTable();
				// Several controls can share a layout name in one table, so each table is merged
				// only once.
				if (table != null && !tables.contains(table)) {
					tables.add(table);
					table.reset();
					// 合并
					for (int i = 0; i < table.getLogicRows().size(); i++) {
						WdLogicRow row = table.getLogicRows().get(i);
						for (int j = 0; j < row.getCells().size(); j++) {
							WdLogicCell long_cur_cell = row.getCell(j);
							IWordControl sdt_cur = (long_cur_cell != null) ? long_cur_cell.getTargetControl() : null;
							if (sdt_cur == null || !StringUtils.equals(layout.getName(), sdt_cur.getTag())) {
								continue;
							}
							String str1 = CLRString.trimAll(sdt_cur.getInnerText());
							if (StringUtils.isEmpty(str1)) {
								continue;
							}

							boolean merged = false;
							// 前面有内容合并一样的内容
							for (int k = i + 1; k < table.getLogicRows().size(); k++) {
								// 获取同一列的下一个单元格
								long_cur_cell = table.getLogicRows().get(k).get(j);
								sdt_cur = (long_cur_cell != null) ? long_cur_cell.getTargetControl() : null;

								// A run stops at the first cell below that lacks a control with
								// this layout's tag.
								if (sdt_cur == null || !StringUtils.equals(layout.getName(), sdt_cur.getTag())) {
									break;
								}

								String str2 = CLRString.trimAll(sdt_cur.getInnerText());
								if (StringUtils.equals(str1, str2) || (normal && (str2.length() == 0))) {
									if (!merged) {
										// 合并起始单元格
										long_cur_cell = row.getCell(j);
										WdCell begin_cell = long_cur_cell.GetBackCell(i, j, row);
										begin_cell.setVerticalMergeType(VerticalMergeType.Restart);
										merged = true;
									}
									// 其余单元格继续合并
									WdLogicCell long_next_cell = table.getLogicRows().get(k).get(j);
									long_next_cell.GetBackCell(k, j, table.getLogicRows().get(k))
											.setVerticalMergeType(VerticalMergeType.Merge);
									// 行号标记
									i = k;
								} else {
									break;
								}
							}
						}
					}
					// 删除多余行，单行或多行合并后没有内容删除
					for (int i = table.getLogicRows().size() - 1; i > 0; i--) {
						WdLogicRow row = table.getLogicRows().get(i);
						boolean empty = true;
						int mapInfoCount = 0;
						int mergeCount = 0;
						int col_count = row.getCells().size();
						for (int j = 0; j < col_count; j++) {
							WdLogicCell long_cur_cell = row.getCell(j);
							if (long_cur_cell.isVMerge()) {
								mergeCount++;
								WdCell cur_cell = long_cur_cell.GetBackCell(i, j, row);
								if (cur_cell.getVerticalMergeType() != VerticalMergeType.Merge) {
									continue;
								}

								for (int k = 0; k < col_count; k++) {
									WdCell target = row.getCell(k).getPrimaryCell();
									List<IWordControl> sdts = new ArrayList<>();
									IWordControl targetSdt = target.getTargetControl();
									if (targetSdt != null) {
										sdts.add(targetSdt);
									}
									sdts = XdmHelper.getDescendantControls(target, sdts);
									for (IWordControl sdt0 : sdts) {
										if (sdt0 != null && documentMapping2.getItem(sdt0.getTag()) != null) {
											mapInfoCount++;
											String str1 = CLRString.trimAll(sdt0.getInnerText());
											if (!StringUtils.isEmpty(str1)) {
												empty = false;
												break;
											}
										}
									}
									if (!empty) {
										break;
									}
								}
							}
							if (!empty) {
								break;
							}
						}
						// A row is removed only if it continues a vertical merge, holds at least
						// one mapped control, and all of its mapped controls are blank.
						if (mapInfoCount > 0 && empty && mergeCount > 0) {
							table.removeRow(i);
						}
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("fix empty cell", ex);
		}
	}

	/**
	 * Content controls with no content child are dropped first, so the cell check below sees the
	 * cells they leave empty.
	 */
	private void fixEmptyTableCells() {
		for (WdContentControl ctrl : wordDocument2.getContentControls()) {
			XdmElement p = ((IWordControl) ctrl).getParent();
			if (p != null) {
				if (ctrl.getContent().firstChild() == null) {
					p.removeChild(ctrl);
				}
			}
		}
		try {
			// 单元格不能为空
			for (WdTable table : wordDocument2.getTables()) {
				for (WdRow row : table.getRows()) {
					List<WdCell> cells = XdmHelper.<WdCell>GetTypedChildren(row, "tc");
					if (cells.size() > 0) {
						for (WdCell cell : cells) {
							// WordprocessingML requires a table cell to contain at least one block
							// element, so an empty paragraph is appended.
							if (cell.getLastChild() == null) {
								cell.appendChild(wordDocument2.createParagraph());
							}
						}
					} else {
						// 合并单元格的时候需要注意了
						WdCell cell = wordDocument2.createCell();
						cell.appendChild(wordDocument2.createParagraph());
						// 归一化处理
						if (table.getRows().size() > 0) {
							// 按列归一化处理
							int colCount = 0;
							for (WdRow row0 : table.getRows()) {
								if (row0.getCells().size() > 0) {
									for (WdCell cell0 : row0.getCells()) {
										colCount += cell0.getGridSpanCount();
									}
								}
							}
							if (colCount > 0) {
								cell.setGridSpanCount(colCount);
							}
						}
						row.appendChild(cell);
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("fix empty cell", ex);
		}
	}

	/**
	 * The manager is created once, based on the working directory. Every call opens a new session
	 * and overwrites querySession. If the URL fails, the previous session, possibly null, is
	 * returned.
	 */
	public XQuerySession createSession() {
		if (querySessionManager == null) {
			try {
				querySessionManager = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL());
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		if (querySessionManager != null) {
			querySession = querySessionManager.createSession();
			BasicStaticContext ctx = (querySession.getContext() instanceof BasicStaticContext)
					? ((BasicStaticContext) querySession.getContext())
					: null;
			if (ctx != null) {
				// 注入Hook函数
				PredefinedModule module = ctx.getPredefinedModule();
				module.registerFunctionPlugger(XfiFunctionPlugger.Plugger);
				module.registerFunctionPlugger(XffFunctionPlugger.Plugger);
				module.registerFunctionPlugger(XfisFunctionPlugger.Plugger);
				module.registerFunctionPlugger(NfiFunctionPlugger.Plugger);

				try {
					SqlConnection.plugHook(module);
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
		}
		return querySession;
	}

	/**
	 * Built once from the instance's in-scope namespaces and reused for every expression. instance
	 * must be non-null.
	 */
	private NamespaceContext getNamespaceContext() {
		if (namespaceContext == null) {
			namespaceContext = new NamespaceContext();
			// 获得当前实例上下文
			instance.addInScopeNamespacesTo(namespaceContext);
		}
		return namespaceContext;
	}

	/**
	 * For each MapInfo with an output expression, evaluates it with the instance as the context
	 * item. If the effective boolean is false, every control with that name is removed. A failing
	 * expression is logged and the next mapping is still processed.
	 */
	private void removeUnsatisfiedRegions() {
		wordDocument2.reprocess();

		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo instanceof MapInfo == false) {
				continue;
			}
			String expression = ((MapInfo) mapInfo).getOutputXPath();
			if (StringUtils.isEmpty(expression)) {
				continue;
			}

			List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
			if (controls != null && controls.size() != 0) {
				try {
					Expression expr = this.createSession().compileExpression(expression, getNamespaceContext());
					expr.setCurrentItem(instance);
					Object result = expr.evaluate();
					boolean output = XQueryExtensions.IsEffectiveBoolean(result);
					if (output == false) {
						for (IWordControl sdt : controls) {
							XdmElement ele = (sdt != null) ? sdt.getDom() : null;
							// 删除现有内容
							if (ele != null && ele.getParent() != null) {
								XdmElement sdt_parent = ele.getParent();
								if (sdt_parent instanceof WdTable) {
									WdTable parent_table = (WdTable) sdt_parent;
									parent_table.removeChild(ele);
									List<WdRow> rows = XdmHelper.<WdRow>GetTypedChildren(parent_table, "tr");
									// When only one row remains and it is a header row, the whole
									// table is removed so a lone header is not left behind.
									if (rows != null && rows.size() == 1) {
										boolean header = rows.get(0).isHeaderRow(documentMapping2);
										// 需要检查是否为表头，如果不是表头就不删除了
										if (parent_table.getParent() != null && header) {
											parent_table.getParent().removeChild(parent_table);
										}
									}
								} else {
									sdt_parent.removeChild(ele);
								}
							}
						}
					}
				} catch (Throwable ex) {
					// 需要记录错误
					logger.error("eval isOutputXPath " + expression, ex);
				}
			}
		}
	}

	private void fillDefaultUnits() {
		// 单位和币种

		try {
			// Only the two selects with these names are applied, and only their first default
			// option.
			List<XmtSelect> selects = template2.getOptions().getSelects();
			for (XmtSelect sel : selects) {
				if ("常用单位".equals(sel.getName()) || "常用币种".equals(sel.getName())) {
					for (XmtOption option : sel.getOptions()) {
						if (option.isDefault()) {
							applySelectOption(option, sel);
							break;
						}
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private void applySelectOption(XmtOption option, XmtSelect sel) {
		if (documentMapping2 == null || wordDocument2 == null) {
			return;
		}

		String id = sel.getId();
		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				if (StringUtils.equals(id, item.getUnitRef())) {
					List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl ctrl : controls) {
						// Only blank controls get the option text, so values already filled in are
						// kept.
						if (StringUtils.isEmpty(CLRString.trim(ctrl.getInnerText()))) {
							ctrl.setText(option.getText());
						}
					}
				} else if (StringUtils.equals(id, item.getMulRef())) {
					List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl ctrl : controls) {
						if (StringUtils.isEmpty(CLRString.trim(ctrl.getInnerText()))) {
							ctrl.setText(option.getText());
						}
					}
				}
			}
		}
	}

	/**
	 * Collects a run of empty paragraphs, including runs that continue into content controls. When
	 * a non-empty paragraph or a table follows, it keeps only the last N of the run. N is the
	 * following element's gbiccEmptyAbove attribute, defaulting to 0. Example: five empty
	 * paragraphs and N=2 remove the first three. A run at the very end is never trimmed.
	 */
	private void removeEmptyParagraphs(XdmNode element, List<WdParagraph> paras) {
		XdmNode node = element.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				int pc = paras.size();
				if (node instanceof WdParagraph) {
					WdParagraph para = (WdParagraph) node;
					if (isEmptyParagraph2(para)) {
						paras.add(para);
					} else {
						if (paras.size() > 0) {
							// 清理空段落，上方允许保留的数量由属性指定
							int count = Int32
									.parse(((XdmElement) node).getAttributeValue(WordDocument.gbiccEmptyAbove), 0);
							if (pc > count) {
								// 删除多余的段落
								for (int i = 0; i < pc - count; i++) {
									// The placeholder is created while the paragraph is still
									// attached, before it is removed.
									wordDocument2.createCommentPlaceholder(paras.get(i));
									paras.get(i).getParent().removeChild(paras.get(i));
								}
							}
							paras.clear();
						}
					}
				} else if (node instanceof WdTable) {
					if (paras.size() > 0) {
						// 清理空段落，上方允许保留的数量由属性指定
						int count = Int32.parse(((XdmElement) node).getAttributeValue(WordDocument.gbiccEmptyAbove), 0);
						if (pc > count) {
							// 删除多余的段落
							for (int i = 0; i < pc - count; i++) {
								wordDocument2.createCommentPlaceholder(paras.get(i));
								paras.get(i).getParent().removeChild(paras.get(i));
							}
						}
						paras.clear();
					}
				} else if (node instanceof WdContentControl) {
					removeEmptyParagraphs(((WdContentControl) node).getContent(), paras);
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Recurses into content controls only, not into tables inside cells.
	 */
	private void fillEmptyTableCells(XdmNode element) {
		XdmNode node = element.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof WdTable) {
					WdTable table = (WdTable) node;
					formatTableCells(table);
				} else if (node instanceof WdContentControl) {
					fillEmptyTableCells(((WdContentControl) node).getContent());
				}
			}
			node = node.getNextSibling();
		}
	}

	// 实现预设文本功能
	private void fillDefaultText() {
		wordDocument2.reprocess();
		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo.hasKeyAction(KeyActionType.DefaultText)) {
				String text = mapInfo.getKeyCode(KeyActionType.DefaultText);
				if (text == null) {
					text = "";
				}
				if (mapInfo instanceof MapItemType) {
					List<IWordControl> wordSdts = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl sdt : wordSdts) {
						if (isFullyFilled(sdt.getDom())) {
							sdt.setText(text);
						}
					}
				} else if (mapInfo.getChildren() != null) {
					// 只有子节点都不存在时才设置预设文本，有一个出现的话，不处理
					List<IWordControl> wordSdts = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl sdt : wordSdts) {
						// fully stays true when no mapped descendant exists, so the default text
						// is then set as well.
						boolean fully = true;
						for (XdmElement element0 : XdmHelper.descendants(sdt.getDom(), WordDocument.sdt)) {
							// 只考虑有映射的内容控件
							WdContentControl sdt_ctrl = (element0 instanceof WdContentControl)
									? (WdContentControl) element0
									: null;
							// Unmapped nested controls do not count toward emptiness.
							if (sdt_ctrl == null || documentMapping2.getItem(sdt_ctrl.getSourceTag()) == null) {
								continue;
							}
							if (!isEmptyControl((IWordControl) sdt_ctrl)) {
								fully = false;
								break;
							}
						}
						if (fully) {
							sdt.setText(text);
						}
					}
				}
			}
		}
	}

	/**
	 * In a single-cell table, only an exact match with placeholderText is cleared; no other rule
	 * applies.
	 */
	private void formatTableCells(WdTable table) {
		if (table.getRows().size() == 1 && table.getRows().get(0).getCells().size() == 1) {
			WdRow row = table.getRows().get(0);

			WdCell cell = row.getCells().get(0);

			String cellText = cell.getInnerText();

			if (StringUtils.equals(this.placeholderText, cellText)) {
				IWordControl ctrl = cell.getControl(true);
				if (ctrl != null) {
					ctrl.setText("");
				}
			}
			return;
		}

		for (WdRow row : table.getRows()) {
			int size = row.getCells().size();
			for (int i = 0; i < size; i++) {
				WdCell cell = row.getCells().get(i);
				if (cell == null) {
					continue;
				}

				IWordControl ctrl = cell.getControl(true);
				if (ctrl == null) {
					continue;
				}
				String tag = ctrl.getTag();
				if (StringUtils.isEmpty(tag)) {
					continue;
				}

				// Only cells bound to a MapConcept are rewritten. Blank ones get the text from
				// replaceEmptyText.
				if (documentMapping2.getMapping(tag) instanceof MapConcept == false) {
					continue;
				}

				String text = CLRString.trim(ctrl.getInnerText());
				if (StringUtils.isEmpty(text)) {
					text = replaceEmptyText(ctrl, text);
					ctrl.setText(text);
					continue;
				}

				// Only text starting with a digit or sign is parsed, with commas removed. A zero
				// value is replaced by the empty-text replacement. With removeZeroSign a signed
				// zero is then overwritten unsigned, e.g. "-0.00" becomes "0.00". The written text
				// carries no commas.
				if (clearZeroValues) {
					char s0 = text.charAt(0);
					if (Character.isDigit(s0) || s0 == '-' || s0 == '+') {
						String temp = StringUtils.replace(text, ",", "");
						BigDecimal dec = Decimal.parse(temp);
						if (dec != null && BigDecimal.ZERO.compareTo(dec) == 0) {
							text = replaceEmptyText(ctrl, "");
							ctrl.setText(text);
							if (removeZeroSign) {
								if ((s0 == '-' || s0 == '+') && temp.length() > 1) {
									ctrl.setText(temp.substring(1));
								}
							}
						}
					}
				} else {
					// Without clearZeroValues, only the sign of a zero value is dropped. For
					// example, "-0.00" becomes "0.00", while "-1,000.00" is left unchanged.
					if (removeZeroSign) {
						char s0 = text.charAt(0);
						if (s0 == '-' || s0 == '+') {
							String temp = StringUtils.replace(text, ",", "");
							BigDecimal dec = Decimal.parse(temp);
							if (dec != null && BigDecimal.ZERO.compareTo(dec) == 0) {
								ctrl.setText(temp.substring(1));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only for that exact local name. A null concept or QName gives false.
	 */
	private boolean isTargetConcept(XbrlConcept concept){
		
		// 检查当前的 concept 是否为 BiZhongQiMoJiJinZiChanZuHeQingKuang
		if (concept != null && concept.getQName() != null && 
			!StringUtils.isEmpty(concept.getQName().getLocalPart()) &&
			"BiZhongQiMoJiJinZiChanZuHeQingKuang".equals(concept.getQName().getLocalPart())) {
			return true;
		}
	
		// 其他情况返回false
		return false;
	}	

	/**
	 * 收集所有的子元素（不包含内容控件）
	 */
	private List<XdmElement> collectBodyElements() {
		List<XdmElement> list = new ArrayList<>();
		XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
		XdmNode node = body.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				String localName = node.getLocalName();
				if (node instanceof WdContentControl) {
					// 内容控件，需要忽略
					WdContentControl sdt = (WdContentControl) node;
					XdmElement content = sdt.getContent();
					// 递归处理内容控件的子元素
					if (content != null) {
						collectNestedElements(content, list);
					}
				} else if (!"bookmarkStart".equals(localName) && !"bookmarkEnd".equals(localName)) {
					// 普通元素
					list.add((XdmElement) node);
				}
			}
			node = node.getNextSibling();
		}
		return list;
	}

	/**
	 * 递归收集内容控件内的元素
	 */
	private void collectNestedElements(XdmElement parent, List<XdmElement> list) {
		XdmNode node = parent.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				String localName = node.getLocalName();
				if (node instanceof WdContentControl) {
					XdmElement content = ((WdContentControl) node).getContent();
					if (content != null) {
						collectNestedElements(content, list);
					}
				} else if (!"bookmarkStart".equals(localName) && !"bookmarkEnd".equals(localName)) {
					list.add((XdmElement) node);
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Codes that are empty or start with "#" are skipped. "true" or "是" removes the row holding
	 * every control with this name, "false" or "否" keeps it, and any other value, including a
	 * missing one, is logged as invalid.
	 */
	private void removeRows() {		
		for (MapInfo element : getKeyActionMappings()) {
			String code = element.getKeyCode(KeyActionType.RemoveRow);
			if (StringUtils.isEmpty(code) || code.startsWith("#"))
				continue;
			String boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
			if ("true".equalsIgnoreCase(boolValue) || "是".equals(boolValue)) {
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
				for (IWordControl control : controls) {
					XdmHelper.removeOwnerRow(control.getDom());
				}
			} else if (!("false".equalsIgnoreCase(boolValue) || "否".equals(boolValue)))
				logger.error(element.getName() + " RemoveRow.keyCode = " + boolValue + " (INVALID)");
		}
	}

	/**
	 * Uses the same value rules as removeRows, but removes the column holding each control.
	 */
	private void removeColumns() {
		for (MapInfo element : getKeyActionMappings()) {			
			String code = element.getKeyCode(KeyActionType.RemoveColumn);
			if (StringUtils.isEmpty(code) || code.startsWith("#"))
				continue;
			String boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
			if ("true".equalsIgnoreCase(boolValue) || "是".equals(boolValue)) {
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
				for (IWordControl control : controls) {
					removeOwnerColumn(control.getDom(), element);
				}
			} else if (!("false".equalsIgnoreCase(boolValue) || "否".equals(boolValue)))
				logger.error(element.getName() + " RemoveColumn.keyCode = " + boolValue + " (INVALID)");
		}
	}

	private void removeOwnerColumn(XdmElement cellcontent, MapInfo src) {
		try {
			WdCell cell = XdmHelper.getOwnerCell(cellcontent);

			if (cell == null)
				return;
			WdTable table = cell.getOwnerTable();
			if (table == null)
				return;
			// Normalize the matrix before reading the row index, so that merged cells resolve to
			// one logic grid and a column index stays valid across rows.
			table.NormalizeMatrix();

			int rowIndex = cell.getRowIndex();
			if (rowIndex == -1)
				return;
			WdLogicRow row = table.getLogicTable().getLogicRows().get(rowIndex);

			for (int i = 0; i < row.getCells().size(); i++) {
				// Merged cells point to one primary cell, so a column matches only where the
				// primary is this cell; only the first matching column is removed.
				if (row.getCell(i).getPrimaryCell() == cell) {
					table.removeColumn(i, 1, this.documentMapping2);
					break;
				}
			}
		} catch (Throwable t) {
			logger.error("removeColumn:" + src.getName() + " " + src.toString(), t);
		}
	}

	/**
	 * Header and footer controls are filled against the main instance, not the data instance;
	 * controls without a mapping are skipped.
	 */
	private void applyHeaderFooterMappings() {		
		DocumentMapping mapping = getMapping();
		for (WordDocument doc : wordDocument2.getHeaderDocuments()) {
			List<XdmElement> controls = XdmHelper.getTypedChildren(doc, org.dalvibex.word.tagging.WordDocument.sdt);
			for (XdmElement element : controls) {
				if (!(element instanceof WdContentControl))
					continue;
				WdContentControl control = (WdContentControl) element;
				IMapInfo config = mapping.getMapping(control.getSourceTag());
				if (config == null) {
					continue;
				}
				fillControl(control, config, mapping, this.instance);
			}
		}
		for (WordDocument doc : wordDocument2.getFooterDocuments()) {
			List<XdmElement> controls = XdmHelper.getTypedChildren(doc, org.dalvibex.word.tagging.WordDocument.sdt);
			for (XdmElement element : controls) {
				if (!(element instanceof WdContentControl))
					continue;
				WdContentControl control = (WdContentControl) element;
				IMapInfo config = mapping.getMapping(control.getSourceTag());
				if (config == null) {
					continue;
				}
				fillControl(control, config, mapping, this.instance);
			}
		}
	}

	/**
	 * Controls without a range are left untouched. A tuple build failure is printed and does not
	 * stop the caller's loop.
	 */
	private void fillControl(WdContentControl control, IMapInfo info, DocumentMapping root, XdmElement host) {
		if (control.getRange() == null)
			return;
		switch (info.getMapType()) {
		case Item:
		case Measure:
		case Multiple:
			MapItemType item = (info instanceof MapItemType) ? (MapItemType) info : null;
			if (item != null)
				resolveFact(control, item, root, host);
			break;
		case Tuple:
			MapTuple tuple = (info instanceof MapTuple) ? (MapTuple) info : null;
			try {
				if (tuple != null)
					buildTuple(control, tuple, root, host);				
			} catch (DataModelException e) {				
				e.printStackTrace();				
			}
			break;
		case Section:
			MapSection section = (MapSection) info;
			fillSection(control, section, root, host);
			break;
		case Loop:
			ForEach forEach = (info instanceof ForEach) ? (ForEach) info : null;
			if (forEach != null)
				buildForEach(control, forEach, root, host);
			break;
		case Region:
			MapRegion region = (MapRegion) info;
			buildRegion(control, region, root, host);
			break;
		case Placeholder:
			fillChildControls(control, info, root, host);
			break;
		case AxisTuple:
			MapAxisTuple mat = (info instanceof MapAxisTuple) ? (MapAxisTuple) info : null;
			if (mat != null) {
			}
			break;
		}
	}

	/**
	 * SetValue is applied to the placeholder before its children are filled. A null host falls
	 * back to the data instance for every child.
	 */
	private void fillChildControls(IWordControl control, IMapInfo info, DocumentMapping root, XdmElement host) {
		if (info == null || control == null) {
			return;
		}

		if (info instanceof MapPlaceholder) {
			MapPlaceholder place = (MapPlaceholder) info;
			{
				String code = place.getKeyCode(KeyActionType.SetValue);
				if (!StringUtils.isEmpty(code))
					setControlFromParameter(control, code, KeyActionType.SetValue);
			}
		}

		XdmElement targetHost = (host == null) ? this.dataInstance : host;
		List<IWordControl> cl2 = XdmHelper.getChildControls(control.getDom(), new ArrayList<IWordControl>());
		Iterator it = cl2.iterator();
		while (it.hasNext()) {
			IWordControl ctl = (IWordControl) it.next();
			IMapInfo config = null;
			String tag = ctl.getTag();
			config = root.getMapping(tag);
			 
			// Unmapped child tags are warned about and skipped, not treated as errors.
			if (config == null) {
				logger.warn("tag mapping not found :" + tag);
				continue;
			}

			WdContentControl cc = (WdContentControl) ctl;
			switch (config.getMapType()) {
			case Item:
			case Measure:
			case Multiple:
				MapItemType item = (config instanceof MapItemType) ? (MapItemType) config : null;
				if (item != null)
					resolveFact(cc, item, root, targetHost);
				break;
			case Tuple:
				MapTuple tuple = (config instanceof MapTuple) ? (MapTuple) config : null;
				try {
					if (tuple != null)
						buildTuple(cc, tuple, root, targetHost);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				break;
			case Section:
				MapSection section = (MapSection) config;
				fillSection(cc, section, root, targetHost);
				break;
			case Loop:
				ForEach forEach = (config instanceof ForEach) ? (ForEach) config : null;
				if (forEach != null)
					buildForEach(cc, forEach, root, targetHost);
				break;
			case Region:
				MapRegion region = (MapRegion) config;
				buildRegion(cc, region, root, targetHost);
				break;
			case Placeholder:
				fillChildControls(cc, config, root, targetHost);
				break;
			case AxisTuple:
				MapAxisTuple mat = (config instanceof MapAxisTuple) ? (MapAxisTuple) config : null;
				if (mat != null) {
				}
				break;
			}
		}

		// Child controls are collected again because filling the children above may have changed
		// them.
		if (info.hasKeyAction(KeyActionType.OutputRangeValue)) {
			try {
				List<IWordControl> children = XdmHelper.getChildControls(control.getDom(), new ArrayList<IWordControl>());
				applyOutputRangeValue(info, children);
			} catch (Throwable e) {
				logger.error("output Range value", e);
			}
		}
	}

	/**
	 * True when no mapped item control below the node holds content and there is no chart.
	 */
	private boolean isFullyFilled(XdmElement node) {
		return checkFilled(node, false);
	}

	/**
	 * Returns false as soon as a mapped item control is not blank or a chart is found anywhere
	 * below. The sdtPr element holds control properties, not content, so it is skipped. With
	 * matchIsUnfilled set, an item with a DefaultText key action also counts as filled; nested
	 * levels always recurse through isFullyFilled, so the flag only affects direct children.
	 */
	private boolean checkFilled(XdmElement node, boolean matchIsUnfilled) {
		if (node instanceof WdContentControl) {
			WdContentControl sdt = (WdContentControl) node;
			MapItemType item = documentMapping2.getItem(sdt.getSourceTag());
			if (item != null &&  !isBlankControl(sdt, item))
				return false;
		}
		for (XdmNode child = node.firstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement elem = (XdmElement) child;
				String name = elem.getLocalName();
				if (!"sdtPr".equals(name)) {
					if ("sdt".equals(name)) {
						WdContentControl sdt = (child instanceof WdContentControl) ? (WdContentControl) child : null;
						if (sdt != null) {
							String tag = sdt.getTag();
							IMapInfo info = documentMapping2.tryGetMapping(tag);
							if (info != null) {
								MapItemType item = (info instanceof MapItemType) ? (MapItemType) info : null;
								if (item != null) {
									if (!isBlankControl(sdt, info))
										return false;
									if (matchIsUnfilled) {
										if (item.hasKeyAction(KeyActionType.DefaultText))
											return false;
									}
								}
							}
						}

					} else if ("chart".equals(name)) {
						return false;
					}
					if (!isFullyFilled(elem))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Splits "bean.prop" at the first dot and looks both parts up in upper case, e.g. "Fund.Name"
	 * reads property "NAME" of the first bean in list "FUND". Returns "" when there is no dot or
	 * no value, which lets callers fall back to the report parameter.
	 */
	private String resolveBeanValue(String fullName) {
		int ptr = fullName.indexOf(".");
		Map<String, ? extends List<DynaBean>> mapBean = reportBuilder.getBeanMap();
		
		String beanName ,propName ;
		beanName = ptr == -1 ? "" : fullName.substring(0, ptr);
		propName = ptr == -1 ? "" : fullName.substring(ptr + 1);
		List<DynaBean> list = mapBean.get(beanName.toUpperCase());
		if (list != null) {
			Object o = list.get(0).get(propName.toUpperCase());
			if (o != null)
				return o.toString();
		}

		return "";
	}

	private void applySelectOptions() {
		try {			
			for (MapInfo element : getKeyActionMappings()) {				
				String code = element.getKeyCode(KeyActionType.SelectOption);
				if (!StringUtils.isEmpty(code)) {
					System.out.println("selectOption: " + code);
					String curOption = "";
					if (code.startsWith("$"))
						curOption = resolveBeanValue(code.substring(1));

					// The report parameter is looked up with the full code, including any leading
					// "$".
					if (StringUtils.isBlank(curOption))
						curOption = this.wordReport.getReportSetting().getParameterAsString(code);					
					if (StringUtils.isEmpty(curOption)) {
						logger.error("selectOption param=" + code + " value = null");
						// Skips every remaining key action of this element, not just SelectOption.
						continue;
					}

					// A boolean option keeps or drops the whole section: false removes it, true
					// leaves it. Only a single instance is handled; repeated controls are logged
					// and left in place.
					if ("true".equalsIgnoreCase(curOption) || "false".equalsIgnoreCase(curOption)) {
						boolean boolOption = XmlBoolean.valueOf(curOption.toLowerCase());
						if (!boolOption) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = controls.get(0).getDom();
								if (node.getParent() != null)
									node.getParent().removeChild(node);
							} else if (controls.size() > 1) {
								logger.error("Unspport select option for repeatable section: " + element.getName());
							}
						}
					} else if (element instanceof MapSection) {
						// Any other value names one alternative among the sections that share this
						// primary section, by option text. Each alternative removes itself when
						// its own text differs, so only the chosen one stays.
						MapSection section = (MapSection) element;
						List<String> options = documentMapping2.getSectionOptions(section.getPrimarySection());
						Map<String, MapSection> mapOptions = new HashMap<String, MapSection>();
						for (String tag : options) {
							IMapInfo info = documentMapping2.getMapping(tag);
							if (info instanceof MapSection) {
								MapSection mapSection = (MapSection) info;
								mapOptions.put(mapSection.getOptionText(), mapSection);
							}
						}
						if (mapOptions.containsKey(curOption)) {
							if (!curOption.equals(section.getOptionText())) {
								List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
								if (controls.size() == 1) {
									XdmElement node = controls.get(0).getDom();
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								} else if (controls.size() > 1) {
									logger.error("Unspport select option for repeatable section: " + element.getName());
								}
							}
						} else {
							logger.error("selectOption param value = " + curOption + " is not a valid option, param name=" + code);
						}
					}

					else {
						logger.error("non section MUST NOT set SelectOption @" + element.getName() + " " + element.toString());
					}
				}

				code = element.getKeyCode(KeyActionType.RemoveSection);
				if (!StringUtils.isEmpty(code)) {
					String boolValue = "";
					if (code.startsWith("$"))
						boolValue = resolveBeanValue(code.substring(1));
					if (StringUtils.isBlank(boolValue))
						boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
					
					if (StringUtils.isEmpty(boolValue)) {
						logger.error("RemoveSection param=" + code + " value = null");
						continue;
					}
					// True removes the section. A content control removes itself and `continue`
					// skips NotRemoveSection for this element; a cell only has its text cleared so
					// the table keeps its shape.
					if ("true".equalsIgnoreCase(boolValue) || "false".equalsIgnoreCase(boolValue)) {
						if (XmlBoolean.valueOf(boolValue.toLowerCase())) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = controls.get(0).getDom();
								if (node instanceof WdContentControl) {
									((WdContentControl) node).removeControl(true);
									continue;
								} else if (node instanceof WdCell) {
									((WdCell) node).setText("");
								} else {
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								}
							} else if (controls.size() > 1) {
								for (IWordControl control : controls) {
									XdmElement data = control.getDom();
									if (data instanceof WdContentControl) {
										((WdContentControl) data).removeControl(true);
									} else if (data instanceof WdCell) {
										((WdCell) data).setText("");
									} else {
										if (data.getParent() != null)
											data.getParent().removeChild(data);
									}
								}
								logger.debug("Unspport remove option (region) for repeatable section: " + element.getName());
							}
						}
					} else {
						logger.error("RemoveSection param=" + code + " value = " + boolValue + " is not boolean @tag=" + element.getName());
					}
				}

				code = element.getKeyCode(KeyActionType.NotRemoveSection);
				if (!StringUtils.isEmpty(code)) {
					String boolValue = "";
					if (code.startsWith("$"))
						boolValue = resolveBeanValue(code.substring(1));
					if (StringUtils.isBlank(boolValue))
						boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
					
					if (StringUtils.isEmpty(boolValue)) {
						logger.error("NotRemoveSection param=" + code + " value = null");
						continue;
					}
					// The inverse of RemoveSection: only a false value removes the section.
					if ("true".equalsIgnoreCase(boolValue) || "false".equalsIgnoreCase(boolValue)) {
						if (!XmlBoolean.valueOf(boolValue.toLowerCase())) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = controls.get(0).getDom();
								if (node instanceof WdContentControl) {
									((WdContentControl) node).removeControl(true);
								} else if (node instanceof WdCell) {
									((WdCell) node).setText("");
								} else {
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								}
							} else if (controls.size() > 1) {
								for (IWordControl control : controls) {
									XdmElement data = control.getDom();
									if (data instanceof WdContentControl) {
										((WdContentControl) data).removeControl(true);
									} else if (data instanceof WdCell) {
										((WdCell) data).setText("");
									} else {
										if (data.getParent() != null) {
											data.getParent().removeChild(data);
										}
									}
								}
								logger.debug("Unspport remove option (region) for repeatable section: " + element.getName());
							}
						}
					} else {
						logger.error("NotRemoveSection param=" + code + " value = " + boolValue + " is not boolean @tag=" + element.getName());
					}
				}
			}
		} catch (Throwable t) {
			logger.error("selectOption by keyCode", t);
		}

		removeUnselectedOptions();
	}

	/**
	 * A control counts only while its node is still attached to the document; nodes removed
	 * earlier are not rooted.
	 */
	private boolean hasRootedControl(String tag) {
		Iterator<IWordControl> it = wordDocument2.getContentControlsFromName(tag).iterator();
		while (it.hasNext()) {
			IWordControl control = it.next();
			if (control.getDom() != null && control.getDom().isRooted())
				return true;
		}
		return false;
	}

	/**
	 * For option groups with no RemoveSection or SelectOption code and no repetition, keeps the
	 * primary section and removes every alternative. It runs after the key-code actions so
	 * sections already decided there are skipped.
	 */
	private void removeUnselectedOptions() {		
		Collection<String> tags = documentMapping2.getPrimaryOptions();
		Iterator<String> it = tags.iterator();
		while (it.hasNext()) {
			String tag = it.next();
			IMapInfo info = documentMapping2.getMapping(tag);
			if (!(info instanceof MapSection))
				continue;

			MapSection section = (MapSection) info;
			String removeCode = section.getKeyCode(KeyActionType.RemoveSection);
			String optionCode = section.getKeyCode(KeyActionType.SelectOption);
			if (!StringUtils.isEmpty(removeCode) || !StringUtils.isEmpty(optionCode) || section.isRepeatable())
				continue;

			// If the primary section is no longer attached to the document, the alternatives are
			// left alone.
			if (!hasRootedControl(tag)) {
				continue;
			}
			List<String> options = documentMapping2.getSectionOptions(tag);
			Iterator<String> it2 = options.iterator();
			while (it2.hasNext()) {
				String node = it2.next();
				if (StringUtils.equals(node, tag))
					continue;
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(node);
				for (IWordControl control : controls) {
					XdmElement dom = control.getDom();
					if (dom != null && dom.isRooted())
						dom.getParent().removeChild(dom);
				}
			}
		}
	}

	/**
	 * 记录空白停顿段落
	 * @param blankParagraph 段落控件
	 * @param blankCount 空白段落数量
	 * @param countType 空白段落类型
	 * @param fromFillEmptyRow fromFillEmptyRow
	 */
	private void recordBlankParagraph(WdParagraph blankParagraph, int blankCount, BlankParagraphType countType, boolean fromFillEmptyRow) {
		// A null paragraph is ignored. The maps are created lazily, and a later record for the
		// same paragraph and type overwrites the earlier count.
		if (blankParagraph == null) return;

		if (blankParagraphCounts == null) {
			blankParagraphCounts = new HashMap<BlankParagraphType, Map<WdParagraph, Integer>>();
		}
		Map<WdParagraph, Integer> blankParagraphMap = blankParagraphCounts.get(countType);
		if (blankParagraphMap == null) {
			blankParagraphMap = new HashMap<WdParagraph, Integer>();
			blankParagraphCounts.put(countType, blankParagraphMap);
		}

		blankParagraphMap.put(blankParagraph, blankCount);
	}

	private boolean continueEmptyValue;

	/**
	 * Records, for each mapping whose Dummy code starts with Paragraph, ParagraphAbove, Table or
	 * TableAbove, the paragraphs of its controls together with a wanted blank paragraph count.
	 * adjustBlankParagraphs applies these counts later.
	 */
	private void applyBlankParagraphKeys() {
		final int defaultLen = "Paragraph".length();
		for (IMapInfo element : documentMapping2.getAllMapping().values()) {
			if (!(element instanceof MapInfo))
				continue;
			MapInfo mapInfo = (MapInfo) element;
			String beforeActionCode = mapInfo.getKeyCode(KeyActionType.Dummy);

			BlankParagraphType type = BlankParagraphType.None;
			String paramOfBefore = "";
			if (beforeActionCode != null) {
				// ParagraphAbove and TableAbove must be tested before Paragraph and Table, because
				// those shorter prefixes would also match the longer codes and give the wrong
				// type.
				if (StringUtils.startsWithIgnoreCase(beforeActionCode, "ParagraphAbove")) {
					type = BlankParagraphType.ParagraphAboveN;
					// The rest of the code after the prefix is the blank paragraph count; for
					// example "ParagraphAbove2" leaves "2".
					paramOfBefore = beforeActionCode.substring("ParagraphAbove".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "TableAbove")) {
					type = BlankParagraphType.TableAboveN;
					paramOfBefore = beforeActionCode.substring("TableAbove".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "Paragraph")) {
					type = BlankParagraphType.ParagraphN;
					paramOfBefore = beforeActionCode.substring("Paragraph".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "Table")) {
					type = BlankParagraphType.TableN;
					paramOfBefore = beforeActionCode.substring("Table".length());
				}
			}
			if (type == BlankParagraphType.None)
				continue;
			int count = paramOfBefore.length() == defaultLen ? 0 : Int32.parse(paramOfBefore, 0);
			List<? extends IContentControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
			for (IContentControl cc : controls) {
				XdmElement cc2 = null;
				if (cc instanceof WdContentControl)
					cc2 = (WdContentControl) cc;
				else if (cc instanceof WdCellControl)
					cc2 = ((WdCellControl) cc).getDom();
				if (cc2 == null)
					continue;

				List<XdmElement> ps = XdmHelper.descendants(cc2, WordDocument.p);
				// An inline control holds no paragraph, so the paragraph that encloses it is used
				// as the anchor instead.
				if (ps == null || ps.size() == 0) {
					// Get parent paragraph
					XdmElement cp = cc2;
					while (cp != null && (cp instanceof WdParagraph == false)) {
						cp = cp.getParent();
					}

					if (cp instanceof WdParagraph) {
						recordBlankParagraph((WdParagraph) cp, count, type, false);
					}

					// 同时记录随内容控件一起删除的段落
					if (cc instanceof WdContentControl) {
						List<WdParagraph> removeds = wordDocument2.getRemovedControlParagraphs((WdContentControl) cc2);
						if (removeds != null) {
							for (WdParagraph cp2 : removeds) {
								recordBlankParagraph(cp2, count, type, false);
							}
						}
					}
					continue;
				}
				for (XdmElement p : ps) {
					if (p instanceof WdParagraph) {
						recordBlankParagraph((WdParagraph) p, count, type, false);
					}
				}

			}
		}
	}

	/**
	 * Nothing was recorded when blankParagraphCounts is null, so there is nothing to adjust.
	 */
	private void adjustBlankParagraphs(int cellWidth) {
		if (blankParagraphCounts == null)
			return;
		adjustParagraphsAfterKey(blankParagraphCounts.get(BlankParagraphType.ParagraphN));
		adjustParagraphsBeforeKey(blankParagraphCounts.get(BlankParagraphType.ParagraphAboveN));
		adjustParagraphsAfterTable(blankParagraphCounts.get(BlankParagraphType.TableN));
		adjustParagraphsBeforeTable(blankParagraphCounts.get(BlankParagraphType.TableAboveN));
	}

	private void adjustParagraphsBeforeTable(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			// A detached anchor is located through the comment placeholder left where it stood. It
			// is skipped when that placeholder is missing or is itself detached.
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			WdTable owner = null;
			if (anchor.isRooted()) {
				owner = anchor.getOwnerTable();
			} else {
				owner = XdmHelper.getOwnerTable(comment);
			}
			if (owner == null)
				continue;

			// Backward...
			List<WdParagraph> fnps = new ArrayList<WdParagraph>();
			WdParagraph fnp = owner.getPreviousSiblingParagraph();
			while (fnp != null) {
				if (!fnp.isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = fnp.getPreviousSiblingParagraph();
			}
			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}
			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = owner.getParent();
				p.insertBefore(fnp, owner);
			}

		}
	}

	private void adjustParagraphsAfterTable(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			WdTable owner = null;
			if (anchor.isRooted()) {
				owner = anchor.getOwnerTable();
			} else {
				owner = XdmHelper.getOwnerTable(comment);
			}
			if (owner == null)
				continue;

			// Go forward
			// Find next sibling paragraphs with space only
			List<WdParagraph> fnps = new ArrayList<WdParagraph>();
			// Same as the table-above case, but the run is the empty paragraphs that follow the
			// table.
			WdParagraph fnp = owner.getNextSiblingParagraph();
			while (fnp != null) {
				if (!fnp.isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = fnp.getNextSiblingParagraph();
			}

			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}

			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = owner.getParent();
				p.insertAfter(fnp, owner);
			}

		}
	}

	private void adjustParagraphsAfterKey(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				// 锚点item不在模版中
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			// 后置空段落
			// Find next sibling paragraphs with space only
			List<XdmElement> fnps = new ArrayList<XdmElement>();
			// An empty anchor counts as one of the blank paragraphs. Because removal starts at the
			// far end, the anchor itself is removed last.
			if (anchor.isRooted() && anchor.isEmptyParagraph()) {
				fnps.add(anchor);
			}
			XdmElement fnp = comment == null ? anchor.getNextSiblingParagraph()
					: XdmHelper.getNextSiblingParagraph(comment);
			while (fnp != null) {
				if (!((WdParagraph) fnp).isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = (XdmElement) ((WdParagraph) fnp).getNextSiblingParagraph();
			}
			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}
			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = anchor.getParent();
				// Each new paragraph goes directly after the anchor. All of them are empty, so
				// their order does not matter.
				p.insertAfter(fnp, anchor);
			}

		}
	}

	private void adjustParagraphsBeforeKey(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			// 前置空段落
			// "Backward"...
			// Find previous sibling paragraphs with space only
			List<XdmElement> pps = new ArrayList<XdmElement>();
			// An empty anchor counts toward the wanted number of blank paragraphs above it.
			if (anchor.isRooted() && anchor.isEmptyParagraph()) {
				pps.add(anchor);
			}
			XdmElement pp = comment == null ? anchor.getPreviousSiblingParagraph()
					: XdmHelper.getNextSiblingParagraph(comment);
			while (pp != null) {
				if (!((WdParagraph) pp).isEmptyParagraph())
					break;
				pps.add(pp);
				pp = ((WdParagraph) pp).getPreviousSiblingParagraph();
			}

			// Remove first
			for (int i = pps.size(); i > desired; i--) {
				pp = pps.get(i - 1);
				XdmElement p = pp.getParent();
				p.removeChild(pp);
				pps.remove(i - 1);
			}
			// Append
			for (int i = pps.size(); i < desired; i++) {

				// Insert a new p
				pp = this.wordDocument2.createParagraph();
				XdmElement p = anchor.getParent();
				p.insertBefore(pp, anchor);

			}

		}
	}

	/* 判断控件对应的概念在当前上下文中是否恰好存在一个Fact */
	private boolean isSingleFactPresent(IWordControl cc, MapItemType mItem, DocumentMapping docMapping,
			XdmElement parentNode) {
		if (StringUtils.isEmpty(mItem.getConcept()))
			return false;
		XbrlConcept concept = this.findConcept(docMapping, mItem.getConcept());
		if (concept == null) {
			logger.warn("Concept not found: " + mItem.getConcept());
			return false;
		}

		XbrlConcept parentConcept = null;
		QName conceptQName = concept.getQName();

		if (!StringUtils.isEmpty(mItem.getParentConcept())) {
			parentConcept = this.instance.getOwnerDTS().getConcept(mItem.getParentConcept());
			if (parentConcept != null) {
				// At instance level the parent becomes the first fact of the parent concept. More
				// than one such fact is logged as a configuration error, and the first one is
				// still used.
				if (parentNode == this.instance) {
					List<Fact> list = this.factsByName.get(parentConcept.getQName());
					if (list != null && list.size() > 0) {
						parentNode = list.get(0);
						if (list.size() > 1) {
							logger.error("m:item config @parentConcept = " + parentConcept.getPrefixedName() + "  "
									+ list.size() + " " + mItem.getName() + mItem.toString());
						}
					}
				} else if (parentNode instanceof Fact) {
					// Inside a fact of another concept, the parent becomes its first child fact of
					// the parent concept, if it has one.
					if (!parentNode.getNodeName().equals(parentConcept.getQName())) {
						List list = ((Fact) parentNode).getFacts(parentConcept.getQName());
						if (list != null && list.size() > 0) {
							parentNode = (XdmElement) list.get(0);
						}
					}
				}
			}
		}

		// Row dimension: @rowGroupTuple
		if (!StringUtils.isEmpty(mItem.getRowGroupTuple())) {
			XbrlConcept rgConcept = this.findConcept(docMapping, mItem.getRowGroupTuple());
			if (rgConcept != null) {
				WdRow row = cc.getOwnerRow();
				if (row != null) {
					XdmElement rt = row.getTuple(rgConcept.getQName());
					if (rt == null) {
						List<Fact> list = this.factsByName.get(rgConcept.getQName());
						if (list != null && list.size() > 0)
							rt = list.get(0);
					}
					if (rt != null)
						parentNode = rt;
				}
			}
		}

		String contextId = null;
		ContextBuilder builder = this.getContextBuilder(docMapping);
		// A context build failure is logged and treated as no fact, so the check does not abort
		// the build.
		try {
			contextId = builder.build(concept, (mItem instanceof MapItemType) ? mItem : null);
		} catch (RuntimeException ex) {
			LogWatch.error(ex);
			return false;
		}
		if (StringUtils.isEmpty(contextId))
			return false;

		List items = this.findExistingFacts(conceptQName, builder.getContext(contextId), mItem, parentNode);
		if (items != null && items.size() > 0 && items.size() == 1) {
			return true;
		}

		return false;
	}

	// Server Context
	public ServerContext getServerContext() {
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public boolean isContinueEmptyValue() {
		return continueEmptyValue;
	}

	public void setContinueEmptyValue(boolean continueEmptyValue) {
		this.continueEmptyValue = continueEmptyValue;
	}

	/**
	 * 返回标签-概念对照表
	 */
	public Map<String, MapItemType> getTagConceptMap() {
		return conceptTypes;
	}

	public void setTagConceptMap(Map<String, MapItemType> tagMap) {
		this.conceptTypes = tagMap;

	}

	public void setConvertFirstControlValue(boolean isConvertFirstValue) {
		this.convertFirstControlValue = isConvertFirstValue;
	}

	public void setDeleteAllCharts(boolean deleteAllCharts) {
		this.deleteAllCharts = deleteAllCharts;
	}

	/**
	 * 去掉控件文本开头由Dummy动作"prefix="配置的前缀。
	 */
	private void applyPrefixes() {
		// The document is reprocessed first, before the early return, so it still happens when no
		// control is named.
		wordDocument2.reprocess();

		if (this.namedControls.size() <= 0)
			return;
		for (IMapInfo element : documentMapping2.getAllMapping().values()) {
			if (!element.hasKeyAction(KeyActionType.Dummy))
				continue;
			String dummyCode = element.getKeyCode(KeyActionType.Dummy);
			if (dummyCode == null || dummyCode.length() <= 0)
				continue;
			if (dummyCode.startsWith("prefix=") == false)
				continue;
			String prefix = dummyCode.substring("prefix=".length());
			if (!this.namedControls.contains(element.getName())){
				continue;
			}
			if (element instanceof MapItemType == false) {
				continue;
			}
			List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
			for (IWordControl cc : controls) {
				if (isFullyFilled(cc.getDom())) {
					continue;
				}
				String text = cc.getInnerText();
				if (!StringUtils.isNotBlank(text)) {
					continue;
				}
				if (!StringUtils.startsWith(text, prefix)) {
					continue;
				}
				text = cc.getInnerText().substring(prefix.length());
				// CRLF is reduced to LF before the text is written back.
				text = text.replace("\r\n", "\n");
				cc.setText(text);
			}
		}
	}

	public ConfigConnection getCurrentConn() {
		return configConnection;
	}

	public void setCurrentConn(ConfigConnection connection) {
		this.configConnection = connection;
	}

	private void applyBoldPrefix(MapItemType type, IWordControl wordControl) {
		String beforeActionCode = type.getKeyCode(KeyActionType.Dummy);
		if (!StringUtils.startsWith(beforeActionCode, "Bold")) {
			return;
		}
		// 4 is the length of "Bold". An optional "=" may follow, so "Bold=Note:" and "Bold Note:"
		// both give "Note:".
		String boldText = beforeActionCode.substring(4).trim();
		if (StringUtils.isEmpty(boldText)) {
			return;
		}
		if (boldText.startsWith("=")) {
			boldText = boldText.substring(1);
		}

		List<XdmElement> list = XdmHelper.getTypedChildren(wordControl.getDom(), WordDocument.p);
		// A control with no paragraph children bolds within its enclosing paragraph, searched up
		// to the body.
		if (list.isEmpty()) {
			XdmElement owner = XdmHelper.getParent(wordControl.getDom(),"p","body");
			if (owner != null) {
				list.add(owner);
			}
		}
		for (XdmElement xdmNode : list) {
			if (xdmNode instanceof WdParagraph == false)
				continue;
			WdParagraph paragraph = (WdParagraph) xdmNode;
			String innerText = paragraph.getInnerText();
			if (StringUtils.contains(innerText, boldText)) {
				// The text before the first occurrence is passed on, so that occurrence is the
				// part that gets bolded.
				paragraph.boldContent(boldText, innerText.substring(0, innerText.indexOf(boldText)));
			}
		}
		// This is set whenever a bold text was configured, even if no paragraph contained it.
		wordControl.getDom().setAttribute("from-html", "1");
	}
}
