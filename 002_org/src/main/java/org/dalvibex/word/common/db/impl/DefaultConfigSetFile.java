/*
 * Holds one row pairing a configuration-set id with a configuration id. appendFieldValue fills it
 * and writeTo writes it as a ROW element.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IConfigSetFile;

public class DefaultConfigSetFile implements IConfigSetFile{
	private String configSetId;
    private String configId;

	/**
	 * Text for a known key is appended to any earlier text, so chunks rejoin; other keys are
	 * ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("CONFIG_SET_ID".equals(fieldKey)) {
			if (this.configSetId == null)
				this.configSetId = text;
			else
				this.configSetId += text;

		} else if ("CONFIG_ID".equals(fieldKey)) {
			if (this.configId == null)
				this.configId = text;
			else
				this.configId += text;
		}
	}
	
	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		// Uses the same column key that DefaultConfigSet uses for its id.
		TableLoader.writeElement(writer, "CONFIG_SET_ID", this.configSetId);
		TableLoader.writeElement(writer, "CONFIG_ID", this.configId);
		writer.writeEndElement();
	}
	
	/**
     * 配置集编码
     * 
     */
	@Override
    public String getConfigSetId()
    {
        return this.configSetId;
    }

    public void setConfigSetId(String value)
    {
        this.configSetId = value;
    }

    /**
     * 参数编码
     * 
     */
	@Override
    public String getConfigId()
    {
        return this.configId;
    }

    public void setConfigId(String value)
    {
        this.configId = value;
    }
}
