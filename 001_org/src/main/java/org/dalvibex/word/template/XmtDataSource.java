/*
 * Groups the database connections, datasets and data parameters read from one template element and
 * offers lookups over them. readXml walks the child elements, creating each child with this node
 * as parent and dispatching on local name. writeXml emits connections, then datasets, then
 * parameters inside a single t:connection element. The three lists are created with the object and
 * returned live, so callers add or remove entries directly.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtDataSource extends XmtNode {

	public XmtDataSource(XmtNode parent) {
		super(parent);
	}

	private List<XmtConnection> connections = new ArrayList<XmtConnection>();

	public List<XmtConnection> getConnections() {
		return connections;
	}

	private List<XmtDataSet> dataSets = new ArrayList<XmtDataSet>();

	public List<XmtDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * Linear search with case-sensitive StringUtils.equals, which also matches null to null;
	 * returns the first match or null.
	 */
	public XmtDataSet getDataSet(String dsName) {
		for (XmtDataSet ds : this.dataSets) {
			if (StringUtils.equals(ds.getDataSetName(), dsName)) {
				return ds;
			}
		}
		return null;
	}

	private List<XmtDataParameter> dataParameters = new ArrayList<XmtDataParameter>();

	public List<XmtDataParameter> getDataParameters() {
		return dataParameters;
	}

	/**
	 * code must be non-null and upper case: each stored code is upper-cased before comparison, so
	 * a parameter stored as "year" is found by "YEAR" but not by "year". Every stored code must
	 * also be non-null, or toUpperCase throws.
	 */
	public XmtDataParameter getDataParameter(String code) {
		for (XmtDataParameter param : this.getDataParameters()) {
			if (code.equals(param.getCode().toUpperCase())) {
				return param;
			}
		}
		return null;
	}

	public boolean hasDataSet() {
		if (this.dataSets != null && this.dataSets.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "connection", "http://mapping.word.org/2012/template");
		for (XmtConnection conn : connections) {
			conn.writeXml(writer);
		}
		for (XmtDataSet ds : this.dataSets) {
			ds.writeXml(writer);
		}
		for (XmtDataParameter param : this.dataParameters) {
			param.writeXml(writer);
		}
		writer.writeEndElement();
	}

	/**
	 * Returns the first connection whose getDBName equals dbRef exactly, which is how a dataset's
	 * getDBRef is resolved; null when none matches.
	 */
	public XmtConnection getXmtConnection(String dbRef) {
		for (XmtConnection xmtconn : connections) {
			if (StringUtils.equals(xmtconn.getDBName(), dbRef)) {
				return xmtconn;
			}
		}
		return null;
	}

	void readXml(XdmElement node) {
		XdmNode ele = node.getFirstChild();
		XdmElement element = null;
		// Children in either the word or the presentation template namespace are accepted; text
		// nodes and elements with other names are skipped.
		while (ele != null) {
			// 2: element node
			if (ele.getNodeNature() == 2 && ("http://mapping.word.org/2012/template".equals(ele.getNamespaceURI()) || "http://mapping.presentation.org/2012/template".equals(ele.getNamespaceURI()))) {
				element = (XdmElement) ele;
				if ("database".equals(ele.getLocalName())) {
					XmtConnection connection = new XmtConnection(this);
					// Connections are filled by parseXml, while datasets and parameters use
					// readXml.
					connection.parseXml(element);
					this.connections.add(connection);
				} else if ("dataset".equals(ele.getLocalName())) {
					XmtDataSet dataSet = new XmtDataSet(this);
					dataSet.readXml(element);
					this.dataSets.add(dataSet);
				} else if ("dataparameter".equals(ele.getLocalName())) {
					XmtDataParameter param = new XmtDataParameter(this);
					param.readXml(element);
					this.dataParameters.add(param);
				}
			}
			ele = ele.getNextSibling();
		}
	}

}
