package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.SimpleRule;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger = Logger
			.getLogger(XbrlInstanceBuilder.class);
	private boolean asyncJumpOrColor;

	static class ControlRowPair {
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() { return control;}
		WdRow getRow2() {return row;}
		
		ControlRowPair(WdContentControl control1, WdRow row2) {
			control = control1;
			row = row2;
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

		/**
		 * The hash needs a non-null tuple; equality is by reference on both tuple and table, so
		 * equal pairs always hash alike.
		 */
		@Override
		public int hashCode() {
			return this.tuple.hashCode() * 31
					+ (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TupleTable) {
				TupleTable other = (TupleTable) obj;
				return other.table == this.table && other.tuple == this.tuple;
			}
			return false;
		}
	}

	
	// 根据列类型检查值是否满足要求
	boolean checkColumnType(Fact fact, MapItemType type, IWordControl control) {
		// Returns true only when no error message was produced. A missing type, template, fact or
		// text, and any thrown error, all give false.
		try
		{
			if (type == null || _template == null || fact == null || StringUtils.isEmpty(fact.getInnerText()))
				return false;
			String columnType = type.getColumnType();
			if (StringUtils.isEmpty(columnType)) {
				if (!_hasColumnTypeConfig)
					return false;
				// Falls back to the template's column_type section, keyed by concept, only when
				// the template declares such config.
				IniReader reader = loadTemplateConfig();
				if (reader != null) {
					columnType = reader.getValue("column_type", type.getConcept());
				}
				if (StringUtils.isEmpty(columnType))
					return false;
			}

			String dbType = _template.getDbType();
			String typeInfo = CLRString.trimAll(columnType.toUpperCase().trim());
			String innerText = fact.getInnerText();
	
			String typeName = type.toString();
			if (control != null && !StringUtils.isEmpty(control.getTitle())) {
				typeName = control.getTitle();
			}

			if (!StringUtils.isEmpty(dbType))
				dbType = dbType.toUpperCase().trim();

			String errorMsg = null;
			String scaleMsg = null;

			if (typeInfo.startsWith("VARCHAR") // VARCHAR, VARCHAR2
					&& dbType.startsWith("ORACLE")) // ORACLE_GB18030,
													// ORACLE_UTF8...
			{
				// With no readable length in parentheses the limit stays 1.
				int maxLen = 1;
				int left = typeInfo.indexOf("(");
				int right = typeInfo.indexOf(")");
				if (left != -1 && right > left)
					maxLen = Int32.parse(
							typeInfo.substring(left + 1, right), maxLen);

				int realLen = innerText.length();
				// Oracle limits count bytes in the database charset: with ORACLE_UTF8, four CJK
				// characters are 12 bytes and fail VARCHAR2(10). Other Oracle types count
				// characters.
				if (dbType.startsWith("ORACLE_GB"))
					realLen = innerText.getBytes(CLRString.GB18030).length;
				else if (dbType.startsWith("ORACLE_UTF8"))
					realLen = innerText.getBytes(CLRString.UTF8).length;

				if (realLen > maxLen) {
					// Messages quote at most 20 characters of the input, followed by "..." when
					// cut.
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”超过{2}个字节长度限制，实际长度：{3}", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText, maxLen,
									realLen);
				}
			} else if (typeInfo.startsWith("NVARCHAR")  // MSSQL, MySQL
					|| typeInfo.startsWith("VARCHAR")) {
				// Without a declared length MySQL allows 255 characters, other databases 1.
				int maxLen = "MYSQL".equals(dbType) ? 255 : 1;
				int left = typeInfo.indexOf("(");
				int right = typeInfo.indexOf(")");
				if (left != -1 && right > left)
					maxLen = Int32.parse(
							typeInfo.substring(left + 1, right), maxLen);

				int realLen = innerText.length();

				if (realLen > maxLen) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”超过{2}个字符长度限制，实际长度：{3}", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText, maxLen,
									realLen);
				}
			} else if (typeInfo.contains("NUMBER") || typeInfo.contains("DECIMAL")) {
				BigDecimal v = Decimal.parse(innerText);
				if (v == null) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”非数值类型", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				} else
				{
					// Without a precision the limits are 38 integer digits and no decimals.
					int maxInteger = 38;
					int maxRemainder = 0;
					int left = typeInfo.indexOf("(");
					int spl = left == -1 ? -1 : typeInfo.indexOf(",", left);
					int right = left == -1 ? -1 : typeInfo.indexOf(")");
					if (left != -1 && right > left)
					{
						if (spl > left)
						{
							// NUMBER(p,s) allows p-s integer and s decimal digits, e.g.
							// NUMBER(10,2) gives 8 and 2; an unreadable or inverted pair ends the
							// check as failed with no message.
							int t = Int32.parse(typeInfo.substring(left + 1, spl), -1);
							int t2 = Int32.parse(typeInfo.substring(spl + 1, right), -1);
							if (t == -1 || t2 == -1 || t2 > t)
								return false;
							maxInteger = t - t2;
							maxRemainder = t2;
						}
						else
						{
							maxInteger = Int32.parse(
									typeInfo.substring(left + 1, right), -1);
							if (maxInteger == -1)
								return false;
						}
					}
					
					String vStr = v.abs().toPlainString();
					int n2 = vStr.indexOf(".");
					// Integer digits are counted on the absolute value, and a leading "0" before
					// the point counts as zero digits. Example: -123.456 gives 3 integer and 3
					// decimal digits, 0.05 gives 0 and 2.
					int intLen = n2 == -1 ? vStr.length() : vStr.startsWith("0") ? 0 : n2;
					
					if (intLen > maxInteger)
					{
						errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”整数长度超过{2}位限制", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, maxInteger);
					}
					
					int remainder = n2 == -1 ? 0 : vStr.length() - n2 - 1;
					if (remainder > maxRemainder)
					{
						scaleMsg = maxRemainder == 0 ? formatPlaceholders("“{0}”输入的内容“{1}”应为整数，现有{2}位小数", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, remainder) : formatPlaceholders("“{0}”输入的内容“{1}”小数部分长度超过{2}位限制", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, maxRemainder);
					}
				}
			} else if (typeInfo.contains("DATE")) {
				// Values containing ":" are accepted without date validation.
				if (!innerText.contains(":")
						&& !DataFixer.isValiateDate(innerText, true)) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”不是一个有效的日期", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				}
			} else if (typeInfo.contains("BOOLEAN")) {
				// Accepted when XmlBoolean reads it as true or it is exactly "false" or "0".
				if (!XmlBoolean.valueOf(innerText)
						&& !"false".equals(innerText) && !"0".equals(innerText)) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”不是一个有效的布尔值", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				}
			}

			if (!StringUtils.isEmpty(errorMsg)) {
				XbrlMessage msg = new XbrlMessage("COMMON", errorMsg, MsgLevel.Error,
						null);
				msg.setTag(getAxisLocation(control));
				sendMessage(msg);
			}
			
			// Too many decimal places is reported at the template's scale level and does not by
			// itself make the check fail; only errorMsg decides the result.
			if (!StringUtils.isEmpty(scaleMsg)) {
				XbrlMessage msg = new XbrlMessage("COMMON", scaleMsg, _template.getScaleErrorLevel(),
						null);
				msg.setTag(getAxisLocation(control));
				sendMessage(msg);
			}
			
			if (errorMsg == null)
				return true;
			else
				return false;
		}
		catch(Throwable e)
		{
			logger.error("check item column type: ", e);
			return false;
		}
	}

	/**
	 * Does nothing unless asyncJumpOrColor is set, and nothing when either fact is null or the old
	 * fact has no table tag.
	 */
	private void appendFactTag(Fact fact, Fact oldFact) {
		if (!asyncJumpOrColor)
			return;

		if (fact == null || oldFact == null)
			return;
		
		String index = oldFact.getAttributeValue(WordDocument.gbiccTag);
		if (StringUtils.isEmpty(index))
			return;

		String axis = oldFact.getAttributeValue(WordDocument.gbcAxis);
		String idx = null;
		if (StringUtils.isEmpty(axis))
			idx = oldFact.getAttributeValue(WordDocument.gbcId);
			
		// Builds "t=<tag>" plus ",x=<axis>", or ",i=<id>" when there is no axis; e.g. tag 3 and
		// axis 2 give "t=3,x=2". Entries are joined with "|" and one already contained is not
		// added again.
		String data = "t=" + index; //table
		if (!StringUtils.isEmpty(axis))
			data += ",x=" + axis;
		if (!StringUtils.isEmpty(idx))
			data += ",i=" + idx;
		
		String oldData = fact.getAttributeValue(WordDocument.gbcOthr);
		if (StringUtils.isEmpty(oldData))
			fact.setAttribute(WordDocument.gbcOthr, data);
		else
		{
			if (!oldData.contains(data))
				fact.setAttribute(WordDocument.gbcOthr, oldData+"|"+data);				
		}
	}

	
	//  处理货币单位转换
	private Fact[] convertMonetaryValue(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Any failure returns just the original fact. Values are logged only when the script split
		// into more than one.
		try {
			Fact[] list = splitMonetaryValue(mainFact, script, concept,
					localScale);

			if (logger.isInfoEnabled()) {
				if (list != null && list.length > 1) {
					logger.info("process multiple currency value: " + script);
					for (Fact f : list) {
						logger.info("value: " + f.getInnerText() + " "
								+ f.getUnitRef());
					}
				}
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Fact[] { mainFact };
		}
	}

	private Fact[] convertNumericValue(Fact fact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Any failure returns just the given fact.
		try {
			Fact[] list = scaleSimpleNumeric(fact, script, concept, localScale);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Fact[] { fact };
		}
	}

	private Fact[] scaleSimpleNumeric(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Only a single currency-free value with an explicit scale is rewritten, as value times
		// scale with decimals recomputed; every other input returns the fact unchanged.
		if (concept.isSimpleNumeric()) {
			if (StringUtils.isEmpty(script) || StringHelper.isDecimal(script))
				return new Fact[] { mainFact };
			CurrencyValue[] cvs = CurrencyValue.parse(script
					.trim(), ensureCurrencyCodeMap(), repository); // 只解析数字类型中的货币和单位
			if (cvs == null || cvs.length == 0 || cvs.length != 1)
				return new Fact[] { mainFact };
			CurrencyValue cv = cvs[0];

			// 数字格式中，如果输入带货币单位，则无效
			if (!cv.isValid() || !cv.ContainScale()
					|| !StringUtils.isEmpty(cv.Currency()) || cv.CurrencyPrefix())
				return new Fact[] { mainFact };

			BigDecimal v1 = Decimal.parse(cv.Value);
			if (v1 == null)
				return new Fact[] { mainFact };

			mainFact.setInnerText(v1.multiply(cv.Scale()).toPlainString());
			mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), cv.Scale()));
		}
		return new Fact[] { mainFact };
	}

	// 返回可能有多个值
	private Fact[] splitMonetaryValue(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {

		// Non-monetary concepts, empty text and plain numbers return the fact unchanged. The first
		// parsed value always goes into mainFact, and each further value becomes a new fact.
		if (concept.isMonetaryItem()) {
			if (StringUtils.isEmpty(script)
					|| Decimal.parse(script) != null)
				return new Fact[] { mainFact };
			CurrencyValue[] cvs = CurrencyValue.parse(script.trim(),
					ensureCurrencyCodeMap(), repository); // 在货币类型中识别所有的情况
			if (cvs == null || cvs.length == 0)
				return new Fact[] { mainFact };

			// 先检查是否存在不同的货币代码、相同的货币代码错误表示为不同的货币
			Set<String> cc = new HashSet<String>();
			for (CurrencyValue c : cvs) {
				String s = c.Currency();
				if (s == null)
					s = "";
				cc.add(s);
			}
			// A repeated currency code, with no code counted as "", means one currency was written
			// several ways, so the cell is kept whole rather than split.
			if (cc.size() != cvs.length) {
				logger.info("忽略币种拆分："+mainFact.toString());
				return new Fact[] { mainFact };
			}

			String oldUnit = mainFact.getUnitRef();

			CurrencyValue first = cvs[0];
			if (!StringUtils.isEmpty(first.Currency())) {
				String id = getCurrencyStdUnit(first.Currency());
				if (!StringUtils.isEmpty(id)) {
					mainFact.setUnitRef(id);
				}
			}

			if (first.ContainScale()) {
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(Decimal.multiply(localValue,
							first.Scale()).toPlainString());
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), first.Scale()));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, first.Scale()));
				}
			} else if (first.CurrencyPrefix() && (localScale.compareTo(BigDecimal.ZERO) != 0 && localScale.compareTo(BigDecimal.ONE)!= 0)) {
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(Decimal.multiply(localValue,
							localScale).toPlainString()); 
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), localScale));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
				}
			}
			else if (StringUtils.isEmpty(first.Currency()) && !first.ContainScale()) // 纯数字
			{
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(localValue.multiply(localScale)
							.toString());
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), localScale));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
				}
			}
			else
			{
				mainFact.setInnerText(first.Value);
				mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
			}

			if (cvs.length > 1) {
				List<Fact> list = new ArrayList<Fact>();
				list.add(mainFact);
				Fact last = mainFact;
				for (int i = 1; i < cvs.length; i++) {
					Fact fact = instance.createFact(mainFact.getNodeName());
					try
					{
						for(Node n : mainFact.getAttributes())
						{
							fact.setAttribute(n.getNodeName(), n.getStringValue());
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Each new fact goes after the previous one, so siblings keep the order of the
					// input text; with no parent the fact exists only in the returned array.
					if (mainFact.getParent() != null) {
						mainFact.getParent().insertAfter(fact, last);
					}
					// Copied attributes carry the first value's converted unit, so each extra fact
					// restarts from the unit the cell had before splitting and only switches when
					// its own currency maps to a standard unit.
					fact.setUnitRef(oldUnit);
					last = fact;
					CurrencyValue curr1 = cvs[i];
					if (!StringUtils.isEmpty(curr1.Currency())) {
						String id = getCurrencyStdUnit(curr1.Currency());
						if (!StringUtils.isEmpty(id)) {
							fact.setUnitRef(id);
						}
					}
					if (curr1.ContainScale()) {
						BigDecimal v1 = Decimal.parse(curr1.Value);
						if (v1 != null) {
							fact.setInnerText(Decimal.multiply(v1,
									curr1.Scale()).toPlainString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), curr1.Scale()));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), curr1.Scale()));
						}
					} else if (curr1.CurrencyPrefix() && (localScale.compareTo(BigDecimal.ZERO) != 0 && localScale.compareTo(BigDecimal.ONE)!= 0)) {
						BigDecimal v1 = Decimal.parse(curr1.Value);
						if (v1 != null) {
							fact.setInnerText(Decimal.multiply(v1, localScale)
									.toPlainString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
					}
					else if (StringUtils.isEmpty(curr1.Currency()) && !curr1.ContainScale()) // 纯数字
					{
						BigDecimal localValue = Decimal.parse(curr1.Value);
						if (localValue != null) {
							fact.setInnerText(localValue.multiply(localScale)
									.toString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
					}
					else
					{
						fact.setInnerText(curr1.Value);
						fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
					}
					list.add(fact);
				}

				Fact[] arrays = new Fact[list.size()];
				return list.toArray(arrays);
			}
		}

		return new Fact[] { mainFact };
	}

	private void checkRequiredControls(XdmElement context, IMapInfo map) {
		if (_activeDocument == null || context == null || map == null
				|| map.getChildren() == null)
			return;

		// Controls are looked up in the context's own Word document when it is one, else in the
		// active document.
		XdmDocument doc = context.getOwnerDocument();
		WordDocument wd = doc instanceof WordDocument ? (WordDocument) doc
				: null;
		if (wd == null)
			wd = _activeDocument;

		// Child regions and tuples are checked recursively only when their control lies inside the
		// current context.
		for (IMapInfo info : map.getChildren()) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				SimpleRule rule = item.getRequiredRule(false);
				if (rule != null) {
					String key = item.name;
					// Items without a name cannot be looked up and are skipped.
					if (StringUtils.isEmpty(key))
						continue;

					// 检查域
					boolean found = wd.constainsControl(key, context);
					// 检查区域
					try {
						MapRegion region = map instanceof MapRegion ? (MapRegion) map
								: null;
						// A required item missing from the context is also searched for in the
						// region's enclosing true section before it counts as absent.
						if (!found && region != null && region.getTrueSection() != null) {
							XdmElement sect = XdmHelper.getParentWithControlTag(
									context, region.getTrueSection());
							if (sect != null) {
								found = wd.constainsControl(key, sect);
							}
						}
					}catch(Throwable e) {
						logger.error("find control in section:", e);
					}

					// Missing items are reported unless their range has been removed.
					if (!found) {
						if (!isRangeRemoved(item, context))
							sendMessage(new XbrlMessage(
								"MUST",
										item.toString() + " " + "必填",
										rule.getMsgLevel(), null));
					}
				}
			} else if (info instanceof MapRegion || info instanceof MapTuple) {
				IWordControl sectControl = wd
						.getContentControlFromName(info.getName());
				if (sectControl != null && sectControl.isDecedantOf(context))
					checkRequiredControls(sectControl.getDom(), info);
			}
		}
	}

	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

}
