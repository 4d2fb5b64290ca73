/* Stand-in for the outside library system.util (not served by any registry): only the members this project calls. */
package system.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading with jackson-databind.
 */
public final class Jackson2Helper {
	private Jackson2Helper() {
	}

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The object of type cls that json describes; properties cls lacks are skipped.
	 */
	public static Object parseObject(String json, Class<?> cls) throws IOException {
		return mapper.readValue(json, cls);
	}
}
