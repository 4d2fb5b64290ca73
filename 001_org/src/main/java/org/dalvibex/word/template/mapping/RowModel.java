/*
 * Template for a mapped table row: five concept strings (location, label, concept prefix,
 * presentation role and presentation parent), a tuple prefix and suffix, and a patch flag. load
 * reads these from an XDM element's attributes and then fills in a default suffix. writeContent
 * writes them back as an m:rowModel element. IsEquals compares the strings field by field, and
 * clone makes a shallow copy.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;

/**
 * 映射表格行模板
 * 
 */
public class RowModel implements Cloneable {

	/**
	 * Every field is a String or a boolean, so the shallow copy from Object.clone shares nothing
	 * that can be changed in place.
	 */
	@Override
	public RowModel clone() {
		RowModel rowModel = null;
		try {
			rowModel = (RowModel) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return rowModel;
	}

	/**
	 * Compares the five concept fields plus the tuple prefix and suffix, but not patch. Two nulls
	 * count as equal, while null and "" do not.
	 */
	public boolean IsEquals(RowModel rm) {
		if (rm == null)
			return false;
		if (StringUtils.equals(this.tuplePrefix, rm.tuplePrefix)
				&& StringUtils.equals(this.tupleSuffix, rm.tupleSuffix)
				&& StringUtils.equals(this.PresentationRole, rm.PresentationRole)
				&& StringUtils.equals(this.PresentationParentConcept, rm.PresentationParentConcept)
				&& StringUtils.equals(this.LocationConcept, rm.LocationConcept)
				&& StringUtils.equals(this.LabelConcept, rm.LabelConcept)
				&& StringUtils.equals(this.ConceptPrefix, rm.ConceptPrefix)) {
			return true;
		}
		return false;
	}
    public String LocationConcept;
    public String LabelConcept;
    public String ConceptPrefix;
    public String PresentationRole;
    public String PresentationParentConcept;// 父节点

	private boolean patch;

	/**
	 * Calling this stores "" in place of a null field. IsEquals and writeContent then see ""
	 * rather than null.
	 */
	public String getTuplePrefix(){
    	return tuplePrefix== null ? (tuplePrefix="") : tuplePrefix;
    }

	private String tuplePrefix;

	public String getTupleSuffix(){
		return tupleSuffix== null ? (tupleSuffix="") : tupleSuffix;
	}

	private String tupleSuffix;

	public void setTupleSuffix(String value)
	{
		this.tupleSuffix = value;
	}

	public void writeContent(XMLStreamWriter xmlWriter) throws XMLStreamException {

		xmlWriter.writeStartElement("m", "rowModel", "http://mapping.word.org/2012/mapping");

		MapInfo.writeAttribute(xmlWriter,"locationConcept", this.LocationConcept);
		MapInfo.writeAttribute(xmlWriter,"labelConcept", this.LabelConcept);
		MapInfo.writeAttribute(xmlWriter,"conceptPrefix", this.ConceptPrefix);
		MapInfo.writeAttribute(xmlWriter,"presentationRole", this.PresentationRole);
		MapInfo.writeAttribute(xmlWriter,"presentationParentConcept", this.PresentationParentConcept);

		MapInfo.writeAttribute(xmlWriter,"tuplePrefix", this.tuplePrefix);
		MapInfo.writeAttribute(xmlWriter,"tupleSuffix", this.tupleSuffix);
		// isPatch is written only when true. load treats any value other than exactly "true" as
		// false, so an absent attribute reads back as false.
		if (this.isPatch())
			MapInfo.writeAttribute(xmlWriter,"isPatch", "true");

		xmlWriter.writeEndElement();// </m:rowModel>
	}

	public void load(XdmElement rowNode) {
		try {
			// Attributes with other names are ignored. On a DataModelException the values already
			// read are kept, and the suffix defaulting below still runs.
			for (Node at : rowNode.getAttributes()) {
				XdmAttribute att = (XdmAttribute) at;

				String locName = att.getLocalName();
				String value = att.getInnerText();
				if ("locationConcept".equals(locName)) {
					this.LocationConcept = value;
				} else if ("labelConcept".equals(locName)) {
					this.LabelConcept = value;
				} else if ("conceptPrefix".equals(locName)) {
					this.ConceptPrefix = value;
				} else if ("presentationRole".equals(locName)) {
					this.PresentationRole = value;
				} else if ("presentationParentConcept".equals(locName)) {
					this.PresentationParentConcept = value;
				} else if ("tuplePrefix".equals(locName)) {
					this.tuplePrefix = value;
				} else if ("tupleSuffix".equals(locName)) {
					this.tupleSuffix = value;
				} else if ("isPatch".equals(locName)) {
					this.setPatch("true".equals(value));
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}

		// StringUtils.equals is true for two nulls. So if neither prefix attribute is present and
		// the suffix is empty or missing, the suffix becomes "项目"; the same happens when both
		// prefixes hold the same text.
		if(StringUtils.equals(tuplePrefix,ConceptPrefix)){
			if(StringUtils.isEmpty(tupleSuffix)){
				tupleSuffix = "项目";
			}
		}
	}

	public boolean isPatch() {
		return patch;
	}

	public void setPatch(boolean patch) {
		this.patch = patch;
	}
}
