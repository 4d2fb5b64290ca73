/*
 * A Processor that runs as its own Runnable loop, with stop, a running-state query and cache
 * clearing by CacheType.
 */
package org.dalvibex.word.common.processor;

import org.dalvibex.word.common.cache.CacheType;

public interface RedisProcessor extends Runnable,Processor{
    public void stop();

    public boolean isRunning();

    void clearCache(CacheType type);

    void clearCache(CacheType type, String name);
}
