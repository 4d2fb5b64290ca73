package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase
{
	/**
	 * The logger.
	 */
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	private boolean foreignDocument;
	boolean dirty;
	/**
	 * 元素对应的内容控件缓存
	 */
	private Map<String, ElementCollection> contentCache;
	private XdmElement activeElement;
	private List<IWordControl> controlList;

	/**
	 * Pairs the next control and row that buildTuple hands back to continue a tuple run.
	 */
	static class ControlRowPair
	{
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl()
		{
			return control;
		}

		WdRow getRow2()
		{
			return row;
		}

		ControlRowPair(WdContentControl control2, WdRow row2)
		{
			control = control2;
			row = row2;
		}
	}

	static class TupleTable
	{
		private final VirtualTuple tuple;
		private final WdTable table;

		VirtualTuple getTuple()
		{
			return tuple;
		}

		WdTable getTable()
		{
			return table;
		}

		TupleTable(VirtualTuple tuple2, WdTable table2)
		{
			tuple = tuple2;
			table = table2;
		}

		@Override
		public int hashCode()
		{
			// Tuple must be non-null for hashing. Equality compares tuple and table by reference.
			return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof TupleTable)
			{
				TupleTable other = (TupleTable) obj;
				if (other.table == table && other.tuple == tuple)
					return true;
			}
			return false;
		}
	}

	/**
	 * 可重复章节轴向值
	 */
	private Map<XdmElement, RepeatableChapterAxisValue> axisValues;

	private boolean addFact(IWordControl control, MapInfo map, String concept, String content, XdmElement parent)
	{
		if (StringUtils.isEmpty(concept))
			return false;
		// A null parent means facts go directly under the instance root.
		if (parent == null)
			parent = instance;
		// Falls back to resolving the name through the owner document's namespaces. An unresolved
		// concept creates no fact and returns false.
		XbrlConcept con = getTaxonomySet().getConcept(concept);
		if (con == null)
		{
			XQName qName = map.getOwnerDocument().tryNamespaceURI(concept);
			con = qName != null ? getTaxonomySet().getConcept(qName) : null;
			if (con == null)
				return false;
		}
		content = formatValue(content, con, null, null, _isApp);
		// Runs after formatValue, for date concepts and for any map carrying a PeriodControl key
		// action.
		if ((con.isDateItem() || con.isDateTimeItem() || con.isTypeOf(ConceptType.DateItem))
				|| map.hasKeyAction(KeyActionType.PeriodControl))
		{
			content = parseCurrencyCode(content);
		}
		QName name = con.getQName();
		Fact fact = instance.createFact(name);
		fact.setInnerText(content);
		// An empty value makes non-string facts nil here. The check further down also nils empty
		// string facts.
		if (!con.isTypeOf(ConceptType.StringItem) && (content == null || content.length() == 0))
			fact.setNil(true);
		fact.setAttribute("tag", "http://www.gbicc.net", map.getName());
		if (control != null)
			fact.setAttribute("id", "http://www.gbicc.net", control.getId());
		// context
		try
		{
			String cid = null;
			// A context is set only when none is present. Duration concepts use the current-period
			// context, Instant concepts its end, and Never gets none.
			if (StringUtils.isEmpty(fact.getContextRef()))
			{
				switch (con.getPeriodType())
				{
				case Duration:
					cid = ctxIdThisPeriod;
					fact.setContextRef(cid);
					break;
				case Instant:
					cid = ctxIdThisPeriodEnd;
					fact.setContextRef(cid);
					break;
				case Never:
					break;
				}
			}
		}
		catch (Throwable e)
		{
			// Errors are logged only, so the fact is still added, possibly without a context.
			logger.error("set contextRef", e);
		}
		// unit
		if (con.isNumeric())
		{
			// decimals
			if (!StringUtils.isEmpty(content))
			{
				// Decimals come from the formatted inner text, not the raw content, and only for
				// non-empty values.
				String inner = fact.getInnerText();
				String v = this.decimalsFor(inner, BigDecimal.ZERO);
				fact.setAttribute("decimals", v);
			}
			if (con.isMonetaryItem())
				fact.setUnitRef(monetaryUnitId);
			else if (con.isSharesItem())
				fact.setUnitRef(sharesUnitId);
			else
				fact.setUnitRef(pureUnitId);
		}
		if (StringUtils.isEmpty(content))
			fact.setNil(true);
		parent.appendChild(fact);
		if (fact.isNil())
			this.getOrCreateCellGroup(fact);
		// This is recorded before the duplicate check, so it also holds for facts that are removed
		// again just below.
		controlByFact.put(fact, control);
		// The first non-nil fact for a duplicate key stays registered. A later fact replaces it
		// only when the registered one is nil. Otherwise a differing value is only recorded as a
		// sub-item under the registered fact, and equal values are silently dropped.
		Fact dup = this.findDuplicateFact(fact);
		if (dup == null)
			this.addFact(fact);
		else if (dup.isNil())// 已有空事实
		{
			// 移除，重新添加一个新的
			if (dup.getParent() != null)
				dup.getParent().removeChild(dup);
			this.removeFact(dup);
			this.addFact(fact);
		}
		else
		{
			if (!StringUtils.equals(fact.getInnerText(), dup.getInnerText()))
			{
				// Conflicts are grouped per registered fact. The priority is taken from that first
				// fact once, when its entry is created.
				DuplicateItem item = _duplicateItems.get(dup);
				if (item == null)
				{
					int order = XdmHelper.getContentPriority(dup);
					item = new DuplicateItem(dup, map, order);
					_duplicateItems.put(dup, item);
				}
				DuplicateSubItem sub = new DuplicateSubItem(fact);
				item.getSubItems().add(sub);
			}
			parent.removeChild(fact, dup);
		}
		return true;
	}

	private void getOrCreateCellGroup(XdmElement shadowFact)
	{
		if (shadowFact == null)
			return;
		// An element marked xsi:nil must have no content, so any children are removed.
		if (shadowFact.isNil())
		{
			// 清除事实下级
			while (shadowFact.getLastChild() != null)
				shadowFact.removeChild(shadowFact.getLastChild());
		}
	}

	private void processRange(WdRange range, IMapInfo parent, DocumentMapping mapping, XdmElement factParent)
	{
		if (parent == null || range == null)
			return;
		XdmElement target = factParent == null ? instance : factParent;
		// 处理单元格及其下级
		MapPlaceholder pair = parent instanceof MapPlaceholder ? (MapPlaceholder) parent : null;
		String tc = pair != null ? pair.getKeyCode(KeyActionType.TargetConcept) : null;
		if (!StringUtils.isEmpty(tc))
		{
			String text = range.getInnerText();// 文本转为数字类或日期类的在addFact方法中处理
			text = text != null ? text.trim() : "";
			// Placeholders with a TargetConcept key turn their trimmed text into a fact; blank
			// text adds none.
			if (!text.isEmpty())
			{
				addFact(range != null ? range.getActiveControl() : null, pair, tc, text, target);
			}
		}
		if (range.getActiveControl() == null)
		{
			int dd = 0;
			dd++;
			if (dd == 2)
				dd++;
			if (range.getActiveElement() instanceof WdCell && ((WdCell) range.getActiveElement()).getRow() != null)
			{
				int rt = dd;
				dd++;
				IMapInfo p = parent.getParent();
				if (p instanceof MapTuple && ((MapTuple) p).getUsage() == TupleUsage.Row)
				{
					rt++;
				}
			}
		}
		// 处理范围内的下级控件
		List<IWordControl> list = XdmHelper.getChildControls(range.getActiveElement(), new ArrayList<IWordControl>());
		for (IWordControl control : list)
		{
			String name = control.getTag();
			IMapInfo map = mapping.getMapping(name);
			if (map != null)
			{
				WdRange crange = control.getRange();
				// 转换文本范围
				this.applyRegionMapping(map, mapping, crange, control);
				// 根据映射类型处理下级
				switch (map.getMapType())
				{
				case Item:
				case SubstituteElement:
				case QuickItem:
					if (map instanceof MapItemType)
					{
						MapItemType mit = (MapItemType) map;
						if (mit != null)
							this.fillMappedFact(crange, mit, mapping, control, target);
					}
					break;
				case Section:
					this.bindSection(crange, (MapSection) map, mapping, target);
					break;
				case Tuple:
				{
					MapTuple tuple = map instanceof MapTuple ? (MapTuple) map : null;
					if (tuple != null)
					{
						IWordControl firstCtrl = control;
						WdRow row = null;
						ControlRowPair kk = this.buildTuple(firstCtrl, row, tuple, mapping, target);
						// 是同一个标签的控件时继续生成
						while (kk != null
								&& (kk.getControl() == null || StringUtils.equals(kk.getControl().getTag(), tuple.getName())))
						{
							kk = this.buildTuple(kk.getControl(), kk.getRow2(), tuple, mapping, target);
						}
					}
					break;
				}
				case Grouping:
					// Skipping the grouping that is already being processed prevents it from
					// recursing into itself.
					if (map == parent)// 与当前映射相同，已经处理过
						break;
					this.processRange(crange, map, mapping, target);
					break;
				case Region:
					this.buildRegion(crange, (MapRegion) map, mapping, target);
					break;
				case AxisTuple:
					if (map instanceof MapAxisTuple)
					{
						this.buildAxisTuple(control, (MapAxisTuple) map, mapping, target);
					}
					break;
				case ForEach:
				{
					ForEach each = map instanceof ForEach ? (ForEach) map : null;
					if (each != null)
						this.applyForEach(crange, each, mapping);
					break;
				}
				default:
					break;
				}
			}
			// 映射不存在，标签缺失
			else
			{
				logger.warn("tag mapping not found :" + name);
				// Controls without a mapping are still descended into with the current mapping and
				// the original fact parent.
				this.buildMappedControls(control.getRange(), parent, mapping, factParent);
			}
		}
		// Pending tuples are flushed after all child controls have been handled.
		this.flushPendingTuples(mapping, target);
	}

	private void mapHeaderAndFooter()
	{
		DocumentMapping framework = this.getMapping();
		for (WordDocument doc : _activeDocument.getHeaderDocuments())
		{
			for (XdmElement node : XdmHelper.getTypedChildren(doc, WordDocument.sdt))
			{
				if (node instanceof WdContentControl)
				{
					WdContentControl control = (WdContentControl) node;
					IMapInfo mi = framework.getMapping(control.getSourceTag());
					if (mi != null)
						processControl(control, mi, framework, null);
				}
			}
		}
		for (WordDocument doc : _activeDocument.getFooterDocuments())
		{
			for (XdmElement node : XdmHelper.getTypedChildren(doc, WordDocument.sdt))
			{
				if (node instanceof WdContentControl)
				{
					WdContentControl control = (WdContentControl) node;
					IMapInfo mi = framework.getMapping(control.getSourceTag());
					if (mi != null)
						processControl(control, mi, framework, null);
				}
			}
		}
	}

	private void processControl(IWordControl control, IMapInfo map, DocumentMapping mapping, XdmElement parent)
	{
		WdRange range = control.getRange();
		// 转换文本范围
		this.applyRegionMapping(map, mapping, range, control);
		// With no range, only the region mapping is applied.
		if (range != null)
			switch (map.getMapType())
			{
			case Item:
			case SubstituteElement:
			case QuickItem:
			{
				MapItemType mit = map instanceof MapItemType ? (MapItemType) map : null;
				if (mit != null)
				{
					this.fillMappedFact(range, mit, mapping, control, parent);
				}
			}
				break;
			case Tuple:
				MapTuple tmap = map instanceof MapTuple ? (MapTuple) map : null;
				if (tmap != null)
				{
					IWordControl firstCtrl = control;
					WdRow firstRow = null;
					ControlRowPair kk = this.buildTuple(firstCtrl, firstRow, tmap, mapping, parent);
					// 是同一个标签的控件时继续生成
					while (kk != null
							&& (kk.getControl() == null || StringUtils.equals(kk.getControl().getTag(), tmap.getName())))
					{
						kk = this.buildTuple(kk.getControl(), kk.getRow2(), tmap, mapping, parent);
					}
				}
				break;
			case ForEach:
				ForEach each = map instanceof ForEach ? (ForEach) map : null;
				if (each != null)
				{
					this.applyForEach(range, each, mapping);
				}
				break;
			case Section:
				this.bindSection(range, (MapSection) map, mapping, parent);
				break;
			case Region:
				this.buildRegion(range, (MapRegion) map, mapping, parent);
				break;
			case Grouping:
				this.processRange(range, map, mapping, parent);
				break;
			case AxisTuple:
				if (map instanceof MapAxisTuple)
				{
					MapAxisTuple tp = (MapAxisTuple) map;
					// AxisTuple mappings require the control to be a WdContentControl; the cast
					// fails otherwise.
					this.buildAxisTuple((WdContentControl) control, tp, mapping, parent);
				}
				break;
			default:
				break;
			}
	}

	public String getCellRefValue(String ref, DateRefControl controlCxt)
	{
		if (this.contentCache == null)
			contentCache = new HashMap<String, ElementCollection>();
		ElementCollection list = contentCache.get(ref);
		if (list == null)
		{
			List<IWordControl> controls = _activeDocument.getContentControlsFromName(ref);
			// Only hits are cached. An unknown ref queries the document again on every call.
			if (controls != null && controls.size() > 0)
			{
				list = new ElementCollection();
				for (IWordControl con : controls)
				{
					list.add(new ComparableElement(con.getDom(), con));
				}
				// The list is sorted by the ComparableElement order, so the scan below can stop at
				// the first later element.
				Collections.sort(list);
				contentCache.put(ref, list);
			}
		}
		if (list == null || list.size() == 0)
			return null;
		ComparableElement ground = null;
		if (activeElement != null)
		{
			ComparableElement akt = new ComparableElement(activeElement, null);
			for (ComparableElement ele : list)
			{
				// Picks the last control at or before the active element in document order, or the
				// exact match. For controls ordered A < B < C with the active element between B
				// and C, this yields B.
				int kk = ele.compareTo(akt);
				if (kk < 0)
				{
					ground = ele;
					continue;
				}
				else if (kk == 0)
				{
					ground = ele;
					break;
				}
				break;
			}
		}
		// 未找到时获取最后一个匹配项
		if (ground == null)
			ground = list.get(list.size() - 1);
		IWordControl control = ground.getTag() instanceof IWordControl ? (IWordControl) ground.getTag() : null;
		if (control != null)
		{
			if (controlCxt != null)
				controlCxt.setRefControl(control);// 记录引用的控件
			return control.getInnerText();
		}
		else
		{
			if (controlCxt != null && ground.getActiveElement() instanceof IWordControl)
				controlCxt.setRefControl((IWordControl) ground.getActiveElement());// 记录引用的控件
			return ground.getActiveElement().getInnerText();
		}
	}

	/**
	 * 检查期间日期
	 * 
	 * @param control
	 *            时间科目控件
	 * @param value
	 *            日期值
	 */
	public void checkPeriodDate(DateRefControl control, String value)
	{
		IWordControl config = control.getRefControl();
		if (config == null)
			return;
		MapItemType map = null;
		IMapInfo info = this.getMapping().getMapping(config.getTag());
		if (info instanceof MapItemType)
			map = (MapItemType) info;
		// Checks apply only when the referenced control is not mapped to a date concept.
		if (map != null && map.getXbrlConcept() != null && map.getXbrlConcept().isDateItem())
			return;
		value = value != null ? CLRString.trim(value) : value;
		if (StringUtils.isEmpty(value))
		{
			if (controlList == null)
				controlList = new ArrayList<IWordControl>();
			// Each referenced control is reported at most once, whichever of the two messages
			// comes first.
			if (!controlList.contains(config))
			{
				controlList.add(config);
				XbrlMessage msg = new XbrlMessage("COMMON", "时间科目必填", MsgLevel.Fatal, null);
				// The message tag has the form "tag!id" of the referenced control.
				msg.setTag(config.getTag() + "!" + config.getId());
				this.sendMessage(msg);
			}
		}
		else if (!DataFixer.isValiateDate(value))
		{
			if (controlList == null)
				controlList = new ArrayList<IWordControl>();
			if (!controlList.contains(config))
			{
				controlList.add(config);
				XbrlMessage msg = new XbrlMessage("COMMON", "时间科目无效内容：" + value, MsgLevel.Fatal, null);
				msg.setTag(config.getTag() + "!" + config.getId());
				this.sendMessage(msg);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalvibex.word.report.XbrlBuilderBase#getParameterValue(java.lang.String)
	 */
	@Override
	public Object getParameterValue(String parameter)
	{
		if (StringUtils.isEmpty(parameter))
			return "";
		if (activeElement != null && axisValues != null)
		{
			WdContentControl control = XdmHelper.getParentContentControl(activeElement);
			// Walks outward through enclosing content controls. The innermost control with a value
			// for the parameter wins; otherwise the base lookup is used.
			while (control != null)
			{
				RepeatableChapterAxisValue axis = axisValues.get(control);
				if (axis != null)
				{
					Object val = axis.getValues().get(parameter);
					if (val != null)
						return val;
				}
				control = XdmHelper.getParentContentControl(control);
			}
		}
		return super.getParameterValue(parameter);
	}

	/**
	 * 准备可重复章节的轴向值
	 * 
	 * @param info
	 *            章节信息
	 * @param parent
	 *            事实的父元素
	 */
	private void prepareRepeatableChapter(MapSection info, XdmElement parent)
	{
		try
		{
			RepeatableChapterInfo chapter = info.getRepeatableChapter();
			if (axisValues == null)
				axisValues = new HashMap<XdmElement, RepeatableChapterAxisValue>();
			else
			{
				for (RepeatableChapterAxisValue val : axisValues.values())
				{
					// A chapter is prepared only once. Any existing axis value pointing at the
					// same chapter info ends the call.
					if (val != null && val.getChapterInfo() == chapter) // 已经处理过了
						return;
				}
			}
			List<ComparableElement> items = new ArrayList<ComparableElement>();
			for (String tag : chapter.getAllSections())
			{
				List<IWordControl> al = _activeDocument.getContentControlsFromName(tag);
				for (IWordControl con : al)
				{
					items.add(new ComparableElement(con.getDom(), tag));
				}
			}
			// Orders are refreshed before sorting so that the comparison reflects the current
			// document layout.
			_activeDocument.updateOrders();
			Collections.sort(items);

			int index = -1;
			RepeatableChapterAxisValue aval = null;
			for (ComparableElement ele : items)
			{
				IWordControl con = ele.getActiveControl();
				if (con == null)
					continue;
				String tag = con.getSourceTag();
				// Each start section opens a new axis value, indexed 0, 1, 2... in document order.
				// Following sections share the most recent one until the next start.
				if (chapter.getStartSection().contains(tag))
				{
					aval = new RepeatableChapterAxisValue();
					aval.setChapterInfo(chapter);
					axisValues.put(ele.getActiveElement(), aval);
					index++;
					aval.setIndex(index);
				}
				else
				{
					if (aval != null)
						axisValues.put(ele.getActiveElement(), aval);
					else
					{
						logger.error("可重复章节第一个模块不是开始模块：" + con.getSourceTag());
					}
				}
				// 处理对应的信息
				if (aval != null && chapter.getItemTypes() != null)
				{
					for (MapItemType mt : chapter.getItemTypes())
					{
						MapSection ms = mt.getTrueSection();
						if (ms != null && StringUtils.equals(ms.getName(), tag))
						{
							// 处理
							this.buildSection(con.getRange(), ms, info.getOwnerDocument(), parent);
							con.setProcessed(true);
							foreignDocument = false;
							// The value is read after the section has been built and is stored
							// under the concept name for later lookups through getParameterValue.
							Object val = this.getParameterValue(mt.getConcept());
							if (val != null)
								aval.getValues().put(mt.getConcept(), val);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("prepare repeatable chapter", e);
		}
	}

	private void mergeNegatedLabels(Fact main, Fact sub)
	{
		if (main == null || sub == null)
			return;
		String subLabel = sub.getAttributeValue(gbiccTag);
		// Nothing is merged when the sub fact has no tag or the same tag as the main fact.
		if (!StringUtils.isEmpty(subLabel) && !subLabel.equals(main.getAttributeValue(gbiccTag)))
		{
			String value = main.getAttributeValue(gbiccNegatedLabel);
			String label = sub.getAttributeValue(gbiccNegatedLabel);
			// Appends the sub fact's tag, then its own negated labels. Main "A", sub tag "B", sub
			// negated "C" gives "A|B|C".
			String kk = StringUtils.isEmpty(value) ? subLabel : value + "|" + subLabel;
			if (!StringUtils.isEmpty(label))
				kk += "|" + label;
			main.setAttribute(gbiccNegatedLabel, kk);
		}
	}

	static final class ElementSpan
	{
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

}
