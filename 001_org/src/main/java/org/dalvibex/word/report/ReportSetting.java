/*
 * Holds the settings for one report run that converts between Word and XBRL: entity scheme and
 * identifier, period dates, currency and scale, the XBRL instance and taxonomy, listeners and
 * free-form parameters. Most members are plain accessors, but a few getters fill or derive their
 * values on first use: the parameter and date maps and the listener list are created on first
 * write, the start date is derived from the end date, and the custom namespace URI and prefix are
 * read from the instance's schema references. Derived values are stored back in their fields, so
 * the XBRL instance must be set before the namespace getters are first called.
 */
package org.dalvibex.word.report;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.api.UnitsRegistryPlugin;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.protocol.ReportInfo;
import org.dalvibex.word.tagging.WordProcessListener;

import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;

public class ReportSetting implements ReportInfo {
	private String defaultScheme;
	private String defaultIdentifier;
	private String reportStartDate;
	private String reportEndDate;
	private String defaultCurrencyCode;
	private Map<String, Object> parameters;
	/**
	 * Starts true, while overrideXbrlValue starts false.
	 */
	private boolean overrideWordValue = true;
	private boolean overrideXbrlValue = false;
	private ContextElementType defaultContextElement;
	private String reportType;
	private String templatePath;
	private String defaultScale;
	private UnitsRegistryPlugin unitPlugin;
	private String[] globalRules;
	private String parentCode;
	private XbrlInstance xbrlInstance;
	/**
	 * Named dates read through getDateValue; stays null until the first setDateValue or non-null
	 * putDateValues.
	 */
	private Map<String, String> dateValues;
	private boolean removeErrorMapping;
	private String customNamespaceURI;
	private String customNamespacePrefix;
	private TaxonomySet taxonomySet;

	private String separateAxis;
	private String separateMember;
	private List<WordProcessListener> wordProcessListeners;
	private String templateFlag;
	//单页导入
	private boolean singlePageImport;
	//单页导出
	private boolean singlePageExport;
	private ScenarioContext scenarioContext;
	
	public String[] getGlobalRules() {
		return globalRules;
	}

	public void setGlobalRules(String[] globalRules) {
		// Stores a copy, so later changes to the caller's array do not reach this object.
		this.globalRules = globalRules == null ? null : Arrays.copyOf(globalRules, globalRules.length);
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getDefaultScale() {
		return defaultScale;
	}

	public void setDefaultScale(String defaultScale) {
		this.defaultScale = defaultScale;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getDateValue(String dateName) {
		// Returns null when no date has ever been stored or the name is null.
		if (dateValues != null && dateName != null)
			return dateValues.get(dateName);
		return null;
	}

	public void setDateValue(String dateName, String dateValue) {
		// The map is created even when the name is null, and a null name is then not stored.
		if (dateValues == null)
			dateValues = new HashMap<String, String>();
		if (dateName != null)
			dateValues.put(dateName, dateValue);
	}
	
	public void putDateValues(Map<String, String> values){
		if(values != null){
			if(dateValues == null)
				dateValues = new HashMap<String, String>();
			dateValues.putAll(values);
		}
	}

	public boolean isSinglePageImport() {
		return singlePageImport;
	}

	public void setSinglePageImport(boolean isSinglePageImport) {
		this.singlePageImport = isSinglePageImport;
	}

	public boolean isSinglePageExport() {
		return singlePageExport;
	}

	public void setSinglePageExport(boolean isSinglePageExport) {
		this.singlePageExport = isSinglePageExport;
	}

	public String getTemplateFlag() {
		return templateFlag;
	}

	public void setTemplateFlag(String templateFlag) {
		this.templateFlag = templateFlag;
	}

	public boolean isOverrideWordValue() {
		return overrideWordValue;
	}

	/**
	 * Despite its name, this is the only setter for overrideWordValue.
	 */
	public void setOverrideExcelValue(boolean value) {
		overrideWordValue = value;
	}

	public String getDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(String defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}

	public void setDefaultIdentifier(String defaultIdentifier) {
		this.defaultIdentifier = defaultIdentifier;
	}

	public String getReportStartDate() {
		// When only the end date is set, its first four characters are taken as the year and the
		// start is January 1 of that year, so an end date YYYY-06-30 gives YYYY-01-01; the result
		// is stored, so later changes to the end date no longer affect it.
		if (StringUtils.isEmpty(reportStartDate) && !StringUtils.isEmpty(reportEndDate)) {
			reportStartDate = reportEndDate.substring(0, 4) + "-01-01";
		}
		return reportStartDate;
	}

	public void setReportStartDate(String reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getDefaultCurrencyCode() {
		return defaultCurrencyCode;
	}

	public void setDefaultCurrencyCode(String defaultCurrencyCode) {
		this.defaultCurrencyCode = defaultCurrencyCode;
	}

	public Map<String, Object> getParameters() {
		// Never returns null: a missing map, including one cleared by setParameters(null), is
		// replaced by an empty one that the caller can write to.
		if (parameters == null)
			parameters = new HashMap<String, Object>();
		return parameters;
	}

	public void setParameter(String name, Object value) {
		if (parameters == null)
			parameters = new HashMap<String, Object>();
		// A null name is ignored.
		if (name != null)
			parameters.put(name, value);
	}

	public Object getParameter(String name) {
		if (name != null)
			return getParameters().get(name);
		return null;
	}
	
	public String getParameterAsString(String name) {
		Object obj = getParameter(name);
		if(obj == null)
			return null;
		
		// Both branches return the value's string form; a missing parameter or a null value gives
		// null.
		if(obj instanceof ResultSequence) {
			return ((ResultSequence)obj).toString();
		}
		return obj.toString();
	}
	
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public ContextElementType getDefaultContextElement() {
		// An unset element is reported as ContextElementType.None rather than null.
		return defaultContextElement == null ? ContextElementType.None : defaultContextElement;
	}

	public void setDefaultContextElement(ContextElementType defaultContextElement) {
		this.defaultContextElement = defaultContextElement;
	}

	public boolean isOverrideXbrlValue() {
		return overrideXbrlValue;
	}

	public void setOverrideXbrlValue(boolean overrideXbrlValue) {
		this.overrideXbrlValue = overrideXbrlValue;
	}

	public List<WordProcessListener> getWordProcessListener() {
		// Null until the first listener is added.
		return wordProcessListeners;
	}

	public void addWordProcessListener(WordProcessListener excelProcessListener) {
		if (wordProcessListeners == null)
			wordProcessListeners = new ArrayList<WordProcessListener>();
		wordProcessListeners.add(excelProcessListener);
	}

	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	public boolean isRemoveErrorMapping() {
		return removeErrorMapping;
	}

	public void setRemoveErrorMapping(boolean removeErrorMapping) {
		this.removeErrorMapping = removeErrorMapping;
	}

	public String getCustomNamespacePrefix() {
		// The prefix is filled only as a side effect of the URI lookup, which runs only while the
		// URI is empty; if a URI was set directly, the prefix stays as it is.
		if (StringUtils.isEmpty(customNamespacePrefix)) {
			getCustomNamespceURI();
		}
		return customNamespacePrefix;
	}

	public void setCustomNamespacePrefix(String customNamespacePrefix) {
		this.customNamespacePrefix = customNamespacePrefix;
	}

	public String getCustomNamespceURI() {
		// The first non-empty result is kept, so the instance's top-level children are walked at
		// most until a URI is found.
		if (StringUtils.isEmpty(customNamespaceURI) && xbrlInstance != null) {
			for (XdmNode node = xbrlInstance.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof SchemaRef) {
					URI uri = ((SchemaRef) node).getDiscoveredUri(xbrlInstance);
					if (uri != null) {
						IXbrlDocument doc = xbrlInstance.getOwnerDTS().getDocument(uri);
						// Read-only schemas are skipped, so the first writable schema reached
						// through a schema reference supplies both the target namespace and its
						// prefix.
						if (doc != null && doc instanceof XbrlSchema && !doc.isReadOnly()) {
							XbrlSchema schema = (XbrlSchema) doc;
							this.customNamespaceURI = schema.getTargetNamespace();
							customNamespacePrefix = schema.getPrefixOfNamespace(customNamespaceURI);
							break;
						}
					}
				}
			}
		}
		return customNamespaceURI;
	}

	public void setCustomNamespceURI(String customNamespceURI) {
		this.customNamespaceURI = customNamespceURI;
	}

	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
	}

	public String getSeparateAxis() {
		return separateAxis;
	}

	public void setSeparateAxis(String separateAxis) {
		this.separateAxis = separateAxis;
	}

	public String getSeparateMember() {
		return separateMember;
	}

	public void setSeparateMember(String separateMember) {
		this.separateMember = separateMember;
	}

	public UnitsRegistryPlugin getUnitPlugin() {
		return unitPlugin;
	}

	public void setUnitPlugin(UnitsRegistryPlugin unitPlugin) {
		this.unitPlugin = unitPlugin;
	}

	public ScenarioContext getScenarioContext() {
		return scenarioContext;
	}

	public void setScenarioContext(ScenarioContext scenarioContext) {
		this.scenarioContext = scenarioContext;
	}

}
