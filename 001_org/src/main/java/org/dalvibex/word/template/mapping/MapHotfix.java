/*
 * Maps a forced-fix node to and from an m:Hotfix element in the mapping namespace. parseXml reads
 * the xlName, description and type attributes and keeps any other attribute as unhandled. It
 * collects the children of a virtualTuples element into the tuple list and turns every other child
 * element into a child node through the owner document. writeContent writes these back as
 * attributes, then an optional virtualTuples wrapper, then each child node. Period ignoring is
 * fixed off for this node type.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 强制修复节点
 *
 */
public class MapHotfix extends MapInfo {

	@Override
	public MapType getMapType() {
		return MapType.Hotfix;
	}

	public MapHotfix(DocumentMapping docMap) {
		super(docMap);
	}
	private String description;
	/**
	 * 获取描述。
	*/
	public String getDescription()
	{
		return description;
	}
	private HotfixType fixType;
	/**
	 * 修复情况。
	 */
	public HotfixType getFixType()
	{
		return fixType;
	}	
    
	private java.util.List<VirtualTuple> tupleRef;

	public java.util.List<VirtualTuple> getTupleRef() {
		// The list is created on first access, so parseXml and callers can add tuples without a
		// null check.
		if (tupleRef == null) {
			tupleRef = new java.util.ArrayList<VirtualTuple>();
		}
		// Every access sets this node as the parent of each tuple, so tuples passed in through
		// setTupleRef get their parent link the next time the list is read.
		if (tupleRef.size() > 0) {
			for (VirtualTuple v : tupleRef) {
				v.setParent(this);
			}
		}
		return tupleRef;
	}

	public void setTupleRef(java.util.List<VirtualTuple> value) {
		tupleRef = value;
	}
	
	@Override
	public java.util.List<IMapInfo> getChildren()
	{
		if (children == null) {
			children = new ArrayList<IMapInfo>();
		}
		return children;
	}	
	
	@Override
	public void setIgnorePeriod(boolean value) {
	}
	@Override
	public boolean isIgnorePeriod() {
		return false;
	}

	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		ctx.WriteMe(this);
		
		writer.writeStartElement("m", "Hotfix", "http://mapping.word.org/2012/mapping");
		writeAttribute(writer, "xlName", this.name);
		writeAttribute(writer, "description", this.getDescription());
		// Writes the numeric value of the fix type, the same number that parseXml maps back
		// through HotfixType.forValue.
		writeAttribute(writer, "type", Integer.toString(this.fixType.getValue()));
		writeUnhandleredAttributes(writer);
		
		// The wrapper is written only when there is at least one tuple, so an empty list writes no
		// element, and parseXml reads a missing wrapper as an empty list.
		if (getTupleRef().size() > 0) {
			writer.writeStartElement("m", "virtualTuples", "http://mapping.word.org/2012/mapping");
			for (VirtualTuple vt : getTupleRef()) {
				vt.writeContent(writer);
			}
			writer.writeEndElement();
		}

		// Child nodes are written after the tuples, and each one gets the same context.
		if (getChildren() != null) {
			for (IMapInfo item : getChildren()) {
				item.writeContent(writer, ctx);
			}
		}
		writer.writeEndElement();
	}

	@Override
	void parseXml(XdmNode node) throws DataModelException {
		for (Node p : node.getAttributes()) {
			// Interning lets the == comparisons below match the string literals.
			String localName = p.getLocalName().intern();
			String value = p.getStringValue();
			if (localName == "xlName")
				this.setName(value);
			else if (localName == "description")
				this.description = value;
			else if (localName == "type")
			{
				// A parse failure is printed and leaves fixType as it was before.
				try{
					int type = Int32.parse(value, 0);
					this.fixType = HotfixType.forValue(type);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			else {
				this.addUnhandledAttribute((XdmAttribute) p);
			}
		}
		for (XdmNode child = (XdmNode)node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Text and other non-element children are skipped.
			if (!child.isElement())
				continue;
            XdmElement elem = (XdmElement) child;
            if (elem.getLocalName().intern() == "virtualTuples")
            {
            	for (XdmNode t = elem.getFirstChild(); t != null; t = t.getNextSibling())
            	{
           			if (!t.isElement())
        				continue;
        			VirtualTuple vt = new VirtualTuple();
        			vt.readAttributes((XdmElement) t);
        			this.getTupleRef().add(vt);
            	}
            }
            else
            {
                // createMapInfo may return null for an element it does not recognise, and such
                // elements are dropped.
                MapInfo mi = this.getOwnerDocument().createMapInfo(elem);
                if (mi != null)
            		this.appendChild(mi);
            }
		}
	}
}
