package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import system.lang.Decimal;
import system.lang.Int32;
import system.xmlmind.util.ArrayUtil;

class ConceptTagger {

	private final static Logger logger = LoggerFactory.getLogger(ConceptTagger.class);

	final int columnCount;
	private DataMatrix matrix;
	private DataTable dataTable;
	private MapLogicTable mapTable;
	private String text;
	private WdLogicTable logicTable;

	private XmtTemplate template;
	private TaxonomySet taxonomy;
	String label;
	private List<String> labels;
	private List<String> texts;

	final StringCache cache;
	private final AxisTagContext axisContext;
	private List<RowRegion> regions;

	TableRow[] rows;

	// When a table repeats its header, keeps the header block that matches best
	// and releases the rows outside of it.
	private void fixHeaderRows() {
		MapSection section = this.mapTable.getSection();
		if (section.hasKeyCode(KeyActionType.Dummy, "IGNORE_HEADER_CHECK"))
			return;

		if (!section.containsTupleRow())
			return;
		if (section.getTitle() != null) {
			if (section.getTitle().contains("主要财务指标"))
				return;
		}

		boolean resolved = true;
		for (int i = 2; i < this.matrix.rows.length; i++) {
			TagRow r = this.matrix.rows[i];
			if (r != null && !r.checkResolved(false, null)) {
				resolved = false;
			}
		}
		if (resolved)
			return;

		int headerCount = 0;
		List<Integer> hRows = new ArrayList<Integer>();
		int len = this.rows.length;
		for (int i = 0; i < len; i++) {
			TableRow r = rowAt(i);
			if (r != null) {
				// A row with two or fewer cells ends the whole check.
				if (r.cells.length <= 2)
					return;

				if (r.getRowType() == RowType.Header) {
					headerCount++;
					hRows.add(i);

					// Consecutive header rows form one block; i jumps past them so the block
					// counts once.
					for (int j = i + 1; j < len; j++) {
						TableRow r1 = rowAt(j);
						if (r1 == null || r1.getRowType() != RowType.Header)
							break;

						hRows.add(j);
						i = j;
					}
				}
			}
		}

		// Together with the next check, this continues only for exactly one template header block
		// starting at row 0 or 1.
		if (headerCount == 1 && hRows.get(0) > 1)
			return;
		if (headerCount != 1)
			return;

		List<TagRow[]> hdrBlocks = new ArrayList<TagRow[]>();
		int rowsCount = matrix.rows.length;
		// The last matrix row cannot start a header block.
		for (int i = 0; i < rowsCount - 1; i++) {
			TagRow r = matrix.rows[i];
			if (r != null && !r.checkResolved(false, null) && r.hasAllTexts()) {
				boolean bodyRow = false;

				// A row whose first binding is the single link of a template body row is data,
				// even when it looks like a header.
				CellBinding cell0 = r.getCell(0);
				if (cell0 != null && cell0.mappings instanceof IMapInfo) {
					for (int rIndex = 0; rIndex < this.rows.length; rIndex++) {
						TableRow r2 = rowAt(rIndex);
						if (r2 != null) {
							TableCell tc0 = r2.getCell(0);
							if (tc0 != null && tc0.getPrimaryMapInfo() == cell0.mappings) {
								if (tc0.links != null && tc0.links.length == 1 && tc0.links[0] == cell0)
									bodyRow = r2.getRowType() == RowType.Body;
								break;
							}
						}
					}
				}

				if (!bodyRow) {
					TagRow[] hRows1 = new TagRow[] { r };
					for (int j = i + 1; j < rowsCount; j++) {
						TagRow r2 = matrix.rows[j];
						if (r2 == null || r2.checkResolved(false, null) || !r2.hasAllTexts())
							break;

						hRows1 = (TagRow[]) ArrayUtil.append(hRows1, r2);
						i = j;
					}
					hdrBlocks.add(hRows1);
				}
			}
		}

		if (hdrBlocks.size() == 1) {
			return;
		}

		boolean hasMapItem = false;
		Map<Integer, List<String>> colTypeMap = null;
		for (int i = 0; i < this.columnCount; i++) {
			for (int j = 0, len2 = this.rows.length; j < len2; j++) {
				TableCell cell = getCellAt(j, i);
				if (cell != null && cell.getPrimaryMapInfo() instanceof MapItemType) {
					MapItemType item = (MapItemType) cell.getPrimaryMapInfo();
					String listTypes = item.getListTypes();
					// Only the first numeric, boolean or date concept found sets hasMapItem; after
					// that, date concepts no longer add the "date" type.
					if (!hasMapItem) {
						XbrlConcept c = item.getXbrlConcept();
						if (c == null) {
							continue;
						}
						if (c.isSimpleNumeric() || c.isTypeOf(ConceptType.BooleanItem)) {
							hasMapItem = true;
						} else if (c.isDateItem() || c.isDateTimeItem()) {
							hasMapItem = true;
							// Date concepts contribute a "date" list type so date values in a
							// column can be told from header text.
							listTypes = listTypes == null ? "date" : listTypes + "|date";
						}
					}

					if (StringUtils.isEmpty(listTypes))
						continue;

					if (colTypeMap == null)
						colTypeMap = new HashMap<Integer, List<String>>();

					List<String> list = colTypeMap.get(i);
					if (list == null) {
						list = new ArrayList<String>();
						colTypeMap.put(i, list);
					}
					String[] listArray = StringUtils.split(listTypes.toLowerCase(), '|');
					for (String s : listArray) {
						if (!list.contains(s))
							list.add(s);
					}
				}
			}
		}

		boolean validByType = false;
		if (colTypeMap != null) {

			for (Integer h : hRows) {
				TableRow r = rowAt(h);
				if (r == null)
					continue;

				for (Map.Entry<Integer, List<String>> entry : colTypeMap.entrySet()) {
					TableCell cell = r.getCell(entry.getKey());
					if (cell == null || cell.links == null || cell.links.length == 0)
						continue;

					validByType = true;
					for (CellBinding lnk : cell.links) {
						int col = lnk.column;

						// Walks the blocks backwards so removing an emptied block does not shift
						// the ones still to visit.
						for (int m = hdrBlocks.size(); --m > -1;) {
							TagRow[] rows = hdrBlocks.get(m);
							for (int n = rows.length; --n > -1;) {
								TagRow tagRow = rows[n];
								CellBinding lnk2 = tagRow.getCell(col);
								if (lnk2 != null && lnk2.text != null) {

									// A row whose text in a typed column reads as a value of that
									// type is data, not a repeated header, so it leaves the block.
									if (StringHelper.isTypeOf(lnk2.text, entry.getValue(), true))
										rows = (TagRow[]) ArrayUtil.remove(rows, tagRow);
								}
							}
							if (rows.length == 0)
								hdrBlocks.remove(m);
							else
								hdrBlocks.set(m, rows);
						}
					}
				}
			}
		}
		if (hdrBlocks.size() <= 1)
			return;

		if (!(colTypeMap != null && validByType) && !hasMapItem)
			return;

		double[] mProb = new double[hdrBlocks.size()];
		for (int i = 0; i < hdrBlocks.size(); i++) {
			TagRow[] hRows1 = hdrBlocks.get(i);
			// A block whose row count differs from the template header cannot line up row by row,
			// so it scores 0.
			if (hRows1.length != hRows.size()) {
				mProb[i] = 0;
				continue;
			}

			int j = -1;
			int count1 = 0;
			int count2 = 0;
			for (int iRow : hRows) {
				TableRow r = rowAt(iRow);
				j++;
				if (r == null)
					continue;

				TagRow r2 = hRows1[j];
				for (TableCell c : r.cells) {
					if (c == null || StringUtils.isEmpty(c.text))
						continue;
					count1++;

					for (CellBinding cb : r2.cells) {
						// Texts are compared by reference, so a header text counts only when both
						// sides hold the same String instance.
						if (cb != null && cb.text == c.text) {
							count2++;
							break;
						}
					}
				}
			}

			// Score is the share of non-empty template header texts found in the block, e.g. 4 of
			// 5 gives 0.8.
			mProb[i] = count2 * 1.0 / count1;
		}

		double max = mProb[0];
		int maxIndex = 0;

		// When the first header block scores at least 0.8 it is kept even if a later block scores
		// higher, e.g. scores [0.85, 0.95] keep block 0 while [0.5, 0.9] keep block 1.
		int firstOp = max >= 0.8 ? 0 : -1;
		for (int i = 1; i < mProb.length; i++) {
			if (mProb[i] > max) {
				max = mProb[i];
				maxIndex = i;
			}
			if (firstOp == -1 && mProb[i] >= 0.8) {
				firstOp = i;
			}
		}
		if (firstOp != -1 && firstOp == 0 && maxIndex != firstOp)
			maxIndex = firstOp;

		TagRow[] match = hdrBlocks.get(maxIndex);
		if (hdrBlocks.size() > 2) {
			logger.info(dataTable.table.getTitle() + " check more headers");
		}

		int start = -1;
		int end = -1;
		for (int i = 0, len2 = hdrBlocks.size(); i < len2; i++) {
			TagRow[] rows = hdrBlocks.get(i);
			if (rows != match)
				continue;

			if (i == 0) {
				start = 0;
				rows = hdrBlocks.get(i + 1);
				// The kept range runs from the chosen block's first row to the row before the next
				// block; the last block runs to the end.
				end = ArrayUtils.indexOf(this.matrix.rows, rows[0]) - 1;
			} else if (i == len2 - 1) {
				start = ArrayUtils.indexOf(this.matrix.rows, rows[0]);
				end = this.matrix.rows.length - 1;
			} else {
				start = ArrayUtils.indexOf(this.matrix.rows, rows[0]);
				rows = hdrBlocks.get(i + 1);
				end = ArrayUtils.indexOf(this.matrix.rows, rows[0]) - 1;
			}

			break;
		}
		// end == 0 would keep only row 0.
		if (start < 0 || end < 0 || end < start || end == 0)
			return;

		logger.info("more headers: " + dataTable.table.getTitle());
		for (TagRow[] rows : hdrBlocks) {
			if (rows != match)
				logger.info("remove: " + rows[0]);
			else
				logger.info("select: " + match[0]);
		}

		// A single-row match keeps every row from start to the end of the table.
		if (match.length == 1)
			end = matrix.rows.length;
		for (int i = 0, len2 = this.matrix.rows.length; i < len2; i++) {
			if (i < start || i > end) {
				// Word rows are looked up by matrix row index, so the two must stay aligned.
				WdRow r = this.dataTable.table.getRow(i);
				WdContentControl wc = r.getRowControl();
				if (wc != null) {
					wc.removeControlOnly();
				}

				WdCell cell = r.getCell(0);
				if (cell != null) {
					cell.setConfirmed(true);
					cell.setDynamicRow(false);
					cell.setPatchTagged(true);

					IWordControl cc = cell.getTargetControl();
					if (cc != null) {
						cc.removeControl(false);
					}
				}
			}
		}

	}

	private TableRow rowAt(int i) {
		return (i > -1 && i < this.rows.length) ? this.rows[i] : null;
	}

	private void confirmYearCells() {
		if (!StringUtils.contains(this.mapTable.getSection().getTitle(), "报告分部的财务信息"))
			return;

		boolean matchValue = false;
		for (int i = 2, len = this.matrix.rows.length; i < len; i++) {
			TagRow r = this.matrix.rows[i];
			if (r == null)
				continue;
			// The first row from index 2 on that resembles row 0 starts a repeated header; that
			// row and every row below get their first cell confirmed.
			if (r.isSimilarTo(this.matrix.rows[0])) {
				matchValue = true;
				for (int j = i; j < len; j++) {
					WdRow r1 = this.dataTable.table.getRow(j);
					WdCell cell = r1.getCell(0);
					if (cell != null) {
						cell.setConfirmed(true);
						cell.setDynamicRow(false);
						cell.setPatchTagged(true);
					}
				}
				break;
			}
		}
		if (!matchValue || this.matrix.rows.length <= 1)
			return;

		WdRow r1 = this.dataTable.table.getRow(1);
		WdCell cell = r1.getCell(0);
		String text = ((cell != null) ? cell.getInnerText() : "");
		// Row 1's first cell is confirmed only when it reads like a year label, e.g.
		// "2021年12月31日": it holds "年", is longer than 5 characters and its first four characters
		// parse to a non-zero number.
		if (cell != null && text.contains("年") && text.length() > 5 && Int32.parse(text.substring(0, 4), 0) != 0) {
			cell.setConfirmed(true);
			cell.setDynamicRow(false);
			cell.setPatchTagged(true);
		}
	}

	// Links an unlinked total row when one of its values equals the sum of the values above.
	private void fixTotalRow() {
		int rowsCount = ((this.rows != null) ? getRows().length : 0);
		if (rowsCount <= 2)
			return;

		TableCell cell = getCellAt(rowsCount - 1, 0);
		if (cell == null || cell.links != null)
			return;

		if (!"合计".equals(cell.text))
			return;

		int matrixRows = ((this.matrix.rows != null) ? this.matrix.rows.length : 0);
		if (matrixRows <= 2)
			return;

		CellBinding b = this.matrix.rows[matrixRows - 1].getCell(0);
		if (b == null || !StringUtils.isEmpty(b.text))
			return;

		MapLogicRow nextRow = this.mapTable.getRow(rowsCount - 1);
		int last = (nextRow != null) ? nextRow.getRowIndex() : -1;
		if (last < 1)
			return;
		// last becomes the nearest non-empty template row above the total; it stays rowsCount - 2
		// when none is found.
		last = rowsCount - 2;
		for (int i = last; i > 0; i--) {
			nextRow = this.mapTable.getRow(i);
			if (nextRow != null && !nextRow.isEmpty()) {
				last = i;
				break;
			}
		}
		if (!rowMatchesTags(this.mapTable.getRow(rowsCount - 1), last, null))
			return;

		boolean match = false;
		for (CellBinding cb : this.matrix.rows[matrixRows - 1].cells) {
			if (cb != null && !StringUtils.isEmpty(cb.text)) {
				int col = cb.column;

				WdLogicCell lgc1 = this.dataTable.table.getLogicCell(matrixRows - 1, col);
				// Only primary logic cells are read, so a merged cell's value is counted once.
				if (lgc1 == null || !lgc1.IsPrimaryCell(matrixRows - 1, col))
					continue;

				String s1 = StringHelper.trimNumber(lgc1.getCellText());
				Decimal d1 = !StringUtils.isEmpty(s1) ? Decimal.parse(s1) : null;
				if (d1 == null)
					continue;

				BigDecimal d = BigDecimal.ZERO;
				// Row 0 is left out of the sum as the header; e.g. 10, 20 and 30 above a 60 match.
				for (int j = matrixRows - 2; j > 0; j--) {
					WdLogicCell lgc = this.dataTable.table.getLogicCell(j, col);
					if (lgc == null || !lgc.IsPrimaryCell(j, col))
						continue;

					s1 = StringHelper.trimNumber(lgc.getCellText());
					Decimal d2 = !StringUtils.isEmpty(s1) ? Decimal.parse(s1) : null;
					if (d2 == null)
						continue;

					d = d.add(d2);
				}

				// compareTo ignores scale, so 60 and 60.00 are equal.
				if (d.compareTo(d1) == 0) {
					match = true;
					break;
				}
			}
		}
		if (!match)
			return;

		cell.addLink(b);
	}

	private void matchTitleCells() {
		try {
			if (this.matrix.rows == null || this.matrix.rows.length == 0)
				return;

			for (int rIndex = 0; rIndex < getRows().length; rIndex++) {
				TableRow r = getRows()[rIndex];

				if (!r.isCaptionRow())
					continue;

				for (TableCell c : r.cells) {
					if (c == null || c.links == null || c.links.length == 1)
						continue;

					CellBinding[] links = c.links;
					// Only adjacent links that point to the same Word cell are collapsed.
					for (int i = links.length - 1; i > 0; i--) {
						if (links[i].cell == links[i - 1].cell) {
							links = (CellBinding[]) ArrayUtil.removeAt(links, i);
							continue;
						}
					}
					if (links != c.links) {
						c.setLinks(links);
					}
				}
			}

			MapSection section = this.mapTable.getSection();
			if (section != null && section.containsSerialConceptOrVirtualTuple()) {
				int pIndex = -1;
				for (int rIndex = 0; rIndex < this.rows.length; rIndex++) {
					TableRow r = this.rows[rIndex];

					if (r.isCaptionRow()) {
						// Scans right to left, stopping at the first item cell; pIndex keeps the
						// leftmost single-linked placeholder column across all caption rows.
						for (int i = r.cells.length - 1; i > 0; i--) {
							TableCell c = r.cells[i];
							if (c != null && c.getPrimaryMapInfo() instanceof MapPlaceholder) {
								if (c.links != null && c.links.length == 1
										&& (pIndex == -1 || pIndex > c.links[0].column)) {
									pIndex = c.links[0].column;
								}
								continue;
							}
							if (c != null && c.getPrimaryMapInfo() instanceof MapItemType) {
								break;
							}
						}
					}

					if (!r.isCaptionRow() && rIndex != 0)
						continue;

					List<VirtualTuple> tupleList = new ArrayList<VirtualTuple>();
					Map<TableCell, VirtualTuple> cellMap = new HashMap<TableCell, VirtualTuple>();
					for (TableCell c : r.cells) {
						if (c == null)
							continue;

						String mName = c.getMapName();
						if (StringUtils.isEmpty(mName))
							continue;

						MapItemType mapItem = this.axisContext.mapping.getItem(mName);
						VirtualTuple vTuple = null;
						if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {

							vTuple = mapItem.lookupVirtualTuple(mapItem.getParentConcept());
							if (vTuple != null) {
								if (!tupleList.contains(vTuple)) {
									tupleList.add(vTuple);
								}
								cellMap.put(c, vTuple);
							}
						}
					}

					// Exactly one cell must map into exactly one virtual tuple; it then takes
					// every unmapped binding of its one header row left of pIndex.
					if (tupleList.size() == 1 && cellMap.size() == 1) {
						TableCell rowCell = cellMap.keySet().iterator().next();
						int[] headerRows = r.getLinkIndexes();
						if (headerRows.length == 1) {
							for (CellBinding b : this.matrix.rows[headerRows[0]].cells) {
								if (b != null && b.mappings == null && (pIndex == -1 || b.column < pIndex)) {
									rowCell.addLink(b);
								}
							}
						}
					}
				}

			}

			boolean flag = false;
			// Each step has its own try so one failure does not skip the rest.
			try {
				flag = matchTitleCells2();
			} catch (Throwable t) {
				logger.error("fixRemoveErrorTitleControl", t);
			}

			try {
				// resolveDuplicateCells is called first so it still runs when flag is already
				// true.
				flag = (resolveDuplicateCells() || flag);
			} catch (Throwable t) {
				logger.error("fixTitleRowCells", t);
			}

			for (int rIndex = 0; rIndex < getRows().length; rIndex++) {
				TableRow r = getRows()[rIndex];

				if (!r.isCaptionRow())
					continue;

				for (TableCell c : r.cells) {
					if (c == null || c.text == null || c.text.length() == 0)
						continue;

					if (c.links == null || c.links.length <= 1) {
						continue;
					}
					boolean sameCell = true;
					WdCell c0 = c.links[0].cell;
					for (int i = 1; i < c.links.length; i++) {
						if (c.links[i].cell != c0) {
							sameCell = false;
							break;
						}
					}
					// All links point to the same Word cell, so there is nothing to choose
					// between.
					if (sameCell) {

						continue;
					}

					if (rIndex == 0 && "计入当期非经常性损益的金额".equals(c.text)) {
						int count = 0;
						String title = c.text;
						for (TableCell cell : r.cells) {
							if (cell != null && title == cell.text) {
								count++;
							}
						}
						// count includes c itself, so 1 means this label appears once in the row.
						if (count == 1) {
							CellBinding[] cArray = c.links;
							CellBinding b1 = (cArray[0].column < cArray[1].column) ? cArray[0] : cArray[1];
							CellBinding b2 = (cArray[0].column < cArray[1].column) ? cArray[1] : cArray[0];
							// Only the first two links are compared; the right one is dropped when
							// it alone holds a control.
							if (b2.cell.getTargetControl() != null && b1.cell.getTargetControl() == null) {

								c.removeLink(b2);
								b2.cell.removeCellControl();
								b2.cell.setConfirmed(true);
								flag = true;
								continue;
							}
						}
					}

					CellBinding[] links = c.links;
					TableRow rowAbove = (rIndex > 0) ? this.rows[rIndex - 1] : null;
					if (rowAbove != null) {
						TableCell cAbove = rowAbove.getCellOrPrevious(c.colIndex);
						if (cAbove == null) {

							continue;
						}

						// keep only the links whose cell above is linked to the cell above
						for (int i = links.length - 1; i > -1; i--) {
							CellBinding lnk = links[i];
							CellBinding lnkAbove = this.matrix.getCellOrLeft(lnk.row - 1, lnk.column);

							if (lnkAbove == null || cAbove.links == null
									|| !ArrayUtils.contains(cAbove.links, lnkAbove)) {
								links = (CellBinding[]) ArrayUtil.remove(links, lnk);
							}
						}
						// Other links are removed only when exactly one link agrees with the cell
						// above.
						if (links.length == 1) {
							CellBinding lnk = links[0];

							for (CellBinding lnk2 : c.links) {
								if (lnk2 != lnk) {
									c.removeLink(lnk2);
									flag = true;
								}
							}
						}
					}
				}
			}

			// Unmatched cells are cleared only when a link was removed.
			if (flag)
				clearUnmatchedCells();
		} catch (Throwable t) {
			logger.error("matchTitleCells", t);
		}
	}
}
