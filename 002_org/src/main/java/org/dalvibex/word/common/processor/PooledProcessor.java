/*
 * A Processor whose cache can be cleared by CacheType, either entirely or by name.
 */
package org.dalvibex.word.common.processor;

import org.dalvibex.word.common.cache.CacheType;

public interface PooledProcessor extends Processor {
    public void clearCache(CacheType type);
    public void clearCache(CacheType type, String name);
}
