/*
 * Maps a unit-of-measure cell, with its cell type set to Measure in the constructor. getMeasure
 * turns unit text into an option value by searching the template's selects. The node is written as
 * an m:multiple element with an optional mulName attribute, and mulName is the only attribute it
 * reads back.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;

/**
 * 填充计量单位。
*/
public class MapMeasure extends MapItemType {

	public MapMeasure(DocumentMapping docMap) {
		super(docMap);
		this.setCellType(ItemCellType.Measure);
	}

	@Override
	public boolean isIgnorePeriod() {
		return ignorePeriod3;
	}
	private boolean ignorePeriod3;
	@Override
	public void setIgnorePeriod(boolean value) {
		ignorePeriod3 = value;
	}
	@Override
	public MapType getMapType() {
		return MapType.Measure;
	}

	/**
	 * 获得匹配的计量单位。
	*/	
	public String getMeasure(String uom, XmtTemplate template) {
		// First looks in the select named by getSelectOptions, and falls back to the select with
		// the fixed id when that lookup returns null.
		XmtSelect op = template.getOptions().getSelectById(this.getSelectOptions());
		if (op == null)
			op = template.getOptions().getSelectById("常用单位");
		if (op != null) {
			for (XmtOption item : op.getOptions()) {
				if (item.getText().equals(uom))
					return item.getValue();
			}
		}
		// Second pass: checks every select whose name contains either of the two words, and
		// returns the value of the first option whose text equals uom.
		for (XmtSelect sl : template.getOptions().getSelects()) {
			if (sl.getName().contains("单位") || sl.getName().contains("币种")) {
				for (XmtOption item : sl.getOptions()) {
					if (item.getText().equals(uom))
						return item.getValue();
				}
			}
		}
		// When no option matches, the unit text is returned unchanged.
		return uom;
	}

	public String MulName;	
	@Override
	public String toString() {
		// With a concept and a period the result is mulName, a space, the concept, "@" and the
		// period; with no concept it is mulName alone, which may be null.
		if (!StringUtils.isEmpty(this.getConcept())) {
			if (StringUtils.isEmpty(this.getPeriodRef())) {
				return this.getConcept();
			}
			// 计量单位也可以加载日期
			return this.MulName + " " + this.getConcept() + "@" + this.getPeriodRef();
		}
		return this.MulName;
	}
	
	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m","multiple", "http://mapping.word.org/2012/mapping");
		if (!StringUtils.isEmpty(this.MulName))
			writer.writeAttribute("mulName", this.MulName);
	}

	@Override
	protected void loadAttribute(Node p) throws DataModelException{
		// Unlike MapMultiple, other attributes are not passed on to the superclass loader.
		if (p.getLocalName().equals("mulName"))
			this.MulName = p.getStringValue();
	}
}
