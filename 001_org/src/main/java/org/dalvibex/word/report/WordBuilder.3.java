package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtPlaceholder;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WordBuilder implements IBuilder {
	/**
	 * 日志对象
	 */
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

	private XbrlInstance instance;

	private ContextBuilder contextBuilder;

	private ConfigConnection configConnection;

	private TaxonomySet taxonomySet;

	private Collection<String> names;

	private WordReport wordReport;
	/**
	 * 项目级别的设置，比如TEMPLATE.INI
	 */
	private Map<String, Object> attributes;

	private XmtTemplate template;

	/**
	 * Path from a content control to its placeholder element.
	 */
	private final static String[] placeholderPath = new String[] { "sdtPr", "placeholder" };

	private boolean buildNew = false;

	private DocumentFile documentFile;

	static class StringPair {

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		private String first;

		private String second;

		public String getFirst() {

			return first;
		}

		public String getSecond() {

			return second;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair))
				return false;
			StringPair p = (StringPair) obj;
			if (this.getFirst().equals(p.getFirst()) && this.getSecond().equals(p.getSecond()))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			return this.first.hashCode() * 13 + this.second.hashCode();
		}
	}

	// 按输出样例中的小数位数和数量单位（十、百、千、万、亿）缩放并格式化数值
	private String formatScaledValue(String value, MapItemType mapItem) {
		if (value == null || value.isEmpty())
			return value;

		if (mapItem.getKeyCode() == null)
			return value;

		String keycode = mapItem.getKeyCode(KeyActionType.OutputSample);
		boolean hasChs = false;
		String chs = "";
		// A trailing 元 or 份 is cut off before the sample is parsed and appended again after the
		// number, so it never counts as a scale unit.
		if (keycode.endsWith("元") || keycode.endsWith("份")) {
			hasChs = true;
			chs = keycode.substring(keycode.length() - 1);
			keycode = keycode.substring(0, keycode.length() - 1);
		}

		if (keycode == null)
			return value;

		char[] keycodes = keycode.toCharArray();
		StringBuilder sb = new StringBuilder();
		StringBuilder units = new StringBuilder();
		boolean flag = false;
		boolean end = false;
		// The pattern is the digits plus the first '.'; a second '.' or any non-digit ends it, and
		// every later character goes to units. For example, "0.00万元" gives pattern "0.00", two
		// decimals and units "万".
		for (char c : keycodes) {
			if (c == '.' && !end) {
				if (flag) {
					end = true;
				} else {
					flag = true;
					sb.append(c);
				}

			} else {
				if (!end && Character.isDigit(c)) {
					sb.append(c);
				} else {
					end = true;
					units.append(c);
				}
			}
		}

		if (sb.length() == 0)
			return value;

		int i = sb.toString().indexOf(".");
		int decimalLength = 0;
		if (i != -1) {
			String textafter = sb.substring(i + 1);
			if (textafter != null) {
				decimalLength = textafter.length();
			}
		}

		// Only 十, 百, 千, 万 and 亿 are kept in units, so the unit text passed to parseScale holds no
		// other characters.
		if (units.length() > 0) {
			for (int j = units.length() - 1; j > -1; j--) {
				char c = units.charAt(j);
				if (c == '十' || c == '百' || c == '千' || c == '万' || c == '亿') {
					continue;
				} else {
					units.deleteCharAt(j);
				}
			}

		}

		String s1 = "";
		if (value.startsWith("+")) {
			s1 = "+";
		} else if (value.startsWith("-")) {
			s1 = "-";
		}

		StringBuffer sb2 = new StringBuffer();
		sb2.append(s1);

		BigDecimal scale = MapMultiple.parseScale(units.toString(), BigDecimal.valueOf(1));
		// A value that is not a plain number makes the BigDecimal constructor throw
		// NumberFormatException.
		BigDecimal newValue = new BigDecimal(value);
		// A value is divided only when it is at least the scale, and only then is the unit
		// appended. With a scale of 10000 and two decimals, "123456789" becomes "12345.68万";
		// "5000" stays "5000.00". Rounding mode 4 is HALF_UP.
		if (newValue.compareTo(scale) >= 0) {
			value = newValue.divide(scale, decimalLength, 4).toPlainString();
			value = GbiccStringUtils.MapItemFormat(value, mapItem);

			sb2.append(value);
			sb2.append(units);
		} else {
			value = newValue.divide(BigDecimal.valueOf(1), decimalLength, 4).toPlainString();
			sb2.append(GbiccStringUtils.MapItemFormat(value, mapItem));
		}

		sb2.append(hasChs ? chs : "");

		return sb2.toString();
	}

	/**
	 * Returns the first numerator measure, or null when the unit is unknown or has no numerator.
	 */
	private QName getUnitNumerator(String unitRef) {
		Unit unit = instance.getUnit(unitRef);
		if (unit != null) {
			QName[] measures = unit.getNumeratorMeasures();
			if (measures != null && measures.length > 0) {
				return measures[0];
			}
		}
		return null;
	}

	/**
	 * A null iterator gives null rather than an empty list.
	 */
	private List toList(Iterator ite) {
		if (ite != null) {
			List l = new ArrayList();
			while (ite.hasNext()) {
				l.add(ite.next());
			}
			return l;
		}
		return null;
	}

	/**
	 * Tables, rows and cells are paired by position. Each level stops at the first item with no
	 * counterpart, so extra items on either side are left unchanged.
	 */
	private void syncTables(Iterable<WdTable> inputFileTables, Iterable<WdTable> sourceFileTables) {

		List<WdTable> inputFileTableList = toList(inputFileTables.iterator());
		List<WdTable> sourceFileTableList = toList(sourceFileTables.iterator());
		if (inputFileTableList == null || sourceFileTableList == null)
			return;

		for (int i = 0; i < inputFileTableList.size(); i++) {
			WdTable dstTable = inputFileTableList.get(i);
			WdTable srcTable = sourceFileTableList.size() > i ? sourceFileTableList.get(i) : null;
			if (srcTable == null)
				break;

			// 设置表格样式
			this.copyChildElement(dstTable, srcTable, "tblPr");

			for (int j = 0; j < dstTable.getRows().size(); j++) {
				WdRow dstRow = dstTable.getRows().get(j);
				WdRow srcRow = srcTable.getRows().size() > j ? srcTable.getRows().get(j) : null;
				if (srcRow == null)
					break;

				// 设置行样式
				this.copyChildElement(dstRow, srcRow, "trPr");

				for (int k = 0; k < dstRow.getCells().size(); k++) {
					WdCell dstCell = dstRow.getCells().get(k);
					WdCell srcCell = srcRow.getCells().size() > k ? srcRow.getCells().get(k) : null;
					if (srcCell == null)
						break;

					// 设置单元格样式
					this.copyChildElement(dstCell, srcCell, "tcPr");
				}
			}
		}
	}

	/**
	 * The child is read from the first argument and written into the second. If the first has
	 * none, the second's child is removed. Otherwise the second's child is created if needed, and
	 * its contents are replaced by deep copies.
	 */
	private void copyChildElement(XdmElement dstElement, XdmElement srcElement, String name) {
		XdmElement srcSubEle = XdmHelper.element(dstElement, name);
		XdmElement dstSubEle = XdmHelper.element(srcElement, name);

		if (srcSubEle == null) { // 源元素中没有此子元素
			if (dstSubEle != null) {
				srcElement.removeChild(dstSubEle);
			}
			return;
		}

		// 源元素中有此子元素，而目标元素中没有
		XdmDocument dom = srcElement.getOwnerDocument();
		if (dstSubEle == null) {
			dstSubEle = new WdContentControl("w", name, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					dom);
			// The new property element goes before the first child element, because
			// WordprocessingML expects tblPr, trPr and tcPr as the first child.
			XdmElement firstElement = XdmHelper.firstElement(srcElement);
			if (firstElement == null) {
				srcElement.appendChild(dstSubEle);
			} else {
				srcElement.insertBefore(dstSubEle, firstElement);
			}
		}

		XdmElement[] subElements = srcSubEle.elements();

		dstSubEle.removeAll();
		for (XdmElement subElement : subElements) {
			// A child that cannot be imported is logged and skipped, so the copied properties can
			// be partial.
			try {
				dstSubEle.appendChild(dom.importNode(subElement, true));
			} catch (DataModelException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * A check field may be split over several instrText runs. The pieces after the one holding √
	 * or □ are merged into it up to a piece containing "M". The merged pieces are emptied, and the
	 * text before "M" is kept only in the merged text. The text after the mark is the label for
	 * that box.
	 */
	private void updateCheckmark(IWordControl control, MapItemType mapItem, String value) {
		if (control == null || mapItem == null)
			return;
		List<XdmElement> instrTextEles = XdmHelper.descendants(control.getDom(), WordDocument.instrText);
		if (instrTextEles != null && instrTextEles.size() > 0) {
			for (int k = 0; k < instrTextEles.size(); k++) {
				XdmElement e = instrTextEles.get(k);
				String s = e.getInnerText();
				int sign = s.indexOf("√");
				if (sign == -1)
					sign = s.indexOf("□");
				if (sign != -1) {
					StringBuilder sb = new StringBuilder(s);
					for (int m = k + 1; m < instrTextEles.size(); m++) {
						XdmElement e2 = instrTextEles.get(m);
						if (e2 != null) {
							String s2 = e2.getInnerText().trim();
							int sign2 = s2.indexOf("M");
							if (sign2 != -1) {
								sb.append(s2.substring(0, sign2).trim());
								break;
							}
							e2.setInnerText("");
							sb.append(s2);
						}
					}

					s = sb.toString();
					String t = s.substring(sign + 1).trim();
					sb = new StringBuilder(s);

					// An empty value always leaves the box unchecked; otherwise the box is checked
					// only when the label equals the value exactly.
					sb.setCharAt(sign, StringUtils.isEmpty(value) ? '□' : value.equals(t) ? '√' : '□');

					e.setInnerText(sb.toString());
				}
			}
		}
	}

	/**
	 * This works like updateCheckmark, but a box is checked when its label appears in the list, so
	 * several boxes can be checked at once.
	 */
	private void updateCheckmarks(IWordControl control, MapItemType mapItem, List<String> ls) {
		if (control == null || mapItem == null)
			return;

		List<XdmElement> instrTextEles = XdmHelper.descendants(control.getDom(), WordDocument.instrText);
		if (instrTextEles != null && instrTextEles.size() > 0) {
			for (int k = 0; k < instrTextEles.size(); k++) {
				XdmElement e = instrTextEles.get(k);
				String s = e.getInnerText();
				int sign = s.indexOf("√");
				if (sign == -1)
					sign = s.indexOf("□");
				if (sign != -1) {
					StringBuilder sb = new StringBuilder(s);
					for (int m = k + 1; m < instrTextEles.size(); m++) {
						XdmElement e2 = instrTextEles.get(m);
						if (e2 != null) {
							String s2 = e2.getInnerText().trim();
							int sign2 = s2.indexOf("M");
							if (sign2 != -1) {
								sb.append(s2.substring(0, sign2).trim());
								break;
							}
							e2.setInnerText("");
							sb.append(s2);
						}
					}

					s = sb.toString();
					String t = s.substring(sign + 1).trim();
					sb = new StringBuilder(s);

					sb.setCharAt(sign, ls.indexOf(t) >= 0 ? '√' : '□');

					e.setInnerText(sb.toString());
				}
			}
		}
	}

	/**
	 * Text style is removed only for items whose top section is not a DocumentMapping, and only
	 * from content controls.
	 */
	private void clearTextStyle(IWordControl control, MapItemType mapItem) {
		if (control == null || mapItem == null)
			return;

		if (!(mapItem.getTopSection() instanceof DocumentMapping)) {
			if (control instanceof WdContentControl) {
				((WdContentControl) control).removeTextStyle(control.getDom());
			}
		}

	}

	private String resolveValue(String value, IWordControl obj) {
		if(documentFile == null) {
			return value;
		}
		
		if(this.documentFile.getTemplate() == null) {
			return value;
		}
		
		if(obj == null) {
			return value;
		}
		
		
		return value;
	}

	/**
	 * Only sdt content controls are handled; a node nature of 1 is skipped. The first placeholder
	 * of the template is used, and its style name is set on that shared template object.
	 */
	private void applyPlaceholder(WdContentControl control, XmtTemplate newtemplate) {
		if (control == null || control.getNodeNature() == 1 || !"sdt".equals(control.getLocalName()))
			return;

		if (newtemplate == null)
			return;

		List<XmtPlaceholder> phlist = newtemplate.getAppInfo().getPlaceholders().getPlaceholders();
		XmtPlaceholder ph = null;
		if (phlist != null && phlist.size() > 0) {
			ph = phlist.get(0);
		}

		if (ph == null)
			return;

		ph.setStyleName("默认样式");// 使用默认样式

		String placeholder = ph.getPlaceholderName();
		if (StringUtils.isEmpty(placeholder))
			return;

		XdmElement sdtPrEle = XdmHelper.element(control, "sdtPr");
		if (sdtPrEle == null)
			return;

		// The placeholder/docPart pair under sdtPr is created or updated so that its val names the
		// template placeholder.
		XdmElement placeholerEle = XdmHelper.Element(control, placeholderPath);
		if (placeholerEle == null) {
			placeholerEle = this.createWordElement("placeholder", control.getOwnerDocument());
			XdmElement elDocPart = this.createWordElement("docPart", control.getOwnerDocument());
			elDocPart.setAttribute(WordDocument.val, placeholder);
			placeholerEle.appendChild(elDocPart);
			sdtPrEle.appendChild(placeholerEle);
		} else {
			XdmElement elDocPart = XdmHelper.element(placeholerEle, "docPart");
			if (elDocPart == null) {
				elDocPart = this.createWordElement("docPart", control.getOwnerDocument());
				elDocPart.setAttribute(WordDocument.val, placeholder);
				placeholerEle.appendChild(elDocPart);
			} else {
				elDocPart.setAttribute(WordDocument.val, placeholder);
			}
		}

		XdmElement sdtContentEle = XdmHelper.element(control, "sdtContent");
		// A missing sdtContent gets one run that holds the placeholder text.
		if (sdtContentEle == null) {
			sdtContentEle = this.createWordElement("sdtContent", control.getOwnerDocument());
			control.appendChild(sdtContentEle);

			XdmElement run = this.createWordElement("r", control.getOwnerDocument());
			XdmElement t = this.createWordElement("t", control.getOwnerDocument());
			t.addText(ph.getInnerText());
			run.appendChild(t);
			sdtContentEle.appendChild(run);
		}

		XdmElement showingPlcHdr = null;
		try {
			// Placeholder text is written only into an empty control, so existing content is kept.
			if (StringUtils.isEmpty(control.getStringValue())) {
				control.setText(ph.getInnerText());
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The builder is cached and rebuilt only when a different non-null mapping is passed. A null
	 * mapping reuses the cached builder. buildNew chooses this builder's template over the
	 * report's template.
	 */
	@Override
	public ContextBuilder getContextBuilder(DocumentMapping workBookMapping) {
		if (contextBuilder == null) {
			if (buildNew) {
				contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping, template);
				contextBuilder.setBuildNew(true);
			} else {
				contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping,
						this.wordReport.getTemplate());
			}
			this.applyContextNaming(contextBuilder);
		} else {
			if (workBookMapping != null && !workBookMapping.equals(contextBuilder.getWorkBookMapping())) {
				if (buildNew) {
					contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping, template);
					contextBuilder.setBuildNew(true);
				} else {
					contextBuilder = new ContextBuilder(this, instance, wordReport, workBookMapping,
							this.wordReport.getTemplate());
				}
				contextBuilder.setBuildNew(false);

				this.applyContextNaming(contextBuilder);
			}
		}
		return contextBuilder;
	}

	/**
	 * The context id naming comes from the xbrl section, key context_id_naming, of TEMPLATE.INI.
	 * It is applied only when the setting is present and not empty.
	 */
	private void applyContextNaming(ContextBuilder cb) {
		if (attributes != null && attributes.get("TEMPLATE.INI") != null) {
			Object ini = attributes.get("TEMPLATE.INI");
			if (ini instanceof IniReader) {
				String value = ((IniReader) ini).getValue("xbrl", "context_id_naming");
				if (!StringUtils.isEmpty(value)) {
					contextBuilder.setContextNaming(ContextNaming.parse(value));
				}
			}
		}
	}

	/**
	 * An exact name lookup is tried first. After that, the name is resolved through the mapping,
	 * and an empty namespace is filled from the taxonomy by the prefix.
	 */
	private XbrlConcept findConcept(DocumentMapping mapping, String name) {
		String prefix = null;
		String namespace = null;
		String localName = null;
		// 直接按名称获取
		XbrlConcept concept = this.taxonomySet.getConcept(name);
		if (concept != null)
			return concept;

		XQName qname = mapping.tryNamespaceURI(name);
		if (qname != null) {
			prefix = qname.getPrefix();
			localName = qname.getLocalPart();
			namespace = qname.getNamespaceURI();
		}
		// 现在还是空的，需要特殊处理
		if (StringUtils.isEmpty(namespace)) {
			if (!StringUtils.isEmpty(prefix)) {
				namespace = this.taxonomySet.getNamespaceOfPrefix(prefix);
			}
		}
		QName quanme = this.instance.getOwnerDocument().createQName(namespace, localName);
		return this.taxonomySet.getConcept(quanme);
	}

	private Fact resolveFact(IWordControl cell, MapItemType mapItem, DocumentMapping document, XdmElement bindingElement) {
		return buildFact(cell, mapItem, document, bindingElement, false, 0, 0, 0);
	}
}
