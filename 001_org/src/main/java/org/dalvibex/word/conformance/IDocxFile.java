package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

/**
 * <p>
 * iDocx File represent.
 * </p>
 * 
 */
@XmpElement(localName = "idocx")
public class IDocxFile extends XbrlFile {

}
