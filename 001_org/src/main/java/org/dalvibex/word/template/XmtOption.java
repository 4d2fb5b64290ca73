/*
 * Represents one selectable option of a template field, holding display text, a stored value, a
 * parent value and optional scale, measure, concept and format settings. readAttributes fills the
 * fields from an option element and passes any attribute it does not recognise to the base class.
 * writeOption writes the fields back together with those leftovers. isMatch decides whether user
 * text selects this option, either through a format pattern with {X} and {Y} placeholders or by
 * plain text equality, and reports the extracted parts and resulting value through a MatchResult.
 */
package org.dalvibex.word.template;

import java.math.BigDecimal;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.utils.Decimal;

import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XmtOption extends XmtNode implements Cloneable {

    private static final Logger logger = Logger.getLogger(XmtOption.class);

    // 选项显示的文本
    private String text;
    // 选项代表的实际值
    private String value;
    // 选项显示的父节点文本
    private String parent2;

    /**
     * Written back only when non-null and non-zero, so a zero scale is dropped from the output.
     */
    private BigDecimal scale;
    private String measure;
    private String measureText;
    // 选项是否为默认选项
    private boolean isDefaultValue;

    /**
     * Serialized to JSON under the name parent, distinct from the base getParent, which returns
     * the parent node and is ignored by JSON.
     */
    @JsonProperty("parent")
    public String getParentValue() {
        return parent2;
    }

    @JsonProperty("parent")
    public void setParentValue(String parent) {
        this.parent2 = parent;
    }

    public XmtOption(XmtNode parent) {
        super(parent);
    }

    /**
     * A missing text reads as an empty string, so callers get no null from here.
     */
    public String getText() {
        return this.text != null ? this.text : "";
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    /**
     * Falls back to the display text when no separate value is set, so an option with text A and
     * no value has value A.
     */
    public String getValue() {
        if (StringUtils.isEmpty(value)) {
            return text;
        }
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDefault() {
        return isDefaultValue;
    }

    public void setDefault(boolean _default) {
        this.isDefaultValue = _default;
    }

    public String getMeasureText() {
        return measureText;
    }

    public void setMeasureText(String measureText) {
        this.measureText = measureText;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public BigDecimal getScale() {
        return scale;
    }

    public void setScale(BigDecimal scale) {
        this.scale = scale;
    }

    void readAttributes(XdmElement element) {
        try {
            String name, value;
            // Attributes are matched by local name only, so a namespaced attribute with a known
            // local name fills the known field.
            for (Node node : element.getAttributes()) {
                if (node instanceof XdmAttribute) {
                    XdmAttribute attr = (XdmAttribute) node;
                    name = attr.getLocalName().intern();
                    value = attr.getInnerText();
                    if ("text".equals(name)) {
                        this.setText(value);
                    } else if ("value".equals(name)) {
                        // Assigned directly, so when the attribute is absent or empty, getValue
                        // keeps falling back to text.
                        this.value = value;
                    } else if ("default".equals(name)) {
                        this.isDefaultValue = XmlBoolean.valueOf(value);
                    } else if ("parent".equals(name)) {
                        this.parent2 = value;
                    } else if ("measure".equals(name)) {
                        this.measure = value;
                    } else if ("measuretext".equals(name)) {
                        this.measureText = value;
                    } else if ("scale".equals(name)) {
                        // An empty scale leaves the field unchanged instead of being parsed.
                        if (!StringUtils.isEmpty(value)) {
                            this.scale = Decimal.parse(value);
                        }
                    } else if ("format".equals(name)) {
                        this.format = value;
                    } else if ("xConcept".equals(name)) {
                        this.xConcept = value;
                    } else if ("yConcept".equals(name)) {
                        this.yConcept = value;
                    } else if ("typeConcept".equals(name)) {
                        this.typeConcept = value;
                    } else if ("typeValue".equals(name)) {
                        this.typeValue = value;
                    } else if ("valueAsText".equals(name)) {
                        this.valueAsText = XmlBoolean.valueOf(value);
                    } else if ("otherItem".equals(name)) {
                        this.otherItem = XmlBoolean.valueOf(value);
                    } else {
                        // Unknown attributes are kept so writeOption can reproduce them.
                        this.addUnhandledAttribute(attr);
                    }
                }
            }
        } catch (DataModelException e) {
            logger.error("load attribute", e);
        }
    }

    @Override
    public XmtOption clone() {
        // Object.clone gives a shallow copy, so the clone shares the parent link and the map of
        // unhandled attributes with the original.
        try {
            return (XmtOption) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this;
        }
    }

    void writeOption(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "option", "http://mapping.word.org/2012/template");
        // Text and value are always written, as empty strings when null. The raw value field is
        // used, not the text fallback of getValue.
        writer.writeAttribute("text", text == null ? "" : text);
        writer.writeAttribute("value", value == null ? "" : value);
        writer.writeAttribute("default", String.valueOf(isDefaultValue));
        if (!StringUtils.isEmpty(parent2))
            writer.writeAttribute("parent", parent2);
        // toPlainString avoids exponent notation, so a scale of 1E+3 is written as 1000.
        if (this.scale != null && this.scale.signum() != 0) {
            writer.writeAttribute("scale", this.scale.toPlainString());
        }
        if (!StringUtils.isEmpty(measure))
            writer.writeAttribute("measure", measure);
        if (!StringUtils.isEmpty(measureText))
            writer.writeAttribute("measuretext", measureText);
        if (!StringUtils.isEmpty(format))
            writer.writeAttribute("format", format);
        if (!StringUtils.isEmpty(xConcept))
            writer.writeAttribute("xConcept", xConcept);
        if (!StringUtils.isEmpty(yConcept))
            writer.writeAttribute("yConcept", yConcept);
        if (!StringUtils.isEmpty(typeConcept))
            writer.writeAttribute("typeConcept", typeConcept);
        if (!StringUtils.isEmpty(typeValue))
            writer.writeAttribute("typeValue", typeValue);
        // The two flags are written only when true; on reading, an absent flag leaves them false.
        if (valueAsText) {
            writer.writeAttribute("valueAsText", "true");
        }
        if (otherItem) {
            writer.writeAttribute("otherItem", "true");
        }
        this.writeUnhandlerAttributes(writer);
        writer.writeEndElement();
    }

    private String format;
    private String xConcept;
    private String yConcept;
    private String typeConcept;
    private String typeValue;
    private boolean otherItem;
    private boolean valueAsText;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getXConcept() {
        return xConcept;
    }

    public void setXConcept(String xConcept) {
        this.xConcept = xConcept;
    }

    public String getYConcept() {
        return yConcept;
    }

    public void setYConcept(String yConcept) {
        this.yConcept = yConcept;
    }

    public String getTypeConcept() {
        return typeConcept;
    }

    public void setTypeConcept(String typeConcept) {
        this.typeConcept = typeConcept;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public boolean isOtherItem() {
        return otherItem;
    }

    public void setOtherItem(boolean otherItem) {
        this.otherItem = otherItem;
    }

    public boolean isValueAsText() {
        return this.valueAsText;
    }

    public void setValueAsText(boolean valueAsText) {
        this.valueAsText = valueAsText;
    }

    /**
     * @param text 要检查的文本
     * @param result 匹配结果
     * @return 该文本是否与实例相匹配
     */
    public boolean isMatch(String text, MatchResult result) {
        // Values from an earlier call are cleared before any matching starts.
        result.clearValues();
        String _text = text;
        // Matching works on the trimmed text, while _text keeps the original input for valueAsText
        // and for the final exact comparison.
        text = text != null ? CLRString.trim(text) : "";
        if (!StringUtils.isEmpty(this.format)) {
            int xIndex = this.format.indexOf("{X}");
            int yIndex = this.format.indexOf("{Y}");
            // Range form, used when {X} comes before {Y}: prefix, separator and suffix are the
            // trimmed pieces of the format around the placeholders.
            if (yIndex != -1 && xIndex != -1 && xIndex < yIndex) {
                String prefix = this.format.substring(0, xIndex).trim();
                String separate = this.format.substring(xIndex + "{X}".length(), yIndex).trim();
                String posfix = this.format.substring(yIndex + "{Y}".length()).trim();
                // A hyphen or en dash separator also accepts the other of the two in the input.
                boolean testMinus = "-".equals(separate) || "–".equals(separate);
                // An empty prefix or suffix always passes. With format {X}-{Y} and text 1-5,
                // prefix and suffix are empty and the separator is -, so the text splits at index
                // 1 into xText 1 and yText 5.
                if ((text.startsWith(prefix) || StringUtils.isEmpty(prefix))
                        && (text.endsWith(posfix) || StringUtils.isEmpty(posfix))
                        && (text.contains(separate) || (testMinus && (text.contains("-") || text.contains("–"))))) {
                    text = text.substring(prefix.length());
                    text = text.substring(0, text.length() - posfix.length());
                    int index = text.indexOf(separate);
                    // With format {X}-{Y} and text 1–5, the hyphen is not found, so the en dash at
                    // index 1 is used. Both separators are one character long, so the split still
                    // lines up.
                    if (testMinus) {
                        if (index == -1) {
                            index = text.indexOf("-");
                            if (index == -1)
                                index = text.indexOf("–");
                        }
                    }
                    result.xText = text.substring(0, index).trim();
                    result.yText = text.substring(index + separate.length()).trim();
                    // The match counts only if validateConcepts accepts the extracted parts for
                    // this option. The value is then the original text under valueAsText,
                    // otherwise getValue.
                    if (result.validateConcepts(this)) {
                        if (this.valueAsText)
                            result.value = _text;
                        else
                            result.value = this.getValue();
                        return true;
                    }
                }
            } else if (xIndex != -1 && yIndex == -1) {
                String prefix = this.format.substring(0, xIndex).trim();
                String posfix = this.format.substring(xIndex + "{X}".length()).trim();
                if ((StringUtils.isEmpty(prefix) || text.startsWith(prefix))
                        && (StringUtils.isEmpty(posfix) || text.endsWith(posfix))) {
                    text = text.substring(prefix.length());
                    text = text.substring(0, text.length() - posfix.length());
                    result.xText = text;
                    if (result.validateConcepts(this)) {
                        if (this.valueAsText)
                            result.value = _text;
                        else
                            result.value = this.getValue();
                        return true;
                    }
                }
            } else if (yIndex == -1) {
                if (StringUtils.equals(text, this.getText()) || StringUtils.equals(text, this.getValue())) {
                    if (this.valueAsText)
                        result.value = _text;
                    else
                        result.value = this.getValue();
                    return true;
                }
            }
        }
        // Final check, also used when the format is empty or a pattern branch fails: the untrimmed
        // input must equal the text field exactly. The value is then the input itself, and xText
        // is cleared.
        if (StringUtils.equals(this.text, _text)) {
            result.xText = null;
            result.value = _text;
            return true;
        }
        return false;
    }

}
