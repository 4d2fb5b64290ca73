package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	private WdApplication application = new WdApplication();
	private MutableString valueHolder = new MutableString();
	private boolean negated = false;
	private HashSet<IWordControl> controlsWithTarget = new HashSet();
	boolean addTagAttribute = false;
	private boolean _outputComments = false;
	private boolean _overrideTargetFact;

	/** 表示是否验证小数精确度 */
	private boolean _checkPrecision = false;

	/** 上一个元素。--记录最后一个元素 */
	private XdmNode _anchorNode;

	/** 挂载的元组:包含表类型 */
	private Map<TupleTable, TupleTable> _pendingTuples = new LinkedHashMap<>();

	/**
	 * 当前区域的活动元素。
	 */
	private XdmElement activeElement;

	static class ControlRowPair {
		private final WdContentControl control;

		WdContentControl getControl() {
			return control;
		}

		WdRow getRow2() {
			return row;
		}

		private final WdRow row;

		ControlRowPair(final WdContentControl control, final WdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	static class TupleTable {
		private final VirtualTuple tuple;

		VirtualTuple getTuple() {
			return tuple;
		}

		WdTable getTable() {
			return table;
		}

		private final WdTable table;

		TupleTable(VirtualTuple t, WdTable cs) {
			tuple = t;
			table = cs;
		}

		@Override
		public int hashCode() {
			return (tuple.hashCode() * 31) + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object m) {
			boolean result = false;
			if (m instanceof TupleTable) {
				TupleTable obj = (TupleTable) m;
				result = obj.table == table && obj.tuple == tuple;
			}
			return result;
		}
	}

	static final class ElementSpan {
		int rowIndex;

		int columnIndex;

		XdmElement element;

	}

	boolean fillMappedFact(WdRange range, MapItemType item, DocumentMapping mapping, IWordControl control,
			XdmElement parent) {
		String concept = item.getConcept();
		if (concept != null && concept.startsWith("DUMMY_")) {
			return false;
		}
		if (control != null && control.isRemoved()) {
			return false;
		}

		if (range != null) {
			this.activeElement = range.getActiveElement();
		}

		String aliasConcept = item.getAliasConcept();
		if (!StringUtils.isEmpty(aliasConcept)) {
			concept = item.getConcept();
			try {
				item.setAliasConcept(null);
				for (String alias : StringUtils.split(aliasConcept, '|')) {
					item.setConcept(alias);
					XbrlConcept tmp = this.getTaxonomySet().getConcept(alias);
					if (tmp != null) {
						this.fillMappedFact(range, item, mapping, control, parent);
					} else {
						logger.error("aliasConcept not found:" + alias);
					}
				}
			} finally {
				item.setAliasConcept(aliasConcept);
				item.setConcept(concept);
			}
		}

		if (mapping != null && mapping.containsParentXPath()) // 减少无用检查，检测是否包括相对节点
		{
			if (parent != _instance && parent != null) {
				String parentXPath = item.getKeyCode(KeyActionType.ParentXPath);
				if (!StringUtils.isEmpty(parentXPath) && ".".equals(parentXPath) == false) {
					if ("..".equals(parentXPath)) {
						XdmElement parent2 = parent.getParent();
						if (parent2 != null) {
							parent = parent2;
						} else {
							parent = _instance;
						}
					} else if ("/".equals(parentXPath)) {
						parent = _instance;
					}
				}
			}
		}

		// 是否负面标签
		this.negated = false;
		if (item.isNegatedLabel()) {
			WdTable wdTable = control.getOwnerTable();

			if (wdTable != null && wdTable.checkNegatedRequired()) {
				this.prepareNegatedTable(wdTable);
			}
			if (wdTable != null && wdTable.isNegated()) {
				this.negated = true;
			}
		}

		ContentOutControlInfo outControlInfo = new ContentOutControlInfo();

		// 控件之前已经生成过
		if ((item.getParent() instanceof MapTuple) || !StringUtils.isEmpty(item.getParentConcept())) {
			if (control != null) {
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					VirtualTuple vm = item.lookupVirtualTuple(item.getParentConcept());
					if (vm != null) {
						if (vm.getOrientation() == ExtendDirection.Right) {
							WdTable currTable = control.getOwnerTable();
							TupleTable posItem = new TupleTable(vm, control.getOwnerTable());
							if (this._pendingTuples.containsKey(posItem)) {
								return false;
							}
							if (currTable != null) {
								this._pendingTuples.put(posItem, posItem);
								return false;
							}
						}
					}
				}
				if (this.controlsWithTarget.contains(control)) {
					return false;
				}
			}
		}

		XdmElement element = (parent != null) ? parent : _instance;

		// 获取当前控件单元所在的行
		if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
			XbrlConcept rowTuple = this.getTaxonomySet().getConcept(item.getRowGroupTuple());
			WdCell targetCell = (control != null) ? control.getTargetCell() : null;
			if (rowTuple != null && targetCell != null) {
				WdRow mRow = targetCell.getRow();
				if (mRow != null) {
					Fact cellTuple = mRow.getTuple(rowTuple.getQName());
					if (cellTuple != null) {
						if (cellTuple.getParent() == null
								|| !((Object) cellTuple.getParent().getNodeName()).equals(element.getNodeName())) {
							element.appendChild(cellTuple);
						}
						element = cellTuple;
					}
				}
			}
		}
		// 列分组元组
		if (!StringUtils.isEmpty(item.getColGroupTuple())) {
			XbrlConcept colTuple = this.getTaxonomySet().getConcept(item.getColGroupTuple());
			if (colTuple != null) {
				WdCell targetCell = (control != null) ? control.getTargetCell() : null;
				if (targetCell != null) {
					WdTable mTable = targetCell.getOwnerTable();
					if (mTable != null) {
						mTable.normalizeMatrix();
						int nCol = mTable.logicColumnIndex(targetCell);
						if (nCol != -1) {
							Fact beGetTuple = mTable.getColumn(nCol).GetTuple(colTuple.getQName());
							if (beGetTuple != null) {
								if (beGetTuple.getParent() == null
										|| !((Object) beGetTuple.getParent().getNodeName()).equals(element.getNodeName())) {
									element.appendChild(beGetTuple);
								}
								element = beGetTuple;
							}
						}
					}
				}
			} else {
				this.reportMissingElement(item.getColGroupTuple(), item.getName());
			}
		}

		// 父级对象为元组
		Fact tuple = null;
		MapTuple parentTuple = null; // 父级元组只是在为行生成时才需要
		if (item.getParent() instanceof MapTuple) {
			parentTuple = (MapTuple) item.getParent();
		}
		if (parentTuple != null && parentTuple.getConcept() != null
				&& !parentTuple.getConcept().endsWith(element.getLocalName())) {
			XbrlConcept tupleConcept = _dts.getConcept(parentTuple.getConcept());
			if (control != null && tupleConcept != null) {
				WdCell targetCell = control.getTargetCell();
				if (targetCell != null && (parentTuple.getUsage() == TupleUsage.Row
						|| parentTuple.getUsage() == TupleUsage.OneTupleOneRow)) {
					// 对于行生成
					WdRow rowElem = targetCell.getRow();
					tuple = rowElem.getTuple(tupleConcept.getQName());
					if (tuple != null) {
						if (tuple.getParent() == element) {
							element = tuple;
						} else if (tuple.getParent() == null) {
							element.appendChild(tuple);
							element = tuple;
						}
					} else {
						tuple = this._instance.createFact(tupleConcept.getQName());
						rowElem.addTupleInfo(tuple);
						element.appendChild(tuple);
						element = tuple;
					}
				}
			}
		}

		// 概念
		Fact fact = null;
		String conceptNamePrefixed = null;
		XbrlConcept concept1 = null;
		// 是否流水号模式
		XbrlConcept serialConcept = null;
		if (item.isSerialConcept() && control != null && this.serialContext != null) {
			concept1 = this.serialContext.GetConcept(control);
			if (concept1 != null) {
				serialConcept = concept1;
			}
		}

		if (serialConcept == null) {
			conceptNamePrefixed = item.getConcept();
		} else {
			conceptNamePrefixed = serialConcept.getPrefixedName();
		}

		// 扩展科目
		if (item.getExtendConcept() != null) {
			conceptNamePrefixed = null;
			item.setConcept(conceptNamePrefixed);
		}

		// 扩展科目
		if (StringUtils.isEmpty(conceptNamePrefixed) && item.getExtendConcept() != null) {
			XbrlConcept concept2 = this.getExtendBuilder().BuildConcept(item.getExtendConcept(), item);

			if (concept2 != null) {
				conceptNamePrefixed = concept2.getPrefixedName();
			}
		}

		if (!StringUtils.isEmpty(conceptNamePrefixed)) {
			XbrlConcept c = null;
			if (serialConcept == null) {
				c = _dts.getConcept(conceptNamePrefixed);
			} else {
				c = serialConcept;
			}

			if (c == null) {
				this.reportMissingElement(conceptNamePrefixed, item.getName());
				return false;
			}

			QName conceptName = c.getQName();
			String namespaceURI = conceptName.getNamespaceURI();

			String cap = "";
			String value = null;
			if (control != null) {
				outControlInfo.Mapping = item;
				cap = getControlValue2(control, c, outControlInfo, item);
				value = cap;
				String placeholderText = control.getPlaceholderTextValue();
				if (control.getControlType() == WdContentControlType.wdContentControlComboBox) { // 是组合框
					cap = control.value(cap);
				}

				if ("（空）".equals(cap) || "单击输入".equals(cap) || "--".equals(cap) || "单击此处输入文字。".equals(cap)
						|| (placeholderText != null && placeholderText.equals(cap))) {
					cap = "";
				}
			} else {
				String text = range.ToText();
				cap = this.application.CleanString(text);
			}
			this.validateConceptType(item, c);

			boolean itemApplicable = true;
			boolean empty = false;
			if (c != null) {
				if (!StringUtils.isEmpty(cap)) {
					String temp = CLRString.trim(cap); // 格式化,去除空格
					if (StringUtils.isEmpty(temp)) {
						cap = temp;
					}

					cap = formatValue(cap, c, item, control, _isApp);
					itemApplicable = _isApp.isApp();
				}
			}

			if (StringUtils.isEmpty(cap)) {
				empty = true;
				cap = "";
				// 可选项为空时不输出，除非要求输出全部项
				if (item.isOptional() && item.getPickName() == null && item.containsRequiredItems() == false) {
					boolean outputAllItems = false;
					if (mapping.containsOutputAllItems()) {
						IMapInfo i = item;
						while (i != null && i != mapping) {
							if (i.hasKeyAction(KeyActionType.OutputAllItems)) {
								outputAllItems = true;
								break;
							}
							i = i.getParent();
						}
					}
					if (outputAllItems == false && item.getSetDbAction() == null) {
						return false;
					}
				}
			}

			GenericMutable dec = new GenericMutable();
			String value_fact = formatValue2(control, cap, item, element, dec);

			this.registerNamespace(namespaceURI);
			fact = this._instance.createFact(conceptName);

			String txt = value_fact;
			if (!StringUtils.isEmpty(value_fact)) {
				if (!StringUtils.isEmpty(item.getPrefix())) {
					txt = item.getPrefix() + txt;
				}
			}
			if (!StringUtils.isEmpty(value_fact)) {
				if (!StringUtils.isEmpty(item.getSuffix())) {
					txt = txt + item.getSuffix();
				}
			}

			txt = DataFixer.filterValue(item, c, txt, value, this.getPeriodEndDate(), null, this.valueHolder);
			if (this.valueHolder.value != null) {
				String outValue = formatValue2(control, this.valueHolder.value, item, element, dec);
				if (!StringUtils.isEmpty(outValue)) {
					fact.setAttribute(gbiccCleanValue, outValue);
				}
			}

			fact.setInnerText(txt);
			if (this._mapping.hasScaleRefRadiusType()) {
				if (item != null && item.getComplexRules().length > 0 && control != null) {
					String scaleRef = control.getDom().getAttributeValue("scaleRef");
					if (!StringUtils.isEmpty(scaleRef)) {
						fact.setAttribute("scaleRef", "http://www.gbicc.net", scaleRef);
					}
				}
			}

			String footContent = this.resolveFootnote(value_fact, dec, fact, item, control, parent);
			if (StringUtils.isEmpty(footContent) || footContent.length() == 0) {
				fact.setNil(true);
			}

			// 如果需要,则输出ID 或者标签名称注释
			if (this.addTagAttribute || this._outputComments) {
				this.setControlAttributes(fact, control, item);
			}

			String contentType = item.getKeyCode(KeyActionType.ContentType);
			if (StringUtils.isEmpty(contentType) && "_buildInISO4217".equals(item.getSelectOptions())) {
				contentType = "currency";
			}

			if ("currency".equals(contentType) && control != null) {
				String msg = control.getDom().getAttributeValue("msg",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				if (!StringUtils.isEmpty(msg)) {
					XbrlMessage message = new XbrlMessage("COMMON", msg, MsgLevel.Warning, fact);
					this.sendMessage(message);
				}
			}

			if (c != null) {
				ContextBuilder ctxBuilder = null;
				ctxBuilder = this.getContextBuilder(mapping);

				String refId = null;
				try {
					refId = ctxBuilder.build(c, item);
				} catch (Exception localException) {
					LoggingService.Error(localException);
				}

				if (!StringUtils.isEmpty(refId)) {
					fact.setAttribute("contextRef", refId);
				}

				// 设置上下文
				try {
					String cxtId = fact.getAttributeValue(QNameConstants.contextRef);
					if (StringUtils.isEmpty(cxtId)) {
						switch (c.getPeriodType()) {
						case Forever:
							break;
						case Instant:
							fact.setContextRef(this.ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(this.ctxIdThisPeriod);
							break;
						}
					}
				} catch (Exception localException) {
					LoggingService.Error(localException);
				}

				// 如果为数值型
				if (c.isNumeric()) {
					String decimals;
					if (!empty) {
						decimals = decimalsFor(fact.getInnerText(), (BigDecimal) dec.value);
						fact.setAttribute("decimals", decimals);
						if (_checkPrecision) {
							this.setDecimalAttribute(fact, value);
						}
					}

					bindUnit(fact, item, c, element, control != null ? control.getDom() : null);

					if (!StringUtils.isEmpty(item.getScaleUnitRef())) {
						XmtOption unit = ProcessScaleUnit(fact, item, c, element,
								control != null ? control.getDom() : null);
						if (unit != null) {
							BigDecimal decimal = unit.getScale();
							if (decimal != null && decimal.compareTo(BigDecimal.ZERO) != 0) {
								// 缩放放大
								dec.value = ((BigDecimal) dec.value).multiply(decimal);
								decimals = decimalsFor(fact.getInnerText(), (BigDecimal) dec.value);
								fact.setAttribute("decimals", decimals);
							}
						}
					}

					applyMonetaryText(fact, txt, c);
				}

				if (empty) {
					fact.setNil(true);
				}

				if (item.getControlType() == ControlType.SingleCheckbox) {
					if (applyCheckboxValue(fact, item, control)) {
						return true;
					}
				}

				// 较直接的安置它的父级
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					WdRow row = null;
					XdmElement pElem = null;
					XbrlConcept pTuple = null;
					boolean putted = false;

					VirtualTuple pVTuple = item.lookupVirtualTuple(item.getParentConcept());
					if (pVTuple != null && control != null) {
						// 如果行的Tuple早已存在，则采用早已存在的Tuple
						row = control.getTargetCell() != null ? control.getTargetCell().getRow() : null;
						if (row != null) {
							pTuple = _dts.getConcept(pVTuple.getTupleConcept());
							if (pTuple != null) {
								Fact newBegin = row.getTuple(pTuple.getQName());
								if (newBegin != null) {
									XdmElement pr = newBegin.getParent();
									if (element != newBegin
											&& (pr == null || !((Object) pr.getNodeName()).equals(element.getNodeName()))) {
										element.appendChild(newBegin);
									}
									element = newBegin;
									putted = true;
								}
							}
						}
					}

					// 当前元素不一致,需要生成或者重用父级元素
					if (!putted) {
						// 获取父级元素概念
						pTuple = _dts.getConcept(item.getParentConcept());
						if (pTuple == null && pVTuple != null) {
							pTuple = _dts.getConcept(pVTuple.getTupleConcept());
						}
						if (pTuple == null || !((Object) element.getNodeName()).equals(pTuple.getQName())) {
							if (pTuple != null) {
								XdmElement pParent;
								Fact newBegin;
								if (pVTuple != null && pVTuple.getFreezed() == false
										&& pVTuple.getOrientation() == ExtendDirection.Down && control != null) {
									row = (control.getTargetCell() != null) ? control.getTargetCell().getRow()
											: null;
									if (row != null) {
										pElem = row.getTuple(pTuple.getQName());
										if (pElem != null) {
											putted = true;
											element = pElem;
										}
									}
									if (!putted) {
										newBegin = _instance.createFact(pTuple.getQName());
										pParent = (element == null) ? _instance : element;
										pParent.appendChild(newBegin);
										this.addFact(newBegin);
										if (row != null) {
											row.addTupleInfo(newBegin);
										}
										element = newBegin;
									}
								} else {
									if (control.getTargetCell() != null) {
										row = control.getTargetCell().getRow();
										if (row != null) {
											pElem = row.getTuple(pTuple.getQName());
											if (pElem != null) {
												XdmElement pr = pElem.getParent();
												if (element != pElem && (pr == null
														|| !((Object) pr.getNodeName()).equals(element.getNodeName()))) {
													element.appendChild(pElem);
												}
												putted = true;
												element = pElem;
											}
										}
									}
									if (!putted) {
										IQName pqn = (IQName.get(pTuple.getQName()));
										Fact foundFact = null;
										List lst = this.factsByName.get(pqn);
										if (lst != null && lst.size() != 0) {
											foundFact = (Fact) lst.get(0);
										} else {
											newBegin = this._instance.createFact(pqn);
											pParent = (element == null) ? this._instance : element;
											pParent.appendChild(newBegin);
											this.addFact(newBegin);
											if (row != null) {
												row.addTupleInfo(newBegin);
											}
											foundFact = newBegin;
										}
										element = foundFact;
									}
								}
							} else {
								LoggingService.Error(new StringBuilder("虚拟父元素不存在：")
										.append(item.getParentConcept()).toString());
							}
						}
					}
				}

				_anchorNode = element.getLastChild();
				element.appendChild(fact);

				String captionRef = item.getKeyCode(KeyActionType.CaptionItemRef);
				if (StringUtils.equals(captionRef, item.getName())) // 标识了控件本身，作为控件的代表内容
				{
					if (control.getTargetFact() != null) {
						// 移除现有状态的内容
						element.removeChild(fact);
						return true;
					}
					control.setTargetFact(fact);
				} else if (!StringUtils.isEmpty(captionRef)) {
					control.setTargetFact(fact);
					if (item.hasKeyAction(KeyActionType.ChildTupleRow)) {
						this.buildChildTupleRow(fact, item, element, control);
					}
					if (item.hasKeyAction(KeyActionType.ChildTupleCol)) {
						this.buildChildTupleCol(fact, item, element, control);
					}
				}

				if (this.getMapping().hasScaleRefRadiusType()) {
					if (item != null && item.getComplexRules().length > 0 && control != null) {
						String scaleRef = control.getDom().getAttributeValue("scaleRef");
						if (!StringUtils.isEmpty(scaleRef)) {
							fact.setAttribute("scaleRef", "http://www.gbicc.net", scaleRef);
						}
					}
				}

				if (this.negated) {
					// 添加负面标签
					if (item.isNegatedLabel()) {
						fact.setAttribute(this.gbiccNegatedLabel, item.getName());
					}
				}
				// 差异复制
				if (outControlInfo.IsDiff) {
					outControlInfo.TargetFact = fact;
					this.reportContentOutDiff(outControlInfo);
				}

				// 输出后进行缓存
				this.cacheRuleItem(item);
				this.linkControlFact(control, item, fact, value);

				if (!StringUtils.isEmpty(item.getListTypes())) {
					String nvalue = this.coerceToListType(item, fact, txt, control);
					if (nvalue != txt) {
						fact.setInnerText(nvalue);
						txt = nvalue;
					}
				}

				Fact[] objects = null;

				if (c.isMonetaryItem()) {
					objects = convertMonetaryValue(fact, fact.getInnerText(), c, (BigDecimal) dec.value);
					for (Fact fact1 : objects) {
						if (!itemApplicable && objects.length == 1 && fact == fact1) {
							this.__inapplicableFacts.add(fact1);
						}

						checkPickName(fact1, item, control);

						if (this.serialMode && control != null) {
							if (objects.length == 0) {
								control.setTargetFact(fact1);
							} else {
								control.setTargetFact(this.selectTargetFact(objects));
							}
						}

						Fact anyFact = this.applyFactValue(fact1, item, c, control, value);
						if (_overrideTargetFact && anyFact != null) {
							control.setTargetFact(anyFact);
						}
					}
				} else if (c.isSimpleNumeric()) {
					objects = convertNumericValue(fact, fact.getInnerText(), c, (BigDecimal) dec.value);
					for (Fact fact1 : objects) {
						if (!itemApplicable && objects.length == 1 && fact == fact1) {
							this.__inapplicableFacts.add(fact1);
						}

						checkPickName(fact1, item, control);

						if (this.serialMode && control != null) {
							if (objects.length == 0) {
								control.setTargetFact(fact1);
							} else {
								control.setTargetFact(this.selectTargetFact(objects));
							}
						}

						Fact anyFact = this.applyFactValue(fact1, item, c, control, value);
						if (_overrideTargetFact && anyFact != null) {
							control.setTargetFact(anyFact);
						}
					}
				} else {
					if (!itemApplicable) {
						this.__inapplicableFacts.add(fact);
					}

					checkPickName(fact, item, control);
					if (this.serialMode && control != null) {
						control.setTargetFact(fact);
					}
					Fact anyFact = this.applyFactValue(fact, item, c, control, value);
					if (_overrideTargetFact && anyFact != null) {
						control.setTargetFact(anyFact);
					}
				}

				// 扫描子元素(孙元素)
				List<IWordControl> children = item.getChildren() != null
						? XdmHelper.getChildControls(range.getActiveElement())
						: null;
				if (children != null) {
					for (IWordControl childCtrl : children) {
						String childTag = childCtrl.getTag();

						IMapInfo childItem = mapping.getMapping(childTag);
						if (childItem == null) {
							logger.debug("tag mapping not found :" + childTag);
							continue;
						}

						WdRange childRange = childCtrl.getRange();
						switch (childItem.getMapType()) {
						case ItemRefValueTable:
						case ItemRefValueText:
						case RateValueCell: {
							MapItemType chItemType = (childItem instanceof MapItemType) ? (MapItemType) childItem
									: null;
							if (chItemType != null && chItemType != item) {
								if (range.getActiveElement() != childCtrl.getTargetXdmElement()) {
									this.fillMappedFact(childRange, chItemType, mapping, childCtrl, parent);
								}
							}
						}
							break;
						default:
							this.processControl(childCtrl, childItem, mapping, parent);
						}
					}
				}
				return true;
			}
		}

		return false;
	}
}
