/*
 * Holds one exclude rule read from XML attributes: include texts, optional exclude texts and a
 * match mode of start, contains or end. isExclude compares a normal text with a document text
 * under that mode and returns true when the pair should be treated as different. The getters cache
 * attribute values in fields, and the split arrays and the mode enum are cached in turn on first
 * use. The setters therefore update both the field and the attribute.
 */
package org.dalvibex.word.template.custom;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 排除项配置信息。
 * 
 */
public class ExcludeItem extends XdmElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Cached attribute values; null means the attribute has not been read yet.
	 */
	private String type, text, exclude;

	/**
	 * 构建新的实例。
	 * 
	 * @param prefix
	 * @param localName
	 * @param namespaceURI
	 * @param ownerDoc
	 */
	public ExcludeItem(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public boolean equals(Object op) {
		// Two rules are equal when their text attributes match, whatever their type or exclude.
		if (op instanceof ExcludeItem) {
			return StringUtils.equals(((ExcludeItem) op).getText(), getText());
		}
		return false;
	}

	public String getExcludeType() {
		if (type == null)
			type = this.getAttributeValue("type");
		return type;
	}

	/**
	 * Prints isExclude results for two sample contains-mode rules.
	 */
	public static void main(String[] args) {
		XdmDocument doc = new XdmDocument();

		ExcludeItem exItem = new ExcludeItem("", "exclude", "", doc);
		exItem.setExcludeType("contains");
		exItem.setText("非流动资产");
		exItem.setExclude("流动资产");
		System.out.println(exItem.isExclude("流动资产A", "流动资产B"));
		System.out.println(exItem.isExclude("流动资产A", "非流动资产B"));
		System.out.println(exItem.isExclude("非流动资产A", "流动资产B"));
		System.out.println(exItem.isExclude("非流动资产A", "非流动资产B"));
		System.out.println(exItem.isExclude("非流动资产", "流动资产"));

		exItem = new ExcludeItem("", "exclude", "", doc);
		exItem.setExcludeType("contains");
		exItem.setText("联营");
		exItem.setExclude("合营");
		System.out.println(exItem.isExclude("合营或联营企业名称", "联营企业"));
	}

	/**
	 * 判断两个输入的文字信息是否满足配置的排除信息。
	 * 
	 * @param normalText
	 * @param wdText
	 * @return true：表示完全不同, 要排除。
	 */
	public boolean isExclude(final String normalText, final String wdText) {
		// A missing text on either side always counts as excluded.
		if (normalText == null || wdText == null)
			return true;
		final String[] includes = getTexts();
		final String[] excludes = getExcludes();
		// The three modes differ only in using startsWith, contains or endsWith; mode None falls
		// through to false.
		if (getExcludeTypeEnum() == ExcludeType.Start) {
			if (excludes == null || excludes.length == 0) {
				boolean b1 = false;
				for (int i = 0; i < includes.length; i++) {
					if (normalText.startsWith(includes[i])) {
						b1 = true;
					}
				}
				boolean b2 = false;
				for (int i = 0; i < includes.length; i++) {
					if (wdText.startsWith(includes[i])) {
						b2 = true;
						break;
					}
				}
				// With no exclude texts, the result is true when exactly one side matches an
				// include.
				return b1 ^ b2;
			}
			// With exclude texts: if the normal text matches an include and the document text
			// matches an exclude, the result is true; if the normal text matches an include
			// otherwise, it is false; if the normal text matches only an exclude and the document
			// text matches an include, it is true.
			boolean b1 = false;
			for (int i = 0; i < includes.length; i++) {
				if (normalText.startsWith(includes[i])) {
					b1 = true;
					// 第二个不应该存在。
					for (int j = 0; j < excludes.length; j++) {
						if (wdText.startsWith(excludes[j])) {
							return true;
						}
					}
				}
			}
			if (!b1) {
				for (int i = 0; i < excludes.length; i++) {
					if (normalText.startsWith(excludes[i])) {
						boolean b2 = true;
						// 第一个不应该存在
						for (int j = 0; j < includes.length; j++) {
							if (wdText.startsWith(includes[j])) {
								return true;
							}
						}
					}
				}
			} else {
				return false;
			}
		} else if (getExcludeTypeEnum() == ExcludeType.Contains) {
			if (excludes == null || excludes.length == 0) {
				boolean b1 = false;
				for (int i = 0; i < includes.length; i++) {
					if (normalText.contains(includes[i])) {
						b1 = true;
					}
				}
				boolean b2 = false;
				for (int i = 0; i < includes.length; i++) {
					if (wdText.contains(includes[i])) {
						b2 = true;
						break;
					}
				}
				return b1 ^ b2;
			}
			boolean b1 = false;
			for (int i = 0; i < includes.length; i++) {
				if (normalText.contains(includes[i])) {
					b1 = true;
					String excMatch = includes[i];
					// 第二个不应该存在。
					for (int j = 0; j < excludes.length; j++) {
						if (wdText.contains(excludes[j])) {
							String normalMatch = excludes[j];
							boolean b2 = false;
							for (int k = 0; k < includes.length; k++) {
								if (wdText.contains(includes[k])) {
									b2 = true;
									break;
								}
							}

							// Contains mode adds a check: the document text must hold no include,
							// and either the normal text lacks that exclude or the include and the
							// exclude contain one another. With include "非流动资产" and exclude
							// "流动资产", the pair "非流动资产A", "流动资产B" returns true here, while
							// "非流动资产A", "非流动资产B" ends false at the b1 check.
							if (!b2
									&& (!normalText.contains(normalMatch)
											|| excMatch.contains(normalMatch) || normalMatch
											.contains(excMatch))) {
								return true;
							}
						}
					}
				}
			}

			if (!b1) {
				for (int i = 0; i < excludes.length; i++) {
					// With the same rule, "流动资产A", "非流动资产B" reaches this point and returns true.
					if (normalText.contains(excludes[i])) {
						boolean b2 = true;
						// 第一个不应该存在
						for (int j = 0; j < includes.length; j++) {
							if (wdText.contains(includes[j])) {
								return true;
							}
						}
					}
				}
			} else {
				return false;
			}
		} else if (getExcludeTypeEnum() == ExcludeType.End) {
			if (excludes == null || excludes.length == 0) {
				boolean b1 = false;
				for (int i = 0; i < includes.length; i++) {
					if (normalText.endsWith(includes[i])) {
						b1 = true;
					}
				}
				boolean b2 = false;
				for (int i = 0; i < includes.length; i++) {
					if (wdText.endsWith(includes[i])) {
						b2 = true;
						break;
					}
				}
				return b1 ^ b2;
			}

			boolean b1 = false;
			for (int i = 0; i < includes.length; i++) {
				if (normalText.endsWith(includes[i])) {
					b1 = true;
					// 第二个不应该存在。
					for (int j = 0; j < excludes.length; j++) {
						if (wdText.endsWith(excludes[j])) {
							return true;
						}
					}
				}
			}
			if (!b1) {
				for (int i = 0; i < excludes.length; i++) {
					if (normalText.endsWith(excludes[i])) {
						boolean b2 = true;
						// 第一个不应该存在
						for (int j = 0; j < includes.length; j++) {
							if (wdText.endsWith(includes[j])) {
								return true;
							}
						}
					}
				}
			} else {
				return false;
			}
		}
		// Reached for mode None or when no rule branch matched.
		return false;
	}

	private ExcludeType _xtype;

	public ExcludeType getExcludeTypeEnum() {
		// Parsed once and without regard to case, accepting "contain" as well as "contains"; a
		// missing or unknown type gives None.
		if (_xtype == null) {
			String xtype = getExcludeType();
			if ("start".equalsIgnoreCase(xtype)) {
				_xtype = ExcludeType.Start;
			} else if ("contains".equalsIgnoreCase(xtype)
					|| "contain".equalsIgnoreCase(xtype)) {
				_xtype = ExcludeType.Contains;
			} else if ("end".equalsIgnoreCase(xtype)) {
				_xtype = ExcludeType.End;
			} else {
				_xtype = ExcludeType.None;
			}
		}
		return _xtype;
	}

	private String[] _texts, _excludes;

	/**
	 * Splits on '|' once; StringUtils.split drops empty parts and returns null for a null
	 * attribute.
	 */
	public String[] getTexts() {
		if (_texts == null) {
			_texts = StringUtils.split(getText(), '|');
		}
		return _texts;
	}

	public String[] getExcludes() {
		if (_excludes == null) {
			_excludes = StringUtils.split(getExclude(), '|');
		}
		return _excludes;
	}

	public void setExcludeType(String type) {
		this.type = type;
		// Clears the cached enum so the next getExcludeTypeEnum call parses the new value.
		_xtype = null;
		this.setAttribute("type", type);
	}

	public String getText() {
		if (text == null)
			text = this.getAttributeValue("text");
		return text;
	}

	public void setText(String text) {
		this.text = text;
		this.setAttribute("text", text);
	}

	public String getExclude() {
		if (exclude == null)
			exclude = this.getAttributeValue("exclude");
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
		this.setAttribute("exclude", exclude);
	}
}
