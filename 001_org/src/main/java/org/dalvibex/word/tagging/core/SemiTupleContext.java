/*
 * Works out, for one tuple's template row in a mapped logic table, which neighbouring row is its
 * total (sum) row and what list format its detail rows share. Then, against a real Word table, it
 * checks that the totals add up before those detail rows are confirmed as dynamic. The constructor
 * copies the header and title-anchor sets and runs parseRows. parseRows scans upward and then
 * downward for rows whose complex-rule expressions reference the template row's tags as "$tag".
 * That scan sets totalRow, totalRowAbove, twinTupleType, parentRows, stopCells, placeholders and
 * detailRowListFormat. A later getDetailRowListFormat call reads that state, runs
 * reconcileDetailRows (which uses sumDetailCells for blank cells) and caches the outcome in
 * resolvedDetailRowListFormat. Equality and hashing follow the wrapped tuple only.
 */
package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;

import system.lang.Decimal;

/**
 * 세미 튜플의 템플릿 행 매핑 정보 객체
 */
public class SemiTupleContext {

  private static final Logger LOG = LoggerFactory.getLogger(SemiTupleContext.class);

  private final MapTuple tuple;
  private final MapLogicTable logicTable;
  /**
   * Copied from the constructor argument; findDeclaredMapping picks a row's declared mapping only
   * from this set.
   */
  private final Set<IMapInfo> headerCells;
  /**
   * Empty when the constructor gets null or an empty set, which makes matchTitleRowAnchors accept
   * any lookup.
   */
  private final Set<IMapInfo> titleRowAnchors;
  private final int templateRowIndex;
  /**
   * Link to a following context; containsNumericItem walks this chain when asked to.
   */
  private SemiTupleContext nextTuple;
  private TwinTupleType twinTupleType;
  /**
   * Set only by parseRows, and only when every placeholder found for the total row's formula
   * shares one non-empty list format.
   */
  private String detailRowListFormat;
  /**
   * Null until the first getDetailRowListFormat call with a non-null table; from then on it holds
   * either the confirmed format or "".
   */
  private String resolvedDetailRowListFormat;
  /**
   * Placeholders whose tags the total row's formula references; assigned in parseRows before their
   * formats are checked, so it can be non-empty even when detailRowListFormat stays unset.
   */
  private HashSet<IMapInfo> placeholders;
  private MapLogicRow totalRow;
  private boolean totalRowAbove;
  private MapItemType cell0Item;
  /**
   * Written by reconcileDetailRows with the Word-table row of the total placeholder, or -1 when
   * that row was not found.
   */
  private int totalRowIndex = -1;

  public boolean isTotalRowAbove() {
    return totalRowAbove;
  }

  public MapLogicRow getTotalRow() {
    return totalRow;
  }

  public int getTotalRowIndex() {
    return totalRowIndex;
  }

  /**
   * Lazily picks the first child that is a MapItemType and whose cell address contains "C0S", then
   * caches it; when none matches, the field stays null and the children are searched again on the
   * next call.
   */
  public MapItemType getCell0Item() {
    if (cell0Item == null) {
      for (IMapInfo m : tuple.getChildren()) {
        String address = m.getCellAddress();
        if (address != null && address.contains("C0S")) {
          if (m instanceof MapItemType) {
            cell0Item = (MapItemType) m;
            break;
          }
        }
      }
    }
    return cell0Item;
  }

  public String getTemplateDetailRowListFormat() {
    return detailRowListFormat;
  }

  /**
   * Decides once, and caches, whether the detail rows of the given Word table repeat one list
   * format and reconcile with the total row. Returns null if nothing is cached yet and table is
   * null. An empty template format caches "". Example: placeholder rows formatted "1)", "1)", "1)"
   * whose values add up to the total give "1)"; one of them formatted "a)" gives "".
   */
  public String getDetailRowListFormat(WdLogicTable table, ConceptTagger templateMatrix,
      DataMatrix dataMatrix) {
    if (this.resolvedDetailRowListFormat == null && table != null) {
      if(StringUtils.isEmpty(detailRowListFormat)){
        this.resolvedDetailRowListFormat = "";
        return "";
      }
      try {
        // Every row whose first cell maps to one of the placeholders must carry the same non-empty
        // list format; a blank or a differing format clears this flag.
        boolean repeat = true;
        String detailRowListFormat = null;
        final DocumentMapping mapping = getTuple().getOwnerDocument();
        for (WdLogicRow row : table.getLogicRows()) {
          final MapInfo info = row.get(0).getMapInfo(mapping);
          if (info != null && placeholders.contains(info)) {
            final String listFormat = row.getListFormat();
            if (StringUtils.isEmpty(listFormat)) {
              repeat = false;
              break;
            } else if (detailRowListFormat == null) {
              detailRowListFormat = listFormat;
            } else if (!detailRowListFormat.equals(listFormat)) {
              repeat = false;
              break;
            }
          }
        }
        // Default to "" first so that a failed check is also cached and not repeated.
        resolvedDetailRowListFormat = "";
        if (repeat && detailRowListFormat != null
            && this.reconcileDetailRows(table, detailRowListFormat, templateMatrix, dataMatrix)) {
          resolvedDetailRowListFormat = detailRowListFormat;
        }
      } catch (Throwable e) {
        LOG.error("parse detail row listFormat", e);
        resolvedDetailRowListFormat = "";
      }

    }
    return resolvedDetailRowListFormat;

  }

  /**
   * 합계행의 값이 상세행 값의 합과 일치하는지 검증하고, 일치하면 상세행을 동적행으로 확정한다.
   * 
   * @param table
   * @param detailRowListFormat
   * @param templateMatrix
   * @param dataMatrix
   * @return 합계가 일치하면 true
   */
  private boolean reconcileDetailRows(WdLogicTable table, String detailRowListFormat,
      ConceptTagger templateMatrix, DataMatrix dataMatrix) {
    // Needs a total row found by parseRows and a known format; the total row's first cell must be
    // mapped to a placeholder, whose name is matched against the source tags of the Word controls.
    if (totalRow == null || StringUtils.isEmpty(detailRowListFormat)) {
      return false; // 合計行判断
    }
    final MapInfo placeholderTemp = this.totalRow.getCell(0).getActiveMapping();
    final MapPlaceholder placeholder =
        placeholderTemp instanceof MapPlaceholder ? (MapPlaceholder) placeholderTemp : null;
    if (placeholder == null) {
      return false;
    }
    final DocumentMapping doc = this.getTuple().getOwnerDocument();
    int anchorRowIndex = -1;
    String anchorListFormat = null;
    final String totalRowPlaceholder = placeholder.getName();
    int firstRow = -1;
    int lastRow = -1;
    final Map<Integer, Boolean> detailRows = new HashMap<>();
    final int rowCount = table.getRows().size();
    // First pass finds the total (anchor) row and the rows mapped to the tuple's placeholders.
    // With the total above, only rows after the anchor count; with it below, only rows before any
    // anchor is seen. A later row with the total tag replaces the anchor. Example (total below):
    // rows 2, 3 and 4 mapped and row 5 tagged with the total give anchor 5 and detail rows 2..4,
    // each flagged false.
    for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
      final WdLogicCell logicCell = table.getCell(rowIndex, 0);
      if (logicCell == null) {
        continue;
      }
      final IWordControl control = logicCell.getTargetControl();
      if (control == null) {
        continue;
      }
      final String tagName = control.getSourceTag();
      if (totalRowPlaceholder.equals(tagName)) {
        anchorRowIndex = rowIndex;
        anchorListFormat = table.getListFormat(rowIndex);
      } else {
        final IMapInfo info = doc.getMapping(tagName);
        if (info != null && this.placeholders.contains(info)) {
          // 상단합계...
          if (this.totalRowAbove) {
            if (anchorRowIndex != -1 && rowIndex > anchorRowIndex) {
              detailRows.put(rowIndex, false);
              if (firstRow == -1 || firstRow > rowIndex) {
                firstRow = rowIndex;
              }
              if (lastRow == -1 || lastRow < rowIndex) {
                lastRow = rowIndex;
              }
            }
          } else if (anchorRowIndex == -1) {
            detailRows.put(rowIndex, false);
            if (firstRow == -1 || firstRow > rowIndex) {
              firstRow = rowIndex;
            }
            if (lastRow == -1 || lastRow < rowIndex) {
              lastRow = rowIndex;
            }
          }
        }
      }
    }
    // Stored even if reconciliation fails below, so callers can still locate the total row.
    totalRowIndex = anchorRowIndex;
    if (anchorRowIndex == -1 || firstRow == -1 || lastRow == -1) {
      return false; // 합계행을 찾을 수 없거나, 매핑된 상세행이 없음.
    }
    // 매핑되지 않은 상세행이 있는지 리스트 형식이 동일하면 상세행으로 판단하자.
    if (totalRowAbove) {
      firstRow = anchorRowIndex + 1;
    } else {
      lastRow = anchorRowIndex - 1;
    }
    if (firstRow > lastRow) {
      return false;
    }
    // Second pass adds unmapped rows in the range that share detailRowListFormat. A row whose
    // control maps to a placeholder outside this tuple is flagged true, so its row control is
    // removed later. A row with no control is flagged false. Rows mapped to non-placeholders, or
    // to this tuple's own placeholders, are left as they are.
    for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
      final WdLogicCell logicCell = table.getCell(rowIndex, 0);
      if (logicCell == null) {
        continue;
      }
      final IWordControl control = logicCell.getTargetControl();
      if (control != null) {
        final String tagName = control.getSourceTag();
        if (totalRowPlaceholder.equals(tagName)) {
          continue;
        }
        final IMapInfo info = doc.getMapping(tagName);
        if (!(info instanceof MapPlaceholder)) {
          continue;
        }
        if (this.placeholders.contains(info)) {
          continue;
        }
        if (detailRowListFormat.equals(table.getListFormat(rowIndex))) {
          detailRows.put(rowIndex, true);
        }
        continue;
      }
      if (detailRowListFormat.equals(table.getListFormat(rowIndex))) {
        detailRows.put(rowIndex, false);
      }
    }
    // 각 열의 값이 합계 값과 상세행의 값을 합한것인지 계산으로 검증한다.
    int findTags = 0;
    // Null means no column had a non-zero total to check; true or false is the result of the last
    // column checked.
    Boolean matchReconciliation = null;
    // Column 0 holds the caption, so only value columns from index 1 on are summed.
    for (int columnIndex = 1; columnIndex < table.getColumnCount(); columnIndex++) {
      final WdLogicCell cell = table.getCell(anchorRowIndex, columnIndex);
      if (cell == null) {
        continue;
      }
      BigDecimal totalVal = Decimal
          .parse(StringHelper.trimNumber(cell.getPrimaryCell().getInnerText()));
      // Blank, unparsable or zero totals give no evidence and are skipped.
      if (totalVal == null || totalVal.compareTo(BigDecimal.ZERO) == 0) {
        continue;
      }
      BigDecimal subTotal = BigDecimal.ZERO;
      BigDecimal hidesubTotal = BigDecimal.ZERO;
      // Stays true only while every detail cell in this column has a visible value, so no sum had
      // to be derived from sub-rows.
      boolean simple = true;
      // detailRows is a HashMap, so the iteration order is unspecified. The sums do not depend on it.
      for (Map.Entry<Integer, Boolean> entry : detailRows.entrySet()) {
        int rowIndex = entry.getKey();
        WdLogicCell subCell = table.getCell(rowIndex, columnIndex);
        if (subCell == null) {
          continue;
        }
        CellBinding subBinding = dataMatrix.getCell(rowIndex, columnIndex);
        String value = StringHelper.trimNumber(subCell.getPrimaryCell().getInnerText());
        // A blank detail cell is filled by summing its child-level rows; the result is pushed into
        // the data binding as an override and kept apart in hidesubTotal.
        if (StringUtils.isEmpty(value) && templateMatrix != null) {
          simple = false;
          BigDecimal var = sumDetailCells(rowIndex, columnIndex, detailRowListFormat,
              anchorListFormat, table, templateMatrix, dataMatrix);
          if (subBinding != null) {
            subBinding.setValueOverride(var);
          }
          if (var != null && var != BigDecimal.ZERO) {
            hidesubTotal = hidesubTotal.add(var);
          }
        }
        BigDecimal rv = Decimal.parse(value);
        if (rv != null && rv.compareTo(BigDecimal.ZERO) != 0) {
          subTotal = subTotal.add(rv);
        }
      }
      // A match on visible values alone settles the question when nothing was derived. Otherwise
      // visible plus derived must match, and findTags records that derived values were needed.
      // Example: total 100, visible 60, derived 40 is a match with findTags set; total 100,
      // visible 60, derived 30 stops with false.
      if (totalVal.compareTo(subTotal) == 0) {
        matchReconciliation = true;
        if (simple) {
          break;
        }
      } else {
        if (totalVal.compareTo(subTotal.add(hidesubTotal)) == 0) {
          findTags = 1;
          matchReconciliation = true;
        } else {
          matchReconciliation = false;
          break;
        }
      }
    }
    // Runs only when a match needed derived values. In each column where total equals visible plus
    // derived, the derived amounts are written as plain text into the blank Word cells and those
    // rows are marked for recall.
    if (findTags != 0 && matchReconciliation != null && matchReconciliation) {
      for (int columnIndex = 1; columnIndex < table.getColumnCount(); columnIndex++) {
        final WdLogicCell cell = table.getCell(anchorRowIndex, columnIndex);
        if (cell == null) {
          continue;
        }
        BigDecimal totalVal = Decimal
            .parse(StringHelper.trimNumber(cell.getPrimaryCell().getInnerText()));
        if (totalVal == null || totalVal.compareTo(BigDecimal.ZERO) == 0) {
          continue;
        }
        Map<WdCell, BigDecimal> tmp = new HashMap<>();
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal fictitious = BigDecimal.ZERO;
        for (Map.Entry<Integer, Boolean> entry : detailRows.entrySet()) {
          int rowIndex = entry.getKey();
          WdLogicCell subCell = table.getCell(rowIndex, columnIndex);
          if (subCell == null) {
            continue;
          }
          CellBinding subBinding = dataMatrix.getCell(rowIndex, columnIndex);
          String value = StringHelper.trimNumber(subCell.getPrimaryCell().getInnerText());
          if (StringUtils.isEmpty(value) && templateMatrix != null) {
            // Prefers the value the data binding already holds and recomputes from sub-rows only
            // when there is none.
            BigDecimal var = subBinding != null ? subBinding.getValue() : null;
            if (var == null) {
              var = this.sumDetailCells(rowIndex, columnIndex, detailRowListFormat, anchorListFormat,
                  table, templateMatrix, dataMatrix);
            }
            if (var != null && var.compareTo(BigDecimal.ZERO) != 0) {
              BigDecimal temp = var;
              fictitious = fictitious.add(temp);
              tmp.put(subCell.getPrimaryCell(), temp);
            }
          }
          BigDecimal rv = Decimal.parse(value);
          if (rv != null && rv.compareTo(BigDecimal.ZERO) != 0) {
            subTotal = subTotal.add(rv);
          }
        }
        if (totalVal.compareTo(subTotal.add(fictitious)) == 0) {
          if (!tmp.isEmpty()) {
            for (Map.Entry<WdCell, BigDecimal> entry : tmp.entrySet()) {
              WdCell cell2 = entry.getKey();
              cell2.setText(entry.getValue().toPlainString());
              cell2.getRow().setRecall(true);
            }
          }
        }
      }
    }
    // After a successful reconciliation, each row flagged true in the second pass is confirmed,
    // has its row control removed for the tuple's section, and becomes a dynamic row.
    if (matchReconciliation != null && matchReconciliation) {
      for (Map.Entry<Integer, Boolean> entry : detailRows.entrySet()) {
        boolean removeRC = entry.getValue();
        if (removeRC) {
          int rowIndex = entry.getKey();
          WdLogicCell cell = table.getCell(rowIndex, 0);
          WdCell wdCell = cell.getPrimaryCell();
          wdCell.setConfirmed(true);
          wdCell.getOwnerTable().getRow(rowIndex).keepColumnControls(doc, tuple.getTrueSection(),
              KeepColumnControlType.RemoveRowControl);
          wdCell.setDynamicRow(true);
        }
      }
    }
    if (matchReconciliation != null && matchReconciliation) {
      return true;
    }
    return false;
  }

  /**
   * Sums the values in columnIndex of the child-level rows directly below row. The child format
   * starts as the template's next list format after trueFormat; with none, the result is zero. The
   * walk stops at a null first cell, at a row shallower than that child level (levels 10 and -1
   * excepted), or at a row carrying trueFormat or anchorFormat. Example: blank row 3 at "1)", rows
   * 4 and 5 at "a)" holding 10 and 20, row 6 at "1)" gives 30.
   */
  private BigDecimal sumDetailCells(int row, int columnIndex, String trueFormat,
      String anchorFormat, WdLogicTable table, ConceptTagger templateMatrix,
      DataMatrix dataMatrix) {
    BigDecimal var = BigDecimal.ZERO;

    String errorFormat = templateMatrix.getNextListFormat(trueFormat);
    int level0 = row + 1;
    if (!StringUtils.isEmpty(errorFormat)) {
      // The level used for the depth cut-off comes from the next format the template declares,
      // even if the first child row turns out to use another format.
      int errorIndex = templateMatrix.getListLevel(errorFormat);
      int offset = 0;
      int rowCount = table.getRows().size();
      while (row + 1 + offset < rowCount) {
        final int subRow = row + 1 + offset;
        final WdLogicCell subCell = table.getCell(subRow, 0);
        if (subCell == null) {
          return var;
        }
        String format = table.getListFormat(subRow);
        if (!StringUtils.isEmpty(format)) {
          int errorIndex2 = templateMatrix.getListLevel(format);
          if (errorIndex2 != 10 && errorIndex2 != -1
              && errorIndex2 < errorIndex) {
            // 초과했다면... 더 이상 고려대상이 아님.
            return var;
          }
          // The actual format of the row just below replaces the declared child format, so
          // children using another numbering style are still counted.
          if (level0 == subRow && !StringUtils.equals(format, errorFormat)) {
            errorFormat = format;
          }
        }
        if (StringUtils.equals(trueFormat, format)
            || !StringUtils.isEmpty(anchorFormat) && anchorFormat.equals(format)) {
          return var;
        }
        if (StringUtils.equals(errorFormat, format)) {
          WdLogicCell logicCell = table.getCell(subRow, columnIndex);
          if (logicCell != null) {
            String text = logicCell.getPrimaryCell().getInnerText();
            text = StringHelper.trimNumber(text);
            // A blank child cell is itself summed from its own children, recursively, when the
            // template declares a further level.
            if (StringUtils.isEmpty(text)) {
              String nextFormat = templateMatrix.getNextListFormat(errorFormat);
              if (!StringUtils.isEmpty(nextFormat) && row < table.getRows().size() - 1) {
                BigDecimal temp =
                    sumDetailCells(subRow, columnIndex, errorFormat, anchorFormat, table,
                        templateMatrix, dataMatrix);
                if (temp != null && temp.compareTo(BigDecimal.ZERO) != 0) {
                  text = temp.toPlainString();
                }
              }
            }
            Decimal cellValue = Decimal.parse(text);
            if (cellValue != null) {
              var = var.add(cellValue);
            }
          }
        }
        offset++;
      }
    }
    return var;
  }

  public int getTemplateRowIndex() {
    return this.templateRowIndex;
  }

  /**
   * Null until resolveParentRows runs; otherwise the row's own declared mapping followed by its
   * ancestors' mappings, deepest first.
   */
  private IMapInfo[] parentRows;

  public IMapInfo[] getParentRows() {
    return this.parentRows;
  }

  /**
   * 构建函数
   * 
   * @param tuple
   * @param logicTable
   * @param headerCells
   * @param rowIndex
   * @param titleRowAnchors
   */
  public SemiTupleContext(MapTuple tuple, MapLogicTable logicTable, Set<? extends IMapInfo> headerCells,
      int rowIndex, Set<? extends IMapInfo> titleRowAnchors) {
    // Errors thrown by parseRows are logged and swallowed, so the context keeps whatever detail
    // state was set before the failure.
    super();
    this.tuple = tuple;
    this.logicTable = logicTable;
    this.headerCells = new HashSet<>(headerCells);
    this.titleRowAnchors = titleRowAnchors != null && !titleRowAnchors.isEmpty()
        ? new HashSet<>(titleRowAnchors) : new HashSet<>();
    this.templateRowIndex = rowIndex;
    try {
      // Parse Rows
      parseRows();
    } catch (Throwable e) {
      LOG.error("Parse TupleContext", e);
    }
  }

  /**
   * A tag matches only if its first occurrence in expr is immediately preceded by '$'. Example:
   * "$A+$B" with tag "B" finds B at index 4, preceded by '$', so true. With "A+$A" and tag "A" the
   * first hit is at index 0, so false.
   */
  public static boolean containsAnyTag(String expr, Set<String> rowTags) {
    for (String tag : rowTags) {
      int index = expr.indexOf(tag);
      if (index > 0 && expr.charAt(index - 1) == '$') {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first mapping of the row's first cell that belongs to headerCells, or null when
   * the cell, its mappings or such a match is absent.
   */
  private IMapInfo findDeclaredMapping(MapLogicRow row) {
    MapLogicCell cell = row.getCell(0);
    if (cell == null) {
      return null;
    }
    List<MapInfo> mappings = cell.getAllMapping();
    if (mappings.isEmpty()) {
      return null;
    }
    for (MapInfo m : mappings) {
      if (this.headerCells.contains(m)) {
        return m;
      }
    }
    return null;
  }

  /**
   * At list level 0 the row's own declared mapping is the whole result. Otherwise rows are walked
   * upward, keeping the nearest row found at each shallower level, until a level-0 row is reached.
   * Those levels are then appended deepest first. Example: a level-2 row under a level-1 row
   * mapped P1 and a level-0 row mapped P0 yields [own, P1, P0].
   */
  private void resolveParentRows(int rowIndex, MapLogicRow templateRow) {
    // Find the mapping for the current row
    IMapInfo info = findDeclaredMapping(templateRow);
    if (info == null) {
      return;
    }
    final String listFormat = templateRow.getListFormat();
    final int listFormatLvl = logicTable.getListFormatIndex(listFormat);
    if (listFormatLvl == 0) {
      parentRows = new IMapInfo[] {info}; // default.
      return;
    }

    Map<Integer, IMapInfo> parentMaps = new HashMap<>();
    for (int i = rowIndex - 1; i > -1; i--) {
      MapLogicRow parent = logicTable.getRow(i);
      String parentFormat = parent.getListFormat();
      int parentLvl = logicTable.getListFormatIndex(parentFormat);
      if (parentLvl < listFormatLvl) {
        // Only the first (nearest) row per level is kept, even when its declared mapping is null;
        // null entries are dropped when the array is built.
        if (!parentMaps.containsKey(parentLvl)) {
          IMapInfo parentInfo = findDeclaredMapping(parent);
          parentMaps.put(parentLvl, parentInfo);
        }
      }
      if (parentLvl == 0) {
        break;
      }
    }
    if (!parentMaps.isEmpty()) {
      List<IMapInfo> rows = new ArrayList<>();
      rows.add(info);
      for (int i = listFormatLvl - 1; i > -1; i--) {
        info = parentMaps.get(i);
        if (info != null) {
          rows.add(info);
        }
      }
      this.parentRows = rows.toArray(new IMapInfo[rows.size()]);
    } else {
      this.parentRows = new IMapInfo[] {info};
    }
  }

  /**
   * Column-0 mappings of the rows from the closing or total row downward; null until
   * collectStopCells runs.
   */
  private Set<IMapInfo> stopCells;

  /**
   * The set is created before the null check, so once this has been called getStopCells returns a
   * set, possibly empty, rather than null.
   */
  private void addStopCell(MapLogicCell logicCell) {
    if (this.stopCells == null) {
      this.stopCells = new HashSet<>();
    }
    if (logicCell == null) {
      return;
    }
    MapInfo info = logicCell.getActiveMapping();
    if (info != null) {
      this.stopCells.add(info);
    }
    if (logicCell.getOtherInfo() != null) {
      for (IMapInfo mapInfo : logicCell.getOtherInfo()) {
        if (mapInfo != null) {
          this.stopCells.add(mapInfo);
        }
      }
      return;
    }
  }

  /**
   * Collects the first-cell mappings of the given row and of every later row in the logic table.
   */
  private void collectStopCells(int rowIndex, MapLogicRow matrixRow) {
    MapLogicCell cell = matrixRow.getCell(0);
    if (cell != null) {
      addStopCell(cell);
    }
    int rowCount = logicTable.getRowCount();
    for (int cursor = rowIndex + 1; cursor < rowCount; cursor++) {
      MapLogicRow other = logicTable.getRow(cursor);
      if (other == null || other.getCell(0) == null) {
        continue;
      }
      addStopCell(other.getCell(0));
    }
  }

  /**
   * The infos argument serves as a scratch set and is cleared and refilled with this row's
   * mappings, so the caller's previous contents are lost. Returns true as soon as any MapItemType
   * rule expression references one of the tags.
   */
  private boolean rowReferencesTags(MapLogicRow row, Set<String> rowTags, Set<IMapInfo> informs) {
    informs.clear();
    row.findMapping(informs);
    boolean findFor = false;
    for (final IMapInfo mapInfo : informs) {
      if (mapInfo instanceof MapItemType) {
        for (ComplexRule complexRule : ((MapItemType) mapInfo).getComplexRules()) {
          String expression = complexRule.getExpression();
          if (expression != null && containsAnyTag(expression, rowTags)) {
            return true;
          }
        }
      }
      if (findFor) {
        break;
      }
    }
    return false;
  }

  /**
   * True if any row above rowIndex has a formula that references the tags.
   */
  private boolean aboveRowReferencesTags(int rowIndex, Set<String> tags, Set<IMapInfo> infos) {
    for (int cursor = rowIndex - 1; cursor > -1; cursor--) {
      MapLogicRow rowa = logicTable.getRow(cursor);
      if (rowa == null) {
        continue;
      }
      if (rowReferencesTags(rowa, tags, infos)) {
        return true;
      }
    }
    return false;

  }

  /**
   * Takes the first non-empty rule expression met among the row's MapItemType mappings (in set
   * iteration order). It checks only that expression, against the row tags of every row above
   * rowIndex.
   */
  private boolean rowFormulaReferencesRow(MapLogicRow templateRow, int rowIndex,
      Set<IMapInfo> infos) {
    infos.clear();
    templateRow.findMapping(infos);
    Set<String> rowATags = new HashSet<>();
    for (final IMapInfo mapInfo : infos) {
      if (mapInfo instanceof MapItemType) {
        // Find a suitable expression for formula check
        for (ComplexRule complexRule : ((MapItemType) mapInfo).getComplexRules()) {
          String complexExpression = complexRule.getExpression();
          // Skip empty expressions
          if (StringUtils.isEmpty(complexExpression)) {
            continue;
          }
          for (int cursor = rowIndex - 1; cursor > -1; cursor--) {
            MapLogicRow rowa = logicTable.getRow(cursor);
            if (rowa == null) {
              continue;
            }
            rowATags.clear();
            rowATags = rowa.getRowTags(rowATags);
            if (!rowATags.isEmpty() && containsAnyTag(complexExpression, rowATags)) {
              return true;
            }
          }
          // Only the first non-empty expression is checked
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Fills infos only when empty, so the caller clears it once and the template row's mappings are
   * then reused across calls for many row indexes. Every non-empty expression is checked against
   * the tags of that one row.
   */
  private boolean rowFormulaReferencesIndex(MapLogicRow templateRow, int rowIndex,
      Set<IMapInfo> infos) {
    if (infos.isEmpty()) {
      templateRow.findMapping(infos);
    }
    Set<String> rowATags = new HashSet<>();
    for (final IMapInfo mapInfo : infos) {
      if (mapInfo instanceof MapItemType) {
        // Find a suitable expression for formula check
        for (ComplexRule complexRule : ((MapItemType) mapInfo).getComplexRules()) {
          String complexExpression = complexRule.getExpression();
          // Skip empty expressions
          if (StringUtils.isEmpty(complexExpression)) {
            continue;
          }
          MapLogicRow rowa = logicTable.getRow(rowIndex);
          if (rowa == null) {
            continue;
          }
          rowATags.clear();
          rowATags = rowa.getRowTags(rowATags);
          if (!rowATags.isEmpty() && containsAnyTag(complexExpression, rowATags)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first row below rowIndex whose formulas reference the tags, or null.
   */
  private MapLogicRow findBelowTagRow(int rowIndex, Set<String> tags, Set<IMapInfo> infos) {
    for (int cursor = rowIndex + 1; cursor < logicTable.getRowCount(); cursor++) {
      MapLogicRow rowa = logicTable.getRow(cursor);
      if (rowa == null) {
        continue;
      }
      if (rowReferencesTags(rowa, tags, infos)) {
        return rowa;
      }

    }
    return null;
  }

  /**
   * 매핑정보에서 지정된 열이나 행에 대한 상세정보를 조사한다.
   */
  private void parseRows() {
    // Row 분석, 행 공식에 따라 상단데터 인지 자식데이터 인지 파악.
    if (this.stopCells != null) {
      this.stopCells.clear();
    }
    // Tags of the template row; with none, no formula can reference it, and all detail state stays
    // unset.
    MapLogicRow templateRow = logicTable.getRow(this.templateRowIndex);
    Set<String> rowTags = templateRow.getRowTags(new HashSet<String>());
    if (rowTags.isEmpty()) { // row 확인은 의미가 없다.
      return;
    }
    // Study top and bottom rows for relation
    MapLogicRow rowB = null;
    boolean rowBAbove = false;
    String listFormat = templateRow.getListFormat();
    MapLogicRow rowA = null;
    final int listFormatLvl = logicTable.getListFormatIndex(listFormat);
    final Set<IMapInfo> infos = new HashSet<>();
    // 상단 데이터 확인
    for (int rowIndex = this.templateRowIndex - 1; rowIndex > -1; rowIndex--) {
      rowA = logicTable.getRow(rowIndex);
      if (rowA == null) {
        continue;
      }
      // Tag row가 바로 위에 있으면 상단 합계행임.
      if (rowIndex == this.templateRowIndex - 1) {
        if (rowReferencesTags(rowA, rowTags, infos)) {
          this.totalRow = rowA;
          this.totalRowAbove = true;
        }
      }
      String rowFormatA = rowA.getListFormat();
      int rowAFormatLvl = logicTable.getListFormatIndex(rowFormatA);
      if (rowAFormatLvl == listFormatLvl) {
        continue;
      } else if (listFormatLvl != -1 && rowAFormatLvl < listFormatLvl) {
        // PlaceHolder에서 사용 하는가가 중요하다.
        rowFormatA = rowA.getListFormat();
      }
      infos.clear();
      rowA.findMapping(infos);
      boolean findFor = false;
      for (final IMapInfo mapInfo : infos) {
        if (mapInfo instanceof MapItemType) {
          for (ComplexRule complexRule : ((MapItemType) mapInfo).getComplexRules()) {
            String expression = complexRule.getExpression();
            if (expression == null) {
              continue;
            }
            if (containsAnyTag(expression, rowTags)) {
              findFor = true;
              rowFormatA = rowA.getListFormat();
              rowB = rowA;
              rowBAbove = true;
              break;
            }
          }
        }
        if (findFor) {
          break;
        }
      }
      // A level-0 title row that no row above references ends the scan when no row below
      // references the tags, or when the referencing row's formula does not cover rows above the
      // title. In that case the title row supplies the parent chain. A level-0 template stops at
      // the first non-sibling row.
      if (!findFor) {
        if (rowAFormatLvl == 0 && !StringUtils.isEmpty(rowA.getListFormat())) {
          if (rowA.isTitleRow()) {
            // 根据上下文确认
            if (!aboveRowReferencesTags(rowIndex, rowTags, infos)) {
              MapLogicRow tmp = findBelowTagRow(this.templateRowIndex, rowTags, infos);
              if (tmp != null) {
                rowB = tmp;
                rowBAbove = false;
              }
              // 아래 행이 현재 행 또는 iTitleRow 부모 자식 관계가 아니면 중단...
              if (tmp == null || !rowFormulaReferencesRow(tmp, rowIndex, infos)) {
                resolveParentRows(rowIndex, rowA);
                break;
              }
            }
          }
        }
        if (listFormatLvl == 0) {
          break;
        }
      } else {
        // 상단에 해당 행이 있고 바로 위라면 Detail of total 임.
        if (rowIndex == this.templateRowIndex - 1) {
          this.twinTupleType = TwinTupleType.DetailOfAboveRow; // 표준 상세가 위에;
        }

        resolveParentRows(rowIndex, rowA);

        break;
      }
    }
    // 하단 데이터 확인
    for (int rowIndex = this.templateRowIndex + 1; rowIndex < logicTable.getRowCount();
        rowIndex++) {
      MapLogicRow rowa = logicTable.getRow(rowIndex);
      if (rowa == null) {
        continue;
      }
      if (rowIndex == this.templateRowIndex + Math.max(1, this.tuple.getDefaultRows())) {
        if (rowReferencesTags(rowa, rowTags, infos)) {
          this.totalRow = rowa;
          this.totalRowAbove = false;
        }
      }
      String rowAFormat = rowa.getListFormat();
      int rowAFormatLvl = logicTable.getListFormatIndex(rowAFormat);
      if (!(rowAFormatLvl == listFormatLvl && listFormatLvl == 10
          || rowAFormatLvl < listFormatLvl)) {
        continue;
      }
      infos.clear();
      rowa.findMapping(infos);
      boolean findFor = false;
      for (final IMapInfo mapInfo : infos) {
        if (mapInfo instanceof MapItemType) {
          for (ComplexRule complexRule : ((MapItemType) mapInfo).getComplexRules()) {
            String expression = complexRule.getExpression();
            if (expression == null) {
              continue;
            }
            if (containsAnyTag(expression, rowTags)) {
              findFor = true;
              break;
            }
          }
        }
        if (findFor) {
          break;
        }
      }
      // Only the first referencing row below is used; from it downward, the first-cell mappings
      // become stop cells.
      if (findFor) {
        // 1개의 줄만 가능하다고 가정함...
        rowB = rowa;
        rowBAbove = false;
        // 하단에 해당 행이 있고 한칸 내려가면 세미튜플이 있을수 있음.
        if (rowIndex == this.templateRowIndex + Math.max(1, this.tuple.getDefaultRows())) {
          this.twinTupleType = TwinTupleType.DetailOfBelowRow; // 표준 상세가 아래에;
        }

        collectStopCells(rowIndex, rowa);

        break;
      } else {
        // A level-0 row without a reference closes the detail block, and stop cells are collected
        // from there.
        if (rowAFormatLvl == 0) {
          collectStopCells(rowIndex, rowa);

          // 상세 행의 종료행이라면 다음 검증 적용 필요
          break;
        }
      }
    }
    // Set Detail Info
    if (rowB != null) {
      Set<IMapInfo> mappings = new HashSet<>();
      infos.clear();
      if (!rowBAbove) {
        for (int rowIndex = rowB.getRowIndex() - 1; rowIndex > -1; rowIndex--) {
          if (rowFormulaReferencesIndex(rowB, rowIndex, infos)) {
            MapLogicCell logicCell0 = logicTable.getRow(rowIndex).getCell(0);
            if (logicCell0 != null) {
              logicCell0.findMapping(mappings);
            }
          }
        }
      } else {
        for (int rowIndex = rowB.getRowIndex() + 1, rowCount = logicTable.getRowCount();
            rowIndex < rowCount; rowIndex++) {
          if (rowFormulaReferencesIndex(rowB, rowIndex, infos)) {
            MapLogicCell logicCell0 = logicTable.getRow(rowIndex).getCell(0);
            if (logicCell0 != null) {
              logicCell0.findMapping(mappings);
            }
          }
        }
      }
      // All placeholders with word text must yield the same non-empty list format through
      // StringHelper.getListFormat. One without a format, or with a different one, aborts. Only a
      // full match sets detailRowListFormat and makes rowB the total row, replacing any total row
      // set by the scans.
      String cf = null;
      if (!mappings.isEmpty()) {
        boolean ch = true;
        this.placeholders = new HashSet<>();
        for (final IMapInfo mapInfo : mappings) {
          MapPlaceholder mi = mapInfo instanceof MapPlaceholder ? (MapPlaceholder) mapInfo : null;
          if (mi == null || StringUtils.isEmpty(mi.getWordText())) {
            continue;
          }
          placeholders.add(mi);
          // 获取 mi 中的 listformat
          String temp = mi.getWordText();
          String subListFormat = StringHelper.getListFormat(temp);
          if (!StringUtils.isEmpty(subListFormat)) {
            if (cf == null) {
              cf = subListFormat;
            } else if (!cf.equals(subListFormat)) {
              ch = false;
              break;
            }
          } else {
            ch = false;
            break;
          }
        }
        // 모두 적합하면...
        if (ch && !StringUtils.isEmpty(cf) && !this.placeholders.isEmpty()) {
          this.detailRowListFormat = cf;
          this.totalRow = rowB;
          this.totalRowAbove = rowBAbove;
        }
      }
    }
    // With a total row above, the tuple label, minus the two-character suffix tested here, is
    // compared with the total row's caption. A similarity above 0.5 marks the total row as one to
    // look up.
    if (this.totalRowAbove && this.totalRow != null && this.totalRow.getCell(0) != null) {
      String label = this.tuple.getLabel();
      String tupleLable = label;
      if (tupleLable != null) {
        if (tupleLable.endsWith("明细")) {
          tupleLable = tupleLable.substring(0, tupleLable.length() - 2);
        }
      }
      String captionA = this.totalRow.getCell(0).getPureText();
      if (!StringUtils.isEmpty(captionA) && !StringUtils.isEmpty(label)) {
        double rate = StringHelper.getSimilarity(tupleLable, captionA);
        if (rate > 0.5) {
          this.lookupTotalRow = true;
        }
      }
    }
  }

  private boolean lookupTotalRow;

  public boolean isLookupTotalRow() {
    return lookupTotalRow;
  }

  public Set<IMapInfo> getHeaderCells() {
    return this.headerCells;
  }

  public Set<IMapInfo> getTitleRowAnchors() {
    return titleRowAnchors;
  }

  /**
   * 제목행 정보로 테이블 매칭한다. 제목행 앵커가 없으면 항상 일치로 본다.
   * 
   * @param lookupAnchors
   * @param lookupSize
   */
  public boolean matchTitleRowAnchors(List<IMapInfo> lookupAnchors, int lookupSize) {
    // Checks the first lookupSize entries of lookupAnchors, from last to first, for any anchor of
    // this context; lookupSize must not exceed the list's size. No anchors, or a null list, counts
    // as a match.
    if (this.titleRowAnchors == null || this.titleRowAnchors.isEmpty() || lookupAnchors == null) {
      return true;
    }
    for (int cursor = lookupSize - 1; cursor > -1; cursor--) {
      IMapInfo found = lookupAnchors.get(cursor);
      if (this.titleRowAnchors.contains(found)) {
        return true;
      }
    }
    return false;
  }

  public Set<IMapInfo> getStopCells() {
    return this.stopCells;
  }

  public MapTuple getTuple() {
    return this.tuple;
  }

  public MapLogicTable getLogicTable() {
    return this.logicTable;
  }

  @Override
  public int hashCode() {
    return this.tuple.hashCode();
  }

  /**
   * Equal only when both wrap the same tuple instance; hashCode uses that tuple's hash, so equal
   * contexts hash alike.
   */
  @Override
  public boolean equals(Object other) {
    SemiTupleContext that = other instanceof SemiTupleContext ? (SemiTupleContext) other : null;
    if (that != null && that.tuple == this.tuple) {
      return true;
    }
    return false;
  }

  public SemiTupleContext getNextTuple() {
    return nextTuple;
  }

  public void setNextTuple(SemiTupleContext nextTuple) {
    this.nextTuple = nextTuple;
  }

  /**
   * Indent of the first child when it is an anchor control; 0 for no children or another child
   * type.
   */
  public int getIndent() {
    if (!this.tuple.getChildren().isEmpty()) {
      IMapInfo child = this.tuple.getChildren().get(0);
      if (child instanceof IAnchorControl) {
        return ((IAnchorControl) child).getIndent();
      }
    }
    return 0;
  }

  public TwinTupleType getTwinTupleType() {
    return twinTupleType;
  }

  public void setTwinTupleType(TwinTupleType twinTupleType) {
    this.twinTupleType = twinTupleType;
  }

  /**
   * Prefers the tuple caption and falls back to its name when the caption is empty.
   */
  @Override
  public String toString() {
    String caption = this.tuple.getCaption();
    if (!StringUtils.isEmpty(caption)) {
      return caption;
    }
    return this.tuple.getName();
  }

  /**
   * True if any child is a numeric MapItemType. When lookupNext is set, the search moves
   * recursively along the nextTuple chain until it reaches a context with no next.
   */
  public boolean containsNumericItem(boolean lookupNext) {
    for (IMapInfo info : getTuple().getChildren()) {
      if (info instanceof MapItemType) {
        MapItemType item = (MapItemType) info;
        if (item != null && item.isNumericItem(false)) {
          return true;
        }
      }
    }
    if (lookupNext && this.getNextTuple() != null) {
      return this.getNextTuple().containsNumericItem(lookupNext);
    }
    return false;
  }

}
