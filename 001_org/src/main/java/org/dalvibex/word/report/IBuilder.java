/*
 * Read-only view of a report builder: the processing context, the XBRL instance with its facts and
 * taxonomy set, and the default scheme, identifier, period dates and context ids. It also exposes
 * the active template and its mapping, and lookups for concept labels, Word content controls,
 * context builders and named parameter values. IXbrlBuilder extends it with setters.
 */
package org.dalvibex.word.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;

import system.qizx.api.QName;

/**
 XBRL报表填报相关的业务接口.
 */
public interface IBuilder {
    ProcessContext getProcessContext();

    String getDefaultScheme();

    /**
     获取当前企业的XBRL报告编码。
     @return XBRL报告编码。
     */
    String getDefaultIdentifier();

    /** 获取报告期结束日期。
     */
    String getPeriodEndDate();

    /**
     * Facts grouped by QName, each key holding a list.
     */
    Map<QName, List<Fact>> getAllFacts();

    ContextElementType getDefaultContextElement();

    /** 报告期开始时间。
     */
    String getPeriodStartDate();

    /**
     获取当前报告期的时间段上下文编号。这里返回的是一个ID。
     */
    String getCurrentPeriodDurationContextId();

    /**
     获取当前报告期的时点上下文编号。这里返回的是一个ID。
     */
    String getCurrentPeriodInstantContextId();

    /**
     获取Word内容控件。

     @param name 内容控件的字符串名称
     @return 能够表示Word中的标签的对象。
     */
    IContentControl getRange(IWordDocument doc, String name);

    XbrlInstance getXbrlInstance();

    XbrlStorage getStorage();

    /**
     获取当前激活的模板文档对象。
     */
    XmtTemplate getActiveTemplate();

    DocumentMapping getMapping();

    /**
     获取科目在分类标准中的标签。
     */
    String getLabel(TaxonomySet taxonomySet, XbrlConcept concept);

    /**
     * Returned as a Set, so a fact appears at most once.
     */
    Set<Fact> getInapplicableFacts();

    /** 获取上下文构建器，支持指定模板来选择相匹配的维度。
     @param mapping 模板对象
     @return 上下文构建器实例。
     */
    ContextBuilder getContextBuilder(DocumentMapping mapping);

    TaxonomySet getTaxonomySet();

    /** 获取指定名字的参数值。
     */
    Object getParameterValue(String dimensionName);
}
