/*
 * Restores customized sections into a Word document and then shades its content controls and table
 * cells by how each one maps to the document mapping. colorControls is the entry point and returns
 * early unless both the document and the mapping exist. It then calls restoreCustomSections, which
 * marks each matching custom section with the 66CC66 fill and a 定制 title prefix, appends the docx
 * stored under the section's sys child, and may rerun semi-tagging. Whether restoration succeeds
 * or throws, colorContentControls then runs and picks a fill for each control from its mapping
 * type. The fill is written as a w:shd element, either on runs by shadeRunProperties or on cells
 * by shadeCellProperties.
 */
package org.dalvibex.word.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RepeatType;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

/**
 * <p>
 * Word定制模块相关处理器
 * </p>
 */
public class WordColorProcessor {
	
	private final static Logger logger = Logger.getLogger(WordColorProcessor.class);
	
	/**
	 * Document being restored and shaded; colorContentControls receives it as wDoc, but its last
	 * pass over tables reads this field directly.
	 */
	private WordDocument document;
	/**
	 * Captured once in the constructor and used for every tag lookup; it is null when the document
	 * is null, which makes colorControls do nothing.
	 */
	private DocumentMapping mapping;
	/**
	 * Used only to build AxisSmartTagging; when null, restored sections are never re-tagged.
	 */
	private ServerContext context;

	/**
	 * 构造函数
	 * @param wDoc 需要处理的文档
	 * @param context 服务器context
	 */
	public WordColorProcessor(WordDocument wDoc, ServerContext context) {
		this.document = wDoc;
		this.context = context;
		this.mapping = this.document != null ? wDoc.getMapping() : null;
	}
	
	/**
	 * 给模块染色
	 */
	public void colorControls() {
		// Both must be non-null, since restoration and shading dereference them without further
		// checks.
		if (this.document == null || this.mapping == null)
			return;
		
		StringBuilder tips = new StringBuilder();
		tips.append("给文档添加底色功能：");
		tips.append("    底色为蓝色：此处存在内容控件。");
		tips.append("    底色为紫色：此处存在内容控件，并且显示为百分比。");
		tips.append("    底色为灰色：表格此处不存在内容控件。");
		tips.append("    底色为绿色：此模块为显示自定义内容的定制模块。");
		tips.append("    底色为红色：控件未找到映射或单元格丢失控件。");
		tips.append("点否，上色并转出定制模块。");
		
		if (this.document.getMapping() == null ) return;
		
		// Restoration ends by calling the shading pass, so this one call does both steps.
		restoreCustomSections();
	}

	/**
	 * 复原自定义文件
	 */
	private void restoreCustomSections() {		
		// Any throwable during restoration is logged and swallowed so the shading below still runs
		// on whatever was restored before the failure.
		try {
			// Each child element of the customize document's root describes one section: its name
			// attribute is both the control name and the mapping key, and its id is compared with
			// control version ids.
			XdmElement customDataset = this.document.getCustomizeDocument()
					.getDocumentElement();
			if (customDataset != null) {
				for (XdmElement xmlObject : customDataset.elements()) {
					XdmElement section = xmlObject;
					String tag = section.getAttributeValue("name");
					String tag2 = section.getAttributeValue("id");
					
					// A section name must map to a MapSection; any other mapping type fails the
					// cast, and the outer catch then ends restoration for all remaining sections.
					MapSection mapSection = (MapSection) this.mapping.getMapping(tag);
					if (mapSection == null)
						continue;
					
					List<IWordControl> controls = this.document.getContentControlsFromName(tag);
					if (controls == null || controls.size() == 0) continue;
					
					for (IWordControl control : controls) {
						if (!(control instanceof WdContentControl))
							continue;
						
						WdContentControl ctrl = (WdContentControl) control;
						
						// 如果是重复展开,需要判断id
						if (mapSection.getRepeatable() == RepeatType.Section) {
							// id不同，跳过此控件
							if (!StringUtils.equals(ctrl.getVersionId(), tag2))
								continue;
						}
						
						// 如果是特殊控件，则不可以染色
						if (XdmHelper.hasNodeType(ctrl, WordDocument.sdt) == true) {
							continue;
						}
						
						// Besides setting the fill, this call strips dataBinding and text from the
						// control's sdtPr, so the restored control no longer carries those
						// settings.
						shadeRunProperties(this.document, ctrl, "66CC66"); 
						// 表明已经染色 
						ctrl.setTitle("定制" + control.getTitle());
						
						// Without a sys child the control is shaded and renamed but gets no
						// restored content.
						XdmElement sys = XdmHelper.element(section, "sys");
						if (sys == null) continue;
						// 复原系统文件，优化逻辑
						byte[] data = Base64.decode(sys.getInnerText());
						// A null or empty decode result also skips content restoration for this
						// control.
						if (data == null || data.length == 0)
							continue;
						
						// The payload is opened as a separate in-memory package; the system id
						// gives the stream a .docx path, and only its main document body is read.
						WordDocument wDoc = new WordDocument();
						InputSource is = new InputSource();
						is.setByteStream(new FastByteArrayInputStream(data));
						is.setSystemId("/temp/sys.docx");
						
						XdmElement body = wDoc.open(is, WdOpenOption.MainDocument).getDocumentElement().element(WordDocument.body);
						
						// 处理表格逻辑树和Tagging
						List<WdTable> addedTable = new ArrayList<WdTable>();
						
						// Every top-level body element is deep-imported into this document and
						// appended after whatever content the control already holds.
						for (XdmElement dep : body.elements()) {
							XdmNode app = this.document.importNode(dep, true);
							XdmElement subNode = (XdmElement) ctrl.getContent().appendChild(app);
							// Cleanup runs on the appended copy: comment markers without a
							// matching comment in this document are dropped first, then hyperlinks
							// are flattened.
							removeOrphanComments(subNode);
							unwrapHyperlinks(subNode);
							
							// Tables count whether they are the appended element itself or sit
							// under it; an empty list means no tagging for this control.
							if (subNode instanceof WdTable) {
								addedTable.add((WdTable)subNode);
							} else if (subNode.isElement()){
								XdmElement ele = subNode;
								for (XdmElement childEle : XdmHelper.getTypedChildren(ele, WordDocument.tbl)) {
									if (childEle instanceof WdTable) {
										addedTable.add((WdTable)childEle);
									}
									
								}
							}
						}
						
						// 做smartTagging
						if (!addedTable.isEmpty() && mapSection.isTaggingRequired() && this.context != null) {
							try {
								AxisSmartTagging smartTaggingProcessor = new AxisSmartTagging(this.context);
								
								// A missing template is filled from the mapping before tagging.
								if(this.document.getTemplate() == null)
									this.document.setTemplate(this.document.getMapping().getTemplate());
								
								smartTaggingProcessor.semiTagging(this.document, true);
								this.document.resetCache();
							} catch (Throwable ex) {
								// Tagging failures are logged per control and do not stop
								// restoration.
								logger.error("Custom Section Auto Tagging error:", ex);
							}
						}
					}
				}
			}
		}
		catch(Throwable ex) {
			logger.error("定制模块还原失败!",ex);			
		}
		
		// 重新染色
		colorContentControls(this.document, this.mapping);
	}
	
	/**
	 * 拆除超链接，保留其内容
	 * @param node
	 */
	private void unwrapHyperlinks(XdmElement node) {
		// Each hyperlink found under node has its child elements moved, in order, in front of it
		// before it is removed, so the linked runs stay in place without the wrapper.
		for (XdmElement hyperlink : 
				XdmHelper.getTypedChildren(node, WordDocument.hyperlink)) {
			XdmElement parent = hyperlink.getParent();
			
			for (XdmElement e : hyperlink.elements()) {
				parent.insertBefore(e, hyperlink);
			}
			
			parent.removeChild(hyperlink);
		}
	}
	
	/**
	 * 删除孤立的注释，避免生成错误的XML
	 * @param node
	 */
	private void removeOrphanComments(XdmElement node) {
		// Walks the subtree depth-first, capturing the next sibling before any removal so
		// iteration continues past a deleted child.
		XdmNode next = null;

		for (XdmNode child = node.getFirstChild(); child != null; child = next) {

			next = child.getNextSibling();

			if (child.isElement()) {
				XdmElement e = (XdmElement) child;
				// Interning lets the == comparisons below match the string literals by identity.
				String localname = e.getLocalName().intern();
				// 将注释拆除
				if (localname == "commentRangeStart" || localname == "commentRangeEnd" || localname == "commentReference" ) {
					String commentId = e.getAttributeValue(WordDocument.wId);
					// A marker is removed when it has no w:id or when its id has no comment in
					// this document; markers with a known id stay.
					if (!StringUtils.isEmpty(commentId)) {
						if (document.getCommentById(commentId) == null) {
							node.removeChild(child);
						}
					} else {
						node.removeChild(child);
					}
				}
				
				// Recursion runs for every element child, whether or not it was just removed.
				removeOrphanComments(e);
			}
		}

	}

	/**
	 * 给模块染色
	 * 
	 * @param wDoc
	 * @param mapping
	 */
	private void colorContentControls(WordDocument wDoc, DocumentMapping mapping) {
		// A null document returns at once. For each control, the mapping under its tag picks the
		// shade: no mapping gives red unless one of the exceptions below applies, MapSection and
		// MapRegion shade their tables, MapItemType shades blue or purple, and MapTuple with an
		// extension concept shades its cells blue.
		if (wDoc == null) return;
		
		// Tables handled inside section or region controls are recorded so that the final pass
		// over all document tables skips them.
		Set<WdTable> taggedTables = new HashSet<WdTable>();
		
		// 存在内容控件
		for (WdContentControl control : wDoc.getContentControls()) {
			// A control is skipped only when it is both detached and empty; a detached control
			// with content is still processed.
			if (control.isRooted() == false && control.getLastChild() == null) continue;
			
			boolean hasExceptionCell = false; 
			IMapInfo mapInfo = mapping.getMapping(control.getTag());
			
			// For an unmapped control in a table row, the row counts as an exception when any
			// cell's target control maps to an item type with an extension concept. For example,
			// if the second cell's tag maps to such an item, this control escapes the red fill.
			if (mapInfo == null && control.getOwnerRow() != null ) {
				for (WdCell cell : control.getOwnerRow().getCells()) {
					IWordControl wdCtrl = cell.getTargetControl();
					if (wdCtrl == null || StringUtils.isEmpty(wdCtrl.getTag()))
						continue;
					
					MapItemType itemType = mapping.getItem(wdCtrl.getTag());					
					if (itemType != null && itemType.getExtendConcept() != null) {
						hasExceptionCell = true;
						break;
					}
				}
			}
			
			// 找不到控件时，需要判断是否属于扩展的control
			if (mapInfo == null && !hasExceptionCell) {
				// An unmapped control whose mapped parent descends from its mapped top-level
				// control is skipped unshaded when that parent mapping has no children.
				WdContentControl parentCtrl = control.getParentControl();
				WdContentControl rootControl = XdmHelper.getTopContentControl(control);
				IMapInfo parentMapInfo = parentCtrl != null ? mapping.getMapping(parentCtrl.getTag()) : null;
				IMapInfo rootMapInfo = rootControl != null ? mapping.getMapping(rootControl.getTag()) : null;
				if (rootMapInfo != null && parentMapInfo != null) {
					if (parentMapInfo.isDescedantsOf(rootMapInfo)) {
						if (parentMapInfo.getChildren() == null 
							|| parentMapInfo.getChildren().isEmpty()) continue;
					}
				}
					
			}
			// 染色成红色
			if (mapInfo == null && !hasExceptionCell) {
				// Red is final for the control: continue bypasses the table and type handling
				// below.
				shadeRunProperties(wDoc, control, "AA3344");
				continue;
			}
			
			// 检查表格是否为无内容控件表格
			List<XdmElement> tables = XdmHelper.getTypedChildren(control, WordDocument.tbl);
			// 底色为灰色：表格此处不存在内容控件。
			if (mapInfo instanceof MapSection || mapInfo instanceof MapRegion) {
				if (tables.isEmpty() == false) {
					for (XdmElement node : tables) {
						WdTable table = (WdTable) node;
						// Detached tables are neither shaded nor recorded; the final pass skips
						// them through its own isRooted check.
						if (table.isRooted() == false) continue;
						
						taggedTables.add(table);
						
						// A table with no content control anywhere in it gets grey cell shading
						// and no further work.
						if (XdmHelper.hasNodeType(table, WordDocument.sdt) == false) {
							shadeCellProperties(wDoc, table, "C0BBB0");
							continue;
						} // else 表格存在SDT，需要继续染色
						
						// 自动初始化表格, 这里不需要再判断科目
						table.getLogicTable().initAxisLogicTable(mapping);
						
						// 收集控件
						Set<IWordControl> tableControls = new HashSet<IWordControl>();
						
						// Controls are gathered from row controls, from each cell's target control
						// and from every sdt inside cells; the set keeps each control once so it
						// is shaded once.
						for (WdRow row : table.getRows()) {

							WdContentControl rowControl = row.getRowControl();

							if (rowControl != null) {
								tableControls.add(rowControl);
							}// else 未找到行控件
				
							int i = -1;
							// 逐格处理
							for (WdCell cell : row.getCells()) {
								i++;

								// Only the first cell of a row, and only when it is flagged as
								// warn, gets a red background.
								if (i == 0 && cell.isWarn()) {
									cell.setBackgroundColor("red");
								}

								// 目标控件
								if (cell.getTargetControl() != null) {
									tableControls.add(cell.getTargetControl());
								}

								// 查找所有内观控件
								for (XdmElement element : XdmHelper.getTypedChildren(cell, WordDocument.sdt)) {
									if (element instanceof WdContentControl
											&& !tableControls.contains((WdContentControl) element)) {

										tableControls.add((WdContentControl) element);
									}
								}
							}
						}

						// Unmapped or placeholder controls get blue run shading only when their
						// target cell specifies a scale value; otherwise they are left as they
						// are.
						for (IWordControl ctrl : tableControls) {

							IMapInfo tblCellChildNode = mapping
									.getMapping(ctrl.getTag());
							 // 此处认为外单元格未配，添加单元格底色
							// 如果无论如何都找不到，则为扩展控件
							if (tblCellChildNode == null 
									|| tblCellChildNode instanceof MapPlaceholder) {
								// 染色内单元格
								 if (ctrl.getTargetCell() != null
								 && ctrl.getTargetCell().isScaleValueSpecified())
								 {
								 // 度量框
								 shadeRunProperties(wDoc, ctrl.getDom(),
								 "8DB3F2");
								 }
								 
								continue;
							} 
							
							// A control whose mapping parent is a tuple with an extension concept
							// gets blue cell shading, and may also get run shading below.
							if (tblCellChildNode.getParent() instanceof MapTuple
									&& ((MapTuple)tblCellChildNode.getParent()).getExtendConcept() != null) {
								shadeCellProperties(wDoc, ctrl.getDom(), "8DB3F2");
							}
							
							MapItemType itemType = null;
							if (tblCellChildNode instanceof MapItemType) {
								itemType = (MapItemType) tblCellChildNode;
							// 内观单元格AA类型处理
							} 
							
							if (itemType == null)
								continue;
							
							// Percent items get purple runs; every other item type gets blue,
							// whether or not it has an extension concept.
							if (itemType.isPercentItem()) {
								// 内单元格百分比处理，这里直接使用CC66CC
								shadeRunProperties(wDoc, ctrl.getDom(), "CC66CC");
							} else if (itemType != null
									&& itemType.getExtendConcept() != null) {
								// 单元格扩充，直接使用8DB3F2
								shadeRunProperties(wDoc, ctrl.getDom(), "8DB3F2");
							} else {
								// 内单元格未匹配时，应该用8DB3F2
								shadeRunProperties(wDoc, ctrl.getDom(), "8DB3F2");
							}
						}
					}
				}
			}

			// Percent items are purple unless they carry an extension concept, which makes them
			// blue; all other items are blue. The chosen color is reused for the cells of any
			// tables inside the control.
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType)mapInfo;
				String color = null;
				if (item.isPercentItem()) {
					// 底色为紫色：表格此处存在内容控件，并且显示为百分比。
					if (item != null && item.getExtendConcept() != null) {
						// 单元格扩充，直接使用8DB3F2
						color = "8DB3F2";
						shadeRunProperties(wDoc, control, color);
					} else {
						color = "CC66CC";
						shadeRunProperties(wDoc, control, color);
					}
				} else {
					// 底色为蓝色：表格此处存在内容控件。
					if (item != null && item.getExtendConcept() != null) {
						// 单元格扩充，直接使用8DB3F2
						color = "8DB3F2";
						 shadeRunProperties(wDoc, control, "8DB3F2");
					} else {
						color = "8DB3F2";
						// 底色设为蓝色(#8DB3F2)。
						 shadeRunProperties(wDoc, control, "8DB3F2");
					}
				}
				
				if (tables.size() > 0) {
					// 表格染色，这里认为表格在蓝色内控件内
					for (XdmElement node : tables) {
						WdTable table = (WdTable) node;							
						shadeCellProperties(wDoc, table, color);
					}
				}
			} else if (mapInfo instanceof MapTuple) {
				// Tuple controls with an extension concept shade their w:tc cells blue; other
				// tuples are not shaded.
				MapTuple tuple = (MapTuple) mapInfo;

				if (tuple.getExtendConcept() != null) {
					// 单元格扩充，直接使用8DB3F2
					List<XdmElement> cells = XdmHelper.getTypedChildren(control, WordDocument.tc);
					for (XdmElement e : cells) {
						if (e instanceof WdCell) {

							shadeCellProperties(wDoc, (WdCell) e, "8DB3F2");
						}
					}
				}
			}
		}
		
		// 这里需要处理，不在SDT内的表格染色问题
		for (WdTable table : this.document.getTables()) {
			if (!table.isRooted() || taggedTables.contains(table)) 
				continue;
			
			if (XdmHelper.hasNodeType(table, WordDocument.sdt) == false) {
				shadeCellProperties(wDoc, table, "C0BBB0");
				continue;
			} // else 表格存在SDT，需要继续染色
			
			// 自动初始化表格, 这里不需要再判断科目
			table.getLogicTable().initAxisLogicTable(mapping);
			
			// 收集控件
			Set<IWordControl> tableControls = new HashSet<IWordControl>();
			
			for (WdRow row : table.getRows()) {

				WdContentControl rowControl = row.getRowControl();

				if (rowControl != null) {
					tableControls.add(rowControl);
				}// else 未找到行控件

				int i = -1;
				// 逐格处理
				for (WdCell cell : row.getCells()) {
					i++;

					if (i == 0 && cell.isWarn()) {
						cell.setBackgroundColor("red");
					}

					// 目标控件
					if (cell.getTargetControl() != null) {
						tableControls.add(cell.getTargetControl());
					}

					// 查找所有内观控件
					for (XdmElement element : XdmHelper.getTypedChildren(cell, WordDocument.sdt)) {

						if (element instanceof WdContentControl
								&& !tableControls.contains((WdContentControl) element)) {

							tableControls.add((WdContentControl) element);
						}
					}
				}
			}

			for (IWordControl ctrl : tableControls) {

				IMapInfo tblCellChildNode = mapping.getMapping(ctrl.getTag());

				// 此处认为外单元格未配，添加单元格底色
				// 如果无论如何都找不到，则为扩展控件
				if (tblCellChildNode == null	|| tblCellChildNode instanceof MapPlaceholder) 	{
					// 染色内单元格
					if (ctrl.getTargetCell() != null
							&& ctrl.getTargetCell().isScaleValueSpecified()) {

						// 度量框

						shadeRunProperties(wDoc, ctrl.getDom(), "8DB3F2");
					}
					continue;
				} 
				
				if (tblCellChildNode.getParent() instanceof MapTuple
						&& ((MapTuple)tblCellChildNode.getParent()).getExtendConcept() != null) {
					shadeCellProperties(wDoc, ctrl.getDom(), "8DB3F2");
				}
				
				MapItemType itemType = null;
				if (tblCellChildNode instanceof MapItemType) {
					itemType = (MapItemType) tblCellChildNode;
					// 内观单元格AA类型处理
				} 
				
				if (itemType == null)
					continue;
				
				if (itemType.isPercentItem()) {
					// 内单元格百分比处理，这里直接使用CC66CC
					shadeRunProperties(wDoc, ctrl.getDom(), "CC66CC");
				} else if (itemType != null
						&& itemType.getExtendConcept() != null) {
					// 单元格扩充，直接使用8DB3F2
					shadeRunProperties(wDoc, ctrl.getDom(), "8DB3F2");
				} else {
					// 内单元格未匹配时，应该用8DB3F2
					shadeRunProperties(wDoc, ctrl.getDom(), "8DB3F2");
				}
			}
		}
		
	}

	/**
	 * 给单元格染色
	 * @param document
	 * @param root
	 * @param color
	 */

	private void shadeCellProperties(WordDocument document, XdmElement root,
			String color) {

		// Replaces the w:shd in each w:tcPr found under root with a clear pattern filled with
		// color; a tcPr without shd gains one, and a cell without tcPr stays unshaded.
		for (XdmElement e : XdmHelper.getTypedChildren(root, WordDocument.tcPr)) {

			XdmElement element = e;
			// w:shd
			XdmElement shadeNode = XdmHelper.element(element, "shd");

			if (shadeNode != null)
				element.removeChild(shadeNode);

			XdmElement shd = document
					.createElement("w", "shd",
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			shd.setAttribute(WordDocument.val, "clear");
			shd.setAttribute(WordDocument.fill, color);
			shd.setAttribute(WordDocument.color, "auto");

			element.appendChild(shd);
		}
	}

	
	/**
	 * 设置通用底色，对多个列有效
	 * @param wdDoc
	 * @param ctrl
	 * @param color
	 */
	private void shadeRunProperties(WordDocument wdDoc, XdmElement ctrl,
			String color) {
		// A null control is ignored. The dataBinding and text entries are removed from sdtPr
		// before any run is shaded.
		if (ctrl == null)
			return;

		// w:dataBinding 选项
		XdmElement dataBing = XdmHelper.element(ctrl, "sdtPr",
				"dataBinding");
		if (dataBing != null) {
			dataBing.getParent().removeChild(dataBing);
		}

		XdmElement text = XdmHelper.element(ctrl, "sdtPr", "text");
		if (text != null) {

			text.getParent().removeChild(text);
		}

		// Every w:r under ctrl gets its rPr w:shd replaced with a clear fill of color; a run
		// without rPr gets a new one as its first child, because run properties must come before
		// run content.
		for (XdmElement ele : XdmHelper.getTypedChildren(ctrl, WordDocument.r)) {
			// 取所有的run

			XdmElement e = ele;

			XdmElement rPr = XdmHelper.element(e, "rPr");
			if (rPr != null) {

				XdmElement shd = XdmHelper.element(rPr, "shd");

				if (shd != null) {

					rPr.removeChild(shd);
				}

				XdmElement shdNew = wdDoc.createElement("w", "shd",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				shdNew.setAttribute(WordDocument.val, "clear");
				shdNew.setAttribute(WordDocument.fill, color);
				shdNew.setAttribute(WordDocument.color, "auto");

				rPr.appendChild(shdNew);
			} else {
				// 添加一个rPr

				XdmElement rPr_new = wdDoc.createElement("w", "rPr",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");

				XdmElement shdNew = wdDoc.createElement("w", "shd",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				shdNew.setAttribute(WordDocument.val, "clear");
				shdNew.setAttribute(WordDocument.fill, color);
				shdNew.setAttribute(WordDocument.color, "auto");

				rPr_new.appendChild(shdNew);

				// 插入到w:r的第一个子节点
				if (e.firstChild() != null) {

					e.insertBefore(rPr_new, e.firstChild());
				}
				// 追加为w:r的子节点
				else {

					e.appendChild(rPr_new);
				}
			}
		}
	}
	
}
