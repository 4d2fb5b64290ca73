package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdElement;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WordBuilder implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);
	private ServerContext serverContext;
	private String periodDurationContextId;
	private String endContextId;

	private Set<Fact> factSet = new HashSet<Fact>();

	private WordDocument wordDocument2;
	/**
	 * 当前映射配置
	 */
	private DocumentMapping documentMapping2;

	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair)) {
				return false;
			}
			StringPair p = (StringPair) obj;
			if (getFirst().equals(p.getFirst()) && getSecond().equals(p.getSecond())) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Both fields must be non-null, because equals and hashCode dereference them directly.
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	private boolean matchesTuple(Fact fact, MapTuple tuple, DocumentMapping mapping) {
		if (fact == null || tuple == null) {
			return false;
		}

		// _Tuple，_Tuple_1为原始内嵌填充样式
		IMapInfo parent = tuple.parent;
		while (parent != null && parent.getMapType() != MapType.Section) {
			parent = parent.getParent();
		}
		// In a special section the match depends only on the fact's tag equalling the tuple name.
		// The concept checks below are skipped.
		if (parent != null && ((MapSection) parent).getSpecial() == 1) {
			// 必须是特殊块，才能使用这种算法
			return StringUtils.equals((String) fact.getTag(), tuple.name);
		}

		List<Fact> facts = fact.getFacts();
		List<MapConcept> concepts = new ArrayList<MapConcept>();
		List<IMapInfo> children = tuple.getChildren();
		for (IMapInfo item : children) {
			if (item instanceof MapConcept) {
				concepts.add((MapConcept) item);
			} else {
				collectConcepts(item, concepts);
			}
		}

		boolean match = false;
		boolean exist = false;

		ContextBuilder contextBuilder = getContextBuilder(mapping);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(tuple.getCatalogConcept())) {
			XbrlConcept catalog = findConcept(mapping, tuple.getCatalogConcept());
			catalog.getQName();
			List<Fact> synchFacts = new ArrayList<Fact>();
			for (Fact item : facts) {
				if (catalog.equals(item.getConcept())) {
					synchFacts.add(item);
				}
			}
			// With a catalog concept set, the tuple matches only when exactly one catalog fact
			// exists and its text equals the configured value. No fact or several facts are logged
			// and rejected.
			if (synchFacts.isEmpty()) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(),
						tuple.getCatalogConcept()));
			} else if (synchFacts.size() > 1) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(),
						tuple.getCatalogConcept(), synchFacts));
			} else {
				if (synchFacts.size() == 1) {
					if (org.apache.commons.lang3.StringUtils.equals(synchFacts.get(0).getInnerText(),
							tuple.getCatalogConceptValue())) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		for (MapConcept item : concepts) {
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			if (concept == null) {
				logger.error("concept not found: " + item.getConcept());
				continue;
			}
			MapItemType mapItem = (MapItemType) ((item instanceof MapItemType) ? item : null);
			if (mapItem == null) {
				continue;
			}
			QName itemName = concept.getQName();
			List<Fact> list = facts;

			if (!org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = findConcept(mapping, mapItem.getParentConcept());
				Fact parentFact = null;
				for (Fact f : facts) {
					if (f.equals(parentConcept)) {
						parentFact = f;
						break;
					}
				}
				if (parentFact != null) {
					list = parentFact.getFacts();
				}
			}

			String contextRef = contextBuilder.build(concept, mapItem);
			if (org.apache.commons.lang3.StringUtils.isEmpty(contextRef)) {
				continue;
			}
			List<?> result = fillSectionValues(list, itemName, contextBuilder.getContext(contextRef), mapItem);
			// A single resolved fact counts as a match. Zero or several facts only feed the exist
			// flag.
			if (result != null && result.size() == 1) {
				match = true;
				break;
			} else {
				if (!exist) {
					for (Fact f : list) {
						if (itemName.equals(f.getNodeName())) {
							exist = true;
							break;
						}
					}
				}
			}
		}

		// Leniency rule: the tuple is rejected only when no item matched and at least one of its
		// concepts does occur among the child facts. A tuple none of whose concepts appear at all
		// is accepted.
		if (!match && exist) {
			return false;
		} else {
			return true;
		}
	}

	private boolean matchesTuple(Fact fact, VirtualTuple tuple, DocumentMapping mapping) {
		if (fact == null || tuple == null) {
			return false;
		}

		// _Tuple，_Tuple_1为原始内嵌填充样式
		IMapInfo parent = tuple.getParent();
		while (parent != null && parent.getMapType() != MapType.Section) {
			parent = parent.getParent();
		}
		if (parent != null && ((MapSection) parent).getSpecial() == 1) {
			// 必须是特殊块，才能使用这种算法
			return StringUtils.equals((String) fact.getTag(), tuple.getName());
		}

		List<Fact> facts = fact.getFacts();
		List<MapConcept> concepts = new ArrayList<MapConcept>();
		List<IMapInfo> children = tuple.getChildren();
		for (IMapInfo item : children) {
			if (item instanceof MapConcept) {
				concepts.add((MapConcept) item);
			}
		}

		boolean match = false;

		ContextBuilder contextBuilder = getContextBuilder(mapping);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(tuple.getCatalogConcept())) {
			XbrlConcept catalog = findConcept(mapping, tuple.getCatalogConcept());
			catalog.getQName();
			List<Fact> synchFacts = new ArrayList<Fact>();
			for (Fact item : facts) {
				if (catalog.equals(item.getConcept())) {
					synchFacts.add(item);
				}
			}
			if (synchFacts.isEmpty()) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(),
						tuple.getCatalogConcept()));
			} else if (synchFacts.size() > 1) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(),
						tuple.getCatalogConcept(), synchFacts));
			} else {
				if (synchFacts.size() == 1) {
					if (org.apache.commons.lang3.StringUtils.equals(synchFacts.get(0).getInnerText(),
							tuple.getCatalogConceptValue())) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		for (MapConcept item : concepts) {
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			if (concept == null) {
				logger.error("concept not found: " + item.getConcept());
				continue;
			}
			MapItemType mapItem = (MapItemType) ((item instanceof MapItemType) ? item : null);
			if (mapItem == null) {
				continue;
			}
			QName itemName = concept.getQName();
			List<Fact> list = facts;

			if (!org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = findConcept(mapping, mapItem.getParentConcept());
				Fact parentFact = null;
				for (Fact f : facts) {
					if (f.equals(parentConcept)) {
						parentFact = f;
						break;
					}
				}
				if (parentFact != null) {
					list = parentFact.getFacts();
				}
			}

			String contextRef = contextBuilder.build(concept, mapItem);
			if (org.apache.commons.lang3.StringUtils.isEmpty(contextRef)) {
				continue;
			}
			List<?> result = fillSectionValues(list, itemName, contextBuilder.getContext(contextRef), mapItem);
			if (result != null && result.size() == 1) {
				match = true;
				break;
			}
		}
		// Unlike the MapTuple overload, there is no leniency here. Only direct MapConcept children
		// are checked, and the tuple matches only if one of them yields exactly one fact.
		return match;
	}

	/**
	 * 建立重复行标识
	 */
	private void fillRepeatedRows(MapTuple mapping, WdContentControl tableCell, Fact fact, DocumentMapping wdMap) {
		// 依次后续行，是否为重复行
		XdmNode nextSibling = tableCell.getNextSibling();
		// The control's own row is tuple fact 0, so the rows that follow start at index 1.
		int subIndex = 1;
		while (nextSibling != null) {
			XdmElement tableRow = (XdmElement) ((nextSibling instanceof XdmElement) ? nextSibling : null);
			// 不在表格内的节点跳过
			if (isInTable(tableRow)) {
				if (tableRow != null && "tr".equals(tableRow.getLocalName())) {
					boolean hasChild = false;
					for (XdmElement item : XdmHelper.descendants(tableRow, WordDocument.sdt)) {
						WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
						if (cc == null) {
							continue;
						}
						String tag = cc.getTag();
						for (IMapInfo mapInfo : mapping.getChildren()) {
							if (!org.apache.commons.lang3.StringUtils.equals(mapInfo.getName(), tag)) {
								continue;
							}
							MapItemType mapType = (MapItemType) ((mapInfo instanceof MapItemType) ? mapInfo : null);
							if (mapType != null) {
								hasChild = true;
								fillTupleItem(mapType, fact, cc, wdMap, subIndex);
							}
						}
					}
					// Repetition ends at the first row with no control mapped to this tuple, or at
					// a sibling sdt that begins the next block.
					if (!hasChild) {
						break;
					}
					subIndex++;
				} else if (tableRow != null && "sdt".equals(tableRow.getLocalName())) {
					// 到下个块，结束
					break;
				}
			}
			nextSibling = (nextSibling.getNextSibling() instanceof XdmNode) ? nextSibling.getNextSibling() : null;
		}

	}

	private int fillTupleItem(MapItemType item, Fact fact, WdContentControl cc, DocumentMapping wdMap, int subIndex) {
		// Items without a parent concept are not filled per row and always report 0.
		if (org.apache.commons.lang3.StringUtils.isEmpty(item.getParentConcept())) {
			return 0;
		}
		List<Fact> list = new ArrayList<Fact>();
		for (Fact f : fact.getFacts()) {
			if (f.isTuple()) {
				list.add(f);
			}
		}

		int result = 0;

		// Only tuple-typed child facts are counted. A row whose index has no such fact is left
		// unfilled, and 0 is returned.
		if (list.size() >= subIndex + 1) {
			result += fillFromExistingFacts(cc, item, wdMap, list.get(subIndex)) ? 1 : 0;
		}
		return result;
	}

	/**
	 * 用模板创建行
	 */
	private XdmElement createRepeatedRow(MapTuple rowMapping, Fact rowFact, WdContentControl currentControl)
			throws DataModelException {
		if (rowMapping == null || rowFact == null || currentControl == null) {
			return null;
		}
		XdmDocument xml = currentControl.getOwnerDocument();
		WordDocument wordDoc = (WordDocument) ((xml instanceof WordDocument) ? xml : null);
		// 记录当前自组Index，每次以当前最大值为起点。
		XdmElement wordDocument = xml.getDocumentElement();
		String subCountStr = wordDocument.getAttributeValue("subCount");
		// A missing or unparsable subCount counts as 0.
		int subCount = Int32.parse(subCountStr, 0);

		// 检查是否存在超过1个相同元素的Fact
		List<Fact> facts = new ArrayList<Fact>();
		for (Fact f : rowFact.getFacts()) {
			if (f.isTuple()) {
				facts.add(f);
			}
		}
		// Rows are cloned only inside a table and only when there are at least two tuple facts.
		// Otherwise null is returned and nothing changes.
		if (facts.size() > 1 && isInTable(currentControl)) {
			// 以后续行为模板。
			XdmElement content = (XdmElement) (XdmHelper.element(currentControl, "sdtContent"));
			XdmElement row = XdmHelper.element(content, "tr");
			if (row == null) {
				return null;
			}

			// 克隆Row
			WdRow lastRow = wordDoc.createRow();
			List<XdmElement> cells = XdmHelper.GetTypedChildren(row, "sdt");
			for (XdmElement item : cells) {
				WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
				if (cc == null) {
					continue;
				}
				String tag = cc.getTag();
				for (IMapInfo mInfo : rowMapping.getChildren()) {
					MapItemType mapping = (MapItemType) ((mInfo instanceof MapItemType) ? mInfo : null);
					if (mapping == null) {
						continue;
					}
					if (!org.apache.commons.lang3.StringUtils.equals(tag, mapping.getName())) {
						continue;
					}
					if (org.apache.commons.lang3.StringUtils.isEmpty(mapping.getParentConcept())) {
						// 非平铺，纵向合并单元格
						WdCell tableCell = cc.getTargetCell();
						XdmElement tcPr = XdmHelper.descendantAny(tableCell, WordDocument.tcPr);
						if (tcPr == null) {
							tcPr = new WdElement("w", "tcPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									currentControl.getOwnerDocument());
							tableCell.prependChild(tcPr);
						}
						XdmElement vMerge = XdmHelper.descendantAny(tableCell, WordDocument.vMerge);
						XdmElement gridSpan = XdmHelper.descendantAny(tableCell, WordDocument.gridSpan);
						if (vMerge == null) {
							vMerge = new WdContentControl("w", "vMerge",
									"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									currentControl.getOwnerDocument());
							tcPr.appendChild(vMerge);
						}
						// 设置位后续行，字符串内容也得为“restart”
						vMerge.setAttribute(WordDocument.val, "restart");

						WdCell newCell = wordDoc.createCell();
						XdmElement newTcPr = this
								.createWordElement("tcPr", currentControl.getOwnerDocument());
						XdmElement newTcW = this
								.createWordElement("tcW", currentControl.getOwnerDocument());

						XdmElement newVMerge = this
								.createWordElement("vMerge", currentControl.getOwnerDocument());
						XdmElement paragraph = this.createWordElement("p", currentControl.getOwnerDocument());

						newTcPr.appendChild(newTcW);
						newTcPr.appendChild(newVMerge);
						// gridSpan is copied so the continuation cell spans the same number of
						// grid columns as the original cell.
						if (gridSpan != null) {
							XdmNode child = gridSpan.getOwnerDocument().importNode(gridSpan, true);
							newTcPr.appendChild(child);
						}
						newCell.appendChild(newTcPr);
						newCell.appendChild(paragraph);
						lastRow.appendChild(newCell);
					} else {
						XdmElement controlCopy = cc;
						WdCell controlCell = cc.getControlCell();
						// When the control lies inside its cell, the whole cell is copied, so the
						// new row receives a complete cell rather than a bare control.
						if (XdmHelper.isDecedantOf(controlCopy, controlCell)) {
							// 多格包含
							controlCopy = controlCell;
						}
						XdmNode node = cc.getOwnerDocument().importNode(controlCopy, true);
						lastRow.appendChild((XdmElement) ((node instanceof XdmElement) ? node : null));
					}
				}
			}
			XdmElement last = null;
			// Row numbering continues from the subCount stored on the document element, so clones
			// from different tuples never share a subIndex. For example, a stored subCount of 3
			// and 4 tuple facts gives rows 4, 5 and 6, and 6 is written back.
			subCount += 1;
			lastRow.setAttribute("subIndex", "" + subCount);
			lastRow.clearContentControlsIdAndContent(documentMapping2);
			// 添加为下一行元素
			((IWordControl) currentControl).getParent().insertAfter(lastRow, currentControl);
			last = lastRow;
			// 克隆多行
			for (int i = 2; i < facts.size(); i++) {
				// Later rows are copied from lastRow after its ids and content were cleared, so
				// they need no second clearing.
				XdmElement node = (XdmElement) currentControl.getOwnerDocument().importNode(lastRow, true);
				subCount += 1;
				node.setAttribute("subIndex", "" + subCount);

				// 添加为下一行元素
				((IWordControl) currentControl).getParent().insertAfter(node, last);
				last = node;
			}

			// 最新subCount值
			wordDocument.setAttribute("subCount", "" + subCount);
			return last;
		}
		return null;

	}

	private XdmElement createWordElement(String name, XdmDocument mainDoc) {
		return createNamespacedElement("w", name, mainDoc);
	}

	private XdmElement createNamespacedElement(String prefix, String localName, XdmDocument mainDoc) {
		return createElement(prefix, localName, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", mainDoc);
	}

	private XdmElement createElement(String prefix, String name, String namespace, XdmDocument mainDoc) {
		return mainDoc.createElement(prefix, name, namespace);
	}

	/**
	 * 当前是否位于表格内
	 */
	private boolean isInTable(XdmElement element) {
		if (element == null) {
			return false;
		}
		XdmElement parent = element.getParent();
		// The walk stops at an ancestor whose node nature is 1, so tables beyond that node are not
		// seen.
		while (parent != null && parent.getNodeNature() != 1) {
			XdmElement obj = parent;
			if ("tbl".equals(obj.getLocalName())) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * 查找所在的表格
	 */
	private XdmElement getEnclosingTable(XdmElement element) {
		if (element == null) {
			return null;
		}
		XdmElement parent = element.getParent();
		while (parent != null && parent.getNodeNature() != 1) {
			XdmElement obj = parent;
			if ("tbl".equals(obj.getLocalName())) {
				return obj;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * 查找内容控件辅助方法
	 */
	private List<WdContentControl> findContentControls(XdmElement parent, String tag) {
		// Null, rather than an empty list, signals a null parent or empty tag. Only direct
		// children are searched.
		if (parent == null || org.apache.commons.lang3.StringUtils.isEmpty(tag)) {
			return null;
		}
		List<WdContentControl> result = new ArrayList<WdContentControl>();
		for (XdmElement item : parent.elements()) {
			WdContentControl cc = (WdContentControl) ((item instanceof WdContentControl) ? item : null);
			if (cc == null) {
				continue;
			}
			if (tag.equals(cc.getTag())) {
				result.add(cc);
			}
		}
		return result;
	}

	/**
	 * 在多个映射对应于表格中的行
	 */
	private List<WdRow> findRowsForMappings(WdTable table, List<IMapInfo> mappings) {
		if (table == null || mappings == null || mappings.size() == 0) {
			return null;
		}
		// All tags are resolved through the first mapping's owner document, so every mapping
		// passed must share that document.
		DocumentMapping mapping = mappings.get(0).getOwnerDocument();
		List<WdRow> result = new ArrayList<WdRow>();
		for (WdRow row : table.getRows()) {
			for (WdCell cell : row.getCells()) {
				IContentControl cc = cell.getTargetControl();
				if (cc != null) {
					IMapInfo mp = mapping.getMapping(cc.getTag());
					if (mappings.contains(mp)) {
						result.add(row);
						// A row is added once, even if several of its cells map to the list.
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public final String getCurrentPeriodDurationContextId() {
		return periodDurationContextId;
	}


	@Override
	public final String getCurrentPeriodInstantContextId() {
		return endContextId;
	}

	
	public final DocumentMapping getRefMapping() {
		return mappingCopy;
	}

	public final void setRefMapping(DocumentMapping value) {
		mappingCopy = value;
	}

	private DocumentMapping mappingCopy;

	public final void dispose() {
	}



	public final void removeBlank(DocumentFile file) {
	}

	@Override
	public IContentControl getRange(IWordDocument sheet, String catalogItem) {
		return null;
	}

	private XbrlStorage storage;

	@Override
	public XbrlStorage getStorage() {
		// The storage is created on first use and then reused.
		if (storage == null) {
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}

	private XmtTemplate template2;

	@Override
	public XmtTemplate getActiveTemplate() {
		return template2;
	}

	@Override
	public String getLabel(TaxonomySet dts, XbrlConcept item) {
		// Without an explicit DTS, the instance's DTS is used. With no item the result is an empty
		// string, and with no DTS it is the prefixed name.
		dts = (dts != null) ? dts : instance.getOwnerDTS();
		if (item == null || dts == null) {
			return (item != null) ? item.getPrefixedName() : "";
		}
		for (Label label : item.getLabels(dts)) {
			String lang = label.getLang();
			// The first label whose language starts with "zh" and whose role is empty or the
			// standard label role wins. Otherwise the prefixed name is returned.
			if (org.apache.commons.lang3.StringUtils.isEmpty(lang) || !lang.startsWith("zh")) {
				continue;
			}
			String role = label.getRole();
			if (org.apache.commons.lang3.StringUtils.isEmpty(role)
					|| "http://www.dalvibex.org/2003/role/label".equals(role)) {
				return label.getInnerText();
			}
		}
		return (item != null) ? item.getPrefixedName() : "";
	}

	@Override
	public DocumentMapping getMapping() {
		return documentMapping2;
	}



	@Override
	public Set<Fact> getInapplicableFacts() {
		// This is the live set, so callers' changes affect the builder.
		return factSet;
	}

	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;

	@Override
	public TaxonomySet getTaxonomySet() {
		// The instance's DTS takes precedence over the taxonomySet field.
		return (instance != null) ? instance.getOwnerDTS() : taxonomySet;
	}

	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		// Preloaded facts take precedence over the instance. With neither available, the result is
		// null.
		if (factsByName != null) {
			return factsByName;
		}
		return (instance != null) ? instance.getAllFacts(true) : null;
	}

	private AttachedFileList attachedFiles;

	public AttachedFileList getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(AttachedFileList value) {
		attachedFiles = value;
	}

	private ReportSetting reportSetting;

	private TaxonomySet taxonomySet;
	private Map<QName, List<Fact>> factsByName;
	private XbrlInstance instance;
	private Collection<String> names;

	private String outputPath;

	private void declareOoxmlNamespaces(WordDocument mainDoc) {
		try {
			XdmElement ele = mainDoc.getDocumentElement();
			// An existing markup-compatibility prefix is reused, and mc is declared only if none
			// exists.
			String prefix = ele.getPrefixOfNamespace("http://schemas.openxmlformats.org/markup-compatibility/2006");
			if (org.apache.commons.lang3.StringUtils.isEmpty(prefix)) {
				prefix = "mc";
				ele.setAttribute("xmlns:" + prefix, "http://schemas.openxmlformats.org/markup-compatibility/2006");
			}
			ele.setAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
			ele.setAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
			ele.setAttribute("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
			
			// Ignorable names w14 and wp14, so both prefixes must be declared above before this
			// attribute is written.
			ele.setAttribute(prefix + ":Ignorable", "w14 wp14");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<IMapInfo> applyScenarios(List<IMapInfo> roots) {
		// Roots are returned unchanged when there is no scenario context, no scenario roots, or
		// any failure.
		if (scenarioContext == null) {
			return roots;
		}

		try {
			List rproots = new ArrayList();

			for (IMapInfo root : documentMapping2.getAllMapping().values()) {
				if (root instanceof MapInfo) {
					((MapInfo) root).lookupScenario(rproots);
				}
			}

			if (rproots.size() == 0) {
				return roots;
			}

			// The scenario context works on a copy, so the caller's roots list is not modified
			// here.
			ArrayList<IMapInfo> copy = new ArrayList<IMapInfo>(roots);
			scenarioContext.documentMapping = documentMapping2;
			scenarioContext.initialize(rproots, wordDocument2, copy);
			return copy;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return roots;
		}
	}

	private ScenarioContext scenarioContext;
}
