package org.dalvibex.word.tagging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Root of numbering.xml. Maps nums and abstract nums by id, so a paragraph's numId and ilvl can
 * be resolved to a level, and writes the list strings of numbered paragraphs.
 */
public class WdNumbering extends XdmElement {
	private static final long serialVersionUID = 1L;
	static final QName abstractNumId = IQName.get(WordConstants.w_NSURI, "abstractNumId");
	static final QName numId = IQName.get(WordConstants.w_NSURI, "numId");
	static final QName ilvl = IQName.get(WordConstants.w_NSURI, "ilvl");
	static final QName startOverride = IQName.get(WordConstants.w_NSURI, "startOverride");
	private static final QName numText = IQName.get("http://www.gbicc.net", "numText");
	private static final QName numFmt = IQName.get("http://www.gbicc.net", "numFmt");
	private static final QName numVal = IQName.get("http://www.gbicc.net", "numVal");
	private static final QName gbiccNumId = IQName.get("http://www.gbicc.net", "numId");

	public WdNumbering(String prefix, String localName, String uri, XdmDocument doc) {
		super(prefix, localName, uri, doc);
	}

	private Map<String, WdNum> _nums;
	private Map<String, WdAbstractNum> _abstractNums;

	/**
	 * Builds the maps once and links each num to its abstract numbering; a num whose
	 * abstractNumId has no match gets null.
	 */
	public void prepare() {
		if (_nums != null)
			return;
		_nums = new HashMap<String, WdNum>();
		_abstractNums = new HashMap<String, WdAbstractNum>();
		for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof WdAbstractNum) {
				WdAbstractNum abs = (WdAbstractNum) node;
				_abstractNums.put(abs.getAbstractNumId(), abs);
			} else if (node instanceof WdNum) {
				WdNum num = (WdNum) node;
				_nums.put(num.getNumId(), num);
			}
		}
		for (WdNum num : _nums.values()) {
			num.setAbstractNum(_abstractNums.get(num.getAbstractNumId()));
		}
	}

	public WdNum getNum(String numId) {
		prepare();
		return _nums.get(numId);
	}

	/**
	 * The visible level text of numId at level ilvl (see WdNum.getVisualLvlText); null when
	 * either is unknown.
	 */
	public String getVisualLvlText(String numId, String ilvl) {
		WdNum num = getNum(numId);
		int level = Int32.parse(ilvl, -1);
		return num != null && level > -1 ? num.getVisualLvlText(level) : null;
	}

	private static String nextId(Iterable<String> ids) {
		int max = 0;
		for (String id : ids) {
			max = Math.max(max, Int32.parse(id, 0));
		}
		return Integer.toString(max + 1);
	}

	/**
	 * Adds a num with the next free numId that numbers like source (its lvlOverrides are
	 * copied). When source belongs to another document, its abstract numbering is copied too,
	 * under the next free abstractNumId and ahead of the nums as numbering.xml requires. Null
	 * when source has no abstract numbering or the copy fails.
	 */
	public WdNum createNum(WdNum source) {
		prepare();
		WdAbstractNum abs = source.getAbstractNum();
		if (abs == null)
			return null;
		XdmDocument doc = getOwnerDocument();
		WdNum firstNum = null;
		WdNum lastNum = null;
		for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof WdNum) {
				if (firstNum == null)
					firstNum = (WdNum) node;
				lastNum = (WdNum) node;
			}
		}
		String absId = abs.getAbstractNumId();
		try {
			if (abs.getOwnerDocument() != doc) {
				XdmNode copy = doc.importNode(abs, true);
				if (!(copy instanceof WdAbstractNum))
					return null;
				abs = (WdAbstractNum) copy;
				absId = nextId(_abstractNums.keySet());
				abs.setAbstractNumId(absId);
				if (firstNum != null)
					insertBefore(abs, firstNum);
				else
					appendChild(abs);
				_abstractNums.put(absId, abs);
			}
			XdmNode copy = doc.importNode(source, true);
			if (!(copy instanceof WdNum))
				return null;
			WdNum num = (WdNum) copy;
			String id = nextId(_nums.keySet());
			num.setAttribute(numId, id);
			XdmElement absRef = num.element(abstractNumId);
			if (absRef != null)
				absRef.setAttribute(WordDocument.val, absId);
			num.setAbstractNum(abs);
			if (lastNum != null)
				insertAfter(num, lastNum);
			else
				appendChild(num);
			_nums.put(id, num);
			if (doc instanceof NumberingDocument)
				((NumberingDocument) doc).setModified(true);
			return num;
		} catch (DataModelException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Tags every numbered paragraph of doc with gbicc list attributes on its pPr: listString (the
	 * text Word shows, e.g. "1.2"), numText (the level text), numFmt (first letter of the
	 * format), numVal and numId. numId and ilvl come from numPr, else from the paragraph style.
	 * Counters run per abstract numbering in document order; a higher level restarts the lower
	 * ones, and a num's startOverride restarts its level when the num is first used.
	 */
	public void processOpenXml(WordDocument doc) {
		XdmElement root = doc.getDocumentElement();
		if (root == null)
			return;
		prepare();
		root.setAttribute("xmlns:gbicc", "http://www.gbicc.net");
		Map<WdAbstractNum, int[]> counters = new HashMap<WdAbstractNum, int[]>();
		Map<WdNum, Boolean> usedNums = new HashMap<WdNum, Boolean>();
		List<XdmElement> pPrs = XdmHelper.GetTypedChildren(root, WordDocument.pPr);
		for (XdmElement pPr : pPrs) {
			if (!(pPr.getParent() instanceof WdParagraph))
				continue;
			String id = null;
			int level = -1;
			XdmElement numPr = pPr.element(WordDocument.numPr);
			if (numPr != null) {
				XdmElement e = numPr.element(WordDocument.numId);
				id = e != null ? e.getAttributeValue(WordDocument.val) : null;
				e = numPr.element(WordDocument.ilvl);
				level = e != null ? Int32.parse(e.getAttributeValue(WordDocument.val), -1) : -1;
			}
			XdmElement pStyle = pPr.element(WordDocument.pStyle);
			if ((StringUtils.isEmpty(id) || level == -1) && pStyle != null) {
				WdStyle style = doc.getStyleById(pStyle.getAttributeValue(WordDocument.val));
				if (style != null) {
					if (StringUtils.isEmpty(id) && style.getNumId(true) > -1)
						id = Integer.toString(style.getNumId(true));
					if (level == -1)
						level = style.getOutlineLvl();
				}
			}
			WdNum num = StringUtils.isEmpty(id) ? null : getNum(id);
			if (num == null || num.getAbstractNum() == null)
				continue;
			if (level < 0 || level > 8)
				level = 0;
			WdLvl lvl = num.getLevel(Integer.toString(level));
			if (lvl == null)
				continue;

			int[] values = counters.get(num.getAbstractNum());
			if (values == null) {
				values = new int[9];
				for (int i = 0; i < 9; i++) {
					WdLvl l = num.getLevel(Integer.toString(i));
					values[i] = (l != null ? l.getStart() : 1) - 1;
				}
				counters.put(num.getAbstractNum(), values);
			}
			if (usedNums.put(num, Boolean.TRUE) == null) {
				for (int i = 0; i < 9; i++) {
					int start = num.getStartOverride(i);
					if (start > -1)
						values[i] = start - 1;
				}
			}
			values[level]++;
			for (int i = level + 1; i < 9; i++) {
				WdLvl l = num.getLevel(Integer.toString(i));
				values[i] = (l != null ? l.getStart() : 1) - 1;
			}

			String text = lvl.getLvlText();
			String listString = text;
			for (int i = 0; i <= level; i++) {
				String placeholder = "%" + (i + 1);
				if (listString.contains(placeholder)) {
					WdLvl l = i == level ? lvl : num.getLevel(Integer.toString(i));
					int value = i == level ? values[i] : Math.max(values[i], l != null ? l.getStart() : 1);
					listString = StringUtils.replace(listString, placeholder, l != null ? l.format(value) : Integer.toString(value));
				}
			}
			if (StringUtils.isEmpty(listString))
				continue;
			pPr.setAttribute(WordDocument.listString, listString);
			pPr.setAttribute(numText, text);
			pPr.setAttribute(numFmt, lvl.getNumFormat().toString().substring(0, 1));
			pPr.setAttribute(numVal, Integer.toString(values[level]));
			pPr.setAttribute(gbiccNumId, id);
		}
	}
}
