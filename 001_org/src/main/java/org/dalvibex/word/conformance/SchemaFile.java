package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

/**
 * <p>
 * XML schema Document（XSD）
 * </p>
 * 
 */
@XmpElement(localName = "xsd")
public class SchemaFile extends XbrlFile {
}
