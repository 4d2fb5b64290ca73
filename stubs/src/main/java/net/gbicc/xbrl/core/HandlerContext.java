/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import net.gbicc.xbrl.core.formula.FormulaSummary;

/**
 * What loading and validation report to and read from: options, the URL resolver, the default
 * label language and the message sink. Subclasses override sendMessage to collect messages.
 */
public class HandlerContext {
	private final XbrlOptions options = new XbrlOptions();
	private XbrlUrlResolver xmlResolver;
	private String defaultLang = XbrlEnviroment.DefaultLang;
	private boolean defaultSilence;
	private boolean traceDiscovery;

	public XbrlOptions getOptions() {
		return options;
	}

	public XbrlUrlResolver getXmlResolver() {
		if (xmlResolver == null)
			xmlResolver = new XbrlUrlResolver();
		return xmlResolver;
	}

	public void setXmlResolver(XbrlUrlResolver value) {
		this.xmlResolver = value;
	}

	/**
	 * When set, the base sendMessage writes nothing to the log.
	 */
	public void setDefaultSilence(boolean value) {
		this.defaultSilence = value;
	}

	/**
	 * When set, loading logs each document it discovers.
	 */
	public void setTraceDiscovery(boolean value) {
		this.traceDiscovery = value;
	}

	boolean isTraceDiscovery() {
		return traceDiscovery;
	}

	public String getDefaultLang() {
		return defaultLang;
	}

	public void setDefaultLang(String value) {
		this.defaultLang = value;
	}

	/**
	 * Receives a message of loading or validation; the base writes errors to the log.
	 */
	public void sendMessage(XbrlMessage message) {
		if (!defaultSilence && message != null && message.getLevel() != null
				&& message.getLevel().intValue() >= MsgLevel.Error.intValue())
			LogWatch.error(message);
	}

	/**
	 * Told when a formula run on an instance is done.
	 */
	public void formulaProcessed(FormulaSummary summary, XbrlInstance output) {
	}
}
