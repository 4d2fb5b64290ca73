/*
 * Describes a virtual tuple in a Word report template mapping: a tuple concept, identified by a
 * random UUID unless one is read or set, whose member items are found by scanning the parent
 * mapping rather than stored. readAttributes fills the fields from an XML element and writeContent
 * writes them back as an m:virtualTuple element, leaving out attributes that hold their default
 * value. asTuple turns it into a MapTuple once a concept is set and caches the result. Many
 * IMapInfo members are implemented as empty bodies or fixed null, false or -1 results.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.tagging.XlRangeContext;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

/**
 * 描述Word报表模板的虚拟元组信息。
 *
 */
public class VirtualTuple implements Cloneable, ITuple {
	/**
	 * Cache for asTuple; once built it is returned as is, so later changes to this virtual tuple
	 * do not reach it.
	 */
	private MapTuple tuple;

	/**
	 * Package-private; every new instance gets a random UUID id, which readAttributes or setId may
	 * replace.
	 */
	VirtualTuple() {
		id = UUID.randomUUID().toString();
	}

	/**
	 * 返回虚拟元组转换后的元组对象。但必须要先设置元组概念，否则返回Null。
	 */
	public MapTuple asTuple() {
		// No MapTuple is built while the concept is null or empty, so callers get null until
		// setTupleConcept or readAttributes supplies one.
		if (tuple == null && !StringUtils.isEmpty(this.getTupleConcept())) {
			// The owner passed is getOwnerDocument, which this class implements as returning null.
			tuple = new MapTuple(this.getOwnerDocument());
			tuple.setName(this.getName());
			tuple.setConcept(this.getTupleConcept());
			tuple.setParent(this.getParent());

			// Children are copied from the scan done by getChildren at this moment, not linked to
			// it.
			tuple.children = new ArrayList<IMapInfo>();
			if (this.getChildren() != null) {
				for (IMapInfo item : this.getChildren()) {
					tuple.children.add(item);
				}
			}
		}
		return tuple;
	}

	// 拆分宽度
	private SplitWidthType splitWidth = SplitWidthType.None;

	/**
	 * Two virtual tuples match when id, normalized orientation and concept are all equal; a clone
	 * matches its source because clone copies the id.
	 */
	public boolean IsEquals(VirtualTuple tuple) {
		if (tuple == null)
			return false;
		else {
			if (this.id.equals(tuple.id) && (this.getOrientation() == tuple.getOrientation()) && this.getTupleConcept().equals(tuple.getTupleConcept())) {

				return true;
			} else
				return false;
		}

	}

	@Override
	public boolean hasKeyCode(KeyActionType keyAction, String value) {
		return false;
	}

	// 元组ID
	private String id;

	public String getId() {
		return this.id;
	}

	/**
	 * Null or empty values are ignored, so the UUID assigned at construction survives.
	 */
	public void setId(String value) {
		if (!StringUtils.isEmpty(value))
			this.id = value;
	}

	// 元组概念
	private String concept;

	public String getTupleConcept() {
		return this.concept;
	}

	/**
	 * Empty values are ignored here, unlike setConcept, which stores any value including null.
	 */
	public void setTupleConcept(String value) {
		if (!StringUtils.isEmpty(value)) {
			this.concept = value;
		}
	}

	/**
	 * Same result as isFreezed: true only when defaultRows is 0, meaning the rows are fixed.
	 */
	public boolean getFreezed() {
		if (this.defaultRows == 0)
			return true;
		else
			return false;

	}

	// 对应映射XBRL概念信息
	private XbrlConcept xbrlConcept;

	public XbrlConcept getXbrlConcept() {
		return this.xbrlConcept;
	}

	public void setXbrlConcept(XbrlConcept value) {
		this.xbrlConcept = value;
	}

	/**
	 * 写虚拟元组到文档。
	 */
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// Attributes equal to their defaults (Down, None check type, one default row, not a patch,
		// no split) are omitted; a fresh instance already holds those defaults, so reading the
		// element back restores them.
		writer.writeStartElement("m", "virtualTuple", "http://mapping.word.org/2012/mapping");
		{
			// 属性
			MapInfo.writeAttribute(writer, "id", id);

			MapInfo.writeAttribute(writer, "tupleRef", this.concept);

			if (getOrientation() != ExtendDirection.Down) {
				MapInfo.writeAttribute(writer, "extendDirection", Integer.toString(getOrientation().value()));
			}

			// 主概念
			String pconcept = getPrimaryConcept();
			if (!StringUtils.isEmpty(pconcept)) {
				MapInfo.writeAttribute(writer, "primaryConcept", getPrimaryConcept());
			}

			// 应用概念
			if (!StringUtils.isEmpty(getCatalogConcept())) {
				// catalogConceptValue is written only alongside a non-empty catalogConcept, even
				// if it holds a value by itself.
				MapInfo.writeAttribute(writer, "catalogConcept", getCatalogConcept());
				MapInfo.writeAttribute(writer, "catalogConceptValue", getCatalogConceptValue());
			}

			if (getCheckType() != TupleCheckType.None) {
				MapInfo.writeAttribute(writer, "checkType", Integer.toString(getCheckType().value()));
			}
			if (getDefaultRows() != 1) {
				MapInfo.writeAttribute(writer, "defaultRows", Integer.toString(defaultRows));
			}

			if (isPatch()) {
				MapInfo.writeAttribute(writer, "isPatch", "true");
			}

			if (getSplitType() != SplitWidthType.None) {
				MapInfo.writeAttribute(writer, "splitWidth", Integer.toString(getSplitType().getValue()));
			}

		}
		writer.writeEndElement();
	}

	/**
	 * 读取元组映射属性信息。
	 */
	@SuppressWarnings("deprecation")
	void readAttributes(XdmElement node) {
		// Each attribute is matched by local name and unknown names are ignored; an error while
		// reading the node's attributes is printed and ends the loop.
		try {
			for (Node attr : node.getAttributes()) {
				String name = attr.getLocalName();
				String value = attr.getStringValue();

				if ("id".equals(name)) {
					// Assigned directly, so unlike setId an empty id attribute replaces the
					// generated UUID.
					this.id = value;
				} else if ("tupleRef".equals(name)) {
					this.setTupleConcept(value);
				} else if ("defaultRows".equals(name)) {
					this.defaultRows = Int32.parse(value, 1);
				} else if ("extendDirection".equals(name)) {
					this.orientation = ExtendDirection.parse(value);
				} else if ("primaryConcept".equals(name)) {
					// The only place in the class that sets primaryConcept, as there is no setter
					// for it.
					this.primaryConcept = value;
				} else if ("checkType".equals(name)) {
					this.checkType = TupleCheckType.parse(value);
				} else if ("isPatch".equals(name)) {
					this.patch = XmlBoolean.valueOf(value);
				} else if ("catalogConcept".equals(name)) {
					this.catalogConcept = value;
				} else if ("catalogConceptValue".equals(name)) {
					this.catalogConceptValue = value;
				} else {
					try {
						// Any exception from parsing or from SplitWidthType.forValue is caught
						// here and discarded, leaving the previous split setting.
						if ("splitWidth".equals(name) && value != null && value.length() > 0) {
							this.splitWidth = SplitWidthType.forValue(Int32.parse(value, 0));
						}
					} catch (Exception ex) {
					}
				}
			}
		}

		catch (DataModelException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public String toString() {
		// Returns the mapped XBRL concept's name, or null when no XbrlConcept has been set.
		if (xbrlConcept != null) {
			return xbrlConcept.getName();
		}
		return null;
	}

	@Override
	public VirtualTuple clone() {
		VirtualTuple vt = null;
		try {
			// Shallow copy: the clone shares parent, xbrlConcept and the cached MapTuple with this
			// instance and keeps the same id.
			vt = (VirtualTuple) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return vt;
	}

	// 拓展方向
	private ExtendDirection orientation = ExtendDirection.Down;

	public ExtendDirection getOrientation() {
		// Null or None is normalized to Down and stored, so callers such as IsEquals and
		// writeContent always get a real direction.
		if (orientation == null || orientation == ExtendDirection.None)
			orientation = ExtendDirection.Down;
		return orientation;
	}

	public void setOrientation(ExtendDirection value) {
		this.orientation = value;
	}

	// 应用概念，固定数据填充概念。
	private String catalogConcept;

	public String getCatalogConcept() {
		return this.catalogConcept;
	}

	public void setCatalogConcept(String value) {
		this.catalogConcept = value;
	}

	// 应用概念值，固定数据填充概念的值。
	private String catalogConceptValue;

	public String getCatalogConceptValue() {
		return this.catalogConceptValue;
	}

	public void setCatalogConceptValue(String value) {
		this.catalogConceptValue = value;
	}

	// 主概念
	private String primaryConcept;

	public String getPrimaryConcept() {
		return this.primaryConcept;
	}

	// 父级映射
	private IMapInfo parent;

	public IMapInfo getParent() {
		return this.parent;
	}

	public void setParent(IMapInfo v) {
		this.parent = v;
	}

	// 父级映射下属于本元组的所有项目映射
	@JsonIgnore
	public List<IMapInfo> getChildren() {
		// Recomputed on every call by walking the parent's whole subtree; the list is new each
		// time, so adding to it changes nothing here.
		List<IMapInfo> all = new ArrayList<IMapInfo>();
		if (parent != null && parent.getChildren() != null) {
			collectChildren(parent, all);
		}
		return all;
	}

	private void collectChildren(IMapInfo item, List<IMapInfo> all) {
		for (IMapInfo local : item.getChildren()) {
			// Only MapItemType entries can belong to the tuple; other node kinds are still
			// descended into.
			MapItemType mapItem = (local instanceof MapItemType) ? (MapItemType) local : null;
			if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {
				// An item belongs when its parent concept names either this tuple's concept or its
				// id, such as the UUID written as the id attribute.
				if (StringUtils.equals(mapItem.getParentConcept(), concept) || StringUtils.equals(mapItem.getParentConcept(), getId())) {
					all.add(mapItem);
				}
			}
			// Recursion also continues below matched items, so nested matches are collected in
			// depth-first order.
			if (local.getChildren() != null) {
				collectChildren(local, all);
			}
		}
	}

	@Override
	public String getConcept() {
		return this.concept;
	}

	@Override
	public void setConcept(String value) {
		// Stores the value as is, bypassing the non-empty check in setTupleConcept.
		this.concept = value;
	}

	/**
	 * Names cannot be set; getName below always reports the id instead.
	 */
	@Override
	public void setName(String value) {

	}

	@Override
	public String getName() {

		return this.id;
	}

	@Override
	public void rename(Map<String, String> map) {

	}

	@Override
	public String getContentControlId() {
		return null;
	}

	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
	}

	@Override
	public void cacheMe(DocumentMapping owner) {
	}

	@Override
	public void delete() {
	}

	@Override
	public void appendChild(IMapInfo child) {

	}

	@Override
	public void addRange(Iterable<IMapInfo> children) {
	}

	@Override
	public boolean removeChild(IMapInfo child) {
		return false;
	}

	@Override
	public MapType getMapType() {
		return null;
	}

	@Override
	public void clearRanges() {
	}

	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext lineContext) {
		return false;
	}

	@Override
	public boolean rangeContain(IMapInfo sibling) {
		return false;
	}

	@Override
	public DocumentMapping getOwnerDocument() {
		return null;
	}

	@Override
	public void setOwnerDocument(DocumentMapping value) {

	}

	@Override
	public boolean isIgnorePeriod() {
		return false;
	}

	@Override
	public void setIgnorePeriod(boolean value) {
	}

	@Override
	public boolean containsKeyCode() {
		return false;
	}

	@Override
	public boolean containsSetValue() {
		return false;
	}

	@Override
	public boolean hasKeyAction(KeyActionType type) {
		return false;
	}

	@Override
	public boolean hasKeyAction(KeyActionType type, boolean checkChildren) {
		return false;
	}

	@Override
	public IMapInfo getNextSibling() {
		return null;
	}

	@Override
	public IMapInfo getTopSection() {
		return null;
	}

	@Override
	public String getCellAddress() {
		return null;
	}

	@Override
	public String getPrimaryTag(boolean customPrior) {
		if (this instanceof ITuple) {
			return MapConcept.getTuplePrimaryTag(this, customPrior);
		}
		return null;
	}	

	// 对应定义的数据填充检测
	private TupleCheckType checkType = TupleCheckType.None;

	public TupleCheckType getCheckType() {
		return this.checkType;
	}

	public void setCheckType(TupleCheckType value) {
		// Null is stored as None, so getCheckType and writeContent never receive null.
		this.checkType = (value == null) ? TupleCheckType.None : value;
	}

	@JsonIgnore
	public SplitWidthType getSplitType() {
		// setSplitType accepts null; the getter turns it into None and stores it.
		if (splitWidth == null)
			splitWidth = SplitWidthType.None;

		return splitWidth;
	}

	public void setSplitType(SplitWidthType value) {
		splitWidth = value;
	}

	// 默认行数，为0时表示行是固定的
	private int defaultRows = 1;

	@Override
	public int getDefaultRows() {
		return this.defaultRows;
	}

	public void setDefaultRows(int value) {
		this.defaultRows = value;
	}

	@JsonIgnore
	public boolean isFreezed() {
		if (this.defaultRows == 0)
			return true;
		else
			return false;
	}

	public boolean isPatch() {
		return patch;
	}

	public void setPatch(boolean patch) {
		this.patch = patch;
	}

	@Override
	public String getCaption() {
		return null;
	}

	@Override
	public String getKeyCode(KeyActionType type) {
		return null;
	}

	@Override
	public String getSetValueKeyCode(KeyActionType type) {
		return null;
	}

	@Override
	public List<MapItemType> getChildItems(List<MapItemType> items) {
		return null;
	}

	/**
	 * Written as isPatch="true" only when set; false is the default and is never written.
	 */
	private boolean patch;

	@Override
	public int getOrder(boolean y) {
		return -1;
	}

	@Override
	public boolean isDescedantsOf(IMapInfo mi) {
		if (mi == null)
			return false;

		// Walks up at most twelve ancestors: the break fires at i=11 after depth 12 is compared,
		// so a deeper match, or a parent cycle, yields false.
		int maxLoop = 10;
		int i = 0;
		IMapInfo actualParent = getParent();
		while (actualParent != null) {
			if (mi == actualParent)
				return true;

			actualParent = actualParent.getParent();
			if (i++ > maxLoop)
				break;
		}
		return false;
	}


}
