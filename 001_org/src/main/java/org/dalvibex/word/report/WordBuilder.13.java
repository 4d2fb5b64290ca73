package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 文档内容填充类
 */
public class WordBuilder implements IBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);
	
	/** 上下文. */
	private ServerContext serverContext;
	
	private XbrlInstance instance;
		
	/** xbrlContext对象. */
	private ContextBuilder contextBuilder;

	/** 按QName分组的Facts. */
	private Map<QName, List<Fact>> factsByName;

	// 已处理的custom facts
	private List<Fact> consumedFacts = new ArrayList<Fact>();

	private WordDocument wordDocument2;
		
	/**
	 * 构建虚拟Tuple
	 * @param objItem 包含Tuple表格的元素
	 * @param mapItem
	 * @param mapping
	 * @param locationItem 所属的实例或Fact
	 * @return 填充的数量
	 * @throws DataModelException
	 */
	private int buildVirtualTuple(XdmElement objItem, VirtualTuple mapItem, DocumentMapping mapping, XdmElement locationItem) throws DataModelException {

		// Both mapItem and mapping must be non-null; otherwise nothing is filled and 0 is
		// returned.
		if(mapItem != null && mapping != null)
		{
			List<IMapInfo> list = mapItem.getChildren();

			WdRow firstRow = null;
			boolean isExtend = false;

			// Match Tuple's TR, requires at least two items.
			for (XdmElement ele : XdmHelper.getTypedChildren(objItem, WordDocument.tbl)) {
				if (!(ele instanceof WdTable))
					continue;

				// A row serves as the template row only when more than one of its cells maps to a
				// field of this virtual tuple, so a row with a single shared field is not taken.
				for (WdRow tr : ((WdTable) ele).getRows()) {
					int matchCount = 0;
					boolean isFindExtend = false;

					for (WdCell cell : tr.getCells()) {
						IContentControl cc = cell.getTargetControl();
						if (cc == null)
						{
							continue;
						}
						IMapInfo info = mapping.getMapping(cc.getTag());
						if (info != null && list.contains(info)) {
							matchCount++;
							// If a matched field belongs to a MapTuple with a different non-empty
							// concept, the row is another tuple's row, and the whole build returns
							// 0 below.
							if (info.getParent() instanceof MapTuple) {
								MapTuple parentTuple = (MapTuple) info.getParent();
								if (!StringUtils.isEmpty(parentTuple.getConcept())
										&& !StringUtils.equals(parentTuple.getConcept(), mapItem.getConcept()))
									isFindExtend = true;
							}
						}
					}
					if (matchCount > 1) {
						firstRow = tr;
						isExtend = isFindExtend;
						break;
					}
				}
			}

			if (firstRow == null)
				return 0;

			if (isExtend)
				return 0;

			int filledCount = 0;
			if (mapItem.getConcept() == null) {
				logger.debug("tuple Concept为空：" + mapItem);
				return 0;
			}
			
			XbrlConcept concept = findConcept(mapping, mapItem.getConcept());
			if (concept == null || concept.isTuple() == false)
				return 0;
			
			List<Fact> items = null;
			QName name = concept.getQName();
			
			// With no location or an instance as location, top-level facts are used; under a Fact
			// only its nested facts are used. Any other element leaves items null and fills
			// nothing.
			if (locationItem == null || locationItem instanceof XbrlInstance) {
				items = this.factsByName.get(name);
			} else if (locationItem instanceof Fact) {
				items = ((Fact) locationItem).getFacts(name);
			}

			if (items == null || items.isEmpty())
				return 0;

			// Find all matching Tuple's TR
			List<WdRow> allTupleRows = findRowsForMappings(firstRow.getOwnerTable(), list);
			if (allTupleRows.isEmpty()) {
				logger.error(String.format("WordBuilder.buildVirtualTuple：未能找到名称为：%1$s的元素", mapItem.getName()));
				return 0;
			}

			WdRow current = null;
			WdRow parent = null;
			int index = -1;

			for (int j = 0; j < items.size(); j++) {
				Fact item = items.get(j);

				// 检测tuple是否匹配，不匹配直接忽略
				if (!matchesTuple(item, mapItem, mapping))
					continue;

				// The index advances only for facts that pass matchesTuple, so skipped facts take
				// no template row.
				index++;
				// Example: with 3 template rows and 5 matching facts, facts 4 and 5 get deep
				// copies of the last row.
				current = allTupleRows.size() > index ? allTupleRows.get(index) : null;
				if (current == null) {
					if (parent == null)
						parent = allTupleRows.get(allTupleRows.size() - 1);
					// 模板tr数不够，则按复制模板tr行的方式增加
					XdmNode p = parent.getOwnerDocument().importNode(parent, true);
		        	current = p instanceof WdRow ? (WdRow) p : null;
	        		// Each copy goes after the previous copy, so the row order follows the fact
	        		// order.
	        		parent.getParent().insertAfter(current, parent);
	        		parent = current;
					// A copied row must not keep the control ids and values of the row it was
					// copied from.
					if (current != null)
						current.clearContentControlsIdAndContent(mapping);
	        		
				}

				if (current == null) {
					logger.error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", item.getId(),
							item.getAttribute(XbrlBuilderBase.gbiccTag)));
					// A missing row aborts the whole tuple, and fields already counted are not
					// returned.
					return 0;
				}

				// 遍历Tuple的mapItem字段
				for (IMapInfo item2 : list) {
					switch (item2.getMapType()) {
						case ConceptTuple:
							MapTuple mapTuple = item2 instanceof MapTuple ? (MapTuple) item2 : null;
							if (mapTuple != null) {
								List<WdContentControl> contentControls = current.getContentControls(current,
										mapTuple.getName());
								if (contentControls.isEmpty()) {
									logger.error(String.format("Tuple.Tuple Control missing:%1$s.%2$s %3$s/%4$s",
											mapItem.getName(), item2.getName(), mapItem.getConcept(),
											mapTuple.getConcept()));
									continue;
								}

								if (contentControls.size() > 1)
									logger.error(String.format("Tuple.Tuple Control count > 1:%1$s.%2$s %3$s/%4$s",
											mapItem.getName(), item2.getName(), mapItem.getConcept(),
											mapTuple.getConcept()));
								// Only the first control with the nested tuple's name is filled;
								// extra ones are only logged.
								filledCount += buildTuple((IWordControl) contentControls.get(0), mapTuple, mapping, item);
							}
							break;

						case Item:
						case UnOccurItem:
						case Text:
							MapItemType mapItem2 = item2 instanceof MapItemType ? (MapItemType) item2 : null;
							if (mapItem2 == null)
								throw new IllegalArgumentException("mapItem");

							List<WdContentControl> controls = current.getContentControls(current, mapItem2.getName());
							if (!StringUtils.isEmpty(mapItem2.getParentConcept()) && list.contains(mapItem2) == false) {
								if (controls.size() > 0)
									fillTupleItem(mapItem2, item, controls.get(0), mapping, 0);
								break;
							}

							if (controls.size() == 0) {
								logger.error(String.format("Tuple.Item Control missing:%1$s.%2$s %3$s/%4$s",
										mapItem.getName(), item2.getName(), mapItem.getConcept(), mapItem2.getConcept()));
								break;
							}
							if (controls.size() > 1)
								logger.error(String.format("Tuple.Item Control count > 1:%1$s.%2$s %3$s/%4$s",
										mapItem.getName(), item2.getName(), mapItem.getConcept(), mapItem2.getConcept()));

							if (controls.size() == 1)
							{
								if(!StringUtils.isEmpty(mapItem2.getParentConcept()) && list.contains(mapItem2) == false)
								{
									fillTupleItem(mapItem2, item, controls.get(0), mapping, 0);
									break;
								}
								
								// The count is of filled fields, not of facts, so one fact can add
								// several.
								filledCount += fillFromExistingFacts(controls.get(0), mapItem2, mapping, item) ? 1 : 0;
							}
							
							break;

						default:
							break;
					}
				}
			}
			return filledCount;
		}
		else
		{
			logger.debug("tuple映射为空：" + mapItem);
		}

		return 0;
	}

	private int buildCustomItem(MapTuple tuple, DocumentMapping mapping, XdmElement locationItem) {

		// Tuple 转换 Text
		// 1. 通过Tuple，找到RowModel所在的区域
		// 2. 找到定位行，复制该行并填充Tuple对应Fact的数据
		// 3. 将生成的行放入Tuple控件中
		if (!StringUtils.isEmpty(tuple.getConcept()))
			return 0;
		if (tuple.getExtendConcept() == null)
			return 0;
		if (getXbrlExtendBuilder() == null)
			return 0;

		// RowModel
		IExtendRegion regionEle = null;
		RowModel regionModel = null;
		IMapInfo info = tuple.getParent();
		// Walks up to the nearest IExtendRegion that has a RowModel; afterwards info is that
		// region, and its children are scanned below.
		while (info != null) {
			regionEle = info instanceof IExtendRegion ? (IExtendRegion) info : null;
			if (regionEle != null && regionEle.getRowModel() != null) {
				regionModel = regionEle.getRowModel();
				break;
			}
			regionEle = null;
			info = info.getParent();
		}
		if (regionModel == null) {
			logger.error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s RowModel", tuple.getName()));
			return 0;
		}

		// Find Tuple's Concept
		XbrlConcept concept = getXbrlExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
		if (concept == null || concept.isTuple() == false)
			return 0;

		List<Fact> items = null;
		QName name = concept.getQName();
		if (locationItem == null || locationItem instanceof XbrlInstance) {
			items = this.factsByName.get(name);
		} else if (locationItem instanceof Fact) {
			items = ((Fact) locationItem).getFacts(name);
		}

		if (items == null || items.isEmpty())
			return 0;

		Fact fact = null;
		// With several facts, the tuple's position among sibling "item" tuples whose extend
		// concepts share a standard label picks the fact. For example, the third such tuple takes
		// items.get(2).
		if (items.size() != 1) {
			List<MapTuple> tuples = new ArrayList<>();
			//Tuple：将同名的额外扩展的Tuple加到集合中
			for (IMapInfo ii : info.getChildren()) {
				MapTuple tt = ii instanceof MapTuple ? (MapTuple) ii : null;
				if(tt != null && "item".equals(tt.getXtype()))
				{
					if(tt.getExtendConcept().getStandardLabel().equals(tuple.getExtendConcept().getStandardLabel()))
					tuples.add(tt);
				}
			}
			
			//当前的Tuple索引
			int tupleIndex = tuples.indexOf(tuple);
			//索引范围检查
			if(tupleIndex < 0 || tupleIndex >= items.size())
			{
				LoggingService.warn(String.format("WordBuilder.BuildCustomItem facts count:%1$s, tuple index:%2$s", items.size() ,tupleIndex));
				return 0;
			}
				
			fact = items.get(tupleIndex);
		}
		else
		{
			// A single fact is filled at most once for the life of this builder; consumedFacts
			// records it across calls.
			fact = items.get(0);
			if(consumedFacts.contains(fact))
				return 0;
			consumedFacts.add(fact);
		}

		MapItemType labelItem = null;
		for (IMapInfo ii : tuple.getChildren()) {
			if(!(ii instanceof MapItemType))
				continue;
			MapItemType mt = ii instanceof MapItemType ? (MapItemType) ii : null;
			// The label item is the child whose concept equals the region's LocationConcept.
			if (mt.getConcept().equals(regionModel.LocationConcept)) {
				labelItem = mt;
				break;
			}
		}

		MapItemType labelItem2 = labelItem instanceof MapItemType ? (MapItemType) labelItem : null;
		if (labelItem2 == null)
			return 0;

		IMapInfo info2 = tuple.getParent();
		String tag = labelItem2.getValue();
		// regStr1：中括号之前的部分；regStr2：中括号之内的部分
		String regStr1 = ".*(?=\\[)";
		String regStr2 = "(?<=\\[).*(?=\\])";
		Matcher m = Pattern.compile(regStr1).matcher(tag);
		m.find();

		MapItemType labItem = null;
		for (IMapInfo item : info2.getChildren()) {
			MapItemType mt = item instanceof MapItemType ? (MapItemType) item : null;
			if (mt == null)
				continue;

			if (mt.getConcept().equals(m.group())) {
				labItem = mt;
				break;
			}
		}

		WdContentControl tuCC = wordDocument2.getTypedControlFromName(info2.getName(), WdContentControl.class);
		if (tuCC == null) {
			logger.error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s parentControl:%2$s", tuple.getName(), info2.getName()));
			return 0;
		}

		XdmElement col = null;
		if (labItem != null) {
			// There is no break, so the last matching control in document order wins.
			for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
				MapItemType mit2 = labItem instanceof MapItemType ? (MapItemType) labItem : null;
				WdContentControl cc2 = (WdContentControl) ele;
				if (mit2.getName().equals(cc2.getSourceTag()))
					col = ele;
			}
		} else {
			List<IMapInfo> brothers = info2.getChildren();
			int brotherIndex = brothers.indexOf(tuple);

			// 向前查找
			for (int i = brotherIndex - 1; i >= 0; i--) {
				for (IMapInfo b : brothers.get(i).getChildren()) {
					if (col != null)
						break;

					MapItemType mit2 = b instanceof MapItemType ? (MapItemType) b : null;

					if (mit2 == null || !m.group().equals(mit2.getConcept()))
						continue;

					MapItemType labelItem3 = mit2;
					XdmElement rowItem = null;
					for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
						if (labelItem3.getName().equals(WdContentControl.getSourceTag(ele)))
							rowItem = ele;
					}

					if (rowItem != null)
						col = rowItem;
				}
			}

			if (col == null) {
				// 向后查找
				for (int i = brotherIndex + 1; i < brothers.size(); i++) {
					for (IMapInfo b : brothers.get(i).getChildren()) {
						if (col != null)
							break;

						MapItemType mit2 = b instanceof MapItemType ? (MapItemType) b : null;

						if (mit2 == null || !m.group().equals(mit2.getConcept()))
							continue;

						MapItemType labelItem3 = mit2;
						XdmElement rowItem = null;
						for (XdmElement ele : XdmHelper.descendants(tuCC, WordDocument.sdt)) {
							WdContentControl rowItemCC = (WdContentControl) ele;
							if (labelItem3.getName().equals(rowItemCC.getSourceTag()))
								rowItem = ele;
						}

						if (rowItem != null)
							col = rowItem;
					}
				}
			}
		}

		if (col == null) {

			// Fallback: tuCC must hold exactly one table. The first row whose cell count equals
			// the number of non-VIRTUAL item children is used.
			List<WdTable> tables = XdmHelper.GetTypedChildren(tuCC, "tbl");
			if(tables.isEmpty() || tables.size() > 1)
			{
				logger.error(String.format("WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s, Parent:%3$s tables count:%4$s", 
						m.group(), tuple.getName(), info2.getName(), tables.size()));
				return 0;
			}
			
			List<WdRow> tupleRows = tables.get(0).getRows();
			
			int itemSize = 0;
			for(IMapInfo t : tuple.getChildren())
			{
				if(t instanceof MapItemType && !t.getName().startsWith("VIRTUAL"))
					itemSize++;
			}
			
			for ( WdRow tr : tupleRows)
			{
				if (tr.getCells().size() == itemSize)
				{
					col = tr;
					break;
				}
			}
			
			if(col == null)
			{
				logger.error(String.format("WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s item count:%3$s, Parent:%4$s tables count:%5$s", 
						m.group(), tuple.getName(), info2.getName(), itemSize, tables.size()));
				return 0;
			}
		}

		XdmElement trEle = null;
		// The climb starts at col's parent, so col itself is never taken as the row.
		for (XdmElement tuObj = col.getParent(); tuObj != null && tuObj.getNodeNature() != 1; tuObj = tuObj.getParent()) {
			if ("tr".equals(tuObj.getLocalName())) {
				trEle = tuObj;
				break;
			}
		}
		if(trEle == null)
			return 0;
		
		List<WdCell> tcs = XdmHelper.GetTypedChildren(trEle, "tc");
		List<MapItemType> tuChildren = new ArrayList<>();
		for (IMapInfo ii : tuple.getChildren()) {
			if (ii instanceof MapItemType && !ii.getName().startsWith("VIRTUAL"))
				tuChildren.add((MapItemType) ii);
		}
	
		// Cells and non-VIRTUAL item children are paired by position, so cell i is filled from
		// child i.
		if (tcs.size() != tuChildren.size()) {
			logger.error(String.format("CustomItem %1$s's count is %2$s,  TrElement's count is %3$s", tuple.getName(),	tuChildren.size(), tcs.size() ));
			return 0;
		}
		
		
		XdmDocument doc = trEle.getOwnerDocument();
		XdmNode trEle2 = null;
		try {
			// On failure the stack trace is printed and trEle2 stays null, so the method returns 0
			// below.
			trEle2 = wordDocument2.importNode(trEle, true);
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		XdmElement trElement2 = trEle2 instanceof XdmElement ? (XdmElement)trEle2 : null;
		if (trElement2 == null)
			return 0;
		
		List<WdCell> tcs2 = XdmHelper.GetTypedChildren(trElement2, "tc");
		
		WdContentControl tupleNodeControl = WdContentControl.create(doc, tuple.getName(), "", "");
		for (int i = 0; i < tuChildren.size(); i++) {
			WdCell tcTemp = (WdCell) tcs2.get(i);
			MapItemType tcChild = (MapItemType) tuChildren.get(i);
			XdmElement parent = tcTemp.getParent();
			
			WdContentControl tcControl = null;
			// The search for an sdt that already wraps the cell stops at the copied row.
			while (parent != null && parent != trElement2) {
				if ("sdt".equals(parent.getLocalName())) {
					tcControl = (WdContentControl)(parent instanceof WdContentControl ? parent : null);
					break;
				}
				parent = parent.getParent();
			}

			if (tcControl == null) {
				XdmElement parent2 = tcTemp.getParent();

				tcControl = WdContentControl.create(doc, tcChild.getName(), "", "");
				XdmElement tcPlaceholder = XdmHelper.element(tcControl, "sdtContent");
				// The new control is inserted before the cell is moved into it, so the control
				// takes the cell's place in the row.
				parent2.insertAfter(tcControl, tcTemp);
				tcPlaceholder.appendChild(tcTemp);
			} else {
				tcControl.setTag(tcChild.getName());
			}

			tcControl.setTitle(tcChild.getLabel());
			// 填充tuple字段数据
			tcTemp.ClearControlValue(mapping);
			fillFromExistingFacts(tcControl, tcChild, mapping, fact);
		}

		XdmElement sdtContent = XdmHelper.element(tupleNodeControl, "sdtContent");
		if (sdtContent != null) {
			sdtContent.appendChild(trElement2);

			XdmElement doc2 = trEle.getParent();
			// When the template row sits inside an sdt, the new tuple control goes after that sdt;
			// otherwise it goes directly after the template row. The template row itself stays in
			// place.
			if ("sdtContent".equals(doc2.getLocalName())) {
				XdmElement doc3 = doc2.getParent();
				XdmElement item2 = doc3.getParent();
				item2.insertAfter(tupleNodeControl, doc3);
			} else {
				XdmElement row1 = trEle.getParent();
				row1.insertAfter(tupleNodeControl, trEle);
			}
		}
		// Always 0, so rows built here never add to the caller's fill count.
		return 0;
	}

	private void collectConcepts(IMapInfo map,List<MapConcept> concepts)
	{
		// Collects MapConcept children of placeholders in document order, appending without
		// removing duplicates. It recurses only into non-concept children, and only placeholders
		// contribute.
		if (map == null ) {
			return;
		}
		if (map instanceof MapPlaceholder) {
			List<IMapInfo> list = ((MapPlaceholder) map).getChildren();
			if (list == null || list.size() <= 0)
				return;
			for (IMapInfo child : list) {
				if (child instanceof MapConcept) {
					concepts.add((MapConcept)child);
				} else {
					collectConcepts(child,concepts);
				}
			}
		}
	}
	
	/**
	 * Both parts must be non-null, since equals and hashCode call methods on them.
	 */
	static class StringPair {
		private String first, second;
		public StringPair(String f,String s)
		{
			first = f;
			second = s;
		}
		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair))
				return false;
			StringPair temp = (StringPair) obj;
			return  getFirst().equals(temp.getFirst())
					&& getSecond().equals(temp.getSecond());
		}
		
		@Override
		public int hashCode() {
			// Example: for parts with hashes 2 and 5 this gives 31. Int overflow wraps without
			// error.
			return first.hashCode() * 13 + second.hashCode();
		}
	}
}
