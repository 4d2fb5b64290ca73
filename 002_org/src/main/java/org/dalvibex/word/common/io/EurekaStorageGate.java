/*
 * Serves and stores files under a local path, with the inherited storageGateServer as a remote
 * fallback. The reads chain down to one method, which checks a local copy's length and MD5 and
 * goes to the remote server only when a fuid or auth is given. Saves write the local copy first,
 * then upload when UFMS is enabled and a ResponseContext is passed. Report callbacks go straight
 * to the remote server. startup must run before save, since save reads startupParams.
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
import org.dalvibex.eureka.dto.ResponseContext;
import org.dalvibex.eureka.dto.ResponseReportData;
import org.dalvibex.eureka.dto.TopicTypeResultInfo;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.exception.EurekaServerException;
import org.dalvibex.word.common.util.IOHelpUtils;
import org.dalvibex.word.common.util.MD5Util;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;

public class EurekaStorageGate extends StorageGate {

	public Logger logger = LoggerFactory.getLogger(EurekaStorageGate.class);

	/**
	 * Null until startup; save reads its UFMS flag.
	 */
	private StartupParams startupParams;

	@Override
	public boolean startup(StartupParams param) throws IOException {
		super.startup(param);

		this.startupParams = param;
		
		return true;
	}

	@Override
	public long getLength(String uri) {
		File file = new File(this.getAbsolutePath(uri));
		// Returns 0 for a missing file, the same as for an empty one.
		if (file != null && file.exists()) {
			return file.length();
		}

		return 0;
	}

	@Override
	public boolean deleteFile(String uri) throws IOException {
		return false;
	}

	@Override
	public InputStream getInputStream(String uri, int length, String md5) throws IOException {
		return getInputStream(uri, null, length, md5);
	}

	@Override
	public InputStream getInputStream(String uri, String fuid, int length, String md5) throws IOException {
		return getInputStream(uri, fuid, length, md5, null, null);
	}

	@Override
	public InputStream getInputStream(String uri, String fuid, int length, String md5, String auth, String locale)
			throws IOException {
		// Defaults allowDownload to true.
		return getInputStream(uri, fuid, length, md5, auth, locale, true);
	}

	@Override
	public InputStream getInputStream(String uri, String fuid, int length, String md5, String auth, String locale,
			boolean allowDownload) throws IOException {

		String file = this.getAbsolutePath(uri);

		File fl = null;
		// fl stays null when uri or its path is blank, so the local branch is skipped.
		if (StringUtils.isNotBlank(uri) && StringUtils.isNotBlank(file)) {
			fl = new File(file);
		}
		// 本地存在该文件
		if (fl != null && fl.exists() && fl.isFile()) {

			FileInputStream fileIn = new FileInputStream(fl);

			try {
				// The whole file is read into memory, both to check it and to return it.
				byte[] data = IOHelper.toBytes(fileIn);

				// Zero length or an empty md5 skips that check; a request for 1024 bytes against a
				// 1000-byte file throws FileChangedException.
				if (length == 0 || length == data.length) {
					if (StringUtils.isEmpty(md5) || md5.equalsIgnoreCase(MD5Util.md5(data))) {
						return new FastByteArrayInputStream(data);
					}
				}

				throw new FileChangedException(uri);
			} finally {
				// Runs even when the checks throw, so the file handle is released.
				try {
					fileIn.close();
				} catch (Exception e) {
				}
			}
		} else if (StringUtils.isBlank(fuid) && StringUtils.isBlank(auth)) {
			// Without a fuid or auth there is no remote lookup, so a missing local file fails at
			// once.
			throw new FileNotFoundException("没有找到该文件，" + uri);
		} else {
			if (this.storageGateServer != null) {
				try {
					return this.storageGateServer.getInputStream(uri, fuid, length, md5, auth, locale, allowDownload);
				} catch (Throwable t) {
					// Any failure from the remote server, even an unchecked one, is rethrown as
					// FileNotFoundException with the fuid.
					throw new FileNotFoundException("没有找到该文件，" + fuid + ", " + t.getMessage());
				}
			} else {
				throw new FileNotFoundException("当前系统暂未实现文件下载功能！");
			}
		}
	}
	
	@Override
	public File getLocalFile(String uri) {
		return new File(this.getAbsolutePath(uri));
	}
	
	@Override
	public void save(String uri, InputStream in) throws IOException {
		save(uri, in, null);
	}

	@Override
	public void save(String uri, InputStream in, ResponseContext info) throws IOException {
		if (in == null) {
			return;
		}

		FastByteArrayInputStream memInput = null;

		// The data is held in memory so it can be read twice: once for the local file and again
		// for the upload.
		if (in instanceof FastByteArrayInputStream) {
			memInput = (FastByteArrayInputStream) in;
		} else {
			byte[] data = IOHelper.toBytes(in);
			memInput = new FastByteArrayInputStream(data);
		}

		// 首先保存到本地文件
		String fileName = this.getAbsolutePath(uri);
		try {
			File file = new File(fileName);
			if (file.exists()) {
				// An old file is removed before writing.
				file.delete();
			}
			IOHelpUtils.saveAsFile(memInput, fileName);
		} catch (Throwable t) {
			// A local write failure is only logged; the upload below still runs.
			logger.warn("save file:{}, to local error,{}", uri, t.getMessage());
		}

		if (!startupParams.isUfmsEnabled()) {
			return;
		}

		if (this.storageGateServer != null) {
			if (info == null) {
				logger.info("当前文档不需上传至UFMS,{}！", uri);
			} else {
				// Rewinds the buffer after the local write has read it to the end.
				memInput.reset();

				this.storageGateServer.save(uri, memInput, info);
			}
		} else {
			logger.warn("当前系统暂未实现文件远程上传功能!");
		}
	}

	@Override
	public ResponseReportData callBackReportData(TopicTypeResultInfo report) throws IOException {
		if (this.storageGateServer != null) {
			return this.storageGateServer.callBackReportData(report);
		} else {
			throw new EurekaServerException("当前系统暂未实现回调传输库数据功能！");
		}
	}

	@Override
	public ResponseReportData callBackReportData(TopicTypeResultInfo report, String source) throws IOException {
		if (this.storageGateServer != null) {
			return this.storageGateServer.callBackReportData(report, source);
		} else {
			throw new EurekaServerException("当前系统暂未实现回调传输库数据功能！");
		}
	}
}
