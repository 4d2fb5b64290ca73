/*
 * Holds one t:dataset entry of the template: a named SQL query, its parameter string, the database
 * reference it runs against and an optional caption, each mapped one to one to an XML attribute.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtDataSet extends XmtNode {
	public XmtDataSet(XmtNode parent) {
		super(parent);
	}

	private String dataSetName;
	private String dataSetSql;
	private String dataSetParam;
	private String dbRef;
	private String caption;

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * Names are upper-cased and null becomes "", so "sales" is stored as "SALES" and
	 * XmtDataSource.getDataSet must then be asked for "SALES".
	 */
	public void setDataSetName(String dsName) {
		this.dataSetName = dsName != null ? dsName.toUpperCase() : "";
	}

	public String getDataSetSql() {
		return dataSetSql;
	}

	public void setDataSetSql(String value) {
		this.dataSetSql = value;
	}

	public String getDataSetParam() {
		return dataSetParam;
	}

	public void setDataSetParam(String value) {
		this.dataSetParam = value;
	}

	public String getDBRef() {
		return dbRef;
	}

	public void setDBRef(String value) {
		this.dbRef = value;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String value) {
		this.caption = value;
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "dataset", "http://mapping.word.org/2012/template");
		if (this.dataSetName != null)
			writer.writeAttribute("dsname", this.dataSetName);
		if (this.dataSetSql != null)
			writer.writeAttribute("sql", this.dataSetSql);
		if (this.dataSetParam != null)
			writer.writeAttribute("param", this.dataSetParam);
		// dbRef is matched by XmtDataSource.getXmtConnection against a connection's DB name.
		if (this.dbRef != null)
			writer.writeAttribute("dbref", this.dbRef);
		// Caption is optional and is written only when non-empty. The other attributes are written
		// when non-null.
		if (!StringUtils.isEmpty(this.caption)) {
			writer.writeAttribute("caption", this.caption);
		}
		writer.writeEndElement();
	}

	@Override
	void readXml(XdmElement node) {
		// readXml assigns dsname exactly as read, without the upper-casing that setDataSetName
		// applies, so names loaded from XML keep their written case.
		this.dataSetName = node.getAttributeValue("dsname");
		this.dataSetSql = node.getAttributeValue("sql");
		this.dataSetParam = node.getAttributeValue("param");
		this.dbRef = node.getAttributeValue("dbref");
		this.caption = node.getAttributeValue("caption");
	}
}
