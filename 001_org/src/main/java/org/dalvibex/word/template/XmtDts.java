/*
 * Models one t:dts entry: an active flag, an id, a title, the schema files it points at, extra
 * non-XDT files and global formula rules. readXml fills the lists from child elements in the word
 * template namespace, and writeXml writes the attributes, files and non-XDT files back, but not
 * the formulas. The list getters create empty lists on first use, so they never return null. The
 * official-schema helpers let XmtInstance copy an official location from another entry with the
 * same local file name.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.XmlBoolean;

//mapping:dts
public class XmtDts extends XmtNode {

	public XmtDts(XmtNode parent) {
		super(parent);
	}

	/**
	 * active and id are public fields read directly by XmtInstance.getActiveDts.
	 */
	public boolean active;
	public String id;
	private String title;

	public List<XmtFormula> getGlobalRules() {
		if (globalRules == null) {
			globalRules = new ArrayList<XmtFormula>();
		}
		return globalRules;
	}

	private List<XmtFormula> globalRules;

	/**
	 * Without a title, the first file's local path is used, or its official file when the local
	 * one is empty, converted with HttpUtility.toLocalPath; with no files or no usable path, a
	 * fixed placeholder string is returned.
	 */
	public String getTitle() {
		if (StringUtils.isEmpty(title)) {
			if (this.getFiles().size() > 0) {
				String filePath = this.getFiles().get(0).localFile;
				if (StringUtils.isEmpty(filePath)) {
					filePath = this.getFiles().get(0).officialFile;
				}
				if (!StringUtils.isEmpty(filePath)) {
					return HttpUtility.toLocalPath(filePath);
				}
			}
			return "\u03b4\ufffd\ufffd\ufffd\ufffd";
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	private List<XmtFile> files;

	public List<XmtFile> getFiles() {
		if (files == null) {
			files = new ArrayList<XmtFile>();
		}
		return files;
	}

	public void setFiles(List<XmtFile> files) {
		this.files = files;
	}

	public List<XmtFile> getNonXdtFiles() {
		if (nonXdtFiles == null) {
			nonXdtFiles = new ArrayList<XmtFile>();
		}
		return nonXdtFiles;
	}

	public void setNonXdtFiles(List<XmtFile> nonXdtFiles) {
		this.nonXdtFiles = nonXdtFiles;
	}

	private List<XmtFile> nonXdtFiles;

	/**
	 * A file already in the list by contains is not added again.
	 */
	void addFile(XmtFile file) {
		if (this.files == null) {
			this.files = new ArrayList<XmtFile>();
		}
		if (!this.files.contains(file))
			this.files.add(file);
	}

	void readXml(XdmElement node) {
		// The active attribute is parsed with XmlBoolean.valueOf.
		active = XmlBoolean.valueOf(node.getAttributeValue("active"));
		id = node.getAttributeValue("id");
		title = node.getAttributeValue("title");
		XdmNode ele = node.getFirstChild();
		XdmElement element = null;
		while (ele != null) {
			// 2: element node
			if (ele.getNodeNature() == 2) {
				if (ele.getNodeName().getNamespaceURI().equals("http://mapping.word.org/2012/template")) {
					element = (XdmElement) ele;
					String localName = ele.getNodeName().getLocalPart();
					if ("file".equals(localName)) {
						XmtFile file = new XmtFile(this);
						file.readXml(element);
						this.addFile(file);
					}else if ("nonXdtFile".equals(localName)) {
						XmtFile file = new XmtFile(this);
						// The flag is cleared before readXml so the file is treated as non-XDT;
						// writeXml sets it again from the list the file is written from.
						file.setXdtFile(false);
						file.readXml(element);
						this.getNonXdtFiles().add(file);
					}else if ("formula".equals(localName)) {
						XmtFormula rule = new XmtFormula(this);
						rule.readXml(element);
						this.getGlobalRules().add(rule);
					}
				}
			}
			ele = ele.getNextSibling();
		}
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "dts", "http://mapping.word.org/2012/template");
		writer.writeAttribute("active", active ? "true" : "false");
		if (this.id != null) {
			writer.writeAttribute("id", this.id);
		}
		// The title comes from getTitle, so a derived file path or the placeholder is written as
		// an explicit title and read back as such next time.
		if (this.getTitle() != null) {
			writer.writeAttribute("title", this.getTitle());
		}
		if (this.getFiles() != null) {
			for (XmtFile file : this.getFiles()) {
				// Flags are reset from list membership, so the element name (file or nonXdtFile)
				// always follows the list the entry belongs to.
				file.setXdtFile(true);
				file.writeXml(writer);
			}
			for (XmtFile file : this.getNonXdtFiles()) {
				file.setXdtFile(false);
				file.writeXml(writer);
			}
		}
		writer.writeEndElement();
	}

	/**
	 * Returns the officialFile of the first file that has a non-empty one, or null when no file
	 * has one.
	 */
	public String getOfficeSchema() {
		String http = null;
		String file = null;
		for (XmtFile xmtFile : this.getFiles()) {
			if (!StringUtils.isEmpty(xmtFile.officialFile)) {
				return xmtFile.officialFile;
			} else if (http == null && !StringUtils.isEmpty(xmtFile.officialFile) && xmtFile.officialFile.startsWith("http://")) {
				http = xmtFile.officialFile;
			}
		}
		if (http != null) {
			return http;
		}
		return file;
	}

	/**
	 * Sets the schema only on the first file whose local file name part equals localFileName;
	 * files without a local file compare as "", and an empty schema leaves every file unchanged.
	 */
	void assignOfficialFile(String schema, String localFileName) {
		for (XmtFile xmtFile : this.getFiles()) {
			if (StringUtils.equals(localFileName, (xmtFile.localFile != null ? IOHelper.getFileName(xmtFile.localFile) : ""))) {
				if (!StringUtils.isEmpty(schema)) {
					xmtFile.officialFile = schema;
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the first non-empty localFile in list order, or null.
	 */
	String getFirstLocalFile() {
		for (XmtFile curfile : this.getFiles()) {
			if (!StringUtils.isEmpty(curfile.localFile)) {
				return curfile.localFile;
			}
		}
		return null;
	}
	
}
