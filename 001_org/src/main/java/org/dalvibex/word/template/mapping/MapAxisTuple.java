/*
 * Models one axis tuple of a document mapping and moves it between XML and memory. parseXml reads
 * the attributes of an axis-tuple element into fields and keeps unknown ones as unhandled
 * attributes, then builds an optional ExtendConcept and child map infos from the child elements.
 * writeContent writes the same element back and leaves out attributes that hold their default
 * values. syncFrom copies mapping fields from another MapAxisTuple and reports whether anything
 * that counts as a change was copied. The nested DottedNumber type orders dot-separated number
 * strings, and sortTypedAxisValue uses it to sort axis values.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.XlRangeContext;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.StringUtil;

public class MapAxisTuple extends MapConcept implements ITuple  {
	/**
	 * Written as supportExtendColumn="true" only when set, and read back through XmlBoolean.
	 */
	private boolean supportExtendColumn;

	public MapAxisTuple(DocumentMapping mapping) {
		super(mapping);
	}

	@Override
	public MapType getMapType() {
		return MapType.AxisTuple;
	}

	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		// Hands this node to the write context before the element is opened.
		ctx.WriteMe(this);
		writer.writeStartElement("m", "axis-tuple", "http://mapping.word.org/2012/mapping");
		writeAttribute(writer, "xlName", name);
		writeAttribute(writer, "concept", getConcept());// 必须放在unhandle也的前面，实际节点的后面，防止覆盖实际节点
		writeUnhandleredAttributes(writer);
		// Attributes equal to their defaults are left out: dynamic is written only when false and
		// default_row only when not 1. The field initializers (true and 1) restore the same values
		// when the element is parsed again.
		if (!StringUtils.isEmpty(xtype))
			writeAttribute(writer, "xtype", xtype);// 元组期间类型设置
		if (ignorePeriod)
			writeAttribute(writer, "ignorePeriod", "true");
		if (!dynamic)
			writeAttribute(writer, "dynamic", "false");
		if (defaultRows != 1)
			writeAttribute(writer, "default_row", Integer.toString(defaultRows));
		if (supportExtendColumn)
			writeAttribute(writer, "supportExtendColumn", "true");
		if (!StringUtils.isEmpty(getPrimaryConcept())) {
			writeAttribute(writer, "primaryConcept", getPrimaryConcept());
		}
		// catalogConceptValue is written only together with a non-empty catalogConcept, even when
		// it is set on its own.
		if (!StringUtils.isEmpty(getCatalogConcept())) {
			writeAttribute(writer, "catalogConcept", getCatalogConcept());
			writeAttribute(writer, "catalogConceptValue", getCatalogConceptValue());
		}
		if (!StringUtils.isEmpty(rowGroupKey))
			writeAttribute(writer, "rowGroupKey", rowGroupKey);
		if (getGroupRowType() != GroupRowType.None)
			writeAttribute(writer, "groupRowType", Integer.toString(getGroupRowType().value()));
		// keyAction and keyActionTitle are written only inside a non-empty keyCode, although
		// parseXml reads all three independently.
		if (!StringUtils.isEmpty(keyCode)) {
			writeAttribute(writer, "keyCode", keyCode);
			if (keyAction != KeyActionType.None && keyAction != null) {
				writeAttribute(writer, "keyAction", Integer.toString(keyAction.value()));
			}
			if (!StringUtils.isEmpty(keyActionTitle))
				writeAttribute(writer, "keyActionTitle", keyActionTitle);
		}
		writeAttribute(writer, "otherKeyActions", otherKeyActionsRaw);

		// getUsage turns a null usage into Row, so an unset usage counts as the default and is not
		// written.
		if (getUsage() != TupleUsage.Row) {
			writeAttribute(writer, "usage", Integer.toString(getUsage().value()));
		}
		if (getCheckType() != TupleCheckType.None)// 校验规则
		{
			writeAttribute(writer, "checkType", Integer.toString(getCheckType().value()));
		}
		// 写出扩展科目标签
		if (getExtendConcept() != null) {
			// The extend concept is written before the child map infos, all inside this axis-tuple
			// element, which is closed only after the last child.
			getExtendConcept().writeContent(writer);
		}
		if (getChildren() != null) {
			for (IMapInfo child : getChildren())
				child.writeContent(writer, ctx);
		}
		writer.writeEndElement();
	}

	@Override	
	void parseXml(XdmNode node) throws DataModelException {
		// Attributes are handled before child elements. Each known name sets one field, and any
		// other name goes to addUnhandledAttribute so that writeUnhandleredAttributes can emit it
		// again.
		for (Node attr : node.getAttributes()) {
			XdmAttribute attr2 = (XdmAttribute) attr;
			// intern() makes the == comparisons below work, because Java string literals are
			// interned; equal names read from the XML would otherwise not match.
			String localName = attr2.getLocalName().intern();
			String text = attr2.getStringValue();
			if (localName == "xlName") {
				this.name = text;
			}

			else if (localName == "ccId") {
				this.contentControlId = text;
			}

			else if (localName == "concept") {
				this.setConcept(text);
			}

			else if (localName == "ignorePeriod") {
				this.setIgnorePeriod("true".equals(text));
			}

			else if (localName == "dynamic") {
				this.dynamic = XmlBoolean.valueOf(text);
			}

			else if (localName == "default_row") {
				// Int32.parse is given 1 as its fallback, the same value as the defaultRows
				// initializer.
				this.setDefaultRows(Int32.parse(text, 1));
			}

			else if (localName == "xtype") {
				this.setXtype(text);
			}

			else if (localName == "supportExtendColumn") {
				this.setSupportExtendColumn(XmlBoolean.valueOf(text));
			}

			else if (localName == "primaryConcept") {
				this.setPrimaryConcept(text);
			}

			else if (localName == "catalogConcept") {
				this.setCatalogConcept(text);
			}

			else if (localName == "catalogConceptValue") {
				this.setCatalogConceptValue(text);
			}

			else if (localName == "rowGroupKey") {
				this.setRowGroupKey(text);
			}

			else if (localName == "groupRowType") {
				// A groupRowType that fails to parse or convert is logged and leaves the previous
				// value in place. That is null at first, which getGroupRowType reports as None.
				try {
					this.groupRowType = GroupRowType.valueOf(Int32.parse(text, 0));
				} catch (Exception e) {
					LoggingService.Error("错误的行类型：" + text + " @" + this.toString());
				}
			}

			else if (localName == "keyCode") {
				this.keyCode = text;
			}

			else if (localName == "keyAction") {
				// Same pattern for keyAction, except that the exception itself is logged;
				// writeContent skips a null keyAction.
				try {
					this.keyAction = KeyActionType.valueOf(Int32.parse(text, 0));
				} catch (Exception e) {
					LoggingService.Error(e);
				}

			}

			else if (localName == "keyActionTitle") {
				this.keyActionTitle = text;
			} else if (localName == "otherKeyActions") {
				this.otherKeyActionsRaw = text;
			}

			else if (localName == "usage") {
				this.setUsage(TupleUsage.parse(text));
			}

			else if (localName == "checkType") {
				this.checkType = TupleCheckType.parse(text);
			}

			else {
				this.addUnhandledAttribute(attr2);
			}

		}
		// 加载子节点

		for (XdmNode tuchild = (XdmNode) node.getFirstChild(); tuchild != null; tuchild = (XdmNode) tuchild
				.getNextSibling()) {
			// Text and other non-element nodes are skipped. A later extendConcept element replaces
			// an earlier one, and children for which createMapInfo returns null are dropped.
			if (tuchild.isElement()) {
				if ("extendConcept".equals(tuchild.getLocalName())) {
					ExtendConcept concept = new ExtendConcept();
					concept.loadAttributes((XdmElement) tuchild);
					this.setExtendConcept(concept);
				} else {
					MapInfo mi = this.getOwnerDocument().createMapInfo(tuchild);

					if (mi != null) {
						this.appendChild(mi);
					}
				}
			}

		}
	}

	@Override
	public String getCatalogConcept() {
		return this.catalogConcept;
	}

	public void setCatalogConcept(String value) {
		this.catalogConcept = value;
	}

	@Override
	public String getCatalogConceptValue() {
		return this.catalogConceptValue;
	}

	public void setCatalogConceptValue(String value) {
		this.catalogConceptValue = value;
	}

	@Override
	public List<IMapInfo> getChildren() {
		// Creates the list on first access, so writeContent, isNecessary and other callers get an
		// empty list instead of null.
		if (this.children == null)
			this.children = new ArrayList<IMapInfo>();
		return this.children;
	}

	public int getLastIndex() {
		return this.lastIndex;
	}

	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
		// Always returns false; no coordinates are computed for an axis tuple here.
		return false;
	}

	@Override
	public String getPrimaryConcept() {
		return this.primaryConcept;
	}

	/**
	 * 主要映射到的科目
	 */
	public void setPrimaryConcept(String value) {
		this.primaryConcept = value;
	}

	private String catalogConcept;

	private String catalogConceptValue;

	private int lastIndex;

	/**
	 * Looks only at direct children and returns true as soon as one MapItemType child reports
	 * isNecessary. Children of other types are skipped, not searched into, and an empty child list
	 * gives false.
	 */
	public boolean isNecessary() {
		// 检查是否有必填的Child
		for (IMapInfo child : this.getChildren()) {
			if (!(child instanceof MapItemType))
				continue;
			MapItemType mi = ((MapItemType) child);
			if (mi != null && mi.isNecessary())
				return true;
		}

		return false;
	}

	@Override
	public boolean syncFrom(IMapInfo ph, SyncType syncType, boolean syncXandY) {
		boolean tmpResult = false;
		MapAxisTuple other = ph instanceof MapAxisTuple ? (MapAxisTuple) ph : null;
		if (other == null)
			return tmpResult;
        if (syncType.contains(SyncType.Mapping))
        {
            this.usage = other.usage;
            this.checkType = other.checkType;

            if (!StringUtils.equals(this.getConcept(), other.getConcept()))
            {
                this.setConcept(other.getConcept());
                tmpResult = true;
            }

            if (this.isIgnorePeriod() != other.isIgnorePeriod())
            {
                this.setIgnorePeriod(other.isIgnorePeriod());
            }

            this.label = other.getLabel();

            // The stop-word arrays are compared by reference. getStopWords returns the shared
            // emptyStrings value when none are set, so two tuples without stop words compare equal
            // and nothing is copied.
            if (this.getStopWords() != other.getStopWords())
            {
                this.setStopWords(other.getStopWords());
            }

            if(this.parentConcept != other.parentConcept)
            {
                this.parentConcept = other.parentConcept;
                tmpResult = true;
            }

            if(this.defaultRows != other.defaultRows)
            {
                this.defaultRows = other.defaultRows;
                tmpResult = true;
            }

            if(this.dynamic != other.dynamic)
            {
                this.dynamic = other.dynamic;
                tmpResult = true;
            }
            if (!StringUtils.equals(this.primaryConcept, other.primaryConcept))
            {

                this.primaryConcept = other.primaryConcept;
                tmpResult = true;
            }
            if (!StringUtils.equals(this.axisConcept, other.axisConcept))
            {

                this.axisConcept = other.axisConcept;
                tmpResult = true;
            }
            if (!StringUtils.equals(this.axisLabel, other.axisLabel))
            {

                this.axisLabel = other.axisLabel;
                tmpResult = true;
            }

            if(this.getGroupRowType() != other.getGroupRowType())
            {
                this.groupRowType = other.groupRowType;
                tmpResult = true;
            }

            if(!StringUtils.equals(this.rowGroupKey,other.rowGroupKey))
            {
                this.rowGroupKey = other.rowGroupKey;
                tmpResult = true;
            }

            //列表行要处理
            if(this.keyAction != other.keyAction)
            {
                this.keyAction = other.keyAction;
                tmpResult = true;
            }

            if (!StringUtils.equals(this.keyCode, other.keyCode))
            {
                this.keyCode = other.keyCode;
                tmpResult = true;
            }

            if (!StringUtils.equals(this.keyActionTitle, other.keyActionTitle))
            {
                this.keyActionTitle = other.keyActionTitle;
                tmpResult = true;
            }


            if (!StringUtils.equals(this.otherKeyActionsRaw, other.otherKeyActionsRaw))
            {
                this.setOtherKeyActionsRaw(other.otherKeyActionsRaw);
                tmpResult = true;
            }
            this.setAliasConcept(other.getAliasConcept());

        }

        if (syncType.isSyncChildren())
        {
            // syncChildrenFrom stands to the left of || so it runs even when tmpResult is already
            // true; the reversed order would short-circuit and skip the child sync.
            tmpResult = this.syncChildrenFrom(ph.getChildren(),syncType,syncXandY) || tmpResult;
        }
        return tmpResult;
    }

	public String getRowGroupKey() {
		return this.rowGroupKey;
	}

	public void setRowGroupKey(String value) {
		this.rowGroupKey = value;
	}

	private String primaryConcept;

	private String rowGroupKey;
	private String axisConcept;
	private String axisLabel;
	/**
	 * Equality and hash follow the original text, while ordering follows the parsed integer
	 * segments.
	 */
	static class DottedNumber implements Comparable {

		@Override
		public String toString()
		{
			return text;
		}
		
		@Override
		public int hashCode()
		{
			return hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof DottedNumber) {
				return StringUtils.equals(text, ((DottedNumber)obj).text);
			}
			return false;
		}
				
		 DottedNumber(String v)
	        {
	            // A null value is treated as the empty string and yields no segments.
	            // StringUtils.split drops empty tokens, so "1..2" gives the two segments 1 and 2.
	            String text2 = (v == null ? "" : v);

	            this.text =text2;
	            String[] s = StringUtils.split(text2,'.');
	            segments = new int[s.length];
	            for (int i = 0; i < s.length; i++)
	            {
	            	String s1=s[i];
	                // Integer.MAX_VALUE is the fallback passed to Int32.parse for each segment.
	                // The hash works out to hash*32+val per segment: for "1.2" it goes 0, then 1,
	                // then 34.
	                int val = Int32.parse(s1, Integer.MAX_VALUE);
	                segments[i] = val;
	                this.hash = this.hash +  this.hash * 31 +val;
	            }
	        }

	        private int[] segments;

	        public int compareSegments(DottedNumber other)
	        {
	        	// Segments are aligned at the right end and compared from the last one backwards,
	        	// with a missing leading segment read as 0. For this "1.2" against other "1.10",
	        	// the first step compares 2 with 10 and returns 2-10 = -8, so "1.2" sorts first.
	        	// "2" against "1.1" compares 2 with 1 and returns 1.
	        	int maxCount = Math.max(other.segments.length, segments.length);
	            for (int row = 0; row < maxCount; row++)
	            {
	            	int m = other.segments.length - 1 - row;
	            	int n = segments.length - 1 - row;
	            	int value1 = m < 0 ? 0 :  other.segments[m];
	            	int value2 = n < 0 ? 0 :  segments[n];
	                if (value1 != value2)
	                {
	                    return (value2 - value1);
	                }
	            }

	            return 0;
	        }
	        
	        private int hash;

			private String text;

			@Override
			public int compareTo(Object obj)
	        {
	            return compareSegments((DottedNumber)obj);
	        }
	}

	public void updateExtendInfo() {
		IExtendRegion extendRegion = this.getParent() instanceof IExtendRegion ? (IExtendRegion) this.getParent() : null;
        // Acts only when the parent is an IExtendRegion with a row model and this tuple has an
        // extend concept, and then only if that row model has a tuple prefix or suffix.
        if (extendRegion != null && extendRegion.getRowModel() != null && this.getExtendConcept() != null)
        {
            RowModel tableRow = extendRegion.getRowModel();

            if (!StringUtils.isEmpty(tableRow.getTuplePrefix()) || !StringUtils.isEmpty(tableRow.getTupleSuffix()))
            {
                // The short label is used as it is; only the standard-label fallback has the
                // prefix and suffix stripped first, so adding them back below does not double
                // them.
                String tupleConcept = this.getExtendConcept().getShortLabel();
                if (StringUtils.isEmpty(tupleConcept))
                {
                    tupleConcept = this.getExtendConcept().getStandardLabel();
                    tupleConcept = StringUtil.trimStart(tupleConcept, tableRow.getTuplePrefix());
                    tupleConcept = StringUtil.trimEnd(tupleConcept, tableRow.getTupleSuffix());
                }

                if (!StringUtils.isEmpty(tableRow.getTuplePrefix()))
                {
                    tupleConcept = tableRow.getTuplePrefix() + tupleConcept;
                }
                if (!StringUtils.isEmpty(tableRow.getTupleSuffix()))
                {
                    tupleConcept = tupleConcept + tableRow.getTupleSuffix();
                }

                // The standard label is replaced only by a longer rebuilt label. With short label
                // Loans, prefix "Other " and no suffix, the result "Other Loans" (11 characters)
                // replaces a standard label Loans (5), but not "Other Loans Total".
                String oldLabel = this.getExtendConcept().getStandardLabel();
                if (!tupleConcept.equals(oldLabel) )
                {
                    if (oldLabel.length() < tupleConcept.length())
                    {
                        this.getExtendConcept().setStandardLabel(tupleConcept);
                    }
                }
            }

        }
	}
	
	 private boolean dynamic = true;

    public GroupRowType getGroupRowType() {
    	if (this.groupRowType == null)
    		return GroupRowType.None;
		return groupRowType;
	}

	public void setGroupRowType(GroupRowType groupRowType) {
		this.groupRowType = groupRowType;
	}

	private GroupRowType groupRowType;
	/**
     * 默认复制的份数
     */
    @Override
    public int getDefaultRows()
    {
        return this.defaultRows;
    }
    /**
     * 设置默认复制行
     */
    public void setDefaultRows(int defaultRows)
    {
        this.defaultRows = defaultRows;
    }
    
    public boolean isSupportExtendColumn() {
		return this.supportExtendColumn;
	}

	public void setSupportExtendColumn(boolean value) {
		this.supportExtendColumn = value;
	}

	private int defaultRows = 1;
	
    /**
     * 元组期间类型
     */
    private String xtype;
    public String getXtype() {
		return this.xtype;
	}

	public void setXtype(String xtype) {
		this.xtype = xtype;
	}

    /**
     * 指明元组行或列的作用
     */
    private TupleUsage usage;

    public TupleUsage getUsage()
    {
  	  // Stores Row the first time a null usage is read, so the field is no longer null after this
  	  // call.
  	  if(this.usage==null)
  		  this.usage=TupleUsage.Row;
  	  return this.usage;
    }

    public void setUsage(TupleUsage value)
    {
  	  this.usage=value;
    }
    /**
     * 校验方式
     */
    private TupleCheckType checkType = TupleCheckType.None;
    @Override
    public TupleCheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(TupleCheckType value) {
        // null maps to None here; parseXml and syncFrom assign the field directly, without this
        // check.
        checkType = (value == null ? TupleCheckType.None : value);
    }
    
    /**
     * Returns src itself, unsorted, as soon as any element is not a String, null included.
     * Otherwise it returns a new list of the same strings in DottedNumber order, keeping
     * duplicates: "1.10", "1.2", "2" come back as "2", "1.2", "1.10".
     */
    public Collection<Object> sortTypedAxisValue(Collection<Object> src) {
		List<DottedNumber> dots=new ArrayList<>();
		for(Object obj:src) {
			if (!(obj instanceof String))
				 return src;
			if (obj != null)
            {
				dots.add(new DottedNumber(obj.toString()));
            }
		}
		
		Collections.sort(dots);
		
		Collection<Object> result=new ArrayList<>();
		for(DottedNumber dot:dots) {			
			result.add(dot.toString());
		}
		return result;
	}
}
