/*
 * Holds the settings and shared objects for one slide report run: validation switches, XBRL usage,
 * the report, storage, instance, taxonomy, database reader, cache, key content and formula
 * parameters. Most members are plain accessors. The rest derive defaults: XBRL usage falls back on
 * the validateInstance flag, the cache manager prefers the server context's, saveControlInfo and
 * validateFormula are seeded from the server context's running parameters, and getKeyContent binds
 * the key content back to this context.
 */
package org.dalvibex.slide.report;

import java.util.HashMap;
import java.util.Map;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.db.DbReader;
import org.dalvibex.word.common.protocol.ValidateRequest;
import org.dalvibex.word.report.IReport;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.report.XbrlUsage;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

public class SlideProcessContext
{
    /**
     * 获取是否交互模式。
     */
    public boolean isInteractive()
    {
        return interactive;
    }

    /**
     * 设置是否交互模式。
     */
    public void setInteractive(boolean value)
    {
        this.interactive = value;
    }

    /**
     * Three-state value. Null means not set; in that case setServerContext copies the server's
     * value, and isSaveControlInfo reports false until then.
     */
    private Boolean saveControlInfo = null;
    private CacheManager cacheManager;
    private ServerContext serverContext;
    private ValidateResult validateResult;
    private boolean includeDisclosure = true;
    private boolean includeInner = true;
    private boolean interactive = true;

    public boolean isIncludeDisclosure()
    {
        return includeDisclosure;
    }

    public void setIncludeDisclosure(boolean value)
    {
        this.includeDisclosure = value;
    }

    public boolean isIncludeInner()
    {
        return includeInner;
    }

    public void setIncludeInner(boolean value)
    {
        this.includeInner = value;
    }

    private boolean validateInstance;
    private boolean validateFormula = true;
    private XbrlUsage xbrlUsage;
    private SlideReport slideReport;
    private XbrlStorage storage;
    private XbrlInstance instance;
    private TaxonomySet officalTaxonomySet;
    private ValidateRequest validateRequest;
    private boolean saveWordDecimals;
    private SlideKeyContent keyContent;
    private DbReader dbReader;

    private boolean inlineXBRL;

    public boolean isValidateFormula()
    {
        return validateFormula;
    }

    public void setValidateFormula(boolean validateFormula)
    {
        this.validateFormula = validateFormula;
    }

    public boolean isValidateInstance()
    {
        return validateInstance;
    }

    public void setValidateInstance(boolean value)
    {
        this.validateInstance = value;
    }

    public XbrlUsage getXbrlUsage()
    {
        // An unset or None usage is derived: ExportValidate when instance validation is on,
        // Validate otherwise.
        if (this.xbrlUsage == XbrlUsage.None || this.xbrlUsage == null)
            return this.isValidateInstance() ? XbrlUsage.ExportValidate : XbrlUsage.Validate;
        return xbrlUsage;
    }

    public void setXbrlUsage(XbrlUsage value)
    {
        this.xbrlUsage = value;
    }

    public SlideReport getSlideReport()
    {
        return slideReport;
    }

    public void setSlideReport(IReport report)
    {
        // Accepts any report but keeps it only if it is a SlideReport. Any other type sets the
        // field to null, and SlideKeyContent then finds no active document.
        this.slideReport = report instanceof SlideReport ? (SlideReport) report : null;
    }

    public XbrlStorage getStorage()
    {
        return storage;
    }

    public void setStorage(XbrlStorage storage)
    {
        this.storage = storage;
    }

    public XbrlInstance getInstance()
    {
        return instance;
    }

    public void setInstance(XbrlInstance instance)
    {
        this.instance = instance;
    }

    public ValidateResult getValidateResult()
    {
        // Created on first access, so this getter never returns null, even after null was set.
        if (validateResult == null)
            validateResult = new ValidateResult();
        return validateResult;
    }

    public void setValidateResult(ValidateResult vresult)
    {
        this.validateResult = vresult;
    }

    public ServerContext getServerContext()
    {
        return serverContext;
    }

    public void setServerContext(ServerContext serverContext)
    {
        this.serverContext = serverContext;
        if (serverContext != null)
        {
            // A saveControlInfo value set earlier is kept. validateFormula, however, is always
            // overwritten from the running parameters, so setValidateFormula must come after this
            // call to take effect.
            if (saveControlInfo == null)
                saveControlInfo = serverContext.getRunningParams().isSaveControlInfo();

            this.validateFormula = serverContext.getRunningParams().isValidateFormula();
        }
    }

    public void setSaveControlInfo(Boolean saveControlInfo)
    {
        this.saveControlInfo = saveControlInfo;
    }

    public CacheManager getCacheManager()
    {
        // The server context's cache manager takes precedence when present; the locally set one is
        // only a fallback.
        if (getServerContext() != null)
        {
            CacheManager cm = getServerContext().getCacheManager();
            if (cm != null)
                return cm;
        }
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public TaxonomySet getOfficalTaxonomySet()
    {
        return officalTaxonomySet;
    }

    public void setOfficalTaxonomySet(TaxonomySet officalTaxonomySet)
    {
        this.officalTaxonomySet = officalTaxonomySet;
    }

    public ValidateRequest getValidateRequest()
    {
        return validateRequest;
    }

    public void setValidateRequest(ValidateRequest validateRequest)
    {
        this.validateRequest = validateRequest;
    }

    public boolean isSaveControlInfo()
    {
        // Unset means false.
        return this.saveControlInfo == null ? false : saveControlInfo.booleanValue();
    }

    /**
     * 获取金额单位是否进行千分位小数处理，默认不处理。
     */
    public boolean isSaveWordDecimals()
    {
        return saveWordDecimals;
    }

    /**
     * 设置金额单位是否进行千分位小数处理，默认不处理。
     */
    public void setSaveWordDecimals(boolean value)
    {
        this.saveWordDecimals = value;
    }

    /**
     * 获取文档关键数据采集及关键字处理结果。
     */
    public SlideKeyContent getKeyContent()
    {
        // Rebinds the key content to this context on every read, so SlideKeyContent can reach the
        // slide report, the report setting and the database reader even if it was created
        // elsewhere.
        if (keyContent != null)
            keyContent.setContext(this);
        return keyContent;
    }

    public void setKeyContent(SlideKeyContent value)
    {
        this.keyContent = value;
    }

    public DbReader getDbReader()
    {
        return dbReader;
    }

    public void setDbReader(DbReader dbReader)
    {
        this.dbReader = dbReader;
    }

    public boolean isInlineXBRL()
    {
        return inlineXBRL;
    }

    public void setInlineXBRL(boolean inlineXBRL)
    {
        this.inlineXBRL = inlineXBRL;
    }

    private Map<QName, ItemSequence> formulaParams;

    public Map<QName, ItemSequence> getFormulaParams()
    {
        // Null until the first addFormulaParam call that has both a key and a value.
        return formulaParams;
    }

    /**
     * 添加公式参数
     * 
     * @param key
     *            参数名
     * @param value
     *            参数值
     */
    public void addFormulaParam(QName key, ItemSequence value)
    {
        // Null keys or values are ignored, and a repeated key replaces its earlier value.
        if (key == null || value == null)
            return;
        if (formulaParams == null)
            formulaParams = new HashMap<QName, ItemSequence>();
        formulaParams.put(key, value);
    }
}
