/*
 * Wraps one XDM element as a text range in a slide document and derives from it the content
 * controls, paragraphs, list paragraphs, table cells and tables it holds or sits inside. Text
 * extraction is layered: ToText builds on getText, and getText joins each child paragraph's range
 * text with its list prefix, so nested text comes from further SdRange objects reached through
 * SdParagraph.getRange. Paragraph, list-paragraph, cell and table lists are built on first call
 * and cached in fields, and are not recomputed afterwards.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdRange {
  XdmElement activeElement;

  public SdRange(XdmElement n) {
    activeElement = n;
  }

  /**
   * When the owner document is a Slide, the search is handed to it; otherwise the element itself
   * is returned if its tag matches, and if not, its subtree is searched. Matches are added only
   * when they are SdContentControl instances, so an empty list means nothing usable matched.
   */
  public List<SdContentControl> GetContentControls(String tag) {
    List<SdContentControl> ctrls = new ArrayList<SdContentControl>();
    Slide slide = activeElement.getOwnerDocument() instanceof Slide
        ? (Slide) activeElement.getOwnerDocument() : null;
    if (slide != null) {
      slide.getContentControlsFromName(tag, activeElement, ctrls);
    } else {
      String tagName = XdmHelper.GetContentControlTag(activeElement);
      if (tag.equals(tagName)) {
        if (activeElement instanceof SdContentControl) {
          ctrls.add((SdContentControl) activeElement);
        }
      } else {
        collectContentControls(activeElement, tag, ctrls);
      }
    }

    return ctrls;
  }

  /**
   * Depth-first walk over children in document order. A matching element is collected and its
   * descendants are not searched, so controls with the same tag nested under a match are not
   * returned; non-matching elements are recursed into.
   */
  private void collectContentControls(XdmNode n, String localName,
      List<SdContentControl> ctrls) {
    XdmNode p = n.getFirstChild();
    while (p != null) {
      if (p.isElement()) {
        XdmElement e = (XdmElement) p;
        String tagName = XdmHelper.GetContentControlTag(e);
        if (localName.equals(tagName)) {
          if (e instanceof SdContentControl) {
            ctrls.add((SdContentControl) e);
          }
        } else {
          collectContentControls(e, localName, ctrls);
        }
      }
      p = p.getNextSibling();
    }

  }

  public XdmElement getActiveElement() {
    return activeElement;
  }

  public SdContentControl getActiveControl() {
    if (activeElement instanceof SdContentControl) {
      return (SdContentControl) activeElement;
    }
    return null;
  }

  private List<SdParagraph> listParagraphs;

  public List<SdParagraph> getListParagraphs() {
    if (listParagraphs == null) {
      listParagraphs = XdmHelper.GetTypedChildren(activeElement, "p");
      // Walks backwards so that removing index i does not shift entries still to be visited; a
      // paragraph stays only if it has a pPr child whose list string attribute is non-empty.
      for (int i = listParagraphs.size() - 1; i > -1; i--) {
        XdmElement pPr = XdmHelper.element(listParagraphs.get(i), "pPr");
        if (pPr == null
            || StringUtils.isEmpty(pPr
                .getAttributeValue(XdmConstants.listString))) {
          listParagraphs.remove(i);
        }
      }
    }
    return listParagraphs;
  }

  private List<SdParagraph> paragraphs;

  public List<SdParagraph> getParagraphs() {
    if (paragraphs == null) {
      paragraphs = XdmHelper.GetTypedChildren(activeElement, "p");
    }
    return paragraphs;
  }

  public String getInnerText() {
    if (getActiveElement() != null) {
      return getActiveElement().getInnerText();
    }
    return "";
  }

  /**
   * If any child paragraph is a list paragraph, all paragraphs, not only the list ones, are joined
   * with their list prefixes; otherwise the text comes from getText, with the special cases below.
   */
  public String ToText() {
    SdRange self = this;
    if (self.getListParagraphs().size() > 0) {
      StringBuilder buf = new StringBuilder();
      for (SdParagraph pg : self.getParagraphs()) {
        SdListFormat listFormat = pg.getRange().getListFormat();
        String text = pg.getRange().getText();
        // Between paragraphs: if the previous text ended in a carriage return, only a line feed is
        // added to complete a CR LF pair; otherwise the environment's NewLine is added.
        if (buf.length() != 0) {
          if (buf.charAt(buf.length() - 1) == '\r') {
            buf.append("\n");
          } else {
            buf.append(XbrlEnviroment.NewLine);
          }
        }
        if (listFormat != null
            && !StringUtils.isEmpty(listFormat.getListString())) {
          buf.append(listFormat.getListString());
        }
        buf.append(text);
      }
      return buf.toString();
    } else {

      String text = self.getText();
      // Either of two fixed prompt strings gives an empty result.
      if ("单击输入".equals(text))
        return "";
      if ("请选择".equals(text))
        return "";
      // Only texts longer than 32 characters with 'M' in the first or second position are checked
      // for a field that starts with MACROBUTTON.
      if (text.length() > 32
          && ((text.charAt(0) == 'M') || text.charAt(1) == 'M')) {
        String trimmed = text.trim();
        if (trimmed.startsWith("MACROBUTTON")) {
          String rt = null;
          String[] items = trimmed.split("MACROBUTTON");
          for (String s : items) {
            // In each piece after splitting on MACROBUTTON, each run that starts after the
            // character with code 8730 and ends at the next space (code 32), or at the end of the
            // piece, is trimmed and collected; runs are joined with tabs, e.g. runs "A" and "B"
            // give "A\tB", and no runs gives "".
            int start = s.indexOf(8730);
            while (start != -1) {
              int end = s.indexOf(32, start + 1);
              String g = null;
              if (end > start) {
                g = s.substring(start + 1, end).trim();
              } else {
                g = s.substring(start + 1);
              }
              if (rt == null)
                rt = g;
              else
                rt += "\t" + g;
              if (end == -1) {
                break;
              }
              start = s.indexOf(8730, end);
            }
          }
          return (rt == null) ? "" : rt;
        }
      }
      // When the range has paragraphs, every carriage return is replaced by CR LF.
      if (self.getParagraphs().size() > 0) {
        return text.replaceAll("\r", "\r\n");
      }

      return text;
    }
  }

  /**
   * For a content control, text comes from its sdtContent. If sdtContent has an r child, all run
   * text under sdtContent is gathered; otherwise the range's paragraphs are joined. If neither
   * applies, it falls through to the general paragraph join and then to the element's inner text.
   */
  public String getText() {
    if (getActiveElement() instanceof SdContentControl) {
      SdContentControl ctrl = (SdContentControl) getActiveElement();
      XdmElement sdtContent = XdmHelper.element(ctrl, "sdtContent");
      if (sdtContent != null) {
        XdmElement r = XdmHelper.element(sdtContent, "r");
        if (r != null) {
          StringBuilder runText = new StringBuilder();
          XdmHelper.GetAllRunText(sdtContent, runText);
          return runText.toString();
        }
        // ppt 解析段落
        List<SdParagraph> paras = getParagraphs();
        if (paras.size() > 0) {
          StringBuilder buf = new StringBuilder();
          for (SdParagraph pg : paras) {
            SdListFormat listFormat = pg.getRange().getListFormat();
            String text = pg.getRange().getText();
            if (buf.length() != 0) {
              if (buf.charAt(buf.length() - 1) == '\r') {
                buf.append("\n");
              } else {
                buf.append(XbrlEnviroment.NewLine);
              }
            }
            if (listFormat != null
                && !StringUtils.isEmpty(listFormat.getListString())) {
              buf.append(listFormat.getListString());
            }
            buf.append(text);
          }
          return buf.toString();
        }
      }
    }

    List<SdParagraph> paras = getParagraphs();
    if (paras.size() > 0) { // slide的文本均使用P
      StringBuilder buf = new StringBuilder();
      for (SdParagraph pg : paras) {
        SdListFormat listFormat = pg.getRange().getListFormat();
        String text = pg.getRange().getText();
        if (buf.length() != 0) {
          if (buf.charAt(buf.length() - 1) == '\r') {
            buf.append("\n");
          } else {
            buf.append(XbrlEnviroment.NewLine);
          }
        }
        if (listFormat != null
            && !StringUtils.isEmpty(listFormat.getListString())) {
          buf.append(listFormat.getListString());
        }
        buf.append(text);
      }
      return buf.toString();
    }
    // Reached only when the range has no paragraphs.
    return activeElement.getInnerText();
  }

  public SdListFormat getListFormat() {
    return new SdListFormat(this);
  }

  List<SdCell> cells;

  /**
   * Uses tc children when there are any. Otherwise it climbs from the element's parent and tests
   * each next ancestor, grandparent first, for SdCell, adding the first one found. The climb ends
   * at the root or at a node that reports itself as its own parent.
   */
  public List<SdCell> getCells() {
    if (cells == null) {
      cells = XdmHelper.GetTypedChildren(activeElement, "tc");
    }
    if (cells == null) {
      cells = new ArrayList<SdCell>();
    }
    if (cells.size() == 0) { // table cell
      XdmElement node = activeElement.getParent();
      while (node != null) {
        XdmElement parent = node.getParent();
        // Stops at a node that is its own parent, which would otherwise loop forever.
        if (parent == node || parent == null)
          break;

        if (parent instanceof SdCell) {
          cells.add((SdCell) parent);
          break;
        }

        node = parent;
      }
    }
    return cells;
  }

  List<SdTable> tables;

  /**
   * Same lookup as getCells, but with tbl children and an SdTable ancestor.
   */
  public List<SdTable> getTables() {
    if (tables == null) {
      tables = XdmHelper.GetTypedChildren(activeElement, "tbl");
    }

    if (tables.size() == 0) { // table cell
      XdmElement node = activeElement.getParent();
      while (node != null) {
        XdmElement parent = node.getParent();
        if (parent == node || parent == null)
          break;

        if (parent instanceof SdTable) {
          tables.add((SdTable) parent);
          break;
        }

        node = parent;
      }
    }
    return tables;
  }

  /**
   * Unlike getTables, checks the direct parent first and returns the nearest SdTable ancestor, or
   * null.
   */
  public SdTable getActiveTable() {
    XdmElement node = activeElement.getParent();
    while (node != null) {
      if (node instanceof SdTable) {
        return (SdTable) node;
      }

      node = node.getParent();
    }
    return null;
  }
}
