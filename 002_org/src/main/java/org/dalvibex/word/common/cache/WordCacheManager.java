/*
 * Implements CacheManager by delegating to one XbrlTaxonomyCache, built and started in the
 * constructor. The constructor also registers four periodic tasks with the server context:
 * eviction plus configuration reload, entry timeout, file deletion and delayed-request enqueueing.
 * Keyed get, put and remove do nothing when the type is null or the key empty. Statistics and bulk
 * clearing handle only the Taxonomy and WordTemplate types, apart from the index-dictionary sweep.
 */
package org.dalvibex.word.common.cache;

import net.gbicc.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;

/**
 * 缓存管理器的Word服务器端实现
 *
 */
public class WordCacheManager implements CacheManager {
	private ServerContext context;
	private XbrlTaxonomyCache taxonomyCache;
	private CacheTimeoutTask cacheTimeoutTask;
	private EntryTimeoutTask entryTimeoutTask;
	private DeleteFileTask deleteFileTask;
	private DelayRequestTask delayRequestTask;

	public WordCacheManager(ServerContext factory) {
		this.context = factory;
		this.taxonomyCache = new XbrlTaxonomyCache(factory);
		// The in-memory limit comes from the running parameters and is applied before start.
		this.taxonomyCache.getEnviroment().setMaxCacheInMemory(factory.getRunningParams().getMaxDtsInMemory());
		this.taxonomyCache.start();
		this.cacheTimeoutTask = new CacheTimeoutTask(taxonomyCache);
		this.entryTimeoutTask = new EntryTimeoutTask(taxonomyCache);
		this.deleteFileTask = new DeleteFileTask(factory);
		this.delayRequestTask = new DelayRequestTask(factory);
		// Tasks are registered only when a context exists; without one they are built but not
		// registered.
		if (this.context != null) {
			this.context.registerMoniter(this.cacheTimeoutTask);
			this.context.registerMoniter(this.entryTimeoutTask);
			this.context.registerMoniter(this.deleteFileTask);
			this.context.registerMoniter(this.delayRequestTask);
		}
	}


	@Override
	public TaxonomySet getTaxonomySet(String entryKey) {
		return taxonomyCache.getTaxonomySet(entryKey);
	}

	@Override
	public Object getCache(CacheType cacheType, String cacheKey) {
		// Returns null for a null type or for a null or empty key.
		if (!StringUtils.isEmpty(cacheKey) && cacheType != null) {
			return taxonomyCache.getCacheObject(cacheType, cacheKey);
		}
		return null;
	}

	@Override
	public void clearCache(CacheType cacheType, String cacheKey) {
		if (!StringUtils.isEmpty(cacheKey) && cacheType != null) {
			taxonomyCache.removeCacheObject(cacheType, cacheKey);
		}
	}

	@Override
	public void cache(CacheType cacheType, String cacheKey, Object cacheObj) {
		if (!StringUtils.isEmpty(cacheKey) && cacheType != null) {
			taxonomyCache.putCacheObject(cacheType, cacheKey, cacheObj);
		}
	}

	@Override
	public void cacheTaxonomySet(String entryKey, TaxonomySet taxonomySet) {
		taxonomyCache.registerEntryTaxonomySet(entryKey, taxonomySet);
	}

	@Override
	public CacheInfo getCacheInfo(CacheType cacheType) {
		// Types other than Taxonomy and WordTemplate yield null.
		if (cacheType == CacheType.Taxonomy) {
			return taxonomyCache.getCacheInfo();
		} else if (cacheType == CacheType.WordTemplate) {
			return taxonomyCache.getWordTemplateCacheInfo(context);
		}
		return null;
	}

	@Override
	public void clearCache(CacheType cacheType) {
		if (cacheType == CacheType.Taxonomy) {
			taxonomyCache.clearTaxonomyCache();
		} else if (cacheType == CacheType.WordTemplate) {
			taxonomyCache.clearWordTemplateCache();
		}

		// 清空索引字典缓存
		String preffix = CacheType.IndexDictionary.toString();
		// toArray snapshots the keys, so removing entries during the loop does not change what is
		// iterated.
		for (Object keyObj : taxonomyCache.getReportCache().getKeys().toArray()) {
			String key = keyObj.toString();
			if (key.startsWith(preffix)) {
				taxonomyCache.getReportCache().remove(key);
			}
		}
	}
}
