/*
 * Explains a calculation-rule error, an XbrlError whose XbrlErrorFact children name the facts
 * involved, by searching the Word table that holds those facts for values whose signed sum matches
 * the error radius. reconcileTable finds that table and gathers candidate ValueItems from the
 * located cells and their same-row and same-column neighbours, with row-level ones placed last.
 * check then sets tolerances and runs table-shape heuristics and sign combinations over them. A
 * match retags cells, queues rows or flips fact signs through the builder, or writes variance
 * facts, and several paths set checkResult to OK. The fields document, mapping, retagging and
 * substituteTags are never assigned here, so they must be set before use.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.dimension.MemberElement;
import net.gbicc.xbrl.core.dimension.TypedMember;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExecutionContext;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.RpnOperand;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/// 差异检测器
///
class RadiusErrorValidator {
	private static final Logger log = Logger.getLogger(RadiusErrorValidator.class);

	/// Word文档
	///
	WordDocument document;
	
	/// 含标记的XBRL 生成器
	///
	private XbrlBuilderBase builder;
	
	/// 映射配置类
	///
	DocumentMapping mapping;
	
	/// 重新标记上下文
	///
	RetaggingContext retagging;
	
	/// 失衡检查项
	///
	final XbrlError error;
	/**
	 * Item mapped to the failing rule. findMapItem fills it lazily and most checks read it, so it
	 * stays null until findMapItem has run.
	 */
	private MapItemType currentItem;
	/**
	 * Cached calculation detail taken from the inner message's tag by getCalcDetail. It stays null
	 * while that tag is not a CalcDetail.
	 */
	private CalcDetail calcDetail;
	
	/// 最小单位
	///
	private BigDecimal minUnit = POINT_ZERO_ONE;
	///  可忽略尾差的上限
	///
	private BigDecimal ignoreLimit = POINT_ZERO_ONE;
	
	// Index of rule to check (-1 not found)
	private int ruleIndex = -1;

	// Rule to check
	private ComplexRule complexRule;

	// 要被减掉的项目
	private List<String> subtractItems;
	
	///  替换项目
	///
	Map<String, List<String>> substituteTags;
	///  替换项目
	///
	private final List<ValueItem> substituteItems = new ArrayList<ValueItem>();
	
	/// Items to sum up
	private List<ValueItem> items = new ArrayList<ValueItem>();
	// 行级项目（最后追加到 items）
	private final List<ValueItem> deferredItems = new ArrayList<ValueItem>();
	
	/// Current table
	private WdTable table;

	/// 错误对应的单元格
	///
	private WdCell targetCell;
	
	/// 相关单元格的范围
	///
	private RangeTracker range;
	
	/// 合并项求和
	///
	private BigDecimal sum = BigDecimal.ZERO;
	/// 被涉及到的项目
	///
	List<Fact> targetFacts;
	///  填列项控件
	///
	private Map<Fact, IWordControl> factControls;
	
	/// Fact match
	private Fact matchedFact;
	
	/// 组合中各项目的符号（1, -1, 0）
	private int[] signs;

	/**
	 * computeTolerance uses these as the rounding unit of a fact's decimals (10 to the minus
	 * decimals), and 0.01 is also the default tolerance. TWO doubles a value whose sign was
	 * reversed, because turning x into -x in a sum moves the sum by 2x.
	 */
	private static final BigDecimal POINT_ZERO_ONE = new BigDecimal("0.01");
	private static final BigDecimal POINT_ONE = new BigDecimal("0.1");
	private static final BigDecimal TEN = new BigDecimal("10");
	private static final BigDecimal HUNDRED = new BigDecimal("100");
	private static final BigDecimal THOUSAND = new BigDecimal("1000");
	private static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");
	private static final BigDecimal HUNDRED_THOUSAND = new BigDecimal("100000");
	private static final BigDecimal MILLION = new BigDecimal("1000000");
	private static final BigDecimal TWO = new BigDecimal("2");

	/// 检查结果
	///
	private CheckResultEnum checkResult = CheckResultEnum.CalcPass;
	
	/// 单元格乘数
	private BigDecimal scale;

	
	
	/**
	 * The radius is the size of the error that every check compares its sums against. It may be
	 * null, and several checks test for that before using it.
	 */
	BigDecimal getRadius()
	{
		return error.getRadius();
	}
	
	/// 获取要被减掉的项目列表
	///
	List<String> getSubtractItems()
	{
		// Loaded once from the current rule. A rule without subtract items gets an empty list, and
		// tryCombinations then tries plus-only patterns first.
		if (this.subtractItems == null)
		{
			this.subtractItems = findComplexRule().getSubstractItems();
			if (this.subtractItems == null)
			{
				this.subtractItems = new ArrayList<String>();
			}
		}
	
		return this.subtractItems;
	}

	/// 找到项目信息
	///
	MapItemType findMapItem() {
		// Returns the cached item, or returns null without searching when the error has no
		// children. Every successful path below stores its result in currentItem.
		if (currentItem != null || error.getChildren() == null) return currentItem;
		String assertId = null;
		CalcDetail detail = this.getCalcDetail();
		if (detail != null) assertId = detail.getAssertionId();

		XbrlErrorFact fact;
		// With an assertion id, the first choice is the first child whose tag, or any of its
		// |-separated other tags, maps to an item owning a rule with that id.
		if (!StringUtils.isEmpty(assertId)) {
			// 尝试按错误信息中的公式正文查找
			for (XbrlError child : error.getChildren()) {
				if (!(child instanceof XbrlErrorFact)) continue;
				fact = (XbrlErrorFact) child;
				MapItemType item = mapping.getItem(fact.getTag());
				if (item != null && item.getComplexRule(assertId) != null) {
					return currentItem = item;
				}
				String otherTags = fact.getOtherTags();
				if (StringUtils.isEmpty(otherTags)) continue;
				for (String tag2 : StringUtils.split(otherTags, '|')) {
					MapItemType item2 = mapping.getItem(tag2);
					if (item2 != null && item2.getComplexRule(assertId) != null) {
						return currentItem = item2;
					}
				}
			}
			// 尝试按全部项目信息查找
			IMapInfo mapInfo;
			MapItemType item;
			// Falls back to scanning every mapping entry for an item with a rule of that id.
			// Entries that are not a MapItemType are skipped.
			for (Iterator<IMapInfo> it = this.mapping.getAllMapping().values().iterator(); it.hasNext();) {
				mapInfo = it.next();
				item = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
				if (item != null && item.getComplexRule(assertId) != null) {
					return currentItem = item;
				}
			}
		}

		// 尝试按公式错误信息查找
		for (XbrlError child : error.getChildren()) {
			// Last resort: the first XbrlErrorFact child returns at once, so its tag alone
			// decides. A mapping that is not a MapItemType leaves currentItem null.
			if (!(child instanceof XbrlErrorFact)) continue;
			fact = (XbrlErrorFact) child;
			IMapInfo mapInfo = mapping.getMapping(fact.getTag());
			currentItem = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
			return currentItem;
		}

		return null;
	}

	/// Initializes a new instance of the RadiusErrorValidator class
	///
	RadiusErrorValidator(XbrlError error, XbrlBuilderBase builder)
	{
		this.error = error;
		this.builder = builder;
	}

	/// 返回正在处理的检查公式规则对象
	///
	ComplexRule findComplexRule() {
		// The rule is cached only when an index was found. With index -1, complexRule stays null
		// and each call searches again.
		if (this.complexRule == null) {
			this.ruleIndex = this.findRuleIndex();
			if (this.ruleIndex != -1) {
				this.complexRule = this.findMapItem().getComplexRules()[this.ruleIndex];
			}
		}

		return this.complexRule;
	}

	/**
	 * Chooses which of the item's rules the error belongs to. A lone rule is index 0; otherwise
	 * the rule whose id equals the assertion id wins, then the rule whose caption equals the first
	 * space-separated word of the error description. Returns -1 when nothing matches or no item is
	 * found. Example: description "R1 differs" picks a rule captioned "R1".
	 */
	private int findRuleIndex() {
		if (findMapItem() ==  null) return -1;
		ComplexRule[] rules = findMapItem().getComplexRules();
		if (rules.length == 1) return 0;
		
		CalcDetail detail = this.getCalcDetail();
		if (detail != null)
		{
			String ruleId = detail.getAssertionId();
			for (int i = 0; i < rules.length; i++)
			{
				if (StringUtils.equals(rules[i].getId(), ruleId))
				{
					return i;
				}
			}
		}

		for (int i = 0; i < rules.length; i++)
		{
			ComplexRule rule = rules[i];

			//在此比较XbrlError中的description中的第一个词，如果和rule的caption一致就选取此rule
			if (!StringUtils.isEmpty(this.error.getDescription()))
			{
				String desc = this.error.getDescription();
				String[] parts = StringUtils.split(desc, ' ');
				if (parts != null && parts.length > 0 && !StringUtils.isEmpty(rule.getCaption()) && parts[0].trim().equals(rule.getCaption().trim()))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/// Analyze calculation error of current row
	void reconcileTable() {
		// At least two children are needed to reason about a sum. When no owner table is found,
		// table stays null, and later checks treat that as nothing to do.
		if (error.getChildren().size() < 2) return;
		table = findOwnerTable();
		if (table == null) return;

		WdContentControl ctl = XdmHelper.getTopContentControl(table);
		IMapInfo mapInfo = this.mapping.getMapping(ctl);
		boolean lockRow = false, lockCol = false;
		// A section that locks rows or columns stops the scan in that direction. An enclosing
		// extend region with a row model unlocks rows again, and a matrix region unlocks both. The
		// walk covers every parent content control, so all enclosing regions apply.
		if (mapInfo instanceof MapSection) {
			MapSection section = (MapSection) mapInfo;
			lockRow = section.isLockTableRow();
			lockCol = section.isLockTableCol();
			if (lockRow || lockCol) {
				ctl = XdmHelper.getParentContentControl(table);
				while (ctl != null) {
					mapInfo = mapping.getMapping(ctl.getSourceTag());
					if (mapInfo instanceof IExtendRegion) {
						IExtendRegion region = (IExtendRegion) mapInfo;
						if (region.getRowModel() != null) lockRow = false;
						if (region.isMatrix()) {
							lockRow = lockCol = false;
						}
					}
					ctl = XdmHelper.getParentContentControl(ctl);
				}
			}
		}
		// With both directions locked, no neighbour can be collected and items stays empty.
		if (lockRow && lockCol) {
			return;
		}

		// complexRule is read directly here, so findComplexRule must already have loaded it. The
		// expression's variables decide later which same-column rows widen the range.
		CompiledExpression ae = complexRule.getCompiledExpression();
		Set<String> variables = ae != null ? ae.getVariables() : null;

		WdCell hitCell = null;
		range = new RangeTracker();
		XbrlErrorFact errorFact;
		IWordControl ce;

		// useTitleControl becomes true when any child carries a target fact. A child is then used
		// only if a control bound to that exact fact is found in the table.
		boolean useTitleControl = false;
		Set<Fact> otherFacts = new HashSet<Fact>();
		for (XbrlError child : error.getChildren()) {
			errorFact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
			if (errorFact == null || errorFact.getTargetFact() == null) {
				continue;
			}
			useTitleControl = true;
			otherFacts.add(errorFact.getTargetFact());
		}
		// 检查当前表中是否存在部分填列顶目（其它项目退化为填值）
		if (!otherFacts.isEmpty()) {
			// Facts of the error that no cell of this table is bound to are summed into sum, and
			// the total is made absolute; isWithinTolerance accepts a radius matching that amount.
			// Example: unbound facts 30 and -50 give sum 20. The scan also fills factControls for
			// applyLocators and stops after the row in which the last fact was found.
			for (WdRow row : table.getRows()) {
				for (WdCell sc : row.getCells()) {
					ce = sc.getTargetControl();
					Fact fact = ce != null ? ce.getTargetFact() : null;
					if (fact == null) {
						continue;
					}
					if (factControls == null) {
						factControls = new HashMap<Fact, IWordControl>();
					}
					factControls.put(fact, ce);

					otherFacts.remove(fact);
				}
				if (otherFacts.isEmpty()) {
					break;
				}
			}

			if (!otherFacts.isEmpty()) {
				Decimal val;
				for (Fact fact : otherFacts) {
					if (fact.isNil()) {
						continue;
					}
					val = Decimal.parse(fact.getInnerText());
					if (val == null) {
						continue;
					}
					sum = sum.add(val);
				}
				sum = sum.abs();
			}
		}

		// Sign of each row taken from its label: +1 or -1, copied from a labelled row to the
		// indented rows below it.
		Map<WdRow, Integer> rowFlags = new HashMap<WdRow, Integer>();

		// 记录相关单元格
		for (XbrlError child : error.getChildren()) {
			errorFact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
			if (errorFact == null) {
				continue;
			}
			// Controls are looked up in this table by the child's tag, then by each |-separated
			// other tag until one of them yields controls.
			List<IWordControl> controls = document.getContentControlsFromName(errorFact.getTag(), table);
			if ((controls == null || controls.size() == 0) && errorFact.getOtherTags() != null) {
				for (String otherTag : StringUtils.split(errorFact.getOtherTags(), '|')) {
					controls = document.getContentControlsFromName(otherTag, table);
					if (controls != null && controls.size() > 0) {
						break;
					}
				}
			}
			ce = null;
			if (errorFact.getTargetFact() != null && controls.size() > 0) {
				for (IWordControl w : controls) {
					if (w.getTargetFact() == errorFact.getTargetFact()) {
						ce = w;
						break;
					}
				}
			}

			// 文档中相同的标记对应多个项目，用监测点查找控件
			if (ce == null && !useTitleControl && controls.size() > 1 && !StringUtils.isEmpty(errorFact.getTitleControl())) {
				// A title control is written as tag1!tag2. The part before ! must be mapped, and
				// the chosen control is the one whose parent content control id equals the part
				// after it. Example: "A!B" needs a mapping for A and a parent control with id B.
				String titleCtlName = errorFact.getTitleControl();
				int p = titleCtlName.indexOf("!");
				String tag1 = p != -1 ? titleCtlName.substring(0, p) : "";
				String tag2 = p != -1 ? titleCtlName.substring(p + 1) : "";
				if (mapping.getMapping(tag1) != null) {
					WdContentControl cc;
					for (IWordControl w : controls) {
						cc = XdmHelper.getParentContentControl(w.getDom());
						if (cc == null || !StringUtils.equals(tag2, cc.getId())) {
							continue;
						}
						ce = w;
						hitCell = ce.getTargetCell();
						break;
					}
				}
			}

			// A child is used when no child has a target fact, or when a control was matched. When
			// none was matched, the first control in the table stands in.
			if (!useTitleControl || ce != null) {
				if (ce == null) {
					ce = controls.size() > 0 ? controls.get(0) : null;
				}
				if (ce == null)
					continue;
				// Only the first control whose item has a multiplier sets scale; applyScale later
				// uses it for raw cell values.
				loadMultiplier(ce);
				hitCell = ce.getTargetCell();
				if (hitCell == null)
					continue;

				// Records the cell in range. It becomes the fixed row when it is the target cell
				// chosen by findOwnerTable.
				range.addCell(hitCell, hitCell == this.targetCell);

				// 按行标签的正负符号来设置此行相关项目的符号
				if (hitCell != null && !StringUtils.isEmpty(errorFact.getValue())) {
					// A non-zero weight from the rule is compared with the sign of the row label.
					// A row starting with 加 that holds an item weighted -1, or a row starting with
					// 减 that holds one weighted 1, shows the term with the opposite sign, which
					// moves the sum by twice its value. Example: value 30 weighted -1 in a 加 row
					// adds a PlusItem of 60.
					int m = complexRule.getItemWeigth(errorFact.getTag());
					if (m != 0) {
						WdRow row = hitCell.getRow();
						String label = CLRString.trim(row.getCell(0).getInnerText());
						if (label.startsWith("加")) {
							rowFlags.put(hitCell.getRow(), 1);
							if (m == -1) {
								BigDecimal val = Decimal.parse(errorFact.getValue());
								if (val != null) {
									MapItemType mi2 = mapping.getItem(errorFact.getTag());
									ValueItem item = new ValueItem(val.multiply(new BigDecimal(2)), mi2, false, hitCell);
									item.setCustomType(CustomType.PlusItem);
									items.add(item);
								}
							}
							continue;
						}
						if (label.startsWith("减")) {
							rowFlags.put(hitCell.getRow(), -1);
							if (m == 1) {
								BigDecimal val = Decimal.parse(errorFact.getValue());
								if (val != null) {
									MapItemType mi2 = mapping.getItem(errorFact.getTag());
									ValueItem item = new ValueItem(val.multiply(new BigDecimal(-2)), mi2, false, hitCell);
									item.setCustomType(CustomType.MinusItem);
									items.add(item);
								}
							}
							continue;
						}
						// Rows whose label indent exceeds 50 inherit the sign of the nearest
						// labelled row above. The walk goes up from the previous row and never
						// reaches row 0. A cached flag is used at once. Unsigned rows indented 50
						// or more are passed over, and any other row stops the walk. A sign read
						// from a label is copied to every row from there down to this one.
						int rowFlag = 0;
						row = hitCell.getRow();
						WdCell labelCell2 = row.getCell(0);
						if (labelCell2.getTaggingIndentCharsWithAlignment() > 50) {
							int rowIndex = row.getRowIndex();
							for (int i2 = rowIndex - 1; i2 > 0; i2--) {
								row = table.getRow(i2);
								Integer tempVar = rowFlags.get(row);
								if (tempVar != null) rowFlag = tempVar;
								else {
									labelCell2 = row.getCell(0);
									label = CLRString.trim(labelCell2.getInnerText());
									if (label.startsWith("加")) {
										rowFlags.put(row, 1);
										rowFlag = 1;
									}
									else if (label.startsWith("减")) {
										rowFlags.put(row, -1);
										rowFlag = -1;
									}
									if (rowFlag != 0) {
										for (int i3 = i2 + 1; i3 <= rowIndex; i3++) {
											rowFlags.put(table.getRow(i3), rowFlag);
										}
									} else if (labelCell2.getTaggingIndentCharsWithAlignment() >= 50) {
										continue;
									}
									break;
								}
								break;
							}
							// An inherited sign creates the same doubled correction item as a row
							// whose own label carries the sign.
							if (rowFlag != 0) {
								rowFlags.put(hitCell.getRow(), rowFlag);
								if (rowFlag == 1 && m == -1) {
									BigDecimal val = Decimal.parse(errorFact.getValue());
									if (val != null) {
										MapItemType mi2 = mapping.getItem(errorFact.getTag());
										ValueItem item = new ValueItem(val.multiply(new BigDecimal(2)), mi2, false, hitCell);
										item.setCustomType(CustomType.PlusItem);
										items.add(item);
									}
								} else if (rowFlag == -1 && m == 1) {
									BigDecimal val = Decimal.parse(errorFact.getValue());
									if (val != null) {
										MapItemType mi2 = mapping.getItem(errorFact.getTag());
										ValueItem item = new ValueItem(val.multiply(new BigDecimal(-2)), mi2, false, hitCell);
										item.setCustomType(CustomType.MinusItem);
										items.add(item);
									}
								}
							}
						}
					}
				} else {
					// Without a reported value, a cell in a row tagged with no control contributes
					// its displayed number.
					if (hitCell.getRow().isTagNoControl()) {
						BigDecimal val = Decimal.parse(normalizeNumber(hitCell.getInnerText()));
						if (val != null) {
							MapItemType mi2 = mapping.getItem(errorFact.getTag());
							items.add(new ValueItem(val, mi2, false, hitCell));
						}
					}
				}
			}
		}

		// 无法定位当前行，无法进一步运算
		if (hitCell == null) return;

		// 查找同一行邻近的项目(可能被替换)
		if (!lockCol && range.maxRow == range.minRow) {
			// When every located cell shares one row, columns up to five either side of them are
			// scanned. Each cell contributes its content control, else its cell control, else its
			// own number, and all of these are non-row-level items. Example: hits in columns 6 and
			// 7 scan columns 1 to 12.
			range.maxColumn = range.maxColumn + 5;
			range.minColumn = range.minColumn - 5;

			for (WdCell cell : hitCell.getRow().getCells()) {
				if (range.isOutsideColumns(cell)) {
					continue;
				}

				if (cell.getContentControl() != null) {
					addControlItem(cell.getContentControl(), false);
					continue;
				}
				if (cell.getCellControl() != null) {
					addControlItem(cell.getCellControl(), false);
					continue;
				}

				this.addCellItem(cell, table, true, false);
			}
		}

		// 查找同一列相邻的项目
		if (!lockRow) {
			// With a single column, the row range first stretches up and down to the farthest rows
			// whose control tag is a rule variable. When the rule's detail row info is 1 and
			// exactly one list format was seen, it also stretches down to rows whose label has
			// that same list format.
			if (range.maxColumn == range.minColumn && table.getLogicRows() != null) {
				boolean enableListFormat = findComplexRule().getDetailRowInfo(currentItem) == 1 && range.listFormat instanceof String;
				String listFormat = enableListFormat ? (String) range.listFormat : null;

				WdLogicCell cell;
				for (int i2 = range.minRow - 1; i2 > 0; i2--) {
					cell = table.getLogicTable().getCell(i2, range.maxColumn);

					if (cell != null) {
						ce = cell.getTargetControl();
						String tag = ce != null ? ce.getTag() : null;
						if (tag != null && variables != null && variables.contains(tag)) {
							range.minRow = i2;
						}
					}
				}

				for (int i2 = range.maxRow + 1; i2 < table.getRows().size(); i2++) {
					cell = table.getLogicTable().getCell(i2, range.maxColumn);
					if (cell != null) {
						ce = cell.getTargetControl();
						String tag = ce != null ? ce.getTag() : null;
						if (tag != null && variables != null && variables.contains(tag)) {
							range.maxRow = i2;
						}
					}

					//尝试获取具有相同属性的行
					if (enableListFormat) {
						WdLogicCell lableCcell = table.getLogicCell(i2, 0);
						String label = lableCcell != null ? lableCcell.getPrimaryCell().getInnerText() : null;
						String nextFormat = label != null ? StringHelper.getListFormat(label) : null;
						if (listFormat.equals(nextFormat)) {
							range.maxRow = i2;
						}
					}
				}

				// The range is then widened by five rows each way. Cells that fall only in that
				// margin (inRange) become row-level items, so they are deferred and tried after
				// the core rows. Example: core rows 10 to 12 scan rows 5 to 17, and rows 5 to 9
				// and 13 to 17 are row-level.
				int orgMaxRow = range.maxRow;
				int orgMinRow = range.minRow;
				boolean inRange;
				range.maxRow = range.maxRow + 5;
				range.minRow = range.minRow - 5;

				for (WdLogicRow tableRow : table.getLogicRows()) {
					inRange = false;
					cell = getLogicCellAt(tableRow, range.maxColumn);
					if (cell != null && !range.isOutsideRows(cell.getPrimaryCell())) {

						if (cell.getPrimaryCell().getRowIndex() < orgMinRow && cell.getPrimaryCell().getRowIndex() >= range.minRow) inRange = true;
						if (cell.getPrimaryCell().getRowIndex() > orgMaxRow && cell.getPrimaryCell().getRowIndex() <= range.maxRow) inRange = true;

						// A row tagged with no control adds the cell's own number and marks the
						// item forced, so a matching combination queues that row on the builder.
						if (table.getRow(tableRow.getRowIndex()).isTagNoControl()) {
							ValueItem item = this.addCellItem(cell.getPrimaryCell(), table, false, inRange);
							if (item != null) {
								item.forced = true;
								continue;
							}
						}
						if (cell.getContentControl() != null) {
							addControlItem(cell.getContentControl(), inRange);
							continue;
						}

						if (cell.getPrimaryCell().getCellControl() != null) {
							addControlItem(cell.getPrimaryCell().getTargetControl(), inRange);
							continue;
						}

						this.addCellItem(cell.getPrimaryCell(), table, false, inRange);
					}
				}
			}
		}

		// Row-level items go last. This lets check try the items before the first of them on their
		// own.
		this.items.addAll(this.deferredItems);

		// Substitute values are collected only when there are no candidates at all.
		if (this.items.size() == 0) {
			this.addSubstituteValues();
		}
	}

	// 尝试查找对应也项的替换项目
	private void addSubstituteValues() {
		// Each distinct child tag that has entries in substituteTags adds one item per parseable
		// value, with no map item and no cell. The list stops a tag's values from being added
		// twice. substituteTags must be non-null here.
		List<String> list = new ArrayList<String>();
		for (XbrlError child : error.getChildren()) {
			if (!(child instanceof XbrlErrorFact))
				continue;
			XbrlErrorFact fact = (XbrlErrorFact) child;
			if (list.contains(fact.getTag()) || !this.substituteTags.containsKey(fact.getTag()))
				continue;
			for (String value : this.substituteTags.get(fact.getTag())) {
				BigDecimal val = Decimal.parse(value);
				if (val == null)
					continue;
				substituteItems.add(new ValueItem(val, null, false, null));
			}
			list.add(fact.getTag());
		}
	}

	/**
	 * Turns a control into a value item. The text is formatted as the mapped concept, then scaled
	 * by the item's base scale, then by its multiplier reference. The item goes to deferredItems
	 * when row-level and to items otherwise. Tags that are not a MapItemType add nothing, and
	 * neither do items that have a cell address without an extended concept or whose tag is
	 * already in the error.
	 */
	private void addControlItem(IWordControl ctl, boolean isRowLevel) {
		if (ctl == null)
			return;

		String tag = ctl.getTag();
		MapItemType mi = this.getMapItemByTag(tag);
		if (ctl == null || mi == null)
			return;

		String value = ctl.getInnerText();
		String conceptName = null;
		// The extended concept's reference concept takes precedence over the plain concept name.
		if (mi.getExtendConcept() != null) conceptName = mi.getExtendConcept().getReferenceConcept();
		else if (mi.getConcept() != null) conceptName = mi.getConcept();

		// 格式化数字
		if (!StringUtils.isEmpty(conceptName)) {
			XbrlConcept info = this.builder != null ? this.builder.findConcept(this.mapping, conceptName) : null;
			if (info != null) {
				DataInfo dataInfo = new DataInfo();
				value = this.builder.formatValue(value, info, mi, null, dataInfo);
			}
		}

		// A base scale other than 1 is multiplied in. The scales -1 and -0.01 apply only when the
		// template enables negated labels or the control is a negated label. Example: scale 0.01
		// with text "1,234" gives 12.34.
		if (!StringUtils.equals(mi.getBaseScaleAsDecimal(), "1")) {
			BigDecimal val = Decimal.parse(this.normalizeNumber(value));
			if (val != null) {
				if (StringUtils.equals(mi.getBaseScaleAsDecimal(), "-1") || StringUtils.equals(mi.getBaseScaleAsDecimal(), "-0.01")) {
					if (mapping.getTemplate().isEnableNegatedLabel() || ctl.isNegatedLabel()) {
						val = val.multiply(Decimal.parse(mi.getBaseScaleAsDecimal()));
						value = val.toPlainString();
					}
				}
				else {
					val = val.multiply(Decimal.parse(mi.getBaseScaleAsDecimal()));
					value = val.toPlainString();
				}
			}
		}
		BigDecimal val = Decimal.parse(this.normalizeNumber(value));
		if (val != null) {
			if ((mi.getExtendConcept() != null || StringUtils.isEmpty(mi.getCellAddress())) && !this.error.containsTag(tag)) {
				// 乘数
				if (this.builder != null) {
					// The item's own multiplier reference is used, else the current item's. Its
					// value is read through the builder for the calculation target fact, and a
					// zero or missing multiplier leaves the value unchanged.
					String mulRef = mi.getMulRef();
					if (StringUtils.isEmpty(mulRef)) mulRef = this.currentItem.getMulRef();
					if (!StringUtils.isEmpty(mulRef)) {
						CalcDetail detail = this.getCalcDetail();
						if (detail != null && detail.getTarget() != null) {
							CellValue cv = this.builder.getCellValue("", mulRef, detail.getTarget(), ctl.getDom());
							if (cv != null) {
								BigDecimal mul = Decimal.parse(cv.getValue());
								if (mul != null && mul.compareTo(BigDecimal.ZERO)!=0 && mul != BigDecimal.ONE) {
									val = val.multiply(mul);
								}
							}
						}
					}
				}
				if (isRowLevel) {
					deferredItems.add(new ValueItem(val, mi, isRowLevel, ctl.getDom()));
				} else {
					items.add(new ValueItem(val, mi, isRowLevel, ctl.getDom()));
				}
			}
		}
		else if (ctl.getTargetFact() != null && (mi.getExtendConcept() != null || StringUtils.isEmpty(mi.getCellAddress())) && !this.error.containsTag(tag)) {
			// Text that is not a number falls back to the bound fact's value, with no base scale
			// or multiplier applied.
			Decimal d = Decimal.parse(ctl.getTargetFact().getInnerText());
			if (d != null) {
				if (isRowLevel) {
					deferredItems.add(new ValueItem(d, mi, isRowLevel, ctl.getDom()));
				} else {
					items.add(new ValueItem(d, mi, isRowLevel, ctl.getDom()));
				}
			}
		}
	}

	/**
	 * Strips thousands separators and all whitespace, and reads accounting parentheses as a minus
	 * sign. Example: "(1,200)" becomes "-1200". Null or empty input gives an empty string.
	 */
	private String normalizeNumber(String value) {
		if (StringUtils.isEmpty(value))
			return "";
		value = StringUtils.replace(value, ",", "");
		value = CLRString.trimAll(value);
		if (value.startsWith("(") && value.endsWith(")")) {
			value = "-" + value.substring(1, value.length() - 1).trim();
		}

		return value;
	}

	/**
	 * Adds a raw cell's number as an item without a map item, multiplied by the multiplier
	 * reference of the item findItemByTable picks for this table. Returns null when the cell is
	 * null or its text is not a number. matchedFact is cleared first, so only a fact found in this
	 * call reaches getCellValue.
	 */
	private ValueItem addCellItem(WdCell cell, WdTable table, boolean addLabel, boolean isRowLevel) {
		if (cell == null) {
			return null;
		}
		
		String val = normalizeNumber(cell.getInnerText());
		BigDecimal v = Decimal.parse(val);
		if (v == null) {
			return null;
		}

		if (this.builder != null) {
			this.matchedFact = null;
			MapItemType mi = findItemByTable(table, this.error);
			if (mi != null) {
				CellValue cv = this.builder.getCellValue("", mi.getMulRef(), this.matchedFact, cell);
				if (cv != null) { // 乘数
					BigDecimal mul = Decimal.parse(cv.getValue());
					if (mul != null &&  mul.compareTo(BigDecimal.ZERO)!=0 && mul != BigDecimal.ONE) {
						v = v.multiply(mul);
					}
				}
			}
		}

		ValueItem item = new ValueItem(v, null, isRowLevel, cell);
		if (isRowLevel) {
			this.deferredItems.add(item);
		} else {
			this.items.add(item);
		}
		return item;
	}

	/**
	 * Picks the map item whose control sits in the given table. It tries the calculation target
	 * fact's tag attribute, then that fact's |-separated other tags, then each child's tag and
	 * other tags. matchedFact is set only when the item comes from the target fact.
	 */
	private MapItemType findItemByTable(WdTable table, XbrlError error) {
		if (error.getChildren() == null) {
			return null;
		}
		CalcDetail detail = this.getCalcDetail();
		if (detail != null) {
			Fact fact = detail.getTarget();
			if (fact != null) {
				String name = fact.getAttributeValue(WordDocument.gbiccTag);
				if (!StringUtils.isEmpty(name) && this.document.getContentControlFromName(name, table) != null) {
					MapItemType mi = this.mapping.getItem(name);
					if (mi != null) {
						this.matchedFact = fact;
						return mi;
					}
				}
				name = fact.getAttributeValue(WordDocument.gbcOtherTags);
				if (!StringUtils.isEmpty(name)) {
					for (String tag : StringUtils.split(name, '|')) {
						if (this.document.getContentControlFromName(tag, table) != null) {
							MapItemType mi = this.mapping.getItem(tag);
							if (mi != null) {
								this.matchedFact = fact;
								return mi;
							}
						}
					}
				}
			}
		}
		
		for (XbrlError child : error.getChildren()) {
			if (child instanceof XbrlErrorFact) {
				XbrlErrorFact fact = (XbrlErrorFact) child;

				if (!StringUtils.isEmpty(fact.getTag()) && this.document.getContentControlFromName(fact.getTag(), table) != null) {
					MapItemType mi = this.mapping.getItem(fact.getTag());
					if (mi != null) {
						return mi;
					}
				}
				if (!StringUtils.isEmpty(fact.getOtherTags())) {
					for (String tag : StringUtils.split(fact.getOtherTags(), '|')) {
						if (this.document.getContentControlFromName(tag, table) != null) {
							MapItemType mi = this.mapping.getItem(tag);
							if (mi != null) {
								return mi;
							}
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Maps a grid column to the logical cell covering it by subtracting each cell's grid span
	 * until the column goes negative. Example: spans 1, 2, 1 with column 2 give 2-1=1, then
	 * 1-2=-1, so the second cell is returned. Returns null when the column lies past the row.
	 */
	private WdLogicCell getLogicCellAt(WdLogicRow row, int col) {
		for (WdLogicCell cell : row.getCells()) {
			col = col - cell.getGridSpanCount();
			if (col < 0) return cell;
		}
		
		return null;
	}

	/**
	 * Returns null when the tag maps to something other than an item.
	 */
	private MapItemType getMapItemByTag(String tag) {
		IMapInfo mi = this.mapping.getMapping(tag);
		return (mi instanceof MapItemType) ? (MapItemType) mi : null;
	}

	/// Find tables of current fact tag
	///
	private List<WdTable> getTablesOfFact(XbrlErrorFact childError) {
		// Collects the tables of every control named by the child's tag or any of its |-separated
		// other tags, without repeats and in discovery order. Controls outside a table are
		// skipped.
		List<WdTable> tables = new ArrayList<WdTable>();
		for (IWordControl ctl : this.document.getContentControlsFromName(childError.getTag())) {
			WdTable table = ctl.getOwnerTable();
			if (table != null && !tables.contains(table)) {
				tables.add(table);
			}
		}
		String otherTags = childError.getOtherTags();
		if (!StringUtils.isEmpty(otherTags)) {
			for (String tag : StringUtils.split(otherTags, '|')) {
				for (IWordControl ctl : this.document.getContentControlsFromName(tag)) {
					WdTable table = ctl.getOwnerTable();
					if (table != null && !tables.contains(table)) {
						tables.add(table);
					}
				}
			}
		}

		return tables;
	}

	/**
	 * Once targetCell is set, every later call returns its table, so the first successful search
	 * fixes the table for the rest of the check. complexRule must be loaded before the first call.
	 */
	private WdTable findOwnerTable() {
		if (targetCell != null) return targetCell.getOwnerTable();

		WdTable table = null;
		Fact fact = null;
		// The fact to match is the calculation target. When the detail's own variable is not v0,
		// it is instead the fact of the child contribution named v0.
		MapItemType mi = this.complexRule.getParent();
		if (mi != null) {
			CalcDetail detail = this.getCalcDetail();
			if (detail != null) {
				fact = detail.getTarget();
				if (!StringUtils.equals("v0", detail.getVariableName())) {
					for (CalcDetail.Contribution ct : detail.getChildFacts()) {
						if ("v0".equals(ct.getVariableName())) {
							if (ct.getFact() != null) {
								fact = ct.getFact();
								break;
							}
						}
					}
				}
			}
			
			// 查找是否存在父事实所在的文档
			for (IWordControl ctl : this.document.getContentControlsFromName(mi.getName())) {
				// A table holding the parent item's control is taken when that control is unbound
				// or bound to the fact, and the table also holds a control of some child. The
				// control's cell becomes targetCell.
				table = XdmHelper.getOwnerTable(ctl);
				if (table == null) continue;
				if (fact != null && ctl.getTargetFact() != null && ctl.getTargetFact() != fact) {
					continue;
				}
				if (error.getChildren() != null ) {
					boolean matched = false;
					for (XbrlError child : error.getChildren()) {
						if (!(child instanceof XbrlErrorFact))
							continue;
						List<WdTable> tables = this.getTablesOfFact((XbrlErrorFact) child);
						if (tables.contains(table)) {
							matched = true;
							break;
						}
					}
					if (matched) {
						this.targetCell = ctl.getTargetCell();
						return table;
					}
				}
			}
		}

		// Then pick the table holding most of the error facts
		Map<WdTable, Integer> factTables = new HashMap<WdTable, Integer>();
		// Otherwise each table is counted once for every child that has a control in it. Example:
		// children in tables T1, T1 and T2 give T1=2 and T2=1.
		if (error.getChildren() != null) {
			for (XbrlError child : error.getChildren()) {
				if (child instanceof XbrlErrorFact) {
					List<WdTable> tables = this.getTablesOfFact((XbrlErrorFact) child);
					for (WdTable table2 : tables) {
						Integer tempVar = factTables.get(table2);
						factTables.put(table2, (tempVar == null ? 1 : tempVar + 1));
					}
				}
			}
		}
		table = null;
		int max = 0;
		// Only a strictly larger count replaces the choice, so among equal counts the first in
		// HashMap order wins. Each new leader also sets targetCell from the parent item's control
		// bound to the fact, if one exists.
		for (Map.Entry<WdTable, Integer> pair : factTables.entrySet()) {
			if (pair.getValue() > max) {
				max = pair.getValue();
				table = pair.getKey();
				WordDocument doc = table != null ? table.getOwnerDocument() : null;
				if (doc == null || fact == null) continue;
				for (IWordControl ctl : doc.getContentControlsFromName(mi.getName())) {
					if (fact == ctl.getTargetFact()) {
						this.targetCell = ctl.getTargetCell();
						break;
					}
				}
			}
		}

		return table;
	}

	/**
	 * True when every item is a doubled sign correction (PlusItem or MinusItem), and also when the
	 * list is empty. In either case check runs its heuristics before trying combinations.
	 */
	private boolean isAllCustomItems() {
		for (ValueItem item : items) {
			switch (item.getCustomType()) {
				case PlusItem:
				case MinusItem:
					break;
				case Default:
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the list format of the row holding the first control, found by tag or other tag, of
	 * a child that lies in the owner table. Children are read from index 1 on, so the child at
	 * index 0 is never examined. An empty string means nothing was found. The owner table must be
	 * non-null.
	 */
	private String findListFormat() {
		WdTable table = findOwnerTable();

		//尝试获取具有相同属性的行
		WdLogicTable logicTable;
		if (error.getChildren() != null) {
			logicTable = table.getLogicTable();
			WdCell cell;
			for (int i2 = 1, count = error.getChildren().size(); i2 < count; i2++) {
				XbrlError child = error.getChildren().get(i2);
				if (!(child instanceof XbrlErrorFact)) {
					continue;
				}
				XbrlErrorFact fact = (XbrlErrorFact) child;
				List<IWordControl> list = this.document.getContentControlsFromName(fact.getTag());
				WdTable ownerTable;
				for (IWordControl childCtl : list) {
					ownerTable = childCtl.getOwnerTable();
					if (ownerTable == table) {
						cell = childCtl.getTargetCell();
						if (cell != null) {
							return logicTable.getListFormat(cell.getRowIndex());
						}
					}
				}

				String otherTags = fact.getOtherTags();
				if (StringUtils.isEmpty(otherTags)) {
					continue;
				}

				for (String tag : StringUtils.split(otherTags, '|')) {
					list = this.document.getContentControlsFromName(tag);
					for (IWordControl childCtl : list) {
						ownerTable = childCtl.getOwnerTable();
						if (ownerTable == table) {
							cell = childCtl.getTargetCell();
							if (cell != null) {
								return logicTable.getListFormat(cell.getRowIndex());
							}
						}
					}
				}
			}
		}

		return "";
	}

	/// Return calculation match result
	///
	CheckResultEnum getCheckResult() {
		return this.checkResult;
	}

	/// Build variance fact and description.
	///
	private void buildVariance(int itemCount, BigDecimal total) {
		// Writes a variance fact and a text description after a combination matched. The rule is
		// evaluated again from the error's facts, and the variance is written only when the gap
		// between the parent's value and the result matches the combination total in size. It
		// needs a variance concept, an XbrlInstanceBuilder and a current item with a concept.
		ComplexRule rule = this.findComplexRule();
		if (rule == null) return;

		String varianceItem = rule.getVarianceConcept();
		if (StringUtils.isEmpty(varianceItem)) return;
		if (!(this.builder instanceof XbrlInstanceBuilder)) return;
		//不论是否与零已经存在的事实比较，仅给出差异金额
		XbrlInstanceBuilder builder = (XbrlInstanceBuilder) this.builder;
		if (this.currentItem.getXbrlConcept() == null) return;

		List<Fact> targetFacts = new ArrayList<Fact>();
		Fact parent = null;
		// The calculation detail must exist here. Its primary item's fact is the parent whose
		// reported value is compared with the evaluated rule.
		CalcDetail detail = this.getCalcDetail();
		if (detail.getPrimaryItem() != null) {
			Fact fact = detail.getPrimaryItem().getFact();
			if (fact != null) {
				parent = fact;
				targetFacts.add(fact);
			}
		}
		if (detail.getChildFacts() != null) {
			for (CalcDetail.Contribution ct : detail.getChildFacts()) {
				Fact fact = ct.getFact();
				if (fact != null) {
					targetFacts.add(fact);
				}
			}
		}

		CompiledExpression ae = rule.getCompiledExpression();
		if (ae == null) return;

		BigDecimal result = BigDecimal.ZERO;
		ExecutionContext ctx = new ExecutionContext();

		// Each map item of the expression is set to the sum of the non-nil, parseable facts with
		// its tag, or to zero when the error has none.
		Collection<String> lst = ae.getMapItems();
		for (String item : lst) {
			List<Fact> list = this.error.getFactsByTag(item);
			if (list.isEmpty()) {
				ctx.setVariable(item, BigDecimal.ZERO);
			} else {
				BigDecimal d = BigDecimal.ZERO;
				for (Fact fact : list) {
					Decimal d2 = !fact.isNil() ? Decimal.parse(fact.getInnerText()) : null;
					if (d2 != null)
						d = d.add(d2);
				}
				ctx.setVariable(item, d);
			}
		}
		// A failed evaluation is logged and abandons the variance without changing checkResult.
		RpnOperand op;
		try {
			op = ae.execute(ctx);
			result = (op != null) ? op.getDecimalValue() : BigDecimal.ZERO;
		}catch (Exception e) {
			log.error("run rule:" + rule.getExpression(), e);
			return;
		}
		
		// 公式计算结果与报文不符合
		BigDecimal v = parent == null ? BigDecimal.ZERO : Decimal.parse(parent.getInnerText());
		// diff is the reported parent value minus the evaluated result. A missing or unparseable
		// parent counts as zero.
		if (v == null) v = BigDecimal.ZERO;
		BigDecimal diff = v.subtract(result);
		// 检查差异绝对值相当
		BigDecimal vt = diff.abs().subtract(total.abs()).abs();
		// The sizes must agree exactly or differ by exactly 0.01. Example: diff 10 and total -10
		// give vt 0 and pass.
		if (vt.compareTo(BigDecimal.ZERO)!=0 && vt.compareTo(POINT_ZERO_ONE)!=0) return;
		
		// 检查符号一致性
		boolean b = diff.signum()==0 ? false : diff.signum() != total.signum();
		// b is true when diff and total have opposite non-zero signs, and it reverses the sign of
		// every listed item. Items found among the error's top-level facts go into adjust, which
		// is taken out of the variance below. The remaining items become lines of the description.
		StringBuilder sb = new StringBuilder();
		
		BigDecimal adjust = BigDecimal.ZERO;
		for (int i1 = 1; i1 <= itemCount; i1++) {
			if (this.signs[i1] == 1) {
				ValueItem item = this.items.get(i1 - 1);
				if (item.matchesError(this.error)) {
					adjust = adjust.add(b ? item.value.negate() : item.value);
					if (SystemUtils.IS_OS_WINDOWS) log.info("引用科目：" + item);
				} else {
					item.appendTo(sb, b);
				}
			}
			else if (this.signs[i1] == -1) {
				ValueItem item = this.items.get(i1 - 1);
				if (item.matchesError(this.error)) {
					adjust = adjust.add(!b ? item.value.negate() : item.value);
					if (SystemUtils.IS_OS_WINDOWS) log.info("引用科目：" + item);
				} else {
					item.appendTo(sb, !b);
				}
			}
		}
		
		//sb : 加 + 其中行(带符号)
		if (sb.length()==0) {
			// With nothing to describe, the result is OK and no variance fact is written.
			this.checkResult = CheckResultEnum.OK;
			return;
		}
		
		String txt = sb.toString();
		//差异金额：
		BigDecimal vary = diff;
		// The variance written is diff less adjust. Example: diff 10 with adjust 4 writes 6.
		if (adjust.compareTo(BigDecimal.ZERO)!=0) vary = vary.subtract(adjust);
		builder.buildVarianceFact(rule, this.getCalcDetail(), vary);
		builder.buildVarianceDescrption(rule, this.getCalcDetail(), txt);
		return;
	}

	/// 计算上下文运算的误差
	///
	private void computeTolerance() {
		// Raises minUnit to the largest rounding unit among the children's facts, which is 10 to
		// the minus decimals, and sets ignoreLimit to twice that unit. Rules using * or / keep the
		// defaults. Example: decimals -3 give minUnit 1000 and ignoreLimit 2000.
		try {
			// 检查公式正文中是否使用了乘法、除法，如果使用了，则不能应用此种计算
			if (this.findComplexRule() == null)
				return;
			String rule = this.findComplexRule().getExpression();
			if (rule.contains("*") || rule.contains("/"))
				return;

			for (XbrlError child : this.error.getChildren()) {
				XbrlErrorFact fact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
				if (fact == null)
					continue;
				Fact item = fact.getTargetFact();

				String dd = item != null ? item.getDecimals() : null;
				// Missing or unparseable decimals count as 2, which is a unit of 0.01.
				int decimal = !StringUtils.isEmpty(dd) ? Int32.parse(dd, 2) : 2;
				{
					BigDecimal tmp = BigDecimal.ZERO;
					switch (decimal) {
						case -6:
							tmp = MILLION;
							break;
						case -5:
							tmp = HUNDRED_THOUSAND;
							break;
						case -4:
							tmp = TEN_THOUSAND;
							break;
						case -3:
							tmp = THOUSAND;
							break;
						case -2:
							tmp = HUNDRED;
							break;
						case -1:
							tmp = TEN;
							break;
						case 0:
							tmp = BigDecimal.ONE;
							break;
						case 1:
							tmp = POINT_ONE;
							break;
						case 2:
							tmp = POINT_ZERO_ONE;
							break;
						// Decimals below -6 use a power of ten. Decimals of 3 or more leave tmp at
						// zero and are skipped.
						default: {
							if (decimal < 0) {
								double n = Math.pow(10, -decimal);
								tmp = new BigDecimal(Double.toString(n));
							}
							break;
						}
					}
					// Only a unit larger than the current minUnit replaces it, so the coarsest
					// fact decides.
					if (tmp == BigDecimal.ZERO || tmp.compareTo(this.minUnit) <= 0)
						continue;
					this.minUnit = tmp;
					this.ignoreLimit = tmp.add(tmp);
				}
			}
		} catch (Throwable e) {}
	}

	/**
	 * Accepts a gap whose size is at most minUnit, or at most ignoreLimit (logged as ignored
	 * rounding). It also accepts a gap explained by the unbound-fact sum from reconcileTable,
	 * either equal to the gap or within ignoreLimit of its size. Example: minUnit 1, ignoreLimit 2
	 * and gap -1.5 pass at the second test.
	 */
	private boolean isWithinTolerance(BigDecimal radius) {
		if (radius == null)
			return false;
		
		BigDecimal error = radius.compareTo(BigDecimal.ZERO)<0 ? radius.abs() : radius;
		if (error.compareTo(this.minUnit) <= 0)
			return true;
		
		// 容错最小差异
		if (error.compareTo(this.ignoreLimit) <= 0) {
			log.info("忽略尾差：" + this.getRadius() + " le " + this.ignoreLimit.toPlainString() + " @" + this.findComplexRule().getCaption());
			return true;
		}

		// 合并显示项目的金额等于计算公式中的相关项目
		if (this.sum != BigDecimal.ZERO && ((sum.compareTo(radius)==0) || sum.subtract(error).abs().compareTo(this.ignoreLimit) <= 0))
			return true;

		return false;
	}

	/// Check if calculation error match
	boolean check() {
		// 计算尾差(最小单位）
		this.computeTolerance();

		// 检查当前横行的比例合计
		if (this.targetCell!=null && this.targetCell.getRow().isIgnoreVerticalRule()) {
			// check runs its strategies in a fixed order and stops at the first that succeeds;
			// computeTolerance has already set the units. A target row that ignores vertical
			// rules, under a rule that refers to it vertically, is checked by row weights first.
			// When checkVarianceByRow returns true, the check ends even if it only found nothing
			// to do.
			if (this.findComplexRule().isVerticalRef(this.currentItem))
			{
				if (this.checkVarianceByRow())
					return true;
			}
		}

		// For GB report types, a monetary current item whose radius lies within tolerance is
		// accepted outright.
		XmtTemplate tpl = this.mapping.getTemplate();
		String reportType = tpl != null ? tpl.getReportType() : "";
		if ((reportType != null && reportType.startsWith("GB")) && this.getRadius() != null && isWithinTolerance(this.getRadius()) && this.currentItem != null) {
			if (currentItem.getXbrlConcept() != null && currentItem.getXbrlConcept().isMonetaryItem()) {
				// GB系列,根据尾差检测
				this.checkResult = CheckResultEnum.OK;
				return true;
			}
		}

		// A percentage item whose radius is exactly one unit of its last decimal is also OK.
		if (this.isPercentageRadius()) {
			this.checkResult = CheckResultEnum.OK;
			return true;
		}

		// With no candidates, or only doubled sign corrections, the table-shape heuristics run
		// first, in this order. If the item list is still empty afterwards, locators are recorded
		// and the check fails.
		if (this.items.isEmpty() || isAllCustomItems()) {
			// 检查定位单元格本身是否存在差异
			if (this.checkCellRadius()) return true;

			// 检查小计行
			if (this.checkSubtotalRows()) return true;

			// 查找减项翻符号/或连续多行标记为负
			if (this.flipNegativeItems()) return true;

			// 查找后备金额
			if (this.checkNoControlRows()) {
				return true;
			}

			if (this.checkTotalRow()) return true;

			// 检查减项误差
			if (this.checkMinusRule()) return true;

			// 按整段(如资产负债)追加行的合计截位逻辑
			if (this.checkDetailRows()) return true;
			if (this.items.isEmpty()) {
				this.applyLocators();
				return false;
			}
		}

		// With more than three items and a list format in the owner table, a first attempt uses
		// only the items in rows with that format. items is put back in the finally block even
		// when the attempt succeeds.
		if (this.items.size() > 3) {
			String listFormat = this.findListFormat();
			if (!StringUtils.isEmpty(listFormat)) {
				WdLogicTable table = this.findOwnerTable().getLogicTable();

				// 验证是否存在列表格式相符的项目行
				List<ValueItem> list = new ArrayList<ValueItem>();
				for (ValueItem item : this.items) {
					WdCell cell = item.getOwnerCell();
					if (cell == null) {
						continue;
					}

					if (StringUtils.equals(table.getListFormat(cell.getRowIndex()), listFormat)) {
						list.add(item);
					}
				}
				if (!list.isEmpty()) {
					List<ValueItem> orgItems = this.items;
					this.items = list;
					try {
						if (tryCombinations(this.items.size())) {
							return true;
						}
					} finally {
						this.items = orgItems;
					}
				}
			}
		}

		// 查找行级项目，优先考虑行级项目
		int index = 0;
		// index is the position of the first row-level item. When it is above zero, the items
		// before it are tried alone before all items are tried. Example: items A, B, then
		// row-level C give index 2, so A and B are tried first.
		for (int i1 = 0; i1 < this.items.size(); i1++) {
			ValueItem item = this.items.get(i1);
			if (item.isRowLevel) {
				index = i1;
				break;
			}
		}

		if (index > 0) { // 如果存在行级项目，先用其之前的项目组合
			if (tryCombinations(index)) return true;
		}

		if (tryCombinations(this.items.size())) return true;

		// After combinations fail, the subtotal, sign-flip and untagged-row heuristics get their
		// turn here, which matters when the earlier block was skipped because items existed.
		ensureRule();

		// 检查小计行
		if (this.checkSubtotalRows()) return true;

		// 查找减项翻符号/或连续多行标记为负
		if (this.flipNegativeItems()) return true;

		// 查找后备金额
		if (this.checkNoControlRows()) {
			return true;
		}

		// 应用定位符号后,等待统一处理
		this.applyLocators();
		return false;
	}

	/**
	 * Records the axis location of the target control on the error and on its children. A child
	 * bound to the same fact gets that location; other children get their own control's location
	 * from factControls. Nothing happens without an XbrlInstanceBuilder or a target control, or
	 * when the builder does not collect documents to remove.
	 */
	private void applyLocators() {
		if (!(this.builder instanceof XbrlInstanceBuilder))
			return;

		XbrlInstanceBuilder builder = (XbrlInstanceBuilder) this.builder;
		if (this.targetCell == null)
			return;

		IWordControl ctl = this.targetCell.getTargetControl();
		if (ctl == null)
			return;

		String location = builder.collectDocumentsToRemove() ? builder.getAxisLocation(ctl) : null;
		if (StringUtils.isEmpty(location))
			return;

		// 记录定位
		this.error.setLocator(location);

		Fact fact1 = ctl.getTargetFact();
		if (this.error.getChildren() == null || fact1 == null) return;
		for (XbrlError child : this.error.getChildren()) {
			if (!(child instanceof XbrlErrorFact)) continue;
			XbrlErrorFact fact = (XbrlErrorFact) child;
			if (fact.getTargetFact() == fact1) {
				fact.setLocator(location);
				continue;
			}
			if (this.factControls != null && fact.getTargetFact() != null) {
				ctl = this.factControls.get(fact.getTargetFact());
				if (ctl != null) {
					String location2 = builder.getAxisLocation(ctl);
					if (!StringUtils.isEmpty(location2)) {
						fact.setLocator(location2);
					}
				}
			}
		}
	}
	
	/// 根据行累计误差生事实
	///
	private boolean checkVarianceByRow() {
		// Checks the rule along the target row's weights instead of its column. Returning true
		// stops check. That happens on success, and also when there is no rule, variance concept,
		// instance builder, concept or evaluable expression. False comes only from missing row
		// weights or failed matching.
		ComplexRule rule = this.findComplexRule();
		if (rule == null) return true;

		String varianceItem = rule.getVarianceConcept();
		if (StringUtils.isEmpty(varianceItem)) return true;
		if (!(this.builder instanceof XbrlInstanceBuilder)) return true;
		// The row weights map a logical row index to true for plus and false for minus.
		Map<Integer, Boolean> rowWeight = this.targetCell.getRow().getRowWeight();
		if (rowWeight == null) return false;
		//不论是否与零已经存在的事实比较，仅给出差异金额
		XbrlInstanceBuilder builder = (XbrlInstanceBuilder) this.builder;
		if (this.currentItem.getXbrlConcept() == null) return true;

		// Facts already in the calculation detail are skipped when reading the row, since the rule
		// evaluation counts them.
		Set<Fact> ignoreFacts = new HashSet<Fact>();
		Fact parent = null;
		CalcDetail detail = this.getCalcDetail();
		if (detail.getPrimaryItem() != null) {
			Fact fact = detail.getPrimaryItem().getFact();
			if (fact != null) {
				parent = fact;
				ignoreFacts.add(fact);
			}
		}
		if (detail.getChildFacts() != null) {
			for (CalcDetail.Contribution ct : detail.getChildFacts()) {
				Fact fact = ct.getFact();
				if (fact != null) {
					ignoreFacts.add(fact);
				}
			}
		}

		CompiledExpression ae = rule.getCompiledExpression();
		if (ae == null) return true;

		ExecutionContext ctx = new ExecutionContext();
		Collection<String> mapItems = ae.getMapItems();
		for (String item : mapItems) {
			List<Fact> list = this.error.getFactsByTag(item);
			if (list.isEmpty()) {
				ctx.setVariable(item, BigDecimal.ZERO);
			} else {
				MapItemType currentItem2 = mapping.getItem(item);
				// Items with the SignSwitch key action enter the evaluation negated.
				boolean toNagative = currentItem2 != null && currentItem2.containsKeyAction(KeyActionType.SignSwitch);
				BigDecimal d = BigDecimal.ZERO;
				for (Fact fact : list) {
					Decimal d2 = !fact.isNil() ? Decimal.parse(fact.getInnerText()) : null;
					if (d2 != null) {
						d = d.add(toNagative ? d2.negate() : d2);
					}
				}
				ctx.setVariable(item, d);
			}
		}

		// 公式计算结果与报文不符合
		RpnOperand op;
		BigDecimal result = BigDecimal.ZERO;
		try {
			op = ae.execute(ctx);
			result = (op != null) ? op.getDecimalValue() : BigDecimal.ZERO;
		}catch (Exception e) {
			log.error("run rule:" + rule.getExpression(), e);
			return true;
		}

		BigDecimal v = parent == null ? BigDecimal.ZERO : Decimal.parse(parent.getInnerText());
		if (v == null) v = BigDecimal.ZERO;
		
		BigDecimal diff = v.subtract(result);
		// indexOfRow is the target cell's column within its logical row, and it is reused for
		// every weighted row.
		int indexOfRow = this.table.getLogicTable().getRow(this.targetCell.getRowIndex()).getColumnIndex(this.targetCell);

		//验证行方向合计,修正符号与方向,
		List<ValueItem> itemList = new ArrayList<ValueItem>(rowWeight.size());
		int index = 0;
		// ss mirrors signs: slot 0 is 1, and slot k holds the weight of the k-th collected item.
		// diff2 is their signed sum. Rows without a bound fact, with a fact already in the detail,
		// or with no number are skipped, so ss can end with unused zero slots.
		int[] ss = new int[rowWeight.size() + 1];
		ss[0] = 1;
		WdLogicCell cell;
		Fact fact;
		IWordControl control;
		BigDecimal diff2 = BigDecimal.ZERO;
		for (Map.Entry<Integer, Boolean> pair : rowWeight.entrySet()) {
			cell = this.table.getLogicCell(pair.getKey(), indexOfRow);
			control = cell.getTargetControl();
			fact = control != null ? control.getTargetFact() : null;
			if (fact == null || ignoreFacts.contains(fact)) continue;
			if (StringUtils.isEmpty(fact.getInnerText())) continue;

			MapItemType mi = cell.getMapItem(mapping);
			Decimal val = Decimal.parse(fact.getInnerText());
			if (val == null) continue;

			itemList.add(new ValueItem(val, mi, true, cell.getPrimaryCell()));
			ss[++index] = pair.getValue() ? 1 : -1;
			diff2 = pair.getValue() ? diff2.add(val) : diff2.subtract(val);
		}
		int orgSingCount = itemList.size();


		// When |diff| and |diff2| agree within tolerance, these row items and signs replace the
		// column ones, and the variance is written as in buildVariance. Example: diff -8 and diff2
		// 8 agree, and b is true because the signs differ.
		if (this.isWithinTolerance(diff.abs().subtract(diff2.abs()).abs())) {
			this.signs = ss;
			this.items = itemList;

			// 检查符号一致性
			boolean b = diff.signum()==0 ? false : diff.signum() != diff2.signum();

			StringBuilder sb = new StringBuilder();

			BigDecimal adjust = BigDecimal.ZERO;
			for (int i1 = 1; i1 <= orgSingCount; i1++) {
				if (this.signs[i1] == 1) {
					ValueItem item = this.items.get(i1 - 1);
					if (item.matchesError(this.error)) {
						adjust = adjust.add(b ? item.value.negate() : item.value);
						if (SystemUtils.IS_OS_WINDOWS) log.info("引用科目：" + item);
					} else {
						item.appendTo(sb, b);
					}
				}
				else if (this.signs[i1] == -1) {
					ValueItem item = this.items.get(i1 - 1);
					if (item.matchesError(this.error)) {
						adjust = adjust.add(!b ? item.value.negate() : item.value);
						if (SystemUtils.IS_OS_WINDOWS) log.info("引用科目：" + item);
					} else {
						item.appendTo(sb, !b);
					}
				}
			}

			//sb : 加 + 其中行(带符号)
			if (sb.length()==0) {
				this.checkResult = CheckResultEnum.OK;
				return true;
			}

			String txt = sb.toString();
			//差异金额：
			BigDecimal vary = diff;
			if (adjust.compareTo(BigDecimal.ZERO)!=0) vary = vary.subtract(adjust);
			builder.buildVarianceFact(rule, this.getCalcDetail(), vary);
			builder.buildVarianceDescrption(rule, this.getCalcDetail(), txt);
			return true;
		}

		// 尝试仅用指定行的科目混算
		int[] ss2 = this.signs;
		// Otherwise the row items are tried as combinations. The previous items and signs are
		// restored only when that fails.
		List<ValueItem> items2 = this.items;
		this.signs = ss;
		this.items = itemList;
		if (tryCombinations(orgSingCount)) return true;
		this.signs = ss2;
		this.items = items2;

		return false;
	}
	
	/// 检查是否是按明细项目追加的区域
	///
	private boolean checkDetailRows()
	{
		// Handles appended detail rows at the foot of a table. The rule's detail row info must be
		// -1, the target row must be within the last five rows, and every recorded cell must sit
		// in one column. Rows after the target are sorted; the last is taken as the total and the
		// rest are summed, all scaled.
		if (this.table == null) return false;
		if (this.targetCell == null || this.range == null || getRadius() == null) return false;

		if (findComplexRule().getDetailRowInfo(this.currentItem) != -1) return false;

		int row = this.targetCell.getRowIndex();
		// Example: with 20 rows, target row 14 is rejected because 19 < 20, while target row 15
		// passes.
		if (row + 5 < table.getRows().size()) return false;

		// 检查是否是同一列
		int col = -1;
		for (Pair<Integer, Integer> pair : this.range.pairs)
		{
			if (col == -1)
			{
				col = pair.getValue();
			}
			else if (col != pair.getValue())
			{
				return false;
			}
		}

		// 排列每行的合计逻辑；
		List<SortedRow> rows = null;
		WdLogicCell cell;
		SortedRow sr;
		for (Pair<Integer, Integer> pair : this.range.pairs)
		{
			if (pair.getKey() <= row) continue;
			sr = new SortedRow();
			sr.row = pair.getKey();
			if (rows == null) rows = new ArrayList<SortedRow>();
			rows.add(sr);

			cell = this.table.getLogicTable().getCell(pair.getKey(), col);
			if (cell == null) continue;
			sr.text = cell.getCellText();
		}

		if (rows == null || rows.isEmpty()) return false;
		Collections.sort(rows);

		// 最后的合计对比
		BigDecimal last = applyScale(rows.get(rows.size() - 1).parseValue());
		BigDecimal sum = BigDecimal.ZERO;
		for (int i1 = 0; i1 < rows.size() - 1; i1++)
		{
			sum = sum.add(applyScale(rows.get(i1).parseValue()));
		}

		// 检测 +
		BigDecimal diff = sum.add(last).abs();
		// Accepts when |sum + last| or |last - sum| is within tolerance of the radius. Example:
		// rows 10 and 20 with last 35 and radius 5 fail the first test (65) and pass the second
		// (5).
		BigDecimal diff2 = diff.subtract(this.getRadius()).abs();
		if (this.isWithinTolerance(diff2)) return true;

		// 检测 -
		diff = last != null ? last.subtract(sum) : BigDecimal.ZERO;
		diff2 = diff.abs().subtract(this.getRadius()).abs();
		if (this.isWithinTolerance(diff2)) return true;

		return false;
	}

	/// Try all combinations of current items
	private boolean tryCombinations(int itemCount) {
		// Without subtract items, plus-or-skip patterns are tried first. The plus, minus or skip
		// patterns follow in every case.
		if (getSubtractItems().isEmpty()) {
			// 优先检测正数
			if (trySigns(itemCount, false)) return true;
		}
	
		// 测试正负组合 + - 
		if (trySigns(itemCount, true)) {
			return true;
		}
	
		return false;
	}
	
	/// Run along combinations
	private boolean trySigns(int itemCount, boolean ignoreStarter) {
		// Counts through sign patterns for the first itemCount items like an odometer. signs[0]
		// changes only on the final carry, which ends the loop. Each pattern's signed sum is
		// compared by size with the radius. Example: items 40 and 15 with radius 25 match at the
		// pattern +40 -15.
		signs = new int[itemCount + 1];
		for (int i1 = 0; i1 < signs.length; i1++) signs[i1] = 1;

		// Returns before trying any pattern when items is empty or no rule is loaded; signs is
		// still reset.
		if (this.items.size() == 0 || findComplexRule() == null)
		{
			return false;
		}

		for (long count = 0L; signs[0] == 1; )
		{
			BigDecimal sum = Decimal.ZERO;

			boolean forced = false;
			for (int i1 = 1; i1 <= itemCount; i1++)
			{
				if (signs[i1] == 1) // +
				{
					sum = sum.add(this.items.get(i1 - 1).value);
					forced = forced | this.items.get(i1 - 1).forced;
				}
				else if (signs[i1] == -1) // -
				{
					sum = sum.subtract(this.items.get(i1 - 1).value);
					forced = forced | this.items.get(i1 - 1).forced;
				}
			}

			// On a match, the cells of non-skipped items are tagged, forced rows are queued and
			// the variance is written. The chosen signs stay in the field for those calls.
			BigDecimal diff = sum.abs().subtract(this.getRadius()).abs();
			if (this.isWithinTolerance(diff))
			{
				this.noOp();
				this.tagRelatedCells();
				if (forced) {
					this.markReferencedRows(itemCount);
				}
				this.buildVariance(itemCount, sum);
				return true;
			}
			else if (ignoreStarter)
			{
				incrementSigns();
			}
			else
			{
				decrementSigns();
			}

			// At most 245 patterns are tried. That covers all 3^5 = 243 plus/minus/skip patterns
			// of five items, or all 2^7 = 128 plus/skip patterns of seven items.
			if (count++ > 243) break;
		}

		return false;
	}

	/// 检查减项误差
	///
	private boolean checkMinusRule() {
		// Tests whether reported values of the rule's subtracted terms carry the wrong sign. The
		// first child's control picks the item by source tag. Its rule comes from the assertion
		// id, or else is the first expression containing a minus. Twice the rounded values of the
		// children tagged as minus variables must equal the radius, and on success targetFacts
		// holds those facts.
		if (error.getChildren().size() == 0) return false;
		XbrlMessage error = this.error.getInnerMessage();
		if (error == null) return false;
		CalcDetail detail = this.getCalcDetail();
		Fact mainFact = error.getTargetFact();
		if (mainFact == null) return false;

		WdTable table = findOwnerTable();
		if (table == null) return false;

		XbrlError child = this.error.getChildren().get(0);
		XbrlErrorFact fact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
		if (fact == null) return false;
		WdCell cell = null;
		IWordControl ctl = null;

		List<IWordControl> controls = this.document.getContentControlsFromName(fact.getTag(), table);
		if ((controls == null || controls.size() == 0) && fact.getOtherTags() != null) {
			for (String otherTag : StringUtils.split(fact.getOtherTags(), '|')) {
				controls = document.getContentControlsFromName(otherTag, table);
				if (controls != null && controls.size() > 0) break;
			}
		}

		if (fact.getTargetFact() != null && controls.size() > 0) {
			for (IWordControl w : controls) {
				if (w.getTargetFact() == fact.getTargetFact()) {
					ctl = w;
					break;
				}
			}
		}

		// 文档中相同的标记对应多个项目，用监测点查找控件
		if (ctl == null && controls.size() > 1 && !StringUtils.isEmpty(fact.getTitleControl())) {
			String titleCtlName = fact.getTitleControl();
			int p = titleCtlName.indexOf("!");
			String tag1 = p != -1 ? titleCtlName.substring(0, p) : "";
			String tag2 = p != -1 ? titleCtlName.substring(p + 1) : "";
			if (mapping.getMapping(tag1) != null) {
				for (IWordControl w : controls) {
					WdContentControl cc = XdmHelper.getParentContentControl(w.getDom());
					if (cc == null || !StringUtils.equals(tag2, cc.getId())) continue;
					ctl = w;
					cell = ctl.getTargetCell();
					break;
				}
			}
		}

		if (ctl != null) cell = ctl.getTargetCell();
		if (cell == null || ctl == null) return false;
		MapItemType item = this.mapping.getItem(ctl.getSourceTag());
		if (item == null) return false;

		ComplexRule rule = null;
		String assignId = detail != null ? detail.getAssertionId() : null;
		if (!StringUtils.isEmpty(assignId)) {
			for (ComplexRule rule2 : item.getComplexRules()) {
				if (StringUtils.equals(rule2.getId(), assignId)) {
					rule = rule2;
					break;
				}
			}
		}
		if (rule == null) {
			for (ComplexRule rule2 : item.getComplexRules()) {
				if (rule2.getExpression() == null) continue;
				if (rule2.getExpression().contains("-")) {
					rule = rule2;
					break;
				}
			}
		}
		if (rule == null) return false;
		CompiledExpression ae = rule.getCompiledExpression();
		// An uncompiled expression is compiled here and stored back on the rule. A parse failure
		// ends the check.
		try {
			if (ae == null) {
				ae = Parser.Compile(rule.getExpression());
				rule.setCompiledExpression(ae);
			}
		} catch (Throwable ex) {
			return false;
		}
		if (ae == null) return false;
		Set<String> vars = ae.getMinusVariables();
		if (vars.isEmpty()) return false;

		BigDecimal diff = BigDecimal.ZERO, val;
		List<Fact> facts = new ArrayList<Fact>();
		for (XbrlError child2 : this.error.getChildren()) {
			if (!(child2 instanceof XbrlErrorFact)) continue;
			XbrlErrorFact fact2 = (XbrlErrorFact) child2;
			Fact f2 = fact2.getTargetFact();
			if (f2 == null || !hasTagIn(fact2, vars)) continue;
			facts.add(f2);
			val = Decimal.parse(f2.getDecimalRoundedValue());
			if (val != null) {
				// Example: one minus fact of 15 gives diff 30, which matches a radius of 30.
				diff = diff.add(val.multiply(TWO));
			}
		}
		// If the full set misses, only the facts nested under another fact are tried again with
		// the same doubled sum.
		if ((facts.isEmpty() || diff.abs().compareTo(this.getRadius()) != 0)) {
			if (!facts.isEmpty()) {
				BigDecimal diff2 = BigDecimal.ZERO;
				List<Fact> list2 = new ArrayList<Fact>();
				for (Fact f2 : facts) {
					// 仅取父项为事实的子项
					if (f2.getParent() instanceof Fact) {
						list2.add(f2);
						val = Decimal.parse(f2.getDecimalRoundedValue());
						if (val != null) diff2 = diff2.add(val.multiply(TWO));
					}
				}
				if (!list2.isEmpty() && diff2.abs().compareTo(this.getRadius()) == 0) {
					this.targetFacts = list2;
					return true;
				}
			}
			return false;
		}

		this.targetFacts = facts;
		return true;
	}

	/**
	 * True when the tag, or any of its |-separated other tags, is in vars.
	 */
	private boolean hasTagIn(XbrlErrorFact fact, Set<String> vars) {
		String tag = fact.getTag();
		if (!StringUtils.isEmpty(tag) && vars.contains(tag)) {
			return true;
		}
		String otherTags = fact.getOtherTags();
		if (!StringUtils.isEmpty(otherTags)) {
			for (String tag2 : StringUtils.split(otherTags, '|')) {
				if (vars.contains(tag2)) return true;
			}
		}
		return false;
	}

	/// 检查合计行
	///
	private boolean checkTotalRow() {
		// Recognises a three-row block ending at the located cell. The total row's label contains
		// 合计, 总计 or 一年以上. The previous row starts with 其中 or 减 and mentions 一年以内 or 一年内. The row
		// two up starts with 小计 or 总计. The cell's row index must be 3 or more.
		if (error.getChildren().size() == 0) {
			return false;
		}
		XbrlMessage error = this.error.getInnerMessage();
		if (error == null || error.getTargetFact() == null) {
			return false;
		}

		WdTable table = findOwnerTable();
		if (table == null) {
			return false;
		}

		BigDecimal val = this.error.getRadius();
		XbrlError child = this.error.getChildren().get(0);
		XbrlErrorFact fact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
		if (fact == null) return false;
		WdCell cell = null;
		IWordControl ctl = null;

		List<IWordControl> controls = this.document.getContentControlsFromName(fact.getTag(), table);
		if ((controls == null || controls.size() == 0) && fact.getOtherTags() != null) {
			for (String otherTag : StringUtils.split(fact.getOtherTags(), '|')) {
				controls = document.getContentControlsFromName(otherTag, table);
				if (controls != null && controls.size() > 0) break;
			}
		}

		if (fact.getTargetFact() != null && controls.size() > 0) {
			for (IWordControl w : controls) {
				if (w.getTargetFact() == fact.getTargetFact()) {
					ctl = w;
					break;
				}
			}
		}

		// 文档中相同的标记对应多个项目，
		if (ctl == null && controls.size() > 1 && !StringUtils.isEmpty(fact.getTitleControl())) {
			// 用监测点查找控件
			String titleCtlName = fact.getTitleControl();
			int p = titleCtlName.indexOf("!");
			String tag1 = p != -1 ? titleCtlName.substring(0, p) : "";
			String tag2 = p != -1 ? titleCtlName.substring(p + 1) : "";
			if (mapping.getMapping(tag1) != null) {
				for (IWordControl w : controls) {
					WdContentControl cc = XdmHelper.getParentContentControl(w.getDom());
					if (cc == null || !StringUtils.equals(tag2, cc.getId())) continue;
					ctl = w;
					cell = ctl.getTargetCell();
					break;
				}
			}
		}

		if (ctl != null) cell = ctl.getTargetCell();
		if (cell == null) return false;

		// 查找小计行特征
		WdLogicTable logicTable = table.getLogicTable();
		int row = cell.getRowIndex();
		WdLogicRow totalRow = logicTable.getLogicRows().get(row);
		if (row - 2 < 1) return false;

		//  关键信息，合计行
		WdLogicCell tableCell = totalRow.getCell(0);
		String txt = tableCell != null ? CLRString.trimAll(tableCell.getCellText()) : "";
		if (!StringUtils.contains(txt, "合计") && !StringUtils.contains(txt, "总计") && !StringUtils.contains(txt, "一年以上")) return false;

		// 检查上一行
		WdLogicRow prevRow = logicTable.getLogicRows().get(row - 1);
		tableCell = prevRow.getCell(0);
		txt = tableCell != null ? CLRString.trimAll(tableCell.getPrimaryCell().getInnerText()) : "";
		if (!(StringUtils.startsWith(txt, "其中") || StringUtils.startsWith(txt, "减")) || !(StringUtils.contains(txt, "一年以内") || StringUtils.contains(txt, "一年内"))) {
			return false;
		}

		// 检查上两行
		WdLogicRow tableRow = logicTable.getLogicRows().get(row - 2);
		tableCell = tableRow.getCell(0);
		txt = tableCell != null ? CLRString.trimAll(tableCell.getCellText()) : "";
		if (!(StringUtils.startsWith(txt, "小计") || StringUtils.startsWith(txt, "总计"))) {
			return false;
		}

		BigDecimal sum = BigDecimal.ZERO;
		// In the cell's column, the expected gap is -(value two rows up) - 2 × (previous row's
		// value), compared by size with the radius. Example: values 100 and 30 give -160, which
		// matches a radius of 160. Only the first column containing the cell is used.
		for (int i2 = 0; i2 < totalRow.getCells().size(); i2++) {
			tableCell = totalRow.get(i2);
			if (tableCell == null || !tableCell.Contains(cell)) continue;

			// 找上两行同一列的数据
			tableCell = tableRow.getCell(i2);

			WdLogicCell tableCell2 = prevRow.getCell(i2);

			BigDecimal hv2 = cellValueOr(tableCell, BigDecimal.ZERO);
			BigDecimal hv1 = cellValueOr(tableCell2, BigDecimal.ZERO);
			
			sum = hv2.negate().subtract(hv1.multiply(TWO));
			if (val.compareTo(sum.abs())==0) return true;
			break;
		}

		return false;
	}
	
	/**
	 * Prefers the bound fact's rounded value, then the cell's trimmed number scaled by applyScale,
	 * then the fallback.
	 */
	private BigDecimal cellValueOr(WdLogicCell cell, BigDecimal val) {
		if (cell == null) return val;

		IWordControl ctl = cell.getTargetControl();
		if (ctl != null && ctl.getTargetFact() != null) {
			Decimal d = Decimal.parse(ctl.getTargetFact().getDecimalRoundedValue());
			return d != null ? d : val;
		}

		String s = StringHelper.trimNumber(cell.getCellText());
		if (!StringUtils.isEmpty(s)) {
			Decimal d = Decimal.parse(s);
			if (d != null) {
				BigDecimal d2 = applyScale(d);
				return d2 == null ? val : d2;
			}
		}

		return val;
	}

	/// 把相关行加入待处理行
	///
	private void markReferencedRows(int count)
	{
		// Only items 1 to count are examined, and only forced items with a non-zero sign queue
		// their row.
		for (int i1 = 1; i1 <= count && i1 <= this.items.size(); i1++) {
			// signs may be shorter than items, so both bound the index; the rows go to the
			// builder's pending rows.
			if (i1 >= this.signs.length) break;
			if (this.signs[i1] == 0) continue;
			if (this.items.get(i1 - 1).forced) {
				WdCell cell = this.items.get(i1 - 1).getOwnerCell();
				if (cell != null) this.builder.addPendingRow(cell.getRow());
			}
		}
	}

	/// 检查没有绑定项目的单元格
	///
	private boolean checkNoControlRows()
	{
		try {
			// Applies only to tables with at least one row tagged with no control. Children bound
			// to controls in such rows are collected. When the size of the sum of their values
			// equals the radius, each fact gets the gbcDel attribute set to 1 and its row is
			// queued on the builder. Any exception yields false.
			if (this.table == null) return false;

			boolean matched = false;
			int count = this.table.getRows().size();
			for (int i1 = 0; i1 < count; i1++) {
				if (this.table.getRow(i1).isTagNoControl()) {
					matched = true;
					break;
				}
			}
			if (!matched) return false;

			List<WdRow> cells = null;
			List<Fact> facts = null;
			IWordControl ctl;
			for (XbrlError child : error.getChildren()) {
				XbrlErrorFact fact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
				if (fact == null) {
					continue;
				}

				List<IWordControl> controls = this.document.getContentControlsFromName(fact.getTag(), this.table);
				if (controls == null || controls.size() == 0) {
					if (fact.getOtherTags() != null) {
						for (String otherTag : StringUtils.split(fact.getOtherTags(), '|')) {
							controls = document.getContentControlsFromName(otherTag, this.table);
							if (controls != null && controls.size() > 0) {
								break;
							}
						}
					}
				}

				ctl = null;
				if (fact.getTargetFact() != null && controls.size() > 0) {
					for (IWordControl w : controls) {
						if (w.getTargetFact() == fact.getTargetFact()) {
							ctl = w;
							break;
						}
					}
				}

				// Only a child bound by its target fact to a control is considered, and only when
				// that control's row is tagged with no control.
				WdCell cell = ctl != null ? ctl.getTargetCell() : null;
				WdRow tableRow = cell != null ? cell.getRow() : null;

				if (tableRow == null || !tableRow.isTagNoControl() || ctl.getTargetFact() == null) {
					continue;
				}
				
				if (facts == null) facts = new ArrayList<Fact>();
				facts.add(ctl.getTargetFact());
				if (cells == null) cells = new ArrayList<WdRow> ();
				cells.add(tableRow);
			}


			// 计算合计金额
			if (facts != null && !facts.isEmpty()) {
				BigDecimal sum = BigDecimal.ZERO;
				for (Fact fact : facts) {
					Decimal d = Decimal.parse(fact.getInnerText());
					if (d != null) sum = sum.add(d);
				}

				if (this.getRadius().compareTo(sum.abs()) == 0) {
					for (Fact fact : facts) {
						fact.setAttribute(WordDocument.gbcDel, "1");
					}

					for (WdRow cell2 : cells) {
						this.builder.addPendingRow(cell2);
					}
					return true;
				}
			}
		} catch (Throwable ex) {}
		return false;
	}

	/// 判断是否减项作为负值填列引起误差
	/// 
	private boolean flipNegativeItems()
	{
		// Looks for children whose values were filled with the wrong sign and flips them in place;
		// only GB report types qualify. Children of the current item are skipped. The rest split
		// into mapping matches (negated label or subtract item, without SignSwitch) and label
		// matches (label text marked as negated). Each match adds twice its absolute value to its
		// own sum.
		try {
			List<String> subtractItems = this.getSubtractItems();

			BigDecimal error = this.getRadius();
			XmtTemplate tpl = this.mapping.getTemplate();
			String reportType = tpl != null ? tpl.getReportType() : "";
			if (reportType!=null && !reportType.startsWith("GB")) return false;
			if (error==null) return false;

			List<Fact> negFacts = new ArrayList<Fact> (), negLabels = new ArrayList<Fact>(); //重算的事实
			BigDecimal sum1 = BigDecimal.ZERO;//事实值合计
			BigDecimal sum2 = BigDecimal.ZERO;//事实值合计
			boolean matchMap, matchLabel, next;
			for (XbrlError child : this.error.getChildren()) {
				if (!(child instanceof XbrlErrorFact)) continue;
				XbrlErrorFact fact = (XbrlErrorFact) child;
				matchMap=matchLabel = false;
				MapItemType mi = this.mapping.getItem(fact.getTag());
				if (mi == this.currentItem) continue;

				if (mi != null && (mi.isNegatedLabel() || subtractItems.contains(mi.getName())) && !mi.containsKeyAction(KeyActionType.SignSwitch)) {
					matchMap = true;
				} else {
					next = false;
					// A child whose other tag maps to the current item is skipped. Otherwise mi
					// ends as the item of the child's last other tag, and the label test below
					// uses that item.
					String otherTags = fact.getOtherTags();
					if (!StringUtils.isEmpty(otherTags)) {
						for (String tag2 : StringUtils.split(otherTags, '|')) {
							mi = this.mapping.getItem(tag2);
							if (mi == this.currentItem) {
								next = true;
								break;
							}
							else if (mi != null && (mi.isNegatedLabel() || subtractItems.contains(mi.getName())) && !mi.containsKeyAction(KeyActionType.SignSwitch)) {
								matchMap = true;
							}
						}
					}
					if (next) continue;
					
				}
				
				if (!matchMap) {
					if (mi == null || mi.containsKeyAction(KeyActionType.SignSwitch) || !StringHelper.containsNegatedLabel(mi.getLabel())) {
						continue;
					}
					matchLabel = true;
				}

				BigDecimal val = Decimal.parse(fact.getValue());
				if (val != null) {
					if (matchMap) {
						sum1 = sum1.add(val.abs().multiply(TWO));
					} else if (matchLabel) {
						sum2 = sum2.add(val.abs().multiply(TWO));
					}
					if (fact.getTargetFact() != null) {
						if (matchMap) {
							negFacts.add(fact.getTargetFact());
						} else if (matchLabel) {
							negLabels.add(fact.getTargetFact());
						}
					}
				}
			}

			// The radius chooses which facts flip: the mapping matches, the label matches, or
			// both. Example: one mapping match of -40 gives sum1 80, and a radius of 80 flips its
			// text to 40.
			if (error.compareTo(sum1.abs())==0) {
				//negFacts保持不变
			} else if (error.compareTo(sum2.abs())==0) {
				negFacts.clear();
				negFacts.addAll(negLabels);
			} else if (error.compareTo(sum1.add(sum2).abs())==0) {
				negFacts.addAll(negLabels);
			} else {
				return false;
			}

			// 修补值，翻转负号
			for (Fact fact : negFacts) {
				// The flip edits the fact's text by adding or removing a leading minus.
				String s = fact.getInnerText();
				if (s.startsWith("-"))
					fact.setInnerText(s.substring(1));
				else
					fact.setInnerText("-" + s);

				//检查相关的重复项目
				Map<Fact, DuplicateItem> orgDuplicates = this.builder.getDuplicateItems();
				// A duplicate entry whose copies share one absolute value is removed from the
				// builder's duplicates together with its sub-item facts.
				if (orgDuplicates != null) {
					DuplicateItem dup = orgDuplicates.get(fact);
					if (dup != null) {
						if (dup.getDistictAbsValues() == 1) {
							orgDuplicates.remove(fact);
							for (DuplicateSubItem item : dup.getSubItems()) {
								Fact fact2 = item.getFact();
								if (fact2 != null) {
									orgDuplicates.remove(fact2);
								}
							}
						}
					}
				}
			}

			return true;
		} catch (Throwable ex) {
			log.error("判断是否减项作为负值填列引起误差：", ex);
		}
		return false;
	}
	
	/// 检查是否存在符合条件的包含小计的行
	///
	private boolean checkSubtotalRows()
	{
		// Needs every recorded cell in one column. Rows labelled 其中, or indented at least 80
		// beyond the least indented recorded row, add their scaled values. Rows labelled 合计, rows
		// already covered and the fixed row are skipped.
		if (this.table == null || this.range == null || getRadius() == null) return false;

		// 检查是否是同一列
		int col = -1;
		for (Pair<Integer, Integer> pair : this.range.pairs) {
			if (col == -1)
			{
				col = pair.getValue();
			}
			else if (col != pair.getValue())
			{
				return false;
			}
		}

		List<SortedRow> rows = new ArrayList<SortedRow>();
		int minIndent = Integer.MIN_VALUE;
		WdCell cell;
		SortedRow sr;
		int indent;
		for (Pair<Integer, Integer> pair : this.range.pairs) {
			cell = this.table.getCell(pair.getKey(), 0);
			if (cell == null) continue;

			indent = cell.getTaggingIndentCharsWithAlignment();
			if (minIndent == Integer.MIN_VALUE) {
				minIndent = indent;
			} else {
				if (indent < minIndent) {
					minIndent = indent;
				}
			}

			sr = new SortedRow();
			sr.row = pair.getKey();
			sr.column = pair.getValue();
			sr.indent = indent;
			sr.text = CLRString.trim(cell.getInnerText());

			rows.add(sr);
		}

		BigDecimal error = this.getRadius();
		BigDecimal sum = BigDecimal.ZERO;
		HashSet<SortedRow> rowSet = new HashSet<SortedRow>();
		Collections.sort(rows);
		Decimal d;
		for (SortedRow row : rows) {
			if (row.text == null || "合计".equals(row.text)) {
				continue;
			}
			if (rowSet.contains(row)) {
				continue;
			}

			if (row.row == this.range.getFixedRow()) {
				continue;
			}
			if (row.text.startsWith("其中") || row.indent - minIndent >= 80) {
				WdLogicCell logicCell = this.table.getLogicTable().getCell(row.row, row.column);
				if (logicCell == null) {
					continue;
				}
				d = Decimal.parse(StringHelper.trimNumber(logicCell.getCellText()));
				if (d != null) {
					sum = sum.add(applyScale(d));
				}

				// 再检查上一行是否是其中的上一级合计
				if (row.row > 1 && row.text.startsWith("其中")) {
					// For a 其中 row, when the row above holds a number, rows from this one down are
					// summed until they equal it. Those rows are marked covered, and the parent's
					// value replaces this row's own. Example: parent 100 with child rows 60 and
					// 40: 60 is added, the run reaches 100 at the second row, and 40 more brings
					// the sum to 100.
					logicCell = this.table.getLogicTable().getCell(row.row - 1, row.column);
					BigDecimal parentValue = logicCell != null ? Decimal.parse(StringHelper.trimNumber(logicCell.getCellText())) : null;
					if (parentValue != null) {
						BigDecimal sum2 = BigDecimal.ZERO;
						for (int i2 = row.row; i2 < this.range.maxRow; i2++) {

							logicCell = this.table.getLogicTable().getCell(i2, row.column);
							Decimal childValue = logicCell != null ? Decimal.parse(StringHelper.trimNumber(logicCell.getCellText())) : null;
							if (childValue == null)
								continue;

							sum2 = sum2.add(applyScale(childValue));
							if (applyScale(parentValue).compareTo(sum2)==0) {
								for (int i3 = row.row; i3 <= i2; i3++) {
									for (SortedRow r2 : rows) {
										if (r2.row == i3) {
											rowSet.add(r2);
											break;
										}
									}
								}

								sum = sum.add(applyScale(parentValue).subtract(applyScale(d)));
							}
						}
					}
				}
			}
		}

		// 合计误差值
		if (sum != BigDecimal.ZERO && sum.abs().compareTo(error) == 0) return true;

		// 检查是否存在单列也合计行
		if (this.range.minColumn == this.range.maxColumn) {
			// Second test: in a single column, sum the scaled values of rows from minRow to maxRow
			// whose label cell is patch tagged.
			sum = BigDecimal.ZERO;

			col = this.range.minColumn;
			int startRow = this.range.minRow > -1 ? this.range.minRow : 0;
			int endRow = this.range.maxRow > -1 ? this.range.maxRow : this.table.getRows().size() - 1;

			WdLogicCell logicCell;
			for (int i3 = startRow; i3 <= endRow; i3++) {
				cell = this.table.getCell(i3, 0);
				if (cell == null || !cell.isPatchTagged()) continue;

				logicCell = this.table.getLogicTable().getCell(i3, col);
				d = logicCell != null ? Decimal.parse(StringHelper.trimNumber(logicCell.getCellText())) : null;
				if (d != null) {
					sum = sum.add(applyScale(d));
				}
			}

			if (sum != BigDecimal.ZERO && sum.abs().compareTo(error) == 0) return true;
		}

		// 检查一年以上合计
		if (this.range.minColumn == this.range.maxColumn && this.table.getRows().size() > 2) {
			// Third test: when the last label mentions 一年以上 and the label before it mentions 一年以内
			// or 一年内, twice the size of the second-last row's value must equal the radius.
			// Example: 45 there matches a radius of 90.
			int orgRow = this.table.getRows().size();
			sum = BigDecimal.ZERO;
			String txt = this.table.getCell(orgRow - 1, 0).getInnerText();
			String preTxt = this.table.getCell(orgRow - 2, 0).getInnerText();
			
			if (txt.contains("一年以上") && (preTxt.contains("一年以内") || preTxt.contains("一年内"))) {
				WdLogicCell logicCell = this.table.getLogicTable().getCell(orgRow - 2, this.range.maxColumn);
				d = logicCell != null ? Decimal.parse(StringHelper.trimNumber(logicCell.getCellText())) : null;
				if (d != null) {
					sum = sum.add(applyScale(d));
				}
			}

			if (sum != BigDecimal.ZERO && sum.multiply(new BigDecimal(-2)).abs().compareTo(error) == 0) return true;
		}
		return false;
	}
	
	/// 载入单元格的乘数
	///
	private void loadMultiplier(IWordControl ctl) {
		// Loads scale once, from the first control whose item has a multiplier reference; a zero
		// or missing value leaves it unset. This must run before applyScale, which otherwise fixes
		// scale at 1 and makes later calls here return at once.
		if (this.scale != null || ctl == null) return;
		if (this.builder == null) return;

		String tag = ctl.getSourceTag();
		MapItemType mi = this.mapping.getItem(tag);
		if (mi == null || StringUtils.isEmpty(mi.getMulRef())) {
			return;
		}

		CellValue cv = this.builder.getCellValue("", mi.getMulRef(), null, ctl.getDom());
		if (cv == null) return;
		BigDecimal mul = Decimal.parse(cv.getValue());
		if (mul != null &&  mul.compareTo(BigDecimal.ZERO)!=0 && mul != BigDecimal.ONE) {
			this.scale = mul;
		}
	}

	/**
	 * A null value stays null. An unset scale becomes 1, which then blocks loadMultiplier.
	 */
	private BigDecimal applyScale(BigDecimal d) {
		if (d == null) return null;
		if (this.scale == null) this.scale = BigDecimal.ONE;
		return BigDecimal.ONE.compareTo(this.scale)==0 ? d : d.multiply(this.scale);
	}

	/// 检查单元格定位项目是否存在应用金额
	///
	private boolean checkCellRadius()
	{
		// Handles an error of one or two children whose target facts all point to one fact, where
		// the first child's reported value equals the radius. If the scaled numbers above the
		// located cell in its column sum to that value, those cells are retagged. Example: radius
		// 50 with 20 and 30 above the cell.
		if (error.getChildren().size() == 0 || error.getChildren().size() > 2) return false;
		
		// 判断是否是同一个事实
		Fact fact = null;
		// Children without a target fact are ignored. A later child bound to a different fact than
		// the first clears matched.
		boolean matched = true;
		for (XbrlError child : error.getChildren()) {
			if (child instanceof XbrlErrorFact) {
				XbrlErrorFact errorFact = (XbrlErrorFact) child;
				if (fact == null && errorFact.getTargetFact() != null) {
					fact = errorFact.getTargetFact();
					continue;
				}
				else if (fact == null || errorFact.getTargetFact() == fact) {
					continue;
				}
				matched = false;
			}
		}
		if (fact == null || !matched) return false;

		WdTable table = findOwnerTable();
		if (table == null) {
			return false;
		}

		BigDecimal val = this.error.getRadius();
		XbrlError child = this.error.getChildren().get(0);
		XbrlErrorFact errorFact = (child instanceof XbrlErrorFact) ? (XbrlErrorFact) child : null;
		if (errorFact == null) return false;

		BigDecimal val2 = Decimal.parse(errorFact.getValue());// 原有值
		if (val2 == null || val2.compareTo(val)!=0) return false;

		List<IWordControl> controls = this.document.getContentControlsFromName(errorFact.getTag(), table);
		if ((controls == null || controls.size() == 0) && errorFact.getOtherTags() != null) {
			for (String otherTag : StringUtils.split(errorFact.getOtherTags(), '|')) {
				controls = document.getContentControlsFromName(otherTag, table);
				if (controls != null && controls.size() > 0) {
					break;
				}
			}
		}

		WdCell cell = null;
		IWordControl titleCtrl = null;
		if (errorFact.getTargetFact() != null && controls.size() > 0) {
			for (IWordControl w : controls) {
				if (w.getTargetFact() == errorFact.getTargetFact()) {
					titleCtrl = w;
					break;
				}
			}
		}

		// 文档中相同的标记对应多个项目，
		if (titleCtrl == null && controls.size() > 1 && !StringUtils.isEmpty(errorFact.getTitleControl())) {
			// 用监测点查找控件
			String titleCtlName = errorFact.getTitleControl();
			int p = titleCtlName.indexOf("!");
			String tag1 = p != -1 ? titleCtlName.substring(0, p) : "";
			String tag2 = p != -1 ? titleCtlName.substring(p + 1) : "";
			if (mapping.getMapping(tag1) != null) {
				for (IWordControl w : controls) {
					WdContentControl cc = XdmHelper.getParentContentControl(w.getDom());
					if (cc == null || !StringUtils.equals(tag2, cc.getId())) continue;
					titleCtrl = w;
					cell = titleCtrl.getTargetCell();
					break;
				}
			}
		}

		if (titleCtrl != null) cell = titleCtrl.getTargetCell();
		if (cell == null) return false;

		BigDecimal sum = BigDecimal.ZERO;

		// 检查同一列是否一致
		WdLogicTable logicTable = table.getLogicTable();
		int row = cell.getRowIndex();
		WdLogicRow tableRow = logicTable.getLogicRows().get(row);
		WdLogicCell tableCell;
		int col = -1;
		for (int i2 = 0; i2 < tableRow.getCells().size(); i2++) {
			tableCell = tableRow.get(i2);
			if (tableCell == null || !tableCell.Contains(cell)) continue;
			col = i2;

			// Every row above, back to row 0, is summed; empty cells are skipped.
			for (int i3 = row - 1; i3 > -1; i3--) {
				tableCell = logicTable.getCell(i3, col);
				String num = tableCell != null ? StringHelper.trimNumber(tableCell.getCellText()) : "";
				if (StringUtils.isEmpty(num)) continue;

				BigDecimal d = Decimal.parse(num);
				if (d != null) {
					d = applyScale(d);
					sum = sum.add(d);
				}
			}
		}
		
		// 合计误差值
		if (sum.compareTo(val)!=0 || col == -1) return false;

		// 重新标记相关单元格
		for (int i3 = row - 1; i3 > -1; i3--) {
			// Retagging covers every existing cell above in the column, empty ones included.
			tableCell = logicTable.getCell(i3, col);
			String num = tableCell != null ? StringHelper.trimNumber(tableCell.getCellText()) : "";
			if (StringUtils.isEmpty(num)) {
				if (tableCell != null) retagging.addCell(tableCell.getPrimaryCell());
				continue;
			}

			BigDecimal d = Decimal.parse(num);
			if (d != null && tableCell != null) {
				retagging.addCell(tableCell.getPrimaryCell());
			}
		}

		this.tagRelatedCells();
		return true;
	}

	/// 扫描缺失的派生
	///
	private void tagRelatedCells()
	{
		// Adds the cells of items with a non-zero sign to the retagging context. It does nothing
		// when any item's cell lies in a section that requires tagging. Errors are logged and
		// ignored.
		try {
			//当前表格已被扫面过的不再遍历
			for (ValueItem item : this.items) {
				WdCell cell = item.getOwnerCell();
				if (cell == null) {
					continue;
				}
				MapSection section = this.findSectionOf(cell);
				if (section != null && section.isTaggingRequired()) return;
			}

			WdCell cell;
			// As in trySigns, item i uses signs[i+1]; signs[0] is the sentinel.
			int index = 0;
			for (ValueItem item : this.items) {
				index++;
				if (index >= this.signs.length) break;
				if (this.signs[index] == 0) continue;
				cell = item.getOwnerCell();
				if (cell != null) {
					this.retagging.addCell(cell);
				}
			}
		} catch (Throwable ex) {
			log.error("parse ReTagging", ex);
		}
	}
	
	/**
	 * Walks up from the cell to the first enclosing content control mapped to a MapInfo that has a
	 * true section. Returns null when there is none.
	 */
	private MapSection findSectionOf(WdCell cell)
	{
		XdmElement p = cell.getParent();
		while (p != null) {
			if (p instanceof WdContentControl) {
				WdContentControl ctl = (WdContentControl) p;
				IMapInfo sec = this.mapping.getMapping(ctl.getSourceTag());
				if (sec instanceof MapInfo) {
					MapSection trueSection = ((MapInfo) sec).getTrueSection();
					if (trueSection != null) return trueSection;
				}
			}
			
			p = p.getParent();
		}

		return null;
	}

	/// Increment values of signs as much as possible
	///
	private void incrementSigns() {
		// One odometer step where each digit cycles 1, -1, 0, and a digit returning to 1 carries
		// to the left. Example: 1,1,1 becomes 1,1,-1, then 1,1,0, then 1,-1,1.
		int prev, sign;
		for (int i1 = signs.length - 1; i1 >= 0; i1--) {
			prev = signs[i1];
			sign = (prev == 1) ? -1 : (prev == -1 ? 0 : 1);
			signs[i1] = sign;

			if (sign != 1) break;
		}
	}

	/// Decrement values of signs as much as possible
	/// 
	private void decrementSigns() {
		// Binary odometer step over 1 and 0: a 1 becomes 0 and stops, while a 0 becomes 1 and
		// carries to the left. Example: 1,1,1 becomes 1,1,0, then 1,0,1.
		for (int i1 = signs.length - 1; i1 >= 0; i1--) {
			int sign = signs[i1] == 1 ? 0 : 1;
			signs[i1] = sign;

			if (sign != 1) break;
		}
	}

	/// Hook before tagging a matched combination (does nothing)
	///
	private void noOp() {
	}

	/// Makes sure the rule to check is loaded
	///
	private void ensureRule() {
		// Calling findComplexRule caches complexRule and ruleIndex when a rule is found.
		if (this.findComplexRule() == null) return;
	}

	/// 汇总在合并事实匹配
	///
	boolean checkByMergedFacts()
	{
		// Two tests. First, the sum of the substitute values is compared with the radius within
		// 1e-6, or, when a scale is loaded, within 0.01 times that scale. Second, the sum of the
		// children's facts flagged by a true merge attribute in the layout namespace is compared
		// within 1e-6. Zero values are skipped in both.
		if (!this.substituteItems.isEmpty())
		{
			BigDecimal sum = BigDecimal.ZERO;
			for (ValueItem item : this.substituteItems)
			{
				BigDecimal val = item.value;
				if (BigDecimal.ZERO.equals(val)) continue;

				sum = sum.add(val);
			}

			if (sum != BigDecimal.ZERO)
			{
				double ds = sum.abs().subtract(this.getRadius()).doubleValue();
				boolean b = Math.abs(ds) < 1e-6;

				// 没有与尾差匹配
				if (!b && this.scale != null)
				{
					BigDecimal v = POINT_ZERO_ONE; // 0.01
					v = this.applyScale(v);
					b = Math.abs(ds) <= v.doubleValue();
				}

				if (b) return b;
			}
		}

		BigDecimal sum = BigDecimal.ZERO;
		for (XbrlError child : error.getChildren())
		{
			if (child instanceof XbrlErrorFact)
			{
				Fact targetFact = ((XbrlErrorFact)child).getTargetFact();
				if (targetFact != null && XmlBoolean.valueOf(targetFact.getAttributeValue("merge", "http://www.i-moss.net/word/layout")))
				{
					Decimal d = Decimal.parse(targetFact.getInnerText());
					if (d != null && !BigDecimal.ZERO.equals(d)) sum = sum.add(d);
				}
			}
		}

		if (sum != BigDecimal.ZERO)
		{
			double ds = sum.abs().subtract(this.getRadius()).doubleValue();
			if (Math.abs(ds) < 1e-6) return true;
		}

		return false;
	}
	
	/// 是否百分比误差
	///
	public boolean isPercentageRadius()
	{
		// For GB report types, a percent item whose fact has positive decimals passes when the
		// radius equals one unit of the last decimal, compared as doubles. Example: decimals 4
		// need a radius of 0.0001. Any exception gives false.
		try
		{
			XmtTemplate tpl = this.mapping.getTemplate();
			String reportType = tpl != null ? tpl.getReportType() : "";
			if (reportType != null && !reportType.startsWith("GB")) return false;

			BigDecimal radius = this.getRadius();
			if (radius == null) return false;

			if (this.currentItem == null || this.currentItem.getXbrlConcept()==null || !this.currentItem.isPercentItem()) return false;
			if (this.error.getInnerMessage() == null) return false;
			Fact fact = this.error.getInnerMessage().getTargetFact();
			if (fact == null || StringUtils.isEmpty(fact.getDecimals())) return false;
			int decimals = Int32.parse(fact.getDecimals(), -1);
			if (decimals <= 0) return false;

			double n = Math.pow(10, -decimals);
			
			if (radius.doubleValue() != n) return false;
			return true;
		}
		catch (Throwable ex) { }

		return false;
	}

	CalcDetail getCalcDetail (){
		// Loaded once from the inner message's tag. It stays null, and is looked up again on each
		// call, while that tag is not a CalcDetail.
		if (this.calcDetail == null && this.error.getInnerMessage() != null) {
			Object p = this.error.getInnerMessage().getTag();
			if (p != null && (p instanceof CalcDetail)) {
				this.calcDetail = (CalcDetail)p;
			}
		}

		return this.calcDetail;
	}

	@Override
	public String toString()
	{
		return error.getDescription();
	}

	/// Summed item
	private class ValueItem {
		/// Value to tag
		final BigDecimal value;

		/// Represents value item
		final MapItemType item;

		/// Is this a row level tagging
		final boolean isRowLevel;
		
		/// 单元格
		///
		private final XdmElement cellNode;
		/// 自定义类型
		/// 
		private CustomType customType;

		///Forced the row to delete or assgin tag
		boolean forced;
		
		/// Initializes a new instance of the "ValueItem" class.
		ValueItem(BigDecimal val, MapItemType item, boolean isRowLevel, XdmElement cellNode) {
			// cellNode may be a cell or a node inside one; getOwnerCell resolves either form.
			this.value = val;
			this.item = item;
			this.isRowLevel = isRowLevel;
			this.cellNode = cellNode;
		}

		/**
		 * A fact counts as top level when it is not nested in another fact and its context has no
		 * typed dimension member. A fact without a context qualifies.
		 */
		private boolean isTopLevelFact(Fact fact) {
			if (fact.getParent() instanceof Fact) return false;

			if (fact.getContext() == null) return true;
			for (MemberElement[] values : fact.getContext().getDimensionContents().values()) {
				for (int i1 = 0; i1 < values.length; i1++) {
					if (values[i1] instanceof TypedMember) return false;
				}
			}

			return true;
		}
		
		public boolean matchesError (XbrlError error) {
			// True when the error holds a top-level fact with this item's name. Otherwise the
			// owner cell's fact decides. An unparented fact is first swapped for the instance
			// builder's matching fact when that fact has a parent.
			List<Fact> facts = this.item != null && error != null ? error.getFactsByTag(this.item.getName()) : null;
			if (facts != null && !facts.isEmpty()) {
				for (Fact f : facts) {
					if (!this.isTopLevelFact(f)) continue;
					return true;
				}
			}

			Fact fact = this.getOwnerCell().getTargetFact();
			if (fact != null && fact.getParent() == null && builder instanceof XbrlInstanceBuilder) {
				XbrlInstanceBuilder ib = (XbrlInstanceBuilder)builder;

				//同时查找所有同名(类似依据原报告数据修复报文形态）
				Fact fact2 = ib.findMatchingFact(fact);
				if (fact2 != null && fact2.getParent() != null) {
					fact = fact2;
				}
			}

			return fact != null && this.isTopLevelFact(fact);
		}

		public String getRowLabel()
		{
			// The label is the row's first cell with all whitespace removed.
			return CLRString.trimAll(this.getOwnerCell().getRow().getCell(0).getInnerText());
		}

		public StringBuilder appendTo (StringBuilder txt, boolean flag)
		{
			// Zero and null values add nothing. Otherwise a line is added with the row label, a
			// space and the value, negated when flag is set and formatted by the map item, and a
			// newline separates it from earlier lines. Example: value 12 with flag set gives the
			// label followed by -12.
			if (this.value == null || this.value.compareTo(BigDecimal.ZERO)==0) return txt;
			if (txt==null) txt = new StringBuilder ();
			if (txt.length() != 0) txt.append("\n");

			String label = this.getRowLabel();

			String val = flag ? this.value.negate().toPlainString() : this.value.toPlainString();
			val = this.item != null ? this.item.formatValue(val) : val;
			txt.append(label).append(" ").append(val);

			return txt;
		}

		public CustomType getCustomType ()
		{
			// Items never given a type read as Default.
			return this.customType == null ? CustomType.Default : this.customType;
		}

		public void setCustomType (CustomType value)
		{
			this.customType = value;
		}
		
		WdCell getOwnerCell ()
		{
			return cellNode instanceof WdCell ? (WdCell)cellNode : XdmHelper.getOwnerCell(cellNode);
		}

		@Override
		public String toString()
		{
			// Shows the row index, the row label and the cell text.
			WdCell cell = this.getOwnerCell();
			WdRow row = cell.getRow();
			int rowIndex = row.getRowIndex();
			return Integer.toString(rowIndex) + ": " + row.getCell(0).getInnerText() + " " + cell.getInnerText();
		}
	}

	/// Store the valid range, to calculate the sum of the correlation facts
	private class RangeTracker 
	{
		/// To avoid duplicate rows added
		private HashSet<WdCell> cellSet = new HashSet<WdCell>();

		/// Sorted row index pairs
		List<Pair<Integer, Integer>> pairs = new ArrayList<Pair<Integer, Integer>>();

		/**
		 * The bounds start at sentinels (-1 and 65536), so the first added cell sets both ends of
		 * each bound.
		 */
		int maxRow = -1;
		int minRow = 65536;
		int maxColumn = -1;
		int minColumn = 65536;
		
		/// 所在单元格行序号
		private int fixedRow;

		/// 当前单元格内的列表缩进字样
		/// <para>可为String或String[]</para>
		/// 
		private Object listFormat;
		
		public int getFixedRow()
		{
			return this.fixedRow;
		}
		
		/// Add a cell to this range
		///
		void addCell(WdCell cell, boolean isFixedRow)
		{
			// Bounds and the fixed row are updated even for a cell already present. Only new cells
			// add a row/column pair and the list format of their label.
			if (cell == null) return;
			int r = cell.getRowIndex();
			if (maxRow < r) maxRow = r;
			if (minRow > r) minRow = r;

			if (isFixedRow) this.fixedRow = r;

			int c = cell.getColumnIndex();
			if (maxColumn < c) maxColumn = c;
			if (minColumn > c) minColumn = c;

			if (this.cellSet.contains(cell)) return;

			this.cellSet.add(cell);

			this.pairs.add(new Pair<Integer, Integer>(r, c));

			// 通过行标签的前缀来 ‘锁定’ 当前行
			WdCell cell2;
			cell2 = cell.getRow().getCell(0);
			// The list format of the row's first cell is collected for cells other than the target
			// cell, unless that first cell is vertically merged. One format stays a String, a
			// second different one turns it into a String[], and further ones are appended once
			// each.
			if (cell!= targetCell && !cell2.isVMergeCell())
			{
				String lf = StringHelper.getListFormat(cell2.getInnerText());
				if (!StringUtils.isEmpty(lf)) {
					if (this.listFormat == null) {
						this.listFormat = lf;
					}
					else if (this.listFormat instanceof String && !lf.equals(this.listFormat)) {
						this.listFormat = new String[] { (String)this.listFormat, lf };
					}
					else if (this.listFormat instanceof String[] && ArrayUtil.indexOf((String[])this.listFormat, lf) == -1) {
						this.listFormat = ArrayUtil.append((String[])this.listFormat, lf);
					}
				}
			}
		}

		/// Returns true, if cell x-y is outside table
		///
		boolean isOutsideRows(WdCell cell) {
			if (cell != null) {
				// Bounds are inclusive, and a null cell counts as outside.
				int r = cell.getRowIndex();
				return r >= minRow && r <= maxRow ? false : true;
			}
			return true;
		}


		/// Returns true, if cell x-y is outside table
		///
		boolean isOutsideColumns(WdCell cell)
		{
			// Column bounds are inclusive.
			int c = cell.getColumnIndex();
			return c >= minColumn && c <= maxColumn ? false : true;
		}
	}

	/// 排列行数据现象
	static class SortedRow implements Comparable<SortedRow>
	{
		/**
		 * row and column set the order. checkSubtotalRows fills indent and text from the label
		 * cell, while checkDetailRows stores the value cell's text.
		 */
		int row;
		int column;
		int indent;

		String text;
		
		/// 依据行序号排列
		public int compareRow(SortedRow a)
		{
			// Orders by row index, then by column index.
			if (this.row - a.row == 0)
			{
				return this.column - a.column;
			}

			return this.row - a.row;
		}

		/// 获取当前数据
		/// 
		BigDecimal parseValue ()
		{
			// Text that does not parse as a number reads as zero.
			Decimal d = Decimal.parse(StringHelper.trimNumber(this.text));
			if (d == null) return BigDecimal.ZERO;
			return d;
		}

		@Override
		public int compareTo(SortedRow o) {
			return this.compareRow(o);
		}
	}
	
	/**
	 * PlusItem and MinusItem mark the doubled corrections that reconcileTable adds for sign
	 * mismatches; every other item is Default.
	 */
	enum CustomType {
		/// 默认值
		///
		Default,
		/// 减项
		///
		MinusItem,
		/// 加项
		///
		PlusItem,
	}
}
