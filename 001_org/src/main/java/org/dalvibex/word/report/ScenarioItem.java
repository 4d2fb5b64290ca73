/*
 * Holds one scenario as a key and value plus named string parameters; ScenarioItemCollection is a
 * plain list of these items with no added behavior.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScenarioItem {

	private String scenarioKey;
	private String scenarioValue;
	
	private Map<String, String> parameters;
	
	public static class ScenarioItemCollection extends ArrayList<ScenarioItem>{
		private static final long serialVersionUID = 1L;
	}
	
	public String getScenarioKey() {
		return scenarioKey;
	}
	public void setScenarioKey(String scenarioKey) {
		this.scenarioKey = scenarioKey;
	}
	public String getScenarioValue() {
		return scenarioValue;
	}
	public void setScenarioValue(String scenarioValue) {
		this.scenarioValue = scenarioValue;
	}
	public Map<String, String> getParameters(){
		// Never returns null: a missing map is created empty and kept.
		if(parameters == null)
			parameters = new HashMap<String, String>();
		return parameters;
	}
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
	public void addParameter(String name, String value){
		// Null or empty names are ignored.
		if(!StringUtils.isEmpty(name)){
			if(parameters == null)
				parameters = new HashMap<String, String>();
			parameters.put(name, value);
		}
	}
	@Override
	public String toString() {
		// Prints "key = value :" followed by the parameter named SheBaoZuHeDaiMa; key "a", value
		// "b" and no parameters give "a = b :null", and a null key prints as "null".
		StringBuilder sb = new StringBuilder(String.valueOf(scenarioKey)).append(" = ")
				.append(scenarioValue).append(" :")
				.append(getParameters().get("SheBaoZuHeDaiMa"));
		return sb.toString();
	}
	
	
}
