/*
 * Tests byte buffers for image file signatures, either with fixed JPEG and PNG checks or against a
 * list of ImageSignature values from the caller.
 */
package org.dalvibex.word.utils;

import org.dalvibex.word.common.util.ImageSignature;

/**
 * 图片帮助类。
 */
public class ImageUtils {
	public static boolean isJPEG(byte[] buffer) {
		byte[] header = new byte[] { (byte) 0XFF, (byte) 0XD8 };

		// The loop stops at the end of the buffer, so the length check below is what rejects
		// buffers shorter than two bytes, empty ones included.
		for (int i = 0; i < header.length && i < buffer.length; i++) {
			if (buffer[i] != header[i])
				return false;
		}

		if (buffer.length >= 2) {
			return true;
		}

		return false;
	}

	public static boolean isPNG(byte[] buffer) {
		byte[] header = new byte[] { (byte) 0X89, (byte) 0X50 };

		for (int i = 0; i < header.length && i < buffer.length; i++) {
			if (buffer[i] != header[i])
				return false;
		}

		if (buffer.length >= 2) {
			return true;
		}

		return false;
	}

	static final ImageSignature pngSignature = new ImageSignature("png", "89 50");
	static final ImageSignature jpgSignature = new ImageSignature("jpg", "ffd8");

	/**
	 * Returns true on the first signature whose bytes form a prefix of the buffer. Empty
	 * signatures are skipped, and a null or empty list gives false.
	 */
	public static boolean isImage(byte[] buffer, ImageSignature[] signatures) {
		if (signatures == null || signatures.length == 0)
			return false;

		for (ImageSignature sign : signatures) {
			byte[] header = sign.getSignature();
			if (header.length == 0)
				continue;

			boolean success = buffer.length >= header.length;
			for (int i = 0; success && i < header.length; i++) {
				if (buffer[i] != header[i]) {
					success = false;
					break;
				}
			}

			if (success) {
				return true;
			}
		}

		return false;
	}
}
