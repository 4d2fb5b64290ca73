/*
 * Reads an XML configuration and turns each item element under a tbl element of the root into a
 * StoreMeta holding a concept name, concept, type name, length and decimal count. The typeLength
 * attribute is split at its brackets, so "NUMBER(18, 2)" gives type NUMBER, length 18 and decimals
 * 2. Items are kept only with a length above zero and a non-blank concept, and exact duplicates
 * are dropped. Results go into this instance's storeDates list, which loadXmlFile returns, so a
 * second call on the same instance appends to the entries of the first call.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class StoreMeta {
	/**
	 * Filled only by loadXmlFile on the instance that loads; the StoreMeta objects it creates
	 * leave their own list empty.
	 */
	private  List<StoreMeta> storeDates = new ArrayList<>();
	private String conceptName;//数据元素名称
	private String concept;
	private String typeName;
	private int typeLength, typeDecimals;
	
	/// <summary>
	/// 读取配置文件
	/// </summary>
	public List<StoreMeta> loadXmlFile(String configInfoPath) throws IOException {
		
		XdmDocument doc=new XdmDocument();
			doc.load(configInfoPath);
		XdmElement root = doc.getDocumentElement();
		for (XdmElement el : root.elements()) {			
			if(el.getLocalName().equals("tbl")) {
				for (XdmElement ele : el.elements()) {
					if(ele.getLocalName().equals("item")) {
						String conceptName = ele.getAttributeValue("conceptName"),
								typeLength = ele.getAttributeValue("typeLength"), 
									concept = ele.getAttributeValue("concept");
						StoreMeta sm = new StoreMeta();
						sm.conceptName = conceptName;
						sm.concept = concept;
						sm.typeName = typeLength;
						int leftBracket = typeLength.indexOf("(");
						int  rightBracket =   typeLength.indexOf(")");
						// An attribute with no brackets, such as a bare "DATE", yields no entry at
						// all.
						if (leftBracket == -1  || rightBracket == -1) continue;
						sm.typeName = typeLength.substring(0, leftBracket);
						String[] parts = StringUtils.split(typeLength.substring(leftBracket + 1, rightBracket), ',');
						for (int i = 0; i < parts.length; i++) {
							parts[i] = parts[i].trim();
						}

						sm.typeLength = Int32.parse(parts[0], -1);
						sm.typeDecimals = 0;
						if (parts.length > 1) {
							// 有小数位数
							sm.typeDecimals = Int32.parse(parts[1], -1);
						}
						if ( sm.typeLength > 0   && concept != null &&  !StringUtils.isEmpty(concept.trim())) {
							if(false == this.containsSame(sm)) {
								this.storeDates.add(sm);
							}
						}
    				}
				}
			}
        		
		}
		return this.storeDates;
	}

	/**
	 * Matches on all five fields with a linear scan, so loading n items costs on the order of n
	 * squared comparisons.
	 */
	private boolean containsSame(StoreMeta sm) {
		for (StoreMeta other : this.storeDates) {
			if (StringUtils.equals(other.conceptName, sm.conceptName) && StringUtils.equals(other.concept, sm.concept)
					&& StringUtils.equals(other.typeName, sm.typeName) && other.typeLength == sm.typeLength
					&& other.typeDecimals == sm.typeDecimals) {
				return true;
			}
		}
		return false;
	}

	/// <summary>
	/// 数据元素名称
	/// </summary>
	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String value) {
		conceptName = value;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String value) {
		concept = value;
	}

	/// <summary>
	/// 长度
	/// </summary>
	public int getTypeLength() {
		return typeLength;
	}

	public void setTypeLength(int value) {
		typeLength = value;
	}

	


	public List<StoreMeta> getStoreDates() {
		return storeDates;
	}



	/// <summary>
	/// 类型名称
	/// </summary>
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String value) {
		typeName = value;
	}

	public int getTypeDecimals() {
		return typeDecimals;
	}

	public void setTypeDecimals(int value) {
		typeDecimals = value;
	}

	/**
	 * Only a decimals value of -1 gives the length alone; the 0 set for a spec without a comma
	 * still gives "200,0" for "VARCHAR(200)".
	 */
	public String getNumberLength() {
		if (typeDecimals == -1) {
			return Integer.toString(typeLength);
		} else {
			return Integer.toString(typeLength) + "," + Integer.toString(typeDecimals);
		}
	}

}
