/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * The relationships of one extended link, to read them and to add arcs (with their locators)
 * to the link.
 */
public class ExtendedLinkSummary {
	private final ExtendedLink link;
	private final TaxonomySet dts;
	private final RelationshipSet set;

	public ExtendedLinkSummary(ExtendedLink link, TaxonomySet dts) {
		this.link = link;
		this.dts = dts;
		this.set = new RelationshipSet(dts, link.getRole(), link.getLocalName(), null);
		Map<String, RelationshipSet> sets = new LinkedHashMap<String, RelationshipSet>();
		RelationshipSet.addLink(dts, link, sets);
		for (RelationshipSet s : sets.values()) {
			for (Relationship r : s.getRelationships())
				set.add(r);
		}
	}

	public ExtendedLink getExtendedLink() {
		return link;
	}

	/**
	 * The relationships of the link, whatever their arcrole.
	 */
	public RelationshipSet getRelationshipSet() {
		return set;
	}

	/**
	 * The locators and resources of the link with that label.
	 */
	public List<Object> getArcEnds(String label) {
		return RelationshipSet.ends(link, label);
	}

	/**
	 * Adds an arc of that name, arcrole and order from one concept to another.
	 */
	public void addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole, String order) {
		addRelationship(from, to, arcName, arcrole, order, 0, ArcUse.Optional, null);
	}

	/**
	 * Adds an arc from one concept to another, with priority, use and other attributes.
	 */
	public void addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole, String order,
			int priority, ArcUse use, Map<IQName, String> attributes) {
		Loc fromLoc = locOf(from);
		Loc toLoc = locOf(to);
		Arc arc = link.createArc(arcName, arcrole, order);
		arc.setFrom(fromLoc.getLabel());
		arc.setTo(toLoc.getLabel());
		if (priority != 0)
			arc.setAttribute("priority", Integer.toString(priority));
		if (use == ArcUse.Prohibited)
			arc.setAttribute("use", "prohibited");
		if (attributes != null) {
			for (Map.Entry<IQName, String> e : attributes.entrySet())
				arc.setAttribute(e.getKey(), e.getValue());
		}
		link.appendChild(arc);
		if (use == ArcUse.Prohibited)
			set.remove(from, to);
		else
			set.add(new Relationship(from, to, arc));
		if (dts != null)
			dts.invalidate();
	}

	/**
	 * Records an arc already in the link, from a locator to a resource.
	 */
	public void addRelationship(Loc loc, Resource resource, Arc arc) {
		Object from = dts == null ? null : dts.resolveHref(link.getOwnerDocument(), loc.getHref());
		set.add(new Relationship(from != null ? from : loc, resource, arc));
		if (dts != null)
			dts.invalidate();
	}

	/**
	 * The link's locator of the concept, made and appended when there is none.
	 */
	private Loc locOf(XbrlConcept concept) {
		for (XdmElement e : link.elements()) {
			if (e instanceof Loc && dts != null
					&& dts.resolveHref(link.getOwnerDocument(), ((Loc) e).getHref()) == concept)
				return (Loc) e;
		}
		String label = concept.getId() != null ? concept.getId() : concept.getName();
		String unique = label;
		for (int i = 2; !RelationshipSet.ends(link, unique).isEmpty(); i++)
			unique = label + "_" + i;
		Loc loc = link.createLoc(concept, unique);
		link.appendChild(loc);
		return loc;
	}
}
