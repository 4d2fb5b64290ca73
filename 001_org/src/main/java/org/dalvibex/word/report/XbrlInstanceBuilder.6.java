package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import system.lang.CLRString;
import system.lang.Int32;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	/**
	 * 解决重复事实项冲突
	 */
	@Override
	protected void resolveDuplicateFacts() {
		try {
			// If consumed is not set, duplicates are left untouched.
			if (!consumed) {
				return;
			}

			Map<Fact, String> list = null;
			Map<Fact, Boolean> firstItems = new HashMap<Fact, Boolean>();

			for (Map.Entry<Fact, DuplicateItem> p : _duplicateItems.entrySet()) {
				Fact f1 = p.getKey();
				DuplicateItem db = p.getValue();
				boolean loop = true;
				int startIndex = -1;
				for (DuplicateSubItem i : db.getSubItems()) {
					if (i.getFact() == null)
						continue;
					int index = i.getPriority();
					if (startIndex == -1) {
						startIndex = index;
					} else if (startIndex != index) {
						loop = false;
						break;
					}
				}
				// A fact counts as a first item only if every sub-item that has a fact shares one
				// priority and that priority is 0. If no sub-item has a fact, startIndex stays -1
				// and this is false.
				firstItems.put(f1, loop && startIndex == 0);

				Set<String> items = db.getDistictValues();
				// 仅有2种,且都为数字，则尝试处理负数替换合并正数的问题
				if (items.size() == 2 && p.getKey().getConcept().isSimpleNumeric()) {
					// 逐一计算2个不同值的abs是否一致
					BigDecimal pre = null;
					boolean match = true;
					for (String value : items) {
						java.math.BigDecimal current = Decimal.parse(value);
						if (current == null) {// 存在非法值
							match = false;
							break;
						}

						if (pre == null) {
							pre = current.abs();
						} else {
							if (pre.compareTo(current.abs()) != 0) {
								match = false;
							}
						}
					}

					boolean valid = match;

					if (valid) {
						// 判断是否为减项标签
						boolean negativeLabel = false;
						String pureNegValue = null; // 纯净的负号格式
						if (db.isNegatedLabel(this.getMapping())) {
							negativeLabel = true;
							if (!StringUtils.isEmpty(db.getNegatedValue())) {
								pureNegValue = db.getNegatedValue();
							}
						}
						// 尝试根据标签自动识别减项
						else if (StringHelper.containsNegatedLabel(getLabel(f1))) {
							negativeLabel = true;
						}

						// 标记为减项属性项目
						if (negativeLabel) {
							if (list == null)
								list = new HashMap<Fact, String>();
							// 记录到列表中，最终修正或移除冲突。
							list.put(f1, pureNegValue);
							// 有效负值位置告警
							for (DuplicateSubItem i : db.getSubItems()) {
								// Only sub-items with priority above 1 get a warning, placed on
								// the first cell of the control's row.
								if (i.getPriority() > 1 && i.getFact() != null) {
									IWordControl cc = _activeDocument.getContentControlFromName(i.getTag());
									if (cc != null && cc.getTargetCell() != null) {
										WdCell cell = cc.getTargetCell().getRow().getCell(0);
										if (cell != null) {
											cell.setWarn(true);
										}
									}
								}
							}

						}
					}
				}
			}

			// 将整体处理负值的部分，最终修正/删除错误的事实项。
			if (list != null) {
				// 修正和删除项
				for (Map.Entry<Fact, String> i : list.entrySet()) {
					Fact f = i.getKey();
					Boolean firstItem = firstItems.get(f);
					if (!firstItem && firstItem) {
						if (StringUtils.isEmpty(i.getValue())) {
							BigDecimal number = Decimal.parse(f.getInnerText());
							// 无值的项目，则修改值为正
							if (number != null) {
								f.setInnerText(number.abs().toPlainString());
								_duplicateItems.remove(f);
							}
						} else {
							// 将负号格式改为目标格式。
							f.setInnerText(i.getValue());
							_duplicateItems.remove(f);
						}
					} else {
						// Removing the fact from _duplicateItems keeps postProcess from reporting
						// it as a conflict.
						_duplicateItems.remove(f);
					}
				}

				// 发送一条信息
				sendMessage(new XbrlMessage("COMMON", "根据减项负值填列，修正" + (list.size()) + "个冲突", MsgLevel.Info, null));
			}

		} catch (Throwable ex) {
			logger.error("resolve duplicate items", ex);
		}
	}
	
	@Override
	void postProcess() {
		// -------------- 处理重复项----------------
		for (DuplicateItem db : _duplicateItems.values()) {
			Set<String> items = db.getDistictValues();

			// 文字项，仅需比较内容是否一致
			MapItemType mapInfo = db.getMapInfo() instanceof MapItemType ? (MapItemType) db.getMapInfo() : null;
			// Text values are compared as trimmed plain text from HTML. The loop stops once two
			// different texts are found.
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isStringItem()) {
				Set<String> strValues = new HashSet<String>();
				for (String value : items) {
					strValues.add(CLRString.trimAll(new HtmlJsoupConverter(_activeDocument).tryPlainText(value)));
					if (strValues.size() > 1)
						break;
				}

				// 所有的文字经过处理后，都完全一致，则忽略。
				if (strValues.size() == 1) {
					continue;
				}
			}

			// 数字冲突中，所有取值均为空值或0时忽略
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isSimpleNumeric()) {
				boolean nums = true;
				for (String value : items) {
					if (StringUtils.isEmpty(value))
						continue;
					// TODO 对格式进行处理.
					value = StringUtils.replace(value, ",", "");
					BigDecimal number = Decimal.parse(value);
					if (number != null &&  BigDecimal.ZERO.compareTo(number) == 0) {
						continue;
					}
					nums = false;
					break;
				}
				
				if(nums) {
					continue;
				}
			}

			// 关键字： 整体处理负值的逻辑，此处不考虑负号问题。
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isSimpleNumeric()) {
				// 根据decimals排序
				List<DuplicateSubItem> subItems = new ArrayList<DuplicateSubItem>(db.getSubItems());
				// Sub-items are sorted by ascending decimals, so each one is compared with the
				// entries after it. Unparsable decimals count as Integer.MAX_VALUE.
				subItems.sort(new Comparator<DuplicateSubItem>() {
					@Override
					public int compare(DuplicateSubItem o1, DuplicateSubItem o2) {
						return compareFacts(o1, o2);
					}

					public int compareFacts(DuplicateSubItem x, DuplicateSubItem y) {
						Fact fx = x.getFact();
						Fact fy = y.getFact();
						if (fx != null && fy != null) {
							return Int32.parse(fx.getDecimals(), Integer.MAX_VALUE)
									- Int32.parse(fy.getDecimals(), Integer.MAX_VALUE);
						}
						return 0;
					}
				});

				boolean digeSizeNotMatch = false;
				boolean decimalRangeEquals = true; // 取值范围是否相等（在decimal和误差范围间）。
				// Every pair (i, j) with i<j is compared. A missing fact or a non-numeric value
				// ends the loop and the conflict is reported.
				loop: for (int i = 0; i < subItems.size() - 1; i++) { // 逐级向上比较。
					DuplicateSubItem f1 = subItems.get(i);
					if (f1.getFact() == null) {
						digeSizeNotMatch = true;
						break loop;
					}
					int d = Int32.parse(f1.getDecimals(), Integer.MAX_VALUE);
					BigDecimal curr = Decimal.parse(f1.getValue());
					// 不是有效数字（可能是纯文字），冲突.
					if (curr == null) {
						digeSizeNotMatch = true;
						break loop;
					}

					for (int j = i + 1; j < subItems.size(); j++) {
						DuplicateSubItem f2 = subItems.get(j);
						if (f2.getFact() == null) {
							digeSizeNotMatch = true;
							break loop;
						}

						// When decimals differ, the value is reduced to f1's decimals and checked
						// against a tolerance range. When they are equal, the reduced values must
						// match exactly.
						if (d != Int32.parse(f2.getDecimals(), Integer.MAX_VALUE)) { // 按f1的小数位数规约后，进行比较
							BigDecimal next = Decimal
									.parse(Fact.getDecimalRoundedValue(f2.getValue(), d));
							if (next == null) {
								digeSizeNotMatch = true;
								break loop;
							}

							if (curr.compareTo(next) != 0) { // 非准确相等的情况下
								// 值不相同，且超出decimal最小误差范围
								/*
								 * 1.如i为12.5，f2为13小数点为0, 则最大值为13.5，最小值为11.5. 2.如i为12.0,f2为12.6小数点为1,则误差范围为0.1
								 * 最大值为12.1,最小值为11.9.
								 */
								String tmpStr = Double.toString(Math.pow(10, -d));
								BigDecimal min = curr.subtract(new BigDecimal(tmpStr));
								BigDecimal max = curr.add(new BigDecimal(tmpStr));
								// 进行范围比较
								if (next.compareTo(min) < 0 || next.compareTo(max) > 0) {
									decimalRangeEquals = false;
									break loop;
								}
							}
						} else {
							// 小数位数相同，规约后须完全相等
							BigDecimal next = Decimal
									.parse(Fact.getDecimalRoundedValue(f2.getValue(), d));
							if (next == null || curr.compareTo(next) != 0) {
								digeSizeNotMatch = true;
								break loop;
							}
						}
					}

				}
				// 如非所有比较都成功，则跳过排除逻辑。
				if (digeSizeNotMatch || !decimalRangeEquals) {

				} else {
					// Only when every comparison succeeded is the item treated as consistent and
					// left unreported.
					continue;
				}
			}

			String label = null;
			if (db.getMapInfo() != null) {
				label = db.getMapInfo().toString();
			}

			// Without a mapping label, the concept label is used, followed by "@" and the
			// context's period duration value.
			if (StringUtils.isEmpty(label)) {
				XbrlConcept concept = db.getFirstFact().getConcept();
				label = this.getLabel(this.getTaxonomySet(), concept);
				Context context = db.getFirstFact().getContext();
				if (context != null) {
					Pair<String, String> pair = context.getPeriodDuration();
					label += "@" + pair.getValue();
				}
			}

			StringBuilder sb = new StringBuilder();
			// For example: “X”出现2个不同取值，100、200。
			sb.append("“").append(label).append("”").append("出现").append(db.getDistinctValueCount()).append("个不同取值，");
			int i = 0;
			for (String value : items) {
				sb.append(value);
				sb.append(++i == items.size() ? "。" : "、");
			}

			XbrlMessage msg = new XbrlMessage("DUPLICATE", sb.toString(), MsgLevel.Error, null);
			msg.setTag(db);
			this.sendMessage(msg);
			// The item is cleared only after its message has been sent.
			db.PostClear();
		}
	}
	
	void reportContentOutDiff(ContentOutControlInfo info) {
		if (info.IsDiff) {
			String label = getLabel(info.TargetFact);
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(label).append("”").append(" 单元格内:").append(info.CellValue).append("，控件内:").append(info.ControlValue);
			String desc = sb.toString();
			XbrlMessage msg = new XbrlMessage("OUT_CC", desc, info.Level, null);
			msg.setTargetFact(info.TargetFact);
			this.sendMessage(msg);
		}
	}
	
	private void reportSectionRestriction(MapSection ms, boolean modified) {
		// A null section produces no message. The modified flag selects between the customising
		// and hiding wording.
		if (ms == null)
			return;
		XbrlMessage msg = new XbrlMessage("COMMON",
				new StringBuilder(modified ? "禁止定制模块：" : "禁止隐藏模块：").append(ms.getTitle()).toString(),
				MsgLevel.Error, null);
		msg.setTag(ms.getName());
		this.sendMessage(msg);
	}

	/**
	 * This is an immutable pairing of a content control with a table row.
	 */
	static class ControlRowPair {
		private final WdContentControl control;
		private final WdRow row;

		/**
		 * @return the control
		 */
		WdContentControl getControl() {
			return control;
		}

		/**
		 * @return the row
		 */
		WdRow getRow2() {
			return row;
		}

		ControlRowPair(WdContentControl c, WdRow r) {
			control = c;
			row = r;
		}
	}

}
