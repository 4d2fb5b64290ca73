/*
 * Named variable store for evaluating expressions.
 */
package org.dalvibex.word.template.mapping;

import java.util.HashMap;

public class ExecutionContext {

	HashMap<String, Object> variables = new HashMap<String, Object>();

	/**
	 * Looks the name up as given, then again without one leading '$', so "$page" finds a value
	 * stored as "page". A stored null counts as missing. A null name throws NullPointerException
	 * once the first lookup misses.
	 */
	public Object GetVariable(String variable) {
		Object obj = this.variables.get(variable);
		if (obj != null)
			return obj;
		
		if(variable.startsWith("$")) {
			variable = variable.substring(1);
		}
		
		obj = this.variables.get(variable);
		if (obj != null)
			return obj;
		
		return null;
	}

	@Deprecated
	public void SetVariable(String variable, Object value) {
		this.variables.put(variable, value);
	}
	
	public void setVariable(String variable, Object val) {
		this.variables.put(variable, val);
	}
}
