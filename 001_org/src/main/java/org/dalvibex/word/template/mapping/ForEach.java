/*
 * Models a loop mapping node that serialises itself as an m:for-each element and is read back from
 * the same XML shape. The name, content-control id and cell address come from the element's
 * attributes. Each child element becomes a child mapping through the owner document, in document
 * order. Writing reverses this: the attributes first, then every child's own output in list order,
 * so a parse followed by a write keeps the nesting. Layout recalculation is a no-op for the loop
 * itself.
 */
package org.dalvibex.word.template.mapping;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.tagging.XlRangeContext;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * for 循环映射定义。
 *
 */
public class ForEach extends MapInfo {

    @Override
    public boolean isIgnorePeriod() {
        return this.ignorePeriod;
    }

    @Override
    public void setIgnorePeriod(boolean value) {
        this.ignorePeriod = value;
    }

    /**
     * Set only through setIgnorePeriod. It starts as false because it is a boolean field with no
     * initialiser.
     */
    private boolean ignorePeriod;
    private int lastIndex;

    /**
     * 初始化 ForEach类的新实例。
     *
     * @param owner 所属的文档对象。
     */
    public ForEach(DocumentMapping owner) {
        super(owner);
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see org.dalvibex.word.template.mapping.MapInfo#getMapType()
	 */

    @Override
    public MapType getMapType() {
        return MapType.Loop;
    }

    public String getLoopType() {
        return "维度";
    }


    /**
     * 默认的维度成员节点。
     *
     */
    public MapDimension getDimension() {
        // Returns null when there are no children, or when no child both reports MapType.Dimension
        // and is a MapDimension. The first matching child wins, so later dimension children are
        // never returned here.
        if (getChildren() == null)
            return null;

        for (Iterator resultIterator = getChildren().iterator(); resultIterator.hasNext(); ) {
            IMapInfo info = (IMapInfo) resultIterator.next();
            if (info.getMapType() == MapType.Dimension) {
                // A child that reports the Dimension type but is another class is skipped rather
                // than cast, which avoids a ClassCastException.
                if (info instanceof MapDimension)
                    return (MapDimension) info;
            }
        }

        return null;
    }


    /*
     * (non-Javadoc)
	 * 
	 * @see
	 * org.dalvibex.word.template.mapping.MapInfo#writeContent(javax.xml.stream.XMLStreamWriter
	 * , org.dalvibex.word.template.mapping.WriteContext)
	 */

    @Override
    public void writeContent(XMLStreamWriter writer, WriteContext ctx)
            throws XMLStreamException {
        /*
         * <m:for-each xlName=""> <m:dimension /> </m:for-each>
		 */
        writer.writeStartElement("m", "for-each", "http://mapping.word.org/2012/mapping");
        writer.writeAttribute("xlName", this.name);
        writeAttribute(writer, "addr", this.getCellAddress());
        // Children must be written between the start and end calls so that they nest inside
        // for-each. With no child list, an empty for-each element is still produced.
        if (getChildren() != null) {
            for (IMapInfo map : getChildren()) {
                map.writeContent(writer, ctx);
            }
        }
        writer.writeEndElement();
    }


    /*
     * (non-Javadoc)
	 * 
	 * @see
	 * org.dalvibex.word.template.mapping.MapInfo#parseXml(system.qizx.xdm.XdmNode)
	 */

    @Override
    void parseXml(XdmNode nd) throws DataModelException {
        // Attribute names that are not recognised are ignored. A DataModelException while reading
        // attributes is only printed. Parsing then carries on to the children, keeping any
        // attributes already read.
        try {
            String val;
            String name;
            for (Node attr : nd.getAttributes()) {
                name = attr.getNodeName().getLocalPart();
                val = attr.getStringValue();
                if (name.equals("xlName")) {
                    this.name = val;
                } else if (name.equals("ccId")) {
                    this.contentControlId = val;
                } else if ("addr".equals(name)) {
                    this.setCellAddress(val);
                }
            }
        } catch (DataModelException err) {
            err.printStackTrace();
        }

        // Only nodes of nature 2 are turned into mappings, so text and other node kinds between
        // children are skipped. A null from createMapInfo means the element was not recognised,
        // and it is dropped.
        XdmNode child = nd.getFirstChild();
        while (child != null) {
            // 2: element node
            if (child.getNodeNature() == 2) {
                MapInfo map = this.getOwnerDocument().createMapInfo(child);
                if (map != null)
                    this.appendChild(map);
            }
            child = child.getNextSibling();
        }
    }


    @Override
    public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
        // Always reports that no recalculation is needed. Under the IMapInfo contract, false would
        // ask for this node to be recomputed.
        return true;
    }

    public int getLastIndex() {
        return lastIndex;
    }
}
