/*
 * Base factory for a keyed commons-pool2 pool of processors that also keeps its own list of every
 * processor it has made and not yet destroyed. Subclasses supply only create; makeObject registers
 * each new processor, destroyObject unregisters it, and clearProcessorCaches uses that list to
 * reach all live processors at once. Validation always passes and activation and passivation do
 * nothing, so pooled objects are handed out as they are.
 */
package org.dalvibex.word.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.processor.PooledProcessor;
import org.dalvibex.word.common.processor.ProcessType;

public abstract class BasePooledProcessorFactory implements
		KeyedPooledObjectFactory<ProcessType, PooledProcessor> {

	/**
	 * Subclass hook that builds one processor for a key; returning null means none is made and
	 * none is registered.
	 */
	abstract public PooledProcessor create(ProcessType key) throws Exception;
	/**
	 * Synchronized so the pool's threads can add and remove while another thread clears caches.
	 */
	private List<PooledProcessor> processors = Collections.synchronizedList(new ArrayList<PooledProcessor>());

	/**
	 * Final so every created processor passes through registration before the pool sees it.
	 */
	@Override
	public final PooledObject<PooledProcessor> makeObject(ProcessType key) throws Exception {
		PooledProcessor processor = create(key);
		if(processor!=null){
			processors.add(processor);
			return wrap(processor);
		}
		return null;
	}

	public PooledObject<PooledProcessor> wrap(PooledProcessor value){
		return new DefaultPooledObject<PooledProcessor>(value);
	}

	@Override
	public void destroyObject(ProcessType key, PooledObject<PooledProcessor> p) throws Exception {
		if(p!=null){
			PooledProcessor object = p.getObject();
			if(object!=null){
				processors.remove(object);
			}
		}
	}

	@Override
	public boolean validateObject(ProcessType key, PooledObject<PooledProcessor> p) {
		return true;
	}

	@Override
	public void activateObject(ProcessType key, PooledObject<PooledProcessor> p) throws Exception {

	}

	@Override
	public void passivateObject(ProcessType key, PooledObject<PooledProcessor> p) throws Exception {

	}
	void clearProcessorCaches(CacheType type,String cacheKey){
		try {
			// Iterates a snapshot array so the loop does not hold the list's lock or fail if the
			// pool adds or destroys processors meanwhile.
			PooledProcessor[] array = processors.toArray(new PooledProcessor[processors.size()]);
			for (PooledProcessor p:array) {
				p.clearCache(type,cacheKey);
			}
		}catch (Exception  e){
			e.printStackTrace();
		}
	}
}
