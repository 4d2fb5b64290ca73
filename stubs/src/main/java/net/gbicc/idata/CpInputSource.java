/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.idata;

import java.util.Map;

import org.xml.sax.InputSource;

/**
 * A data file to process with the parameter values its queries take.
 */
public class CpInputSource extends InputSource {
	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
