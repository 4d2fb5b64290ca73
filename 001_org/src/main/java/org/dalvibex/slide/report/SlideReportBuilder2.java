package org.dalvibex.slide.report;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdContentControlType;
import org.dalvibex.slide.tagging.SdLogicCell;
import org.dalvibex.slide.tagging.SdLogicRow;
import org.dalvibex.slide.tagging.SdRange;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.report.ContentOutControlInfo;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.CurrencyValue;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.report.DuplicateItem;
import org.dalvibex.word.report.DuplicateSubItem;
import org.dalvibex.word.report.FactLocation;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.TupleCountValidator;
import org.dalvibex.word.report.TupleKey;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.WdApplication;
import org.dalvibex.word.report.XbrlUsage;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.template.XmtBidirectional;
import org.dalvibex.word.template.XmtUserDefinedItem;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.IItemRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.NamespaceDeclare;
import org.dalvibex.word.template.mapping.TupleCheckType;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchema;
import system.xmlmind.util.ArrayUtil;

class SlideReportBuilder2 extends XbrlBuilderBase
{
	private static final Logger LOGGER = Logger.getLogger(SlideReportBuilder2.class);
	/**
	 * Used only to clean raw range text when an item is built without a content control; controls
	 * go through resolveControlText instead.
	 */
	private WdApplication application = new WdApplication();
	
	/**
	 * Keeps the report, the instance's taxonomy set (null when no instance is given) and the
	 * report's template; buildInstance later replaces the template with the one held by the
	 * document.
	 */
	SlideReportBuilder2(SlideReport r, XbrlInstance x)
	{
		super(r, x);
		_report = r;

		setXbrlInstance(x);
		_dts = (x != null) ? x.getOwnerDTS() : null;
		_template = r.getTemplate();
	}

	/**
	 * Name of the slide file being processed, set by buildInstance once the file is known to hold
	 * a document.
	 */
	String fileName;

	// 已声明前缀的命名空间集合
	private HashSet<String> declaredNamespaces = new HashSet<String>();

	@Override
	public TaxonomySet getTaxonomySet()
	{
		return _dts;
	}

	// 重复事实
	private java.util.Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, DuplicateItem>();

	/**
	 * Controls already turned into facts by buildItemFactAt. buildItemFact checks this set for
	 * items that sit under a tuple or name a parent concept, so a control consumed inside a tuple
	 * row is not built a second time at instance level. A control is added before its concept is
	 * resolved, so it stays marked even when no fact results.
	 */
	private HashSet<XdmElement> handledControls = new HashSet<XdmElement>();

	/**
	 * The slide being built; set in buildInstance, looked up by name throughout, and closed in
	 * processDocument's finally block, so it must not be used after processDocument returns.
	 */
	private SlideDocument document;
	/**
	 * True when the requested usage contains Validate. It turns on link validation, the gbc
	 * namespace declaration, tag attributes on facts, must-fill and selection-key checks and,
	 * together with validateFormula, formula setup.
	 */
	boolean validating;
	/**
	 * Copied from the context; like validating, it makes the item and option builders write tag
	 * and id attributes so a fact can be traced back to its control.
	 */
	private boolean saveControlInfo;
	/**
	 * Validation result of the file; its ValidateSectionName, a semicolon-separated list, limits
	 * the build to those mapping entries.
	 */
	private ValidateResult validateResult2;
	private XbrlUsage usage;
	/**
	 * When set, numeric facts built from controls get a dec attribute holding the number of digits
	 * after the point in the control text, see setDecimalsCode.
	 */
	private boolean saveWordDecimals;

	/**
	 * Created per buildInstance from the mapping; buildSection asks it for customised section
	 * ranges, and buildChildControls resets it with init after each walk.
	 */
	private SectionCustomInfo sectionCustomInfo;
	/**
	 * Lookup of the strings 0 to 6 used as dec attribute values, built on first use and then
	 * reused.
	 */
	private String[] decimalCodes;

	/**
	 * Created in buildInstance before any mapping entry is built; tuple builders add each
	 * non-empty tuple fact whose check type is not None.
	 */
	private TupleCountValidator tupleCountValidator;

	/**
	 * Returns the value a control contributes to a fact and fills eInfo when the control and its
	 * table cell disagree. Picture rules yield a saved image file name. Text concepts (anything
	 * not numeric, date, date-time or boolean) yield HTML for rich controls or paragraph-aware
	 * text, and all other cases use the plain range text. Placeholder-only and dash-only values
	 * become empty, and for numeric or cell-text mappings without select options the trimmed cell
	 * text wins over the control text when they differ.
	 */
	private String resolveControlText(SdContentControl control, XbrlConcept concept, ContentOutControlInfo eInfo,
	      MapItemType itemRule) {
		
		// Image controls bypass text handling entirely; the returned value is the stored file
		// name, or empty when no image could be saved.
		if (itemRule != null && itemRule.getControlType() == ControlType.Picture 
				&& control.getControlType() == SdContentControlType.wdContentControlPicture) {
			String fileName = saveControlImage(control);
			return fileName;
		}
		
		String text = null;
		boolean needCheckCellValue = false;
		// needCheckCellValue marks numeric, date and boolean concepts: their value comes from
		// plain text, loses full-width spaces, and any text that trims to nothing is treated as
		// empty.
		if (concept != null) {
			if (!concept.isNumeric() && !concept.isTypeOf(ConceptType.DateTimeItem) && !concept.isTypeOf(ConceptType.DateItem)
					&& !concept.isTypeOf(ConceptType.BooleanItem)) {
				eInfo.IsRichFormat = control.isRichFormat();
				if (eInfo.IsRichFormat)
					text = control.toHtml();
				else
					text = control.toText(itemRule); // 字符型,取得带段落换行符内容
			} else {
				needCheckCellValue = true;
			}
		}
		// Reached for null concepts and for the non-text concept types above, which read the whole
		// range text.
		if (text == null)
			text = getControlText(control);
		String value = text;
		WdPlaceholderText placeholderText = control.getPlaceholderText();
		String placeholderValue = placeholderText != null ? placeholderText.getValue() : "";
		// A value identical to the control's placeholder is dropped. Otherwise a value that trim
		// reduces to nothing is dropped when the concept is non-text, or when the control is
		// showing its placeholder and the value is at most four characters long; for example a
		// two-space value in a control showing its placeholder becomes empty.
		if (placeholderText != null && placeholderValue != null && placeholderValue.equals(text)) {
			value = "";
		} else if ((needCheckCellValue || StringUtils.isEmpty(value) != true && value.length() <= 4
		      && control.isShowingPlchdr()) && StringUtils.isEmpty(trim(value))) {
			// 占位符内容如果不是字符,like这种占位符("输入")不输出,
			value = "";
		}
		
		// Every full-width space is removed from non-text values; text values keep them.
		if (needCheckCellValue && !StringUtils.isEmpty(value)) {
			value = StringUtils.remove(value, "　"); // 清除全角空格
		}

		// The cell cross-check runs only for mappings without select options, and only for numeric
		// concepts or CellText and CellRichText controls that sit in a table cell. The cell's
		// text, minus any placeholder text, is trimmed and compared with both the cleaned value
		// and the raw text; a match with either leaves the value alone.
		if (concept != null && eInfo.Mapping != null && StringUtils.isEmpty(eInfo.Mapping.getSelectOptions())) {
			SdCell cell = control.getParentCell();
			ControlType controlType = (eInfo.Mapping != null) ? eInfo.Mapping.getControlType() : null;
			if (cell != null && (concept.isNumeric() || controlType == ControlType.CellText
			      || controlType == ControlType.CellRichText)) {
				String innerText = getRangeText(new SdRange(cell));
				if (!StringUtils.isEmpty(placeholderValue))
					innerText = StringUtils.replace(innerText, placeholderValue, "");
				String cellValue = innerText.trim();
				if (StringUtils.equals(value, cellValue) == false &&
						StringUtils.equals(text, cellValue) == false) {
					// For numbers the cell text replaces the control value only when it is itself
					// a decimal, and a percent item whose cell reads the value plus a percent sign
					// counts as equal: value 12.5 against cell 12.5% keeps 12.5. The mismatch is
					// recorded with Error level but IsDiff false, so no diff message is sent for
					// it.
					if (concept.isNumeric()) {// 数字型校验dom是否错误(只输出错误而不取代)
						if (StringHelper.isDecimal(cellValue)) {
							// 排除百分比将单位加上"%"情况
							if (!itemRule.isPercentItem() 
									|| !cellValue.equals(value + "%")) {			
								eInfo.ControlValue = value;
								eInfo.CellValue = cellValue;
								eInfo.Level = MsgLevel.Error;
								eInfo.IsDiff = false;
								value = cellValue;
							}
						}
					} else {
						// 提示并取代
						eInfo.ControlValue = value;
						// Text mismatches are always resolved in favour of the cell and flagged
						// with IsDiff, which makes the item builders send an OUT_CC warning once
						// the fact exists.
						eInfo.CellValue = cellValue;
						eInfo.Level = MsgLevel.Warning;
						eInfo.IsDiff = true;
						value = cellValue;
					}
				}
			}
		}

		// 数值或日期型中仅有(/、—、-)时视为空值
		if (concept != null && !StringUtils.isEmpty(value) && value.length() != 0) {
			// Short numeric, simple-numeric, date or date-time values that after trimming are only
			// a slash, an em dash or a hyphen are read as blank: a value of space, hyphen, space
			// becomes empty, while -5 stays.
			if (value.length() < 10 && (concept.isNumeric() || concept.isSimpleNumeric()
			      || concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem))) {
				String v = value.trim();
				if ("/".equals(v) || "—".equals(v) || "-".equals(v))
					value = "";
			}
		}
		return value;
	}

	/**
	 * Plain text of the whole control range, used when no concept-specific text form applies.
	 */
	private static String getControlText(SdContentControl control) {
		return getRangeText(control.getRange());
	}

	/**
	 * Both helpers read through SdRange.ToText, so control text and cell text are extracted the
	 * same way before they are compared.
	 */
	private static String getRangeText(SdRange range) {
		return range.ToText();
	}

	/**
	 * 建立option事实,返回是否已建立事实
	 */
	private boolean buildOptionFact(MapSection section, DocumentMapping mapping) {
		// Builds the fact for a section's option target concept at instance root and returns true
		// once it has been handled, even when it is then discarded as a duplicate; false only when
		// the section names no option concept or the concept is unknown. The value is formatted
		// like an item value and gets a tag attribute when validating or saving control info, a
		// period-type default context, and for numeric concepts decimals plus a monetary, shares
		// or pure unit.
		String optionConcept = section.getOptionTargetConcept();
		if (StringUtils.isEmpty(optionConcept) == false) {
			String name = optionConcept;
			XbrlConcept concept = getTaxonomySet().getConcept(name);

			if (concept == null)
				return false;

			String conceptValue = section.getOptionTargetConceptValue();
			if (concept != null)
				conceptValue = formatValue(conceptValue, concept, null, null, _isApp);
			QName cptName = concept.getQName();
			Fact fact = _instance.createFact(cptName);
			fact.setInnerText(conceptValue);
			// Empty values are nil for non-string concepts here; the emptiness check further down
			// marks string concepts nil as well, so every empty option value ends up nil.
			if (concept.isTypeOf(ConceptType.StringItem) != true && (conceptValue == null || conceptValue.length() == 0))
				fact.setNil(true);

			if (validating || this.saveControlInfo) {
				setTagAttribute(fact, section.name);
			}

			if (concept != null) {
				try {
					if (StringUtils.isEmpty(fact.getAttributeValue(QNameConstants.contextRef))) {
						// Only instant and duration concepts get a default context: this period's
						// end for instants and this period for durations; any other period type
						// leaves contextRef unset. Failures are logged and the fact is still
						// appended.
						switch (concept.getPeriodType()) {
						case Instant:
							fact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					LoggingService.Error(e);
				}
				
				if (concept.isNumeric()) {
					if (!StringUtils.isEmpty(conceptValue)) {
						// With a zero factor decimalPlaces counts digits after the point: 12.50
						// gives 2 and 300 gives 0.
						fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), BigDecimal.ZERO));
					}
					if (concept.isMonetaryItem())
						fact.setUnitRef(monetaryUnitId);
					else if (concept.isSharesItem())
						fact.setUnitRef(sharesUnitId);
					else
						fact.setUnitRef(pureUnitId);
				}
				
				if (StringUtils.isEmpty(conceptValue))
					fact.setNil(true);

				instanceDoc.appendChild(fact);

				// 重复检查
				Fact dupFact = findDuplicateFact(fact);
				// Duplicate handling keeps one fact per cache key: a new fact is cached when none
				// exists; a nil earlier fact is removed from its parent and from the cache and
				// replaced; otherwise the new fact is removed from the instance and, if its text
				// differs, recorded as a sub-item of the earlier fact's DuplicateItem for
				// warnDuplicates.
				if (dupFact == null)
					cacheFact(fact);
				else {
					if (dupFact.isNil()) {
						if (dupFact.getParent() != null)
							dupFact.getParent().removeChild(dupFact);
						removeCachedFact(dupFact);
						cacheFact(fact);
					} else {
						if (fact.getInnerText().equals(dupFact.getInnerText()) != true) {
							DuplicateItem item = duplicateItems.get(dupFact);
							if (item == null) {
								item = new DuplicateItem(dupFact, null);
								duplicateItems.put(dupFact, item);
							}
							DuplicateSubItem subItem = new DuplicateSubItem(fact);
							item.getSubItems().add(subItem);
						}
						instanceDoc.removeChild(fact);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 填充记录表事实
	 */
	private boolean fillTupleCatalogs(ITuple tuple, Fact fact, DocumentMapping mapping) {
		// 判断记录中是否存在记录表项
		boolean flag = true;
		// Creates one child fact of the tuple fact per catalog concept. Concept names split on
		// spaces and either form of semicolon, values only on the semicolons, and they pair by
		// position, with missing values taken as empty: concepts a;b with value x give a=x and b
		// empty. The result is true when every catalog item was built, and also true when there
		// are no catalog concepts.
		if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
			String[] catalogs = StringUtils.split(tuple.getCatalogConcept(), "; ；");
			String cvalue = tuple.getCatalogConceptValue();
			if (cvalue == null)
				cvalue = "";
			String[] catalogValues = StringUtils.split(cvalue, ";；");
			for (int idx = 0; idx < catalogs.length; idx++) {
				flag &= fillTupleCatalogItem(tuple, fact, mapping, catalogs[idx],
				      (idx < catalogValues.length) ? catalogValues[idx] : "");

			}
		}
		return flag;
	}

	/**
	 * 填充记录表项事实
	 */
	private boolean fillTupleCatalogItem(ITuple tuple, Fact fact, DocumentMapping mapping, String sconcept,
	      String conceptValue) {
		// Returns false for an empty or unknown concept name, and true once the catalog fact has
		// been handled, duplicate or not.
		if (StringUtils.isEmpty(sconcept))
			return false;

		String name = sconcept;
		XbrlConcept concept = getTaxonomySet().getConcept(name);

		if (concept == null)
			return false;

		String cloneValue = conceptValue;
		if (concept != null)
			cloneValue = formatValue(cloneValue, concept, null, null, _isApp);

		MapItemType valType = null;
		// To give the catalog fact the same dimensions as its siblings, the first tuple child item
		// whose concept shares content type and period type is cloned, with its period reference
		// and extension concept cleared, and used as the context template; without a match the
		// default period contexts below apply.
		if (tuple.getChildren() != null) {
			for (IMapInfo info : tuple.getChildren()) {
				if (info instanceof MapItemType) {
					MapItemType sitem = ((MapItemType) info);
					if (sitem != null) {
						XbrlConcept c = getTaxonomySet().getConcept(sitem.getConcept());
						if (c != null && c.getContentType() == concept.getContentType()
						      && c.getPeriodType() == concept.getPeriodType()) {
							valType = (MapItemType) sitem.clone();
							if (valType != null) {
								valType.setPeriodRef(null);
								valType.setExtendConcept(null);
							}
							break;
						}
					}
				}
			}
		}

		Fact vfact = _instance.createFact(concept.getQName());
		vfact.setInnerText(cloneValue);
		if (concept.isTypeOf(ConceptType.StringItem) != true && (cloneValue == null || cloneValue.length() == 0))
			vfact.setNil(true);

		if (validating || saveControlInfo) {
			setTagAttribute(vfact, tuple.getName());
		}

		if (concept != null) {
			try {
				if (valType != null) {
					// The context builder is taken for the documentMapping field, which
					// buildInstance sets before any tuple is built.
					ContextBuilder contextBulder = getContextBuilder(documentMapping);
					String ctxId = contextBulder.build(concept, valType);
					if (!StringUtils.isEmpty(ctxId))
						vfact.setContextRef(ctxId);
				}
				// Here an absent contextRef is tested for null, so a present but empty attribute
				// is left as it is.
				if (vfact.getAttributeValue(QNameConstants.contextRef) == null) {
					switch (concept.getPeriodType()) {
					case Instant:
						vfact.setContextRef(ctxIdThisPeriodEnd);
						break;
					case Duration:
						vfact.setContextRef(ctxIdThisPeriod);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				LoggingService.Error(e);
			}

			if (concept.isNumeric()) {
				if (!StringUtils.isEmpty(cloneValue)) {
					vfact.setAttribute("decimals", decimalPlaces(vfact.getInnerText(), BigDecimal.ZERO));
				}
				if (concept.isMonetaryItem())
					vfact.setUnitRef(monetaryUnitId);
				else if (concept.isSharesItem())
					vfact.setUnitRef(sharesUnitId);
				else
					vfact.setUnitRef(pureUnitId);
			}
			
			if (StringUtils.isEmpty(cloneValue))
				vfact.setNil(true);
			// The catalog fact goes inside the tuple fact, so a duplicate is removed from the
			// tuple fact rather than from the instance root.
			fact.appendChild(vfact);

			// 重复检查
			Fact dupFact = findDuplicateFact(vfact);
			if (dupFact == null)
				cacheFact(vfact);
			else {
				if (dupFact.isNil()) {
					if (dupFact.getParent() != null)
						dupFact.getParent().removeChild(dupFact);
					removeCachedFact(dupFact);
					cacheFact(vfact);
				} else {
					if (StringUtils.equals(vfact.getInnerText(), dupFact.getInnerText()) != true) {
						DuplicateItem item = duplicateItems.get(dupFact);
						if (item == null) {
							item = new DuplicateItem(dupFact, null);
							duplicateItems.put(dupFact, item);
						}
						DuplicateSubItem subItem = new DuplicateSubItem(vfact);
						item.getSubItems().add(subItem);
					}
					fact.removeChild(vfact);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 构建数据事实
	 */
	private boolean buildItemFact(SdRange range, MapItemType itemRule, DocumentMapping mapping,
	      SdContentControl control) {
		// Builds one fact for a control outside an explicit tuple run and returns true when a fact
		// was created. The fact goes to instance root, to a row or column group tuple, or to a
		// shared parent-concept fact; it gets context, decimals, unit and dec code, and then
		// applyItemRules validates and deduplicates it. Monetary facts may be split into one fact
		// per currency by parseMonetaryFacts.
		ContentOutControlInfo eInfo = new ContentOutControlInfo();
		// Items belonging to a tuple or naming a parent concept can be reached twice, once here
		// and once from a tuple builder, so those are filtered first.
		if ((itemRule.getParent() instanceof MapTuple || StringUtils.isEmpty(itemRule.getParentConcept()) == false)
		      && control != null) {
			if (StringUtils.isEmpty(itemRule.getParentConcept()) == false) {
				// 控件处于右排序记录表中,检查是否已生成表格
				VirtualTuple vtuple = itemRule.lookupVirtualTuple(itemRule.getParentConcept());
				// Controls of a right-oriented virtual tuple are not built one by one: the first
				// control seen in a table queues its table and virtual tuple in pendingTables, and
				// flushVirtualTables later builds the whole table column by column. Later controls
				// of the same table find the key queued and return false; a control outside any
				// table falls through and is built normally.
				if (vtuple != null && vtuple.getOrientation() == ExtendDirection.Right) {
					SdTable table = control.getOwnerTable();
					TupleTableKey key = new TupleTableKey(vtuple, control.getOwnerTable());
					if (this.pendingTables.containsKey(key))
						return false;
					if (table != null) {
						this.pendingTables.put(key, key);
						return false;
					}
				}
			}

			// Skips controls already built into a tuple by buildItemFactAt.
			if (handledControls.contains(control))
				return false;
		}

		// 构建事实
		XdmElement currItem = instanceDoc;
		// For a row group tuple the fact is placed in the tuple fact that the control's row holds
		// for that concept, attaching that tuple to instance root first if it is detached.
		if (StringUtils.isEmpty(itemRule.getRowGroupTuple()) == false) {
			XbrlConcept paraParent = getTaxonomySet().getConcept(itemRule.getRowGroupTuple());
			SdCell cell = control != null ? control.getTargetCell() : null;

			if (paraParent != null && cell != null) {
				SdRow row = cell.getRow();
				if (row != null) {
					Fact tuple = row.getTuple(paraParent.getQName());
					if (tuple != null) {
						if (tuple.getParent() == null)
							instanceDoc.appendChild(tuple);
						currItem = tuple;
					}
				}
			}
		}

		// The column group case does the same per logical column, after NormalizeMatrix so the
		// column index of the cell can be computed; a cell with no column index keeps the earlier
		// target.
		if (StringUtils.isEmpty(itemRule.getColGroupTuple()) == false) {
			XbrlConcept paraParent = getTaxonomySet().getConcept(itemRule.getColGroupTuple());
			if (paraParent != null) {
				SdCell cell = control != null ? control.getTargetCell() : null;
				if (cell != null) {
					SdTable table = cell.getOwnerTable();
					if (table != null) {
						table.NormalizeMatrix();
						int colIndex = table.logicColumnIndex(cell);
						if (colIndex != -1) {
							Fact tuple = table.getColumn(colIndex).GetTuple(paraParent.getQName());
							if (tuple != null) {
								if (tuple.getParent() == null)
									instanceDoc.appendChild(tuple);
								currItem = tuple;
							}
						}
					}
				}
			}
		}

		String value = null;
		XbrlConcept serialConcept = null;
		// Serial concepts are chosen per control by serialItemContext, which only exists during
		// buildInstance's walk; without a match the rule's own concept is used.
		if (itemRule.isSerialConcept() && control != null && this.serialItemContext != null) {
			XbrlConcept xc = this.serialItemContext.GetConcept(control);
			if (xc != null)
				serialConcept = xc;
		}

		value = (serialConcept == null) ? itemRule.getConcept() : serialConcept.getPrefixedName();

		// 扩展概念建立
		if (itemRule.getExtendConcept() != null) {
			itemRule.setConcept(null);
			value = null;
		}

		// 自定义概念建立
		if (StringUtils.isEmpty(value) && itemRule.getExtendConcept() != null) {
			XbrlConcept xc = getExtendBuilder().BuildConcept(itemRule.getExtendConcept(), itemRule);
			if (xc != null)
				value = xc.getPrefixedName();
		}

		if (StringUtils.isEmpty(value) == false) {
			// 获取概念信息
			String name = value;
			// A name the taxonomy does not know ends the build with false and no fact.
			XbrlConcept concept = (serialConcept == null) ? _dts.getConcept(name) : serialConcept;

			if (concept == null)
				return false;

			QName cptName = concept.getQName();
			// Holds the namespace URI of the concept; parseCurrencyQName declares its prefix on
			// the instance root once.
			String currency = cptName.getNamespaceURI();

			String rawValue = null;
			String initialContent = "";
			// rawValue keeps the resolved control text before combo box mapping, for
			// setDecimalsCode. Combo boxes map the displayed text to their stored value; the fixed
			// prompt strings, the literal double hyphen and the control's own placeholder text all
			// count as empty. Without a control the range text is cleaned by application.
			if (control != null) {
				eInfo.Mapping = itemRule;
				initialContent = resolveControlText(control, concept, eInfo, itemRule);
				rawValue = initialContent;
				String placeholderText = control.getPlaceholderTextValue();
				if (control.getControlType() == SdContentControlType.wdContentControlComboBox)
					initialContent = control.value(initialContent); // 下拉框才取value

				if ("（空）".equals(initialContent) || "单击输入".equals(initialContent) || "--".equals(initialContent)
				      || "单击此处输入文字。".equals(initialContent)) {
					initialContent = "";
				} else {
					// 处理占位符
					if (placeholderText != null && placeholderText.equals(initialContent)) {
						initialContent = "";
					}
				}
			} else {
				String innerText = range.ToText();
				initialContent = application.CleanString(innerText);
			}
			// inapplicable holds _isApp.isApp() as set by formatValue; it stays true when the
			// content is empty and formatting is skipped. When it ends false the fact is added to
			// __inapplicableFacts.
			boolean inapplicable = true;
			// 处理该事实内容
			if (concept != null && StringUtils.isEmpty(initialContent) == false) {
				initialContent = formatValue(initialContent, concept, itemRule, control, _isApp);
				inapplicable = _isApp.isApp();
			}

			boolean noData = false;
			String factContent = null;
			// An empty value creates no fact unless the rule demands at least one occurrence or
			// has a SetDbAction; in those cases a nil fact with empty text is built. Example:
			// minOccurs 1 with a blank control gives a nil fact.
			if (StringUtils.isEmpty(initialContent)) {
				noData = true;
				factContent = "";
				// 当前单元格数据为空
				if ((itemRule.getSimpleRule() == null || itemRule.getSimpleRule().getMinOccurs() == 0)
				      && itemRule.getSetDbAction() == null)
					return false;
			} else {
				factContent = initialContent;
			}

			// applyTypeScaling returns the possibly rescaled content and reports the factor in
			// scale; that factor later drives decimalPlaces and the monetary split.
			GenericMutable<BigDecimal> scale = new GenericMutable<BigDecimal>();
			factContent = applyTypeScaling(factContent, itemRule, instanceDoc, scale);

			// 为概念所在命名空间声明前缀
			parseCurrencyQName(currency);

			Fact fact = _instance.createFact(cptName);

			// Prefix and suffix wrap only non-empty content, so a nil fact keeps empty text.
			String eContent = factContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getPrefix()))
				eContent = itemRule.getPrefix() + eContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getSuffix()))
				eContent = eContent + itemRule.getSuffix();

			// 数值类型字符串格式处理：数值型区分正负数，非数值型按原值输入
			eContent = DataFixer.FilterValue(concept, eContent);
			fact.setInnerText(eContent);
			if (factContent == null || factContent.length() == 0)
				fact.setNil(true);

			// 带设置标记,用于校验工作底稿事实错误位置
			if (validating || this.saveControlInfo) {
				setControlAttributes(fact, control);
			}

			if (concept != null) {
				// 使用上下文Builder
				ContextBuilder contextBulder = getContextBuilder(mapping);

				// The context comes from the mapping's ContextBuilder; if it throws or returns
				// nothing, the period-type default below is applied, leaving contextRef unset only
				// for concepts that are neither instant nor duration.
				String ctxId = null;
				try {
					ctxId = contextBulder.build(concept, itemRule);
				} catch (Exception e) {
					LoggingService.Error(e);
				}
				if (!StringUtils.isEmpty(ctxId)) {
					fact.setAttribute("contextRef", ctxId);
				}

				// 处理上下文期间错误
				try {
					if (StringUtils.isEmpty(fact.getAttributeValue(QNameConstants.contextRef))) {
						switch (concept.getPeriodType()) {
						case Instant:
							fact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					LoggingService.Error(e);
				}

				// decimals and dec are written only when there is data; bindUnit and
				// applyMonetaryScale run for every numeric fact, nil ones included.
				if (concept.isNumeric()) {
					if (noData == false) {
						fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), scale.value));
						if (saveWordDecimals) {
							setDecimalsCode(fact, rawValue);
						}
					}

					bindUnit(fact, itemRule, concept, instanceDoc);
					applyMonetaryScale(fact, eContent, concept);
				}

				if (noData) {
					fact.setNil(true);
				}

				// Items sharing a parent concept collect under one parent fact: the first cached
				// fact of that concept is reused, otherwise a new one is created at instance root
				// and cached, so every later item with the same parent concept lands in it. An
				// unknown parent concept is logged and the fact stays at the earlier target.
				if (!StringUtils.isEmpty(itemRule.getParentConcept())) {
					// 如果定义了父事实,查找该父事实是否已存在
					XbrlConcept sameParent = _dts.getConcept(itemRule.getParentConcept());
					if (sameParent != null) {
						QName sameParentQName = sameParent.getQName();
						Fact sameParent2 = null;
						List<Fact> parents = factsByName.get(sameParentQName);
						if (parents == null || parents.size() == 0) {
							sameParent2 = instanceDoc.createFact(sameParentQName);
							instanceDoc.appendChild(sameParent2);
							cacheFact(sameParent2);
						} else {
							sameParent2 = parents.get(0);
						}
						currItem = sameParent2;
					} else {
						LoggingService.Error("虚拟父元素不存在：" + itemRule.getParentConcept());
					}
				}

				// 追加事实到事实链
				currItem.appendChild(fact);

				// The diff message is sent after TargetFact is set, because sendControlDiffMessage
				// builds its label from that fact.
				if (eInfo.IsDiff) {
					eInfo.TargetFact = fact;
					sendControlDiffMessage(eInfo);
				}
				// 发现匹配项目
				cacheRuleItem(itemRule);

				// 对金额型事实做单位处理
				if (concept.isMonetaryItem()) {
					// Monetary text may yield several facts. For each one the pick warning, the
					// control link and applyItemRules run, and the method returns here; the fact
					// counts as inapplicable only when the split left the original fact alone.
					Fact[] addedFacts = parseMonetaryFacts(fact, fact.getInnerText(), concept, scale.value);
					for (Fact addedFact : addedFacts) {
						if (inapplicable == false && addedFacts.length == 1 && fact == addedFact)
							__inapplicableFacts.add(addedFact);

						// 报告下拉框
						if (StringUtils.isEmpty(itemRule.getPickName()) == false) {
							this.reportPickWarning(addedFact, itemRule, control);
						}
						// Only while flag is true, the control is linked to the first fact, whose
						// tag chain from chainFacts reaches any further currency facts.
						if (flag && control != null)
							control.setTargetFact((addedFacts.length == 0) ? addedFact : chainFacts(addedFacts));
						applyItemRules(addedFact, itemRule, concept, control);
					}
					return true;
				} else if (inapplicable == true) {
					// do nothing
				} else {
					__inapplicableFacts.add(fact);
				}

				if (StringUtils.isEmpty(itemRule.getPickName()) == false) {
					this.reportPickWarning(fact, itemRule, control);
				}

				if (flag && control != null)
					control.setTargetFact(fact);
				// Non-monetary path: applyItemRules may still remove this fact from the tree as a
				// duplicate after the control has been linked to it.
				applyItemRules(fact, itemRule, concept, control);
				return true;
			}
		}
		return false;
	}

	/**
	 * 将多个货币单位的事实链接起来
	 */
	private Fact chainFacts(Fact[] facts) {
		// Links each fact to the next through setTag and returns the first: for facts a, b, c, a's
		// tag is b and b's tag is c. With one fact nothing is linked; the array must hold at least
		// one fact.
		Fact fact = facts[0];
		for (int i = 1; i < facts.length; i++) {
			fact.setTag(facts[i]);
			fact = facts[i];
		}
		return facts[0];
	}

	/**
	 * 在实例根元素上声明命名空间前缀
	 * 
	 * @param currency
	 *           命名空间
	 */
	private void parseCurrencyQName(String currency) {
		// Declares an xmlns prefix on the instance root for a concept namespace the first time it
		// is seen, using the prefix each schema of that namespace gives it. The namespace is
		// remembered in declaredNamespaces even when no schema is found, so each namespace is
		// tried only once per builder.
		if (declaredNamespaces.contains(currency) == false) {
			XmlSchema[] schemas = _dts.getSchemas(currency);
			if (schemas != null) {
				for (XmlSchema schema : schemas) {
					String prefix = schema.getPrefixOfNamespace(currency);
					if (!StringUtils.isEmpty(currency)) {
						instanceDoc.setAttribute("xmlns:" + prefix, currency);
					}
				}
			}
			declaredNamespaces.add(currency);
		}
	}

	/**
	 * 功能：在指定父元素下建立某一事实
	 * 
	 * @param range
	 *           DOM的range
	 * @param itemRule
	 *           建立事实的映射项
	 * @param mapping
	 *           文档映射
	 * @param currItem
	 *           父元素
	 * @param control
	 *           内容控件
	 * @return 是否成功
	 */
	private boolean buildItemFactAt(SdRange range, MapItemType itemRule, DocumentMapping mapping, XdmElement currItem,
	      SdContentControl control) {
		// Builds an item fact inside a given parent element, for the tuple and virtual-table
		// builders. Unlike buildItemFact it marks the control as handled, moves the parent element
		// into a row or column group tuple instead of choosing a new target, formats even empty
		// content, writes decimals for every numeric fact and always links a given control to the
		// fact; it has no parent-concept or SetDbAction handling.
		ContentOutControlInfo eInfo = new ContentOutControlInfo();

		// 记录推算序列概念
		XbrlConcept serialConcept = null;
		if (itemRule.isSerialConcept() && control != null && this.serialItemContext != null) {
			XbrlConcept xc = this.serialItemContext.GetConcept(control);
			if (xc != null)
				serialConcept = xc;
		}

		// 构建事实
		if (StringUtils.isEmpty(itemRule.getRowGroupTuple()) == false) {
			XbrlConcept paraParent = getTaxonomySet().getConcept(itemRule.getRowGroupTuple());

			SdCell cell = control != null ? control.getTargetCell() : null;

			if (paraParent != null && cell != null) {
				SdRow row = cell.getRow();
				if (row != null) {
					Fact tuple = row.getTuple(paraParent.getQName());
					// When the parent element is not yet inside the row's tuple, the tuple is
					// attached to the parent element's own parent if detached, and the parent
					// element is moved into it: with currItem under root and a detached row tuple
					// R, R joins root and currItem becomes R's child.
					if (tuple != null && currItem.getParent() != tuple) {
						if (tuple.getParent() == null)
							currItem.getParent().appendChild(tuple);
						tuple.appendChild(currItem);
					}
				}
			}
		}

		if (StringUtils.isEmpty(itemRule.getColGroupTuple()) == false) {
			XbrlConcept paraParent = getTaxonomySet().getConcept(itemRule.getColGroupTuple());

			if (paraParent != null) {
				SdCell cell = control != null ? control.getTargetCell() : null;

				if (cell != null) {
					SdTable table = cell.getOwnerTable();
					if (table != null) {
						table.NormalizeMatrix();
						int colIndex = table.logicColumnIndex(cell);
						if (colIndex != -1) {
							Fact tuple = table.getColumn(colIndex).GetTuple(paraParent.getQName());
							if (tuple != null) {
								if (tuple.getParent() == null)
									currItem.getParent().appendChild(tuple);
								tuple.appendChild(currItem);
							}
						}
					}
				}
			}
		}

		// 获取概念信息
		String value = (serialConcept == null) ? itemRule.getConcept() : serialConcept.getPrefixedName();

		// Marked before the concept is resolved, so buildItemFact skips this control even if no
		// fact is produced here.
		if (control != null)
			handledControls.add(control);

		// 自定义概念建立
		if (StringUtils.isEmpty(value) && itemRule.getExtendConcept() != null) {
			XbrlConcept xc = getExtendBuilder().BuildConcept(itemRule.getExtendConcept(), itemRule);
			if (xc != null)
				value = xc.getPrefixedName();
		}

		if (StringUtils.isEmpty(value) == false) {
			String name = value;
			XbrlConcept concept = (serialConcept == null) ? _dts.getConcept(name) : serialConcept;

			String rawValue = null;
			String initialContent = "";
			boolean inapplicable = true;
			if (control != null) {
				eInfo.Mapping = itemRule;
				initialContent = resolveControlText(control, concept, eInfo, itemRule);
				rawValue = initialContent;
				if (control.getControlType() == SdContentControlType.wdContentControlComboBox)
					initialContent = control.value(initialContent); // 下拉框才取value
				if ("（空）".equals(initialContent) || "单击输入".equals(initialContent) || "--".equals(initialContent)
				      || "单击此处输入文字。".equals(initialContent)) {
					initialContent = "";
				}
			} else {
				String innerText = range.ToText();
				initialContent = application.CleanString(innerText);
			}

			boolean noData = false;
			// 处理该事实内容
			if (concept != null) {
				// An unknown concept ends here with false; the control stays marked as handled.
				initialContent = formatValue(initialContent, concept, itemRule, control, _isApp);
				inapplicable = _isApp.isApp();
			} else {
				return false;
			}

			String factContent = null;
			// Empty content yields no fact unless the simple rule requires at least one
			// occurrence, in which case a nil fact is built.
			if (StringUtils.isEmpty(initialContent)) {
				noData = true;
				factContent = "";

				// 当前单元格数据为空
				if (itemRule.getSimpleRule() == null || itemRule.getSimpleRule().getMinOccurs() == 0)
					return false;
			} else {
				factContent = initialContent;
			}

			GenericMutable<BigDecimal> scale = new GenericMutable<BigDecimal>();
			factContent = applyTypeScaling(factContent, itemRule, instanceDoc, scale);

			// 处理成事实
			Fact fact = _instance.createFact(concept.getQName());

			String eContent = factContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getPrefix()))
				eContent = itemRule.getPrefix() + eContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getSuffix()))
				eContent = eContent + itemRule.getSuffix();

			// 数值类型字符串格式处理：数值型区分正负数，非数值型按原值输入
			eContent = DataFixer.FilterValue(concept, eContent);
			fact.setInnerText(eContent);

			// 带设置标记,用于校验工作底稿事实错误位置
			if (validating || this.saveControlInfo) {
				if (control != null)
					setControlAttributes(fact, control);
			}
			if (concept != null) {
				// 使用上下文Builder
				ContextBuilder contextBulder = getContextBuilder(mapping);
				String ctxId = null;
				try {
					ctxId = contextBulder.build(concept, itemRule);
				} catch (Exception e) {
					LoggingService.Error(e);
				}
				if (!StringUtils.isEmpty(ctxId)) {
					fact.setAttribute("contextRef", ctxId);
				}

				// 处理上下文期间错误
				try {
					if (StringUtils.isEmpty(fact.getAttributeValue(QNameConstants.contextRef))) {
						switch (concept.getPeriodType()) {
						case Instant:
							fact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					LoggingService.Error(e);
				}

				if (concept.isNumeric()) {
					// For nil facts decimalPlaces returns INF, and applyItemRules removes the
					// decimals attribute again from nil simple-numeric facts.
					fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), scale.value));
					if (saveWordDecimals) {
						setDecimalsCode(fact, rawValue);
					}

					// The unit is bound against the parent element here, while buildItemFact binds
					// against the instance root.
					bindUnit(fact, itemRule, concept, currItem); // 单位2绑定

					applyMonetaryScale(fact, eContent, concept);
				}

				if (noData) {
					fact.setNil(true);
				}
			}

			// 追加事实到事实链
			currItem.appendChild(fact);

			// 发现匹配项目
			cacheRuleItem(itemRule);

			if (eInfo.IsDiff) {
				eInfo.TargetFact = fact;
				this.sendControlDiffMessage(eInfo);
			}

			// The control is linked here regardless of flag; the flag-guarded links below can
			// replace it with the chain head or the same fact.
			if (control != null)
				control.setTargetFact(fact);

			if (concept.isMonetaryItem()) {
				Fact[] addedFacts = parseMonetaryFacts(fact, fact.getInnerText(), concept, scale.value);

				for (Fact addedFact : addedFacts) {
					if (inapplicable == false && addedFacts.length == 1 && fact == addedFact)
						__inapplicableFacts.add(addedFact);

					// 报告下拉框
					if (StringUtils.isEmpty(itemRule.getPickName()) == false) {
						this.reportPickWarning(addedFact, itemRule, control);
					}
					if (flag && control != null)
						control.setTargetFact(addedFacts.length == 1 ? addedFact : chainFacts(addedFacts));
					applyItemRules(addedFact, itemRule, concept, control);
				}
				return true;
			}

			if (inapplicable == true) {
				// do nothing
			} else {
				__inapplicableFacts.add(fact);
			}

			// 报告下拉框
			if (StringUtils.isEmpty(itemRule.getPickName()) == false) {
				this.reportPickWarning(fact, itemRule, control);
			}

			if (flag && control != null)
				control.setTargetFact(fact);
			applyItemRules(fact, itemRule, concept, control);
			return true;
		}
		return false;
	}

	/**
	 * Builds a fact from the fixed value stored in the mapping for a VIRTUAL item that has no
	 * control in the document, and appends it to the given tuple fact. Commas, ASCII or
	 * full-width, are stripped from simple-numeric values, and the fixed prompt strings count as
	 * empty. The fact is appended without applyItemRules, so it is neither cached nor checked for
	 * duplicates here; a tag attribute is added only for rules with a simple rule while validating
	 * or saving control info.
	 */
	private boolean buildVirtualItem(MapItemType itemRule, DocumentMapping mapping, XdmElement currItem) {
		// 构建事实
		String value = itemRule.getConcept();

		// 自定义概念建立
		if (StringUtils.isEmpty(value) && itemRule.getExtendConcept() != null) {
			XbrlConcept xc = getExtendBuilder().BuildConcept(itemRule.getExtendConcept(), itemRule);
			if (xc != null)
				value = xc.getPrefixedName();
		}

		if (StringUtils.isEmpty(value) == false) {
			String name = value;
			XbrlConcept concept = getTaxonomySet().getConcept(name);

			String tempContent = itemRule.getValue();
			if (concept != null) {
				// 通用逗号处理
				if (concept.isSimpleNumeric()) {
					tempContent = tempContent.replace(",", "").replace("，", "");
				}

				if ("（空）".equals(tempContent) || "单击输入".equals(tempContent) || "--".equals(tempContent)
				      || "单击此处输入文字。".equals(tempContent)) {
					tempContent = "";
				}
			} else {
				logError("buildTupleItemVirtual, concept not found: " + value);
				return false;
			}

			// 处理该事实内容
			if (concept != null) {
				tempContent = formatValue(tempContent, concept, itemRule, null, _isApp);
			}

			boolean noData = false;
			String factContent = null;
			// Whitespace-only values count as empty; they yield a nil fact only when the simple
			// rule requires an occurrence, otherwise the method returns false with no fact.
			if (StringUtils.isEmpty(tempContent.trim())) {
				noData = true;
				factContent = "";

				// 当前单元格数据为空
				if (itemRule.getSimpleRule() == null || itemRule.getSimpleRule().getMinOccurs() == 0)
					return false;
			} else {
				factContent = tempContent;
			}

			GenericMutable<BigDecimal> scaleValue = new GenericMutable<BigDecimal>();
			factContent = applyTypeScaling(factContent, itemRule, instanceDoc, scaleValue);

			// 处理成事实
			Fact fact = _instance.createFact(concept.getQName());

			String eContent = factContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getPrefix()))
				eContent = itemRule.getPrefix() + eContent;
			if (!StringUtils.isEmpty(eContent) && !StringUtils.isEmpty(itemRule.getSuffix()))
				eContent = eContent + itemRule.getSuffix();

			fact.setInnerText(eContent);

			if (concept != null) {
				// 使用上下文Builder
				ContextBuilder contextBulder = getContextBuilder(mapping);
				String ctxId = null;
				try {
					ctxId = contextBulder.build(concept, itemRule);
				} catch (Exception e) {
					LoggingService.Error(e);
				}
				if (!StringUtils.isEmpty(ctxId)) {
					fact.setAttribute("contextRef", ctxId);
				}

				// 处理上下文期间错误
				try {
					if (fact.getAttribute(QNameConstants.contextRef) == null) {
						switch (concept.getPeriodType()) {
						case Instant:
							fact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					LoggingService.Error(e);
				}

				if (concept.isNumeric()) {
					fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), scaleValue.value));

					bindUnit(fact, itemRule, concept, currItem); // 单位2绑定

					applyMonetaryScale(fact, eContent, concept);
				}

				if (noData) {
					fact.setNil(true);
				}
			}

			// 追加事实到事实链
			currItem.appendChild(fact);

			if ((validating || saveControlInfo) && itemRule.getSimpleRule() != null)
				setTagAttribute(fact, itemRule.name);
			return true;
		}

		return false;
	}

	/**
	 * Returns false for non-monetary concepts and true for values that already parse as a decimal
	 * or are empty, which are left untouched. Other values are split at the first character that
	 * is not a digit, sign or point into a number part and a unit part: 100USD gives 100 and USD.
	 */
	private boolean applyMonetaryScale(Fact fact, String value, XbrlConcept concept) {
		if (concept.isMonetaryItem() == false)
			return false;
		// 货币型
		BigDecimal bdValue = DataFixer.decimalValueOf(value);
		if (bdValue != null) {
			return true;// 对于数值型不处理
		}

		if (StringUtils.isEmpty(value))
			return true; // 空处理
		value = value.trim();

		// 分离 数字、单位两部分
		StringBuilder svalue = new StringBuilder();
		String unit = null;

		for (int idx = 0; idx < value.length(); idx++) {
			char c = value.charAt(idx);
			if (Character.isDigit(c) || c == '-' || c == '+' || c == '.')
				svalue.append(c);
			else {
				unit = value.substring(idx);
				break;
			}
		}

		BigDecimal bd = DataFixer.decimalValueOf(svalue.toString());
		if (unit != null && bd != null) {
			// 处理货币单位, 找出币种
			unit = null;
			if (!StringUtils.isEmpty(unit)) {
				fact.setInnerText(bd.toPlainString());
				fact.setUnitRef(unit);
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the fact for one mapping item by its control name and returns the cached facts of the
	 * given QName, which may be null when none exist. The control is looked up document-wide by
	 * name, and a missing control is logged. When currItem is a tuple fact of the item's own tuple
	 * concept an error is logged, and the item is still built through buildItemFact.
	 */
	@Override
	List<Fact> findFactsForItem(QName qName, String name, MapItemType itemRule, XdmElement currItem) {
		boolean groupOnParent = false;

		SdContentControl control = document.getContentControlFromName(name);

		if (itemRule.parent instanceof MapTuple && currItem instanceof Fact) {
			Fact mailFact = currItem instanceof Fact ? (Fact) currItem : null;
			MapTuple tuple = itemRule.getParent() instanceof MapTuple ? (MapTuple) itemRule.getParent() : null;
			if (mailFact != null && tuple != null && mailFact.isTuple()) {
				if (StringUtils.equals(mailFact.getPrefixedName(), tuple.getConcept())) {
					LoggingService.Error("未实现，有问题.");
				}
			}
		}

		if (groupOnParent == false) {

			if (control != null) {
				buildItemFact(control.getRange(), itemRule, itemRule.getOwnerDocument(), control);
			} else {
				LoggingService.Error(name + " -> " + itemRule.toString() + " ContentControl not found.");
			}
		}

		return factsByName.get(qName);
	}

	/**
	 * 计算事实的decimals属性值
	 */
	private String decimalPlaces(String svalue, BigDecimal factor2) {
		// Computes the XBRL decimals value from the fact text and the factor applied by scaling.
		// Empty text gives INF. A factor of zero or one counts digits after the point: 12.345
		// gives 3, 12 gives 0. For a factor of ten or more, scaleValue is minus the integer part
		// of log10, for example -4 for 10000; text with a point still counts its fraction digits,
		// otherwise the count z of trailing zeros gives the larger of -z and scaleValue.
		if (StringUtils.isEmpty(svalue) || factor2.compareTo(BigDecimal.ZERO) == 0) {
			if (!StringUtils.isEmpty(svalue) && factor2.compareTo(BigDecimal.ZERO) == 0) {
				int pidx = svalue.indexOf('.');
				if (pidx != -1) {
					return Integer.toString(svalue.length() - pidx - 1);
				} else {
					return "0";
				}
			}
			return "INF";
		}

		int pidx = svalue.indexOf('.');

		// 比例为1时，按原显示小数位计算
		if (factor2.compareTo(BigDecimal.ONE) == 0) {
			if (pidx != -1) {
				return Integer.toString(svalue.length() - pidx - 1);
			} else {
				return "0";
			}
		}

		int scaleValue = -(int) Math.log10(factor2.doubleValue());
		if (scaleValue < 0) {
			if (pidx != -1) {
				return Integer.toString(svalue.length() - pidx - 1);
			} else {
				// Examples with factor 10000: 12340000 has four trailing zeros and gives -4,
				// 12000000 has six but is capped at -4, 12345 gives 0, and text made only of zeros
				// gives INF.
				for (int idx = svalue.length() - 1; idx > -1; idx--) {
					char c = svalue.charAt(idx);
					if (c != '0')
						return Integer.toString(-(svalue.length() - idx - 1) < (scaleValue)
						      ? (scaleValue)
						      : -(svalue.length() - idx - 1)); // 精度调整
				}
				return "INF";
			}
		} else {
			// Factors below ten, such as 0.01 or 5, give a non-negative scaleValue, and decimals
			// is the count of fraction digits in the text.
			return (pidx == -1) ? "0"
			      : Integer.toString(svalue.length() - pidx - 1);
		}
	}

	/**
	 * Entry point for one slide file: copies the context settings into the builder, runs
	 * buildInstance and returns false only when it throws; early returns inside buildInstance,
	 * such as a missing document or mapping, still report true. The document is closed in every
	 * case.
	 */
	@Override
	boolean processDocument(SlideDocumentFile document, SlideProcessContext context) {
		this.slideContext = context;
		// flag takes the context's inline XBRL setting; in buildItemFact a control is linked to
		// its fact only while it is true.
		this.flag = (context != null) ? context.isInlineXBRL() : false;

		this.setServerContext((context != null) ? context.getServerContext() : null);

		boolean result = true;
		if (context != null && context.getValidateRequest() != null)
			this.downgradeVerify = context.getValidateRequest().isDowngradeVerify();

		if (context != null)
			checkRequestInfo(context);
		XbrlUsage usage = null;
		try {
			if (context != null) {
				usage = context.getXbrlUsage();
				this.saveControlInfo = context.isSaveControlInfo();
				this.saveWordDecimals = context.isSaveWordDecimals();
			}
			this.buildInstance(document, usage);
		} catch (Exception exp) {
			result = false;
			exp.printStackTrace();
			LoggingService.Error(exp.getMessage());
			LoggingService.Error(exp);
		} finally {
			if (this.document != null)
				this.document.close();
		}

		return result;
	}

	/**
	 * 报告下拉框警告
	 */
	private void reportPickWarning(Fact fact, MapItemType itemRule, SdContentControl control) {
		// Sends a warning only when addKeyValue yields text; the build goes on either
		// way.
		if (StringUtils.isEmpty(itemRule.getPickName()) == false) {

			String err = addKeyValue(itemRule, fact, control);

			if (StringUtils.isEmpty(err) == false) {
				// 有错误
				XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage(err);
				msg.setLevel(MsgLevel.Warning);
				sendMessage(msg, false);
			}
		}
	}

	/**
	 * Turns each recorded DuplicateItem into one DUPLICATE error. The label is the mapping info
	 * text when present, else the concept label plus @ and the context's period; the message gives
	 * the count of distinct values and lists them separated by the enumeration comma, ending with
	 * a full stop. Each item is cleared with PostClear, but duplicateItems itself keeps its
	 * entries.
	 */
	void warnDuplicates() {
		for (DuplicateItem item : duplicateItems.values()) {
			// 输出重复信息
			String label = null;
			if (item.getMapInfo() != null)
				label = item.getMapInfo().toString();
			if (StringUtils.isEmpty(label)) {
				XbrlConcept concept = item.getFirstFact().getConcept();
				label = getLabel(getTaxonomySet(), concept);
				Context context = item.getFirstFact().getContext();
				if (context != null) {
					Pair info = context.getPeriodDuration();
					label = label + "@" + (String) info.getValue();
				}
			}
			StringBuilder msg = new StringBuilder();
			msg.append("“").append(label).append("”出现").append(item.getDistinctValueCount()).append("个不同取值，");
			Set<String> values = item.getDistictValues();
			int idx = 0;
			for (String val : values) {
				msg.append(val).append((++idx == values.size()) ? "。" : "、");
			}

			String s_msg = msg.toString();

			XbrlMessage message = new XbrlMessage("DUPLICATE", s_msg, MsgLevel.Error, null);
			message.setTag(item);
			sendMessage(message);
			item.PostClear();
		}
	}

	/**
	 * 核对内容控件与单元格数据值的：相同、不同或非数值型不同
	 * 
	 * @param eInfo
	 */
	void sendControlDiffMessage(ContentOutControlInfo eInfo) {
		// Sends an OUT_CC message labelled by the target fact, giving the cell value first and the
		// control value second, at the level set by resolveControlText. Nothing is sent unless
		// IsDiff is set, which resolveControlText does only for non-numeric mismatches.
		if (eInfo.IsDiff) {
			String cellRefText = getLabel(eInfo.TargetFact);

			StringBuilder b = new StringBuilder();
			b.append("“").append(cellRefText).append("”").append(" 单元格内:").append(eInfo.CellValue).append("，控件内:")
			      .append(eInfo.ControlValue);
			String s_msg = b.toString();

			XbrlMessage msg = new XbrlMessage("OUT_CC", s_msg, eInfo.Level, null);
			msg.setTargetFact(eInfo.TargetFact);
			sendMessage(msg);
		}
	}

	/**
	 * 报告禁止定制或禁止隐藏的模块
	 */
	private void sendSectionMessage(MapSection section, boolean isCustom) {
		// Sends an Error in the COMMON catalog tagged with the section name; isCustom true chooses
		// the text for a no-custom section that was customised, false the text for one that is
		// hidden.
		if (section == null)
			return;

		XbrlMessage msg = new XbrlMessage("COMMON", (isCustom ? "禁止定制模块：" : "禁止隐藏模块：")
		      + section.getTitle(), MsgLevel.Error, null);
		msg.setTag(section.getName());
		sendMessage(msg);
	}

	/**
	 * 功能：建立文档中所有事实
	 * 
	 * @param file
	 *           底稿文件
	 * @param usage
	 *           XBRL用途
	 */
	void buildInstance(SlideDocumentFile file, XbrlUsage usage) throws Exception {
		// Builds every fact of one file. Order matters: validation flags and the default currency
		// first, then document and mapping checks, namespace declarations, the default identifier,
		// contexts, units and report settings, user-defined head items and the serial-item
		// context, and only then the mapping walk, tuple normalisation and formula setup.
		validateResult2 = file.validateResult;

		// 指定校验通道时开启调试
		if (validateResult2 != null && this.slideContext != null && this.slideContext.getValidateRequest() != null) {
			int channel = this.slideContext.getValidateRequest().getChannel();
			if (channel == 7 || channel == 8) {
				validateResult.setDebugChannel(true);
			}
		}

		// validating has to be known before the walk, since tag attributes and checks depend on
		// it.
		validating = usage != null && usage.contains(XbrlUsage.Validate);
		// The default currency QName combines monenyCode with the ISO 4217 namespace.
		this.qnameDefaultCurrency = IQName.getQName(monenyCode, "http://www.dalvibex.org/2003/iso4217"); // 默认货币类型

		cellGroupsById.put("", rootCellGroup); // 添加根单元格组

		this.usage = usage;

		// A file without a document or without a mapping stops the build with a log entry or
		// message but no exception, so processDocument still returns true.
		if (file.getDocument() == null) {
			LoggingService.Error("当前工作文档没有找到：" + file.getFileName());
			return;
		}

		fileName = file.getFileName();
		document = file.getDocument();

		// 文档映射
		DocumentMapping mapping = document.getMapping();
		// The template is taken from the document, replacing the one the constructor took from the
		// report.
		_template = document.getTemplate();

		if (mapping == null) {
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("Word报告中没有找到映射信息！");
			sendMessage(msg);
			return;
		}

		this.documentMapping = mapping;
		documentMapping.setTaxonomySet(file.getTaxonomySet());

		// 版本校验
		if (mapping != null && mapping.getVersion() != null && file.getNormalVersion() != null) {
			if (mapping.getVersion().compareTo(file.getNormalVersion()) < 0)
				this.warnNotLatestVersion();
		}

		// 未补齐文档校验
		if (mapping.isOptimized()) {
			// An optimised mapping that is not completed gets a Fatal message, yet facts are still
			// extracted from it.
			if (!mapping.isCompleted())
				this.sendMessage(new XbrlMessage("COMMON", "映射信息未补齐，数据抽取验证不完整！", MsgLevel.Fatal, null));
		}

		this.tupleCountValidator = new TupleCountValidator(this);

		// Link校验
		if (validating) {
			SlideLinkValidator linkValidator = new SlideLinkValidator();
			linkValidator.validateResult = file.validateResult;
			linkValidator.slideDocument = this.document;
			linkValidator.validate();
		}

		// 声明扩展属性命名空间
		if (validating)
			instanceDoc.setAttribute("xmlns:gbc", "http://www.gbicc.net");

		// 命名空间声明
		for (NamespaceDeclare namespaceDeclare : mapping.getNamespaceDeclares()) {
			// Mapping namespace declarations are written on the instance root, and an empty prefix
			// makes the default namespace. With validating on, the gbc prefix declared just before
			// matches the namespace used by setControlAttributes, setDecimalsCode and
			// setTagAttribute.
			if (namespaceDeclare.IsEmpty())
				continue;

			if (StringUtils.isEmpty(namespaceDeclare.Prefix)) {
				instanceDoc.setAttribute("xmlns", namespaceDeclare.NamespaceURI);
			} else {
				String s = "xmlns:" + namespaceDeclare.Prefix;
				instanceDoc.setAttribute(s, namespaceDeclare.NamespaceURI);
			}
		}

		// Runs before buildContexts so any stock code found in the document is already the default
		// identifier when contexts are built.
		setupDefaultIdentifier();

		buildContexts(mapping);

		initStdUnits();

		// 设置公司代码及报表期间
		if (this._report.getReportSetting() != null) {
			this._report.getReportSetting().setXbrlInstance(instanceDoc);
		} else {
			this._report.setReportSetting(new ReportSetting());
		}

		ReportSetting setting = this._report.getReportSetting();
		setting.setDefaultIdentifier(getDefaultIdentifier());
		setting.setReportEndDate(getPeriodEndDate());
		setting.setReportStartDate(getPeriodStartDate());
		setting.setDefaultScheme(getDefaultScheme());

		// 初始化工作簿的定制模块
		sectionCustomInfo = new SectionCustomInfo(this.documentMapping);

		// User-defined head items are optional; any exception while reaching them is ignored and
		// the build continues.
		try {
			for (XmtUserDefinedItem item : mapping.getTemplate().getAppInfo().getUserDefinedItems().getItems()) {
				buildCustomHeadItem(item.getConceptName(), item.Value, mapping);
			}
		} catch (Exception exp) {
			// maybe null
		}

		// 初始化推算序列
		serialItemContext = new SerialItemContext(document, this);

		// 解析模板，得到所有事实对象
		String needValidateSections = (validateResult2 != null) ? validateResult2.ValidateSectionName : null;
		// When the validate result names sections, only those mapping entries are prepared and
		// built, in list order, and unknown names are skipped. Otherwise the serial context is
		// prepared for the whole mapping and every top-level entry is built.
		if (StringUtils.isEmpty(needValidateSections) == false) {
			String[] sections = StringUtils.split(needValidateSections, ';');
			for (String name : sections) {
				IMapInfo info = mapping.getMapping(name);
				if (info != null) {
					serialItemContext.Prepare(info);
					this.buildMapInfo(info, mapping);
				}
			}
		} else {
			serialItemContext.Prepare(mapping);
			List<IMapInfo> mapInfos = mapping.getMapItems();

			for (int idx = 0, count = mapInfos.size(); idx < count; idx++) {
				IMapInfo mapInfo = mapInfos.get(idx);
				if (mapInfo == null)
					continue;
				this.buildMapInfo(mapInfo, mapping);
			}
		}

		// The serial context is dropped after the walk, so later calls into buildItemFact no
		// longer resolve serial concepts.
		serialItemContext = null;

		// Each top-level tuple fact is normalised once all rows and merges are done.
		XdmNode xFact = _instance.getFirstChild();
		
		while(xFact != null) {
			if (xFact instanceof Fact) {
				Fact fact = (Fact) xFact;
				if (fact != null && fact.isTuple()) {
					XbrlHelper.normalizeTuple(fact);
				}
			}
			xFact = xFact.getNextSibling();
		}

		// 公式校验初始化
		if (validating && validateFormula) {
			// Formula setup uses the builder's own taxonomy set and the same section restriction
			// as the walk.
			documentMapping.setTaxonomySet(_dts);
			if (StringUtils.isEmpty(needValidateSections) == false) {
				String[] sections = StringUtils.split(needValidateSections, ';');
				for (String name : sections) {
					IMapInfo info = mapping.getMapping(name);
					if (info != null)
						buildFormulas(info);
				}
			} else {
				buildFormulas((IMapInfo) documentMapping);
			}
		}
		// 公式校验初始化完成
	}

	/**
	 * Takes the stock code from the control named by a bidirectional template item whose value is
	 * STOCK_CODE. The trimmed control text replaces the default identifier, and the company of the
	 * template's contexts, only while the identifier is empty or 999999, so the first usable code
	 * wins.
	 */
	private void setupDefaultIdentifier() {
		if (_template == null || document == null)
			return;
		if (_template.getAppInfo() == null || _template.getAppInfo().isEmptyBidi())
			return;

		List<XmtBidirectional> items = _template.getAppInfo().getBidirectionalItems().getItems();
		if (items == null)
			return;

		for (XmtBidirectional item : items) {
			// 尝试从控件中找到股票代码
			if (StringUtils.isEmpty(item.Tag) == false && "STOCK_CODE".equals(item.Value)) {
				SdContentControl control = document.getContentControlFromName(item.Tag);
				if (control == null)
					continue;
				String code = control.getInnerText();
				if (code != null)
					code = code.trim();
				if (StringUtils.isEmpty(code) == false
				      && (StringUtils.isEmpty(getDefaultIdentifier()) || "999999".equals(getDefaultIdentifier()))) {
					this.setDefaultIdentifier(code);
					// reset
					_template.getInstance().getContexts().company = code;
				}
			}
		}
	}

	/**
	 * Builds all facts for one mapping entry. Every control with a matching name is dispatched by
	 * map type; item rules then build their children by name across the document, and tuples are
	 * built row by row until buildTupleRow returns null. An entry with no control builds nothing
	 * unless it is a region or section with some descendant control, in which case each child is
	 * built. Queued virtual tables are flushed afterwards in both cases.
	 */
	private void buildMapInfo(IMapInfo mapInfo, DocumentMapping mapping) {
		String name = mapInfo.getName();
		List<SdContentControl> controls = null;
		controls = document.getContentControlsFromName(name);
		if (controls != null && controls.size() > 0) {
			for (SdContentControl control : controls) {
				SdRange range = control.getRange();
				// A control without a range only reaches buildMapItem; the switch below needs a
				// range.
				if (range == null)
					buildMapItem(mapInfo, mapping, range, control);
				if (range != null) {
					switch (mapInfo.getMapType()) {
					case Section:
						buildSection(range, (MapSection) mapInfo, mapping);
						break;
					case Region:
						buildRegion(range, (MapRegion) mapInfo, mapping);
						break;
					case Multiple:
					case Item:
					case Measure:
						if (mapInfo instanceof MapItemType) {
							MapItemType itemRule = (MapItemType) mapInfo;
							buildItemFact(range, itemRule, mapping, control);
							if (itemRule.getChildren() != null && itemRule.getChildren().size() > 0) {
								for (IMapInfo info : itemRule.getChildren()) {
									buildMapInfo(info, mapping);
								}
							}
						}
						break;
					case Tuple:
						if (mapInfo instanceof MapTuple) {
							MapTuple tuple = (MapTuple) mapInfo;
							ControlRowPair pair = buildTupleRow(control, null, tuple, mapping, instanceDoc);
							while (pair != null) {
								pair = buildTupleRow(pair.getControl(), pair.getRow(), tuple, mapping, instanceDoc);
							}
						}
						break;
					default:
						break;
					}
				}
			}

			flushVirtualTables(mapping);
		} else {
			if (mapInfo == null)
				return;
			if (mapInfo instanceof MapRegion || mapInfo instanceof MapSection) {
				// Stops at the first child that has a control; then every child is built, each
				// looking up its own controls.
				boolean flag = false;
				if (mapInfo.getChildren() != null) {
					for (IMapInfo info : mapInfo.getChildren()) {
						flag = flag || buildComplexRules(info);
						if (flag == true)
							break;
					}
				}
				if (flag == true) {
					for (IMapInfo info : mapInfo.getChildren()) {
						buildMapInfo(info, mapping);
					}
				}

				flushVirtualTables(mapping);
			}
		}
	}

	/**
	 * 判断当前映射（或区域下的子映射）在文档中是否存在对应内容控件
	 * 
	 * @param mapInfo
	 * @return
	 */
	private boolean buildComplexRules(IMapInfo mapInfo) {
		// Looks only at controls with this entry's name; regions descend into their children,
		// while sections, tuples and items without a control of their own count as absent. Nothing
		// is built.
		if (mapInfo == null)
			return false;
		boolean controlPresent = false;

		List<SdContentControl> controls = null;
		controls = document.getContentControlsFromName(mapInfo.getName());

		controlPresent = (controls != null && controls.size() > 0);
		if (controlPresent == false) {
			if (mapInfo instanceof MapRegion) {
				for (IMapInfo info : mapInfo.getChildren()) {
					controlPresent = buildComplexRules(info);
					if (controlPresent == true)
						break;
				}
			}
		}

		return controlPresent;
	}

	/**
	 * Builds a section: warns when a no-custom section is hidden, swaps in a customised range and
	 * section when the section custom info finds one, warns when a no-custom section ends up in
	 * another document, builds the option fact, runs must-fill and selection-key checks while
	 * validating, then builds the section-level fact and every child control. A custom document
	 * obtained during resolution is released from the serial context and closed in the finally
	 * block.
	 */
	private void buildSection(SdRange range, MapSection section, DocumentMapping mapping) {
		// 隐藏的禁止定制模块，输出提示
		if (section != null && section.isNoCustom() && range.getActiveElement() instanceof SdContentControl) {
			SdContentControl control = (SdContentControl) range.getActiveElement();
			if (control.isVanish())
				sendSectionMessage(section, false);
		}

		MapSection rawSection = section;
		/**
		 * 推算序列模块
		 */
		GenericMutable<SlideDocument> customDoc = new GenericMutable<SlideDocument>();

		// With a primary section the custom info returns a pair of range and section, and both
		// replace the originals only when the pair is complete; otherwise only a custom range may
		// replace the original.
		if (!StringUtils.isEmpty(section.getPrimarySection())) {
			// 推算定制
			Pair info = sectionCustomInfo.resolveSection(range, section, this.document, customDoc);
			if (info != null && info.getKey() != null && info.getValue() != null) {
				section = (MapSection) info.getValue();
				range = (SdRange) info.getKey();
			}
		} else {

			SdRange customRange = sectionCustomInfo.findSectionRange(range, section, this.document, customDoc);
			if (customRange != null)
				range = customRange;
		}

		// 定制后
		if ((rawSection.isNoCustom() || section.isNoCustom()) && range.getActiveElement().getOwnerDocument() != document) {
			// A range now owned by another document means the section was customised; this is
			// reported when the section is no-custom before or after resolution.
			sendSectionMessage(rawSection, true);
		}

		if (StringUtils.isEmpty(section.getOptionTargetConcept()) == false) {
			this.buildOptionFact(section, mapping);
		}

		// 必填项及选项关键字校验
		if (this.validating) {
			// Must-fill is checked within the resolved range, so a customised section is checked
			// against its own document.
			this.checkMustFill(range.getActiveElement(), section);
			if (!StringUtils.isEmpty(section.getSelectionKeyCheck()))
				this.checkSelectionKeys(range, section);
		}

		// 推算序列
		if (customDoc.value != null)
			serialItemContext.Prepare(section, customDoc.value);

		try {

		// The section's own concept or count fact comes first, then each control inside the range
		// is built through the same map-type dispatch as buildMapInfo, and pending virtual tables
		// are flushed at the end.
		buildMapItem(section, documentMapping, range, range.getActiveControl());

		List<XdmElement> nodes = XdmHelper.GetTypedChildren(range.getActiveElement(), "sdt"); 
		for (XdmElement controlNode : nodes) {
			if (controlNode instanceof SdContentControl == false) {
				LoggingService.debug("1112");
				continue;
			}
			SdContentControl control = (SdContentControl) controlNode;
			String tag = control.getTag();
			IMapInfo mapInfo = mapping.getMapping(tag);
			if (mapInfo == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildChildControls(control.getRange(), section, mapping);
			} else {

				SdRange controlRange = control.getRange();

				switch (mapInfo.getMapType()) {
				case Section:
					// A nested control mapped to this same section is built as plain content, so
					// customisation and the option fact are not run again for it.
					if (StringUtils.equals(((MapSection) mapInfo).name, section.name))
						buildSectionContent(controlRange, (MapSection) mapInfo, mapping);
					else
						buildSection(controlRange, (MapSection) mapInfo, mapping);
					break;
				case Region:
					buildRegion(controlRange, (MapRegion) mapInfo, mapping);
					break;
				case Multiple:
				case Item:
				case Measure:
					if (mapInfo instanceof MapItemType) {
						buildItemFact(controlRange, (MapItemType) mapInfo, mapping, control);
					}
					break;
				case Tuple:
					if (mapInfo instanceof MapTuple) {
						MapTuple tuple = (MapTuple) mapInfo;
						ControlRowPair pair = buildTupleRow(control, null, tuple, mapping, instanceDoc);
						while (pair != null) {
							pair = buildTupleRow(pair.getControl(), pair.getRow(), tuple, mapping, instanceDoc);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		flushVirtualTables(mapping);
		
		} finally {
			if (customDoc != null && customDoc.value != null) {
				serialItemContext.releaseCustomSection(customDoc.value);
				customDoc.value.close();
				customDoc.value = null;
			}
		}
	}

	/**
	 * Builds the controls inside a section range without section-level work: no customisation,
	 * option fact, checks or section concept, only the hidden warning and the child dispatch, then
	 * a flush of queued virtual tables.
	 */
	private void buildSectionContent(SdRange range, MapSection section, DocumentMapping mapping) {
		// 隐藏的禁止定制模块，输出提示
		if (section != null && section.isNoCustom() && range.getActiveElement() instanceof SdContentControl) {
			SdContentControl control = (SdContentControl) range.getActiveElement();
			if (control.isVanish())
				sendSectionMessage(section, false);
		}

		List<XdmElement> nodes = XdmHelper.GetTypedChildren(range.getActiveElement(), "sdt");
		for (XdmElement controlNode : nodes) {
			if (controlNode instanceof SdContentControl == false) {
				LoggingService.debug("1112");
				continue;
			}
			SdContentControl control = (SdContentControl) controlNode;
			String tag = control.getTag();
			IMapInfo mapInfo = mapping.getMapping(tag);
			if (mapInfo == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildChildControls(control.getRange(), section, mapping);
			} else {

				SdRange controlRange = control.getRange();

				switch (mapInfo.getMapType()) {
				case Section:
					if (StringUtils.equals(((MapSection) mapInfo).name, section.name))
						buildSectionContent(controlRange, (MapSection) mapInfo, mapping);
					else
						buildSection(controlRange, (MapSection) mapInfo, mapping);
					break;
				case Region:
					buildRegion(controlRange, (MapRegion) mapInfo, mapping);
					break;
				case Multiple:
				case Item:
				case Measure:
					if (mapInfo instanceof MapItemType) {
						buildItemFact(controlRange, (MapItemType) mapInfo, mapping, control);
					}
					break;
				case Tuple:
					if (mapInfo instanceof MapTuple) {
						MapTuple tuple = (MapTuple) mapInfo;
						ControlRowPair pair = buildTupleRow(control, null, tuple, mapping, instanceDoc);
						while (pair != null) {
							pair = buildTupleRow(pair.getControl(), pair.getRow(), tuple, mapping, instanceDoc);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		flushVirtualTables(mapping);

	}

	/**
	 * Writes the control id, when present, and the control's source tag as extension attributes of
	 * the fact; does nothing for a null control or fact.
	 */
	private void setControlAttributes(Fact element, SdContentControl control) {
		if (control == null || element == null)
			return;
		String s_id = control.getId();
		if (!StringUtils.isEmpty(s_id))
			element.setAttribute("id", "http://www.gbicc.net", s_id);
		element.setAttribute("tag", "http://www.gbicc.net", control.getSourceTag());
	}

	/**
	 * 将控件原文的小数位数（0-6）记录到扩展属性dec
	 * 
	 * @param element
	 * @param word
	 */
	private void setDecimalsCode(Fact element, String word) {
		// Counts the digits after the last point of the control text: 1,234.50 gives dec 2. Text
		// without a point, or with more than six fraction digits, leaves the attribute out.
		if (word == null || word.length() <= 0)
			return;
		int idx = word.lastIndexOf(".");
		if (idx == -1)
			return;
		
		int cnt = word.length() - idx - 1;
		if (cnt > 6)
			return;

		if (this.decimalCodes == null) {
			this.decimalCodes = new String[] { "0", "1", "2", "3", "4", "5", "6" };
		}

		element.setAttribute("dec", "http://www.gbicc.net", this.decimalCodes[cnt]);
	}

	/**
	 * 设置扩展属性tag
	 * 
	 * @param element
	 * @param id
	 */
	private void setTagAttribute(Fact element, String id) {
		element.setAttribute("tag", "http://www.gbicc.net", id);
	}

	/**
	 * Walks controls nested in an unmapped control: unmapped ones are walked recursively, mapped
	 * ones go to the usual builders. The finally block calls sectionCustomInfo.init after every
	 * walk, nested walks included.
	 */
	private void buildChildControls(SdRange range, IMapInfo parentInfo, DocumentMapping mapping) {
		try {
		
			List<XdmElement> nodes = XdmHelper.GetTypedChildren(range.getActiveElement(), "sdt");
			for (XdmElement controlNode : nodes) {
				SdContentControl control = (SdContentControl) controlNode;
				String tag = control.getTag();
				IMapInfo mapInfo = mapping.getMapping(tag);
				if (mapInfo == null) {
					LoggingService.debug("tag mapping not found :" + tag);
					buildChildControls(control.getRange(), parentInfo, mapping);
				} else {
					SdRange controlRange = control.getRange();
					switch (mapInfo.getMapType()) {
					case Section:
						buildSection(controlRange, (MapSection) mapInfo, mapping);
						break;
					case Region:
						buildRegion(controlRange, (MapRegion) mapInfo, mapping);
						break;
					case Multiple:
					case Item:
					case Measure:
						MapItemType itemRule = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
						if (itemRule != null) {
							buildItemFact(controlRange, itemRule, mapping, control);
						}
						break;
					case Tuple:
						if (mapInfo instanceof MapTuple) {
							MapTuple tuple = (MapTuple) mapInfo;
							ControlRowPair pair = buildTupleRow(control, null, tuple, mapping, instanceDoc);
							while (pair != null) {
								pair = buildTupleRow(pair.getControl(), pair.getRow(), tuple, mapping, instanceDoc);
							}
						}
						break;
					default:
						break;
					}
				}
			}

		} finally {
			this.sectionCustomInfo.init();
		}
	}

	/**
	 * Builds a region: its own concept or count fact first, then every control inside its range by
	 * map type, with unmapped controls walked by buildChildControls, and finally a flush of queued
	 * virtual tables.
	 */
	private void buildRegion(SdRange range, MapRegion region, DocumentMapping mapping) {

		buildMapItem(region, documentMapping, range, range.getActiveControl());

		List<XdmElement> nodes = XdmHelper.GetTypedChildren(range.getActiveElement(), "sdt"); 
		for (XdmElement controlNode : nodes) {
			SdContentControl control = (SdContentControl) controlNode;
			String tag = control.getTag();
			IMapInfo mapInfo = mapping.getMapping(tag);
			if (mapInfo == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildChildControls(control.getRange(), region, mapping);
			} else {

				SdRange controlRange = control.getRange();

				switch (mapInfo.getMapType()) {
				case Section:
					buildSection(controlRange, (MapSection) mapInfo, mapping);
					break;
				case Region:
					buildRegion(controlRange, (MapRegion) mapInfo, mapping);
					break;
				case Multiple:
				case Item:
				case Measure:
					if (mapInfo instanceof MapItemType) {
						buildItemFact(controlRange, (MapItemType) mapInfo, mapping, control);
					}
					break;
				case Tuple:
					if (mapInfo instanceof MapTuple) {
						MapTuple tuple = (MapTuple) mapInfo;
						ControlRowPair pair = buildTupleRow(control, null, tuple, mapping, instanceDoc);
						while (pair != null) {
							pair = buildTupleRow(pair.getControl(), pair.getRow(), tuple, mapping, instanceDoc);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		flushVirtualTables(mapping);

	}

	/**
	 * TupleKey per tuple mapping, parsed once; tuples without a primary concept have no key and
	 * are never cached.
	 */
	private java.util.Map<ITuple, TupleKey> tupleKeyCache = new HashMap<ITuple, TupleKey>();

	/**
	 * Holds an empty but necessary tuple fact kept for a tuple mapping; the next non-empty fact of
	 * that tuple that is not merged removes it from the tree and from this map.
	 */
	private java.util.Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();

	/**
	 * Returns null when the tuple has no primary concept, which turns off merging for it.
	 */
	@Override
	public TupleKey getTupleKey(ITuple tuple) {
		if (StringUtils.isEmpty(tuple.getPrimaryConcept()))
			return null;
		TupleKey key = tupleKeyCache.get(tuple);
		if (key == null) {
			key = TupleKey.Parse(tuple, this);
			tupleKeyCache.put(tuple, key);
		}
		return key;
	}

	/**
	 * Control and row where a tuple run continues; callers keep calling buildTupleRow with the
	 * pair until it returns null.
	 */
	static class ControlRowPair {

		private final SdContentControl control;
		private final SdRow row;

		SdContentControl getControl() {
			return control;
		}

		SdRow getRow() {
			return row;
		}

		ControlRowPair(SdContentControl control, SdRow row) {
			this.control = control;
			this.row = row;
		}
	}

	PrefixLocalName prefixLocalName = new PrefixLocalName();

	/**
	 * Builds one tuple fact for a table row, or for a paragraph or table tuple through buildTuple,
	 * and returns where the run continues. The fact is the row's existing tuple for that concept
	 * when the mapping has tuple rows, else a new fact under currItem registered on the row. Each
	 * child mapping is built from controls under the control or row, with a row scan as fallback;
	 * then extension children are wrapped, the row is marked processed, and the fact is dropped,
	 * kept as placeholder, or cached and merged.
	 */
	private ControlRowPair buildTupleRow(SdContentControl control, SdRow parent, MapTuple tuple, DocumentMapping mapping,
	      XdmElement currItem) {
		if (tuple == null) {
			LoggingService.debug("tuple映射为空：" + tuple);
			return null;
		}

		if (tuple.getChildren().size() == 0)
			return null;

		// Paragraph and table tuples have no row continuation.
		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			buildTuple(control, tuple, mapping, currItem);
			return null;
		}

		ControlRowPair next = null;

		boolean bTupleRow = tuple.containTupleRow();

		SdTable ownerTable = (control != null) ? control.getOwnerTable()
		      : (parent != null) ? parent.getOwnerTable() : null;
		// Normalised first so getLogicRows and the logical cell lookups below work on the matrix
		// form of the table.
		if (ownerTable != null)
			ownerTable.NormalizeMatrix(); // 矩阵化(深度增强)

		String concept = tuple.getConcept();
		QName qName = null;
		// A tuple without a concept gets one from its extension concept; an unknown concept ends
		// the run.
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept xc = getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (xc != null) {
				concept = xc.getPrefixedName();
				qName = xc.getQName();
			}
		}

		XbrlConcept cp = _dts.getConcept(concept);
		if (cp == null)
			return null;
		qName = cp.getQName();

		Fact node = null;
		if (parent == null && control != null) {
			parent = control.getTargetRow();
		}

		if (parent != null) {
			parent.Analyze(this);
			if (bTupleRow) {
				node = parent.getTuple(qName);
			}
		}

		// A row already processed ends the run, so a row reached twice through different starting
		// controls yields one tuple.
		if (parent != null && parent.Processed) {
			return null;
		}

		if (node == null) {
			node = _instance.createFact(qName);
			// Tuple ids come from the shared idCounter as T1, T2 and so on, unique among the ids
			// this builder assigns.
			node.setId("T" + String.valueOf(++idCounter));
			currItem.appendChild(node);
			if (parent != null) {
				parent.addTupleInfo(node);
			}
		}

		XdmElement cursorNode = (control != null) ? control : parent;
		for (IMapInfo info : tuple.getChildren()) {
			MapInfo mapInfo = info instanceof MapInfo ? (MapInfo) info : null;
			if (mapInfo == null)
				continue;

			List<SdContentControl> controls = document.getContentControlsFromName(mapInfo.name, cursorNode);
			int bCount = controls.size();
			// When no control of that name lies under the cursor, the row's logical cells are
			// scanned for the first control with that source tag whose id is not yet used inside
			// this tuple fact, so each cell control is built once per tuple.
			if (bCount == 0) {
				// 在所在逻辑行中查找尚未处理的同名控件
				if (parent != null) {
					int rowIdx = parent.getRowIndex();
					SdLogicRow row = ownerTable.getLogicRows().get(rowIdx);

					for (SdLogicCell logicCell : row.getCells()) {
						SdContentControl cCell = logicCell.getContentControl();
						if (cCell != null && mapInfo.name.equals(cCell.getSourceTag())
						      && !containsControlId(node, cCell.getId())) {
							controls.add(cCell);
							break;
						}
					}
				}
				bCount = controls.size();
			}

			for (SdContentControl subcontrol : controls) {
				SdRange controlRange = subcontrol.getRange();
				if (controlRange == null)
					continue;

				switch (info.getMapType()) {
				case Multiple:
				case Measure:
				case Item:
					MapItemType itemRule = (MapItemType) info;

					// 是否有记录项处于第二层级

					Fact targetFact = node;
					// An item with a parent concept goes into the row's tuple fact for that
					// concept, or into a new child of the tuple fact that is registered on the row
					// so other items of the row find it.
					if (StringUtils.isEmpty(itemRule.getParentConcept()) == false) {
						XbrlConcept pc = instanceDoc.getOwnerDTS().getConcept(itemRule.getParentConcept());
						Fact sameParent = null;
						if (parent != null && pc != null) {
							sameParent = parent.getTuple(pc.getQName());
							if (sameParent != null) {
								targetFact = sameParent;
							}
						}

						if (sameParent == null && pc != null) {
							sameParent = instanceDoc.createFact(pc.getQName());
							node.appendChild(sameParent);
							targetFact = sameParent;
							if (parent != null) {
								parent.addTupleInfo(sameParent);
							}
						}
					}
					// 构建事实
					if (subcontrol != null) {
						// A control whose fact already sits under the target was built before and
						// is skipped.
						Fact itemTarget = subcontrol.getTargetFact();
						if (itemTarget != null) {
							if (itemTarget.getParent() == targetFact) {
								continue; // 处理过，跳过
							}
						}
					}

					buildItemFactAt(controlRange, itemRule, mapping, targetFact, subcontrol);
					break;
				case Tuple:
					MapTuple subTuple = (MapTuple) info;
					// A nested tuple failure is reported to the server's database write service
					// when there is one and printed; the outer tuple still completes.
					try {
						buildTupleTable(controlRange, subcontrol, subTuple, mapping, node);
					} catch (Exception excp) {
						if (serverContext != null) {
							serverContext.getDbWriteService().occurException("buildTupleNested", excp);
						}
						excp.printStackTrace();
					}
					break;
				case Region:
					MapRegion mapRegion = (info instanceof MapRegion) ? (MapRegion) info : null;
					if (mapRegion != null) {
						buildRegion(controlRange, mapRegion, mapping);
					}
					break;
				default:
					break;
				}
			}

			// Items named VIRTUAL with no control take their fixed mapping value.
			if (bCount == 0 && mapInfo.name != null && mapInfo.name.startsWith("VIRTUAL")) {
				IMapInfo vInfo = info;
				if (vInfo instanceof MapItemType)
					this.buildVirtualItem((MapItemType) vInfo, mapping, node);
			}
		}

		// 连续操作
		if (parent != null) {
			// In tuple-row mode compatible following rows are built here and next ends null, so
			// the caller's loop stops; otherwise the next compatible row is returned to the
			// caller's loop.
			SdRow nextRow = parent.getNextRow();
			if (nextRow != null) {
				if (bTupleRow) {
					if (parent.isCompatibleRow(nextRow)) {
						next = buildTupleRow(null, nextRow, tuple, mapping, currItem);
						while (next != null) {
							next = buildTupleRow(null, next.getRow(), tuple, mapping, currItem);
						}
					}
				} else {
					if (nextRow.isCompatibleRow(tuple, this.documentMapping)) {
						next = new ControlRowPair(nextRow.getRowControl(), nextRow);
					}
				}
			}
		}

		String nsName = getExtendBuilder().getExtendNamespaceURI();

		// 处理扩展子元素和属性
		List<XbrlConcept> extAttrs = null;

		// When the tuple itself is not in the extension namespace, its children in that namespace
		// are gathered; their distinct concepts define an extension tuple built by BuildTuple, a
		// wrapper fact of that concept is added at instance root holding the original tuple, and
		// the extension children are moved into the wrapper with their saved locations updated.
		if (!StringUtils.equals(node.getNamespaceURI(), nsName)) {
			for (XdmNode attr = node.getFirstChild(); attr != null; attr = attr.getNextSibling()) {
				Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;

				if (attrFact != null && StringUtils.equals(attr.getNamespaceURI(), nsName)) {
					XbrlConcept attrCP = attrFact.getConcept();

					if (extAttrs == null) {
						extAttrs = new ArrayList<XbrlConcept>();
						extAttrs.add(attrCP);
					} else if (!extAttrs.contains(attrCP))
						extAttrs.add(attrCP);
				}
			}
		}

		if (extAttrs != null && extAttrs.size() > 0) {
			XbrlConcept extCp = getExtendBuilder().BuildTuple(cp, extAttrs);

			Fact node2 = _instance.createFact(extCp.getQName());
			node2.setId("T" + String.valueOf(++idCounter));

			instanceDoc.appendChild(node2);
			node2.appendChild(node);

			XdmNode attr = node.getFirstChild();
			while (attr != null) {
				// The next sibling is read before attr is moved, since moving it under node2
				// changes its siblings.
				XdmNode nextNode = attr.getNextSibling();
				Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;
				if (attrFact != null && StringUtils.equals(attr.getNamespaceURI(), nsName)) {
					// 加入位置信息
					FactLocation loc = (this.factLocations != null) ? factLocations.get(attrFact) : null;
					if (loc != null) {
						loc.SaveCreateLocation();
					}
					node2.appendChild(attrFact);
				}
				attr = nextNode;
			}
		}

		// 加入完成标记
		if (parent != null) {
			// Marked processed so a later call reaching this row returns at once.
			parent.Processed = true;
		}

		// 空值处理
		if (StringUtils.isEmpty(node.getInnerText())) {
			if (!tuple.isNecessary() || this.resolveCurrencyUnit(node.getNodeName())) {
				node.getParent().removeChild(node);
			} else {
				// 补充触发事实
				if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
					fillTupleCatalogs(tuple, node, mapping);
				}
				cacheFact(node);
				this.tupleFacts.put(tuple, node);
			}
		} else {

			// 支持记录表项分开录入
			if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
				fillTupleCatalogs(tuple, node, mapping);
			}

			// 完整性校验
			if (tuple.getCheckType() != TupleCheckType.None)
				this.tupleCountValidator.add(tuple, node);

			// A non-empty tuple is cached, normalised and merged with any cached tuple of equal
			// key; when it stands on its own, the earlier placeholder of this tuple mapping is
			// removed.
			boolean merged = false;
			cacheFact(node);
			TupleKey key = getTupleKey(tuple);
			if (key != null) {
				XbrlHelper.normalizeTuple(node);
				merged = mergeTupleFacts(node, key);
			}

			Fact oldFact = this.tupleFacts.get(tuple);
			if (merged == false && oldFact != null) {
				XdmElement parentOfOldFact = oldFact.getParent();
				if (parentOfOldFact != null) {
					parentOfOldFact.removeChild(oldFact);
					this.tupleFacts.remove(tuple);
				}
			}
		}
		return next;
	}

	/**
	 * Builds one tuple fact under currItem for all controls of the tuple mapping found under
	 * container, without row analysis or continuation. Items with a parent concept use a child
	 * fact only when that concept is a child concept of the tuple concept; nested tuples run
	 * buildTupleRow loops under the new fact. Extension wrapping, empty handling, catalogs,
	 * caching and merging follow buildTupleRow.
	 */
	private void buildTuple(SdContentControl container, MapTuple tuple, DocumentMapping mapping, XdmElement currItem) {
		if (tuple == null) {
			LoggingService.debug("tuple映射为空：" + tuple);
			return;
		}

		if (tuple.getChildren().size() == 0)
			return;

		String concept = tuple.getConcept();
		QName qName = null;
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept xc = getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (xc != null) {
				concept = xc.getPrefixedName();
				qName = xc.getQName();
			}
		}

		XbrlConcept cp = _dts.getConcept(concept);
		if (cp == null)
			return;
		qName = cp.getQName();

		Fact node = null;
		if (node == null) {
			node = _instance.createFact(qName);
			node.setId("T" + String.valueOf(++idCounter));
			currItem.appendChild(node);
		}

		SdContentControl cursorNode = container;
		for (IMapInfo info : tuple.getChildren()) {
			MapInfo mapInfo = info instanceof MapInfo ? (MapInfo) info : null;
			if (mapInfo == null)
				continue;

			List<SdContentControl> controls = document.getContentControlsFromName(mapInfo.name, cursorNode);
			int bCount = controls.size();
			for (SdContentControl subcontrol : controls) {
				SdRange controlRange = subcontrol.getRange();
				if (controlRange == null)
					continue;

				switch (info.getMapType()) {
				case Multiple:
				case Measure:
				case Item:
					MapItemType itemRule = (MapItemType) info;

					// 是否有记录项处于第二层级
					Fact targetFact = node;
					if (StringUtils.isEmpty(itemRule.getParentConcept()) == false) {
						XbrlConcept pc = instanceDoc.getOwnerDTS().getConcept(itemRule.getParentConcept());
						Fact sameParent = null;

						XbrlConcept[] children = cp.getChildConcepts();
						boolean matched = pc != null && children != null && (ArrayUtil.indexOf(children, pc) != -1);
						if (matched) {
							XdmElement dom = node.element(pc.getQName());
							sameParent = (dom instanceof Fact) ? (Fact) dom : null;
						}

						if (sameParent == null && matched == true) {
							sameParent = instanceDoc.createFact(pc.getQName());
							node.appendChild(sameParent);
							targetFact = sameParent;
						}

					}
					// 构建事实
					if (subcontrol != null) {
						Fact itemTarget = subcontrol.getTargetFact();
						if (itemTarget != null) {
							if (itemTarget.getParent() == targetFact) {
								continue; // 处理过，跳过
							}
						}
					}

					buildItemFactAt(controlRange, itemRule, mapping, targetFact, subcontrol);
					break;
				case Tuple:
					MapTuple subTuple = (MapTuple) info;
					try {
						ControlRowPair next = buildTupleRow(subcontrol, null, subTuple, mapping, node);
						while (next != null) {
							next = buildTupleRow(next.getControl(), next.getRow(), subTuple, mapping, node);
						}
					} catch (Exception excp) {
						if (serverContext != null) {
							serverContext.getDbWriteService().occurException("buildTupleNested", excp);
						}
						excp.printStackTrace();
					}
					break;
				case Region:
					MapRegion mapRegion = (info instanceof MapRegion) ? (MapRegion) info : null;
					if (mapRegion != null) {
						buildRegion(controlRange, mapRegion, mapping);
					}
					break;
				default:
					break;
				}
			}

			if (bCount == 0 && mapInfo.name != null && mapInfo.name.startsWith("VIRTUAL")) {
				IMapInfo vInfo = info;
				if (vInfo instanceof MapItemType)
					this.buildVirtualItem((MapItemType) vInfo, mapping, node);
			}
		}

		String nsName = getExtendBuilder().getExtendNamespaceURI();

		// 处理扩展子元素和属性
		List<XbrlConcept> extAttrs = null;

		if (!StringUtils.equals(node.getNamespaceURI(), nsName)) {
			for (XdmNode attr = node.getFirstChild(); attr != null; attr = attr.getNextSibling()) {
				Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;
				if (attrFact != null && StringUtils.equals(attr.getNamespaceURI(), nsName)) {
					XbrlConcept attrCP = attrFact.getConcept();
					if (extAttrs == null) {
						extAttrs = new ArrayList<XbrlConcept>();
						extAttrs.add(attrCP);
					} else if (!extAttrs.contains(attrCP))
						extAttrs.add(attrCP);
				}
			}
		}

		if (extAttrs != null && extAttrs.size() > 0) {
			XbrlConcept extCp = getExtendBuilder().BuildTuple(cp, extAttrs);

			Fact node2 = _instance.createFact(extCp.getQName());
			node2.setId("T" + String.valueOf(++idCounter));

			instanceDoc.appendChild(node2);
			node2.appendChild(node);

			XdmNode attr = node.getFirstChild();
			while (attr != null) {
				XdmNode nextNode = attr.getNextSibling();
				Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;

				if (attrFact != null && StringUtils.equals(attr.getNamespaceURI(), nsName)) {
					// 加入位置信息
					FactLocation loc = factLocations.get(attrFact);
					if (loc != null) {
						loc.SaveCreateLocation();
					}
					node2.appendChild(attrFact);
				}
				attr = nextNode;
			}
		}

		// 空值处理
		if (StringUtils.isEmpty(node.getInnerText())) {
			if (!tuple.isNecessary() || this.resolveCurrencyUnit(node.getNodeName()))
				node.getParent().removeChild(node);
			else {
				// 补充触发事实
				if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
					fillTupleCatalogs(tuple, node, mapping);
				}
				cacheFact(node);
				this.tupleFacts.put(tuple, node);
			}
		} else {

			// 支持记录表项分开录入
			if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
				fillTupleCatalogs(tuple, node, mapping);
			}

			boolean merged = false;
			cacheFact(node);
			TupleKey key = getTupleKey(tuple);
			if (key != null) {
				XbrlHelper.normalizeTuple(node);
				merged = mergeTupleFacts(node, key);
			}

			Fact oldFact = this.tupleFacts.get(tuple);
			if (merged == false && oldFact != null) {
				XdmElement parentOfOldFact = oldFact.getParent();
				if (parentOfOldFact != null) {
					parentOfOldFact.removeChild(oldFact);
					this.tupleFacts.remove(tuple);
				}
			}
		}
	}

	/**
	 * Depth-first search of the tuple fact and its nested tuples for a child fact whose gbcId
	 * attribute equals id; an empty id matches nothing.
	 */
	private boolean containsControlId(Fact parent, String id) {
		if (StringUtils.isEmpty(id))
			return false;

		for (XdmNode child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement() == false)
				continue;
			if (child instanceof Fact == false)
				continue;
			Fact element = (Fact) child;
			if (id != null && id.equals(element.getAttributeValue(SlideDocument.gbcId))) {
				return true;
			}
			if (element.isTuple()) {
				if (containsControlId(element, id)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Merges node into a cached fact of the same QName that its TupleKey reports as the same
	 * tuple, and returns whether such a match was found, in which case node is removed. A fully
	 * equal match just drops node. Exceptions are logged and the result reached so far is
	 * returned.
	 */
	private boolean mergeTupleFacts(Fact node, TupleKey key) {
		QName qName = node.getNodeName();
		List<Fact> list = factsByName.get(qName);

		boolean removed = false;
		try {
			if (list != null && list.size() > 0) {
				for (Fact fact : list) {
					if (fact == node)
						continue;

					if (key.IsEqualTuple(fact, node, getContextBuilder(this.documentMapping))) {
						removed = true;
						if (fact.SEqual2(node)) {
							removeFact(node, true);
							continue;
						}
						// Each child of node moves to the match when the match has no child of
						// that name; a child with equal context and unit fills an empty value, is
						// ignored when equal, or is recorded as a duplicate; an item with no such
						// child is appended. For a cached tuple x=5 and node x=5, y=3, y moves
						// over and node is removed.
						for (Fact sub : (List<Fact>) node.getFacts()) {
							List<Fact> caches = fact.getFacts(sub.getNodeName());
							if (caches.size() == 0) {
								fact.appendChild(sub);
							} else {
								boolean subAdded = false;
								for (Fact cache : caches) {
									if (cache.CEqual(sub) && cache.UEqual(sub)) {
										subAdded = true;
										if (cache.VEqual(sub)) {
											// 值相同，不重复
										} else {
											if (StringUtils.isEmpty(cache.getInnerText())) {
												cache.setInnerText(sub.getInnerText());
											} else {
												// 报告不同
												DuplicateItem item = duplicateItems.get(cache);
												if (item == null) {
													item = new DuplicateItem(cache, null);
													duplicateItems.put(cache, item);
												}
												DuplicateSubItem subItem = new DuplicateSubItem(sub);
												item.getSubItems().add(subItem);
											}
										}
									}
								}
								if (subAdded == false && sub.isItem())
									fact.appendChild(sub);
							}
						}
					}
				}
			}
			if (removed)
				this.removeFact(node, true);
		} catch (Exception exp) {
			LoggingService.Error(exp);
		}
		return removed;
	}

	/**
	 * Reports whether the cache already holds a fact of that QName; the tuple builders use it to
	 * drop an empty tuple when one exists.
	 */
	private boolean resolveCurrencyUnit(QName qName) {
		List<Fact> list = factsByName.get(qName);
		if (list != null && list.size() > 0)
			return true;
		return false;
	}

	/**
	 * 建立单元格数据(记录项有表格嵌套建立方法）
	 */
	private void buildTupleTable(SdRange container, SdContentControl containerControl, MapTuple parent,
	      DocumentMapping mapping, Fact currItem) {
		// Builds a nested tuple inside a range. A range without tables is handled as a plain tuple
		// by buildTuple. Otherwise the tuple concept must be named directly, items are built from
		// their range text with no control, nested tuples recurse into the new fact, and the fact
		// is attached to currItem only when it ends up with some text.
		if (parent == null || StringUtils.isEmpty(parent.getConcept())) {
			LoggingService.debug("tuple映射为空：" + parent);
			return;
		}

		// 是否有Table,若为空，按常规记录项处理
		if (container.getTables().size() == 0) {
			LoggingService.debug("tuple表格映射为空：" + parent);
			buildTuple(containerControl, parent, mapping, currItem);
			return;
		}

		if (parent.getChildren().size() == 0)
			return;

		container.getCells().get(0).getRowIndex();

		XbrlConcept cp = _dts.getConcept(parent.getConcept());
		if (cp == null)
			return;
		QName qName = cp.getQName();

		Fact node = _instance.createFact(qName);
		node.setId("T" + String.valueOf(++idCounter));

		for (IMapInfo info : parent.getChildren()) {
			MapInfo mapInfo = info instanceof MapInfo ? (MapInfo) info : null;
			if (mapInfo == null)
				continue;

			List<SdContentControl> controls = document.getContentControlsFromName(mapInfo.getName(), containerControl);
			if (controls == null || controls.size() == 0)
				continue;

			for (SdContentControl control : controls) {
				SdRange t_container = control.getRange();
				if (t_container == null)
					continue;

				switch (info.getMapType()) {
				case Multiple:

				case Measure:

				case Item:
					// Passing no control makes buildItemFactAt read cleaned range text, skip row
					// and column grouping and control links, and leave the control unmarked.
					MapItemType itemRule = (MapItemType) info;

					// 是否有记录项处于第二层级
					Fact targetFact = node;
					if (StringUtils.isEmpty(itemRule.getParentConcept()) == false) {
						XbrlConcept pc = instanceDoc.getOwnerDTS().getConcept(itemRule.getParentConcept());
						Fact sameParent = null;

						XbrlConcept[] children = cp.getChildConcepts();
						boolean matched = pc != null && children != null && (ArrayUtil.indexOf(children, pc) != -1);
						if (matched) {
							XdmElement dom = node.element(pc.getQName());
							sameParent = (dom instanceof Fact) ? (Fact) dom : null;
						}

						if (sameParent == null && matched == true) {
							sameParent = instanceDoc.createFact(pc.getQName());
							node.appendChild(sameParent);
							targetFact = sameParent;
						}

					}

					// 构建事实
					buildItemFactAt(t_container, itemRule, mapping, targetFact, null);
					break;
				case Tuple:
					MapTuple subTuple = (MapTuple) info;
					buildTupleTable(t_container, control, subTuple, mapping, node);
					break;
				case Region:
					MapRegion mapRegion = (info instanceof MapRegion) ? (MapRegion) info : null;
					if (mapRegion != null) {
						buildRegion(t_container, mapRegion, mapping);
					}
					break;
				default:
					break;
				}

			}
		}

		if (!StringUtils.isEmpty(node.getInnerText())) {
			currItem.appendChild(node);
		}
	}

	/**
	 * Runs the item's simple rule, tidies decimals, records serial locations, then deduplicates.
	 * Rule failures of any kind are printed and ignored. Nil simple-numeric facts lose decimals. A
	 * serial concept from the extension schema gets a FactLocation so its position can be saved
	 * later. The fact is cached when new; when a duplicate exists the new fact is always removed
	 * from the tree after the conflict is settled.
	 */
	private void applyItemRules(Fact element, MapItemType itemRule, XbrlConcept concept, IContentControl control) {
		if (itemRule.getSimpleRule() != null) {
			try {
				getRuleExecutor().check(itemRule, element, control);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}

		if (concept != null && concept.isSimpleNumeric()) {
			if (element.isNil()) {
				element.removeAttributeNode(QNameConstants.decimals);
			}
		}

		// 保存插入位置，适配推算项目
		if (itemRule != null && itemRule.isSerialConcept() && concept != null
		      && concept.getSchema() == getExtendBuilder().getTargetSchema()) {
			FactLocation loc = new FactLocation();
			loc.setTargetFact(element);
			factLocations.put(element, loc);
		}

		{
			Fact dupFact = findDuplicateFact(element);
			if (dupFact == null) {
				cacheFact(element);// 非重复事实，缓存
				if (validating && itemRule.getSimpleRule() != null) {
					this.setTagAttribute(element, itemRule.name);
				}
			} else {
				// A nil earlier fact is replaced; here the tag attribute is set whenever the rule
				// has a simple rule, validating or not.
				if (dupFact.isNil()) {
					// 已有事实为空，替换
					if (dupFact.getParent() != null)
						dupFact.getParent().removeChild(dupFact);
					this.removeCachedFact(dupFact);
					this.cacheFact(element);

					if (itemRule.getSimpleRule() != null) {
						this.setTagAttribute(element, itemRule.name);
					}

				} else if (StringUtils.equals(element.getInnerText(), dupFact.getInnerText())) {
					// 重复事实
				} else {
					// Values equal after trim are not duplicates. When the earlier value has no
					// digits according to trimNumber, it takes the new text and, for numeric
					// concepts, its decimals.
					String oldValue = trim(dupFact.getInnerText());
					String newValue = trim(element.getInnerText());
					if (oldValue.equals(newValue) == true) {
						// 去除空白后相同，不报重复
					} else {
						String digit = trimNumber(oldValue);
						if (StringUtils.isEmpty(digit)) {
							// 已有事实不含数字，直接替换
							dupFact.setInnerText(element.getInnerText());
							if (concept != null && concept.isNumeric())
								dupFact.setDecimals(element.getDecimals());
						} else {
							// Numeric conflicts compare inferred precision; with equal precision
							// any difference is a duplicate. Otherwise the more precise value is
							// rounded to the other's places. If inferredDecimals gives 2 and 1:
							// earlier 1234.57 and new 1234.6 match after rounding, so the earlier
							// fact stays silently; earlier 1234.6 and new 1234.57 also match, and
							// the earlier fact takes the new text and decimals. A mismatch after
							// rounding is recorded as a duplicate.
							if (concept != null && concept.isNumeric()) {
								int dPlace1 = dupFact.inferredDecimals();
								int dPlace2 = element.inferredDecimals();
								if (dPlace1 == dPlace2) {
									DuplicateItem item = duplicateItems.get(dupFact);
									if (item == null) {
										item = new DuplicateItem(dupFact, itemRule);
										duplicateItems.put(dupFact, item);
									}

									DuplicateSubItem subItem = new DuplicateSubItem(element);
									item.getSubItems().add(subItem);
								} else if (dPlace1 > dPlace2) {// 选择精度高的项目
									String value2 = Fact.getDecimalRoundedValue(oldValue, dPlace2);

									if (value2.equals(newValue) != true) {
										DuplicateItem item = duplicateItems.get(dupFact);
										if (item == null) {
											item = new DuplicateItem(dupFact, itemRule);
											duplicateItems.put(dupFact, item);
										}

										DuplicateSubItem subItem = new DuplicateSubItem(element);
										item.getSubItems().add(subItem);
									}

								} else {

									String value2 = Fact.getDecimalRoundedValue(newValue, dPlace1);

									if (value2.equals(oldValue) == true) {
										dupFact.setInnerText(element.getInnerText());
										dupFact.setDecimals(element.getDecimals());
									} else {
										DuplicateItem item = duplicateItems.get(dupFact);
										if (item == null) {
											item = new DuplicateItem(dupFact, itemRule);
											duplicateItems.put(dupFact, item);
										}

										DuplicateSubItem subItem = new DuplicateSubItem(element);
										item.getSubItems().add(subItem);
									}
								}
							} else {
								// Non-numeric values that differ after trimming are always
								// recorded as duplicates.
								DuplicateItem item = duplicateItems.get(dupFact);
								if (item == null) {
									item = new DuplicateItem(dupFact, itemRule);
									duplicateItems.put(dupFact, item);
								}

								DuplicateSubItem subItem = new DuplicateSubItem(element);
								item.getSubItems().add(subItem);
							}
						}

					}
				}

				// 移除重复事实
				if (element.getParent() != null)
					element.getParent().removeChild(element);
			}
		}
	}

	/**
	 * 建立单位，多个货币各自独立
	 */
	private Fact[] parseMonetaryFacts(Fact fact, String content, XbrlConcept concept, BigDecimal unitFactor1) {
		// Any failure while splitting leaves the original fact as the only result.
		try {
			return splitMonetaryFacts(fact, content, concept, unitFactor1);
		} catch (Exception e) {
			e.printStackTrace();
			return new Fact[] { fact };
		}
	}

	/**
	 * Splits monetary text into one fact per CurrencyValue. Non-monetary concepts, values that
	 * already parse as decimals and text that yields no CurrencyValue keep the single original
	 * fact. Each value gets the unit of its currency when one is known; text and decimals come
	 * from the value times its own scale, or times unitFactor1 for a currency-prefixed value when
	 * that factor is neither zero nor one, or else the value as written.
	 */
	private Fact[] splitMonetaryFacts(Fact fact, String content, XbrlConcept concept, BigDecimal unitFactor1) {
		if (concept.isMonetaryItem() == false) {
			return new Fact[] { fact };
		}

		// 货币型, >= 1000（百万）, 1000, 1000百万(百万美元), 1000百分点， 3 标准货币代码
		BigDecimal ml = Decimal.parse(content);
		if (ml != null) {
			// 数值型
			return new Fact[] { fact };
		}

		// 分离 数字、单位两部分
		CurrencyValue[] tvalues = CurrencyValue.parse(content.trim(), getCurrencyCodeMap(), repository);
		if (tvalues == null || tvalues.length == 0)
			return new Fact[] { fact };

		// The original unit is kept so each clone starts from it before its own currency overrides
		// it.
		String unit = fact.getUnitRef();

		// 设置主单位
		CurrencyValue tvalue = tvalues[0];
		if (StringUtils.isEmpty(tvalue.Currency()) == false) {
			String u = getUnitIdForCurrencyCode(tvalue.Currency());
			if (!StringUtils.isEmpty(u))
				fact.setUnitRef(u);
		}

		if (tvalue.ContainScale()) {
			BigDecimal value = Decimal.parse(tvalue.Value);
			if (value != null) {
				BigDecimal factor = tvalue.Scale();
				fact.setInnerText(Decimal.multiply(value, factor).toPlainString());
				fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), tvalue.Scale()));
			} else {
				fact.setInnerText(tvalue.Value);
				fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), tvalue.Scale()));
			}
		} else if (tvalue.CurrencyPrefix() && unitFactor1.compareTo(BigDecimal.ZERO) != 0
		      && unitFactor1.compareTo(BigDecimal.ONE) != 0) {
			BigDecimal value = Decimal.parse(tvalue.Value);
			if (value != null) {
				fact.setInnerText(Decimal.multiply(value, unitFactor1).toPlainString());
				fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), unitFactor1));
			} else {
				fact.setInnerText(tvalue.Value);
				fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), unitFactor1));
			}
		} else {
			fact.setInnerText(tvalue.Value);
			fact.setAttribute("decimals", decimalPlaces(fact.getInnerText(), unitFactor1));
		}

		if (tvalues.length > 1) {
			// 多个货币单位
			List<Fact> addedFacts = new ArrayList<Fact>();

			addedFacts.add(fact);

			Fact parent = fact;
			// Clones copy every attribute of the first fact and are inserted after the previous
			// clone when the first fact has a parent, so the facts keep the order of the values in
			// the text.
			for (int i = 1; i < tvalues.length; i++) {
				Fact cloneFact = instanceDoc.createFact(fact.getNodeName());

				try {
					for (Node attr : fact.getAttributes()) {
						QName qName = attr.getNodeName();
						cloneFact.setAttribute(qName, attr.getStringValue());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (fact.getParent() != null) {
					fact.getParent().insertAfter(cloneFact, parent);
				}

				cloneFact.setUnitRef(unit); // clone

				CurrencyValue value = tvalues[i];
				if (StringUtils.isEmpty(value.Currency()) == false) {
					String u = getUnitIdForCurrencyCode(value.Currency());
					if (!StringUtils.isEmpty(u))
						cloneFact.setUnitRef(u);
				}

				if (value.ContainScale()) {
					BigDecimal d = Decimal.parse(value.Value);
					if (d != null) {
						BigDecimal factor = value.Scale();
						cloneFact.setInnerText(Decimal.multiply(d, factor).toPlainString());
						cloneFact.setAttribute("decimals", decimalPlaces(cloneFact.getInnerText(), value.Scale()));
					} else {
						cloneFact.setInnerText(value.Value);
						cloneFact.setAttribute("decimals", decimalPlaces(cloneFact.getInnerText(), value.Scale()));
					}

				} else if (value.CurrencyPrefix() && unitFactor1.compareTo(BigDecimal.ZERO) != 0
				      && unitFactor1.compareTo(BigDecimal.ONE) != 0) {
					BigDecimal d = Decimal.parse(value.Value);
					if (d != null) {
						cloneFact.setInnerText(Decimal.multiply(d, unitFactor1).toPlainString());
						cloneFact.setAttribute("decimals", decimalPlaces(cloneFact.getInnerText(), unitFactor1));
					} else {
						cloneFact.setInnerText(value.Value);
						cloneFact.setAttribute("decimals", decimalPlaces(cloneFact.getInnerText(), unitFactor1));
					}
				} else {
					cloneFact.setInnerText(value.Value);
					cloneFact.setAttribute("decimals", decimalPlaces(cloneFact.getInnerText(), unitFactor1));
				}

				addedFacts.add(cloneFact);
				parent = cloneFact;
			}

			return addedFacts.toArray(new Fact[addedFacts.size()]);
		}

		return new Fact[] { fact };
	}

	/**
	 * The usage passed to buildInstance wins; before that the context's usage is used, and null
	 * when neither exists.
	 */
	@Override
	public XbrlUsage getXbrlUsage() {
		if (this.usage != null)
			return this.usage;
		if (this.slideContext != null)
			return this.slideContext.getXbrlUsage();
		return null;
	}

	/**
	 * Reports a MUST message, at the simple rule's level, for each required item of the section
	 * with no control of its name inside rangeElement. Regions and tuples are checked recursively
	 * when their first control by name lies inside rangeElement. Controls are searched in the
	 * document owning rangeElement, so customised sections are checked in their own document.
	 */
	private void checkMustFill(XdmElement rangeElement, IMapInfo section) {
		if (document == null || rangeElement == null)
			return;

		if (section == null || section.getChildren() == null)
			return;

		XdmDocument ownerDoc = rangeElement.getOwnerDocument();
		SlideDocument doc = (ownerDoc instanceof SlideDocument) ? (SlideDocument) ownerDoc : null;
		if (doc == null) {
			// 备用应急方案
			doc = this.document;
		}
		for (IMapInfo child : section.getChildren()) {
			if (child instanceof MapItemType) {
				MapItemType itemInfo = (MapItemType) child;
				if (itemInfo.getSimpleRule() != null && itemInfo.getSimpleRule().getMinOccurs() > 0) {
					String tag = itemInfo.name;
					if (StringUtils.isEmpty(tag))
						continue;
					List<SdContentControl> controls = doc.getContentControlsFromName(tag, rangeElement);
					if (controls != null && controls.size() > 0)
						continue;

					sendMessage(new XbrlMessage("MUST", itemInfo.toString() + " " + "必填", itemInfo.getSimpleRule()
					      .getMsgLevel(), null));
				}

			} else if (child instanceof MapRegion || child instanceof MapTuple) {
				SdContentControl subControl = doc.getContentControlFromName(child.getName());
				if (subControl != null) {
					if (subControl.isDecedantOf(rangeElement)) {
						checkMustFill(subControl, child);
					}
				}
			}

		}

	}

	/**
	 * Pairs a virtual tuple with a table using identity equality on both parts, so the same
	 * mapping in two tables gives two keys; a null table hashes as zero.
	 */
	static class TupleTableKey {
		/**
		 * @return the tuple
		 */
		VirtualTuple getTuple() {
			return tuple;
		}

		/**
		 * @return the table
		 */
		SdTable getTable() {
			return table;
		}

		private final VirtualTuple tuple;
		private final SdTable table;

		TupleTableKey(VirtualTuple tuple, SdTable table) {
			this.tuple = tuple;
			this.table = table;
		}

		@Override
		public int hashCode() {
			return tuple.hashCode() * 31 + ((this.table != null) ? this.table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object v) {
			if (v instanceof TupleTableKey) {
				TupleTableKey key = (TupleTableKey) v;
				return (key.table == this.table && key.tuple == this.tuple);
			} else {
				return false;
			}
		}
	}

	/**
	 * Tables waiting for column-wise building, in the order first seen; the map serves as an
	 * ordered set.
	 */
	private java.util.Map<TupleTableKey, TupleTableKey> pendingTables = new LinkedHashMap<TupleTableKey, TupleTableKey>();
	/**
	 * Pairs already built during this builder's life; a pair queued again is never rebuilt.
	 */
	private HashSet<TupleTableKey> flushedTables = new HashSet<TupleTableKey>();

	/**
	 * Builds every queued table once. The queue is copied and cleared first, so anything queued
	 * while building waits for the next flush instead of changing the map being iterated.
	 */
	private void flushVirtualTables(DocumentMapping mapping) {
		if (this.pendingTables.size() == 0)
			return;

		java.util.Map<TupleTableKey, TupleTableKey> snapshot = new LinkedHashMap<TupleTableKey, TupleTableKey>(
		      this.pendingTables);
		this.pendingTables.clear();

		for (java.util.Map.Entry<TupleTableKey, TupleTableKey> entry : snapshot.entrySet()) {
			if (this.flushedTables.contains(entry.getKey()))
				continue;

			this.flushedTables.add(entry.getKey());
			TupleTableKey key = entry.getKey();
			buildVirtualTable(key.getTuple(), key.getTable(), mapping);
		}
	}

	/**
	 * 按列建立右排序记录表的事实
	 */
	private void buildVirtualTable(VirtualTuple tuple, SdTable table, DocumentMapping mapping) {
		// Builds one tuple fact per table column for a right-oriented virtual tuple. Walking each
		// column top to bottom, controls mapped to items whose parent concept is the tuple id or
		// tuple concept go into the column's tuple fact, created at instance root and registered
		// on the table on first use. Example: three columns holding two matching items each give
		// three tuple facts of two items. Extension wrapping, catalogs, count validation, caching
		// and merging then follow per column.
		if (tuple.getOrientation() != ExtendDirection.Right)
			return;

		table.NormalizeMatrix();

		XbrlConcept cp = null;
		Fact currFact = null;

		int colCount = table.getColumnCount();
		int rowCount = table.getLogicRows().size();
		for (int colIdx = 0; colIdx < colCount; colIdx++) {
			currFact = null;
			for (int idx = 0; idx < rowCount; idx++) {
				SdLogicRow logicRow = table.getLogicRows().get(idx);
				if (colIdx >= logicRow.getCells().size())
					continue;
				SdLogicCell logicCell = logicRow.getCells().get(colIdx);
				SdContentControl control = logicCell.getContentControl();
				if (control == null)
					continue;

				IMapInfo mapInfo = mapping.getMapping(control.getTag());
				if (mapInfo == null) {
					continue;
				}
				MapItemType itemRule = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
				if (itemRule == null)
					continue;

				if (StringUtils.isEmpty(itemRule.getParentConcept()) == false
				      && (StringUtils.equals(itemRule.getParentConcept(), tuple.getId()) || StringUtils.equals(
				            itemRule.getParentConcept(), tuple.getTupleConcept()))) {
					if (currFact == null) {
						// 初始化父事实
						String itemValue = tuple.getTupleConcept();
						cp = _dts.getConcept(itemValue);
						// An unknown tuple concept ends the whole table, leaving columns already
						// built in place.
						if (cp == null)
							return;

						QName qName = cp.getQName();

						currFact = _instance.createFact(qName);
						currFact.setId("T" + String.valueOf(++idCounter));

						instanceDoc.appendChild(currFact);
						table.addTupleInfo(colIdx, currFact);
					}

					// 构建事实
					buildItemFactAt(control.getRange(), itemRule, mapping, currFact, control);
				}
			}

			if (currFact != null) {
				String nsName = getExtendBuilder().getExtendNamespaceURI();

				// 处理扩展子元素和属性
				List<XbrlConcept> extAttrs = null;

				if (!currFact.getNamespaceURI().equals(nsName)) {
					for (XdmNode attr = currFact.firstChild(); attr != null; attr = attr.getNextSibling()) {
						Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;

						if (attrFact != null && attr.getNamespaceURI().equals(nsName)) {
							XbrlConcept attrCP = attrFact.getConcept();

							if (extAttrs == null) {
								extAttrs = new ArrayList<XbrlConcept>();
								extAttrs.add(attrCP);
							} else if (!extAttrs.contains(attrCP))
								extAttrs.add(attrCP);
						}
					}
				}

				if (extAttrs != null && extAttrs.size() > 0) {
					XbrlConcept cp2 = getExtendBuilder().BuildTuple(cp, extAttrs);

					Fact node2 = _instance.createFact(cp2.getQName());
					node2.setId("T" + String.valueOf(++idCounter));

					instanceDoc.appendChild(node2);
					node2.appendChild(currFact);

					XdmNode attr = currFact.firstChild();
					while (attr != null) {
						XdmNode nextAttr = attr.getNextSibling();
						Fact attrFact = (attr instanceof Fact) ? (Fact) attr : null;
						if (attrFact != null && attr.getNamespaceURI().equals(nsName)) {
							// 加入位置信息
							FactLocation loc = factLocations.get(attrFact);
							if (loc != null) {
								loc.SaveCreateLocation();
							}

							node2.appendChild(attrFact);
						}
						attr = nextAttr;
					}
				}

				// 支持记录表项分开录入
				if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
					fillTupleCatalogs(tuple, currFact, mapping);
				}

				// 完整性校验
				if (tuple.getCheckType() != TupleCheckType.None)
					this.tupleCountValidator.add(tuple, currFact);

				boolean merged = false;
				cacheFact(currFact);
				TupleKey key = getTupleKey(tuple);
				if (key != null) {
					XbrlHelper.normalizeTuple(currFact);
					merged = mergeTupleFacts(currFact, key);
				}

				if (merged == false) {
					Fact oldFact = this.tupleFacts.get(tuple);
					if (oldFact != null) {
						XdmElement parentOfOldFact = oldFact.getParent();
						if (parentOfOldFact != null) {
							parentOfOldFact.removeChild(oldFact);
							this.tupleFacts.remove(tuple);
						}
					}
				}
			}
		}
	}

	// 将图片控件中的图片保存到实例文件所在目录，返回图片文件名
	private String saveControlImage(SdContentControl control) {

		// Stores the image of a picture control next to the instance file and returns its file
		// name, or empty when the placeholder shows, no drawing or blip is found, no instance path
		// is set, or writing fails. The image part is found through the blip's embed id, and the
		// file name is the part name after its last slash. For instance path out/r1/inst.xml and
		// part media/image3.png the bytes go to out/r1 and image3.png is returned.
		if (control == null)
			return "";

		boolean cond = control.isShowingPlchdr();
		if (cond == true)
			return "";

		XdmElement parent = XdmHelper.element(control, "sdtContent");

		// drawing
		List<XdmElement> nodes = XdmHelper.descendants(parent, SlideDocument.drawing);
		XdmElement drawing = (nodes.size() > 0) ? nodes.get(0) : null;

		if (drawing == null)
			return "";

		XdmElement picNode = XdmHelper.descendantAny(drawing, SlideDocument.picPic);

		XdmElement imgNode = XdmHelper.Element(picNode, new String[] { "blipFill", "blip" });
		if (imgNode == null)
			return "";

		String embedId = imgNode.getAttributeValue(SlideDocument.embed);

		system.util.Pair pair = document.getImage(embedId);
		if (pair != null
		// 实例路径为空时不保存
		      && !StringUtils.isEmpty(this.instancePath)) {
			String name = (String) pair.key;
			int idx = name.lastIndexOf("/");
			String fileName = name.substring(idx + 1);
			try {
				// 取实例路径所在目录
				String vpath = this.instancePath;
				// The directory is cut at the last forward slash, or at the last backslash when
				// there is none; a path with neither is used whole.
				idx = vpath.lastIndexOf('/');
				if (idx != -1) {
					vpath = vpath.substring(0, idx);
				} else {
					idx = vpath.lastIndexOf("\\");
					if (idx != -1) {
						vpath = vpath.substring(0, idx);
					}
				}

				getStorage().putEntry(StorageGate.makePath(vpath, fileName), IOHelper.toBytes((InputStream) pair.value));

				return fileName;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Builds the section- or region-level fact. Only sections and regions that implement
	 * IItemRegion take part. With a concept, a throwaway MapItem carrying the region's name,
	 * concept, period reference and axis values is built through buildItemFact with the region's
	 * own control; otherwise a count concept makes buildCountItem update a count fact.
	 */
	private void buildMapItem(IMapInfo mapInfo, DocumentMapping mapping, SdRange range, SdContentControl control) {
		if (!(mapInfo instanceof IItemRegion)
		      || !(mapInfo.getMapType() == MapType.Section || mapInfo.getMapType() == MapType.Region))
			return;

		IItemRegion region = (IItemRegion) mapInfo;
		if (region == null)
			return;

		if (!StringUtils.isEmpty(region.getConcept())) {
			MapItem defaultItem = new MapItem(mapping);
			defaultItem.setName(mapInfo.getName());
			defaultItem.setConcept(region.getConcept());
			defaultItem.setPeriodRef(region.getPeriodRef());

			if (region.getAxisValues() != null) {
				for (AxisValue axisValue : region.getAxisValues())
					defaultItem.addAxisValue(axisValue);
			}
			buildItemFact(range, defaultItem, mapping, control);
		} else if (!StringUtils.isEmpty(region.getCountConcept())) {
			buildCountItem(region, control);
		}
	}

	/**
	 * Keeps one count fact per concept, the first cached one or a new root fact. A boolean fact
	 * that is already true stays true; otherwise it becomes true when any child control is filled.
	 * A numeric count adds this region's filled controls to the current text, with empty text
	 * counting as zero: regions with 2 and 3 filled controls on the same concept give 5.
	 */
	private void buildCountItem(IItemRegion region, SdContentControl control) {
		Fact targetFact = null;

		// 建立计数事实
		XbrlConcept concept = _dts.getConcept(region.getCountConcept());
		if (concept == null) {
			LOGGER.warn("concept not found: " + region.getCountConcept());
			return;
		}
		QName qName = concept.getQName();

		List<Fact> list = factsByName.get(qName);
		if (list != null && list.size() > 0) {
			targetFact = list.get(0);
		} else {

			targetFact = _instance.createFact(qName);
			_instance.appendChild(targetFact);
			cacheFact(targetFact);
		}

		boolean isBoolItem = concept.isTypeOf(ConceptType.BooleanItem);
		if (isBoolItem && XmlBoolean.valueOf(targetFact.getInnerText())) {
			// 已存在为True事实，无需处理
		} else {

			int ct = countFilledControls(region, control, 0, isBoolItem);
			if (isBoolItem) {
				targetFact.setInnerText(ct > 0 ? "true" : "false");
			} else {
				// 初始化事实内容
				int ivalue = Int32.parse(targetFact.getInnerText(), 0);
				targetFact.setInnerText(Integer.toString(ivalue + ct));
			}
		}
	}

	/**
	 * 统计控件包含的真实信息项
	 * 
	 * @param mapItem
	 * @param control
	 * @param ct
	 * @return
	 */
	private int countFilledControls(IMapInfo mapItem, SdContentControl control, int ct, boolean decuceValue) {
		// Counts non-empty controls for items without select options, looking controls up by child
		// name across the whole document, and recurses into the children of each child control. In
		// boolean mode it returns as soon as one filled control is seen. Returns ct unchanged when
		// the entry has no children.
		if (mapItem.getChildren() == null || mapItem.getChildren().size() <= 0)
			return ct; // 无信息项

		for (IMapInfo item : mapItem.getChildren()) {
			List<SdContentControl> controls = document.getContentControlsFromName(item.getName());
			if (controls == null || controls.size() <= 0)
				continue;

			if (item instanceof MapItemType && StringUtils.isEmpty(((MapItemType) item).getSelectOptions())) {
				for (SdContentControl xControl : controls) {
					String content = CLRString.trim(xControl.getInnerText());
					if (!StringUtils.isEmpty(content)) {
						++ct;
						if (decuceValue)
							return ct;
					}
				}
			}

			if (item.getChildren() == null || item.getChildren().size() <= 0)
				continue;

			// Stops the outer loop too once a nested call found a filled control in boolean mode.
			boolean überExit = false;
			for (SdContentControl itemControl : controls) {
				ct = countFilledControls(item, itemControl, ct, decuceValue);
				if (decuceValue && ct > 0) {
					überExit = true;
					break;
				}
			}
			if (überExit)
				break;
		}
		return ct;
	}

	/**
	 * Groups in the selection-key check are separated by | and keys inside a group by &; a key
	 * starting with ! must not appear in the range text, others must. If any group fits, the
	 * method returns and nothing is sent. Otherwise one Note per group lists its unwanted and
	 * missing keys, and all are sent at the end. Example: A&!B|C against text AB fails both groups
	 * and sends two notes.
	 */
	private void checkSelectionKeys(SdRange range, MapSection section) {
		String[] keyGroups = StringUtils.split(section.getSelectionKeyCheck(), '|');

		String text = range.getInnerText();
		List<XbrlMessage> msgList = null;

		for (String keyText : keyGroups) {
			List<String> misses = new ArrayList<String>();
			List<String> unwants = new ArrayList<String>();

			boolean fit = true;
			String[] keys = StringUtils.split(keyText.trim(), "&");
			for (String key : keys) {
				boolean has = !key.startsWith("!");
				String text2 = (has == true) ? key : key.substring(1);
				if (text.contains(text2) != has) {
					fit = false;
					if (has)
						misses.add(text2);
					else
						unwants.add(text2);
				}
			}

			if (fit == true)
				return; // 选项匹配
			if (misses == null && misses == null)
				continue;

			StringBuilder msg = new StringBuilder();
			msg.append("选项-").append(getSectionTitle(section)).append("：选了").append(section.getOptionText()).append("，");

			if (unwants != null && unwants.size() > 0) {
				msg.append("包含关键字");
				for (int i = 0; i < unwants.size(); i++) {
					if (i != 0)
						msg.append("、");
					msg.append("“").append(unwants.get(i)).append("”");
				}
				msg.append("，");
			}

			if (misses != null && misses.size() > 0) {
				msg.append("不包含关键字");
				for (int i = 0; i < misses.size(); i++) {
					if (i != 0)
						msg.append("、");
					msg.append("“").append(misses.get(i)).append("”");
				}
				msg.append("，");
			}

			msg.append("请确认选项是否正确。");

			String s_msg = msg.toString();

			XbrlMessage message = new XbrlMessage("OpenXML", s_msg, MsgLevel.Note, null);

			if (msgList == null) {
				msgList = new ArrayList<XbrlMessage>();
			}
			msgList.add(message);
		}

		// 报告
		if (msgList != null) {
			for (XbrlMessage message : msgList) {
				this.sendMessage(message);
			}
		}
	}

	/**
	 * This builder supplies no parameters; every key yields null.
	 */
	@Override
	public Object getParameterValue(String key) {
		return null;
	}

	/**
	 * Delegates to the three-argument getCellValue with name, currItem and control.
	 */
	@Override
	public CellValue getCellValue(String name, XdmElement currItem, IContentControl control, XdmElement controlElement) {
		return getCellValue(name, currItem, control);
	}

}
