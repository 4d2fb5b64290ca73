/* Stand-in for the outside library system.data.gc (not served by any registry): only the members this project calls. */
package system.data.gc;

import org.xml.sax.InputSource;

/**
 * Runs the data queries an input describes.
 */
public interface Processor {
	Result process(InputSource input) throws Exception;
}
