package org.dalvibex.word.report;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WordBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory
			.getLogger(WordBuilder.class);

	private ServerContext serverContext;
	private XbrlInstance instance;
	private ContextBuilder contextBuilder;
	private ConfigConnection configConnection;
	private ExtendBuilder extendBuilder;

	private Map<QName, List<Fact>> factsByName;
	private Collection<String> names;

	private String outputPath;
	/**
	 * 附加参数
	 */
	private Map<String, Object> attributes = null;
	private final static String[] bodyPath = new String[] { "document", "body" };
	private boolean buildNew = false;
	private WordDocument wordDocument2;
	private DocumentFile documentFile;
	/**
	 * 标准报表(Normal.docx)的mapping，在mapSummarySection中使用
	 */
	private DocumentMapping normalMapping = null;
	private String localeName;

	private static final String[] contentPath = { "sdtContent", "p" };
	private static final String[] paragraphStylePath = { "pPr", "pStyle" };
	private static final String[] numberingPath = { "pPr", "numPr" };
	private static final String[] tableStylePath = { "tblPr", "tblStyle" };

	/**
	 * Value pair with equality by both strings, usable as a map or set key.
	 */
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
		public boolean equals(Object o) {
			if (!(o instanceof StringPair)) {
				return false;
			}
			StringPair that = (StringPair) o;
			return this.getFirst().equals(that.getFirst())
					&& this.getSecond().equals(that.getSecond());
		}

		@Override
		public int hashCode() {
			// Order matters in this hash: ("a","b") gives 97*13+98 = 1359, while ("b","a") gives
			// 98*13+97 = 1371. Both parts must be non-null, or equals and hashCode throw.
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	/**
	 * @param mapInfo
	 *            目标选项节点
	 * @param mapping
	 *            映射表
	 * @param doc
	 *            目标文档
	 */
	private WdContentControl replaceOptionSection(IMapInfo mapInfo,
			DocumentMapping mapping, WordDocument doc) {
		// Returns null when no switch happens. Returns the primary control unchanged when the
		// option is already active, or when importing without a target concept.
		if (mapInfo == null || mapInfo.getMapType() != MapType.Section
				|| mapping == null || doc == null) {
			return null;
		}
		MapSection mapSection = mapInfo instanceof MapSection ? (MapSection) mapInfo
				: null;
		if (mapSection == null
				|| StringUtils.isEmpty(mapSection.getPrimarySection())) {
			return null;
		}
		MapSection mainContentSection = null;// 主实例模块
		IMapInfo tempMapInfo = mapping.tryGetMapping(mapSection
				.getPrimarySection());
		if (tempMapInfo != null) {
			mainContentSection = tempMapInfo instanceof MapSection ? (MapSection) tempMapInfo
					: null;
		}
		if (mainContentSection == null) {
			return null;
		}

		boolean hasValue = false;
		boolean numberParseOk = true;
		// 切换选项的各种配置信息
		tempMapInfo = mapping.tryGetMapping(mapSection.getPrimarySection());
		if (tempMapInfo != null) {
			MapSection primaryMapSection = tempMapInfo instanceof MapSection ? (MapSection) tempMapInfo
					: null;

			if (primaryMapSection != null
					&& primaryMapSection.getActiveContentOption() == mapInfo
							.getName()
					&& mainContentSection.getActiveContentOption() == mapInfo
							.getName()) {
				// 主实例中已设置过需切换的选项
				return doc.<WdContentControl> getTypedControlFromName(
						mapSection.getPrimarySection(),
						WdContentControl.class);

			}
		}

		if (numberParseOk) {
			if (getIsImportData()
					&& StringUtils.isEmpty(mapSection
							.getOptionTargetConcept())) {
				// 导入数据且未设置目标概念时，不切换选项，直接返回主模块
				return doc
						.<WdContentControl> getTypedControlFromName(
								mapSection.getPrimarySection(),
								WdContentControl.class);
			}
			MutableString temp = new MutableString();
			hasValue = resolveSectionValue(mapping, mapSection, temp);
		}

		if (!hasValue) {
			return null;
		}

		WdContentControl oldcc = doc
				.<WdContentControl> getTypedControlFromName(
						mapSection.getPrimarySection(),
						WdContentControl.class);
		if (oldcc == null) {
			logger.error(String.format(
					"打开实例文档：切换选项section部件：%1$s，主模块%2$s未找到：",
					mapSection.getName(), mapSection.getPrimarySection()));
			return null;
		}
		// Option bodies live in an "options" folder beside the document, named after the section.
		// For example, /r/a.docx with section S1 gives /r/options/S1.docx.
		String newFile = PathUtil.makePath(PathUtil.getParentPath(documentFile
				.getFileName()), "options" + File.separator
				+ mapSection.getName() + ".docx");
		if (!(new File(newFile).exists())) {
			logger.error(String.format(
					"打开实例文档：切换选项section部件：%1$s，在此路径：%2$s未找到：",
					mapSection.getName(), newFile));
			return null;
		}
		WordDocument newDoc = null;
		try {
			newDoc = WordDocument.OpenReadOnly(newFile,
					WdOpenOption.Default);

			XdmElement[] newContent = XdmHelper.Element(newDoc, bodyPath).elements();
			WdContentControl cbody = oldcc;
			XdmElement sdt = XdmHelper.element(cbody,
					"sdtContent");
			// Clears the control first so it holds only the option's body afterwards.
			sdt.removeAll();
			for (XdmElement node : newContent) {
				// Section properties of the option file are not copied into the content control.
				if ("sectPr".equals(node.getName())) {
					continue;
				}
				// Deep import is needed because the source nodes belong to newDoc, which is closed
				// in finally.
				XdmNode content = cbody.getOwnerDocument().importNode(node,
						true);
				sdt.appendChild(content);
			}

			copySectionFormatting(cbody, oldcc);

			// Registers the tagged controls that came in with the imported content.
			doc.addNewTagControls(cbody);

			if (!StringUtils.isEmpty(mapSection.getOptionTargetConcept())) {
				XdmElement settings = XdmHelper.element(cbody,
						"sdtPr");
				if (settings != null) {
					XdmElement alias = XdmHelper
							.element(settings, "alias");
					if (alias == null) {
						alias = new WdContentControl("w",
								"alias",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								cbody.getOwnerDocument());
						settings.appendChild(alias);
					}
					alias.setAttribute(WordDocument.val,
							mapSection.getOptionText());
				}
			}
			// Recording the active option lets a later call for the same option take the early
			// return above.
			mainContentSection.setActiveContentOption(mapSection.getName());

			// Filled after the switch so the newly imported controls receive data.
			fillMapping(mapInfo, doc);
			return cbody;

		} catch (RuntimeException e) {
			logger.debug(String.format("oldcc.getParent():%1$s", ((IWordControl) oldcc)
					.getParent()));
			logger.debug(String.format("mapItemName:%1$s", mapInfo.getName()));
			logger.error("replaceOptionSection", e);
			return null;
		} catch (DataModelException e) {
			e.printStackTrace();
		} catch (ValidateException e) {
			e.printStackTrace();
		} finally {
			// The read-only option document is closed on every path, including success.
			if (newDoc != null) {
				newDoc.close();
				newDoc = null;
			}
		}
		return null;
	}

	/**
	 * Two modes. Without a target concept, it is true as soon as any child item has a fact in the
	 * context built for it. With target concepts, each concept is paired by position with a value,
	 * and missing values become "". The result is the outcome of the last comparison made, and a
	 * mismatch stops the scan.
	 */
	private boolean resolveSectionValue(DocumentMapping mapping,
			MapSection mapSection, MutableString value) {
		value.value = "";
		if (mapping != null && mapSection != null) {

			String mapItemConcept = mapSection.getOptionTargetConcept();
			if (StringUtils.isEmpty(mapItemConcept)) {
				List<MapItemType> items = new ArrayList<MapItemType>();
				for (IMapInfo item : mapSection.getChildren()) {
					MapItemType it = item instanceof MapItemType ? (MapItemType) item
							: null;
					if (it != null) {
						// Deduplicates child items so each concept is checked once.
						if (!items.contains(it)) {
							items.add(it);
						}
					}
				}
				boolean result = false;

				Context context = null;
				ContextBuilder cb = getContextBuilder(mapping);
				for (MapItemType mapItemType : items) {
					XbrlConcept concept = findConcept(mapping,
							mapItemType.getConcept());
					if (concept == null) {
						continue;
					}
					List<Fact> facts = factsByName.get(concept.getQName());
					if (facts != null && !facts.isEmpty()) {
						QName cname = concept.getQName();

						context = cb.getContext(cb.build(concept,
								mapItemType instanceof MapItemType ? (MapItemType) mapItemType
										: null));
						List<Fact> existFacts = null;

						{
							// Facts inside a tuple are matched by filtering the concept's facts
							// rather than by an instance lookup.
							if (mapItemType.getParent().getMapType() == MapType.Tuple) {
								// Tuple内部的Fact比较特殊
								existFacts = filterFacts(facts, cname,
										context, mapItemType);
							} else {
								existFacts = findExistingFacts(cname, context,
										mapItemType, instance);
							}
						}

						if (existFacts != null && existFacts.size() > 0) {
							result = true;
							break;
						}
					}
				}
				return result;

			}

			boolean flag = false;
			// Both ASCII and full-width semicolons separate entries. For example, "a;b" with
			// values "1；2" pairs a with 1 and b with 2.
			String[] optionTargetConcepts = mapItemConcept.split("[;；]");
			String[] optionTargetConceptValues = mapSection
					.getOptionTargetConceptValue().split("[;；]");
			int index = -1;
			for (String oneOptionTargetConcept : optionTargetConcepts) {
				index++;
				oneOptionTargetConcept = oneOptionTargetConcept.trim();
				String oneOptionTargetConceptValue = optionTargetConceptValues.length > index ? optionTargetConceptValues[index]
						: "";

				XbrlConcept concept = findConcept(mapping,
						oneOptionTargetConcept);
				List<Fact> facts = concept != null ? factsByName.get(concept
						.getQName()) : null;
				// Concepts with no fact or with several facts are skipped and leave flag
				// unchanged. So with "a;b", if a matches and b has no fact, the result is still
				// true.
				if (facts != null && facts.size() == 1) {
					if (facts.size() == 1) {
						value.value = facts.get(0).getInnerText();
						// A section that names itself as primary never compares, so flag stays
						// false for it.
						if (!mapSection.getName().equals(
								mapSection.getPrimarySection())) {
							flag = value.value.equals(oneOptionTargetConceptValue);
							if (flag == false) {
								break;
							}
						}
					} else if (facts.size() > 1) {
						LoggingService.debug("WordBuilder: " + oneOptionTargetConcept
								+ ", found items:" + facts.size());
						for (Fact f : facts) {
							LoggingService.debug("fact: " + f);
						}
						break;
					}
				}
			}
			return flag == true ? true : false;
		}
		return false;
	}

	/**
	 * Does nothing when building a new document. Returns true only when a new name-to-section
	 * entry was added, and an existing entry is never overwritten.
	 */
	private boolean mapSummarySection(DocumentFile first, IWordControl control,
			MapSection mapSection, HashMap<String, MapSection> mapping2) {
		if (buildNew || first == null || control == null || mapSection == null
				|| mapping2 == null) {
			return false;
		}
		// If Normal.docx is missing or fails to open, normalMapping stays null and loading is
		// retried on the next call.
		if (normalMapping == null) {// 只在第一次加载
			String reportPath = first.getTemplate().getReportTemplatePath();
			// Path is localeName / report template path / Normal.docx.
			String reportFull = PathUtil.makePath(
					PathUtil.makePath(localeName, reportPath), "Normal.docx");
			WordDocument doc = new WordDocument();

			InputStream reportStream = null;
			try {
				File reportFile = new File(reportFull);
				if (reportFile.exists()) {
					try {
						reportStream = IOHelper.toInputStream(reportFile);
						InputSource source = new InputSource();
						source.setByteStream(reportStream);
						source.setSystemId(reportFull);
						doc.open(source, WdOpenOption.Mapping);
						normalMapping = doc.getMapping();
					} catch (RuntimeException e) {
						logger.error("getFullSection", e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} finally {
				reportStream = null;
			}
		}
		boolean isChanged = false;
		if (normalMapping == null) {
			logger.error(String.format(
					"GetFullSectionName : Normal's mapping is null"));
			return false;
		}
		Collection<IMapInfo> items = normalMapping.getAllMapping().values();
		MapSection info = null;
		for (IMapInfo item : items) {
			// Every mapping in Normal.docx is cast to MapSection. With no break, the last section
			// whose trimmed SummaryGuid equals the name wins.
			MapSection section = (MapSection) item;
			if (!StringUtils.isEmpty(section.getSummaryGuid())
					&& section.getSummaryGuid().trim()
							.equals(mapSection.getName())) {
				info = section;
			}
		}
		if (info == null) {
			return isChanged;
		}
		// 先添加映射关系
		if (!mapping2.containsKey(mapSection.getName())) {
			mapping2.put(mapSection.getName(), info);
			isChanged = true;
		}

		return isChanged;

	}

	/**
	 * 转摘要要求格式统一。
	 * 
	 * @param sourceOfContent
	 *            摘要sdt
	 * @param sourceOfTable
	 *            全文章节
	 */
	private void copySectionFormatting(WdContentControl sourceOfContent,
			WdContentControl sourceOfTable) throws DataModelException {
		if (sourceOfContent == null || sourceOfTable == null) {
			return;
		}
		// 复制样式
		XdmElement sdt = XdmHelper.element(sourceOfContent, contentPath);
		if (sdt != null) {
			XdmElement p0 = XdmHelper
					.element(sdt, paragraphStylePath);
			XdmElement p1 = XdmHelper.element(sdt, numberingPath);
			sdt = XdmHelper.element(sourceOfTable, contentPath);
			if (sdt == null) {
				if (p0 != null) {
					p0.getParent().removeChild(p0);
				}
				if (p1 != null) {
					p1.getParent().removeChild(p1);
				}
			} else {
				XdmElement p0main = XdmHelper.element(sdt,
						paragraphStylePath);
				XdmElement p1main = XdmHelper.element(sdt, numberingPath);
				if (p0main == null) {
					if (p0 != null) {
						p0.getParent().removeChild(p0);
					}
				} else {
					String mainStyle = p0main.getAttributeValue(WordDocument.val);
					if (p0 != null) {
						p0.setAttribute(WordDocument.val, mainStyle);
					}
				}
				if (p1main == null) {
					if (p1 != null) {
						p1.getParent().removeChild(p1);
					}
				} else {
					if (p1 != null) {
						XdmNode numberingNode = p1.getOwnerDocument()
								.importNode(p1main, true);
						XdmElement parent = p1.getParent();
						parent.removeChild(p1);
						// The imported numbering replaces the old one and ends up as the last
						// child of pPr.
						parent.appendChild(numberingNode);
					}
				}

			}
		}

		List<XdmElement> tables1 = XdmHelper.descendants(XdmHelper.element(
				sourceOfContent, "sdtContent"),
				WordDocument.tbl);

		XdmElement table0Main = XdmHelper.descendantAny(
				XdmHelper.element(sourceOfTable, "sdtContent"),
				WordDocument.tbl);
		// Falls back to the first table anywhere in the full-text document.
		if (table0Main == null) {
			table0Main = XdmHelper.descendantAny(
					sourceOfTable.getOwnerDocument(), WordDocument.tbl);
		}

		if (table0Main == null) {
			LoggingService.warn(String.format(
					"转摘要，指定的SummaryGuid对应的章节：%1$s，对应的全文章节表格样式未更新",
					sourceOfContent.getTag()));
			return;
		}
		XdmElement tableStyle0main = XdmHelper.element(table0Main,
				tableStylePath);
		for (XdmElement table1 : tables1) {
			XdmElement tableStyle1 = XdmHelper.element(table1,
					tableStylePath);
			if (tableStyle1 == null) {
				if (tableStyle0main != null) {
					XdmNode imported = sourceOfContent.getOwnerDocument()
							.importNode(tableStyle0main, true);
					XdmElement target = XdmHelper.element(table1,
							"tblPr");
					if (target == null) {
						target = new WdContentControl("w",
								"tblPr",
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								sourceOfContent.getOwnerDocument());
						// tblPr is placed first because WordprocessingML expects it as the first
						// child of tbl.
						table1.insertBefore(target,
								table1.getFirstChild());
					}
					target.appendChild(imported);
				}
			} else {
				if (tableStyle0main == null) {
					tableStyle1.getParent().removeChild(tableStyle1);
				} else {
					tableStyle1.setAttribute(WordDocument.val,
							tableStyle0main.getAttributeValue(WordDocument.val));
				}
			}
			List<XdmElement> paragraphs = XdmHelper.descendants(table1,
					WordDocument.p);
			// Paragraph styles inside summary tables are dropped so the table style governs their
			// text.
			for (XdmElement p : paragraphs) {
				XdmElement s = XdmHelper.element(p, paragraphStylePath);
				if (s != null) {
					s.getParent().removeChild(s);
				}
			}
		}

	}

	/**
	 * 指定到模板中复制相关的文档属性。
	 */
	private void copyTemplateInfo(WordDocument doc, XmtTemplate template) {
		XmtTemplate docTemplate = doc.getTemplate();
		docTemplate.getInstance().getContexts().company = template
				.getInstance().getContexts().company;
		docTemplate.getInstance().getContexts().reportEndDate = template
				.getInstance().getContexts().reportEndDate;
		docTemplate.getInstance().getContexts().reportStartDate = template
				.getInstance().getContexts().reportStartDate;
		docTemplate.getInstance().getContexts().scheme = template
				.getInstance().getContexts().scheme;
		docTemplate.setReportTemplatePath(template.getReportTemplatePath());
		// The report GUID gets the document type appended, for example "G" and type "X" give
		// "G_X".
		docTemplate.setReportGuid(template.getReportGuid() + "_"
				+ docTemplate.getDocType().toString());
		docTemplate.setIsReport(true);
	}

	/**
	 * 递归收集需要删除的内容，将待删除内容加入到集合，统一处理。
	 */
	private void processCellConvert(IMapInfo mapInfo,
			List<XdmElement> listTables, List<XdmElement> listRows,
			List<XdmElement> listRegions) {
		if (mapInfo instanceof MapItemType) {
			MapItemType miType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo
					: null;
			if (miType != null) {
				if (isEmptyDecisionType(miType)) {
					if (CellConvertType.contains(miType.getCellConvertType(),
							CellConvertType.RemoveEmptyTable)) {
						collectSectionElements(miType, listTables); // 如果定义了删除空表则不删除空行空列
					} else if (CellConvertType.contains(miType
							.getCellConvertType(),
							CellConvertType.RemoveEmptyRow)) {
						collectItemElements(miType, listRows);
						removeEmptyRowsAndColumnsForType(miType);
					} else if (CellConvertType.contains(miType
							.getCellConvertType(),
							CellConvertType.RemoveEmptyCol)
							|| CellConvertType.contains(
									miType.getCellConvertType(),
									CellConvertType.RemoveEmptyRowCol)) {
						removeEmptyRowsAndColumnsForType(miType);
					} else if (CellConvertType.contains(
							miType.getCellConvertType(),
							CellConvertType.RemoveEmptyRegion)) {
						collectRegionElement(miType, listRegions);
					} else if (CellConvertType.contains(
							miType.getCellConvertType(),
							CellConvertType.RemoveLineEmptyCell)) {
						collectElementsForItem(miType, listRows, true);
						removeEmptyTableRowForType(miType);
					}

				}
			}
		} else {
			if (mapInfo instanceof MapRegion) {
				MapRegion mapRegion = (MapRegion) mapInfo;
				if (mapRegion.isAnnotation()) {
					IWordControl control = documentFile.getDocument()
							.getContentControlFromName(mapRegion.getName());
					if (control != null
							&& !listRegions.contains(control.getDom())) {
						listRegions.add(control.getDom());
					}
					return;
				}
			}
			if (mapInfo.getChildren() != null) {
				for (IMapInfo child : mapInfo.getChildren()) {
					processCellConvert(child, listTables, listRows, listRegions);
				}
			}

		}
	}

	private void removeEmptyCells(IMapInfo mapInfo) {
		List<XdmElement> listTables = new ArrayList<XdmElement>();
		List<XdmElement> listRows = new ArrayList<XdmElement>();
		List<XdmElement> listRegions = new ArrayList<XdmElement>();
		processCellConvert(mapInfo, listTables, listRows, listRegions);

		// Deletion happens only after the walk, so the tree is not changed while it is traversed.
		// Regions go first, then tables, then rows.
		removeElements(listRegions);
		removeElements(listTables);
		removeElements(listRows);
	}

	/**
	 * The body element list is collected once, before any edits, and passed to both steps.
	 */
	private void cleanUpDocument() {
		List<XdmElement> elements = collectBodyElements();

		// 删除表格周围的空段落
		removeEmptyParagraphsAroundTables(elements);
		trimTableSpacing(elements);
		removeEmptyImages();
	}

	/**
	 * A blip with no embed id removes its whole paragraph. With an id, only a control still
	 * showing its placeholder is removed. Images not inside a paragraph under body are left alone.
	 */
	private void removeEmptyImages() {
		List<XdmElement> images = XdmHelper.GetTypedChildren(
				wordDocument2.getDocumentElement(), WordDocument.blip);
		for (XdmElement x : images) {
			String imageId = x.getAttributeValue(WordDocument.embed);
			XdmElement parent1 = XdmHelper
					.getParent(x, "p", "body");
			if (parent1 == null
					|| !StringUtils.equals(
							parent1.getLocalName(),
							"p")
					|| parent1.getParent() == null) {
				continue;
			}

			XdmElement parent2 = XdmHelper.getParent(x, "sdt", "body");
			WdContentControl cc = parent2 instanceof WdContentControl ? (WdContentControl) parent2
					: null;
			if (StringUtils.isEmpty(imageId)) {
				// The owning table is reset before its content changes.
				WdTable table = XdmHelper.getOwnerTable((XdmNode) cc);
				if (table != null) {
					table.reset();
				}
				parent1.getParent().removeChild(parent1);

			} else {
				if (cc != null && cc.isShowingPlcHdr() == true && ((IWordControl) cc).getParent() != null) {
					WdTable table = XdmHelper.getOwnerTable((XdmNode) cc);
					if (table != null) {
						table.reset();
					}
					((IWordControl) cc).getParent().removeChild(cc);
				}
			}
		}
	}

	/**
	 * Looks at the element itself, then its nearest ancestor paragraph, then its first direct
	 * child paragraph. Returns null if none is found.
	 */
	private WdParagraph getParagraphOf(XdmElement element) {
		if (element instanceof WdParagraph) {
			return (WdParagraph) element;
		}
		XdmElement parent = element.getParent();
		while (parent != null) {
			if (parent instanceof WdParagraph) {
				return (WdParagraph) parent;
			}
			parent = parent.getParent();
		}

		List<XdmElement> paragraphs = XdmHelper.GetTypedChildren(element, WordDocument.p);
		for (XdmElement p : paragraphs) {
			if (p instanceof WdParagraph) {
				return (WdParagraph) p;
			}
		}
		return null;
	}

	/**
	 * Key codes give how many empty paragraphs to keep next to the control, and -1 means the key
	 * is absent or unparsable and nothing is trimmed. For example, 3 empty paragraphs with 1 to
	 * keep deletes 2. The elements list is kept in step with the DOM on every removal.
	 */
	private void trimTableSpacing(List<XdmElement> elements) {
		for (IMapInfo mapInfo : getMapping().getAllMapping().values()) {
			if (!(mapInfo instanceof MapInfo)) {
				continue;
			}
			MapInfo mapItem = (MapInfo) mapInfo;
			int empty = -1;

			// trim empty row(s) after table.
			empty = Int32
					.parse(mapItem.getKeyCode(KeyActionType.EmptyParagraphAfterTable), -1);
			if (empty != -1) {
				List<IWordControl> ccs = wordDocument2.getContentControlsFromName(mapItem
						.getName());
				for (IWordControl cc : ccs) {
					WdParagraph p = getParagraphOf(cc.getDom());
					int i = elements.indexOf(p);
					// Controls whose paragraph is not in the body list are skipped.
					if (i == -1) {
						continue;
					}
					int emptyCount = 0;
					int total = elements.size();
					for (int j = i + 1; j < total; j++) {
						if (isEmptyParagraph2(elements.get(j))) {
							emptyCount++;
							continue;
						}
						break;
					}
					int rowsToDelete = emptyCount - empty;
					if (rowsToDelete > 0) {
						for (int j = 0; j < rowsToDelete; j++) {
							// Always index i+1, because each removal shifts the next empty
							// paragraph into that slot.
							XdmElement cachedParagraph = elements.get(i + 1);
							if (cachedParagraph.getParent() == null) {
								continue;
							}
							cachedParagraph.getParent()
									.removeChild(cachedParagraph);
							elements.remove(i + 1);
						}

					}
				}
			}

			// trim empty row(s) before table.
			empty = Int32
					.parse(mapItem
							.getKeyCode(KeyActionType.EmptyParagraphBeforeTable),
							-1);
			if (empty != -1) {
				List<IWordControl> ccs = wordDocument2.getContentControlsFromName(mapItem
						.getName());
				for (IWordControl cc : ccs) {
					WdParagraph p = getParagraphOf(cc.getDom());
					int i = elements.indexOf(p);
					if (i == -1) {
						continue;
					}
					int emptyCount = 0;
					for (int j = i - 1; j > -1; j--) {
						if (isEmptyParagraph2(elements.get(j))) {
							emptyCount++;
							continue;
						}
						break;
					}

					int rowsToDelete = emptyCount - empty;
					if (rowsToDelete > 0) {
						for (int j = 0; j < rowsToDelete; j++) {
							XdmElement cachedParagraph = elements.get(i - 1);
							if (cachedParagraph.getParent() == null) {
								continue;
							}
							cachedParagraph.getParent()
									.removeChild(cachedParagraph);
							elements.remove(i - 1);
							// Removing at i-1 shifts the control's paragraph one place left, so i
							// follows it.
							i--;
						}
					}
				}
			}

		}
	}

}
