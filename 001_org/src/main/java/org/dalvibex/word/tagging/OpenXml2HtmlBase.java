/*
 * Converts WordprocessingML formatting, read as a Qizx XDM tree, into CSS declarations and HTML
 * attributes: run and paragraph properties, named styles, theme fonts and drawing extents.
 * Character tests decide whether text counts as East Asian, and that choice steers font lookup
 * between the eastAsia and ascii font attributes. processDefaultStyle and processStyle collect
 * declarations into a map keyed by property prefix, while processStyleNode and
 * processParagraphStyle append them to a StringBuilder. Each of them walks child elements in
 * document order and recurses into nested rPr, pPr or sdtPr. Theme, style and default-font lookups
 * go through the shared _document field, and the theme and basedOn paths use it without a null
 * check.
 */
package org.dalvibex.word.tagging;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.html.HtmlElement;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class OpenXml2HtmlBase {
	
	/**
	 * Besides the CJK ideograph blocks, General Punctuation and Halfwidth/Fullwidth Forms also
	 * count, so an em dash or a fullwidth comma returns true here.
	 */
	public static boolean isChinese(char ch) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		if(block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
			return true;
		return false;
	}
	/**
	 * Holds only the three Arabic blocks, so isComplexScript is a plain set lookup and every other
	 * script returns false.
	 */
	private static final Set<Character.UnicodeBlock> complexScriptBlocks 
		= new HashSet<Character.UnicodeBlock>();
		static {
			complexScriptBlocks.add(Character.UnicodeBlock.ARABIC);
			complexScriptBlocks.add(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A);
			complexScriptBlocks.add(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B);
	}
	
	public static boolean isComplexScript(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		if(complexScriptBlocks.contains(block)) 
			return true;
		return false;
	}

	/**
	 * Checks whether the code unit is below 0x80, the 7-bit range.
	 */
	public static boolean isAscii(char c) {
		if(c < 0x80)
			return true;
		return false;
	}
	
	/**
	 * A null or empty string yields true; otherwise it returns false at the first code unit of
	 * 0x80 or above.
	 */
	public static boolean isAscii(String str) {
		if(str != null) {
			int len = str.length();
			for(int i = 0; i < len; i++) {
				if(str.charAt(i) < 0x80)
					continue;
				else
					return false;
			}
		}

		return true;
	}

	/**
	 * str must not be null, because length() is called on it directly. ASCII letters and digits
	 * are skipped without a block lookup, and the first character that isChinese accepts returns
	 * true. For example, "ab，" is true because of the fullwidth comma, while "ab c" is false.
	 */
	public static boolean containsChinese(String str) {
		int len = str.length();
		for(int i=0; i< len; i++) {
			char c = str.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
				continue;
			} else {
				if(isChinese(str.charAt(i))) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * elem's parent must be a WdR. The run's own rPr is returned if it has one, then the owning
	 * paragraph's rPr; otherwise the result is null.
	 */
	public XdmElement getRPr(XdmElement elem) {
		XdmElement run = elem.getParent();
		if(run instanceof WdR) {
			WdRPr rPr = ((WdR)run).getRPr();
			if(rPr != null)
				return rPr;
			else {
				WdParagraph pg = ((WdR)run).getOwnerParagraph();
				if(pg != null)
					return pg.getRPr();
			}
		}
		return null;
	}

	/**
	 * Indent
	 * @param pPr
	 */
	protected int getTextIndent(XdmElement pPr) {
		// Reads firstLine from the element passed in (callers pass an ind element) and divides it
		// by 15 using integer division, so 420 gives 28. If the attribute is absent or cannot be
		// read, the result is -1.
		try {
			XdmNode attr = pPr.getAttribute(WordDocument.firstLine);
			if(attr == null)
				return  -1;
			
			long indent = attr.getInteger() / 15;
			return Math.round(indent);
		} catch (DataModelException e) {
			return  -1;
		} catch (EvaluationException e) {
			return  -1;
		}
	}
	
	/**
	 * Word package consulted for styles, theme and default fonts; _processStyleNode also compares
	 * owner documents against it by identity.
	 */
	protected WordDocument _document;
	protected boolean _inTable;
	
	/**
	 * Keys are CSS property names that keep their trailing colon. Because put replaces, a later
	 * child or a nested rPr/pPr/sdtPr, which shares the same map, overrides an earlier value for
	 * the same key.
	 */
	protected void processDefaultStyle(XdmElement defaultRPrE, Map<String,String> styles) {
		String sval = "";
		String val = "";

		for(XdmNode ch=defaultRPrE.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			if(ch.isElement()) {
				String childName = ch.getLocalName();
				
				try {
					// val is read for every element child, and read errors are ignored, so val
					// keeps the value from the previous child.
					val = ch.getAttributeValue(WordDocument.val);
				} catch(Exception e) {}
				
				if("jc".equals(childName)) {
					// Text Align
					styles.put("text-align:", val);
					continue;
				} else if("rFonts".equals(childName)) {
					// A direct eastAsia attribute wins. Otherwise eastAsiaTheme selects majorFont
					// when it starts with "major" and minorFont for any other value, and the first
					// font child with script "Hans" supplies the typeface. If no such child
					// exists, font-family is left unchanged.
					sval = ch.getAttributeValue(WordDocument.eastAsia);
					if(!StringUtils.isEmpty(sval)) {
						styles.put("font-family:", sval);
						continue;
					} else {
						sval = ch.getAttributeValue(WordDocument.eastAsiaTheme);
						if(!StringUtils.isEmpty(sval)) {
							XdmDocument themeDoc = this._document.getThemeDocument();
							if(themeDoc != null) {
								String fontName = "minorFont";
								if(sval.startsWith("major"))
									fontName = "majorFont";
								XdmElement fontSchemeElem = XdmHelper.Element(themeDoc.getDocumentElement(), 
										new String[]{"themeElements", "fontScheme", fontName});
								if(fontSchemeElem != null) {
									for(XdmNode fa = fontSchemeElem.getFirstChild(); fa != null; fa = fa.getNextSibling()) {
										if(fa != null && fa.isElement()) {
											XdmElement font = (XdmElement)fa;
											if("Hans".equals(font.getAttributeValue("script"))) {
												sval = font.getAttributeValue("typeface");
												if(!StringUtils.isEmpty(sval))
													styles.put("font-family:", sval);
												break;
											}
										}
									}
								}
							}
						}
					}
					continue;
				} else if("sz".equals(childName)) {
					// Sizes are in half-points, so 24 gives 12.0pt. A non-numeric val throws
					// NumberFormatException out of this method.
					String fontSize = new StringBuilder().append(Integer.parseInt(val)/2.0).append("pt").toString();
					styles.put("font-size:", fontSize);
					continue;
				} else if("ind".equals(childName)) {
					int ind = this.getTextIndent((XdmElement)ch);
					String indString = new StringBuilder().append(ind).append("px").toString();
					styles.put("text-indent:", indString);
					continue;
				} else if("b".equals(childName)) {
					// Only "0" maps to normal; any other value, including an empty one, maps to
					// bold.
					if("0".equals(val)) {
						styles.put("font-weight:", "normal");
					} else {
						styles.put("font-weight:", "bold");
					}
					continue;
				} else if("color".equals(childName)) {
					// The key carries the '#', so the stored value is the bare hex colour.
					styles.put("color:#", val);
					continue;
				} else if("highlight".equals(childName)) {
					styles.put("background:", val);
					continue;
				} else if("link".equals(childName)) {
					// Unlike the CSS keys, this key has no colon.
					styles.put("link", val);
					continue;
				} else if("rPr".equals(childName) || "pPr".equals(childName) || "sdtPr".equals(childName)) {
					processDefaultStyle((XdmElement)ch, styles);
					continue;
				}
			}
		}
	}
	
	/**
	 * Works like processDefaultStyle, but rFonts falls back from eastAsia to ascii without a theme
	 * lookup. It also maps spacing and line rules, and resolves basedOn after all direct children.
	 */
	protected void processStyle(XdmElement runElem, Map<String,String> styles) {
		String sval = "";
		String val = "";

		String styleId = null;
		for(XdmNode ch=runElem.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			if(ch.isElement()) {
				String childName = ch.getLocalName();
				
				try {
					val = ch.getAttributeValue(WordDocument.val);
				} catch(Exception e) {}
				
				if("jc".equals(childName)) {
					// Text Align
					styles.put("text-align:", val);
					continue;
				} else if("rFonts".equals(childName)) {
					sval = ch.getAttributeValue(WordDocument.eastAsia);
					if(StringUtils.isEmpty(sval))
						sval = ch.getAttributeValue(WordDocument.ascii);

					if(!StringUtils.isEmpty(sval))
						styles.put("font-family:", sval);
					continue;
				} else if("sz".equals(childName)) {
					String fontSize = new StringBuilder().append(Integer.parseInt(val)/2.0).append("pt").toString();
					styles.put("font-size:", fontSize);
					continue;
				} else if("ind".equals(childName)) {
					int ind = this.getTextIndent((XdmElement)ch);
					String indString = new StringBuilder().append(ind).append("px").toString();
					styles.put("text-indent:", indString);
					continue;
				} else if("b".equals(childName)) {
					if("0".equals(val)) {
						styles.put("font-weight:", "normal");
					} else {
						styles.put("font-weight:", "bold");
					}
					continue;
				} else if("color".equals(childName)) {
					styles.put("color:#", val);
					continue;
				} else if("highlight".equals(childName)) {
					styles.put("background:", val);
					continue;
				} else if("spacing".equals(childName)) {
					try {
						// beforeLines takes precedence over before and is multiplied by 0.156, so
						// 100 gives 15.6pt. before uses integer division by 20, so 250 gives 12pt.
						// A parse failure is caught, and the key is simply not set.
						sval = ch.getAttributeValue(WordDocument.beforeLines);
						if(!StringUtils.isEmpty(sval)) {
							double value = Integer.parseInt(sval)*0.156;
							String margin = new StringBuilder().append(value).append("pt").toString();
							styles.put("margin-top:", margin);
						} else {
							sval = ch.getAttributeValue(WordDocument.before);
							if(!StringUtils.isEmpty(sval)) {
								int value = Integer.parseInt(sval)/20;
								String margin = new StringBuilder().append(value).append("pt").toString();
								styles.put("margin-top:", margin);
							} 
						}
					} catch (Exception e) {}
					
					try {
						// after mirrors before: afterLines is scaled by 0.156, and otherwise after
						// is divided by 20 with integer division.
						sval = ch.getAttributeValue(WordDocument.afterLines);
						if(!StringUtils.isEmpty(sval)) {
							double value = Integer.parseInt(sval)*0.156;
							String margin = new StringBuilder().append(value).append("pt").toString();
							styles.put("margin-bottom:", margin);
						} else {
							sval = ch.getAttributeValue(WordDocument.after);
							if(!StringUtils.isEmpty(sval)) {
								int value = Integer.parseInt(sval)/20;
								String margin = new StringBuilder().append(value).append("pt").toString();
								styles.put("margin-bottom:", margin);
							} 
						}
					} catch (Exception e) {}
					
				    // w:line="360" w:lineRule="auto"
					try {
						sval = ch.getAttributeValue(WordDocument.lineRule);
						if(!StringUtils.isEmpty(sval)) {
							// Only a positive line is mapped. With auto, 360 becomes the unitless
							// 1.5; any rule other than auto or atLeast gives line/20 in points, so
							// 360 becomes 18.0pt.
							int line = Int32.parse(ch.getAttributeValue(WordDocument.line), 0);
							if(line > 0) {
								// 	w:lineRule="auto" w:line="240" 
								if("auto".equals(sval)) {
									styles.put("line-height:", String.valueOf(line/240.0));
								} else if ("atLeast".equals(sval)) {
									// "atLeast" line spacing is not mapped
								} else {
									styles.put("line-height:", String.valueOf(line/20.0) + "pt");
								}
							}
						}
					} catch (Exception e) {}
					
					continue;
				} else if("link".equals(childName)) {
					styles.put("link", val);
					continue;
				} else if("rPr".equals(childName) || "pPr".equals(childName) || "sdtPr".equals(childName)) {
					processStyle((XdmElement)ch, styles);
					continue;
				} else if ("basedOn".equals(childName)) {
					// If a node has more than one basedOn child, the last one read is the one
					// resolved.
					styleId = val;
				}
			}
		}
		
		if(styleId != null) {
			// The basedOn style is applied after all direct children. Keys already set keep their
			// values; the base style only fills in the missing ones.
			WdStyle suprStyle = this._document.getStyleById(styleId);
			if(suprStyle != null) {
				Map<String,String> baseStyles = new LinkedHashMap<String,String>();
				// The base style's own basedOn is resolved inside this recursive call. In a chain
				// A→B→C, A's keys therefore beat B's, and B's beat C's.
				processStyle(suprStyle, baseStyles);
				for(Map.Entry<String,String> entry : baseStyles.entrySet()) {
					if(!styles.containsKey(entry.getKey()))
						styles.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	/**
	 * Appends something only when text is non-empty and contains East Asian characters; it then
	 * adds the owning paragraph's eastAsia font. In every other case the same builder is returned
	 * unchanged.
	 */
	protected StringBuilder processTextStyleNode(XdmElement rPr, StringBuilder sb, String text) {
		if(!StringUtils.isEmpty(text)) {
			if(containsChinese(text)) {
				String eastAsia = getFontFamily(rPr, WordDocument.eastAsia);
				if(!StringUtils.isEmpty(eastAsia)) {
					sb.append(
							"font-family:"
							).append(eastAsia).append("; ");
				}
			}
		}
		
		return sb;
	}
	
	/**
	 * Any Throwable is swallowed. Declarations appended before the failure stay in sb, because
	 * _processStyleNode mutates the builder that was passed in.
	 */
	protected StringBuilder processStyleNode(XdmElement rPr, StringBuilder sb, String text) {
		try {
			sb = _processStyleNode(rPr, sb, text);
		} catch(Throwable ex) {}
		
		return sb;
	}
	
	private StringBuilder _processStyleNode(XdmElement rPr, StringBuilder sb, String text) {
		String sval = "";
		String val = "";

		XdmElement fonts = null;
		
		boolean hasCs = false;
		
		// When rPr has a cs child, font size comes only from szCs; otherwise it comes only from
		// sz.
		if(XdmHelper.childrenAny(rPr, WordDocument.cs) != null) {
			hasCs = true;
		} 
			
		for(XdmNode ch=rPr.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			if(ch.isElement()) {
				XdmElement elem = (XdmElement) (ch);
				String childName = ch.getLocalName();
				
				try {
					val = ch.getAttributeValue(WordDocument.val);
				} catch(Exception e) {}
				
				if("jc".equals(childName)) {
					// Text Align
					sb.append("text-align:").append(val).append("; ");
					continue;
				} else if("rFonts".equals(childName)) {
					// Without an explicit hint, a non-empty text chooses the font: text with East
					// Asian characters selects eastAsia, and other text selects ascii. An
					// unrecognised hint, or empty text, leaves sval null and target as ascii.
					fonts = elem;
					String hint = ch.getAttributeValue(WordDocument.hint);
					if(StringUtils.isEmpty(hint) && !StringUtils.isEmpty(text)) {
						if(containsChinese(text))
							hint = "eastAsia";
						else
							hint = "ascii";
					}
					sval = null;

					QName target = WordDocument.ascii;
					if("eastAsia".equals(hint)) {
						sval = ch.getAttributeValue(WordDocument.eastAsia);
						target = WordDocument.eastAsia;
					} else if("ascii".equals(hint)) {
						sval = ch.getAttributeValue(WordDocument.ascii);
					}
					
					// When the chosen attribute is empty, the owning paragraph's font for the same
					// slot is used.
					if(StringUtils.isEmpty(sval)) 
						sval = getFontFamily(rPr, target);

					if(!StringUtils.isEmpty(sval)) {
						sb.append("font-family:").append(sval).append("; "); 
						continue;
					}

					continue;
					
				} else if("sz".equals(childName)) {
					if(!hasCs)
						sb.append("font-size:").append((int)(Double.parseDouble(val) / 2.0)).append("pt !important; ");
					continue;
					
				} else if("szCs".equals(childName)) {
					if(hasCs)
						sb.append("font-size:").append((int)(Double.parseDouble(val) / 2.0)).append("pt; ");
					continue;
				} else if("ind".equals(childName)) {
					int ind = this.getTextIndent((XdmElement)ch);
					sb.append(new StringBuilder().append("text-indent:").append(ind).append("px;").toString());
					continue;
				} else if("b".equals(childName)) {
					// Only an empty val, "true" (any case), "1" or "on" gives bold, and "0" gives
					// normal. Any other value adds nothing.
					if(StringUtils.isEmpty(val) || Boolean.valueOf(val) || "1".equals(val) || "on".equals(val)) {
						sb.append("font-weight:bold; ");
					} else if("0".equals(val)) {
						sb.append("font-weight:normal;");
					} else
						continue;
					
				} else if("color".equals(childName)) {
					sb.append("color:#").append(val).append("; ");
					continue;
				} else if("highlight".equals(childName)) {
					sb.append("background:").append(val).append("; ");
					continue;
				} else if("i".equals(childName)) {
					// val is not read, so any i element yields italic.
					sb.append("font-style:italic;");
					continue;
				} else if("spacing".equals(childName)) {
					try {
						// The units are the same as in processStyle: beforeLines times 0.156 takes
						// precedence, and otherwise before is divided by 20 with integer division.
						sval = ch.getAttributeValue(WordDocument.beforeLines);
						if(!StringUtils.isEmpty(sval)) {
							double value = Integer.parseInt(sval)*0.156;
							sb.append("margin-top:").append(value).append("pt; ");
						} else {
							sval = ch.getAttributeValue(WordDocument.before);
							if(!StringUtils.isEmpty(sval)) {
								int value = Integer.parseInt(sval)/20;
								sb.append("margin-top:").append(value).append("pt; ");
							} 
						}
					} catch (Exception e) {}
					
					try {
						sval = ch.getAttributeValue(WordDocument.afterLines);
						if(!StringUtils.isEmpty(sval)) {
							double value = Integer.parseInt(sval)*0.156;
							sb.append("margin-bottom:").append(value).append("pt; ");
						} else {
							sval = ch.getAttributeValue(WordDocument.after);
							if(!StringUtils.isEmpty(sval)) {
								int value = Integer.parseInt(sval)/20;
								sb.append("margin-bottom:").append(value).append("pt; ");
							} 
						}
					} catch (Exception e) {}
					
				    // w:line="360" w:lineRule="auto"
					try {
						sval = ch.getAttributeValue(WordDocument.lineRule);
						if(!StringUtils.isEmpty(sval)) {
							int line = Int32.parse(ch.getAttributeValue(WordDocument.line), 0);
							if(line > 0) {
								// 	w:lineRule="auto" w:line="240" 
								if("auto".equals(sval)) {
									sb.append(
											"line-height:"
											).append(line/240.0).append(";");
								} else if ("atLeast".equals(sval)) {
									// "atLeast" line spacing is not mapped
								} else {
									sb.append("line-height:").append(line/20.0).append("pt;");
								}
							}
						}
					} catch (Exception e) {}
					
					continue;
				} else if("rPr".equals(childName) || "pPr".equals(childName) || "sdtPr".equals(childName)) {
					// The recursion goes through processStyleNode, so an exception inside a nested
					// element is swallowed there, and this loop continues with the next sibling.
					processStyleNode((XdmElement)ch, sb, text);
					continue;
					
				} else if("pStyle".equals(childName)) {
					continue;
				}
			}
		}
		
		// When no rFonts was seen, East Asian text still gets the paragraph's eastAsia font. This
		// applies only for an element named rPr whose owner document is _document itself.
		if(fonts == null && rPr.getOwnerDocument() == this._document && rPr.getLocalName().equals("rPr")) {
			if(!StringUtils.isEmpty(text)) {
				if(containsChinese(text))  {
					String eastAsia = this.getFontFamily(rPr, WordDocument.eastAsia);
					if(!StringUtils.isEmpty(eastAsia)) {
						sb.append(						
								"font-family:"
								).append(eastAsia).append("; ");
					}
				}
			}
		}
		
		return sb;
	}
	
	/**
	 * The search starts at the parent, so the node itself is never returned; the result is null
	 * when no ancestor is a WdParagraph.
	 */
	public static WdParagraph getOwnerParagraph(XdmNode keyword) {
		XdmNode pnode = keyword.getParent();
		while(pnode != null) {
			if(pnode instanceof WdParagraph)
				return (WdParagraph)pnode;
			pnode = pnode.getParent();
		}
		
		return null;
	}
	
	/**
	 * Only two ranges are ever returned: EastAsian when containsChinese holds, and Ascii for
	 * everything else.
	 */
	public static UnicodeRange getUnicodeRange(String text) {
		if(containsChinese(text)) 
			return UnicodeRange.EastAsian;
		
		return UnicodeRange.Ascii;
	}
	
	/**
	 * An empty font from the paragraph is reported as null, the same as when no owning paragraph
	 * exists.
	 */
	public String getFontFamily(XdmNode contextRun, QName typeName) {
		WdParagraph ownerParagraph = getOwnerParagraph(contextRun);
		if(ownerParagraph != null) {
			String font = ownerParagraph.getFont(typeName);
			if(!StringUtils.isEmpty(font))
				return font;
		}
		
		return null;
	}

	/**
	 * Cached lazily. Setting it to "" first marks the lookup as done, so a missing styles document
	 * or default style is not looked up again on later calls.
	 */
	private String defaultEastAsiaFont;
	protected String getDefaultEastAsiaFonts() {
		if(defaultEastAsiaFont == null) {
			defaultEastAsiaFont = "";
			
			StylesDocument stylesDoc = _document.getStylesDocument();
			if(stylesDoc != null) {
				WdStyle defaultStyle = stylesDoc.getDefaultStyle();
				if(defaultStyle != null) 
					defaultEastAsiaFont = defaultStyle.getFonts(WordDocument.eastAsia, 0);
			}
		}
		
		return defaultEastAsiaFont;
	}
	
	/**
	 * Every declaration is appended to sb, which may already hold text from outer calls. The
	 * text-align and line-height checks search that whole builder, so the first such declaration
	 * present wins.
	 */
	protected void processParagraphStyle(XdmElement elem, StringBuilder sb) {
		for(XdmNode nd = elem.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
			if(!nd.isElement()) continue;
			
			XdmElement el = (XdmElement)nd;
			String name = el.getLocalName();
			String val;
			XdmElement item;
			if("ind".equals(name)) {
				int ind = this.getTextIndent(el);
				sb.append("text-indent:").append(ind).append("px;");
			} else if("rPr".equals(name)) {
				// An ascii font is used first; the document's default East Asian font is used only
				// when ascii is empty and the hint is eastAsia.
				item = XdmHelper.element(el, "rFonts");
				if(item != null) {
					val = item.getAttributeValue(WordDocument.ascii);
					if(!StringUtils.isEmpty(val)) {
						sb.append("font-family:").append(val).append(";");
					} else {
						if("eastAsia".equals(item.getAttributeValue(WordDocument.hint))) {
							val = this.getDefaultEastAsiaFonts();
							if(!StringUtils.isEmpty(val))
								sb.append("font-family:").append(defaultEastAsiaFont).append(";");
						}
					}
				}
				
				item = XdmHelper.element(el, "sz");
				if(item != null) {
					// Here the size is divided by 2.0 without truncation, so 21 gives 10.5pt.
					val = item.getAttributeValue(WordDocument.val);
					if(!StringUtils.isEmpty(val)) 
						sb.append("font-size:").append(Integer.parseInt(val)/2.0).append("pt; ");
				}
			} else if("jc".equals(name)) {
				val = el.getAttributeValue(WordDocument.val);
				// A left alignment is written only ahead of a paragraph style. A text-align already
				// present in sb (from earlier siblings or outer calls) is kept, so the first one wins.
				if(!"left".equals(val) && sb.indexOf("text-align") == -1) {
					sb.append("text-align:").append(val).append(";");
				}
			} else if("spacing".equals(name)) {
				try {
					// Unlike processStyle, beforeLines and before are each handled independently,
					// so both can emit a margin-top.
					val = nd.getAttributeValue(WordDocument.beforeLines);
					if(!StringUtils.isEmpty(val)) {
						double value = Integer.parseInt(val)*0.156;
						sb.append("margin-top:").append(value).append("pt; ");
					}
				} catch (Exception e) {}
				
				try {
					// Here before is in twentieths of a point. If both are present, two
					// margin-top declarations are appended, and CSS uses the later one.
					val = nd.getAttributeValue(WordDocument.before);
					if(!StringUtils.isEmpty(val)) {
						double value = Integer.parseInt(val)/20.0;
						sb.append("margin-top:").append(value).append("pt; ");
					} 
				} catch (Exception e) {}
				
				try {
					// afterLines and after are likewise handled independently, so either or both
					// may emit a margin-bottom.
					val = nd.getAttributeValue(WordDocument.afterLines);
					if(!StringUtils.isEmpty(val)) {
						double value = Integer.parseInt(val)*0.156;
						sb.append("margin-bottom:").append(value).append("pt; ");
					} 
				} catch (Exception e) {}
				
				try {
					val = nd.getAttributeValue(WordDocument.after);
					if(!StringUtils.isEmpty(val)) {
						double value = Integer.parseInt(val)/20.0;
						sb.append("margin-bottom:").append(value).append("pt; ");
					} 
				} catch (Exception e) {}
				
				try {
					val = nd.getAttributeValue(WordDocument.lineRule);
					if(!StringUtils.isEmpty(val)) {
						int line = Int32.parse(nd.getAttributeValue(WordDocument.line), 0);
						if(line > 0) {
							// 	w:lineRule="auto" w:line="240" 
							if("auto".equals(val)) {
								// A line-height is skipped if sb already contains one from
								// anywhere, unlike margins, which are simply appended again.
								if(sb.indexOf("line-height") == -1)
									sb.append(
											"line-height:"
											).append(line/240.0).append(";");
							} else if ("atLeast".equals(val)) {
								// "atLeast" line spacing is not mapped
							} else {
								if(sb.indexOf("line-height") == -1)
									sb.append("line-height:").append(line/20.0).append("pt;");
							}
						}
					}
				} catch (Exception e) {}
			} else if("pStyle".equals(name)) {
				// Declarations from the referenced style's pPr are appended after whatever sb
				// already holds. A direct jc is written first so that it wins over the style.
				item = XdmHelper.element(elem, "jc");
				if(item != null && sb.indexOf("text-align") == -1)
					sb.append("text-align:").append(item.getAttributeValue(WordDocument.val)).append(";");
				// An unknown style id makes getStyle return null, and then only the direct jc
				// above is written. The recursion follows a pStyle inside the style's own pPr as
				// well.
				WdStyle wdStyle = getStyle(nd.getAttributeValue(WordDocument.val));
				if(wdStyle != null) {
					item = wdStyle.element(WordDocument.pPr);
					if(item != null) {
						this.processParagraphStyle(item, sb); // recurse call
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no document, no styles document, or a root element that is not
	 * WdStyles.
	 */
	protected WdStyle getStyle(String styleID) {
		WdStyle style = null;
		if(_document != null) {
			StylesDocument styleDoc = _document.getStylesDocument();
			if(styleDoc != null && styleDoc.getDocumentElement() instanceof WdStyles) {
				style = ((WdStyles)styleDoc.getDocumentElement()).getStyle(styleID);
			}
		}
		
		return style;
	}

	/**
	 * The getter and setter both fall back to "images", so callers never receive null.
	 */
	private String imageSubPath = "images";
	public String getImageSubPath() {
		return this.imageSubPath == null ? "images" : this.imageSubPath;
	}

	public void setImageSubPath(String value) {
		this.imageSubPath = value == null ? "images" : value;
	}
	
	/**
	 * Uses the inline child when present and anchor otherwise. extent gives cx/cy in EMU, at
	 * 914400 per inch, so pixels equal EMU times dpi divided by 914400; for example, cx=914400 at
	 * 96 dpi gives 96.0. Without a horizontalResolution attribute nothing is set, and a
	 * non-positive resolution sets only width to 100%.
	 */
	protected void setImgSize(XdmElement drawing, HtmlElement newImg){
		//wp:extent
		XdmElement ext = null;
		XdmElement inLine = XdmHelper.element(drawing, "inline");
		XdmElement anchor = null;
		
		if(inLine == null)
			anchor = XdmHelper.element(drawing, "anchor");
		
		XdmElement elem = inLine != null ? inLine : anchor;
		if(elem == null) return;
		
		ext = XdmHelper.element(elem, "extent");
		if(ext != null){
			int cx = Int32.parse(ext.getAttributeValue("cx"), 0);
			int cy = Int32.parse(ext.getAttributeValue("cy"), 0);
			
			double horiRes = 96.0, verRes = 96.0;
			if(!StringUtils.isEmpty(drawing.getAttributeValue("horizontalResolution"))){
				horiRes = Double.parseDouble(drawing.getAttributeValue("horizontalResolution"));
				verRes = Double.parseDouble(drawing.getAttributeValue("verticalResolution"));
				
				if(horiRes <= 0 || verRes <= 0) {
					newImg.setAttribute("width", "100%");
					return;
				}
			} else {
				return;
			}
		
			// EMU
			newImg.setAttribute("width", String.valueOf((double) (cx * horiRes) / 914400.0));
			newImg.setAttribute("height", String.valueOf((double) (cy * verRes) / 914400.0));
		}
	}

	/**
	 * Follows first element children down to a leaf and returns the deepest one; a null argument
	 * returns null.
	 */
	protected XdmElement getInnerElement(XdmElement rPr) {
		XdmElement elem = rPr;
		while(elem != null) {
			rPr = elem;
			elem = XdmHelper.firstElement(rPr);
		}
		
		return rPr;
	}
}
