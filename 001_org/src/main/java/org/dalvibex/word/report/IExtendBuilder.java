/*
 * Declares the steps of building an extended taxonomy. Concepts are built from serial items,
 * tuples from an added concept, and rules from mapping items. It also covers compiling the
 * extended schema, the formula builder, files that can be removed, and clear.
 */
package org.dalvibex.word.report;

import java.util.List;

import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlSchema;

import org.dalvibex.word.template.mapping.MapItemType;

/** 扩展XBRL分类标准构建器。
 */
public interface IExtendBuilder {

    XbrlConcept BuildConcept(ISerialItem item);

    IBuilder getXbrlBuilder();
    void buildRule(MapItemType mi);

    XbrlSchema getTargetSchema();

    /**
     官方分类标准文件，生成扩展文件时不必重复引用。
     */
    String[] getOfficialSchemas();

    void compileExtendedSchema();

    String getExtendNamespaceURI();

    XbrlConcept BuildTuple(XbrlConcept addedConcept, List<XbrlConcept> currentTuples);

    void clear();

    /**
     返回表达式公式链接库构建对象。
     */
    FormulaBuilder getFormulaBuilder();

    /**
     获取需要移除的多余的扩展文件。
     */
    List<String> getCanRemoveFiles();

    boolean isContainFormula();
}
