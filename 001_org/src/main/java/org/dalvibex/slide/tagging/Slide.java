/*
 * Holds one slide part of a presentation package as an XML tree and indexes the content-control
 * elements in it. Loading parses the part through an SdInputFactory reader. createElement turns
 * sp, pic, tc and tr elements into SdContentControl objects collected in controls, and turns tbl
 * elements into SdTable objects collected in _tables. getContentControl builds the tagControls and
 * idControls maps from that list on its first call, and every name lookup and addNewTagControls
 * call it first. Controls created after that first build reach the maps only through
 * addNewTagControls. removeControlsOnly unwraps controls and drops them from both maps.
 */
package org.dalvibex.slide.tagging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * <p>
 * Slide is an XML document that represents one slide part of a PresentationML package in Microsoft open XML.
 * </p>
 */
public class Slide extends XdmDocument {
	/**
	 * Supplies the package and the tag mapping; getPackage and the '$' tag handling in
	 * getContentControl both dereference it.
	 */
	private SlideDocument ownerDocument;
	private String slideName;

	private PackagePart packagePart;
	/**
	 * Filled by createElement with every tbl element it makes in the DrawingML namespace;
	 * getTables hands out this live list, not a copy.
	 */
	private List<SdTable> _tables = new ArrayList<SdTable>();

	List<SdTable> getTables() {
		return this._tables;
	}

	public Slide(SlideDocument ownerDocument, PackagePart part) {
		this.ownerDocument = ownerDocument;
		this.packagePart = part;
		// With no part the name is empty rather than null.
		slideName = part != null ? part.getPartName().getName() : "";
	}

	@Override
	public SlideDocument getOwnerDocument() {
		return ownerDocument;
	}

	public void setOwnerDocument(SlideDocument ownerDocument) {
		this.ownerDocument = ownerDocument;
	}

	public String getSlideName() {
		return slideName;
	}

	public void setSlideName(String slideName) {
		this.slideName = slideName;
	}

	public OPCPackage getPackage() {
		return ownerDocument.getPackage();
	}

	/**
	 * Every element createElement makes into an SdContentControl lands here; getContentControl
	 * indexes this list only once, and removeControlsOnly empties it.
	 */
	private List<SdContentControl> controls = new ArrayList<SdContentControl>();

	/**
	 * Returns related open XML part.
	 */
	public PackagePart getDocumentPart() {
		return packagePart;
	}

	public void setDocumentPart(PackagePart value) {
		packagePart = value;
	}

	public void load(PackagePart part) throws XMLStreamException, IOException {
		this.packagePart = part;
		// A null part clears packagePart but leaves the old slide name and tree as they were.
		if (part != null) {
			this.slideName = part.getPartName().getName();
			// The try-with-resources closes the part stream once parsing ends, even when parsing
			// throws.
			try (InputStream in = part.getInputStream()) {
				load(in);
			}
		}

	}

	@Override
	public void load(InputStream inStream) throws XMLStreamException {
		// The reader is closed in the finally block whether or not parsing succeeds; closing a
		// StAX reader does not close the stream, which stays with the caller.
		XMLStreamReader reader = new SdInputFactory().createXMLStreamReader(inStream);
		try {
			load(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Creates a content control.
	 * 
	 * @return the new instance of ContentControl
	 * @postcondition The new instance of ContentControl is created.
	 */
	public SdContentControl createContentControl() {
		return createContentControl("");
	}

	/**
	 * Creates a content control.
	 * 
	 * @param tag_val
	 *            the tag value of the content control; null is treated as empty.
	 * @return the new instance of ContentControl
	 * @postcondition The new instance of ContentControl with a tag sub element is created.
	 */
	public SdContentControl createContentControl(String tag_val) {
		// The control is built directly, not via createElement, so it is neither in controls nor
		// in the tag map; addNewTagControls must be called before lookups can find it. Its sdt,
		// sdtPr, tag and sdtContent elements all use the w prefix with the PresentationML
		// namespace.
		SdContentControl sdControl = new SdContentControl("w", "sdt",
				"http://schemas.openxmlformats.org/presentationml/2006/main", this);
		XdmElement sdtPr = this.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
		sdControl.appendChild(sdtPr);
		XdmElement tag = new XdmElement("w", "tag", "http://schemas.openxmlformats.org/presentationml/2006/main", this);
		tag.setAttribute(SlideDocument.val, tag_val == null ? "" : tag_val);
		sdtPr.appendChild(tag);
		XdmElement sdtContent = this.createElement("w", "sdtContent",
				"http://schemas.openxmlformats.org/presentationml/2006/main");
		sdControl.appendChild(sdtContent);
		return sdControl;
	}

	/**
	 * Appends to the caller's list, unlike the overloads that return a new list, and has no
	 * empty-name check; a name with no entry adds nothing.
	 */
	public void getContentControlsFromName(String name, XdmElement container, List<SdContentControl> controls) {
		// The call only forces the tag and id maps to be built; its return value is ignored here
		// and in the other lookups.
		if (tagControls == null) {
			getContentControl(name, "");
		}
		Object selectedControl = tagControls.get(name);
		if (selectedControl != null) {
			if (selectedControl instanceof SdContentControl) {
				SdContentControl control = (SdContentControl) selectedControl;
				// Only controls that isLogicDecedantOf reports as under container are kept, so an
				// entry outside it yields nothing.
				if (control.isLogicDecedantOf(container)) {
					controls.add((SdContentControl) selectedControl);
				}
			} else if (selectedControl instanceof SdContentControl[]) {
				SdContentControl[] _controls = (SdContentControl[]) selectedControl;
				for (SdContentControl control : _controls) {
					if (control.isLogicDecedantOf(container)) {
						controls.add(control);
					}
				}
				return;
			}
		}
		return;
	}

	/**
	 * Returns the content controls that have the same tag value and are located in the container.
	 * 
	 * @postcondition Get the content controls that have the same tag value and are located in the container.
	 */
	public List<SdContentControl> getContentControlsFromName(String name, XdmElement container) {
		ArrayList<SdContentControl> controls = new ArrayList<SdContentControl>();
		// A null or empty name returns an empty list without building the maps.
		if (StringUtils.isEmpty(name))
			return controls;
		SdContentControl selectedControl = null;
		if (tagControls == null) {
			getContentControl(name, "");
		}
		Object control = tagControls.get(name);
		if (control != null) {
			if (control instanceof SdContentControl) {
				SdContentControl control2 = (SdContentControl) control;
				if (control2.isLogicDecedantOf(container)) {
					controls.add(control2);
				}
			} else if (control instanceof SdContentControl[]) {
				SdContentControl[] _controls = (SdContentControl[]) control;
				for (SdContentControl control2 : _controls) {
					if (control2.isLogicDecedantOf(container)) {
						controls.add(control2);
					}
				}
				return controls;
			}
		}
		return controls;
	}


	
	/**
	 * Returns the content controls that have the same tag value.
	 * 
	 * @postcondition Get the content controls that have the same tag value.
	 */
	public List<SdContentControl> getContentControlsFromName(String name) {
		ArrayList<SdContentControl> controls = new ArrayList<SdContentControl>();
		if (StringUtils.isEmpty(name))
			return controls;
		SdContentControl selectedControl = null;
		if (tagControls == null) {
			getContentControl(name, "");
		}
		Object control = tagControls.get(name);
		if (control != null) {
			if (control instanceof SdContentControl) {
				SdContentControl control2 = (SdContentControl) control;
				// Unlike the container overload, this one binds each returned control to this
				// slide.
				control2.setSlide(this);
				controls.add(control2);
			} else if (control instanceof SdContentControl[]) {
				SdContentControl[] _controls = (SdContentControl[]) control;
				for (SdContentControl control2 : _controls) {
					control2.setSlide(this);
					controls.add(control2);
				}
				return controls;
			}
		}
		return controls;
	}

	/**
	 * Returns the current instance of ContentControl by tag value and id value.
	 * 
	 * @return the content control with the specific tag value and id value.
	 * @postcondition Get the content control with the specific tag value and id value.
	 */
	private Map<String, Object> idControls;
	/**
	 * Both maps hold either one SdContentControl or an SdContentControl[] per key once the key
	 * repeats, so readers must test for both shapes; they stay null until getContentControl first
	 * runs.
	 */
	private Map<String, Object> tagControls;

	public IContentControl getContentControl(String tagKey, String idKey) {
		if (idControls == null) {
			idControls = new HashMap<String, Object>();
			tagControls = new HashMap<String, Object>();
			// Controls are filed in list order by id and by tag; a control with both is in both
			// maps, and one with neither is not indexed.
			for (SdContentControl control : controls) {
				String id = control.getId();
				String tag = control.getTag();
				if (!StringUtils.isEmpty(id)) {
					Object pathVal = idControls.get(id);
					// A first hit stores the control alone, a second turns the entry into a
					// two-element array, and later hits append, so three controls sharing id "7"
					// end as [c1, c2, c3].
					if (pathVal == null) {
						idControls.put(id, control);
					} else if (pathVal instanceof SdContentControl) {
						idControls.put(id, new SdContentControl[] { (SdContentControl) pathVal, control });
					} else {
						SdContentControl[] pathV = (SdContentControl[]) pathVal;
						pathV = (SdContentControl[]) ArrayUtil.append(pathV, control, SdContentControl.class);
						idControls.put(id, pathV);
					}
				}
				if (!StringUtils.isEmpty(tag)) {
					// Tags starting with '$' are looked up in the owner document's mapping; when
					// it gives a non-empty name, the control is filed under that name and told it
					// via setCustomTag, so lookups must use the mapped name, not the raw tag.
					if (tag.startsWith("$")) {
						IMapInfo mapInfo = getOwnerDocument().getMapping().getMapping(tag);
						if (mapInfo != null && StringUtils.isNotEmpty(mapInfo.getName())) {
							tag = mapInfo.getName();
							// map canonical name to contentcontrol
							control.setCustomTag(tag);
						}
					}
					Object pathVal = tagControls.get(tag);
					if (pathVal == null) {
						tagControls.put(tag, control);
					} else if (pathVal instanceof SdContentControl) {
						tagControls.put(tag, new SdContentControl[] { (SdContentControl) pathVal, control });
					} else {
						SdContentControl[] pathV = (SdContentControl[]) pathVal;
						pathV = (SdContentControl[]) ArrayUtil.append(pathV, control, SdContentControl.class);
						tagControls.put(tag, pathV);
					}
				}
			}
		}
		// Tag lookup wins over id lookup; when a key holds several controls the first one filed is
		// returned, and it is bound to this slide before returning.
		if (tagKey != null) {
			Object selectedControl = tagControls.get(tagKey);
			if (selectedControl != null) {
				SdContentControl control = selectedControl instanceof SdContentControl ? (SdContentControl) selectedControl
						: ((SdContentControl[]) selectedControl)[0];
				control.setSlide(this);
				return control;
			}
		}
		if (idKey != null) {
			Object selectedControl = idControls.get(idKey);
			if (selectedControl != null) {
				SdContentControl control = selectedControl instanceof SdContentControl ? (SdContentControl) selectedControl
						: ((SdContentControl[]) selectedControl)[0];
				control.setSlide(this);
				return control;
			}
		}
		return null;
	}

	public SdTable CreateTable() {
		return new SdTable("a", "tbl", "http://schemas.openxmlformats.org/drawingml/2006/main", this);
	}

	public XdmElement CreateRun() {
		return this.createElement("a", "r", "http://schemas.openxmlformats.org/drawingml/2006/main");
	}

	public SdParagraph CreateParagraph() {
		return new SdParagraph("a", "p", "http://schemas.openxmlformats.org/drawingml/2006/main", this);
	}

	/**
	 * The p:spTree element is wrapped as an SdParagraph.
	 */
	public SdParagraph CreateBody() {
		return new SdParagraph("p", "spTree", "http://schemas.openxmlformats.org/presentationml/2006/main", this);
	}

	public SdRow CreateRow() {
		return new SdRow("a", "tr", "http://schemas.openxmlformats.org/drawingml/2006/main", this);
	}

	public SdCell CreateCell() {
		return new SdCell("a", "tc", "http://schemas.openxmlformats.org/drawingml/2006/main", this);
	}

	/**
	 * Uses the a prefix with the PresentationML namespace and goes through this class's
	 * createElement override.
	 */
	public XdmElement CreateWdElement(String localName) {
		return this.createElement("a", localName, "http://schemas.openxmlformats.org/presentationml/2006/main");
	}

	public XdmElement CreateText(String text) {
		XdmElement xdm = this.createElement("a", "t", "http://schemas.openxmlformats.org/drawingml/2006/main");
		xdm.setInnerText(text);
		return xdm;
	}

	/**
	 * Returns the first control filed under the tag, or null when none is.
	 */
	public SdContentControl getContentControlFromName(String name) {
		SdContentControl selectedControl = null;
		if (tagControls == null) {
			getContentControl(name, "");
		}
		Object control = tagControls.get(name);
		if (control != null) {
			if (control instanceof SdContentControl) {
				return (SdContentControl) control;
			} else if (control instanceof SdContentControl[]) {
				SdContentControl[] _controls = (SdContentControl[]) control;
				return _controls.length > 0 ? _controls[0] : null;
			}
		}
		return null;
	}

	/**
	 * Files a control made after the maps were built: it is bound to this slide and filed under
	 * its tag, and a control already filed is not added twice by identity. A null control returns
	 * at once; a null tag returns after binding.
	 */
	public void addNewTagControls(SdContentControl cc) {
		if (cc == null)
			return;
		cc.setSlide(this);
		String tag = cc.getTag();
		if (tag == null)
			return;
		if (tagControls == null) {
			// Called only to build the maps; the result is ignored.
			getContentControl("", "");
		}
		String key = tag;
		Object pathVal = tagControls.get(key);
		if (pathVal == null) {
			tagControls.put(key, cc);
		} else if (pathVal instanceof SdContentControl) {
			if (pathVal != cc)
				tagControls.put(key, new SdContentControl[] { (SdContentControl) pathVal, cc });
		} else {
			SdContentControl[] pathV = (SdContentControl[]) pathVal;
			if (!ArrayUtils.contains(pathV, cc)) {
				pathV = (SdContentControl[]) ArrayUtil.append(pathV, cc);
				tagControls.put(key, pathV);
			}
		}
		// also register the control under the tag without its '@' suffix
		int loc = tag.lastIndexOf('@');
		// For tag "price@2" the control is also filed under "price", splitting at the last '@', so
		// lookups by the plain name find it too.
		if (loc != -1) {
			key = tag.substring(0, loc);
			pathVal = tagControls.get(key);
			if (pathVal == null) {
				tagControls.put(key, cc);
			} else if (pathVal instanceof SdContentControl) {
				if (pathVal != cc)
					tagControls.put(key, new SdContentControl[] { (SdContentControl) pathVal, cc });
			} else {
				SdContentControl[] pathV = (SdContentControl[]) pathVal;
				if (!ArrayUtils.contains(pathV, cc)) {
					pathV = (SdContentControl[]) ArrayUtil.append(pathV, cc);
					tagControls.put(key, pathV);
				}
			}
		}
		// nested content controls
		List<XdmElement> elements = XdmHelper.descendants(cc, SlideDocument.sdt);
		// Each descendant sdt that is an SdContentControl is registered recursively with its own
		// '@' alias; the identity checks stop a control reached more than once from being filed
		// twice.
		for (XdmElement ele : elements) {
			if (ele instanceof SdContentControl) {
				addNewTagControls((SdContentControl) ele);
			}
		}
	}

	/**
	 * Returns true whenever no InvalidOperationException is thrown, even when the convert text is
	 * empty or cc has no parent and nothing is replaced; only that exception is logged and turned
	 * into false.
	 */
	public final boolean replaceContentInDocument(SdContentControl cc, IControlRegion section) {
		try {
			if (!StringUtils.isEmpty(section.getConvertText())) {
				// create a new paragraph with a run holding the converted text
				XdmElement paragraph = this.CreateParagraph();
				XdmNode runNode = paragraph.appendChild(this.CreateRun());
				XdmElement run = runNode instanceof XdmElement ? (XdmElement) runNode : null;
				if (run != null) {
					run.appendChild(this.CreateText(section.getConvertText()));
				}
				XdmElement parent = cc.getParent();
				if (parent != null) {
					// The new paragraph takes cc's place in the tree, while cc stays in controls
					// and in the maps.
					parent.replaceChild(paragraph, cc);
				}
			}
			return true;
		} catch (InvalidOperationException ex) {
			LoggingService.Error(ex);
		}
		return false;
	}

	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		String namespace = namespaceURI;
		if (namespace == "http://schemas.openxmlformats.org/drawingml/2006/main") {
			if (localName == "tc" || localName == "tr") {
				SdContentControl cc = new SdContentControl(prefix, localName, namespace, this);
				cc.setSlide(this);
				// Adding to controls here is what makes the element visible to getContentControl's
				// indexing.
				controls.add(cc);
				return cc;
			}
			if (localName == "tbl") {
				SdTable tb = new SdTable(prefix, localName, namespace, this);
				this._tables.add(tb);
				return tb;
			}
			if (localName == "r") {
				return new SdR(prefix, localName, namespace, this);
			}
			if (localName == "p") {
				return new SdParagraph(prefix, localName, namespace, this);
			}
		}
		if (namespace == "http://schemas.openxmlformats.org/presentationml/2006/main") {
			if (localName == "sp" || "pic".equals(localName)) {
				SdContentControl cc = new SdContentControl(prefix, localName, namespace, this);
				cc.setSlide(this);
				controls.add(cc);
				return cc;
			}
			if (localName == "style") {
				return new SdStyle(prefix, localName, namespace, this);
			}
		}
		return super.createElement(prefix, localName, namespace);
	}

	/**
	 * Detaches cc from its parent but keeps it in controls and the maps; false means it had no
	 * parent.
	 */
	public final boolean removeContentInDocument(SdContentControl cc) {
		XdmElement parent = cc.getParent();
		if (parent != null) {
			parent.removeChild(cc);
			return true;
		}
		return false;
	}

	/**
	 * Removes all content controls mark but keeps the original contents.
	 * 
	 * @postcondition Removes all content controls mark in the current document.
	 */
	public void removeControlsOnly() {
		// Only controls with both an sdtContent child and a parent are unwrapped; the rest stay in
		// the tree and in any built map, though they still leave the list when it is cleared.
		for (SdContentControl sdControl : controls) {
			XdmElement parent = sdControl.getParent();
			XdmElement sdtContent = sdControl.element(SlideDocument.sdtContent);
			if (sdtContent != null && parent != null) {
				XdmNode lastElement = sdControl;
				boolean is_first = true;
				// Each pass reads sdtContent's first child again, so the loop depends on every
				// insert or append moving that child out of sdtContent; it ends once sdtContent is
				// empty.
				for (XdmNode firstChildNode = sdtContent.firstChild(); firstChildNode != null; firstChildNode = sdtContent
						.firstChild()) {
					// Non-element nodes and everything after the first element go before
					// lastElement, which starts as the control itself, or go to the end of parent
					// when lastElement is null.
					if (!is_first || firstChildNode.getNodeType() != XdmNodeType.Element) {
						if (lastElement == null) {
							parent.appendChild(firstChildNode);
						} else {
							parent.insertBefore(firstChildNode, lastElement);
						}
					} else {
						is_first = false;
						// When the first element is a WdParagraph and the control's parent is also
						// a WdParagraph, the first element's runs join the parent paragraph and
						// the inner paragraph is dropped. The rest of the content then moves up a
						// level, before the parent's next sibling.
						if (firstChildNode instanceof WdParagraph
								&& sdControl.getParent() instanceof WdParagraph) {
							for (Object node : firstChildNode.elements(WordDocument.r)) {
								parent.appendChild((XdmNode) node);
							}
							sdtContent.removeChild(firstChildNode);
							lastElement = parent.getNextSibling();
							parent = parent.getParent();
						} else {
							parent.insertBefore(firstChildNode, lastElement);
						}
					}
				}
				// Uses the control's own parent rather than the local variable, which may have
				// moved up a level above.
				sdControl.getParent().removeChild(sdControl);
				// Dropping the control from both maps keeps later lookups from returning a
				// detached element.
				dropFromIndex(idControls, sdControl);
				dropFromIndex(tagControls, sdControl);
			}
		}
		// The list is cleared; removed controls have already been dropped from idControls and tagControls.
		this.controls.clear();
	}

	/**
	 * True only when the control has exactly one child element and it is an SdTable; a control
	 * with no elements gives false.
	 */
	public final boolean IsTableSection(SdContentControl cc) {
		XdmElement[] contents = cc.elements();
		if (contents.length == 1) {
			if (contents[0] instanceof SdTable) {
				return true;
			}
		}
		return false;
	}

	public final boolean removeContentInTable(SdContentControl cc, int location) {
		return false;
	}

	/**
	 * Removes cc by identity from every entry. An array entry shrinks, becomes a single control
	 * when one is left and is removed when none is, so [a, b] minus a is stored as b alone and the
	 * one-or-array shape holds.
	 */
	private static void dropFromIndex(Map<String, Object> index, SdContentControl cc) {
		if (index == null)
			return;
		Iterator<Map.Entry<String, Object>> it = index.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			if (value == cc) {
				it.remove();
			} else if (value instanceof SdContentControl[]) {
				SdContentControl[] arr = (SdContentControl[]) value;
				if (ArrayUtils.contains(arr, cc)) {
					arr = ArrayUtils.removeElement(arr, cc);
					if (arr.length == 0) {
						it.remove();
					} else {
						entry.setValue(arr.length == 1 ? arr[0] : arr);
					}
				}
			}
		}
	}

}
