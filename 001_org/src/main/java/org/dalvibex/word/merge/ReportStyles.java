/*
 * Copies styles from a source document into a target document and records the target id used for
 * each source style id. mergeStyleTo copies either all source styles or a single one. A style
 * found under the same id and equal in the target is reused, while a new or differing style is
 * appended under a fresh id with the gbc prefix. Once a merge has set targetStyles,
 * processRunStyle rewrites the pStyle and rStyle references in copied content through the recorded
 * map, and getNewStyleId answers single lookups.
 */
package org.dalvibex.word.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalvibex.word.tagging.StyleType;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WordDocument;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ReportStyles {
    /**
     * Maps each source style id to its target style id and is filled by both mergeStyleTo methods;
     * an id not in the map is used unchanged.
     */
    private Map<String, String> styleIdMap = new HashMap<>();   //新的样式map
    private Map<String, String> numberIds = new HashMap<>();

    private Map<String, String> paragraphStyleIds = new HashMap<>();

    private final WordDocument sourceDocument;         //原始文件
    private StylesDocument sourceStyles;        //原始样式

    private StylesDocument targetStyles;        //主文档中样式


    public ReportStyles(WordDocument doc) {
        sourceDocument = doc;
        if (doc != null) {
            sourceStyles = doc.getStylesDocument();
        }
    }

    /**
     * styleType plays no part in the lookup, so character and paragraph styles share one map.
     */
    public String getNewStyleId(StyleType styleType, String oldStyleId) {
        String key = styleIdMap.get(oldStyleId);
        if (key != null) {
            return key;
        }
        return oldStyleId;
    }

    /**
     * Example: the target holds gbc3 and gbc7, so gbcCurrent starts at 7. The first source style
     * that has to be added becomes gbc8 and the counter moves to 8, and the next becomes gbc9. The
     * counter advances whenever the resulting id starts with gbc, including when a reused target
     * style already had that prefix.
     */
    public void mergeStyleTo(WordDocument targetDocument) {
        targetStyles = targetDocument.getStylesDocument();
        int gbcCurrent = maxGbcIndex(targetStyles.getStyles());
        List<WdStyle> styles = sourceStyles.getStyles();
        for (WdStyle style : styles) {
            WdStyle newStyle = copyStyle(style, targetStyles, gbcCurrent);
            if (newStyle != null) {
                String newStyleId = newStyle.getStyleId();
                if (newStyleId.startsWith("gbc")) {
                    gbcCurrent++;
                }
                styleIdMap.put(style.getStyleId(), newStyleId);
            }
        }
    }

    /**
     * 相同的样式直接合并，不同的样式采用新的样式名称
     */
    private WdStyle copyStyle(WdStyle style, StylesDocument targetDoc, int gbcMax) {
        WdStyle targetStyle = targetDoc.getStyleById(style.getStyleId());
        if (targetStyle == null || !targetStyle.isEqual(style)) {
            // The new id is one above the caller's maximum; the increment is local, so the caller
            // must advance its own counter.
            targetStyle = targetDoc.appendStyle(style, ("gbc" + (++gbcMax)));
            // Removes every name element from the appended copy, so it keeps no name element from
            // the source.
            if (targetStyle != null && targetStyle.getStyleId().startsWith("gbc")) {
                XdmElement[] nameElm = targetStyle.elements();
                for (XdmElement ele : nameElm) {
                    if ("name".equals(ele.getLocalName())) {
                        ele.getParent().removeChild(ele);
                    }
                }
            }
        }

        return targetStyle;
    }

    /**
     * 取得样式列表中 gbcXX 样式编号的最大值
     *
     * @return 最大编号；没有 gbcXX 样式时返回 0
     */
    private int maxGbcIndex(List<WdStyle> targetStyles) {
        int max = 0;
        for (WdStyle style : targetStyles) {
            String id = style.getStyleId();
            if (id != null && id.startsWith("gbc")) {
                String num = id.substring(3);
                int s = 0;
                try {
                    s = Integer.valueOf(num);
                    if (s > max) {
                        max = s;
                    }
                } catch (Exception ex) {

                }
            }
        }

        return max;
    }

    /**
     * 给定，单个的style id，加入到目标文档中。
     *
     * @return 返回目标文档的id；如果失败，返回空值；
     */
    public String mergeStyleTo(WordDocument targetDocument, String oldStyleId) {
        // Recomputes the maximum from the target on each call, so each call starts above the
        // highest gbc id present at that moment.
        targetStyles = targetDocument.getStylesDocument();
        int gbcCurrent = maxGbcIndex(targetStyles.getStyles());
        WdStyle style = sourceStyles.getStyleById(oldStyleId);
        if (style != null) {
            WdStyle newStyle = copyStyle(style, targetStyles, gbcCurrent);
            if (newStyle != null) {
                String newStyleId = newStyle.getStyleId();
                styleIdMap.put(oldStyleId, newStyleId);
                return newStyleId;
            }
        }

        return null;
    }

    /***
     * 处理章节或段落中，Run类型的样式
     */
    public void processRunStyle(XdmElement subNewElement) {
        if (targetStyles == null)
            return;
        XdmNode xnode = subNewElement.getFirstChild();
        while (xnode != null) {
            if (xnode.isElement()) {
                XdmElement xele = (XdmElement) xnode;
                QName nn = xele.getNodeName();
                if (WordDocument.rStyle == nn) {
                    String oldStyleId = xele.getAttributeValue(WordDocument.val);
                    String newStyleId = getNewStyleId(StyleType.Character, oldStyleId);
                    xele.setAttribute(WordDocument.val, newStyleId);
                } else if (WordDocument.pStyle == nn) {  //段落
                    String oldStyleId = xele.getAttributeValue(WordDocument.val);
                    String newStyleId = getNewStyleId(StyleType.Paragraph, oldStyleId);
                    xele.setAttribute(WordDocument.val, newStyleId);
                }
                if (xele.getLastChild() != null)
                    processRunStyle(xele);
            }

            xnode = xnode.getNextSibling();
        }
    }

    public Map<String, String> getNumberIds() {
        return numberIds;
    }
}
