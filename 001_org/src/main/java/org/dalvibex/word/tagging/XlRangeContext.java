/*
 * Per-pass memory keyed by mapping info: the last index used for each mapping, the range each
 * mapping should use next, and the last range used. Both maps are created on first access, so
 * callers need no setup.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;
import java.util.Map;

import org.dalvibex.word.template.mapping.IMapInfo;

/**
 * Xlrange上下文.
 * 
 */
public class XlRangeContext {
	/** 最后使用的坐标列 */
	public XlRange currRange;

	/**
	 * 最后索引.
	 */
	private Map<IMapInfo, Integer> lastIndexes;

	/**
	 * 储存将要使用的坐标列.
	 */
	private Map<IMapInfo, XlRange> xlRanges;

	/**
	 * 设置最后的索引值.
	 * 
	 * @param mi
	 * @param lastIdx
	 */
	public void setLastIndex(IMapInfo mi, int lastIdx) {
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}

		lastIndexes.put(mi, lastIdx);
	}

	/**
	 * 取最后的索引值.
	 * 
	 * @param mi
	 * @return
	 */
	public int getLastIndex(IMapInfo mi) {
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}

		Integer ret = lastIndexes.get(mi);
		// Returns -1 for a key that was never set, so 0 is never confused with "absent".
		return ret == null ? -1 : ret;
	}

	/**
	 * 存储将要使用的坐标列.
	 * 
	 * @param m
	 * @param range
	 */
	public void putXY(IMapInfo m, XlRange range) {
		if (xlRanges == null)
			xlRanges = new HashMap<IMapInfo, XlRange>();

		// A later put for an equal key replaces the earlier range; keys match through IMapInfo
		// equals and hashCode.
		xlRanges.put(m, range);
	}

	/**
	 * 取对应的坐标列.
	 * 
	 * @param m
	 * @return
	 */
	public XlRange getXlRange(IMapInfo m) {
		if (xlRanges == null)
			xlRanges = new HashMap<IMapInfo, XlRange>();

		// Returns null when no range was stored for the key.
		return xlRanges.get(m);
	}
}
