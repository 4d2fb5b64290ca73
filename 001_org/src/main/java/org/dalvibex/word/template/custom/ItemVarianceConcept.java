/*
 * An XML element whose attributes name a concept being checked along with related check-result,
 * variance and variance-description concepts, read and written directly through the element's
 * attribute storage. Equality depends only on the concept attribute, and a missing label falls
 * back to the element's text.
 */
package org.dalvibex.word.template.custom;

import org.apache.commons.codec.binary.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 功能：CheckResult配置项
 */
public class ItemVarianceConcept extends XdmElement {

    public ItemVarianceConcept(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Returns an empty string instead of null when the attribute is absent, so equals and toString
     * never see null from here.
     */
    public String getConcept() {
        String s = this.getAttributeValue("concept");
        return s != null ? s : "";
    }

    public void setConcept(String value) {
        this.setAttribute("concept", value);
    }

    @Override
    public boolean equals(Object paramObject) {
        // Two instances match when their concept attributes are equal, and a missing attribute
        // counts as the empty string, so two elements that both lack it are equal.
        if (paramObject instanceof ItemVarianceConcept)
            return StringUtils.equals(((ItemVarianceConcept) paramObject).getConcept(), getConcept());
        return false;
    }

    public String getCheckResultConcept() {
        return this.getAttributeValue("checkResultConcept");
    }

    public void setCheckResultConcept(String value) {
        this.setAttribute("checkResultConcept", value);
    }

    public String getVarianceConcept() {
        return this.getAttributeValue("varianceConcept");
    }

    public void setVarianceConcept(String value) {
        this.setAttribute("varianceConcept", value);
    }

    public String getVarianceDescConcept() {
        return this.getAttributeValue("varianceDescConcept");
    }

    public void setVarianceDescConcept(String value) {
        this.setAttribute("varianceDescConcept", value);
    }

    public String getConceptLabel() {
        String s = this.getAttributeValue("conceptLabel");
        // Uses the element's inner text when no conceptLabel attribute is set.
        return s != null ? s : this.getInnerText();
    }

    public void setConceptLabel(String value) {
        this.setAttribute("conceptLabel", value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getConceptLabel()).append(" ");
        sb.append(getConcept());
        return sb.toString();
    }
}
