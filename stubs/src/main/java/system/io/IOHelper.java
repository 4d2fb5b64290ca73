/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * File and stream helpers (commons-io underneath). Text is UTF-8.
 */
public final class IOHelper {
	private IOHelper() {
	}

	/**
	 * Writes data to the file, replacing it; missing parent folders are made.
	 */
	public static void saveAsFile(byte[] data, String fileName) throws IOException {
		FileUtils.writeByteArrayToFile(new File(fileName), data);
	}

	/**
	 * Writes the rest of the stream to the file, replacing it; missing parent folders are made.
	 * The stream is left open.
	 */
	public static void saveAsFile(InputStream input, String fileName) throws IOException {
		FileUtils.copyToFile(input, new File(fileName));
	}

	/**
	 * The whole file in memory as a stream; null when it cannot be read.
	 */
	public static FastByteArrayInputStream toInputStream(File file) {
		try {
			return new FastByteArrayInputStream(FileUtils.readFileToByteArray(file));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The rest of the stream as bytes. The stream is left open.
	 */
	public static byte[] toBytes(InputStream input) throws IOException {
		return IOUtils.toByteArray(input);
	}

	/**
	 * The rest of the stream as UTF-8 text; null when input is null or cannot be read. The stream
	 * is left open.
	 */
	public static String toString(InputStream input) {
		if (input == null)
			return null;
		try {
			return IOUtils.toString(input, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The part of path after its last '/' or '\\'.
	 */
	public static String getFileName(String path) {
		return FilenameUtils.getName(path);
	}

	/**
	 * getFileName without the extension.
	 */
	public static String getFileNameNoExtension(String path) {
		return FilenameUtils.getBaseName(path);
	}

	/**
	 * The whole file as UTF-8 text, without a leading byte order mark; null when it cannot be read.
	 */
	public static String readAllUtf8(String fileName) {
		try {
			String text = FileUtils.readFileToString(new File(fileName), StandardCharsets.UTF_8);
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Appends text in UTF-8 to the file, making it when missing; a failure is printed, not thrown.
	 */
	public static void appendToFile(File file, String text) {
		try {
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies a file, replacing the target; missing parent folders are made. The copy is written to
	 * a temporary file beside the target and moved into place in one step, so that several threads
	 * may copy to the same target at once.
	 */
	public static void copy(String sourceFile, String targetFile) throws IOException {
		java.nio.file.Path target = Paths.get(targetFile).toAbsolutePath();
		Files.createDirectories(target.getParent());
		java.nio.file.Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
		try {
			Files.copy(Paths.get(sourceFile), temp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp);
		}
	}
}
