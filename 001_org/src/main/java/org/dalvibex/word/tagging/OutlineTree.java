/*
 * Builds a heading outline from a Word document and keeps it as a tree under one OutlineRootNode;
 * the same tree can also be read from and written to an outline XML file. The loadOutline
 * overloads clear the root and append a DocumentStartNode. They then nest each heading paragraph
 * under the nearest earlier node one level up, adding placeholder "missing" nodes for skipped
 * levels, and finish with a DocumentEndNode. getOutlineList flattens the tree in pre-order, and
 * merge-range checks, position lookup and normalizeOutline all work on that flat list. Template
 * matching works on parent chains instead. loadOutline and normalizeOutline do not reset the list
 * and position caches.
 */
package org.dalvibex.word.tagging;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.util.JsonHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportConstants;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.RefObject;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.util.Pair;

/**
 * 大纲树形结构，提供与指定模板进行匹配的功能。
 */
public class OutlineTree
{

    private DocumentMapping docMapping;

    /**
     * Carries both the Jackson 1 and Jackson 2 ignore annotations, so neither version serializes
     * the document along with the tree.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public WordDocument getActiveDocument()
    {
        return activeDocument;
    }

    /**
     * 当前活动的文档对象。
     */
    private WordDocument activeDocument;

    private DocumentMapping sysMapping;

    /**
     * Builds the outline of one sample document and prints the tree as JSON; the document and both
     * mappings stay out because their getters are ignored.
     */
    public static void main(String[] args) throws ValidateException
    {
        String fileName = "E:\\Files\\Works\\Word.Report\\Template\\上海交易所\\定期报告\\GB0101\\2021-12-31\\一般企业\\Normal.docx";
        WordDocument doc = new WordDocument().open(fileName);
        OutlineTree tree = new OutlineTree();
        tree.loadOutline(doc);
        System.out.println(JsonHelper.toJson(tree));
    }

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final DocumentMapping getDocMapping()
    {
        return docMapping;
    }

    public final void setDocMapping(DocumentMapping value)
    {
        docMapping = value;
    }

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final DocumentMapping getSysMapping()
    {
        return sysMapping;
    }

    public final void setSysMapping(DocumentMapping value)
    {
        sysMapping = value;
    }

    /**
     * Reads an outline XML file and lets the root node rebuild its children from the document
     * element. On an IOException the error is logged and the tree is still returned, then with no
     * children, so the return value alone doesn't reveal a failed load.
     */
    public static OutlineTree fromFile(String file)
    {
        OutlineTree tree = new OutlineTree();
        XdmDocument doc = new XdmDocument();
        try
        {
            doc.load(file);
            tree.rootNode.load(doc.getDocumentElement(), tree);
        }
        catch (IOException e)
        {
            logger.error("outline from file:", e);
        }
        return tree;
    }

    /**
     * saveAsFile writes this as the root's version attribute whenever fileVersion is null or
     * empty.
     */
    public final String AppVersion = "1.0";
    private String fileVersion;

    public String getFileVersion()
    {
        return fileVersion;
    }

    /**
     * 按指定的文件名保存到磁盘上。
     */
    public final void saveAsFile(String fileName)throws IOException,XMLStreamException
    {
		File file = new File(fileName);  
        if(file.exists()){  
        	file.delete();  
        }  
        
		StringWriter s = new StringWriter();
		try
		{
			java.io.FileOutputStream r = new java.io.FileOutputStream(file);
			// The StAX writer encodes UTF-8 straight into the file stream; the root element m:tree
			// in the outline namespace wraps whatever rootNode.writeContent emits, and the stream
			// is closed in finally even when writing fails.
			XMLStreamWriter w = new WstxOutputFactory().createXMLStreamWriter(r, "UTF-8");
			try
			{
				w.writeStartDocument();
				w.writeStartElement("m", "tree", "http://mapping.word.org/2014/outline");
				if (StringUtils.isEmpty(getFileVersion()))
				{
					w.writeAttribute("version", AppVersion);
				}
				else
				{
					w.writeAttribute("version", getFileVersion());
				}
				rootNode.writeContent(w);

				w.writeEndElement();
				w.writeEndDocument();
			}
			catch (XMLStreamException e)
			{
				// Errors are printed and rethrown as new exceptions that carry only the original
				// message, not the original cause.
				e.printStackTrace();
				throw new XMLStreamException(e.getMessage());
			}
			finally
			{
				r.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
    }

    /**
     * 是否缓存Word段落对象。
     */
    private boolean cacheWdParagraph;

    /**
     * When true, both loadOutline overloads store each heading's WdParagraph as the node's tag,
     * and normalizeOutline runs its numbering cleanup only in this case.
     */
    public final boolean getCacheWdParagraph()
    {
        return cacheWdParagraph;
    }

    public final void setCacheWdParagraph(boolean value)
    {
        cacheWdParagraph = value;
    }

    /**
     * 初始化大纲树结构对象。
     */
    public OutlineTree()
    {
        // rootNode is set by its field initializer before this body runs, even though it is
        // declared further down, so it is never null here.
        rootNode.setOwnerTree(this);
    }

    /**
     * 获取大纲数的根节点。
     */
    private OutlineRootNode rootNode = new OutlineRootNode();
    private String baseUri;

    /**
     * Returns the live root; changing its children does not invalidate the cached outline list or
     * positions.
     */
    public final OutlineNode getRootNode()
    {
        return rootNode;
    }

    /**
     * 判断是否为合法的大纲合并选择范围。
     *
     * 说明：已选节点会自动找出Start和End位置，以序列前Start至序列后End之间为有效的大纲合并范围。
     *
     *
     * @return 如果选择的范围是合法的则返回true，否则返回false。
     */
    public final boolean isValidMergeRange(RefObject message)
    {
        // A checked root means the whole outline is selected, which is accepted without checking
        // runs or start/end flags.
        if (getRootNode().getChecked())
        {
            return true;
        }

        boolean hasStart = false;
        boolean isValid = true;
        ArrayList<OutlineNode> list = getOutlineList();
        // #region 验证合法性。
        //判断是否有且仅有一个连续的选择范围(不能有多个节点范围)
        int rangeCount = 0;
        // Counts maximal runs of consecutive checked nodes: on a checked node the inner loop moves
        // i to the last node of the run, so the outer i++ steps past it. For checked flags
        // F,T,T,F,T the count is 2 and the selection is rejected.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getChecked())
            {
                rangeCount++;
                for (int j = i + 1; j < list.size(); j++)
                {
                    if (!list.get(j).getChecked())
                    {
                        break;
                    }
                    i = j;
                }
            }
        }

        if (rangeCount == 0)
        {
            // The reason goes back through the RefObject; only these two rejections set a message,
            // and the start/end rejection below returns false without one.
            message.setMessage("请选择一个范围！");
            return false;
        }
        if (rangeCount > 1)
        {
            message.setMessage("目前只支持选择一个连续的范围，年报时支持选择多个范围！");
            return false;
        }

        // Checks existing start and end flags in list order: an end before any start, or a second
        // start after a start, is invalid; the first end after a start accepts at once and skips
        // the adjustment below. A start with no later end leaves isValid true.
        for (OutlineNode node : getOutlineList())
        {
            if (!hasStart)
            {
                if (node.isStart())
                {
                    hasStart = true;

                }
                else if (node.isEnd())
                {
                    isValid = false;
                    break;
                }
            }
            else
            {
                // 已有起始位置，再次出现start则不合法。
                if (node.isStart())
                {
                    isValid = false;
                    break;
                }
                else if (node.isEnd())
                {
                    return true;
                }
            }
        }
        // #endregion 验证合法性。

        if (!hasStart && isValid)
        {
            // #region 调整合并范围标识。
            for (int i = 0; i < list.size(); i++)
            {
                // With no start flag present, the single checked run gets start on its first node
                // and end on its last. For flags F,T,T,F, index 1 gets start, the inner loop stops
                // at index 3 and marks index 2 as end, and i stays at 2, so the line after the
                // loop marks that same node again.
                OutlineNode n = list.get(i);
                if (n.getChecked())
                {
                    n.setStart(true); //设置当前节点为start
                    for (int j = i + 1; j < list.size(); j++)
                    {
                        if (!list.get(j).getChecked())
                        {
                            // If the run reaches the end of the list, this line is never hit;
                            // the end flag is then set after this loop.
                            list.get(j - 1).setEnd(true); //将i节点之后第一个未字段选择元素的前一个节点设为end
                            break;
                        }
                        i = j;
                    }
                    list.get(i).setEnd(true);
                }
            }
            // #endregion 调整合并范围标识。
        }

        return isValid;

    }

    /**
     * 获取配平后的大纲节点集合。
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ArrayList<OutlineNode> getOutlineList()
    {
        // Pre-order walk of the root's descendants, root excluded, so every parent comes before
        // its children; the merge-range runs and normalizeOutline's rebuild depend on this order.
        // A new list is built on each call and the cache is not touched.
        ArrayList<OutlineNode> list = new ArrayList<OutlineNode>();
        for (OutlineNode item : getRootNode().getNodes())
        {
            list.add(item);
            if (item.getHasChildren())
            {
                collectChildren(item, list);
            }
        }
        return list;
    }

    /**
     * 大纲列表缓存。
     */
    private java.util.List<OutlineNode> outlineListCache = null;

    /**
     * 获取配平后的大纲节点集合。
     *
     * @param cache
     *            表示大纲缓存状态，如果使用缓存结果则为true，否则为false。
     * @return 返回大纲集合对象。
     */
    public final java.util.List<OutlineNode> getOutlineList(boolean cache)
    {
        // The cache is reused only when cache is true; a call with false still rebuilds the list
        // and then replaces the cached one.
        if (outlineListCache != null && cache)
        {
            return outlineListCache;
        }
        ArrayList<OutlineNode> list = new ArrayList<OutlineNode>();
        for (OutlineNode item : getRootNode().getNodes())
        {
            list.add(item);
            if (item.getHasChildren())
            {
                collectChildren(item, list);
            }
        }
        outlineListCache = list;
        return list;
    }

    /**
     * 清除缓存
     */
    public void clearCache()
    {
        // Clears only the list cache; outlinePositionCache is kept, so getOutlinePositions(true)
        // still returns its earlier array.
        outlineListCache = null;
    }

    /**
     * 大纲位置缓存。
     */
    private int[] outlinePositionCache;

    /**
     * 获取配平后的大纲位置数组。
     *
     * @param cache
     *            表示大纲缓存状态，如果使用缓存结果则为true，否则为false。
     * @return 返回大纲位置数组对象。
     */
    public final int[] getOutlinePositions(boolean cache)
    {
        // A cached array is returned only when cache is true; otherwise document orders are
        // refreshed first if the document element still reports order -1.
        if (this.outlinePositionCache != null && cache)
        {
            return this.outlinePositionCache;
        }

        if (activeDocument != null
                && activeDocument.getDocumentElement() != null)
        {
            // 是否确保DocumentOrder属性有效?
            if (activeDocument.getDocumentElement().getDocumentOrder() == -1)
            {
                activeDocument.updateOrders();
            }
        }

        // The same cache flag is passed on, so a cached call may reuse a cached list; the result
        // has one entry per flattened node, index for index.
        java.util.List<OutlineNode> list = getOutlineList(cache);
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            // A node without a paragraph takes the previous entry's position, or 0 at the head.
            // For paragraph orders null,5,null,9 the result is 0,5,5,9.
            if (list.get(i).getParagraph() == null)
            {
                result[i] = (i > 0 ? result[i - 1] : 0);
            }
            else
            {
                result[i] = list.get(i).getParagraph().getDocumentOrder();
            }
        }
        this.outlinePositionCache = result;

        return this.outlinePositionCache;
    }

    /**
     * 采集子节点。
     *
     * @param node
     *            当前处理的节点。
     * @param list
     *            接收的大纲集合。
     */
    private void collectChildren(OutlineNode node, ArrayList<OutlineNode> list)
    {
        // Appends each child and then its whole subtree before the next sibling, giving the same
        // pre-order as getOutlineList.
        for (OutlineNode item : node.getNodes())
        {
            list.add(item);
            if (item.getHasChildren())
            {
                collectChildren(item, list);
            }
        }
    }

    /**
     * 尝试加载当前文档的大纲节点树。
     */
    public final boolean loadOutline(WordDocument doc)
    {
        try
        {
            // A null document returns false before any state changes.
            if (doc == null)
            {
                return false;
            }

            // The document, its base URI and a gbicc namespace declaration on its document element
            // are set before the tree is rebuilt.
            this.activeDocument = doc;
            this.baseUri = doc.getBaseURI();
            doc.getDocumentElement().setAttribute("xmlns:gbicc",
                    ReportConstants.GbiccNamespaceURI);

            ArrayList<Pair<Integer, OutlineNode>> outlines = new ArrayList<Pair<Integer, OutlineNode>>();

            rootNode.setOwnerTree(this);
            // Existing children are dropped, so a repeated load replaces the previous outline
            // instead of appending to it.
            rootNode.getNodes().clear(); //TODO: 清除已有原子树

            // 标记文档开始位置。
            DocumentStartNode documentStartNode = new DocumentStartNode();
            rootNode.getNodes().add(documentStartNode);

            ArrayList<WdParagraph> filtedParagraphs = new ArrayList<WdParagraph>();

            // Keeps paragraphs whose document-based outline level is not -1; a paragraph whose
            // check throws a RuntimeException is logged and left out, and the others go on.
            for (WdParagraph p : doc.getListParagraphs())
            {
                try
                {
                    if (p.getOutlineLevel(doc) != -1)
                    {
                        filtedParagraphs.add(p);
                    }
                }
                catch(java.lang.RuntimeException e)
                {
                    LoggingService.Error(e);
                }
            }

            for (WdParagraph p : filtedParagraphs)
            {
                // Headings whose header text is null or blank after trimming get no node and are
                // not recorded for parent lookup.
                String text = p.getHeaderText();
                if(text!=null) text=text.trim();
                if (StringUtils.isEmpty(text))
                {
                    continue;
                }
                // outlines holds every created node with its level in document order, including
                // placeholders added by findParentForParagraph, and that method scans it
                // backwards.
                OutlineNode parent = this.findParentForParagraph(outlines, p);

                if (parent == null)
                {
                    // A null parent, as returned for level 0, attaches the node directly under the
                    // root, after the start node.
                    OutlineNode node2 = rootNode.getNodes().Add(text);
                    if (this.getCacheWdParagraph())
                    {
                        node2.setTag(p);
                    }
                    node2.setParagraphId(p.getParagraphId());
                    node2.setParentSectionTag(p.getTopControlTag());
                    node2.setOutline(p.getOutlineLevel());
                    outlines.add(new Pair<Integer, OutlineNode>(p
                            .getOutlineLevel(), node2));
                }
                else
                {
                    OutlineNode node2 = parent.getNodes().Add(text);
                    if (this.getCacheWdParagraph())
                    {
                        node2.setTag(p);
                    }
                    node2.setParagraphId(p.getParagraphId());
                    node2.setParentSectionTag(p.getTopControlTag());
                    node2.setOutline(p.getOutlineLevel());
                    outlines.add(new Pair<Integer, OutlineNode>(p
                            .getOutlineLevel(), node2));
                }
            }

            // 标记文档结束位置。
            DocumentEndNode documentEndNode = new DocumentEndNode();
            // The end marker is appended after all other top-level nodes. Any exception in the
            // steps above is logged and yields false, possibly leaving a partly built tree.
            rootNode.getNodes().add(documentEndNode);

            return true;
        }
        catch (Exception e)
        {
            LoggingService.Error(e);
            return false;
        }
    }

    public boolean loadOutline(WordDocument word, boolean noSection)
    {
        if (loadOutline(word))
        {
            if (noSection)
            {
                removeSectionNodes();
            }
            return true;
        }
        return false;
    }

    private static final Logger logger = Logger.getLogger(OutlineTree.class);

    /**
     * 尝试加载当前文档的大纲节点树。
     *
     * @param doc
     *            文档对象。
     * @param topList
     *            由文档对象管理的顶层可视元素集合。
     * @returns 如果加载成功则返回true，否则返回false。
     */
    public boolean loadOutline(WordDocument doc, List<TopVisualElement> topList)
    {
        try
        {
            if (doc == null)
            {
                return false;
            }
            // A null topList falls back to the document's own top visual elements; only
            // WdParagraph entries are considered, and one whose level check throws is logged and
            // skipped.
            if (topList == null)
            {
                topList = doc.getTopVisualElements();
            }

            this.activeDocument = doc;
            this.baseUri = doc.getBaseURI();
            doc.getDocumentElement().setAttribute("xmlns:gbicc",
                    ReportConstants.GbiccNamespaceURI);
            DocumentMapping dm = doc.getMapping();

            List<Pair<Integer, OutlineNode>> outlines = new ArrayList<Pair<Integer, OutlineNode>>();

            rootNode.getNodes().clear(); //TODO: 清除已有原子树

            // 标记文档开始位置。
            DocumentStartNode startNode = new DocumentStartNode();
            rootNode.getNodes().add(startNode);

            List<WdParagraph> filtedParagraphs = new ArrayList<WdParagraph>();
            for (TopVisualElement e : topList)
            {
                try
                {
                    WdParagraph p = (e instanceof WdParagraph ? (WdParagraph) e
                            : null);
                    if (p != null)
                    {
                        if (p.getOutlineLevel(doc) != -1)
                        {
                            filtedParagraphs.add(p);
                        }
                    }
                }
                catch (Exception ex)
                {
                    logger.error(ex.getMessage());
                }
            }

            //TODO:在顶级非段落的情况下，调整起始节点的层级。
            try
            {
                // Document orders are refreshed here; any exception in this block is swallowed so
                // outline building continues.
                java.util.List<IWordControl> childs = XdmHelper
                        .getChildControls(doc.getDocumentElement());
                doc.updateOrders();
                if (filtedParagraphs.size() > 0)
                {
                    WdParagraph firstParagraph = filtedParagraphs.get(0);
                    int preIndex = 0;
                    for (IWordControl ctrl : childs)
                    {
                        ctrl.getDom().documentOrderCompareTo(firstParagraph);
                    }
                    for (OutlineNode item :  startNode.getNodes())
                    {
                        item.setOutline(10);
                    }
                }
            }
            catch (Exception e)
            {

            }

            for (WdParagraph p : filtedParagraphs)
            {
                // Unlike the one-argument overload, null or blank header text is not skipped, so
                // every filtered paragraph gets a node, and each node also passes through
                // checkParagraph and bindParagraph.
                String text = p.getHeaderText();
                if(text!=null) text=text.trim();
                OutlineNode parent = this.findParentForParagraph(outlines, p);

                if (parent == null)
                {
                    OutlineNode node2 = rootNode.getNodes().Add(text);
                    node2.checkParagraph(p);
                    this.bindParagraph(p, node2, filtedParagraphs, dm);
                    if (this.getCacheWdParagraph())
                    {
                        node2.setTag(p);
                    }
                    node2.setParagraphId(p.getParagraphId());
                    node2.setParentSectionTag(p.getTopControlTag());
                    node2.setOutline(p.getOutlineLevel());
                    outlines.add(new Pair<Integer, OutlineNode>(p
                            .getOutlineLevel(), node2));
                }
                else
                {
                    OutlineNode node2 = parent.getNodes().Add(text);
                    node2.checkParagraph(p);
                    this.bindParagraph(p, node2, filtedParagraphs, dm);
                    if (this.getCacheWdParagraph())
                    {
                        node2.setTag(p);
                    }
                    node2.setParagraphId(p.getParagraphId());
                    node2.setParentSectionTag(p.getTopControlTag());
                    node2.setOutline(p.getOutlineLevel());
                    outlines.add(new Pair<Integer, OutlineNode>(p
                            .getOutlineLevel(), node2));
                }
            }

            // 标记文档结束位置。
            DocumentEndNode endNode = new DocumentEndNode();
            rootNode.getNodes().add(endNode);

            return true;
        }
        catch (Exception e)
        {
            LoggingService.Error(e);
            return false;
        }
    }
    
    /**
     * 主要处理多节的情况。
     */
    public final boolean normalizeOutline()
    {
        try
        {
            // Empty nodes are pruned first, so the flattened list built next no longer contains
            // them.
            boolean hasChanges = this.removeEmptyNode();

            int tocNodeCount = 0;
            List<OutlineNode> nodes = new ArrayList<OutlineNode>(rootNode.getNodes());
            java.util.List<OutlineNode> list = this.getOutlineList();

            // #region 处理标题序列编号不正确的问题。
            if (this.getCacheWdParagraph())
            {
                String numId = null; //前一个段落的编号
                String numLvl = null; //前一个段落的级别
                int seqPosition = 0; //序号的位置
                int listLen = list.size();
                // Tracks the last paragraph that carried a numbering id: numId, numLvl and
                // seqPosition are its number id, level and index in the flat list. Nodes without a
                // paragraph are skipped and do not move seqPosition.
                for (int j = 0; j < listLen; j++)
                {
                    WdParagraph p = list.get(j).getParagraph();
                    if (p == null)
                    {
                        continue;
                    }
                    String numberId = p.getNumId();
                    String numberLvl = p.getNumLvl();

                    // When a paragraph continues the previous numbered paragraph's id and level
                    // but is not adjacent to it, the nodes in between that have no numbering id
                    // and are not headings are nulled and counted. Example: numbered nodes at 2
                    // and 4 with an unnumbered, non-heading node at 3 null index 3.
                    if (!StringUtils.isEmpty(numberId)
                            && StringUtils.equals(numberId, numId))
                    {
                        if (StringUtils.equals(numLvl, numberLvl))
                        {
                            if (j != seqPosition + 1)
                            {
                                // 移除（j-1，j）之间的无效的目录节点。
                                for (int k = seqPosition + 1; k < j; k++)
                                {
                                    OutlineNode node2 = list.get(k);
                                    if (node2 == null)
                                    {
                                        continue;
                                    }
                                    WdParagraph tp = node2.getParagraph();
                                    if (tp != null)
                                    {
                                        if (StringUtils.isEmpty(tp.getNumId())
                                                && !tp.isHeading())
                                        {
                                            list.set(k, null);
                                            tocNodeCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 记录序列的位置
                    if (!StringUtils.isEmpty(numberId))
                    {
                        numId = numberId;
                        numLvl = numberLvl;
                        seqPosition = j;
                    }
                }
                if (tocNodeCount > 0)
                {
                    // Walks backwards so removals don't shift unvisited indexes; nulled and
                    // missing-placeholder nodes leave the list, and every remaining node loses its
                    // children because the tree is rebuilt from the list.
                    for (int i = list.size() - 1; i > -1; i--)
                    {
                        OutlineNode node2 = list.get(i);
                        if (node2 == null || node2.isMissing())
                        {
                            list.remove(i);
                        }
                        else
                        {
                            node2.getNodes().clear();
                        }
                    }
                }
            }
            // #endregion 处理标题序列编号不正确的问题。

            //#region 智能处理目录节点。
            boolean isKeyTitle = false;
            for (OutlineNode item : list)
            {
                if (item == null)
                {
                    continue;
                }
                if (item.getPureText().length() < 16
                        && item.getPureText().contains("财务报告"))
                {
                    isKeyTitle = true;
                    break;
                }
            }
            if (!isKeyTitle)
            {
                for (OutlineNode item : nodes)
                {
                }
            }
            //#endregion 智能处理目录节点。

            if (!hasChanges && tocNodeCount == 0)
                return false;

            // #region 重新处理根节点。
            ArrayList<Pair<Integer, OutlineNode>> tempList = new ArrayList<Pair<Integer, OutlineNode>>();
            // Reached only when pruning or the numbering cleanup changed something. Since the list
            // is in pre-order, a node's parent level is already in tempList when the node arrives,
            // and findParentNode adds placeholders where a removal left a level gap.
            rootNode.getNodes().clear();
            for (OutlineNode node : list)
            {
                // Children are cleared before reattaching, so only the links made in this loop
                // remain.
                node.getNodes().clear();
                OutlineNode parent = this.findParentNode(tempList, node);

                if (parent == null)
                {
                    rootNode.getNodes().addChild(node);
                    tempList.add(new Pair<Integer, OutlineNode>(node
                            .getOutline(), node));
                }
                else
                {
                    parent.getNodes().addChild(node);
                    tempList.add(new Pair<Integer, OutlineNode>(node
                            .getOutline(), node));
                }
            }
            // #endregion 重新处理根节点。

            return true;
        }
        catch (Exception e)
        {
            // Exceptions are logged and reported as false, even if the root was already cleared
            // and partly rebuilt.
            LoggingService.Error(e);
            return false;
        }
    }

    private void bindParagraph(WdParagraph p, OutlineNode node,
                               List<WdParagraph> allParagraphs, DocumentMapping mapping)
    {
        if (p != null && node != null && allParagraphs != null && mapping != null)
        {
            return;
        }
    }

    private ArrayList<String> textList = new ArrayList<String>();

    /**
     * 查找当前段落的父级节点。
     *
     * @param items
     *            排序后的段落编号集合。
     * @param p
     *            要查找父节点的段落。
     * @return 如果找到则返回父节点；顶级段落返回null。
     */
    private OutlineNode findParentForParagraph(
            List<Pair<Integer, OutlineNode>> items, WdParagraph p)
    {
        // Level 0 is top-level and has no parent; otherwise the wanted parent level is one less.
        int t = p.getOutlineLevel();
        if (t == 0)
        {
            return null;
        }
        t = t - 1;

        // Scans recorded nodes from the latest back: the first entry at the parent level wins, and
        // deeper entries are passed over. A shallower entry gets placeholder levels filled in
        // below it. Example: last entry level 0 node A and a level-3 paragraph (parent level 2)
        // create 2级目录（缺失） at level 1 under A and 3级目录（缺失） at level 2 under that, returning the
        // latter.
        for (int i = items.size() - 1; i > -1; i--)
        {
            if (items.get(i).key == t)
            {
                return items.get(i).value;
            }
            if (items.get(i).key < t)
            {
                // 补充处理丢失的目录节点，不处理第一个节点。
                OutlineNode lastExistsNode = items.get(i).value;
                for (int j = items.get(i).key + 1; j <= t; j++)
                {

                    lastExistsNode = this.createMissingNode(lastExistsNode, j,
                            items);

                    if (j == t)
                    {
                        // 返回最后创建的节点.
                        return lastExistsNode;
                    }
                }
                break;
            }
        }

        // Reached when no entry at or above the parent level exists. While the root holds only the
        // start node, that node becomes the parent, so headings before the first top-level heading
        // nest under it.
        if (rootNode.getNodes().size() == 1)
        {
            return rootNode.getNodes().get(0);
        }
        // 虚构第一层级的Nodes.
        OutlineNode firstLevelNode = (rootNode.getNodes()
                .Add("1级目录（缺失）"));
        firstLevelNode.setMissing(true);
        items.add(new Pair<Integer, OutlineNode>(0, firstLevelNode));
        firstLevelNode.setOutline(0);
        if (t == 0)
        {
            return firstLevelNode;
        }
        OutlineNode parent = firstLevelNode;
        for (int j = 1; j <= t; j++)
        {
            firstLevelNode = this.createMissingNode(parent, j, items);
            if (j == t)
            {
                // 返回最后创建的节点.
                return firstLevelNode;
            }
            parent = firstLevelNode;
        }

        return null;
    }

    /**
     * 为指定的节点查找父节点。
     *
     * @param items
     *            排序后的段落编号集合。
     * @param p
     *            要查找父节点的段落。
     * @return 如果找到则返回父节点；顶级节点返回null。
     */
    public OutlineNode findParentNode(
            List<Pair<Integer, OutlineNode>> items, OutlineNode p)
    {
        // Same search as findParentForParagraph but on a node's stored level, and without the
        // start-node fallback: when nothing fits, a top-level placeholder is created.
        int t = p.getOutline();
        if (t == 0)
        {
            return null;
        }
        t = t - 1;

        for (int i = items.size() - 1; i > -1; i--)
        {
            if (items.get(i).key == t)
            {
                return items.get(i).value;
            }
            if (items.get(i).key < t)
            {
                // 补充处理丢失的目录节点，不处理第一个节点。
                OutlineNode lastExistsNode = items.get(i).value;
                for (int j = items.get(i).key + 1; j <= t; j++)
                {
                    lastExistsNode = this.createMissingNode(lastExistsNode, j,
                            items);
                    if (j == t)
                    {
                        // 返回最后创建的节点.
                        return lastExistsNode;
                    }
                }
                break;
            }
        }

        // 虚构第一层级的Nodes.
        OutlineNode firstLevelNode = (rootNode.getNodes()
                .Add("1级目录（缺失）"));
        firstLevelNode.setMissing(true);
        items.add(new Pair<Integer, OutlineNode>(0, firstLevelNode));
        firstLevelNode.setOutline(0);
        if (t == 0)
        {
            return firstLevelNode;
        }
        OutlineNode parent = firstLevelNode;
        for (int j = 1; j <= t; j++)
        {
            firstLevelNode = this.createMissingNode(parent, j, items);
            if (j == t)
            {
                // 返回最后创建的节点.
                return firstLevelNode;
            }
            parent = firstLevelNode;
        }

        return null;
    }

    /**
     * 创建一个缺失的目录。
     *
     * @param parent
     *            父节点。
     * @param k
     *            目录层级数。
     * @param items
     *            已存在的目录记录。
     * @return 返回新添加的目录对象。
     */
    private OutlineNode createMissingNode(OutlineNode parent, int k,
                                          List<Pair<Integer, OutlineNode>> items)
    {
        // Placeholder text uses the one-based level, so k = 2 yields 3级目录（缺失）. The node is marked
        // missing and recorded in items so later siblings can attach to it.
        OutlineNode lastExistsNode = (parent.getNodes()
                .Add((k + 1) + "级目录（缺失）"));
        lastExistsNode.setOutline(k);
        lastExistsNode.setMissing(true);
        items.add(new Pair<Integer, OutlineNode>(k, lastExistsNode));
        return lastExistsNode;
    }

    /**
     * 清空那些没有名称且没有子节点的节点。
     *
     * @return 如果存在有效的节点被移除则返回true，否则返回false。
     */
    public boolean removeEmptyNode()
    {
        boolean flag = false;

        // 移除没有内容且没有子节点的块。
        for (OutlineNode item : new ArrayList<OutlineNode>(rootNode.getNodes()))
        {
            if (StringUtils.isEmpty(item.getText())
                    && item.isEmpty())
            {
                rootNode.removeChild(item);
                flag = true;
            }
            else
            {
                // 递归处理子级。
                flag = item.pruneEmpty() || flag;
            }
        }
        return flag;
    }

    /**
     * 用以判断大纲中是存在指定的章节序号。
     *
     * @param sectionTag
     *            要查询的章节序号名称。
     * @return 如果找到相应的大纲则返回true，否则返回false。
     */
    public boolean containsOutline(String sectionTag)
    {
        return rootNode.containsOutline(sectionTag);
    }

    /**
     * 移除当前树中的章节标识。
     */
    public void removeSectionNodes()
    {
        // Only descendants of the top-level nodes are examined; a top-level SectionNode itself
        // stays.
        for (OutlineNode item : rootNode.getNodes())
        {
            removeSectionChildren(item);
        }

    }

    /**
     * 递归移除当前树中的章节标识。
     *
     * @param node
     *            要移除的子级树型对象。
     */
    private void removeSectionChildren(OutlineNode node)
    {
        if (node.hasChildren())
        {
            // Goes backwards so removeAt does not shift indexes still to visit; a SectionNode goes
            // with its whole subtree, and other nodes with children are searched recursively.
            for (int i = node.getNodes().size() - 1; i > -1; i--)
            {
                if (node.getNodes().get(i) instanceof SectionNode)
                {
                    node.removeAt(i);
                }
                else if (node.getNodes().get(i).hasChildren())
                {
                    removeSectionChildren(node.getNodes().get(i));
                }
            }
        }
    }

    /**
     * 获取大纲模板中指定大纲直接关联的节点对象。
     *
     * @param node
     *            要关联检索的大纲对象。
     * @param doc
     *            上述大纲放到的模板类。
     * @returns 如果找到相应的目录对象则返回匹配的节点，否则返回空(Null)。
     */
    public OutlineNode getMatchedOutlineNode(OutlineNode node, XmtTemplate doc)
    {
        List<OutlineNode> lstOutlineNode = new ArrayList<OutlineNode>();
        // Collects the chain from node up to its top-level ancestor, stopping before the root. The
        // root then matches it from the last index, the top-level end, down to node at index 0; a
        // null node gives an empty chain and index -1.
        while (node!= null)
        {
            lstOutlineNode.add(node);
            node = node.getParentNode();
            if (node instanceof OutlineRootNode)
            {
                break;
            }
        }
        return getRootNode().getMatchedOutlineNode(lstOutlineNode, lstOutlineNode.size() - 1, doc);
    }

    /**
     * 从指定的节点创建一个大纲节点。
     * @param thisElement
     * @return
     */
    public OutlineNode createNode(XdmElement thisElement)
    {
        // An outline element at level "0" whose text is 文档开始 or 文档结束 becomes the start or end
        // marker; every other outline element, and any unknown element, becomes a plain
        // OutlineNode.
        switch (thisElement.getLocalName())
        {
            case "tree":
                return new OutlineRootNode();
            case "section":
                return new SectionNode();
            case "outline":
                if ("0".equals(thisElement.getAttributeValue("level")))
                {
                    String text = thisElement.getAttributeValue(
                            "text");
                    if ("文档开始".equals(text))
                    {
                        return new DocumentStartNode();
                    }
                    else if ("文档结束".equals(text))
                    {
                        return new DocumentEndNode();
                    }
                }
                return new OutlineNode();
            default:
                return new OutlineNode();
        }
    }

    /**
     * 获取大纲模板中指定大纲直接关联的标头和引用节点对象。
     *
     * @param node
     *            要关联检索的大纲对象。
     * @param mapping
     *            大纲对象所在的模板。
     * @returns 如果找到相应的目录对象则返回匹配的节点，否则返回空(Null)。
     */
    public Pair<OutlineNode,OutlineNode> getMatchedHeader(OutlineNode node,
                                     XmtTemplate mapping)
    {
        // Builds the same node-to-top chain as getMatchedOutlineNode and returns the pair that the
        // root's matching produces.
        List<OutlineNode> lstOutlineNode = new ArrayList<OutlineNode>();
        while (node!=null)
        {
            lstOutlineNode.add(node);
            node = node.getParentNode();
            if (node instanceof OutlineRootNode)
            {
                break;
            }
        }
        return getRootNode().getMatchedHeader(lstOutlineNode, lstOutlineNode.size() - 1, mapping);
    }
}
