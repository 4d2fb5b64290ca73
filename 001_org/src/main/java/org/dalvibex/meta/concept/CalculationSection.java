/*
 * Groups the CalculationRules found under one mapped section. The rule list starts empty, addRule
 * appends in call order, and setRules replaces the list object itself.
 */
package org.dalvibex.meta.concept;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.word.template.mapping.IMapInfo;

/**
 * 计算部分，分解为分项和合计项目
 *
 */
public class CalculationSection {
	public IMapInfo getSection() {
		return section;
	}
	public void setSection(IMapInfo section) {
		this.section = section;
	}
	public List<CalculationRule> getRules() {
		return rules;
	}
	public void setRules(List<CalculationRule> rules) {
		this.rules = rules;
	}
	
	private IMapInfo section;
	private List<CalculationRule> rules= new ArrayList<CalculationRule>();
	
	public void addRule(CalculationRule value){
		this.rules.add(value);
	}
	
}
