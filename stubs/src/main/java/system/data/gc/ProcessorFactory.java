/* Stand-in for the outside library system.data.gc (not served by any registry): only the members this project calls. */
package system.data.gc;

/**
 * Makes processors of one kind.
 */
public interface ProcessorFactory {
	Processor createProcessor();
}
