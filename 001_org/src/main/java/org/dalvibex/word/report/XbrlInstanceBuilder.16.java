package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.template.mapping.AxisType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.DomComparator;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	
	// 初始化日志
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	
	// 报告名称，用于日志输出
	String baseName;
	
	/**
	 * Regroups the pending cells by their table, tags a column-axis copy of each table, and
	 * rewraps the changed rows of the source from that copy. When buildFacts is set, it then emits
	 * facts for those rows. The pending cells are cleared at the end.
	 */
	private void retagTables(RetaggingContext context, boolean buildFacts) {
		if (context.getCells().isEmpty())
			return;
		
		XdmNode breakCommentNode = null;
		if (buildFacts) {
			// This marker lets the nodes appended by fact building be counted afterwards. It is
			// removed when nothing follows it.
			breakCommentNode = instance.appendChild(instance.getOwnerDocument().createComment(
							("retagging build facts ...")));
		}
		// 首先重新标引因为控件更改遗漏的内容控件
		Map<WdTable, List<WdCell>> map = new HashMap<>();
		for (WdCell cell : context.getCells()) {
			WdTable tab = cell.getOwnerTable();
			if (tab == null || !tab.isRooted())
				continue;
			
			List<WdCell> cells = map.get(tab);
			if (cells == null) {
				cells = new ArrayList<WdCell>();
				map.put(tab, cells);
			}
			
			cells.add(cell);
		}
		
		for (Map.Entry<WdTable, List<WdCell>> entry : map.entrySet()) {
			WdTable sourceTab = entry.getKey();
			if (XmlBoolean.valueOf(sourceTab.getAttributeValue("retagged")))
				continue;
			
			WordDocument doc = sourceTab.getOwnerDocument();
			MapSection s = null;
			AxisType savedAxisType = AxisType.Inherited;
			try {
				s = XdmHelper.getSection(sourceTab, _mapping);
				if (s == null)
					continue;

				if(s.hasKeyCode(KeyActionType.Dummy, "NO_FIX_TAG"))
						continue;
				
				// The section's axis is forced to Column only while tagging the copy. The finally
				// block restores it even when tagging throws.
				savedAxisType = s.getAxisType();
				s.setAxisType(AxisType.Column);
				// The deep copy goes right after the source so semiTagging runs on a node inside
				// the document. The copy is removed again before any facts are built.
				WdTable tmpTab = (WdTable) doc.importNode(sourceTab, true);
				sourceTab.getParent().insertAfter(tmpTab, sourceTab);
				AxisSmartTagging tag = new AxisSmartTagging(serverContext);
				
				tmpTab.keepColumnControls(_mapping, s, KeepColumnControlType.RemoveRowControl, false);
				tag.semiTagging(tmpTab, _activeDocument, true);

				// The first-cell text of the last source row serves as the title used to recognise
				// total-like rows below.
				int sourceBottomIndex = sourceTab.getRows().size() - 1;
				WdCell lastCell = sourceTab.getCell(sourceBottomIndex, 0);
				String lastTitle = lastCell != null ? CLRString.trimAll(lastCell.getInnerText()) : null;
				
				MapLogicTable mapLogicTable = sourceTab.getMapTable();

				List<WdRow> rows = new ArrayList<WdRow>();
				// 收集待处理单元格所在的行
				for (WdCell cell : entry.getValue()) {
					WdRow row = cell.getRow();
					if(row.getDocumentOrder() == 0)
						row.getOwnerDocument().updateOrders();
					if (row != null && !rows.contains(row))
						rows.add(row);
				}
				
				// 保持文档顺序
				Collections.sort(rows, DomComparator.DEFAULT);
				
				// 除了复核的行移除外， 其余的以新的实体为标准，并忽略映射相同的控件
				for (int i = rows.size() - 1; i > -1; i--) {
					// Walks backward so that rows.remove(i) never shifts entries that have not
					// been visited yet.
					WdRow row = rows.get(i);
					int rowIndex = row.getRowIndex();
					WdRow tmpRow = tmpTab.getRow(rowIndex);
					if (tmpRow == null) {
						rows.remove(i);
						continue;
					}
					
					// 判断数据行控件和当前控件是否相同
					WdContentControl ctrl1 = row.getRowControl();
					WdContentControl ctrl2 = tmpRow.getRowControl();
					if (ctrl1 != null && ctrl2 != null && StringUtils.equals(ctrl1.getTag(), ctrl2.getTag())) {
						rows.remove(i);
						continue;
					}
					
					// This is true when either row has a row control. At this point any such
					// controls differ in tag or exist on only one side.
					boolean rowControlChanged = ((ctrl1 == null && ctrl2 == null) == false);
					int colIndex = 0;
					WdCell cell1 = row.getCell(colIndex);
					WdCell cell2 = tmpRow.getCell(colIndex);
					if (cell1 == null || cell2 == null) {
						rows.remove(i);
						continue;
					}
					
					// 判断有效性区域的首个单元格控件标签是否相同, 若相同的话需要判断其父级控件时候需要发生变化
					IWordControl ctrl3 = cell1.getContentControl();
					// The source cell is read through its content control, and the copy through
					// its target control.
					IWordControl ctrl4 = cell2.getTargetControl();
					IMapInfo map3 = ctrl3 == null ? null : _mapping.getMapping(ctrl3.getSourceTag());
					IMapInfo map4 = ctrl4 == null ? null : _mapping.getMapping(ctrl4.getSourceTag());
					// 是否处理过
					if (ctrl3 != null && ctrl4 != null && StringUtils.equals(ctrl3.getTag(), ctrl4.getTag())) {
						// When the first-cell tags match, the row is skipped only if its parent
						// mapping is unchanged and neither side has a row control.
						boolean skipped = true;
						// 如果父级发生变化，也需要处理
						if (ctrl1 != null && ctrl2 == null) {
							IMapInfo rowMap = ctrl1 == null ? null : _mapping.getMapping(ctrl1.getTag());
							IMapInfo map3Parent = ctrl1 == null ? null : _mapping.getMapping(ctrl3.getTag());

							if (map3Parent != null && map3Parent.getParent() != rowMap)
								skipped = false;
						}

						// 如果父级控件相同, 以及行内的控件引用对应的映射都一样，不需要标引
						if (skipped && rowControlChanged == false) {
							rows.remove(i);
							continue;
						}
					}
					
					// 此处跳过合计行等忽略的记录行
					if (ctrl2 != null || ctrl4 != null) {
						// A non-bottom row whose first cell maps to a placeholder with the same
						// Word text as the last row's title is not rewrapped. It is still kept in
						// rows, so facts are emitted for it.
						if (rowIndex != sourceBottomIndex && lastTitle != null && mapLogicTable != null && map4 != null && map3 == null && map4 instanceof MapPlaceholder) {
							MapPlaceholder loc = (MapPlaceholder) map4;
							if (lastTitle.length() > 0 && lastTitle.equals(loc.getWordText())) {
								Integer level = (Integer) mapLogicTable.getLineItems().get(lastTitle);
								MapLogicRow logicRow = mapLogicTable.getRowByTag(map4.getName());
								if(logicRow != null && logicRow.isRowGroup() == false)
									if(level == null || level == 1){
										continue;
									}
							}							
						}
						
						// Existing column controls are cleared before the copy's controls are
						// wrapped onto this row.
						row.keepColumnControls(_mapping, s, KeepColumnControlType.RemoveRowControl);
						if (ctrl2 != null)
							row.wrapContentControl(ctrl2.getTag(), ctrl2.getTitle());
						if (ctrl4 != null) {
							cell1.wrapContentControl(ctrl4.getTag(), ctrl4.getTitle());

							// 处理控件
							for (int k = 1; k < tmpRow.getCells().size(); k++) {
								WdCell sourceCell = tmpRow.getCell(k);
								WdCell descCell = row.getCell(k);
								IWordControl ctrl5 = sourceCell.getTargetControl();
								if (ctrl5 instanceof WdContentControl)
									descCell.wrapContentControl(ctrl5.getTag(), ctrl5.getTitle());
							}
						}
					}
				}

				sourceTab.getParent().removeChild(tmpTab, sourceTab);
				if(rows.isEmpty() == false){
					// The axis logic table is rebuilt so that fact emission sees the rewrapped
					// controls.
					sourceTab.reset(true);
					sourceTab.setAxisInitialized(false);
					sourceTab.getLogicTable().initAxisLogicTable(_mapping);
					serialContext.Prepare(s);
	
					if (buildFacts) {
						// 输出事实
						for (int i = 0; i < rows.size(); i++) {
							WdRow row = rows.get(i);
							Fact parent = null;
							WdContentControl sectionCtrl = XdmHelper.getSectionControl(sourceTab, _mapping);
							if(sectionCtrl != null && sectionCtrl.getTargetFact() != null)
								parent = sectionCtrl.getTargetFact();
							
							if (serialContext == null)
								serialContext = new SerialItemContext(_activeDocument, this);

							serialContext.fillRowTuples(row, sourceTab);
							WdContentControl ctrl1 = row.getRowControl();
							IMapInfo map1 = ctrl1 == null ? null : _mapping.getMapping(ctrl1.getTag());
							// A mapped row control produces the facts for the whole row. Otherwise
							// each mapped child control is filled on its own.
							if (map1 != null) {
								fillControlFact(ctrl1, map1, _mapping, parent);
							} else {
								// 逐个处理行内的子控件
								for (IWordControl child : XdmHelper.getChildControls(row, null)) {
									IMapInfo mapFacts = _mapping.getMapping(child.getTag());
									if (mapFacts != null) {
										fillControlFact(child, mapFacts, _mapping, parent);
									}
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				// A failure is logged and the loop moves on to the next table.
				logger.error("retagging error", e);
			} finally {
				// 需要还原轴的方向
				if (s != null)
					s.setAxisType(savedAxisType);
			}
		}

		// Cleared even for tables that were skipped.
		context.getCells().clear();
		if (buildFacts && breakCommentNode != null && breakCommentNode.getParent() != null) {
			// Counts the siblings after the marker, which are the nodes added during this pass.
			int documentOrder = 0;
			XdmNode next = breakCommentNode.getNextSibling();
			while (next != null) {
				documentOrder++;
				next = next.getNextSibling();
			}
			
			if(documentOrder > 0){
				instance.appendChild(instance.getOwnerDocument().createComment(
					("retagging build facts " + documentOrder)));
				logger.info("patch tagging：" + baseName + " " + documentOrder);
				_activeDocument.clearRemovedControls(false);
			}
			else breakCommentNode.getParent().removeChild(breakCommentNode);
		}
	}
	
	static class ControlRowPair {
		/**
		 * 控件
		 */
		private final WdContentControl control;
		
		/**
		 * 行对象
		 */
		private final WdRow row2;

		/**
		 * Gets the value of the control property.
		 *
		 * @return possible object is
		 *         {@link WdContentControl }
		 *         
		 */
		WdContentControl getControl() {
			return control;
		}

		/**
		 * Gets the value of the row2 property.
		 *
		 * @return possible object is
		 *         {@link WdRow }
		 *         
		 */
		WdRow getRow2() {
			return row2;
		}

		ControlRowPair(WdContentControl ctrl, WdRow row) {
			super();
			this.control = ctrl;
			this.row2 = row;
		}
	}
	
	/**
	 * 虚拟元组与表格的组合
	 * 
	 */
	static class TupleTable {
		/**
		 * 虚拟元组
		 */
		private final VirtualTuple tuple;
		
		/**
		 * 表格对象
		 */
		private final WdTable table;
		
		/**
		 * Gets the value of the tuple property.
		 * 
		 * @return possible object is
		 *         {@link VirtualTuple }
		 *         
		 */
		VirtualTuple getTuple() {
			return tuple;
		}

		/**
		 * Gets the value of the table property.
		 * 
		 * @return possible object is
		 *         {@link WdTable }
		 *         
		 */
		WdTable getTable() {
			return table;
		}

		/**
		 * 初始化
		 * 
		 * */
		TupleTable(VirtualTuple t, WdTable td) {
			tuple = t;
			table = td;
		}
		
		@Override
		public int hashCode() {
			// Assumes tuple is non-null.
			return (tuple.hashCode() * 31) + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object v) {
			boolean result = false;
			if (v instanceof TupleTable) {
				TupleTable other = (TupleTable) v;
				// Both fields are compared by reference.
				result = (other.table == this.table) && (other.tuple == this.tuple);
			}
			
			return result;
		}
	}
	
}
