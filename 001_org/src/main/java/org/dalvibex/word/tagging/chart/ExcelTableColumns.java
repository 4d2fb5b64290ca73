/*
 * An XdmElement subclass whose constructor passes its four arguments unchanged to the XdmElement
 * constructor.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class ExcelTableColumns extends XdmElement {
	
    private static final long serialVersionUID = 1L;

	public ExcelTableColumns(String p, String l, String ns, XdmDocument ownerDocument)
	{
		super(p,l,ns,ownerDocument);
	}


}
