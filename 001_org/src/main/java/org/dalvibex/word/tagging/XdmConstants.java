/*
 * Prebuilt qualified names for attributes read from Word and custom-XML markup, plus a namespace
 * context that binds the w, ds and a third prefix so prefixed names in queries resolve to the same
 * URIs.
 */
package org.dalvibex.word.tagging;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNamespaceManager;
import system.xml.NameTable;

public class XdmConstants {

	/**
	 * The w:val attribute, which carries most property values in WordprocessingML.
	 */
	public static QName val = IQName.get(WordConstants.w_NSURI, "val");

	public static QName listString = IQName.get("http://www.gbicc.net", "listString");

	public static QName type = IQName.get(WordConstants.w_NSURI, "type");

	public static QName styleId = IQName.get(WordConstants.w_NSURI, "styleId");

	public static QName dsUri = IQName.get(WordConstants.ds_URI, "uri");

	public static NamespaceContext XmlNamespaceResolver;
	static {
		// Filled once at class load; later callers share this one resolver.
		XdmNamespaceManager nsMgr = new XdmNamespaceManager(new NameTable());
		nsMgr.addMapping("w", WordConstants.w_NSURI);
		nsMgr.addMapping("ds", WordConstants.ds_URI);
		nsMgr.addMapping("gbicc", "http://www.gbicc.net");

		XmlNamespaceResolver = nsMgr;
	}
}
