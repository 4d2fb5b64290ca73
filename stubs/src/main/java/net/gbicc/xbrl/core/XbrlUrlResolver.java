/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import system.io.compression.IZipStream;
import system.web.HttpUtility;
import system.xml.XmlUrlResolver;

/**
 * Resolves the documents of a DTS to local content, never to the network: first a local file,
 * then a file mapping (a URI mapped to a file or to bytes), then a zip mapping (a URI prefix
 * mapped to the entries of an archive), then the cache folder, where http://host/path is kept
 * as CACHE/http/host/path. The cache folder is the one set, else the system property or
 * environment variable XBRL_CACHE_HOME, else .xbrl-cache in the user's home.
 */
public class XbrlUrlResolver extends XmlUrlResolver implements Closeable {
	private String cacheBase;
	private String subHome;
	private final Map<String, Object> fileMappings = new LinkedHashMap<String, Object>();
	private final Map<String, IZipStream> zipMappings = new LinkedHashMap<String, IZipStream>();

	public XbrlUrlResolver() {
	}

	public String getCacheBase() {
		if (cacheBase != null)
			return cacheBase;
		String home = System.getProperty("XBRL_CACHE_HOME");
		if (home == null || home.isEmpty())
			home = System.getenv("XBRL_CACHE_HOME");
		if (home == null || home.isEmpty())
			home = new File(System.getProperty("user.home"), ".xbrl-cache").getPath();
		return home;
	}

	public void setCacheBase(String value) {
		this.cacheBase = value;
	}

	/**
	 * A folder under the cache base searched before the base itself; none unless set.
	 */
	public String getSubHome() {
		return subHome;
	}

	/**
	 * The cache base joined with the sub home when there is one.
	 */
	public String getEffectiveCacheBase() {
		String base = getCacheBase();
		if (subHome == null || subHome.isEmpty())
			return base;
		return new File(HttpUtility.toLocalPath(base), subHome).getPath();
	}

	/**
	 * Kept for callers; this resolver never reads from the network in any case.
	 */
	public void setOffline(boolean value) {
	}

	/**
	 * Maps every URI starting with prefix to the archive entry named by the rest of the URI.
	 */
	public void addZipMapping(String prefix, IZipStream zip) {
		zipMappings.put(prefix, zip);
	}

	/**
	 * Maps a URI to a local file.
	 */
	public void addFileMapping(String uri, String filePath) {
		fileMappings.put(uri, filePath);
	}

	/**
	 * Maps a URI to the content of the stream, read now.
	 */
	public void addFileMapping(String uri, InputStream content) throws IOException {
		fileMappings.put(uri, IOUtils.toByteArray(content));
	}

	/**
	 * The path under the cache folder that keeps a URL: http/host/path with the platform's
	 * separators; a text without a scheme comes back unchanged.
	 */
	public static String toLocalPath(String url) {
		if (url == null)
			return null;
		int colon = url.indexOf("://");
		if (colon < 1)
			return url;
		String scheme = url.substring(0, colon);
		String rest = url.substring(colon + 3);
		int query = rest.indexOf('?');
		if (query >= 0)
			rest = rest.substring(0, query);
		int hash = rest.indexOf('#');
		if (hash >= 0)
			rest = rest.substring(0, hash);
		rest = HttpUtility.urlDecode(rest.replace("+", "%2B"));
		return (scheme + "/" + rest).replace('/', File.separatorChar);
	}

	@Override
	public InputSource resolveEntity(String targetNamespace, String location, String baseUri) {
		InputSource source = super.resolveEntity(targetNamespace, location, baseUri);
		if (source.getByteStream() != null || source.getSystemId() == null)
			return source;
		InputStream in = open(source.getSystemId());
		if (in != null)
			source.setByteStream(in);
		return source;
	}

	/**
	 * The absolute URI of a reference made from base.
	 */
	public URI resolveUri(URI base, String relative) {
		String ref = relative.replace('\\', '/').replace(" ", "%20");
		if (base == null)
			return URI.create(ref);
		URI uri = URI.create(ref);
		return uri.isAbsolute() ? uri : base.resolve(uri);
	}

	/**
	 * The content of a URL from the mappings or the cache folder, or null when there is none.
	 */
	public InputStream resolverLocalFile(String url) {
		return open(url);
	}

	/**
	 * True when the URI can be read from a local file, a mapping or the cache folder.
	 */
	public boolean exists(String uri) {
		InputStream in = open(uri);
		if (in == null)
			return false;
		IOUtils.closeQuietly(in);
		return true;
	}

	/**
	 * Drops the mappings.
	 */
	@Override
	public void close() throws IOException {
		fileMappings.clear();
		zipMappings.clear();
	}

	private InputStream open(String uri) {
		if (uri == null)
			return null;
		try {
			Object mapped = fileMappings.get(uri);
			if (mapped == null)
				mapped = fileMappings.get(normalize(uri));
			if (mapped instanceof byte[])
				return new ByteArrayInputStream((byte[]) mapped);
			if (mapped instanceof String) {
				File f = new File((String) mapped);
				if (f.isFile())
					return new FileInputStream(f);
			}
			for (Map.Entry<String, IZipStream> e : zipMappings.entrySet()) {
				if (uri.startsWith(e.getKey())) {
					String entry = HttpUtility.urlDecode(uri.substring(e.getKey().length()).replace("+", "%2B"));
					InputStream in = e.getValue().getEntry(entry);
					if (in != null)
						return in;
				}
			}
			File local = new File(HttpUtility.toLocalPath(uri));
			if (!uri.contains("://") || uri.startsWith("file:")) {
				if (local.isFile())
					return new FileInputStream(local);
				return null;
			}
			String sub = toLocalPath(uri);
			File cached = new File(HttpUtility.toLocalPath(getEffectiveCacheBase()), sub);
			if (!cached.isFile() && subHome != null && !subHome.isEmpty())
				cached = new File(HttpUtility.toLocalPath(getCacheBase()), sub);
			if (cached.isFile())
				return new FileInputStream(cached);
		} catch (IOException e) {
			// not readable: treated as missing
		}
		return null;
	}

	private static String normalize(String uri) {
		try {
			return new URI(uri.replace(" ", "%20")).normalize().toASCIIString();
		} catch (Exception e) {
			return uri;
		}
	}
}
