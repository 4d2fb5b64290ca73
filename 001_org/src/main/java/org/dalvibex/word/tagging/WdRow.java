/*
 * Wraps a WordprocessingML table row (w:tr) in the XDM tree. It caches the row's w:tc cells, finds
 * its owning WdTable by walking up the parents, and answers layout questions from the cell
 * metadata and grid spans. Analyze uses the owner table's logic-row matrix to find cells that are
 * vertically merged from rows above. It copies those cells' parent tuple facts into this row's
 * TupleMeta array, which getTuple then searches. Other methods compare rows by content-control
 * tags, remove or wrap controls according to the DocumentMapping, and store row flags as
 * attributes on the element. The helpers that go through _meta iterate the list cached in _cells,
 * so getCells must have filled it and _meta must be set first.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.IXbrlBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.WordUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

/**
 * Represents a wordprocessingml row.
 */
public class WdRow extends WdElement {
	private static final long serialVersionUID = 1L;
	/**
	 * Row metadata. While it is non-null, getCellAt resolves grid columns through spans instead of
	 * physical positions; clear() sets it back to null.
	 */
	RowMeta _meta;
	/**
	 * Lazily filled by getCells with the direct w:tc children. reset() and RowMeta.clearCells set
	 * it to null so that the next getCells reads the tree again.
	 */
	private List<WdCell> _cells;
	/**
	 * Set the first time getOwnerTable finds a WdTable ancestor; no method in this class clears it
	 * afterwards.
	 */
	private WdTable _ownerTable;
	/**
	 * Filled in call order by addTupleInfo. getTuple scans it from the end, so the latest entry
	 * with a given name wins.
	 */
	private TupleMeta[] _tupleMetas;
	public boolean Processed;

	/**
	 * Initializes a new WdRow instance.
	 *
	 * @param prefix	   the namespace prefix of the qualified name, or null
	 * @param localName	the local part of the qualified name.
	 * @param namespaceURI the namespace URI, or null.
	 * @param ownerDoc	 the WordDocument object to which the new element
	 *                     belongs.
	 */
	public WdRow(String prefix, String localName, String namespaceURI, WordDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc, 3);
	}


	/**
	 * With exactCheck, a cell counts only if its valueType equals Digit exactly. Without it, any
	 * valueType with the Digit bit set counts, for example Digit combined with another flag. The
	 * outer while(true) runs only once and ends with false when no cell matches.
	 */
	boolean containNumberCell(boolean exactCheck) {
		Iterator<WdCell> iterator = this._meta.getCellList().iterator();

		while (true) {
			WdCell cell;
			while (iterator.hasNext()) {
				cell = iterator.next();
				if (!exactCheck) {
					if ((cell._meta.valueType & ValueType.Digit) != ValueType.Digit) {
						continue;
					}

					return true;
				}

				if (cell._meta.valueType == ValueType.Digit) {
					return true;
				}
			}

			return false;
		}
	}


	/**
	 * Returns true when every cell except exceptCell has valueType 0. exceptCell is compared by
	 * identity, and a null argument skips nothing; a row with no cells counts as empty.
	 */
	boolean isEmptyLine(WdCell exceptCell) {
		Iterator<WdCell> iterator = this._meta.getCellList().iterator();

		while (true) {
			WdCell cell;
			do {
				if (!iterator.hasNext()) {
					return true;
				}

				cell = iterator.next();
			} while (exceptCell == cell);

			if (cell._meta.valueType != 0) {
				return false;
			}
		}
	}


	int getColumnCount() {
		return this.getCells().size();
	}


	/**
	 * Sums each cell's grid span to get the row's width in grid columns. For example, cells
	 * spanning 1, 2 and 1 give 4, while getColumnCount gives 3.
	 */
	int getLogicColumnCount() {
		int gridCount = 0;

		for (WdCell cell : this.getCells()) {
			gridCount += cell.getGridSpanCount();
		}

		return gridCount;
	}


	/**
	 * Without _meta, colIndex is a physical cell index. With _meta, it is a grid column and the
	 * walk returns the cell whose span covers it. For spans 2, 1, 3: column 1 falls in [0,2) and
	 * gives cell 0, column 2 gives cell 1, and column 4 falls in [3,6) and gives cell 2. Columns
	 * past the last span give null.
	 */
	WdCell getCellAt(int colIndex) {
		if (this._meta == null) {
			return colIndex < this.getCells().size() ? this.getCells().get(colIndex) : null;
		} else {
			int index = 0;
			Iterator<WdCell> iterator = this._meta.getCellList().iterator();

			WdCell cell;
			do {
				if (!iterator.hasNext()) {
					return null;
				}

				cell = iterator.next();
				if (index == colIndex) {
					return cell;
				}

				if (colIndex < index + cell.gridSpan()) {
					return cell;
				}

				index += cell.gridSpan();
			} while (index <= colIndex);

			return null;
		}
	}


	/**
	 * Same span walk as the _meta branch of getCellAt, but it always goes through _meta and has no
	 * physical-index fallback.
	 */
	WdCell getMergedCell(int colIndex) {
		int index = 0;
		Iterator<WdCell> iterator = this._meta.getCellList().iterator();

		WdCell cell;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			cell = iterator.next();
			if (index == colIndex) {
				return cell;
			}

			if (colIndex < index + cell.gridSpan()) {
				return cell;
			}

			index += cell.gridSpan();
		} while (index <= colIndex);

		return null;
	}


	/**
	 * True as soon as one cell's valueType has the Period bit set.
	 */
	boolean cantainPeriodCell() {
		Iterator<WdCell> iterator = this._meta.getCellList().iterator();

		WdCell cell;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			cell = iterator.next();
		} while ((cell._meta.valueType & ValueType.Period) != ValueType.Period);

		return true;
	}


	boolean containHeaderWords() {
		Iterator<WdCell> iterator = this._meta.getCellList().iterator();

		WdCell c;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			c = iterator.next();
		} while (!c.containHeaderWords());

		return true;
	}


	/**
	 * After this, getCellAt falls back to physical indexes, and the _meta-based helpers cannot run
	 * until _meta is assigned again.
	 */
	void clear() {
		if (this._meta != null) {
			this._meta.clearCells();
			this._meta = null;
		}

	}

	@Override
	public void delete() {

		// A detached row is left alone.
		XdmElement node = this.getParent();
		if (node == null) {
			return;
		}

		// A row wrapped in a content control is removed together with its w:sdt, so no empty
		// control stays behind in the table.
		if ("sdtContent".equals(node.getLocalName())
				&& StringUtils.equals(node.getNamespaceURI(), "http://schemas.openxmlformats.org/wordprocessingml/2006/main")) {
			XdmElement sdt = node.getParent();
			XdmElement pp = sdt.getParent();
			if (pp != null) {
				pp.removeChild(sdt);
			}
		} else {
			node.removeChild(this);
		}
	}


	@Override
	public WdTable getOwnerTable() {
		if (this._ownerTable == null) {

			// Walks past any intermediate w:sdt/w:sdtContent wrappers up to the first WdTable
			// ancestor.
			XdmElement p = this.getParent();

			while (p != null) {
				if (p instanceof WdTable) {
					this._ownerTable = (WdTable) ((p instanceof WdTable) ? p : null);
					break;
				}

				p = p.getParent();
			}
		}

		return this._ownerTable;
	}

	/**
	 * Works in two stages. First, a tag shared between this row's direct sdt children and the
	 * other row's gives true. Second, the tag set is widened with the source tags of the controls
	 * in this row's logic row, which includes cells merged in from above. It then returns true if
	 * any logic cell of the other row points to one of those tags. Rows outside the same table
	 * give false.
	 */
	public boolean isCompatibleRow(WdRow row) {
		if (row == null) {
			return false;
		} else {
			// 检查SDT tag是否一样。
			HashSet<String> tags = new HashSet<>();
			Iterator<WdContentControl> sdtIterator = XdmHelper.<WdContentControl>GetTypedChildren(this, "sdt").iterator();

			while (sdtIterator.hasNext()) {
				WdContentControl sdt1 = sdtIterator.next();
				tags.add(sdt1.getTag());
			}

			sdtIterator = XdmHelper.<WdContentControl>GetTypedChildren(row, "sdt").iterator();

			while (sdtIterator.hasNext()) {
				WdContentControl sdt2 = sdtIterator.next();
				if (tags.contains(sdt2.getTag())) {
					return true;
				}
			}

			// 检查是否在同一表中.
			WdTable table = this.getOwnerTable();
			if (table != null) {
				int row1Idx = table.getRows().indexOf(this);
				if (row1Idx != -1) {
					// Logic rows are indexed in parallel with getRows, so a physical row index
					// selects its logic row.
					List<WdLogicRow> lgcRows = table.getLogicRows();
					WdLogicRow logicRow1 = lgcRows.get(row1Idx);
					Iterator<WdLogicCell> cellIterator = logicRow1.getCells().iterator();

					while (cellIterator.hasNext()) {
						WdLogicCell cell = cellIterator.next();
						IWordControl sdt = cell.getTargetControl();
						if (sdt != null) {
							tags.add(sdt.getSourceTag());
						}
					}

					int row2Idx = table.getRows().indexOf(row);
					if (row2Idx == -1 || row2Idx >= lgcRows.size()) {
						return false;
					}

					WdLogicRow logicRow2 = lgcRows.get(row2Idx);
					cellIterator = logicRow2.getCells().iterator();

					while (cellIterator.hasNext()) {
						WdLogicCell cell = cellIterator.next();
						IWordControl sdt = cell.getTargetControl();
						if (sdt != null && tags.contains(sdt.getSourceTag())) {
							return true;
						}
					}

					return false;
				}
			}

			return false;
		}
	}

	/**
	 * Splits tup's direct MapItemType children into two sets. Items whose parent concept is empty
	 * or equals the tuple's concept go into childControlTags; the others go into topControlTags.
	 * The two logic rows are then compared column by column, and the first column where both have
	 * controls decides. Different tags give false. A child tag needs the very same control object,
	 * that is, a cell shared by vertical merge. A top tag needs two distinct controls. Columns
	 * whose tags are in neither set are skipped.
	 */
	public boolean isCompatibleChildTupleRow(WdRow row, ITuple tup) {
		if (row != null && tup != null) {
			HashSet<String> topControlTags = new HashSet<>();
			HashSet<String> childControlTags = new HashSet<>();

			for (IMapInfo subElement : tup.getChildren()) {
				MapItemType itemType = subElement instanceof MapItemType ? (MapItemType) subElement : null;
				if (itemType != null) {
					String tupleName = tup.getConcept();
					String conceptName = itemType.getParentConcept();

					boolean isTopLevelMember = StringUtils.isEmpty(conceptName) || StringUtils.equals(conceptName, tupleName);
					if (isTopLevelMember) {
						childControlTags.add(itemType.getName());
					} else if (!StringUtils.isEmpty(itemType.getParentConcept())) {
						topControlTags.add(itemType.getName());
					}
				}
			}

			// 检查是否在同一表中.
			WdTable table = this.getOwnerTable();
			if (table != null) {
				int row1Idx = table.getRows().indexOf(this);
				int row2Idx = table.getRows().indexOf(row);
				if (row1Idx != -1 && row2Idx != -1 && row2Idx < table.getRows().size()) {
					List<WdLogicRow> lgcRows = table.getLogicRows();
					WdLogicRow logicRow1 = lgcRows.get(row1Idx);
					WdLogicRow logicRow2 = lgcRows.get(row2Idx);
					// Rows with different logic widths cannot line up column by column.
					if (logicRow1.getCells().size() != logicRow2.getCells().size()) {
						return false;
					}

					for (int i = 0; i < logicRow1.getCells().size(); ++i) {
						WdLogicCell sdt1 = logicRow1.getCell(i);
						WdLogicCell sdt2 = logicRow2.getCell(i);
						if (sdt1 != null && sdt2 != null) {
							IContentControl ctlCell1 = sdt1.getTargetControl();
							IContentControl ctlCell2 = sdt2.getTargetControl();
							if (ctlCell1 != null && ctlCell2 != null) {
								String tag = ctlCell1.getTag();
								if (!StringUtils.equals(tag, ctlCell2.getTag())) {
									return false;
								}

								if (childControlTags.contains(tag)) {
									return ctlCell1 == ctlCell2;
								}

								if (topControlTags.contains(tag)) {
									return ctlCell1 != ctlCell2;
								}
							}
						}
					}

					return false;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * The cache is not refreshed when the children change; call reset() to force a reread.
	 */
	public List<WdCell> getCells() {
		if (this._cells == null) {
			this._cells = XdmHelper.<WdCell>GetTypedChildren(this, "tc");
		}

		return this._cells;
	}

	public WdCell getCell(int index) {
		List<WdCell> cells = this.getCells();
		return index > -1 && index < cells.size() ? cells.get(index) : null;
	}

	/**
	 * The newest matching TupleMeta wins. After that, the fact set through setTupleFact is checked
	 * by node name. A null name skips the TupleMeta scan and cannot match the fallback either.
	 */
	public Fact getTuple(QName name) {
		Fact fact;
		if (this._tupleMetas != null && name != null) {
			for (int i = this._tupleMetas.length - 1; i > -1; --i) {
				TupleMeta meta = this._tupleMetas[i];
				if (name.equals(meta.TupleName)) {
					fact = meta.TupleFact;
					return fact;
				}
			}
		}

		if (this._tupleFact != null) {
			if (this._tupleFact.getNodeName().equals(name)) {
				return this._tupleFact;
			}
		}

		return null;
	}


	/**
	 * Returns the internal array itself, or null if no tuple was ever added.
	 */
	public TupleMeta[] getTupleInformations() {
		return this._tupleMetas;
	}

	public int getRowIndex() {
		WdTable table = this.getOwnerTable();
		return table != null ? table.getRows().indexOf(this) : -1;
	}

	public int getGridBefore() {
		XdmElement trPr = this.element("trPr");
		if (trPr != null) {
			XdmElement gridBefore = XdmHelper.element(trPr, "gridBefore");
			if (gridBefore != null) {
				return Int32.parse(gridBefore.getAttributeValue(WordDocument.val), 0);
			}
		}

		return 0;
	}

	/**
	 * Records the fact's name and id at the time of the call. Duplicates are not filtered, and
	 * each append replaces the array with a longer copy.
	 */
	public void addTupleInfo(Fact tup) {
		TupleMeta m = new TupleMeta();
		m.TupleFact = tup;
		m.TupleName = tup.getNodeName();
		m.TupleId = tup.getId();
		if (this._tupleMetas == null) {
			this._tupleMetas = new TupleMeta[]{m};
		} else {
			this._tupleMetas = (TupleMeta[]) ArrayUtil.append(this._tupleMetas, m);
		}

	}

	/**
	 * Null for the last row or when the row cannot be placed in a table.
	 */
	public WdRow getNextRow() {
		WdTable table = this.getOwnerTable();
		if (table != null) {
			int idx = table.getRows().indexOf(this);
			return idx == -1 ? null : (idx + 1 < table.getRows().size() ? table.getRows().get(idx + 1) : null);
		}

		return null;
	}

	public WdRow getPrevRow() {
		WdTable table = this.getOwnerTable();
		if (table != null) {
			int idx = table.getRows().indexOf(this);
			return idx > 0 ? table.getRows().get(idx - 1) : null;
		}

		return null;
	}

	/**
	 * Runs only for a row that has an index in its table, and builds the logic matrix first if it
	 * is missing. A logic cell whose primary cell lies in another row was merged in from above. If
	 * such a cell's control maps to an item inside a MapTuple that contains tuple rows, the row is
	 * nested and addSharedVMergeTuples takes over. Otherwise the parent tuples of every merged-in
	 * primary cell are copied into this row. Throwables are logged and swallowed, so tuple info
	 * added before a failure is kept.
	 */
	public void Analyze(IXbrlBuilder ctx) {
		int rowIndex = this.getRowIndex();
		if (rowIndex != -1) {
			try {
				WdTable table = this.getOwnerTable();
				if (table.getLogicRows() == null) {
					table.normalizeMatrix();
				}

				// 判断当前行是否为嵌套行.
				RowType rt = RowType.None;
				WdLogicRow lgcRow = this.getOwnerTable().getLogicRows().get(rowIndex);

				for (WdLogicCell cell : lgcRow.getCells()) {
					if (cell.getPrimaryCell().getRowIndex() != rowIndex) {
						IWordControl si = cell.getTargetControl();
						if (si == null) {
							continue;
						}

						IMapInfo mi = ctx.getMapping().getMapping(si.getSourceTag());
						MapItemType mapi = ((mi instanceof MapItemType) ? (MapItemType) (mi) : null);
						if (mapi == null || !(mapi.getParent() instanceof MapTuple)
								|| !((MapTuple) mapi.getParent()).containTupleRow()) {
							continue;
						}

						// Later cells do not reset the flag, so a single qualifying merged cell
						// marks the whole row as nested.
						rt = RowType.NestedRow;
					}
				}

				// 如果当前行是嵌套行, 采用另一方法同步合并单元格的嵌套Tuple.
				if (rt == RowType.NestedRow) {
					this.addSharedVMergeTuples(ctx);
					return;
				}

				// addTupleInfo does not filter duplicates, so a primary cell reached through
				// several logic cells adds its tuples each time.
				for (WdLogicCell cell2 : lgcRow.getCells()) {
					WdCell primaryCell = cell2.getPrimaryCell();
					if (primaryCell.getRowIndex() != rowIndex) {
						Fact[] parentTuples = primaryCell.getParentTuples();
						if (parentTuples != null) {
							Fact[] tuples = parentTuples;
							int tupleCount = parentTuples.length;

							for (int i = 0; i < tupleCount; ++i) {
								Fact p = tuples[i];
								this.addTupleInfo(p);
								LoggingService.debug("vMerge share tuple: " + p.toString());
							}
						}
					}
				}

			} catch (Throwable e) {
				LoggingService.Error(e.getMessage());
				e.printStackTrace();
			}
		} else {
			LoggingService.Error("Error Table construction." + this.getInnerText());
		}
	}


	/**
	 * For each merged-in cell mapped to a MapItemType, this checks whether a cell that starts in
	 * this row maps to an item with the same parent object and the same parent concept. If one
	 * does, the row has its own tuple for that parent and sharing stops.
	 */
	private void addSharedVMergeTuples(IXbrlBuilder ctx) {
		int rowIndex = this.getRowIndex();
		if (rowIndex != -1) {
			try {
				WdTable table = this.getOwnerTable();
				if (table.getLogicRows() == null) {
					table.normalizeMatrix();
				}

				WdLogicRow lgcRow = this.getOwnerTable().getLogicRows().get(rowIndex);
				for (WdLogicCell cell : lgcRow.getCells()) {
					WdCell primaryCell = cell.getPrimaryCell();
					if (primaryCell.getRowIndex() != rowIndex) {
						IWordControl si = cell.getTargetControl();
						if (si == null) {
							continue;
						}

						IMapInfo mi = ctx.getMapping().getMapping(si.getSourceTag());
						MapItemType mapi = ((mi instanceof MapItemType) ? (MapItemType) (mi) : null);
						if (mapi == null) {
							continue;
						}

						// 当前行中已有同一父级的数据项时, 不再共享合并单元格的Tuple.
						boolean shareTuples = true;
						for (WdLogicCell ownCell : lgcRow.getCells()) {
							if (ownCell.getPrimaryCell().getRowIndex() != rowIndex) {
								continue;
							}

							IWordControl ownControl = ownCell.getTargetControl();
							if (ownControl == null) {
								continue;
							}

							IMapInfo ownInfo = ctx.getMapping().getMapping(ownControl.getSourceTag());
							MapItemType ownItem = ((ownInfo instanceof MapItemType) ? (MapItemType) (ownInfo) : null);
							if (ownItem != null && ownItem.getParent() == mapi.getParent()
									&& StringUtils.equals(ownItem.getParentConcept(), mapi.getParentConcept())) {
								shareTuples = false;
								break;
							}
						}

						if (!shareTuples) {
							// This break leaves the outer loop, so no merged-in cell after this
							// point shares its tuples either.
							break;
						}

						Fact[] parentTuples = primaryCell.getParentTuples();
						if (parentTuples != null) {
							Fact[] tuples = parentTuples;
							int tupleCount = parentTuples.length;

							for (int i = 0; i < tupleCount; ++i) {
								Fact p = tuples[i];
								this.addTupleInfo(p);
								LoggingService.debug("vMerge share tuple: " + p.toString());
							}
						}
					}
				}

				for (WdLogicCell cell : lgcRow.getCells()) {
					cell.getPrimaryCell().getRowIndex();
				}
			} catch (Throwable e) {
				LoggingService.Error(e.getMessage());
				e.printStackTrace();
			}
		} else {
			LoggingService.Error("Error Table construction.");
		}

	}


	/**
	 * True if any physical cell's control maps to a MapItemType that descends from tup and has no
	 * parent concept of its own.
	 */
	public boolean isCompatibleRow(MapTuple tup, DocumentMapping docMapping) {
		if (tup == null) {
			return false;
		} else {
			for (WdCell cell : this.getCells()) {
				IContentControl si = cell.getTargetControl();
				if (si == null) {
					continue;
				}

				IMapInfo m = docMapping.getMapping(si.getTag());
				MapItemType mi = ((m instanceof MapItemType) ? (MapItemType) (m) : null);
				if (mi != null && mi.isDescedantsOf(tup) && StringUtils.isEmpty(mi.getParentConcept())) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Resets each cached cell before dropping the cache; _meta is left untouched.
	 */
	void reset() {
		if (this._cells != null) {
			Iterator<WdCell> iterator = this._cells.iterator();

			while (iterator.hasNext()) {
				WdCell c = iterator.next();
				c.reset();
			}
		}

		this._cells = null;
	}

	/**
	 * True only when the first child element is w:trPr and it contains w:del, the tracked-deletion
	 * mark for a row.
	 */
	public boolean isDel() {
		XdmElement pr = XdmHelper.firstElement(this);
		if (pr == null) {
			return false;
		} else {
			return !"trPr".equals(pr.getLocalName()) ? false : pr.element(WordDocument.del) != null;
		}
	}

	/**
	 * A row-level control exists only when the row sits directly in a w:sdtContent. The enclosing
	 * w:sdt is then looked up with XdmHelper.getParent, passing "tbl" as its last argument.
	 */
	public WdContentControl getRowControl() {
		XdmElement sdtContent = this.getParent();
		if (sdtContent == null) {
			return null;
		} else if (StringUtils.equals(sdtContent.getLocalName(), "sdtContent") && StringUtils.equals(sdtContent.getNamespaceURI(), "http://schemas.openxmlformats.org/wordprocessingml/2006/main")) {
			XdmElement sdt = XdmHelper.getParent(sdtContent, "sdt", "tbl");
			return sdt instanceof WdContentControl ? (WdContentControl) sdt : null;
		} else {
			return null;
		}
	}

	/**
	 * Moving the row must carry its wrapping row control with it; otherwise the row element alone
	 * is moved.
	 */
	public XdmElement getMoveTarget() {
		WdContentControl mtc = this.getRowControl();
		return mtc != null ? mtc : this;
	}

	public WdContentControl getMoveTargetControl() {
		return this.getRowControl();
	}


	/**
	 * A row is a header unless some cell's control maps to a MapItemType that is not a caption.
	 * Rows with no controls or with unmapped controls therefore count as headers.
	 */
	public boolean isHeaderRow(DocumentMapping mapping) {
		boolean isHeaderRow = true;
		Iterator<WdCell> iterator = this.getCells().iterator();

		while (true) {
			WdCell cell;
			IWordControl sdt;
			do {
				if (!iterator.hasNext()) {
					return isHeaderRow;
				}

				cell = iterator.next();
				sdt = cell.getTargetControl();
			} while (sdt == null);

			IMapInfo mi = mapping.getMapping(sdt.getTag());
			if (mi != null && mi instanceof MapItemType && !((MapItemType) mi).getIsCaption()) {
				isHeaderRow = false;
				break;
			}
		}

		return isHeaderRow;
	}

	private Fact _tupleFact;

	public Fact getTupleFact() {
		return this._tupleFact;
	}

	/**
	 * Overloaded by argument type: a Fact sets _tupleFact, while the boolean overload below sets
	 * the _isTupleFact flag.
	 */
	public void setTupleFact(Fact value) {
		this._tupleFact = value;
	}

	private boolean _isTupleFact;

	public boolean isTupleFact() {
		return this._isTupleFact;
	}

	public void setTupleFact(boolean value) {
		this._isTupleFact = value;
	}

	/**
	 * Merge wins at once if any cell has it. Otherwise the result is Restart if any cell restarts,
	 * and None when no cell is vertically merged.
	 */
	public VerticalMergeType getMergeType() {
		VerticalMergeType result = VerticalMergeType.None;
		Iterator<WdCell> iterator = this.getCells().iterator();

		while (iterator.hasNext()) {
			WdCell cell = iterator.next();
			VerticalMergeType vt = cell.getVerticalMergeType();
			if (vt == VerticalMergeType.Merge) {
				result = VerticalMergeType.Merge;
				break;
			}

			if (vt == VerticalMergeType.Restart) {
				result = VerticalMergeType.Restart;
			}
		}

		return result;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		WdCell cell;
		// The update clause appends each trimmed cell text after the separator check, so cells are
		// joined by single spaces. Empty texts at the start add no separator.
		for (Iterator<WdCell> iterator = this.getCells().iterator(); iterator.hasNext(); sb.append(CLRString.trimAll(cell.getInnerText()))) {
			cell = iterator.next();
			if (sb.length() != 0) {
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * Generates an item markup id when none is given. The control is inserted before the row
	 * first, while the row still marks the position, and then the row is moved into the control's
	 * content. The control is flagged as retagged.
	 */
	public WdContentControl wrapContentControl(String markupId, String title) {
		if (StringUtils.isEmpty(markupId)) {
			markupId = WordUtils.generateMarkupID(MapType.Item);
		}

		WordDocument doc = this.getOwnerDocument();
		WdContentControl newControl = WdContentControl.create(doc, markupId, "GBC11111111111111111111111111111", title);
		XdmElement content = newControl.getContent();
		this.getParent().insertBefore(newControl, this);
		content.appendChild(this);
		newControl.setShowingPlcHdr(false);
		newControl.setRetagged(true);
		return newControl;
	}

	/**
	 * Builds w:sdt, w:sdtPr, w:tag@w:val=markupId and w:sdtContent by hand. The cast relies on the
	 * document creating a WdContentControl for w:sdt. Unlike wrapContentControl, the control is
	 * not flagged as retagged.
	 */
	public WdContentControl wrapSimpleControl(String markupId) {
		if (StringUtils.isEmpty(markupId)) {
			markupId = WordUtils.generateMarkupID(MapType.Item);
		}

		WordDocument doc = this.getOwnerDocument();
		WdContentControl newControl = (WdContentControl) doc.createElement("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		XdmElement sdtPr = doc.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		newControl.appendChild(sdtPr);
		XdmElement tag = doc.createElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		sdtPr.appendChild(tag);
		tag.setAttribute(WordDocument.val, markupId);
		XdmElement content = doc.createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		newControl.appendChild(content);
		this.getParent().insertBefore(newControl, this);
		content.appendChild(this);
		newControl.setShowingPlcHdr(false);
		return newControl;
	}

	/**
	 * True as soon as a non-null cell does not hide its top and bottom borders. When all cells
	 * hide them, it falls back to a left border on the first cell or on the last cell.
	 */
	public boolean hasRowBorder() {
		Iterator<WdCell> iterator = this.getCells().iterator();

		WdCell cell1;
		do {
			if (!iterator.hasNext()) {
				if (!this.getCells().isEmpty()) {
					if (this.getCell(0).hasLeftBorder()) {
						return true;
					}

					WdCell cell = this.getCell(this.getCells().size() - 1);
					if (cell != null && cell.hasLeftBorder()) {
						return true;
					}
				}

				return false;
			}

			cell1 = iterator.next();
		} while (cell1 == null || cell1.isHiddenTopBottomBorder());

		return true;
	}

	/**
	 * Skips sections that need no tagging and defaults to RemoveRowControl. It collects every
	 * WdContentControl in the row's cells. The first mapped control whose cell address lies in a
	 * logic table decides: if that logic row has any item mapping, hasItemMapping is set. A
	 * control mapped to a MapItemType also sets it, and a HeaderRow key action keeps the whole row
	 * as it is.
	 */
	public void keepColumnControls(DocumentMapping docMapping, MapSection section, KeepColumnControlType controlType) {

		if (section == null || !section.isTaggingRequired()) {
			return;
		}

		if (controlType == null) {
			controlType = KeepColumnControlType.RemoveRowControl;
		}

		MapLogicSection logicSection = new MapLogicSection(section, null, null);
		MapLogicTable logicTable = null;


		WdRow row = this;
		boolean hasItemMapping = false;
		boolean hasNonItemTag = false;
		List<WdContentControl> controls = new ArrayList<WdContentControl>();
		boolean findMapping = false;
		for (WdCell cell : row.getCells()) {
			for (IWordControl sdt : cell.getCellControls()) {
				if (sdt == null || !(sdt instanceof WdContentControl)) {
					continue;
				}

				WdContentControl cc = (WdContentControl) sdt;
				IMapInfo mi = docMapping.getMapping(cc.getSourceTag());
				MapInfo mp = mi instanceof MapInfo ? (MapInfo) mi : null;

				controls.add(cc);

				if (!findMapping && mp != null) {
					// 根据单元格地址找到对应的逻辑表格.
					if (logicTable == null) {
						if (logicSection != null && !StringUtils.isEmpty(mp.getCellAddress())) {
							int tid = StringHelper.getTableIDFromCellAddress(mp.getCellAddress());
							logicTable = logicSection.logicTables.get(tid);
						}
					}

					// 如果已经在某个表格里面.
					if (!hasItemMapping && logicTable != null && !StringUtils.isEmpty(mp.getCellAddress())) {
						int rowIdx = StringHelper.getRowIndexFromCellAddress(mp.getCellAddress());
						MapLogicRow lmrow = logicTable.getRow(rowIdx);
						if (lmrow != null) {
							for (MapLogicCell lmcell : lmrow.cells.values()) {
								if (lmcell.getActiveMapping() instanceof MapItemType) {
									hasItemMapping = true;
									break;
								}
							}

							findMapping = true;
						}
					}
				}

				if (mp instanceof MapItemType) {
					hasItemMapping = true;
				}

				if (mp != null && mp.hasKeyAction(KeyActionType.HeaderRow)) {
					hasNonItemTag = true;
					// This break leaves only the inner loop, so controls in later cells are still
					// collected.
					break;
				}
			}
		}

		// 表头行, 或有控件但没有数据项映射的行, 保留控件.
		if (hasNonItemTag) {
			return;
		}

		// A row with controls but no item mapping keeps them. A row with no controls at all goes
		// on to the removal steps.
		if (!hasItemMapping && controls.size() > 0) {
			return;
		}

		// 第一行保持原样,不去除控件
		if (this.getRowIndex() == 0) {
			return;
		}

		WdContentControl rcc = row.getRowControl();
		// The row is read again after each removal because unwrapping one row control can leave
		// the row inside another w:sdtContent; the loop peels off every layer.
		while (rcc != null) {
			rcc.removeControlOnly();
			rcc.setRemoved(true);
			rcc = row.getRowControl();
		}

		// 删除控件.
		if (controlType == KeepColumnControlType.RemoveRowControl) {
			for (WdContentControl cc : controls) {
				switch (cc.getControlType()) {
					case wdContentControlCheckBox:
						continue;
					default:
						break;
				}

				IMapInfo m = docMapping.getMapping(cc.getSourceTag());
				ControlType ct = ControlType.Default;
				if (m instanceof MapItemType) {
					ct = ((MapItemType) m).getControlType();
				} else if (m instanceof MapPlaceholder) {
					ct = ((MapPlaceholder) m).getControlType();
				}

				switch (ct) {
					case CustomCheckbox:
					case ConfirmCheckbox:
					case CustomMultiCheck:
					case SingleCheckbox:
						continue;
					case Default:
					default:
						break;
				}

				cc.removeControlOnly();
				cc.setRemoved(true);
			}
		} else if (controlType == KeepColumnControlType.Default) {
			// Default keeps picture, combo box, dropdown, date and checkbox controls, unlocked,
			// and unwraps the rest.
			for (WdContentControl cc : controls) {
				switch (cc.getControlType()) {
					case wdContentControlPicture:
					case wdContentControlComboBox:
					case wdContentControlDropdownList:
					case wdContentControlDate:
					case wdContentControlCheckBox:
						cc.lockControl(false);
						break;
					default:
						cc.removeControlOnly();
						cc.setRemoved(true);
						break;
				}
			}
		}

		// Drops each cell's control reference and resets the cell so that later lookups see the
		// changed tree.
		for (WdCell cell : row.getCells()) {
			cell.setCellControl(null);
			cell.reset();
		}

	}


	/**
	 * True if any non-null cell's trimmed text is non-empty and StringHelper.isDecimal accepts it.
	 */
	public boolean isDataRow() {
		Iterator<WdCell> iterator = this.getCells().iterator();

		WdCell cell;
		String text;
		do {
			do {
				if (!iterator.hasNext()) {
					return false;
				}

				cell = iterator.next();
			} while (cell == null);

			text = CLRString.trimAll(cell.getInnerText());
		} while (text.length() <= 0 || !StringHelper.isDecimal(text));

		return true;
	}

	/**
	 * Flag stored as the attribute recall="true"; clearing it removes the attribute.
	 */
	public boolean isRecall() {
		return "true".equals(this.getAttributeValue("recall"));
	}

	public void setRecall(boolean value) {
		if (value) {
			this.setAttribute("recall", "true");
		} else {
			this.removeAttributeNode("recall");
		}

	}

	public boolean isTagNoControl() {
		return "true".equals(this.getAttributeValue("no-control"));
	}

	public void setTagNoControl(boolean value) {
		if (value) {
			this.setAttribute("no-control", "true");
		} else {
			this.removeAttributeNode("no-control");
		}

	}


	/**
	 * Uses the owner table's map table when none is passed. The first cell whose control tag is
	 * found in the map table decides the answer; the cells after it are not examined.
	 */
	public boolean isTitleRow(MapLogicTable mapTable) {
		if (mapTable == null) {
			WdTable wt = this.getOwnerTable();
			mapTable = wt != null ? wt.getMapTable() : null;
		}

		if (mapTable == null) {
			return false;
		} else {
			for (int cellIndex = 0; cellIndex < this.getCells().size(); ++cellIndex) {
				WdCell cell = this.getCell(cellIndex);
				if (cell != null) {
					IWordControl sdt = cell.getTargetControl();
					if (sdt != null) {
						MapLogicCell lgcCell = mapTable.getCell(sdt.getTag());
						if (lgcCell != null) {
							return lgcCell.row != null && lgcCell.row.isTitleRow();
						}
					}
				}
			}

			return false;
		}
	}

	/**
	 * Checks the row control's mapping first, then the content control of each cell in order. The
	 * first cell address that contains an "R" gives the result: the address up to and including
	 * that "R", so "xRy" yields "xR". Addresses without an R are skipped. An empty string means
	 * nothing was found or docMapping is null.
	 */
	public String getTabId(DocumentMapping docMapping) {
		if (docMapping == null) {
			return "";
		} else {
			WdContentControl rowControl = this.getRowControl();
			if (rowControl != null) {
				IMapInfo m1 = docMapping.getMapping(rowControl.getTag());
				if (m1 != null && m1.getCellAddress() != null) {
					int idx = m1.getCellAddress().indexOf("R");
					if (idx != -1) {
						return m1.getCellAddress().substring(0, idx + 1);
					}
				}
			}

			for (WdCell cell : this.getCells()) {
				IWordControl sdt = cell.getContentControl();
				if (sdt != null) {
					IMapInfo m1 = docMapping.getMapping(sdt.getTag());
					if (m1 != null && m1.getCellAddress() != null) {
						int idx = m1.getCellAddress().indexOf("R");
						if (idx != -1) {
							return m1.getCellAddress().substring(0, idx + 1);
						}
					}
				}
			}

			return "";
		}
	}


	/**
	 * Unlike getTabId, this stops at the first mapping with any cell address, even one without an
	 * R, and compares it with startsWith. The result is null when undecided, so it must not be
	 * unboxed unchecked.
	 */
	Boolean isTabOf(String tabId, DocumentMapping docMapping) {
		if (docMapping != null && !StringUtils.isEmpty(tabId)) {
			WdContentControl rowControl = this.getRowControl();
			if (rowControl != null) {
				IMapInfo m1 = docMapping.getMapping(rowControl.getTag());
				if (m1 != null && m1.getCellAddress() != null) {
					return m1.getCellAddress().startsWith(tabId);
				}
			}

			for (WdCell cell : this.getCells()) {
				IWordControl sdt = cell.getContentControl();
				if (sdt != null) {
					IMapInfo m1 = docMapping.getMapping(sdt.getTag());
					if (m1 != null && m1.getCellAddress() != null) {
						return m1.getCellAddress().startsWith(tabId);
					}
				}
			}

			return null;
		} else {
			return null;
		}
	}

	public boolean isIgnoreVerticalRule() {
		return "1".equals(this.getAttributeValue("ignoreVerticalRule"));
	}

	public void setIgnoreVerticalRule(boolean val) {
		if (val) {
			this.setAttribute("ignoreVerticalRule", "1");
		} else {
			this.removeAttributeNode("ignoreVerticalRule");
		}

	}

	/**
	 * Parses "index:flag" pairs separated by "|"; a flag of "1" gives true and any other value
	 * gives false. For example, "0:1|2:-1" gives {0=true, 2=false}. Pairs without exactly two
	 * parts, or with a negative or unparsable index, are skipped. A missing attribute gives null,
	 * not an empty map.
	 */
	public Map<Integer, Boolean> getRowWeight() {
		String weight = this.getAttributeValue("rowWeight");
		if (StringUtils.isEmpty(weight)) {
			return null;
		} else {
			Map<Integer, Boolean> map = new HashMap<>();
			String[] parts = StringUtils.split(weight, '|');
			int partCount = parts.length;

			for (int i = 0; i < partCount; ++i) {
				String s = parts[i];
				String[] ex = StringUtils.split(s, ':');
				if (ex.length == 2) {
					int cellIndex = Int32.parse(ex[0], -1);
					boolean val = "1".equals(ex[1]);
					if (cellIndex > -1) {
						map.put(cellIndex, val);
					}
				}
			}

			return map;
		}
	}

	/**
	 * Writes the format getRowWeight reads, with "-1" for false, in the map's iteration order. A
	 * null or empty map removes the attribute.
	 */
	public void setRowWeight(Map<Integer, Boolean> rw) {
		if (rw != null && !rw.isEmpty()) {
			StringBuilder sb = new StringBuilder();

			for (Map.Entry<Integer, Boolean> e : rw.entrySet()) {
				if (sb.length() != 0) {
					sb.append("|");
				}

				sb.append(e.getKey()).append(":").append(e.getValue().booleanValue() ? "1" : "-1");
			}

			this.setAttribute("rowWeight", sb.toString());
		} else {
			this.removeAttributeNode("rowWeight");
		}

	}

	/**
	 * Three states: null when the attribute is absent, otherwise true only for "1".
	 */
	public Boolean isSwapSign() {
		String val = this.getAttributeValue("swapSign");
		if (StringUtils.isEmpty(val)) {
			return null;
		} else {
			return "1".equals(val);
		}
	}

	public void setSwapSign(Boolean swapSign) {
		if (swapSign == null) {
			this.removeAttributeNode("swapSign");
		} else {
			this.setAttribute("swapSign", swapSign ? "1" : "0");
		}

	}


	/**
	 * Hidden only when w:trPr contains a w:hidden element.
	 */
	public boolean isHidden() {
		XdmElement trPr = this.element("trPr");
		if (trPr != null) {
			XdmElement hidden = XdmHelper.element(trPr, "hidden");
			return hidden != null;
		} else {
			return false;
		}
	}

	/*
	 * 清除表格行从指定列起的控件, 保留前面的列
	 */

	public boolean removeTailControls(int headerCellCount) {
		// Works on physical cell positions from headerCellCount to the end. It calls
		// removeControlOnly on each cell's content control and reports whether at least one was
		// found.
		boolean removed = false;
		int colCount = this.getCells().size();

		for (int i = headerCellCount; i < colCount; ++i) {
			WdCell cell = this.getCell(i);
			WdContentControl sdt = cell.getContentControl();
			if (sdt != null) {
				sdt.removeControlOnly();
				removed = true;
			}
		}

		return removed;
	}

	/**
	 * Used only by Analyze to tell nested rows from ordinary ones.
	 */
	enum RowType {
		None,
		NestedRow
	}

	/**
	 * Reads and clears the owner row's _cells list directly. It therefore needs ownerRow to be set
	 * and the list to be filled by getCells.
	 */
	class RowMeta {
		WdRow ownerRow;

		void clearCells() {
			Iterator<WdCell> iterator = this.ownerRow._cells.iterator();

			while (iterator.hasNext()) {
				WdCell cell = iterator.next();
				cell.clear();
			}

			// Setting the list to null forces the next getCells to read the w:tc children again.
			this.ownerRow._cells = null;
		}

		public List<WdCell> getCellList() {
			return this.ownerRow._cells;
		}
	}
}
