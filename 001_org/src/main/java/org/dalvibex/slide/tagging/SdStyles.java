/*
 * Indexes the SdStyle children of a styles element by their style id, then lets each style prepare
 * itself against this collection. Every Prepare call rescans the children. A duplicate id keeps
 * the later style, and styles are prepared in map order rather than document order.
 */
package org.dalvibex.slide.tagging;

import java.util.HashMap;
import java.util.Map;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdStyles extends XdmElement {
	public SdStyles(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private static final long serialVersionUID = 1L;
	public Map<String, SdStyle> _styles = new HashMap<String, SdStyle>();

	boolean _prepared;

	public void Prepare() {
		if (!_prepared) {
			this._prepared = true;
		}
		XdmNode e = this.getFirstChild();
		while (e != null) {
			SdStyle st = null;
			if (e instanceof SdStyle) {
				st = (SdStyle) e;
				if (st != null) {
					_styles.put(st.getStyleId(), st);
				}
			}
			e = e.getNextSibling();
		}

		for (SdStyle styles : _styles.values()) {
			styles.Prepare(this);
		}
	}
}
