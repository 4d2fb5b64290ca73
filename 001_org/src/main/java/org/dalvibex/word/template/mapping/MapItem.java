/*
 * A plain fill item of type Item that takes all behaviour from MapItemType except its start
 * element, which it writes as m:item in the mapping namespace.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.template.annotation.DefaultEnum;

/**
 * 填充项目。
*/
public class MapItem extends MapItemType {

	public MapItem(DocumentMapping docMap) {
		super(docMap);
	}

	/**
	 * 获得映射类型。
	*/	
	@Override
	@DefaultEnum("Item")
	public MapType getMapType() {
		return MapType.Item;
	}

	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m","item", "http://mapping.word.org/2012/mapping");
	}
}
