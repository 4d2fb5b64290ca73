/*
 * Wraps a TaxonomySet in a SoftReference, so the garbage collector may reclaim it under memory
 * pressure. It also keeps a last-access timestamp that defines a five-minute expiry window.
 * XbrlTaxonomyCache stores holders in its entry map for soft registrations and calls refresh on
 * each hit.
 */
package org.dalvibex.word.common.cache;

import java.lang.ref.SoftReference;

import net.gbicc.xbrl.core.TaxonomySet;

/**
 * 一个分类标准的软引用持有者，有可能被GC回收。
 *
 */
class SoftTaxonomyHolder {
	SoftReference<TaxonomySet> reference;
	long timestamp;
	private long timeToLive = 1000 * 60 * 5; // 5分钟

	/**
	 * Returns null once the referent has been collected.
	 */
	TaxonomySet getTaxonomySet() {
		if (reference != null)
			return reference.get();
		return null;
	}

	SoftTaxonomyHolder(TaxonomySet dts) {
		reference = new SoftReference<TaxonomySet>(dts);
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * 刷新时间戳
	 */
	public final void refresh() {
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * 获得过期时间
	 */
	public long getExpiryTime() {
		return this.timestamp + timeToLive;
	}

	/**
	 * 判断是不是处于过期状态
	 */
	public boolean isExpired() {
		// Example: a timestamp of 1000 gives an expiry of 301000, and the holder counts as expired
		// only when the clock is strictly past that.
		if (System.currentTimeMillis() > getExpiryTime()) {
			return true;
		}
		return false;
	}

}
