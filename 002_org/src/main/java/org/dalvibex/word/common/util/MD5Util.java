/*
 * Computes MD5 digests and renders them as 32-character lowercase hex strings. One method takes
 * text and the other raw bytes, and both share the same byte-to-hex loop.
 */
package org.dalvibex.word.common.util;

import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * MD5加密工具类<br/>
 */
public class MD5Util {

    public static void main(String[] args) throws FileNotFoundException {

        String word = "<password>";
        System.out.println(md5(word));
    }

    /**
     * 
     * 加密字符串
     * 
     * @param word
     * @return<br/>
     */
    public static String md5(String word) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text may hash differently
            // where defaults differ. A null word throws NullPointerException.
            md.update(word.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed; adding 256 maps, for example, -1 to 255, which prints as
                // ff.
                if (i < 0) {
                    i += 256;
                }
                // Pads values below 16 so that each byte yields two characters: 10 becomes 0a,
                // which keeps the result 32 characters long.
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        // Reached only when the MD5 algorithm is unavailable, in which case callers receive null.
        return null;

    }

    /**
     * 
     * 加密二进制码
     * 
     * @param bytes
     * @return<br/>
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Same conversion as md5(String), applied directly to the given bytes with no charset
            // step.
            md.update(bytes);
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;

    }
}
