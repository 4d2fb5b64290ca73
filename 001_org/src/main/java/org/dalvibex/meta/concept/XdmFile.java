/*
 * Holds metadata and content for one file: type, version tag, id, location, read-only flag, bytes,
 * last write time, validation date and result, relative path and description. Most members only
 * store and return values. Two accessors add logic: getFileId makes up an id when none is stored,
 * and setLocation derives filePath from the location. The constructors assign fields directly, so
 * no constructor derives filePath from a location.
 */
package org.dalvibex.meta.concept;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XdmFile {
	private String fileType; // 文件类型
	private String versionTag; // 版本信息
	String fileId; // 唯一id
	String location;
	String readonly; // 是否只读

	byte[] fileContent; // 文件实体内容
	Date lastWriteTime; // 最后修改时间

	private Date lastValidateDate; // 最后验证时间
	private String validateResult; // 验证结果

	private String filePath; // 文件相对路径
	private String fileDesc; // 文件描述

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getVersionTag() {
		return versionTag;
	}

	public void setVersionTag(String versionTag) {
		this.versionTag = versionTag;
	}

	public String getFileDesc() {
		return fileDesc;
	}

	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Returns the stored id unless it is null, empty or whitespace. Otherwise it returns a random
	 * UUID with the hyphens removed (32 hex characters). That generated id is not stored, so two
	 * calls on an object without an id return different values.
	 */
	public String getFileId() {
		if (!StringUtils.isBlank(fileId))
			return fileId;
		return StringUtils.replace(UUID.randomUUID().toString(), "-", "");
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
		if (!StringUtils.isEmpty(location)) {
			this.setFilePath(StringUtils.replace(location, "://", "/"));
		}
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public Date getLastWriteTime() {
		return lastWriteTime;
	}

	public void setLastWriteTime(Date lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	public Date getLastValidateDate() {
		return lastValidateDate;
	}

	public void setLastValidateDate(Date lastValidateDate) {
		this.lastValidateDate = lastValidateDate;
	}

	public String getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(String validateResult) {
		this.validateResult = validateResult;
	}

	public XdmFile() {
	}

	public XdmFile(String fileId) {
		this.fileId = fileId;
	}

	public XdmFile(String fileId, String filePath) {
		this.fileId = fileId;
		this.filePath = filePath;
	}

	public XdmFile(String fileId, String filePath, String desc) {
		this.fileId = fileId;
		this.filePath = filePath;
		this.fileDesc = desc;
	}

	/**
	 * The third argument goes straight into location without passing through setLocation, so
	 * filePath is the fourth argument as given rather than a value derived from the location.
	 */
	public XdmFile(String fileId, String versionTag, String systemId, String filePath) {
		this.fileId = fileId;
		this.versionTag = versionTag;
		this.location = systemId;
		this.filePath = filePath;
	}

	/**
	 * Fills every field except fileContent. The location is assigned directly, so filePath keeps
	 * the value passed in.
	 */
	public XdmFile(String fileType, String versionTag, String fileId, String location, String readonly,
			Date lastWriteTime, Date lastValidateDate, String validateResult, String filePath, String fileDesc) {
		super();
		this.fileType = fileType;
		this.versionTag = versionTag;
		this.fileId = fileId;
		this.location = location;
		this.readonly = readonly;
		this.lastWriteTime = lastWriteTime;
		this.lastValidateDate = lastValidateDate;
		this.validateResult = validateResult;
		this.filePath = filePath;
		this.fileDesc = fileDesc;
	}

}
