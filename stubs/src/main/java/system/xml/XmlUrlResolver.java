/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import system.web.HttpUtility;

/**
 * Resolves schema locations and entity references against a base URI. Only local files are
 * opened; other URIs come back as a bare system id.
 */
public class XmlUrlResolver {

	public XmlUrlResolver() {
	}

	/**
	 * Resolves location against baseUri (an empty location gives baseUri itself). The result
	 * carries an open byte stream when it names an existing local file.
	 */
	public InputSource resolveEntity(String targetNamespace, String location, String baseUri) {
		String systemId = resolve(baseUri, location);
		InputSource source = new InputSource(systemId);
		if (systemId != null) {
			File file = new File(HttpUtility.toLocalPath(systemId));
			if (file.isFile()) {
				try {
					source.setByteStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					// left without a stream
				}
			}
		}
		return source;
	}

	private static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		if (colon < 2)
			return false;
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		return true;
	}

	private static String resolve(String baseUri, String location) {
		if (location == null || location.isEmpty())
			return baseUri;
		if (baseUri == null || baseUri.isEmpty() || hasScheme(location) || new File(location).isAbsolute()
				|| (location.length() > 2 && location.charAt(1) == ':'))
			return location;
		if (hasScheme(baseUri)) {
			try {
				String rel = location.replace('\\', '/');
				URI relUri;
				try {
					relUri = new URI(rel);
				} catch (Exception e) {
					relUri = new URI(null, null, rel, null);
				}
				return new URI(baseUri.replace('\\', '/').replace(" ", "%20")).resolve(relUri).toString();
			} catch (Exception e) {
				// falls back to file names
			}
		}
		File base = new File(HttpUtility.toLocalPath(baseUri));
		File parent = base.getParentFile();
		return (parent == null ? new File(location) : new File(parent, location)).getPath();
	}

	/**
	 * The whole stream read into memory, so it can be read again after reset(); null for null.
	 */
	public static ByteArrayInputStream toByteArrayInputStream(InputStream input) throws IOException {
		if (input == null)
			return null;
		return new ByteArrayInputStream(IOUtils.toByteArray(input));
	}
}
