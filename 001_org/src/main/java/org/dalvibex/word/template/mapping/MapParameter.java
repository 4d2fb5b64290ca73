/*
 * Maps a parameter node that ties a name to an optional parameter id. parseXml reads the xlName,
 * ccId and paramId attributes and ignores any other attribute and all children. writeContent
 * writes a childless m:parameter element with xlName, plus paramId only when it is non-null; ccId
 * is read but not written.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 参数有关属性等于元素。
*/
public class MapParameter extends MapInfo {
	
	public MapParameter(DocumentMapping docMap) {
		super(docMap);
	}

	@Override
	public boolean isIgnorePeriod() {
		return ignorePeriod;
	}
	
	private boolean ignorePeriod;
	@Override
	public void setIgnorePeriod(boolean value) {
		ignorePeriod = value;
	}
	
	@Override
	public MapType getMapType() {
		return MapType.Parameter;
	}
	
	/**
	 * 参数编号。如果一个参数没有编号
	 * 则表示该参数所针对的只是单个文档参数，对于多个文档共用参数，必须有编号。
	*/
	private String paramId;
	/**
	 * 获取参数编号。
	*/
	public String getParamId() {
		return paramId;
	}
	/**
	 * 设置参数编号。
	*/
	public void setParamId(String value) {
		paramId = value;
	}
	/**
	 * This overload takes no write context and does not write the unhandled attributes.
	 */
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m","parameter", "http://mapping.word.org/2012/mapping");
		writer.writeAttribute("xlName", this.getName());
		if (this.getParamId() != null)
			writer.writeAttribute("paramId", this.getParamId());
		writer.writeEndElement();
	}
	
	@Override
	void parseXml(XdmNode node) throws DataModelException {
		for (Node p : node.getAttributes()) {
			String localName = p.getLocalName();
			String value = p.getStringValue();
			// equals is used here, so the attribute names need no interning.
			if ("xlName".equals(localName))
				this.name = value;
			else if ("ccId".equals(localName))
				this.contentControlId = value;
			else if ("paramId".equals(localName))
				this.paramId = value;
		}
	}
}
