/*
 * Merges several Word report packages that share a company code and report end date into one
 * output file: it copies the first report to the target path and rebuilds that copy's body from
 * all the reports. There are two ways in. mergeReports appends each later report's trimmed body
 * after the first report's content. mergeReports4 walks a selected outline tree and copies each
 * node's elements from its own source document in outline order. Both paths work through instance
 * fields (the open merged document, its body and trailing sectPr, the header/footer reference
 * lists and the de-duplication sets), and they clear these before use. Alongside the body they
 * merge mappings, bindings, template contexts, custom sections, styles and list numbering, then
 * unify header/footer references, clear content-control ids and save; progress and errors go to
 * the public message field, which each step overwrites.
 */
package org.dalvibex.word.merge;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.Pair;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.OpenXmlPictureBuilder;
import org.dalvibex.word.report.TableHelper;
import org.dalvibex.word.tagging.BindingDocument;
import org.dalvibex.word.tagging.DocumentEndNode;
import org.dalvibex.word.tagging.DocumentStartNode;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.SectionNode;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdNum;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtOptions;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 合并子报告
 *
 */
public class ReportMergeProcessor {

	private static final Logger logger = LoggerFactory.getLogger(ReportMergeProcessor.class);
	private Map<String, String> unitScale = new HashMap<String, String>();
	private final String startNodeText = new DocumentStartNode().getText();
	private final String endNodeText = new DocumentEndNode().getText();
	private List<String> texts = new ArrayList<String>();
	/**
	 * Element path from the document root to w:body, passed to XdmHelper.Element to find the body
	 * of both the merged document and each source document.
	 */
	private static String[] documentBodyPath = { "document", "body" };
	private StringBuilder textBuffer = new StringBuilder();

	/**
	 * Fills unitScale with the multiplier of each money unit label as a decimal string; for
	 * example 千元 maps to "1000", so an amount in that unit times 1000 gives the plain 元 amount.
	 */
	public ReportMergeProcessor() {
		unitScale.put("元", "1");
		unitScale.put("千元", "1000");
		unitScale.put("万元", "10000");
		unitScale.put("百万元", "1000000");
		unitScale.put("亿元", "100000000");
		
	}

	/**
	 * Set by checkReportsConsistent to the first report in the list, which is also the report
	 * copied to the target file. appendElement skips run-style processing and binding checks for
	 * it, and normalizeListNumbering compares paragraphs' childReport() against it.
	 */
	private ChildReport firstReport;
	/**
	 * Stored by mergeWithSetting; after all content is appended, its isRemoveTableCellStyle flag
	 * decides whether table cell styles are stripped from the merged document.
	 */
	private MergeSetting setting;

	/**
	 * 合并报告文件
	 * 
	 * @return
	 */
	public boolean mergeReports(MergeSetting set) {
		// Runs the consistency check, then the whole-file merge. Any exception becomes an info
		// message plus a false result, so callers learn of failure only through the boolean and
		// the message field.
		try {
			if (!checkReportsConsistent(set.getTemplateDocxs()))
				return false;

			return mergeReportFiles(set.getTemplateDocxs(), set.getMergedFile());
		} catch (Exception ex) {
			setInfoMessage("合并时发生异常：" + ex.getMessage());
			logger.error(ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Outline-driven variant: the same consistency check, then mergeWithSetting, which copies
	 * content node by node from the selected outline instead of appending whole bodies.
	 */
	public boolean mergeReports4(MergeSetting set) {
		try {
			if (!checkReportsConsistent(set.getTemplateDocxs()))
				return false;

			return mergeWithSetting(set);
		} catch (Exception ex) {
			setInfoMessage("合并时发生异常：" + ex.getMessage());
			logger.error(ex.getMessage());
			return false;
		}
	}

	/**
	 * 检查报告的一致性
	 * 
	 * @param list
	 * @return
	 */
	private boolean checkReportsConsistent(List<ChildReport> list) {
		// A null or empty list fails without a message. firstReport is set here, before any
		// comparison, so both merge paths depend on this check having run first.
		if (list == null || list.size() == 0)
			return false;

		firstReport = list.get(0);

		// Each later report is compared only with the first one; StringUtils.equals treats two
		// null codes or dates as equal. The first mismatch sets an Error message naming that
		// report and stops the check.
		for (int i = 1; i < list.size(); i++) {
			ChildReport otherReport = list.get(i);
			// 同一套报告
			if (!StringUtils.equals(firstReport.getCompanyCode(), otherReport.getCompanyCode())
					|| !StringUtils.equals(firstReport.getReportEndDate(), otherReport.getReportEndDate())) {
				StringBuilder msg = new StringBuilder();
				msg.append("合并报告异常终止：报告：").append(otherReport.getReportTitle()).append("的公司代码：")
						.append(otherReport.getCompanyCode()).append("或截止时间：").append(otherReport.getReportEndDate())
						.append("与第一份报告不同，无法合并。");
				setMessage(msg.toString(), MsgLevel.Error);
				return false;
			}
		}
		return true;
	}

	/**
	 * Section nodes always count as included, even when marked missing; any other node counts
	 * unless isMissing() is true; null never counts.
	 */
	private boolean isNodeIncluded(OutlineNode treeNode) {
		if (treeNode == null)
			return false;

		if (treeNode instanceof SectionNode) {
			return true;
		} else {
			if (treeNode.isMissing())
				return false;

		}
		return true;

	}

	/**
	 * Returns false without a message when the setting, its logging box, the target name, the
	 * outline tree or the template list is missing. Fewer than two templates also returns false,
	 * but with an info message.
	 */
	private boolean mergeWithSetting(MergeSetting _setting) throws IOException, CompilationException, EvaluationException, DataModelException {
		this.setting = _setting;
		boolean isSuccess = false;
		if (_setting == null || _setting.getLoggingBox() == null)
			return isSuccess;
		if (StringUtils.isEmpty(_setting.getMergedFile()))
			return isSuccess;
		if (_setting.getOutlineTree() == null || _setting.getTemplateDocxs() == null)
			return isSuccess;

		List<ChildReport> list = _setting.getTemplateDocxs();
		String fileName = _setting.getMergedFile();

		if (list.size() == 0) {
			setInfoMessage("没有需要合并的模板文件");
			return false;
		}
		if (list.size() == 1) {
			setInfoMessage("只有一个模板文件，不要合并！");
			return false;
		}

		// 移去旧的报告
		File target = new File(fileName);
		// An existing target is first renamed with a suffix built from the current time in the
		// pattern yyyy-MM-dd-HHmmss. The first template is then copied over the target path, so
		// the styles, numbering and package parts of the merged file all start from the first
		// report.
		if (target.exists()) {
			String backupFile = fileName + "_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd-HHmmss");
			FileUtils.moveFile(target, new File(backupFile));
			setInfoMessage("合并后模板文件已存在，源文件备份为：" + backupFile);
		}

		// 复制主报告到合并报告，后续以合并报告为基准进行合并
		FileUtils.copyFile(new File(list.get(0).getFullName()), target);
		setInfoMessage("正在生成合并文件：" + fileName);

		// 创建主文档，作为合并基准
		mergedDocument = new WordDocument();
		try {
			// Styles and numbering parts are flagged modified so that saving writes back the style
			// and numbering definitions merged in later. With control logging on, the document
			// records each content control added to it, and appendElement reads and clears that
			// list after every append.
			mergedDocument.open(fileName, WdOpenOption.All);
			mergedDocument.getStylesDocument().setModified(true);
			if (mergedDocument.getNumberingDoc() != null)
				mergedDocument.getNumberingDoc().setModified(true);
			mergedDocument.setLoggingNewControl(true);
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			return false;
		}
		// 插入报告
		bodyElement = XdmHelper.Element(mergedDocument, documentBodyPath);
		// The body-level sectPr is captured before the body is emptied so it can be put back as
		// the last body child once all content has been appended.
		sectionProperties = XdmHelper.element(bodyElement, "sectPr");

		if (bodyElement == null) {
			logger.error("_MergeReports _targetDocument's body is null");
			return false;
		}

		// The body is emptied; everything in it is rebuilt from the outline nodes below.
		bodyElement.removeAll();

		Map<ChildReport, WordDocument> reportDocuments = _setting.getReportDocuments();
		List<ChildReport> documents = new ArrayList<ChildReport>();

		// 已经有，不需要打开
		ChildReport currReport = new ChildReport();
		// A ChildReport wrapping the merged document is registered in reportDocuments for the
		// length of the merge and removed again after saving. The `documents` list tracks reports
		// whose images, links, styles and contexts are already in the merged package; the first
		// template is listed up front because its parts came with the file copy.
		currReport.setThisDocument(mergedDocument);
		currReport.updateReportByTemplate(mergedDocument.getTemplate());
		reportDocuments.put(currReport, mergedDocument);
		documents.add(currReport);
		// 无需打开
		documents.add(list.get(0));

		firstTemplate = list.get(0);
		mergedReport = currReport;

		// 新增元素去重
		processedElements.clear();
		// The de-duplication sets and header/footer lists are cleared so that a reused instance
		// does not carry state from an earlier merge.
		processedSectionIds.clear();
		numberedParagraphs.clear();
		headerRefs.clear();
		footerRefs.clear();
		// 合并
		List<OutlineNode> outlines = _setting.getOutlineTree().getOutlineList();
		OpenXmlPictureBuilder pb = new OpenXmlPictureBuilder();
		
		// Nodes are processed in outline order, and each copied element is appended to the end of
		// the body, so the outline order becomes the document order. A node is skipped when
		// excluded by isNodeIncluded or unchecked.
		for (int i = 0; i < outlines.size(); i++) {
			OutlineNode currNode = outlines.get(i);
			String text = currNode.getPureText();
			if(text.contains("控股股东、实际控制人情况")){
				int marker=2;
			}
			if (!isNodeIncluded(currNode))
				continue;
			if (!currNode.getChecked()) {
				logger.error("结果Tree unchecked!" + currNode.toString());
				continue;
			}
			// A node's tag, when present, pairs its source report with the source element. A
			// report absent from reportDocuments aborts the whole merge with an Error message.
			Pair<ChildReport, XdmElement> reportInfo = (Pair<ChildReport, XdmElement>) currNode.getTag();
			if (reportInfo != null) {
				ChildReport sourceChildReport = (ChildReport) reportInfo.getKey();
				if (!reportDocuments.containsKey(sourceChildReport)) {
					StringBuilder msg = new StringBuilder();
					msg.append("发现未知的报告：").append(sourceChildReport.getFullName());
					setMessage(msg.toString(), MsgLevel.Error);
					return false;
				}
				WordDocument sourceWordDocument = reportDocuments.get(sourceChildReport);
				// 首次出现的报告，合并其图片、链接、表格样式与样式定义
				if (!documents.contains(reportInfo.getKey())) {
					// Done once per source report, the first time one of its nodes is met: images,
					// links, table styles and style definitions are merged, with any failure only
					// logged, and then the template contexts; afterwards the report is added to
					// `documents`.
					try {
						pb.AddNewImage(mergedDocument, sourceWordDocument);
						pb.AddNewLink(mergedDocument, sourceWordDocument);
						pb.AddNewTableStyle(mergedDocument, sourceWordDocument);
						sourceChildReport.getStyles().mergeStyleTo(mergedDocument);
					} catch (Exception e) {
						logger.error(e.getMessage());							
					}

					// 合并模板上下文信息
					mergeTemplateContexts(sourceWordDocument);
					documents.add((ChildReport) reportInfo.getKey());
				}

				// Only three node kinds copy content in this loop. A start node copies the source
				// content before the first outline element, an end node copies what follows the
				// last, and a section node merges its mappings once per paragraph id before its
				// elements are copied like a plain node.
				if (currNode instanceof DocumentStartNode) {
					MergeStartNode(setting, reportInfo, sourceWordDocument);
				} else if (currNode instanceof DocumentEndNode) {
					MergeEndNode(setting, reportInfo);
				} else if (currNode instanceof SectionNode) {
					SectionNode sectionNode = (SectionNode) currNode;
					if (sectionNode != null) {
						// A section paragraph id already seen is skipped entirely, so the same
						// section is not copied or re-mapped twice; the id stays recorded for the
						// checks in MergeSimpleNode.
						if (processedSectionIds.contains(sectionNode.getParagraphId())) {
							logger.warn("重复的Section：" + sectionNode.getTitle() + "-" + sectionNode.getParagraphId());
							continue;
						}
						processedSectionIds.add(sectionNode.getParagraphId());
						List<SectionNode> list1 = new ArrayList<SectionNode>();
						list1.add(sectionNode);
						mergeSectionMappings(sourceChildReport, sourceWordDocument, list1);
					}	
					MergeSimpleNode(setting, reportInfo, sourceWordDocument.getMapping());
					
				}

			} 
			else
			{
				// 标签为空且不在区域内时记录错误
				if(!(currNode.isInSection())){
					// Untagged nodes are logged only when they sit outside a section.
					logger.error("currNode tag is null : " + currNode.getText());
			  }
			}
		}
		// Numbering is normalized once all numbered paragraphs have been collected.
		// cleanElementTree must run before fixHeaderFooterRefs because it fills headerRefs and
		// footerRefs.
		mergeNumbering(reportDocuments);
		Map<String, Boolean> hfRels = collectHeaderFooterRelations(mergedDocument.getDocumentPart());

		// 清理元素树，收集页眉页脚引用
		if (mergedDocument != null && mergedDocument.getDocumentElement() != null) {
			try {
				this.cleanElementTree((XdmElement) mergedDocument.getDocumentElement());
			} catch (DataModelException e1) {
				e1.printStackTrace();
			}
		}
		fixHeaderFooterRefs(hfRels);
		// 删除id值
		List<XdmElement> cls = XdmHelper.descendants(mergedDocument, WordDocument.sdt);
		for (XdmElement el : cls) {
			WdContentControl cc = (WdContentControl) el;
			if (cc != null) {
				cc.setId(null);
			}
		}
		if (this.setting.isRemoveTableCellStyle()) {
			TableHelper.removeTableCellStyle(mergedDocument);
		}
		// Removing and re-appending moves the original sectPr after all appended content, so it
		// ends up as the last child of the body.
		if (sectionProperties != null) {
			bodyElement.removeChild(sectionProperties);
			bodyElement.appendChild(sectionProperties);
		}
		alignOutlineTarget(this.mergedDocument);
		
		// The document is closed and the temporary wrapper is removed from reportDocuments whether
		// or not saving succeeded; only then is a failure reported.
		boolean saved = true;
		try {
			mergedDocument.savePackage(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		mergedDocument.close();
		mergedDocument = null;
		reportDocuments.remove(currReport);
		if (!saved) {
			setMessage("保存合并文件失败：" + fileName, MsgLevel.Error);
			return false;
		}

		setInfoMessage("全部合并完成！");

		return true;
	}

	/**
	 * After reprocessing, top-level mapping children whose content control no longer exists are
	 * moved to sit right after the nearest earlier name in getNormalMappingOrders that has both a
	 * mapping and a control. For example, with orders [A, B, C], C missing and B present, C is
	 * placed directly after B. Children with a primary section are left where they are, and a
	 * child with no such predecessor goes back to its old index.
	 */
	private void alignOutlineTarget(WordDocument document) {
		// 刷新目标文档的outline
		try {
			document.reprocess();
			DocumentMapping parent  = document.getMapping();
			List<String> nos = parent.getNormalMappingOrders();
			if (nos == null || nos.size() == 0)
				return;
			List<IMapInfo> children = parent.getChildren();
			// The loop walks a copy from last to first because entries of `children` are removed
			// and reinserted inside it.
			List<IMapInfo> tempList = new ArrayList<IMapInfo>(children);
			for (int i = tempList.size() - 1; i > -1; i--) {
				IMapInfo mapSection = tempList.get(i);
				document.getContentControlFromName(mapSection.getName());
				if (document.existsControl(mapSection.getName()) == false) {
					MapSection section = (MapSection) mapSection;
					if (section != null && StringUtils.isEmpty(section.getPrimarySection()) == false) {
						//自动继承主项的不用处理
						continue;
					}
					int index = nos.indexOf(mapSection.getName());
					if (index != -1) {
						int childrenIndex = children.indexOf(mapSection);
						children.remove(mapSection);
						boolean foundParent = false;
						for (int j = index - 1; j > -1; j--) {
							String subVal = nos.get(j);
							IMapInfo mi = parent.tryGetMapping(subVal);
							if (mi != null && document.existsControl(subVal)) {
								int index2 = children.indexOf(mi);
								if (index2 != -1) {
									children.add(index2 + 1, mapSection);
									foundParent = true;
									break;
								}
							}
						}
						if (foundParent == false) {
							//找不到合适的父节点，放回原来的位置
							if (childrenIndex != -1) {
								children.add(childrenIndex, mapSection);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			logger.error("SortMapping", e);
		}
		
	}

	/**
	 * Steps forward (sibling true) or backward from index i, skipping excluded nodes, and returns
	 * the first resolved element. An included node that resolves to null does not end the walk;
	 * the next index is tried. Going past the end returns null.
	 */
	private XdmElement findAdjacentElement(int i, List<OutlineNode> list, boolean sibling) {
		XdmElement xdmElement = null;
		int index = i;
		while (true) {
			if (xdmElement == null) {
				if (sibling) {
					index++;
				} else {
					index--;
				}
				if (index >= list.size()) {
					return null;
				}
				OutlineNode tn = list.get(index);
				if (isNodeIncluded(tn)) {
					xdmElement = resolveElement(tn);
				} else {
					continue;
				}
			} else {
				return xdmElement;
			}
		}
	}

	/**
	 * 合并开始标识
	 * 
	 * @param _setting
	 * @param reportInfo
	 */
	private void MergeStartNode(MergeSetting _setting, Pair<ChildReport, XdmElement> reportInfo,
			WordDocument sourceWordDocument) {
		// Copies the source content that comes before the report's first outline element. The
		// report's node list begins with its DocumentStartNode. When the next node is not the end
		// node, the content is the run of previous siblings of the first resolved element,
		// stopping at a sectPr or at the start of the body.
		List<OutlineNode> nodes = _setting.getReportNodes().get(reportInfo.getKey());
		DocumentStartNode startNode = (DocumentStartNode) nodes.get(0);
		if (startNode == null)
			return;
		XdmElement currentElement = null;
		boolean hasNext = true;
		
		
		// 向下查找
		if (startNode != null && nodes.size() > 0) {
			// 可能没有区域的末标识
			OutlineNode nextNode = nodes.get(1);
			// A next node that is the end node means the report has no outline content in between,
			// so the whole source body is copied instead (hasNext false).
			if ((nextNode instanceof DocumentEndNode) == false) {
				// 找一下后续的对应节点(Section/Missing/End)
				currentElement = findAdjacentElement(0, nodes, true);

				if (currentElement != null) {
					// 从开始向上遍历所有同辈节点
					XdmElement siblingElement = previousElementSibling(currentElement);
					// Siblings are gathered backwards and then appended in reverse to restore
					// document order; for a body [p1, p2, p3, X] the list is [p3, p2, p1] and the
					// append order is p1, p2, p3.
					List<XdmElement> tempList = new ArrayList<XdmElement>();
					while (siblingElement != null) {
						if ("sectPr".equals(siblingElement.getLocalName()))
							break;
						tempList.add(siblingElement);
						siblingElement = previousElementSibling(siblingElement);
					}
					// 倒序添加，保持顺序
					for (int i = tempList.size() - 1; i >= 0; i--) {
						try {
							XdmElement el = tempList.get(i);
							// Each element is imported into the merged document before appending
							// because it still belongs to the source document.
							el = (XdmElement) bodyElement.getOwnerDocument().importNode(el, true);
							appendElement((ChildReport) reportInfo.getKey(), el);
						} catch (DataModelException e) {
							e.printStackTrace();
						}
					}
				} else {
					 logger.error("MergeStartNode没有对应的下一级节点");
					 return;
				}
			} else {
				hasNext = false;
			}

		} else {
			hasNext = false;
		}
		if (hasNext == false) {
			// The whole-body copy ends at the first body-level sectPr, leaving out the source's
			// own section properties.
			XdmElement[] eles = XdmHelper.Element(sourceWordDocument, documentBodyPath).elements();
			for (XdmElement el : eles) {
				if ("sectPr".equals(el.getLocalName()))
					break;
				try {
					el = (XdmElement) bodyElement.getOwnerDocument().importNode(el, true);
					appendElement((ChildReport) reportInfo.getKey(), el);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the node just before element as an XdmElement, or null when element is null or is
	 * its parent's first child.
	 */
	private XdmElement previousElementSibling(XdmElement element) {
		if (element == null)
			return null;
		XdmNode previousSibling = element.getPreviousSibling();
		while (previousSibling != null) {
			XdmElement xdmElement = (XdmElement) previousSibling;
			if (xdmElement != null)
				return xdmElement;
			previousSibling = previousSibling.getPreviousSibling();
		}
		return null;
	}

	/**
	 * Appends one imported element to the merged body and updates the shared merge state around
	 * it. Any exception is only logged, so an element may be in the body even if a later step
	 * failed.
	 */
	private void appendElement(ChildReport report, XdmElement el) {
		try {
			WordDocument currReport = report.getThisDocument();
			WdStyle spStyle = currReport.getStylesDocument().getNormalParagraphStyle();
			// The element itself is included when it is a paragraph, because descendants() returns
			// only the paragraphs below it.
			List<XdmElement> ps = XdmHelper.descendants(el, WordDocument.p);
			if ("p".equals(el.getLocalName())) {
				ps.add(el);
			}
			// 为缺少pStyle的pPr补上默认段落样式
			for (XdmElement xdmElement : ps) {
				// Only existing pPr elements get the source document's normal paragraph style;
				// paragraphs without pPr are left untouched. This keeps unstyled source paragraphs
				// on the source default instead of the merged document's default.
				XdmElement pPr = XdmHelper.element(xdmElement, WordDocument.pPr, null);
				if (pPr != null) {
					XdmElement pS = XdmHelper.element(pPr, "pStyle");
					if (pS == null && spStyle != null) {
						pS = pPr.getOwnerDocument().createElement(pPr.getPrefix(), "pStyle",
								pPr.getNamespaceURI());
						pPr.appendChild(pS);
						pS.setAttribute(WordDocument.val, spStyle.getStyleId());

					}
				}
			}
			bodyElement.appendChild(el);
			// Run styles are processed only for reports other than the first, whose styles are
			// already those of the merged document.
			if(firstReport !=report )
			report.getStyles().processRunStyle(el);
			// Controls logged by the merged document during this append are checked against the
			// source report's binding data, then the log is cleared so each control is checked
			// once.
			if (report != this.firstReport && this.mergedDocument.isLoggingNewControl()
					&& this.mergedDocument.getNewControls().size() > 0) {
				this.checkBindingConflicts(report, report.getThisDocument(), this.mergedDocument.getNewControls());
				this.mergedDocument.getNewControls().clear();
			}

			// 收集带编号的段落
			collectNumberedParagraphs(el, report, this.mergedReport);
		} catch (Exception e) {
			logger.error(e.getMessage());
			return;
		}

	}

	/**
	 * 合并末标识
	 * 
	 * @param reportInfo
	 */
	private void MergeEndNode(MergeSetting _setting, Pair<ChildReport, XdmElement> reportInfo) {
		// Finds the last DocumentEndNode of the report, then walks backwards to the nearest
		// included node. Reaching a start node or a section node first means there is no trailing
		// content to copy. For nodes [Start, A, B(missing), End], B is excluded, A is chosen, and
		// everything after A's element is copied.
		List<OutlineNode> list = _setting.getReportNodes().get(reportInfo.getKey());
		DocumentEndNode endNode = null;
		int endNodeIndex = 0;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) instanceof DocumentEndNode) {
				endNodeIndex = i;
				endNode = (DocumentEndNode) list.get(i);
				break;
			}
		}
		if (endNode == null)
			return;

		OutlineNode preNode = null;
		while (endNodeIndex > 0) {
			endNodeIndex--;
			preNode = list.get(endNodeIndex);
			if (preNode instanceof DocumentStartNode || preNode instanceof SectionNode) {
				return;
			}
			if (isNodeIncluded(preNode))
				break;
		}
		if (preNode == null) {
			return;
		}
		XdmElement endElement = null;
		endElement = resolveElement(preNode);

		if (endElement == null) {
			logger.error("MergeEndNode没有对应的上一级节点");
			return;
		}

		// The walk follows the source document's siblings and imports each one; it stops at the
		// body-level sectPr.
		XdmElement nextSibling = (XdmElement) endElement.getNextSibling();
		// 向后找到sectPr为止
		while (nextSibling != null) {
			if ("sectPr".equals(nextSibling.getLocalName()))
				break;
			try {
				XdmElement el = (XdmElement) bodyElement.getOwnerDocument().importNode(nextSibling, true);
				appendElement((ChildReport) reportInfo.getKey(), el);
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			nextSibling = (XdmElement) nextSibling.getNextSibling();
		}
	}

	/**
	 * 合并普通的节点
	 * 
	 * @param _setting
	 * @param reportInfo
	 * @param mapping
	 * @throws EvaluationException
	 * @throws CompilationException
	 * @throws DataModelException
	 */
	private void MergeSimpleNode(MergeSetting _setting, Pair<ChildReport, XdmElement> reportInfo,
			DocumentMapping mapping) throws CompilationException, EvaluationException, DataModelException {
		// A paragraph inside a body-level content control whose tag is mapped is handled in one of
		// two ways. A section mapping adds nothing here, since the section is copied through its
		// own node. An item mapping copies the whole content control instead of the paragraph
		// alone.
		XdmElement el = (XdmElement) reportInfo.getValue();
		if (el == null) {
			return;
		}
		
		boolean checkRefSec = false;
		if (WordDocument.p.equals(el.getNodeName())) {
			WdContentControl cc = this.findBodyContentControl(el);
			if (cc != null) {
				IMapInfo mi = mapping.tryGetMapping(cc.getTag());
				if (mi != null) {
					if (mi instanceof MapSection) {
						//对应区域，不插入主内容
						checkRefSec = true;
						
					}
					else
					{
						el = cc;
					}
				}
			}
		}
		if(checkRefSec)
			return ;

		// The tagged element is copied first; then mappings for the controls it contains are moved
		// from the source report.
		XdmElement imported = (XdmElement) bodyElement.getOwnerDocument().importNode(el, true);
		appendElement((ChildReport) reportInfo.getKey(), imported);
		mergeElementMappings((ChildReport) reportInfo.getKey(), ((ChildReport) reportInfo.getKey()).getThisDocument(), el);

		MapSection nextMapping = null;
		boolean needUnloadSec = false;
		// Looks at the source element right after the tagged one. If that is a mapped section
		// selected in the report's outline, the method stops here and the section copies itself.
		// The exception is a repeatable section whose tag equals the tagged element's own tag
		// (needUnloadSec), whose content is copied here.
		WdContentControl nextCc = el.getNextSibling() instanceof WdContentControl ? (WdContentControl) el.getNextSibling() : null;
		//简单的对比，p与tag对比
		if (nextCc != null) {
			String secTag = nextCc.getTag();
			String elTag = XdmHelper.GetContentControlTag(el);
			IMapInfo mi = mapping.tryGetMapping(secTag);
			if (mi != null && (mi instanceof MapSection)) {
				nextMapping = (MapSection) mi;
				if (nextMapping != null) {
					needUnloadSec = nextMapping != null && nextMapping.isRepeatable() && elTag != null && elTag.equals(secTag);
				}	
				// 后续区域已在大纲中选择，由区域自身合并
				if (reportInfo.getKey().getOutline().containsOutline(secTag) && needUnloadSec==false) {
					return;
				}
			}
		}
		
		// Finds this node in the report's node list by element identity, then copies the source
		// elements lying between the tagged element and the next included node's element, stopping
		// early at sectPr.
		List<OutlineNode> nodes = _setting.getReportNodes().get(reportInfo.getKey());
		nodeLoop: for (int i = 0; i < nodes.size(); i++) {
			OutlineNode currNode = nodes.get(i);
			XdmElement tagElement = getNodeElement(currNode);
			if (((XdmElement) reportInfo.getValue()).equals(tagElement)) {
				int nextIndex = i + 1;
				if (nextIndex >= nodes.size()) {
					logger.error("MergeSimpleNode nextNode:" + el.toString() + " is null. ");
					continue;
				}
				OutlineNode nextNode = nodes.get(nextIndex);
				
				if (nextNode instanceof DocumentEndNode) {
					return;
				}
				do {
					if (isNodeIncluded(nextNode)) {
						XdmElement nextElement = resolveElement(nextNode);

						// When the next included node resolves to the same element, several
						// outline nodes live in one element. Copying then runs up to the first
						// later node with a different element, and processedElements stops
						// elements from being copied again when another node of the same element
						// is visited.
						if (((XdmElement) reportInfo.getValue()).equals(nextElement)) {
							//和主的一致（同一元素），合并到下一个不同元素之前
							XdmElement endElement = null;
							for (int innerIndex = nextIndex + 1; innerIndex < nodes.size(); innerIndex++) {
								OutlineNode tempNode = nodes.get(innerIndex);
								XdmElement childElement = resolveElement(tempNode);
								if (childElement != null) {
									if (childElement != tagElement) {
										endElement = childElement;
										break;
									}
								} else {
									if (tempNode instanceof DocumentEndNode) {
										break;
									}
								}
							}
							if (endElement != null) {
								XdmElement next = XdmHelper.nextElement(tagElement);
								while (next != null && !endElement.equals(next) && !"sectPr".equals(next.getLocalName())) {
									// 避免重复添加
									if (processedElements.contains(next) == false) {
										processedElements.add(next);
										XdmElement copy = (XdmElement) bodyElement.getOwnerDocument().importNode(next, true);
										appendElement((ChildReport) reportInfo.getKey(), copy);
										mergeElementMappings((ChildReport) reportInfo.getKey(),
												((ChildReport) reportInfo.getKey()).getThisDocument(), next);
									}
									next = XdmHelper.nextElement(next);
								}
							}
							// Resumes the outer scan at the following node, so another node tagged
							// with the same element gets its own copy pass.
							continue nodeLoop;
						}
						WdContentControl cc = nextElement instanceof WdContentControl ? (WdContentControl) nextElement : null;
						// The next element is a content control for a section already merged, so
						// nothing more is copied. The exception is the repeatable look-ahead
						// section of the same name, which still gets the content before it.
						if (cc != null && processedSectionIds.contains(cc.getTag())
								&& (nextMapping == null || (nextMapping.getName().equals(cc.getTag()) == false || nextMapping.isRepeatable() == false))) {
							// 后续区域已处理过，直接退出
							return;
						}
						// Copies every source element strictly between the tagged element and the
						// next node's element.
						XdmElement next = XdmHelper.nextElement(tagElement);
						while (next != null && !next.equals(nextElement) && !"sectPr".equals(next.getLocalName())) {
							XdmElement copy = (XdmElement) bodyElement.getOwnerDocument().importNode(next, true);
							appendElement((ChildReport) reportInfo.getKey(), copy);
							mergeElementMappings((ChildReport) reportInfo.getKey(),
									((ChildReport) reportInfo.getKey()).getThisDocument(), next);
							next = XdmHelper.nextElement(next);
						}
						continue nodeLoop;
					}
					// An excluded next node is skipped. Reaching the end node or the end of the
					// list finishes without copying anything more.
					nextIndex++;
					if (nextIndex >= nodes.size()) {
						return;
					}
					nextNode = nodes.get(nextIndex);
				} while (!(nextNode instanceof DocumentEndNode));
				return;
			}

		}

	}

	// 缓存处理了的节点，避免重复添加
	private Set<XdmElement> processedElements = new HashSet<XdmElement>();

	/**
	 * Paragraph ids of section nodes already merged. MergeSimpleNode also looks up content-control
	 * tags in this list to spot sections it must not copy again.
	 */
	private List<String> processedSectionIds = new ArrayList<String>();

	/**
	 * Paragraphs with direct numbering appended to the merged body, each linked to its source
	 * report; mergeNumbering reads them after all content is in place.
	 */
	private List<WdParagraph> numberedParagraphs = new ArrayList<>();

	/**
	 * Throws on any null argument; appendElement catches that and logs it. An element that is a
	 * paragraph is checked alone; otherwise every paragraph below it is checked.
	 */
	private void collectNumberedParagraphs(XdmElement el, ChildReport currReport, ChildReport target) throws Exception {
		if (el == null)
			throw new Exception("element is null.");
		if (currReport == null)
			throw new Exception("currReport is null.");
		if (target == null)
			throw new Exception("currReport is null.");

		WordDocument currDocument = currReport.getThisDocument();
		WordDocument targetDocument = target.getThisDocument();
		if (currDocument == null || targetDocument == null)
			throw new Exception("WordDocument is null, currDocument：" + currReport.getFileName());
		List<WdParagraph> list = new ArrayList<WdParagraph>();
		if ((el instanceof WdParagraph)) {
			WdParagraph paragraph = (WdParagraph) el;
			if (this.hasNumbering(paragraph)) {
				paragraph.setReport(currReport);
				list.add(paragraph);
				numberedParagraphs.add(paragraph);
			}
			return;
		}
		List<XdmElement> paragraphs = XdmHelper.descendants(el, WordDocument.p);
		for (XdmElement xdmElement : paragraphs) {
			WdParagraph paragraph = (WdParagraph) xdmElement;
			if (paragraph == null)
				continue;
			if (this.hasNumbering(paragraph) == false)
				continue;
			paragraph.setReport(currReport);

			// 放入后续合并
			list.add(paragraph);
			numberedParagraphs.add(paragraph);
		}

	}

	/**
	 * Only numbering set directly under pPr/numPr counts; numbering that comes through a paragraph
	 * style is not detected.
	 */
	private boolean hasNumbering(WdParagraph paragraph) {
		if (paragraph == null)
			return false;
		XdmElement prEl = XdmHelper.Element(paragraph, new String[] { "pPr", "numPr" });
		if (prEl != null) {
			return true;
		}
		return false;
	}

	/**
	 * For a section node the result is the ancestor directly under body. For other nodes it is the
	 * body-level content control around the element, or the element itself when there is none.
	 * Without a body ancestor, the topmost element reached is returned.
	 */
	private XdmElement resolveElement(OutlineNode node) {
		XdmElement xe = getNodeElement(node);
		if (xe == null)
			return null;
		else {
			if (node instanceof SectionNode) {
				// 取body下的直接子元素
				XdmElement current = xe;
				while (current.getParent() != null) {
					XdmElement parent = current.getParent();
					if (parent == null || "body".equals(parent.getLocalName()))
						break;
					current = parent;
				}
				return current;
			} else {
				XdmElement cc = findBodyContentControl(xe);
				if (cc != null)
					return cc;
				else
					return xe;
			}
		}

	}

	/**
	 * Starts at xe itself and climbs until it reaches a content control whose parent is body. For
	 * body/sdt/sdtContent/p, passing the p returns the outer sdt. Nested controls deeper in the
	 * tree are passed over.
	 */
	private WdContentControl findBodyContentControl(XdmElement xe) {
		XdmElement tempNode = xe;
		while (tempNode != null && tempNode.getNodeType() != XdmNodeType.Document) {
			if ("sdt".equals(tempNode.getLocalName())) {
				XdmElement parent = tempNode.getParent();
				if (parent != null && "body".equals(parent.getLocalName())) {
					return (WdContentControl) tempNode;
				}
			}
			tempNode = tempNode.getParent();
		}

		return null;
	}

	/**
	 * A node's tag holds either the element directly or a Pair whose value is the element; any
	 * other tag yields null.
	 */
	private XdmElement getNodeElement(OutlineNode node) {
		if (node == null)
		{
			return null;
		}
		XdmElement xe = null;
		if(node.getTag() instanceof XdmElement){
			xe = (XdmElement) node.getTag();
		} else if (node.getTag() instanceof Pair){
			xe = (XdmElement) ((Pair<ChildReport, XdmElement>) node.getTag()).getValue();
		}
		return xe;
	}

	/**
	 * 合并报告文件
	 * 
	 * @return
	 */
	private boolean mergeReportFiles(List<ChildReport> list, String fileName)
			throws IOException, ValidateException, CompilationException, EvaluationException, DataModelException,
			URISyntaxException {
		// The whole-file path works in this order: back up any existing target, copy the first
		// report to it, open it, and trim it to its checked outline. Each later report's body is
		// then appended in list order, and references, ids and the sectPr position are fixed
		// before saving.
		if (list.size() == 0) {
			setMessage("没有需要合并的模板文件", MsgLevel.Error);
			return false;
		}
		if (list.size() == 1) {
			setMessage("只有一个模板文件，不要合并！", MsgLevel.Error);
			return false;
		}

		// 移去旧的报告
		File target = new File(fileName);
		if (target.exists()) {
			String backupFile = fileName + "_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd-HHmmss");
			FileUtils.moveFile(target, new File(backupFile));
			setInfoMessage("合并后模板文件已存在，源文件备份为：" + backupFile);
		}

		// 复制主报告到合并报告，后续以合并报告为基准进行合并
		FileUtils.copyFile(new File(list.get(0).getFullName()), target);
		setInfoMessage("正在生成合并文件：" + fileName);

		// 创建主文档，作为合并基准
		mergedDocument = new WordDocument();
		// Only the header/footer lists are cleared on this path; the outline-path sets are not
		// used here.
		mergedDocument.open(fileName);
		headerRefs.clear();
		footerRefs.clear();
		if (!this.alignOutline(mergedDocument, list.get(0))) // 保持主文件的Outline体系
			return false;

		// 插入报告
		bodyElement = XdmHelper.element(mergedDocument.getDocumentElement(), "body");
		sectionProperties = XdmHelper.element(bodyElement, "sectPr");

		// The first report that fails stops the loop, and nothing is saved, so the target stays a
		// plain copy of the first report.
		for (int i = 1; i < list.size(); i++) {
			ChildReport report = list.get(i);
			if (!mergeChildReport(report)) {
				setMessage("合并报告异常终止：" + report.getReportTitle(), MsgLevel.Error);
				return false;
			}
		}

		Map<String, Boolean> hfRels = collectHeaderFooterRelations(mergedDocument.getDocumentPart());

		// 清理元素树，收集页眉页脚引用
		if (mergedDocument != null && mergedDocument.getDocumentElement() != null) {
			this.cleanElementTree((XdmElement) mergedDocument.getDocumentElement());
		}
		fixHeaderFooterRefs(hfRels);
		// 删除id值
		List<XdmElement> cls = XdmHelper.descendants(mergedDocument, WordDocument.sdt);
		for (XdmElement el : cls) {
			WdContentControl cc = (WdContentControl) el;
			if (cc != null) {
				cc.setId(null);
			}
		}
		// Auto-save before close is switched off once the package has been written.
		mergedDocument.savePackage(fileName);
		mergedDocument.setAutoSaveBeforeClose(false);

		this.setInfoMessage("全部合并完成！");

		return true;
	}

	// 统一页眉页脚引用：选定一个页眉id和一个页脚id，无法选定时删除所有引用
	private void fixHeaderFooterRefs(Map<String, Boolean> hfRels) {
		// The chosen header id is the first reference that resolves to a header relationship,
		// replaced by later ones until the chosen reference has type "default". For references
		// rId1 (first), rId2 (default), rId3 (even), the choice goes rId1, then rId2, and stays
		// rId2.
		String fHid = null;
		boolean sHid = false;
		if (hfRels != null && hfRels.size() != 0) {
			for (XdmElement el : headerRefs) {
				String hid = el.getAttributeValue("id",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (StringUtils.isEmpty(hid)) {
					continue;
				}
				Boolean header = hfRels.get(hid);
				if (header != null && header == true) {
					if (fHid == null) {
						fHid = hid;
						String type = el
								.getAttributeValue("type", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						sHid = "default".equals(type);
					} else {
						if (!sHid) {
							fHid = hid;
							String type = el
									.getAttributeValue("type",
											"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
							sHid = "default".equals(type);
						}
					}
				}
			}
			// The footer id is picked the same way: an id counts only when hfRels maps it to
			// false.
			String fFid = null;
			boolean sFid = false;
			// Footers follow the same replacement rule: only ids that resolve to a footer
			// relationship count.
			for (XdmElement el : footerRefs) {
				String fid = el.getAttributeValue("id",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (StringUtils.isEmpty(fid)) {
					continue;
				}
				Boolean footer = hfRels.get(fid);
				if (footer == null || footer == true) {
					continue;
				}
				if (fFid == null) {
					fFid = fid;
					String type = el
							.getAttributeValue("type", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					sFid = "default".equals(type);
				} else {
					if (!sFid) {
						fFid = fid;
						String type = el
								.getAttributeValue("type",
										"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						sFid = "default".equals(type);
					}
				}
			}

			// Without a usable reference, any header relationship id in the map is taken; HashMap
			// iteration gives no particular order.
			if (fHid == null) {
				for (String id : hfRels.keySet()) {
					if (hfRels.get(id) == true) {
						fHid = id;
						break;
					}
				}
			}
			if (fFid == null) {
				for (String id : hfRels.keySet()) {
					if (hfRels.get(id) == false) {
						fFid = id;
						break;
					}
				}
			}

			// References whose id already resolves to the right kind are kept. Every other
			// reference, whether its id is empty, unknown or of the other kind, is pointed at the
			// chosen id. Both a header id and a footer id are required; otherwise all references
			// are removed.
			if (fHid != null && fFid != null) {
				for (XdmElement el : headerRefs) {
					String hid = el.getAttributeValue("id",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					Boolean header = false;
					if (!StringUtils.isEmpty(hid)) {
						header = hfRels.get(hid);
					}
					if (header != null && header == true) {
						continue;
					}
					el.setAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", fHid);
				}
				for (XdmElement el : footerRefs) {
					String fid = el.getAttributeValue("id",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					Boolean footer = null;
					if (!StringUtils.isEmpty(fid)) {
						footer = hfRels.get(fid);
					}
					if (footer != null && footer == false) {
						continue;
					}

					el.setAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", fFid);
				}
			} else {
				for (XdmElement el : headerRefs) {
					el.getParent().removeChild(el);
				}
				for (XdmElement el : footerRefs) {
					el.getParent().removeChild(el);
				}
			}

		}
		else {
			// With no header or footer relationships at all, every collected reference is removed.
			for (XdmElement el : headerRefs) {
				el.getParent().removeChild(el);
			}
			for (XdmElement el : footerRefs) {
				el.getParent().removeChild(el);
			}
		}
	}

	/**
	 * Filled by cleanElementTree with every w:headerReference and w:footerReference element found
	 * in the merged document.
	 */
	private List<XdmElement> headerRefs = new ArrayList<XdmElement>();
	private List<XdmElement> footerRefs = new ArrayList<XdmElement>();
	/**
	 * The open target package; everything is appended into its body until it is saved.
	 */
	private WordDocument mergedDocument;
	private XdmElement bodyElement;
	private XdmElement sectionProperties;
	private ChildReport firstTemplate;

	/**
	 * Wrapper around mergedDocument, used as the target report when numbered paragraphs are
	 * collected.
	 */
	private ChildReport mergedReport;
	/**
	 * Makes the missing-binding-part message appear at most once per instance; it is never reset.
	 */
	private boolean bindingWarningShown;

	/**
	 * 收集页眉页脚关系
	 * 
	 * @param partBase
	 *            word/document.xml part
	 * @return key: 关系id，value: true 页眉，false 页脚
	 */
	private Map<String, Boolean> collectHeaderFooterRelations(PackagePart partBase) {
		// Header relationship ids map to true and footer ids to false. A format error while
		// reading headers still lets footers be read, and a null part yields an empty map.
		Map<String, Boolean> rels = new HashMap<String, Boolean>();
		if (partBase != null) {
			try {
				for (Object relationship : partBase.getRelationshipsByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/header")) {
					PackageRelationship r = (PackageRelationship) relationship;
					rels.put(r.getId(), true);
				}
			} catch (InvalidFormatException e2) {
				e2.printStackTrace();
			}
			try {
				for (Object relationship : partBase.getRelationshipsByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer")) {
					PackageRelationship r = (PackageRelationship) relationship;
					rels.put(r.getId(), false);
				}
				return rels;
			} catch (InvalidFormatException e1) {
				e1.printStackTrace();
			}
		}
		return rels;
	}

	private void cleanElementTree(XdmElement element) throws DataModelException {
		Node _node = null;
		XdmNode following = null;
		for (XdmNode node = element.firstChild(); node != null; node = following) {
			following = node.nextSibling();
			if (node.isElement()) {
				for (Node nd : node.getAttributes()) {
					XdmNode xdmNode = (XdmNode) nd;
					if ("http://www.gbicc.net".equals(xdmNode.getNamespaceURI())) {
						XdmAttribute el = (XdmAttribute) xdmNode;
						if (el != null) {
							((XdmElement) node).removeAttributeNode(el);
						}
					}
				}
				String localName = node.getLocalName();
				if ("id".equals(localName) && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(node.getNamespaceURI())) {
					element.removeChild(node);
				} else {
					if ("headerReference".equals(localName)
							&& "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
									.equals(node.getNamespaceURI())) {
						headerRefs.add((XdmElement) node);
					} else if ("footerReference".equals(localName)
							&& "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
									.equals(node.getNamespaceURI())) {
						footerRefs.add((XdmElement) node);
					}
					XdmElement child = (XdmElement) node;
					if (child != null) {
						cleanElementTree(child);
					}
				}
			}
		}
	}

	// 按选中的大纲重建主报告的outline信息，并清除范围之外的内容
	private boolean alignOutline(WordDocument mainDoc, ChildReport report) {
		// A checked root means the whole outline was selected and nothing needs trimming.
		OutlineNode rootNode = report.getOutline().getRootNode();
		if (rootNode.getChecked()) // 根节点被选中，已取得全部outline信息
			return true;

		if (mainDoc.getTemplate() == null) {
			setInfoMessage("第一份文档必须为Word报告，含内嵌XBRL信息！");
			return false;
		}

		// The outline is reloaded from the opened copy, and the checked, start and end flags of
		// the stored tree are copied to it by position. Differing node counts mean the two no
		// longer line up, so the merge stops.
		OutlineTree mainTree = report.getOutline();
		OutlineTree mainNewTree = new OutlineTree();
		mainNewTree.setCacheWdParagraph(true);
		mainNewTree.getRootNode().setText("重新生成的Tree，更改WordDocument的段落outline信息");
		mainNewTree.loadOutline(mainDoc);

		// 刷新Outline定义，以新Tree为准
		List<OutlineNode> oldList = mainTree.getOutlineList();
		List<OutlineNode> newList = mainNewTree.getOutlineList();
		if (oldList.size() != newList.size()) {
			setInfoMessage("第一份报告的大纲信息发生变化，合并终止!");
			return false;
		}
		for (int i = 0; i < newList.size(); i++) {
			newList.get(i).setChecked(oldList.get(i).getChecked());
			newList.get(i).setStart(oldList.get(i).isStart());
			newList.get(i).setEnd(oldList.get(i).isEnd());
		}

		trimOutsideSections(mainDoc, newList);
		return true;
	}

	// 移除Outline之外的所有内容
	private void trimOutsideSections(WordDocument mainDoc, List<OutlineNode> nodes) {
		// 前部
		for (int i = 0; i < nodes.size(); i++) {
			// Front trim: the first node flagged as start marks where kept content begins. A start
			// node that is the document start needs no trim, and a missing one is replaced by the
			// next non-missing node. Everything in the body before that node's body-level element
			// is removed.
			OutlineNode node = nodes.get(i);
			if (!node.isStart())
				continue;

			if (node instanceof DocumentStartNode) // 首标识为文档起始标识，不需要删除操作
				break;

			OutlineNode start = node;

			if (start.isMissing()) {
				boolean find = false;
				for (int j = i + 1; j < nodes.size(); j++) {
					OutlineNode temp = nodes.get(j);
					if (temp.isMissing() == false) {
						start = temp;
						find = true;
						break;
					}
				}
				if (find == false)
					break;
			}
			if (start.isMissing() || start.getTag() == null)
				break;

			// 获取标签Tag元素
			Object tag = start.getTag();
			XdmElement startTagElement = (WdParagraph) tag;
			while (startTagElement.getParent().getLocalName() != "body") {
				startTagElement = startTagElement.getParent();
			}
			// 删除开始标签之前的元素
			XdmElement parent = null;
			if (startTagElement.getParent().getLocalName() == "body") {
				parent = startTagElement.getParent();
				List<XdmNode> list = new ArrayList<XdmNode>();
				XdmNode node2 = parent.getFirstChild();
				while (node2 != null && node2 != startTagElement) {
					list.add(node2);
					node2 = node2.getNextSibling();
				}
				for (XdmNode node3 : list)
					parent.removeChild(node3);

			} else
				// body missing
				parent = null;

			if (parent == null) {
				setInfoMessage("报告合并，清除开始章节前内容失败!");
			}
			break;
		}

		// 后部
		for (int i = 0; i < nodes.size(); i++) {
			// Back trim: for the first node flagged as end, a checked node keeps its whole
			// subtree, so the boundary is the next node at the same or a higher outline level. For
			// levels [2(end), 3, 3, 2] the boundary is the last node, so both level-3 children are
			// kept. An unchecked end node is itself the boundary.
			OutlineNode node = nodes.get(i);
			if (!node.isEnd())
				continue;

			if (node instanceof DocumentEndNode) // 末标识为文档结束标识，不需要删除操作
				break;
			OutlineNode end = node;
			OutlineNode nextEndNode = null;
			int tempIndex = i;
			if (end.getChecked()) {
				// 找出下一个级别不低于它的节点作为边界
				for (int j = i + 1; j < nodes.size(); j++) {
					// A lower outline number means a higher heading, so the first node with level
					// <= the end node's level closes its subtree.
					OutlineNode tmpNode = nodes.get(j);
					if (tmpNode.getOutline() <= end.getOutline()) {
						tempIndex = j;
						nextEndNode = tmpNode;
						break;
					}
				}
			} else {
				nextEndNode = end;
			}
			if (nextEndNode == null)
				break;
			if (nextEndNode.isMissing()) {// 如果定位的（边界）节点为Missing
				boolean find = false;
				for (int j = tempIndex + 1; j < nodes.size(); j++) {
					OutlineNode temp = nodes.get(j);
					if (temp.isMissing() == false) {
						nextEndNode = temp;
						find = true;
						break;
					}
				}
				if (find == false)
					break;
			}

			if (nextEndNode.isMissing() || nextEndNode.getTag() == null)
				break;

			// 获取标签Tag元素
			Object tag = nextEndNode.getTag();
			XdmElement endTagElement = (WdParagraph) tag;
			// 获取该元素父元素为body的元素
			while (endTagElement.getParent().getLocalName() != "body") {
				endTagElement = endTagElement.getParent();
			}
			// 删除结束标签及其后的元素（保留body最后一个子节点）
			XdmElement parent = null;
			// The boundary element and every later sibling are removed, except the body's last
			// child, which keeps the section properties.
			if (endTagElement.getParent().getLocalName() == "body") {
				parent = endTagElement.getParent();
				XdmNode endBody = parent.getLastChild();
				List<XdmNode> list = new ArrayList<XdmNode>();
				XdmNode node2 = endTagElement;
				while (node2 != null) {
					if (node2 != endBody)
						list.add(node2);
					node2 = node2.nextSibling();
				}
				for (XdmNode node3 : list)
					parent.removeChild(node3);
			} else
				// body missing
				parent = null;

			if (parent == null) {
				setInfoMessage("报告合并，清除结束章节前内容失败!");
			}
			break;
		}
		
		//同时处理区域，不选中的，不需要打开的清除掉
		Set<String> tags = new HashSet<String>();
		// Mapping cleanup: a section whose control is not rooted in the document is dropped,
		// unless it has a rooted child among its first ten children or its primary section is
		// rooted or has such a child. Dropped names are collected so that duplicates and binding
		// entries can be removed too.
		List<IMapInfo> mis = mainDoc.getMapping().getMapItems();
		for(int i=mis.size()-1;i>-1;i--)
		{
			IMapInfo mii = mis.get(i);
			if (mii != null && mii instanceof MapSection)
			{
				MapSection mapSection = (MapSection)mii;
				if(mapSection!=null)
				{
					//存在根，退出
					WdContentControl cc = (WdContentControl)mainDoc.getContentControlFromName(mapSection.getName());
					// A rooted control is still attached to the document tree, so its section
					// survived the trimming.
					if(cc!=null && cc.isRooted())
						continue;
					else {
						//子部
						boolean hasRootedChild = hasRootedChild(mainDoc,mapSection);
						if(hasRootedChild)
							continue;
						
						//父部
						String priSec = mapSection.getPrimarySection();
						if(!StringUtils.isEmpty(priSec))
						{
							cc = (WdContentControl)mainDoc.getContentControlFromName(priSec);
							MapSection pri = (MapSection)mainDoc.getMapping().getMapping(priSec);
							//存在根，退出
							if(cc!=null && cc.isRooted())
								continue;
							//子部
							hasRootedChild = hasRootedChild(mainDoc,pri);
							if(hasRootedChild)
								continue;
						}
					}
					// The item is removed from the map list and its whole subtree from the mapping
					// cache.
					mainDoc.getMapping().getMapItems().remove(mapSection);
					this.removeMapTree(mapSection, mainDoc.getMapping());
					//记录
					tags.add(mapSection.getName());
				}
			}
		}
		// A second pass removes any remaining items carrying a dropped name, so duplicate entries
		// go as well.
		for(int i=mainDoc.getMapping().getMapItems().size()-1;i>-1;i--)
		{
			IMapInfo mii = mainDoc.getMapping().getMapItems().get(i);
			if (mii != null && mii instanceof MapSection)
			{
				MapSection mapSection = (MapSection)mii;
				if(mapSection!=null && tags.contains(mapSection.getName()))
				{
					mainDoc.getMapping().getMapItems().remove(mapSection);
					this.removeMapTree(mapSection, mainDoc.getMapping());
				}
			}
		}
		//binding中同步刷新
		this.removeBindingSections(tags, mainDoc.getBindingDocument());
	}

	/**
	 * Binding section elements whose tag was dropped are collected first and removed afterwards,
	 * so the list being walked is not changed during the walk.
	 */
	private void removeBindingSections(Set<String> tags, BindingDocument bindDoc) {
		if(bindDoc == null)
			return ;
		List<XdmElement> els = XdmHelper.selectElements(bindDoc.getDocumentElement(), new String[] { "section" });
		List<XdmElement> delList = new ArrayList<XdmElement>();
		for(XdmElement el :els)
		{
			if( tags.contains(el.getAttributeValue("tag")))
				delList.add(el);
		}
		for(XdmElement el:delList)
		{
			el.getParent().removeChild(el);
		}
		
	}

	/**
	 * Removes the cache entries for the item and all its descendants; the item tree itself stays
	 * unchanged.
	 */
	private void removeMapTree(IMapInfo mii, DocumentMapping mapping) {
		if(mii!=null)
		{
			mapping.removeCacheMap(mii.getName());
			if(mii.getChildren()!=null)
			{
				for(IMapInfo iim:mii.getChildren())
				{
					this.removeMapTree(iim,mapping);
				}
			}
		}
		
	}
	
	/**
	 * The inverse of removeMapTree: caches the item and every descendant so lookups by name find
	 * them in the main mapping.
	 */
	private void cacheMapTree(IMapInfo mii, DocumentMapping mapping) {
		if(mii!=null)
		{
			mapping.cacheMap(mii);
			if(mii.getChildren()!=null)
			{
				for(IMapInfo iim:mii.getChildren())
				{
					this.cacheMapTree(iim,mapping);
				}
			}
		}
		
	}


	/**
	 * Only the first ten children are examined, so a section whose only rooted child is the
	 * eleventh counts as having none.
	 */
	private boolean hasRootedChild(WordDocument targetDocument, MapSection mapSection) {
		// 分组下面存在有效的内容控件，就代表该分组存在
		if (mapSection == null)
			return false;
		//简化效率，取最多10个取值！
		for (int i = 0; i < 10; i++) {
			if (i >= mapSection.getChildren().size()) {
				break;
			}
			IMapInfo mapChild = mapSection.getChildren().get(i);
			WdContentControl cc = (WdContentControl) targetDocument.getContentControlFromName(mapChild.getName());
	 		if (cc != null && cc.isRooted()) {
				return true;
			}
		}
		return false;
	}

	// 合并子报告
	private boolean mergeChildReport(ChildReport report) throws ValidateException, IOException, URISyntaxException,
			CompilationException, EvaluationException, DataModelException {
		// Merging one later report runs these steps in order: open it, bring in images and links,
		// reload and flag its outline, trim it when the root is unchecked, check and merge
		// contexts, merge binding data and mappings, and drop its w:id elements. Its body is then
		// appended without its last child.
		String fileName = report.getFullName();
		OpenXmlPictureBuilder pb = new OpenXmlPictureBuilder();

		setInfoMessage("合并Word：" + report.toString() + " ...");

		WordDocument subDoc = new WordDocument();
		subDoc.open(fileName);
		pb.AddNewImage(mergedDocument, subDoc);
		pb.AddNewLink(mergedDocument, subDoc);

		OutlineTree mainTree = report.getOutline();
		OutlineTree mainNewTree = new OutlineTree();
		mainNewTree.setCacheWdParagraph(true);
		mainNewTree.getRootNode().setText("重新生成的Tree，更改WordDocument的段落outline信息");
		mainNewTree.loadOutline(subDoc);
		// 刷新Outline定义，以新Tree为准
		List<OutlineNode> oldList = mainTree.getOutlineList();
		List<OutlineNode> newList = mainNewTree.getOutlineList();
		if (oldList.size() != newList.size()) {
			setInfoMessage("子报告的大纲信息发生变化，合并终止!");
			return false;
		}
		for (int i = 0; i < newList.size(); i++) {
			newList.get(i).setChecked(oldList.get(i).getChecked());
			newList.get(i).setStart(oldList.get(i).isStart());
			newList.get(i).setEnd(oldList.get(i).isEnd());
		}

		// 根节点没有选中的情况下，需要将Outline之外的所有内容移除
		if (!mainTree.getRootNode().getChecked())
			trimOutsideSections(subDoc, newList);

		// 合并上下文
		if (mergeTemplateContexts(subDoc) == false) {
			// A report of another type, company, end date or industry stops the merge.
			return false;
		}

		mergedDocument.getMapping();
		subDoc.getMapping();

		mergeBindingData(subDoc);
		// 增加独立的内容定义
		mergeMapping(report, subDoc);

		XdmElement subDocElement = XdmHelper.element(subDoc.getDocumentElement(), "body");
		// 删除子报告中所有id元素
		for (XdmNode xe : XdmHelper.descendants(subDocElement, WordDocument.id)) {
			// The report's w:id elements are removed before import so none reaches the merged
			// body.
			xe.getParent().removeChild(xe);
		}
		// 获取最后一个元素
		XdmNode lastChild = subDocElement.getLastChild();
		// 除最后一个子元素外全部导入
		for (XdmElement node : subDocElement.elements()) {
			// The last body child, normally the report's own sectPr, is left out so that only the
			// merged document's sectPr remains, and it is moved back to the end.
			if (node != lastChild) {
				try {
					XdmNode node2 = mergedDocument.importNode(node, true);

					bodyElement.appendChild(node2);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
		}
		if (sectionProperties != null) {
			bodyElement.removeChild(sectionProperties);
			bodyElement.appendChild(sectionProperties);
		}
		setInfoMessage("部分完成：" + report.toString());
		return true;
	}

	/**
	 * 合并映射信息
	 * 
	 * @param report
	 * @param subDoc
	 * @throws EvaluationException
	 * @throws CompilationException
	 * @throws DataModelException
	 */
	private void mergeMapping(ChildReport report, WordDocument subDoc)
			throws CompilationException, EvaluationException, DataModelException {
		// Goes through the report's top-level mapping items. When a name already exists in the
		// main mapping, the duplicate is reported and the main entry and its cache are replaced by
		// the report's item. Items known only to the report's cache are appended and cached; any
		// others are appended without caching. Items are moved, not cloned.
		DocumentMapping subParent = subDoc.getMapping();
		
		DocumentMapping mainParent = mergedDocument.getMapping();
		
		if (subParent != null) {
			for (IMapInfo mi : subParent.getMapItems()) {
				IMapInfo mainChild = mainParent.tryGetMapping(mi.getName());
				IMapInfo subChild = subParent.tryGetMapping(mi.getName());
				
				if (mainChild != null) {
					// 以子报告的定义替换主报告中的同名定义
					// 1. 显示结果，告诉用户哪些项是重复的
					this.reportDuplicateItem(report, mainChild, subDoc, mi);
					// The old entry is detached from its own parent, or from the root when it has
					// none, before the replacement is appended at the root.
					this.removeMapTree(mainChild, mainParent);
					(mainChild.getParent() != null ? mainChild.getParent() : mainParent).removeChild(mainChild);
					mainParent.appendChild(mi);
					this.cacheMapTree(mi, mainParent);
					continue;
				}
				if (subChild != null) {
					// 1. 显示结果，告诉用户哪些项是重复的
					this.reportDuplicateItem(report, subChild, subDoc, mi);
					mainParent.appendChild(mi);
					this.cacheMapTree(mi, mainParent);
					continue;
				} else {
					mainParent.appendChild(mi);
				}
			}
		}

	}

	/**
	 * Collects the report's section mappings for the given section nodes. Each is looked up by
	 * paragraph id, or by parent section tag when the id is empty; failing that, the tags of the
	 * content controls directly inside the section element are used. Each collected entry then
	 * replaces any same-name entry in the main mapping.
	 */
	private void mergeSectionMappings(ChildReport report, WordDocument subDoc, List<SectionNode> sections)
			throws CompilationException, EvaluationException, DataModelException {
		DocumentMapping subParent = subDoc.getMapping();

		DocumentMapping mainParent = mergedDocument.getMapping();

		List<IMapInfo> lazyMapChildren = new ArrayList<IMapInfo>();
		for (SectionNode node : sections) {
			String infoName = StringUtils.isEmpty(node.getParagraphId()) ? node.getParentSectionTag()
					: node.getParagraphId();
			if("_SEC_d238647aa13045018964fc93da95284f" ==infoName){
				int marker =2;
			}
			IMapInfo s = subDoc.getMapping().getMapping(infoName);
			if (s != null)
				lazyMapChildren.add(s);
			else {
				XdmElement secEl = node.getOpenXmlElement();
				if (secEl != null) {
					List<XdmElement> els = XdmHelper.GetTypedChildren(secEl, WordDocument.sdt);
					for (XdmElement el : els) {
						WdContentControl cc = (WdContentControl) el;
						String tag = cc.getTag();
						IMapInfo s2 = subDoc.getMapping().getMapping(tag);
						if (s2 != null)
							lazyMapChildren.add(s2);
					}
				}
			}
		}
		// 数量不一致时，按段落Id补充映射
		if (lazyMapChildren.size() != sections.size()) {

			// When fewer mappings were found than sections, top-level items named by a section's
			// paragraph id are added.
			for (IMapInfo mapItem : subDoc.getMapping().getMapItems()) {
				if (lazyMapChildren.contains(mapItem) == false) {
					boolean exists = false;
					for (SectionNode node2 : sections) {
						if (StringUtils.equals(node2.getParagraphId(), mapItem.getName())) {
							exists = true;
							break;
						}
					}
					if (exists) {
						lazyMapChildren.add(mapItem);
					}
				}
			}
		}

		// 合并自定义内容区域
		for (int i = lazyMapChildren.size() - 1; i > -1; i--) {
			// For a section with a primary section, its option sections are inserted right after
			// it. Walking from the end means these inserts never shift positions the loop has
			// still to visit.
			MapSection mapSection = (MapSection) lazyMapChildren.get(i);
			if (mapSection != null && StringUtils.isEmpty(mapSection.getPrimarySection()) == false) {
				List<String> options = subParent.getContentOptionsWithMe(mapSection.getPrimarySection());
				for (String item : options) {
					MapSection optionSec = (MapSection) subParent.getMapping(item);
					if (optionSec != null && lazyMapChildren.contains(optionSec) == false) {
						lazyMapChildren.add(i + 1, optionSec);
					}
				}
			}
		}

		// An existing main entry is removed first. Entries known to the report's cache are cloned
		// before being added, so the report's own tree stays intact; other entries are added as
		// they are. The matching custom section definition is copied in both cases.
		for (IMapInfo mi : lazyMapChildren) {
			IMapInfo mainChild = mainParent.tryGetMapping(mi.getName());
			IMapInfo subChild = subParent.tryGetMapping(mi.getName());
			
			if (mainChild != null) {
				this.removeMapTree(mainChild, mainParent);
				mainChild.getParent().removeChild(mainChild);
			}
			if (subChild != null) {
				// 主的Section
				this.copyCustomizeSection(((MapSection) subChild), report.getThisDocument() != null ? report.getThisDocument() : subDoc);
				IMapInfo clone = mi.clone();
				mainParent.appendChild(clone);
				this.cacheMapTree(clone, mainParent);
			} else {
				// 子的Section
				this.copyCustomizeSection(((MapSection) mi), report.getThisDocument() != null ? report.getThisDocument() : subDoc);
				mainParent.appendChild(mi);
			}
		}

	}

	/**
	 * Works like mergeSectionMappings, but takes the mappings of the content controls directly
	 * inside ele, or of ele itself when it is a control. Only top-level mappings, whose parent is
	 * the DocumentMapping, are moved.
	 */
	private void mergeElementMappings(ChildReport report, WordDocument subDoc, XdmElement ele)
			throws CompilationException, EvaluationException, DataModelException {
		DocumentMapping subParent = subDoc.getMapping();

		DocumentMapping mainParent = mergedDocument.getMapping();

		List<IMapInfo> lazyMapChildren = new ArrayList<IMapInfo>();
		if (ele instanceof WdContentControl == false) {
			List<XdmElement> children = XdmHelper.GetTypedChildren(ele, WordDocument.sdt);
			for (XdmElement ce : children) {
				WdContentControl cc = (WdContentControl) ce;
				String tag = cc.getTag();
				IMapInfo mapping = subDoc.getMapping().getMapping(tag);
				if (mapping != null) {
					if (mapping.getParent() instanceof DocumentMapping) {
						lazyMapChildren.add(mapping);
					}
				}
			}
		} else {
			WdContentControl cc = (WdContentControl) ele;
			String tag = cc.getTag();
			IMapInfo mapping = subDoc.getMapping().getMapping(tag);
			if (mapping != null) {
				if (mapping.getParent() instanceof DocumentMapping) {
					lazyMapChildren.add(mapping);
				}
			}
		}

		// 合并对应区域
		for (int i = lazyMapChildren.size() - 1; i > -1; i--) {
			// Option sections of a primary section are inserted after it, walking from the end so
			// inserts do not move unvisited positions.
			MapSection mapSection = lazyMapChildren.get(i) instanceof MapSection ? (MapSection) lazyMapChildren.get(i) : null;
			if (mapSection != null && StringUtils.isEmpty(mapSection.getPrimarySection()) == false) {
				List<String> options = subParent.getContentOptionsWithMe(mapSection.getPrimarySection());
				for (String item : options) {
					MapSection optionSec = (MapSection) subParent.getMapping(item);
					if (optionSec != null && lazyMapChildren.contains(optionSec) == false) {
						lazyMapChildren.add(i + 1, optionSec);
					}
				}
			}
		}

		for (IMapInfo mi : lazyMapChildren) {
			IMapInfo mainChild = mainParent.tryGetMapping(mi.getName());
			IMapInfo subChild = subParent.tryGetMapping(mi.getName());
			if (mainChild != null) {
				this.removeMapTree(mainChild, mainParent);
				mainChild.getParent().removeChild(mainChild);
			}
			if (subChild != null) {
				// 主的Section
				this.copyCustomizeSection(subChild instanceof MapSection ? (MapSection) subChild : null, report.getThisDocument() != null ? report.getThisDocument() : subDoc);
				
				IMapInfo clone = mi.clone();
				mainParent.appendChild(clone);
				this.cacheMapTree(clone, mainParent);
			} else {
				// 子的Section
				this.copyCustomizeSection(((MapSection) mi), report.getThisDocument() != null ? report.getThisDocument() : subDoc);
				mainParent.appendChild(mi);//无需clone
			}
		}

	}

	// 合并数据绑定信息
	private void mergeBindingData(WordDocument subDoc) {
		// Copies the report's binding data into the main binding part, matching children of the
		// root by kind. Sections match by tag, items by concept, namespace, periodRef and mapRef,
		// and other elements by local name, namespace and periodRef. An unmatched section or item
		// is appended; a matched one replaces the existing node in place.
		DocumentMapping mainParent = mergedDocument.getMapping();
		DocumentMapping subParent = subDoc.getMapping();

		if (mergedDocument.getBindingDocument() == null && subDoc.getBindingDocument() != null) {
			setInfoMessage("合并模板Binding部件缺失，第一个模板至少设置一个数据绑定（绑定后可取消）");
		} else if (mergedDocument.getBindingDocument() != null && subDoc.getBindingDocument() != null
				&& subParent != null) {
			BindingDocument mainBinding = mergedDocument.getBindingDocument();
			for (XdmNode node : subDoc.getBindingDocument().getDocumentElement().elements()) {
				if (node.getNodeType() == XdmNodeType.Element) {
					XdmElement ele = (XdmElement) node;
					if ("section".equals(ele.getLocalName())) {
						String tag = ele.getAttributeValue("tag");
						boolean exists = false;
						XdmElement tarNode = null;
						for (XdmElement n2 : XdmHelper.GetTypedChildren(mainBinding.getDocumentElement(),
								ele.getLocalName())) {
							if (StringUtils.equals(n2.getNamespaceURI(), ele.getNamespaceURI())
									&& StringUtils.equals(n2.getAttributeValue("tag"), tag)) {
								exists = true;
								tarNode = n2;
								break;
							}
						}
						if (exists == false) {
							// The element's prefix is declared on the main root so the imported
							// element's prefix resolves there.
							mainBinding.getDocumentElement().setAttribute("xmlns:" + ele.getPrefix(),
									ele.getNamespaceURI());
							try {
								mainBinding.getDocumentElement().appendChild(mainBinding.importNode(ele, true));
								String sectionName = ele.getAttributeValue("title");
								subParent.tryGetMapping(tag);
								if (StringUtils.isEmpty(sectionName)) {
									sectionName = ele.getAttributeValue("title");
								}
								setInfoMessage("合并模块数据: " + sectionName);

							} catch (DataModelException e) {
								e.printStackTrace();
							}
						} else {
							try {
								// Inserting the new node before the old one and then removing the
								// old one keeps the entry at its original position.
								tarNode.getParent().insertBefore(mainBinding.importNode(ele, true), tarNode);
								tarNode.getParent().removeChild(tarNode);
							} catch (DataModelException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (ele.getLocalName() == "item") {
							boolean exists = false;
							XdmElement tarNode = null;
							String periodRef = ele.getAttributeValue("periodRef");
							String mapRef = ele.getAttributeValue("mapRef");
							String name = ele.getAttributeValue("concept");
							for (XdmElement n2 : XdmHelper.GetTypedChildren(mainBinding.getDocumentElement(),
									ele.getLocalName())) {
								if (StringUtils.equals(n2.getAttributeValue("concept"), name)
										&& StringUtils.equals(n2.getNamespaceURI(), ele.getNamespaceURI())
										&& StringUtils.equals(n2.getAttributeValue("periodRef"), periodRef)
										&& StringUtils.equals(n2.getAttributeValue("mapRef"), mapRef)) {
									exists = true;
									tarNode = n2;
									break;
								}
							}
							if (exists == false) {
								mainBinding.getDocumentElement().setAttribute("xmlns:" + ele.getPrefix(),
										ele.getNamespaceURI());
								try {
									mainBinding.getDocumentElement().appendChild(mainBinding.importNode(ele, true));
								} catch (DataModelException e) {
									e.printStackTrace();
								}
								setInfoMessage("合并数据项: " + ele.getLocalName());
							} else {
								try {
									tarNode.getParent().insertBefore(mainBinding.importNode(ele, true), tarNode);
									tarNode.getParent().removeChild(tarNode);
								} catch (DataModelException e) {
									e.printStackTrace();
								}
							}
						} else {
							boolean exists = false;
							XdmElement tarNode = null;
							String periodRef = ele.getAttributeValue("periodRef");
							for (XdmElement n2 : XdmHelper.GetTypedChildren(mainBinding.getDocumentElement(),
									ele.getLocalName())) {
								if (StringUtils.equals(n2.getNamespaceURI(), ele.getNamespaceURI())
										&& StringUtils.equals(n2.getAttributeValue("periodRef"), periodRef)) {
									exists = true;
									tarNode = n2;
									break;
								}
							}
							if (exists == false) {
								mainBinding.getDocumentElement().setAttribute("xmlns:" + ele.getPrefix(),
										ele.getNamespaceURI());
								try {
									mainBinding.getDocumentElement().appendChild(mainBinding.importNode(ele, true));
								} catch (DataModelException e) {
									e.printStackTrace();
								}
								setInfoMessage("合并数据绑定: " + ele.getLocalName());
							} else {
								// For other elements, a non-blank report value fills an empty main
								// value. When both values are set and differ, the report's value
								// wins only if the main mapping has no plain item for that concept
								// and period while the report's mapping does.
								String innerText = ele.getInnerText();
								if (innerText != null) {
									innerText = innerText.trim();
								}
								if (!StringUtils.isEmpty(innerText)) {
									if (StringUtils.isEmpty(tarNode.getInnerText())) {
										tarNode.setInnerText(ele.getInnerText());
									} else {
										if (StringUtils.equals(tarNode.getInnerText(), ele.getInnerText()) == false) {
											// 仅当主映射中无匹配项而子映射中有时，使用子报告的值
											String otherValue = this.findMatchingItemValue(mainParent, ele.getName().toString(), periodRef);
											String otherValue2 = this.findMatchingItemValue(subParent, ele.getName().toString(), periodRef);
											if (otherValue == null && otherValue2 != null) {
												tarNode.setInnerText(ele.getInnerText());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs for the controls just appended from a report. It takes each bound item's concept,
	 * splits it into prefix and local name (for "a:b", prefix a and name b), and finds the
	 * report's binding element with that prefix and periodRef, with null treated as empty. It then
	 * adds, fills or flags the matching value in the main binding part.
	 */
	private void checkBindingConflicts(ChildReport report, WordDocument subDoc,
			List<WdContentControl> commonTagControls) {
		mergedDocument.getMapping();
		DocumentMapping subParent = subDoc.getMapping();

		if (mergedDocument.getBindingDocument() == null && subDoc.getBindingDocument() != null) {
			if (!bindingWarningShown) {
				bindingWarningShown = true;
				// 输出一次即可
				setMessage("主文档数据绑定组件缺失，建议交换合并文档顺序。", MsgLevel.Error);
			}

		} else if (mergedDocument.getBindingDocument() != null && subDoc.getBindingDocument() != null
				&& subParent != null) {
			for (WdContentControl cc : commonTagControls) {
				MapItemType mi = (MapItemType) subParent.getMapping(cc.getSourceTag());
				if (mi != null && mi.isBinding()) {
					BindingDocument mainBinding = mergedDocument.getBindingDocument();
					String periodRef = mi.getPeriodRef();
					String prefix = null;
					String name = null;
					String[] names = StringUtils.split(mi.getConcept(), ':');
					if (names.length == 2) {
						prefix = names[0];
						name = names[1];
					} else if (names.length == 1) {
						name = names[0];
					}

					boolean exists = false;
					XdmElement tarNode = null;
					XdmElement refNode = null;
					if (periodRef == null) {
						periodRef = "";
					}
					// 寻找其匹配的新Binding Data
					for (XdmElement n2 : XdmHelper.GetTypedChildren(subDoc.getBindingDocument().getDocumentElement(),
							name)) {
						String refVal = n2.getAttributeValue("periodRef");
						if (refVal == null)
							refVal = "";
						if (StringUtils.equals(n2.getPrefix(), prefix)
								&& StringUtils.equals(refVal, periodRef)) {
							exists = true;
							refNode = n2;
							break;
						}
					}
					// No binding data in the report for this item yields a warning only.
					if (refNode == null) {
						this.setMessage("绑定数据：" + cc.getTitle() + "[" + mi.getConcept() + "]未找到，合并后请检查Word数据！", MsgLevel.Warning);
					} else {
						// 在目标文档中找匹配的
						exists = false;
						for (XdmElement n2 : XdmHelper.GetTypedChildren(mainBinding.getDocumentElement(), name)) {
							String refVal = n2.getAttributeValue("periodRef");
							if (refVal == null)
								refVal = "";
							if (StringUtils.equals(n2.getPrefix(), prefix)
									&& StringUtils.equals(refVal, periodRef)) {
								exists = true;
								tarNode = n2;
								break;
							}
						}
						// A value absent from the main binding part is copied in, with its prefix
						// declared on the main root.
						if (exists == false) {
							if (prefix != null)
								mainBinding.getDocumentElement().setAttribute("xmlns:" + prefix, refNode.getNamespaceURI());
							try {
								mainBinding.getDocumentElement().appendChild(mainBinding.importNode(refNode, true));
							} catch (DataModelException e) {
								e.printStackTrace();
							}
						} else {
							// 比较
							String refVal = refNode.getInnerText();
							String refValue = refVal == null ? "" : refVal.trim();
							String existVal = (tarNode != null ? tarNode.getInnerText() : null);
							String existValue = existVal == null ? "" : existVal.trim();
							// An empty main value is filled from the report; a differing non-empty
							// value is left as it is and a review warning is raised.
							if (tarNode != null && StringUtils.isEmpty(existValue)) {
								tarNode.setInnerText(refNode.getInnerText());
							} else {
								if (!StringUtils.equals(refValue, existValue)) {
									String tip = mi.toString();
									StringBuilder msg = new StringBuilder();
									msg.append("合并报告发现数据不一致:").append(tip).append("/r/n");
									msg.append("是否使用新值替换原值：");
									msg.append("  原值：").append("/r/n").append(existValue);
									msg.append("  新值：").append("/r/n").append(refValue);
									String oldValue = existValue;
									if(unitScale.containsKey(existValue))
									{
										String otherValue = unitScale.get(existValue);
										if(otherValue.equals(refValue))
										{
											
										}
									}
									this.setMessage("请注意复核Word数据："+tip + " = " + refValue, MsgLevel.Warning);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Without an embedded template in the report nothing is merged and the result is true.
	 * Otherwise report type, company code, report end date and industry must equal the main
	 * template's, or false is returned with a message.
	 */
	private boolean mergeTemplateContexts(WordDocument subDoc) {
		XmtTemplate mainTemp = mergedDocument.getTemplate();
		XmtContexts mainContexts = mainTemp.getInstance().getContexts();

		// 子文档无内嵌模板时略过

		if (subDoc.getTemplate() != null) {
			// 默认第一个是主模板
			if (!StringUtils.equals(subDoc.getTemplate().getReportType(), mainTemp.getReportType())) {
				setInfoMessage("报告类型不同：" + mainTemp.getReportName() + "、"
						+ subDoc.getTemplate().getReportName());
				return false;
			}
			if (!StringUtils.equals(subDoc.getTemplate().getInstance().getContexts().company,
					mainTemp.getInstance().getContexts().company)) {
				setInfoMessage("公司代码不同：" + mainTemp.getInstance().getContexts().company + "、"
						+ subDoc.getTemplate().getInstance().getContexts().company);
				return false;
			}
			if (!StringUtils.equals(subDoc.getTemplate().getInstance().getContexts().reportEndDate,
					mainTemp.getInstance().getContexts().reportEndDate)) {
				setInfoMessage("报告时期不同：" + mainTemp.getInstance().getContexts().reportEndDate + "、"
						+ subDoc.getTemplate().getInstance().getContexts().reportEndDate);
				return false;
			}
			if (!StringUtils.equals(subDoc.getTemplate().getIndustry(), mainTemp.getIndustry())) {
				setInfoMessage("报告行业不同：" + mainTemp.getIndustry() + "、" + subDoc.getTemplate().getIndustry());
				return false;
			}

			// 增加上下文信息
			XmtContexts subContexts = subDoc.getTemplate().getInstance().getContexts();
			// 增加时间上下文定义的项
			for (XmtPeriodDate item : subContexts.getPeriodDates()) {
				// A period date is added only when its name is new. When the name already exists,
				// a conflict message appears only if one of the report's periods uses that name as
				// its start, end or instant.
				if (mainContexts.contains(item) == false) {
					if (mainContexts.containsDate(item.name)) {
						if (StringUtils.isEmpty(item.name) == false) {
							boolean datePeriodHasValue = false;
							for (XmtPeriod pe : subContexts.getPeriods()) {
								if (StringUtils.equals(pe.endDate, item.name)
										|| StringUtils.equals(pe.startDate, item.name)
										|| StringUtils.equals(pe.instant, item.name)) {
									datePeriodHasValue = true;
									break;
								}
							}
							if (datePeriodHasValue)
								setInfoMessage("时间冲突: " + item.name);
						}
					} else {
						mainContexts.addPeriodDate(item);
						setInfoMessage("合并时间: " + item.name);
					}
				}
			}
			// 增加Period
			for (XmtPeriod item : subContexts.getPeriods()) {
				// A period with a known name but different content is reported as a conflict and
				// not added.
				if (mainContexts.contains(item) == false) {
					if (mainContexts.containsPeriod(item.name)) {
						setInfoMessage("时期冲突: " + item.name);
					} else {
						mainContexts.addPeriod(item);
						setInfoMessage("合并时期: " + item.name);
					}
				}
			}
			// 增加OCC
			for (XmtOcc item : subContexts.getOccs()) {
				if (mainContexts.contains(item) == false) {
					mainContexts.addOcc(item);
					setInfoMessage("合并OCC: " + item.name);
				}
			}

			XmtOptions mainOption = mainTemp.getOptions();
			XmtOptions subOption = subDoc.getTemplate().getOptions();

			// Drop-down selects are added only when their id is unknown in the main options;
			// existing ones are kept unchanged.
			for (XmtSelect item : subOption.getSelects()) {
				XmtSelect mainSelect = mainOption.getSelectById(item.getId());
				if (mainSelect == null) {
					mainOption.addSelect(item);
					setInfoMessage("合并下拉选项: " + item.getName() + " @" + item.getId());
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Called when a mapping name exists in both documents. For a section, the custom section
	 * definition is also copied from the report. A message appears only when both documents really
	 * hold a rooted control with that name.
	 */
	private void reportDuplicateItem(ChildReport report, IMapInfo mainChild, WordDocument subDoc, IMapInfo mi)
			throws CompilationException, EvaluationException, DataModelException {
		
		if (mainChild == null)
			return;
		
		// Section
		if (mainChild instanceof MapSection) {
			MapSection mainSection = (MapSection) mainChild;
			this.copyCustomizeSection(mainSection, report.getThisDocument() != null ? report.getThisDocument() : subDoc);
			//两个文档中都存在该区域时，提示重复
			WdContentControl mainCc = (WdContentControl)mergedDocument.getContentControlFromName(mainSection.getName());
			WdContentControl subCc = (WdContentControl)subDoc.getContentControlFromName(mainSection.getName());
			if(mainCc!=null && subCc !=null && mainCc.isRooted() && subCc.isRooted()){
				setInfoMessage("合并范围重复，文件：" + report.getReportTitle() + "，重复模块：" + mainSection.getTitle() + " "
						+ mainSection.getName());
			}
			
		}
		// Item
		else if (mainChild instanceof MapItem) {
			MapItem mainChildItem = (MapItem)mainChild;
			WdContentControl mainCc = (WdContentControl)mergedDocument.getContentControlFromName(mi.getName());
			WdContentControl subCc = (WdContentControl)subDoc.getContentControlFromName(mi.getName());
			if(mainCc!=null && subCc !=null && mainCc.isRooted() && subCc.isRooted()){
				setInfoMessage("发现重复数据项，文件：" + report.getReportTitle() + "：" + mainChildItem.getLabel() + " "
						+ mainChildItem.getName());
			}
		}
	}

	// 查找概念与期间匹配、且无维度的映射项
	private String findMatchingItemValue(DocumentMapping mapping, String fact, String period) {
		// A null period is treated as empty on both sides. The result is the toString() of the
		// first matching item, or null when none matches.
		if (period == null)
			period = "";
		for (IMapInfo mii : mapping.getAllMapping().values()) {
			MapItemType mapItem = (MapItemType) mii;
			if (mapItem != null && fact.equals(mapItem.getConcept())) {
				// 有维度的跳过
				if (mapItem.getAxisValues() != null && mapItem.getAxisValues().size() != 0) {
					continue;
				}
				String refPeriod = StringUtils.isEmpty(mapItem.getPeriodRef()) == true ? "" : mapItem.getPeriodRef();
				if (StringUtils.equals(period, refPeriod)) {
					return mapItem.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Runs only for sections whose status is not None. Finds the same-named section element in the
	 * source's customize part and replaces the main part's element with an imported copy, which
	 * goes at the end of the main part.
	 */
	private void copyCustomizeSection(MapSection mapSection, WordDocument doc) throws CompilationException, EvaluationException, DataModelException {
		if(mapSection==null)
			return;
		
		if(mapSection.getSectionStatus()!= SectionStatus.None && doc!=null)
		{
			XdmDocument subC = doc.getCustomizeDocument();
			if(subC == null)
				return ;
			XdmNode subSec = (XdmNode)subC.getDocumentElement().selectSingleItem("*[local-name() = 'section' and @name = '" + mapSection.getName() + "']");
			if(subSec!=null)
			{
				XdmDocument mainC = mergedDocument.getCustomizeDocument();
				if(mainC!=null)
				{
					String xp = "*[local-name() = 'section' and @name = '" + mapSection.getName() + "']";
					XdmNode mainSec = (XdmNode) mainC.getDocumentElement().selectSingleItem(xp);
					
					if(mainSec!=null)
					{
						if(mainSec.getParent()!=null)
							mainSec.getParent().removeChild(mainSec);
						
						
					}
					//增加全新的
					XdmNode newSec = (XdmNode)mainC.importNode(subSec, true);
					mainC.getDocumentElement().appendChild(newSec);				
				}
				else logger.error("目标文档的定制模块缺失！");
				
			}
		
		}
		
	}
	/**
	 * Builds a tree from the collected numbered paragraphs, with the first report and the report
	 * documents as context, and normalizes numbering level by level from its root.
	 */
	private void mergeNumbering(Map<ChildReport, WordDocument> reportDocuments) {
		if (numberedParagraphs == null || numberedParagraphs.size() == 0)
			return;

		ParagraphTreeBuilder builder = new ParagraphTreeBuilder();
		VirtualListParagraph rootParagraph = builder.build(numberedParagraphs, this.firstReport, reportDocuments);
		logger.debug(rootParagraph.getTreeText());
		this.normalizeListNumbering(rootParagraph);
	}

	// 修正多级列表的显示，同一level、同一级别文本的段落使用相同的编号定义
	private void normalizeListNumbering(ListParagraph rootParagraph) {
		// Groups the non-virtual children of this tree level by multi-level value and visible
		// level text, counting the members of each group; children without visible text or with
		// "MISS" are left out.
		List<ParagraphProps> allLvl = new ArrayList<ParagraphProps>();
		for (ListParagraph p : rootParagraph.getChildren()) {
			if(p.isVirtual())
				continue;
			//取得自身模板的参数
			String lvlText = p.getVisualLvlText();
			int lvl = p.getMultiLevel();
			if (StringUtils.isEmpty(lvlText) || "MISS".equals(lvlText)) // 说明没有前缀
				continue;

			boolean exists = false;
			for (int i = allLvl.size() - 1; i > -1; i--) {
				if ((allLvl.get(i).getLevel() == lvl && StringUtils.equals(allLvl.get(i).getLvlText(), lvlText))) {
					allLvl.get(i).setCount(allLvl.get(i).getCount() + 1);
					exists = true;
					break;
				}
			}

			if (!exists) {
				ParagraphProps props = new ParagraphProps();
				props.setLvlText(lvlText);
				props.setLevel(lvl);
				props.setListParagraph(p);
				props.setCount(1);
				allLvl.add(props);
			}

		}

		// Picks the dominant group. A later group takes over when its count is at least as high
		// and its level at least as low. For (0,"一、",3), (1,"（一）",5), (0,"1.",3), the second group
		// fails the level test and the third wins the tie.
		if (allLvl.size() > 0) {
			// 取出现次数最多且级别最小的
			ParagraphProps list = null;
			for (ParagraphProps props : allLvl) {
				if (list == null) {
					list = props;
				} else {
					if (props.getCount() >= list.getCount()  && props.getLevel() <= list.getLevel()) {
						list = props;
					}
				}
			}
			list.setDominant(true);
		}

		for (ParagraphProps props : allLvl) {
			// 取主报告中对应的编号定义
			String numId = "";
			// The group's reference numbering comes from the first isMain child with the same text
			// and level.
			WdNum mainNum = null;
			for (ListParagraph p : rootParagraph.getChildren()) {
				if (p.isVirtual() || p.isMain() == false)
					continue;
				if (StringUtils.equals(p.getVisualLvlText(), props.getLvlText()) && p.getMultiLevel() == props.getLevel()) {
					numId = p.getSourceNumId();
					mainNum = p.getSourceNum();
					break;
				}
			}

			// For the dominant group, every non-main paragraph of the group takes the main
			// paragraph's numbering.
			if (!StringUtils.isEmpty(numId)) {
				if (props.isDominant()) {
					// 非主报告的同级段落统一使用主报告的编号
					for (ListParagraph p : rootParagraph.getChildren()) {
						if (p.isVirtual() || p.isMain())
							continue;
						if (StringUtils.equals(p.getVisualLvlText(), props.getLvlText()) && p.getMultiLevel() == props.getLevel()) {
							p.setProcessed(true);
							p.setActiveNum(mainNum);
							p.getParagraph().setNumId(numId);
						}
					}
					continue;
				}
				// For other groups, each first-report paragraph spreads its own source numbering
				// to adjacent isMain neighbours of the same group. The spread stops at the first
				// neighbour that differs, and virtual children are stepped over.
				int max = rootParagraph.getChildren().size();
				for (int i = 0; i < max; i++) {
					ListParagraph p = rootParagraph.getChildren().get(i);
					if (p.isVirtual())
						continue;
					if (p.childReport() == this.firstReport && StringUtils.equals(p.getVisualLvlText(), props.getLvlText())
							&& p.getMultiLevel() == props.getLevel()) {
						String sourceNumId = p.getSourceNumId();
						WdNum sourceNum = p.getSourceNum();
						p.setProcessed(true);
						// 向上
						for (int j = i - 1; j > -1; j--) {
							ListParagraph p2 = rootParagraph.getChildren().get(j);
							if (p2.isVirtual()) 
								continue;
							if (p2.isMain() == false || p2.getMultiLevel() != props.getLevel()
									|| StringUtils.equals(p2.getVisualLvlText(), props.getLvlText()) == false)
								break;
							p2.setProcessed(true);
							p2.setActiveNum(sourceNum);
							p2.getParagraph().setNumId(sourceNumId);
						}
						// 向下
						for (int k = i + 1; k < max; k++) {
							ListParagraph p2 = rootParagraph.getChildren().get(k);
							if (p2.isVirtual())
								continue;
							if (p2.isMain() == false || p2.getMultiLevel() != props.getLevel()
									|| StringUtils.equals(p2.getVisualLvlText(), props.getLvlText()) == false)
								break;
							p2.setProcessed(true);
							p2.setActiveNum(sourceNum);
							p2.getParagraph().setNumId(sourceNumId);
						}
					}
				}
			}

			// Once every child at this level is processed, nothing is left for this group.
			if (rootParagraph.isChildrenProcessed())
				continue;

			// 取上级的编号定义
			WdNum activeNum = rootParagraph.getActiveNum();
			// Falls back to the parent's active numbering. When the parent has neither an active
			// nor a source numbering, earlier non-virtual siblings are searched until one has an
			// active numbering or a source numbering.
			if (activeNum == null && rootParagraph.getSourceNum() == null) {
				ListParagraph pre = rootParagraph.previousSiblingNoVirtual();
				while (pre != null) {
					activeNum = pre.getActiveNum();
					if (activeNum != null)
						break;
					if (pre.getSourceNum() == null)
						pre = pre.previousSiblingNoVirtual();
					else
						break;
				}
			}

			// The inherited numbering is used only when its visible text at this level equals the
			// group's text. Dominant groups, and groups whose representative numbering has a level
			// count other than 1, give it to the first unprocessed member only.
			if (activeNum != null && StringUtils.equals(activeNum.getVisualLvlText(props.getLevel()), props.getLvlText())) {
				if (props.isDominant()) {
					for (ListParagraph p : rootParagraph.getChildren()) {
						if (p.isVirtual() || p.isProcessed() || !StringUtils.equals(p.getVisualLvlText(), props.getLvlText())
								|| p.getMultiLevel() != props.getLevel())
							continue;
						p.setProcessed(true);
						p.setActiveNum(activeNum);
						p.getParagraph().setNumId(activeNum.getNumId());
						break;
					}
				} else if (props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) == 1) {
					// 为主报告的段落重新建立独立的编号，避免逻辑序号不连续
					int max = rootParagraph.getChildren().size();
					// With a level count of 1, each unprocessed first-report paragraph gets a new
					// numbering copied from its own source definition. The new numbering covers
					// the run of following first-report paragraphs of the same group, so numbers
					// in the main report stay consecutive.
					for (int i = 0; i < max; i++) {
						ListParagraph p2 = rootParagraph.getChildren().get(i);
						if (!p2.isVirtual() && !p2.isProcessed() && p2.childReport() == this.firstReport
								&& StringUtils.equals(p2.getVisualLvlText(), props.getLvlText())
								&& p2.getMultiLevel() == props.getLevel()) {
							String subNumId = "";
							props.getListParagraph().getParagraph();
							WdNum preNum = p2.getOwnerDocument().getNumberingDoc().getRootNumbering()
									.getNum(p2.getSourceNumId());
							WdNum newNum = null;
							if (preNum != null) {
								newNum = this.mergedDocument.getNumberingDoc().getRootNumbering().createNum(preNum);
								if (newNum != null) {
									subNumId = newNum.getNumId();
								}
							}
							for (int m = i; m < max; m++) {
								ListParagraph p3 = rootParagraph.getChildren().get(m);
								if (p3.isVirtual())
									continue;
								if (p3.childReport() != this.firstReport
										|| !StringUtils.equals(p3.getVisualLvlText(), props.getLvlText())
										|| p3.getMultiLevel() != props.getLevel())
									break;
								p3.setProcessed(true);
								p3.setActiveNum(newNum);
								p3.getParagraph().setNumId(subNumId);
							}
						}
					}
				} else {
					for (ListParagraph p : rootParagraph.getChildren()) {
						if (p.isVirtual() || p.isProcessed() || !StringUtils.equals(p.getVisualLvlText(), props.getLvlText())
								|| p.getMultiLevel() != props.getLevel())
							continue;
						p.setProcessed(true);
						p.setActiveNum(activeNum);
						p.getParagraph().setNumId(activeNum.getNumId());
						break;
					}
				}
			}

			if (rootParagraph.isChildrenProcessed())
				continue;

			// Remaining dominant members get one new numbering copied from the representative
			// paragraph's definition. The first unprocessed member creates it, and the inner loop
			// assigns it to every later unprocessed member of the group, whether adjacent or not.
			if (props.isDominant()) {
				// 剩余段落按主模板的编号规则各自新建编号
				if (props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) > -1) {
					int max = rootParagraph.getChildren().size();
					for (int i = 0; i < max; i++) {
						ListParagraph p2 = rootParagraph.getChildren().get(i);
						if (!p2.isVirtual() && !p2.isProcessed()
								&& StringUtils.equals(p2.getVisualLvlText(), props.getLvlText())
								&& p2.getMultiLevel() == props.getLevel()) {
							String subNumId = "";
							props.getListParagraph().getParagraph();
							WdNum preNum = p2.getOwnerDocument().getNumberingDoc().getRootNumbering()
									.getNum(props.getListParagraph().getSourceNumId());
							WdNum newNum = null;
							if (preNum != null) {
								newNum = this.mergedDocument.getNumberingDoc().getRootNumbering().createNum(preNum);
								if (newNum != null) {
									subNumId = newNum.getNumId();
								}
							}
							for (int m = i; m < max; m++) {
								ListParagraph p3 = rootParagraph.getChildren().get(m);
								if (!p3.isVirtual() && StringUtils.equals(p3.getVisualLvlText(), props.getLvlText())
										&& p3.getMultiLevel() == props.getLevel() && !p3.isProcessed()) {
									p3.setProcessed(true);
									p3.setActiveNum(newNum);
									p3.getParagraph().setNumId(subNumId);
								}
							}
						}
					}
				}
				continue;
			}
			// 剩余段落按各自的编号规则新建编号
			if (props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) > -1) {
				// Remaining members of other groups get a new numbering per run of adjacent
				// members, copied from the first member's source. For children A A B A, the A's at
				// positions 0–1 and position 3 get separate numberings.
				int max = rootParagraph.getChildren().size();
				for (int i = 0; i < max; i++) {
					ListParagraph p2 = rootParagraph.getChildren().get(i);
					if (!p2.isVirtual() && !p2.isProcessed()
							&& StringUtils.equals(p2.getVisualLvlText(), props.getLvlText())
							&& p2.getMultiLevel() == props.getLevel()) {
						String subNumId = "";
						props.getListParagraph().getParagraph();
						WdNum preNum = p2.getOwnerDocument().getNumberingDoc().getRootNumbering()
								.getNum(p2.getSourceNumId());
						WdNum newNum = null;
						if (preNum != null) {
							newNum = this.mergedDocument.getNumberingDoc().getRootNumbering().createNum(preNum);
							if (newNum != null) {
								subNumId = newNum.getNumId();
							}
						}
						for (int m = i; m < max; m++) {
							ListParagraph p3 = rootParagraph.getChildren().get(m);
							if (p3.isVirtual())
								continue;
							if (!StringUtils.equals(p3.getVisualLvlText(), props.getLvlText())
									|| p3.getMultiLevel() != props.getLevel() || p3.isProcessed())
								break;
							p3.setProcessed(true);
							p3.setActiveNum(newNum);
							p3.getParagraph().setNumId(subNumId);
						}
					}
				}
			}
		}

		// 后继修正
		for (ListParagraph p : rootParagraph.getChildren()) {
			// Each child with children of its own is normalized the same way, one level down.
			if (p.getChildren() != null && p.getChildren().size() > 0)
				normalizeListNumbering(p);
		}

	}

	/**
	 * Manual run: merges two fixed input files into a fixed target using the first report's
	 * outline.
	 */
	public static void main(String[] args) {
		MergeSetting set = new MergeSetting();
		List<ChildReport> list = new ArrayList<ChildReport>();
		ChildReport report = new ChildReport("D:\\mergeTest\\1.docx");
		list.add(report);
		list.add(new ChildReport("D:\\mergeTest\\2.docx"));
		set.setTemplateDocxs(list);

		set.setMergedFile("D:\\mergeTest\\test.docx");

		set.setOutlineTree(report.getOutline());

		set.setLoggingBox("");
		ReportMergeProcessor merge = new ReportMergeProcessor();
		merge.mergeReports(set);

	}

	/**
	 * Replaces the previous message, so only the latest one survives a merge.
	 */
	private void setInfoMessage(String message) {
		this.message = new MergeMessage(message, MsgLevel.Info);
	}

	private void setMessage(String message, MsgLevel level) {
		this.message = new MergeMessage(message, level);
	}

	/**
	 * Holds the most recent message text and level; set by every step that reports progress or
	 * failure.
	 */
	public MergeMessage message = null;

	/**
	 * Pairs a message text with its severity level for the message field.
	 */
	class MergeMessage {
		private String text;
		private MsgLevel level;

		public MergeMessage(String text, MsgLevel level) {
			this.text = text;
			this.level = level;
		}
	}

}
