package org.dalvibex.word.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.eureka.dto.ResponseContext;
import org.dalvibex.eureka.dto.ResponseReportData;
import org.dalvibex.eureka.dto.TopicTypeResultInfo;
import org.dalvibex.word.common.StartupParams;

import system.qizx.xquery.ext.IResolveServerice;

/**
 * 实现对文件的存取，并管理缓存，定义类的常用对外的方法
 */
public abstract class StorageGate {

	protected StorageGateServer storageGateServer	;//对应eureka 服务通道
	
	protected IResolveServerice resolveServerice	;//对应eureka 服务通道
	
	public StorageGateServer getStorageGateServer() {
		return storageGateServer;
	}

	public void setStorageGateServer(
			StorageGateServer storageGateServer) {
		this.storageGateServer = storageGateServer;
	}

	public IResolveServerice getResolveServerice() {
		return resolveServerice;
	}

	public void setResolveServerice(IResolveServerice resolveServerice) {
		this.resolveServerice = resolveServerice;
	}

	/**
	 * 启动文件系统缓存
	 */
	public static StorageGate create(StartupParams startupParams)
			throws IOException {

		// A null params object or an unset storage type both select the file-system gate.
		StorageType storageType = startupParams == null ? null: startupParams.getStorageType();
		if (storageType == null || storageType == StorageType.FileSystem) {
			FileSystemStorageGate storageGate = new FileSystemStorageGate();
			if (startupParams != null) {
				storageGate.startup(startupParams);
			}
			return storageGate;
		} else if (storageType == StorageType.Ftp) {
			FtpStorageGate storageGate = new FtpStorageGate();
			if (!storageGate.startup(startupParams)) {
				storageGate.close();
				throw new IOException("FTP login failed.");
			}
			return storageGate;
		} else if (storageType == StorageType.Eureka) {
			EurekaStorageGate storageGate = new EurekaStorageGate();//eureka 服务
			storageGate.startup(startupParams);
			return storageGate;
		} else {
			return new FileSystemStorageGate();
		}
	}

	/** 将相对路径转为绝对路径 */
	/**
	 * Get absolute path according to path.<br/>
	 * A relative path would be merged with the path of the start filestore
	 * home.<br/>
	 * If start with $SSE_REPORT_HOME, would be replaced with {@link #reportHome}<br/>
	 */
	public String getAbsolutePath(String path) {
		// With remoteHome set, a path holding $SSE_REPORT_HOME resolves under reportHome and any
		// other path is joined to remoteHome. Either result must stay inside its base, or
		// IllegalArgumentException is thrown. Without remoteHome, placeholder paths resolve under
		// reportHome and any other path is used as given.
		String result = path;
		if (!StringUtils.isEmpty(remoteHome)) {
			String combined;
			if (StringUtils.containsIgnoreCase(path, "$SSE_REPORT_HOME")) {
				combined = StringUtils.replaceIgnoreCase(path, "$SSE_REPORT_HOME", reportHome);
				checkInside(reportHome, combined);
			} else {
				combined = makePath(remoteHome, path);
				checkInside(remoteHome, combined);
			}

			// Backslashes are turned into slashes only when the result already has a slash, so
			// "/data\a\b.xml" becomes "/data/a/b.xml" while a pure "C:\a\b" keeps its separators.
			if (combined.contains("/")) {
				combined = StringUtils.replaceChars(combined, '\\', '/');
			}
			return combined;
		}

		if (StringUtils.containsIgnoreCase(path, "$SSE_REPORT_HOME")) {
			result = StringUtils.replaceIgnoreCase(path, "$SSE_REPORT_HOME", reportHome);
			checkInside(reportHome, result);
		}

		if (result.contains("/")) {
			result = StringUtils.replaceChars(result, '\\', '/');
		}
		return result;
	}

	private String remoteHome;

	private String reportHome;

	/**
	 * The server sets the report home it resolved, which may come from -D or the environment when
	 * the startup params leave it empty.
	 */
	public void setReportHome(String reportHome) {
		this.reportHome = reportHome;
	}

	/**
	 * Both paths are made absolute and normalized first, so ".." segments collapse: base "/data"
	 * with target "/data/../etc/x" gives "/etc/x", which is rejected. An empty base skips the
	 * check.
	 */
	private static void checkInside(String base, String target) {
		if (StringUtils.isEmpty(base)) {
			return;
		}
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path targetPath = Paths.get(target).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so "/data2/x" is not inside "/data".
		if (!targetPath.startsWith(basePath)) {
			throw new IllegalArgumentException("路径超出存储目录：" + target);
		}
	}

	/**
	 * Returns the file's MD5 as 32 lowercase hex digits, or null when the file cannot be opened or
	 * read.
	 */
	public String md5File(String fileFullName) {
		MessageDigest digest = null;
		FileInputStream in = null;
		byte[] bytes = new byte[8196];
		int byteCount;
		StringBuilder sb = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(fileFullName);
			while ((byteCount = in.read(bytes)) != -1) {
				digest.update(bytes, 0, byteCount);
			}
			byte[] b = digest.digest();
			sb = new StringBuilder(32);
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so adding 256 maps -1 to 255 ("ff"). Values under 16 get
				// a leading zero so each byte gives two digits, e.g. 10 gives "0a".
				int i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 启动文件系统
	 *
	 * @param startupParams
	 *            启动参数
	 * @return 启动成功返回真，之后就可以存取，否则必须再次启动。
	 * @throws IOException
	 */
	public boolean startup(StartupParams startupParams) throws IOException {
		// startupParams must not be null. Subclasses call this first so getAbsolutePath sees both
		// homes.
		this.remoteHome = startupParams.getStorageRemoteHome();
		this.reportHome = startupParams.getReportHome();
		return true;
	}

	/**
	 * 返回相对路径文件的文件长度。
	 */
	public abstract long getLength(String relativePath);

	/**
	 * 缓存读取服务器的文件，以减少网络流量。 <br/>
	 * 通过设置本地文件的文件长度或MD5值判断是否和远程文件相同。<br/>
	 * 如果文件长度为0或MD5为空，不检查是否相同。
	 *
	 * @param relativePath
	 *            相对路径文件名
	 * @param fileLength
	 *            本地文件的文件长度
	 * @param md5
	 *            本地文件的MD5值
	 * @return 输入流
	 * @throws IOException
	 */
	public abstract InputStream getInputStream(String relativePath,int fileLength, String md5) throws IOException;
	
	
	/**
	 * The extended overloads drop fileId, auth, source system and the flag, and fall back to the
	 * three-argument form unless a subclass overrides them.
	 */
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5) throws IOException {
		return getInputStream(relativePath,fileLength,md5) ;
	}
	
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5 , String fileAuth ,String sourceSystem) throws IOException {
		return getInputStream(relativePath,fileId,fileLength,md5 ) ;
	}
	
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5 , String fileAuth ,String sourceSystem ,boolean tryToUFMS) throws IOException {
		return getInputStream(relativePath,fileId,fileLength,md5 ) ;
	}

	@Deprecated
	public InputStream getInputStream(String relativePath) throws IOException {
		// Length 0 and a null MD5 mean the content is not checked against expected values.
		return getInputStream(relativePath, 0, null);
	}

	/**
	 * 获取本地文件名，文件需要存在本地，由StorageGate自己管理
	 *
	 * @param relativePath
	 *            相对路径
	 * @return 本地文件名
	 */
	public abstract File getLocalFile(String relativePath);

	/**
	 * 保存本地文件流到相对名称下。
	 *
	 * @param relativePath
	 *            相对路径文件名
	 * @param uploadedFile
	 *            上传的文件流
	 * @throws IOException
	 *             IO错误
	 */
	public abstract void save(String relativePath, InputStream uploadedFile) throws IOException;
	
	/**
	 * By default respContx is ignored.
	 */
	public void save(String relativePath, InputStream uploadedFile ,ResponseContext respContx) throws IOException {
		// 默认仅保存文件
		  save(relativePath, uploadedFile) ;
	}
	
	/**
	 * 默认不做任何处理
	 */
	public void keepAlive(){
		
	};

	/**
	 * 组合子文件名。正确处理路劲的"\"和"/"
	 */
	public static String makePath(String leftPath, String rightPath) {
		// The separator is taken from leftPath: "/" if it has one, else "\" if it has one, else
		// "/". For example ("a","b") gives "a/b", ("C:\x","b") gives "C:\x\b", and ("/","/b")
		// gives "/b". An empty leftPath returns rightPath unchanged.
		if (StringUtils.isEmpty(leftPath)) {
			return rightPath;
		} else if (leftPath.contains("/")) {
			if ("/".equals(leftPath)) {
				if (rightPath.startsWith("/"))
					return rightPath;
				else
					return "/" + rightPath;
			}
			return leftPath + (leftPath.endsWith("/") ? "" : "/") + rightPath;
		} else if (leftPath.contains("\\")) {
			if (leftPath == null || "\\".equals(leftPath)) {
				return "\\" + rightPath;
			}
			return leftPath + (leftPath.endsWith("\\") ? "" : "\\") + rightPath;
		} else {
			return leftPath + (leftPath.endsWith("/") ? "" : "/") + rightPath;
		}
	}

	/**
	 * 关闭存取仓库
	 */
	public void close() {
	}

	/**
	 * 删除相对路径对应的文件
	 * 
	 * @param relativePath
	 *            相对路径
	 * @throws IOException
	 */
	public abstract boolean deleteFile(String relativePath) throws IOException;
	
	/**
	 * 回调 
	 * @param trinfo
	 *            回调数据
	 * @throws IOException
	 */
	public ResponseReportData callBackReportData(TopicTypeResultInfo trinfo) throws IOException {
		// The default reports failure through succeed "false" rather than throwing.
		ResponseReportData res = new ResponseReportData();
		res.setSucceed("false") ;
		res.setMessage("当前尚未实现回调数据功能！");
		return res;
		};
		public ResponseReportData callBackReportData(TopicTypeResultInfo trinfo, String sourceSystem) throws IOException {
			ResponseReportData res = new ResponseReportData();
			res.setSucceed("false") ;
			res.setMessage("当前尚未实现回调数据功能！");
			return res;
			};
	

}
