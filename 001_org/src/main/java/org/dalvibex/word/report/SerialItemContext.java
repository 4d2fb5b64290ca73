/*
 * Prepares a Word report's content controls before XBRL facts are built from them, and records for
 * each mapped control the concept it should report. Prepare runs four passes in a fixed order
 * against one document. Extend regions copy host controls into empty columns that hold numbers.
 * Serial items lay the controls of repeating concepts into per-table Matrix grids and number them,
 * so each gets a concept name with a position suffix. Sections attach row and column group tuple
 * facts to table rows and columns, and one-tuple-per-row tuples wrap rows in tuple controls and
 * copy controls down into the rows below. Results and guards live in shared fields, so repeated
 * calls skip tables, items and virtual tuples already handled; prepareHotfix separately applies a
 * Hotfix.xml mapping found beside the report template.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdColumn;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.HotfixType;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapHotfix;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

/**
 * Holds state for one main WordDocument and one builder; secondary documents may be passed to
 * Prepare, and their entries can later be dropped with releaseCustomSection.
 */
public class SerialItemContext {
	private static final Logger logger = org.apache.log4j.Logger
			.getLogger(SerialItemContext.class);

	/**
	 * Maps every content control met by buildSerialItems to its SerialItem; a LinkedHashMap keeps
	 * discovery order, so the final concept-assignment loop and callers of getControls see
	 * controls in the order they were found.
	 */
	private Map<IWordControl, SerialItem> controlItems = new LinkedHashMap<IWordControl, SerialItem>();

	/**
	 * Forgets the controls and processed tables that belong to a secondary document, so a later
	 * Prepare against another document is not blocked by the processedTables guard. The main
	 * document is left untouched by the early return.
	 */
	public void releaseCustomSection(WordDocument doc) {
		if (doc == this.document)
			return;
		// Iterates over a copy of the key set because entries are removed from the live map inside
		// the loop; removing while iterating the map itself would throw
		// ConcurrentModificationException.
		for (IWordControl key : new ArrayList<IWordControl>(controlItems.keySet())) {
			if (key.getOwnerDocument() == doc) {
				controlItems.remove(key);
			}

		}
		if (this.processedTables.size() > 0) {
			for (WdTable key : new ArrayList<WdTable>(this.processedTables)) {
				if (key.getOwnerDocument() == doc) {
					this.processedTables.remove(key);
				}

			}
		}
	}

	/**
	 * Tables already given group tuples by fillTableTuples; each table is processed once even when
	 * several items, or both the row and column tuple checks, lead to it.
	 */
	private HashSet<WdTable> processedTables = new HashSet<WdTable>();

	/**
	 * Returns the live map, not a copy, so a caller that changes it changes this context's state.
	 */
	public Map<IWordControl, SerialItem> getControls() {
		return this.controlItems;
	}

	/**
	 * Yields the concept chosen in the last step of buildSerialItems; it is null for a null
	 * control, for a control never collected, or when no concept was resolved for it.
	 */
	public XbrlConcept GetConcept(IWordControl bookmark) {
		SerialItem item = (bookmark != null) ? this.controlItems
				.get(bookmark) : null;
		if (item != null) {
			return item.getTargetConcept();
		}
		return null;
	}

	/**
	 * Serial items already laid out; nothing in this class clears it, so a later Prepare call
	 * skips items handled by an earlier one.
	 */
	private HashSet<MapItemType> processedItems = new HashSet<MapItemType>();
	/**
	 * Main document; each prepare step falls back to it when the target document is null.
	 */
	private WordDocument document;
	private DocumentMapping mapping;
	private XbrlBuilderBase builder;
	/**
	 * Taxonomy of the builder's instance, used to look up serial concept names by position.
	 */
	private TaxonomySet taxonomy;

	/**
	 * The builder must carry a non-null instance, since its DTS is read here.
	 */
	public SerialItemContext(WordDocument doc, XbrlBuilderBase b) {
		document = doc;
		mapping = b.mapping;
		taxonomy = b.instance.getOwnerDTS();
		this.builder = b;
	}

	/**
	 * Filled by containsSerialConcepts at the start of each buildSerialItems run and cleared
	 * before it.
	 */
	private HashSet<MapItemType> serialConcepts = new HashSet<MapItemType>();
	/**
	 * Controls of the current serial item that are not in a table cell; reset for each item.
	 */
	private List<SerialItem> pendingItems = new ArrayList<SerialItem>();
	/**
	 * One Matrix per table, cleared once per buildSerialItems run; it gathers the cells of every
	 * serial item in that run, which is why later passes search cells with findItem.
	 */
	private Map<WdTable, Matrix> tableMatrices = new LinkedHashMap<WdTable, Matrix>();

	// 准备连续概念的对象
	public void Prepare(IMapInfo container) {
		// Extend regions run first, so the controls they insert are already in the tables when the
		// serial and tuple passes look controls up by name.
		this.prepareExtendRegions(container,this.document);
		this.prepareSerialItems(container,this.document);
		this.prepareSections(container,this.document);
		this.prepareOneTupleRows(container,this.document);
	}
	/**
	 * The same four passes against another document; each pass swaps a null target for the main
	 * document.
	 */
	public void Prepare(IMapInfo container,WordDocument targetDocument) {
		this.prepareExtendRegions(container,targetDocument);
		this.prepareSerialItems(container,targetDocument);
		this.prepareSections(container,targetDocument);
		this.prepareOneTupleRows(container,targetDocument);
	}

	/**
	 * A section container is walked directly; otherwise only its direct children that are sections
	 * are walked, and deeper nesting is handled by prepareGroupTuples' own recursion.
	 */
	private void prepareSections(IMapInfo container,WordDocument targetDocument) {
		if(targetDocument==null)
			targetDocument = this.document;
		if (container == null)
			return;

		if (container instanceof MapSection) {
			this.prepareGroupTuples((MapSection) container,targetDocument);
		} else if (container.getChildren() != null) {
			for (IMapInfo mapInfo : container.getChildren()) {
				if (mapInfo instanceof MapSection)
					this.prepareGroupTuples((MapSection) mapInfo,targetDocument);
			}
		}
	}

	/**
	 * Recursive walk; an item with both a row and a column group tuple calls fillTableTuples
	 * twice, and the second call finds its tables in processedTables and skips them.
	 */
	private void prepareGroupTuples(IMapInfo section,WordDocument targetDocument) {
		if (section.getChildren() == null)
			return;
		for (IMapInfo mapInfo : section.getChildren()) {
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				if (!StringUtils.isEmpty(item.getRowGroupTuple()))
					this.fillTableTuples(item,targetDocument);
				if (!StringUtils.isEmpty(item.getColGroupTuple()))
					this.fillTableTuples(item,targetDocument);
			}
			if (mapInfo.getChildren() != null)
				this.prepareGroupTuples(mapInfo,targetDocument);
		}
	}

	// 处理行组
	boolean fillRowTuples(WdRow logicRow, WdTable logicTable) {

		// Attaches row group tuple facts to one row, one fact per tuple concept per row, and
		// returns true when at least one tuple, new or reused, was attached to the row.
		int iRow = logicRow.getRowIndex();

		HashSet<Fact> newTuples = new HashSet<Fact>();

		for (WdCell cell : logicRow.getCells()) {
			if (cell == null)
				continue;
			// Cells without a control, or whose control's tag maps to anything other than an item,
			// take no part in grouping.
			IWordControl control = cell.getTargetControl();
			if(control==null) continue;
			IMapInfo itemInfo = this.mapping.getMapping(control.getTag());
			if ((itemInfo == null) || !(itemInfo instanceof MapItemType)) {
				continue;
			}
			MapItemType item = (MapItemType) itemInfo;

			String tupleConcept = item.getRowGroupTuple();
			// Fallback when the item has no row group tuple: if the row was moved under a content
			// control whose source tag maps to a tuple with a row group key, the concept comes
			// from that tuple's section for that key.
			if (StringUtils.isEmpty(tupleConcept)) {
				if (logicRow.getMoveTarget() instanceof WdContentControl) {
					WdContentControl rowCtrl = (WdContentControl) logicRow
							.getMoveTarget();
					IMapInfo ele = this.mapping.getMapping(rowCtrl
							.getSourceTag());
					if (ele instanceof MapTuple) {
						MapTuple tuple = (MapTuple) ele;
						if (tuple != null && tuple.getTrueSection()!=null
								&& ! StringUtils.isEmpty(tuple.getRowGroupKey())) {
							tupleConcept = tuple.getTrueSection().getRowGroupTuple(tuple.getRowGroupKey());
						}
					}
				}
			}
			if (StringUtils.isEmpty(tupleConcept))
				continue;

			// The concept must exist in the builder's DTS; a missing one is logged and that cell
			// is skipped.
			XbrlConcept tc = this.builder._dts.getConcept(tupleConcept);
			if (tc == null) {
				LoggingService.Error(item.toString() + " RowGroupTuple未找到:"
						+ tupleConcept);
				continue;
			}
			// A second cell of the same row with the same tuple concept finds the fact already
			// attached and adds nothing.
			if (logicRow.getTuple(tc.getQName()) != null)
				continue;

			// Start-type groups reuse the previous row's tuple only when that row is a group start
			// for the same key; otherwise the row opens a new tuple.
			if (this.isStartRowType(item.getGroupRowType())) {
				Fact prev = null;
				int prevRowIndex = iRow - 1;
				// 前一行是组的开始且包含元组，则使用此元组
				if (prevRowIndex > -1 && logicTable
						.getLogicRows().get(prevRowIndex).isGroupStart(
								item.getRowGroupKey(), this.mapping, true)) {
					prev = logicTable.getRows().get(prevRowIndex).getTuple(
							tc.getQName());
					if (prev != null) {
						logicRow.addTupleInfo(prev);
						newTuples.add(prev);
						continue;
					}
				}
				// 否则重新创建元组
				Fact fact = builder.getXbrlInstance().createFact(tc.getQName());
				WdContentControl rowCtrl = logicRow.getRowControl();
				if (rowCtrl != null) {
					IMapInfo ele = this.mapping.getMapping(rowCtrl.getTag());
					MapTuple tuple = (ele instanceof MapTuple) ? (MapTuple) ele
							: null;
					if (tuple != null
							&& StringUtils.equals(tuple.getConcept(),
									item.getRowGroupTuple())) {
						fact.setTag(tuple.getName());
					}
				}
				
				logicRow.addTupleInfo(fact);
				newTuples.add(fact);
				continue;
			}
			// Other group types reuse the nearest tuple found above; for row 3 with a tuple only
			// on row 1, nPrev 2 finds nothing and nPrev 1 is reused.
			boolean searched = false;
			for (int nPrev = iRow - 1; nPrev > -1; nPrev--) {
				Fact prev = logicTable.getRows().get(nPrev).getTuple(tc.getQName());
				if (prev != null) {
					logicRow.addTupleInfo(prev);
					newTuples.add(prev);
					searched = true;
					break;
				}
			}
			// No row above holds this tuple, so this row opens it.
			if (!searched) {
				Fact fact = builder.getXbrlInstance().createFact(tc.getQName());
				WdContentControl rowCtrl = logicRow.getRowControl();
				if (rowCtrl != null) {
					IMapInfo ele = this.mapping.getMapping(rowCtrl.getTag());
					MapTuple tuple = (ele instanceof MapTuple) ? (MapTuple) ele
							: null;
					if (tuple != null
							&& StringUtils.equals(tuple.getConcept(),
									item.getRowGroupTuple())) {
						fact.setTag(tuple.getName());
					}
				}
				logicRow.addTupleInfo(fact);
				newTuples.add(fact);
			}

		}
		return !newTuples.isEmpty();

	}

	// 填充表格组
	private void fillTableTuples(MapItemType item,WordDocument targetDocument) {
		// For this one concept name a Dummy StartGroup key action is added to the item before its
		// tables are processed.
		if ("clcid-pte:YiWaiBiHeSuanDeXiangMuMingXiXiangMuMingCheng".equals(item.getConcept())){
			item.addKeyActionType(KeyActionType.Dummy, "StartGroup", false);
		}
		// 属性已经填写了Row或Col Tuple
		List<IWordControl> bookmarks = targetDocument.getContentControlsFromName(item.getName());

		// The item passed in only locates tables; inside the loops item is reassigned to the item
		// mapped at each cell.
		for (IWordControl bookmark : bookmarks){
			if(bookmark==null)
				continue;
			WdTable logicTable = bookmark.getOwnerTable();
			if (logicTable == null)
				continue;
			// The table is marked before it is filled, so a nested call for the same table is
			// skipped.
			if (this.processedTables.contains(logicTable))
				continue;
			this.processedTables.add(logicTable);
			// Normalizes the table's cell matrix before its logic rows and columns are read.
			logicTable.normalizeMatrix();


			// 处理行组
			int rw = logicTable.getRows().size();

			int lrw = logicTable.getLogicRows().size();
			// Bounded by both row counts, so index i is valid in getRows and getLogicRows alike.
			for (int i = 0; i < rw && i < lrw; i++) {
				WdLogicRow ele = logicTable.getLogicRows().get(i);

				// col counts logical columns; only the primary cell of a merged area is processed,
				// so a merged control adds its tuple once.
				int col = -1;
				for(WdLogicCell cell : ele.getCells())
				{
					col ++ ;
					IWordControl ctrl = cell.getTargetControl();
					if(ctrl==null) 
						continue;
					if(!cell.IsPrimaryCell(i, col)) 	
						continue;
					IMapInfo itemInfo = this.mapping.getMapping(ctrl.getTag());
					if ((itemInfo == null) || !(itemInfo instanceof MapItemType)) {
						continue;
					}
					item = (MapItemType) itemInfo;

					String tupleConcept = item.getRowGroupTuple();
					// Same fallback as in fillRowTuples: a row moved under a tuple control with a
					// row group key takes its tuple concept from that tuple's section.
					if (StringUtils.isEmpty(tupleConcept)) {
						if (logicTable.getRows().get(i).getMoveTarget() instanceof WdContentControl) {
							WdContentControl rowCtrl = (WdContentControl) logicTable.getRows().get(i).getMoveTarget();
							IMapInfo ele1 = this.mapping.getMapping(rowCtrl
									.getSourceTag());
							if (ele1 instanceof MapTuple) {
								MapTuple tuple = (MapTuple) ele1;
								if (tuple != null && tuple.getTrueSection()!=null
										&& ! StringUtils.isEmpty(tuple.getRowGroupKey())) {
									tupleConcept = tuple.getTrueSection().getRowGroupTuple(tuple.getRowGroupKey());
								}
							}
						}
					}
					if (StringUtils.isEmpty(tupleConcept))
						continue;

					XbrlConcept tc = this.builder._dts.getConcept(tupleConcept);
					if (tc == null) {
						LoggingService.Error(item.toString()
								+ " RowGroupTuple未找到:" + tupleConcept);
						continue;
					}
					WdRow rowInfo = logicTable.getRows().get(i);
					// The row already holds a tuple of this concept from an earlier cell.
					if (rowInfo.getTuple(tc.getQName()) != null)
						continue;
					

					// Unlike fillRowTuples, a row confirmed as a group start always opens a new
					// tuple, and the previous row's tuple is reused only when that row is not a
					// confirmed group end and is a group start. Example: row 0 starts the group
					// and row 1 is not a confirmed start, so row 1 reuses row 0's fact.
					if (this.isStartRowType(item.getGroupRowType())) {
						Fact prev = null;
						int prevRowIndex = i - 1;
						boolean isStart = ele.isConfirmedGroupStart(
								item.getRowGroupKey(), this.mapping);
						// 前一行是组的开始且包含元组，则使用此元组
						if (prevRowIndex > -1 && !isStart) {
							WdLogicRow prevRow = logicTable.getLogicRows().get(prevRowIndex);
							if(!prevRow.isConfirmedGroupEnd(item.getRowGroupKey(), this.mapping)){
								if (prevRow.isGroupStart(item.getRowGroupKey(),
										this.mapping, true)) {
									prev = logicTable.getRows().get(prevRowIndex).getTuple(tc.getQName());
									if (prev != null) {
										rowInfo.addTupleInfo(prev);
										continue;
									}
								}
							}
						}
						// 否则重新创建元组
						Fact fact = builder.getXbrlInstance().createFact(
								tc.getQName());
						WdContentControl rowCtrl = rowInfo.getRowControl();
						if (rowCtrl != null) {
							IMapInfo ele1 = this.mapping.getMapping(rowCtrl
									.getTag());
							MapTuple tuple = (ele1 instanceof MapTuple) ? (MapTuple) ele1
									: null;
							if (tuple != null
									&& StringUtils.equals(tuple.getConcept(),
											item.getRowGroupTuple())) {
								fact.setTag(tuple.getName());
							}
						}
						rowInfo.addTupleInfo(fact);
						continue;
					}

					// Non-start group types reuse the nearest tuple above, or open a new one when
					// no row above holds it.
					boolean searched = false;
					for (int nPrev = i - 1; nPrev > -1; nPrev--) {
						Fact prev = logicTable.getRows().get(nPrev).getTuple(
								tc.getQName());
						if (prev != null) {
							rowInfo.addTupleInfo(prev);
							searched = true;
							break;
						}
					}
					if (!searched) {
						Fact fact = builder.getXbrlInstance().createFact(
								tc.getQName());
						WdContentControl rowCtrl = rowInfo.getRowControl();
						if (rowCtrl != null) {
							IMapInfo ele1 = this.mapping.getMapping(rowCtrl
									.getTag());
							MapTuple tuple = (ele1 instanceof MapTuple) ? (MapTuple) ele1
									: null;
							if (tuple != null
									&& StringUtils.equals(tuple.getConcept(),
											item.getRowGroupTuple())) {
								fact.setTag(tuple.getName());
							}
						}
						rowInfo.addTupleInfo(fact);
					}

				}
			}

			// 列标记
			int colCount = logicTable.getColumnCount();
			for (int n = 0; n < colCount; n++) {

				int nRow = -1;
				for(WdLogicRow row : logicTable.getLogicRows()){
					nRow = nRow + 1 ;
					// Rows with fewer logical cells than n have no cell in this column.
					if ((n >= row.getCells().size()))
						continue;
					WdLogicCell lc = row.getCells().get(n);
					IWordControl ctrl = lc.getTargetControl();
					if(ctrl==null) continue;
					IMapInfo itemInfo = this.mapping.getMapping(ctrl.getTag());
					if ((itemInfo == null) || !(itemInfo instanceof MapItemType)) {
						continue;
					}

					item = (MapItemType) itemInfo;

					if (StringUtils.isEmpty(item.getColGroupTuple()))
						continue;

					XbrlConcept tc = this.builder._dts.getConcept(item
							.getColGroupTuple());
					if (tc == null) {
						LoggingService.Error(item.toString()
								+ " ColGroupTuple未找到:"
								+ item.getColGroupTuple());
						continue;
					}
					// Column tuples are held on WdColumn; a column already holding one of this
					// concept is skipped.
					WdColumn colInfo = logicTable.getColumn(n);
					if (colInfo == null)
						continue;
					if (colInfo.GetTuple(tc.getQName()) != null)
						continue; // 已经存在元组

					
					// Start-type column groups reuse the previous column's tuple only when that
					// column is a group start for the column key.
					if (this.isStartRowType(item.getGroupColType())) {
						Fact prev = null;
						int prevColIndex = n - 1;
						// 固定出现的组在主单元格上不查询前一列
						if(item.getGroupRowType()== GroupRowType.StartRowFix&&lc.IsPrimaryCell(nRow, n)){
							prevColIndex = -1;
						}
						// 前一列是组的开始且包含元组，则使用此元组
						if (prevColIndex > -1) {
							WdColumn prevCol = logicTable.getColumn(prevColIndex);
							if (prevCol.isGroupStart(logicTable.getLogicTable(),n, item
									.getColGroupKey(), this.mapping, false)) {
								prev = prevCol.GetTuple(tc.getQName());
								if (prev != null) {
									colInfo.AddTupleInfo(prev);
									continue;
								}
							}

						}
						// 否则重新创建元组
						Fact fact = builder.getXbrlInstance().createFact(
								tc.getQName());
						colInfo.AddTupleInfo(fact);

						continue;
					}
					// / 非空非固定组，查找已存在的元组

					if (item.getGroupColType() != GroupRowType.None) {
						// 从前一列向前逐个查找
						boolean searched = false;
						for (int nPrev = n - 1; nPrev > -1; nPrev--) {
							Fact prev = logicTable.getColumn(nPrev).GetTuple(
									tc.getQName());
							if (prev != null) {
								colInfo.AddTupleInfo(prev);
								searched = true;
								break;
							}
						}

						if (!searched) {
							Fact fact = builder.getXbrlInstance().createFact(
									tc.getQName());
							colInfo.AddTupleInfo(fact);

						}

					}
				}

			}
		}
	}

	/**
	 * StartRowFix and StartRowMore are the start types that may open a new tuple at each group
	 * start.
	 */
	private boolean isStartRowType(GroupRowType groupRowType) {
		return groupRowType == GroupRowType.StartRowFix
				|| groupRowType == GroupRowType.StartRowMore;
	}

	/**
	 * Any Throwable from the serial layout is logged and swallowed, so the section and
	 * one-tuple-row passes still run.
	 */
	private void prepareSerialItems(IMapInfo container,WordDocument targetDocument) {
		try {
			this.buildSerialItems(container,targetDocument);
		} catch (Throwable e) {
			logger.error("_parepareSerialItem", e);
		}
	}

	/**
	 * 创建表列标记的概念 一个概念可以出现在多个表格，或一个表的多个地方（横向/纵向）；
	 * 扩展方向则是指横向或纵向增加标记
	 */
	private void buildSerialItems(IMapInfo container,WordDocument targetDocument) {
		// Lays out serial concepts: each control becomes a SerialItem placed in its table's
		// Matrix, positions are assigned by key order, then pushed apart so rows and columns
		// sharing an item differ, aligned across tables by heading text, and finally turned into
		// concept names.
		if(targetDocument==null)
			targetDocument = this.document;
		this.serialConcepts.clear();

		// With a null container nothing is collected; a container that is neither a MapInfo nor
		// the mapping leaves the set empty, and only the final concept loop does work.
		if (container == null)
			return;

		MapInfo mi = (container instanceof MapInfo) ? (MapInfo) container
				: null;
		if (mi != null) {
			// containsSerialConcepts fills the set and returns false when the container has none.
			if (!mi.containsSerialConcepts(this.serialConcepts))
				return;
			if (this.serialConcepts.size() == 0)
				return;
		} else {
			// document
			if (container == this.mapping) {
				if (!this.mapping.containsSerialConcepts(this.serialConcepts))
					return;
				if (this.serialConcepts.size() == 0)
					return;
			}
		}

		// Items with the PrimarySerialItem action are primary; when none has it, every serial
		// concept starts as primary and the table scan below narrows the set.
		HashSet<MapItemType> primaryConcepts = new HashSet<MapItemType>();
		// 查找首要标记
		boolean found4Primary = false;
		for (MapItemType item : this.serialConcepts) {
			if (item.hasKeyAction(KeyActionType.PrimarySerialItem)) {
				found4Primary = true;
				primaryConcepts.add(item);
			}
		}
		if (!found4Primary) {
			for (MapItemType item : this.serialConcepts) {
				primaryConcepts.add(item);
			}
		}

		// 遍历连续概念
		this.tableMatrices.clear();
		for (MapItemType item : this.serialConcepts) {
			// Items with no controls in the target document are skipped before being marked
			// processed, so a later call may still lay them out.
			List<IWordControl> bookmarks = targetDocument.getContentControlsFromName(item.name);
			if ((bookmarks == null) || (bookmarks.size() == 0))
				continue;
			if (this.processedItems.contains(item))
				continue;
			this.processedItems.add(item);

			// A fresh sequencer per item numbers its distinct keys 1, 2, 3 in first-seen order.
			KeySequencer ks = new KeySequencer();
			ks.item = item;
			pendingItems.clear();
			boolean isInTable = false;
			for (IWordControl bookmark : bookmarks) {
				WdTable logicTable = bookmark.getOwnerTable();
				if (logicTable == null)
					continue;
				WdCell ci = bookmark.getTargetCell();
				if (ci != null) {
					// A control that is not the cell's own control, while being a cell control, is
					// skipped so a vertically merged cell is counted once.
					if (ci.getCellControl() != bookmark
							&& bookmark instanceof WdCellControl)
						continue; // vertical merger control;
					logicTable.normalizeMatrix();
					Matrix matrix = this.tableMatrices.get(logicTable);
					// The first time a table is met in this run its Matrix is created and, when no
					// item was flagged primary, the table is scanned to decide which serial
					// concepts are primary.
					if (matrix == null) {
						matrix = new Matrix();
						this.tableMatrices.put(logicTable, matrix);
						// 遍历横竖向连续
						if (!found4Primary) {
							boolean foundCol = false; // 是否含有横向扩展
							WdLogicTable lt = logicTable.getLogicTable();
							// In each row the first Down-serial concept is added and later ones
							// are removed. Example: a row holding A then B, both Down, keeps A and
							// removes B, even if B was added from an earlier row.
							for (WdLogicRow logicRow : lt.getLogicRows()) {
								boolean isFirstCol = true; // 是否是横向连续的第一个
								for (WdLogicCell lgcell : logicRow.getCells()) {
									IWordControl bm = lgcell
											.getPrimaryCell()
											.getTargetControl();
									if (bm == null)
										continue;
									MapItemType subitem = this.mapping
											.getItem(bm.getSourceTag());
									if (subitem == null)
										continue;

									if (subitem.isSerialConcept()) {
										if (subitem.getSerialDirection() == ExtendDirection.Down) {
											if (isFirstCol) {
												isFirstCol = false;
												primaryConcepts.add(subitem);
											} else {
												primaryConcepts
														.remove(subitem);
											}
										} else if (subitem.getSerialDirection() == ExtendDirection.Right) {
											// A Right-serial concept anywhere in the table enables
											// the column scan below.
											foundCol = true;
										}
									}
								}
							}
							// 处理横向
							if (foundCol) {
								int colCount = logicTable.getColumnCount();
								for (int n = 0; n < colCount; n++) {
									boolean isFirstRow = true; // 是否是竖向连续的第一行
									for (WdLogicRow logicRow : lt
											.getLogicRows()) {
										WdLogicCell lr = (n < logicRow
												.getCells().size()) ? logicRow
												.getCell(n) : null;
										if (lr == null)
											continue;
										IWordControl bm = lr
												.getPrimaryCell()
												.getTargetControl();
										if (bm == null)
											continue;
										MapItemType subitem = this.mapping
												.getItem(bm.getSourceTag());
										if (subitem == null)
											continue;

										if (subitem.isSerialConcept()
												&& (subitem
														.getSerialDirection() == ExtendDirection.Right)) {

											if (isFirstRow) {
												isFirstRow = false;
												primaryConcepts.add(subitem);
											} else {
												primaryConcepts
														.remove(subitem);
											}
										}
									}
								}

							}
						}
					}
					// The cell's SerialItem is registered and placed at the cell's logical column;
					// Matrix.AddCell spreads it across any merged rows and columns.
					SerialItem tci = new SerialItem();
					tci.setItem(item);
					tci.setControl(bookmark);
					tci.setCell(ci);
					this.controlItems.put(bookmark, tci);
					int col = logicTable.logicColumnIndex(ci);
					matrix.AddCell(tci, col);
					isInTable = true;
				} else { // 不在表格中的控件
					// A control outside any table cell is kept in pendingItems and numbered by key
					// below.
					SerialItem tci = new SerialItem();
					tci.setControl(bookmark);
					tci.setItem(item);
					this.controlItems.put(bookmark, tci);
					this.pendingItems.add(tci);
				}
			}

			// ///设置不在表格中的连续标记元组号
			if(this.pendingItems.size()>0){
				int serial = 0;
				// Each out-of-table control ends with its key's sequence number: for keys a, b, a
				// the positions are 1, 2, 1.
				for (SerialItem tci : this.pendingItems) {
					serial = serial + 1 ;
					tci.setPosition(serial);
					tci.setPosition(ks.getKeyPosition(tci.getKey()));
				}
			}

			// Only positions still at 0 are set: each becomes 1, and controls of primary items
			// then take their key's sequence number. Right items are visited column by column,
			// Down items row by row, over every table's Matrix.
			if (isInTable) {
				///// 设置表格中连续标记元组号
				if (item.getSerialDirection() == ExtendDirection.Right) {
					Iterator<Entry<WdTable, Matrix>> itr = this.tableMatrices
							.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<WdTable, Matrix> entry = itr.next();
						int colCount = entry.getKey().getColumnCount();
						Matrix rows = entry.getValue();
						int nRow = 0;
						for (int n = 0; n < colCount; n++) {
							boolean first = false;
							for (Iterator<MatrixRow> it = rows.iterator(); it
									.hasNext();) {
								MatrixRow row1 = it.next();
								MatrixCell cells = row1.CellAt(n);
								if (cells == null)
									continue;
								SerialItem tci = cells.findItem(item);
								if (tci == null)
									continue;
								if (tci.getPosition() == 0) {
									if (!first) {
										first = true;
										nRow = nRow + 1;
									}
									tci.setPosition(1); // 默认都设置为第1个
									// 主要标记,使用新的顺序
									if (primaryConcepts.contains(tci.getItem())) {
										tci.setPosition(ks
												.getKeyPosition(tci.getKey()));
									}
								}
							}

						}

					}

				} else if (item.getSerialDirection() == ExtendDirection.Down) { // ///设置表格中连续标记元组号
					Iterator<Entry<WdTable, Matrix>> itr = this.tableMatrices
							.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<WdTable, Matrix> entry = itr.next();
						int colCount = entry.getKey().getColumnCount();
						Matrix rows = entry.getValue();
						int nRow = 0;
						for (Iterator<MatrixRow> it = rows.iterator(); it
								.hasNext();) {
							MatrixRow row1 = it.next();
							boolean first = false;
							for (int n = 0; n < colCount; n++) {
								MatrixCell cells = row1.CellAt(n);
								if (cells == null)
									continue;
								SerialItem tci = cells.findItem(item);
								if (tci == null)
									continue;
								if (tci.getPosition() == 0) {
									if (!first) {
										first = true;
										nRow = nRow + 1;
									}
									tci.setPosition(1); // 默认都设置为第1个

									// 主要标记,使用新的顺序
									if (primaryConcepts.contains(tci.getItem())) {
										tci.setPosition(ks
												.getKeyPosition(tci.getKey()));
									}
								}
							}

						}

					}
				}
			}

		}
		// Row pass: every Down item in a row takes the row's highest Down position, and each later
		// row that shares an item type and is not already higher is lifted to one above. Example:
		// rows 0 and 2 share an item and both have 1, so row 2 becomes 2.
		for (Matrix rows : this.tableMatrices.values()) {
			// 遍历行
			int nRow = rows.size();
			for (int iRow = 0; iRow < nRow; iRow++) {
				MatrixRow row = rows.get(iRow);
				if (row == null)
					continue;
				int maxPosition = row.getMaxPosition();
				if (row.getPosition() < maxPosition)
					row.setPosition(maxPosition);
				row.SetSerial(maxPosition);

				for (int nPrev = iRow + 1; nPrev < rows.size(); nPrev++) {
					MatrixRow prev = rows.get(nPrev);
					if (prev == null)
						continue;
					if (row.IsCompatible(prev)) {

						int prevPos = prev.getMaxPosition();
						if (prevPos <= maxPosition)
							prevPos = maxPosition + 1;
						if (row.getPosition() < prevPos)
							row.setPosition(prevPos);
						prev.SetSerial(prevPos);

					}
				}

			}
			// 遍历列
			int nCol = rows.getColumns().size();
			for (int n = 0; n < nCol; n++) {
				MatrixColumn col = rows.getColumns().get(n);
				if (col == null)
					continue;
				int colPos = col.getRightMaxPosition();
				if (col.getPosition3() < colPos)
					col.setPosition3(colPos);
				col.setRightPositions(colPos);
				// The last column has no neighbour to compare.
				if (n == nCol - 1)
					break;
				MatrixColumn next = rows.getColumns().get(n+1);
				if (next == null)
					continue;
				if (col.isCoveredBy(next)) {

					int nextPos = next.getRightMaxPosition();
					if (nextPos <= colPos)
						nextPos = colPos + 1;
					if (col.getPosition3() < nextPos)
						col.setPosition3(nextPos);
					next.setRightPositions(nextPos);

				}
			}
		}

		// 处理表格内的连续概念元组标记

		Map<MapItemType, ItemPositionTracker> dic = new HashMap<MapItemType, ItemPositionTracker>();

		Iterator<Entry<WdTable, Matrix>> itr = this.tableMatrices.entrySet()
				.iterator();
		while (itr.hasNext()) {
			Entry<WdTable, Matrix> entry = itr.next();
			WdTable table = entry.getKey();
			Matrix rows = entry.getValue();
			for (int nRow = 0; nRow < rows.size(); nRow++) {
				MatrixRow row = rows.get(nRow);
				if (row == null)
					continue;
				int maxPosition = row.getMaxPosition();
				if (maxPosition == 0)
					continue;
				MatrixCell c = row.get(0);
				if (c == null)
					continue;
				// Spanned cells are covered by another cell's top-left, and empty cells have no
				// items to align.
				if (c.isSpanned() || c.getItems() == null)
					continue;

				for (SerialItem tci : c.getItems()) {
					MapItemType item = tci.getItem();
					ItemPositionTracker pos = dic.get(item);
					if (pos == null) {
						pos = new ItemPositionTracker();
						pos.addTable(table);
						pos.item = item;
						dic.put(item, pos);
					} else {
						pos.addTable(table);
					}
					// Matrix rows are indexed by the cell's row index, so nRow also addresses the
					// logic table's row; a null text becomes the empty key.
					String key = table.getLogicTable().getCellText(nRow, 0);
					key = (key == null) ? "" : key;

					// The first table records its positions by heading; later tables reuse an
					// unused position with the same heading or get a new one. Example: table A has
					// "X" at 1 and "Y" at 2; in table B "Y" at 1 becomes 2, and an unknown "Z"
					// gets 3.
					if (pos.isFirstTable(table)) {// 记录位置
						pos.recordPosition(key, maxPosition);
					} else {// 查找相同的位置
						int result = pos.allocatePosition(key, maxPosition);
						if (result != maxPosition) { // 设置新的位置
							row.SetSerial(result);
						}
					}
				}
			}

			for (int n = 0; n < rows.getColumns().size() - 1; n++) {

				MatrixColumn col = rows.getColumns().get(n);
				if (col == null)
					continue;
				int maxPosition = col.getRightMaxPosition();
				if (maxPosition == 0)
					continue;
				// Column headings come from the first Matrix row, and the column's Right items are
				// reset when the allocated position differs.
				MatrixCell c = rows.get(0).get(n);
				if (c == null)
					continue;
				if (c.isSpanned() || c.getItems() == null)
					continue;

				for (SerialItem tci : c.getItems()) {
					MapItemType item = tci.getItem();
					ItemPositionTracker pos = dic.get(item);
					if (pos == null) {
						pos = new ItemPositionTracker();
						pos.addTable(table);
						pos.item = item;
						dic.put(item, pos);
					} else {
						pos.addTable(table);
					}
					String key = table.getLogicTable().getCellText(0, n);
					key = (key == null) ? "" : key;

					if (pos.isFirstTable(table)) {// 记录位置
						pos.recordPosition(key, maxPosition);
					} else {// 查找相同的位置
						int result = pos.allocatePosition(key, maxPosition);
						if (result != maxPosition) { // 设置新的位置
							col.setRightPositions(result);
						}
					}
				}
			}

		}

		// 设置连续概念
		for (SerialItem item : this.controlItems.values()) {
			// 含有连续概念元组和顺序号
			if (item.getPosition() > 1) {
				String conceptName = StringHelper.trimEndNumber(item.getItem().getConcept())
						+ item.getPosition();
				XbrlConcept concept = this.taxonomy.getConcept(conceptName);
				if (concept != null) {
					item.setTargetConcept(concept);
				} else {
					// 分类标准中不存在，则扩展创建
					item.setTargetConcept(this.builder.getExtendBuilder().BuildConcept(item));
					
				}

			}
			// 无连续概念时
			else {
				// Position 0 or 1 keeps the item's own concept, taken from the mapping or looked
				// up by name; if neither finds it, the target concept is left as it was.
				XbrlConcept concept = item.getItem().getXbrlConcept();
				if (concept == null) {
					concept = this.taxonomy.getConcept(item.getItem()
							.getConcept());
				}

				if (concept != null)
					item.setTargetConcept(concept);

			}
		}

	}

	// ////////////////////////////////////////////
	// 位置
	static class PositionSlot {
		/**
		 * A recorded position and whether the current table has already claimed it.
		 */
		private int position;
		private boolean used;

		PositionSlot(int position, boolean used) {
			this.position = position;
			this.used = used;
		}

		public boolean isUsed() {
			return used;
		}

		public void setUsed(boolean used) {
			this.used = used;
		}

	}

	// 位置追踪器
	static class ItemPositionTracker {
		/**
		 * Tables in which the item was seen; the first one defines the heading-to-position map.
		 */
		private List<WdTable> tables;
		/**
		 * Each value is either one PositionSlot or a PositionSlot array when the same heading was
		 * recorded more than once.
		 */
		private Map<String, Object> slotsByKey = new HashMap<String, Object>();
		// 最大位置
		private int maxPosition;

		private MapItemType item;

		/**
		 * Every call adds a used slot, so recording "X" at 1 and again at 3 stores two slots for
		 * "X"; maxPosition keeps the highest position seen.
		 */
		void recordPosition(String key, int position) {
			if (this.maxPosition < position) {
				this.maxPosition = position;
			}
			Object obj = slotsByKey.get(key);
			if (obj == null) {
				PositionSlot slot = new PositionSlot(position, true);
				this.slotsByKey.put(key, slot);
			} else if (obj instanceof PositionSlot) {
				PositionSlot[] slots = new PositionSlot[] { (PositionSlot) obj,
						new PositionSlot(position, true) };
				this.slotsByKey.put(key, slots);
			} else {
				PositionSlot[] slots = (PositionSlot[]) obj;
				PositionSlot slot = new PositionSlot(position, true);
				slots = ArrayUtil.append(slots, slot);
				this.slotsByKey.put(key, slots);
			}
		}

		/*
		 * 查找并标记为已经使用
		 */
		int allocatePosition(String key, int defaultValue) {
			// Returns the first unused slot for the key and marks it used; when there is none,
			// maxPosition is raised by one and recorded under the key. Example: max 3 and "Y" used
			// at 2 gives 4.
			Object obj = this.slotsByKey.get(key);
			if (obj == null) { // 没有找到，则最大值增1
				recordPosition(key, ++this.maxPosition);
				return this.maxPosition;
			}
			if (obj instanceof PositionSlot) {
				PositionSlot slot = (PositionSlot) obj;
				if (!slot.isUsed()) {
					slot.setUsed(true);
					return slot.position;
				} else {// 已经使用了，则最大值增1
					recordPosition(key, ++this.maxPosition);
					return this.maxPosition;
				}
			}
			// 多槽位
			PositionSlot[] slots = (PositionSlot[]) obj;
			for (PositionSlot slot : slots) {
				if (!slot.used) {
					slot.setUsed(true);
					return slot.position;
				}
			}
			// 已经使用了，则最大值增1
			recordPosition(key, ++this.maxPosition);
			return this.maxPosition;
		}

		/**
		 * Requires addTable to have run, since an empty list has no first table.
		 */
		boolean isFirstTable(WdTable table) {
			if (this.tables.get(0) == table) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Adding the same table twice does nothing; when a second or later table joins, every slot
		 * is marked unused so the new table can claim each recorded position once.
		 */
		void addTable(WdTable table) {
			if (this.tables == null)
				this.tables = new ArrayList<WdTable>();
			if (this.tables.contains(table))
				return;

			this.tables.add(table);
			// 不是第一个表时,重置表示
			if (this.tables.size() != 1) {
				for (Entry<String, Object> entry : this.slotsByKey.entrySet()) {
					Object obj = entry.getValue();
					if (obj instanceof PositionSlot) {
						((PositionSlot) obj).setUsed(false);
					} else if (obj instanceof PositionSlot[]) {
						for (PositionSlot slot : (PositionSlot[]) obj) {
							slot.setUsed(false);
						}
					}
				}
			}
		}

	}

	// //表格列
	static class MatrixColumn {
		/**
		 * Back reference used to find this column's index in the matrix.
		 */
		Matrix matrix;

		public MatrixColumn(Matrix t) {
			matrix = t;
		}

		/**
		 * Highest position written for the column by the column pass; read only by that pass and
		 * toString.
		 */
		private int position;

		public int getPosition3() {
			return position;
		}

		public void setPosition3(int position) {
			this.position = position;
		}

		public String toString() {
			return Integer.toString(getPosition3());
		}

		/**
		 * Sets position p on Right items of this column in every row, skipping spanned cells so a
		 * merged cell changes only at its top-left.
		 */
		public void setRightPositions(int p) {
			int col = matrix.getColumns().indexOf(this);

			Iterator<MatrixRow> itr = matrix.iterator();
			while (itr.hasNext()) {
				MatrixRow row = itr.next();
				if (row == null)
					continue;
				MatrixCell cell = row.CellAt(col);
				if (cell == null)
					continue;
				if (cell.getItems() == null)
					continue;
				if (cell.isSpanned())
					continue;
				Iterator<SerialItem> itr1 = cell.getItems().iterator();
				while (itr1.hasNext()) {
					SerialItem item = itr1.next();
					if (item.IsRight()) {
						item.setPosition(p);
					}
				}
			}

		}

		/**
		 * Highest position among Right items in this column, spanned cells included; 0 when the
		 * column is not in the matrix or holds none. indexOf compares by identity because
		 * MatrixColumn does not override equals.
		 */
		public int getRightMaxPosition() {
			int col = matrix.getColumns().indexOf(this);
			if (col == -1)
				return 0;
			int position = 0;

			Iterator<MatrixRow> itr = matrix.iterator();
			while (itr.hasNext()) {
				MatrixRow row = itr.next();
				if (row == null)
					continue;
				MatrixCell cell = row.CellAt(col);
				if (cell == null)
					continue;
				if (cell.getItems() == null)
					continue;
				Iterator<SerialItem> itr1 = cell.getItems().iterator();
				while (itr1.hasNext()) {
					SerialItem item = itr1.next();
					if (item.IsRight()) {
						if (item.getPosition() > position) {
							position = item.getPosition();
						}
					}
				}
			}

			return position;
		}

		// 标记项集合
		private List<MapItemType> itemTypes;

		/**
		 * Item types with a cell touching this column, filled by Matrix.AddCell; duplicates are
		 * ignored.
		 */
		public void addItemType(MapItemType item) {
			if (item == null)
				return;
			if (this.itemTypes == null) {
				this.itemTypes = new ArrayList<MapItemType>();
			}
			if (!this.itemTypes.contains(item)) {
				this.itemTypes.add(item);
			}
		}

		// 是否与另一列含有相同的标记项
		public boolean isCoveredBy(MatrixColumn c) {
			// True when the two columns share at least one item type; false when either has none
			// or c is null.
			if (this.itemTypes == null || c == null || c.itemTypes == null)
				return false;

			List<MapItemType> compItems = c.itemTypes;

			for (MapItemType item : this.itemTypes) {
				if (compItems.contains(item)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * One grid position holding the SerialItems placed there, created on first use by
	 * MatrixRow.AddCell.
	 */
	static class MatrixCell {
		private List<SerialItem> items;

		public List<SerialItem> getItems() {
			return this.items;
		}

		/**
		 * Matches by identity of the MapItemType, since several items may share one cell.
		 */
		public SerialItem findItem(MapItemType item) {
			if (this.items == null)
				return null;
			for (SerialItem ele : this.items) {
				if (ele.getItem() == item) {
					return ele;
				}
			}
			return null;
		}

		/**
		 * True for positions covered by a merged cell other than its top-left; each AddCell
		 * overwrites it, so the last item placed sets the flag.
		 */
		private boolean spanned;

		public boolean isSpanned() {
			return this.spanned;
		}

		public void setSpanned(boolean spanned) {
			this.spanned = spanned;
		}

		/**
		 * Duplicates and null are ignored, and the list is created on first insert.
		 */
		public void addItem(SerialItem item) {
			if (item == null)
				return;
			if (this.items == null) {
				this.items = new ArrayList<SerialItem>();
			}
			if (!this.items.contains(item)) {
				this.items.add(item);
			}

		}
	}

	/**
	 * One Matrix row indexed by logical column; missing columns are null entries.
	 */
	static class MatrixRow extends ArrayList<MatrixCell> {
		private static final long serialVersionUID = 1L;

		public int getPosition() {
			return pos;
		}

		/**
		 * Returns null instead of throwing for an index outside the row, including negatives.
		 */
		public MatrixCell get(int index) {
			if ((index > -1) && (index < this.size())) {
				return super.get(index);
			}
			return null;
		}

		/**
		 * Highest position assigned to the row by the row pass.
		 */
		private int pos;

		void setPosition(int value) {
			pos = value;
		}

		// 标记项集合
		private List<MapItemType> itemTypes;

		/**
		 * Item types with a cell in this row, used by IsCompatible; duplicates are ignored.
		 */
		public void AddItem(MapItemType item) {
			if (item == null)
				return;
			if (this.itemTypes == null) {
				this.itemTypes = new ArrayList<MapItemType>();
			}
			if (!this.itemTypes.contains(item)) {
				this.itemTypes.add(item);
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (MatrixCell cell : this) {
				// Each cell shows the position of its first item, or "-" when empty, separated by
				// tabs.
				sb.append(
						(cell == null) || (cell.items == null)
								|| (cell.items.size() == 0) ? "-"
								: Integer.valueOf(cell.items.get(0)
										.getPosition())).append("\t");
			}

			return sb.toString();
		}

		// 取当前行中的最大内容顺序号
		public int getMaxPosition() {
			// Counts only Down items and includes spanned cells, so a merged item covering this
			// row counts here too; 0 when the row has none.
			int position = 0;
			Iterator<MatrixCell> itr = this.iterator();
			while (itr.hasNext()) {
				MatrixCell cell = itr.next();
				if (cell == null)
					continue;
				if (cell.items == null)
					continue;
				Iterator<SerialItem> itr1 = cell.items.iterator();
				while (itr1.hasNext()) {
					SerialItem item = itr1.next();
					if (item == null)
						continue;
					if (item.IsDown()) {
						if (item.getPosition() > position) {
							position = item.getPosition();
						}
					}
				}
			}

			return position;
		}

		/**
		 * Writes p to Down items in non-spanned cells only, so a merged item keeps the value set
		 * from its top-left row.
		 */
		public void SetSerial(int p) {
			Iterator<MatrixCell> itr = this.iterator();
			while (itr.hasNext()) {
				MatrixCell cell = itr.next();
				if (cell == null)
					continue;
				if (cell.items == null)
					continue;
				if (cell.isSpanned())
					continue;
				Iterator<SerialItem> itr1 = cell.items.iterator();
				while (itr1.hasNext()) {
					SerialItem item = itr1.next();
					if (item.IsDown()) {
						item.setPosition(p);
					}
				}
			}
		}

		// 行的兼容性: 两行含有相同的标记项
		public boolean IsCompatible(MatrixRow row) {
			// True when both rows share at least one item type; false when either has none or row
			// is null.
			if (this.itemTypes == null || row == null || row.itemTypes == null)
				return false;

			List<MapItemType> compItems = row.itemTypes;

			for (MapItemType item : this.itemTypes) {
				if (compItems.contains(item)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Pads the row with nulls up to column, creates the cell if needed, then sets its spanned
		 * flag and adds the item.
		 */
		public void AddCell(SerialItem item, int column, boolean spaned) {
			for (int i = this.size(); i <= column; i++) {
				this.add(null);
			}
			if (this.get(column) == null) {
				this.set(column, new MatrixCell());
			}
			this.get(column).setSpanned(spaned);
			this.get(column).addItem(item);
		}

		/**
		 * Past the end it returns null; get handles negatives the same way.
		 */
		public MatrixCell CellAt(int column) {
			if (column < this.size()) {
				return get(column);
			} else {
				return null;
			}
		}
	}

	/**
	 * The grid of one table, rows indexed by cell row index, with a parallel list of MatrixColumn
	 * objects.
	 */
	static class Matrix extends ArrayList<MatrixRow> {
		private static final long serialVersionUID = 1L;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			Iterator<MatrixRow> itr = this.iterator();
			while (itr.hasNext()) {
				MatrixRow row = itr.next();
				if (row == null)
					continue;
				sb.append(row.toString());
				sb.append("\r\n");
			}
			return sb.toString();
		}

		public MatrixRow get(int index) {
			if ((index > -1) && (index < this.size())) {
				return super.get(index);
			}
			return null;
		}

		/**
		 * Spreads the item over its merged area. Example: a cell at row 2 with row span 2 and grid
		 * span 3 placed at column 1 fills rows 2 and 3, columns 1 to 3; only (2,1) is not spanned,
		 * and each touched row and column records the item type.
		 */
		public void AddCell(SerialItem cell, int column) {
			int row = cell.getCell().getRowIndex();
			int spanX = cell.getCell().getGridSpanCount();
			int spanY = cell.getCell().getRowSpan();
			for (int i = this.size(); i <= row + (spanY - 1); i++) {
				this.add(new MatrixRow());
			}

			for (int y = 0; y < spanY; y++) {
				MatrixRow r = this.get(row + y);
				r.AddItem(cell.getItem());
				for (int x = 0; x < spanX; x++) {
					r.AddCell(cell, column + x, !((y == 0) && (x == 0)));
					this.ColumnAt(column + x).addItemType(cell.getItem());
				}
			}

		}

		private List<MatrixColumn> _columns = new ArrayList<MatrixColumn>();

		public List<MatrixColumn> getColumns() {
			return _columns;
		}

		/**
		 * Grows the column list on demand, so any non-negative index returns a column.
		 */
		public MatrixColumn ColumnAt(int col) {
			for (int i = _columns.size(); i <= col; i++) {
				MatrixColumn c = new MatrixColumn(this);
				_columns.add(c);
			}
			return _columns.get(col);
		}

		/**
		 * Grows the column list as ColumnAt does, then stores the position.
		 */
		public void SetColumnSerialPosition(int col, int position) {
			for (int i = _columns.size(); i <= col; i++) {
				MatrixColumn c = new MatrixColumn(this);
				_columns.add(c);
			}
			_columns.get(col).setPosition3(position);
		}

	}

	// 关键字序列器
	static class KeySequencer {
		private Map<String, Integer> dic = new HashMap<String, Integer>();

		/**
		 * Keys are trimmed and null or blank keys share the empty key; a new key gets the count of
		 * keys so far plus one. Example: "a", " a ", "b" give 1, 1, 2.
		 */
		int getKeyPosition(String key) {
			if (key != null)
				key = key.trim();
			key = (StringUtils.isEmpty(key)) ? "" : key;
			Integer value = dic.get(key);
			if (value != null)
				return value.intValue();
			value = dic.size() + 1;
			dic.put(key, value);
			return value.intValue();
		}

		MapItemType item;
	}

	/**
	 * Walks the container for tuples used one per row; a null target falls back to the main
	 * document.
	 */
	private void prepareOneTupleRows(IMapInfo container,WordDocument targetDocument) {
		if(targetDocument==null)
			targetDocument = this.document;
		if (container == null)
			return;
		this.walkOneTupleRows(container,targetDocument);
	}

	/*
	 * 遍历查找mapTuple
	 */
	private void walkOneTupleRows(IMapInfo container,WordDocument targetDocument) {
		// Recurses through all descendants, so nested tuples are found at any depth.
		if (container.getChildren() == null)
			return;

		Iterator<IMapInfo> itr = container.getChildren().iterator();
		while (itr.hasNext()) {
			IMapInfo info = itr.next();

			if (info instanceof MapTuple) {
				MapTuple tuple = (MapTuple) info;
				if ((tuple != null)
						&& (tuple.getUsage() == TupleUsage.OneTupleOneRow))
					this.buildOneTupleRows((MapTuple) info,targetDocument);
			}

			if (info.getChildren() != null)
				this.walkOneTupleRows(info,targetDocument);

		}
	}

	/**
	 * For each table holding controls of the tuple's items, keeps the smallest row index. Example:
	 * controls in rows 5 and 3 of table T and row 2 of table U give (T,3) and (U,2); each pair is
	 * then expanded.
	 */
	private void buildOneTupleRows(MapTuple tuple,WordDocument targetDocument) {
		List<Pair<WdTable, Integer>> currentRows = new ArrayList<Pair<WdTable, Integer>>();
		Iterator<IMapInfo> itr = tuple.getChildren().iterator();

		while (itr.hasNext()) {
			IMapInfo item = itr.next();

			if (!(item instanceof MapItemType)) {
				continue;
			}
			List<IWordControl> bookmarks = targetDocument.getContentControlsFromName(((MapItemType) item).getName());
			if ((bookmarks == null) || (bookmarks.size() == 0))
				continue;
			Iterator<IWordControl> itr1 = bookmarks.iterator();
			while (itr1.hasNext()) {
				IWordControl bookmark = itr1.next();
				WdTable logicTable = bookmark.getOwnerTable();
				if (logicTable == null) {
					continue;
				}

				WdCell ci = bookmark.getTargetCell();
				if (ci != null) {
					int rowIndex = ci.getRowIndex();
					boolean foundTable = false;
					for (int iFind = 0; iFind < currentRows.size(); iFind++) {
						Pair<WdTable, Integer> row = currentRows.get(iFind);
						if (row.key != logicTable)
							continue;
						else
							foundTable = true;
						// *取最小行号，以便包含多行标记
						if (row.value > rowIndex) {
							currentRows.set(iFind, new Pair<WdTable, Integer>(
									logicTable, rowIndex));

						}
						// Only one entry per table is kept, so the loop stops once the table is
						// found.
						break; // 同一个表格//已出现，不能再加

					}

					if (!foundTable) {
						Pair<WdTable, Integer> newRow = new Pair<WdTable, Integer>(
								logicTable, rowIndex);
						currentRows.add(newRow);
					}
				}
			}

		}

		if (currentRows.size() == 0)
			return;
		Iterator<Pair<WdTable, Integer>> itr1 = currentRows.iterator();
		while (itr1.hasNext()) {
			Pair<WdTable, Integer> row = itr1.next();
			this.buildOneTupleRowTable(tuple, row.key, row.value,targetDocument);
		}
	}

	// 构建单行多元组模板
	private void buildOneTupleRowTable(MapTuple tuple, WdTable table,
			int rowIndex,WordDocument targetDocument) {
		// 将首行包装为元组，并把首行的控件复制到后续行中无控件的单元格

		table.NormalizeMatrix();
		// Wraps the start row in a tuple control, then walks down the contiguous rows the
		// stop-word filter accepts, copying the start row's controls into empty primary cells and
		// wrapping each row that holds any control. A missing tuple concept stops before any
		// change.
		if (rowIndex == -1)
			return;

		WdRow tableRow = table.getRows().get(rowIndex);
		XbrlConcept tupleConcept = builder.getTaxonomySet().getConcept(
				tuple.getConcept());
		if (tupleConcept == null) {
			LoggingService.warn(tuple.getConcept() + " BuildOneTupleOneRow not found" );
			return;
		}
		// 包装首行为元组
		this.wrapRowInTuple(tuple, tableRow,targetDocument);

		StopWordRowFilter stopRowFilter = new StopWordRowFilter(tuple);

		int colStart = 0;
		int i;
		// Controls of the start row's primary cells, indexed by logical column; their ids are
		// cleared before they are copied.
		WdLogicRow lastLogicRow = table.getLogicRows().get(rowIndex);
		WdContentControl[] controlsOfLastRow = new WdContentControl[lastLogicRow
				.getCells().size()];
		// 源单元格中的控件
		for (i = colStart; i < controlsOfLastRow.length; i++) {
			WdLogicCell cellInfo = lastLogicRow.getCells()
					.get(i);
			if (!cellInfo.IsPrimaryCell(rowIndex, i))
				continue;
			controlsOfLastRow[i] = cellInfo.getContentControl();
			if (controlsOfLastRow[i]!=null) controlsOfLastRow[i].setId(null);
		}

		// 必须要连续
		for (i = rowIndex + 1; i < table.getRows().size(); i++) {
			WdLogicRow row1 = table.getLogicRows().get(i);
			// 含有停止词，则中止
			if(!stopRowFilter.isCandidateRow(row1))
				break;

			boolean added = false;
			// 遍历所有的列
			for (int n = 0; n < row1.getCells().size(); n++) {

				WdLogicCell lc = row1.getCells().get(n);
				if (!lc.IsPrimaryCell(i, n))
					continue;
				// A cell that already has a control keeps it and still marks the row for wrapping.
				if (lc.getContentControl() != null) {
					added = true; // 含有标记了
				} else { // 本列无标记
					WdContentControl ctrlInfo = controlsOfLastRow[n];
					if (ctrlInfo == null)
						continue;
					WdContentControl copy = null;
					try {
						// A deep copy of the start row's control is imported into the target
						// document; a DataModelException skips that cell.
						copy = (WdContentControl)targetDocument.importNode(ctrlInfo, true);
					} catch (DataModelException e) {
						e.printStackTrace();
						copy = null;
					}
					if (copy == null) {
						continue;
					}
					WdCell copyTo = lc.getPrimaryCell();
					// 复制到单元格开始位置
					copyTo.getParent().insertBefore(copy, copyTo);

					XdmElement dc = XdmHelper.element(copy, "sdtContent");
					if (dc == null) {
						dc = (XdmElement) targetDocument.createElement(
								"w:sdtContent",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						copy.appendChild(dc);
					}
					// 移入控件
					dc.removeAll();
					dc.appendChild(copyTo);
					// Registers the new control with the target document.
					targetDocument.addNewTagControls(copy);

					added = true;
				}

			}
			if (added) {
				this.wrapRowInTuple(tuple, table.getRows().get(i),targetDocument);
			}
		}

	}

	/**
	 * Climbs from the row to its table; if an enclosing content control already carries the
	 * tuple's name, the row is not wrapped a second time.
	 */
	private void wrapRowInTuple(MapTuple tuple, WdRow rowInfo,WordDocument targetDocument) {

		// 向上查找，查到节点,如果已经在mapTuple中，则返回
		XdmElement sec = rowInfo.getParent();
		while (sec != null) {
			if (sec instanceof WdTable) {
				break;
			}
			if (sec instanceof WdContentControl) {
				WdContentControl ctrl = (WdContentControl) sec;
				if (ctrl != null && StringUtils.equals(ctrl.getTag(), tuple
						.getName())) {
					return;
				}
			}
			sec = (XdmElement) sec.getParent();
		}

		// Creates a w:sdt with a w:sdtContent child, tagged with the tuple name, inserts it where
		// the row was and moves the row inside.
		WdContentControl tupleContainer = new WdContentControl(
				"w",
				"sdt",
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main",targetDocument);
		XdmElement dc = (XdmElement) targetDocument.createElement(
				"w:sdtContent",
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		tupleContainer.appendChild(dc);

		tupleContainer.setTag(tuple.getName());
		sec = rowInfo;
		rowInfo.getParent().insertBefore(tupleContainer, sec);
		// 移入控件
		dc.appendChild(sec);
		targetDocument.addNewTagControls(tupleContainer);
	}

	/**
	 * Virtual tuples already expanded; each is handled once per context.
	 */
	private List<VirtualTuple> virtualTuples = new ArrayList<VirtualTuple>();

	/**
	 * A container that is itself a region is walked directly, otherwise its direct extend-region
	 * children; any exception is logged and ends this pass only.
	 */
	private void prepareExtendRegions(IMapInfo container,WordDocument targetDocument) {
		if(targetDocument==null)
			targetDocument = this.document;
		if (container == null)
			return;
		try {

			IExtendRegion region = (container instanceof IExtendRegion) ? (IExtendRegion) container
					: null;
			if (region != null) {
				this.walkExtendRegion(region,targetDocument);
			} else if (container.getChildren() != null) {
				for (IMapInfo mapInfo : container.getChildren()) {
					region =  (mapInfo instanceof IExtendRegion)? (IExtendRegion) mapInfo:null;
					if (region != null) {
						this.walkExtendRegion(region,targetDocument);
					}
				}
			}
		} catch (Exception ex) {
			LoggingService.Error(ex);
		}

	}

	/**
	 * Only virtual tuples oriented Right with a positive default row count are expanded; child
	 * regions are walked recursively.
	 */
	private void walkExtendRegion(IExtendRegion region,WordDocument targetDocument) throws DataModelException {
		if ((region.getTupleRef() != null)
				&& (region.getTupleRef().size() > 0)) {
			for (VirtualTuple tr : region.getTupleRef()) {
				if ((tr.getOrientation() == ExtendDirection.Right)
						&& (tr.getDefaultRows() > 0)) {
					this.fillExtendRegion(region, tr,targetDocument);
				}
			}
		}

		for (IMapInfo mapInfo : region.getChildren()) {
			region =  (mapInfo instanceof IExtendRegion)? (IExtendRegion) mapInfo:null;
			if (region != null) {
				this.walkExtendRegion(region,targetDocument);
			}
		}
	}

	/**
	 * Controls are looked up by region name, falling back to a section's primary section name; the
	 * tuple is marked handled only once controls are found, so one with none may be tried again
	 * later.
	 */
	private void fillExtendRegion(IExtendRegion region, VirtualTuple tuple,WordDocument targetDocument)
			throws DataModelException {
		if (tuple == null || region == null)
			return;
		if (this.virtualTuples.contains(tuple))
			return;

		List<IWordControl> bookmarks = targetDocument.getContentControlsFromName(region.getName());
		if (bookmarks == null || bookmarks.size() == 0) {
			if (region instanceof MapSection) {
				if (!StringUtils.isEmpty(((MapSection) region)
						.getPrimarySection())) {
					bookmarks = targetDocument
							.getContentControlsFromName(((MapSection) region)
									.getPrimarySection());
				}
			}
		}
		if (bookmarks == null || bookmarks.size() == 0)
			return;
		this.virtualTuples.add(tuple);

		Iterator<IWordControl> itr = bookmarks.iterator();
		while (itr.hasNext()) {
			IWordControl bookmark = itr.next();
			// Every table under each region control is filled, and reset is called on it
			// afterwards.
			List<WdTable> tables = XdmHelper.GetTypedChildren(bookmark
					.getDom(), "tbl");
			for (WdTable table : tables) {
				this.fillExtendRegionTable(region, tuple, table,targetDocument);
				table.reset();
			}
		}

	}

	// 处理表格内含有一个元组标记，但表格内含有多个概念的情况
	private void fillExtendRegionTable(IExtendRegion region,
			VirtualTuple tuple, WdTable table,WordDocument targetDocument) throws DataModelException {
		// 1.查找含有元组宿主的列
		// 2.将宿主列的空列找出
		// 3.判断是否为日期或文字型标记，如果为全部都是数字，则认为是并列情况
		// 4.构造空列控件
		// 5.跳过第1列属性列
		table.NormalizeMatrix();
		// Columns from index 1 are sorted: a column is a host when any control in it maps to an
		// item whose parent concept equals the tuple concept or id, and empty when it holds no
		// control at all; columns with other controls are ignored. Both lists must be non-empty,
		// and only the first host column is used.
		int colCount = table.getColumnCount();

		List<Integer> tupleCols = new ArrayList<Integer>();
		List<Integer> emptyCols = new ArrayList<Integer>();

		List<WdLogicRow> rows = table.getLogicRows();
		int rowCount = rows.size();
		for (int n = 1; // 跳过第1列的属性列
				n < colCount; n++) {
			int existRows = 0; // 总行
			boolean newHost = false;
			for (int i = 0; i < rowCount; i++) {
				WdLogicRow lineInfo = rows.get(i);
				if (n >= lineInfo.getCells().size())
					continue;
				IWordControl bookmark = lineInfo.getCells().get(n).getTargetControl();
				if (bookmark == null)
					continue;
				existRows++;
				IMapInfo ele = this.mapping.getMapping(bookmark
						.getSourceTag());
				MapItemType item = (ele instanceof MapItemType) ? (MapItemType) ele
						: null;
				if (item == null)
					continue; 
				if (StringUtils.equals(item.getParentConcept(), tuple
						.getTupleConcept())
						|| StringUtils.equals(item.getParentConcept(), tuple
								.getId())) {
					newHost = true; // 新元组宿主
					break;
				}
			}
			if (newHost)
				tupleCols.add(n);
			else if (existRows == 0)
				emptyCols.add(n);
		}

		if (emptyCols.size() == 0)
			return;
		if (tupleCols.size() == 0)
			return;

		// 只有列宿主
		int hostCol = tupleCols.get(0);
		int[] emptyCounter = new int[emptyCols.size()];
		int i;
		// 统计空列中的数值个数
		for (i = 0; i < rowCount; i++) {
			WdLogicRow lineInfo = rows.get(i);
			if (hostCol >= lineInfo.getCells().size())
				continue;
			IWordControl bookmark = lineInfo.getCells().get(hostCol).getTargetControl();
			if (bookmark == null)
				continue;

			IMapInfo ele = this.mapping.getMapping(bookmark.getSourceTag());
			MapItemType item = (ele instanceof MapItemType) ? (MapItemType) ele
					: null;
			if (item == null)
				continue;
			if (item.getXbrlConcept() == null)
				continue;
			if (!item.getXbrlConcept().isNumeric())
				continue;
			// 判断是否是文字型
			for (int n = 0; n < emptyCols.size(); n++) {
				int col = emptyCols.get(n);
				if (col >= lineInfo.getCells().size())
					continue;
				if (Decimal.parse(lineInfo.getCells().get(col).getPrimaryCell()
						.getInnerText()) == null) {
					continue;
				}
				emptyCounter[n]++;
			}
		}

		// 构造控件
		for (i = 0; i < emptyCols.size(); i++) {
			int colIndex = emptyCols.get(i);
			if (emptyCounter[i] == 0)
				continue;
			for (int n = 0; n < rowCount; n++) {
				WdLogicRow row = rows.get(n);
				WdContentControl bookmark = (hostCol < row.getCells().size()) ? row
						.getCells().get(hostCol).getContentControl()
						: null;
				if (bookmark == null)
					continue;
				IMapInfo ele = this.mapping
						.getMapping(bookmark.getSourceTag());
				MapItemType item = (ele instanceof MapItemType) ? (MapItemType) ele
						: null;
				if (item == null)
					continue;
				if (colIndex >= row.getCells().size())
					continue;
				WdLogicCell cell = row.getCells().get(colIndex);
				if (cell.getTargetControl() != null)
					continue; // 已经有控件了
				WdContentControl newCtrl = (WdContentControl)targetDocument.importNode(bookmark, true);
				if (newCtrl == null)
					continue;
				newCtrl.setId(null);
				// 复制到单元格开始位置
				WdCell cellInfo = cell.getPrimaryCell();
				// As in one-tuple rows, the copy is placed before the cell and the cell moved into
				// its sdtContent, so the control wraps the cell.
				cellInfo.getParent().insertBefore(newCtrl, cellInfo);
				// 查找content元素
				XdmElement dc = XdmHelper.element(newCtrl, "sdtContent");
				if (dc == null) {
					dc = (XdmElement) targetDocument.createElement(
							"w:sdtContent",
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					newCtrl.appendChild(dc);
				}
				// 移入控件
				dc.removeAll();
				dc.appendChild(cellInfo);
				targetDocument.addNewTagControls(newCtrl);
			}
		}

	}


	/**
	 * Resolves the template's report path, optionally translated through the repository and then
	 * joined to the report home, and applies the TupleRowNoControl entries of Hotfix.xml found in
	 * that folder. A missing context, running parameters, folder or file, or a failed load,
	 * returns without change.
	 */
	public void prepareHotfix(XmtTemplate template) {
		if (template == null)
			return;
		ServerContext ctx = this.builder.serverContext;
		String defaultRoot = template.getReportTemplatePath();
		if ((ctx == null) || ctx.getRunningParams()==null)
			return;


			if (ctx.getRunningParams()!=null
					&& ctx.getRunningParams().isPathTranslateEnabled()) {
				defaultRoot = ctx.getRepository().translatePath(defaultRoot);
			}

			if (!StringUtils.isEmpty(defaultRoot)) {
				defaultRoot = StorageGate.makePath(ctx.getReportHome(),
						defaultRoot);
			}
			File fileInfo = new File(defaultRoot);
			if (!fileInfo.exists())
				return;

			File templateFile = new File(fileInfo, "Hotfix.xml");
			if (!templateFile.exists())
				return;

			DocumentMapping mapInfo = null;
			try {
				XdmDocument doc = new XdmDocument();
				doc.load(templateFile.getAbsolutePath());
				mapInfo = new DocumentMapping();
				mapInfo.load(doc);

			} catch (Throwable e) {
				logger.error(templateFile.getAbsolutePath(), e);
				return;
			}

			// 遍历补偿映射
			for (IMapInfo root : mapInfo.getMapItems()) {
				MapHotfix hotfixMap = (root instanceof MapHotfix) ? (MapHotfix) root
						: null;
				if (hotfixMap == null)
					continue;
				if (hotfixMap.getFixType() != HotfixType.TupleRowNoControl) {
					continue;
				}
				// Each entry is applied on its own, so a failure is logged and the remaining
				// entries still run.
				try {
					this.applyHotfix(hotfixMap);
				} catch (Throwable ex) {
					logger.error(ex);
				}

			}
	}



	/**
	 * Works on the main document only. It returns early if a tuple row already exists, then copies
	 * parent concepts onto the mapped items and adds the entry's virtual tuples to the section,
	 * before creating a tuple row in the table.
	 */
	private void applyHotfix(MapHotfix hotfixMap) {
		int count = 0;
		MapSection sec = null;
		// 遍历所有项目是否已经绑定了目标文档
		for (IMapInfo root : hotfixMap.getChildren()) {
			// Counts hotfix children that exist as items in the main mapping; the first one gives
			// the section that receives the new virtual tuples.
			IMapInfo ele = this.mapping.getMapping(root.getName());
			MapItemType item = (ele instanceof MapItemType) ? (MapItemType) ele : null;
			if (item == null) {
				continue;
			}
			count++;
			if (sec == null)
				sec = item.getTrueSection();
			// 在元组下是否存在
			if (item.getParent() instanceof MapTuple) {
				List<IWordControl> bookmarks = this.document.getContentControlsFromName(item.getName());
				if ((bookmarks == null) || (bookmarks.size() == 0)) {
					continue;
				}

				Iterator<IWordControl> itr = bookmarks.iterator();
				while (itr.hasNext()) {
					IWordControl bookmark = itr.next();
					bookmark = (IWordControl) bookmark.getParentControl();
					if (bookmark == null)
						continue;
					// A control under a parent control whose source tag is the item's tuple name
					// means the tuple row already exists, so nothing is changed.
					if ((StringUtils.equals(bookmark.getSourceTag(),
							item.getParent().getName()))) {
						return; // 存在现有行，则无需再新增元组行
					}
				}
			}

		}

		if (count == 0 || sec == null)
			return;
		for (IMapInfo root : hotfixMap.getChildren()) {
			MapItemType src = (root instanceof MapItemType) ? (MapItemType) root
					: null;
			if (src == null)
				continue;
			IMapInfo ele = this.mapping.getMapping(root.getName());
			MapItemType item = (ele instanceof MapItemType) ? (MapItemType) ele
					: null;
			if (item == null)
				continue;

			// The hotfix entry's parent concept replaces the mapping item's, regrouping it under
			// the new tuple.
			item.setParentConcept(src.getParentConcept());

		}
		// 新加入mapTuple定义
		if (hotfixMap.getTupleRef().size() == 0)
			return;
		for (VirtualTuple tuple : hotfixMap.getTupleRef()) {
			// Clones are added, so the hotfix mapping's own tuples are not shared with the
			// section.
			VirtualTuple newObj = tuple.clone();
			sec.getTupleRef().add(newObj);
		}

		// 新建一行mapTuple
		WdTable table = null;
		// 找到要插入的行索引号
		int lineIndex = -1;
		// The row to extend is the cell row of the first control found, in a table, for a hotfix
		// item.
		for (IMapInfo item : hotfixMap.getChildren()) {
			MapItemType ele = (item instanceof MapItemType) ? (MapItemType) item : null;
			if (ele == null)
				continue;
			List<IWordControl> bookmarks = this.document.getContentControlsFromName(ele.getName());
			if ((bookmarks == null) || (bookmarks.size() == 0))
				continue;
			IWordControl ctrl = bookmarks.get(0);
			table = ctrl.getOwnerTable();
			if ((table == null) || (ctrl.getTargetCell() == null))
				continue;
			lineIndex = ctrl.getTargetCell().getRowIndex();
			break;

		}
		if (table == null)
			return;
		if (lineIndex == -1)
			return;

		WdRow rowInfo = table.getRows().get(lineIndex);
		VirtualTuple virtual = hotfixMap.getTupleRef().get(0);
		XbrlConcept tupleInfo = builder.getTaxonomySet().getConcept(
				virtual.getTupleConcept());
		if (tupleInfo == null) {
			logger.error(virtual.getTupleConcept() + " FixTupleRowNoControl not found" );
			return;
		}
		// The row gets a new fact of the first virtual tuple's concept.
		Fact tuple = builder.createFact2(tupleInfo);
		rowInfo.addTupleInfo(tuple);

		WdLogicRow lastLogicRow = table.getLogicRows().get(lineIndex);
		WdContentControl[] controlsOfLastRow = new WdContentControl[lastLogicRow
				.getCells().size()];
		// 源单元格中的控件

		for (int i = 0; i < controlsOfLastRow.length; i++) {
			WdLogicCell lc = lastLogicRow.getCell(i);
			if (lc == null)
				continue;
			if (!lc.IsPrimaryCell(lineIndex, i))
				continue;
			controlsOfLastRow[i] = lc.getContentControl();
			if (lc.getContentControl() != null)
				lc.getContentControl().setId(null);
		}
		// 将首行的控件复制到下面的行中
		for (int i = lineIndex + 1; i < table.getRows().size(); i++) {
			WdLogicRow row1 = table.getLogicRows().get(i);
			// 含有控件，则中止，
			if (row1.ContainsControl()) {
				break;
			}

			boolean added = false;
			// 遍历所有的列
			for (int n = 0; n < row1.getCells().size(); n++) {
				WdLogicCell lc = row1.getCell(n);
				if (lc == null)
					continue;
				if (!lc.IsPrimaryCell(i, n))
					continue;

				// Single-pass loop used as a block, so each break skips only the rest of that
				// column.
				do {
					WdContentControl ctrlInfo = controlsOfLastRow[n];
					if (ctrlInfo == null)
						break;

					WdContentControl copy = null;
					try {
						XdmNode node = document.importNode(ctrlInfo, true);
						copy = (node instanceof WdContentControl) ? (WdContentControl) node
								: null;
						if (copy == null)
							break;
					} catch (Throwable e) {
						break;
					}
					// The copied control's content is cleared through the mapping before the cell
					// is moved inside it.
					copy.clearContent(this.mapping, true);
					WdCell copyTo = lc.getPrimaryCell();
					// 复制到单元格开始位置
					copyTo.getParent().insertBefore(copy, copyTo);

					// 查找content元素
					XdmElement dc = copy.element(WordDocument.sdtContent);
					if (dc == null) {
						dc = (XdmElement) document.createElement(
								"w:sdtContent",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						copy.appendChild(dc);
					}
					dc.removeAll();
					// 移入控件
					dc.appendChild(copyTo);

					added = true;
				} while (false);

			}
			// Each row that received a copied control gets its own new tuple fact.
			if (added) {
				tuple = builder.createFact2(tupleInfo);
				table.getRows().get(i).addTupleInfo(tuple);
			}
		}

	}
}
