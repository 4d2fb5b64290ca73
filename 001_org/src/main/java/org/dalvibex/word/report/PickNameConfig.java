/*
 * Reads the pick_name section of an INI file into a lookup from a concept name and period
 * qualifier to a replacement name and qualifier. The constructor parses every entry once into
 * per-concept ConceptPickInfo maps. getPickValue answers queries and falls back from a specific
 * period to the unqualified entry.
 */
package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.util.IniReader;

import system.lang.CLRString;

public class PickNameConfig {
	private IniReader reader;
	private Map<String, ConceptPickInfo> conceptPicks = new HashMap<String, ConceptPickInfo>();
	public PickNameConfig(IniReader ini) {
		reader = ini;
		if (reader == null) return;
		
		String section = "pick_name";
		List<String> keys = (List<String>) (List) ini.getKeys(section);
		
		for (String key : keys) {
			String value = ini.getValue(section, key);
			
			// key and value both have the form name@qualifier
			String[] keyAttributes = StringUtils.split(key, '@');
			// For example, key Revenue@cur with value Sales@prior gives concept Revenue, key
			// period cur, value name Sales and qualifier prior. A key without @ is stored under
			// the empty period.
			String[] valueAttributes = StringUtils.split(value, '@');

			String conceptName = keyAttributes[0].trim();
			String keyPeriod = keyAttributes.length >= 2 ? CLRString.trim(keyAttributes[1]) : "";
			
			String valueName = valueAttributes[0];
			String valuePeriod = valueAttributes.length >= 2 ? CLRString.trim(valueAttributes[1]) : "";
			
			ConceptPickInfo conceptInfo = conceptPicks.get(conceptName);
			if (conceptInfo == null) {
				conceptInfo = new ConceptPickInfo();
				conceptInfo.setConceptName(conceptName);
				conceptPicks.put(conceptName, conceptInfo);
			}
			
			PickValue pickValue = new PickValue();
			pickValue.setName(valueName);
			pickValue.setQualifier(valuePeriod);
			// A later entry with the same concept and period replaces the earlier one.
			conceptInfo.put(keyPeriod, pickValue);
		}
	}
	
	public PickValue getPickValue(String conceptName, String period) {
		ConceptPickInfo conceptInfo = conceptPicks.get(conceptName);

		if (conceptInfo == null) {
			return null;
		} else {
			// A null period looks up the unqualified entry directly.
			PickValue pickValue = period == null ? conceptInfo.get("") : conceptInfo.get(period);
			
			// If the requested period has no entry of its own, the unqualified entry is used
			// instead.
			if (pickValue == null && !StringUtils.isEmpty(period)) {
				pickValue = conceptInfo.get("");
			}
			
			// An entry without its own qualifier is returned as a new copy that carries the
			// requested period, so the stored entry is not modified.
			if(pickValue != null && StringUtils.isEmpty(pickValue.getQualifier())) {
				PickValue value = new PickValue();
				value.setName(pickValue.getName());
				value.setQualifier(period);
				return value;	
			}
			
			return pickValue;
		}
	}
	
	static class PickValue {
		private String name;
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getQualifier() {
			return qualifier;
		}

		public void setQualifier(String qualifier) {
			this.qualifier = qualifier;
		}

		private String qualifier;
	}
	
	/**
	 * Maps a key period (empty when unqualified) to its pick value for one concept.
	 */
	static class ConceptPickInfo extends HashMap<String, PickValue> {
		private static final long serialVersionUID = 1L;
		
		public String getConceptName() {
			return conceptName;
		}

		public void setConceptName(String conceptName) {
			this.conceptName = conceptName;
		}

		private String conceptName;
	}
}
