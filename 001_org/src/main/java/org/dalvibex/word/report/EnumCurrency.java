/*
 * Describes one currency by code, names, description, alias, region and a fuzzy pattern that
 * matchFuzzy tests input text against. The pattern is split into priority and name entries on the
 * first call where both fuzzy and the input are non-empty, then cached. Calling setFuzzy later
 * does not rebuild the cache. A match returns the priority of the first matching entry, and no
 * match returns -1.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;

public class EnumCurrency {
	/**
	 * 货币代码
	 */
	private String currencyCode;

	public String getCurrencyCode() {
		return this.currencyCode;
	}

	public void setCurrencyCode(String value) {
		this.currencyCode = value;
	}

	private String currencyName;

	public String getCurrencyName() {
		return this.currencyName;
	}

	public void setCurrencyName(String value) {
		this.currencyName = value;
	}

	private String currencyDescription;

	public String getCurrencyDescription() {
		return this.currencyDescription;
	}

	public void setCurrencyDescription(String value) {
		this.currencyDescription = value;
	}

	private String alias;

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String value) {
		this.alias = value;
	}

	private String region;

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String value) {
		this.region = value;
	}

	private String fuzzy;

	public String getFuzzy() {
		return fuzzy;
	}

	public void setFuzzy(String fuzzy) {
		this.fuzzy = fuzzy;
	}

	/**
	 * Fuzzy语法:优先级:匹配关键字|优先级:匹配关键字, 省略优先级时为1
	 * 
	 * <pre>
	 * 例如A股可以以人民币或清楚标识， 那么这样标识： 人民币|清楚
	 * </pre>
	 * */
	public int matchFuzzy(String value) {
		if (StringUtils.isEmpty(fuzzy) || StringUtils.isEmpty(value))
			return -1;

		// The cache is built once; later calls reuse it even if fuzzy has changed.
		if (fuzzyEntries == null) {
			List<FuzzyEntry> lst = new ArrayList<FuzzyEntry>();

			for (String tmp : StringUtils.split(fuzzy, '|')) {
				String[] arr = StringUtils.split(tmp, ':');
				// With no colon, the whole part is the name and its priority is 1. For "X|2:Y" the
				// entries are (X,1) and (Y,2). StringUtils.split drops empty tokens, so ":Y" also
				// counts as a single part.
				if (arr.length == 1) {
					FuzzyEntry e = new FuzzyEntry();
					e.setName(arr[0]);
					e.setPriority(1);
					lst.add(e);
				} else {
					FuzzyEntry e = new FuzzyEntry();
					e.setName(arr[1]);
					// The part before the colon is the priority, parsed with 1 as its default; any
					// part after a second colon is ignored.
					e.setPriority(Int32.parse(arr[0], 1));
					lst.add(e);
				}
			}

			fuzzyEntries = new FuzzyEntry[lst.size()];
			fuzzyEntries = lst.toArray(fuzzyEntries);
		}

		for (FuzzyEntry fe : fuzzyEntries) {
			// An entry matches when its name equals the input or ends with it: name "ABC" matches
			// "BC" but not "AB". Entries are checked in pattern order, so the first match wins,
			// not the highest priority.
			if (StringUtils.equals(fe.getName(), value) || fe.getName().endsWith(value)) {
				return fe.getPriority();
			}
		}

		return -1;
	}

	private FuzzyEntry[] fuzzyEntries;

	static class FuzzyEntry {
		private int priority;

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
