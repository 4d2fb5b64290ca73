package org.apache.commons.collections4.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dalvibex.word.common.MainRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An LRU map whose pinned entries are never evicted. */
class LRUPinMapTest {

	@TempDir
	Path dir;

	@Test
	void mainKeepsEveryPinnedEntryAndTheNewestPut() throws Exception {
		// Five pins overfill a map of four; each later put then takes the place of the previous one.
		assertEquals("{1=2, 2=2, 3=2, 4=2, 5=2, 8=2}", MainRunner.run(dir, LRUPinMap.class).trim());
	}

	@Test
	void evictionPassesOverPinnedEntriesUntilUnpinned() {
		LRUPinMap<String, Integer> map = new LRUPinMap<>(3);
		map.pin("p", 0);
		map.put("a", 1);
		map.put("b", 2);
		map.get("a");
		map.put("c", 3);
		// "p" is the oldest but pinned, so the least recently used free entry "b" goes.
		assertEquals("[p, a, c]", map.keySet().toString());

		// remove and clear unpin: the key put back afterwards ages out like any other.
		map.remove("p");
		map.put("p", 4);
		map.put("d", 5);
		map.put("e", 6);
		map.put("f", 7);
		assertEquals("[d, e, f]", map.keySet().toString());

		map.pin("x", 8);
		map.clear();
		map.put("x", 9);
		map.put("g", 10);
		map.put("h", 11);
		map.put("i", 12);
		assertEquals("[g, h, i]", map.keySet().toString());
	}
}
