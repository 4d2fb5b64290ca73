package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.ItemComparator;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * 将Word文档转为XBRL实例文档
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase
{
	private final static Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	
	/**
	 * 标识区域数据项是否指定为否定标签修饰
	 */
	private boolean negated; 

	/**
	 * 数值项比较器
	 */
	private ItemComparator comparator = new ItemComparator(numberBuffer);
	
	/**
	 * 是否添加tag属性
	 */
	boolean addTagAttribute;
	
	/**
	 * 正在处理外部版本文档时为true。
	 */
	private boolean foreignDocument; 
	
	/**
	 * 保存在处理外部版本文档过程中额外信息
	 */
	final Map<Fact, String[]> factAttributes = new HashMap<>();
	
	/**
	 * 是否检测货币数据过大警告
	 */
	private boolean checkMonetaryWarning;
	
	/**
	 * 货币查询整数位数据超长
	 */
	private boolean checkIntegerLength;
	
	/**
	 * 是否检测最大值数据项
	 */
	private boolean checkItemMaxValue;
	
	/**
	 * 最大值
	 */
	private BigDecimal maxValue = BigDecimal.ZERO;

	/**
	 * 最近一次获取的锚点
	 */
	private XdmNode anchorNode;

	/**
	 * 内容控件及其所在行
	 */
	static class ControlRow {
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() {
			return control;
		}

		WdRow getRow() {
			return row;
		}

		ControlRow(WdContentControl control, WdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	/**
	 * 虚拟元组及其所在表格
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
			// Equality is by reference identity of both the tuple and the table. The table may be
			// null, but the tuple must not be, since hashCode dereferences it.
			if (obj instanceof TupleTable) {
				TupleTable other = (TupleTable) obj;
				if (other.table == table && other.tuple == tuple) {
					return true;
				}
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

	/**
	 * Decides whether the control's text matches the fact value, so that no "ST=" source comment
	 * is needed. Any decimal text counts as matching a numeric item, and Reference and Paragraph
	 * controls always match.
	 */
	private boolean isValueEquivalent(Fact fact, String text, XbrlConcept itemDef, MapItemType item) {
		if (itemDef.isSimpleNumeric()) {
			String text2 = text.trim();

			if (StringHelper.isDecimal(text2) || "true".equals(text))
				return true;
			else
				return false;
		} else {
			switch (item.getControlType()) {
			case Usd:
			case CustomSelector:
				String factValue = fact.getInnerText();
				String text2 = CLRString.trimAll(text);

				// Texts differing only by whitespace match. Fixed display words (元/股 for 1, 人民币
				// for CNY, 是/否 for true/false) and the select option's mapped value also count as
				// matches.
				if (!CLRString.trimAll(factValue).equals(text2)) {
					if ("1".equals(factValue) && ("元".equals(text2) || "股".equals(text2)))
						return true;
					else if ("CNY".equals(factValue) && "人民币".equals(text2))
						return true;
					else if ("false".equals(factValue) && "否".equals(text2))
						return true;
					else if ("true".equals(factValue) && "是".equals(text2))
						return true;

					if (!StringUtils.isEmpty(item.getSelectOptions())) {
						XmtSelect sel = _template.getOptions().getSelectById(item.getSelectOptions());

						if (sel != null) {
							String val = sel.getValue(text2);

							if (StringUtils.equals(val, factValue))
								return true;
						}
					}

					return false;
				}
				break;
			case Reference:
			case MultipleReference:
			case Paragraph:
				return true;
			default:
				if (itemDef.isSimpleNumeric() || StringUtils.equals(fact.getInnerText(), text))
					return true;

				// 特殊处理，日期元素
				if ((itemDef.getContentType() == ConceptType.DateTimeItem.value() || itemDef.getContentType() == ConceptType.DateItem.value())
						&& text.endsWith("日") && text.contains("年"))
					return true;

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Detaches a fact. Null facts and facts without a parent are ignored. When the last anchor is
	 * a sibling, the two-argument removeChild is used with it.
	 */
	void removeFact2( final Fact element)
	{
		if (element == null)
			return;

		XdmElement parent = element.getParent();
		
		if (parent != null)
		{
			if (this.anchorNode != null && this.anchorNode.getParent() == parent)
			{
				parent.removeChild(element, anchorNode);
			}
			else
				parent.removeChild(element);
		}
	}
	
	/**
	 * Registers a fact built from a Word control and merges it with any duplicate. It returns the
	 * fact that stays in the instance: the existing duplicate, or the new fact.
	 */
	private Fact processFact(Fact fact, MapItemType targetItem, XbrlConcept itemDef, IWordControl control, String text)
	{
		final MapItemType item = targetItem;

		this.checkColumnType(fact, item, control);

		controlByFact.put(fact, control);

		if ((this.checkMonetaryWarning || checkIntegerLength) && itemDef != null && itemDef.isMonetaryItem()) {
			final String value2 = fact.getInnerText();
			if (this.checkIntegerLength) {
				int c = StringHelper.getIntegerLength(value2);

				if (c != -1 && c > mapping.getMaxMonetaryIntLength()) {
					// The flag is turned off so only the first oversized value per run is
					// reported. The warning at 268 works the same way.
					checkIntegerLength = false; // 只记录第1次过大
					XbrlMessage se = new XbrlMessage("Common",
							CLRString.format(
									"检测数据过大，超出的模板设置的最大" + mapping.getMaxMonetaryIntLength() + "位整数，请确认是否正确：{0} = {1}", targetItem.toString(),
									value2),
							MsgLevel.Error, null);
					se.setTag(this.getAxisLocation(control));
					this.sendMessage(se, false);
				}
			}

			if (this.checkMonetaryWarning) {
				BigDecimal dec = Decimal.parse(value2);

				if (dec != null && dec.abs().compareTo(mapping.getMaxMonetaryValue()) > 0) {
					checkMonetaryWarning = false;

					XbrlMessage se = new XbrlMessage("Common",
							CLRString.format("检测数据过大，超出的模板设置的预警值，请确认是否正确：{0} = {1}", targetItem.toString(), value2),
							MsgLevel.Warning, null);
					se.setTag(this.getAxisLocation(control));
					this.sendMessage(se, false);
				}
			}
		}
		
		// maxValue starts at zero, so it only ever rises. Negative MaxValueItem values never
		// change it.
		if (checkItemMaxValue && item.hasKeyAction(KeyActionType.MaxValueItem)) {
			BigDecimal dec = Decimal.parse(fact.getInnerText());
			
			if (dec != null && dec.compareTo(maxValue) > 0) {
				maxValue = dec;
			}
		}

		if (StringUtils.isEmpty(text) == false && fact.getParent() != null) {
			// 对比原始文本，如果元素的原始文本跟替换文本一样的话，就保留。否则给元素添加注释说明。
			boolean equality = isValueEquivalent(fact, text, itemDef, item);

			if (!equality) {
				String txt2 = CLRString.trim(text);

				// XML comments may not contain "--" or end with "-". Text like that gets no
				// comment at all.
				if (!StringUtils.isEmpty(txt2) && !txt2.endsWith("-") && !txt2.contains("--")) // 注释的"--"是非法的
				{
					// 以下生成XML注释，注意要避免多个减号！
					String id = fact.getId();
					// Facts without an id get "f" plus the incremented counter, e.g. counter 4
					// gives "f5", so the comment can refer to them.
					if (StringUtils.isEmpty(id)) {
						++this.counter;
						id = new StringBuilder("f").append(String.valueOf(this.counter)).toString();
						fact.setId(id);
					}

					XdmComment comment = fact.getOwnerDocument().createComment("ST=" + id + " " + txt2);
					fact.getParent().insertAfter(comment, fact);
				}
			}
		}

		// The negated flag applies to exactly one fact. It is read and cleared before any later
		// fact is built.
		boolean isNegated = this.negated;
		this.negated = false;
		int priority = 0;
		
		if (item != null) {
			// 检测字数限制
			int maxLen = Int32.parse(item.getKeyCode(KeyActionType.MaxLength), 0);

			if (maxLen > 0) {
				String txt11 = fact.getInnerText();
				txt11 = CLRString.trim(txt11);

				if (!StringUtils.equals(txt11, fact.getInnerText())) {
					fact.setInnerText(txt11);
				}

				if (txt11.length() > maxLen) {
					String label = null;
					if (itemDef != null) {
						label = XbrlHelper.getStandardLabel(_dts, itemDef, "zh-CN");
					}

					if (StringUtils.isEmpty(label)) {
						if (!StringUtils.isEmpty(item.getLabel()))
							label = item.getLabel();
						else
							label = fact.getPrefixedName();
					}

					String text2 = formatToken(txt11).substring(0, 24);
					this.sendMessage(
							new XbrlMessage("XBRL", label + "不能超过" + maxLen + "个字:" + text2 + "...", MsgLevel.Error, fact),
							false);
				}
			}

			// A retagged control ranks one below its item's priority, e.g. 2 becomes 1. Priority 0
			// writes no attribute.
			priority = item.getContentPriority();
			
			if (control != null && control.isRetagged()) {
				priority--;
			}
			
			if (priority != 0)
				fact.setAttribute(WordDocument.gbiccPriority, Integer.toString(priority));
		}

		if (control != null && !fact.isNil()) {
			try {
				MapSection sec = item.getTrueSection();
				if (sec != null)
				{
					if (sec.isCheckMandatory(true)) {
						if (StringUtils.isEmpty(item.getSelectOptions()))// 单选还是多选
						{
							if (!item.hasKeyAction(KeyActionType.ViewAsNull))
								this.addCount(sec.getName(), 1, 1, null);
						} else {
							if (item.getControlType() == ControlType.CustomCheckbox
									|| item.getControlType() == ControlType.ConfirmCheckbox || item.isCheckedOption(true)) // 多选的情况
							{
								this.addCount(sec.getName(), 1, 1, null);
							} else if (!sec.hasOtherItem(item) && mapping != null && !mapping.isReferenced(item.getName())) {
								this.addCount(sec.getName(), 1, 1, null);
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		boolean isNil = fact.isNil();
		// XBRL does not allow decimals on a nil numeric item.
		if (itemDef != null && itemDef.isSimpleNumeric() && isNil) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}

		// Only serial concepts defined in the extension target schema get a FactLocation.
		if (item != null && item.isSerialConcept()
				&& itemDef.getSchema() == this.getExtendBuilder().getTargetSchema()) {
			FactLocation loc = new FactLocation();
			loc.setTargetFact(fact);
			this.factLocations.put(fact, loc);
		}

		// Four outcomes: no duplicate, so add the fact. New fact nil and existing valued: record
		// it and drop it. Existing nil: the existing fact takes the new value. Both valued:
		// reconcile and drop the new fact.
		Fact f = findDuplicateFact(fact);
		if (f == null) {
			// 暂无同名元素
			addFact(fact);

			if (this.addTagAttribute && item.hasSimpleRules())
				fact.setAttribute("tag", "http://www.gbicc.net", item.name);

			if (item.hasSimpleRules()) {
				try {
					getRuleExecutor().check(item, fact, control);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else if (fact.isNil() && !f.isNil()) {
			// 当前项未赋值，但源已赋值
			int p = XdmHelper.getContentPriority(f);
			DuplicateItem di2 = this._duplicateItems.get(f);
			if (di2 == null) {
				di2 = new DuplicateItem(f, item, p);
				this._duplicateItems.put(f, di2);
			}
			DuplicateSubItem dsi = new DuplicateSubItem(fact);
			di2.getSubItems().add(dsi);

			removeFact2(fact);
			copyGbiccTags(f, fact);
		}
		else if (f.isNil()) // 源元素未赋值
		{
			// Both facts are nil and there is no sourceText marker, so there is nothing to carry
			// over.
			if (isNil && StringUtils.isEmpty(fact.getAttributeValue("sourceText", "http://www.gbicc.net"))) // 当前项也未赋值，且没有sourceText标识
				removeFact2(fact);
			else {
				removeFact2(fact);
				copyGbiccTags(f, fact);

				String s = fact.getInnerText();

				if (item.hasSimpleRules()) {
					try {
						getRuleExecutor().check(item, fact, control);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (!StringUtils.equals(s, ""))
				{
					int p = XdmHelper.getContentPriority(f);
					if (!StringHelper.isEqualNumber(s, "")) {
						DuplicateItem di2 = this._duplicateItems.get(f);
						if (di2 == null) {
							di2 = new DuplicateItem(f, item, p);
							this._duplicateItems.put(f, di2);
						}
						DuplicateSubItem dsi = new DuplicateSubItem(fact);
						di2.getSubItems().add(dsi);
					}
				}

				// The existing nil fact takes over the new fact's text, nil state and decimals.
				// The new fact has already been removed from the tree.
				f.setInnerText(s);
				f.setNil(isNil);
				f.setDecimals(fact.getDecimals());
			}
		} else // 都已赋值
		{
			// Cells marked mergeCellValue concatenate text into the existing fact. The early
			// return skips tag copying, negated labels, scaleRef and foreign-document recording.
			if (control.getTargetCell() != null && "true".equals(control.getTargetCell().getAttributeValue("mergeCellValue"))) {
				// 合并单元格内容
				String baseText = f.getInnerText();
				String text2 = fact.getInnerText();
				this.removeFact2(fact);
				
				if (!StringUtils.isEmpty(text2)) {
					boolean isHtml1 = StringHelper.isHtml(baseText);
					boolean isHtml2 = StringHelper.isHtml(text2);
					
					// If either side is HTML, a plain side is escaped and wrapped in <p> so the
					// joined result stays markup. Two plain texts are joined with CRLF.
					if (isHtml1 || isHtml2) {
						StringBuilder sb = new StringBuilder();
						
						if (!isHtml1) {
							sb.append("<p>").append(StringEscapeUtils.escapeHtml4(baseText)).append("</p>");
						} else {
							sb.append(baseText);
						}
						
						if (!isHtml2) {
							sb.append("<p>").append(StringEscapeUtils.escapeHtml4(text2)).append("</p>");
						} else {
							sb.append(text2);
						}
						
						f.setInnerText(sb.toString());
					} else {
						f.setInnerText(baseText + "\r\n" + text2);
					}
				}

				return f;
			}

			// 检查是否同名同值元素
			if (!StringUtils.equals(fact.getInnerText(), f.getInnerText())) {
				if (item.hasSimpleRules()) {
					try {
						getRuleExecutor().check(item, fact, control);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				int p = 0;
				String t0 = f.getAttributeValue(WordDocument.gbiccPriority);
				if (!StringUtils.isEmpty(t0)) {
					p = Int32.parse(t0, 0);
				}

				String value2 = trim(f.getInnerText());
				String text2 = trim(fact.getInnerText());
				// On a priority mismatch the stored priority becomes the higher of the two. The
				// new value wins only when the comparator says the values are equal and selectNew
				// is set, or when they differ and the new fact's priority is higher and its text
				// is not empty.
				if (p != priority) {
					// 优先级不同
					f.setAttribute(WordDocument.gbiccPriority, Integer.toString(Math.max(p, priority)));

					comparator.compare(itemDef, f, fact);

					// NO_CMP overrides both the CMP key and the default comparison of monetary
					// items.
					if (!item.hasKeyCode(KeyActionType.Dummy, "NO_CMP")
							&& (item.hasKeyCode(KeyActionType.Dummy, "CMP")
									|| (itemDef != null && itemDef.isMonetaryItem()))) {
						// 科目指定或货币类科目比较
						if (!comparator.isSameValue()) {
							DuplicateItem di2 = _duplicateItems.get(f);
							if (di2 == null) {
								di2 = new DuplicateItem(f, item, p);
								_duplicateItems.put(f, di2);
							}

							DuplicateSubItem dsi = new DuplicateSubItem(fact);
							di2.getSubItems().add(dsi);
						}
					}

					if ((comparator.isSameValue() && comparator.isSelectNew()) // 值一样，选新的
							|| (!comparator.isSameValue() && p < priority
									&& !StringUtils.isEmpty(text2))) // 值不一样，选级别高的
					{
						f.setInnerText(fact.getInnerText());

						String s2 = fact.getDecimals();
						if (!StringUtils.isEmpty(s2))
							f.setDecimals(s2);

						String s3 = fact.getUnitRef();
						if (!StringUtils.isEmpty(s3))
							f.setUnitRef(s3);
					}
				} else {
					if (!value2.equals(text2)) // 同一级别次序，但值不同才处理
					{
						if (StringUtils.isEmpty(CLRString.trimAll(value2))) {
							// f原值是空格
							f.setInnerText(fact.getInnerText());
							if (itemDef != null && itemDef.isNumeric()) {
								f.setDecimals(fact.getDecimals());
							}
						} else {
							if (itemDef != null && itemDef.isNumeric())
							{
								int dec1 = f.inferredDecimals();
								int dec2 = fact.inferredDecimals();

								// Equal precision: both values are rounded to that precision, and
								// only a difference after rounding counts as a conflict.
								if (dec1 == dec2) {
									String rounded1 = Fact.getDecimalRoundedValue(f.getInnerText(), dec1);
									String rounded2 = Fact.getDecimalRoundedValue(fact.getInnerText(), dec1);

									if (!StringUtils.equals(rounded1, rounded2)) {
										// 实数位数相同，但数值不同
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								} else if (dec1 > dec2) {
									// 已有元素值的实数位高
									String rounded2 = Fact.getDecimalRoundedValue(value2, dec2);

									if (!StringUtils.equals(rounded2, text2)) {
										// 尝试计算后的值
										try {
											BigDecimal x2 = new BigDecimal(value2);
											BigDecimal x3 = x2.setScale(dec2, RoundingMode.HALF_UP);

											if (x3.compareTo(new BigDecimal(text2)) == 0) {
												// 四舍五入后的值相等的话，保留较细分数值
												rounded2 = text2;
											}
										} catch (NumberFormatException e) {

										}
									}

									if (!rounded2.equals(text2)) {
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								} else {
									// 现有的实数位低
									String rounded2 = Fact.getDecimalRoundedValue(text2, dec1);

									if (!StringUtils.equals(rounded2, value2)) {
										// 尝试计算后的值
										try {
											BigDecimal x2 = new BigDecimal(text2);
											BigDecimal x3 = x2.setScale(dec1, RoundingMode.HALF_UP);

											if (x3.compareTo(new BigDecimal(value2)) == 0) {
												// 四舍五入后的值相等的话，保留较细分数值
												rounded2 = value2;
											}
										} catch (NumberFormatException e) {

										}
									}

									if (rounded2.equals(value2)) {
										f.setInnerText(fact.getInnerText());
										f.setDecimals(fact.getDecimals());
									}
									else {
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								}
							} else {
								// Non-numeric conflict: two footnote facts are joined with "、"
								// instead of being recorded as a duplicate.
								boolean isDup = true;
								
								try {
									boolean footnote = "true".equals(f.getAttributeValue(WordDocument.gbiccFootnote));
									boolean footnote2 = "true".equals(fact.getAttributeValue(WordDocument.gbiccFootnote));
									
									if (footnote && footnote2) {
										f.setInnerText(value2 + "、" + text2);
										isDup = false;
									}
								} catch (Exception ex) {
									logger.error("get footnote attibute true or false", ex);
								}
								
								if (isDup) {
									DuplicateItem di2 = _duplicateItems.get(f);
									if (di2 == null) {
										di2 = new DuplicateItem(f, item, p);
										_duplicateItems.put(f, di2);
									}

									DuplicateSubItem dsi = new DuplicateSubItem(fact);
									di2.getSubItems().add(dsi);
								}
							}
						}
					}
				}
			}

			// The new fact's tags are appended to the kept fact before the new fact is detached
			// and its gbicc tags copied over.
			appendFactTag(f, fact);
			removeFact2(fact);
			copyGbiccTags(f, fact);

			if (isNegated)
			{
				mergeNegatedLabels(f, fact);
			}

			// Across duplicates the smallest parsable scaleRef is kept. If one side cannot be
			// compared, the current value is taken whenever it parses.
			if (getMapping().hasScaleRefRadiusType() && f != null && itemDef != null && itemDef.isSimpleNumeric())
			{
				String scaleRef = fact.getAttributeValue(WordDocument.gbcScaleRef);
				String sRef = f.getAttributeValue(WordDocument.gbcScaleRef);

				try {
					if (!StringUtils.isEmpty(scaleRef) && (StringUtils.isEmpty(sRef)
							|| Decimal.parse(scaleRef).compareTo(Decimal.parse(sRef)) < 0)) {
						f.setAttribute(WordDocument.gbcScaleRef, scaleRef);
					}
				} catch (Throwable t) {
					// 无法比较时，只要当前值可解析就采用
					if (Decimal.parse(scaleRef) != null) {
						f.setAttribute(WordDocument.gbcScaleRef, scaleRef);
					}
				}
			}
		}

		Fact result = (f == null) ? fact : f;
		// For foreign documents, each item name that maps to the kept fact is appended. Two items
		// on one fact give ["a", "b"].
		if (foreignDocument) {
			String name = item.getName();
			String[] arr = factAttributes.get(result);
			
			if (arr == null) {
				factAttributes.put(result, new String[] { name });
			}
			else {
				factAttributes.put(result, (String[])ArrayUtil.append(arr, name, String.class));
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces each "{i}" with the i-th argument, and null becomes empty, e.g. "{0}={1}" with
	 * ("a", null) gives "a=".
	 */
	private String formatPlaceholders(String text, Object ... params) {
		for (int i = 0; i < params.length; ++i) {
			text = StringUtils.replace(text, "{" + i + "}", params[i] == null ? "" : params[i].toString());
		}
		
		return text;
	}

	
}
