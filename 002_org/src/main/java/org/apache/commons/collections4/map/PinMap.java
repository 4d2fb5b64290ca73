/*
 * Extends Map with pin, which stores an entry meant to resist eviction.
 */
package org.apache.commons.collections4.map;

import java.util.Map;

public interface PinMap<K, V> extends Map<K, V> {
    V pin(K k, V v);
}
