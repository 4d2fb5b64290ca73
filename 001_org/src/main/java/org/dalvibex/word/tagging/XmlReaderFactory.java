/*
 * A single Woodstox StAX input factory tuned for WordprocessingML. It interns element names and
 * namespace URIs, merges adjacent text into one event and skips location tracking. Its symbol
 * table is pre-loaded with frequent Word tag names and with the names in TagIndex.tagNames. The
 * one instance is built at class load.
 */
package org.dalvibex.word.tagging;

import javax.xml.stream.XMLInputFactory;

import org.codehaus.stax2.XMLInputFactory2;

import com.ctc.wstx.stax.WstxInputFactory;

final class XmlReaderFactory extends WstxInputFactory
{
    private static final XmlReaderFactory instance;

    static
    {
        synchronized (XmlReaderFactory.class)
        {
            instance = new XmlReaderFactory();
        }
    }

    XmlReaderFactory()
    {
        // Interned names and URIs let code compare local names with == against string literals.
        this.setProperty(XMLInputFactory2.P_INTERN_NAMES, Boolean.TRUE);
        this.setProperty(XMLInputFactory2.P_INTERN_NS_URIS, Boolean.TRUE);
        // Coalescing delivers a run of adjacent character data as one text event instead of
        // several.
        this.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // Events carry no line or column details, which saves work per event.
        this.setProperty(XMLInputFactory2.P_PRESERVE_LOCATION, Boolean.FALSE);

        // intern frequent tag and name
        this.addSymbol("http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        // Pre-adding symbols seeds the parser's symbol table so these common names resolve to the
        // same interned strings from the first parse.
        this.addSymbol("r");
        this.addSymbol("tc");
        this.addSymbol("p");
        this.addSymbol("tr");
        this.addSymbol("tbl");
        this.addSymbol("sdt");
        this.addSymbol("del");
        this.addSymbol("style");
        this.addSymbol("headerReference");
        this.addSymbol("docPart");

        this.addSymbol("numbering");
        this.addSymbol("num");
        this.addSymbol("abstractNum");
        this.addSymbol("lvl");

        this.addSymbol("sdtPr");
        this.addSymbol("id");
        this.addSymbol("tag");
        this.addSymbol("alias");
        this.addSymbol("cellDel");

        this.addSymbol("moveFrom");

        for (String name : TagIndex.tagNames)
        {
            this.addSymbol(name);
        }

        // Lifts the per-attribute size limit so very long attribute values are read rather than
        // rejected.
        this.setProperty("com.ctc.wstx.maxAttributeSize", Integer.MAX_VALUE);
    }

}
