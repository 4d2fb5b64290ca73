package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.List;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtParameter;
import org.dalvibex.word.template.XmtParameters;
import org.dalvibex.word.template.mapping.CRange;
import org.dalvibex.word.template.mapping.CRangeType;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExecutionContext;
import org.dalvibex.word.template.mapping.IComboBoxControlRange;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.RpnOperand;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	static class ControlRowPair {
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() {
			return control;
		}

		WdRow getRow2() {
			return row;
		}

		ControlRowPair(WdContentControl control1, WdRow row1) {
			control = control1;
			row = row1;
		}
	}

	static class TupleTable {
		private final VirtualTuple tuple;
		private final WdTable table;

		VirtualTuple getTuple() {
			return tuple;
		}

		WdTable getTable() {
			return table;
		}

		TupleTable(VirtualTuple tuple1, WdTable table1) {
			tuple = tuple1;
			table = table1;
		}

		@Override
		public int hashCode() {
			// The tuple must not be null. Equality is by identity of both parts, and the hash is
			// built from the same two parts.
			return tuple.hashCode() * 31 + (table != null ? (table.hashCode()) : 0);
		}

		@Override
		public boolean equals(Object v) {
			if (v instanceof TupleTable) {
				TupleTable other = (TupleTable) v;
				if (other.table == table && other.tuple == tuple)
					return true;
				return false;
			} else
				return false;
		}
	}
	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	@SuppressWarnings("unused")
	private boolean shouldRemoveSection(ElementSpan span, MapSection section) {
		// Any one hiding rule is enough to remove the section.
		if (isDomControlHidden(span, section) || isSingleControlHidden(span, section)
				|| isComboControlHidden(span, section))
			return true;

		return false;
	}

	private boolean isSingleControlHidden(ElementSpan span, MapSection section) {
		if (section == null)
			return false;

		if (span == null) {
			// When the section's own control exists by name, this check yields false and the
			// DOM-based check decides instead.
			List<?> ctrlList = _activeDocument.getContentControlsFromName(section.getName());
			// 如果按名称无法查找到控件，则需要按映射清单遍历处理
			if (ctrlList != null && ctrlList.size() > 0)
				return false;
		}

		String name = section.getName();
		MapItemType controlItem = getMapping().getControllRangeByEnd(name);

		if (controlItem == null && !StringUtils.isEmpty(section.getPrimarySection())) {
			List<String> optionNames = getMapping().getSectionOptions(section.getPrimarySection());
			if (optionNames != null)
				for (String optionName : optionNames) {
					controlItem = getMapping().getControllRangeByEnd(optionName);
					if (controlItem != null)
						break;
				}
		}
		{
			String keyCode = section.getKeyCode(KeyActionType.RemoveSection);
			if (!StringUtils.isEmpty(keyCode)) {
				XmtParameter param = getActiveTemplate().getParameter(keyCode);
				if (param != null && param.valueAsBoolean())
					return true;
			}
		}
		{
			String keyCode = section.getKeyCode(KeyActionType.NotRemoveSection);
			if (!StringUtils.isEmpty(keyCode)) {
				XmtParameter param = getActiveTemplate().getParameter(keyCode);
				if (param != null && !param.valueAsBoolean())
					return true;
			}
		}
		{
			// 删重复段落
			String exp = section.getRepeatCount();
			if (!StringUtils.isEmpty(exp)) {
				// The repeat count names a parameter in braces, for example "{N}" looks up "N".
				// Unparseable text also parses to 0, so it removes the section like an explicit
				// zero.
				String key = StringUtils.replace(StringUtils.replace(exp, "{", ""), "}", "");
				XmtParameter param = getActiveTemplate().getParameter(key);
				if (param != null) {
					int count = Int32.parse(param.getValue(), 0);
					if (count == 0)
						return true;
				}
			}
		}
		{
			// 重复模块处理
			String bookmark = section.getRepeatableBookmark();
			// A repeatable section is removed unless another section with the same bookmark still
			// has a control in the document.
			if (!StringUtils.isEmpty(bookmark)) {
				boolean found = false;
				for (IMapInfo mi : mapping.getChildren()) {
					MapSection section1 = (mi instanceof MapSection) ? (MapSection) mi : null;
					if (section1 == null || section1 == section)
						continue;

					if (!StringUtils.equals(bookmark, section1.getRepeatableBookmark()))
						continue;

					if (_activeDocument.getContentControlFromName(section1.getName()) != null) {
						found = true;
						break;
					}
				}

				if (!found)
					return true;
			}
		}

		if (controlItem == null)
			return false; // 没有映射行

		try {
			WordDocument doc = _activeDocument;
			ContentOutControlInfo controlInfo = new ContentOutControlInfo();
			GenericMutable<String> range1 = new GenericMutable<>();
			List<?> ctrlList = doc.getContentControlsFromName(controlItem.getName());

			// The controlling control was removed from the template, so the controlled section
			// goes with it.
			if (ctrlList == null || ctrlList.size() == 0)
				return true; // 模板中删除了控件，应该将对应段落也连带删除

			if (ctrlList == null || ctrlList.size() != 1)
				return false;

			IWordControl ctrl = (IWordControl) ctrlList.get(0);

			if (ctrl == null)
				return false;

			String ctrlValue = getControlValue2(ctrl, null, controlInfo, controlItem);
			ctrlValue = formatValue2(ctrl, ctrlValue, controlItem, null, range1);
			int optionCount = controlItem.getOptionCount();
			if (optionCount == 0)
				return false; // 文本控件没有选项

			boolean checked = ctrl.getInnerText().contains("√");
			for (CRange range : controlItem.getCRanges()) {
				// An empty prevalue matches "false" for two-option controls and "NA" for
				// three-option controls. Otherwise the formatted value must equal the prevalue
				// exactly.
				boolean valid = StringUtils.isEmpty(range.getPrevalue())
						? (optionCount == 2 && (StringUtils.equals(ctrlValue, "false")))
								|| (optionCount == 3 && (StringUtils.equals(ctrlValue, "NA")))
						: StringUtils.equals(range.getPrevalue(), ctrlValue);
				// A value expression overrides the prevalue match. Without a leading "=" and with
				// exactly two options, the result is inverted.
				if (!StringUtils.isEmpty(range.getValueExpression())) { // Condition
					Boolean valid1 = evaluateValueExpression(range, ctrlValue, checked);
					if (valid1 == null)
						continue;
					valid = valid1.booleanValue();
					// 不是表达式的情况下,只有2个选项的情况下,条件才是否,否则条件是
					if (!range.getValueExpression().startsWith("=") && optionCount == 2)
						valid = !valid;
				}

				// With a single range, its type alone decides: Delete hides when the condition
				// holds, and any other type hides when it does not.
				if (controlItem.getCRanges().length == 1) {
					if (range.getCType() == CRangeType.Delete)
						return valid;

					return !valid;
				}

				// 扩展存在同一选项控制不同数据块的情况，d1c1c2c1d2
				int order = section.getOrder(true);
				IMapInfo startInfo = mapping.getMapping(range.getStartName());
				IMapInfo endInfo = mapping.getMapping(range.getEndName());

				// With several ranges, only a range whose start..end order covers this section
				// decides. If either end is unmapped, only a matching range decides.
				if (startInfo != null && endInfo != null) {
					if (startInfo.getOrder(true) <= order && order <= endInfo.getOrder(true)) {
						if (range.getCType() == CRangeType.Delete)
							return valid;

						return !valid;
					}
				} else if (valid) {
					if (range.getCType() == CRangeType.Delete)
						return valid;

					return !valid;
				}
			}
		} catch (Throwable e) {
			logger.error("is single shifou control 2", e);
		}
		return false;
	}

	/**
	 * The section must not be null here. Exceptions are logged and treated as not hidden.
	 */
	private boolean isComboControlHidden(ElementSpan span, MapSection section) {
		String name = section.getName();
		IComboBoxControlRange[] controls = mapping.getControllRangeByEnd2(name);

		if (controls == null && !StringUtils.isEmpty(section.getPrimarySection())) {
			List<String> optionNames = mapping.getContentOptions(section.getPrimarySection());
			if (optionNames != null)
				for (String optionName : optionNames) {
					controls = mapping.getControllRangeByEnd2(optionName);
					if (controls != null)
						break;
				}
		}
		if (controls == null)
			return false;

		try {
			for (IComboBoxControlRange controlItem : controls) {
				WordDocument doc = _activeDocument;
				ContentOutControlInfo controlInfo = new ContentOutControlInfo();
				List<?> ctrlList = doc.getContentControlsFromName(controlItem.getName());

				if (ctrlList == null || ctrlList.size() != 1)
					continue;

				IWordControl ctrl = (IWordControl) ctrlList.get(0);

				if (ctrl == null)
					continue;

				GenericMutable<String> range1 = new GenericMutable<>();
				String ctrlValue;
				MapItemType tmpMapItem = controlItem instanceof MapItemType ? (MapItemType) controlItem : null;
				MapPlaceholder ph = controlItem instanceof MapPlaceholder ? (MapPlaceholder) controlItem : null;
				// 控件净值
				ctrlValue = tmpMapItem != null ? getControlValue2(ctrl, null, controlInfo, tmpMapItem)
						: ph != null ? getDisplayValue(ctrl, ph) : null;
				// 控制值
				final String controlValue = tmpMapItem != null
						? formatValue2(ctrl, ctrlValue, tmpMapItem, null, range1)
						: ctrlValue;

				// 复选框控件：按勾选状态决定保留或删除
				if (tmpMapItem != null && (tmpMapItem.getControlType() == ControlType.SingleCheckbox
						|| tmpMapItem.getControlType() == ControlType.CustomCheckbox)) {
					for (CRange cran : controlItem.getCRanges()) {
						String controlExp = cran.getValueExpression();
						if (StringUtils.isEmpty(controlExp) || !controlExp.startsWith("="))
							continue;
						int itmValue = 0;
						MutableString checkedValue = new MutableString();
						boolean checked;
						// "=$checked" reads the check mark from the control's range text. Other
						// expressions need a checked value resolved for the range, or the range is
						// skipped.
						if ("$checked".equals(controlExp.substring(1).trim()))
							checked = ctrl.getRange().getText().contains("√");
						else if (tryGetCheckedValue(cran, tmpMapItem, ctrl, checkedValue))
							checked = XmlBoolean.valueOf(checkedValue.value);
						else
							continue;
						// Unchecked with Preserve, or checked with Delete, hides the section.
						if (!checked && cran.getCType() == CRangeType.Preserve) {
							return true;
						} else if (checked && cran.getCType() == CRangeType.Delete) {
							return true;
						}
					}
				}

				int optionCount = MapInfo.getOptionCount(controlItem);
				if (optionCount == 0)
					continue;

				// Any prevalue match on any range hides the section, whatever the range type or
				// position.
				for (CRange cran : controlItem.getCRanges()) {
					if (StringUtils.isEmpty(cran.getPrevalue())
							? (optionCount == 2 && (StringUtils.equals(controlValue, "false")))
									|| (optionCount == 3 && (StringUtils.equals(controlValue, "NA")))
							: StringUtils.equals(cran.getPrevalue(), controlValue))
						return true;
				}

				for (CRange cran : controlItem.getCRanges()) {
					// 解析存在2种类型Single(Same) Contain("Prevalue")

					String targetValue = controlValue;

					IMapInfo startInfo = mapping.getMapping(cran.getStartName());
					IMapInfo endInfo = mapping.getMapping(cran.getEndName());

					List<IMapInfo> allRange = null;
					if (startInfo != null && endInfo != null)
						allRange = MapInfo.getStartToEndRange(mapping, startInfo, endInfo);

					if (allRange != null && allRange.contains(section)) {
						Boolean isValid = null;

						if (!StringUtils.isEmpty(cran.getPrevalue()) && cran.getPrevalue().contains("Contains(")) {
							// "Contains(x)" is reduced to x by taking the text after the first "("
							// and dropping the last character. For example, "Contains(abc)" gives
							// "abc".
							String t1 = cran.getPrevalue().substring(cran.getPrevalue().indexOf("(") + 1);
							String t2 = t1.substring(0, t1.length() - 1);
							isValid = targetValue != null && targetValue.contains(t2);
						} else if (!StringUtils.isEmpty(cran.getPrevalue())) {
							isValid = StringUtils.equals(cran.getPrevalue(), targetValue);
						} else if ("false".equals(targetValue)) {
							isValid = true; // 空是否 Checkbox
						}

						if (isValid == null)
							continue;

						// A match hides Delete ranges, and a non-match hides Preserve ranges.
						// Ranges that do not cover this section are ignored.
						boolean valid = (isValid.booleanValue() && cran.getCType() == CRangeType.Delete)
								|| (!isValid.booleanValue() && cran.getCType() == CRangeType.Preserve);

						if (valid)
							return true;
					}
				}
			}
		} catch (Exception e) {
			logger.error("is single shifou control 2", e);
		}
		return false;
	}

	// 表达式求值
	private Boolean evaluateValueExpression(CRange range, String ctrlValue, boolean checked) {
		try {
			// 使用表达式控制隐藏行范围
			String exp = range.getValueExpression();
			CompiledExpression compiled = Parser.Compile(exp.startsWith("=") ? exp.substring(1) : exp);
			if (compiled == null) {
				logger.warn("无效表达式：" + range.getValueExpression());
				return null;
			}
			boolean ok = true;
			ExecutionContext ctx = new ExecutionContext();

			for (String name : compiled.getMapItems()) {
				MapItemType mit = mapping.getItem(name);
				if (mit != null) {
					List<?> ctrlList = _activeDocument.getContentControlsFromName(name);
					int ctrlCount = ctrlList.size();
					if (ctrlCount == 0) {
						logger.warn("控件未找到：" + mit.toString());
						ok = false;
						break;
					} else if (ctrlCount == 1) {
						// A mapped item is read from its only control. Numeric text becomes
						// BigDecimal so comparisons are numeric, and other text is kept as a
						// string.
						String itemValue = getControlValue((IWordControl) ctrlList.get(0));
						BigDecimal d1 = Decimal.parse(itemValue);
						if (d1 != null)
							ctx.setVariable(name, d1);
						else
							ctx.setVariable(name, itemValue);
					} else {
						ok = false;
					}
				} else {
					if ("valueItem".equals(name) || "itemValue".equals(name)) {
						BigDecimal d1 = Decimal.parse(ctrlValue);
						if (d1 != null)
							ctx.setVariable(name, d1);
						else
							ctx.setVariable(name, ctrlValue);
					} else if ("checked".equals(name)) {
						// The checkbox state is passed as the strings "true"/"false", not as a
						// boolean.
						ctx.setVariable(name, checked ? "true" : "false");
					} else {
						if (_template != null) {
							boolean num1 = true;
							if ("REPORT_TYPE".equals(name)) {
								ctx.setVariable(name, _template.getReportType());
							} else if ("REPORT_END_DATE".equals(name)) {
								ctx.setVariable(name, _template.getInstance().getContexts().getReportEndDate());
							} else if ("ENTITY_CODE".equals(name)) {
								ctx.setVariable(name, _template.getInstance().getContexts().company);
							} else if ("REPORT_DISC_DATE".equals(name)) {
								ctx.setVariable(name, _template.getReportDiscDate());
							} else {
								if (!_template.getParameters().isEmpty()) {
									XmtParameters ps = (XmtParameters) _template.getParameters().get(0);
									XmtParameter p = ps.getParameter(name);
									if (p != null)
										ctx.setVariable(name, p.getValue());
									else
										num1 = false;
								}
							}
							if (num1)
								continue;
						}
						logger.warn("表示引用无效变量： $" + name);
						ok = false;
						break;
					}
				}
			}

			if (ok) {
				RpnOperand op = compiled.execute(ctx);
				if (op != null) {
					// True means boolean-true text or numeric 1. False means numeric 0 or valid
					// boolean-false text.
					if (XmlBoolean.valueOf(op.getStrValue()) || op.getNumValue() == 1)
						return true; // case +
					else if (op.getNumValue() == 0
							|| (XmlBoolean.isValid(op.getStrValue()) && !XmlBoolean.valueOf(op.getStrValue())))
						return false; // case -

					op.getStrValue();
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			logger.error("Eval ControlRange.ValueExpression " + range.getValueExpression(), e);
		}

		return null;
	}

	private boolean isDomControlHidden(ElementSpan span, MapSection section) {
		if (section == null)
			return false;

		// The element comes from the span, or else from the section's control found by name, which
		// must be unique.
		XdmElement element = (span != null ? span.element : null);

		if (span == null) {
			List<?> ctrlList = _activeDocument.getContentControlsFromName(section.getName());
			if (ctrlList == null || ctrlList.size() == 0) {
				return false;
			} else if (ctrlList == null || ctrlList.size() != 1) {
				return false;
			}
			element = ((IWordControl) ctrlList.get(0)).getDom();
		}

		if (element == null)
			return false;

		try {
			WordDocument doc = element.getOwnerDocument() instanceof WordDocument
					? (WordDocument) element.getOwnerDocument() : null;
			WordDocument doc1 = doc != null ? doc : _activeDocument;
			ContentOutControlInfo controlInfo = new ContentOutControlInfo();
			GenericMutable<String> range1 = new GenericMutable<>();

			List<XdmElement> children = XdmHelper.GetTypedChildren(element, "sdt");

			// The element must hold exactly one direct sdt child that is a content control mapped
			// to an item with control ranges.
			if (children == null || children.size() != 1)
				return false;

			XdmElement ctrlElement = children.get(0);
			IWordControl ctrl = ctrlElement instanceof WdContentControl ? (WdContentControl) ctrlElement : null;

			if (ctrl == null)
				return false;

			IMapInfo mi = mapping.getMapping(ctrl.getDom());
			if (!(mi instanceof MapItemType))
				return false;

			MapItemType controlItem = (MapItemType) mi;

			CRange[] cranges = controlItem.getCRanges();
			if (cranges == null || cranges.length == 0)
				return false; // 没有映射行

			String ctrlValue = getControlValue2(ctrl, null, controlInfo, controlItem);
			// Both the prevalue match and the expression use the formatted text, not the raw
			// control value.
			String ctrlTextValue = formatValue2(ctrl, ctrlValue, controlItem, null, range1);

			boolean checked = ctrl.getInnerText().contains("√");
			int optionCount = controlItem.getOptionCount();
			if (optionCount == 0)
				return false; // 文本控件没有选项

			for (CRange range : cranges) {
				boolean result = StringUtils.isEmpty(range.getPrevalue())
						? (optionCount == 2 && (StringUtils.equals(ctrlTextValue, "false")))
								|| (optionCount == 3 && (StringUtils.equals(ctrlTextValue, "NA")))
						: StringUtils.equals(range.getPrevalue(), ctrlTextValue);

				if (!StringUtils.isEmpty(range.getValueExpression())) { // Condition
					Boolean r1 = evaluateValueExpression(range, ctrlTextValue, checked);
					if (r1 == null)
						continue;

					result = r1.booleanValue();

					if (!range.getValueExpression().startsWith("=") && optionCount == 2)
						result = !result;
				}

				CRangeType crt = range.getCType();

				if (controlItem.getCRanges().length == 1) {
					if (crt == CRangeType.Delete)
						return result;
					else
						return !result;
				} else {
					// 扩展存在同一选项控制不同数据块的情况，d1c1c2c1d2
					int order = section.getOrder(true);
					IMapInfo startInfo = mapping.getMapping(range.getStartName());
					IMapInfo endInfo = mapping.getMapping(range.getEndName());

					if (startInfo != null && endInfo != null) {
						if (startInfo.getOrder(true) <= order && order <= endInfo.getOrder(true)) {
							if (crt == CRangeType.Delete)
								return result;
							else
								return !result;
						}
					} else {
						if (result) {
							if (crt == CRangeType.Delete)
								return result;
							else
								return !result;
						}
					}
				}

			}

		} catch (Throwable e) {
			logger.error("is single shifou control", e);
		}
		return false;
	}

	// 将嵌套的同名元组展开到父节点下，并把原元组的其余子节点复制到各展开的元组中
	private void flattenTuple(DocumentMapping mapping, MapSection section, XdmElement element) {
		XbrlConcept tupleConcept = this.getTaxonomySet().getConcept(section.getTupleConcept());
		// Flattening applies only when the element is itself the section's tuple concept. For
		// example, parent > T(a, b, T1, T2) becomes parent > T1(..., a, b), T2(..., a, b), with
		// copies of a and b appended after each tuple's own children.
		if (tupleConcept == null || !tupleConcept.getQName().equals(element.getNodeName()))
			return;

		List<XdmElement> children = XdmHelper.getTypedChildren(element, element.getNodeName());
		if (children == null || children.size() == 0)
			return;

		XdmElement parent = (XdmElement) element.getParent();

		for (XdmElement child : children) {
			XdmElement current = (XdmElement) child;

			// Climb to the ancestor that sits directly under the element. The whole branch then
			// moves before the element, which keeps the document order of the expanded tuples.
			while (current.getParent() != element) {
				current = current.getParent();
			}
			parent.insertBefore(current, element);
		}

		// Once the moved branches are gone, only the shared children stay under the element. They
		// are copied below, so the element must stay detached but readable until the copy loop
		// ends.
		parent.removeChild(element);
		if (element instanceof Fact)
			this.removeFact((Fact) element);

		XdmDocument doc = element.getOwnerDocument();
		for (XdmElement child : children) {
			for (XdmElement tmpN : element.elements()) {
				try {
					// Each expanded tuple gets its own deep copy, registered as a fact so the
					// builder's fact list matches the tree.
					XdmNode n1 = doc.importNode(tmpN, true);
					child.appendChild(n1);
					if (n1 instanceof Fact)
						this.addFact((Fact) n1);
				} catch (DataModelException e) {
					logger.error("clone node", e);
				}
			}
			if (child instanceof Fact) {
				XbrlHelper.normalizeTuple((Fact) child);
			}
		}

		// The originals left under the detached element are no longer in the instance, so they are
		// unregistered after copying.
		for (XdmElement element1 : element.elements()) {
			if (element1 instanceof Fact)
				this.removeFact((Fact) element1);
		}
	}

}
