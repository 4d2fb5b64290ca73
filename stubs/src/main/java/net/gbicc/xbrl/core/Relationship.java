/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * One arc between two ends of an extended link: a concept (through its locator), a resource or
 * another element.
 */
public class Relationship {
	private final Object from;
	private final Object to;
	private final Arc arc;

	Relationship(Object from, Object to, Arc arc) {
		this.from = from;
		this.to = to;
		this.arc = arc;
	}

	Object fromTarget() {
		return from;
	}

	public Object toTarget() {
		return to;
	}

	public Arc arc() {
		return arc;
	}

	public String arcrole() {
		return arc.getArcrole();
	}

	public boolean isOptional() {
		return arc.getUse() == ArcUse.Optional;
	}

	public XbrlConcept fromConcept() {
		return from instanceof XbrlConcept ? (XbrlConcept) from : null;
	}

	public XbrlConcept toConcept() {
		return to instanceof XbrlConcept ? (XbrlConcept) to : null;
	}
}
