/*
 * Holds the state for evaluating one control formula: an XQuery session, the mapped item, the
 * expression source and its compiled form, a list of variable names and a list of sub-items. It
 * only stores values, and callers fill and read them through the accessors.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.XQuerySession;

public class ControlFormulaContext {

	private XQuerySession session;
	private MapItemType item;
	private List<String> variables;
	
	/**
	 * Created on first read, so callers can add to the returned list directly. A list passed to
	 * setVariables is kept as given.
	 */
	public List<String> getVariables() {
		if(variables == null)
			variables = new ArrayList<String>();
		return variables;
	}

	public void setVariables(List<String> variables) {
		this.variables = variables;
	}

	/**
	 * 编译后的表达式
	 */
	private system.qizx.api.Expression compiledExpression;

	public system.qizx.api.Expression getCompiledExpression() {
		return compiledExpression;
	}

	public void setCompiledExpression(system.qizx.api.Expression compiledExpression) {
		this.compiledExpression = compiledExpression;
	}

	public XQuerySession getSession() {
		return session;
	}

	public void setSession(XQuerySession session) {
		this.session = session;
	}

	public MapItemType getItem() {
		return item;
	}

	public void setItem(MapItemType item) {
		this.item = item;
	}

	public List<MapItemType> getSubItems() {
		return subItems;
	}

	public void setSubItems(List<MapItemType> subItems) {
		this.subItems = subItems;
	}

	public String getExpressionString() {
		return expressionString;
	}

	public void setExpressionString(String expressionString) {
		this.expressionString = expressionString;
	}

	/**
	 * Starts as an empty list, but setSubItems can replace it with null.
	 */
	private List<MapItemType> subItems = new ArrayList<MapItemType>();

	private String expressionString;
}
