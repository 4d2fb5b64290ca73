/*
 * Describes one cache node as a tree of name, description, entry count and clear time, with
 * children added through add. A missing clear time falls back to the earliest child time, and
 * toHtml renders a node and its children separated by <br>.
 */
package org.dalvibex.word.common.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CacheInfo {
	private String name;
	private String description;
	private int count;
	private Date cacheClearTime; // 缓存重置时间
	private List<CacheInfo> children; // 子信息
	private boolean nested; // 是否为内嵌子信息，内嵌时不输出数量。

	/**
	 * An explicit time wins. Otherwise it returns the earliest non-null child time, found
	 * recursively, or null when no child has a time; for example, children at 100 and 50 ms give
	 * 50.
	 */
	public Date getCacheClearTime() {
		if (cacheClearTime == null) {
			Date minDate = null; // 找出子信息中的最早缓存时间
			if (children != null) {
				for (CacheInfo ci : children) {
					if (ci.getCacheClearTime() != null) {
						Date curDate = ci.getCacheClearTime();
						if (minDate == null) {
							minDate = curDate;
						} else if (curDate.compareTo(minDate) < 0) {
							minDate = curDate;
						}
					}
				}
			}
			return minDate;
		}
		return cacheClearTime;
	}

	public void setCacheClearTime(Date cacheClearTime) {
		this.cacheClearTime = cacheClearTime;
	}

	public void add(CacheInfo ci) {
		if (children == null) {
			children = new ArrayList<CacheInfo>();
		}
		children.add(ci);
	}

	public String toHtml() {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(name)) {
			sb.append(name).append(" ");
		}
		if (!StringUtils.isEmpty(description)) {
			sb.append(description).append(" ");
		}
		// A top-level node named tax, described d, with count 3 and no children renders as "tax d
		// [3]".
		if (!nested) {
			sb.append("[").append(count).append("]");
		}
		if (children != null) {
			for (CacheInfo ci : children) {
				// Children are marked nested so their counts are omitted, and the flag stays set
				// on them afterwards.
				ci.nested = true;
				sb.append("<br> ").append(ci.toHtml());
			}
		}
		return sb.toString();
	}

	public List<CacheInfo> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
