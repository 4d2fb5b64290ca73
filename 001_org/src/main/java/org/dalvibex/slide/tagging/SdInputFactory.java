/*
 * Builds one shared Woodstox StAX input factory for reading slide XML. Element names are not
 * interned, adjacent text is delivered as one event, and external entities are not resolved. The
 * presentation and drawing namespaces and common element names are added as symbols up front.
 * getInstance returns the single instance created in the static initializer.
 */
package org.dalvibex.slide.tagging;

import javax.xml.stream.XMLInputFactory;

import com.ctc.wstx.stax.WstxInputFactory;

public final class SdInputFactory extends WstxInputFactory {
	private static final SdInputFactory instance;

	public static SdInputFactory getInstance() {
		return instance;
	}

	static {
		synchronized (SdInputFactory.class) {
			instance = new SdInputFactory();
		}
	}

	public SdInputFactory() {
		setProperty("org.codehaus.stax2.internNames", Boolean.FALSE);
		setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		addSymbol("http://schemas.openxmlformats.org/presentationml/2006/main");
		addSymbol("http://schemas.openxmlformats.org/drawingml/2006/main");
		addSymbol("sp");
		addSymbol("nvSpPr");
		addSymbol("cNvPr");
		addSymbol("txBody");

		addSymbol("graphicFrame");
		addSymbol("nvGraphicFramePr");
		addSymbol("cNvPr");
		addSymbol("graphic");
		addSymbol("graphicData");
		addSymbol("p");
		addSymbol("r");
		addSymbol("t");
		addSymbol("rPr");

		addSymbol("pic");

		addSymbol("tbl");
		addSymbol("tr");
		addSymbol("tc");
	}
}
