package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleCheckType;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	/** The tuple facts. */
	private Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();
	private TupleCountValidator tupleCountValidator;

	/**
	 * 控件与行.
	 */
	static class ControlRowPair {
		/**
		 * control
		 */
		private final WdContentControl control;
		/**
		 * 行
		 */
		private final WdRow row;

		/**
		 * 获得control
		 */
		WdContentControl getControl() {
			return this.control;
		}

		/**
		 * 获得行
		 */
		WdRow getRow() {
			return this.row;
		}

		/**
		 * 构造函数.
		 * 
		 * @param control
		 * @param row
		 */
		ControlRowPair(WdContentControl control, WdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	/**
	 * 虚拟元组及其所在表格.
	 */
	static class TupleTable {
		/**
		 * 元组
		 */
		private final VirtualTuple tuple;
		/**
		 * table
		 */
		private final WdTable table;

		/**
		 * 获得tuple
		 */
		VirtualTuple getTuple() {
			return this.tuple;
		}

		/**
		 * 获得table
		 */
		WdTable getTable() {
			return this.table;
		}

		/**
		 * 构造函数.
		 * 
		 * @param tuple
		 * @param table
		 */
		TupleTable(VirtualTuple tuple, WdTable table) {
			this.tuple = tuple;
			this.table = table;
		}

		@Override
		public int hashCode() {
			return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object v) {
			if (v instanceof TupleTable) {
				TupleTable other = (TupleTable) v;
				return (other.table == this.table && other.tuple == this.tuple);
			} else {
				return false;
			}
		}
	}

	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

	/**
	 * 修复元组映射配置.
	 * 
	 * @param control
	 * @param row
	 * @param tuple
	 */
	private void fixTupleMapping(IWordControl control, WdRow row, ITuple tuple) {
		try {
			if (tuple == null || tuple.getChildren() == null)
				return;

			MapTuple mapTuple = tuple instanceof MapTuple ? (MapTuple) tuple : null;
			if (mapTuple != null && "item".equals(mapTuple.getXtype()))
				return;

			WdTable table = row == null ? null : row.getOwnerTable();
			if (table == null) {
				if (control != null)
					table = control.getOwnerTable();
			}
			// Any non-empty "fix.tuple" value marks the table as already examined, so the label
			// and cell rewrite below runs at most once per table. An exception escapes before the
			// mark is set, so that table is tried again on the next call.
			if (table == null || !StringUtils.isEmpty(table.getAttributeValue("fix.tuple")))
				return;

			boolean fix = false;
			List<MapItemType> items = null;
			for (IMapInfo info : tuple.getChildren()) {
				if (!(info instanceof MapItemType))
					continue;

				MapItemType item = (MapItemType) info;
				if (item.getExtendConcept() == null)
					continue;
				if (items == null)
					items = new ArrayList<MapItemType>();
				items.add(item);
			}

			if (items == null || items.size() <= 0) {
				table.setAttribute("fix.tuple", "0");
				return;
			}

			// Walks backwards so that removing an entry does not shift the items still to be
			// checked. Items whose name has no logic cell in this table are dropped.
			for (int i = items.size() - 1; i > -1; i--) {
				MapItemType item = items.get(i);
				if (table.getLogicCell(item.getName()) == null)
					items.remove(i);
				else if (item.getExtendConcept() != null && StringUtils.endsWith(item.getExtendConcept().getStandardLabel(), "注册资本"))
					item.getExtendConcept().setDataType("xbrli:monetaryItemType");
			}

			String section = null;
			if (mapTuple != null && mapTuple.getXbrlConcept() != null)
				section = mapTuple.getLabel();

			for (MapItemType item : items) {
				WdLogicCell cell = table.getLogicCell(item.getName());
				if (cell == null)
					continue;
				int row2 = cell.getRowIndex();
				int col = cell.getLogicColumnIndex();
				int span = cell.getGridSpanCount();
				int r = row2 - 1;
				// Scans title rows upward from the item's row. The first title cell without a
				// control and with the same grid span ends the search, whether or not it holds
				// text.
				while (r > -1) {
					if (((WdLogicRow) table.getLogicRows().get(r)).isTitleRow(mapping)) {
						WdLogicCell tCell = table.getLogicCell(r, col);
						if (tCell != null && tCell.getTargetControl() == null) {
							if (tCell.getGridSpanCount() == span) {
								String txt = CLRString.trimAll(tCell.getCellText());
								if (!StringUtils.isEmpty(txt)) {
									item.getExtendConcept().setShortLabel(txt);
									String txt2 = txt;
									// Prefixes texts from the title rows directly above, stopping
									// at the first non-title row. For example "Holder" above
									// "Name" gives "Holder-Name", and a tuple label "Section"
									// makes it "Section-Holder-Name".
									int r2 = r - 1;
									while (r2 > -1) {
										if (!((WdLogicRow) table.getLogicRows().get(r2)).isTitleRow(mapping))
											break;
										tCell = table.getLogicCell(r2, col);
										if (tCell != null && tCell.getTargetControl() == null) {
											IMapInfo mi = tCell.getTargetControl() == null ? null : mapping.getMapping(tCell.getTargetControl().getTag());
											if (mi == null || (mi instanceof MapPlaceholder)) {
												txt = CLRString.trimAll(tCell.getCellText());
												if (!StringUtils.isEmpty(txt))
													txt2 = txt + "-" + txt2;
											}
										}
										r2--;
									}

									if (section != null)
										txt2 = section + "-" + txt2;

									item.getExtendConcept().setStandardLabel(txt2);

									// The period and reference concept come from the nearest cell
									// to the left on the same row that maps to a concept. If there
									// is none, the nearest such cell to the right is used.
									int c = col - 1;
									boolean fix2 = false;
									while (c > -1) {
										tCell = table.getLogicCell(row2, c);
										MapItemType itm = tCell == null ? null : tCell.getMapItem(mapping);
										if (itm == null || itm.getXbrlConcept() == null) {
											c--;
											continue;
										}

										item.setPeriodRef(itm.getPeriodRef());
										item.getExtendConcept().setPeriodType(itm.getPeriodType());
										item.getExtendConcept().setReferenceConcept(itm.getXbrlConcept().getName());
										fix2 = true;
										break;
									}

									if (!fix2) {
										c = col + 1;
										while (c < table.getColumnCount()) {
											tCell = table.getLogicCell(row2, c);
											MapItemType itm = tCell == null ? null : tCell.getMapItem(mapping);
											if (itm != null && itm.getXbrlConcept() != null) {
												item.setPeriodRef(itm.getPeriodRef());
												item.getExtendConcept().setPeriodType(itm.getPeriodType());
												item.getExtendConcept().setReferenceConcept(itm.getXbrlConcept().getName());
												fix2 = true;
												break;
											}
											c++;
										}
									}

									fix = true;
								}

								break;
							}
						}
					}

					r--;
				}

				// Rewraps the item's column in every row whose row control carries the tuple's
				// tag. Cells already bound to this item, and cells that are not the primary cell
				// of a merge, are left alone.
				for (int i = 0; i < table.getRows().size(); i++) {
					WdContentControl rw = table.getRow(i).getRowControl();
					if (rw == null || !StringUtils.equals(rw.getTag(), tuple.getName()))
						continue;
					WdLogicCell lc = table.getLogicCell(i, col);
					if (lc == null)
						continue;
					IWordControl ctrl = lc.getTargetControl();
					if (ctrl != null) {
						if (item.getName().equals(ctrl.getSourceTag()))
							continue;
					}
					if (!lc.IsPrimaryCell(i, col))
						continue;
					if (ctrl != null) {
						// The old control is removed from the document cache as well before the
						// cell is wrapped with the item.
						ctrl.removeControl(false);
						_activeDocument.removeControlCache(ctrl);
					}
					lc.getPrimaryCell().wrapCellControl(item);
				}
			}

			table.setAttribute("fix.tuple", fix ? "1" : "0");
		} catch (Throwable e) {
			logger.error("fix tuple mapping", e);
		}
	}

	/**
	 * 构造元组事实（Fact）.
	 * 
	 * @param current
	 *            当前控件
	 * @param row
	 *            所在行
	 * @param tuple
	 *            MapTuple
	 * @param mapping
	 *            DocumentMapping
	 * @param element
	 *            XdmElement
	 * @return 可继续处理的后续行
	 */
	private ControlRowPair buildTuple(IWordControl current, WdRow row, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		// Called before the null check below; fixTupleMapping returns early on a null tuple
		// itself.
		fixTupleMapping(current, row, tuple);

		ControlRowPair sibling = null;
		if (tuple == null) {
			LoggingService.debug("tuple映射为空：" + tuple);
			return null;
		}

		if (tuple.getChildren().size() == 0)
			return null;

		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			this.buildSectionTuple(current, tuple, mapping, element);
			return null;
		}

		// 处理分组
		MapTuple mt = tuple;
		// When the tuple belongs to a row group, the group fact from the row becomes the parent.
		// It is attached to the given element first if it has no parent yet.
		if (mt != null && !StringUtils.isEmpty(mt.getRowGroupKey()) && mt.getTrueSection() != null) {
			String concept = mt.getTrueSection().getRowGroupTuple(mt.getRowGroupKey());
			if (!StringUtils.isEmpty(concept)) {
				XbrlConcept grouConcept = this.getTaxonomySet().getConcept(concept);
				if (grouConcept != null) {
					if (row == null && current != null)
						row = current.getTargetRow();

					if (row != null) {
						Fact groupFact = row.getTuple(grouConcept.getQName());
						if (groupFact != null) {
							if (groupFact.getParent() == null && groupFact != element)
								element.appendChild(groupFact);
							element = groupFact;
						}
					}
				}
			}
		}

		XdmElement ownerElement = element == null ? this.instance : element;
		boolean containTupleRow = tuple.containTupleRow();
		WdTable table = current != null ? current.getOwnerTable() : row != null ? row.getOwnerTable() : null;

		if (table != null) {
			table.normalizeMatrix();
			if (!StringUtils.isEmpty(table.getLogicTable().getTableErrorMessage())) {
				StringBuilder sb = new StringBuilder();
				sb.append("表格结构不规范：").append(table.getLogicTable().getTableErrorMessage().replace(XbrlEnviroment.NewLine, " "));
				String text = sb.toString();

				XbrlMessage msg = new XbrlMessage("OpenXML", text, MsgLevel.Warning, null);
				msg.setTag(tuple.getName());
				sendMessage(msg, false);

				// 输出错误后清空错误信息
				table.getLogicTable().setTableErrorMessage(null);
			}
		}

		/** 扩展元组 */
		String concept = tuple.getConcept();
		XbrlConcept referConcept = null;
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			referConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (referConcept != null) {
				concept = referConcept.getPrefixedName();
				referConcept.getQName();
			}
		}

		// 元组概念未匹配
		XbrlConcept ct = _dts.getConcept(concept);
		// A tuple whose concept is neither in the DTS nor could be built as an extension produces
		// no fact.
		if (ct == null) {
			return null;
		}
		QName qn = ct.getQName();

		Fact tupleFact = null;
		if (row == null && current != null)
			row = current.getTargetRow();
		if (row != null) {
			row.Analyze(this);
			if (containTupleRow)
				tupleFact = row.getTuple(qn);
		}

		// 行已处理时不再重复创建元组
		if (row != null && row.Processed && (current == null || current.getTargetFact() != null && current.getTargetFact().isRooted()))
			return null;

		if (row != null && row.getMoveTargetControl() == current && current != null && current.getTargetFact() != null && row.Processed
				&& row.getTuple(qn) == current.getTargetFact())
			return null;

		if (tupleFact == null) {
			// add a new non duplicate tuple explicitly
			tupleFact = this.instance.createFact(qn);
			// Ids share the builder-wide counter, so tuple ids stay unique across the instance:
			// "T1", "T2", and so on.
			tupleFact.setId("T" + (++counter));
			tupleFact.setTag(tuple.getName());
			tupleFact.setAttribute(WordDocument.gbiccTag, tuple.getName());
			if (current != null)
				tupleFact.setAttribute(WordDocument.gbcId, current.getId());

			ownerElement.appendChild(tupleFact);

			if (row != null)
				row.addTupleInfo(tupleFact);
		}

		if (current != null)
			current.setTargetFact(tupleFact);

		XdmElement ctx = current != null ? (XdmElement) current : row;
		for (IMapInfo info : tuple.getChildren(row, this.mapping)) {
			MapInfo mi = (info instanceof MapInfo) ? (MapInfo) info : null;
			if (mi == null)
				continue;

			List<IWordControl> controls = _activeDocument.getContentControlsFromName(mi.name, ctx);
			int i = controls.size();
			// If no control is found by name, the first cell in this logic row whose control has
			// the child's source tag is used. Controls already recorded under this tuple by gbc id
			// are skipped. An out-of-range row at index 0 is skipped without a message.
			if (i == 0 && row != null) {
				int rowIndex = row.getRowIndex();
				if (table == null || table.getLogicRows() == null || rowIndex >= table.getLogicRows().size()) {
					if (rowIndex != 0) {
						logger.error("activeTable结构错误（获取不到对应行）：对应Tuple：" + tuple.getLabel() + " " + tuple.getName());
						sendMessage(new XbrlMessage("COMMON", "提取多记录数据失败和表格有关，请技术支持！", MsgLevel.Warning, null));
					}
					continue;
				}

				for (WdLogicCell lc : ((WdLogicRow) table.getLogicRows().get(rowIndex)).getCells()) {
					IWordControl ctrl = lc.getTargetControl();
					if (ctrl == null || !mi.name.equals(ctrl.getSourceTag()) || this.hasGbcId(tupleFact, ctrl.getId()))
						continue;
					controls.add(ctrl);
					break;
				}

				i = controls.size();
			}

			for (IWordControl control : controls) {
				if (control.isRemoved())
					continue;

				WdRange range = control.getRange();
				if (range == null)
					continue;

				// 按映射类型的序号分派
				switch (info.getMapType().ordinal()) {
				case 1:
				case 7:
				case 9:
					MapItemType item = (MapItemType) info;
					Fact parent = tupleFact;
					if (!StringUtils.isEmpty(item.getParentConcept())) {
						XbrlConcept parentConcept = this.instance.getOwnerDTS().getConcept(item.getParentConcept());
						Fact parentFact = null;

						if (row != null && parentConcept != null) {
							parentFact = row.getTuple(parentConcept.getQName());
							if (parentFact != null)
								parent = parentFact;
						}

						if (parentFact == null && parentConcept != null) {
							parent = this.instance.createFact(parentConcept.getQName());
							tupleFact.appendChild(parent);

							if (row != null)
								row.addTupleInfo(parent);
						}
					}

					// Skips a control whose fact already sits under this parent, so rebuilding
					// does not duplicate the fact.
					if (control != null && control.getTargetFact() != null && control.getTargetFact().getParent() == parent)
						continue;

					this.buildFact(range, item, mapping, parent, control);
					break;
				case 4:
					MapTuple subTuple = (MapTuple) info;
					// A failing nested tuple is reported and skipped, so the remaining children of
					// this tuple are still built.
					try {
						this.buildNestedTuple(range, control, subTuple, mapping, tupleFact);
					} catch (Exception e) {
						if (this.serverContext != null)
							this.serverContext.getDbWriteService().occurException("buildTupleNested", e);

						e.printStackTrace();
					}
					break;
				case 11:
					// 区域
					MapRegion region = info instanceof MapRegion ? (MapRegion) info : null;
					if (region != null)
						this.buildRegion(range, region, mapping, tupleFact);
					break;
				case 13:
					this.processRange(range, info, mapping, tupleFact);
					break;
				default:
					break;
				}
			}

			// 处理虚拟元素
			if (i == 0 && mi.name != null && mi.name.startsWith("VIRTUAL") && info instanceof MapItemType)
				this.buildVirtualFact((MapItemType) info, mapping, tupleFact, current != null ? current.getDom() : null);
		}

		if (row != null) {
			WdRow next = row.getNextRow();
			if (next != null) {
				// Following rows that continue this tuple are consumed here recursively. Only a
				// compatible row that is not a continuation is handed back to the caller as the
				// next sibling.
				if (containTupleRow && row.isCompatibleChildTupleRow(next, tuple)) {
					// 递归处理后续的子元组行
					ControlRowPair child = this.buildTuple(null, next, tuple, mapping, ownerElement);
					while (child != null && (child.getControl() == null || StringUtils.equals(child.getControl().getTag(), tuple.getName())))
						child = this.buildTuple(null, child.getRow(), tuple, mapping, ownerElement);
				} else if (next.isCompatibleRow(tuple, this.mapping))
					sibling = new ControlRowPair(next.getRowControl(), next);
			}
		}

		// 扩展命名空间下的元素
		String namespace = this.getExtendBuilder().getExtendNamespaceURI();
		List<XbrlConcept> children = null;
		// 收集元组中扩展命名空间下的子元素概念
		if (!StringUtils.equals(tupleFact.getNamespaceURI(), namespace)) {
			for (XdmNode node = tupleFact.getFirstChild(); node != null; node = node.getNextSibling()) {
				Fact fact = node instanceof Fact ? (Fact) node : null;
				if (fact != null && StringUtils.equals(node.getNamespaceURI(), namespace)) {
					XbrlConcept cpt = fact.getConcept();
					if (children == null) {
						children = new ArrayList<XbrlConcept>();
						children.add(cpt);
					} else if (!children.contains(cpt))
						children.add(cpt);
				}
			}
		}
		if (children != null && children.size() > 0) {
			XbrlConcept tup = this.getExtendBuilder().BuildTuple(ct, children);
			Fact newTuple = this.instance.createFact(tup.getQName());
			newTuple.setId("T" + (++counter));
			ownerElement.appendChild(newTuple);
			newTuple.appendChild(tupleFact);

			XdmNode node = tupleFact.getFirstChild();
			XdmNode next = null;
			while (node != null) {
				// The next sibling must be read before appendChild moves the node, because the
				// move changes its siblings.
				next = node.getNextSibling();
				Fact fact = node instanceof Fact ? (Fact) node : null;

				if (fact != null && StringUtils.equals(node.getNamespaceURI(), namespace)) {
					FactLocation location = this.factLocations == null ? null : this.factLocations.get(fact);
					// The creation location is saved before the fact is moved to its new parent.
					if (location != null)
						location.SaveCreateLocation();
					newTuple.appendChild(fact);
				}
				node = next;
			}
		}

		if (row != null && (current == null || row.getMoveTarget() == current.getDom()))
			row.Processed = true;

		if (tupleFact.getParent() == null)
			ownerElement.appendChild(tupleFact);

		// An empty tuple is dropped unless it is marked necessary and its node name is not
		// excluded. A kept empty tuple is the only kind stored in tupleFacts.
		if (StringUtils.isEmpty(tupleFact.getInnerText())) {
			if (!tuple.isNecessary() || this.isExcludedNodeName(tupleFact.getNodeName())) {
				if (tupleFact.getParent() != null)
					tupleFact.getParent().removeChild(tupleFact);
			} else {
				if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
					this.createTupleFacts(tuple, tupleFact, mapping);

				this.addFact(tupleFact);
				this.tupleFacts.put(tuple, tupleFact);
			}
		} else {
			if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
				this.createTupleFacts(tuple, tupleFact, mapping);

			if (tuple.getCheckType() != TupleCheckType.None)
				this.tupleCountValidator.add(tuple, tupleFact);

			this.addFact(tupleFact);
			boolean merged = false;

			// merge same tuples
			TupleKey key = this.getTupleKey(tuple);
			if (key != null) {
				XbrlHelper.normalizeTuple(tupleFact);
				merged = this.mergeTuple(tupleFact, key);
			}

			Fact old = this.tupleFacts.get(tuple);
			// If the tuple was not merged, an empty placeholder stored earlier for the same
			// mapping is detached. The tuple that has content takes its place.
			if (!merged && old != null) {
				XdmElement parent = old.getParent();
				if (parent != null) {
					parent.removeChild(old);
					this.tupleFacts.remove(tuple);
				}
			}
		}

		return sibling;
	}

}
