package org.dalvibex.slide.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.GbiccStringUtils;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.template.XmtPlaceholder;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Fills content controls of a slide document from the facts of an XBRL instance, driven by the
 * mapping items of a template.
 */
public class SlideBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);

	private XbrlInstance instance;

	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;
	private XbrlUrlResolver urlResolver;

	/**
	 * 是否更新模版中的目标实例文档.
	 */
	private boolean trackTargetFacts;
	/**
	 * 分类标准集合
	 */
	private TaxonomySet taxonomySet;
	/**
	 * 事实按概念名称分组.
	 */
	private Map<QName, List<Fact>> factsByName;
	/**
	 * 是否覆盖内容控件中已有的值.
	 */
	private boolean overrideWordValue = true;
	/**
	 * 上下文.
	 */
	private ProcessContext processContext;
	private SlideReport report;
	private XmtTemplate template;

	private final static String[] placeholderPath = { "sdtPr", "placeholder" };
	private final static String[] runPropertiesPath = { "sdtPr", "rPr" };

	private XmtTemplate activeTemplate;
	private boolean buildingPart = false;

	private Slide slide;
	private SlideDocumentFile currentFile;

	// 选择项类内容控件按映射保存
	// Word里的选择项SdCheckbox也在这个集合里
	private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<IMapInfo, ContentControlBag>();
	/**
	 * Bags of items with an applicable-control setting, whatever their control type; a bag here
	 * may also be in bagsByMapping.
	 */
	private List<ContentControlBag> applicableBags = new ArrayList<ContentControlBag>();

	/**
	 * Returns the first numerator measure of the unit, or null when the unit is unknown or has no
	 * numerator measures.
	 */
	private QName getNumeratorMeasure(String unitRef) {
		Unit item = this.instance.getUnit(unitRef);
		if (item != null) {
			QName[] mearues = item.getNumeratorMeasures();
			if (mearues != null && mearues.length > 0) return (QName) mearues[0];
		}
		return null;
	}

	/**
	 * Returns null only for a null iterator; an empty iterator gives an empty list.
	 */
	private List toList(Iterator iterator) {
		if (iterator != null) {
			List list = new ArrayList();
			while (iterator.hasNext()) {
				list.add(iterator.next());
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * 用docx的表格属性覆盖xsl的表格属性
	 * 
	 * @param docTables
	 * @param xslTables
	 */
	private void syncTables(Iterable<SdTable> docTables, Iterable<SdTable> xslTables) {
		// Tables, rows and cells are paired by position. A document table with no counterpart ends
		// the whole sync, while a missing row or cell only ends that table's rows or that row's
		// cells.
		List docList = toList(docTables.iterator());
		if (docList == null) return;

		List xslList = toList(xslTables.iterator());
		if (xslList == null) return;

		for (int t = 0; t < docList.size(); t++) {
			// 表格
			SdTable docTable = (SdTable) docList.get(t);
			SdTable xslTable = null;
			if (xslList.size() > t) {
				xslTable = (SdTable) xslList.get(t);
			}
			if (xslTable == null) return;
			copyProperties(docTable, xslTable, "tblPr");

			for (int r = 0; r < docTable.getRows().size(); r++) {
				// 行
				SdRow docTableRow = (SdRow) docTable.getRows().get(r);
				SdRow xslTableRow = null;

				if (xslTable.getRows().size() > r) {
					xslTableRow = (SdRow) xslTable.getRows().get(r);
				}

				if (xslTableRow == null) break;

				copyProperties(docTableRow, xslTableRow, "trPr");

				for (int c = 0; c < docTableRow.getCells().size(); c++) {
					// 单元格
					SdCell docTableCell = (SdCell) docTableRow.getCells().get(c);
					SdCell xslTableCell = null;

					if (xslTableRow.getCells().size() > c) {
						xslTableCell = (SdCell) xslTableRow.getCells().get(c);
					}

					if (xslTableCell == null) break;

					copyProperties(docTableCell, xslTableCell, "tcPr");
				}
			}
		}
	}

	/**
	 * Makes the named property element of xslx a copy of the one in wordx. If wordx has none, the
	 * one in xslx is removed. A new element goes in as the first child, where these property
	 * elements sit. A child that fails to import is logged and skipped, so the copy may be
	 * partial.
	 */
	private void copyProperties(XdmElement wordx, XdmElement xslx, String eleName) {
		XdmElement wordElement = XdmHelper.element(wordx, eleName);
		XdmElement xslElement = XdmHelper.element(xslx, eleName);
		if (wordElement == null) {
			if (xslElement != null) {
				xslx.removeChild(xslElement);
			}
			return;
		}
		XdmDocument doc = xslx.getOwnerDocument();
		if (xslElement == null) {
			xslElement = new SdContentControl("w", eleName, "http://schemas.openxmlformats.org/presentationml/2006/main",
					doc);
			XdmElement firstElement = XdmHelper.firstElement(xslx);
			if (firstElement == null) {
				xslx.appendChild(xslElement);
			} else {
				xslx.insertBefore(xslElement, firstElement);
			}
		}
		XdmElement[] children = wordElement.elements();
		xslElement.removeAll();
		for (XdmElement child : children) {
			try {
				xslElement.appendChild(doc.importNode(child, true));
			} catch (DataModelException ex) {
				LoggingService.Error(ex.getMessage());
			}
		}
	}

	/**
	 * Each instruction text holding a tick or box mark gets the mark for the mapped value. Later
	 * instruction texts are merged into it up to the first one containing "M". Merged texts are
	 * cleared, and only the part before "M" is taken from that last one. The answer is the text
	 * after the mark. The mark becomes a tick only when value equals it exactly, and an empty
	 * value always gives a box.
	 */
	private void markCheckboxes(SdContentControl cc, MapItemType mapItem, String value) {
		if ((cc == null) || (mapItem == null)) return;
		List instrs = XdmHelper.descendants(cc, SlideDocument.instrText);
		if ((instrs == null) || (instrs.size() <= 0)) return;
		for (int i = 0; i < instrs.size(); i++) {
			XdmElement ins = (XdmElement) instrs.get(i);
			String text = ins.getInnerText();
			int pos = text.indexOf("\u221a");
			if (pos == -1) {
				pos = text.indexOf("\u25a1");
			}
			if (pos != -1) {
				StringBuilder sb = new StringBuilder(text);
				for (int j = i + 1; j < instrs.size(); j++) {
					XdmElement nextIns = (XdmElement) instrs.get(j);
					if (nextIns != null) {
						String nextText = nextIns.getInnerText().trim();
						int ticket = nextText.indexOf("M");

						if (ticket != -1) {
							sb.append(nextText.substring(0, ticket).trim());
							break;
						} else {
							nextIns.setInnerText("");
							sb.append(nextText);
						}
					}
				}

				String temp = sb.toString();
				String answer = temp.substring(pos + 1).trim();

				sb = new StringBuilder(temp);
				// Only the mark character changes; the merged text is written back into the first
				// instruction.
				sb.setCharAt(pos, StringUtils.isEmpty(value) ? '\u25a1'
						: (value.equals(answer) ? '\u221a' : '\u25a1'));
				ins.setInnerText(sb.toString());

			}
		}
	}

	/**
	 * Controls mapped directly under the document mapping keep their text style; all others lose
	 * it.
	 */
	private void clearTextStyle(SdContentControl cc, MapItemType mapItem) {
		if ((cc == null) || (mapItem == null)) return;
		if (mapItem.getTopSection() instanceof DocumentMapping) {

		} else {
			cc.removeTextStyle(cc);
		}
	}

	private String resolveValue(String val, SdContentControl cc) {
		if (this.currentFile != null && this.currentFile.getTemplate() != null) {
			if (cc != null) {

			}
		}
		return val;
	}

	/**
	 * Works only on sdt controls whose node nature is not 1, and only with the first placeholder
	 * of the template. The placeholder's name goes into sdtPr/placeholder/docPart as its val
	 * attribute, creating the elements when absent. Placeholder text is used when the control has
	 * no content or an empty value.
	 */
	private void applyPlaceholder(SdContentControl cc, XmtTemplate theTemplate) {
		if (cc == null || cc.getNodeNature() == 1 || !("sdt".equals(cc.getLocalName())))
			return;
		if (theTemplate == null) return;
		List list = theTemplate.getAppInfo().getPlaceholders().getPlaceholders();
		XmtPlaceholder ph = null;
		if ((list != null) && (list.size() > 0)) {
			ph = (XmtPlaceholder) list.get(0);
		}
		if (ph == null) return;

		// This writes a fixed style name onto the shared template placeholder itself, not onto the
		// control.
		ph.setStyleName("默认样式");
		String styleName = ph.getPlaceholderName();
		if (StringUtils.isEmpty(styleName)) return;
		XdmElement sdtPr = XdmHelper.element(cc, "sdtPr");
		if (sdtPr == null) return;
		XdmElement placeholderElement = XdmHelper.Element(cc, placeholderPath);
		if (placeholderElement == null) {
			XdmElement ph2Ele = createElement("placeholder",
					cc.getOwnerDocument());
			XdmElement docPart = createElement("docPart",
					cc.getOwnerDocument());
			docPart.setAttribute(SlideDocument.val, styleName);
			ph2Ele.appendChild(docPart);
			sdtPr.appendChild(ph2Ele);
		} else {
			XdmElement docPart = XdmHelper.element(placeholderElement, "docPart");
			if (docPart == null) {
				docPart = createElement("docPart",
						cc.getOwnerDocument());
				docPart.setAttribute(SlideDocument.val, styleName);
				placeholderElement.appendChild(docPart);
			} else {
				docPart.setAttribute(SlideDocument.val, styleName);
			}
		}
		// 然后对应的内容
		XdmElement cce = XdmHelper.element(cc, "sdtContent");
		if (cce == null) {
			cce = createElement("sdtContent", cc.getOwnerDocument());
			cc.appendChild(cce);

			XdmElement r = createElement("r", cc.getOwnerDocument());
			XdmElement t = createElement("t", cc.getOwnerDocument());

			t.addText(ph.getInnerText());
			r.appendChild(t);
			cce.appendChild(r);
		}

		String value = null;
		try {
			value = cc.getStringValue();

			if (StringUtils.isEmpty(value)) {
				// 为内容控件增加原始值
				cc.setText(ph.getInnerText());
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ContextBuilder getContextBuilder(DocumentMapping documentMapping) {
		// One builder is cached. It is rebuilt only when a non-null mapping differs from the one
		// it was made for, so a null mapping keeps the cached builder. Part builds use
		// this.template, others the report's template.
		if (this.contextBuilder == null) {
			if (this.buildingPart) {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.template);
				this.contextBuilder.setBuildNew(true);
			} else {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.report.getTemplate());
			}
		} else if ((documentMapping != null) && (!documentMapping.equals(this.contextBuilder.getWorkBookMapping()))) {
			if (this.buildingPart) {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.template);
				this.contextBuilder.setBuildNew(true);
			} else {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.report.getTemplate());
			}

			this.contextBuilder.setBuildNew(false);
		}

		return this.contextBuilder;
	}

	/**
	 * Tries nameRef as given first. If that fails, it resolves it through the mapping's prefixes.
	 * When that yields no namespace, the prefix is looked up in the taxonomy set.
	 */
	private XbrlConcept findConcept(DocumentMapping documentMapping, String nameRef) {
		QName qname = null;
		String prefix = null;
		String localName = null;
		String namespace = null;

		XbrlConcept concept = taxonomySet.getConcept(nameRef);
		if (concept != null) return concept;

		XQName xName = documentMapping.tryNamespaceURI(nameRef);
		if (xName != null) {
			prefix = xName.getPrefix();
			localName = xName.getLocalPart();
			namespace = xName.getNamespaceURI();
		}
		if (StringUtils.isEmpty(namespace)) {
			if (!StringUtils.isEmpty(prefix)) {
				namespace = taxonomySet.getNamespaceOfPrefix(prefix);
			}
		}

		qname = instance.getOwnerDocument().createQName(namespace, localName);

		concept = (XbrlConcept) taxonomySet.getConcept(qname);

		return concept;
	}

	/**
	 * Returns a fact only when exactly one fact matches the built context. Every other outcome
	 * returns null, including filled monetary or repeated controls. Check-box items are registered
	 * in bagsByMapping, and a later bind of the same item replaces the earlier bag.
	 */
	private Fact bindFact(SdContentControl cc, MapItemType item, DocumentMapping documentMapping) {
		if (cc == null) return null;

		ContentControlBag bag = null;

		switch (item.getControlType()) {
		case CheckBox:
			bag = new ContentControlBag();
			bag.setMapping(item);
			bag.setContentControl(cc);
			this.bagsByMapping.put(item, bag);
			break;
		case FactRunCheckBox:
			bag = new ContentControlBag();
			bag.setMapping(item);
			bag.setContentControl(cc);
			this.bagsByMapping.put(item, bag);
			break;
		}

		if (!StringUtils.isEmpty(item.getApplicableCtrl())) {
			if (bag == null) {
				bag = new ContentControlBag();
				bag.setMapping(item);
				bag.setContentControl(cc);
			}
			this.applicableBags.add(bag);
		}

		// An item with children is a group. Each child is bound to the control named after it, and
		// the group item itself binds no fact.
		if ((item.getChildren() != null) && (item.getChildren().size() > 0)) {
			if (item.getChildren() != null) {
				for (IMapInfo mapping : item.getChildren()) {
					String ncname = mapping.getName();
					SdContentControl cc2 = null;
					try {
						IContentControl c2 = slide.getContentControl(ncname, "");
						cc2 = (SdContentControl) ((c2 instanceof SdContentControl) ? c2 : null);
					} catch (RuntimeException ex) {
						LoggingService.Error(ncname);
						LoggingService.Error(ex.getMessage());
						cc2 = null;
					}
					if (cc2 != null) {
						switch (mapping.getMapType()) {
						case Text:
						case CheckBox:
						case FactRunCheckBox: {
							MapItemType childMapItem = (MapItemType) ((mapping instanceof MapItemType) ? mapping
									: null);
							if (childMapItem != null) {
								bindFact(cc2, childMapItem, documentMapping);
							}
							break;
						}
						default:

							LoggingService.Error(String.format("mapItem:%1$s child:%2$s type is %3$s", item.getName(),
									mapping.getName(), mapping.getMapType()));
							break;
						}
					}
				}
			}
			return null;
		}

		if ((!StringUtils.isEmpty(item.getConcept()))) {
			XbrlConcept concept = findConcept(documentMapping, item.getConcept());
			if (concept == null) return null;

			QName qname = concept.getQName();

			String oldText = getControlText(cc, concept);

			WdPlaceholderText pt = cc.getPlaceholderText();
			String placeHolderText = (pt == null) ? null : pt.getValue();

			// 检查内容控件是否已绑定占位符文本.
			if ((oldText.trim().length() == 0) || (oldText.trim().equals(placeHolderText)) || overrideWordValue) {
				// 未绑定时，即内容控件值为DataModel中的替代内容.
				Fact item2 = null;
				String unitValue = null;

				List list = this.factsByName.get(concept.getQName());
				if ((list == null) || (list.isEmpty())) return null;

				String nonFraction = null;
				ContextBuilder contextBuilder = getContextBuilder(documentMapping);
				String contextId;
				try {
					contextId = contextBuilder.build(concept, (MapItemType) ((item instanceof MapItemType) ? item : null));
				} catch (RuntimeException ex) {
					LogWatch.error(ex);
					return null;
				}
				if (StringUtils.isEmpty(contextId)) return null;

				List factsInContext = getExistingFacts(qname, contextBuilder.getContext(contextId), item);
				if ((factsInContext == null) || (factsInContext.size() <= 0)) return null;

				try {
					if (factsInContext.size() == 1) {
						if (this.trackTargetFacts) {
							cc.setTargetFact((Fact) factsInContext.get(0));
						}
						fillControlValue(cc, item, documentMapping, factsInContext, concept, bag,
								((Fact) factsInContext.get(0)).getInnerText());
						return (Fact) factsInContext.get(0);

					}
				} catch (RuntimeException ex) {
					LogWatch.error(ex);
					return null;
				}

				boolean multiple = true;
				// For monetary concepts with several matching facts, the first fact is used
				// instead of treating the match as ambiguous.
				if (concept.isMonetaryItem()) {
					if (this.trackTargetFacts) {
						cc.setTargetFact((Fact) factsInContext.get(0));
					}
					fillControlValue(cc, item, documentMapping, factsInContext, concept, bag,
							((Fact) factsInContext.get(0)).getInnerText());
					multiple = false;
				}

				// With a parent concept, all controls sharing this item's name are filled from the
				// facts in turn.
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					List cs = slide.getContentControlsFromName(item.getName());
					int i = 0;
					for (SdContentControl c : (List<SdContentControl>) cs) {
						if (i >= factsInContext.size()) break;
						i++;
						if (this.trackTargetFacts) {
							c.setTargetFact((Fact) factsInContext.get(i));
						}

						try {
							fillControlValue(c, item, documentMapping, factsInContext, concept, bag,
									((Fact) factsInContext.get(i)).getInnerText());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					multiple = false;
				}

				// Several facts with no rule to choose between them: nothing is filled and the
				// candidates are logged.
				if (multiple) {
					LoggingService.debug(new StringBuilder("WordBuilder: ").append(item.toString())
							.append(", found items:").append(factsInContext.size()).toString());
					for (Fact factInfo : (List<Fact>) factsInContext) {
						LoggingService.debug(new StringBuilder("fact: ").append(factInfo).toString());
					}

					return null;
				}
			} else {
				cc.setBlank(false);
			}
		}

		return null;
	}

	private void fillControlValue(SdContentControl cc, MapItemType item, DocumentMapping documentMapping,
			List<Fact> factsInContext, XbrlConcept concept, ContentControlBag bag,
			String formatValue) {
		// Values are scaled before prefix and suffix are stripped. For example, with prefix "$" a
		// scaled "$100" is displayed as "100", while the bag keeps "$100".
		formatValue = scaleValue(item, documentMapping, formatValue);

		int oldLen0 = cc.getParaLength();

		// 去掉前缀和后缀后的显示值
		String displayValue = formatValue;
		if (!StringUtils.isEmpty(formatValue)) {
			if (!StringUtils.isEmpty(item.getPrefix())) {
				if (formatValue.startsWith(item.getPrefix())) {
					displayValue = displayValue.substring(item.getPrefix().length());
				}
			}

			if (!StringUtils.isEmpty(item.getSuffix()) &&
					formatValue.endsWith(item.getSuffix())) {
				displayValue = GbiccStringUtils.trimEnd(displayValue, item.getSuffix().toCharArray());
			}
		}

		fillContentControl(cc, concept, displayValue, item, factsInContext);

		// A control that had text before is handed the change in paragraph length, for example 3
		// for 12 to 15 characters, so spacing can be adjusted. An empty control is left as is.
		if (oldLen0 != 0) {
			int newLen0 = cc.getParaLength();
			int dd = newLen0 - oldLen0;
			cc.delSpace(dd);
		}

		if (bag != null) {
			bag.setValue(formatValue);
			bag.setFact(factsInContext.get(0));
		}

		copyRunProperties(cc);
	}

	/**
	 * Each direct run that has its own rPr gets its properties replaced by those in the sdtPr/rPr
	 * of the nearest enclosing sdt. The search stops at that first sdt even when it has no rPr,
	 * and runs without rPr are left untouched.
	 */
	private static void copyRunProperties(SdContentControl cc) {
		List<XdmElement> runs = new ArrayList<XdmElement>();
		runs.addAll(XdmHelper.GetTypedChildren(cc, SlideDocument.r));
		// 如内容控件包含r标签，要特殊处理
		for (XdmElement r : runs) {

			// 向上逐级查找所在sdt的rPr
			XdmElement rPr = XdmHelper.element(r, "rPr");
			if (rPr == null) continue;
			XdmElement e = r.getParent();
			while (e != null && e.isElement()) {
				if (SlideDocument.sdt.equals(e.getNodeName())) {
					XdmElement rPr2 = (XdmElement) XdmHelper.Element(e, runPropertiesPath);
					if (rPr2 != null) {
						rPr.removeAll();
						List<XdmElement> l = new ArrayList<XdmElement>();
						l.addAll(Arrays.asList(rPr2.elements()));
						for (XdmElement newChild : l) {
							try {
								XdmNode newNode = rPr.getOwnerDocument().importNode(newChild,
										true);
								rPr.appendChild((newNode instanceof XdmElement
										? (XdmElement) newNode
										: null));
							} catch (DataModelException ex) {
								ex.printStackTrace();
							}
						}
					}
					break;
				}
				e = e.getParent();
			}
		}
	}

	/**
	 * Converts an XBRL value to its displayed scale. With a multiple mapping, 1500000 with
	 * multiple 10000 becomes "150" before base scaling. With an item mapping, the value is divided
	 * by that item's resolved scale. A mapping of any other type returns null.
	 */
	private String scaleValue(MapItemType item, DocumentMapping documentMapping, String formatValue) {

		if (!StringUtils.isEmpty(item.getMulRef())) {
			MapMultiple mapMultiple = null;
			IMapInfo imapInfo = documentMapping.tryGetMapping(item.getMulRef());
			if (imapInfo == null) {
				LogWatch.error(String.valueOf(item.getMulRef()) + " mulRef not found. return.");
				formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
			} else if (!(imapInfo instanceof MapMultiple)) {
				if ((imapInfo instanceof MapItemType)) {
					MapItemType ref = (MapItemType) imapInfo;

					BigDecimal refValue = resolveScale(ref);

					BigDecimal factValue = new BigDecimal(0);
					boolean isNum = true;
					try {
						factValue = new BigDecimal(formatValue);
					} catch (Exception e) {
						isNum = false;
					}
					if (isNum) {
						// A null or zero reference scale leaves the number undivided, so only base
						// scaling applies. Non-numeric text is returned unchanged.
						if ((refValue != null) && (!refValue.equals(new BigDecimal(0)))) {
							factValue = factValue.divide(refValue);
						}
						formatValue = item.applyBaseScaleXbrl2View(factValue.toString(), this.activeTemplate);

					}
				} else {
					logDebug((Object) (String.valueOf(item.getMulRef()) + " mulRef is not a multiple Node. return."));
					return null;
				}
			} else {
				mapMultiple = (MapMultiple) imapInfo;
				if (!mapMultiple.isValid()) {
					logDebug((Object) (String.valueOf(item.getMulRef()) + " mulRef is not valid. return."));
					formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
				} else {
					// BigDecimal.equals compares scale too, so zero is checked as both "0" and
					// "0.0". A multiplier of -1 or zero returns the value with no division and no
					// base scaling.
					BigDecimal mul = BigDecimal.valueOf(mapMultiple.getMultiple().doubleValue());
					try {
						if (mul == null) {
							logError((Object) (String.valueOf(item.getMulRef()) + " mulRef missing value."));
						} else if ((!mul.equals(BigDecimalConstants.MinusOne)) &&
								(!mul.equals(BigDecimalConstants.valueOf("0"))) &&
								(!mul.equals(BigDecimalConstants.valueOf("0.0")))) {

							BigDecimal baseValue = Decimal.parse(formatValue);
							if (baseValue != null) {
								// divide without a MathContext throws ArithmeticException for a
								// non-terminating quotient, for example dividing by 3. That is
								// caught below and the unscaled text is returned.
								formatValue = baseValue.divide(mul).toPlainString();
								formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
							}
						}
					} catch (RuntimeException ex) {
						LogWatch.error(String.valueOf(item.getMulRef()) + " mulRef * baseValue error. return. ");
						LogWatch.error(ex.getMessage());
						return formatValue;
					}
				}
			}
		} else if (!"1".equals(item.getBaseScaleAsDecimal())) {
			formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
		}
		return formatValue;
	}
}
