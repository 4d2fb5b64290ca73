/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.Resource;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

/**
 * The formula resources of a DTS: parameters by name, assertions by id and the assertion sets
 * holding each assertion.
 */
public class FormulaContext implements Cloneable {
	private static final String ASSERTION_SET_ARCROLE = "/assertion-set";

	private HashMap<QName, List<Parameter>> parameters = new HashMap<QName, List<Parameter>>();
	private LinkedHashMap<String, IAssertionInfo> assertions = new LinkedHashMap<String, IAssertionInfo>();
	private HashMap<String, List<AssertionSet>> setsByAssertion = new HashMap<String, List<AssertionSet>>();

	/**
	 * Registers the formula resources of an extended link: its parameters and assertions, and
	 * the assertion sets its assertion-set arcs lead from.
	 */
	public void addLink(XdmElement link) {
		Map<String, List<Resource>> byLabel = new HashMap<String, List<Resource>>();
		for (XdmElement e : link.elements()) {
			if (e instanceof Resource) {
				Resource r = (Resource) e;
				byLabel.computeIfAbsent(r.getLabel(), k -> new ArrayList<Resource>()).add(r);
			}
			if (e instanceof Parameter) {
				QName name = ((Parameter) e).getParameterName();
				if (name != null)
					parameters.computeIfAbsent(name, k -> new ArrayList<Parameter>()).add((Parameter) e);
			} else if (e instanceof ValueAssertion && ((ValueAssertion) e).getId() != null) {
				assertions.put(((ValueAssertion) e).getId(), (ValueAssertion) e);
			}
		}
		for (XdmElement e : link.elements()) {
			if (!(e instanceof Arc) || ((Arc) e).getArcrole() == null || !((Arc) e).getArcrole().endsWith(ASSERTION_SET_ARCROLE))
				continue;
			Arc arc = (Arc) e;
			for (Resource from : byLabel.getOrDefault(arc.getFrom(), new ArrayList<Resource>())) {
				if (!(from instanceof AssertionSet))
					continue;
				for (Resource to : byLabel.getOrDefault(arc.getTo(), new ArrayList<Resource>())) {
					String id = to.getAttributeValue("id");
					if (id != null)
						setsByAssertion.computeIfAbsent(id, k -> new ArrayList<AssertionSet>()).add((AssertionSet) from);
				}
			}
		}
	}

	/**
	 * The parameters of that name, or null when there is none.
	 */
	public Parameter[] getParameter(QName name) {
		List<Parameter> list = parameters.get(name);
		return list == null ? null : list.toArray(new Parameter[list.size()]);
	}

	/**
	 * The ids of the assertions, in the order they were registered.
	 */
	public Set<String> getAssertionIDs() {
		return new LinkedHashSet<String>(assertions.keySet());
	}

	public IAssertionInfo getAssertionInfo(String id) {
		return assertions.get(id);
	}

	/**
	 * The assertion sets holding the assertion, or null when it is in none.
	 */
	public AssertionSet[] getAssertionSets(String assertionId) {
		List<AssertionSet> list = setsByAssertion.get(assertionId);
		return list == null ? null : list.toArray(new AssertionSet[list.size()]);
	}

	/**
	 * A copy whose registrations can change without touching this one; the resources are shared.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public FormulaContext clone() {
		try {
			FormulaContext copy = (FormulaContext) super.clone();
			copy.parameters = (HashMap<QName, List<Parameter>>) parameters.clone();
			copy.assertions = (LinkedHashMap<String, IAssertionInfo>) assertions.clone();
			copy.setsByAssertion = (HashMap<String, List<AssertionSet>>) setsByAssertion.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
