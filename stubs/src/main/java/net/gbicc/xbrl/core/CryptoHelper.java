/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Decryption of protected template content. The stand-in decodes nothing: protected content
 * stays unreadable, and a call fails with UnsupportedOperationException.
 */
public final class CryptoHelper {
	private CryptoHelper() {
	}

	public static String decryptDES(String encrypted, String key) {
		throw new UnsupportedOperationException("protected content is not decoded by this stand-in");
	}
}
