/*
 * Checks the values of mapped facts against each mapping item's simple rules and reports failures
 * through the builder as XbrlMessage objects. check and checkNoControl run only the rules whose
 * scenario matches the conditions given to setScenarioConditions. Rules without a condition are
 * judged at once, while conditional rules and blank required values are queued as PendingCheck
 * entries. checkLast must run after the table scan: it groups the queued entries by mapping item,
 * drops required-field entries when another cell of the same axis row was filled, and keeps one
 * entry for each group that is wholly empty. It then verifies the entries that remain. Each
 * message is tagged with the mapping item name, which is replaced by the Word axis location when
 * the builder can supply one.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.report.IXbrlBuilder;
import org.dalvibex.word.report.XbrlInstanceBuilder;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.utils.CellValue;

import system.lang.CLRString;
import system.lang.Decimal;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Holds one builder for the whole run and a queue of deferred checks that grows across calls to
 * check and checkNoControl and is read and pruned by checkLast; nothing in this class clears the
 * queue.
 */
public class SimpleRuleExecutor {
	final IXbrlBuilder builder;
	private static final Logger logger = Logger.getLogger(SimpleRuleExecutor.class);
	/**
	 * Scenario names of the current data; when this is null or empty, isScenarioOf accepts every
	 * rule.
	 */
	private String[] scenarioConditions;
	/**
	 * Created lazily by addPendingCheck, so it stays null until the first check is deferred.
	 */
	private List<PendingCheck> pendingChecks;

	public String[] getScenarioConditions() {
		return scenarioConditions;
	}

	public void setScenarioConditions(String[] conf) {
		// Stores a copy, so later changes to the caller's array do not alter scenario matching; a
		// null argument is kept as null.
		this.scenarioConditions = (conf == null ? null : Arrays.copyOf(conf, conf.length));
	}

	public SimpleRuleExecutor(IXbrlBuilder book) {
		this.builder = book;
	}

	public IXbrlBuilder getXbrlBuilder() {
		return builder;
	}

	/**
	 * Uses the first label whose language starts with "zh" and whose role is empty or the standard
	 * label role. If the fact's concept is null or no label matches, it falls back to the fact's
	 * prefixed name.
	 */
	private String resolveLabel(Fact fact) {
		String lab = null;
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			TaxonomySet taxonomy = fact.getOwnerDTS();
			// Labels come from the fact's own taxonomy and fall back to the builder's taxonomy set
			// when the fact has none.
			if (taxonomy == null) {taxonomy = builder.getTaxonomySet();}
			List<Label> labs = concept.getLabels(taxonomy);
			for (Label label : labs) {
				String lang = label.getLang();
				if (StringUtils.isEmpty(lang) || !lang.startsWith("zh")) {
					continue;
				}
				String role = label.getRole();
				if (StringUtils.isEmpty(role) || "http://www.dalvibex.org/2003/role/label".equals(role)) {
					lab = label.getInnerText();
					break;
				}
			}
		}
		return lab != null ? lab : fact.getPrefixedName();
	}

	/**
	 * 描述事实和值
	 * 
	 * @param fact 待定事实
	 * @return 返回值
	 */
	private String describeFact(Fact fact) {
		// A fact without a concept yields an empty description, so a message built from it begins
		// with a space.
		if (fact.getConcept() == null) {
			return "";
		}
		String lab = resolveLabel(fact);
		String value = fact.getInnerText();
		// Values of 20 characters or more are cut to their first 18 and followed by "...". For
		// example, a 25-character text shows 18 characters and the ellipsis, while a 19-character
		// text is shown whole.
		if (value.length() >= 20) {
			return lab + " = " + value.substring(0, 18) + "...";
		}
		return lab + " = " + value;
	}

	/**
	 * One deferred rule check holding the rule, the item, the fact and the controls; the fact is
	 * null when the item had no control. checkLast sets passed from isBlankContent, so true means
	 * the content is blank. tagName and conceptName cache the axis identity used to group entries.
	 */
	static class PendingCheck {
		final MapItemType mapItem;
		final IMapInfo parentInfo;
		final Fact fact;
		final IContentControl control;
		final SimpleRule rule;
		IContentControl parentControl;
		boolean passed;
		private String tagName;
		private String conceptName;

		/**
		 * Takes the item's parent concept if one is set, otherwise the concept of a Tuple parent,
		 * otherwise an empty string; the empty string is cached so the value is not worked out
		 * again.
		 */
		final String getConceptName() {
			if (conceptName == null) {
				if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {
					conceptName = mapItem.getParentConcept();
					return conceptName;
				}
				if (parentInfo != null && parentInfo.getMapType() == MapType.Tuple) {
					conceptName = ((MapTuple) parentInfo).getConcept();
				}
				if (conceptName == null) {
					conceptName = "";
				}
			}
			return conceptName;

		}

		/**
		 * Resolves the axis tag used for grouping. A virtual tuple for the parent concept that
		 * extends Right supplies its id; otherwise the name of a Tuple parent is used, then the
		 * parent control's tag, and finally an empty string.
		 */
		final String resolveTag() {
			if (tagName == null) {
				if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {
					VirtualTuple vp = mapItem.lookupVirtualTuple(mapItem.getParentConcept());
					if (vp != null && vp.getOrientation() == ExtendDirection.Right) {
						tagName = vp.getId();
						return tagName;
					}
				}

				if (parentInfo != null && parentInfo.getMapType() == MapType.Tuple) {
					tagName = parentInfo.getName();
				}
				if (tagName == null && parentControl != null) {
					tagName = parentControl.getTag();
				}
				if (tagName == null) {
					tagName = "";
				}
			}
			return tagName;
		}

		PendingCheck(MapItemType mapIt, Fact fact, IContentControl control, SimpleRule r) {
			this.mapItem = mapIt;
			this.fact = fact;
			this.control = control;
			this.rule = r;
			// The parent mapping and the parent control are captured at creation; checkNoControl
			// afterwards overwrites parentControl with the outer container.
			this.parentInfo = this.mapItem != null ? this.mapItem.getParent() : null;
			if (this.control != null) {
				this.parentControl = this.control.getParentControl();
			}
		}
	}

	void addPendingCheck(PendingCheck pending) {
		if (this.pendingChecks == null) {
			this.pendingChecks = new ArrayList<PendingCheck>();
		}
		this.pendingChecks.add(pending);
	}

	/**
	 * Prints two sample substitutions of "100": one where the braces contain spaces, and one where
	 * the other placeholders must be left untouched.
	 */
	public static void main(String[] args) {
		SimpleRuleExecutor exec = new SimpleRuleExecutor(null);
		System.out.println(exec.replaceValuePlaceholder("ABC不能小于{ $value}", "100"));
		System.out.println(exec.replaceValuePlaceholder("ABC {$x} {$value2}不能小于{ $value} < ab》    {    $value}", "100"));
	}

	/**
	 * Walks brace pairs backwards from the last "{". Each pair whose content, with all whitespace
	 * removed, is exactly $value is replaced by the value, so "{ $value}" is replaced while "{$x}"
	 * and "{$value2}" remain. Working from right to left keeps the earlier indexes valid after
	 * each replacement.
	 */
	private String replaceValuePlaceholder(String message, String value) {
		if (StringUtils.isEmpty(message) || !message.contains("$value")) {
			return message;
		}
		int p0 = message.lastIndexOf("{");
		if (p0 == -1) {
			return message;
		}
		while (true) {
			// The closing brace is searched for from the current opening brace. If none is found,
			// the message is returned with the replacements made so far.
			int p1 = message.indexOf("}", p0);
			if (p1 == -1) {
				return message;
			}
			String oldText = message.substring(p0 + 1, p1);
			oldText = CLRString.trimAll(oldText);
			if (!"$value".equals(oldText)) {
				// Searching before p0 moves to the previous opening brace; when p0 is 0 the search
				// starts at -1 and returns -1, which ends the loop.
				p0 = message.lastIndexOf("{", p0 - 1);
				if (p0 == -1) {
					break;
				}
			} else {
				message = message.substring(0, p0) + value + message.substring(p1 + 1);
				p0 = message.lastIndexOf("{", p0 - 1);
				if (p0 == -1) {
					break;
				}
			}
		}
		return message;
	}

	/**
	 * Judges one queued rule. Entries without a fact, or whose fact has no parent element, are
	 * skipped, so checkNoControl entries only affect grouping. With a valid parsed condition, the
	 * condition is first matched against the target cell's text, and the rule is applied to the
	 * value only when the condition holds. Without a usable condition, the value is checked
	 * directly.
	 */
	private void verifyPendingCheck(PendingCheck pending) {
		SimpleRule r = pending.rule;
		MapItemType mapIt = pending.mapItem;
		Fact fact = pending.fact;
		if (fact == null || fact.getParent() == null) {
			return;
		}

		SimpleRule.ParsedCondition p = r.parseCondition();
		if (p != null && !p.invalid) {
			// The target mapping is resolved and stored in p.mapInfo, and this block runs only
			// while that field is null. When the condition lists no values and the target item has
			// select options, the option texts and values from the active template become the
			// allowed set.
			if (p.mapInfo == null) {
				IMapInfo target = builder.getMapping().getMapping(p.targetName);
				p.mapInfo = target;
				Set<String> select = p.values;
				if (select.size() == 0 && (target instanceof MapItemType)) {
					MapItemType mapItem = (MapItemType) target;
					if (!StringUtils.isEmpty(mapItem.getSelectOptions())) {
						XmtSelect sel = builder.getActiveTemplate().getOptions().getSelectById(mapItem.getSelectOptions());
						if (sel != null) {
							for (XmtOption v : sel.getOptions()) {
								if (!StringUtils.isEmpty(v.getText())) {
									select.add(v.getText());
								}
								if (!StringUtils.isEmpty(v.getValue())) {
									select.add(v.getValue());
								}
							}
						} else {
							logger.error("template.select not found:" + mapItem.getSelectOptions());
						}
					}
				}
			}
			String value = fact.getInnerText();
			XdmElement factParent = fact.getParent();
			// Prefers the parent control captured at queue time and falls back to the control's
			// current parent, so the target cell is looked up in the same row context.
			IContentControl parentControl = pending.parentControl != null ? pending.parentControl : (pending.control != null ? pending.control.getParentControl() : null);

			CellValue cv = this.builder.getCellValue(p.targetName, factParent, parentControl);
			// A missing cell counts as empty text when the condition is matched.
			String t = cv == null ? "" : cv.getText();
			if (!p.matches2(t)) {
				// When the condition does not match, only a non-empty value under minOccurs above
				// zero, with a comparison that flags unsatisfied checks, is reported as
				// must-be-empty; every other mismatch returns silently.
				if (p.comparison.isCheckUnsatisfied() && r.getMinOccurs() > 0 && !StringUtils.isEmpty(value)) {
					String label = StringUtils.isEmpty(r.getErrorMessage()) ? "必须为空" : (r.getErrorMessage() + "，条件不满足，必须为空");
					String level = "SIMPLE_RULE";
					String code = "MUST";

					// 保存规则说明
					String message = r.getErrorMessage();
					// Without a rule message, the text is the item name followed by the
					// must-be-empty label.
					if (StringUtils.isEmpty(message)) {
						message = mapIt.toString() + " " + label;
					}

					message = this.replaceValuePlaceholder(message, fact.getInnerText());

					XbrlMessage msg = new XbrlMessage(code, message, r.getMsgLevel(), fact);
					msg.setTag(mapIt.getName());
					// 如果是 Word 控件，报告标签位置，带有 Word 标签有助于通过标签重定位
					if (pending.control instanceof IWordControl && this.builder instanceof XbrlInstanceBuilder) {
						String tag = ((XbrlInstanceBuilder) this.builder).getAxisLocation((IWordControl) pending.control);
						if (!StringUtils.isEmpty(tag)) {
							msg.setTag(tag);
						}
					}
					this.builder.sendMessage(msg);
				}
				return;
			}

			// The condition holds, so the rule applies. An empty value under minOccurs above zero
			// is reported at MUST level as a required field, and other failures at SIMPLE_RULE
			// level; both are prefixed with the item name.
			if (!r.checkValue(value, mapIt, false, this)) {
				String label = StringUtils.isEmpty(r.getErrorMessage()) ? "输入值非法" : r.getErrorMessage();
				String level = "SIMPLE_RULE";

				if (r.getMinOccurs() > 0 && StringUtils.isEmpty(value)) {
					label = "必填";
					level = "MUST";
				}

				String message = StringUtils.isEmpty(r.getErrorMessage()) ? label : r.getErrorMessage();
				message = this.replaceValuePlaceholder(message, fact.getInnerText());
				XbrlMessage msg = new XbrlMessage(level, mapIt.toString() + " " + message, r.getMsgLevel(), fact);
				msg.setTag(mapIt.getName());
				// 如果是 Word 控件，报告标签位置，带有 Word 标签有助于通过标签重定位
				if (pending.control instanceof IWordControl && this.builder instanceof XbrlInstanceBuilder) {
					String tag = ((XbrlInstanceBuilder) this.builder).getAxisLocation((IWordControl) pending.control);
					if (!StringUtils.isEmpty(tag)) {
						msg.setTag(tag);
					}
				}
				this.builder.sendMessage(msg);
			}
			return;

		}
		// Reached when the condition is absent or invalid; the fact is non-null here because a
		// null fact returned earlier.
		if (fact != null && !r.checkValue(fact.getInnerText(), mapIt, false, this)) {
			String label = StringUtils.isEmpty(r.getErrorMessage()) ? "输入值非法" : r.getErrorMessage();
			String level = "SIMPLE_RULE";

			if (r.getMinOccurs() > 0 && StringUtils.isEmpty(fact.getInnerText())) {
				label = "必填";
				level = "MUST";
			}

			// 保存规则说明
			String message = null;
			if (StringUtils.isEmpty(r.getErrorMessage())) {
				// level holds one of the two literals assigned above, and identical literals are
				// one interned object, so this identity test selects the required-field branch.
				if (level == "MUST") {
					message = r.getErrorMessage();
					if (StringUtils.isEmpty(message)) {
						message = "请填写“" + mapIt.toString() + "” ";
					}
				} else {
					// Failures of fields that are not required describe the fact as label = value,
					// shortened as in describeFact.
					message = this.describeFact(fact) + " " + label;
				}
			} else {
				message = r.getErrorMessage();
			}
			message = this.replaceValuePlaceholder(message, fact.getInnerText());
			XbrlMessage msg = new XbrlMessage(level, message, r.getMsgLevel(), fact);
			msg.setTag(mapIt.getName());
			// 如果是 Word 控件，报告标签位置，带有 Word 标签有助于通过标签重定位
			if (pending.control instanceof IWordControl && this.builder instanceof XbrlInstanceBuilder) {
				String tag = ((XbrlInstanceBuilder) this.builder).getAxisLocation((IWordControl) pending.control);
				if (!StringUtils.isEmpty(tag)) {
					msg.setTag(tag);
				}
			}
			this.builder.sendMessage(msg);
		}
	}

	/** 表扫描结束后，处理针对表头说明的非空验证 */
	public void checkLast() {
		// With nothing queued there is nothing to group or verify.
		if (this.pendingChecks == null || this.pendingChecks.size() == 0) {
			return;
		}

		int count = this.pendingChecks.size();

		// 存放同一个轴内容的所有验证项。对于 XBRL 表轴打标，只要同一行列组任一项填写，则无需对其它项提示必填。
		HashMap<MapItemType, List<PendingCheck>> mapByParent = new HashMap<MapItemType, List<PendingCheck>>();
		Map<QName, List<Fact>> allFacts = this.builder.getAllFacts();
		for (int i = 0; i < count; i++) {
			PendingCheck pend = this.pendingChecks.get(i);
			// SIMPLE_RULE 使用 rule.checkValue 检查，检查时无 MUST 规则，如下语句增加必填验证（检查规则无 MUST 时，不能通过简单的 SimpleRule 非空检查）
			// 如果 pend.fact == null ，表明内容控件为空
			pend.passed = isBlankContent(pend.mapItem, pend.fact, pend.control, pend.parentControl);
			// Only entries with a non-empty axis tag are grouped; entries without a tag stay
			// queued and are verified one by one.
			String tag = pend.resolveTag();
			if (!StringUtils.isEmpty(tag)) {
				// Groups are keyed by mapping item, and the tag of the first entry in a group
				// stands for the whole group.
				List<PendingCheck> v = mapByParent.get(pend.mapItem);
				if (v == null) {
					v = new ArrayList<PendingCheck>();
					mapByParent.put(pend.mapItem, v);
				}
				v.add(pend);
			}
		}

		// 遍历每个 Chek，验证失败的项取外部轴纬另外单元格内容进行检验。
		// 对于合并行，是否非空是指，只要同一行内任意一个或多个填报，则该行均视为填写，其它列无需提示必填。
		for (Map.Entry<MapItemType, List<PendingCheck>> t : mapByParent.entrySet()) {
			List<PendingCheck> list = t.getValue();
			String tag = list.get(0).resolveTag();
			boolean empty = true;

			// empty stays true only when every entry has passed set, which means blank content.
			// For example, three entries of which one has content leave empty false.
			for (PendingCheck o : list) {
				if (!o.passed) {
					empty = false;
					break;
				}
			}

			if (empty) {// 本轴内容都非法,再検查本轴另一单元格
				// When every entry is blank, the facts of the parent concept that carry the same
				// tag are searched, and any one with non-empty text marks the row as filled.
				String parentConcept = list.get(0).getConceptName();
				if (!StringUtils.isEmpty(parentConcept)) {// 检查另外一个项目
					List<Fact> facts;
					XbrlConcept co = this.builder.getTaxonomySet().getConcept(parentConcept);
					if (co != null && (facts = allFacts.get(co.getQName())) != null) {
						for (Fact f : facts) {
							if (StringUtils.equals((String) f.getTag(), tag)) {
								String text = f.getInnerText();
								if (!StringUtils.isEmpty(text)) {
									empty = false;
									break;
								}
							}
						}
					}
				}
			}

			if (!empty) {// 对于填写的，去除没文件错误的项目
				// In a filled row the blank entries leave the queue, so they raise no
				// required-field message; entries with content stay queued to be verified.
				for (PendingCheck o : list) {
					if (o.passed) {
						this.pendingChecks.remove(o);// 去除必填为空集合内的内容
					}
				}
			} else {// 保留第一个,去除其它项目。同一个轴内容只保留一个
				// In an empty group only the first entry stays queued, so the group produces at
				// most one message from these entries.
				for (int i = list.size() - 1; i > 0; i--) {
					PendingCheck o = list.get(i);
					this.pendingChecks.remove(o);
				}
			}
		}

		// Recounts after the removals. Each remaining entry is verified on its own, and an
		// exception in one is printed without stopping the others.
		count = this.pendingChecks.size();
		for (int i = 0; i < count; i++) {
			try {
				PendingCheck pending = this.pendingChecks.get(i);
				this.verifyPendingCheck(pending);
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}

	/**
	 * Handles an item that has no content control. Rules without a condition are checked against
	 * an empty value at once and reported without a fact, at MUST level when minOccurs is above
	 * zero. Conditional rules are queued with a null fact and the outer container as parent
	 * control.
	 */
	public void checkNoControl(MapItemType mapIt, IContentControl outOfControlContainer) {
		if (mapIt == null || !mapIt.hasSimpleRules()) {
			return;
		}
		for (SimpleRule r : mapIt.getSimpleRules()) {
			if (!this.isScenarioOf(r.getScenarioCondition())) {
				continue;
			}
			if (StringUtils.isEmpty(r.getCondition())) { // 无条件规则
				if (!r.checkValue("", mapIt, false, this)) {
					String label = StringUtils.isEmpty(r.getErrorMessage()) ? "输入值非法" : r.getErrorMessage();
					String level = "SIMPLE_RULE";

					if (r.getMinOccurs() > 0) {
						label = "必填";
						level = "MUST";
					}

					// 保存规则说明
					if (!StringUtils.isEmpty(r.getErrorMessage())) {
						label = r.getErrorMessage();
					}
					// Any $value placeholder is replaced by an empty string.
					label = this.replaceValuePlaceholder(label, "");
					XbrlMessage msg = new XbrlMessage(level, mapIt.toString() + " " + label, r.getMsgLevel(), null);
					msg.setTag(mapIt.getName());
					this.builder.sendMessage(msg);
				}
			} else {
				PendingCheck pending = new PendingCheck(mapIt, null, null, r);
				pending.parentControl = outOfControlContainer;
				this.addPendingCheck(pending);
			}
		}
	}

	/**
	 * Returns true when the fact's parent element has no child element with text. With no fact, or
	 * with a fact placed directly under the xbrl root, it returns true only when the item's parent
	 * is an AxisTuple named like the enclosing control's tag and that control's content type lacks
	 * its lowest bit; otherwise it returns false.
	 */
	private boolean isBlankContent(MapItemType mapItem, Fact fact, IContentControl currentControl, IContentControl outOfControlContainer) {
		XdmElement ele = fact != null ? fact.getParent() : null;

		if (ele == null || QNameConstants.xbrl.equals(ele.getNodeName())) {
			// The enclosing control is the current control's parent, or the given outer container
			// when there is no current control.
			IContentControl mapControl = currentControl != null ? currentControl.getParentControl() : outOfControlContainer;
			IMapInfo mapParent = mapItem != null ? mapItem.getParent() : null;

			if (mapParent != null && mapParent.getMapType() == MapType.AxisTuple && mapControl != null && StringUtils.equals(mapControl.getTag(), mapParent.getName())) {
				// 有可能同一个控件中的内容都映射为 Fragment ,其中之一已经记录过定位。
				boolean hasControl = (mapControl.getContentType(true) & 1) == 1;
				return !hasControl;
			}
			return false;
		}
		// 所有子元素均为空时，视为空内容
		XdmNode child = ele.getFirstChild();
		// Only element children count; text nodes directly under the parent are ignored, and a
		// parent with no children counts as blank.
		boolean blank = true;
		while (child != null) {
			if (child.isElement()) {
				if (!StringUtils.isEmpty(child.getInnerText())) {
					blank = false;
					break;
				}
			}
			child = child.getNextSibling();
		}
		return blank;
	}

	/**
	 * Runs every scenario-matching rule of an item against one fact; a null fact or an item
	 * without rules does nothing. Rules without a condition are judged now. Conditional rules are
	 * queued for checkLast unless they start with COMPLEX in any case. A blank required value in
	 * blank content is also queued, so checkLast can decide by the row.
	 */
	public void check(MapItemType mapIt, Fact fact, IContentControl control) {
		if (mapIt == null || !mapIt.hasSimpleRules() || fact == null) {
			return;
		}

		String value = fact.getInnerText();
		// For numeric facts in a Word control without a mulRef, the value is divided by the cell's
		// scale before the rules are checked, e.g. 5000 with a scale of 1000 becomes 5. Messages
		// still quote the unscaled fact text.
		if (control instanceof IWordControl && fact.getConcept() != null && fact.getConcept().isSimpleNumeric()) {
			if (StringUtils.isEmpty(mapIt.getMulRef())) {// 未设置 mulRef 时按单元格比例还原数值
				WdCell cell = ((IWordControl) control).getTargetCell();
				if (cell != null && cell.isScaleValueSpecified()) {
					BigDecimal bd = Decimal.parse(value);
					if (bd != null) {
						value = bd.divide(cell.getScaleValue()).toPlainString();
					}
				}
			}
		}

		for (SimpleRule r : mapIt.getSimpleRules()) {
			if (!this.isScenarioOf(r.getScenarioCondition())) {
				continue;
			}
			if (StringUtils.isEmpty(r.getCondition())) { // 无条件规则
				if (!r.checkValue(value, mapIt, false, this)) {
					String label = StringUtils.isEmpty(r.getErrorMessage()) ? "输入值非法" : r.getErrorMessage();
					String level = "SIMPLE_RULE";

					// 如果填空则推迟到最后处理
					if (r.getMinOccurs() > 0 && StringUtils.isEmpty(fact.getInnerText())) {
						// 检查控件所在控件是单独一个表格单元格
						if (this.isBlankContent(mapIt, fact, control, null)) {
							// Blank content is deferred, so a filled cell elsewhere on the same
							// axis can clear the requirement.
							this.addPendingCheck(new PendingCheck(mapIt, fact, control, r));
							continue;
						}
						// Content that is not blank gets an immediate required-field message at
						// MUST level.
						label = "必填";
						level = "MUST";
					}

					// 保存规则说明
					String message = null;
					if (!StringUtils.isEmpty(r.getErrorMessage())) {
						message = r.getErrorMessage();
					} else if (level == "MUST") {
						message = r.getErrorMessage();
						if (StringUtils.isEmpty(message)) {
							message = "请填写“" + mapIt.toString() + "” ";
						}
					} else {
						message = (fact != null ? this.describeFact(fact) : mapIt.toString()) + " " + label;
						if (fact.getConcept() != null) {
							QName type = fact.getConcept().getSchemaTypeName();
							// For percentItemType concepts under decimal or integer rules, the
							// message shows the value multiplied by 100 with a % sign, so 0.25 is
							// reported as 25 percent.
							if (type != null && type.getLocalPart().equals("percentItemType")) {
								// 百分比类型：错误提示中按百分数显示数值
								if (r.getDataType() == ContentDataType.Decimal || r.getDataType() == ContentDataType.Integer) {
									String lab = this.resolveLabel(fact);
									BigDecimal p100 = Decimal.parse(fact.getInnerText());
									if (p100 != null) {
										p100 = p100.multiply(Decimal.valueOf(100L));
										message = lab + " = " + p100.toPlainString() + "% " + label;
									}
								}
							}
						}
					}
					message = this.replaceValuePlaceholder(message, fact.getInnerText());
					XbrlMessage msg = new XbrlMessage(level, message, r.getMsgLevel(), fact);

					msg.setTag(mapIt.getName());

					// 如果是 Word 控件，报告标签位置，带有 Word 标签有助于通过标签重定位
					if (control instanceof IWordControl && this.builder instanceof XbrlInstanceBuilder) {
						String tag = ((XbrlInstanceBuilder) this.builder).getAxisLocation((IWordControl) control);
						if (!StringUtils.isEmpty(tag)) {
							msg.setTag(tag);
						}
					}

					this.builder.sendMessage(msg);
				}
			} else {
				// 有条件规则。推迟到最后验证
				if (!StringUtils.startsWithIgnoreCase(r.getCondition(), "COMPLEX")) {
					// Rules whose condition starts with COMPLEX are neither checked nor queued
					// here.
					this.addPendingCheck(new PendingCheck(mapIt, fact, control, r));
				}
			}
		}
	}

	/**
	 * 判断规则的场景是否符合当前数据的场景条件
	 * 
	 * @param ruleScenario
	 *            场景规则
	 * @return 是否符合
	 */
	public boolean isScenarioOf(String ruleScenario) {
		// An empty rule scenario, or no scenarios set on this executor, matches everything.
		if (ruleScenario == null || ruleScenario.length() == 0) {
			return true;
		}
		String[] myScenario = this.getScenarioConditions();
		if (myScenario == null || myScenario.length == 0) {
			return true;
		}

		// 1. 分解成 | 为分隔符表达式
		String[] tokens = StringUtils.split(ruleScenario, '|');
		// 2.记录并依次处理所有表达式，任意表达式返回 true,则返回 true
		for (int i = 0; i < tokens.length; i++) {
			// Tokens are combined with OR, and a leading ! negates a token. For example, with
			// conditions {B} the rule "A|!B" fails on A because A is absent and fails on !B
			// because B is present, so the result is false.
			boolean isNot = tokens[i].startsWith("!");
			String token = isNot ? tokens[i].substring(1) : tokens[i];
			// 3. 判断是否场景名称
			boolean contains = false;
			for (int j = 0; j < myScenario.length; j++) {
				if (StringUtils.equals(token, myScenario[j])) {
					contains = true;
					break;
				}
			}
			if (isNot) {
				if (!contains) {
					return true;
				}
			} else {
				if (contains) {
					return true;
				}
			}
		}
		// No token matched; this includes a scenario string made only of separators, which splits
		// into no tokens.
		return false;
	}
}
