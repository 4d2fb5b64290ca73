/* Stand-in for the outside library system.util (not served by any registry): only the members this project calls. */
package system.util;

/**
 * Two values.
 */
public class Pair<K, V> {
	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
