/*
 * XML element that keeps a custom item definition wholly in its attributes: label, pipe-separated
 * alias and exclude lists, concept, the parent-concept variants, baseScale and score. Each getter
 * reads the attribute again on every call. The add methods merge into the pipe lists without
 * duplicates, and the baseScale and score setters remove their attribute when the value is empty,
 * or zero for score. Equality compares only the concept attribute.
 */
package org.dalvibex.word.template.custom;

import java.math.BigDecimal;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.lang.Decimal;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

/**
 * 用于设置自定义元素定义
 * 
 *
 */
public class CustomItem extends XdmElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared empty array for callers that need to return no items.
	 */
	public static final CustomItem[] NONE = new CustomItem[0];

	public CustomItem(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * A missing label reads as "", and setLabel writes "" for null, so callers never see a null
	 * label.
	 */
	public String getLabel() {
		String val = this.getAttributeValue("label");
		return val == null ? "" : val;
	}

	public void setLabel(String label) {
		this.setAttribute("label", label == null ? "" : label);
	}

	public String getAlias() {
		String val = this.getAttributeValue("alias");
		return val == null ? "" : val;
	}

	public String getExclude() {
		return this.getAttributeValue("exclude");
	}

	/**
	 * True when alias equals the label or one of the pipe-separated aliases; alias "B" matches an
	 * alias attribute "A|B". An empty or null alias never matches.
	 */
	public boolean isConfigedAlias(String alias) {
		if (StringUtils.isEmpty(alias)) {
			return false;
		}
		if (alias.equals(this.getLabel())) {
			return true;
		}
		String[] items = StringUtils.split(this.getAlias(), '|');
		if (ArrayUtils.contains(items, alias)) {
			return true;
		}
		return false;
	}

	public String getFZConcept() {
		return this.getAttributeValue("fzconcept");
	}

	public String getConcept() {
		return this.getAttributeValue("concept");
	}

	/**
	 * Only the concept is compared, so two items that both lack a concept are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CustomItem) {
			CustomItem other = (CustomItem) obj;
			return StringUtils.equals(this.getConcept(), other.getConcept());
		} else {
			return false;
		}

	}

	public String getParentConcept() {
		return this.getAttributeValue("parent");
	}

	public void setParentConcept(String concept) {
		this.setAttribute("parent", concept);
	}

	public String getNonParentConcept() {
		return this.getAttributeValue("non-parent");
	}

	public void setNonParentConcept(String concept) {
		this.setAttribute("non-parent", concept);
	}

	public String getDownParentConcept() {
		return this.getAttributeValue("down-parent");
	}

	public void setDownParentConcept(String concept) {
		this.setAttribute("down-parent", concept);
	}

	public String getNonDownParentConcept() {
		return this.getAttributeValue("non-down-parent");
	}

	public void setNonDownParentConcept(String concept) {
		this.setAttribute("non-down-parent", concept);
	}

	public String getBaseScale() {
		return this.getAttributeValue("baseScale");
	}

	/**
	 * Looking down depends on a non-empty down-parent attribute, and looking up on a non-empty
	 * parent attribute.
	 */
	public boolean isLookDown() {
		return !StringUtils.isEmpty(getDownParentConcept());
	}

	public boolean isLookUp() {
		return !StringUtils.isEmpty(getParentConcept());
	}

	public void setBaseScale(String scale) {
		if (StringUtils.isEmpty(scale)) {
			this.removeAttributeNode("baseScale");
		} else {
			this.setAttribute("baseScale", scale);
		}
	}

	/**
	 * A missing or empty attribute, or a null parse result, yields ZERO.
	 */
	public BigDecimal getScore() {
		String val = this.getAttributeValue("score");
		if (!StringUtils.isEmpty(val)) {
			Decimal dc = Decimal.parse(val);
			return dc == null ? BigDecimal.ZERO : dc;
		}
		return BigDecimal.ZERO; // 默认为可不填
	}

	/**
	 * Null or any zero, including 0.00 by compareTo, removes the attribute, which getScore then
	 * reads back as ZERO; toPlainString writes 1E+3 as "1000".
	 */
	public void setScore(BigDecimal val) {
		if (val == null || BigDecimal.ZERO.compareTo(val) == 0)
			this.removeAttributeNode("score");
		else
			this.setAttribute("score", val.toPlainString());
	}

	/**
	 * Skips empty input, the label itself and an alias already listed. Otherwise it appends with
	 * "|", so "A" plus "B" becomes "A|B".
	 */
	public void addAlias(String alias) {
		if (StringUtils.isEmpty(alias)) {
			return;
		}
		if (alias.equals(this.getLabel())) {
			return;
		}
		String[] items = StringUtils.split(this.getAlias(), '|');
		if (ArrayUtils.contains(items, alias)) {
			return;
		}
		// getAlias never returns null, and splitting "" gives an empty array, so the first alias
		// is stored without a separator.
		if (items.length == 0) {
			this.setAttribute("alias", alias);
		} else {
			this.setAttribute("alias", this.getAlias() + "|" + alias);
		}
	}

	@Override
	public String toString() {
		return this.getLabel() + " - " + this.getAlias();
	}

	/**
	 * The input may hold several pipe-separated items, and each missing one is appended: existing
	 * "x|y" plus "y|z" becomes "x|y|z". With no existing exclude, the input is stored verbatim.
	 */
	public void addExclude(String exclude) {
		if (StringUtils.isEmpty(exclude)) {
			return;
		}
		String oldExclude = this.getExclude();
		if (StringUtils.isEmpty(oldExclude)) {
			this.setAttribute("exclude", exclude);
			return;
		}
		String[] oldItems = StringUtils.split(oldExclude, '|');
		String[] items = StringUtils.split(exclude, '|');
		for (String item : items) {
			if (ArrayUtil.indexOf(oldItems, item) == -1) {
				oldItems = (String[]) ArrayUtil.append(oldItems, item);
			}
		}
		this.setAttribute("exclude", StringUtils.join(oldItems, '|'));
	}
}
