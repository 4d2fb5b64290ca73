/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.xfi.extension;

import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.streams.Steps;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The instance extension functions (xfix) the project's expressions call:
 * fact-has-axis-count, the number of dimension members in a fact's context.
 */
public final class XfixFunctionPlugger implements FunctionPlugger {
	public static final String XFIX_NS = "http://www.dalvibex.org/2014/function/instance/extension";
	public static final XfixFunctionPlugger Plugger = new XfixFunctionPlugger();

	private XfixFunctionPlugger() {
	}

	@Override
	public void plug(PredefinedModule module) {
		module.registerFunction(new ExtensionFunction() {
			@Override
			public QName getName() {
				return new QName(XFIX_NS, "fact-has-axis-count");
			}

			@Override
			public SequenceType getResultType() {
				return SequenceType.makeSequenceType(ItemType.INTEGER, OccurrenceIndicator.ONE);
			}

			@Override
			public SequenceType[] getArgumentTypes() {
				return new SequenceType[] { SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ONE) };
			}

			@Override
			public XdmValue call(XdmValue[] arguments) {
				XdmNode context = XfiFunctionPlugger.contextOf((XdmNode) arguments[0].itemAt(0));
				if (context == null)
					return new XdmAtomicValue(0);
				long count = context.select(Steps.descendant(QNameConstants.XBRLDI, "explicitMember")).count()
						+ context.select(Steps.descendant(QNameConstants.XBRLDI, "typedMember")).count();
				return new XdmAtomicValue(count);
			}
		});
	}
}
