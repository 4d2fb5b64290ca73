/*
 * Models one template parameter: its title, name, declared type, string value, select reference
 * and XQuery expression, plus flags for visibility, key info and whether it has been executed.
 * load reads these from the attributes of a parameter element and keeps any attribute it does not
 * recognise in a side map. writeXml writes the fields back together with those extras. getKeyType
 * maps the loose type text onto a KeyInfoDataType, and getXPathValue uses that type to turn the
 * string value into a typed sequence for XPath evaluation.
 */
package org.dalvibex.word.template;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.KeyInfoDataType;

import system.lang.Decimal;
import system.lang.Int64;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleBoolean;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

public class XmtParameter extends XmtNode {
    private static final Logger logger = Logger.getLogger(XmtParameter.class);

    private String title;
    private String name;
    private String paramType;
    private String value;
    private String selectRef;
    private String selectExpression;
    private boolean visible;
    private boolean keyInfo;

    /**
     * Changed only through setExecuted. Neither load nor writeXml reads or writes it, so it is
     * runtime state and is not saved.
     */
    private boolean executed;

    /**
     * Attributes with names not listed in load, kept so that a load followed by writeXml puts them
     * back. The map is null until the first such attribute is read.
     */
    private Map<String, String> extraAttributes;
    
	private String enumValue;

    public XmtParameter(XmtNode parent) {
        super(parent);
    }

    /**
     * 参数标题.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 标识名.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 参数类型.
     */
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public KeyInfoDataType getKeyType() {
        // The type is lower-cased and interned so that the == checks below match the interned
        // literals. A missing or unknown type falls back to String. For example "INT" becomes
        // "int" and gives Integer, and "Decimal" gives Number.
        String t = getParamType() == null ? "string" : getParamType().toString().toLowerCase().intern();
        if (t == "string")
            return KeyInfoDataType.String;
        if (t == "date")
            return KeyInfoDataType.Date;
        if (t == "boolean")
            return KeyInfoDataType.Boolean;
        if (t == "integer" || t == "int")
            return KeyInfoDataType.Integer;
        if (t == "number" || "decimal" == t)
            return KeyInfoDataType.Number;
        if (t == "enum")
        	return KeyInfoDataType.Enum;
        return KeyInfoDataType.String;
    }

    /**
     * 参数值.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 参数值引用的下拉可选项.
     */
    public String getSelectRef() {
        return selectRef;
    }

    public void setSelectRef(String selectRef) {
        this.selectRef = selectRef;
    }

    /**
     * 用于获取值的xquery表达式.
     */
    public String getSelectExpression() {
        return selectExpression;
    }

    public void setSelectExpression(String selectExpression) {
        this.selectExpression = selectExpression;
    }

    /**
     * 参数是否可见.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(boolean isKeyInfo) {
        this.keyInfo = isKeyInfo;
    }

    /**
     * 是否执行过.
     */
    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
    
	public String getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(String enumValue) {
		this.enumValue = enumValue;
	}

    public void load(XdmElement e) throws DataModelException {
        Node[] attrs = e.getAttributes();
        for (Node attr : attrs) {
            // Interning lets the chain below compare names with ==. Attributes are matched by
            // local name only.
            String name = attr.getLocalName().intern();
            String value = attr.getStringValue();
            // An attribute that is absent leaves its field unchanged, so a new instance keeps null
            // strings and false flags.
            if (name == "title")
                this.title = value;
            else if (name == "name")
                this.name = value;
            else if (name == "type")
                this.paramType = value;
            else if (name == "value")
                this.value = value;
            else if (name == "selectRef")
                this.selectRef = value;
            else if (name == "enumValue")
                this.enumValue = value;
            else if (name == "isKeyInfo")
                this.keyInfo = XmlBoolean.valueOf(value);
            else if (name == "selectExpression")
                this.selectExpression = value;
            else if (name == "visible")
                this.visible = XmlBoolean.valueOf(value);
            else {
                if (extraAttributes == null)
                    extraAttributes = new HashMap<String, String>();
                extraAttributes.put(name, value);
            }
        }
    }

    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "parameter", "http://mapping.word.org/2012/template");
        writeAttribute(writer, "title", getTitle());
        writeAttribute(writer, "name", getName());
        writeAttribute(writer, "type", getParamType());
        writeAttribute(writer, "value", getValue());
        writeAttribute(writer, "selectRef", getSelectRef());
        writeAttribute(writer, "selectExpression", getSelectExpression());
        // isKeyInfo is written only when true, so reading back a parameter without it leaves the
        // flag false.
        if (keyInfo) {
            writeAttribute(writer, "isKeyInfo", "true");
        }

        // visible is always written: an empty value when true and "false" when false.
        if (isVisible()) {
            writeAttribute(writer, "visible", "");
        } else {
            writeAttribute(writer, "visible", "false");
        }
        writeAttribute(writer, "enumValue", getEnumValue());

        // 写入其他属性
        if (extraAttributes != null) {
            for (Map.Entry<String, String> e : extraAttributes.entrySet()) {
                writeAttribute(writer, e.getKey(), e.getValue());
            }
        }

        writer.writeEndElement();
    }

    /**
     * Only the exact strings "true" and "1" count as true. For example null, "TRUE" or "yes" all
     * give false.
     */
    public boolean valueAsBoolean() {
        return ("true".equals(getValue()) || "1".equals(getValue()));
    }

    /**
     * 获取XPath可用的值.
     */
    public ResultSequence getXPathValue() {
        ResultSequence rs = new ResultSequence();
        String v = getValue();
        // The branch follows getKeyType, so a missing or unknown type ends in the String case and
        // the raw text is added.
        switch (getKeyType()) {
        case Boolean:
            rs.addItem(new SingleBoolean(XmlBoolean.valueOf(v)));
            break;
        case Date: {
            // A null or empty date adds nothing, so the sequence is empty. A date that fails to
            // parse is logged and also leaves it empty.
            if (!StringUtils.isEmpty(v)) {
                try {
                    rs.addItem(new SingleMoment(Date.parseDate(v), XQItemType.DATE));
                } catch (DateTimeException e) {
                    logger.error("parameter invalid date value, " + getName() + " = " + getValue());
                }
            }
        }
            break;
        case Number: {
            // A null result from Decimal.parse is logged and adds no item.
            Decimal d = Decimal.parse(v);
            if (d != null) {
                rs.addItem(new SingleDecimal(d));
            } else {
                logger.error("parameter invalid decimal value, " + getName() + " = " + getValue());
            }
        }
            break;
        case Integer: {
            // Unlike the Number branch, no check follows, so an item is always added here.
            long l = Int64.parse(v, 0L);
            rs.addItem(new SingleInteger(l));
        }
            break;
        case String:
        case Enum:
        default:
            // Enum values go into the sequence as plain strings, the same as String.
            rs.addItem(new SingleString(v));
            break;
        }
        return rs;
    }
}
