/*
 * Indexes the numbering definitions found among this element's children and uses them to write
 * list-numbering attributes onto paragraph property elements. SdNum children are keyed by num id
 * and SdAbstractNum children by abstract id, and each num is then linked to the abstract
 * definition it names. Either prepare() or getNum() must run before getLevelFormat(), because the
 * lookup reads _nums and only those two methods fill it. processOpenXml() walks the pPr elements
 * of a SlideDocument in document order. For each one it resolves a level and num id, then copies
 * the next list string from the matching level format into gbicc: attributes.
 */
package org.dalvibex.slide.tagging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdNumbering extends XdmElement {
	private static final long serialVersionUID = 1L;
	final static QName abstractNumId = IQName.get("http://schemas.openxmlformats.org/presentationml/2006/main","abstractNumId");
	final static QName numId = IQName.get("http://schemas.openxmlformats.org/presentationml/2006/main","numId");
	final static QName ilvl = IQName.get("http://schemas.openxmlformats.org/presentationml/2006/main","ilvl");

	public SdNumbering(String prefix, String localName, String uri, XdmDocument doc) {
		super(prefix, localName, uri, doc);
	}

	/**
	 * Keyed by the num id string. It is filled by prepare() or lazily by getNum(), and
	 * getLevelFormat() reads it.
	 */
	private Map<String, SdNum> _nums = new HashMap<String, SdNum>();
	/**
	 * Keyed by abstract id; only prepare() fills it.
	 */
	private Map<String, SdAbstractNum> _abstractNums = new HashMap<String, SdAbstractNum>();

	/**
	 * Builds the index only while _nums is empty. The abstract lookup here is a local map, so
	 * _abstractNums stays untouched. If there are no num children, the scan repeats on every call.
	 */
	public SdNum getNum(String numId) {
		if (this._nums == null || this._nums.size() == 0) {
			synchronized (this) {
				if (this._nums == null)
					this._nums = new HashMap<String, SdNum>();
				Map<String, SdAbstractNum> mapTmp = new HashMap<String, SdAbstractNum>();
				XdmNode node = this.getFirstChild();
				while (node != null) {
					if (node.isElement()) {
						if (node instanceof SdAbstractNum) {
							SdAbstractNum objtmp = (SdAbstractNum) node;
							mapTmp.put(objtmp.getAbstractNumId(), objtmp);
						} else if (node instanceof SdNum) {
							SdNum objtmp = (SdNum) node;
							_nums.put(objtmp.getNumId(), objtmp);
						}
					}
					node = node.getNextSibling();
				}

				// A num whose abstract id has no match is linked to null here.
				for (SdNum objnum : this._nums.values()) {
					objnum.setAbstractNum(mapTmp.get(objnum.getAbstractNumId()));
				}
			}
		}
		return this._nums.get(numId);
	}

	/**
	 * Makes prepare() a one-time scan per instance.
	 */
	private boolean _prepared;

	public void prepare() {
		if (this._prepared == true)
			return;
		// Set before the scan, so any later call returns at once.
		this._prepared = true;
		XdmNode node = this.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdAbstractNum) {
					SdAbstractNum objabstract = (SdAbstractNum) node;
					if (objabstract != null)
						this._abstractNums.put(objabstract.getAbstractNumId(), objabstract);
				} else if (node instanceof SdNum) {
					SdNum objnum = (SdNum) node;
					if (objnum != null)
						this._nums.put(objnum.getNumId(), objnum);
				}
			}
			node = node.getNextSibling();
		}

		// 进行关联
		for (SdNum objnum : this._nums.values()) {
			String numId = objnum.getAbstractNumId();
			SdAbstractNum objabstract = this._abstractNums.get(numId);
			if (objabstract != null) {
				objnum.setAbstractNum(objabstract);
				objnum.prepare();
			}
		}
	}

	/**
	 * The int id is turned into its map key, for example 3 becomes "3". The result is null for an
	 * unknown id or when _nums has not been filled yet.
	 */
	public SlideCompiledLevelFormat getLevelFormat(int nIlvl, int nNumId) {
		SdNum objnum = this._nums.get(String.valueOf(nNumId));
		if (objnum != null)
			return objnum.GetLevelFormat(nIlvl);
		return null;
	}
	
	public SlideCompiledLevelFormat getLevelFormat(int nIlvl, String nNumId) {
		SdNum objnum = this._nums.get(nNumId);
		if (objnum != null)
			return objnum.GetLevelFormat(nIlvl);
		return null;
	}

	public void processOpenXml(SlideDocument doc) {
		try {
			// Declares the gbicc prefix on the root element so that the gbicc: attributes set
			// below are bound to a namespace.
			doc.getDocumentElement().setAttribute("xmlns:gbicc", "http://www.gbicc.net");
			List<XdmElement> pPrList = XdmHelper.GetTypedChildren(doc.getDocumentElement(), "pPr");
			for (XdmElement pPr : pPrList) {
				XdmElement pnumPr = pPr.element(SlideDocument.numPr);
				// -1 marks a value not yet resolved. Both values must be resolved before a level
				// format is looked up.
				int nIlvl = -1;
				int nNumId = -1;
				if (pnumPr != null) {
					XdmElement plvl = pnumPr.element(SlideDocument.ilvl);
					if (plvl != null)
						nIlvl = Integer.parseInt(plvl.getAttributeValue(XdmConstants.val));
					XdmElement pnumid = pnumPr.element(SlideDocument.numId);
					String strtmp = pnumid.getAttributeValue(XdmConstants.val);
					nNumId = Int32.parse(strtmp, -1);
				}

				// 获取ilvl和numId
				if (nIlvl == -1 || nNumId == -1) {
					XdmElement pStyle = pPr.element(SlideDocument.pStyle);
					if (pStyle != null) {
						SdStyle objstyle = null;
						String strval = pStyle.getAttributeValue(XdmConstants.val);
						SdStyles pStyles = (SdStyles) doc.getStylesDocument().getDocumentElement();
						if (pStyles != null && pStyles._styles.containsKey(strval)) {
							objstyle = pStyles._styles.get(strval);
							if (objstyle != null) {
								if (nIlvl == -1) {
									nIlvl = objstyle.getOutlineLvl();
								}
								if (nNumId == -1) {
									nNumId = objstyle.getNumId();
								}
							}
						}
					}
				}

				if (nIlvl == -1 || nNumId == -1)
					continue;

				// A pPr holding a sectPr at level 0 gets no numbering attributes.
				if (pPr.element(SlideDocument.sectPr) != null && nIlvl == 0)
					continue;

				SlideCompiledLevelFormat lvlformat = this.getLevelFormat(nIlvl, nNumId);
				if (lvlformat != null) {
					String listStrVal = null;
					listStrVal = lvlformat.GetNextListString();
					// Attributes are written only for a non-empty list string. numFmt keeps just
					// the first character of the format's string form.
					if (!StringUtils.isEmpty(listStrVal)) {
						pPr.setAttribute("gbicc:listString", listStrVal);
						pPr.setAttribute("gbicc:numText", lvlformat.LevelText);
						pPr.setAttribute("gbicc:numFmt", lvlformat.numFormat.toString().substring(0, 1));
						pPr.setAttribute("gbicc:numVal", String.valueOf(lvlformat.getCurrentValue()));
						pPr.setAttribute("gbicc:numId", String.valueOf(nNumId));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
