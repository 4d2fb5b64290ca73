/*
 * Replaces placeholders in a Slide document with the body content of attached Word files.
 * doReplace walks the mapping items and matches each one to an AttachedFile by alt code. It stores
 * the match in currentFile and passes the placeholder and the item that ends its range to
 * insertFileContent. That method clears the blocks in between and imports each attached file's
 * top-level body elements in front of the placeholder block. mergeNumbering and mergeStyles add
 * the files' numbering and style definitions to the target document. Ids in both the definitions
 * and the imported blocks go through prefixId with the shared idCounter, so each file's ids carry
 * their own prefix.
 */
package org.dalvibex.slide.report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.slide.tagging.SdStyle;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.slide.tagging.SlideStylesDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.NumberingDocument;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class AttachedFileList {

    /**
     * Created on the first addFile call; doReplace returns at once while it is null or empty, so
     * findFileByAltCode only runs on a filled list.
     */
    private java.util.List<AttachedFile> files = null;
    /**
     * Set by doReplace for each matched placeholder and read by insertFileContent for its file
     * names, so it must be assigned before that call.
     */
    private AttachedFile currentFile;
    /**
     * Joined to each file name by plain string concatenation, so it must end with a separator
     * unless the file names start with one.
     */
    private String basePath;
    public AttachedFileList(String path)
    {
        basePath = path;
    }

    public void addFile(AttachedFile file)
    {
        if (files == null)
        {
            files = new java.util.ArrayList<AttachedFile>();
        }
        files.add(file);
    }

    /**
     * Linear search that returns the first file whose alt code equals the given one, or null when
     * none matches.
     */
    private AttachedFile findFileByAltCode(String altCode)
    {
        for(AttachedFile file : files)
        {
            if (file.getAltCode().equals(altCode))
             return file;
        }
        return null;
    }

    /**
     * Raised once per replaced placeholder and again for each further attached file. Every style,
     * numbering and abstract numbering id imported from one file then shares one prefix, and the
     * next file gets another.
     * The first replacement uses 1001.
     */
    private int idCounter = 1000;
    /**
     * Items are read in order. A page placeholder claims every following item up to the next page
     * placeholder, which becomes the end boundary and is left for the next pass of the outer loop.
     * Any other item ends at the item straight after it, which is not consumed. Example: for items
     * [A page, B, C, D page] with A matched, indexes 0, 1 and 2 are recorded, D is passed as the
     * boundary, and the loop resumes at D.
     */
    public void doReplace(Slide doc, DocumentMapping map)
    {
        if (files == null || files.size() == 0) return;
        List<IMapInfo> mapList = map.getMapItems();
        if (mapList == null || mapList.size() == 0) return;
        List<Integer> idxList = new ArrayList<Integer>();

        int len = mapList.size();
        int i = 0;

        while (i<len)
        {
            IMapInfo currentItem = mapList.get(i++);
            // Items without an alt code, or whose alt code has no attached file, are skipped and
            // leave idCounter unchanged.
            String altCode = resolveAltCode(currentItem);
            if (StringUtils.isEmpty(altCode)) continue;

            boolean isPageItem = currentItem instanceof MapPlaceholder && ((MapPlaceholder) currentItem).isPage();
            AttachedFile file = findFileByAltCode(altCode);
            if (file == null) continue;
            currentFile = file;

            IMapInfo currentLastItem = currentItem;
            IMapInfo nextItem = null;
            idxList.add(i - 1);

            if (isPageItem)
            {
                // collect items up to the next page placeholder
                while (i<len)
                {
                    IMapInfo subItem = mapList.get(i++);
                    if ((subItem instanceof MapPlaceholder && ((MapPlaceholder) subItem).isPage()))
                    {
                        nextItem = subItem;
                        // Stepping back leaves the next page placeholder to be matched as a start
                        // item in its own right.
                        i--;
                        break;
                    }
                    idxList.add(i - 1);
                }
            }
            else
            {
                // Null when the placeholder is the last item, which makes insertFileContent clear
                // every block after the placeholder block.
                nextItem = (i < len) ? mapList.get(i) : null;
            }
            // Raised before inserting, so every prefixId call for this placeholder's first file
            // sees the new value.
            idCounter++;
            insertFileContent(currentLastItem, nextItem, doc);
        }
        for (int j = idxList.size() - 1; j >= 0; j--)
        {
        }
    }

    /**
     * A placeholder gives its own alt code; any other item gives the first non-empty alt code
     * among its direct placeholder children, or null when it has none.
     */
    private String resolveAltCode(IMapInfo info)
    {
        if (info instanceof MapPlaceholder)
        {
            return ((MapPlaceholder) info).getAltCode();
        }

        java.util.List<IMapInfo> list = info.getChildren();
        if (list == null || list.size() == 0)
            return null;
        
        for (IMapInfo item : list)
        {
            if (item instanceof MapPlaceholder)
            {
                String val = ((MapPlaceholder) item).getAltCode();
                if (!StringUtils.isEmpty( val)) return val;
            }
        }
        return null;
    }

    /**
     * Climbs to the ancestor whose parent is named body, ignoring case, which is the top-level
     * block holding the element. With no body ancestor it returns the topmost element reached.
     */
    private final XdmElement findBlockAncestor(XdmElement ele)
    {
        XdmElement lastNode = ele;
        XdmElement parent = ele.getParent();
        while (parent != null && parent.getLocalName().toLowerCase().intern() != "body".intern())
        {
            lastNode = parent;
            parent = parent.getParent();
        }
        return lastNode;
    }

    /**
     * Element path from an attached document's root to its body, whose child elements are the
     * blocks that get imported.
     */
    private final static String[] bodyPath = new String[]{ "document", "body" };

    /**
     * Works in order: find the start and end blocks, remove the blocks between them while keeping
     * the first numbering and section properties found, derive the outline level, put section
     * properties back, import every file's blocks in front of the start block, then remove the
     * start block. If either placeholder is missing, only a debug line is logged and the document
     * is left as it was.
     */
    private void insertFileContent(IMapInfo first, IMapInfo last, Slide doc)
    {
        IContentControl firstSdt = doc.getContentControl(first.getName(), "");
        WdContentControl sdt = null;
        if (firstSdt instanceof XdmElement)
        {
            sdt = (WdContentControl) firstSdt;
        }
        if (sdt == null)
        {
            LoggingService.debug("Placeholder not found:" + first.getName());
            return;
        }
        XdmElement refNode = findBlockAncestor(sdt);
        WdContentControl last1 = null;
        XdmElement lastAnchor = null;

        // Without an end item lastAnchor stays null, so the removal loop below runs on to the last
        // sibling.
        if (last != null)
        {
            IContentControl lastObj = doc.getContentControl(last.getName(), "");
            if (lastObj instanceof XdmElement)
            {
                last1 = (WdContentControl) lastObj;
            }
            if (last1 == null)
            {
                LoggingService.debug("Placeholder not found:" + last.getName());
                return;
            }
            lastAnchor = findBlockAncestor(last1);
        }

        XdmElement sectPr = null;
        // Default shift for outline levels in imported content when no numbered paragraph supplies
        // a level.
        int outlineLevel = 1;
        XdmElement numPr = XdmHelper.findAnyDescendant(refNode, SlideDocument.numPr);
        sectPr = XdmHelper.findAnyDescendant(refNode, SlideDocument.sectPr);
        if (sectPr != null)
        {
            // Section properties of the placeholder block itself go back in an empty paragraph of
            // their own, since a bare section-properties element may not stand among the blocks.
            XdmElement pPr = sectPr.getParent(), para = pPr.getParent();
            XdmElement holder = doc.createElement(para.getPrefix(), para.getLocalName(), para.getNamespaceURI());
            holder.appendChild(doc.createElement(pPr.getPrefix(), pPr.getLocalName(), pPr.getNamespaceURI())).appendChild(sectPr);
            sectPr = holder;
        }
        // Each removal makes the following block the new next sibling of refNode, so the loop
        // re-reads it rather than advancing its own pointer. Before a block is removed, the first
        // numbering properties and the first whole block carrying section properties are kept.
        XdmNode node = refNode.nextSibling();
        while (node != null && !node.equals(lastAnchor))
        {
            if (numPr == null)
            {
                numPr = XdmHelper.findAnyDescendant(node, SlideDocument.numPr);
            }
            if (sectPr == null && XdmHelper.findAnyDescendant(node, SlideDocument.sectPr) != null)
            {
                sectPr = (XdmElement) node;
            }

            ((XdmElement)refNode.getParent()).removeChild(node);
            node = refNode.nextSibling();
        }
        XdmElement prop = null;
        // The paragraph holding the numbering is kept so it can be put back ahead of the imported
        // content. The level comes from an outline level next to the numbering, or else from the
        // level of the paragraph style it names. Example: an outline level value of 0 gives
        // outlineLevel 1, and a style whose level is 2 gives 3.
        if (numPr != null)  //marker numbering in first paragraph
        {
            prop = (XdmElement)numPr.getParent();
            while (prop != null && !"p".equals(prop.getLocalName()))
            {
                prop = prop.getParent();
            }
            XdmElement pLvl = XdmHelper.childrenAny((XdmElement)numPr.getParent(), SlideDocument.outlineLvl);
            if (pLvl == null)
            {
                pLvl = XdmHelper.childrenAny((XdmElement)numPr.getParent(), SlideDocument.pStyle);
                String pStyle = null;
                if (pLvl != null)
                    pStyle = pLvl.getAttributeValue(SlideDocument.val);
                
                if (!StringUtils.isEmpty(pStyle))
                {
                    
                    for(SdStyle style : doc.getOwnerDocument().getStylesDocument().getStyles())
                    {
                        if (pStyle.equals(style.getAttributeValue(SlideDocument.styleId)))
                        {
                            outlineLevel = style.getLevel() + 1;
                            break;
                        }
                    }
                }
            }
            else
                outlineLevel = Integer.valueOf(pLvl.getAttributeValue(SlideDocument.val)) + 1;
        }

        // Section properties are put back in front of the placeholder only when the preceding
        // block does not already carry its own.
        XdmNode previous = refNode.getPreviousSibling();
        if (XdmHelper.findAnyDescendant(previous, SlideDocument.sectPr) == null)
        {
            if (sectPr != null)
                ((XdmElement) refNode.getParent()).insertBefore(sectPr, refNode);
        }
        int fileCount = 0;
        for (String filename : currentFile.getFilelist())
        {
            // The first file uses the value doReplace set. Each later file raises the counter
            // first, including files that are then skipped as missing or unreadable.
            if (fileCount++ > 0) idCounter++;
            String fileName = basePath + filename;
            if (!new java.io.File(fileName).exists())
            {
                LoggingService.Error(String.format("附件未找到：%1$s", fileName));
                continue;
            }
            try
            {
                SlideDocument sNewDoc = null;

                sNewDoc = SlideDocument.OpenReadOnly(fileName, WdOpenOption.Default);
                // A document without the body path is logged as not a Word document and skipped,
                // with nothing merged from it.
                XdmElement body = XdmHelper.Element(sNewDoc,
                        bodyPath);
                if (body == null)
                {
                    LoggingService.Error(String.format("附件不是Word文档：%1$s", fileName));
                    continue;
                }

                XdmElement[] ccList = body.elements();
                // Definitions are merged only for a file that has at least one block, and before
                // its blocks are imported, so prefixId gives them the same prefix as the
                // references rewritten below.
                if (ccList.length > 0)
                {
                    mergeNumbering(sNewDoc.getNumberingDoc(), doc.getOwnerDocument().getNumberingDoc());
                    mergeStyles(sNewDoc.getStylesDocument(), doc.getOwnerDocument().getStylesDocument(), (outlineLevel > 0) ? outlineLevel : 1);
                }
                // The kept numbered paragraph is inserted once, in front of the first file that
                // reaches this point, and then cleared.
                if (prop != null)
                {
                    refNode.getParent().insertBefore(prop, refNode);
                    prop = null;
                }
                for (XdmElement cc : ccList)
                {
                    try
                    {
                        // Each block is imported into the target and stripped of header and footer
                        // references, bookmarks and hyperlink wrappers, keeping the hyperlink
                        // content. Its style and numbering references are renamed, and it is then
                        // placed in front of the placeholder block, so blocks and files keep their
                        // order.
                        cc = (XdmElement)doc.importNode(cc, true);

                        for(XdmElement ref : XdmHelper.descendants(cc, SlideDocument.headerReference))
                        {
                            ref.getParent().removeChild(ref);
                        }
                        for(XdmElement ref : XdmHelper.descendants(cc,  SlideDocument.footerReference))
                        {
                            ref.getParent().removeChild(ref);
                        }
                        unwrapElements(XdmHelper.descendants(cc, SlideDocument.hyperlink), false);
                        unwrapElements(XdmHelper.descendants(cc, SlideDocument.bookmarkStart), true);
                        unwrapElements(XdmHelper.descendants(cc, SlideDocument.bookmarkEnd), true);

                        // Outline levels below 9 are shifted down by outlineLevel, e.g. 0 becomes
                        // 2 when outlineLevel is 2; values of 9 or more and non-numbers stay as
                        // they are.
                        for(XdmElement style : XdmHelper.descendants(cc, SlideDocument.outlineLvl))
                        {
                            String val = style.getAttributeValue(SlideDocument.val);
                            if (!StringUtils.isEmpty(val))
                            {
                                int v = -1;
                                try
                                {
                                    v = Integer.parseInt(val);
                                    if (v < 9) style.setAttribute(SlideDocument.val, String.valueOf(v + ((outlineLevel > 0) ? outlineLevel : 1)));
                                }
                                catch (NumberFormatException e)
                                {
                                }
                            }
                        }
                        // Style references get the same prefix as the style ids written by
                        // mergeStyles, e.g. Heading1 becomes 1001Heading1 when idCounter is 1001.
                        for(XdmElement style : XdmHelper.descendants(cc, SlideDocument.pStyle))
                        {
                            String val = style.getAttributeValue(SlideDocument.val);
                            if (!StringUtils.isEmpty(val))
                                style.setAttribute(SlideDocument.val, prefixId(val));
                        }

                        for(XdmElement style : XdmHelper.descendants(cc, SlideDocument.rStyle))
                        {
                            String val = style.getAttributeValue(SlideDocument.val);
                            if (!StringUtils.isEmpty(val))
                                style.setAttribute(SlideDocument.val, prefixId(val));
                        }

                        for(XdmElement pr : XdmHelper.descendants(cc, SlideDocument.numPr))
                        {
                            remapNumId(pr);
                        }

                        refNode.getParent().insertBefore(cc, refNode);
                    }
                    catch (DataModelException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (ValidateException e)
            {
                e.printStackTrace();
            }

        }
        // Runs after the loop because every block was inserted in front of refNode, which served
        // as the anchor until now.
        refNode.getParent().removeChild(refNode);
    }

    /**
     * With delete false, each element's child nodes are moved in front of it before it is removed,
     * so only the wrapper is dropped. With delete true, the element and everything in it is
     * removed. The children are gathered into a list first so the sequence is read in full before
     * the tree changes.
     */
    private void unwrapElements(List<XdmElement> elements, boolean delete)
    {
        for (XdmElement ele : elements)
        {
            XdmElement parent = (XdmElement)ele.getParent();
            if (!delete)
            {
                List<XdmElement> children = new ArrayList<XdmElement>();
                NodeSequenceBase nb = ele.getChildren();
                XdmElement child = null;
                try
                {
                    while (nb.next())
                    {
                        if (nb.isNode())
                        {
                            child = (XdmElement)nb.getNode();
                            if (child != null) children.add(child);
                        }
                    }

                    for (XdmElement item : children)
                    {
                        parent.insertBefore(item, ele);
                    }
                }
                catch (EvaluationException e)
                {
                    e.printStackTrace();
                }
            }
            parent.removeChild(ele);
        }
    }

    /**
     * Renames the value of the numId child with the current prefix; a missing child or an empty
     * value is left alone.
     */
    private void remapNumId(XdmElement pr)
    {
        XdmElement node = XdmHelper.childrenAny(pr, SlideDocument.numId);
        if (node == null)
            return;
        String val = node.getAttributeValue(SlideDocument.val);
        if (StringUtils.isEmpty(val)) return;
        node.setAttribute(SlideDocument.val, prefixId(val));
    }

    /**
     * Plain concatenation of the counter and the old id, e.g. idCounter 1002 and id 5 give 10025.
     */
    private String prefixId(String old)
    {
        return String.valueOf(idCounter) + old;
    }

    /**
     * Does nothing unless both numbering documents have a root. Each abstract numbering definition
     * is imported with a prefixed id and placed before the target's first existing one, or
     * appended if there is none. Each numbering instance is imported with a prefixed numId and a
     * prefixed inner abstractNumId value, so it still points at its renamed definition, and goes
     * before the first existing instance.
     */
    private void mergeNumbering(NumberingDocument numbering, NumberingDocument target)
    {
        if (numbering == null || numbering.getFirstChild() == null || target == null || target.getFirstChild() == null)
            return;
        XdmElement sroot = (XdmElement) numbering.getFirstChild();
        XdmElement root = (XdmElement) target.getFirstChild();
        XdmElement anchor = XdmHelper.childrenAny(root, SlideDocument.abstractNum);

        for(XdmElement sabs : XdmHelper.GetTypedChildren(sroot, SlideDocument.abstractNum))
        {
            try
            {
                sabs = (XdmElement)target.importNode(sabs, true);
                String absId = sabs.getAttributeValue(SlideDocument.abstractNumId);
                if (!StringUtils.isEmpty(absId))
                {
                    sabs.setAttribute(SlideDocument.abstractNumId, prefixId(absId));
                }
                if (anchor == null)
                    root.appendChild(sabs);
                else
                    root.insertBefore(sabs, anchor);
            }
            catch (DataModelException e)
            {
                e.printStackTrace();
            }
        }
        anchor = XdmHelper.childrenAny(root, SlideDocument.num);
        List<XdmElement> snList = XdmHelper.GetTypedChildren(sroot, SlideDocument.num);
        // The target is flagged as modified when at least one numbering instance is to be
        // imported.
        if (snList.size() > 0) target.setModified(true);

        for(XdmElement snode : snList)
        {
            try
            {
                XdmElement sn = (XdmElement)target.importNode(snode, true);
                String val = sn.getAttributeValue(SlideDocument.numId);
                if (!StringUtils.isEmpty(val))
                    sn.setAttribute(SlideDocument.numId, prefixId(val));
                XdmElement node = XdmHelper.childrenAny(sn, SlideDocument.abstractNumId);
                if (node != null)
                {
                    val = node.getAttributeValue(SlideDocument.val);
                    if (!StringUtils.isEmpty(val))
                        node.setAttribute(SlideDocument.val, prefixId(val));
                }
                if (anchor == null)
                    root.appendChild(sn);
                else
                    root.insertBefore(sn, anchor);
            }
            catch (DataModelException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless both style documents have a root. Each imported style gets a prefixed
     * id, and its basedOn, link, next and numbering references get the same prefix, so references
     * between imported styles still resolve. Each style is placed before the target's first
     * existing style, or appended if there is none.
     */
    private void mergeStyles(SlideStylesDocument styles, SlideStylesDocument target, int level)
    {
        if (styles == null || styles.getFirstChild() == null || target == null || target.getFirstChild() == null)
            return;
        XdmElement sroot = (XdmElement) styles.getFirstChild();
        XdmElement root = (XdmElement) target.getFirstChild();
        XdmElement anchor = XdmHelper.childrenAny(root, SlideDocument.style);

        List<XdmElement> childList = XdmHelper.GetTypedChildren(sroot, SlideDocument.style);
        if (childList.size() > 0) target.setModified(true);

        for(XdmElement styleNode : childList)
        {
            try
            {
                XdmElement sstyle = (XdmElement)target.importNode(styleNode, true);
                String val = sstyle.getAttributeValue(SlideDocument.styleId);
                if (!StringUtils.isEmpty(val))
                    sstyle.setAttribute(SlideDocument.styleId, prefixId(val));
                XdmElement node = XdmHelper.childrenAny(sstyle, SlideDocument.basedOn);
                if (node != null)
                {
                    val = node.getAttributeValue(SlideDocument.val);
                    if (!StringUtils.isEmpty(val))
                        node.setAttribute(SlideDocument.val, prefixId(val));
                }
                node = XdmHelper.childrenAny(sstyle, SlideDocument.w_link);
                if (node != null)
                {
                    val = node.getAttributeValue(SlideDocument.val);
                    if (!StringUtils.isEmpty(val))
                        node.setAttribute(SlideDocument.val, prefixId(val));
                }
                node = XdmHelper.childrenAny(sstyle, SlideDocument.w_next);
                if (node != null)
                {
                    val = node.getAttributeValue(SlideDocument.val);
                    if (!StringUtils.isEmpty(val))
                        node.setAttribute(SlideDocument.val, prefixId(val));
                }
                node = XdmHelper.descendantAny(sstyle, SlideDocument.numPr);
                if (node != null)
                    remapNumId(node);
                node = XdmHelper.childrenAny(sstyle, SlideDocument.w_name);
                if (node != null)
                {
                    // A style named heading 1 is renamed heading 2; all other names are kept.
                    if ("heading 1".equals(node.getAttributeValue(SlideDocument.val)))
                        node.setAttribute(SlideDocument.val, "heading 2");
                }

                // Only the first outline level inside the style is shifted, by level, with the
                // same below-9 rule as in the imported blocks.
                node = XdmHelper.descendantAny(sstyle, SlideDocument.outlineLvl);
                if (node != null)
                {
                    val = node.getAttributeValue(SlideDocument.val);
                    int v = -1;
                    if (!StringUtils.isEmpty( val))
                    {
                        try
                        {
                            v = Integer.parseInt(val);
                            if (v < 9) node.setAttribute(SlideDocument.val, String.valueOf(v + level));
                        }
                        catch (NumberFormatException e)
                        {

                        }
                    }
                }

                if (anchor == null)
                    root.appendChild(sstyle);
                else
                    root.insertBefore(sstyle, anchor);
            }
            catch (DataModelException e)
            {
                e.printStackTrace();
            }
        }
    }
}
