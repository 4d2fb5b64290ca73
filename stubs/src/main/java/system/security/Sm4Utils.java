/* Stand-in for the outside library system.security (not served by any registry): only the members this project calls. */
package system.security;

import java.security.GeneralSecurityException;

/**
 * SM4 decryption of protected content. The stand-in holds no key, and the callers give none, so
 * nothing is decrypted: every call fails with an exception the callers already handle.
 */
public final class Sm4Utils {
	private Sm4Utils() {
	}

	/**
	 * Always throws: no SM4 key is available to this stand-in.
	 */
	public static String decryptEcb(String cipherText) throws GeneralSecurityException {
		throw new GeneralSecurityException("SM4 content cannot be decrypted: no key is available");
	}
}
