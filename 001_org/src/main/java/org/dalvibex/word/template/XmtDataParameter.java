/*
 * Describes one named, typed query parameter of the template, with a runtime value that falls back
 * to a string default. All the getValueAs* converters go through getValue, so a null or empty
 * value is replaced by defaultValue, and a result that is still null or empty becomes null before
 * any conversion. readXml and writeXml carry only code, name, type and defaultvalue, so the
 * runtime value is never stored in the XML.
 */
package org.dalvibex.word.template;

import java.sql.Date;
import java.sql.Timestamp;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.xdm.XdmElement;

public class XmtDataParameter extends XmtNode{

	public XmtDataParameter(XmtNode parent) {
		super(parent);
	}
	private String code ;
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DBDataType getParameterType() {
		return parameterType;
	}

	public void setParameterType(DBDataType parameterType) {
		this.parameterType = parameterType;
	}

	/**
	 * An empty string counts as unset: with value "" and defaultValue "10" the result is "10".
	 */
	public Object getValue() {
		return (value == null || value.equals(""))?defaultValue:value;
	}
	
	@JsonIgnore
	public String getValueAsString(){
		Object v = this.getValue();
		if(v == null || v.equals("")) return null;
		return String.valueOf(v);
	}
	
	/**
	 * Timestamp.valueOf needs the JDBC form yyyy-mm-dd hh:mm:ss[.fffffffff] and throws
	 * IllegalArgumentException for any other text.
	 */
	@JsonIgnore
	public Timestamp getValueAsTimestamp(){
		Object v = this.getValue();
		if(v == null || v.equals("")) return null;
		return Timestamp.valueOf(v.toString());
	}
	
	/**
	 * Date.valueOf needs the form yyyy-[m]m-[d]d and throws IllegalArgumentException for any other
	 * text.
	 */
	@JsonIgnore
	public Date getValueAsDate(){
		Object v = this.getValue();
		if(v == null || v.equals("")) return null;
		return Date.valueOf(v.toString());
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for text such as "1.5"; the Float variant below
	 * accepts it.
	 */
	@JsonIgnore
	public Integer getValueAsInt(){
		Object v = this.getValue();
		if(v == null || v.equals("")) return null;
		return Integer.valueOf(v.toString());
	}
	
	@JsonIgnore
	public Float getValueAsFloat(){
		Object v = this.getValue();
		if(v == null || v.equals("")) return null;
		return Float.valueOf(v.toString());
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	private String name;
	private DBDataType parameterType;
	private Object value;
	private String defaultValue;

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "dataparameter", "http://mapping.word.org/2012/template");
		if (code != null)
			writer.writeAttribute("code", code);
		if (name != null)
			writer.writeAttribute("name", name);
		// The type attribute is written unconditionally, so parameterType must be set before the
		// node is written.
		writer.writeAttribute("type", parameterType.toString());
		if (defaultValue != null)
			writer.writeAttribute("defaultvalue", defaultValue);
		writer.writeEndElement();
	}

	@Override
	void readXml(XdmElement node) {
		this.code = node.getAttributeValue("code");
		this.name = node.getAttributeValue("name");
		this.parameterType = DBDataType.valueOf(node.getAttributeValue("type"));
		this.defaultValue = node.getAttributeValue("defaultvalue");
	}

}
