/*
 * Holds the shared behaviour of revision elements: it reads the author and date attributes and
 * finds the control the revision belongs to by walking up the ancestors.
 */
package org.dalvibex.word.tagging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

class WdRevisionElement extends WdElement implements IWordRevision {

	private static final long serialVersionUID = 1L;

	WdRevisionElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	@Override
	public IWordControl getOwnerControl() {
		// The walk goes upward until one of two matches. A cell counts only if its target control
		// has a non-empty tag; otherwise the walk continues above that cell. The first enclosing
		// content control is returned as it is.
		XdmElement e = this.getParent();
		while (e != null) {
			if (e instanceof WdCell) {
				WdCell cell = (WdCell)e;
				if (cell != null) {
					IWordControl ctrl = ((WdCell) e).getTargetControl();
					if (ctrl != null && !StringUtils.isEmpty(ctrl.getTag())) {
						return ctrl;
					}
				}
			}
			else if (e instanceof WdContentControl) {
				return (WdContentControl)e;
			}
			e = e.getParent();
		}
		
		return null;
	}
	
	@Override
	public String getAuthor() {
		return this.getAttributeValue(WordDocument.author);
	}
	
	@Override
	public Date getRevisionDate() {
		String date = this.getAttributeValue(WordDocument.date);
		if (!StringUtils.isEmpty(date)) {
			// 'Z' is matched as literal text rather than read as a zone, so the time is
			// interpreted in the JVM's default time zone. A value that does not match the pattern
			// prints the exception and gives null.
			SimpleDateFormat m = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			try {
	            return m.parse(date);
            } catch (ParseException e) {
	            e.printStackTrace();
	            return null;
            }
		}
		else {
		    return null;
        }
		
	}
	
	public static void main(String[] args) throws ParseException {
		SimpleDateFormat m = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		System.out.println(m.parse("2006-01-01T10:00:00"));
	}
}
