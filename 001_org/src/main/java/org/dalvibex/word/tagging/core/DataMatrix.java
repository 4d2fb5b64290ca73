/*
 * Reconciles the signs of numeric cells in a tagged Word table with the vertical sum rules
 * attached to their mapped items. A grid of TagRow and CellBinding objects mirrors the logic
 * table. Each row whose item carries a usable rule gets a RuleState recording which rows above or
 * below add, subtract or only lie inside its range. For each total cell the code looks for the
 * sign combination of those rows whose sum matches the total. It writes the outcome back to the
 * Word table as row hints, linked sign swaps, negated base scales, row weights, value overrides
 * and confirmed or rewrapped controls. The entry points tuneVerticalRules, tuneWithRegion and its
 * matrix branch tuneMatrix first set the shared logicTable, wdLogicTable and mapping fields, which
 * the private steps then read.
 */
package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.utils.StringHelper;

import system.lang.Decimal;
import system.xmlmind.util.ArrayUtil;

/**
 * The rows array is indexed by table row and each TagRow's cells array by column. Both can hold
 * null entries, which most lookup helpers here return as null rather than failing on.
 */
class DataMatrix {
	private static final Logger logger = LoggerFactory.getLogger(DataMatrix.class);
	/**
	 * Used by isWithinTolerance and searchWithMode. A difference matches only when it equals zero
	 * or exactly this value: 0.005 and 0.02 both fail, while 0.010 passes because compareTo
	 * ignores scale.
	 */
	private static final BigDecimal TOLERANCE = new BigDecimal("0.01");

	TagRow[] rows;

	@Override
	public String toString(){
		// Debug label built from the table name, the row count and the column count given to the
		// constructor, e.g. "T R12 C4".
		return tableName + " R" + rows.length + " C" + colCount;
	}
	String tableName;
	private int colCount;
	/**
	 * Allocates only the row array. The TagRow objects and their cells arrays are filled
	 * elsewhere, and loadMappings relies on rows[i] already existing for every row it writes a new
	 * binding into.
	 */
	DataMatrix(int rowCount, int colCount){
		this.colCount = colCount;
		rows = new TagRow[rowCount];
	}
	/**
	 * Walks upward from i-1 and returns the nearest row that is neither null nor all blank, or
	 * null when no such row exists, including when i is 0.
	 */
	TagRow findPreviousRow(int i){
		for (int n=i-1;n>-1;n--){
			TagRow row2 = rows[n];
			if(row2 == null || row2.allBlank()){
				continue;
			}
			return row2;
		}
		return null;
	}
	/**
	 * Returns null for an out-of-range row or column, or a missing row, instead of throwing, so
	 * callers can probe neighbours such as getCell(row + 2, 0) without bounds checks of their own.
	 */
	CellBinding getCell(int i, int j) {
		if(i < 0 || i >= rows.length){
			return null;
		}
		TagRow row = rows[i];
		if(row == null || j < 0 || j >= row.cells.length){
			return null;
		}
		return row.cells[j];
	}
	/**
	 * Returns the binding at (i, j) and fills in its mappings from a binding that refers to the
	 * same cell object. It first scans left along the row, then, if none found there has mappings,
	 * scans up the column. Example: if columns 1 to 3 share one cell object and only column 1 has
	 * mappings, getResolvedCell(i, 3) copies them into column 3 and returns it. Unlike getCell, it
	 * does not guard against a null row.
	 */
	CellBinding getResolvedCell(int i, int j) {
		if(i < 0 || i >= rows.length){
			return null;
		}
		TagRow row = rows[i];
		if(j < 0 || j >= row.cells.length){
			return null;
		}
		CellBinding cell = row.cells[j];
		if(cell == null) return null;
		if(cell.mappings != null) return cell;
		
		CellBinding v = cell;
		for(int k= cell.column - 1;k>-1;k--){
			CellBinding t = row.cells[k];
			if(t != null && t.cell == cell.cell) {
				v = t;
				if(t.mappings != null) {
					cell.mappings = t.mappings;
					return cell;
				}
			}
		}
		// Reached only when no left neighbour sharing the cell had mappings. The upward scan
		// copies the first mappings it finds into both the last left match v and the requested
		// cell, so later calls hit the early return.
		if(v.mappings == null){
			for(int k= cell.row - 1;k>-1;k--){
				CellBinding t = rows[k].cells[cell.column];
				if(t != null && t.cell == cell.cell) {
					if(t.mappings != null) {
						v.mappings = t.mappings;
						cell.mappings = t.mappings;
						return cell;
					}
				}
			}
		}else return cell;
		return cell;
	}
	/**
	 * Returns the nearest non-null binding at column j or to its left in row i, or null when the
	 * row segment is empty or the indices are out of range.
	 */
	CellBinding getCellOrLeft(int i, int j) {
		if(i < 0 || i >= rows.length){
			return null;
		}
		TagRow row = rows[i];
		if(j < 0 || j >= row.cells.length){
			return null;
		}
		for(int k=j;k>-1;k--){
			CellBinding t = row.cells[k];
			if(t != null) return t;
		}
		return null;
	}
	/**
	 * Copies the map info of every logic cell into the grid. An existing binding simply receives
	 * the info. A missing binding is created only when the info is a MapItemType, so placeholder
	 * or tuple infos on empty grid positions are dropped.
	 */
	void loadMappings(WdLogicTable logicTable2, DocumentMapping mapping) {
		int rowCount = logicTable2.getLogicRows().size();
		for(int i=0; i< rowCount;i++){
			WdLogicRow logicRow = logicTable2.getRow(i);
			int cellCount = logicRow.getCells().size();
			for(int j = 0;j<cellCount;j++){
				WdLogicCell lCell = logicRow.getCell(j);
				MapInfo info = lCell == null ? null : lCell.getMapInfo(mapping);
				if(info == null){
					continue;
				}
				CellBinding cellInfo = getCell(i,j);
				if(cellInfo != null){
					cellInfo.setMappedInfo(info);
				}else{
					MapItemType item = null;
					if(info instanceof MapItemType) {
						item = (MapItemType)info;
					}
					if(item != null){
						cellInfo = new CellBinding();
						cellInfo.row = i;
						cellInfo.column = j;
						cellInfo.setMappedInfo(info);
						rows[i].cells[j] = cellInfo;
					}
				}
			}
		}
	}
	/**
	 * Set by each tuning entry point before any search runs. RuleState and the apply methods read
	 * them without null checks, so calling the private steps before a tune method would fail.
	 */
	private MapLogicTable logicTable;
	private WdLogicTable wdLogicTable;
	private DocumentMapping mapping;
	/**
	 * Keyed by the total row, so each row has at most one RuleState; createRuleState replaces any
	 * earlier state for the same row.
	 */
	private Map<TagRow, RuleState> ruleStates;
	/**
	 * Records which rule produced each total cell; filled by putCellRule alongside ruleStates.
	 */
	private Map<CellBinding, ComplexRule> cellRules;
	public void tuneVerticalRules(MapLogicTable logicTable2, WdLogicTable logicTable3) {
		try{
			this.logicTable = logicTable2;
			this.wdLogicTable = logicTable3;
			this.mapping = logicTable2.getSection().getOwnerDocument();
			resolveVerticalRules();
		}catch (Throwable e) {
			logger.error("do rule tuning", e);
		}
	}
	/**
	 * Shared immutable fallbacks assigned by compileMapInfos when a rule yields nothing. They are
	 * only read, since compileMapInfos adds entries only while its own lists are still null.
	 */
	private static List<MapInfo> emptyMapInfos = Arrays.asList();
	private static List<MapPlaceholder> emptyPlaceholders = Arrays.asList();
	/**
	 * Looks for a binding in the same column, from the row just above up to row 1, whose mapped
	 * name is a detail of the rule expression. Row 0 is not examined.
	 */
	private boolean hasDetailAbove(CellBinding rawCell, MapItemType item, String expr){
		for(int i=rawCell.row -1;i>0;i--){
			CellBinding cellItem = getCell(i, rawCell.column);
			if(cellItem != null
					&& cellItem.getMappedInfo() != null
					&& MapLogicCell.isDetailOfExpr(expr, cellItem.getMappedInfo().getName())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Looks for a binding in the same column, from the row just below to the last row, whose
	 * mapped name is a detail of the rule expression.
	 */
	private boolean hasDetailBelow(CellBinding rawCell, MapItemType item, String expr){
		for(int i=rawCell.row +1;i< rows.length;i++){
			CellBinding cellItem = getCell(i, rawCell.column);
			if(cellItem != null
					&& cellItem.getMappedInfo() != null
					&& MapLogicCell.isDetailOfExpr(expr, cellItem.getMappedInfo().getName())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Creates a RuleState for the row and stores it under that row. A second call for the same row
	 * replaces the earlier state, so the last rule found for a row wins. A null row yields null
	 * without touching the map.
	 */
	private RuleState createRuleState(TagRow row, ComplexRule rule){
		if(row == null) return null;
		if(ruleStates == null){
			ruleStates = new HashMap<>();
		}
		RuleState v = new RuleState(rule);
		v.matrixRow = row;
		ruleStates.put(row, v);
		return v;
	}
	private void putCellRule(CellBinding rawCell, ComplexRule rule){
		if(cellRules == null){
			cellRules = new HashMap<>();
		}
		cellRules.put(rawCell, rule);
	}
	/**
	 * Runs in three phases. First it finds total rows whose items carry vertical rules with a
	 * single clear direction. Then it gathers each rule's detail rows with applyRowRules and
	 * checks totals with applyRuleState. Last it writes hints, overrides and sign swaps back. Row
	 * 0 is skipped in the discovery loop.
	 */
	private void resolveVerticalRules() {
		for(int i=1, count=this.rows.length; i< count; i++){
			TagRow row = this.rows[i];
			if(row == null){
				continue;
			}
			int negatedCount = 0;
			int positiveCount = 0;
			// Cells are scanned right to left and column 0 is excluded, since the loop stops at j
			// > 0.
			for(int j=row.cells.length - 1;j>0;j--){
				CellBinding rawCell = row.cells[j];
				if(rawCell != null && rawCell.getMappedInfo() instanceof MapItemType){
					MapItemType item = (MapItemType)rawCell.getMappedInfo();
					for(ComplexRule rule : item.getComplexRules()){
						if(!rule.isVerticalRef(item)){
							continue;
						}
						String expr = rule.getExpression();
						if(expr == null){
							continue;
						}
						if(item.isNegatedLabel()){
							negatedCount++;
						}else{
							positiveCount++;
						}
						// Direction comes first from the matrix itself: a detail of the expression
						// in the same column above or below. Only when neither side is found does
						// it fall back to the logic table's own detail-row lookup.
						boolean flagUp = this.hasDetailAbove(rawCell, item, expr);
						boolean flagDown = this.hasDetailBelow(rawCell, item, expr);
						if(!flagUp && !flagDown){
							flagUp = logicTable.isDetailRowAtAbove(item, expr);
							flagDown = logicTable.isDetailRowAtBelow(item, expr);
						}
						// A state is created only when exactly one direction holds. A rule with
						// details both above and below, or neither, is ignored for this row.
						if((flagUp || flagDown) && flagUp != flagDown){
							row.updateFlags(flagUp, flagDown);
							this.createRuleState(row, rule);
							this.putCellRule(rawCell, rule);
						}
					}
				}
				// a row mixing negated and positive vertical rules is left alone
				if(negatedCount > 0 && positiveCount > 0){
					// The check runs after each cell and the counts accumulate across the row.
					// Once both kinds have been seen, the row's state is dropped and the remaining
					// cells to the left are not scanned.
					if(this.ruleStates != null){
						this.ruleStates.remove(row);
					}
					break;
				}
			}
		}
		if(this.ruleStates == null || this.ruleStates.isEmpty()){
			return;
		}
		// Restores matrixRow from the key, then lets applyRowRules reset the range and collect the
		// signed, pending and sum rows for each state.
		for(Map.Entry<TagRow, RuleState> entry : ruleStates.entrySet()){
			entry.getValue().matrixRow = entry.getKey();
			applyRowRules(entry.getKey(), entry.getValue());
		}
		List<RuleState> rules =  new ArrayList<>(ruleStates.values());
		// Each pairwise swap moves a state whose range encloses another's to the earlier slot. The
		// reversal that follows then tends to run enclosed ranges before the ranges that contain
		// them. Example: ranges 5–8 at slot 0 and 3–10 at slot 1 are swapped, then reversed, so
		// 5–8 runs first.
		if(ruleStates.size() > 1){
			for(int m=0;m<rules.size();m++){
				for(int n=m+1;n<rules.size();n++){
					RuleState s1 = rules.get(m);
					RuleState s2 = rules.get(n);
					if(s1.overlapsRange(s2)){
						rules.set(m, s2);
						rules.set(n, s1);
					}
				}
			}
			Collections.reverse(rules);
		}else if(StringUtils.contains(logicTable.getSection().toString(), "衍生金融工具")){
			return;
		}
		// anchored becomes true as soon as any state's matching step added a row hint. Only then
		// are the hints and links below written to the Word table.
		boolean anchored = false;
		for(int m=0;m<rules.size();m++){
			RuleState s1 = rules.get(m);
			applyRuleState(s1);
			anchored = anchored || s1.anchored;
		}
		if(anchored){
			for(TagRow row : this.rows){
				RowTypeHintCollection.RowHintEntry hint = row == null ? null : row.getRowHint();
				if(hint != null){
					this.applyRowHint(row, hint);
				}
			}
			// A state whose every tried column found a matching sign combination marks its source
			// row to ignore the vertical rule from then on.
			for(RuleState s1 : ruleStates.values()){
				if(s1.allSigned()){
					this.wdLogicTable.getSourceTable().getRow(s1.getRowIndex()).setIgnoreVerticalRule(true);
				}
			}
			for(int m=0;m<rules.size();m++){
				RuleState s1 = rules.get(m);
				if(s1.linkedRows == null){
					continue;
				}
				// Rows linked during checkTupleRow are applied once; isLinkApplied prevents a row
				// shared by two states from being linked twice.
				for(TagRow linkedRow : s1.linkedRows){
					if(!linkedRow.isLinkApplied()){
						linkedRow.applyLink(this.wdLogicTable);
					}
				}
			}
		}
		// Total cells that have no text but received a nonzero override from assignValues get that
		// value written into their primary Word cell, and the row is flagged for recall.
		// toPlainString avoids exponent notation, so an override of 1E+3 is written as 1000.
		for(int m=0;m<rules.size();m++){
			for(CellBinding cell : rules.get(m).matrixRow.cells){
				if(cell != null
						&& cell.hasNoText()
						&& cell.getValueOverride() != null
						&& cell.getValueOverride().compareTo(BigDecimal.ZERO) != 0){
					WdCell primaryCell = this.wdLogicTable.getCell(cell.row, cell.column).getPrimaryCell();
					primaryCell.setText(cell.getValueOverride().toPlainString());
					primaryCell.getRow().setRecall(true);
				}
			}
		}
		// Sign hints are applied for every row, not only rows that belong to a rule state, and
		// this runs whether or not anything was anchored.
		for(TagRow row : this.rows){
			RowTypeHintCollection.SignHintEntry hint = row == null ? null : row.getHintResultFor(this);
			if(hint != null){
				this.applySwapSign(row, hint);
			}
		}
	}
	/**
	 * Working state for one total row and one rule. It holds the detail rows with their declared
	 * signs, the rows that only lie inside the range, the column results, and the row range, plus
	 * lazily compiled map infos used to anchor rows.
	 */
	private class RuleState{
		/**
		 * Records the result for one column: null while a column is being tried, true once a
		 * matching combination was applied. Any call marks the state as tuned; negative column
		 * indexes are ignored.
		 */
		void putSign(int columnIndex, Boolean sign){
			if(columnIndex < 0) return;
			if(signs == null){
				signs  = new HashMap<>();
			}
			signs.put(columnIndex, sign);
			this.tuned = true;
		}
		/**
		 * True only when at least one column was recorded and every recorded column holds true. A
		 * column left at null by a failed search makes it false.
		 */
		boolean allSigned() {
			if(signs == null) return false;
			for(Map.Entry<Integer, Boolean> entry : signs.entrySet()){
				if(entry.getValue() == null || !entry.getValue()){
					return false;
				}
			}
			return true;
		}
		/**
		 * Column index to result, filled by putSign.
		 */
		private Map<Integer, Boolean> signs;
		private final ComplexRule rule;
		/**
		 * Rows inside the rule's range that are anchored or declared negative. They are offered to
		 * the combination searches as optional terms.
		 */
		private List<Integer> sumRows;
		/**
		 * Row index to declared sign: true when getSignAt returned 1 (the row adds), false
		 * otherwise (the row subtracts).
		 */
		private Map<Integer, Boolean> rowSigns;
		/**
		 * Rows whose declared sign is taken as given; their values are summed directly before any
		 * search.
		 */
		private List<Integer> pendingRows;
		TagRow matrixRow;
		/**
		 * Acts only when some row was declared negative. Each such row is linked to swap its sign
		 * relative to this state's row, and its monetary items that are not already negated labels
		 * get the Negated base scale.
		 */
		void applyNegation() {
			if(!this.negated || rowSigns == null) return;
			for(Map.Entry<Integer, Boolean> entry : rowSigns.entrySet()){
				int row = entry.getKey().intValue();
				if(entry.getValue()){
					continue;
				}
				TagRow tagRow = rowAt(row);
				tagRow.linkSwapSign(matrixRow, true);
				for(CellBinding cell : tagRow.cells){
					if(cell == null) continue;
					if(cell.getMappedInfo() == null
							|| !(cell.getMappedInfo() instanceof MapItemType)){
						continue;
					}
					MapItemType item = (MapItemType)cell.getMappedInfo();
					if(!item.isNegatedLabel()
							&& item.getXbrlConcept() != null && item.getXbrlConcept().isMonetaryItem()){
						item.setBaseScale(MapItemType.Negated);
					}
				}
			}
		}
		/**
		 * Row index to the sign a successful combination gave that row; tuneWithRegion passes it
		 * to the Word row as its row weight.
		 */
		Map<Integer, Boolean> levelSigns;
		/**
		 * For each signed row, takes the value of the requested type in the given column and
		 * stores it as the cell's override. Cells whose value is null or zero are skipped. Both
		 * branches skip any cell that has text, so overrides land only on empty cells.
		 */
		void assignValues(ValueType type, int columnIndex) {
			if(rowSigns == null) return;
			for(Map.Entry<Integer, Boolean> entry : rowSigns.entrySet()){
				int rowIndex = entry.getKey().intValue();
				CellBinding cell = DataMatrix.this.getCell(rowIndex, columnIndex);
				if(cell == null) continue;
				BigDecimal discValue = cell.getValueByType(type);
				if( discValue == null || discValue.compareTo(BigDecimal.ZERO) == 0){
					continue;
				}
				if(type == ValueType.SumValue && !cell.hasNoText()){
					continue;
				}else if(!cell.hasNoText())
				{
					continue;
				}
				cell.setValueOverride(discValue);
			}
		}
		void putLevelSign(Integer rowIndex, Boolean sign) {
			if(levelSigns == null){
				levelSigns = new HashMap<>();
			}
			levelSigns.put(rowIndex, sign);
		}
		/**
		 * Drops every pending and signed row of the nested state r from this state's sumRows, so
		 * rows already explained by the nested rule are not offered again here. The Integer
		 * argument makes List.remove remove by value, not by position.
		 */
		void removeRows(RuleState r) {
			if(r.pendingRows == null || sumRows == null) return;
			for(Integer row : r.pendingRows){
				sumRows.remove(row);
			}
			for(Integer row : r.rowSigns.keySet()){
				sumRows.remove(row);
			}
		}
		/**
		 * Prunes sumRows by row labels in column 0 before the sum-row search. Two label patterns
		 * around 收入 and 净收入 remove a gross row and its companion. A row starting with 其中 removes
		 * the following rows whose values add up to the row above it. Removals are collected first
		 * and applied at the end, so the list is not changed while it is iterated.
		 */
		void collectSumRows() {
			if(this.sumRows == null) return;
			Integer[] removedRows = null;
			for(Integer row : this.sumRows){
				CellBinding cellInfo = DataMatrix.this.rowAt(row).getCell(0);
				if(cellInfo == null) continue;
				// Example: rows labelled X收入, X..., X净收入 at indexes r, r+1 and r+2 remove r and
				// r+1. The prefix X is the label minus its last two characters, and the third row
				// must start with X and end with 净收入.
				if(cellInfo.text.endsWith("收入")){
					String k = cellInfo.text.substring(0,cellInfo.text.length() -2);
					if(row + 2 < DataMatrix.this.rows.length){
						CellBinding cellInfo2 = DataMatrix.this.getCell(row + 1, 0);
						CellBinding cellInfo3 = DataMatrix.this.getCell(row + 2, 0);
						if(cellInfo2 != null
								&& cellInfo3 != null){
							String k2 = cellInfo2.text;
							String k3 = cellInfo3.text;
							if(StringUtils.startsWith(k2, k)
									&& k3.endsWith("净收入")
									&& StringUtils.startsWith(k3, k)){
								if(removedRows == null) {
									removedRows = new Integer[]{row,row + 1};
								}else {
									removedRows = (Integer[]) ArrayUtil.append(removedRows, row);
									removedRows = (Integer[]) ArrayUtil.append(removedRows, row +1);
								}
							}
						}
					}
				}
				// The mirror case seen from the 净收入 row: with the prefix taken by removing three
				// characters, rows r-2 (ending in 收入) and r-1, both starting with the prefix, are
				// removed.
				if(cellInfo.text.endsWith("净收入")){
					String k = cellInfo.text.substring(0,cellInfo.text.length() -3);
					if(row - 2 >= 0){
						CellBinding cellInfo2 = DataMatrix.this.getCell(row - 2, 0);
						CellBinding cellInfo3 = DataMatrix.this.getCell(row - 1, 0);
						if(cellInfo2 != null
								&& cellInfo3 != null){
							String k2 = cellInfo2.text;
							String k3 = cellInfo3.text;
							if(StringUtils.startsWith(k2, k)
									&& k2.endsWith("收入")
									&& StringUtils.startsWith(k3, k)){
								if(removedRows == null) {
									removedRows = new Integer[]{row - 1,row - 2};
								}else {
									removedRows = (Integer[]) ArrayUtil.append(removedRows, row - 1);
									removedRows = (Integer[]) ArrayUtil.append(removedRows, row - 2);
								}
							}
						}
					}
				}else if(cellInfo.text.startsWith("其中")){
					{
						if(row <= 1){
							continue;
						}
					}
					// Only a 其中 row placed after a row that is itself a sum row or a signed row is
					// considered; rows 0 and 1 are skipped.
					if(!this.sumRows.contains(row - 1)
							&& !this.rowSigns.containsKey(row - 1)){
						continue;
					}
					TagRow matrix = DataMatrix.this.rowAt(row - 1);
					int maxRow = -1;
					// Columns are checked right to left, skipping column 0. maxRow keeps the
					// furthest row reached in any column, and the first column that finds no match
					// while maxRow is still -1 ends the scan.
					for(int c = matrix.cells.length - 1;c>0;c--){
						CellBinding cellInfo2 = matrix.getCell(c);
						if(cellInfo2 != null
								&& cellInfo2.getDecimalValue().compareTo(BigDecimal.ZERO) != 0){
							
						}else continue;
						BigDecimal num2 = cellInfo2.getDecimalValue();
						BigDecimal num3 = BigDecimal.ZERO;
						int maxRow2 = -1;
						// Adds up to three rows after the 其中 row and remembers the last row where
						// the running total equals the row above. Example: above 100, then 60, 40,
						// 5: totals 60, 100 (match, row+2), 105 (stop), so rows row+1 and row+2
						// are removed. A trailing zero after a match extends the range.
						for(int r = row + 1;r<row + 4;r++){
							CellBinding c2 = DataMatrix.this.getCell(r, c);
							if(c2 != null && c2.getDecimalValue() != null){
								num3 = num3.add(c2.getDecimalValue());
								if(num3.compareTo(num2) == 0){
									if(maxRow2 < r) maxRow2 = r;
								}else if(maxRow2 != -1){
									break;
								}
							}
						}
						if(maxRow < maxRow2) maxRow = maxRow2;
						if(maxRow == -1){
							break;
						}
					}
					if(maxRow == -1){
						continue;
					}
					for(int r = row + 1;r<=maxRow;r++){
						if(removedRows == null) {
							removedRows = new Integer[]{r};
						}else {
							removedRows = (Integer[]) ArrayUtil.append(removedRows, r);
						}
					}
				}
			}
			if(removedRows == null) return;
			for(Integer row : removedRows){
				this.sumRows.remove(row);
			}
		}
		public String toString(){
			return matrixRow.toString();
		}
		/**
		 * First source-row index of the total row, or -1 when no row is attached.
		 */
		int getRowIndex() {
			return this.matrixRow != null ? this.matrixRow.getFirstIndex() : - 1;
		}
		/**
		 * Compiles lazily on first use; after that the same list is returned, possibly the shared
		 * empty one.
		 */
		List<MapInfo> getMapInfos(){
			if(mapInfos == null){
				compileMapInfos();
			}
			return mapInfos;
		}
		private List<MapInfo> mapInfos;
		private List<MapPlaceholder> placeholders;
		/**
		 * Compiles the map infos, then returns the first placeholder of this rule whose word text
		 * matches the row label by pure text and which is not already mapped in column 0 of any
		 * row. It returns null when nothing matches.
		 */
		MapPlaceholder findPlaceholder(CellBinding rowCell) {
			if(rowCell == null) return null;
			compileMapInfos();
			String text = StringHelper.getPureTextQuick(rowCell.text);
			for(MapPlaceholder aph : placeholders){
				if(DataMatrix.this.getMappedInfos().contains(aph)) continue;
				if(text.equals(StringHelper.getPureTextQuick(aph.getWordText()))){
					return aph;
				}
			}
			return null;
		}
		private Map<TagRow, Boolean> rowMatches;
		/**
		 * Runs findMatchingRow each time and records the latest result for the row in rowMatches,
		 * creating the map on first use.
		 */
		private boolean matchRow(TagRow row, int direction, RowMatch rowMatch) {
			if(rowMatches != null){
				rowMatches.containsKey(row);
			}
			boolean matched = findMatchingRow(row, direction, rowMatch);
			if(rowMatches == null){
				rowMatches = new HashMap<>();
			}
			rowMatches.put(row, matched);
			return matched;
		}
		/**
		 * Looks among the logic table's total rows for one that the rule's own row is a detail of
		 * at colIndex, on the requested side: 1 for above, any other value for not above. It
		 * returns the single map info of the first vertical rule in that row that has exactly one
		 * info. Its info must also pass checkInfo.
		 */
		private MapInfo findRowInfo(int direction) {
			MapLogicRow row = matrixRow.findRowByTag(logicTable);
			if(row == null) return null;
			boolean above = direction == 1;
			MutableBoolean check = new MutableBoolean();
			for(MapLogicRow l : logicTable.getTotalRows()){
				MapInfo info = this.getRowAnchor(l);
				if(info == null
						|| !l.isDetailOf(row, colIndex, check)
						|| above != check.booleanValue()
						|| !checkInfo(info)){
					continue;
				}
				for(MapLogicCell cell : l.getCells()){
					MapInfo activeMapping = cell.getActiveMapping();
					if(!(activeMapping instanceof MapItemType)){
						continue;
					}
					MapItemType item = (MapItemType)activeMapping;
					for(ComplexRule rule2 : item.getComplexRules()){
						if(!rule2.isVerticalRef(item)){
							continue;
						}
						List<MapInfo> infos = new RuleState(rule2).getMapInfos();
						if(infos.size() == 1){
							return infos.get(0);
						}
					}
				}
			}
			return null;
		}
		/**
		 * Finds the first total row that the given row is a detail of and whose anchor passes
		 * checkTupleRow. It fills rowMatch with that total row and its anchor. The direction is
		 * set to 1 or -1 only when that total row is also a detail of the state's own row, and
		 * stays 0 otherwise.
		 */
		private boolean findMatchingRow(TagRow row, int direction, RowMatch rowMatch) {
			MapLogicRow row2 = row.findRowByTag(logicTable);
			if(row2 == null) return false;
			MutableBoolean check = new MutableBoolean();
			for(MapLogicRow l : logicTable.getTotalRows()){
				MapInfo info = this.getRowAnchor(l);
				if(info == null
						|| !row2.isDetailOf(l, colIndex, check)
						|| !checkTupleRow(info, row, check.booleanValue(), direction)
						){
					continue;
				}
				rowMatch.row = l;
				rowMatch.info = info;
				MapLogicRow row4 = rowMatch.state.matrixRow.findRowByTag(logicTable);
				if(row4 != null && l.isDetailOf(row4, colIndex, check)){
					rowMatch.direction = check.booleanValue() ? 1: -1;
				}
				return true;
			}
			return false;
		}
		/**
		 * An anchor not mapped in any row's column 0 is accepted outright. Otherwise it is
		 * accepted only if a signed row on the same logic row holds text only; that row is then
		 * linked to the given row and kept in linkedRows. Tuple anchors let the loop move on to
		 * the next signed row, while any other mapped anchor is rejected.
		 */
		private boolean checkTupleRow(MapInfo info, TagRow row, boolean negated, int direction) {
			if(!DataMatrix.this.getMappedInfos().contains(info)){
				return true;
			}
			MapLogicRow from = DataMatrix.this.logicTable.getRowByTag(info.getName());
			if(from == null) return false;
			if(this.rowSigns != null){
				for(Integer item : this.rowSigns.keySet()){
					TagRow pendingRow = DataMatrix.this.rowAt(item.intValue());
					if(pendingRow == null) continue;
					MapLogicRow newFrom = pendingRow.findRowByTag(logicTable);
					if(newFrom != from) continue;
					if(pendingRow.isTextOnly()){
						if(this.linkedRows == null){
							this.linkedRows = new TagRow[]{pendingRow};
						}else{
							if(!ArrayUtils.contains(this.linkedRows, pendingRow)){
								this.linkedRows = (TagRow[]) ArrayUtil.append(this.linkedRows, pendingRow);
							}
						}
						pendingRow.linkRow(row, negated, direction);
						return true;
					}
					if(info instanceof ITuple){
						continue;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		/**
		 * Same acceptance rule as checkTupleRow but without side effects: it links no row and
		 * records nothing.
		 */
		private boolean checkInfo(MapInfo from) {
			if(!DataMatrix.this.getMappedInfos().contains(from)){
				return true;
			}
			MapLogicRow row = DataMatrix.this.logicTable.getRowByTag(from.getName());
			if(row == null) return false;
			if(this.rowSigns != null){
				for(Integer item : this.rowSigns.keySet()){
					TagRow pendingRow = DataMatrix.this.rowAt(item.intValue());
					if(pendingRow == null) continue;
					MapLogicRow newFrom = pendingRow.findRowByTag(logicTable);
					if(newFrom != row) continue;
					if(pendingRow.isTextOnly()){
						return true;
					}
					if(from instanceof ITuple){
						continue;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		/**
		 * Picks the row's anchor in priority order: a placeholder in column 0 that belongs to this
		 * rule, then the row's tuple mapping, then a MapItemType in column 0 that belongs to this
		 * rule. compileMapInfos must have run first, because both lists are read without null
		 * checks.
		 */
		private MapInfo getRowAnchor(MapLogicRow l) {
			MapInfo placeholder = l.getCellMapping(0);
			if(placeholder instanceof MapPlaceholder  && this.placeholders.contains(placeholder)){
				return placeholder;
			}
			ITuple tuple = l.getRowMapping();
			if(tuple instanceof MapInfo && this.mapInfos.contains((MapInfo)tuple)){
				return (MapInfo)tuple;
			}else 
			if(placeholder instanceof MapItemType && this.mapInfos.contains(placeholder)){
				return placeholder;
			}
			return null;
		}
		/**
		 * Compiles the rule expression once and caches it on the rule; a parse failure leaves expr
		 * null and produces empty lists. For each item in the expression: a tuple parent is added
		 * to mapInfos; a serial concept adds the serial concept of the first cell of the row
		 * tagged with its name; any other item adds that first cell's placeholder.
		 */
		private void compileMapInfos() {
			if(this.mapInfos == null){
				CompiledExpression expr = rule.getCompiledExpression();
				if(expr == null){
					try{
						expr = Parser.Compile(rule.getExpression());
						this.rule.setCompiledExpression(expr);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if(expr != null){
					for(String item : expr.getMapItems()){
						MapItemType pureItem = DataMatrix.this.mapping.getItem(item);
						if(pureItem == null) continue;
						if(pureItem.getParent() instanceof ITuple
								&& pureItem.getParent() instanceof MapInfo){
							if(this.mapInfos == null){
								this.mapInfos = new ArrayList<>();
							}
							this.mapInfos.add((MapInfo)pureItem.getParent());
							continue;
						}else if(pureItem.isSerialConcept()){
							MapLogicRow from = logicTable.getRowByTag(pureItem.getName());
							MapLogicCell fc = from != null ? from.getCell(0) : null;
							MapItemType serialItem = fc != null ? fc.getSerialConcept() : null;
							if(serialItem != null ){
								if(this.mapInfos == null) {
									this.mapInfos = new ArrayList<>();
								}
								this.mapInfos.add(serialItem);
							}
							continue;
						}
						MapLogicRow from = logicTable.getRowByTag(pureItem.getName());
						MapLogicCell fc = from != null ? from.getCell(0) : null;
						MapPlaceholder serialItem = fc != null ? fc.getPlaceholder() : null;
						if(serialItem != null){
							if(this.placeholders == null){
								this.placeholders = new ArrayList<>();
							}
							this.placeholders.add(serialItem);
						}
					}
				}
				if(this.mapInfos == null){
					this.mapInfos = emptyMapInfos;
				}
				if(this.placeholders == null){
					this.placeholders = emptyPlaceholders;
				}
			}
		}
		/**
		 * Row range covered by the rule, inclusive. The constructor starts with an empty range
		 * (lastRow -1, firstRow 65536), and applyRowRules resets both to -1 before searching.
		 */
		int lastRow,
		firstRow;
		/**
		 * Column the rule refers to, resolved once from the mapping when the state is created.
		 */
		final int colIndex;
		/**
		 * Set only by tuneMatrix. When not -1, the filtered rule search and resolveSigns handle
		 * this column alone.
		 */
		int targetColumn = -1;
		/**
		 * Records a row's declared sign. negated latches to true once any false sign is stored and
		 * never returns to false; a null sign leaves it unchanged.
		 */
		void putRowSign(int rowIndex, Boolean sign) {
			if(this.rowSigns == null){
				this.rowSigns = new HashMap<>();
			}
			this.rowSigns.put(rowIndex, sign);
			if(!this.negated){
				this.negated = sign != null ? !sign : false;
			}
		}
		/**
		 * A row with no recorded sign, or a null sign, counts as positive.
		 */
		boolean getRowSign(int rowIdx){
			if(this.rowSigns != null){
				Boolean flag = this.rowSigns.get(rowIdx);
				return flag != null ? flag : true;
			}
			return true;
		}
		boolean hasRowSign(int rowIdx){
			if(this.rowSigns != null){
				return this.rowSigns.containsKey(rowIdx);
			}
			return false;
		}
		/**
		 * True when the row is already in sumRows or pendingRows, so the gap-filling loops do not
		 * add it a second time.
		 */
		boolean isSumRow(int rowIndex){
			Integer i = rowIndex;
			return this.sumRows != null && this.sumRows.contains(i)
					|| this.pendingRows != null && this.pendingRows.contains(i);
					
		}
		private TagRow[] linkedRows;
		/**
		 * True when this state's range lies within state2's, bounds included. Example: 5–8 within
		 * 3–10 is true; 3–10 within 5–8 is false.
		 */
		boolean overlapsRange(RuleState state2) {
			if(this.firstRow >= state2.firstRow
					&& this.lastRow <= state2.lastRow){
				return true;
			}
			return false;
		}
		/**
		 * True when this state's row has a nonzero sign at that column for any rule expression of
		 * a cell in state2's row. The orderings in tuneWithRegion and tuneMatrix use this to
		 * decide whether to swap the two states.
		 */
		boolean hasRuleMatch(RuleState state2) {
			TagRow row = this.matrixRow;
			for(CellBinding cell : state2.matrixRow.cells){
				if(cell == null) continue;
				if(cell.getMappedInfo() == null
						|| !(cell.getMappedInfo() instanceof MapItemType)){
					continue;
				}
				MapItemType item = (MapItemType)cell.getMappedInfo();
				for(ComplexRule rule : item.getComplexRules()){
					if(row.getSignAt(rule.getExpression(), cell.column) == 0){
						continue;
					}
					return true;
				}
			}
			return false;
		}
		boolean anchored;
		/**
		 * Keeps the list free of duplicates; addSumRow follows the same rule.
		 */
		void addPendingRow(int rowIndex) {
			if(this.pendingRows == null){
				this.pendingRows = new ArrayList<>();
			}
			if(!this.pendingRows.contains(rowIndex)){
				this.pendingRows.add(rowIndex);
			}
		}
		void addSumRow(int rowIndex) {
			if(this.sumRows == null){
				this.sumRows = new ArrayList<>();
			}
			if(!this.sumRows.contains(rowIndex)){
				this.sumRows.add(rowIndex);
			}
		}
		/**
		 * colIndex comes from the shared mapping field, so mapping must already be set when a
		 * state is built.
		 */
		RuleState(ComplexRule rule){
			this.rule = rule;
			this.lastRow = -1;
			this.firstRow = 65536;
			this.colIndex = rule.getColIndex(mapping);
		}
		/**
		 * negated is set by putRowSign. tuned is set by putSign and resolveSigns and stops a
		 * second resolveSigns run. level2Anchored records that a level-2 anchor hint was given.
		 */
		boolean negated;
		boolean tuned;
		boolean level2Anchored;
	}
	/**
	 * For each numeric total cell of the rule row, right to left and excluding column 0, it checks
	 * the rule. Does nothing when the row search left either end of the range at -1.
	 */
	private void applyRuleState(RuleState state) {
		if(state.firstRow == -1
				|| state.lastRow == -1){
			return;
		}
		int rowIndex = state.getRowIndex();
		for(int j=this.colCount-1;j>0;j--){
			CellBinding cell = this.getCell(rowIndex, j);
			if(cell == null){
				continue;
			}
			MapItemType cellItem = cell.getMappedInfo() instanceof MapItemType ? (MapItemType)cell.getMappedInfo() : null;
			if(cellItem == null
					|| cellItem.getXbrlConcept() == null
					|| !cellItem.getXbrlConcept().isSimpleNumeric()){
				continue;
			}
			// An empty total cell gets computed values instead of a check. The expression value
			// sums each signed row's value with its declared sign, and the sum value adds them
			// plainly. Example: +70 and -30 give 40 and 100. Rows whose decimal value is zero are
			// left out.
			if(cell.hasNoText()){
				if(cell == null
						|| !(cell.getMappedInfo() instanceof MapItemType)
						|| state.rowSigns == null){
					continue;
				}
				BigDecimal num2 = BigDecimal.ZERO;
				BigDecimal num4 = BigDecimal.ZERO;
				for(Map.Entry<Integer, Boolean> entry : state.rowSigns.entrySet()){
					int r = entry.getKey();
					CellBinding c2 = this.getCell(entry.getKey(), j);
					if(c2 == null ||  c2.getDecimalValue().compareTo(BigDecimal.ZERO) == 0){
						continue;
					}
					num2 = num2.add(state.getRowSign(r) ? c2.getExprValue() : c2.getExprValue().negate());
					num4 = num4.add(c2.getSumValue());
				}
				cell.setExprValue(num2);
				cell.setSumValue(num4);
				continue;
			}
			// Marks the column as tried, so allSigned stays false unless a later step records a
			// match.
			state.putSign(cell.column, null);
			// Tries disclosed values first, then expression values, pushing them into empty detail
			// cells on success, and uses sum values only when some row was declared negative.
			if(tryAssignValue(state, cell, ValueType.Disc)){
			}else
			if(tryAssignValue(state, cell, ValueType.ExprValue)){
				state.assignValues(ValueType.ExprValue, j);
			}else
			if(state.negated){
				if(tryAssignValue(state, cell, ValueType.SumValue)){
					state.assignValues(ValueType.SumValue, j);
				}
			}
		}
	}
	/**
	 * Checks a total cell against its detail rows for one value type. Signed rows are compared
	 * first, with declared signs and as a plain sum, and a match there records hints. Pending
	 * rows, optionally joined by sum rows, are tried next, then a sign search over the sum rows.
	 * Returns false at once for a zero total.
	 */
	private boolean tryAssignValue(RuleState state, CellBinding rawCell, ValueType type) {
		int columnIndex = rawCell.column;
		BigDecimal num2 = BigDecimal.ZERO,
				num3 = BigDecimal.ZERO,
				num4 = BigDecimal.ZERO;
		BigDecimal rawValue = rawCell.getDecimalValue();
		if(rawValue.compareTo(BigDecimal.ZERO) == 0){
			return false;
		}
		if(state.rowSigns != null){
			List<CellEntry> items1 = new ArrayList<>();
			for(Map.Entry<Integer, Boolean> entry : state.rowSigns.entrySet()){
				int r = entry.getKey();
				boolean sign = entry.getValue();
				CellBinding c2 = this.getCell(r, columnIndex);
				if(c2 == null){
					continue;
				}
				BigDecimal discValue = c2.getValueByType(type);
				if( discValue == null ||  discValue.compareTo(BigDecimal.ZERO) == 0){
					continue;
				}
				num2 = num2.add(sign ? discValue : discValue.negate());
				num3 = num3.add(discValue);
				CellEntry ce = new CellEntry(c2, false);
				ce.value = discValue;
				items1.add(ce);
			}
			// Example: total 100 with rows +70 and -30 (declared): the signed sum 40 fails, the
			// plain sum 100 matches, so the declared-negative rows are flipped by applyNegation
			// and the hints use all-positive signs.
			BigDecimal x = rawValue.subtract(num2);
			if(isWithinTolerance(x.abs())){
				this.applySumCheck(state, items1, true);
				return true;
			}else if(isWithinTolerance(rawValue.subtract(num3).abs())){
				state.applyNegation();
				this.applySumCheck(state, items1, false);
				return true;
			}
			// The signed-row totals are reset so the pending-row sums below start from zero.
			num2 = num3 = BigDecimal.ZERO;
		}
		List<CellEntry> items2 = new ArrayList<>();
		if(state.pendingRows != null){
			for(Integer item : state.pendingRows){
				CellBinding c2 = this.getCell(item.intValue(), columnIndex);
				if(c2 == null){
					continue;
				}
				BigDecimal discValue = c2.getValueByType(type);
				if(discValue == null || discValue.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				CellEntry ce = new CellEntry(c2, false);
				ce.value = discValue;
				items2.add(ce);
				num2 = num2.add(state.getRowSign(item) ? ce.value : ce.value.negate());
				num3 = num3.add(ce.value);
			}
		}
		List<CellEntry> items3 = null;
		// Without sumRows the method gives up here, before the pending-row totals are compared.
		if(state.sumRows != null){
			items3 = new ArrayList<>();
			for(Integer item : state.sumRows){
				CellBinding c2 = this.getCell(item.intValue(), columnIndex);
				if(c2 == null){
					continue;
				}
				BigDecimal discValue = c2.getValueByType(type);
				if(discValue == null || discValue.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				CellEntry ce = new CellEntry(c2, true);
				ce.value = discValue;
				items3.add(ce);
				num4 = num4.add(ce.value);
			}
		}else{
			return false;
		}
		// A match on the pending rows alone returns true without adding hints. A match that needs
		// the sum rows as well, added plainly, confirms every sum row with all-positive hints.
		BigDecimal x = rawValue.subtract(num2);
		if(isWithinTolerance(x.abs())){
			return true;
		}else if(isWithinTolerance(rawValue.subtract(num3).abs())){
			return true;
		}else
		if(isWithinTolerance(num2.add(num4).subtract(rawCell.getDecimalValue()).abs())){
			this.applyAllPositive(state, items3);
			return true;
		}else if(isWithinTolerance(num3.add(num4).subtract(rawCell.getDecimalValue()).abs())){
			this.applyAllPositive(state, items3);
			return true;
		}
		// Searches sign combinations over the sum rows for what the pending rows leave
		// unexplained, first under their declared signs and then as a plain sum.
		if(searchCombination(state, x, items3)) return true;
		if(searchCombination(state, rawValue.subtract(num3), items3)) return true;
		return false;
	}
	/**
	 * Strict counterpart of applyRuleState, used by tuneWithRegion and tuneMatrix. For each
	 * nonzero numeric total cell it adds the pending rows as given, then explains the rest with
	 * the declared-negative rows and the sum rows. It uses direct sums first, then sign searches.
	 * It marks the state tuned at once, so a recursive call cannot process it twice.
	 */
	private void resolveSigns(RuleState state) {
		state.tuned = true;
		if(state.firstRow == -1
				|| state.lastRow == -1){
			return;
		}
		int rowIndex = state.getRowIndex();
		PLS:
		for(int j=this.colCount-1;j>0;j--){
			if(state.targetColumn != -1
					&& state.targetColumn != j){
				continue;
			}
			CellBinding cell = this.getCell(rowIndex, j);
			// Empty totals are skipped here; unlike applyRuleState, no computed values are stored
			// for them.
			if(cell == null || cell.hasNoText()) {
				continue;
			}
			MapItemType cellItem = cell.getMappedInfo() instanceof MapItemType ? (MapItemType)cell.getMappedInfo() : null;
			if(cellItem == null
					|| cellItem.getXbrlConcept() == null
					|| !cellItem.getXbrlConcept().isSimpleNumeric()){
				continue;
			}
			BigDecimal num2 = BigDecimal.ZERO,
					num3 = BigDecimal.ZERO,
					rawValue = cell.getDecimalValue();
			if(rawValue.compareTo(BigDecimal.ZERO) == 0){
				continue;
			}
			state.putSign(cell.column, null);
			List<CellEntry> items1 = new ArrayList<>();
			if(state.pendingRows != null){
				for(Integer item : state.pendingRows){
					CellBinding c2 = this.getCell(item.intValue(), j);
					if(c2 == null 
							|| c2.getDecimalValue().compareTo(BigDecimal.ZERO) == 0){
						continue;
					}
					CellEntry ce = new CellEntry(c2, false);
					items1.add(ce);
					num2 = num2.add(ce.value);
					// A pending row that is itself a total with a vertical rule is resolved first.
					// Its rows are then removed from this state's sumRows so they are not searched
					// again.
					TagRow childRow = rowAt(c2.row);
					if(!childRow.hasVerticalRef()){
						continue;
					}
					RuleState vState = this.ruleStates.get(childRow);
					if(vState != null && !vState.tuned){
						this.resolveSigns(vState);
						state.removeRows(vState);
					}
				}
			}
			// In the strict search, rows declared positive are pending and rows declared negative
			// are sum rows, so the sizes differ when some row was declared negative. pendingRows
			// and rowSigns must not be null here; the callers create both.
			if(state.pendingRows.size() != state.rowSigns.size()){
				List<CellEntry> itemsX = new ArrayList<>();
				for(Map.Entry<Integer, Boolean> entry : state.rowSigns.entrySet()){
					if(entry.getValue()){
						continue;//only false
					}
					int r = entry.getKey();
					CellBinding c2 = this.getCell(entry.getKey(), j);
					if(!state.hasRowSign(r)
							&& c2.getMappedInfo() instanceof MapItemType && !StringUtils.isEmpty(((MapItemType)c2.getMappedInfo()).getCellAddress())){
						continue;
					}
					if(c2 != null && c2.getDecimalValue().compareTo(BigDecimal.ZERO) != 0){
					}else continue;
					CellEntry ce = new CellEntry(c2, true);
					itemsX.add(ce);
					num3 = num3.add(ce.value);
				}
				// Example: pending rows total 150 and negative rows total 50. A total of 100
				// matches by subtracting, so those rows keep their minus sign (direction false). A
				// total of 200 matches by adding, so they are linked for a sign swap (direction
				// true).
				if(isWithinTolerance(num2.subtract(num3).subtract(cell.getDecimalValue()).abs())){
					applyDirection(state, false, itemsX);
					continue PLS;
				}else if(isWithinTolerance(num2.add(num3).subtract(cell.getDecimalValue()).abs())){
					applyDirection(state, true, itemsX);
					continue PLS;
				}else
				if(searchNegativeCombination(state, rawValue.subtract(num2), itemsX)) continue PLS;
				// Last attempt for the negative rows: items whose mapping has the SignSwitch key
				// action count with flipped sign. A match leaves the column result at null, so
				// allSigned stays false.
				BigDecimal num5 = BigDecimal.ZERO;
				boolean done = false;
				for(CellEntry item : itemsX){
					MapItemType mi = (MapItemType)item.getSourceCell().getMappedInfo();
					if(mi.hasKeyAction(KeyActionType.SignSwitch)){
						num5 = num5.add(item.value.negate());
						done = true;
					}else{
						num5 = num5.add(item.value);
					}
				} 
				if(done){
					if(isWithinTolerance(num2.subtract(num5).subtract(cell.getDecimalValue()).abs())){
						state.putSign(cell.column, null);
						continue PLS;
					}else
					if(isWithinTolerance(num2.add(num5).subtract(cell.getDecimalValue()).abs())){
						state.putSign(cell.column, null);
						continue PLS;
					}
				}
			}
			// States without sum rows end their column here. Otherwise the sum rows are pruned by
			// label before the search.
			if(state.sumRows == null) continue;
			state.collectSumRows();
			if(!isWithinTolerance(rawValue.subtract(num2).abs())){
				BigDecimal num5 = BigDecimal.ZERO;
				List<CellEntry> itemsX = new ArrayList<>();
				for(Integer item : state.sumRows){
					CellBinding c2 = this.getCell(item.intValue(), j);
					if(c2 == null){
						continue;
					}
					if(!state.hasRowSign(item)&& (c2.getMappedInfo() instanceof MapItemType) && !StringUtils.isEmpty(((MapItemType)c2.getMappedInfo()).getCellAddress())){
						continue;
					}
					if(c2.getDecimalValue().compareTo(BigDecimal.ZERO)==0){
						continue;
					}
					CellEntry ce = new CellEntry(c2, true);
					itemsX.add(ce);
					num5 = num5.add(ce.value);
				}
				if(isWithinTolerance(num2.subtract(num5).subtract(rawValue).abs())){
					applyDirection(state, false, itemsX);
					continue PLS;
				}else
				if(isWithinTolerance(num2.add(num5).subtract(rawValue).abs())){
					applyDirection(state, true, itemsX);
					continue PLS;
				}
				BigDecimal x = rawValue.subtract(num2);
				if(searchNegativeCombination(state, x, itemsX)) continue PLS;
				// With more than three candidates the search is retried twice on smaller sets. The
				// first drops unsigned rows whose item has its own cell address. The second,
				// starting again from the full list, drops rows whose label starts with 其中.
				if(itemsX.size() > 3){
					//recheck
					List<CellEntry> items1B = new ArrayList<>(itemsX);
					boolean modified = false;
					for(int k=itemsX.size() - 1;k>-1;k--){
						CellEntry ce = itemsX.get(k);
						if(!state.hasRowSign(ce.getIndex())
								&& (ce.getSourceCell().getMappedInfo() instanceof MapItemType)
								&& !StringUtils.isEmpty(((MapItemType)ce.getSourceCell().getMappedInfo()).getCellAddress())){
							itemsX.remove(k);
							modified = true;
						}
					}
					if(modified && searchNegativeCombination(state, x, itemsX)) continue PLS;
					if(modified) itemsX = items1B;
					modified = false;
					for(int k=itemsX.size() - 1;k>-1;k--){
						CellEntry ce = itemsX.get(k);
						CellBinding cbk = rows[ce.getIndex()].getCell(0);
						if(cbk != null
								&& cbk.text != null
								&& cbk.text.startsWith("其中")){
							itemsX.remove(k);
							modified = true;
						}
					}
					if(modified && searchNegativeCombination(state, x, itemsX)) continue PLS;
				}
				// The failure is logged only when the process runs on Windows; elsewhere a column
				// with no matching combination passes with no message.
				if(SystemUtils.IS_OS_WINDOWS)
				logger.info("符号试算失败：" + state.matrixRow.toString() + "@" + this.wdLogicTable.getSourceTable().getTitle());
			}else{
				// The total equals the pending rows alone, so they are confirmed with positive
				// signs.
				applyDirection(state, true, items1);
			}
		}
		return;
	}
	/**
	 * Accepts only a non-null difference equal to zero or exactly equal to TOLERANCE. Callers pass
	 * absolute values, so negative differences do not arise.
	 */
	private boolean isWithinTolerance(BigDecimal tally){
		if(tally != null 
				&& (tally.compareTo(BigDecimal.ZERO) == 0 || tally.compareTo(TOLERANCE) == 0)){
			return true;
		}
		return false;
		
	}
	/**
	 * Counts down through include/exclude patterns with 1 and 0 as digits, carrying into arr[0],
	 * which ends the search once it leaves 1. Example with two items: [1,1,1] → [1,1,0] → [1,0,1]
	 * → [1,0,0] → [0,1,1].
	 */
	private void incrementBinary(int[] arr) {
		for(int i=arr.length - 1;i>=0;i--){
			int c = arr[i] == 1 ? 0: 1;
			arr[i] = c;
			if(c != 1){
				return;
			}
		}
	}
	/**
	 * Same counter with -1 and 0 as digits. Example with two items: [1,-1,-1] → [1,-1,0] →
	 * [1,0,-1] → [1,0,0] → [-1,-1,-1], where arr[0] leaving 1 stops the search.
	 */
	private void incrementNegative(int[] arr) {
		for(int i=arr.length - 1;i>=0;i--){
			int c = arr[i] == -1 ? 0: -1;
			arr[i] = c;
			if(c != -1){
				return;
			}
		}
	}
	/**
	 * Cycles each digit 1 → -1 → 0 and carries on the way back to 1. Example with one item: [1,1]
	 * → [1,-1] → [1,0] → [-1,1].
	 */
	private void incrementTernary(int[] arr) {
		for(int i=arr.length - 1;i>=0;i--){
			int c = arr[i] == 1 ? -1: arr[i] == -1 ? 0:1;
			arr[i] = c;
			if(c != 1){
				return;
			}
		}
	}
	/**
	 * Tries include/exclude patterns, then add/subtract/exclude patterns, to reach x. On success
	 * the signs array holds the winning pattern, which becomes row hints.
	 */
	private boolean searchCombination(RuleState state, BigDecimal x, List<CellEntry> items) {
		int count = items.size();
		int[] signs = new int[count + 1];
		for(int i=0;i<signs.length;i++){
			signs[i] = 1;
		}
		if(searchBinaryOrTernary(items, signs, count, x)){
			applyRowHints(state, items, count, signs);
			return true;
		}else return false;
	}
	/**
	 * Tries subtract/exclude patterns, then add/subtract/exclude patterns, to reach x. On success
	 * the winning pattern becomes sign links and level signs.
	 */
	private boolean searchNegativeCombination(RuleState state, BigDecimal x, List<CellEntry> items) {
		int count = items.size();
		int[] signs = new int[count + 1];
		signs[0] = 1;
		if(searchNegativeOrTernary(items, signs, count, x)){
			applyLinkedRows(state, items, count, signs);
			applyCombination(state, items, signs);
			return true;
		}else return false;
	}
	/**
	 * Applies the hints as if every item were added.
	 */
	private boolean applyAllPositive(RuleState state, List<CellEntry> items){
		int count = items.size();
		int[] signs = new int[count + 1];
		for(int i=0;i<signs.length;i++){
			signs[i] = 1;
		}
		applyRowHints(state, items, count, signs);
		return true;
	}
	/**
	 * With direction true, each item keeps its declared sign (-1 for rows declared negative) and
	 * signs[0] stays 0, which no reader uses. Sign links are made only then, and only when the
	 * section lacks the SignRefStatement key action. With direction false every item counts as
	 * added.
	 */
	private boolean applySumCheck(RuleState state, List<CellEntry> items, boolean direction) {
		int count = items.size();
		int[] signs = new int[count + 1];
		if(direction){
			for(int i=0;i<items.size();i++){
				CellEntry entry = items.get(i);
				Boolean s2 = state.getRowSign(entry.getIndex());
				if(s2 != null && !s2){
					signs[i + 1] = -1;
				}else{
					signs[i + 1] = 1;
				}
			}
		}else{
			for(int i=0;i<signs.length;i++){
				signs[i] = 1;
			}
		}
		if(direction
				&& !logicTable.getSection().hasKeyAction(KeyActionType.SignRefStatement)){
			applyLinkedRows(state, items, count, signs);
		}
		applyRowHints(state, items, count, signs);
		if(!items.isEmpty())
		state.putSign(items.get(0).getSourceCell().column, true);
		return true;
	}
	/**
	 * Gives every item the same sign and records links and level signs. When the items were added
	 * and no row was declared negative, each negated-label item in the total row makes the
	 * non-negated items in that column Negated, both in the signed rows and in the given item
	 * rows.
	 */
	private boolean applyDirection(RuleState state, boolean direction, List<CellEntry> items) {
		int count = items.size();
		int[] signs = new int[count + 1];
		for(int i=0;i<signs.length;i++){
			signs[i] = direction ? 1 : -1;
		}
		applyLinkedRows(state, items, count, signs);
		applyCombination(state, items, signs);
		if(state.negated || !direction){
			return true;
		}
		for(CellBinding cell : state.matrixRow.cells){
			if(cell == null || !(cell.getMappedInfo() instanceof MapItemType)){
				continue;
			}
			MapItemType item = (MapItemType)cell.getMappedInfo();
			if(!item.isNegatedLabel()){
				continue;
			}
			int j2= cell.column;
			for(Integer k : state.rowSigns.keySet()){
				CellBinding cell2 = this.getCell(k, j2);
				if(cell2 == null || !(cell2.getMappedInfo() instanceof MapItemType)){
					continue;
				}
				MapItemType rowItem = (MapItemType)cell2.getMappedInfo();
				if(rowItem.isNegatedLabel()){
					continue;
				}else{
					rowItem.setBaseScale(MapItemType.Negated);
				}
			}
			for(CellEntry entry : items){
				CellBinding cell2 = this.getCell(entry.getIndex(), j2);
				if(cell2 == null || !(cell2.getMappedInfo() instanceof MapItemType)){
					continue;
				}
				MapItemType rowItem = (MapItemType)cell2.getMappedInfo();
				if(rowItem.isNegatedLabel()){
					continue;
				}else{
					rowItem.setBaseScale(MapItemType.Negated);
				}
			}
		}
		return true;
	}
	/**
	 * Marks the items' column as matched and records each included row's sign in levelSigns;
	 * excluded rows (0) get no entry.
	 */
	private void applyCombination(RuleState state, List<CellEntry> items, int[] signs) {
		if(!items.isEmpty())
		state.putSign(items.get(0).getSourceCell().column, true);
		for(int i=1;i<signs.length;i++){
			if(signs[i] == 1){
				state.putLevelSign(items.get(i-1).getIndex(), true);
			}else if(signs[i] == -1){
				state.putLevelSign(items.get(i-1).getIndex(), false);
			}
		}
	}
	/**
	 * Both searches share the same array, and searchWithMode resets it at the start of each mode.
	 */
	private boolean searchBinaryOrTernary(List<CellEntry> items, int[] arr,
			int count, BigDecimal x) {
		if(this.searchWithMode(items, arr, count, PlusMode.Binary, x)) {//Binary first
			return true;
		}
		if(this.searchWithMode(items, arr, count, PlusMode.Ternary, x)) {
			return true;
		}
		return false;
	}
	private boolean searchNegativeOrTernary(List<CellEntry> items, int[] arr,
			int count, BigDecimal x) {
		if(this.searchWithMode(items, arr, count, PlusMode.Negative, x)) {
			return true;
		}
		if(this.searchWithMode(items, arr, count, PlusMode.Ternary, x)) {
			return true;
		}
		return false;
	}
	/**
	 * Slot 0 is a sentinel and slots 1..count map to items 0..count-1. Each pattern's signed total
	 * is compared with x under the same rule as isWithinTolerance. An empty item list fails
	 * without any search. On success the array keeps the matching pattern for the caller.
	 */
	private boolean searchWithMode(List<CellEntry> items,
			int[] arr, int count, PlusMode mode, BigDecimal x) {
		if(mode == PlusMode.Negative){
			arr[0]= 1;
			for(int i=1;i<arr.length;i++){
				arr[i] = -1;
			}
		}else{
			for(int i=0;i<arr.length;i++){
				arr[i] = 1;
			}
		}
		if(items.size() == 0){
			return false;
		}
		long ct = 0;
		while(arr[0] == 1){
			BigDecimal num2 = Decimal.ZERO;
			for(int i=1;i<=count;i++){
				if(arr[i] == 1){
					num2 = num2.add(items.get(i - 1).value);
				}else if(arr[i] == -1){
					num2 = num2.subtract(items.get(i - 1).value);
				}
			}
			BigDecimal x2 = num2.subtract(x).abs();
			if(x2.compareTo(BigDecimal.ZERO) == 0 
					||
			   x2.compareTo(TOLERANCE) == 0){
				return true;
			}
			switch(mode){
			case Binary:
				this.incrementBinary(arr);
				break;
			case Negative:
				this.incrementNegative(arr);
				break;
			default:
				this.incrementTernary(arr);
				break;
			}
			// At most 245 patterns are evaluated per mode. Eight items in Binary mode give 256
			// patterns, so the last ones are not tried.
			long i = ct++;
			if(i > 243){
				return false;
			}
		}
		return false;
	}
	/**
	 * Links a row to swap its sign when the sign found differs from its declared sign. Unsigned
	 * rows count as positive. Example: a row declared negative that the pattern adds (1) is linked
	 * with true; one it subtracts (-1) is linked with false. Excluded items are not linked.
	 */
	private void applyLinkedRows(RuleState state,
			List<CellEntry> items, int count, int[] arr) {
		TagRow linkedRow = state.matrixRow;
		for(int i=1;i<=count;i++){
			int sign2 = arr[i];
			if(sign2 == 0) continue;
			CellEntry entry = items.get(i - 1);
			int j = entry.getIndex();
			if(state.hasRowSign(j)){
				if(!state.getRowSign(j)){
					this.rowAt(j).linkSwapSign(linkedRow, sign2 == 1);
				}else{
					this.rowAt(j).linkSwapSign(linkedRow, sign2 == -1);
				}
			}else{
				this.rowAt(j).linkSwapSign(linkedRow, sign2 == -1);
			}
		}
	}
	/**
	 * Returns null for indexes outside the row array.
	 */
	TagRow rowAt(final int rawRow) {
		return rawRow > -1 && rawRow < rows.length ? rows[rawRow] : null;
	}
	/**
	 * Turns a sign pattern into row hints. Excluded signed rows become Common, or ExcludeAnchor
	 * for their row or first-cell mapping. Included unsigned rows are anchored to a matching
	 * placeholder, a matched total row or the rule's single map info. Included signed rows with a
	 * nonzero value become OK. Any hint added sets anchored.
	 */
	private void applyRowHints(RuleState state,
			List<CellEntry> items, int count, int[] arr) {
		if(!items.isEmpty())
		state.putSign(items.get(0).getSourceCell().column, true);
		RowMatch rowMatch = new RowMatch(state);
		for(int i=1;i<=count;i++){
			if(arr[i] == 0){
				CellEntry entry = items.get(i - 1);
				int j = entry.getIndex();
				if(state.hasRowSign(j)){
					TagRow tagRow = this.rowAt(j);
					tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.Common, null);
					state.anchored = true;
					WdLogicRow logicRow = this.wdLogicTable.getRow(j);
					IContentControl activeRowControl = logicRow.getActiveRowControl();
					if(activeRowControl != null){
						IMapInfo rowInfo = mapping.getMapping(activeRowControl.getTag());
						if(rowInfo instanceof ITuple && rowInfo instanceof MapInfo){
							tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.ExcludeAnchor, (MapInfo)rowInfo);
						}
					}
					WdLogicCell firstCell = logicRow.get(0);
					if(firstCell.IsPrimaryCell(j, 0) && firstCell.getTargetControl() != null){
						IMapInfo cellInfo = mapping.getMapping(firstCell.getTargetControl().getTag());
						if(cellInfo instanceof MapInfo){
							tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.ExcludeAnchor, (MapInfo)cellInfo);
						}
					}
				}
			}else{
				CellEntry entry = items.get(i - 1);
				int j = entry.getIndex();
				if(!state.hasRowSign(j)){
					TagRow tagRow = this.rowAt(j);
					List<MapInfo> mapInfos = state.getMapInfos();
					MapPlaceholder placeholder = state.findPlaceholder(tagRow.getCell(0));
					if(placeholder != null){
						tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.SpecifiedAnchor, placeholder);
						state.anchored = true;
						continue;
					}
					rowMatch.reset();
					if(state.matchRow(tagRow, arr[i], rowMatch)){
						// A row that is subtracted while its match lies above gets a level-2
						// anchor from findRowInfo when one exists; this takes precedence over the
						// other hints.
						if(arr[i] == -1
								&&
								rowMatch.direction == 1){
							MapInfo info = state.findRowInfo(-1);
							if(info != null){
								tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.SpecifiedLevel2Anchor, info);
								state.anchored = true;
								state.level2Anchored = true;
								continue;
							}
						}
						if(mapInfos.size() == 1
								&& rowMatch.info != null
								&& !this.getMappedInfos().contains(rowMatch.info)){
							tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.SpecifiedAnchor, mapInfos.get(0));
							state.anchored = true;
						}else
						if(!tagRow.containsRowHint(RowTypeHint.SpecifiedLevel2Anchor)){
							tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.OK, null);
							state.anchored = true;
						}
					}else{
						// An unmatched row whose rule names no map infos is marked Common only
						// when the row's owner is not a tuple. With exactly one map info it is
						// also given that info as its anchor.
						if(mapInfos.isEmpty()){
							if(!(tagRow.getOwnerInfo() instanceof ITuple)){
								tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.Common, null);
								state.anchored = true;
							}
						}else{
							tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.Common, null);
							state.anchored = true;
							if(mapInfos.size() == 1){
								tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.SpecifiedAnchor, mapInfos.get(0));
							}
						}
					}
				}else{
					if(entry.value.compareTo(BigDecimal.ZERO) != 0){
						TagRow tagRow = this.rowAt(j);
						tagRow.addRowHint(entry.getSourceCell().column, RowTypeHint.OK, null);
						state.anchored = true;
					}
				}
			}
		}
		// With exactly one map info and some sum rows, the rows owned by that info are reported as
		// confirmed dynamic rows, in the HashSet's iteration order, not sorted.
		if(state.getMapInfos().size() != 1 || state.sumRows == null){
			return;
		}
		MapInfo info = state.getMapInfos().get(0);
		Set<Integer> rowSet = new HashSet<>();
		for(CellEntry entry : items){
			TagRow tr  = rows[entry.getIndex()];
			if(tr.getOwnerInfo() == info){
				rowSet.add(entry.getIndex());
			}
		}
		int[] rx = new int[rowSet.size()];
		int n = -1;
		for(Integer i : rowSet){
			n++;
			rx[n] = i;
		}
		this.wdLogicTable.getSourceTable().addConfirmDynamicRows(info, rx);
	}
	/**
	 * An item offered to a sum search. value starts as the cell's decimal value, and some callers
	 * overwrite it with a value of the type being checked.
	 */
	private class CellEntry{
		final boolean fromSum;
		CellEntry(CellBinding pureCell, boolean fromSum){
			this.fromSum = fromSum;
			this.cell = pureCell;
			this.value = pureCell.getDecimalValue();
		}
		private final CellBinding cell;
		BigDecimal value;
		int getIndex(){
			return getSourceCell().row;
		}
		CellBinding getSourceCell(){
			return cell;
		}
		@Override
		public String toString(){
			CellBinding cell2 = this.getSourceCell();
			CellBinding cell3 = rows[cell2.row].getCell(0);
			return "[" + cell2.row + "] " + cell3.text + " " + cell2.text;
		}
	}
	/**
	 * A row counts as anchored when its first-column binding exists and has no mappings or has a
	 * serial concept. Failing that, its source Word row must carry a row control. A null
	 * first-column binding falls through to the row control check.
	 */
	private boolean matchesAnchor(TagRow matrixRow, CellBinding clsCell2) {
		if(clsCell2 != null
				&& (clsCell2.mappings == null
				|| clsCell2.hasSerialConcept())){
			return true;
		}
		WdRow wdRow = this.getSourceRow(matrixRow.getFirstIndex());
		if((wdRow != null ? wdRow.getRowControl() : null) != null){
			return true;
		}
		return false;
	}
	private boolean hasRowAnchor(TagRow matrixRow) {
		CellBinding clsCell2 = matrixRow.getCell(0);
		return this.matchesAnchor(matrixRow, clsCell2);
	}
	private WdRow getSourceRow(int rowIndex) {
		return this.wdLogicTable.getSourceTable().getRow(rowIndex);
	}
	private Set<IMapInfo> mappedInfos;
	/**
	 * Collects, once, every mapping bound to column 0 across all rows; a binding may hold a single
	 * info or an array. The set is never rebuilt, so mappings cleared later by applyRowHint still
	 * appear in it.
	 */
	Set<IMapInfo> getMappedInfos(){
		if(this.mappedInfos == null){
			mappedInfos  = new HashSet<>();
			for(int i=0, icount = rows.length; i< icount; i++){
				CellBinding cl = this.getCell(i, 0);
				if(cl == null) continue;
				if(cl.mappings == null) continue;
				if(cl.mappings instanceof IMapInfo){
					this.mappedInfos.add((IMapInfo)cl.mappings);
				}else
				if(cl.mappings instanceof IMapInfo[]){
					for(IMapInfo m : (IMapInfo[])cl.mappings){
						this.mappedInfos.add(m);
					}
				}
			}
		}
		return this.mappedInfos;
	}
	/**
	 * Chooses the matrix path when the region is a matrix or the section itself is one. Otherwise
	 * it works like resolveVerticalRules with strict row searches and resolveSigns. Any Throwable
	 * is logged, not rethrown, so a failure leaves only partial changes.
	 */
	public void tuneWithRegion(MapLogicTable logicTable2,
			WdLogicTable logicTable3, IExtendRegion region) {
		try{
			if(region != null && region.isMatrix() || logicTable2.getSection().isMatrix()){
				tuneMatrix(logicTable2, logicTable3, region);
				return;
			}
		
			this.logicTable = logicTable2;
			this.wdLogicTable = logicTable3;
			this.mapping = logicTable2.getSection().getOwnerDocument();
			for(int i=1, count=this.rows.length; i< count; i++){
				TagRow row = this.rows[i];
				if(row == null){
					continue;
				}
				// Unlike resolveVerticalRules, column 0 is included and any complex rule counts,
				// not only vertical ones. A row stops being scanned after the first cell that
				// produced a state.
				PASS:
				for(int j=row.cells.length - 1;j>-1;j--){
					CellBinding rawCell = row.cells[j];
					if(rawCell == null
							|| !(rawCell.getMappedInfo() instanceof MapItemType)){
						continue;
					}
					MapItemType item = (MapItemType)rawCell.getMappedInfo();
					if(item.getComplexRules().length == 0){ 
						continue;
					}
					boolean m = false;
					for(ComplexRule rule : item.getComplexRules()){
						String expr = rule.getExpression();
						if(expr == null){
							continue;
						}
						boolean flagUp = this.hasDetailAbove(rawCell, item, expr);
						boolean flagDown = this.hasDetailBelow(rawCell, item, expr);
						if(!flagUp && !flagDown){
							flagUp = logicTable.isDetailRowAtAbove(item, expr);
							flagDown = logicTable.isDetailRowAtBelow(item, expr);
						}
						if(!flagUp && !flagDown){
							continue;
						}
						if(flagUp == flagDown) continue;
						row.updateFlags(flagUp, flagDown);
						m = true;
						this.createRuleState(row, rule);
						this.putCellRule(rawCell, rule);
					}
					if(m){
						break PASS;
					}
				}
			}
			if(this.ruleStates == null || this.ruleStates.isEmpty()){
			}else{
				for(Map.Entry<TagRow, RuleState> entry : ruleStates.entrySet()){
					RuleState state = entry.getValue();
					state.matrixRow = entry.getKey();
					// resolveSigns reads pendingRows.size() and iterates rowSigns without null
					// checks, so both are created here.
					if(state.pendingRows == null) state.pendingRows = new ArrayList<>();
					if(state.rowSigns == null) state.rowSigns = new HashMap<>();
					applyRowRulesFiltered(entry.getKey(), state);
				}
				List<RuleState> rules =  new ArrayList<>(ruleStates.values());
				// Each swap moves state s2 ahead of s1 when s1's row takes part in s2's rule.
				if(ruleStates.size() > 1){
					for(int m=0;m<rules.size();m++){
						for(int n=m+1;n<rules.size();n++){
							RuleState s1 = rules.get(m);
							RuleState s2 = rules.get(n);
							if(s1.hasRuleMatch(s2)){
								rules.set(m, s2);
								rules.set(n, s1);
							}
						}
					}
				}
				for(int m=0;m<rules.size();m++){
					RuleState s1 = rules.get(m);
					if(!s1.tuned){
						resolveSigns(s1);
					}
				}
				// A row whose state found a match in every tried column ignores the vertical rule
				// from then on, and its found row signs become the row weight.
				for(int m=0;m<rules.size();m++){
					RuleState s1 = rules.get(m);
					if(s1.tuned && s1.allSigned()){
						WdRow wdRow = this.wdLogicTable.getSourceTable().getRow(s1.getRowIndex());
						wdRow.setIgnoreVerticalRule(true);
						wdRow.setRowWeight(s1.levelSigns);
					}
				}
				for(TagRow row : this.rows){
					RowTypeHintCollection.SignHintEntry hint = row == null ? null : row.getHintResultFor(this);
					if(hint != null){
						this.applySwapSign(row, hint);
					}
				}
			}
		}catch(Throwable e){
			logger.error("sign tuning", e);
		}
	}
	/**
	 * Builds states only for items of the concept clcid-pte:KuCunGu that have complex rules and
	 * lie inside the region. Each state is limited to the column where the item's cell sits, and
	 * the outcome is written as negated labels rather than sign swaps.
	 */
	private void tuneMatrix(MapLogicTable logicTable2, WdLogicTable logicTable3, IExtendRegion region) {
		try{
			this.logicTable = logicTable2;
			this.wdLogicTable = logicTable3;
			this.mapping = logicTable2.getSection().getOwnerDocument();
			for(MapItemType item : mapping.getConceptItems("clcid-pte:KuCunGu")){
				if(item.getComplexRules().length == 0){
					continue;
				}
				if(!item.isDescedantsOf(region)){
					continue;
				}
				// Rows are searched from the last one up to index 3; rows 0 to 2 are not
				// considered.
				for(int i=this.rows.length - 1;i>2;i--){
					TagRow row = rowAt(i);
					CellBinding cell2 = row.findCell(item);
					if(cell2 == null){
						continue;
					}
					for(ComplexRule rule : item.getComplexRules()){
						if(!rule.isVerticalRef(item)){
							continue;
						}
						// Unlike the other entry points, flags are updated even when both
						// directions or neither were found, and a later rule for the same row
						// replaces the earlier state.
						RuleState state = this.createRuleState(row, rule);
						if(state == null) continue;
						state.targetColumn = cell2.column;
						String expr = rule.getExpression();
						boolean flagUp = this.hasDetailAbove(cell2, item, expr);
						boolean flagDown = this.hasDetailBelow(cell2, item, expr);
						if(!flagUp && !flagDown){
							flagUp = logicTable2.isDetailRowAtAbove(item, expr);
							flagDown = logicTable2.isDetailRowAtBelow(item, expr);
						}
						row.updateFlags(flagUp, flagDown);
					}
				}
			}
			
			if(this.ruleStates == null || this.ruleStates.isEmpty()){
			}else{
				for(Map.Entry<TagRow, RuleState> entry : ruleStates.entrySet()){
					RuleState state = entry.getValue();
					state.matrixRow = entry.getKey();
					if(state.pendingRows == null) state.pendingRows = new ArrayList<>();
					if(state.rowSigns == null) state.rowSigns = new HashMap<>();
					applyRowRulesFiltered(entry.getKey(), state);
				}
				List<RuleState> rules =  new ArrayList<>(ruleStates.values());
				if(ruleStates.size() > 1){
					for(int m=0;m<rules.size();m++){
						for(int n=m+1;n<rules.size();n++){
							RuleState s1 = rules.get(m);
							RuleState s2 = rules.get(n);
							if(s1.hasRuleMatch(s2)){
								rules.set(m, s2);
								rules.set(n, s1);
							}
						}
					}
				}
				boolean anchored = false;
				for(int m=0;m<rules.size();m++){
					RuleState s1 = rules.get(m);
					if(!s1.tuned){
						resolveSigns(s1);
						anchored = anchored || s1.anchored;
					}
				}
				// Each fully matched state applies every row's sign hint to its target column as a
				// negated label, so with several such states the hints are applied once per state.
				for(int m=0;m<rules.size();m++){
					RuleState s1 = rules.get(m);
					if(s1.tuned && s1.allSigned() && s1.targetColumn != -1){
						for(TagRow row : this.rows){
							RowTypeHintCollection.SignHintEntry hint = row.getHintResultFor(this);
							if(hint != null){
								this.applyNegatedLabel(row, hint, s1.targetColumn);
							}
						}
					}
				}
			}
		}catch(Throwable e){
			logger.error("sign tuning", e);
		}
	}
	
	/**
	 * False when the table has no source table, requires a negated check or is not negated.
	 * Otherwise true when any cell in the row maps to a negated-label item.
	 */
	public boolean isNegatedRow(TagRow matrixRow){
		WdTable wdTable = this.wdLogicTable.getSourceTable();
		if(wdTable == null) return false;
		if(wdTable.checkNegatedRequired()
				|| !wdTable.isNegated()){
			return false;
		}
		for(CellBinding cell : matrixRow.cells){
			if(cell != null 
					&& (cell.getMappedInfo() instanceof MapItemType)
					&& ((MapItemType)cell.getMappedInfo()).isNegatedLabel()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Applies a row hint to the first Word cell of the row's first source row. Common strips the
	 * row's controls and confirms the cell. OK only confirms it. The anchor hints rewrap the row
	 * or cell with the hinted concept. A cell already confirmed or already mapped to the concept
	 * is left alone.
	 */
	private void applyRowHint(TagRow matrixRow, RowTypeHintCollection.RowHintEntry hint){
		WdTable wdTable = wdLogicTable.getSourceTable();
		WdRow wdRow = wdTable.getRow(matrixRow.getFirstIndex());
		WdCell wdCell = wdRow.getCell(0);
		CellBinding matrixCell = matrixRow.getCell(0);
		switch(hint.getHintType()){
			// Excluding the table's only row tuple is ignored; any other ExcludeAnchor falls
			// through to the Common case.
			case ExcludeAnchor:
			{
				MapInfo info = hint.getConcept();
				if(info != null){
					List<ITuple> rowTuples = this.logicTable.getRowTuples();
					if(rowTuples.size() == 1 
							&& info == rowTuples.get(0)){
						break;
					}
				}
			}
			case Common:
			{
				// A cell that continues a vertical merge is left untouched.
				if(wdCell.getVerticalMergeType() == VerticalMergeType.Merge){
					break;
				}
				if(SystemUtils.IS_OS_WINDOWS)
				logger.info("勾稽修正（普通行）：[" + matrixRow.getFirstIndex() + "] " + wdCell.getInnerText() + " @" + wdTable.getTitle());
				wdRow.keepColumnControls(mapping, logicTable.getSection(), KeepColumnControlType.RemoveRowControl);
				wdCell.setCellControl(null);
				wdCell.reset();
				wdCell.setConfirmed(true);
				if(matrixCell != null) matrixCell.clearMappings();
			}break;
			case OK:{
				wdCell.setConfirmed(true);
			}break;
			case SpecifiedAnchor:
			case SpecifiedLevel2Anchor:
			{
				MapInfo info = hint.getConcept();
				if(info != null){
					if(matrixCell != null
							&& matrixCell.containsMapping(info)){
						break;
					}
				}
				if(wdCell.isConfirmed()){
					break;
				}
				wdCell.setCellControl(null);
				wdCell.reset();
				wdCell.setConfirmed(true);
				if(matrixCell != null) matrixCell.clearMappings();
				wdRow.keepColumnControls(mapping, logicTable.getSection(), KeepColumnControlType.RemoveRowControl);
				if(hint.getConcept() instanceof ITuple){
					wdRow.wrapControl(hint.getConcept());
				}else
				if(hint.getConcept() instanceof MapPlaceholder
							|| hint.getConcept() instanceof MapItemType){
					wdCell.wrapControl(hint.getConcept());
				}
			}break;
			default:break;
		}
	}
	/**
	 * When the hint resolves to true, monetary or unit-bearing items that are neither percentages
	 * nor negated labels get the Negated base scale. When it resolves to false the items are left
	 * as they are. Either way the row's swap sign is set to the flag; an undecided hint (null)
	 * changes nothing.
	 */
	private void applySwapSign(TagRow matrixRow, RowTypeHintCollection.SignHintEntry hint){
		WdTable wdTable = this.wdLogicTable.getSourceTable();
		WdRow wdRow = wdTable.getRow(matrixRow.getFirstIndex());
		Boolean flag = hint.matches(this);
		if(flag == null){
			return;
		}
		for(CellBinding matrixCell : matrixRow.cells){
			if(matrixCell == null
					|| !(matrixCell.getMappedInfo() instanceof MapItemType)){
				continue;
			}
			MapItemType m = (MapItemType)matrixCell.getMappedInfo();
			if(!(m.getXbrlConcept() != null && m.getXbrlConcept().isMonetaryItem()
					|| !StringUtils.isEmpty(m.getUnitRef()))){
				continue;
			}
			if(!flag){
			}else
			if(!m.isPercentItem()){
				if(!m.isNegatedLabel()){
					m.setBaseScale(flag ? MapItemType.Negated : BigDecimal.ONE);
				}
			}
		}
		wdRow.setSwapSign(flag);
	}
	/**
	 * Sets the negated label on the primary Word cell at the given column, but only when that cell
	 * maps to a monetary or unit-bearing item and the hint resolves to true or false.
	 */
	private void applyNegatedLabel(TagRow matrixRow, RowTypeHintCollection.SignHintEntry hint, int column) {
		Boolean flag = hint.matches(this); 
		if(flag == null){
			return;
		}
		CellBinding matrixCell = matrixRow.getCell(column);
		if(matrixCell != null
				&& (matrixCell.getMappedInfo() instanceof MapItemType)){
			MapItemType m = (MapItemType)matrixCell.getMappedInfo();
			if(!(m.getXbrlConcept() != null && m.getXbrlConcept().isMonetaryItem()
					|| !StringUtils.isEmpty(m.getUnitRef()))){
				return;
			}
		}else{
			return;
		}
		WdCell wdCell = wdLogicTable.getCell(matrixRow.getFirstIndex(), column).getPrimaryCell();
		wdCell.setNegatedLabel(flag);
	}
	/**
	 * Digit sets used by searchWithMode: Binary adds or excludes, Negative subtracts or excludes,
	 * Ternary adds, subtracts or excludes.
	 */
	enum PlusMode{
		Ternary,
		Binary,
		Negative
	}
	/**
	 * Selects which value getValueByType reads from a cell when totals are checked.
	 */
	enum ValueType{
		Disc,
		ExprValue,
		SumValue
	}
	/**
	 * A row flagged by isFlagFour searches for its details above, any other row below. When an
	 * item has several rules, only those whose detail-row info matches that side (-1 above, 1
	 * below) are tried. The first search that finds rows ends the method.
	 */
	private void applyRowRules(TagRow matrixRow, RuleState state) {
		boolean negatedLabel = matrixRow.isFlagFour();
		int ruleSign2 = negatedLabel ? -1 : 1;
		int rowIndex = matrixRow.getFirstIndex();
		state.lastRow = -1;
		state.firstRow = -1;
		int colIdx = -1;
		for(CellBinding cell : matrixRow.cells){
			colIdx++;
			if(cell == null
					|| !(cell.getMappedInfo() instanceof MapItemType)){
				continue;
			}
			MapItemType m = (MapItemType)cell.getMappedInfo();
			for(ComplexRule rule3 : m.getComplexRules()){
				if(m.getComplexRules().length > 1){
					if(ruleSign2 != rule3.getDetailRowInfo(m)){
						continue;
					}
				}
				String expr =rule3.getExpression();
				if(expr == null){
					continue;
				}
				if(negatedLabel){
					if(searchRulesAbove(rowIndex, colIdx, rule3, state)){
						return; //has processed
					}
				}else{//positive
					if(searchRulesBelow(rowIndex, colIdx, rule3, state)){
						return; //has processed
					}
				}
			}
		}
	}
	/**
	 * Same as applyRowRules but honours targetColumn and uses the strict searches, which split
	 * rows by declared sign instead of by anchor.
	 */
	private void applyRowRulesFiltered(TagRow matrixRow, RuleState state) {
		boolean negatedLabel = matrixRow.isFlagFour();
		int ruleSign2 = negatedLabel ? -1 : 1;
		int rowIndex = matrixRow.getFirstIndex();
		state.lastRow = -1;
		state.firstRow = -1;
		int colIdx = -1;
		for(CellBinding cell : matrixRow.cells){
			colIdx++;
			if(cell == null
					|| !(cell.getMappedInfo() instanceof MapItemType)){
				continue;
			}
			if(state.targetColumn == -1 || state.targetColumn == colIdx){
				
			}else{
				continue;
			}
			MapItemType m = (MapItemType)cell.getMappedInfo();
			for(ComplexRule rule3 : m.getComplexRules()){
				if(m.getComplexRules().length > 1){
					if(ruleSign2 != rule3.getDetailRowInfo(m)){
						continue;
					}
				}
				String expr =rule3.getExpression();
				if(expr == null){
					continue;
				}
				if(negatedLabel){
					if(searchRulesAboveStrict(rowIndex, colIdx, rule3, state)){
						return; //has processed
					}
				}else{//positive
					if(searchRulesBelowStrict(rowIndex, colIdx, rule3, state)){
						return; //has processed
					}
				}
			}
		}
	}
	/**
	 * Collects rows below with a nonzero sign for the expression at this column: anchored ones as
	 * sum rows, the rest as pending. Unsigned anchored rows inside the range become sum rows. The
	 * range then grows over following anchored rows, skipping rows with no first cell, until the
	 * first unanchored row. Returns true if any row was added.
	 */
	private boolean searchRulesBelow(int rowIndex, int colIndex, ComplexRule rule3, RuleState state) {
		String expr = rule3.getExpression();
		boolean autoSum = false;
		state.firstRow = rowIndex + 1;
		for(int i=rowIndex+1,count = rows.length;i<count;i++){
			TagRow row = rows[i];
			int sign = 0;
			if(row == null
					|| (sign = row.getSignAt(expr, colIndex)) == 0){ 
				continue;
			}
			state.lastRow = i;
			autoSum = true;
			state.putRowSign(i, sign == 1);
			if(hasRowAnchor(row)){
				state.addSumRow(i);
			}else{
				state.addPendingRow(i);
			}
		}
		if(state.lastRow != -1){
			for(int i=rowIndex+1;i<state.lastRow;i++){
				TagRow row = rows[i];
				if(row == null
					|| state.isSumRow(i)
					|| !hasRowAnchor(row)){
					continue;
				}
				state.addSumRow(i);
			}
		}
		int i = state.lastRow != -1 ? state.lastRow + 1 : rowIndex + 1;
		for(int count = rows.length;i<count;i++){
			TagRow row = rows[i];
			if(row == null){
				continue;
			}
			CellBinding clsCell2 = row.getCell(0);
			if(clsCell2 == null){
				continue;
			}
			if(!matchesAnchor(row, clsCell2)){
				break;
			}
			state.lastRow = i;
			state.addSumRow(i);
			autoSum = true;
		}
		return autoSum;
	}
	/**
	 * Positive rows become pending and negative rows sum rows. Every non-null row in between is
	 * added as a sum row whatever its anchor. The extension past the range stops at a row flagged
	 * by isFlagTwo or holding a vertical rule.
	 */
	private boolean searchRulesBelowStrict(int rowIndex, int colIndex,
			ComplexRule rule3, RuleState state) {
		String expr = rule3.getExpression();
		boolean autoSum = false;
		state.firstRow = rowIndex + 1;
		for(int i=rowIndex+1,count = rows.length;i<count;i++){
			TagRow row = rows[i];
			int sign = 0;
			if(row == null
					|| (sign = row.getSignAt(expr, colIndex)) == 0){ 
				continue;
			}
			state.lastRow = i;
			autoSum = true;
			boolean sign2 = sign == 1;
			state.putRowSign(i, sign2);
			if(sign2){
				state.addPendingRow(i);
			}else{
				state.addSumRow(i);
			}
		}
		if(state.lastRow != -1){
			for(int i=rowIndex+1;i<state.lastRow;i++){
				TagRow row = rows[i];
				if(row == null
					|| state.isSumRow(i)
					){
					continue;
				}
				state.addSumRow(i);
			}
		}
		int i = state.lastRow != -1 ? state.lastRow + 1 : rowIndex + 1;
		for(int count = rows.length;i<count;i++){
			TagRow row = rows[i];
			if(row == null){
				continue;
			}
			CellBinding clsCell2 = row.getCell(0);
			if(clsCell2 == null){
				continue;//has no anchor
			}
			if(row.isFlagTwo() || row.hasVerticalRef()){
				break;
			}
			state.lastRow = i;
			autoSum = true;
			state.addSumRow(i);
		}
		return autoSum;
	}
	/**
	 * Mirror of searchRulesBelow going upward. firstRow ends at the topmost signed row and lastRow
	 * is the row just above the total, which is -1 for row 0. The extension then walks up from
	 * firstRow itself, over contiguous anchored rows.
	 */
	private boolean searchRulesAbove(int rowIndex, int colIndex, ComplexRule rule3, RuleState state) {
		String expr = rule3.getExpression();
		state.lastRow = rowIndex - 1;
		boolean autoSum = false;
		for(int i=rowIndex-1;i>-1;i--){
			TagRow row = rows[i];
			int sign = 0;
			if(row == null
					|| (sign = row.getSignAt(expr, colIndex)) == 0){
				continue;
			}
			state.firstRow = i;
			autoSum = true;
			state.putRowSign(i, sign == 1);
			if(hasRowAnchor(row)){
				state.addSumRow(i);
			}else{
				state.addPendingRow(i);
			}
		}
		if(state.firstRow != -1){
			for(int i=rowIndex-1;i>state.firstRow;i--){
				TagRow row = rows[i];
				if(row == null
					|| state.isSumRow(i)
					|| !hasRowAnchor(row)){
					continue;
				}
				state.addSumRow(i);
			}
		}
		int i = state.firstRow != -1 ? state.firstRow : rowIndex - 1;
		for(;i>-1;i--){
			TagRow row = rows[i];
			if(row == null){
				continue;
			}
			CellBinding clsCell2 = row.getCell(0);
			if(clsCell2 == null){
				continue;
			}
			if(!matchesAnchor(row, clsCell2)){
				break;
			}
			state.firstRow = i;
			autoSum = true;
			state.addSumRow(i);
		}
		return autoSum;
	}
	/**
	 * Mirror of searchRulesBelowStrict going upward. The extension starts above firstRow and skips
	 * rows already collected.
	 */
	private boolean searchRulesAboveStrict(int rowIndex, int colIndex,
			ComplexRule rule3, RuleState state) {
		String expr = rule3.getExpression();
		state.lastRow = rowIndex - 1;
		boolean autoSum = false;
		for(int i=rowIndex-1;i>-1;i--){
			TagRow row = rows[i];
			int sign = 0;
			if(row == null 
					|| (sign = row.getSignAt(expr, colIndex)) == 0){
				continue;
			}
			state.firstRow = i;
			autoSum = true;
			boolean sign2 = sign == 1;
			state.putRowSign(i, sign2);
			if(sign2){
				state.addPendingRow(i);
			}else{
				state.addSumRow(i);
			}
		}
		if(state.firstRow != -1){
			for(int i=rowIndex-1;i>state.firstRow;i--){
				TagRow row = rows[i];
				if(row == null
					|| state.isSumRow(i)){
					continue;
				}
				state.addSumRow(i);
			}
		}
		int i = state.firstRow != -1 ? state.firstRow - 1 : rowIndex - 1;
		for(;i>-1;i--){
			TagRow row = rows[i];
			if(row == null || state.isSumRow(i)){
				continue;
			}
			CellBinding clsCell2 = row.getCell(0);
			if(clsCell2 == null
					){
				continue;
			}
			if(row.isFlagTwo() || row.hasVerticalRef()){
				break;
			}
			state.firstRow = i;
			autoSum = true;
			state.addSumRow(i);
		}
		return autoSum;
	}
	/**
	 * Output holder for findMatchingRow: the matched total row, its anchor info, and the direction
	 * (1, -1 or 0 when undetermined). applyRowHints resets it before each row.
	 */
	private class RowMatch{
		final RuleState state;
		RowMatch(RuleState state){
			this.state = state;
		}
		int direction;
		MapLogicRow row;
		MapInfo info;
		void reset(){
			this.row = null;
			this.direction = 0;
			this.info = null;
		}
	}
}
