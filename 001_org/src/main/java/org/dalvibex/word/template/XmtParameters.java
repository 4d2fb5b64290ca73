/*
 * Groups template parameters under a t:parameters element that may carry category and dtsRef
 * attributes. loadXml reads those two attributes, keeps any other attributes in a side map, and
 * builds an XmtParameter for each parameter child. writeXml emits all of them back, with the
 * parameters in list order. getParameter answers lookups by name from a map that is built lazily
 * from the list and kept until clearCache drops it.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 参数集合.
 */
public class XmtParameters extends XmtNode {
  private static final Logger logger = Logger.getLogger(XmtParameters.class);

  public String category;

  public String dtsRef;

  /**
   * Null until the first add or getParameters call. Parameters that are equal are stored only
   * once.
   */
  private List<XmtParameter> parameters;

  private Map<String, String> extraAttributes;

  private Map<String, XmtParameter> parametersByName;

  public XmtParameters(XmtNode parent) {
    super(parent);
  }

  /**
   * 参数列表.
   */
  public List<XmtParameter> getParameters() {
    if (parameters == null) {
      parameters = new ArrayList<XmtParameter>();
    }
    return parameters;
  }

  public void add(XmtParameter param) {
    if (parameters == null) {
      parameters = new ArrayList<XmtParameter>();
    }
    if (!parameters.contains(param)) {
      parameters.add(param);
    }
  }

  public boolean remove(XmtParameter param) {
    if (parameters != null) {
      return parameters.remove(param);
    }
    return false;
  }

  @Override
  void writeXml(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("t", "parameters", "http://mapping.word.org/2012/template");
    if (!StringUtils.isEmpty(category)) {
      writer.writeAttribute("category", category);
    }
    if (!StringUtils.isEmpty(dtsRef)) {
      writer.writeAttribute("dtsRef", dtsRef);
    }
    if (extraAttributes != null) {
      for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
        writer.writeAttribute(entry.getKey(), entry.getValue());
      }
    }

    if (parameters != null) {
      for (XmtParameter r : parameters) {
        r.writeXml(writer);
      }
    }

    writer.writeEndElement();
  }

  @Override
  void loadXml(XdmElement e) {
    // Any failure while reading attributes or children is logged and swallowed. Whatever was read
    // before the failure stays in place.
    try {
      Node[] attrs = e.getAttributes();
      for (Node attr : attrs) {
        String name = attr.getLocalName().intern();
        String value = attr.getStringValue();
        if (name == "dtsRef")
          this.dtsRef = value;
        else if (name == "category") {
          this.category = value;
        } else {
          if (extraAttributes == null)
            extraAttributes = new HashMap<String, String>();
          extraAttributes.put(name, value);
        }
      }

      for (XdmNode node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
        // 2: element node
        if (node.getNodeNature() == 2 && node.isElement()) {
          XdmElement e2 = (XdmElement) node;
          if ("parameter".equals(node.getLocalName())) {
            XmtParameter param = new XmtParameter(this);
            param.load(e2);
            add(param);
          }
        }
      }
    } catch (Throwable t) {
      logger.error("load params", t);
    }
  }

  /**
   * 清理内存里的缓存数据.
   */
  public void clearCache() {
    // With the map set to null, the next getParameter rebuilds it from the current list.
    parametersByName = null;
  }

  /**
   * 根据参数名获取参数对象.
   */
  public XmtParameter getParameter(String name) {
    // A null or empty name returns null without building the map.
    if (StringUtils.isEmpty(name)) {
      return null;
    }

    // Parameters without a name are left out. When two share a name, the later one in the list
    // wins, because put replaces the earlier entry.
    if (parametersByName == null) {
      parametersByName = new HashMap<String, XmtParameter>();
      if (getParameters() != null) {
        for (XmtParameter v : getParameters()) {
          if (!StringUtils.isEmpty(v.getName())) {
            parametersByName.put(v.getName(), v);
          }
        }
      }
    }
    return parametersByName.get(name);
  }
}
