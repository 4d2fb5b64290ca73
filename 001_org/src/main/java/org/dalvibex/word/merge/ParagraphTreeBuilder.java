/*
 * Turns an ordered, flat list of paragraphs into a ListParagraph tree by outline level and inserts
 * virtual nodes for skipped levels. levels holds the latest node seen at each depth. For each
 * paragraph, build clears the deeper entries so that the paragraph attaches under the nearest
 * preceding node at a shallower level.
 */
package org.dalvibex.word.merge;

import java.util.List;
import java.util.Map;

import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;

//段落目录层级对象生成树
class ParagraphTreeBuilder {

    /**
     * Indexed by outline level, so every paragraph's outline must be from 0 to 11.
     */
    private ListParagraph[] levels = new ListParagraph[12];

    /**
     * Example: after a level-0 paragraph A, a level-2 paragraph B finds levels[1] empty. A virtual
     * level-1 node is created, attached under A and returned as B's parent. Level 0 always gets
     * root, so level-0 paragraphs become root's children even after levels[0] has been replaced.
     */
    private ListParagraph parentAt(int curlevel){
        if (curlevel>0){
            ListParagraph v = levels[curlevel-1];
            if (v==null){
                VirtualListParagraph virtualListParagraph
                        = new VirtualListParagraph(curlevel-1);
                levels[curlevel-1] = virtualListParagraph;
                ListParagraph p = parentAt(curlevel-1);
                if (p!=null)
                    p.appendChild(virtualListParagraph);
                return virtualListParagraph;
            }
            return v;
        }
        return root;
    }

    private VirtualListParagraph root;

    public VirtualListParagraph build(List<WdParagraph> paragraphs,
                               ChildReport mainReport,
                               Map<ChildReport,WordDocument> knownDocs){

        root = new VirtualListParagraph(0);
        levels[0] = root;
        for (WdParagraph wdp : paragraphs){
            // Main paragraphs use their own owner document. Child paragraphs use the document
            // registered for the same ChildReport instance, matched by identity, or null if there
            // is none.
            boolean main = wdp.getReport()==mainReport ;
            WordDocument doc = null;
            if (!main)
            {
                for (ChildReport cr : knownDocs.keySet()){
                    if (cr == wdp.getReport()){
                        doc = knownDocs.get(cr);
                        break;
                    }
                }
            }else{
                doc = wdp.getOwnerDocument();
            }
            ListParagraph lp  = new ListParagraph(wdp,main,doc);
            final int OL = lp.outline;
            for (int i=OL+1;i<levels.length;i++)
                levels[i]=null;

            levels[OL] = lp;
            ListParagraph parent = parentAt(OL);
            if (parent!=null)
                parent.appendChild(lp);
        }
        return root;
    }
}
