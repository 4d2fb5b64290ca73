/*
 * Holds one configuration row with description, id, URI and industry code as text.
 * appendFieldValue fills it and writeTo writes it as a ROW element under the same column keys.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IConfig;

public class DefaultConfig implements IConfig {
	private String configDesc;
	private String industryCode;
	private String id;
	private String configUri;

	@Override
	public String getIndustryCode() {
		return industryCode;
	}

	/**
	 * A known key appends to the current value, so split text is rejoined; unknown keys are
	 * ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("CONFIG_DESC".equals(fieldKey)) {
			if (this.configDesc == null) {
				this.configDesc = text;
			} else {
				this.configDesc += text;
			}

		} else if ("ID".equals(fieldKey)) {
			// Goes through getId and setId, which read and write the id field directly, so the
			// effect matches the other branches.
			if (this.getId() == null) {
				this.setId(text);
			} else {
				this.setId(this.getId() + text);
			}

		} else if ("CONFIG_URI".equals(fieldKey)) {
			if (this.configUri == null) {
				this.configUri = text;
			} else {
				this.configUri += text;
			}
		} else if ("INDUSTRY_CODE".equals(fieldKey)) {
			if (this.industryCode == null) {
				this.industryCode = text;
			} else {
				this.industryCode += text;
			}
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "CONFIG_DESC", this.configDesc);
		// Reads the id field directly, the same value getId returns.
		TableLoader.writeElement(writer, "ID", this.id);
		TableLoader.writeElement(writer, "CONFIG_URI", this.configUri);
		TableLoader.writeElement(writer, "INDUSTRY_CODE", this.industryCode);
		writer.writeEndElement();
	}

	/**
	 * 说明
	 * 
	 */
	@Override
	public String getConfigDesc() {
		return this.configDesc;
	}

	public void setConfigDesc(String value) {
		this.configDesc = value;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	/**
	 * ID
	 * 
	 */
	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String value) {
		this.id = value;
	}

	/**
	 * 参数URI
	 * 
	 */
	@Override
	public String getConfigURI() {
		return this.configUri;
	}

	/**
	 * Sets the value stored under the CONFIG_URI column.
	 */
	public void setConfigURI(String value) {
		this.configUri = value;
	}
}
