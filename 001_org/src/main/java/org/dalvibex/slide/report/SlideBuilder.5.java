package org.dalvibex.slide.report;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdLogicCell;
import org.dalvibex.slide.tagging.SdLogicRow;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Builds slide reports from an XBRL instance: swaps option sections into their primary section,
 * aligns summary styles with the full text, and removes empty cells, rows, columns and regions
 * according to each mapping item's cell convert flags.
 */
public class SlideBuilder implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);
	private XbrlInstance instance;
	private XbrlInstance secondaryInstance;
	private UnitBuilder unitBuilder;
	private XbrlUrlResolver urlResolver;
	private Map<QName, List<Fact>> factsByName;
	private ProcessContext processContext;
	private String currencyCode = "CNY";
	private static final String[] bodyPath = new String[] { "document", "body" };
	private boolean buildingPart = false;
	private SlideDocumentFile currentFile;
	private DocumentMapping mapping;
	private DocumentMapping backupMapping;
	private String templateBasePath;

	/**
	 * Puts the body of an option file into the primary section's control and returns that control,
	 * or null when nothing is switched. The info must be a Section whose primary section resolves
	 * to a MapSection in the mapping.
	 */
	private SdContentControl fillSectionControl(IMapInfo info, DocumentMapping mapping, Slide slide) {
		if (info != null && info.getMapType() == MapType.Section && mapping != null && slide != null) {
			MapSection section = info instanceof MapSection ? (MapSection) info : null;
			if (section == null || StringUtils.isEmpty(section.getPrimarySection()))
				return null;
			MapSection primarySection = null;
			IMapInfo primaryInfo = mapping.tryGetMapping(section.getPrimarySection());
			if (primaryInfo != null)
				primarySection = primaryInfo instanceof MapSection ? (MapSection) primaryInfo : null;
			if (primarySection == null)
				return null;

			// This uses the same name as the lookup above, so it finds the same mapping entry.
			// When this option is already active, the existing control is returned without
			// reloading the option file.
			IMapInfo oldMapSection = mapping.tryGetMapping(section.getPrimarySection());
			if (oldMapSection != null) {
				MapSection oldSection = oldMapSection instanceof MapSection ? (MapSection) oldMapSection : null;
				if (oldSection != null && oldSection.getActiveContentOption() == info.getName()
						&& primarySection.getActiveContentOption() == info.getName())
					return slide.getContentControlFromName(section.getPrimarySection());
			}

			boolean fSame = true;
			if (fSame) {
				// 本次是导入初始数据时，静默的部分不需要处理
				if (getIsImportData() && StringUtils.isEmpty(section.getOptionTargetConcept())) {
					return slide.getContentControlFromName(section.getPrimarySection());
				}

				MutableString outValue = new MutableString();
				// Only the boolean result is used; the resolved text is discarded.
				fSame = resolveOptionValue(mapping, section, outValue);
			}

			if (fSame == false)
				return null;

			SdContentControl oldcc = slide.getContentControlFromName(section.getPrimarySection());
			if (oldcc == null) {
				LoggingService.Error(String.format(
						"打开实例文档：切换选项section部件：%1$s，主模块%2$s未找到：", section.getName(), section.getPrimarySection()));
				return null;
			} else {
				// 根据当前选项SectionID直接获取选项Section的文件路径
				String optionFile = PathUtil.makePath(PathUtil.getParentPath(this.currentFile.getFileName()),
						"options" + File.separator + section.getName() + ".docx");
				if (!new File(optionFile).exists()) {
					LoggingService.Error(
							String.format("打开实例文档：切换选项section部件：%1$s，在此路径：%2$s未找到：", section.getName(), optionFile));
					return null;
				}
				SlideDocument optionDocument = null;
				try {
					optionDocument = SlideDocument.OpenReadOnly(optionFile, WdOpenOption.Default);
					// 取待插入的section Body

					XdmElement[] sdbody = XdmHelper.Element(optionDocument, bodyPath).elements();
					// newcc is the same element as oldcc, so the content is replaced in place and
					// the control keeps its position in the slide.
					SdContentControl newcc = oldcc;
					XdmElement orgcc = XdmHelper.element(newcc, "sdtContent");
					orgcc.removeAll();

					for (XdmElement chdv : sdbody) {
						// The option document's section properties are not carried into the
						// control.
						if ("sectPr".equals(chdv.getName()))
							continue;
						// The nodes belong to the option document, so they must be imported before
						// they can be appended here.
						orgcc.appendChild(newcc.getOwnerDocument().importNode(chdv, true));
					}

					copyTableProperties(newcc, oldcc);

					// 新内容重新加入到可管理集合
					slide.addNewTagControls(newcc);
					// 更新Alias
					if (!StringUtils.isEmpty(section.getOptionTargetConcept())) {
						XdmElement sdtPr = XdmHelper.element(newcc, "sdtPr");
						if (sdtPr != null) {
							XdmElement alias = XdmHelper.element(sdtPr, "alias");
							if (alias == null) {
								alias = new SdContentControl("w", "alias",
										"http://schemas.openxmlformats.org/presentationml/2006/main",
										newcc.getOwnerDocument());
								sdtPr.appendChild(alias);
							}
							alias.setAttribute(SlideDocument.val, section.getOptionText());
						}
					}

					// 更新当前有效选项

					primarySection.setActiveContentOption(section.getName());
					this.refreshSection(info, slide);
					return newcc;
				} catch (RuntimeException e) {
					LoggingService.debug(String.format("oldcc.getParent():%1$s", oldcc.getParent()));
					LoggingService.debug(String.format("mapItemName:%1$s", info.getName()));
					LoggingService.Error(e);
				} catch (DataModelException e) {
					e.printStackTrace();
				} catch (ValidateException e) {
					e.printStackTrace();
				} finally {
					if (optionDocument != null)
						optionDocument.close();
				}
			}
		}
		return null;
	}

	/**
	 * Decides whether a section's option applies. If no target concept is set, the result is true
	 * when any child item has a fact in its built context. Otherwise each key is paired by
	 * position with a value. Keys whose concept has zero facts or more than one fact are skipped.
	 * The result is true only if at least one key was compared and every compared key matched.
	 * When the section is its own primary section, no comparison happens and the result stays
	 * false. outValue keeps the text of the last single fact that was read.
	 */
	private boolean resolveOptionValue(DocumentMapping mapping, MapSection section, MutableString outValue) {
		outValue.value = "";
		if (mapping == null || section == null)
			return false;
		String flag = section.getOptionTargetConcept();
		if (StringUtils.isEmpty(flag)) {
			// 比较父Sec下，所有子节点的数值
			List<MapItemType> collectMapItems = new ArrayList<MapItemType>();
			MapItemType tempITem;

			for (IMapInfo sub : section.getChildren()) {
				tempITem = sub instanceof MapItemType ? (MapItemType) sub : null;
				// Each item is kept only once, even if it appears several times among the
				// children.
				if (tempITem != null && !collectMapItems.contains(tempITem))
					collectMapItems.add(tempITem);
			}

			XbrlConcept c;
			List<Fact> currentFacts;
			List<Fact> filteredFacts;
			boolean r = false;
			ContextBuilder cb = getContextBuilder(mapping);
			MapItemType m;
			Context tc;

			for (MapItemType item : collectMapItems) {
				c = findConcept(mapping, item.getConcept());
				if (c == null)
					continue;
				currentFacts = null;
				currentFacts = factsByName.get(c.getQName());

				if (currentFacts == null || currentFacts.isEmpty()) {
					continue;
				}

				QName q = c.getQName();
				m = item instanceof MapItemType ? (MapItemType) item : null;
				tc = cb.getContext(cb.build(c, m));

				// Items inside a tuple are filtered from the concept's full fact list; all other
				// items are looked up by concept and context.
				if (item.getParent().getMapType() == MapType.Tuple) {
					filteredFacts = this.filterFacts(currentFacts, q, tc, item);
				} else {
					filteredFacts = this.getExistingFacts(q, tc, item);
				}

				if (filteredFacts != null && filteredFacts.size() > 0) {
					r = true;
					break;
				}
			}
			return r;
		}
		// Both ASCII and full-width semicolons separate entries. For example, "A;B" with "1；2"
		// compares A with "1" and B with "2". A missing value compares as "".
		String[] keys = section.getOptionTargetConcept().split("[;；]");
		String[] keyvalues = section.getOptionTargetConceptValue().split("[;；]");

		int i = -1;
		boolean r = false;
		for (String key : keys) {
			i++;
			key = key.trim();
			String compareValue = i < keyvalues.length ? keyvalues[i] : "";
			XbrlConcept c = this.findConcept(mapping, key);
			List<Fact> upToDateFacts = null;
			if (c != null) {
				upToDateFacts = factsByName.get(c.getQName());
			}
			if (upToDateFacts == null || upToDateFacts.size() != 1) {
				continue;
			}

			if (upToDateFacts.size() == 1) {
				outValue.value = upToDateFacts.get(0).getInnerText();
				if (!section.getName().equals(section.getPrimarySection())) {
					r = outValue.value.equals(compareValue) ? true : false;
					if (r == false)
						break;
				}
			} else if (upToDateFacts.size() > 1) {
				LoggingService.debug(new StringBuilder("WordBuilder: ").append(key).append(", found items:")
						.append(upToDateFacts.size()).toString());
				for (Fact fact : upToDateFacts) {
					LoggingService.debug(new StringBuilder("fact: ").append(fact).toString());
				}
				break;
			}
		}
		return r;
	}

	/**
	 * Adds the Normal-template section whose SummaryGuid equals subSection's name to
	 * oldMapsMapping. It returns true only when a new key was added. It does nothing while a part
	 * is being built.
	 */
	private boolean addSummaryMapping(SlideDocumentFile docFile, SdContentControl oldcc, MapSection subSection,
			HashMap<String, MapSection> oldMapsMapping) {
		if (buildingPart || docFile == null || oldcc == null || subSection == null || oldMapsMapping == null)
			return false;
		if (backupMapping == null) {
			// The path is templateBasePath/reportTemplatePath/Normal.docx. The mapping is loaded
			// once and cached in backupMapping.
			String modelDocumentFile = PathUtil.makePath(
					PathUtil.makePath(templateBasePath, docFile.getTemplate().getReportTemplatePath()),
					"Normal".concat(".docx"));
			SlideDocument doc = new SlideDocument();
			try {
				File af = new File(modelDocumentFile);
				if (af.exists()) {
					try {
						InputStream stream = IOHelper.toInputStream(af);
						InputSource input = new InputSource();
						input.setByteStream(stream);
						input.setSystemId(modelDocumentFile);
						doc.open(input, WdOpenOption.Mapping);
						backupMapping = doc.getMapping();
					} catch (RuntimeException e) {
						LoggingService.Error(e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				doc = null;
			}
		}

		// If loading failed, backupMapping stays null, so the next call tries to load it again.
		if (backupMapping == null) {
			LoggingService.Error(String.format("GetFullSectionName : Normal's mapping is null"));
			return false;
		}

		Collection<IMapInfo> values = backupMapping.getAllMapping().values();
		MapSection fullSection = null;
		for (IMapInfo optionSection : values) {
			MapSection optionSubSection = (MapSection) optionSection;
			if (StringUtils.isEmpty(optionSubSection.getSummaryGuid()))
				continue;
			// When several sections match, the last one wins.
			if (optionSubSection.getSummaryGuid().trim().equals(subSection.getName())) {
				// 配置的Summaryguid，指向的是赋码名称
				fullSection = optionSubSection;
			}
		}

		boolean r = false;
		if (fullSection == null)
			return r;

		if (!oldMapsMapping.containsKey(subSection.getName())) {
			oldMapsMapping.put(subSection.getName(), fullSection);
			r = true;
		}
		return r;
	}

	private static final String[] contentPath = new String[] { "sdtContent", "p" };
	private static final String[] paraStylePath = new String[] { "pPr", "pStyle" };
	private static final String[] numPrPath = new String[] { "pPr", "numPr" };

	private static final String[] tableStylePath = new String[] { "tblPr", "tblStyle" };

	/*
	 * 摘要与全文样式同步（段落样式、编号与表格样式）
	 */
	private void copyTableProperties(SdContentControl newcc, SdContentControl oldcc) throws DataModelException {
		if (newcc == null || oldcc == null)
			return;
		// contentPath selects the first paragraph under sdtContent, not a pPr element.
		XdmElement pPr = XdmHelper.Element(newcc, contentPath);
		if (pPr != null) {
			XdmElement np = XdmHelper.Element(pPr, paraStylePath);
			XdmElement numPr = XdmHelper.Element(pPr, numPrPath);

			XdmElement pPr2 = XdmHelper.Element(oldcc, contentPath);

			if (pPr2 == null) {
				if (np != null) {
					np.getParent().removeChild(np);
				}
				if (numPr != null) {
					numPr.getParent().removeChild(numPr);
				}
			} else {
				XdmElement np2 = XdmHelper.Element(pPr2, paraStylePath);
				XdmElement numPr2 = XdmHelper.Element(pPr2, numPrPath);
				if (np2 == null) {
					if (np != null)
						np.getParent().removeChild(np);
				} else {
					String theValue = np2.getAttributeValue(SlideDocument.val);
					if (np != null)
						np.setAttribute(SlideDocument.val, theValue);
				}
				if (numPr2 == null) {
					if (numPr != null)
						numPr.getParent().removeChild(numPr);
				} else {
					if (numPr != null) {
						// The imported numbering is appended at the end of pPr, not at the old
						// numPr position.
						XdmNode imported = numPr.getOwnerDocument().importNode(numPr2, true);
						XdmElement parent = numPr.getParent();
						parent.removeChild(numPr);
						parent.appendChild(imported);
					}
				}
			}
		}

		// 摘要的表格样式，刷新成全文的表格样式
		XdmElement newContentPart = XdmHelper.element(newcc, "sdtContent");
		List<XdmElement> tableControls = XdmHelper.descendants(newContentPart, SlideDocument.tbl);
		XdmElement fullContentPart = XdmHelper.element(oldcc, "sdtContent");

		XdmElement fullTable = XdmHelper.descendantAny(fullContentPart, SlideDocument.tbl);
		if (fullTable == null) {
			// If the old content has no table, the first table anywhere in its document supplies
			// the style.
			fullTable = XdmHelper.descendantAny(oldcc.getOwnerDocument(), SlideDocument.tbl);
		}
		if (fullTable == null) {
			LoggingService.warn(String.format("转摘要，指定的SummaryGuid对应的章节：%1$s，对应的全文章节表格样式未更新", newcc.getTag()));
			return;
		}
		XdmElement fullTableStyle = XdmHelper.Element(fullTable, tableStylePath);

		for (XdmElement tableControl : tableControls) {
			XdmElement currentStyleElement = XdmHelper.Element(tableControl, tableStylePath);
			if (currentStyleElement == null) {
				if (fullTableStyle != null) {
					XdmNode imported = newcc.getOwnerDocument().importNode(fullTableStyle, true);
					XdmElement tblPr = XdmHelper.element(tableControl, "tblPr");
					if (tblPr == null) {
						tblPr = new SdContentControl("w", "tblPr",
								"http://schemas.openxmlformats.org/presentationml/2006/main", newcc.getOwnerDocument());
						// tblPr is inserted as the table's first child.
						tableControl.insertBefore(tblPr, tableControl.getFirstChild());
					}
					tblPr.appendChild(imported);
				}
			} else {
				if (fullTableStyle == null) {
					currentStyleElement.getParent().removeChild(currentStyleElement);
				} else {
					String theValue = fullTableStyle.getAttributeValue(SlideDocument.val);
					currentStyleElement.setAttribute(SlideDocument.val, theValue);
				}
			}
			List<XdmElement> paras = XdmHelper.descendants(tableControl, SlideDocument.p);
			// 如果是段落，移除段落引用样式
			for (XdmElement para : paras) {
				XdmElement np = XdmHelper.Element(para, paraStylePath);
				if (np != null)
					np.getParent().removeChild(np);
			}
		}
	}

	/*
	 * 将实例文档的部分设置同步到模板文档实例上
	 */
	private void copyTemplateSettings(SlideDocument document, XmtTemplate sourceTemplate) {
		// Copies the company, period, scheme and template path from the source template. The
		// report GUID becomes the source GUID plus "_" plus the doc type, for example "abc" with
		// doc type X gives "abc_X".
		XmtTemplate template = document.getTemplate();
		template.getInstance().getContexts().company = sourceTemplate.getInstance().getContexts().company;
		template.getInstance().getContexts().reportEndDate = sourceTemplate.getInstance().getContexts().reportEndDate;
		template.getInstance().getContexts().reportStartDate = sourceTemplate.getInstance().getContexts().reportStartDate;
		template.getInstance().getContexts().scheme = sourceTemplate.getInstance().getContexts().scheme;
		template.setReportTemplatePath(sourceTemplate.getReportTemplatePath());
		template.setReportGuid(new StringBuilder().append(sourceTemplate.getReportGuid()).append("_")
				.append(template.getDocType().toString()).toString());
		template.setIsReport(true);
	}

	/**
	 * For a mapping item, only the first matching flag in this order is applied. Annotation
	 * regions are queued for removal and their children are not visited. Any other node is walked
	 * recursively through its children.
	 */
	private void applyCellConvert(IMapInfo mapInfo, List<XdmElement> emptyTableControls,
			List<XdmElement> hideRowCandidate, List<XdmElement> removingContentControls) {
		MapItemType mapItem = null;
		if (mapInfo instanceof MapItemType) {
			mapItem = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
			if (mapItem != null && isEmptyRemovable(mapItem)) {
				if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyTable)) {
					collectTupleElements(mapItem, emptyTableControls);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRow)) {
					collectControls(mapItem, hideRowCandidate);
					removeEmptyColumns(mapItem);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyCol)
						|| CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRowCol)) {
					removeEmptyColumns(mapItem);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRegion)) {
					collectRegionControl(mapItem, removingContentControls);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveLineEmptyCell)) {
					collectMatchingElements(mapItem, hideRowCandidate, true);
					removeEmptyRow(mapItem);
				}
			}
		} else {
			// 标注移除
			if (mapInfo instanceof MapRegion && ((MapRegion) mapInfo).isAnnotation()) {
				MapRegion mapRegion = (MapRegion) mapInfo;
				SdContentControl control = this.currentFile.getDocument()
						.getContentControlFromName(mapRegion.getName());
				if (control != null && !removingContentControls.contains(control)) {
					removingContentControls.add(control);
				}
				return;
			}

			if (mapInfo.getChildren() != null) {
				for (IMapInfo m : mapInfo.getChildren()) {
					applyCellConvert(m, emptyTableControls, hideRowCandidate, removingContentControls);
				}
			}
		}
	}

	/**
	 * Whole controls are removed first, then empty tables, then rows.
	 */
	private void cleanupEmptyCells(IMapInfo mapInfo) {
		List<XdmElement> emptyTableControls = new ArrayList<XdmElement>();
		List<XdmElement> hickRowCandidate = new ArrayList<XdmElement>();
		HashMap<String, XdmElement> processChList = new HashMap<String, XdmElement>();
		HashMap<String, XdmElement> ptKeyValues = new HashMap<String, XdmElement>();
		List<XdmElement> removingContentControls = new ArrayList<XdmElement>();

		applyCellConvert(mapInfo, emptyTableControls, hickRowCandidate, removingContentControls);

		removeElements(removingContentControls);
		removeElements(emptyTableControls);
		removeElements(hickRowCandidate);
	}

	/**
	 * Removes the nearest enclosing table row of the item's control when the control shows its
	 * placeholder or is empty. Controls outside a table are left alone.
	 */
	private void removeEmptyRow(MapItemType item) {
		if (item == null)
			return;
		SdContentControl contentControl = this.currentFile.getDocument().getContentControlFromName(item.getName());
		if (contentControl == null)
			return;

		if (contentControl.getOwnerTable() == null)
			return;

		if (!isPlaceholderOrEmpty(contentControl)) {
			return;
		}

		XdmElement p = contentControl.getParent();

		while (p != null) {
			// Interning makes == valid against the literal. The case-insensitive match accepts
			// both "tr" and "TR".
			if (p.getLocalName().toUpperCase().intern() == "TR") {
				p.getParent().removeChild(p);
				return;
			}
			p = p.getParent();
		}
	}

	/**
	 * Normalizes the table so that logical rows line up. A row is removed when none of its mapped
	 * cells has text and one of them carries RemoveEmptyRow. A column is removed only when none of
	 * its mapped cells has text and one of its items carries RemoveEmptyCol.
	 */
	private void removeEmptyColumns(MapItemType item) {
		if (item == null)
			return;
		SdContentControl contentControl = this.currentFile.getDocument().getContentControlFromName(item.getName());
		if (contentControl == null)
			return;
		SdTable sdTable = contentControl.getOwnerTable();
		if (sdTable == null)
			return;
		HashMap<Integer, SdLogicRow> emptyRowDic = new HashMap<Integer, SdLogicRow>();
		HashMap<Integer, Boolean> emptyColDic = new HashMap<Integer, Boolean>();
		int rindex = -1;
		int cindex = -1;
		sdTable.NormalizeMatrix();
		boolean flagColEmpty = true;
		Boolean emptyDicEntry;
		boolean flagRowEmpty = true;
		String value;
		Object mItem;
		SdContentControl contentControlRow;
		int i;

		List<Integer> removeCollection = new ArrayList<Integer>();

		for (SdLogicRow sdMatrixrow : sdTable.getLogicRows()) {
			rindex++;
			cindex = -1;
			flagRowEmpty = true;
			boolean currentRowFlag = false;
			for (SdLogicCell sdMatrixCell : sdMatrixrow.getCells()) {
				// Every column starts as empty, based on the first row's cell count.
				if (emptyColDic.keySet().size() <= 0) {
					for (i = 0; i < sdMatrixrow.getCells().size(); i++) {
						flagColEmpty = true;
						emptyColDic.put(i, flagColEmpty);
					}
				}
				cindex++;
				contentControlRow = sdMatrixCell.getContentControl();
				if (contentControlRow == null)
					continue;
				String tag = contentControlRow.getTag();

				mItem = mapping.tryGetMapping(tag);
				if (mItem != null) {
					MapItemType mapItemT = (MapItemType) (mItem instanceof MapItemType ? mItem : null);
					if (mapItemT != null) {
						value = contentControlRow.getInnerText();
						if (CellConvertType.contains(mapItemT.getCellConvertType(), CellConvertType.RemoveEmptyRow))
							currentRowFlag = true;
						if (CellConvertType.contains(mapItemT.getCellConvertType(), CellConvertType.RemoveEmptyCol))
							if (!removeCollection.contains(cindex))
								removeCollection.add(cindex);
						// A cell that shows its placeholder counts as empty.
						if (!contentControlRow.isShowingPlchdr() && !StringUtils.isEmpty(StringUtils.trim(value))) {
							emptyColDic.put(cindex, false);
							flagRowEmpty = false;
						}
					}
				}
			}
			if (flagRowEmpty)
				if (!emptyRowDic.containsKey(rindex))
					emptyRowDic.put(rindex, sdMatrixrow);
			if (emptyRowDic.containsKey(rindex) && (currentRowFlag) && emptyRowDic.get(rindex) != null) {
				SdRow removeRow = (SdRow) sdTable.getRows().get(rindex);
				XdmElement p = removeRow.getParent();
				if (p != null) {
					XdmElement pp = p.getParent();
					// A row wrapped in a content control is removed through that wrapper, but only
					// when the wrapper is a direct child of the table; otherwise a warning is
					// logged.
					SdContentControl ctt = pp instanceof SdContentControl ? (SdContentControl) pp : null;
					if (ctt == null)
						p.removeChild(removeRow);
					else {
						if (ctt.getParent() == sdTable)
							sdTable.removeChild(ctt);
						else {
							LoggingService.warn(String.format("科目%1$s的列未能移除", item.getName()));
						}
					}
				}
			}

		}

		for (int k : emptyColDic.keySet()) {
			emptyDicEntry = emptyColDic.get(k);
			if (!emptyDicEntry || !removeCollection.contains(k))
				continue;
			try {
				sdTable.RemoveColumn(k, 1, mapping);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
