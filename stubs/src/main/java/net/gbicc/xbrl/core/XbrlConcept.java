/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaGroupBase;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaParticle;
import system.xml.schema.XmlSchemaType;

/**
 * An xs:element of a taxonomy schema: a concept (top level: name, type, substitutionGroup,
 * periodType, balance, abstract, nillable) or a particle of a tuple's content model (ref,
 * minOccurs, maxOccurs). Type and substitution group derivations are followed through the DTS
 * of the schema, ending at the XBRL instance names.
 */
public class XbrlConcept extends XmlSchemaElement {
	private static final Set<String> NUMERIC_TYPES = new HashSet<String>(Arrays.asList("decimal", "float", "double",
			"integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte", "nonNegativeInteger",
			"unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger", "monetary", "shares",
			"pure", "fraction"));

	private final XbrlSchema schema;
	private final boolean topLevel;
	private final ElementRef ref = new ElementRef();
	private String name;
	private String id;
	private QName schemaTypeName;
	private XmlSchemaType schemaType;
	private XmlSchemaType readSchemaType;
	private QName substitutionGroup;
	private PeriodType periodType = PeriodType.None;
	private BalanceType balance = BalanceType.None;
	private boolean isAbstract;
	private boolean nillable;
	private String minOccurs;
	private String maxOccurs;
	private String typedDomainRef;
	private XdmElement source;

	/**
	 * The element a particle refers to.
	 */
	public class ElementRef {
		private QName targetQName;

		public void setTargetQName(QName value) {
			this.targetQName = value;
		}

		/**
		 * The referenced concept, looked up in the schema's DTS, or null.
		 */
		public XmlSchemaElement getTarget() {
			if (targetQName == null)
				return null;
			TaxonomySet dts = schema.getOwnerDTS();
			XbrlConcept c = dts == null ? null : dts.getConcept(targetQName);
			if (c == null && targetQName.getNamespaceURI().equals(schema.getTargetNamespace()))
				return schema.getElementByName(targetQName);
			return c;
		}
	}

	public XbrlConcept(XbrlSchema schema, boolean topLevel) {
		super(schema, topLevel);
		this.schema = schema;
		this.topLevel = topLevel;
	}

	boolean isTopLevel() {
		return topLevel;
	}

	public XbrlSchema getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	/**
	 * The concept's name in the schema's target namespace; for a particle, the name it refers
	 * to.
	 */
	public QName getQName() {
		if (name == null && ref.targetQName != null)
			return ref.targetQName;
		String ns = schema.getTargetNamespace();
		return IQName.get(ns == null ? "" : ns, name == null ? "" : name);
	}

	public ElementRef getRef() {
		return ref;
	}

	/**
	 * The name a particle refers to; the concept's own name for a declaration.
	 */
	public QName getRefName() {
		return ref.targetQName != null ? ref.targetQName : getQName();
	}

	/**
	 * prefix:name with the prefix the DTS (or the schema) uses for the namespace.
	 */
	public String getPrefixedName() {
		return getPrefixedName(getQName());
	}

	/**
	 * prefix:local of a name with the prefix the DTS (or the schema) uses for its namespace.
	 */
	public String getPrefixedName(QName qname) {
		if (qname == null)
			return null;
		String ns = qname.getNamespaceURI();
		TaxonomySet dts = schema.getOwnerDTS();
		String prefix = dts == null ? null : dts.getPrefixOfNamespaceURI(ns);
		if (prefix == null)
			prefix = schema.getPrefixOfNamespace(ns);
		if (prefix == null)
			prefix = qname.getPrefix();
		return prefix == null || prefix.isEmpty() ? qname.getLocalPart() : prefix + ":" + qname.getLocalPart();
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName value) {
		this.schemaTypeName = value;
	}

	/**
	 * The anonymous type of the element, or null when it names its type.
	 */
	public XmlSchemaType getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaType value) {
		this.schemaType = value;
	}

	/**
	 * The type of the element: its anonymous type, else its named type found in the DTS.
	 */
	public XmlSchemaType getElementSchemaType() {
		if (schemaType != null)
			return schemaType;
		TaxonomySet dts = schema.getOwnerDTS();
		return dts == null || schemaTypeName == null ? null : dts.getTypeByQName(schemaTypeName);
	}

	public void setSubstitutionGroup(QName value) {
		this.substitutionGroup = value;
	}

	public PeriodType getPeriodType() {
		return periodType;
	}

	public void setPeriodType(PeriodType value) {
		this.periodType = value == null ? PeriodType.None : value;
	}

	public BalanceType getBalance() {
		return balance;
	}

	/**
	 * "debit" or "credit".
	 */
	public void setBalance(String value) {
		this.balance = BalanceType.tryParse(value);
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean value) {
		this.isAbstract = value;
	}

	public void setNillable(boolean value) {
		this.nillable = value;
	}

	public String getMinOccursString() {
		return minOccurs == null ? "1" : minOccurs;
	}

	public String getMaxOccursString() {
		return maxOccurs == null ? "1" : maxOccurs;
	}

	// ---------------------------------------------------------------- derivations

	/**
	 * The type name and the names it derives from, nearest first.
	 */
	private List<QName> typeChain() {
		List<QName> chain = new ArrayList<QName>();
		QName t = schemaTypeName;
		TaxonomySet dts = schema.getOwnerDTS();
		if (t == null && getAnonymousTypeSource() != null)
			t = schema.findBase(getAnonymousTypeSource());
		while (t != null && !chain.contains(t) && chain.size() < 32) {
			chain.add(t);
			QName base = dts != null ? dts.getBaseType(t) : schema.getBaseType(t);
			if (base == null)
				base = TaxonomySet.coreBaseType(t);
			t = base;
		}
		return chain;
	}

	/**
	 * The substitution group heads of the concept, nearest first.
	 */
	private List<QName> substitutionChain() {
		List<QName> chain = new ArrayList<QName>();
		QName g = substitutionGroup;
		TaxonomySet dts = schema.getOwnerDTS();
		while (g != null && !chain.contains(g) && chain.size() < 32) {
			chain.add(g);
			XbrlConcept head = dts == null ? null : dts.getConcept(g);
			g = head == null ? null : head.substitutionGroup;
		}
		return chain;
	}

	private boolean substitutes(String namespaceURI, String localName) {
		for (QName q : substitutionChain()) {
			if (namespaceURI.equals(q.getNamespaceURI()) && localName.equals(q.getLocalPart()))
				return true;
		}
		return false;
	}

	/**
	 * True when the concept's type is or derives from the XBRL item type of that content type.
	 */
	public boolean isTypeOf(ConceptType type) {
		if (type == null || type.typeName() == null)
			return false;
		for (QName q : typeChain()) {
			if (QNameConstants.XBRLI.equals(q.getNamespaceURI()) && type.typeName().equals(q.getLocalPart()))
				return true;
		}
		return false;
	}

	/**
	 * The value of the nearest XBRL item type the concept's type derives from (ConceptType).
	 */
	public int getContentType() {
		for (QName q : typeChain()) {
			if (QNameConstants.XBRLI.equals(q.getNamespaceURI())) {
				ConceptType t = ConceptType.ofTypeName(q.getLocalPart());
				if (t != ConceptType.None)
					return t.value();
			}
		}
		return ConceptType.None.value();
	}

	public boolean isNumeric() {
		if (isTuple())
			return false;
		for (QName q : typeChain()) {
			String ns = q.getNamespaceURI();
			String local = q.getLocalPart();
			if (QNameConstants.XBRLI.equals(ns) && local.endsWith("ItemType")
					&& NUMERIC_TYPES.contains(local.substring(0, local.length() - "ItemType".length())))
				return true;
			if (QNameConstants.XS.equals(ns) && NUMERIC_TYPES.contains(local))
				return true;
		}
		return false;
	}

	/**
	 * Numeric and not a fraction.
	 */
	public boolean isSimpleNumeric() {
		if (!isNumeric())
			return false;
		for (QName q : typeChain()) {
			if (QNameConstants.XBRLI.equals(q.getNamespaceURI()) && "fractionItemType".equals(q.getLocalPart()))
				return false;
		}
		return true;
	}

	public boolean isNonNumeric() {
		return isItem() && !isNumeric();
	}

	public boolean isMonetaryItem() {
		return isTypeOf(ConceptType.MonetaryItem);
	}

	public boolean isSharesItem() {
		return isTypeOf(ConceptType.SharesItem);
	}

	public boolean isStringItem() {
		return isTypeOf(ConceptType.StringItem);
	}

	public boolean isDateItem() {
		return isTypeOf(ConceptType.DateItem);
	}

	public boolean isDateTimeItem() {
		return isTypeOf(ConceptType.DateTimeItem);
	}

	public boolean isItem() {
		return substitutes(QNameConstants.XBRLI, "item");
	}

	public boolean isTuple() {
		return substitutes(QNameConstants.XBRLI, "tuple");
	}

	public boolean isDimension() {
		return substitutes(QNameConstants.XBRLDT, "dimensionItem");
	}

	public boolean isHypercube() {
		return substitutes(QNameConstants.XBRLDT, "hypercubeItem");
	}

	public boolean isTypedDimension() {
		return isDimension() && typedDomainRef != null;
	}

	public boolean isExplicitDimension() {
		return isDimension() && typedDomainRef == null;
	}

	/**
	 * The element the xbrldt:typedDomainRef of a typed dimension points at, or null.
	 */
	public XbrlConcept getTypedDomainDeclaration() {
		if (typedDomainRef == null)
			return null;
		TaxonomySet dts = schema.getOwnerDTS();
		String href = XbrlDocument.resolve(schema.getBaseURI(), typedDomainRef);
		return dts == null ? null : dts.getConceptByHref(href);
	}

	/**
	 * The labels of the concept in that DTS.
	 */
	public List<Label> getLabels(TaxonomySet dts) {
		return dts == null ? new ArrayList<Label>() : dts.getLabels(this);
	}

	/**
	 * The concepts of a tuple's content model, in order (referenced concepts are looked up in
	 * the DTS); null when the concept has no content model.
	 */
	public XbrlConcept[] getChildConcepts() {
		XmlSchemaType type = getElementSchemaType();
		if (!(type instanceof XmlSchemaComplexType))
			return null;
		XmlSchemaComplexType ct = (XmlSchemaComplexType) type;
		XmlSchemaParticle particle = ct.getParticle();
		if (ct.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaObject content = ((XmlSchemaComplexContent) ct.getContentModel()).getContent();
			if (content instanceof XmlSchemaComplexContentRestriction)
				particle = ((XmlSchemaComplexContentRestriction) content).getParticle();
		}
		List<XbrlConcept> list = new ArrayList<XbrlConcept>();
		collect(particle, list);
		return list.toArray(new XbrlConcept[list.size()]);
	}

	private static void collect(XmlSchemaObject particle, List<XbrlConcept> list) {
		if (particle instanceof XbrlConcept) {
			XbrlConcept c = (XbrlConcept) particle;
			XmlSchemaElement target = c.ref.getTarget();
			list.add(target instanceof XbrlConcept ? (XbrlConcept) target : c);
		} else if (particle instanceof XmlSchemaGroupBase) {
			for (XmlSchemaObject o : ((XmlSchemaGroupBase) particle).getItems())
				collect(o, list);
		}
	}

	// ---------------------------------------------------------------- reading and writing

	/**
	 * Fills the concept from an xs:element.
	 */
	void read(XdmElement e) {
		source = e;
		name = e.getAttributeValue("name");
		id = e.getAttributeValue("id");
		schemaTypeName = XbrlDocument.resolveQName(e, e.getAttributeValue("type"));
		substitutionGroup = XbrlDocument.resolveQName(e, e.getAttributeValue("substitutionGroup"));
		ref.targetQName = XbrlDocument.resolveQName(e, e.getAttributeValue("ref"));
		periodType = PeriodType.tryParse(e.getAttributeValue("periodType", QNameConstants.XBRLI));
		balance = BalanceType.tryParse(e.getAttributeValue("balance", QNameConstants.XBRLI));
		isAbstract = "true".equals(e.getAttributeValue("abstract"));
		nillable = "true".equals(e.getAttributeValue("nillable"));
		minOccurs = e.getAttributeValue("minOccurs");
		maxOccurs = e.getAttributeValue("maxOccurs");
		typedDomainRef = e.getAttributeValue("typedDomainRef", QNameConstants.XBRLDT);
		defaultValue = e.getAttributeValue("default");
		fixedValue = e.getAttributeValue("fixed");
		for (XdmElement c : e.elements()) {
			if ("complexType".equals(c.getLocalName())) {
				schemaType = schema.readComplexType(c);
				readSchemaType = schemaType;
			} else if ("simpleType".equals(c.getLocalName())) {
				schemaType = new XbrlSchema.SimpleType();
				readSchemaType = schemaType;
			}
		}
	}

	/**
	 * The anonymous type element the concept was read with, while it is unchanged; else null.
	 */
	XdmElement getAnonymousTypeSource() {
		if (source == null || schemaType != readSchemaType)
			return null;
		for (XdmElement c : source.elements()) {
			if ("complexType".equals(c.getLocalName()) || "simpleType".equals(c.getLocalName()))
				return c;
		}
		return null;
	}

	/**
	 * Appends the element as xs:element to parent (in doc).
	 */
	void write(XbrlDocument doc, XbrlSchema owner, XdmElement parent) {
		XdmElement e = XbrlSchema.xs(doc, "element");
		parent.appendChild(e);
		if (source != null) {
			for (XdmAttribute a = source.getFirstAttribute(); a != null; a = XbrlDocument.nextAttribute(a)) {
				String ns = a.getNamespaceURI();
				if (ns == null || ns.isEmpty() || QNameConstants.XBRLI.equals(ns))
					continue;
				e.setAttribute(owner.attributeName(ns, a.getLocalName(), a.getPrefix()), a.getInnerText());
			}
		}
		if (name != null)
			e.setAttribute("name", name);
		if (ref.targetQName != null)
			e.setAttribute("ref", owner.prefixed(ref.targetQName));
		if (id != null)
			e.setAttribute("id", id);
		if (schemaTypeName != null)
			e.setAttribute("type", owner.prefixed(schemaTypeName));
		if (substitutionGroup != null)
			e.setAttribute("substitutionGroup", owner.prefixed(substitutionGroup));
		if (periodType != PeriodType.None) {
			e.setAttribute(owner.attributeName(QNameConstants.XBRLI, "periodType", "xbrli"),
					periodType == PeriodType.Instant ? "instant" : "duration");
		}
		if (balance != BalanceType.None)
			e.setAttribute(owner.attributeName(QNameConstants.XBRLI, "balance", "xbrli"),
					balance == BalanceType.Debit ? "debit" : "credit");
		if (topLevel) {
			if (isAbstract)
				e.setAttribute("abstract", "true");
			if (nillable)
				e.setAttribute("nillable", "true");
		}
		if (minOccurs != null)
			e.setAttribute("minOccurs", minOccurs);
		if (maxOccurs != null)
			e.setAttribute("maxOccurs", maxOccurs);
		if (defaultValue != null)
			e.setAttribute("default", defaultValue);
		if (fixedValue != null)
			e.setAttribute("fixed", fixedValue);
		XdmElement anonymous = getAnonymousTypeSource();
		try {
			if (anonymous != null)
				e.appendChild(doc.importNode(anonymous, true));
			else if (schemaType instanceof XmlSchemaComplexType)
				owner.writeComplexType(doc, (XmlSchemaComplexType) schemaType, e);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String toString() {
		return getPrefixedName();
	}
}
