/*
 * Holds the inputs for one conformance variation: the entry file name and parsed XbrlFile, the
 * owning Variation, the namespace context, and the formula parameters keyed by QName. Each
 * addParameter overload turns its value into an ItemSequence and stores it in the lazily created
 * map. The three-argument form converts a lexical string by its XML Schema type, or compiles it as
 * XQuery using the namespace context. setNamespaceContext must therefore be called before any
 * parameter that depends on prefixes is added.
 */
package org.dalvibex.word.conformance.api;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.gbicc.xbrl.core.conformance.SimpleNamespaceContext;

import org.dalvibex.word.conformance.Variation;
import org.dalvibex.word.conformance.XbrlFile;

import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.Time;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;

public class VariationInput {
	private String entryFile;
	/**
	 * Created on first use by addParameter or getFormulaParams; a later put under the same QName
	 * replaces the earlier value.
	 */
	private Map<QName, ItemSequence> formulaParams;
	private NamespaceContext namespaceContext;
	private Variation variation;
	private XbrlFile entryXbrlFile;
			
	public void setNamespaceContext(NamespaceContext value)
	{
		namespaceContext = value;
	}
	
	public XbrlFile getEntryXbrlFile() {
		return entryXbrlFile;
	}

	public void setEntryXbrlFile(XbrlFile entryXbrlFile) {
		this.entryXbrlFile = entryXbrlFile;
	}

	public void setEntryFile(String value)
	{
		entryFile = value;
	}
		
	/**
	 * Wraps a QName value as a one-item sequence; a null name or value is silently ignored.
	 */
	public void addParameter(QName qname, QName value)
	{
		if (qname == null || value == null)
			return;
		
		if (formulaParams == null)
			formulaParams = new HashMap<QName, ItemSequence>();
		ResultSequence result = new ResultSequence();
		result.addItem(new SingleQName(value));
		formulaParams.put(qname, result);
	}
	
	public void addParameter(QName qname, ItemSequence value)
	{
		if (qname == null || value == null)
			return;
		
		if (formulaParams == null)
			formulaParams = new HashMap<QName, ItemSequence>();
		formulaParams.put(qname, value);
	}
	
	/**
	 * A failed conversion makes toItemSequence return null, so that parameter is dropped rather
	 * than stored.
	 */
	public void addParameter(QName qname, QName type, String value)
	{
		ItemSequence newValue = toItemSequence(qname, type, value);
		if (qname == null || newValue == null)
			return;
		
		if (formulaParams == null)
			formulaParams = new HashMap<QName, ItemSequence>();
		formulaParams.put(qname, newValue);
	}
	
	/**
	 * Only the XML Schema namespace gets direct conversion, for string, date, dateTime, decimal,
	 * float, double and time. For example type xs:decimal with "1.50" yields one SingleDecimal.
	 * Any other type, or a missing one, falls through to XQuery evaluation of the text.
	 */
	private ItemSequence toItemSequence(QName qname, QName type, String value) {
		try {
			if (type != null && true != type.isEmpty()) {
				if (type.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
					ResultSequence result = new ResultSequence();
					String localname = type.getLocalPart();
					if (localname.equals("string")) {
						result.addItem(new SingleString(value));
						return result;
					} else if ("date".equals(localname)) {
						result.addItem(new SingleMoment(Date.parseDate(value), XQItemType.DATE));
						return result;
					} else if ("dateTime".equals(localname)) {
						result.addItem(new SingleMoment(DateTime.parseDateTime(value), XQItemType.DATE_TIME));
						return result;
					} else if ("QName".equals(localname)) {
						// QName values cannot be parsed here; the exception is caught below, so
						// the result is null.
						throw new IllegalArgumentException("call addParameter(QName, QName)");
					} else if ("decimal".equals(localname)) {
						result.addItem(new SingleDecimal(new BigDecimal(value)));
						return result;
					} else if ("float".equals(localname)) {
						result.addItem(new SingleFloat(Float.valueOf(value)));
						return result;
					} else if ("double".equals(localname)) {
						result.addItem(new SingleDouble(Double.valueOf(value)));
						return result;
					} else if ("time".equals(localname)) {
						result.addItem(new SingleMoment(Time.parseTime(value), XQItemType.TIME));
						return result;
					}
				}
			}
			
			// any other type: evaluate the value as an XQuery expression
			Expression expr = new XQuerySessionManager(new File(".").toURL()).createSession()
					.compileExpression(value, namespaceContext != null ? namespaceContext
							: (NamespaceContext) (Object) new SimpleNamespaceContext(null));
			// Without a context item, the expression may only depend on constants and in-scope
			// prefixes.
			expr.setCurrentItem(null);
			return expr.evaluate();
		} catch (Exception e) {
			// Every parse or compile error ends here and is reported only on standard error.
			e.printStackTrace();
			return null;
		}
	}
	
	public String getEntryFile() {
		return entryFile;
	}
	
	/**
	 * Never returns null: an empty map is created and kept if none exists yet.
	 */
	public Map<QName, ItemSequence> getFormulaParams() {
		if (formulaParams == null)
			formulaParams = new HashMap<QName, ItemSequence>();
		return formulaParams;
	}

	public void setFormulaParams(Map<QName, ItemSequence> value) {
		this.formulaParams = value;
	}

	public Variation getVariation() {
		return variation;
	}

	public void setVariation(Variation variation) {
		this.variation = variation;
	}
}
