/*
 * Stores files directly on the local file system, with every relative path resolved through the
 * inherited getAbsolutePath. startup records the homes in the base class, then tries to create the
 * storage.remote_home directory if it is missing. Reads load the whole file into memory so its
 * length and MD5 can be checked before a stream is returned. save and deleteFile work on the same
 * resolved path, and a missing file counts as already deleted.
 */
package org.dalvibex.word.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.util.MD5Util;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;

/**
 * 文件直接存储在目录下<br>
 * 实现存储在文件系统时的独有功能。<br>
 */
final class FileSystemStorageGate extends StorageGate {

	private static final Logger logger = LoggerFactory.getLogger(FileSystemStorageGate.class);

	

	/**
	 * relativePath is resolved through getAbsolutePath. A missing file gives 0.
	 */
	@Override
	public long getLength(String relativePath) {
		File file = new File(getAbsolutePath(relativePath));
		return file == null || !file.exists() ? 0 : file.length();
	}

	/**
	 * 启动文件系统缓存
	 */
	public boolean startup(StartupParams startupParams) {

		try {
			// The base startup records remoteHome and reportHome, which getAbsolutePath needs. If
			// it throws, the trace is printed and startup carries on.
			super.startup(startupParams);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.remoteHome2 = startupParams.getStorageRemoteHome();
		if (!StringUtils.isEmpty(remoteHome2)) {
			File baseFile = new File(remoteHome2);
			if (!baseFile.exists()) {
				try {
					baseFile.mkdirs();
				} catch (Exception ex) {
					logger.error("mkdir storage.remote_home, " + ex.getMessage());
				}
				// mkdirs usually reports failure through its return value instead of throwing, so
				// the directory is checked again. Failure is only logged, and startup still
				// returns true.
				if (!baseFile.exists()) {
					logger.error("INVLAID storage.remote_home = " + this.remoteHome2);
				}
			}
		}
		return true;
	}

	private String remoteHome2;

	@Override
	public InputStream getInputStream(String relativePath, int fileLength, String md5) throws IOException {
		File file = new File(getAbsolutePath(relativePath));
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] bs = IOHelper.toBytes(in);
				// A fileLength of 0 skips the length check, and an empty md5 skips the digest
				// check. For example, fileLength 1024 against a 1000-byte file throws
				// FileChangedException.
				if (fileLength != 0 && fileLength != bs.length) {
					throw new FileChangedException(relativePath);
				} else if (!StringUtils.isEmpty(md5) && !md5.equalsIgnoreCase(MD5Util.md5(bs))) {
					throw new FileChangedException(relativePath);
				}
				return new FastByteArrayInputStream(bs);
			} finally {
				try {
					// Closing happens even when a check throws. Close errors are swallowed so they
					// cannot replace the real exception.
					in.close();
				} catch (Exception e) {
				}
			}
		} else {
			throw new FileNotFoundException("文件未找到：" + relativePath);
		}
	}

	public File getLocalFile(String relativePath) {
		return new File(getAbsolutePath(relativePath));
	}

	@Override
	public boolean deleteFile(String relativePath) throws IOException {
		File localFile = getLocalFile(relativePath);
		if (localFile.exists()) {
			// Returns the result of delete. A file that does not exist falls through to true.
			return localFile.delete();
		}
		return true;
	}


	/** Save Local file to remote path */
	public void save(String relativePath, InputStream uploadedFile) throws IOException {

		String url = getAbsolutePath(relativePath);

		try {
			File myFilePath = new File(url);
			// Any existing file is removed before writing. Failures here are printed and the write
			// is still attempted.
			if (myFilePath.exists()) {
				myFilePath.delete();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		IOHelper.saveAsFile(uploadedFile, url);

	}

}
