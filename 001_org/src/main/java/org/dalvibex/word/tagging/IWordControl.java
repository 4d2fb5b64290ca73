/*
 * Contract for a tagged control inside a Word document. It adds to IContentControl the range,
 * table, row and cell location, access to the XDM DOM node, the mapping instance path, binding to
 * an XBRL Fact, and editing operations such as setting text, clearing content and removing the
 * control. It extends Comparable, so controls can be sorted among themselves.
 */
package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.MapItemType;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public interface IWordControl extends Comparable<IWordControl>, IContentControl {
    /**
     * 获取范围
     */
    WdRange getRange();

    /**
     * 转换为文本.
     */
    String toText(MapItemType keepFlag);

    /**
     * 获取<see cref="IWordControl">word标记类型</see>返回dom标签
     */
    String getSourceTag();

    /**
     * 判断当前标记是否已删除.
     */
    boolean isRemoved();

    /**
     * 获取拥有的表格
     */
    WdTable getOwnerTable();

    /**
     * Returns the table cell the control targets, as opposed to the cell that contains it
     * (getParentCell).
     */
    WdCell getTargetCell();

    /**
     * 获取父节点
     */
    XdmElement getParent();

    /**
     * 获取当前标签对应的映射项的实例
     */
    String getInstancePath();

    /**
     * Paired with getInstancePath.
     */
    void setInstancePath(String instancePath);

    /**
     * The flag selects whether the control's content is deleted along with the control.
     */
    void removeControl(boolean deleteContent);

    void moveIntoCell();

    /**
     * Lookup by id can throw DataModelException from the XDM layer.
     */
    IWordControl getContentControl(String id) throws DataModelException;

    /**
     * 删除空白字符
     *
     * @param count 空白字符数
     */
    void delSpace(int count);

    XdmDocument getOwnerDocument();

    WdContentControlType getControlType();

    XdmElement getDom();

    boolean isRichFormat();

    String toHtml();

    WdPlaceholderText getPlaceholderText();

    boolean isShowingPlcHdr();

    WdCell getParentCell();

    String getPlaceholderTextValue();

    String value(String name);

    /**
     * Paired with getTargetFact, which returns the Fact set here.
     */
    void setTargetFact(Fact value);

    /**
     * 获取和此标记对应的Fact实例
     */
    Fact getTargetFact();

    boolean isMergeCell();

    /**
     * Paired with isMergeCell.
     */
    void setMergeCell(boolean value);

    String getInnerText();

    boolean isLogicDecedantOf(XdmElement node);

    String getTitle();

    boolean isDecedantOf(XdmElement value);

    WdParagraph findParagraph();

    WdRow getOwnerRow();

    void setTag(String value);

    int getParaLength();

    void setText(String value);

    /**
     * This overload also takes an XbrlUrlResolver.
     */
    void setText(String value, XbrlUrlResolver p);

    /**
     * Empties the content of a mapped, non-caption control.
     */
    void clearContent(DocumentMapping mapping, boolean isInTable);

    /**
     * Narrows the parent type declared in IContentControl to WdContentControl.
     */
    @Override
    WdContentControl getParentControl();

    WdRow getTargetRow();

    void setBlank(boolean value);

    boolean isBlank();

    XdmElement getTargetXdmElement();

    /**
     * This setter has no matching getter in this interface.
     */
    void setProcessed(boolean value);

    boolean isNegatedLabel();

    boolean isAntonymNegated();

    boolean isAnchor();

    boolean isRetagged();

    void setAntonymNegated(boolean v);

    String getDateFormat();

    /**
     * Paired with getDateFormat.
     */
    void setDateFormat(String value);
}
