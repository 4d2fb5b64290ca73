package org.dalvibex.word.tagging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.utils.OrderedList;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Word文档。
 * 
 */
public class WordDocument extends XdmDocument implements IWordDocument {

	/* 日志记录器 */
	private static final Logger logger = Logger.getLogger(WordDocument.class);

	private List<WdContentControl> controls = new ArrayList<WdContentControl>();
	/** 文档 */
	private OPCPackage m_package;
	/* 文档部件 */
	private PackagePart _documentPart;
	/* 映射部件 */
	private PackagePart _mappingPart;
	/* 模板部件 */
	private PackagePart _templatePart;
	/* 映射 */
	private DocumentMapping _mapping;
	/* 模板 */
	private XmtTemplate _template;
	/* 文本-值-控件 */
	private Map<String, Object> tagControls;

	/**
	 * Wraps the controls of a section's placeholders in new section controls. Each run of
	 * consecutive top-level elements is wrapped, and a run ends at an element that already maps to
	 * a MapSection. For RepeatType.Section a run also ends when placeholder order stops
	 * increasing. Does nothing for a null section or one with no placeholders.
	 */
	public void bugfixSectionControl(MapSection section, WordDocument templatedoc) {
        if (section == null)
            return;
        OrderedList sectionList = section.findMiniPlaceholder(null);
        if (sectionList.size() == 0)
            return;
        // A document position of 0 means positions were never computed, and the sorting and index
        // lookups below need them.
        if (getDocumentElement().docPosition()==0)
            updateOrders(); // 确保文档顺序和内部位置是合适的
        if(section.getRepeatable() == RepeatType.Section)
        {
            List<TopVisualElement> list = new ArrayList<TopVisualElement>();
            // Remembers which placeholder first contributed each top element, so that
            // placeholder's index in sectionList can be compared later.
            Map<TopVisualElement,IMapInfo> lastChilds = new HashMap<TopVisualElement,IMapInfo>();
            int count = sectionList.size();
            for (int ic = 0; ic < count; ic++)
            {
                IMapInfo map = (IMapInfo)sectionList.get(ic);
                List<IWordControl> ctrlList = getContentControlsFromName(map.getName());
                if (ctrlList == null || ctrlList.size() == 0)
                    continue;

                for (IWordControl cc : ctrlList)
                {
                    // 跳过未挂接到文档上的控件
                    if (!cc.getDom().isRooted())
                        continue;
                    // A control with no top-level ancestor is itself a container, so the top
                    // elements inside it are collected instead.
                    TopVisualElement parent = XdmHelper.getParentTopVisualElement(cc.getDom());
                    if (parent == null)
                    {
                        List<TopVisualElement> childlist1 = XdmHelper.getTopVisualElements(cc.getDom());
                        for (TopVisualElement element1 : childlist1)
                        {
                            if (((XdmElement)element1).getParent() != null)
                            {
                                if (list != null && !list.contains(element1))
                                {
                                    list.add(element1);
                                    lastChilds.put(element1, map);
                                }
                            }
                        }
                    }
                    else if ((parent instanceof XdmElement) && ((XdmElement)parent).getParent() != null)
                    {
                        if (list != null && !list.contains(parent))
                        {
                            list.add(parent);
                            lastChilds.put(parent, map);
                        }
                    }
                }

            }
            if (list.size() == 0) return;
            // Sorting puts the elements in document order, which only holds once positions are
            // set.
            if (((XdmElement)list.get(0)).docPosition()<=0) updateOrders();     // 排序前确保位置有效
            Collections.sort(list);
            // infolist[i] is the index in sectionList of the placeholder behind list[i]; rising
            // values mean the elements are still within one repetition.
            int[] infolist = new int[list.size()];
            for (int i = 0; i < list.size(); i++)
                infolist[i] = sectionList.indexOf(lastChilds.get(list.get(i)));
            int count2 = list.size();
            for (int i = 0; i < count2; i++)
            {
                TopVisualElement parent = list.get(i);
                int lastord = infolist[i];
                XdmElement ele = parent instanceof XdmElement ? (XdmElement)parent : null;
                if (ele != null)
                {
                    IMapInfo p = getMapping().getMapping(XdmHelper.getTopContentControl(ele));
                    MapSection p2 = p instanceof MapSection ? (MapSection)p : null;
                    if (p2 == null)
                    {
                        // The last element, left on its own, is wrapped by itself.
                        if (i + 1 == count2)
                        {
                            wrapElementsInSection(section, list, i, i, templatedoc, true);    //add block controls for repeat section
                        }
                        for (int i2 = i + 1; i2 < count2; i2++)
                        {
                            XdmElement top2 = list.get(i2) instanceof XdmElement ? (XdmElement)list.get(i2): null;
                            int ord = infolist[i2];
                            if (top2 != null)
                            {
                                p = getMapping().getMapping(XdmHelper.getTopContentControl(top2));
                                MapSection map2 = p instanceof MapSection ? (MapSection)p : null;
                                // Placeholder order still increasing, so the run grows; it is
                                // wrapped once it reaches the last element.
                                if (map2 == null && ord > lastord)
                                {
                                    if (i2 == count2 - 1)
                                        wrapElementsInSection(section, list, i, i2, templatedoc, true);    //add block controls for repeat section
                                    lastord = ord;
                                }
                                else
                                {
                                    //有其他section控件或者后面的控件都在section之前，采用wrapelement方式完成；
                                    if (map2 != null)
                                    {
                                        wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                        // i2 already belongs to another section; setting i = i2
                                        // lets the outer i++ step past it.
                                        i = i2;
                                        break;
                                    }
                                    else if (ord <= lastord)
                                    {
                                        wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                        // Order fell back, so a new repetition starts at i2; i =
                                        // i2 - 1 lets the outer i++ restart there.
                                        i = i2 - 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Non-repeating section: runs end only at an element already mapped to a MapSection,
            // whatever the placeholder order.
            List<TopVisualElement> list = new ArrayList<TopVisualElement>();
            int count = sectionList.size();
            for (int ic = 0; ic < count; ic++)
            {
                IMapInfo map = (IMapInfo)sectionList.get(ic);
                List<IWordControl> ctrlList = getContentControlsFromName(map.getName());
                if (ctrlList == null || ctrlList.size() == 0)
                    continue;

                for (IWordControl cc : ctrlList)
                {
                    // 跳过未挂接到文档上的控件
                    if (!cc.getDom().isRooted())
                        continue;
                    TopVisualElement parent = XdmHelper.getParentTopVisualElement(cc.getDom());
                    if (parent == null)
                    {
                        List<TopVisualElement> childlist1 = XdmHelper.getTopVisualElements((XdmNode)cc, null);
                        for (TopVisualElement element1 : childlist1)
                        {
                            if (element1 instanceof XdmElement && ((XdmElement)element1).getParent() != null)
                            {
                                if (list != null && !list.contains(element1))
                                {
                                    list.add(element1);
                                }
                            }
                        }
                    }
                    else if (parent != null && parent instanceof XdmElement && ((XdmElement)parent).getParent() != null)
                    {
                        if (list != null && !list.contains(parent))
                            list.add(parent);
                    }
                }

            }
            Collections.sort(list);
            int count2 = list.size();

            for (int i = 0; i < count2; i++)
            {
                TopVisualElement parent = list.get(i);
                XdmElement ele = parent instanceof XdmElement ? (XdmElement)parent : null;
                if (ele != null)
                {
                    IMapInfo p = getMapping().getMapping(XdmHelper.getTopContentControl(ele));
                    MapSection p2 = p instanceof MapSection ? (MapSection)p : null;
                    if (p2 == null)
                    {
                        if (count2 == 1)
                        {
                            // A single element is wrapped by itself.
                            wrapElementsInSection(section, list, i, i, templatedoc, true);    //add block controls for repeat section
                        }
                        for (int i2 = i + 1; i2 < count2; i2++)
                        {
                            XdmElement top2 = list.get(i2) instanceof XdmElement ? (XdmElement)list.get(i2): null;
                            if (top2 != null)
                            {
                                p = getMapping().getMapping(XdmHelper.getTopContentControl(top2));
                                MapSection map = p instanceof MapSection ? (MapSection)p : null;
                                if (map != null)
                                {
                                    // Wrap up to the element before the other section's element,
                                    // then skip past it.
                                    wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                    i = i2;
                                    break;
                                }
                                if (i2 == count2 - 1)
                                    wrapElementsInSection(section, list, i, i2, templatedoc, true);    //add block controls for repeat section
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * 缓存控件。
	 * 
	 * @param ctrl 控件。
	 */
	public void addControlCache(IContentControl ctrl) {
		// Does nothing until the tag cache exists.
		if (tagControls == null)
			return;
		String key = ctrl.getTag();
		Object val = tagControls.get(key);
		// Each tag maps to an array of controls. A control already present is not added again. A
		// new control goes into a fresh, longer array, so the stored array is replaced rather than
		// changed.
		IContentControl[] list = val instanceof IContentControl[] ? (IContentControl[])val:null;
		if (list == null || !Arrays.asList(list).contains(ctrl)) {
		    IContentControl[] mlist;
		    if (list == null) 
		        mlist = new IContentControl[] { ctrl };
		    else {
		        List facelist = new ArrayList(Arrays.asList(list));
		        facelist.add(ctrl);
		        mlist = (IContentControl[])facelist.toArray(new IContentControl[facelist.size()]);
		    }
		    tagControls.put(key, mlist);
		}
	}

	/**
	 * Wraps list[indexOfBodyTop..indexOfBodyEnd] in a new control for the section. With
	 * processtmpdoc set, the range is first split into runs whose controls belong to this section.
	 * The recursive call passes false, so those runs are not split again.
	 */
	private void wrapElementsInSection(MapSection section, List<TopVisualElement> list, int indexOfBodyTop, int indexOfBodyEnd, WordDocument templatedoc,boolean processtmpdoc) {
		List<TopVisualElement> bodyTops = this.getTopVisualElements();
		int start = bodyTops.indexOf(list.get(indexOfBodyTop));
		int loc = bodyTops.subList((indexOfBodyTop == -1) ? 0 : indexOfBodyTop, bodyTops.size() - 1).indexOf(list.get(indexOfBodyEnd));
		// Nothing is wrapped if the first element is not a body top or the end comes before the
		// start.
		if (loc < start || start == -1) return;

		if (processtmpdoc)
		{
			// 按是否属于本Section拆分区间，分别包装属于本Section的连续部分
			int rangeStart = start;
			int lastInSection = start;
			boolean hasSectionItem = false;
			DocumentMapping ownerDocument = section.getOwnerDocument();
			for (int i = start; i <= loc; i++)
			{
				WdContentControl cc = XdmHelper.getParentOrChildControl(bodyTops.get(i) instanceof XdmElement ? (XdmElement)bodyTops.get(i) : null);
				// Elements without a control stay in the current run.
				if (cc == null)
					continue;
				IMapInfo mapping = ownerDocument.getMapping(cc.getTag());
				MapInfo info = mapping instanceof MapInfo ? (MapInfo)mapping : null;
				boolean inSection = info != null && info.getTrueSection() == section;
				if (inSection)
				{
					lastInSection = i;
					hasSectionItem = hasSectionItem || inSection;
				}
				// A control outside this section closes the current run, unless it is the last
				// element. The run is wrapped only if it holds at least one item of this section.
				if ((info == null || !inSection) && i != loc)
				{
					int from = rangeStart;
					int to = i - 1;
					// The run is trimmed back to its last item of this section.
					if (to > lastInSection && lastInSection > rangeStart)
						to = lastInSection;
					if (to >= from && hasSectionItem)
					{
						wrapElementsInSection(section, bodyTops, from, to, templatedoc, false);
						hasSectionItem = false;
					}
					rangeStart = i + 1;
				}
			}
			// 已拆分包装，不再整体包装
			if (rangeStart != start)
				return;
		}

		boolean foundTemplateCtrl = false;
		if (templatedoc != null)
		{
			IWordControl ctrl = templatedoc.getContentControlFromName(section.getName());
			if(ctrl != null)
			{
				foundTemplateCtrl = true;
				boolean isNeedReset = false;
				// 模板中首个非空段落若无子节点，则向前查找文本相同的段落作为起点
				List<TopVisualElement> childs = XdmHelper.getTopVisualElements(ctrl instanceof XdmNode ? (XdmNode)ctrl : null, null);
				// Only the first template child that is not a paragraph, or has non-blank text, is
				// used. When that paragraph has no child node, up to six preceding body paragraphs
				// are searched for one with the same text, which then becomes the start. The
				// search stops at a non-paragraph or a paragraph holding a control. If nothing
				// matches, the next template child is tried.
				for(int ci=0;ci<childs.size();ci++)
				{
					TopVisualElement child = childs.get(ci); 
					WdParagraph p = child instanceof WdParagraph?(WdParagraph)child:null;
					if(p == null || !StringUtils.isEmpty(StringHelper.trimAll(p.getInnerText()))) 
					{
						if(p != null && p.getFirstChild() == null)
						{
							for (int i = start - 1,cnt=0; i > -1 && cnt++ <= 5; i--)
                            {
                                WdParagraph prev = bodyTops.get(i) instanceof WdParagraph?(WdParagraph)bodyTops.get(i):null;
                                if (prev == null || prev.isWithControl()) break;
                                if (StringUtils.equals(prev.getInnerText2(), p.getInnerText2()))
                                { 
                                    start = i;
                                    isNeedReset = true;
                                    break;
                                }
                            }
                            if (!isNeedReset) continue;
						}
                        break;
					}
				}
			}
		}

		// Used only without a template control. The selection check splits on '|' and '&'
		// characters. Keys starting with "!" are skipped. For each key, up to five paragraphs
		// before the current start are searched, e.g. start 10 checks 9 down to 5. A match becomes
		// the new start, so later keys search further back from it.
		if (!foundTemplateCtrl && !StringUtils.isEmpty(section.getSelectionKeyCheck()))
		{
			// 向前查找包含选择关键字的段落作为起点
			int keyTop = start;
			String[] keys = StringUtils.split(section.getSelectionKeyCheck(), "|&");
			for (String key : keys)
			{
				if (key.startsWith("!") || StringUtils.isEmpty(key))
					continue;
				int limit = keyTop - 6;
				for (int i = keyTop - 1; i > limit && i > -1; i--)
				{
					TopVisualElement p = bodyTops.get(i);
					WdParagraph pp = p instanceof WdParagraph?(WdParagraph)p:null;
					if (pp == null || pp.isWithControl())
						break;
					if (pp.getInnerText2().contains(key))
					{
						keyTop = i;
						break;
					}
				}
			}
			if (keyTop != start)
				start = keyTop;
		}

		// Several top elements can share one body child, as paragraphs inside one table do; col
		// keeps each body child only once.
		XdmElement body = bodyTops.get(start) instanceof XdmElement ?(XdmElement)bodyTops.get(start) : null;
		List<XdmElement> col = new ArrayList<XdmElement>();
		XdmElement ele = XdmHelper.getBodyChildElement(body);
		XdmElement par = ele.getParent();
		// An element with no parent cannot receive a sibling, so nothing is wrapped.
		if (par == null) return;
		col.add(ele);

		for (int i = start + 1; i <= loc; i++) {
			XdmElement out = bodyTops.get(i) instanceof XdmElement ? (XdmElement)bodyTops.get(i):null;
			if (out != null) {
				XdmElement child = XdmHelper.getBodyChildElement(out);
				if (!col.contains(child))
					col.add(child);
			}
		}
		
		WdContentControl c = createContentControl(section);
		// The control is inserted before ele while ele is still in place; the elements are then
		// moved into its content in document order.
		par.insertBefore(c, ele);
		XdmElement ex = c.getContent();
		ex.appendChild(ele);
		
		//append other elements
		for (int i = 1; i < col.size(); i++) {
			XdmElement item = col.get(i);
			if (item != null)
				ex.appendChild(item);
		}
		//cache control
		cacheControl(c);
	}

	/**
	 * 创建映射和模板部件。
	 * 
	 * @throws InvalidFormatException 
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public void createTemplate() throws IOException, URISyntaxException, InvalidFormatException {
		// Only the missing pieces are created. An existing mapping or template part is overwritten
		// with an empty root. Otherwise the part is created with a customXml relationship from the
		// document part and a customXmlProperties part holding a fixed item ID and schema
		// reference.
		if (_mapping == null || _template == null) {
			if (_mapping == null) {
				// mapping
				if (_mappingPart != null) {
					_mappingPart.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />".getBytes(CLRString.UTF8));
					_mapping = new DocumentMapping();
				} else {
					URI uri = new URI("/customXml/mapping.xml");
					_mappingPart = m_package.createPart(PackagingURIHelper.createPartName(uri), "application/xml");
					_documentPart.addRelationship(uri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
					_mappingPart.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />".getBytes(CLRString.UTF8));
					URI propPart = new URI("/customXml/mappingProps.xml");
					_mappingPart.addRelationship(propPart, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
					PackagePart part = m_package.createPart(PackagingURIHelper.createPartName(propPart), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
					StringBuilder xml = new StringBuilder();
					xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					xml.append("<ds:datastoreItem ds:itemID=\"{5108520E-A666-4294-99DC-B0B92D0D8397}\" xmlns:ds=\"");
					xml.append("http://schemas.openxmlformats.org/officeDocument/2006/customXml").append("\">");
					xml.append("<ds:schemaRefs>");
					xml.append("<ds:schemaRef ds:uri=\"http://mapping.word.org/2012/mapping\"/>");
					xml.append("</ds:schemaRefs>");
					xml.append("</ds:datastoreItem>");
					OutputStream stream = part.getOutputStream();
					try {
						stream.write(xml.toString().getBytes(CLRString.UTF8));
						stream.flush();
					} finally {
						stream.close();
					}

					_mapping = new DocumentMapping();
				}
			}

			// template
			if (_template == null) {
				if (_templatePart != null) {
					_templatePart.getOutputStream().write("<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />".getBytes(CLRString.UTF8));
					_template = new XmtTemplate(null);
				} else {
					URI uri = new URI("/customXml/template.xml");
					_templatePart = m_package.createPart(PackagingURIHelper.createPartName(uri), "application/xml");
					_documentPart.addRelationship(uri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
					_templatePart.getOutputStream().write("<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />".getBytes(CLRString.UTF8));
					URI libtPart = new URI("/customXml/templateProps.xml");
					_templatePart.addRelationship(libtPart, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
					PackagePart part = m_package.createPart(PackagingURIHelper.createPartName(libtPart), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
					StringBuilder xml = new StringBuilder();
					xml.append("<ds:datastoreItem ds:itemID=\"{88C0ED0B-D1B1-4ADB-AA7F-50BE1454A527}\" xmlns:ds=\"");
					xml.append("http://schemas.openxmlformats.org/officeDocument/2006/customXml").append("\">");
					xml.append("<ds:schemaRefs>");
					xml.append("<ds:schemaRef ds:uri=\"http://mapping.word.org/2012/template\"/>");
					xml.append("</ds:schemaRefs>");
					xml.append("</ds:datastoreItem>");
					OutputStream stream = part.getOutputStream();
					try {
						stream.write(xml.toString().getBytes(CLRString.UTF8));
						stream.flush();
					} finally {
						stream.close();
					}

					_template = new XmtTemplate(null);
				}
			}
		}
	}

	/**
	 * 合并紧邻的同结构的表格。
	 */
	public void mergeSiblingTable() {
		// Works on a copy, because merged tables are removed from the cached top element list
		// during the loop.
		List<TopVisualElement> list = new ArrayList<TopVisualElement>(this.getTopVisualElements());
		int count = list.size();
		for (int i = 0; i < count; i++) {
			WdTable table1;
			TopVisualElement top = list.get(i);
			if (top instanceof WdTable) {
				table1 = (WdTable)top;
				for (int i2 = i + 1; i2 < count; i2++) {
					WdTable table2;
					TopVisualElement top2 = list.get(i2);
					if (top2 instanceof WdTable) {
						table2 = (WdTable)top2;
					} else {
						// Section paragraphs and paragraphs without runs between two tables are
						// skipped, and removed if the tables merge. Any other paragraph stops the
						// search.
						if (!(((WdParagraph)top2).isSection() || !((WdParagraph)top2).containsRun())) {
							break;
						}
						continue;
					}

					if (table1.getColumnCount() != table2.getColumnCount()) {
						break;
					}
					
					// A last row whose first cell reads 合计 (total) closes table1, so nothing is
					// appended below it.
					WdCell cell = table1.getCell(table1.getRows().size()-1,0);
					//第一列合计在末行则不合并
					if(cell != null && "合计".equals(CLRString.trimAll(cell.getInnerText()))) {
						break;
					}

					// 后一表格首行为表头时不合并
					boolean isMerged = false;
					// A following table whose first row holds a header label (项目, 期初余额 or 期末余额)
					// starts a new table and is not merged.
					for (WdCell c : table2.getRow(0).getCells()) {
						String text = CLRString.trimAll(c.getInnerText());
						if ("项目".equals(text) || "期初余额".equals(text) || "期末余额".equals(text)) {
							isMerged = true;
							break;
						}
					}
					if(isMerged) {
						break;
					}

					// The index of table1's last original row is recorded as the merge point, e.g.
					// 5 rows gives 4.
					int index = table1.getRows().size() - 1;
					// 逐行复制
					for (WdRow row : table2.getRows()) {
						table1.appendChild(row);
					}
					
					for(int idp=i+1;idp<i2;idp++) {
						if(!(list.get(idp) instanceof WdParagraph)) continue;
						WdParagraph cp = (WdParagraph) list.get(idp);
						cp.getParent().removeChild(cp);
					}
					
					table1.reset();
					// table1 keeps absorbing later tables in the inner loop; when the outer loop
					// resumes, it continues after the last merged table.
					i=i2;
					
					// The cached top element and table lists must drop table2 as well as the DOM.
					this.getTopVisualElements().remove(table2);
					this.getTables().remove(table2);
					
					table2.getParent().removeChild(table2);
					
					table1.addMergeIndex(index);
				}
			}
		}
	}
	
}
