/*
 * Describes an error about a single fact: its tag, other tags, value and related control ids,
 * reported with type "fact". It can be built from a calculation contribution, in which case the
 * values are read from the contribution's fact.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.codehaus.jackson.annotate.JsonIgnore;

public class XbrlErrorFact extends XbrlError {
  private String tag, otherTags, value, titleControl, controlId;
  private Fact targetFact;
  
  @Override
  public String getType() {
    return "fact";
  }

  XbrlErrorFact() {
  }

  XbrlErrorFact(CalcDetail.Contribution fact) {
    // A null contribution leaves every field null.
    if (fact == null) {
      return;
    }
    this.targetFact = fact.getFact();
    // The contribution's second value is used only when no fact is attached; otherwise the fact's
    // inner text replaces it.
    value = fact.getValue2();
    if (fact == null || this.targetFact == null) {
      return;
    }

    // Tag and otherTags are read as namespaced attributes of the fact.
    tag = this.targetFact.getAttributeValue("tag", "http://www.gbicc.net");
    otherTags = this.targetFact.getAttributeValue("otherTags", "http://www.gbicc.net");
    value = this.targetFact.getInnerText();
  }

  /**
   * The fact object is left out of JSON; only the string fields are serialized.
   */
  @JsonIgnore
  public Fact getTargetFact() {
    return targetFact;
  }
  
  public void setTargetFact(Fact targetFact) {
    this.targetFact = targetFact;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getOtherTags() {
    // Never returns null, so a missing value reaches callers as an empty string.
    return otherTags == null ? "" : otherTags;
  }

  public void setOtherTags(String otherTags) {
    this.otherTags = otherTags;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }
  
  public String getControlId() {
    return controlId;
  }
  
  public void setControlId(String value) {
    this.controlId = value;
  }
  
  public String getTitleControl() {
    return titleControl;
  }
  
  public void setTitleControl(String titleControl) {
    this.titleControl = titleControl;
  }
}
