/*
 * Describes one mapped item: a template cell or control tied to a concept, with its period, unit,
 * axis, display and interaction settings. parseXml reads an item element's attributes into fields
 * and its child elements into axis values, simple rules, complex rules, an extend concept and
 * child mappings. Any attribute without its own branch goes to the inherited unhandled-attribute
 * map, and writeContent writes that map back. Many settings (pickName, readOnly, jsExpr, spans,
 * sequences, decimals and others) exist only as entries in that map, reached through
 * getUnhandlerAttribute and setUnhandlerAttribute. syncFrom copies settings from another item and
 * reports whether tracked values changed, rename rewrites tag references through a map, and the
 * isEquals overloads compare items by concept, axes and period. Several getters compute a value on
 * first read and cache it in a field: baseScale, chartInfos, cRangeArray and baseConceptName.
 */
package org.dalvibex.word.template.mapping;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.report.GbiccStringUtils;
import org.dalvibex.word.report.IGroupCol;
import org.dalvibex.word.report.IGroupRow;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.XmtDateCache;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtOptions;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.annotation.DefaultBoolean;
import org.dalvibex.word.template.annotation.DefaultEnum;
import org.dalvibex.word.template.annotation.DefaultInteger;
import org.dalvibex.word.template.annotation.IgnoreKey;
import org.dalvibex.word.utils.Decimal;

import system.lang.BigDecimalConstants;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleBoolean;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Item类型映射表
 *
 */
public abstract class MapItemType extends MapConcept implements IGroupCol,
		IGroupRow, IAnchorControl, IComboBoxControlRange, IKeyAction,
		ILayoutInfo, IObjectWithHelp, ISequence {
	/**
	 * Logger used for tagAction and splitWidth load errors and for concepts missing from the
	 * taxonomy in getXPathValue.
	 */
	static final Logger logger2 = Logger.getLogger(MapItemType.class);

	@JsonIgnore
	public int getCellConvertType() {
		// Returns the raw bit set of CellConvertType values, not a single enum. It is kept out of
		// Jackson output.
		return cellConvertType;
	}

	public void setCellConvertType(CellConvertType val) {
		// Replaces the whole bit set with the single flag of val, so any other bits already set
		// are lost. A null val resets the field to the value of Default.
		this.cellConvertType = val == null ? CellConvertType.Default.getValue()
				: val.getValue();
	}

	public void setRemoveEmptyRow(boolean val) {
		// Touches only the RemoveEmptyRow bit: |= with the mask turns it on, and &= with the
		// inverted mask turns just that bit off. All other bits stay as they were.
		if (val)
			this.cellConvertType |= CellConvertType.RemoveEmptyRow.getValue();
		else
			this.cellConvertType &= ~CellConvertType.RemoveEmptyRow.getValue();
	}

	public boolean hasRuleDataApi() {
		// True if the item has any simple rule, or if its main key action is SetValue or
		// SetValue2. Failing that, it also checks every action parsed from otherKeyActionsRaw, but
		// only when that raw text is non-empty.
		if (this.hasSimpleRules())
			return true;
		switch (this.getKeyAction()) {
		case SetValue:
		case SetValue2:
			return true;
		}
		if (StringUtils.isEmpty(this.getOtherKeyActionsRaw()) == false) {
			for (DefaultKeyAction y : this.getOtherActions()) {
				switch (y.getKeyAction()) {
				case SetValue:
				case SetValue2:
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bit set of CellConvertType values. Zero means nothing is set, and writeContent then omits
	 * the cellConvertType attribute.
	 */
	private int cellConvertType;

	/**
	 * 设置表格显示
	 * 
	 * @param val
	 */
	public void setCellConvertType(int val) {
		// Stores the integer as given, with no check that its bits match defined CellConvertType
		// values.
		this.cellConvertType = val;
	}

	private boolean fixedColumnWidth;

	@Override
	public boolean getFixedColumnWidth() {
		return this.fixedColumnWidth;
	}

	/**
	 * 设置固定列宽
	 * 
	 * @param val
	 */
	@Override
	public void setFixedColumnWidth(boolean val) {
		this.fixedColumnWidth = val;
	}

	/**
	 * Written as the numeric splitWidth attribute when not None. getSplitType turns a null back
	 * into None before returning.
	 */
	private SplitWidthType splitWidthType = SplitWidthType.None;

	/**
	 * 复制挑选的项目
	 * 
	 * @param pickName
	 * @param val
	 */
	public MapItemType clonePickItem(String pickName, String val) {
		// The clone takes pickName as its concept and gets the name "<name>_<pickName>_<val>". For
		// example, name "rev", pickName "p" and val "1" give "rev_p_1".
		MapItemType v = (MapItemType) this.simpleClone();
		v.setConcept(pickName);
		v.setName(this.getName() + "_" + pickName + "_" + val);
		if (this._unhandleredAttributes != null) {
			// Copies the unhandled-attribute map into a new HashMap so the clone's attribute
			// edits, such as clearing pickName just below, go to its own map.
			v._unhandleredAttributes = new HashMap<String, String>(
					this._unhandleredAttributes);
		}
		// pickName is stored as an unhandled attribute, so this clears it only in the clone's
		// copied map.
		v.setPickName(null);
		return v;
	}

	private boolean captionFlag;

	/**
	 * 列标题
	 * 
	 * @return
	 */
	public final boolean getIsCaption() {
		return this.captionFlag;
	}

	public final void setIsCaption(boolean val) {
		this.captionFlag = val;
	}

	/**
	 * Shared zero-length array for callers that need an empty MapItemType[] without allocating
	 * one.
	 */
	public static final MapItemType[] EMPTY_ARRAY = new MapItemType[0];

	/**
	 * 创建映像项目
	 */
	public MapItemType(DocumentMapping owner) {
		super(owner);
	}

	@Override
	@DefaultEnum("Item")
	public MapType getMapType() {
		// Fixed for every item mapping, whatever the subclass. The annotation marks Item as the
		// default value.
		return MapType.Item;
	}

	/**
	 * 转换为显示的缩放
	 * 
	 * @return
	 */
	@JsonIgnore
	public final String getBaseScaleAsDecimal() {
		BigDecimal v = this.getBaseScale();
		// toPlainString avoids exponent notation: a scale of 1E+2 prints as "100" and 0.01 prints
		// as "0.01".
		return v.toPlainString();
	}

	@Override
	public String toString() {
		// Builds a readable caption from these parts in order: any "母公司" occRef first, then the
		// label, then other occRefs in parentheses, then "@" and the period, then bracketed member
		// labels, then bracketed source captions.
		StringBuilder sb = new StringBuilder();

		String label = this.getLabel();
		// Falls back to the extend concept's standard label when no label of its own is set.
		if (StringUtils.isEmpty(label) && this.getExtendConcept() != null) {
			label = this.getExtendConcept().getStandardLabel();

		}
		boolean motherCompany = false;
		if (this.axisValues != null) {
			// An occRef equal to "母公司" is appended before the label. Any other axis value, even
			// one with an empty occRef, sets the flag that opens the parenthesised group below.
			for (AxisValue x : this.axisValues) {
				if ("母公司".equals(x.occRef)) {
					sb.append(x.occRef);
				} else {
					motherCompany = true;
				}
			}
		}
		sb.append(label);
		if (motherCompany == true) {
			// index marks where "(" goes. Non-empty occRefs other than "母公司" are appended after
			// it.
			int index = sb.length();
			sb.append("(");

			if (this.axisValues != null) {
				for (AxisValue x : this.axisValues) {
					if (!StringUtils.isEmpty(x.occRef)
							&& !"母公司".equals(x.occRef)) {
						sb.append(x.occRef);
					}
				}
			}

			// If nothing followed the "(", the builder is cut back to index, which removes the
			// lone bracket. For example, label "Sales" with occRef "A" gives "Sales(A)", while an
			// axis with only an empty occRef leaves "Sales".
			if (sb.length() > index + 1) {
				sb.append(")");
			} else {
				sb.setLength(index);
			}
		}

		if (!StringUtils.isEmpty(this.getPeriodRef())) {
			// A periodRef starting with "$" names another mapping by the tag after the "$", and
			// that mapping's caption is used. A self-reference is skipped, so toString does not
			// recurse into itself.
			if (!this.getPeriodRef().startsWith("$")) {
				sb.append("@").append(this.getPeriodRef());
			} else {
				String tag = this.getPeriodRef().substring(1);
				IMapInfo temp = this.getOwnerDocument().getMapping(tag);
				if (temp != null && temp != this) {
					String v = temp.toString();
					sb.append("@").append(v);
				}
			}
		}

		if (this.axisValues != null && this.axisValues.size() > 0) {
			for (AxisValue v : this.axisValues) {
				if (v != null && !StringUtils.isEmpty(v.member)) {
					String des = null;

					// Each member is shown by its taxonomy standard label with the "[member]"
					// marker removed. The raw member name is used when there is no taxonomy, no
					// concept or no label.
					TaxonomySet dts = this.getOwnerDocument().getTaxonomySet();
					if (dts != null) {
						XbrlConcept m = dts.getConcept(v.member);
						if (m != null) {
							des = XbrlHelper.getStandardLabel(dts, m);
							if (des != null && des.contains("[member]")) {
								des = StringUtils.replace(des, "[member]", "")
										.trim();
							}
						}
					}
					if (StringUtils.isEmpty(des)) {
						des = v.member;
					}
					// A member whose label is "母公司" goes to the front of the caption instead of
					// being bracketed at the end.
					if ("母公司".equals(des)) {
						sb.insert(0, "母公司");
					} else
						sb.append("[").append(des).append("]");
				}
			}
		}

		if (this.axisValues != null && this.axisValues.size() > 0) {
			for (AxisValue v : this.axisValues) {
				if (v != null && !StringUtils.isEmpty(v.source)) {
					// A source that names a known mapping is shown by that mapping's caption.
					// Otherwise the raw source text is used.
					String source = v.source;
					IMapInfo temp = this.getOwnerDocument()
							.getMapping(v.source);
					if (temp != null) {
						source = temp.toString();
					}

					sb.append("[").append(source).append("]");
				}
			}
		}
		return sb.toString();
	}

	public String getMulRef() {
		return mulRef;
	}

	public void setRules(String val) {
		this.rules = val;
	}

	public String getRules() {
		return this.rules;
	}

	private String rules;
	private String mulRef;
	/**
	 * Stays null until the first non-empty value is added. addAxisValue keeps entries unique by
	 * equals.
	 */
	private List<AxisValue> axisValues;

	public void setMulRef(String mulRef) {
		this.mulRef = mulRef;
	}

	public void addAxisValue(AxisValue value) {
		// Null values and values that report IsEmpty are ignored. The list is created lazily, and
		// a value already contained, by equals, is not added again.
		if (value == null || value.IsEmpty())
			return;
		if (axisValues == null) {
			axisValues = new ArrayList<AxisValue>();
		}
		if (axisValues.contains(value) == false)
			this.axisValues.add(value);
	}

	@JsonIgnore
	public boolean isDefaultContext() {
		// True only when no periodRef is set and there are no axis values. A null list and an
		// empty list count the same.
		if (StringUtils.isEmpty(periodRef)
				&& (this.axisValues == null || this.axisValues.size() == 0)) {
			return true;
		} else {
			return false;
		}
	}

	@JSONField(name = "axis")
	@JsonProperty("axis")
	public List<AxisValue> getAxisValues() {
		// Returns the live list, which may be null. Both fastjson and Jackson serialize it under
		// the key "axis".
		return axisValues;
	}

	private String unitRef;
	private String scaleUnitRef;
	private String periodRef;
	private String entityRef;
	/**
	 * Defaults to true. writeContent emits emptyDecision only when it is false.
	 */
	private boolean emptyDecision = true;

	/**
	 * 币种引用(映射元素输出时用)
	 * 
	 * @return
	 */
	public String getUnitRef() {
		return unitRef;
	}

	/**
	 * 设置币种引用
	 * 
	 * @param value
	 */
	public void setUnitRef(String value) {
		this.unitRef = value;

	}

	/**
	 * 比例因子单元引用(映射元素输出时用)
	 * 
	 * @return
	 */
	public String getScaleUnitRef() {
		return scaleUnitRef;
	}

	public void setScaleUnitRef(String value) {
		this.scaleUnitRef = value;

		// The value is also mirrored into the unhandled-attribute map under scaleUnitRef, so it is
		// held both as a field and as a map entry.
		this.setUnhandlerAttribute("scaleUnitRef", this.scaleUnitRef);
	}

	/**
	 * 期间参照(映射元素输出时用)
	 * 
	 * @return
	 */
	@IgnoreKey("neeq")
	public String getPeriodRef() {
		return periodRef;
	}

	/**
	 * 设置期间
	 * 
	 * @param value
	 */
	public void setPeriodRef(String value) {
		this.periodRef = value;
	}

	/**
	 * 主体参照(映射元素输出时用)
	 * 
	 * @return
	 */
	public String getEntityRef() {
		return entityRef;
	}

	/**
	 * 设置主体参照
	 * 
	 * @param value
	 */
	public void setEntityRef(String value) {
		this.entityRef = value;
	}

	/**
	 * 写出XML起始元素
	 */
	protected void writeStartElement(XMLStreamWriter writer)
			throws XMLStreamException {
		// Emits an element named item, prefix m, in the mapping namespace. It is protected, so the
		// element name is chosen in this one place for writeContent.
		writer.writeStartElement("m", "item", "http://mapping.word.org/2012/mapping");
	}

	/**
	 * 有空值时不忽略标识
	 * 
	 * @return
	 */
	@DefaultBoolean(true)
	public final boolean getEmptyDecision() {
		return emptyDecision;
	}

	/**
	 * 有空值时不忽略标识
	 * 
	 * @param value
	 */
	public final void setEmptyDecision(boolean value) {
		this.emptyDecision = value;
	}

	/**
	 * 写内容
	 * 
	 * @param writer
	 */
	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx)
			throws XMLStreamException {
		// The context is handed this item before anything is written.
		ctx.WriteMe(this);

		// Writes in a fixed order: start element, name, unhandled attributes, mapped attributes,
		// then child elements, then the end element. StAX only accepts attributes before the first
		// child is written, so every attribute must come before the rule, axis and child writes
		// below.
		writeStartElement(writer);
		writeAttribute(writer, "xlName", this.name);

		// Written right after xlName, so everything parseXml passed to loadAttribute, and every
		// setting kept only in the map, is saved with the item.
		writeUnhandleredAttributes(writer);

		/********************************** 映射属性 *********************************************/
		writeAttribute(writer, "concept", this.getConcept());

		// 扩展的XBRL映射元素无需输出标签
		String lbl = this.getLabel();

		// The label is written only for items without an extend concept and only when non-empty.
		if (this.getExtendConcept() == null) {
			if (!StringUtils.isEmpty(lbl)) {
				writeAttribute(writer, "label", lbl);
			}
		}
		writeAttribute(writer, "defaultValue", this.defaultValue);
		writeAttribute(writer, "isSetDefaultValue", this.setDefaultExpr);
		writeAttribute(writer, "isGetDefaultValue", this.getDefaultExpr);

		writeAttribute(writer, "periodRef", this.getPeriodRef());
		writeAttribute(writer, "mulRef", this.getMulRef());

		writeAttribute(writer, "unitRef", this.getUnitRef());

		writeAttribute(writer, "selectOptions", this.getSelectOptions());

		writeAttribute(writer, "scaleUnitRef", this.scaleUnitRef);

		if (this.getCellAddress() != null) {
			writeAttribute(writer, "addr", this.getCellAddress());
		}

		// The default is true, so only a false value is saved. parseXml turns "false" back into
		// false.
		if (!this.getEmptyDecision()) {
			writeAttribute(writer, "emptyDecision", "false");
		}

		if (!StringUtils.isEmpty(this.getRules())) {
			writeAttribute(writer, "rules", this.getRules());
		}

		if (helpText != null) {
			writeAttribute(writer, "helpText", helpText);
		}

		if (this.getControlType() != ControlType.Default) {
			writeAttribute(writer, "controlType", this.getControlType()
					.toString());
		}
		if (this.getCellType() != ItemCellType.Default) {
			writeAttribute(writer, "cellType", this.getCellType().toString());
		}

		// BigDecimal.equals is scale-sensitive, so a scale held as 1.00 does not equal ONE and is
		// written out as "1.00".
		if (!BigDecimal.ONE.equals(this.getBaseScale())) {
			writeAttribute(writer, "baseScale", this.getBaseScale()
					.toPlainString());
		}

		String sw = this.getStopWordsAsString();
		if (!StringUtils.isEmpty(sw)) {
			writeAttribute(writer, "stopWords", sw);
		}

		if (this.binding) {
			writeAttribute(writer, "binding", "true");
		}

		if (!StringUtils.isEmpty(this.applicableCtrl)) {
			writeAttribute(writer, "applicableCtrl", this.applicableCtrl);
		}

		// Auto is never written. If the XBRL concept is resolved, Nothing is skipped for
		// non-numeric concepts and written for numeric ones. With no resolved concept, every style
		// except Auto is written, Nothing included.
		if (this.getFormatStyle() != FormatStyle.Auto) {
			if (this.getXbrlConcept() != null) {
				if (this.getFormatStyle() != FormatStyle.Nothing
						|| this.getXbrlConcept().isNonNumeric() == false) {
					writeAttribute(writer, "formatStyle", this.getFormatStyle()
							.toString());
				}
			} else {
				writeAttribute(writer, "formatStyle", this.getFormatStyle()
						.toString());
			}
		}

		if (!StringUtils.isEmpty(this.parentConcept)) {
			writeAttribute(writer, "tupleRef", parentConcept);
		}

		// Written as the decimal form of the whole bit set. parseXml accepts either that number or
		// an enum constant name.
		if (this.cellConvertType != 0) {
			writeAttribute(writer, "cellConvertType",
					Integer.toString(this.cellConvertType));
		}

		if (!StringUtils.isEmpty(this.getPrefix())) {
			writeAttribute(writer, "prefix", this.getPrefix());
		}

		if (!StringUtils.isEmpty(this.getSuffix())) {
			writeAttribute(writer, "suffix", this.getSuffix());
		}

		if (!StringUtils.isEmpty(this.getValue())) {
			writeAttribute(writer, "value", this.getValue());
		}

		if (!StringUtils.isEmpty(this.getApplicableIndicator())) {
			writeAttribute(writer, "appId", this.getApplicableIndicator());
		}

		if (this.getFixedType() != FixedDataType.None) {
			writeAttribute(writer, "fixedType", this.getFixedType().toString());
		}

		if (this.fixedColumnWidth) {
			writeAttribute(writer, "fixedColumnWidth", "true");
		}

		if (!StringUtils.isEmpty(this.getRowGroupKey())) {
			writeAttribute(writer, "rowGroupKey", this.getRowGroupKey());
		}

		if (!StringUtils.isEmpty(this.getRowGroupTuple())) {
			writeAttribute(writer, "rowGroupTuple", this.getRowGroupTuple());
		}

		if (!StringUtils.isEmpty(this.getColGroupTuple())) {
			writeAttribute(writer, "colGroupTuple", this.getColGroupTuple());
		}

		if (!StringUtils.isEmpty(this.getColGroupKey())) {
			writeAttribute(writer, "colGroupKey", this.getColGroupKey());
		}

		// Group types are saved as their numeric value(). parseXml reads them back with
		// Int32.parse and GroupRowType.valueOf.
		if (this.getGroupRowType() != GroupRowType.None) {
			writeAttribute(writer, "groupRowType",
					Integer.toString(this.getGroupRowType().value()));
		}

		if (this.getGroupColType() != GroupRowType.None) {
			writeAttribute(writer, "groupColType",
					Integer.toString(this.getGroupColType().value()));
		}
		/********************************** //映射属性 *********************************************/

		/********************************** 交互 *********************************************/
		if (!StringUtils.isEmpty(this.getKeyCode())) {
			writeAttribute(writer, "keyCode", this.getKeyCode());
		}

		if (this.getKeyAction() != KeyActionType.None) {
			writeAttribute(writer, "keyAction",
					Integer.toString(this.getKeyAction().value()));
		}

		if (!StringUtils.isEmpty(this.getKeyActionTitle())) {
			writeAttribute(writer, "keyActionTitle", this.getKeyActionTitle());
		}

		if (!StringUtils.isEmpty(this.getOtherKeyActionsRaw())) {
			writeAttribute(writer, "otherKeyActions",
					this.getOtherKeyActionsRaw());
		}

		if (this.getIsCaption()) {
			writeAttribute(writer, "isCaption", "true");
		}

		if (this.isSerialConcept()) {
			writeAttribute(writer, "isSerialConcept", "true");
		}

		if (this.getSerialDirection() != ExtendDirection.None) {
			writeAttribute(writer, "serialDirection",
					Integer.toString(this.getSerialDirection().value()));
		}
		/********************************** //交互 *********************************************/

		if (!this.syncFlag) {
			// syncFlag defaults to true, so only false is stored.
			writeAttribute(writer, "sync", "false");
		}

		if (this.checkOption != CheckLevel.Warning) {
			// Warning is the default and is omitted. setCheckOption also maps null to Warning.
			writeAttribute(writer, "checkOption", this.checkOption.toString());
		}

		if (this.ignorePeriod) {
			writeAttribute(writer, "ignorePeriod", "true");
		}

		if (this.primaryFlag) {
			writeAttribute(writer, "isPrimary", "true");
		}

		if (!StringUtils.isEmpty(this.getPieData())) {
			writeAttribute(writer, "pieData", this.getPieData());
		}

		if (!StringUtils.isEmpty(this.getDefaultHtmlScale())) {
			writeAttribute(writer, "defaultHtmlScale",
					this.getDefaultHtmlScale());
		}

		// Tri-state value: null and None write nothing, and True or False write "true" or "false".
		// parseXml maps any non-empty text other than "true" to False.
		if (this.degradeCheckValue != null
				&& this.degradeCheckValue != BooleanEnum.None) {
			writeAttribute(writer, "degradeCheck",
					this.degradeCheckValue == BooleanEnum.True ? "true"
							: "false");
		}

		if (!StringUtils.isEmpty(this.cRanges)) {
			writeAttribute(writer, "cRanges", this.cRanges);
		}

		if (this.getTaggingAction() != TaggingModeAction.Inherited) {
			writeAttribute(writer, "tagAction",
					Integer.toString(this.getTaggingAction().value()));
		}

		if (this.getSplitType() != SplitWidthType.None) {
			MapInfo.writeAttribute(writer, "splitWidth",
					Integer.toString(this.getSplitType().getValue()));
		}

		if (this.simpleRules != null) {
			for (SimpleRule rule : this.simpleRules) {
				// Only rules that constrain something are saved: minOccurs above zero, a data type
				// other than Any, or a non-zero special check. A rule with none of these is
				// dropped from the output.
				if (rule.getMinOccurs() > 0
						|| rule.getDataType() != ContentDataType.Any
						|| rule.getSpecialCheck() != 0) {
					rule.writeContent(writer);
				}
			}
		}

		if (this.getComplexRules() != null
				&& this.getComplexRules().length > 0) {
			for (ComplexRule rule : this.getComplexRules()) {
				rule.writeContent(writer);
			}
		}

		// The extend concept, axis values and child mappings follow the rules as nested elements.
		if (this.getExtendConcept() != null) {
			this.getExtendConcept().writeContent(writer);
		}

		{
			if (this.axisValues != null) {
				for (AxisValue v : this.axisValues) {
					v.writeContent(writer);
				}
			}

			if (this.children != null) {
				for (IMapInfo x : this.children) {
					// Skips the item itself if it appears in its own children, so writing does not
					// recurse without end.
					if (x == this) {
						continue;
					}
					x.writeContent(writer, ctx);
				}
			}
		}
		writer.writeEndElement();
	}

	/**
	 * 读取属性
	 */
	protected void loadAttribute(Node attr) throws DataModelException {
		// Only XdmAttribute nodes reach the unhandled map. Any other node type passed in is
		// ignored.
		if (attr instanceof XdmAttribute) {
			super.addUnhandledAttribute((XdmAttribute) attr);
		}
	}

	@Override
	public String getHelpId() {
		// Items provide no help id. Help comes from helpText.
		return null;
	}

	/**
	 * 解析XML节点
	 */
	@Override
	void parseXml(XdmNode parent) throws DataModelException {
		for (Node attr : parent.getAttributes()) {
			// Local names are interned, so the == comparisons with string literals below match by
			// identity. Java interns string literals. The first branch whose name matches handles
			// the attribute.
			String v, localName = attr.getLocalName().intern();
			v = attr.getStringValue();
			if (localName == "xlName") {
				this.name = v;
			} else if (localName == "ccId") {
				this.contentControlId = v;
			} else if (localName == "concept") {
				this.concept = v;
			} else if (localName == "addr") {
				// The cell address goes through the setter. Most other attributes are assigned
				// straight to fields, which skips setter side effects such as the scaleUnitRef map
				// mirror.
				this.setCellAddress(v);
			} else if (localName == "periodRef") {
				this.periodRef = v;
			} else if (localName == "mulRef") {
				this.mulRef = v;
			} else if (localName == "unitRef") {
				this.unitRef = v;
			} else if (localName == "rules") {
				this.rules = v;
			} else if (localName == "options") {
				this.selectOptions = v;
			} else if (localName == "cellType") {
				this.setCellType(v);
			} else if (localName == "controlType") {
				this.setControlType(v);
			} else if (localName == "stopWords") {
				this.setStopWords(v);
			} else if (localName == "baseScale") {
				// Only the text is stored here. getBaseScale parses it lazily on first read.
				this.baseScaleText = v;
			} else if (localName == "selectOptions") {
				this.selectOptions = v;
			} else if (localName == "controlType") {
				;
			} else if (localName == "cellType") {
				this.cellType = StringUtils.isEmpty(v) ? ItemCellType.Default
						: ItemCellType.valueOf(v);
			} else if (localName == "applicableCtrl"
					|| localName == "confirmHiddenType"
					|| localName == "globalControl"
					|| localName == "fastSwitch") {
				// ;
			} else if (localName == "formatStyle") {
				try {
					// An unknown style name is logged, and formatStyle keeps its previous value.
					this.formatStyle = Enum.valueOf(FormatStyle.class, v);
				} catch (Exception e) {
					LoggingService.Error(e);
				}
			}

			else if (localName == "tupleRef") {
				parentConcept = v;
			} else if (localName == "cellConvertType") {
				// The attribute is tried first as an integer bit set, so "3" becomes 3. Otherwise
				// it is tried as a CellConvertType constant name and replaced by that constant's
				// value. If both fail, the text and stack trace are printed and the field is left
				// unchanged.
				int temp = 0;
				boolean parseInt = false;
				try {
					temp = Integer.parseInt(v);
					parseInt = true;
				} catch (NumberFormatException ex) {
				}
				if (parseInt) {
					cellConvertType = temp;
				} else {

					try {
						cellConvertType = CellConvertType.valueOf(v).getValue();
					} catch (Exception e) {
						System.out.println(v);
						e.printStackTrace();
					}
				}
			}

			else if (localName == "dispRuleId") {
				;
			} else if (localName == "emptyDecision") {
				// Only the exact text "false" changes the flag. Any other value leaves the default
				// of true.
				if ("false".equals(v)) {
					this.setEmptyDecision(false);
				}

			} else if (localName == "checkboxConfirmed") {
				;// 废弃
			} else if (localName == "fixedColumnWidth") {
				this.fixedColumnWidth = "true".equals(v);
			} else if (localName == "suffix") {
				this.suffix = v;
			} else if (localName == "prefix") {
				this.prefix = v;
			} else if (localName == "value") {
				this.value = v;
			} else if (localName == "controledRegions") {
				;
			} else if (localName == "binding") {
				this.binding = XmlBoolean.valueOf(v);
			} else if (localName == "appId") {
				this.applicableIndicator = v;
			} else if (localName == "fixedType") {
				try {
					this.fixedType = Enum.valueOf(FixedDataType.class, v);
				} catch (Exception e) {
					// An unknown fixed type name is logged, and fixedType keeps its previous
					// value, which getFixedType reports as None when null.
					LoggingService
							.Error("Error fixedType:"
									+ v);
				}
			}

			else if (localName == "rowGroupKey") {
				this.setRowGroupKey(v);
			} else if (localName == "colGroupKey") {
				this.setColGroupKey(v);
			} else if (localName == "rowGroupTuple") {
				this.setRowGroupTuple(v);
			} else if (localName == "colGroupTuple") {
				this.setColGroupTuple(v);
			} else if (localName == "groupRowType") {
				try {
					// The number is mapped to GroupRowType. Any failure is logged with this item's
					// toString caption so the bad item can be found.
					this.groupRowType = GroupRowType
							.valueOf(Int32.parse(v, 0));
				} catch (Exception e) {
					LoggingService.Error("错误的行类型："
							+ v + " @" + this.toString());
				}
			} else if (localName == "groupColType") {
				try {
					this.groupColumnType = GroupRowType.valueOf(Int32.parse(v,
							0));
				} catch (Exception e) {
					LoggingService.Error("错误的列类型："
							+ v + " @" + this.toString());
				}
			}

			// 交互
			else if (localName == "keyCode") {
				this.setKeyCode(v);
			} else if (localName == "isCaption") {
				this.setIsCaption(XmlBoolean.valueOf(v));
			} else if (localName == "keyAction") {
				try {
					// The key action is stored as a number and mapped back with
					// KeyActionType.valueOf. A failure is logged and the previous action kept.
					this.setKeyAction(KeyActionType.valueOf(Int32.parse(v, 0)));
				} catch (Exception e) {
					LoggingService.Error(e);
				}
			}

			else if (localName == "keyActionTitle") {
				this.setKeyActionTitle(v);
			} else if (localName == "otherKeyActions") {
				this.setOtherKeyActionsRaw(v);
			}

			else if (localName == "defaultValue") {
				this.defaultValue = v;
			} else if (localName == "isGetDefaultValue") {
				this.getDefaultExpr = v;
			} else if (localName == "isSerialConcept") {
				this.serialConceptFlag = XmlBoolean.valueOf(v);
			} else if (localName == "serialDirection") {
				this.serialDirection = ExtendDirection.parse(v);
			} else if (localName == "sync") {
				this.syncFlag = XmlBoolean.valueOf(v);
			} else if (localName == "checkOption") {
				this.checkOption = CheckLevel.tryParse(v);
			} else if (localName == "ignorePeriod") {
				this.ignorePeriod = "true".equals(v);
			} else if (localName == "appSync") {
				this.appSyncFlag = XmlBoolean.valueOf(v);
			} else if (localName == "pieData") {
				this.setPieData(v);
			} else if (localName == "helpText") {
				this.helpText = v;
			} else if (localName == "isPrimary") {
				primaryFlag = XmlBoolean.valueOf(v);
			} else if (localName == "label") {
				this.label = v;
			}

			else if (localName == "cellSign") {
				this.cellSign = v;
			} else if (localName == "pictureSign") {
				this.pictureSign = v;
			} else if (localName == "scaleUnitRef") {
				this.scaleUnitRef = v;
			} else if (localName == "degradeCheck") {
				String s = v;
				if (!StringUtils.isEmpty(s)) {
					// Empty text leaves the value unchanged. "true" becomes True and any other
					// text becomes False.
					this.degradeCheckValue = ("true".equals(s) ? BooleanEnum.True
							: BooleanEnum.False);
				}
			} else if (localName == "cRanges") {
				this.cRanges = v;
			} else if (localName == "tagAction") {
				try {
					// Any Throwable while parsing resets the action to Inherited and logs the raw
					// text together with the item name.
					this.setTaggingAction(TaggingModeAction.parse(v));
				} catch (Throwable e) {
					this.setTaggingAction(TaggingModeAction.Inherited);
					logger2.error("load tagAction:" + v + "@"
							+ this.getName(), e);
				}
			} else if (localName == "emptyDecision") {
				if (!StringUtils.isEmpty(v)) {
					this.emptyDecision = XmlBoolean.valueOf(v);
				}
			} else if (localName == "splitWidth") {
				try {
					// Empty text is skipped. A failure is logged, and the field keeps its previous
					// value.
					if (v != null && v.length() > 0) {
						this.splitWidthType = SplitWidthType.forValue(Int32
								.parse(v, 0));
					}
				} catch (Exception e) {
					logger2.error("splitWidth " + v);
				}
			}
			// 未处理的类型
			else {
				// Attributes with no branch above are kept in the unhandled map, so writeContent
				// saves them again.
				this.loadAttribute(attr);
			}
		}

		// Only element children are handled. Text, comment and other node kinds are skipped.
		for (XdmNode node = parent.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == 2) {
				String localName = node.getLocalName().intern();
				if (localName == "axisValue") {
					AxisValue v = new AxisValue();
					v.readAttributes(node);
					// Goes through addAxisValue, so empty axes and duplicates are dropped.
					this.addAxisValue(v);
				} else if (localName == "simpleRule") {
					SimpleRule r = new SimpleRule();
					r.readAttributes((XdmElement) node);
					// addSimpleRule ignores a rule that ArrayUtil.indexOf already finds in the
					// array.
					this.addSimpleRule(r);

				} else if (localName == "complexRule") {
					ComplexRule r = new ComplexRule();
					r.parseXml((XdmElement) node);

					// A ScaleRef radius on any complex rule switches a document-wide flag on the
					// owner. The flag is never switched off here.
					if (r.getRadiusType() == RadiusType.ScaleRef) {
						if (this.getOwnerDocument() != null) {
							this.getOwnerDocument().setScaleRefRadiusType(true);
						}
					}
					// The field may be null or the shared EMPTY_ARRAY. Null gets a new one-element
					// array, while ArrayUtil.append builds a new array from EMPTY_ARRAY, so the
					// shared instance is not changed.
					if (this.complexRules == null) {
						this.complexRules = new ComplexRule[] { r };
					} else {
						complexRules = (ComplexRule[]) ArrayUtil.append(
								complexRules, r, ComplexRule.class);
					}
				} else if (localName == "extendConcept") {
					ExtendConcept r = new ExtendConcept();
					r.loadAttributes((XdmElement) node);
					this.setExtendConcept(r);
				} else {
					// Any other element is passed to the owner document's factory. A null result
					// means no mapping was built, and the element is skipped.
					MapInfo mapping = this.getOwnerDocument().createMapInfo(
							(XdmNode) (XdmElement) node);
					if (mapping != null) {
						this.appendChild(mapping);
					}
				}
			}
		}

		// This runs after all attributes and children, so an extend concept clears the concept
		// attribute and every complex rule read above, whatever their order in the XML.
		if (this.getExtendConcept() != null) {
			this.setConcept(null);
			this.complexRules = null;
		}

	}

	/**
	 * 获取固定数据类型
	 * 
	 * @return
	 */
	public FixedDataType getFixedType() {
		// Null maps to None, so callers and writeContent never see null.
		return this.fixedType == null ? FixedDataType.None : this.fixedType;
	}

	/**
	 * 设置固定数据类型
	 * 
	 * @param value
	 */
	public void setFixedType(FixedDataType value) {
		this.fixedType = value;
	}

	private String value;

	public String getValue() {
		// Never returns null. A null field reads as "", so syncFrom treats null and "" as equal,
		// and writeContent skips both.
		return value != null ? value : "";
	}

	/**
	 * 添加跟踪函数
	 * 
	 * @param functionName
	 */
	public void addTraceFunction(String functionName) {
	}

	private FixedDataType fixedType;
	private ItemCellType cellType = ItemCellType.Default;
	private ControlType controlType = ControlType.Default;
	private String selectOptions;

	public ItemCellType getCellType() {
		return this.cellType;
	}

	public void setCellType(String value) {
		// The parsing rules of tryParse decide the value for unknown text. The enum overload below
		// stores its argument directly.
		this.cellType = ItemCellType.tryParse(value);
	}

	public void setCellType(ItemCellType value) {
		this.cellType = value;
	}

	public ControlType getControlType() {
		// Null maps to Default, so the comparisons in writeContent and syncFrom never meet null.
		return this.controlType == null ? ControlType.Default
				: this.controlType;
	}

	public void setControlType(String value) {
		this.controlType = ControlType.tryParse(value);
	}

	public void setControlType(ControlType value) {
		this.controlType = value;
	}

	@Override
	public String getSelectOptions() {
		return this.selectOptions;
	}

	@Override
	public void setSelectOptions(String value) {
		this.selectOptions = value;
	}

	/**
	 * 基准比例
	 */
	private String baseScaleText;
	/**
	 * Cache of baseScaleText, filled by getBaseScale or setBaseScale. A null value means it has
	 * not been computed yet.
	 */
	private BigDecimal baseScale;
	/**
	 * Scale constants used by isPercentItem and showNegatedValue. -1 and -0.01 mark values shown
	 * negated.
	 */
	public static final BigDecimal Negated = BigDecimalConstants.valueOf("-1");
	public static final BigDecimal Percent = BigDecimalConstants
			.valueOf("0.01");
	public static final BigDecimal Hundred = BigDecimalConstants.valueOf("100");
	public static final BigDecimal NegatedPercent = BigDecimalConstants
			.valueOf("-0.01");
	public static final BigDecimal TWO = BigDecimalConstants.valueOf("2");

	public boolean hasBaseScale() {
		// True whenever text is stored, even the text "1" read from XML or text that fails to
		// parse. setBaseScale never stores text for a value equal to one.
		if (this.baseScaleText != null)
			return true;
		return false;
	}

	public void setBaseScale(BigDecimal v) {
		this.baseScale = v;
		// compareTo ignores scale, so both 1 and 1.00 count as one. For example,
		// setBaseScale(1.00) leaves baseScaleText null and hasBaseScale false.
		if (v != null && v.compareTo(BigDecimal.ONE) != 0) {
			this.baseScaleText = v.toPlainString();
		} else {
			this.baseScaleText = null;
		}
	}

	/**
	 * 百分比项
	 * 
	 * @return
	 */
	public final boolean isPercentItem() {
		// Compares with compareTo, so 0.010 matches Percent as well. getBaseScale never returns
		// null, so both comparisons always have a value.
		if (MapItemType.Percent.compareTo(this.getBaseScale()) == 0
				|| MapItemType.NegatedPercent
						.compareTo(this.getBaseScale()) == 0) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean showNegatedValue() {
		BigDecimal v = this.getBaseScale();
		// True for a scale numerically equal to -1 or -0.01, which are the negated whole and
		// negated percent scales.
		if (v != null) {
			if (v.compareTo(MapItemType.Negated) == 0
					|| v.compareTo(MapItemType.NegatedPercent) == 0) {
				return true;
			}
		}
		return false;
	}

	@DefaultInteger(1)
	public BigDecimal getBaseScale() {
		// Computed once while the cache is null: empty text gives ONE, valid text is parsed, and
		// unparseable text gives ONE and logs the error. The result is then reused until
		// setBaseScale replaces it.
		if (this.baseScale == null) {
			if (StringUtils.isEmpty(this.baseScaleText)) {
				this.baseScale = BigDecimal.ONE;
			} else {
				try {
					this.baseScale = BigDecimalConstants.valueOf(baseScaleText);
				} catch (Throwable r) {
					this.baseScale = BigDecimal.ONE;
					System.err.println("baseScale error: " + baseScaleText);
					LogWatch.error(r);
				}
			}
		}
		return this.baseScale;
	}

	/**
	 * Nothing is the default. getFormatStyle also maps a null field to Nothing.
	 */
	private FormatStyle formatStyle = FormatStyle.Nothing;

	@JsonIgnore
	public FormatStyle getFormatStyle() {
		return this.formatStyle == null ? FormatStyle.Nothing : this.formatStyle;
	}

	@JSONField(name = "fmt")
	public String getHtmlFormatStyle() {
		// Produces short codes for three styles: "," for Comma, "c2" for Comma2Decimals and "%c"
		// for PercentChange. Every other style gives null. Serialized as "fmt".
		FormatStyle fs = this.getFormatStyle();
		switch (fs) {
		case Comma: {
			return ",";
		}
		case Comma2Decimals: {
			return "c2";
		}
		case PercentChange: {
			return "%c";
		}
		}
		return null;
	}

	public void setFormatStyle(FormatStyle value) {
		this.formatStyle = value;
	}

	private SimpleRule[] simpleRules;

	@Deprecated
	public SimpleRule getSimpleRule() {
		// Returns the first rule, or null when the array is null or empty.
		return this.simpleRules == null ? null
				: (simpleRules.length == 0) ? null : simpleRules[0];
	}

	/**
	 * 是否有简单规则
	 * 
	 * @return
	 */
	public boolean hasSimpleRules() {
		if (this.simpleRules != null && this.simpleRules.length > 0) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public SimpleRule[] getSimpleRules() {
		return simpleRules;
	}

	public void setSimpleRules(SimpleRule[] v) {
		simpleRules = v;
	}

	@JsonIgnore
	public boolean isOptional() {
		// False as soon as any rule requires at least one occurrence. A null or empty array means
		// optional.
		if (this.simpleRules != null) {
			for (SimpleRule r : simpleRules) {
				if (r.getMinOccurs() > 0)
					return false;
			}
			return true;
		}
		return true;
	}

	SimpleRule[] cloneSimpleRules() {
		// Clones each rule, so the copy can be edited without touching this item's rules. Null
		// stays null.
		if (this.simpleRules == null)
			return null;
		SimpleRule[] list = new SimpleRule[this.simpleRules.length];
		for (int i = 0; i < this.simpleRules.length; i++) {
			list[i] = this.simpleRules[i].clone();
		}
		return list;
	}

	/**
	 * 设置简单规则
	 * 
	 * @param value
	 */
	public void setSimpleRule(SimpleRule value) {
		// Replaces every existing rule with this single one. Null removes them all.
		if (value == null) {
			this.simpleRules = null;
		} else {
			this.simpleRules = new SimpleRule[] { value };
		}
	}

	/**
	 * 追加简单规则
	 * 
	 * @param value
	 */
	public void addSimpleRule(SimpleRule value) {
		// Null is ignored, and a rule already present per ArrayUtil.indexOf is not added twice.
		// The array is replaced with a new one instead of being changed in place.
		if (value == null)
			return;
		if (this.simpleRules == null) {
			this.simpleRules = new SimpleRule[] { value };
		} else {
			if (-1 != ArrayUtil.indexOf(simpleRules, value))
				return;
			simpleRules = (SimpleRule[]) ArrayUtil.append(simpleRules, value,
					SimpleRule.class);
		}

	}

	/**
	 * Starts as the shared empty array and becomes null only through setComplexRules(null). The
	 * getter maps null to EMPTY_ARRAY, so its callers never get null.
	 */
	private ComplexRule[] complexRules = ComplexRule.EMPTY_ARRAY;

	@IgnoreKey("neeq")
	public ComplexRule[] getComplexRules() {
		return (complexRules == null ? ComplexRule.EMPTY_ARRAY : complexRules);
	}

	public void setComplexRules(ComplexRule[] value) {
		// Each rule in the new array gets this item as its parent. The array itself is stored
		// without copying.
		if (value != null) {
			complexRules = value;
			for (ComplexRule r : value) {
				r.setParent(this);
			}
		} else {
			complexRules = null;
		}
	}

	@IgnoreKey(value = "bigdata")
	public ComplexRule[] getAutoRules() {
		// Same result as getHtmlComplexRules. The IgnoreKey annotation is the only difference.
		return getHtmlComplexRules();
	}

	@JsonIgnore
	public ComplexRule[] getHtmlComplexRules() {
		// Works in two passes: first it counts the rules that are auto-calculated with an Eq
		// comparator, then it fills an array of exactly that size in order. For example, rules
		// [autoEq, other, autoEq] give a two-element array. With no match it returns null, not an
		// empty array.
		int count = 0;
		for (ComplexRule r : this.getComplexRules()) {
			if (r.isAutoCalc() && r.getComparator() == PrimaryItemCmp.Eq)
				count++;
		}

		if (count > 0) {
			ComplexRule[] r = new ComplexRule[count];

			int idx = -1;
			for (ComplexRule x : this.getComplexRules()) {
				if (x.isAutoCalc() && x.getComparator() == PrimaryItemCmp.Eq) {
					r[++idx] = x;
				}
			}
			return r;
		}
		return null;
	}

	@Override
	public IMapInfo clone() {
		// Starts from the base class clone, then gives the copy its own axis list and its own
		// complex rule clones, so edits to either do not reach this item.
		MapItemType v = (MapItemType) super.clone();
		if (v != null) {
			if (this.axisValues != null) {
				v.axisValues = new ArrayList<AxisValue>();
				for (AxisValue x : this.axisValues) {
					v.addAxisValue(x.clone());
				}
			}
			if (this.complexRules != null && complexRules.length > 0) {
				// A null or empty rule array is not replaced here, so the copy keeps whatever
				// super.clone gave it.
				v.complexRules = new ComplexRule[complexRules.length];
				for (int i = 0; i < complexRules.length; i++) {
					v.complexRules[i] = complexRules[i].clone();
				}
			}
		}
		return v;
	}

	/**
	 * 适用的控件
	 */
	private String applicableCtrl;

	public List<ControlApplyTo> getApplicableCtrlCaption() {
		// applicableCtrl holds '|'-separated entries of the form "text@tag", or just "tag", which
		// stands for the text "true". For example, "Y@a|b" asks for option "Y" of mapping a and
		// option "true" of mapping b.
		List<ControlApplyTo> list = new ArrayList<ControlApplyTo>();
		if (!StringUtils.isEmpty(this.applicableCtrl)) {
			// The owner's template must be present whenever applicableCtrl is non-empty, because
			// its options are read before any entry is parsed.
			XmtOptions options = this.getOwnerDocument().getTemplate()
					.getOptions();
			String[] presets = StringUtils.split(this.applicableCtrl, '|');
			for (String s : presets) {
				String[] values = StringUtils.split(s, '@');
				String text = (values.length == 1 ? "true" : values[0]);
				String tag = (values.length == 1 ? values[0] : values[1]);
				IMapInfo mapping = this.getOwnerDocument().getMapping(tag);

				if (mapping != null) {

					// The text "null" adds the mapping with no option. Otherwise each option of
					// the target item's select list whose value equals the text is added. An
					// unknown tag, a non-item target or no matching option adds nothing.
					if ("null".equals(text)) {
						list.add(new ControlApplyTo(mapping, null));
					} else if (mapping instanceof MapItemType) {
						XmtSelect select = options
								.getSelectById(((MapItemType) mapping).selectOptions);
						if (select != null) {
							for (XmtOption opt : select.getOptions()) {
								if (StringUtils.equals(opt.getValue(), text)) {
									list.add(new ControlApplyTo(mapping, opt));
								}
							}
						}
					}

				}
			}
		}
		return list;
	}

	/**
	 * 适用的控制
	 * 
	 * @return
	 */
	public String getApplicableCtrl() {
		return applicableCtrl;
	}

	public void setApplicableCtrlCaption(List<ControlApplyTo> list) {
		// A null or empty list clears the field. Otherwise each entry's StringValue is joined with
		// '|', the same separator that getApplicableCtrlCaption splits on.
		if (list == null || list.size() == 0) {
			this.applicableCtrl = null;
		} else {
			StringBuilder text = new StringBuilder();
			for (ControlApplyTo x : list) {
				if (text.length() != 0) {
					text.append("|");
				}
				String v = x.StringValue();
				text.append(v);
			}
			this.applicableCtrl = text.toString();

		}
	}

	/**
	 * 获取前缀
	 * 
	 * @return
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * 设置前缀
	 * 
	 * @param value
	 */
	public void setPrefix(String value) {
		this.prefix = value;
	}

	/**
	 * 获取后缀
	 * 
	 * @return
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * 设置后缀
	 * 
	 * @param value
	 */
	public void setSuffix(String value) {
		this.suffix = value;
	}

	private String prefix;
	private String suffix;

	/**
	 * 包含总则
	 * 
	 * @return
	 */
	public boolean containsGeneralRule() {
		// True if any complex rule reports isGeneral. A null or empty array gives false.
		if (this.complexRules != null && complexRules.length > 0) {
			for (ComplexRule r : this.complexRules) {
				if (r.isGeneral()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNecessary() {
		// True only for a rule that is required (minOccurs above zero) and has no condition.
		// Conditional required rules do not count here, unlike in isOptRequired.
		if (this.simpleRules != null) {
			for (SimpleRule r : this.simpleRules) {
				if ((r.getMinOccurs() > 0)
						&& StringUtils.isEmpty(r.getCondition())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@JsonIgnore
	public boolean isOptRequired() {
		// Any rule with minOccurs above zero counts, with or without a condition.
		if (this.simpleRules != null) {
			for (SimpleRule r : this.simpleRules) {
				if ((r.getMinOccurs() > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	public SimpleRule getRequiredRule(boolean hasCondition) {
		// Returns the first required rule whose condition presence matches hasCondition. With true
		// it wants a non-empty condition, with false an empty one.
		if (this.simpleRules != null) {
			for (SimpleRule r : this.simpleRules) {
				if ((r.getMinOccurs() > 0)) {
					if (hasCondition) {
						if (!StringUtils.isEmpty(r.getCondition()))
							return r;
					} else {
						if (StringUtils.isEmpty(r.getCondition()))
							return r;
					}

				}
			}
		}
		return null;
	}

	public void removeSimpleRule(SimpleRule rule) {
		if (this.simpleRules != null && rule != null) {
			// ArrayUtil.remove returns a new array that is stored back. A null array or null rule
			// does nothing.
			this.simpleRules = (SimpleRule[]) ArrayUtil.remove(simpleRules,
					rule);
		}
	}

	public void setNecessary(boolean value) {
		// Looks for the first unconditional required rule. If value is true and one exists,
		// nothing changes. If value is false, only that first one is removed, and the method
		// returns at once, so the loop does not go on over the replaced array.
		if (this.simpleRules != null) {
			for (SimpleRule r : this.simpleRules) {
				if ((r.getMinOccurs() > 0)
						&& StringUtils.isEmpty(r.getCondition())) {
					if (value) {
						return;
					}
					removeSimpleRule(r);
					return;
				}
			}
		}
		// No unconditional required rule exists at this point. Asking for true adds a fresh rule
		// with minOccurs 1, and false changes nothing. Conditional required rules are never
		// touched.
		if (value) {
			SimpleRule rule = new SimpleRule();
			rule.setMinOccurs(1);
			this.addSimpleRule(rule);
		}
	}

	@Override
	public boolean syncFrom(IMapInfo src, SyncType syncType, boolean removeOld) {
		// The base class syncs first. A source that is not an item then returns false, even if the
		// base class copied something.
		super.syncFrom(src, syncType, removeOld);
		MapItemType v = (src instanceof MapItemType ? (MapItemType) src : null);
		if (v == null)
			return false;

		// Only some copies set isChanged. Tagging action, list types, degrade check, label, check
		// option, split width, caption flag, stop words, binding, cell address and the group and
		// serial fields are copied silently.
		boolean isChanged = false;

		if (syncType.contains(SyncType.Mapping)) {
			this.setTaggingAction(v.getTaggingAction());
			if (StringUtils.equals(this.getConcept(), v.getConcept()) == false) {
				this.setConcept(v.getConcept());
				isChanged = true;
			}
			this.setListTypes(v.getListTypes());
			this.degradeCheckValue = v.degradeCheckValue;
			this.fixedColumnWidth = v.getFixedColumnWidth();
			this.label = v.label;
			this.checkOption = v.checkOption;
			this.splitWidthType = v.splitWidthType;
			this.setIsCaption(v.getIsCaption());

			if (StringUtils.equals(this.getPeriodRef(), v.getPeriodRef()) == false) {
				this.setPeriodRef(v.getPeriodRef());
				isChanged = true;
			}
			if (StringUtils.equals(this.getMulRef(), v.getMulRef()) == false) {
				this.setMulRef(v.getMulRef());
				isChanged = true;
			}

			if (StringUtils.equals(this.getUnitRef(), v.getUnitRef()) == false) {
				this.setUnitRef(v.getUnitRef());
				isChanged = true;
			}

			if (StringUtils.equals(this.getSelectOptions(),
					v.getSelectOptions()) == false) {
				this.setSelectOptions(v.getSelectOptions());
				isChanged = true;
			}

			if (this.getControlType() != v.getControlType()) {
				this.setControlType(v.getControlType());
				isChanged = true;
			}
			if (this.getCellType() != v.getCellType()) {
				this.setCellType(v.getCellType());
				isChanged = true;
			}

			// The base scale is copied only when this item's own syncFlag is true. It is compared
			// with compareTo, so 1 and 1.00 count as equal.
			if (this.syncFlag) {
				if (this.getBaseScale().compareTo(v.getBaseScale()) != 0) {
					this.setBaseScale(v.getBaseScale());
					isChanged = true;
				}
			}

			this.setStopWords(v.getStopWords());
			this.setBinding(v.isBinding());
			if (!StringUtils.equals(applicableCtrl, v.applicableCtrl)) {
				this.applicableCtrl = v.applicableCtrl;
				isChanged = true;
			}

			if (this.getFormatStyle() != v.getFormatStyle()) {
				this.setFormatStyle(v.getFormatStyle());
				isChanged = true;
			}

			if (StringUtils
					.equals(this.getParentConcept(), v.getParentConcept()) == false) {
				this.setParentConcept(v.getParentConcept());
				isChanged = true;
			}

			if (StringUtils.equals(this.getPrefix(), v.getPrefix()) == false) {
				this.setPrefix(v.getPrefix());
				isChanged = true;
			}

			if (this.cellConvertType != v.cellConvertType) {
				this.cellConvertType = v.cellConvertType;
				isChanged = true;
			}

			if (StringUtils.equals(this.getSuffix(), v.getSuffix()) == false) {
				this.setSuffix(v.getSuffix());
				isChanged = true;
			}

			if (StringUtils.equals(this.getValue(), v.getValue()) == false) {
				this.value = v.getValue();
				isChanged = true;
			}

			if (StringUtils
					.equals(this.getApplicableIndicator(),
							v.getApplicableIndicator()) == false) {
				this.applicableIndicator = v.getApplicableIndicator();
				isChanged = true;
			}

			if (this.getFixedType() != v.getFixedType()) {
				this.setFixedType(v.getFixedType());
				isChanged = true;
			}

			// Axis values are replaced by clones of the source's when isEqualAxis finds a
			// difference. isEqualAxis may first turn empty lists on either side into null.
			if (this.isEqualAxis(v) == false) {
				isChanged = true;
				this.axisValues = null;
				if (v.axisValues != null) {
					for (AxisValue x : v.axisValues) {
						this.addAxisValue(x.clone());
					}
				}
			}

			// Simple rules are cleared, then replaced by deep copies of the source's rules if it
			// has any.
			if (this.simpleRulesEqual(v) == false) {
				isChanged = true;
				this.setSimpleRule(null);
				if (v.hasSimpleRules()) {
					this.simpleRules = v.cloneSimpleRules();
				}
			}

			this.setCellAddress(v.getCellAddress());

			// 行列设置
			this.groupColumnType = v.groupColumnType;
			// 行组
			this.rowGroupTuple = v.rowGroupTuple;
			// 列组
			this.colGroupTuple = v.colGroupTuple;
			// 行组
			this.rowGroupKey = v.rowGroupKey;
			// 列组
			this.colGroupKey = v.colGroupKey;

			// 序数
			this.serialConceptFlag = v.serialConceptFlag;

			this.serialDirection = v.serialDirection;

			// 普通要素范围
			this.cRanges = v.cRanges;
			// Clearing the cache makes getCRanges parse the newly copied text on its next call.
			this.cRangeArray = null;// clear

			if (this.getGroupRowType() != v.getGroupRowType()) {
				this.groupRowType = v.groupRowType;
				isChanged = true;
			}

			if (StringUtils.equals(this.getRowGroupKey(), v.getRowGroupKey()) == false) {
				this.setRowGroupKey(v.getRowGroupKey());
				isChanged = true;
			}

			if (this.getKeyAction() != v.getKeyAction()) {
				this.setKeyAction(v.getKeyAction());
				isChanged = true;
			}

			if (StringUtils.equals(this.getKeyCode(), v.getKeyCode()) == false) {
				this.setKeyCode(v.getKeyCode());
				isChanged = true;
			}

			if (StringUtils.equals(this.getKeyActionTitle(),
					v.getKeyActionTitle()) == false) {
				this.setKeyActionTitle(v.getKeyActionTitle());
				isChanged = true;
			}

			if (StringUtils.equals(this.getOtherKeyActionsRaw(),
					v.getOtherKeyActionsRaw()) == false) {
				this.setOtherKeyActionsRaw(v.getOtherKeyActionsRaw());
				isChanged = true;
			}

			this.setPickName(v.getPickName());
			this.setJSExpression(v.getJSExpression());
			this.setCssExpression(v.getCssExpression());

			this.setPrimaryItem(v.getPrimaryItem());

			this.setAliasConcept(v.getAliasConcept());

			// Source entries overwrite entries with the same key. Keys present only on this item
			// are kept.
			if (v._unhandleredAttributes != null) {
				for (Map.Entry<String, String> s : v._unhandleredAttributes
						.entrySet()) {
					this.setUnhandlerAttribute(s.getKey(), s.getValue());
				}
			}
		}

		// This part runs whenever either side has complex rules, whatever syncType says about
		// Mapping. Without the Formula flag the method returns here with the change state gathered
		// so far.
		if ((v.getComplexRules() != null && v.getComplexRules().length > 0)
				|| (this.getComplexRules() != null && this.getComplexRules().length > 0)) {
			if (syncType.contains(SyncType.Formula) == false) {
				return isChanged;
			}
			isChanged = true;
			// The own array is reset to empty before merging, so the id lookups below only see
			// clones added during this loop. The result is made of copies of the source's rules,
			// and isChanged is true.
			this.complexRules = ComplexRule.EMPTY_ARRAY;

			if (removeOld) {

				for (ComplexRule x : v.getComplexRules()) {
					// Looks for a rule with the same id among those already added. A new id
					// appends a clone, and an existing id with different content is swapped for a
					// fresh clone.
					ComplexRule y = this.getComplexRule(x.getId());
					if (y == null) {
						this.complexRules = (ComplexRule[]) ArrayUtil.append(
								this.complexRules, x.clone(), ComplexRule.class);
						isChanged = true;
					} else {
						if (!y.isEquals(x)) {
							this.complexRules = (ComplexRule[]) ArrayUtil
									.remove(this.complexRules, y);
							this.complexRules = (ComplexRule[]) ArrayUtil
									.append(this.complexRules, x.clone(),
											ComplexRule.class);

							isChanged = true;
						}

					}
				}
			} else {

				for (ComplexRule x : v.getComplexRules()) {
					// In this mode a source rule is appended only if no rule with its id was added
					// yet, so source rules that share an id end up as one.
					if (this.hasComplexRule2(x.getId()) == false) {
						this.complexRules = (ComplexRule[]) ArrayUtil.append(
								this.complexRules, x.clone(), ComplexRule.class);
					}
				}
			}
		}

		return isChanged;
	}

	/**
	 * 列类型
	 */
	private GroupRowType groupColumnType = GroupRowType.None;

	/**
	 * 获取列类型
	 * 
	 * @return
	 */
	@Override
	public GroupRowType getGroupColType() {
		// Null maps to None. setColGroupType writes the groupColType map entry, not this field.
		return groupColumnType == null ? GroupRowType.None : groupColumnType;
	}

	public void setGroupColType(GroupRowType value) {
		groupColumnType = value;
	}

	private String cellSign;

	/**
	 * 区分单元格
	 * 
	 * @return
	 */
	public String getCellSign() {
		return cellSign;
	}

	public void setCellSign(String value) {
		this.cellSign = value;
	}

	private String pictureSign;

	/**
	 * 区分图片
	 * 
	 * @return
	 */
	public String getPictureSign() {
		return pictureSign;
	}

	public void setPictureSign(String value) {
		this.pictureSign = value;
	}

	public boolean isEqualAxis(MapItemType right) {
		// Null and empty lists count as equal. As a side effect, an empty list on either item is
		// replaced by null.
		if (axisValues == null && right.axisValues == null) {
			return true;
		}
		if (axisValues == null || right.axisValues == null) {
			if (axisValues != null && axisValues.size() == 0) {
				axisValues = null;
			}
			if (right.axisValues != null && right.axisValues.size() == 0) {
				right.axisValues = null;
			}
			if (axisValues == null || right.axisValues == null) {
				return axisValues == null && right.axisValues == null;
			}
		}
		// Order does not matter: the lists need the same size, and each of this item's values
		// needs an IsEquals match in the other list. For example, [A,B] against [B,A] is equal.
		if (axisValues.size() == right.axisValues.size()) {
			for (AxisValue x : axisValues) {
				boolean flag = false;
				for (AxisValue y : right.axisValues) {
					if (x.IsEquals(y)) {
						flag = true;
					}
				}
				if (flag == false) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean simpleRulesEqual(MapItemType right) {
		// Having no rules on both sides counts as equal. Otherwise both need the same count, and
		// each of this item's rules needs an isEquals match on the other side, in any order.
		if (this.hasSimpleRules() == false
				&& right.hasSimpleRules() == false) {
			return true;
		}
		if (this.hasSimpleRules() && right.hasSimpleRules()) {
			if (this.simpleRules.length == right.simpleRules.length) {
				for (SimpleRule x : this.simpleRules) {
					boolean flag = false;
					for (SimpleRule y : right.simpleRules) {
						if (x.isEquals(y)) {
							flag = true;
						}
					}
					if (flag == false) {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public boolean isEquals(MapItemType right) {
		// Identity first, then the concept and periodRef texts, then the axes through isEqualAxis,
		// which can turn empty axis lists into null.
		if (right == null) {
			return false;
		}
		if (this == right) {
			return true;
		}
		if (StringUtils.equals(this.getConcept(), right.getConcept()) == false
				|| StringUtils.equals(this.getPeriodRef(), right.getPeriodRef()) == false) {
			return false;
		}
		return this.isEqualAxis(right);
	}

	public boolean isEquals(MapItemType right, XmtTemplate rightTemplate) {
		if (right == null) {
			return false;
		}
		if (this == right) {
			return true;
		}
		if (StringUtils.equals(this.getConcept(), right.getConcept()) == false
				|| isEqualAxis(right) == false) {
			return false;
		}
		// If the periodRef references differ (not the same String object, or one is null), the
		// template resolves each to start and end dates. Two refs that both resolve to the same
		// range count as equal. Without a template, different references are unequal.
		if (this.getPeriodRef() != right.getPeriodRef()) {
			if (rightTemplate != null) {
				String start1 = rightTemplate.getPeriodStartDate(this.getPeriodRef());
				String end1 = rightTemplate.getPeriodEndDate(this.getPeriodRef());
				String start2 = rightTemplate.getPeriodStartDate(right.getPeriodRef());
				String end2 = rightTemplate.getPeriodEndDate(right.getPeriodRef());
				if (StringUtils.equals(start1, start2)
						&& StringUtils.equals(end1, end2)) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
		return true;
	}

	public boolean isEquals(MapItemType right, XmtDateCache leftCache,
			XmtDateCache rightCache) {
		if (right == null) {
			return false;
		}
		if (this == right) {
			return true;
		}
		if (StringUtils.equals(this.getConcept(), right.getConcept()) == false
				|| isEqualAxis(right) == false) {
			return false;
		}
		// Periods are always resolved through each item's own template and date cache, so items
		// from different documents compare by actual dates. A missing template on either side
		// gives false.
		XmtTemplate leftTemplate = this.getOwnerDocument().getTemplate();
		XmtTemplate rightTemplate = right.getOwnerDocument().getTemplate();
		if (leftTemplate == null || rightTemplate == null) {
			return false;
		}

		String start1 = leftTemplate.getPeriodStartDate(this.getPeriodRef(),
				leftCache);
		String end1 = leftTemplate.getPeriodEndDate(this.getPeriodRef(),
				leftCache);
		String start2 = rightTemplate.getPeriodStartDate(right.getPeriodRef(),
				rightCache);
		String end2 = rightTemplate.getPeriodEndDate(right.getPeriodRef(),
				rightCache);
		if (StringUtils.equals(start1, start2)
				&& StringUtils.equals(end1, end2)) {
			return true;
		}
		return false;
	}

	// --------------------------------Txp扩展-----------------------------------------------

	/**
	 * 绑定控件
	 */
	private boolean binding;

	/**
	 * 绑定控件
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isBinding() {
		return binding;
	}

	/**
	 * 绑定控件
	 * 
	 * @param binding
	 */
	public void setBinding(boolean binding) {
		this.binding = binding;
	}

	/**
	 * 顶端的适用标识
	 */
	private String applicableIndicator;

	/**
	 * 顶端的适用标识
	 * 
	 * @return
	 */
	public String getApplicableIndicator() {
		return applicableIndicator;
	}

	/**
	 * 顶端的适用标识
	 * 
	 * @param applicableIndicator
	 */
	public void setApplicableIndicator(String applicableIndicator) {
		this.applicableIndicator = applicableIndicator;
	}

	/**
	 * 行类型
	 */
	private GroupRowType groupRowType = GroupRowType.None;

	/**
	 * 获取行类型
	 * 
	 * @return
	 */
	@Override
	public GroupRowType getGroupRowType() {
		// A groupRowType entry in the unhandled map, written by setRowGroupType, takes precedence
		// and is copied into the field on every call. Null maps to None.
		String s = this.getUnhandlerAttribute("groupRowType");
		if (!StringUtils.isEmpty(s)) {
			this.groupRowType = GroupRowType.valueOf(Int32.parse(s, 0));
		}
		return groupRowType == null ? GroupRowType.None : groupRowType;
	}

	public void setGroupRowKey(String key) {
		// Same as setRowGroupKey.
		this.setRowGroupKey(key);
	}

	private boolean hasComplexRule2(String id) {
		// getComplexRules never returns null, so the first check only ever guards the empty case.
		// Null entries in the array are skipped.
		if (this.getComplexRules() == null || this.getComplexRules().length <= 0) {
			return false;
		}
		for (ComplexRule x : this.getComplexRules()) {
			if (x == null)
				continue;
			if (StringUtils.equals(x.getId(), id)) {
				return true;
			}
		}
		return false;
	}

	public ComplexRule getComplexRule(String id) {
		// Returns the first rule with a matching id. StringUtils.equals lets a null id match a
		// rule whose id is null.
		if (this.getComplexRules() == null || this.getComplexRules().length <= 0) {
			return null;
		}
		for (ComplexRule x : this.getComplexRules()) {
			if (StringUtils.equals(x.getId(), id)) {
				return x;
			}
		}
		return null;
	}

	/**
	 * 行组Key
	 */
	private String rowGroupKey;

	@Override
	public String getRowGroupKey() {
		return rowGroupKey;
	}

	@Override
	public void setRowGroupKey(String value) {
		this.rowGroupKey = value;
	}

	@Override
	public void setRowGroupType(GroupRowType groupRow) {
		// The row type is kept as an unhandled-map entry holding the numeric value. null or None
		// passes null, and getGroupRowType reads the entry back.
		if (groupRow == null || groupRow == GroupRowType.None) {
			this.setUnhandlerAttribute("groupRowType", null);
		} else {
			this.setUnhandlerAttribute("groupRowType",
					Integer.toString(groupRow.value()));
		}
	}

	@Override
	public void setColGroupType(GroupRowType value) {
		// The column type is kept in the unhandled map under groupColType as its numeric value.
		// null or None passes null.
		if (value == null || value == GroupRowType.None) {
			this.setUnhandlerAttribute("groupColType", null);
		} else {
			this.setUnhandlerAttribute("groupColType",
					Integer.toString(value.value()));
		}
	}

	/**
	 * 默认值
	 */
	private String defaultValue;

	/**
	 * 默认值
	 * 
	 * @return
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	/**
	 * 是否取默认值
	 */
	private String getDefaultExpr;

	/**
	 * 是否取默认值
	 * 
	 * @return
	 */
	@JsonIgnore
	public String isGetDefaultValue() {
		// Raw text of the isGetDefaultValue attribute, not a boolean.
		return getDefaultExpr;
	}

	public void isGetDefaultValue(String value) {
		// Setter with the same name as the getter. It stores the raw text written back as
		// isGetDefaultValue.
		getDefaultExpr = value;
	}

	/**
	 * 是否设置默认值
	 */
	private String setDefaultExpr;

	@JsonIgnore
	public String isSetDefaultValue() {
		// Raw text of the isSetDefaultValue attribute.
		return setDefaultExpr;
	}

	public void setIsSetDefaultValue(String value) {
		setDefaultExpr = value;
	}

	/**
	 * 顺序方向
	 */
	ExtendDirection serialDirection = ExtendDirection.None;

	public ExtendDirection getSerialDirection() {
		return serialDirection;
	}

	public void setSerialDirection(ExtendDirection value) {
		this.serialDirection = value;
	}

	/**
	 * 顺序规则
	 */
	private boolean serialConceptFlag;

	/**
	 * 顺序规则
	 */
	@JsonIgnore
	public boolean isSerialConcept() {
		return this.serialConceptFlag;
	}

	/**
	 * 顺序规则
	 * 
	 * @param value
	 */
	public void setSerialConcept(boolean value) {
		this.serialConceptFlag = value;
	}

	@Override
	public boolean isDescedantsOf(IMapInfo ancestor) {
		// Walks up the parent chain from the direct parent. The item itself never counts as its
		// own ancestor, and a null ancestor gives false.
		if (ancestor == null)
			return false;
		IMapInfo tmp = this.getParent();
		while (tmp != null) {
			if (ancestor == tmp) {
				return true;
			}
			tmp = tmp.getParent();
		}
		return false;
	}

	@Override
	public String getColGroupKey() {
		return colGroupKey;
	}

	/**
	 * 列组
	 */
	private String colGroupKey;

	@Override
	public void setColGroupKey(String value) {
		this.colGroupKey = value;
	}

	public String getRowGroupTuple() {
		return rowGroupTuple;
	}

	public void setRowGroupTuple(String value) {
		this.rowGroupTuple = value;
	}

	/**
	 * 行组ID
	 */
	private String rowGroupTuple;

	/**
	 * 列组ID
	 */
	private String colGroupTuple;

	public String getColGroupTuple() {
		return colGroupTuple;
	}

	public void setColGroupTuple(String value) {
		this.colGroupTuple = value;
	}

	/**
	 * 同步标识
	 */
	private boolean syncFlag = true;

	/**
	 * 检查等级
	 */
	private CheckLevel checkOption = CheckLevel.Warning;

	@DefaultEnum("Warning")
	public CheckLevel getCheckOption() {
		return checkOption;
	}

	public void setCheckOption(CheckLevel value) {
		// Null maps to Warning, the default that writeContent omits.
		this.checkOption = (value == null ? CheckLevel.Warning : value);
	}

	/**
	 * 数值的百分比
	 * 
	 * @param value
	 * @param template
	 * @return
	 */
	public String applyBaseScaleXbrl2View(String value, XmtTemplate template) {
		// The percent-sign choice comes from the owner document's setting.
		boolean percentSign = this.getOwnerDocument().isDisplayPercentSign();
		return applyBaseScaleXbrl2View(value, template, percentSign);
	}

	public String applyBaseScaleXbrl2View(String value, XmtTemplate template,
			boolean percentSign) {
		// Checks identity, not equality. The input comes back unchanged when the cached scale is
		// the BigDecimal.ONE instance that getBaseScale stores for missing or unparseable text.
		// Text that Decimal.parse cannot read also comes back unchanged.
		if (BigDecimal.ONE == this.getBaseScale()) {
			return value;
		}

		BigDecimal v = Decimal.parse(value);
		if (v != null) {
			// Negated scales are matched with scale-sensitive equals. The value is divided only if
			// the template enables negated labels, for example "250" with scale -1 becomes "-250".
			// Otherwise the raw text is kept.
			if (this.getBaseScale().equals(BigDecimalConstants.MinusOne)
					|| this.getBaseScale().equals(
							BigDecimalConstants.valueOf("-0.01"))) {
				if (template == null) {
					template = this.getOwnerDocument().getTemplate();
				}
				boolean enableNegatedLabel = template != null
						&& template.isEnableNegatedLabel();
				if (enableNegatedLabel) {
					value = v.divide(this.getBaseScale()).toPlainString();
				}
			} else {
				// Divides without rounding, for example "0.125" with scale 0.01 becomes "12.5".
				// Percent items then add "%" when isOutputPercentSign allows it. BigDecimal.divide
				// throws ArithmeticException when the quotient does not terminate, such as 1
				// divided by 3.
				value = v.divide(this.getBaseScale()).toPlainString();

				if (this.isPercentItem()) {
					percentSign = this.isOutputPercentSign(percentSign);
					if (percentSign) {
						value += "%";
					}
				}
			}
		}
		return value;
	}

	/**
	 * 主要项目的标识
	 */
	private boolean primaryFlag;

	public final boolean getIsPrimary() {
		return primaryFlag;
	}

	public final void setIsPrimary(boolean isPrimary) {
		primaryFlag = isPrimary;
	}

	/**
	 * 应用程序同步
	 */
	private boolean appSyncFlag;

	/**
	 * 应用程序同步
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isAppSync() {
		return appSyncFlag;
	}

	/**
	 * 应用程序同步
	 * 
	 * @param value
	 */
	public void setAppSync(boolean value) {
		this.appSyncFlag = value;
	}

	private String pieData;

	/**
	 * 饼状图值
	 * 
	 * @return
	 */
	public String getPieData() {
		return pieData;
	}

	public void setPieData(String value) {
		this.pieData = value;
	}

	private String helpText;

	/**
	 * 帮助文本
	 * 
	 * @return
	 */
	@Override
	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String value) {
		this.helpText = value;
	}

	private String bindingItem = null;

	public String getBindingItem() {
		return bindingItem;
	}

	public void setBindingItem(String bindingItem) {
		this.bindingItem = bindingItem;
	}

	/**
	 * Concepts are joined with '|'. For example, adding "a" and then "b" gives "a|b".
	 */
	public void addBindingItem(String concept) {
		if (this.bindingItem == null) {
			this.bindingItem = concept;
		} else {
			this.bindingItem = this.bindingItem + "|" + concept;
		}
	}

	/**
	 * 是否含有越表引用交互
	 * 
	 * @return
	 */
	public boolean isCompareDB() {
		// True if the main key action, or any action parsed from non-empty otherKeyActionsRaw, is
		// CompareData.
		if (this.keyAction == KeyActionType.CompareData) {
			return true;
		}
		if (!StringUtils.isEmpty(this.otherKeyActionsRaw)) {
			IKeyAction[] subItems = this.getOtherActions();
			if (subItems != null && subItems.length > 0) {
				for (IKeyAction subItem : subItems) {
					if (subItem.getKeyAction() == KeyActionType.CompareData) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String getCompareKeyCode() {
		// Returns the key code of the first CompareData action, checking the main action before
		// the others. Null when there is none.
		if (this.keyAction == KeyActionType.CompareData) {
			return this.keyCode;
		}
		if (!StringUtils.isEmpty(this.otherKeyActionsRaw)) {
			IKeyAction[] subItems = this.getOtherActions();
			if (subItems != null && subItems.length > 0) {
				for (IKeyAction subItem : subItems) {
					if (subItem.getKeyAction() == KeyActionType.CompareData) {
						return subItem.getKeyCode();
					}
				}
			}
		}
		return null;
	}

	@JsonIgnore
	public String getDefaultHtmlScale() {
		return null;
	}

	public void setDefaultHtmlScale(String value) {
	}

	@JsonIgnore
	public String getPickName() {
		// The value is trimmed when read. The stored entry keeps any surrounding spaces.
		String s = this.getUnhandlerAttribute("pickName");
		if (s != null) {
			s = s.trim();
		}
		return s;
	}

	public void setPickName(String value) {
		this.setUnhandlerAttribute("pickName", value);
	}

	public String getPrimaryItem() {
		return this.getUnhandlerAttribute("primaryItem");
	}

	public void setPrimaryItem(String value) {
		this.setUnhandlerAttribute("primaryItem", value);
	}

	@JSONField(name = "jsExpr")
	@JsonProperty("jsExpr")
	public String getJSExpression() {
		return this.getUnhandlerAttribute("jsExpr");
	}

	public void setJSExpression(String value) {
		this.setUnhandlerAttribute("jsExpr", value);
	}

	@JSONField(name = "cssExpr")
	@JsonProperty("cssExpr")
	public String getCssExpression() {
		return this.getUnhandlerAttribute("cssExpr");
	}

	public void setCssExpression(String value) {
		this.setUnhandlerAttribute("cssExpr", value);
	}

	@Override
	public void rename(Map<String, String> map) {
		// Each tag reference is mapped to its new name by getNewTag. The text argument describes a
		// tag missing from the map.
		if (!StringUtils.isEmpty(mulRef)) {
			mulRef = this.getNewTag(map, mulRef, "rename mulRef not found:");
		}
		if (!StringUtils.isEmpty(unitRef)) {
			unitRef = this.getNewTag(map, unitRef, "rename unitRef not found:");
		}
		if (this.complexRules != null) {
			for (ComplexRule rule : complexRules) {
				rule.rename(map);
			}
		}
		if (this.simpleRules != null) {
			for (SimpleRule rule : this.simpleRules) {
				rule.rename(map);
			}
		}

		if (!StringUtils.isEmpty(this.applicableCtrl)) {
			this.applicableCtrl = renameApplicableCtrlCaption(applicableCtrl,
					map);
		}

		if (!StringUtils.isEmpty(this.getPrimaryItem())) {
			// '|'-separated lists are split, renamed one tag at a time and joined again.
			// StringUtils.split skips empty tokens, so "a||b" comes back as two entries.
			String[] ar = StringUtils.split(this.getPrimaryItem(), '|');
			for (int i = 0; i < ar.length; i++) {
				ar[i] = this.getNewTag(map, ar[i].trim(),
						"rename priamryItem not found:");
			}
			this.setPrimaryItem(StringUtils.join(ar, '|'));
		}

		if (!StringUtils.isEmpty(this.getPieData())) {
			String[] ar = StringUtils.split(this.getPieData(), '|');
			for (int i = 0; i < ar.length; i++) {
				// A pieData entry "x:y" has both halves renamed separately. Any other entry is
				// renamed as a whole tag.
				String[] p1 = StringUtils.split(ar[i], ':');
				if (p1.length == 2) {
					ar[i] = this.getNewTag(map, p1[0].trim(),
							"rename pieData not found:")
							+ ":"
							+ this.getNewTag(map, p1[1].trim(),
									"rename pieData not found:");
				} else {
					ar[i] = this.getNewTag(map, ar[i].trim(),
							"rename pieData not found:");
				}
			}
			this.setPieData(StringUtils.join(ar, '|'));
		}

		{
			String expr = this.getJSExpression();
			if (!StringUtils.isEmpty(expr)) {
				String expr2 = this.replaceMappingRefs(expr, map);
				// Checks identity: replaceMappingRefs returns the same instance when nothing
				// matched, so the attribute is rewritten only when a reference changed.
				if (expr2 != expr) {
					this.setJSExpression(expr2);
				}
			}
		}

		{
			String expr = this.getCssExpression();
			if (!StringUtils.isEmpty(expr)) {
				String expr2 = this.replaceMappingRefs(expr, map);
				if (expr2 != expr) {
					this.setCssExpression(expr2);
				}
			}
		}

		{
			String val = this.getCascadeControls();
			if (!StringUtils.isEmpty(val)) {
				String[] ar = StringUtils.split(val, '|');
				for (int i = 0; i < ar.length; i++) {
					ar[i] = this.getNewTag(map, ar[i].trim(),
							"rename cascadeControls not found:");
				}
				this.setCascadeControls(StringUtils.join(ar, '|'));
			}
		}

		// Base class renaming runs last, after the item's own references are rewritten.
		super.rename(map);
	}

	/**
	 * Scans for each '$' and grows a candidate name one character at a time after it. The shortest
	 * candidate found in the map wins and replaces the name after this '$' only. The search for a
	 * candidate stops at the first whitespace. Example: "$ab+$c" with map {a->x} gives "$xb+$c". When
	 * nothing matches, the same String instance is returned.
	 */
	private String replaceMappingRefs(String expr, Map<String, String> map) {
		for (int i = 0; i < expr.length(); i++) {
			int pos = expr.indexOf("$", i);
			if (pos != -1) {
				i = pos + 1;
				int p1 = i;
				for (int p2 = p1 + 1; p2 < expr.length(); p2++) {
					String s = expr.substring(p1, p2);
					String t = map.get(s);
					if (t != null) {
						expr = expr.substring(0, p1) + t + expr.substring(p2);
						// The loop's i++ then moves scanning to just after the inserted name, so
						// the replacement text is not scanned again for '$'.
						i = p1 + t.length() - 1;
						break;
					}
					if (Character.isWhitespace(expr.charAt(p2))) {
						break;
					}
				}
			}
		}
		return expr;
	}

	@Override
	public IKeyAction getLevelValue(int v) {
		// Returns this item if its own key action reaches value level v, else the first other
		// action that does, else null.
		if (this.getKeyAction().getValueLevel() >= v) {
			return this;
		}
		for (IKeyAction x : this.getOtherActions()) {
			if (x.getKeyAction().getValueLevel() >= v) {
				return x;
			}
		}
		return null;
	}

	public IKeyAction getSetDbAction() {
		// Returns the first action of type SetDbValue, checking the main action before the others.
		if (this.getKeyAction() == KeyActionType.SetDbValue) {
			return this;
		}
		for (IKeyAction x : this.getOtherActions()) {
			if (x.getKeyAction() == KeyActionType.SetDbValue) {
				return x;
			}
		}
		return null;
	}

	@Override
	public boolean hasKeyAction(KeyActionType keyAction) {
		// A null type gives false. Otherwise the main action and each other action are checked.
		if (keyAction != null) {
			if (this.getKeyAction() == keyAction) {
				return true;
			}
			for (IKeyAction x : this.getOtherActions()) {
				if (x.getKeyAction() == keyAction) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@JSONField(name = "readOnly")
	@JsonProperty("readOnly")
	public boolean isReadOnly() {
		// Stored in the unhandled map. setReadOnly(false) stores "" and does not remove the entry.
		String v = super.getUnhandlerAttribute("readOnly");
		return XmlBoolean.valueOf(v);
	}

	public void setReadOnly(boolean v) {
		String s = v ? "true" : "";
		super.setUnhandlerAttribute("readOnly", s);
	}

	@Override
	public String getWordText() {
		// Both accessors go straight to the wordText entry of the unhandled map.
		return super.getUnhandlerAttribute("wordText");
	}

	@Override
	public void setWordText(String v) {
		super.setUnhandlerAttribute("wordText", v);
	}

	private ReportChartInfo[] chartInfos = null;

	@JsonIgnore
	@JSONField(serialize = false)
	public ReportChartInfo[] getChartInfos() {
		// Parsed once from the JSON in chartInfo. No entry gives the shared Empty. A parse failure
		// prints the error and leaves the cache null, so the next call tries again.
		if (this.chartInfos == null) {
			String x = this.getUnhandlerAttribute("chartInfo");
			if (x != null) {
				try {
					chartInfos = ReportChartInfo.fromJsonString(x);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				chartInfos = ReportChartInfo.Empty;
			}
		}
		return this.chartInfos;
	}

	public void WriteChartInfo() {
		// Serializes the cached infos back into the chartInfo entry, then drops the cache so the
		// next read parses the stored JSON again.
		if (this.chartInfos != null) {
			this.setUnhandlerAttribute("chartInfo",
					ReportChartInfo.toJsonString(this.chartInfos));
		}
		this.chartInfos = null;
	}

	public String getCascadeControls() {
		return this.getUnhandlerAttribute("cascadeControls");
	}

	public void setCascadeControls(String value) {
		this.setUnhandlerAttribute("cascadeControls", value);
	}

	@Override
	public String toString(TaxonomySet dts) {
		// Works only while no label is set. It resolves the concept through dts or the owner's
		// taxonomy and caches it in xbrlConcept. It then takes the first label whose language
		// starts with "zh" and whose role is empty or one specific role, and caches it as the
		// label. Returns "" when nothing is found.
		if (label == null) {
			dts = dts != null ? dts : this.getOwnerDocument().getTaxonomySet();
			if (xbrlConcept == null && !StringUtils.isEmpty(this.concept)
					&& dts != null) {
				xbrlConcept = dts.getConcept(this.getConcept());
			}
			if (xbrlConcept != null) {
				for (Label x : xbrlConcept.getLabels(dts)) {
					String lang = x.getLang();
					if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
						String role = x.getRole();
						if ((!StringUtils.isEmpty(role) && !"http://www.dalvibex.org/2003/role/label"
								.equals(role))) {
							continue;
						}
						this.label = x.getInnerText();
						break;
					}
				}
			}
		}
		return label != null ? label : "";
	}

	@JsonIgnore
	public String getDecimals() {
		return this.getUnhandlerAttribute("decimals");
	}

	public void setDecimals(String h) {
		this.setUnhandlerAttribute("decimals", h);
	}

	public String getShowDecimals(boolean percentSign) {
		// An explicit decimals entry wins. Otherwise Comma2Decimals and NoComma2Decimals give "2",
		// Comma4Decimals gives "4", and any other style returns the empty or null entry as it is.
		String decimals = this.getDecimals();
		if (StringUtils.isEmpty(decimals)) {
			switch (this.getFormatStyle()) {
			case Comma2Decimals:
				return "2";
			case NoComma2Decimals:
				return "2";
			case Comma4Decimals:
				return "4";
			default:
				break;
			}
		}
		return decimals;
	}

	public String getItemDecimals(boolean percentSign) {
		// Returns the key code of the first ItemDecimals action, checking the main action before
		// the others. Null when there is none.
		if (this.getKeyAction() == KeyActionType.ItemDecimals) {
			return this.getKeyCode();
		}
		for (IKeyAction x : this.getOtherActions()) {
			if (x.getKeyAction() == KeyActionType.ItemDecimals) {
				return x.getKeyCode();
			}
		}
		return null;
	}

	private BooleanEnum degradeCheckValue;

	@JsonIgnore
	public BooleanEnum getDegradeCheck() {
		return this.degradeCheckValue;
	}

	@JsonIgnore
	public boolean isDegradeCheck() {
		// Only True counts. None and null both give false.
		if (this.degradeCheckValue == BooleanEnum.True) {
			return true;
		}
		return false;
	}

	public void setDegradeCheck(BooleanEnum v) {
		this.degradeCheckValue = v;
	}

	private String cRanges;
	private CRange[] cRangeArray;

	@Override
	public CRange[] getCRanges() {
		// The cRanges text is parsed on first use and cached. A null parse result leaves the cache
		// null, so parsing runs again on each call. setCRanges and syncFrom clear the cache.
		if (this.cRangeArray == null) {
			List<CRange> ar = CRange.parse(this.cRanges);
			this.cRangeArray = (ar == null ? null : ar.toArray(new CRange[ar
					.size()]));
		}
		return this.cRangeArray;
	}

	public void setCRanges(CRange[] ranges) {
		// The ranges are stored as JSON text and the cache is dropped, so getCRanges returns a
		// freshly parsed array.
		this.cRanges = CRange.toJsonString(ranges);
		this.cRangeArray = null;
	}

	@JsonIgnore
	public int getOptionCount() {
		if (this != null) {
			// Counts the options in the select list named by selectOptions. Zero when there is no
			// template, no such list or no option list.
			XmtTemplate tmpl = this.getOwnerDocument().getTemplate();
			if (tmpl != null) {
				XmtSelect select = tmpl.getOptions().getSelectById(
						this.getSelectOptions());
				if (select != null && select.getOptions() != null) {
					return select.getOptions().size();
				}
			}
		}
		return 0;
	}

	@JsonIgnore
	public String getBindingXPath() {
		String tag = this.getConcept();
		PrefixLocalName qname = new PrefixLocalName();
		XmlHelper.split(tag, qname);
		if (StringUtils.isEmpty(qname.prefix)) {
			tag = "b:" + qname.localName;
		}
		String expr = "/*/" + tag;
		if (!StringUtils.isEmpty(this.getPeriodRef())) {
			expr = expr + "[@periodRef='" + this.getPeriodRef() + "']";
		} else {
			expr = expr + "[not(@periodRef)]";
		}
		return expr;
	}

	private String baseConceptName = null;
	private String conceptAttribute = null;

	@JsonIgnore
	public String getBaseConcept() {
		// The split runs while baseConceptName is null, so for a null concept it runs again on
		// every call.
		if (this.baseConceptName == null) {
			this.splitConceptAttribute();
		}
		return this.baseConceptName;
	}

	@JsonIgnore
	public String getAttributeName() {
		if (this.baseConceptName == null) {
			this.splitConceptAttribute();
		}
		return this.conceptAttribute;
	}

	@JsonIgnore
	private void splitConceptAttribute() {
		// "elem@attr" gives base "elem" and attribute "attr". Anything else leaves the base equal
		// to the whole concept. StringUtils.split skips empty tokens, so "@attr" yields one part
		// and is not split.
		this.baseConceptName = this.concept;
		if (this.baseConceptName != null) {
			String[] vXml = StringUtils.split(this.concept, '@');
			if (vXml.length == 2 && !StringUtils.isEmpty(vXml[0])
					&& !StringUtils.isEmpty(vXml[1])) {
				this.baseConceptName = vXml[0];
				this.conceptAttribute = vXml[1];
			}
		}
	}

	@JsonIgnore
	public String getTableColumnName() {
		return this.getUnhandlerAttribute("tabColumn");
	}

	public void setTableColumnName(String value) {
		// Carriage returns and line feeds are removed before the name is stored.
		if (!StringUtils.isEmpty(value)) {
			value = value.replaceAll("\n", "");
			value = value.replaceAll("\r", "");
		}
		this.setUnhandlerAttribute("tabColumn", value);
	}

	public String getColumnType() {
		return this.getUnhandlerAttribute("columnType");
	}

	public void setColummnType(String value) {
		this.setUnhandlerAttribute("columnType", value);
	}

	@JsonIgnore
	public boolean getEncodeValue() {
		// Only the exact text "true" counts. The setter always stores "true" or "false".
		return "true".equals(this.getUnhandlerAttribute("encodeValue"));
	}

	public void setEncodeValue(boolean val) {
		this.setUnhandlerAttribute("encodeValue", val ? "true" : "false");
	}

	public boolean isNumericItem(boolean v) {
		// A resolved concept decides alone. Without one, any stored base scale text makes the item
		// numeric, and otherwise the listed numeric format styles do.
		XbrlConcept c = this.getXbrlConcept();
		if (c != null) {
			return c.isSimpleNumeric();
		}

		if (this.hasBaseScale()) {
			return true;
		}
		switch (this.getFormatStyle()) {
		case Comma:
		case Comma2Decimals:
		case PercentChange:
		case NoComma:
		case NoComma2Decimals:
		case Integer:
		case CommaInteger:
		case Comma4Decimals:
			return true;
		}
		return false;
	}

	@JsonIgnore
	public String getColumnComment() {
		return this.getUnhandlerAttribute("columnComment");
	}

	public void setColumnComment(String value) {
		// Empty text is stored as null.
		this
				.setUnhandlerAttribute("columnComment",
						StringUtils.isEmpty(value) ? null : value);
	}

	@JsonIgnore
	public SplitWidthType getSplitType() {
		if (splitWidthType == null) {
			splitWidthType = SplitWidthType.None;
		}
		return splitWidthType;
	}

	public void setSplitType(SplitWidthType v) {
		this.splitWidthType = v;
	}

	@JsonIgnore
	public String getGroupOptions() {
		return this.getUnhandlerAttribute("groupOptions");
	}

	@Override
	public void registerPrefetch() {
		// Registers itself for prefetch only when its name equals the key code of its own
		// CaptionItemRef action.
		if (StringUtils.equals(this.getName(),
				this.getKeyCode(KeyActionType.CaptionItemRef))) {
			this.registerPrefetchItem(this);
		}
	}

	@Override
	public boolean hasControl(boolean flag) {
		// The base class check comes first. Otherwise only the listed control types count as
		// having a control.
		if (super.hasControl(true)) {
			return true;
		}
		switch (this.getControlType()) {
		case DatePicker:
		case MultipleCombobox:
		case Picture:
		case CustomCheckbox:
		case ConfirmCheckbox:
		case CustomMultiCheck:
		case SingleCheckbox:
		case File:
			return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean isNegatedLabel() {
		// Compares the raw text, so "-1.00" read from XML does not match, though showNegatedValue
		// accepts it numerically. setBaseScale of -1 stores "-1" and matches.
		if ("-1".equals(this.baseScaleText)
				|| "-0.01".equals(this.baseScaleText)) {
			return true;
		}
		return false;
	}

	@Override
	@JsonIgnore
	public boolean isAutoRowSpan() {
		String v = this.getUnhandlerAttribute("autoRowSpan");
		return XmlBoolean.valueOf(v);
	}

	@Override
	@JsonIgnore
	public void setAutoRowSpan(boolean v) {
		// true is stored as "true" and false passes null. The getter reads the entry through
		// XmlBoolean.
		if (v) {
			this.setUnhandlerAttribute("autoRowSpan", "true");
		} else {
			this.setUnhandlerAttribute("autoRowSpan", null);
		}
	}

	@Override
	@JsonIgnore
	public boolean isCaption() {
		return this.getIsCaption();
	}

	@Override
	public void setCaption(boolean v) {
		this.setIsCaption(v);
	}

	@Override
	@JsonIgnore
	public int getDefaultColGroupCount() {
		// A missing or empty entry means 1. The setter stores only values above 1 and passes null
		// otherwise, so the default is never saved.
		String v = this.getUnhandlerAttribute("defaultColGroupCount");
		if (!StringUtils.isEmpty(v)) {
			return Int32.parse(v, 1);
		}
		return 1;
	}

	@Override
	public void setDefaultColGroupCount(int v) {
		if (v > 1) {
			this.setUnhandlerAttribute("defaultColGroupCount",
					Integer.toString(v));
		} else {
			this.setUnhandlerAttribute("defaultColGroupCount", null);
		}
	}

	@Override
	@JsonIgnore
	public int getDefaultGridSpan() {
		String v = this.getUnhandlerAttribute("defaultGridSpan");
		if (!StringUtils.isEmpty(v)) {
			return Int32.parse(v, 1);
		}
		return 1;
	}

	@Override
	public void setDefaultGridSpan(int v) {
		if (v > 1) {
			this.setUnhandlerAttribute("defaultGridSpan", Integer.toString(v));
		} else {
			this.setUnhandlerAttribute("defaultGridSpan", null);
		}
	}

	@Override
	@JsonIgnore
	public int getDefaultRowSpan() {
		String v = this.getUnhandlerAttribute("defaultRowSpan");
		if (!StringUtils.isEmpty(v)) {
			return Int32.parse(v, 1);
		}
		return 1;
	}

	@Override
	public void setDefaultRowSpan(int v) {
		if (v > 1) {
			this.setUnhandlerAttribute("defaultRowSpan", Integer.toString(v));
		} else {
			this.setUnhandlerAttribute("defaultRowSpan", null);
		}
	}

	@Override
	@JsonIgnore
	public int getIterateOptionValue() {
		String v = this.getUnhandlerAttribute("iterateOptionValue");
		if (!StringUtils.isEmpty(v)) {
			return Int32.parse(v, 1);
		}
		return 1;
	}

	@Override
	public void setIterateOptionValue(int v) {
		if (v > 1) {
			this.setUnhandlerAttribute("iterateOptionValue",
					Integer.toString(v));
		} else {
			this.setUnhandlerAttribute("iterateOptionValue", null);
		}
	}

	@Override
	@JsonIgnore
	public int getSerialDefaultCount() {
		String v = this.getUnhandlerAttribute("serialDefaultCount");
		if (!StringUtils.isEmpty(v)) {
			return Int32.parse(v, 1);
		}
		return 1;
	}

	@Override
	public void setSerialDefaultCount(int v) {
		if (v > 1) {
			this.setUnhandlerAttribute("serialDefaultCount", Integer
					.toString(v));
		} else {
			this.setUnhandlerAttribute("serialDefaultCount", null);
		}
	}

	/**
	 * 是否自动合并相同的行序列
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isOtherRowSpan() {
		String v = this.getUnhandlerAttribute("otherRowSpan");
		return XmlBoolean.valueOf(v);
	}

	@Override
	@JsonIgnore
	public String getSequenceName() {
		return this.getUnhandlerAttribute("sequenceName");
	}

	@Override
	@JsonIgnore
	public String getSequenceStep() {
		return this.getUnhandlerAttribute("sequenceStep");
	}

	@Override
	@JsonIgnore
	public SequenceValue getSecondarySequence() {
		// Parsed from JSON on every call, with no caching. A missing entry gives null.
		String v = this.getUnhandlerAttribute("secondarySequence");
		if (!StringUtils.isEmpty(v)) {
			return SequenceValue.fromJsonString(v);
		}
		return null;
	}

	@Override
	public void setSequenceName(String v) {
		this.setUnhandlerAttribute("sequenceName", v);
	}

	@Override
	public void setSequenceStep(String v) {
		this.setUnhandlerAttribute("sequenceStep", v);
	}

	@Override
	public void setSecondarySequence(SequenceValue v) {
		this.setUnhandlerAttribute("secondarySequence",
				v == null ? null : v.toJsonString());
	}

	public String formatValue(String v) {
		// Formatting is delegated to GbiccStringUtils, which receives this item with all its
		// settings.
		return GbiccStringUtils.MapItemFormat(v, this);
	}

	@Override
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public int getIndent() {
		// A missing or empty ind entry means 0. setIndent(0) stores "" and does not remove the
		// entry.
		String v = super.getUnhandlerAttribute("ind");
		return (v == null || v.length() == 0) ? 0 : Int32.parse(v, 0);
	}

	@Override
	public void setIndent(int v) {
		if (v != 0) {
			super.setUnhandlerAttribute("ind", Integer.toString(v));
		} else {
			super.setUnhandlerAttribute("ind", "");
		}
	}

	public boolean isCurrencyItem(boolean templateIsHtml) {
		// True when the ContentType key code is "currency" or when the select list is the built-in
		// _buildInISO4217 list.
		String s = this.getKeyCode(KeyActionType.ContentType);
		String select = this.getSelectOptions();
		if ("currency".equals(s) || "_buildInISO4217".equals(select)) {
			return true;
		}
		return false;
	}

	public ResultSequence getXPathValue(String value) {
		// Types the text by the resolved concept. String items give a string, boolean items give
		// true for "true" in any case or for "1" and false otherwise, and integer and decimal
		// items give null when unparseable. Date and dateTime items are parsed as dates, giving
		// null when empty or invalid, and any other type gives a string.
		XbrlConcept concept = this.getXbrlConcept();
		if (concept != null) {
			ResultSequence seq = new ResultSequence();
			if (concept.isStringItem()) {
				seq.addItem(new SingleString(value));
				return seq;
			} else if (concept.getContentType() == ConceptType.BooleanItem
					.value()) {
				seq.addItem(new SingleBoolean("true".equalsIgnoreCase(value)
						|| "1".equals(value)));
				return seq;
			} else if (concept.isTypeOf(ConceptType.IntegerItem)) {
				MutableInt x = new MutableInt(0);
				if (Int32.tryParse(value, x)) {
					seq.addItem(new SingleInteger(x.longValue()));
					return seq;
				}
				return null;
			} else if (concept.isTypeOf(ConceptType.DecimalItem)) {
				BigDecimal v = Decimal.parse(value);
				if (v != null) {
					seq.addItem(new SingleDecimal(v));
					return seq;
				}
				return null;
			} else if (concept.isDateItem() || concept.isDateTimeItem()) {
				if (!StringUtils.isEmpty(value)) {
					try {
						seq.addItem(new SingleMoment(Date.parseDate(value),
								XQItemType.DATE));
						return seq;
					} catch (Throwable e) {
						return null;
					}
				}
				return null;
			}
			seq.addItem(new SingleString(value));
			return seq;
		} else {
			// With no resolved concept the value is always returned as a string. The warning is
			// logged only when a concept name was set but could not be found.
			if (StringUtils.isEmpty(this.getConcept())) {
				ResultSequence seq = new ResultSequence();
				seq.addItem(new SingleString(value));
				return seq;
			}
			logger2.warn("元素未找到： " + this.getConcept());
			ResultSequence seq = new ResultSequence();
			seq.addItem(new SingleString(value));
			return seq;
		}
	}

	@JsonIgnore
	public boolean isAsBaseName() {
		// Reads the asBaseName flag from the unhandled map. The setter stores "true" or passes
		// null.
		String s = this.getUnhandlerAttribute("asBaseName");
		if (s != null && XmlBoolean.valueOf(s)) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public void setAsBaseName(boolean val) {
		this.setUnhandlerAttribute("asBaseName", (val ? "true" : null));
	}

	@JsonIgnore
	public boolean hasVerticalRule() {
		// getComplexRules never returns null, so the loop always runs over an array. True if any
		// rule is a vertical reference to this item.
		ComplexRule[] rules = this.getComplexRules();
		for (ComplexRule rule : rules) {
			if (rule.isVerticalRef(this)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDetailItem(String concept,
			MutableBoolean refAttachmentDetail) {
		// refAttachmentDetail is handed to each rule in turn, and scanning stops at the first rule
		// that returns true.
		ComplexRule[] rules = this.getComplexRules();
		for (ComplexRule rule : rules) {
			if (rule.hasDetailItem(concept, refAttachmentDetail)) {
				return true;
			}
		}
		return false;
	}
}
