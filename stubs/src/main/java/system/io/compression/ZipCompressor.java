/* Stand-in for the outside library system.io.compression (not served by any registry): only the members this project calls. */
package system.io.compression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Writes files and folders into a new zip file.
 */
public class ZipCompressor {
	private final String zipFile;

	public ZipCompressor(String zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * Packs each path at the top of the archive under its own name; a folder goes in with all it
	 * holds. The zip file is replaced.
	 */
	public void compress(String... paths) throws IOException {
		File target = new File(zipFile);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
			for (String path : paths) {
				File file = new File(path);
				add(zos, file, file.getName());
			}
		}
	}

	private void add(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zos.putNextEntry(new java.util.zip.ZipEntry(name + "/"));
			zos.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					add(zos, child, name + "/" + child.getName());
			}
		} else if (file.isFile()) {
			zos.putNextEntry(new java.util.zip.ZipEntry(name));
			FileUtils.copyFile(file, zos);
			zos.closeEntry();
		}
	}
}
