/*
 * Holds section properties and resolves the section's header text. Each header reference child's
 * rId leads through the document part's relationships to a package part. The part's file name is
 * then matched against the base URI file names of the owner's header documents.
 */
package org.dalvibex.word.tagging;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * <b>sectPr(Container for Section Properties)</b><br>
 * Specifies the section properties to apply to the preceding section in the document.<br>
 */
public class WdSectPr extends WdElement {

	private static final long serialVersionUID = 1L;
	
	private String _headerText;
	
	public WdSectPr(String prefix, String localName, String namespaceURI, WordDocument wdDocument) {
		super(prefix, localName, namespaceURI, wdDocument);
	}
	
	/**
	 * 获取页眉文字
	 * @return
	 */
	public String getHeaderText() {
		// Only a found text is cached. When no header matches, the result stays null and the whole
		// lookup runs again on the next call.
		if (_headerText != null) {
			return _headerText;
		}
		
		WordDocument owner = this.getOwnerDocument();
		for(XdmElement e : this.elements()) {
			if (e instanceof WdHeaderReference) {
				WdHeaderReference href = (WdHeaderReference)e;
				String rid = href.getAttributeValue(WordDocument.rId);
				if (!StringUtils.isEmpty(rid)) {
					PackageRelationship rp = owner.getDocumentPart().getRelationship(rid);
					try {
						// A missing relationship or part skips this reference. An
						// InvalidFormatException is printed and the loop moves on to the next
						// reference.
						PackagePart part = (rp != null) ? owner.getDocumentPart().getRelatedPart(rp): null;
						if (part != null) {
							String name = IOHelper.getFileName(part.getPartName().getURI().toASCIIString());
							Iterator<?> iterator = owner.getHeaderDocuments().iterator();
							while (iterator.hasNext()) {
								XdmDocument doc = (XdmDocument)iterator.next();
								// Header documents are matched by file name only, compared with
								// StringUtils.equals, so folder parts of the two URIs are ignored.
								if (StringUtils.equals(name, IOHelper.getFileName(doc.getBaseURI()))) {
									_headerText = doc.getInnerText();
									return _headerText;
								}
							}
						}
					} catch (InvalidFormatException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return _headerText;
	}
}
