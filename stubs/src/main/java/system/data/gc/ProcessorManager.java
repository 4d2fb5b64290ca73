/* Stand-in for the outside library system.data.gc (not served by any registry): only the members this project calls. */
package system.data.gc;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of processor factories by name, and of the connection pool processors use.
 */
public final class ProcessorManager {
	private ProcessorManager() {
	}

	private static final ConcurrentHashMap<String, ProcessorFactory> factories = new ConcurrentHashMap<String, ProcessorFactory>();
	private static volatile ConnectionPool pool;

	public static void registerPool(ConnectionPool connectionPool) {
		pool = connectionPool;
	}

	/**
	 * The pool registered last, or null.
	 */
	public static ConnectionPool getPool() {
		return pool;
	}

	public static void registerFactory(String name, ProcessorFactory factory) {
		factories.put(name, factory);
	}

	/**
	 * A new processor from the factory registered under name.
	 *
	 * @throws IllegalArgumentException when no factory has that name
	 */
	public static Processor createProcessor(String name) {
		ProcessorFactory factory = factories.get(name);
		if (factory == null)
			throw new IllegalArgumentException("no processor factory named " + name);
		return factory.createProcessor();
	}
}
