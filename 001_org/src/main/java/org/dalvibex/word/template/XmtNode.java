/*
 * Base of the template node tree. Each node keeps a link to its parent, and the lookups for the
 * owning template and for the shared dummy XML document walk up that chain. Subclasses override
 * the empty load, read, parse and write hooks, and use the helpers here to write attributes and
 * namespaced text elements. Attributes that a subclass does not recognise go into a lazily created
 * map through addUnhandledAttribute. writeUnhandlerAttributes emits them again, so they survive a
 * read-write round trip.
 */
package org.dalvibex.word.template;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XmtNode implements Cloneable {
    private static final Logger logger = Logger.getLogger(XmtNode.class);
    private XmtNode parent;

    @JsonIgnore
    public XmtNode(XmtNode parent) {
        this.parent = parent;
    }

    @JsonIgnore
    public XmtNode getParent() {
        return parent;
    }

    /**
     * Returns this node when it is a template, otherwise the nearest template ancestor; returns
     * null when the chain ends at a root that is not a template.
     */
    @JsonIgnore
    public XmtTemplate getTemplate() {
        if (this instanceof XmtTemplate) {
            return (XmtTemplate) this;
        }
        if (this.parent != null) {
            if (this.parent instanceof XmtTemplate) {
                return (XmtTemplate) this.parent;
            }
            return this.parent.getTemplate();
        }
        return null;
    }

    /**
     * Delegates up the parent chain. At a root it yields null unless a subclass overrides it, and
     * callers such as XmtOcc then create a fresh document.
     */
    XdmDocument getDummyDocument() {
        if (this.getParent() != null) {
            return this.getParent().getDummyDocument();
        }
        return null;
    }

    /**
     * Empty or null values are skipped, so optional attributes are simply absent from the output.
     */
    protected void writeAttribute(XMLStreamWriter writer, String localName, String value) throws XMLStreamException {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        writer.writeAttribute(localName, value);
    }

    protected XMLStreamWriter writeElementString(XMLStreamWriter writer, String localName, String namespace,
                                                 String value) throws XMLStreamException {
        // Only the template and mapping namespaces get fixed prefixes, t and m; any other
        // namespace is written with an empty prefix.
        String prefix = "";
        if ("http://mapping.word.org/2012/template".equals(namespace)) {
            prefix = "t";
        } else if ("http://mapping.word.org/2012/mapping".equals(namespace)) {
            prefix = "m";
        }
        writer.writeStartElement(prefix, localName, namespace);
        writer.writeCharacters(value);
        writer.writeEndElement();
        return writer;
    }

    /**
     * Reading and writing of a node's own XML; each node kind overrides the ones it supports.
     */
    void loadXml(XdmElement element) {
    }

    void readXml(XdmElement element) {
    }

    void parseElement(XdmElement element) {
    }

    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
    }

    /**
     * Attributes left over by a subclass reader, keyed by local name or by namespace URI, colon
     * and local name; null until the first one is stored.
     */
    protected Map<String, String> _unhandleredAttributes;

    void addUnhandledAttribute(XdmAttribute attribute) {
        if (this._unhandleredAttributes == null)
            this._unhandleredAttributes = new HashMap<String, String>();

        // For example, namespace urn:x with local name a gives key urn:x:a, which
        // writeUnhandlerAttributes later splits at the last colon back into urn:x and a.
        String key = StringUtils.isEmpty(attribute.getNamespaceURI()) ? attribute.getLocalName() : attribute.getNamespaceURI()
                + ":" + attribute.getLocalName();
        this._unhandleredAttributes.put(key, attribute.getInnerText());
    }

    /**
     * An empty name is ignored. An empty value removes the key when the map already exists; in
     * every other case the map is created if needed and the value is stored, replacing any earlier
     * one.
     */
    void setUnhandlerAttribute(String name, String value) {
        if (StringUtils.isEmpty(name)) {
            return;
        }
        if (StringUtils.isEmpty(value) && this._unhandleredAttributes != null) {
            this._unhandleredAttributes.remove(name);
            return;
        }
        if (this._unhandleredAttributes == null)
            this._unhandleredAttributes = new HashMap<String, String>();

        if (this._unhandleredAttributes.containsKey(name)) {
            this._unhandleredAttributes.remove(name);
        }
        this._unhandleredAttributes.put(name, value);
    }

    public String getUnhandlerAttribute(String name) {
        if (this._unhandleredAttributes != null && name != null && this._unhandleredAttributes.containsKey(name))
            return this._unhandleredAttributes.get(name);
        return null;
    }

    void writeUnhandlerAttributes(XMLStreamWriter writer) {
        if (this._unhandleredAttributes != null) {
            // Counter for generated prefixes, local to one call, so the first namespace unknown to
            // the writer becomes ns0, the next ns1, and so on.
            int bound = 0;
            for (Map.Entry<String, String> entry : this._unhandleredAttributes.entrySet()) {
                String key = entry.getKey();
                String prefix = "";
                // Text before the last colon is the namespace URI and the rest the local name. Keys
                // without a colon are written unprefixed.
                int index = key.lastIndexOf(":");
                if (index != -1) {
                    prefix = key.substring(0, index);
                    key = key.substring(index + 1);
                }
                try {
                    if (StringUtils.isEmpty(prefix))
                        writer.writeAttribute(key, entry.getValue());
                    else {
                        String uri = prefix;
                        // Reuses a prefix the writer already has bound for this URI and declares a
                        // new one only when none exists.
                        prefix = writer.getPrefix(uri);
                        if (prefix == null) {
                            prefix = "ns" + bound++;
                            writer.writeNamespace(prefix, uri);
                        }
                        writer.writeAttribute(prefix, uri, key, entry.getValue());
                    }
                } catch (XMLStreamException e) {
                    // A failing attribute is logged and skipped, so the element's remaining
                    // attributes are still written.
                    logger.error("save unhandlered attribute: " + key, e);
                }
            }
        }
    }


}
