/*
 * Models the t:instance element: a list of dts entries, the entities, the contexts and the
 * schemes. readXml sends each child element of the word template namespace to the matching node,
 * and writeXml emits dts entries, schemes, entities and contexts in that order, skipping the parts
 * that are absent. getActiveDts picks the working dts entry and may fill in its official schema
 * from another entry with the same local file name. The getters for entities, contexts and schemes
 * create an empty node on first access.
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

// mapping:instance
public class XmtInstance extends XmtNode {
	public XmtInstance(XmtNode parent) {
		super(parent);
	}

	/**
	 * 分类标准文件入口集合
	 */
	public List<XmtDts> getAllDts() {
		if (allDts == null) {
			allDts = new ArrayList<XmtDts>();
		}
		return allDts;
	}

	/***
	 * 获取活动的表示文件
	 */
	public XmtDts getActiveDts() {
		if (allDts == null) {
			allDts = new ArrayList<XmtDts>();
		}
		XmtDts dts = null;
		for (XmtDts xmtDts : allDts) {
			if (xmtDts.active) {
				dts = xmtDts;
				break;
			}
		}
		// The entries are scanned for one whose first local file has the same name part and whose
		// schema starts with "http", and that schema is copied into the active entry's matching
		// file, so this getter can change the model. The active entry itself never matches, since
		// its schema is empty.
		if (dts != null && StringUtils.isEmpty(dts.getOfficeSchema()) && !StringUtils.isEmpty(dts.getFirstLocalFile())) {// 没有找到官方网址，而且有本地文件
			String fileName = IOHelper.getFileName(dts.getFirstLocalFile());
			for (XmtDts curdts : allDts) {
				String localFile = curdts.getFirstLocalFile();
				if (localFile != null && StringUtils.equals(fileName, IOHelper.getFileName(localFile))) {
					String schema = curdts.getOfficeSchema();
					if (!StringUtils.isEmpty(schema) && schema.startsWith("http")) {
						dts.assignOfficialFile(schema, fileName);
						break;
					}
				}
			}
		}

		// A single inactive entry is used only if it has an official schema.
		if (dts == null && this.getAllDts().size() == 1 && !StringUtils.isEmpty(this.getAllDts().get(0).getOfficeSchema())) {// 没有活动，但只有一个可用
			dts = this.getAllDts().get(0);
		}
		if (dts == null && this.getAllDts().size() > 1) {// 有多个可用的且没有活动的
			System.err.println("more non active dts found: "+this.getAllDts().size());
			// 选取最后一个有官方schema的
			for (XmtDts xmtDts : this.getAllDts()) {
				// The loop keeps overwriting dts, so the last entry with an official schema wins:
				// with entries A, B and C where only A and C have schemas, C is returned.
				if(xmtDts.active == false && !StringUtils.isEmpty(xmtDts.getOfficeSchema()))
				{
					dts = xmtDts;
				}
			}
		}
		// Null is returned when no entry is active and no fallback applies, which includes an
		// empty list.
		return dts;
	}

	public void setAllDts(List<XmtDts> allDts) {
		this.allDts = allDts;
	}

	private List<XmtDts> allDts;

	public XmtEntities getEntities() {
		if (entities == null) {
			entities = new XmtEntities(this);
		}
		return entities;
	}

	public void setEntities(XmtEntities value) {
		this.entities = value;
	}

	private XmtEntities entities;

	public XmtContexts getContexts() {
		if (contexts == null) {
			contexts = new XmtContexts(this);
		}
		return contexts;
	}

	public void setContexts(XmtContexts value) {
		this.contexts = value;
	}

	private XmtContexts contexts;

	void addDts(XmtDts dts) {
		if (this.allDts == null) {
			this.allDts = new ArrayList<XmtDts>();
		}
		this.allDts.add(dts);
	}

	void readXml(XdmElement node) {
		XdmNode ele = node.getFirstChild();
		XdmElement element = null;
		while (ele != null) {
			// 2: element node
			if (ele.getNodeNature() == 2) {
				if (ele.getNamespaceURI().equals("http://mapping.word.org/2012/template")) {
					element = (XdmElement) ele;
					// intern() makes the == comparisons with string literals below work, since
					// literals are interned.
					String localName = ele.getLocalName().intern();
					if ("dts" == localName) {
						XmtDts dts = new XmtDts(this);
						dts.readXml(element);
						this.addDts(dts);
					} else if ("entities" == localName) {
						// A repeated entities, contexts or schemes element replaces the earlier
						// one, while every dts element is appended.
						entities = new XmtEntities(this);
						entities.readXml(element);
					} else if ("contexts" == localName) {
						this.contexts = new XmtContexts(this);
						// Contexts and schemes are filled by their own methods, parseElement and
						// load, instead of readXml.
						this.contexts.parseElement(element);
					} else if ("schemes" == localName) {
						this.schemes = new XmtSchemes(this);
						this.schemes.load(element);
					}
				}
			}
			ele = ele.getNextSibling();
		}
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "instance", "http://mapping.word.org/2012/template");
		// Fields are checked directly, so writing does not create empty nodes through the lazy
		// getters.
		if (this.allDts != null) {
			for (XmtDts xmtDts : this.allDts) {
				xmtDts.writeXml(writer);
			}
		}
		if (schemes != null) {
			this.schemes.writeXml(writer);
		}
		if (this.entities != null) {
			this.entities.writeXml(writer);
		}
		if (this.contexts != null) {
			this.contexts.writeXml(writer);
		}
		writer.writeEndElement();
	}

	private XmtSchemes schemes;

	public XmtSchemes getSchemes() {
		if (this.schemes == null) {
			this.schemes = new XmtSchemes(this);
		}
		return this.schemes;
	}
}
