/*
 * Holds the drop-down selects that a template offers and reads and writes them as a t:options
 * element. Selects are kept in an insertion-ordered list plus an id map. loadXml builds an
 * XmtSelect for each select child and registers it through addSelect, and writeXml emits the
 * selects in list order. getCascadeSelects narrows the list to selects whose options depend on a
 * parent value.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 定义一组可选项. 可选项即一个输入项, 一般代表一个属性的值在多个预定义值域进行赋值, 用户通常通过
 * 一个下拉选择列表框来选择其中一个值作为输入.
 */
public class XmtOptions extends XmtNode {
  private List<XmtSelect> selects;

  /**
   * The id index is created only together with the list inside addSelect. A list created by
   * getSelects leaves it null, and lookups then fall back to scanning the list.
   */
  private Map<String, XmtSelect> selectsById;

  public XmtOptions(XmtNode parent) {
    super(parent);
  }

  /**
   * 级联的下拉项
   */
  public List<XmtSelect> getCascadeSelects() {
    // A select counts as cascading when at least one of its options has a non-empty parent value.
    // Selects with no options are skipped. The result is an empty list, never null, when nothing
    // qualifies.
    List<XmtSelect> list = new ArrayList<XmtSelect>();
    if (selects != null) {
      for (XmtSelect select : selects) {
        if (select.getOptions() == null)
          continue;

        boolean cascade = false;
        for (XmtOption o : select.getOptions()) {
          if (!StringUtils.isEmpty(o.getParentValue())) {
            cascade = true;
            break;
          }
        }

        if (cascade) {
          list.add(select);
        }
      }
    }
    return list;
  }

  /**
   * 可选项集合.
   */
  public List<XmtSelect> getSelects() {
    if (selects == null) {
      selects = new ArrayList<XmtSelect>();
    }
    return selects;
  }

  /**
   * A null id is treated as the empty string. The map is tried first, and on a miss the list is
   * scanned, which also finds selects added straight to the list from getSelects. Returns null
   * when nothing matches.
   */
  public XmtSelect getSelectById(String id) {
    if (id == null)
      id = "";

    if (selectsById != null) {
      XmtSelect s = selectsById.get(id);
      if (s != null) {
        return s;
      }
    }

    if (selects != null) {
      for (XmtSelect s : selects) {
        if (s.getId().equals(id)) {
          return s;
        }
      }
    }
    return null;
  }

  public void addSelect(XmtSelect select) {
    if (selects == null) {
      selects = new ArrayList<XmtSelect>();
      selectsById = new HashMap<String, XmtSelect>();
    }

    // An equal select is not appended twice, but its map entry is still replaced.
    if (!selects.contains(select)) {
      selects.add(select);
    }

    if (selectsById != null) {
      selectsById.put(select.getId(), select);
    }
  }

  public boolean removeSelect(XmtSelect select) {
    if (selects != null) {
      // The result reports only the removal from the list. The id is dropped from the map either
      // way.
      boolean flag = selects.remove(select);
      if (selectsById != null) {
        selectsById.remove(select.getId());
      }
      return flag;
    }
    return false;
  }

  void writeXml(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("t", "options", "http://mapping.word.org/2012/template");

    if (selects != null) {
      for (XmtSelect s : selects) {
        s.writeXml(writer);
      }
    }

    writer.writeEndElement();
  }

  @Override
  void loadXml(XdmElement element) {
    for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      // 2: element node
      if (node.getNodeNature() == 2) {
        XdmElement e = (XdmElement) node;
        String n = e.getLocalName();
        if (n.equals("select")) {
          XmtSelect select = new XmtSelect(this);
          select.load(e);
          addSelect(select);
        }
      }
    }
  }
}
