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

}
