/*
 * A tuple node in the document mapping that holds child mapping entries, along with row, grouping,
 * key-action and extension settings. parseXml fills the fields from an XML element's attributes
 * and child elements, and writeContent writes them back as an m:tuple element, leaving out
 * attributes that still hold their defaults. Any attribute parseXml does not recognise is kept as
 * an unhandled attribute and written back, so it survives a load and save. syncFrom copies
 * settings from a template tuple and reports whether any tracked setting changed.
 * getChildren(WdRow, DocumentMapping) adds the mappings of a Word row's controls when the usage is
 * OneTupleOneRow.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.IGroupRow;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.XlRangeContext;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.StringUtil;

/// <summary>
/// 具有子项的元组类。
/// </summary>
public class MapTuple extends MapConcept implements IGroupRow, ITuple {
	// #region 构造函数

	/// <summary>
	/// 初始化新的MapTuple类实例。
	/// </summary>
	public MapTuple(DocumentMapping doc) {
		super(doc);

	}

	// #endregion

	// #region 基本属性
	/**
	 * 该节点所表示的类型。
	 */
	@Override
	public MapType getMapType() {

		return MapType.Tuple;
	}

	/**
	 * 输出为Xml内容
	 * 
	 * @param writer
	 * @throws XMLStreamException
	 */
	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		// WriteMe is called with this node before its start element is opened.
		ctx.WriteMe(this);
		writer.writeStartElement("m", "tuple", "http://mapping.word.org/2012/mapping");
		this.writeAttribute(writer, "xlName", this.name);
		this.writeAttribute(writer, "concept", this.getConcept());
		this.writeUnhandleredAttributes(writer);

		// From here on, each optional attribute is written only when it differs from its default,
		// so a freshly loaded default tuple produces a short element: dynamic true, default_row 1,
		// usage Row, groupRowType None, checkType None.
		if (!StringUtils.isEmpty(this.xtype))
			this.writeAttribute(writer, "xtype", this.xtype);
		if (ignorePeriod)
			this.writeAttribute(writer, "ignorePeriod", "true");
		if (!dynamic)
			this.writeAttribute(writer, "dynamic", "false");
		if (defaultRows != 1)
			this.writeAttribute(writer, "default_row", Integer.toString(defaultRows));
		if (this.supportExtendColumn)
			this.writeAttribute(writer, "supportExtendColumn", "true");
		if (!StringUtils.isEmpty(this.getPrimaryConcept()))
			this.writeAttribute(writer, "primaryConcept", this.getPrimaryConcept());
		// catalogConceptValue is only written together with a non-empty catalogConcept, so a value
		// without a catalog concept is not written out.
		if (!StringUtils.isEmpty(this.getCatalogConcept())) {
			this.writeAttribute(writer, "catalogConcept", this.getCatalogConcept());
			this.writeAttribute(writer, "catalogConceptValue", this.getCatalogConceptValue());
		}
		if (!StringUtils.isEmpty(this.rowGroupKey))
			this.writeAttribute(writer, "rowGroupKey", this.rowGroupKey);
		if (this.getGroupRowType() != GroupRowType.None) {
			this.writeAttribute(writer, "groupRowType", Integer.toString(this.getGroupRowType().value()));
		}
		// keyAction and keyActionTitle are only written inside the keyCode block, so they are
		// written only when keyCode is non-empty.
		if (!StringUtils.isEmpty(this.keyCode)) {
			this.writeAttribute(writer, "keyCode", this.keyCode);
			if (this.keyAction != KeyActionType.None && this.keyAction != null)
				this.writeAttribute(writer, "keyAction", Integer.toString(this.keyAction.value()));
			if (!StringUtils.isEmpty(this.keyActionTitle))
				this.writeAttribute(writer, "keyActionTitle", this.keyActionTitle);
		}
		this.writeAttribute(writer, "otherKeyActions", this.otherKeyActionsRaw);
		// getUsage turns null into Row, so a tuple whose usage was never set writes no usage
		// attribute.
		if (this.getUsage() != TupleUsage.Row)
			this.writeAttribute(writer, "usage", Integer.toString(this.getUsage().value()));
		if (getCheckType() != TupleCheckType.None)
			this.writeAttribute(writer, "checkType", Integer.toString(this.getCheckType().value()));
		if (this.getCellAddress() != null)
			this.writeAttribute(writer, "addr", this.getCellAddress());
		if (!StringUtils.isEmpty(this.getPickName()))
			this.writeAttribute(writer, "pickName", this.getPickName());
		// Nested content is written in this order: extend concept, then complex rules, then
		// children, each child with the same WriteContext.
		if (this.getExtendConcept() != null)
			this.getExtendConcept().writeContent(writer);
		if (this.complexRules != null) {
			for (ComplexRule r : this.complexRules) {
				r.writeContent(writer);
			}
		}

		if (this.getChildren() != null)
			for (IMapInfo item : this.getChildren()) {
				item.writeContent(writer, ctx);
			}
		writer.writeEndElement();
	}

	/**
	 * 
	 * @param elmTag
	 */
	@Override
	void parseXml(XdmNode elmTag) throws DataModelException {
		String localName;
		String value;
		for (Node attr : elmTag.getAttributes()) {
			XdmAttribute item = (XdmAttribute) attr;
			// The name is interned so that the == comparisons below match the interned string
			// literals; without intern every comparison would fail and each attribute would fall
			// through to addUnhandledAttribute.
			localName = (item.getLocalName()).intern();
			value = item.getStringValue();

			if ("xlName" == localName) {
				this.name = value; // tag的title属性，映射上的名字
			} else if (localName == "ccId") {
				this.contentControlId = value; // word中的ccid
			} else if ("concept" == localName) {
				this.concept = value;
			} else if ("ignorePeriod" == localName) {
				this.ignorePeriod = "true".equals(value);
			}

			else if ("dynamic" == localName) {
				this.dynamic = XmlBoolean.valueOf(value);
			} else if ("default_row" == localName) {
				this.defaultRows = Int32.parse(value, 1);
			} else if ("xtype" == localName) {
				this.setXtype(value);
			} else if ("supportExtendColumn" == localName) {
				this.setSupportExtendColumn(XmlBoolean.valueOf(value));
			} else if ("primaryConcept" == localName) {
				this.primaryConcept = value;
			} else if ("catalogConcept" == localName) {
				this.catalogConcept = value;
			} else if ("catalogConceptValue" == localName) {
				this.catalogConceptValue = value;
			} else if ("rowGroupKey" == localName) {
				this.rowGroupKey = value;
			} else if ("groupRowType" == localName) {
				try {
					// If the group row type cannot be parsed, the error is logged and groupRowType
					// keeps its previous value.
					this.groupRowType = GroupRowType.valueOf(Int32.parse(value, 0));
				} catch (Exception e) {
					LoggingService.Error("错误的行类型：" + value + " @" + this.toString());
				}

			} else if ("keyCode" == localName) {
				this.keyCode = value;
			} else if ("keyAction" == localName) {
				try {
					this.keyAction = KeyActionType.valueOf(Int32.parse(value, 0));
				} catch (Exception ex) {
					LoggingService.Error(ex);
				}
			} else if ("keyActionTitle" == localName) {
				this.keyActionTitle = value;
			} else if ("otherKeyActions" == localName)
				this.otherKeyActionsRaw = value;
			else if ("usage" == localName)
				this.usage = TupleUsage.parse(value);
			else if ("checkType" == localName)
				this.checkType = TupleCheckType.parse(value);
			else if ("addr" == localName)
				this.setCellAddress(value);
			else if ("pickName" == localName)
				this.pickName = value;
			else {// 处理未经解析的属性
				// Attributes kept here are written back by writeUnhandleredAttributes in
				// writeContent; the pagination flag is also stored this way.
				this.addUnhandledAttribute(item);
			}
		}
		XdmNode node;
		String elmName;

		// Only element children are considered; text, comments and other node kinds are skipped.
		for (node = elmTag.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!node.isElement())
				continue;
			elmName = node.getLocalName();
			if ("extendConcept".equals(elmName)) {
				ExtendConcept exConcept = new ExtendConcept();
				exConcept.loadAttributes((XdmElement) node);
				this.setExtendConcept(exConcept);
			} else if ("complexRule".equals(elmName)) {
				ComplexRule cr = new ComplexRule();
				cr.parseXml((XdmElement) node);
				// The rule list is created lazily, so complexRules stays null for tuples that have
				// no complexRule element.
				if (this.complexRules == null)
					this.complexRules = new ArrayList<ComplexRule>();
				this.complexRules.add(cr);
			} else {
				// Any other element becomes a child through createMapInfo. Elements it does not
				// recognise are skipped without a log.
				MapInfo child = this.getOwnerDocument().createMapInfo(node);
				if (child != null)
					this.appendChild(child);
			}

		}
	}

	/**
	 * 定义目录日期
	 */
	private String catalogConcept;

	/**
	 * 获取目录日期
	 */
	@Override
	public String getCatalogConcept() {
		return this.catalogConcept;
	}

	/**
	 * 设置目录日期
	 */
	public void setCatalogConcept(String value) {
		this.catalogConcept = value;
	}

	/**
	 * 定义目录数据域
	 */
	private String catalogConceptValue;

	/**
	 * 获取目录数据域
	 */
	@Override
	public String getCatalogConceptValue() {
		return this.catalogConceptValue;
	}

	/**
	 * 设置目录数据域
	 */
	public void setCatalogConceptValue(String value) {
		this.catalogConceptValue = value;
	}

	/**
	 * 获取子项列表。
	 */
	@Override
	public List<IMapInfo> getChildren() {
		// The list is created on first access, so this overload never returns null and callers can
		// add to it directly.
		if (this.children == null) {
			this.children = new ArrayList<IMapInfo>();
		}
		return this.children;
	}

	/**
	 * 获取当前项
	 * 
	 * @param index
	 * @return
	 */
	public IMapInfo getChildren(int index) {
		if (children == null)
			return null;
		// An index outside 0 to size-1 returns null rather than throwing.
		if (index > -1 && index < children.size()) {
			return this.children.get(index);
		}
		return null;
	}

	/**
	 * 获取子项列表。
	 * 
	 * @param _Row
	 */
	public List<IMapInfo> getChildren(WdRow _Row, DocumentMapping doc) {

		List<IMapInfo> childs = this.getChildren();
		// For any usage other than OneTupleOneRow, the stored child list itself is returned.
		if (this.getUsage() == TupleUsage.OneTupleOneRow) {

			// The list is copied so that mappings found in the row are not added to the stored
			// children. For example, with children [A, B] and row cells whose controls map to B
			// and C, the result is [A, B, C] while the stored list stays [A, B].
			childs = new ArrayList<IMapInfo>(childs);

			WdCell wdCell;
			IWordControl control;
			IMapInfo items = null;

			for (int i = 0; i < _Row.getCells().size(); i++) {
				wdCell = _Row.getCells().get(i);
				control = wdCell.getTargetControl();
				if (control != null) {
					items = doc.getMapping(control.getSourceTag()); 
					// Duplicates are filtered with contains, so a mapping that is reached through
					// several cells, or is already a child, is added only once.
					if (items != null && !childs.contains(items))
						childs.add(items);
				}
				 
			}

		}
		return childs;

	}

	/**
	 * 未经同步
	 */
	private int lastIndex;

	/**
	 * 未经同步
	 * 
	 * @return
	 */
	@JsonIgnore
	public int getLastIndex() {
		return lastIndex;
	}

	/**
	 * 计算坐标
	 * 
	 * @param builder
	 * @param ctx
	 * @return
	 */
	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
		return false;
	}

	/**
	 * 主概念
	 */
	private String primaryConcept;

	/**
	 * 获取主概念
	 * 
	 * @return
	 */
	@Override
	public String getPrimaryConcept() {
		return primaryConcept;
	}

	/**
	 * 设置主概念
	 */

	public void setPrimaryConcept(String value) {
		primaryConcept = value;
	}

	/**
	 * True when at least one direct MapItemType child reports isNecessary; deeper levels are not
	 * searched.
	 */
	public boolean isNecessary() {
		for (IMapInfo item : this.getChildren()) {
			if (item instanceof MapItemType) {
				MapItemType tag = (MapItemType) item;

				if (tag != null && tag.isNecessary()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean syncFrom(IMapInfo source, SyncType syncType, boolean syncChecked) {
		boolean changed;
		// The base class is synced first. This method's result reflects only the checks below and
		// the child sync.
		super.syncFrom(source, syncType, syncChecked);
		MapTuple templet;
		// A source that is not a MapTuple stops the sync here with false.
		templet = source instanceof MapTuple ? (MapTuple) source : null;
		if (templet == null)
			return false;
		changed = false;

		// The fields are copied only when the sync type includes Mapping.
		if (syncType.contains(SyncType.Mapping)) {// 应用标准的更新
			this.usage = templet.usage;
			this.checkType = templet.checkType;
			// The template's pick name is taken only if it is non-empty, differs from the
			// template's cell address, and this tuple has no pick name yet.
			if (!StringUtils.equals(templet.getPickName(), templet.getCellAddress())
					&& !StringUtils.isEmpty(templet.getPickName())
					&& StringUtils.isEmpty(this.getPickName()))
				this.setPickName(templet.getPickName());

			this.usage = templet.usage;
			this.setXtype(templet.getXtype());
			if (!StringUtils.equals(this.getConcept(), templet.getConcept())) {
				this.setConcept(templet.getConcept());
				changed = true;
			}
			if (this.ignorePeriod != templet.isIgnorePeriod()) {
				this.ignorePeriod = templet.isIgnorePeriod();
			}
			this.setLabelDirect(templet.getLabel());
			// Stop words are compared by reference, not by content.
			if (this.getStopWords() != templet.getStopWords())
				this.setStopWords(templet.getStopWords());

			if (this.parentConcept != templet.parentConcept) {
				this.parentConcept = templet.parentConcept;
				changed = true;
			}

			if (this.getDefaultRows() != templet.getDefaultRows()) {
				this.setDefaultRows(templet.getDefaultRows());
				changed = true;
			}

			if (dynamic != templet.dynamic) {
				dynamic = templet.dynamic;
				changed = true;
			}

			if (!StringUtils.equals(this.primaryConcept, templet.getPrimaryConcept())) {
				this.primaryConcept = templet.getPrimaryConcept();
				changed = true;
			}
			if (!StringUtils.equals(this.sortKey, templet.sortKey)) {
				this.sortKey = templet.sortKey;
				changed = true;
			}
			if (!StringUtils.equals(this.filterKey, templet.filterKey)) {
				this.filterKey = templet.filterKey;
				changed = true;
			}
			// The getter maps null to None, so a null field and None count as equal, but the raw
			// field is copied.
			if (this.getGroupRowType() != templet.getGroupRowType()) {
				this.groupRowType = templet.groupRowType;
				changed = true;
			}
			if (!StringUtils.equals(rowGroupKey, templet.rowGroupKey)) {
				this.rowGroupKey = templet.rowGroupKey;
				changed = true;
			}

			// ******************属性************************
			if (this.keyAction != templet.keyAction) {
				this.keyAction = templet.keyAction;
				changed = true;
			}
			if (!StringUtils.equals(this.keyCode, templet.keyCode)) {
				this.keyCode = templet.keyCode;
				changed = true;
			}
			if (!StringUtils.equals(this.keyActionTitle, templet.keyActionTitle)) {
				this.keyActionTitle = templet.keyActionTitle;
				changed = true;
			}
			if (!StringUtils.equals(this.otherKeyActionsRaw, templet.otherKeyActionsRaw)) {
				this.setOtherKeyActionsRaw(templet.otherKeyActionsRaw);
				changed = true;
			}
			// Cell address and alias concept are copied without affecting the returned flag, just
			// like usage, checkType, xtype, label and stop words above.
			this.setCellAddress(templet.getCellAddress());
			this.setAliasConcept(templet.getAliasConcept());

		}
		// syncChildrenFrom is evaluated before changed in the OR expression, so the children are
		// synced even when changed is already true.
		if (syncType.isSyncChildren())
			changed = this.syncChildrenFrom(source.getChildren(), syncType, syncChecked) || changed;
		return changed;
	}

	/**
	 * 带有GroupTuple特性
	 */
	/**
	 * 分组名字
	 */
	private String rowGroupKey;

	/**
	 * 获取分组名字
	 */
	@Override
	public String getRowGroupKey() {
		return rowGroupKey;
	}

	/**
	 * 设置分组名字
	 */
	@Override
	public void setRowGroupKey(String value) {

		rowGroupKey = value;
	}

	/**
	 * These two keys are only compared and copied in syncFrom; parseXml and writeContent in this
	 * class do not handle them.
	 */
	private String sortKey, filterKey;

	/**
	 * 选择名
	 */
	private String pickName;

	/**
	 * 选择名
	 */
	public String getPickName() {
		return this.pickName;
	}

	/**
	 * 选择名
	 */
	public void setPickName(String value) {
		this.pickName = value;
	}

	/**
	 * Adds the parent region's tuple prefix and suffix to the extend concept's standard label.
	 * This applies only when the parent is an IExtendRegion with a row model and this tuple has an
	 * extend concept.
	 */
	public void updateExtendInfo() {
		IExtendRegion tuple = this.getParent() instanceof IExtendRegion ? (IExtendRegion) this.getParent() : null;
		if (tuple != null && tuple.getRowModel() != null && this.getExtendConcept() != null) {
			RowModel region = tuple.getRowModel();
			if (!StringUtils.isEmpty(region.getTuplePrefix()) || !StringUtils.isEmpty(region.getTupleSuffix())) {
				// The core text is the short label if there is one; otherwise it is the standard
				// label with the prefix trimmed from its start and the suffix from its end.
				String concept = this.getExtendConcept().getShortLabel();
				if (StringUtils.isEmpty(concept))// 移除多余的字符。
				{
					concept = this.getExtendConcept().getStandardLabel();
					concept = StringUtil.trimStart(concept, region.getTuplePrefix());
					concept = StringUtil.trimEnd(concept, region.getTupleSuffix());
				}

				String oldValue = concept;
				if (!StringUtils.isEmpty(region.getTuplePrefix()))
					concept = region.getTuplePrefix() + concept;
				if (!StringUtils.isEmpty(region.getTupleSuffix()))
					concept = concept + region.getTupleSuffix();
				String currentValue = this.getExtendConcept().getStandardLabel();
				// The label is replaced only if it differs and is shorter. Example: prefix "[",
				// suffix "]", standard label "Cash", no short label. This gives "[Cash]", which is
				// longer than "Cash", so the label is set. A second call builds "[Cash]" again,
				// which equals the label, so nothing changes.
				if (!concept.equals(currentValue) && currentValue.length() < concept.length()) {
					this.getExtendConcept().setStandardLabel(concept);
				}
			}
		}
	}

	// #endregion
	// #region 表徵生命週期
	private boolean dynamic = true;

	// #endregion
	// #region 行类型
	private GroupRowType groupRowType;

	/**
	 * 行类型
	 */
	@Override
	public GroupRowType getGroupRowType() {

		// A null group row type is reported as None, which writeContent treats as the default.
		return this.groupRowType == null ? GroupRowType.None : this.groupRowType;
	}

	/**
	 * 设置行类型
	 * 
	 * @param value
	 */
	public void setGroupRowType(GroupRowType value) {
		this.groupRowType = value;
	}

	/***
	 * 默认行数
	 */
	private int defaultRows = 1;

	@Override
	public int getDefaultRows() {
		return defaultRows;
	}

	/**
	 * 默认行数
	 * 
	 * @param value
	 */
	public void setDefaultRows(int value) {
		this.defaultRows = value;
	}

	private boolean supportExtendColumn;

	/**
	 * 支持扩展列？
	 * 
	 */
	public boolean isSupportExtendColumn() {
		return this.supportExtendColumn;
	}

	/**
	 * 支持扩展列？
	 * 
	 */
	public void setSupportExtendColumn(boolean value) {
		this.supportExtendColumn = value;
	}

	/**
	 * xtype
	 */
	private String xtype;

	/**
	 * 获取类型
	 * 
	 * @return
	 */
	public String getXtype() {

		return this.xtype;
	}

	public void setXtype(String value) {
		this.xtype = value;
	}
	// #endregion

	// #region 生命週期类型
	private TupleUsage usage;

	/**
	 * 生命週期类型
	 */
	public TupleUsage getUsage() {
		// A null usage is replaced with Row and stored, so after this call the field is no longer
		// null.
		if (this.usage == null)
			this.usage = TupleUsage.Row;
		return this.usage;
	}

	public void setUsage(TupleUsage value) {
		this.usage = value;
	}

	// #endregion
	// #region 表徵类型
	/**
	 * 检查类型
	 */
	private TupleCheckType checkType = TupleCheckType.None;

	@Override
	public TupleCheckType getCheckType() {
		return this.checkType;
	}

	public void setCheckType(TupleCheckType value) {
		// A null argument is stored as None, so getCheckType does not return null from this
		// setter.
		this.checkType = value == null ? TupleCheckType.None : value;
	}
	// #endregion

	// #region 复合公式

	/**
	 * 复合公式
	 */
	private List<ComplexRule> complexRules;

	/**
	 * 复合公式
	 * 
	 * @return
	 */

	@JsonIgnore
	public List<ComplexRule> getComplexRules() {
		return this.complexRules;
	}

	/**
	 * 添加
	 */

	public void addComplexRule(ComplexRule complex) {
		// Null rules are ignored, and a rule already in the list (by equals) is not added twice.
		if (complex == null)
			return;
		if (this.complexRules == null)
			this.complexRules = new ArrayList<ComplexRule>();
		if (!this.complexRules.contains(complex))
			this.complexRules.add(complex);
	}

	/**
	 * 移除
	 */
	public void removeComplexRule() {
		// The list is emptied but kept, so complexRules is not set back to null.
		if (this.complexRules != null)
			this.complexRules.clear();
	}

	// #endregion
	/**
	 * 判断tuple的子节点是否为重复单元（Item）组成的集合。
	 * 
	 * @param autoCheck
	 * @return
	 */
	public boolean isRegularTemplate(boolean autoCheck) {
		// Returns true only when every child is a MapItemType with a non-empty column name.
		MapTuple current = this;
		int i, count;
		if (current.getChildren() == null)
			return false;
		count = current.getChildren().size();
		i = 0;
		// An item with an empty column name ends the check at once with false. Other node types
		// are not counted, so they make the total differ from i.
		for (IMapInfo item : current.getChildren()) {
			if (item instanceof MapItemType) {
				if (!StringUtils.isEmpty(((MapItemType) item).getColumnName()))
					i++;
				else
					return false;
			}
		}
		// Examples: with three children, two items that have column names plus one non-item, i is
		// 2 and count is 3, giving false. An empty child list gives i 0, also false.
		if (i > 0 && i == count)
			return true;
		return false;
	}

	/**
	 * A tuple is static exactly when dynamic is false, which is the state written as
	 * dynamic="false".
	 */
	public boolean isStatic() {
		return !this.dynamic;
	}

	public boolean isPagination() {
		// Pagination is held as the unhandled attribute "pagination" rather than a field, so it is
		// written back through writeUnhandleredAttributes.
		return "true".equals(this.getUnhandlerAttribute("pagination"));
	}

	public void setPagination(boolean value) {
		// Setting false passes null rather than the text "false"; isPagination accepts only the
		// exact text "true".
		this.setUnhandlerAttribute("pagination", value ? "true" : null);
	}

	@Override
	public void setRowGroupType(GroupRowType type) {
		// Sets the same field as setGroupRowType.
		this.groupRowType = type;
	}

}
