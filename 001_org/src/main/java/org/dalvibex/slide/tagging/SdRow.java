/*
 * Table row element in a slide document, used for table tagging. It exposes cells, neighbouring
 * rows and the owning table, tests rows for compatibility either by shared content control tags or
 * by mapped tuple membership, and records the tuple facts the row belongs to. The cell-analysis
 * helpers read _meta, which holds the row's cells with per-cell metadata and must be attached
 * before they are called; clear and reset release that state and the cached cell list. Analyze
 * uses the owner table's logic-row matrix, built by NormalizeMatrix when absent, to find cells
 * vertically merged from other rows and copy their parent tuples into this row.
 */
package org.dalvibex.slide.tagging;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.IXbrlBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.TupleMeta;
import org.dalvibex.word.tagging.ValueType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

public class SdRow extends XdmElement {
  private static final long serialVersionUID = 1L;

  /**
   * None is a plain row; Analyze picks NestedRow when a merged-in cell's mapped item has a parent
   * tuple that contains tuple rows.
   */
  enum RowType {
    None, NestedRow,
  }

  /**
   * release clears each cell and drops the row's cached cell list, so the row's getCells rebuilds
   * it on its next call.
   */
  class RowMeta {
    int columnCount;
    SdRow row;

    void release() {
      for (SdCell cell : row._cells) {
        cell.clear();
      }
      row._cells = null;
    }

    public List<SdCell> getCells() {
      return row._cells;
    }
  }

  public SdRow(String prefix, String localName, String nsUri, XdmDocument doc) {
    super(prefix, localName, nsUri, doc);
  }

  RowMeta _meta;
  private List<SdCell> _cells;
  public boolean Processed;

  /**
   * With whole set, the value type must equal Digit exactly; otherwise any value type with the
   * Digit bit set counts, e.g. Digit combined with other flags.
   */
  boolean containNumberCell(boolean whole) {
    for (SdCell cell : _meta.getCells()) {
      if (whole) {
        if (cell._meta.valueType == ValueType.Digit) {
          return true;
        }
      } else {
        if ((cell._meta.valueType & ValueType.Digit) == ValueType.Digit) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when every cell other than ignoreCell has value type 0; a row with no cells also counts
   * as empty.
   */
  boolean isEmptyLine(SdCell ignoreCell) {
    for (SdCell cell : _meta.getCells()) {
      if (ignoreCell == cell)
        continue;
      if (cell._meta.valueType == 0)
        continue;
      return false;
    }
    return true;
  }

  /**
   * -1 signals that no metadata is attached.
   */
  int getColumnCount() {
    return (_meta != null) ? _meta.columnCount : -1;
  }

  /**
   * Without metadata the index is a plain list position. With metadata it is a grid column, and
   * each cell covers gridSpan columns. Example: spans 2 and 1 mean index 0 or 1 gives the first
   * cell, 2 gives the second and 3 gives null.
   */
  SdCell getCellAt(int index) {
    if (_meta == null) {
      return index < getCells().size() ? getCells().get(index) : null;
    }
    int iCell = 0;
    for (SdCell cell : _meta.getCells()) {
      if (iCell == index) {
        return cell;
      }
      if (index < iCell + cell.gridSpan()) {
        return cell;
      }
      iCell += cell.gridSpan();
    }
    return null;
  }

  /**
   * Same grid-column lookup as getCellAt, but it always needs _meta.
   */
  SdCell getMergedCell(int index) {
    int iCell = 0;
    for (SdCell cell : _meta.getCells()) {
      if (iCell == index) {
        return cell;
      }
      if (index < iCell + cell.gridSpan()) {
        return cell;
      }
      iCell += cell.gridSpan();
    }
    return null;
  }

  /**
   * True when any cell's value type has the Period bit set.
   */
  boolean cantainPeriodCell() {
    for (SdCell cell : _meta.getCells()) {
      if ((cell._meta.valueType & ValueType.Period) == ValueType.Period) {
        return true;
      }
    }
    return false;
  }

  boolean containHeaderWords() {
    for (SdCell cell : _meta.getCells()) {
      if (cell.containHeaderWords()) {
        return true;
      }
    }
    return false;
  }

  void clear() {
    if (_meta != null) {
      _meta.release();
      _meta = null;
    }
  }

  /**
   * If the row sits directly inside a presentationml sdtContent, the element holding that
   * sdtContent is removed from its own parent, taking the wrapper with it; otherwise the row
   * leaves its parent. Does nothing when the row has no parent.
   */
  public void delete() {
    XdmElement p = getParent();
    if (p == null)
      return;
    if ("sdtContent".equals(p.getLocalName())
        && StringUtils.equals(p.getNamespaceURI(),
            "http://schemas.openxmlformats.org/presentationml/2006/main")) {
      XdmElement sdtPr = p.getParent();
      XdmElement cp = sdtPr.getParent();
      if (cp != null) {
        cp.removeChild(sdtPr);
      }
    } else {
      p.removeChild(this);
    }
  }

  private SdTable _ownerTable;

  /**
   * Finds the first SdTable ancestor and caches it only when found, so a missing table is searched
   * for again on each call.
   */
  public SdTable getOwnerTable() {
    if (_ownerTable == null) {
      XdmElement p = getParent();
      while (p != null) {
        if (p instanceof SdTable) {
          _ownerTable = (SdTable) p;
          break;
        }
        p = p.getParent();
      }
    }
    return _ownerTable;
  }

  /**
   * True when at least one sdt tag in this row also appears among nextRow's sdt tags; a null
   * nextRow or no shared tag gives false.
   */
  public boolean isCompatibleRow(SdRow nextRow) {
    if (nextRow != null) {
      HashSet<String> tags = new HashSet();
      List<SdContentControl> ctrlList1 = XdmHelper.GetTypedChildren(this,
          "sdt");
      for (Iterator<SdContentControl> itr1 = ctrlList1.iterator(); itr1
          .hasNext();) {
        SdContentControl c = itr1.next();
        tags.add(c.getTag());
      }
      List<SdContentControl> ctrlList2 = XdmHelper.GetTypedChildren(nextRow,
          "sdt");
      for (Iterator<SdContentControl> itr2 = ctrlList2.iterator(); itr2
          .hasNext();) {
        SdContentControl c = itr2.next();
        if (tags.contains(c.getTag()))
          return true;
      }
    }
    return false;
  }

  public List<SdCell> getCells() {
    if (_cells == null) {
      _cells = XdmHelper.GetTypedChildren(this, "tc");
    }
    return _cells;
  }

  // 关联的元组信息..
  private TupleMeta[] _tupleMetas;

  /**
   * 获取当前行 所属匹配的元组
   */
  public Fact getTuple(QName tupleName) {
    // Searches from the newest entry backwards, so the most recently added tuple with that name
    // wins.
    if (_tupleMetas == null || tupleName == null)
      return null;
    for (int i = _tupleMetas.length - 1; i > -1; i--) {
      TupleMeta mm = _tupleMetas[i];
      if (tupleName.equals(mm.TupleName)) {
        return mm.TupleFact;
      }
    }
    return null;
  }

  public TupleMeta[] getTupleInformations() {
    return _tupleMetas;
  }

  public int getRowIndex() {
    return getOwnerTable().getRows().indexOf(this);
  }

  /**
   * Appends in insertion order with no duplicate check, so adding the same fact twice stores it
   * twice.
   */
  public void addTupleInfo(Fact tupleFact) {
    TupleMeta t = new TupleMeta();
    t.TupleFact = tupleFact;
    t.TupleName = tupleFact.getNodeName();
    t.TupleId = tupleFact.getId();
    if (_tupleMetas == null) {
      _tupleMetas = new TupleMeta[] { t };
    } else {
      _tupleMetas = ArrayUtil.append(_tupleMetas, t);
    }
  }

  public SdRow getNextRow() {
    SdTable wt = getOwnerTable();
    if (wt != null) {
      int rowIndex = wt.getRows().indexOf(this);
      if (rowIndex != -1 && (rowIndex + 1 < wt.getRows().size())) {
        return wt.getRows().get(rowIndex + 1);
      }
    }
    return null;
  }

  public SdRow getPrevRow() {
    SdTable wt = getOwnerTable();
    if (wt != null) {
      int rowIndex = wt.getRows().indexOf(this);
      if (rowIndex > 0) {
        return wt.getRows().get(rowIndex - 1);
      }
    }
    return null;
  }

  /**
   * 计算当前行 跟上下行的 元组关联关系.
   */
  public void Analyze(IXbrlBuilder ctx) {
    int rowIndex = getRowIndex();
    if (rowIndex != -1) {
      try {
        SdTable wt = getOwnerTable();
        if (wt.getLogicRows() == null) {
          wt.NormalizeMatrix();
        }
        RowType st = RowType.None;
        SdLogicRow lr = wt.getLogicRows().get(rowIndex);
        for (SdLogicCell lc : lr.getCells()) {
          SdCell cell = lc.getPrimaryCell();
          if (cell.getRowIndex() != rowIndex) { // 逻辑单元格 共用主单元格..
            SdContentControl sdt = lc.getContentControl();
            if (sdt == null)
              continue;

            // 如果锚单元格的元组 是 拆分的元组.
            IMapInfo mi = ctx.getMapping().getMapping(sdt.getSourceTag());
            MapItemType vmx = (mi instanceof MapItemType) ? (MapItemType) mi
                : null;
            if (vmx == null)
              continue;
            if (vmx != null && vmx.getParent() instanceof MapTuple
                && ((MapTuple) vmx.getParent()).containTupleRow()) {
              st = RowType.NestedRow;
            }
          }
        }
        // One nested match is enough to hand the whole row to analyzeNestedRow.
        if (st == RowType.NestedRow) {
          analyzeNestedRow(ctx);
          return;
        }
        // Here a merged-in cell's parent tuples are added whether or not it has a content control.
        for (SdLogicCell lc : lr.getCells()) {
          SdCell cell = lc.getPrimaryCell();
          if (cell.getRowIndex() != rowIndex) { // 逻辑单元格 共用主单元格..
            Fact[] arr = cell.getParentTuples();
            if (arr != null) {
              for (Fact origTuple : arr) {
                addTupleInfo(origTuple);
                LoggingService
                    .debug("vMerge share tuple: " + origTuple.toString());
              }
            }
          }
        }
      } catch (Throwable ex) {
        // Any error is logged and swallowed, and tuples already added stay in place.
        LoggingService.Error(ex.getMessage());
        ex.printStackTrace();
      }
    } else {
      LoggingService.Error("Error Table construction.");
    }
  }

  /**
   * Like Analyze, but merged-in cells are considered only when they have a content control that
   * maps to an item, and sharing can be refused.
   */
  private void analyzeNestedRow(IXbrlBuilder ctx) {
    int rowIndex = getRowIndex();
    if (rowIndex != -1) {
      try {
        SdTable wt = getOwnerTable();
        if (wt.getLogicRows() == null) {
          wt.NormalizeMatrix();
        }
        SdLogicRow lr = wt.getLogicRows().get(rowIndex);
        for (SdLogicCell lc : lr.getCells()) {
          SdCell cell = lc.getPrimaryCell();
          if (cell.getRowIndex() != rowIndex) { // 逻辑单元格 共用主单元格..
            SdContentControl sdt = lc.getContentControl();
            if (sdt == null)
              continue;

            // 如果锚单元格的元组 是 拆分的元组.
            IMapInfo mi = ctx.getMapping().getMapping(sdt.getSourceTag());
            MapItemType vmx = (mi instanceof MapItemType) ? (MapItemType) mi
                : null;
            if (vmx == null)
              continue;
            // 如果存在当前行匹配的item实例.. 则不能够共享..
            boolean isBreak = false;
            // Sharing is refused when a cell from this row maps to an item with the same parent
            // mapping and parent concept as the merged cell's item. The outer scan then stops too,
            // so later merged cells share nothing either.
            for (SdLogicCell lc2 : lr.getCells()) {
              if (lc2.getPrimaryCell().getRowIndex() == rowIndex) {
                SdContentControl s2 = lc2.getContentControl();
                if (s2 == null)
                  continue;
                IMapInfo t2 = ctx.getMapping().getMapping(s2.getSourceTag());
                MapItemType v2 = (t2 instanceof MapItemType)
                    ? (MapItemType) t2
                    : null;
                if (v2 != null && v2.getParent() == vmx.getParent()
                    && StringUtils.equals(v2.getParentConcept(),
                        vmx.getParentConcept())) {
                  isBreak = true;
                  break;
                }
              }
            }
            if (isBreak) {
              break;
            }

            Fact[] arr = cell.getParentTuples();
            if (arr != null) {
              for (Fact origTuple : arr) {
                addTupleInfo(origTuple);
                LoggingService
                    .debug("vMerge share tuple: " + origTuple.toString());
              }
            }
          }
        }

        for (SdLogicCell lc : lr.getCells()) {
          SdCell cell = lc.getPrimaryCell();
          cell.getRowIndex();
        }
      } catch (Throwable ex) {
        LoggingService.Error(ex.getMessage());
        ex.printStackTrace();
      }
    } else {
      LoggingService.Error("Error Table construction.");
    }
  }

  /**
   * 判断 当前行 是否有与模板匹配..
   */
  public boolean isCompatibleRow(MapTuple activeTuple, DocumentMapping ctx) {
    // True when some content control in the row maps to an item that descends from activeTuple and
    // has an empty parent concept.
    if (activeTuple != null) {
      List<XdmElement> list = XdmHelper.GetTypedChildren(this, "sdt");
      for (XdmElement e : list) {
        if (e instanceof SdContentControl) {
          IMapInfo vvi = ctx.getMapping(((SdContentControl) e).getSourceTag());
          if (!(vvi instanceof MapItemType))
            continue;
          MapItemType v = (MapItemType) vvi;
          if (v != null && v.isDescedantsOf(activeTuple)
              && StringUtils.isEmpty(v.getParentConcept())) {
            return true;
          }
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Resets each cached cell and drops the list; unlike clear, it leaves _meta attached.
   */
  void reset() {
    if (_cells != null) {
      for (SdCell cell : _cells) {
        cell.reset();
      }
    }
    _cells = null;
  }

  public boolean isDel() {
    // Only the first child element is checked, and only when it is trPr; the row counts as deleted
    // if that trPr has a SlideDocument.del child.
    XdmElement e = XdmHelper.firstElement(this);
    if (e == null || !"trPr".equals(e.getLocalName()))
      return false;
    if (e.element(SlideDocument.del) != null) {
      return true;
    }

    return false;
  }

  public SdContentControl getRowControl() {
    XdmElement p = this.getParent();
    if (p == null)
      return null;
    // Only when the row sits directly inside a presentationml sdtContent does it return the
    // element found by XdmHelper.getParent with "sdt" and "tbl", and only if that element is a
    // content control; every other case gives null.
    if (StringUtils.equals(p.getLocalName(), "sdtContent")
        && StringUtils.equals(p.getNamespaceURI(),
            "http://schemas.openxmlformats.org/presentationml/2006/main")) {
      XdmElement sdtPr = XdmHelper.getParent(p, "sdt", "tbl");
      return (sdtPr instanceof SdContentControl) ? (SdContentControl) sdtPr
          : null;
    }
    return null;
  }
}
