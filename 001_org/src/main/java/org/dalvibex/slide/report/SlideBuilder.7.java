package org.dalvibex.slide.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Fills the content controls of a slide from XBRL facts, following the tuple and item layout in a
 * DocumentMapping.
 */
public class SlideBuilder implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);

	private XbrlInstance instance;

	private UnitBuilder unitBuilder;

	/**
	 * URL解析器。
	 */
	private XbrlUrlResolver urlResolver;

	private Map<QName, List<Fact>> factsByName;

	private Slide slide;

	private List<Fact> factList = new ArrayList<>();

	private void validateForEach(SdContentControl control, ForEach loopTag, DocumentMapping mapInfo, XdmElement factSet) {
		if (loopTag != null && loopTag.getChildren() != null)
			return;
	}

	/**
	 * Returns facts.size() for the tuple concept under parentFact, which counts facts that fail
	 * matchesTuple too. Returns 0 when the mapping, concept or facts are absent, or when no
	 * control carries the tuple's tag.
	 */
	private int buildTuple(SdContentControl control, MapTuple tupleConfig, DocumentMapping mapInfo,
			XdmElement parentFact) throws DataModelException {
		if (tupleConfig == null || mapInfo == null) {
			LoggingService.debug("tuple映射为空：" + tupleConfig);
			return 0;
		}

		// With no control, only an "item" tuple is built, as an extension row; every other tuple
		// yields 0.
		if (control == null) {
			// 处理扩展项目声明在tuple中
			if (tupleConfig.getXtype().equals("item")) {
				return buildCustomItem(tupleConfig, mapInfo, parentFact);
			}
			return 0;
		}

		// 标签循环
		if (!StringUtils.isEmpty(tupleConfig.getRowGroupKey()))
			return buildGroupTuple(control, tupleConfig, mapInfo, parentFact);

		if (tupleConfig.getConcept() == null) {
			LoggingService.debug("tuple Concept为空：" + tupleConfig);
			return 0;
		}

		// 当前echo tag对应的tuple
		XbrlConcept tupleCorncept = findConcept(mapInfo, tupleConfig.getConcept());
		if (tupleConfig.getConcept().equals("clcid-cgi:GongSiQiTaGuPiaoJianKuang")) {

		}
		if (tupleCorncept == null || !tupleCorncept.isTuple()) {
			return 0;
		}

		List<Fact> facts = null;
		// A null parent or the instance selects top-level facts. A Fact parent selects only its
		// own child facts, so nested tuples stay scoped to their parent.
		if (parentFact == null || (parentFact instanceof XbrlInstance)) {
			// 在Instance下的Tuple
			QName conceptName = tupleCorncept.getQName();
			facts = factsByName.get(conceptName);
		} else if (parentFact instanceof Fact) {
			Fact parent = (Fact) parentFact;

			facts = parent.getFacts(tupleCorncept.getQName());
		}
		if (facts == null || facts.isEmpty())
			return 0;

		// Controls are searched under the parent of the given control, so sibling controls sharing
		// the tuple tag are all found.
		List<XdmElement> tupleControls = findControlsByTag(control.getParent(), tupleConfig.getName());
		
		if (tupleControls.isEmpty()) {
			LoggingService.Error(String.format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素", tupleConfig.getName()));
			return 0;
		}

		SdContentControl tupleControl;
		XdmElement lastControl = null;
		XdmElement lastRow = null;
		XdmNode tmpNode;
		
		int index = -1;
		// 第一个tuple元素的副本，用作复制模板
		SdContentControl firstControl = (SdContentControl) tupleControls.get(0);
		// The deep copy is taken before any control is filled. Added controls therefore clone the
		// untouched template, not a filled instance.
		tmpNode = firstControl.getOwnerDocument().importNode(firstControl, true);
		SdContentControl pageControl = tmpNode instanceof SdContentControl ? (SdContentControl) tmpNode : null;
		for (int i = 0; i < facts.size(); i++) {

			Fact fact = facts.get(i);
			if (matchesTuple(fact,tupleConfig,mapInfo)) {
				// Index counts matching facts only. The k-th match fills the k-th existing
				// control, and matches beyond the existing controls get a new clone.
				index++;
				tupleControl = tupleControls.size() > index ? (SdContentControl)tupleControls.get(index) : null;
				if (tupleControl == null) {
					if (lastControl == null) {
						lastControl = tupleControls.get(tupleControls.size()-1);
					}
					// 复制tuple元素
					tmpNode = lastControl.getOwnerDocument().importNode(pageControl, true);
					tupleControl = tmpNode instanceof SdContentControl ? (SdContentControl) tmpNode : null;
					
					tupleControl.setSlide(this.slide);
					// Each new clone goes after the last row that cloneTupleRows produced, or
					// after the previous control, so output order follows fact order.
					lastControl.getParent().insertAfter(tupleControl, lastRow != null ? lastRow : lastControl);
					
					lastControl = tupleControl;
					if (tupleControl != null) {
						// 去除掉id
						tupleControl.clearContentControlsIdAndContent(mapInfo);
					}
				}
				
				// 复制tuple中的表格元素(ContentControl)
				lastRow = cloneTupleRows(tupleConfig, fact, tupleControl);

				if (tupleControl == null) {
					LoggingService.Error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", fact.getId(),
							fact.getAttribute(XbrlBuilderBase.gbiccTag)));
					return 0;
				}
				// 处理TUPLE下的ECHO TAG
				for (IMapInfo echoTagInfo : tupleConfig.getChildren()) {
					switch (echoTagInfo.getMapType()) {
					case Tuple:
						MapTuple childTuple = echoTagInfo instanceof MapTuple ? (MapTuple) echoTagInfo : null;

						if (childTuple != null) {
							List<XdmElement> childTuples = tupleControl.getContentControls(tupleControl, childTuple.getName());
							if (childTuples.isEmpty()) {
								LoggingService.Error("Tuple.Tuple Control missing:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ childTuple.getConcept());
							} else {
								if (childTuples.size() > 1) {
									LoggingService.Error("Tuple.Tuple Control count > 1:" + tupleConfig.getName() + "."
											+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
											+ childTuple.getConcept());
								}
								// A nested tuple uses only the first control with its tag, and the
								// current fact becomes its parent.
								buildTuple((SdContentControl)(childTuples.get(0)), childTuple, mapInfo, fact);
							}
						}

						break;

					case Item:
					case Location:
					case Knowledge:
						MapItemType mapItem = echoTagInfo instanceof MapItemType ? (MapItemType) echoTagInfo : null;
						if (mapItem == null)
							throw new IllegalArgumentException("mapItem");

						List<XdmElement> ccs = tupleControl.getContentControls(tupleControl, mapItem.getName());
						System.out.println("itemccs===" + ccs.size());
						// Items without a parent concept need exactly one control. Items with a
						// parent concept are filled as repeated items from the first control,
						// starting at 0.
						if (StringUtils.isEmpty(mapItem.getParentConcept())) {
							if (ccs.size() == 0) {
								LoggingService.Error("Tuple.Item Control missing:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ mapItem.getConcept());
							} else if (ccs.size() > 1) {
								LoggingService.Error("Tuple.Item Control count > 1:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ mapItem.getConcept());
							} else if (ccs.size() == 1) {
								if (StringUtils.isEmpty(mapItem.getParentConcept())) {
									fillItem((SdContentControl)ccs.get(0), mapItem, mapInfo, fact);
								} else {
									fillRepeatedItem(mapItem, fact, (SdContentControl)ccs.get(0), mapInfo,
											0);
								}
							}
						} else {
							if (ccs.size() > 0) {
								fillRepeatedItem(mapItem, fact, (SdContentControl)ccs.get(0), mapInfo, 0);
							}
						}
						break;

					default:
						break;
					}
				}
				// 填充表格
				fillTableRows(tupleConfig, tupleControl, fact, mapInfo);
			}
		}
		return facts.size();
	}

	/**
	 * Builds a table row for an extension tuple, which has no concept but has an extend concept.
	 * itemCount is never raised, so every path returns 0.
	 */
	private int buildCustomItem(MapTuple tupleConfig, DocumentMapping mapInfo, XdmElement parentFact) {
		if (!StringUtils.isEmpty((tupleConfig).getConcept())
				|| (tupleConfig).getExtendConcept() == null)
			return 0;

		// 取工厂类生成概念
		int itemCount = 0;
		if (getXbrlExtendBuilder() == null)
			return itemCount;

		// 找到父容器 RowModel
		IMapInfo parent = tupleConfig.getParent();
		IExtendRegion regionConfig = null;
		// Climbs to the nearest IExtendRegion that has a RowModel. The loop leaves parent pointing
		// at that region, which is used again below.
		while (parent != null) {
			regionConfig = parent instanceof IExtendRegion ? (IExtendRegion) parent : null;
			if (regionConfig != null && regionConfig.getRowModel() != null)
				break;
			regionConfig = null;
			parent = parent.getParent();
		}

		if (regionConfig == null) {
			LoggingService.Error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s RowModel",
					tupleConfig.getName()));
			return 0;
		}

		// 构建概念
		XbrlConcept tupleCorncept = getXbrlExtendBuilder().BuildConcept((tupleConfig).getExtendConcept(),
				tupleConfig);
		if (tupleCorncept == null || !tupleCorncept.isTuple())
			return itemCount;

		List<Fact> facts = null;
		if (parentFact == null || (parentFact instanceof XbrlInstance)) {
			// 在Instance下的Tuple
			QName conceptName = tupleCorncept.getQName();
			facts = factsByName.get(conceptName);
		} else if (parentFact instanceof Fact) {
			Fact parent2 = (Fact) parentFact;

			facts = parent2.getFacts(tupleCorncept.getQName());
		}
		if (facts == null || facts.isEmpty())
			return itemCount;
		
		// factList lives for the whole builder, so a single fact is rendered once even if several
		// configs resolve to it.
		Fact fact = null;
		if (facts.size() == 1) {
			//仅一个元素的时候
			fact = facts.get(0);
			if (factList.contains(fact)) {
				return itemCount;
			}
			factList.add(fact);
		}
		else {
			//多个时，无法区分，只能按顺序处理
			List<MapTuple> tuples = new ArrayList<MapTuple>();
			for(IMapInfo m: parent.getChildren())
			{
				MapTuple t = m instanceof MapTuple ? (MapTuple)m: null;
				if (t != null && "item".equals(t.getXtype())) {
					if (t.getExtendConcept().getStandardLabel().equals(tupleConfig.getExtendConcept().getStandardLabel())) {
						tuples.add(t);
					}
				}
			}
			int idx = tuples.indexOf(tupleConfig);
			if (idx<0||idx >= facts.size()) {
				LoggingService.warn(String.format("WordBuilder.BuildCustomItem facts count:%1$s, tuple index:%2$s", facts.size(), new Integer(idx)));
				return itemCount;
			}
			fact = facts.get(idx);
		}
		RowModel rowModel = regionConfig.getRowModel();

		// 获取定位项目
		IMapInfo locationTag = null;
		// The location item is the child whose concept equals rowModel.LocationConcept.
		for (IMapInfo m : tupleConfig.getChildren()) {
			if (!(m instanceof MapItemType))
				continue;

			MapItemType t = m instanceof MapItemType ? (MapItemType) m : null;
			if (!t.getConcept().equals(rowModel.LocationConcept))
				continue;

			locationTag = t;
			break;
		}
		MapItemType liTag = locationTag instanceof MapItemType ? (MapItemType) locationTag : null;
		if (liTag == null)
			return itemCount;

		// 定位Tuple的数据源
		IMapInfo container = tupleConfig.getParent();
		String conceptName = liTag.getValue();
		Matcher matcher = null;
		// The location value has the form "concept[property]", and the lookahead keeps the text
		// before "[". For example, "a:B[x]" gives "a:B". Without "[", find() fails and group()
		// throws IllegalStateException.
		String conceptPattern = ".*(?=\\[)";
		String propertyPattern = "(?<=\\[).*(?=\\])";
		matcher = Pattern.compile(conceptPattern).matcher(conceptName);
		matcher.find();

		MapItemType locationMapItem = null;
		for (IMapInfo t : container.getChildren()) {
			MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
			if (map == null || !map.getConcept().equals(matcher.group()))
				continue;

			locationMapItem = (MapItemType) map;
			break;
		}

		// 定位表格
		SdContentControl parentControl = slide.getContentControlFromName(container.getName());
		if (parentControl == null) {
			LoggingService.Error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s parentControl:%2$s",
					tupleConfig.getName(), container.getName()));
			return itemCount;
		}
		XdmElement stopCell = null;
		if (locationMapItem != null) {
			// No break, so the last control with the location tag wins.
			for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
				SdContentControl cc = (SdContentControl) element;
				if (locationMapItem.getName().equals(cc.getSourceTag())) {
					stopCell = element;
				}
			}
		} else {
			// 定位控件未配置
			// 在container中向上依次找定位项concept
			List<? extends IMapInfo> tuples = container.getChildren();
			int ss = tuples.indexOf(tupleConfig);
			for (int k = ss - 1; k >= 0; k--) {
				List<? extends IMapInfo> testItems = tuples.get(k).getChildren();
				for (IMapInfo t : testItems) {
					if (stopCell != null)
						break;

					MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
					if (map == null || !matcher.group().equals(map.getConcept()))
						continue;

					locationMapItem = (MapItemType) map;
					for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
						if (locationMapItem.getName().equals(SdContentControl.getSourceTag(element))) {
							stopCell = element;
						}
					}
				}
			}

			// 若未找到，则在container中向下依次找定位项concept
			if (stopCell == null) {
				for (int k = ss + 1; k < tuples.size(); k++) {
					List<? extends IMapInfo> testItems = tuples.get(k).getChildren();
					for (IMapInfo t : testItems) {
						if (stopCell != null)
							break;

						MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
						if (map == null || !matcher.group().equals(map.getConcept()))
							continue;

						locationMapItem = (MapItemType) map;
						for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
							SdContentControl cc = (SdContentControl) element;
							if (locationMapItem.getName().equals(cc.getSourceTag())) {
								stopCell = element;
							}
						}
					}
				}
			}
		}

		// Fallback when no located control exists: the container must hold exactly one table. The
		// first row whose cell count equals the number of non-VIRTUAL item children is used.
		if (stopCell == null) {
			List<SdTable> tables = XdmHelper.GetTypedChildren(parentControl, "tbl");
			if (tables.isEmpty() || tables.size() > 1) {
				LoggingService.Error(String.format(
						"WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s, Parent:%3$s tables count:%4$s",
						matcher.group(), tupleConfig.getName(), container.getName(), tables.size()));
				return itemCount;
			}

			// 在指定表格进行定位
			// TrElement
			List<SdRow> trs = tables.get(0).getRows();
			int trCount = 0;
			for (IMapInfo child : tupleConfig.getChildren()) {
				if (child instanceof MapItemType && !child.getName().startsWith("VIRTUAL")) {
					trCount++;
				}
			}
			for (SdRow tr : trs) {
				if (tr.getCells().size() == trCount) {
					stopCell = tr;
					break;
				}
			}
			if (stopCell == null) {
				LoggingService.Error(String.format(
						"WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s item count:%3$s, Parent:%4$s tables count:%5$s",
						matcher.group(), tupleConfig.getName(), container.getName(), new Integer(trCount),
						tables.size()));
				return itemCount;
			}
		}

		// 从stopCell向上查找tr（节点类型1为文档节点）
		XdmElement trElement = null;
		XdmElement tmpCell = stopCell.getParent();
		while (tmpCell != null && tmpCell.getNodeNature() != 1) {
			if ("tr".equals(tmpCell.getLocalName())) {
				trElement = tmpCell;
				break;
			}
			tmpCell = tmpCell.getParent();
		}
		if (trElement == null)
			return itemCount;

		// 检查TUPLE虚拟ECHO TAG 与TR中的单元格个数是否一致
		List<XdmElement> tds = XdmHelper.GetTypedChildren(trElement, "tc");
		List<MapItemType> trMaps = new ArrayList<MapItemType>();
		for (IMapInfo tmp : tupleConfig.getChildren()) {
			if (tmp instanceof MapItemType && !tmp.getName().startsWith("VIRTUAL"))
				trMaps.add((MapItemType) tmp);
		}

		// Cells and non-VIRTUAL items are paired by index, so their counts must match.
		if (tds.size() != trMaps.size()) {
			LoggingService.Error(String.format("CustomItem %1$s's count is %2$s,  TrElement's count is %3$s",
					tupleConfig.getName(), trMaps.size(), tds.size()));
			return itemCount;
		}

		XdmDocument prevCellRootDoc = trElement.getOwnerDocument();
		// 生成新的TRElement
		XdmNode newNode = null;
		try {
			// An import failure is only printed. newTr is then null, and the method returns.
			newNode = slide.importNode(trElement,true);
		} catch (DataModelException e) {
			e.printStackTrace();
		}

		XdmElement newTr = newNode instanceof XdmElement ? (XdmElement) newNode : null;
		if (newTr == null)
			return itemCount;

		// 构建单元格
		tds = XdmHelper.GetTypedChildren(newTr, "tc");
		SdContentControl cc = SdContentControl.create(prevCellRootDoc, tupleConfig.getName(), "", "");

		MapItemType item;
		SdCell oldCell;
		XdmElement sdtContent;
		for (int i = 0; i < trMaps.size(); i++) {
			oldCell = (SdCell) tds.get(i);
			item = (MapItemType) trMaps.get(i);
			XdmElement parentSdt = oldCell.getParent();
			SdContentControl newSdt = null;
			// Each cell of the copy needs its own control. An enclosing sdt inside the row is
			// retagged; otherwise a new sdt wraps the cell in place.
			while (parentSdt != null && parentSdt != newTr) {
				if ("sdt".equals(parentSdt.getLocalName())) {
					newSdt = (parentSdt instanceof SdContentControl ? (SdContentControl) parentSdt : null);
					break;
				}
				parentSdt = parentSdt.getParent();
			}
			if (newSdt == null) {
				parentSdt = oldCell.getParent();
				newSdt = SdContentControl.create(prevCellRootDoc, item.getName(), "", "");
				sdtContent = XdmHelper.element(newSdt, "sdtContent");
				parentSdt.insertAfter(newSdt, oldCell);
				sdtContent.appendChild(oldCell);
			} else {
				newSdt.setTag(item.getName());
			}
			newSdt.setTitle(item.getLabel());
			oldCell.ClearControlValue(mapInfo);
			fillItem(newSdt, item, mapInfo, fact);
		}
		// 将newtr添加到cc中
		sdtContent = XdmHelper.element(cc, "sdtContent");
		if (sdtContent != null) {
			sdtContent.appendChild(newTr);
			XdmElement tablePrevParent = trElement.getParent();
			if ("sdtContent".equals(tablePrevParent.getLocalName())) {
				XdmElement tc = tablePrevParent.getParent();
				tc.getParent().insertAfter(cc, tc);
			} else {
				trElement.getParent().insertAfter(cc, trElement);
			}
		}
		return itemCount;
	}

}
