package org.dalvibex.word.common.cache;

import net.gbicc.xbrl.core.TaxonomySet;

/**
 * 缓存管理器，具体功能包括对缓存对象的获取和清除，特定类型缓存的信息获取等
 */
public interface CacheManager {
	/**
	 * 缓存TaxonomySet实例
	 *
	 * @param entryKey
	 *            入口文件地址
	 * @param taxonomySet
	 *            入口文件对应的TaxonomySet实例
	 */
	void cacheTaxonomySet(String entryKey, TaxonomySet taxonomySet);

	/**
	 * Looks up the set cached by cacheTaxonomySet; pass the same entry key that was used when
	 * caching.
	 */
	TaxonomySet getTaxonomySet(String entryKey);

	/**
	 * 获取具体的缓存值
	 *
	 * @param cacheType
	 * @param cacheKey
	 * @return
	 */
	Object getCache(CacheType cacheType, String cacheKey);

	/**
	 * 保存缓存值
	 *
	 * @param cacheType
	 * @param cacheKey
	 * @param cacheObj
	 */
	void cache(CacheType cacheType, String cacheKey, Object cacheObj);

	/**
	 * 清除指定类型、指定键值的缓存值
	 *
	 * @param cacheType
	 * @param cacheKey
	 */
	void clearCache(CacheType cacheType, String cacheKey);

	/**
	 * 获取指定类型缓存的信息统计
	 *
	 * @param cacheType
	 * @return
	 */
	CacheInfo getCacheInfo(CacheType cacheType);

	/**
	 * 清除某一类型的所有缓存值，翻译规则除外!!!<br/>
	 * 注意：不能用于CacheType.Rule的清空。
	 *
	 * @param cacheType
	 */
	void clearCache(CacheType cacheType);
}
