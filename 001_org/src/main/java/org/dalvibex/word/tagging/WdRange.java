/*
 * Wraps one element, the active element, as a document region and answers queries about it. These
 * cover paragraphs, list paragraphs, cells, tables, fields, content controls and text. The
 * paragraph, list-paragraph, cell and table lists are computed on first use and cached until
 * clearCache, so after the tree under the active element changes, clearCache must be called before
 * querying again. getText and ToText build the text from each paragraph's own range, adding its
 * list string and line breaks between paragraphs.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 文档范围类， 用来表示文档的任意一个区域
 */
public class WdRange {
	
	XdmElement activeElement ;
	
	private List<WdParagraph> listParagraphs;
	
	private List<WdParagraph> paragraphs;
	
	List<WdCell> cells;
	
	List<WdTable> tables;
	
	public WdRange(XdmElement active) {
		activeElement = active;
	}

	
	public WordDocument getOwnerDocument() {
		XdmDocument doc = this.activeElement.getOwnerDocument();
		// Returns null when the owner is a plain XdmDocument. GetContentControls uses this to
		// choose between the document's lookup and the local tree walk.
		return (doc instanceof WordDocument) ? (WordDocument)doc : null;
	}
	
	public List<IWordControl> GetContentControls(String name) {
		List<IWordControl> list = new ArrayList<IWordControl>();
		// Lookup is delegated to the document; the else branch runs only when the owner document
		// is null or not a WordDocument.
		WordDocument doc = getOwnerDocument();
		if (doc != null) {
			doc.getContentControlsFromName(name, activeElement, list);
		}
		else {
			if (name.equals(XdmHelper.GetContentControlTag(this.activeElement))) {
				if (activeElement instanceof IWordControl) {
					list.add((IWordControl)activeElement);
				}
			}
			else {
				collectControls(activeElement, name, list);
			}
		}
		return list;
	}
	
	/**
	 * Searches depth-first by source tag. It does not descend into a matching control, or into a
	 * cell whose cell control matches, so nested matches under a match are not collected.
	 */
	private void collectControls(XdmNode<?> owner, String name, List<IWordControl> c) {
		XdmNode<?> n = owner.getFirstChild();
	      while (n != null) {
	      	if (n.isElement()) {
	      		if (n instanceof WdContentControl) {
	      			WdContentControl r = (WdContentControl)n;
	      			if (StringUtils.equals(name, r.getSourceTag())) {
	      				c.add(r);
					}
	      			else {
	      				collectControls(n, name, c);
					}
				}
	      		else if (n instanceof WdCell) {
	      			WdCell r = (WdCell)n;
	      			if (r.getCellControl() != null 
		      				&& StringUtils.equals(name, r.getCellControl().getSourceTag())) {
	      				c.add(r.getCellControl());
					}
	      			else {
	      				collectControls(n, name, c);
					}
				}
	      		else {
	      			collectControls(n, name, c);
				}
			}
	  
	        n = n.getNextSibling();
	      }
	}
	
	public XdmElement getActiveElement() {
		return activeElement;
	}
	
	public WdContentControl getActiveControl() {
		if (activeElement instanceof WdContentControl) {
			return (WdContentControl)activeElement;
		}
		else {
			return null;
		}
	}
	
	/**
	 * 获取范围内所有LIST段落(ItemizeText)
	 * @return
	 */
	public List<WdParagraph> getListParagraphs() {
		if (this.listParagraphs == null) {
			// Keeps only paragraphs whose pPr carries a non-empty listString attribute. Removal
			// runs from the last index down, so each removal leaves the indexes still to be
			// checked unchanged.
			this.listParagraphs = XdmHelper.GetTypedChildren(activeElement, "p");
			for(int i = listParagraphs.size() - 1 ;i > -1 ;i--) {
				WdParagraph p = listParagraphs.get(i);
				XdmElement pPr = XdmHelper.element(p, "pPr");
				if (pPr == null || StringUtils.isEmpty(pPr.getAttributeValue(XdmConstants.listString))) {
					listParagraphs.remove(i);
				}
			}
		}
		return this.listParagraphs;	
	}
	
	public void clearCache() {
		this.listParagraphs = null;
		this.paragraphs = null;
		this.tables = null;
		this.cells = null;
	}
	
	/**
	 * 获取范围内所有段落
	 * @return
	 */
	public List<WdParagraph> getParagraphs() {
		if (this.paragraphs == null) {
			List<XdmElement> list = XdmHelper.getTypedChildren(activeElement,WordDocument.p);
			paragraphs = new ArrayList<WdParagraph>(list.size());
			for (XdmElement p : list) {
				if (p instanceof WdParagraph) {
					paragraphs.add((WdParagraph)p);
				}
			}
		}
		return this.paragraphs;
	}
	
	/**
	 * 获取InnerText
	 * 并包含隐藏文本
	 *
	 * @return
	 */
	public String getInnerText() {
	  if (this.getActiveElement() != null) {
		return this.getActiveElement().getInnerText();
	  }
	  return "";
	}
	
	/**
	 * 获取TabString
	 * @return
	 */
	public String ToText() {
		WdRange owner = this;
		// Any list paragraph switches the range to per-paragraph output. Every paragraph is then
		// included, each with its list string prefixed if it has one. A separator goes before
		// every paragraph but the first: "\n" when the text so far ends in '\r', otherwise
		// XbrlEnviroment.NewLine.
		if (owner.getListParagraphs().size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (WdParagraph p : owner.getParagraphs()) {
				WdListFormat lf = p.getRange().getListFormat();
				String t = p.getRange().getText();
				if (sb.length() != 0) {
					if (sb.charAt(sb.length() - 1) == '\r') {
						sb.append("\n");
					}
					else {
						sb.append(XbrlEnviroment.NewLine);
					}
				}
			
				if (lf != null && !StringUtils.isEmpty(lf.getListString())) {
					sb.append(lf.getListString());
				}
				sb.append(t);
			}
			return StringHelper.formatNewLine(sb.toString());
		}
		else {
				String ret = owner.getText();
				// Exact placeholder texts are returned as an empty string.
				if ("单击输入".equals(ret)) {
					return "";
				}
				else if ("请选择".equals(ret)) {
					return "";
				}
				
				//处理占位符为MACROBUTTON的情况
				String t = CLRString.trim(ret);
				// Only trimmed text longer than 32 characters with 'M' at index 0 or 1 is examined
				// further, and it must then start with MACROBUTTON.
				if (t.length() > 32 && (t.charAt(0) =='M' || t.charAt(1) == 'M')) {
					String maybe = t.trim();
					if (maybe.startsWith("MACROBUTTON")) {
						int start = 0,old = 0,end = 0;
						String v  = null;
						String tabs = null;
						// Each piece after splitting on MACROBUTTON is scanned for the character
						// with code 8730. The text after each occurrence, up to the next space, is
						// trimmed and collected, and the values are joined by tabs. For example, a
						// piece holding that character, "Yes", a space, the character again and
						// "No" yields "Yes\tNo". When no space follows, the rest of the piece is
						// taken and scanning of that piece stops.
						String[] tss = maybe.split("MACROBUTTON");
						for(String z : tss) {
							old = 0;
							while((start = z.indexOf((char)8730,old)) != -1) {
								old = start + 1;
								end = z.indexOf(' ',old);
								if (end > start) {
									v = z.substring(start + 1,end).trim();
								}
								else {
									v = z.substring(start + 1);
								}
								if (tabs == null) {
									tabs = v;
								} else {
									tabs += "\t"+v;
								} 
								if (end == -1) {
									break;
								}
								old = end;
							}
						}
						tabs = (tabs == null) ? "":tabs;
						return tabs;
					}
				}
				if (ret != null) {
					ret = StringHelper.formatNewLine(ret);
				}
			return ret;
		}
	}
	
	/**
	 * 获取范围的字符串 <br>
	 * @return
	 */
	public String getText() {
		// For a content control, run text is read from sdtContent when it has a direct r child.
		// Otherwise the control's paragraphs are joined. A control without sdtContent falls
		// through to the general paragraph and run handling below.
		if (this.getActiveElement() instanceof WdContentControl) {
			XdmElement content = XdmHelper.element(((WdContentControl)this.getActiveElement()), "sdtContent");
			if(content != null){
				if(XdmHelper.element(content, "r")!=null){
					StringBuilder sb = new StringBuilder();
					XdmHelper.getAllRunText(content, sb);
				    return sb.toString();
				}
				else if (this.getParagraphs().size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (WdParagraph p : this.getParagraphs()) {
						WdListFormat lf = p.getRange().getListFormat();
						String t = p.getRange().getText();
						if (sb.length() != 0) {
							if (sb.charAt(sb.length() - 1) == '\r') {
								sb.append("\n");
							}
							else {
								sb.append("\r\n");
							}
						}
					
						if (lf != null && !StringUtils.isEmpty(lf.getListString())) {
							sb.append(lf.getListString());
						}
						sb.append(t);
					}
					return sb.toString();
				}
			}
		}
		if (this.getParagraphs().size() > 0) {
			StringBuilder sb = new StringBuilder();
			List<WdParagraph> list = this.getParagraphs();
			try {
				for(WdParagraph cc : this.getParagraphs()) {
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Paragraphs are joined with "\r\n", or with just "\n" when the text so far already
			// ends in '\r'. This keeps the break from being doubled. With no paragraphs, all run
			// text under the active element is returned.
			for (WdParagraph p : list) {
				WdListFormat lf = p.getRange().getListFormat();
				String t = p.getRange().getText();
				if (sb.length() != 0) {
					if (sb.charAt(sb.length() - 1) == '\r') {
						sb.append("\n");
					}
					else {
						sb.append("\r\n");
					}
				}
			
				if (lf != null && !StringUtils.isEmpty(lf.getListString())) {
					sb.append(lf.getListString());
				}
				sb.append(t);
			}
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		XdmHelper.getAllRunText(this.activeElement,sb);
		return sb.toString();
	}
	
	/**
	 * 获取range的ListFormat信息
	 * @return
	 */
	public WdListFormat getListFormat() {
		return new WdListFormat(this);
	}
	
	/**
	 * 获取所有单元格集合<br>
	 * 注：不包括内部嵌套单元格对象 
	 * @return
	 */
	public List<WdCell> getCells() {
		// When no tc exists in the subtree, the nearest cell above is used instead. Ancestors are
		// tested from the parent up, stopping at a self-parent or null. That cell then stays
		// in the cached list, so later calls do not add it again.
		if (cells == null) {
			cells = XdmHelper.GetTypedChildren(activeElement, "tc");
		}
		if (cells == null) {
			cells = new ArrayList<WdCell>();
		}
		if (cells.size() == 0) {
			XdmElement e = this.activeElement;
			while(e != null) {
				XdmElement r = e.getParent();
				if (r == e || r == null) {
					break;
				}
				else if (r instanceof WdCell) {
					cells.add((WdCell)r);
					break;
				}
				e = r;
			}
		}
		return cells;
	}
	
	/**
	 * 获取所有table集合<br>
	 * 注：不包括内部嵌套table对象 
	 * @return
	 */
	public List<WdTable> getTables() {
		// As in getCells, when no tbl exists in the subtree, the nearest enclosing table is added
		// to the cached list.
		if (tables == null) {
			tables = XdmHelper.GetTypedChildren(activeElement, "tbl");
		}
		if (tables.size() == 0) {
			XdmElement e = this.activeElement;
			while(e != null) {
				XdmElement r = e.getParent();
				if (r == e || r == null) {
					break;
				}
				else if (r instanceof WdTable) {
					tables.add((WdTable)r);
					break;
				}
				e = r;
			}
		}
		return tables;
	}
	
	/**
	 * 获取当前内容所在的表格
	 * @return
	 */
	public WdTable getActiveTable() {
	    // The search starts at the parent, so an active element that is itself a table is not
	    // returned.
	    XdmElement x = this.activeElement.getParent();
	    while (x != null) {
	        if (x instanceof WdTable) {
	            return (WdTable)x;
	        }
	        x = x.getParent();
	    }
	    return null;
	}
	
	/**
	 * 获取域属性集合<br>
	 * 
	 * @return
	 */
	public WdFields getFields() {
		// A field starts at a run holding a begin fldChar and takes the following sibling runs
		// through the one holding its matching end. A non-r sibling element, or no end at all, discards the
		// field. Nested begins found by descendants produce their own fields.
		WdFields fields = new WdFields();
		WdField field = null;
		List<XdmElement> list = XdmHelper.descendants(this.activeElement, WordDocument.fldChar);
		for (XdmElement e : list) {
			if ("begin".equals(e.getAttributeValue(WordDocument.fldCharType))) {
				field = new WdField();
				// depth counts nested begins after the opening one. A nested begin raises it, an
				// end with depth above zero lowers it, and an end at depth zero closes the field.
				// For example, begin, begin, end, end: depth goes to 1, back to 0, and the fourth
				// run closes the field.
				int depth = 0;
				field.addRun((XdmElement)e.getParent());
				XdmNode<?> n = e.getParent().getNextSibling();
				while (n != null) {
					if (n.isElement()) {
						if (!n.getLocalName().equals("r")) {
							break;
						}
						XdmElement r = (XdmElement)n;
						field.addRun(r);
						XdmElement f = r.element(WordDocument.fldChar);
						if (f != null && "begin".equals(f.getAttributeValue(WordDocument.fldCharType))) {
							depth++;
						}
						else if (f != null && "end".equals(f.getAttributeValue(WordDocument.fldCharType))) {
							if (depth == 0) {
								fields.add(field);
								break;
							}
							depth--;
						}
					}
					n = n.getNextSibling();
				}
			}
		}
		
		return fields;
	}
	
	public WdContentControl getParentContentControl() {
	    if (this.activeElement != null) {
	        // The search starts at the parent, so an active element that is itself a content
	        // control is skipped. A null active element gives null.
	        XdmElement e = this.activeElement.getParent();
	        while (e != null) {
	            if (e instanceof WdContentControl) {
	                return (WdContentControl)e;
	            }
	            e = e.getParent();
	        }
	        
	        return null;
	    }
	    else {
            return null;
        }
	}
	
}
