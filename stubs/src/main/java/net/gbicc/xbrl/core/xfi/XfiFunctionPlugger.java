/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.xfi;

import java.util.Optional;

import net.gbicc.xbrl.core.QNameConstants;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.streams.Steps;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The XBRL instance functions (xfi) the project's expressions call: period-start, period-end
 * and period-instant of a fact (or of a period or context element). A date without a time is
 * read as a dateUnion: the start of that day for a start date, the end of it (the next day at
 * midnight) for an end date or an instant.
 */
public final class XfiFunctionPlugger implements FunctionPlugger {
	public static final String XFI_NS = "http://www.dalvibex.org/2008/function/instance";
	public static final XfiFunctionPlugger Plugger = new XfiFunctionPlugger();

	private XfiFunctionPlugger() {
	}

	@Override
	public void plug(PredefinedModule module) {
		module.registerFunction(new PeriodFunction("period-start", "startDate", false));
		module.registerFunction(new PeriodFunction("period-end", "endDate", true));
		module.registerFunction(new PeriodFunction("period-instant", "instant", true));
	}

	/**
	 * The xbrli:context of a fact (by its contextRef) or the context the node is in, or null.
	 */
	public static XdmNode contextOf(XdmNode node) {
		for (XdmNode n = node; n != null; n = n.getParent()) {
			if (n.getNodeName() != null && QNameConstants.XBRLI.equals(n.getNodeName().getNamespace())
					&& "context".equals(n.getNodeName().getLocalName()))
				return n;
		}
		String ref = node.attribute("contextRef");
		if (ref == null)
			return null;
		XdmNode root = node;
		while (root.getParent() != null)
			root = root.getParent();
		Optional<XdmNode> found = root.select(Steps.descendant(QNameConstants.XBRLI, "context"))
				.filter(n -> ref.equals(n.attribute("id"))).findFirst();
		return found.orElse(null);
	}

	private static final class PeriodFunction implements ExtensionFunction {
		private final String name;
		private final String element;
		private final boolean end;

		PeriodFunction(String name, String element, boolean end) {
			this.name = name;
			this.element = element;
			this.end = end;
		}

		@Override
		public QName getName() {
			return new QName(XFI_NS, name);
		}

		@Override
		public SequenceType getResultType() {
			return SequenceType.makeSequenceType(ItemType.DATE_TIME, OccurrenceIndicator.ZERO_OR_ONE);
		}

		@Override
		public SequenceType[] getArgumentTypes() {
			return new SequenceType[] { SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ONE) };
		}

		@Override
		public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
			XdmNode node = (XdmNode) arguments[0].itemAt(0);
			XdmNode context = contextOf(node);
			XdmNode scope = context != null ? context : node;
			Optional<XdmNode> value = scope.select(Steps.descendant(QNameConstants.XBRLI, element)).findFirst();
			if (!value.isPresent())
				return XdmEmptySequence.getInstance();
			String text = value.get().getStringValue().trim();
			if (text.indexOf('T') < 0) {
				if (end)
					text = java.time.LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text).plusDays(1).toString();
				text = text + "T00:00:00";
			}
			return new XdmAtomicValue(text, ItemType.DATE_TIME);
		}
	}
}
