/*
 * Carries the metadata of one attachment sent for validation: bulletin and file identifiers, file
 * type, size in bytes, hash, name, an XBRL flag and an auth value. getFileTitle is the only
 * accessor that derives anything, falling back to the file name when no title was set. Every other
 * accessor stores or returns its field unchanged.
 */
package org.dalvibex.word.common.protocol;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;

/**
 * 报文附件信息.
 */
public class ValidateFileInfo{
	private String bulletinId;
	private String fileTitle;
	private String fileId;
	private String fileTypeId;
	private String fileTypeName;
	/**
	 * Stored as an int, so sizes above Integer.MAX_VALUE bytes cannot be represented.
	 */
	private int fileSize;
	private boolean xbrlReport;
	private String fileHash;
	private String fileName;
	private String filePath;
	private String fileIdType;
	private String fileAuth;
	private String attachFileId;
	
	/**
	 * 附件Id.
	 * @return
	 */
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	/**
	 * 附件类型ID.
	 * @return
	 */
	public String getFileTypeId() {
		return fileTypeId;
	}
	public void setFileTypeId(String fileTypeId) {
		this.fileTypeId = fileTypeId;
	}
	/**
	 * 附件类型名称
	 * @return
	 */
	public String getFileTypeName() {
		return fileTypeName;
	}
	public void setFileTypeName(String fileTypeName) {
		this.fileTypeName = fileTypeName;
	}
	/**
	 * 文件大小，单位：Byte.
	 * @return
	 */
	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * 是否是XBRL文件.
	 * @return
	 */
	public boolean isXbrlReport() {
		return xbrlReport;
	}
	public void setXbrlReport(boolean xbrlReport) {
		this.xbrlReport = xbrlReport;
	}
	/**
	 * 文件hash.
	 * @return
	 */
	public String getFileHash() {
		return fileHash;
	}
	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}
	/**
	 * 文件名.
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * 不推荐使用。
	 * 文件路径.
	 * @return
	 */
	@Deprecated
	public String getFilePath() {
		return filePath;
	}
	/**
	 * Still stores and returns the path like the other setters; only the annotation marks it as
	 * not to be used.
	 */
	@Deprecated
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * 公告Id.
	 * @return
	 */
	public String getBulletinID() {
		return bulletinId;
	}
	/**
	 * The accessor pair is spelled BulletinID while the field is bulletinId, so bean-style mappers
	 * see the property as bulletinID.
	 */
	public void setBulletinID(String bulletinID) {
		this.bulletinId = bulletinID;
	}
	/**
	 * 标题，为空时取文件名.
	 * @return
	 */
	public String getFileTitle() {
		// StringUtils.isEmpty counts both null and "" as missing, so a whitespace-only title is
		// returned as it is. A missing title is derived from the stored file name through
		// IOHelper.getFileName instead of being returned empty.
		if(StringUtils.isEmpty(fileTitle)){
			return IOHelper.getFileName(getFileName());
		}
		return fileTitle;
	}
	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}
	/**
	 * 附件标识类型.
	 * @return
	 */
	public String getFileIdType() {
		return fileIdType;
	}
	public void setFileIdType(String fileIdType) {
		this.fileIdType = fileIdType;
	}
	/**
	 * 附件认证
	 * @return
	 */
	public String getFileAuth() {
		return fileAuth;
	}
	public void setFileAuth(String fileAuth) {
		this.fileAuth = fileAuth;
	}
	/**
	 * 附件id.
	 * @return
	 */
	public String getAttachFileId() {
		return attachFileId;
	}
	public void setAttachFileId(String attachFileId) {
		this.attachFileId = attachFileId;
	}
	
}
