/*
 * Generates an RSA key pair on construction and encrypts, decrypts and loads RSA keys with PKCS#1
 * v1.5 padding. Generation uses Bouncy Castle unless the jre flag asks for the default JCA
 * provider. The no-argument getters rebuild each key from its modulus and exponent through a
 * Bouncy Castle KeyFactory, while the jre getters return the stored keys. Keys are exported as
 * Base64 of their standard encodings, X.509 for public and PKCS#8 for private, the same forms the
 * load methods accept. Most checked failures are rethrown as a plain Exception carrying only the
 * message.
 */
package org.dalvibex.word.utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import system.xmlmind.util.Base64;

public class RSAPwdHelper {

    /**
     * Stays null when generation fails in a constructor, so every key getter then throws
     * NullPointerException.
     */
    private KeyPair keyPair = null;

    public RSAPwdHelper() {
        try {
            // Uses a 2048-bit key; defaultKeySize is a constant final field, so its value is
            // already set here although it is declared further down.
            keyPair = generateKeyPair(defaultKeySize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RSAPwdHelper(int bit) {
        try {
            keyPair = generateKeyPair(bit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * jre true generates with the platform's default provider; false goes through Bouncy Castle
     * like the other constructors.
     */
    public RSAPwdHelper(int bit, boolean jre) {
        try {
            keyPair = generateKeyPairWithOption(bit, jre);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 缺省 keysize
    final int defaultKeySize = 2048;

    public static final String ALGORITHM = "RSA";
    public static final String PADDING = "RSA/NONE/NoPadding";
    public static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    public static final String PROVIDER = "BC";

    private KeyPair generateKeyPair(int bit) throws Exception {
        try {
            // Registers Bouncy Castle globally for later lookups by name, which does nothing if it
            // is already installed, then generates with a separate provider instance and a fresh
            // SecureRandom.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM, new BouncyCastleProvider());
            kpg.initialize(bit, new SecureRandom());
            return kpg.genKeyPair();
        } catch (Exception e) {
            // The rethrown Exception carries only the message, not the original cause.
            throw new Exception(e.getMessage());
        }
    }

    private KeyPair generateKeyPairWithOption(int bit, boolean jre) throws Exception {
        if (!jre) {
            return generateKeyPair(bit);
        }

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);
            // Without an explicit SecureRandom, the provider's default randomness source is used.
            kpg.initialize(bit);
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e.getMessage());
        }
    }

    private RSAPublicKey buildPublicKey(byte[] keyModel, byte[] exponent) throws Exception {
        KeyFactory factory = null;
        try {
            factory = KeyFactory.getInstance(ALGORITHM, new BouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e.getMessage());
        }

        // BigInteger.toByteArray writes two's-complement bytes with a sign byte where needed, and
        // this constructor reads them back the same way, so modulus and exponent round-trip
        // exactly.
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(keyModel),
                new BigInteger(exponent));
        try {
            return (RSAPublicKey) factory.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new Exception(e.getMessage());
        }
    }

    private RSAPrivateKey buildPrivateKey(byte[] keyModel, byte[] exponent) throws Exception {
        KeyFactory factory = null;
        try {
            factory = KeyFactory.getInstance(ALGORITHM, new BouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e.getMessage());
        }
        // Only the modulus and private exponent go in, so the rebuilt key lacks the CRT values of
        // the generated one.
        RSAPrivateKeySpec priKeySpec = new RSAPrivateKeySpec(new BigInteger(keyModel),
                new BigInteger(exponent));
        try {
            return (RSAPrivateKey) factory.generatePrivate(priKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new Exception(e.getMessage());
        }
    }

    public static byte[] encrypt(Key key, byte[] plainTextArray) throws Exception {
        try {
            // No provider is named, so the highest-priority provider supporting this
            // transformation is used; PKCS#1 v1.5 limits plaintext to the key size in bytes minus
            // 11, for example 245 bytes for a 2048-bit key.
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plainTextArray);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public static byte[] decrypt(Key key, byte[] cipherTextArray) throws Exception {
        try {
            // A wrong key or broken padding fails in doFinal and reaches the caller as an
            // Exception with the cipher's message.
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(cipherTextArray);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public RSAPublicKey getRSAPublicKey() throws Exception {
        // Each call builds a new key object from the stored pair's modulus and public exponent.
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        return buildPublicKey(publicKey.getModulus().toByteArray(), publicKey.getPublicExponent().toByteArray());

    }

    public RSAPrivateKey getRSAPrivateKey() throws Exception {
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        return buildPrivateKey(privateKey.getModulus().toByteArray(), privateKey.getPrivateExponent().toByteArray());

    }

    /**
     * jre true returns the generated key object itself; false rebuilds it through Bouncy Castle.
     */
    public RSAPublicKey getRSAPublicKey(boolean jre) throws Exception {
        if (!jre) {
            return getRSAPublicKey();
        }
        return (RSAPublicKey) keyPair.getPublic();
    }

    public RSAPrivateKey getRSAPrivateKey(boolean jre) throws Exception {
        if (!jre) {
            return getRSAPrivateKey();
        }
        return (RSAPrivateKey) keyPair.getPrivate();
    }

    /**
     * 加载公钥
     *
     * @param publicKeyStr BASE64编码
     */
    public static RSAPublicKey loadPublicKeyByStr(String publicKeyStr) throws Exception {
        try {
            // Decodes Base64 into X.509 SubjectPublicKeyInfo bytes; each failure kind maps to its
            // own fixed message, and a NullPointerException anywhere in the block becomes the
            // empty-data message.
            byte[] buffer = Base64.decode(publicKeyStr);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 加载公钥
     */
    public static RSAPublicKey loadPublicKey(byte[] buffer) throws Exception {
        // Same as loadPublicKeyByStr but takes the X.509-encoded bytes directly.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 加载私钥
     *
     * @param privateKeyStr BASE64编码
     */
    public static RSAPrivateKey loadPrivateKeyByStr(String privateKeyStr) throws Exception {
        try {
            // Expects Base64 of PKCS#8 bytes, the format getPrivateKeyAsString produces.
            byte[] buffer = Base64.decode(privateKeyStr);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("私钥非法");
        } catch (NullPointerException e) {
            throw new Exception("私钥数据为空");
        }
    }

    /**
     * 加载私钥
     *
     * @param buffer PKCS8编码的私钥数据
     */
    public static RSAPrivateKey loadPrivateKey(byte[] buffer) throws Exception {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("私钥非法");
        } catch (NullPointerException e) {
            throw new Exception("私钥数据为空");
        }
    }

    public String getPublicKeyAsString() throws Exception {
        // Encodes the rebuilt Bouncy Castle key; getEncoded gives X.509 bytes, which
        // loadPublicKeyByStr reads back.
        return Base64.encode(getRSAPublicKey().getEncoded());
    }

    public String getPrivateKeyAsString() throws Exception {
        return Base64.encode(getRSAPrivateKey().getEncoded());
    }

    /**
     * jre true encodes the stored key rather than a rebuilt one.
     */
    public String getPublicKeyAsString(boolean jre) throws Exception {
        return Base64.encode(getRSAPublicKey(jre).getEncoded());
    }

    public String getPrivateKeyAsString(boolean jre) throws Exception {
        return Base64.encode(getRSAPrivateKey(jre).getEncoded());
    }

    /**
     * Runs two round trips with 1024-bit keys, first with Bouncy Castle keys and then with
     * default-provider keys; each encrypts a short text, decrypts it, then decrypts again with a
     * private key reloaded from its Base64 string.
     */
    public static void main(String[] args) throws Exception {
        RSAPwdHelper helper = new RSAPwdHelper(1024);
        String testStr = "12345";
        RSAPublicKey publicKey = helper.getRSAPublicKey();
        RSAPrivateKey privateKey = helper.getRSAPrivateKey();
        String privateKeyStr = Base64.encode(privateKey.getEncoded());
        System.out.println(privateKeyStr);
        String publicKeyStr = Base64.encode(publicKey.getEncoded());
        System.out.println(publicKeyStr);

        byte[] secertBytes = encrypt(publicKey, testStr.getBytes("UTF-8"));
        String cipherTextBase64 = Base64.encode(secertBytes);
        System.out.println("加密后==" + new String(Base64.encode(secertBytes)));
        byte[] decres = decrypt(privateKey, Base64.decode(cipherTextBase64));
        System.out.println("解密后==" + new String(decres, "UTF-8"));

        RSAPrivateKey privateKeyCopy = loadPrivateKeyByStr(privateKeyStr);
        byte[] decres2 = decrypt(privateKeyCopy, Base64.decode(cipherTextBase64));
        String msg = new String(decres2, "UTF-8");
        System.out.println(msg);

        System.out.println("--------------------------------");
        RSAPwdHelper helper2 = new RSAPwdHelper(1024, true);
        String testStr2 = "12345";
        RSAPublicKey publicKey2 = helper2.getRSAPublicKey(true);
        RSAPrivateKey privateKey2 = helper2.getRSAPrivateKey(true);
        String privateKeyStr2 = Base64.encode(privateKey2.getEncoded());
        System.out.println(privateKeyStr2);
        String publicKeyStr2 = Base64.encode(publicKey2.getEncoded());
        System.out.println(publicKeyStr2);

        byte[] secertBytes2 = encrypt(publicKey2, testStr2.getBytes("UTF-8"));
        String cipherTextBase642 = Base64.encode(secertBytes2);
        System.out.println("加密后==" + new String(Base64.encode(secertBytes2)));
        byte[] decres3 = decrypt(privateKey2, Base64.decode(cipherTextBase642));
        System.out.println("解密后==" + new String(decres3, "UTF-8"));

        RSAPrivateKey privateKeyCopy2 = loadPrivateKeyByStr(privateKeyStr2);
        byte[] decres4 = decrypt(privateKeyCopy2, Base64.decode(cipherTextBase642));
        String msg2 = new String(decres4, "UTF-8");
        System.out.println(msg2);

    }
}
