package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.MatchResult;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.CRange;
import org.dalvibex.word.template.mapping.CRangeType;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	static class ControlRowPair {
		private final WdContentControl control;

		WdContentControl getControl() {
			return this.control;
		}

		private final WdRow row;

		WdRow getRow2() {
			return this.row;
		}

		ControlRowPair(WdContentControl control, WdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	/**
	 * Key for pendingTuples. A null table hashes as 0.
	 */
	static class TupleTable {

		private final VirtualTuple tuple;
		private final WdTable table;

		VirtualTuple getTuple() {
			return tuple;
		}

		WdTable getTable() {
			return table;
		}

		TupleTable(VirtualTuple tuple, WdTable table) {
			this.tuple = tuple;
			this.table = table;
		}

		@Override
		public int hashCode() {
			return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TupleTable) {
				TupleTable b1 = (TupleTable) obj;
				// Both parts are compared by reference, so two VirtualTuple objects with equal
				// content count as different keys.
				if (b1.table == table && b1.tuple == tuple)
					return true;
				return false;
			}
			return false;
		}

	}

	static final class ElementSpan {
		int start;
		int end;
		XdmElement element;
	}

	private MutableString cleanHolder = new MutableString();

	private final Pattern NOTE_PATTERN = Pattern.compile("(\\[注\\])|(注\\d{1,})|(\\[注\\d{1,}\\])");

	private boolean overrideTargetFact;

	private boolean checkPrecision;

	/**
	 * Ordered set of deferred tuple/table pairs. Each key maps to itself and insertion order is
	 * kept.
	 */
	private Map<TupleTable, TupleTable> pendingTuples = new LinkedHashMap<TupleTable, TupleTable>();

	/**
	 * Returns true only when a fact is built and appended. It returns false when the item is
	 * deferred, optional and empty, unnamed, or has an unknown concept.
	 */
	@Override
	boolean applyTypeValue(String orignValue, String name, IWordControl control, MapItemType item, XdmElement po,
			XmtSelect sel, MatchResult res) {
		ContentOutControlInfo contentOutInfo = new ContentOutControlInfo();
		// Right-extending virtual tuples in a table are deferred. The first item of a tuple/table
		// pair registers it in pendingTuples, and later items of the same pair are skipped, so
		// neither builds a fact here. A pair with no owner table falls through and is built
		// normally.
		if ((item.getParent() instanceof MapTuple || !StringUtils.isEmpty(item.getParentConcept()))
				&& control != null && !StringUtils.isEmpty(item.getParentConcept())) {
			VirtualTuple virtualTuple = item.lookupVirtualTuple(item.getParentConcept());
			if (virtualTuple != null && virtualTuple.getOrientation() == ExtendDirection.Right) {
				WdTable table = control.getOwnerTable();
				TupleTable b1 = new TupleTable(virtualTuple, control.getOwnerTable());
				if (pendingTuples.containsKey(b1)) {
					return false;
				}
				if (table != null) {
					pendingTuples.put(b1, b1);
					return false;
				}
			}
		}

		XdmElement po2 = po == null ? this.instance : po;

		XbrlConcept concept2 = !StringUtils.isEmpty(item.getParentConcept())
				? getTaxonomySet().getConcept(item.getParentConcept()) : null;
		// The row group tuple is used only when the current parent is not already the
		// parent-concept tuple. It is re-parented under po2 unless it already sits under an
		// element of that name, and then becomes the parent.
		if (concept2 == null || !concept2.getQName().equals(po2.getNodeName())) {
			if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
				XbrlConcept concept3 = getTaxonomySet().getConcept(item.getRowGroupTuple());
				WdCell owner = control != null ? control.getTargetCell() : null;
				if (concept3 != null && owner != null) {
					WdRow row = owner.getRow();
					if (row != null) {
						Fact t2 = row.getTuple(concept3.getQName());
						if (!po2.getNodeName().equals(concept3.getQName())) {
							if (t2 != null) {
								if (t2.getParent() == null || !t2.getParent().getNodeName().equals(po2.getNodeName())) {
									po2.appendChild(t2);
								}
								po2 = t2;
							}
						}
					}
				}
			}
		}

		if (!StringUtils.isEmpty(item.getColGroupTuple())) {
			XbrlConcept concept4 = getTaxonomySet().getConcept(item.getColGroupTuple());
			if (concept4 != null) {
				WdCell c0 = control != null ? control.getTargetCell() : null;
				if (c0 != null) {
					WdTable table1 = c0.getOwnerTable();
					if (table1 != null) {
						// The matrix is normalized first so that logicColumnIndex maps a merged
						// cell to its logical column. A result of -1 means the column tuple is
						// skipped.
						table1.normalizeMatrix();
						int i2 = table1.logicColumnIndex(c0);
						if (i2 != -1) {
							Fact f2 = table1.getColumn(i2).GetTuple(concept4.getQName());
							if (f2 != null) {
								if (f2.getParent() == null
										|| !f2.getParent().getNodeName().equals(po2.getNodeName())) {
									po2.appendChild(f2);
								}
								po2 = f2;
							}
						}
					}
				}
			} else {
				// The missing concept is reported, but the fact is still built under the current
				// parent.
				reportMissingElement(item.getColGroupTuple(), item.getName());
			}
		}
		XbrlConcept concept = null;
		if (item.isSerialConcept() && control != null && serialContext != null) {
			XbrlConcept concept5 = serialContext.GetConcept(control);
			if (concept5 != null) {
				concept = concept5;
			}
		}
		// An extend concept overrides the mapped one. Clearing the name forces the extension
		// concept to be built below.
		if (item.getExtendConcept() != null) {
			item.setConcept(null);
			name = null;
		}
		if (StringUtils.isEmpty(name) && item.getExtendConcept() != null) {
			XbrlConcept concept6 = getExtendBuilder().BuildConcept(item.getExtendConcept(), item);
			if (concept6 != null) {
				name = concept6.getPrefixedName();
			}
		}
		if (StringUtils.isEmpty(name))
			return false;
		if (concept == null) {
			concept = _dts.getConcept(name);
		}
		if (concept == null) {
			reportMissingElement(name, item.getName());
			return false;
		}
		QName qn = concept.getQName();
		String ns = qn.getNamespaceURI();
		String rawValue = orignValue;
		// formatValue sets _isApp, and false marks the fact as inapplicable in the loops below.
		boolean notApp = true;
		int add = 0;
		if (concept != null && !StringUtils.isEmpty(orignValue)) {
			String trimmed = CLRString.trim(orignValue);
			if (StringUtils.isEmpty(trimmed)) {
				orignValue = trimmed;
			}
			orignValue = formatValue(orignValue, concept, item, control, _isApp);
			notApp = _isApp.isApp();
		}
		if (StringUtils.isEmpty(orignValue)) {
			// add = 1 marks an empty value. The fact becomes nil and gets no decimals. Optional
			// items without a db action produce no fact at all.
			add = 1;
			orignValue = "";
			if (item.isOptional() && item.getSetDbAction() == null) {
				return false;
			}
		}
		GenericMutable<BigDecimal> gvd = new GenericMutable<BigDecimal>();
		String visibleText = orignValue;

		if (concept.isSimpleNumeric()) {
			// gvd receives the parsed number, which is used later for decimals, scaling and
			// conversions.
			visibleText = formatValueWithoutSelect(control, visibleText, item, po2, gvd);
		}
		ensureNamespace(ns);
		Fact f = instance.createFact(qn);
		String fieldValue = visibleText;

		// Prefix and suffix are added only to non-empty text, so nil facts stay undecorated.
		if (!StringUtils.isEmpty(visibleText) && !StringUtils.isEmpty(item.getPrefix())) {
			fieldValue = item.getPrefix() + fieldValue;
		}

		if (!StringUtils.isEmpty(visibleText) && !StringUtils.isEmpty(item.getSuffix())) {
			fieldValue = fieldValue + item.getSuffix();
		}

		String st999 = DataFixer.filterValue(item, concept, fieldValue, visibleText, this.getPeriodEndDate(), null,
				cleanHolder);

		if (cleanHolder.value != null) {
			String cleanVal = formatValue2(control, cleanHolder.value, item, po2, gvd);
			if (!StringUtils.isEmpty(cleanVal)) {
				f.setAttribute(gbiccCleanValue, cleanVal);
			}
		}

		f.setInnerText(st999);

		try {
			// Only short texts (under 7 characters) are scanned for a note mark such as "[注]",
			// "注3" or "[注12]". Failures are printed and do not stop the fact.
			if (!StringUtils.isEmpty(visibleText) && visibleText.length() < 7) {
				Matcher matcher = NOTE_PATTERN.matcher(visibleText.trim());
				if (matcher.find()) {
					String noteMark = matcher.group(0);
					attachFootnote(noteMark, item, f, control, po2, null);
				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		if (visibleText == null || visibleText.length() == 0) {
			f.setNil(true);
		}
		XdmElement po6 = po2;
		if (concept != null) {
			// 设置上下文与单位
			ContextBuilder creator = getContextBuilder(getMapping());
			String ctxId = null;
			try {
				ctxId = creator.build(concept, item);
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}
			if (!StringUtils.isEmpty(ctxId)) {
				f.setAttribute("contextRef", ctxId);
			}
			// 获取当前事实的期间类型，并给其赋值。
			try {
				// 如果未指定上下文，则使用默认的。
				if (StringUtils.isEmpty(f.getAttributeValue(QNameConstants.contextRef))) {
					switch (concept.getPeriodType()) {
					case Instant:
						f.setContextRef(this.ctxIdThisPeriodEnd);
						break;
					case Duration:
						f.setContextRef(this.ctxIdThisPeriod);
						break;
					default:
						break;
					}
				}
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}

			if (concept.isNumeric()) {
				if (add == 0) {
					String decimals = decimalsFor(f.getInnerText(), gvd.value);
					f.setAttribute("decimals", decimals);

					if (this.checkPrecision) {
						setDecimalAttribute(f, rawValue);
					}
				}

				bindUnit(f, item, concept, po2, (control != null ? control.getDom() : null));

				if (!StringUtils.isEmpty(item.getScaleUnitRef())) {
					XmtOption opt = ProcessScaleUnit(f, item, concept, po2, (control != null ? control.getDom() : null));
					if (opt != null) {
						BigDecimal scale = opt.getScale();
						// A zero scale is ignored. Otherwise the value is scaled and decimals
						// recomputed, so 1.5 with scale 10000 is reckoned as 15000.
						if (scale != null && scale.compareTo(BigDecimal.ZERO) != 0) {
							gvd.value = gvd.value.multiply(scale);
							f.setAttribute("decimals", decimalsFor(f.getInnerText(), gvd.value));
						}
					}
				}

				applyMonetaryText(f, st999, concept);
			}
			if (add != 0) {
				f.setNil(true);
			}

			// The parent tuple is resolved in this order: the tuple already on the target row;
			// then, for an unfrozen downward virtual tuple, the row's tuple or a new one
			// registered on that row; otherwise the first tuple of that name already built, or a
			// new one.
			if (!StringUtils.isEmpty(item.getParentConcept())) {
				WdRow row7 = null;
				VirtualTuple virtualTuple2 = item.lookupVirtualTuple(item.getParentConcept());
				boolean flag8 = false;
				if (virtualTuple2 != null && control != null) {
					row7 = control.getTargetCell() != null ? control.getTargetCell().getRow() : null;
					if (row7 != null) {
						XbrlConcept concept8 = _dts.getConcept(virtualTuple2.getTupleConcept());
						if (concept8 != null) {
							Fact tuple = row7.getTuple(concept8.getQName());
							if (tuple != null) {
								// 有可能已经加入
								XdmElement tupleParent = tuple.getParent();
								// A tuple is never appended to itself. It is moved only when it is
								// not already under an element named like po6.
								if (po6 != tuple) {
									if (tupleParent == null
											|| !tupleParent.getNodeName().equals(po6.getNodeName())) {
										po6.appendChild(tuple);
									}
								}
								flag8 = true;
								po6 = tuple;
							}
						}
					}
				}
				if (!flag8) {
					XbrlConcept concept6 = _dts.getConcept(item.getParentConcept());
					if (concept6 == null && virtualTuple2 != null) {
						concept6 = _dts.getConcept(virtualTuple2.getTupleConcept());
					}
					if (concept6 != null) {
						if (virtualTuple2 != null && !virtualTuple2.getFreezed()
								&& virtualTuple2.getOrientation() == ExtendDirection.Down && control != null) {
							WdRow row8 = control != null ? control.getTargetCell() != null ? control
									.getTargetCell().getRow() : null : null;
							if (row8 != null) {
								XdmElement tuple2 = row8.getTuple(concept6.getQName());
								if (tuple2 != null) {
									flag8 = true;
									po6 = tuple2;
								}
							}
							if (!flag8 && (po6 == null
									|| !po6.getNodeName().equals(concept6.getQName()))) {
								Fact tuple = instance.createFact(concept6.getQName());
								XdmElement pp = po6 == null ? instance : po6;
								pp.appendChild(tuple);
								this.addFact(tuple);
								if (row8 != null) {
									row8.addTupleInfo(tuple);
								}
								po6 = tuple;
							}
						} else if (po6 == null
								|| !po6.getNodeName().equals(concept6.getQName())) {
							IQName qName = IQName.get(concept6.getQName());
							XdmElement tuple3 = null;
							// Reusing the first cached tuple makes every item of a non-row tuple
							// share one tuple element.
							List<Fact> cacheTuples = factsByName.get(qName);
							if (cacheTuples == null || cacheTuples.size() == 0) {
								Fact tuple = instance.createFact(qName);
								XdmElement pp = po6 == null ? instance : po6;
								pp.appendChild(tuple);
								this.addFact(tuple);
								if (row7 != null) {
									row7.addTupleInfo(tuple);
								}
								tuple3 = tuple;
							} else {
								tuple3 = cacheTuples.get(0);
							}
							po6 = tuple3;
						}
					} else {
						LoggingService.Error("虚拟父元素不存在：" + item.getParentConcept());
					}
				}
			}

			// The fact is appended only after its parent tuple has been found or created.
			po6.appendChild(f);
			if (contentOutInfo.IsDiff) {
				contentOutInfo.TargetFact = f;
				reportContentOutDiff(contentOutInfo);
			}

			this.cacheRuleItem(item);
			if (concept.isMonetaryItem()) {
				// A conversion may yield several facts, and each is processed with a cloned item.
				// A fact is marked inapplicable only when the conversion returned the original
				// fact alone.
				Fact[] fs = convertMonetaryValue(f, f.getInnerText(), concept, gvd.value);
				for (Fact f2 : fs) {
					if (notApp == false && fs.length == 1 && f == f2) {
						__inapplicableFacts.add(f2);
					}

					MapItemType item2 = item.clonePickItem(name, f.getInnerText());
					checkPickName(f2, item, control);
					if (this.serialMode && control != null) {
						control.setTargetFact(fs.length == 0 ? f2 : pickFact(fs));
					}
					Fact fcur2 = processFact(f2, item2, concept, control, null);
					if (this.overrideTargetFact && fcur2 != null) {
						control.setTargetFact(fcur2);
					}
				}
			} else {
				if (concept.isSimpleNumeric()) {
					Fact[] fs = convertNumericValue(f, f.getInnerText(), concept, gvd.value);
					for (Fact f2 : fs) {
						if (notApp == false && fs.length == 1 && f == f2) {
							__inapplicableFacts.add(f2);
						}
						MapItemType item2 = item.clonePickItem(name, f.getInnerText());
						checkPickName(f2, item2, control);
						if (this.serialMode && control != null) {
							control.setTargetFact(fs.length == 0 ? f2 : pickFact(fs));
						}
						Fact fcur3 = processFact(f2, item2, concept, control, null);
						if (this.overrideTargetFact && fcur3 != null) {
							control.setTargetFact(fcur3);
						}
					}
				} else {
					{
						// 如果是NA，则设置为无效事实
						if (!notApp) {
							__inapplicableFacts.add(f);
						}
						MapItemType item2 = item.clonePickItem(name, f.getInnerText());
						checkPickName(f, item2, control);
						if (this.serialMode && control != null) {
							control.setTargetFact(f);
						}
						processFact(f, item2, concept, control, null);
					}
				}
			}
			// The tag attribute is dropped from the original fact only after all processing.
			f.removeAttributeNode(WordDocument.gbiccTag);
			return true;
		}

		return false;
	}

	/**
	 * Each '|'-separated type is tried in order, and the first that accepts the value wins. Date
	 * returns the normalized date and token returns the trimmed text. If nothing accepts it, a
	 * SELECT_VALUE error is sent and st is returned unchanged. An empty list or empty value
	 * returns st with no message.
	 */
	private String coerceToListType(MapItemType item, Fact f, String st, IWordControl control) {
		String lts = item.getListTypes();
		if (!StringUtils.isEmpty(lts) && !StringUtils.isEmpty(st)) {
			// The list is lower-cased before matching, so a literal option compares with st in
			// lower case. For example, the list "A|b" accepts only "a" or "b".
			lts = lts.toLowerCase();
			String[] ltss = StringUtils.split(lts, '|');
			for (String s : ltss) {
				if ("date".equals(s)) {
					String timeVal = DataFixer.tryDateValue(st, true);
					if (!StringUtils.isEmpty(timeVal)) {
						return timeVal;
					}
				} else if ("int".equals(s)) {
					try {
						// Long.parseLong rejects "12.0" and values beyond the long range, so those
						// fall through to the next type.
						Long.parseLong(st);
						return st;
					} catch (RuntimeException ex) {
						continue;
					}
				} else if ("decimal".equals(s)) {
					Decimal decimal6 = Decimal.parse(st);
					if (decimal6 != null) {
						return st;
					}
				} else if (s.equals(st)) {
					return st;
				} else if ("string".equals(s)) {
					return st;
				} else if ("token".equals(s)) {
					if (st == null) {
						st = "";
					} else {
						st = st.trim();
					}
					if (!StringHelper.isToken(st)) {
						continue;
					}
					return st;
				}
			}
			String errorMessage3 = item.toString() + "的内容无效：" + st;
			XbrlMessage msg = new XbrlMessage("SELECT_VALUE", errorMessage3, MsgLevel.Error, null);
			msg.setTag(control != null ? control.getTag() : null);
			msg.setTargetFact(f);
			this.sendMessage(msg);
		}
		return st;
	}

	/**
	 * Returns true when a Delete or Preserve range in titem's section matches its controlling
	 * value, covers titem, and has no remaining controls. Any error is logged and gives false.
	 */
	private boolean isRangeRemoved(MapItemType titem, XdmElement po) {
		try {
			MapSection ds = titem.getTrueSection();
			if (ds == null) {
				return false;
			}
			WordDocument doc = (po.getOwnerDocument() instanceof WordDocument)
					? (WordDocument) po.getOwnerDocument() : null;
			if (doc == null) {
				doc = this._activeDocument;
			}
			ContentOutControlInfo info = new ContentOutControlInfo();
			List<MapInfo> items = ds.getDescendantInfos();
			GenericMutable<BigDecimal> gvd = new GenericMutable<BigDecimal>();
			for (MapInfo info2 : items) {
				MapItemType item2 = (info2 instanceof MapItemType) ? (MapItemType) info2 : null;
				if (item2 == null || item2.getCRanges() == null || item2.getCRanges().length <= 0) {
					continue;
				}
				IWordControl control = doc.getContentControlFromName(item2.getName(), po);
				if (control == null) {
					continue;
				}
				String st2 = getControlValue2(control, null, info, item2);
				st2 = formatValue2(control, st2, item2, null, gvd);
				int optionCount = item2.getOptionCount();
				if (optionCount == 0) {
					continue;
				}
				for (CRange range : item2.getCRanges()) {
					if (range.getCType() != CRangeType.None) {
						if (!StringUtils.isEmpty(range.getYesNoControlGroup())) {
							continue;
						}
						boolean isMatched = false;
						// With no prevalue, two options mean Delete matches "false" and Preserve
						// matches "true". Three options mean Delete matches "NA" and Preserve
						// matches anything else. With a prevalue, both types need exact equality.
						if (range.getCType() == CRangeType.Delete) {
							if (StringUtils.isEmpty(range.getPrevalue())) {
								if (optionCount == 2) {
									isMatched = StringUtils.equals(st2, "false");
								} else if (optionCount == 3) {
									isMatched = StringUtils.equals(st2, "NA");
								}
							} else {
								isMatched = StringUtils.equals(range.getPrevalue(), st2);
							}

						} else if (range.getCType() == CRangeType.Preserve) {
							if (StringUtils.isEmpty(range.getPrevalue())) {
								if (optionCount == 2) {
									isMatched = StringUtils.equals(st2, "true");
								} else if (optionCount == 3) {
									isMatched = !StringUtils.equals(st2, "NA");
								}
							} else {
								isMatched = StringUtils.equals(range.getPrevalue(), st2);
							}
						}
						if (isMatched) {
							String sn = range.getStartName();
							String en = range.getEndName();
							// These are positions in the descendant list, and the last match wins
							// if names repeat. A missing name leaves -1, so the range is used only
							// when both ends are found in order and titem lies between them.
							int startPos = -1, endPos = -1, pos = -1, itemPos = -1;
							for (MapInfo info3 : items) {
								pos++;
								if (StringUtils.equals(info3.getName(), sn)) {
									startPos = pos;
								}
								if (StringUtils.equals(info3.getName(), en)) {
									endPos = pos;
								}
								if (StringUtils.equals(info3.getName(), titem.getName())) {
									itemPos = pos;
								}
							}
							if (itemPos >= startPos && itemPos <= endPos && endPos >= startPos) {
								int start2 = startPos;
								// The controlling item starts the range and has a control of its
								// own, so it is excluded from the scan.
								if (StringUtils.equals(sn, item2.getName())) {
									start2 = startPos + 1;
								}
								// If any item in the range still has a control in the document,
								// the range was not removed.
								for (int ii = start2; ii <= endPos; ii++) {
									MapItemType item3 = (items.get(ii) instanceof MapItemType)
											? (MapItemType) items.get(ii)
											: null;
									if (item3 == null) {
										continue;
									}
									IWordControl control2 = doc.getContentControlFromName(item3.getName(), po);
									if (control2 != null) {
										return false;
									}
								}
								return true;
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("isShiFouShiYongRangeRemoved", ex);
		}
		return false;
	}

}
