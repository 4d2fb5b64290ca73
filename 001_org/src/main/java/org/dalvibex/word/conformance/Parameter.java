/*
 * Holds a named, typed parameter read from the name, datatype and value attributes, which are kept
 * as raw strings. getParameterName and getDataType parse them into QNames, or give QName.Empty
 * when they are empty. execute turns the value into an XQuery item sequence: a built-in schema
 * type is converted directly, and anything else is compiled and run as an XQuery expression.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.Time;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;

/**
 * 参数
 * 
 */
public class Parameter extends AbstractElement {
	protected String _name; // :QName
	protected String _datatype; // :QName
	protected String _value;

	/**
	 * Only name, datatype and value are captured here; these three never reach the base class,
	 * while every other attribute does.
	 */
	@Override
	protected void setAttribute(String uri, String prefix, String localName, String value) {
		if ("name".equals(localName)) {
			_name = value;
		} else if ("datatype".equals(localName)) {
			_datatype = value;
		} else if ("value".equals(localName)) {
			_value = value;
		} else {
			super.setAttribute(uri, prefix, localName, value);
		}
	}

	protected String getName() {
		return _name;
	}

	/**
	 * Parameter's name, that is, the name of the external variable of the XQuery expression.
	 */
	public QName getParameterName() {
		String name = _name;
		if (StringUtils.isEmpty(name)) {
			return QName.Empty;
		}
		return parseQName(name.trim());
	}

	/**
	 * Type of this parameter.
	 * 
	 */
	public QName getDataType() {
		String str = _datatype;
		if (StringUtils.isEmpty(str)) {
			return QName.Empty;
		}
		return parseQName(str.trim());
	}

	protected String getDataTypeAsString() {
		return _datatype;
	}

	/**
	 * Actual value of the parameter.
	 */
	public String getValueExpression() {
		return _value;
	}

	/**
	 * Any failure, including a value that does not parse for its declared type (for example
	 * datatype xs:decimal with value "abc" makes BigDecimal throw), is printed and gives null
	 * rather than propagating. A type in the XML Schema namespace whose local name is not one of
	 * the eight handled ones falls through to expression evaluation.
	 */
	public ItemSequence execute() {
		try {
			QName qName = getDataType();
			if (qName != null && !qName.isEmpty()) {
				String ns = qName.getNamespaceURI();
				// Only types in the XML Schema namespace get a direct conversion; a datatype with
				// an unbound prefix or another namespace is evaluated as an expression.
				if (ns.equals("http://www.w3.org/2001/XMLSchema")) {
					ResultSequence seq = new ResultSequence();
					String localPart = qName.getLocalPart();
					if (localPart.equals("string")) {
						seq.addItem(new SingleString(_value));
						return seq;
					} else if ("date".equals(localPart)) {
						seq.addItem(new SingleMoment(Date.parseDate(_value), XQItemType.DATE));
						return seq;
					} else if ("dateTime".equals(localPart)) {
						seq.addItem(new SingleMoment(DateTime.parseDateTime(_value), XQItemType.DATE_TIME));
						return seq;
					} else if ("QName".equals(localPart)) {
						seq.addItem(new SingleQName(parseQName(_value)));
						return seq;
					} else if ("decimal".equals(localPart)) {
						seq.addItem(new SingleDecimal(new BigDecimal(_value)));
						return seq;
					} else if ("float".equals(localPart)) {
						seq.addItem(new SingleFloat(Float.valueOf(_value)));
						return seq;
					} else if ("double".equals(localPart)) {
						seq.addItem(new SingleDouble(Double.valueOf(_value)));
						return seq;
					} else if ("time".equals(localPart)) {
						seq.addItem(new SingleMoment(Time.parseTime(_value), XQItemType.TIME));
						return seq;
					}
				}
			}
			// other types are evaluated as an XQuery expression
			XQuerySessionManager m1 = new XQuerySessionManager(new File(".").toURL());
			// Prefixes in the expression are resolved against this element's in-scope namespaces
			// through the context, so the test file's declarations apply.
			SimpleNamespaceContext nsCtx;
			nsCtx = new SimpleNamespaceContext(this);
			Expression expr = m1.createSession().compileExpression(_value, nsCtx);
			// No context item is set, so the expression must not depend on a focus item.
			expr.setCurrentItem(null);
			return expr.evaluate();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
}
