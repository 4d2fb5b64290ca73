/*
 * Bounds an access-ordered LRU map while keeping pinned keys from being evicted. pin records the
 * key in a side set before storing the entry, and remove and clear empty that set in step with the
 * map; a plain put leaves a key's pin status unchanged.
 */
package org.apache.commons.collections4.map;

import java.util.HashSet;
import java.util.Set;

/**
 * LRU Cache with a removeLRU callback to specify which entries CAN be removed.
 */
public class LRUPinMap<K, V> extends LRUMap<K, V> implements PinMap<K, V> {
    private static final long serialVersionUID = 4393935407143363642L;

    private Set<K> pinned = new HashSet<>();
    public LRUPinMap(int maxSize) {
        // maxSize doubles as the initial capacity; true makes eviction scan past entries that
        // removeLRU rejects, rather than check only the eldest.
        super(maxSize, maxSize,0.75f, true);
    }

    @Override
    public V pin(K k, V v) {
        pinned.add(k);
        return super.put(k, v);
    }

    @Override
    public V remove(Object key) {
        pinned.remove(key);
        return super.remove(key );
    }

    @Override
    public void clear() {
        pinned.clear();
        super.clear();
    }

    @Override
    protected boolean removeLRU(LinkEntry<K, V> entry) {
        return !this.pinned.contains(entry.key);
    }

    public static void main(String[] args)
    {
        LRUPinMap map = new LRUPinMap(4);

        map.pin("1", "2");
        map.pin("2", "2");
        map.pin("3", "2");
        map.pin("4", "2");
        map.pin("5", "2");
        map.put("6", "2");
        map.put("7", "2");
        map.put("8", "2");

        System.out.println(map.toString());
    }
}
