/*
 * Shared constants for reading and writing Word packages. They cover relationship-type URIs that
 * locate parts in an Office Open XML package, and namespace URIs for WordprocessingML, DrawingML,
 * VML and custom XML. They also cover the program's own mapping, template and binding namespaces,
 * fixed placeholder names, and the character and keyword tables used when splitting heading and
 * cell text. Everything is static; the only code is the initializer that fills groupKeyWords.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

/**
 * Public with only static members; RunHighlighter keeps package-private copies of the text tables
 * defined at the end.
 */
public class WordConstants
{
	/**
	 * Relationship types are compared with the Type attribute of package relationships to find a
	 * part such as comments, styles or the main document.
	 */
	public static final String commentsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments";

	public static final String documentRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";

	public static final String stylesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";

	/**
	 * Main WordprocessingML namespace, home of elements such as p, r, tbl and rPr; XdmConstants
	 * builds its w-prefixed QNames from it.
	 */
	public static final String w_NSURI = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	/**
	 * Glossary parts hold building blocks and sit beside the main document part.
	 */
	public static final String glossaryDocumentRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/glossaryDocument";

	/**
	 * Custom XML parts and their property parts are found through these two relationship types;
	 * the content type below is the one used for the properties part.
	 */
	public static final String customXmlRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

	public static final String customXmlPropsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";

	public static final String customXmlPropsContentType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";

	public static final String settingsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings";

	/**
	 * Namespace of custom XML data-store properties; XdmConstants binds it to the ds prefix and
	 * uses it for the uri attribute.
	 */
	public static final String ds_URI = "http://schemas.openxmlformats.org/officeDocument/2006/customXml";

	public static final String numberingRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering";

	public static final String themeRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";

	/**
	 * Despite the URI suffix, imageURI, hyperlinkURI and oleObjectURI are relationship types like
	 * the other constants.
	 */
	public static final String imageURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	/**
	 * DrawingML namespaces for pictures, drawing placement in a document, and core DrawingML.
	 */
	public static final String picURI = "http://schemas.openxmlformats.org/drawingml/2006/picture";

	public static final String wpURI = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";

	public static final String aURI = "http://schemas.openxmlformats.org/drawingml/2006/main";

	/**
	 * Same value as r_NSURI below, kept under two names.
	 */
	public static final String rURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/**
	 * Same value as BindingURI below.
	 */
	public static final String bURI = "http://mapping.word.org/2012/binding";

	public static final String oleObjectURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";

	public static final String chartRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

	public static final String hyperlinkURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";

	/**
	 * Header and footer parts are reached through these relationship types from the main document
	 * part.
	 */
	public static final String headerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header";

	public static final String footerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";

	public static final String r_NSURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/** Office */
	public static final String oURI = "urn:schemas-microsoft-com:office:office";

	/** VML */
	public static final String vmlURI = "urn:schemas-microsoft-com:vml";

	public static final String FullPlaceholderName = "GBC00000000000000000000000000000";

	public static final String TablePlaceholderName = "GBC11111111111111111111111111111";

	public static final String ParagraphPlaceholderName = "GBC22222222222222222222222222222";

	public static final String TemplatePlaceholderName = "GBC33333333333333333333333333333";

	/**
	 * Namespaces of the program's own mapping, template, section-customisation and binding markup
	 * in Word documents.
	 */
	public static final String MappingURI = "http://mapping.word.org/2012/mapping";

	public static final String TemplateURI = "http://mapping.word.org/2012/template";

	public static final String SectionCustomizeURI = "http://mapping.word.org/2014/section/customize";

	public static final String BindingURI = "http://mapping.word.org/2012/binding";

	/**
	 * 标题符号.
	 */
	public static final String[] HeaderSuffix = new String[] { "（", "(", "[", ":", "：", "%" };

	/**
	 * 符号配对.
	 */
	public static final String[] HeaderSuffixPairs = new String[] { "（", "(", "[", "）", ")", "]", ":", "：", "%" };

	/**
	 * 标题前导符号组合.
	 */
	public static final char[] HeaderPrefixChars = { '（', '(', '[', ' ', '　', '、', '）', ')', ']' };

	/**
	 * 中文数字组合.
	 */
	public static final String ChineseNumber = "一二三四五六七八九十\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u2491\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169\u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179";

	/**
	 * 中文数字集合.<br>
	 * 包含序数词、数字和中文数字
	 */
	public static char[] ChineseNumberChars = ChineseNumber.toCharArray();

	/**
	 * 关键字.
	 */
	public final static String[] KeyWords = new String[] { "其他", "增加", "减少" };

	/**
	 * 章节关键字.
	 */
	public final static String[] ChapterKeyWords = new String[] { "其他", "其它", "百分比", "账龄", "不重大", "坏账" };

	/**
	 * 明细项关键字.
	 */
	public final static String[] CellKeyWords = new String[] { "坏账" };

	/**
	 * 组关键字.
	 */
	public final static List<String[]> groupKeyWords;
	/**
	 * Runs once at class load; the list is final only as a reference and holds one group after
	 * this block.
	 */
	static
	{
		groupKeyWords = new ArrayList<String[]>();
		// Each list element is a group of phrases; this one pairs the year-on-year and
		// period-on-period comparison wording.
		groupKeyWords.add(new String[] { "本年比上年", "本期比上期" });
	}

	/**
	 * 概念命名后缀.
	 */
	public final static String[] ConceptLabelSuffix = new String[] { "（详细披露）", "信息详细披露", "详细披露", "明细", "明细情况", "基本情况" };

	/**
	 * 分割词汇.
	 */
	public final static String[] SeparateWords = new String[] { "母公司", "个别", "本公司", "本行" };

	/**
	 * 值或表头的刻度后缀.
	 */
	public final static char[] ScaleSuffix = "（） %()万千百亿元股﹪％‰".toCharArray();

	/**
	 * 百分比值后缀
	 */
	public final static char[] PercentChars = "%﹪％".toCharArray();
}
