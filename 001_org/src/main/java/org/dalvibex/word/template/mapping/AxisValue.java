/*
 * Describes one axis value by source, dimension, member and occurrence reference, read from a
 * mapping element's attributes and text and written back as an axisValue element. Equality
 * compares all four fields with a string comparison that switches to a lax mode when the Context
 * class supports it. Otherwise the comparison treats empty and null as the same.
 */
package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.Context;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.StringHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 功能：	轴配置值
 */
public class AxisValue implements Cloneable {
    public String source;
    public String dimension;
    public String member;
    public String occRef;

    /**
     * Null until the first check, and false once the lax-mode call has failed, which stops any
     * further attempts.
     */
    private static Boolean compareLaxAvailable;

    /**
     * Only availability is cached; while the call works, the current lax flag is read again on
     * every comparison.
     */
    private static boolean checkCompareLax() {
        if (compareLaxAvailable != null && compareLaxAvailable == false)
            return false;
        try {
            boolean r = Context.isCompareLax();
            compareLaxAvailable = Boolean.TRUE;
            return r;
        } catch (Throwable t) {
            compareLaxAvailable = Boolean.FALSE;
        }
        return false;
    }

    public String getOccRef() {
        return occRef;
    }

    /**
     * The member field is not considered, so a value holding only a member still counts as empty.
     */
    public boolean IsEmpty() {
        if (StringUtils.isEmpty(dimension) && StringUtils.isEmpty(occRef) && StringUtils.isEmpty(source))
            return true;
        return false;
    }

    public AxisValue() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof AxisValue)
            return IsEquals((AxisValue) obj);
        return false;
    }

    /**
     * Sums the hashes of the non-empty fields, so empty and null fields both add zero, which
     * matches the strict comparison used in equals.
     */
    @Override
    public int hashCode() {
        int r = 0;
        if (StringUtils.isEmpty(this.occRef) == false)
            r += this.occRef.hashCode();
        if (StringUtils.isEmpty(this.source) == false)
            r += this.source.hashCode();
        if (StringUtils.isEmpty(this.dimension) == false)
            r += this.dimension.hashCode();
        if (StringUtils.isEmpty(this.member) == false)
            r += this.member.hashCode();
        return r;
    }

    /**
     * In strict mode "" and null compare equal, so equals("", null) is true while "a" and null are
     * not.
     */
    public static boolean equals(String v1, String v2) {
        if (checkCompareLax()) {
            return StringHelper.equalsLax(v1, v2);
        }
        if (v1 != null && v1.length() == 0)
            v1 = null;
        if (v2 != null && v2.length() == 0)
            v2 = null;
        return StringUtils.equals(v1, v2);
    }

    public boolean IsEquals(AxisValue av) {
        if (av == null)
            return false;
        if (this == av)
            return true;
        if (equals(this.source, av.source))
            if (equals(this.dimension, av.dimension))
                if (equals(this.member, av.member))
                    if (equals(this.occRef, av.occRef))
                        return true;
        return false;
    }

    public AxisValue(String axisMember, String member) {
        this.dimension = axisMember;
        this.member = member;
    }

    /**
     * Attributes other than source, dimension and occRef are ignored, and member takes the trimmed
     * text content. A DataModelException is printed, and any fields already set stay in place.
     */
    void readAttributes(XdmNode item) {
        try {
            for (Node attribute : item.getAttributes()) {
                String name = attribute.getLocalName().intern(), v = attribute.getStringValue();

                if (name == "source")
                    this.source = v;
                else if (name == "dimension")
                    this.dimension = v;
                else if (name == "occRef")
                    this.occRef = v;
            }
            this.member = item.getStringValue().trim();
        } catch (DataModelException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        if (StringUtils.isEmpty(this.member) == false)
            return this.member;
        if (StringUtils.isEmpty(this.occRef) == false)
            return new StringBuilder("\u0524\ufffd\ufffd:").append(this.occRef).toString();
        if (StringUtils.isEmpty(this.source) == false)
            return new StringBuilder("\ufffd\ufffd\ufffd\ufffd:").append(this.source).toString();
        return super.toString();
    }

    /**
     * Null fields are left out, both as attributes and as text.
     */
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("m", "axisValue", "http://mapping.word.example/2012/mapping");
        if (this.source != null)
            writer.writeAttribute("source", this.source);
        if (this.dimension != null)
            writer.writeAttribute("dimension", this.dimension);
        if (this.occRef != null)
            writer.writeAttribute("occRef", this.occRef);
        if (this.member != null)
            writer.writeCharacters(this.member);
        writer.writeEndElement();
    }

    /**
     * Returns a field-by-field copy in which the immutable strings are shared.
     */
    @Override
    public AxisValue clone() {
        AxisValue av = null;
        try {
            av = (AxisValue) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return av;
    }
}
