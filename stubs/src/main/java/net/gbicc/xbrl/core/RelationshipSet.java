/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import system.qizx.xdm.XdmElement;

/**
 * The relationships of one link name, link role and arcrole in a DTS (a base set), by their
 * from ends.
 */
public class RelationshipSet {
	private final TaxonomySet dts;
	private final String roleURI;
	private final String linkType;
	private final String arcrole;
	private final List<Relationship> relationships = new ArrayList<Relationship>();
	private final Map<Object, List<Relationship>> byFrom = new IdentityHashMap<Object, List<Relationship>>();
	private final Set<Object> fromTargets = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private final List<Object> fromOrder = new ArrayList<Object>();

	RelationshipSet(TaxonomySet dts, String roleURI, String linkType, String arcrole) {
		this.dts = dts;
		this.roleURI = roleURI;
		this.linkType = linkType;
		this.arcrole = arcrole;
	}

	public TaxonomySet getOwnerDTS() {
		return dts;
	}

	public String getRoleURI() {
		return roleURI;
	}

	/**
	 * The local name of the extended link, e.g. presentationLink.
	 */
	public String getLinkType() {
		return linkType;
	}

	String getArcrole() {
		return arcrole;
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}

	/**
	 * The relationships from that end, by order.
	 */
	public List<Relationship> getChildren(Object from) {
		List<Relationship> list = byFrom.get(from);
		return list == null ? new ArrayList<Relationship>() : list;
	}

	/**
	 * The ends relationships start from, in the order met.
	 */
	public Collection<Object> getFromTargets() {
		return fromOrder;
	}

	/**
	 * The from ends that are no relationship's to end.
	 */
	public Collection<Object> getRootNodes() {
		Set<Object> to = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (Relationship r : relationships)
			to.add(r.toTarget());
		List<Object> roots = new ArrayList<Object>();
		for (Object o : fromOrder) {
			if (!to.contains(o))
				roots.add(o);
		}
		return roots;
	}

	void add(Relationship r) {
		relationships.add(r);
		List<Relationship> list = byFrom.get(r.fromTarget());
		if (list == null) {
			list = new ArrayList<Relationship>();
			byFrom.put(r.fromTarget(), list);
		}
		list.add(r);
		list.sort(Comparator.comparingDouble(x -> x.arc().getOrder()));
		if (fromTargets.add(r.fromTarget()))
			fromOrder.add(r.fromTarget());
	}

	/**
	 * Drops the relationships between those ends (a prohibiting arc).
	 */
	void remove(Object from, Object to) {
		List<Relationship> list = byFrom.get(from);
		if (list == null)
			return;
		for (Relationship r : new ArrayList<Relationship>(list)) {
			if (r.toTarget() == to) {
				list.remove(r);
				relationships.remove(r);
			}
		}
	}

	/**
	 * Adds the relationships of an extended link to the sets of the map (keyed by link name,
	 * role, arc name and arcrole), making sets as needed.
	 */
	static void addLink(TaxonomySet dts, XdmElement link, Map<String, RelationshipSet> sets) {
		String role = link.getAttributeValue(QNameConstants.xlinkRole);
		Map<String, List<Object>> ends = new java.util.HashMap<String, List<Object>>();
		List<Arc> arcs = new ArrayList<Arc>();
		for (XdmElement e : link.elements()) {
			String type = e.getAttributeValue(QNameConstants.xlinkType);
			String label = e.getAttributeValue(QNameConstants.xlinkLabel);
			if ("locator".equals(type)) {
				Object target = dts == null ? null : dts.resolveHref(link.getOwnerDocument(), e.getAttributeValue(QNameConstants.xlinkHref));
				ends.computeIfAbsent(label, k -> new ArrayList<Object>()).add(target != null ? target : e);
			} else if ("resource".equals(type)) {
				ends.computeIfAbsent(label, k -> new ArrayList<Object>()).add(e);
			} else if ("arc".equals(type) && e instanceof Arc) {
				arcs.add((Arc) e);
			}
		}
		for (Arc arc : arcs) {
			String key = link.getNodeName() + " " + role + " " + arc.getNodeName() + " " + arc.getArcrole();
			RelationshipSet set = sets.get(key);
			if (set == null) {
				set = new RelationshipSet(dts, role, link.getLocalName(), arc.getArcrole());
				sets.put(key, set);
			}
			List<Object> froms = ends.getOrDefault(arc.getFrom(), Collections.emptyList());
			List<Object> tos = ends.getOrDefault(arc.getTo(), Collections.emptyList());
			for (Object from : froms) {
				for (Object to : tos) {
					if (arc.getUse() == ArcUse.Prohibited)
						set.remove(from, to);
					else
						set.add(new Relationship(from, to, arc));
				}
			}
		}
	}

	/**
	 * The ends of a link with that xlink:label.
	 */
	static List<Object> ends(XdmElement link, String label) {
		List<Object> list = new ArrayList<Object>();
		for (XdmElement e : link.elements()) {
			if (label != null && label.equals(e.getAttributeValue(QNameConstants.xlinkLabel)))
				list.add(e);
		}
		return list;
	}
}
