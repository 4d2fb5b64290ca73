/*
 * Holds the mapping settings of one business table in a template and converts them to and from an
 * m:region or m:section XML element. parseXml fills the fields from the element's attributes. It
 * turns child elements into virtual tuples, a row model, axis values or child mapping nodes, and
 * writeContent emits the same data back in that shape. syncFrom copies settings from another
 * MapRegion, gated by SyncType flags, and reports whether anything changed. Tuple lists, the row
 * model and axis values are copied through their clone methods, and the other key actions are
 * cached from a raw string.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * 业务表（section / region）的映射信息。
 */
public class MapRegion extends ItemRegion implements IControlRegion, IExtendRegion, IItemRegion, IKeyAction, IObjectWithHelp {

	//#region 业务表
	private boolean matrix;
	/**
	 * Written as ignorePeriod="true" only when set; parsed back with XmlBoolean.
	 */
	private boolean ignorePeriod;

	@Override
	public MapType getMapType() {
		return MapType.Region;
	}

	/**
	 * 获取当前业务表是否矩阵
	 *
	 * @return
	 */
	@Override
	public boolean isMatrix() {
		return matrix;
	}

	/**
	 * 设置当前业务表是否矩阵
	 *
	 * @param value
	 */
	@Override
	public void setMatrix(boolean value) {
		matrix = value;
	}

	/**
	 * 是否忽略期间列。
	 * <code><m:region/></code>节
	 * @return
	 */
	@Override
	public boolean isIgnorePeriod() {
		return this.ignorePeriod;
	}

	/**
	 * 设置是否忽略期间列。
	 * {@code <m:region @ignorePeriod />}
	 * @param value
	 */
	@Override
	public void setIgnorePeriod(boolean value) {
		this.ignorePeriod = value;
	}

	/**
	 * Emitted as the matrixTablePrefix attribute only when non-empty, next to the matrix flag.
	 */
	private String matrixTablePrefix;

	public String getMatrixTablePrefix() {
		return matrixTablePrefix;
	}

	/**
	 * <m:region @matrixTablePrefix/>
	 * @param value
	 */
	public void setMatrixTablePrefix(String value) {
		matrixTablePrefix = value;
	}

	/**
	 * Name of another business table; rename maps it through the rename table and keeps the old
	 * value when the name is not a key there.
	 */
	private String primarySection;

	/**
	 * 获取控件模板的主业务表。
	 * @return 主业务表
	 */
	public String getPrimarySection() {
		return primarySection;
	}

	/**
	 * 设置控件模板的主业务表。
	 * @param value
	 */
	public void setPrimarySection(String value) {
		primarySection = value;
	}

	private String activeContentOption;

	/**
	 * <m:region @activeContentOption/>
	 *
	 * @return
	 */
	public String getActiveContentOption() {
		return activeContentOption;
	}

	/**
	 * <m:region @activeContentOption/>
	 *
	 * @param value
	 */
	public void setActiveContentOption(String value) {
		activeContentOption = value;
	}

	private String optionText;

	/**
	 * <m:region @optionText/>
	 *
	 * @return
	 */
	public String getOptionText() {
		return optionText;
	}

	/**
	 * <m:region @optionText/>
	 *
	 * @param value
	 */
	public void setOptionText(String value) {
		optionText = value;
	}

	private String optionGroupTitle;

	public String getOptionGroupTitle() {
		return optionGroupTitle;
	}

	public void setOptionGroupTitle(String value) {
		optionGroupTitle = value;
	}

	private String optionTargetConcept;

	/**
	 * <m:region @optionTargetConcept/>
	 *
	 * @return
	 */
	public String getOptionTargetConcept() {
		return optionTargetConcept;
	}

	/**
	 * <m:region @optionTargetConcept/>
	 *
	 * @param value
	 */
	public void setOptionTargetConcept(String value) {
		optionTargetConcept = value;
	}

	private String optionTargetConceptValue;

	/**
	 * <m:region @optionTargetConceptValue/>
	 *
	 * @return
	 */
	public String getOptionTargetConceptValue() {
		return optionTargetConceptValue;
	}

	/**
	 * <m:region @optionTargetConceptValue/>
	 *
	 * @param value
	 */
	public void setOptionTargetConceptValue(String value) {
		optionTargetConceptValue = value;
	}

	/**
	 * 清除当前子节点，并从另一个业务表的副本导入所有子节点。
	 *
	 * @param op
	 */
	public void ImportChildren(MapRegion op) {
		// Both guards return before deleteChildren, so a null source or a region without an owner
		// document keeps its current children.
		if (op == null) {
			return;
		}
		DocumentMapping doc = getOwnerDocument();
		if (doc == null) {
			return;
		}
		deleteChildren();

		// Works on a clone so the source region's own child list is not iterated while nodes are
		// appended here.
		MapRegion region = (MapRegion) op.Clone();
		if (region.getChildren() != null) {
			// Iterates over a snapshot, so the loop is not disturbed if appendChild changes the
			// clone's child list.
			List<IMapInfo> list = new ArrayList<IMapInfo>(region.getChildren());
			for (IMapInfo item : list) {
				if (item == null) {
					continue;
				}
				appendChild(item);

				// Each imported node is re-pointed to this region's owner document and cached
				// there, since it came from another region's clone.
				if (item instanceof MapInfo) {
					((MapInfo) item).owner = doc;
				}
				item.cacheMe(doc);
			}
		}
	}
	//#endregion 业务表

	//#region version of template
	
	/**
	 * <code><m:region @version/></code>
	 */
	public Version _Version;

	/**
	 * <code><m:region @version/></code>
	 *
	 * @return
	 */
	public String getVersion() {
		// Reports "0.0" when no version has been parsed or set, the same default that
		// UpdateVersion stores.
		if (_Version == null)
			return "0.0";
		return _Version.version;
	}

	private String ignoreVersions;

	/**
	 * 此区域还在安装被忽略的版本（<code><region @ignoreVersions /></code>）。
	 *
	 * @return
	 */
	public String getIgnoreVersions() {
		return this.ignoreVersions;
	}

	/**
	 * 此区域还在安装被忽略的版本（<code><region @ignoreVersions /></code>）。
	 *
	 * @param value
	 */
	public void setIgnoreVersions(String value) {
		ignoreVersions = value;
	}

	/**
	 * 确保存在版本信息，缺省版本为0.0。
	 */
	public void UpdateVersion() {
		if (_Version == null) {
			_Version = new Version();
			_Version.version = "0.0";
		}
	}

	/**
	 * 获取本区域映射的虚拟业务表格.
	 */
	private List<VirtualTuple> tupleRef;

	@Override
	public List<VirtualTuple> getTupleRef() {
		// Lazily creates the list, so callers such as writeContent and parseXml can add to it or
		// size it without a null check.
		if (tupleRef == null) {
			tupleRef = new ArrayList<VirtualTuple>();
		}

		// Every call re-parents all tuples to this region, so tuples added to the list take this
		// parent on the next access.
		if (tupleRef.size() > 0) {
			for (VirtualTuple tr : tupleRef) {
				tr.setParent(this);
			}
		}
		return tupleRef;
	}

	public void setTupleRef(List<VirtualTuple> value) {
		tupleRef = value;
	}
	//#endregion version of template

	//#region 辅助属性
	private ConvertType convertSummaryRule = ConvertType.Default;

	@Override
	public ConvertType getConvertSummaryRule() {
		return convertSummaryRule;
	}

	@Override
	public void setConvertSummaryRule(ConvertType value) {
		convertSummaryRule = value;
	}

	private String convertText;

	@Override
	public String getConvertText() {
		return convertText;
	}

	@Override
	public void setConvertText(String value) {
		// Null or empty input leaves the current text unchanged; syncFrom assigns the field
		// directly and can clear it.
		if (!StringUtils.isEmpty(value))
			convertText = value;
	}

	/**
	 * parseXml reads no summaryGuid value into this field, while writeContent emits it when
	 * non-empty.
	 */
	private String summaryGuid;
	/**
	 * Defaults to false, so a region that never parsed mandatory="true" writes mandatory="false".
	 */
	private boolean mandatory;
	private boolean isSupervision;
	private String applicableCtrlXPath;

	/**
	 * Always reports no rule for a business table.
	 */
	public boolean HasRule() {
		return false;
	}

	private String title;

	/**
	 * 获取区域标题名称。
	 *
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置区域标题名称。
	 *
	 * @param value
	 */
	public void setTitle(String value) {
		title = value;
	}

	public String getSectionType() {
		// Fixed display label, the same for every instance.
		return "业务表(Section)";
	}

	public MapRegion(DocumentMapping doc) {
		super(doc);
	}

	@Override
	public String toString() {
		return getTitle();
	}
	//#endregion 属性

	//#region 内容
	public Object Clone() {
		// Delegates to SimpleClone, so a failed clone yields null here too.
		return SimpleClone();
	}

	/**
	 * 浅复制当前对象，并复制其虚拟业务表格列表。
	 *
	 * @return 新的对象，出错时返回null。
	 */
	public IMapInfo SimpleClone() {
		try {
			// Creates a new instance of MapRegion
			MapRegion region = (MapRegion) super.clone();
			if (region != null) {
				if (tupleRef != null) {
					// A null tupleRef is left null in the copy rather than turned into an empty
					// list.
					region.tupleRef = new ArrayList<VirtualTuple>();

					for (VirtualTuple t : tupleRef)
						region.getTupleRef().add(t.clone());
				}

				region.applicableCtrl = applicableCtrl;
			}
			return region;
		} catch (Exception ex) {
			// Any failure is printed and the caller receives null, so callers must check the
			// result.
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks the whole parent chain, not only the direct parent, looking for any MapSection
	 * ancestor.
	 */
	public boolean hasParentSection() {
		IMapInfo p = getParent();
		while (p != null) {
			if (p instanceof MapSection)
				return true;
			p = p.getParent();
		}
		return false;
	}

	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		// ctx is informed of this node before anything is written.
		ctx.WriteMe(this);
		// Nested inside a MapSection anywhere above, this is written as m:region, otherwise as
		// m:section, in the fixed mapping namespace.
		writer.writeStartElement("m", hasParentSection() ? "region" : "section", "http://template-ns.example/2012/mapping");

		// xlName and title are written unconditionally; the attributes after them appear only when
		// they differ from their defaults.
		writer.writeAttribute("xlName", name);

		writer.writeAttribute("title", getTitle());
		// StAX needs every attribute written before any child content, so all attributes come
		// before axis values, children, tuples and the row model.
		writeUnhandleredAttributes(writer);

		if (this.isSupervision)
			writer.writeAttribute("isSupervision", "true");

		if (this.ignorePeriod)
			writer.writeAttribute("ignorePeriod", "true");

		if (!StringUtils.isEmpty(getApplicableCtrl()))
			writer.writeAttribute("applicableCtrl", getApplicableCtrl());

		if (!StringUtils.isEmpty(applicableCtrlXPath))
			writer.writeAttribute("applicableCtrlXPath", applicableCtrlXPath);

		if (!this.mandatory)
			writer.writeAttribute("mandatory", "false");

		if (convertSummaryRule != ConvertType.Default && convertSummaryRule != null)
			writer.writeAttribute("convertSummaryRule", convertSummaryRule.toString());

		if (!StringUtils.isEmpty(convertText))
			writer.writeAttribute("convertText", convertText);

		if (this.annotation)
			writer.writeAttribute("isAnnotation", "true");

		if (!StringUtils.isEmpty(summaryGuid))
			writer.writeAttribute("summaryGuid", summaryGuid);

		// The version and versionTime attributes are written as a pair whenever a Version object
		// exists, even if only one of them was parsed.
		if (_Version != null) {
			writer.writeAttribute("version", _Version.version);
			writer.writeAttribute("versionTime", _Version.time);
		}

		if (!StringUtils.isEmpty(this.helpId))
			writer.writeAttribute("helpId", this.helpId);

		// The status is written as the numeric value of SectionStatus, matching the integer that
		// parseXml reads back.
		if (getSectionStatus() != SectionStatus.None)
			writer.writeAttribute("status", Integer.toString(getSectionStatus().value()));

		if (!StringUtils.isEmpty(getPrimarySection()))
			writer.writeAttribute("primarySection", getPrimarySection());

		if (!StringUtils.isEmpty(getOptionText()))
			writer.writeAttribute("optionText", getOptionText());

		if (!StringUtils.isEmpty(getActiveContentOption()))
			writer.writeAttribute("activeContentOption", getActiveContentOption());

		if (!StringUtils.isEmpty(getOptionGroupTitle()))
			writer.writeAttribute("optionGroupTitle", getOptionGroupTitle());

		if (!StringUtils.isEmpty(getOptionTargetConcept()))
			writer.writeAttribute("optionTargetConcept", getOptionTargetConcept());

		if (!StringUtils.isEmpty(getOptionTargetConceptValue()))
			writer.writeAttribute("optionTargetConceptValue", getOptionTargetConceptValue());

		if (isMatrix()) {
			writer.writeAttribute("matrix", "true");
		}

		if (!StringUtils.isEmpty(getMatrixTablePrefix())) {
			writer.writeAttribute("matrixTablePrefix", getMatrixTablePrefix());
		}

		if (!StringUtils.isEmpty(getPeriodRef()))
			writer.writeAttribute("periodRef", getPeriodRef());

		if (!StringUtils.isEmpty(getConcept()))
			writer.writeAttribute("concept", getConcept());

		// A null or None key action is omitted; otherwise its integer value is written.
		if (this.keyAction != null && this.keyAction != KeyActionType.None)
			writer.writeAttribute("keyAction", Integer.toString(this.keyAction.value()));

		if (!StringUtils.isEmpty(this.keyCode))
			writer.writeAttribute("keyCode", keyCode);

		if (!StringUtils.isEmpty(this.keyActionTitle))
			writer.writeAttribute("keyActionTitle", this.keyActionTitle);

		// The raw string is written, not the cached parsed actions, so it round-trips unchanged.
		if (!StringUtils.isEmpty(this.otherKeyActionsRaw))
			writeAttribute(writer, "otherKeyActions", this.otherKeyActionsRaw);

		if (getAxisValues() != null) {
			for (AxisValue element : getAxisValues()) {
				element.writeContent(writer);
			}
		}

		if (getChildren() != null) {
			for (IMapInfo node : getChildren()) {
				node.writeContent(writer, ctx);
			}
		}

		// getTupleRef creates an empty list if needed, so the virtualTuples wrapper is written
		// only when at least one tuple exists.
		if (getTupleRef().size() > 0) {
			writer.writeStartElement("m", "virtualTuples", "http://template-ns.example/2012/mapping");
			for (VirtualTuple term : getTupleRef()) {

				term.writeContent(writer);
			}
			writer.writeEndElement();
		}

		//#region 模板内嵌多个行的数据
		if (rowModel != null) {
			rowModel.writeContent(writer);
		}

		writer.writeEndElement();
	}

	/**
	 * 加载业务表节点到内存对象。
	 *
	 * @param node
	 */
	@Override
	void parseXml(XdmNode node) {
		try {
			for (Node xa_ : node.getAttributes()) {
				XdmAttribute xa = (XdmAttribute) xa_;
				// Interning makes the == comparisons below valid, because string literals are
				// interned as well.
				String nu = xa.getLocalName().intern();
				String value = xa.getInnerText();

				if (nu == "xlName")
					this.name = value;
				else if (nu == "title")
					this.title = value;
				else if (nu == "disclosureRule") {
					// 忽略
				} else if (nu == "ignorePeriod")
					ignorePeriod = XmlBoolean.valueOf(value);
				else if (nu == "convertRule" || nu == "filingRule") {
					// 忽略
				} else if (nu == "isSupervision")
					this.isSupervision = XmlBoolean.valueOf(value);
				else if (nu == "applicableCtrl")
					this.applicableCtrl = value;
				else if (nu == "applicableCtrlXPath")
					this.applicableCtrlXPath = value;
				else if (nu == "convertSummaryRule")
					this.convertSummaryRule = ConvertType.valueOf(value);
				else if (nu == "convertText")
					this.convertText = value;
				else if (nu == "isAnnotation")
					this.annotation = XmlBoolean.valueOf(value);
				else if (nu == "summaryGuid") {
				} else if (nu == "version") {
					// version and versionTime may come in either order, so each branch creates the
					// Version object on first use.
					if (_Version == null)
						_Version = new Version();
					_Version.version = value;
				} else if (nu == "versionUpgradeDescription") {
				} else if (nu == "ignoreVersions")
					this.setIgnoreVersions(value);
				else if (nu == "versionTime") {
					if (_Version == null)
						_Version = new Version();
					_Version.time = value;
				} else if (nu == "helpId")
					this.helpId = value;
				else if (nu == "mandatory")
					this.mandatory = XmlBoolean.valueOf(value);
				else if (nu == "removed" || nu == "status")
					sectionStatus = SectionStatus.valueOf(Integer.valueOf(value).intValue());
				else if (nu == "sectionFormat" || nu == "dynamicFormat" || nu == "editSection")
					continue;
				else if (nu == "primarySection")
					this.primarySection = value;
				else if (nu == "optionText")
					this.optionText = value;
				else if (nu == "activeContentOption")
					this.activeContentOption = value;
				else if (nu == "optionGroupTitle")
					this.optionGroupTitle = value;
				else if (nu == "optionTargetConcept")
					this.optionTargetConcept = value;
				else if (nu == "optionTargetConceptValue")
					this.optionTargetConceptValue = value;
				else if (nu == "matrix")
					this.matrix = XmlBoolean.valueOf(value);
				else if (nu == "matrixTablePrefix")
					this.matrixTablePrefix = value;
				else if (nu == "keyAction") {
					// keyAction is stored as the integer code, parsed with Int32.parse before the
					// enum lookup.
					this.keyAction = KeyActionType.valueOf(Int32.parse(value, 0));
				} else if (nu == "keyCode")
					this.keyCode = value;
				else if (nu == "keyActionTitle")
					this.keyActionTitle = value;
				else if (nu == "otherKeyActions")
					otherKeyActionsRaw = value;
				else
					addUnhandledAttribute(xa);
			}
		} catch (NumberFormatException e) {
			// Parse errors end the attribute loop without rethrowing, so child elements are still
			// read below.
			e.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
		}

		for (XdmNode child = (XdmNode) node.getFirstChild(); child != null; child = (XdmNode) child
				.getNextSibling()) {
			// 2: 元素节点
			if (child.getNodeNature() == 2) {
				String name = child.getLocalName();

				if ("virtualTuples".equals(name)) {
					XdmNode xn = child.getFirstChild();

					// Only element children of virtualTuples become tuples; text and other node
					// kinds are skipped.
					while (xn != null) {
						if (xn.isElement()) {
							VirtualTuple tuple = new VirtualTuple();
							tuple.readAttributes((XdmElement) xn);
							getTupleRef().add(tuple);
						}
						xn = xn.getNextSibling();
					}
				} //#region 模板内嵌多个子行
				else if ("rowModel".equals(name)) {
					RowModel rm = new RowModel();
					rm.load((XdmElement) child);

					// A later rowModel element replaces an earlier one; only the last is kept.
					this.rowModel = rm;
				} //#endregion
				else if ("axisValue".equals(name)) {
					AxisValue dim = new AxisValue();

					dim.readAttributes((XdmElement) child);
					addAxisValue(dim);
				} else {
					// Any other element is built by the owner document, which must be set; a null
					// result is dropped without error.
					IMapInfo mi = getOwnerDocument().createMapInfo(child);
					if (mi != null) {
						appendChild(mi);
					}
				}
			}
		}
	}

	/**
	 * 获取子一级层次的集合。
	 * @return
	 */
	@Override
	public List<IMapInfo> getChildren() {
		// Lazy creation lets writeContent and ImportChildren iterate without a null check.
		if (children == null) {
			children = new ArrayList<IMapInfo>();
		}
		return children;
	}

	private String applicableCtrl;

	/**
	 * {@code <section @applicableCtrl>}
	 *
	 * @return
	 */
	@Override
	public String getApplicableCtrl() {
		return applicableCtrl;
	}

	/**
	 * {@code <section @applicableCtrl>}
	 *
	 * @param value
	 */
	@Override
	public void setApplicableCtrl(String value) {
		applicableCtrl = value;
	}

	/**
	 * 当前对象表示的业务对象转换为文档对象模型中的节点。
	 */
	public void Install() {
	}

	/**
	 * 更新属性
	 */
	public void UpdateProperties() {
	}

	/**
	 * 从文档对象模型中的节点中的除去。
	 */
	public void UnInstall() {
	}
	
	@Override
	public int hashCode() {
		// Hashes by name while equals below is identity only.
		return this.name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return false;
	}

	/**
	 * 比较两个版本信息。
	 *
	 * @param version1
	 * @param version2
	 * @return 当前版本大于比较版本, 返回true, 否则返回false
	 */
	public boolean CompareVersion(Version version1, Version version2) {
		// 为空返回false
		if (version1 == null) {
			// A null first version never counts as newer; a non-null first against a null second
			// always does.
			return false;
		}
		// 如果比较对象为空, 返回true
		if (version2 == null) {
			return true;
		}
		// Versions are compared as decimals: "1.2" against "1.10" parses to 1.2 and 1.1, so 1.2
		// wins; an unparsable version counts as 0.
		if (parseVersionNumber(version1.version) > parseVersionNumber(version2.version)) {
			return true;
		}
		if (parseVersionNumber(version1.version) < parseVersionNumber(version2.version)) {
			return false;
		}

		// 版本相同, 比较时间
		return isNumberGreater(version1.time, version2.time);
	}

	/**
	 * 比较时间, 如果是数字类型, 采用数字类型比较, 否则只返回true
	 *
	 * @param time1
	 * @param time2
	 * @return
	 */
	private boolean isNumberGreater(String time1, String time2) {
		try {
			// Times "20" and "3" compare as 20 > 3 and give true; equal times give false; a null
			// or non-numeric time makes Integer.valueOf throw and the result is true.
			if (Integer.valueOf(time1) > Integer.valueOf(time2)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return true;
		}
	}

	private double parseVersionNumber(String version) {
		try {
			// Any parse failure, including a null version, yields 0 so the comparison can go on.
			return Double.valueOf(version).doubleValue();
		} catch (Exception ex) {
			return 0;
		}
	}
	//#endregion 内容

	//#region Section Status
	private SectionStatus sectionStatus;

	public SectionStatus getSectionStatus() {
		// A null status reads as None, which writeContent treats as "no status attribute".
		return sectionStatus == null ? SectionStatus.None : sectionStatus;
	}

	public void setSectionStatus(SectionStatus value) {
		sectionStatus = value;
	}
	//#endregion

	//#region GetVerticalActiveRegion
	private RowModel rowModel;

	/**
	 * 获取垂直拟制区域的行模模型。
	 * @return
	 */
	@Override
	public RowModel getRowModel() {
		return rowModel;
	}

	/**
	 * 设置垂直拟制区域的行模模型。
	 * @param value
	 */
	@Override
	public void setRowModel(RowModel value) {
		rowModel = value;
	}

	/**
	 * 获取使用当前活动文档的内容项。
	 * <code><region @activeContentRegion/></code>
	 *
	 * @return
	 */

	private String activeContentRegion;

	@Override
	public String getActiveContentRegion() {
		return activeContentRegion;
	}

	@Override
	public void setActiveContentRegion(String value) {
		activeContentRegion = value;
	}

	//#endregion

	/**
	 * 比较两个业务表的虚拟业务表格列表是否相等。
	 *
	 * @param region
	 * @return
	 */
	private boolean tuplesEqual(MapRegion region) {
		if (tupleRef == null && region.tupleRef == null) {
			return true;
		}
		if (tupleRef == null || region.tupleRef == null) {
			return false;
		}
		// A null list and an empty list are not treated as equal, because only the null checks
		// above apply.
		if (tupleRef.size() != region.tupleRef.size()) {
			return false;
		}

		// Each tuple here needs an IsEquals match in the other list. With equal sizes this ignores
		// order, and each match is used only once, so duplicates are counted.
		List<VirtualTuple> rest = new ArrayList<VirtualTuple>(region.tupleRef);
		for (VirtualTuple tuple : tupleRef) {
			boolean hasTuple = false;

			for (VirtualTuple t : rest) {
				// For example, [A, A, B] against [A, B, B]: the second A finds no match left in
				// rest, so the result is false.
				if (tuple.IsEquals(t)) {
					hasTuple = true;
					rest.remove(t);
					break;
				}
			}
			if (!hasTuple) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 比较两个业务表的行模型是否相等。
	 *
	 * @param region
	 * @return
	 */
	private boolean rowModelEquals(MapRegion region) {
		// Two missing row models count as equal; exactly one missing counts as different.
		if (getRowModel() == null && region.getRowModel() == null) {
			return true;
		}
		if (getRowModel() == null || region.getRowModel() == null) {
			return false;
		}
		return getRowModel().IsEquals(region.getRowModel());
	}

	@Override
	public boolean syncFrom(IMapInfo from, SyncType syncType, boolean sync) {
		// The base class syncs its own part first; its result is not used, so a non-MapRegion
		// source returns false.
		super.syncFrom(from, syncType, sync);

		MapRegion other = (from instanceof MapRegion) ? (MapRegion) from : null;
		if (other == null) {
			return false;
		}
		boolean hasChange = false;

		// helpId is synced under the HelpId flag alone, and again below under Mapping.
		if (syncType.contains(SyncType.HelpId) && !StringUtils.equals(helpId, other.helpId)) {
			helpId = other.helpId;
			hasChange = true;
		}

		if (syncType.contains(SyncType.Mapping)) { // Mapping
			// ignorePeriod is copied without setting hasChange.
			if (this.ignorePeriod != other.isIgnorePeriod()) {
				this.ignorePeriod = other.isIgnorePeriod();
			}

			if (!StringUtils.equals(getTitle(), other.getTitle())) {
				title = other.title;
				hasChange = true;
			}

			if (this.isSupervision != other.isSupervision) {
				this.isSupervision = other.isSupervision;
				hasChange = true;
			}

			if (!StringUtils.equals(applicableCtrl, other.applicableCtrl)) {
				applicableCtrl = other.applicableCtrl;
				hasChange = true;
			}

			if (!StringUtils.equals(this.applicableCtrlXPath, other.applicableCtrlXPath)) {
				this.applicableCtrlXPath = other.applicableCtrlXPath;
				hasChange = true;
			}

			if (convertSummaryRule != other.convertSummaryRule) {
				convertSummaryRule = other.convertSummaryRule;
				hasChange = true;
			}

			if (!StringUtils.equals(convertText, other.convertText)) {
				convertText = other.convertText;
				hasChange = true;
			}

			if (this.annotation != other.annotation) {
				this.annotation = other.annotation;
				hasChange = true;
			}

			// The version is copied into this region's own Version object, and a missing source
			// version leaves the local one alone; neither case counts as a change.
			if (other._Version != null) {
				if (_Version == null) {
					_Version = new Version();
				}
				_Version.version = other._Version.version;
				_Version.time = other._Version.time;
			}

			if (!StringUtils.equals(this.helpId, other.helpId)) {
				this.helpId = other.helpId;
				hasChange = true;
			}

			if (matrix != other.matrix) {
				matrix = other.matrix;
				hasChange = true;
			}
			if (!StringUtils.equals(matrixTablePrefix, other.matrixTablePrefix)) {
				matrixTablePrefix = other.matrixTablePrefix;
				hasChange = true;
			}

			// 如果数据模型不同
			if (!rowModelEquals(other)) {
				// The row model is replaced by a clone of the source's, or cleared when the source
				// has none.
				rowModel = null;
				if (other != null && other.getRowModel() != null) {
					rowModel = other.getRowModel().clone();
				}
				hasChange = true;
			}
			if (!tuplesEqual(other)) {
				hasChange = true;
				// On any difference the whole tuple list is rebuilt from clones of the source
				// tuples.
				getTupleRef().clear();
				if (other.getTupleRef().size() > 0) {
					for (VirtualTuple tuple : other.getTupleRef()) {
						getTupleRef().add(tuple.clone());
					}
				}
			}

			if (keyAction != other.keyAction) {
				keyAction = other.keyAction;
				hasChange = true;
			}
			if (!StringUtils.equals(keyCode, other.keyCode)) {
				keyCode = other.keyCode;
				hasChange = true;
			}
			if (!StringUtils.equals(keyActionTitle, other.keyActionTitle)) {
				keyActionTitle = other.keyActionTitle;
				hasChange = true;
			}
			if (!StringUtils.equals(otherKeyActionsRaw, other.otherKeyActionsRaw)) {
				otherKeyActionsRaw = other.otherKeyActionsRaw;
				// Clearing the cache makes getOtherActions reparse the new raw string on next use.
				otherActions2 = null;
				hasChange = true;
			}

			if (!StringUtils.equals(getConcept(), other.getConcept())) {
				setConcept(other.getConcept());
				hasChange = true;
			}

			if (!StringUtils.equals(getPeriodRef(), other.getPeriodRef())) {
				setPeriodRef(other.getPeriodRef());
				hasChange = true;
			}

			// countConcept is copied on every Mapping sync and never counts as a change.
			setCountConcept(other.getCountConcept());

			// 如果维度中的值不同
			if (!isSameAxisValues(other)) {
				hasChange = true;
				// Axis values are reset and rebuilt from clones of the source's values whenever
				// isSameAxisValues reports a difference.
				getAxisValues = null;

				if (other.getAxisValues() != null) {
					for (AxisValue value : other.getAxisValues()) {
						addAxisValue(value.clone());
					}
				}
			}
		}

		if (syncType.isSyncChildren()) {
			// syncChildrenFrom comes first in the || so it runs even when a change was already
			// found.
			hasChange = syncChildrenFrom(from.getChildren(), syncType, sync) || hasChange;
		}
		return hasChange;
	}

	private String helpId;

	@Override
	public String getHelpId() {
		return helpId;
	}

	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	@Override
	public void rename(Map<String, String> mapper) {
		if (!StringUtils.isEmpty(this.getPrimarySection())) {
			// The rename table maps old names to new; a missing key leaves primarySection
			// unchanged and only prints a notice.
			String n = mapper.get(this.getPrimarySection());
			if (n != null)
				this.setPrimarySection(n);
			else
				System.err.print("rename tag primarySection not found: " + this.getPrimarySection());
		}

		if (!StringUtils.isEmpty(this.applicableCtrl))
			this.applicableCtrl = renameApplicableCtrlCaption(this.applicableCtrl, mapper);

		// Local references are renamed before the base class applies its own renaming.
		super.rename(mapper);
	}

	@Override
	public String getHelpText() {
		return null;
	}

	@Override
	public boolean hasKeyAction(KeyActionType value) {
		if (value == null) {
			return false;
		}
		// Compares the stored field, so a null key action matches no value here, and the check
		// falls through to the other actions.
		if (this.keyAction == value) {
			return true;
		}
		for (DefaultKeyAction a : getOtherActions()) {
			if (a.getKeyAction() == value) {
				return true;
			}
		}
		return false;
	}

	//#region BEGIN IKeyAction
	@Override
	public String getKeyCode() {
		return keyCode;
	}

	@Override
	public void setKeyCode(String value) {
		keyCode = value;
	}

	@Override
	public KeyActionType getKeyAction() {
		// A null key action reads as None, the same default writeContent uses to omit the
		// attribute.
		return keyAction == null ? KeyActionType.None : keyAction;
	}

	@Override
	public void setKeyAction(KeyActionType value) {
		keyAction = value;
	}

	@Override
	public String getKeyActionTitle() {
		return keyActionTitle;
	}

	@Override
	public void setKeyActionTitle(String value) {
		keyActionTitle = value;
	}

	/**
	 * Parsed form of otherKeyActionsRaw, filled lazily; every path that changes the raw string
	 * sets this back to null.
	 */
	private DefaultKeyAction[] otherActions2;

	/**
	 * @see #setOtherActions(DefaultKeyAction[])
	 */
	@Override
	public DefaultKeyAction[] getOtherActions() {
		if (otherActions2 == null) {
			// The raw string is the single source of truth; the parsed array is rebuilt from it
			// only when the cache is empty.
			otherActions2 = DefaultKeyAction.parse(otherKeyActionsRaw);
		}
		return otherActions2;
	}

	@Override
	public void setOtherActions(DefaultKeyAction[] value) {
		// Stores the actions in serialized form so writeContent can emit them as the
		// otherKeyActions attribute.
		otherKeyActionsRaw = DefaultKeyAction.toJsonString(value);
		otherActions2 = null;
	}

	@Override
	public IKeyAction getLevelValue(int level) {
		// No per-level key actions exist for a business table, so every level yields null.
		return null;
	}
	//#endregion END IKeyAction

    private boolean annotation;
    /**
     * Set from isAnnotation when parsing and written back as isAnnotation="true" only when true.
     */
    public boolean isAnnotation() {
        return annotation;
    }
}
