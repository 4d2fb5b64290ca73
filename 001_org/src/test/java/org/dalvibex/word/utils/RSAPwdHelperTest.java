/*
 * Checks RSAPwdHelper. It covers key pairs made by the constructor, keys rebuilt from their text
 * or their encoded bytes, and encrypt and decrypt with both kinds. The jre flag of the constructor
 * and getters selects a JRE pair instead of a Bouncy Castle one. Each round trip mixes made keys
 * with rebuilt ones. Bad key text, bad key bytes and too-long input must throw.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RSAPwdHelper encrypts and decrypts with key pairs it makes and keys read back from text. */
class RSAPwdHelperTest {

	@TempDir
	Path dir;

	@Test
	void mainRoundTrips() throws Exception {
		String log = JobRunner.run(dir, RSAPwdHelper.class);
		String[] lines = log.split("\\R");
		// a Bouncy Castle pair, then a JRE pair: keys, cipher text, the text decrypted twice
		assertEquals(11, lines.length, log);
		// Each half of the output holds five lines, with the two decryptions at its fourth and
		// fifth lines; a dashed line sits between the halves.
		for (int i : new int[] { 0, 6 }) {
			assertEquals("解密后==12345", lines[i + 3], log);
			assertEquals("12345", lines[i + 4], log);
		}
		assertEquals("--------------------------------", lines[5], log);
	}

	@Test
	void keysReadBackFromTheirText() throws Exception {
		byte[] text = "密码 secret".getBytes(StandardCharsets.UTF_8);
		for (boolean jre : new boolean[] { false, true }) {
			RSAPwdHelper helper = new RSAPwdHelper(1024, jre);
			RSAPublicKey pub = RSAPwdHelper.loadPublicKeyByStr(helper.getPublicKeyAsString(jre));
			RSAPrivateKey pri = RSAPwdHelper.loadPrivateKeyByStr(helper.getPrivateKeyAsString(jre));
			// The modulus identifies the key, so equal moduli show that the text form holds the
			// same public key.
			assertEquals(helper.getRSAPublicKey(jre).getModulus(), pub.getModulus());

			byte[] secret = RSAPwdHelper.encrypt(pub, text);
			// With a 1024-bit key the cipher text is 128 bytes, whatever the input length.
			assertEquals(128, secret.length);
			assertArrayEquals(text, RSAPwdHelper.decrypt(helper.getRSAPrivateKey(jre), secret));
			assertArrayEquals(text, RSAPwdHelper.decrypt(pri, RSAPwdHelper.encrypt(helper.getRSAPublicKey(), text)));
			assertArrayEquals(text, RSAPwdHelper.decrypt(RSAPwdHelper.loadPrivateKey(pri.getEncoded()),
					RSAPwdHelper.encrypt(RSAPwdHelper.loadPublicKey(pub.getEncoded()), text)));
		}
	}

	@Test
	void badKeysAndTextAreRefused() throws Exception {
		RSAPwdHelper helper = new RSAPwdHelper(1024);
		// Text that decodes to no key gives 公钥非法. Null private key text gives 私钥数据为空.
		assertEquals("公钥非法", assertThrows(Exception.class, () -> RSAPwdHelper.loadPublicKeyByStr("AAAA")).getMessage());
		assertEquals("私钥数据为空", assertThrows(Exception.class, () -> RSAPwdHelper.loadPrivateKeyByStr(null)).getMessage());
		// a private key is no X.509 public key
		assertEquals("公钥非法", assertThrows(Exception.class,
				() -> RSAPwdHelper.loadPublicKey(helper.getRSAPrivateKey().getEncoded())).getMessage());

		// PKCS#1 padding leaves 117 bytes of a 1024-bit key for the text
		assertEquals(128, RSAPwdHelper.encrypt(helper.getRSAPublicKey(), new byte[117]).length);
		// One byte more than 117 is refused.
		assertThrows(Exception.class, () -> RSAPwdHelper.encrypt(helper.getRSAPublicKey(), new byte[118]));
		byte[] secret = RSAPwdHelper.encrypt(helper.getRSAPublicKey(), new byte[] { 1, 2, 3 });
		// The private key of a newly made pair cannot decrypt this text, so decrypt throws.
		assertThrows(Exception.class, () -> RSAPwdHelper.decrypt(new RSAPwdHelper(1024).getRSAPrivateKey(), secret));
	}
}
