/*
 * An XbrlFile read from a "linkbase" element of the test file.
 */
package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

@XmpElement(localName = "linkbase")
public class LinkbaseFile extends XbrlFile {

}
