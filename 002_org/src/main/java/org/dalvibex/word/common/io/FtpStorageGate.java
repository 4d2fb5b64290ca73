/*
 * Serves files from an FTP server through a local cache directory. Reads try the cached copy under
 * localHome first. On a miss, they download from remoteHome3 into memory, write the bytes to the
 * cache, and use them from there. save writes the cache copy first and then uploads. deleteFile
 * removes both copies. Each path goes through resolvePath, which rejects paths that leave their
 * base directory. startup must run first, because it sets both homes and opens primaryClient.
 * currentClient picks the connection by clientIndex.
 */
package org.dalvibex.word.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.dalvibex.word.common.StartupParams;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * FTP文件存取模块。<br/>
 * 附近：<br/>
 * 1.文件请求需要检查文件长度和MD5后返回，说明：Server端不检查刻度性<br/>
 * 2.读取文件将缓存在本地的一个目录下(本地文件存在后直接使用，需要提供删除缓存功能)<br/>
 * 3.读写都要基于相对文件名<br/>
 */
final class FtpStorageGate extends StorageGate {

	private RestrictedFtpClient primaryClient, secondaryClient, tertiaryClient;

	public long getLength(String relativePath) {
		try {
			// Returns the cached file's length when present. Otherwise it downloads into the cache
			// and returns the length of the new file. Any failure, including a path rejected by
			// resolvePath, yields 0.
			String filePath = resolvePath(localHome, relativePath);

			File localrfile = new File(filePath);
			if (localrfile.exists()) {
				return localrfile.length();
			}

			String remotePath2 = resolvePath(remoteHome3, relativePath);
			FastByteArrayOutputStream out = new FastByteArrayOutputStream();
			if (!currentClient().retrieveFile(remotePath2, out)) {
				return 0;
			}
			InputStream in = out.getInputStream();
			IOHelper.saveAsFile(in, filePath);
			// The buffer stream was consumed by saveAsFile. Here it is only rewound and not used
			// again.
			in.reset();
			out.close();

			File f = new File(filePath);
			if (f.exists() == false)
				return 0;
			return f.length();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	public InputStream getInputStream(String relativePath, int fileLength, String md5) throws IOException {
		String filePath = resolvePath(localHome, relativePath);
		File localFile = new File(filePath);
		if (localFile.exists()) {
			// With no length or MD5 given, any cached copy is trusted as is.
			if (fileLength == 0 && StringUtils.isEmpty(md5)) {
				// Assume local file is valid.
				return new FileInputStream(localFile);
			} else {
				boolean valid = true;
				// A cached copy that fails either check is not returned. Execution falls through
				// to a fresh download.
				if (fileLength != 0 && localFile.length() != fileLength) {
					valid = false;
				}
				// When an MD5 is given, it is compared against the cached file as well.
				if (!StringUtils.isEmpty(md5) && !StringUtils.equalsIgnoreCase(md5, md5File(filePath))) {
					valid = false;
				}
				if (valid) {
					return new FileInputStream(localFile);
				}
			}
		}

		String remotePath2 = resolvePath(remoteHome3, relativePath);
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		boolean result;
		try {
			result = currentClient().retrieveFile(remotePath2, out);
			if (!result) {
				throw new FileNotFoundException("ftp文件获取失败！");
			}
			// Besides retrieveFile's boolean result, the server reply code must also be a positive
			// completion.
			if (!FTPReply.isPositiveCompletion(currentClient().getReplyCode())) {
				throw new FileNotFoundException("FTP获取文件失败：" + relativePath + currentClient().getReplyString());
			}

			InputStream in = out.getInputStream();
			IOHelper.saveAsFile(in, filePath);
			// Rewinds the in-memory stream after saveAsFile has read it, so the caller reads from
			// the first byte.
			in.reset();

			out.close();

			File f = new File(filePath);
			if (f.exists() == false)
				throw new FileNotFoundException("文件未找到：" + relativePath);

			// The downloaded copy is checked against the file just written to the cache. On a
			// mismatch it throws FileNotFoundException with the "updated" message, not
			// FileChangedException.
			if (fileLength == 0 && StringUtils.isEmpty(md5)) {
				// Assume local file is valid.
				return in;
			} else {
				if (fileLength != 0 && f.length() != fileLength) {
					throw new FileNotFoundException("文件已更新：" + relativePath);
				}
				if (!StringUtils.isEmpty(md5) && !StringUtils.equalsIgnoreCase(md5, md5File(filePath))) {
					throw new FileNotFoundException("文件已更新：" + relativePath);
				}
			}

			return in;

		} finally {
			out.close();
		}

	}

	/**
	 * A no-op, like the base class version.
	 */
	public void keepAlive() {
	}

	/**
	 * input must support reset: it is written to the local cache, rewound, then uploaded. A failed
	 * upload throws an IOException, and input is closed either way.
	 */
	public void save(String relativePath, InputStream input) throws IOException {
		String localFile = resolvePath(localHome, relativePath);
		IOHelper.saveAsFile(input, localFile);
		input.reset();

		String remotePath2 = resolvePath(remoteHome3, relativePath);
		FTPClient client = currentClient();
		// Uploads from the stream rewound after the local write. The reply string is added to the
		// failure message.
		boolean stored = client.storeFile(remotePath2, input);
		input.close();
		if (!stored) {
			throw new IOException("FTP上传文件失败：" + relativePath + client.getReplyString());
		}
	}

	/**
	 * 0, 1 and 2 select the primary, secondary and tertiary client. It defaults to 0.
	 */
	private int clientIndex;

	/**
	 * Set by openClient when login is refused, and read by startup to decide its result.
	 */
	private boolean loginFailed;

	/**
	 * localHome is the cache root, and remoteHome3 is the FTP-side root. Both come from startup.
	 */
	private String localHome, remoteHome3;

	private org.dalvibex.word.common.StartupParams startupParams;

	/**
	 * Joins base and relativePath with makePath, then normalizes both paths. For example, base
	 * "/cache" and "../etc/x" give "/cache/../etc/x", which normalizes to "/etc/x" and throws. An
	 * empty base skips the check.
	 */
	private static String resolvePath(String base, String relativePath) {
		String combined = makePath(base, relativePath);
		if (!StringUtils.isEmpty(base)) {
			Path basePath = Paths.get(base).toAbsolutePath().normalize();
			if (!Paths.get(combined).toAbsolutePath().normalize().startsWith(basePath)) {
				throw new IllegalArgumentException("路径超出存储目录：" + relativePath);
			}
		}
		return combined;
	}

	private FTPClient currentClient() {
		if (clientIndex == 0)
			return primaryClient;
		if (clientIndex == 1)
			return secondaryClient;
		if (clientIndex == 2)
			return tertiaryClient;
		// Any other index falls back to the primary client.
		return primaryClient;
	}

	/**
	 * Each client is disconnected if still connected and then set to null. Disconnect errors are
	 * printed, not thrown.
	 */
	public void close() {
		disconnectClient(primaryClient);
		primaryClient = null;
		disconnectClient(secondaryClient);
		secondaryClient = null;
		disconnectClient(tertiaryClient);
		tertiaryClient = null;
	}

	private void disconnectClient(FTPClient client) {
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters. The base homes come first, then the FTP homes, then the connection. A false
	 * result makes StorageGate.create close this gate and throw.
	 */
	public boolean startup(StartupParams startupParams) throws IOException {
		super.startup(startupParams);

		this.localHome = startupParams.getFtpLocalHome();
		this.remoteHome3 = startupParams.getStorageRemoteHome();

		this.startupParams = startupParams;

		loginFailed = false;
		primaryClient = openClient(this.startupParams.getFtpServer(), this.startupParams);

		return !loginFailed;
	}

	/**
	 * Closes any open clients first, so calling this again replaces the connection. A refused
	 * connection disconnects and throws. A refused login only sets loginFailed, and the client is
	 * still configured and returned.
	 */
	private RestrictedFtpClient openClient(String clientName, UserToken options) throws IOException {
		if (primaryClient != null) {
			close();
		}

		RestrictedFtpClient client = new RestrictedFtpClient();
		boolean result = true;
		// A keep-alive timeout of 0 turns off control-channel keep-alive during transfers. The
		// reply wait is 1000 ms.
		client.setControlKeepAliveTimeout(0);
		client.setControlKeepAliveReplyTimeout(1000);

		int port = options.getPort();
		// Port 0 means "not set", so the client's default FTP port is used.
		if (port == 0) {
			port = client.getDefaultPort();
		}

		client.connect(options.getServer(), port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			System.err.println("FTP server refused connection.");
			throw new IOException("FTP server refused connection.");
		}
		result = client.login(options.getUserName(), options.getPassword());
		if (!result) {
			client.logout();// Just try to logout
			loginFailed = true;
		}
		// Binary mode keeps file bytes unchanged, which the length and MD5 checks depend on.
		client.setFileType(FTP.BINARY_FILE_TYPE);

		if (options.isPassiveMode()) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
		if (options instanceof UserTokenBase) {
			UserTokenBase opt = (UserTokenBase) options;
			// UserTokenBase returns false here, so EPSV is only enabled by a subclass that returns
			// true.
			if (opt.useEpsvWithIPv4()) {
				client.setUseEPSVwithIPv4(opt.useEpsvWithIPv4());
			}
		}

		return client;
	}

	/**
	 * Uses the same cache-then-download path as getLength, but returns null on any failure instead
	 * of 0.
	 */
	public File getLocalFile(String relativePath) {
		try {
			String filePath = resolvePath(localHome, relativePath);

			File localrfile = new File(filePath);
			if (localrfile.exists()) {
				return localrfile;
			}

			String remotePath2 = resolvePath(remoteHome3, relativePath);
			FastByteArrayOutputStream out = new FastByteArrayOutputStream();
			if (!currentClient().retrieveFile(remotePath2, out)) {
				return null;
			}
			InputStream in = out.getInputStream();
			IOHelper.saveAsFile(in, filePath);
			in.reset();
			out.close();

			File f = new File(filePath);
			if (f.exists() == false)
				return null;
			return f;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean deleteFile(String relativePath) throws IOException {
		File localFilePath = new File(resolvePath(localHome, relativePath));
		boolean isLocalDeleted = true;//当本地文件不存在时，认为是删除成功
		if(localFilePath.exists()){
			isLocalDeleted = localFilePath.delete();
		}

		// The non-short-circuit & always attempts the remote delete, even after a failed local
		// delete. Both must succeed for a true result.
		return isLocalDeleted&currentClient().deleteFile(resolvePath(remoteHome3, relativePath));
	}

}
