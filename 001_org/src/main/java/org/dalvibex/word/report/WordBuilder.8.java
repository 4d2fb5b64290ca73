package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicColumn;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.xdm.XdmElement;

public class WordBuilder implements IBuilder {

	private final static Logger logger = LoggerFactory
			.getLogger(WordBuilder.class);

	private ServerContext serverContext;

	private XbrlInstance instance;
	private XbrlInstance dataInstance;
	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;
	private ReportSetting reportSetting;
	private String label;
	private Collection<String> names;

	private String outputPath;
	private boolean dirty;

	private WordDocument wordDocument2;
	private DocumentFile documentFile;
	private DocumentMapping documentMapping2;

	/**
	 * Both fields must be non-null, because equals and hashCode dereference them.
	 */
	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		public String getFirst() {
			return this.first;
		}

		public String getSecond() {
			return this.second;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair))
				return false;

			StringPair cmp = (StringPair) obj;
			if (getFirst().equals(cmp.getFirst())
					&& getSecond().equals(cmp.getSecond()))
				return true;
			return false;
		}

		public int hashCode() {
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	/**
	 * 删除表格前后的空段落
	 */
	private void removeEmptyParagraphsAroundTables(List<XdmElement> removeList) {
		try {
			for (WdTable wdTable : wordDocument2.getTables()) {
				if (!wdTable.isRooted())
					continue;

				// removeList must hold the table together with its neighbouring paragraphs in
				// document order, because the surrounding empty paragraphs are counted by list
				// position. A table missing from the list is logged and skipped.
				int index = removeList.indexOf(wdTable);
				if (index == -1) {
					logger.warn("检查表格当前位置..." + wdTable.getInnerText());
					continue;
				}

				// 处理表格之后
				String afterTbl = wdTable.getKeyCode(
						KeyActionType.EmptyParagraphAfterTable,
						documentMapping2);
				// A value of -1 means no limit is configured for this table, or the value does not
				// parse, so the side is left alone. Otherwise at most empCount empty paragraphs
				// are kept. For example, 3 empty paragraphs with a limit of 1 removes 2.
				int empCount = Int32.parse(afterTbl, -1);
				if (empCount != -1) {
					int count = 0;
					int size = removeList.size();
					for (int i = index + 1; i < size; i++) {
						XdmElement srcPara = removeList.get(i);
						if (isEmptyParagraph2(srcPara)) {
							count++;
						} else {
							break;
						}
					}

					int tmp = count - empCount;
					if (tmp > 0) {
						for (int k = 0; k < tmp; k++) {
							XdmElement ele = removeList.get(index + 1);
							if (ele.getParent() != null) {
								ele.getParent().removeChild(ele);
								removeList.remove(index + 1);
							}
						}
					}
				}

				// 处理表格之前
				String beforeTbl = wdTable.getKeyCode(
						KeyActionType.EmptyParagraphBeforeTable,
						documentMapping2);
				empCount = Int32.parse(beforeTbl, -1);
				if (empCount != -1) {
					int count = 0;
					for (int i = index - 1; i > -1; i--) {
						XdmElement srcPara = removeList.get(i);
						if (isEmptyParagraph2(srcPara)) {
							count++;
						} else {
							break;
						}
					}

					int tmp = count - empCount;
					if (tmp > 0) {
						for (int k = 0; k < tmp; k++) {
							XdmElement ele = removeList.get(index - 1);
							if (ele.getParent() != null) {
								ele.getParent().removeChild(ele);
								removeList.remove(index - 1);
								// Each removal before the table shifts the table one place left,
								// so index follows it for the next removal.
								index = index - 1;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is logged and ends the pass, so the remaining tables keep their
			// paragraphs.
			logger.error("remove empty paragraph before or after table", e);
		}
	}

	/**
	 * A paragraph containing any content control is never empty, even with no text. Elements that
	 * are not paragraphs are never empty.
	 */
	private boolean isEmptyParagraph2(XdmElement src) {

		List tmp = XdmHelper.descendants(src, WordDocument.sdt);
		if (tmp != null && tmp.size() != 0)
			return false;

		if (src instanceof WdParagraph) {
			WdParagraph wdParagraph = (WdParagraph) src;
			return wdParagraph.isEmptyParagraph();
		}
		return false;
	}

	/**
	 * 标签为type的控件在表格中且为空时, 把含控件的行删除
	 */
	private void removeEmptyTableRowForType(MapItemType type) {
		if (type == null)
			return;

		IWordControl ctrl = documentFile.getDocument()
				.getContentControlFromName(type.getName());
		if (ctrl == null)
			return;

		if (ctrl.getOwnerTable() == null)
			return;

		if (!this.isEmptyControl(ctrl))
			return;

		for (XdmElement tr = ctrl.getDom().getParent(); tr != null; tr = tr
				.getParent()) {
			// The literal "TR" is interned, so comparing the interned upper-case name by identity
			// acts as a case-insensitive equals. The walk stops at the nearest enclosing row, and
			// only that one row is removed.
			if (tr.getLocalName().toUpperCase().intern() == "TR") {
				tr.getParent().removeChild(tr);
				break;
			}
		}
	}

	/**
	 * 标签为type的控件, 删除所在表格的无效行/列
	 */
	private void removeEmptyRowsAndColumnsForType(MapItemType type) {
		if (type == null)
			return;

		IWordControl ctrl = documentFile.getDocument()
				.getContentControlFromName(type.getName());
		if (ctrl == null)
			return;

		WdTable table = ctrl.getOwnerTable();
		if (table == null)
			return;

		// 检查表格是否已经进行过预处理
		if (StringUtils.isEmpty(table.getAttributeValue("init-cell-address"))) {
			table.reset();

			WdLogicTable tmpLogicTable = table.getLogicTable(true);
			tmpLogicTable.initAxisLogicTable(documentMapping2);
			table.setAttribute("init-cell-address", "true");
		}

		boolean hasVMerge = false;
		table.reset();
		boolean hasGridSpan = false;
		WdLogicTable logicTable = table.getLogicTable();
		for (WdLogicRow logicRow : table.getLogicRows()) {
			logicRow.setRemoveEmptyRow(false);
			int collIndex = -1;
			for (WdLogicCell cell : logicRow.getCells()) {
				collIndex++;

				if (cell.isVMerge()) {
					hasVMerge = true;
					logicRow.setVMergeCount(logicRow.getVMergeCount() + 1);
				}

				if (cell.getGridSpanCount() > 1) {
					WdLogicColumn logicCol = logicTable.getColumn(collIndex);
					if (logicCol != null)
						logicCol.setGridSpanCount(logicCol.getGridSpanCount() + 1);
				}

				IWordControl curFocus = cell.getTargetControl();

				// 分析单元格是否需要删除行/列
				List<IWordControl> controlList = new ArrayList<IWordControl>();
				List tmpControlList = XdmHelper.descendants(cell.getPrimaryCell(), WordDocument.sdt);
				for (Iterator iterator = tmpControlList.iterator(); iterator.hasNext();) {
					XdmElement ele = (XdmElement) iterator.next();
					if ((ele instanceof WdContentControl)) {
						controlList.add((WdContentControl) ele);
					}
				}
				
				if (curFocus != null && !controlList.contains(curFocus))
					controlList.add(curFocus);

				boolean hasInvalidCell = false;
				boolean hasInvalidColumn = false;
				boolean existsBlankCell = true;
				for (IWordControl control : controlList) {
					MapItemType item = documentMapping2
							.getItem(control.getSourceTag());
					if (item == null)
						continue;

					if (!isBlankControl(control, item)) {
						existsBlankCell = false;
					}

					if (CellConvertType.contains(item.getCellConvertType(),
							CellConvertType.RemoveEmptyRow))
						hasInvalidCell = true;

					if (CellConvertType.contains(item.getCellConvertType(),
							CellConvertType.RemoveEmptyCol))
						hasInvalidColumn = true;

					if (!hasGridSpan) {
						if (!StringUtils.isEmpty(item
								.getKeyCode(KeyActionType.ShareGridSpan)))
							hasGridSpan = true;
					}
					
					// A DefaultText key action means the cell will show text, so it never counts
					// as blank. Unmapped controls are ignored, so a cell holding only unmapped
					// controls stays blank.
					if(existsBlankCell && item.hasKeyAction(KeyActionType.DefaultText))
						existsBlankCell = false;

				}

				// 根据单元格标签设置，设置改行是否可以删除
				if (hasInvalidCell)
					logicRow.setRemoveEmptyRow(true);

				// 根据单元格空性质，设置改行是否为空行
				if (!existsBlankCell)
					logicRow.setEmptyRow(false);

				// 单元格在哪列
				WdLogicColumn logicCol = logicTable
						.getColumn(collIndex);
				
				if (logicCol != null) {

					if (hasInvalidColumn)
						logicCol.setRemoveEmptyColumn(true);

					// Only single-width cells can clear a column's empty flag. A merged cell
					// reaching into this column does not count.
					if (logicCol.isEmptyCol() && cell.getGridSpanCount() == 1) {
						if (!existsBlankCell)
							logicCol.setEmptyCol(false);
					}
				}

			}

		}

		// 如果表格没垂直合并的单元格, 直接处理空行即可
		if (hasVMerge) {
			// Removability is computed for every candidate row first, in a separate pass. The
			// second pass changes empty flags, and those changes must not affect the other rows'
			// results.
			Map<WdLogicRow, Boolean> mapEmptyRows = new HashMap<WdLogicRow, Boolean>();

			for (WdLogicRow row : table.getLogicRows()) {
				// 过滤不需要处理的方式
				if (row.getVMergeCount() == 0)
					continue;

				if (row.isEmptyRow())
					continue;

				if (!row.isRemoveEmptyRow())
					continue;

				mapEmptyRows.put(row, canRemoveRow(row));
			}

			int idx = -1;
			for (WdLogicRow row : table.getLogicRows()) {
				idx++;
				if (row.getVMergeCount() == 0)
					continue;

				if (row.isEmptyRow())
					continue;

				if (!row.isRemoveEmptyRow())
					continue;

				Boolean emptyRow = mapEmptyRows.get(row);
				if (emptyRow == null)
					continue;

				if (!emptyRow)
					continue;

				// 同一垂直合并组中的任意行是否为需要保留的行
				for (int m = 1; m < table.getRows().size(); m++) {
					WdLogicRow nextRow = logicTable
							.getRow(idx + m);
					if (nextRow == null)
						continue;

					// 不在一个垂直合并组
					if (!row.isVMergeGroup(nextRow))
						continue;

					Boolean rowNextEmptyRow = mapEmptyRows.get(nextRow);
					if (rowNextEmptyRow != null && rowNextEmptyRow)
						nextRow.setEmptyRow(true);
					else
						row.setEmptyRow(true);

				}
			}
		}

		removeEmptyRows(table); 
		
		// 过滤空行，可能导致列设置的EmptyColumn不实际，因此重新更新后再处理过滤列
		if (table.getRows().size() != logicTable.getLogicRows()
				.size()) {
			
			WdLogicTable curWdxlTable = table.getLogicTable();
			if(curWdxlTable.getColumnCount() == logicTable.getColumnCount()) {
				int columnCount = logicTable.getColumnCount();
				for (int i = 0; i < columnCount; i++) {

					WdLogicColumn col = curWdxlTable
							.getColumn(i);

					WdLogicColumn col2 = logicTable
							.getColumn(i);

					col.setEmptyCol(col2.isEmptyCol());
					col.setRemoveEmptyColumn(col2.isRemoveEmptyColumn());
				}
			}
		}

		int tmp = removeEmptyColumns(table);

		// 存在共享列宽的单元格时, 检查剩余空列
		if (tmp > 0) { 
			if(hasGridSpan)  
				trimEmptyColumns(table);
		}
	}

	/**
	 * A row is removable only if every cell outside a vertical merge has only blank mapped
	 * controls. Merged cells are judged with their group. A row made up only of merged cells
	 * returns true.
	 */
	private boolean canRemoveRow(WdLogicRow row) {
		boolean canRemove = true;
		for (WdLogicCell cell : row.getCells()) {
			if (cell.isVMerge())
				continue;

			IWordControl curFocus = cell.getTargetControl();

			boolean existsBlankCell = true;
			List<IWordControl> controlList = new ArrayList<IWordControl>();
			List tmpControlList = XdmHelper.descendants(cell.getPrimaryCell(), WordDocument.sdt);
			for (Iterator iterator = tmpControlList.iterator(); iterator.hasNext();) {
				XdmElement ele = (XdmElement) iterator.next();
				if ((ele instanceof WdContentControl)) {
					controlList.add((WdContentControl) ele);
				}
			}
			
			if (curFocus != null && !controlList.contains(curFocus))
				controlList.add(curFocus);

			for (IWordControl control : controlList) {
				MapItemType item = documentMapping2
						.getItem(control.getSourceTag());
				if (item == null)
					continue;

				if (!isBlankControl(control, item)) {
					existsBlankCell = false;
				}

			}

			if (!existsBlankCell) {
				canRemove = false;
				break;
			}
		}
		return canRemove;
	}

	private void trimEmptyColumns(WdTable table) {

		WdLogicTable logicTable = table.getLogicTable();

		int size = logicTable.getColumnCount();
		for (int i = size - 1; i > -1; i--) {
			WdLogicColumn column = logicTable.getColumn(i);
			if (!column.isRemoveEmptyColumn())
				continue;
			
			column.isEmptyCol();
		}
	}

	private void removeEmptyRows(WdTable table) {

		WdLogicTable logicTable = table.getLogicTable();

		List<Integer> emptyRowNum = new ArrayList<Integer>();
		for (int i = 0; i < table.getLogicRows().size(); i++) {

			WdLogicRow row = (WdLogicRow) table.getLogicRows().get(i);
			
			if (!row.isRemoveEmptyRow())
				continue;

			if (!row.isEmptyRow())
				continue;

			if (row.getVMergeCount() != 0) {

				// 是否可以删除行
				boolean isCanDelete = true;

				// 该行是否可以应用备注
				boolean canMemo = false;

				int minRowspan = 0;
				for (int m = 0; m < row.getCells().size(); m++) {
					WdLogicCell cell = row.getCell(m);
					if (cell.isVMerge()) {

						boolean isTopOfThisCell = cell.isTopCell(i, m);

						canMemo = canMemo || isTopOfThisCell;

						IWordControl curFocus = cell.getTargetControl();

						MapItemType mapCell = cell
								.getMapItem(documentMapping2);
						if (mapCell != null
								&& !isBlankControl(curFocus, mapCell))
							isCanDelete = false;

						if (!isTopOfThisCell)
							continue;

						int rowspan = cell.getRowSpan();
						if (rowspan < minRowspan || minRowspan == 0) {
							minRowspan = rowspan;
						}
					}
				}

				// A row holding the top of a vertical merge is queued only if some later row
				// inside the smallest rowspan is not removable or not empty. For example, a top at
				// row 4 with minRowspan 3 checks rows 5 and 6. If the whole group is removable and
				// empty, the top row is not queued here.
				if (canMemo) {
					boolean canRemove = true;
					for (int k = 1; k < minRowspan; k++) {
						WdLogicRow nextRow = (WdLogicRow) logicTable.getLogicRows()
								.get(i + k);
						if (!nextRow.isRemoveEmptyRow()) {
							canRemove = false;
							continue;
						}

						if (!nextRow.isEmptyRow()) {
							canRemove = false;
							break;
						}
					}

					if (!canRemove) {
						// 该vmerge每个组第一行都应加入删除列表
						emptyRowNum.add(i);
					}
					continue;
				}
			}

			emptyRowNum.add(i);
		}

		// Rows are removed from the highest index down so the queued indexes still point at the
		// same rows. The reset after each removal rebuilds the logic layout from the changed DOM.
		for (int i = emptyRowNum.size() - 1; i > -1; i--) {
			table.removeRow(emptyRowNum.get(i));
			table.reset();
		}

		if (emptyRowNum.size() > 0) {
			table.reset();
		}
	}

	private int removeEmptyColumns(WdTable table) {
		
		int removeCount = 0;

		WdLogicTable logicTable = table.getLogicTable();

		List<Integer> blankCols = new ArrayList<Integer>();
		
		int rowCount = logicTable.getRows().size();
		int colCount = logicTable.getColumnCount();
		for (int i = 0; i < colCount; i++) {

		
			WdLogicColumn col = logicTable.getColumn(i);

			if (col == null)
				continue;

			if (!col.isRemoveEmptyColumn())
				continue;

			if (!col.isEmptyCol()) {
				continue;
			}

			// A grid span count of 0 means no cell wider than one column was seen here, so the
			// column is queued without checking merges.
			if (col.getGridSpanCount() == 0) {
				blankCols.add(i);
				continue;
			}

			boolean canRemove = true;
			// 该行是否可以应用备注
			boolean canMemo = false;
			int minColspan = 0;
			for (int j = 0; j < rowCount; j++) {
				WdLogicCell cell = logicTable.getCell(j, i);
				if (!cell.isHMerge())
					continue;

				boolean isLeftOfThisCell = cell.IsLeftCell(j, i,
						(WdLogicRow) logicTable.getLogicRows().get(j));
				canMemo = canMemo || isLeftOfThisCell;

				IWordControl curFocus = cell.getTargetControl();

				MapItemType mapCell = cell.getMapItem(documentMapping2);
				if (mapCell != null && !isBlankControl(curFocus, mapCell))
					canRemove = false;

				if (!isLeftOfThisCell)
					continue;

				int colspan = cell.getGridSpanCount();
				if (colspan < minColspan || minColspan == 0) {
					minColspan = colspan;
				}
			}

			// No merged cell starts in this column, so only its spanned-in part is empty and the
			// column is queued directly.
			if (!canMemo) {
				blankCols.add(i);
				continue;
			}

			// The column is queued only when its merged content is blank and some column covered
			// by the smallest span is not removable or not empty. For example, minColspan 2 at
			// column 3 checks column 4. When canRemove is false or minColspan is 1, the column is
			// kept.
			if (canRemove && minColspan > 1) {
				boolean hasNotBlanks = false;
				for (int m = 1; m < minColspan; m++) {

					// 只有备注或者空列列表
					WdLogicColumn nextCol = logicTable.getColumn(i + m);
					if (nextCol.isRemoveEmptyColumn()) {
						if (!nextCol.isEmptyCol()) {
							hasNotBlanks = true;
							break;
						}
					} else
						hasNotBlanks = true;
				}

				if (hasNotBlanks) {
					blankCols.add(i);
				}
			}
		}

		// Columns are removed from the last index to the first so the lower queued indexes stay
		// valid.
		for (int i = blankCols.size() - 1; i > -1; i--) {

			logicTable.removeCol(blankCols.get(i), this.getMapping());
			removeCount++;
		}

		if (removeCount > 0)
			table.reset();
		
		return removeCount;
	}

	private void collectRegionElement(MapItemType item, List<XdmElement> removeList) {
        if(item == null || removeList == null) return;

        // Only items whose parent is a region qualify. The region's control is queued once, and
        // only when it is fully filled.
        MapRegion mapRegion = (MapRegion)((item.getParent() instanceof MapRegion)?item.getParent():null);
        if(mapRegion != null){
        	IWordControl ctrl2 = this.documentFile.getDocument().getContentControlFromName(mapRegion.getName());
            if(ctrl2 != null && removeList.contains(ctrl2.getDom()))
                return;
        	
            if(ctrl2 != null && isFullyFilled(ctrl2.getDom()))
                removeList.add(ctrl2.getDom());
        }
	}

    private <T extends XdmElement> void removeElements(Iterable<T> list){
        for(XdmElement ele : list){
            XdmElement parent = ele.getParent();
            // Elements that are already detached are skipped, for example ones inside an element
            // removed earlier in the list.
            if(parent != null && ele.isRooted())
            {
                // The memo paragraphs are handled while the table is still attached, because the
                // next/previous lookup starts from the table's position.
                if(ele instanceof WdTable) {
                    removeMemoAfterEmptyTable(ele);
                    removeMemoBeforeEmptyTable(ele);
                }
                parent.removeChild(ele);
            }
        }
    }
    
	private void removeMemoAfterEmptyTable(XdmElement tbl) {
		try {

			XdmElement start = null;
			start = this.wordDocument2.getNextTableOrParagraph(tbl);
			// The walk stops at the next table, passing over blank paragraphs. In the first
			// paragraph with text, tagged controls are removed. The walk then goes on only if that
			// paragraph has a control marked SKIP.
			while (start != null) {
				if (start instanceof WdTable)
					break;
				else if (start instanceof WdParagraph) {
					WdParagraph wdParagraph = (WdParagraph) start;
					if (!StringUtils.isEmpty(CLRString.trim(start.getInnerText()))) {
						
						boolean hasOther = false;
						List ctrlList = wdParagraph.getChildrenOrParentControls();
						for (Iterator iterator = ctrlList.iterator(); iterator.hasNext();) {
							WdContentControl ctrl = (WdContentControl) iterator.next();
							IMapInfo mapInfo = this.documentMapping2.getMapping(ctrl.getTag());
							if(mapInfo == null)
								continue;
							
							if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE")){
								XdmElement par = ctrl.getParent();
								par.removeChild(ctrl);
							}else if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_SKIP")){
								hasOther = true;
							}
						}	
						
						if (!hasOther)
							break;
					} 
				}

				start = this.wordDocument2.getNextTableOrParagraph(start);
			}
		} catch (Throwable localThrowable) {
			logger.error("remove memo after emtpy table", localThrowable);
		}
	}
	
	private void removeMemoBeforeEmptyTable(XdmElement tbl) {
		try {
			XdmElement start = null;
			start = this.wordDocument2.getPreviousTableOrParagraph(tbl);
			// This mirrors the walk after the table, going backwards and using the BELOW tag.
			while (start != null) {
				if (start instanceof WdTable)
					break;

				else if (start instanceof WdParagraph) {
					WdParagraph wdParagraph = (WdParagraph) start;
					if (!StringUtils.isEmpty(CLRString.trim(start.getInnerText()))) {
						
						boolean hasOther = false;
						List ctrlList = wdParagraph.getChildrenOrParentControls();
						for (Iterator iterator = ctrlList.iterator(); iterator.hasNext();) {
							WdContentControl ctrl = (WdContentControl) iterator.next();
							IMapInfo mapInfo = this.documentMapping2.getMapping(ctrl.getTag());
							if(mapInfo == null)
								continue;
							
							if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_BELOW")){
								XdmElement par = ctrl.getParent();
								par.removeChild(ctrl);
							}else if(mapInfo.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE_SKIP")){
								hasOther = true;
							}
						}	
						
						if (!hasOther)
							break;
					} 
				}

				start = this.wordDocument2.getPreviousTableOrParagraph(start);
			}
		} catch (Throwable localThrowable) {
			logger.error("remove memo before emtpy table", localThrowable);
		}
	}

	private void collectItemElements(MapItemType item, List<XdmElement> removeList) {
        collectElementsForItem(item, removeList, false);
    }

    private void collectElementsForItem(MapItemType item, List<XdmElement> removeList,
                                       boolean elementsOnly) {
        if(item == null || removeList == null) return;

		List<IWordControl> ctrls = this.documentFile.getDocument()
				.getContentControlsFromName(item.getName());
		for (IWordControl ctrl : ctrls) {
			if (!isInTable(ctrl.getDom())) {

				// 找到该控件所在的段落
				XdmElement para = ctrl.getDom().getParent();
				boolean find = false;
				// 节点类型为1时停止向上查找
				while (para != null && para.getNodeNature() != 1) {
					if ("p".equals(para.getLocalName())) {

						find = true;

						// Finding the paragraph already queued returns from the whole method, so
						// the remaining controls with this name are not examined.
						if (removeList.contains(para))
							return;

						boolean isFilled = elementsOnly ? isEmptyControl(ctrl)
								: checkFilled(para, true);

						if (isFilled) { // 如果为空, 那么移除该段落.
							removeList.add(para);
							break;
						}
					}
					para = para.getParent();
				}

				// A control outside any paragraph is queued itself when it is empty and not bound
				// to a table cell.
				if (!find && this.isEmptyControl(ctrl) && !removeList.contains(ctrl) && ctrl.getTargetCell()==null)
					removeList.add(ctrl.getDom());
			} else {
				XdmElement row = ctrl.getOwnerRow();
				boolean isFilled = false;

				isFilled = checkFilled(row, true);

				if (isFilled){
					XdmElement tr = row;
					
					// 行位于内容控件中时, 移除该内容控件
					if(tr.getParent() != null && tr.getParent().getLocalName().equals("sdtContent")) {
						tr = tr.getParent().getParent();
					}
					
					removeList.add(tr);
				}
			}
		}
	}

	private void collectSectionElements(MapItemType item, List<XdmElement> removeList) {
		if(item == null || removeList == null) return;
		
		List<IWordControl> ctrls = this.documentFile.getDocument()
				.getContentControlsFromName(item.getName());
		for (IWordControl control : ctrls) {
			XdmElement table = getEnclosingTable(control != null ? control
					.getDom() : null);

			if (table == null || removeList.contains(table))
				continue;

			if (!isFullyFilled(table))
				continue;

			removeList.add(table);
			
			XdmElement precedingParagraph = findPrecedingParagraph(table);
			if (precedingParagraph != null) {
				List paragraphRunControls = XdmHelper.descendants(precedingParagraph, WordDocument.sdt);
				// 如果存在内容控件，只处理比例尺相关的段落
				if (paragraphRunControls != null
						&& paragraphRunControls.size() != 0) {

					Boolean actionMark = null;
					// Order matters here. A scale line sets the mark, placeholders are ignored,
					// and the first mapped item clears it and ends the scan. The paragraph is
					// removed only if the mark is still true.
					for (XdmElement element2 : (List<XdmElement>) paragraphRunControls) {
						if (!(element2 instanceof WdContentControl))
							continue;

						WdContentControl child = (WdContentControl) element2;
						IMapInfo mapInfo = this.documentMapping2
								.tryGetMapping(child.getTag());
						if (mapInfo == null || !(mapInfo instanceof MapInfo))
							continue;

						if (((MapInfo) mapInfo).isScaleMeasureLine(true)) {
							actionMark = true;
							continue;
						}

						// 不是比例尺标签, 控件就不删了
						if (mapInfo instanceof MapPlaceholder)
							continue;
						else if (mapInfo instanceof MapItemType) {
							actionMark = false;
							break;
						}
					}

					if (actionMark == null || !actionMark)
						continue;

					removeList.add(precedingParagraph);

				} else {
					String precedingText = precedingParagraph.getInnerText();
					precedingText = CLRString.trimAll(precedingText);
					// A paragraph without controls is treated as a unit or currency caption only
					// if its trimmed text is shorter than 15 characters.
					if (precedingText.contains("单位") || precedingText.contains("币种")
							|| precedingText.equals("股")) {
						if (precedingText.length() < 15)
							removeList.add(precedingParagraph);
					}
				}
				
				// In this condition && binds before ||. If the preceding paragraph had controls or
				// was blank, the paragraph before it is removed whenever it has no controls,
				// whatever its text.
				if (paragraphRunControls != null
						&& paragraphRunControls.size() > 0
						|| StringUtils.isEmpty(StringUtils
								.trim(precedingParagraph.getInnerText()))) {
					
					XdmElement precedingParagraph2 = findPrecedingParagraph(precedingParagraph);
					if (precedingParagraph2 != null){
						List paragraphRunControls2 = XdmHelper.descendants(precedingParagraph2, WordDocument.sdt);
						if (paragraphRunControls2 == null
								|| paragraphRunControls2.size() == 0) {
							removeList.add(precedingParagraph2);
						}
					}
				}
			}
		}
	}

}
