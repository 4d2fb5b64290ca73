/*
 * Maps an XBRL dimension by adding DRS and presentation roles and a title to a MapItemType, and
 * writes them on an m:dimension element.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.IOccSource;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;

public class MapDimension extends MapItemType implements IOccSource {

	/**
	 * Keeps its own ignorePeriod2 flag, so these accessors never touch the ignorePeriod field
	 * inherited from MapConcept.
	 */
	@Override
	public boolean isIgnorePeriod() {
		return this.ignorePeriod2;
	}
	
	@Override
	public void setIgnorePeriod(boolean value) {
		this.ignorePeriod2 = value;
	}
	
	private boolean ignorePeriod2;
	
	public MapDimension(DocumentMapping mapping) {
		super(mapping);
	}

	@Override
	public boolean fixedOcc() {
		return false;
	}

	@Override
	public MapType getMapType() {
		return MapType.Dimension;
	}

	@Override
	public String toString() {
		// Prefers the title, then the resolved label, then the raw concept.
		String r=this.title;
		if(!StringUtils.isEmpty(r))
			return r;
		r=this.getLabel();
		if(!StringUtils.isEmpty(r))
			return r;
		return this.getConcept();
	}

	/*
	 * DRS ROLE
	 */
	public String drsRole;

	/*
	 * Presentation ROLE
	 */
	public String presentationRole;

	/*
	 * TITLE
	 */
	public String title;

	/*
	 * 是否创建了轴成员，如果是，更新Hypercube时执行。
	 */
	public boolean IsMemberCreated;

	/*
	 * 对应Dimension的成员名称
	 */
	public String MemberConcept;

	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement("m", "dimension", "http://mapping.word.org/2012/mapping");
		writeAttribute(writer, "drsRole", this.drsRole);
		writeAttribute(writer, "presentationRole", this.presentationRole);
		writeAttribute(writer, "title", this.title);
	}

	@Override
	protected void loadAttribute(Node attr) throws DataModelException {
		// Nodes that are not XdmAttribute are ignored. xlName and concept are stored directly,
		// bypassing setConcept, and any other attribute is kept as unhandled.
		if (attr instanceof XdmAttribute) {
			String localName = attr.getNodeName().getLocalPart();
			String value = attr.getStringValue();
			if ("xlName".equals(localName)) {
				this.name = value;
			} else if ("concept".equals(localName)) {
				this.concept = value;
			} else if ("drsRole".equals(localName)) {
				this.drsRole = value;
			} else if ("presentationRole".equals(localName)) {
				this.presentationRole = value;
			} else if ("title".equals(localName)) {
				this.title = value;
			} else {
				super.addUnhandledAttribute((XdmAttribute) attr);
			}
		}
	}
}
