/*
 * Holds a named set of synonym and antonym arrays, keyed by source concept. putAntonym and
 * putSynonym create their maps lazily, merge new entries without duplicates, and after each put
 * report the concept to the owning container through addAntonymKey. cloneNew replays every entry
 * through those put methods, so the new owner receives the same registrations. The lookup methods
 * return null when there is no map, no concept or no entry.
 */
package org.dalvibex.word.template.custom;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import system.xmlmind.util.ArrayUtil;

public class AntonymConfig {
	private IAntonymContainer aliasConfig;
	private String name;
	private String matchType;
	private String antonym;
	private Map<String, String[]> synonymMap;
	private Map<String, String[]> antonymMap;

	public String getMatchType() {
		return matchType;
	}

	/**
	 * Null concept or array is ignored. The first array for a concept is stored as given; later
	 * arrays append only missing items into a new array, so {"a","b"} then {"b","c"} gives
	 * {"a","b","c"}.
	 */
	public void putAntonym(String srcConcept, String[] antoymsMatchs) {
		if (srcConcept != null && antoymsMatchs != null) {
			// 不存在则新增，否则追加
			if (antonymMap == null) {
				antonymMap = new HashMap<String, String[]>();
			}
			String[] old = antonymMap.get(srcConcept);
			if (old == null) {
				antonymMap.put(srcConcept, antoymsMatchs);
			} else {
				for (String s : antoymsMatchs) {
					if (!ArrayUtils.contains(old, s)) {
						old = ArrayUtils.add(old, s);
					}
				}
				antonymMap.put(srcConcept, old);
			}
			// Registration runs on every put, including repeated puts for the same concept.
			if (aliasConfig != null) {
				aliasConfig.addAntonymKey(srcConcept, this);
			}
		}
	}

	/**
	 * A new instance starts with null maps, so the first array per concept is the same array
	 * object as in this instance until a later merge replaces it.
	 */
	public AntonymConfig cloneNew(IAntonymContainer aliasInfo) {
		AntonymConfig rt = new AntonymConfig();
		rt.matchType = this.matchType;
		rt.name = this.name;
		rt.antonym = this.antonym;
		rt.aliasConfig = aliasInfo;
		if (antonymMap != null) {
			for (Map.Entry<String, String[]> n : antonymMap.entrySet()) {
				rt.putAntonym(n.getKey(), n.getValue());
			}
		}
		if (synonymMap != null) {
			for (Map.Entry<String, String[]> n : synonymMap.entrySet()) {
				rt.putSynonym(n.getKey(), n.getValue());
			}
		}

		return rt;
	}

	public String[] getSynonyms(String srcConcept) {
		if (synonymMap != null && srcConcept != null) {
			return synonymMap.get(srcConcept);
		}
		return null;
	}

	public String[] getAntonyms(String srcConcept) {
		if (antonymMap != null && srcConcept != null) {
			return antonymMap.get(srcConcept);
		}
		return null;
	}

	/**
	 * Merges like putAntonym, and also registers the concept through addAntonymKey.
	 */
	public void putSynonym(String srcConcept, String[] antoymsMatchs) {
		if (srcConcept != null && antoymsMatchs != null) {
			// 不存在则新增，否则追加
			if (synonymMap == null) {
				synonymMap = new HashMap<String, String[]>();
			}
			String[] old = synonymMap.get(srcConcept);
			if (old == null) {
				synonymMap.put(srcConcept, antoymsMatchs);
			} else {
				for (String s : antoymsMatchs) {
					if (!ArrayUtils.contains(old, s)) {
						old = ArrayUtils.add(old, s);
					}
				}
				synonymMap.put(srcConcept, old);
			}
			if (aliasConfig != null) {
				aliasConfig.addAntonymKey(srcConcept, this);
			}
		}
	}

	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAntonym() {
		return antonym;
	}

	public void setAntonym(String antonym) {
		this.antonym = antonym;
	}

	public Map<String, String[]> getSynonymMap() {
		return synonymMap;
	}

	/**
	 * Replacing a map directly does not report its keys to the container.
	 */
	public void setSynonymMap(Map<String, String[]> synonymMap) {
		this.synonymMap = synonymMap;
	}

	public Map<String, String[]> getAntonymMap() {
		return antonymMap;
	}

	public void setAntonymMap(Map<String, String[]> antonymMap) {
		this.antonymMap = antonymMap;
	}

	public IAntonymContainer getAliasConfig() {
		return aliasConfig;
	}

	public void setAliasConfig(IAntonymContainer aliasConfig) {
		this.aliasConfig = aliasConfig;
	}

}
