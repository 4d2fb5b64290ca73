/*
 * Builds and parses the query-data response message. toXml writes a header of fixed values plus a
 * UTC timestamp, then a content section whose summary table row carries the query id, result and
 * optional message and, nested inside that same row, a table-structure table and a table-data
 * table. load goes the other way: it finds the header under either of two names, passes it to
 * BizHeader, and reads each top-level table under content, chosen by its id, into queryId,
 * queryResult, queryMessage, tableStruct and tableData. toJson hands the same state to JSonHelper,
 * with getDef marked to be ignored.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.api.InvalidCharHandler;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.util.JSonHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 数据查询业务数据应答.
 */
public class QueryDataResponse implements WordResponse {

	// 业务表: 查询结果汇总表
	public static final String MSG_QUERY_RESULT_SUM = "MSG_QUERY_RESULT_SUM";
	// 业务表: 表结构信息表
	public static final String TABLE_STRUCT = "TABLE_STRUCT";
	// 业务表: 查询结果表
	public static final String TABLE_DATA = "TABLE_DATA";
	
	private String queryId;
	private String queryMessage;
	/**
	 * Starts as WAITING, so a response written before any result is set reports WAITING.
	 */
	private ValidateResultType queryResult = ValidateResultType.WAITING;
	/**
	 * Must be set before toXml, since writeTableStruct calls its getters without a null check;
	 * load replaces it with a new instance whenever a TABLE_STRUCT table is read.
	 */
	private TableStruct tableStruct;
	/**
	 * Must be set before toXml for the same reason as tableStruct; readTableData replaces it with
	 * a new instance on each TABLE_DATA table.
	 */
	private TableData tableData;
	
	@JsonProperty("QUERY_ID")
	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	
	@JsonProperty("QUERY_RESULT")
	public ValidateResultType getQueryResult() {
		return queryResult;
	}

	public void setQueryResult(ValidateResultType result) {
		this.queryResult = result;
	}

	@JsonProperty("QUERY_MESSAGE")
	public String getQueryMessage() {
		return queryMessage;
	}
	
	public void setQueryMessage(String summaryMessage) {
		this.queryMessage = summaryMessage;
	}
	
	/**
	 * Marked to be ignored for JSON, so of these getters only QUERY_ID, QUERY_RESULT,
	 * QUERY_MESSAGE and DATA supply keys.
	 */
	@JsonIgnore
	public TableStruct getDef() {
		return tableStruct;
	}

	public void setDef(TableStruct def) {
		this.tableStruct = def;
	}

	@JsonProperty("DATA")
	public TableData getData() {
		return tableData;
	}

	public void setData(TableData data) {
		this.tableData = data;
	}

	/**
	 * Header values other than the timestamp are fixed constants for every response. The
	 * timestamp is written in UTC.
	 */
	private void writeMessage(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("message");
		writer.writeStartElement("header");
		
		writer.writeStartElement("batchnumber");
		writer.writeCharacters("1");
		writer.writeEndElement();
		
		writer.writeStartElement("bizid");
		writer.writeCharacters("10001");
		writer.writeEndElement();

		writer.writeStartElement("status");
		writer.writeCharacters("1");
		writer.writeEndElement();
		
		writer.writeStartElement("body");
		writer.writeCharacters("1");
		writer.writeEndElement();
		
		writer.writeStartElement("timestamp");
		// A new formatter is made on each call. The literal Z is accurate only because the zone is
		// set to UTC on the next line; the text is year-month-day, a T, then
		// hours:minutes:seconds.milliseconds and Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		writer.writeCharacters(format.format(new Date()));
		writer.writeEndElement();
		
		writer.writeEndElement();// header
		
		// Everything under content comes from writeResultTable, which also writes the structure
		// and data tables.
		writer.writeStartElement("content");
		writeResultTable(writer);
		writer.writeEndElement();
		
		writer.writeEndDocument();
	}
	
	// 表: 表结构
	private void writeTableStruct(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("table");
		writer.writeAttribute("id", QueryDataResponse.TABLE_STRUCT);
		writer.writeAttribute("count", "1");
		
		writer.writeStartElement("row");
		writer.writeAttribute("id", "1");
		// TABLE_CN and TABLE_EN are always written, while the comment is left out when null or
		// empty; readTableStruct mirrors this by setting the comment only when non-empty.
		writer.writeAttribute("TABLE_CN", tableStruct.getTableCn());
		writer.writeAttribute("TABLE_EN", tableStruct.getTableEn());
		if(StringUtils.isNotEmpty(tableStruct.getTableComment())) {
			writer.writeAttribute("TABLE_COMMENT", tableStruct.getTableComment());
		}
		
		// Each field becomes a field element inside the single row; on read every element child of
		// a row is taken as a field, so the element name is not checked there.
		for (TableStruct.TableField f : tableStruct.getFields()) {
			writer.writeStartElement("field");
			writer.writeAttribute("FIELD_EN", f.getFieldName());
			writer.writeAttribute("FIELD_CN", f.getFieldCode());
			writer.writeAttribute("DATA_TYPE", f.getDataType());
			// Length and scale are optional: a null Integer omits the attribute, and on read an
			// absent or blank attribute leaves the value unset.
			if(f.getLength() != null) {
				writer.writeAttribute("TYPE_LENGTH", Integer.toString(f.getLength()));
			}
			if(f.getScale() != null) {
				writer.writeAttribute("TYPE_PRECISION", Integer.toString(f.getScale()));
			}
			// Written as true or false; Boolean.parseBoolean on read turns anything except a
			// case-insensitive true, including a missing attribute, into false.
			writer.writeAttribute("IS_PRIMARY", Boolean.toString(f.isPrimaryKey()));
			writer.writeAttribute("IS_NULL", Boolean.toString(f.isNullable()));
			
			writer.writeEndElement();
		}
		
		writer.writeEndElement();// row
		
		writer.writeEndElement();// table
	}

	// 表: 查询结果数据
	private void writeTableData(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("table");
		writer.writeAttribute("id", QueryDataResponse.TABLE_DATA);
		writer.writeAttribute("count", "1");
		
		writer.writeStartElement("row");
		writer.writeAttribute("id", "1");
		// Null counts fall back to a page count of 1 and a row count of 0; both come from the
		// stored values, not from the size of the list.
		writer.writeAttribute("PAGE_COUNT",tableData.getPageCount() == null ? "1" : Integer.toString(tableData.getPageCount()));
		writer.writeAttribute("ROW_COUNT", tableData.getRowCount() == null ? "0" : Integer.toString(tableData.getRowCount()));
		
		// Every map becomes one record element under the one row; an empty table writes no records
		// because getList then returns an empty list.
		for (Map<String, Object> m : tableData.getList()) {
			writer.writeStartElement("record");
			
			// Keys are upper-cased into attribute names and null values are skipped, so a map of
			// name=A and code=null gives a record with only NAME="A".
			for(String field : m.keySet()) {
				Object v = m.get(field);
				if(v != null) {
					writer.writeAttribute(field.toUpperCase(), v.toString());
				}
			}

			writer.writeEndElement();
		}
		
		writer.writeEndElement(); // row
		writer.writeEndElement(); // table
	}
	
	// 表: 查询结果汇总信息
	private void writeResultTable(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("table");
		writer.writeAttribute("id", QueryDataResponse.MSG_QUERY_RESULT_SUM);
		
		writer.writeAttribute("count", "1");
		// The row stays open until after the structure and data tables are written, so both tables
		// end up nested inside this row rather than beside it.
		writer.writeStartElement("row");
		
		writer.writeAttribute("id", "1");
		ProtocolParser.writeColumn(writer, "QUERY_ID", this.getQueryId(), null, null);
		// getQueryResult must not be null here, since toString is called on it directly.
		ProtocolParser.writeColumn(writer, "QUERY_RESULT", this.getQueryResult().toString(), null, null);
		if(StringUtils.isNotEmpty(this.getQueryMessage())) {
			ProtocolParser.writeColumn(writer, "QUERY_MESSAGE", this.getQueryMessage(), null, null);
		}
		writeTableStruct(writer);
		writeTableData(writer);
		
		writer.writeEndElement();
		writer.writeEndElement();
	}

	@Override
	public String toXml() throws IOException {
		WstxOutputFactory factory = new WstxOutputFactory();
		// Woodstox replaces any character not allowed in XML with a space, so such characters in
		// the data are written as spaces instead of raising an error.
		factory.setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharHandler.ReplacingHandler(' '));

		StringWriter s = new StringWriter();
		try {
			// A failure creating the writer, and any XMLStreamException from close in the finally
			// block, reaches the outer catch and is rethrown as IOException.
			XMLStreamWriter writer = factory.createXMLStreamWriter(s);
			try {
				this.writeMessage(writer);
				writer.flush();
				// The string is taken before the finally block closes both writers.
				return s.toString();
			} catch (XMLStreamException e) {
				throw new IOException(e.getMessage(), e);
			}finally {
				writer.close();
				s.close();
			}

		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	@Override
	public String toJson() {
		return JSonHelper.fromObject(this);
	}

	/** 读取查询流水信息. **/
	private void readQueryResult(XdmElement tableElement) throws ProtocolException {
		// Each row's element children are matched on their id attribute; elements with other ids
		// are ignored, and when several rows carry the same id the last one read wins.
		XdmElement[] rows = tableElement.getElements(ProtocolParser.row);
		
		for (int r = 0; r < rows.length; r++) {
			XdmNode child = rows[r].getFirstChild();
			while (child != null) {
				if (child.isElement()) {
					XdmElement ele = (XdmElement) child;
					String id, text;

					id = ele.getAttributeValue(ProtocolParser.id);
					text = ele.getInnerText();

					if ("QUERY_ID".equals(id)) {
						this.queryId = text.trim();
					} 
					else if ("QUERY_RESULT".equals(id)) {
						this.setQueryResult(ValidateResultType.valueOf(text.trim()));
					} 
					else if ("QUERY_MESSAGE".equals(id)) {
						this.setQueryMessage(text.trim());
					}
				}
				child = child.getNextSibling();
			}
		}
	}
	
	/** 读取表结构. **/
	private void readTableStruct(XdmElement def) {
		// 表名
		tableStruct = new TableStruct();
		// TABLE_CN and TABLE_EN are trimmed without a null check, whereas TABLE_COMMENT is stored
		// untrimmed and only when non-empty.
		String str = def.getAttributeValue("TABLE_CN");
		tableStruct.setTableCn(str.trim());
		str = def.getAttributeValue("TABLE_EN");
		tableStruct.setTableEn(str.trim());
		str = def.getAttributeValue("TABLE_COMMENT");
		if(StringUtils.isNotEmpty(str)) {
			tableStruct.setTableComment(str);
		}
		// 字段信息
		XdmElement[] fields = def.getElements(ProtocolParser.row);
		for (int i = 0; i < fields.length; i++) {
			XdmNode node = fields[i].getFirstChild();
			while (node != null) {
				if (node.isElement()) {
					XdmElement field = (XdmElement) node;
					TableStruct.TableField tf = tableStruct.new TableField();
					tf.setFieldName(field.getAttributeValue("FIELD_EN").trim());
					// addField compares names, so the field is added once its name is set.
					tableStruct.addField(tf);
					tf.setFieldCode(field.getAttributeValue("FIELD_CN").trim());
					tf.setDataType(field.getAttributeValue("DATA_TYPE").trim());
					// StringUtils.trim tolerates a missing attribute, but Integer.parseInt throws
					// NumberFormatException for a non-numeric value such as 12a.
					String len = StringUtils.trim(field.getAttributeValue("TYPE_LENGTH"));
					if(StringUtils.isNotEmpty(len)) {
						tf.setLength(Integer.valueOf(Integer.parseInt(len)));
					}
					String precision = StringUtils.trim(field.getAttributeValue("TYPE_PRECISION"));
					if(StringUtils.isNotEmpty(precision)) {
						tf.setScale(Integer.valueOf(Integer.parseInt(precision)));
					}

					tf.setPrimaryKey(Boolean.parseBoolean(field.getAttributeValue("IS_PRIMARY")));
					tf.setNullable(Boolean.parseBoolean(field.getAttributeValue("IS_NULL")));
				}
				node = node.getNextSibling();
			}
		}
	}
	
	/** 读取表数据. **/
	private void readTableData(XdmElement data) {
		// One map is created per row element and added before it is filled; every element child of
		// that row writes its attributes into the same map, keyed by local name as read, so a
		// later attribute with the same name replaces an earlier one.
		XdmElement[] records = data.getElements(ProtocolParser.row);
		// 创建数据对象
		tableData = new TableData();

		for (int r = 0; r < records.length; r++) {
			// 初始化字段值表
			Map<String, Object> values = new HashMap<String, Object>();
			tableData.addRow(values);
			// 读取字段值
			XdmNode child = records[r].getFirstChild();
			while (child != null) {
				if (child.isElement()) {
					XdmElement ele = (XdmElement) child;
					Node attrs[];
					try {
						attrs = ele.getAttributes();
						for (int i = 0; i < attrs.length; i++) {
							QName key = attrs[i].getNodeName();
							String value = attrs[i].getAttributeValue(key);
							values.put(key.getLocalPart(), value);
						}
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
				child = child.getNextSibling();
			}
		}
	}

	private void readContent(BizHeader head, XdmElement content) throws ProtocolException {
		// A missing content element is a protocol error; a present but empty one leaves every
		// field unchanged.
		if (content == null) {
			throw new ProtocolException("查询数据请求无包体.");
		}
		XdmNode child = content.getFirstChild();
		while (child != null) {
			if (child.isElement() && (child instanceof XdmElement)) {
				XdmElement ele = (XdmElement) child;
				String localName = child.getLocalName();
				// Any element child other than table rejects the whole message, while tables with
				// an unknown id are skipped.
				if (!"table".equals(localName)) {
					throw new ProtocolException("查询数据请求包, 无效内容. /message/content/" + localName);
				}
				String attr_id = ele.getAttributeValue("id");
				
				if(QueryDataResponse.MSG_QUERY_RESULT_SUM.equals(attr_id)) {
					readQueryResult(ele);
				}
				else if(QueryDataResponse.TABLE_STRUCT.equals(attr_id)) {
					readTableStruct(ele);
				}
				else if(QueryDataResponse.TABLE_DATA.equals(attr_id)) {
					readTableData(ele);
				}
			}
			child = child.getNextSibling();
		}
	}
	
	public void load(XdmDocument doc) throws ProtocolException {
		// A null document is ignored and the current state is kept.
		if (doc == null) {
			return;
		}
		XdmElement message = doc.getDocumentElement();
		
		// The header is looked up under both names, header first; BizHeader.load receives
		// whichever is found, or null if neither is.
		XdmElement header = message.element(ProtocolParser.header);
		if (header == null) {
			header = message.element(ProtocolParser.head);
		}
		BizHeader bizHead = new BizHeader();
		bizHead.load(header);
		
		XdmElement content = message.element(ProtocolParser.content);
		this.readContent(bizHead, content);
	}
}
