package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.template.MatchResult;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.XdmElement;

public abstract class XbrlBuilderBase extends BaseBuilder implements
		IXbrlBuilder {
	private static final Logger logger = Logger
			.getLogger(XbrlBuilderBase.class);
	XbrlInstance instance;
	DocumentMapping mapping;

	protected XmtTemplate _template;

	Map<QName, List<Fact>> factsByName;
	int counter;

	ServerContext serverContext;
	CellGroupCopy emptyGroup = new CellGroupCopy(null);

	/**
	 * Copies only the identifying fields of a group. A null source gives a group with id "", which
	 * is used for emptyGroup.
	 */
	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> extraValues;

		CellGroupCopy(CellGroup cg) {
			if (cg != null) {
				this.setConceptName(cg.getConceptName());
				this.setGroupType(cg.getGroupType());
				this.setId(cg.getId());
				this.setName(cg.getName());
				this.setParentId(cg.getParentId());
				this.setAction(cg.getAction());
			} else
				this.setId("");
		}
	}

	Map<Fact, IWordControl> controlByFact = new HashMap<Fact, IWordControl>();

	/**
	 * Routes handler messages into this builder's own message stream.
	 */
	private class BuilderHandlerContext extends HandlerContext {
		public void sendMessage(XbrlMessage e) {
			XbrlBuilderBase.this.sendMessage(e);
		}
	}

	private String matchOptions(IWordControl control, String value,
			MapItemType fi, XdmElement de, GenericMutable<BigDecimal> total,
			XmtSelect ctrl) {
		// Reset here. Nothing else in this method changes total.
		total.value = BigDecimal.ZERO;
		String srcValue = value;

		MatchResult m = new MatchResult();
		m.setDTS(this.getTaxonomySet());
		m.setMapping(this.getMapping());

		XmtOption other = null;
		List<String> ss = new ArrayList<String>();
		ss.add(value);

		boolean single = fi.getControlType() != ControlType.MultipleCombobox
				&& fi.getControlType() != ControlType.CustomMultiCheck;

		// For multi-select, whole option texts are taken out first so that an option containing
		// "、" is not split. Example: "A、B、C" with option "B、C" gives the pieces "B、C" and "A".
		if (!single) {
			ss.clear();
			// 多选时先取出文本中整体出现的选项，剩余部分再按顿号拆分
			if (value.contains("、")) {
				for (XmtOption opt : ctrl.getOptions()) {
					if (StringUtils.isEmpty(opt.getFormat())) {
						String subs = StringUtils.replace(value, opt.getText(),
								"");
						if (!StringUtils.equals(value, subs)) {
							ss.add(opt.getText());
							value = subs;
						}
					}
				}
				String s = value;
				// Repeats until stable, so "A、、、B" becomes "A、B". Then one leading and one
				// trailing "、" left by the removals are dropped.
				while (true) {
					s = StringUtils.replace(value, "、、", "、"); // 去掉多余的顿号
					if (StringUtils.equals(value, s)) {
						if (value.startsWith("、"))
							value = value.substring(1);
						if (value.endsWith("、"))
							value = value.substring(0, value.length() - 1);
						break;
					}
					value = s;
				}
			}
			// No empty pieces are produced here. An empty value yields no pieces at all, so ok
			// stays true.
			for (String s : StringUtils.split(value, '、'))
				ss.add(s);
		}
		boolean ok = true;
		for (String s : ss) {
			boolean matched = false;
			for (XmtOption opt : ctrl.getOptions()) {
				if (opt.isOtherItem()) {
					other = opt;
					continue;
				}
				if (opt.isMatch(s, m)) {
					matched = true;
					if (!StringUtils.isEmpty(opt.getTypeValue())
							&& !StringUtils.isEmpty(opt.getTypeConcept())) {
						String[] concepts = StringUtils.split(
								opt.getTypeConcept(), '|');
						String[] values = StringUtils.split(
								opt.getTypeValue(), '|');

						// Type concepts and values are paired by position. A concept with no
						// matching value gets "", e.g. "A|B" with "1" gives A="1" and B="".
						for (int i = 0; i < concepts.length; i++) {
							String concept = concepts[i].trim();
							applyTypeValue(i < values.length ? values[i] : "",
									concept, control, fi, de, ctrl, m);
						}
					}

					// X and Y are read from the shared m right after this option's match.
					if (!StringUtils.isEmpty(m.getX())
							&& !StringUtils.isEmpty(opt.getXConcept())) {
						applyConceptValues(opt.getXConcept(), m.getX(),
								control, m, fi, de, ctrl);
					}
					if (!StringUtils.isEmpty(m.getY())
							&& !StringUtils.isEmpty(opt.getYConcept())) {
						applyConceptValues(opt.getYConcept(), m.getY(),
								control, m, fi, de, ctrl);
					}

					if (single) {
						if (control != null)
							control.getDom().setAttribute("validOption", "true");
						return m.getValue();
					}
				}
			}
			// The other option is remembered from the loop above and stays set for later pieces.
			// For multi-select it is tried even after a regular option matched. For single-select
			// it is tried only when no regular option matched, because a regular match returns
			// early.
			if (other != null && other.isMatch(s, m)) {
				matched = true;
				if (!StringUtils.isEmpty(other.getTypeValue())
						&& !StringUtils.isEmpty(other.getTypeConcept())) {
					String[] concepts = StringUtils.split(
							other.getTypeConcept(), '|');
					String[] values = StringUtils.split(other.getTypeValue(),
							'|');

					for (int i = 0; i < concepts.length; i++) {
						String concept = concepts[i].trim();
						applyTypeValue(i < values.length ? values[i] : "",
								concept, control, fi, de, ctrl, m);
					}
				}
				if (!StringUtils.isEmpty(m.getX())
						&& !StringUtils.isEmpty(other.getXConcept())) {
					applyConceptValues(other.getXConcept(), m.getX(), control,
							m, fi, de, ctrl);
				}
				if (!StringUtils.isEmpty(m.getY())
						&& !StringUtils.isEmpty(other.getYConcept())) {
					applyConceptValues(other.getYConcept(), m.getY(), control,
							m, fi, de, ctrl);
				}
				if (single) {
					if (control != null)
						control.getDom().setAttribute("validOption", "true");
					return m.getValue();
				}
			}
			// For multi-select, validOption is set only when every piece matched something.
			ok = ok && matched;
		}
		if (ok) {
			if (control != null)
				control.getDom().setAttribute("validOption", "true");
		}

		// Multi-select, and single-select with no match, return the text as given, not a mapped
		// value.
		return srcValue;
	}

	boolean applyTypeValue(String value, String concept, IWordControl ctrl,
			MapItemType fi, XdmElement de, XmtSelect op, MatchResult m) {
		return false;
	}

	/**
	 * Each '|' entry is a '+' expression whose terms are concept names (replaced by mValue),
	 * quoted literals, numbers or plain text. The last term naming a concept becomes the target;
	 * with none, the whole entry is passed as the concept. Examples with mValue "5": "c1+10" gives
	 * "15", "10+c1" gives "15", "'x'+c1" gives "x5".
	 */
	private void applyConceptValues(String conceptValues, String mValue,
			IWordControl ctrl, MatchResult m, MapItemType fi, XdmElement de,
			XmtSelect op) {
		String[] ss = StringUtils.split(conceptValues, '|');
		String oldValue = mValue;
		for (int i = 0; i < ss.length; i++) {
			String concept = ss[i].trim();
			String[] vs = StringUtils.split(concept, '+');
			String value = "";
			// null before any term, true after a literal or text term, false after a number.
			// mValue is added numerically only when the previous term was a number and both sides
			// parse; otherwise it is appended as text.
			Boolean valid = null;
			for (String v : vs) {
				if (this.getTaxonomySet().getConcept(v.trim()) != null) {
					concept = v;

					if (valid == null || valid
							|| Decimal.parse(oldValue) == null
							|| Decimal.parse(value) == null)
						value += oldValue;
					else
						value = Decimal.parse(value).add(Decimal.parse(oldValue)).toPlainString();
				} else if (v.startsWith("'") || v.startsWith("\"")) {
					valid = true;
					String s = v;
					if (v.charAt(0) == v.charAt(v.length() - 1))
						s = v.substring(1, v.length() - 1);
					value += s;
				} else if (Decimal.parse(v.trim()) != null) {
					valid = false;
					if (StringUtils.isEmpty(value))
						value = v.trim();
					else if (Decimal.parse(value) == null)
						value += v;
					else
						value = Decimal.parse(value).add(Decimal.parse(v.trim())).toPlainString();
				} else {
					valid = true;
					value += v;
				}
			}
			applyTypeValue(value, concept, ctrl, fi, de, op, m);
		}
	}

	void checkColumnLengths() {
		try {
			if (_template == null)
				return;
			StoreMeta sm = _template.getStoreMeta();
			if (sm == null || sm.getStoreDates() == null
					|| sm.getStoreDates().size() == 0)
				return;
			TaxonomySet dts = this.instance.getOwnerDTS();
			for (StoreMeta c : sm.getStoreDates()) {
				if (StringUtils.isEmpty(c.getConcept())
						|| c.getTypeLength() <= 0)
					continue;
				XbrlConcept xc = dts.getConcept(c.getConcept());
				if (xc == null)
					continue;
				QName qName = xc.getQName();
				List<Fact> facts = this.factsByName.get(qName);
				if (facts == null)
					continue;
				boolean stringItem = xc.isStringItem();
				boolean simpleNumeric = xc.isSimpleNumeric();
				for (Fact f : facts) {
					String s = f.getInnerText();
					if (s != null)
						s = s.trim();
					if (s == null || StringUtils.isEmpty(s))
						continue;
					if (stringItem) {
						if (c.getTypeLength() == -1) // 不检查
							continue;
						if (c.getTypeLength() >= s.length())
							continue;
						XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
								"“" + this.getLabel(f) + "”的内容长度超过数据库指定长度("
										+ c.getTypeLength() + ")", MsgLevel.Warning,
								null);
						msg.setTargetFact(f);
						this.sendMessage(msg);
					} else if (simpleNumeric && c.getTypeLength() > 0) {
						// The integer digits (including any sign) plus the decimals capped at
						// typeDecimals must fit typeLength. Example: length 5, decimals 2,
						// "123.456" passes 3+2=5 but still gets the decimals warning below.
						String[] ss = StringUtils.split(s, '.');
						int l1 = ss[0].length();
						int l2 = ss.length == 2 ? ss[1].length() : 0;
						if (l2 > c.getTypeDecimals())
							l2 = c.getTypeDecimals();
						if (l1 + l2 > c.getTypeLength()) {
							XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
									"“" + this.getLabel(f) + "”的内容长度超过数据库指定长度("
											+ c.getNumberLength() + ")" + s,
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
						
						if (ss.length == 2 && ss[1].length() > c.getTypeDecimals()) {
							XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
									"“" + this.getLabel(f) + "”的小数位数超过数据库指定长度("
											+ c.getNumberLength() + ")" + s,
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("compare db col length", e);
		}
	}


	/**
	 * Within each mapping entry, rooted facts tagged with the entry's name must have distinct
	 * trimmed text. Each repeat after the first occurrence is warned.
	 */
	void checkDuplicateNames(Map<IMapInfo, List<Fact>> items) {
		for (Map.Entry<IMapInfo, List<Fact>> e : items.entrySet()) {
			List<String> vals = new ArrayList<String>();
			for (Fact f : e.getValue()) {
				if (f != null && f.isRooted()) {
					if (StringUtils.equals(f.getAttributeValue("tag",
							"http://www.gbicc.net"), e.getKey().getName())) {
						if (f != null && !vals.contains(f.getInnerText().trim())) {
							vals.add(f.getInnerText().trim());
						} else if (f != null && vals.contains(f.getInnerText().trim())) {
							XbrlMessage msg = new XbrlMessage(
									"COMMON",
									"“" + this.getLabel(f)
											+ "”同一组时期下，名称不可重复，请重新填写:" + f.getInnerText().trim(),
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	XbrlConcept findConcept(DocumentMapping mapping, String conceptName) {
		XbrlConcept c = this.instance.getOwnerDTS().getConcept(conceptName);
		if (c != null)
			return c;

		return null;
	}

	private void validateApiLength(MapItemType fi, Fact f, String innerText) {
		try {
			String apsVal = fi.getKeyCode(KeyActionType.ApiLength);
			if (apsVal == null || apsVal.length() == 0
					|| StringUtils.isEmpty(innerText))
				return;
			// A leading "?" downgrades every finding for this item from Error to Warning.
			boolean nil = apsVal.startsWith("?");
			if (nil)
				apsVal = apsVal.substring(1);
			String innerTextShort = innerText;
			if (innerTextShort.length() > 20)
				innerTextShort = innerTextShort.substring(0, 20) + "...";
			if (apsVal.contains("VARCHAR")) {
				int p1 = apsVal.indexOf("(");
				int p2 = apsVal.indexOf(")", p1 + 1);
				if (p1 == -1 || p2 <= p1) {
					logger.warn("错误的Api长度配置：" + apsVal + "@" + fi.getName());
					return;
				}
				// A length that does not parse becomes -1, which skips the check.
				int len = Int32.parse(apsVal.substring(p1 + 1, p2), -1);
				if (len > 0 && innerText.length() > len) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerTextShort + "]"
							+ "超过指定长度(限定" + len + "个字符)";
					this.sendMessage(new XbrlMessage("SELECT_VALUE", msg, ml,
							null), false);
				}
			} else if (apsVal.contains("NUMBER")) {
				int p1 = apsVal.indexOf("(");
				int p2 = apsVal.indexOf(")", p1 + 1);
				if (p1 == -1 || p2 <= p1) {
					logger.warn("错误的Api长度配置：" + apsVal + "@" + fi.getName());
					return;
				}
				String[] ss = StringUtils.split(apsVal.substring(p1 + 1, p2),
						',');
				int len = Int32.parse(ss[0].trim(), 0);
				int len2 = ss.length == 2 ? Int32.parse(ss[1].trim(), 0) : 0;
				String s2 = innerText;
				String[] numSS = StringUtils.split(s2, '.');
				int len3 = numSS.length == 2 ? numSS[1].length() : 0;
				// Uses the declared scale, not the text's decimals. Example: NUMBER(10,2) with
				// "12345678.5" gives 2+8=10, which passes. Its single decimal then triggers the
				// check below.
				int totalLenght = len2 + numSS[0].length();
				if (len > len2) {
					if (totalLenght > len) {
						MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
						String msg = fi.toString() + "[" + innerTextShort + "]"
								+ "长度不符合指定要求(总长度不超过" + len + ")";
						this.sendMessage(
								new XbrlMessage("SELECT_VALUE", msg, ml, null),
								false);
					}
				}

				if (numSS.length == 2 && len2 > len3) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerText + "]"
							+ "小数位数不符合指定要求(应为" + len2 + "位小数)";
					this.sendMessage(
							new XbrlMessage("SELECT_VALUE", msg, ml, null),
							false);
				}
			} else if (apsVal.contains("DATE")) {
				try {
					Date.parseDate(f.getInnerText().trim());
				} catch (DateTimeException e) {
					try {
						DateTime.parseDateTime(f.getInnerText().trim());
					} catch (DateTimeException e1) {
						MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
						String msg = fi.toString() + "[" + innerTextShort + "]"
								+ "应为日期格式";
						this.sendMessage(new XbrlMessage("SELECT_VALUE", msg,
								ml, null), false);
					}
				}
			} else if (apsVal.contains("BOOL")) {
				// Only the four lexical forms of xs:boolean are accepted.
				String b = f.getInnerText().trim();
				if (!"true".equals(b) && !"false".equals(b) && !"1".equals(b)
						&& !"0".equals(b)) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerTextShort + "]"
							+ "应为有效的逻辑值";
					this.sendMessage(new XbrlMessage("SELECT_VALUE", msg, ml,
							null), false);
				}
			}
		} catch (Throwable e) {
			logger.error("Validate ApiLenght Error: ", e);
		}
	}

	public ServerContext getServerContext() {
		return serverContext;
	}

	IWordControl findControl(Fact f) {
		// Returns null both for a null fact and for a fact with no recorded control.
		return f != null ? this.controlByFact.get(f) : null;
	}
}
