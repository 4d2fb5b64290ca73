/*
 * Describes an extension concept for a mapping: its name, labels, data type, period type and
 * referenced concept name, plus an optionally attached XbrlConcept. writeContent writes these
 * values as attributes of an m:extendConcept element. loadAttributes reads them back from an
 * XdmNode, matching attributes by local name. clone copies the values but leaves the XbrlConcept
 * unset.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

public class ExtendConcept implements Cloneable {

	private String conceptName;
	/**
	 * Not written by writeContent, not read by loadAttributes and not carried over by clone.
	 */
	private XbrlConcept xbrlConcept;


	public XbrlConcept getXbrlConcept() {
		return xbrlConcept;
	}

	public void setXbrlConcept(XbrlConcept value) {
		xbrlConcept = value;
	}

	private String referenceConcept;
	public String getReferenceConcept() {
		return referenceConcept;
	}
	public void setReferenceConcept(String val) {
		referenceConcept = val;
	}

	@Override
	public ExtendConcept clone() {
		// super.clone copies the fields shallowly. The XbrlConcept link is then cleared, so the
		// copy has none until setXbrlConcept is called.
		ExtendConcept o = null;
		try {
			o = (ExtendConcept) super.clone();
			o.xbrlConcept = null;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public String getConceptName() {
		return conceptName;
	}

	private PeriodType periodType = PeriodType.None;

	public PeriodType getPeriodType() {
		return periodType;
	}

	public void setPeriodType(PeriodType value) {
		periodType = value;
	}

	private String shortLabel;
	private String preferredLabel;

	public String getPreferredLabel() {
		return preferredLabel;
	}

	private String standardLabel;

	/**
	 * Falls back to the short label when the standard label is null or empty. getShortLabel turns
	 * null into the empty string, so this never returns null.
	 */
	public String getStandardLabel() {
		return StringUtils.isEmpty(standardLabel) ? getShortLabel() : standardLabel;
	}

	public void setStandardLabel(String value) {
		standardLabel = value;
	}

	public String getShortLabel() {
		return shortLabel == null ? "" : shortLabel;
	}

	public void setShortLabel(String val) {
		shortLabel = val;
	}

	private String dataType;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String value) {
		dataType = value;
	}

	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// preferredLabel, shortLabel, dataType and conceptName are written only when non-empty.
		// The period is written only when it is not None, as the lower-case constant name.
		// standardLabel and referenceConcept are always passed to MapInfo.writeAttribute, even
		// when empty or null.
		writer.writeStartElement("m", "extendConcept", "http://mapping.word.org/2012/mapping");
		MapInfo.writeAttribute(writer, "standardLabel", standardLabel);
		if (!StringUtils.isEmpty(preferredLabel)) {
			MapInfo.writeAttribute(writer, "preferredLabel", preferredLabel);
		}
		if (!StringUtils.isEmpty(shortLabel)) {
			MapInfo.writeAttribute(writer, "shortLabel", shortLabel);
		}
		if (!StringUtils.isEmpty(dataType)) {
			MapInfo.writeAttribute(writer, "dataType", dataType);
		}
		if (periodType != PeriodType.None) {
			MapInfo.writeAttribute(writer, "period", periodType.toString().toLowerCase());
		}
		if (!StringUtils.isEmpty(conceptName)) {
			MapInfo.writeAttribute(writer, "conceptName", conceptName);
		}
		
		MapInfo.writeAttribute(writer, "referenceConcept", this.referenceConcept);
		writer.writeEndElement();
	}

	/**
	 * Unknown attribute names are ignored, and the period text goes through PeriodType.tryParse. A
	 * DataModelException ends the loop and is printed, keeping the values read so far.
	 */
	void loadAttributes(XdmNode node) {
		try {
			for (Node a : node.getAttributes()) {
				XdmAttribute attr = (XdmAttribute) a;
				String name = attr.getLocalName();
				String value = attr.getInnerText();
				if ("standardLabel".equals(name)) {
					standardLabel = value;
				} else if ("preferredLabel".equals(name)) {
					preferredLabel = value;
				} else if ("shortLabel".equals(name)) {
					shortLabel = value;
				} else if ("dataType".equals(name)) {
					dataType = value;
				} else if ("period".equals(name)) {
					periodType = PeriodType.tryParse(value);
				} else if ("conceptName".equals(name)) {
					conceptName = value;
				} else if ("referenceConcept".equals(name)) {
					this.referenceConcept = value;
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}
}
