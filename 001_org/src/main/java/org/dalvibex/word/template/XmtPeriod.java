/*
 * Describes a named reporting period: either a span with start and end dates or a single instant.
 * It can also be marked forever, default or custom. loadXml takes the name and the custom flag
 * from attributes, and the dates and other flags from child elements in the template namespace.
 * writeXml emits the same structure but writes each group of elements only when its values are
 * present. getPeriodType chooses between a duration and an instant based on which dates are filled
 * in. getDates lists the date variables defined by the parent contexts object.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.PeriodType;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * 固定期间或自定义期间对象.
 */
public class XmtPeriod extends XmtNode {
  public String name;
  public String startDate;
  public String endDate;
  public String instant;
  public boolean isForever;
  public boolean isCustom; // 是否自定义的期间定义，而非系统内置。
  private boolean defaultPeriod;
  private String preferredInstant;
  private String preferredStartDate;
  
  public XmtPeriod(XmtNode parent) {
    super(parent);
  }


  public String getPreferredStartDate() {
    return preferredStartDate;
  }

  public void setPreferredStartDate(String preferredStartDate) {
    this.preferredStartDate = preferredStartDate;
  }

  /**
   * 获取是否默认期间.
   */
  public boolean isDefault() {
    return defaultPeriod;
  }

  public void setDefault(boolean b) {
    defaultPeriod = b;
  }

  /**
   * 期间标识.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * 起始日期.
   */
  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String value) {
    this.startDate = value;
  }

  /**
   * 结束日期.
   */
  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String value) {
    this.endDate = value;
  }

  /**
   * 期间日期.
   */
  public String getInstant() {
    return instant;
  }

  public void setInstant(String value) {
    this.instant = value;
  }

  public String getPreferredInstant() {
    return preferredInstant;
  }

  public void setPreferredInstant(String preferredInstant) {
    this.preferredInstant = preferredInstant;
  }

  /**
   * 系统内置期间.
   */
  public boolean isSystem() {
    // True unless the custom attribute or the custom child element marked the period as custom.
    return !isCustom;
  }
  
  /**
   * 相关日期列表.
   */
  public List<String> getDates() {
    // The names come from every period date of the parent contexts, not only the dates this period
    // uses. When the parent is not an XmtContexts, the list is empty.
    List<String> dates = new ArrayList<String>();
    XmtContexts ctxs = null;
    if (getParent() instanceof XmtContexts) {
      ctxs = (XmtContexts) getParent();
    }
    
    if (ctxs != null) {
      for (XmtPeriodDate d : ctxs.getPeriodDates()) {
        dates.add(d.name);
      }
    }
    
    return dates;
  }

  public PeriodType getPeriodType() {
    // A start date takes precedence, so a period with both startDate and instant counts as
    // Duration. Duration is also the fallback when neither is set, for example when only an end
    // date is present.
    if (!StringUtils.isEmpty(startDate)) {
      return PeriodType.Duration;
    } else if (!StringUtils.isEmpty(instant)) {
      return PeriodType.Instant;
    }
    return PeriodType.Duration;
  }
  
  @Override
  public String toString() {
    // Gives name(I) when an instant is set, otherwise name(S~E) when a start date is set,
    // otherwise name(). The instant is checked first.
    StringBuilder sb = new StringBuilder();
    sb.append(name).append("(");
    if (!StringUtils.isEmpty(instant)) {
      sb.append(instant);
    } else if (!StringUtils.isEmpty(startDate)) {
      sb.append(startDate).append("~").append(endDate);
    }
    sb.append(")");
    return sb.toString();
  }

  @Override
  void loadXml(XdmElement e) {
    name = e.getAttributeValue("name");
    // The custom attribute is read first. A custom child element read later in the loop overrides
    // it.
    isCustom = XmlBoolean.valueOf(e.getAttributeValue("custom"));
    XdmNode node = e.getFirstChild();
    while (node != null) {
      // 2: element node
      if (node.getNodeNature() == 2 && node.getNamespaceURI().equals("http://mapping.word.org/2012/template")) {
        XdmElement e2 = (XdmElement) node;
        String name = node.getLocalName();
        if ("startDate".equals(name)) {
          // The date values are trimmed. The default, custom and preferred values below are used
          // as read.
          startDate = e2.getInnerText().trim();
        } else if ("endDate".equals(name)) {
          endDate = e2.getInnerText().trim();
        } else if ("instant".equals(name)) {
          instant = e2.getInnerText().trim();
        } else if ("forever".equals(name)) {
          // The presence of a forever element alone sets the flag. Its text is ignored.
          isForever = true;
        } else if ("default".equals(name)) {
          defaultPeriod = XmlBoolean.valueOf(e2.getInnerText());
        } else if ("custom".equals(name)) {
          isCustom = XmlBoolean.valueOf(e2.getInnerText());
        } else if ("preferredStartDate".equals(name)) {
          preferredStartDate = e2.getInnerText();
        } else if ("preferredInstant".equals(name)) {
          preferredInstant = e2.getInnerText();
        } 
      }
      node = node.getNextSibling();
    }
  }

  @Override
  void writeXml(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("t", "period", "http://mapping.word.org/2012/template");
    writer.writeAttribute("name", name);
    if (isDefault()) {
      writer.writeAttribute("default", "true");
    }
    if (isCustom) {
      writer.writeAttribute("custom", "true");
    }

    // Start and end are written as a pair when either one is non-empty, even if the other is
    // empty. preferredStartDate is written only inside this pair, so it is dropped when both dates
    // are empty.
    if (!StringUtils.isEmpty(startDate) || !StringUtils.isEmpty(endDate)) {
      this.writeElementString(writer, "startDate", "http://mapping.word.org/2012/template", startDate);
      this.writeElementString(writer, "endDate", "http://mapping.word.org/2012/template", endDate);
      if (!StringUtils.isEmpty(this.preferredStartDate)) {
        this.writeElementString(writer, "preferredStartDate", "http://mapping.word.org/2012/template", preferredStartDate);
      }
    }

    // In the same way, preferredInstant is written only when an instant is present.
    if (!StringUtils.isEmpty(instant)) {
      this.writeElementString(writer, "instant", "http://mapping.word.org/2012/template", instant);
      if (!StringUtils.isEmpty(this.preferredInstant)) {
        this.writeElementString(writer, "preferredInstant", "http://mapping.word.org/2012/template", preferredInstant);
      }
    }

    if (isForever) {
      this.writeElementString(writer, "forever", "http://mapping.word.org/2012/template", "");
    }

    writer.writeEndElement();
  }
}
