/*
 * Holds the fields of a protocol message header (batch number, biz id, body, status, timestamp and
 * message), fills them from a parsed header element and writes them back as a standalone XML
 * message. load walks the header's child elements and matches each by local name, ignoring any it
 * does not know. toXml opens a message root and passes the stream writer to writeHeader, which
 * writes the fields in a fixed order. The timestamp written is the current time, not the stored
 * field.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.util.time.DateTime;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class BizHeader implements Cloneable {

	/**
	 * Object.clone gives a shallow field copy, which is enough here because every field is a
	 * String or an int. The class implements Cloneable, so the catch branch and the null return
	 * cannot be reached.
	 */
	@Override
	public BizHeader clone() {
		try {
			return (BizHeader) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String bizId;
	private int body;
	private String batchNumber;
	/**
	 * Starts at 1 so a header that never had a status set or loaded still writes 1.
	 */
	private int status = 1;
	private String timestamp;
	private String message;
	
	public String getBizId() {
		// Never returns null, so writeHeader can always write text into the bizid element.
		return bizId == null ? "" : bizId;
	}

	/**
	 * A null head leaves every field unchanged. Fields whose element is missing also keep their
	 * prior values, so loading into a used instance mixes old and new data.
	 */
	public void load(XdmElement head) {
		if (head == null)
			return;
		XdmNode item = head.getFirstChild();
		while (item != null) {
			if (item.isElement()) {
				String txt = item.getLocalName();
				String value = item.getInnerText();
				if ("batchnumber".equals(txt)) {
					batchNumber = value;
				} else if ("bizid".equals(txt)) {
					bizId = value;
				} else if ("body".equals(txt)) {
					body = Int32.parse(value, 0);
				} else if ("status".equals(txt)) {
					status = Int32.parse(value, 1);
				} else if ("timestamp".equals(txt)) {
					timestamp = value;
				} else if("message".equals(txt)) {
					message = value;
				}
			}
			item = item.getNextSibling();
		}

	}
	
	/**
	 * The inner catch wraps stream errors raised while writing. The outer catch covers a failure
	 * of createXMLStreamWriter and any stream error from close in the finally block. Both surface
	 * as IOException.
	 */
	public String toXml() throws java.io.IOException {
		WstxOutputFactory inputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		javax.xml.stream.XMLStreamWriter w;
		try {
			w = inputFactory.createXMLStreamWriter(writer);
			try {
				w.writeStartDocument("UTF-8", "1.0");
				w.writeStartElement("message");
				this.writeHeader(w);
				// writeEndDocument closes the message element that is still open, so no explicit
				// end call is needed for it.
				w.writeEndDocument();
				w.flush();			
				return writer.toString();
			} catch (XMLStreamException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				w.close();
				writer.close();
			}
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	private void writeHeader(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("header");

		// batchnumber and message are left out when null or empty, while bizid, status, body and
		// timestamp are always written.
		if(!StringUtils.isEmpty(batchNumber)) {
			w.writeStartElement("batchnumber");
			w.writeCharacters(batchNumber);
			w.writeEndElement();
		}

		w.writeStartElement("bizid");
		w.writeCharacters(getBizId());
		w.writeEndElement();

		w.writeStartElement("status");
		w.writeCharacters(Integer.toString(getStatus()));
		w.writeEndElement();

		if(!StringUtils.isEmpty(message)) {
			w.writeStartElement("message");
			w.writeCharacters(message);
			w.writeEndElement();
		}
		
		w.writeStartElement("body");
		w.writeCharacters(Integer.toString(body));
		w.writeEndElement();

		w.writeStartElement("timestamp");
		// Uses the moment of serialisation, so two calls to toXml on the same object give
		// different timestamps.
		DateTime dt = new DateTime(new Date(), 0);
		w.writeCharacters(dt.toString());
		w.writeEndElement();
		// The first call closes timestamp and the second closes header.
		w.writeEndElement();
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public int getBody() {
		return body;
	}

	public void setBody(int body) {
		this.body = body;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public static void main(String[] args) throws IOException {
		BizHeader header = new BizHeader();
		header.setMessage("异常");
		System.out.println(header.toXml());
	}
}
