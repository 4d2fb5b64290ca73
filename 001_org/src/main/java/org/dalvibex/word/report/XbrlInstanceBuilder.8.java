package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtBidirectional;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.OrderedList;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	String baseName;
	boolean addTagAttribute;
	private ValidateResult validateResult3;
	private OpenXmlValidator buildState;
	private HashSet<XdmNode> processedNodes = new HashSet<XdmNode>(); // 顶层映射已处理的控件节点；

	private boolean foreignDocument;
	private List<SectionInstance> compareTasks = new ArrayList<SectionInstance>();

	static class ControlRowPair {
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() {
			return control;
		}

		WdRow getRow() {
			return row;
		}

		ControlRowPair(WdContentControl control, WdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	static class TupleTable {
		private final VirtualTuple tuple;
		private final WdTable table;

		VirtualTuple getTuple() {
			return tuple;
		}

		WdTable getTable() {
			return table;
		}

		TupleTable(VirtualTuple tuple, WdTable table) {
			this.tuple = tuple;
			this.table = table;
		}

		/**
		 * Relies on tuple being non-null. equals compares both members by identity, so only the
		 * same tuple and table objects match.
		 */
		@Override
		public int hashCode() {
			return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TupleTable) {
				TupleTable e = (TupleTable) obj;
				return e.table == table && e.tuple == tuple;
			}

			return false;
		}
	}

	private void wrapSectionRows(MapSection section) {
		OrderedList buff = section.findMiniPlaceholder(null);
		if (buff.size() == 0)
			return;
		if (_activeDocument.getDocumentElement().getDocumentOrder() == 0)
			_activeDocument.updateOrders();
		if (section.getRepeatable() == RepeatType.Section) {
			List<TopVisualElement> breaks = new ArrayList<TopVisualElement>();
			Map<TopVisualElement, IMapInfo> breakMap = new HashMap<TopVisualElement, IMapInfo>();
			for (int ti = 0, size = buff.size(); ti < size; ti++) {
				IMapInfo mp = (IMapInfo) buff.get(ti);
				List<IWordControl> list = _activeDocument.getContentControlsFromName(mp.getName());
				if (list == null || list.size() == 0)
					continue;
				for (IWordControl control : list) {
					TopVisualElement br = XdmHelper.getParentTopVisualElement(control.getDom());
					if (br == null)
						continue;

					XdmElement e = br instanceof XdmElement ? (XdmElement) br : null;
					if (e == null || e.getParent() == null)
						continue;

					if (breaks != null && !breaks.contains(br)) {
						if (e.getDocumentOrder() == 0)
							_activeDocument.updateOrders();
						breaks.add(br);
						breakMap.put(br, mp);
					}
				}
			}

			if (breaks.isEmpty())
				return;

			// Sorting puts the blocks in document order, which is why both places above refresh
			// the orders when an element still reports order 0.
			Collections.sort(breaks);
			int[] positions = new int[breaks.size()]; // 顺序和标签的位置顺序对应，快速获取块内容的顺序编号；
			for (int i = 0; i < breaks.size(); i++) {
				// Each sorted block gets the index of its mapping within the section's placeholder
				// list. For example, mappings A, B, C whose blocks appear as A B C A B give
				// positions 0 1 2 0 1, so the drop back to 0 marks where the second repeat starts.
				positions[i] = buff.indexOf(breakMap.get(breaks.get(i)));
			}

			int size = breaks.size();
			for (int i = 0; i < size; i++) {
				TopVisualElement tag = breaks.get(i);
				int topPos = positions[i];

				XdmElement dom = tag instanceof XdmElement ? (XdmElement) tag : null;
				if (dom == null)
					continue;

				MapSection sectionMapping = null;
				Object map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
				if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null)
					continue;

				if (i + 1 == size) // 最后一个？需要单独添加；
					wrapElementRange(section, breaks, i, i);

				for (int t = i + 1; t < size; t++) {
					dom = breaks.get(t) instanceof XdmElement ? (XdmElement) breaks.get(t) : null;
					int pos = positions[t];
					if (dom == null)
						continue;

					sectionMapping = null;
					map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
					// A block that is not itself a section and sits at a later placeholder
					// position extends the current repeat, and topPos moves up to it.
					if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) == null && pos > topPos) {
						if (t == size - 1) // 最后一个？需要单独添加；
							wrapElementRange(section, breaks, i, t);
						topPos = pos;
						continue;
					}

					// A block already mapped to a section ends the run just before it. Setting i =
					// t makes the outer i++ skip that section block.
					if (sectionMapping != null) {
						wrapElementRange(section, breaks, i, t - 1);
						i = t;
						break;
					}

					// A position that is not higher than the last one begins a new repeat. Setting
					// i = t - 1 makes the outer loop restart at t.
					if (pos <= topPos) {
						wrapElementRange(section, breaks, i, t - 1);
						i = t - 1;
						break;
					}
				}
			}

			return;
		}

		// In a non-repeatable section, every run of blocks between section-mapped blocks becomes
		// one wrapped range, whatever the placeholder order.
		List<TopVisualElement> breaks = new ArrayList<TopVisualElement>();
		for (int ti = 0, size = buff.size(); ti < size; ti++) {
			IMapInfo mp = (IMapInfo) buff.get(ti);
			List<IWordControl> list = _activeDocument.getContentControlsFromName(mp.getName());
			if (list == null || list.size() == 0)
				continue;
			for (IWordControl control : list) {
				TopVisualElement br = XdmHelper.getParentTopVisualElement(control.getDom());
				if (br == null)
					continue;

				XdmElement e = br instanceof XdmElement ? (XdmElement) br : null;
				if (e == null || e.getParent() == null)
					continue;

				if (breaks != null && !breaks.contains(br)) {
					breaks.add(br);
				}
			}
		}

		Collections.sort(breaks);

		int size = breaks.size();
		for (int i = 0; i < size; i++) {
			TopVisualElement tag = breaks.get(i);
			XdmElement dom = tag instanceof XdmElement ? (XdmElement) tag : null;
			if (dom == null)
				continue;

			MapSection sectionMapping = null;
			Object map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
			if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null)
				continue;

			if (size == 1) // 只有一个?直接添加就可以；
				wrapElementRange(section, breaks, i, i);
			for (int t = i + 1; t < size; t++) {
				dom = breaks.get(t) instanceof XdmElement ? (XdmElement) breaks.get(t) : null;
				if (dom == null)
					continue;
				sectionMapping = null;
				map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
				if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null) {
					wrapElementRange(section, breaks, i, t - 1);
					i = t;
					break;
				}

				if (t == size - 1) {// 最后一个？需要单独添加；
					wrapElementRange(section, breaks, i, t);
				}
			}
		}
	}

	/**
	 * Wraps the blocks from index i to t, both included, in a new content control for the section.
	 * The control is placed where the first block's body-level element stood.
	 */
	private void wrapElementRange(MapSection section, List<TopVisualElement> breaks, int i, int t) {
		XdmElement start = (XdmElement) breaks.get(i);
		WdContentControl newNode = _activeDocument.createContentControl(section);
		XdmElement table = XdmHelper.getBodyChildElement(start);
		XdmElement parent = table.getParent();
		// A detached element returns here before anything is inserted, so the new control is never
		// cached.
		if (parent == null)
			return;

		// The control is inserted before the element is moved, so the wrapped content keeps its
		// place in the body.
		parent.insertBefore(newNode, table); // 替换掉元素；
		XdmElement parent2 = newNode.getContent();
		parent2.appendChild(table);
		for (int x = i + 1; x <= t; x++) {
			TopVisualElement topVisualElement2 = breaks.get(x);
			XdmElement e2 = start instanceof XdmElement ? (XdmElement) topVisualElement2 : null;
			if (e2 == null)
				continue;
			parent2.appendChild(e2);
		}

		_activeDocument.cacheControl(newNode);
	}


	/**
	 * Created on first use and reused afterwards. Without a process context, the report key and
	 * image config stay null.
	 */
	OpenXmlValidator getOrCreateUnitBuilder() {
		if (buildState == null) {
			OpenXmlValidator ubuild = new OpenXmlValidator(serverContext, this);
			ubuild.result = validateResult3;
			ubuild.document = _activeDocument;
			ubuild.setMapping(mapping);
			String reportKey = null;
			String config = null;
			if (processContext != null) {
				reportKey = processContext.getDeptCode();
				config = processContext.getSourceSystem();
			}
			ubuild.reportKey = reportKey;
			ubuild.imageConfigKey = config;
			buildState = ubuild;
		}

		return buildState;
	}

	private void sendCompareMessages() {
		for (SectionInstance e : compareTasks) {
			MapSection s = e.section;
			if (!s.isCmpData())
				continue;
			ComparisonValidator comparer = new ComparisonValidator(getTaxonomySet());
			comparer.addSection(s, e.instance);

			if (comparer.hasGroups())// 有效比较组才进行校验；
			{
				for (XbrlMessage m : comparer.buildMessages(getXbrlInstance()).values()) {
					m.setMessage(m.getId() + ": " + m.getMessage());
					sendMessage(m);
				}
			}
		}
	}

	/**
	 * 根据报告中数值的正负判定是否启用减项负数标签；
	 */
	private void resolveNegatedValues() {
		if (getMapping() == null)
			return;

		int vp = 0;
		int vn = 0;
		WordDocument doc = _activeDocument;
		boolean autoNegated = getActiveTemplate() != null ? getActiveTemplate().isAutoEnableNegatedLabel() : false;

		Map<WdTable, Map<IWordControl, Boolean>> vt = autoNegated ? new HashMap<WdTable, Map<IWordControl, Boolean>>()
				: null;
		for (IMapInfo m : getMapping().getAllMapping().values()) {
			if (!(m instanceof MapItemType))
				continue;

			MapItemType itm = (MapItemType) m;
			if (!itm.showNegatedValue())
				continue;

			List<IWordControl> list = doc.getContentControlsFromName(itm.getName());
			if (list == null || list.size() <= 0)
				continue;

			for (IWordControl c : list) {
				String value = c.getInnerText();
				value = CLRString.trim(value);
				if (value.length() <= 0)
					continue;

				Boolean v = null;
				char head = value.charAt(0);
				// A leading '-', '(' or full-width '（' counts as negative, but only when the text
				// also holds a digit.
				if (head == '-' || head == '(' || head == '（') {
					if (value.length() == 1 || !StringHelper.containsDigit(value))
						continue;
					vn++;
					v = true;
				} else {
					// Only the exact text "0" is skipped. Any other non-negative text, numeric or
					// not, counts as positive.
					if ("0".equals(value)) {
						continue;
					}
					vp++;
					v = false;
				}

				if (autoNegated) {
					WdTable t = c.getOwnerTable();
					if (t != null) {
						Map<IWordControl, Boolean> values = vt.get(t);
						if (values == null) {
							values = new HashMap<IWordControl, Boolean>();
							vt.put(t, values);
						}
						values.put(c, v);
					}
				}
			}
		}

		if (autoNegated) {
			// 重置为空；
			for (IMapInfo root : mapping.getChildren()) {
				if (root.hasKeyAction(KeyActionType.SignRefStatement)) {
					List<IWordControl> refStart = doc.getContentControlsFromName(root.getName());
					for (IWordControl c2 : refStart) {
						List<XdmElement> temps = XdmHelper.getTypedChildren(c2.getDom(), WordDocument.tbl);
						for (XdmElement tb : temps) {
							if (tb instanceof WdTable) {
								((WdTable) tb).setNegated(null);
							}
						}
					}
				}
			}

			for (Map.Entry<WdTable, Map<IWordControl, Boolean>> ve : vt.entrySet()) {
				int v1 = 0;
				int v2 = 0;

				// 只检查前几条，快速判定；
				int seek = 0;
				MapItemType mitm = null;
				// Only controls whose item resolves to a section are counted, and the loop stops
				// after six of them.
				for (IWordControl rc : ve.getValue().keySet()) {
					mitm = mapping.getItem(rc.getSourceTag());
					MapSection m = mitm != null ? mitm.getTrueSection() : null;
					if (m == null)
						continue;

					if (m.hasKeyAction(KeyActionType.SignRefStatement))
						v1 += 1;
					else
						v2 += 1;

					if (++seek > 5)
						break;
				}

				// When most sampled controls belong to sign-reference sections, the table's sign
				// is left unset. Its values are also taken out of the document-wide tallies.
				if (v1 > v2) {
					ve.getKey().setNegated(null); // 重置为空；

					for (Boolean vs : ve.getValue().values()) {
						if (vs == null)
							continue;
						if (vs) // 撤销该表格内的正负计数；
							vn--;
						else
							vp--;
					}

					continue;
				}

				v2 = 0;
				v1 = 0;
				WdTable table = ve.getKey();
				for (Map.Entry<IWordControl, Boolean> c : ve.getValue().entrySet()) {
					if (c.getValue() == null)
						continue;
					if (c.getValue())
						v2++;
					else
						v1++;
				}
				// A table is marked negated only when its negative values strictly outnumber its
				// positive ones; a tie leaves it unchanged.
				if (v2 > v1) {
					table.setNegated(true);
				}
			}

			applyEquityNegatedLabels();
		}

		// The template label is switched on only when no positive values remain. For example,
		// vn=3, vp=0 enables it, while vn=3, vp=1 only warns, and only when automatic per-table
		// handling is off.
		if (vn > vp) {
			if (vp == 0) {
				_template.setEnableNegatedLabel(true); // 显示负数标签；
			} else {
				if (!autoNegated) {
					sendMessage(new XbrlMessage("COMM",
							"根据当前报告数据，可能需要在“报告属性”设置“减项负数填列（财报）”，本次数据抽取未做取反处理！", MsgLevel.Warning, null));
				}
			}
		}
	}

	private void applyEquityNegatedLabels() {
		// The decision uses only this concept's items that sit in cells of the owners' equity
		// changes statement.
		MapItemType[] items = mapping.getConceptItems("clcid-pte:KuCunGu");
		if (items.length == 0)
			return;

		List<WdTable> tables = new ArrayList<WdTable>();
		for (MapItemType item : items) {
			if (!item.isNegatedLabel())
				continue;
			// 可作为判定依据的一般是所有者权益表格内的概念；
			if (StringUtils.isEmpty(item.getCellAddress()))
				continue;
			if (item.getParent() == null || !StringUtils.contains(item.getParent().toString(), "所有者权益变动表"))
				continue;

			for (IWordControl ctl : _activeDocument.getContentControlsFromName(item.getName())) {
				WdTable t = ctl.getOwnerTable();
				// Each table is decided once, even when several items point into it.
				if (t == null || tables.contains(t))
					continue;

				// 统计同一表格内这些概念的正负值个数；
				int pos = 0;
				int neg = 0;
				List<IWordControl> list2 = new ArrayList<IWordControl>();
				for (MapItemType item2 : items) {
					IWordControl ctl2 = t.getContentControlFromName(item2.getName());
					if (ctl2 == null)
						continue;
					// Controls with unparseable or zero values still get the label. They are just
					// not counted toward the sign.
					list2.add(ctl2);
					BigDecimal v = StringHelper.tryDecimal(ctl2.getInnerText());
					if (v == null)
						continue;
					if (v.signum() == 1)
						pos++;
					else if (v.signum() == -1)
						neg++;
				}

				// Ties and all-zero tables give false.
				boolean sign = neg > pos;
				for (IWordControl ctl2 : list2) {
					WdCell cell = ctl2.getTargetCell();
					if (cell == null)
						continue;
					cell.setNegatedLabel(sign);
				}

				tables.add(t);
			}
		}

	}

	/**
	 * 尝试对案例配置用注册的股票代码来抽取；
	 */
	private void applyStockCodeFromBidi() {
		if (_template == null || _activeDocument == null)
			return;

		if (_template.getAppInfo() == null || _template.getAppInfo().isEmptyBidi())
			return;

		List<XmtBidirectional> list = _template.getAppInfo().getBidirectionalItems().getItems();
		if (list == null)
			return;

		for (XmtBidirectional item : list) {
			if (StringUtils.isEmpty(item.Tag))
				continue;
			if (!"STOCK_CODE".equals(item.Value)) // 股票代码使用这个属性；
				continue;

			IWordControl ctl = _activeDocument.getContentControlFromName(item.Tag);
			if (ctl == null)
				continue;
			String stockCode = ctl.getInnerText();
			if (stockCode != null)
				stockCode = stockCode.trim();
			if (StringUtils.isEmpty(stockCode)) {
				continue;
			}

			// The stock code replaces the identifier only while it is empty or "999999". Once set,
			// later bidirectional items no longer override it.
			if (StringUtils.isEmpty(getDefaultIdentifier()) || "999999".equals(getDefaultIdentifier())) {
				setDefaultIdentifier(stockCode);
				_template.getInstance().getContexts().company = stockCode;
			}
		}
	}

	private void bindMapInfo(IMapInfo m, DocumentMapping mm, int depth) {
		String tag = m.getName();

		List<IWordControl> list = _activeDocument.getContentControlsFromName(tag);
		if (list == null || list.size() <= 0) {
			// 没有控件时，只处理区域或章节的子节点；
			if (m != null && (m instanceof MapRegion || m instanceof MapSection))
			{
				boolean hasRules = false;
				if (m.getChildren() != null) {
					for (IMapInfo ch : m.getChildren()) {
						hasRules = hasRules || buildRulesFrom(ch);
						if (hasRules)
							break;
					}
				}

				if (hasRules) {
					for (IMapInfo ch : m.getChildren()) {
						bindMapInfo(ch, mm, depth);
					}
				}
				flushPendingTuples(mm, instance);
			}
			return;
		}

		MapSection regionIn = m instanceof MapSection ? (MapSection) m : null;
		if (regionIn != null) {
			MapRegion rg = regionIn.getRepeatableChapter();
			if (rg != null) {
				// 预处理重复章节；
				prepareRepeatableChapter(regionIn, instance);
			}
		}

		for (IWordControl c : list) {
			WdRange range = c.getRange();

			// Only top-level controls are recorded, so nested bindings do not mark their own
			// nodes.
			if (depth == 0)
				processedNodes.add(c.getDom()); // 记录已处理节点；

			applyRegionMapping(m, mm, range, c);

			if (range == null)
				continue;

			switch (m.getMapType()) {
				case Item:
				case SectionRef:
				case TextBlock: {
					MapItemType item = null;
					item = m instanceof MapItemType ? (MapItemType) m : null;
					if (item == null)
						break;

					countTrueSection(item);
					createFactFromRange(range, item, mm, c);

					if (item.getChildren() != null && item.getChildren().size() > 0) {
						for (IMapInfo c2 : item.getChildren()) {
							bindMapInfo(c2, mm, depth + 1);
						}
					}

					break;
				}
				case STable: {
					MapSection mapSection = (MapSection) m;
					bindSection(range, mapSection, mm, instance);
				}
				break;
				case Region:
					MapRegion mapRegion = (MapRegion) m;
					buildRegion(range, mapRegion, mm, instance);
					break;
				case Tuple2: {
					MapTuple tuple = m instanceof MapTuple ? (MapTuple) m : null;
					if (tuple == null) // 数据不匹配
						break;
					ControlRowPair check = buildTuple(c, null, tuple, mm, instance);

					// 以同样方法再次检查其余的行是否为元组（或延续）；
					while (check != null) {
						if (check.getControl() != null
								&& !StringUtils.equals(check.getControl().getTag(), tuple.getName()))
							break;

						check = buildTuple(check.getControl(), check.getRow(), tuple, mm, instance);
					}
				}
				break;
				case MultipleRows:
					bindRangeMapping(range, m, mm, instance);
					break;
				case AxisTuple2:
					MapAxisTuple axis = m instanceof MapAxisTuple ? (MapAxisTuple) m : null;
					if (axis != null) {
						buildAxisTuple(c, axis, mm, instance);
					}
					break;
			}
		}

		// Tuples collected across all controls of this mapping are written out once here.
		flushPendingTuples(mm, instance);
	}

	/**
	 * True when the mapping, or a region below it, has a control in the document. Only regions are
	 * searched downward; other types are checked at their own node only.
	 */
	private boolean buildRulesFrom(IMapInfo inf) {
		// 判断映射或其下级区域在文档中是否存在控件；
		if (inf == null)
			return false;

		List<IWordControl> list2 = _activeDocument.getContentControlsFromName(inf.getName());
		boolean exist = list2 != null && list2.size() > 0;
		if (!exist && inf instanceof MapRegion) {
			// 不存在当前节点，向下遍历；
			for (IMapInfo cc : inf.getChildren()) {
				exist = buildRulesFrom(cc);
				if (exist)
					return true; // 只要条件成立即可向下处理；
			}
		}
		return exist;
	}

	private void bindSection(WdRange range, MapSection m, DocumentMapping mm, XdmElement
			fact) {
		// foreignDocument is cleared even when building the section throws.
		try {
			if (m.isNoExport()) {
				// 该区域隐藏，不用于匹配；
				addSectionRange(range, m, mm);
			} else
				buildSection(range, m, mm, instance);
		} finally {
			foreignDocument = false;
		}
	}

	private void normalizeSectionTables(WdRange range, MapSection m) {
		// 规范化表格的纵向合并单元格；
		for (WdTable t : range.getTables()) {
			t.normalizeVMerge(m.getOwnerDocument());
		}
	}

	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

}
