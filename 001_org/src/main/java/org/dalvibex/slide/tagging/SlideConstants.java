/*
 * Holds shared static tables for reading and tagging Office Open XML parts: content-type and
 * relationship-type strings, namespace URIs, four placeholder names, and character and keyword
 * arrays for inspecting text. Apart from field initializers, the only code is a static block that
 * fills groupKeyWords once when the class loads.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

public class SlideConstants {


	/**
	 * Fields without final, like this block, can be reassigned by any code at runtime. Only
	 * MappingURI, TemplateURI, SectionCustomizeURI, BindingURI and the arrays and list declared
	 * final keep fixed references, and even then the array contents stay writable.
	 */
	public static String slideContentType = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";  //主文档Type
	public static String customXmlContentType = "application/xml"; //自定义XML
	public static String customXmlPropsContentType ="application/vnd.openxmlformats-officedocument.customXmlProperties+xml"; //自定义XML属性
	public static String documentRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide"; //主文档的rels关系
	public static String stylesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";//样式的rels关系
	public static String w_NSURI = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";//Word主文档URI
	public static String glossaryDocumentRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/glossaryDocument";//term文档rels关系
	public static String customXmlRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";//自定义XML关系
	public static String customXmlPropsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";//自定义XML属性关系
	public static String settingsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings";//设置的rels关系
	public static String ds_URI = "http://schemas.openxmlformats.org/officeDocument/2006/customXml";
	public static String numberingRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering";

	public  static String imageURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"; //图片URI
	public  static String picURI = "http://schemas.openxmlformats.org/drawingml/2006/picture";
	public  static String wpURI = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	public  static String aURI = "http://schemas.openxmlformats.org/drawingml/2006/main";
	public  static String rURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	/**
	 * bURI holds the same string as BindingURI, and rURI the same as r_NSURI, so either name of
	 * each pair gives an equal value.
	 */
	public  static String bURI = "http://mapping.word.org/2012/binding";
	public  static String oleObjectURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";
	public  static String hyperlinkURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
	public  static String headerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header";
	public  static String footerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";

	public static String r_NSURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	public static String oURI = "urn:schemas-microsoft-com:office:office";
	public static String vmlURI = "urn:schemas-microsoft-com:vml";

	/**
	 * The four placeholder names share the GBC prefix and differ only in the digit repeated after
	 * it: 0 for the full placeholder, up to 3 for the template one.
	 */
	public static String FullPlaceholderName = "GBC00000000000000000000000000000";
	public static String TablePlaceholderName = "GBC11111111111111111111111111111";
	public static String ParagraphPlaceholderName = "GBC22222222222222222222222222222";
	public static String TemplatePlaceholderName = "GBC33333333333333333333333333333";

	public static final String MappingURI = "http://mapping.word.org/2012/mapping";
	public static final String TemplateURI = "http://mapping.word.org/2012/template";
	public static final String SectionCustomizeURI = "http://mapping.word.org/2014/section/customize";
	public static final String BindingURI = "http://mapping.word.org/2012/binding";


	public static final String[] HeaderSuffix ={"（", "(", "[",":", "：","%"};
	public static final String[] HeaderSuffixPairs ={"（", "(", "[","）", ")","]",":", "：","%"};
	public static final char[] HeaderPrefixChars  = {'（', '(', '[',' ', '\u3000', '、','）', ')',']'};

	/**
	 * Seven runs of ten characters each are joined into one lookup string of 70 characters.
	 */
	public static String ChineseNumber =	"\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341"+
	 "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469"+
	 "\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229"+
	 "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d"+
	 "\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u2491"+
	 "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169"+
	 "\u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179";

	/**
	 * Computed once from ChineseNumber when the class initializes, so index 0 is the first
	 * character of the first run and index 69 is the last of the seventh. Reassigning
	 * ChineseNumber later does not change this array.
	 */
	public static char[] ChineseNumberChars = ChineseNumber.toCharArray();

	//key words
	public static final String[] KeyWords = new String[]{"其他","增加","减少"};
	/**
	 * Shares 其他 with KeyWords and adds 其它. CellKeyWords holds only 坏账, which also appears here.
	 */
	public static final String[] ChapterKeyWords = new String[]{"其他","其它","百分比","账龄","不重大","坏账"};
	public static final String[] CellKeyWords = new String[]{"坏账"};
	/**
	 * The final modifier fixes only the reference, and the list itself stays mutable. After
	 * loading, it holds a single two-element array added by the static block below.
	 */
	public static final List<String[]> groupKeyWords = new ArrayList<String[]>();

	static {
		groupKeyWords.add( new String[] { "本年比上年", "本期比上期"});
	}

	public static final String[] ConceptLabelSuffix = new String[]{"（详细披露）","信息详细披露", "详细披露","明细","明细情况","基本情况"};

	public static final String[] SeparateWords = new String[]{"母公司","个别","本公司","本行"};

	/**
	 * Every character of PercentChars also appears in ScaleSuffix, so a percent sign matches both
	 * checks.
	 */
	public static final char[] ScaleSuffix = "（） %()万千百亿元股﹪％‰".toCharArray();
	public static final char[] PercentChars = "%﹪％".toCharArray();   //百分数标识符
}
