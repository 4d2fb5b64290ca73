/* Stand-in for the outside library system.util.concurrent (not served by any registry): only the members this project calls. */
package system.util.concurrent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named read-write lock.
 */
public class ReadWriteLockEx extends ReentrantReadWriteLock {
	private static final long serialVersionUID = 1L;

	private final String name;
	private volatile boolean trace;

	public ReadWriteLockEx(String name) {
		this(name, false);
	}

	public ReadWriteLockEx(String name, boolean fair) {
		super(fair);
		this.name = name;
	}

	/**
	 * Turns tracing of the lock on or off; the stand-in only keeps the setting.
	 */
	public void setTrace(boolean trace) {
		this.trace = trace;
	}
}
