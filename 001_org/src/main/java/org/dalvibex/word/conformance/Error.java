/*
 * Models an "error" element of a test result, whose text gives an expected error code as a
 * prefixed name. getQName splits the trimmed text at the first colon, resolves the prefix through
 * the element's namespace bindings and builds a QName, using an empty namespace when the prefix is
 * unbound. The QName is null whenever a match attribute has been set. getInnerText joins the
 * children's text and trims it.
 */
package org.dalvibex.word.conformance;

import java.util.List;

import net.gbicc.xbrl.core.conformance.XmpElement;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

@XmpElement(localName = "error")
public class Error extends AbstractElement {
	private String match;

	public QName getQName() {
		if (!StringUtils.isEmpty(match)) {
			return null;
		}
		String value = getInnerText().trim();
		String pf = "";
		String str = value;
		String ns = "";

		int colon = value.indexOf(":");
		if (colon == -1) {
			pf = "";
			// With no colon the whole text is the local name, and the prefix "" is looked up; a
			// null answer is turned into "" when the QName is built.
			ns = getNamespaceOfPrefix(pf);
		} else {
			pf = value.substring(0, colon);
			str = value.substring(colon + 1);
			ns = getNamespaceOfPrefix(pf);
			if (ns == null) {
				ns = "";
			}
		}

		return IQName.get(ns == null ? "" : ns, str);
	}

	@Override
	protected void setAttribute(String uri, String prefix, String localName, String value) {
		super.setAttribute(uri, prefix, localName, value);
		// The attribute is still passed to the base class first, so match is kept in both places.
		if ("match".equals(localName)) {
			match = value;
		}
	}

	public String getMatch() {
		return match;
	}

	@Override
	public String getInnerText() {
		List<AbstractNode> list = getChildren();
		if (getChildren() == null || getChildren().size() == 0) {
			return "";
		}
		if (list.size() == 1) {
			return list.get(0).getInnerText().trim();
		}
		StringBuilder strb = new StringBuilder();
		for (AbstractNode n : getChildren()) {
			strb.append(n.getInnerText());
		}
		return strb.toString().trim();
	}

}
