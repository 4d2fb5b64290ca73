package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.TaxonomySet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import system.xmlmind.util.ArrayUtil;

/**
 * 科目匹配引擎 - 负责将Word表格数据行单元格与概念建立关联。
 */
class ConceptTagger {

	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);

	TableRow[] rows;
	final int columnCount;
	private DataMatrix matrix;
	private DataTable dataTable;
	private MapLogicTable mapTable;
	private String label2;
	private WdLogicTable logicTable;
	private XmtTemplate template;
	private TaxonomySet taxonomySet;
	String label;
	private List<String> textList;
	private List<String> tagList;
	private TableRow[] savedRows;
	/**
	 * Created lazily by the matching passes and keyed by raw cell text, so each distinct text
	 * builds its SynonymData once and reuses it across passes.
	 */
	private Map<String, SynonymData> synonymCache;
	private final AxisTagContext axisContext;
	private List<IMapInfo> mapInfos;
	private List<RowRegion> rowRegions;
	final StringCache cache;

	/**
	 * 清除未匹配的单元格。
	 *
	 * @return 是否有被清理的单元格
	 */
	private boolean clearUnmatchedCells() {
		boolean handled = false;
		WdLogicTable logicTable = this.dataTable.table.getLogicTable();

		for (int rowIndex = 0; rowIndex < this.getRows().length; rowIndex++) {
			TableRow row = this.getRows()[rowIndex];
			if (row.isCaptionRow()) {
				int[] links = row.getLinkIndexes();
				// Only caption rows tied to exactly one data row are used; with none or several
				// the target row is ambiguous.
				if (links.length == 1) {
					IMapInfo[] mappings = new IMapInfo[logicTable.getColumnCount()];

					for (TableCell cell : row.cells) {
						if (cell != null && cell.links != null && cell.hasMapInfo()) {
							for (CellBinding link : cell.links) {
								// A link beyond the logic table's column count ends the whole pass
								// with false, even if cells in earlier rows were already cleared.
								if (link.column >= mappings.length) {
									return false;
								}
								mappings[link.column] = cell.getPrimaryMapInfo();
							}
						}
					}

					int linkedRowIndex = links[0];
					WdLogicRow logicRow = logicTable.getLogicRows().get(linkedRowIndex);

					for (int colIndex = 0; colIndex < logicRow.getCells().size(); colIndex++) {
						WdLogicCell cell = logicRow.getCell(colIndex);
						if (cell != null && cell.IsPrimaryCell(linkedRowIndex, colIndex)
								&& cell.getTargetControl() != null) {
							IMapInfo tagMap = this.axisContext.mapping.getMapping(cell.getTargetControl().getSourceTag());
							// A control is removed when its concept is claimed by another column
							// of the caption row but not by this one, so the concept stays only
							// where the caption places it.
							if (tagMap != null && mappings[colIndex] == null &&
								ArrayUtil.indexOf(mappings, tagMap) != -1) {
								WdCell primaryCell = cell.getPrimaryCell();
							primaryCell.removeCellControl();
							primaryCell.setConfirmed(true);
							primaryCell.clearCache();
								handled = true;
							}
						}
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Keeps only candidates whose cell, shifted up by the row distance between this cell and the
	 * nearest cell above spanning its column, carries a mapping of that spanning cell. Example:
	 * cell in row 3, spanning cell in row 1, offset 2; a candidate at (5, 4) is checked against
	 * resolved cell (3, 4).
	 */
	private CellBinding[] filterCandidates(TableCell tableCell, CellBinding[] candidates) {
		int rowIndex = tableCell.rowIndex;
		// Row 0 has no rows above it to take a spanning parent from, so candidates pass unchanged.
		if (rowIndex == 0) return candidates;
		int colIndex = tableCell.colIndex;
		TableCell parentCell = null;

		for (int i = rowIndex - 1; i > -1; i--) {
			TableRow row = this.rows[i];
			parentCell = row.getSpanningCell(colIndex);
			if (parentCell != null) {
				break;
			}
		}

		if (parentCell != null && parentCell.getPrimaryMapInfo() != null) {
			int rowOffset = rowIndex - parentCell.rowIndex;
			CellBinding[] filtered = null;

			for (CellBinding candidate : candidates) {
				int sourceRowIndex = candidate.row - rowOffset;
				CellBinding sourceCell = this.matrix.getResolvedCell(sourceRowIndex, candidate.column);
				if (sourceCell != null && parentCell.containsAnyMapInfo(sourceCell.mappings)) {
					if (filtered == null) {
						filtered = new CellBinding[]{candidate};
					} else {
						filtered = (CellBinding[]) ArrayUtil.append(filtered, candidate);
					}
				}
			}

			// Null, not an empty array, when no candidate survives; callers passing this to
			// setLinks clear the cell's links.
			return filtered;
		}
		return candidates;
	}

	/**
	 * Caption-row passes: recall links for unlinked caption cells by partial alias match, drop
	 * controls that disagree with a single link, link serial concepts, and resolve a lone
	 * virtual-tuple item in the first row. Then an early unit row is confirmed. Returns whether
	 * anything changed.
	 */
	private boolean matchTitleCells2() {
		boolean handled = false;

		for (int rowIndex = 0; rowIndex < this.getRows().length; rowIndex++) {
			TableRow row = this.getRows()[rowIndex];
			if (row.isCaptionRow()) {
				int tagRowIndex = -1;
				int[] linkedRows = row.getLinkIndexes();
				// The first caption row falls back to data row 0 when it has no link or several;
				// later caption rows need exactly one link.
				if (rowIndex == 0) {
					if (linkedRows.length == 0) {
						tagRowIndex = 0;
					} else if (linkedRows.length == 1) {
						tagRowIndex = linkedRows[0];
					} else {
						tagRowIndex = 0;
					}
				} else if (linkedRows.length == 1) {
					tagRowIndex = linkedRows[0];
				}

				if (tagRowIndex != -1) {
					boolean changed = false;

					for (TableCell tableCell : row.cells) {
						if (tableCell != null && !StringUtils.isEmpty(tableCell.text) &&
							(tableCell.links == null || tableCell.links.length == 0)) {
							if (this.synonymCache == null) {
								this.synonymCache = new HashMap();
							}

							SynonymData tableCellData = this.synonymCache.get(tableCell.text);
							if (tableCellData == null) {
								tableCellData = new SynonymData(tableCell.text, this.cache, this.label2);
								this.synonymCache.put(tableCell.text, tableCellData);
							}
							CellBinding[] candidates = null;

							for (CellBinding candidate : this.matrix.rows[tagRowIndex].cells) {
								if (candidate != null && !StringUtils.isEmpty(candidate.text)) {
									SynonymData candidateData = this.synonymCache.get(candidate.text);
									if (candidateData == null) {
										candidateData = new SynonymData(candidate.text, this.cache, this.label2);
										this.synonymCache.put(candidate.text, candidateData);
									}

									if (tableCellData.isPartialAliasMatch(candidateData, this.template)) {
										if (candidates == null) {
											candidates = new CellBinding[]{candidate};
										} else {
											candidates = (CellBinding[]) ArrayUtil.append(candidates, candidate);
										}
									}
								}
							}

							// Only a unique partial match is used; several candidates would be
							// ambiguous.
							if (candidates != null && candidates.length == 1) {
								WdLogicCell candidateCell = this.dataTable.table.getLogicCell(candidates[0].row,
										candidates[0].column);
								// When the data cell's control already carries the caption's map
								// name, the link is accepted as is, without spanning-parent
								// filtering.
								if (candidateCell != null && candidateCell.getTargetControl() != null &&
									StringUtils.equals(candidateCell.getTargetControl().getTag(),
											tableCell.getMapName())) {
									tableCell.addLink(candidates[0]);
									continue;
								}

								candidates = this.filterCandidates(tableCell, candidates);
								tableCell.setLinks(candidates);
								if (candidates != null && candidates.length > 0) {
									changed = true;
									logger.info(new StringBuilder().append("召回标题单元格：").append(tableCell.text)
											.append(" ~ ").append(candidates[0].text).toString());
								}
							}
						} else if (tableCell != null && tableCell.links != null && tableCell.links.length > 1) {
							tableCell.setLinks(this.filterCandidates(tableCell, tableCell.links));
						}
					}

					if (changed && logger.isInfoEnabled()) {
						logger.info(new StringBuilder().append("@").append(this.dataTable.table.getTitle()).toString());
						logger.info(this.matrix.rows[0].toString());
					}
				}

				for (TableCell linkedCell : row.cells) {
					if (linkedCell != null && linkedCell.links != null && linkedCell.links.length == 1) {
						CellBinding binding = linkedCell.links[0];
						WdLogicCell logicCell = this.logicTable.getCell(binding.row, binding.column);
						WdCell primaryCell = logicCell != null ? logicCell.getPrimaryCell() : null;
						// The control is removed when the single linked data cell is tagged with a
						// concept other than the caption's only mapping, the texts are equal or
						// the row lacks the caption text as a single label, and the binding holds
						// at most one mapping.
						if (primaryCell != null && logicCell.getTargetControl() != null &&
							linkedCell.countMapInfos() == 1 &&
							!StringUtils.equals(logicCell.getTargetControl().getSourceTag(), linkedCell.getMapName()) &&
							(binding.mappings == null || StringUtils.equals(binding.text, linkedCell.text) ||
								!row.hasSingleLabel(linkedCell.text)) &&
							(!(binding.mappings instanceof IMapInfo[]) || ((IMapInfo[]) binding.mappings).length <= 1)) {
							for (IWordControl control : primaryCell.getCellControls()) {
								control.removeControl(false);
							}

							primaryCell.clearCache();
							primaryCell.setConfirmed(true);
							handled = true;
						}
					}
				}

				int[] captionLinks = row.getLinkIndexes();

				for (TableCell serialCell : row.cells) {
					if (serialCell != null && (serialCell.links == null || serialCell.links.length == 0)) {
						// Links apply only when the row holds exactly one serial concept and one
						// linked data row; every unmapped, non-empty cell of that row is added.
						if (serialCell.getPrimaryMapInfo() instanceof MapItemType &&
							((MapItemType) serialCell.getPrimaryMapInfo()).isSerialConcept() &&
							row.countSerialConcepts() == 1) {
							int[] serialLinks = row.getLinkIndexes();
							if (serialLinks.length == 1) {
								for (CellBinding binding : this.matrix.rows[serialLinks[0]].cells) {
									if (binding != null && !StringUtils.isEmpty(binding.text) && binding.mappings == null) {
										serialCell.addLink(binding);
										handled = true;
									}
								}
							}
						}
					}
				}

				// In the first row, a single item concept belonging to a virtual tuple gathers all
				// unmapped texts of the linked data row, and cells bound to that concept but
				// tagged otherwise lose their control.
				if (rowIndex == 0) {
					int itemConcepts = 0;
					TableCell tupleCell = null;
					List<MapItemType> itemTypes = new ArrayList<>();

					for (TableCell itemCell : row.cells) {
						if (itemCell != null) {
							IMapInfo mapInfo = itemCell.getPrimaryMapInfo();
							MapItemType itemType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
							if (itemType != null) {
								++itemConcepts;
								if (!StringUtils.isEmpty(itemType.getParentConcept()) &&
									itemType.lookupVirtualTuple(itemType.getParentConcept()) != null) {
									itemTypes.add(itemType);
									tupleCell = itemCell;
								}
							}
						}
					}

					if (itemConcepts == 1 && itemTypes.size() == 1 && tupleCell != null &&
						captionLinks.length == 1) {
						TagRow tagRow = this.matrix.rows[captionLinks[0]];
						MapItemType desired = itemTypes.get(0);

						for (CellBinding binding : tagRow.cells) {
							// Reference comparison: the binding must point at this very item type
							// object.
							if (binding != null && binding.mappings == desired) {
								WdCell cell = binding.cell;
								if (cell != null && cell.getTargetControl() != null &&
									!StringUtils.equals(cell.getTargetControl().getTag(), desired.getName())) {
									cell.getTargetControl().removeControl(false);
									if (cell != null) {
										cell.reset();
									}

									cell.setConfirmed(true);
								}
							} else if (binding != null && !StringUtils.isEmpty(binding.text) && binding.mappings == null) {
								tupleCell.addLink(binding);
								handled = true;
								// A mapping foreign to the tuple cell is cleared from the primary
								// cell, which is then reset and confirmed.
								if (binding.getMapInfo() != null && !tupleCell.containsMapInfo(binding.getMapInfo())) {
									WdLogicCell cell = this.logicTable.getCell(binding.row, binding.column);
									if (cell.IsPrimaryCell(binding.row, binding.column)) {
										IWordControl control = cell.getTargetControl();
										if (control != null) {
											control.removeControl(false);
											cell.getPrimaryCell().reset();
											cell.getPrimaryCell().setConfirmed(true);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Looks at data rows 1 to 4 for a row holding only unit or scale text and no mapping. The
		// first such row is confirmed as a plain row without controls and the scan stops; a null
		// row also stops it. Any text that is neither "单位" nor a possible scale marks a value row.
		for (int rowIndex = 1; rowIndex <= 4 && rowIndex < this.matrix.rows.length; rowIndex++) {
			TagRow tagRow = this.matrix.rows[rowIndex];
			if (tagRow == null) {
				break;
			}

			boolean hasMapping = false;
			boolean hasValue = false;
			boolean hasUnit = false;

			for (CellBinding cell : tagRow.cells) {
				if (cell == null) {
					continue;
				}

				if (cell.mappings != null) {
					hasMapping = true;
					break;
				}

				String text = cell.text;
				if (!StringUtils.isEmpty(text)) {
					if ("单位".equals(text)) {
						hasUnit = true;
					} else if (!MapMultiple.isMaybeScale(text)) {
						hasUnit = true;
						hasValue = true;
						break;
					}
				}
			}

			if (!hasMapping && !hasValue && hasUnit) {
				// This log line is written only on Windows.
				if (SystemUtils.IS_OS_WINDOWS) {
					ConceptTagger.logger.info(new StringBuilder().append("确认普通行（单位）：").append(tagRow).append(" @")
							.append(this.logicTable.getSourceTable().getTitle()).toString());
				}

				WdLogicCell targetCell = this.logicTable.getCell(rowIndex, 0);
				targetCell.getPrimaryCell().setConfirmed(true);
				targetCell.getPrimaryCell().getRow().setTagNoControl(true);
				break;
			}
		}

		return handled;
	}

	/**
	 * 解决首行重复单元格：同一概念对应多个带控件的单元格时，若恰有一个单元格的文字与占位符文字匹配，
	 * 则移除其余单元格的控件并标记为已确认。
	 */
	private boolean resolveDuplicateCells() {
		WdRow headerRow = this.dataTable.table.getRow(0);
		if (headerRow == null) {
			return false;
		} else {
			// A value is a single WdCell for the first hit and becomes WdCell[] once the same
			// source tag repeats.
			HashMap<String, Object> conceptCellMap = new HashMap<>();
			int totalWithControl = 0;

			for (WdCell cell : headerRow.getCells()) {
				IWordControl control = cell.getTargetControl();
				if (control != null) {
					String tag = control.getSourceTag();
					++totalWithControl;
					Object existing = conceptCellMap.get(tag);
					if (existing == null) {
						conceptCellMap.put(tag, cell);
					} else if (existing instanceof WdCell) {
						conceptCellMap.put(tag, new WdCell[]{(WdCell) existing, cell});
					} else if (existing instanceof WdCell[]) {
						conceptCellMap.put(tag, ArrayUtil.append((WdCell[]) existing, cell, WdCell.class));
					}
				}
			}

			// Equal counts mean every tag appeared once, so there is nothing to resolve.
			if (conceptCellMap.size() == totalWithControl) {
				return false;
			} else {
				XmtTemplate template = this.dataTable.table.getOwnerDocument().getTemplate();
				boolean handled = false;

				for (Map.Entry<String, Object> entry : conceptCellMap.entrySet()) {
					if (entry.getValue() instanceof WdCell[]) {
						MapLogicCell mapCell = this.mapTable.getCell(entry.getKey());
						if (mapCell == null) {
							continue;
						}

						MapPlaceholder mapPlaceholder = mapCell.getActiveMapping() instanceof MapPlaceholder ?
								(MapPlaceholder) mapCell.getActiveMapping() : null;
						if (mapPlaceholder == null || StringUtils.isEmpty(mapPlaceholder.getWordText())) {
							continue;
						}

						int colIndex = mapCell.getColumnIndex();
						boolean skip = false;

						// The first item concept in the column decides: when its parent virtual
						// tuple extends to the right, repeated cells are expected and left alone.
						for (MapLogicRow mapRow : this.mapTable.getRows()) {
							MapLogicCell conceptCell = mapRow.getCell(colIndex);
							if (conceptCell == null) {
								continue;
							}

							MapItemType itemType = conceptCell.getActiveMapping() instanceof MapItemType ?
									(MapItemType) conceptCell.getActiveMapping() : null;
							if (itemType != null) {
								if (!StringUtils.isEmpty(itemType.getParentConcept())) {
									VirtualTuple tupleConcept = itemType.lookupVirtualTuple(itemType.getParentConcept());
									skip = tupleConcept != null && tupleConcept.getOrientation() == ExtendDirection.Right;
								}
								break;
							}
						}

						if (skip) {
							continue;
						}

						if (this.synonymCache == null) {
							this.synonymCache = new HashMap<>();
						}

						SynonymData expectedData = this.synonymCache.get(mapPlaceholder.getWordText());
						if (expectedData == null) {
							expectedData = new SynonymData(mapPlaceholder.getWordText(), this.cache, this.label2);
							this.synonymCache.put(mapPlaceholder.getWordText(), expectedData);
						}

						int matchCount = 0;
						List<WdCell> mismatched = new ArrayList<>();

						for (WdCell cell : (WdCell[]) entry.getValue()) {
							// Cell texts are wrapped fresh each time and not put into the cache.
							SynonymData cellData = new SynonymData(cell.getInnerText(), this.cache, this.label2);
							if (expectedData.isMatch4Keep(cellData, template)) {
								++matchCount;
							} else {
								mismatched.add(cell);
							}
						}

						// Zero or several matches leave every control in place.
						if (matchCount == 1) {
							for (WdCell cell : mismatched) {
								for (IWordControl control : cell.getCellControls()) {
									control.removeControl(false);
								}

								cell.clearCache();
								cell.setConfirmed(true);
								handled = true;
							}
						}
					}
				}

				return handled;
			}
		}
	}

	/**
	 * When any row's first cell links only to data column 0, first-column cells in all rows drop
	 * links to other columns. Example: links to (2, 0) and (2, 3) become just (2, 0).
	 */
	private void propagateColumnMappings() {
		boolean upgrade = false;

		int idx;
		for (idx = 0; idx < this.rows.length; ++idx) {
			TableCell cell = this.rows[idx].getCell(0);
			if (cell != null && cell.links != null && cell.links.length == 1 &&
				cell.links[0].column == 0) {
				upgrade = true;
				break;
			}
		}

		if (upgrade) {
			for (idx = 0; idx < this.rows.length; ++idx) {
				TableCell cell = this.rows[idx].getCell(0);
				if (cell != null && cell.links != null) {
					for (CellBinding binding : cell.links) {
						if (binding.column != 0) {
							cell.removeLink(binding);
						}
					}
				}
			}

		}
	}

	/**
	 * A first-column label in a row without item cells, linked to one data row with decimal
	 * values, hands its links to the "小计" placeholder row after the next row's tuple block.
	 * Example: label in row 2, tuple with 3 default rows, subtotal expected in row 2 + 1 + 3 = 6.
	 */
	private void alignSubtotalRows() {
		// Stopping two rows early keeps rowIndex + 1 a valid row.
		for (int rowIndex = 0; rowIndex < this.rows.length - 2; ++rowIndex) {
			TableRow currentRow = this.rows[rowIndex];
			boolean leafRow = !currentRow.hasItemCell();
			if (leafRow) {
				TableCell labelCell = currentRow.getCell(0);
				if (labelCell != null && labelCell.links != null && labelCell.links.length == 1) {
					int dataRowIndex = labelCell.links[0].row;
					TagRow dataRow = this.matrix.rows[dataRowIndex];
					if (dataRow != null && dataRow.hasDecimalValue()) {
						MapTuple parentTuple = null;

						for (TableCell nextCell : this.rows[rowIndex + 1].cells) {
							if (nextCell != null && nextCell.mapInfo instanceof MapItemType) {
								MapItemType itemType = (MapItemType) nextCell.mapInfo;
								if (itemType.getParent() instanceof MapTuple) {
									parentTuple = (MapTuple) itemType.getParent();
									break;
								}
							}
						}

						if (parentTuple != null) {
							// At least one row, even when the tuple declares zero default rows.
							int subtotalRows = Math.max(1, parentTuple.getDefaultRows());
							int subtotalRowIndex = rowIndex + 1 + subtotalRows;
							TableCell subtotalLabel = getCellAt(subtotalRowIndex, 0);
							if (subtotalLabel != null && subtotalLabel.text != null &&
								subtotalLabel.text.contains("小计") &&
								(subtotalLabel.links == null || subtotalLabel.links.length == 0) &&
								subtotalLabel.mapInfo instanceof MapPlaceholder) {
								CellBinding[] clone = labelCell.links;

								for (CellBinding binding : clone) {
									labelCell.removeLink(binding);
								}

								for (CellBinding binding : clone) {
									subtotalLabel.addLink(binding);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Links first-column caption cells from row 1 on to the data cell at the same position when
	 * their texts match as synonyms, unless that data cell is already confirmed.
	 */
	private void matchLeadingCells() {
		int length = Math.min(this.rows.length, this.matrix.rows.length);

		for (int rowIndex = 1; rowIndex < length; ++rowIndex) {
			TableCell tableCell = getCellAt(rowIndex, 0);
			if (tableCell != null && !StringUtils.isEmpty(tableCell.text) &&
				tableCell.hasMapInfo() && (tableCell.links == null || tableCell.links.length != 1)) {
				CellBinding dataCell = this.matrix.getCell(rowIndex, 0);
				if (dataCell != null && dataCell.mappings == null &&
					!StringUtils.isEmpty(dataCell.text)) {
					if (this.synonymCache == null) {
						this.synonymCache = new HashMap();
					}

					SynonymData tableCellData = this.synonymCache.get(tableCell.text);
					if (tableCellData == null) {
						tableCellData = new SynonymData(tableCell.text, this.cache, this.label2);
						this.synonymCache.put(tableCell.text, tableCellData);
					}

					SynonymData dataCellData = this.synonymCache.get(dataCell.text);
					if (dataCellData == null) {
						dataCellData = new SynonymData(dataCell.text, this.cache, this.label2);
						this.synonymCache.put(dataCell.text, dataCellData);
					}

					if (tableCellData.isMatch4Keep(dataCellData, this.axisContext.template) &&
						this.isValidMatch(tableCell, tableCellData, dataCellData, MatchType.NormalizedText)) {
						WdLogicCell logicCell = this.logicTable.getCell(dataCell.row, dataCell.column);
						// A data cell with no logic cell is still linked.
						if (logicCell == null || !logicCell.getPrimaryCell().isConfirmed()) {
							tableCell.addLink(dataCell);
						}
					}
				}
			}
		}

		// The last rows of both tables get a fixed pairing; links must be null here, an empty
		// array does not qualify.
		TableCell totalCell = this.getCellAt(this.rows.length - 1, 0);
		if (totalCell != null && totalCell.links == null &&
			("合计".equals(totalCell.text) || "买入返售金融资产账面价值".equals(totalCell.text))) {
			CellBinding dataTotal = this.matrix.getCell(this.matrix.rows.length - 1, 0);
			if (dataTotal != null && dataTotal.mappings == null &&
				("净额".equals(dataTotal.text) || "/".equals(dataTotal.text))) {
				totalCell.addLink(dataTotal);
			}
		}

	}

	/**
	 * Two fixes on first-column period labels: moving the one-year link to its subtotal row, and
	 * dropping links between mismatched year ranges.
	 */
	private void trimPeriodRanges() {
		TableRow[] tableRows = this.rows;
		int rowCount = tableRows.length;

		int rowIndex;
		String infoText;
		int idx1;
		for (rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell == null) {
				continue;
			}

			infoText = firstCell.text;
			// Only the first one-year row is handled; the loop ends there whether or not the link
			// moved.
			if (("1年以内".equals(infoText) || "一年以内".equals(infoText))
				&& !tableRow.hasItemCell()) {
				if (firstCell.links != null && firstCell.links.length == 1) {
					CellBinding binding = firstCell.links[0];
					TagRow tagRow = this.matrix.rows[binding.row];
					if (tagRow != null && tagRow.hasDecimalValue()) {
						TableCell subCell = this.findSubtotalCell();
						// The link moves only when the subtotal row has no links yet.
						if (subCell != null && (subCell.links == null || subCell.links.length == 0)) {
							firstCell.removeLink(binding);
							subCell.addLink(binding);
						}
					}
				}
				break;
			}
		}

		tableRows = this.rows;
		rowCount = tableRows.length;

		for (rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell != null && firstCell.links != null && firstCell.links.length == 1) {
				infoText = firstCell.text;
				// Four-character labels such as X至Y年 or X到Y年. The start characters are compared
				// first and the end characters only when the start does not already clear the
				// links; a caption character with number index -1 never clears them.
				if (infoText != null && infoText.length() == 4 && infoText.charAt(3) == '年' &&
					(infoText.charAt(1) == '至' || infoText.charAt(1) == '到')) {
					CellBinding lCell = firstCell.links[0];
					if (!StringUtils.isEmpty(lCell.text) &&
						!StringUtils.equals(lCell.text, firstCell.text)) {
						String vInfoText = lCell.text;
						if (vInfoText.length() == 4 && vInfoText.charAt(3) == '年' &&
							(vInfoText.charAt(1) == '至' || vInfoText.charAt(1) == '到')) {
							idx1 = StringHelper.getNumberIndex(vInfoText.charAt(0));
							int idx2 = StringHelper.getNumberIndex(infoText.charAt(0));
							if (idx2 != -1 && idx2 != idx1) {
								firstCell.setLinks((CellBinding[]) null);
							} else {
								idx1 = StringHelper.getNumberIndex(vInfoText.charAt(2));
								idx2 = StringHelper.getNumberIndex(infoText.charAt(2));
								if (idx2 != -1 && idx2 != idx1) {
									firstCell.setLinks((CellBinding[]) null);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the first-column cell of the first one-year subtotal row that has item cells, or
	 * null.
	 */
	private TableCell findSubtotalCell() {
		TableRow[] tableRows = this.rows;
		int rowCount = tableRows.length;

		for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell != null) {
				String cellText = firstCell.text;
				if (("1年以内小计".equals(cellText) || "一年以内小计".equals(cellText))
						&& tableRow.hasItemCell()) {
					return firstCell;
				}
			}
		}

		return null;
	}
}
