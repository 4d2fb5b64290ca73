/*
 * Models one occurrence entry of a template, with a name, a context element and content of one of
 * three kinds: an explicit dimension and member, a typed dimension whose value is XML, or
 * arbitrary XML. readElement fills these from an occ element. It keeps XML content in a detached
 * occChild element, created on demand in the parent chain's dummy document, and writeOcc writes
 * the same shape back. Equality and hashing use dimension and member when both are set, and the
 * nested XmtOccCollection compares lists of occs without regard to order.
 */
package org.dalvibex.word.template;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtOcc extends XmtNode implements IOccSource {
	public String name;
	public OccContextElement contextElement;
	/**
	 * Starts as NonXdt and is switched by readElement when an explicitMember or typedMember child
	 * is found.
	 */
	OccType occType = OccType.NonXdt;

	public String dimension;
	public String member;

	/**
	 * Detached holder for XML content; null until setInnerXml, getOccContainer or readElement
	 * creates it.
	 */
	private XdmElement ownerElement;
	/**
	 * Cached result of isDynamic; null means it has not been computed yet.
	 */
	Boolean dynamic;
	private String dynamicName;

	public XmtOcc(XmtNode parent) {
		super(parent);
	}

	@Override
	public boolean fixedOcc() {
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// Two occs with the same non-empty dimension and member hash alike: dimension d and member
		// m give the sum of the two string hashes. Otherwise identity hashing applies, which
		// matches equals.
		if (!StringUtils.isEmpty(this.dimension) && !StringUtils.isEmpty(this.member)) {
			return this.dimension.hashCode() + this.member.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Value equality applies only when both sides have dimension and member set; if either
		// side lacks one, the comparison falls back to identity.
		if (obj instanceof XmtOcc) {
			XmtOcc rightOcc = (XmtOcc) obj;
			if (!StringUtils.isEmpty(this.dimension) && !StringUtils.isEmpty(this.member)) {
				if (StringUtils.isEmpty(rightOcc.dimension) || StringUtils.isEmpty(rightOcc.member))
					return super.equals(obj);

				if (this.dimension.equals(rightOcc.dimension) && this.member.equals(rightOcc.member))
					return true;
				return false;
			}
		}
		return super.equals(obj);
	}

	public OccType getOccType() {
		return occType;
	}

	public void setOccType(OccType occType) {
		this.occType = occType;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getMember() {
		return member;
	}

	/**
	 * Returns an empty string when there is no content element or when its XML cannot be
	 * serialised.
	 */
	public String getInnerXml() {
		if (ownerElement != null) {
			try {
				return ownerElement.getInnerXml();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	public String getInnerText() {
		if (ownerElement != null) {
			return ownerElement.getInnerText();
		}
		return "";
	}

	public void setInnerXml(String value) {
		if (ownerElement != null) {
			try {
				ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With no element yet, one is created in the dummy document shared through the parent
			// chain, or in a new standalone document when no ancestor supplies one.
			XdmDocument doc = this.getDummyDocument();
			if (doc == null) {
				doc = new XdmDocument(new CoreDataModel(""));
			}
			this.ownerElement = doc.createElement("", "occChild", "");
			try {
				ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@JsonIgnore
	public XdmElement getOwnerElement() {
		return ownerElement;
	}

	@JsonIgnore
	public XdmElement getOccContainer() {
		// Unlike getOwnerElement, this does not return null: it creates the empty occChild element
		// the first time and keeps it in ownerElement.
		if (this.getOwnerElement() != null) {
			return this.getOwnerElement();
		}
		XdmDocument doc = this.getDummyDocument();
		if (doc == null) {
			doc = new XdmDocument(new CoreDataModel(""));
		}
		this.ownerElement = doc.createElement("", "occChild", "");
		return this.ownerElement;
	}

	void readElement(XdmElement element) {
		this.name = element.getAttributeValue("name");
		// The contextElement attribute is lowercased before parsing; a segment or scenario child
		// found below overrides it.
		this.contextElement = OccContextElement.tryParse(element.getAttributeValue("contextElement").toLowerCase());
		// Reset so the type reflects only the children of this element.
		this.occType = OccType.NonXdt;
		XdmNode child;
		try {
			child = element.getFirstChild();
			while (child != null) {
				if (child.getNodeNature() == 2) {
					XdmElement childElement = (XdmElement) child;
					if (child.getNamespaceURI().equals("http://dalvibex.org/2006/xbrldi")) {
						if ("explicitMember".equals(child.getLocalName())) {
							this.occType = OccType.ExplictDimension;
							this.dimension = childElement.getAttributeValue("dimension");
							// The member is the trimmed text of explicitMember, while the
							// dimension comes from its attribute.
							this.member = child.getInnerText().trim();
						} else if ("typedMember".equals(child.getLocalName())) {
							this.occType = OccType.TypedDimension;
							this.dimension = childElement.getAttributeValue("dimension");
							// Typed content replaces any XML gathered so far instead of being
							// appended to it.
							this.setInnerXml(child.getInnerXml().trim());
						}
					} else if (child.getNamespaceURI().equals("http://mapping.word.org/2012/template")) {
						if ("segment".equals(child.getLocalName())) {
							// Segment and scenario contribute only their inner XML, appended to
							// what earlier children added; the last of them decides
							// contextElement.
							this.setInnerXml(this.getInnerXml() + child.getInnerXml());
							this.contextElement = OccContextElement.Segment;
						} else if ("scenario".equals(child.getLocalName())) {
							this.setInnerXml(this.getInnerXml() + child.getInnerXml());
							this.contextElement = OccContextElement.Scenario;
						}
					} else {
						// Children from other namespaces are appended whole, including their own
						// start and end tags.
						this.setInnerXml(this.getInnerXml() + child.getOuterXml());
					}
				}
				child = child.getNextSibling();
			}
		} catch (Exception e) {
			// Any failure stops the walk and is printed; fields set before it keep their values.
			e.printStackTrace();
		}
	}

	void writeOcc(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "occ", "http://mapping.word.org/2012/template");
		writer.writeAttribute("name", this.name);
		writer.writeAttribute("contextElement", this.contextElement.toString().toLowerCase());
		XdmElement doc;
		// Explicit dimensions write dimension and member, typed dimensions wrap the held XML in
		// typedMember, and all other types write the held XML directly inside the occ element.
		switch (this.occType) {
		case ExplictDimension:
			writer.writeStartElement("xbrldi", "explicitMember", "http://dalvibex.org/2006/xbrldi");
			writer.writeAttribute("dimension", this.dimension);
			writer.writeCharacters(this.member);
			writer.writeEndElement();
			break;
		case TypedDimension:
			writer.writeStartElement("xbrldi", "typedMember", "http://dalvibex.org/2006/xbrldi");
			writer.writeAttribute("dimension", this.dimension);
			// The typed case needs ownerElement, which is set by readElement or setInnerXml. The
			// default case writes the occ container, which is empty when nothing was set.
			doc = this.getOwnerElement();
			doc.writeContentTo(writer);
			writer.writeEndElement();
			break;
		default:
			doc = this.getOccContainer();
			doc.writeContentTo(writer);
			break;
		}
		writer.writeEndElement();
	}

	public String getSsfTestExpression() {
		// Builds an XPath comparison against the container's text, doubling single quotes so the
		// text stays inside the string literal; text a'b gives fn:string(.) eq 'a''b'.
		return "fn:string(.) eq '" + this.getOccContainer().getInnerText().replace("'", "''") + "'";
	}

	/**
	 * Returns the container's child element only when it is the sole element child and has no
	 * element children itself. <x>5</x> yields x, while <x/><y/>, <x><z/></x> or text alone yield
	 * null.
	 */
	@JsonIgnore
	public XdmElement getSimpleType() {
		XdmElement owner = this.getOccContainer();
		XdmElement into = null;
		XdmNode node;
		node = owner.getFirstChild();
		while (node != null) {
			if (node instanceof XdmElement) {
				if (into != null)
					return null;
				into = (XdmElement) node;
			}
			node = node.getNextSibling();
		}
		if (into != null) {
			node = into.getFirstChild();
			while (node != null) {
				if (node instanceof XdmElement) {
					return null;
				}
				node = node.getNextSibling();
			}
			return into;
		} else {
			return null;
		}
	}

	public boolean isDynamic() {
		// Computed once and cached in dynamic, so later changes to member or to the content are
		// not seen.
		if (dynamic == null) {
			dynamic = false;
			if (!StringUtils.isEmpty(member)) {
				// A member written as {year} or { year } marks the occ dynamic, with name year.
				if (member.startsWith("{") && member.endsWith("}")) {
					dynamicName = member.substring(1, member.length() - 1).trim();
					dynamic = true;
				}
			}
			// The content is checked after the member, so a placeholder in the text, such as
			// abc{name}def giving name, overrides a name taken from the member.
			if (ownerElement != null) {
				String txt = ownerElement.getInnerText();
				int start = txt.indexOf("{");
				if (start != -1) {
					int end = txt.indexOf("}", start + 1);
					if (end > start) {
						dynamicName = txt.substring(start + 1, end).trim();
						dynamic = true;
					}
				}
			}
		}
		return dynamic;
	}

	/**
	 * Set only once isDynamic has found a placeholder; null before that call or when there is no
	 * placeholder.
	 */
	public String getDynamicName() {
		return dynamicName;
	}

	/**
	 * Public, JSON-ignored form of the base lookup, walking the same parent chain.
	 */
	@Override
	@JsonIgnore
	public XdmDocument getDummyDocument() {
		if (this.getParent() != null) {
			return this.getParent().getDummyDocument();
		}
		return null;
	}

	/**
	 * Compares occ lists regardless of order. With duplicates, equal size plus membership both
	 * ways is enough, so [a,a,b] equals [a,b,b].
	 */
	public static class XmtOccCollection {

		private final List<XmtOcc> occs;
		/**
		 * Zero means the hash has not been computed yet.
		 */
		private int cachedHash;

		public XmtOccCollection(List<XmtOcc> occs) {
			this.occs = occs;
		}

		@Override
		public int hashCode() {
			// Sums the hashes of distinct occs only, counting each at its first index. So [a,a,b]
			// and [a,b,b] both give hash(a)+hash(b), consistent with equals.
			if (this.cachedHash == 0) {
				for (int i = 0; i < this.occs.size(); i++) {
					XmtOcc x = this.occs.get(i);
					if (this.occs.indexOf(x) == i)
						this.cachedHash += x.hashCode();
				}
			}
			return this.cachedHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof XmtOccCollection) {
				XmtOccCollection col = (XmtOccCollection) obj;
				// Sizes must match, then every occ on each side must be contained in the other,
				// using XmtOcc.equals.
				if (this.occs.size() == col.occs.size()) {
					for (XmtOcc i : col.occs) {
						if (!this.occs.contains(i))
							return false;
					}
					for (XmtOcc i : this.occs) {
						if (!col.occs.contains(i))
							return false;
					}
					return true;
				}
			}
			return false;
		}

	}

}
