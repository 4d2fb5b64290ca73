/*
 * Extends IBuilder with setters for the taxonomy set and XBRL instance, which IBuilder only reads.
 * It adds message sending, tuple keys, XBRL usage and XPath-based cell value lookup.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;

import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.utils.CellValue;

import system.qizx.xdm.XdmElement;

/** XBRL相关业务的接口。
 */
public interface IXbrlBuilder extends IBuilder {
    TupleKey getTupleKey(ITuple t);

    void sendMessage(XbrlMessage msg) ;

    void sendMessage(XbrlMessage msg, boolean b) ;

    void setTaxonomySet(TaxonomySet value);

    void setXbrlInstance(XbrlInstance value);

    XbrlUsage getXbrlUsage();

    /**
     重载：根据元素的来源情况获取元素的有效内容。
     */
    CellValue getCellValue(String xpath, XdmElement root, IContentControl rootElement, XdmElement elementNode);

    /**
     * Overload of getCellValue without the elementNode argument.
     */
    CellValue getCellValue(String xpath, XdmElement root, IContentControl rootElement);
}
