/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.gbicc.xbrl.core.dimension.ExplicitMember;
import net.gbicc.xbrl.core.dimension.MemberElement;
import net.gbicc.xbrl.core.dimension.TypedMember;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:context: entity (identifier, segment), period and scenario.
 */
public class Context extends XdmElement {
	private static final long serialVersionUID = 1L;
	private Object tag;

	public Context(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	/**
	 * A free value the caller attaches to the context.
	 */
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Entity createEntity() {
		return (Entity) XbrlDocument.create(this, "entity");
	}

	public Period createPeriod() {
		return (Period) XbrlDocument.create(this, "period");
	}

	public Scenario createScenario() {
		return (Scenario) XbrlDocument.create(this, "scenario");
	}

	public ExplicitMember createExplicitMember() {
		return (ExplicitMember) XbrlDocument.createIn(this, QNameConstants.explicitMember);
	}

	public TypedMember createTypedMember() {
		return (TypedMember) XbrlDocument.createIn(this, QNameConstants.typedMember);
	}

	public Entity getEntity() {
		return XbrlDocument.child(this, Entity.class);
	}

	public Period getPeriod() {
		return XbrlDocument.child(this, Period.class);
	}

	public Segment getSegment() {
		Entity entity = getEntity();
		return entity == null ? null : entity.getSegment();
	}

	public Scenario getScenario() {
		return XbrlDocument.child(this, Scenario.class);
	}

	public String getIdentifierScheme() {
		Entity entity = getEntity();
		Identifier id = entity == null ? null : entity.getIdentifier();
		return id == null ? null : id.getScheme();
	}

	public String getIdentifierValue() {
		Entity entity = getEntity();
		Identifier id = entity == null ? null : entity.getIdentifier();
		return id == null ? null : id.getIdentifierValue();
	}

	/**
	 * Instant for an instant period, Duration for start/end dates or forever, None without period.
	 */
	public PeriodType getPeriodType() {
		Period p = getPeriod();
		if (p == null)
			return PeriodType.None;
		return p.getInstantElement() != null ? PeriodType.Instant : PeriodType.Duration;
	}

	/**
	 * Start and end date texts: for an instant both are the instant; for forever both are null.
	 */
	public Pair<String, String> getPeriodDuration() {
		Period p = getPeriod();
		if (p == null)
			return new Pair<String, String>(null, null);
		String instant = p.getInstant();
		if (instant != null)
			return new Pair<String, String>(instant, instant);
		return new Pair<String, String>(p.getStartDate(), p.getEndDate());
	}

	/**
	 * Dimension members of segment and scenario, by dimension QName.
	 */
	public Map<QName, MemberElement[]> getDimensionContents() {
		Map<QName, List<MemberElement>> map = new LinkedHashMap<QName, List<MemberElement>>();
		collectMembers(getSegment(), map);
		collectMembers(getScenario(), map);
		Map<QName, MemberElement[]> result = new LinkedHashMap<QName, MemberElement[]>();
		for (Map.Entry<QName, List<MemberElement>> e : map.entrySet())
			result.put(e.getKey(), e.getValue().toArray(new MemberElement[e.getValue().size()]));
		return result;
	}

	private static void collectMembers(XdmElement container, Map<QName, List<MemberElement>> map) {
		if (container == null)
			return;
		for (XdmElement e : container.elements()) {
			if (e instanceof MemberElement) {
				QName dim = XbrlDocument.resolveQName(e, e.getAttributeValue("dimension"));
				if (dim != null)
					map.computeIfAbsent(dim, k -> new ArrayList<MemberElement>()).add((MemberElement) e);
			}
		}
	}

	/**
	 * The member element of that dimension, or null.
	 */
	public MemberElement getDimensionValue(QName dimension) {
		MemberElement[] members = getDimensionContents().get(dimension);
		return members == null || members.length == 0 ? null : members[0];
	}

	/**
	 * The member QName of an explicit dimension, or null.
	 */
	public QName getExplicitDimensionValue(QName dimension) {
		MemberElement m = getDimensionValue(dimension);
		if (!(m instanceof ExplicitMember))
			return null;
		return XbrlDocument.resolveQName(m, m.getInnerText());
	}

	public TypedMember getTypedDimensionValue(QName dimension) {
		MemberElement m = getDimensionValue(dimension);
		return m instanceof TypedMember ? (TypedMember) m : null;
	}

	/**
	 * The QName as prefix:local with the prefix in scope here (or the QName's own).
	 */
	public String prefixedName(QName name) {
		if (name == null)
			return null;
		String prefix = getPrefixOfNamespace(name.getNamespaceURI());
		if (prefix == null)
			prefix = name.getPrefix();
		return prefix == null || prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	/**
	 * Entity and period equal, and the same dimension members (explicit by QName, typed by
	 * value); other segment and scenario content is compared as text.
	 */
	public boolean XdtEqual2(Context other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		return Objects.equals(getIdentifierScheme(), other.getIdentifierScheme())
				&& Objects.equals(getIdentifierValue(), other.getIdentifierValue())
				&& periodEqual(other) && dimensionKey().equals(other.dimensionKey());
	}

	private boolean periodEqual(Context other) {
		Pair<String, String> a = getPeriodDuration();
		Pair<String, String> b = other.getPeriodDuration();
		return getPeriodType() == other.getPeriodType() && Objects.equals(a.getKey(), b.getKey())
				&& Objects.equals(a.getValue(), b.getValue());
	}

	private Map<String, String> dimensionKey() {
		Map<String, String> key = new java.util.TreeMap<String, String>();
		for (Map.Entry<QName, MemberElement[]> e : getDimensionContents().entrySet()) {
			StringBuilder sb = new StringBuilder();
			for (MemberElement m : e.getValue()) {
				if (m instanceof ExplicitMember)
					sb.append(XbrlDocument.resolveQName(m, m.getInnerText()));
				else
					sb.append(m.getInnerText() == null ? "" : m.getInnerText().trim());
				sb.append('|');
			}
			key.put(e.getKey().toString(), sb.toString());
		}
		key.put("#segment", XbrlDocument.nonXdtText(getSegment()));
		key.put("#scenario", XbrlDocument.nonXdtText(getScenario()));
		return key;
	}

	/**
	 * True when contexts are compared leniently; this processor compares them strictly.
	 */
	public static boolean isCompareLax() {
		return false;
	}

	/**
	 * A hash that agrees with XdtEqual2.
	 */
	public int computeHashCode() {
		Pair<String, String> p = getPeriodDuration();
		return Objects.hash(getIdentifierScheme(), getIdentifierValue(), p.getKey(), p.getValue(), dimensionKey());
	}

	/**
	 * Prepares the context for use after it was built; the stand-in has nothing to compute.
	 */
	public void process(ProcessContext context) {
	}
}
