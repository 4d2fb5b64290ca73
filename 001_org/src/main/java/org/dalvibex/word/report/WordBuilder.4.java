package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class WordBuilder implements IBuilder {

	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first_, String second_) {
			first = first_;
			second = second_;
		}

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		/**
		 * Both strings must be non-null; equality and hashCode use first and second together.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair))
				return false;
			StringPair other = (StringPair) obj;
			if (this.getFirst().equals(other.getFirst())
					&& this.getSecond().equals(other.getSecond())) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	private ServerContext serverContext;

	private XbrlInstance instance;
	private final static Logger logger = LoggerFactory
			.getLogger(WordBuilder.class);

	private ContextBuilder contextBuilder;

	private String label;

	private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<>();

	private List<ContentControlBag> contentControlBags = new ArrayList<>();

	private boolean disabled;

	private Map<QName, List<Fact>> factsByName;

	private Collection<String> names;
	private boolean allowBlank = true;
	private WordReport wordReport;
	private String outputPath;
	private XmtTemplate template2;
	private WordDocument wordDocument2;
	private DocumentMapping documentMapping2;

	private boolean baseScaleFlag;

	private boolean clearOnEmpty;

	private Fact buildFact(IWordControl control, MapItemType mapItem,
			DocumentMapping mapping, XdmElement dataRoot, boolean isTuple,
			int tupleIndex, int rowIndex, int cellIndex) {
		if (control == null) {
			return null;
		}
		ContentControlBag bag = null;
		// BelongsControl 和 TruerFlsControl 类型的控件 登记到 bagsByMapping
		switch (mapItem.getControlType()) {
		// Registered by mapping item, so a later control for the same item replaces the earlier
		// bag.
		case BelongsControl:
			bag = new ContentControlBag();
			bag.setMapping(mapItem);
			bag.setContentControl(control);
			bagsByMapping.put(mapItem, bag);
			break;
		case TruerFlsControl:
			bag = new ContentControlBag();
			bag.setMapping(mapItem);
			bag.setContentControl(control);
			bagsByMapping.put(mapItem, bag);
			break;
		default:
			break;
		}
		// 构建 单选复选列表
		if (!StringUtils.isEmpty(mapItem.getApplicableCtrl())) {
			// Controls with an applicable-control setting are collected even when they are not of
			// a registered type.
			if (bag == null) {
				bag = new ContentControlBag();
				bag.setMapping(mapItem);
				bag.setContentControl(control);
			}
			contentControlBags.add(bag);
		}
		if ((mapItem.getChildren() != null) && (mapItem.getChildren().size() > 0)) {
			if (mapItem.getChildren() != null) {
				for (IMapInfo child : mapItem.getChildren()) {
					String name = child.getName();
					WdContentControl childControl = null;
					try {
						IContentControl iControl = wordDocument2.getContentControl(name, "");
						childControl  = (WdContentControl)((iControl instanceof  WdContentControl) ? iControl :null);
					} catch (RuntimeException ex) {
						logger.error(name);
						logger.error(ex.getMessage());
					}
					if (childControl != null) {
						switch (child.getMapType()) {
						case TEXTContol:
						case NUMColumn:
						case NUMRow: {
							MapItemType item = (MapItemType)((child instanceof MapItemType) ? child :null);
							if (item != null) {
								IWordControl ctrl_temp = (IWordControl) childControl;
								resolveFact(ctrl_temp, item, mapping, dataRoot);
							}
							break;
						}
						default:
							logger.error(String.format("mapItem:%1$s child:%2$s type is %3$s",
									mapItem.getName(), child.getName(), child.getMapType()));
						}
					}
				}
				// Items with children only resolve each child control. The parent itself is never
				// filled from a fact.
				return null;
			} else {
				return null;
			}
		} else if (!StringUtils.isEmpty(mapItem.getConcept())) {
			XbrlConcept concept = this.findConcept(mapping, mapItem.getConcept());
			if (concept == null) {
				logger.warn("Concept not found: " + mapItem.getConcept());
				return null;
			}
			// 预设的参数值
            String value1 = null;
            
			String keyCode = mapItem.getKeyCode(KeyActionType.SetValue);
			if (!StringUtils.isEmpty(keyCode)) {
				value1 = this.wordReport.getReportSetting().getParameterAsString(keyCode);
				// An empty parameter is treated as absent, so it cannot stand in for data below.
				if (value1 != null && value1.length() == 0) {
					value1 = null;
				}
			}
			QName qName = concept.getQName();

			String originalValue = getControlText(control, concept);
			WdPlaceholderText tempText = control.getPlaceholderText();
			String placeHolder = tempText == null ? null : tempText.getValue();
			// Text counts as existing only when non-blank and different from the placeholder.
			// allowBlank defaults to true, so existing text is normally overwritten.
			if (!originalValue.trim().isEmpty() && !originalValue.trim().equals(placeHolder)) {
				// 已经包含文本
				if (!allowBlank) {
					control.setBlank(false);
					return null;
				}
			}
			// 从instance 获取所有数据
			List<Fact> facts = factsByName.get(concept.getQName());
			if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
				XbrlConcept parentConcept = this.instance.getOwnerDTS().getConcept(mapItem.getParentConcept());
				if (parentConcept != null) {
					if (dataRoot == this.instance) {
						List<Fact> parents_ = factsByName.get(parentConcept.getQName());
						if (parents_ != null && parents_.size() > 0) {
							dataRoot = parents_.get(0);
							// Only the first parent tuple is used. More than one without a virtual
							// tuple is logged as a mapping error.
							if ((parents_.size() > 1) && (mapItem.lookupVirtualTuple(mapItem.getParentConcept()) == null)) {
								logger.error("m:item config @parentConcept = " + parentConcept.getPrefixedName() +
										"  " + parents_.size() + " " + mapItem.getName() + mapItem.toString());
							}
						}
					} else if (dataRoot instanceof Fact && !dataRoot.getNodeName().equals(parentConcept.getQName())) {
						List<Fact> tuples = ((Fact) dataRoot).getFacts(parentConcept.getQName());
						if (tuples != null && tuples.size() > 0)
							dataRoot = tuples.get(0);
					}
				}
			}
			// Under a tuple, the facts come from that tuple's children rather than from the
			// instance-wide cache.
			if (dataRoot instanceof Fact) {
				facts = ((Fact) dataRoot).getFacts(concept.getQName());
			}
			boolean targetConcept = isTargetConcept(concept);
			// Nothing to fill: no fact, no preset parameter and not a target concept. The cell is
			// only converted.
			if ((facts == null || facts.isEmpty()) && value1 == null && !targetConcept) {
				handleCellConversion(control, mapItem);
				return null;
			}
			// 检查行依赖的行组
			if (!StringUtils.isEmpty(mapItem.getRowGroupTuple())) {
				XbrlConcept ownerGroupConcept = this.findConcept(mapping, mapItem.getRowGroupTuple());
				if (ownerGroupConcept != null) {
					WdRow ownerRow = control.getOwnerRow();
					if (ownerRow != null) {
						// 实时获取行上面的数据
						XdmElement ownerTuple = ownerRow.getTuple(ownerGroupConcept.getQName());
						if (ownerTuple == null) {
							// 缓存中查找
							List<Fact> tuples = factsByName.get(ownerGroupConcept.getQName());
							if (tuples != null && tuples.size() > 0) {
								ownerTuple = tuples.get(0);
							}
						}
						if (ownerTuple != null) {
							dataRoot = ownerTuple;
						}
					}
				}
			}
			Context context = null;
			Object ignoreGroupTuple_ = null;
			Object existsFactToFill_ = null;
			ContextBuilder contextBuilder_ = getContextBuilder(mapping);
			String ctxId = null;
			try {
                ctxId = contextBuilder_.build(concept, ((mapItem instanceof MapItemType) ? mapItem : null));
			} catch (RuntimeException ex) {
				LogWatch.error(ex);
				return null;
			}
			if (!StringUtils.isEmpty(ctxId)) {
				context = contextBuilder_.getContext(ctxId);
			} else {
				// An empty context id clears the cell here, whereas fillFromExistingFacts clears
				// it only when clearOnEmpty is set.
				handleEmptyCell(control);
				return null;
			}
			// 查找对应 上下文的项目 因为值可能是元 而文档要求千元之类
			List<Fact> existsFacts = this.findExistingFacts(qName, context, mapItem, dataRoot);
			if (existsFacts == null || existsFacts.size() <= 0) {
				// The preset parameter is used only when no fact matches. Target concepts with no
				// match keep their text.
				if (value1 != null) {
					control.setText(value1);
				} else if (!targetConcept) {
					handleCellConversion(control, mapItem);
				}
			} else {
				if (existsFacts.size() == 1) {
					try {
						if (disabled)
							control.setTargetFact(existsFacts.get(0));
						fillControl(control, mapItem, mapping, existsFacts, concept, bag,
                            existsFacts.get(0).getInnerText());
						// Only a single matching fact is returned. Every other path returns null
						// even when controls were filled.
						return existsFacts.get(0);

					} catch (RuntimeException ex) {
						LogWatch.error(ex);
						return null;
					}
				} else {
					boolean failed = true;
					// 多条数据的情况
					if (concept.isMonetaryItem()) {
						if (disabled)
							control.setTargetFact(existsFacts.get(0));
						fillControl(control, mapItem, mapping, existsFacts, concept, bag,
                            existsFacts.get(0).getInnerText());
						failed = false;
					}
					// 同名控件依次填充后续的数据
					if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
						List tempControls = wordDocument2
								.getContentControlsFromName(mapItem.getName());
						int index = 0;
						for (IWordControl ctrl : (List<IWordControl>) tempControls) {
							index++;
							if (index >= existsFacts.size()) {
								break;
							}
							if (disabled)
								ctrl.setTargetFact(existsFacts.get(index));
							fillControl(ctrl, mapItem, mapping, existsFacts, concept, bag,
                                existsFacts.get(index).getInnerText());
						}
						failed = false;
					}
					// Neither rule applied, so nothing is filled and the facts are only logged.
					if (failed) {
						LoggingService.debug("WordBuilder: " + mapItem.toString() +
                            ", found items:" + existsFacts.size());
						for (Fact item : existsFacts) {
							LoggingService.debug("fact: " + item);
						}
					}
				}
			}
		} else {// 没有concept注册的控件 检查是否需要使用参数替换
			String keyCode = mapItem.getKeyCode(KeyActionType.SetValue);
			if (!StringUtils.isEmpty(keyCode)) {
				setControlFromParameter(control, keyCode, KeyActionType.SetValue);
			}
		}
		return null;
	}

	private void setControlFromParameter(IWordControl control, String keyCode, KeyActionType action) {
		String value = this.wordReport.getReportSetting().getParameterAsString(keyCode);
		if (!StringUtils.isEmpty(value))
			control.setText(value);
	}

	private void fillControl(IWordControl contentControl, MapItemType mapInfo, DocumentMapping mapping,
			List<Fact> existsFacts, XbrlConcept concept, ContentControlBag bag, String value) {
		value = scaleValue(mapInfo, mapping, value);
		// Paragraph length is measured before filling so that the growth can be passed to
		// delSpace. A length of 0 skips that step.
		int p = contentControl.getParaLength();

		String text = value;
		// 去掉单位或者币种
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getPrefix())
				&& value.startsWith(mapInfo.getPrefix())) {
			text = text.substring(mapInfo.getPrefix().length());
		}
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getSuffix())
				&& value.endsWith(mapInfo.getSuffix())) {
			text = GbiccStringUtils.trimEnd(text, mapInfo.getSuffix().toCharArray());
		}
		if (mapInfo.hasKeyAction(KeyActionType.Dummy)) {
			// 加前缀 前面紧挨着的表格满足条件时不加
			String keyCode = mapInfo.getKeyCode(KeyActionType.Dummy);
			// Example: keyCode "prefix=X" with text "12" gives "X12". The prefix is dropped when
			// the element right before the paragraph is a fully filled table. A paragraph at
			// position 0, or one not found, keeps the prefix.
			if (keyCode != null && keyCode.startsWith("prefix=") && StringUtils.isNotBlank(text)) {
				String prefix = keyCode.substring("prefix=".length());
				WordDocument document = this.wordDocument2;
				WdParagraph paragraph = XdmHelper.getParagraph(contentControl.getDom());
				List<TopVisualElement> elements = document.getTopVisualElements();
				int pos = elements.indexOf(paragraph);
				if (paragraph != null && pos > 0) {
					TopVisualElement element = elements.get(pos - 1);
					if (!element.isParagraph()) {
						boolean hasMonetaryTable = isFullyFilled((WdTable) element);
						prefix = hasMonetaryTable ? "" : prefix;
					}
				}
				text = prefix.concat(text);
			}
		}
		setControlValue(contentControl, concept, text, mapInfo, existsFacts);
		if (p != 0) {
			contentControl.delSpace(contentControl.getParaLength() - p);
		}
		if (bag != null) {
			// The bag keeps the scaled value before prefix and suffix removal, plus the first
			// fact.
			bag.setValue(value);
			bag.setFact(existsFacts.get(0));
		}
		// Runs written by setControlValue exist only now, so formatting is copied last.
		copyRunProperties(contentControl);
	}

	/**
	 * 继承Sdt属性
	 * 
	 * @param control
	 */
	private static void copyRunProperties(IWordControl control) {
		// Controls built from HTML keep their own run formatting.
		if ("1".equals(control.getDom().getAttributeValue("from-html")))
			return;

		// 查找父节点的Run级别的属性 WdRun
		List<XdmElement> paragraphs = XdmHelper.getTypedChildren(control.getDom(), WordDocument.p);
		List<XdmElement> runs = new ArrayList<XdmElement>();
		// One paragraph, or reset-first-paragraph, means the runs of the first paragraph are
		// restyled. Otherwise only runs directly under the control are restyled.
		if (paragraphs.size() == 1 || (!paragraphs.isEmpty() && XmlBoolean
				.valueOf(control.getDom().getAttributeValue("reset-first-paragraph")))) {
			// 检查是否有Run
			runs.addAll(XdmHelper.getTypedChildren(paragraphs.get(0), WordDocument.r));
		} else {
			runs.addAll(XdmHelper.getTypedChildren(control.getDom(), WordDocument.r));
		}

		for (XdmElement run : runs) {
			// 只处理带有 rPr 的 Run
			XdmElement rPr = XdmHelper.element(run, "rPr");
			if (rPr == null) {
				continue;
			}
			// Run的属性来自于父控件
			XdmElement parent = run.getParent();
			// Only the nearest enclosing sdt is used, even if it has no run properties.
			while (parent != null && parent.isElement()) {
				if (WordDocument.sdt.equals(parent.getNodeName())) {
					XdmElement srcRPr = XdmHelper.element(parent, propertyNames);
					if (srcRPr != null) {
						rPr.removeAll();
						List<XdmElement> childs = new ArrayList<XdmElement>();
						// Children are copied to a list before importing, so appending to rPr
						// cannot affect the iteration. A failed import is printed and that child
						// is skipped.
						childs.addAll(Arrays.asList(srcRPr.elements()));
						for (XdmElement child : childs) {
							try {
								XdmNode srcNode = rPr.getOwnerDocument().importNode(child, true);
								rPr.appendChild(srcNode instanceof XdmElement ? ((XdmElement) srcNode) : null);
							} catch (DataModelException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}
	}

	/**
	 * Puts back the sign of the raw value if the converted string lost it. Plus wins over minus,
	 * and an existing sign is never doubled. Example: raw "+1200" scaled to "1.2" becomes "+1.2".
	 */
	private String applySign(String value, boolean hasPlus, boolean hasMinus) {
		if (hasPlus) {
			if (!value.startsWith("+"))
				value = "+" + value;
		} else {
			if (hasMinus) {
				if (!value.startsWith("-"))
					value = "-" + value;
			}
		}
		return value;
	}

	private static final String[] propertyNames = new String[] { "sdtPr", "rPr" };

	/**
	 * 按照映射信息配置 转换值
	 * 
	 * @param mapInfo
	 * @param mapping
	 * @param value
	 * @return
	 */
	private String scaleValue(MapItemType mapInfo, DocumentMapping mapping, String value) {
		boolean hasPlus = false;// 前面有加号
		boolean hasMinus = false;// 前面有减号
		if (value != null && value.length() > 0) {
			char first = value.charAt(0);
			hasPlus = (first == '+');
			hasMinus = (first == '-');
			if (hasPlus || hasMinus) {
				int signOffset = 2;
			}
		}

		if (!StringUtils.isEmpty(mapInfo.getMulRef())) {
			// 找到对应的乘数配置
			Object group_ = null;
			IMapInfo dataMapping = mapping.tryGetMapping(mapInfo.getMulRef());
			if (dataMapping == null) {
				LogWatch.error(mapInfo.getMulRef() + " mulRef not found. return.");
				value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
			} else if (dataMapping instanceof MapMultiple) {
				MapMultiple multiple = (MapMultiple) dataMapping;
				if (multiple.isValid()) {
					BigDecimal mul = BigDecimal.valueOf(multiple.getMultiple().doubleValue());
					try {
						if (mul == null) {
							logError(mapInfo.getMulRef() + " mulRef missing value.");
						} else {
							// BigDecimal.equals also compares scale, and valueOf(double) gives 0
							// as "0.0", so both zero spellings are checked. A multiple of -1 or 0
							// leaves the value unscaled, skipping the base-scale step too.
							if (mul.equals(BigDecimalConstants.MinusOne) || mul.equals(BigDecimalConstants.valueOf("0")) ||
									mul.equals(BigDecimalConstants.valueOf("0.0"))) {
							} else {
								BigDecimal decVal = Decimal.parse(value);
								if (decVal != null) {
									// divide without a MathContext throws ArithmeticException when
									// the quotient does not terminate (10 / 3). The catch below
									// then keeps the unscaled value with its sign. Example:
									// 1500000 / 10000 gives "150".
									decVal = decVal.divide(mul);
									value = decVal.toPlainString();
									value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
								}
							}
						}
					} catch(RuntimeException ex){
						LogWatch.error(mapInfo.getMulRef() + " mulRef * baseValue error. return. ");
						LogWatch.error(ex.getMessage());
						value = applySign(value, hasPlus, hasMinus);
					}
				} else {
					logDebug(mapInfo.getMulRef() + " mulRef is not valid. return.");
					value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
				}
			} else if (dataMapping instanceof MapItemType) {
				BigDecimal mul = getScale((MapItemType) dataMapping, this.instance);
				BigDecimal number = new BigDecimal(0);
				boolean success = false;
				try {
					number = new BigDecimal(value);
					success=true;
				} catch (Exception ex) {
				}
				// Non-numeric values are left as they are. A null or zero scale skips the
				// division.
				if (success) {
					if (mul != null && BigDecimal.valueOf(0L).compareTo(mul) != 0) {
						number = number.divide(mul);
					}
					value = mapInfo.applyBaseScaleXbrl2View(number.toString(), template2, baseScaleFlag);
				}
				value = applySign(value, hasPlus, hasMinus);
			} else {
				logDebug(mapInfo.getMulRef() + " mulRef is not a multiple Node. return.");
				// A mulRef of any other mapping type yields null, so the control receives null
				// text.
				return null;
			}
		} else {
			String baseScale = mapInfo.getBaseScaleAsDecimal();
			// A base scale of "1" means the value is shown as stored.
			if ("1".equals(baseScale)) {

			} else {
				value = mapInfo.applyBaseScaleXbrl2View(value, template2, baseScaleFlag);
			}
		}
		// Paths that already applied the sign are unaffected, because the sign is only added when
		// missing.
		value = applySign(value, hasPlus, hasMinus);
		return value;
	}

	/**
	 * 在 dataRoot 下查找与上下文匹配的 fact
	 * 
	 * @param conceptName
	 * @param context
	 * @param mapInfo
	 * @param dataRoot
	 * @return
	 */
	private List<Fact> findExistingFacts(QName conceptName, Context context, MapItemType mapInfo,
			XdmElement dataRoot) {
		// Returns null, never an empty list, when no context or no fact matches.
		if (context == null) {
			return null;
		}

		if (dataRoot == null)
			dataRoot = this.instance;
		String ignoreGroupTuple = StringUtils.isEmpty(mapInfo.getParentConcept()) ? mapInfo.getRowGroupTuple()
				: mapInfo.getParentConcept();
		if (StringUtils.isEmpty(ignoreGroupTuple)) {
			ignoreGroupTuple = mapInfo.getColGroupTuple();
		}
		Object ignoreGroupTupleName = null;
		if (!StringUtils.isEmpty(ignoreGroupTuple)) {
			XbrlConcept tempConcept = findConcept(this.documentMapping2, ignoreGroupTuple);
			if (tempConcept != null) {
				tempConcept.getQName();
			}
		}

		Object existsFactToFill_ = null;
		List<Fact> existsFactToFill = null;
		List<Fact> concepts = null;
		if ((concepts = factsByName.get(conceptName)) == null) {
			concepts = null;
		}
		if (concepts != null && concepts != null && concepts.size() > 0) {
			for (Fact fact : concepts) {
				XdmElement parent = fact.getParent();
				Context factContext = fact.getContext();
				// 检查period是否符合
				try {
					// Parent is compared by identity, so only direct children of dataRoot count.
					// Facts nested deeper in tuples are ignored.
					if (parent == dataRoot) {
						if (fact.getContext() != null && isContextMatch(factContext, context, mapInfo)) {
							// Nil facts are kept only when the item has select options or the fact
							// carries a tag.
							if (!StringUtils.isEmpty(mapInfo.getSelectOptions()) || !fact.isNil() ||
									fact.getTag() != null) {
								if (existsFactToFill == null) {
									existsFactToFill = new ArrayList<Fact>();
								}
								existsFactToFill.add(fact);
							}
						}
					}
				} catch (RuntimeException ex) {
					logger.error(String.format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败", context.getId()));
					logger.error(ex.getMessage());
				}

			}
		}
		return existsFactToFill;
	}

	private boolean isContextMatch(Context c1, Context c2, IMapInfo mapInfo) {
		if (c1 == null || c2 == null) {
			return false;
		}
		boolean ignoreDate = true;
		boolean ok_ = false;
		// Outside import mode contexts always need a full XdtEqual2 match. In import mode the
		// period can be ignored by settings, by this item or by any ancestor mapping.
		if (getIsImportData()) {
			ignoreDate = getIsIgnoreDate();
			if (!ignoreDate) {
				if (mapInfo != null) {
					if (mapInfo.isIgnorePeriod()) {
						ignoreDate = true;
					} else {
						// 向上找
						IMapInfo parent = mapInfo.getParent();
						while (parent != null) {
							if (parent.isIgnorePeriod()) {
								ignoreDate = true;
								break;
							}
							parent = parent.getParent();
						}
					}
				}
			}

			// With the period ignored, only scenario and segment are compared. Both absent counts
			// as equal; one absent counts as unequal.
			if (ignoreDate) {
				boolean senemoEq = false;
				if (c1.getScenario() == null && c2.getScenario() == null) {
					senemoEq = true;
				} else {
					if (c1.getScenario() == null) {
						senemoEq = false;
					} else if (c2.getScenario() == null) {
						senemoEq = false;
					}
				}
				if (c1.getScenario() != null && c2.getScenario() != null) {
					senemoEq = c1.getScenario().XdtEqual(c2.getScenario());
				}
				boolean segmenteq = false;
				if (c1.getSegment() == null && c2.getSegment() == null) {
					segmenteq = true;
				} else {
					if (c1.getSegment() == null) {
						segmenteq = false;
					} else if (c2.getSegment() == null) {
						segmenteq = false;
					}
				}
				if (c1.getSegment() != null && c2.getSegment() != null) {
					segmenteq = c1.getSegment().XdtEqual(c2.getSegment());
				}
				ok_ = senemoEq && segmenteq;
			} else {
				ok_ = c1.XdtEqual2(c2);
			}
		} else {
			ok_ = c1.XdtEqual2(c2);
		}
		return ok_;
	}

	/**
	 * 完全参考单个填充
	 * 
	 * @param content
	 * @param mapInfo
	 * @param mapping
	 * @param dataRoot
	 * @return
	 */
	private boolean fillFromExistingFacts(IWordControl content, MapItemType mapInfo, DocumentMapping mapping,
			XdmElement dataRoot) {
		XbrlConcept concept = null;
		// 拉扩展科目
		if (StringUtils.isEmpty(mapInfo.getConcept())) {
			// Without a concept name, an extension concept is built from the mapping.
			if (mapInfo.getExtendConcept() != null) {
				concept = this.getXbrlExtendBuilder().BuildConcept(mapInfo.getExtendConcept(), mapInfo);
			}
		} else {
			concept = this.findConcept(mapping, mapInfo.getConcept());
		}
		if (concept == null) {
			logger.warn("Concept not found: " + mapInfo.getConcept());
			return false;
		}
		QName conceptName = concept.getQName();
		// 检查控件是否为空
		String contentText = getControlText(content, concept);
		// Unlike buildFact, placeholder text here counts as existing content.
		if (contentText.trim().length() != 0) {
			// 已经包含文本
			if (!allowBlank) {
				content.setBlank(false);
				return false;
			}
		}
		// 从dataRoot 获取所有数据
		List<Fact> facts = ((Fact) dataRoot).getFacts();
		Context context = null;
		if (facts != null && !facts.isEmpty()) {
			Object ignoreGroupTupleConcept = null;
			Object existsFactToFill_ = null;
			// 根据mapInfo的配置检查上下文
			ContextBuilder contextBuilder_ = getContextBuilder(mapping);
			// 基于映射构建 上下文
			String ctxId;
			try {
				ctxId = contextBuilder_.build(concept, mapInfo);
			} catch (RuntimeException ex) {
				LogWatch.error(ex);
				return false;
			}
			if (!StringUtils.isEmpty(ctxId)) {
				context = contextBuilder_.getContext(ctxId);
			} else {
				if (clearOnEmpty) {
					handleEmptyCell(content);
				}
				return false;
			}
			Object existsFacts = null;
			// 查找对应 上下文的项目 因为值可能是元 而文档要求千元之类
			List<Fact> existsFacts_ = filterFacts((List<Fact>) facts, conceptName, context, mapInfo);
			if (existsFacts_ != null && existsFacts_.size() > 0) {
				if (existsFacts_.size() == 1) {
					try {
						// 提取value
						String value = scaleValue(mapInfo, mapping, existsFacts_.get(0).getInnerText());
						String text = value;
						// 去掉单位或者币种
						if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getPrefix())
								&& value.startsWith(mapInfo.getPrefix())) {
							// replace strips every occurrence of the prefix and suffix, not only
							// the leading or trailing one as in fillControl. A prefix "$" turns
							// "$1$2" into "12".
							text = text.replace(mapInfo.getPrefix(), "");
						}
						if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(mapInfo.getSuffix())
								&& value.endsWith(mapInfo.getSuffix())) {
							text = text.replace(mapInfo.getSuffix(), "");
						}
						setControlValue(content, concept, text, mapInfo, existsFacts_);
						clearTextStyle(content, mapInfo);
						// True only when exactly one fact matched and was written.
						return true;
					} catch (RuntimeException ex) {
						LogWatch.error(ex);
						return false;
					}
				} else {
					// 多条数据的情况
					if (concept.isMonetaryItem()) {
						// Several monetary facts leave the control empty instead of picking one.
						setControlValue(content, concept, "", mapInfo, existsFacts_);
						copyRunProperties(content);
					}
					LoggingService.debug("WordBuilder: " + mapInfo + ", found items:" + existsFacts_.size());
					for (Fact item : existsFacts_) {
						logger.error("fact: " + item);
					}
					return false;
				}
			} else {
				// No matching fact clears the cell whatever clearOnEmpty says.
				handleEmptyCell(content);
			}
		} else {
			if (clearOnEmpty) {
				handleEmptyCell(content);
			}
			return false;
		}
		return false;
	}

}
