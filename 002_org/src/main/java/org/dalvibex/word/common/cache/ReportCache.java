/*
 * A Cache subclass that XbrlTaxonomyCache.start creates as the report store when no cache of that
 * name is registered yet; its constructor passes every setting straight to Cache.
 */
package org.dalvibex.word.common.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;

class ReportCache extends Cache {

	public ReportCache(String name, int maxElementsInMemory, boolean overflowToDisk, boolean eternal,
			long timeToLiveSeconds, long timeToIdleSeconds) {
		super(name, maxElementsInMemory, overflowToDisk, eternal, timeToLiveSeconds, timeToIdleSeconds);
	}

	/**
	 * The no-argument form goes through the overload with false, so cache replicators are still
	 * notified.
	 */
	public void removeAll() throws IllegalStateException, CacheException {
		removeAll(false);
	}

	@Override
	public void removeAll(boolean doNotNotifyCacheReplicators) throws IllegalStateException, CacheException {
		super.removeAll(doNotNotifyCacheReplicators);
	}

}
