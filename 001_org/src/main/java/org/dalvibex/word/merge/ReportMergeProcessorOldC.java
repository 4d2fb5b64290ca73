/*
 * Merges several Word reports into one output file, where each report is a WordDocument that
 * carries embedded mapping, binding and template data. mergeReports first checks that every report
 * shares the first one's company code and end date. It then copies the first file to the output
 * path, trims it to its outline range, and appends the body, bindings, mappings and template
 * contexts of each further report in list order. mergeReports4 instead walks the outline tree in
 * MergeSetting, whose nodes carry their owning report and element, copying body elements node by
 * node into an emptied copy of the first report and then renumbering list paragraphs. Both routes
 * then repoint header and footer references, clear content control ids and save. The target
 * document, its body and sectPr, and the collected paragraphs, section ids and header/footer lists
 * are instance fields shared by every step of one merge, and results are reported through the
 * message field, which keeps only the last message set.
 */
package org.dalvibex.word.merge;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class ReportMergeProcessorOldC {

	private static final Logger logger = LoggerFactory.getLogger(ReportMergeProcessorOldC.class);
	/**
	 * 各种单位和倍数的映射关系
	 *
	 * @key 单位；倍数，如1；1000；10000等。
	 */
	private Map<String, String> unitMultipliers = new HashMap<>();
	private ChildReport _firstReport;//第一份合并子报告
	/**
	 * Set by mergeAllReports and read at its end for the remove-table-cell-style option; the file
	 * route through mergeToFile leaves it unset.
	 */
	private MergeSetting mergeSetting;
	private final String startNodeText = new DocumentStartNode().getText();
	private final String endNodeText = new DocumentEndNode().getText();
	private List<String> textList = new ArrayList<>();
	/**
	 * Element path from the document root to the body, used to find the body both in the target
	 * and in each child report.
	 */
	private static String[] _bodyPath = { "document", "body" };
	private StringBuilder logBuilder = new StringBuilder();
	
	/**
	 * Fills unitMultipliers with five unit labels, each mapped to its multiplier as a decimal
	 * string, from "1" up to "100000000"; the map belongs to this instance.
	 */
	public ReportMergeProcessorOldC() {
		
		unitMultipliers.put("元", "1");
		unitMultipliers.put("千元", "1000");
		unitMultipliers.put("万元", "10000");
		unitMultipliers.put("百万元", "1000000");
		unitMultipliers.put("亿元", "100000000");
		
	}
	
	/**
	 * File-based route: checks that every report matches the first on company code and end date,
	 * then builds the output with mergeToFile. Any exception becomes an info message, is logged
	 * and has its stack trace printed, and the method returns false, so callers see only the
	 * boolean and the message field.
	 */
	public boolean mergeReports(MergeSetting set) {
		try {
			if (!checkReportsConsistent(set.getTemplateDocxs()))
				return false;

			return mergeToFile(set.getTemplateDocxs(), set.getMergedFile());
		} catch (Exception e) {
			setInfoMessage("合并时发生异常：" + e.getMessage());
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Outline-driven route: the same consistency check, then mergeAllReports builds the output
	 * from the outline tree and the per-report node lists held by the MergeSetting. Exceptions
	 * become an info message and a log entry, without a printed stack trace.
	 */
	public boolean mergeReports4( MergeSetting set) {

		try {
			if (!checkReportsConsistent(set.getTemplateDocxs()))
				return false;

			return mergeAllReports(set);
		} catch (Exception e) {
			setInfoMessage("合并时发生异常：" + e.getMessage());
			logger.error(e.getMessage());
		}

		return false;
	}

	/**
	 * 判断多个报告文件的公司代码和截止时间是否与第一份报告一致
	 *
	 * @param templateDocxs 被合并的报告列表
	 * @return 如果报告一致则返回true
	 */
	private boolean checkReportsConsistent(List<ChildReport> templateDocxs) {
		// A null or empty list fails without a message; a list of one report passes here and is
		// rejected later by both merge routines.
		if (templateDocxs == null || templateDocxs.size() == 0)
			return false;

		// Stores the first report in _firstReport as a side effect; appendElement and
		// assignNumbering compare reports against it by identity, so this check has to run before
		// either merge route.
		_firstReport = templateDocxs.get(0);

		for (int i = 1; i < templateDocxs.size(); i++) {
			ChildReport currDoc = templateDocxs.get(i);

			// Objects.equals treats two nulls as equal, so reports that all lack a company code or
			// end date still count as consistent; the first mismatch stops the loop with an
			// error-level message naming that report.
			if (!Objects.equals(_firstReport.getCompanyCode(), currDoc.getCompanyCode()) ||
					!Objects.equals(_firstReport.getReportEndDate(), currDoc.getReportEndDate())) {
				StringBuilder sb = new StringBuilder();
				sb.append("合并报告异常终止：");
				sb.append("报告：").append(currDoc.getReportTitle());
				sb.append("的公司代码：").append(currDoc.getCompanyCode());
				sb.append("或截止时间：").append(currDoc.getReportEndDate());
				sb.append("与第一份报告不同，无法合并。");
				setLeveledMessage(sb.toString(), MsgLevel.Error);

				return false;
			}
		}

		return true;
	}

	/**
	 * A node is usable when it is non-null and either a section node, which counts even when
	 * marked missing, or any other node that is not marked missing. findAdjacentElement,
	 * mergeEndNode and mergeSimpleNode use this to pass over deleted outline entries.
	 */
	private boolean isNodeUsable(OutlineNode currNode) {
		if (currNode == null)
			return false;

		if (currNode instanceof SectionNode)
			return true;
		
		if (currNode.isMissing())
			return false;

		return true;
	}

/**
 * Builds the merged file by visiting the outline list in order. Each node's tag pairs the report
 * it came from with its element, and the matching merge step appends copies of that report's body
 * content to the target body, so the merged body follows outline order. set.getReportDocuments()
 * must hold an open WordDocument for every report a tag refers to.
 */
private boolean mergeAllReports(MergeSetting set) 
    throws IOException, CompilationException, EvaluationException, DataModelException{

	// Stored before validation so later steps, such as the table-cell-style option at the end, can
	// read it from the field.
	this.mergeSetting=set;// 保存合并设置信息
	
	// A missing logging box, output name, outline tree or report list ends the merge with false
	// and no message.
	if(set==null 
			|| set.getLoggingBox()==null 
			||  StringUtils.isEmpty(set.getMergedFile()) 
			|| set.getOutlineTree()==null 
			|| set.getTemplateDocxs()==null ) {
		return false;
	}
	
	List<ChildReport> templateDocxs=set.getTemplateDocxs(); // 被合并的报告
	String mergedFileName=set.getMergedFile(); // 合并后的文件名
	
	
    // At least two reports are required; zero or one ends the merge with an info message and
    // false.
    if (templateDocxs.size() == 0) {
      setInfoMessage("没有需要合并的模板文件");
      return false;
    }
    
    if (templateDocxs.size() == 1) {
      setInfoMessage("只有一个模板文件，不要合并！");
      return false;
    }

    File tmp = new File(mergedFileName);
    // An existing output file is kept by renaming it with a suffix of the current time in
    // year-month-day-hourminutesecond form, so the copy below does not overwrite it.
    if (tmp.exists()) {
      String newName = mergedFileName + "_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd-HHmmss");
      FileUtils.moveFile(tmp, new File(newName));
      setInfoMessage("合并后模板文件已存在，源文件备份为：" + newName);
    }

    // 复制第一个报告文件
    FileUtils.copyFile(new File(templateDocxs.get(0).getFullName()), tmp);

    setInfoMessage("正在生成合并文件：" + mergedFileName);

    // The target starts as a copy of the first report, so its styles, numbering, relationships and
    // template carry over; only its body is rebuilt below.
    _targetDocument = new WordDocument();

    try {
      // All parts are opened. Styles and numbering are flagged modified because merged styles and
      // new numbering instances are written into them. Logging of new controls lets appendElement
      // pick up controls that enter the target and check their bindings.
      _targetDocument.open(mergedFileName,WdOpenOption.All);
      _targetDocument.getStylesDocument().setModified(true);
      _targetDocument.getNumberingDoc().setModified(true);
      _targetDocument.setLoggingNewControl(true);
      
    }
    catch (Exception e) {
      logger.error(e.getMessage());
      return false;
    }

    // _sectPrElement is captured before the body is emptied, so it can be put back as the body's
    // last child after all content is merged.
    _bodyElement = XdmHelper.Element(_targetDocument, _bodyPath);
    _sectPrElement = XdmHelper.element(_bodyElement, "sectPr");

    if (_bodyElement == null) {
      logger.error("_MergeReports _targetDocument's body is null");
      return false;
    }

    // Every body child is removed. From here the body is rebuilt through appendElement, and the
    // captured sectPr is added back at the end.
    _bodyElement.removeAll();

    Map<ChildReport, WordDocument> reportDocuments = set.getReportDocuments();//子报告及其对应的word文档
    List<ChildReport> parsedReportDocuments = new ArrayList<ChildReport>();

	//添加一个已处理的target文档
	ChildReport targetReport = new ChildReport();
	// A synthetic ChildReport stands for the target itself. It is registered in reportDocuments,
	// marked parsed and made _currentReport, which collectParagraphs receives as its first-report
	// argument. The first template is also marked parsed because its styles, images and links are
	// already in the copy.
	targetReport.setThisDocument(_targetDocument);
	targetReport.updateReportByTemplate(_targetDocument.getTemplate());

	reportDocuments.put(targetReport, _targetDocument);
	parsedReportDocuments.add(targetReport);
	parsedReportDocuments.add(templateDocxs.get(0));//第一个也已处理
	_templateReport = templateDocxs.get(0);//模板报告
    _currentReport = targetReport;

	// Per-merge collections are cleared so a reused instance does not carry elements, section ids,
	// numbered paragraphs or header/footer references over from an earlier run.
	mergedElements.clear();
	sectionIds.clear();
	collectedParagraphs.clear();
	headerReferences.clear();
	footerReferences.clear();
	WordDocument referredDocument;
	List<OutlineNode> outlineList=set.getOutlineTree().getOutlineList();
	
	OpenXmlPictureBuilder picbuilder = new OpenXmlPictureBuilder();
	// Nodes are visited strictly in list order, and each step appends at the end of the target
	// body.
	for (int i = 0; i < outlineList.size(); i++) {
		OutlineNode node = outlineList.get(i);
		if(node.getPureText().contains("控股股东、实际控制人情况")) {
			int marker= 2;
		}
		// Unusable nodes are skipped silently; unchecked ones are logged as errors and skipped.
		if (!isNodeUsable(node)) continue;
		if(!node.getChecked()) {//未被选中，出错
			logger.error("结果Tree unchecked!" + node.toString());
			continue;
		}
		
		// The tag pairs the report the node came from with the node's element inside that report's
		// document.
		Pair<ChildReport, XdmElement> curTag = (Pair<ChildReport, XdmElement>) node.getTag();
		
		// Untagged nodes add nothing. They are logged unless they sit inside a section, where a
		// missing tag is not reported.
		if (curTag == null) {//没有标签
			if (!node.isInSection())
				logger.error("currNode tag is null : " + node.getText());
			continue;
		}

		// Every tagged report must be in reportDocuments; otherwise the merge stops with an error
		// message and the target is not saved.
		if (!reportDocuments.containsKey(curTag.getKey())) {
			setLeveledMessage("发现未知的报告：" + curTag.getKey().getFullName(), MsgLevel.Error);
			return false;
		}
		referredDocument = reportDocuments.get(curTag.getKey());
		
		// 尚未处理的报告，先合并图片、链接、样式并检查模板
		if (!parsedReportDocuments.contains(curTag.getKey())) {
	        // The first node from any report not yet parsed pulls in that report's images,
	        // hyperlinks, table styles and styles, then merges its template contexts and options
	        // through checkTemplateCompatible. Resource errors are logged and the merge continues.
	        // Adding the report to parsedReportDocuments keeps this block from running twice for
	        // it.
	        try {
	            picbuilder.AddNewImage(_targetDocument, referredDocument);
	            picbuilder.AddNewLink(_targetDocument, referredDocument);
	            //处理表格样式
	            picbuilder.AddNewTableStyle(_targetDocument, referredDocument);

	            curTag.getKey().getStyles().mergeStyleTo(_targetDocument);
	          }
	          catch (Exception e) {
	            logger.error(e.getMessage());
	          }
			
			checkTemplateCompatible(referredDocument);
		
	        parsedReportDocuments.add(curTag.getKey());
		}

		// Start nodes copy the report's leading content, end nodes its trailing content, and
		// section nodes their mapping plus the body content they cover; any other node kind adds
		// nothing in this loop.
		if (node instanceof DocumentStartNode) {
			// 处理第一个节点的合并
			mergeStartNode(set, curTag, referredDocument);
		} else if (node instanceof DocumentEndNode) {
			// 处理最后一个节点的合并
			mergeEndNode(set, curTag);
		} else if (node instanceof SectionNode) {
                SectionNode currSectionNode = (SectionNode) node;
				if (currSectionNode != null) {

					// A section paragraph id that has already been merged is skipped with a
					// warning. sectionIds also lets mergeSimpleNode stop copying when it reaches a
					// section that another node has already brought in.
					if(sectionIds.contains(currSectionNode.getParagraphId())) {//重复
						logger.warn("重复的Section：" + currSectionNode.getTitle() + "-" + currSectionNode.getParagraphId());
						continue;
					}
					
					sectionIds.add(currSectionNode.getParagraphId());

					List<SectionNode> sections = new ArrayList<SectionNode>();
					sections.add(currSectionNode);

					// The section's mapping entries move into the target mapping before
					// mergeSimpleNode copies its body content.
					mergeSections(curTag.getKey(), referredDocument, sections);
				}

				mergeSimpleNode(set, curTag, referredDocument.getMapping());
		}
	}

	// Renumbering runs after all content is in place, because it needs the collected numbered
	// paragraphs from every report.
	buildMergedTree(reportDocuments);
	
	// Header and footer cleanup needs these three steps in this order: the map of real
	// relationship ids, then the reference lists gathered while stripping private attributes and
	// id elements, then repointing.
	Map<String, Boolean> ids = collectHeaderFooterRelations(_targetDocument.getDocumentPart());

	if (_targetDocument != null && _targetDocument.getDocumentElement() != null) {
		try {
			collectRelationRefs((XdmElement) _targetDocument.getDocumentElement());
		}
		catch (DataModelException e) {
			e.printStackTrace();
		}
	}
	
	fixRelationshipIds(ids);
	
	// Every content control in the merged document has its id set to null, since controls copied
	// from different reports can carry the same id.
	Iterator<XdmElement> sdts = XdmHelper.descendants(_targetDocument, WordDocument.sdt).iterator();
    while (sdts.hasNext()) {
      WdContentControl control = (WdContentControl) sdts.next();
      if (control != null)
        control.setId(null);
    }

    if (mergeSetting.isRemoveTableCellStyle()) {
      TableHelper.removeTableCellStyle(_targetDocument);
    }
    
    // Puts the captured sectPr at the end of the body, after all appended content.
    if (_sectPrElement != null) {
      _bodyElement.removeChild(_sectPrElement);
      _bodyElement.appendChild(_sectPrElement);
    }

    // Mapping order is fixed just before saving, once all content controls exist in the target.
    sortMapping(_targetDocument);
    // A failed save is printed, and the method reports failure after cleanup.
    boolean saved = true;
    try {
		_targetDocument.save(mergedFileName);
	} catch (IOException e) {
		e.printStackTrace();
		saved = false;
	}
    // The target is closed whether or not the save succeeded, and the synthetic target report is
    // removed from the caller's map so the map holds only child reports again.
    _targetDocument.close();
   
    
    _targetDocument = null;//清空合并后的文档
    reportDocuments.remove(targetReport);//移除
    if (!saved) {
      setLeveledMessage("保存合并文件失败：" + mergedFileName, MsgLevel.Error);
      return false;
    }
	
	setInfoMessage("全部合并完成！");

	return true;
}

  /**
   * Reprocesses the document, then moves each mapping entry that has no content control, except
   * secondary sections, so it sits right after the nearest entry that precedes it in the normal
   * mapping order and does have a control. Example: with order A,B,C and children A,C,B, where C
   * has no control, C is removed, B is found before it with a control, and C goes back after B,
   * giving A,B,C. Entries not in the order list stay where they are.
   */
  private void sortMapping(WordDocument doc) {
    try {
      doc.reprocess();
      DocumentMapping mapping = doc.getMapping();

      List<String> allMappingOrder = mapping.getNormalMappingOrders();
      if (allMappingOrder == null || allMappingOrder.size() == 0)
        return;

      List<IMapInfo> children = mapping.getChildren();
      // The loop walks a copy, so removing and reinserting entries in children does not shift the
      // indexes being visited.
      List<IMapInfo> allMapping = new ArrayList<>(children);

      // 调整位置
      for (int i = allMapping.size() - 1; i > -1; i--) {
        IMapInfo map = allMapping.get(i);
        doc.getContentControlFromName(map.getName());
        if (doc.existsControl(map.getName())) {
          continue;
        }

        MapSection mapSection = (MapSection) map;
        // Secondary sections, those that name a primary section, keep their place.
        if (mapSection != null && !StringUtils.isEmpty(mapSection.getPrimarySection())) {
          continue;
        }

        int idx = allMappingOrder.indexOf(map.getName());
        if (idx != -1) {
          int orginalIdx = children.indexOf(map);
          children.remove(map);

          boolean find = false;
          for (int j = idx - 1; j > -1; j--) {
            String key = allMappingOrder.get(j);
            IMapInfo existmap = mapping.tryGetMapping(key);
            if (existmap != null && doc.existsControl(key)) {

              int pos = children.indexOf(existmap);
              if (pos != -1) {
                children.add(pos + 1, map);
                find = true;
                break;
              }
            }
          }

          // When no earlier ordered entry with a control is found in children, the entry goes back
          // to its old index.
          if (!find && orginalIdx != -1) {
            children.add(orginalIdx, map);
          }
        }
      }

    }
    catch (Exception ep) {
      logger.error("SortMapping", ep);
    }
  }
  
  /**
   * Steps from idx one node at a time, forward or backward, skipping unusable nodes and nodes
   * whose element resolves to null, and returns the first resolved element. Example: from idx 0
   * forward, with node 1 missing and node 2 usable, it returns node 2's element. Running past the
   * end of the list while moving forward returns null.
   */
  private XdmElement findAdjacentElement(int idx, List<OutlineNode> list, boolean forward) {
	  XdmElement nextElement = null;
	  
	  int cursor = idx;
	  
		while (nextElement == null) {    
	        if (forward)//向后找元素
	          cursor++;
	        else 
	          cursor--;
	        
	        if (cursor >= list.size()) {//未找到，返回null
	          nextElement = null;
	          break;
	        }
	        
	        OutlineNode nextNode = list.get(cursor);        
	        if (!isNodeUsable(nextNode))   //跳过不可用节点
	          continue;
	        
	        nextElement = resolveElement(nextNode);
	      }
		
		return nextElement;
  }
  
  
  /**
   * Copies the part of the report's body that comes before its first outline element; the report's
   * node list must start with its DocumentStartNode. When the next node is not the end node, the
   * method finds the first usable later node's element and copies that element's preceding
   * siblings. When the next node is the end node, the whole body up to the first sectPr is copied.
   */
  private void mergeStartNode(MergeSetting set, Pair<ChildReport, XdmElement> curTag, WordDocument report) {

	DocumentStartNode startNode = null;
    List<OutlineNode> list = set.getReportNodes().get(curTag.getKey());
    startNode=(DocumentStartNode)list.get(0);
    if (startNode != null) {

      boolean needMergeBody = false;

      if (list.size() > 0) {
        if (!(list.get(1) instanceof DocumentEndNode)) {
          // Null here means no later node resolves to an element, so nothing is copied.
          XdmElement nextOther = findAdjacentElement(0, list, true);
          
          if(nextOther==null) {
      		logger.error("MergeStartNode没有对应的下一级节点");
			return;
          }

          XdmElement curElement = previousElement(nextOther);
          
          List<XdmElement> layers=new ArrayList<>();
          
          // Collects siblings backward from the element before the first outline element, until a
          // sectPr or the start of the parent, so the list runs from nearest to farthest.
          while(curElement!=null && !"sectPr".equals(curElement.getLocalName())) {
        	  layers.add(curElement);
        	  curElement=previousElement(curElement);
          }
          
          
          // Appending in reverse restores document order. Example: collected [p3, p2, p1] are
          // appended as p1, p2, p3.
          for (int i = layers.size()-1; i >= 0; i--) {
              XdmElement node1;
              try {
                // importNode makes a deep copy owned by the target document; a failed import is
                // printed and that element is left out.
                node1 = (XdmElement) _bodyElement.getOwnerDocument().importNode(layers.get(i), true);
                appendElement(curTag.getKey(), node1);
              }
              catch (DataModelException e) {
                e.printStackTrace();
              }
              
          }
        }
        else {
          needMergeBody = true;
        }
      }
      else {
    	  needMergeBody = true;
      }    
        

      if (needMergeBody) {
    	  
        List<XdmElement> layers=new ArrayList<>();
        
        XdmElement body =XdmHelper.Element(report, _bodyPath);
        
        // Stops at the first sectPr child, so the child report's final section properties are not
        // copied and the target keeps its own.
        for (XdmElement element : body.elements()){
          
          if ("sectPr".equals(element.getLocalName()))
            break;
          
          layers.add(element);
        }        
        
        for (int i = 0; i <layers.size(); i++) {
            XdmElement node1;
            try {
              node1 = (XdmElement) _bodyElement.getOwnerDocument().importNode(layers.get(i), true);
              appendElement(curTag.getKey(), node1);
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }
            
        }
      }
    }
  } 
  
  
  //取上一个元素
  private XdmElement previousElement(XdmElement element) {
	  // Returns the previous sibling of element as an element, or null for null input or when
	  // there is no previous sibling.
	  if(element==null)
		  return null;
	  
	  XdmNode node=element.getPreviousSibling(); 
	  while(node!=null) {
		  XdmElement parg=(XdmElement) node;
		  if(parg!=null)
			  return parg;
		  node=node.getPreviousSibling();
	  }
	  return null;
  }
  
  
  /**
   * Appends an imported element to the target body after giving its paragraphs the source report's
   * default paragraph style, then applies run style processing, binding checks and
   * numbered-paragraph collection. Reports are compared with _firstReport by identity, and only
   * other reports get run style processing and binding checks. Any exception is logged and
   * swallowed, and by then the element may already be in the body.
   */
  private void appendElement(ChildReport currReport, XdmElement element) {
    try {
      WdStyle defaultStyle = currReport.getThisDocument().getStylesDocument().getNormalParagraphStyle();

      // A paragraph element is added to the list itself, in addition to its paragraph descendants.
      List<XdmElement> paragraphs = XdmHelper.descendants(element, WordDocument.p);
      if ("p".equals(element.getLocalName()))
        paragraphs.add(element);

      for (XdmElement pg : paragraphs) {
        XdmElement prElement = XdmHelper.element(pg, WordDocument.pPr, null);
        // Only paragraphs that have pPr but no pStyle get the style, and paragraphs without pPr
        // are left as they are. Without an explicit style they would take the target's normal
        // style, which can differ from the source report's.
        if (prElement != null && XdmHelper.element(prElement, "pStyle") == null && defaultStyle != null) {
          // 增加默认段落样式
          XdmElement pElement = prElement.getOwnerDocument().createElement(prElement.getPrefix(),"pStyle", prElement.getNamespaceURI());
          prElement.appendChild(pElement);
          pElement.setAttribute(WordDocument.val, defaultStyle.getStyleId());
        }
      }

      _bodyElement.appendChild(element);
      if(_firstReport != currReport) {
        currReport.getStyles().processRunStyle(element);
      }
      
      // Controls logged by the target since the last clear are checked against the source report's
      // binding values and then cleared, so each batch is checked once.
      if(currReport != _firstReport && _targetDocument.isLoggingNewControl() && _targetDocument.getNewControls().size() > 0){
        checkBindingValues(currReport, currReport.getThisDocument(), _targetDocument.getNewControls());
        _targetDocument.getNewControls().clear();
      }
      
      // Numbered paragraphs are recorded for buildMergedTree, with _currentReport, the synthetic
      // target report, as the first-report argument.
      collectParagraphs(element, currReport, _currentReport);
    }
    catch (Exception e) {
      logger.error(e.getMessage());
    }
  }
  
  /**
   * Copies the body content that follows the last usable outline node before the report's
   * DocumentEndNode, up to the body's sectPr. Example: nodes [Start, h1, h2 missing, End] give h1,
   * so everything after h1's element is appended. Reaching a start or section node while walking
   * back copies nothing, because that content belongs to those nodes.
   */
  private void mergeEndNode(MergeSetting set, Pair<ChildReport, XdmElement>  curTag) {    
    List<OutlineNode> list = set.getReportNodes().get(curTag.getKey());
    
    DocumentEndNode endNode = null;
    int endIdx = 0;

    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i) instanceof DocumentEndNode) {
        endNode = (DocumentEndNode) list.get(i);
        endIdx = i;
        break;
      }
    }

    if (endNode != null) {
      XdmElement preNode = null;
      OutlineNode preDocNode = null;
      while (endIdx > 0) {
        endIdx--;
        preDocNode = list.get(endIdx);
        if (preDocNode instanceof DocumentStartNode || preDocNode instanceof SectionNode)
          return;

        if (isNodeUsable(preDocNode)) {
          break;
        }
      }
      
      if(preDocNode == null) {
        return;
      }
      
      preNode = resolveElement(preDocNode);
      if (preNode == null) {
  		logger.error("MergeEndNode没有对应的上一级节点");
		return;
      }
      
      // Siblings after the resolved element are imported one by one until a sectPr or the end of
      // the parent.
      XdmElement node=(XdmElement) preNode.getNextSibling();
      while(node!=null && !"sectPr".equals(node.getLocalName())) {
        try {
          
          XdmElement element = (XdmElement) _bodyElement.getOwnerDocument().importNode(node, true);
          appendElement(curTag.getKey(), element);
          
          node=(XdmElement) node.getNextSibling();
          
        }
        catch (DataModelException e) {
          e.printStackTrace();
        }
        
      }
      
      
    }
  }

  
  /**
   * Appends the element a section node refers to, then copies the body content that follows it up
   * to the next usable outline node of the same report, merging content control mappings for every
   * copied element. A paragraph inside a body-level control is replaced by that control, unless
   * the control maps to a section, in which case nothing is copied.
   */
  private void mergeSimpleNode(MergeSetting set, Pair<ChildReport, XdmElement> curTag, DocumentMapping currMapping) throws CompilationException, EvaluationException, DataModelException {
	 
    XdmElement nextElement=curTag.getValue();
    if (nextElement != null) {
      boolean notProcess = false;
      
		if (WordDocument.p.equals(nextElement.getNodeName())) {
			WdContentControl control = findContentControl(nextElement);
			if (control != null) {
				IMapInfo map = currMapping.tryGetMapping(control.getTag());
				if (map != null) {
					// 段落所在控件对应section时不合并，否则以控件代替段落合并
					if (map instanceof MapSection) {
						notProcess = true;
					} else {
						nextElement = control;
					}
				}
			}
		}

      if (notProcess)
        return;

      XdmElement element = (XdmElement) _bodyElement.getOwnerDocument().importNode(nextElement, true);
      appendElement(curTag.getKey(), element);
      // Mappings of the content controls in the copied element are moved into the target mapping.
      mergeContentControl(curTag.getKey(), curTag.getKey().getThisDocument(), nextElement);

      MapSection mapSection = null;
      boolean isRepeat = false;
      // When the element is directly followed by a control mapped to a section, copying stops here
      // if the report outline has that section as its own node. The exception is a repeatable
      // section whose tag equals the current element's control tag, which isRepeat lets the copy
      // continue into.
      WdContentControl nextControl = nextElement.getNextSibling() instanceof WdContentControl ? (WdContentControl) nextElement.getNextSibling() : null;
      if (nextControl != null) {
        String tag = nextControl.getTag();
        String parentTag = XdmHelper.GetContentControlTag(nextElement);

        IMapInfo map = currMapping.tryGetMapping(tag);
        if (map != null && map instanceof MapSection) {
          mapSection = (MapSection) map;

          if (mapSection != null && mapSection.isRepeatable() && parentTag != null && parentTag.equals(tag))
            isRepeat = true;

          if (curTag.getKey().getOutline().containsOutline(tag) && !isRepeat)
            return;
        }
      }
      
    // Locates the current element among the report's outline nodes and inspects the nodes after it
    // to decide where copying stops.
    List<OutlineNode> list = set.getReportNodes().get(curTag.getKey());
    outer:
    for(int i = 0; i < list.size(); i++)
    {
      XdmElement currElm = getNodeElement(list.get(i));
      if(!curTag.getValue().equals(currElm))
        continue;

      int nextIdx = i + 1;
      // When the element's node is last in the list, this is logged, since there is no later
      // boundary to copy up to.
      if(nextIdx >= list.size()) {
        logger.error("MergeSimpleNode nextNode:" + nextElement.toString() + " is null. ");
        continue;
      }

      OutlineNode nextNode = list.get(nextIdx);
      // A directly following end node leaves the trailing content to mergeEndNode.
      if(nextNode instanceof DocumentEndNode){
        return;
      }

      do {
        if(isNodeUsable(nextNode)){
          XdmElement usableElement = resolveElement(nextNode);
          // Several outline nodes can resolve to the same body element, for example nodes inside
          // one body-level control. Copying then runs up to the first later node whose element
          // differs, and mergedElements keeps elements shared by such nodes from being copied
          // twice.
          if(curTag.getValue().equals(usableElement)){
            // 如果下一个位置为同一个元素，那么向后寻找直到找到内容不同的位置
            XdmElement endElement = null;
            for(int pos = nextIdx + 1; pos < list.size(); pos++){
              OutlineNode tmpNode = list.get(pos);
              XdmElement tmpElement = resolveElement(tmpNode);
              if(tmpElement != null){
                if(tmpElement != currElm){
                  endElement = tmpElement;
                  break;
                }
              } else if(tmpNode instanceof DocumentEndNode){
                break;
              }
            }

            if(endElement != null) {
              for(XdmElement nxtElm = XdmHelper.nextElement(currElm); nxtElm != null && !endElement.equals(nxtElm) && !"sectPr".equals(nxtElm.getLocalName()); nxtElm = XdmHelper.nextElement(nxtElm)) {
                if(!mergedElements.contains(nxtElm)){
                  mergedElements.add(nxtElm);
                  XdmElement subElement = (XdmElement) _bodyElement.getOwnerDocument().importNode(nxtElm, true);
                  appendElement(curTag.getKey(), subElement); 
                  mergeContentControl(curTag.getKey(), curTag.getKey().getThisDocument(), nxtElm);
                }
              }
            }
            continue outer;
          }

          // 遇到已合并的其他section时结束
          WdContentControl control = usableElement instanceof WdContentControl ? (WdContentControl) usableElement : null;
          // Copying stops before content owned by a section that has already been merged, unless
          // that control is the same repeatable section that follows the current element.
          if (control != null && sectionIds.contains(control.getTag())
              && (mapSection == null || !mapSection.getName().equals(control.getTag()) || !mapSection.isRepeatable()))
            return;

          // Copies every body sibling between the current element and the next usable node's
          // element, stopping early at a sectPr.
          for(XdmElement nxtElm = XdmHelper.nextElement(currElm); nxtElm != null && !nxtElm.equals(usableElement) && !"sectPr".equals(nxtElm.getLocalName()); nxtElm = XdmHelper.nextElement(nxtElm)) {
            XdmElement subElement = (XdmElement) _bodyElement.getOwnerDocument().importNode(nxtElm, true);
            appendElement(curTag.getKey(), subElement);
            mergeContentControl(curTag.getKey(), curTag.getKey().getThisDocument(), nxtElm);
          }
          continue outer;
        }

        // Unusable nodes are passed over; running off the list or onto an end node ends the method
        // without copying.
        nextIdx++;
        if(nextIdx >= list.size()){
          return;
        }
        nextNode = list.get(nextIdx);
      } while(!(nextNode instanceof DocumentEndNode));
      return;
    }

        return;
    }
  }
  
  
  /**
   * Source elements already copied by mergeSimpleNode when several outline nodes share one body
   * element.
   */
  private Set<XdmElement>  mergedElements = new HashSet<>();
  /**
   * Paragraph ids of section nodes already merged; because this is a list, each lookup scans it
   * linearly.
   */
  private List<String> sectionIds = new ArrayList<>();
  /**
   * Numbered paragraphs copied into the target, in the order they were appended, later grouped by
   * buildMergedTree.
   */
  private List<WdParagraph> collectedParagraphs = new ArrayList<>();
 
  /**
   * Records every paragraph with list numbering found in element, or element itself when it is a
   * paragraph, and tags each with the report it came from. Null arguments or documents raise
   * exceptions, which appendElement catches and logs.
   */
  private void collectParagraphs(XdmElement element, ChildReport currReport, ChildReport firstReport) throws Exception  {

	    if (element == null)
	    	throw new  Exception("element is null.");
	    if (currReport == null)
	        throw new  Exception("currReport is null.");	 
	    if (firstReport == null)
	        throw new  Exception("currReport is null.");	 
	    
	    WordDocument currDocument = currReport.getThisDocument();
	    WordDocument firstDocument = firstReport.getThisDocument();
	    
	    if (currDocument == null || firstDocument == null)
	        throw new  Exception("WordDocument is null, currDocument：" + currReport.getFileName());	
	    
	    List<WdParagraph> pList = new ArrayList<>();

    if (element instanceof WdParagraph) {
        WdParagraph p = (WdParagraph) element;
        if (hasNumbering(p)) {
          p.setReport(currReport);
          pList.add(p);
          collectedParagraphs.add(p);
        }
      }
    else {
        List<XdmElement> paragraphs = XdmHelper.descendants(element, WordDocument.p);        
        for (XdmElement pg : paragraphs) {

          WdParagraph p = (WdParagraph) pg;
          if (p != null && hasNumbering(p)) {
            p.setReport(currReport);

            pList.add(p);

            collectedParagraphs.add(p);

          }
        }
    }
  }
  
  /**
   * A paragraph counts as numbered only when its own pPr has a numPr child.
   */
  private boolean hasNumbering(WdParagraph p) {
    if (p == null)
      return false;

    String[] path = { "pPr", "numPr" };
    XdmElement element = XdmHelper.Element(p, path);

    if (element == null)
      return false;

    return true;
  }
  

  /**
   * Maps an outline node to the body-level element that stands for it. For a section node the
   * element is climbed until its parent is the body, so a paragraph inside a table cell yields the
   * table. For other nodes the enclosing body-level content control is returned when there is one,
   * otherwise the element itself. A node without an element gives null.
   */
  private XdmElement resolveElement(OutlineNode subNode) {
    
	    XdmElement element =  getNodeElement(subNode);
	    if (element == null)
	      return null;
	    
	    if(subNode instanceof SectionNode) {//如果是section，取body下的顶层元素
	    	
			while (element.getParent() != null) {
				if("body".equals((element.getParent().getLocalName())))
					break;
				
				element=element.getParent();
			}
	    		    	
	    	return element;
	    }

	    WdContentControl control = findContentControl(element);
	    if (control != null)
	      return control;
	      
    return element;
  }  

  /**
   * Walks from element through its ancestors, itself included, and returns the first sdt whose
   * parent is the body, passing over controls nested inside other content. Example: a paragraph in
   * an sdt that sits inside a body-level sdt returns the outer one. Reaching the document node
   * gives null.
   */
  private WdContentControl findContentControl(XdmElement element) {
    XdmElement nextNode =  element;
    
    while (nextNode !=  null && nextNode.getNodeType() != XdmNodeType.Document) {
      if ("sdt".equals(nextNode.getLocalName())) {
        XdmElement parent = nextNode.getParent();
        if (parent != null && "body".equals(parent.getLocalName())) {
          return (WdContentControl) nextNode;
        }
      }
      nextNode =  nextNode.getParent();
    }
    
    return null;
  }
  

  /**
   * Node tags come in two forms, a bare element or a pair of report and element; any other tag, or
   * no tag, gives null.
   */
  private XdmElement getNodeElement(OutlineNode node) {
    if (node == null)
      return null;
    
    XdmElement nodeTarget = null;
    if(node.getTag() instanceof XdmElement){
      nodeTarget = (XdmElement)node.getTag();
    }
    else if(node.getTag() instanceof Pair){
      nodeTarget = (XdmElement) ((Pair<ChildReport,XdmElement>)node.getTag()).getValue();
    }
    
    return nodeTarget;
  }
  
  /**
   * File-based route. The output starts as a copy of the first report, opened with default options
   * and trimmed to its outline range by prepareOutline, and each further report is then merged
   * whole by mergeChildReport in list order. The first failing report stops the merge with an
   * error message, and in that case nothing is saved.
   */
  private boolean mergeToFile(List<ChildReport> templateDocxs, String mergedFileName)
      throws IOException, ValidateException, CompilationException,
      EvaluationException, DataModelException, URISyntaxException {
    if (templateDocxs.size() == 0) {
      setLeveledMessage("没有需要合并的模板文件", MsgLevel.Error);
      return false;
    }
    if (templateDocxs.size() == 1) {
      setLeveledMessage("只有一个模板文件，不要合并！", MsgLevel.Error);
      return false;
    }

    File tmp = new File(mergedFileName);
    if (tmp.exists()) {
      String newName = mergedFileName + "_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd-HHmmss");
      FileUtils.moveFile(tmp, new File(newName));
      setInfoMessage("合并后模板文件已存在，源文件备份为：" + newName);
    }

    // 复制第一个报告文件
    FileUtils.copyFile(new File(templateDocxs.get(0).getFullName()), tmp);

    setInfoMessage("正在生成合并文件：" + mergedFileName);

    _targetDocument = new WordDocument();

    _targetDocument.open(mergedFileName);
    headerReferences.clear();
    footerReferences.clear();

    if (!prepareOutline(_targetDocument, templateDocxs.get(0))) {
      return false;
    }

    // Here the body is looked up as a direct child of the document element.
    _bodyElement = XdmHelper.element(_targetDocument.getDocumentElement(), "body");
    _sectPrElement = XdmHelper.element(_bodyElement, "sectPr");

    for (int i = 1; i < templateDocxs.size(); i++) {
      ChildReport report = templateDocxs.get(i);
      if (!mergeChildReport(report)) {
        setLeveledMessage("合并报告异常终止：" + report.getReportTitle(), MsgLevel.Error);
        return false;
      }
    }

    Map<String, Boolean> ids = collectHeaderFooterRelations(_targetDocument.getDocumentPart());

    if (_targetDocument != null && _targetDocument.getDocumentElement() != null)
      collectRelationRefs((XdmElement) _targetDocument.getDocumentElement());

    fixRelationshipIds(ids);

    Iterator<XdmElement> sdts = XdmHelper.descendants(_targetDocument, WordDocument.sdt).iterator();
    while (sdts.hasNext()) {
      WdContentControl control = (WdContentControl) sdts.next();
      if (control != null)
        control.setId(null);
    }

    // The save happens once, after every report and the header/footer fix-up; auto-save before
    // close is turned off afterwards.
    _targetDocument.save(mergedFileName);
    _targetDocument.setAutoSaveBeforeClose(false);

    setInfoMessage("全部合并完成！");

    return true;
  }

  /**
   * Repoints headerReference and footerReference elements so each names an existing relationship
   * of its own kind. ids maps relationship ids of the main part to true for headers and false for
   * footers, and a null or empty map removes all collected references. Otherwise one default
   * header id and one default footer id are chosen, and every reference whose id is not a
   * relationship of its own kind gets that id. When either default cannot be found, all references
   * are removed.
   */
  private void fixRelationshipIds(Map<String, Boolean> ids) {
	  
    if (ids == null || ids.size() == 0) {
      for (XdmElement node : headerReferences)// 如果没有，那么立即删除
      {
        XdmElement parent = node.getParent();
        parent.removeChild(node);
      }

      for (XdmElement node : footerReferences) // 如果没有，那么立即删除
      {
        XdmElement parent = node.getParent();
        parent.removeChild(node);
      }
    
      return;
    }

    String defaultTarget = null;
    boolean find = false;
    // The default header is the first reference that points at a real header relationship,
    // replaced by each later valid one until a reference of type default is met. Example: valid
    // references with ids X (type even) and then Y (type default) give Y, and a later default
    // reference is ignored.
    for (XdmElement node : headerReferences) {
    	
    	String idStr=node.getAttributeValue("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    	if(StringUtils.isEmpty(idStr))
    		continue;
    	
      Boolean b = ids.get(idStr);
      if (b == null || !b)
        continue;

      if (defaultTarget == null) {
    	defaultTarget = idStr;
        Object type = node.getAttributeValue("type","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        find = "default".equals(type);
      }
      else {
        if (!find) {
        	defaultTarget = idStr;
          Object type = node.getAttributeValue("type","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
          find = "default".equals(type);
        }
      }
    }

    String defaultFooterTarget = null;
    boolean findFooter = false;
    for (XdmElement node : footerReferences) {
    	
    	String idStr=node.getAttributeValue("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    	if(StringUtils.isEmpty(idStr))
    		continue;
    	
      Boolean b = ids.get(idStr);
      // For footers, only ids mapped to false, meaning footer relationships, are candidates.
      if (b == null || b)
        continue;

      if (defaultFooterTarget == null) {
        defaultFooterTarget = idStr;
        Object type = node.getAttributeValue("type","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        findFooter = "default".equals(type);
      }
      else {
        if (!findFooter) {
          defaultFooterTarget = idStr;
          Object type = node.getAttributeValue("type","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
          findFooter = "default".equals(type);
        }
      }
    }

    // With no valid reference, any header relationship id from the map is used; with several of
    // them, HashMap iteration order decides which one.
    if (defaultTarget == null) {
      // 随便一个id
      for (String p : ids.keySet()) {
        if (ids.get(p)) {
        	defaultTarget = p;
          break;
        }
      }
    }

    if (defaultFooterTarget == null) {
      for (String p : ids.keySet()) {
        if (!ids.get(p)) {
        	defaultFooterTarget = p;
          break;
        }
      }
    }

    if (defaultTarget != null && defaultFooterTarget != null) {
      for (XdmElement node : headerReferences) {
    	  String idStr=node.getAttributeValue("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    	  // A header reference with an empty id, or an id that is not a header relationship, is
    	  // rewritten. Example: with a header relationship X and a footer relationship Z, header
    	  // references X and Q leave X alone and change Q to X.
    	  Boolean b = false;
    	  if (!StringUtils.isEmpty(idStr))
    		  b = ids.get(idStr);
      
    	  if (b != null && b)
    		  continue;

    	  node.setAttribute("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships", defaultTarget);
      }

      for (XdmElement node : footerReferences) {
    	  String idStr=node.getAttributeValue("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    	  // Footers mirror this: a reference keeps its id only when that id maps to false, and
    	  // empty, unknown or header ids get the default footer id.
    	  Boolean b = null;
    	  if (!StringUtils.isEmpty(idStr))
    		  b = ids.get(idStr);
    	  if (b != null && !b)
    		  continue;

    	  node.setAttribute("id","http://schemas.openxmlformats.org/officeDocument/2006/relationships", defaultFooterTarget);
      }
    }
    else {
      for (XdmElement node : headerReferences) // 如果没有，那么立即删除
      {
        XdmElement parent = node.getParent();
        parent.removeChild(node);
      }

      for (XdmElement node : footerReferences) // 如果没有，那么立即删除
      {
        XdmElement parent = node.getParent();
        parent.removeChild(node);
      }
    }
  }

  /**
   * Filled by collectRelationRefs and cleared when a merge starts.
   */
  private List<XdmElement> headerReferences = new ArrayList<>();
  private List<XdmElement> footerReferences = new ArrayList<>();

  /**
   * Reads the part's relationships of the header and footer types into one map, with header ids
   * mapped to true and footer ids to false. A read error for either type is printed and that type
   * is left out. A null part gives an empty map, which makes fixRelationshipIds drop all
   * references.
   */
  private Map<String, Boolean> collectHeaderFooterRelations(PackagePart part) {
	  
    Map<String, Boolean> ids = new HashMap<>();
    if (part != null) {
      try {
        Iterator<PackageRelationship> itor = part.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header").iterator();
        while (itor.hasNext()) {
          PackageRelationship r = itor.next();
          ids.put(r.getId(), true);
        }
      }
      catch (InvalidFormatException e) {
        e.printStackTrace();
      }
      
      try {
        Iterator<PackageRelationship> itor = part.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer").iterator();
        while (itor.hasNext()) {
          PackageRelationship r = itor.next();
          ids.put(r.getId(), false);
        }
      }
      catch (InvalidFormatException e) {
        e.printStackTrace();
      }

    }

    return ids;
  }

  /**
   * The merged document under construction; mergeAllReports sets it to null after closing it.
   */
  private WordDocument _targetDocument;
  /**
   * The target's body element, where every merged element is appended.
   */
  private XdmElement _bodyElement;
  /**
   * The body's trailing section properties, put back at the end of the body after content is
   * appended.
   */
  private XdmElement _sectPrElement;
  private ChildReport _templateReport;//模板文档
  /**
   * The synthetic report that stands for the target in mergeAllReports.
   */
  private ChildReport _currentReport;// 当前文件
  /**
   * Set once the missing-binding error has been reported, so checkBindingValues raises it once per
   * instance; neither route resets it.
   */
  private boolean _duplicateWarned;

  /**
   * Recursively walks every element below parent. Attributes in the private namespace are removed,
   * and elements named id in the WordprocessingML main namespace are removed without being
   * visited. headerReference and footerReference elements are added to their lists before their
   * own children are walked.
   */
  private void collectRelationRefs(XdmElement parent) throws DataModelException {
    XdmNode following = null;
    for (XdmNode nextNode = (XdmNode) parent.firstChild(); nextNode != null; nextNode = following) {
      // The next sibling is read before the current node may be removed, so a removal does not cut
      // the walk short.
      following = nextNode.nextSibling();
      if (nextNode.isElement()) {
        // 移除私有命名空间的属性
        for (Node attr : nextNode.getAttributes()) {
          if ("http://www.gbicc.net".equals(((XdmNode) attr).getNamespaceURI())) {
            XdmAttribute xdmAttr = (XdmAttribute) attr;
            if (xdmAttr != null) {
              ((XdmElement) nextNode).removeAttributeNode(xdmAttr);
            }
          }
        }

        String str = nextNode.getLocalName();
        if ("id".equals(str) && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(nextNode.getNamespaceURI())) {
        	parent.removeChild(nextNode);
		}else {
        if ("headerReference".equals(str) && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(nextNode.getNamespaceURI())) {
          headerReferences.add((XdmElement) nextNode);
        }

        else if ("footerReference".equals(str) && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(nextNode.getNamespaceURI())) {
          footerReferences.add((XdmElement) nextNode);
        }

        XdmElement xel = (XdmElement) nextNode;
        if (xel != null) {
          collectRelationRefs(xel);
        }
        }
      }
    }
  }

  /**
   * Prepares the first report for the file route. A checked root means the whole report is taken,
   * so nothing is trimmed. Otherwise the report must have a template, and the outline rebuilt from
   * the opened document must have as many nodes as the report's stored outline; the stored
   * checked, start and end flags are then copied across by position before trimming. Example: a
   * stored outline of 12 nodes against a rebuilt one of 11 stops the merge.
   */
  private boolean prepareOutline(WordDocument report, ChildReport currReport) {
	  
    if (currReport.getOutline().getRootNode().getChecked()) {
      return true;
    }

    if (report.getTemplate() == null) {
      setInfoMessage("第一份文档必须为Word报告，含内嵌XBRL信息！");
      return false;
    }

      OutlineTree outline = currReport.getOutline();
      OutlineTree tmpOutline = new OutlineTree();
      tmpOutline.setCacheWdParagraph(true);
      tmpOutline.getRootNode().setText("重新生成的Tree，更改WordDocument的段落outline信息");
      tmpOutline.loadOutline(report);

      List<OutlineNode> refOutline = outline.getOutlineList();
      List<OutlineNode> outlist = tmpOutline.getOutlineList();

      if (refOutline.size() != outlist.size()) {
        setInfoMessage("第一份报告的大纲信息发生变化，合并终止!");
        return false;
      }

      for (int i = 0; i < outlist.size(); i++) {
        outlist.get(i).setChecked(refOutline.get(i).getChecked());
        outlist.get(i).setStart(refOutline.get(i).isStart());
        outlist.get(i).setEnd(refOutline.get(i).isEnd());
      }

      trimOutlineContent(report, outlist);

    return true;
  }

  /**
   * Cuts the document down to the selected outline range. Body content before the first
   * start-marked node, and from the end boundary onward, is removed. Section mappings whose
   * controls are no longer in the document are then dropped from the mapping and from the binding
   * part.
   */
  private void trimOutlineContent(WordDocument currDocument, List<OutlineNode> outlist) {
    // 清除大纲起始节点之前的内容
    for (int i = 0; i < outlist.size(); i++) {
      OutlineNode cnode = outlist.get(i);
      // Only the first node marked as start is used; when that node is a DocumentStartNode the
      // range begins at the top and nothing is removed.
      if (cnode.isStart()) {
        if (!(cnode instanceof DocumentStartNode)) {
          OutlineNode snode = cnode;
          // A start node marked missing is replaced by the next node that is not missing.
          if (cnode.isMissing()) { //如果节点已被删除，那么取下一个可用节点
            for (int j = i + 1; j < outlist.size(); j++) {
              OutlineNode tmpNode = outlist.get(j);
              if (!tmpNode.isMissing()) {
                snode = tmpNode;
                break;
              }
            }
          }

          if (!snode.isMissing() && snode.getTag() != null) {
            XdmElement currElm = (WdParagraph) snode.getTag();
            while(currElm.getParent().getLocalName() != "body"){
              currElm = currElm.getParent();
            }
            if(currElm.getParent().getLocalName() == "body"){
              XdmElement parent = currElm.getParent();
              // Siblings before the start element are collected first and removed afterwards, so
              // the sibling walk is not disturbed by the removal.
              List<XdmNode> toRemove = new ArrayList<>();
              XdmNode firstChild = parent.getFirstChild();
              while(firstChild != null && firstChild != currElm){
                toRemove.add(firstChild);
                firstChild = firstChild.getNextSibling();
              }
              for(XdmNode node : toRemove){
                parent.removeChild(node);
              }
            } else {
              setInfoMessage("报告合并，清除开始章节前内容失败!");
            }
          }

        }

        break;
      }
    }

    // 清除大纲结束节点之后的内容
    for (int i = 0; i < outlist.size(); i++) {
      OutlineNode cnode = outlist.get(i);
      if (!cnode.isEnd()) {
        continue;
      }
      if (!(cnode instanceof DocumentEndNode)) {
        OutlineNode enode = null;
        int endIdx = -1;
        // For a checked end node the range includes its subtree, so the boundary is the next node
        // at the same or a higher outline level. Example: a checked level-2 end node followed by
        // levels 3, 3, 2 ends at that level-2 node. An unchecked end node is itself the boundary.
        if (cnode.getChecked()) { //如果节点被选中，那么取其后第一个同级或更高级的节点
          for (int j = i + 1; j < outlist.size(); j++) {
            OutlineNode tmpNode = outlist.get(j);
            if (tmpNode.getOutline() <= cnode.getOutline()) {
              endIdx = j;
              enode = tmpNode;
              break;
            }
          }
        } else {
          enode = cnode;
        }

        if (enode != null) {
          if (enode.isMissing()) {
            for (int j = endIdx + 1; j < outlist.size(); j++) {
              OutlineNode tmpNode = outlist.get(j);
              if (!tmpNode.isMissing()) {
                enode = tmpNode;
                break;
              }
            }
          }

          if (!enode.isMissing() && enode.getTag() != null) {
              XdmElement currElm = (WdParagraph) enode.getTag();
              while(currElm.getParent().getLocalName() != "body"){
                currElm = currElm.getParent();
              }
              if(currElm.getParent().getLocalName() == "body"){
                XdmElement parent = currElm.getParent();
                // Everything from the boundary element onward is removed except the body's last
                // child.
                XdmNode lastChild = parent.getLastChild();
                List<XdmNode> toRemove = new ArrayList<>();
                for (XdmNode node = currElm; node != null; node = node.nextSibling()) {
                  if(node != lastChild)
                    toRemove.add(node);
                }
                for(XdmNode node : toRemove){
                  parent.removeChild(node);
                }
              } else {
                  setInfoMessage("报告合并，清除结束章节前内容失败!");
              }
          }
        }
      }
      break;
    }

    HashSet<String> removedSections = new HashSet<String>();

    // 删除大纲外的section，并记录被删除的section
    List<IMapInfo> mapItems = currDocument.getMapping().getMapItems();
    // Walks the mapping items backward so removals do not shift entries still to be visited. A
    // section is kept when its control is rooted in the document, when one of its first ten child
    // entries has a rooted control, or when its primary section passes the same test. Otherwise it
    // leaves the mapping list and cache, and its name is recorded.
    for (int i = mapItems.size() - 1; i > -1; i--) {
      IMapInfo map = mapItems.get(i);
      if (map != null && map instanceof MapSection) {
        MapSection mapping = (MapSection) map;
        if (mapping != null) {
          WdContentControl currControl = (WdContentControl) currDocument.getContentControlFromName(mapping.getName());
          if (currControl != null && currControl.isRooted() || hasRootedChild(currDocument, mapping)) {
            continue;
          }

          String primarySection = mapping.getPrimarySection();
          if (!StringUtils.isEmpty(primarySection)) {
            WdContentControl primaryControl = (WdContentControl) currDocument.getContentControlFromName(primarySection);
            MapSection primaryMapping = (MapSection) currDocument.getMapping().getMapping(primarySection);
            if (primaryControl != null && primaryControl.isRooted() || hasRootedChild(currDocument, primaryMapping)) {
              continue;
            }
          }

          currDocument.getMapping().getMapItems().remove(mapping);
          removeMapTree(mapping, currDocument.getMapping());

          removedSections.add(mapping.getName());
        }
      }
    }

    // A section mapping still in the list is removed only when its name was recorded above, so
    // the kept sections stay and the binding cleanup covers every removed one.
    for (int i = currDocument.getMapping().getMapItems().size() - 1; i > -1; i--) {
      IMapInfo map = currDocument.getMapping().getMapItems().get(i);
      if (map != null && map instanceof MapSection) {
        MapSection mapping = (MapSection) map;
        if (mapping != null && removedSections.contains(mapping.getName())) {
          currDocument.getMapping().getMapItems().remove(mapping);
          removeMapTree(mapping, currDocument.getMapping());
          continue;
        }
      }
    }

    // binding中的Section也要删除
    removeSectionBindings(removedSections, currDocument.getBindingDocument());
  }
  
  
  /**
   * Removes from the binding part every section element returned by selectElements whose tag
   * attribute is in ids; matches are collected first and removed afterwards.
   */
  private void removeSectionBindings(HashSet<String> ids, BindingDocument bindings) {
    if (bindings == null)
      return;

    List<XdmElement> sections = new ArrayList<>();
    for (XdmElement element : XdmHelper.selectElements(bindings.getDocumentElement(), new String[] { "section" })) {

      if (ids.contains(element.getAttributeValue("tag")))
        sections.add(element);
    }

    for (XdmElement element : sections) {
      XdmElement parent = element.getParent();
      parent.removeChild(element);
    }
  }
  
  /**
   * Drops the entry and all its descendants from docMap's lookup cache; detaching the entry from
   * its parent is left to the caller.
   */
  private void removeMapTree(IMapInfo mapping, DocumentMapping docMap) {
    if (mapping == null)
      return;
    
    docMap.removeCacheMap(mapping.getName());
    
    if(mapping.getChildren() != null){
      for (IMapInfo map : mapping.getChildren()) {
        removeMapTree(map, docMap);
      }
    }
  }
  
  
  /**
   * Registers the entry and all its descendants in docMap's cache, the counterpart of
   * removeMapTree.
   */
  private void cacheMapTree(IMapInfo mapping, DocumentMapping docMap) {
	    if (mapping == null)
	      return;
	   
	    docMap.cacheMap(mapping);

	    if(mapping.getChildren() != null){
	      for (IMapInfo map : mapping.getChildren()) {
	    	  cacheMapTree(map, docMap);
	      }
	    }
	  }

  /**
   * A null mapping counts as having no rooted child.
   */
  private boolean hasRootedChild(WordDocument doc, MapSection mapping) {
    if (mapping == null)
      return false;

    // 只检查前10个子节点
    for (int i = 0; i < 10 && i < mapping.getChildren().size(); i++) {
      IMapInfo tempMap = mapping.getChildren().get(i);
      WdContentControl currControl = (WdContentControl) doc.getContentControlFromName(tempMap.getName());

      if (currControl != null && currControl.isRooted())
        return true;
    }

    return false;
  }

  /**
   * Merges one whole child report into the target for the file route. The child's outline is
   * rebuilt and must match its stored outline in size; its flags are copied over, and the document
   * is trimmed unless the whole report is selected. After the compatibility check, bindings and
   * mappings are merged first, then the body content except its last child is appended, and the
   * target's sectPr is moved back to the end.
   */
  private boolean mergeChildReport(ChildReport report)
      throws ValidateException, IOException, URISyntaxException, CompilationException,
      EvaluationException, DataModelException {
    String file = report.getFullName();

    OpenXmlPictureBuilder picbuilder = new OpenXmlPictureBuilder();

    setInfoMessage("合并Word：" + report.toString() + " ...");


    WordDocument doc = new WordDocument();
    doc.open(file);

    picbuilder.AddNewImage(_targetDocument, doc);
    picbuilder.AddNewLink(_targetDocument, doc);

    // 比较当前文件的大纲与重新生成的大纲是否一致
    OutlineTree outline = report.getOutline();
    OutlineTree tmpOutline = new OutlineTree();
    tmpOutline.setCacheWdParagraph(true);
    tmpOutline.getRootNode().setText("重新生成的Tree，更改WordDocument的段落outline信息");
    tmpOutline.loadOutline(doc);

    List<OutlineNode> refOutline = outline.getOutlineList();
    List<OutlineNode> outlist = tmpOutline.getOutlineList();

    if (refOutline.size() != outlist.size()) {
      setInfoMessage("子报告的大纲信息发生变化，合并终止!");
      return false;
    }

    for (int i = 0; i < outlist.size(); i++) {
      outlist.get(i).setChecked(refOutline.get(i).getChecked());
      outlist.get(i).setStart(refOutline.get(i).isStart());
      outlist.get(i).setEnd(refOutline.get(i).isEnd());
    }

    if (!outline.getRootNode().getChecked())
      trimOutlineContent(doc, outlist);

    if (!checkTemplateCompatible(doc))
      return false;

    DocumentMapping targetMapping = _targetDocument.getMapping();
    DocumentMapping currMapping = doc.getMapping();

    mergeBindings(doc);

    mergeMappings(report, doc);

    XdmElement body = XdmHelper.element(doc.getDocumentElement(), "body");
    // Elements named id are stripped from the child body before copying, so their values do not
    // enter the target.
    Iterator<XdmElement> removeItor = XdmHelper.descendants(body, WordDocument.id).iterator();
    while (removeItor.hasNext()) {
      XdmNode removeNode = removeItor.next();
      removeNode.getParent().removeChild(removeNode);
    }

    // The child body's last child is skipped; every other element is imported and appended.
    XdmNode lastElement = body.getLastChild();

			for (XdmElement xx : body.elements()) {
				if (xx == lastElement)
					continue;
				try {
					XdmNode newNode = (XdmNode) _targetDocument.importNode(xx, true);
					_bodyElement.appendChild(newNode);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}

    // Appended content lands after the target's sectPr, so the sectPr is moved back to the end
    // after each report.
    if (_sectPrElement != null) {
      _bodyElement.removeChild(_sectPrElement);
      _bodyElement.appendChild(_sectPrElement);
    }

    setInfoMessage("部分完成：" + report.toString());

    return true;
  }

  /**
   * Moves each top-level mapping entry of the child into the target mapping. An entry whose name
   * already exists in the target replaces it: duplicates are reported, the old subtree leaves the
   * cache and its parent, and the child's entry is appended and cached. Example: a target section
   * S and a child section S leave only the child's S. Entries the target lacks are appended, and
   * also cached when the child's own lookup finds them.
   */
  private void mergeMappings(ChildReport currReport, WordDocument doc) throws CompilationException, EvaluationException, DataModelException {
	    DocumentMapping currMapping = doc.getMapping();
	    DocumentMapping targetMapping = _targetDocument.getMapping();

	    if (currMapping != null) {
	      for (IMapInfo subMap : currMapping.getMapItems()) {

	        IMapInfo mapInfo = targetMapping.tryGetMapping(subMap.getName());
	        IMapInfo mapInfo1 = currMapping.tryGetMapping(subMap.getName());
	        if (mapInfo != null) {
	          reportDuplicateItems(currReport, mapInfo, doc, subMap);
	          removeMapTree(mapInfo, targetMapping);
	          mapInfo.getParent().removeChild(mapInfo);
	          
	          targetMapping.appendChild(subMap);

	          cacheMapTree(subMap, targetMapping);
	        }
	        else if(mapInfo1 !=null){
	          reportDuplicateItems(currReport, mapInfo1, doc, subMap);
	          targetMapping.appendChild(subMap);
	          cacheMapTree(subMap, targetMapping);
	        }
	        
	        else{
	          targetMapping.appendChild(subMap);
	        }
	      }
	    }
	  }
  

  /**
   * Gathers the child mapping entries for the given section nodes and puts them into the target
   * mapping, replacing entries of the same name. Each node is looked up by its paragraph id, or by
   * its parent section tag when the id is empty; when neither resolves, the mappings of the
   * section element's sdt children are used instead.
   */
  private void mergeSections(ChildReport currReport, WordDocument doc, List<SectionNode> sections) throws CompilationException, EvaluationException, DataModelException {
	  
    DocumentMapping mapping = doc.getMapping();
    DocumentMapping targetMapping = _targetDocument.getMapping();

    List<IMapInfo> itemList = new ArrayList<>();

    for (SectionNode node : sections) {
    	
    	String key=StringUtils.isEmpty(node.getParagraphId())?node.getParentSectionTag():node.getParagraphId();
    	if("_SEC_d238647aa13045018964fc93da95284f" == key) {
    		int i = 2;
    	}
    	
      IMapInfo map = doc.getMapping().getMapping(key);

      if (map != null) {
        itemList.add(map);
        continue;
      }

      // 找不到时，取section下的控件对应的mapping
      XdmElement currElement = node.getOpenXmlElement();
      if (currElement != null) {
        List<XdmElement> subControls = XdmHelper.GetTypedChildren(currElement, WordDocument.sdt);

        for (XdmElement control : subControls) {
          WdContentControl subControl = (WdContentControl) control;

          String subKey = subControl.getTag();
          IMapInfo subMap = doc.getMapping().getMapping(subKey);
          if (subMap == null)
            continue;

          itemList.add(subMap);
        }
      }
    }

    // 无法直接通过paragraphId找到mapping,通过重新遍历寻找
    if (itemList.size() != sections.size()) {

      // When the number of entries found differs from the number of sections, the top-level
      // mapping items are scanned again for names equal to a section's paragraph id.
      for (IMapInfo map : doc.getMapping().getMapItems()) {
        if (itemList.contains(map))
          continue;

        for (SectionNode node : sections) {
          if (StringUtils.equals(node.getParagraphId(), map.getName())) {
            itemList.add(map);
            break;
          }
        }
      }
    }

    // 查找从属section，扩展itemList，从后向前查找
    for (int i = itemList.size() - 1; i > -1; i--) {
      // Secondary sections that share an entry's primary section are inserted right after it
      // unless already listed; the list is walked backward so insertions do not shift unvisited
      // entries. Each name is inserted at i + 1, so names X then Y end up as entry, Y, X.
      MapSection item = (MapSection) itemList.get(i);
      if (item == null || StringUtils.isEmpty(item.getPrimarySection()))
        continue;

      List<String> subControls = mapping.getContentOptionsWithMe(item.getPrimarySection());
      for (int j = 0; j < subControls.size(); j++) {
        String subControl = subControls.get(j);
        MapSection subItem = (MapSection) mapping.getMapping(subControl);
        if (subItem != null && !itemList.contains(subItem)) {
          itemList.add(i + 1, subItem);
        }
      }
    }

    // An entry found by the child's lookup is cloned into the target and cached with its
    // descendants, after its customized section content is copied. An entry the lookup does not
    // find is appended as it is, without caching.
    for (IMapInfo subControl : itemList) {

      IMapInfo mapInfo = targetMapping.tryGetMapping(subControl.getName());
      IMapInfo itemMapInfo = mapping.tryGetMapping(subControl.getName());
      if (mapInfo != null) {
        removeMapTree(mapInfo, targetMapping);
        mapInfo.getParent().removeChild(mapInfo);
      }

      if (itemMapInfo != null) {
        copyCustomizeSection((MapSection) itemMapInfo, currReport.getThisDocument() != null ? currReport.getThisDocument() : doc);

        IMapInfo clonedMap = subControl.clone();
        targetMapping.appendChild(clonedMap);
        cacheMapTree(clonedMap, targetMapping);
      }
      else {
        copyCustomizeSection((MapSection) subControl, currReport.getThisDocument() != null ? currReport.getThisDocument() : doc);
        targetMapping.appendChild(subControl);
      }
    }
  }

  /**
   * Works like mergeSections, but for one copied element: it takes the element's own mapping when
   * the element is a content control, otherwise the mappings of its sdt children. In both cases
   * only top-level entries, whose parent is the DocumentMapping, are taken.
   */
  private void mergeContentControl(ChildReport currReport, WordDocument doc, XdmElement element) throws CompilationException, EvaluationException, DataModelException {
	  
    DocumentMapping currMapping = doc.getMapping();
    DocumentMapping targetMapping = _targetDocument.getMapping();

    List<IMapInfo> itemList = new ArrayList<>();

    if(!(element instanceof WdContentControl)){
      
      List<XdmElement> subControls = XdmHelper.GetTypedChildren(element, WordDocument.sdt);

      for (XdmElement control : subControls) {
        WdContentControl subControl = (WdContentControl) control;

        String subKey = subControl.getTag();
        IMapInfo subMap = doc.getMapping().getMapping(subKey);
		if (subMap != null && subMap.getParent() instanceof DocumentMapping)
          itemList.add(subMap);
      }
    }else{
      String tag = ((WdContentControl)element).getTag();

      IMapInfo map = doc.getMapping().getMapping(tag);
      if (map != null && map.getParent() instanceof DocumentMapping)
        itemList.add(map);
    }
    
    // 查找从属section，扩展itemList，从后向前查找
    for (int i = itemList.size() - 1; i > -1; i--) {
      MapSection item = itemList.get(i) instanceof MapSection ? (MapSection) itemList.get(i) : null;
      if (item == null || StringUtils.isEmpty(item.getPrimarySection()))
        continue;

      List<String> subControls = currMapping.getContentOptionsWithMe(item.getPrimarySection());
      for (int j = 0; j < subControls.size(); j++) {
        String subControl = subControls.get(j);
        MapSection subItem = (MapSection) currMapping.getMapping(subControl);
        if (subItem != null && !itemList.contains(subItem)) {
          itemList.add(i + 1, subItem);
        }
      }
    }

    // Each collected entry replaces any target entry of the same name, as in mergeSections.
    for (IMapInfo subControl : itemList) {
      IMapInfo map1 = targetMapping.tryGetMapping(subControl.getName());
      IMapInfo subMap = currMapping.tryGetMapping(subControl.getName());
      if (map1 != null) {
        removeMapTree(map1, targetMapping);
        map1.getParent().removeChild(map1);
      }

      if (subMap != null) {
        copyCustomizeSection(subMap instanceof MapSection ? (MapSection) subMap : null, currReport.getThisDocument() != null ? currReport.getThisDocument() : doc);

        IMapInfo clonedMap = subControl.clone();
        targetMapping.appendChild(clonedMap);
        cacheMapTree(clonedMap, targetMapping);
      }
      else {
        copyCustomizeSection((MapSection) subControl, currReport.getThisDocument() != null ? currReport.getThisDocument() : doc);
        targetMapping.appendChild(subControl);
      }
    }
  }

  /**
   * Merges the child's binding part into the target's. Child elements named section are matched on
   * tag, item elements on concept, namespace, periodRef and mapRef, and all others on local name,
   * namespace and periodRef. Unmatched elements are imported, with their namespace prefix declared
   * on the target root. Matched section and item elements are replaced in place, while other
   * matched values follow the text rules below.
   */
  private void mergeBindings(WordDocument doc) {

    DocumentMapping targetMapping = _targetDocument.getMapping();
    DocumentMapping currMapping = doc.getMapping();

    // When only the child has a binding part, nothing is merged and an info message asks for a
    // binding in the first template. A missing part on the child, or a missing child mapping, also
    // skips the merge.
    if (_targetDocument.getBindingDocument() == null && doc.getBindingDocument() != null) {
      setInfoMessage("合并模板Binding部件缺失，第一个模板至少设置一个数据绑定（绑定后可取消）");
    }
    else if (_targetDocument.getBindingDocument() == null || doc.getBindingDocument() == null || currMapping == null) {
      return;
    }
    else {
      BindingDocument targetBinding = _targetDocument.getBindingDocument();
      BindingDocument currBinding = doc.getBindingDocument();

      XdmElement[] allSubNodes = currBinding.getDocumentElement().elements();
      for (XdmNode currNode : allSubNodes) {
        if (currNode.getNodeType() != XdmNodeType.Element) {
          continue;
        }
        XdmElement currElm = (XdmElement) currNode;
        if ("section".equals(currElm.getLocalName())) {
          String tag = currElm.getAttributeValue("tag");
          boolean isFind = false;

          XdmElement findElement = null;

          List<XdmElement> itor = XdmHelper.GetTypedChildren(targetBinding.getDocumentElement(), currElm.getLocalName());
          for (XdmElement element : itor) {
            if (StringUtils.equals(element.getNamespaceURI(), currElm.getNamespaceURI())) {
              String tagold = element.getAttributeValue("tag");
              if (StringUtils.equals(tagold, tag)) {
                isFind = true;
                findElement = element;
                break;
              }
            }
          }

          if (isFind == false) {
            targetBinding.getDocumentElement().setAttribute("xmlns:" + currElm.getPrefix(), currElm.getNamespaceURI());
            try {
              targetBinding.getDocumentElement().appendChild(targetBinding.importNode(currElm, true));
              String desc = currElm.getAttributeValue("title");
              currMapping.tryGetMapping(tag);
              if (StringUtils.isEmpty(desc)) {
                desc = currElm.getAttributeValue("title");
              }

              setInfoMessage("合并模块数据: " + desc);
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }
          }
          else {
            // 更新findElement
            try {
              XdmElement node = findElement.getParent();
              // The imported copy is inserted before the old element and the old one is then
              // removed, so the replacement keeps its position.
              node.insertBefore(targetBinding.importNode(currElm, true), findElement);
              findElement.getParent().removeChild(findElement);
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }
          }
        }
        else if (currElm.getLocalName() == "item") {
          XdmElement findElement = null;
          boolean bExist=false;
          String periodRef = currElm.getAttributeValue("periodRef");

          String mapRef = currElm.getAttributeValue("mapRef");
          String quname = currElm.getAttributeValue("concept");

          List<XdmElement> itor = XdmHelper.GetTypedChildren(targetBinding.getDocumentElement(), currElm.getLocalName());
          
          for (XdmElement element : itor) {
        	
        	if (!StringUtils.equals(element.getAttributeValue("concept"),quname))
        		continue;
            if (StringUtils.equals(element.getNamespaceURI(), currElm.getNamespaceURI())) {
              String periodRef2 = element.getAttributeValue("periodRef");
              String mapRef2 = element.getAttributeValue("mapRef");
              if (StringUtils.equals(periodRef2, periodRef) && StringUtils.equals(mapRef2, mapRef)) {
            	bExist=true;
                findElement = element;
                break;
              }
            } 
          }

          if (bExist == false) {
            targetBinding.getDocumentElement().setAttribute("xmlns:" + currElm.getPrefix(), currElm.getNamespaceURI());
            try {
              targetBinding.getDocumentElement().appendChild(targetBinding.importNode(currElm, true));
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }

            setInfoMessage("合并数据项: " + currElm.getLocalName());
          }
          else {
            // 更新findElement
            try {
              XdmElement node = findElement.getParent();
              node.insertBefore(targetBinding.importNode(currElm, true), findElement);
              findElement.getParent().removeChild(findElement);
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }
          }
        }
        else {
          String periodRef = currElm.getAttributeValue("periodRef");

          boolean isFind = false;

          XdmElement findElement = null;

          List<XdmElement> itor = XdmHelper.GetTypedChildren(targetBinding.getDocumentElement(), currElm.getLocalName());
          for (XdmElement element : itor) {
            if (StringUtils.equals(element.getNamespaceURI(), currElm.getNamespaceURI())
                && StringUtils.equals(element.getAttributeValue("periodRef"), periodRef)) {
                isFind = true;
                findElement = element;
                break;
            }
          }

          if (isFind == false) {
            targetBinding.getDocumentElement().setAttribute("xmlns:" + currElm.getPrefix(), currElm.getNamespaceURI());
            try {
              targetBinding.getDocumentElement().appendChild(targetBinding.importNode(currElm, true));
            }
            catch (DataModelException e) {
              e.printStackTrace();
            }

            setInfoMessage("合并数据绑定: " + currElm.getLocalName());
          }
          else {
            // 比较内容，如果典型binding项的不一致，那么进行替换
            String newValue = currElm.getInnerText();
            if (newValue != null)
              newValue = newValue.trim();

            if (StringUtils.isEmpty(newValue)) {
              // 新内容为空，不替换
            }
            else if (StringUtils.isEmpty(findElement.getInnerText())) {
              // 原有内容为空，直接替换
              findElement.setInnerText(currElm.getInnerText());
            }
            else if (!StringUtils.equals(findElement.getInnerText(), currElm.getInnerText())) {
                String conceptName = findMatchingItem(targetMapping, currElm.getName().toString(), periodRef);
                String newConcpetName = findMatchingItem(currMapping, currElm.getName().toString(), periodRef);

                if (conceptName != null || newConcpetName == null) {
                  continue;
                }

                findElement.setInnerText(currElm.getInnerText());
            }

          }
        }

      }
    }
  }

  /**
   * Checks each newly added control against the binding parts. For a control whose source tag maps
   * to a binding item, the element with the concept's prefix, local name and periodRef is looked
   * up first in the child's binding part, then in the target's, with a null periodRef counted as
   * empty. A value missing in the child raises a warning, and one missing in the target is
   * imported. An empty target value takes the child's text, and differing values raise a warning
   * asking for review.
   */
  private void checkBindingValues(ChildReport currReport, WordDocument doc, List<WdContentControl> newControls) {

    DocumentMapping targetMapping = _targetDocument.getMapping();
    DocumentMapping currMapping = doc.getMapping();
    
    if (_targetDocument.getBindingDocument() == null && doc.getBindingDocument() != null) {
      // Reported once per instance through _duplicateWarned.
      if(!_duplicateWarned){
        _duplicateWarned = true;
        setLeveledMessage("主文档数据绑定组件缺失，建议交换合并文档顺序。", MsgLevel.Error);
      }
    }
    else if (_targetDocument.getBindingDocument() == null || doc.getBindingDocument() == null || currMapping == null) {
      return;
    }
    else {
      for(WdContentControl control : newControls){
        MapItemType mapItem = (MapItemType) currMapping.getMapping(control.getSourceTag());
        if(mapItem == null || !mapItem.isBinding())
          continue;
        
        BindingDocument targetBinding = _targetDocument.getBindingDocument();

        String periodRef = mapItem.getPeriodRef();

        String prefix = null;
        String localName = null;
        // A concept such as a:B splits into prefix a and local name B, and one without a colon
        // keeps a null prefix; any other shape leaves both null.
        String[] eleStrs = StringUtils.split(mapItem.getConcept(),':');
        if(eleStrs.length == 2){
          prefix = eleStrs[0];
          localName = eleStrs[1];
        } else if(eleStrs.length == 1){
          localName = eleStrs[0];
        }
        
        boolean isFind = false;
        XdmElement sourceElement = null;
        XdmElement findElement = null;

          if(periodRef == null){
            periodRef = "";
          }
          // 在子报告的binding中查找
          for (XdmElement element : XdmHelper.GetTypedChildren(doc.getBindingDocument().getDocumentElement(), localName)) {
            String periodRef2 = element.getAttributeValue("periodRef");
            if(periodRef2 == null){
              periodRef2 = "";
            }
            if (StringUtils.equals(element.getPrefix(), prefix) && StringUtils.equals(periodRef2, periodRef)) {
              isFind = true;
              findElement = element;
              break;
            }
          }

        if (findElement == null) {
          setLeveledMessage("绑定数据：" + control.getTitle() + "[" + mapItem.getConcept() + "]" + "未找到，合并后请检查Word数据！", MsgLevel.Warning);
        }
        else {
          // 在目标文档的binding中查找
          for (XdmElement xelement : XdmHelper.GetTypedChildren(targetBinding.getDocumentElement(), localName)) {
            String periodRef3 = xelement.getAttributeValue("periodRef");
            if(periodRef3 == null){
              periodRef3 = "";
            }
            if (StringUtils.equals(xelement.getPrefix(), prefix) && StringUtils.equals(periodRef3, periodRef)) {
              isFind = true;
              sourceElement = xelement;
              break;
            }
          }

          // The target lacks this value, so the child's element is imported, with its prefix
          // declared on the target root when there is one, and the control is done.
          if(sourceElement == null){
              if (prefix != null)
                targetBinding.getDocumentElement().setAttribute("xmlns:" + prefix, findElement.getNamespaceURI());
              try {
                targetBinding.getDocumentElement().appendChild(targetBinding.importNode(findElement, true));
                continue;
              }
              catch (DataModelException e) {
                e.printStackTrace();
                continue;
              }
          }

          String newText = findElement.getInnerText();
          String newValue = newText == null ? "" : newText.trim();

          String oText = sourceElement != null ? sourceElement.getInnerText() : null;
          String oValue = oText != null ? oText.trim() : "";

          if (sourceElement != null && StringUtils.isEmpty(oValue)) {
            // 原有内容为空，直接替换
            sourceElement.setInnerText(findElement.getInnerText());
            continue;
          }

          if (!StringUtils.equals(newValue, oValue)) {
            String itemText = mapItem.toString();
            StringBuilder sb = new StringBuilder();
            sb.append("合并报告发现数据不一致:").append(itemText).append("/r/n");
            sb.append("是否使用新值替换原值：");
            sb.append("  原值：").append("/r/n").append(oValue);
            sb.append("  新值：").append("/r/n").append(newValue);
            String originalValue = oValue;
            if (unitMultipliers.containsKey(oValue)) {
              unitMultipliers.get(oValue).equals(newValue);
            }
            setLeveledMessage("请注意复核Word数据：" + itemText + " = " + newValue, MsgLevel.Warning);
          }
        }
      }
    }
  }

  /**
   * Merges the child's template contexts and options into the target's template. It rejects
   * children that differ in report type, company, report end date or industry, each with an info
   * message and false, and accepts a child without a template unchanged. Period dates the target
   * lacks are added when their name is new; a name clash is only reported when one of the child's
   * periods uses that date name. Periods whose name already exists are reported as conflicts and
   * not added, while OCCs and select options the target lacks are added.
   */
  private boolean checkTemplateCompatible(WordDocument doc) {
    XmtTemplate template = _targetDocument.getTemplate();
    XmtContexts tempContexts = template.getInstance().getContexts();

    if (doc.getTemplate() != null) {
      if (doc.getTemplate().getReportType() != template.getReportType()) {
        setInfoMessage("报告类型不同：" + template.getReportName() + "、" + doc.getTemplate().getReportName());
        return false;
      }

      if (!org.apache.commons.lang3.StringUtils.equals(doc.getTemplate().getInstance().getContexts().company, template.getInstance().getContexts().company)) {
        setInfoMessage("公司代码不同：" + template.getInstance().getContexts().company + "、" + doc.getTemplate().getInstance().getContexts().company);
        return false;
      }

      if (!org.apache.commons.lang3.StringUtils.equals(doc.getTemplate().getInstance().getContexts().reportEndDate, template.getInstance().getContexts().reportEndDate)) {
        setInfoMessage("报告时期不同：" + template.getInstance().getContexts().reportEndDate + "、" + doc.getTemplate().getInstance().getContexts().reportEndDate);
        return false;
      }

      if (!org.apache.commons.lang3.StringUtils.equals(doc.getTemplate().getIndustry(), template.getIndustry())) {
        setInfoMessage("报告行业不同：" + template.getIndustry() + "、" + doc.getTemplate().getIndustry());
        return false;
      }

      // 检查时间、时期、OCC等
      XmtContexts referTempContexts = doc.getTemplate().getInstance().getContexts();
      for (XmtPeriodDate period : referTempContexts.getPeriodDates()) {
        if (!tempContexts.contains(period)) {
          if (!tempContexts.containsDate(period.name)) {
            tempContexts.addPeriodDate(period);
            setInfoMessage("合并时间: " + period.name);
          }
          else {
            if (!StringUtils.isEmpty(period.name)) {
              boolean contained = false;
              for (XmtPeriod p : referTempContexts.getPeriods()) {
                if (StringUtils.equals(p.endDate, period.name) || StringUtils.equals(p.startDate, period.name) || StringUtils.equals(p.instant, period.name)) {
                  contained = true;
                  break;
                }
              }
              if (contained == true) {
                setInfoMessage("时间冲突: " + period.name);
              }
            }
          }
        }
      }

      for (XmtPeriod period : referTempContexts.getPeriods()) {
        if (!tempContexts.contains(period)) {
          if (tempContexts.containsPeriod(period.name)) {
              setInfoMessage("时期冲突: " + period.name);
            continue;
          }

          tempContexts.addPeriod(period);
          setInfoMessage("合并时期: " + period.name);
        }
      }

      for (XmtOcc occ : referTempContexts.getOccs()) {
        if (!tempContexts.contains(occ)) {
          tempContexts.addOcc(occ);
          setInfoMessage("合并OCC: " + occ.name);
        }
      }

      XmtOptions tarOptions = template.getOptions();
      for (XmtSelect select : doc.getTemplate().getOptions().getSelects()) {
        if (tarOptions.getSelectById(select.getId()) == null) {
          tarOptions.addSelect(select);
          setInfoMessage("合并下拉选项: " + select.getName() + " @" + select.getId());
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Reports a duplicate when the same section or item has a rooted control in both the target and
   * the child. For a section, the child's customized section content is copied into the target
   * first. For an item, the controls are looked up by referMapItem's name.
   */
  private void reportDuplicateItems(ChildReport currReport, IMapInfo mapInfo, WordDocument doc, IMapInfo referMapItem) throws CompilationException, EvaluationException, DataModelException {
    if (mapInfo == null)
      return;

    if (mapInfo instanceof MapSection) {
      MapSection item = (MapSection) mapInfo;
      copyCustomizeSection(item, currReport.getThisDocument() != null ? currReport.getThisDocument() : doc);

      WdContentControl currControl = (WdContentControl) _targetDocument.getContentControlFromName(item.getName());
      WdContentControl referControl = (WdContentControl) doc.getContentControlFromName(item.getName());

      if (currControl != null && referControl != null && currControl.isRooted() && referControl.isRooted()) {
        setInfoMessage("合并范围重复，文件：" + currReport.getReportTitle() + "，重复模块：" + item.getTitle() + " " + item.getName());
      }
    }
    else if (mapInfo instanceof MapItem) {
      MapItem item = (MapItem) mapInfo;
      WdContentControl currControl = (WdContentControl) _targetDocument.getContentControlFromName(referMapItem.getName());
      WdContentControl referControl = (WdContentControl) doc.getContentControlFromName(referMapItem.getName());

      if (currControl != null && referControl != null && currControl.isRooted() && referControl.isRooted()) {
        setInfoMessage("发现重复数据项，文件：" + currReport.getReportTitle() + "：" + item.getLabel() + " " + item.getName());
      }
    }
  }

  /**
   * Returns the string form of the first plain mapping item for concept at periodRef, or null.
   * Plain means the item has no axis values, and null and empty periodRefs count as equal.
   * Example: concept C with a null periodRef matches an item for C whose periodRef is empty and
   * that has no axes.
   */
  private String findMatchingItem(DocumentMapping mapping, String concept, String periodRef) {

    if (periodRef == null)
      periodRef = "";

    for (IMapInfo basemap : mapping.getAllMapping().values()) {
      MapItemType item = (MapItemType) basemap;
      if (item == null || !concept.equals(item.getConcept()))
        continue;

      if (item.getAxisValues() != null && item.getAxisValues().size() > 0)
        continue;

      if (!StringUtils.equals(periodRef, StringUtils.isEmpty(item.getPeriodRef()) ? "" : item.getPeriodRef()))
        continue;

      return item.toString();
    }

    return null;
  }

  /**
   * Copies the child's customized content for a section into the target's customization part.
   * Sections with status None, a missing document or a missing source part are skipped. The source
   * element is found by its name attribute, any target element with the same name is removed, and
   * a deep copy is appended at the end.
   */
  private void copyCustomizeSection(MapSection item, WordDocument currDocument) throws CompilationException, EvaluationException, DataModelException {
    if (item == null)
      return;

    if (item.getSectionStatus() == SectionStatus.None || currDocument == null)
      return;
    
    XdmDocument sourceCustom = (currDocument).getCustomizeDocument();
    if (sourceCustom == null)
      return;

    XdmNode customNode = (XdmNode) sourceCustom.getDocumentElement().selectSingleItem("*[local-name() = 'section' and @name = '" + item.getName() + "']");
    if (customNode == null)
      return;

    XdmDocument mainCustom = _targetDocument.getCustomizeDocument();
    if (mainCustom == null) {
      logger.error("目标文档的定制模块缺失！");
      return;
    }

    XdmNode targetNode = (XdmNode) mainCustom.getDocumentElement().selectSingleItem("*[local-name() = 'section' and @name = '" + item.getName() + "']");
    if (targetNode != null) {
      // 删除
      if (targetNode.getParent() != null)
        targetNode.getParent().removeChild(targetNode);
    }

    // 导入
    XdmNode impNode = (XdmNode) mainCustom.importNode(customNode, true);

    mainCustom.getDocumentElement().appendChild(impNode);
  }

  /**
   * Builds a tree of the collected numbered paragraphs across reports, with _firstReport as the
   * reference, and assigns numbering from its root; when no paragraphs were collected, nothing is
   * renumbered.
   */
  private void buildMergedTree(Map<ChildReport, WordDocument> reportDocs) {
	    if(collectedParagraphs == null || collectedParagraphs.size() == 0)
	    	return;
	    ParagraphTreeBuilder builder = new ParagraphTreeBuilder();
	    VirtualListParagraph vParagraph = builder.build(collectedParagraphs, _firstReport, reportDocs);
	    
	    logger.debug(vParagraph.getTreeText());
	    
	    assignNumbering(vParagraph);
	  }
  
  /**
   * Assigns numbering instances to the children of parentTag, then recurses into children that
   * have children of their own. Children are grouped by multilevel value and visible level text,
   * skipping virtual ones and those with empty or MISS text, and one group is marked dominant. For
   * each group the method reuses a source numbering where main paragraphs provide one, then falls
   * back to an active numbering from the parent or an earlier sibling, and finally creates new
   * numbering instances in the target.
   */
  private void assignNumbering(ListParagraph parentTag) {
	    List<ParagraphProps> pList = new ArrayList<>();
	    for (ListParagraph childTag : parentTag.getChildren()) {
	      if (childTag.isVirtual())
	        continue;
	      
	      String lvl = childTag.getVisualLvlText();
	      int multi = childTag.getMultiLevel();
	      if(StringUtils.isEmpty(lvl) || "MISS".equals(lvl))
	        continue;
	      
	      boolean exist = false;
	      // Groups are matched from the newest backward on level and text, and a match increments
	      // that group's count.
	      for(int i = pList.size() - 1; i > -1; i--){
	        if(pList.get(i).getLevel() == multi && StringUtils.equals(pList.get(i).getLvlText(), lvl)){
	          pList.get(i).setCount(pList.get(i).getCount() + 1);
	          exist = true;
	          break;
	        }
	      }
	      if(!exist){
	        ParagraphProps props = new ParagraphProps();
	        props.setLvlText(lvl);
	        props.setLevel(multi);
	        props.setListParagraph(childTag);
	        props.setCount(1);
	        pList.add(props);
	      }
	    }
	    if(pList.size() > 0){
	      // 出现次数最多且层级最小的作为默认编号
	      ParagraphProps defaultP = null;
	      // A group replaces the current dominant choice only when its count is at least as high
	      // and its level is not deeper. Example: groups (level 0, count 3), (level 1, count 4),
	      // (level 0, count 3) end with the third. The level-1 group is skipped for its deeper
	      // level, and the third, with equal count and level, replaces the first.
	      for(ParagraphProps props : pList){
	        if(defaultP == null)
	          defaultP = props;
	        else{
	          if(props.getCount() >= defaultP.getCount()){
	            if(props.getLevel() > defaultP.getLevel())
	              continue;
	            defaultP = props;
	          }
	        }
	      }
	      defaultP.setDominant(true);
	    }

	    for(ParagraphProps props : pList){
	      String numId = "";
	      WdNum activeNumber = null;
	      // The source numbering comes from the first main child of the group.
	      for (ListParagraph childTag : parentTag.getChildren()) {
	        if (childTag.isVirtual() || !childTag.isMain() || !StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	          continue;
	        
	        numId = childTag.getSourceNumId();
	        activeNumber = childTag.getSourceNum();
	        break;
	      }
	      
	      if(!StringUtils.isEmpty(numId)) {
	        // For the dominant group, every non-main child in the same group takes the main
	        // paragraph's numbering id.
	        if(props.isDominant()){
	          for (ListParagraph childTag : parentTag.getChildren()) {
	            if (childTag.isVirtual() || childTag.isMain() || !StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	              continue;
	            
	            childTag.setProcessed(true);
	            childTag.setActiveNum(activeNumber);
	            childTag.getParagraph().setNumId(numId);
	          }
	          continue;
	        }

	        // 只有第一个报告的段落需要再生成
        	  for(int i =0, j = parentTag.getChildren().size(); i < j; i++) {
        		  ListParagraph childTag = parentTag.getChildren().get(i);
        		  if(childTag.isVirtual() || childTag.childReport() != _firstReport || !StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
        			  continue;
        		  
        		  String sourceNumId = childTag.getSourceNumId();
        		  WdNum sourceNum = childTag.getSourceNum();
        		  
        		  childTag.setProcessed(true);
        		  
        		  //处理一层列表
        		  for(int ii = i - 1; ii > -1; ii--) {
            		  // Runs of main children directly before and after a first-report child, with
            		  // the same level and text, share that child's source numbering. A
            		  // non-matching or non-main child ends each run, and virtual ones are passed
            		  // over.
            		  ListParagraph tmpTag = parentTag.getChildren().get(ii);
            		  if(tmpTag.isVirtual()) continue;
            		  if(!tmpTag.isMain() || tmpTag.getMultiLevel() != props.getLevel() || !StringUtils.equals(tmpTag.getVisualLvlText(), props.getLvlText()))
            			  break;
            		  
            		  tmpTag.setProcessed(true);
            		  tmpTag.setActiveNum(sourceNum);
            		  tmpTag.getParagraph().setNumId(sourceNumId);
        		  }
        		  
        		  for(int ii = i + 1; ii < j; ii++) {
            		  ListParagraph tmpTag = parentTag.getChildren().get(ii);
            		  if(tmpTag.isVirtual()) continue;
            		  if(!tmpTag.isMain() || tmpTag.getMultiLevel() != props.getLevel() || !StringUtils.equals(tmpTag.getVisualLvlText(), props.getLvlText()))
            			  break;
            		  
            		  tmpTag.setProcessed(true);
            		  tmpTag.setActiveNum(sourceNum);
            		  tmpTag.getParagraph().setNumId(sourceNumId);
        		  }
        	  }
	      }

	      // Once every child is processed, the remaining fallbacks for this group are skipped.
	      if (parentTag.isChildrenProcessed())
	        continue;

	      // 向前查找可用的编号
	      WdNum activeNum = parentTag.getActiveNum();
	      // Without its own numbering, the parent's earlier non-virtual siblings are walked until
	      // one has an active numbering, or until one has its own source numbering, which ends the
	      // search.
	      if (activeNum == null && parentTag.getSourceNum() == null) {
	        ListParagraph prevTag = parentTag.previousSiblingNoVirtual();
	        while (prevTag != null) {
	          activeNum = prevTag.getActiveNum();
	          if (activeNum != null)
	            break;
	          if (prevTag.getSourceNum() == null)
	            prevTag = prevTag.previousSiblingNoVirtual();
	          else
	            break;
	        }
	      }

	      // The found numbering is used only when its visible text at the group's level equals the
	      // group's text. The dominant group, and the general case, give it to the first
	      // unprocessed matching child only. When the group's source numbering has a level count
	      // of one, first-report children instead get a fresh copy of their own source numbering
	      // for each run.
	      if (activeNum != null && StringUtils.equals(activeNum.getVisualLvlText(props.getLevel()), props.getLvlText())) {
	        if (props.isDominant()) {
	          for (ListParagraph childTag : parentTag.getChildren()) {
	            if (childTag.isVirtual() || childTag.isProcessed() || !StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	              continue;
	            childTag.setProcessed(true);
	            childTag.setActiveNum(activeNum);
	            childTag.getParagraph().setNumId(activeNum.getNumId());
	            break;
	          }
	        }
	        else if (props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) == 1) {
	          for(int i =0, j = parentTag.getChildren().size(); i < j; i++) {
	            ListParagraph childTag = parentTag.getChildren().get(i);
	            if(childTag.isVirtual() || childTag.isProcessed() || childTag.childReport() != _firstReport)
	              continue;
	            if(!StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	              continue;

	            String newNumId = "";
	            props.getListParagraph().getParagraph();
	            WdNum num = childTag.getOwnerDocument().getNumberingDoc().getRootNumbering().getNum(childTag.getSourceNumId());
	            WdNum newNum = null;
	            if(num != null){
	              // createNum copies the source definition into the target's numbering part. Its
	              // new id is written to the paragraphs, or an empty id when no copy was made.
	              newNum = _targetDocument.getNumberingDoc().getRootNumbering().createNum(num);
	              if(newNum != null)
	                newNumId = newNum.getNumId();
	            }

	            for(int ii = i; ii < j; ii++){
	              ListParagraph tmpTag = parentTag.getChildren().get(ii);
	              if(tmpTag.isVirtual()) continue;
	              if(tmpTag.childReport() != _firstReport || !StringUtils.equals(tmpTag.getVisualLvlText(), props.getLvlText()) || tmpTag.getMultiLevel() != props.getLevel())
	                break;

	              tmpTag.setProcessed(true);
	              tmpTag.setActiveNum(newNum);
	              tmpTag.getParagraph().setNumId(newNumId);
	            }
	          }
	        }
	        else {
	          for (ListParagraph childTag : parentTag.getChildren()) {
	            if (childTag.isVirtual() || childTag.isProcessed() || !StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	              continue;
	            childTag.setProcessed(true);
	            childTag.setActiveNum(activeNum);
	            childTag.getParagraph().setNumId(activeNum.getNumId());
	            break;
	          }
	        }
	      }

	      if (parentTag.isChildrenProcessed())
	        continue;

	      // The first remaining unprocessed dominant child gets a new numbering copied from the
	      // group's representative paragraph, and it is applied to every later unprocessed
	      // matching child, so one copy serves all of them.
	      if(props.isDominant()){
	        if(props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) > -1) {
	          for(int i =0, j = parentTag.getChildren().size(); i < j; i++) {
	            ListParagraph childTag = parentTag.getChildren().get(i);
	            if(childTag.isVirtual() || childTag.isProcessed())
	              continue;
	            if(!StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	              continue;

	            String newNumId = "";
	            props.getListParagraph().getParagraph();
	            WdNum num = childTag.getOwnerDocument().getNumberingDoc().getRootNumbering().getNum(props.getListParagraph().getSourceNumId());
	            WdNum newNum = null;
	            if(num != null){
	              newNum = _targetDocument.getNumberingDoc().getRootNumbering().createNum(num);
	              if(newNum != null)
	                newNumId = newNum.getNumId();
	            }

	            for(int ii = i; ii < j; ii++){
	              ListParagraph tmpTag = parentTag.getChildren().get(ii);
	              if(!tmpTag.isVirtual() && StringUtils.equals(tmpTag.getVisualLvlText(), props.getLvlText())
	                  && tmpTag.getMultiLevel() == props.getLevel() && !tmpTag.isProcessed()) {
	                tmpTag.setProcessed(true);
	                tmpTag.setActiveNum(newNum);
	                tmpTag.getParagraph().setNumId(newNumId);
	              }
	            }
	          }
	        }
	        continue;
	      }

	      // Other groups get one new numbering for each run of consecutive unprocessed matching
	      // children, copied from that child's own source numbering; a non-matching or processed
	      // child ends the run.
	      if(props.getListParagraph().getSourceNum().getLevelCount(props.getLevel()) > -1) {
	        for(int i =0, j = parentTag.getChildren().size(); i < j; i++) {
	          ListParagraph childTag = parentTag.getChildren().get(i);
	          if(childTag.isVirtual() || childTag.isProcessed())
	            continue;
	          if(!StringUtils.equals(childTag.getVisualLvlText(), props.getLvlText()) || childTag.getMultiLevel() != props.getLevel())
	            continue;

	          String newNumId = "";
	          props.getListParagraph().getParagraph();
	          WdNum num = childTag.getOwnerDocument().getNumberingDoc().getRootNumbering().getNum(childTag.getSourceNumId());
	          WdNum newNum = null;
	          if(num != null){
	            newNum = _targetDocument.getNumberingDoc().getRootNumbering().createNum(num);
	            if(newNum != null)
	              newNumId = newNum.getNumId();
	          }

	          for(int ii = i; ii < j; ii++){
	            ListParagraph tmpTag = parentTag.getChildren().get(ii);
	            if(tmpTag.isVirtual()) continue;
	            if(!StringUtils.equals(tmpTag.getVisualLvlText(), props.getLvlText()) || tmpTag.getMultiLevel() != props.getLevel() || tmpTag.isProcessed())
	              break;

	            tmpTag.setProcessed(true);
	            tmpTag.setActiveNum(newNum);
	            tmpTag.getParagraph().setNumId(newNumId);
	          }
	        }
	      }
	    }
	    
	    // Recursion handles each nested level after this level's assignments are done.
	    for(ListParagraph childTag : parentTag.getChildren()){
	      if(childTag.getChildren() != null && childTag.getChildren().size() > 0){
	        assignNumbering(childTag);
	      }
	    }
	  }

  /**
   * Sample entry point: two reports, an output path and the first report's outline are put into a
   * MergeSetting and merged by the file route.
   */
  public static void main(String[] args) {
    MergeSetting setting = new MergeSetting();
    List<ChildReport> list = new ArrayList<>();
    ChildReport report = new ChildReport("D:\\mergeTest\\1.docx");
    list.add(report);
    list.add(new ChildReport("D:\\mergeTest\\2.docx"));
    setting.setTemplateDocxs(list);
    setting.setMergedFile("D:\\mergeTest\\test.docx");
    setting.setOutlineTree(report.getOutline());
    setting.setLoggingBox("");
    new ReportMergeProcessorOldC().mergeReports(setting);
  }

  /**
   * Each call replaces message, so after a merge only the last message is visible to callers.
   */
  private void setInfoMessage(String text) {
    message = new MergeMessage(text, MsgLevel.Info);
  }

  private void setLeveledMessage(String text, MsgLevel level) {
    message = new MergeMessage(text, level);
  }

  /**
   * Public result slot that callers read after a merge; null until the first message is set.
   */
  public MergeMessage message = null;

  /**
   * Holds one message text together with its level.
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
