/*
 * Package-private copy of the text tables from SlideConstants, with the same values, plus
 * applyHighlight, which gives an element's run properties a yellow highlight. applyHighlight first
 * guarantees an rPr child, creating and prepending one when absent. It then updates or adds the
 * highlight entry, so the second search always runs on an existing rPr.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

final class SlideTextResources {

	static final String[] HeaderSuffix ={"（", "(", "[",":", "：","%"};
	static final String[] HeaderSuffixPairs ={"（", "(", "[","）", ")","]",":", "：","%"};
	static final char[] HeaderPrefixChars  = {'（', '(', '[',' ', '\u3000', '、','）', ')',']'};

	/**
	 * Not final, unlike the arrays around it. ChineseNumberChars is taken from it once when the
	 * class loads.
	 */
	static String ChineseNumber =	"\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341"+
	 "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469"+
	 "\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229"+
	 "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d"+
	 "\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u2491"+
	 "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169"+
	 "\u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179";

	static char[] ChineseNumberChars = ChineseNumber.toCharArray();

	//key words
	static final String[] KeyWords = new String[]{"其他","增加","减少"};
	static final String[] ChapterKeyWords = new String[]{"其他","其它","百分比","账龄","不重大","坏账"};
	static final String[] CellKeyWords = new String[]{"坏账"};
	static final List<String[]> groupKeyWords = new ArrayList<String[]>();

	static {
		groupKeyWords.add( new String[] { "本年比上年", "本期比上期"});
	}

	static final String[] ConceptLabelSuffix = new String[]{"（详细披露）","信息详细披露", "详细披露","明细","明细情况","基本情况"};

	static final String[] SeparateWords = new String[]{"母公司","个别","本公司","本行"};

	static final char[] ScaleSuffix = "（） %()万千百亿元股﹪％‰".toCharArray();
	static final char[] PercentChars = "%﹪％".toCharArray();   //百分数标识符

	static void applyHighlight(XdmNode p, boolean keepLeadSpaces) {
		XdmElement rPr = null;
		
		XdmNode child = p.getFirstChild();
		while (child != null) 
		{
			if (child.isElement() && child.getLocalName() == "rPr") {
				rPr = (XdmElement)child;
				break;
			}
			child = child.getNextSibling();
		}
		
		// Prepending places the new rPr ahead of any existing children of p.
		if (rPr == null) {
			rPr = (XdmElement)p.getOwnerDocument().createElement("w", "rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			p.prependChild(rPr);
		}	
		
		XdmNode highlight = null;
		boolean isFind = false;
		child = rPr.getFirstChild();
		while (child != null) 
		{
			// Only the first highlight child is updated, and its val becomes yellow whatever it
			// held before.
			if (child.isElement() && child.getLocalName() == "highlight") {
				isFind = true;
				((XdmElement)child).setAttribute(SlideDocument.val, "yellow");
				break;
			}
			child = child.getNextSibling();
		}
		// When no highlight exists, a new one is appended at the end of rPr, after any other run
		// properties.
		if (!isFind) {
			highlight = p.getOwnerDocument().createElement("w", "highlight", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			((XdmElement)highlight).setAttribute(SlideDocument.val, "yellow");
			rPr.appendChild(highlight);
		}
	}
    
}
