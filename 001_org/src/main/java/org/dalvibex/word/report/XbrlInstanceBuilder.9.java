package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.GenericMutable;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	/**
	 * Enables the required-control and selection-option checks in buildSection.
	 */
	boolean addTagAttribute;
	private boolean asyncJumpOrColor;
	private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();
	private boolean overrideTargetFact;
	private ValidateResult validateResult3;
	private TableTagMatcher buildState2;
	private SectionCustomInfo sectionCustomInfo;
	private boolean usingCustomDocument;
	final Map<Fact, String[]> factValues = new HashMap<>();
	RetaggingContext retaggingContext = new RetaggingContext();

	void buildSection(WdRange current, MapSection section, DocumentMapping mapping, XdmElement root) {

		// A hidden content control of a section that forbids customization is reported, before any
		// replacement is chosen.
		if (section != null && section.isNoCustom() && (current.getActiveElement() instanceof WdContentControl)
				&& ((WdContentControl) current.getActiveElement()).isVanish())
			reportSectionRestriction(section, false);
		WdRange originalRange = current;
		MapSection originalSection = section;
		// Receives a custom document that may replace the section content; released in the finally block.
		GenericMutable organ = new GenericMutable();
		// With a primary section, the chosen option may supply both a new range and a new section.
		// Otherwise only a system range may replace the current one. Either may belong to the
		// custom document held in organ.
		if (!StringUtils.isEmpty(section.getPrimarySection())) {
			Pair<WdRange, MapSection> customInfo = sectionCustomInfo.getActiveOption(current, section, this._activeDocument, organ);
			if (customInfo != null && customInfo.getKey() != null && customInfo.getValue() != null) {
				section = customInfo.getValue();
				// When the range is swapped, total rows of the new range are parsed and pending
				// retagging flushed before any facts are built from it.
				if (current != customInfo.getKey()) {
					retaggingContext.parseTotalRow(customInfo.getKey());
					flushRetagging(retaggingContext, false);
				}
				current = customInfo.getKey();
			}
		} else {
			WdRange r = sectionCustomInfo.getSystemContent(current, section, this._activeDocument, organ);
			if (r != null) {
				if (r != current) {
					retaggingContext.parseTotalRow(r);
					flushRetagging(retaggingContext, false);
				}
				current = r;
			}
		}

		this.usingCustomDocument = current.getActiveElement().getOwnerDocument() != this._activeDocument;
		// A section that forbids customization is reported if its content ended up coming from
		// another document.
		if ((originalSection.isNoCustom() || section.isNoCustom())
				&& current.getActiveElement().getOwnerDocument() != this._activeDocument)
			reportSectionRestriction(originalSection, true);
		if (!StringUtils.isEmpty(section.getOptionTargetConcept()))
			// 可选块
			this.checkSectionControl(current.getActiveControl(), section, mapping);
		if (section.containsKeyAction(KeyActionType.LookupValue)) {
			normalizeSectionTables(current, section);
		}
		if (addTagAttribute) {
			checkRequiredControls(current.getActiveElement(), section);
			if (StringUtils.isNotEmpty(section.getSelectionKeyCheck())) {
				checkSectionOptions(current, section);
			}
		}
		if (section.isContainsDynamicOcc()) {
			this.validateDynamicOcc(current, section, mapping);
		}
		if (!section.isAllowNormalRow() && buildState2 != null) {
			buildState2.checkNormalRows(current.getActiveElement(), section);
		}
		String message = section.getKeyCode(KeyActionType.SelectMessage);
		if (!StringUtils.isEmpty(message) && validateResult3 != null) {
			validateResult3.addSelectMessage(message);
		}
		// Facts go under the instance root when no root is given.
		XdmElement parent = root == null ? instance : root;
		XbrlConcept tupleConcept = null;
		if (!StringUtils.isEmpty(section.getTupleConcept())) {
			tupleConcept = this.getTaxonomySet().getConcept(section.getTupleConcept());
			if (tupleConcept != null) {
				Fact f = instance.createFact(tupleConcept.getQName());
				// Tuple fact ids share the counter, so a counter of 4 yields "T5".
				f.setId("T" + (++counter));
				f.setAttribute(WordDocument.gbiccTag, section.getName());
				parent.appendChild(f);
				parent = f;
				if (current.getActiveControl() != null) {
					current.getActiveControl().setTargetFact(f);
					f.setAttribute(WordDocument.gbcId, current.getActiveControl().getId());
				}
			} else {
				// With an unknown tuple concept, tupleConcept stays null and child facts attach
				// directly to parent.
				logger.error("模块配置元组名称错误：" + section.getTupleConcept());
			}
		}

		if (organ.value != null)
			TableTagMatcher.Prepare(section, (WordDocument) organ.value);
		try {
			applyRegionMapping(section, this.mapping, current, current.getActiveControl());

			List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);

			// Prefetched items are filled before the child walk, from controls found by name
			// inside the active element.
			List<MapItemType> prefecthed = section.getPrefechItems();
			if (prefecthed != null) {
				WordDocument work = (WordDocument) current.getActiveElement().getOwnerDocument();
				for (MapItemType it : prefecthed) {
					List<IWordControl> cc = work.getContentControlsFromName(it.getName(), current.getActiveElement());
					for (IWordControl k : cc) {
						this.fillMappedFact(k.getRange(), it, mapping, k, parent);
					}
				}
			}
			this.addCount(section.getName(), 0, children.size(), current.getActiveControl());

			for (IWordControl c : children) {
				String tag = c.getTag();

				IMapInfo mi = mapping.getMapping(tag);
				if (mi == null) {
					LoggingService.debug("tag mapping not found :" + tag);
					// Recurse only when the child's range is not the section's own range, which
					// would walk the same range again.
					if (current != c.getRange()) {
						buildMappedControls(c.getRange(), section, mapping, parent);
					}
				} else {
					WdRange range = c.getRange();
					switch (mi.getMapType()) {
						case ItemType:
						case Note:
						case Attachment:
							if (mi instanceof MapItemType) {
								fillMappedFact(range, (MapItemType) mi, mapping, c, parent);
							}
							break;
						case Tuple:
							if (mi instanceof MapTuple) {
								MapTuple m = (MapTuple) mi;
								ControlRowPair ret = buildTuple(c, null, m, mapping, parent);
								// buildTuple returns where to resume. Keep going while it hands
								// back only a row, or a control with the same tag as this tuple.
								// Stop when it returns null or reaches a control of another tag.
								while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
									ret = buildTuple(ret.getControl(), ret.getRow2(), m, mapping, parent);
								}
							}
							break;
						case Section:
							// A nested section with this section's own name repeats it. Its tuple
							// fact goes under root or instance as a sibling of the first, not
							// under parent, and has no tag or control id attributes.
							if (StringUtils.equals(((MapSection) mi).name, section.name)) {
								if (tupleConcept != null) {
									XdmElement parent2 = root == null ? instance : root;
									Fact key = instance.createFact(tupleConcept.getQName());
									key.setId("T" + (++counter));

									parent2.appendChild(key);

									buildSectionContent(range, (MapSection) mi, mapping, key);
								} else {
									XdmElement parent2 = root == null ? instance : root;
									buildSectionContent(range, (MapSection) mi, mapping, parent2);
								}
							} else
								processRange(range, (MapSection) mi, mapping, parent);
							break;
						case Region:
							buildRegion(range, (MapRegion) mi, mapping, parent);
							break;
						case ForEach:
							processForEachRange(range, mi, mapping, parent);
							break;
						case AxisTuple:
							if (mi instanceof MapAxisTuple)
								this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent);
							break;
						default:
							break;
					}

				}
			}

			// Pending tuples must be flushed before a virtual tuple is flattened, which needs them
			// in place.
			this.flushPendingTuples(mapping, parent);
			if (!StringUtils.isEmpty(section.getTupleConcept())
					&& section.lookupVirtualTuple(section.getTupleConcept()) != null) {
				flattenTuple(mapping, section, parent);
			}
		} finally {
			if (organ != null && organ.value != null) {
				TableTagMatcher.releaseCustomSection((WordDocument) organ.value);
				((WordDocument) organ.value).close();
				organ.value = null;
			}
		}
		// Validation runs only when a different range with a different element replaced the
		// original.
		if (originalRange != current && originalRange.getActiveElement() != current.getActiveElement()) {
			validateCustomSection(section, originalRange, current);
		}
	}

	/**
	 * Like buildSection, but without a tuple fact, region mapping, prefetched items or
	 * custom-section handling. Every unmapped child is recursed into.
	 */
	private void buildSectionContent(WdRange current, MapSection section, DocumentMapping mapping, XdmElement parent) {
		if (section != null && section.isNoCustom() && (current.getActiveElement() instanceof WdContentControl)
				&& ((WdContentControl) current.getActiveElement()).isVanish())
			reportSectionRestriction(section, false);
		XdmElement parent2 = parent == null ? instance : parent;

		List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);

		for (IWordControl c : children) {
			String tag = c.getTag();

			IMapInfo mi = mapping.getMapping(tag);
			if (mi == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildMappedControls(c.getRange(), section, mapping, parent2);
			} else {
				WdRange range = c.getRange();
				switch (mi.getMapType()) {
					case ItemType:
					case Note:
					case Attachment:
						if (mi instanceof MapItemType) {
							fillMappedFact(range, (MapItemType) mi, mapping, c, parent2);
						}
						break;
					case Tuple:
						if (mi instanceof MapTuple) {
							MapTuple m = (MapTuple) mi;
							ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
							while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
								ret = buildTuple(ret.getControl(), ret.getRow2(), m, mapping, parent2);
							}
						}
						break;
					case Section:
						if (StringUtils.equals(((MapSection) mi).name, section.name)) {
							// A same-named nested section reuses the same parent rather than
							// opening a new tuple fact.
							buildSectionContent(range, (MapSection) mi, mapping, parent2);
						} else
							processRange(range, (MapSection) mi, mapping, parent2);
						break;
					case Region:
						buildRegion(range, (MapRegion) mi, mapping, parent2);
						break;
					case ForEach:
						processForEachRange(range, mi, mapping, parent2);
						break;
					case AxisTuple:
						if (mi instanceof MapAxisTuple)
							this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
						break;
					default:
						break;
				}

			}
		}

		this.flushPendingTuples(mapping, parent2);
		if (!StringUtils.isEmpty(section.getTupleConcept()) && section.lookupVirtualTuple(section.getTupleConcept()) != null) {
			flattenTuple(mapping, section, parent2);
		}
	}

	private void refreshAsyncFlag() {
		// Axis locations are only written when the async actions ask for jumping to or coloring controls.
		asyncJumpOrColor = false;
		if (processContext != null && processContext.getValidateRequest() != null) {
			String actions = processContext.getValidateRequest().getAsyncActions();
			// Matching is case-insensitive, and null actions leave the flag false.
			String key = actions != null ? actions.toUpperCase() : "";
			if (key.contains("GOTO") || key.contains("COLOR")) {
				asyncJumpOrColor = true;
			}
		}
	}

	boolean collectDocumentsToRemove() {
		return asyncJumpOrColor;
	}

	/**
	 * Does nothing when either argument is null. The id attribute is written only when non-empty;
	 * the tag attribute always is.
	 */
	private void setControlAttributes(Fact fact, IWordControl control, MapInfo mi) {
		if (control == null || fact == null)
			return;
		String id = control.getId();
		if (!StringUtils.isEmpty(id)) {
			fact.setAttribute("id", "http://www.gbicc.net", id);
		}
		fact.setAttribute("tag", "http://www.gbicc.net", control.getSourceTag());
		if (overrideTargetFact) {
			control.setTargetFact(fact);
		}
		if (asyncJumpOrColor) {
			String loc = getAxisLocation(control);

			if (!StringUtils.isEmpty(loc)) {
				fact.setAttribute("axis", "http://www.gbicc.net", loc);
			}
		}
	}

	/**
	 * 获取内容控件在Word中的定位位置名称。
	 */
	public String getAxisLocation(IWordControl rangeControl) {
		// Axis tagging with a target cell uses the cell position, which may be null. Otherwise the
		// form is "tag!id", and a null control gives "".
		if (mapping != null && mapping.getTaggingType() == TaggingType.Axis && rangeControl != null) {
			WdCell cell = rangeControl.getTargetCell();
			if (cell != null) {
				return getAxisLocation(cell);
			}
		}
		return rangeControl != null ? rangeControl.getTag() + "!" + rangeControl.getId() : "";
	}

	/**
	 * Returns "tag!id#position". Returns null when tagging is not Axis, the cell is null, the cell
	 * has no table, or the table has no untouched content control.
	 */
	public String getAxisLocation(WdCell cell0) {
		if (mapping.getTaggingType() == TaggingType.Axis) {
			WdCell cell = cell0;
			if (cell != null) {
				WdRow row = cell.getRow();
				WdContentControl rowContent = row != null ? row.getRowControl() : null;
				WdTable table = cell.getOwnerTable();
				if (table != null) {
					// Locate the cell by the first untouched control of its table and the cell's
					// position counted over all cells that are not vertically merged.
					int colIndex = 0;
					int css = 0;
					WdContentControl rcc = null;
					// The position counts every cell that is not a vertical-merge continuation,
					// row by row from the top of the table and starting at 1. In a table of
					// three-cell rows with no merges, the second cell of the second row gets 5. If
					// the cell is never reached, the result ends in "#0".
					for (WdRow one : table.getRows()) {
						for (WdCell subCell : one.getCells()) {
							if (!subCell.isVMergeCell()) {
								colIndex++;
							}

							// The reference control is the first content control in table order
							// that has not been retagged. It may lie before or after the target
							// cell, so scanning goes on past the target until one is found.
							if (rcc == null) {
								WdContentControl subContent = subCell.getContentControl();
								if (subContent != null && !subContent.isRetagged()) {
									rcc = subContent;
								}
							}

							if (subCell != cell) {
								continue;
							}

							css = colIndex;
							if (rcc != null) {
								break;
							}
						}

						if (rcc != null && css != 0) {
							break;
						}
					}

					if (rcc != null) {
						return rcc.getTag() + "!" + rcc.getId() + "#" + css;
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The "dec" attribute is the count of digits after the last '.'. "0.01" gives "2" and "12."
	 * gives "0". Without a dot, or with more than six digits, no attribute is written.
	 */
	private void setDecimalAttribute(Fact f, String decimal) {
		if (decimal != null && decimal.length() > 0) {
			int pos = decimal.lastIndexOf(".");
			if (pos != -1) {
				int size = decimal.length() - pos - 1;
				if (size <= 6) {
					if (currentValues == null) {
						currentValues = new String[] { "0", "1", "2", "3", "4", "5", "6" };
					}
					f.setAttribute("dec", "http://www.gbicc.net", currentValues[size]);
				}
			}
		}
	}

	private void setTagAttribute(Fact f, String prefix) {
		f.setAttribute("tag", "http://www.gbicc.net", prefix);
	}

	private String[] currentValues;

	/**
	 * Walks the controls under a range that had no mapping of its own. Pending tuples are not
	 * flushed here; the enclosing builder does that.
	 */
	private void buildMappedControls(WdRange current, IMapInfo section, DocumentMapping mapping, XdmElement parent) {
		try {
			List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);
			XdmElement parent2 = parent == null ? instance : parent;
			for (IWordControl c : children) {

				String tag = c.getTag();
				IMapInfo mi = mapping.getMapping(tag);
				if (mi == null) {
					// Skip an unmapped control that is this range's own element, so the recursion
					// does not loop on it.
					if (c == current.getActiveElement())
						continue;
					logger.warn("tag mapping not found :" + tag + " total=" + mapping.getAllMapping().size());
					buildMappedControls(c.getRange(), section, mapping, parent2);
				} else {
					WdRange range = c.getRange();
					MapItemType i = null;
					switch (mi.getMapType()) {
						case ItemType:
						case Note:
						case Attachment:
							if (mi instanceof MapItemType) {
								i = (MapItemType) mi;
								fillMappedFact(range, i, mapping, c, parent2);
							}
							break;
						case Tuple:
							if (mi instanceof MapTuple) {
								MapTuple m = (MapTuple) mi;
								ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
								while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
									ret = buildTuple(ret.getControl(), ret.getRow2(), m, mapping, parent2);
								}
							}
							break;
						case Section:
							processRange(range, (MapSection) mi, mapping, parent2);
							break;
						case Region:
							buildRegion(range, (MapRegion) mi, mapping, parent2);
							break;
						case ForEach:
							processForEachRange(range, mi, mapping, parent2);
							break;
						case AxisTuple:
							if (mi instanceof MapAxisTuple)
								this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
							break;
					}

				}
			}
		} finally {
			// Runs on every call, including nested recursion, so custom-section state chosen by
			// buildSection does not carry into later lookups.
			sectionCustomInfo.reset();
		}
	}

	/**
	 * Applies region mapping, builds the children, then flushes pending tuples under the same
	 * parent.
	 */
	private void buildRegion(WdRange current, MapRegion section, DocumentMapping mapping, XdmElement parent) {

		XdmElement parent2 = parent == null ? instance : parent;
		applyRegionMapping(section, this.mapping, current, current.getActiveControl());
		List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);
		for (IWordControl c : children) {

			String tag = c.getTag();
			IMapInfo mi = mapping.getMapping(tag);
			if (mi == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildMappedControls(c.getRange(), section, mapping, parent2);
			} else {
				WdRange range = c.getRange();
				switch (mi.getMapType()) {
					case ItemType:
					case Note:
					case Attachment:
						if (mi instanceof MapItemType) {
							fillMappedFact(range, (MapItemType) mi, mapping, c, parent2);
						}
						break;
					case Tuple:
						if (mi instanceof MapTuple) {
							MapTuple m = (MapTuple) mi;
							ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
							while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
								ret = buildTuple(ret.getControl(), ret.getRow2(), m, mapping, parent2);
							}
						}
						break;
					case Section:
						processRange(range, (MapSection) mi, mapping, parent2);
						break;
					case Region:
						buildRegion(range, (MapRegion) mi, mapping, parent2);
						break;
					case ForEach:
						processForEachRange(range, mi, mapping, parent2);
						break;
					case AxisTuple:
						if (mi instanceof MapAxisTuple)
							this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
						break;
				}

			}
		}
		this.flushPendingTuples(mapping, parent2);
	}

	private void applyForEach(WdRange current, ForEach section, DocumentMapping mapping) {

	}

	@Override
	public TupleKey getTupleKey(ITuple tuple) {
		String concept = tuple.getPrimaryConcept();
		if (StringUtils.isEmpty(concept)) {
			return null;
		}

		TupleKey k = this.tupleKeys.get(tuple);
		if (k == null) {
			k = TupleKey.Parse(tuple, this);
			tupleKeys.put(tuple, k);
		}
		return k;
	}

	/**
	 * The control and row from which buildTuple continues. Either may be null.
	 */
	static class ControlRowPair {
		WdContentControl getControl() {
			return control;
		}

		WdRow getRow2() {
			return row;
		}

		private final WdContentControl control;
		private final WdRow row;

		ControlRowPair(WdContentControl a, WdRow b) {
			this.control = a;
			this.row = b;
		}
	}

	/**
	 * Equality compares tuple and table by identity. Table may be null, but tuple must not be,
	 * because hashCode dereferences it.
	 */
	static class TupleTableKey {
		VirtualTuple getTuple() {
			return tuple;
		}

		WdTable getTable() {
			return table;
		}

		private final VirtualTuple tuple;
		private final WdTable table;

		TupleTableKey(VirtualTuple a, WdTable b) {
			this.tuple = a;
			this.table = b;
		}

		@Override
		public int hashCode() {
			int i = tuple.hashCode() * 31;
			i += table != null ? table.hashCode() : 0;
			return i;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof XbrlInstanceBuilder.TupleTableKey) {
				TupleTableKey tt = (TupleTableKey) obj;
				if (tt.table == this.table && tt.tuple == this.tuple) {
					return true;
				}
			}
			return false;
		}
	}

	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}
}
