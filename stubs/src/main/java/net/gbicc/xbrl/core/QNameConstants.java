/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;

/**
 * Names of XBRL 2.1, XLink, dimensions, generic links and formula, with their usual prefixes.
 */
public final class QNameConstants {
	public static final String XBRLI = "http://www.dalvibex.org/2003/instance";
	public static final String LINK = "http://www.dalvibex.org/2003/linkbase";
	public static final String XLINK = "http://www.w3.org/1999/xlink";
	public static final String XBRLDI = "http://dalvibex.org/2006/xbrldi";
	public static final String XBRLDT = "http://dalvibex.org/2005/xbrldt";
	public static final String GEN = "http://dalvibex.org/2008/generic";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XS = "http://www.w3.org/2001/XMLSchema";
	public static final String XML = "http://www.w3.org/XML/1998/namespace";
	public static final String ISO4217 = "http://www.dalvibex.org/2003/iso4217";
	public static final String NUM = "http://www.dalvibex.org/dtr/type/numeric";
	public static final String NONNUM = "http://www.dalvibex.org/dtr/type/non-numeric";
	public static final String VARIABLE = "http://dalvibex.org/2008/variable";
	public static final String VA = "http://dalvibex.org/2008/assertion/value";
	public static final String CF = "http://dalvibex.org/2008/filter/concept";
	public static final String PF = "http://dalvibex.org/2008/filter/period";
	public static final String SSF = "http://dalvibex.org/2008/filter/segment-scenario";
	public static final String ACF = "http://dalvibex.org/2010/filter/aspect-cover";
	public static final String MSG = "http://dalvibex.org/2010/message";
	public static final String PTV = "http://www.dalvibex.org/2003/ptv";

	private QNameConstants() {
	}

	private static QName q(String ns, String local, String prefix) {
		return XQName.get(ns, local, prefix);
	}

	// attributes without namespace
	public static final QName id = q("", "id", "");
	public static final QName contextRef = q("", "contextRef", "");
	public static final QName unitRef = q("", "unitRef", "");
	public static final QName decimals = q("", "decimals", "");
	public static final QName precision = q("", "precision", "");
	public static final QName schemaLocation = q(XSI, "schemaLocation", "xsi");
	public static final QName xmlLang = q(XML, "lang", "xml");

	// xlink attributes
	public static final QName xlinkType = q(XLINK, "type", "xlink");
	public static final QName xlinkRole = q(XLINK, "role", "xlink");
	public static final QName xlinkArcrole = q(XLINK, "arcrole", "xlink");
	public static final QName xlinkHref = q(XLINK, "href", "xlink");
	public static final QName xlinkLabel = q(XLINK, "label", "xlink");
	public static final QName xlinkFrom = q(XLINK, "from", "xlink");
	public static final QName xlinkTo = q(XLINK, "to", "xlink");
	public static final QName xlinkTitle = q(XLINK, "title", "xlink");

	// instance
	public static final QName xbrl = q(XBRLI, "xbrl", "xbrli");
	public static final QName context = q(XBRLI, "context", "xbrli");
	public static final QName unit = q(XBRLI, "unit", "xbrli");
	public static final QName Item = q(XBRLI, "item", "xbrli");
	public static final QName Tuple = q(XBRLI, "tuple", "xbrli");
	public static final QName shares = q(XBRLI, "shares", "xbrli");
	public static final QName pure = q(XBRLI, "pure", "xbrli");
	public static final QName stringItemType = q(XBRLI, "stringItemType", "xbrli");
	public static final QName decimalItemType = q(XBRLI, "decimalItemType", "xbrli");
	public static final QName monetaryItemType = q(XBRLI, "monetaryItemType", "xbrli");
	public static final QName sharesItemType = q(XBRLI, "sharesItemType", "xbrli");
	public static final QName pureItemType = q(XBRLI, "pureItemType", "xbrli");
	public static final QName integerItemType = q(XBRLI, "integerItemType", "xbrli");
	public static final QName booleanItemType = q(XBRLI, "booleanItemType", "xbrli");
	public static final QName dateItemType = q(XBRLI, "dateItemType", "xbrli");
	public static final QName dateTimeItemType = q(XBRLI, "dateTimeItemType", "xbrli");
	public static final QName numPerShareItemType = q(NUM, "perShareItemType", "num");
	public static final QName nonnumDomainItemType = q(NONNUM, "domainItemType", "nonnum");

	// linkbase
	public static final QName schemaRef = q(LINK, "schemaRef", "link");
	public static final QName linkbaseRef = q(LINK, "linkbaseRef", "link");
	public static final QName roleRef = q(LINK, "roleRef", "link");
	public static final QName arcroleRef = q(LINK, "arcroleRef", "link");
	public static final QName labelLink = q(LINK, "labelLink", "link");
	public static final QName label = q(LINK, "label", "link");
	public static final QName labelArc = q(LINK, "labelArc", "link");
	public static final QName presentationLink = q(LINK, "presentationLink", "link");
	public static final QName presentationArc = q(LINK, "presentationArc", "link");
	public static final QName calculationLink = q(LINK, "calculationLink", "link");
	public static final QName calculationArc = q(LINK, "calculationArc", "link");
	public static final QName definitionLink = q(LINK, "definitionLink", "link");
	public static final QName footnoteArc = q(LINK, "footnoteArc", "link");

	// dimensions and generic links
	public static final QName explicitMember = q(XBRLDI, "explicitMember", "xbrldi");
	public static final QName typedMember = q(XBRLDI, "typedMember", "xbrldi");
	public static final QName genericLink = q(GEN, "link", "gen");

	// formula
	public static final QName valueAssertion = q(VA, "valueAssertion", "va");
	public static final QName variableArc = q(VARIABLE, "variableArc", "variable");
	public static final QName cfConceptName = q(CF, "conceptName", "cf");
	public static final QName pfPeriod = q(PF, "period", "pf");
	public static final QName ssfSegment = q(SSF, "segment", "ssf");
	public static final QName ssfScenario = q(SSF, "scenario", "ssf");
	public static final QName acfAspectCover = q(ACF, "aspectCover", "acf");
	public static final QName acfAspect = q(ACF, "aspect", "acf");
	public static final QName msgMessage = q(MSG, "message", "msg");
	public static final QName ptvArc = q(PTV, "arc", "ptv");
}
