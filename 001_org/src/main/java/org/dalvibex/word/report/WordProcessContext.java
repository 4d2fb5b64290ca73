/*
 * Holds the settings and shared objects for one Word report processing or validation run: mode
 * flags, server and cache access, storage, the XBRL instance, formula parameters and scenario
 * conditions. Several values are created lazily on first read and then cached: the validate
 * result, properties, formula parameters, scenario conditions and formula linkbases. Call order
 * matters with setServerContext. It always overwrites validateFormula from the running params, but
 * fills saveControlInfo only if it was not set before. getScenarioCondition reads the formula
 * parameters once and caches the result, so scenario parameters added after the first call are
 * ignored.
 */
package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.Map;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.db.DbReader;
import org.dalvibex.word.common.protocol.ValidateRequest;

import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class WordProcessContext {
  // 情景条件使用的变量名
  public static final QName SCENARIO_CONDITION = IQName.get("scenarioCondition");

  public WordProcessContext() {
  }

  /**
   * 设置自定义属性值
   * @param name 属性名称
   * @param value 属性值
   */
  public void setProperty(String name, Object value) {
    // The map is created on the first set even when name is null; a null name is then dropped
    // silently, while null values are stored.
    if (properties == null) {
      properties = new HashMap<>();
    }
    if (name != null) {
      properties.put(name, value);
    }
  }

  /**
   * 获取自定义属性值
   * @param name 属性名称
   * @return  返回属性值
   */
  public Object getProperty(String name) {
    // A stored null and a missing name both give null, so callers cannot tell them apart.
    return (properties != null && name != null) ? properties.get(name) : null;
  }
  
  private boolean interactive = true;

  /**
   * 是否以交互模式执行
   * @return true 是；false 否；
   */
  public boolean isInteractive() {
    return interactive;
  }

  /**
   * 设置是否以交互模式执行
   * @param value
   */
  public void setInteractive(boolean value) {
    
    this.interactive = value;
  }


  private ValidateResult validateResult;
  /**
   * Null means not set explicitly, which lets setServerContext fill it from the running params;
   * isSaveControlInfo reads null as false.
   */
  private Boolean saveControlInfo = null;
  private ServerContext serverContext;
  private ValidateRequest validateRequest;
  private String xbrlFileNamingRule;
  private Map<String, Object> properties;
  private WordReport wordReport;
  private CacheManager cacheManager;
  private TaxonomySet officalTaxonomySet;
  private boolean validateInstance;
  /**
   * Defaults to true but is replaced by the running params whenever a non-null server context is
   * set.
   */
  private boolean validateFormula = true;
  private boolean includeInner = true;
  private boolean includeDisclosure = true;
  private XbrlUsage xbrlUsage;
  private XbrlStorage storage;
  private net.gbicc.xbrl.io.XbrlStorage coreStorage;
  private XbrlInstance instance;
  private boolean saveWordDecimals;
  private KeyContent keyContent;
  private DbReader dbReader;
  /**
   * Cache built by the first getScenarioCondition call and never rebuilt.
   */
  private String[] scenarioConditions;
  private Map<QName, ItemSequence> formulaParams;
  private String actions;
  private boolean usingTemplateFormula;
  private String inlinePath;
  private boolean singlePageInline;
  private boolean outputLeftTOC;
  private String deptCode;
  private String sourceSystem;
  private String[] formulaLinkbases;

  public boolean isIncludeDisclosure() {
    return includeDisclosure;
  }

  public void setIncludeDisclosure(boolean value) {
    this.includeDisclosure = value;
  }

  public boolean isIncludeInner() {
    return includeInner;
  }

  public void setIncludeInner(boolean value) {
    this.includeInner = value;
  }

  public boolean isValidateInstance() {
    return validateInstance;
  }

  public boolean isValidateFormula() {
    return validateFormula;
  }

  public void setValidateFormula(boolean validateFormula) {
    this.validateFormula = validateFormula;
  }

  public void setValidateInstance(boolean value) {
    this.validateInstance = value;
  }

  public XbrlUsage getXbrlUsage() {
    // None and null both fall back to a usage derived from validateInstance: true gives
    // ExportValidate, false gives Validate; any other explicit value is returned unchanged.
    if (xbrlUsage == XbrlUsage.None || xbrlUsage == null) {
      return this.isValidateInstance() ? XbrlUsage.ExportValidate : XbrlUsage.Validate;
    }
    return xbrlUsage;
  }

  public void setXbrlUsage(XbrlUsage value) {
    this.xbrlUsage = value;
  }

  public WordReport getWordReport() {
    return wordReport;
  }

  public void setWordReport(IReport r) {
    // Any IReport that is not a WordReport is stored as null, so getWordReport then returns null.
    this.wordReport = (r instanceof WordReport) ? (WordReport) r : null;
  }

  public XbrlStorage getStorage() {
    return storage;
  }

  public void setStorage(XbrlStorage storage) {
    this.storage = storage;
  }

  public net.gbicc.xbrl.io.XbrlStorage getCoreStorage() {
    return coreStorage;
  }

  public void setCoreStorage(net.gbicc.xbrl.io.XbrlStorage coreStorage) {
    this.coreStorage = coreStorage;
  }

  public XbrlInstance getInstance() {
    return instance;
  }

  public void setInstance(XbrlInstance instance) {
    this.instance = instance;
  }

  public ValidateResult getValidateResult() {
    // Created on first access so callers such as WordReport.validateReportAsync can add errors
    // without a null check.
    if (validateResult == null) {
      validateResult = new ValidateResult();
    }
    return validateResult;
  }

  public void setValidateResult(ValidateResult validateResult) {
    this.validateResult = validateResult;
  }

  public ServerContext getServerContext() {
    return serverContext;
  }

  public void setServerContext(ServerContext serverContext) {
    this.serverContext = serverContext;

    if (serverContext != null) {
      // A value set earlier through setSaveControlInfo wins; validateFormula has no such guard, so
      // setValidateFormula must come after this call to take effect. A null context only clears
      // the reference and leaves both flags as they were.
      if (this.saveControlInfo == null) {
        this.saveControlInfo = this.serverContext.getRunningParams().isSaveControlInfo();
      }
      this.validateFormula = this.serverContext.getRunningParams().isValidateFormula();
    }
  }

  public void setSaveControlInfo(Boolean value) {
    this.saveControlInfo = value;
  }

  public CacheManager getCacheManager() {
    // The server context's cache manager takes precedence; the local field is used only when there
    // is no server context or it has no cache manager.
    if (this.getServerContext() != null) {
      CacheManager cm = this.getServerContext().getCacheManager();
      if (cm != null) {
        return cm;
      }
    }
    return this.cacheManager;
  }

  public void setCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  public TaxonomySet getOfficalTaxonomySet() {
    return officalTaxonomySet;
  }

  public void setOfficalTaxonomySet(TaxonomySet officalTaxonomySet) {
    this.officalTaxonomySet = officalTaxonomySet;
  }

  public ValidateRequest getValidateRequest() {
    return validateRequest;
  }

  public void setValidateRequest(ValidateRequest request) {
    validateRequest = request;
  }

  public boolean isSaveControlInfo() {
    return saveControlInfo == null ? false : saveControlInfo.booleanValue();
  }

  public boolean isSaveWordDecimals() {
    return saveWordDecimals;
  }

  public void setSaveWordDecimals(boolean saveWordDecimals) {
    this.saveWordDecimals = saveWordDecimals;
  }

  public KeyContent getKeyContent() {
    if (keyContent != null) {
      // The key content is rebound to this context on every read, so one KeyContent shared by
      // several contexts points at whichever context read it last.
      keyContent.setContext(this);
    }
    return keyContent;
  }

  public void setKeyContent(KeyContent value) {
    keyContent = value;
  }

  public DbReader getDbReader() {
    return dbReader;
  }

  public void setDbReader(DbReader dbReader) {
    this.dbReader = dbReader;
  }

  public Map<QName, ItemSequence> getFormulaParams() {
    return formulaParams;
  }

  /**
   * 添加一个Formula参数。
   * 
   * @param name
   *          参数名称
   * @param value
   *          参数值
   */
  public void addFormulaParam(QName name, ItemSequence value) {
    // Null names or values are ignored, and a repeated name replaces the earlier value.
    if (name == null || value == null) {
      return;
    }
    if (formulaParams == null) {
      formulaParams = new HashMap<>();
    }
    formulaParams.put(name, value);
  }

  public boolean isUsingTemplateFormula() {
    return usingTemplateFormula;
  }

  public void setUsingTemplateFormula(boolean value) {
    this.usingTemplateFormula = value;
  }

  public void setInlinePath(String path) {
    this.inlinePath = path;
  }

  public String getInlinePath() {
    return this.inlinePath;
  }

  public boolean isSinglePageInline() {
    return singlePageInline;
  }

  public void setSinglePageInline(boolean singlePageInline) {
    this.singlePageInline = singlePageInline;
  }

  public boolean isOutputLeftTOC() {
    return outputLeftTOC;
  }

  public void setOutputLeftTOC(boolean value) {
    this.outputLeftTOC = value;
  }

  public String getDeptCode() {
    return deptCode;
  }

  public void setDeptCode(String deptCode) {
    this.deptCode = deptCode;
  }

  public String getSourceSystem() {
    return sourceSystem;
  }

  public void setSourceSystem(String sourceSystem) {
    this.sourceSystem = sourceSystem;
  }

  /**
   * 返回定义的情景条件组合。
   * 
   * @return 情景条件列表
   */
  public String[] getScenarioCondition() {
    // The empty array is cached before parsing, so the result is never null, and when no scenario
    // parameter exists the empty result is kept for good.
    if (this.scenarioConditions == null) {
      this.scenarioConditions = new String[0];

      String value = "";
      ItemSequence list = this.formulaParams == null ? null : this.formulaParams.get(SCENARIO_CONDITION);
      if (list != null) {
        try {
          // Items are joined with '|' and then split again, so an item that itself contains '|'
          // becomes several conditions and empty pieces are dropped; for example the items "A" and
          // "B|C" give "A|B|C" and then [A, B, C].
          while (list.moveToNextItem()) {
            String item = list.getString();
            if (value.length() == 0) {
              value = item;
            } else {
              value = new StringBuilder(value).append("|").append(item).toString();
            }
          }
        } catch (EvaluationException e) {
          // On an evaluation error the items read so far are still used.
          e.printStackTrace();
        }
      }

      if (value.length() > 0) {
        this.scenarioConditions = StringUtils.split(value, '|');
      }
    }

    return this.scenarioConditions;
  }

  public boolean isScenarioOf(String ruleScenario) {
    // An empty rule, or a context without scenario conditions, matches every rule.
    if (ruleScenario == null || ruleScenario.length() == 0) {
      return true;
    }
    String[] names = this.getScenarioCondition();
    if (names == null || names.length == 0) {
      return true;
    }

    // The rule is a '|'-separated OR of terms, and a leading '!' makes a term match when the name
    // is absent; with conditions [A, B] the rule "C|!D" is true through !D, while "C|!A" is false.
    String[] items = StringUtils.split(ruleScenario, '|');
    for (int k = 0; k < items.length; k++) {
      boolean not = items[k].startsWith("!");
      String item = not ? items[k].substring(1) : items[k];
      boolean ok = false;
      for (int v = 0; v < names.length; v++) {
        if (StringUtils.equals(item, names[v])) {
          ok = true;
          break;
        }
      }
      if (!not) {
        if (ok) {
          return true;
        }
      } else {
        if (!ok) {
          return true;
        }
      }
    }

    // Reached only when every term failed.
    return false;
  }

  public String getXbrlFileNamingRule() {
    return xbrlFileNamingRule;
  }

  public void setXbrlFileNamingRule(String xbrlFileNamingRule) {
    this.xbrlFileNamingRule = xbrlFileNamingRule;
  }

  public String getActions() {
    return actions;
  }

  public void setActions(String actions) {
    this.actions = actions;
  }

  public boolean isPreFormula() {
    // True only for one source system value, compared ignoring case; a null sourceSystem gives
    // false.
    if (StringUtils.equalsIgnoreCase("CCDC", this.sourceSystem)) {
      return true;
    }
    return false;
  }

  public String[] getFormulaLinkbases() {
    // A null array is replaced by an empty one, so callers never get null.
    if (this.formulaLinkbases == null) {
      this.formulaLinkbases = new String[0];
    }

    return formulaLinkbases;
  }

  public void setFormulaLinkbases(String[] formulaLinkbases) {
    this.formulaLinkbases = formulaLinkbases;
  }
}
