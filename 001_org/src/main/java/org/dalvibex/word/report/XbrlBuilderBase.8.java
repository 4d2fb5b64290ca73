package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.BooleanEnum;
import org.dalvibex.word.template.mapping.CheckLevel;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import system.lang.CLRString;
import system.lang.Int32;
import system.message.MessageLevel;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	/**
	 * XBRL实例。
	 */
	XbrlInstance instance;

	protected XmtTemplate _template;

	/**
	 * 自动生成ID的计数器。
	 */
	int counter;

	boolean enabled = true;
	boolean active = true;
	boolean started;
	boolean allowed = true;

	/**
	 * 是否降级校验。
	 */
	boolean consumed;

	/**
	 * 内容控件对应的单元格组。
	 */
	Map<org.dalvibex.word.tagging.IContentControl, CellGroupCopy> controlGroups = new HashMap<org.dalvibex.word.tagging.IContentControl, CellGroupCopy>();

	/**
	 * 实体代码中不允许出现的字符及其替换。
	 */
	private static final String[] escapeFrom;
	private static final String[] asciiDigits;

	static final char[] whitespaceChars;

	@Override
	public CellValue getCellValue(String map, XdmElement parent,
			org.dalvibex.word.tagging.IContentControl control, XdmElement domCtx) {
		// The parent gets an id only when it has none and is not the instance itself. Ids come
		// from the same "T" counter as control groups, so "T1", "T2", ... never repeat within one
		// builder.
		if (parent != null
				&& StringUtils.isEmpty(parent.getAttributeValue(QNameConstants.id))
				&& parent != instance) { // 父元素id不存在则自动生成。
			String id = new StringBuilder("T").append(++counter).toString();
			parent.setAttribute(QNameConstants.id, id);
		}

		// 优先从控件中取值。
		if (control != null) {
			CellValue value = resolveCellValue(map, control);
			if (value != null)
				return value;
		}

		if (parent != null) {
			String gid = parent.getAttributeValue(QNameConstants.id);
			return getCellValue(gid, map, parent, domCtx);
		}
		return null;
	}

	/**
	 * 转化为表格数字项目。
	 * 
	 * @param xid
	 *            控件标签。
	 * @param control
	 *            内容控件。
	 * @return 单元格数据。
	 */
	private CellValue resolveCellValue(String xid,
			org.dalvibex.word.tagging.IContentControl control) {
		CellGroupCopy group = getControlGroup(control);
		if (group != null) {
			CellValue value = findCellValue(group, xid);
			if (value != null) {
				return value;
			}
			org.dalvibex.word.tagging.IContentControl cc2 = control
					.findContentControl(xid);
			if (cc2 != null) {
				String text = cc2.text();
				value = new CellValue();
				value.setGroupId(group.getId());
				value.setName(xid);
				value.setText(text);
				value.setValue(text);
				// Kept under xid so the control text is read once per name within this group.
				group.cellValues.put(xid, value);
				return value;
			}
		}
		return null;
	}

	private CellGroupCopy getControlGroup(
			org.dalvibex.word.tagging.IContentControl control) {
		CellGroupCopy group = controlGroups.get(control);
		if (group != null) {
			return group;
		}
		// EmptyControl.NULL is the root of every group chain. It is cached with id "" and no
		// parent, which ends the recursion below.
		if (control == org.dalvibex.word.tagging.EmptyControl.NULL) {
			group = new CellGroupCopy(null);
			controlGroups.put(control, group);
			return group;
		}

		org.dalvibex.word.tagging.IContentControl parent = control
				.getParentControl();
		if (parent == null) {
			parent = org.dalvibex.word.tagging.EmptyControl.NULL;
		}
		CellGroupCopy parentGroup = getControlGroup(parent);
		// The copy takes the parent group's fields, then its id is replaced by a fresh "T" id, so
		// each control has its own group id.
		group = new CellGroupCopy(parentGroup);
		String id = new StringBuilder("T").append(++counter).toString();
		group.setId(id);

		controlGroups.put(control, group);
		return group;
	}

	/**
	 * 提交校验信息。
	 * 
	 * @param xpath
	 * @param tag
	 */
	void reportMissingElement(String xpath, String tag) {
		StringBuilder msg = new StringBuilder();
		msg.append("元素未找到：").append(xpath);

		XbrlMessage m = new XbrlMessage();
		m.setTag(tag);
		m.setMessage(msg.toString());
		m.setId("0");
		// In degraded mode a missing element is only a warning.
		m.setLevel(consumed ? MessageLevel.Warning : MessageLevel.Error); // 降级报告。
		sendMessage(m);
	}

	/**
	 * 应用降级检查，根据参数确定执行降级。
	 */
	void applyDegradeCheck() {
		// Once degraded, later calls change nothing, so degradation can never be turned off again.
		if (!consumed) {
			if (serverContext != null) {
				if (_template != null) {
					String[] params = serverContext.getRunningParams()
							.getDowngradeReportTypes();
					String type = _template.getReportType();
					if (!StringUtils.isEmpty(type)
							&& ArrayUtils.contains(params, type)) {
						consumed = true;
					}

					// 根据模版属性做降级处理。
					if (_template.getDegradeCheck() != BooleanEnum.None) {
						switch (_template.getDegradeCheck()) {
						case True:
							consumed = true;
							break;
						case False:
							consumed = false;
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 是否降级校验。
	 */
	boolean isDegraded() {
		return consumed;
	}

	/**
	 * 检查一个值是否实体代码。
	 * 
	 * @param value
	 *            输入值。
	 * @return 如果实体是代码返回true否则false。
	 */
	public static boolean isEntityCode(String value) {
		// Integer.MIN_VALUE is the fallback passed to the parse, so any other result means the
		// whole text parsed as an integer and counts as a code. Text that is exactly the minimum
		// int value is therefore not accepted by this test.
		if (Int32.parse(value, Integer.MIN_VALUE) != Integer.MIN_VALUE)
			return true;

		// 含有不允许的字符则不是实体代码。
		String s = StringUtils.replaceEach(value, escapeFrom, asciiDigits);
		if (!StringUtils.equals(value, s)) {
			return false;
		}

		// A non-numeric code must be six characters starting with "S". Null is rejected here,
		// after the two checks above have already been applied to it.
		return value != null && value.startsWith("S") && value.length() == 6;
	}

	/**
	 * 检查一个字符串是否确实是个实体代码。
	 * 
	 * @param value
	 *            输入值。
	 * @return 如果实体是代码返回true否则false。
	 */
	public static boolean isEntityCodeStrict(String value) {
		if (Int32.parse(value, Integer.MIN_VALUE) != Integer.MIN_VALUE)
			return true;

		// 含有不允许的字符则不是实体代码。
		String s = StringUtils.replaceEach(value, escapeFrom, asciiDigits);
		if (!StringUtils.equals(value, s)) {
			return false;
		}

		return value != null && value.startsWith("S") && value.length() == 6;
	}

	/**
	 * 处理实体代码值，去除括号。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatEntityCode(String value) {
		if (value != null)
			value = CLRString.trim(value);
		if (StringUtils.isEmpty(value))
			return "";
		// 处理括号。
		value = StringUtils.replace(value, "（", "(");
		value = StringUtils.replace(value, "）", ")");

		// 去掉括号内部内容。
		int a = value.indexOf("(");
		while (a != -1) {
			int a2 = value.indexOf(")", a + 1);
			if (a2 > a) {
				// 括号内含有实体代码则返回空。
				String inner = value.substring(a + 1, a2);
				// Bracket content is formatted recursively after dropping an "IB" suffix. If it
				// yields any code, the whole value returns "", so "A(123)" gives "".
				inner = formatEntityCode(StringUtils.removeEnd(inner, "IB"));
				if (!StringUtils.isEmpty(inner)) {
					return "";
				}
				value = new StringBuilder().append(value.substring(0, a))
						.append(value.substring(a2 + 1)).toString();
				a = value.indexOf("(");
			} else {
				// An unmatched "(" ends the loop, and the rest of the text is kept as is.
				a = -1;
			}
		}

		// Colons also split here, unlike in formatEntityName. Text made only of separators gives
		// no parts and ends as "" in the join below.
		String[] parts = StringUtils.split(value, " 　\n\r，,、；\t;；：:");
		if (parts.length == 1) {
			String val = StringUtils.removeEnd(parts[0], "IB"); // 删除后缀
			// Everything from the first '.' is dropped, so "600000.SH" is tested as "600000".
			int a2 = val.indexOf(".");
			if (a2 != -1) {
				String val2 = val.substring(0, a2);
				if (isEntityCode(val2)) {
					return val2;
				}
				return "";
			} else {
				if (isEntityCode(val)) {
					return val;
				}
				return "";
			}
		} else {
			// Kept as an int and cast back to char in the join. Parts are joined with "、" only if
			// the input contained one, otherwise with a space.
			int sep = ' ';
			// 含顿号时用顿号分隔，默认空格。
			if (value.contains("、")) {
				sep = '、';
			}
			for (int i = 0; i < parts.length; i++) {
				String val = StringUtils.removeEnd(parts[i], "IB"); // 删除后缀
				parts[i] = val;
				int a2 = val.indexOf(".");
				if (a2 != -1) {
					parts[i] = val.substring(0, a2);
				}
			}
			// Walks backwards so removeAt never shifts an index not yet visited.
			for (int i = parts.length - 1; i > -1; i--) {
				if (!isEntityCode(parts[i])) {
					parts = (String[]) ArrayUtil.removeAt(parts, i);
				}
			}
			return StringUtils.join(parts, (char) sep);
		}
	}

	/**
	 * 处理Token值，移除空格、回车、制表符，合并为一个空格。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatToken(String value) {
		// 首尾不需要空格，移除多个空格为1个。
		if (CLRString.indexOfAny(value, whitespaceChars) >= 0) {
			StringBuilder sb = new StringBuilder();
			// Runs of space, tab, CR and LF collapse to one space, so "  a \t b " becomes "a b".
			// Input with none of whitespaceChars is returned unchanged, including null.
			for (String s : StringUtils.split(value.trim(), " \t" + '\n'
					+ '\r')) {
				if (s.length() == 0)
					continue;
				sb.append(s).append(" ");
			}
			String s = sb.toString();
			sb.setLength(0);
			return CLRString.trim(s);
		}
		return value;
	}

	/**
	 * 处理实体名称：去掉括号内内容，以顿号连接。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatEntityName(String value) {
		if (StringUtils.isEmpty(value))
			return "";
		// 处理括号。
		value = StringUtils.replace(value, "（", "(");
		value = StringUtils.replace(value, "）", ")");

		// 去掉括号内部内容。
		int a = value.indexOf("(");
		while (a != -1) {
			int a2 = value.indexOf(")", a + 1);
			if (a2 > a) {
				value = new StringBuilder().append(value.substring(0, a))
						.append(value.substring(a2 + 1)).toString();
				a = value.indexOf("(");
			} else {
				a = -1;
			}
		}

		String[] parts = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> names = new ArrayList<String>();
		int spl = '、';
		for (int i = 0; i < parts.length; i++) {
			String val = parts[i];
			// Only the text after the first ASCII colon, or failing that the first full-width
			// colon, is kept, so "名称:ABC" gives "ABC".
			int a2 = val.indexOf(":");
			if (a2 != -1) {
				parts[i] = val.substring(a2 + 1).trim();
			} else {
				a2 = val.indexOf("：");
				if (a2 != -1) {
					parts[i] = val.substring(a2 + 1).trim();
				}
			}
			String n = parts[i];
			if (!StringUtils.isEmpty(n)) {
				// These two market names are never kept as entity names.
				if ("银行间市场".equals(n) || "上海证券交易所".equals(n)) {
					continue;
				}
				names.add(n);
			}
		}
		return StringUtils.join(names.toArray(new String[0]), (char) spl);
	}

	/**
	 * 测试辅助功能。
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		System.out
				.println(formatEntityCode("912312银行间市场 192122（银行间市场）"));

		for (String s : StringUtils.split("A|B,C", "|,")) {
			System.out.println(s);
		}
	}

	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> _cellValuesEx;

		CellGroupCopy(CellGroup p) {
			if (p != null) {
				setConceptName(p.getConceptName());
				setGroupType(p.getGroupType());
				setId(p.getId());
				setName(p.getName());
				setParentId(p.getParentId());
				setAction(p.getAction());
			} else {
				setId("");
			}
		}
	}

	private class BuilderHandlerContext extends HandlerContext {

		@Override
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
	}

	/**
	 * 运行时扩展参数集。
	 */
	private Map<String, Object> extraProperties;

	/**
	 * 服务器接口。
	 */
	ServerContext serverContext;

	@Override
	public Object getParameterValue(String localName) {
		// An empty name returns "" rather than null.
		if (StringUtils.isEmpty(localName))
			return "";
		// 优先级先取运行时参数
		if (extraProperties != null) {
			// Runtime parameters shadow template period dates of the same name. A period with an
			// empty value counts as absent.
			Object obj = extraProperties.get(localName);
			if (obj != null)
				return obj;
		}

		// 取模版中取参数，报告期
		if (_template != null) {
			XmtPeriodDate period = _template.getPeriodDate(localName);
			if (period != null && !StringUtils.isEmpty(period.getValue())) {
				return period.getValue();
			}
		}
		return null;
	}

	/**
	 * 设置扩展参数，允许在检查事件中访问参数。
	 * 
	 * @param name
	 *            参数名称。
	 * @param value
	 *            参数值，设置null删除参数。
	 */
	void setParameter(String name, Object value) {
		if (extraProperties == null) {
			extraProperties = new HashMap<String, Object>();
		}
		if (value != null) {
			extraProperties.put(name, value);
		} else {
			extraProperties.remove(name);
		}
	}

	/**
	 * 清理状态，默认不做任何处理。
	 */
	void clearState() {
	}

	/**
	 * 从概念中创建Fact。<br>
	 * 注意返回的Fact已经添加到实例中。
	 * 
	 * @param concept
	 *            概念。
	 * @return Fact数据。
	 */
	Fact createFact2(XbrlConcept concept) {
		if (concept != null) {
			// Needs instance to be set. The fact is both appended to the instance and registered
			// through addFact, so callers must not add it again.
			Fact fact = instance.createFact(concept.getQName());
			instance.appendChild(fact);
			addFact(fact);
			return fact;
		}

		return null;
	}

	/**
	 * 合法选项或多选项值校验。<br>
	 * <p>
	 * 内置支持多选框选项校验，多个选项用短号、制表符方式隔开。
	 * </p>
	 * 
	 * @param c
	 *            控件。
	 * @param type
	 *            控件类型。
	 * @param fact
	 *            事实。
	 * @param value
	 *            选框选项文本或选项值（选项控件文本）。
	 */
	void validateSelectValue(IWordControl c, MapItemType type, Fact fact,
			String value) {

		// API长度校验
		if (_template != null && type != null && !StringUtils.isEmpty(value)
				&& type.containsKeyAction(KeyActionType.ApiLength)) {

			// The API length check runs before the CheckLevel.Ignore test, so it applies even when
			// option checking is ignored.
			validateApiLength(type, fact, value);
		}

		if (_template != null && type != null && !StringUtils.isEmpty(value)
				&& !StringUtils.isEmpty(type.getSelectOptions())) {

			if (type.getCheckOption() == CheckLevel.Ignore) {
				return;
			}
			// 去掉空格、换行
			value = CLRString.trim(value);
			if (StringUtils.isEmpty(value))
				return;
			// 有效选项校验
			if (!StringUtils.isEmpty(type.getSelectOptions())
					&& !StringUtils.isEmpty(value)) {
				if (_template != null) {
					XmtSelect select = _template.getOptions().getSelectById(
							type.getSelectOptions());
					if (select != null) {
						ControlType controlType = type.getControlType();

						boolean valid = select.isValidOption(value);
						if (controlType != ControlType.MultipleCombobox
								&& "clcid-cgi:DongShiJianShiGaoJiGuanLiRenYuanZhiWu"
										.equals(type.getConcept())) {
							// This concept is always treated as multi-select, whatever its control
							// type.
							controlType = ControlType.MultipleCombobox;
						}
						if (!valid && controlType == ControlType.CustomCheckbox) {
							String sep = select.getOptionSeparator();
							if ((StringUtils.isEmpty(sep) || !StringUtils
									.contains(value, sep))
									&& !StringUtils.contains(value, "、")
									&& !StringUtils.contains(value, "|"))
								;
							else {
								// A single checkbox whose text holds the option separator, "、" or
								// "|" is checked as multi-select.
								controlType = ControlType.MultipleCombobox; // 内容包含分隔符
							}
						}
						if (!valid
								&& (controlType == ControlType.CustomMultiCheck || controlType == ControlType.MultipleCombobox)) {
							String content = value;
							for (XmtOption op : select.getOptions()) {
								if (op.isOtherItem()) { // 其他项
									continue;
								}
								// Every non-"other" option text is removed and repeated "、" are
								// collapsed. Leftover "" or "、" means only valid options were
								// used: with options "A" and "B", "A、B" leaves "、" and passes.
								content = StringUtils.replace(content,
										op.getText(), "");
							}

							// 合并连续的分隔符
							while (true) {
								String s = StringUtils.replace(content, "、、",
										"、");
								if (StringUtils.equals(s, content)) {
									break;
								}
								content = s;
							}
							if (StringUtils.isEmpty(content)
									|| "、".equals(content)) {
								valid = true;
							}

							// 增加文本值校验。
							if (!valid) {
								boolean foundError = false;
								String[] parts = StringUtils.split(value, '、');
								for (String part : parts) {
									boolean valid2 = false;
									for (XmtOption value2 : select.getOptions()) {
										if (StringUtils.equals(value2.getText(),
												part)
												|| StringUtils.equals(
														value2.getValue(), part)) {
											valid2 = true;
											break;
										} else {
											if (value2.isOtherItem()) {
												String t = value2.getText();
												// An "other" option also accepts any part that
												// starts with its text.
												if (part.startsWith(t)) {
													valid2 = true;
													break;
												}
											}
										}
									}
									if (!valid2) {
										foundError = true;
										break;
									}
								}
								valid = !foundError;
							}
						}

						// 兼容：可多选“\t”分隔
						if (!valid && value.contains("\t")
								&& type.getControlType() == ControlType.CustomCheckbox) {
							boolean foundError = false;
							String[] parts = StringUtils.split(value, '\t');
							for (String part : parts) {
								boolean valid2 = false;
								for (XmtOption value2 : select.getOptions()) {
									if (StringUtils.equals(value2.getText(),
											part)
											|| StringUtils.equals(
													value2.getValue(), part)) {
										valid2 = true;
										break;
									}
								}
								if (!valid2) {
									foundError = true;
									break;
								}
							}
							valid = !foundError;
						}

						if (select.isCombined() && c != null) { // 验证结果
							String val = c.getDom().getAttributeValue(
									"validOption");
							// Combined selects ignore every result above and take only the
							// control's validOption attribute.
							valid = "true".equals(val);
						}

						if ("_buildInAppliance".equals(select.getId())  // 内置选项
								&& value.contains("不适用")
								&& value.contains("√")) {
							String a = CLRString.trimAll(value);
							int ia = a.indexOf("√");
							// At least three characters must follow "√". "√不适用" must end the
							// trimmed text to give false, while "√适用" followed by anything gives
							// true.
							if ((ia + 4) <= a.length()) {
								String k = a.substring(ia + 1, ia + 3);
								String k2 = a.substring(ia + 1, ia + 4);
								if ("适用".equals(k)) {
									fact.setInnerText("true");
									valid = true;
								} else if ("不适用".equals(k2) && a.length() == (ia + 4)) {
									fact.setInnerText("false");
									valid = true;
								}
							}
						}

						if (!valid) {
							// Each of these degraded-mode exits drops the message entirely.
							if (isDegraded()
									&& ("不适用".equals(value) || "/".equals(value))) {
								return;
							}
							// 增加根据固定值校验。
							if (isDegraded() && value.contains("*")) {
								String s0 = value.substring(0,
										value.indexOf("*"));
								if (!StringUtils.isEmpty(s0)) {
									if (select.isValidOption(s0)) {
										return;
									}
								}
							}

							// 降级时忽略币种类选项。
							String k = type.getKeyCode(KeyActionType.ContentType);
							if (isDegraded()
									&& ("currency".equals(k) || type.toString()
											.contains("币种"))
									&& (value.contains("币种")
											|| value.contains("其他") || value
												.contains("货币"))) {
								return;
							}

							String id = type.toString();
							StringBuilder msg = new StringBuilder();
							msg.append("“").append(id)
									.append("”【").append(value)
									.append("】不在下拉选项中，可能错误。");
							if (type.getControlType() == ControlType.CustomMultiCheck
									|| type.getControlType() == ControlType.MultipleCombobox) {
								msg.append("（可多选，各项之间使用短号分隔）");
							}

							String message = msg.toString();
							MsgLevel level = MsgLevel.Warning;
							// The level follows the item's check option and defaults to warning.
							switch (type.getCheckOption()) {
							case Error:
								level = MsgLevel.Error;
								break;
							case Fatal:
								level = MsgLevel.Fatal;
								break;
							default:
								break;
							}
							XbrlMessage m = new XbrlMessage("SELECT_VALUE",
									message, level, null);
							// The fact travels with the message so it can still be submitted.
							m.setTargetFact(fact); // 标记需要提交Fact。
							sendMessage(m);
						}
					}
				}
			}
		}
	}
}
